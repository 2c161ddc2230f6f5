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
    // FIRE ends the story: the closing line, on black, holds 2.5 s before the title
    Phone.press(Phone.FIRE);
    Phone.waitUntil("the closing line", 3000, LevelFiveStoryTest::closingShown);
    long closing = System.currentTimeMillis();
    Phone.waitUntil("back on the title", 6000, () -> Phone.titleShown() && !closingShown());
    assertTrue("the closing line stays to be read", System.currentTimeMillis() - closing >= 2000);
    Phone.ticks(5);
    assertTrue("no level started", Phone.titleShown() && !Phone.lives(3));
  }

  /** The top third of the screen all black, over the closing line. */
  static boolean closingShown() {
    int[] s = Phone.screen();
    for (int i = 0; i < 21 * 101; i++)
      if ((s[i] & 0xFFFFFF) != 0)
        return false;
    return true;
  }
}
