/*
 * Checks the level-3 jaws. One more leap from the spot 18 px before them lands in their reach and
 * kills. After the restart, waiting for a bite to pass lets the player run through with all three
 * lives. The jaws are searched with undrawn pixels required white.
 */
package AlveZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JawsTest {
  /** From level 3's spawn onto its switch, then three leaps to 494, 18 px before the jaws at 520. */
  static final String TO_THE_JAWS = String.join("\n",
      "UP 1", "none 24", "UP 1", "none 16", "UP 1", "none 24", "RIGHT 14", "none 8", "UP 1", "none 12",
      "UP 1", "none 16", "UP 1", "none 16", "RIGHT 24", "none 2", "UP 1", "none 12", "RIGHT 28", "none 2",
      "UP 1", "none 12", "UP 1", "none 16", "UP 1", "none 16", "UP 1", "none 16");

  static boolean jaws(int f) throws Exception {
    return !Phone.findAll("/Machoire.dat", f, true).isEmpty();
  }

  @Test
  public void jawsKillWhileTheyCloseAndLetThePlayerThroughBetweenBites() throws Exception {
    Phone.startToLevel(3);
    Phone.play(TO_THE_JAWS);
    Phone.play("UP 1\nnone 16"); // into their reach
    Phone.waitUntil("they bite", 4000, () -> Phone.lives(0));
    Phone.waitUntil("the level starts again", 4000, () -> Phone.lives(3));

    Phone.play(TO_THE_JAWS);
    // Waiting for frame 0 to vanish and then show again starts the run at an opening, so the
    // 12-tick run fits between bites.
    Phone.waitUntil("a bite", 4000, () -> !jaws(0));
    Phone.waitUntil("they open", 4000, () -> jaws(0));
    Phone.play("RIGHT 12\nnone 4");
    assertTrue("the player passed alive", Phone.lives(3));
    // Every jaws frame still found on screen must have its point within 50 px of the left edge,
    // behind the player.
    for (int f = 0; f < 3; f++)
      for (int[] at : Phone.findAll("/Machoire.dat", f, true))
        assertTrue("the jaws are behind the player", at[0] < 50);
  }
}
