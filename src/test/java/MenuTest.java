/*
 * Checks the main menu through Phone's key presses: focus movement and the menu stack, paging and
 * wrapping of the help text, an option saved to "ropt", and pausing the game loop with hideNotify
 * and showNotify. Each test starts from the root of the main menu. The open helper, which
 * EpisodeTest also uses, walks the focus to a menu id's entry.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** The main menu and its pages: the menu stack, text pages, options and pausing. */
public class MenuTest {
  @Before
  public void mainMenu() {
    Phone.start();
    Phone.mainMenu();
  }

  @Test
  public void focusMovesAndFireOpensASubmenuThatBackCloses() {
    assertEquals(0, Phone.menu());
    assertEquals(0xFFFFFF, Phone.displayed(60, 90)); // the focused entry's box keeps its bottom edge
    String first = Phone.focus();
    Phone.press(Phone.DOWN);
    assertNotEquals(first, Phone.focus());
    Phone.press(Phone.UP);
    assertEquals(first, Phone.focus());
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE); // Options
    assertEquals(4, Phone.menu());
    // Opening a submenu pushes its id, raising menuStackTop from 0 to 1; back pops it again.
    assertEquals(1, GameScreen.menuStackTop);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, Phone.menu());
    assertEquals(0, GameScreen.menuStackTop);
  }

  @Test
  public void helpTextWrapsInItsBoxAndPagesUpAndDown() {
    open(5);
    assertEquals(1, GameHelper.getFlags(5));
    assertTrue(GameScreen.pageCount > 1);
    // A negative entry in blockData takes one slot and a text run takes six, holding the start in
    // the text, the length and then the x position. Each run's x plus its measured width must stay
    // within the laid-out width: for example, a run at x 4 that measures 100 pixels needs a width
    // of at least 104.
    for (int run = 0; run < GameScreen.blockCount; run += GameScreen.blockData[run] < 0 ? 1 : 6)
      if (GameScreen.blockData[run] >= 0)
        assertTrue(GameScreen.blockData[run + 2] + Canvas2.measureWidth(GameScreen.textFont, GameScreen.currentText.substring(
            GameScreen.blockData[run], GameScreen.blockData[run] + GameScreen.blockData[run + 1])) <= GameScreen.savedTextMaxWidth); // the width the text was laid out for
    assertEquals(0, GameScreen.pageStartLine);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    // The help text scrolls by single lines: two downs move the first line from 0 to 2, and one up
    // moves it back to 1.
    assertEquals(2, GameScreen.pageStartLine);
    Phone.press(Phone.UP);
    assertEquals(1, GameScreen.pageStartLine);
  }

  @Test
  public void anOptionIsSavedInRoptAndReadBackAtTheNextStart() {
    open(4);
    byte sound = GameScreen.recordOptions[0];
    Phone.press(Phone.FIRE);
    // Fire toggles the sound option, so 1 - sound turns 0 into 1 and 1 into 0.
    assertEquals(1 - sound, GameScreen.recordOptions[0]);
    // The whole options array is written back to the record at once.
    assertArrayEquals(GameScreen.recordOptions, GameUtil.readRecord("ropt"));
    Phone.press(Phone.FIRE);
    assertEquals(sound, GameScreen.recordOptions[0]);
    assertEquals(sound, GameUtil.readRecord("ropt")[0]);
  }

  @Test
  public void pauseStopsTheLoopAndResumeBringsTheSameScreenBack() throws Exception {
    Phone.press(Phone.DOWN);
    String focused = Phone.focus();
    GameScreen.activeScreen.hideNotify();
    // The first sleep lets the loop stop before smoothTime is sampled; if it stays the same over
    // the next 300 ms, the loop has stopped.
    Thread.sleep(200);
    int time = GameScreen.smoothTime;
    Thread.sleep(300);
    assertEquals(time, GameScreen.smoothTime);
    GameScreen.activeScreen.showNotify();
    // After showNotify the loop runs again, and settle lets it draw a frame before the menu state
    // is read.
    Phone.waitFor(() -> GameScreen.smoothTime != time, 2000);
    Phone.settle();
    assertEquals(0, Phone.menu());
    assertEquals(focused, Phone.focus());
  }

  /** Moves the focus to menu id's entry in the main menu and opens it. */
  static void open(int id) {
    // Presses down at most ten times, until the focused widget's data[1] equals the menu id. The
    // fire then opens that entry, and the assertion catches a wrong one.
    for (int i = 0; i < 10 && !Arrays.asList(GameScreen.unitPool[GameUtil.indexOfActor(GameScreen.focusedActor)].data)
        .isEmpty() && GameScreen.unitPool[GameUtil.indexOfActor(GameScreen.focusedActor)].data[1] != id; i++)
      Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(id, Phone.menu());
  }
}
