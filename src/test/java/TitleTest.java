/*
 * Walks the emulated phone through startup: it checks the title frame, presses fire to leave it,
 * then sets the busy and loading flags and expects one frame to draw the grey loading box and
 * clear the loading flag, and the next to draw the busy indicator and advance the dot phase by
 * one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Start, title and loading screens (GameScreen.run and paint). */
public class TitleTest {
  @Test
  public void titleDrawsThenLoadingBoxAndBusyIndicatorThenMenu() throws Exception {
    Phone.start();
    assertTrue(GameScreen.titleScreen);
    assertEquals(1386, 36 + 2 * GameScreen.configShorts.length + 4 * GameScreen.configInts.length);
    Phone.pause();
    Image title = Phone.frame();
    assertEquals(0, Phone.pixel(title, 2, 2));
    assertTrue(rowHasColour(title, 80, 100, 0xffffff));
    // the start key leaves the title and loads the menus behind the loading box, then the dots
    GameScreen.activeScreen.showNotify();
    Phone.press(Phone.FIRE);
    assertFalse(GameScreen.titleScreen);
    assertEquals(0, Phone.menu());
    Phone.pause();
    // Both flags are set after the pause so that the next frame takes the loading-box path.
    GameScreen.showBusy = GameScreen.loadingActive = true;
    Image box = Phone.frame();
    assertEquals(0x777777, Phone.pixel(box, 88, 110 - GameScreen.titleFont.getHeight()));
    assertFalse(GameScreen.loadingActive);
    // The phase is read before the second frame, which must raise it by exactly one.
    int dots = GameScreen.dotPhase;
    Image busy = Phone.frame();
    assertEquals(0, Phone.pixel(busy, 88, 60));
    assertTrue(rowHasColour(busy, 95, 110, 0xffffff));
    assertEquals(dots + 1, GameScreen.dotPhase);
  }

  /**
   * Scans whole 176-pixel rows from top inclusive to bottom exclusive and returns true on the
   * first exact colour match.
   */
  static boolean rowHasColour(Image image, int top, int bottom, int rgb) {
    for (int y = top; y < bottom; y++)
      for (int x = 0; x < 176; x++)
        if (Phone.pixel(image, x, y) == rgb)
          return true;
    return false;
  }
}
