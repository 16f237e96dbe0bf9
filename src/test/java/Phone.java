import org.microemu.app.Headless;

/** Runs the game once per test JVM in MicroEmulator without a window, and presses its keys. */
public class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /** Starts GameMidlet (record stores in memory) and waits until the title is up. */
  public static synchronized void start() {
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

  public static void press(int key) {
    GameScreen.activeScreen.keyPressed(key);
    GameScreen.activeScreen.keyReleased(key);
    settle();
  }

  /** Waits until the loop has taken all queued keys and drawn a frame. */
  public static void settle() {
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
      throw new RuntimeException(e);
    }
  }
}
