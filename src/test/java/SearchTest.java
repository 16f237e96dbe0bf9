import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** Episode 2's search scene (scene 3) as a player plays it: the room, items, lists, bar and saves. */
public class SearchTest {
  static final int KEY = 1, BOX = 2, TAPE = 3, LETTER = 4;
  /** The room's objects in data order. */
  static final int RECEIPT = 0, LOCKBOX = 1, DRAWER = 2, NOTE = 3;

  @Before
  public void searchScene() {
    Phone.start();
    // Capped at 9 presses; each back press leaves one list, popup or close-up.
    for (int i = 0; i < 9 && GameScreen.menuActive; i++)
      Phone.press(Phone.RIGHT_SOFT); // out of lists, popups and close-ups into the in-game menu
    // Menu 2 is the in-game menu, and up from there selects Quit.
    if (GameScreen.menuStackTop >= 0 && Phone.menu() == 2) {
      Phone.press(Phone.UP); // Quit
      Phone.press(Phone.FIRE);
    }
    Phone.mainMenu();
    EpisodeTest.newCase();
    // Fire pages through scenes 1 and 2, capped at 40 presses.
    for (int i = 0; i < 40 && GameScreen.sceneNumber < 3; i++)
      Phone.press(Phone.FIRE);
    assertEquals(2, GameScreen.screenMode);
  }

  @Test
  public void cursorScrollsFindsOpensCloseUpCountsMissesHintsAndEnds() {
    // At 5 s there is no hint yet; the next sleep passes the 10 s mark.
    Phone.sleep(5000);
    assertFalse(GameScreen.hintShown);
    Phone.sleep(5500); // 10 s without input (hints on): the hint circles the receipt
    assertEquals(1, GameScreen.recordOptions[4]);
    assertTrue(GameScreen.hintShown && GameScreen.sparkleLife > 0 && GameScreen.sparkleX == 30);
    int x = GameScreen.cursorX;
    Phone.press(Phone.RIGHT);
    assertTrue(GameScreen.cursorX > x);
    hold(Phone.RIGHT, 2500); // at the edge the room scrolls to its end
    assertEquals(176, GameScreen.cursorX);
    // The view stops at 176 - 264 = -88, where the room's right edge meets the screen's.
    assertEquals(176 - 264, GameScreen.viewX);
    click(30, 174, true);
    // Word 13 becomes 1 once an object is found.
    assertEquals(1, word(RECEIPT, 13));
    assertEquals(1, GameScreen2.countEvidence(1));
    int rating = GameScreen.recordOptions[3];
    cursorTo(30, 100, true);
    // Five fires on a spot with nothing there, which costs one rating point, as the assert below
    // checks.
    for (int i = 0; i < 5; i++)
      Phone.press(Phone.FIRE);
    assertEquals(rating - 1, GameScreen.recordOptions[3]);
    click(210, 40, true); // the desk: a close-up with the ink stains
    assertEquals(1, GameScreen.viewMode);
    // Close-up positions are given relative to the overlay's origin.
    click(GameScreen.overlayX + 55, GameScreen.overlayY + 33, false);
    assertEquals(2, GameScreen2.countEvidence(1));
    click(10, 10, false); // a click off the close-up closes it
    assertEquals(0, GameScreen.viewMode);
    click(80, 128, true); // the drawer opens, shuts and opens again
    assertEquals(1, word(DRAWER, 14));
    click(80, 119, true);
    assertEquals(0, word(DRAWER, 14));
    click(80, 128, true);
    click(69, 132, true); // the note inside: the last clue ends the scene
    Phone.waitFor(() -> GameScreen.sceneNumber == 4, 3000);
  }

