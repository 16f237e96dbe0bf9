/*
 * Static helpers that work on the shared static state of GameScreen. They mirror pixel data into
 * imageBuffer, keep the smoothed frame clock, and lay out and draw menus, lists and dialogue
 * pages. They also run the per-frame click and script logic, apply choice results, and write and
 * read saved records. Timing flows from throttledUpdate through updateTimer into delta and
 * smoothTime, which updateGame, renderHud and updateMenu read. Lines from buildTextLines carry a
 * numeric prefix that drawList parses back, and findChoice leaves choiceIndex set for
 * selectChoice. Each save method writes a byte layout that its loader must read back in the same
 * order through the private readInt and readByte.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/** Miscellaneous static helper methods used by the game screen. */
public class GameHelper {

    /**
     * Refills the reader before checking, so the answer covers bytes the refill just added. The
     * result is true when count more bytes lie between position and limit: position 10 and limit
     * 14 give true for count 4 and false for count 5. The position itself is not moved.
     */
    public static boolean hasAvailable(ByteReader stream, int count) {
        stream.refill();

        // position + count <= limit means we're still within available data
        return stream.position + count <= stream.limit;
    }

    /**
     * Stores value big-endian at imageBufferPos and advances that position by 4, so 0x01020304
     * becomes the bytes 1, 2, 3, 4. The first shift is signed, but the byte cast keeps only the
     * low eight bits, so every byte matches an unsigned shift. The caller must leave four free
     * bytes in imageBuffer.
     */
    public static void writeInt(int value) {
        GameScreen.imageBuffer[GameScreen.imageBufferPos++] = (byte) (value >> 24);
        GameScreen.imageBuffer[GameScreen.imageBufferPos++] = (byte) (value >>> 16);
        GameScreen.imageBuffer[GameScreen.imageBufferPos++] = (byte) (value >>> 8);
        GameScreen.imageBuffer[GameScreen.imageBufferPos++] = (byte) value;
    }

    /**
     * Copies originalPixels into imageBuffer while mirroring. The destination walks columns of
     * imageHeight entries, so each row of source becomes a column with stride imageHeight;
     * rowAdvance returns to the top of the next column. Offsets are in pixels and multiplied by 4
     * for 32-bit data.
     */
    public static void flipPixels(boolean flipX, boolean flipY) {
        // With no flip, the loops below place source pixel (x, y) at destination start + y + x *
        // imageHeight, which turns rows into columns. For a 3 by 2 image, pixel (1, 0) lands at
        // index 2 and (0, 1) at index 1. All indexes here count pixels and are scaled by 4 in
        // 32-bit mode.
        GameScreen.pixelsFlipped = true;
        int stride = GameScreen.imageHeight;
        int rowAdvance = -GameScreen.imageWidth * GameScreen.imageHeight + 1;
        // The destination starts paletteOffset entries past srcBase in imageBuffer, while the
        // source reads originalPixels from srcBase itself.
        int dst = GameScreen.paletteOffset + GameScreen.srcBase;
        int src = GameScreen.srcBase;

        // With both flips the walk starts at the last pixel, W*H - 1, and steps backwards by
        // imageHeight, giving index W*H - 1 - x*H - y. For 3 by 2, source (0, 0) lands at 5 and
        // (2, 1) at 0.
        if (flipX && flipY) {
            stride = -GameScreen.imageHeight;
            rowAdvance = GameScreen.imageHeight * GameScreen.imageWidth - 1;
            int offset;
            if (GameScreen.is32Bit) {
                offset = (GameScreen.imageWidth * GameScreen.imageHeight - 1) << 2;
            } else {
                offset = GameScreen.imageWidth * GameScreen.imageHeight - 1;
            }
            dst += offset;
        } else if (flipX) {
            rowAdvance = -GameScreen.imageHeight * GameScreen.imageWidth - 1;
            int offset;
            if (GameScreen.is32Bit) {
                offset = (GameScreen.imageHeight - 1) << 2;
            } else {
                offset = GameScreen.imageHeight - 1;
            }
            dst += offset;
        } else if (flipY) {
            rowAdvance = GameScreen.imageHeight * GameScreen.imageWidth + 1;
            stride = -GameScreen.imageHeight;
            int offset;
            if (GameScreen.is32Bit) {
                offset = (GameScreen.imageHeight * (GameScreen.imageWidth - 1)) << 2;
            } else {
                offset = GameScreen.imageHeight * (GameScreen.imageWidth - 1);
            }
            dst += offset;
        }

        // The inner loop reads one source row contiguously while the destination jumps by stride.
        // After imageWidth strides, rowAdvance brings the destination back to the first column,
        // one slot further on or back.
        for (int y = 0; y < GameScreen.imageHeight; y++) {
            for (int x = 0; x < GameScreen.imageWidth; x++) {
                GameScreen.imageBuffer[dst] = GameScreen.originalPixels[src];
                if (GameScreen.is32Bit) {
                    GameScreen.imageBuffer[dst + 1] = GameScreen.originalPixels[src + 1];
                    GameScreen.imageBuffer[dst + 2] = GameScreen.originalPixels[src + 2];
                    GameScreen.imageBuffer[dst + 3] = GameScreen.originalPixels[src + 3];
                    // In 32-bit mode each pixel is four bytes, so both the destination stride and
                    // the source step are scaled by 4. The start offsets and rowAdvance are scaled
                    // the same way.
                    dst += stride << 2;
                    src += 4;
                } else {
                    dst += stride;
                    src++;
                }
            }
            dst += GameScreen.is32Bit ? rowAdvance << 2 : rowAdvance;
        }
    }

    /**
     * Ids above 65535 and ids of 22 or more come back unchanged. Only 0 to 21 are mapped through
     * configShorts[id + 56], so id 3 reads configShorts[59]. With variant 0 that start index is
     * returned without scanning.
     */
    public static int resolveIndex(int id, int variant) {
        if (id > 65535) return id;
        if (id >= 22) return id;

        int index = GameScreen.configShorts[id + 56];
        if (variant != 0) {
            int code;
            // Scans the variant codes after the start until the 15 terminator and returns the index
            // just past the matching code; with no match, the index of the terminator plus one from
            // the last step is returned.
            while ((code = GameScreen.iconVariantCodes[index]) != 15) {
                index++;
                if (code == variant) return index;
            }
        }
        return index;
    }

    /**
     * Ids above 65535 index spriteWidths by id % 65536, so 65540 reads spriteWidths[4]. Smaller
     * ids go through resolveIndex and ask the icon image for its width, so that icon must be
     * loaded.
     */
    public static int getImageWidth(int id) {
        if (id > 65535) {
            return GameScreen.spriteWidths[id % 65536];
        }
        return GameScreen.icons[resolveIndex(id, 0)].getWidth();
    }

    /**
     * After this, getImageWidth or selectGraphics on the same slot throws NullPointerException
     * until the slot is filled again.
     */
    public static void releaseImage(int id) {
        GameScreen.icons[id] = null;
    }

    /**
     * Every later helper that draws through screenGraphics now paints into this icon image until
     * screenGraphics is assigned again. MIDP only allows getGraphics on mutable images, so the
     * icon must be one.
     */
    public static void selectGraphics(int id) {
        GameScreen.screenGraphics = GameScreen.icons[id].getGraphics();
    }

    /**
     * Bit 0x2 takes priority: flags 0x22 with value 10 give 5, flags 0x20 give 10, and flags with
     * neither bit give 0.
     */
    public static int scaleByFlags(int flags, int value) {
        if ((flags & 0x2) != 0) return value >> 1;
        if ((flags & 0x20) != 0) return value;
        return 0;
    }

    /**
     * Draws the outline only; drawArrow fills the same three points first and then calls this for
     * the edges.
     */
    public static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        GameScreen.screenGraphics.drawLine(x1, y1, x2, y2);
        GameScreen.screenGraphics.drawLine(x2, y2, x3, y3);
        GameScreen.screenGraphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Called from throttledUpdate once per accepted frame. It advances smoothTime from the wall
     * clock and leaves the step for this frame in delta.
     */
    public static void updateTimer() {
        GameScreen.updateCount++;
        // prevSmooth keeps last frame's smoothed time, so drift below compares the new raw time
        // against it to detect large clock jumps.
        GameScreen.prevSmooth = GameScreen.smoothTime;

        GameScreen.rawTime = (int) System.currentTimeMillis() - GameScreen.startMillis;
        int drift = GameScreen.rawTime - GameScreen.prevSmooth;

        // Shift the sample history by one slot
        for (int i = 0; i < 3; i++) {
            GameScreen.colorSlots[i] = GameScreen.colorSlots[i + 1];
        }
        GameScreen.colorSlots[3] = GameScreen.rawTime;

        // Collect at most 4 samples for frame-rate smoothing
        if (GameScreen.sampleCount < 4) GameScreen.sampleCount++;

        // Average inter-sample delta
        if (GameScreen.sampleCount > 1) {
            // With four samples the divisor is 3, so raw times 100, 150, 200 and 250 give
            // frameDelta (250 - 100) / 3 = 50. With two samples it is just the last interval.
            GameScreen.frameDelta = (GameScreen.rawTime - GameScreen.colorSlots[4 - GameScreen.sampleCount])
                    / (GameScreen.sampleCount - 1);
        } else {
            GameScreen.frameDelta = 0;
        }

        // Advance the smoothed time, then move it a quarter of the way towards the raw time
        GameScreen.delta = GameScreen.smoothTime;
        // Worked step: smoothTime 180, frameDelta 50 and rawTime 250 give 230, then 230 + (20 >>
        // 2) = 235, so delta becomes 55. The quarter correction pulls the smoothed clock toward
        // the wall clock without jumping to it.
        GameScreen.smoothTime += GameScreen.frameDelta;
        GameScreen.smoothTime += (GameScreen.rawTime - GameScreen.smoothTime) >> 2;
        GameScreen.delta = GameScreen.smoothTime - GameScreen.delta;

        // Clamp huge time jumps
        if (drift < -1000 || drift > 1000) GameScreen.delta = 10;
        // A drift of more than one second either way has just replaced delta with 10, so such a
        // jump adds only 10 to accumulated and the timers. Any remaining negative step is set to
        // 0, so timers never run backwards.
        if (GameScreen.delta < 0) GameScreen.delta = 0;

        // accumulated grows only while started is set, and always by the clamped delta.
        if (GameScreen.started) GameScreen.accumulated += GameScreen.delta;

        // Toggle the blink flag every 300ms
        if (GameScreen.smoothTime - GameScreen.lastBlink > 300) {
            // lastBlink is set to the current smoothed time rather than advanced by 300, so a late
            // frame toggles once instead of catching up.
            GameScreen.blinkState = !GameScreen.blinkState;
            GameScreen.lastBlink = GameScreen.smoothTime;
        }
    }

    /**
     * Runs at most once per 50 ms of wall time, and only while frameDone is set. A negative
     * elapsed time, as after the clock is set back, passes the throttle instead of blocking.
     * loadSlot calls this between strings, so timing keeps running during long reads.
     */
    public static void throttledUpdate(int stage, int progress) {
        // Frame-rate throttle: maximum 20 FPS
        long now = System.currentTimeMillis();
        long elapsed = now - GameScreen.lastThrottleTime;
        if (elapsed >= 0L && elapsed < 50L) return;
        if (!GameScreen.frameDone) return;

        updateTimer();

        // Clamp backwards time jumps
        if (GameScreen.lastUpdate > GameScreen.smoothTime) {
            // If lastUpdate lies ahead of smoothTime, it is moved to a second before it, so the
            // 200 ms test below fires on this same call instead of waiting for the clock to catch
            // up.
            GameScreen.lastUpdate = GameScreen.smoothTime - 1000;
        }
        // More than 200ms since the last update
        if (GameScreen.smoothTime - GameScreen.lastUpdate > 200) {
            // Every 200 ms of smoothed time this calls pauseAndWait and raises updatePending.
            // updateMenu later clears the flag, and for some commands turns it into a fade and
            // redraw.
            GameUtil.pauseAndWait();
            GameScreen.lastUpdate = GameScreen.smoothTime;
            GameScreen.updatePending = true;
        }

        // The timestamp is taken after the work, so the 50 ms gap is measured from the end of the
        // previous update.
        GameScreen.lastThrottleTime = System.currentTimeMillis();
    }

    public static ByteReader openResource(String path, int offset) {
        // The reader starts with a 4096-byte buffer and limit 0. The first readInt or readByte
        // therefore finds position past limit and goes through GameUtil.spend. The offset is added
        // to position only after the stream opened, and a missing resource returns null.
        StreamReader reader = new StreamReader();
        reader.data = new byte[4096];
        reader.position = 0;
        reader.limit = 0;
        // The leading slash makes Class.getResourceAsStream resolve path from the root of the
        // application's resources rather than the class's package.
        reader.stream = GameScreen.activeScreen.getClass().getResourceAsStream("/" + path);
        if (reader.stream == null) return null;
        reader.position += offset;
        return reader;
    }

    /**
     * Two-level lookup: configShorts[itemId + 169] gives an entry number, and configShorts[109 +
     * entry] holds the flags. Clearing bit 15 before the short cast leaves the low 15 bits, so the
     * result is always 0 to 32767; a stored 0x8005 yields 5. updateMenu compares the result with 1
     * and 4.
     */
    public static int getFlags(int itemId) {
        int entryIndex = GameScreen.configShorts[itemId + 169];
        return (short)(GameScreen.configShorts[109 + entryIndex] & ~0x8000);
    }

