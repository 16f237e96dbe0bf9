import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Before;
import org.junit.Test;

/** Episode 2, scene 4: the interrogation (meter 1 -> 3), its verdict and the end of the episode. */
public class InterrogationTest {
  /** Grid cells, column by column: Alibi above The shop, Accuse above Show item. */
  static final int ALIBI = 0, SHOP = 1, ACCUSE = 2, SHOW = 3, KEY = 1, BOX = 2, TAPE = 3;

  @Before
  public void mainMenu() {
    Phone.start();
    Phone.mainMenu();
  }

  @Test
  public void fourOptionsInA2x2GridAnsweredAsDialogueAndMarkedWhenTaken() {
    scene4(100, false);
    Phone.press(Phone.DOWN); // the first press shows the cursor on Alibi
    assertEquals(ALIBI, GameScreen.dpadCursor);
    Phone.press(Phone.RIGHT);
    assertEquals(ACCUSE, GameScreen.dpadCursor);
    Phone.press(Phone.DOWN);
    assertEquals(SHOW, GameScreen.dpadCursor);
    Phone.press(Phone.LEFT);
    assertEquals(SHOP, GameScreen.dpadCursor);
    Phone.press(Phone.DOWN); // wraps to the top
    assertEquals(ACCUSE, GameScreen.dpadCursor);
    // ask joins the pages with " / ", and each page starts with its talker's name.
    assertEquals("Sgt. Ross How long have you worked here? / Mr. Crane Five years. I know every book. / ", ask(SHOP));
    assertTrue(taken(1, SHOP));
    assertFalse(taken(1, ALIBI));
    assertEquals(1, GameScreen.valueCur);
    // A taken option asked again gives its repeat answer, and the meter stays at 1.
    assertEquals("Sgt. Ross How long have you worked here? / Mr. Crane I told you already. Five years. I know every book. / ",
        ask(SHOP));
  }

