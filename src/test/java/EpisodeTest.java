/*
 * Plays episode 2 through the emulated phone, pressing keys with Phone and checking GameScreen's
 * static fields and the "ropt" record after each step. Before each test, mainMenu returns the
 * running game to the root of the main menu; because Phone.start launches the MIDlet only when no
 * screen exists yet, the tests share one game. newCase and text are also called by
 * InterrogationTest and SearchTest.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Episode 2 from the main menu: catalog, new case and continue, scenes, dialogue, in-game menu. */
public class EpisodeTest {
  @Before
  public void mainMenu() {
    Phone.start();
    Phone.mainMenu();
  }

  @Test
  public void catalogListsTheEpisodeAndOpensIt() {
    assertEquals(2, GameScreen.catalogEntries[0]);
    assertEquals(1, GameScreen.catalogEntries[1]);
    MenuTest.open(1);
    assertEquals("Episode 2: The Quiet Shop", Phone.focus());
    Phone.press(Phone.FIRE);
    assertEquals(10, Phone.menu());
    // The entry that takes the focus depends on the saved options: a nonzero recordOptions[2]
    // means a case was started, so Continue comes first.
    assertEquals(GameScreen.recordOptions[2] > 0 ? "Continue" : "New case", Phone.focus());
  }

  @Test
  public void dialogueShowsTalkerAndLinesPagedByFire() {
    newCase();
    assertTrue(text().contains("police station"));
    Phone.press(Phone.FIRE);
    assertTrue(text().startsWith("Sgt. Ross"));
    assertNotEquals(-1, GameScreen.optionIcons[0]); // his portrait
    Phone.press(Phone.FIRE);
    String line = text();
    assertTrue(line, line.contains("ledger"));
    Phone.press(Phone.FIRE);
    assertTrue(text().contains("Your turn"));
    Phone.press(Phone.FIRE);
    assertTrue(text().contains("key"));
  }

  @Test
  public void scenesFollowInOrderAndEachIsSaved() {
    newCase();
    // Fire pages through scene 1. The cap of 20 presses turns a scene that never ends into a
    // failed assertion instead of a hang.
    for (int i = 0; i < 20 && GameScreen.sceneNumber == 1; i++)
      Phone.press(Phone.FIRE);
    assertEquals(2, GameScreen.sceneNumber);
    assertTrue(text().contains("bookshop"));
    // Moving to scene 2 writes the scene number to both entries 1 and 2 of the "ropt" record.
    assertEquals(2, GameUtil.readRecord("ropt")[1]);
    assertEquals(2, GameUtil.readRecord("ropt")[2]);
  }

  @Test
  public void inGameMenuResumesOrQuitsAndContinueReturnsToTheScene() {
    newCase();
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameScreen.menuActive);
    assertEquals(2, Phone.menu());
    // over Sgt. Ross's line the menu is drawn whole, with its "Paused" tab
    assertEquals(0x021B52, Phone.displayed(97, 79));
    Phone.press(Phone.RIGHT_SOFT); // back resumes
    assertTrue(GameScreen.menuActive);
    assertTrue(text().startsWith("Sgt. Ross"));
    Phone.press(Phone.RIGHT_SOFT);
    // From the first entry, up wraps to the last one, Quit.
    Phone.press(Phone.UP); // Quit
    Phone.press(Phone.FIRE);
    assertFalse(GameScreen.menuActive);
    assertEquals(0, Phone.menu());
    assertEquals("Continue", Phone.focus());
    Phone.press(Phone.FIRE);
    assertTrue(GameScreen.menuActive);
    assertEquals(1, GameScreen.sceneNumber);
    assertTrue(text().contains("police station"));
  }

  /** Starts a new case from the main menu; fire also ends the episode's title. */
  static void newCase() {
    while (!"New case".equals(Phone.focus()))
      Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // Waits up to three seconds until the case is running and its title interlude is up; the next
    // fire dismisses that title.
    Phone.waitFor(() -> GameScreen.menuActive && GameScreen.interludeShown, 3000);
    Phone.press(Phone.FIRE);
  }

  /** The dialogue box's lines. */
  static String text() {
    // The lines are joined with spaces, so a phrase that wraps across two lines still matches.
    return String.join(" ", GameScreen.menuLines);
  }
}
