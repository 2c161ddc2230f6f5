/*
 * Starts the game from a save that names level 3 and 2 lives. It then picks Continue, item 1 of
 * the title menu, and checks that level 3's story shows and that FIRE starts the level with the
 * saved lives.
 */
package AlveZa;

import org.junit.Test;

public class ContinueTest {
  @Test
  public void continueOpensTheSavedLevelsStoryWithTheSavedLives() throws Exception {
    byte[] save = new byte[20];
    for (int i = 0; i < 14; i += 2)
      save[i] = 10;
    save[14] = 2; // lives
    save[15] = 3; // level
    save[16] = 5; // seconds
    save[17] = 1; // minutes
    save[18] = 1;
    save[19] = 11;
    // Phone.start writes this array as user.dat in a fresh save folder before the suite starts.
    Phone.start(save);
    Phone.waitUntil("the title shows", 20000, Phone::titleShown);
    Phone.choose(1);
    // level 3's story: the chamber with the second princess
    Phone.waitUntil("the second princess shows", 3000, () -> Phone.shows("/Princess2.dat", 0, 42, 28));
    Phone.press(Phone.FIRE);
    Phone.waitUntil("the level starts with the 2 saved lives", 3000, () -> Phone.lives(2));
  }
}
