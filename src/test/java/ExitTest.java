import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the main menu ends the MIDlet and the game thread. */
public class ExitTest {
  @Test
  public void quitReachesDestroyAppAndEndsTheGameThread() {
    Phone.start();
    Phone.mainMenu();
    // Taken before quitting, because GameScreen.gameThread is null afterwards, as the last assert
    // checks.
    Thread thread = GameScreen.gameThread;
    Phone.press(Phone.UP); // the focus wraps to the last entry, Quit
    GameScreen.activeScreen.keyPressed(Phone.FIRE); // no frame follows
    Phone.waitFor(() -> !thread.isAlive(), 3000);
    assertNull(GameScreen.gameThread);
  }
}
