/*
 * Checks the level-select code typed in the title menu. A wrong digit after four right ones
 * restarts the code and keeps the menu open. The right five digits close the menu, after which
 * digit 4 opens level 4's story.
 */
package AlveZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {
  @Test
  public void theCodeThenADigitOpensThatLevelsStory() throws Exception {
    Phone.startToTitle();
    Phone.press(Phone.SOFT_RIGHT);
    for (int key : new int[] { '2', '5', '8', '4', '7', '6' })
      Phone.press(key);
    assertTrue("a wrong digit started the code again", Phone.menuShown());
    for (int key : new int[] { '2', '5', '8', '4', '6' })
      Phone.press(key);
    Phone.waitUntil("the code closes the menu", 2000, Phone::titleShown);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press('4');
    Phone.waitUntil("level 4's story: the third princess", 3000, () -> Phone.shows("/Princess3.dat", 0, 42, 28));
  }
}
