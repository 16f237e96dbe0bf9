import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for the actor pool and menu windows, the in-game bar and lists, string sections
 * and the "nciInv"/"nciHid" records.
 */
public class Fonts
{
    /** Returns a copy of array that is 4 longer, or a new int[4] for null. */
    public static int[] growArray(int[] array)
    {
        // A null array grows to 4 slots, so callers can grow from nothing.
        int[] grown = new int[array == null ? 4 : array.length + 4];
        if(array != null) System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /** A reader over a whole record held in memory. */
    public static ByteReader openReader(byte[] data)
    {
        ByteReader reader = new ByteReader();
        reader.data = data; reader.position = 0; reader.limit = data.length;
        return reader;
    }

    /** Reads count (1 or 4) bytes big-endian and signed, or -1 past the end. */
    private static int read(ByteReader reader, int count)
    {
        // The position moves before the check; past the limit the read goes on only when
        // GameUtil.spend(reader, count) returns true.
        if((reader.position += count) > reader.limit && !GameUtil.spend(reader, count)) return -1;
        // The first byte keeps its sign, so a single 0xFF byte also reads as -1. Four bytes 00 00
        // 01 2C read as 300.
        int value = reader.data[reader.position - count];
        for(int i = count - 1; i > 0; i--) value = value << 8 | reader.data[reader.position - i] & 0xff;
        return value;
    }

    public static Image createIcon(byte[] buf, int off, int len)
    { return Image.createImage(buf, off, len); }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    { GameScreen.screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3); }

    /**
     * Draws text in colour inside the box [x, x+width): anchor bit 1 centres it, bit 8 aligns it
     * right. Text wider than the box is cut and ends in "...". The colour stays set.
     */
    public static void drawString(int font, String text, int anchor, int x, int y, int width, int color)
    {
        Font textFont = GameScreen2.getFont(font);
        if(textFont.stringWidth(text) > width)
        {
            int kept = text.length();
            while(kept > 0 && textFont.stringWidth(text.substring(0, kept) + "...") > width) kept--;
            text = text.substring(0, kept) + "...";
        }
        Graphics g = GameScreen.screenGraphics;
        g.setColor(color); g.setFont(textFont);
        // Bits 1 and 8 are Graphics.HCENTER and RIGHT, so x moves to the box's centre or right
        // edge. For x 10 and width 100, centred text is drawn at 60.
        g.drawString(text, (anchor & 1) != 0 ? x + (width >> 1) : (anchor & 8) != 0 ? x + width : x, y, anchor);
    }

    /** Height of a window's title tab: the font height plus 2. */
    public static int getTabHeight(int font)
    { return GameScreen2.getFontHeight(font) + 2; }

    /** Number of effects of this kind on actor unit started less than ms ago. */
    public static int countActive(int unit, int ms, int kind)
    {
        int count = 0;
        for(int i = 0; i < GameScreen.effectCount; i++)
        {
            Effect effect = GameScreen.effectPool[i];
            if(effect.unit == unit && effect.kind == kind && GameScreen.smoothTime - effect.time < ms) count++;
        }
        return count;
    }

