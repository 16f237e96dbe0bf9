/*
 * Loads game resources into the shared static state held by GameScreen, then uses that state to
 * update and draw each frame. Loading covers length-prefixed strings, a running CRC, palette
 * tables, level sprites and icon groups. Sprites and icons are turned into images by writing raw
 * pixels into the tail of GameScreen.imageBuffer and encoding them forward from offset 0. A second
 * group of methods moves actors between states and passes event bits up the parent chain, where
 * they can start menu commands. The rest draws the scene, the bottom menu and status bar and the
 * item popup, handles cursor and menu input in updateFrame, and reads or writes save records.
 * Three readers are shared (dataReader, levelReader, fallbackReader), and opening a new resource
 * usually releases the one held before.
 */
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen2 {
	/**
	 * Reads a string made of a two-byte big-endian byte count and that many encoded bytes. For
	 * example, 00 03 41 C3 A9 gives "A" and then one char from C3 A9: the lead byte has 0x80 set
	 * but not 0x20, so extraBytes is 1, and (0xC3 & 0x3F) << 6 | (0xA9 & 0x3F) is 0xE9.
	 */
	public static String readString(ByteReader reader) {
		String text = "";
		// If the two header bytes lie past limit and hasAvailable cannot supply them, remaining
		// becomes -1. Otherwise it is an unsigned value from 0 to 65535.
		int remaining = reader.position + 2 > reader.limit && !GameHelper.hasAvailable(reader, 2) ?
				-1 : (reader.data[reader.position] & 0xFF) << 8 |
						(reader.data[reader.position + 1] & 0xFF);
		if (remaining < 0)
			return null;
		// The check covers header and body together, because position still points at the header.
		// A null return therefore leaves the reader where it was.
		if (reader.position + (remaining + 2) > reader.limit
				&& !GameHelper.hasAvailable(reader, remaining + 2))
			return null;
		// The header is skipped only after the whole body is known to be available.
		reader.position += 2;
		// remaining counts bytes, not characters. Continuation bytes decrement it inside the
		// inner loop as well.
		for (; remaining > 0; remaining--) {
			int codePoint = reader.data[reader.position++] & 0xFF;
			int extraBytes = 0;
			// The number of continuation bytes comes from the lead byte's high bits: 0x80 adds
			// one, 0x20 a second and 0x10 a third. A byte below 0x80 is a single-byte character.
			if ((codePoint & 0x80) != 0) {
				extraBytes++;
				if ((codePoint & 0x20) != 0) {
					extraBytes++;
					if ((codePoint & 0x10) != 0)
						extraBytes++;
				}
			}
			// Keeps only the payload bits of the lead byte. For example, with extraBytes=1 the mask is
			// 127>>1 = 0x3F.
			codePoint &= 127 >> extraBytes;
			for (; extraBytes-- > 0;) {
				int nextByte = reader.data[reader.position++] & 0xFF;
				remaining--;
				// Each continuation byte adds its low six bits to the code point.
				codePoint = codePoint << 6 | nextByte & 0x3F;
			}
			// The cast keeps only the low 16 bits of the code point. Each character creates a new
			// String through concatenation.
			text += (char) codePoint;
		}
		return text;
	}
	/**
	 * Folds the first length bytes into the running CRC held in GameScreen.crc, using the
	 * reflected CRC-32 polynomial. The caller sets the initial value and applies any final XOR.
	 */
	public static void updateCrc(byte bytes[], int length) {
		// The 256-entry lookup table is built lazily on first use and cached in
		// GameScreen.crcTable.
		if (GameScreen.crcTable == null) {
			GameScreen.crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				// Each table entry starts as its index and is shifted right eight times. The
				// polynomial constant is XORed in whenever the bit shifted out is 1.
				int entry = i;
				for (int k = 0; k < 8; k++) {
					if ((entry & 1) != 0)
						entry = -306674912 ^ entry >>> 1;
					else
						entry >>>= 1;
				}
				GameScreen.crcTable[i] = entry;
			}
		}
		for (int i = 0; i < length; i++) {
			// The byte is sign-extended before the XOR, but the & 0xFF mask drops those upper
			// bits, so negative bytes index the table correctly. The unsigned >>> keeps the CRC's
			// top bits zero-filled.
			GameScreen.crc = GameScreen.crcTable[(GameScreen.crc ^ bytes[i]) & 0xFF]
					^ GameScreen.crc >>> 8;
		}
	}
	/**
	 * Values of screen at or above 3 load the packed sprite set for level screen-3 into
	 * GameScreen.sprites. Lower values load the shared palette table "p" once, and then icon group
	 * "g"+screen into GameScreen.icons.
	 */
	public static void loadScreen(int screen) {
		if (screen >= 3) {
			int level = screen - 3;
			// Level sprites are built only after the shared resources are marked loaded. Otherwise
			// the call does nothing.
			if (!GameScreen.resourcesLoaded)
				return;
			// The level's old layer is released before it is rebuilt, so a failed rebuild leaves
			// that layer empty rather than stale.
			Canvas2.releaseLayer(level);
			// Each level owns four ints in configInts from index 116, and the second of them must
			// be non-zero. For example, level 1 checks configInts[121].
			if (GameScreen.configInts[116 + ((level << 2) + 1)] == 0)
				return;
			try {
				// On success levelReader and dataReader are the same reader, placed at the start
				// of part 0 of the level resource.
				if (!loadAnimResource(level, 0))
					return;
				GameScreen.levelReader.position += 4;
				// The header is laid out as a frame count, then per-frame keys, one-byte palette
				// indices, widths, heights and sizes, then the palette tables. If the count reads
				// as -1, the array allocations below throw, and the outer catch turns that into a
				// plain return.
				GameScreen.frameCount = GameScreen.levelReader.position > GameScreen.levelReader.limit
						&& !GameUtil.spend(GameScreen.levelReader, 4)
								? -1
								: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
										| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
										| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
										| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				GameScreen.framePaletteIndices = new int[GameScreen.frameCount];
				GameScreen.frameSizes = new int[GameScreen.frameCount];
				GameScreen.frameKeys = new int[GameScreen.frameCount];
				// Each 32-bit read advances position first and then takes the four bytes just
				// before it, most significant first.
				for (int frame = 0; frame < GameScreen.frameCount; frame++) {
					GameScreen.levelReader.position += 4;
					GameScreen.frameKeys[frame] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 4)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
											| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				for (int frame = 0; frame < GameScreen.frameCount; frame++) {
					GameScreen.levelReader.position++;
					GameScreen.framePaletteIndices[frame] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 1)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				for (int frame = 0; frame < GameScreen.frameCount; frame++) {
					GameScreen.levelReader.position += 4;
					// Widths go straight into spriteWidths by slot, so frames with the same key
					// modulo 65536 share one entry and the later value wins. For example, key
					// 0x10005 and key 5 both use slot 5.
					GameScreen.spriteWidths[GameScreen.frameKeys[frame] % 65536] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 4)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
											| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				for (int frame = 0; frame < GameScreen.frameCount; frame++) {
					GameScreen.levelReader.position += 4;
					GameScreen.spriteHeights[GameScreen.frameKeys[frame] % 65536] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 4)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
											| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				for (int frame = 0; frame < GameScreen.frameCount; frame++) {
					GameScreen.levelReader.position += 4;
					// Only frameSizes[0] is used later, as the number of bytes to skip before the
					// pixel data when the resource is reopened.
					GameScreen.frameSizes[frame] = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 4)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 4] << 24
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 3] & 0xFF) << 16
											| (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] & 0xFF) << 8
											| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
				}
				GameScreen.levelReader.position++;
				// A one-byte count gives the number of palettes. Each table is a one-byte
				// length followed by length-1 shorts. Element 0 is left at 0.
				GameScreen.levelPalettes = new short[GameScreen.levelReader.position > GameScreen.levelReader.limit
						&& !GameUtil.spend(GameScreen.levelReader, 1)
								? -1
								: GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF][];
				for (int table = 0; table < GameScreen.levelPalettes.length; table++) {
					GameScreen.levelReader.position++;
					int tableLength = GameScreen.levelReader.position > GameScreen.levelReader.limit
							&& !GameUtil.spend(GameScreen.levelReader, 1)
									? -1
									: GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF;
					GameScreen.levelPalettes[table] = new short[tableLength];
					for (int entry = 1; entry < tableLength; entry++) {
						GameScreen.levelReader.position += 2;
						// The high byte is sign-extended, but the cast to short keeps only the low
						// 16 bits, so each entry is the big-endian 16-bit value as read.
						GameScreen.levelPalettes[table][entry] = GameScreen.levelReader.position > GameScreen.levelReader.limit
								&& !GameUtil.spend(GameScreen.levelReader, 2)
										? (short) -1
										: (short) (GameScreen.levelReader.data[GameScreen.levelReader.position - 2] << 8
												| GameScreen.levelReader.data[GameScreen.levelReader.position - 1] & 0xFF);
					}
				}
				// The header reader is closed here. Pixel data is read from a fresh open of the
				// same resource below.
				Canvas2.closeLayerReader();
				GameScreen.currentLevel = level;
				int reopenLevel = level;
				// With no frames, no images are built, but the level's tables are still cleared
				// below.
				if (GameScreen.frameCount >= 1) {
					// The buffer may grow for a large frame. Its starting length is kept so the
					// buffer can return to that size after each frame.
					int originalBufferLength = GameScreen.imageBuffer.length;
					// The current palettes are deep-copied, then restored after decoding, so
					// the level's palettes are in effect only while its images are built.
					short[][] savedFrames = new short[GameScreen.palettes.length][0];
					for (int table = 0; table < GameScreen.palettes.length; table++) {
						savedFrames[table] = new short[GameScreen.palettes[table].length];
						for (int entry = 0; entry < GameScreen.palettes[table].length; entry++)
							savedFrames[table][entry] = GameScreen.palettes[table][entry];
					}
					GameScreen.palettes = GameScreen.levelPalettes;
					loadAnimResource(reopenLevel, 0);
					// The reopened reader starts at the beginning of the resource. Skipping
					// frameSizes[0] bytes reaches the pixel data, which is then read frame after
					// frame.
					GameScreen.levelReader.position += GameScreen.frameSizes[0];
					for (int frame = 0; frame < GameScreen.frameCount; frame++) {
						int slot = GameScreen.frameKeys[frame] % 65536;
						GameHelper.throttledUpdate(10, frame);
						int width = GameScreen.spriteWidths[slot];
						int height = GameScreen.spriteHeights[slot];
						// Frames with a zero or negative width or height read no bytes. The stream
						// does not move for them, so the next frame's pixels follow directly.
						if (width > 0 && height > 0) {
							GameScreen.paletteIndex = GameScreen.framePaletteIndices[frame];
							GameScreen.imageWidth = width;
							GameScreen.imageHeight = height;
							// Palette index 255 means four bytes per pixel, and any other index
							// means one palette byte per pixel. For example, a 10x8 sprite with
							// index 255 needs 320 bytes.
							int pixelBytes = GameScreen.paletteIndex == 255 ? GameScreen.imageWidth << 2
									: GameScreen.imageWidth;
							pixelBytes *= GameScreen.imageHeight;
							// Buffer capacity is the pixel bytes plus about 1/128 extra, plus 500
							// and 768 bytes of headroom for the encoded image built in place. For
							// example, pixelBytes=320 gives 320+2+1268 = 1590.
							int capacity = pixelBytes + (pixelBytes >> 7) + 500 + 768;
							// The buffer only grows here, to exactly capacity. A smaller frame
							// reuses the larger buffer.
							if (capacity > GameScreen.imageBuffer.length) {
								GameScreen.imageBuffer = null;
								GameScreen.imageBuffer = new byte[capacity];
							}
							// Raw pixels are placed at the tail of the buffer so that encodePng
							// can write the encoded image forward from offset 0.
							int pixelOffset = GameScreen.imageBuffer.length - pixelBytes - 1;
							Canvas2.readBytes(GameScreen.levelReader,
									GameScreen.imageBuffer, pixelOffset, pixelBytes);
							try {
								// If encoding or image creation throws, the sprite slot keeps its
								// previous value and the loop goes on to the next frame.
								Canvas2.encodePng(pixelOffset);
								GameScreen.sprites[slot] = Image.createImage(
										GameScreen.imageBuffer, 0,
										GameScreen.pngLength);
							} catch (Exception exception) {
							}
							// A buffer that grew for this frame is replaced by one of the original
							// length, so the enlarged size is not kept after the frame.
							if (originalBufferLength != GameScreen.imageBuffer.length) {
								GameScreen.imageBuffer = null;
								GameScreen.imageBuffer = new byte[originalBufferLength];
							}
						}
					}
					Canvas2.closeLayerReader();
					// The saved copies replace the level palettes, so the palettes match their
					// state from before this call.
					GameScreen.palettes = savedFrames;
				}
				// The per-level tables are dropped once the images exist. Only spriteWidths,
				// spriteHeights and sprites keep level data.
				for (int table = 0; table < GameScreen.levelPalettes.length; table++) {
					GameScreen.levelPalettes[table] = null;
				}
				GameScreen.levelPalettes = null;
				GameScreen.frameKeys = null;
				GameScreen.framePaletteIndices = null;
				GameScreen.frameSizes = null;
			} catch (Exception e) {
				return;
			}
			return;
		}
		// configShorts[53+screen] is the first icon slot of that group. The entry for screen+1 bounds
		// it.
		int slot = GameScreen.configShorts[screen + 53];
		// The shared "p" palette table is parsed only once. palettesLoaded is set only after a complete
		// parse, so a failed parse is retried on the next call.
		if (!GameScreen.palettesLoaded)
			try {
				// The previous dataReader is released before the shared palette resource "p" is
				// opened in its place.
				GameUtil.release(GameScreen.dataReader);
				GameScreen.dataReader = GameHelper.openResource("p",
						0);
				// The "p" layout matches the level palettes: a one-byte table count, then for each
				// table a one-byte length and length-1 big-endian shorts, with entry 0 left at 0.
				GameScreen.dataReader.position++;
				GameScreen.palettes = new short[GameScreen.dataReader.position > GameScreen.dataReader.limit
						&& !GameUtil.spend(GameScreen.dataReader, 1)
								? -1
								: GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF][];
				for (int table = 0; table < GameScreen.palettes.length; table++) {
					GameScreen.dataReader.position++;
					int tableLength = GameScreen.dataReader.position > GameScreen.dataReader.limit
							&& !GameUtil.spend(GameScreen.dataReader, 1)
									? -1
									: GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF;
					GameScreen.palettes[table] = new short[tableLength];
					for (int entry = 1; entry < tableLength; entry++) {
						GameScreen.dataReader.position += 2;
						GameScreen.palettes[table][entry] = GameScreen.dataReader.position > GameScreen.dataReader.limit
								&& !GameUtil.spend(GameScreen.dataReader, 2)
										? (short) -1
										: (short) (GameScreen.dataReader.data[GameScreen.dataReader.position - 2] << 8
												| GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF);
					}
				}
				// An exception during the parse skips this line, so the next call parses "p" again
				// from the start.
				GameScreen.palettesLoaded = true;
			} catch (Exception e) {
			}
		// A non-null first icon means the whole group counts as loaded. Groups are decoded as a
		// unit, and the rest of the group is not checked.
		if (GameScreen.icons[slot] != null)
			return;
		try {
			GameUtil.release(GameScreen.dataReader);
			// The icon group for screen 1 is resource "g1". Entries are decoded one after another
			// until the slot reaches the first slot of the next group.
			GameScreen.dataReader = GameHelper.openResource(
					"g" + screen, 0);
			// loadEntry returns the next free slot, which can be more than slot+1 when an entry adds
			// mirrored variants.
			for (; slot < GameScreen.configShorts[53 + (screen + 1)]; slot = loadEntry(slot))
				GameHelper.throttledUpdate(2, slot);

			// The reader is replaced by the value release returns, so later calls do not reuse
			// this resource.
			GameScreen.dataReader = GameUtil.release(GameScreen.dataReader);
		} catch (Exception e) {
		}
	}
	/**
	 * Decodes one icon at the given slot, and then any transformed copies into the following slots. It
	 * returns the slot after the last one written.
	 */
	private static int loadEntry(int slot) {
		try {
			// Each entry holds a 16-bit width, a 16-bit height, a one-byte palette index, the
			// pixel bytes, a variant byte whose low four bits give the count, and then one
			// transform code per variant.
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
			// position is incremented inside the condition, so the byte read is the one just
			// passed, as in the two-byte reads above.
			GameScreen.paletteIndex = ++GameScreen.dataReader.position > GameScreen.dataReader.limit
					&& !GameUtil.spend(GameScreen.dataReader, 1)
							? -1
							: GameScreen.dataReader.data[GameScreen.dataReader.position - 1] & 0xFF;
			int pixelBytes = GameScreen.paletteIndex == 255 ? GameScreen.imageWidth << 2
					: GameScreen.imageWidth;
			pixelBytes *= GameScreen.imageHeight;
			// Pixels are placed at the end of a 3450-byte window, which assumes imageBuffer
			// holds at least 3450 bytes.
			int pixelOffset = 3450 - pixelBytes - 1;
			Canvas2.readBytes(GameScreen.dataReader,
					GameScreen.imageBuffer, pixelOffset, pixelBytes);
			// paletteOffset keeps the start of the raw pixels so that each variant can copy the
			// originals back to the same place before it is transformed.
			GameScreen.bufferReady = false;
			GameScreen.paletteOffset = pixelOffset;
			// keep the unmodified pixels so every mirrored variant starts from the original
			for (int i = 0; i < pixelBytes; i++) {
				GameScreen.originalPixels[i] = GameScreen.imageBuffer[i + pixelOffset];
			}

			Canvas2.encodePng(pixelOffset);
			// The first icon of the entry is the untransformed image, and it goes into the slot
			// passed in.
			GameScreen.icons[slot] = Fonts.createIcon(
					GameScreen.imageBuffer, 0, GameScreen.pngLength);
			byte variantByte = ++GameScreen.dataReader.position > GameScreen.dataReader.limit
					&& !GameUtil.spend(GameScreen.dataReader, 1)
							? (byte) -1
							: GameScreen.dataReader.data[GameScreen.dataReader.position - 1];
			// Only the low nibble counts, so an entry has at most 15 variants. The high four bits
			// of the variant byte are ignored here.
			int variantCount = variantByte & 0xF;
			if (variantCount > 0) {
				int[] variantCodes = new int[variantCount];
				for (int i = 0; i < variantCount; i++) {
					// Codes are read as signed bytes, so a byte of 0xFF gives -1, and such codes
					// fall through the switch below.
					variantCodes[i] = ++GameScreen.dataReader.position > GameScreen.dataReader.limit
							&& !GameUtil.spend(GameScreen.dataReader, 1) ? -1
									: (int) GameScreen.dataReader.data[GameScreen.dataReader.position - 1];
				}
				for (int variant = 0; variant < variantCount; variant++) {
					int code = variantCodes[variant];
					// The restore copies GameScreen.pixelDataLength bytes, a value this method
					// does not set.
					for (int i = 0; i < GameScreen.pixelDataLength; i++) {
						GameScreen.imageBuffer[i
								+ GameScreen.paletteOffset] = GameScreen.originalPixels[i];
					}
					// Codes 1 to 7 each pick a flip or mirror call with a fixed pair of flags. Any
					// other code re-encodes the restored pixels unchanged.
					switch (code) {
					case 1:
						GameHelper.flipPixels(true, false);
						break;
					case 2:
						Canvas2.mirror(true, true);
						break;
					case 3:
						GameHelper.flipPixels(false, true);
						break;
					case 4:
						Canvas2.mirror(true, false);
						break;
					case 5:
						Canvas2.mirror(false, true);
						break;
					case 6:
						GameHelper.flipPixels(false, false);
						break;
					case 7:
						GameHelper.flipPixels(true, true);
						break;
					}
					Canvas2.encodePng(
							GameScreen.paletteOffset);
					// Variant number k, counting from 0, is stored in icons[base + k + 1], because
					// slot is incremented only after the image is created.
					GameScreen.icons[slot + 1] = Fonts
							.createIcon(GameScreen.imageBuffer, 0,
									GameScreen.pngLength);
					// Each variant's slot records which transform code produced it in iconVariantCodes.
					// The slot after the last variant is marked with 15.
					GameScreen.iconVariantCodes[slot] = variantCodes[variant];
					// The code of variant k is written to iconVariantCodes[base + k], one slot
					// before its image. After two variants from base 10, codes sit at 10 and 11
					// and images at 11 and 12.
					slot++;
				}

				// After the loop, slot equals base plus variantCount, so the marker 15 goes on the
				// last variant's image slot.
				GameScreen.iconVariantCodes[slot] = 15;
			}
		} catch (Exception exception) {
		}
		// With base 10 and two variants, slot ends at 12 and the method returns 13, the next free
		// slot. If an exception occurs, it returns one past whatever slot was reached.
		return slot + 1;
	}
	/**
	 * Stores a blank, mutable image of the given size in icons[slot]. Callers can then select its
	 * graphics and draw into it, as parseSceneHeader does with slot 24.
	 */
	public static void createImageSlot(int slot, int width, int height) {
		GameScreen.icons[slot] = Image.createImage(width, height);
	}
	public static Font getFont(int fontId) {
		// Only the low seven bits pick the font, so id 1024 maps to the title font and 1025 to the
		// body font. Ids with no case return null.
		switch (fontId & 0x7f) {
		case 0:
			return GameScreen.titleFont;

		case 1:
			return GameScreen.bodyFont;

		case 2:
			return GameScreen.boldFont;

		case 16:
			return GameScreen.smallFont;
		}
		return null;
	}
	/**
	 * Returns the pixel line height for a font id, using the same low seven bits as getFont. For
	 * example, 1024 gives titleFont's height.
	 */
	public static int getFontHeight(int fontId) {
		int baseId = fontId & 127;
		// Ids from 3 upward read a fixed height from configBytes. For example, id 5 reads
		// configBytes[6].
		if (baseId >= 3)
			return GameScreen.configBytes[4 + (baseId - 3)];
		switch (baseId) {
		case 0:
			return GameScreen.titleFont.getHeight();

		case 1:
			return GameScreen.bodyFont.getHeight();

		case 2:
			return GameScreen.boldFont.getHeight();

		case 16:
			return GameScreen.smallFont.getHeight();
		}
		return -1;
	}
	/**
	 * The endpoints may be given in either order. The line spans from the smaller x for x2-x1
	 * pixels, so the larger endpoint itself is not filled.
	 */
	public static void drawHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
		}
		GameScreen.screenGraphics.fillRect(x1, y, x2 - x1, 1);
	}
	/**
	 * Returns the frame timing and input counters to their starting values and sets smoothTime
	 * from the current clock, so timing starts fresh from this call.
	 */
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
		// All four colour slots are cleared together, so no earlier colour choice survives the
		// reset.
		for (int i = 0; i < 4; i++)
			GameScreen.colorSlots[i] = 0;

		GameScreen.initialized = true;
		GameScreen.lastTick = 0;
	}
	/**
	 * Writes data as record 1 of store storeName, creating the store if it does not exist. It returns
	 * false if any step throws. The store is closed in every case.
	 */
	public static boolean saveRecord(String storeName, byte[] data) {
		RecordStore recordStore = null;
		boolean saved = true;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			// The stream copy gives a fresh array with the same bytes. The record store receives
			// that copy rather than the caller's array.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			// A store with no records gets its first record through addRecord, which receives id 1
			// in a newly created store. After that, record 1 is overwritten in place.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(bytes, 0, bytes.length);
			else
				recordStore.setRecord(1, bytes, 0, bytes.length);
		} catch (Exception e) {
			saved = false;
		}
		// Closing runs in its own try, so a failed close cannot change the saved result.
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return saved;
	}

	/**
	 * The passed array is ignored and replaced by a new array of length bytes. If reading fails, the
	 * result is still returned, partly or wholly zero-filled.
	 */
	public static byte[] readBlock(int block, int offset, int length, byte[] buffer) {
		buffer = new byte[length];
		try {
			GameUtil.release(GameScreen.dataReader);
			// The block number becomes the resource name, such as "b3" for block 3, and offset is
			// passed to the opener as the start point.
			GameScreen.dataReader = GameHelper.openResource(
					"b" + block, offset);
			Canvas2.readBytes(GameScreen.dataReader, buffer,
					0, length);
			GameScreen.dataReader = GameUtil.release(GameScreen.dataReader);
		} catch (Exception exception) {
		}
		return buffer;
	}
	/**
	 * Builds the list or text for the dialog on top of the menu stack. Records in configShorts
	 * from index 109 hold a type word, an argument, then either an item count and item ids, or a
	 * text source and string id.
	 */
	public static void prepareDialog() {
		int choice = 0;
		if (GameScreen.menuStackTop >= 0) {
			choice = GameScreen.menuStack[GameScreen.menuStackTop];
			// configShorts[169 + choice] gives the record offset, relative to 109, for the menu id
			// on the stack top.
			int entry = GameScreen.configShorts[choice + 169];
			// The top bit of the type word is masked off, so a flagged record still compares equal
			// to type 0 or 1.
			GameScreen.entryType = GameScreen.configShorts[109 + entry] & 0x7fff;
			GameScreen.entryArg = GameScreen.configShorts[109 + (entry + 1)];
			GameScreen.entryCount = 0;
			GameScreen.scrollPos = 0;
			GameUtil.setScrollX(0, false);
			int lineHeight = getFontHeight(1024);
			int titleHeight = getFontHeight(0);
			int bodyHeight = getFontHeight(1);
			// Font id 1024 resolves to the title font, so lineHeight equals titleHeight. With 14
			// and a body height of 12, the result is (219 - 14 - 29) / 14 = 12 items per page.
			GameScreen.itemsPerPage = (219 - titleHeight - (17 + bodyHeight)) / lineHeight;
			if (GameScreen.scrollPos > GameScreen.totalItems)
				GameScreen.scrollPos = GameScreen.totalItems;
			if (GameScreen.scrollPos > GameScreen.totalItems
					- GameScreen.itemsPerPage && GameScreen.totalItems > GameScreen.itemsPerPage)
				GameScreen.scrollPos = GameScreen.totalItems
						- GameScreen.itemsPerPage;
			// Type 0 lists items. The count is at record offset 2 and the item ids start at offset
			// 3, so a count of 3 reads fields 3, 4 and 5.
			if (GameScreen.entryType == 0) {
				for (int field = 3; field < GameScreen.configShorts[109 + (entry + 2)]
						+ 3; field++) {
					short itemId = GameScreen.configShorts[109 + (entry + field)];
					// Ids of -1 are skipped, as are items whose third short in the four-short
					// table at 181 equals 2. The remaining ids are packed into listIndices in
					// order.
					if (itemId != -1 && GameScreen.configShorts[181
							+ ((itemId << 2) + 2)] != 2) {
						GameScreen.listIndices[GameScreen.entryCount] = itemId;
						GameScreen.entryCount++;
					}
				}

			} else if (GameScreen.entryType == 1) {
				// Type 1 shows text. Only text source 1 produces a string, and any other source
				// leaves the dialog text empty.
				String text = "";
				short textSource = GameScreen.configShorts[109 + (entry + 2)];
				short stringId = GameScreen.configShorts[109 + (entry + 3)];
				switch (textSource) {
				case 1:
					// The string id is taken modulo 65448, and choice 3 adds strings[57] after a
					// blank line.
					text = GameScreen.strings[stringId % 65448];
					if (choice == 3)
						text += "\n\n" + GameScreen.strings[57];
					break;

				default:
					break;
				}
				GameScreen.dialogText = text;
				GameScreen.entryCount++;
			}
			// The menu state is pushed only when no update is pending or suppressed, so a deferred
			// dialog keeps the state it had.
			if (!GameScreen.hasPending && !GameScreen.suppressUpdate)
				Canvas2.setMenuState(choice, 0, 0);
			if (GameScreen.entryType == 0) {
				getFontHeight(1024);
				getFontHeight(1);
			}
		}
	}

	/**
	 * Normalises the vector (dx,dy) to length 256 and pushes the target unit along it. If nothing
	 * is hit directly, the command is passed up the parent chain, or to unit 0 as a fallback.
	 */
	public static void moveActor(int dx, int dy) {
		if (GameScreen.focusedActor == -1)
			return;
		// dx*dx+dy*dy overflows int once the components reach about 46341.
		int lengthSquared = dx * dx + dy * dy;
		int root = 0;
		int length = 1;
		// integer square root of the squared length, pre-scaled to stay in range
		for (; lengthSquared >= 0x8000;) {
			lengthSquared >>= 2;
			length = length << 1;
		}

		// Builds the root one bit at a time from bit 15 down, keeping each bit whose square does
		// not exceed lengthSquared.
		for (int bit = 15; bit >= 0; bit--) {
			int candidate = root | 1 << bit;
			if (candidate * candidate <= lengthSquared)
				root = candidate;
		}

		// length becomes the approximate vector length, so unitX and unitY are unit components
		// scaled by 256. A zero vector makes length zero and the division throws.
		length *= root;
		int unitX = (dx << 8) / length;
		int unitY = (dy << 8) / length;
		// The actor is looked up by its id through indexOfActor, as in every other pool access in
		// this code.
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(GameScreen.focusedActor)];
		// moveVector passes the direction to the 0x200000 handler in applyObjectMask, where slider
		// actors read it to decide whether to step forward or back.
		GameScreen.moveVector[0] = unitX;
		GameScreen.moveVector[1] = unitY;
		applyObjectMask(actor.id, 0x200000);
		int hit;
		// focusedActor is checked again because the event dispatched just above may have changed
		// it.
		if (GameScreen.focusedActor == -1)
			hit = -1;
		else
			hit = Canvas2.queryValue(
					GameScreen.focusedActor, 2,
					new int[]{unitX, unitY});
		// Integer.MIN_VALUE means the query found nothing. Any other result, including -1, ends
		// the move and becomes the focus if it differs.
		if (hit != 0x80000000) {
			if (hit != GameScreen.focusedActor) {
				Fonts.setFocus(hit);
			}
			return;
		}

		// Probing starts at the centre of the focused actor with filter flag 128 and the unit
		// direction.
		int filterFlag = 128;
		int dirY = unitY;
		int dirX = unitX;
		int target = GameScreen.focusedActor;
		Actor targetActor = GameScreen.unitPool[GameUtil.indexOfActor(target)];
		int probeX = targetActor.width >> 1;
		int probeY = targetActor.height >> 1;
		int ancestor = target;
		int result = -1;
		// In path mode 0 the search climbs parent links. Each ancestor's offset is added, so the
		// probe point stays in that ancestor's coordinates. The search stops at the first result
		// other than -1 or at the root.
		if (GameScreen.pathMode == 0) {
			for (; result == -1 && ancestor != -1; ancestor = GameScreen.unitPool[GameUtil
					.indexOfActor(ancestor)].parent) {
				result = GameHelper.handleCommand(ancestor,
						probeX, probeY, dirX, dirY, filterFlag, GameScreen.pathMode);
				probeX += GameScreen.unitPool[GameUtil.indexOfActor(ancestor)].offsetX;
				probeY += GameScreen.unitPool[GameUtil.indexOfActor(ancestor)].offsetY;
			}
		} else {
			result = GameHelper.handleCommand(target, probeX, probeY,
					dirX, dirY, filterFlag, GameScreen.pathMode);
		}

		if (result == -1) {
			Actor unit = GameScreen.unitPool[GameUtil.indexOfActor(0)];
			int backX = -dirX;
			int backY = -dirY;
			int pointX = probeX;
			int pointY = probeY;
			// The fallback starts from the edge of unit 0 on the side facing away from the
			// direction of travel. For dirX = 256 and dirY = 0, pointX is unit 0's left offset,
			// and pointY works out to probeY.
			if (GameScreen.pathMode == 0) {
				if (backX < 0)
					pointX = unit.offsetX;
				if (backX > 0)
					pointX = unit.offsetX + unit.width;
				if (backY < 0)
					pointY = unit.offsetY;
				if (backY > 0)
					pointY = unit.offsetY + unit.height;
				// These two lines move the start point along the direction line through the probe,
				// so the fallback search runs along the same line. Each step is skipped when its
				// divisor would be zero.
				if (dirY != 0)
					pointX = (dirX * (pointY - probeY) + probeX * dirY) / dirY;
				if (dirX != 0)
					pointY = (dirY * (pointX - probeX) + probeY * dirX) / dirX;
			} else {
				// In the other path modes, the fallback point is placed far away on the side
				// opposite the direction, so the search sweeps the whole area.
				if (dirY < 0)
					pointY = 25600000;
				if (dirY > 0)
					pointY = -25600000;
				if (dirX < 0)
					pointX = 25600000;
				if (dirX > 0)
					pointX = -25600000;
			}
			result = GameHelper.handleCommand(0, pointX, pointY, dirX,
					dirY, filterFlag, GameScreen.pathMode);
		}
		if (result != -1)
			Fonts.setFocus(result);
	}
	/**
	 * Appends an effect bound to a unit, with kind 1 and the current smoothTime as its start time.
	 * effectCount is not checked against the pool size here.
	 */
	public static void addEffect(int unit, int duration, int ignored) {
		GameScreen.effectPool[GameScreen.effectCount].duration = duration;
		GameScreen.effectPool[GameScreen.effectCount].unit = unit;
		GameScreen.effectPool[GameScreen.effectCount].kind = 1;
		GameScreen.effectPool[GameScreen.effectCount].time = GameScreen.smoothTime;
		GameScreen.effectCount++;
	}
	public static void applyObjectOffset(int actorId, int value) {
		// The offset is taken relative to attribute 1 and scaled by transform[24] in 8.8 fixed point.
		// Attribute 4 selects which axis it drives.
		int delta = value - getObjectAttr(actorId, 1);
		// A non-zero attribute 4 makes the offset drive the second transform value, and otherwise
		// the first. The other value is passed through from its current blend. For example, value
		// 50, attribute 1 of 10 and scale 384 give 40 * 384 >> 8 = 60.
		boolean vertical = getObjectAttr(actorId, 4) != 0;
		int scale = GameScreen.unitPool[GameUtil.indexOfActor(actorId)].transform[24];
		if (vertical) {
			GameUtil.setTransform(actorId, getObjectBlend(actorId), delta * scale >> 8);
			return;
		}
		GameUtil.setTransform(actorId, delta * scale >> 8, Canvas2.getObjectBlendY(actorId));
	}
	/**
	 * Sets flag bits 0x7000 after the transform is initialised. Events 0x1000, 0x2000 and 0x4000
	 * then stop at this actor in applyObjectMask instead of passing up to its parent.
	 */
	public static void markObjectDirty(int actorId, int ignored) {
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(actorId)];
		GameUtil.initTransform(actor);
		actor.flagMask |= 0x7000;
	}
	public static void setObjectValue(int actorId, int newDepth) {
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(actorId)];
		// Children are sorted again only when the depth grows. A lower or equal depth leaves the
		// order as it was.
		boolean raised = newDepth > actor.depth;
		actor.depth = newDepth;
		if (raised)
			GameUtil.sortChildren(actorId);
	}
	/**
	 * Moves actor actorId to newState and fires the masked events for the transition. State 4 is
	 * terminal: once reached, further changes are ignored.
	 */
	public static void setObjectState(int actorId, int newState) {
		if (actorId == -1)
			return;
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(actorId)];
		if (actor.state == 4)
			return;
		if (actor.state == newState)
			return;
		int oldState = actor.state;
		// Entering state 4 fires 2048. Entering state 5 fires 0x80000, and leaving state 5 fires
		// 0x40000.
		if (newState == 4)
			applyObjectMask(actorId, 2048);
		if (newState == 5)
			applyObjectMask(actorId, 0x80000);
		else if (actor.state == 5)
			applyObjectMask(actorId, 0x40000);
		// Entering state 3 stores a value derived from the actor's own transform[27] in
		// transform[36]. owner and ownId both refer to this same actor.
		if (newState == 3) {
			int ownId = actor.id;
			GameUtil.initTransform(GameScreen.unitPool[GameUtil.indexOfActor(ownId)]);
			if (GameScreen.unitPool[GameUtil.indexOfActor(ownId)].transform[21] != 0) {
				int[] values = actor.transform;
				Actor owner = GameScreen.unitPool[GameUtil.indexOfActor(actor.id)];
				int rawValue = owner.transform[27];
				int converted;
				switch (owner.transform[21]) {
				case 1:
					converted = rawValue;
					break;

				case 2:
				case 3:
					// Modes 2 and 3 divide by transform[24] in 8.8 fixed point, which must be
					// non-zero.
					converted = (rawValue << 8)
							/ owner.transform[24];
					break;

				default:
					converted = 0;
					break;
				}
				values[36] = converted;
			}
		} else if (actor.state != 3)
			if (actor.state == 2) {
				// Outside state 3, transitions fire these events: 2 to 0 fires 0x20, 0 to 1 fires
				// 4, 1 to 0 fires 8, and 0 or 1 to 2 fires 0x10. Moving from 2 to 1 fires nothing.
				if (newState != 1 && newState == 0)
					applyObjectMask(actorId, 0x20);
			} else if (actor.state == 0) {
				if (newState == 1)
					applyObjectMask(actorId, 4);
				else if (newState == 2)
					applyObjectMask(actorId, 0x10);
			} else if (actor.state == 1)
				if (newState == 0)
					applyObjectMask(actorId, 8);
				else if (newState == 2)
					applyObjectMask(actorId, 0x10);
		// Entering state 2 sorts the actor's children again.
		if (newState == 2)
			GameUtil.sortChildren(actor.id);
		// The new state is stored before the change handler runs, so handlers see it. moveVector
		// then carries the old and new states into the 0x100000 event.
		actor.state = newState;
		if (Canvas2.handlesStateChange(actorId)) {
			GameScreen.moveVector[0] = oldState;
			GameScreen.moveVector[1] = newState;
			applyObjectMask(actorId, 0x100000);
		}
	}
	public static int getObjectBlend(int actorId) {
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(actorId)];
		if (actor.transform == null)
			return 0;
		// stepRemainder stays below 16 and is scaled to 0 to 256. For example, 8 gives 128, an even
		// mix of transform[0] and transform[2]. The >>16 assumes those values are in 8.8 fixed point.
		long weight = ((long) GameScreen.stepRemainder << 8) / 16L;
		return (int) (actor.transform[0] * weight + actor.transform[2]
				* (256L - weight) >> 16);
	}

	/**
	 * Adds each ancestor's offsetX, plus its link offset, to x, walking the chain up to the root
	 * (-1). The result is x in root coordinates.
	 */
	public static int computeChainOffset(int actorId, int x) {
		// For example, a child at offsetX 5 under a root at offsetX 20 gives x + 5 + link + 20,
		// where link is the child's offset computed from the root's blend. The root adds no link.
		while (actorId != -1) {
			Actor actor = GameScreen.unitPool[GameUtil
					.indexOfActor(actorId)];
			int link = 0;
			if (actor.parent != -1)
				link = Canvas2.getOffsetX(actor.id,
						getObjectBlend(actor.parent));
			actorId = actor.parent;
			x = x + actor.offsetX + link;
		}

		return x;

	}
	public static int getObjectAttr(int actorId, int index) {
		return GameScreen.unitPool[GameUtil.indexOfActor(actorId)].attributes[index];
	}

	/**
	 * Fires the event bits in events on actor actorId, or on the nearest ancestor that has one of
	 * those bits in flagMask. An actor id of -1 ends the search without effect.
	 */
	public static void applyObjectMask(int actorId, int events) {
		// Events are ignored until the unit pool is ready.
		if (!GameScreen.unitsReady)
			return;
		if (actorId == -1)
			return;
		Actor actor = GameScreen.unitPool[GameUtil.indexOfActor(actorId)];
		// If the actor has none of the event bits in flagMask, the same event is passed to its
		// parent by recursion. This continues until a parent id of -1.
		if ((events & actor.flagMask) == 0) {
			applyObjectMask(actor.parent, events);
			return;
		}
		int bits = events;
		// Each set bit among the low 24 records the time of the event. For example, event 0x20
		// stamps flagTimes[5].
		for (int bit = 0; bit < 24; bit++) {
			if ((bits & 1) == 1)
				actor.flagTimes[bit] = GameScreen.smoothTime;
			bits >>= 1;
		}

		// These checks compare events for equality, so the blend snapshots into transform[30] and
		// [31] happen only when a single event is fired alone.
		if (events == 128)
			actor.transform[30] = getObjectBlend(actorId);
		if (events == 4096)
			actor.transform[31] = Canvas2.getObjectBlendY(actorId);
		// 0x20000 removes every effect bound to this unit by shifting later entries down. effect is
		// decremented so that the shifted-in entry is checked too.
		if (events == 0x20000) {
			for (int effect = 0; effect < GameScreen.effectCount; effect++)
				if (GameScreen.effectPool[effect].unit == actorId) {
					for (int next = effect; next < GameScreen.effectCount - 1; next++) {
						GameScreen.effectPool[next].duration = GameScreen.effectPool[next + 1].duration;
						GameScreen.effectPool[next].unit = GameScreen.effectPool[next + 1].unit;
						GameScreen.effectPool[next].kind = GameScreen.effectPool[next + 1].kind;
						GameScreen.effectPool[next].time = GameScreen.effectPool[next + 1].time;
					}

					GameScreen.effectCount--;
					effect--;
				}

		}
		// Kind 1 actors handle option writes, palette sync and slider steps. Kind 3 actors flip
		// their option flag on event 64.
		if (actor.kind != 0)
			switch (GameScreen.unitPool[GameUtil
					.indexOfActor(actorId)].kind) {
			case 1: {
				int layer = GameUtil.getObjectState(actorId);
				if (events == 0x400000) {
					// Event 0x400000 stores attribute 3, cut to a byte, into recordOptions at the
					// index held in attribute 0. A negative index skips the write.
					int optionIndex = getObjectAttr(actorId, 0);
					byte optionValue = (byte) getObjectAttr(actorId, 3);
					if (optionIndex >= 0)
						GameScreen.recordOptions[optionIndex] = optionValue;
				}
				// For event 0x10000 the palette is synced unless the actor's state is 3. For any
				// other event it is synced only on 256 or 0x2000.
				if (events == 0x10000 ? layer != 3 : events == 256 || events == 0x2000)
					GameUtil.syncPalette(actorId);
				// A vertical slider moves only when the vertical part of moveVector is larger;
				// negative y, upward, counts as forward. A horizontal slider needs the horizontal
				// part larger, and positive x counts as forward. Each step changes the value by
				// attribute 5.
				if (events == 0x200000) {
					int moveX = GameScreen.moveVector[0];
					int moveY = GameScreen.moveVector[1];
					boolean vertical = getObjectAttr(actorId, 4) != 0;
					boolean forward = false;
					boolean backward = false;
					if (vertical) {
						if ((moveX < 0 ? -moveX : moveX) < (moveY < 0 ? -moveY
								: moveY)) {
							if (moveY < 0)
								forward = true;
							if (moveY > 0)
								backward = true;
						}
					} else if ((moveX < 0 ? -moveX : moveX) > (moveY < 0 ? -moveY
							: moveY)) {
						if (moveX > 0)
							forward = true;
						if (moveX < 0)
							backward = true;
					}
					int step = getObjectAttr(actorId, 5);
					if (forward)
						applyObjectOffset(actorId,
								Fonts.getSliderValue(actorId) + step);
					if (backward)
						applyObjectOffset(actorId,
								Fonts.getSliderValue(actorId) - step);
				}
				break;
			}

			case 3:
				if (events == 64)
					Canvas2.setOption(actorId,
							!GameHelper.hasFlag(actorId));
				break;
			}
		int[] commandData = actor.data;
		// Commands run only when no dialog transition, action or block is in progress. Event
		// handling above still takes place when they are blocked.
		if (GameScreen.dialogOpen || GameScreen.dialogClosed
				|| GameScreen.actionBusy || GameScreen.actionDone
				|| GameScreen.commandsBlocked || GameScreen.enterRequested)
			return;
		int command = commandData[0];
		// Only event 64 starts commands. commandData[0] selects the command and commandData[1] is
		// its argument.
		if (events == 64)
			switch (command) {
			case 3:
				Canvas2.cancelAction();
				return;

			case 4:
				// With a pending selection and a busy or finished action, or state code 200, the
				// flow moves to state 7. Otherwise the dialog closes and the flow moves to state
				// 4.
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
				GameScreen.nextArg = -1;
				return;

			case 6:
				// During action 5, command 6 only triggers action 9. Otherwise it finishes the
				// action and moves to state 6, and actions 7, 12 and 13 also close the dialog and
				// ask for enter.
				if (GameScreen.currentAction == 5) {
					Canvas2.triggerAction(9, 1);
					return;
				}
				GameScreen.nextState = 6;
				GameScreen.nextArg = -1;
				GameScreen.actionBusy = false;
				GameScreen.actionDone = true;
				switch (GameScreen.currentAction) {
				case 7:
				case 12:
				case 13:
					GameScreen.dialogOpen = false;
					GameScreen.dialogClosed = true;
					GameScreen.commandsBlocked = false;
					GameScreen.enterRequested = true;
					break;
				}
				return;

			case 7:
				GameScreen.nextArg = -1;
				GameScreen.actionBusy = false;
				// Action 12 clears saved progress and closes out to state 6. Any other action
				// clears the state code and marks an open dialog with no result as -3 before
				// triggering action 10.
				if (GameScreen.currentAction == 12) {
					GameScreen.actionDone = true;
					resetProgress();
					GameScreen.nextState = 6;
					GameScreen.dialogOpen = false;
					GameScreen.dialogClosed = true;
					GameScreen.commandsBlocked = false;
					GameScreen.enterRequested = true;
					return;
				}
				GameScreen.stateCode = 0;
				if (GameScreen.dialogWindow != -1
						&& GameScreen.dialogResult == -1)
					GameScreen.dialogResult = -3;
				Canvas2.triggerAction(10, 1);
				return;

			case 11:
				Canvas2.triggerAction(-1, 1);
				return;

			case 12:
				Canvas2.closeMenu();
				return;

			default:
				if (2 == command && GameScreen.stateCode != 200) {
					// commandData[1] selects a four-short record from index 181 that holds a kind
					// and a sub flag. For example, record 2 reads configShorts[189] and [190].
					short recordKind = GameScreen.configShorts[181 + (commandData[1] << 2)];
					short subFlag = GameScreen.configShorts[181 + ((commandData[1] << 2) + 1)];
					if (recordKind == 1) {
						GameScreen.dialogOpen = false;
						GameScreen.dialogClosed = true;
					}
					if ((recordKind == 3 || recordKind == 2) && subFlag == 0)
						switch (commandData[1]) {
						case 0:
						case 11:
							GameScreen.commandsBlocked = false;
							GameScreen.enterRequested = true;
							GameScreen.dialogOpen = false;
							GameScreen.dialogClosed = true;
							break;

						case 6:
							GameScreen.dialogOpen = false;
							GameScreen.dialogClosed = true;
							break;
						}
					// dialogClosed was false on entry, or the method would have returned at the
					// guard above. Being true here means this command closed the dialog, so the
					// item is deferred through state 2 instead of being triggered at once.
					if (GameScreen.dialogClosed) {
						GameScreen.nextState = 2;
						GameScreen.nextArg = commandData[1];
						return;
					}
					Canvas2.triggerAction(commandData[1], 1);
				}
				break;
			}
	}
	/**
	 * Draws the laid-out text in blockData. Entries are either negative control codes or six-short
	 * runs that hold start, length, x and y of each run, with height at offset 5.
	 */
	public static void drawTextRange(int font, int x, int y, int line) {
		if (!GameScreen.textDone)
			return;
		int savedColor = GameScreen.screenGraphics.getColor();
		int baseFont = font;
		int index = 0;
		int scrollTop = GameScreen.lineOffsets[line];
		// With no highlighted line, the limit is pageHeight + 1, just past the page. Otherwise
		// drawing stops at the highlighted line's offset.
		int bottomLimit = GameScreen.highlightLine >= 0 ? GameScreen.lineOffsets[GameScreen.highlightLine]
				: GameScreen.pageHeight + 1;
		int maxScroll = GameScreen.textHeight - GameScreen.pageHeight;
		if (maxScroll > 0 && scrollTop > maxScroll)
			scrollTop = maxScroll;
		while (index < GameScreen.blockCount) {
			// negative entries switch the font or the colour
			if (GameScreen.blockData[index] < 0) {
				// The code is the negated entry minus one. -1 gives 0 and restores the base font,
				// and other codes below 16383 switch to font 1024. -16384 restores the saved
				// colour, -16385 selects white, and lower values select the other colour.
				int code = -GameScreen.blockData[index] - 1;
				if (code < 16383)
					font = code != 0 ? 1024 : baseFont;
				else {
					code -= 16383;
					GameScreen.screenGraphics.setColor(code == 0 ? savedColor
							: code == 1 ? 0xffffff : 58878);
				}
				index++;
				continue;
			}
			// The y position is made relative to the scroll line. Drawing stops at the first run
			// past the bottom limit bottomLimit.
			int runY = GameScreen.blockData[index + 3] - scrollTop;
			if (runY >= bottomLimit)
				break;
			// A run is drawn only if it fits wholly on the page. The first run that starts on the
			// page but overflows its bottom ends the loop.
			if (runY >= 0
					&& runY <= GameScreen.pageHeight
							- GameScreen.blockData[index + 5]) {
				int drawY = runY + y;
				int drawX = x + GameScreen.blockData[index + 2];
				short start = GameScreen.blockData[index];
				String run = GameScreen.currentText.substring(start, start
						+ GameScreen.blockData[index + 1]);
				Canvas2.drawText(font, run, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			} else if (runY >= 0)
				break;
			index += 6;
		}
		// The colour in effect before drawing is restored even if colour codes changed it.
		GameScreen.screenGraphics.setColor(savedColor);
	}
	/**
	 * Opens resource "<level>_<LAYERNAME>_0.<part>" as levelReader, and also takes it as dataReader after
	 * releasing the old one. It returns false if the resource is missing or an exception occurs.
	 */
	public static boolean loadAnimResource(int level, int part) {
		boolean loaded = false;
		try {
			String suffix = "_0";
			// For level 2 with layer name "sky", part 0 opens "2_SKY_0.0".
			String prefix = "" + level + "_";
			prefix = prefix + GameScreen.layers[level].name.toUpperCase();
			prefix = prefix + suffix;
			prefix = prefix + ".";
			GameScreen.levelReader = GameHelper
					.openResource(prefix + part, 0);
			// A missing resource returns before dataReader is released, so the old dataReader
			// stays open.
			if (GameScreen.levelReader == null)
				return false;
			GameUtil.release(GameScreen.dataReader);
			GameScreen.dataReader = GameScreen.levelReader;
			loaded = true;
		} catch (Exception e) {
		}
		return loaded;

	}
	/**
	 * Restores the clip rectangle saved in savedClipX, savedClipY, savedClipW and savedClipH. Draw
	 * code calls it after narrowing the clip for a tiled strip.
	 */
	public static void refreshRegion() {
		GameUtil.setClip(GameScreen.savedClipX, GameScreen.savedClipY,
				GameScreen.savedClipW, GameScreen.savedClipH);
	}
	public static int nextRandom() {
		if (GameScreen.random == null)
			GameScreen.random = new Random();
		// Clearing the sign bit gives a value from 0 to 2147483647. The generator is created on
		// first use.
		return GameScreen.random.nextInt() & 0x7fffffff;
	}
	public static void initCatalog() {
		GameUtil
				.loadEpisode(0, "CATALOG");
		GameUtil.loadSection(7);
		int[] raw = GameHelper.readInts(0,
				65536, null);
		// The raw ints are read as triples. Any one or two leftover ints are ignored, so 7 ints
		// make 2 entries.
		int entryCount = raw.length / 3;
		GameScreen.catalogEntries = null;
		// Each catalog entry widens to four ints, with the fourth set to -1 until a saved slot
		// fills it.
		GameScreen.catalogEntries = new int[entryCount << 2];
		for (int j = 0; j < entryCount; j++) {
			GameScreen.catalogEntries[j << 2] = raw[j * 3];
			GameScreen.catalogEntries[(j << 2) + 1] = raw[j * 3 + 1];
			GameScreen.catalogEntries[(j << 2) + 2] = raw[j * 3 + 2];
			GameScreen.catalogEntries[(j << 2) + 3] = -1;
		}

		int[] saved = GameHelper
				.loadMenuData();
		// Saved data comes as four-int groups of id, flag, field and slot, merged into the first
		// entry with the same id. A saved flag of 0 never clears a flag, and the slot is restored
		// only when the stored field matches.
		if (saved != null) {
			for (int k = 0; k < saved.length; k += 4) {
				int savedId = saved[k];
				int savedFlag = saved[k + 1];
				int savedField = saved[k + 2];
				int savedSlot = saved[k + 3];
				for (int entry = 0; entry < GameScreen.catalogEntries.length; entry += 4)
					if (savedId == GameScreen.catalogEntries[entry]) {
						if (savedFlag == 1)
							GameScreen.catalogEntries[entry + 1] = savedFlag;
						if (savedField == GameScreen.catalogEntries[entry + 2])
							GameScreen.catalogEntries[entry + 3] = savedSlot;
						break;
					}

			}

		}
		Canvas2.saveCatalog();
		GameScreen.episode = GameScreen.recordOptions[2];
		// Index 183 is the third short of record 0 in the four-short table at 181. A value of 2
		// there makes prepareDialog leave item 0 out of its lists while the episode option is 0.
		GameScreen.configShorts[183] = (short) (GameScreen.episode > 0 ? 0 : 2);
		// commandsBlocked makes applyObjectMask ignore menu commands until it is cleared.
		GameScreen.commandsBlocked = true;
		GameScreen.enterRequested = false;
	}
	public static void drawDialogBox(int dialogId) {
		Fonts.resetActorPool();
		String label = GameScreen.strings[GameScreen.entryArg % 65448];
		// The dialog window covers the full 176x220 screen, and its child actors are added below.
		GameScreen.dialogWindow = GameUtil
				.createImageActor(1, 0, 0, 0, 176, 220, true);
		GameHelper.setLabel(GameScreen.dialogWindow, label);
		if (GameHelper.getFlags(dialogId) == 0 || GameHelper.getFlags(dialogId) == 5) {
			Fonts.buildListMenu(dialogId);
		} else if (GameHelper.getFlags(dialogId) == 1
				|| GameHelper.getFlags(dialogId) == 4) {
			String title = GameScreen.strings[GameScreen.entryArg % 65448];
			int titleHeight = getFontHeight(1024) + 2;
			int titleWidth = Canvas2.measureWidth(1024, title) + 20;
			// Font id 1025 resolves to the body font, so the box starts ten pixels below one body
			// line and fills the rest of the screen height down to 194 minus 5.
			int boxTop = getFontHeight(1025) + 10;
			int boxHeight = 194 - (getFontHeight(1025) + 10)
					- 5;
			int boxWidth = 146;
			int boxX = 14;
			// A wide title widens the box. For example, titleWidth 150 gives boxWidth 161 and boxX
			// 7, and after the 10-pixel inset the text area is at x 17 and 141 wide. Titles from
			// 165 pixels take the full screen width.
			if (titleWidth > 135) {
				if (titleWidth < 165) {
					boxWidth = titleWidth + 11;
					titleWidth = boxWidth - 11;
				} else {
					boxWidth = 176;
					titleWidth = 176;
				}
				boxX = 176 - boxWidth >> 1;
			}
			boxX += 10;
			boxWidth -= 20;
			// The text sits below the title strip and a five-pixel gap. Its height leaves room for
			// the title and eleven pixels of border.
			int textY = boxTop + (titleHeight + 5);
			int textHeight = boxHeight - (titleHeight + 11);
			String text = "" + GameScreen.dialogText;
			// Dialogs 7 and 8 place fixed strings before the text, and dialog 9 places one after
			// it, separated by blank lines.
			switch (dialogId) {
			case 7:
				text = "" + GameScreen.strings[27] + "\n\n"
						+ GameScreen.strings[28] + "\n\n" + text;
				break;

			case 8:
				text = "" + GameScreen.strings[26] + "\n\n" + text;
				break;

			case 9:
				text = text + "\n\n" + GameScreen.strings[31];
				break;

			default:
				break;
			}
			if (text.length() > 0) {
				GameUtil.drawWrappedText(1024, text, boxX, textY,
						boxWidth, textHeight, 0, 0, 15, true);
				GameUtil.setScrollX(-1, true);
				// The wrap pass reports its actual extents through boxX, boxY, boxW and boxH,
				// which shrink the box to fit.
				if (boxWidth > GameScreen.boxW && titleWidth <= GameScreen.boxW + 20) {
					boxWidth = GameScreen.boxW;
					boxX = GameScreen.boxX;
				}
				if (textHeight > GameScreen.boxH) {
					textHeight = GameScreen.boxH;
					textY = GameScreen.boxY;
				}
				boxX -= 10;
				boxWidth += 20;
				int frameY = textY - (titleHeight + 5);
				int frameHeight = textHeight + (titleHeight + 11);
				// The title tab is right-aligned to the box and sits on top of the text frame
				// below it.
				GameHelper.setLabel(GameUtil
						.createImageActor(15,
								GameScreen.dialogWindow,
								boxX + boxWidth - titleWidth, frameY, titleWidth, titleHeight, true), title);
				GameHelper.setLabel(GameUtil
						.createImageActor(
								14,
								GameScreen.dialogWindow,
								boxX, frameY + titleHeight, boxWidth, frameHeight - titleHeight, true), title);
			}
		}
		GameHelper.centerWidget(GameScreen.dialogWindow, 0);
		Fonts.setTransformWord(
				GameScreen.dialogWindow, 14, 10240);
		Fonts.setTransformWord(
				GameScreen.dialogWindow, 17, 64);
		// suppressUpdate is cleared only while the soft button is created, then set back to its
		// earlier value.
		boolean savedSuppress = GameScreen.suppressUpdate;
		GameScreen.suppressUpdate = false;
		if (GameUtil.getMode() != -1)
			GameScreen.dialogChoice = Fonts
					.createSoftButton(false, dialogId != 0);
		else
			GameScreen.dialogChoice = -1;
		GameScreen.suppressUpdate = savedSuppress;
	}
	/**
	 * Searches a table of records, each width ints wide, for one whose first field is key, and returns the
	 * record index, or -1. For example, with width 5 the field at offset 10 belongs to record 2.
	 */
	public static int findIndex(int[] table, int width, int key) {
		int offset = 0;
		// width must be positive, since zero throws on the division. Trailing ints that do not
		// fill a whole record are not searched.
		int count = table.length / width;
		for (int record = 0; record < count; record++) {
			if (table[offset] == key)
				return record;
			offset += width;
		}
		return -1;
	}
	public static void startEpisode() {
		GameScreen.screenMode = 0;
		Fonts.resetActorPool();
		GameUtil.loadSection(4);
		loadScreen(1);
		GameHelper.loadSlot(11);
		GameScreen.returnToCatalog = false;
		// Progress is reset when the selected episode differs from the one saved in the options.
		if (GameScreen.episode != GameScreen.recordOptions[2])
			resetProgress();
		GameScreen.currentEpisode = GameScreen.episode;
		String episodeName = "EPISODE" + GameScreen.currentEpisode;
		// Episode data loads into sections 1 to 9 under the name "EPISODE" plus the episode
		// number.
		for (int i = 0; i < 9; i++)
			GameUtil.loadEpisode(i == 0 ? 1 : i + 1, episodeName);
		loadScreen(4);
		GameUtil.loadSection(8);
		Fonts.loadSpeakerTable(65542);
		parseBlock(GameHelper.readInts(1, 65537, null), 0);
		// A saved scene of 0 means a fresh start. Option 3 is then set to 100 and scene 1 loads,
		// and the intro plays only if that load returns -100.
		boolean freshStart = GameScreen.recordOptions[1] == 0;
		if (freshStart)
			GameScreen.recordOptions[3] = 100;
		if (GameUtil.loadScene(freshStart ? 1 : (int) GameScreen.recordOptions[1]) == -100 && freshStart)
			Fonts.beginEpisodeIntro();
	}
	/**
	 * Clears both progress options, saves the options, and deletes each of the six per-episode
	 * save records.
	 */
	public static void resetProgress() {
		GameScreen.recordOptions[2] = 0;
		GameScreen.recordOptions[1] = 0;
		Canvas2.saveOptions();
		GameUtil.deleteRecord("nciHid");
		GameUtil.deleteRecord("nciInt");
		GameUtil.deleteRecord("nciDia");
		GameUtil.deleteRecord("nciInv");
		GameUtil.deleteRecord("nciEvi");
		GameUtil.deleteRecord("nciObj");
	}
	public static void endEpisode() {
		// Progress is saved and state reset only when the game is not paused. The level and
		// episode resources are freed either way.
		if (!GameHelper.isPaused()) {
			GameUtil.saveProgress();
			GameUtil.resetState();
		}
		if (GameScreen.screenMode != 0)
			clearLevel();
		GameScreen.episodeData = null;
		GameScreen.inventory = null;
		GameUtil.clearTiles(4);
		Fonts.unloadSection(8);
		Fonts.unloadSection(4);
		GameUtil.clearTiles(1);
		GameUtil.clearRecordRange(11);
		// returnToCatalog sends control back to the catalog screen once everything is unloaded.
		if (GameScreen.returnToCatalog)
			initCatalog();
	}
	public static void drawScreen() {
		GameUtil.setClip(0, 0, 176, 220);
		// Screen mode 0 shows only the busy indicator, and its start time is recorded from
		// smoothTime.
		if (GameScreen.screenMode == 0) {
			Canvas2.drawBusy();
			GameScreen.screenStartTime = GameScreen.smoothTime;
			return;
		}
		// The background colour fills the screen when the image size is unknown or the view has
		// moved right or down, so uncovered areas are not left showing the previous frame.
		if (GameScreen.bgW < 0 || GameScreen.bgH < 0 || GameScreen.viewX > 0 || GameScreen.viewY > 0) {
			GameScreen.screenGraphics.setColor(GameScreen.bgColor);
			GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
		}
		if (GameScreen.bgImage != -1)
			Canvas2.drawImage(GameScreen.bgImage, GameScreen.viewX, GameScreen.viewY, Graphics.TOP | Graphics.LEFT, 0);
		for (int i = 0; i < GameScreen.bgObjectCount; i++) {
			int base = i * 3;
			// Values of -4096 and below mark sprite data, with id -4096 minus the value. For
			// example, -4100 draws sprite data 4 at its position plus the view offset.
			if (GameScreen.objectInfo[base] <= -4096)
				GameUtil.drawSpriteData(-4096 - GameScreen.objectInfo[base],
						GameScreen.objectInfo[base + 1] + GameScreen.viewX,
						GameScreen.objectInfo[base + 2] + GameScreen.viewY);
		}
		switch (GameScreen.screenMode) {
		case 1:
			GameUtil.drawMenu();
			break;

		case 2:
			GameScreen.screenGraphics.setColor(0xffffff);
			switch (GameScreen.viewMode) {
			case 0:
			case 1: {
				int offset = 0;
				int count = GameScreen.objectCount;
				// objectTable entries vary in length, and nextEntryOffset moves to the next. Type
				// 2 entries with a non-zero field 14 use the icon at field 13 instead of field 12.
				for (int objectIndex = 0; objectIndex < count; objectIndex++) {
					int x = GameScreen.objectTable[offset + 1] + GameScreen.viewX;
					int y = GameScreen.objectTable[offset + 2] + GameScreen.viewY;
					int overlap = Canvas2.findContainer(offset);
					int icon = GameScreen.objectTable[offset + 12];
					if (GameScreen.objectTable[offset] == 2 && GameScreen.objectTable[offset + 14] != 0)
						icon = GameScreen.objectTable[offset + 13];
					// Objects with no container are drawn at their own position. Contained objects
					// are drawn relative to their container, and only when isMatch accepts it.
					if (overlap == -1)
						Canvas2.drawIcon(icon, x, y);
					else if (GameHelper.isMatch(overlap, 2, true, true))
						Canvas2.drawIcon(icon, x + GameScreen.objectTable[overlap + 1],
								y + GameScreen.objectTable[overlap + 2]);
					offset = GameUtil.nextEntryOffset(offset);
				}
				if (GameScreen.viewMode == 1) {
					if (GameScreen.overlayState == 0) {
						Canvas2.drawImage(GameScreen.overlayImage, GameScreen.overlayX, GameScreen.overlayY, Graphics.TOP | Graphics.LEFT, 0);
						// Multiplying by 256 and shifting right by 8 leaves the width and height
						// unchanged, so the overlay frame is drawn at full size with a black outer
						// and a white inner border.
						int overlayWidth = 256 * GameHelper.getImageWidth(GameScreen.overlayImage) >> 8;
						int overlayHeight = 256 * Canvas2.getImageHeight(GameScreen.overlayImage) >> 8;
						GameScreen.screenGraphics.setColor(0);
						GameScreen.screenGraphics.drawRect(GameScreen.overlayX, GameScreen.overlayY, overlayWidth, overlayHeight);
						GameScreen.screenGraphics.setColor(0xffffff);
						GameScreen.screenGraphics.drawRect(GameScreen.overlayX + 1, GameScreen.overlayY + 1, overlayWidth - 2, overlayHeight - 2);
					}
					GameScreen.screenGraphics.setColor(0xffffff);
					int zoomOffset = 0;
					if (GameScreen.overlayState == 0) {
						for (int objectIndex = 0; objectIndex < count; objectIndex++) {
							int x = GameScreen.overlayX + (256 * GameScreen.objectTable[zoomOffset + 1] >> 8);
							int y = GameScreen.overlayY + (256 * GameScreen.objectTable[zoomOffset + 2] >> 8);
							int overlap = Canvas2.findContainer(zoomOffset);
							int icon = GameScreen.objectTable[zoomOffset + 12];
							if (GameScreen.objectTable[zoomOffset] == 2 && GameScreen.objectTable[zoomOffset + 14] != 0)
								icon = GameScreen.objectTable[zoomOffset + 13];
							// In the overlay, only objects inside zoomTarget, or inside a
							// container whose field 16 is zoomTarget, are drawn.
							if (icon != -1 || GameScreen.objectTable[zoomOffset] == 2) {
								if (GameScreen.zoomTarget == overlap)
									Canvas2.drawIcon(icon, x, y);
								else if (overlap != -1 && GameHelper.isMatch(overlap, 2, false, true)
										&& GameScreen.objectTable[overlap + 16] == GameScreen.zoomTarget)
									Canvas2.drawIcon(icon, x + (256 * GameScreen.objectTable[overlap + 1] >> 8),
											y + (256 * GameScreen.objectTable[overlap + 2] >> 8));
							}
							zoomOffset = GameUtil.nextEntryOffset(zoomOffset);
						}
					}
				}
				break;
			}

			default:
				break;
			}
			if (GameScreen.sparkleLife > 0) {
				int originX = GameScreen.viewX;
				int originY = GameScreen.viewY;
				for (int i = 0; i < 12; i++) {
					// 12 sparkles are spaced 7680 units apart, one twelfth of the 92160 full
					// circle. angle>>8 indexes a 360-entry table.
					int angle = GameScreen.sparkleAngle + i * 7680;
					if (angle >= 92160)
						angle %= 92160;
					int sparkX = GameScreen.sparkleX + (GameScreen.cosTable[angle >> 8] * (GameScreen.sparkleRadius >> 14) >> 16);
					int sparkY = GameScreen.sparkleY + (GameScreen.sinTable[angle >> 8] * (GameScreen.sparkleRadius >> 14) >> 16);
					if (GameScreen.viewMode == 1 && GameScreen.overlayState == 0) {
						originX = GameScreen.overlayX;
						originY = GameScreen.overlayY;
					}
					// Sparkles alternate between two colours by index and are drawn as two-pixel
					// dots relative to the view or the overlay.
					GameScreen.screenGraphics.setColor((i & 1) == 0 ? 65535 : 0xffffff);
					GameScreen.screenGraphics.fillArc(sparkX + originX, sparkY + originY, 2, 2, 0, 360);
				}
			}
			if (GameScreen.scriptRunning)
				GameUtil.drawMenu();
			break;

		case 4:
			Canvas2.drawOverlay();
			break;

		default:
			break;
		}
		GameUtil.setClip(0, 0, 176, 220);
		GameUtil.drawMenu();
		// When a dialog shows without the pause flag, panelY becomes 254, below the 220-pixel
		// screen, so the panels draw out of view.
		int panelY = 198;
		if ((!GameScreen.pauseFlag && GameScreen.hasDialog
				&& (GameScreen.hasSelection && GameScreen.menuStackTop >= 0 ? GameScreen.menuStack[GameScreen.menuStackTop] : 0) == 2
				&& (GameScreen.dialogOpen && GameScreen.nextState == -1 || GameScreen.nextArg == 6) ? 1 : 0) != 0)
			panelY += 56;
		else if ((!GameScreen.pauseFlag && GameScreen.hasDialog ? 1 : 0) == 1)
			panelY += 56;
		Fonts.tileImage(7, 0, 209, 176, 11, 0);
		refreshRegion();
		// The item bar replaces the status bar while the menu is visible in mode 0. The list modes
		// draw their list as well.
		if (GameScreen.menuVisible && GameScreen.menuMode == 0) {
			drawMenuPanel(panelY);
			if (GameScreen.menuAction >= 9)
				drawInventoryPanel();
		}
		if (GameScreen.menuMode == 1 || GameScreen.menuMode == 2)
			GameHelper.drawList(panelY);
		if (GameScreen.menuAction == 6)
			drawInventoryPanel();
		if (!GameScreen.menuVisible || GameScreen.menuMode != 0)
			drawStatusPanel(panelY);
		// The pointer image is drawn three pixels left of the cursor point, and a held item's icon
		// is drawn at the point itself.
		if (GameScreen.screenMode == 2 && GameScreen.cursorVisible && !GameScreen.scriptRunning
				&& GameScreen.menuAction == -1) {
			Canvas2.drawImage(16, GameScreen.cursorX - 3, GameScreen.cursorY, Graphics.TOP | Graphics.LEFT, 0);
			if (GameScreen.pickedItem != -1)
				Canvas2.drawImage(GameUtil.getItemField(GameScreen.pickedItem, 4),
						GameScreen.cursorX, GameScreen.cursorY, Graphics.TOP | Graphics.LEFT, 0);
		}
		if (GameHelper.isPaused()) {
			int step = GameScreen.fadeStep;
			boolean fadingOut = GameScreen.fadeOut;
			GameUtil.setClip(0, 0, 176, 220);
			// The != binds tighter than ^, so the screen is blacked out when exactly one of
			// fadingOut and step != 0 is true.
			if (fadingOut ^ step != 0) {
				GameScreen.screenGraphics.setColor(0);
				GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
			}
			// After a full fade-out, the episode title and/or the puzzle result text is shown.
			// String 82 is used for a score above 2 and string 83 otherwise.
			if ((GameScreen.screenMode == 4 || GameScreen.episodeIntro == 1) && GameScreen.fadeOut
					&& GameScreen.fadeStep == 0) {
				String[] lines = wrapText(""
						+ (GameScreen.episodeIntro == 1
								? GameScreen.strings[(65535 + Fonts.episodeTitleIndex(GameScreen.currentEpisode, 0)) % 65448]
								: "")
						+ (GameScreen.screenMode == 4
								? "" + (GameScreen.episodeIntro == 1 ? "\n\n" : "")
										+ GameScreen.strings[(GameScreen.puzzleScore > 2 ? 82 : 83) % 65448]
								: ""), 174, 1024);
				int totalChars = 0;
				for (int line = 0; line < lines.length; line++)
					totalChars += lines[line].length();
				// The shift applies to the whole difference. For example, three 14-pixel lines
				// start at (220 - 42) >> 1 = 89.
				int lineY = 220 - getFontHeight(1024) * lines.length >> 1;
				int shownChars = 0;
				int visibleChars;
				// Characters are revealed line by line until the running total reaches totalChars, the
				// full text length.
				for (int line = 0; line < lines.length && (visibleChars = totalChars - shownChars) > 0; line++) {
					int length = lines[line].length();
					if (visibleChars > length)
						visibleChars = length;
					GameScreen.screenGraphics.setColor(0xffffff);
					Canvas2.drawText(1024, lines[line].substring(0, visibleChars), 88, lineY, Graphics.TOP | Graphics.HCENTER);
					shownChars += length;
					lineY += getFontHeight(1024);
				}
				// The wrapped lines are cleared once drawn, since they are rebuilt each frame.
				GameHelper.clearArray(lines);
			}
		}
	}
	/**
	 * Parses a scene header starting at data[start]: colour, image, anchor x and y, width, height,
	 * object count and object triples. It returns the index just past the -16777197 terminator.
	 */
	public static int parseSceneHeader(int[] data, int start) {
		// The terminator search starts at start + 1, so the header word itself is never taken as
		// the end.
		int end = start;
		do
			end++;
		while (data[end] != -16777197);
		GameScreen.bgColor = data[start + 1];
		GameScreen.bgImage = data[start + 2];
		GameScreen.bgW = data[start + 5];
		GameScreen.bgH = data[start + 6];
		if (GameScreen.bgImage != -1) {
			// A size of -1 takes the image's own width or height. This is possible only for a real
			// image id.
			if (GameScreen.bgW == -1)
				GameScreen.bgW = GameHelper
						.getImageWidth(GameScreen.bgImage);
			if (GameScreen.bgH == -1)
				GameScreen.bgH = Canvas2
						.getImageHeight(GameScreen.bgImage);
		}
		GameScreen.bgAnchorX = data[start + 3];
		GameScreen.bgAnchorY = data[start + 4];
		GameScreen.bgObjectCount = data[start + 7];
		GameScreen.objectInfo = null;
		if (GameScreen.bgObjectCount > 0) {
			int infoStart = start + 8;
			GameScreen.objectInfo = new int[3 * GameScreen.bgObjectCount];
			System.arraycopy(data, infoStart, GameScreen.objectInfo, 0,
					3 * GameScreen.bgObjectCount);
		}
		GameScreen.bgAnchorX = GameHelper
				.abs(GameScreen.bgAnchorX);
		GameScreen.bgAnchorY = GameHelper
				.abs(GameScreen.bgAnchorY);
		// An anchor of 65535, after abs, means the centre. For example, bgW 176 gives anchor 88.
		if (GameScreen.bgAnchorX == 65535)
			GameScreen.bgAnchorX = GameScreen.bgW >> 1;
		if (GameScreen.bgAnchorY == 65535)
			GameScreen.bgAnchorY = GameScreen.bgH >> 1;
		// A sprite-data background is drawn once into the off-screen image in slot 24. Drawing
		// then returns to pendingGraphics, the shape section is freed, and slot 24 becomes the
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
			removeShape(GameScreen.bgImage);
			GameScreen.bgImage = 24;
		}
		GameUtil.clampScroll(true);
		// The returned index points just past the terminator, ready for the next tag.
		return end + 1;
	}
	/**
	 * Restores a saved dialog script from its record: a block id, a start value and two flag
	 * bytes, in that order. The result is true whenever the record exists, even if parsing it
	 * throws.
	 */
	public static boolean loadDialogScript(int[] code) {
		byte[] record = GameUtil
				.readRecord("nciDia");
		if (record == null)
			return false;
		try {
			GameScreen.fallbackReader = Fonts
					.openReader(record);
			GameScreen.fallbackReader.position += 4;
			GameScreen.dialogBlock = GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 4) ? -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
									| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;
			GameScreen.fallbackReader.position += 4;
			int proceed = GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 4) ? -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
									| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;
			GameScreen.fallbackReader.position++;
			boolean scriptFlag = (GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 1) ? (byte) -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1]) != 0;
			GameScreen.fallbackReader.position++;
			boolean resume = (GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 1) ? (byte) -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1]) != 0;
			GameUtil.parseScript(code, GameScreen.dialogBlock, proceed, scriptFlag, true,
					resume);
			GameScreen.fallbackReader = GameUtil.release(GameScreen.fallbackReader);
		} catch (Exception e) {
		}
		return true;
	}
	/**
	 * Centres an item narrower than 20 pixels in a 20-pixel cell. For example, a width of 12
	 * shifts x left by 4.
	 */
	public static int hitBoxX(int x, int width) {
		if (width > 0 && width < 20)
			x -= 20 - width >> 1;

		return x;
	}
	/**
	 * Works like hitBoxX vertically. For example, height 16 moves y up by 2.
	 */
	public static int hitBoxY(int y, int height) {
		if (height > 0 && height < 20)
			y -= 20 - height >> 1;
		return y;
	}
	public static boolean updateFrame() {
		// cursorTime counts up to just past 1650 while no popup is open, and the highlight blinks
		// use it. When it passes 1650, the flash ends and selection is reset in screen mode 2.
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
		// While paused, no input is handled and the frame reports itself paused.
		if (GameHelper.isPaused()) {
			GameScreen.updatePaused = true;
			return true;
		}
		int previousAction = GameScreen.menuAction;
		if (GameScreen.pickedItem != -1)
			requestMenu();
		if (GameScreen.pickedItem != -1) {
			// Cursor speed ramps up with time held and is capped. The step is at least 1 pixel.
			// For example, with holdTime 100 and delta 16, the step is (6400+2816)>>12 = 2.
			int baseStep = 176 * GameScreen.delta;
			int speed = GameScreen.holdTime << 6;
			if (speed > 25600)
				speed = 25600;
			speed += baseStep;
			int step = speed >> 12;
			if (step < 1)
				step = 1;
			// Each direction key moves the cursor by step within 0 to 176 horizontally and 0 to
			// 218 vertically. At an edge in scene view 0, the scene scrolls the other way instead.
			if (GameUtil.isKeyHeld(262160)) {
				GameScreen.cursorUsed = true;
				GameScreen.cursorX -= step;
				if (GameScreen.cursorX < 0) {
					GameScreen.cursorX = 0;
					if (GameScreen.screenMode == 2
							&& GameScreen.viewMode == 0)
						GameScreen.viewX += step;
				}
			} else if (GameUtil.isKeyHeld(262164)) {
				GameScreen.cursorUsed = true;
				GameScreen.cursorX += step;
				if (GameScreen.cursorX > 176) {
					GameScreen.cursorX = 176;
					if (GameScreen.screenMode == 2
							&& GameScreen.viewMode == 0)
						GameScreen.viewX -= step;
				}
			}
			if (GameUtil.isKeyHeld(262152)) {
				GameScreen.cursorUsed = true;
				GameScreen.cursorY -= step;
				if (GameScreen.cursorY < 0) {
					GameScreen.cursorY = 0;
					if (GameScreen.screenMode == 2
							&& GameScreen.viewMode == 0)
						GameScreen.viewY += step;
				}
			} else if (GameUtil.isKeyHeld(262156)) {
				GameScreen.cursorUsed = true;
				GameScreen.cursorY += step;
				if (GameScreen.cursorY > 218) {
					GameScreen.cursorY = 218;
					if (GameScreen.screenMode == 2
							&& GameScreen.viewMode == 0)
						GameScreen.viewY -= step;
				}
			}
			if ((GameUtil.isKeyHeld(262160)
					|| GameUtil.isKeyHeld(262164)
					|| GameUtil.isKeyHeld(262152)
							|| GameUtil.isKeyHeld(262156))
					&& GameScreen.screenMode == 2
					&& GameScreen.viewMode == 0)
				GameUtil.clampScroll(false);
		}
		// For example, delta 16 gives 2816 >> 11 = 1, so list scrolling moves at least one line
		// per step.
		int scaledDelta = 176 * GameScreen.delta;
		int listStep = scaledDelta >> 11;
		if (listStep < 1)
			listStep = 1;
		if (GameScreen.menuMode == 0)
			GameScreen.menuScroll = GameUtil
					.clamp(
							GameScreen.menuScroll,
							0, GameScreen.menuContentWidth
									- GameScreen.menuViewWidth);
		if (GameScreen.menuMode == 1 || GameScreen.menuMode == 2) {
			// pointerDown latches after one step, so a held key scrolls once until the latch is
			// released.
			if (!GameScreen.pointerDown) {
				if (GameUtil.isKeyHeld(131072)) {
					GameScreen.listScroll -= listStep;
					GameScreen.pointerDown = true;
				} else if (GameUtil.isKeyHeld(131074)) {
					GameScreen.listScroll += listStep;
					GameScreen.pointerDown = true;
				}
			}
			GameScreen.listScroll = GameUtil
					.clamp(
							GameScreen.listScroll,
							0, GameScreen.listSize
									- GameScreen.listVisible);
			// Opening a list selects its tab action, 1 for evidence and 2 for objects.
			if (GameScreen.menuAction == -1) {
				if (GameScreen.menuMode == 1)
					GameScreen.menuAction = 1;
				else
					GameScreen.menuAction = 2;
				GameScreen.actionActive = true;
			}
		}
		// The popup's description scrolls only while the popup is open and its scroll bar was
		// activated by drawInventoryPanel.
		if ((GameScreen.menuMode == 0 && GameScreen.menuAction >= 9 || GameScreen.menuAction == 6)
				&& GameScreen.inventoryActive == 1) {
			if (!GameScreen.pointerDown) {
				if (GameUtil
						.isKeyHeld(131072)) {
					GameScreen.inventoryScroll -= listStep;
					GameScreen.pointerDown = true;
				} else if (GameUtil
						.isKeyHeld(131074)) {
					GameScreen.inventoryScroll += listStep;
					GameScreen.pointerDown = true;
				}
			}
			GameScreen.inventoryScroll = GameUtil
					.clamp(
							GameScreen.inventoryScroll,
							0, GameScreen.inventoryMax);
		}
		// hudConfirmed is a one-shot confirm. It is cleared after the switch, so each press acts
		// once.
		if (GameScreen.hudConfirmed) {
			switch (GameScreen.menuAction) {
			case 0:
				if (GameScreen.menuMode == 0) {
					resetSelection(!GameScreen.toolbarShown);
					break;
				}
				Fonts.showMenu();
				break;

			case 1:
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

			case 2:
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

			case 3:
				// The close button backs out one level: from the item bar, then from a list, and
				// finally from a close-up or the menu itself.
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
				if (Fonts.isCloseUpOpen()) {
					GameScreen.overlayState = -1;
					Fonts.restartHintCountdown();
					break;
				}
				Canvas2.closeMenu();
				break;

			case 6:
				requestMenu();
				break;

			// Actions 7 and 8 set a pending scroll of 27 pixels, which drawMenuPanel consumes a
			// step at a time.
			case 7:
				GameScreen.scrollVelocity = -27;
				break;

			case 8:
				GameScreen.scrollVelocity = 27;
				break;

			default:
				// Menu actions 9 to 499 are item slots, and pickedItem holds item = action-9. The
				// first press picks up an item, and the second drops it on a target.
				if (9 <= GameScreen.menuAction
						&& GameScreen.menuAction <= 499) {
					if (GameScreen.pickedItem == -1) {
						GameScreen.pickedItem = GameScreen.menuAction - 9;
						requestMenu();
						// Only screen mode 4 can use an item the moment it is picked up.
						int itemCode = GameUtil.getItemField(GameScreen.pickedItem, 0);
						boolean chosen;
						switch (GameScreen.screenMode) {
						case 4:
							chosen = GameHelper.tryChoose(itemCode);
							break;

						default:
							chosen = false;
							break;
						}
						// An item not used at once attaches to the cursor, which moves 25 pixels
						// above the slot's anchor. For example, anchor y 207 puts it at 182.
						if (!chosen) {
							GameScreen.cursorX = GameScreen.anchorX;
							GameScreen.cursorY = GameScreen.anchorY - 25;
							break;
						}
					} else {
						if (GameScreen.pickedItem == -1
								&& GameScreen.menuAction == -1
								&& previousAction == -1) {
							requestMenu();
							GameScreen.menuAction = -1;
							GameScreen.actionActive = false;
							break;
						}
						if (GameScreen.pickedItem == -1)
							break;
						boolean handled = false;
						int arrowHit = 0;
						int hit = Canvas2
								.hitTest(GameScreen.cursorX,
										GameScreen.cursorY);
						// Dropping one item on another item's slot looks for a link record of four
						// ints: two item codes matched in either order, an argument and a script.
						// Both items move to state 0 and the linked script starts.
						if (9 <= hit && hit <= 499) {
							if (hit != GameScreen.menuAction) {
								int heldCode = GameUtil.getItemField(
										GameScreen.pickedItem, 0);
								int targetCode = GameUtil.getItemField(
										hit - 9, 0);
								switch (GameScreen.screenMode) {
								case 2: {
									GameScreen.comboScript = -1;
									boolean linked = false;
									for (int record = 0; record < GameScreen.linkTableLength; record += 4)
										if (heldCode == GameScreen.linkTable[record]) {
											if (targetCode == GameScreen.linkTable[record + 1]) {
												updateInventoryEntry(heldCode, 0);
												updateInventoryEntry(targetCode, 0);
												GameScreen.linkArg = GameScreen.linkTable[record + 2];
												resetSelection(false);
												GameScreen.comboScript = GameScreen.linkTable[record + 3];
												linked = true;
											}
										} else if (heldCode == GameScreen.linkTable[record + 1]
												&& targetCode == GameScreen.linkTable[record]) {
											updateInventoryEntry(heldCode, 0);
											updateInventoryEntry(targetCode, 0);
											GameScreen.linkArg = GameScreen.linkTable[record + 2];
											resetSelection(false);
											GameScreen.comboScript = GameScreen.linkTable[record + 3];
											linked = true;
										}

									if (GameScreen.comboScript == -1
											&& !linked
											&& GameScreen.defaultLink != -1) {
										GameScreen.comboScript = GameScreen.defaultLink;
										GameUtil.loadScript(GameScreen.scriptBlock,
												GameScreen.scriptMarks[2 * GameScreen.comboScript]);
										GameScreen.scriptRunning = true;
										GameScreen.scriptPos = 0;
									}
									if (GameScreen.comboScript != -1) {
										GameUtil.loadScript(GameScreen.scriptBlock,
												GameScreen.scriptMarks[2 * GameScreen.comboScript]);
										GameScreen.scriptRunning = true;
										GameScreen.scriptPos = 0;
									}
									handled = true;
									break;
								}

								default:
									handled = false;
									break;
								}
							}
						} else if (hit == 7) {
							GameScreen.scrollVelocity = -27;
							arrowHit = 1;
						} else if (hit == 8) {
							GameScreen.scrollVelocity = 27;
							arrowHit = 1;
						} else {
							int heldCode = GameUtil.getItemField(
									GameScreen.pickedItem, 0);
							switch (GameScreen.screenMode) {
							case 2:
								GameScreen.pointerDown = false;
								GameScreen.dragging = true;
								GameScreen.dragTarget = heldCode;
								handled = true;
								break;

							case 4:
								handled = GameHelper
										.tryChoose(heldCode);
								break;

							default:
								handled = false;
								break;
							}
						}
						// An arrow hit leaves the loop before pickedItem is cleared, so the item
						// stays held while the bar scrolls.
						if (arrowHit != 0) {
							break;
						}
						// A drop that nothing handled opens the item's popup.
						if (!handled)
							GameUtil.showItemPopup(
									GameScreen.popupItem,
									GameScreen.itemConfirm);
						else {
							GameScreen.menuAction = -1;
							GameScreen.actionActive = false;
						}
					}
					GameScreen.pickedItem = -1;
				}
				break;
			}
		}
		GameScreen.hudConfirmed = false;
		// Updates run unpaused only when no list, popup, held item or dialog is active.
		if (GameScreen.menuMode != 1
				&& GameScreen.menuMode != 2
				&& (GameScreen.menuMode != 0 || GameScreen.menuAction < 9)
				&& GameScreen.menuAction != 6
				&& GameScreen.pickedItem == -1
				&& (!GameScreen.pauseFlag && GameScreen.hasDialog ? 1 : 0) != 1)
			GameScreen.updatePaused = false;
		else
			GameScreen.updatePaused = true;
		// An active action keeps pointerDown latched, so list scrolling waits until the action
		// ends.
		if (GameScreen.actionActive) {
			GameScreen.pointerDown = true;
		}
		return true;
	}

	/**
	 * Drops any held item, leaves every menu mode, and removes the hit zones 0 to 499 that the
	 * panels register. The selected action is kept unless clearAction is true.
	 */
	public static void resetSelection(boolean clearAction) {
		GameScreen.pickedItem = -1;
		GameScreen.menuMode = -1;
		if (clearAction) {
			GameScreen.menuAction = -1;
			GameScreen.actionActive = false;
		}
		GameHelper.clearRange(0, 499);
	}
	/**
	 * Closes the popup action 6 when it was opened for confirming, and removes its hit zone.
	 */
	public static void requestMenu() {
		if (GameScreen.itemConfirm && GameScreen.menuAction == 6) {
			GameScreen.menuAction = -1;
			GameScreen.actionActive = false;
		}
		GameHelper.clearRange(6, 6);
	}
	public static void drawMenuPanel(int panelY) {
		int iconY = panelY + 10;
		int tabWidth = GameHelper.getImageWidth(9);
		int iconWidth = GameHelper.getImageWidth(9);
		// The tab is the icon width plus 8, but at least twice the icon width.
		tabWidth += 8;
		if (tabWidth < iconWidth << 1)
			tabWidth = iconWidth << 1;
		GameHelper.clearRange(0, 499);
		Fonts.registerHitZone(2, panelY, tabWidth, 21, 0);
		Canvas2.drawPanel(-1024, -1023, 2, panelY, tabWidth,
				GameScreen.menuAction == 0);
		Canvas2.drawImage(
				GameScreen.menuMode == 0 ? 8 : 9, 2 + (tabWidth >> 1), iconY, Graphics.VCENTER | Graphics.HCENTER, 0);
		Canvas2.drawPanel(-1022, -1021, 160, 198, 14,
				GameScreen.menuAction == 3 & !GameHelper.isPaused());
		Canvas2.drawImage(0, 167, 208, Graphics.VCENTER | Graphics.HCENTER, 0);
		// The item list fills the space between the tab and the 14-pixel close button, less 8
		// pixels of margins.
		int listX = 2 + (tabWidth + 2);
		int listWidth = 176 - tabWidth - 14 - 8;
		GameScreen.itemCount = Fonts.countItems(1);
		int slotWidth = listWidth - 4;
		GameScreen.visibleCount = 1;
		// Only one slot is visible unless there are no items at all.
		if (1 > GameScreen.itemCount)
			GameScreen.visibleCount = GameScreen.itemCount;
		int clipX = 0;
		int clipWidth = 176;
		int arrowSlots = 0;
		int slotX;
		// When items overflow, arrow hit zones 7 and 8 are added only on the sides that can still
		// scroll, and the list narrows by 28 pixels for them.
		if (GameScreen.itemCount > GameScreen.visibleCount) {
			panelY = 197;
			if (GameScreen.menuScroll > 0) {
				Fonts.registerHitZone(listX, 197, 10, 25, 7);
				GameHelper.drawArrow(
						(listX + 5) - 5, 199, 10, 20, 0);
			}
			if (GameScreen.menuScroll < GameScreen.menuContentWidth
					- GameScreen.menuViewWidth) {
				int rightArrowX = listX + listWidth - 10;
				Fonts.registerHitZone(rightArrowX, 197, 10, 25, 8);
				GameHelper.drawArrow(
						(rightArrowX + 5) - 5, 199, 10, 20, 4);
			}
			listX += 14;
			listWidth -= 28;
			// Slot width is slotWidth+4: listWidth=100 and slotWidth=60 give (100-4)/64 = 1 visible slot.
			GameScreen.visibleCount = (listWidth - 4) / (slotWidth + 4);
			arrowSlots++;
			clipX = listX;
			clipWidth = listWidth;
			slotX = listX - GameScreen.menuScroll;
			slotWidth = listWidth - 4;
		} else {
			// A list that fits is centred: the visible slots plus their four-pixel gaps, halved,
			// are moved left of the list's midpoint.
			slotX = listX + (listWidth >> 1);
			if (GameScreen.visibleCount > 0)
				slotX -= GameScreen.visibleCount * slotWidth
						+ (GameScreen.visibleCount - 1 << 2) >> 1;
		}
		int slotCount = arrowSlots + GameScreen.itemCount;
		// With no items, strings[74] is shown centred in the list area.
		if (slotCount == 0)
			Fonts.drawString(1024,
					GameScreen.strings[74], Graphics.TOP | Graphics.HCENTER, slotX - (listWidth >> 1) + 2, panelY,
					listWidth - 4, 0xffffff);
		slotWidth += 4;
		int item = GameHelper.findNextItem(-1, 1);
		GameScreen.menuViewWidth = listWidth;
		// For example, three items with 64-pixel slots give a content width of 188.
		GameScreen.menuContentWidth = GameScreen.itemCount * slotWidth - 4;
		int scrollDelta = 0;
		// For example, delta 16 gives 2816 >> 6 = 44 pixels per frame.
		int scrollStep = 176 * GameScreen.delta >> 6;
		if (scrollStep < 1)
			scrollStep = 1;
		GameUtil.setClip(clipX, 0, clipWidth, 220);
		for (int i = 0; i < slotCount; i++) {
			boolean scrollIntoView = false;
			// The selected or flashing slot is scrolled into view at 1x or 8x speed. The scrollDelta clamps
			// below stop at the exact edge.
			if (GameScreen.menuAction == item + 9
					&& GameScreen.pickedItem == -1) {
				if (slotX < clipX)
					scrollDelta = -scrollStep;
				else if (slotX + slotWidth - 4 > clipX + clipWidth)
					scrollDelta = scrollStep;
				scrollIntoView = true;
			} else if (GameScreen.flashing
					&& GameScreen.flashSlot == item) {
				if (slotX < clipX)
					scrollDelta = -(scrollStep << 3);
				else if (slotX + slotWidth - 4 > clipX + clipWidth)
					scrollDelta = scrollStep << 3;
				scrollIntoView = true;
			}
			if (scrollIntoView)
				if (scrollDelta > 0 && slotX + slotWidth - 4 - scrollDelta < clipX + clipWidth)
					scrollDelta = -clipX - clipWidth + slotX + slotWidth - 4;
				else if (scrollDelta < 0 && slotX - scrollDelta > clipX)
					scrollDelta = -clipX + slotX;
			int tabX = slotX + 2 + 2;
			// Only the part of the slot inside the clip gets a hit zone. Fully hidden slots have
			// theirs removed, so clicks cannot reach hidden items.
			if (tabX < clipX + clipWidth && tabX + (slotWidth - 4 - 4) > clipX) {
				int visibleX = tabX > clipX ? tabX : clipX;
				int visibleWidth = tabX + (slotWidth - 4 - 4) - visibleX;
				if (visibleX + visibleWidth > clipX + clipWidth)
					visibleWidth = clipX + clipWidth - visibleX;
				Fonts.registerHitZone(visibleX, 197, visibleWidth, 21, item + 9);
			} else {
				GameHelper.clearRange(item + 9, item + 9);
			}
			// The selected slot's centre becomes the anchor used when the item is picked up.
			if (GameScreen.menuAction == item + 9) {
				GameScreen.anchorX = slotX + 12;
				GameScreen.anchorY = 207;
			}
			// A flashing slot blinks every 300 ms, based on cursorTime % 600.
			if (GameScreen.flashing && GameScreen.flashSlot == item)
				Canvas2.drawPanel(-1024, -1023, tabX,
						197, slotWidth - 4 - 4, GameScreen.cursorTime % 600 < 300);
			else {
				boolean highlighted;
				// During a pair hint, even channels highlight slot A and odd channels slot B, and
				// the highlighted slot is scrolled into view at 2x speed.
				if (GameScreen.blinkChannel >= 0) {
					int blinkSlot = GameScreen.blinkChannel % 2 == 0 ? GameScreen.blinkSlotA
							: GameScreen.blinkSlotB;
					if (blinkSlot == item) {
						if (slotX < clipX)
							scrollDelta = -(scrollStep << 1);
						else if (slotX + slotWidth - 4 > clipX + clipWidth)
							scrollDelta = scrollStep << 1;
						if (scrollDelta > 0 && slotX + slotWidth - 4 - scrollDelta < clipX + clipWidth)
							scrollDelta = -clipX - clipWidth + slotX + slotWidth - 4;
						else if (scrollDelta < 0 && slotX - scrollDelta > clipX)
							scrollDelta = -clipX + slotX;
					}
					highlighted = GameScreen.menuAction == item + 9;
					if (blinkSlot == item)
						highlighted = true;
				} else {
					highlighted = GameScreen.pickedItem == -1
							&& GameScreen.menuAction == item + 9;
				}
				Canvas2.drawPanel(-1024, -1023, tabX,
						197, slotWidth - 4 - 4, highlighted);
			}
			Fonts.drawString(1024,
					GameScreen.strings[GameUtil.getItemField(item, 2) % 65448],
					Graphics.TOP | Graphics.HCENTER, tabX, 207 - (getFontHeight(1024) >> 1),
					listWidth - 4 - 4, 0xffffff);
			if (GameScreen.blinkChannel >= 0
					&& (GameScreen.blinkChannel % 2 == 0 ? GameScreen.blinkSlotA
							: GameScreen.blinkSlotB) == item) {
				getFontHeight(1024);
				GameScreen.blinkTimer += GameScreen.delta;
				// Each channel lasts about a second. After channel 4 the hint stops and the
				// selection is reset.
				if (GameScreen.blinkTimer > 1000) {
					GameScreen.blinkTimer = -1;
					GameScreen.blinkChannel++;
				}
				if (GameScreen.blinkChannel > 4) {
					GameScreen.blinkChannel = -1;
					Fonts.stopPairHint();
					resetSelection(true);
				}
			}
			item = GameHelper.findNextItem(item, 1);
			if (item == -1)
				break;
			slotX += slotWidth;
		}

		if (GameScreen.blinkChannel >= 0) {
			GameScreen.screenGraphics.setColor(0xffffff);
			// particles holds 150 groups of four ints: colour, x, y and life. Only groups with
			// positive life are drawn.
			for (int offset = 0; offset < 600; offset += 4)
				if (GameScreen.particles[offset + 3]
						> 0) {
					GameScreen.screenGraphics.setColor(GameScreen.particles[offset]);
					GameScreen.screenGraphics.fillArc(
							GameScreen.particles[offset + 1],
							GameScreen.particles[offset + 2], 2, 2, 0, 360);
				}

		}
		GameUtil.setClip(0, 0, 176, 220);
		GameUtil.drawMenu();
		// A held item shows the pointer and strings[75] at the cursor, but only after the cursor
		// has moved.
		if (GameScreen.pickedItem != -1 && GameScreen.cursorUsed) {
			Canvas2.drawImage(16, GameScreen.cursorX - 3,
					GameScreen.cursorY, Graphics.TOP | Graphics.LEFT, 0);
			Fonts.drawString(1024,
					GameScreen.strings[75], Graphics.TOP | Graphics.LEFT, GameScreen.cursorX + 5,
					GameScreen.cursorY + 7, 88, 0xffffff);
		}
		// Arrow-driven scrollVelocity is consumed scrollStep per frame and clamped at zero. Auto-scroll
		// overrides it.
		if (scrollDelta == 0) {
			if (GameScreen.scrollVelocity < 0) {
				scrollDelta = -scrollStep;
				GameScreen.scrollVelocity += scrollStep;
				if (GameScreen.scrollVelocity > 0) {
					scrollDelta += GameScreen.scrollVelocity;
					GameScreen.scrollVelocity = 0;
				}
			} else if (GameScreen.scrollVelocity > 0) {
				scrollDelta = scrollStep;
				GameScreen.scrollVelocity -= scrollStep;
				if (GameScreen.scrollVelocity < 0) {
					scrollDelta += GameScreen.scrollVelocity;
					GameScreen.scrollVelocity = 0;
				}
			}
		} else {
			GameScreen.scrollVelocity = 0;
		}
		GameScreen.menuScroll += scrollDelta;
	}

	public static void drawInventoryPanel() {
		// The popup is drawn only for an item being viewed, not while one is held.
		if (GameScreen.pickedItem != -1
				|| GameScreen.popupItem == -1)
			return;
		// The shift applies to the whole difference, so the popup is centred in the screen above
		// the bar.
		int centerY = 220 - GameScreen.barHeight >> 1;
		String prompt = GameScreen.strings[(GameScreen.itemConfirm ? 64 : 65) % 65448];
		int tabHeight = Fonts.getTabHeight(1024);
		int tabWidth = GameHelper.measureText(1024, prompt);
		int boxWidth = 143;
		int boxHeight = 110;
		int icon = GameUtil.getItemField(GameHelper
				.findItemRow(GameScreen.popupItem), 4);
		int lineHeight = getFontHeight(1024);
		int spacing = lineHeight;
		int nameHeight = lineHeight * GameScreen.itemNameLines.length;
		int iconHeight = icon != -1 ? Canvas2.getImageHeight(icon) : 0;
		int descHeight = lineHeight * GameScreen.itemDescLines.length;
		int headerHeight = nameHeight + iconHeight + (lineHeight << 1);
		int contentHeight = headerHeight + descHeight + (lineHeight << 1);
		// When the content is taller than 110, the gaps shrink to a quarter line, and the box can
		// grow by up to three lines.
		if (contentHeight > 110) {
			spacing = lineHeight >> 2;
			headerHeight = nameHeight + iconHeight + (spacing << 1);
			contentHeight = headerHeight + descHeight + (spacing << 1);
		}
		for (int i = 0; i < 3; i++)
			if (contentHeight > boxHeight)
				boxHeight += lineHeight;

		// If the box would start above the screen, the overflow is taken off its height.
		int top = centerY - (boxHeight >> 1) - tabHeight;
		if (top < 0)
			boxHeight += top;
		// Eleven pixels are added for the scroll bar when the content still does not fit.
		if (contentHeight > boxHeight)
			boxWidth += 11;
		if (tabWidth > boxWidth - 11) {
			if (tabWidth < 165) {
				boxWidth = tabWidth + 11;
				tabWidth = boxWidth - 11;
			} else {
				if (boxWidth < 176)
					boxWidth = 176;
				tabWidth = boxWidth;
			}
		}
		// Nothing is drawn while countActive reports any active entry in 0 to 400.
		if (Fonts.countActive(0, 400, 1) > 0)
			return;
		int boxX = 88 - (boxWidth >> 1);
		int boxY = centerY - (boxHeight >> 1) - tabHeight;
		int windowHeight = boxHeight + tabHeight;
		if (boxY < 0)
			boxY = 0;
		Canvas2.drawWindow(-2048, boxX, boxY, boxWidth, windowHeight, tabWidth,
				tabHeight);
		int bodyY = boxY + tabHeight;
		int bodyHeight = windowHeight - tabHeight;
		Fonts.drawString(1024, prompt, Graphics.TOP | Graphics.HCENTER, boxX + boxWidth - tabWidth + 5, bodyY - getFontHeight(1024), tabWidth - 11, 58878);
		if (contentHeight <= bodyHeight)
			bodyY += bodyHeight - contentHeight >> 1;
		int centerX = boxX + (boxWidth >> 1);
		// When the content scrolls, the top gap is halved.
		int lineY = bodyY + (spacing >> (contentHeight <= bodyHeight ? 0 : 1));
		GameScreen.screenGraphics.setColor(0xffffff);
		for (int i = 0; i < GameScreen.itemNameLines.length; i++) {
			Canvas2.drawText(1024,
					GameScreen.itemNameLines[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
			lineY += lineHeight;
		}

		int iconY = lineY + spacing;
		if (icon != -1) {
			int frameY = iconY + (iconHeight - 25 >> 1);
			int frameX = centerX - 12;
			Canvas2.drawPanel(13, 13, frameX, frameY, 25, false);
			Canvas2.drawImage(icon, centerX, iconY, Graphics.TOP | Graphics.HCENTER, 0);
		}
		int descY = iconY + (iconHeight + spacing);
		// For scrolling content, the description is shifted left by 5, a bar is drawn beside it,
		// and inventoryMax becomes the hidden height. The thumb is placed in proportion to
		// inventoryScroll.
		if (contentHeight > bodyHeight) {
			centerX -= 5;
			int maxWidth = 0;
			for (int i = 0; i < GameScreen.itemDescLines.length; i++) {
				int width = Canvas2.measureWidth(1024,
						GameScreen.itemDescLines[i]);
				if (width > maxWidth)
					maxWidth = width;
			}

			int barX = centerX + (maxWidth + 5 + 5 >> 1);
			int barY = descY + spacing;
			int barLength = bodyHeight - headerHeight - (spacing << 2);
			int clipHeight = barLength + (spacing << 1);
			GameScreen.inventoryMax = descHeight - clipHeight;
			Fonts.tileImage(15, barX, barY, 2,
					barLength, 0);
			refreshRegion();
			Canvas2.drawImage(6, barX + 1, barY
					+ GameScreen.inventoryScroll * barLength / GameScreen.inventoryMax,
					Graphics.VCENTER | Graphics.HCENTER, 0);
			// Activating scroll input lets updateFrame move inventoryScroll with the list keys.
			if (GameScreen.inventoryActive == 0)
				GameScreen.inventoryActive = 1;
			GameUtil.setClip(boxX, descY, boxWidth, clipHeight);
		}
		GameScreen.screenGraphics.setColor(0xffffff);
		for (int i = 0; i < GameScreen.itemDescLines.length; i++) {
			Canvas2.drawText(1024,
					GameScreen.itemDescLines[i], centerX, descY - GameScreen.inventoryScroll, Graphics.TOP | Graphics.HCENTER);
			descY += lineHeight;
		}

		refreshRegion();
	}
	/**
	 * Draws the status bar: an optional menu tab, found/total counters for evidence and objects,
	 * and a close button. Each is registered as a hit zone only while it is enabled.
	 */
	public static void drawStatusPanel(int panelY) {
		int iconY = panelY + 10;
		int x = 2;
		int tabWidth = GameHelper.getImageWidth(9);
		int iconWidth = GameHelper.getImageWidth(9);
		tabWidth += 8;
		if (tabWidth < iconWidth << 1)
			tabWidth = iconWidth << 1;
		if (GameScreen.toolbarShown) {
			boolean menuHighlighted = GameScreen.menuAction == 0;
			// The buttons are disabled while a list is open, while paused, or while a dialog shows
			// without the pause flag.
			boolean menuEnabled = GameScreen.menuMode != 1 && GameScreen.menuMode != 2
					&& ((!GameScreen.pauseFlag && GameScreen.hasDialog ? 0 : 1)
							& (!GameHelper.isPaused() ? 1 : 0) & 1) != 0;
			if (menuEnabled)
				Fonts.registerHitZone(2, panelY, tabWidth, 21, 0);
			else
				menuHighlighted = false;
			Canvas2.drawPanel(-1024, -1023, 2, panelY, tabWidth,
					menuHighlighted);
			Canvas2.drawImage(
					GameScreen.menuMode == 0 ? 8 : 9, 2 + (tabWidth >> 1), iconY, Graphics.VCENTER | Graphics.HCENTER, 0);
			x = 2 + (tabWidth + 2);
		}
		int evidenceIconWidth = GameHelper.getImageWidth(10);
		evidenceIconWidth += 4;
		int evidenceFound = countEvidence(1);
		int evidenceMissing = countEvidence(0);
		// The counter reads found over total. For example, 3 found and 2 missing gives "3/5".
		String evidenceText = "" + evidenceFound + "/"
				+ (evidenceMissing + evidenceFound);
		int evidenceTextWidth = Canvas2.measureWidth(1024, evidenceText);
		int evidenceButtonWidth = evidenceIconWidth + (evidenceTextWidth + 2);
		if (evidenceFound + evidenceMissing > 0) {
			boolean evidenceHighlighted = GameScreen.menuAction == 1;
			boolean evidenceEnabled = GameScreen.menuAction != 6
					&& ((!GameScreen.pauseFlag && GameScreen.hasDialog ? 0 : 1)
							& (!GameHelper.isPaused() ? 1 : 0) & 1) != 0;
			// New evidence makes the button blink until cursorTime passes 1650.
			if (GameScreen.evidenceHighlight) {
				if (GameScreen.cursorTime % 600 < 300)
					evidenceHighlighted = true;
				if (GameScreen.cursorTime > 1650)
					GameScreen.evidenceHighlight = false;
			}
			if (GameScreen.menuMode == 1) {
				GameScreen.anchorX = x + (evidenceButtonWidth >> 1);
				GameScreen.anchorY = iconY;
			}
			if (evidenceEnabled)
				Fonts.registerHitZone(x, panelY, evidenceButtonWidth, 21, 1);
			else
				evidenceHighlighted = false;
			Canvas2.drawPanel(-1024, -1023, x, panelY, evidenceButtonWidth,
					evidenceHighlighted);

			Canvas2.drawImage(10, x
					+ (evidenceButtonWidth + evidenceTextWidth >> 1), iconY, Graphics.VCENTER | Graphics.HCENTER, 0);
			GameScreen.screenGraphics.setColor(0xffffff);
			Canvas2.drawText(1024, evidenceText, x + 2,
					iconY - (getFontHeight(1024) >> 1), Graphics.TOP | Graphics.LEFT);
			x += evidenceButtonWidth + 2;
		}
		int objectsMissing = Fonts.countLeads(0);
		int objectsFound = Fonts.countLeads(1);
		String objectsText = "" + objectsFound + "/"
				+ (objectsFound + objectsMissing);
		int objectsIconWidth = GameHelper.getImageWidth(12);
		objectsIconWidth += 4;
		int objectsTextWidth = Canvas2.measureWidth(1024, objectsText);
		int objectsButtonWidth = objectsIconWidth + (objectsTextWidth + 2);
		if (objectsFound + objectsMissing > 0) {
			boolean objectsHighlighted = GameScreen.menuAction == 2;
			boolean objectsEnabled = GameScreen.menuAction != 6
					&& ((!GameScreen.pauseFlag && GameScreen.hasDialog ? 0 : 1)
							& (!GameHelper.isPaused() ? 1 : 0) & 1) != 0;
			if (GameScreen.menuMode == 2) {
				GameScreen.anchorX = x + (objectsButtonWidth >> 1);
				GameScreen.anchorY = iconY;
			}
			if (objectsEnabled)
				Fonts.registerHitZone(x, panelY, objectsButtonWidth, 21, 2);
			else
				objectsHighlighted = false;
			Canvas2.drawPanel(-1024, -1023, x, panelY, objectsButtonWidth,
					objectsHighlighted);

			Canvas2.drawImage(12, x
					+ (objectsButtonWidth + objectsTextWidth >> 1), iconY, Graphics.VCENTER | Graphics.HCENTER, 0);
			GameScreen.screenGraphics.setColor(0xffffff);
			Canvas2.drawText(1024, objectsText, x + 2,
					iconY - (getFontHeight(1024) >> 1), Graphics.TOP | Graphics.LEFT);
		}
		// The close button is left out while a dialog other than menu 2 is showing, or while the
		// item bar is open.
		if (!GameScreen.pauseFlag && GameScreen.hasDialog
				&& (GameScreen.hasSelection
						&& GameScreen.menuStackTop >= 0 ? GameScreen.menuStack[GameScreen.menuStackTop] : 0) != 2
				|| GameScreen.menuMode == 0 && GameScreen.menuVisible)
			return;
		int closeIcon = 11;
		// Icon 0 replaces icon 11 whenever there is something to close: a list, the popup, or a
		// close-up.
		if (GameScreen.menuMode == 1
				|| GameScreen.menuMode == 2
				|| GameScreen.menuAction == 6)
			closeIcon = 0;
		if (Fonts.isCloseUpOpen())
			closeIcon = 0;
		Fonts.registerHitZone(157, panelY, 20, 20, 3);
		Canvas2.drawPanel(-1022, -1021,
				160, panelY, 14, false | (GameScreen.menuAction == 3 && !GameHelper.isPaused()));
		Canvas2.drawImage(closeIcon, 167,
				panelY + 10, Graphics.VCENTER | Graphics.HCENTER, 0);
	}

	public static void loadInventory() {
		byte[] record = GameUtil
				.readRecord("nciInv");
		if (record == null)
			return;
		try {
			GameScreen.fallbackReader = Fonts
					.openReader(record);
			GameScreen.fallbackReader.position += 4;
			// The record is an int count followed by that many values. In each group of five,
			// fields 0 and 1 are signed bytes and fields 2 to 4 are ints, so a count of 10 holds
			// two records.
			int count = GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 4) ? -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
									| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;
			for (int j = 0; j < count; j++)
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
		} catch (Exception e) {
			return;
		}

	}
	public static boolean updateInventoryEntry(int itemId, int state) {
		boolean syncLinks = false;
		if (state == 1) {
			GameUtil.showItemPopup(itemId, true);
			// Field 1 holds the item state in its low five bits. When bit 5 is set, the popup is
			// shown but the item is not moved.
			if ((GameScreen.inventory[findIndex(
					GameScreen.inventory, 5, itemId)
					* 5 + 1] >> 5 & 1) != 0)
				return false;
			syncLinks = true;
		}
		return GameUtil
				.moveEntryToFront(
						GameScreen.inventory,
						5, itemId, state, syncLinks);
	}
	/**
	 * Scans backward from the record before before and returns the nearest whose state bits equal
	 * 1, or -1 if none does.
	 */
	public static int findPreviousHeldItem(int before, int ignoredState) {
		for (int k = before - 1; k >= 0; k--)
			if ((GameScreen.inventory[1 + k * 5] & 0x1f) == 1)
				return k;
		return -1;
	}
	public static void loadEvidence() {
		byte[] record = GameUtil
				.readRecord("nciEvi");
		if (record == null)
			return;
		try {
			GameScreen.fallbackReader = Fonts
					.openReader(record);
			GameScreen.fallbackReader.position += 4;
			// Evidence is stored in groups of three: two signed bytes and one int. The array is
			// replaced only if its length changes.
			int count = GameScreen.fallbackReader.position > GameScreen.fallbackReader.limit
					&& !GameUtil.spend(
							GameScreen.fallbackReader, 4) ? -1
							: GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 4] << 24
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 3] & 0xFF) << 16
									| (GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 2] & 0xFF) << 8
									| GameScreen.fallbackReader.data[GameScreen.fallbackReader.position - 1] & 0xFF;
			if (GameScreen.evidence.length != count) {
				GameScreen.evidence = null;
				GameScreen.evidence = new int[count];
			}
			for (int j = 0; j < count; j++)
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
		} catch (Exception e) {
			return;
		}

	}
	public static int countEvidence(int state) {
		return Canvas2.countRowsWithState(GameScreen.evidence,
				3, state);
	}
	/**
	 * Field 1 of the three-int evidence row holds its state. For example, row 2 reads evidence[7].
	 */
	public static int getEvidenceState(int row, int ignored) {
		return GameScreen.evidence[row * 3 + 1];
	}
	public static void buildLeadLines(int lineWidth) {
		// The width is kept so setLeadState can rebuild the lines at the same width.
		GameScreen.leadLinesWidth = lineWidth;
		GameHelper
				.clearArray(GameScreen.leadLines);
		GameScreen.leadLines = null;
		GameScreen.leadLines = GameHelper.buildTextLines(
				lineWidth, GameScreen.leadTable, GameScreen.leadStride, 2, 1);
	}
	public static boolean setLeadState(int key, int state) {
		boolean moved = GameUtil.moveEntryToFront(GameScreen.leadTable,
				GameScreen.leadStride, key, state, true);
		if (moved && GameScreen.leadLinesWidth != -1) {
			// The loop waits until painting ends, so the lines are not replaced while the painter
			// is reading them.
			while (Fonts.isPainting())
				;
			buildLeadLines(GameScreen.leadLinesWidth);
		}
		return moved;
	}
	/**
	 * Walks the tagged int block from index 2. Each tag handler returns the next index. An unknown
	 * tag does not advance pos and would loop forever.
	 */
	public static int parseBlock(int[] block, int ignored) {
		// block[1] is the script id, and tags start at index 2.
		GameScreen.scriptId = block[1];
		int pos = 2;
		do
			switch (block[pos]) {

			case -16777216:
				pos = Canvas2.skipBlock(block, pos);
				break;

			case -16777171:
				// For a tag at pos 10 with values at 11 to 13 and the end tag at 14, length is 3
				// and pos moves to 15. The first end-tag check is at pos + 2, so at least one
				// value is assumed.
				int length = 0;
				int end = pos + 1;
				do {
					length++;
					end++;
				} while (block[end] != -16777170);
				GameScreen.inventory = null;
				GameScreen.inventory = new int[length];
				System.arraycopy(block, pos + 1, GameScreen.inventory, 0, length);
				pos = end + 1;
				break;

			case -16776995:
				pos++;
				break;

			case -16776960:
				pos = GameUtil.parseShapes(block, pos);
				break;
			}
		while (pos < block.length);
		// The result is always -100, which startEpisode compares against the result of loadScene
		// rather than this one.
		return -100;
	}
	public static void clearLevel() {
		// Scene mode 2 frees its tables and icon 25, and mode 4 frees its choices. The shared
		// text, leads, evidence and shapes 100 to 198 are freed in every mode.
		switch (GameScreen.screenMode) {
		case 2:
			Canvas2.releaseBackground();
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

		case 4:
			GameScreen.choiceData = null;
			Fonts.unloadSection(5);
			break;
		}
		GameHelper.clearArray(GameScreen.menuLines);
		GameScreen.menuLines = null;
		GameScreen.menuItems = null;
		GameScreen.scriptRunning = false;
		GameUtil.clearTiles(13);
		Fonts.unloadSection(17);
		if (GameScreen.sceneScreens != null) {
			// The tiles of each screen used by the scene are found through the layer table and
			// cleared.
			int[] screenTiles = GameHelper
					.readInts(Fonts.getRecordLayer(65543),
							65543, null);
			for (int i = 0; i < GameScreen.sceneScreens.length; i++)
				GameUtil.clearTiles(
						screenTiles[GameScreen.sceneScreens[i]]);

			GameScreen.sceneScreens = null;
		}
		Canvas2.releaseBackground();
		GameScreen.leadTable = null;
		GameHelper.clearArray(GameScreen.leadLines);
		GameScreen.leadLines = null;
		GameScreen.evidence = null;
		GameHelper.clearArray(GameScreen.evidenceLines);
		GameScreen.evidenceLines = null;
		GameHelper.clearArray(GameScreen.itemNameLines);
		GameScreen.itemNameLines = null;
		GameHelper.clearArray(GameScreen.itemDescLines);
		GameScreen.itemDescLines = null;
		removeShapes(100, 199);
		GameScreen.screenMode = 0;
	}
	/**
	 * Wraps twice: first to count the lines, then with that count as the limit. The passed maxLines is
	 * ignored.
	 */
	public static String[] wrapText(String text, int width, int maxLines) {
		maxLines = Canvas2.layoutLines(text, width,
				1024, -1).length;
		return Canvas2.layoutLines(text, width, 1024, maxLines);
	}

	public static void drawButton(int style, int x, int y, int width, int height, boolean withTail,
			boolean tailLeft, int tabWidth) {
		// Style -2046 selects one fill colour, and any other style selects the other. The outline
		// is white.
		GameScreen.screenGraphics.setColor(style == -2046 ? 8958209
				: 138066);
		GameScreen.screenGraphics.fillRect(x, y, width, height);
		GameScreen.screenGraphics.setColor(0xffffff);
		if (tabWidth == 0 && !withTail)
			GameScreen.screenGraphics.drawRect(x, y,
					width - 1, height - 1);
		else {
			GameScreen.screenGraphics.fillRect(x, y, 1, height);
			GameScreen.screenGraphics.fillRect((x + width) - 1, y,
					1, height);
			// With a tail the horizontal edge is drawn at the top, and otherwise at the bottom.
			// The tail case adds its own bottom edge below.
			GameScreen.screenGraphics.fillRect(x, y + (withTail ? 0 : height - 1), width,
					1);
			if (tabWidth != 0) {
				if (tabWidth < 0) {
					tabWidth = -tabWidth;
					x += tabWidth;
				}
				// A positive tabWidth leaves a gap at the right end of the top edge, and a
				// negative one leaves it at the left, where a tab joins the box.
				GameScreen.screenGraphics.fillRect(x, y, (width - tabWidth) + 1, 1);
				return;
			}
			int tailX = Canvas2.bubbleTailX(tailLeft);
			// The tail is drawn only if its 8-pixel base stays at least 5 pixels from both sides.
			// Otherwise a plain bottom edge is used.
			boolean tailFits = tailX >= x + 5 && tailX + 8 < (x + width) - 5;
			int bottomY = y + (height - 1);
			if (!tailFits) {
				GameScreen.screenGraphics.fillRect(x, bottomY, width, 1);
				return;
			}
			// bottom edge with a small notch pointing down at the caret position
			GameScreen.screenGraphics.fillRect(x, bottomY, tailX - x,
					1);
			GameScreen.screenGraphics.setColor(style == -2046 ? 8958209
					: 138066);
			Fonts.fillTriangle(tailX, bottomY, tailX
					+ 4, bottomY + 8, tailX + 8, bottomY);
			GameScreen.screenGraphics.setColor(0xffffff);
			GameScreen.screenGraphics.drawLine(tailX, bottomY,
					tailX + 4, bottomY + 8);
			GameScreen.screenGraphics.drawLine(tailX
					+ 4, bottomY + 8, tailX + 8, bottomY);
			GameScreen.screenGraphics.fillRect(tailX
					+ 8, bottomY, (x + width) - (tailX + 8), 1);
		}
	}

	public static void drawSimpleButton(int ignoredStyle, int x, int y, int width, int height) {
		drawButton(-2048, x, y, width, height, false, false, 0);
	}
	/**
	 * Removes entries first to end-1. The upper bound is exclusive.
	 */
	public static void removeShapes(int first, int end) {
		for (int k = first; k < end; k++)
			removeShape(k);
	}
	/**
	 * Removes section sectionId from shapeData. shapeIndex holds id and start pairs, and each section
	 * ends with -16776957.
	 */
	private static void removeShape(int sectionId) {
		int start = -1;
		int pairIndex = -1;
		int nextPair = -1;
		// Index pairs are searched linearly, and an id not found leaves everything unchanged.
		for (int i = 0; i < GameScreen.shapeIndexLength; i += 2)
			if (GameScreen.shapeIndex[i] == sectionId) {
				start = GameScreen.shapeIndex[i + 1];
				pairIndex = i;
				nextPair = i + 2;
				break;
			}

		if (start == -1)
			return;
		int end;
		// The terminator belongs to the section, so end points just past it.
		for (end = start; GameScreen.shapeData[end] != -16776957; end++)
			;
		end++;
		int removedLength;
		if ((removedLength = end - start) == GameScreen.shapeDataLength) {
			GameScreen.shapeData = null;
			GameScreen.shapeIndex = null;
			GameScreen.shapeIndex = null;
			GameScreen.shapeData = null;
			GameScreen.shapeDataLength = 0;
			GameScreen.shapeIndexLength = 0;
			return;
		}
		// For example, removing a five-int section at 0 from data holding a three-int section at 5
		// leaves that section starting at 0.
		int[] newData = new int[GameScreen.shapeDataLength - removedLength];
		System.arraycopy(GameScreen.shapeData, 0, newData, 0, start);
		System.arraycopy(GameScreen.shapeData, end, newData, start, (GameScreen.shapeDataLength - removedLength)
				- start);
		GameScreen.shapeData = null;
		GameScreen.shapeData = new int[GameScreen.shapeDataLength - removedLength];
		System.arraycopy(newData, 0, GameScreen.shapeData, 0, GameScreen.shapeDataLength - removedLength);
		// Only sections after the removed one move back by its length. Earlier starts stay the
		// same.
		for (int pair = nextPair; pair < GameScreen.shapeIndexLength; pair += 2)
			GameScreen.shapeIndex[pair + 1] -= removedLength;

		// The removed id and start pair is cut out, and later pairs move up by one pair.
		int[] newIndex = new int[GameScreen.shapeIndexLength - 2];
		System.arraycopy(GameScreen.shapeIndex, 0, newIndex, 0, pairIndex);
		System.arraycopy(GameScreen.shapeIndex, nextPair, newIndex, pairIndex, GameScreen.shapeIndexLength
				- 2 - pairIndex);
		GameScreen.shapeIndex = null;
		GameScreen.shapeIndex = new int[GameScreen.shapeIndexLength - 2];
		System.arraycopy(newIndex, 0, GameScreen.shapeIndex, 0, GameScreen.shapeIndexLength - 2);
		GameScreen.shapeDataLength -= removedLength;
		GameScreen.shapeIndexLength -= 2;
	}

}
