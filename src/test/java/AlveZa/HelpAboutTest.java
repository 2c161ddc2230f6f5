/*
 * Opens Help, then About, from the title menu. It checks each alert's text against entries 23 and
 * 24 of the game's string file, with the version added after the About text. The right soft key
 * leaves each alert and returns to the game's canvas.
 */
package AlveZa;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class HelpAboutTest {
  @Test
  public void helpAndAboutShowTheirTextsAndGoBackToTheGame() throws Exception {
    Phone.startToTitle();
    Phone.choose(2);
    Phone.waitUntil("the help alert", 2000, () -> Phone.current() instanceof Alert);
    assertEquals(Phone.text(23), ((Alert) Phone.current()).getString());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitUntil("back to the game", 2000, () -> Phone.game() != null);

    Phone.choose(3);
    Phone.waitUntil("the about alert", 2000, () -> Phone.current() instanceof Alert);
    assertEquals(Phone.text(24) + " 1.0.0", ((Alert) Phone.current()).getString());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitUntil("back to the game", 2000, () -> Phone.game() != null);
    Phone.waitUntil("the title shows", 2000, Phone::titleShown);
  }
}