  @Test
  public void itemBarPopupUseOnTheRoomAndCombinations() throws Exception {
    click(139, 67, true); // the lockbox is locked: nothing happens without the key
    // Word 12 is not -1 while the lockbox is still in the room; after it is taken, it is -1.
    assertNotEquals(-1, word(LOCKBOX, 12));
    click(80, 128, true);
    click(92, 132, true); // the tape in the drawer
    assertEquals(6, GameScreen.menuAction); // "New item"
    assertEquals(1, state(TAPE));
    Phone.press(Phone.FIRE);
    pick(KEY);
    assertEquals("Shop key", GameScreen.itemNameLines[0]);
    assertTrue(String.join(" ", GameScreen.itemDescLines).contains("brass key"));
    // The loop is paused so that the frame below is the only paint running.
    Phone.pause();
    Image popup = Phone.frame();
    GameScreen.activeScreen.showNotify();
    int image = 0; // the key's 16 x 16 picture
    for (int i = 0; i < 176 * 220; i++)
      image += Phone.pixel(popup, i % 176, i / 176) == 0xDDBB44 ? 1 : 0;
    // Exactly 256 pixels (16 x 16) of the key's colour, so no other pixel on the screen has that
    // colour.
    assertEquals(256, image);
    Phone.press(Phone.FIRE);
    dropOn(TAPE); // no such combination: the default script, both items stay
    assertTrue(EpisodeTest.text().contains("does not help"));
    readDialog();
    // The result is 1 only when both items are still held.
    assertEquals(1, state(KEY) & state(TAPE));
    pick(KEY);
    Phone.press(Phone.FIRE);
    click(139, 67, true); // used on the lockbox: key gone, box taken
    assertEquals(0, state(KEY));
    assertEquals(-1, word(LOCKBOX, 12));
    assertEquals(1, state(BOX));
    Phone.press(Phone.FIRE);
    click(210, 40, true);
    click(GameScreen.overlayX + 88, GameScreen.overlayY + 55, false); // the torn letter
    assertEquals(1, state(LETTER));
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFT);
    pick(TAPE);
    Phone.press(Phone.FIRE);
    dropOn(LETTER);
    assertTrue(EpisodeTest.text().contains("tape the letter"));
    assertEquals(0, state(TAPE) | state(LETTER));
    readDialog();
    assertEquals(1, GameScreen.scriptMarks[2 * 3 + 1]); // the combination's script has run
  }

  @Test
  public void evidenceAndLeadCountersCountUpAndTheListsOpenScrollAndClose() {
    assertEquals(3, GameScreen2.countEvidence(0) + GameScreen2.countEvidence(1));
    assertEquals(1, Fonts.countLeads(0) + Fonts.countLeads(1));
    click(80, 128, true);
    click(69, 132, true); // the note: a clue, and it opens the second lead
    assertEquals(1, GameScreen2.countEvidence(1));
    assertEquals(2, Fonts.countLeads(0));
    click(210, 40, true);
    click(GameScreen.overlayX + 55, GameScreen.overlayY + 33, false); // the ink: the second lead is done
    assertEquals(2, GameScreen2.countEvidence(1));
    assertEquals(1, Fonts.countLeads(1));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(1, GameScreen.menuMode);
    String lines = String.join("|", GameScreen.evidenceLines);
    assertTrue(lines, lines.contains("Ink stains") && lines.contains("Note with a number") && lines.contains("Clue #"));
    Phone.press(Phone.DOWN); // on to the leads
    assertEquals(2, GameScreen.menuMode);
    assertTrue(String.join(" ", GameScreen.leadLines).contains("(2/3)"));
    hold(Phone.RIGHT, 400);
    assertTrue(GameScreen.listScroll > 0);
    hold(Phone.LEFT, 1000);
    assertEquals(0, GameScreen.listScroll);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(-1, GameScreen.menuMode);
  }

  @Test
  public void statusBarTakesFocusMovesBetweenTabsActsAndBacksOut() {
    Phone.press(Phone.LEFT_SOFT);
    assertTrue(GameScreen.actionActive);
    int[] tabs = new int[4];
    for (int i = 0; i < 4; i++) {
      tabs[i] = GameScreen.menuAction;
      Phone.press(Phone.DOWN);
    }
    // The tabs cycle 0, 1, 2 and wrap back to 0.
    assertArrayEquals(new int[] {0, 1, 2, 0}, tabs);
    Phone.press(Phone.FIRE);
    assertEquals(1, GameScreen.menuMode);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(-1, GameScreen.menuMode);
    // Backing out of a list returns the focus to the tab that opened it.
    assertEquals(1, GameScreen.menuAction);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    assertTrue(GameScreen.menuVisible && GameScreen.menuMode == 0);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(-1, GameScreen.menuMode);
    Phone.press(Phone.LEFT_SOFT);
    assertFalse(GameScreen.actionActive);
    assertEquals(-1, GameScreen.menuAction);
    // 4 px inside the tab's left edge, on the bar row at y 205.
    cursorTo(GameScreen.hitZoneX[zone(2)] + 4, 205, false); // with the cursor: fire on the leads tab
    Phone.press(Phone.FIRE);
    assertEquals(2, GameScreen.menuMode);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, Phone.menu()); // the in-game menu; back returns to the room
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(GameScreen.menuActive && GameScreen.screenMode == 2);
  }

  @Test
  public void quitAndContinueKeepFoundObjectsItemsAndRows() {
    click(30, 174, true);
    click(80, 128, true);
    click(92, 132, true);
    Phone.press(Phone.FIRE);
    click(69, 132, true);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press(Phone.UP); // Quit
    Phone.press(Phone.FIRE);
    for (String store : new String[] {"nciHid", "nciObj", "nciInv", "nciEvi"})
      assertNotNull(store, GameUtil.readRecord(store));
    assertEquals("Continue", Phone.focus());
    Phone.press(Phone.FIRE);
    assertEquals(3, GameScreen.sceneNumber);
    assertEquals(1, word(RECEIPT, 13) & word(DRAWER, 14) & word(NOTE, 13));
    assertEquals(1, GameScreen.scriptMarks[2 * 2 + 1]); // the drawer's script has run
    assertEquals(1, state(TAPE));
    assertEquals(2, GameScreen2.countEvidence(1));
    assertEquals(2, Fonts.countLeads(0));
  }

  /** Word k of the n-th object of the room. */
  static int word(int n, int k) {
    int o = 0;
    while (n-- > 0)
      o = GameUtil.nextEntryOffset(o);
    // Object entries vary in length, so nextEntryOffset walks them one by one from offset 0.
    return GameScreen.objectTable[o + k];
  }

  /** State of an item in the inventory: 1 held, 0 not. */
  static int state(int item) {
    return GameUtil.getItemField(GameHelper.findItemRow(item), 1) & 0x1f;
  }

  /** The bottom-bar hit zone with this id. */
  static int zone(int id) {
    // Checks the 16 hit zones; -1 means no zone has this owner.
    for (int i = 0; i < 16; i++)
      if (GameScreen.hitZoneOwner[i] == id)
        return i;
    return -1;
  }

  static void hold(int key, int ms) {
    GameScreen.activeScreen.keyPressed(key);
    Phone.sleep(ms);
    GameScreen.activeScreen.keyReleased(key);
    Phone.settle();
  }

  /** Moves the cursor to (x, y) on the screen or in the room: holds the direction keys until it is there. */
  static void cursorTo(int x, int y, boolean room) {
    for (int i = 0; i < 20; i++) {
      int[] d = offset(x, y, room), keys = new int[2];
      // Within 2 px on both axes counts as there.
      if (Math.abs(d[0]) <= 2 && Math.abs(d[1]) <= 2)
        return;
      for (int k = 0; k < 2; k++)
        if (Math.abs(d[k]) > 2)
          GameScreen.activeScreen.keyPressed(keys[k] = d[k] < 0 ? k == 0 ? Phone.LEFT : Phone.UP : k == 0 ? Phone.RIGHT : Phone.DOWN);
      for (long end = System.currentTimeMillis() + 4000; (keys[0] | keys[1]) != 0; Phone.sleep(4)) {
        int[] e = offset(x, y, room);
        for (int k = 0; k < 2; k++)
          if (keys[k] != 0 && (Math.abs(e[k]) <= 2 || e[k] < 0 != d[k] < 0 || System.currentTimeMillis() > end)) {
            GameScreen.activeScreen.keyReleased(keys[k]);
            keys[k] = 0;
          }
      }
      Phone.settle();
    }
    fail("cursor at " + GameScreen.cursorX + ", " + GameScreen.cursorY);
  }

  static int[] offset(int x, int y, boolean room) {
    // Room coordinates are shifted by the view offset into screen coordinates.
    return new int[] {x + (room ? GameScreen.viewX : 0) - GameScreen.cursorX, y + (room ? GameScreen.viewY : 0) - GameScreen.cursorY};
  }

  /** Clicks at (x, y) and reads what it says. */
  static void click(int x, int y, boolean room) {
    cursorTo(x, y, room);
    Phone.press(Phone.FIRE);
    readDialog();
  }

  static void readDialog() {
    // Capped at 9 pages, so a dialogue that stays busy cannot hang the test.
    for (int i = 0; i < 9 && GameScreen.busy; i++)
      Phone.press(Phone.FIRE);
  }

  /** Opens the item bar from the status bar and goes to the item: its popup shows. */
  static void pick(int item) {
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.FIRE);
    // Bar actions below 9 are tabs and not items.
    for (int i = 0; i < 9 && (GameScreen.menuAction < 9 || GameUtil.getItemField(GameScreen.menuAction - 9, 0) != item); i++)
      Phone.press(Phone.DOWN);
    assertEquals(item, GameScreen.popupItem);
  }

  /** Drops the item in hand on item's slot of the bar, scrolled with the bar's arrows. */
  static void dropOn(int item) {
    for (int i = 0, z; i < 20; i++) {
      // A zone 8 px wide or less counts as a clipped slot and is scrolled on.
      if ((z = zone(9 + GameHelper.findItemRow(item))) >= 0 && GameScreen.hitZoneWidth[z] > 8) {
        cursorTo(GameScreen.hitZoneX[z] + 4, 205, false);
        break;
      }
      // Zone 8 is used when the item's row comes after pickedItem and zone 7 otherwise; the fire
      // below scrolls the bar.
      cursorTo(GameScreen.hitZoneX[zone(GameHelper.findItemRow(item) > GameScreen.pickedItem ? 8 : 7)] + 5, 205, false);
      Phone.press(Phone.FIRE);
    }
    // This fire drops the item in hand on the slot.
    Phone.press(Phone.FIRE);
  }
}