  @Test
  public void anItemFromTheBarIsPresentedAndAnsweredAsItsEntrySays() throws Exception {
    scene4(100, true);
    assertTrue(present(KEY).contains("Show me something, then.")); // no entry names the key
    assertTrue(held(KEY));
    assertEquals(1, GameScreen.valueCur);
    assertTrue(present(BOX).contains("All right. I opened it."));
    assertFalse(held(BOX)); // its entry hands it over
    assertEquals(3, GameScreen.valueCur);
    assertTrue(GameScreen.interludeShown); // the target is reached: verdict
    // Index 82 is the verdict text for a score above 2, and 83 is the one otherwise.
    assertEquals("Case closed. Well done!", GameScreen.strings[GameScreen.puzzleScore > 2 ? 82 : 83]);
    Phone.press(Phone.FIRE); // the episode ends; its next run starts as New case does, without the tape
    assertEquals("Continue", Phone.focus());
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> GameScreen.menuActive && GameScreen.sceneNumber == 1, 5000);
    assertFalse(held(TAPE));
  }

  @Test
  public void answersMoveTheMeterAWrongMoveCostsARatingPointAndTheVerdictEndsTheEpisode() {
    scene4(60, false);
    ask(ACCUSE); // -1: away from the target
    assertEquals(0, GameScreen.valueCur);
    // The wrong move cost one rating point, from 60 to 59; the two right moves below cost none.
    assertEquals(59, GameScreen.recordOptions[3]);
    ask(ALIBI);
    ask(ALIBI);
    assertEquals(2, GameScreen.valueCur);
    assertEquals(59, GameScreen.recordOptions[3]);
    ask(SHOP);
    assertEquals(3, GameScreen.valueCur);
    assertTrue(GameScreen.interludeShown);
    assertEquals(2, GameScreen.puzzleScore); // 59 / 20: not above 2
    assertEquals("The case has gone cold.", GameScreen.strings[GameScreen.puzzleScore > 2 ? 82 : 83]);
    Phone.press(Phone.FIRE); // last scene: the episode ends, back to the main menu
    assertFalse(GameScreen.menuActive);
    assertEquals(0, Phone.menu());
    // Ending the episode clears ropt byte 1.
    assertEquals(0, GameUtil.readRecord("ropt")[1]);
  }

  @Test
  public void quitAndContinueKeepTheMeterTheTalkersAndTheTakenOptions() {
    scene4(100, false);
    ask(SHOP);
    move(ALIBI);
    Phone.press(Phone.FIRE); // asked; quit while the answer plays
    assertEquals(2, GameScreen.valueCur);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.menu());
    // These are overwritten so the asserts below prove that Continue reloads them from the saves.
    GameScreen.valueCur = GameScreen.optionIcons[0] = -1;
    Phone.press(Phone.FIRE); // Continue
    // dialogSlideTime of 0 means the dialogue box has finished sliding in.
    Phone.waitFor(() -> GameScreen.menuActive && GameScreen.dialogSlideTime == 0, 5000);
    assertEquals(2, GameScreen.valueCur);
    assertEquals(1, GameScreen.optionIcons[0]); // Sgt. Ross
    assertEquals(3, GameScreen.optionIcons[1]); // Mr. Crane
    assertEquals("Sgt. Ross Where were you last night? / Mr. Crane At home. Alone. / ", talk());
    assertTrue(taken(1, SHOP) && taken(1, ALIBI) && !taken(2, ALIBI));
  }

  /**
   * Starts a new case and quits it, so that the main menu offers Continue; then saves the game at
   * scene 4 with this rating (and the lockbox held when box) and continues it through the intro.
   */
  static void scene4(int rating, boolean box) {
    EpisodeTest.newCase();
    // Quitting the case makes the main menu offer Continue.
    Phone.mainMenu();
    // These stores are deleted so the continued game starts scene 4 without anything saved by the
    // case just quit.
    for (String r : new String[] { "nciHid", "nciInt", "nciDia", "nciEvi", "nciObj" })
      GameUtil.deleteRecord(r);
    GameScreen.recordOptions[1] = 4;
    // The rating is stored as a byte, so values up to 127 keep their sign.
    GameScreen.recordOptions[3] = (byte) rating;
    Canvas2.saveOptions();
    if (box) // the inventory scene 3 leaves: the key, the lockbox and the tape held ([id, flags, name, text, image], as Fonts.saveInventory saves it)
      try {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(15);
        for (int[] r : new int[][] { { KEY, 1, 103, 104, 65546 }, { BOX, 1, 105, 106, 65547 }, { TAPE, 1, 107, 108, 65548 } }) {
          d.writeByte(r[0]);
          d.writeByte(r[1]);
          d.writeInt(r[2]);
          d.writeInt(r[3]);
          d.writeInt(r[4]);
        }
        GameScreen2.saveRecord("nciInv", b.toByteArray());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    assertEquals("Continue", Phone.focus());
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> GameScreen.menuActive && GameScreen.sceneNumber == 4, 5000);
    assertEquals(4, GameScreen.screenMode);
    String intro = talk();
    assertTrue(intro, intro.startsWith("Mr. Crane waits in the office."));
  }

  /** Moves the grid cursor to cell with the down key (it steps through the four cells). */
  static void move(int cell) {
    while (GameScreen.dpadCursor != cell)
      Phone.press(Phone.DOWN);
  }

  /** Asks option cell and returns its answer, page by page. */
  static String ask(int cell) {
    move(cell);
    Phone.press(Phone.FIRE);
    return talk();
  }

  /** Picks item id from the inventory bar (left soft key, fire on its tab, down to the item, fire) and returns the answer. */
  static String present(int id) {
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.FIRE);
    do
      Phone.press(Phone.DOWN);
    while (GameUtil.getItemField(GameScreen.menuAction - 9, 0) != id);
    Phone.press(Phone.FIRE);
    return talk();
  }

  /** Reads the running dialogue to its end, one page per fire, then waits for the grid or the verdict. */
  static String talk() {
    String s = "";
    // Each round reads one page, once its box has stopped sliding, and fire turns it.
    while (GameScreen.busy || GameScreen.hasDialog) {
      Phone.waitFor(() -> GameScreen.dialogSlideTime == 0, 2000);
      s += EpisodeTest.text().replace("| ", "") + " / "; // "|" ends the talker's name
      Phone.press(Phone.FIRE);
    }
    // Waits until the option grid is back (no pending choice) or the verdict shows.
    Phone.waitFor(() -> GameScreen.pendingChoiceValue == 0 || GameScreen.interludeShown, 2000);
    return s;
  }

  /** Whether grid cell was asked while the meter stood at value (the entry's taken bit 8 + cell). */
  static boolean taken(int value, int cell) {
    for (int i = 0; i < GameScreen.choiceData.length; i++)
      if (GameScreen.choiceData[i] == 0xFF000034 && (GameScreen.choiceData[i + 1] & 0xFF) == value)
        return (GameScreen.choiceData[i + 1] & 1 << 8 + cell) != 0;
    // No entry for this meter value fails the test.
    throw new AssertionError("no entry " + value);
  }

  static boolean held(int id) {
    // The low 5 bits of field 1 hold the item's state, and 1 means held.
    return (GameUtil.getItemField(GameScreen2.findIndex(GameScreen.inventory, 5, id), 1) & 0x1f) == 1;
  }
}
