package AlveZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFiveStoryTest {
  @Test
  public void levelFivesStoryEndsOnTheTitleInsteadOfALevel() throws Exception {
    Phone.startToTitle();
    Phone.press(Phone.SOFT_RIGHT);
    for (int key : new int[] { '2', '5', '8', '4', '6' })
      Phone.press(key);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press('5');
    Phone.waitUntil("level 5's story: the fourth princess", 3000, () -> Phone.shows("/Princess4.dat", 0, 42, 28));
    // FIRE ends the story: the closing line is drawn, and the title replaces it in the same paint
    Phone.press(Phone.FIRE);
    Phone.waitUntil("back on the title", 6000, Phone::titleShown);
    Phone.ticks(5);
    assertTrue("no level started", Phone.titleShown() && !Phone.lives(3));
  }
}
