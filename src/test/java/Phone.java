import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Runs the game once per test JVM in MicroEmulator without a window, and presses its keys. */
public class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /** Starts GameMidlet (record stores in memory) and waits until the title is up. */
  public static synchronized void start() {
    // The emulator starts once per JVM, and later calls reuse the running game.
    if (GameScreen.activeScreen == null)
      Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
    waitFor(() -> GameScreen.titleReady, 10000);
    settle();
  }

  /** Hides the screen, as the phone does for a call: the game loop sleeps until showNotify. */
  public static void pause() {
    GameScreen.activeScreen.hideNotify();
    sleep(300);
  }

  /** Leaves the title or the case if needed and goes back to the root of the main menu. */
  public static void mainMenu() {
    if (GameScreen.titleScreen)
      press(FIRE);
    if (GameScreen.menuActive) {
      // Up from the first entry wraps to the last one, Quit.
      press(RIGHT_SOFT); // the in-game menu, whose last entry quits
      press(UP);
      press(FIRE);
    }
    // Each back press pops one menu until the root is on top.
    while (GameScreen.menuStackTop > 0)
      press(RIGHT_SOFT);
  }

  /** The menu id on top of the menu stack. */
  public static int menu() {
    return GameScreen.menuStack[GameScreen.menuStackTop];
  }

  /** The label of the focused widget. */
  public static String focus() {
    return GameScreen.unitPool[GameUtil.indexOfActor(GameScreen.focusedActor)].label;
  }

  /** Paints the next frame through GameScreen.paint into an image; call it while paused. */
  public static Image frame() throws Exception {
    // repaintPending is private, so it is set by reflection before paint is called directly.
    Field pending = GameScreen.class.getDeclaredField("repaintPending");
    pending.setAccessible(true);
    pending.setBoolean(null, true);
    // 176 x 220 is the screen size that the tests' coordinates assume.
    Image image = Image.createImage(176, 220);
    GameScreen.activeScreen.paint(image.getGraphics());
    return image;
  }

  /** A pixel of the phone's display, read on its event thread between two frames that GameScreen.paint drew. */
  public static int displayed(int x, int y) {
    int[] argb = new int[2];
    // callSerially runs the read on the event thread, between frames. argb[1] signals that it has
    // run.
    Display.getDisplay(GameScreen.midlet).callSerially(() -> {
      DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(argb, 0, 1, x, y, 1, 1);
      argb[1] = 1;
    });
    waitFor(() -> argb[1] == 1, 2000);
    // Dropping the alpha lets tests compare against plain 0xRRGGBB colours.
    return argb[0] & 0xffffff;
  }

  public static int pixel(Image image, int x, int y) {
    int[] argb = new int[1];
    image.getRGB(argb, 0, 1, x, y, 1, 1);
    return argb[0] & 0xffffff;
  }

  /** Presses a key and holds it for a tenth of a second, as a player does. */
  public static void press(int key) {
    GameScreen.activeScreen.keyPressed(key);
    // The key is held so that the loop sees it down for at least one frame.
    sleep(100);
    GameScreen.activeScreen.keyReleased(key);
    settle();
  }

  /** Waits until the loop has taken all queued keys and drawn a frame. */
  public static void settle() {
    // Once the key queue is empty, 150 ms more leaves time for a frame to be drawn.
    waitFor(() -> GameScreen.keyCount == 0, 5000);
    sleep(150);
  }

  public static void waitFor(java.util.function.BooleanSupplier cond, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      sleep(10);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Rethrown unchecked so that the helpers need no throws clause.
      throw new RuntimeException(e);
    }
  }
}
