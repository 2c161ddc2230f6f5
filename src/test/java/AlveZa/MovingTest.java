package AlveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {
  /** Where the idle player shows on the screen, facing right (frame 0) or left (frame 1). */
  static int[] facing(int frame) throws Exception {
    Phone.ticks(2);
    return Phone.find("/Perso.dat", frame);
  }

  @Test
  public void thePlayerRunsTurnsLeapsAndClimbsAndTheCameraFollows() throws Exception {
    Phone.startToLevel(1);
    // the camera stays at the map's left edge while the player is within 50 px of it
    assertArrayEquals("at the spawn, facing right", new int[] { 48, 51 }, facing(0));
    Phone.play("LEFT 1\nnone 4");
    int[] p = facing(1);
    assertTrue("LEFT against the facing turns first", p != null && p[0] <= 48);
    Phone.play("LEFT 6\nnone 6");
    int[] q = facing(1);
    assertTrue("holding LEFT runs", q[0] < p[0] - 10);
    Phone.play("RIGHT 1\nnone 4");
    p = facing(0);
    assertTrue("RIGHT turns", p != null && p[0] >= q[0]);
    Phone.play("UP 1\nnone 16");
    q = facing(0);
    assertTrue("UP leaps forward: " + p[0] + " -> " + q[0], q[0] >= p[0] + 27 && q[0] <= p[0] + 33 && q[1] == 51);
    Phone.play("RIGHT 8\nnone 6");
    assertArrayEquals("past 50 px the camera follows", new int[] { 50, 51 }, facing(0));
    assertTrue(Phone.camera("/Level_01.dat")[0] > 0);

    // restart the level from the pause menu, then run into the wall beyond the pit
    Phone.press(Phone.SOFT_LEFT);
    Phone.choose(1);
    assertArrayEquals("back at the spawn", new int[] { 48, 51 }, facing(0));
    Phone.play("UP 1\nnone 16\nUP 1\nnone 16\nUP 1\nnone 16\nRIGHT 22\nnone 2");
    assertArrayEquals("a wall stops the run; the camera shows the lower floor", new int[] { 50, 59 }, facing(0));
    Phone.play("UP 1\nnone 12\nnone 6");
    assertArrayEquals("UP below a ledge climbs it", new int[] { 50, 40 }, facing(0));
    Phone.play("DOWN 1\nnone 12");
    assertNull("DOWN at the ledge climbs down to hang", facing(0));
    Phone.play("UP 1\nnone 12");
    assertArrayEquals("UP from the hang climbs back", new int[] { 50, 40 }, facing(0));
    Phone.play("DOWN 1\nnone 12\nDOWN 1\nnone 12");
    assertNotNull("DOWN from the hang drops to the floor below", facing(0));
    assertArrayEquals(new int[] { 50, 59 }, facing(0));
  }
}
