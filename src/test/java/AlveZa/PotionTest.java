package AlveZa;

import org.junit.Test;

public class PotionTest {
  /** Level 4: onto row 6, up the ledge on row 3, off its end 48 px down to row 9, west to the potion. */
  static final String FALL = String.join("\n",
      "RIGHT 44", "none 2", "UP 1", "none 12", "RIGHT 58", "none 6", "UP 1", "none 12", "RIGHT 10", "none 15");

  @Test
  public void thePotionRefillsTheLivesToThree() throws Exception {
    Phone.startToLevel(4);
    Phone.play(FALL);
    Phone.waitUntil("the fall cost a life", 2000, () -> Phone.lives(2));
    Phone.play("LEFT 33\nnone 10");
    Phone.waitUntil("the potion refilled the lives", 2000, () -> Phone.lives(3));
  }
}