    public static void pushMenu(int menuId) {
        // A menuStackTop of -1 means the stack is empty. When a menu is already open, its id (or 0
        // when nothing is selected) goes to Canvas2.setMenuState before the new id is pushed.
        if (GameScreen.menuStackTop >= 0) {
            int parent = (GameScreen.hasSelection && GameScreen.menuStackTop >= 0)
                    ? GameScreen.menuStack[GameScreen.menuStackTop] : 0;
            Canvas2.setMenuState(parent, 1, 0);
        }
        GameScreen.menuStack[++GameScreen.menuStackTop] = menuId;
        GameScreen.currentId = 0;
        GameScreen2.prepareDialog();
    }

    /**
     * commandResult is reset to -1 first. Modes other than 0 and 1 therefore return -1, and mode 0
     * returns whatever Fonts.findFocusTarget leaves in commandResult.
     */
    public static int handleCommand(int actorId, int x, int y, int dx, int dy, int filterFlag, int mode) {
        GameScreen.commandResult = -1;
        switch (mode) {
            case 0 -> Fonts.findFocusTarget(actorId, x, y, dx, dy, filterFlag, Integer.MIN_VALUE);
            case 1 -> {
                int bestDist = Integer.MAX_VALUE;
                int bestId = -1;
                // The search origin is the actor's own chained offset plus (x, y).
                int chainOffX = GameScreen2.computeChainOffset(actorId, 0);
                int chainOffY = GameUtil.sumOffset(actorId, 0);
                int originX = chainOffX + x, originY = chainOffY + y;
                // The axis follows the larger component of (dx, dy); ties, including (0, 0),
                // search vertically.
                boolean trackX = (Math.abs(dx) > Math.abs(dy));
                int i = 0, targetId = GameScreen.unitPool[0].id;
                // Scans all 250 pool slots once; targetId is read ahead for the next slot, and the
                // modulo keeps the final read in range.
                while (i < 250) {
                    // Skips free slots, the actor itself, and targets lacking any of the
                    // filterFlag bits. A filterFlag of 0 accepts every live actor.
                    if (!GameScreen.unitPool[i].free && targetId != actorId
                            && (GameScreen.unitPool[GameUtil.indexOfActor(targetId)].flags & filterFlag) == filterFlag) {
                        if (trackX) {
                            int targetCenterX = GameScreen2.computeChainOffset(targetId, 0) + (GameUtil.getWidth(targetId) >> 1);
                            // A positive dx accepts only centres strictly right of originX, a
                            // negative dx only those strictly left, and dx 0 accepts both. From
                            // originX 50 with dx 1, centres 40, 70 and 90 leave 70 as best, at
                            // distance 20. Equal distances keep the first slot found.
                            if ((dx <= 0 || targetCenterX > originX) && (dx >= 0 || targetCenterX < originX)) {
                                int diff = Math.abs(originX - targetCenterX);
                                if (diff < bestDist) { bestDist = diff; bestId = targetId; }
                            }
                        } else {
                            int targetCenterY = GameUtil.sumOffset(targetId, 0) + (getHeight(targetId) >> 1);
                            if ((dy <= 0 || targetCenterY > originY) && (dy >= 0 || targetCenterY < originY)) {
                                int diff = Math.abs(originY - targetCenterY);
                                if (diff < bestDist) { bestDist = diff; bestId = targetId; }
                            }
                        }
                    }
                    i++; targetId = GameScreen.unitPool[i % 250].id;
                }
                // bestId stays -1 when no slot passes the filters.
                GameScreen.commandResult = bestId;
            }
        }
        return GameScreen.commandResult;
    }

    public static boolean hasFlag(int id) {
        // True when attribute 1 of the object is nonzero.
        return GameScreen2.getObjectAttr(id, 1) != 0;
    }

    public static void clearFlag(int id, int flag) {
        // Clears only the given bits and keeps the rest, so flags 0x85 cleared with 0x80 become
        // 0x05.
        GameScreen.unitPool[GameUtil.indexOfActor(id)].flags &= ~flag;
    }

    public static int getHeight(int id) {
        // An id of -1 is treated as no actor and gives 0 without a pool lookup.
        if (id == -1) return 0;
        return GameScreen.unitPool[GameUtil.indexOfActor(id)].height;
    }

    public static int queryOr(int actorId, int fallback) {
        // Integer.MIN_VALUE is the no-value result of Canvas2.queryValue and is replaced by
        // fallback. Any other value, including -1, passes through.
        int value = Canvas2.queryValue(actorId, 1, null);
        return value == Integer.MIN_VALUE ? fallback : value;
    }

    public static void setSelected(int id) {
        GameScreen.selectedItem = id;
        // Focus follows the selection only in selectMode 1, and not while a focused actor carries
        // flag 0x80. Selecting -1 records no selection and leaves focus alone.
        if (GameScreen.selectMode == 1 && GameScreen.selectedItem != -1) {
            if (GameScreen.focusedActor == -1 || (GameScreen.unitPool[GameUtil.indexOfActor(GameScreen.focusedActor)].flags & 0x80) == 0) {
                Fonts.setFocus(GameScreen.selectedItem);
            }
        }
    }

    public static void setLabel(int id, String text) {
        // Concatenating with "" turns a null text into the string "null" rather than storing null.
        GameScreen.unitPool[GameUtil.indexOfActor(id)].label = "" + text;
    }

    public static void updateChildren(Actor actor) {
        // The walk is depth-first, with requestFrame on entry and again after the children. Each
        // live actor therefore requests two frames and a free one requests one.
        Canvas2.requestFrame();
        // Removed actors and their children are skipped; requestFrame is still called once before the
        // return.
        if (actor.free) return;

        int rawId = actor.id;
        // Kind 1 resynchronises the palette. Kind 3 sets the option from recordOptions at the code
        // in object attribute 0, skipping code -1. Other kinds only recurse.
        switch (GameScreen.unitPool[GameUtil.indexOfActor(rawId)].kind) {
            case 1 -> GameUtil.syncPalette(rawId);
            case 3 -> {
                int code = GameScreen2.getObjectAttr(rawId, 0);
                if (code != -1) Canvas2.setOption(rawId, GameScreen.recordOptions[code] != 0);
            }
        }

        // Recurse into children
        for (int i = 0; i < actor.childCount; i++)
            updateChildren(GameScreen.unitPool[Canvas2.childIndex(actor, i)]);

        Canvas2.requestFrame();
    }

    public static void computeBounds(int id) {
        // Bounds start at MAX and MIN so the first child sets all four. With no children they keep
        // these starting values. Only child offsets and sizes are used.
        GameScreen.boundLeft   = Integer.MAX_VALUE;
        GameScreen.boundTop    = Integer.MAX_VALUE;
        GameScreen.boundRight  = Integer.MIN_VALUE;
        GameScreen.boundBottom = Integer.MIN_VALUE;

        Actor parent = GameScreen.unitPool[GameUtil.indexOfActor(id)];
        for (int i = 0; i < parent.childCount; i++) {
            Actor child = GameScreen.unitPool[GameUtil.indexOfActor(parent.childIds[i])];
            // Children at (-5, 3) and (90, 30), each 20 by 10, give left -5, top 3, right 110 and
            // bottom 40.
            if (GameScreen.boundLeft   > child.offsetX)                        GameScreen.boundLeft   = child.offsetX;
            if (GameScreen.boundTop    > child.offsetY)                        GameScreen.boundTop    = child.offsetY;
            if (GameScreen.boundRight  < child.offsetX + child.width)          GameScreen.boundRight  = child.offsetX + child.width;
            if (GameScreen.boundBottom < child.offsetY + child.height)         GameScreen.boundBottom = child.offsetY + child.height;
        }
    }

    public static void resetTransform(Actor actor) {
        // Entries 0 and 1 are copied into 2/3 and 28/29 for this actor and every descendant.
        // Actors without a transform array are left alone, but their children are still visited.
        if (actor.transform != null) {
            actor.transform[28] = actor.transform[2] = actor.transform[0];
            actor.transform[29] = actor.transform[3] = actor.transform[1];
        }
        for (int i = 0; i < actor.childCount; i++) {
            int poolIndex = Canvas2.childIndex(actor, i);
            resetTransform(GameScreen.unitPool[poolIndex]);
        }
    }

    public static int getStateCode(int id) {
        // Reads entry 35 of the actor's transform, so the actor must already have one, for example
        // from GameUtil.initTransform.
        return GameScreen.unitPool[GameUtil.indexOfActor(id)].transform[35];
    }

    public static void centerWidget(int rawId, int unused) {
        // Compute the bounding box of all children
        computeBounds(rawId);

        int parentH = getHeight(rawId);
        int parentW = GameUtil.getWidth(rawId);

        int bottomGap = parentH - GameScreen.boundBottom;  // space below bounding rect
        int rightGap  = parentW - GameScreen.boundRight;   // space right of bounding rect
        int topPad    = -GameScreen.boundTop;
        int leftPad   = -GameScreen.boundLeft;

        // Keep only the amounts by which the children overflow each side
        int offsetX   = leftPad > 0 ? leftPad : 0;
        int offsetY   = topPad  > 0 ? topPad   : 0;
        int padRight  = rightGap  < 0 ? rightGap  : 0;
        int padBottom = bottomGap < 0 ? bottomGap : 0;

        // Only overflow is kept. A 100 by 50 parent whose children span left -5, top 3, right 110
        // and bottom 40 gets transform[8] = 5, [10] = 0, [9] = -10 and [11] = 0. Right and bottom
        // overflow are stored as negative numbers.
        Actor self = GameScreen.unitPool[GameUtil.indexOfActor(rawId)];
        // initTransform runs before the writes so self.transform exists when entries 8 to 11 are
        // set.
        GameUtil.initTransform(self);
        self.transform[8]  = offsetX;
        self.transform[10] = offsetY;
        self.transform[9]  = padRight;
        self.transform[11] = padBottom;
    }

    /**
     * configInts holds four ints per slot starting at 116, and the third of them must be nonzero;
     * slot 3 checks configInts[130]. The record range is cleared before the resource is opened, so
     * a failed open still leaves it cleared.
     */
    public static void loadSlot(int slot) {
        // Skip vacant slots.
        if (GameScreen.configInts[116 + ((slot << 2) + 2)] == 0) return;

        GameUtil.clearRecordRange(slot);

        try {
            // Open the resource for this slot
            if (!GameScreen2.loadAnimResource(slot, 1)) return;

            // Read how many strings follow
            int count = readInt(GameScreen.levelReader);

            // A count of 0, or -1 from readInt when the data runs out, skips straight to closing
            // the reader.
            if (count > 0) {
                // Read the string ids
                int[] stringIds = new int[count];
                for (int i = 0; i < stringIds.length; i++) {
                    stringIds[i] = readInt(GameScreen.levelReader);
                }

                // Read a string for each valid id
                for (int i = 0; i < stringIds.length; i++) {
                    // 0xFFFFFFFF is -1 and marks an id with no string. Ids are reduced modulo
                    // 65448 into strings, so 65450 fills strings[2].
                    if (stringIds[i] != 0xFFFFFFFF) {
                        // Calling throttledUpdate before each string keeps the clock and pause
                        // handling running during long loads.
                        throttledUpdate(10, i);
                        GameScreen.strings[stringIds[i] % 65448] = GameScreen2.readString(GameScreen.levelReader);
                    }
                }
            }

            // Reached only when every read succeeded; strings stored before an exception are kept.
            Canvas2.closeLayerReader();
        } catch (Exception ex) {
            // Ignore read errors.
        }
    }

    /**
     * Opens the resource for the given slot and advances the data reader to the record.
     *
     * @param slot   resource slot number
     * @param record resource record number
     * @return true if the resource was opened, false otherwise
     */
    private static boolean seekAndAdvance(int slot, int record) {
        // The record code is reduced modulo 65536 to index seekOffsets. The offset is added to
        // dataReader's position only after the resource opened, and any exception yields false.
        int index = record % 65536;
        boolean success = false;
        try {
            if (GameScreen2.loadAnimResource(slot, 2)) {
                GameScreen.dataReader.position += GameScreen.seekOffsets[index];
                success = true;
            }
        } catch (Exception e) {
            // ignore
        }
        return success;
    }

