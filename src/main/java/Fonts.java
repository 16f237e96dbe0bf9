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
    /** Returns a copy of a that is 4 longer, or a new int[4] for null. */
    public static int[] growArray(int[] a)
    {
        int[] b = new int[a == null ? 4 : a.length + 4];
        if(a != null) System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** A reader over a whole record held in memory. */
    public static ByteReader openReader(byte[] data)
    {
        ByteReader r = new ByteReader();
        r.data = data; r.position = 0; r.limit = data.length;
        return r;
    }

    /** Reads n (1 or 4) bytes big-endian and signed, or -1 past the end. */
    private static int read(ByteReader r, int n)
    {
        if((r.position += n) > r.limit && !GameUtil.spend(r, n)) return -1;
        int v = r.data[r.position - n];
        for(int i = n - 1; i > 0; i--) v = v << 8 | r.data[r.position - i] & 0xff;
        return v;
    }

    public static Image createIcon(byte[] buf, int off, int len)
    { return Image.createImage(buf, off, len); }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    { GameScreen.screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3); }

    /**
     * Draws text in colour inside the box [x, x+width): anchor bit 1 centres it, bit 8 aligns it
     * right. Text wider than the box is cut and ends in "...". The colour stays set.
     */
    public static void drawString(int font, String s, int anchor, int x, int y, int width, int color)
    {
        Font f = GameScreen2.getFont(font);
        if(f.stringWidth(s) > width)
        {
            int n = s.length();
            while(n > 0 && f.stringWidth(s.substring(0, n) + "...") > width) n--;
            s = s.substring(0, n) + "...";
        }
        Graphics g = GameScreen.screenGraphics;
        g.setColor(color); g.setFont(f);
        g.drawString(s, (anchor & 1) != 0 ? x + (width >> 1) : (anchor & 8) != 0 ? x + width : x, y, anchor);
    }

    /** Height of a window's title tab: the font height plus 2. */
    public static int getLineHeight(int font)
    { return GameScreen2.getFontHeight(font) + 2; }

    /** Number of effects of this kind on actor unit started less than ms ago. */
    public static int countActive(int unit, int ms, int kind)
    {
        int n = 0;
        for(int i = 0; i < GameScreen.effectCount; i++)
        {
            Effect e = GameScreen.effectPool[i];
            if(e.unit == unit && e.kind == kind && GameScreen.smoothTime - e.time < ms) n++;
        }
        return n;
    }

    /**
     * Tiles image img (variant t) over the rectangle, clipped to it. The clip is saved first; the
     * caller restores it with GameScreen2.refreshRegion.
     */
    public static void drawBar(int img, int x, int y, int w, int h, int t)
    {
        GameUtil.saveViewport();
        Image im = img > 65535 ? GameScreen.sprites[img % 65536] : GameScreen.icons[GameHelper.resolveIndex(img, t)];
        if(im == null) return;
        GameUtil.setClip(x, y, w, h);
        for(int j = y; j < y + h; j += im.getHeight())
            for(int i = x; i < x + w; i += im.getWidth())
                GameScreen.screenGraphics.drawImage(im, i, j, 20);
    }

    /**
     * Registers hit region id (read by Canvas2.hitTest, cleared by GameHelper.clearRange) in the
     * slot that already holds id, else in the first free one. Draws nothing.
     */
    public static void drawTab(int x, int y, int w, int h, int id)
    {
        int s = -1;
        for(int i = 0; i < 16; i++)
        {
            if(GameScreen.markerOwner[i] == id) { s = i; break; }
            if(s < 0 && GameScreen.markerOwner[i] == -1) s = i;
        }
        if(s < 0) return;
        GameScreen.markerOwner[s] = id;
        GameScreen.markerX[s] = x; GameScreen.markerY[s] = y;
        GameScreen.markerType[s] = w; GameScreen.markerTimer[s] = h;
    }

    /**
     * Unloads string section s, the inverse of GameUtil.loadSection: sections from 7 up are layer
     * strings, the others ranges of "l".
     */
    public static void closePanel(int s)
    {
        if(s >= 7) { GameUtil.clearRecordRange(s - 7); return; }
        for(int i = GameScreen.configShorts[46 + s]; i < GameScreen.configShorts[47 + s]; i++)
            GameScreen.strings[i] = null;
    }

    /** Layer whose int records (part 2) hold record code % 65536, as Canvas2.clearAnim noted it. */
    public static int getRecordData(int code)
    { return GameScreen.recordLayers[code % 65536]; }

    /** Loads the episode's speaker and icon table (record 6) read by GameHelper.findRecord. */
    public static void prepareGroup(int code)
    { GameScreen.timerTable = GameHelper.readInts(getRecordData(code), code, null); }

    /** Number of rows in the objects list with this status. */
    public static int getItemColumnCount(int status)
    { return Canvas2.findValue(GameScreen.objectRecords, GameScreen.eventStride, status); }

    /** Number of inventory rows with this status (1 = held). */
    public static int countItems(int status)
    { return Canvas2.findValue(GameScreen.inventory, 5, status); }

    /** Moves keyboard focus to actor id (-1 for none): the old one goes back to idle. */
    public static void focusItem(int id)
    {
        int old = GameScreen.targetUnit;
        if(id == old) return;
        GameScreen.targetUnit = id;
        if(old != -1 && GameUtil.getLayer(old) == 1) GameScreen2.setObjectState(old, 0);
        if(id != -1 && GameUtil.getLayer(id) == 0) GameScreen2.setObjectState(id, 1);
    }

    /**
     * A slider's value from its knob position, the inverse of GameScreen2.applyObjectOffset:
     * attribute 1 plus the offset divided by transform[24] (8.8), on y when attribute 4 is set.
     */
    public static int computeOffset(int id)
    {
        int[] t = GameScreen.unitPool[GameUtil.indexOfActor(id)].transform;
        if(t == null || t[24] == 0) return GameScreen2.getObjectAttr(id, 3);
        return GameScreen2.getObjectAttr(id, 1)
                + (t[GameScreen2.getObjectAttr(id, 4) != 0 ? 1 : 0] + (t[24] >> 1)) / t[24];
    }

    /** Filled width (axis 0) or height of a gauge: (value - attribute 1) * transform[24] >> 8. */
    public static int scaledWidth(int id, int axis)
    {
        Actor a = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        if(a.transform == null) return 0;
        int v = (GameScreen2.getObjectAttr(id, 3) - GameScreen2.getObjectAttr(id, 1)) * a.transform[24] >> 8;
        int max = axis == 0 ? a.width : a.height;
        return v < 0 ? 0 : v > max ? max : v;
    }

    /** Image variant of an icon actor: attribute 1 when it has one. */
    public static int getIconIndex(int id)
    {
        Actor a = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        return a.extraCount > 1 ? a.attributes[1] : 0;
    }

    /** Saves the inventory to "nciInv" in the layout GameScreen2.loadInventory reads. */
    public static void flushFonts()
    {
        int[] t = GameScreen.inventory;
        if(t == null) return;
        try
        {
            GameScreen.saveBuffer = new ByteArrayOutputStream();
            GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
            GameScreen.saveStream.writeInt(t.length);
            // Words 0 and 1 of each 5-word row are bytes, the others ints.
            for(int j = 0; j < t.length; j++)
                if(j % 5 <= 1) GameScreen.saveStream.writeByte(t[j]);
                else GameScreen.saveStream.writeInt(t[j]);
        }
        catch(Exception e) {}
        byte[] data = GameScreen.saveBuffer.toByteArray();
        GameScreen.saveBuffer = null; GameScreen.saveStream = null;
        GameScreen2.saveRecord("nciInv", data);
    }

    /** Loads "nciHid", the hidden-object room state written by GameUtil.saveProgress. */
    public static void commitTables()
    {
        byte[] data = GameUtil.readRecord("nciHid");
        if(data == null) return;
        try
        {
            ByteReader r = GameScreen.fallbackReader = openReader(data);
            int[] o = GameScreen.objectTable;
            for(int i = 0, it = 0; i < GameScreen.objectCount; i++, it = GameUtil.nextEntryOffset(it))
            {
                o[it + 8] = read(r, 1); o[it + 9] = read(r, 1); o[it + 10] = read(r, 1);
                o[it + 12] = read(r, 4);
                if(o[it] == 0) o[it + 13] = read(r, 1);
                else if(o[it] == 2) o[it + 14] = read(r, 1);
            }
            for(int i = 0; i < GameScreen.scriptCount; i++)
                GameScreen.scriptMarks[(i << 1) + 1] = read(r, 1);
            GameScreen.searchCount = read(r, 1); GameScreen.lastScript = read(r, 1);
            GameScreen.currentRoom = read(r, 1); GameScreen.cursorObject = read(r, 1);
            GameScreen.cursorAction = read(r, 1); GameScreen.selectedObject = read(r, 1);
            GameScreen.heldItem = read(r, 1); GameScreen.lastItem = read(r, 1);
            GameScreen.usedItem = read(r, 1); GameScreen.targetObject = read(r, 1);
            GameScreen.targetAction = read(r, 1); GameScreen.examinedObject = read(r, 1);
            GameScreen.fallbackReader = GameUtil.release(r);
        }
        catch(Exception e) {}
    }

    /** Clears the hidden-object room's script queue and pending requests (-1 = none). */
    public static void initTables()
    {
        GameScreen.nextItem = GameScreen.queuedItem = GameScreen.currentItem = -1;
        GameScreen.pendingSlot = GameScreen.pendingValue = -1;
        GameScreen.pendingRemove = GameScreen.pendingItem = GameScreen.pendingTry = GameScreen.pendingCheck = -1;
        GameScreen.pendingPick = GameScreen.pendingEnter = GameScreen.pendingNext = -1;
        GameScreen.jumpTarget = -1;
        GameScreen.busy = GameScreen.jumpPending = GameScreen.pendingEnd = false;
        GameScreen.holdTimer = 0;
        // The item combinations are the room's 0xFF000020 block (GameUtil.parseBlock's areas), 4
        // words each: item, item, argument, script; a row for items -1, -1 names the default script.
        GameScreen.linkTable = GameScreen.areas;
        GameScreen.linkTableLength = 4 * GameScreen.areaCount;
        GameScreen.defaultLink = -1;
        for(int i = 0; i < GameScreen.linkTableLength; i += 4)
            if(GameScreen.linkTable[i] == -1) GameScreen.defaultLink = GameScreen.linkTable[i + 3];
    }

    /** Clears the room's idle-hint countdown, miss counter and hint pulse. */
    public static void loadTables()
    {
        GameScreen.timerCount = 0; GameScreen.tickCountValue = 0;
        GameScreen.fadeLevel = 0; GameScreen.fadePhase = 0; GameScreen.fadeAmount = 0;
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
    public static int renderCommand(int id, int x, int y, int dx, int dy, int mask, int best)
    {
        Actor p = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        for(int i = 0; i < p.childCount; i++)
        {
            Actor c = GameScreen.unitPool[GameUtil.indexOfActor(p.childIds[i])];
            if((c.flags & 1) == 0) continue;
            int ex = c.offsetX + (c.width >> 1) - x, ey = c.offsetY + (c.height >> 1) - y;
            int along = ex * dx + ey * dy, across = ex * dy - ey * dx;
            int score = -(along + 2 * (across < 0 ? -across : across));
            if(along > 0 && c.id != GameScreen.targetUnit && (c.flags & mask) == mask && score > best)
            { best = score; GameScreen.commandResult = c.id; }
            best = renderCommand(c.id, x - c.offsetX, y - c.offsetY, dx, dy, mask, best);
        }
        return best;
    }

    /** Puts arg in place of the placeholder "%n" of text, if it has one. */
    public static String formatText(String text, String arg, int n)
    {
        String k = "%" + n;
        int i = text.indexOf(k);
        return i < 0 ? text : text.substring(0, i) + arg + text.substring(i + k.length());
    }

    /** Opens the inventory bar (drawMenuPanel shows the new-item flash and the pair hint). */
    public static void showMenu()
    {
        GameScreen.hoverItem = -1;
        GameScreen.menuMode = 0;
        GameScreen.menuVisible = true;
        GameHelper.clearRange(0, 499);
    }

    /** Closes the open list or bar; the focused button stays. */
    public static void hideMenu()
    { GameScreen2.resetSelection(false); }

    /** True while the close-up view is open and not closing. */
    public static boolean isOpen()
    { return GameScreen.viewMode == 1 && GameScreen.pendingMode >= 0; }

    /** Restarts the idle-hint countdown once the close-up is left. */
    public static void refreshMenu()
    { GameScreen.timerCount = 0; }

    /**
     * From button start, stepping forward or back through 0..2, the first bar button shown:
     * 0 toolbar, 1 evidence list, 2 objects list (non-empty). -1 when none is.
     */
    public static int cycleChoice(int start, boolean forward)
    {
        for(int n = 0, i = start; n < 3; n++, i = (i + (forward ? 1 : 2)) % 3)
            if(i == 0 ? GameScreen.toolbarShown : i == 1 ? GameScreen2.getCount(0) + GameScreen2.getCount(1) > 0
                    : getItemColumnCount(0) + getItemColumnCount(1) > 0)
                return i;
        return -1;
    }

    /** Announces evidence id that is still to be found: the evidence button flashes. */
    public static void prepareItem(int id)
    {
        if(!isAvailable(id, 0)) return;
        GameScreen.evidenceHighlight = true;
        GameScreen.cursorTime = 0;
    }

    /** True when evidence id exists with this status. */
    public static boolean isAvailable(int id, int status)
    {
        int r = GameScreen2.findIndex(GameScreen.evidence, 3, id);
        return r >= 0 && (GameScreen.evidence[r * 3 + 1] & 0x1f) == status;
    }

    /**
     * Sets evidence id to status (optionally moved to the front) and rebuilds the built list. Then
     * the leads follow (rows [key, state, text, n1, n2, n3, n1 evidence ids, n2 evidence ids, ...]):
     * a hidden one (2) opens once one of its n2 is found, an open one (0) is done (1) once all its
     * n1 are.
     */
    public static void applyItem(int id, int status, boolean toFront)
    {
        if(GameUtil.moveEntryToFront(GameScreen.evidence, 3, id, status, toFront) && GameScreen.topicMap != -1)
        {
            while(isBusy());
            GameUtil.loadFont(GameScreen.topicMap);
        }
        int[] t = GameScreen.objectRecords;
        for(int r = 0; r < t.length; r += GameScreen.eventStride)
        {
            int key = t[r], s = t[r + 1] & 0x1f, n1 = t[r + 3], done = 0, seen = 0;
            for(int k = 0; k < n1 + t[r + 4]; k++)
                if(isAvailable(t[r + 6 + k], 1)) { if(k < n1) done++; else seen++; }
            if(s == 2 && seen > 0) GameScreen2.tryLoadSlot(key, s = 0);
            if(s == 0 && done == n1) GameScreen2.tryLoadSlot(key, 1);
        }
    }

    /** Opens menu n requested by a room script. */
    public static void enterDialog(int n)
    { GameHelper.pushMenu(n); }

    /** Ends the pair-hint particles. */
    public static void stopAnim()
    {
        for(int i = 3; i < 600; i += 4) GameScreen.particles[i] = 0;
    }

    /** True while a frame is being painted. */
    public static boolean isBusy()
    { return !GameScreen.frameDone; }

    /**
     * Frees every actor and rebuilds the pool with only the root, id 0 in unitPool[0] (176x220,
     * visible); the free list holds slots 1..249, slot 1 on top. Ids keep counting.
     */
    public static void beginPanel()
    {
        for(int i = 0; i < 250; i++)
        {
            GameScreen.unitPool[i].free = i != 0;
            GameScreen.unitPool[i].childCount = 0;
            if(i > 0) GameScreen.unitFlags[249 - i] = i;
        }
        Actor r = GameScreen.unitPool[0];
        r.id = 0; r.parent = -1; r.kind = 0; r.state = 0;
        r.offsetX = r.offsetY = 0; r.width = 176; r.height = 220;
        r.flags = 1; r.flagMask = 0; r.transform = null;
        GameScreen.freeCount = 249; GameScreen.actorCount = 1; GameScreen.effectCount = 0;
        GameScreen.dialogWindow = GameScreen.dialogChoice = GameScreen.targetUnit = -1;
    }

    /**
     * Fills dialogWindow with a list menu (types 0 and 5): a title tab (class 15), a body box
     * (class 14) and one focusable entry per visible item (class 2 = command 2 on item, labelled
     * with the item's string); the entry at currentId gets the focus.
     */
    public static void showDialogFor(int menu)
    {
        String title = GameScreen.strings[GameScreen.entryArg % 65448];
        int th = getLineHeight(1024), fh = GameScreen2.getFontHeight(1024);
        int tw = GameScreen2.getFont(1024).stringWidth(title) + 20;
        int w = tw <= 135 ? 146 : tw < 165 ? tw + 11 : 176;
        if(tw > w) tw = w;
        int h = GameScreen.entryCount * fh + 10, x = 176 - w >> 1, y = 220 - th - h >> 1;
        GameHelper.setLabel(GameUtil.createImageActor(15, GameScreen.dialogWindow, x + w - tw, y, tw, th, true), title);
        int body = GameUtil.createImageActor(14, GameScreen.dialogWindow, x, y + th, w, h, true);
        GameHelper.setLabel(body, title);
        int focus = -1;
        for(int k = 0; k < GameScreen.entryCount; k++)
        {
            int item = GameScreen.listIndices[k];
            Actor a = GameScreen.unitPool[GameUtil.indexOfActor(
                    GameUtil.createImageActor(2, body, 5, 5 + k * fh, w - 10, fh, true))];
            a.data[a.dataCount++] = item;
            a.flags |= 128;
            GameHelper.setLabel(a.id, GameScreen.strings[GameScreen.configShorts[181 + (item << 2) + 3] % 65448]);
            if(GameScreen.configShorts[181 + (item << 2)] == 3)
            {   // an option: the entry and a check box at its right toggle recordOptions[arg]
                int box = GameUtil.createImageActor(0, a.id, w - 24, fh - 9 >> 1, 9, 9, true);
                a.kind = GameScreen.unitPool[GameUtil.indexOfActor(box)].kind = 3;
                GameUtil.setCell(a.id, 0, GameScreen.configShorts[182 + (item << 2)]);
                GameUtil.setCell(box, 0, GameScreen.configShorts[182 + (item << 2)]);
            }
            if(k == 0 || k == GameScreen.currentId) focus = a.id;
        }
        focusItem(focus);
    }

    /** Sets transform word index (8.8 rates from 12 up) of an actor. */
    public static void setPanelAttr(int id, int index, int value)
    {
        Actor a = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        GameUtil.initTransform(a);
        a.transform[index] = value;
    }

    /**
     * Creates the window's focusable soft button under root, bottom right: command 11 (back)
     * when the menu can go back, else 12 (close) when first; returns its id, or -1 for none.
     */
    public static int createPanel(boolean first, boolean canGoBack)
    {
        if(!first && !canGoBack) return -1;
        int h = getLineHeight(1024);
        int id = GameUtil.createImageActor(canGoBack ? 11 : 12, 0, 136, 220 - h, 40, h, true);
        GameScreen.unitPool[GameUtil.indexOfActor(id)].flags |= 128;
        return id;
    }

    /**
     * Starts the intro of a new episode: the screen stays black with the episode title until the
     * fade is run on (pausedB, fadeOut, fadeStep).
     */
    public static void beginLevel()
    {
        GameScreen.episodeIntro = 1;
        GameScreen.fadeOut = true; GameScreen.fadeStep = 0;
        GameScreen.pausedB = true;
    }

    /**
     * Number v of catalog string col of an episode, as drawScreen reads it: strings[87 + v] =
     * layer 0 string configInts[68] + row * columns + col, columns = its string count per row.
     */
    public static int episodeTitleIndex(int episode, int col)
    {
        int n = GameScreen.catalogEntries.length >> 2, row = n - 1;
        while(row > 0 && GameScreen.catalogEntries[row << 2] != episode) row--;
        return GameScreen.configInts[68] - 87 + row * (GameScreen.configInts[80] / n) + col;
    }
}
