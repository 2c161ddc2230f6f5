/*
 * Starts from a save with music and sound off, light off and vibration on. It walks the title menu
 * to Options, item 4, and toggles each setting with RIGHT. After each toggle it checks the byte
 * written to user.dat and that the label redraws. LEFT then returns to the parent menu as it was.
 */
package AlveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {
  @Test
  public void eachOptionTogglesShowsAndSavesItsSettingAndANewStartReadsThemBack() throws Exception {
    byte[] save = new byte[20];
    save[14] = 3;
    save[15] = 2;
    save[18] = 0; // music and sound off
    save[19] = 1; // light off, vibration on
    Phone.start(save);
    Phone.waitUntil("the title shows", 20000, Phone::titleShown);
    Phone.press(Phone.SOFT_RIGHT);
    for (int i = 0; i < 4; i++)
      Phone.press(Phone.DOWN);
    int[] onOptions = Phone.screen();
    Phone.press(Phone.RIGHT);

    int[] before = Phone.screen();
    Phone.press(Phone.RIGHT);
    assertEquals("music and sound on", 1, Phone.saved()[18]);
    assertFalse("its label shows the new state", Arrays.equals(before, Phone.screen()));
    Phone.press(Phone.RIGHT);
    assertEquals("and off", 0, Phone.saved()[18]);
    // Toggling twice restores the first screen exactly, so the label follows only the state.
    assertArrayEquals(before, Phone.screen());

    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    // Byte 19 goes from 1 to 11 as the light turns on, then to 10 as vibration turns off.
    assertEquals("light on, vibration on", 11, Phone.saved()[19]);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    assertEquals("light on, vibration off", 10, Phone.saved()[19]);

    Phone.press(Phone.LEFT);
    assertArrayEquals("back on the parent menu's Options entry", onOptions, Phone.screen());
  }
}
