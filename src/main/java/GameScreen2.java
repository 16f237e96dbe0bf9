import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers that operate on GameScreen state: resource and record parsing, sprite and icon
 * loading, screen and menu drawing, and actor state changes.
 */
public class GameScreen2 {
	/**
	 * Reads a big-endian 16-bit byte length followed by that many bytes of modified UTF-8. It
	 * returns null when the length prefix or the body would run past the data that can be made
	 * available.
	 */
	public static String readString(ByteReader r) {
		String s2 = "";
		// The length is unsigned, so it ranges from 0 to 65535. -1 marks a reader that cannot
		// supply the two prefix bytes.
		int n = r.position + 2 > r.limit && !GameHelper.hasAvailable(r, 2) ?
				-1 : (r.data[r.position] & 0xFF) << 8 |
						(r.data[r.position + 1] & 0xFF);
		if (n < 0)
			return null;
		// The length is checked together with its prefix before the position moves, so a short
		// body leaves the reader where it was.
		if (r.position + (n + 2) > r.limit
				&& !GameHelper.hasAvailable(r, n + 2))
			return null;
		r.position += 2;
		// n counts remaining bytes, not characters. Continuation bytes decrement it inside the
		// inner loop as well.
		for (; n > 0; n--) {
			int i = r.data[r.position++] & 0xFF;
			int j = 0;
			// The lead byte's high bits give the number of continuation bytes to read: 0xxxxxxx
			// means none, 110xxxxx one, 1110xxxx two, 11110xxx three.
			if ((i & 0x80) != 0) {
				j++;
				if ((i & 0x20) != 0) {
					j++;
					if ((i & 0x10) != 0)
						j++;
				}
			}
			// Keeps only the payload bits of the lead byte. For example, with j=1 the mask is
			// 127>>1 = 0x3F.
			i &= 127 >> j;
			// Each continuation byte adds 6 low bits. For example, the bytes 0xC3 0xA9 decode as
			// (0x03<<6)|0x29 = 0xE9.
			for (; j-- > 0;) {
				int k = r.data[r.position++] & 0xFF;
				n--;
				i = i << 6 | k & 0x3F;
			}
			// The result is cast to a single char, so a code point above 0xFFFF loses its high
			// bits instead of becoming a surrogate pair.
			s2 += (char) i;
		}
		return s2;
	}
	/**
	 * Folds the first n bytes into the running CRC held in GameScreen.frameCounter, using the
	 * reflected CRC-32 polynomial. The caller sets the initial value and applies any final XOR.
	 */
	public static void updateCrc(byte bytes[], int n) {
		// The 256-entry lookup table is built lazily on first use and cached in
		// GameScreen.tileIds.
		if (GameScreen.tileIds == null) {
			GameScreen.tileIds = new int[256];
			for (int i = 0; i < 256; i++) {
				int j = i;
				for (int k = 0; k < 8; k++) {
					if ((j & 1) != 0)
						j = -306674912 ^ j >>> 1;
					else
						j >>>= 1;
				}
				GameScreen.tileIds[i] = j;
			}
		}
		for (int l = 0; l < n; l++) {
			// Table-driven step: the low byte of crc^b selects an entry, which is XORed with crc
			// shifted right by one byte.
			GameScreen.frameCounter = GameScreen.tileIds[(GameScreen.frameCounter ^ bytes[l]) & 0xFF]
					^ GameScreen.frameCounter >>> 8;
		}
	}
	/**
	 * Values of n at or above 3 load the packed sprite set for level n-3 into GameScreen.sprites.
	 * Lower values load the shared frame table "p" once, and then icon group "g"+n into
	 * GameScreen.icons.
	 */
	public static void loadScreen(int n) {
		if (n >= 3) {
			int i = n - 3;
			// Level sprites depend on level data that has already been loaded, so the call is a
			// no-op before that.
			if (!GameScreen.resourcesLoaded)
				return;
			Canvas2.releaseLayer(i);
			// A zero in the level's config slot means the level has no sprite pack to load.
			if (GameScreen.configInts[116 + ((i << 2) + 1)] == 0)
				return;
			try {
				// The header is read from part 0 of the animation resource.
				if (!loadAnimResource(i, 0))
					return;
				GameScreen.levelReader.position += 4;
				// This reads a 4-byte big-endian count. The same inline pattern repeats below:
				// advance first, and if the bytes are not available, produce -1.
				GameScreen.frameCount = GameScreen.levelReader.position > GameScreen.levelReader.limit
						&& !GameUtil.spend(GameScreen.levelReader, 4)
								? -1
								: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
										| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
										| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
										| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				GameScreen.frameIndices = new int[GameScreen.frameCount];
				GameScreen.frameSizes = new int[GameScreen.frameCount];
				GameScreen.frameKeys = new int[GameScreen.frameCount];
				// The header stores its fields as column arrays of length frameCount, in this
				// order: keys, index bytes, widths, heights, and byte sizes. Changing the read
				// order breaks parsing.
				for (int j = 0; j < GameScreen.frameCount; j++) {
					GameScreen.levelReader.position += 4;
					GameScreen.frameKeys[j] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 4)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
											| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				for (int k = 0; k < GameScreen.frameCount; k++) {
					GameScreen.levelReader.position++;
					GameScreen.frameIndices[k] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 1)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				for (int l = 0; l < GameScreen.frameCount; l++) {
					GameScreen.levelReader.position += 4;
					// Widths and heights are stored by key modulo 65536, not by position, so
					// sprite slots are addressed by the key's low 16 bits.
					GameScreen.tileCache[GameScreen.frameKeys[l] % 65536] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 4)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
											| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				for (int i1 = 0; i1 < GameScreen.frameCount; i1++) {
					GameScreen.levelReader.position += 4;
					GameScreen.attrCache[GameScreen.frameKeys[i1] % 65536] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 4)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
											| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				for (int j1 = 0; j1 < GameScreen.frameCount; j1++) {
					GameScreen.levelReader.position += 4;
					GameScreen.frameSizes[j1] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 4)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
											| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				GameScreen.levelReader.position++;
				// A one-byte count gives the number of frame tables. Each table is a one-byte
				// length followed by length-1 shorts. Element 0 is left at 0.
				GameScreen.newSpriteFrames = new short[GameScreen.levelReader.position > GameScreen.levelReader.limit
						&& !GameUtil.spend(GameScreen.levelReader, 1)
								? -1
								: GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF][];
				for (int k1 = 0; k1 < GameScreen.newSpriteFrames.length; k1++) {
					GameScreen.levelReader.position++;
					int l1 = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 1)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
					GameScreen.newSpriteFrames[k1] = new short[l1];
					for (int i2 = 1; i2 < l1; i2++) {
						GameScreen.levelReader.position += 2;
						GameScreen.newSpriteFrames[k1][i2] = GameScreen.levelReader.position > GameScreen.levelReader.limit
								&& !GameUtil.spend(GameScreen.levelReader, 2)
										? (short) -1
										: (short) (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] << 8
												| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF);
					}
				}
				// The resource is reset and reopened below so pixel data can be read from its
				// start.
				Canvas2.resetLoader();
				GameScreen.currentLevel = i;
				int j2 = i;
				if (GameScreen.frameCount >= 1) {
					int k2 = GameScreen.paletteBuffer.length;
					// The current spriteFrames is deep-copied, then restored after decoding, so
					// the level's frame tables are in effect only while its images are built.
					short[][] aword1 = new short[GameScreen.spriteFrames.length][0];
					for (int j3 = 0; j3 < GameScreen.spriteFrames.length; j3++) {
						aword1[j3] = new short[GameScreen.spriteFrames[j3].length];
						for (int i4 = 0; i4 < GameScreen.spriteFrames[j3].length; i4++)
							aword1[j3][i4] = GameScreen.spriteFrames[j3][i4];
					}
					GameScreen.spriteFrames = GameScreen.newSpriteFrames;
					// The resource is reopened, and the first frameSizes entry is skipped. That
					// entry is assumed to be the header block just parsed.
					loadAnimResource(j2, 0);
					GameScreen.levelReader.position += GameScreen.frameSizes[0];
					for (int l2 = 0; l2 < GameScreen.frameCount; l2++) {
						int k4 = GameScreen.frameKeys[l2] % 65536;
						GameHelper.throttledUpdate(10, l2);
						int l5 = GameScreen.tileCache[k4];
						int k6 = GameScreen.attrCache[k4];
						// Entries with a zero or negative size get no pixel data consumed and no
						// image built.
						if (l5 > 0 && k6 > 0) {
							GameScreen.frameFlag = GameScreen.frameIndices[l2];
							GameScreen.imageWidth = l5;
							GameScreen.imageHeight = k6;
							// Flag 255 means 4 bytes per pixel. Otherwise there is 1 byte per
							// pixel. For example, a 10x8 frame with flag 255 needs 320 bytes.
							int j5 = GameScreen.frameFlag == 255 ? GameScreen.imageWidth << 2
									: GameScreen.imageWidth;
							j5 *= GameScreen.imageHeight;
							// Buffer capacity is the pixel bytes plus about 1/128 extra, plus 500
							// and 768 bytes of headroom for the encoded image built in place. For
							// example, j5=320 gives 320+2+1268 = 1590.
							int j7 = j5 + (j5 >> 7) + 500 + 768;
							if (j7 > GameScreen.paletteBuffer.length) {
								GameScreen.paletteBuffer = null;
								GameScreen.paletteBuffer = new byte[j7];
							}
							// Raw pixels are placed at the tail of the buffer so that trimBuffer
							// can write the encoded image forward from offset 0.
							int i8 = GameScreen.paletteBuffer.length - j5 - 1;
							Canvas2.readBytes(GameScreen.levelReader,
									GameScreen.paletteBuffer, i8, j5);
							try {
								Canvas2.trimBuffer(i8);
								// Failures building one image are swallowed, so that sprite slot
								// is left unchanged and decoding continues.
								GameScreen.sprites[k4] = Image.createImage(
										GameScreen.paletteBuffer, 0,
										GameScreen.scrollOffset);
							} catch (Exception exception) {
							}
							// A buffer that was grown for one frame is shrunk back to its original
							// size, so a large frame does not keep a large buffer.
							if (k2 != GameScreen.paletteBuffer.length) {
								GameScreen.paletteBuffer = null;
								GameScreen.paletteBuffer = new byte[k2];
							}
						}
					}
					Canvas2.resetLoader();
					GameScreen.spriteFrames = aword1;
				}
				// The temporary level tables are dropped so that their memory can be reclaimed.
				for (int i3 = 0; i3 < GameScreen.newSpriteFrames.length; i3++) {
					GameScreen.newSpriteFrames[i3] = null;
				}
				GameScreen.newSpriteFrames = null;
				GameScreen.frameKeys = null;
				GameScreen.frameIndices = null;
				GameScreen.frameSizes = null;
			} catch (Exception exception1) {
				return;
			}
			return;
		}
		// configShorts[53+n] is the first icon slot for group n. The next entry, for n+1, bounds
		// it.
		int j = GameScreen.configShorts[n + 53];
		// The shared "p" frame table is parsed only once. frozen is set only after a complete
		// parse, so a failed parse is retried on the next call.
		if (!GameScreen.frozen)
			try {
				GameUtil.release(GameScreen.dataReader);
				GameScreen.dataReader = GameHelper.openResource("p",
						0);
				GameScreen.dataReader.position++;
				GameScreen.spriteFrames = new short[GameScreen.dataReader.position > GameScreen.dataReader.limit
						&& !GameUtil.spend(GameScreen.dataReader, 1)
								? -1
								: GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF][];
				for (int i1 = 0; i1 < GameScreen.spriteFrames.length; i1++) {
					GameScreen.dataReader.position++;
					int j2 = GameScreen.dataReader.position > GameScreen.dataReader.limit
							&& !GameUtil.spend(GameScreen.dataReader, 1)
									? -1
									: GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF;
					GameScreen.spriteFrames[i1] = new short[j2];
					// As in the level tables, each table stores length-1 shorts, and index 0 stays
					// 0.
					for (int j3 = 1; j3 < j2; j3++) {
						GameScreen.dataReader.position += 2;
						GameScreen.spriteFrames[i1][j3] = GameScreen.dataReader.position > GameScreen.dataReader.limit
								&& !GameUtil.spend(GameScreen.dataReader, 2)
										? (short) -1
										: (short) (GameScreen.dataReader.data[GameScreen.dataReader.position - 2] << 8
												| GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF);
					}
				}
				GameScreen.frozen = true;
			} catch (Exception exception2) {
			}
		// The group counts as loaded when its first icon slot is already filled.
		if (GameScreen.icons[j] != null)
			return;
		try {
			GameUtil.release(GameScreen.dataReader);
			GameScreen.dataReader = GameHelper.openResource(
					"g" + n, 0);
			// loadEntry returns the next free slot, which can be more than j+1 when an entry adds
			// mirrored variants.
			for (; j < GameScreen.configShorts[53 + (n + 1)]; j = loadEntry(j))
				GameHelper.throttledUpdate(2, j);

			GameScreen.dataReader = GameUtil.release(GameScreen.dataReader);
		} catch (Exception exception3) {
		}
	}
	/**
	 * Decodes one icon at slot i, and then any transformed copies into the following slots. It
	 * returns the slot after the last one written.
	 */
	private static int loadEntry(int i) {
		try {
			GameScreen.dataReader.position += 2;
			GameScreen.imageWidth = GameScreen.dataReader.position > GameScreen.dataReader.limit
					&& !GameUtil.spend(GameScreen.dataReader, 2)
							? -1
							: (GameScreen.dataReader.data[GameScreen.dataReader.position - 2] & 0xFF) << 8
									| GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF;
			GameScreen.dataReader.position += 2;
			GameScreen.imageHeight = GameScreen.dataReader.position > GameScreen.dataReader.limit
					&& !GameUtil.spend(GameScreen.dataReader, 2)
							? -1
							: (GameScreen.dataReader.data[GameScreen.dataReader.position - 2] & 0xFF) << 8
									| GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF;
			GameScreen.frameFlag = ++GameScreen.dataReader.position > GameScreen.dataReader.limit
					&& !GameUtil.spend(GameScreen.dataReader, 1)
							? -1
							: GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF;
			// Same pixel-size rule as level sprites: 4 bytes per pixel for flag 255, otherwise 1.
			int j = GameScreen.frameFlag == 255 ? GameScreen.imageWidth << 2
					: GameScreen.imageWidth;
			j *= GameScreen.imageHeight;
			// Pixels are placed at the end of a 3450-byte window, which assumes paletteBuffer
			// holds at least 3450 bytes.
			int k = 3450 - j - 1;
			Canvas2.readBytes(GameScreen.dataReader,
					GameScreen.paletteBuffer, k, j);
			GameScreen.bufferReady = false;
			GameScreen.paletteOffset = k;
			// keep the unmodified pixels so every mirrored variant starts from the original
			for (int l = 0; l < j; l++) {
				GameScreen.scratchBuffer[l] = GameScreen.paletteBuffer[l + k];
			}

			Canvas2.trimBuffer(k);
			GameScreen.icons[i] = Fonts.createIcon(
					GameScreen.paletteBuffer, 0, GameScreen.scrollOffset);
			// The low nibble of the next byte gives the number of transformed variants, 0 to 15.
			// The per-variant codes follow.
			byte byte0 = ++GameScreen.dataReader.position > GameScreen.dataReader.limit
					&& !GameUtil.spend(GameScreen.dataReader, 1)
							? (byte) -1
							: GameScreen.dataReader.data[GameScreen.dataReader.position - 1];
			int i1 = byte0 & 0xF;
			if (i1 > 0) {
				int ai[] = new int[i1];
				for (int i2 = 0; i2 < i1; i2++) {
					ai[i2] = ++GameScreen.dataReader.position > GameScreen.dataReader.limit
							&& !GameUtil.spend(GameScreen.dataReader, 1) ? -1
									: (int) GameScreen.dataReader.data[GameScreen.dataReader.position - 1];
				}
				for (int j2 = 0; j2 < i1; j2++) {
					int k2 = ai[j2];
					// Each transform runs on a fresh copy of the original pixels, so variants do
					// not build on one another.
					for (int l2 = 0; l2 < GameScreen.scratchLength; l2++) {
						GameScreen.paletteBuffer[l2
								+ GameScreen.paletteOffset] = GameScreen.scratchBuffer[l2];
					}
					switch (k2) {
					case 1: // '\001'
						GameHelper.flipPixels(true, false);
						break;
					case 2: // '\002'
						Canvas2.mirror(true, true);
						break;
					case 3: // '\003'
						GameHelper.flipPixels(false, true);
						break;
					case 4: // '\004'
						Canvas2.mirror(true, false);
						break;
					case 5: // '\005'
						Canvas2.mirror(false, true);
						break;
					case 6: // '\006'
						GameHelper.flipPixels(false, false);
						break;
					case 7: // '\007'
						GameHelper.flipPixels(true, true);
						break;
					}
					Canvas2.trimBuffer(
							GameScreen.paletteOffset);
					GameScreen.icons[i + 1] = Fonts
							.createIcon(GameScreen.paletteBuffer, 0,
									GameScreen.scrollOffset);
					// Each variant's slot records which transform code produced it in levelScores.
					// The slot after the last variant is marked with 15.
					GameScreen.levelScores[i] = ai[j2];
					i++;
				}

				GameScreen.levelScores[i] = 15;
			}
		} catch (Exception exception) {
		}
		// Returns one past the last slot written. For example, an entry at slot 10 with 2 variants
		// returns 13.
		return i + 1;
	}
	public static void createImageSlot(int i, int j, int k) {
		GameScreen.icons[i] = Image.createImage(j, k);
	}
	/**
	 * Only the low 7 bits select the font. The higher bits, as in 1024, are flags that are ignored
	 * here. Unknown ids give null.
	 */
	public static Font getFont(int i) {
		switch (i & 0x7f) {
		case 0: // '\0'
			return GameScreen.titleFont;

		case 1: // '\001'
			return GameScreen.bodyFont;

		case 2: // '\002'
			return GameScreen.boldFont;

		case 16: // '\020'
			return GameScreen.smallFont;
		}
		return null;
	}
	public static int getFontHeight(int i) {
		// Ids 3 and above come from configBytes[4+id-3], a table of fixed heights, rather than
		// from a Font.
		int i2 = i & 127;
		if (i2 >= 3)
			return GameScreen.configBytes[4 + (i2 - 3)];
		switch (i2) {
		case 0: // '\0'
			return GameScreen.titleFont.getHeight();

		case 1: // '\001'
			return GameScreen.bodyFont.getHeight();

		case 2: // '\002'
			return GameScreen.boldFont.getHeight();

		case 16: // '\020'
			return GameScreen.smallFont.getHeight();
		}
		return -1;
	}
	/**
	 * The endpoints may be given in either order. The line spans from the smaller x for k-i
	 * pixels, so the larger endpoint itself is not filled.
	 */
	public static void drawHLine(int i, int j, int k) {
		if (k < i) {
			int l = i;
			i = k;
			k = l;
		}
		GameScreen.screenGraphics.fillRect(i, j, k - i, 1);
	}
	public static void resetState() {
		GameScreen.menuIndex = 0;
		GameScreen.dragX = 0;
		GameScreen.delta = 0;
		GameScreen.sampleCount = 0;
		GameScreen.dirty = false;
		// Time is kept as an int offset from startMillis, so a narrowing cast to int is fine as long
		// as both values come from the same clock.
		GameScreen.smoothTime = (int) System.currentTimeMillis()
				- GameScreen.startMillis;
		for (int i = 0; i < 4; i++)
			GameScreen.colorSlots[i] = 0;

		GameScreen.initialized = true;
		GameScreen.lastTick = 0;
	}
	/**
	 * Writes abyte0 as record 1 of store s, creating the store if it does not exist. It returns
	 * false if any step throws. The store is closed in every case.
	 */
	public static boolean saveRecord(String s, byte abyte0[]) {
		RecordStore recordStore = null;
		boolean flag = true;
		try {
			recordStore = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			bytearrayoutputstream.write(abyte0, 0, abyte0.length);
			byte abyte1[] = bytearrayoutputstream.toByteArray();
			// The store holds a single record: the first save adds it, and later saves overwrite
			// id 1.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(abyte1, 0, abyte1.length);
			else
				recordStore.setRecord(1, abyte1, 0, abyte1.length);
		} catch (Exception _ex) {
			flag = false;
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception _ex) {
		}
		return flag;
	}

	/**
	 * The passed array is ignored and replaced by a new array of k bytes. If reading fails, the
	 * result is still returned, partly or wholly zero-filled.
	 */
	public static byte[] readBlock(int i, int j, int k, byte abyte0[]) {
		abyte0 = new byte[k];
		try {
			GameUtil.release(GameScreen.dataReader);
			GameScreen.dataReader = GameHelper.openResource(
					"b" + i, j);
			Canvas2.readBytes(GameScreen.dataReader, abyte0,
					0, k);
			GameScreen.dataReader = GameUtil.release(GameScreen.dataReader);
		} catch (Exception exception) {
		}
		return abyte0;
	}
	public static void prepareDialog() {
		int i = 0;
		if (GameScreen.selectedSlot >= 0) {
			i = GameScreen.slotIds[GameScreen.selectedSlot];
			// configShorts holds several tables at fixed bases: 169 maps a choice to an entry
			// offset, and 109 holds entry records of type, arg, count and item ids.
			int j = GameScreen.configShorts[i + 169];
			// The top bit of the type word is masked off, leaving types 0 and 1 for the branches
			// below.
			GameScreen.entryType = (short) (GameScreen.configShorts[109 + j] & 0x7fff);
			GameScreen.entryArg = GameScreen.configShorts[109 + (j + 1)];
			GameScreen.entryCount = 0;
			GameScreen.scrollPos = 0;
			GameUtil.setScrollX(0, false);
			int k = getFontHeight(1024);
			int l = getFontHeight(0);
			int i1 = getFontHeight(1);
			// Lines per page fit the 219-pixel area left after the title height, the body height
			// and 17 pixels of padding. For example, with heights 15, 12 and 12 this gives
			// (219-15-29)/12 = 14.
			GameScreen.itemsPerPage = (219 - l - (17 + i1)) / k;
			if (GameScreen.scrollPos > GameScreen.totalItems)
				GameScreen.scrollPos = GameScreen.totalItems;
			if (GameScreen.scrollPos > GameScreen.totalItems
					- GameScreen.itemsPerPage && GameScreen.totalItems > GameScreen.itemsPerPage)
				GameScreen.scrollPos = GameScreen.totalItems
						- GameScreen.itemsPerPage;
			if (GameScreen.entryType == 0) {
				for (int j1 = 3; j1 < GameScreen.configShorts[109 + (j + 2)]
						+ 3; j1++) {
					short word0 = GameScreen.configShorts[109 + (j + j1)];
					// Item ids of -1 are holes, and items whose config word at 181+4*id+2 equals 2
					// are left out of the list.
					if (word0 != -1 && GameScreen.configShorts[181
							+ ((word0 << 2) + 2)] != 2) {
						GameScreen.listIndices[GameScreen.entryCount] = word0;
						GameScreen.entryCount++;
					}
				}

			} else if (GameScreen.entryType == 1) {
				String s = "";
				short word1 = GameScreen.configShorts[109 + (j + 2)];
				short word2 = GameScreen.configShorts[109 + (j + 3)];
				switch (word1) {
				case 1: // '\001'
					// String ids are stored offset so that they wrap modulo 65448. The same
					// reduction is applied wherever strings is indexed.
					s = GameScreen.strings[word2 % 65448];
					if (i == 3)
						s += "\n\n" + GameScreen.strings[57];
					break;

				default:
					break;
				}
				GameScreen.dialogText = s;
				GameScreen.entryCount++;
			}
			if (!GameScreen.hasPending && !GameScreen.suppressUpdate)
				Canvas2.setMenuState(i, 0, 0);
			if (GameScreen.entryType == 0) {
				getFontHeight(1024);
				getFontHeight(1);
			}
		}
	}

	/**
	 * Normalises the vector (n,size) to length 256 and pushes the target unit along it. If nothing
	 * is hit directly, the command is passed up the parent chain, or to unit 0 as a fallback.
	 */
	public static void moveActor(int n, int size) {
		if (GameScreen.targetUnit == -1)
			return;
		// n*n+size*size overflows int once the components reach about 46341.
		int i = n * n + size * size;
		int j = 0;
		int k = 1;
		// integer square root of the squared length, pre-scaled to stay in range
		for (; i >= 0x8000;) {
			i >>= 2;
			k = k << 1;
		}

		// Builds the root one bit at a time from bit 15 down, keeping each bit whose square does
		// not exceed i.
		for (int i1 = 15; i1 >= 0; i1--) {
			int j1 = j | 1 << i1;
			if (j1 * j1 <= i)
				j = j1;
		}

		// k is the approximate vector length, so k1 and l1 are unit components scaled by 256. A
		// zero vector makes k zero and the division throws.
		k *= j;
		int k1 = (n << 8) / k;
		int l1 = (size << 8) / k;
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(GameScreen.targetUnit)];
		GameScreen.moveVector[0] = k1;
		GameScreen.moveVector[1] = l1;
		applyObjectMask(actor.id, 0x200000);
		int hit;
		if (GameScreen.targetUnit == -1)
			hit = -1;
		else
			hit = Canvas2.queryValue(
					GameScreen.targetUnit, 2,
					new int[]{k1, l1});
		// 0x80000000 is the "no link" result from probeLink. Any other result ends the move here.
		if (hit != 0x80000000) {
			if (hit != GameScreen.targetUnit) {
				Fonts.focusItem(hit);
			}
			return;
		}

		int j2 = 128;
		int l2 = l1;
		int i3 = k1;
		int j3 = GameScreen.targetUnit;
		Actor actor1 = GameScreen.unitPool[GameUtil.indexOfActor(j3)];
		int k3 = actor1.width >> 1;
		int l3 = actor1.height >> 1;
		int i4 = j3;
		int result = -1;
		// In path mode 0 the command is tried on each ancestor in turn. The offsets are
		// accumulated so the probe point stays in the ancestor's coordinates.
		if (GameScreen.pathMode == 0) {
			for (; result == -1 && i4 != -1; i4 = GameScreen.unitPool[GameUtil
					.indexOfActor(i4)].parent) {
				result = GameHelper.handleCommand(i4,
						k3, l3, i3, l2, j2, GameScreen.pathMode);
				k3 += GameScreen.unitPool[GameUtil.indexOfActor(i4)].offsetX;
				l3 += GameScreen.unitPool[GameUtil.indexOfActor(i4)].offsetY;
			}
		} else {
			result = GameHelper.handleCommand(j3, k3, l3,
					i3, l2, j2, GameScreen.pathMode);
		}

		if (result == -1) {
			Actor unit = GameScreen.unitPool[GameUtil.indexOfActor(0)];
			int l4 = -i3;
			int l5 = -l2;
			int l6 = k3;
			int l7 = l3;
			if (GameScreen.pathMode == 0) {
				if (l4 < 0)
					l6 = unit.offsetX;
				if (l4 > 0)
					l6 = unit.offsetX + unit.width;
				if (l5 < 0)
					l7 = unit.offsetY;
				if (l5 > 0)
					l7 = unit.offsetY + unit.height;
				if (l2 != 0)
					l6 = (i3 * (l7 - l3) + k3 * l2) / l2;
				if (i3 != 0)
					l7 = (l2 * (l6 - k3) + l3 * i3) / i3;
			} else {
				// In other modes a far-off point, ±25600000, is used on the side opposite the
				// motion.
				if (l2 < 0)
					l7 = 25600000;
				if (l2 > 0)
					l7 = -25600000;
				if (i3 < 0)
					l6 = 25600000;
				if (i3 > 0)
					l6 = -25600000;
			}
			result = GameHelper.handleCommand(0, l6, l7, i3,
					l2, j2, GameScreen.pathMode);
		}
		if (result != -1)
			Fonts.focusItem(result);
	}
	/**
	 * Appends an effect without a bounds check. The caller must make sure effectCount is below the
	 * pool size.
	 */
	public static void addEffect(int unit, int x, int i) {
		GameScreen.effectPool[GameScreen.effectCount].x = x;
		GameScreen.effectPool[GameScreen.effectCount].unit = unit;
		GameScreen.effectPool[GameScreen.effectCount].kind = 1;
		GameScreen.effectPool[GameScreen.effectCount].time = GameScreen.smoothTime;
		GameScreen.effectCount++;
	}
	public static void applyObjectOffset(int i, int j) {
		// The offset is taken relative to attribute 1 and scaled by values[24] in 8.8 fixed point.
		// Attribute 4 selects which axis it drives.
		int k = j - getObjectAttr(i, 1);
		boolean flag = getObjectAttr(i, 4) != 0;
		int l = GameScreen.unitPool[GameUtil.indexOfActor(i)].transform[24];
		if (flag) {
			GameUtil.setTransform(i, getObjectBlend(i), k * l >> 8);
			return;
		}
		GameUtil.setTransform(i, k * l >> 8, Canvas2.getLayerOffset(i));
	}
	public static void markObjectDirty(int i, int j) {
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(i)];
		GameUtil.initTransform(actor);
		// 0x7000 sets three event bits in the mask, so those events are handled from here on.
		actor.flagMask |= 0x7000;
	}
	public static void setObjectValue(int i, int j) {
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(i)];
		// Children are re-sorted only when the priority rises.
		boolean flag = j > actor.depth;
		actor.depth = j;
		if (flag)
			GameUtil.sortChildren(i);
	}
	/**
	 * Moves actor i to state j and fires the masked events for the transition. State 4 is
	 * terminal: once reached, further changes are ignored.
	 */
	public static void setObjectState(int i, int j) {
		if (i == -1)
			return;
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(i)];
		if (actor.state == 4)
			return;
		if (actor.state == j)
			return;
		int k = actor.state;
		if (j == 4)
			applyObjectMask(i, 2048);
		if (j == 5)
			applyObjectMask(i, 0x80000);
		else if (actor.state == 5)
			applyObjectMask(i, 0x40000);
		if (j == 3) {
			int l = actor.id;
			GameUtil.initTransform(GameScreen.unitPool[GameUtil.indexOfActor(l)]);
			if (GameScreen.unitPool[GameUtil.indexOfActor(l)].transform[21] != 0) {
				int ai[] = actor.transform;
				Actor actor1 = GameScreen.unitPool[GameUtil.indexOfActor(actor.id)];
				int i1 = actor1.transform[27];
				int j1;
				switch (actor1.transform[21]) {
				case 1: // '\001'
					j1 = i1;
					break;

				case 2: // '\002'
				case 3: // '\003'
					// Modes 2 and 3 divide by values[24] in 8.8 fixed point, which must be
					// non-zero.
					j1 = (i1 << 8)
							/ actor1.transform[24];
					break;

				default:
					j1 = 0;
					break;
				}
				ai[36] = j1;
			}
		} else if (actor.state != 3)
			if (actor.state == 2) {
				// From state 2, only a change to 0 fires event 0x20.
				if (j != 1 && j == 0)
					applyObjectMask(i, 0x20);
			} else if (actor.state == 0) {
				if (j == 1)
					applyObjectMask(i, 4);
				else if (j == 2)
					applyObjectMask(i, 0x10);
			} else if (actor.state == 1)
				if (j == 0)
					applyObjectMask(i, 8);
				else if (j == 2)
					applyObjectMask(i, 0x10);
		if (j == 2)
			GameUtil.sortChildren(actor.id);
		actor.state = j;
		// The old and new state are passed through moveVector for the 0x100000 handler.
		if (Canvas2.isSelectable(i)) {
			GameScreen.moveVector[0] = k;
			GameScreen.moveVector[1] = j;
			applyObjectMask(i, 0x100000);
		}
	}
	public static int getObjectBlend(int i) {
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(i)];
		if (actor.transform == null)
			return 0;
		// fadeLevel runs from 0 to 16 and is scaled to 0 to 256. For example, 8 gives 128, an even
		// mix of values[0] and values[2]. The >>16 assumes those values are in 8.8 fixed point.
		long l = ((long) GameScreen.stepCount << 8) / 16L;
		int j = (int) (actor.transform[0] * l + actor.transform[2]
				* (256L - l) >> 16);
		return j;
	}

	/**
	 * Adds each ancestor's offsetX, plus its link offset, to j, walking the chain up to the root
	 * (-1). The result is j in root coordinates.
	 */
	public static int computeChainOffset(int i, int j) {
		while (i != -1) {
			Actor actor = GameScreen.unitPool[GameUtil
					.indexOfActor(i)];
			int k = 0;
			if (actor.parent != -1)
				k = Canvas2.linkOffset(actor.id,
						getObjectBlend(actor.parent));
			i = actor.parent;
			j = j + actor.offsetX + k;
		}

		return j;

	}
	public static int getObjectAttr(int i, int j) {
		return GameScreen.unitPool[GameUtil.indexOfActor(i)].attributes[j];
	}

	/**
	 * Fires event bits j on actor i, or on the nearest ancestor that has one of those bits in
	 * flagMask. An actor id of -1 ends the search without effect.
	 */
	public static void applyObjectMask(int i, int j) {
		if (!GameScreen.unitsReady)
			return;
		if (i == -1)
			return;
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(i)];
		if ((j & actor.flagMask) == 0) {
			applyObjectMask(actor.parent, j);
			return;
		}
		int k = j;
		// Each set bit among the low 24 stamps the current time into the matching flagTimes slot.
		for (int l = 0; l < 24; l++) {
			if ((k & 1) == 1)
				actor.flagTimes[l] = GameScreen.smoothTime;
			k >>= 1;
		}

		if (j == 128)
			actor.transform[30] = getObjectBlend(i);
		if (j == 4096)
			actor.transform[31] = Canvas2.getLayerOffset(i);
		// 0x20000 removes every effect bound to this unit by shifting later entries down. i1 is
		// decremented so that the shifted-in entry is checked too.
		if (j == 0x20000) {
			for (int i1 = 0; i1 < GameScreen.effectCount; i1++)
				if (GameScreen.effectPool[i1].unit == i) {
					for (int j1 = i1; j1 < GameScreen.effectCount - 1; j1++) {
						GameScreen.effectPool[j1].x = GameScreen.effectPool[j1 + 1].x;
						GameScreen.effectPool[j1].unit = GameScreen.effectPool[j1 + 1].unit;
						GameScreen.effectPool[j1].kind = GameScreen.effectPool[j1 + 1].kind;
						GameScreen.effectPool[j1].time = GameScreen.effectPool[j1 + 1].time;
					}

					GameScreen.effectCount--;
					i1--;
				}

		}
		if (actor.kind != 0)
			switch (GameScreen.unitPool[GameUtil
					.indexOfActor(i)].kind) {
			case 1: { // '\001'
				int k1 = GameUtil.getLayer(i);
				if (j == 0x400000) {
					int l1 = getObjectAttr(i, 0);
					byte byte0 = (byte) getObjectAttr(i, 3);
					if (l1 >= 0)
						GameScreen.recordOptions[l1] = byte0;
				}
				// Event 0x10000 syncs the palette unless the actor is on layer 3. Events 256 and
				// 0x2000 always sync it.
				if (j == 0x10000 ? k1 != 3 : j == 256 || j == 0x2000)
					GameUtil.syncPalette(i);
				if (j == 0x200000) {
					int i2 = GameScreen.moveVector[0];
					int l2 = GameScreen.moveVector[1];
					boolean flag1 = getObjectAttr(i, 4) != 0;
					boolean flag = false;
					boolean flag2 = false;
					// With attribute 4 set, only vertical-dominant movement counts. Otherwise only
					// horizontal-dominant movement counts, and its sign picks the direction.
					if (flag1) {
						if ((i2 < 0 ? -i2 : i2) < (l2 < 0 ? -l2
								: l2)) {
							if (l2 < 0)
								flag = true;
							if (l2 > 0)
								flag2 = true;
						}
					} else if ((i2 < 0 ? -i2 : i2) > (l2 < 0 ? -l2
							: l2)) {
						if (i2 > 0)
							flag = true;
						if (i2 < 0)
							flag2 = true;
					}
					int j3 = getObjectAttr(i, 5);
					if (flag)
						applyObjectOffset(i,
								Fonts.computeOffset(i) + j3);
					if (flag2)
						applyObjectOffset(i,
								Fonts.computeOffset(i) - j3);
				}
				break;
			}

			case 3: // '\003'
				if (j == 64)
					Canvas2.setRecordFlag(i,
							!GameHelper.hasFlag(i));
				break;
			}
		int ai1[] = actor.data;
		// Command handling is skipped while any dialog or state transition is pending.
		if (GameScreen.dialogOpen || GameScreen.dialogClosed
				|| GameScreen.actionBusy || GameScreen.actionDone
				|| GameScreen.pendingA || GameScreen.pendingB)
			return;
		int k4 = ai1[0];
		if (j == 64)
			switch (k4) {
			case 3: // '\003'
				Canvas2.cancelAction();
				return;

			case 4: // '\004'
				if (GameScreen.pendingSelect
						&& (GameScreen.actionBusy
								|| GameScreen.actionDone
								|| GameScreen.stateCode == 200)) {
					GameScreen.nextState = 7;
					GameScreen.nextArg = -1;
					GameScreen.actionBusy = false;
					GameScreen.actionDone = true;
				} else {
					GameScreen.dialogOpen = false;
					GameScreen.dialogClosed = true;
					GameScreen.nextState = 4;
				}
				// Both branches leave nextArg at -1.
				GameScreen.nextArg = -1;
				return;

			case 6: // '\006'
				if (GameScreen.currentAction == 5) {
					Canvas2.triggerAction(9, 1);
					return;
				}
				GameScreen.nextState = 6;
				GameScreen.nextArg = -1;
				GameScreen.actionBusy = false;
				GameScreen.actionDone = true;
				switch (GameScreen.currentAction) {
				case 7: // '\007'
				case 12: // '\f'
				case 13: // '\r'
					GameScreen.dialogOpen = false;
					GameScreen.dialogClosed = true;
					GameScreen.pendingA = false;
					GameScreen.pendingB = true;
					break;
				}
				return;

			case 7: // '\007'
				GameScreen.nextArg = -1;
				GameScreen.actionBusy = false;
				if (GameScreen.currentAction == 12) {
					GameScreen.actionDone = true;
					resetProgress();
					GameScreen.nextState = 6;
					GameScreen.dialogOpen = false;
					GameScreen.dialogClosed = true;
					GameScreen.pendingA = false;
					GameScreen.pendingB = true;
					return;
				}
				GameScreen.stateCode = 0;
				if (GameScreen.dialogWindow != -1
						&& GameScreen.dialogResult == -1)
					GameScreen.dialogResult = -3;
				Canvas2.triggerAction(10, 1);
				return;

			case 11: // '\013'
				Canvas2.triggerAction(-1, 1);
				return;

			case 12: // '\f'
				Canvas2.closeMenu();
				return;

			default:
				if (2 == k4 && GameScreen.stateCode != 200) {
					// Command 2 looks up its target's config record at 181+4*id, whose words give
					// the record kind and a sub-flag.
					short word0 = GameScreen.configShorts[181 + (ai1[1] << 2)];
					short word1 = GameScreen.configShorts[181 + ((ai1[1] << 2) + 1)];
					if (word0 == 1) {
						GameScreen.dialogOpen = false;
						GameScreen.dialogClosed = true;
					}
					if ((word0 == 3 || word0 == 2) && word1 == 0)
						switch (ai1[1]) {
						case 0: // '\0'
						case 11: // '\013'
							GameScreen.pendingA = false;
							GameScreen.pendingB = true;
							GameScreen.dialogOpen = false;
							GameScreen.dialogClosed = true;
							break;

						case 6: // '\006'
							GameScreen.dialogOpen = false;
							GameScreen.dialogClosed = true;
							break;
						}
					if (GameScreen.dialogClosed) {
						GameScreen.nextState = 2;
						GameScreen.nextArg = ai1[1];
						return;
					}
					Canvas2.triggerAction(ai1[1], 1);
				}
				break;
			}
	}
	/**
	 * Draws the laid-out text runs clipped to the visible window. Each run takes 6 shorts: start,
	 * length, x, y, then two more; y is at +3 and the height used at +5. A negative short is a
	 * one-slot control entry.
	 */
	public static void drawTextRange(int i, int j, int k, int l) {
		if (!GameScreen.textDone)
			return;
		int i1 = GameScreen.screenGraphics.getColor();
		int j1 = i;
		int k1 = 0;
		int j2 = GameScreen.lineOffsets[l];
		int k2 = GameScreen.highlightLine >= 0 ? (int) GameScreen.lineOffsets[GameScreen.highlightLine]
				: GameScreen.pageHeight + 1;
		int l2 = GameScreen.textHeight - GameScreen.pageHeight;
		if (l2 > 0 && j2 > l2)
			j2 = l2;
		while (k1 < GameScreen.blockCount) {
			// negative entries switch the font or the colour
			if (GameScreen.blockData[k1] < 0) {
				// The encoded values are control codes: those below 16383 pick a font (0 restores
				// the caller's font, others use 1024), and those from 16383 up pick a colour.
				int l1 = -GameScreen.blockData[k1] - 1;
				if (l1 < 16383)
					i = l1 != 0 ? 1024 : j1;
				else {
					l1 -= 16383;
					GameScreen.screenGraphics.setColor(l1 == 0 ? i1
							: l1 == 1 ? 0xffffff : 58878);
				}
				k1++;
				continue;
			}
			// The y position is made relative to the scroll line l. Drawing stops at the first run
			// past the bottom limit k2.
			int i2 = GameScreen.blockData[k1 + 3] - j2;
			if (i2 >= k2)
				break;
			if (i2 >= 0
					&& i2 <= GameScreen.pageHeight
							- GameScreen.blockData[k1 + 5]) {
				int j3 = i2 + k;
				int k3 = j + GameScreen.blockData[k1 + 2];
				short word0 = GameScreen.blockData[k1];
				String s = GameScreen.currentText.substring(word0, word0
						+ GameScreen.blockData[k1 + 1]);
				Canvas2.drawText(i, s, k3, j3, 20);
			} else if (i2 >= 0)
				break;
			k1 += 6;
		}
		GameScreen.screenGraphics.setColor(i1);
	}
	/**
	 * Opens resource "<i>_<LAYERNAME>_0.<j>" as levelReader, and also takes it as dataReader after
	 * releasing the old one. It returns false if the resource is missing or an exception occurs.
	 */
	public static boolean loadAnimResource(int i, int j) {
		boolean flag = false;
		try {
			String s = "_0";
			String s1 = "" + i + "_";
			s1 = s1 + GameScreen.layers[i].name.toUpperCase();
			s1 = s1 + s;
			s1 = s1 + ".";
			String s2 = s1 + j;
			GameScreen.levelReader = GameHelper
					.openResource(s2, 0);
			if (GameScreen.levelReader == null)
				return false;
			GameUtil.release(GameScreen.dataReader);
			GameScreen.dataReader = GameScreen.levelReader;
			flag = true;
		} catch (Exception _ex) {
		}
		return flag;

	}
	public static void refreshRegion() {
		GameUtil.setClip(GameScreen.savedClipX, GameScreen.savedClipY,
				GameScreen.savedClipW, GameScreen.savedClipH);
	}
	public static int nextRandom() {
		if (GameScreen.random == null)
			GameScreen.random = new Random();
		// The sign bit is masked off, so the result is never negative.
		return GameScreen.random.nextInt() & 0x7fffffff;
	}
	public static void initCatalog() {
		GameUtil
				.loadEpisode(0, "CATALOG");
		GameUtil.loadSection(7);
		int ai[] = GameHelper.readInts(0,
				65536, null);
		// The raw catalog is a flat list of triples. Each becomes 4 ints, with a fourth slot that
		// starts at -1.
		int i = ai.length / 3;
		GameScreen.catalogEntries = null;
		GameScreen.catalogEntries = new int[i << 2];
		for (int j = 0; j < i; j++) {
			GameScreen.catalogEntries[j << 2] = ai[j * 3];
			GameScreen.catalogEntries[(j << 2) + 1] = ai[j * 3 + 1];
			GameScreen.catalogEntries[(j << 2) + 2] = ai[j * 3 + 2];
			GameScreen.catalogEntries[(j << 2) + 3] = -1;
		}

		int ai1[] = GameHelper
				.loadMenuData();
		if (ai1 != null) {
			// Saved menu records of 4 ints overlay the catalog: the first match by id updates the
			// flag when it is 1, and sets slot 3 when the third field matches.
			for (int k = 0; k < ai1.length; k += 4) {
				int l = ai1[k];
				int i1 = ai1[k + 1];
				int j1 = ai1[k + 2];
				int k1 = ai1[k + 3];
				for (int l1 = 0; l1 < GameScreen.catalogEntries.length; l1 += 4)
					if (l == GameScreen.catalogEntries[l1]) {
						if (i1 == 1)
							GameScreen.catalogEntries[l1 + 1] = i1;
						if (j1 == GameScreen.catalogEntries[l1 + 2])
							GameScreen.catalogEntries[l1 + 3] = k1;
						break;
					}

			}

		}
		Canvas2.resetTables();
		GameScreen.episode = GameScreen.recordOptions[2];
		// Config word 183 is 0 once an episode has been chosen, and 2 otherwise.
		GameScreen.configShorts[183] = (short) (GameScreen.episode > 0 ? 0 : 2);
		GameScreen.pendingA = true;
		GameScreen.pendingB = false;
	}
	public static void drawDialogBox(int i) {
		Fonts.beginPanel();
		String s = GameScreen.strings[GameScreen.entryArg % 65448];
		GameScreen.dialogWindow = GameUtil
				.createImageActor(1, 0, 0, 0, 176, 220, true);
		GameHelper.setLabel(GameScreen.dialogWindow, s);
		if (GameHelper.getFlags(i) == 0 || GameHelper.getFlags(i) == 5) {
			Fonts.showDialogFor(i);
		} else if (GameHelper.getFlags(i) == 1
				|| GameHelper.getFlags(i) == 4) {
			String s1 = GameScreen.strings[GameScreen.entryArg % 65448];
			int l = getFontHeight(1024) + 2;
			int i1 = Canvas2.measureWidth(1024, s1) + 20;
			int j1 = getFontHeight(1025) + 10;
			// Layout values are in pixels for a 176x220 screen. The box defaults to 146 pixels
			// wide and grows with the title width up to the full screen.
			int k1 = 194 - (getFontHeight(1025) + 10)
					- 5;
			int l1 = 146;
			int i2 = 14;
			if (i1 > 135) {
				if (i1 < 165) {
					l1 = i1 + 11;
					i1 = l1 - 11;
				} else {
					l1 = 176;
					i1 = 176;
				}
				// The box is centred horizontally. The 10-pixel margin is added here and removed
				// again after the text is wrapped.
				i2 = 176 - l1 >> 1;
			}
			i2 += 10;
			l1 -= 20;
			int j2 = j1 + (l + 5);
			int k2 = k1 - (l + 11);
			String s6 = "" + GameScreen.dialogText;
			switch (i) {
			case 7: // '\007'
				s6 = "" + GameScreen.strings[27] + "\n\n"
						+ GameScreen.strings[28] + "\n\n" + s6;
				break;

			case 8: // '\b'
				s6 = "" + GameScreen.strings[26] + "\n\n" + s6;
				break;

			case 9: // '\t'
				s6 = s6 + "\n\n" + GameScreen.strings[31];
				break;

			default:
				break;
			}
			if (s6.length() > 0) {
				GameUtil.drawWrappedText(1024, s6, i2, j2,
						l1, k2, 0, 0, 15, true);
				GameUtil.setScrollX(-1, true);
				// The wrap pass reports its actual extents through dialogLeft, dialogTop,
				// dialogBottom and dialogRightEdge, which shrink the box to fit.
				if (l1 > GameScreen.boxW && i1 <= GameScreen.boxW + 20) {
					l1 = GameScreen.boxW;
					i2 = GameScreen.boxX;
				}
				if (k2 > GameScreen.boxH) {
					k2 = GameScreen.boxH;
					j2 = GameScreen.boxY;
				}
				i2 -= 10;
				l1 += 20;
				int l2 = j2 - (l + 5);
				int i3 = k2 + (l + 11);
				GameHelper.setLabel(GameUtil
						.createImageActor(15,
								GameScreen.dialogWindow,
								i2 + l1 - i1, l2, i1, l, true), s1);
				GameHelper.setLabel(GameUtil
						.createImageActor(
								14,
								GameScreen.dialogWindow,
								i2, l2 + l, l1, i3 - l, true), s1);
			}
		}
		GameHelper.centerWidget(GameScreen.dialogWindow, 0);
		Fonts.setPanelAttr(
				GameScreen.dialogWindow, 14, 10240);
		Fonts.setPanelAttr(
				GameScreen.dialogWindow, 17, 64);
		// suppressUpdate is cleared only while the panel is created, then restored.
		boolean flag = GameScreen.suppressUpdate;
		GameScreen.suppressUpdate = false;
		if (GameUtil.getMode() != -1)
			GameScreen.dialogChoice = Fonts
					.createPanel(false, i != 0);
		else
			GameScreen.dialogChoice = -1;
		GameScreen.suppressUpdate = flag;
	}
	/**
	 * Searches a table of records of width i for one whose first field is j, and returns the
	 * record index, or -1. For example, with width 5 the field at offset 10 belongs to record 2.
	 */
	public static int findIndex(int ai[], int i, int j) {
		int k = 0;
		int l = ai.length / i;
		for (int i1 = 0; i1 < l; i1++) {
			if (ai[k] == j)
				return i1;
			k += i;
		}
		return -1;
	}
	public static void startEpisode() {
		GameScreen.screenMode = 0;
		Fonts.beginPanel();
		GameUtil.loadSection(4);
		loadScreen(1);
		GameHelper.loadSlot(11);
		GameScreen.returnToCatalog = false;
		// Progress is wiped only when the chosen episode differs from the saved one.
		if (GameScreen.episode != GameScreen.recordOptions[2])
			resetProgress();
		GameScreen.currentEpisode = GameScreen.episode;
		String s = "EPISODE" + GameScreen.currentEpisode;
		// Sections 1 and then 3 to 9 are loaded for the episode. Section 2 is never used.
		for (int i = 0; i < 9; i++)
			GameUtil.loadEpisode(i == 0 ? 1 : i + 1, s);
		loadScreen(4);
		GameUtil.loadSection(8);
		Fonts.prepareGroup(65542);
		parseBlock(GameHelper.readInts(1, 65537, null), 0);
		// A saved level of 0 means a fresh start, which begins at level 1 with option 3 set to
		// 100.
		boolean flag = GameScreen.recordOptions[1] == 0;
		if (flag)
			GameScreen.recordOptions[3] = 100;
		if (GameUtil.loadScene(flag ? 1 : (int) GameScreen.recordOptions[1]) == -100 && flag)
			Fonts.beginLevel();
	}
	/**
	 * Clears saved episode and level, and deletes every per-episode record store.
	 */
	public static void resetProgress() {
		GameScreen.recordOptions[2] = 0;
		GameScreen.recordOptions[1] = 0;
		Canvas2.flushRecord();
		GameUtil.deleteRecord("nciHid");
		GameUtil.deleteRecord("nciInt");
		GameUtil.deleteRecord("nciDia");
		GameUtil.deleteRecord("nciInv");
		GameUtil.deleteRecord("nciEvi");
		GameUtil.deleteRecord("nciObj");
	}
	public static void endEpisode() {
		// State is saved only when not paused.
		if (!GameHelper.isPaused()) {
			GameUtil.saveProgress();
			GameUtil.resetState();
		}
		if (GameScreen.screenMode != 0)
			clearLevel();
		GameScreen.episodeData = null;
		GameScreen.inventory = null;
		GameUtil.clearTiles(4);
		Fonts.closePanel(8);
		Fonts.closePanel(4);
		GameUtil.clearTiles(1);
		GameUtil.clearRecordRange(11);
		if (GameScreen.returnToCatalog)
			initCatalog();
	}
	public static void drawScreen() {
		GameUtil.setClip(0, 0, 176, 220);
		if (GameScreen.screenMode == 0) {
			Canvas2.drawBusy();
			GameScreen.screenStartTime = GameScreen.smoothTime;
			return;
		}
		// A background fill is needed when the image size is unknown, or the view is scrolled past
		// its top-left.
		if (GameScreen.bgW < 0 || GameScreen.bgH < 0 || GameScreen.viewX > 0 || GameScreen.viewY > 0) {
			GameScreen.screenGraphics.setColor(GameScreen.bgColor);
			GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
		}
		if (GameScreen.bgImage != -1)
			Canvas2.drawImage(GameScreen.bgImage, GameScreen.viewX, GameScreen.viewY, 20, 0);
		for (int i = 0; i < GameScreen.bgObjectCount; i++) {
			int i1 = i * 3;
			// Object entries take 3 ints each: id, x, y. Ids at or below -4096 are drawn as
			// sprites.
			if (GameScreen.objectInfo[i1] <= -4096)
				GameUtil.drawSpriteData(-4096 - GameScreen.objectInfo[i1],
						GameScreen.objectInfo[i1 + 1] + GameScreen.viewX,
						GameScreen.objectInfo[i1 + 2] + GameScreen.viewY);
		}
		switch (GameScreen.screenMode) {
		case 1: // '\001'
			GameUtil.drawMenu();
			break;

		case 2: // '\002'
			GameScreen.screenGraphics.setColor(0xffffff);
			switch (GameScreen.viewMode) {
			case 0: // '\0'
			case 1: { // '\001'
				int i = 0;
				int j = GameScreen.objectCount;
				for (int i1 = 0; i1 < j; i1++) {
					int i2 = GameScreen.objectTable[i + 1] + GameScreen.viewX;
					int i3 = GameScreen.objectTable[i + 2] + GameScreen.viewY;
					int k = Canvas2.findOverlap(i);
					int i4 = GameScreen.objectTable[i + 12];
					if (GameScreen.objectTable[i] == 2 && GameScreen.objectTable[i + 14] != 0)
						i4 = GameScreen.objectTable[i + 13];
					if (k == -1)
						Canvas2.drawIcon(i4, i2, i3);
					else if (GameHelper.isMatch(k, 2, true, true))
						Canvas2.drawIcon(i4, i2 + GameScreen.objectTable[k + 1],
								i3 + GameScreen.objectTable[k + 2]);
					i = GameUtil.nextEntryOffset(i);
				}
				if (GameScreen.viewMode == 1) {
					if (GameScreen.pendingMode == 0) {
						Canvas2.drawImage(GameScreen.overlayImage, GameScreen.pendingX, GameScreen.pendingY, 20, 0);
						// 256*x>>8 is a 1:1 scale factor kept in 8.8 fixed point.
						int i1 = 256 * GameHelper.getImageWidth(GameScreen.overlayImage) >> 8;
						int i2 = 256 * Canvas2.getImageHeight(GameScreen.overlayImage) >> 8;
						GameScreen.screenGraphics.setColor(0);
						GameScreen.screenGraphics.drawRect(GameScreen.pendingX, GameScreen.pendingY, i1, i2);
						GameScreen.screenGraphics.setColor(0xffffff);
						GameScreen.screenGraphics.drawRect(GameScreen.pendingX + 1, GameScreen.pendingY + 1, i1 - 2, i2 - 2);
					}
					GameScreen.screenGraphics.setColor(0xffffff);
					int i1 = 0;
					if (GameScreen.pendingMode == 0) {
						for (int i2 = 0; i2 < j; i2++) {
							int i3 = GameScreen.pendingX + (256 * GameScreen.objectTable[i1 + 1] >> 8);
							int i4 = GameScreen.pendingY + (256 * GameScreen.objectTable[i1 + 2] >> 8);
							int k = Canvas2.findOverlap(i1);
							int i5 = GameScreen.objectTable[i1 + 12];
							if (GameScreen.objectTable[i1] == 2 && GameScreen.objectTable[i1 + 14] != 0)
								i5 = GameScreen.objectTable[i1 + 13];
							if (i5 != -1 || GameScreen.objectTable[i1] == 2) {
								if (GameScreen.zoomTarget == k)
									Canvas2.drawIcon(i5, i3, i4);
								else if (k != -1 && GameHelper.isMatch(k, 2, false, true)
										&& GameScreen.objectTable[k + 16] == GameScreen.zoomTarget)
									Canvas2.drawIcon(i5, i3 + (256 * GameScreen.objectTable[k + 1] >> 8),
											i4 + (256 * GameScreen.objectTable[k + 2] >> 8));
							}
							i1 = GameUtil.nextEntryOffset(i1);
						}
					}
				}
				break;
			}

			default:
				break;
			}
			if (GameScreen.fadeLevel > 0) {
				int j = GameScreen.viewX;
				int k = GameScreen.viewY;
				for (int i = 0; i < 12; i++) {
					// 12 sparkles are spaced 7680 units apart, one twelfth of the 92160 full
					// circle. i1>>8 indexes a 360-entry table.
					int i1 = GameScreen.fadePhase + i * 7680;
					if (i1 >= 92160)
						i1 %= 92160;
					// Table values are assumed to be 16.16 fixed point, and the radius is stored
					// shifted left by 14.
					int i2 = GameScreen.sparkleX + (GameScreen.cosTable[i1 >> 8] * (GameScreen.fadeAmount >> 14) >> 16);
					int i3 = GameScreen.sparkleY + (GameScreen.sinTable[i1 >> 8] * (GameScreen.fadeAmount >> 14) >> 16);
					if (GameScreen.viewMode == 1 && GameScreen.pendingMode == 0) {
						j = GameScreen.pendingX;
						k = GameScreen.pendingY;
					}
					GameScreen.screenGraphics.setColor((i & 1) == 0 ? 65535 : 0xffffff);
					GameScreen.screenGraphics.fillArc(i2 + j, i3 + k, 2, 2, 0, 360);
				}
			}
			if (GameScreen.scriptRunning)
				GameUtil.drawMenu();
			break;

		case 4: // '\004'
			Canvas2.drawOverlay();
			break;

		default:
			break;
		}
		GameUtil.setClip(0, 0, 176, 220);
		GameUtil.drawMenu();
		int i = 198;
		// The panel baseline moves down 56 pixels, off screen, while a blocking dialog is shown.
		if ((!GameScreen.pauseFlag && GameScreen.hasDialog
				&& (GameScreen.hasSelection && GameScreen.selectedSlot >= 0 ? GameScreen.slotIds[GameScreen.selectedSlot] : 0) == 2
				&& (GameScreen.dialogOpen && GameScreen.nextState == -1 || GameScreen.nextArg == 6) ? 1 : 0) != 0)
			i += 56;
		else if ((!GameScreen.pauseFlag && GameScreen.hasDialog ? 1 : 0) == 1)
			i += 56;
		Fonts.drawBar(7, 0, 209, 176, 11, 0);
		refreshRegion();
		if (GameScreen.menuVisible && GameScreen.menuMode == 0) {
			drawMenuPanel(i);
			if (GameScreen.menuAction >= 9)
				drawInventoryPanel();
		}
		if (GameScreen.menuMode == 1 || GameScreen.menuMode == 2)
			GameHelper.drawList(i);
		if (GameScreen.menuAction == 6)
			drawInventoryPanel();
		if (!GameScreen.menuVisible || GameScreen.menuMode != 0)
			drawStatusPanel(i);
		if (GameScreen.screenMode == 2 && GameScreen.cursorVisible && !GameScreen.scriptRunning
				&& GameScreen.menuAction == -1) {
			Canvas2.drawImage(16, GameScreen.cursorX - 3, GameScreen.cursorY, 20, 0);
			if (GameScreen.hoverItem != -1)
				Canvas2.drawImage(GameUtil.lookupTable(GameScreen.hoverItem, 4),
						GameScreen.cursorX, GameScreen.cursorY, 20, 0);
		}
		if (GameHelper.isPaused()) {
			int i1 = GameScreen.fadeStep;
			boolean flag = GameScreen.fadeOut;
			GameUtil.setClip(0, 0, 176, 220);
			// The screen is blacked out when exactly one of fadeOut and a non-zero fadeStep holds.
			if (flag ^ i1 != 0) {
				GameScreen.screenGraphics.setColor(0);
				GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
			}
			if ((GameScreen.screenMode == 4 || GameScreen.episodeIntro == 1) && GameScreen.fadeOut
					&& GameScreen.fadeStep == 0) {
				String as[] = wrapText(""
						+ (GameScreen.episodeIntro == 1
								? GameScreen.strings[(65535 + Fonts.episodeTitleIndex(GameScreen.currentEpisode, 0)) % 65448]
								: "")
						+ (GameScreen.screenMode == 4
								? "" + (GameScreen.episodeIntro == 1 ? "\n\n" : "")
										+ GameScreen.strings[(GameScreen.puzzleScore > 2 ? 82 : 83) % 65448]
								: ""), 174, 1024);
				int i2 = 0;
				for (int i3 = 0; i3 < as.length; i3++)
					i2 += as[i3].length();
				int i4 = 220 - getFontHeight(1024) * as.length >> 1;
				int i5 = 0;
				int i6;
				// Characters are revealed line by line until the running total reaches i2, the
				// full text length.
				for (int i7 = 0; i7 < as.length && (i6 = i2 - i5) > 0; i7++) {
					int length = as[i7].length();
					if (i6 > length)
						i6 = length;
					GameScreen.screenGraphics.setColor(0xffffff);
					Canvas2.drawText(1024, as[i7].substring(0, i6), 88, i4, 17);
					i5 += length;
					i4 += getFontHeight(1024);
				}
				GameHelper.clearArray(as);
			}
		}
	}
	/**
	 * Parses a scene header starting at ai[i]: colour, image, anchor x and y, width, height,
	 * object count and object triples. It returns the index just past the -16777197 terminator.
	 */
	public static int parseScript(int ai[], int i) {
		int j = i;
		// The array must contain the terminator. Otherwise the scan runs past the end and throws.
		do
			j++;
		while (ai[j] != -16777197);
		GameScreen.bgColor = ai[i + 1];
		GameScreen.bgImage = ai[i + 2];
		GameScreen.bgW = ai[i + 5];
		GameScreen.bgH = ai[i + 6];
		if (GameScreen.bgImage != -1) {
			if (GameScreen.bgW == -1)
				GameScreen.bgW = GameHelper
						.getImageWidth(GameScreen.bgImage);
			if (GameScreen.bgH == -1)
				GameScreen.bgH = Canvas2
						.getImageHeight(GameScreen.bgImage);
		}
		GameScreen.bgAnchorX = ai[i + 3];
		GameScreen.bgAnchorY = ai[i + 4];
		GameScreen.bgObjectCount = ai[i + 7];
		GameScreen.objectInfo = null;
		if (GameScreen.bgObjectCount > 0) {
			int k = i + 8;
			GameScreen.objectInfo = new int[3 * GameScreen.bgObjectCount];
			System.arraycopy(ai, k, GameScreen.objectInfo, 0,
					3 * GameScreen.bgObjectCount);
		}
		GameScreen.bgAnchorX = GameHelper
				.abs(GameScreen.bgAnchorX);
		GameScreen.bgAnchorY = GameHelper
				.abs(GameScreen.bgAnchorY);
		// An anchor of 65535, after abs, means the image's centre.
		if (GameScreen.bgAnchorX == 65535)
			GameScreen.bgAnchorX = GameScreen.bgW >> 1;
		if (GameScreen.bgAnchorY == 65535)
			GameScreen.bgAnchorY = GameScreen.bgH >> 1;
		// A sprite background is drawn once into image slot 24, and slot 24 is then used as the
		// background image.
		if (GameScreen.bgImage <= -4096) {
			createImageSlot(24, GameScreen.bgW,
					GameScreen.bgH);
			GameHelper.selectGraphics(24);
			GameUtil.setClip(0, 0, GameScreen.bgW,
					GameScreen.bgH);
			GameUtil.drawSpriteData(-4096
					- GameScreen.bgImage, 0, 0);
			GameScreen.screenGraphics = GameScreen.pendingGraphics;
			removeEntry(GameScreen.bgImage);
			GameScreen.bgImage = 24;
		}
		GameUtil.clampScroll(true);
		return j + 1;
	}
	/**
	 * Returns false only when there is no saved dialog record. Parse errors are swallowed and
	 * still return true.
	 */
	public static boolean loadDialogScript(int ai[]) {
		byte abyte0[] = GameUtil
				.readRecord("nciDia");
		if (abyte0 == null)
			return false;
		try {
			GameScreen.fallbackReader = Fonts
					.openReader(abyte0);
			GameScreen.fallbackReader.position += 4;
			GameScreen.dialogBlock = GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 4) ? -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
									| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;
			GameScreen.fallbackReader.position += 4;
			int i = GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 4) ? -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
									| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;
			GameScreen.fallbackReader.position++;
			boolean flag = (GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 1) ? (byte) -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1]) != 0;
			GameScreen.fallbackReader.position++;
			boolean flag1 = (GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 1) ? (byte) -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1]) != 0;
			GameUtil.parseScript(ai, GameScreen.dialogBlock, i, flag, true,
					flag1);
			GameScreen.fallbackReader = GameUtil.release(GameScreen.fallbackReader);
		} catch (Exception _ex) {
		}
		return true;
	}
	/**
	 * Centres an item narrower than 20 pixels in a 20-pixel cell. For example, a width of 12
	 * shifts i left by 4.
	 */
	public static int centerTextX(int i, int j) {
		if (j > 0 && j < 20)
			i -= 20 - j >> 1;

		return i;
	}
	public static int centerTextY(int i, int j) {
		if (j > 0 && j < 20)
			i -= 20 - j >> 1;
		return i;
	}
	public static boolean updateFrame() {
		if (GameScreen.menuAction != 6
				&& GameScreen.cursorTime <= 1650) {
			GameScreen.cursorTime += GameScreen.delta;
			if (GameScreen.flashing && GameScreen.cursorTime > 1650) {
				GameScreen.flashing = false;
				GameScreen.flashSlot = -1;
				if (GameScreen.screenMode == 2)
					resetSelection(true);
			}
		}
		if (GameHelper.isPaused()) {
			GameScreen.updatePaused = true;
			return true;
		}
		int i = GameScreen.menuAction;
		if (GameScreen.hoverItem != -1)
			requestMenu();
		if (GameScreen.hoverItem != -1) {
			// Cursor speed ramps up with time held and is capped. The step is at least 1 pixel.
			// For example, with cursorSpeed 100 and deltaTime 16, the step is (6400+2816)>>12 = 2.
			int j = 176 * GameScreen.delta;
			int k = GameScreen.holdTime << 6;
			if (k > 25600)
				k = 25600;
			k += j;
			int l = k >> 12;
			if (l < 1)
				l = 1;
			// The key codes are used for left, right, up and down in that order. When the cursor
			// hits the edge, the view scrolls instead.
			if (GameUtil.isEnabled(262160)) {
				GameScreen.cursorUsed = true;
				GameScreen.cursorX -= l;
				if (GameScreen.cursorX < 0) {
					GameScreen.cursorX = 0;
					if (GameScreen.screenMode == 2
							&& GameScreen.viewMode == 0)
						GameScreen.viewX += l;
				}
			} else if (GameUtil.isEnabled(262164)) {
				GameScreen.cursorUsed = true;
				GameScreen.cursorX += l;
				if (GameScreen.cursorX > 176) {
					GameScreen.cursorX = 176;
					if (GameScreen.screenMode == 2
							&& GameScreen.viewMode == 0)
						GameScreen.viewX -= l;
				}
			}
			if (GameUtil.isEnabled(262152)) {
				GameScreen.cursorUsed = true;
				GameScreen.cursorY -= l;
				if (GameScreen.cursorY < 0) {
					GameScreen.cursorY = 0;
					if (GameScreen.screenMode == 2
							&& GameScreen.viewMode == 0)
						GameScreen.viewY += l;
				}
			} else if (GameUtil.isEnabled(262156)) {
				GameScreen.cursorUsed = true;
				GameScreen.cursorY += l;
				if (GameScreen.cursorY > 218) {
					GameScreen.cursorY = 218;
					if (GameScreen.screenMode == 2
							&& GameScreen.viewMode == 0)
						GameScreen.viewY -= l;
				}
			}
			if ((GameUtil.isEnabled(262160)
					|| GameUtil.isEnabled(262164)
					|| GameUtil.isEnabled(262152)
							|| GameUtil.isEnabled(262156))
					&& GameScreen.screenMode == 2
					&& GameScreen.viewMode == 0)
				GameUtil.clampScroll(false);
		}
		int i1 = 176 * GameScreen.delta;
		// The list scroll step is 176*dt/2048 pixels, with a minimum of 1.
		int j1 = i1 >> 11;
		if (j1 < 1)
			j1 = 1;
		if (GameScreen.menuMode == 0)
			GameScreen.menuScroll = GameUtil
					.clamp(
							GameScreen.menuScroll,
							0, GameScreen.menuContentWidth
									- GameScreen.menuViewWidth);
		if (GameScreen.menuMode == 1 || GameScreen.menuMode == 2) {
			// pointerDown debounces the keys so that a scroll moves once per press.
			if (!GameScreen.pointerDown) {
				if (GameUtil.isEnabled(131072)) {
					GameScreen.listScroll -= j1;
					GameScreen.pointerDown = true;
				} else if (GameUtil.isEnabled(131074)) {
					GameScreen.listScroll += j1;
					GameScreen.pointerDown = true;
				}
			}
			GameScreen.listScroll = GameUtil
					.clamp(
							GameScreen.listScroll,
							0, GameScreen.listSize
									- GameScreen.listVisible);
			if (GameScreen.menuAction == -1) {
				if (GameScreen.menuMode == 1)
					GameScreen.menuAction = 1;
				else
					GameScreen.menuAction = 2;
				GameScreen.actionActive = true;
			}
		}
		if ((GameScreen.menuMode == 0 && GameScreen.menuAction >= 9 || GameScreen.menuAction == 6)
				&& GameScreen.inventoryActive == 1) {
			if (!GameScreen.pointerDown) {
				if (GameUtil
						.isEnabled(131072)) {
					GameScreen.inventoryScroll -= j1;
					GameScreen.pointerDown = true;
				} else if (GameUtil
						.isEnabled(131074)) {
					GameScreen.inventoryScroll += j1;
					GameScreen.pointerDown = true;
				}
			}
			GameScreen.inventoryScroll = GameUtil
					.clamp(
							GameScreen.inventoryScroll,
							0, GameScreen.inventoryMax);
		}
		if (GameScreen.pendingCancel) {
			switch (GameScreen.menuAction) {
			case 0: // '\0'
				if (GameScreen.menuMode == 0) {
					resetSelection(!GameScreen.toolbarShown);
					break;
				}
				Fonts.showMenu();
				break;

			case 1: // '\001'
				if (GameScreen.menuMode == 1) {
					Fonts.hideMenu();
					break;
				}
				GameScreen.menuMode = 1;
				GameUtil.layoutMenu();
				GameScreen.listScroll = 0;
				GameScreen.listVisible = 1;
				GameScreen.listSize = 1;
				GameScreen.evidenceHighlight = false;
				GameHelper.clearRange(0, 499);
				break;

			case 2: // '\002'
				if (GameScreen.menuMode == 2) {
					Fonts.hideMenu();
					break;
				}
				GameScreen.menuMode = 2;
				GameUtil.layoutMenu();
				GameScreen.listScroll = 0;
				GameScreen.listVisible = 1;
				GameScreen.listSize = 1;
				GameScreen.objectsHighlight = false;
				GameHelper.clearRange(0, 499);
				break;

			case 3: // '\003'
				if (GameScreen.menuMode == 0) {
					GameScreen.menuAction = 0;
					resetSelection(!GameScreen.toolbarShown);
					break;
				}
				if (GameScreen.menuMode == 1) {
					GameScreen.menuAction = 1;
					Fonts.hideMenu();
					break;
				}
				if (GameScreen.menuMode == 2) {
					GameScreen.menuAction = 2;
					Fonts.hideMenu();
					break;
				}
				GameScreen.actionActive = false;
				GameScreen.menuAction = -1;
				GameScreen.nextState = -1;
				if (Fonts.isOpen()) {
					GameScreen.pendingMode = -1;
					Fonts.refreshMenu();
					break;
				}
				Canvas2.closeMenu();
				break;

			case 6: // '\006'
				requestMenu();
				break;

			case 7: // '\007'
				GameScreen.scrollVelocity = -27;
				break;

			case 8: // '\b'
				GameScreen.scrollVelocity = 27;
				break;

			default:
				// Menu actions 9 to 499 are item slots, and hoverItem holds item = action-9. The
				// first press picks up an item, and the second drops it on a target.
				if (9 <= GameScreen.menuAction
						&& GameScreen.menuAction <= 499) {
					if (GameScreen.hoverItem == -1) {
						GameScreen.hoverItem = GameScreen.menuAction - 9;
						requestMenu();
						int k2 = GameUtil.lookupTable(GameScreen.hoverItem, 0);
						boolean flag;
						switch (GameScreen.screenMode) {
						case 4: // '\004'
							flag = GameHelper.tryChoose(k2);
							break;

						default:
							flag = false;
							break;
						}
						if (!flag) {
							GameScreen.cursorX = GameScreen.anchorX;
							GameScreen.cursorY = GameScreen.anchorY - 25;
							break;
						}
					} else {
						if (GameScreen.hoverItem == -1
								&& GameScreen.menuAction == -1
								&& i == -1) {
							requestMenu();
							GameScreen.menuAction = -1;
							GameScreen.actionActive = false;
							break;
						}
						if (GameScreen.hoverItem == -1)
							break;
						boolean flag3 = false;
						int l1 = 0;
						int k6 = Canvas2
								.hitTest(GameScreen.cursorX,
										GameScreen.cursorY);
						if (9 <= k6 && k6 <= 499) {
							if (k6 != GameScreen.menuAction) {
								int i7 = GameUtil.lookupTable(
										GameScreen.hoverItem, 0);
								int j7 = GameUtil.lookupTable(
										k6 - 9, 0);
								switch (GameScreen.screenMode) {
								case 2: { // '\002'
									GameScreen.pendingLinkSel = -1;
									boolean flag5 = false;
									// The link table holds 4-int records: itemA, itemB, argument,
									// script. Items match in either order.
									for (int k8 = 0; k8 < GameScreen.linkTableLength; k8 += 4)
										if (i7 == GameScreen.linkTable[k8]) {
											if (j7 == GameScreen.linkTable[k8 + 1]) {
												updateInventoryEntry(i7, 0);
												updateInventoryEntry(j7, 0);
												GameScreen.linkArg = GameScreen.linkTable[k8 + 2];
												resetSelection(false);
												GameScreen.pendingLinkSel = GameScreen.linkTable[k8 + 3];
												flag5 = true;
											}
										} else if (i7 == GameScreen.linkTable[k8 + 1]
												&& j7 == GameScreen.linkTable[k8]) {
											updateInventoryEntry(i7, 0);
											updateInventoryEntry(j7, 0);
											GameScreen.linkArg = GameScreen.linkTable[k8 + 2];
											resetSelection(false);
											GameScreen.pendingLinkSel = GameScreen.linkTable[k8 + 3];
											flag5 = true;
										}

									if (GameScreen.pendingLinkSel == -1
											&& !flag5
											&& GameScreen.defaultLink != -1) {
										GameScreen.pendingLinkSel = GameScreen.defaultLink;
										GameUtil.loadScript(GameScreen.scriptBlock,
												GameScreen.scriptMarks[2 * GameScreen.pendingLinkSel]);
										GameScreen.scriptRunning = true;
										GameScreen.scriptPos = 0;
									}
									if (GameScreen.pendingLinkSel != -1) {
										GameUtil.loadScript(GameScreen.scriptBlock,
												GameScreen.scriptMarks[2 * GameScreen.pendingLinkSel]);
										GameScreen.scriptRunning = true;
										GameScreen.scriptPos = 0;
									}
									flag3 = true;
									break;
								}

								default:
									flag3 = false;
									break;
								}
							}
						} else if (k6 == 7) {
							GameScreen.scrollVelocity = -27;
							l1 = 1;
						} else if (k6 == 8) {
							GameScreen.scrollVelocity = 27;
							l1 = 1;
						} else {
							int k7 = GameUtil.lookupTable(
									GameScreen.hoverItem, 0);
							switch (GameScreen.screenMode) {
							case 2: // '\002'
								GameScreen.pointerDown = false;
								GameScreen.dragging = true;
								GameScreen.dragTarget = k7;
								flag3 = true;
								break;

							case 4: // '\004'
								flag3 = GameHelper
										.tryChoose(k7);
								break;

							default:
								flag3 = false;
								break;
							}
						}
						// A scroll-arrow drop keeps the item in hand.
						if (l1 != 0) {
							break;
						}
						if (!flag3)
							GameUtil.loadLevel(
									GameScreen.popupItem,
									GameScreen.itemConfirm);
						else {
							GameScreen.menuAction = -1;
							GameScreen.actionActive = false;
						}
					}
					GameScreen.hoverItem = -1;
				}
				break;
			}
		}
		GameScreen.pendingCancel = false;
		// Updates pause while any menu, list, item drag or blocking dialog is active.
		if (GameScreen.menuMode != 1
				&& GameScreen.menuMode != 2
				&& (GameScreen.menuMode != 0 || GameScreen.menuAction < 9)
				&& GameScreen.menuAction != 6
				&& GameScreen.hoverItem == -1
				&& (!GameScreen.pauseFlag && GameScreen.hasDialog ? 1 : 0) != 1)
			GameScreen.updatePaused = false;
		else
			GameScreen.updatePaused = true;
		if (GameScreen.actionActive) {
			GameScreen.pointerDown = true;
		}
		return true;
	}

	public static void resetSelection(boolean flag) {
		GameScreen.hoverItem = -1;
		GameScreen.menuMode = -1;
		if (flag) {
			GameScreen.menuAction = -1;
			GameScreen.actionActive = false;
		}
		GameHelper.clearRange(0, 499);
	}
	public static void requestMenu() {
		if (GameScreen.itemConfirm && GameScreen.menuAction == 6) {
			GameScreen.menuAction = -1;
			GameScreen.actionActive = false;
		}
		GameHelper.clearRange(6, 6);
	}
	public static void drawMenuPanel(int i) {
		int j = i + 10;
		int k = GameHelper.getImageWidth(9);
		int l = GameHelper.getImageWidth(9);
		k += 8;
		if (k < l << 1)
			k = l << 1;
		GameHelper.clearRange(0, 499);
		Fonts.drawTab(2, i, k, 21, 0);
		// The panel ids -1024 and -1023 are passed as a pair of image ids.
		Canvas2.drawPanel(-1024, -1023, 2, i, k,
				GameScreen.menuAction == 0);
		Canvas2.drawImage(
				GameScreen.menuMode == 0 ? 8 : 9, 2 + (k >> 1), j, 3, 0);
		Canvas2.drawPanel(-1022, -1021, 160, 198, 14,
				GameScreen.menuAction == 3 & !GameHelper.isPaused());
		Canvas2.drawImage(0, 167, 208, 3, 0);
		int i1 = 2 + (k + 2);
		int j1 = 176 - k - 14 - 8;
		GameScreen.itemCount = Fonts.countItems(1);
		int k1 = j1 - 4;
		GameScreen.visibleCount = 1;
		if (1 > GameScreen.itemCount)
			GameScreen.visibleCount = GameScreen.itemCount;
		int l1 = 0;
		int i2 = 176;
		int j2 = 0;
		int k2;
		if (GameScreen.itemCount > GameScreen.visibleCount) {
			i = 197;
			if (GameScreen.menuScroll > 0) {
				Fonts.drawTab(i1, 197, 10, 25, 7);
				GameHelper.drawArrow(
						(i1 + 5) - 5, 199, 10, 20, 0);
			}
			if (GameScreen.menuScroll < GameScreen.menuContentWidth
					- GameScreen.menuViewWidth) {
				int m = i1 + j1 - 10;
				Fonts.drawTab(m, 197, 10, 25, 8);
				GameHelper.drawArrow(
						(m + 5) - 5, 199, 10, 20, 4);
			}
			i1 += 14;
			j1 -= 28;
			// Slot width is k1+4. For example, j1=100 and k1=60 gives (100-4)/64 = 1 visible slot.
			GameScreen.visibleCount = (j1 - 4) / (k1 + 4);
			j2++;
			l1 = i1;
			i2 = j1;
			k2 = i1 - GameScreen.menuScroll;
			k1 = j1 - 4;
		} else {
			k2 = i1 + (j1 >> 1);
			if (GameScreen.visibleCount > 0)
				k2 -= GameScreen.visibleCount * k1
						+ (GameScreen.visibleCount - 1 << 2) >> 1;
		}
		int l2 = j2 + GameScreen.itemCount;
		if (l2 == 0)
			Fonts.drawString(1024,
					GameScreen.strings[74], 17, k2 - (j1 >> 1) + 2, i,
					j1 - 4, 0xffffff);
		k1 += 4;
		int l3 = GameHelper.findNextItem(-1, 1);
		GameScreen.menuViewWidth = j1;
		GameScreen.menuContentWidth = GameScreen.itemCount * k1 - 4;
		int k4 = 0;
		int j4 = 176 * GameScreen.delta >> 6;
		if (j4 < 1)
			j4 = 1;
		GameUtil.setClip(l1, 0, i2, 220);
		for (int j3 = 0; j3 < l2; j3++) {
			boolean flag = false;
			// The selected or flashing slot is scrolled into view at 1x or 8x speed. The k4 clamps
			// below stop at the exact edge.
			if (GameScreen.menuAction == l3 + 9
					&& GameScreen.hoverItem == -1) {
				if (k2 < l1)
					k4 = -j4;
				else if (k2 + k1 - 4 > l1 + i2)
					k4 = j4;
				flag = true;
			} else if (GameScreen.flashing
					&& GameScreen.flashSlot == l3) {
				if (k2 < l1)
					k4 = -(j4 << 3);
				else if (k2 + k1 - 4 > l1 + i2)
					k4 = j4 << 3;
				flag = true;
			}
			if (flag)
				if (k4 > 0 && k2 + k1 - 4 - k4 < l1 + i2)
					k4 = -l1 - i2 + k2 + k1 - 4;
				else if (k4 < 0 && k2 - k4 > l1)
					k4 = -l1 + k2;
			int i5 = k2 + 2 + 2;
			if (i5 < l1 + i2 && i5 + (k1 - 4 - 4) > l1) {
				int k5 = i5 > l1 ? i5 : l1;
				int l5 = i5 + (k1 - 4 - 4) - k5;
				if (k5 + l5 > l1 + i2)
					l5 = l1 + i2 - k5;
				Fonts.drawTab(k5, 197, l5, 21, l3 + 9);
			} else {
				GameHelper.clearRange(l3 + 9, l3 + 9);
			}
			if (GameScreen.menuAction == l3 + 9) {
				GameScreen.anchorX = k2 + 12;
				GameScreen.anchorY = 207;
			}
			if (GameScreen.flashing && GameScreen.flashSlot == l3)
				Canvas2.drawPanel(-1024, -1023, i5,
						197, k1 - 4 - 4, GameScreen.cursorTime % 600 < 300);
			else {
				boolean flag4;
				if (GameScreen.blinkChannel >= 0) {
					int i6 = GameScreen.blinkChannel % 2 == 0 ? GameScreen.blinkSlotA
							: GameScreen.blinkSlotB;
					if (i6 == l3) {
						if (k2 < l1)
							k4 = -(j4 << 1);
						else if (k2 + k1 - 4 > l1 + i2)
							k4 = j4 << 1;
						if (k4 > 0 && k2 + k1 - 4 - k4 < l1 + i2)
							k4 = -l1 - i2 + k2 + k1 - 4;
						else if (k4 < 0 && k2 - k4 > l1)
							k4 = -l1 + k2;
					}
					flag4 = GameScreen.menuAction == l3 + 9;
					if (i6 == l3)
						flag4 = true;
				} else {
					flag4 = GameScreen.hoverItem == -1
							&& GameScreen.menuAction == l3 + 9;
				}
				Canvas2.drawPanel(-1024, -1023, i5,
						197, k1 - 4 - 4, flag4);
			}
			Fonts.drawString(1024,
					GameScreen.strings[GameUtil.lookupTable(l3, 2) % 65448],
					17, i5, 207 - (getFontHeight(1024) >> 1),
					j1 - 4 - 4, 0xffffff);
			if (GameScreen.blinkChannel >= 0
					&& (GameScreen.blinkChannel % 2 == 0 ? GameScreen.blinkSlotA
							: GameScreen.blinkSlotB) == l3) {
				getFontHeight(1024);
				GameScreen.blinkTimer += GameScreen.delta;
				// Each blink channel lasts 1000 ms. After channel 4 the blink ends and the
				// selection resets.
				if (GameScreen.blinkTimer > 1000) {
					GameScreen.blinkTimer = -1;
					GameScreen.blinkChannel++;
				}
				if (GameScreen.blinkChannel > 4) {
					GameScreen.blinkChannel = -1;
					Fonts.stopAnim();
					resetSelection(true);
				}
			}
			l3 = GameHelper.findNextItem(l3, 1);
			if (l3 == -1)
				break;
			k2 += k1;
		}

		if (GameScreen.blinkChannel >= 0) {
			GameScreen.screenGraphics.setColor(0xffffff);
			for (int j5 = 0; j5 < 600; j5 += 4)
				if (GameScreen.particles[j5 + 3]
						> 0) {
					GameScreen.screenGraphics.setColor(GameScreen.particles[j5]);
					GameScreen.screenGraphics.fillArc(
							GameScreen.particles[j5 + 1],
							GameScreen.particles[j5 + 2], 2, 2, 0, 360);
				}

		}
		GameUtil.setClip(0, 0, 176, 220);
		GameUtil.drawMenu();
		if (GameScreen.hoverItem != -1 && GameScreen.cursorUsed) {
			Canvas2.drawImage(16, GameScreen.cursorX - 3,
					GameScreen.cursorY, 20, 0);
			Fonts.drawString(1024,
					GameScreen.strings[75], 20, GameScreen.cursorX + 5,
					GameScreen.cursorY + 7, 88, 0xffffff);
		}
		// Arrow-driven scrollVelocity is consumed j4 per frame and clamped at zero. Auto-scroll
		// overrides it.
		if (k4 == 0) {
			if (GameScreen.scrollVelocity < 0) {
				k4 = -j4;
				GameScreen.scrollVelocity += j4;
				if (GameScreen.scrollVelocity > 0) {
					k4 += GameScreen.scrollVelocity;
					GameScreen.scrollVelocity = 0;
				}
			} else if (GameScreen.scrollVelocity > 0) {
				k4 = j4;
				GameScreen.scrollVelocity -= j4;
				if (GameScreen.scrollVelocity < 0) {
					k4 += GameScreen.scrollVelocity;
					GameScreen.scrollVelocity = 0;
				}
			}
		} else {
			GameScreen.scrollVelocity = 0;
		}
		GameScreen.menuScroll += k4;
	}

	public static void drawInventoryPanel() {
		if (GameScreen.hoverItem != -1
				|| GameScreen.popupItem == -1)
			return;
		int i = 220 - GameScreen.barHeight >> 1;
		String s = GameScreen.strings[(GameScreen.itemConfirm ? 64 : 65) % 65448];
		int j = Fonts.getLineHeight(1024);
		int k = GameHelper.measureText(1024, s);
		int l = 143;
		int i1 = 110;
		int l2 = GameUtil.lookupTable(GameHelper
				.getItemCode(GameScreen.popupItem), 4);
		int j1 = getFontHeight(1024);
		int k1 = j1;
		int j2 = j1 * GameScreen.itemNameLines.length;
		int k2 = l2 != -1 ? Canvas2.getImageHeight(l2) : 0;
		int l1 = j1 * GameScreen.itemDescLines.length;
		int i2 = j2 + k2 + (j1 << 1);
		int i3 = i2 + l1 + (j1 << 1);
		// Layout that is too tall uses quarter-line spacing, and the box grows by up to three more
		// lines.
		if (i3 > 110) {
			k1 = j1 >> 2;
			i2 = j2 + k2 + (k1 << 1);
			i3 = i2 + l1 + (k1 << 1);
		}
		for (int j3 = 0; j3 < 3; j3++)
			if (i3 > i1)
				i1 += j1;

		int k3 = i - (i1 >> 1) - j;
		if (k3 < 0)
			i1 += k3;
		if (i3 > i1)
			l += 11;
		if (k > l - 11) {
			if (k < 165) {
				l = k + 11;
				k = l - 11;
			} else {
				if (l < 176)
					l = 176;
				k = l;
			}
		}
		if (Fonts.countActive(0, 400, 1) > 0)
			return;
		int l3 = 88 - (l >> 1);
		int i4 = i - (i1 >> 1) - j;
		int j4 = i1 + j;
		if (i4 < 0)
			i4 = 0;
		Canvas2.drawWindow(-2048, l3, i4, l, j4, k,
				j);
		int k4 = i4 + j;
		int l4 = j4 - j;
		Fonts.drawString(1024, s, 17, l3 + l - k + 5, k4 - getFontHeight(1024), k - 11, 58878);
		if (i3 <= l4)
			k4 += l4 - i3 >> 1;
		int i5 = l3 + (l >> 1);
		int j5 = k4 + (k1 >> (i3 <= l4 ? 0 : 1));
		GameScreen.screenGraphics.setColor(0xffffff);
		for (int i8 = 0; i8 < GameScreen.itemNameLines.length; i8++) {
			Canvas2.drawText(1024,
					GameScreen.itemNameLines[i8], i5, j5, 17);
			j5 += j1;
		}

		int k5 = j5 + k1;
		if (l2 != -1) {
			int l6 = k5 + (k2 - 25 >> 1);
			int i7 = i5 - 12;
			Canvas2.drawPanel(13, 13, i7, l6, 25, false);
			Canvas2.drawImage(l2, i5, k5, 17, 0);
		}
		int l5 = k5 + (k2 + k1);
		if (i3 > l4) {
			i5 -= 5;
			int k8 = 0;
			for (int l9 = 0; l9 < GameScreen.itemDescLines.length; l9++) {
				int j10 = Canvas2.measureWidth(1024,
						GameScreen.itemDescLines[l9]);
				if (j10 > k8)
					k8 = j10;
			}

			int j9 = i5 + (k8 + 5 + 5 >> 1);
			int k9 = l5 + k1;
			int i10 = l4 - i2 - (k1 << 2);
			int k10 = i10 + (k1 << 1);
			GameScreen.inventoryMax = l1 - k10;
			Fonts.drawBar(15, j9, k9, 2,
					i10, 0);
			refreshRegion();
			// The thumb position is inventoryScroll scaled to the bar length. inventoryMax must be
			// non-zero here.
			Canvas2.drawImage(6, j9 + 1, k9
					+ GameScreen.inventoryScroll * i10 / GameScreen.inventoryMax,
					3, 0);
			if (GameScreen.inventoryActive == 0)
				GameScreen.inventoryActive = 1;
			GameUtil.setClip(l3, l5, l, k10);
		}
		GameScreen.screenGraphics.setColor(0xffffff);
		for (int k9 = 0; k9 < GameScreen.itemDescLines.length; k9++) {
			Canvas2.drawText(1024,
					GameScreen.itemDescLines[k9], i5, l5 - GameScreen.inventoryScroll, 17);
			l5 += j1;
		}

		refreshRegion();
	}
	public static void drawStatusPanel(int i) {
		int j = i + 10;
		int k = 2;
		int l = GameHelper.getImageWidth(9);
		int i1 = GameHelper.getImageWidth(9);
		l += 8;
		if (l < i1 << 1)
			l = i1 << 1;
		if (GameScreen.toolbarShown) {
			boolean flag = GameScreen.menuAction == 0;
			boolean flag1 = GameScreen.menuMode != 1 && GameScreen.menuMode != 2
					&& ((!GameScreen.pauseFlag && GameScreen.hasDialog ? 0 : 1)
							& (!GameHelper.isPaused() ? 1 : 0) & 1) != 0;
			if (flag1)
				Fonts.drawTab(2, i, l, 21, 0);
			else
				flag = false;
			Canvas2.drawPanel(-1024, -1023, 2, i, l,
					flag);
			Canvas2.drawImage(
					GameScreen.menuMode == 0 ? 8 : 9, 2 + (l >> 1), j, 3, 0);
			k = 2 + (l + 2);
		}
		int j1 = GameHelper.getImageWidth(10);
		j1 += 4;
		// The counters read "found/total" from the evidence table.
		int k1 = getCount(1);
		int l1 = getCount(0);
		String s = "" + k1 + "/"
				+ (l1 + k1);
		int i2 = Canvas2.measureWidth(1024, s);
		int j2 = j1 + (i2 + 2);
		if (k1 + l1 > 0) {
			boolean flag2 = GameScreen.menuAction == 1;
			boolean flag3 = GameScreen.menuAction != 6
					&& ((!GameScreen.pauseFlag && GameScreen.hasDialog ? 0 : 1)
							& (!GameHelper.isPaused() ? 1 : 0) & 1) != 0;
			if (GameScreen.evidenceHighlight) {
				if (GameScreen.cursorTime % 600 < 300)
					flag2 = true;
				if (GameScreen.cursorTime > 1650)
					GameScreen.evidenceHighlight = false;
			}
			if (GameScreen.menuMode == 1) {
				GameScreen.anchorX = k + (j2 >> 1);
				GameScreen.anchorY = j;
			}
			if (flag3)
				Fonts.drawTab(k, i, j2, 21, 1);
			else
				flag2 = false;
			Canvas2.drawPanel(-1024, -1023, k, i, j2,
					flag2);

			Canvas2.drawImage(10, k
					+ (j2 + i2 >> 1), j, 3, 0);
			GameScreen.screenGraphics.setColor(0xffffff);
			Canvas2.drawText(1024, s, k + 2,
					j - (getFontHeight(1024) >> 1), 20);
			k += j2 + 2;
		}
		int i3 = Fonts.getItemColumnCount(0);
		int j3 = Fonts.getItemColumnCount(1);
		String s1 = "" + j3 + "/"
				+ (j3 + i3);
		int k3 = GameHelper.getImageWidth(12);
		k3 += 4;
		int l3 = Canvas2.measureWidth(1024, s1);
		int i4 = k3 + (l3 + 2);
		if (j3 + i3 > 0) {
			boolean flag4 = GameScreen.menuAction == 2;
			boolean flag5 = GameScreen.menuAction != 6
					&& ((!GameScreen.pauseFlag && GameScreen.hasDialog ? 0 : 1)
							& (!GameHelper.isPaused() ? 1 : 0) & 1) != 0;
			if (GameScreen.menuMode == 2) {
				GameScreen.anchorX = k + (i4 >> 1);
				GameScreen.anchorY = j;
			}
			if (flag5)
				Fonts.drawTab(k, i, i4, 21, 2);
			else
				flag4 = false;
			Canvas2.drawPanel(-1024, -1023, k, i, i4,
					flag4);

			Canvas2.drawImage(12, k
					+ (i4 + l3 >> 1), j, 3, 0);
			GameScreen.screenGraphics.setColor(0xffffff);
			Canvas2.drawText(1024, s1, k + 2,
					j - (getFontHeight(1024) >> 1), 20);
		}
		if (!GameScreen.pauseFlag && GameScreen.hasDialog
				&& (GameScreen.hasSelection
						&& GameScreen.selectedSlot >= 0 ? GameScreen.slotIds[GameScreen.selectedSlot] : 0) != 2
				|| GameScreen.menuMode == 0 && GameScreen.menuVisible)
			return;
		int l4 = 11;
		if (GameScreen.menuMode == 1
				|| GameScreen.menuMode == 2
				|| GameScreen.menuAction == 6)
			l4 = 0;
		if (Fonts.isOpen())
			l4 = 0;
		Fonts.drawTab(157, i, 20, 20, 3);
		Canvas2.drawPanel(-1022, -1021,
				160, i, 14, false | (GameScreen.menuAction == 3 && !GameHelper.isPaused()));
		Canvas2.drawImage(l4, 167,
				i + 10, 3, 0);
	}

	/**
	 * The record is a 4-byte count of ints followed by 5-int entries. Fields 0 and 1 of each entry
	 * are single signed bytes, and fields 2 to 4 are 4-byte big-endian ints.
	 */
	public static void loadInventory() {
		byte abyte0[] = GameUtil
				.readRecord("nciInv");
		if (abyte0 == null)
			return;
		try {
			GameScreen.fallbackReader = Fonts
					.openReader(abyte0);
			GameScreen.fallbackReader.position += 4;
			int i = GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 4) ? -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
									| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;
			for (int j = 0; j < i; j++)
				GameScreen.inventory[j] = j % 5 <= 1 ? (++GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
						&& !GameUtil.spend(
								GameScreen.fallbackReader, 1) ? -1
								: (int) GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1])
						: (GameScreen.fallbackReader.position += 4) > GameScreen.fallbackReader.limit
								&& !GameUtil.spend(
										GameScreen.fallbackReader, 4)
										? -1
										: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
												| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
												| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
												| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;

			GameScreen.fallbackReader = GameUtil.release(GameScreen.fallbackReader);
		} catch (Exception _ex) {
			return;
		}

	}
	public static boolean updateInventoryEntry(int i, int j) {
		boolean flag = false;
		if (j == 1) {
			GameUtil.loadLevel(i, true);
			// Bit 5 of field 1 blocks adding an item again. An item that is not found gives index
			// -1 and reads inventory[-4], which throws.
			if ((GameScreen.inventory[findIndex(
					GameScreen.inventory, 5, i)
					* 5 + 1] >> 5 & 1) != 0)
				return false;
			flag = true;
		}
		return GameUtil
				.moveEntryToFront(
						GameScreen.inventory,
						5, i, j, flag);
	}
	public static int findLastEntryWithFlag(int i, int j) {
		for (int k = i - 1; k >= 0; k--)
			if ((GameScreen.inventory[1 + k * 5] & 0x1f) == 1)
				return k;
		return -1;
	}
	public static void loadEvidence() {
		byte abyte0[] = GameUtil
				.readRecord("nciEvi");
		if (abyte0 == null)
			return;
		try {
			GameScreen.fallbackReader = Fonts
					.openReader(abyte0);
			GameScreen.fallbackReader.position += 4;
			int i = GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 4) ? -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
									| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;
			if (GameScreen.evidence.length != i) {
				GameScreen.evidence = null;
				GameScreen.evidence = new int[i];
			}
			for (int j = 0; j < i; j++)
				GameScreen.evidence[j] = j % 3 == 2 ? (GameScreen.fallbackReader.position += 4) > GameScreen.fallbackReader.limit
						&& !GameUtil.spend(
								GameScreen.fallbackReader, 4)
								? -1
								: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
										| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
										| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
										| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF
						: (++GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
								&& !GameUtil.spend(
										GameScreen.fallbackReader, 1) ? -1
										: (int) GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1]);

			GameScreen.fallbackReader = GameUtil.release(GameScreen.fallbackReader);
		} catch (Exception _ex) {
			return;
		}

	}
	public static int getCount(int i) {
		return Canvas2.findValue(GameScreen.evidence,
				3, i);
	}
	public static int getCountValue(int i, int j) {
		return GameScreen.evidence[i * 3 + 1];
	}
	public static void loadDataSlot(int i) {
		GameScreen.activeEvent = i;
		GameHelper
				.clearArray(GameScreen.itemLines);
		GameScreen.itemLines = null;
		GameScreen.itemLines = GameHelper.buildTextLines(
				i, GameScreen.objectRecords, GameScreen.eventStride, 2, 1);
	}
	public static boolean tryLoadSlot(int i, int j) {
		boolean flag = GameUtil.moveEntryToFront(GameScreen.objectRecords,
				GameScreen.eventStride, i, j, true);
		if (flag && GameScreen.activeEvent != -1) {
			// Busy-waits until the worker finishes before the slot is reloaded.
			while (Fonts.isBusy())
				;
			loadDataSlot(GameScreen.activeEvent);
		}
		return flag;
	}
	/**
	 * Walks the tagged int block from index 2. Each tag handler returns the next index. An unknown
	 * tag does not advance j and would loop forever.
	 */
	public static int parseBlock(int ai[], int i) {
		GameScreen.scriptId = ai[1];
		int j = 2;
		do
			switch (ai[j]) {

			case -16777216:
				j = Canvas2.skipBlock(ai, j);
				break;

			case -16777171:
				int k = 0;
				int l = j + 1;
				// The inventory is copied out up to, but not including, the -16777170 end tag.
				do {
					k++;
					l++;
				} while (ai[l] != -16777170);
				GameScreen.inventory = null;
				GameScreen.inventory = new int[k];
				System.arraycopy(ai, j + 1, GameScreen.inventory, 0, k);
				j = l + 1;
				break;

			case -16776995:
				j++;
				break;

			case -16776960:
				j = GameUtil.parseShapes(ai, j);
				break;
			}
		while (j < ai.length);
		return -100;
	}
	public static void clearLevel() {
		switch (GameScreen.screenMode) {
		case 2: // '\002'
			Canvas2.releaseCanvas();
			GameScreen.particles = null;
			GameScreen.cosTable = null;
			GameScreen.sinTable = null;
			GameScreen.objectTable = null;
			GameScreen.scriptMarks = null;
			GameScreen.scriptBlock = null;
			GameScreen.linkTable = null;
			GameScreen.hotspotData = null;
			GameScreen.hotspotRects = null;
			GameScreen.hotspotLinks = null;
			GameScreen.hotspotStates = null;
			GameScreen.objectCount = 0;
			GameScreen.objectFlags = 0;
			GameScreen.linkTableLength = 0;
			GameScreen.hotspotCount = 0;
			GameScreen.hotspotLinkCount = 0;
			GameScreen.hotspotStateCount = 0;
			GameScreen.sceneEventCount = 0;
			GameScreen.icons[25] = null;
			break;

		case 4: // '\004'
			GameScreen.choiceData = null;
			Fonts.closePanel(5);
			break;
		}
		GameHelper.clearArray(GameScreen.menuLines);
		GameScreen.menuLines = null;
		GameScreen.menuItems = null;
		GameScreen.scriptRunning = false;
		GameUtil.clearTiles(13);
		Fonts.closePanel(17);
		if (GameScreen.sceneScreens != null) {
			int ai[] = GameHelper
					.readInts(Fonts.getRecordData(65543),
							65543, null);
			for (int i = 0; i < GameScreen.sceneScreens.length; i++)
				GameUtil.clearTiles(
						ai[GameScreen.sceneScreens[i]]);

			GameScreen.sceneScreens = null;
		}
		Canvas2.releaseCanvas();
		GameScreen.objectRecords = null;
		GameHelper.clearArray(GameScreen.itemLines);
		GameScreen.itemLines = null;
		GameScreen.evidence = null;
		GameHelper.clearArray(GameScreen.topicLines);
		GameScreen.topicLines = null;
		GameHelper.clearArray(GameScreen.itemNameLines);
		GameScreen.itemNameLines = null;
		GameHelper.clearArray(GameScreen.itemDescLines);
		GameScreen.itemDescLines = null;
		releaseRange(100, 199);
		GameScreen.screenMode = 0;
	}
	/**
	 * Wraps twice: first to count the lines, then with that count as the limit. The passed j is
	 * ignored.
	 */
	public static String[] wrapText(String s, int i, int j) {
		String as[] = Canvas2.layoutLines(s, i,
				1024, -1);
		j = as.length;
		return Canvas2.layoutLines(s, i, 1024, j);
	}

	public static void drawButton(int i, int j, int k, int l, int i1, boolean flag,
			boolean flag1, int j1) {
		GameScreen.screenGraphics.setColor(i == -2046 ? 8958209
				: 138066);
		GameScreen.screenGraphics.fillRect(j, k, l, i1);
		GameScreen.screenGraphics.setColor(0xffffff);
		if (j1 == 0 && !flag)
			GameScreen.screenGraphics.drawRect(j, k,
					l - 1, i1 - 1);
		else {
			GameScreen.screenGraphics.fillRect(j, k, 1, i1);
			GameScreen.screenGraphics.fillRect((j + l) - 1, k,
					1, i1);
			GameScreen.screenGraphics.fillRect(j, k + (flag ? 0 : i1 - 1), l,
					1);
			if (j1 != 0) {
				if (j1 < 0) {
					j1 = -j1;
					j += j1;
				}
				GameScreen.screenGraphics.fillRect(j, k, (l - j1) + 1, 1);
				return;
			}
			// A notch is drawn under the caret only if it fits 5 pixels inside both ends of the
			// button.
			int j2 = Canvas2.measureCaret(flag1);
			boolean flag2 = j2 >= j + 5 && j2 + 8 < (j + l) - 5;
			int k2 = k + (i1 - 1);
			if (!flag2) {
				GameScreen.screenGraphics.fillRect(j, k2, l, 1);
				return;
			}
			// bottom edge with a small notch pointing down at the caret position
			GameScreen.screenGraphics.fillRect(j, k2, j2 - j,
					1);
			GameScreen.screenGraphics.setColor(i == -2046 ? 8958209
					: 138066);
			Fonts.fillTriangle(j2, k2, j2
					+ 4, k2 + 8, j2 + 8, k2);
			GameScreen.screenGraphics.setColor(0xffffff);
			GameScreen.screenGraphics.drawLine(j2, k2,
					j2 + 4, k2 + 8);
			GameScreen.screenGraphics.drawLine(j2
					+ 4, k2 + 8, j2 + 8, k2);
			GameScreen.screenGraphics.fillRect(j2
					+ 8, k2, (j + l) - (j2 + 8), 1);
		}
	}

	public static void drawSimpleButton(int i, int j, int k, int l, int i1) {
		drawButton(-2048, j, k, l, i1, false, false, 0);
	}
	/**
	 * Removes entries i to j-1. The upper bound is exclusive.
	 */
	public static void releaseRange(int i, int j) {
		for (int k = i; k < j; k++)
			removeEntry(k);
	}
	/**
	 * Removes section i from sectionData. sectionStarts holds id and start pairs, and each section
	 * ends with -16776957.
	 */
	private static void removeEntry(int i) {
		int j = -1;
		int l = -1;
		int j1 = -1;
		for (int i2 = 0; i2 < GameScreen.shapeIndexLength; i2 += 2)
			if (GameScreen.shapeIndex[i2] == i) {
				j = GameScreen.shapeIndex[i2 + 1];
				l = i2;
				j1 = i2 + 2;
				break;
			}

		if (j == -1)
			return;
		int k1;
		for (k1 = j; GameScreen.shapeData[k1] != -16776957; k1++)
			;
		k1++;
		int l1;
		// Removing the only section resets both tables.
		if ((l1 = k1 - j) == GameScreen.shapeDataLength) {
			GameScreen.shapeData = null;
			GameScreen.shapeIndex = null;
			GameScreen.shapeIndex = null;
			GameScreen.shapeData = null;
			GameScreen.shapeDataLength = 0;
			GameScreen.shapeIndexLength = 0;
			return;
		}
		int ai[] = new int[GameScreen.shapeDataLength - l1];
		System.arraycopy(GameScreen.shapeData, 0, ai, 0, j);
		System.arraycopy(GameScreen.shapeData, k1, ai, j, (GameScreen.shapeDataLength - l1)
				- j);
		GameScreen.shapeData = null;
		GameScreen.shapeData = new int[GameScreen.shapeDataLength - l1];
		System.arraycopy(ai, 0, GameScreen.shapeData, 0, GameScreen.shapeDataLength - l1);
		// Later sections move back by the removed length before their pair is dropped.
		for (int j2 = j1; j2 < GameScreen.shapeIndexLength; j2 += 2)
			GameScreen.shapeIndex[j2 + 1] -= l1;

		int ai1[] = new int[GameScreen.shapeIndexLength - 2];
		System.arraycopy(GameScreen.shapeIndex, 0, ai1, 0, l);
		System.arraycopy(GameScreen.shapeIndex, j1, ai1, l, GameScreen.shapeIndexLength
				- 2 - l);
		GameScreen.shapeIndex = null;
		GameScreen.shapeIndex = new int[GameScreen.shapeIndexLength - 2];
		System.arraycopy(ai1, 0, GameScreen.shapeIndex, 0, GameScreen.shapeIndexLength - 2);
		GameScreen.shapeDataLength -= l1;
		GameScreen.shapeIndexLength -= 2;
	}

}
