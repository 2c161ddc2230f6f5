package AlveZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    Phone.play(LEVEL_1);
    Phone.waitUntil("the level summary, then level 2's story", 10000, () -> Phone.shows("/Princess1.dat", 0, 42, 28));
    byte[] save = Phone.saved();
    assertEquals("continue resumes at level 2", 2, save[15]);
    assertEquals("with the lives left", 3, save[14]);
    assertEquals("level 1's best time is this run's, under a minute", 0, save[0]);
    assertTrue(save[1] > 0);
    assertEquals("the total time is this run's", save[1], save[16]);
  }
}
