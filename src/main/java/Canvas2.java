import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing, text, widget, scene-object and resource helpers on GameScreen state: text
 * measuring and wrapping, image and panel drawing, actor hooks, menu transitions, the in-memory
 * PNG encoder for decoded sprites, and record saving.
 */
public class Canvas2 {

  // ---- text ----

  /** Pixel width of text in font id font (low 7 bits select the font, as in GameScreen2.getFont). */
  public static int measureWidth(int font, String text) {
    return GameScreen2.getFont(font).stringWidth(text);
  }

  /** Draws text in the given font; the caller sets the colour. */
  public static void drawText(int font, String text, int x, int y, int anchor) {
    GameScreen.screenGraphics.setFont(GameScreen2.getFont(font));
    GameScreen.screenGraphics.drawString(text, x, y, anchor);
  }

  /**
   * Splits text into lines at most maxWidth wide. '\n' ends a line and is dropped, lines break
   * at the last space that fits (trailing spaces dropped), a word wider than a line is cut where
   * it stops fitting (at least one character). maxLines below 0 means no limit.
   */
  public static String[] layoutLines(String text, int maxWidth, int font, int maxLines) {
    Vector lines = new Vector();
    int length = text.length(), start = 0;
    // A negative maxLines never stops the loop, so every character ends up on some line.
    while (start < length && (maxLines < 0 || lines.size() < maxLines)) {
      int end = start, lastSpace = -1;
      char c;
      while (end < length && (c = text.charAt(end)) != '\n') {
        if (c == ' ')
          lastSpace = end;
        else if (measureWidth(font, text.substring(start, end + 1)) > maxWidth)
          break;
        end++;
      }
      // Skips the '\n', or steps past the end when the text ran out.
      int next = end + 1;
      // Only a width overflow stops the scan short of the end and not on '\n'.
      if (end < length && text.charAt(end) != '\n') {
        // A space at start itself would give an empty line, so that case takes the hard cut
        // instead.
        if (lastSpace > start) {
          end = lastSpace;
          // Skips the whole run of spaces so the next line does not open with them.
          for (next = lastSpace + 1; next < length && text.charAt(next) == ' '; next++);
        } else {
          // A first character wider than maxWidth still takes one character, so start always
          // advances and the loop ends.
          if (end == start)
            end++;
          next = end;
        }
      }
      while (end > start && text.charAt(end - 1) == ' ')
        end--;
      lines.addElement(text.substring(start, end));
      start = next;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * True when the current dialog line is spoken by speaker slot 0 (the left portrait): every
   * line code except 0xFF00000B, which is speaker slot 1.
   */
  public static boolean isLeftSpeaker() {
    return GameScreen.scriptCode[GameScreen.scriptPos] != 0xFF00000B;
  }

  /** Screen x where the 8-pixel bubble tail starts, under the centre of the talker's portrait. */
  public static int bubbleTailX(boolean left) {
    int portraitWidth = GameHelper.getImageWidth(GameHelper.findRecord(GameScreen.optionIcons[left ? 0 : 1], -1, 2));
    int margin = GameHelper.getLeftMargin();
    // 176 is the screen width, and the right portrait sits margin from the right edge. Example:
    // margin 4, width 40, left speaker gives 4 + 20 - 4 = 20.
    return (left ? margin : 176 - margin - portraitWidth) + (portraitWidth >> 1) - 4;
  }

  /** Ease-out curve of the bubble slide, 0..250 onto 0..250; only 250 maps to 250. */
  public static int easeSlide(int slide) {
    // Integer ease-out curve. Examples: 0 gives 0, 125 gives 125 * 375 / 250 = 187, 250 gives 250.
    return slide * (500 - slide) / 250;
  }

  // ---- images ----

  /**
   * Draws image id: above 65535 a layer sprite, otherwise icon resolveIndex(id, variant) (variant
   * is a transform code 1..7, 0 for the plain icon). Negative ids and missing images draw nothing.
   */
  public static void drawImage(int id, int x, int y, int anchor, int variant) {
    // Sprite ids carry 65536 plus the slot, so id 65539 draws sprites[3].
    Image img = id < 0 ? null : id > 65535 ? GameScreen.sprites[id % 65536]
        : GameScreen.icons[GameHelper.resolveIndex(id, variant)];
    if (img != null)
      GameScreen.screenGraphics.drawImage(img, x, y, anchor);
  }

  /** Draws a scene object's image at its top-left; ids at or below -4096 are generated shapes. */
  public static void drawIcon(int id, int x, int y) {
    if (id <= -4096)
      GameUtil.drawSpriteData(-4096 - id, x, y);
    else
      drawImage(id, x, y, Graphics.TOP | Graphics.LEFT, 0);
  }

  /** Height twin of GameHelper.getImageWidth. */
  public static int getImageHeight(int id) {
    if (id > 65535)
      return GameScreen.spriteHeights[id % 65536];
    return GameScreen.icons[GameHelper.resolveIndex(id, 0)].getHeight();
  }

  /** Height of generated shape id: shape word 2 packs (h << 16) | w. */
  public static int getGeneratedHeight(int id) {
    return GameScreen.shapeData[GameHelper.lookupValue(id) + 2] >> 16;
  }

  /**
   * A toolbar tab or frame w wide at (x, y): negative ids are the built-in tab style (down to the
   * screen bottom, green when highlighted), others are images.
   */
  public static void drawPanel(int normalId, int highlightId, int x, int y, int w, boolean highlighted) {
    int id = highlighted ? highlightId : normalId;
    if (id < 0)
      GameHelper.drawBox(highlighted ? -2046 : -2048, x, y, w, 220 - y);
    else
      drawImage(id, x, y, Graphics.TOP | Graphics.LEFT, 0);
  }

  /**
   * A window with a tabW x tabH title tab at its top-right; the body, drawn over the tab's bottom
   * edge, leaves a gap in its top edge under the tab.
   */
  public static void drawWindow(int style, int x, int y, int w, int h, int tabW, int tabH) {
    GameHelper.drawBox(style, x + w - tabW, y, tabW, tabH);
    GameScreen2.drawButton(style, x, y + tabH, w, h - tabH, false, false, tabW);
  }

  /**
   * Paints widget actorId by its class data[0] (pass 0 under the children, 1 over them) and
   * returns true when handled; gauge, icon and checkbox actors are left to the caller. Class 1 is
   * the full-screen menu window (its background comes from GameHelper.updateMenu), 14 the text
   * box, 15 its title tab, 2 a menu entry (boxed only while focused); others (tabs, soft buttons)
   * are boxed, highlighted while focused or pressed, with their label centred.
   */
  public static boolean drawWidget(int actorId, int[] data, int pass, int x, int y, int w, int h) {
    Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(actorId)];
    // Gauge, icon and checkbox actors (kind not 0) are left to the caller, except class-2 menu
    // entries.
    if (actor.kind != 0 && (data == null || data[0] != 2))
      return false;
    // Pass 1 and the class-1 window draw nothing here but still count as handled.
    if (pass != 0 || data == null || data[0] == 1)
      return true;
    if (data[0] == 14) {
      GameScreen2.drawSimpleButton(-2048, x, y, w, h);
      return true;
    }
    boolean lit = actor.state == 1 || actor.state == 2;
    // Menu entries (class 2) get a box only while lit. Every other class always gets one.
    if (lit || data[0] != 2)
      GameHelper.drawBox(lit ? -2046 : -2048, x, y, w, h);
    if (data[0] == 15) // the title tab opens into the text box under it, in the box's fill colour
      GameScreen.screenGraphics.fillRect(x + 1, y + h, w - 2, 1);
    if (actor.label != null) {
      GameScreen.screenGraphics.setColor(lit || data[0] == 15 ? 0xffffff : 58878);
      // The text is centred vertically: (h - fontHeight) >> 1, since + binds tighter than >>.
      drawText(1024, actor.label, x + (w >> 1), y + (h - GameScreen2.getFontHeight(1024) >> 1), Graphics.TOP | Graphics.HCENTER);
    }
    return true;
  }

  /**
   * Busy screen, also used while no scene is loaded: black with the loading text and 1-3 dots. On
   * the title it shows the title's first two strings (section 1) instead.
   */
  public static void drawBusy() {
    Graphics g = GameScreen.screenGraphics;
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
    g.setColor(0xffffff);
    if (GameScreen.titleScreen) {
      drawText(1025, GameScreen.strings[GameScreen.configShorts[47]], 88, 80, Graphics.TOP | Graphics.HCENTER);
      drawText(0, GameScreen.strings[GameScreen.configShorts[47] + 1], 88, 140, Graphics.TOP | Graphics.HCENTER);
      return;
    }
    String text = GameScreen.strings[24];
    // x is measured with all three dots, so the text stays put as the dots grow.
    int x = 88 - (measureWidth(0, text + "...") >> 1);
    // The dot count cycles 1, 2, 3, advancing once per busy frame drawn.
    for (int i = 0; i <= GameScreen.dotPhase % 3; i++)
      text += ".";
    GameScreen.dotPhase++;
    drawText(0, text, x, 110, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * The choice (interrogation) scene: a meter of the current value from 0 to the larger of start
   * and end (choiceMax), and the 2x2 grid of answers (section 5 strings) above the talkers, with
   * the d-pad cursor, while it is enabled.
   */
  public static void drawOverlay() {
    Graphics g = GameScreen.screenGraphics;
    GameHelper.drawBox(-2048, 8, 4, 160, 8);
    g.setColor(0xffffff);
    // Shifted to the scale of choiceMax, which it is compared against.
    int value = GameScreen.valueCur << 16;
    // The long product keeps 158 * value from overflowing int. The fill is clamped to 0..158,
    // inside the 160-wide box border.
    g.fillRect(9, 5, value <= 0 ? 0 : value >= GameScreen.choiceMax ? 158 : (int) (158L * value / GameScreen.choiceMax), 7);
    // While pendingChoiceValue is nonzero, only the meter shows and the answer grid stays hidden.
    if (GameScreen.pendingChoiceValue != 0)
      return;
    for (int i = 0; i < 4; i++) {
      // i >> 1 gives the column and i & 1 the row: 0 at (4,100), 1 at (4,124), 2 at (90,100), 3 at
      // (90,124).
      int x = 4 + (i >> 1) * 86, y = 100 + (i & 1) * 24;
      GameHelper.drawBox(i == GameScreen.dpadCursor ? -2046 : -2048, x, y, 82, 20);
      String label = GameScreen.strings[GameScreen.configShorts[51] + i];
      if (label != null) {
        // an option asked before at this point of the meter (taken bit 8 + i, GameHelper.selectChoice) is greyed
        g.setColor((GameScreen.choiceData[GameScreen.choiceIndex + 1] & 256 << i) != 0 ? 0x808080 : 0xffffff);
        drawText(1024, label, x + 41, y + 2, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  // ---- actors ----

  /** Pool index of the i-th child of a. */
  public static int childIndex(Actor a, int i) {
    return GameUtil.indexOfActor(a.childIds[i]);
  }

  /** Y twin of GameScreen2.getObjectBlend: transform y interpolated between current and previous. */
  public static int getObjectBlendY(int id) {
    Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
    if (actor.transform == null)
      return 0;
    // Elapsed part of the 16 ms step, scaled to 0..256. Example: stepRemainder 8 gives 128, the
    // half-way point.
    long weight = ((long) GameScreen.stepRemainder << 8) / 16L;
    // The 24.8 words times the 8-bit weight leave 16 fraction bits, so >> 16 yields whole pixels.
    // Long arithmetic avoids overflow.
    return (int) (actor.transform[1] * weight + actor.transform[3] * (256L - weight) >> 16);
  }

  /**
   * Per-actor override hook; Integer.MIN_VALUE means none. Key 0/1 would override the x/y offset
   * inside the parent; key 2 (args = unit move vector) names the actor to focus: a slider keeps
   * the focus for moves along its own axis, which its 0x200000 handler turns into a value change.
   */
  public static int queryValue(int id, int key, int[] args) {
    if (key == 2 && GameScreen.unitPool[GameUtil.indexOfActor(id)].kind == 1) {
      int dx = GameHelper.abs(args[0]), dy = GameHelper.abs(args[1]);
      // Attribute 4 set means a vertical slider, which claims moves with dx < dy. Equal dx and dy
      // are claimed by neither kind.
      if (GameScreen2.getObjectAttr(id, 4) != 0 ? dx < dy : dx > dy)
        return id;
    }
    return Integer.MIN_VALUE;
  }

  /** X offset of actor id inside its parent, or fallback when not overridden. */
  public static int getOffsetX(int id, int fallback) {
    int override = queryValue(id, 0, null);
    return override == Integer.MIN_VALUE ? fallback : override;
  }

  /** Sets a checkbox (attribute 1) and the option byte recordOptions[attribute 0] it stands for; a change is saved. */
  public static void setOption(int id, boolean on) {
    GameUtil.setCell(id, 1, on ? 1 : 0);
    int option = GameScreen2.getObjectAttr(id, 0);
    // A negative attribute 0 means the checkbox backs no option. The record is written only when
    // the byte actually changes.
    if (option >= 0 && GameScreen.recordOptions[option] != (on ? 1 : 0)) {
      GameScreen.recordOptions[option] = (byte) (on ? 1 : 0);
      saveOptions();
    }
  }

  /** Whether the actor or an ancestor handles the state-change event 0x100000. */
  public static boolean handlesStateChange(int id) {
    // Walks up the parent chain until the root's parent, -1.
    for (; id != -1; id = GameScreen.unitPool[GameUtil.indexOfActor(id)].parent)
      if ((GameScreen.unitPool[GameUtil.indexOfActor(id)].flagMask & 0x100000) != 0)
        return true;
    return false;
  }

  /** Called around each actor's per-frame sync: asks the run loop for a new frame. */
  public static void requestFrame() {
    GameScreen.repaintRequested = true;
  }

  /** Offset of the object enclosing scene object o, or -1 (record layout of GameUtil.parseBlock). */
  public static int findContainer(int o) {
    int[] objects = GameScreen.objectTable;
    // Each object type keeps its container word at a different offset. Type 3 shares type 0's
    // layout here.
    switch (objects[o]) {
    case 0:
    case 3:
      return objects[o + 14];
    case 1:
      return objects[o + 13];
    case 2:
      return objects[o + 16];
    default:
      return -1;
    }
  }

  /** Id of the bottom-bar hot zone (registered by Fonts.registerHitZone) under (x, y), or -1. */
  public static int hitTest(int x, int y) {
    // 16 slots, and owner -1 marks a free one. The first match in slot order wins. Right and
    // bottom edges are exclusive.
    for (int i = 0; i < 16; i++)
      if (GameScreen.hitZoneOwner[i] != -1 && x >= GameScreen.hitZoneX[i] && y >= GameScreen.hitZoneY[i]
          && x < GameScreen.hitZoneX[i] + GameScreen.hitZoneWidth[i] && y < GameScreen.hitZoneY[i] + GameScreen.hitZoneHeight[i])
        return GameScreen.hitZoneOwner[i];
    return -1;
  }

  // ---- scene objects ----

  /**
   * The special interaction of tapped object o: a required item [7] must be the one dragged onto
   * it (it is used up), and its script [11] is queued once. True when either happened. What a
   * found object holds (findObject) is handed on at once when it has no script, else when its
   * script is over (updateGame).
   */
  public static boolean activateObject(int o) {
    int[] objects = GameScreen.objectTable;
    // Taken before dragging is cleared below. The drag ends on any tap, whether or not the item
    // fits.
    boolean dropped = GameScreen.dragging && GameScreen.dragTarget == objects[o + 7];
    GameScreen.dragging = false;
    if (objects[o + 7] != -1) {
      // A required item that was not dropped here leaves the tap without effect.
      if (!dropped)
        return false;
      GameScreen2.updateInventoryEntry(objects[o + 7], 0);
    } else if (objects[o + 11] == -1) {
      // GameHelper.updateGame finds it when [6] names something
      findObject(o);
      return false;
    }
    // Reached only once the required item was used, or when the object has a script.
    if (objects[o + 11] == -1)
      findObject(o);
    else if (GameScreen.scriptMarks[2 * objects[o + 11] + 1] == 0)
      GameScreen.nextScript = objects[o + 11];
    return true;
  }

  /**
   * Hands on word [6] of found object o, taken by GameHelper.updateGame once no script runs: the
   * evidence a hidden object (type 0) is (pendingItem), or the item a removable one (type 1) is
   * (pendingRemove, which adds it to the inventory).
   */
  private static void findObject(int o) {
    int[] objects = GameScreen.objectTable;
    if (objects[o + 6] == -1)
      return;
    if (objects[o] == 0)
      GameScreen.pendingItem = objects[o + 6];
    else if (objects[o] == 1)
      GameScreen.pendingRemove = objects[o + 6];
  }

  /** True when a still active object inside the open container is under the cursor, so the tap goes to it. */
  public static boolean isContainedObjectHit(int container) {
    int[] objects = GameScreen.objectTable;
    for (int i = 0, o = 0; i < GameScreen.objectCount; i++, o = GameUtil.nextEntryOffset(o))
      if (o != container && findContainer(o) == container && (objects[o] == 0 ? objects[o + 13] == 0 : objects[o] == 1 && objects[o + 12] != -1)) {
        int x = GameScreen2.hitBoxX(objects[container + 1] + objects[o + 1] + GameScreen.viewX, objects[o + 3]);
        int y = GameScreen2.hitBoxY(objects[container + 2] + objects[o + 2] + GameScreen.viewY, objects[o + 4]);
        // Both edges are inclusive here, unlike in hitTest.
        if (GameScreen.cursorX >= x && GameScreen.cursorX <= x + GameUtil.hitBoxSize(objects[o + 3])
            && GameScreen.cursorY >= y && GameScreen.cursorY <= y + GameUtil.hitBoxSize(objects[o + 4]))
          return true;
      }
    return false;
  }

  /** Idle hint: starts the sparkle on the first unfound object whose container, if any, is open. */
  public static void startHint() {
    int[] objects = GameScreen.objectTable;
    for (int i = 0, o = 0; i < GameScreen.objectCount; i++, o = GameUtil.nextEntryOffset(o)) {
      int container = findContainer(o);
      if (objects[o] == 0 && objects[o + 13] == 0 && (container == -1 || GameHelper.isMatch(container, 2, true, true))) {
        GameScreen.sparkleX = objects[o + 1] + (objects[o + 3] >> 1) + (container == -1 ? 0 : objects[container + 1]);
        GameScreen.sparkleY = objects[o + 2] + (objects[o + 4] >> 1) + (container == -1 ? 0 : objects[container + 2]);
        GameScreen.sparkleLife = 65536;
        GameScreen.sparkleAngle = 0;
        GameScreen.sparkleRadius = 0;
        GameScreen.hintShown = true;
        return;
      }
    }
  }

  /**
   * Drives the running dialog script: a new bubble slides in for dialogSlideTime ms (250 down to 0),
   * then a confirm press shows the next page or line. At the end the bubble is slid out (-250)
   * and false is returned.
   */
  public static boolean stepDialog() {
    if (GameScreen.dialogSlideTime > 0) {
      // Clamped so that the slide always ends exactly at 0.
      if ((GameScreen.dialogSlideTime -= GameScreen.delta) < 0)
        GameScreen.dialogSlideTime = 0;
      return true;
    }
    if (!GameScreen.firePressed)
      return true;
    GameScreen.firePressed = false;
    if (GameHelper.layoutDialog(true))
      return true;
    // Negative time marks the slide-out.
    GameScreen.dialogSlideTime = -250;
    return false;
  }

  /** Number of stride-wide rows whose state (low 5 bits of word 1) equals state. */
  public static int countRowsWithState(int[] table, int stride, int state) {
    int count = 0;
    // A null table counts as 0 rows.
    if (table != null)
      for (int row = 0; row < table.length; row += stride)
        if ((table[row + 1] & 0x1f) == state)
          count++;
    return count;
  }

  /** Index just past the 0xFF000001 end tag of the block starting at data[i]. */
  public static int skipBlock(int[] data, int i) {
    // Scanning starts at i + 1, so data[i] itself is never compared with the tag.
    do
      i++;
    while (data[i] != 0xFF000001);
    return i + 1;
  }

  // ---- menus ----

  /**
   * Menu transition: phase 1 leaves or covers menu id and keeps its cursor for the way back,
   * phase 0 enters it and builds its window.
   */
  public static void setMenuState(int id, int phase, int arg) {
    if (phase == 0)
      GameScreen2.drawDialogBox(id);
    else if (GameScreen.menuStackTop >= 0)
      GameScreen.menuCursors[GameScreen.menuStackTop] = GameScreen.currentId;
  }

  /** Runs menu target now: -1 goes back, 0..11 opens that menu. */
  public static void triggerAction(int target, int mode) {
    if (target < 0)
      cancelAction();
    else if (target < 12)
      GameHelper.pushMenu(target);
  }

  /** Back: returns to the previous menu, or closes the menus at the root. */
  public static void cancelAction() {
    if (GameScreen.menuStackTop > 0) {
      GameUtil.popState();
      GameScreen2.prepareDialog();
    } else
      closeMenu();
  }

  /** Opens the menu for the current mode when none is open, otherwise closes all of them. */
  public static void closeMenu() {
    if (GameScreen.menuStackTop < 0) {
      // With no menu open, resetState opens the menu for the current mode.
      GameUtil.resetState();
      return;
    }
    GameScreen.menuStackTop = -1;
    Fonts.resetActorPool();
  }

  /** After a loading pause: lets the status text fade in again. */
  public static void requestFade() {
    GameScreen.fadeRequested = true;
  }

  /** End of a scene load: no intro or fade pending, the scene clock starts, busy ends. */
  public static void finishSceneLoad() {
    // the bottom bar (tabs and item slots from y 197) takes fire presses in cursor mode
    GameScreen.barHeight = 23;
    GameScreen.episodeIntro = 0;
    GameScreen.fadeStep = 0;
    GameScreen.fadeOut = false;
    GameScreen.screenStartTime = GameScreen.smoothTime;
    GameScreen.showBusy = false;
  }

  /** Saves the catalog rows (id, unlocked, check, value) as "nciMen", the format GameHelper.loadMenuData reads. */
  public static void saveCatalog() {
    if (GameScreen.catalogEntries == null)
      return;
    try {
      GameScreen.saveBuffer = new ByteArrayOutputStream();
      GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
      // The count comes first so that the reader knows how many ints follow: 4 per catalog row.
      GameScreen.saveStream.writeInt(GameScreen.catalogEntries.length);
      for (int i = 0; i < GameScreen.catalogEntries.length; i++)
        GameScreen.saveStream.writeInt(GameScreen.catalogEntries[i]);
    } catch (Exception e) {}
    byte[] data = GameScreen.saveBuffer.toByteArray();
    GameScreen.saveBuffer = null;
    GameScreen.saveStream = null;
    GameScreen2.saveRecord("nciMen", data);
  }

  // ---- resources ----

  /**
   * Copies len bytes from reader into dst[off..], refilling as needed (a pending skip past the limit is
   * done first). A short read leaves the rest of dst unchanged.
   */
  public static void readBytes(ByteReader reader, byte[] dst, int off, int len) {
    while (len > 0) {
      // A position past the limit (a pending skip) also triggers a refill.
      if (reader.position >= reader.limit) {
        reader.refill();
        // Still nothing after the refill means the input has ended. The remaining len bytes stay
        // unwritten.
        if (reader.position >= reader.limit)
          return;
      }
      int count = reader.limit - reader.position;
      if (count > len)
        count = len;
      System.arraycopy(reader.data, reader.position, dst, off, count);
      reader.position += count;
      off += count;
      len -= count;
    }
  }

  /**
   * Encodes the imageWidth x imageHeight pixels at imageBuffer[rawOffset..] (swapped after GameHelper.flipPixels)
   * as a PNG at imageBuffer[0..pngLength): 4-byte RGBA pixels for paletteIndex 255, otherwise
   * palette indices into palettes[paletteIndex] (ARGB4444 entries). IDAT holds stored deflate
   * blocks; each piece goes through chunkBuffer before the output can overtake the raw pixels.
   */
  public static void encodePng(int rawOffset) {
    // paletteIndex 255 selects RGBA; any other value is a palette number.
    int bpp = GameScreen.paletteIndex == 255 ? 4 : 1;
    // After flipPixels the pixels are transposed, so width and height swap.
    int w = GameScreen.pixelsFlipped ? GameScreen.imageHeight : GameScreen.imageWidth;
    int h = GameScreen.pixelsFlipped ? GameScreen.imageWidth : GameScreen.imageHeight;
    GameScreen.pixelDataLength = w * h * bpp;
    GameScreen.is32Bit = bpp == 4;
    byte[] buffer = GameScreen.chunkBuffer;
    byte[] pixels = GameScreen.imageBuffer;
    GameScreen.imageBufferPos = 0;
    GameHelper.writeInt(0x89504E47);
    GameHelper.writeInt(0x0D0A1A0A);
    for (int i = 0; i < 4; i++) {
      // Width and height are written big-endian into IHDR bytes 0..7.
      buffer[i] = (byte) (w >> 24 - 8 * i);
      buffer[4 + i] = (byte) (h >> 24 - 8 * i);
    }
    // Bit depth 8. Colour type 6 is RGBA, 3 is indexed. Compression, filter and interlace are all
    // 0.
    buffer[8] = 8;
    buffer[9] = (byte) (bpp == 4 ? 6 : 3);
    buffer[10] = buffer[11] = buffer[12] = 0;
    writeChunk(GameScreen.chunkIhdr, 13);
    if (bpp == 1) {
      short[] pal = GameScreen.palettes[GameScreen.paletteIndex];
      for (int i = 0; i < pal.length; i++)
        for (int k = 0; k < 3; k++)
          buffer[3 * i + k] = (byte) ((pal[i] >> 8 - 4 * k & 15) * 17);
      writeChunk(GameScreen.chunkPlte, 3 * pal.length);
      for (int i = 0; i < pal.length; i++)
        buffer[i] = (byte) ((pal[i] >> 12 & 15) * 17);
      writeChunk(GameScreen.chunkTrns, pal.length);
    }
    // Each row carries a leading filter byte. Example: w 10 in RGBA gives row 41.
    int row = w * bpp + 1, total = row * h, adlerA = 1, adlerB = 0;
    // IDAT length is the 2-byte zlib header, 5 bytes per stored block, the data and the 4-byte
    // Adler-32. Example: total 100000 needs 2 blocks and gives 100016.
    GameHelper.writeInt(6 + total + 5 * ((total + 65534) / 65535));
    // A chunk CRC covers type and data but not the length, so it is reset after the length is
    // written.
    GameScreen.crc = -1;
    // zlib header 0x78 0x01: deflate, 32K window, and 0x7801 is divisible by 31 as the check
    // requires.
    buffer[0] = 0x78;
    buffer[1] = 1;
    put(GameScreen.chunkIdat, 4);
    put(buffer, 2);
    for (int pos = 0; pos < total;) {
      int blockLength = total - pos > 65535 ? 65535 : total - pos;
      // BFINAL is set on the last block only, with BTYPE 00 (stored).
      buffer[0] = (byte) (pos + blockLength == total ? 1 : 0);
      // LEN little-endian, then NLEN, its one's complement.
      buffer[1] = (byte) blockLength;
      buffer[2] = (byte) (blockLength >> 8);
      buffer[3] = (byte) ~blockLength;
      buffer[4] = (byte) (~blockLength >> 8);
      put(buffer, 5);
      for (int blockEnd = pos + blockLength; pos < blockEnd;) {
        int k = 0;
        for (; k < buffer.length && pos < blockEnd; k++, pos++) {
          // Filter byte 0 starts each row. Other positions map back past the filter bytes so far.
          // Example: row 41, pos 42 reads pixel byte 40.
          buffer[k] = pos % row == 0 ? 0 : pixels[rawOffset + pos - pos / row - 1];
          // Adler-32 runs over the uncompressed stream, filter bytes included, modulo 65521.
          adlerA = (adlerA + (buffer[k] & 255)) % 65521;
          adlerB = (adlerB + adlerA) % 65521;
        }
        // Each piece is read into chunkBuffer completely before put writes it to imageBuffer.
        put(buffer, k);
      }
    }
    // Adler-32 is stored big-endian, B before A.
    buffer[0] = (byte) (adlerB >> 8);
    buffer[1] = (byte) adlerB;
    buffer[2] = (byte) (adlerA >> 8);
    buffer[3] = (byte) adlerA;
    put(buffer, 4);
    GameHelper.writeInt(~GameScreen.crc);
    writeChunk(GameScreen.chunkIend, 0);
    GameScreen.pngLength = GameScreen.imageBufferPos;
    GameScreen.pixelsFlipped = false;
  }

  /** One PNG chunk of the given type whose data (length bytes) is in chunkBuffer. */
  private static void writeChunk(byte[] type, int length) {
    GameHelper.writeInt(length);
    // The CRC starts after the length, which it excludes.
    GameScreen.crc = -1;
    put(type, 4);
    put(GameScreen.chunkBuffer, length);
    GameHelper.writeInt(~GameScreen.crc);
  }

  /** Appends bytes[0..length) to the PNG and to its running chunk CRC. */
  private static void put(byte[] bytes, int length) {
    GameScreen2.updateCrc(bytes, length);
    GameUtil.writeBytes(bytes, length);
  }

  /**
   * Copies the original pixels (originalPixels) into imageBuffer[paletteOffset..] mirrored
   * horizontally and/or vertically, keeping imageWidth x imageHeight (GameHelper.flipPixels transposes).
   */
  public static void mirror(boolean flipX, boolean flipY) {
    int bpp = GameScreen.paletteIndex == 255 ? 4 : 1, w = GameScreen.imageWidth, h = GameScreen.imageHeight;
    // source walks originalPixels in order. Example: w 4 with flipX sends x 0 to column 3.
    for (int y = 0, source = 0; y < h; y++)
      for (int x = 0; x < w; x++, source += bpp)
        System.arraycopy(GameScreen.originalPixels, source, GameScreen.imageBuffer,
            GameScreen.paletteOffset + ((flipY ? h - 1 - y : y) * w + (flipX ? w - 1 - x : x)) * bpp, bpp);
  }

  /** Closes the layer reader opened by GameScreen2.loadAnimResource. */
  public static void closeLayerReader() {
    GameScreen.dataReader = GameUtil.release(GameScreen.dataReader);
    GameScreen.levelReader = null;
  }

  /**
   * Frees layer's sprites: the sprite keys configInts[92 + layer] and the configInts[104 + layer]
   * after it, as GameUtil.clearRecordRange does for the layer's strings with configInts[68/80 + layer].
   */
  public static void releaseLayer(int layer) {
    for (int i = 0; i < GameScreen.configInts[104 + layer]; i++)
      GameScreen.sprites[(GameScreen.configInts[92 + layer] + i) % 65536] = null;
  }

  /**
   * Loads layer's int-record directory from the head of "<layer>_<NAME>_0.2": a count n, then n
   * record keys (65536 + record), n absolute offsets and n byte sizes, into seekOffsets,
   * blockSizes and recordLayers (the layer that holds each record).
   */
  public static void loadRecordDirectory(int layer) {
    if (!GameScreen2.loadAnimResource(layer, 2))
      return;
    if (GameScreen.recordLayers == null) {
      // 9 slots: record numbers (key % 65536) must lie below 9.
      GameScreen.recordLayers = new int[9];
      GameScreen.seekOffsets = new int[9];
      GameScreen.blockSizes = new int[9];
    }
    int count = readInt();
    int[] keys = new int[count];
    // Keys are kept so that the offset and size lists, which follow in the same order, land in the
    // same slots.
    for (int i = 0; i < count; i++)
      GameScreen.recordLayers[keys[i] = readInt() % 65536] = layer;
    for (int i = 0; i < count; i++)
      GameScreen.seekOffsets[keys[i]] = readInt();
    for (int i = 0; i < count; i++)
      GameScreen.blockSizes[keys[i]] = readInt();
    closeLayerReader();
  }

  /** Big-endian int from levelReader, -1 past the end. */
  private static int readInt() {
    ByteReader reader = GameScreen.levelReader;
    // The position advances first. When that passes the limit, GameUtil.spend must make 4 bytes
    // available, or -1 results, which a stored -1 cannot be told apart from. The first byte is
    // left unmasked to carry the sign.
    return (reader.position += 4) > reader.limit && !GameUtil.spend(reader, 4) ? -1
        : reader.data[reader.position - 4] << 24 | (reader.data[reader.position - 3] & 0xff) << 16
            | (reader.data[reader.position - 2] & 0xff) << 8 | reader.data[reader.position - 1] & 0xff;
  }

  /** Saves the options record "ropt". */
  public static void saveOptions() {
    GameScreen2.saveRecord("ropt", GameScreen.recordOptions);
  }

  /** Frees the scene background image drawn into icon slot 24. */
  public static void releaseBackground() {
    GameScreen.icons[24] = null;
  }

  // ---- game loop hooks (GameScreen.run, keyPressed, hide/showNotify) ----

  /** Empties the key queue and forgets every held key (UI thread: full queue, showNotify, mode switches). */
  public static void clearKeyQueue() {
    GameScreen.keyCount = 0;
    for (int i = 0; i < GameScreen.keyDownFlags.length; i++)
      GameScreen.keyDownFlags[i] = false;
    for (int i = 0; i < GameScreen.keyHeld.length; i++)
      GameScreen.keyHeld[i] = false;
  }

  /**
   * Shortcut key in a session (inputMode bit 0): opens menu id over the game (2 is the in-game
   * menu) the way the HUD menu button does, through GameUtil.resetState's queuedMenu.
   */
  public static void triggerShortcut(int id) {
    // Only during a session with no menu open.
    if (GameScreen.menuActive && GameScreen.menuStackTop < 0) {
      GameScreen.queuedMenu = id;
      GameUtil.resetState();
    }
  }

  /**
   * Menu widget keys, seen before GameScreen's own handling; true when consumed. Only an open
   * menu (not the title, not a running session) takes keys: up/down page a text menu (types 1
   * and 4), otherwise the directions move the focus, fire or the left soft key activates the
   * focused widget (event 64) and the right soft key the window's soft button (back/close).
   */
  public static boolean handleKey(int key, boolean down) {
    // menuActive means a session is running, and its keys go to the game.
    if (GameScreen.menuActive)
      return false;
    if (GameScreen.titleScreen || GameScreen.menuStackTop < 0)
      return false;
    // Releases are consumed without any action.
    if (!down)
      return true;
    int type = GameHelper.getFlags(GameScreen.menuStack[GameScreen.menuStackTop]);
    boolean upPressed = GameUtil.containsValue(key, 131076), downPressed = GameUtil.containsValue(key, 131078);
    if (key == 43) {
      if (GameScreen.dialogChoice != -1)
        GameScreen2.applyObjectMask(GameScreen.dialogChoice, 64);
    } else if ((upPressed || downPressed) && (type == 1 || type == 4)) {
      // Paging stays within 0..pageCount - 1.
      if (upPressed && GameScreen.pageStartLine > 0)
        GameScreen.pageStartLine--;
      if (downPressed && GameScreen.pageStartLine < GameScreen.pageCount - 1)
        GameScreen.pageStartLine++;
    } else if (upPressed || downPressed)
      GameScreen2.moveActor(0, upPressed ? -1 : 1);
    else if (GameUtil.containsValue(key, 131072) || GameUtil.containsValue(key, 131074))
      GameScreen2.moveActor(GameUtil.containsValue(key, 131072) ? -1 : 1, 0);
    else if (key == 44 || GameUtil.containsValue(key, 131099))
      GameScreen2.applyObjectMask(GameScreen.focusedActor, 64);
    else
      return false;
    GameScreen.repaintRequested = true;
    return true;
  }

  /**
   * One frame of the title and the menus; false starts the session (front end) or resumes it
   * (in-game menu, inGame). The title is ready at once and ends on a start key (GameScreen.run).
   * In the menus it completes the transition that widget commands leave in nextState/nextArg and
   * the pending flags (GameScreen2.applyObjectMask, initCatalog): "enter" (enterRequested: items 0
   * continue and 11 new game, or state 6) starts or resumes the game; "close" (state 4, item 6)
   * exits the application in the front end and quits the session in game; state 2 opens menu
   * nextArg. A stack emptied otherwise (back at the root) resumes the session, or reopens the
   * main menu in the front end.
   */
  public static boolean updateTitle() {
    GameScreen.repaintRequested = true;
    GameScreen.menuShown = !GameScreen.titleScreen;
    // the frame after a load has drawn the page without its text; the next one has it
    GameScreen.pendingRedraw = false;
    if (GameScreen.titleScreen) {
      // the title is drawn as the busy screen; its first frame is the loading box
      if (!GameScreen.titleReady)
        GameScreen.showBusy = GameScreen.loadingActive = true;
      GameScreen.titleReady = true;
      return true;
    }
    // the menus are loaded
    GameScreen.showBusy = false;
    int state = GameScreen.nextState, arg = GameScreen.nextArg;
    // state 2 with arg 6 closes just like state 4.
    boolean enter = GameScreen.enterRequested || state == 6, close = state == 4 || state == 2 && arg == 6;
    // Each command is taken once.
    GameScreen.nextState = GameScreen.nextArg = -1;
    GameScreen.commandsBlocked = GameScreen.enterRequested = GameScreen.dialogOpen = GameScreen.dialogClosed = false;
    GameScreen.actionBusy = GameScreen.actionDone = false;
    if (enter || close) {
      if (GameScreen.menuStackTop >= 0)
        closeMenu();
    } else if (state == 2)
      triggerAction(arg, 1);
    if (GameScreen.menuStackTop >= 0)
      return true;
    if (!GameScreen.gameLoaded) {
      if (close)
        GameScreen.midlet.destroyApp(true);
      if (!enter) {
        if (!close)
          GameUtil.resetState();
        return true;
      }
      GameScreen.pendingEnd = false;
      // Only item 11 (new game) resets progress.
      if (arg == 11)
        GameScreen2.resetProgress();
      // no saved episode: play the first unlocked catalog entry
      for (int i = 0; GameScreen.episode <= 0 && GameScreen.catalogEntries != null
          && i < GameScreen.catalogEntries.length; i += 4)
        if (GameScreen.catalogEntries[i + 1] == 1)
          GameScreen.episode = GameScreen.catalogEntries[i];
    }
    // inGame stays set on a quit, so that updateGame ends the session on its next frame
    GameScreen.inGame = close;
    return false;
  }

  /**
   * One frame of the session; false ends it (then GameScreen2.endEpisode). A quit from the
   * in-game menu ends it at once. The black interlude (interludeShown: the episode title of
   * Fonts.beginEpisodeIntro, or an interrogation's verdict) waits for fire. Otherwise it forwards keys
   * by scene type (controlScheme), turns a pointer press into a tap (clickPending), runs the
   * HUD (GameScreen2.updateFrame), steps the scene's own dialogue (hasDialog) and the scene logic
   * (GameHelper.updateGame, or updateChoice in an interrogation); a menu opened meanwhile is
   * shown over the paused game (inGame). When the scene is done the next one loads, after the
   * verdict for an interrogation.
   */
  public static boolean updateGame() {
    if (GameScreen.inGame) {
      GameScreen.returnToCatalog = true;
      return GameScreen.inGame = false;
    }
    GameScreen.repaintRequested = true;
    GameScreen.menuShown = false;
    // a search frame takes at least 16 ms: the cursor and scroll steps are per frame
    int wait = GameScreen.rawTime + 16 - ((int) System.currentTimeMillis() - GameScreen.startMillis);
    // Only room scenes (screenMode 2) sleep out the rest of the 16 ms.
    if (GameScreen.screenMode == 2 && wait > 0)
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {}
    if (GameScreen.interludeShown) {
      if (!GameUtil.isKeyHeld(131099))
        return true;
      GameScreen.interludeShown = GameScreen.fadeOut = false;
      // episodeIntro 0 means this was an interrogation's verdict, so the next scene follows.
      // Otherwise the intro ends and the scene begins.
      if (GameScreen.episodeIntro == 0)
        return nextScene();
      GameScreen.episodeIntro = 0;
      return true;
    }
    // a press clicks the room, unless it goes to the focused HUD control (not while an item is held)
    if (GameScreen.pointerHandled && GameScreen.pointerDown && !GameScreen.dialogActive
        && (!GameScreen.actionActive || GameScreen.pickedItem != -1))
      GameScreen.clickPending = true;
    // the press is taken: pointerDown holds for one frame's keys (updateFrame holds it while a
    // HUD control is active; lists and item texts scroll while a key is held)
    GameScreen.pointerDown = false;
    if (GameScreen.itemChosen) {
      // a tap on a bottom-bar zone acts like the confirmed HUD control, unless the keys hold the
      // focus (or an item, dropped where the tap is)
      if (!GameScreen.actionActive)
        GameScreen.menuAction = GameScreen.selectedItem;
      GameScreen.hudConfirmed = GameScreen.actionActive = true;
      GameScreen.itemChosen = GameScreen.itemTapped = false;
    }
    // the cursor speeds up while a direction is held (GameHelper/GameScreen2 read holdTime)
    if (GameScreen.directionHeld)
      GameScreen.holdTime += GameScreen.delta;
    // moving the cursor restarts the idle-hint countdown
    if (GameScreen.cursorMoved)
      GameScreen.idleHintTimer = 0;
    GameScreen.cursorMoved = false;
    GameScreen.controlScheme = GameScreen.screenMode;
    GameScreen2.updateFrame();
    if (GameScreen.screenMode == 2 && GameScreen.scriptRunning && !GameScreen.busy) {
      // a combination's script started by GameScreen2 (comboScript) runs as a room script
      GameScreen.currentScript = GameScreen.comboScript;
      GameScreen.busy = true;
    }
    if (GameScreen.hasDialog && !GameScreen.busy && !stepDialog())
      GameScreen.hasDialog = false;
    // a room waits while a list, an item's text or a held item is up (GameScreen2.updateFrame)
    int script = GameScreen.screenMode == 2 && GameScreen.busy ? GameScreen.currentScript : -1;
    boolean sceneRunning = GameScreen.screenMode == 2 && GameScreen.updatePaused
        || (GameScreen.screenMode == 4 ? updateChoice() : GameHelper.updateGame()) || GameScreen.hasDialog;
    if (script != -1 && !GameScreen.busy)
      // a room script is over: the found objects that ran it hand on what they hold
      for (int i = 0, o = 0; i < GameScreen.objectCount; i++, o = GameUtil.nextEntryOffset(o))
        if (GameScreen.objectTable[o + 11] == script
            && (GameScreen.objectTable[o] == 0 ? GameScreen.objectTable[o + 13] == 1 : GameScreen.objectTable[o + 12] == -1))
          findObject(o);
    GameScreen.scriptRunning = GameScreen.busy;
    GameScreen.dialogActive = GameScreen.busy || GameScreen.hasDialog;
    GameScreen.inputLocked = GameScreen.pointerHandled = GameScreen.firePressed = false;
    // A menu opened this frame pauses the session before the scene can end.
    if (GameScreen.menuStackTop >= 0) {
      GameScreen.inGame = true;
      GameScreen.menuActive = false;
      return true;
    }
    if (sceneRunning)
      return true;
    // An interrogation shows its verdict interlude before moving on.
    if (GameScreen.screenMode == 4) {
      GameScreen.interludeShown = GameScreen.fadeOut = true;
      GameScreen.fadeStep = 0;
      return true;
    }
    return nextScene();
  }

  /**
   * One frame of an interrogation (screenMode 4) in place of the room logic; false once it is over.
   * An answer that GameHelper.selectChoice started (busy) plays as a dialogue, latched (menuLatched,
   * hasDialog) so that a save keeps it and its talkers ("nciInt", "nciDia"). When neither the intro nor
   * an answer runs, the meter at its target ends the scene with the rating in fifths as the verdict's
   * score (recordOptions[3] / 20, above 2 is a good one); otherwise the 2x2 grid comes back after
   * choiceDelay ms (pendingChoiceValue 0 lets GameHelper.handleDpad move the cursor) and fire
   * (choiceFirePressed) asks option 0xFF000036 + 2 * cursor, the last of which shows no item (-1).
   */
  public static boolean updateChoice() {
    if (GameScreen.busy) {
      GameScreen.menuLatched = GameScreen.hasDialog = true;
      if (stepDialog())
        return true;
      GameScreen.busy = GameScreen.menuLatched = GameScreen.hasDialog = false;
      GameScreen.choiceTimer = GameScreen.choiceDelay;
    }
    if (GameScreen.hasDialog)
      return true;
    if (GameScreen.valueCur == GameScreen.valueTarget) {
      // Example: recordOptions[3] 60 gives score 3.
      GameScreen.puzzleScore = GameScreen.recordOptions[3] / 20;
      clearKeyQueue(); // the fire that closed the last answer must not also close the verdict
      return false;
    }
    // The grid timer runs only while the grid is hidden.
    if (GameScreen.pendingChoiceValue != 0 && (GameScreen.choiceTimer -= GameScreen.delta) <= 0)
      GameScreen.pendingChoiceValue = 0;
    if (GameScreen.choiceFirePressed && GameScreen.pendingChoiceValue == 0 && GameScreen.dpadCursor >= 0)
      GameHelper.selectChoice(0xFF000036 + 2 * GameScreen.dpadCursor, -1);
    GameScreen.choiceFirePressed = false;
    return true;
  }

  /**
   * Replaces the finished scene by the next one, which is saved as the scene to continue at; the
   * scene-only saves (room, interrogation, dialogue, evidence and lead lists) go. After the last
   * scene (scene flag bit 0) the episode is over: false, back to the catalog, saved as scene 0 without
   * the run's items so that it restarts as New case starts.
   */
  private static boolean nextScene() {
    // Both are read before clearLevel runs.
    int nextNumber = GameScreen.sceneNumber + 1;
    boolean last = (GameScreen.sceneFlags & 1) != 0;
    GameScreen2.clearLevel();
    GameScreen.pendingEnd = GameScreen.hasDialog = false;
    GameUtil.deleteRecord("nciHid");
    GameUtil.deleteRecord("nciInt");
    GameUtil.deleteRecord("nciDia");
    GameUtil.deleteRecord("nciEvi");
    GameUtil.deleteRecord("nciObj");
    // the inventory goes on to the next scene
    Fonts.saveInventory();
    // Any result but -100 ends the episode, just as the last scene does.
    if (!last && GameUtil.loadScene(nextNumber) == -100) {
      GameUtil.saveProgress();
      return true;
    }
    GameUtil.deleteRecord("nciInv"); // the next run starts with the episode's own items, as New case does
    GameScreen.sceneNumber = 0;
    GameScreen.returnToCatalog = true;
    return false;
  }

  /**
   * One 16 ms step of actor a and its subtree, after GameHelper.resetTransform kept the previous
   * position (transform[2], [3]) as the blend source. An actor with a transform that holds the
   * focused widget scrolls it into view: its position words [0]/[1] (24.8, within the bounds
   * [9]..[8] and [11]..[10]) ease by the fraction [17] (8.8) of the way, at most [14] per step
   * (Fonts.setTransformWord gives the menu window 0.25 and 40 px). On the root, timed effects end:
   * one whose x ms have passed since its time fires 0x20000 on its actor, which removes it.
   */
  public static void stepUnit(Actor a) {
    int[] transform = a.transform;
    if (transform != null && GameScreen.focusedActor != -1 && GameScreen.focusedActor != a.id) {
      Actor focused = GameScreen.unitPool[GameUtil.indexOfActor(GameScreen.focusedActor)];
      int x = 0, y = 0, id = focused.id;
      // Sums offsets from the focused actor up to, but not including, a. Reaching -1 means the
      // focused actor lies outside a's subtree.
      for (Actor ancestor; id != a.id && id != -1; id = ancestor.parent) {
        ancestor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        x += ancestor.offsetX;
        y += ancestor.offsetY;
      }
      if (id == a.id) {
        scrollInto(transform, 0, x, focused.width, a.width);
        scrollInto(transform, 1, y, focused.height, a.height);
      }
    }
    for (int i = 0; i < a.childCount; i++)
      stepUnit(GameScreen.unitPool[childIndex(a, i)]);
    // Effects are handled once per frame, on the root only.
    if (a.parent != -1)
      return;
    for (int i = 0; i < GameScreen.effectCount; i++) {
      Effect effect = GameScreen.effectPool[i];
      if (GameScreen.smoothTime - effect.time < effect.duration)
        continue;
      int countBefore = GameScreen.effectCount;
      GameScreen2.applyObjectMask(effect.unit, 0x20000);
      // A handler may remove the effect itself, so the count shows whether it is still there.
      if (GameScreen.effectCount == countBefore) {
        // no handler removed it: drop it here
        System.arraycopy(GameScreen.effectPool, i + 1, GameScreen.effectPool, i, countBefore - 1 - i);
        // The effect object goes to the end of the pool, where it stays for reuse.
        GameScreen.effectPool[countBefore - 1] = effect;
        GameScreen.effectCount--;
      }
      // Either way the next effect now sits at i.
      i--;
    }
  }

  /** Eases scroll word t[axis] so that a child at pos..pos+size (unscrolled) lies in 0..view. */
  private static void scrollInto(int[] t, int axis, int pos, int size, int view) {
    // goal is the scroll in pixels: -pos when the child lies before the view, view - size - pos
    // when it runs past the end, otherwise unchanged.
    int scroll = t[axis] >> 8, goal = pos + scroll < 0 ? -pos : pos + scroll + size > view ? view - size - pos : scroll;
    // Clamped between bound [9 + 2 * axis] and bound [8 + 2 * axis].
    if (goal > t[8 + 2 * axis])
      goal = t[8 + 2 * axis];
    if (goal < t[9 + 2 * axis])
      goal = t[9 + 2 * axis];
    // t[17] is 8.8, so 64 means 0.25. Example: distance 400 gives step 100.
    int distance = (goal << 8) - t[axis], step = (int) ((long) distance * t[17] >> 8);
    // A fraction too small to move jumps the rest, so the scroll always reaches its goal.
    if (step == 0)
      step = distance;
    // Each step is limited to ±t[14].
    t[axis] += step > t[14] ? t[14] : step < -t[14] ? -t[14] : step;
  }

  /**
   * Whether the music track is still playing at position pos (16 ms steps); when it is not,
   * GameScreen.run rewinds the position. This build has no audio player: a track runs while
   * trackMode is 1 and the room names music (roomMusic != -1).
   */
  public static boolean isTrackActive(int pos) {
    // A negative pos counts as not playing.
    return GameScreen.trackMode == 1 && GameScreen.roomMusic != -1 && pos >= 0;
  }

  /** Pauses the music when the screen is hidden during a session: the track stops and rewinds. */
  public static void pauseSound() {
    GameScreen.trackMode = 0;
    GameScreen.stepTotal = 0;
  }
}
