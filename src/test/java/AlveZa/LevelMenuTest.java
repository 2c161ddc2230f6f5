/*
 * Checks the level's menu and the pause screen. It cycles the six menu items and resumes. Hiding
 * the canvas behind another screen reopens the menu. It pauses, closes and reopens the menu, and
 * restarts. It then plays level 1 to its door and checks the saved time: the running times before
 * the pause and after the restart, plus five minutes for the restart, while the menu's pauses are
 * not counted. Finally it starts level 2 and leaves with the end key.
 */
package AlveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LevelMenuTest {
  @Test
  public void theLevelsMenuPausesRestartsHelpsAndLeaves() throws Exception {
    Phone.startToLevel(1);
    long start = System.currentTimeMillis();
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue("the right soft key opens the level's menu", Phone.menuShown());
    int[] first = Phone.screen();
    // Five DOWN presses each change the screen, and the sixth wraps back to the first item's
    // screen, so the menu holds six items.
    for (int i = 0; i < 5; i++) {
      Phone.press(Phone.DOWN);
      assertFalse("six items", Arrays.equals(first, Phone.screen()));
    }
    Phone.press(Phone.DOWN);
    assertArrayEquals(first, Phone.screen());
    Thread.sleep(3000); // the level's time runs on behind its menu

    Phone.press(Phone.RIGHT); // Resume
    Phone.ticks(2);
    assertArrayEquals("the level goes on", new int[] { 48, 51 }, Phone.find("/Perso.dat", 0));

    // another screen hides the canvas, as a call would
    javax.microedition.lcdui.Displayable game = Phone.game();
    Phone.display().setCurrent(new javax.microedition.lcdui.Form("call"));
    Phone.waitUntil("the canvas is hidden", 2000, () -> Phone.game() == null);
    Phone.display().setCurrent(game);
    Phone.waitUntil("hiding the canvas opened the menu", 2000, Phone::menuShown);
    Phone.press(Phone.RIGHT); // Resume

    // The timestamps around the pause and restart presses bracket each event. Each press takes
    // about 300 ms, which the bounds below allow for.
    long beforePause = System.currentTimeMillis();
    Phone.press(Phone.SOFT_LEFT);
    long pause = System.currentTimeMillis();
    int[] paused = Phone.screen();
    Phone.ticks(5);
    assertArrayEquals("the pause screen holds", paused, Phone.screen());
    assertTrue("it shows the game's title, not the level", Phone.find("/Perso.dat", 0) == null);
    Thread.sleep(3000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.LEFT); // back
    assertArrayEquals("back closes the menu on the pause screen", paused, Phone.screen());
    Thread.sleep(3000);
    long beforeRestart = System.currentTimeMillis();
    Phone.choose(1); // Restart, in the pause screen's menu
    long restart = System.currentTimeMillis();
    Phone.ticks(2);
    assertArrayEquals("the level starts again", new int[] { 48, 51 }, Phone.find("/Perso.dat", 0));
    Phone.play(DoorTest.LEVEL_1);
    Phone.waitUntil("the level's summary", 10000, DoorTest::summaryShown);
    long end = System.currentTimeMillis();
    Phone.waitUntil("level 2's story", 10000, () -> Phone.shows("/Princess1.dat", 0, 42, 28));
    byte[] save = Phone.saved();
    // Saved minutes and seconds converted to milliseconds. For example, 5 minutes 27 seconds gives
    // (5 * 60 + 27) * 1000 = 327000.
    long time = (save[0] * 60 + save[1]) * 1000;
    // the level's time: the run before the pause, 5 minutes for the restart, the run after it
    long least = (beforePause - start) + 300000 + (end - 200 - restart);
    long most = (pause + 300 - start) + 300000 + (end - beforeRestart);
    // The saved time holds whole seconds, so up to a second may be lost. The lower check therefore
    // gives a second of slack, and least also takes 200 ms off the end.
    assertTrue("the level's time, not its menu's pause: " + time + " in " + least + ".." + most, time + 1000 > least && time <= most);

    Phone.press(Phone.FIRE);
    Phone.waitUntil("level 2 starts", 3000, () -> Phone.lives(3));
    // The end key in a running level returns to the title screen, not out of the MIDlet.
    Phone.press(Phone.END);
    Phone.waitUntil("the end key goes back to the title", 3000, Phone::titleShown);
  }
}
