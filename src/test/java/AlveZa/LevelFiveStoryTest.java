package AlveZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFiveStoryTest {
  @Test
  public void levelFivesStoryEndsWithTheClosingLineAndReturnsToTheTitle() throws Exception {
    Phone.startToTitle();
    Phone.press(Phone.SOFT_RIGHT);
    for (int key : new int[] { '2', '5', '8', '4', '6' })
      Phone.press(key);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press('5');
    Phone.waitUntil("level 5's story: the fourth princess", 3000, () -> Phone.shows("/Princess4.dat", 0, 42, 28));
    // the closing line on black, then the title
    Phone.down(Phone.FIRE);
    Phone.waitUntil("the closing line", 2000, () -> (Phone.screen()[5 * 101 + 2] & 0xFFFFFF) == 0);
    Phone.dump("closing");
    Phone.up(Phone.FIRE);
    Phone.waitUntil("back on the title", 6000, Phone::titleShown);
    assertTrue(Phone.game() != null);
  }
}
