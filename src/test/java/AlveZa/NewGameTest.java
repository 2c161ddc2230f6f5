/*
 * Starts a new game and checks level 1's story. Its picture holds still until DOWN cuts the wait
 * and it pans. Then its text pages each turn on a key press, and FIRE starts level 1 with 3 lives
 * on the game's canvas.
 */
package AlveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void newGameTellsLevelOnesStoryPageByPageThenStartsIt() throws Exception {
    Phone.startToTitle();
    Phone.choose(0);
    Phone.waitUntil("the story's picture shows", 3000, () -> !Phone.menuShown());
    int[] picture = Phone.screen();
    Phone.ticks(10);
    assertArrayEquals("the picture holds", picture, Phone.screen());
    Phone.press(Phone.DOWN);
    Phone.ticks(3);
    assertFalse("DOWN cut the wait short: it pans", Arrays.equals(picture, Phone.screen()));
    // The page is taken as shown once row 30's rightmost pixel turns black.
    Phone.waitUntil("the first page of text", 3000, () -> (Phone.screen()[30 * 101 + 100] & 0xFFFFFF) == 0);
    Phone.ticks(2);
    int[] page = Phone.screen();
    // UP, LEFT and RIGHT each turn a page. DOWN is never pressed, since the loop breaks after
    // RIGHT.
    for (int key : new int[] { Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN }) {
      Phone.press(key);
      Phone.ticks(2);
      assertFalse("a key turns the page", Arrays.equals(page, Phone.screen()));
      page = Phone.screen();
      if (key == Phone.RIGHT)
        break; // the story of level 1 has three pages
    }
    Phone.press(Phone.FIRE);
    Phone.waitUntil("level 1 starts with 3 lives", 3000, () -> Phone.lives(3));
    assertTrue(Phone.game() != null);
  }
}
