/*
 * Static helpers for the game's screens, all working on fields held in GameScreen: reading and
 * releasing data streams, record-store access, key and config lookups, a pooled tree of actors,
 * clipped recursive drawing, text layout into positioned blocks, and loading a scene from an
 * int-coded stream. A scene load runs from loadScene through loadEpisode into loadSceneData.
 * loadSceneData dispatches on marker words to parseScript, parseBlock, parseShapes and the lead
 * and evidence table builders, then rebuilds the menu layout, restores saved state and calls
 * saveProgress. Actors live in the fixed unitPool of 250 slots: createActor takes a slot from the
 * freeActorIds stack, and most later access by id goes through indexOfActor. drawTree narrows
 * GameScreen.clip* through setClip around each actor's children and restores it afterwards.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static and keeps its state in GameScreen fields, so every caller sees and
 * changes the same shared state.
 */
public class GameUtil
{
    /**
     * Steps the reader back by n, lets refill run, then moves forward by n again only when n bytes
     * fit before limit. The return value says whether that last move happened. On false the
     * position stays n bytes behind where refill left it.
     */
    public static boolean spend(ByteReader r, int n)
    {
        r.position -= n;
        r.refill();
        if(r.position + n <= r.limit)
        { r.position += n; return true; }
        return false;
    }

    /**
     * Closes a non-null reader and always returns null, so a caller can write field =
     * release(field) to close and clear in one step, as loadSection does after reading.
     */
    public static ByteReader release(ByteReader r)
    { if(r != null) r.close(); return null; }

    /**
     * imageBufferPos is the write cursor into imageBuffer and advances by len. The buffer must have
     * room for len more bytes.
     */
    public static void writeBytes(byte[] data, int len)
    {
        // Copies the first len bytes of data in order. A len of 0 or below copies nothing, and
        // data must hold at least len bytes.
        for(int i=0; i<len; i++)
            GameScreen.imageBuffer[GameScreen.imageBufferPos++] = data[i];
    }

    /**
     * Slots 0 to 2 null the icons from configShorts[53 + slot] up to, but not including,
     * configShorts[54 + slot]. Slot 3 and above instead hands slot - 3 to Canvas2.releaseLayer.
     * For slot 1 the cleared range runs from configShorts[54] to configShorts[55] - 1.
     */
    public static void clearTiles(int slot)
    {
        if(slot >= 3) { Canvas2.releaseLayer(slot - 3); return; }
        for(int i = GameScreen.configShorts[53 + slot]; i < GameScreen.configShorts[53 + (slot + 1)]; i++)
            GameScreen.icons[i] = null;
    }

    /**
     * Bit 0 wins over bit 3: mask 9 gives val >> 1, mask 8 gives val, and a mask with neither bit
     * set gives 0. The shift is arithmetic, so a val of -5 with bit 0 set gives -3.
     */
    public static int maskValue(int mask, int val)
    {
        if((mask & 1) != 0) return val >> 1;
        if((mask & 8) != 0) return val;
        return 0;
    }

    /**
     * The rectangle goes into GameScreen.clip* before it reaches the Graphics object, because
     * drawTree and saveViewport read the clip back from those fields, not from Graphics.
     */
    public static void setClip(int x, int y, int w, int h)
    {
        GameScreen.clipX = x; GameScreen.clipY = y;
        GameScreen.clipW = w; GameScreen.clipH = h;
        GameScreen.screenGraphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipW, GameScreen.clipH);
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist (it is opened
     * with create set to false), has no record 1, or throws for any other reason.
     */
    public static byte[] readRecord(String name)
    {
        RecordStore rs = null; byte[] data = null;
        try { rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
        } catch (Exception e) {}
        // The close has its own try, so a store that opened is still closed when the read failed.
        try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        return data;
    }

    /**
     * Any exception, including one for a missing store, is swallowed.
     */
    public static void deleteRecord(String name)
    { try { RecordStore.deleteRecordStore(name); } catch (Exception e) {} }

    /**
     * Sections 7 and up go to GameHelper.loadSlot(section - 7). Lower sections fill strings from
     * index configShorts[46 + section] up to configShorts[47 + section] - 1, reading from the
     * resource numbered configInts[section].
     */
    public static void loadSection(int section)
    {
        if(section >= 7)
        { GameHelper.loadSlot(section - 7); return; }
        // The first string of the range acts as the loaded marker: if it is non-null, the whole
        // section counts as loaded and nothing is read again.
        if(GameScreen.strings[GameScreen.configShorts[46 + section]] != null) return;
        try {
            // Any reader still held in dataReader is closed before the field is replaced.
            GameUtil.release(GameScreen.dataReader);
            GameScreen.dataReader = GameHelper.openResource("l", GameScreen.configInts[0 + section]);
            for(int i = GameScreen.configShorts[46 + section]; i < GameScreen.configShorts[46 + (section + 1)]; i++)
                GameScreen.strings[i] = GameScreen2.readString(GameScreen.dataReader);
            // If a read throws part way, the strings read so far stay set and the reader stays in
            // dataReader until the next load closes it.
            GameScreen.dataReader = GameUtil.release(GameScreen.dataReader);
        } catch (Exception e) {}
    }

    /**
     * A plain key below 0x10000 is looked up directly, and codes of 110 or more count as not held.
     * A packed key is true when any code in its list is held, so 0x30010 checks the codes in
     * configShorts[16], [17] and [18].
     */
    public static boolean isKeyHeld(int key)
    {
        if(key < 0x10000)
        { return key < 110 ? GameScreen.keyHeld[key] : false; }
        // high half holds the count, low half the start of the key list
        for(int i = 0; i < (key >> 16); i++)
        { int keyCode; if((keyCode = GameScreen.configShorts[(key & 0xFFFF) + i]) < 110 && GameScreen.keyHeld[keyCode]) return true; }
        // Also reached when no listed code is held or every listed code is 110 or above.
        return false;
    }

    /**
     * This uses the same packing as isKeyHeld: a count in the high half and a list start in the
     * low half. For example, 0x20005 tests configShorts[5] and configShorts[6].
     */
    public static boolean containsValue(int val, int test)
    {
        // Any test from 0 to 0xFFFF, and any negative test, is compared directly with val, since a
        // negative int is below 0x10000.
        if(test < 0x10000)
        { return val == test; }
        for(int i = 0; i < (test >> 16); i++)
            if(GameScreen.configShorts[(test & 0xFFFF) + i] == val) return true;
        return false;
    }

    /**
     * Hands one frame to the screen and blocks until it is drawn. It clears frameDone, requests a
     * repaint with pauseRequested set, and yields until frameDone becomes true again. If frameDone
     * is already false on entry, it returns at once without waiting.
     */
    public static void pauseAndWait()
    {
        if(!GameScreen.frameDone) return;
        GameScreen.frameDone = false;
        GameScreen.pauseRequested = true;
        GameScreen.activeScreen.requestRepaint();
        do { try { Thread.yield(); } catch (Exception e) {} } while(!GameScreen.frameDone);
        // pauseRequested is true only for the time this method spends waiting.
        GameScreen.pauseRequested = false;
    }

    /**
     * On the title screen only section 1 is loaded. Otherwise the menu stack is emptied and
     * rebuilt. With a game loaded, a queued menu is pushed once and cleared, or else menu 2 is
     * pushed. Without a loaded game, section 3 is loaded, the one-time catalog setup may run, menu
     * 0 is pushed, and a pending returnMenu goes above it.
     */
    public static void resetState()
    {
        if(GameScreen.titleScreen) { GameUtil.loadSection(1); return; }
        GameScreen.pendingFlag = false;
        GameScreen.menuStackTop = -1;
        if(GameScreen.gameLoaded)
        { if(GameScreen.queuedMenu != -1) { GameHelper.pushMenu(GameScreen.queuedMenu); GameScreen.queuedMenu = -1; return; }
            GameHelper.pushMenu(2); return; }
        GameUtil.loadSection(3);
        // hasSelection guards the one-time setup. The block sets it to true at its end, so later
        // calls skip it.
        if(!GameScreen.hasSelection && !GameScreen.hasSelection)
        { GameUtil.loadSection(2); GameScreen2.loadScreen(0); GameScreen2.initCatalog();
            // phase 2 and needsRedraw are set together with hasSelection, so they also change only
            // on the first pass.
            GameScreen.needsRedraw = true; GameScreen.phase = 2; GameScreen.hasSelection = true; }
        GameHelper.pushMenu(0);
        // returnMenu is reset to -1 once used, so it is pushed at most once.
        if(GameScreen.returnMenu != -1) { GameHelper.pushMenu(GameScreen.returnMenu); GameScreen.returnMenu = -1; }
    }

    /**
     * Returns the id of the index-th matching child, counting from 0, in the list for id, or -1
     * when fewer children match. Entries of -1 are skipped, and so are children whose word at
     * configShorts[181 + child * 4 + 2] equals 2. The list starts at configShorts[109 + start];
     * its length is at offset 2 and its entries begin at offset 3.
     */
    public static int findChild(int id, int index)
    {
        short start = GameScreen.configShorts[169 + id]; int matchCount = 0;
        // Entries run from offset 3 to offset 2 + length, so a length of 4 checks offsets 3, 4, 5
        // and 6.
        for(int i = 3; i < GameScreen.configShorts[109 + (start + 2)] + 3; i++)
        {
            short child;
            if((child = GameScreen.configShorts[109 + (start + i)]) != -1 &&
                    GameScreen.configShorts[181 + ((child << 2) + 2)] != 2)
            { if(matchCount == index) return child; matchCount++; }
        }
        return -1;
    }

    /**
     * Sets the menu state for the current top entry, using 0 when the stack is empty or nothing is
     * selected. It then pops one level, restores currentId from the cursor saved for the new top,
     * and resets GameScreen2's state. On an empty stack menuStackTop stays -1 and currentId
     * becomes 0.
     */
    public static void popState()
    {
        Canvas2.setMenuState((GameScreen.hasSelection && GameScreen.menuStackTop >= 0) ?
                GameScreen.menuStack[GameScreen.menuStackTop] : 0, 1, 0);
        if(GameScreen.menuStackTop >= 0) GameScreen.menuStackTop--;
        GameScreen.currentId = GameScreen.menuStackTop >= 0 ? GameScreen.menuCursors[GameScreen.menuStackTop] : 0;
        GameScreen2.resetState();
    }

    /**
     * The checks run in a fixed priority: -1 if not started, then 8 for game over, 11 for an open
     * menu, 14 for a loaded game, and 13 otherwise. Game over therefore wins even while a menu is
     * open.
     */
    public static int getMode()
    {
        if(!GameScreen.started) return -1;
        if(GameScreen.gameOver) return 8;
        if(GameScreen.menuStackTop >= 0) return 11;
        if(GameScreen.gameLoaded) return 14;
        return 13;
    }

    /**
     * Ids are handed out by a counter in createActor, so id % 250 is only a starting slot, and the
     * worst case scans all 250 slots. Free slots are skipped even if they still hold an old id.
     * Returns -1 when no live actor has the id; callers that index unitPool with the result need
     * the id to exist. For id 260 the search covers slots 10 down to 0, then 11 up to 249.
     */
    public static int indexOfActor(int id)
    {
        // search downwards from the hashed slot first, then upwards
        for(int i = id % 250; i >= 0; i--)
            if(!GameScreen.unitPool[i].free && GameScreen.unitPool[i].id == id) return i;
        for(int i = (id % 250) + 1; i < 250; i++)
            if(!GameScreen.unitPool[i].free && GameScreen.unitPool[i].id == id) return i;
        return -1;
    }

    /**
     * Canvas2.drawWidget gets the first chance to draw the actor. Only when it returns false does
     * actor.kind choose a built-in look. type 0 is the pass drawTree makes before the children and
     * type 1 the pass after them.
     */
    private static void drawActor(int id, int type, int x, int y, int w, int h)
    {
        if(!Canvas2.drawWidget(id, GameScreen.unitPool[GameUtil.indexOfActor(id)].data, type, x, y, w, h))
        {
            Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
            switch(actor.kind)
            {
                // Kind 1 is a gauge: a full-size background, then a bar Fonts.getGaugeLength(id,
                // 0) pixels wide from the left edge, in both passes.
                case 1:
                    GameScreen.screenGraphics.setColor(0xAAAAAA);
                    GameScreen.screenGraphics.fillRect(x, y, w, h);
                    GameScreen.screenGraphics.setColor(0xFFFFFF);
                    GameScreen.screenGraphics.fillRect(x, y, Fonts.getGaugeLength(id, 0), h);
                    return;
                case 2:
                    // Kind 2 draws the image given by GameScreen2.getObjectAttr(id, 0) at the
                    // top-left corner, only in the first pass.
                    if(type == 0) Canvas2.drawImage(GameScreen2.getObjectAttr(id, 0), x, y, Graphics.TOP | Graphics.LEFT, Fonts.getIconVariant(id));
                    break;
                // Kind 3 is a filled box with an outline. When GameHelper.hasFlag(id) is true,
                // both diagonals are added, making a cross from corner to corner.
                case 3:
                    GameScreen.screenGraphics.setColor(0x000000);
                    GameScreen.screenGraphics.fillRect(x, y, w, h);
                    GameScreen.screenGraphics.setColor(0xFFFFFF);
                    GameScreen.screenGraphics.drawRect(x, y, w, h);
                    if(GameHelper.hasFlag(id))
                    {
                        GameScreen.screenGraphics.drawLine(x, y, x + w, y + h);
                        GameScreen.screenGraphics.drawLine(x + w, y, x, y + h);
                    }
                    return;
                // Other kinds draw nothing when the widget call declines.
                default:
                    break;
            }
        }
    }

