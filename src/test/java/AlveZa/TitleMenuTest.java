/*
 * Checks the menu the right soft key opens: its cursor wraps both ways over six items, judged by
 * whole-screen snapshots, and LEFT, the left soft key and END each close it to the title.
 */
package AlveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TitleMenuTest {
  @Test
  public void theRightSoftKeyOpensAWrappingMenuThatThreeKeysClose() throws Exception {
    Phone.startToTitle();
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue("the menu opens", Phone.menuShown());
    int[] first = Phone.screen();
    Phone.press(Phone.UP);
    int[] last = Phone.screen();
    assertFalse("UP moves the cursor", Arrays.equals(first, last));
    Phone.press(Phone.DOWN);
    assertArrayEquals("UP from the first item wrapped to the last", first, Phone.screen());
    // Five DOWN presses from the first item reach items two to six, none matching the first, and
    // the fifth must match last.
    for (int i = 0; i < 5; i++) {
      Phone.press(Phone.DOWN);
      assertFalse("six items", Arrays.equals(first, Phone.screen()));
    }
    assertArrayEquals("the sixth item is the last", last, Phone.screen());
    Phone.press(Phone.DOWN);
    assertArrayEquals("DOWN from the last item wraps to the first", first, Phone.screen());

    for (int key : new int[] { Phone.LEFT, Phone.SOFT_LEFT, Phone.END }) {
      Phone.press(key);
      Phone.waitUntil("the menu closes on " + key, 2000, Phone::titleShown);
      // Reopening after each key lets the next key be tried on an open menu.
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(Phone.menuShown());
    }
    assertNotNull("the end key closed the menu without ending the game", Phone.game());
  }
}