    /**
     * When the seek fails, the caller's values array comes back unchanged, so callers can pass a
     * default. Otherwise blockSizes[record] bytes are read as ints, so a 16-byte block gives four
     * entries.
     */
    public static int[] readInts(int slot, int recordCode, int[] values) {
        // Normalise the record code.
        int record = recordCode % 65536;

        try {
            if (!seekAndAdvance(slot, record)) {
                return values;
            }

            // Read the whole block as integers.
            values = new int[GameScreen.blockSizes[record] / 4];
            // If an exception occurs after allocation, the newly allocated, partly filled array is
            // returned, not the caller's.
            for (int i = 0, j = 0; i < GameScreen.blockSizes[record]; i += 4, j++) {
                values[j] = readInt(GameScreen.levelReader);
            }

            Canvas2.closeLayerReader();
        } catch (Exception e) {
            // Fail silently.
        }

        return values;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart in int, so abs of it stays negative.
     */
    public static int abs(int n) { return n < 0 ? -n : n; }

    /**
     * speakerTable is a chain of variable-length records: five header ints, with the key at +1 and
     * the count at +4, then count triples. A record with count 2 spans 5 + 6 = 11 ints, so the
     * next record starts 11 further on. column is an offset into the matching record, and -1 means
     * no key matched.
     */
    public static int findRecord(int key, int mode, int column) {
        int baseOff = 0;
        do {
            int count = GameScreen.speakerTable[baseOff + 4];
            if (GameScreen.speakerTable[baseOff + 1] == key)
                return GameScreen.speakerTable[baseOff + column];
            baseOff += 5 + count * 3;
        } while (baseOff < GameScreen.speakerTable.length);
        return -1;
    }

    /**
     * Commands 0, 5 and 2 consume a pending periodic update while the menu is shown. Command 2
     * just drops it; 0 and 5 turn it into a fade and set pendingRedraw, which also suppresses the
     * option list below on this call.
     */
    public static void updateMenu(int cmd) {
        GameScreen.menuBusy = false;
        if (GameScreen.updatePending && GameScreen.menuShown && (cmd == 0 || cmd == 5 || cmd == 2)) {
            if (cmd == 2) {
                GameScreen.updatePending = false;
            } else {
                Canvas2.requestFade();
                GameScreen.lastUpdate = GameScreen.smoothTime;
                GameScreen.updatePending = false;
                GameScreen.pendingRedraw = true;
            }
        }

        // Display the appropriate background.
        if (GameScreen.menuShown) {
            // In-game menus draw over the game screen; otherwise a plain background is filled and
            // heading strings[6] is centred at x 88.
            if (GameScreen.inGame) {
                GameScreen2.drawScreen();
            } else {
                GameScreen.screenGraphics.setColor(0x1F4776);       // BG.
                GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
                // Heading.
                GameScreen.screenGraphics.setColor(0xFFFFFF);   // Header.
                Canvas2.drawText(1025, GameScreen.strings[6], 88, 5, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // A dialogue below leaves its text box's clip set; the menu tree is drawn on the whole screen.
        GameUtil.setClip(0, 0, 176, 220);
        // The clip is reset first, so the whole tree from root unitPool[0] draws across the full
        // 176 by 220 area.
        GameUtil.drawTree(GameScreen.unitPool[0]);

        // Draw the list of items if a particular command is selected.
        if ((getFlags(cmd) == 1 || getFlags(cmd) == 4) && !GameScreen.pendingRedraw && !GameScreen.titleScreen) {
            // Text colour.
            GameScreen.screenGraphics.setColor(0xFFFFFF);
            // Draw the options.
            GameScreen2.drawTextRange(GameScreen.textFont, GameScreen.textX, GameScreen.textY, GameScreen.pageStartLine);

            // Display the appropriate cursors.
            int arrowY = GameScreen.boxY + GameScreen.boxH + 11 + 5;
            // Arrows sit 16 pixels below the text box. The down arrow at x 82 shows while later
            // pages exist and the up arrow at x 90 once past the first, so both can show side by
            // side.
            if (GameScreen.pageStartLine < GameScreen.pageCount - 1) {
                // Down arrow.
                drawArrow(82, arrowY, 4, 6, 3);
            }
            if (GameScreen.pageStartLine > 0) {
                // Up arrow.
                drawArrow(90, arrowY, 4, 6, 1);
            }
        }
    }

    /**
     * Reads the menu table from the saved record.
     */
    public static int[] loadMenuData() {
        // The record holds an int count followed by that many ints. Null comes back when the
        // record is absent, or when an exception hits before the array exists; a count read as -1
        // raises NegativeArraySizeException. An exception during the element reads returns the
        // partly filled array.
        int[] result = null;

        byte[] data;
        if ((data = GameUtil.readRecord("nciMen")) == null) {
            return null;
        }
        try {
            GameScreen.fallbackReader = Fonts.openReader(data);

            result = new int[readInt(GameScreen.fallbackReader)];

            for (int i = 0; i < result.length; i++) {
                result[i] = readInt(GameScreen.fallbackReader);
            }

            // Now release the reader.
            GameScreen.fallbackReader = GameUtil.release(GameScreen.fallbackReader);
        } catch (Exception e) {
            // Fail silently.
        }
        return result;
    }

    public static void setField(int index, int key, int value) {
        // menuTable is read as rows of four ints keyed by their first. Only the first row whose
        // key equals index gets key in its fourth slot, and no match changes nothing.
        for (int i = 0, n = GameScreen.menuTable.length; i < n; i += 4) {
            if (index == GameScreen.menuTable[i]) {
                GameScreen.menuTable[i + 3] = key;
                return;
            }
        }
    }

    public static void renderHud(int x, int y, int width, int height) {
        // A fade request waits while busyA or pendingRedraw is set. Once taken, it sets statusFade
        // to 200 and is cleared.
        if (GameScreen.fadeRequested && !GameScreen.busyA && !GameScreen.pendingRedraw) {
            GameScreen.statusFade = 200;
            GameScreen.fadeRequested = false;
        }
        if (GameScreen.fadeOut) {
            // fadeOut hides the status at once. Outside the title screen it also turns a
            // selectedId that has no selectedIdx into -3, and fires action 9 or 10 for
            // pendingAction 6 or 7.
            GameScreen.statusFade = 0;
            GameScreen.fadeOut = false;
            if (!GameScreen.titleScreen) {
                if (GameScreen.selectedId != -1 && GameScreen.selectedIdx == -1) {
                    GameScreen.selectedIdx = -3;
                }
                switch (GameScreen.pendingAction) {
                    case 6 -> Canvas2.triggerAction(9, 1);
                    case 7 -> Canvas2.triggerAction(10, 1);
                }
            }
        }

        // Draw the info text box
        GameScreen2.drawSimpleButton(-2048, x, y, width, height);

        // Anything to display?
        if (!GameScreen.fadeRequested && !GameScreen.fadeOut && GameScreen.statusFade != 0) {
            // If there's some status text, display it.
            if (GameScreen.statusText.length() != 0) {
                // Advance the status timer while the menu is closed.
                if (!GameScreen.menuShown) {
                    // statusTimer advances by the frame's clamped delta only while the menu is
                    // closed.
                    GameScreen.statusTimer += GameScreen.delta;
                }
                Fonts.drawString(1024,
                    GameScreen.statusText, Graphics.TOP | Graphics.HCENTER,
                    x + 10, y + 10, width - 20, 0xE5FE);
            }
            // A statusIndex of -1 means no choices. Otherwise the option lines go through the same
            // drawTextRange call that updateMenu uses for its list.
            if (GameScreen.statusIndex != -1) { // Choices available
                // Draw the options.
                GameScreen.screenGraphics.setColor(0xFFFFFF);

                GameScreen2.drawTextRange(
                GameScreen.textFont, GameScreen.textX,
                GameScreen.textY, GameScreen.pageStartLine);
            }
        }
    }

    /**
     * Get the text associated with the given string id.
     */
    private static String getMenuText(int stringId, int mode, int item) {
        // stringId is reduced modulo 65448 like all string lookups. Mode 0 replaces evidence in
        // state 0 with strings[73] plus a 1-based number, so item 2 shows "#3". Mode 1 returns
        // null for leads in state 2 and otherwise fills in "current/max"; 3 held and 2 more give
        // "3/5". Other modes return the plain string.
        String text = GameScreen.strings[stringId % 65448];

        if (mode == 0) {
            if (GameScreen2.getEvidenceState(item, 1) == 0) {
                text = GameScreen.strings[73] + " #" + (item + 1);
            }
        } else if (mode == 1) {
            if (GameUtil.getLeadState(item, 1) == 2) {
                return null;
            }
            // Get the current and maximum number of items.
            int current = GameScreen2.countEvidence(1);
            int max = current + GameScreen2.countEvidence(0);
            // Format the string.
            text = Fonts.formatText(text, "" + current + "/" + max, 1);
        }
        return text;
    }

    /**
     * Two passes cover the same entries. The first sums line counts from Canvas2.layoutLines to
     * size the result; the second fills it from GameScreen2.wrapText. Both must split each text
     * into the same number of lines. menu holds menu.length / size entries, each with its string
     * id at offset, and a trailing partial entry is ignored.
     */
    public static String[] buildTextLines(int lineWidth, int[] menu, int size, int offset, int mode) {
        // Get the number of menus to be drawn.
        int count = menu.length / size;
        // Get the offset of the first array.
        int entryOffset = offset;
        // Get the total number of lines to display.
        int total = 0;

        for (int i = 0; i < count; i++) {
            String text = getMenuText(menu[entryOffset], mode, i);
            if (text != null) {
                total += Canvas2.layoutLines(text, lineWidth, 1024, -1).length;
            }
            entryOffset += size;
        }

        // Return the array of strings for display.
        String[] result = new String[total];

        // Now actually break up the strings, from the same offset as the counting pass.
        entryOffset = offset;
        int lineIndex = 0;
        for (int i = 0; i < count; i++) {
            String text = getMenuText(menu[entryOffset], mode, i);
            if (text != null) {
                String[] lines = GameScreen2.wrapText(text, lineWidth, 1024);
                // Insert the lines and prepend the number (relative to i).
                for (int j = 0, lineCount = lines.length; j < lineCount; j++) {
                    // Each line is prefixed with its entry number and a space, so entry 2 wrapped
                    // into two lines gives "2 first" and "2 second". drawList parses that number
                    // back to group lines into categories.
                    result[lineIndex + j] = "" + i + " " + lines[j];
                }
                clearArray(lines);
                lineIndex += lines.length;
            }
            entryOffset += size;
        }
        return result;
    }

    public static void clearArray(String[] lines) {
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = null;
            }
        }
    }

    /**
     * Lays out the next dialogue page into menuLines, menuX, menuY, menuWidth, menuHeight and
     * textScroll, and returns true. When the script has no further text it restores scriptPos,
     * deletes the "nciDia" record and returns false. textStart and textEnd bound the page within
     * the text from buildDialogText, and the next call continues from textEnd.
     */
    public static boolean layoutDialog(boolean roleFlag) {
        int temp = GameScreen.scriptPos, slot = 0;
        // Check whether the current text continues on a further page.
        boolean isDone;
        // This branch is taken only when roleFlag is set and the current code is neither
        // 0xFF00000D nor 0xFF00000E. While text remains past textEnd it keeps isDone true, which
        // skips the event loop and pages through the same line.
        if ((isDone = ((roleFlag && GameScreen.scriptCode[GameScreen.scriptPos] != 0xFF00000D) && GameScreen.scriptCode[GameScreen.scriptPos] != 0xFF00000E))) {
            // Continue from last position if the entire string hasn't been read.
            if (GameScreen.textEnd < buildDialogText(false).length()) {
                GameScreen.textStart = GameScreen.textEnd;
            } else {
                isDone = false;
                GameScreen.textStart = 0;
            }
        } else {
            GameScreen.textStart = 0;
        }
        // Skip events until the next line of text is found.
        while (!isDone && (GameScreen.scriptPos < GameScreen.scriptCode.length
                && (GameScreen.scriptCode[GameScreen.scriptPos] < 0xFF00000A
                || GameScreen.scriptCode[GameScreen.scriptPos] > 0xFF00000E || roleFlag))) {
            // While roleFlag is true, codes 0xFF00000A to 0xFF00000E are still consumed here and
            // reset roleFlag. The entry just shown is thus stepped over, and the loop stops at the
            // following text entry.
            switch (GameScreen.scriptCode[GameScreen.scriptPos]) {
                // Set the talkers to the speakers and the current set positions.
                case 0xFF000008, 0xFF000009: {
                    // 0xFF000008 fills slot 0 and 0xFF000009 fills slot 1. The previous icon and
                    // sound move to slot 2 + slot first, and the two operands become the new ones,
                    // so the code spans three words.
                    slot = (GameScreen.scriptCode[GameScreen.scriptPos] == 0xFF000008
                            ? 0
                            : 1);
                    GameScreen.optionIcons[2 + slot] = GameScreen.optionIcons[slot];
                    GameScreen.optionSounds[2 + slot] = GameScreen.optionSounds[slot];
                    GameScreen.optionIcons[slot] = GameScreen.scriptCode[GameScreen.scriptPos + 1];
                    GameScreen.optionSounds[slot] = GameScreen.scriptCode[GameScreen.scriptPos + 2];
                    GameScreen.scriptPos += 3;
                    break;
                }
                // Jump over the alternative lines.
                case 0xFF00000A:
                case 0xFF00000B:
                case 0xFF00000C: {
                    roleFlag = false;
                    // These entries are the code, a count word and count / 2 alternatives, so a
                    // count of 6 skips 2 + 3 = 5 words.
                    GameScreen.scriptPos += 2+(GameScreen.scriptCode[GameScreen.scriptPos+1]>>1);
                    break;
                }
                // Jump over two values.
                case 0xFF00000D:
                case 0xFF00000E: {
                    roleFlag = false;
                    GameScreen.scriptPos += 2;
                    break;
                }
                case 0xFF00000F: {
                    // 0xFF00000F sets waitLock, with waitFlag from its operand, and 0xFF000010
                    // clears it. Neither ends the loop.
                    GameScreen.waitLock = true;
                    GameScreen.waitFlag = GameScreen.scriptCode[GameScreen.scriptPos+1] != 0;
                    GameScreen.scriptPos += 2;
                    break;
                }
                case 0xFF000010: {
                    GameScreen.waitLock = false;
                    GameScreen.scriptPos ++;
                    break;
                }
            }
        }
        if (GameScreen.scriptPos < GameScreen.scriptCode.length) {
            // From here slot, isDone and temp are reused: isDone says whether a portrait is shown
            // (viewX > 0), and temp holds the font height.
            slot = 1;
            roleFlag = (GameScreen.scriptCode[GameScreen.scriptPos] == 0xFF00000D
                || GameScreen.scriptCode[GameScreen.scriptPos] == 0xFF00000E);

            // Check if there is a portrait active.
            isDone = GameScreen.viewX > 0;

            // Default text box size: four and a half lines of text.
            temp = GameScreen2.getFontHeight(1024);
            GameScreen.menuWidth = (isDone ? GameScreen.bgW : 176) - 2 - 1;
            // The default box fits four and a half lines: font height 12 gives 11 + 48 + 6 + 1 =
            // 66. Pages of up to five lines later shrink this to 11 + height * (lines - 1) + 1,
            // which is 36 for three lines. The width starts at the screen width, or bgW beside a
            // portrait, minus 3.
            GameScreen.menuHeight = 11 + (temp << 2) + (temp >> 1) + 1;

            // Pick one of the alternative lines at random.
            if (!roleFlag && GameScreen.textStart == 0) {
                // One of count / 2 alternatives is picked only when textStart is 0. Later pages of
                // the same line keep textLineSkip, so they continue the same alternative.
                GameScreen.textLineSkip = GameScreen2.nextRandom()
                    % (GameScreen.scriptCode[GameScreen.scriptPos + 1] >> 1);
            }

            // A speaker ID of -1 indicates a message rather than dialog.
            boolean leftSpeaker = Canvas2.isLeftSpeaker();
            boolean noSpeaker = GameScreen.optionIcons[(leftSpeaker ? 0 : 1)] == -1;
            // The speaker name comes from column 3 of the speaker's speakerTable record. The "|\n"
            // line is added in both cases, so it also counts toward the five-line limit below.
            String prefix = (noSpeaker
                    ? "" : GameScreen.strings[findRecord(GameScreen.optionIcons[(leftSpeaker ? 0 : 1)], -1, 3) % 65448] + "\n")
                    + "|\n";
            String text;
            GameScreen.textEnd = (text = buildDialogText(roleFlag)).length();
            clearArray(GameScreen.menuLines);
            GameScreen.menuLines = null;  // Help gc.
            String shown;
            boolean again;
            // With a speaker, shorten the page until it fits in five lines.
            do {
                // If a page lays out as seven lines, textEnd is pulled back to just after the last
                // newline, ". ", "? " or "! " found between textStart and textEnd - 2. Failing
                // that, it moves to just after the last comma past textStart. With neither, the
                // loop stops and keeps the long page. Messages without a speaker are never
                // shortened.
                shown = prefix + text.substring(GameScreen.textStart, GameScreen.textEnd);
                GameScreen.menuLines = null;
                GameScreen.menuLines = Canvas2.layoutLines(shown, GameScreen.menuWidth - 11, 1024, -1);
                if (again = !noSpeaker && GameScreen.menuLines.length > 5) {
                    // The last line break, or sentence end followed by a space.
                    int index = -1;
                    for (int i = GameScreen.textEnd - 2; i > GameScreen.textStart; i--) {
                        char c;
                        if ((c = text.charAt(i)) == '\n'
                                || (c == '.' || c == '?' || c == '!') && text.charAt(i + 1) == ' ') {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        GameScreen.textEnd = index + 1;
                    } else if ((index = text.lastIndexOf(',', GameScreen.textEnd - 2)) != -1
                                && index > GameScreen.textStart) {
                        GameScreen.textEnd = index + 1;
                    } else {
                        again = false;
                    }
                }
            } while (again);
            int lineCount = GameScreen.menuLines.length;
            GameScreen.menuLines = null;  // Help gc.
            // Once the page is settled, the layout is repeated with the final line count as its
            // limit.
            GameScreen.menuLines = Canvas2.layoutLines(shown, GameScreen.menuWidth - 11, 1024, lineCount);
            char c;
            // A space or newline right after the page end is stepped over, so the next page does
            // not start with it.
            if (GameScreen.textEnd < text.length()
                    && ((c = text.charAt(GameScreen.textEnd)) == ' ' || c == '\n')) {
                GameScreen.textEnd++;
            }

            // Fit the box width to the widest line.
            int w = 0, curr;
            for (int i = 0; i < GameScreen.menuLines.length; i++) {
                if ((curr = Canvas2.measureWidth(1024, GameScreen.menuLines[i])) > w) {
                    w = curr;
                }
            }
            // The width becomes the widest laid-out line plus the 11-pixel inner margin, replacing
            // the default.
            GameScreen.menuWidth = w + 11;
            if (!noSpeaker) {
                // X-offset of the text box.
                GameScreen.menuX = 1
                    + (isDone ? GameScreen.viewX : 0);  // Shift to the right of the portrait.

                // The box must reach past the x from bubbleTailX. For a left speaker its width is
                // at least 8 + tailX - menuX + 11. For a right speaker the box is right-aligned,
                // so with menuX 1 and width 80 it moves to 176 - 1 - 80 = 95.
                w = Canvas2.bubbleTailX(leftSpeaker);
                if (leftSpeaker) {
                    curr = 8 + w - GameScreen.menuX // Right edge of the portrait offset.
                        + 11; // Inner box margin.
                } else {
                    curr = 176 - GameScreen.menuX - w
                        + 11; // Inner box margin.
                    GameScreen.menuX = 176 - GameScreen.menuX - GameScreen.menuWidth;
                }
                if (GameScreen.menuWidth < curr) {
                    GameScreen.menuWidth = curr;
                    if (!leftSpeaker) {
                        // After widening, a right speaker's box is re-aligned to end at x 175,
                        // less viewX when a portrait is shown.
                        GameScreen.menuX = 175 - GameScreen.menuWidth
                                - (isDone ? GameScreen.viewX : 0);
                    }
                }
            }

            // Reset the height appropriately.
            if (GameScreen.menuLines.length <= 5) {
                // Height of the text box.
                GameScreen.menuHeight = 11
                        + (temp * (GameScreen.menuLines.length - 1))
                        + 1;
            }

            if (noSpeaker) {
                // Centre the text box in the screen.
                GameScreen.menuX = (176 - GameScreen.menuWidth) >> 1;
                // Messages without a speaker are centred in the 176 by 220 area.
                GameScreen.menuY = (220 - GameScreen.menuHeight) >> 1;
            } else {
                w = 0;
                for (int i = 0; i < 2; i++) {
                    if (GameScreen.optionIcons[i] != -1) {
                        curr = Canvas2.getImageHeight(findRecord(GameScreen.optionIcons[i], -1, 2));
                        if (curr > w) {
                            w = curr;
                        }
                    }
                }

                // Try and put the text box above the portrait.
                GameScreen.menuY = 220 - w - 11;
                // menuY starts 11 above the tallest speaker portrait. With room for the box plus
                // 12, the box sits 2 above that gap; otherwise it is centred in what is left. A
                // portrait 60 high gives menuY 149, and a 36-high box needs 44; since 149 >= 48,
                // menuY becomes 103.
                int needed = GameScreen.menuHeight + 8;
                if (GameScreen.menuY >= needed + 4) {
                    GameScreen.menuY -= needed + 2;
                } else {
                    // Otherwise use the space available.
                    GameScreen.menuY -= needed + ((GameScreen.menuY - needed) >> 1);
                }
            }

            // Initialise GameScreen.dialogSlideTime - the delay before clearing the text.
            GameScreen.dialogSlideTime = 250;

            // Centre short text vertically in the box.
            int innerHeight = GameScreen.menuHeight - 11;
            int textHeight;
            if ((textHeight = (GameScreen.menuLines.length - 1) * temp + 1) < innerHeight) {
                GameScreen.textScroll = ((textHeight - innerHeight) >> 1) << 8;
            } else {
                GameScreen.textScroll = 0;
            }
            return true;
        } else {
            // Reset the script position and delete the record.
            GameScreen.scriptPos = temp;
            // With scriptPos restored to its value on entry, the dialogue record is deleted and
            // false tells the caller no page was laid out.
            GameUtil.deleteRecord("nciDia");
            return false;
        }
    }

    /**
     * With roleFlag the text is strings[76] for 0xFF00000D and strings[77] otherwise. Without it,
     * the text is the chosen alternative at scriptPos + 2 + textLineSkip. It is prefixed by
     * strings[scriptProceed] and a space when scriptProceed is set and the speaker side matches
     * scriptFlag.
     */
    private static String buildDialogText(boolean roleFlag) {
        return roleFlag
        ? GameScreen.strings[(GameScreen.scriptCode[GameScreen.scriptPos] == 0xFF00000D ? 76 : 77) % 65448]
        : (GameScreen.scriptProceed != -1
                && Canvas2.isLeftSpeaker() == GameScreen.scriptFlag
                ? GameScreen.strings[GameScreen.scriptProceed % 65448] + " " : "")
                + GameScreen.strings[GameScreen.scriptCode[GameScreen.scriptPos + 2 + GameScreen.textLineSkip] % 65448];
    }

    public static int getLeftMargin() {
        // Two pixels, shifted right past a portrait when viewX is positive.
        return GameScreen.viewX > 0 ? 2 + GameScreen.viewX : 2;
    }

    /**
     * layoutDialog sets dialogSlideTime to 250; a box counts as shown until the value is 0 again.
     */
    public static boolean hasDialogBox() { return GameScreen.dialogSlideTime != 0; }

    /**
     * pairs is read in rows of four, with pairCount counting ints; the first two ints of a row are
     * item ids. The first row whose two items both have field 1 equal to 1 wins. It opens the
     * menu, points the blink slots at the two inventory rows with blinkTimer -1, and returns true.
     * Otherwise nothing changes.
     */
    public static boolean findPair() {
        int firstItem = -1, secondItem = -1;
        for (int i = 0; i < GameScreen.pairCount; i += 4) {
            firstItem = GameScreen.pairs[i];
            secondItem = GameScreen.pairs[i + 1];
            if (GameUtil.getItemField(findItemRow(firstItem), 1) == 1 && GameUtil.getItemField(findItemRow(secondItem), 1) == 1)
                break;
            firstItem = secondItem = -1;
        }
        if (firstItem != -1 && secondItem != -1) {
            Fonts.showMenu();
            GameScreen.blinkChannel = 0;
            GameScreen.blinkSlotA = findItemRow(firstItem);
            GameScreen.blinkSlotB = findItemRow(secondItem);
            GameScreen.blinkTimer = -1;
            return true;
        }
        return false;
    }

    public static boolean isMatch(int offs, int type, boolean rejectLinked, boolean rejectInactive) {
        // An offset of -1 means no entry. The entry's first word must equal type, and the checks
        // below only tighten types 2 and 3.
        if (offs == -1) return false;
        boolean equal = false;
        if (GameScreen.objectTable[offs] == type) {
            equal = true;
            if (type == 2) {
                // For type 2, a set linked entry at 16 fails the match when rejectLinked is set,
                // and an off option at 14 when rejectInactive is set.
                if (rejectLinked && GameScreen.objectTable[offs + 16] != -1) equal = false;
                if (rejectInactive && GameScreen.objectTable[offs + 14] == 0) equal = false;
            } else if (type == 3 && rejectInactive && GameScreen.viewMode != 0x1 && GameScreen.zoomTarget != offs) {
                equal = false;
            }
        }
        return equal;
    }

    private static void countMissedClick() {
        // Every fifth missed click lowers the rating by one and restarts the count; a click that
        // hits resets it in updateGame.
        if (++GameScreen.missedClicks >= 5) { GameUtil.lowerRating(1); GameScreen.missedClicks = 0; }
    }

    /**
     * Returns false only once pendingEnd is set while no script runs, no dialogue is open and no
     * script is queued; otherwise it returns true. While holdTimer is positive, the rest of the
     * frame is skipped.
     */
    public static boolean updateGame() {
        int imageHeight, imageWidth;
        GameScreen.scriptTimer += GameScreen.delta;

        if (GameScreen.holdTimer > 0) {
            GameScreen.holdTimer -= GameScreen.delta;
            return true;
        } else if (!GameScreen.busy && GameScreen.pressCount > 0) {
            // pressCount drops to 0 only when idle; while a script runs it is held at 220 or more.
            GameScreen.pressCount = 0;
        }

        if (GameScreen.busy) {
            // When stepDialog reports the script finished, the script's second scriptMarks word is
            // set to 1. The nextScript start below will not load it again, and matching next or
            // queued requests are dropped.
            if (!Canvas2.stepDialog()) {
                GameScreen.busy = false;
                GameScreen.clickPending = false;
                if (GameScreen.currentScript == GameScreen.nextScript) GameScreen.nextScript = -1;
                if (GameScreen.currentScript == GameScreen.queuedScript) GameScreen.queuedScript = -1;
                GameScreen.scriptMarks[2 * GameScreen.currentScript + 1] = 1;
                GameScreen.currentScript = -1;
            }
            if (GameScreen.pressCount < 220) GameScreen.pressCount = 220;
        }
        if (!GameScreen.busy && GameScreen.nextScript != -1) {
            GameScreen.currentScript = GameScreen.nextScript;
            // scriptMarks holds two ints per script: the start offset in scriptBlock and a done
            // flag. A script already marked done is not reloaded, and nextScript is cleared either
            // way.
            if (GameScreen.scriptMarks[2 * GameScreen.currentScript + 1] == 0) {
                GameUtil.loadScript(GameScreen.scriptBlock, GameScreen.scriptMarks[2 * GameScreen.currentScript]);
                GameScreen.busy = true;
                GameScreen.scriptTimer = 0;
            }
            GameScreen.nextScript = -1;
        }

        // Move the cursor with the direction keys
        if (!GameScreen.busy && !GameScreen.inputLocked && !GameScreen.dialogOpen) {
            // The step grows with frame time and key-hold time: delta 50 and holdTime 100 give
            // (8800 + 6400) >> 12 = 3 pixels. holdTime's share is capped at 25600, reached at
            // holdTime 400, and the result is clamped to 1..10.
            int moveSteps = (176 * GameScreen.delta
                    + (GameScreen.holdTime << 6 > 25600 ? 25600 : GameScreen.holdTime << 6)) >> 12;
            if (moveSteps < 1) moveSteps = 1;
            if (moveSteps > 10) moveSteps = 10;
            if (GameUtil.isKeyHeld(262160)) {
                GameScreen.cursorX -= moveSteps;
                // In viewMode 0, pushing against an edge scrolls the view by the same step the
                // other way. The cursor stays within 0..176 horizontally and 0..218 vertically.
                // Left wins over right, and up over down, when both are held.
                if (GameScreen.cursorX < 0) {
                    GameScreen.cursorX = 0;
                    if (GameScreen.viewMode == 0) GameScreen.viewX += moveSteps;
                }
            } else if (GameUtil.isKeyHeld(262164) && (GameScreen.cursorX += moveSteps) > 176) {
                GameScreen.cursorX = 176;
                if (GameScreen.viewMode == 0) GameScreen.viewX -= moveSteps;
            }
            if (GameUtil.isKeyHeld(262152)) {
                GameScreen.cursorY -= moveSteps;
                if (GameScreen.cursorY < 0) {
                    GameScreen.cursorY = 0;
                    if (GameScreen.viewMode == 0) GameScreen.viewY += moveSteps;
                }
            } else if (GameUtil.isKeyHeld(262156) && (GameScreen.cursorY += moveSteps) > 218) {
                GameScreen.cursorY = 218;
                if (GameScreen.viewMode == 0) GameScreen.viewY -= moveSteps;
            }
            if (GameUtil.isKeyHeld(262160) || GameUtil.isKeyHeld(262164) || GameUtil.isKeyHeld(262152) || GameUtil.isKeyHeld(262156)) {
                // Any held direction sets inputLocked and marks the cursor moved. In viewMode 0
                // the scroll is then clamped.
                GameScreen.inputLocked = true;
                if (!GameScreen.cursorMoved) GameScreen.cursorMoved = true;
                if (GameScreen.viewMode == 0) GameUtil.clampScroll(false);
            }
        }
        int offs = 0;
        if (GameScreen.clickPending && !GameScreen.busy) {
            // Before hit tests, each type 2 entry records in word 17 whether an object inside it
            // was hit while its option (word 14) is on. Entries differ in length, so
            // nextEntryOffset walks the table.
            for (int i = 0; i < GameScreen.objectCount; i++) {
                if (GameScreen.objectTable[offs] == 2) {
                    GameScreen.objectTable[offs + 17] = 0;
                    if (GameScreen.objectTable[offs + 14] == 1) GameScreen.objectTable[offs + 17] = Canvas2.isContainedObjectHit(offs) ? 1 : 0;
                }
                offs = GameUtil.nextEntryOffset(offs);
            }
        }
        if (GameScreen.recordOptions[4] == 1) { // Idle countdown
            // After more than 10000 ms of idle time a hint starts and the timer restarts. Time
            // counts only while nothing is picked, no script runs and no dialogue is open.
            if (GameScreen.idleHintTimer > 10000) { Canvas2.startHint(); GameScreen.idleHintTimer = 0; }
            else if (GameScreen.pickedItem == -1 && !GameScreen.busy && !GameScreen.dialogOpen) GameScreen.idleHintTimer += GameScreen.delta;
        }
        if (GameScreen.sparkleLife > 0) { // Pulsing fade effect
            // Life falls by 25 per ms of delta. The radius grows by 1600 per ms up to 491520 while
            // life exceeds 58983, and shrinks by 3200 per ms toward 0 once life is below 6553.
            // Otherwise it follows 491520 + sinTable at four times the angle, times 15360 >> 14.
            // The angle wraps at 92160, so phase >> 8 stays below 360.
            GameScreen.sparkleLife -= 25 * GameScreen.delta;
            if ((GameScreen.sparkleAngle += 50 * GameScreen.delta) >= 92160) GameScreen.sparkleAngle -= 92160;
            if (GameScreen.sparkleLife > 58983 && GameScreen.sparkleRadius < 491520)       GameScreen.sparkleRadius += 1600 * GameScreen.delta;
            else if (GameScreen.sparkleLife < 6553 && GameScreen.sparkleRadius > 0) { if ((GameScreen.sparkleRadius -= 3200 * GameScreen.delta) < 0) GameScreen.sparkleRadius = 0; }
            else if (GameScreen.sparkleLife > 6553) {
                int phase = 4 * GameScreen.sparkleAngle;
                if (phase >= 92160) phase %= 92160;
                GameScreen.sparkleRadius = 491520 + (GameScreen.sinTable[phase >> 8] * 15360 >> 14);
            }
        }
        int countTick = 0, enclosingOffs, entryWidth, entryHeight, boxX, boxY, hitX, hitWidth, hitY, hitHeight;
        switch (GameScreen.viewMode) {
            case 0:
                // countTick starts at 1 and is cleared when an entry takes the click, so a click
                // that hits nothing counts as a miss.
                if (GameScreen.clickPending && !GameScreen.busy) {
                    offs = 0;
                    countTick = 1;
                    for (int i = 0, n = GameScreen.objectCount; i < n; i++) {
                        boxX = GameScreen.objectTable[offs + 1] + GameScreen.viewX;
                        boxY = GameScreen.objectTable[offs + 2] + GameScreen.viewY;
                        entryWidth = GameScreen.objectTable[offs + 3];
                        entryHeight = GameScreen.objectTable[offs + 4];
                        // Entries inside a type 2 container whose link word is unset are
                        // positioned relative to that container.
                        if ((enclosingOffs = Canvas2.findContainer(offs)) != -1 && isMatch(enclosingOffs, 2, true, false)) {
                            boxX = GameScreen.objectTable[enclosingOffs + 1] + GameScreen.objectTable[offs + 1] + GameScreen.viewX;
                            boxY = GameScreen.objectTable[enclosingOffs + 2] + GameScreen.objectTable[offs + 2] + GameScreen.viewY;
                        }
                        hitX      = GameScreen2.hitBoxX(boxX, entryWidth);
                        hitWidth  = GameUtil.hitBoxSize(entryWidth);
                        hitY      = GameScreen2.hitBoxY(boxY, entryHeight);
                        hitHeight = GameUtil.hitBoxSize(entryHeight);
                        if (isInside(GameScreen.cursorX, GameScreen.cursorY, hitX, hitY, hitWidth, hitHeight)) {
                            switch (GameScreen.objectTable[offs]) {
                            case 0:
                                // For type 0, a word 13 of 1 means already done and lets the click
                                // fall through to later entries. Inside a container, the entry
                                // reacts only when the container's option is on. A failed
                                // activation still completes the entry when word 6 is set and
                                // words 7 and 11 are -1.
                                if (GameScreen.objectTable[offs + 13] != 1) {
                                    if (enclosingOffs == -1 || isMatch(enclosingOffs, 2, true, true)) {
                                        if (Canvas2.activateObject(offs)) {
                                            if (GameScreen.objectTable[offs + 13] == 0) {
                                                GameScreen.objectTable[offs + 13] = 1;
                                            }
                                        } else if (GameScreen.objectTable[offs + 6] != -1 && GameScreen.objectTable[offs + 7] == -1 && GameScreen.objectTable[offs + 11] == -1 && GameScreen.objectTable[offs + 13] == 0) {
                                            GameScreen.objectTable[offs + 13] = 1;
                                        }
                                    }
                                    // Setting i to objectCount ends the scan after this entry, and
                                    // countTick 0 marks the click as used.
                                    i = GameScreen.objectCount;
                                    countTick = 0;
                                }
                                break;
                            case 1:
                                // Type 1 is spent by setting word 12 to -1, under the same
                                // container and fallback rules as type 0.
                                if (GameScreen.objectTable[offs + 12] != -1) {
                                    if (enclosingOffs == -1 || isMatch(enclosingOffs, 2, true, true)) {
                                        if (Canvas2.activateObject(offs)) {
                                            GameScreen.objectTable[offs + 12] = -1;
                                        } else if (GameScreen.objectTable[offs + 6] != -1 && GameScreen.objectTable[offs + 7] == -1 && GameScreen.objectTable[offs + 11] == -1) {
                                            GameScreen.objectTable[offs + 12] = -1;
                                        }
                                    }
                                    i = GameScreen.objectCount;
                                    countTick = 0;
                                }
                                break;
                            case 2:
                                if (GameScreen.objectTable[offs + 16] == -1 && GameScreen.objectTable[offs + 17] == 0) {
                                    // Only unlinked type 2 entries whose contents were not hit in
                                    // the pre-pass react. Bit 0 of word 15 makes the option a
                                    // toggle, and bit 1 defers the write into pendingSlot and
                                    // pendingValue, applied once no script runs. A non-toggle can
                                    // only be switched on.
                                    boolean toggles = (GameScreen.objectTable[offs+15]&0x1) == 1,
                                        deferred = (GameScreen.objectTable[offs+15]>>0x1&0x1) != 0;
                                    if (!toggles) {
                                        // Only check that the option is on
                                        if (GameScreen.objectTable[offs + 14] == 0 && Canvas2.activateObject(offs)) {
                                            if (deferred) {
                                                GameScreen.pendingSlot = offs + 14;
                                                GameScreen.pendingValue= 1;
                                            } else {
                                                GameScreen.objectTable[offs + 14] = 1;
                                            }
                                        }
                                    } else {
                                        if (Canvas2.activateObject(offs)) {
                                            if (GameScreen.objectTable[offs + 14] == 1) {
                                                if (deferred) {
                                                    GameScreen.pendingSlot = offs + 14;
                                                    GameScreen.pendingValue= 0;
                                                } else {
                                                    GameScreen.objectTable[offs + 14] = 0;
                                                }
                                            } else if (deferred) {
                                                GameScreen.pendingSlot = offs + 14;
                                                GameScreen.pendingValue= 1;
                                            } else {
                                                GameScreen.objectTable[offs + 14] = 1;
                                            }
                                        }
                                    }
                                    i = GameScreen.objectCount;
                                    countTick = 0;
                                }
                                break;
                            case 3:
                                // A type 3 inside a closed container takes no action, but still
                                // counts as a hit, and the scan continues.
                                if (enclosingOffs != -1 && !isMatch(enclosingOffs, 2, true, true)) {
                                    countTick = 0;
                                    break;
                                }
                                if (Canvas2.activateObject(offs)) {
                                    // Initialise the new list, positioning the cursor.
                                    GameScreen.zoomTarget = offs;
                                    GameScreen.overlayImage = GameScreen.objectTable[offs + 13];
                                    GameUtil.setState(1);

                                    // Centre the chosen item on the screen.
                                    imageWidth = getImageWidth(GameScreen.overlayImage);
                                    imageHeight= Canvas2.getImageHeight(GameScreen.overlayImage);
                                    // The overlay is centred on (88, 110) with barHeight counted
                                    // into the height: width 100, height 80 and barHeight 20 give
                                    // overlayX 38 and overlayY 60.
                                    GameScreen.overlayX = 88 - (imageWidth >> 1);
                                    GameScreen.overlayY = 110 - ((imageHeight) + GameScreen.barHeight >> 1);
                                }
                                i = GameScreen.objectCount;
                                countTick = 0;
                                break;
                            default:
                                break;
                            }
                        }
                        offs = GameUtil.nextEntryOffset(offs);
                    }
                    if (countTick == 0) { // Reset the counter
                        GameScreen.missedClicks = 0;
                    } else {
                        // Run the pending script if there is one.
                        if (GameScreen.pendingNext != -1 && GameScreen.jumpTarget != -1) {
                            GameScreen.currentScript = GameScreen.jumpTarget;
                            GameUtil.loadScript(GameScreen.scriptBlock, GameScreen.scriptMarks[2 * GameScreen.currentScript]);
                            GameScreen.busy = true;
                            GameScreen.scriptTimer = 0;
                            GameScreen.pendingNext = -1;
                            GameScreen.jumpPending = true;
                        }
                    }
                }
                break;
            case 1: // Picking from a list
                // overlayState 0 handles clicks, a positive state recentres the overlay, and a
                // negative one returns to the scene and frees image 25. While a script runs and
                // pendingEnd is clear, nothing happens.
                if (GameScreen.overlayState == 0 && !GameScreen.busy) {
                    if (GameScreen.clickPending) {
                        countTick = 1;
                        offs = 0;
                        for (int i = 0, n = GameScreen.objectCount; i < n; i++) {
                            boxX = GameScreen.objectTable[offs + 1] + GameScreen.overlayX;
                            boxY = GameScreen.objectTable[offs + 2] + GameScreen.overlayY;
                            entryWidth = GameScreen.objectTable[offs + 3];
                            entryHeight = GameScreen.objectTable[offs + 4];
                            int container = Canvas2.findContainer(offs);
                            // Only entries directly inside zoomTarget, or inside an enabled type 2
                            // container linked to zoomTarget through its word 16, are hit-tested.
                            // Because && binds before ||, the link test applies only to the second
                            // case.
                            if (GameScreen.zoomTarget == container || (container != -1 && isMatch(container, 2, false, true))
                                    && GameScreen.objectTable[container + 16] == GameScreen.zoomTarget) {
                                if (GameScreen.zoomTarget != container) { // Get the global coordinate
                                    boxX = GameScreen.objectTable[container + 1] + GameScreen.objectTable[offs + 1] + GameScreen.overlayX;
                                    boxY = GameScreen.objectTable[container + 2] + GameScreen.objectTable[offs + 2] + GameScreen.overlayY;
                                    entryWidth = GameScreen.objectTable[offs + 3];
                                    entryHeight = GameScreen.objectTable[offs + 4];
                                }
                                hitX      = GameScreen2.hitBoxX(boxX, entryWidth);
                                hitWidth  = GameUtil.hitBoxSize(entryWidth);
                                hitY      = GameScreen2.hitBoxY(boxY, entryHeight);
                                hitHeight = GameUtil.hitBoxSize(entryHeight);
                                if (isInside(GameScreen.cursorX, GameScreen.cursorY, hitX, hitY, hitWidth, hitHeight)) {
                                    switch (GameScreen.objectTable[offs]) {
                                    case 0:
                                        // Same reactions as in the scene view, without the
                                        // container-open test, since the check above already
                                        // filtered the entries.
                                        if (GameScreen.objectTable[offs + 13] != 1) {
                                            if (Canvas2.activateObject(offs)) {
                                                if (GameScreen.objectTable[offs + 13] == 0) {
                                                    GameScreen.objectTable[offs + 13] = 1;
                                                }
                                            } else if (GameScreen.objectTable[offs + 6] != -1 && GameScreen.objectTable[offs + 7] == -1 && GameScreen.objectTable[offs + 13] == 0) {
                                                GameScreen.objectTable[offs + 13] = 1;
                                            }
                                            i = GameScreen.objectCount;
                                            countTick = 0;
                                        }
                                        break;
                                    case 1:
                                        if (GameScreen.objectTable[offs + 12] != -1) {
                                            if (Canvas2.activateObject(offs)) {
                                                GameScreen.objectTable[offs + 12] = -1;
                                            } else if (GameScreen.objectTable[offs + 6] != -1 && GameScreen.objectTable[offs + 7] == -1 && GameScreen.objectTable[offs + 11] == -1) {
                                                GameScreen.objectTable[offs + 12] = -1;
                                            }
                                            i = GameScreen.objectCount;
                                            countTick = 0;
                                        }
                                        break;
                                    case 2:
                                        if (GameScreen.objectTable[offs + 17] == 0) {
                                            boolean toggles = (GameScreen.objectTable[offs+15]&0x1) == 1,
                                                deferred = (GameScreen.objectTable[offs+15]>>0x1&0x1) != 0;
                                            if (!toggles) {
                                                // Only check that the option is on
                                                if (GameScreen.objectTable[offs + 14] == 0 && Canvas2.activateObject(offs)) {
                                                    if (deferred) {
                                                        GameScreen.pendingSlot = offs + 14;
                                                        GameScreen.pendingValue= 1;
                                                    } else {
                                                        GameScreen.objectTable[offs + 14] = 1;
                                                    }
                                                }
                                            } else {
                                                if (Canvas2.activateObject(offs)) {
                                                    if (GameScreen.objectTable[offs + 14] == 1) {
                                                        if (deferred) {
                                                            GameScreen.pendingSlot = offs + 14;
                                                            GameScreen.pendingValue= 0;
                                                        } else {
                                                            GameScreen.objectTable[offs + 14] = 0;
                                                        }
                                                    } else if (deferred) {
                                                        GameScreen.pendingSlot = offs + 14;
                                                        GameScreen.pendingValue= 1;
                                                    } else {
                                                        GameScreen.objectTable[offs + 14] = 1;
                                                    }
                                                }
                                            }
                                            i = GameScreen.objectCount;
                                            countTick = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                            offs = GameUtil.nextEntryOffset(offs);
                        }
                        // Leave the list when the cursor moves off the chosen item.
                        boxX = GameScreen.overlayX;
                        boxY = GameScreen.overlayY;
                        imageWidth = getImageWidth(GameScreen.overlayImage);
                        imageHeight= Canvas2.getImageHeight(GameScreen.overlayImage);
                        // A click with the cursor outside the overlay image sets overlayState to
                        // -1, so the view closes on a later frame.
                        if (!isInside(GameScreen.cursorX, GameScreen.cursorY, boxX, boxY, imageWidth, imageHeight)) {
                            GameScreen.overlayState = -1;
                            Fonts.restartHintCountdown();
                        }
                        if (countTick == 0) { // Reset the counter
                            GameScreen.missedClicks = 0;
                        } else {
                            // Run the pending script if there is one.
                            if (GameScreen.pendingNext != -1 && GameScreen.jumpTarget != -1) {
                                GameScreen.currentScript = GameScreen.jumpTarget;
                                GameUtil.loadScript(GameScreen.scriptBlock, GameScreen.scriptMarks[2 * GameScreen.currentScript]);
                                GameScreen.busy = true;
                                GameScreen.scriptTimer = 0;
                                GameScreen.pendingNext = -1;
                                GameScreen.jumpPending = true;
                            }
                        }
                    }
                } else if (GameScreen.busy && !GameScreen.pendingEnd) {
                    // Wait for the running script.
                } else if (GameScreen.overlayState > 0) {
                    GameScreen.overlayState = 0;
                    GameScreen.overlayX = 88 - (getImageWidth(GameScreen.overlayImage) >> 1);
                    GameScreen.overlayY = 110 - (Canvas2.getImageHeight(GameScreen.overlayImage) + GameScreen.barHeight >> 1);
                } else if (GameScreen.overlayState < 0) {
                    GameUtil.setState(0);
                    releaseImage(25);
                }
            break;  }
        // Misses from either view are counted once per frame here.
        if (countTick != 0) countMissedClick();
        // The pending writes and queues below apply only when no script runs, in this order. A
        // removal in the same frame makes setEvidenceStatus receive toFront false.
        if (!GameScreen.busy && GameScreen.pendingSlot != -1) {
            GameScreen.objectTable[GameScreen.pendingSlot] = GameScreen.pendingValue;
            GameScreen.pendingSlot = -1;
            GameScreen.pendingValue = -1;
        }
        boolean toFront = true;
        if (!GameScreen.busy && GameScreen.pendingRemove != -1) {
            GameScreen2.updateInventoryEntry(GameScreen.pendingRemove, 0x1);
            toFront = false;
            GameScreen.pendingRemove = -1;
        }
        if (!GameScreen.busy && GameScreen.pendingItem != -1) {
            Fonts.announceEvidence(GameScreen.pendingItem);
            if (Fonts.hasEvidenceStatus(GameScreen.pendingItem, 0)) {
                Fonts.setEvidenceStatus(GameScreen.pendingItem, 0x1, toFront);
            }
            GameScreen.pendingItem = -1;
            GameScreen.idleHintTimer = 0;
        }
        if (!GameScreen.busy && GameScreen.pendingTry != -1) {
            GameScreen2.setLeadState(GameScreen.pendingTry, 0x1);
            GameScreen.pendingTry = -1;
            GameScreen.idleHintTimer = 0;
        }
        if (!GameScreen.busy && GameScreen.pendingCheck != -1) {
            GameScreen2.updateInventoryEntry(GameScreen.pendingCheck, 0);
            GameScreen.pendingCheck = -1;
        }
        if (!GameScreen.busy && GameScreen.pendingPick != -1) {
            GameScreen.pendingPick = -1;
        }
        if (!GameScreen.busy && GameScreen.jumpPending) {
            Fonts.showMenu();
            GameScreen.actionActive = true;
            GameScreen.jumpPending = false;
        }
        // Entering a dialogue returns early, so the end check and the clearing of pendingNext and
        // clickPending wait for the next frame.
        if (!GameScreen.busy && !GameScreen.dialogOpen && GameScreen.pendingEnter != -1) {
            final int menuId = GameScreen.pendingEnter;
            GameScreen.pendingEnter = -1;
            Fonts.enterDialog(menuId);
            return true;
        }
        // Mark the end once nothing is left to run
        if (!GameScreen.busy && GameScreen2.countEvidence(0) == 0 && Fonts.countLeads(2) == 0 && Fonts.countLeads(0) == 0) GameScreen.pendingEnd = true;
        // pendingEnd is set once evidence count 0 and lead counts 2 and 0 are all zero, and
        // nothing here clears it. Clicks not handled this frame are dropped.
        GameScreen.pendingNext = -1;
        GameScreen.clickPending = false;
        if (!GameScreen.busy && !GameScreen.dialogOpen && GameScreen.pendingEnd) {
            // With pendingEnd and nothing queued, the frame returns false. A queued script runs
            // only while no action bar is active, and in viewMode 1 it also closes the overlay.
            if (GameScreen.queuedScript == -1) {
                return false;
            } else if (!GameScreen.actionActive) {
                GameScreen.currentScript = GameScreen.queuedScript;
                GameUtil.parseScript(GameScreen.scriptBlock, GameScreen.scriptMarks[2 * GameScreen.currentScript], -1, false, GameScreen.pendingFlag, true);
                GameScreen.queuedScript = -1;
                GameScreen.busy = true;
                GameScreen.scriptTimer = 0;
                if (GameScreen.viewMode == 0x1) {
                    GameScreen.overlayState = -1;
                    Fonts.restartHintCountdown();
                }
            }
        }
        return true;
    }

    /**
     * Handles a key press on the menu screens.
     */
    public static void handleKeyMenu(int code) {
        // Key codes are matched through GameUtil.containsValue. Each handled key sets inputLocked,
        // so further keys do nothing here until the lock is cleared.
        final int UP = 131076,
            DOWN = 131078;
        if (!GameScreen.inputLocked) {
            int previousAction = GameScreen.menuAction;
            // With the bar active, code 131099 confirms. A menuAction from 9 to 499 is an
            // inventory row (menuAction - 9), and it also requests menuExit.
            if (GameScreen.actionActive && GameUtil.containsValue(code, 131099)) {
                GameScreen.hudConfirmed = true;
                GameScreen.inputLocked = true;
                if (9 <= GameScreen.menuAction && GameScreen.menuAction <= 499) {
                    GameScreen.menuExit = true;
                }
                return;
            }
            if (GameUtil.containsValue(code, 43)) {
                GameScreen.hudConfirmed = true;
                // Code 43 jumps to action 3 and confirms. It locks input, so the mode handling
                // below is skipped.
                GameScreen.menuAction = 3;
                GameScreen.actionActive = true;
                GameScreen.inputLocked = true;
            }
            if (!GameScreen.inputLocked && GameScreen.actionActive && GameScreen.menuAction != 6) {
                int total, curr;
                switch (GameScreen.menuMode) {
                case -1:
                    if (GameUtil.containsValue(code, 44)) {
                        GameScreen.menuAction=-1;
                        GameScreen.actionActive = false;
                    } else if (GameUtil.containsValue(code, UP)) {
                        // Bar buttons 0 to 2 wrap: up from 0 asks findBarButton for 2, and down
                        // from 2 asks for 0. The flag is false when moving up and true when moving
                        // down.
                        GameScreen.menuAction = Fonts.findBarButton((GameScreen.menuAction == 0) ? 2 : GameScreen.menuAction - 1, false);
                    } else if (GameUtil.containsValue(code, DOWN)) {
                        GameScreen.menuAction = Fonts.findBarButton((GameScreen.menuAction == 2) ? 0 : GameScreen.menuAction + 1, true);
                    }
                    break;
                case 0:
                    curr = Fonts.countItems(1);
                    total = curr + Fonts.countItems(0);
                    // curr counts held items. It is forced to 0 while an item is picked, so the
                    // list cannot be navigated then.
                    if (GameScreen.pickedItem != -1) curr = 0;
                    if (GameUtil.containsValue(code, 44)) {
                        GameScreen.menuAction = 0;
                        GameScreen.hudConfirmed = true;
                    } else if (GameUtil.containsValue(code, UP)) {
                        if (curr > 0) {
                            if (GameScreen.menuAction == 0) {
                                // Item rows are stored as menuAction - 9. Up from the bar asks
                                // findPreviousHeldItem from total, past the end. From row 3
                                // (menuAction 12) it asks for the held row before 3, and a result
                                // of -1 wraps to the search from total.
                                GameScreen.menuAction = 9 + GameScreen2.findPreviousHeldItem(total, 0x1);
                            } else {
                                GameScreen.menuAction = GameScreen2.findPreviousHeldItem(GameScreen.menuAction - 9, 0x1);
                                if (GameScreen.menuAction == -1) {
                                    GameScreen.menuAction = GameScreen2.findPreviousHeldItem(total, 0x1);
                                }
                                GameScreen.menuAction += 9;
                            }
                        }
                    } else if (GameUtil.containsValue(code, DOWN)) {
                        if (curr > 0) {
                            if (GameScreen.menuAction == 0) {
                                // Down from the bar starts findNextItem at -1, which searches from
                                // row 0. A result of -1 wraps to that same first match.
                                GameScreen.menuAction = 9 + findNextItem(-1, 0x1);
                            } else {
                                GameScreen.menuAction = findNextItem(GameScreen.menuAction - 9, 0x1);
                                if (GameScreen.menuAction == -1) {
                                    GameScreen.menuAction = findNextItem(-1, 0x1);
                                }
                                GameScreen.menuAction += 9;
                            }
                        }
                    }
                    break;
                case 1:
                    if (GameUtil.containsValue(code, 44)) {
                        GameScreen.hudConfirmed = true;
                    } else if ((GameUtil.containsValue(code, UP) || GameUtil.containsValue(code, DOWN))
                            && (curr = Fonts.findBarButton(2, true)) == 2) {
                        GameScreen.menuAction = 2;
                        GameScreen.hudConfirmed = true;
                    }
                    break;
                case 2:
                    if (GameUtil.containsValue(code, 44)) {
                        GameScreen.hudConfirmed = true;
                    } else if ((GameUtil.containsValue(code, UP) || GameUtil.containsValue(code, DOWN))
                            && (curr = Fonts.findBarButton(1, false)) == 1) {
                        GameScreen.menuAction = 1;
                        GameScreen.hudConfirmed = true;
                    }
                    break;
                default:
                    break;
                }
                GameScreen.inputLocked = true;
            } else if (!GameScreen.inputLocked && GameUtil.containsValue(code, 44)) {
                // With the bar inactive, code 44 opens it on the first button findBarButton finds
                // from 0. If there is none, menuAction becomes -1 and the bar stays closed.
                if ((GameScreen.menuAction = Fonts.findBarButton(0, true)) != -1) {
                    GameScreen.actionActive = true;
                }
                GameScreen.inputLocked = true;
                if (previousAction == 6) GameScreen.hudConfirmed = true;
            }
            // switch to the new menu state
            if (previousAction != GameScreen.menuAction) {
                // A change from action 6 to 3 is reverted, so 6 stays active.
                if (previousAction == 6 && GameScreen.menuAction == 3) {
                    GameScreen.menuAction = previousAction;
                    GameScreen.actionActive = true;
                }
                if (previousAction != GameScreen.menuAction && GameScreen.pickedItem == -1) {
                    // Moving onto an item row shows its popup from field 0. Moving off action 6 or
                    // an item row asks for the menu again. While an item is picked, no popup is
                    // shown and the menu is requested on every call instead.
                    if (GameScreen.menuAction >= 9) GameUtil.showItemPopup(GameUtil.getItemField(GameScreen.menuAction - 9, 0x0), false);
                    else if (previousAction == 6 || previousAction >= 9) GameScreen2.requestMenu();
                }
            }
            if (GameScreen.pickedItem != -1) GameScreen2.requestMenu();
        }
    }

    public static void enterMode(int itemId) {
        // Items whose field 1 is 0 are ignored. In screenMode 4 the cursor jumps to the item's
        // row; otherwise the menu opens. Either way the row starts flashing from cursorTime 0.
        if (GameUtil.getItemField(findItemRow(itemId), 1) == 0) return;
        if (GameScreen.screenMode != 4) {
            Fonts.showMenu();
        } else {
            GameScreen.menuAction = 9 + findItemRow(itemId);
        }
        GameScreen.cursorTime = 0;
        GameScreen.flashing = true;
        GameScreen.flashSlot = findItemRow(itemId);
    }


    public static void drawList(int baselineY) {
        // Subtraction binds before the shift, so this is (220 - barHeight) >> 1.
        int centerY = 220 - GameScreen.barHeight >> 1; // Vertical centre of the panel.
        int panelWidth = GameScreen.listWidth,
            panelHeight = GameScreen.listHeight;
        boolean showEvidence = GameScreen.menuMode == 1;
        String header = GameScreen.strings[ (showEvidence ? 72 : 71) % 65448];
        int tabHeight = Fonts.getTabHeight(1024);
        int tabWidth = measureText(1024, header);
        // The header tab needs its text width plus 11, so a 131-wide tab in a 100-wide panel
        // widens the panel to 142. Tabs of 165 or more make the panel at least 176 wide, and the
        // tab spans all of it.
        if (tabWidth > panelWidth - 11) {
            if (tabWidth < 165) {
                tabWidth = (panelWidth = tabWidth + 11) - 11;
            } else {
                if (panelWidth < 176) {
                    panelWidth = 176;
                }
                tabWidth = panelWidth;
            }
        }
        // Draw nothing while something is still active.
        if (Fonts.countActive(0, 300, 1) > 0) {
            return;
        }
        int panelX = 88 - (panelWidth >> 1),
            panelY= centerY - (panelHeight >> 1);
        Canvas2.drawWindow(-2048, panelX, panelY, panelWidth, panelHeight, tabWidth, tabHeight);
        int evidenceCount = GameScreen2.countEvidence(1) + GameScreen2.countEvidence(0);
        int leadCount = Fonts.countLeads(0) + Fonts.countLeads(1);
        Fonts.drawString(1024, header, Graphics.TOP | Graphics.HCENTER, panelX + panelWidth - tabWidth + 5,
                panelY + tabHeight - GameScreen2.getFontHeight(1024), tabWidth - 11, 0xE5FE);
        int viewTop = panelY + tabHeight;
        int viewHeight = panelHeight - tabHeight;
        // The visible list area is inset 6 pixels at the top and at the bottom, below the tab.
        viewTop += 6;
        viewHeight -= 12;
        int iconX = panelX + 5,
            textX = iconX + 15 + 5,   // Text (after the category indicator).
            currentCategory=-1;       // Current category.
        String[] lines = showEvidence ? GameScreen.evidenceLines : GameScreen.leadLines;
        int count = lines.length;

        int fontHeight = GameScreen2.getFontHeight(1024);
        int categoryGap = 15 - GameScreen2.getFontHeight(1024);           // The gap between categories.
        if (categoryGap < 0) {
            categoryGap = 0;
        }
        GameScreen.listVisible = viewHeight;
        GameScreen.listSize = count * fontHeight;
        // groups counts evidence or leads across both states and sets how many category gaps the
        // list contains.
        int groups = showEvidence ? evidenceCount : leadCount;
        // Total height adds one gap of categoryGap plus 6 between groups, minus one trailing gap;
        // when it fits, the negative offset centres the list.
        if ((GameScreen.listSize += groups * (categoryGap + 6) - 6) <= GameScreen.listVisible) {
            // Everything fits: centre the contents.
            GameScreen.listScroll = GameScreen.listSize - GameScreen.listVisible >> 1;
            // When the list fits, listScroll is minus half the slack: visible 150 and content 100
            // give -25, so the first line is drawn 25 pixels below the top. listSize is then set
            // equal to listVisible.
            GameScreen.listSize = GameScreen.listVisible;
        } else {
            // Draw the scroll bar.
            int rightBorder = panelX + panelWidth - 11 + 2; // Right of the window border.
            int barTop = viewTop + 5;
            int barHeight = viewHeight - 10;
            Fonts.tileImage(15, rightBorder, barTop, 2, barHeight, 0);
            GameScreen2.refreshRegion();

            int range = GameScreen.listSize - GameScreen.listVisible;
            if (range != 0) {
                // The thumb moves down the 2-pixel track in proportion to listScroll over the
                // scrollable range. A 100-pixel track at scroll 30 of range 60 puts it 50 pixels
                // down.
                barTop += barHeight * GameScreen.listScroll / range;
            }
            rightBorder++;
            Canvas2.drawImage(6, rightBorder, barTop, Graphics.VCENTER | Graphics.HCENTER, 0x00);
        }
        // Mask away everything above the top and below the bottom.
        GameUtil.setClip(0, viewTop, 176, viewHeight);
        // Lines are drawn from the scrolled start until y passes the bottom of the clip. Category
        // gaps also add to y, so fewer than count lines may be drawn.
        int y = viewTop - GameScreen.listScroll;
        for (int line = 0; line < count && y <= viewTop + viewHeight; y += fontHeight, line++) {
            String lineText = lines[line];
            // A leading number followed by a space names the category.
            int spaceIndex = lineText.indexOf(' ');
            if (spaceIndex != -1) {
                // The number before the first space is the entry number added by buildTextLines.
                // Integer.parseInt throws NumberFormatException if that part is not a number.
                int category = Integer.parseInt(lineText.substring(0, spaceIndex));
                lineText = lineText.substring(spaceIndex + 1);
                // Display the category indicator.
                if (currentCategory != category) {
                    // Skip down if there's already been a category earlier.
                    if (currentCategory != -1) {
                        // Categories after the first start lower by half the gap plus 6, and every
                        // header is followed by the other half, matching the listSize total.
                        y += (categoryGap >> 1) + 6;
                    }
                    currentCategory = category;
                    Canvas2.drawImage(1, iconX, y, Graphics.TOP | Graphics.LEFT, 0x00);
                    int iconId;
                    if (showEvidence) {
                        // Only iconId 2 is drawn over marker 1, for category state 1.
                        iconId = GameScreen2.getEvidenceState(category, 0x1) == 1 ? 2 : 3;
                    } else {
                        iconId = GameUtil.getLeadState(category, 0x1) == 1 ? 2 : 3;
                    }
                    if (iconId == 2) {
                        Canvas2.drawImage(iconId, iconX + 7, y + 7, Graphics.VCENTER | Graphics.HCENTER, 0x00);
                    }
                    y += categoryGap >> 1;
                }
            }
            // Draw a trailing "(a/b)" part in another colour.
            if (!showEvidence) {
                String suffix = lineText;
                int bracketIndex = lineText.indexOf('(');
                // Move to the last opening bracket.
                while (bracketIndex != -1) {
                    // Ends with suffix holding the text from the last '(' on.
                    suffix = suffix.substring(bracketIndex);
                    bracketIndex = suffix.indexOf('(', 1);
                }
                // "Find key (1/3)" ends with suffix "(1/3)", so "Find key " is drawn in white and
                // the suffix after it in 0xE5FE.
                if (suffix.indexOf('(') < suffix.indexOf('/')
                    && suffix.indexOf('/') < suffix.indexOf(')')) {
                    lineText = lineText.substring(0, lineText.length() - suffix.length());
                    GameScreen.screenGraphics.setColor(0xE5FE);
                    Canvas2.drawText(1024, suffix, textX + Canvas2.measureWidth(1024, lineText), y, Graphics.TOP | Graphics.LEFT);
                }
            }
            GameScreen.screenGraphics.setColor(0xFFFFFF); // Text colour.
            Canvas2.drawText(1024, lineText, textX, y, Graphics.TOP | Graphics.LEFT);
        }
        GameScreen2.refreshRegion();
    }

    /**
     * Get the item number from the script index.
     */
    public static int findItemRow(int itemId) {
        // Inventory rows hold five ints; the row number found here is the one findNextItem,
        // enterMode and the item menu use.
        return GameScreen2.findIndex(GameScreen.inventory, 5, itemId);
    }

    /**
     * Finds the next item after the given one whose type bits equal 1.
     *
     * @return the item index, or -1 if there is none
     */
    public static int findNextItem(int item, int type) {
        // The search starts at the row after item, so -1 searches from row 0. A row matches when
        // the low five bits of its second word equal 1.
        int wantedType = 0x1;
        item++;
        int offset = item * 5,
            itemCount = (GameScreen.inventory).length / 5;
        while (item < itemCount) {
            if ((GameScreen.inventory[offset + 1]&0x1f) == wantedType) {
                return item;
            }
            item ++;
            offset += 5;
        }
        // Not found.
        return -1;
    }

    /**
     * Clears the event slots holding a value in the given range, or all of them when min is -1.
     */
    public static void clearRange(int min, int max) {
        // There are 16 hit zones, and min -1 clears every owner regardless of max. clearRange(3,
        // 5) clears owners 3, 4 and 5 only.
        for (int i = 0; i < 16; i++) {
            if (((GameScreen.hitZoneOwner[i] >= min) && (GameScreen.hitZoneOwner[i] <= max)) || (min == -1)) {
                GameScreen.hitZoneOwner[i] = -1;
            }
        }
    }

    /**
     * Find the choice entry with the given id.
     */
    public static boolean findChoice(int id) {
        // choiceIndex is left on the matching 0xFF000034 header, which selectChoice reads; on no
        // match it ends at choiceData.length. Only the low byte of the word after the header is
        // the id; bits from 8 up hold the taken flags set by selectChoice.
        for (GameScreen.choiceIndex = 0; GameScreen.choiceIndex < GameScreen.choiceData.length; GameScreen.choiceIndex ++) {
            if (GameScreen.choiceData[GameScreen.choiceIndex] == 0xFF000034
                && ((GameScreen.choiceData[GameScreen.choiceIndex + 1])&0xFF) == id) {
                // Found what we're looking for.
                return true;
            }
        }
        // Not found.
        return false;
    }

    /**
     * Applies the given option to the current choice entry and runs its script.
     */
    public static void selectChoice(int option, int value) {
        boolean found = false;
        // Entries follow the header and its id word, and end at 0xFF000035. Each entry is an
        // option code and an amount; 0xFF00003C entries also carry a value and an inventory flag
        // before their script.
        int offs = GameScreen.choiceIndex + 2;
        labelLoop:
        do {
            if (GameScreen.choiceData[offs] == option && (option != 0xFF00003C || GameScreen.choiceData[offs+2] == value)) {
                int amount = GameScreen.choiceData[offs + 1];  // The value to add.
                // Bit marking this option as already taken.
                int takenBit = 8 + ((option - 0xFF000036) >> 1) + (value - 0xFFFFFFFF);
                int proceed = (GameScreen.choiceData[GameScreen.choiceIndex + 1] &(1<<takenBit)) != 0 ? 84 : -1;
                GameScreen.choiceData[GameScreen.choiceIndex + 1] |= 1<<takenBit;
                if (option == 0xFF00003C && GameScreen.choiceData[offs + 3] != 0) {
                    GameScreen2.updateInventoryEntry(value, 0);
                }
                int scriptStart = offs + (option == 0xFF00003C ? 4 : 2);
                int oldValue = GameScreen.valueCur;
                GameScreen.valueCur += amount;
                // Don't move past the target value.
                int direction = GameScreen.valueTarget > oldValue ? 1 : -1;
                if (GameScreen.valueCur * direction > GameScreen.valueTarget * direction) GameScreen.valueCur = GameScreen.valueTarget;
                if (amount*direction < 0) GameUtil.lowerRating(1);
                if (amount != 0) GameScreen.valueChangeMark = -1;
                GameUtil.parseScript(GameScreen.choiceData, scriptStart, proceed,
                    false, false, GameScreen.valueCur == GameScreen.valueTarget);
                GameScreen.busy = true;
                found = true;
                break labelLoop;
            } offs ++;
        } while (GameScreen.choiceData[offs] != 0xFF000035);

        boolean isDefault = (GameScreen.choiceData[GameScreen.choiceIndex + 1] & 0xFF) == 100;

        boolean foundMenu = false;

        // With no matching entry, a default choice (id 100) retries once with value -1 on the
        // choice for valueCur. Any other choice falls back to the default choice, and the
        // recursive call handles the result.
        if (!found && !(isDefault && value == -1)) {
            if (isDefault && value != -1) {
                value = -1;
                foundMenu = findChoice(GameScreen.valueCur);
            } else {
                foundMenu = findChoice(100);
            }
            if (foundMenu) selectChoice(option, value);
        }

        // This block runs once per top-level call: in the call that matched, or in the last call
        // when no fallback choice was found. foundMenu is true only in a caller whose recursive
        // call already ran it. valueHigh takes the old high half of valueNew, valueNew becomes
        // valueCur << 16, and choiceIndex moves to the choice for valueCur.
        if (!foundMenu) {
            GameScreen.choiceLocked = false;
            GameScreen.valueOld = GameScreen.valueNew;
            GameScreen.valueHigh = GameScreen.valueNew >> 16;
            GameScreen.valueNew = GameScreen.valueCur << 16;
            findChoice(GameScreen.valueCur);
            if (GameScreen.pendingChoiceValue >= 0) {
                GameScreen.pendingChoiceValue = -1;
            }
        }
    }

    public static boolean tryChoose(int value) {
        if (!GameScreen.busy) {
            selectChoice(0xFF00003C, value);
            // menuPending is true when the choice left valueCur unchanged: staying at 5 gives
            // valueHigh 5 and valueNew >> 16 also 5.
            GameScreen.menuPending = GameScreen.valueHigh == (GameScreen.valueNew >> 16);
            return true;
        }
        return false;
    }

    public static void handleDpad(int code){
        // Move the cursor if necessary.
        final int UP = 131076,
                  DOWN = 131078,
                  LEFT = 131072,
                  RIGHT= 131074;
        // The four cursor positions wrap modulo 4. Unlocked, up and down move by 1 and left and
        // right by 2; locked, up and down are ignored and left and right move by 1. From 3, right
        // while unlocked gives 5, which wraps to 1. The first press only selects position 0.
        if (!GameScreen.inputLocked && !GameScreen.busy) {
            if (GameScreen.pendingChoiceValue == 0) {
                if (GameUtil.containsValue(code, 131099)) {
                    GameScreen.choiceFirePressed = true;
                    GameScreen.inputLocked = true;
                } else if ((!GameScreen.dpadLocked && (GameUtil.containsValue(code, UP) || GameUtil.containsValue(code, DOWN)))
                            || GameUtil.containsValue(code, LEFT) || GameUtil.containsValue(code, RIGHT)) {
                    GameScreen.inputLocked = true;
                    if (GameScreen.dpadCursor == -1) {
                        GameScreen.dpadCursor = 0;
                    } else {
                        if (GameUtil.containsValue(code, UP) & !GameScreen.dpadLocked) {
                            GameScreen.dpadCursor --;
                        } else if (GameUtil.containsValue(code, DOWN) & !GameScreen.dpadLocked) {
                            GameScreen.dpadCursor ++;
                        } else if (GameUtil.containsValue(code, LEFT)) {
                            GameScreen.dpadCursor -= GameScreen.dpadLocked ? 1 : 2;
                        } else if (GameUtil.containsValue(code, RIGHT)) {
                            GameScreen.dpadCursor += GameScreen.dpadLocked ? 1 : 2;
                        }
                    }
                    if (GameScreen.dpadCursor < 0) {
                        GameScreen.dpadCursor += 4;
                    } else if (GameScreen.dpadCursor >= 4) {
                        GameScreen.dpadCursor -= 4;
                    }
                }
            }
        }
    }

    /**
     * Writes the current choice state to the save record.
     */
    public static void saveState() {
        // loadState reads the record in this order: byte valueCur, byte valueHigh, boolean
        // menuLatched, icon and sound bytes for slots 0 and 1, then the word after every choice
        // header as an int. Bytes are read back signed, so a value outside -128..127 does not
        // round-trip; 200 returns as -56.
        byte[] data;
        if (GameScreen.inventory == null) {
            return;
        }
        try {
            GameScreen.saveBuffer = new ByteArrayOutputStream();
            GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
            GameScreen.saveStream.writeByte((byte) GameScreen.valueCur);
            GameScreen.saveStream.writeByte((byte) GameScreen.valueHigh);
            GameScreen.saveStream.writeBoolean(GameScreen.menuLatched);
            for (int i = 0; i <= 1; i++) {
                GameScreen.saveStream.writeByte((byte) GameScreen.optionIcons[i]);
                GameScreen.saveStream.writeByte((byte) GameScreen.optionSounds[i]);
            }
            for (int i = 0; i < GameScreen.choiceData.length; i++) {
                if (GameScreen.choiceData[i] == 0xFF000034) {
                    GameScreen.saveStream.writeInt(GameScreen.choiceData[i + 1]);
                }
            }
        } catch (Exception e) {
            // Do nothing.
        }
        // The record is saved even when an exception cut the stream short, so it may be partial.
        data = GameScreen.saveBuffer.toByteArray();
        GameScreen.saveBuffer = null; GameScreen.saveStream = null;
        GameScreen2.saveRecord("nciInt", data);
    }

    public static void loadState() {
        byte[] data;
        if ((data = GameUtil.readRecord("nciInt")) == null) {
            return;
        }
        // Read in the info.
        try {
            GameScreen.fallbackReader = Fonts.openReader(data);
            GameScreen.valueCur = readByte(GameScreen.fallbackReader);
            GameScreen.valueHigh = readByte(GameScreen.fallbackReader);
            // writeBoolean stored 1 or 0, read back as a byte and compared with 0. The speaker
            // slots are restored only when the latch was saved as set.
            if (GameScreen.menuLatched = readByte(GameScreen.fallbackReader) != 0) {
                for (int i = 0; i <= 1; i++) {
                    GameScreen.optionIcons[i] = readByte(GameScreen.fallbackReader);
                    GameScreen.optionSounds[i] = readByte(GameScreen.fallbackReader);
                }
            } else {
                // Skips exactly the four bytes saveState always writes for optionIcons[0..1] and
                // optionSounds[0..1]; changing that loop in saveState requires changing this
                // count.
                GameScreen.fallbackReader.position += 4;
            }
            GameScreen.valueOld = GameScreen.valueHigh << 16;
            GameScreen.valueNew = GameScreen.valueCur << 16;
            // The number of 0xFF000034 headers in choiceData must match the saved record, since
            // each header takes the next int in order.
            for (int i = 0; i < GameScreen.choiceData.length; i++) {
                if (GameScreen.choiceData[i] == 0xFF000034) {
                    GameScreen.choiceData[i + 1] = readInt(GameScreen.fallbackReader);
                }
            }
            findChoice(GameScreen.valueCur);

            GameScreen.choiceLocked = false;
            // Release the reader.
            GameScreen.fallbackReader = GameUtil.release(GameScreen.fallbackReader);
        } catch (Exception e) {
            // Do nothing. No valid info.
        }
        // Resume the script if one was running.
        if (GameScreen.menuLatched) {
            // This runs even when reading failed, using whatever value menuLatched holds.
            GameScreen.busy = GameScreen2.loadDialogScript(GameScreen.choiceData);
        }
    }

    /**
     * Saves the event data.
     */
    public static void saveEvents() {
        // Record "nciEvi" holds an int length, then the array. Every third element (indexes 2, 5,
        // 8 ...) is written as a four-byte int and the rest as single bytes keeping their low
        // eight bits. Six elements take 4 + 1 + 1 + 4 + 1 + 1 + 4 = 16 bytes.
        byte[] data;
        int length;
        if (GameScreen.evidence == null) {
            return;
        }
        length = GameScreen.evidence.length;
        try {
            GameScreen.saveBuffer = new ByteArrayOutputStream();
            GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
            // Write the size of the array.
            GameScreen.saveStream.writeInt(length);
            for (int i = 0; i < length; i++) {
                // Every third value is stored as an int, the others as bytes.
                if (i % 3 == 2) {
                    GameScreen.saveStream.writeInt(GameScreen.evidence[i]);
                } else {
                    GameScreen.saveStream.writeByte(GameScreen.evidence[i]);
                }
            }
        } catch (Exception e) {
            // Do nothing.
        }
        data = GameScreen.saveBuffer.toByteArray();
        GameScreen.saveBuffer = null; GameScreen.saveStream = null;
        GameScreen2.saveRecord("nciEvi", data);
    }

    /**
     * Saves the lead table as "nciObj"; loadLeads reads it back.
     */
    public static void saveLeads() {
        byte[] data;
        int length;
        if (GameScreen.leadTable == null) {
            return;
        }
        // The layout is an int length followed by every element as a full int, which loadLeads
        // reads back in the same order.
        length = GameScreen.leadTable.length;
        try {
            GameScreen.saveBuffer = new ByteArrayOutputStream();
            GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
            // Write the size of the array.
            GameScreen.saveStream.writeInt(length);
            for (int i = 0; i < length; i++) {
                GameScreen.saveStream.writeInt(GameScreen.leadTable[i]);
            }
        } catch (Exception e) {
            // Do nothing.
        }
        data = GameScreen.saveBuffer.toByteArray();
        GameScreen.saveBuffer = null; GameScreen.saveStream = null;
        GameScreen2.saveRecord("nciObj", data);
    }

    public static void loadLeads() {
        byte[] data;
        int size;
        if ((data = GameUtil.readRecord("nciObj")) == null) {
            return;
        }
        // Read in the info.
        try {
            GameScreen.fallbackReader = Fonts.openReader(data);
            size = readInt(GameScreen.fallbackReader);
            // A saved size that differs from the current table replaces it with a new array of
            // that size, so leadTable must exist before loading. An exception keeps the values
            // read so far.
            if (GameScreen.leadTable.length != size) {
                GameScreen.leadTable = null;
                // Reinitialise the array if necessary.
                GameScreen.leadTable = new int[size];
            }
            for (int i = 0; i < size; i++) {
                GameScreen.leadTable[i] = readInt(GameScreen.fallbackReader);
            }
            // Release the reader.
            GameScreen.fallbackReader = GameUtil.release(GameScreen.fallbackReader);
        } catch (Exception e) {
            // Do nothing. No valid info.
        }
    }

    /**
     * Determine whether the game is paused.
     */
    public static boolean isPaused() {
        // Either flag alone counts as paused.
        return GameScreen.paused || GameScreen.interludeShown;
    }

    /**
     * Determine how wide the given string is using the in-game font (with padding).
     */
    public static int measureText(int font, String text) {
        // Text is always measured in font 1024. The 11 added is the same inner margin layoutDialog
        // adds to box widths.
        return 11 + Canvas2.measureWidth(1024, text);
    }


    /**
     * Draw the given rectangle with a white border.
     */
    public static void drawBox(int style, int x, int y, int width, int height) {
        GameScreen.screenGraphics.setColor(0xFFFFFF); // White.
        // MIDP's drawRect covers one pixel more than its size in each direction, so the outline
        // spans width by height + 1 pixels, and the fill covers exactly its inside.
        GameScreen.screenGraphics.drawRect(x, y, width - 1, height);
        // Style -2046 selects the 0x88B101 fill; every other style uses 0x021B52.
        GameScreen.screenGraphics.setColor(style == -2046 ? 0x88B101 : 0x021B52);
        GameScreen.screenGraphics.fillRect(x + 1, y + 1, width - 2, height - 1);
    }

    private static boolean isInside(int x, int y, int left, int top, int width, int height) {
        // Both edges are inclusive, so a box at left 10 with width 5 accepts x from 10 through 15.
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    public static void drawArrow(int x, int y, int arrowHeight, int arrowWidth, int direction) {
        int x1, y1, x2, y2, x3, y3;
        // Direction 1 points up, 3 down and 4 right; any other value points left. arrowHeight runs
        // along the pointing direction and arrowWidth across it. The triangle is filled grey first
        // and then outlined.
        switch (direction) {
        case 1: // Up
            x1 = x;                     y1 = y + arrowHeight;
            x2 = x + (arrowWidth >> 1); y2 = y;
            x3 = x + arrowWidth;        y3 = y1;
        break;  case 3: // Down
            x1 = x;                         y1 = y;
            x2 = x + arrowWidth;            y2 = y;
            x3 = x + (arrowWidth>>1);       y3 = y +arrowHeight;
        break;  case 4: // Right
            x1 = x;                 y1 = y;
            x2 = x + arrowHeight;   y2 = y + (arrowWidth>>1);
            x3 = x;                 y3 = y + arrowWidth;
        break;  default: // Left
            x1 = x + arrowHeight;   y1 = y;
            x2 = x;                 y2 = y + (arrowWidth>>1);
            x3 = x1;                y3 = y + arrowWidth;
        break;  }
        GameScreen.screenGraphics.setColor(0x949494);
        Fonts.fillTriangle(x1, y1, x2, y2, x3, y3);
        GameScreen.screenGraphics.setColor(0xF0F0F0);
        drawTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static int lookupValue(int key) {
        int result = -1;
        // Loop through all the indices, checking for this one.
        for (int i = 0; i < GameScreen.shapeIndexLength; i += 2) {
            if (GameScreen.shapeIndex[i] == key) {
                result = GameScreen.shapeIndex[i + 1];
                break;
            }
        }
        return result;
    }

    /** Reads a big-endian int, or -1 when no more data is available. */
    private static int readInt(ByteReader reader) {
        // Position moves by 4 before the check. Past limit, GameUtil.spend must succeed, or -1 is
        // returned with position left advanced. A stored -1 and the end of data read the same, and
        // callers such as loadSlot treat -1 as nothing to read.
        return (reader.position += 4) > reader.limit && !GameUtil.spend(reader, 4) ? -1
                : reader.data[reader.position - 4] << 24 | (reader.data[reader.position - 3] & 0xff) << 16
                | (reader.data[reader.position - 2] & 0xff) << 8 | reader.data[reader.position - 1] & 0xff;
    }

    /** Reads a signed byte, or -1 when no more data is available. */
    private static int readByte(ByteReader reader) {
        // Works like readInt for one byte. Values come back signed, so a 0xFF byte reads as -1,
        // the same as the end of data.
        return ++reader.position > reader.limit && !GameUtil.spend(reader, 1) ? -1
                : reader.data[reader.position - 1];
    }

}
