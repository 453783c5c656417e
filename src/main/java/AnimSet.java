/*
 * Loads a packed sprite bank from bytes into module, frame and animation tables, then draws
 * frames. Rectangle modules are drawn directly. Image modules are unpacked from 4-bit pixels,
 * wrapped into an indexed PNG in a static buffer, decoded with Image.createImage and cached per
 * palette and transform. The same bank serves as a bitmap font: characters are remapped to frame
 * indices and measured from per-frame bounds, and drawBytes wraps text by pointing the static
 * rangeStart/rangeEnd window, which drawString and measureString read, at one line at a time
 * before resetting it to -1. Static helpers add 12-bit fixed-point vector math, a square root and
 * an angle function over GameScreen's tables. The remaining static methods drive game flow on
 * GameScreen's shared fields: updateLevel runs one load step per call until loadStepCount, and
 * each screen method takes m 0 to set up, 1 to update, 2 to draw and, in some, 3 to store its menu
 * position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every instance shares the static text window, the break table and the PNG buffers, so a window
 * set by drawBytes applies to any instance's drawString until drawBytes puts it back to -1.
 */
final class AnimSet {
	/**
	 * Width in pixels of the widest line found by the last measureString call on any instance;
	 * drawString reads it right after measuring to shift x for anchor bit 8 (whole width) or bit 1
	 * (half).
	 */
	public static int maxWidth;

	/**
	 * Vertical extent from the last measureString: the height byte of module 0 plus spacing and
	 * frame 0's line height for each '|'. drawString adds all of it (anchor bit 0x10) or half (bit
	 * 2) to the top.
	 */
	public static int totalWidth;

	private int cachedIndex = -1;

	// Character range drawn by drawString; -1 means the whole string.
	private static int rangeStart = -1;
	private static int rangeEnd = -1;

	/**
	 * Extra pixels between text lines; drawString and drawBytes both add it to the line height,
	 * and screenAbout raises it to 3 around one call and then sets it back to 1.
	 */
	private int spacing = 1;
	/**
	 * Break table filled by drawBytes: each entry is the index just before a line's first
	 * character (-1 for the text start, otherwise the '|' or the wrapping space), and the last
	 * entry is the text length. With 15 slots, one call can record 14 breaks at or after
	 * firstLine.
	 */
	private static int[] lineBreaks = new int[15];
	/**
	 * Fixed pieces of the PNG that drawSprite assembles: the signature, the chunk type tags passed
	 * to beginChunk, the five header bytes written after width and height, a complete end chunk
	 * with its CRC, and three bytes written ahead of the stored deflate block.
	 */
	private static byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static byte[] ihdrType = { 73, 72, 68, 82 };
	private static byte[] plteType = { 80, 76, 84, 69 };
	private static byte[] trnsType = { 116, 82, 78, 83 };
	private static byte[] idatType = { 73, 68, 65, 84 };
	private static byte[] ihdrScales = { 8, 3, 0, 0, 0 };
	private static byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	private static byte[] zlibHeader = { 120, -100, 1 };
	/**
	 * CRC-32 lookup table, filled once by the static block and used by endChunk for every chunk.
	 */
	private static int[] crcTable = new int[256];
	/**
	 * Scratch area where drawSprite assembles one whole PNG before Image.createImage reads it.
	 * outPos is the write cursor, and chunkStart marks the type field of the open chunk so that
	 * endChunk knows where the CRC starts.
	 */
	private static byte[] outBuf = new byte[2048];
	private static int outPos;
	private static int chunkStart;
	/**
	 * One palette index per byte, filled by decodeModule and shared by all instances, so its
	 * contents hold only until the next decode.
	 */
	private static byte[] pixelBuf;

	/**
	 * Header bits read by load: 1 modules present, 2 modules carry x and y bytes, 0x100 frames
	 * present, 0x400 six-byte frame-module entries, 0x1000 frame bounds absent, 0x2000 collision
	 * boxes present, 0x10000 animations present.
	 */
	private int flags;
	/**
	 * Only the value 17476 makes load fill the palette colours; with any other value each palette
	 * stays an array of zeros.
	 */
	private short paletteFormat;
	private int moduleCount;
	/**
	 * Per-module tables. For a rectangle module the width slot holds its 255 or 254 marker, and
	 * the height slot holds the rectangle's index into rectWidths, rectHeights and rectColors.
	 */
	private byte[] moduleX;
	private byte[] moduleY;
	private byte[] moduleWidths;
	private byte[] moduleHeights;
	/**
	 * Rectangle data, allocated with 150 entries when the first rectangle module is read;
	 * rectCount is the next free index.
	 */
	private byte[] rectWidths;
	private byte[] rectHeights;
	private int[] rectColors;
	private int rectCount;
	/**
	 * For each frame, the number of frame-module entries it uses and the index of its first entry
	 * in frameModules.
	 */
	private short[] frameModuleCounts;
	private short[] frameModuleOffsets;
	/**
	 * Four bytes per frame. The text code reads byte 0 as a signed advance offset, byte 2 as the
	 * glyph width, and frame 0's byte 3 as the line height.
	 */
	private byte[] frameBounds;
	private byte[] frameCollisions;
	private int frameModuleTotal;
	/**
	 * Frame-module entries. Each is four bytes (module, x, y, flags) or, with header flag 0x400,
	 * six bytes (module, 16-bit little-endian x, 16-bit little-endian y, flags).
	 */
	private byte[] frameModules;
	/**
	 * Animation tables: per animation a frame count and a first index, with five bytes per
	 * animation frame in animFrames. The offsets and frame bytes are public so that other classes
	 * can read them.
	 */
	private short[] animFrameCounts;
	public short[] animFrameOffsets;
	private int animFrameTotal;
	public byte[] animFrames;
	/**
	 * Number of palettes; setPalette accepts 0 to paletteCount - 1, and the image cache has one
	 * slot per palette.
	 */
	public int paletteCount;
	private int[][] palettes;
	/**
	 * Palette used by decodeModule and as the first image cache index. drawString's '^' escape
	 * also writes it, and the new value stays after the call returns.
	 */
	private int currentPalette;
	/**
	 * Set when any colour's alpha nibble is below 0xF; it makes drawSprite add a transparency
	 * chunk to every PNG it builds.
	 */
	private boolean hasAlpha;
	/**
	 * decodeModule unpacks pixels only when this is 5632 (two 4-bit indices per byte).
	 */
	private short pixelFormat;
	/**
	 * All module pixel data stored back to back. imageOffsets gives each module's start and is
	 * read as unsigned 16-bit, so starts up to 65535 are addressed correctly.
	 */
	private byte[] imageData;
	private short[] imageOffsets;
	/**
	 * Built images keyed by palette, module and four-bit transform. drawSprite fills it lazily, so
	 * a new palette or transform costs one PNG build per module the first time it is drawn.
	 */
	private Image[][][] imageCache;
	/**
	 * 255 draws every frame-module entry; any other value draws only entries whose flags byte
	 * shares a bit with it.
	 */
	private int layerMask = 255;

