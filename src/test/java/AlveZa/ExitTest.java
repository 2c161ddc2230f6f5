/*
 * Ends the MIDlet twice, each time from a fresh start: once through the title menu's exit item and
 * once with the end key, waiting each time until the game's canvas is no longer shown.
 */
package AlveZa;

import org.junit.Test;

public class ExitTest {
  @Test
  public void exitFromTheMenuAndTheEndKeyOnTheTitleEndTheMidlet() throws Exception {
    Phone.startToTitle();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.UP);
    Phone.press(Phone.RIGHT);
    Phone.waitUntil("the MIDlet ended", 3000, () -> Phone.game() == null);

    Phone.startToTitle();
    Phone.press(Phone.END);
    Phone.waitUntil("the MIDlet ended", 3000, () -> Phone.game() == null);
  }
}
