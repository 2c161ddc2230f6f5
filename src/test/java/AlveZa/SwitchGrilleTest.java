package AlveZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwitchGrilleTest {
  /** The screen point of the level's grille showing frame f (0 open .. 5 shut), or null. */
  static int[] grille(int f) throws Exception {
    java.util.List<int[]> all = Phone.findAll("/Grille.dat", f, true);
    return all.isEmpty() ? null : all.get(0);
  }

  @Test
  public void theSwitchHoldsTheGrilleOpenForItsTimeAndTheShutGrillePushesBack() throws Exception {
    Phone.startToLevel(2);
    Phone.play("RIGHT 22\nnone 2\nUP 1\nnone 12"); // climb onto the switch
    Phone.ticks(2);
    int[] open = grille(0);
    assertTrue("standing on the switch opens the grille", open != null && open[0] == 81 && open[1] == 45);
    int leap = Phone.frames;
    Phone.play("UP 1\nnone 16\nUP 1\nnone 16"); // two leaps through the grille: off the switch after 8 ticks
    while (grille(1) == null)
      assertTrue("the grille shuts", Phone.frames - leap < 60);
    int closing = Phone.frames - leap;
    assertTrue("it stays open 30 ticks after the player left the switch: " + closing, closing >= 36 && closing <= 46);
    Phone.waitUntil("shut", 6000, () -> grille(5) != null);
    for (int i = 0; i < 2; i++) {
      Phone.play("LEFT 8\nnone 6");
      int x = Phone.camera("/Level_02.dat")[0] + 50;
      assertTrue("the shut grille at 155 pushes the player back to 160 (164 once settled): " + x, x >= 160 && x <= 164);
    }
  }
}