	static {
		byte[] iendType = { 73, 69, 78, 68 };
		byte[] ihdrTemplate = { 8, 6, 0, 0, 0 };
		// Reflected CRC-32 table with polynomial 0xedb88320: each entry is its index shifted right
		// eight times, XORing in the polynomial whenever the bit shifted out is 1.
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; k > 0; --k) {
				if ((c & 1) == 1)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[n] = c;
		}
		pixelBuf = new byte[2048];
	}

	final void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/**
	 * Walks the same characters drawString would draw, summing glyph width plus offset per line
	 * and keeping the largest sum; '|' starts a new line and grows totalWidth. Example: for "AB|C"
	 * the result is the wider of A+B (A's offset counted twice as the first character) and C
	 * alone.
	 */
	public final int measureString(String text) {
		maxWidth = 0;
		totalWidth = moduleHeights[0] & 0xff;
		int lineWidth = 0;
		// When drawBytes has set a window, only that one line is measured; -1 means the whole
		// string.
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : text.length();
		for (int pos = start; pos < end; pos++) {
			int ch;
			int advance;
			// A space advances by frame 0's width and adds no offset.
			if ((ch = text.charAt(pos)) == 32) {
				advance = glyphWidth(0);
			} else {
				if (ch == 124) {
					if (lineWidth > maxWidth) {
						maxWidth = lineWidth;
					}
					lineWidth = 0;
					totalWidth += spacing + lineHeight(0);
					continue;
				}
				// '^' and '~' consume themselves and the following marker character without adding
				// width.
				if (ch == 94 || ch == 126) {
					pos++;
					continue;
				}
				// Maps the character code to a frame index. Codes from 191 up subtract 120 (233
				// becomes 113), 169 becomes 70, 161 becomes 115, 'a' to 'n' go through the table
				// below, other codes from 97 to 190 stay as they are, and codes 33 to 96 subtract
				// 32 ('A' 65 becomes 33).
				if (ch >= 191) {
					ch -= 120;
				} else if (ch == 169) {
					ch -= 99;
				} else if (ch == 161) {
					ch -= 46;
				} else if (ch >= 97) {
					switch (ch) {
					case 97: ch = 106; break;
					case 98: ch = 109; break;
					case 99: ch = 107; break;
					case 100: ch = 113; break;
					case 101: ch = 114; break;
					case 102: ch = 112; break;
					case 103: ch = 108; break;
					case 104: ch = 110; break;
					case 105: ch = 111; break;
					case 106: ch = 121; break;
					case 107: ch = 120; break;
					case 108: ch = 94; break;
					case 109: ch = 122; break;
					case 110: ch = 100; break;
					default: break;
					}
				} else if (ch > 32) {
					ch -= 32;
				}
				// The first character of the window counts its offset twice; every later character
				// counts it once, like the pen step in drawString.
				advance = glyphWidth(ch) + (pos == start ? glyphOffset(ch) << 1 : glyphOffset(ch));
			}
			lineWidth += advance;
		}
		if (lineWidth > maxWidth) {
			maxWidth = lineWidth;
		}
		return maxWidth;
	}

	/**
	 * Pen advance for one raw character, using the same glyph mapping as measureString. Returns
	 * frame 0's width for a space and 0 for '|', '~' and '^'. drawBytes and measure add it per
	 * character; because they skip the character after '^' or '~' with pos++, marker characters
	 * never add width.
	 */
	private int charAdvance(int ch) {
		if (ch == 32) {
			return glyphWidth(0);
		}
		if (ch != 124 && ch != 126 && ch != 94) {
			if (ch >= 191) {
				ch -= 120;
			} else if (ch == 169) {
				ch -= 99;
			} else if (ch == 161) {
				ch -= 46;
			} else if (ch >= 97) {
				switch (ch) {
				case 97: ch = 106; break;
				case 98: ch = 109; break;
				case 99: ch = 107; break;
				case 100: ch = 113; break;
				case 101: ch = 114; break;
				case 102: ch = 112; break;
				case 103: ch = 108; break;
				case 104: ch = 110; break;
				case 105: ch = 111; break;
				case 106: ch = 121; break;
				case 107: ch = 120; break;
				case 108: ch = 94; break;
				case 109: ch = 122; break;
				case 110: ch = 100; break;
				default: break;
				}
			} else if (ch > 32) {
				ch -= 32;
			}
			return glyphWidth(ch) + glyphOffset(ch);
		}
		return 0;
	}

	/**
	 * Converts the byte text with GameScreen.toText and then draws it exactly like drawString.
	 */
	public final void drawText(Graphics graphics, byte[] text, int x, int y, int anchor) {
		drawString(graphics, GameScreen.toText(text), x, y, anchor);
	}

	/**
	 * Draws each mapped character as sprite frame ch at a pen that advances by glyph width plus
	 * offset. Anchor bits 1, 2, 8 and 0x10 first call measureString and shift the start. Example:
	 * anchor 3 with a 40-pixel line at x 64 starts the pen at 44 and moves the top down by half of
	 * totalWidth.
	 */
	public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		// The top starts above y by byte 2 of frameModules, which is the y offset of the first
		// frame-module entry in the four-byte layout.
		int top = y - frameModules[2];
		if ((anchor & 0x1b) != 0) {
			measureString(text);
			if ((anchor & 8) != 0) {
				x -= maxWidth;
			} else if ((anchor & 1) != 0) {
				x -= maxWidth >> 1;
			}
			if ((anchor & 0x10) != 0) {
				top += totalWidth;
			} else if ((anchor & 2) != 0) {
				top += totalWidth >> 1;
			}
		}
		int penX = x;
		int penY = top;
		// Uses the same window as measureString, so measuring and drawing see the same characters.
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : text.length();
		for (int pos = start; pos < end; pos++) {
			int ch;
			if ((ch = text.charAt(pos)) == 32) {
				penX += glyphWidth(0);
			} else if (ch == 124) {
				penX = x;
				penY += spacing + lineHeight(0);
			} else if (ch == 94) {
				// '^' followed by a digit selects the palette
				pos++;
				currentPalette = text.charAt(pos) - 48;
			} else if (ch == 126) {
				// '~' and its marker character are consumed without drawing.
				pos++;
			} else {
				if (ch >= 191) {
					ch -= 120;
				} else if (ch == 169) {
					ch -= 99;
				} else if (ch == 161) {
					ch -= 46;
				} else if (ch >= 97) {
					switch (ch) {
					case 97: ch = 106; break;
					case 98: ch = 109; break;
					case 99: ch = 107; break;
					case 100: ch = 113; break;
					case 101: ch = 114; break;
					case 102: ch = 112; break;
					case 103: ch = 108; break;
					case 104: ch = 110; break;
					case 105: ch = 111; break;
					case 106: ch = 121; break;
					case 107: ch = 120; break;
					case 108: ch = 94; break;
					case 109: ch = 122; break;
					case 110: ch = 100; break;
					default: break;
					}
				} else if (ch > 32) {
					ch -= 32;
				}
				// The mapped glyph index is used directly as the frame index, so the font's frames
				// must be stored in that mapped order.
				drawSprite(graphics, ch, penX, penY, 0, 0, 0);
				penX += glyphWidth(ch) + glyphOffset(ch);
			}
		}
	}

	/**
	 * Delegates with firstLine 0, maxLines 9999, width 9999 and anchor 3. Lines therefore break
	 * only at '|', unless a '~' marker lowers the wrap width to 97.
	 */
	public final int drawWrapped(Graphics graphics, String text, int x, int y, int anchor) {
		return drawBytes(graphics, text, x, y, 3, 0, 9999, 9999);
	}

	/**
	 * Same as drawWrapped, but wraps at width pixels and keeps the caller's anchor.
	 */
	public final int drawWrappedWidth(Graphics graphics, String text, int x, int y, int anchor, int width) {
		return drawBytes(graphics, text, x, y, anchor, 0, 9999, width);
	}

	/**
	 * Converts the bytes with GameScreen.toText and draws them at x 64 with anchor 3 and no width
	 * limit; the level and map screens draw their titles this way.
	 */
	public final int wrapWidth(Graphics graphics, byte[] text, int x, int y, int anchor) {
		return drawBytes(graphics, GameScreen.toText(text), 64, y, 3, 0, 9999, 9999);
	}

	/**
	 * Byte-text form of drawWrappedWidth.
	 */
	public final int drawWrappedText(Graphics graphics, byte[] text, int x, int y, int anchor, int width) {
		return drawBytes(graphics, GameScreen.toText(text), x, y, anchor, 0, 9999, width);
	}

	/**
	 * Lays out text in two passes. The first pass counts lines, wrapping at the last space once
	 * the running width passes width, and records each break from firstLine on in lineBreaks. The
	 * second pass draws up to maxLines lines from firstLine by pointing the static window at each
	 * line and calling drawString. With graphics null it only measures and returns the total
	 * height; otherwise it returns the index of the last line drawn, or 0 if none.
	 */
	public final int drawBytes(Graphics graphics, String text, int x, int y, int anchor, int firstLine, int maxLines,
			int width) {
		int line = 0;
		int length = text.length();
		int lineWidth = 0;
		int lastSpace = 0;
		int widthAtSpace = 0;
		int breakCount = 0;
		if (firstLine <= 0) {
			lineBreaks[breakCount++] = -1;
		}
		for (int pos = 0; pos < length; pos++) {
			char ch;
			if ((ch = text.charAt(pos)) == '|') {
				// Every '|' ends a line; breaks before firstLine are counted but not stored.
				if (++line >= firstLine) {
					lineBreaks[breakCount++] = pos;
				}
				lineWidth = 0;
			} else {
				lineWidth += charAdvance(ch);
				if (ch == ' ') {
					lastSpace = pos;
					widthAtSpace = lineWidth;
				} else if (ch == '^') {
					pos++;
				} else if (ch == '~') {
					if (line > firstLine) {
						maxLines = maxLines < line - firstLine ? maxLines : line - firstLine;
						break;
					}
					pos++;
					char marker;
					if ((marker = text.charAt(pos)) == '0' || marker == 'A' || marker == 'B'
							|| marker > '0' && marker < '9') {
						width = 97;
					}
				}
				// On overflow the line breaks at the last space. The width up to and including
				// that space stays with the previous line, so the new line carries only what
				// follows it. Example: width 100, running width 104, widthAtSpace 60: the new line
				// starts at 44.
				if (lineWidth > width) {
					if (++line >= firstLine) {
						lineBreaks[breakCount++] = lastSpace;
					}
					lineWidth -= widthAtSpace;
				}
			}
		}
		// Clamp maxLines so the drawing loop never asks for lines past the end; at this point line
		// still holds the index of the last line.
		if (line - firstLine + 1 < maxLines) {
			maxLines = line - firstLine + 1;
		}
		// line becomes the line count, and the sentinel break at the text length closes the last
		// line.
		line++;
		lineBreaks[breakCount] = length;
		// Line step here uses module 0's height byte, while drawString's '|' uses frame 0's
		// bounds.
		int lineStep = spacing + (moduleHeights[0] & 0xff);
		// Measuring mode returns the height of all lines with spacing between them. Example: 3
		// lines with module 0 height 10 and spacing 1 give 11 * 3 - 1 = 32.
		if (graphics == null) {
			return lineStep * line - spacing;
		}
		// Bit 0x20 moves the start up by one line step per drawn line after the first, so the last
		// drawn line sits at y; bit 2 moves it half as far, centring the block on y.
		if ((anchor & 0x20) != 0) {
			y -= lineStep * ((line < maxLines ? line : maxLines) - 1);
		} else if ((anchor & 2) != 0) {
			y -= lineStep * ((line < maxLines ? line : maxLines) - 1) >> 1;
		}
		int lineY = y;
		int lastLine = 0;
		int breakIdx = 0;
		// Each line's window runs from just after its break (past the '|' or space) up to the next
		// break.
		for (int l = firstLine; l < firstLine + maxLines && l < line; l++) {
			rangeStart = lineBreaks[breakIdx] + 1;
			rangeEnd = lineBreaks[++breakIdx];
			// drawString applies the anchor to each line separately, so every line is aligned on
			// its own width.
			drawString(graphics, text, x, lineY, anchor);
			lineY += lineStep;
			lastLine = l;
		}
		// Reset so that later measureString and drawString calls cover whole strings again.
		rangeStart = -1;
		rangeEnd = -1;
		return lastLine;
	}

	// Splits text into pages of (start line, palette, line count) triples; returns the page count.
	public final int measure(String text, int width, int linesPerPage, int[] pages, boolean merge) {
		// pages receives three ints per page: the line the page starts on, its marker value, and a
		// third value set to 3. linesPerPage counts lines per page, including wrapped ones, and
		// width is the wrap width in pixels.
		int lineWidth = 0;
		int widthAtSpace = 0;
		int pageLines = 0;
		int pageCount = 0;
		if (text.charAt(0) != '~') {
			pages[0] = 0;
			pages[1] = 99;
			pages[2] = 3;
			pageCount++;
		}
		int line = 0;
		int length = text.length();
		for (int pos = 0; pos < length; pos++) {
			char ch;
			if ((ch = text.charAt(pos)) == '|') {
				// The break is left uncounted only when the page already has linesPerPage - 1
				// lines and the '|' is last or followed by '~'. In that case the coming marker,
				// not this break, starts the next page.
				if (pos + 1 < length && text.charAt(pos + 1) != '~' || pageLines != linesPerPage - 1) {
					pageLines++;
				}
				line++;
				lineWidth = 0;
			} else {
				lineWidth += charAdvance(ch);
				if (ch == ' ') {
					widthAtSpace = lineWidth;
				} else if (ch == '^') {
					pos++;
				} else if (ch == '~') {
					// '~' followed by a marker starts a page on the next line and stores marker -
					// 48 as its value, so '3' gives 3.
					line++;
					pages[pageCount * 3] = line;
					pages[pageCount * 3 + 2] = 3;
					char marker = text.charAt(pos + 1);
					pages[pageCount * 3 + 1] = marker - 48;
					// A marker other than '~' whose value is below 12, such as any digit, switches
					// the wrap width to 97 for the rest of the text.
					if (marker != '~') {
						if (pages[pageCount * 3 + 1] == 0) {
							width = 97;
						} else if (pages[pageCount * 3 + 1] < 12) {
							width = 97;
						}
					}
					pageLines = 0;
					pageCount++;
					lineWidth = 0;
					// Skips the marker and, together with the loop's own step, the character after
					// it: the closing '|' of a sequence like "|~0|" as built in screenMap.
					pos += 2;
				}
				// Wraps at the last space as drawBytes does; a wrapped line counts toward the
				// page.
				if (lineWidth > width) {
					line++;
					pageLines++;
					lineWidth -= widthAtSpace;
				}
			}
			// A full page opens the next one at the current line and inherits the previous page's
			// marker, or 99 if there is none.
			if (pageLines == linesPerPage) {
				pages[pageCount * 3] = line;
				pages[pageCount * 3 + 1] = pageCount > 0 ? pages[3 * (pageCount - 1) + 1] : 99;
				pages[pageCount * 3 + 2] = 3;
				pageLines = 0;
				pageCount++;
			}
		}
		// A page with the same marker as the one before it is pulled back one line when it is the
		// final page and starts on the very last line, or when the next page begins within two
		// lines of it. The previous page's third value then drops by one.
		if (merge) {
			for (int p = 1; p < pageCount; p++) {
				if (pages[p * 3 + 1] == pages[3 * (p - 1) + 1]) {
					if (p == pageCount - 1) {
						if (pages[p * 3] == line) {
							pages[p * 3]--;
							pages[3 * (p - 1) + 2]--;
						}
					} else if (pages[3 * (p + 1)] - pages[p * 3] <= 2) {
						pages[p * 3]--;
						pages[3 * (p - 1) + 2]--;
					}
				}
			}
		}
		return pageCount;
	}

	/**
	 * Signed byte 0 of the glyph's frame bounds, added to each advance.
	 */
	private int glyphOffset(int ch) {
		return frameBounds[ch << 2];
	}

	/**
	 * Unsigned byte 2 of the glyph's frame bounds.
	 */
	private int glyphWidth(int ch) {
		return frameBounds[(ch << 2) + 2] & 0xff;
	}

	/**
	 * Byte 3 of frame 0 whatever ch is, so every line has the same height.
	 */
	private int lineHeight(int ch) {
		return frameBounds[3] & 0xff;
	}

	/**
	 * Appends at outPos and advances it; every PNG write goes through outPos.
	 */
	private static void writeBytes(byte[] bytes) {
		System.arraycopy(bytes, 0, outBuf, outPos, bytes.length);
		outPos += bytes.length;
	}

	/**
	 * Big-endian, the byte order PNG uses for lengths, sizes and CRCs.
	 */
	private static void writeInt(int value) {
		outBuf[outPos++] = (byte) (value >>> 24);
		outBuf[outPos++] = (byte) (value >> 16);
		outBuf[outPos++] = (byte) (value >> 8);
		outBuf[outPos++] = (byte) value;
	}

	/**
	 * Writes the length, then sets chunkStart at the type field, so the CRC written by endChunk
	 * covers type and data but not the length. Because the length goes out first, callers must
	 * then write exactly that many data bytes.
	 */
	private static void beginChunk(byte[] type, int length) {
		writeInt(length);
		chunkStart = outPos;
		writeBytes(type);
	}

	// Appends the CRC32 of the chunk started by beginChunk.
	private static void endChunk() {
		// CRC runs over everything from the type field to the current write position, starting
		// from all ones and complemented at the end.
		int count = outPos - chunkStart;
		int pos = chunkStart;
		int crc = -1;
		while (count-- != 0) {
			crc = crcTable[(crc ^ outBuf[pos++]) & 0xff] ^ crc >>> 8;
		}
		writeInt(~crc);
	}

	/**
	 * Parses the bank from offset 0 of data.
	 */
	public AnimSet(byte[] data, int unused1, int unused2) {
		load(data, 0);
	}

	/**
	 * Reads the little-endian bank format section by section as the header flags allow: modules,
	 * then frames, then animations, then palettes and pixel data. Short or malformed input raises
	 * an exception that the catch turns into a silent return, leaving whatever tables were already
	 * filled.
	 */
	private void load(byte[] data, int pos) {
		try {
			// The first 16-bit value must be 991, or nothing is loaded and every table stays null.
			short magic = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if (magic != 991) {
				return;
			}
			flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
					+ ((data[pos++] & 0xff) << 24);
			if ((flags & 1) != 0) {
				moduleCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				if (moduleCount > 0) {
					// Flag 2 adds an x byte and a y byte before each module's width and height.
					if ((flags & 2) != 0) {
						moduleX = new byte[moduleCount];
						moduleY = new byte[moduleCount];
					}
					moduleWidths = new byte[moduleCount];
					moduleHeights = new byte[moduleCount];
					for (int m = 0; m < moduleCount; m++) {
						// A first byte of 255 or 254 marks a rectangle module of seven bytes:
						// marker, blue, green, red, alpha, width and height. Any other first byte
						// starts an image module of two or four bytes.
						if ((data[pos] & 0xff) != 255 && (data[pos] & 0xff) != 254) {
							if ((flags & 2) != 0) {
								moduleX[m] = data[pos++];
								moduleY[m] = data[pos++];
							}
							moduleWidths[m] = data[pos++];
							moduleHeights[m] = data[pos++];
						} else {
							// 255 = outlined rectangle, 254 = filled rectangle
							moduleWidths[m] = data[pos++];
							// The height slot stores the rectangle's index; drawSprite follows it
							// whenever the width slot holds a marker.
							moduleHeights[m] = (byte) rectCount;
							if (rectCount == 0) {
								rectWidths = new byte[150];
								rectHeights = new byte[150];
								rectColors = new int[150];
							}
							int blue = data[pos++] & 0xff;
							int green = data[pos++] & 0xff;
							int red = data[pos++] & 0xff;
							int alpha = data[pos++] & 0xff;
							// Bytes arrive as blue, green, red, alpha and are packed into one ARGB
							// int.
							rectColors[rectCount] = alpha << 24 | red << 16 | green << 8 | blue;
							rectWidths[rectCount] = data[pos++];
							rectHeights[rectCount] = data[pos++];
							rectCount++;
						}
					}
				}
			}
			if ((flags & 0x100) != 0) {
				frameModuleTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				if (frameModuleTotal > 0) {
					// Flag 0x400 selects six-byte frame-module entries; otherwise entries are four
					// bytes.
					if ((flags & 0x400) != 0) {
						frameModules = new byte[frameModuleTotal * 6];
					} else {
						frameModules = new byte[frameModuleTotal << 2];
					}
					System.arraycopy(data, pos, frameModules, 0, frameModules.length);
					pos += frameModules.length;
				}
				// Each frame then has a 16-bit entry count and a 16-bit first-entry index.
				int frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				if (frameCount > 0) {
					frameModuleCounts = new short[frameCount];
					frameModuleOffsets = new short[frameCount];
					for (int f = 0; f < frameCount; f++) {
						frameModuleCounts[f] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						frameModuleOffsets[f] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
					// Bounds (four bytes per frame) are read unless flag 0x1000 is set; the text
					// methods depend on them.
					if ((flags & 0x1000) == 0) {
						frameBounds = new byte[frameCount << 2];
						System.arraycopy(data, pos, frameBounds, 0, frameBounds.length);
						pos += frameBounds.length;
					}
					// Flag 0x2000 adds four collision bytes per frame.
					if ((flags & 0x2000) != 0) {
						frameCollisions = new byte[frameCount << 2];
						System.arraycopy(data, pos, frameCollisions, 0, frameCollisions.length);
						pos += frameCollisions.length;
					}
				}
			}
			if ((flags & 0x10000) != 0) {
				animFrameTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				if (animFrameTotal > 0) {
					// Five bytes per animation frame, copied as stored.
					animFrames = new byte[animFrameTotal * 5];
					System.arraycopy(data, pos, animFrames, 0, animFrames.length);
					pos += animFrames.length;
				}
				int animCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				if (animCount > 0) {
					animFrameCounts = new short[animCount];
					animFrameOffsets = new short[animCount];
					for (int a = 0; a < animCount; a++) {
						animFrameCounts[a] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						animFrameOffsets[a] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
				}
			}
			// A bank without modules has no palettes or pixels to read.
			if (moduleCount <= 0) {
				return;
			}
			// Palette header: 16-bit format, one byte for the palette count, one byte for the
			// colours per palette.
			paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			paletteCount = data[pos++] & 0xff;
			int colorCount = data[pos++] & 0xff;
			palettes = new int[paletteCount][];
			for (int p = 0; p < paletteCount; p++) {
				palettes[p] = new int[colorCount];
				if (paletteFormat == 17476) {
					// ARGB 4444 expanded to ARGB 8888
					for (int c = 0; c < colorCount; c++) {
						int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
						// Any alpha nibble other than 0xF marks the bank as translucent.
						if ((color & 0xf000) != 61440) {
							hasAlpha = true;
						}
						// Each 4-bit channel is repeated into both nibbles of its byte, so 0xF84C
						// becomes 0xFF8844CC.
						palettes[p][c] = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12
								| (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4
								| color & 0xf;
					}
				}
			}
			// Pixel section: a 16-bit format, then for each module a 16-bit size followed by that
			// many bytes.
			pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if (moduleCount > 0) {
				imageOffsets = new short[moduleCount];
				int total = 0;
				int scan = pos;
				// The first pass only walks the sizes to find each module's offset and the total,
				// so imageData can be allocated once before the second pass copies the bytes.
				for (int m = 0; m < moduleCount; m++) {
					int size = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
					imageOffsets[m] = (short) total;
					scan += size;
					total += size;
				}
				imageData = new byte[total];
				for (int m = 0; m < moduleCount; m++) {
					int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
					System.arraycopy(data, pos, imageData, imageOffsets[m] & 0xffff, size);
					pos += size;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Returns the module's pixels as one palette index per byte in the shared pixelBuf. Returns
	 * null when there is no pixel data, the module is a rectangle, or the current palette is null.
	 * For formats other than 5632 the buffer is returned without being written.
	 */
	private byte[] decodeModule(int module) {
		if (imageData != null && imageOffsets != null) {
			int width = moduleWidths[module] & 0xff;
			int height = moduleHeights[module] & 0xff;
			if (width != 255 && width != 254) {
				byte[] out = pixelBuf;
				int[] palette;
				if ((palette = palettes[currentPalette]) == null) {
					return null;
				}
				byte[] src = imageData;
				int pos = imageOffsets[module] & 0xffff;
				int count = 0;
				// width * height indices are produced two at a time from each source byte, high
				// nibble first.
				int size = width * height;
				// two 4-bit palette indices per byte
				if (pixelFormat == 5632) {
					while (count < size) {
						out[count++] = (byte) (src[pos] >> 4 & 0xf);
						out[count++] = (byte) (src[pos] & 0xf);
						pos++;
					}
				}
				return out;
			}
			return null;
		}
		return null;
	}

	/**
	 * Frame count of an animation, read unsigned.
	 */
	public final int animFrameCount(int anim) {
		return animFrameCounts[anim] & 0xffff;
	}

	/**
	 * Draws every frame-module entry of frame at (x, y). Transform bit 1 mirrors x offsets and bit
	 * 2 mirrors y offsets. Entries with flag 0x10 recurse into another frame, rectangle modules
	 * use drawRect or fillRect, and image modules come from imageCache or are built once as a PNG
	 * and stored there. The last two parameters are only passed on to nested calls.
	 */
	public final void drawSprite(Graphics graphics, int frame, int x, int y, int transform, int arg4, int arg5) {
		int count = frameModuleCounts[frame] & 0xffff;
		for (int m = 0; m < count; m++) {
			int off;
			int moduleFlags;
			// Entry size depends on header flag 0x400, and the flags byte is the entry's last byte
			// in both layouts.
			if ((flags & 0x400) != 0) {
				off = (frameModuleOffsets[frame] + m) * 6;
				moduleFlags = frameModules[off + 5] & 0xff;
			} else {
				off = frameModuleOffsets[frame] + m << 2;
				moduleFlags = frameModules[off + 3] & 0xff;
			}
			if (layerMask == 255 || (moduleFlags & layerMask) != 0) {
				int module = frameModules[off] & 0xff;
				int mx;
				int my;
				if ((flags & 0x400) != 0) {
					// Mirroring subtracts the offset instead of adding it. The six-byte layout
					// reads offsets as signed 16-bit little-endian values, the four-byte layout as
					// signed bytes.
					if ((transform & 1) != 0) {
						mx = x - (short) ((frameModules[off + 1] & 0xff) + ((frameModules[off + 2] & 0xff) << 8));
					} else {
						mx = x + (short) ((frameModules[off + 1] & 0xff) + ((frameModules[off + 2] & 0xff) << 8));
					}
					if ((transform & 2) != 0) {
						my = y - (short) ((frameModules[off + 3] & 0xff) + ((frameModules[off + 4] & 0xff) << 8));
					} else {
						my = y + (short) ((frameModules[off + 3] & 0xff) + ((frameModules[off + 4] & 0xff) << 8));
					}
				} else {
					if ((transform & 1) != 0) {
						mx = x - frameModules[off + 1];
					} else {
						mx = x + frameModules[off + 1];
					}
					if ((transform & 2) != 0) {
						my = y - frameModules[off + 2];
					} else {
						my = y + frameModules[off + 2];
					}
				}
				if ((moduleFlags & 0x10) != 0) {
					// nested frame
					drawSprite(graphics, module, mx, my, transform ^ moduleFlags & 0xf, arg4, arg5);
				} else {
					int w = moduleWidths[module] & 0xff;
					int h = moduleHeights[module] & 0xff;
					// For a rectangle module the real size comes from the rectangle tables,
					// indexed by the height slot.
					if (w == 255 || w == 254) {
						w = rectWidths[h] & 0xff;
						h = rectHeights[h] & 0xff;
					}
					// A mirrored module also moves back by its own width or height, so it lands on
					// the far side of the anchor. Example: x 50, offset 10, width 8 covers 60 to
					// 68 unmirrored and 32 to 40 mirrored.
					if ((transform & 1) != 0) {
						mx -= w;
					}
					if ((transform & 2) != 0) {
						my -= h;
					}
					// The entry's own low four flag bits are XORed into the inherited transform,
					// so two mirrors of the same axis cancel.
					int moduleTransform = transform ^ moduleFlags & 0xf;
					int index = module;
					if (cachedIndex >= 0) {
						index = ((int[]) null)[index];
					}
					int width = moduleWidths[index] & 0xff;
					int height = moduleHeights[index] & 0xff;
					if (width != 255 && width != 254) {
						if (width > 0 && height > 0) {
							Image image = null;
							// Cache lookup by current palette, module and the entry's four-bit
							// transform.
							if (imageCache != null && imageCache[currentPalette] != null) {
								image = imageCache[currentPalette][index][moduleTransform & 0xf];
							}
							if (image == null) {
								// Modules without decodable pixels are skipped; otherwise the
								// decode runs again to obtain the buffer.
								if (decodeModule(index) == null) {
									continue;
								}
								byte[] pixels = decodeModule(index);
								int orient = moduleTransform & 0xf;
								int pngWidth = width;
								int pngHeight = height;
								boolean skipPalette = false;
								if (pngWidth != 0 && pngHeight != 0) {
									// Build an indexed PNG in outBuf
									if ((orient & 4) != 0) {
										int swap = pngWidth;
										pngWidth = pngHeight;
										pngHeight = swap;
									}
									// The PNG is rebuilt from the start of outBuf each time:
									// signature, header chunk, palette chunk, optional
									// transparency chunk, one data chunk and the end chunk.
									outPos = 0;
									writeBytes(pngSignature);
									beginChunk(ihdrType, 13);
									writeInt(pngWidth);
									writeInt(pngHeight);
									writeBytes(ihdrScales);
									endChunk();
									if (skipPalette) {
										outPos += 12 + palettes[currentPalette].length * 3;
										if (hasAlpha) {
											outPos += 12 + palettes[currentPalette].length;
										}
									} else {
										// The palette chunk holds three bytes (red, green, blue)
										// per palette colour, taken from the ARGB values.
										beginChunk(plteType, palettes[currentPalette].length * 3);
										for (int c = 0; c < palettes[currentPalette].length; c++) {
											int color = palettes[currentPalette][c];
											outBuf[outPos++] = (byte) (color >>> 16 & 0xff);
											outBuf[outPos++] = (byte) (color >>> 8 & 0xff);
											outBuf[outPos++] = (byte) color;
										}
										endChunk();
										if (hasAlpha) {
											// The transparency chunk gives each palette entry's
											// alpha byte.
											beginChunk(trnsType, palettes[currentPalette].length);
											for (int c = 0; c < palettes[currentPalette].length; c++) {
												outBuf[outPos++] = (byte) ((palettes[currentPalette][c] & ~0xffffff) >> 24);
											}
											endChunk();
										}
									}
									// one filter byte per row, stored (uncompressed) deflate block
									int rawSize = pngWidth * pngHeight + pngHeight;
									// The data chunk holds the three header bytes, the four-byte
									// stored-block length pair, rawSize pixel bytes and the
									// four-byte Adler-32, hence rawSize + 11 (26 for the 4 by 3
									// example).
									beginChunk(idatType, rawSize + 11);
									System.arraycopy(zlibHeader, 0, outBuf, outPos, 3);
									outPos += 3;
									// Stored-block length LEN and its one's complement NLEN, each
									// little-endian as deflate requires; rawSize must fit in 16
									// bits for this single block.
									outBuf[outPos++] = (byte) rawSize;
									outBuf[outPos++] = (byte) (rawSize >> 8 & 0xff);
									outBuf[outPos++] = (byte) ~rawSize;
									outBuf[outPos++] = (byte) (~rawSize >> 8 & 0xff);
									int dataStart = outPos;
									// Fills rows according to the low three transform bits: 0 as
									// stored, 1 each row reversed, 2 rows in reverse order, 3
									// both. Cases 4 to 7 read the source by columns: output row r
									// takes source column r (4 and 6) or the column counted from
									// the right (5 and 7), walking source rows bottom-up in 4 and
									// 5 and top-down in 6 and 7.
									switch (orient & 7) {
									case 0:
										for (int row = 0; row < pngHeight; row++) {
											outBuf[outPos++] = 0;
											System.arraycopy(pixels, row * pngWidth, outBuf, outPos, pngWidth);
											outPos += pngWidth;
										}
										break;
									case 1:
										for (int row = 0; row < pngHeight; row++) {
											int src = (row + 1) * pngWidth;
											outBuf[outPos++] = 0;
											for (int col = 0; col < pngWidth; col++) {
												outBuf[outPos++] = pixels[--src];
											}
										}
										break;
									case 2:
										for (int row = 0; row < pngHeight; row++) {
											outBuf[outPos++] = 0;
											System.arraycopy(pixels, (pngHeight - row - 1) * pngWidth, outBuf, outPos,
													pngWidth);
											outPos += pngWidth;
										}
										break;
									case 3:
										for (int row = 0; row < pngHeight; row++) {
											int src = (pngHeight - row) * pngWidth;
											outBuf[outPos++] = 0;
											for (int col = 0; col < pngWidth; col++) {
												outBuf[outPos++] = pixels[--src];
											}
										}
										break;
									case 4:
										for (int row = 0; row < pngHeight; row++) {
											outBuf[outPos++] = 0;
											for (int col = 0; col < pngWidth; col++) {
												outBuf[outPos++] = pixels[(pngWidth - 1 - col) * pngHeight + row];
											}
										}
										break;
									case 5:
										for (int row = 0; row < pngHeight; row++) {
											outBuf[outPos++] = 0;
											for (int col = 0; col < pngWidth; col++) {
												outBuf[outPos++] = pixels[(pngWidth - 1 - col) * pngHeight
														+ (pngHeight - 1 - row)];
											}
										}
										break;
									case 6:
										for (int row = 0; row < pngHeight; row++) {
											outBuf[outPos++] = 0;
											for (int col = 0; col < pngWidth; col++) {
												outBuf[outPos++] = pixels[col * pngHeight + row];
											}
										}
										break;
									case 7:
										for (int row = 0; row < pngHeight; row++) {
											outBuf[outPos++] = 0;
											for (int col = 0; col < pngWidth; col++) {
												outBuf[outPos++] = pixels[col * pngHeight + (pngHeight - 1 - row)];
											}
										}
										break;
									default:
										break;
									}
									// Adler-32 of the raw data
									int remaining = rawSize;
									int pos = dataStart;
									long sumA = 1L;
									long sumB = 0L;
									while (remaining > 0) {
										// Sums are reduced modulo 65521 after at most 5552 bytes
										// each time and are kept in longs, so the running totals
										// cannot overflow between reductions.
										int n = remaining < 5552 ? remaining : 5552;
										remaining -= n;
										while (n-- > 0) {
											sumA += (long) (outBuf[pos++] & 0xff);
											sumB += sumA;
										}
										sumA %= 65521L;
										sumB %= 65521L;
									}
									// The checksum goes out with B in the high half and A in the
									// low half, written big-endian. endChunk then adds the data
									// chunk's CRC, and the prebuilt end chunk follows.
									writeInt((int) (sumB << 16 | sumA));
									endChunk();
									writeBytes(iendChunk);
									image = Image.createImage(outBuf, 0, outPos);
								} else {
									image = null;
								}
								// Cache arrays are created on first use: one per palette, then one
								// per module with ten transform slots.
								if (imageCache == null) {
									imageCache = new Image[paletteCount][][];
								}
								if (imageCache[currentPalette] == null) {
									imageCache[currentPalette] = new Image[moduleCount][10];
								}
								imageCache[currentPalette][index][moduleTransform & 0xf] = image;
							}
							// Anchor 0 places the image's top-left corner at (mx, my).
							graphics.drawImage(image, mx, my, 0);
						}
					} else {
						// Rectangle module: 255 draws an outline and 254 a filled box, in the
						// stored ARGB colour.
						int rectWidth = rectWidths[height] & 0xff;
						int rectHeight = rectHeights[height] & 0xff;
						graphics.setColor(rectColors[height]);
						if (width == 255) {
							graphics.drawRect(mx, my, rectWidth, rectHeight);
						} else {
							graphics.fillRect(mx, my, rectWidth, rectHeight);
						}
					}
				}
			}
		}
	}

	/**
	 * Indices outside 0 to paletteCount - 1 are ignored and the current palette stays.
	 */
	public final void setPalette(int palette) {
		if (palette < paletteCount && palette >= 0) {
			currentPalette = palette;
		}
	}

	public final int getPalette() {
		return currentPalette;
	}

	// Fixed-point (12 bit) 2D vector helpers.
	public static int[] newVec(int x, int y) {
		int[] v = new int[2];
		v[0] = x;
		v[1] = y;
		return v;
	}

	public static void scaleVec( int[] xy, int scale) {
		// Multiplies both components by a 12-bit factor, so scale 2048 halves the vector. The long
		// product keeps large values from overflowing before the shift.
		xy[0] = (int) ((long) xy[0] * scale >> 12);
		xy[1] = (int) ((long) xy[1] * scale >> 12);
	}

	public static int dot( int[] a,  int[] b) {
		// Each product is shifted back by 12 before summing. Example: (1.0, 0) · (0.5, 2.0) gives
		// 4096 * 2048 >> 12 = 2048, which is 0.5.
		return ((int) ((long) a[0] * b[0] >> 12)) + ((int) ((long) a[1] * b[1] >> 12));
	}

	public static int normalize(int[] v) {
		// Scales v to length 4096 and returns its old length. Vectors shorter than 64 (1/64) are
		// left unchanged and the method returns 0.
		int len = length(v[0], v[1]);
		if (len < 64)
			return 0;
		// Reciprocal of len in 12 bits, (2^36 / len) >> 12; len 8192 (2.0) gives 2048 (0.5). The
		// value is passed through GameScreen.temp, overwriting whatever that shared scratch held.
		GameScreen.temp = (int) (((long) 1 << 36) / len >> 12);
		v[0] = (int) ((long) v[0] * GameScreen.temp >> 12);
		v[1] = (int) ((long) v[1] * GameScreen.temp >> 12);
		return len;
	}

	public static int length(int x, int y) {
		// m is x² + y² in 12 bits. Since sqrt(m · 4096) = 64 · sqrt(m), the integer root of m is
		// shifted left by 6. Example: (3.0, 4.0) gives m 102400, root 320 and result 20480, which
		// is 5.0.
		int m = ((int) ((long) x * x >> 12)) + ((int) ((long) y * y >> 12));
		int n = m;

		int s = 0;
		int t = Math.abs(m);
		// A zero vector returns 1, not 0; normalize then treats it as too short.
		if (t == 0)
			return 1;
		// Large values look up GameScreen.sqrtTable at a shifted index and scale the entry back
		// up. One Newton step (s + t / s) / 2 then refines it, and s is lowered by one if s²
		// exceeds t.
		if (t >= (1 << 16)) {
			if (t >= (1 << 24)) {
				if (t >= (1 << 28)) {
					if (t >= (1 << 30)) {
						if (t >= Integer.MAX_VALUE)
							return 1023;
						s = GameScreen.sqrtTable[t >> 24] << 8;
					} else {
						s = GameScreen.sqrtTable[t >> 22] << 7;
					}
				} else if (t >= (1 << 26)) {
					s = GameScreen.sqrtTable[t >> 20] << 6;
				} else {
					s = GameScreen.sqrtTable[t >> 18] << 5;
				}
			} else if (t >= (1 << 20)) {
				if (t >= (1 << 22)) {
					s = GameScreen.sqrtTable[t >> 16] << 4;
				} else {
					s = GameScreen.sqrtTable[t >> 14] << 3;
				}
			} else if (t >= (1 << 18)) {
				s = GameScreen.sqrtTable[t >> 12] << 2;
			} else {
				s = GameScreen.sqrtTable[t >> 10] << 1;
			}
			s = s + 1 + (t / s);
			s >>= 1;
			if (s * s > t)
				--s;
			s = s << 6;
			if (n <= 0)
				return -s;
			else
				return s;
		} else if (t >= (1 << 8)) {
			// Middle range: a scaled table entry plus one, lowered once if its square is too
			// large.
			if (t >= (1 << 12)) {
				if (t >= (1 << 14)) {
					s = GameScreen.sqrtTable[t >> 8] + 1;
				} else {
					s = (GameScreen.sqrtTable[t >> 6] >> 1) + 1;
				}
			} else if (t >= (1 << 10)) {
				s = (GameScreen.sqrtTable[t >> 4] >> 2) + 1;
			} else {
				s = (GameScreen.sqrtTable[t >> 2] >> 3) + 1;
			}
			if (s * s > t)
				--s;
			s = s << 6;
			if (n <= 0)
				return -s;
			else
				return s;
		} else {
			// Values below 256 index the table directly.
			s = GameScreen.sqrtTable[t] >> 4 << 6;
			if (n > 0)
				return s;
			else
				return -s;
		}
	}

	/**
	 * Nearest point of segment [p1p2] to p3, stored in pout; returns the distance.
	 */
	public static int closestDistancePoint( int[] p1,  int[] p2,  int[] p3, int[] pout) {
		// Squared segment length in 12 bits; zero means p1 and p2 coincide.
		int l = ((int) ((long) (p2[0] - p1[0]) * (p2[0] - p1[0]) >> 12))
				+ ((int) ((long) (p2[1] - p1[1]) * (p2[1] - p1[1]) >> 12));
		// Zero length line. return p1
		if (l == 0) {
			int dx = p3[0] - p1[0];
			int dy = p3[1] - p1[1];
			pout[0] = p1[0];
			pout[1] = p1[1];
			return length(dx, dy);
		}
		// Closest point on the (infinite) line
		int t = (int) (((long) ((int) ((long) (p3[0] - p1[0]) * (p2[0] - p1[0]) >> 12)
				+ (int) ((long) (p3[1] - p1[1]) * (p2[1] - p1[1]) >> 12)) << 24) / l >> 12);
		int dx = 0;
		int dy = 0;
		// Clamp point to segment
		if (t < 0) {
			dx = p3[0] - p1[0];
			dy = p3[1] - p1[1];
			pout[0] = p1[0];
			pout[1] = p1[1];
		} else if (t > 4096) {
			// Past p2 (t above 4096) the nearest point is p2 itself.
			dx = p3[0] - p2[0];
			dy = p3[1] - p2[1];
			pout[0] = p2[0];
			pout[1] = p2[1];
		} else {
			// Inside the segment, pout = p1 + t(p2 - p1). Example: p1 (0,0), p2 (4.0,0) and p3
			// (1.0,1.0) give t 1024 (0.25), pout (1.0,0) and a returned distance of 4096.
			pout[0] = p1[0] + (int) ((long) t * (p2[0] - p1[0]) >> 12);
			pout[1] = p1[1] + (int) ((long) t * (p2[1] - p1[1]) >> 12);
			dx = p3[0] - pout[0];
			dy = p3[1] - pout[1];
		}
		return length(dx, dy);
	}


	static int sinDeg(int deg) {
		// Folds any degree value into 0 to 359 (-30 becomes 330) and reads GameScreen.sinTable: 0
		// to 90 as is, 91 to 180 negated from entry 180 - idx, 181 to 270 negated from idx - 180,
		// and 271 to 359 from entry 360 - idx.
		int idx = deg % 360;
		if (idx < 0)
			idx += 360;

		if (idx <= 90)
			return GameScreen.sinTable[idx];
		if (idx <= 180)
			return -GameScreen.sinTable[180 - idx]; // 90 - (idx - 90)
		if (idx <= 270)
			return -GameScreen.sinTable[idx - 180];
		return GameScreen.sinTable[360 - idx];
	}

	// Angle in degrees (12 bit fixed point) of the vector (x, y).
	static int angleOf(int x, int y) {
		// Works on absolute values and fixes the quadrant at the end. The angle is measured from
		// the +y axis toward +x: (1.0, 0) returns 90 << 12 = 368640 and (0, 1.0) returns 0.
		int ax = x < 0 ? -x : x;
		int ay = y < 0 ? -y : y;
		// Equal components keep this 45-degree default.
		int angle = 45 << 12;
		if (ax == 0 && ay == 0) {
			return 0;
		}
		// Components under 64 (1/64) count as zero, so no near-zero divisor is used: a small |y|
		// gives 90 degrees and a small |x| gives 0.
		if (ay < 64) {
			angle = 90 << 12;
		} else if (ax < 64) {
			angle = 0;
		} else if (ax > ay) {
			angle = (int) ((6433 - GameScreen.atan((int) (((long) ay << 24) / ax >> 12))) * 234701L >> 12);
		} else if (ax < ay) {
			angle = (int) (GameScreen.atan((int) (((long) ax << 24) / ay >> 12)) * 234701L >> 12);
		}

		// Both components negative adds 180; only x negative gives 360 minus the angle; only y
		// negative gives 180 minus it.
		if (x >= 0 && y >= 0) {
			return angle;
		} else if (x < 0 && y < 0) {
			return (180 << 12) + angle;
		} else if (x < 0) {
			return (360 << 12) - angle;
		} else if (y < 0) {
			return (180 << 12) - angle;
		}
		return 0;
	}


	public static void copyVec( int[] dst, int[] v) {
		dst[0] = v[0];
		dst[1] = v[1];
	}

	/**
	 * Commits a pending state change once a load has finished. Only when loading and loadingDone
	 * are both set does it hand nextState to BitmapFont.setState, clear loading, reset nextState
	 * to -1 and return true; otherwise it returns false and changes nothing.
	 */
	private static boolean consumeInput() {
		if (!GameScreen.loading || !GameScreen.loadingDone) {
			return false;
		}
		// Going to state 10 also resets menu 0's remembered index to its first item.
		if (GameScreen.nextState == 10) {
			GameScreen.menuPositions[0] = 0;
		}
		BitmapFont.setState(GameScreen.nextState);
		GameScreen.loading = false;
		GameScreen.nextState = -1;
		return true;
	}

	/**
	 * Runs one loading step per call for loadType 0 or 1, then advances loadStep; once loadStep
	 * reaches loadStepCount, loadingDone is set. Steps that must repeat decrement loadStep, so the
	 * increment at the end leaves it unchanged.
	 */
	public static void updateLevel() {
		// Within loadType 1, 'break step' skips the round setup below that switch; only steps 30
		// and 31 leave with a plain break and run it.
		step: {
			if (GameScreen.loadType == 0) {
				switch (GameScreen.loadStep) {
				// Type 0 steps 0, 4 and 12 only advance.
				case 0:
				case 4:
				case 12:
					break;
				case 1:
					// When saveProfile(false) reports failure, the save is reset and written with
					// saveProfile(true) before the slot is read.
					GameScreen.saveMissing = !BitmapFont.saveProfile(false);
					if (GameScreen.saveMissing) {
						BitmapFont.resetSave();
						BitmapFont.saveProfile(true);
					}
					GameScreen.profileSlot = BitmapFont.readByte(6);
					// saveOffset is the slot times 758, so slot 2 gives 1516; the same product
					// appears wherever the code switches slot.
					GameScreen.saveOffset = GameScreen.profileSlot * 758;
					GameScreen.profileValue = BitmapFont.readProfileValue();
					BitmapFont.loadProfile();
					break;
				case 2: {
					// Byte 1 minus one picks the language; a value of 0 loads language 0, but only
					// when no texts are loaded yet. Example: byte 3 loads language 2.
					final byte licence = BitmapFont.readByte(1);
					if (licence != 0 || GameScreen.texts[0] == null) {
						GameScreen.loadLanguage((licence == 0 ? 1 : licence) - 1);
					}
					break;
				}
				case 3:
					if (GameScreen.loadingSprite == null) {
						GameScreen.loadingSprite = new Sprite((byte) 4, 0, 0, (byte) 11);
						GameScreen.loadingSprite.visible = false;
						GameScreen.loadingSprite.startAnim(0, true);
					}
					if (GameScreen.arrows == null) {
						GameScreen.arrows = GameScreen.loadAnimSet(2, 0, true);
					}
					break;
				case 5:
					if (GameScreen.titleFont == null) {
						// One set serves as both the title font and the text font.
						GameScreen.textFont = GameScreen.titleFont = GameScreen.loadAnimSet(3, 0, false);
					}
					break;
				case 6:
					if (GameScreen.altFont == null) {
						GameScreen.altFont = GameScreen.titleFont;
					}
					break;
				case 7:
					try {
						if (GameScreen.backBuffer == null) {
							GameScreen.backBuffer = Image.createImage(128, 160);
							GameScreen.backGraphics = GameScreen.backBuffer.getGraphics();
						}
					} catch (Exception e) {
					}
					break;
				case 8:
					// Byte 2 of each of resources 39 to 43 is that world's level count; the last
					// resource read stays in GameScreen.resourceData.
					if (GameScreen.levelCounts == null) {
						GameScreen.levelCounts = new byte[5];
						for (int i = 0; i < 5; i++) {
							GameScreen.resourceData = ScreenRenderer.readResource(i + 39, false);
							GameScreen.levelCounts[i] = GameScreen.resourceData[2];
						}
					}
					break;
				case 9:
					if (GameScreen.levelOffsets == null) {
						// Resource 44 starts with a table: a world count byte, then for each world
						// a level count byte and one 4-byte offset per level read by
						// GameScreen.readInt. levelDataStart marks where the level records after
						// the table begin.
						byte[] _data = ScreenRenderer.readResource(44, false);
						int worldCount = _data[0] & 0xFF;
						GameScreen.levelOffsets = new int[worldCount][];
						int off = 1;
						for (int i = 0; i < worldCount; i++) {
							int levelCount = _data[off] & 0xFF;
							GameScreen.levelOffsets[i] = new int[levelCount];
							off++;
							for (int j = 0; j < levelCount; j++) {
								GameScreen.levelOffsets[i][j] = GameScreen.readInt(_data, off);
								off += 4;
							}
						}
						GameScreen.levelDataStart = off;
					}
					ScreenRenderer.drawScreen(0);
					break;
				case 10:
					ScreenRenderer.drawScreen(0);
					break;
				// Preloads one resource per call, releasing the cache on the first, and repeats
				// until loadCounter reaches 39.
				case 11:
					if (GameScreen.loadCounter == 0) {
						BitmapFont.releaseCache();
					}
					BitmapFont.preloadResource(GameScreen.loadCounter);
					if (++GameScreen.loadCounter != 39) {
						--GameScreen.loadStep;
					}
					break;
				case 13:
					BitmapFont.releaseCache();
					break;
				default:
					// From step 14 on, BitmapFont.loadNext(0) runs each step; once it returns
					// true, loadStep jumps to loadStepCount and the increment below ends loading.
					if (GameScreen.loadStep >= 14 && BitmapFont.loadNext(0)) {
						GameScreen.loadStep = GameScreen.loadStepCount;
					}
					break;
				}
			} else if (GameScreen.loadType == 1) {
				switch (GameScreen.loadStep) {
				case 0:
					// Level start: drops anim set 21, clears animFlags bit 0x10, resets level
					// counters and copies the selected world and level.
					GameScreen.animSets[21] = null;
					GameScreen.animFlags &= ~0x10;
					GameScreen.detailLevel = 2;
					System.gc();
					GameScreen.currentWorld = GameScreen.selectedWorld;
					GameScreen.currentLevel = GameScreen.selectedLevel;
					GameScreen.levelStarting = true;
					GameScreen.levelTimer = 0;
					GameScreen.firstWorld = GameScreen.currentWorld == 0;
					GameScreen.levelCounter = 0;
					// World 0's levels 0 and 1 force character 1 and 2 respectively; level 1 gives
					// 1 + 1 = 2.
					if (GameScreen.currentWorld == 0 && GameScreen.currentLevel < 2) {
						GameScreen.character = 1 + (GameScreen.currentLevel % 2);
					}
					// enabledMask keeps bit 0x4000 only for character 2 and bit 0x1000 only for
					// character 3.
					if (GameScreen.character != 2) {
						GameScreen.enabledMask &= ~0x4000;
					}
					if (GameScreen.character != 3) {
						GameScreen.enabledMask &= ~0x1000;
					}
					GameScreen.levelFlag = false;
					break step;
				case 2:
				case 7:
					break step;
				case 3: {
					// Level file for the world: byte 2 is the level count, and from offset 3 each
					// level is a 16-bit big-endian length followed by that many bytes.
					final byte[] _data = ScreenRenderer.readResource(39 + GameScreen.selectedWorld, false);
					final int n = GameScreen.selectedLevel;
					final int levelCount = _data[2] & 0xFF;
					int off = 3;
					int i = 0;
					// Skip to the selected level's block, then read its records until 99
					while (i < levelCount) {
						int len2 = (_data[off] & 0xFF) << 8 | _data[off + 1] & 0xFF;
						off += 2;
						if (i != n) {
							off += len2;
							i++;
							continue;
						}
						int p = off;
						// Records in the level body are tagged by their first byte; the scan stops
						// at tag 99.
						while (_data[p] != 99) {
							// Tag 1 holds a spawn count, the starting spawn index, five bytes per
							// spawn (16-bit x, 16-bit y, angle byte), then a prop count and five
							// bytes per prop (x, y, variant).
							if (_data[p] == 1) {
								p++;
								int spawnCount = _data[p] & 0xFF;
								GameScreen.startSpawn = _data[p + 1] & 0xFF;
								p += 2;
								GameScreen.spawnSprites = new Sprite[spawnCount];
								GameScreen.spawnAngles = new int[spawnCount];
								for (int j = 0; j < spawnCount; ++j) {
									// Coordinates are stored offset by 1000 and doubled: (raw -
									// 1000) >> 1, moved to 12 bits, then scaled by 2184/4096 for x
									// and 1638/4096 for y. Example: raw x 1200 gives 100, i.e.
									// 409600, and then 218400.
									final int x = (((_data[p] & 0xFF) << 8) | (_data[p + 1] & 0xFF)) - 1000 >> 1;
									final int y = (((_data[p + 2] & 0xFF) << 8) | (_data[p + 3] & 0xFF)) - 1000 >> 1;
									GameScreen.spawnSprites[j] = new Sprite((byte) 1, (int) ((long) (x << 12) * 2184 >> 12),
											(int) ((long) (y << 12) * 1638 >> 12), (byte) 2);
									GameScreen.spawnSprites[j].variant = (byte) j;
									// The angle byte spans a full turn: 360 * b >> 8 degrees in 12
									// bits, so 64 gives 90 << 12.
									GameScreen.spawnAngles[j] = 360 * (_data[p + 4] & 0xFF) >> 8 << 12;
									p += 5;
								}
								int propCount = _data[p] & 0xFF;
								++p;
								for (int j = 0; j < propCount; ++j) {
									final int x = (((_data[p] & 0xFF) << 8) | (_data[p + 1] & 0xFF)) - 1000 >> 1;
									final int y = (((_data[p + 2] & 0xFF) << 8) | (_data[p + 3] & 0xFF)) - 1000 >> 1;
									final Sprite sp = new Sprite((byte) 0x2, (int) ((long) (x << 12) * 2184 >> 12),
											(int) ((long) (y << 12) * 1638 >> 12), (byte) 3);
									sp.variant = _data[p + 4];
									p += 5;
								}
								continue;
							}
							if (_data[p] == 3) {
								// Path made of cubic Bezier curves, sampled at a minimum spacing
								p++;
								// Tag 3 header: curve count, total marker count and total range
								// count.
								final int curveCount = _data[p++] & 0xFF;
								final int markerCount = _data[p++] & 0xFF;
								final int rangeCount = _data[p++] & 0xFF;
								// A sample is kept only when it lies at least 4.0 units from the
								// previous kept one; 65536 is 16.0, the squared distance in 12
								// bits.
								final int minDistance = 65536;
								// Room for 1536 sampled points stored as x, y pairs.
								final int[] sampledPositions = new int[3072];
								int lastX = 0;
								int lastY = 0;
								int markerIdx = 0;
								int rangeIdx = 0;
								GameScreen.pathPointCount = 0;
								GameScreen.pathMarkers = new int[markerCount];
								GameScreen.pathSegments = new int[rangeCount][5];
								for (int j = 0; j < curveCount; ++j) {
									final int nMarkers = _data[p++] & 0xFF;
									for (int k = 0; k < nMarkers; ++k) {
										GameScreen.pathMarkers[markerIdx] = _data[p++];
										// Marker positions arrive as a byte fraction of the curve
										// and become a 12-bit parameter, (b << 12) / 255, tagged
										// with 0xF0000000 while unresolved; 128 gives 2056.
										GameScreen.pathMarkers[markerIdx] = ((GameScreen.pathMarkers[markerIdx] & 0xFF) << 12) / 255
												| 0xF0000000;
										++markerIdx;
									}
									final int nRanges = _data[p++] & 0xFF;
									for (int k = 0; k < nRanges; ++k) {
										// Each range stores a type byte in slot 2, then start and
										// end parameters encoded like markers in slots 0 and 1;
										// slots 3 and 4 stay 0.
										GameScreen.pathSegments[rangeIdx][2] = _data[p++];
										GameScreen.pathSegments[rangeIdx][0] = _data[p++];
										GameScreen.pathSegments[rangeIdx][0] = ((GameScreen.pathSegments[rangeIdx][0] & 0xFF) << 12)
												/ 255 | 0xF0000000;
										GameScreen.pathSegments[rangeIdx][1] = _data[p++];
										GameScreen.pathSegments[rangeIdx][1] = ((GameScreen.pathSegments[rangeIdx][1] & 0xFF) << 12)
												/ 255 | 0xF0000000;
										++rangeIdx;
									}
									// Each curve has four points of four bytes (start, end, then
									// two control points), decoded like spawn positions but moved
									// to 12 bits before halving.
									int px0 = (((_data[p] & 0xFF) << 8) | (_data[p + 1] & 0xFF)) - 1000 << 12;
									px0 >>= 1;
									int py0 = (((_data[p + 2] & 0xFF) << 8) | (_data[p + 3] & 0xFF)) - 1000 << 12;
									py0 >>= 1;
									int px2 = (((_data[p + 4] & 0xFF) << 8) | (_data[p + 5] & 0xFF)) - 1000 << 12;
									px2 >>= 1;
									int py2 = (((_data[p + 6] & 0xFF) << 8) | (_data[p + 7] & 0xFF)) - 1000 << 12;
									py2 >>= 1;
									p += 8;
									int px3 = (((_data[p] & 0xFF) << 8) | (_data[p + 1] & 0xFF)) - 1000 << 12;
									px3 >>= 1;
									int py3 = (((_data[p + 2] & 0xFF) << 8) | (_data[p + 3] & 0xFF)) - 1000 << 12;
									py3 >>= 1;
									int px4 = (((_data[p + 4] & 0xFF) << 8) | (_data[p + 5] & 0xFF)) - 1000 << 12;
									px4 >>= 1;
									int py4 = (((_data[p + 6] & 0xFF) << 8) | (_data[p + 7] & 0xFF)) - 1000 << 12;
									py4 >>= 1;
									p += 8;
									px0 = (int) ((long) px0 * 2184 >> 12);
									py0 = (int) ((long) py0 * 1638 >> 12);
									px2 = (int) ((long) px2 * 2184 >> 12);
									py2 = (int) ((long) py2 * 1638 >> 12);
									px3 = (int) ((long) px3 * 2184 >> 12);
									py3 = (int) ((long) py3 * 1638 >> 12);
									px4 = (int) ((long) px4 * 2184 >> 12);
									py4 = (int) ((long) py4 * 1638 >> 12);
									// Only the first curve seeds the last kept sample, so later
									// curves continue the spacing from where the previous curve
									// stopped.
									if (j == 0) {
										lastX = px0;
										lastY = py0;
									}
									// Polynomial form of the cubic with start px0, controls px3
									// and px4 and end px2: point = ax·t³ + cx·t² + bx·t + px0,
									// where bx is 3(px3 - px0), cx is 3(px4 - px3) - bx and ax is
									// px2 - px0 - bx - cx.
									final int bx = 3 * (px3 - px0);
									final int cx = 3 * (px4 - px3) - bx;
									final int ax = px2 - px0 - bx - cx;
									final int by = 3 * (py3 - py0);
									final int cy = 3 * (py4 - py3) - by;
									final int ay = py2 - py0 - by - cy;
									// The parameter steps by 4 from 0 to 4096, giving 1025
									// candidate points per curve.
									for (int k = 0; k <= 4096; k += 4) {
										final int t2 = (int) ((long) k * k >> 12);
										final int t3 = (int) ((long) t2 * k >> 12);
										final int x = (int) ((long) ax * t3 >> 12) + (int) ((long) cx * t2 >> 12)
												+ (int) ((long) bx * k >> 12) + px0;
										final int y = (int) ((long) ay * t3 >> 12) + (int) ((long) cy * t2 >> 12)
												+ (int) ((long) by * k >> 12) + py0;
										final int dx = x - lastX;
										final int dy = y - lastY;
										if (minDistance <= (int) ((long) dx * dx >> 12) + (int) ((long) dy * dy >> 12)) {
											lastX = x;
											lastY = y;
											sampledPositions[GameScreen.pathPointCount << 1] = lastX;
											sampledPositions[(GameScreen.pathPointCount << 1) + 1] = lastY;
											// Each pending marker of this curve whose parameter
											// has been reached resolves to the new sample's index,
											// stored as index << 14 (index · 4 in 12 bits); ranges
											// store the plain index.
											for (int q = markerIdx - nMarkers; q < markerIdx; q++) {
												if ((GameScreen.pathMarkers[q] & 0xF0000000) == 0xF0000000
														&& (GameScreen.pathMarkers[q] & 0xFFFFFFF) <= k) {
													GameScreen.pathMarkers[q] = GameScreen.pathPointCount << 12 << 2;
												}
											}
											for (int q = rangeIdx - nRanges; q < rangeIdx; q++) {
												if ((GameScreen.pathSegments[q][0] & 0xF0000000) == 0xF0000000
														&& (GameScreen.pathSegments[q][0] & 0xFFFFFFF) <= k) {
													GameScreen.pathSegments[q][0] = GameScreen.pathPointCount;
												}
												if ((GameScreen.pathSegments[q][1] & 0xF0000000) == 0xF0000000
														&& (GameScreen.pathSegments[q][1] & 0xFFFFFFF) <= k) {
													GameScreen.pathSegments[q][1] = GameScreen.pathPointCount;
												}
											}
											++GameScreen.pathPointCount;
										}
									}
									// Entries that no kept sample reached resolve to the next
									// sample index.
									for (int q = markerIdx - nMarkers; q < markerIdx; q++) {
										if ((GameScreen.pathMarkers[q] & 0xF0000000) == 0xF0000000) {
											GameScreen.pathMarkers[q] = GameScreen.pathPointCount << 12 << 2;
										}
									}
									for (int q = rangeIdx - nRanges; q < rangeIdx; q++) {
										if ((GameScreen.pathSegments[q][0] & 0xF0000000) == 0xF0000000) {
											GameScreen.pathSegments[q][0] = GameScreen.pathPointCount;
										}
										if ((GameScreen.pathSegments[q][1] & 0xF0000000) == 0xF0000000) {
											GameScreen.pathSegments[q][1] = GameScreen.pathPointCount;
										}
									}
								}
								// Samples count as 4 units apart, so the length is (count - 1) · 4
								// in 12 bits; 101 samples give 400 << 12.
								GameScreen.pathLength = ((GameScreen.pathPointCount - 1) << 2) << 12;
								GameScreen.pathX = new int[GameScreen.pathPointCount];
								GameScreen.pathY = new int[GameScreen.pathPointCount];
								GameScreen.pathFlags = new int[GameScreen.pathPointCount];
								GameScreen.pathSpecialCount = 0;
								for (int j = 0; j < GameScreen.pathPointCount; ++j) {
									GameScreen.pathX[j] = sampledPositions[j << 1];
									GameScreen.pathY[j] = sampledPositions[(j << 1) + 1];
									GameScreen.pathFlags[j] = 0;
									// Point flags from the ranges. Type 1 sets 0x2 inside the
									// range, 0x2000 within 3 points of it and 0x4000 within 6.
									// Type 3 sets 0x2000 inside and 0x4000 within 3. Type 2 sets
									// 0x800 from one point before its start to its end, and 0x2000
									// from three points before to two after.
									for (int k = 0; k < GameScreen.pathSegments.length; ++k) {
										if (j >= GameScreen.pathSegments[k][0] && j <= GameScreen.pathSegments[k][1]
												&& GameScreen.pathSegments[k][2] == 1) {
											GameScreen.pathFlags[j] |= 0x2;
										}
										if (j >= GameScreen.pathSegments[k][0] - 6 && j <= GameScreen.pathSegments[k][1] + 6
												&& GameScreen.pathSegments[k][2] == 1) {
											GameScreen.pathFlags[j] |= 0x4000;
										}
										if (j >= GameScreen.pathSegments[k][0] - 3 && j <= GameScreen.pathSegments[k][1] + 3
												&& GameScreen.pathSegments[k][2] == 1) {
											GameScreen.pathFlags[j] |= 0x2000;
										}
										if (j >= GameScreen.pathSegments[k][0] - 3 && j <= GameScreen.pathSegments[k][1] + 3
												&& GameScreen.pathSegments[k][2] == 3) {
											GameScreen.pathFlags[j] |= 0x4000;
										}
										if (j >= GameScreen.pathSegments[k][0] && j <= GameScreen.pathSegments[k][1]
												&& GameScreen.pathSegments[k][2] == 3) {
											GameScreen.pathFlags[j] |= 0x2000;
										}
										if (j >= GameScreen.pathSegments[k][0] - 1 && j <= GameScreen.pathSegments[k][1]
												&& GameScreen.pathSegments[k][2] == 2) {
											GameScreen.pathFlags[j] |= 0x800;
											// Counts each matching point and range pair, so a
											// point inside two type 2 ranges counts twice.
											++GameScreen.pathSpecialCount;
										}
										GameScreen.temp = 2;
										if (j >= GameScreen.pathSegments[k][0] - 1 - GameScreen.temp
												&& j <= GameScreen.pathSegments[k][1] + GameScreen.temp
												&& GameScreen.pathSegments[k][2] == 2) {
											GameScreen.pathFlags[j] |= 0x2000;
										}
									}
								}
								// The usable length removes 4 units per special point from the
								// full length.
								GameScreen.pathUsableLength = GameScreen.pathLength - ((GameScreen.pathSpecialCount << 2) << 12);
							}
						}
						break;
					}
					// The finish sprite sits on the last sampled point.
					GameScreen.finishSprite = new Sprite((byte) 8, GameScreen.pathX[GameScreen.pathPointCount - 1],
							GameScreen.pathY[GameScreen.pathPointCount - 1], (byte) 2, (byte) 1);
					break step;
				}
				case 4: {
					// Object records come from resource 44 at levelDataStart plus this level's
					// table offset; they are skipped when the world or level lies outside the
					// table.
					if (GameScreen.selectedWorld < GameScreen.levelOffsets.length
							&& GameScreen.selectedLevel < GameScreen.levelOffsets[GameScreen.selectedWorld].length) {
						final byte[] _data = ScreenRenderer.readResource(44, false);
						GameScreen.temp = GameScreen.levelDataStart
								+ GameScreen.levelOffsets[GameScreen.selectedWorld][GameScreen.selectedLevel];

						int off = GameScreen.temp;

						// Three counts, followed by that many 7-byte records each: id, 16-bit x,
						// 16-bit y and two parameter bytes.
						final int numSwordSpawn = _data[off++] & 0xFF;
						final int numSpears = _data[off++] & 0xFF;
						final int numCards = _data[off++] & 0xFF;

						for (int i = 0; i < numSwordSpawn; ++i) {
							int at = _data[off] & 0xFF;
							final short x = GameScreen.readShort(_data, off + 1);
							final short y = GameScreen.readShort(_data, off + 3);
							final byte mob = _data[off + 5];
							final byte mobvar = _data[off + 6];
							// Ids that ScreenRenderer.isValidKey rejects are stepped over without
							// creating a sprite.
							if (!ScreenRenderer.isValidKey(at)) {
								off += 7;
							} else {
								int zorder = 0;
								// Id 98 whose first parameter is 1 gets 2 as its last constructor
								// argument instead of 0.
								if (at == 98 && mob == 1)
									zorder = 2;
								final Sprite _it = new Sprite(_data[off], x << 12, y << 12, (byte) zorder);
								_it.param = mob;
								_it.variant = mobvar;
								off += 7;
							}
						}
						for (int i = 0; i < numSpears; ++i) {
							int at = _data[off] & 0xFF;
							final short x = GameScreen.readShort(_data, off + 1);
							final short y = GameScreen.readShort(_data, off + 3);
							final byte dir = _data[off + 5];
							final byte varia = _data[off + 6];
							if (ScreenRenderer.isValidKey(at)) {
								final Sprite _it = new Sprite(_data[off], x << 12, y << 12, (byte) 1);
								_it.variant = varia;
								// Ids below 200 keep the byte as param; other ids pass it to
								// startAnim.
								if (at < 200) {
									_it.param = dir;
								} else {
									_it.startAnim(dir, true);
								}
							}
							off += 7;
						}
						for (int i = 0; i < numCards; ++i) {
							int at = _data[off] & 0xFF;
							final short x = GameScreen.readShort(_data, off + 1);
							final short y = GameScreen.readShort(_data, off + 3);
							final byte dir = _data[off + 5];
							final byte varia = _data[off + 6];
							if (ScreenRenderer.isValidKey(at)) {
								int z = 5;
								// These ids are compared as signed bytes, so -49, -44, -43 and -41
								// stand for 207, 212, 213 and 215; the listed ids get 8 instead of
								// 5.
								if ((byte) at == 107 || (byte) at == 104 || (byte) at == 113 || (byte) at == -49
										|| (byte) at == -44 || (byte) at == -43 || (byte) at == -41)
									z = 8;
								final Sprite _it = new Sprite((byte) at, x << 12, y << 12, (byte) z);
								_it.variant = varia;
								if (at < 200) {
									_it.param = dir;
								} else {
									_it.startAnim(dir, true);
								}
							}
							off += 7;
						}
					}
					// Places sprite 43 wherever flag 0x800 switches between neighbouring points.
					// Switching on, it goes on the first flagged point with the point before as
					// pathPos and extra 3. Switching off, it goes on the last flagged point with
					// the point after as pathPos, extra 4 and the previous range index. segment
					// counts the range starts passed so far.
					int segment = 0;
					for (int point = 0; point < GameScreen.pathPointCount - 1; ++point) {
						if ((GameScreen.pathFlags[point] & 0x800) != (GameScreen.pathFlags[point + 1] & 0x800)) {
							if ((GameScreen.pathFlags[point] & 0x800) == 0x0) {
								final Sprite _it2 = new Sprite((byte) 43, GameScreen.pathX[point + 1],
										GameScreen.pathY[point + 1], (byte) 5, (byte) 2);
								_it2.pathPos = (point << 2 << 12);
								_it2.trailIndex = segment;
								_it2.extra = 3;
							} else {
								final Sprite _it2 = new Sprite((byte) 43, GameScreen.pathX[point], GameScreen.pathY[point],
										(byte) 5, (byte) 2);
								_it2.pathPos = (point + 1 << 2 << 12);
								_it2.trailIndex = segment - 1;
								_it2.extra = 4;
							}
						}
						if (segment < GameScreen.pathSegments.length && GameScreen.pathSegments[segment][0] == point) {
							++segment;
						}
					}
					break step;
				}
				case 5:
					// The world's set is reloaded only when its resource index, the first of three
					// entries per world, differs from the loaded one.
					GameScreen.temp = GameScreen.worldResources[GameScreen.selectedWorld * 3];
					if (GameScreen.temp != GameScreen.loadedWorldSet) {
						GameScreen.worldSet = null;
					}
					if (GameScreen.worldSet == null) {
						GameScreen.loadedWorldSet = GameScreen.temp;
						GameScreen.worldSet = GameScreen.loadAnimSet(GameScreen.temp, 0, false);
					}
					break step;
				case 6:
					// Same repeated preload as type 0 step 11.
					if (GameScreen.loadCounter == 0) {
						BitmapFont.releaseCache();
					}
					BitmapFont.preloadResource(GameScreen.loadCounter);
					if (++GameScreen.loadCounter != 39) {
						--GameScreen.loadStep;
					}
					break step;
				case 30:
					// Applies the world's third resource entry as the palette of set 25 and, if
					// loaded, set 24, then continues to round setup.
					ScreenRenderer.drawScreen(1);
					GameScreen.temp = GameScreen.worldResources[3 * GameScreen.currentWorld + 2];
					GameScreen.animSets[25].setPalette(GameScreen.temp);
					if (GameScreen.animSets[24] != null)
						GameScreen.animSets[24].setPalette(GameScreen.temp);
					break;
				case 31:
					break;
				default:
					// Steps 9 to 29 call loadNext(0); a true result jumps to 29, so the next call
					// runs step 30.
					if (GameScreen.loadStep >= 9 && GameScreen.loadStep < 30) {
						try {
							if (BitmapFont.loadNext(0)) {
								GameScreen.needsRedraw = true;
								GameScreen.loadStep = 29;
							}
						} catch (Exception e) {
						}
					}
					if (GameScreen.loadStep >= 30 && GameScreen.loadStep < 30) {
						try {
							if (BitmapFont.loadNext(1)) {
								GameScreen.needsRedraw = true;
								GameScreen.loadStep = 29;
							}
						} catch (Exception e) {
						}
					}
					break step;
				}
				// Round setup, run from steps 30 and 31.
				GameScreen.lives = 3;
				GameScreen.running = true;
				GameScreen.finished = false;
				GameScreen.paused = false;
				ScreenRenderer.computeStats();
				// A world beyond the track table, or one without tracks of its own, uses world 0's
				// track.
				if (GameScreen.currentWorld < GameScreen.worldTracks.length
						&& GameScreen.worldTracks[GameScreen.currentWorld].length != 0) {
					GameScreen.currentTrack = GameScreen.worldTracks[GameScreen.currentWorld];
				} else {
					GameScreen.currentTrack = GameScreen.worldTracks[0];
				}
				// levelParams[3] is rounded from 12 bits to an integer seed.
				ScreenRenderer.initRandom((GameScreen.levelParams[3] + 2048) >> 12);
				GameScreen.timerActive[1] = false;
				GameScreen.timerValue[1] = GameScreen.timerDefault[1];
				GameScreen.roundHits = 0;
				GameScreen.roundMisses = 0;
				GameScreen.roundCombo = 0;
				GameScreen.elapsedFrames = 0;
				GameScreen.eventCount = 0;
				GameScreen.elapsedTime = 0L;
				GameScreen.distance = 0;
				GameScreen.eventFlag = false;
				// The start point lies at fraction levelParams[1] (12-bit) of pathLength, so 2048
				// is halfway.
				BitmapFont.pathPoint((int) (((long) GameScreen.pathLength * GameScreen.levelParams[1]) >> 12),
						GameScreen.startPoint);
				// The start spawn is turned toward that point; angleOf receives dy as its x and dx
				// as its y.
				final int dx = GameScreen.startPoint[0] - GameScreen.spawnSprites[GameScreen.startSpawn].position[0];
				final int dy = GameScreen.startPoint[1] - GameScreen.spawnSprites[GameScreen.startSpawn].position[1];
				GameScreen.spawnAngles[GameScreen.startSpawn] = angleOf(dy, dx);
				BitmapFont.setSpawnAngle(GameScreen.startSpawn, GameScreen.spawnAngles[GameScreen.startSpawn]);
				// gameMode 0 records world + 1 in byte 45 and saves.
				if (GameScreen.gameMode == 0) {
					BitmapFont.writeByte(45, GameScreen.currentWorld + 1);
					BitmapFont.saveProfile(true);
				}
			}
		}
		// Each call advances loadStep until it reaches loadStepCount; then the cache is released
		// and a redraw is requested, and level loads also drop set 1's image cache.
		if (!GameScreen.loadingDone && ++GameScreen.loadStep >= GameScreen.loadStepCount) {
			BitmapFont.releaseCache();
			GameScreen.loadingDone = true;
			GameScreen.needsRedraw = true;
			if (GameScreen.loadType == 1) {
				GameScreen.animSets[1].imageCache = null;
			}
		}
	}


	/**
	 * Restores a menu's remembered index from menuPositions[itemCount] (0 when itemCount is
	 * negative), falls back to 0 if it lies past menuCount, and scrolls so the index sits in the
	 * last visible row: index 7 with 5 visible gives top 3. The slide starts finished at 40960.
	 */
	public static void setScroll(int itemCount, int visible) {
		GameScreen.menuTop = 0;
		GameScreen.menuVisible = visible;
		GameScreen.menuIndex = ((itemCount < 0) ? 0 : GameScreen.menuPositions[itemCount]);
		if (GameScreen.menuIndex > GameScreen.menuCount) {
			GameScreen.menuIndex = 0;
		}
		if (GameScreen.menuIndex > GameScreen.menuVisible - 1) {
			GameScreen.menuTop = GameScreen.menuIndex - (GameScreen.menuVisible - 1);
		}
		GameScreen.menuAnimEnd = 40960;
		GameScreen.menuAnim = 40960;
		GameScreen.menuHighlight = -1;
	}

	/**
	 * Removes the first entry equal to itemId by shifting later entries down one, then adjusts the
	 * index and scroll; nothing changes when the id is absent.
	 */
	public static void removeItem(int itemId) {
		boolean shifting = false;
		for (int i = 0; i < GameScreen.menuCount; i++) {
			if (GameScreen.menuItems[i] == itemId) {
				shifting = true;
			}
			if (shifting) {
				GameScreen.menuItems[i] = GameScreen.menuItems[i + 1];
			}
		}
		if (shifting) {
			GameScreen.menuCount--;
			if (GameScreen.menuIndex > GameScreen.menuCount) {
				GameScreen.menuIndex = 0;
			}
			if (GameScreen.menuIndex > GameScreen.menuVisible - 1) {
				GameScreen.menuTop = GameScreen.menuIndex - (GameScreen.menuVisible - 1);
			}
		}
	}

	/**
	 * Only the first matching entry is replaced.
	 */
	private static void replaceItem(int oldId, int newId) {
		for (int i = 0; i < GameScreen.menuCount; i++) {
			if (GameScreen.menuItems[i] == oldId) {
				GameScreen.menuItems[i] = newId;
				return;
			}
		}
	}

	/**
	 * When v is true item 34 becomes 33, when false 33 becomes 34, so the menu holds the member of
	 * the pair that matches the current state.
	 */
	public static void setFlagA(boolean v) {
		replaceItem(!v ? 33 : 34, v ? 33 : 34);
	}

	public static void setFlagB(boolean v) {
		replaceItem(!v ? 35 : 36, v ? 35 : 36);
	}

	/**
	 * Item 33 turns sound off and 34 turns it on, playing music 15 in the main menu or sound 16
	 * elsewhere. Item 35 writes 0 to byte 3 and reloads the records from ints 29 and 33; item 36
	 * writes 1 and zeroes them. Each item swaps to its partner.
	 */
	public static void handleMenu(int index) {
		if (index == 33) {
			setFlagA(false);
			GameScreen.soundEnabled = false;
			BitmapFont.stopSound(GameScreen.currentSound);
		} else if (index == 34) {
			setFlagA(true);
			GameScreen.soundEnabled = true;
			if (GameScreen.inMainMenu) {
				GameScreen.playMusic(15, false, true);
			} else {
				BitmapFont.playSound(16);
			}
		}
		if (index == 35) {
			setFlagB(false);
			BitmapFont.writeByte(3, 0);
			BitmapFont.saveProfile(true);
			GameScreen.recordTime = BitmapFont.readInt(29);
			GameScreen.recordScore = BitmapFont.readInt(33);
		} else if (index == 36) {
			setFlagB(true);
			BitmapFont.writeByte(3, 1);
			BitmapFont.saveProfile(true);
			GameScreen.recordTime = 0;
			GameScreen.recordScore = 0;
		}
	}

	/**
	 * Moves the highlight only while no slide is running: key bits 0x8008 go to the previous item
	 * and 0x40200 to the next, scrolling menuTop by one at the visible edge and starting a slide
	 * from 0. Wrapping jumps without a slide. Example: 8 items, 5 visible, going back from 0 gives
	 * index 7 and top 3.
	 */
	public static void updateCursor() {
		Sprite.updateLayer(11);
		if (GameScreen.menuCount > 1) {
			if (GameScreen.menuAnim == GameScreen.menuAnimEnd) {
				if ((GameScreen.keys & 0x8008) != 0) {
					--GameScreen.menuIndex;
					BitmapFont.playSound(17);
					GameScreen.menuScrolled = false;
					if (GameScreen.menuIndex < GameScreen.menuTop) {
						--GameScreen.menuTop;
						GameScreen.menuScrolled = true;
					}
					GameScreen.menuAnim = 0;
					GameScreen.menuForward = false;
					if (GameScreen.menuIndex < 0) {
						GameScreen.menuAnim = GameScreen.menuAnimEnd;
						GameScreen.menuIndex = GameScreen.menuCount - 1;
						GameScreen.menuTop = 0 > (GameScreen.menuCount - GameScreen.menuVisible) ? 0
								: (GameScreen.menuCount - GameScreen.menuVisible);
						GameScreen.menuHighlight = -1;
					}
				}
				if ((GameScreen.keys & 0x40200) != 0) {
					++GameScreen.menuIndex;
					BitmapFont.playSound(17);
					GameScreen.menuScrolled = false;
					if (GameScreen.menuIndex > GameScreen.menuTop + GameScreen.menuVisible - 1) {
						++GameScreen.menuTop;
						GameScreen.menuScrolled = true;
					}
					GameScreen.menuAnim = 0;
					GameScreen.menuForward = true;
					if (GameScreen.menuIndex == GameScreen.menuCount) {
						GameScreen.menuAnim = GameScreen.menuAnimEnd;
						GameScreen.menuIndex = 0;
						GameScreen.menuTop = 0;
						GameScreen.menuHighlight = -1;
					}
				}
			}
			if (GameScreen.menuAnim < GameScreen.menuAnimEnd) {
				// The slide advances 737280 * frameDelta >> 10 per call; with frameDelta 16 that
				// is 11520, which reaches 40960 in four calls.
				GameScreen.menuAnim += 737280 * GameScreen.frameDelta >> 10;
				if (GameScreen.menuAnim > GameScreen.menuAnimEnd) {
					GameScreen.menuAnim = GameScreen.menuAnimEnd;
				}
			}
		}
	}

	/**
	 * Page turner for the paged screens: key bits 0x10020 go to the previous page and 0x20080 to
	 * the next, wrapping at either end and starting a slide from 0. With menuAnimEnd 524288 and
	 * frameDelta 16, a slide takes 46 calls.
	 */
	private static void scrollIdle() {
		// The slide runs to its end at the list's rate; only then do the keys turn the page.
		if (GameScreen.menuAnim < GameScreen.menuAnimEnd) {
			GameScreen.menuAnim += 737280 * GameScreen.frameDelta >> 10;
			if (GameScreen.menuAnim > GameScreen.menuAnimEnd) {
				GameScreen.menuAnim = GameScreen.menuAnimEnd;
			}
		}
		if (GameScreen.menuAnim >= GameScreen.menuAnimEnd) {
			if ((GameScreen.keys & 0x10020) != 0) {
				--GameScreen.menuIndex;
				GameScreen.menuAnim = 0;
				GameScreen.menuForward = false;
				if (GameScreen.menuIndex < 0) {
					GameScreen.menuIndex = GameScreen.menuCount - 1;
				}
				BitmapFont.playSound(17);
			}
			if ((GameScreen.keys & 0x20080) != 0) {
				++GameScreen.menuIndex;
				GameScreen.menuAnim = 0;
				GameScreen.menuForward = true;
				if (GameScreen.menuIndex == GameScreen.menuCount) {
					GameScreen.menuIndex = 0;
				}
				BitmapFont.playSound(17);
			}
		}
	}

	/**
	 * Builds main menu 0. Item 15 becomes 17 when progress (0, 1) holds and byte 45 is 0,
	 * otherwise it becomes 16 when slot 4 is not empty; item 18 is removed while world 1 is
	 * locked.
	 */
	public static void handleInput() {
		BitmapFont.setMenu(0, GameScreen.mainMenu, 5);
		if (BitmapFont.checkProgress(0, 1) && BitmapFont.readByte(45) == 0) {
			replaceItem(15, 17);
		} else if (!BitmapFont.isSlotEmpty(4)) {
			replaceItem(15, 16);
		}
		if (BitmapFont.isWorldLocked(1)) {
			removeItem(18);
		}
	}

	/**
	 * Builds settings menu 2 and sets the sound and record items to the current state. Item 38 is
	 * removed unless the int at 25 has the bit named by entry 3 of each of the first three control
	 * sets.
	 */
	private static void resetMenu() {
		BitmapFont.setMenu(2, GameScreen.settingsMenu, 5);
		setFlagA(GameScreen.soundEnabled);
		setFlagB(BitmapFont.readByte(3) != 0);
		if ((((GameScreen.temp = BitmapFont.readInt(25)) & 1 << GameScreen.controlSets[0][3]) == 0)
				|| ((GameScreen.temp & 1 << GameScreen.controlSets[1][3]) == 0)
				|| ((GameScreen.temp & 1 << GameScreen.controlSets[2][3]) == 0)) {
			removeItem(38);
		}
	}

	/**
	 * Combines all four profile slots by moving GameScreen.saveOffset to i * 758 before each read,
	 * then restores it. With true, it ORs the 16-bit values at 12 and offers the bit count minus
	 * one worlds, at most 4 (0b111 gives 2). With false, it ORs the selected world's bytes and
	 * passes the bit count, capped at 7, to fillLevelMenu.
	 */
	private static void fillSlots(boolean campaignCompletion) {
		int tmp = GameScreen.saveOffset;
		if (campaignCompletion) {
			int unlockMask = 0;
			for (int i = 0; i <= 3; i++) {
				GameScreen.saveOffset = i * 758;
				unlockMask |= BitmapFont.readShort(12);
			}
			int completionLevel = GameScreen.bitCount(unlockMask) - 1;
			BitmapFont.setMenu(10, GameScreen.worldMenu, 5);
			GameScreen.menuCount = (completionLevel < 4) ? completionLevel : 4;
		} else {
			int globalLicense = 0;
			for (int i = 0; i <= 3; i++) {
				GameScreen.saveOffset = i * 758;
				globalLicense |= (BitmapFont.readByte(16 + GameScreen.selectedWorld) & 0xFF);
			}
			int licenseLevel = GameScreen.bitCount(globalLicense);
			int licenseCeiling = 7;
			int allowedLevel = (licenseCeiling < licenseLevel) ? licenseCeiling : licenseLevel;
			GameScreen.fillLevelMenu(-1, 49, allowedLevel, 5);
		}
		GameScreen.saveOffset = tmp;
	}

	/**
	 * Builds profile menu 7 and drops each entry that BitmapFont.isUnlocked rejects.
	 */
	private static void refreshSlots() {
		BitmapFont.setMenu(7, GameScreen.profileMenu, 5);
		// Walked from the last profile, so the entries that a removal shifts are already checked.
		for (int i = GameScreen.menuCount - 1; i >= 0; i--) {
			if (!BitmapFont.isUnlocked(i)) {
				removeItem(GameScreen.profileMenu[i]);
			}
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenIntro(int m) {
		// Start loads set 1, sets enabledMask to 3 and calls loadNext(0) twice.
		if (m == 0) {
			GameScreen.introSet = GameScreen.loadAnimSet(1, 0, false);
			GameScreen.enabledMask = 3;
			BitmapFont.loadNext(0);
			BitmapFont.loadNext(0);
		}
		// Once stateTime passes 500 it goes to state 62 if a finished load is waiting; otherwise
		// it starts a type 0 load through state 3.
		if (m == 1 && GameScreen.stateTime > 500) {
			GameScreen.nextState = 62;
			if (!consumeInput()) {
				GameScreen.nextLoadType = 0;
				BitmapFont.setState(3);
			}
		}
		if (m == 2) {
			GameScreen.graphics.setColor(0xFF000000);
			GameScreen.graphics.fillRect(0, 0, 128, 160);
			// Draws frame 0 of the intro set at the centre of the 128 by 160 screen.
			GameScreen.introSet.drawSprite(GameScreen.graphics, 0, 128 >> 1, 160 >> 1, 0, 0, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenMenu(int m) {
		// Start stops the current sound and, unless a load is already running, sets up a load of
		// nextLoadType: it resets round and sprite state and sets loadStepCount to 28 for type 0
		// or 33 for type 1.
		if (m == 0) {
			BitmapFont.stopSound(GameScreen.currentSound);
			BitmapFont.stopSound(GameScreen.currentSound);
			GameScreen.currentSound = -1;
			BitmapFont.setSoftKeys(0, 0, false);

			GameScreen.needsRedraw = true;
			Sprite.updateLayer(11);

			if (!GameScreen.loading) {
				final int prId = GameScreen.nextLoadType;
				GameScreen.temp = GameScreen.random.nextInt();

				// Tip text index is 271 plus a random remainder, taken modulo 14 for worlds above
				// 2 and modulo 12 otherwise; world 1 gives 271 to 282.
				GameScreen.loadingTip = 271 + ((GameScreen.temp < 0) ? -GameScreen.temp : GameScreen.temp)
						% (14 - ((GameScreen.selectedWorld > 2) ? 0 : 2));
				GameScreen.loadingDone = false;
				GameScreen.loading = true;
				GameScreen.loadStep = 0;
				GameScreen.loadType = prId;
				GameScreen.loadCounter = 0;

				GameScreen.timerActive[2] = false;
				GameScreen.timerValue[2] = GameScreen.timerDefault[2];
				GameScreen.resetLevelState();
				GameScreen.targetIndex = -1;
				GameScreen.spawnSprites = null;
				GameScreen.finishSprite = null;
				GameScreen.targetReached = false;
				GameScreen.targetCount = 0;
				BitmapFont.setPaused(true);
				ScreenRenderer.resetState();
				Sprite.updateAll();
				switch (GameScreen.loadType) {
				case 0:
					GameScreen.inMainMenu = true;
					GameScreen.levelFlag = false;
					GameScreen.loadStepCount = 28;
					GameScreen.worldSet = null;
					GameScreen.enabledMask = 127;
					GameScreen.activeMask = 127;
					GameScreen.scrollX = 0;
					BitmapFont.resetPlayers();
					break;
				case 1:
					GameScreen.enabledMask = 127;
					GameScreen.activeMask = 127;
					BitmapFont.resetPlayers();
					GameScreen.inMainMenu = false;
					GameScreen.loadStepCount = 33;
					// World 0 levels 0 and 1 use the fixed tips 272 and 271.
					if (GameScreen.selectedWorld == 0) {
						if (GameScreen.selectedLevel == 0) {
							GameScreen.loadingTip = 272;
						}
						if (GameScreen.selectedLevel == 1) {
							GameScreen.loadingTip = 271;
						}
					}
					ScreenRenderer.selectIndex(GameScreen.selectedWorld, GameScreen.selectedLevel);
					GameScreen.scrollX = 0;
					GameScreen.scrollY = 0;
					// Type 1 ends with every mask bit set, replacing the 127 set above.
					GameScreen.enabledMask = -1;
					GameScreen.activeMask = -1;
					break;
				default:
					break;
				}
			}
		}
		if (m == 1) {
			// While loading, one updateLevel step runs per frame with exceptions discarded; once
			// loading is done, previousState 2 or key bits 0x80040 commit the pending state.
			if (GameScreen.loadingDone) {
				if (GameScreen.previousState == 2 || (GameScreen.keys & 0x80040) != 0) {
					consumeInput();
				}
			} else {
				try {
					updateLevel();
				} catch (Exception e) {
				}
			}
		}
		if (m == 2) {
			try {
				// Draws the loading screen, discarding any exception.
				BitmapFont.drawLoading(GameScreen.graphics, 0, GameScreen.loadingDone);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenAbout(int m) {
		if (m == 0) {
			GameScreen.introSet = null;
			BitmapFont.setSoftKeys(0, 0, false);
		}
		if (m == 1) {
			if ((GameScreen.keys & 0x80040) != 0) {
				BitmapFont.setState(10);
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			// Bit 0x200 of the clock toggles every 512 ms, so text 105 blinks; it is drawn with
			// palette 1 and spacing 3, and spacing goes back to 1 afterwards.
			if ((System.currentTimeMillis() & 0x200) != 0) {
				GameScreen.titleFont.setPalette(1);
				GameScreen.titleFont.spacing = 3;
				GameScreen.titleFont.drawWrappedText(GameScreen.graphics, GameScreen.texts[105], 64, 126, 33, 102);
				GameScreen.titleFont.spacing = 1;
			}
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenHelp(int m) {
		// Main menu screen. Start redraws the backdrop after states 16 or 20, reads the saved
		// character from byte 10 and builds the menu with handleInput.
		if (m == 0) {
			if (GameScreen.previousState == 16 || GameScreen.previousState == 20) {
				ScreenRenderer.drawScreen(0);
			}
			GameScreen.character = BitmapFont.readByte(10);
			BitmapFont.setSoftKeys(0, 4, true);
			handleInput();
			GameScreen.stateStart = System.currentTimeMillis();
		}
		// m == 3 stores the index back into menuPositions[0].
		if (m == 3) {
			GameScreen.menuPositions[0] = GameScreen.menuIndex;
		}
		if (m == 1) {
			// Music 15 starts once, 400 ms after entry; stateStart -1 marks it as started.
			if (GameScreen.stateStart > 0L) {
				final int ms = (int) (System.currentTimeMillis() - GameScreen.stateStart);
				if (ms > 400) {
					GameScreen.playMusic(15, false, false);
					GameScreen.stateStart = -1L;
				}
			}
			GameScreen.updateMenuState();
			updateCursor();
			if (GameScreen.dialogDone) {
				GameScreen.dialogDone = false;
				// Dialog 90 answered 1 exits. Dialog 88 answered 1 goes to state 3; any other
				// answer clears progress and continues from the map (state 16) or from the last
				// played level.
				if (GameScreen.dialogId == 90 && GameScreen.dialogChoice == 1) {
					ScreenRenderer.exitGame();
					return;
				}
				if (GameScreen.dialogId == 88) {
					if (GameScreen.dialogChoice == 1) {
						BitmapFont.setState(3);
					} else {
						BitmapFont.clearProgress(0);
						BitmapFont.writeByte(45, 0);
						BitmapFont.saveProfile(true);
						if (BitmapFont.readShort(37) > 0) {
							BitmapFont.setState(16);
						} else {
							// lastPlayed packs the world in the low byte and the level from bit 16
							// up.
							final int p = BitmapFont.lastPlayed();
							GameScreen.selectedWorld = p & 0xFF;
							GameScreen.selectedLevel = p >> 16;
							GameScreen.gameMode = 0;
							GameScreen.nextLoadType = 1;
							GameScreen.nextState = 30;
							resetRound(true);
							BitmapFont.setState(20);
						}
					}
				}
			}
			if ((GameScreen.keys & 0x80040) != 0 || (GameScreen.keys & 0x2000) != 0) {
				BitmapFont.playSound(16);
				// Item 17 starts from the map with character 0 and map index -1; 15 and 16 resume;
				// 18 picks world 0; the remaining items open other screens or the exit dialog.
				if (GameScreen.menuItems[GameScreen.menuIndex] == 17) {
					GameScreen.character = 0;
					GameScreen.menuPositions[6] = -1;
					BitmapFont.setState(16);
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 15
						|| GameScreen.menuItems[GameScreen.menuIndex] == 16) {
					if (BitmapFont.readShort(37) > 0) {
						BitmapFont.setState(16);
					} else {
						final int p = BitmapFont.lastPlayed();
						GameScreen.selectedWorld = p & 0xFF;
						GameScreen.selectedLevel = p >> 16;
						GameScreen.gameMode = 0;
						GameScreen.nextLoadType = 1;
						GameScreen.nextState = 30;
						resetRound(true);
						// Other worlds go straight to state 20; world 0 shows dialog 88 first.
						if (GameScreen.selectedWorld != 0) {
							BitmapFont.setState(20);
						} else {
							if (GameScreen.selectedWorld == 0)
								GameScreen.showDialog(88, 1, false);
							else
								BitmapFont.setState(3);
						}
					}
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 18) {
					GameScreen.selectedWorld = 0;
					GameScreen.menuPositions[6] = -1;
					BitmapFont.setState(16);
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 24) {
					GameScreen.menuPositions[11] = 0;
					BitmapFont.setState(18);
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 45) {
					GameScreen.menuPositions[7] = GameScreen.profileSlot;
					BitmapFont.setState(25);
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 23) {
					GameScreen.menuPositions[2] = 0;
					BitmapFont.setState(13);
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 20) {
					GameScreen.menuPositions[5] = 0;
					BitmapFont.setState(15);
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 21) {
					BitmapFont.setState(12);
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 25) {
					GameScreen.showDialog(90, 0, true);
				}
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			ScreenRenderer.drawMenu(GameScreen.graphics, 87, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenLevel(int m) {
		if (m == 0) {
			// Start restores the map index and lists levels. For worlds above 0 the count passed
			// to fillLevelMenu is the smaller of the world's level count and the number of bits in
			// byte 16 + world (5 levels with 0b111 give 3); world 0 uses the fixed level menu.
			GameScreen.menuIndex = GameScreen.menuPositions[6];
			GameScreen.menuAnim = 0;
			ScreenRenderer.drawScreen(5);
			BitmapFont.setSoftKeys(3, 4, true);
			if (GameScreen.selectedWorld != 0) {
				int licence = GameScreen.bitCount((BitmapFont.readByte(16 + GameScreen.selectedWorld) & 0xFF));
				GameScreen.fillLevelMenu(1, 49,
						(GameScreen.levelCounts[GameScreen.selectedWorld] < licence)
								? (int) GameScreen.levelCounts[GameScreen.selectedWorld]
								: licence,
						5);
			} else {
				BitmapFont.setMenu(1, GameScreen.levelMenu, 5);
			}
			// Returning from state 20 after choosing item 50 reopens the bonus menu.
			if (GameScreen.previousState == 20 && GameScreen.menuItems[GameScreen.menuPositions[1]] == 50) {
				BitmapFont.setMenu(9, GameScreen.bonusMenu, 5);
			}
			GameScreen.needsRedraw = true;
		}
		if (m == 3) {
			if (GameScreen.currentMenu == null || GameScreen.currentMenu == GameScreen.levelMenu) {
				GameScreen.menuPositions[1] = GameScreen.menuIndex;
			} else if (GameScreen.currentMenu == GameScreen.bonusMenu) {
				GameScreen.menuPositions[9] = GameScreen.menuIndex;
			}
		}
		if (m == 1) {
			updateCursor();
			// Key bit 0x4000 goes back: from the level menu to state 16, from the bonus menu to
			// the level menu.
			if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				if (GameScreen.currentMenu == null || GameScreen.currentMenu == GameScreen.levelMenu) {
					BitmapFont.setState(16);
					Sprite.drawTabs(GameScreen.backGraphics, -13, 26, 1);
				} else if (GameScreen.currentMenu == GameScreen.bonusMenu) {
					BitmapFont.setMenu(1, GameScreen.levelMenu, 5);
					GameScreen.needsRedraw = true;
				}
			}
			if ((GameScreen.keys & 0x82040) != 0 && GameScreen.menuCount > 0) {
				BitmapFont.playSound(16);
				if (GameScreen.selectedWorld == 0) {
					// World 0 items map to levels: 52 to level 0 and 53 to level 1 via state 3, 38
					// to level 2 and 51 to level 3 with tutorialStep reset via state 20; item 50
					// opens the bonus menu.
					if (GameScreen.menuItems[GameScreen.menuIndex] == 50) {
						GameScreen.needsRedraw = true;
						GameScreen.menuPositions[1] = GameScreen.menuIndex;
						BitmapFont.setMenu(9, GameScreen.bonusMenu, 5);
					} else {
						boolean onFoot = true;
						GameScreen.gameMode = 0;
						switch (GameScreen.menuItems[GameScreen.menuIndex]) {
						case 52:
							GameScreen.selectedLevel = 0;
							onFoot = false;
							break;
						case 53:
							GameScreen.selectedLevel = 1;
							onFoot = false;
							break;
						case 38:
							GameScreen.tutorialStep = 0;
							GameScreen.selectedLevel = 2;
							break;
						case 51:
							GameScreen.tutorialStep = 0;
							GameScreen.selectedLevel = 3;
							break;
						default:
							break;
						}
						GameScreen.nextLoadType = 1;
						GameScreen.nextState = 30;
						resetRound(true);
						BitmapFont.setState(onFoot ? 20 : 3);
					}
				} else {
					// In other worlds the menu index is the level.
					GameScreen.selectedLevel = GameScreen.menuIndex;
					GameScreen.nextLoadType = 1;
					GameScreen.nextState = 30;
					GameScreen.gameMode = 0;
					resetRound(true);
					BitmapFont.setState(20);
				}
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			// The title is text 50 for the bonus menu, otherwise text 61 + world.
			GameScreen.temp = (GameScreen.currentMenu == GameScreen.bonusMenu) ? 50 : (61 + GameScreen.selectedWorld);
			GameScreen.titleFont.setPalette(0);
			GameScreen.titleFont.wrapWidth(GameScreen.graphics, GameScreen.texts[GameScreen.temp], 64, 5, 3);
			ScreenRenderer.drawMenu(GameScreen.graphics, 80, 1);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenLevelPick(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 4, true);
			// Coming from state 20 it lists levels; otherwise it lists worlds.
			if (GameScreen.previousState == 20) {
				ScreenRenderer.drawScreen(0);
				fillSlots(false);
			} else {
				fillSlots(true);
			}
			GameScreen.needsRedraw = true;
		}
		if (m == 1) {
			updateCursor();
			if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				if (GameScreen.currentMenu == GameScreen.worldMenu) {
					GameScreen.selectedWorld = 0;
					BitmapFont.setState(18);
				} else {
					fillSlots(true);
				}
			}
			if ((GameScreen.keys & 0x80040) != 0 || (GameScreen.keys & 0x2000) != 0) {
				BitmapFont.playSound(16);
				if (GameScreen.currentMenu == GameScreen.worldMenu) {
					GameScreen.menuPositions[10] = GameScreen.menuIndex;
					// world = item - 62 + 1, so item 62 is world 1.
					GameScreen.selectedWorld = GameScreen.menuItems[GameScreen.menuIndex] - 62 + 1;
					fillSlots(false);
				} else {
					GameScreen.selectedLevel = GameScreen.menuIndex;
					GameScreen.nextLoadType = 1;
					GameScreen.nextState = 30;
					resetRound(true);
					BitmapFont.setState(20);
				}
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			ScreenRenderer.drawMenu(GameScreen.graphics, 80, 1);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenMap(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 4, true);
			// Restores the map node; -1 means the last played world, or 0 when slot 4 is empty.
			GameScreen.menuTop = GameScreen.menuIndex = GameScreen.menuPositions[6];
			GameScreen.scriptStep = -1;
			GameScreen.unlockedWorld = -1;
			GameScreen.gameMode = 0;
			if (GameScreen.menuIndex == -1) {
				int lowestUnlockedLevel = 0;
				if (!BitmapFont.isSlotEmpty(4)) {
					lowestUnlockedLevel = BitmapFont.lastPlayed() & 0xFF;
				}
				GameScreen.menuIndex = lowestUnlockedLevel;
			}
			// Character 0 marks a first visit: the character becomes 1 and is saved, and text 106
			// is shown with messageType 4 for profile slot 3, otherwise 1.
			if (GameScreen.character == 0) {
				GameScreen.character = 1;
				GameScreen.messageType = ((GameScreen.profileSlot == 3)
						? 4
						: 1);
				BitmapFont.showMessage(GameScreen.texts[106], 0, true);
				BitmapFont.setSoftKeys(0, 0, false);
				BitmapFont.writeByte(10, GameScreen.character);
				BitmapFont.saveProfile(true);
			} else {
				int mapflags;
				// A nonzero 16-bit value at 37 is a pending map event, and value - 1 is the node.
				// The first entry of that node's mapScripts row is a text index shown when
				// positive; node 4 appends "|~0|" and text 319, and other nodes get sprite 69 and
				// a scripted walk from entry 1. The value is then cleared and saved.
				if ((mapflags = BitmapFont.readShort(37)) != 0) {
					if (--mapflags != 4) {
						new Sprite((byte) 69, mapflags + 1, 0, (byte) 11);
					}
					GameScreen.temp = GameScreen.mapScripts[mapflags][0];
					GameScreen.menuVisible = mapflags;
					GameScreen.unlockedWorld = ((mapflags == 4) ? -1 : (mapflags + 1));
					if (mapflags != 4) {
						GameScreen.scriptStep = 1;
					}
					GameScreen.menuIndex = mapflags;
					GameScreen.menuTop = mapflags;
					if (GameScreen.temp > 0) {
						String text = GameScreen.toText(GameScreen.texts[GameScreen.temp]);
						if (mapflags == 4) {
							text = new StringBuffer().append(text).append("|~0|")
									.append(GameScreen.toText(GameScreen.texts[319])).toString();
						}
						GameScreen.messageType = 0;
						GameScreen.showMessage(text, 0, true);
					}
					BitmapFont.setSoftKeys(0, 0, false);
					BitmapFont.writeShort(37, 0);
					BitmapFont.saveProfile(true);
				}
			}
			// The cursor sprite starts at the node's position in mapPositions (two entries per
			// node) with a 12-point trail filled with that start.
			int world = GameScreen.menuIndex;
			int ix = GameScreen.mapPositions[world << 1];
			int iy = GameScreen.mapPositions[(world << 1) + 1];
			final Sprite _it2 = new Sprite((byte) 58, ix << 12, iy << 12, (byte) 11);
			_it2.startAnim(0, true);
			_it2.variant = 1;
			_it2.param = world;
			_it2.trailX = new int[12];
			_it2.trailY = new int[12];
			for (int i = 0; i < 12; i++) {
				_it2.trailX[i] = _it2.position[0];
				_it2.trailY[i] = _it2.position[1];
			}
			_it2.trailIndex = 1;
			_it2.extra = BitmapFont.readByte(11);
			GameScreen.menuAnim = 0;
			GameScreen.playMusic(14, true, false);
		}
		if (m == 1) {
			Sprite.updateLayer(11);
			if (GameScreen.dialogDone) {
				GameScreen.dialogDone = false;
				// Dialog 88 answered 1 starts world 0 level 0 via state 3; any other answer clears
				// progress and unlocks world 1 with a scripted walk.
				if (GameScreen.dialogId == 88) {
					GameScreen.gameMode = 0;
					GameScreen.nextState = 30;
					GameScreen.nextLoadType = 1;
					resetRound(true);
					if (GameScreen.dialogChoice == 1) {
						GameScreen.selectedWorld = 0;
						GameScreen.selectedLevel = 0;
						BitmapFont.setState(3);
					} else {
						BitmapFont.clearProgress(0);
						BitmapFont.writeShort(37, 0);
						BitmapFont.saveProfile(true);
						GameScreen.menuVisible = 0;
						GameScreen.scriptStep = 1;
						GameScreen.unlockedWorld = 1;
						GameScreen.menuTop = GameScreen.menuIndex;
						GameScreen.stateTime = 0;
						BitmapFont.setSoftKeys(0, 0, false);
					}
				}
			} else if (GameScreen.messageActive) {
				ScreenRenderer.updateScroll();
				GameScreen.messageActive = ScreenRenderer.updateMessage();
				if (!GameScreen.messageActive) {
					if (GameScreen.messageType == 1) {
						GameScreen.showDialog(88, 1, false);
					} else if (GameScreen.messageType == 4) {
						GameScreen.dialogDone = true;
						GameScreen.dialogChoice = 0;
						GameScreen.dialogId = 88;
						GameScreen.unlockedWorld = 0;
					} else {
						GameScreen.stateTime = 0;
					}
					if (GameScreen.unlockedWorld >= 0) {
						BitmapFont.setSoftKeys(0, 0, false);
					} else {
						BitmapFont.setSoftKeys(3, 4, true);
					}
				}
			} else if (GameScreen.unlockedWorld >= 0) {
				// An unlock pause lasts until stateTime passes 2000.
				if (GameScreen.stateTime > 2000) {
					BitmapFont.setSoftKeys(3, 4, true);
					GameScreen.unlockedWorld = -1;
				}
			} else {
				// Scripted map walk: replay the recorded key sequence
				if (GameScreen.scriptStep >= 0 && GameScreen.menuAnim == 0) {
					// The real keys are kept in temp and replaced by the script entry only while
					// no move is in progress; they are restored after the move check below.
					GameScreen.temp = GameScreen.keys;
					GameScreen.keys = GameScreen.mapScripts[GameScreen.menuVisible][GameScreen.scriptStep];
				}
				if ((GameScreen.keys & 0x4000) != 0) {
					BitmapFont.setState(10);
				}
				if ((GameScreen.keys & 0x80040) != 0 || (GameScreen.keys & 0x2000) != 0) {
					BitmapFont.playSound(16);
					GameScreen.selectedWorld = GameScreen.menuIndex;
					// Worlds with more than one level bit open the level list; the others start
					// level 0 directly.
					int licence = GameScreen.bitCount(BitmapFont.readByte(16 + GameScreen.selectedWorld) & 0xFF);
					if (licence > 1) {
						GameScreen.menuPositions[1] = 0;
						BitmapFont.setState(11);
					} else {
						GameScreen.selectedLevel = 0;
						GameScreen.nextLoadType = 1;
						GameScreen.gameMode = 0;
						GameScreen.nextState = 30;
						resetRound(true);
						if (GameScreen.selectedWorld != 0) {
							BitmapFont.setState(20);
						} else {
							BitmapFont.setState(3);
						}
					}
				}
				if (GameScreen.menuAnim == 0) {
					// mapLinks holds four neighbour nodes per node, -1 meaning none, and a move to
					// a locked world is refused. A move sets menuAnim to 1 and keeps the old node
					// in menuTop.
					final int idx = 4 * GameScreen.menuIndex;
					if (((GameScreen.keys & 0x10020) != 0) && GameScreen.mapLinks[idx] >= 0) {
						if (!BitmapFont.isWorldLocked(GameScreen.mapLinks[idx])) {
							GameScreen.menuAnim = 1;
							GameScreen.menuTop = GameScreen.menuIndex;
							GameScreen.menuIndex = GameScreen.mapLinks[idx];
						}
					} else if (((GameScreen.keys & 0x20080) != 0) && GameScreen.mapLinks[idx + 1] >= 0) {
						if (!BitmapFont.isWorldLocked(GameScreen.mapLinks[idx + 1])) {
							GameScreen.menuAnim = 1;
							GameScreen.menuTop = GameScreen.menuIndex;
							GameScreen.menuIndex = GameScreen.mapLinks[idx + 1];
						}
					} else if (((GameScreen.keys & 0x8008) != 0) && GameScreen.mapLinks[idx + 2] >= 0) {
						if (!BitmapFont.isWorldLocked(GameScreen.mapLinks[idx + 2])) {
							GameScreen.menuAnim = 1;
							GameScreen.menuTop = GameScreen.menuIndex;
							GameScreen.menuIndex = GameScreen.mapLinks[idx + 2];
						}
					} else if (((GameScreen.keys & 0x40200) != 0) && GameScreen.mapLinks[idx + 3] >= 0
							&& !BitmapFont.isWorldLocked(GameScreen.mapLinks[idx + 3])) {
						GameScreen.menuAnim = 1;
						GameScreen.menuTop = GameScreen.menuIndex;
						GameScreen.menuIndex = GameScreen.mapLinks[idx + 3];
					}
					if (GameScreen.scriptStep >= 0) {
						GameScreen.keys = GameScreen.temp;
						// The script ends after its last entry, and the soft keys return.
						if (++GameScreen.scriptStep == GameScreen.mapScripts[GameScreen.menuVisible].length) {
							GameScreen.scriptStep = -1;
							BitmapFont.setSoftKeys(3, 4, true);
						}
					}
				}
			}
		}
		if (m == 2) {
			ScreenRenderer.drawBackground(GameScreen.backGraphics, 1);
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			ScreenRenderer.drawHud(GameScreen.graphics);
			Sprite.drawLayer(GameScreen.graphics, 11);
			if (GameScreen.stateTime == 0) {
				Sprite.drawTabs(GameScreen.backGraphics, -13, 26, 1);
			}
			GameScreen.titleFont.setPalette(0);
			GameScreen.titleFont.wrapWidth(GameScreen.graphics, GameScreen.texts[61 + GameScreen.menuIndex], 64, 5, 3);
			GameScreen.titleFont.drawString(GameScreen.graphics, GameScreen.formatNumber(GameScreen.profileValue), 64,
					156, 3);
			if (GameScreen.messageActive || !GameScreen.messageShown) {
				Sprite.drawPanel(GameScreen.graphics);
			}
		}
		// m == 3 keeps the node for the next visit.
		if (m == 3) {
			GameScreen.menuPositions[6] = GameScreen.menuIndex;
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenStats(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 0, true);
			// Start formats text 322 with the MIDlet-Version application property and splits it
			// into pages 106 pixels wide. The page table goes into menuItems, three ints per page,
			// and menuCount is the page count.
			final MIDlet midlet = (MIDlet) GloftABRA.instance;
			GameScreen.aboutText = GameScreen.formatText(GameScreen.texts[322], midlet.getAppProperty("MIDlet-Version"));
			GameScreen.menuCount = GameScreen.textFont.measure(GameScreen.aboutText, 106, 99, GameScreen.menuItems, false);
			GameScreen.menuIndex = 0;
			GameScreen.menuAnimEnd = 524288;
			GameScreen.menuAnim = 524288;
			GameScreen.menuForward = true;
		}
		if (m == 3) {
			ScreenRenderer.drawScreen(0);
		}
		if (m == 1) {
			if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				BitmapFont.setState(10);
			}
			scrollIdle();
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			Sprite.drawTabs(GameScreen.graphics, 5, 130, 0);
			GameScreen.titleFont.setPalette(1);
			GameScreen.titleFont.drawText(GameScreen.graphics, GameScreen.texts[21], 64, 17, 3);
			GameScreen.textFont.drawString(GameScreen.graphics, new StringBuffer().append(GameScreen.menuIndex + 1)
					.append(" / ").append(GameScreen.menuCount).toString(), 64, 122, 3);
			final int arrow = 35 + (sinDeg(((1) * ((90 - (GameScreen.stateTime >> 1)) >> 0))) >> 12);
			GameScreen.arrows.drawSprite(GameScreen.graphics, 7, 64 - arrow, 122, 0, 0, 0);
			GameScreen.arrows.drawSprite(GameScreen.graphics, 5, 64 + arrow, 122, 0, 0, 0);
			final int yBase = 64;
			// Slide offset in rounded pixels: 0 when idle, 128 at the start of a slide (524288 >>
			// 12), negative when going back. Example: after one 11520 step it is (512768 + 2048)
			// >> 12 = 125.
			int yOffset = ((GameScreen.menuAnimEnd - GameScreen.menuAnim) * (GameScreen.menuForward ? 1 : -1) + 2048) >> 12;
			GameScreen.graphics.setClip(5, 0, 118, 160);
			// The page is drawn from its start line in the page table, shifted horizontally by the
			// slide.
			GameScreen.textFont.drawBytes(GameScreen.graphics, GameScreen.aboutText, yBase + yOffset, 70, 3,
					GameScreen.menuItems[3 * GameScreen.menuIndex], 99, 106);
			// During a slide the page being left is drawn 128 pixels away on the opposite side.
			if (yOffset != 0) {
				final int n = (GameScreen.menuIndex + (GameScreen.menuForward ? -1 : 1) + GameScreen.menuCount)
						% GameScreen.menuCount;
				GameScreen.textFont.drawBytes(GameScreen.graphics, GameScreen.aboutText,
						yBase + yOffset + ((GameScreen.menuAnimEnd + 2048) >> 12) * (GameScreen.menuForward ? -1 : 1), 70,
						3, GameScreen.menuItems[n * 3], 99, 106);
			}
			GameScreen.graphics.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenSettings(int m) {
		if (m == 0) {
			resetMenu();
			BitmapFont.setSoftKeys(3, 4, true);
		}
		if (m == 3) {
			GameScreen.menuPositions[2] = GameScreen.menuIndex;
		}
		if (m == 1) {
			updateCursor();
			if (GameScreen.dialogDone) {
				GameScreen.dialogDone = false;
				if (GameScreen.dialogId == 91) {
					// A confirmed reset erases all 3040 save bytes but keeps bytes 4 and 1, resets
					// the save and the score tables, saves, and then shows alert 92.
					if (GameScreen.dialogChoice == 1) {
						byte licence = BitmapFont.readByte(4);
						byte res_licence = BitmapFont.readByte(1);
						for (int i = 0; i < 3040; i++) {
							GameScreen.saveData[i] = 0;
						}
						BitmapFont.writeByte(4, licence);
						BitmapFont.writeByte(1, res_licence);
						BitmapFont.resetSave();
						GameScreen.highScores = new int[14];
						GameScreen.bestTimes = new int[12];
						BitmapFont.saveProfile(true);
						GameScreen.profileValue = 0;
						GameScreen.showAlert(92);
					}
				} else if (GameScreen.dialogId == 92) {
					GameScreen.menuPositions[0] = 0;
					BitmapFont.setState(10);
				} else {
					GameScreen.menuPositions[2] = 0;
					resetMenu();
				}
			} else {
				if ((GameScreen.keys & 0x4000) != 0) {
					BitmapFont.playSound(16);
					if (GameScreen.currentMenu == GameScreen.settingsMenu) {
						BitmapFont.setState(10);
					} else if (GameScreen.currentMenu == GameScreen.profileMenu) {
						resetMenu();
					}
				}
				if ((GameScreen.keys & 0x80040) != 0 || (GameScreen.keys & 0x2000) != 0) {
					if (GameScreen.menuItems[GameScreen.menuIndex] == 30) {
						GameScreen.showDialog(91, 0, true);
					} else if (GameScreen.menuItems[GameScreen.menuIndex] == 32) {
						BitmapFont.setState(60);
					} else if (GameScreen.menuItems[GameScreen.menuIndex] == 38) {
						BitmapFont.setState(24);
					} else if (GameScreen.menuItems[GameScreen.menuIndex] == 37) {
						// Item 37 switches to the profile list and scrolls so the remembered index
						// is visible.
						GameScreen.menuPositions[2] = GameScreen.menuIndex;
						GameScreen.menuPositions[7] = GameScreen.profileSlot;
						refreshSlots();
						if (GameScreen.menuIndex > GameScreen.menuVisible - 1) {
							GameScreen.menuTop = GameScreen.menuIndex - (GameScreen.menuVisible - 1);
						}
					} else if (GameScreen.menuItems[GameScreen.menuIndex] >= 56
							&& GameScreen.menuItems[GameScreen.menuIndex] <= 59) {
						// Items 56 to 59 select profile 0 to 3. World 1's lock state is checked
						// before and after loading, because handleInput removes item 18 while that
						// world is locked, which shifts the remembered main menu index by one.
						boolean b = !BitmapFont.isWorldLocked(1);
						GameScreen.profileSlot = GameScreen.menuItems[GameScreen.menuIndex] - 56;
						BitmapFont.writeByte(6, GameScreen.profileSlot);
						BitmapFont.saveProfile(true);
						GameScreen.saveOffset = GameScreen.profileSlot * 758;
						GameScreen.profileValue = BitmapFont.readProfileValue();
						BitmapFont.loadProfile();
						if (b != !BitmapFont.isWorldLocked(1)) {
							GameScreen.menuPositions[0] += ((b) ? -1 : 1);
						}
						GameScreen.showNotice(BitmapFont.formatPair(GameScreen.texts[85],
								GameScreen.texts[GameScreen.menuItems[GameScreen.menuIndex]]));
					} else {
						handleMenu(GameScreen.menuItems[GameScreen.menuIndex]);
					}
				}
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			ScreenRenderer.drawMenu(GameScreen.graphics, 72, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenSound(int m) {
		if (m == 0) {
			// Help menu: items 43, 38 and 51 set messageType to 0, 1 and 2 and open state 19.
			BitmapFont.setMenu(5, GameScreen.helpMenu, 5);
			BitmapFont.setSoftKeys(3, 4, true);
		}
		if (m == 3) {
			GameScreen.menuPositions[5] = GameScreen.menuIndex;
		}
		if (m == 1) {
			if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				BitmapFont.setState(10);
			}
			updateCursor();
			if ((GameScreen.keys & 0x80040) != 0 || (GameScreen.keys & 0x2000) != 0) {
				BitmapFont.playSound(16);
				if (GameScreen.menuItems[GameScreen.menuIndex] == 43) {
					GameScreen.messageType = 0;
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 38) {
					GameScreen.messageType = 1;
				} else if (GameScreen.menuItems[GameScreen.menuIndex] == 51) {
					GameScreen.messageType = 2;
				}
				BitmapFont.setState(19);
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			ScreenRenderer.drawMenu(GameScreen.graphics, 72, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenPlay(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 0, true);
			// The page count comes from helpPageCounts for the current messageType.
			GameScreen.menuCount = GameScreen.helpPageCounts[GameScreen.messageType];
			GameScreen.menuIndex = 0;
			GameScreen.menuAnimEnd = 524288;
			GameScreen.menuAnim = 524288;
			GameScreen.menuForward = true;
			GameScreen.needsRedraw = true;
		}
		if (m == 1) {
			if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				BitmapFont.setState(GameScreen.previousState);
			}
			scrollIdle();
		}
		if (m == 2) {
			// The backdrop is redrawn only when needsRedraw is set.
			if (GameScreen.needsRedraw) {
				GameScreen.needsRedraw = false;
				GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
				GameScreen.temp = -1;
			}
			Sprite.drawTabs(GameScreen.graphics, 7, 130, 0);
			GameScreen.titleFont.setPalette(0);
			GameScreen.titleFont.drawText(GameScreen.graphics, GameScreen.texts[GameScreen.helpMenu[GameScreen.messageType]],
					64, 20, 3);
			GameScreen.textFont.drawString(GameScreen.graphics, new StringBuffer().append("").append(GameScreen.menuIndex + 1)
					.append(" / ").append(GameScreen.menuCount).toString(), 64, 127, 3);
			final int yBase = 64;
			int yOffset = ((GameScreen.menuAnimEnd - GameScreen.menuAnim) * (GameScreen.menuForward ? 1 : -1) + 2048) >> 12;
			GameScreen.graphics.setClip(5, 0, 118, 160);
			ScreenRenderer.drawItemInfo(GameScreen.graphics, yBase + yOffset, GameScreen.menuIndex);
			if (yOffset != 0) {
				// The neighbour page wraps around: moving back from page 0 to page 3 of 4 makes
				// the neighbour 4, which wraps to 0.
				int n = GameScreen.menuIndex + (GameScreen.menuForward ? -1 : 1);
				if (n == -1) {
					n = GameScreen.menuCount - 1;
				}
				if (n == GameScreen.menuCount) {
					n = 0;
				}
				ScreenRenderer.drawItemInfo(GameScreen.graphics,
						yBase + yOffset + ((GameScreen.menuAnimEnd + 2048) >> 12) * (GameScreen.menuForward ? -1 : 1), n);
			}
			GameScreen.graphics.setClip(0, 0, 128, 160);
			final int arrow = 35 + (sinDeg(((1) * ((90 - (GameScreen.stateTime >> 1)) >> 0))) >> 12);
			GameScreen.arrows.drawSprite(GameScreen.graphics, 7, 64 - arrow, 127, 0, 0, 0);
			GameScreen.arrows.drawSprite(GameScreen.graphics, 5, 64 + arrow, 127, 0, 0, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenItems(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 0, true);
			// The page count is the number of bits in the 16-bit value at 12.
			GameScreen.menuCount = GameScreen.bitCount(BitmapFont.readShort(12));
			GameScreen.menuIndex = 0;
			GameScreen.menuAnimEnd = 524288;
			GameScreen.menuAnim = 524288;
			GameScreen.menuForward = true;
			// collected[0] to [3] each sum eight ints starting at 278 + 4i: i 0 to 7 go into [0],
			// 8 to 15 into [1], and so on.
			for (int i = 0; i < 32; i++) {
				if (i % 8 == 0) {
					GameScreen.collected[i >> 3] = 0;
				}
				GameScreen.collected[i >> 3] += BitmapFont.readInt(278 + (i << 2));
			}
		}
		if (m == 1) {
			if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				BitmapFont.setState(25);
			}
			// Paging only happens when there is more than one page.
			if (GameScreen.menuCount > 1) {
				scrollIdle();
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			Sprite.drawTabs(GameScreen.graphics, 7, 130, 0);
			GameScreen.titleFont.setPalette(1);
			GameScreen.titleFont.drawText(GameScreen.graphics, GameScreen.texts[19], 64, 20, 3);
			if (GameScreen.menuCount > 1) {
				GameScreen.textFont.drawString(GameScreen.graphics, new StringBuffer().append("")
						.append(GameScreen.menuIndex + 1).append(" / ").append(GameScreen.menuCount).toString(), 64, 127, 3);
				final int arrow = 35 + (sinDeg(((1) * ((90 - (GameScreen.stateTime >> 1)) >> 0))) >> 12);
				GameScreen.arrows.drawSprite(GameScreen.graphics, 7, 64 - arrow, 127, 0, 0, 0);
				GameScreen.arrows.drawSprite(GameScreen.graphics, 5, 64 + arrow, 127, 0, 0, 0);
			}
			GameScreen.graphics.setClip(5, 0, 118, 160);
			ScreenRenderer.drawStats(GameScreen.graphics, GameScreen.menuIndex, 64);
			GameScreen.graphics.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenTrophies(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 0, true);
			// Five fixed pages.
			GameScreen.menuCount = 5;
			GameScreen.menuIndex = 0;
			GameScreen.menuAnimEnd = 524288;
			GameScreen.menuAnim = 524288;
			GameScreen.menuForward = true;
		}
		if (m == 1) {
			if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				BitmapFont.setState(25);
			}
			scrollIdle();
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			Sprite.drawTabs(GameScreen.graphics, 7, 130, 0);
			GameScreen.titleFont.setPalette(1);
			GameScreen.titleFont.drawText(GameScreen.graphics, GameScreen.texts[22], 64, 20, 3);
			GameScreen.textFont.drawString(GameScreen.graphics, new StringBuffer().append("").append(GameScreen.menuIndex + 1)
					.append(" / ").append(GameScreen.menuCount).toString(), 64, 127, 3);
			final int arrow = 35 + (sinDeg(((1) * ((90 - (GameScreen.stateTime >> 1)) >> 0))) >> 12);
			GameScreen.arrows.drawSprite(GameScreen.graphics, 7, 64 - arrow, 127, 0, 0, 0);
			GameScreen.arrows.drawSprite(GameScreen.graphics, 5, 64 + arrow, 127, 0, 0, 0);
			GameScreen.graphics.setClip(5, 0, 118, 160);
			ScreenRenderer.drawInfoPage(GameScreen.graphics, GameScreen.menuIndex, 64);
			GameScreen.graphics.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenCards(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 4, true);
			GameScreen.menuAnim = 0;
			Sprite.updateLayer(11);
			if (GameScreen.character == 0) {
				GameScreen.character++;
			}
			// In byte 11 the low four bits are characters owned and the high four bits newly
			// gained ones. The first new one becomes the current character and is marked in
			// menuTop, then the high bits are cleared and written back.
			byte licence = BitmapFont.readByte(11);
			GameScreen.menuCount = GameScreen.bitCount((licence & 0xF));
			GameScreen.menuTop = -1;
			if ((licence & 0xF0) != 0) {
				for (int i = 0; i < 4; i++) {
					if ((licence & 1 << (i + 4)) != 0) {
						GameScreen.menuTop = GameScreen.character = (i + 1);
						break;
					}
				}
				BitmapFont.writeByte(11, licence & 0xF);
			}
			GameScreen.temp = 0;
			// menuItems gets character 1 to 4 for each owned bit, and menuIndex points at the
			// current character.
			for (int i = 0; i < 4; i++) {
				if ((licence & 1 << i) != 0) {
					GameScreen.menuItems[GameScreen.temp] = (i + 1);
					if (GameScreen.menuItems[GameScreen.temp] == GameScreen.character) {
						GameScreen.menuIndex = GameScreen.temp;
					}
					GameScreen.temp++;
				}
			}
		}
		if (m == 1) {
			if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				BitmapFont.setState(GameScreen.previousState);
				if (GameScreen.previousState == 11 && GameScreen.gameMode != 0) {
					GameScreen.selectedWorld = 0;
				}
			}
			BitmapFont.setSoftKeys(3, 4, true);
			if ((GameScreen.keys & 0x82040) != 0) {
				BitmapFont.playSound(16);
				GameScreen.character = GameScreen.menuItems[GameScreen.menuIndex];
				BitmapFont.writeByte(10, GameScreen.character);
				BitmapFont.saveProfile(true);
				// After a choice, previousState decides where play continues. From state 18 in
				// gameMode 2, ScreenRenderer.drawRandomCard supplies the world in its low byte and
				// the level from bit 16.
				switch (GameScreen.previousState) {
				case 10:
					if (GameScreen.mainMenu[GameScreen.menuPositions[0]] == 15) {
						BitmapFont.setState(3);
						break;
					}
					GameScreen.menuPositions[6] = -1;
					BitmapFont.setState(16);
					break;
				case 17:
				case 16:
				case 11:
					BitmapFont.setState(3);
					break;
				case 13:
					BitmapFont.setState(13);
					break;
				case 18:
					if (GameScreen.gameMode == 2) {
						GameScreen.selectedWorld = (GameScreen.temp = ScreenRenderer.drawRandomCard(GameScreen.challengeIndex))
								& 0xFF;
						GameScreen.selectedLevel = GameScreen.temp >> 16;
					}
					BitmapFont.setState(3);
					break;
				default:
					break;
				}
			} else if ((GameScreen.keys & 0x10020) != 0) {
				BitmapFont.playSound(17);
				// Previous and next wrap within menuCount.
				GameScreen.menuIndex = (GameScreen.menuIndex - 1 + GameScreen.menuCount) % GameScreen.menuCount;
			} else if ((GameScreen.keys & 0x20080) != 0) {
				BitmapFont.playSound(17);
				GameScreen.menuIndex = (GameScreen.menuIndex + 1) % GameScreen.menuCount;
			}
		}
		if (m == 2) {
			final int cur = GameScreen.menuItems[GameScreen.menuIndex];
			final int prev = GameScreen.menuItems[(GameScreen.menuIndex - 1 + GameScreen.menuCount) % GameScreen.menuCount];
			final int next = GameScreen.menuItems[(GameScreen.menuIndex + 1) % GameScreen.menuCount];
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			Sprite.drawTabs(GameScreen.graphics, 7, 130, 0);
			GameScreen.titleFont.setPalette(1);
			GameScreen.titleFont.drawText(GameScreen.graphics, GameScreen.texts[31], 64, 20, 3);
			GameScreen.graphics.setClip(5, 0, 118, 160);
			if (GameScreen.menuAnim > 0) {
				BitmapFont.drawCard(GameScreen.graphics, prev - 1, -136 + ((GameScreen.menuAnim + 2048) >> 12));
			}
			BitmapFont.drawCard(GameScreen.graphics, cur - 1, 64 + ((GameScreen.menuAnim + 2048) >> 12));
			if (GameScreen.menuAnim < 0) {
				BitmapFont.drawCard(GameScreen.graphics, next - 1, 264 + ((GameScreen.menuAnim + 2048) >> 12));
			}
			GameScreen.graphics.setClip(0, 0, 128, 160);
			// A newly gained character blinks text 237 every 512 ms.
			if (GameScreen.menuTop == cur && (System.currentTimeMillis() & 0x200) != 0) {
				GameScreen.textFont.drawText(GameScreen.graphics, GameScreen.texts[237], 64, 59, 3);
			}
			final int arrow = 16 + (sinDeg(((1) * ((90 - (GameScreen.stateTime >> 1)) >> 0))) >> 12);
			GameScreen.arrows.drawSprite(GameScreen.graphics, 7, 64 - (arrow + 32), 51, 0, 0, 0);
			GameScreen.arrows.drawSprite(GameScreen.graphics, 5, 64 + (arrow + 32), 51, 0, 0, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenUnlock(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 4, true);
			// Coming from state 10 it lists profiles; otherwise it shows the extras menu.
			if (GameScreen.previousState == 10) {
				refreshSlots();
			} else {
				BitmapFont.setMenu(12, GameScreen.extrasMenu, 5);
			}
		}
		if (m == 3) {
			GameScreen.menuPositions[12] = GameScreen.menuIndex;
		}
		if (m == 1) {
			if ((GameScreen.keys & 0x4000) != 0) {
				// Going back from the profile list reloads the active profile's data before
				// leaving; going back from the extras list returns to the profile list.
				if (GameScreen.currentMenu == GameScreen.profileMenu) {
					GameScreen.saveOffset = GameScreen.profileSlot * 758;
					GameScreen.profileValue = BitmapFont.readProfileValue();
					BitmapFont.loadProfile();
					BitmapFont.setState(10);
				} else {
					refreshSlots();
				}
				BitmapFont.playSound(16);
			} else {
				updateCursor();
				if ((GameScreen.keys & 0x80040) != 0 || (GameScreen.keys & 0x2000) != 0) {
					BitmapFont.playSound(16);
					if (GameScreen.currentMenu == GameScreen.profileMenu) {
						// Picking a profile loads that slot (item - 56) for viewing without
						// changing profileSlot, then shows the extras menu.
						GameScreen.temp = GameScreen.menuItems[GameScreen.menuIndex] - 56;
						GameScreen.saveOffset = GameScreen.temp * 758;
						GameScreen.profileValue = BitmapFont.readProfileValue();
						BitmapFont.loadProfile();
						GameScreen.menuPositions[7] = GameScreen.menuIndex;
						GameScreen.menuPositions[12] = 0;
						BitmapFont.setMenu(12, GameScreen.extrasMenu, 5);
					} else if (GameScreen.menuItems[GameScreen.menuIndex] == 19) {
						BitmapFont.setState(21);
					} else if (GameScreen.menuItems[GameScreen.menuIndex] == 22) {
						BitmapFont.setState(23);
					}
				}
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			ScreenRenderer.drawMenu(GameScreen.graphics, 87, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenGallery(int m) {
		if (m == 0) {
			BitmapFont.setMenu(8, GameScreen.controlsMenu, 5);
			BitmapFont.setSoftKeys(3, 4, true);
		}
		if (m == 3) {
			GameScreen.menuPositions[8] = GameScreen.menuIndex;
		}
		if (m == 1) {
			updateCursor();
			if (GameScreen.dialogDone) {
				GameScreen.dialogDone = false;
				BitmapFont.setMenu(8, GameScreen.controlsMenu, 5);
				GameScreen.menuIndex = GameScreen.menuPositions[8];
			} else if ((GameScreen.keys & 0x4000) != 0) {
				BitmapFont.playSound(16);
				if (GameScreen.currentMenu == GameScreen.controlsMenu) {
					BitmapFont.setState(13);
				} else {
					BitmapFont.setMenu(8, GameScreen.controlsMenu, 5);
					GameScreen.menuIndex = GameScreen.menuPositions[8];
				}
			} else if ((GameScreen.keys & 0x80040) != 0 || (GameScreen.keys & 0x2000) != 0) {
				BitmapFont.playSound(16);
				// Items 224 to 226 select control set 0 to 2 and list its four options, starting
				// at the choice saved in byte 41 + set. Choosing an option saves its index there
				// and shows text 104 with the set and option names.
				if (GameScreen.menuItems[GameScreen.menuIndex] >= 224 && GameScreen.menuItems[GameScreen.menuIndex] <= 226) {
					GameScreen.selectedSet = GameScreen.menuItems[GameScreen.menuIndex] - 224;
					final int[] newItems = new int[4];
					for (int i = 0; i < 4; i++) {
						newItems[i] = GameScreen.controlDefs[GameScreen.controlSets[GameScreen.selectedSet][i]][2];
					}
					GameScreen.menuPositions[8] = GameScreen.menuIndex;
					BitmapFont.setMenu(8, newItems, 5);
					GameScreen.menuIndex = BitmapFont.readByte(41 + GameScreen.selectedSet);
				} else {
					BitmapFont.writeByte(41 + GameScreen.selectedSet, GameScreen.menuIndex);
					final String sl = GameScreen.toText(GameScreen.texts[GameScreen.controlsMenu[GameScreen.selectedSet]]);
					final String ol = GameScreen.toText(GameScreen.texts[GameScreen.menuItems[GameScreen.menuIndex]]);
					GameScreen.showNotice(GameScreen.formatTexts(GameScreen.texts[104], new String[] { sl, ol }));
				}
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			ScreenRenderer.drawMenu(GameScreen.graphics, 72, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenOptions(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(3, 4, true);
			if (GameScreen.previousState == 20) {
				ScreenRenderer.drawScreen(0);
			}
			BitmapFont.setMenu(11, GameScreen.modesMenu, 5);
		}
		if (m == 3) {
			GameScreen.menuPositions[11] = GameScreen.menuIndex;
		}
		if (m == 1) {
			if (GameScreen.dialogDone) {
				GameScreen.dialogDone = false;
			} else {
				if ((GameScreen.keys & 0x4000) != 0) {
					BitmapFont.playSound(16);
					BitmapFont.setState(10);
				}
				updateCursor();
				if ((GameScreen.keys & 0x80040) != 0 || (GameScreen.keys & 0x2000) != 0) {
					BitmapFont.playSound(16);
					// Item 263 needs unlock 4 and starts gameMode 1 through state 17; item 265
					// needs unlock 5 and starts gameMode 2 from challenge 0. Otherwise alert 260
					// or 261 is shown.
					if (GameScreen.menuItems[GameScreen.menuIndex] == 263) {
						if (BitmapFont.isUnlocked(4)) {
							GameScreen.menuPositions[10] = 0;
							GameScreen.gameMode = 1;
							BitmapFont.setState(17);
						} else {
							GameScreen.showAlert(260);
						}
					} else {
						boolean doMap = false;
						if (GameScreen.menuItems[GameScreen.menuIndex] == 265) {
							if (BitmapFont.isUnlocked(5)) {
								GameScreen.gameMode = 2;
								GameScreen.challengeIndex = 0;
								GameScreen.challengeResult = -1;
								doMap = true;
							} else {
								GameScreen.showAlert(261);
							}
						}
						if (doMap) {
							GameScreen.nextLoadType = 1;
							GameScreen.nextState = 30;
							resetRound(true);
							BitmapFont.setState(20);
						}
					}
				}
			}
		}
		if (m == 2) {
			GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
			ScreenRenderer.drawMenu(GameScreen.graphics, 87, 0);
		}
	}

	/**
	 * @param m
	 *            0=start,1=run,2=draw
	 */
	public static void screenTitle(int m) {
		if (m == 0) {
			BitmapFont.setSoftKeys(0, 0, false);
			GameScreen.stateStep = 0;
			GameScreen.needsRedraw = false;
		}
		if (m == 1) {
			// The first run frame only advances stateStep and sets stateTime to 1; after that,
			// state 31 follows once stateTime reaches 1500.
			if (GameScreen.stateStep == 0) {
				GameScreen.stateStep++;
				GameScreen.stateTime = 1;
			} else if (GameScreen.stateTime >= 1500) {
				BitmapFont.setState(31);
			}
		}
		if (m == 2) {
			if (GameScreen.stateStep == 0) {
				BitmapFont.drawLoading(GameScreen.graphics, 0, true);
			} else {
				GameScreen.graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
				ScreenRenderer.drawTitle(GameScreen.graphics);
				// Progress is stateTime in 12 bits over 1500, so 750 gives 2048.
				BitmapFont.drawLoading(GameScreen.graphics, (GameScreen.stateTime << 12) / 1500, true);
			}
		}
	}

	/**
	 * Clears score and bonus state. A full reset reloads the record time and score from ints 29
	 * and 33, or zeroes them when byte 3 is set, and then clears the per-round stats.
	 */
	public static void resetRound(boolean fullReset) {
		GameScreen.score = 0;
		GameScreen.bonusStage = 0;
		GameScreen.bonusTimer = 0;
		GameScreen.bonusActive = false;
		GameScreen.bonusCount = 0;
		if (fullReset) {
			GameScreen.recordTime = BitmapFont.readInt(29);
			GameScreen.recordScore = BitmapFont.readInt(33);
			if (BitmapFont.readByte(3) != 0) {
				GameScreen.recordTime = 0;
				GameScreen.recordScore = 0;
			}
		}
		resetStats();
	}

	public static void resetStats() {
		GameScreen.distanceCovered = 0;
		GameScreen.score = 0;
		GameScreen.jumpCount = 0;
		GameScreen.missCount = 0;
		GameScreen.lostCount = 0;
		GameScreen.jumpCount = 0;
		GameScreen.itemCount = 0;
		GameScreen.enemyCount = 0;
		GameScreen.killCount = 0;
		// lastBonusStage takes the stage before a stage of 3 is cleared to 0 below.
		GameScreen.lastBonusStage = GameScreen.bonusStage;
		GameScreen.bonusTimer = 0;
		GameScreen.bonusCount = 0;
		GameScreen.bonusActive = false;
		GameScreen.comboCount = 0;
		GameScreen.maxCombo = 0;
		// Zeroes the first 23 entries of collected and remainingItems, 40 of eventLog and 60 of
		// history.
		for (int i = 0; i < 23; i++) {
			GameScreen.collected[i] = 0;
			GameScreen.remainingItems[i] = 0;
		}
		GameScreen.itemsLeft = false;
		for (int i = 0; i < 40; i++) {
			GameScreen.eventLog[i] = 0;
		}
		for (int i = 0; i < 60; i++) {
			GameScreen.history[i] = 0;
		}
		if (GameScreen.bonusStage == 3) {
			GameScreen.bonusStage = 0;
		}
		GameScreen.historyIndex = 0;
		GameScreen.eventIndex = 0;
	}

	/**
	 * Recounts remaining items from sprite list 4: each sprite adds to the slot given by its
	 * param, or to slot 15 when flag 0x2000000 is set. The current objective's target slots are
	 * then zeroed, and itemsLeft is true when any of slots 0 to 8 is still above 0.
	 */
	public static void computeFlags() {
		GameScreen.itemsLeft = false;
		for (int i = 0; i < 23; i++) {
			GameScreen.remainingItems[i] = 0;
		}
		for (Sprite it = Sprite.lists[4]; it != null; it = it.next) {
			if ((it.flags & 0x2000000) == 0) {
				++GameScreen.remainingItems[it.param];
			} else {
				++GameScreen.remainingItems[15];
			}
		}
		// Objective 26 zeroes the slot in the target's low 16 bits, and in mode 2 also the slot in
		// its high half, unless the target is 23. Objective 3 zeroes slot 0, and objective 4
		// zeroes the objectiveItem slot.
		if (GameScreen.objectiveType == 26) {
			if (GameScreen.objectiveTarget != 23) {
				int k = GameScreen.objectiveTarget & 0xFFFF;
				GameScreen.remainingItems[k] = 0;
				if (GameScreen.objectiveMode == 2) {
					k = GameScreen.objectiveTarget >> 16;
					GameScreen.remainingItems[k] = 0;
				}
			}
		} else if (GameScreen.objectiveType == 3) {
			GameScreen.remainingItems[0] = 0;
		} else if (GameScreen.objectiveType == 4) {
			GameScreen.remainingItems[GameScreen.objectiveItem] = 0;
		}
		for (int i = 0; i < 9; i++) {
			if (GameScreen.remainingItems[i] > 0) {
				GameScreen.itemsLeft = true;
				break;
			}
		}
	}
}
