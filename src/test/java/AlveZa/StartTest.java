/*
 * Checks the title screen: the 21 x 8 label at (80, 51) must change and then return, each within 3
 * seconds, while the 101 x 50 picture stays identical.
 */
package AlveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsTheTitleWithItsBlinkingLabel() throws Exception {
    Phone.startToTitle();
    int[] picture = Phone.screen(0, 0, 101, 50);
    int[] label = Phone.screen(80, 51, 21, 8);
    Phone.waitUntil("the label blinks", 3000, () -> !Arrays.equals(label, Phone.screen(80, 51, 21, 8)));
    // Returning to the first snapshot proves a blink, not a one-off redraw.
    Phone.waitUntil("the label blinks back", 3000, () -> Arrays.equals(label, Phone.screen(80, 51, 21, 8)));
    assertArrayEquals("the rest of the title holds still", picture, Phone.screen(0, 0, 101, 50));
    assertNotNull("the game's screen stays", Phone.game());
  }
}
