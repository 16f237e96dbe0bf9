import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the screen and display are static, so only one instance of this game runs at
 * a time.
 */
public final class GameMidlet extends MIDlet {
  private static GameScreen gameScreen;

  private static Display display;

  public GameMidlet() {
    display = Display.getDisplay(this);
    try {
      // If creating the screen throws, the error is printed and passed on, so the MIDlet does not
      // start without a screen.
      gameScreen = new GameScreen(this);
      GameScreen.gameThread.start();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.toString());
    }
  }
  
  public final void startApp() { display.setCurrent(gameScreen); GameScreen.paused = false; }
  
  public final void pauseApp() { gameScreen.hideNotify(); notifyPaused(); GameScreen.paused = true; }
  
  /**
   * Clears the worker thread reference first, so the run loop exits on its next null check, then
   * releases the display.
   */
  public final void destroyApp(boolean unconditional) { if (gameScreen != null)
      GameScreen.shutdown(); 
    gameScreen = null;
    if (display != null)
      display.setCurrent(null); 
    display = null;
    notifyDestroyed(); }
}
