package AlveZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DoorTest {
  /** From level 1's spawn to its door with keys alone. */
  static final String LEVEL_1 = String.join("\n",
      "UP 1", "none 16", "UP 1", "none 16", "UP 1", "none 16", // three leaps clear the pit and its spikes
      "RIGHT 22", "none 2", "UP 1", "none 12", // run into the wall, climb it
      "UP 1", "none 16", // leap over the second spikes
      "RIGHT 20", "none 2", "UP 1", "none 12", // run into the wall, climb it
      "RIGHT 10"); // the door's point

  @Test
  public void reachingTheDoorEndsTheLevelSavesTheTimesAndOpensTheNextStory() throws Exception {
    Phone.startToTitle();
    Phone.choose(0);
    Phone.waitUntil("the story", 3000, () -> !Phone.menuShown());
    Phone.press(Phone.FIRE);
    Phone.waitUntil("level 1 starts", 3000, () -> Phone.lives(3));
    String[] route = LEVEL_1.split("\n");
    Phone.play(String.join("\n", Arrays.copyOf(route, route.length - 1)));
    int[] camera = Phone.camera("/Level_01.dat");
    Phone.down(Phone.RIGHT); // to the door's point
    // the door, at 304,80 with its frame's point at 8,20, rises from its first step of 3 ticks
    Set<Integer> frames = new HashSet<>();
    Phone.waitUntil("the door's first step", 3000, () -> {
      if (!Phone.shows("/Door.dat", 0, 296 - camera[0], 60 - camera[1]))
        return !frames.isEmpty();
      frames.add(Phone.frames);
      return false;
    });
    assertTrue("the door's first step shows in " + frames.size() + " frames", frames.size() >= 2);
    Phone.up(Phone.RIGHT);
    Phone.waitUntil("the level's summary", 3000, DoorTest::summaryShown);
    long summary = System.currentTimeMillis();
    Phone.waitUntil("level 2's story", 10000, () -> Phone.shows("/Princess1.dat", 0, 42, 28));
    assertTrue("the summary stays to be read", System.currentTimeMillis() - summary >= 2500);
    byte[] save = Phone.saved();
    assertEquals("continue resumes at level 2", 2, save[15]);
    assertEquals("with the lives left", 3, save[14]);
    assertEquals("level 1's best time is this run's, under a minute", 0, save[0]);
    assertTrue(save[1] > 0);
    assertEquals("the total time is this run's", save[1], save[16]);
  }

  /** The level's summary: its times on white, clear of the screen's edges. */
  static boolean summaryShown() {
    int[] s = Phone.screen();
    boolean text = false;
    for (int i = 0; i < s.length; i++) {
      boolean black = (s[i] & 0xFFFFFF) == 0;
      if (black && (i < 101 || i >= 63 * 101 || i % 101 == 0 || i % 101 == 100))
        return false;
      text |= black;
    }
    return text;
  }
}