    /**
     * Tiles image imageId (variant) over the rectangle, clipped to it. The clip is saved first; the
     * caller restores it with GameScreen2.refreshRegion.
     */
    public static void tileImage(int imageId, int x, int y, int w, int h, int variant)
    {
        GameUtil.saveViewport();
        // Ids from 65536 up pick sprites[imageId % 65536], so 65536 is sprite 0. Lower ids go
        // through GameHelper.resolveIndex into icons.
        Image image = imageId > 65535 ? GameScreen.sprites[imageId % 65536] : GameScreen.icons[GameHelper.resolveIndex(imageId, variant)];
        // The clip is already saved, so the caller's refreshRegion still pairs with it.
        if(image == null) return;
        GameUtil.setClip(x, y, w, h);
        // Tiles start at the top-left corner; the last row and column run past the rectangle and
        // are cut by the clip.
        for(int tileY = y; tileY < y + h; tileY += image.getHeight())
            for(int tileX = x; tileX < x + w; tileX += image.getWidth())
                GameScreen.screenGraphics.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Registers hit region id (read by Canvas2.hitTest, cleared by GameHelper.clearRange) in the
     * slot that already holds id, else in the first free one. Draws nothing.
     */
    public static void registerHitZone(int x, int y, int w, int h, int id)
    {
        int slot = -1;
        // The scan does not stop at a free slot, because a later slot may already hold id and must
        // be reused. When all 16 slots are taken and none holds id, nothing is registered.
        for(int i = 0; i < 16; i++)
        {
            if(GameScreen.hitZoneOwner[i] == id) { slot = i; break; }
            // Only the first free slot (-1) is remembered.
            if(slot < 0 && GameScreen.hitZoneOwner[i] == -1) slot = i;
        }
        if(slot < 0) return;
        GameScreen.hitZoneOwner[slot] = id;
        GameScreen.hitZoneX[slot] = x; GameScreen.hitZoneY[slot] = y;
        GameScreen.hitZoneWidth[slot] = w; GameScreen.hitZoneHeight[slot] = h;
    }

    /**
     * Unloads the given string section, the inverse of GameUtil.loadSection: sections from 7 up are layer
     * strings, the others ranges of "l".
     */
    public static void unloadSection(int section)
    {
        if(section >= 7) { GameUtil.clearRecordRange(section - 7); return; }
        // Section s spans configShorts[46 + s] up to, but not including, configShorts[47 + s],
        // where the next section starts.
        for(int i = GameScreen.configShorts[46 + section]; i < GameScreen.configShorts[47 + section]; i++)
            GameScreen.strings[i] = null;
    }

    /** Layer whose int records (part 2) hold record code % 65536, as Canvas2.loadRecordDirectory noted it. */
    public static int getRecordLayer(int code)
    { return GameScreen.recordLayers[code % 65536]; }

    /** Loads the episode's speaker and icon table (record 6) read by GameHelper.findRecord. */
    public static void loadSpeakerTable(int code)
    { GameScreen.speakerTable = GameHelper.readInts(getRecordLayer(code), code, null); }

    /** Number of rows in the leads list with this status. */
    public static int countLeads(int status)
    { return Canvas2.countRowsWithState(GameScreen.leadTable, GameScreen.leadStride, status); }

    /** Number of inventory rows with this status (1 = held). */
    public static int countItems(int status)
    { return Canvas2.countRowsWithState(GameScreen.inventory, 5, status); }

    /** Moves keyboard focus to actor id (-1 for none): the old one goes back to idle. */
    public static void setFocus(int id)
    {
        int old = GameScreen.focusedActor;
        if(id == old) return;
        GameScreen.focusedActor = id;
        // Only the idle and focused states (0 and 1) are swapped; other states stay as they are.
        if(old != -1 && GameUtil.getObjectState(old) == 1) GameScreen2.setObjectState(old, 0);
        if(id != -1 && GameUtil.getObjectState(id) == 0) GameScreen2.setObjectState(id, 1);
    }

    /**
     * A slider's value from its knob position, the inverse of GameScreen2.applyObjectOffset:
     * attribute 1 plus the offset divided by transform[24] (8.8), on y when attribute 4 is set.
     */
    public static int getSliderValue(int id)
    {
        int[] transform = GameScreen.unitPool[GameUtil.indexOfActor(id)].transform;
        // With no transform or a zero rate, the stored attribute 3 is returned, which also avoids
        // dividing by zero.
        if(transform == null || transform[24] == 0) return GameScreen2.getObjectAttr(id, 3);
        // Half the rate is added before dividing, which rounds to the nearest step. An offset of
        // 700 at rate 256 gives (700 + 128) / 256 = 3.
        return GameScreen2.getObjectAttr(id, 1)
                + (transform[GameScreen2.getObjectAttr(id, 4) != 0 ? 1 : 0] + (transform[24] >> 1)) / transform[24];
    }

    /** Filled width (axis 0) or height of a gauge: (value - attribute 1) * transform[24] >> 8. */
    public static int getGaugeLength(int id, int axis)
    {
        Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        if(actor.transform == null) return 0;
        // For value 30, attribute 1 of 10 and rate 0x280 (2.5): 20 * 640 >> 8 = 50 pixels. The
        // result is then clamped to 0..width or 0..height.
        int filled = (GameScreen2.getObjectAttr(id, 3) - GameScreen2.getObjectAttr(id, 1)) * actor.transform[24] >> 8;
        int max = axis == 0 ? actor.width : actor.height;
        return filled < 0 ? 0 : filled > max ? max : filled;
    }

    /** Image variant of an icon actor: attribute 1 when it has one. */
    public static int getIconVariant(int id)
    {
        Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        // The count check makes sure index 1 exists.
        return actor.attributeCount > 1 ? actor.attributes[1] : 0;
    }

    /** Saves the inventory to "nciInv" in the layout GameScreen2.loadInventory reads. */
    public static void saveInventory()
    {
        int[] items = GameScreen.inventory;
        if(items == null) return;
        try
        {
            GameScreen.saveBuffer = new ByteArrayOutputStream();
            GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
            // The word count goes first so the reader knows how many rows follow. Words written as
            // bytes keep only their low 8 bits.
            GameScreen.saveStream.writeInt(items.length);
            // Words 0 and 1 of each 5-word row are bytes, the others ints.
            for(int j = 0; j < items.length; j++)
                if(j % 5 <= 1) GameScreen.saveStream.writeByte(items[j]);
                else GameScreen.saveStream.writeInt(items[j]);
        }
        catch(Exception e) {}
        // If writing fails, whatever was written before the failure is still saved.
        byte[] data = GameScreen.saveBuffer.toByteArray();
        GameScreen.saveBuffer = null; GameScreen.saveStream = null;
        GameScreen2.saveRecord("nciInv", data);
    }

    /** Loads "nciHid", the hidden-object room state written by GameUtil.saveProgress. */
    public static void loadHiddenState()
    {
        // With no saved record, the current room state is kept.
        byte[] data = GameUtil.readRecord("nciHid");
        if(data == null) return;
        try
        {
            ByteReader reader = GameScreen.fallbackReader = openReader(data);
            int[] objects = GameScreen.objectTable;
            // Entries differ in length, so the offset advances with GameUtil.nextEntryOffset
            // instead of a fixed stride.
            for(int i = 0, offset = 0; i < GameScreen.objectCount; i++, offset = GameUtil.nextEntryOffset(offset))
            {
                // The read order must match what GameUtil.saveProgress writes. Type 0 objects have
                // one more byte at word 13 and type 2 objects one at word 14. Reads past the end
                // store -1.
                objects[offset + 8] = read(reader, 1); objects[offset + 9] = read(reader, 1); objects[offset + 10] = read(reader, 1);
                objects[offset + 12] = read(reader, 4);
                if(objects[offset] == 0) objects[offset + 13] = read(reader, 1);
                else if(objects[offset] == 2) objects[offset + 14] = read(reader, 1);
            }
            for(int i = 0; i < GameScreen.scriptCount; i++)
                GameScreen.scriptMarks[(i << 1) + 1] = read(reader, 1);
            // These are single signed bytes, so stored values above 127 come back negative.
            GameScreen.searchCount = read(reader, 1); GameScreen.lastScript = read(reader, 1);
            GameScreen.currentRoom = read(reader, 1); GameScreen.cursorObject = read(reader, 1);
            GameScreen.cursorAction = read(reader, 1); GameScreen.selectedObject = read(reader, 1);
            GameScreen.heldItem = read(reader, 1); GameScreen.lastItem = read(reader, 1);
            GameScreen.usedItem = read(reader, 1); GameScreen.targetObject = read(reader, 1);
            GameScreen.targetAction = read(reader, 1); GameScreen.examinedObject = read(reader, 1);
            GameScreen.fallbackReader = GameUtil.release(reader);
        }
        catch(Exception e) {}
    }

    /** Clears the hidden-object room's script queue and pending requests (-1 = none). */
    public static void resetRoomScripts()
    {
        GameScreen.nextScript = GameScreen.queuedScript = GameScreen.currentScript = -1;
        GameScreen.pendingSlot = GameScreen.pendingValue = -1;
        GameScreen.pendingRemove = GameScreen.pendingItem = GameScreen.pendingTry = GameScreen.pendingCheck = -1;
        GameScreen.pendingPick = GameScreen.pendingEnter = GameScreen.pendingNext = -1;
        GameScreen.jumpTarget = -1;
        GameScreen.busy = GameScreen.jumpPending = GameScreen.pendingEnd = false;
        GameScreen.holdTimer = 0;
        // The item combinations are the room's 0xFF000020 block (GameUtil.parseBlock's areas), 4
        // words each: item, item, argument, script; a row for items -1, -1 names the default script.
        GameScreen.linkTable = GameScreen.areas;
        // linkTable is the areas array itself, not a copy.
        GameScreen.linkTableLength = 4 * GameScreen.areaCount;
        GameScreen.defaultLink = -1;
        // Only the first word is tested. If several default rows exist, the last one wins.
        for(int i = 0; i < GameScreen.linkTableLength; i += 4)
            if(GameScreen.linkTable[i] == -1) GameScreen.defaultLink = GameScreen.linkTable[i + 3];
    }

    /** Clears the room's idle-hint countdown, miss counter and hint pulse. */
    public static void resetHintTimer()
    {
        GameScreen.idleHintTimer = 0; GameScreen.missedClicks = 0;
        GameScreen.sparkleLife = 0; GameScreen.sparkleAngle = 0; GameScreen.sparkleRadius = 0;
    }

    /** Makes sure icon group (or layer sprite pack) id, used by the scene, is loaded. */
    public static void loadResource(int id)
    { GameScreen2.loadScreen(id); }

    /**
     * Focus search for GameHelper.handleCommand mode 0: among the visible descendants of actor id
     * with all mask flags, other than the focused one, finds the one whose centre lies ahead of
     * (x, y) (id's coordinates) along (dx, dy) and is closest, with sideways distance counted
     * twice. Writes it to commandResult and returns the best score (start: best).
     */
    public static int findFocusTarget(int id, int x, int y, int dx, int dy, int mask, int best)
    {
        Actor parent = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        for(int i = 0; i < parent.childCount; i++)
        {
            Actor child = GameScreen.unitPool[GameUtil.indexOfActor(parent.childIds[i])];
            // An invisible child is skipped together with its whole subtree.
            if((child.flags & 1) == 0) continue;
            // The child's centre is taken relative to (x, y) in the parent's frame. The recursive
            // call shifts (x, y) by the child's offset so this stays true.
            int ex = child.offsetX + (child.width >> 1) - x, ey = child.offsetY + (child.height >> 1) - y;
            int along = ex * dx + ey * dy, across = ex * dy - ey * dx;
            // Higher scores are better. For direction (1, 0) and a centre at (30, -10): along is
            // 30, across is 10, and the score is -50.
            int score = -(along + 2 * (across < 0 ? -across : across));
            if(along > 0 && child.id != GameScreen.focusedActor && (child.flags & mask) == mask && score > best)
            { best = score; GameScreen.commandResult = child.id; }
            // Visible children are searched even when they do not qualify themselves.
            best = findFocusTarget(child.id, x - child.offsetX, y - child.offsetY, dx, dy, mask, best);
        }
        return best;
    }

    /** Puts arg in place of the placeholder "%n" of text, if it has one. */
    public static String formatText(String text, String arg, int n)
    {
        String placeholder = "%" + n;
        int index = text.indexOf(placeholder);
        // Only the first occurrence is replaced.
        return index < 0 ? text : text.substring(0, index) + arg + text.substring(index + placeholder.length());
    }

    /** Opens the inventory bar (drawMenuPanel shows the new-item flash and the pair hint). */
    public static void showMenu()
    {
        GameScreen.pickedItem = -1;
        GameScreen.menuMode = 0;
        GameScreen.menuVisible = true;
        GameHelper.clearRange(0, 499);
    }

    /** Closes the open list or bar; the focused button stays. */
    public static void hideMenu()
    { GameScreen2.resetSelection(false); }

    /** True while the close-up view is open and not closing. */
    public static boolean isCloseUpOpen()
    { return GameScreen.viewMode == 1 && GameScreen.overlayState >= 0; }

    /** Restarts the idle-hint countdown once the close-up is left. */
    public static void restartHintCountdown()
    { GameScreen.idleHintTimer = 0; }

    /**
     * From button start, stepping forward or back through 0..2, the first bar button shown:
     * 0 toolbar, 1 evidence list, 2 leads list (non-empty). -1 when none is.
     */
    public static int findBarButton(int start, boolean forward)
    {
        // Adding 2 modulo 3 steps back without a negative remainder. From 0, backward tries 0, 2,
        // 1.
        for(int tried = 0, button = start; tried < 3; tried++, button = (button + (forward ? 1 : 2)) % 3)
            if(button == 0 ? GameScreen.toolbarShown : button == 1 ? GameScreen2.countEvidence(0) + GameScreen2.countEvidence(1) > 0
                    : countLeads(0) + countLeads(1) > 0)
                return button;
        return -1;
    }

    /** Announces evidence id that is still to be found: the evidence button flashes. */
    public static void announceEvidence(int id)
    {
        // Only evidence still to be found (status 0) starts the flash.
        if(!hasEvidenceStatus(id, 0)) return;
        GameScreen.evidenceHighlight = true;
        GameScreen.cursorTime = 0;
    }

    /** True when evidence id exists with this status. */
    public static boolean hasEvidenceStatus(int id, int status)
    {
        int row = GameScreen2.findIndex(GameScreen.evidence, 3, id);
        // Rows are 3 words, and the status is the low 5 bits of word 1.
        return row >= 0 && (GameScreen.evidence[row * 3 + 1] & 0x1f) == status;
    }

    /**
     * Sets evidence id to status (optionally moved to the front) and rebuilds the built list. Then
     * the leads follow (rows [key, state, text, n1, n2, n3, n1 evidence ids, n2 evidence ids, ...]):
     * a hidden one (2) opens once one of its n2 is found, an open one (0) is done (1) once all its
     * n1 are.
     */
    public static void setEvidenceStatus(int id, int status, boolean toFront)
    {
        // The lines are rebuilt only when the entry changed and they were built before (width -1
        // means not built).
        if(GameUtil.moveEntryToFront(GameScreen.evidence, 3, id, status, toFront) && GameScreen.evidenceLinesWidth != -1)
        {
            while(isPainting());
            GameUtil.buildEvidenceLines(GameScreen.evidenceLinesWidth);
        }
        int[] leads = GameScreen.leadTable;
        for(int row = 0; row < leads.length; row += GameScreen.leadStride)
        {
            int key = leads[row], state = leads[row + 1] & 0x1f, n1 = leads[row + 3], done = 0, seen = 0;
            // Indices below n1 are the evidence a lead needs to be done; the next n2 are the
            // evidence that opens it.
            for(int k = 0; k < n1 + leads[row + 4]; k++)
                if(hasEvidenceStatus(leads[row + 6 + k], 1)) { if(k < n1) done++; else seen++; }
            // state is updated here so a newly opened lead whose n1 evidence is all found is
            // marked done in the same pass. An open lead with n1 of 0 is done at once.
            if(state == 2 && seen > 0) GameScreen2.setLeadState(key, state = 0);
            if(state == 0 && done == n1) GameScreen2.setLeadState(key, 1);
        }
    }

    /** Opens menu n requested by a room script. */
    public static void enterDialog(int n)
    { GameHelper.pushMenu(n); }

    /** Ends the pair-hint particles. */
    public static void stopPairHint()
    {
        // Clears word 3 of each of the 150 four-word particles.
        for(int i = 3; i < 600; i += 4) GameScreen.particles[i] = 0;
    }

    /** True while a frame is being painted. */
    public static boolean isPainting()
    { return !GameScreen.frameDone; }

    /**
     * Frees every actor and rebuilds the pool with only the root, id 0 in unitPool[0] (176x220,
     * visible); the free list holds slots 1..249, slot 1 on top. Ids keep counting.
     */
    public static void resetActorPool()
    {
        for(int i = 0; i < 250; i++)
        {
            GameScreen.unitPool[i].free = i != 0;
            GameScreen.unitPool[i].childCount = 0;
            // Slot i goes to index 249 - i, so index 248, the top when freeCount is 249, holds
            // slot 1.
            if(i > 0) GameScreen.freeActorIds[249 - i] = i;
        }
        Actor root = GameScreen.unitPool[0];
        root.id = 0; root.parent = -1; root.kind = 0; root.state = 0;
        root.offsetX = root.offsetY = 0; root.width = 176; root.height = 220;
        root.flags = 1; root.flagMask = 0; root.transform = null;
        GameScreen.freeCount = 249; GameScreen.actorCount = 1; GameScreen.effectCount = 0;
        // These ids pointed at actors that no longer exist.
        GameScreen.dialogWindow = GameScreen.dialogChoice = GameScreen.focusedActor = -1;
    }

    /**
     * Fills dialogWindow with a list menu (types 0 and 5): a title tab (class 15), a body box
     * (class 14) and one focusable entry per visible item (class 2 = command 2 on item, labelled
     * with the item's string); the entry at currentId gets the focus.
     */
    public static void buildListMenu(int menu)
    {
        String title = GameScreen.strings[GameScreen.entryArg % 65448];
        int tabHeight = getTabHeight(1024), entryHeight = GameScreen2.getFontHeight(1024);
        int tabWidth = GameScreen2.getFont(1024).stringWidth(title) + 20;
        // A tab up to 135 wide gives a 146-wide body, 136..164 gives the tab plus 11, and wider
        // gives the full 176. A 150-wide tab gives 161.
        int w = tabWidth <= 135 ? 146 : tabWidth < 165 ? tabWidth + 11 : 176;
        if(tabWidth > w) tabWidth = w;
        // Subtraction binds before the shift, so x = (176 - w) / 2. For w 146, x is 15; tab and
        // body are centred together on 220.
        int h = GameScreen.entryCount * entryHeight + 10, x = 176 - w >> 1, y = 220 - tabHeight - h >> 1;
        GameHelper.setLabel(GameUtil.createImageActor(15, GameScreen.dialogWindow, x + w - tabWidth, y, tabWidth, tabHeight, true), title);
        int body = GameUtil.createImageActor(14, GameScreen.dialogWindow, x, y + tabHeight, w, h, true);
        GameHelper.setLabel(body, title);
        int focus = -1;
        for(int k = 0; k < GameScreen.entryCount; k++)
        {
            int item = GameScreen.listIndices[k];
            Actor entry = GameScreen.unitPool[GameUtil.indexOfActor(
                    GameUtil.createImageActor(2, body, 5, 5 + k * entryHeight, w - 10, entryHeight, true))];
            entry.data[entry.dataCount++] = item;
            entry.flags |= 128;
            // Each item has 4 configShorts from 181: type, argument, and a string at word 3.
            GameHelper.setLabel(entry.id, GameScreen.strings[GameScreen.configShorts[181 + (item << 2) + 3] % 65448]);
            if(GameScreen.configShorts[181 + (item << 2)] == 3)
            {   // an option: the entry and a check box at its right toggle recordOptions[arg]
                // `entryHeight - 9 >> 1` centres the 9-pixel box vertically.
                int box = GameUtil.createImageActor(0, entry.id, w - 24, entryHeight - 9 >> 1, 9, 9, true);
                entry.kind = GameScreen.unitPool[GameUtil.indexOfActor(box)].kind = 3;
                GameUtil.setCell(entry.id, 0, GameScreen.configShorts[182 + (item << 2)]);
                GameUtil.setCell(box, 0, GameScreen.configShorts[182 + (item << 2)]);
            }
            // The first entry is the default; the entry at currentId replaces it when it is in
            // range.
            if(k == 0 || k == GameScreen.currentId) focus = entry.id;
        }
        // With no entries, focus is cleared to -1.
        setFocus(focus);
    }

    /** Sets transform word index (8.8 rates from 12 up) of an actor. */
    public static void setTransformWord(int id, int index, int value)
    {
        Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        // Other methods treat transform as possibly null, so initTransform runs before the write.
        GameUtil.initTransform(actor);
        actor.transform[index] = value;
    }

    /**
     * Creates the window's focusable soft button under root, bottom right: command 11 (back)
     * when the menu can go back, else 12 (close) when first; returns its id, or -1 for none.
     */
    public static int createSoftButton(boolean first, boolean canGoBack)
    {
        if(!first && !canGoBack) return -1;
        int h = getTabHeight(1024);
        // A button 40 wide at x 136 ends flush with the 176-pixel screen edge.
        int id = GameUtil.createImageActor(canGoBack ? 11 : 12, 0, 136, 220 - h, 40, h, true);
        GameScreen.unitPool[GameUtil.indexOfActor(id)].flags |= 128;
        return id;
    }

    /**
     * Starts the intro of a new episode: the screen stays black with the episode title until the
     * fade is run on (interludeShown, fadeOut, fadeStep).
     */
    public static void beginEpisodeIntro()
    {
        GameScreen.episodeIntro = 1;
        GameScreen.fadeOut = true; GameScreen.fadeStep = 0;
        GameScreen.interludeShown = true;
    }

    /**
     * Number v of catalog string col of an episode, as drawScreen reads it: strings[87 + v] =
     * layer 0 string configInts[68] + row * columns + col, columns = its string count per row.
     */
    public static int episodeTitleIndex(int episode, int col)
    {
        int rowCount = GameScreen.catalogEntries.length >> 2, row = rowCount - 1;
        while(row > 0 && GameScreen.catalogEntries[row << 2] != episode) row--;
        // 87 is subtracted because drawScreen adds it back. With configInts[68] 300, 4 rows and
        // configInts[80] 12 (3 columns), row 2 col 1 gives 300 - 87 + 6 + 1 = 220.
        return GameScreen.configInts[68] - 87 + row * (GameScreen.configInts[80] / rowCount) + col;
    }
}