    /**
     * Copies Fonts.getSliderValue(id) into attribute 3 only when it differs from the current
     * value. colorSlots[0] receives the old value before mask 4194304 is applied, so it is already
     * set when applyObjectMask runs. Equal values change nothing and apply no mask.
     */
    public static void syncPalette(int id)
    {
        int cur = GameScreen2.getObjectAttr(id, 3);
        int target = Fonts.getSliderValue(id);
        if(cur != target)
        {
            GameUtil.setCell(id, 3, target);
            GameScreen.colorSlots[0] = cur;
            GameScreen2.applyObjectMask(id, 4194304);
        }
    }

    /**
     * Moves the actor toward the front of its parent's child list, past siblings whose depth is
     * not greater than its own, then repeats the same step for the parent and each ancestor up to
     * the root. With sibling depths 5, 3 and 2 and the actor of depth 4 at index 2, it stops
     * behind the 5, giving 5, 4, 3.
     */
    public static void sortChildren(int id)
    {
        while(true)
        {
            Actor actor;
            // A root actor, whose parent is -1, ends the walk.
            if((actor = GameScreen.unitPool[GameUtil.indexOfActor(id)]).parent == -1) return;
            Actor parentActor = GameScreen.unitPool[GameUtil.indexOfActor(actor.parent)];
            int from, to; from = to = -1;
            for(int i = 0; i < parentActor.childCount; i++)
                if(parentActor.childIds[i] == actor.id) { from = i; break; }
            for(int i = from; i >= 0; i--)
                if(i == 0 || GameScreen.unitPool[GameUtil.indexOfActor(parentActor.childIds[i - 1])].depth
                        > actor.depth)
                { to = i; break; }
            // Siblings between the target slot and the old slot shift one place back to open the
            // target slot; the list keeps its length.
            for(int i = from; i > to; i--) parentActor.childIds[i] = parentActor.childIds[i - 1];
            parentActor.childIds[to] = actor.id;
            if(actor.parent == -1) break;
            id = actor.parent;
        }
    }

    /**
     * Returns early when a transform exists, so earlier values survive. A new array of 37 ints
     * gets its defaults here. The x limits at 9 and 8 and the y limits at 11 and 10 start at the
     * widest int range, so setTransform clamps nothing until they are narrowed. Slots not named
     * here keep the 0 they get from allocation.
     */
    public static void initTransform(Actor actor)
    {
        if(actor.transform != null) return;
        actor.transform = new int[37];
        actor.transform[0] = actor.transform[1] = 0;
        actor.transform[2] = actor.transform[3] = 0;
        actor.transform[4] = actor.transform[5] = 0;
        actor.transform[6] = actor.transform[7] = 0;
        actor.transform[11] = actor.transform[9] = Integer.MIN_VALUE;
        actor.transform[10] = actor.transform[8] = Integer.MAX_VALUE;
        actor.transform[28] = actor.transform[29] = Integer.MIN_VALUE;
        actor.transform[12] = 1024;
        actor.transform[13] = 1024;
        actor.transform[32] = 0;
        actor.transform[33] = 0;
        actor.transform[14] = 256;
        actor.transform[15] = 256;
        actor.transform[16] = 256;
        actor.transform[17] = 256;
        actor.transform[18] = 256;
        actor.transform[19] = 1024;
        actor.transform[20] = 1024;
        actor.transform[21] = 0;
        actor.transform[22] = 256;
        actor.transform[23] = 256;
    }

    /**
     * false forces state 5. true clears state 5 back to 0 but leaves any other state alone, so
     * calling it with true on an actor in state 3 changes nothing.
     */
    public static void setFlag(int id, boolean val)
    {
        if(!val) { GameScreen2.setObjectState(id, 5); return; }
        if(GameUtil.getObjectState(id) == 5) GameScreen2.setObjectState(id, 0);
    }

    /**
     * Pops a free slot from the top of freeActorIds, marks it live and gives it a fresh id from
     * nextUnitId, so ids keep rising even when slots are reused. freeCount must be at least 1 on
     * entry.
     */
    public static Actor createActor(int id, int parent)
    {
        int index = GameScreen.freeActorIds[GameScreen.freeCount - 1];
        GameScreen.freeCount--;
        Actor actor;
        (actor = GameScreen.unitPool[index]).free = false;
        actor.id = GameScreen.nextUnitId++;
        actor.parent = parent;
        actor.data = null; actor.dataCount = 0;
        actor.attributes = null; actor.attributeCount = 0;
        // data was just set to null, so this always allocates through Fonts.growArray. The id
        // argument becomes data[0] with dataCount 1, which getCell(id, 0) later returns.
        if(actor.data == null || actor.dataCount >= actor.data.length)
            actor.data = Fonts.growArray(actor.data);
        actor.data[actor.dataCount] = id;
        actor.dataCount++;
        actor.kind = 0; actor.payload = null; actor.depth = 0;
        actor.height = 0; actor.width = 0;
        actor.offsetY = 0; actor.offsetX = 0;
        actor.tag = 0;
        actor.label = null;
        // 831 has bit 0 set, so drawTree visits the actor, but bit 6 is clear, so the actor draws
        // nothing of its own until a caller such as createImageActor sets it.
        actor.flags = 831;
        actor.flagMask = 12520575;
        actor.order = -1;
        actor.transform = null;
        actor.mode = 0;
        actor.childIds = null; actor.childCount = 0;
        // flagTimes starts as 24 zeros.
        actor.flagTimes = new int[24];
        GameScreen.actorCount++;
        actor.state = -1;
        GameScreen2.setObjectState(actor.id, 0);
        // The new child goes at the end of the parent's list and is not placed by depth here;
        // sortChildren does that. child is the same pool entry as actor, found again by its id.
        // The parent id must belong to a live actor.
        if(parent != -1)
        {
            Actor parentActor = GameScreen.unitPool[GameUtil.indexOfActor(parent)];
            Actor child = GameScreen.unitPool[GameUtil.indexOfActor(actor.id)];
            child.parent = parentActor.id;
            if(parentActor.childIds == null || parentActor.childCount >= parentActor.childIds.length)
                parentActor.childIds = Fonts.growArray(parentActor.childIds);
            parentActor.childIds[parentActor.childCount] = child.id;
            parentActor.childCount++;
        }
        // Mask 1024 is applied only after the actor is fully set up and linked to its parent.
        GameScreen2.applyObjectMask(actor.id, 1024);
        return actor;
    }

    /**
     * Returns -1 for the id -1 instead of searching the pool.
     */
    public static int getObjectState(int id)
    { return id == -1 ? -1 : GameScreen.unitPool[GameUtil.indexOfActor(id)].state; }

    /**
     * Returns 0 for the id -1, the value used for no actor.
     */
    public static int getWidth(int id)
    { if(id == -1) return 0; return
            GameScreen.unitPool[GameUtil.indexOfActor(id)].width; }

    /**
     * This sums offsetY up the whole chain of parents, adding the layer offset for each non-root
     * level.
     */
    public static int sumOffset(int id, int offset)
    {
        for(; id != -1; id = GameScreen.unitPool[GameUtil.indexOfActor(id)].parent)
        {
            Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
            // A root adds only its own offsetY. A child adds offsetY plus
            // GameHelper.queryOr(actor.id, Canvas2.getObjectBlendY(parent)). With offset 0, a
            // child at offsetY 5 under a root at offsetY 20 gives 25 plus that extra term.
            offset += actor.offsetY + ((actor.parent == -1) ? 0 :
                    GameHelper.queryOr(actor.id, Canvas2.getObjectBlendY(actor.parent)));
        }
        return offset;
    }

    /**
     * This grows attributes with zeros until index is in range, then stores the value. Cells that
     * already exist are not changed.
     */
    public static void setCell(int id, int index, int value)
    {
        // When index is at or past attributeCount, the loop appends index + 1 zeros whatever the
        // current count is. With 2 cells and index 3, the count becomes 6 and attributes[3] then
        // gets the value. When index is below the count, only the final store runs.
        if(GameScreen.unitPool[GameUtil.indexOfActor(id)].attributeCount <= index)
            for(int i = 0; i <= index; i++)
            {
                if(GameScreen.unitPool[GameUtil.indexOfActor(id)].attributes == null ||
                        GameScreen.unitPool[GameUtil.indexOfActor(id)].attributeCount >=
                                GameScreen.unitPool[GameUtil.indexOfActor(id)].attributes.length)
                    GameScreen.unitPool[GameUtil.indexOfActor(id)].attributes =
                            Fonts.growArray(GameScreen.unitPool[GameUtil.indexOfActor(id)].attributes);
                GameScreen.unitPool[GameUtil.indexOfActor(id)].attributes
                        [GameScreen.unitPool[GameUtil.indexOfActor(id)].attributeCount] = 0;
                GameScreen.unitPool[GameUtil.indexOfActor(id)].attributeCount++;
            }
        GameScreen.unitPool[GameUtil.indexOfActor(id)].attributes[index] = value;
    }

    public static int getCell(int id, int index)
    {
        // Reads data, not attributes. A null data array, or an index at or past dataCount, reads
        // as 0.
        return (GameScreen.unitPool[GameUtil.indexOfActor(id)].data != null &&
                GameScreen.unitPool[GameUtil.indexOfActor(id)].dataCount > index) ?
                GameScreen.unitPool[GameUtil.indexOfActor(id)].data[index] : 0;
    }

    /**
     * Draws an actor and its subtree in two passes: the actor's first pass, then its children
     * clipped to its box, then the actor's second pass over them. An actor without flag bit 0 is
     * skipped together with all of its children. Bit 6 only decides whether the actor draws
     * itself.
     */
    public static void drawTree(Actor actor)
    {
        if((actor.flags & (1 << 0)) == 0) return;
        // The clip on entry is kept so it can be restored after the children, because every
        // recursive call narrows the shared clip fields.
        int oldClipX = GameScreen.clipX, oldClipY = GameScreen.clipY,
                oldClipW = GameScreen.clipW, oldClipH = GameScreen.clipH;
        // y comes from sumOffset, which adds offsets up the parent chain, so the box is placed in
        // screen coordinates rather than relative to the parent.
        int x = GameScreen2.computeChainOffset(actor.id, 0),
                y = GameUtil.sumOffset(actor.id, 0);
        if((actor.flags & (1 << 6)) != 0)
        {
            if(actor.kind != 0)
                drawActor(actor.id, 0, x, y, actor.width, actor.height);
            else Canvas2.drawWidget(actor.id, actor.data, 0, x, y, actor.width, actor.height);
        }
        int x1 = x, y1 = y, x2, y2;
        // The +1 keeps the right and bottom edges of drawRect(x, y, w, h), which lie at x + w and
        // y + h, inside the child clip.
        x2 = x + actor.width + 1; y2 = y + actor.height + 1;
        int clipLeft = GameScreen.clipX, clipTop = GameScreen.clipY,
                clipRight = clipLeft + GameScreen.clipW, clipBottom = clipTop + GameScreen.clipH;
        // Intersecting with the current clip stops a child box from widening a clip set by an
        // ancestor. When the two rectangles do not overlap, the width or height comes out zero or
        // negative.
        if(x1 < clipLeft) x1 = clipLeft; if(x2 > clipRight) x2 = clipRight;
        if(y1 < clipTop) y1 = clipTop; if(y2 > clipBottom) y2 = clipBottom;
        GameUtil.setClip(x1, y1, x2 - x1, y2 - y1);
        // Children are drawn from the last index to the first, through Canvas2.childIndex, so the
        // child at index 0 is painted last and covers the others where they overlap.
        for(int i = actor.childCount - 1; i >= 0; i--)
            GameUtil.drawTree(GameScreen.unitPool[Canvas2.childIndex(actor, i)]);
        // The clip goes back to the one on entry before the second pass, so the actor's closing
        // draw is not limited to its own box.
        GameUtil.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        if((actor.flags & (1 << 6)) != 0)
        {
            if(actor.kind != 0)
                drawActor(actor.id, 1, x, y, actor.width, actor.height);
            else Canvas2.drawWidget(actor.id, actor.data, 1, x, y, actor.width, actor.height);
        }
    }

