/*
 * Checks that falls cost lives and that the vibration option decides whether the vibrator runs. On
 * level 4, a route with a 12-tick fall costs one life while a watcher thread polls the vibrator.
 * The level menu's Options then turn vibration off, the pause menu restarts the level, and a
 * 16-tick fall into a pit kills with the vibrator left still.
 */
package AlveZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FallTest {
  /**
   * Volatile because the watcher thread writes it and the test's thread reads it after join.
   */
  static volatile boolean vibrated;

  /** Plays the script, noting whether the vibrator ran meanwhile. */
  static void playWatchingTheVibrator(String script) throws Exception {
    vibrated = false;
    Thread watch = new Thread(() -> {
      try {
        // The poll runs with no sleep, so even a short run of the vibrator during the script is
        // caught.
        while (!Thread.interrupted())
          vibrated |= Phone.vibrating();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    watch.start();
    Phone.play(script);
    // Interrupting ends the poll loop, and join waits for it, so the last poll is counted before
    // vibrated is read.
    watch.interrupt();
    watch.join();
  }

  @Test
  public void aLongFallCostsALifeALongerOneKillsAndTheVibratorFollowsItsSetting() throws Exception {
    Phone.startToLevel(4);
    playWatchingTheVibrator(PotionTest.FALL); // 12 ticks of fall
    assertTrue("the gauge shows one life less", Phone.lives(2));
    assertTrue("vibration is on: the vibrator ran", vibrated);

    Phone.press(Phone.SOFT_RIGHT);
    for (int i = 0; i < 3; i++)
      Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT); // Options
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT); // vibration off
    assertEquals("saved: light on, vibration off", 10, Phone.saved()[19]);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);

    Phone.press(Phone.SOFT_LEFT);
    Phone.choose(1); // Restart: back at the spawn with 3 lives
    Phone.waitUntil("the level starts again", 2000, () -> Phone.lives(3));
    playWatchingTheVibrator("LEFT 8\nnone 20"); // into the pit west of the spawn: 16 ticks of fall
    assertTrue("the fall killed", Phone.lives(0));
    assertFalse("vibration is off: the vibrator stayed still", vibrated);
    Phone.waitUntil("the level starts again", 4000, () -> Phone.lives(3));
  }
}
