package AlveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpikesTest {
  /** Whether frame f of the spikes shows with its point at screen point x, y. */
  static boolean spikes(int f, int x, int y) throws Exception {
    for (int[] at : Phone.findAll("/Piques.dat", f, true))
      if (Math.abs(at[0] - x) <= 1 && at[1] == y)
        return true;
    return false;
  }

  @Test
  public void spikesKillWhoWalksIntoThemAndRetractableOnesComeOutNearThePlayer() throws Exception {
    Phone.startToLevel(1);
    Phone.down(Phone.RIGHT); // into the pit of the fixed spikes
    Phone.waitUntil("the spikes kill", 3000, () -> Phone.lives(0));
    Phone.up(Phone.RIGHT);
    int died = Phone.frames;
    Phone.waitUntil("the level starts again with 3 lives", 5000, () -> Phone.lives(3));
    int ticks = Phone.frames - died;
    assertTrue("about 20 ticks later: " + ticks, ticks >= 16 && ticks <= 24);
    Phone.ticks(2);
    assertArrayEquals("at the spawn", new int[] { 48, 51 }, Phone.find("/Perso.dat", 0));

    // level 2, through the level select of the level's menu: the spikes at 237 are retractable
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press('2');
    Phone.waitUntil("level 2's story", 3000, () -> !Phone.menuShown());
    Phone.press(Phone.FIRE);
    Phone.waitUntil("level 2 starts", 3000, () -> Phone.lives(3));
    // onto the switch, through the grille, down to the spikes' floor and over them
    Phone.play("RIGHT 22\nnone 2\nUP 1\nnone 12\nUP 1\nnone 16\nUP 1\nnone 16\nUP 1\nnone 24\nUP 1\nnone 16");
    Phone.ticks(2);
    assertTrue("out 16 px behind the player", spikes(3, 34, 45));
    Phone.play("RIGHT 8\nnone 6\nUP 1\nnone 12"); // into the pit and back up, 31 px beyond them
    Phone.ticks(2);
    assertTrue("retracted once the player is away", spikes(0, 19, 45));
  }
}