    /**
     * Shifts the actor relative to its parent. Because sumOffset adds each ancestor's offsetY,
     * every descendant's y moves with it.
     */
    public static void addOffset(int id, int x, int y)
    {
        Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        actor.offsetX += x; actor.offsetY += y;
    }

    /**
     * Creates an actor under parent, places and sizes it, and sets flag bit 6 so drawTree draws
     * it. Returns the new actor's id, not its pool slot.
     */
    public static int createImageActor(int id, int parent, int x, int y, int w, int h,
                                        boolean animated)
    {
        Actor actor = GameUtil.createActor(id, parent);
        actor.offsetX = x; actor.offsetY = y;
        actor.width = w; actor.height = h;
        actor.flags |= (1 << 6);
        return actor.id;
    }

    /**
     * Integer.MIN_VALUE for x or y leaves that axis alone. Each other axis is clamped to its
     * limits, then stored shifted left by 8 in both its current and its second slot, so x = 3
     * stores 768, and slot 28 or 29 is reset to Integer.MIN_VALUE. transform must already exist,
     * which initTransform provides.
     */
    public static void setTransform(int id, int x, int y)
    {
        Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        if(x != Integer.MIN_VALUE)
        {
            // The lower limit is applied first, so if the limits cross, the upper limit decides
            // the result.
            if(x < actor.transform[9]) x = actor.transform[9];
            if(x > actor.transform[8]) x = actor.transform[8];
            actor.transform[2] = actor.transform[0] = (x << 8);
            actor.transform[28] = Integer.MIN_VALUE;
        }
        if(y != Integer.MIN_VALUE)
        {
            if(y < actor.transform[11]) y = actor.transform[11];
            if(y > actor.transform[10]) y = actor.transform[10];
            actor.transform[3] = actor.transform[1] = (y << 8);
            actor.transform[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * pendingScrollX always takes x; scrollX changes at once only when apply is true.
     */
    public static void setScrollX(int x, boolean apply)
    {
        if(apply) GameScreen.scrollX = x;
        GameScreen.pendingScrollX = x;
    }

    // Splits text into blocks of six shorts (start, length, x, y, width, height)
    // and records the y offset of every line.
    public static void layoutText(int id, int font, String text,
                                  int maxWidth, int maxHeight,
                                  boolean remember,
                                  boolean center)
    {
        GameScreen.pageStartLine = 0;
        GameScreen.lineCount = 0;
        // mark starts the current 250 ms slice, measured against the clock inside the loop.
        int mark = (int)System.currentTimeMillis();
        GameScreen.textDone = false;
        // With remember set, the arguments are kept in the savedText fields for later use;
        // layoutText itself never reads them back.
        if(remember)
        {
            GameScreen.savedTextId = id; GameScreen.savedTextFont = font;
            GameScreen.savedTextMaxWidth = maxWidth; GameScreen.savedTextMaxHeight = maxHeight;
            GameScreen.savedText = text; GameScreen.savedTextCentered = center;
        }
        GameScreen.currentLayoutId = id;
        GameScreen.currentText = null;
        GameScreen.currentText = text;
        GameScreen.pageHeight = maxHeight;
        GameScreen.blockCount = 0;
        GameScreen.firstVisibleLine = 0;
        GameScreen.textWidth = 0;
        GameScreen.highlightLine = -1;
        int blockCursor = 0;
        int pos = 0;
        int y = 0;
        int fontHeight = GameScreen2.getFontHeight(font);
        int spaceWidth = Canvas2.measureWidth(font, " ");
        int lineHeight = 0;
        // mode is the alignment of the current segment, in the 0, 1, 2 scheme the control codes
        // below use; centred text starts in mode 2.
        int mode = center ? 2 : 0;
        // lineOffsets[n] is the y where line n starts, so lineOffsets[line] is written each time a
        // line ends and the last entry is the bottom of the text.
        GameScreen.lineOffsets[0] = 0;
        int line = 1;
        int x = 0;
        int right = maxWidth;
        int wordWidth = 0;
        // alignedBlock and shiftedBlock are cursors into blockData marking how far vertical
        // centring and horizontal shifting have been done. segmentStart and segmentEnd bound the
        // current aligned segment on the line.
        int alignedBlock = 0;
        int modeChange = 0;
        int shiftedBlock = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextMode = mode;
        int length = text.length();
        while(pos < length)
        {
            // After every 250 ms of layout, unless a loaded game is suspended, the busy flag is
            // set and one frame is drawn through pauseAndWait, so long texts keep the screen
            // updating.
            if((!GameScreen.gameLoaded || !GameScreen.suspended && GameScreen.gameLoaded)
                    && (int)(System.currentTimeMillis() - mark) > 250)
            {
                GameScreen.showBusy = true;
                GameUtil.pauseAndWait();
                mark = (int)System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            int newLine = 0;
            switch(c)
            {
                case '\n':
                    newLine = 1;
                    break;
                case '\u0013':
                case '\u001b':
                {
                    // inline icon: decimal number terminated by ':'
                    int icon = 0;
                    for(; text.charAt(pos) != ':'; pos++)
                        icon = icon * 10 + (text.charAt(pos) - 48);
                    pos++;
                    if(c == '\u001b')
                    { GameScreen.blockData[blockCursor++] = (short)-(icon + 1 + 16383); break; }
                    GameScreen.blockData[blockCursor++] = (short)-(icon + 1);
                    font = 1024;
                    spaceWidth = Canvas2.measureWidth(1024, " ");
                    fontHeight = GameScreen2.getFontHeight(1024);
                    // If nothing has been placed on the segment yet, the line height starts from
                    // the new font's height.
                    if(x == segmentStart) lineHeight = fontHeight;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment switch: 0 left, 1 right, 2 centre
                    modeChange = 1;
                    nextMode = c - 20;
                    // Leaving centred text, or leaving right alignment for left when center is
                    // set, ends the line if the segment already has content.
                    if(center && mode == 1 && nextMode == 0 && x > segmentStart) newLine = 1;
                    if(mode == 2 && nextMode != 2 && x > segmentStart) newLine = 1;
                    break;
                case ' ':
                    // A space adds width only after something is on the segment, and a run of
                    // spaces collapses to one space width.
                    if(x > segmentStart) x += spaceWidth;
                    for(; pos < length && text.charAt(pos) == ' '; pos++);
                    break;
                default:
                {
                    // Steps back so the scan starts at the word's first character. A block can
                    // hold several words: the run from first is extended at each space while it
                    // still fits in spaceLeft. It ends at a non-space break character, at the end
                    // of the text, or at the last break that fitted.
                    pos--;
                    int first = pos;
                    int lastBreakPos = -1;
                    int spaceLeft = right - x;
                    int lineFlag = 0;
                    for(; pos <= length; pos++)
                    {
                        int ch;
                        if((ch = pos == length ? -1 : (int)text.charAt(pos)) == 32 || ch == 10 || ch == 9
                                || ch >= 19 && ch <= 28 || ch == -1)
                        {
                            int width;
                            if((width = Canvas2.measureWidth(font, text.substring(first, pos))) > spaceLeft)
                            {
                                // Falling back to the last fitting break keeps words whole.
                                // lineFlag asks for a line break after this block when the
                                // overflow came at a space and the text past the last fit is
                                // narrower than maxWidth.
                                if(lastBreakPos >= 0)
                                {
                                    pos = lastBreakPos;
                                    if(ch == 32 && width - wordWidth < maxWidth) lineFlag = 1;
                                    break;
                                }
                                // The word does not fit the rest of a line that already has
                                // content, but it would fit an empty line. Nothing is placed and
                                // the line breaks, and pos goes back to first so the word is
                                // scanned again on the next line.
                                if(spaceLeft < maxWidth && width < maxWidth)
                                { pos = first; newLine = 1; break; }
                                // word wider than a line: cut it where it fits
                                pos = first + 1;
                                int fit;
                                int lastWidth = fit = Canvas2.measureWidth(font, text.substring(first, pos));
                                // The cut grows by one character until its width reaches
                                // spaceLeft. The decrement below then steps back one, so the part
                                // kept is the longest prefix that fits and wordWidth holds its
                                // width.
                                for(; fit < spaceLeft; fit = Canvas2.measureWidth(font, text.substring(first, pos)))
                                { pos++; lastWidth = fit; }
                                wordWidth = lastWidth;
                                // If not even one character fits, the line breaks when that
                                // character would fit an empty line. Otherwise one character is
                                // placed anyway, so the layout always advances.
                                if(first == --pos)
                                {
                                    if(fit < maxWidth) { newLine = 1; break; }
                                    pos++;
                                    wordWidth = Canvas2.measureWidth(font, text.substring(first, pos));
                                }
                                break;
                            }
                            // This break fits, so it becomes the fallback point before the scan
                            // tries to add the next word.
                            lastBreakPos = pos;
                            wordWidth = width;
                            // A non-space break ends the block here. Trailing spaces are trimmed
                            // and the width is measured again, so "ab  " ending at a newline gives
                            // a block of "ab", and the spaces are then handled by the space case.
                            if(ch != 32)
                            {
                                for(; text.charAt(pos - 1) == ' '; pos--);
                                wordWidth = pos > first ? Canvas2.measureWidth(font, text.substring(first, pos)) : 0;
                                break;
                            }
                        }
                    }
                    // y here is the line top; when the line ends, each block is moved down by half
                    // its spare height.
                    if(newLine == 0)
                    {
                        int blockX = x;
                        segmentEnd = x += wordWidth;
                        GameScreen.blockData[blockCursor++] = (short)first;
                        GameScreen.blockData[blockCursor++] = (short)(pos - first);
                        GameScreen.blockData[blockCursor++] = (short)blockX;
                        GameScreen.blockData[blockCursor++] = (short)y;
                        GameScreen.blockData[blockCursor++] = (short)wordWidth;
                        GameScreen.blockData[blockCursor++] = (short)fontHeight;
                        if(lineFlag != 0) newLine = 1;
                        if(lineHeight < fontHeight) lineHeight = fontHeight;
                    }
                    break;
                }
            }
            // Reaching the end of the text always closes the last line, so its blocks are aligned
            // and its bottom is recorded.
            if(pos == length) newLine = 1;
            if(modeChange != 0 || newLine != 0)
            {
                if(GameScreen.textWidth < x)
                    GameScreen.textWidth = x;
                // Right and centred segments are shifted once they end. shift is the space between
                // segmentEnd and right, halved and rounded up for centring: with right 100 and
                // segmentEnd 61, centring shifts by 20 and right alignment by 39.
                if(mode != 0)
                {
                    int shift = right - segmentEnd;
                    if(mode == 2) shift = (shift + 1) / 2;
                    // Negative words are one-short icon markers and are stepped over singly; text
                    // blocks step by six and get the shift added to their x.
                    while(shiftedBlock < blockCursor)
                    {
                        if(GameScreen.blockData[shiftedBlock] >= 0)
                        {
                            GameScreen.blockData[shiftedBlock + 2] += shift;
                            shiftedBlock += 6;
                            continue;
                        }
                        shiftedBlock++;
                    }
                    // After a right-aligned segment, x returns to segmentStart and right is pulled
                    // in to segmentStart + shift, so later text on the line must fit to the left
                    // of the right-aligned part.
                    if(mode == 1)
                    {
                        GameScreen.textWidth = right;
                        x = segmentStart;
                        right = segmentStart + shift;
                    }
                    else if(nextMode == 1) x = segmentEnd;
                    else
                    {
                        x = segmentStart;
                        right -= segmentEnd;
                    }
                }
                else shiftedBlock = blockCursor;
                segmentStart = x;
                modeChange = 0;
                mode = nextMode;
            }
            if(newLine != 0)
            {
                // centre each block vertically within the line
                while(alignedBlock < blockCursor)
                {
                    if(GameScreen.blockData[alignedBlock] >= 0)
                    {
                        // Each block moves down by half the gap between the line height and its
                        // own height, so an 8-high block on a 12-high line moves down 2.
                        GameScreen.blockData[alignedBlock + 3] += (lineHeight - GameScreen.blockData[alignedBlock + 5]) / 2;
                        alignedBlock += 6;
                        continue;
                    }
                    alignedBlock++;
                }
                y += lineHeight;
                // The next line's height starts at the current font height, so an empty line still
                // advances by one font height.
                lineHeight = fontHeight;
                x = 0;
                right = maxWidth;
                segmentStart = 0;
                segmentEnd = 0;
                GameScreen.lineOffsets[line] = (short)y;
                line++;
            }
        }
        // textHeight is the bottom of the last line, and lineCount is one more than the number of
        // lines, because lineOffsets also holds that bottom.
        GameScreen.textHeight = y;
        GameScreen.blockCount = blockCursor;
        GameScreen.lineCount = line;
        // Walks back from the end to the earliest line top from which the rest of the text fits in
        // maxHeight, and keeps one more than its index. With offsets 0, 10, 20, 30 and maxHeight
        // 15, top 20 fits and top 10 does not, so firstVisibleLine is 3. When all the text fits,
        // it ends at 1.
        while(line > 1)
        {
            line--;
            if(GameScreen.lineOffsets[GameScreen.lineCount - 1] - GameScreen.lineOffsets[line - 1] > maxHeight)
            { line++; break; }
        }
        GameScreen.firstVisibleLine = line;
        GameScreen.textDone = true;
        GameScreen.showBusy = false;
    }

    public static void drawWrappedText(int id, String text, int x, int y,
                                       int width, int height, int padX,
                                       int padY, int style, boolean hasBorder)
    {
        // innerW and innerH are the box less padding on both sides; layout wraps at innerW - 2 in
        // font 1024, centred, with remember set.
        int innerH = height - (padY << 1);
        int innerW = width - (padX << 1);
        GameUtil.layoutText(-1, 1024, text, innerW - 2, innerH, true, true);
        // At least one line per page, even when the box is shorter than one font line.
        if((GameScreen.linesPerPage = innerH / GameScreen2.getFontHeight(1024)) < 1)
            GameScreen.linesPerPage = 1;
        GameScreen.pageCount = 1;
        // A new page starts when a line's bottom is pageHeight or more below the current page
        // start. The page then begins at i - 1, the line that crossed, and pageStartLine serves
        // only as a scratch start until it is reset at the end.
        for(int i = 1; i < GameScreen.lineCount; i++)
            if(GameScreen.lineOffsets[i] - GameScreen.lineOffsets[GameScreen.pageStartLine] >= GameScreen.pageHeight)
            {
                GameScreen.pageStartLine = i - 1;
                GameScreen.pageCount++;
            }
        // With the example firstVisibleLine of 3, scrollMax is 2.
        GameScreen.scrollMax = GameScreen.firstVisibleLine - 1;
        GameScreen.boxX = x + padX; GameScreen.boxY = y + padY;
        GameScreen.boxW = width - (padX << 1);
        GameScreen.boxH = height - (padY << 1);
        GameScreen.textX = GameScreen.boxX; GameScreen.textY = GameScreen.boxY; int contentHeight;
        // Text shorter than the box is centred vertically. >> binds more loosely than -, so the
        // whole difference is halved.
        if((contentHeight = GameScreen.textHeight) < GameScreen.boxH)
            GameScreen.textY += GameScreen.boxH - contentHeight >> 1;
        // A single page shrinks the box to the text height, keeping it centred. The box is then
        // narrowed to the text width the same way, and the padding is added back around it. For
        // width 120, padX 4 and textWidth 80, spare is 32, so boxX moves right by 16, boxW becomes
        // 80 and then 88 with padding.
        if(GameScreen.pageCount == 1)
        {
            int spare = height - (padY << 1) - contentHeight;
            GameScreen.boxY += spare >> 1;
            GameScreen.boxH -= spare;
        }
        int spare = width - (padX << 1) - GameScreen.textWidth;
        GameScreen.boxX += spare >> 1; GameScreen.boxW -= spare;
        GameScreen.boxX -= padX; GameScreen.boxY -= padY;
        GameScreen.boxW += (padX << 1); GameScreen.boxH += (padY << 1);
        GameScreen.textFont = 1024;
        GameScreen.pageStartLine = 0;
    }

    public static int loadEpisode(int index, String file)
    {
        // The first call builds the 12 layer entries, the list of 26 accepted names, sprite size
        // tables set to -1 for unknown, and the pending slot arrays. resourcesLoaded keeps this
        // from running again.
        if(!GameScreen.resourcesLoaded)
        {
            GameScreen.layers = new CacheEntry[12];
            for(int i = 0; i < 12; i++)
            { GameScreen.layers[i] = new CacheEntry(); GameScreen.layers[i].name = ""; }
            GameScreen.episodeNames = new String[26];
            GameScreen.episodeNames[0] = "0_CATALOG"; GameScreen.episodeNames[1] = "1_EPISODE2";
            GameScreen.episodeNames[2] = "2_EPISODE2"; GameScreen.episodeNames[3] = "3_EPISODE2";
            GameScreen.episodeNames[4] = "4_EPISODE2"; GameScreen.episodeNames[5] = "5_EPISODE2";
            GameScreen.episodeNames[6] = "6_EPISODE2"; GameScreen.episodeNames[7] = "7_EPISODE2";
            GameScreen.episodeNames[8] = "8_EPISODE2"; GameScreen.episodeNames[9] = "9_EPISODE2";
            GameScreen.episodeNames[10] = "10_EPISODE2_SCENE1"; GameScreen.episodeNames[11] = "10_EPISODE2_SCENE2";
            GameScreen.episodeNames[12] = "10_EPISODE2_SCENE3"; GameScreen.episodeNames[13] = "10_EPISODE2_SCENE4";
            GameScreen.episodeNames[14] = "10_EPISODE2_SCENE5"; GameScreen.episodeNames[15] = "10_EPISODE2_SCENE6";
            GameScreen.episodeNames[16] = "10_EPISODE2_SCENE7"; GameScreen.episodeNames[17] = "10_EPISODE2_SCENE8";
            GameScreen.episodeNames[18] = "10_EPISODE2_SCENE9"; GameScreen.episodeNames[19] = "10_EPISODE2_SCENE10";
            GameScreen.episodeNames[20] = "10_EPISODE2_SCENE11"; GameScreen.episodeNames[21] = "10_EPISODE2_SCENE12";
            GameScreen.episodeNames[22] = "10_EPISODE2_SCENE13"; GameScreen.episodeNames[23] = "10_EPISODE2_SCENE14";
            GameScreen.episodeNames[24] = "10_EPISODE2_SCENE15"; GameScreen.episodeNames[25] = "11_R";
            GameScreen.spriteWidths = new int[290];
            GameScreen.spriteHeights = new int[290];
            for(int i = 0; i < 290; i++)
            { GameScreen.spriteWidths[i] = -1; GameScreen.spriteHeights[i] = -1; }
            GameScreen.pendingSlots = new int[9]; GameScreen.pendingValues = new int[9];
            for(int i = 0; i < 9; i++) { GameScreen.pendingValues[i] = 0; GameScreen.pendingSlots[i] = 0; }
            GameScreen.resourcesLoaded = true;
            GameScreen.cachedEpisode = null;
        }
        String upper = file.toUpperCase();
        // The key is the index, an underscore and the upper-cased name, so index 10 with
        // "Episode2_Scene3" gives "10_EPISODE2_SCENE3". Only names in episodeNames are accepted.
        String key = new StringBuffer().append("").append(index).append("_").append(upper).toString().toUpperCase();
        boolean found = false;
        for(int i = 0; i < GameScreen.episodeNames.length; i++)
            if(GameScreen.episodeNames[i].equals(key))
            { found = true; break; }
        // An unknown name returns -103 without touching any layer.
        if(found == false)
            return -103;
        // index must be below 12, the number of layer entries, and the layer stores the name
        // without its index prefix. When configInts[116 + index * 4] is non-zero, the layer's
        // record directory is loaded now. Either way -100 is returned, the value loadScene checks
        // for before reading the scene.
        GameScreen.layers[index].name = upper;
        if(GameScreen.configInts[116 + (index << 2)] != 0)
            Canvas2.loadRecordDirectory(index);
        return -100;
    }

    public static void clearRecordRange(int id)
    {
        // Clears configInts[id + 80] strings starting at configInts[id + 68], wrapping the index
        // modulo 65448. With start 65447 and count 2, strings 65447 and 0 are cleared; a count of
        // 0 or below clears nothing.
        if(GameScreen.configInts[id + 80] > 0)
        {
            for(int i = 0; i < GameScreen.configInts[id + 80]; i++)
            {
                int index = (GameScreen.configInts[id + 68] + i) % 65448;
                GameScreen.strings[index] = null;
            }
        }
    }

    /**
     * Copies the shared clip into the savedClip fields; drawOption does this before it narrows the
     * clip.
     */
    public static void saveViewport()
    { GameScreen.savedClipX = GameScreen.clipX; GameScreen.savedClipY = GameScreen.clipY;
        GameScreen.savedClipW = GameScreen.clipW; GameScreen.savedClipH = GameScreen.clipH; }

    /**
     * Only codes 0x0F and 0x10 count as special.
     */
    public static boolean isSpecialKey(int code) { switch(code)
    { case 0x0F: case 0x10: return true; default: return false; } }

    /**
     * map holds rows of width ints. When GameScreen2.findIndex finds key in row r, the low 5 bits
     * of the row's second word are replaced by shift. With syncLinks the row is then swapped
     * upward one row at a time until it becomes row 0, with the rows above it each moving down
     * one. When key is absent it returns false and changes nothing.
     */
    public static boolean moveEntryToFront(int[] map, int width, int key, int shift, boolean syncLinks)
    {
        int idx;
        if((idx = GameScreen2.findIndex(map, width, key)) != -1)
        {
            int row = idx;
            // The high bits are kept and shift is ORed in, so a word of 101 with shift 3 becomes
            // 96 | 3 = 99. Bits of shift above the low five would mix into the kept high bits.
            idx *= width; map[idx + 1] = shift | ((map[idx + 1]
                    >> 5) << 5);
            if(syncLinks)
            { for(int i = row - 1; i >= 0; i--)
            { idx -= width; for(int j = 0; j < width; j++)
            { int temp = map[idx + j]; map[idx + j] = map[idx + width + j];
                map[idx + width + j] = temp; } } }
            return true;
        } return false;
    }

    /**
     * Stores the scene number, and for a non-zero scene the episode, in recordOptions and saves
     * them. Scene 0 stops after the options. For a non-zero scene, mode 2 writes object and cursor
     * state to record "nciHid" and mode 4 saves its state plus, with a dialog, the script position
     * to "nciDia". Then the catalog, inventory, events and leads are saved.
     */
    public static void saveProgress()
    {
        GameScreen.recordOptions[1] = (byte)
                GameScreen.sceneNumber;
        if(GameScreen.sceneNumber == 0)
        {
            Canvas2.saveOptions();
            return;
        }
        GameScreen.recordOptions[2] = (byte)
                GameScreen.currentEpisode;
        Canvas2.saveOptions();
        switch(GameScreen.screenMode)
        {
            case 2:
            {
                int offset = 0;
                try
                {
                    GameScreen.saveBuffer = new ByteArrayOutputStream();
                    GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
                    // Entries have different sizes by type, so nextEntryOffset steps to the next
                    // one. Type 0 also saves word 13 and type 2 word 14; types 1 and 3 add no
                    // byte.
                    for(int i = 0; i < GameScreen.objectCount; i++)
                    {
                        // writeByte keeps only the low 8 bits of each value; writeInt keeps word
                        // 12 whole.
                        GameScreen.saveStream.writeByte(GameScreen.objectTable[offset + 8]);
                        GameScreen.saveStream.writeByte(GameScreen.objectTable[offset + 9]);
                        GameScreen.saveStream.writeByte(GameScreen.objectTable[offset + 10]);
                        GameScreen.saveStream.writeInt(GameScreen.objectTable[offset + 12]);
                        if(GameScreen.objectTable[offset] == 0)
                            GameScreen.saveStream.writeByte(GameScreen.objectTable[offset + 13]);
                        else if(GameScreen.objectTable[offset] == 2)
                            GameScreen.saveStream.writeByte(GameScreen.objectTable[offset + 14]);
                        offset = GameUtil.nextEntryOffset(offset);
                    }
                    for(int i = 0; i < GameScreen.scriptCount; i++)
                        GameScreen.saveStream.writeByte(GameScreen.scriptMarks[(i << 1) + 1]);
                    // The order of these writes is the record layout, so whatever reads "nciHid"
                    // must read the fields back in the same order.
                    GameScreen.saveStream.writeByte(GameScreen.searchCount);
                    GameScreen.saveStream.writeByte(GameScreen.lastScript);
                    GameScreen.saveStream.writeByte(GameScreen.currentRoom);
                    GameScreen.saveStream.writeByte(GameScreen.cursorObject);
                    GameScreen.saveStream.writeByte(GameScreen.cursorAction);
                    GameScreen.saveStream.writeByte(GameScreen.selectedObject);
                    GameScreen.saveStream.writeByte(GameScreen.heldItem);
                    GameScreen.saveStream.writeByte(GameScreen.lastItem);
                    GameScreen.saveStream.writeByte(GameScreen.usedItem);
                    GameScreen.saveStream.writeByte(GameScreen.targetObject);
                    GameScreen.saveStream.writeByte(GameScreen.targetAction);
                    GameScreen.saveStream.writeByte(GameScreen.examinedObject);
                }
                catch(Exception ioe)
                {}
                // If a write throws, the exception is swallowed and the bytes written before it
                // are still saved.
                byte[] data = GameScreen.saveBuffer.toByteArray();
                GameScreen.saveBuffer = null;
                GameScreen.saveStream = null;
                GameScreen2.saveRecord("nciHid", data);
            }
            break;
            case 4:
            {
                // GameHelper.saveState runs for every mode 4 scene; the script position is added
                // only when a dialog exists.
                GameHelper.saveState();
                if(GameScreen.hasDialog)
                {
                    try
                    {
                        GameScreen.saveBuffer = new ByteArrayOutputStream();
                        GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
                        GameScreen.saveStream.writeInt(GameScreen.scriptOffset);
                        GameScreen.saveStream.writeInt(GameScreen.scriptProceed);
                        GameScreen.saveStream.writeBoolean(GameScreen.scriptFlag);
                        GameScreen.saveStream.writeBoolean(GameScreen.scriptResume);
                    }
                    catch(Exception ioe)
                    {}
                    byte[] data = GameScreen.saveBuffer.toByteArray();
                    GameScreen.saveBuffer = null;
                    GameScreen.saveStream = null;
                    GameScreen2.saveRecord("nciDia", data);
                }
                break;
            }
            default: break;
        }
        Canvas2.saveCatalog();
        Fonts.saveInventory();
        GameHelper.saveEvents();
        GameHelper.saveLeads();
    }

    /**
     * Lowers the rating, recordOptions[3], by one; it stops at 0.
     */
    public static void lowerRating(int ignored)
    {
        GameScreen.recordOptions[3]--;
        if(GameScreen.recordOptions[3] < 0)
            GameScreen.recordOptions[3] = 0;
    }

    /**
     * min is checked first, so when min is above max, values below min give min and all other
     * values give max.
     */
    public static int clamp(int value, int min, int max) { return value < min ? min : (value > max ? max : value); }

    /**
     * Keeps the background view inside a 176 by 209 area, where negative viewX and viewY shift the
     * background left and up. When bgW and bgH are both negative there is no background and the
     * view resets to 0. init first puts the background anchor at (88, 110).
     */
    public static void clampScroll(boolean init)
    {
        if(GameScreen.bgW < 0 && GameScreen.bgH < 0)
        { GameScreen.viewX = 0; GameScreen.viewY = 0; return; }
        if(init) { GameScreen.viewX = 88 - GameScreen.bgAnchorX;
            GameScreen.viewY = 110 - GameScreen.bgAnchorY; }
        int minXOffset = 176 - GameScreen.bgW,
                minYOffset = 209 - GameScreen.bgH;
        // A background narrower than 176 is centred, so bgW 100 gives viewX 38. A wider one is
        // kept between 176 - bgW and 0, so its edges never come inside the area.
        if(176 > GameScreen.bgW)
            GameScreen.viewX = 176 - GameScreen.bgW >> 1;
        else
        {
            if(GameScreen.viewX < minXOffset) GameScreen.viewX = minXOffset;
            if(GameScreen.viewX > 0) GameScreen.viewX = 0;
        }
        // A background shorter than 209 is aligned to the bottom rather than centred, so bgH 150
        // gives viewY 59.
        if(209 > GameScreen.bgH) { GameScreen.viewY = 209 - GameScreen.bgH; return; }
        if(GameScreen.viewY < minYOffset) GameScreen.viewY = minYOffset;
        if(GameScreen.viewY > 0) GameScreen.viewY = 0;
    }

    public static int loadScript(int[] code, int offset)
    {
        // Loads a script with no proceed target, clearing the option icons and setting
        // scriptResume.
        return GameUtil.parseScript(code, offset, -1, false, true, true);
    }

    /**
     * Copies the words after the start marker up to, but not including, the -16777211 terminator
     * into scriptCode, and resets the script runner. Returns the index just past the terminator so
     * callers carry on parsing there; scriptOffset keeps the marker's own position.
     */
    public static int parseScript(int[] code, int offset, int proceed, boolean flag, boolean countdown, boolean previousAt)
    {
        GameScreen2.resetSelection(true);
        int count = 0;
        GameScreen.scriptOffset = offset; offset++;
        int it = offset;
        // The word right after the marker is counted without being tested. For the words M, a, b,
        // T, with T the terminator, count is 2, scriptCode holds a and b, and the return is 4.
        do { count++; it++; } while(code[it] != -16777211);
        GameScreen.scriptCode = null; GameScreen.scriptCode = new int[count];
        System.arraycopy(code, offset, GameScreen.scriptCode, 0, count);
        // countdown clears all four option icons before the script runs.
        if(countdown)
        { for(int i = 0; i < 4; i++) GameScreen.optionIcons[i] = -1; }
        GameScreen.scriptFlag = flag;
        GameScreen.scriptProceed = proceed; GameScreen.scriptResume = previousAt;
        GameScreen.scriptPos = 0; GameScreen.menuOpen = false;
        GameScreen.scriptTimer = 0; GameHelper.layoutDialog(false);
        GameScreen.scriptWaiting = false; return it + 1;
    }

    /**
     * Draws option icon id at the bottom edge, y 209. Ids 0 and 2 sit at the left margin, and 1
     * and 3 end at 176 minus the margin. An empty slot, -1, draws nothing.
     */
    public static void drawOption(int id, boolean left)
    {
        if(GameScreen.optionIcons[id] == -1) return;
        int iconImage = GameHelper.findRecord(GameScreen.optionIcons[id], -1, 2),
                iconWidth = GameHelper.getImageWidth(iconImage);
        int col = id - ((id >= 2) ? 2 : 0);
        boolean firstCol = (col == 0);
        int iconMargin = GameHelper.getLeftMargin(), iconX;
        // When the view is shifted right, as for a narrow background, the clip is narrowed to the
        // background columns after saveViewport stores the old clip, and GameScreen2.refreshRegion
        // runs after drawing.
        boolean viewShifted = GameScreen.viewX > 0;
        if(viewShifted) { GameUtil.saveViewport();
            GameUtil.setClip(GameScreen.viewX, 0, GameScreen.bgW, 220); }
        iconX = firstCol ? iconMargin : 176 - iconMargin - iconWidth;
        if(GameScreen.optionIcons[id] != -1)
            Canvas2.drawImage(GameHelper.findRecord(GameScreen.optionIcons[id], -1, 2), iconX, 209, Graphics.BOTTOM | Graphics.LEFT, 0);
        if(viewShifted) GameScreen2.refreshRegion();
    }

    /**
     * Draws the side panel when menuOpen is set, then the option icons. Only once the slide-in has
     * finished does it draw the dialog box and its text lines.
     */
    public static void drawMenu()
    {
        if(GameScreen.menuOpen)
        {
            int panelImg;
            // The panel takes the width of the top option icon on its side, or of the bottom icon
            // when the top slot is empty, plus 4.
            if((panelImg = GameScreen.optionIcons[GameScreen.optionsLeft ? 0 : 1]) == -1)
                panelImg = GameScreen.optionIcons[GameScreen.optionsLeft ? 2 : 3];
            int panelW = (panelImg != -1 ? GameHelper.getImageWidth(GameHelper.findRecord(panelImg, -1, 2)) : -6) + 4;
            int xp = GameHelper.getLeftMargin() - 2;
            // A right-side panel is the mirror image of a left one.
            if(!GameScreen.optionsLeft) xp = 176 - xp - panelW;
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(xp, 0, panelW, 220);
            GameUtil.setClip(xp, 0, panelW, 220);
            GameScreen.screenGraphics.setColor(4292006);
            int panelX = xp;
            int panelRight = xp + panelW;
            xp -= 2;
            // grid lines, every fifth one thicker
            do
            {
                GameScreen.screenGraphics.fillRect(xp, 0, xp % 25 < 5 ? 2 : 1, 220);
                xp += 5;
            } while(xp < panelRight);
            int yp = 2;
            do
            {
                GameScreen.screenGraphics.fillRect(panelX, yp, panelW, yp % 25 < 5 ? 2 : 1);
                yp += 5;
            } while(yp < 220);
            GameUtil.setClip(0, 0, 176, 220);
            // The edge is drawn on the panel's inner side: at its right edge for a left panel and
            // at its left edge for a right panel.
            int edge = panelX + (GameScreen.optionsLeft ? panelW : 0);
            int baseColor = 12697027;
            // panel edge, outer pass darkened by 20 per channel
            for(int r = 2; r > 0; r--)
            {
                if(r != 0)
                {
                    int shade = 0;
                    for(int ch = 0; ch < 3; ch++)
                    {
                        int v;
                        if((v = (baseColor >> (ch << 3) & 0xff) - (r - 1) * 20) < 0) v = 0;
                        shade |= v << (ch << 3);
                    }
                    GameScreen.screenGraphics.setColor(shade);
                }
                else GameScreen.screenGraphics.setColor(baseColor);
                // Each pass draws a 2r by 2r block of vertical lines around the edge. The r = 2
                // pass covers x from edge - 2 to edge + 1, and the r = 1 pass then redraws edge -
                // 1 and edge in the base colour.
                for(int dx = -r; dx < r; dx++)
                    for(int dy = -r; dy < r; dy++)
                        GameScreen.screenGraphics.drawLine(edge + dx, dy + 0, edge + dx, dy + 220);
            }
        }
        boolean leftSpeaker = Canvas2.isLeftSpeaker();
        // choice is 1 when the current script word is -16777203 or -16777202, and 0 otherwise.
        int choice = GameScreen.scriptCode[GameScreen.scriptPos] != -16777203 &&
                GameScreen.scriptCode[GameScreen.scriptPos] != -16777202 ? 0 : 1;
        // The speaker side decides which of options 0 and 1 is drawn first; backEmpty records
        // whether the second one has no icon.
        int firstOption = leftSpeaker ? 1 : 0; int secondOption = leftSpeaker ? 0 : 1;
        GameUtil.drawOption(firstOption, false);
        int backEmpty = GameScreen.optionIcons[secondOption] == -1 ? 1 : 0;
        GameUtil.drawOption(secondOption, false);
        int buttonType = GameScreen.scriptCode[GameScreen.scriptPos] == -16777206 ? -2048 :
                GameScreen.scriptCode[GameScreen.scriptPos] == -16777205 ? -2047 : -2046;
        // The box is drawn only when Canvas2.easeSlide of the remaining slide time returns 250;
        // while it slides, only the panel and icons show.
        int slide = 250 - GameHelper.abs(GameScreen.dialogSlideTime);
        if(Canvas2.easeSlide(slide) != 250) return;
        int w = GameScreen.menuWidth, h = GameScreen.menuHeight;
        int x = GameScreen.menuX, y = GameScreen.menuY;
        // The flag is true only when choice is 0 and the second option has an icon.
        GameScreen2.drawButton(buttonType, x, y, w, h,
                choice == 0 & backEmpty == 0, leftSpeaker, 0);
        y += 5;
        // Text is clipped to the box below a 5-pixel top inset and above a 6-pixel bottom inset,
        // which together make h - 11.
        GameUtil.setClip(x, y, w, h - 11);
        // textScroll is in 24.8 fixed point, so the shift by 8 gives pixels.
        int lineY = y - (GameScreen.textScroll >> 8);
        String[] lines = GameScreen.menuLines;
        int normalColor = 58878;
        int highlightColor = 16777215;
        int centerX = x + (w >> 1);
        // lines after a "|" separator are drawn highlighted
        boolean alternate = false;
        for(int i = 0; i < lines.length; i++)
        {
            // The "|" line itself is neither drawn nor given height. Once alternate is true, later
            // "|" lines are drawn as ordinary text.
            if(alternate || !(alternate = lines[i].equals("|")))
            {
                GameScreen.screenGraphics.setColor(alternate ? highlightColor : normalColor);
                Canvas2.drawText(1024, lines[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += GameScreen2.getFontHeight(1024);
            }
        }
    }

    /**
     * Switches viewMode and restarts stateTimer. Mode 0 clears zoom and overlay and drops icon 25.
     * Mode 1 with overlayImage at or below -4096 renders generated shape -4096 - overlayImage into
     * image slot 25 and then points overlayImage at 25, so a second call finds 25 and does not
     * render again. An overlayImage of -4100 renders shape 4.
     */
    public static void setState(int state)
    {
        GameScreen.viewMode = state; GameScreen.stateTimer = 0; switch(GameScreen.viewMode)
        { case 0: GameScreen.zoomTarget = -1; GameScreen.overlayImage = -1;
            GameScreen.icons[25] = null;
            return;
            case 1: GameScreen.overlayState = 1; if(GameScreen.overlayImage <= -4096)
            { int w, h; w = GameUtil.getGeneratedWidth(-4096 - GameScreen.overlayImage);
                h = Canvas2.getGeneratedHeight(-4096 - GameScreen.overlayImage);
                GameScreen2.createImageSlot(25, w, h);
                // Drawing goes into slot 25 between selectGraphics and the reset of screenGraphics
                // to pendingGraphics; the clip is set to the image's size for that drawing.
                GameHelper.selectGraphics(25); GameUtil.setClip(0, 0, w, h);
                GameUtil.drawSpriteData(-4096 - GameScreen.overlayImage, 0, 0);
                GameScreen.screenGraphics = GameScreen.pendingGraphics;
                GameScreen.overlayImage = 25; } break;
            default: break; }
    }

    /**
     * Entry sizes by type: 15 words for types 0 and 3, 14 for type 1 and 18 for type 2. An unknown
     * type returns the same offset, so a walk over the table does not move past it.
     */
    public static int nextEntryOffset(int offset)
    {
        switch(GameScreen.objectTable[offset])
        {
            case 0: return offset + 15;
            case 1: return offset + 14;
            case 2: return offset + 18;
            case 3: return offset + 15;
            default: return offset;
        }
    }

    /**
     * Sizes from 1 to 19 are raised to 20. Sizes of 0 or below, and of 20 and above, pass through.
     */
    public static int hitBoxSize(int size)
    { return ((size > 0) && (size < 20)) ? 20 : size; }

    /**
     * Parses one room block from the marker at offset to the next -16777195 word and returns the
     * index after it. The room header sets the room fields, scriptBlock and scriptMarks, and the
     * areas list. Two passes over the object records follow: the first counts and sizes the
     * tables, the second copies each record into objectTable with its parent offset and fills the
     * link, lock, move and anim tables. Afterwards all interaction state is reset and the sine and
     * cosine tables are built once.
     */
    private static int parseBlock(int[] code, int offset)
    {
        int end = offset;
        // The word at offset itself is never tested as the terminator.
        do
        { end++; } while(code[end] != -16777195);
        for(int it = offset; it < end; it++)
        {
            switch(code[it])
            {
                case -16777196:
                {
                    it++;
                    GameScreen.currentRoom = code[it];
                    GameScreen.roomWidth = code[it + 1]; GameScreen.roomHeight = code[it + 2];
                    GameScreen.roomImage = code[it + 3]; GameScreen.roomMusic = code[it + 4];
                    // lastScript and scriptCount are reset before the scan below counts the script
                    // markers.
                    GameScreen.roomFlags = code[it + 5]; GameScreen.lastScript = -1; GameScreen.scriptCount = 0;
                    int blockStart = 0; int blockEnd = 0;
                    // The scan stops at -16777209 or -16777189. scriptBlock covers the words from
                    // just after the last -16777210 seen up to the word before -16777209.
                    for(int idx = offset; idx < end; idx++)
                    {
                        if(code[idx] == -16777210) { blockStart = idx + 1; }
                        if(code[idx] == -16777212) { GameScreen.scriptCount++; }
                        if(code[idx] == -16777209) { blockEnd = idx - 1; break; }
                        if(code[idx] == -16777189) { break; }
                    }
                    GameScreen.scriptBlock = new int[blockEnd - blockStart + 1];
                    System.arraycopy(code, blockStart, GameScreen.scriptBlock, 0, blockEnd - blockStart + 1);
                    // scriptMarks holds pairs of (position in scriptBlock, 0), one per script
                    // marker; saveProgress writes the second word of each pair.
                    GameScreen.scriptMarks = new int[2 * GameScreen.scriptCount];
                    int mark = 0;
                    for(int idx = 0; idx < blockEnd - blockStart; idx++)
                    {
                        if(GameScreen.scriptBlock[idx] == -16777212)
                        { GameScreen.scriptMarks[mark] = idx; GameScreen.scriptMarks[mark + 1] = 0; mark += 2; }
                    }
                    for(int idx = offset; idx < end; idx++)
                    {
                        // Each area is 4 words copied in order after the count; the scan ends at
                        // the first object marker, -16777194.
                        if(code[idx] == -16777184)
                        {
                            idx++; GameScreen.areaCount = code[idx]; idx++;
                            GameScreen.areas = new int[4 * GameScreen.areaCount];
                            for(int i = 0; i < 4 * GameScreen.areaCount; i += 4)
                            { System.arraycopy(code, idx, GameScreen.areas, i, 4); idx += 4; }
                        }
                        if(code[idx] == -16777194) { break; }
                    }
                    GameScreen.objectCount = 0; GameScreen.linkCount = 0; GameScreen.lockCount = 0;
                    GameScreen.moveCount = 0; GameScreen.animCount = 0;
                    int entrySize = 0;
                    // The first pass only counts objects and records so the arrays can be sized.
                    // The object stride is the sum of every object's own size, so objectTable
                    // holds objectCount * entrySize ints. That is more than the objects need,
                    // never less.
                    for(int idx = offset; idx < end; idx++)
                    {
                        if(code[idx] == -16777194) { GameScreen.objectCount++; idx++;
                            switch(code[idx])
                            { case 0: entrySize += 15; break;
                                case 1: entrySize += 14; break;
                                case 2: entrySize += 18; break;
                                case 3: entrySize += 15; break;
                                default: break; } } else if(code[idx] == -16777182)
                        { GameScreen.linkCount++; } else if(code[idx] == -16777181) { GameScreen.lockCount++; }
                        else if(code[idx] == -16777178) { GameScreen.moveCount++; } else if(code[idx] == -16777177)
                        { GameScreen.animCount++; }
                        if(code[idx] == -16777195 || code[idx] == -16777186) { break; }
                    }
                    if(GameScreen.linkCount > 0) { GameScreen.links = new int[2 * GameScreen.linkCount]; }
                    if(GameScreen.lockCount > 0) { GameScreen.locks = new int[2 * GameScreen.lockCount]; }
                    if(GameScreen.moveCount > 0) { GameScreen.moves = new int[3 * GameScreen.moveCount]; }
                    if(GameScreen.animCount > 0) { GameScreen.anims = new int[5 * GameScreen.animCount]; }
                    // entrySize is the sum of all object sizes, so this allocates objectCount
                    // times that total.
                    GameScreen.objectTable = new int[entrySize * GameScreen.objectCount];
                    int entryOffset = 0;
                    // stack of enclosing objects, each entry records its parent
                    int stackSize = 0; int[] stack = {-1, -1, -1};
                    // The counts are reset so the second pass can use them as write cursors into
                    // the arrays just sized.
                    GameScreen.linkCount = 0; GameScreen.lockCount = 0;
                    GameScreen.moveCount = 0; GameScreen.animCount = 0;
                    for(int idx = it; idx < end; idx++)
                    {
                        if(code[idx] == -16777194)
                        {
                            idx++; GameScreen.objectTable[entryOffset] = code[idx];
                            switch(code[idx])
                            {
                                case 0:
                                    // The copy starts at the type word, so
                                    // objectTable[entryOffset] holds the type. The parent offset
                                    // goes in the word after the copied ones: 14 for type 0, 13
                                    // for type 1, 16 for type 2 with word 17 zeroed, and 14 for
                                    // type 3.
                                    System.arraycopy(code, idx, GameScreen.objectTable, entryOffset, 14);
                                    GameScreen.objectTable[entryOffset + 14] = stackSize > 0 ? stack[stackSize - 1] : -1;
                                    break;
                                case 1:
                                    System.arraycopy(code, idx, GameScreen.objectTable, entryOffset, 13);
                                    GameScreen.objectTable[entryOffset + 13] = stackSize > 0 ? stack[stackSize - 1] : -1;
                                    break;
                                case 2:
                                    System.arraycopy(code, idx, GameScreen.objectTable, entryOffset, 16);
                                    GameScreen.objectTable[entryOffset + 16] = stackSize > 0 ? stack[stackSize - 1] : -1;
                                    GameScreen.objectTable[entryOffset + 17] = 0;
                                    break;
                                case 3:
                                    System.arraycopy(code, idx, GameScreen.objectTable, entryOffset, 14);
                                    GameScreen.objectTable[entryOffset + 14] = stackSize > 0 ? stack[stackSize - 1] : -1;
                                    break;
                                default: break;
                            }
                            // The entry's offset is pushed before stackSize grows, so the records
                            // that follow use it as their parent until -16777193 closes it.
                            stack[stackSize] = entryOffset;
                            int image;
                            // A width of -1 in word 3, or a height of -1 in word 4, is filled from
                            // the image in word 12. Generated shapes, -4096 and below, are
                            // measured from the shape data; other ids from the image size.
                            if((image = GameScreen.objectTable[entryOffset + 12]) != -1 && GameScreen.objectTable[entryOffset + 3] == -1)
                            {
                                if(image <= -4096) GameScreen.objectTable[entryOffset + 3] = GameUtil.getGeneratedWidth(-4096 - image);
                                else GameScreen.objectTable[entryOffset + 3] = GameHelper.getImageWidth(image);
                            }
                            if(image != -1 && GameScreen.objectTable[entryOffset + 4] == -1)
                            {
                                if(image <= -4096) GameScreen.objectTable[entryOffset + 4] = Canvas2.getGeneratedHeight(-4096 - image);
                                else GameScreen.objectTable[entryOffset + 4] = Canvas2.getImageHeight(image);
                            }
                            stackSize++;
                            // entryOffset advances by the type's stride from nextEntryOffset.
                            idx += 12; entryOffset = GameUtil.nextEntryOffset(entryOffset);
                        } else if(code[idx] == -16777182)
                        {
                            // Links, locks, moves and anims attach to the innermost open object,
                            // stack[stackSize - 1], so one must be open when they appear.
                            GameScreen.links[(GameScreen.linkCount << 1) + 1] = code[idx + 1];
                            GameScreen.links[GameScreen.linkCount << 1] = stack[stackSize - 1];
                            GameScreen.linkCount++;
                        } else if(code[idx] == -16777181)
                        {
                            GameScreen.locks[(GameScreen.lockCount << 1) + 1] = code[idx + 1];
                            GameScreen.locks[GameScreen.lockCount << 1] = stack[stackSize - 1];
                            GameScreen.lockCount++;
                        } else if(code[idx] == -16777178)
                        {
                            GameScreen.moves[GameScreen.moveCount * 3 + 1] = code[idx + 1];
                            GameScreen.moves[GameScreen.moveCount * 3 + 2] = code[idx + 2];
                            GameScreen.moves[GameScreen.moveCount * 3] = stack[stackSize - 1];
                            GameScreen.moveCount++;
                        } else if(code[idx] == -16777177)
                        {
                            GameScreen.anims[GameScreen.animCount * 5 + 1] = code[idx + 1];
                            GameScreen.anims[GameScreen.animCount * 5 + 2] = code[idx + 2];
                            GameScreen.anims[GameScreen.animCount * 5 + 3] = code[idx + 3];
                            GameScreen.anims[GameScreen.animCount * 5 + 4] = code[idx + 4];
                            GameScreen.anims[GameScreen.animCount * 5] = stack[stackSize - 1];
                            GameScreen.animCount++;
                        } else if(code[idx] == -16777193)
                        {
                            // -16777193 closes the innermost object. stackSize never drops below 0,
                            // and the stack has only three slots, so objects can nest at most
                            // three deep.
                            if(stackSize > 0) stack[stackSize - 1] = -1;
                            if(--stackSize < 0) stackSize = 0;
                        }
                    }
                    break;
                }
                default: break;
            }
        }
        // The reset runs after the whole block, so every room starts with nothing selected, the
        // cursor at (88, 110), no dialog and a fresh 600-int particle buffer.
        GameUtil.setState(0);
        GameScreen.dragging = false;
        GameScreen.cursorX = 88; GameScreen.cursorY = 110;
        GameScreen.cursorVisible = true; GameScreen.zoomed = false;
        GameScreen.moving = false;
        GameScreen.selectedObject = -1; GameScreen.usedItem = -1; GameScreen.heldItem = -1;
        GameScreen.lastItem = -1; GameScreen.examinedObject = -1;
        GameScreen.targetObject = -1; GameScreen.targetAction = -1; GameScreen.hasDialog = false;
        GameScreen.searchCount = 0; GameScreen.canInteract = true; GameScreen.cursorObject = -1;
        GameScreen.cursorAction = -1; GameScreen.sceneSolved = false; GameScreen.panelY = 220;
        GameScreen.particles = new int[600];
        Fonts.resetRoomScripts(); Fonts.resetHintTimer();
        if(GameScreen.sinTable == null)
        {
            GameScreen.sinTable = new int[360]; GameScreen.cosTable = new int[360];
            // cosine in 16.16 fixed point by the Chebyshev recurrence, step of one degree
            long prevCos = 1073741824L, curCos = 1073578287L;
            // Values are computed in 2.30 fixed point, where 1073741824 is 1.0, and shifted right
            // by 14 into 16.16, so cosTable[0] is 65536.
            GameScreen.cosTable[0] = (int)(prevCos >> 14);
            GameScreen.cosTable[1] = (int)(curCos >> 14);
            for(int k = 2; k < 90; k++)
            {
                long nextCos = (curCos * 2147156574L >> 30) - prevCos;
                GameScreen.cosTable[k] = (int)(nextCos >> 14);
                prevCos = curCos;
                curCos = nextCos;
            }
            // Only 0 to 89 come from the recurrence. 90 is set to 0, 91 to 179 mirror with a sign
            // change because cos(180 - a) = -cos(a), 180 is -65536, and 181 to 359 mirror because
            // cos(180 + a) = cos(180 - a).
            GameScreen.cosTable[90] = 0;
            for(int i = 89; i > 0; i--)
                GameScreen.cosTable[90 + i] = -GameScreen.cosTable[90 - i];
            GameScreen.cosTable[180] = -65536;
            for(int i = 179; i > 0; i--)
                GameScreen.cosTable[180 + i] = GameScreen.cosTable[180 - i];
            // sin(a) equals cos(a + 270) with the index taken mod 360, so sinTable[90] is
            // cosTable[0], 65536.
            for(int i = 359; i >= 0; i--)
                GameScreen.sinTable[i] = GameScreen.cosTable[(i + 270) % 360];
        }
        return end + 1;
    }

    /**
     * Picks list widths by trying wrap widths from 143 upward, one space width at a time while the
     * width stays at most 171. It stops as soon as the wrapped list has no more lines than
     * entries, meaning no entry wraps. Then listHeight is set to the content height, at least 110
     * and at most what fits below listTop.
     */
    public static void layoutMenu()
    {
        GameScreen.listWidth = 143;
        int leadTrialWidth = 143;
        int evidenceTrialWidth = GameScreen.listWidth;
        // margin is one space width plus 36 pixels, taken from each trial width before wrapping.
        int margin = Canvas2.measureWidth(1024, " ") + 11 + 10 + 15;
        do
        { GameScreen2.buildLeadLines(leadTrialWidth - margin); }
        while((leadTrialWidth += Canvas2.measureWidth(1024, " ")) <= 171 &&
                GameScreen.leadLines.length > Fonts.countLeads(0) + Fonts.countLeads(1));
        // The loop adds a step before its test, so subtracting one step gives the last width
        // actually tried.
        int leadWidth = leadTrialWidth - Canvas2.measureWidth(1024, " ");
        do
        { GameUtil.buildEvidenceLines(evidenceTrialWidth - margin); }
        while((evidenceTrialWidth += Canvas2.measureWidth(1024, " ")) <= 171 &&
                GameScreen.evidenceLines.length > GameScreen2.countEvidence(0) + GameScreen2.countEvidence(1));
        int evidenceWidth = evidenceTrialWidth - Canvas2.measureWidth(1024, " ");
        // The width kept depends on menuMode, but both line arrays stay as wrapped at their own
        // last trial width.
        GameScreen.listWidth = GameScreen.menuMode == 1 ? evidenceWidth : leadWidth;
        int lineH = Fonts.getTabHeight(1024);
        int fontH = GameScreen2.getFontHeight(1024);
        int gap;
        // gap pads a row up to 15 pixels when the font is shorter than that.
        if((gap = 15 - GameScreen2.getFontHeight(1024)) < 0) gap = 0;
        int total;
        // Each row is the font height plus gap plus 6. With font height 12, gap is 3 and a row is
        // 21, so a tab height of 14 and 5 rows give 14 + 6 + 105 = 125. That is over 110, so it is
        // kept, as long as it fits above 220 - listTop - 12.
        if((total = lineH + 6 + (fontH + gap + 6) *
                (GameScreen.menuMode == 1 ? GameScreen.evidenceLines.length : GameScreen.leadLines.length)) > 110)
        {
            GameScreen.listHeight = total;
            int limit = 220 - GameScreen.listTop - 12;
            if(GameScreen.listHeight > limit) GameScreen.listHeight = limit;
            return;
        }
        GameScreen.listHeight = 110;
    }

    /**
     * Opens the popup for inventory item index. The name and description strings come from columns
     * 2 and 3 of the item's row and are wrapped to at least 143 pixels, or to the prompt width
     * capped at 176, less 13. replace chooses prompt string 64 or 65 and, when true, also starts
     * menu action 6.
     */
    public static void showItemPopup(int index, boolean replace)
    {
        GameScreen.popupItem = index;
        GameScreen.itemConfirm = replace;
        int nameId = GameUtil.getItemField(GameHelper.findItemRow(index), 2);
        int descId = GameUtil.getItemField(GameHelper.findItemRow(index), 3);
        GameScreen2.getFontHeight(1024);
        int promptWidth;
        if((promptWidth = GameHelper.measureText(1024, GameScreen.strings[(GameScreen.itemConfirm ? 64 : 65) % 65448])) > 176)
            promptWidth = 176;
        int wrap = 143;
        if(promptWidth > 143) wrap = promptWidth;
        // With a prompt 150 pixels wide the wrap is 137; with a shorter prompt it is 130.
        wrap -= 13;
        String itemName = GameScreen.strings[nameId % 65448];
        GameHelper.clearArray(GameScreen.itemNameLines);
        GameScreen.itemNameLines = null;
        GameScreen.itemNameLines = GameScreen2.wrapText(itemName, wrap, 1024);
        String itemDescription = GameScreen.strings[descId % 65448];
        GameHelper.clearArray(GameScreen.itemDescLines);
        GameScreen.itemDescLines = null;
        GameScreen.itemDescLines = GameScreen2.wrapText(itemDescription, wrap, 1024);
        GameScreen.inventoryScroll = 0;
        GameScreen.itemPage = 1;
        GameScreen.itemFrame = 0;
        // A confirm popup resets the selection only when menuMode is 0.
        if(GameScreen.itemConfirm)
        {
            if(GameScreen.menuMode == 0) GameScreen2.resetSelection(true);
            GameScreen.menuAction = 6;
            GameScreen.actionActive = true;
        }
        GameScreen.itemVisible = true;
    }

    /**
     * inventory rows are five ints wide, and col selects the word within a row.
     */
    public static int getItemField(int row, int col)
    {
        return GameScreen.inventory[5 * row + col];
    }

    public static void buildEvidenceLines(int map)
    {
        // The wrap width is kept in evidenceLinesWidth, and the old lines are cleared before the
        // list is rebuilt from evidence.
        GameScreen.evidenceLinesWidth = map;
        GameHelper.clearArray(GameScreen.evidenceLines);
        GameScreen.evidenceLines = null;
        GameScreen.evidenceLines = GameHelper.buildTextLines(map, GameScreen.evidence, 3, 2, 0);
    }

    public static int getLeadState(int row, int col)
    { return GameScreen.leadTable[(row * GameScreen.leadStride + 1)]; }

    public static int loadScene(int scene)
    {
        // sceneNumber is set before loading, so saveProgress records the scene being loaded.
        GameScreen.sceneNumber = scene; int result;
        // The name EPISODE<episode>_SCENE<scene> is checked as layer 10. Only on -100 are screen
        // 13, section 17 and the scene ints read, and the loadEpisode result is returned either
        // way. Episode 2, scene 3 gives the accepted key "10_EPISODE2_SCENE3".
        if((result = GameUtil.loadEpisode(10, new StringBuffer().append("EPISODE").append(GameScreen.currentEpisode).append("_SCENE").append(GameScreen.sceneNumber).toString())) == -100)
        {
            GameScreen2.loadScreen(13);
            GameUtil.loadSection(17);
            GameUtil.loadSceneData(GameHelper.readInts(10, 65541, null), 0);
        } return result;
    }

    /**
     * Reads a scene int stream. Word 1 holds flags, word 2 the number of screen ids and word 3 the
     * number of resource ids; both lists follow from word 4. After them comes a run of marker-led
     * sections up to the end of the array. Afterwards screenMode decides the toolbar and which
     * saved state is restored; menus and lists are reset, and progress is saved at once.
     */
    private static int loadSceneData(int[] data, int start)
    {
        GameScreen.sceneFlags = data[1];
        GameScreen.sceneScreens = null; GameScreen.sceneScreens = new int[data[2]];
        System.arraycopy(data, 4, GameScreen.sceneScreens, 0, GameScreen.sceneScreens.length);
        int[] maps = GameHelper.readInts(Fonts.getRecordLayer(65543), 65543, null);
        // A screen whose map entry is -1 has nothing to load.
        for(int i = 0; i < GameScreen.sceneScreens.length; i++)
        { if(maps[GameScreen.sceneScreens[i]] != -1)
            GameScreen2.loadScreen(maps[GameScreen.sceneScreens[i]]); }
        int pos = 4 + GameScreen.sceneScreens.length;
        for(int i = 0; i < data[3]; i++)
        { Fonts.loadResource(data[pos]); pos++; }
        GameScreen.listTop = 24; GameScreen.menuMode = -1;
        GameHelper.clearRange(-1, -1); GameScreen.dialogIndex = 0;
        for(int i = 0; i < 4; i++)
            GameScreen.optionIcons[i] = -1;
        // Each section parser returns the position after its own terminator, and the loop carries
        // on from there until the array ends.
        do
        {
            switch(data[pos])
            {
                // A script section makes this a dialog scene (mode 1), a room block mode 2, and a
                // choice section mode 4. A later section of another kind overwrites screenMode.
                case -16777212: GameScreen.screenMode = 1;
                    pos = GameUtil.loadScript(data, pos);
                    GameScreen.hasDialog = true; break;
                case -16777198:
                    pos = GameScreen2.parseSceneHeader(data, pos);
                    break;
                case -16777196:
                    GameScreen.screenMode = 2;
                    pos = GameUtil.parseBlock(data, pos);
                    break;
                case -16777166:
                {
                    GameScreen.screenMode = 4;
                    int it = pos;
                    GameUtil.loadSection(5);
                    int count = 0;
                    GameScreen.choiceStart = data[it + 1];
                    GameScreen.valueTarget = data[it + 2];
                    GameScreen.valueCur = GameScreen.choiceStart;
                    // valueOld and valueNew hold choiceStart in 16.16 form, and choiceMax holds
                    // the larger of start and target in the same form, so start 3 and target 7
                    // give 7 << 16.
                    GameScreen.valueOld = GameScreen.valueNew = (GameScreen.choiceStart << 16);
                    GameScreen.choiceMax = (GameScreen.choiceStart >= GameScreen.valueTarget ?
                            GameScreen.choiceStart : GameScreen.valueTarget) << 16;
                    it += 3;
                    GameScreen.hasDialog = false;
                    while(data[it] != -16777164)
                    {
                        switch(data[it])
                        {
                            case -16777212:
                                it = GameUtil.parseScript(data, it, -1, false, true, false);
                                GameScreen.hasDialog = true;
                                continue;
                            case -16777208: case -16777207:
                            {
                                int side = (data[it] == -16777208) ? 0 : 1;
                                GameScreen.optionIcons[side] = data[it + 1];
                                GameScreen.optionSounds[side] = data[it + 2];
                                it += 3;
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    // choiceData takes the words from the -16777164 marker up to, but not
                    // including, -16777165, and pos carries on after -16777165.
                    int end = it;
                    do { count++; end++; } while(data[end] !=
                            -16777165);
                    GameScreen.choiceData = null; GameScreen.choiceData = new int[count];
                    System.arraycopy(data, it, GameScreen.choiceData, 0, count);
                    // Without a dialog the choice stands alone, and option icons 2 and 3 are
                    // cleared.
                    if(GameScreen.choiceOnly = !GameScreen.hasDialog)
                        for(int j = 0; j < 2; j++)
                            GameScreen.optionIcons[j + 2] = -1;
                    GameScreen.choiceDelay = 300; GameScreen.choiceTimer = 300;
                    GameScreen.choiceIndex = 0; GameHelper.findChoice(GameScreen.choiceStart);
                    GameScreen.choiceFrame = 0; GameScreen.choiceLocked = false;
                    GameScreen.choiceMade = false; GameScreen.choiceShown =
                            false; GameScreen.pendingChoiceValue = -1;
                    pos = end + 1;
                    break;
                }
                case -16777086:
                {
                    int it = pos;
                    GameScreen.leadLinesWidth = -1;
                    // The minimum stride is 3, so getLeadState can always read word 1 of a row
                    // even when the table is empty.
                    GameScreen.leadStride = 3;
                    GameScreen.eventRunning = false;
                    int count = 0;
                    it++;
                    // entries are padded to the largest entry size
                    int scan = it;
                    while(data[scan] != -16777085)
                    {
                        int entrySize = 6 + data[scan + 3] + data[scan + 4] + data[scan + 5];
                        if(GameScreen.leadStride < entrySize) GameScreen.leadStride = entrySize;
                        scan += entrySize;
                        count++;
                    }
                    GameScreen.leadTable = null;
                    GameScreen.leadTable = new int[count * GameScreen.leadStride];
                    int src = it;
                    // Each entry is 6 header words plus the three counts stored at +3, +4 and +5.
                    // For example, counts 2, 0 and 1 make an entry 9 words long. Rows are padded
                    // to the widest entry, so row r starts at r * leadStride.
                    int dst = 0;
                    while(data[src] != -16777085)
                    {
                        int entrySize = 6 + data[src + 3] + data[src + 4] + data[src + 5];
                        System.arraycopy(data, src, GameScreen.leadTable, dst, entrySize);
                        src += entrySize;
                        dst += GameScreen.leadStride;
                    }
                    pos = src + 1;
                    break;
                }
                case -16777001:
                {
                    int listStart = pos;
                    GameScreen.evidenceLinesWidth = -1; int count = 0;
                    listStart++;
                    int end;
                    // Evidence is the plain list of words between the two markers; an empty list
                    // gives a zero-length array.
                    for(end = listStart; data[end] != -16777000; end++)
                        count++;
                    GameScreen.evidence = null; GameScreen.evidence = new int[count];
                    System.arraycopy(data, listStart, GameScreen.evidence, 0, count);
                    pos = end + 1;
                    break;
                }
                case -16776960:
                    pos = GameUtil.parseShapes(data, pos);
                    break;
                // -16776913 is a one-word section with nothing to read.
                case -16776913:
                    pos++;
                    break;
                default: break;
            }
        } while(pos < data.length);
        // The non-short-circuit | is used so that isPuzzle is always assigned, whichever value
        // screenMode has.
        GameScreen.toolbarShown = (GameScreen.isPuzzle = GameScreen.screenMode == 2) |
                GameScreen.screenMode == 4;
        GameScreen.menuMode = -1; GameScreen.hoverTopic = -1;
        GameScreen.listScrollTop = 0; GameScreen.listScrollItems = 0;
        GameScreen.listPageTop = 1; GameScreen.listPageItems = 1;
        GameScreen.listCursorTop = 0; GameScreen.listCursorItems = 0;
        GameScreen.pageTotal = 1; GameScreen.pageCurrent = 1; GameScreen.pageScroll = 0;
        Fonts.getTabHeight(1024);
        GameScreen.listWidth = 143; GameScreen.listHeight = 110;
        GameUtil.layoutMenu();
        GameScreen.listTop = 24;
        if(GameScreen.menuMode == 0 && GameScreen.popupItem != -1 || GameScreen.menuAction == 6)
            GameUtil.showItemPopup(GameScreen.popupItem, GameScreen.itemConfirm);
        GameScreen.popupItem = -1;
        GameScreen.inventoryOpen = false; GameScreen.topicsOpen = false; GameScreen.evidenceOpen = false;
        GameScreen.menuTimer = 0;
        GameScreen.itemVisible = false; GameScreen.actionActive = false;
        GameScreen.menuAction = -1; GameScreen.menuLocked = false;
        GameScreen.pickedItem = -1; GameScreen.dragTarget = -1;
        GameScreen.comboActive = false; GameScreen.hintsEnabled = true;
        GameScreen.hintShown = false; GameScreen.idleHintTimer = 0;
        // Saved state is restored for room scenes (mode 2) and choice scenes (mode 4) before the
        // inventory, evidence and leads are loaded; saveProgress then writes everything back.
        switch(GameScreen.screenMode)
        {
            case 2: Fonts.loadHiddenState();
                break;
            case 4: GameHelper.loadState(); break;
            default: break;
        }
        GameScreen2.loadInventory(); GameScreen2.loadEvidence(); GameHelper.loadLeads();
        GameUtil.saveProgress();
        // The return is one past the position where the section loop stopped.
        Canvas2.finishSceneLoad(); return pos + 1;
    }

    // Appends shape definitions to the shape data and records each one's id and offset.
    public static int parseShapes(int[] data, int pos)
    {
        // Each definition runs to its -16776957 terminator, inclusive, and the section ends at
        // -16776959. shapeIndex holds pairs of (id, offset in shapeData), where the id is word 1
        // of the definition. A definition of 20 words added after one of 12 is copied to
        // shapeData[12] and indexed as (its word 1, 12).
        pos++;
        do
        {
            int start = pos;
            int end;
            for(end = start; data[end] != -16776957; end++);
            int size = end - start + 1;
            // shapeData is kept between calls, so only the first definition ever starts the
            // arrays; later ones, including those of later scenes, are appended.
            if(GameScreen.shapeData == null)
            {
                GameScreen.shapeIndexLength = 0;
                GameScreen.shapeDataLength = 0;
                GameScreen.shapeData = new int[size];
                System.arraycopy(data, start, GameScreen.shapeData, 0, size);
                (GameScreen.shapeIndex = new int[2])[0] = GameScreen.shapeData[1];
                GameScreen.shapeIndex[1] = 0;
            }
            else
            {
                // Both arrays are copied into new arrays one definition longer, so each append
                // costs time in proportion to everything stored so far.
                int oldLength = GameScreen.shapeDataLength;
                int[] oldData = new int[GameScreen.shapeDataLength];
                System.arraycopy(GameScreen.shapeData, 0, oldData, 0, GameScreen.shapeDataLength);
                GameScreen.shapeData = null;
                GameScreen.shapeData = new int[GameScreen.shapeDataLength + size];
                System.arraycopy(oldData, 0, GameScreen.shapeData, 0, GameScreen.shapeDataLength);
                System.arraycopy(data, start, GameScreen.shapeData, GameScreen.shapeDataLength, size);
                int[] oldIndex = new int[GameScreen.shapeIndexLength];
                System.arraycopy(GameScreen.shapeIndex, 0, oldIndex, 0, GameScreen.shapeIndexLength);
                GameScreen.shapeIndex = null;
                GameScreen.shapeIndex = new int[GameScreen.shapeIndexLength + 2];
                System.arraycopy(oldIndex, 0, GameScreen.shapeIndex, 0, GameScreen.shapeIndexLength);
                GameScreen.shapeIndex[GameScreen.shapeIndexLength] = GameScreen.shapeData[oldLength + 1];
                GameScreen.shapeIndex[GameScreen.shapeIndexLength + 1] = oldLength;
            }
            GameScreen.shapeDataLength += size;
            GameScreen.shapeIndexLength += 2;
            pos = end + 1;
        } while(data[pos] != -16776959);
        return pos + 1;
    }

    private static int getGeneratedWidth(int id)
    { return GameScreen.shapeData[GameHelper.lookupValue(id) + 2] & 0xffff; }

    // Shape commands pack coordinates as (y << 16) | x.
    public static void drawSpriteData(int id, int x, int y)
    {
        // Draws generated shape id with its top-left corner at (x, y). Word 3 is a background
        // colour filled over the shape's size unless it equals 0xff00ff. Commands run from word 4
        // to the -16776957 terminator, each a type word and a colour word followed by its
        // operands.
        int pos = GameHelper.lookupValue(id);
        if(GameScreen.shapeData[pos + 3] != 0xff00ff)
        { GameScreen.screenGraphics.setColor(GameScreen.shapeData[pos + 3]);
            GameScreen.screenGraphics.fillRect(x, y,
                    GameUtil.getGeneratedWidth(id), Canvas2.getGeneratedHeight(id)); }
        pos += 4;
        int[] pointX = {0, 0, 0}, pointY = {0, 0, 0};
        do
        {
            int type = GameScreen.shapeData[pos];
            GameScreen.screenGraphics.setColor(GameScreen.shapeData[pos + 1]);
            switch(type)
            {
                case -16776956:
                {
                    int from = GameScreen.shapeData[pos + 2];
                    int to = GameScreen.shapeData[pos + 3];
                    // >> 16 keeps the sign of y while & 0xffff makes x unsigned, so (5 << 16) | 12
                    // is x 12, y 5.
                    GameScreen.screenGraphics.drawLine(x + (from & 0xffff), y + (from >> 16),
                            x + (to & 0xffff), y + (to >> 16));
                    break;
                }
                case -16776955:
                case -16776954:
                case -16776953:
                case -16776952:
                case -16776946:
                case -16776945:
                {
                    int corner = GameScreen.shapeData[pos + 2];
                    int cornerY = corner >> 16;
                    int cornerX = corner & 0xffff;
                    // The size word is packed like a point, with height in the high half and width
                    // in the low half.
                    int size = GameScreen.shapeData[pos + 3];
                    int height = size >> 16;
                    int width = size & 0xffff;
                    switch(type)
                    {
                        case -16776955: GameScreen.screenGraphics.drawRect(x + cornerX, y + cornerY, width, height);
                            break;
                        case -16776954: GameScreen.screenGraphics.fillRect(x + cornerX, y + cornerY, width, height);
                            break;
                        case -16776946: GameScreen.screenGraphics.drawArc(x + cornerX, y + cornerY, width, height, 0, 360);
                            break;
                        case -16776945: GameScreen.screenGraphics.fillArc(x + cornerX, y + cornerY, width, height, 0, 360);
                            break;
                        default: break;
                    }
                    // Rectangle and oval commands take 4 words; types -16776953 and -16776952 take
                    // 5.
                    pos += type != -16776952 && type != -16776953 ? 4 : 5;
                    continue;
                }
                case -16776951:
                case -16776950:
                    for(int i = 0; i < 3; i++)
                    {
                        // Three packed points follow the colour word. -16776951 goes to
                        // GameHelper.drawTriangle and -16776950 to Fonts.fillTriangle; both take 5
                        // words.
                        pointX[i] = GameScreen.shapeData[pos + 2 + i];
                        pointY[i] = pointX[i] >> 16;
                        pointX[i] &= 0xffff;
                    }
                    if(type == -16776951)
                    {
                        GameHelper.drawTriangle(x + pointX[0], y + pointY[0], x + pointX[1], y + pointY[1],
                                x + pointX[2], y + pointY[2]);
                    }
                    else
                    {
                        Fonts.fillTriangle(x + pointX[0], y + pointY[0], x + pointX[1], y + pointY[1],
                                x + pointX[2], y + pointY[2]);
                    }
                    pos += 5;
                    continue;
                case -16776949:
                {
                    // triangle fan around the first point
                    int count = GameScreen.shapeData[pos + 2];
                    pos += 3;
                    // count is the number of packed points after the count word. n points make n -
                    // 2 filled triangles, each sharing the first point, so points A, B, C, D give
                    // ABC and ACD.
                    int end = pos + count;
                    int first = GameScreen.shapeData[pos];
                    int firstY = first >> 16;
                    int firstX = first & 0xffff;
                    int prev = GameScreen.shapeData[pos + 1];
                    for(int i = pos + 2; i < end; i++)
                    {
                        int point = GameScreen.shapeData[i];
                        Fonts.fillTriangle(x + firstX, y + firstY, x + (prev & 0xffff), y + (prev >> 16),
                                x + (point & 0xffff), y + (point >> 16));
                        prev = point;
                    }
                    // A fan skips its own words with pos = end and continues, so it does not get the
                    // common +4 step at the bottom of the loop.
                    pos = end;
                    continue;
                }
                case -16776948:
                case -16776947:
                {
                    int corner = GameScreen.shapeData[pos + 2];
                    int cornerY = corner >> 16;
                    int cornerX = corner & 0xffff;
                    // Circles use word 3 as both width and height, so it is a diameter; both
                    // circle types leave through break and take the shared 4-word step.
                    if(type == -16776948)
                    {
                        GameScreen.screenGraphics.drawArc(x + cornerX, y + cornerY, GameScreen.shapeData[pos + 3], GameScreen.shapeData[pos + 3], 0, 360);
                        break;
                    }
                    GameScreen.screenGraphics.fillArc(x + cornerX, y + cornerY, GameScreen.shapeData[pos + 3], GameScreen.shapeData[pos + 3], 0, 360);
                    break;
                }
                // An unknown type continues without moving pos, so the command list must contain
                // only the types handled here.
                default:
                    continue;
            }
            // Commands that end in break reach this shared 4-word step; those ending in continue
            // have already moved pos past their own words.
            pos += 4;
        }
        while(GameScreen.shapeData[pos] != -16776957);
    }
}
