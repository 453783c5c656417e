/*
 * Draws sprite frames and bitmap text, and also holds the game's fixed-point vector and angle
 * math, the staged loader and the menu screen handlers. A sprite blob is parsed once into entry,
 * part, frame-metric and palette tables. drawFrame walks a frame's part records and draws each
 * image entry as a PNG built in memory by createPNGImage, cached per color map, entry and
 * transform. The text methods map characters to glyph frames and share the static
 * rangeStart/rangeEnd pair, which drawWrappedLines sets one line at a time so drawText and
 * measureText only see that slice. The static screen handlers take a phase (0 sets up, 1 handles
 * keys, 2 draws, and 3 is where most store the selection) and share GameState fields. startLoading
 * must run before runLoadStep, which advances one load step per call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class SpriteFont {
	
	/**
	 * Extra pixels between text lines. measureText adds it with the line gap for each '|', and
	 * drawWrappedLines adds it to the height of entry 0 to get the line pitch. handleBlinkScreen
	 * raises it for one call and then sets it back to 1.
	 */
	private int lineSpacing = 1;
	/**
	 * Index range of the string that measureText and drawText process; -1 means the start or the
	 * end of the string. Only drawWrappedLines sets them, one line at a time, and it puts both
	 * back to -1 afterwards. Because they are static, while set they apply to every instance.
	 */
	private static int rangeStart = -1, rangeEnd = -1;
	private static int[] lineBreaks = new int[15];
	/**
	 * Results of the last measureText call: total text height and the widest line in pixels.
	 * drawText reads them right after calling measureText to place anchored text.
	 */
	public static int textHeight,maxLineWidth;

	
	final void setLineSpacing( int lineSpacing ) {
		this.lineSpacing = lineSpacing;
	}

	/**
	 * Returns the width in pixels of the widest '|'-separated line within rangeStart..rangeEnd.
	 * Each glyph counts its width from glyphMetrics plus its advance, and a space counts only
	 * glyph 0's width. Example with glyph widths 5 and 6 and advances 1 and 1 for "AB": the first
	 * glyph's advance is doubled, giving 5+2 + 6+1 = 14. textHeight starts at the height of entry
	 * 0 and grows by one line pitch per '|'.
	 */
	public final int measureText( String text ) {
		maxLineWidth = 0;
		textHeight = heights[0] & 0xff;
		int lineWidth = 0;
		int rangeStart = SpriteFont.rangeStart >= 0 ? SpriteFont.rangeStart : 0;
		int rangeEnd = SpriteFont.rangeEnd >= 0 ? SpriteFont.rangeEnd : text.length();
		for( int i = rangeStart ; i < rangeEnd ; i++ ) {
			int charWidth = 0;
			int advance;
			char ch = text.charAt( i );
			
			if( ch == ' ' ) {
				advance = getGlyphWidth( 0 );
			} else {
				if( ch == '|' ) {
					if( lineWidth > maxLineWidth ) {
						maxLineWidth = lineWidth;
					}
					lineWidth = 0;
					// Each '|' closes a line: its width is kept if it is the widest, and the
					// height grows by lineSpacing plus the gap byte that getLineGap reads.
					textHeight += lineSpacing + getLineGap( 0 );
					continue;
				}
				if( ch == '^' || ch == '~' ) {
					// '^' and '~' take the following character as their argument. Skipping it here
					// keeps a marker such as "^1" from adding width, in step with drawText, which
					// consumes the same two characters.
					i++;
					continue;
				} else {
					// Maps the character to a glyph frame index. Codes from 191 up shift down by
					// 120, 169 and 161 each go to a single slot, and '!' to '`' shift down by 32.
					// For example, 'A' (65) becomes glyph 33 and 233 becomes 113.
					if( ch >= 191 ) {
						ch -= 120;
					} else if( ch == 169 ) {
						ch -= 99;
					} else if( ch == 161 ) {
						ch -= 46;
					} else if( ch >= 'a' ) {
						// Lowercase 'a' to 'n' go to fixed glyph slots. Any other character from
						// 'a' to 190, apart from 161 and 169, keeps its code as the glyph index.
						switch( ch ) {
							case 'a':
								ch = 106;
								break;
							case 'b':
								ch = 109;
								break;
							case 'c':
								ch = 107;
								break;
							case 'd':
								ch = 113;
								break;
							case 'e':
								ch = 114;
								break;
							case 'f':
								ch = 112;
								break;
							case 'g':
								ch = 108;
								break;
							case 'h':
								ch = 110;
								break;
							case 'i':
								ch = 111;
								break;
							case 'j':
								ch = 121;
								break;
							case 'k':
								ch = 120;
								break;
							case 'l':
								ch = 94;
								break;
							case 'm':
								ch = 122;
								break;
							case 'n':
								ch = 100;
								break;
							default:
								break;
						}
					} else if( ch > ' ' ) {
						ch -= 32;
					}
					charWidth += this.getGlyphWidth( ch );
					// The first character of the range counts its advance twice, so the measured
					// width is one advance larger than the distance drawText's pen moves across
					// the same text.
					if( i == rangeStart ) {
						advance = getAdvance( ch ) << 1;
					} else {
						advance = getAdvance( ch );
					}
				}
			}
			lineWidth += charWidth + advance;
		}
		// The last line has no trailing '|', so it is compared here.
		if( lineWidth > maxLineWidth ) {
			maxLineWidth = lineWidth;
		}
		return maxLineWidth;
	}

	/**
	 * Width plus advance of one character, using the same glyph mapping as measureText but never
	 * doubling an advance. '|', '~' and '^' return 0, so drawWrappedLines and parseSegments can
	 * add every character's width and handle those characters separately.
	 */
	private int getCharWidth( int ch ) {
		int charWidth = 0;
		if( ch == ' ' ) {
			charWidth += getGlyphWidth( 0 );
		} else {
			if( ch != '|' ) {
				if( ch == '~' || ch == '^' ) {
					return charWidth;
				} else {
					if( ch >= 191 ) {
						ch -= 120;
					} else if( ch == 169 ) {
						ch -= 99;
					} else if( ch == 161 ) {
						ch -= 46;
					} else if( ch >= 'a' ) {
						switch( ch ) {
							case 'a':
								ch = 106;
								break;
							case 'b':
								ch = 109;
								break;
							case 'c':
								ch = 107;
								break;
							case 'd':
								ch = 113;
								break;
							case 'e':
								ch = 114;
								break;
							case 'f':
								ch = 112;
								break;
							case 'g':
								ch = 108;
								break;
							case 'h':
								ch = 110;
								break;
							case 'i':
								ch = 111;
								break;
							case 'j':
								ch = 121;
								break;
							case 'k':
								ch = 120;
								break;
							case 'l':
								ch = 94;
								break;
							case 'm':
								ch = 122;
								break;
							case 'n':
								ch = 100;
								break;
							default:
								break;
						}
					} else if( ch > ' ' ) {
						ch -= 32;
					}
					charWidth += getGlyphWidth( ch );
					charWidth += getAdvance( ch );
				}
			}
		}
		return charWidth;
	}

	/**
	 * Draws text glyph by glyph within rangeStart..rangeEnd from (startX, startY). The anchor bits
	 * are the MIDP Graphics values: RIGHT (8) moves left by the full measured width and HCENTER
	 * (1) by half of it; TOP (16) moves down by the full text height and VCENTER (2) by half.
	 * Example: a width of 40 with HCENTER at x 64 starts at 44. A '|' returns to the anchored x
	 * and moves down one line pitch, and "^d" switches to color map d.
	 */
	public final void drawText( Graphics g, final String text, int startX, int startY, int anchor ) {
		// partData[2] is the third byte of the part table, which in the four-byte part layout is
		// the y offset of the first part record; the start y is lowered by it before any anchor
		// adjustment.
		int drawY = startY - partData[2];
		// Measuring is needed only when one of these four alignment bits is set; LEFT, BOTTOM and
		// BASELINE keep the start point as given.
		if( ( anchor & 1 + 2 + 8 + 16 ) != 0 ) {
			measureText( text );
			if( ( anchor & 8 ) != 0 ) {
				startX -= maxLineWidth;
			} else if( ( anchor & 1 ) != 0 ) {
				startX -= maxLineWidth >> 1;
			}
			if( ( anchor & 16 ) != 0 ) {
				drawY += textHeight;
			} else if( ( anchor & 2 ) != 0 ) {
				drawY += textHeight >> 1;
			}
		}
		int drawX = startX;
		char nextChar;
		int rangeStart = SpriteFont.rangeStart >= 0 ? SpriteFont.rangeStart : 0;
		int rangeEnd = SpriteFont.rangeEnd >= 0 ? SpriteFont.rangeEnd : text.length();
		for( int currIdx = rangeStart ; currIdx < rangeEnd ; currIdx++ ) {
			char ch = text.charAt( currIdx );
			if( ch == ' ' ) {
				drawX += 0 + getGlyphWidth( 0 );
			} else {
				if( ch == '|' ) {
					// Lines after a '|' restart at the same anchored x and are not re-centred
					// here; drawWrappedLines gets per-line alignment by drawing each line in a
					// separate call.
					drawX = startX;
					drawY += lineSpacing + getLineGap( 0 );
				} else if( ch == '^' ) {
					// '^' followed by a digit selects the color map
					nextChar = text.charAt( currIdx + 1 );
					// The chosen map stays on the instance after drawing, so later text keeps it
					// until setCurrentMap or another marker changes it.
					currentMap = nextChar - 48;
					currIdx++;
				} else if( ch == '~' ) {
					currIdx++;
				} else {
					if( ch >= 191 ) {
						ch -= 120;
					} else if( ch == 169 ) {
						ch -= 99;
					} else if( ch == 161 ) {
						ch -= 46;
					} else if( ch >= 'a' ) {
						switch( ch ) {
							case 'a':
								ch = 106;
								break;
							case 'b':
								ch = 109;
								break;
							case 'c':
								ch = 107;
								break;
							case 'd':
								ch = 113;
								break;
							case 'e':
								ch = 114;
								break;
							case 'f':
								ch = 112;
								break;
							case 'g':
								ch = 108;
								break;
							case 'h':
								ch = 110;
								break;
							case 'i':
								ch = 111;
								break;
							case 'j':
								ch = 121;
								break;
							case 'k':
								ch = 120;
								break;
							case 'l':
								ch = 94;
								break;
							case 'm':
								ch = 122;
								break;
							case 'n':
								ch = 100;
								break;
							default:
								break;
						}
					} else if( ch > ' ' ) {
						ch -= 32;
					}
					drawFrame( g, ch, drawX, drawY, 0, 0, 0 );
					// The pen moves by width plus advance, the same amount getCharWidth reports.
					drawX += 0 + getGlyphWidth( ch ) + getAdvance( ch );
				}
			}
		}
	}

	public final void drawEncodedText( Graphics g, byte[] text, int x, int y, int anchor ) {
		// Decodes the byte string with GameState.decodeText, then draws it as drawText does.
		drawText( g, GameState.decodeText( text ), x, y, anchor );
	}

	/**
	 * Wraps with no start line and 9999 as both the line limit and the width limit, so in practice
	 * only '|' ends a line.
	 */
	public final int drawParagraph( Graphics g, String text, int x, int y, int anchor ) {
	    return drawWrappedLines( g, text, x, y, 3, 0, 9999, 9999 );
	}

	
	public final int drawParagraphLines( Graphics g, String text, int x, int y, int anchor, int maxWidth ) {
	    return drawWrappedLines( g, text, x, y, anchor, 0, 9999, maxWidth );
	}

	
	/**
	 * Decodes the byte string, then lays it out with only '|' breaks, centred horizontally and
	 * vertically (anchor 3).
	 */
	public final int drawEncodedParagraph( Graphics g, byte[] text, int x, int y, int anchor ) {
		return drawWrappedLines( g, GameState.decodeText( text ), 64, y, 3, 0, 9999, 9999 );
	}
	

	/**
	 * Decoded form of drawParagraphLines.
	 */
	public final int drawEncodedParagraphLines( Graphics g, byte[] text, int x, int y, int anchor, int maxWidth ) {
		return drawWrappedLines( g, GameState.decodeText( text ), x, y, anchor, 0, 9999, maxWidth );
	}
	
	/**
	 * Word-wraps text and draws lines cl to cl+xW-1, each at most yW pixels wide, returning the
	 * index of the last line drawn (0 if none). With a null Graphics it only returns the total
	 * height in pixels. A first pass records breaks in lineBreaks at each '|' and at the last
	 * space before the width overflows. A second pass sets rangeStart/rangeEnd to each line and
	 * calls drawText, so each line is aligned on its own. dZ is the anchor, and its BOTTOM (32)
	 * and VCENTER (2) bits place the block vertically.
	 */
	public final int drawWrappedLines( Graphics g, String text, int dX, int dY, int dZ, int cl, int xW, int yW ) {
		int lineCount = 0;
		int height = text.length();
		int totalW = 0, lastSpace = 0, cW = 0, lineBreakIdx = 0;
		if( cl <= 0 ) {
			lineBreakIdx++;
			lineBreaks[0] = -1;
		}
		for( int i = 0 ; i < height ; ++i ) {
			char thisChar; 
			if( ( thisChar = text.charAt( i ) ) == '|' ) {
				// lineCount is now the index of the line that starts after this '|'. Breaks before
				// line cl are not stored, so the first stored break is the one just before the
				// first line drawn.
				if( ++lineCount >= cl ) {
					lineBreaks[lineBreakIdx++] = i;
				}
				totalW = 0;
			} else {
				totalW += getCharWidth( thisChar );
				if( thisChar == ' ' ) {
					// lastSpace and cW remember the most recent space and the width up to and
					// including it, so that an overflow can break the line there.
					lastSpace = i;
					cW = totalW;
				} else if( thisChar == '^' ) {
					// '^' takes the next character as its argument; getCharWidth already counted
					// the '^' as 0, and skipping the argument keeps it from adding width.
					i++;
				} else if( thisChar == '~' ) {
					if( lineCount > cl ) {
						xW = xW < lineCount - cl ? xW : lineCount - cl;
						break;
					}
					++i;
					char nextChar;
					// After a '~' whose argument is '0' to '8', 'A' or 'B', the width limit drops
					// to 97 pixels for the rest of the text.
					if( ( nextChar = text.charAt( i ) ) == '0' || nextChar == 'A' || nextChar == 'B' || nextChar > '0' && nextChar < '9' ) {
						yW = 99 - 2;
					}
				}
				// An overflow breaks at the last space, and only the width after that space
				// carries into the new line. Example with limit 50: "aaaa " reaches 27 with the
				// space and the fourth 'b' brings the total to 51, so the break goes at the space
				// and 51 - 27 = 24 carries over.
				if( totalW > yW ) {
					if( ++lineCount >= cl ) {
						lineBreaks[lineBreakIdx++] = lastSpace;
					}
					totalW -= cW;
				}
			}
		}
		// The line limit is cut to the lines that exist from cl on. lineCount still counts breaks
		// at this point, so lineCount - cl + 1 lines are available.
		if( lineCount - cl + 1 < xW ) {
			xW = lineCount - cl + 1;
		}
		// From here on, lineCount is the number of lines rather than the index of the last one.
		++lineCount;
		
		// The text length closes the range of the last line.
		lineBreaks[lineBreakIdx] = height;
		// Line pitch: height of entry 0 plus lineSpacing.
		int currentVisPos = lineSpacing + ( heights[0] & 0xff );
		
		// Height mode: lines times pitch, minus the spacing below the last line. Example: 3 lines
		// of height 10 with spacing 1 give 11 * 3 - 1 = 32.
		if( g == null ) {
			return currentVisPos * lineCount - lineSpacing;
		}
		// Vertical placement counts only the lines that will be drawn: BOTTOM lifts the block by
		// all but one line pitch, and VCENTER by half of that. Example: 4 lines at pitch 11 with
		// VCENTER start 33 >> 1 = 16 pixels higher. drawText still applies its own vertical bits
		// to each line.
		if( ( dZ & 32 ) != 0 ) {
			dY -= currentVisPos * ( ( lineCount < xW ? lineCount : xW ) - 1 );
		} else if( ( dZ & 2 ) != 0 ) {
			dY -= ( currentVisPos * ( ( lineCount < xW ? lineCount : xW ) - 1 ) ) >> 1;
		}
		int cy = dY;
		int lastLine = 0;
		lineBreakIdx = 0;

		for( int k = cl ; k < cl + xW && k < lineCount ; k++ ) {
			// Each range begins one past the separator, so the '|' or space that ended the
			// previous line is not drawn.
			rangeStart = lineBreaks[lineBreakIdx] + 1;
			rangeEnd = lineBreaks[++lineBreakIdx];
			drawText( g, text, dX, cy, dZ );
			cy += currentVisPos;
			lastLine = k;
		}
		// Reset so that later measureText and drawText calls cover whole strings again.
		rangeStart = -1;
		rangeEnd = -1;
		
		return lastLine;
	}

	public final int parseSegments(String text, int cl, int xW, int[] segs, boolean flag) {
		int totalW = 0, cW, height = 0, currentVisPos = 0, charWidth = 0;

		if( text.charAt( 0 ) != '~' ) {
			segs[0] = 0;
			segs[1] = 99;
			segs[2] = 3;
			height = 1;
		}
		cW = 0;
		for( int i = 0, j = text.length() ; i < j ; i++ ) {
			char currentChar;
			if( ( currentChar = text.charAt( i ) ) == '|' ) {
				// cW counts every line of the text, and currentVisPos only the lines on the
				// current page. A '|' just before a '~', or at the end of the text, on a page's
				// last line is not counted on the page, so it does not open an extra page ahead of
				// the marker's own.
				if( i + 1 < j && text.charAt( i + 1 ) != '~' || currentVisPos != xW - 1 ) {
					currentVisPos++;
				}
				cW++;
				totalW = 0;
			} else {
				totalW += getCharWidth( currentChar );
				if( currentChar == ' ' ) {
					charWidth = totalW;
				} else {
					if( currentChar == '^' ) {
						++i;
					} else if( currentChar == '~' ) {
						cW++;
						segs[3 * height] = cW;
						segs[3 * height + 2] = 3;
						currentChar = text.charAt( i + 1 );
						segs[3 * height + 1] = currentChar - 48;
						if( currentChar != '~' ) {
							if( segs[3 * height + 1] == 0 ) {
								cl = 97;
							} else if( segs[3 * height + 1] < 12 ) {
								cl = 97;
							}
						}
						currentVisPos = 0;
						height++;
						totalW = 0;
						// With the loop's own increment this skips the '~', its argument and the
						// character after them, normally the '|' ending the marker line, which cW
						// has already counted.
						i += 2;
					}
				}
				// A width overflow starts a new line, breaking at the last space as
				// drawWrappedLines does.
				if( totalW > cl ) {
					cW++;
					currentVisPos++;
					totalW -= charWidth;
				}
			}
			// A full page opens the next one at the current line, carrying over the previous
			// page's value.
			if( currentVisPos == xW ) {
				segs[3 * height] = cW;
				segs[3 * height + 1] = height > 0 ? segs[3 * ( height - 1 ) + 1] : 99;
				segs[3 * height + 2] = 3;
				currentVisPos = 0;
				height++;
			}
		}
		
		// With flag set, a page that has the same value as the previous page moves its start back
		// one line, and the previous page's third field drops from 3 to 2. This happens when the
		// page starts within 2 lines of the next page, or when it is the last page and starts at
		// the final line count.
		if( flag ) {
			for( int currentEntry = 1 ; currentEntry < height ; currentEntry++ ) {
				if( segs[3 * currentEntry + 1] == segs[3 * ( currentEntry - 1 ) + 1] ) {
					if( currentEntry == height - 1 ) {
						if(segs[3 * currentEntry] == cW) {
							segs[3 * currentEntry ]--;
							segs[3 * ( currentEntry - 1 ) + 2]--;
						}
					} else if( segs[3 * ( currentEntry + 1 )] - segs[3 * currentEntry] <= 2 ) {
						segs[3 * currentEntry]--;
						segs[3 * ( currentEntry - 1 ) + 2]--;
					}
				}
			}
		}
		return height;
	}
	
	
	/**
	 * glyphMetrics holds four bytes per frame; byte 0 is read as a signed advance.
	 */
	private int getAdvance( int glyph ) {
		
		return glyphMetrics[glyph << 2];
	}

	/**
	 * Byte 2 of the frame's four metric bytes, read unsigned, is the glyph width.
	 */
	private int getGlyphWidth( int glyph ) {
		
		return glyphMetrics[( glyph << 2 ) + 2] & 0xff;
	}

	/**
	 * Always reads byte 3 of frame 0's metric bytes, which is the gap added per text line.
	 */
	private int getLineGap( int glyph ) {
		
		return glyphMetrics[3] & 0xff;
	}

	
	private int indexMap = -1;
	/**
	 * Fixed byte sequences that createPNGImage copies into pngBuffer: the signature written first,
	 * the chunk type names, the fixed tail of the header chunk, the closing chunk, and the three
	 * bytes that open the image data stream.
	 */
	private static byte pngSignature[] = { ( byte )137, ( byte )80, ( byte )78, ( byte )71, ( byte )13, ( byte )10, ( byte )26, ( byte )10 };
	private static byte ihdrType[] = { ( byte )'I', ( byte )'H', ( byte )'D', ( byte )'R' };
	private static byte plteType[] = {( byte ) 'P',( byte )  'L',( byte ) 'T',( byte )  'E' };
	private static byte trnsType[] = { ( byte )'t', ( byte )'R', ( byte )'N', ( byte )'S' };
	private static byte idatType[] = { ( byte )'I', ( byte )'D', ( byte )'A', ( byte )'T' };
	private static byte ihdrPaletteTail[] = {(byte)8,(byte)3,(byte)0,(byte)0,(byte)0 };
	private static byte iendData[] = { ( byte )0, ( byte )0, ( byte )0, ( byte )0, ( byte )'I', ( byte )'E', ( byte )'N', ( byte )'D', ( byte )'\u00ae', ( byte )'B', ( byte )'`', ( byte )'\u0082' };
	private static byte zlibHeader[] = { ( byte )120, ( byte )156, ( byte )1 };
	/**
	 * Lookup table for the CRC-32 checksum that PNG chunks carry, filled once by the static
	 * initializer below.
	 */
	private static int crcTable[] = new int[256];
	/**
	 * Shared buffer where each PNG is assembled; every image must fit in its 2048 bytes, and each
	 * build overwrites the previous one.
	 */
	private static byte pngBuffer[] = new byte[2048];
	/**
	 * Write position in pngBuffer. chunkStart marks where the current chunk's type begins, which
	 * is where its CRC range starts.
	 */
	private static int bufferPos;
	private static int chunkStart;

	/**
	 * Copies a whole array in at bufferPos and advances the position.
	 */
	private static void appendBytes( byte[] bytes ) {
		System.arraycopy( bytes, 0, pngBuffer, bufferPos, bytes.length );
		bufferPos += bytes.length;
	}

	/**
	 * Writes a 32-bit value big-endian, the byte order PNG uses for lengths, sizes and checksums.
	 */
	private static void writeInt( int value ) {
		pngBuffer[bufferPos++] = ( byte ) ( value >>> 24 );
		pngBuffer[bufferPos++] = ( byte ) ( value >> 16 );
		pngBuffer[bufferPos++] = ( byte ) ( value >> 8 );
		pngBuffer[bufferPos++] = ( byte ) value;

	}

	/**
	 * Opens a chunk by writing the length and then the type. length must equal the number of data
	 * bytes the caller writes before finishChunk, because nothing checks it or rewrites it later.
	 */
	private static void writeChunk( byte[] nameBytes, int length ) {
		writeInt( length );
		chunkStart = bufferPos;
		appendBytes( nameBytes );
	}

	/**
	 * Closes the chunk opened by writeChunk. The CRC covers the type and data, from chunkStart to
	 * bufferPos; it starts from all ones, is inverted at the end and is then appended. Calls must
	 * follow the order writeChunk, data, finishChunk, since chunkStart is a single static.
	 */
	private static void finishChunk() {
		int crc = -1;
		byte bytes[] = pngBuffer;
		int crcLen = bufferPos - chunkStart;
		for( int pos = chunkStart; crcLen-- != 0; crc = crcTable[0xff & ( crc ^ bytes[pos++] )] ^ crc >>> 8 );
		writeInt( -1 ^ crc );
	}

	/**
	 * Format bits read by parseSprite: bit 0 image entry table, bit 1 per-entry offsets, bit 8
	 * part and frame tables, bit 10 six-byte part records, bit 12 no glyph metrics, bit 13 extra
	 * table, bit 16 anchor tables.
	 */
	private int flags;
	private int entryCount;
	private byte[] offsetX;
	private byte[] offsetY;
	/**
	 * Pixel size per entry. An entry whose width is 255 or 254 is a rectangle, and its height byte
	 * then holds an index into specialWidths, specialHeights and specialColors.
	 */
	private byte[] widths;
	private byte[] heights;
	private byte[] specialWidths;
	private byte[] specialHeights;
	private int[] specialColors;
	private int specialCount;
	/**
	 * Per frame: the number of part records and the index of the first one.
	 */
	private short[] partCounts;
	private short[] partStarts;
	private byte[] glyphMetrics;
	private byte[] extraTable;
	private int partEntries;
	/**
	 * Part records of 4 bytes (entry or frame index, signed x, signed y, mask) or, with flag bit
	 * 10, 6 bytes with 16-bit little-endian x and y and the mask last. In the mask, bit 4 marks a
	 * nested frame and the low 4 bits are XORed into the draw mode.
	 */
	private byte[] partData;
	private short[] anchorX;
	private int anchorCount;
	public short[] anchorY;
	private short formatTag;
	/**
	 * One palette of ARGB ints per color map; currentMap selects which one is used.
	 */
	private int[][] colorMaps;
	private int currentMap;
	/**
	 * Set when any palette entry is not fully opaque; createPNGImage then writes an alpha chunk.
	 */
	private boolean hasAlpha;
	private short pixelFormat;
	private byte[] pixelData;
	private short[] pixelOffsets;
	/**
	 * Built images indexed [color map][entry][transform], created the first time each is drawn.
	 */
	private Image[][][] imageCache;
	/**
	 * 255 draws every part; any other value draws only parts whose mask shares a bit with it.
	 */
	private int frameMask = 255;
	public int colorMapCount;
	public byte[] anchorData;
	
	/**
	 * Parses the sprite from the start of data.
	 */
	public SpriteFont( byte[] data, int pos, int size ) {
		
		parseSprite( data, 0 );
	}

	/**
	 * Reads a little-endian sprite blob in sections, each present only when its flag bit is set:
	 * image entries, part and frame tables, and anchors, followed by palettes and pixel data when
	 * there are entries. On a wrong magic value or any exception, such as data ending early, it
	 * returns with the fields read so far; the rest stay null or zero.
	 */
	private void parseSprite( byte data[], int pos ) {
		int tileCount;
		try {
			// The first two bytes, read little-endian, must equal 991.
			if( ( tileCount = ( short ) ( ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) ) ) != 991 ) {
				return;
			}
			flags = ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) + ( ( data[pos++] & 0xff ) << 16 ) + ( ( data[pos++] & 0xff ) << 24 );
			if( ( flags & 1 ) != 0 ) {
				entryCount = ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 );

				if( entryCount > 0 ) {
					if( ( flags & 2 ) != 0 ) {
						offsetX = new byte[entryCount];
						offsetY = new byte[entryCount];
					}
					widths = new byte[entryCount];
					heights = new byte[entryCount];
					for( int i1 = 0 ; i1 < entryCount ; i1++ ) {
						// widths 255 and 254 mark outlined and filled rectangles
						if( ( data[pos] & 0xff ) == 255 || ( data[pos] & 0xff ) == 254 ) {
							widths[i1] = data[pos++];
							// A rectangle keeps its marker as its width, and its height byte
							// becomes its index into the special tables, which hold at most 150
							// rectangles.
							heights[i1] = ( byte ) specialCount;
							if( specialCount == 0 ) {
								specialWidths = new byte[150];
								specialHeights = new byte[150];
								specialColors = new int[150];
							}
							// The color is four bytes little-endian and later goes straight to
							// Graphics.setColor.
							specialColors[specialCount] = ( data[pos++] & 0xff ) | ( data[pos++] & 0xff ) << 8 | ( data[pos++] & 0xff ) << 16 | ( data[pos++] & 0xff ) << 24;
							specialWidths[specialCount] = data[pos++];
							specialHeights[specialCount] = data[pos++];
							specialCount++;
						} else {
							if( ( flags & 2 ) != 0 ) {
								offsetX[i1] = data[pos++];
								offsetY[i1] = data[pos++];
							}
							widths[i1] = data[pos++];
							heights[i1] = data[pos++];
						}
					}
				}
			}
			// Part section: the record count, then the raw records copied as they are.
			if( ( flags & 1 << 8 ) != 0 ) {
				partEntries = ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 );
				if( partEntries > 0 ) {
					// With flag bit 10 each part record has six bytes, otherwise four.
					if( ( flags & 1 << 10 ) != 0 ) {
						partData = new byte[partEntries * 6];
					} else {
						partData = new byte[partEntries << 2];
					}
					System.arraycopy( data, pos, partData, 0, partData.length );
					pos += partData.length;
				}
				// Frame table: a count, then for each frame a little-endian part count and
				// first-part index.
				if( ( tileCount = ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) ) > 0 ) {
					partCounts = new short[tileCount];
					partStarts = new short[tileCount];
					for( int i1 = 0 ; i1 < tileCount ; i1++ ) {
						partCounts[i1] = ( short ) ( ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) );
						partStarts[i1] = ( short ) ( ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) );
					}
					if( ( flags & 1 << 12 ) == 0 ) {
						// Four metric bytes per frame, the bytes that getAdvance, getGlyphWidth
						// and getLineGap read.
						glyphMetrics = new byte[tileCount << 2];
						System.arraycopy( data, pos, glyphMetrics, 0, glyphMetrics.length );
						pos += glyphMetrics.length;
					}
					if( ( flags & 1 << 13 ) != 0 ) {
						extraTable = new byte[tileCount << 2];
						System.arraycopy( data, pos, extraTable, 0, extraTable.length );
						pos += extraTable.length;
					}
				}
			}
			// Anchor section: a count of 5-byte records copied raw, then a count of x and y pairs
			// stored as little-endian shorts.
			if( ( flags & 1 << 16 ) != 0 ) {
				anchorCount = ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 );
				if( anchorCount > 0 ) {
					anchorData = new byte[anchorCount * 5];
					System.arraycopy( data, pos, anchorData, 0, anchorData.length );
					pos += anchorData.length;
				}
				if( ( tileCount = ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) ) > 0 ) {
					anchorX = new short[tileCount];
					anchorY = new short[tileCount];
					for( int i1 = 0 ; i1 < tileCount ; i1++ ) {
						anchorX[i1] = ( short ) ( ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) );
						anchorY[i1] = ( short ) ( ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) );
					}
				}
			}
			// Without image entries there are no palettes or pixels to read.
			if( entryCount <= 0 ) {
				return;
			}
			// Palette header: format tag, number of color maps, and entries per map.
			formatTag = ( short ) ( ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) );
			colorMapCount = data[pos++] & 0xff;
			tileCount = data[pos++] & 0xff;
			colorMaps = new int[colorMapCount][];
			for( int i = 0 ; i < colorMapCount ; i++ ) {
				colorMaps[i] = new int[tileCount];
				// Only tag 17476 fills the palette; with any other tag each map's entries stay 0.
				if( formatTag == 17476 ) {
					// ARGB4444 palette entries expanded to ARGB8888
					for( int j = 0 ; j < tileCount ; j++ ) {
						int i1 = ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 );
						if( ( i1 & 61440 ) != 61440 ) {
							hasAlpha = true;
						}
						// Each 4-bit channel is doubled into 8 bits; for example, 0xF8C4 becomes
						// 0xFF88CC44.
						colorMaps[i][j] = ( i1 & 61440 ) << 16 | ( i1 & 61440 ) << 12 | ( i1 & 3840 ) << 12 | ( i1 & 3840 ) << 8 | ( i1 & 240 ) << 8 | ( i1 & 240 ) << 4 | ( i1 & 15 ) << 4 | ( i1 & 15 );
					}
				}
			}
			pixelFormat = ( short ) ( ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 ) );
			if( entryCount > 0 ) {
				pixelOffsets = new short[entryCount];
				int k1 = 0;
				// The first pass over the length-prefixed pixel blocks computes each entry's
				// offset into one packed array. The offsets are stored as shorts and read back
				// unsigned, so the total must stay below 65536 bytes.
				int l1 = pos;	
				for( int j2 = 0 ; j2 < entryCount ; j2++ ) {
					int i1 = ( data[l1++] & 0xff ) + ( ( data[l1++] & 0xff ) << 8 );
					pixelOffsets[j2] = ( short ) k1;
					l1 += i1;
					k1 += i1;
				}
				pixelData = new byte[k1];
				// The second pass copies each block to its offset.
				for( int j2 = 0 ; j2 < entryCount ; j2++ ) {
					int i1 = ( data[pos++] & 0xff ) + ( ( data[pos++] & 0xff ) << 8 );
					System.arraycopy( data, pos, pixelData, pixelOffsets[j2] & 0xffff, i1 );
					pos += i1;
				}
			}
			return;
		} catch( Exception e ) {
			return;
		}
	}

	/**
	 * Shared buffer for one decoded entry, with one byte per pixel; width times height must not
	 * exceed 2048.
	 */
	private static byte[] rowBuffer = new byte[2048];

	/**
	 * Returns the palette indices of one entry, one byte per pixel row by row, in the shared
	 * rowBuffer. It returns null when there is no pixel data, the entry is a rectangle or the
	 * current map is missing. The next call reuses the buffer, so its contents must be used before
	 * decoding again.
	 */
	private byte[] decodePixels( int frameIdx ) {
		if( pixelData == null || pixelOffsets == null ) {
			return null;
		}
		int width = widths[frameIdx] & 0xff;
		int height = heights[frameIdx] & 0xff;
		if( width == 255 || width == 254 ) {
			return null;
		}
		byte[] rowData = rowBuffer;
		int[] palette;
		if( ( palette = colorMaps[currentMap] ) == null ) {
			return null;
		}
		byte[] data = pixelData;
		int dataPos = pixelOffsets[frameIdx] & 0xffff;
		int pixIdx = 0;
		int totalPixels = width * height;
		// Format 5632 stores two 4-bit indices per byte, high nibble first; an odd pixel count
		// writes one extra index past the last pixel.
		if( pixelFormat == 5632 ) {
			// two 4-bit palette indices per byte
			while( pixIdx < totalPixels ) {
				rowData[pixIdx++] = ( byte )( ( data[dataPos] >> 4 ) & 0xF );
				rowData[pixIdx++] = ( byte )( data[dataPos] & 0xF );
				dataPos++;
			}
		}
		return rowData;
	}

	/**
	 * Unsigned x value of anchor id.
	 */
	public final int getAnchorX( int id ) {
		return anchorX[id] & 0xffff;
	}

	static {
		// Builds the byte-wise CRC table: each index is shifted right eight times, and the
		// constant is XORed in whenever the bit shifted out was set.
		int poly = -306674912;
		for( int i = 0 ; i < 256 ; i++ ) {
			int value = i;
			for( int j = 8 ; j > 0 ; j-- ) {
				if( ( value & 1 ) == 1 ) {
					value = value >>> 1 ^ poly;
				} else {
					value >>>= 1;
				}
			}
			crcTable[i] = value;
		}
	}

	/**
	 * Draws frame at (x, y) by walking its part records. Each part offsets the position and then
	 * either recurses into another frame or draws an entry. An entry is either a rectangle
	 * (drawRect or fillRect) or a palette image built by decodePixels and createPNGImage and then
	 * cached. Mode bit 1 mirrors x and bit 2 mirrors y, and each part XORs its mask's low bits
	 * into the mode, so flips compose through nested frames. offsetX and offsetY are passed down
	 * unchanged.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int mode, int offsetX, int offsetY ) {
		int partCount = partCounts[frame] & 0xffff;
		for( int i = 0; i < partCount; i++ ) {
			int mask;
			Graphics sG = g;
			int sX = x, sY = y, sMode = mode, sOffsetX = offsetX, sOffsetY = offsetY, dId;
			// dId is the byte index of this part's record; the mask is in its last byte.
			if((flags & 1024) != 0) {
				dId = ((partStarts[frame] + i) * 6);
				mask = partData[dId + 5] & 255;
			} else {
				dId = (((partStarts[frame] + i) << 2));
				mask = partData[dId + 3] & 255;
			}
			if(frameMask == 255 || (mask & frameMask) != 0) {
				int sub = partData[dId] & 255;
				if((flags & 1024) != 0) {
					// With a mirrored axis the part's offset is subtracted instead of added.
					if ((sMode & 1) != 0) {
						sX -= (short) ((partData[dId + 1] & 255) + ((partData[dId + 2] & 255) << 8));
					} else {
						sX += (short) ((partData[dId + 1] & 255) + ((partData[dId + 2] & 255) << 8));
					}
					if ((sMode & 2) != 0) {
						sY -= (short) ((partData[dId + 3] & 255) + ((partData[dId + 4] & 255) << 8));
					} else {
						sY += (short) ((partData[dId + 3] & 255) + ((partData[dId + 4] & 255) << 8));
					}
				} else {
					if ((sMode & 1) != 0) {
						sX -= partData[dId + 1];
					} else {
						sX += partData[dId + 1];
					}
					if ((sMode & 2) != 0) {
						sY -= partData[dId + 2];
					} else {
						sY += partData[dId + 2];
					}
				}
				if((mask & 16) != 0) {
					// A nested frame is drawn at the part's position with the combined mode.
					drawFrame(sG, sub, sX, sY, sMode ^ (mask & 15), sOffsetX, sOffsetY);
				} else {
					int w = widths[sub] & 0xFF;
					int h = heights[sub] & 0xFF;
					// A rectangle entry takes its size from the special tables.
					if(w == 255 || w == 254) {
						int colorIndex = h;
						w = specialWidths[colorIndex] & 0xFF;
						h = specialHeights[colorIndex] & 0xFF;
					}
					// When mirrored, the entry's size is subtracted as well, so its far edge lands
					// where its near edge would be without mirroring. Example: a part with x
					// offset 10 and width 8 in mode 1 draws at x - 10 - 8.
					if((sMode & 1) != 0) {
						sX -= w;
					}
					if((sMode & 2) != 0) {
						sY -= h;
					}
					int newMode = sMode ^ (mask & 15);
					if(indexMap >= 0) {
						sub = ((int[]) null)[sub];
					}
					w = widths[sub] & 0xFF;
					h = heights[sub] & 0xFF;
					// Marker 255 outlines the rectangle and 254 fills it, in the rectangle's
					// stored color.
					if((w == 255) || (w == 254)) {
						int wP = specialWidths[h] & 0xFF;
						int hP = specialHeights[h] & 0xFF;
						sG.setColor(specialColors[h]);
						if(w == 255) {
							sG.drawRect(sX, sY, wP, hP);
						} else {
							sG.fillRect(sX,sY, wP,hP);
						}

					} else {
						if(w > 0 && h > 0) {
							Image image = null;
							// Cache lookup by color map, entry and the low four mode bits.
							if(imageCache != null && imageCache[currentMap] != null) {
								image = imageCache[currentMap][sub][newMode & 15];
							}
							if(image == null) {
								byte decoded[];
								// An entry without pixels is skipped, and the loop moves on to the
								// next part.
								if((decoded = decodePixels(sub)) == null) {
									continue;
								}
								// The image is built from the entry's stored size; createPNGImage
								// swaps the sides when mode bit 4 is set.
								image = createPNGImage( currentMap, widths[sub] & 0xFF, heights[sub] & 0xFF, newMode & 15, decoded, 0 );
								if(imageCache == null) {
									imageCache = new Image[colorMapCount][][];
								}
								if(imageCache[currentMap] == null) {
									// Each map's table is created on first use, with 10 transform
									// slots per entry.
									imageCache[currentMap] = new Image[entryCount][10];
								}
								imageCache[currentMap][sub][newMode & 15] = image;
							}
							sG.drawImage(image, sX, sY, 0);
						}
					}
				}
			}
		}
	}

	// Builds an indexed PNG in memory; transform bit 4 swaps the axes, bits 1 and 2 mirror.
	private Image createPNGImage( int map, int w, int h, int transform, byte[] pixels, int skipPalette ) {
		// An empty side yields null and no file is built.
		if( w == 0 || h == 0 ) {
			return null;
		}
		// Bit 4 swaps the axes, so the output's width is the source's height.
		if( ( transform & 4 ) != 0 ) {
			int swap = w;
			w = h;
			h = swap;
		}
		// Starts a new file at the front of the shared buffer. The whole PNG must fit in 2048
		// bytes: with n palette colors and an alpha chunk the fixed parts take 92 + 4n bytes and
		// the rows h * (w + 1). So 16 colors leave 1892 bytes, enough for 40 by 40 (1640).
		bufferPos = 0;
		appendBytes( pngSignature );
		writeChunk( ihdrType, 13 );
		writeInt( w );
		writeInt( h );
		appendBytes( ihdrPaletteTail );
		finishChunk();
		// skipPalette leaves the palette and alpha chunk bytes already in the buffer, so it gives
		// a valid file only when an earlier build with the same map left those chunks in place.
		if( skipPalette != 0 ) {
			bufferPos += 12 + colorMaps[map].length * 3;
			if( hasAlpha ) {
				bufferPos += 12 + colorMaps[map].length;
			}
		} else {
			// Palette chunk: three bytes per entry, the red, green and blue of each ARGB value.
			writeChunk( plteType, colorMaps[map].length * 3 );
			for( int k = 0 ; k < colorMaps[map].length ; k++ ) {
				int color = colorMaps[map][k];
				pngBuffer[bufferPos++] = ( byte ) ( color >>> 16 & 0xff );
				pngBuffer[bufferPos++] = ( byte ) ( color >>> 8 & 0xff );
				pngBuffer[bufferPos++] = ( byte ) color;
			}
			finishChunk();
			// Alpha chunk: one byte per palette entry, the top byte of each ARGB value.
			if( hasAlpha ) {
				writeChunk( trnsType, colorMaps[map].length );
				for( int k = 0 ; k < colorMaps[map].length ; k++ ) {
					pngBuffer[bufferPos++] = ( byte ) ( ( colorMaps[map][k] & ~0xffffff ) >> 24 );
				}
				finishChunk();
			}
		}
		// one filter byte per row followed by the row, stored uncompressed
		int dataLength = w * h + h;
		// The chunk data is 3 stream header bytes, 4 stored-block length bytes, the rows and a
		// 4-byte checksum, hence the extra 11. Example: 8 by 10 gives 10 * 9 = 90 row bytes and a
		// chunk length of 101.
		writeChunk( idatType, dataLength + 11 );
		System.arraycopy( zlibHeader, 0, pngBuffer, bufferPos, 3 );
		bufferPos += 3;
		// Stored-block length and its one's complement, each little-endian as deflate requires;
		// this single block holds all the rows.
		pngBuffer[bufferPos++] = ( byte ) dataLength;
		pngBuffer[bufferPos++] = ( byte ) ( dataLength >> 8 & 0xff );
		pngBuffer[bufferPos++] = ( byte ) ~dataLength;
		pngBuffer[bufferPos++] = ( byte ) ( ~dataLength >> 8 & 0xff );
		int dataStart = bufferPos;
		// The low three transform bits select the pixel order, and each output row starts with
		// filter byte 0. Bit 1 reverses each row, bit 2 reverses the order of the rows, and bit 4
		// reads the source column by column.
		switch( transform & 7 ) {
			case 0:
				for( int row = 0 ; row < h ; row++ ) {
					pngBuffer[bufferPos++] = 0;
					System.arraycopy( pixels, row * w, pngBuffer, bufferPos, w );
					bufferPos += w;
				}
				break;
			case 1:
				// Horizontal mirror: each row is copied from its last pixel back to its first.
				for( int row = 0 ; row < h ; row++ ) {
					int src = ( row + 1 ) * w;
					pngBuffer[bufferPos++] = 0;
					for( int col = 0 ; col < w ; col++ ) {
						pngBuffer[bufferPos++] = pixels[--src];
					}
				}
				break;
			case 2:
				// Vertical flip: rows are copied from the bottom up.
				for( int row = 0 ; row < h ; row++ ) {
					pngBuffer[bufferPos++] = 0;
					System.arraycopy( pixels, ( h - row - 1 ) * w, pngBuffer, bufferPos, w );
					bufferPos += w;
				}
				break;
			case 3:
				for( int row = 0 ; row < h ; row++ ) {
					int src = ( h - row ) * w;
					pngBuffer[bufferPos++] = 0;
					for( int col = 0 ; col < w ; col++ ) {
						pngBuffer[bufferPos++] = pixels[--src];
					}
				}
				break;
			case 4:
				// With the axes swapped, the source row length is h, the source width. Output
				// (row, col) reads source row w - 1 - col, column row.
				for( int row = 0 ; row < h ; row++ ) {
					pngBuffer[bufferPos++] = 0;
					for( int col = 0 ; col < w ; col++ ) {
						pngBuffer[bufferPos++] = pixels[( w - 1 - col ) * h + row];
					}
				}
				break;
			case 5:
				for( int row = 0 ; row < h ; row++ ) {
					pngBuffer[bufferPos++] = 0;
					for( int col = 0 ; col < w ; col++ ) {
						pngBuffer[bufferPos++] = pixels[( w - 1 - col ) * h + ( h - 1 - row )];
					}
				}
				break;
			case 6:
				for( int row = 0 ; row < h ; row++ ) {
					pngBuffer[bufferPos++] = 0;
					for( int col = 0 ; col < w ; col++ ) {
						// Plain transpose: output (row, col) is source (col, row); for example,
						// output (0, 2) reads source row 2, column 0.
						pngBuffer[bufferPos++] = pixels[col * h + row];
					}
				}
				break;
			case 7:
				for( int row = 0 ; row < h ; row++ ) {
					pngBuffer[bufferPos++] = 0;
					for( int col = 0 ; col < w ; col++ ) {
						pngBuffer[bufferPos++] = pixels[col * h + ( h - 1 - row )];
					}
				}
				break;
			default:
				break;
		}
		// Adler-32 of the uncompressed data
		int remaining = dataLength;
		// The two sums start at 1 and 0 and are reduced after each block of at most 5552 bytes.
		int pos = dataStart;
		long sum1 = 1L;
		long sum2 = 0L;
		while( remaining > 0 ) {
			int block = remaining < 5552 ? remaining : 5552;
			remaining -= block;
			while( block-- > 0 ) {
				sum1 += ( long ) ( pngBuffer[pos++] & 0xff );
				sum2 += sum1;
			}
			sum1 %= 65521L;
			sum2 %= 65521L;
		}
		// The checksum goes in big-endian, second sum above the first, and closes the stream
		// inside the data chunk.
		writeInt( ( int ) ( sum2 << 16 | sum1 ) );
		finishChunk();
		// The closing chunk is copied whole with its CRC, so finishChunk is not needed for it.
		appendBytes( iendData );
		return Image.createImage( pngBuffer, 0, bufferPos );
	}

	/**
	 * Indexes outside 0..colorMapCount-1 are ignored and leave the current map unchanged.
	 */
	public final void setCurrentMap( int index ) {
		if( index >= colorMapCount || index < 0 ) {
			return;
		}
		currentMap = index;
	}

	public final int getCurrentMap() {
		return currentMap;
	}

	public static int[] makeVector(int x, int y) {
		int vec[];
		( vec = new int[2] )[0] = x;
		vec[1] = y;
		return vec;
	}

	/**
	 * Multiplies both components by a 12-bit fixed-point factor; 2048 halves the vector, so (4096,
	 * -8192) becomes (2048, -4096).
	 */
	public static void scaleVector(int vec[], int scale) {
		vec[0] = (int) ((long) vec[0] * scale >> 12);
		vec[1] = (int) ((long) vec[1] * scale >> 12);
	}

	/**
	 * Dot product in 12-bit fixed point, with each product shifted back by 12 before the sum:
	 * (4096, 4096) with (8192, 2048) gives 8192 + 2048 = 10240.
	 */
	public static int dotVector(int a[], int b[]) {
		int x,y;
		x = (int) ((long) a[0] * b[0] >> 12);
		y = (int) ((long) a[1] * b[1] >> 12);
		return (x + y);
	}

	/**
	 * Scales vec to length 1.0 (4096) and returns its old length. A vector shorter than 64 is left
	 * unchanged and 0 is returned. Example: (12288, 16384) has length 20480, the factor is 819,
	 * and vec becomes (2457, 3276).
	 */
	public static int normalizeVector(int vec[]) {
		int length;
		if ((length = vectorLength(vec[0], vec[1])) < 64) {
			return 0;
		}
		// 2^36 / length >> 12 is 2^24 / length, the reciprocal of the length in 12-bit units. It
		// is kept in GameState.scratch, so that shared field is overwritten.
		GameState.scratch = (int) (68719476736L / length >> 12);
		vec[0] = (int) ((long) vec[0] * GameState.scratch >> 12);
		vec[1] = (int) ((long) vec[1] * GameState.scratch >> 12);
		return length;
	}

	// Fixed-point square root of x*x + y*y, using a lookup table
	public static int vectorLength(int x, int y) {
		// The squared length stays in 12-bit units, L² * 4096 for a real length L. Example:
		// (12288, 16384) gives 36864 + 65536 = 102400, whose root 320 shifted left by 6 gives
		// 20480, a length of 5.0.
		int squaredLength = (int) ((long) x * x >> 12) + (int) ((long) y * y >> 12);
		int originalLength = squaredLength;
		int div;
		// A zero vector returns 1 rather than 0.
		if ((div = Math.abs(squaredLength)) == 0) {
			return 1;
		}
		int root;
		// Each range shifts div so the table index falls between 64 and 255 (0 to 255 when div is
		// below 256), then scales the table value back up by half that shift.
		if (div >= 65536) {
			if (div >= 16777216) {
				if (div >= 268435456) {
					if (div >= 1073741824) {
						if (div >= Integer.MAX_VALUE) {
							return 1023;
						}
						root = GameState.sqrtTable[div >> 24] << 8;
					} else {
						root = GameState.sqrtTable[div >> 22] << 7;
					}
				} else if (div >= 67108864) {
					root = GameState.sqrtTable[div >> 20] << 6;
				} else {
					root = GameState.sqrtTable[div >> 18] << 5;
				}
			} else if (div >= 1048576) {
				if (div >= 4194304) {
					root = GameState.sqrtTable[div >> 16] << 4;
				} else {
					root = GameState.sqrtTable[div >> 14] << 3;
				}
			} else if (div >= 262144) {
				root = GameState.sqrtTable[div >> 12] << 2;
			} else {
				root = GameState.sqrtTable[div >> 10] << 1;
			}
			// One Newton step, (root + 1 + div / root) / 2, refines the table estimate, and the
			// check below takes back an overshoot of one.
			root = root + 1 + div / root >> 1;
			if (root * root > div) {
				root--;
			}
			// The root of L² * 4096 is L * 64, so shifting left by 6 gives L in 12-bit units.
			root <<= 6;
		} else if (div >= 256) {
			if (div >= 4096) {
				if (div >= 16384) {
					root = GameState.sqrtTable[div >> 8] + 1;
				} else {
					root = (GameState.sqrtTable[div >> 6] >> 1) + 1;
				}
			} else if (div >= 1024) {
				root = (GameState.sqrtTable[div >> 4] >> 2) + 1;
			} else {
				root = (GameState.sqrtTable[div >> 2] >> 3) + 1;
			}
			if (root * root > div) {
				root--;
			}
			root <<= 6;
		} else {
			root = GameState.sqrtTable[div] >> 4 << 6;
		}
		// A squared sum that overflowed to a negative int yields a negative length.
		if (originalLength > 0) {
			return root;
		} else {
			return -root;
		}
	}

	/**
	 * Finds the point on segment v0-v1 nearest to point, writes it into result and returns the
	 * distance, all in 12-bit fixed point. Example: v0 (0, 0), v1 (8192, 0) and point (4096, 4096)
	 * give ratio 2048 (0.5), result (4096, 0) and distance 4096.
	 */
	public static int segmentDistance(int v0[], int v1[], int point[], int result[]) {
		int dx, dy;
		int dw = (v1[0] - v0[0]);
		int dh = (v1[1] - v0[1]);
		int squaredLength = (int) ((long) dw * dw >> 12) + (int) ((long) dh * dh >> 12);
		// A zero-length segment is treated as the single point v0.
		if (squaredLength == 0) {
			dx = (point[0] - v0[0]);
			dy = (point[1] - v0[1]);
			result[0] = v0[0];
			result[1] = v0[1];
			return vectorLength(dx, dy);
		}
		int ratio = (int) ((long) (point[0] - v0[0]) * dw >> 12) + (int) ((long) (point[1] - v0[1]) * dh >> 12);
		// ratio is the projection divided by the squared length, rescaled to 12 bits. Below 0 the
		// nearest point is v0, and above 4096 it is v1.
		ratio = (int) (((long) ratio << 24) / squaredLength >> 12);
		if (ratio < 0) {
			dx = (point[0] - v0[0]);
			dy = (point[1] - v0[1]);
			result[0] = v0[0];
			result[1] = v0[1];
		} else {
			if (ratio > (1 << 12)) {
				dx = (point[0] - v1[0]);
				dy = (point[1] - v1[1]);
				result[0] = v1[0];
				result[1] = v1[1];
			} else {
				result[0] = v0[0] + (int) ((long) ratio * dw >> 12);
				result[1] = v0[1] + (int) ((long) ratio * dh >> 12);
				dx = (point[0] - result[0]);
				dy = (point[1] - result[1]);
			}
		}
		return vectorLength(dx, dy);
	}

	/**
	 * Reads a table covering 0 to 90 degrees for any integer angle in degrees, after reducing the
	 * angle to 0..359. Angles in the second and third quarter read the mirrored entry negated, and
	 * those in the fourth quarter read entry 360 - angle without negation. Example: 200 gives
	 * -sinTable[20], and -30 becomes 330 and gives sinTable[30].
	 */
	static int sinDegrees(int angle) {
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		if (angle <= 90) {
			return GameState.sinTable[angle];
		} else if (angle <= 180) {
			return -GameState.sinTable[180 - angle];
		} else if (angle <= 270) {
			return -GameState.sinTable[angle - 180];
		}
		return GameState.sinTable[360 - angle];
	}

	// Angle of (x, y) in degrees, 12-bit fixed point
	static int angleOf(int x,int y) {
		// Returns the direction of (x, y) in degrees times 4096, measured from the positive y axis
		// toward positive x. Examples: (4096, 0) gives 90 << 12, (0, -4096) gives 180 << 12 and
		// (-4096, 0) gives 270 << 12; a zero vector gives 0.
		int cx,cy,r;
		
		cx = x < 0 ? -x : x;
		cy = y < 0 ? -y : y;
		r  = 45 << 12;
		if (cx == 0 && cy == 0) {
			return 0;
		}
		// A component under 64 counts as lying on the axis, and equal components keep the 45
		// degree default.
		if (cy < 64 ) {
			r = 90 << 12;
		} else if(cx < 64) {
			r = 0;
		} else {
			if(cx > cy) {
				// The arctangent of the smaller-over-larger ratio gives the angle from the nearer
				// axis. When x dominates it is subtracted from 6433, and both cases are then
				// scaled by 234701 >> 12 into the same units as the 45 degree default.
				r = (int) ((6433 - GameState.arctan((int) (((long)cy << 24)/cx >> 12))) * 234701L >> 12);
			} else if(cx < cy) {
				r = (int) (GameState.arctan((int) (((long)cx << 24)/cy >> 12)) * 234701L >> 12);
			}
		}
		// The first-quadrant angle r is reflected into the quadrant of (x, y).
		if(x >= 0 && y >= 0) {
			return r;
		}
		if(x < 0 && y < 0) {
			return r + (180 << 12);
		}
		if(x < 0) {
			return (360 << 12) - r;
		}
		if(y < 0) {
			return (180 << 12) - r;
		}
		return 0;
	}

	public static void copyVector(int[] target, int source[]) {
		target[0] = source[0];
		target[1] = source[1];
	}

	/**
	 * Starts a load spread over frames. It resets level and timer state, and runLoadStep then runs
	 * one step per frame: mode 0 loads the menus in 28 steps, mode 1 a level in 33.
	 */
	public static void startLoading( int mode ) {
		// Picks a random loading text from 272 on: 14 choices once selectedWorld is above 2, 12
		// otherwise. Loads of world 0 levels 0 and 1 override the choice below.
		GameState.scratch = GameState.random.nextInt( );
		GameState.loadingTextId = 272 + ( GameState.scratch < 0 ? -GameState.scratch : GameState.scratch ) % ( 14 - ( GameState.selectedWorld > 2 ? 0 : 2 ) );
		GameState.loadingDone = false;
		GameState.loadingActive = true;
		GameState.loadStep = 0;
		GameState.loadMode = mode;
		GameState.soundLoadIndex = 0;
		GameState.timerFlags[2] = false;
		GameState.timerValues[2] = GameState.timerResets[2];
		// Per-race state, timers and actor lists are cleared before the first step runs.
		GameState.resetFrameState();
		GameState.leaderIndex = -1;
		GameState.shooters = null;
		GameState.finishActor = null;
		GameState.raceStarted = false;
		GameState.raceTimer = 0;
		GameHelper.resetTimers(true);
		ScreenRenderer.resetItemState( );
		Actor.updateAll( );	
		// Mode 0 sets 28 steps and drops the world sprite; mode 1 leaves menu mode, sets 33 steps
		// and passes the selection to ScreenRenderer.
		switch( GameState.loadMode ) {
			case 0:
				GameState.inMenuMode = true;
				GameState.bonusRace = false;
				GameState.loadStepCount = 28;
				GameState.worldSprite = null;
				GameState.spriteMask = 127;
				GameState.requestedExtraSprites = 127;
				GameState.loadCounter = 0;
				GameHelper.releaseUnusedAssets( );
				return;
			case 1:
				GameState.spriteMask = 127;
				GameState.requestedExtraSprites = 127;
				GameHelper.releaseUnusedAssets( );
				GameState.inMenuMode = false;
				GameState.loadStepCount = 33;
				if( GameState.selectedWorld == 0 ) {
					if( GameState.selectedLevel == 0 ) {
						GameState.loadingTextId = 273;
					}
					if( GameState.selectedLevel == 1 ) {
						GameState.loadingTextId = 272;
					}
				}
				GameState.promoImage = null;
				ScreenRenderer.setSelection( GameState.selectedWorld, GameState.selectedLevel );				
				GameState.loadCounter = 0;
				// AnimSet zeroes its scrollY here; the loaded-sprite bits stay, so only the slots
				// released above are loaded again within load steps 9 to 29.
				GameState.spriteMask = -1;
				GameState.requestedExtraSprites = -1;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Leaves the loading screen only when a load was started and has finished. It switches to
	 * nextScreen, resetting the main menu selection when that is screen 10, then clears nextScreen
	 * and returns whether it switched.
	 */
	private static boolean finishLoading(  ) {
		if( GameState.loadingActive && GameState.loadingDone ) {
			if(GameState.nextScreen == 10) {
				GameState.menuSelections[0] = 0;
			}
			GameHelper.setScreen( GameState.nextScreen );
			GameState.loadingActive = false;
			GameState.nextScreen = -1;	
			return true;
		}
		return false;
	}
	
	/**
	 * Runs one load step and then advances loadStep, except where a step moves loadStep itself:
	 * the sound steps stay put until all 39 sounds are loaded, and loader steps jump ahead when
	 * stepLoader reports completion. Mode 0 loads menu assets and mode 1 builds the selected
	 * level; steps without a case only advance.
	 */
	public static void runLoadStep( ) {
		if( GameState.loadMode == 0 ) {
			switch( GameState.loadStep ) {
			case 0:
			case 4:
			case 12:
				break;
			case 1:
				// A missing or unreadable record store is rebuilt from default progress and saved
				// before anything reads from it.
				if( GameState.saveMissing = !GameHelper.saveRecordStore( false ) ) {
					GameHelper.resetProgress( );
					GameHelper.saveRecordStore( true );
				}
				GameState.profileIndex = GameHelper.readByte( 6 );
				// Each profile takes 758 bytes, so profile 2 reads from offset 1516.
				GameState.saveOffset = 758 * GameState.profileIndex;
				GameState.totalScore = GameHelper.sumScores();
				GameHelper.loadRecordsFromBuffer( );
				break;
			case 2:
				byte m;
				// Byte 1 selects the text language, and 0 is read as 1. When texts are already
				// loaded and byte 1 is still 0, nothing is reloaded.
				if( ( m = GameHelper.readByte( 1 ) ) == 0 && GameState.strings[0] != null ) {
					break;
				}
				if( m == 0 ) {
					m = 1;
				}
				GameState.loadTexts( m - 1 );
				break;
			case 3:
				if( GameState.cursorActor == null ) {
					( GameState.cursorActor = new Actor( ( byte ) 4, 0, 0, ( byte ) 11 ) ).visible = false;
					GameState.cursorActor.playAnim( 0, true );
				}
				if( GameState.arrowSprite == null ) {
					GameState.arrowSprite = GameState.loadSprite( 2, 0, true );
				}
				break;
			case 5:
				if( GameState.titleFont == null ) {
					GameState.textFont = GameState.titleFont = GameState.loadSprite( 3, 0, false );
				}
				break;
			case 6:
				if( GameState.numberFont == null ) {
					GameState.numberFont = GameState.titleFont;
				}
				break;
			case 7:
				try {
					if( GameState.backBuffer == null ) {		
						// The 128 by 159 back buffer is created once and kept across loads.
						// Failures here, including a missing promo image, are ignored.
						GameState.backGraphics = ( GameState.backBuffer = Image.createImage( 128, 159 ) ).getGraphics( );
					}
					if( AppBootstrap.promoEnabled && GameHelper.readByte( 4 ) == 0 ) {
						GameState.promoImage = Image.createImage( "/igp_new.png" );
					}
				} catch( Exception e ) {
				}
				break;
			case 8:
				// Byte 2 of world chunks 39 to 43 is each world's stage count; the counts are read
				// once.
				if( GameState.worldStageCounts == null ) {
					GameState.worldStageCounts = new byte[5];
					for( int k = 0 ; k < 5 ; k++ ) {
						GameState.lastChunk = ScreenRenderer.loadResourceChunk( k + 39, false );
						GameState.worldStageCounts[k] = GameState.lastChunk[2];
					}		
				}				
				break;
			case 9:
				// Chunk 44 starts with the world count, then for each world a count byte and that
				// many 4-byte offsets read with readInt. levelDataStart is the position after this
				// table, the base that level step 4 adds the offsets to.
				if( GameState.levelOffsets == null ) {
					byte[] stream = ScreenRenderer.loadResourceChunk( 44, false );
					int k2 = stream[0] & 0xff;
					GameState.levelOffsets = new int[k2][];
					int gain = 1;
					for( int k = 0 ; k < k2 ; k++ ) {
						int l2 = stream[gain] & 0xff;
						GameState.levelOffsets[k] = new int[l2];
						gain++;
						for( int k3 = 0 ; k3 < l2 ; k3++ ) {
							GameState.levelOffsets[k][k3] = GameState.readInt( stream, gain );
							gain += 4;
						}
					}
					GameState.levelDataStart = gain;
				}
				ScreenRenderer.showScreen( 0 );
				break;
			case 10:
				ScreenRenderer.showScreen( 0 );
				break;
			case 11:
				if( GameState.soundLoadIndex == 0 ) {
					GameHelper.closeConnection( );
				}
				GameHelper.loadSound( GameState.soundLoadIndex );  
				if( ( ++GameState.soundLoadIndex ) != 39 ) {
					// There are 39 sounds, so this step runs 39 times. The decrement cancels the
					// increment at the end of runLoadStep until the last sound is loaded.
					GameState.loadStep--;
				}
				break;
			case 13:
				GameHelper.closeConnection( );
				break;
			default:
				// From step 14 on, stepLoader is polled each call. When it reports completion
				// loadStep jumps to the last step, so the shared increment below ends loading.
				if( GameState.loadStep >= 14 && GameHelper.stepLoader( 0 ) ) {
					GameState.loadStep = GameState.loadStepCount;
				}
				break;
			}
		} else if( GameState.loadMode == 1 ) {
			// Each load step leaves through break levelSetup. Only steps 30 and 31 use a plain
			// break, which falls into the level setup that follows the switch.
			levelSetup: {
				switch( GameState.loadStep ) {
					case 0:
						// Frees sprite 21 and clears its loaded bit, then copies the selection
						// into race state. World 0 levels 0 and 1 force characters 1 and 2.
						GameState.sprites[21] = null;
						GameState.loadedExtraSprites &= ~16;
						GameState.renderMode = 2;
						System.gc( );
						GameState.currentWorld = GameState.selectedWorld;
						GameState.stage = GameState.selectedLevel;
						GameState.raceActive = true;
						GameState.raceFrame = 0;
						GameState.tutorialMode = GameState.currentWorld == 0;
						GameState.lapIndex = 0;					
						if( GameState.currentWorld == 0 && GameState.stage < 2 ) {
							GameState.selectedCharacter = 1 + GameState.stage % 2;
						}
						// Sprite bits 14 and 12 stay requested only for characters 2 and 3.
						if( GameState.selectedCharacter != 2 ) {
							GameState.spriteMask &= ~( 1 << 14 );
						}
						if( GameState.selectedCharacter != 3 ) {
							GameState.spriteMask &= ~( 1 << 12 );
						}
						GameState.bonusRace = false;
						break levelSetup;
					case 2:
					case 7:
						break levelSetup;
					case 3: {
						// Level layout from the world's chunk: byte 2 is the level count, and from
						// byte 3 each level is a big-endian 2-byte length followed by its blocks.
						// Levels before the selected one are skipped by their length.
						byte[] data = ScreenRenderer.loadResourceChunk( 39 + GameState.selectedWorld, false );
						int level = GameState.selectedLevel;
						int levelCount = data[2] & 0xff;
						int pos = 3;
						int index = 0;
						while( index < levelCount ) {
							int length = ( data[pos] & 0xff ) << 8 | data[pos + 1] & 0xff;
							pos += 2;
							if( index != level ) {
								pos += length;
								index++;
								continue;
							}
							int blockPos = pos;
							// the level's blocks end with a 99 marker
							while( data[blockPos] != 99 ) {
								if( data[blockPos] == 1 ) {
									// shooters and props
									int p = blockPos + 1;
									int shooterCount = data[p] & 0xff;
									GameState.startShooter = data[p + 1] & 0xff;
									p += 2;
									GameState.shooters = new Actor[shooterCount];
									GameState.shooterAngles = new int[shooterCount];
									for( int k = 0 ; k < shooterCount ; k++ ) {
										// Coordinates are stored with 1000 added and doubled, then
										// x and y are scaled by different factors. Example: a raw
										// x of 1200 gives 200 >> 1 = 100, which is 409600 in
										// 12-bit, then 409600 * 2184 >> 12 = 218400.
										int rx = ( ( data[p] & 0xff ) << 8 | data[p + 1] & 0xff ) - 1000 >> 1;
										int ry = ( ( data[p + 2] & 0xff ) << 8 | data[p + 3] & 0xff ) - 1000 >> 1;
										GameState.shooters[k] = new Actor( ( byte ) 1, ( int ) ( ( rx << 12 ) * 2184L >> 12 ),
												( int ) ( ( ry << 12 ) * 1638L >> 12 ), ( byte ) 2 );
										GameState.shooters[k].team = ( byte ) k;
										// The angle byte spans a full turn: 64 gives 360 * 64 >> 8
										// = 90 degrees, then shifted into 12-bit.
										GameState.shooterAngles[k] = 360 * ( data[p + 4] & 0xff ) >> 8 << 12;
										p += 5;
									}
									int propCount = data[p] & 0xff;
									p++;
									for( int k = 0 ; k < propCount ; k++ ) {
										int rx = ( ( data[p] & 0xff ) << 8 | data[p + 1] & 0xff ) - 1000 >> 1;
										int ry = ( ( data[p + 2] & 0xff ) << 8 | data[p + 3] & 0xff ) - 1000 >> 1;
										// Prop records are 5 bytes like shooter records, and their
										// last byte is the team.
										Actor ld = new Actor( ( byte ) 2, ( int ) ( ( rx << 12 ) * 2184L >> 12 ),
												( int ) ( ( ry << 12 ) * 1638L >> 12 ), ( byte ) 3 );
										ld.team = data[p + 4];
										p += 5;
									}
									blockPos = p;
									continue;
								}
								if( data[blockPos] == 3 ) {
									// track path made of cubic curves
									int p = blockPos + 1;
									int segmentCount = data[p++] & 0xff;
									int checkpointCount = data[p++] & 0xff;
									int zoneCount = data[p++] & 0xff;
									// A sample is kept only when its squared distance from the
									// last kept point reaches 65536, which is 16 in 12-bit units,
									// so kept points are at least 4 units apart.
									int minStep = 65536;
									// Room for 1536 path points, with x and y interleaved.
									int[] points = new int[3072];
									int lastX = 0;
									int lastY = 0;
									int checkpointIdx = 0;
									int zoneIdx = 0;
									GameState.pathLength = 0;
									GameState.pathCheckpoints = new int[checkpointCount];
									GameState.tunnels = new int[zoneCount][5];
									for( int seg = 0 ; seg < segmentCount ; seg++ ) {
										int segCheckpoints = data[p++] & 0xff;
										for( int k = 0 ; k < segCheckpoints ; k++ ) {
											GameState.pathCheckpoints[checkpointIdx] = data[p++];
											// unresolved entries hold the curve parameter, tagged with 0xf in the top nibble
											GameState.pathCheckpoints[checkpointIdx] = ( ( GameState.pathCheckpoints[checkpointIdx] & 0xff ) << 12 ) / 255 | 0xf0000000;
											checkpointIdx++;
										}
										int segZones = data[p++] & 0xff;
										for( int k = 0 ; k < segZones ; k++ ) {
											GameState.tunnels[zoneIdx][2] = data[p++];
											GameState.tunnels[zoneIdx][0] = data[p++];
											GameState.tunnels[zoneIdx][0] = ( ( GameState.tunnels[zoneIdx][0] & 0xff ) << 12 ) / 255 | 0xf0000000;
											GameState.tunnels[zoneIdx][1] = data[p++];
											GameState.tunnels[zoneIdx][1] = ( ( GameState.tunnels[zoneIdx][1] & 0xff ) << 12 ) / 255 | 0xf0000000;
											zoneIdx++;
										}
										// Segment record: start and end points, then the two
										// control points, each as big-endian x and y with the same
										// offset and scaling as the shooters.
										int x0 = ( ( data[p] & 0xff ) << 8 | data[p + 1] & 0xff ) - 1000 << 12 >> 1;
										int y0 = ( ( data[p + 2] & 0xff ) << 8 | data[p + 3] & 0xff ) - 1000 << 12 >> 1;
										int x3 = ( ( data[p + 4] & 0xff ) << 8 | data[p + 5] & 0xff ) - 1000 << 12 >> 1;
										int y3 = ( ( data[p + 6] & 0xff ) << 8 | data[p + 7] & 0xff ) - 1000 << 12 >> 1;
										p += 8;
										int x1 = ( ( data[p] & 0xff ) << 8 | data[p + 1] & 0xff ) - 1000 << 12 >> 1;
										int y1 = ( ( data[p + 2] & 0xff ) << 8 | data[p + 3] & 0xff ) - 1000 << 12 >> 1;
										int x2 = ( ( data[p + 4] & 0xff ) << 8 | data[p + 5] & 0xff ) - 1000 << 12 >> 1;
										int y2 = ( ( data[p + 6] & 0xff ) << 8 | data[p + 7] & 0xff ) - 1000 << 12 >> 1;
										p += 8;
										x0 = ( int ) ( x0 * 2184L >> 12 );
										y0 = ( int ) ( y0 * 1638L >> 12 );
										x3 = ( int ) ( x3 * 2184L >> 12 );
										y3 = ( int ) ( y3 * 1638L >> 12 );
										x1 = ( int ) ( x1 * 2184L >> 12 );
										y1 = ( int ) ( y1 * 1638L >> 12 );
										x2 = ( int ) ( x2 * 2184L >> 12 );
										y2 = ( int ) ( y2 * 1638L >> 12 );
										if( seg == 0 ) {
											lastX = x0;
											lastY = y0;
										}
										// Polynomial form of the cubic curve: P(t) = a t³ + b t² +
										// c t + p0, with c = 3(p1 - p0), b = 3(p2 - p1) - c and a
										// = p3 - p0 - c - b.
										int cx = 3 * ( x1 - x0 );
										int bx = 3 * ( x2 - x1 ) - cx;
										int ax = x3 - x0 - cx - bx;
										int cy = 3 * ( y1 - y0 );
										int by = 3 * ( y2 - y1 ) - cy;
										int ay = y3 - y0 - cy - by;
										// t runs from 0 to 4096 (1.0) in steps of 4, giving 1025
										// samples per segment; t² and t³ are rescaled after each
										// multiply.
										for( int t = 0 ; t <= 4096 ; t += 4 ) {
											int t2;
											int t3 = ( int ) ( ( long ) ( t2 = ( int ) ( ( long ) t * t >> 12 ) ) * t >> 12 );
											int px = ( int ) ( ( long ) ax * t3 >> 12 ) + ( int ) ( ( long ) bx * t2 >> 12 ) + ( int ) ( ( long ) cx * t >> 12 ) + x0;
											int py = ( int ) ( ( long ) ay * t3 >> 12 ) + ( int ) ( ( long ) by * t2 >> 12 ) + ( int ) ( ( long ) cy * t >> 12 ) + y0;
											int dx = px - lastX;
											int dy = py - lastY;
											if( minStep <= ( int ) ( ( long ) dx * dx >> 12 ) + ( int ) ( ( long ) dy * dy >> 12 ) ) {
												lastX = px;
												lastY = py;
												points[GameState.pathLength << 1] = lastX;
												points[( GameState.pathLength << 1 ) + 1] = lastY;
												for( int c = checkpointIdx - segCheckpoints ; c < checkpointIdx ; c++ ) {
													// A checkpoint that is still tagged resolves at the
													// first kept point whose t has reached its
													// parameter. It becomes that point's index shifted
													// left by 14, the unit pathEnd uses. Example: byte
													// 128 gives the parameter 128 * 4096 / 255 = 2056.
													if( ( GameState.pathCheckpoints[c] & 0xf0000000 ) == -268435456 && ( GameState.pathCheckpoints[c] & 0xfffffff ) <= t ) {
														GameState.pathCheckpoints[c] = GameState.pathLength << 12 << 2;
													}
												}
												for( int z = zoneIdx - segZones ; z < zoneIdx ; z++ ) {
													if( ( GameState.tunnels[z][0] & 0xf0000000 ) == -268435456 && ( GameState.tunnels[z][0] & 0xfffffff ) <= t ) {
														// Zone ends resolve to plain point indexes without
														// the shift.
														GameState.tunnels[z][0] = GameState.pathLength;
													}
													if( ( GameState.tunnels[z][1] & 0xf0000000 ) == -268435456 && ( GameState.tunnels[z][1] & 0xfffffff ) <= t ) {
														GameState.tunnels[z][1] = GameState.pathLength;
													}
												}
												GameState.pathLength++;
											}
										}
										// Markers that no kept sample reached get the next point's
										// index, so every checkpoint and zone end is resolved once
										// its segment is done.
										for( int c = checkpointIdx - segCheckpoints ; c < checkpointIdx ; c++ ) {
											if( ( GameState.pathCheckpoints[c] & 0xf0000000 ) == -268435456 ) {
												GameState.pathCheckpoints[c] = GameState.pathLength << 12 << 2;
											}
										}
										for( int z = zoneIdx - segZones ; z < zoneIdx ; z++ ) {
											if( ( GameState.tunnels[z][0] & 0xf0000000 ) == -268435456 ) {
												GameState.tunnels[z][0] = GameState.pathLength;
											}
											if( ( GameState.tunnels[z][1] & 0xf0000000 ) == -268435456 ) {
												GameState.tunnels[z][1] = GameState.pathLength;
											}
										}
									}
									// Path end in the same unit as the checkpoints: the last index
									// shifted left by 14.
									GameState.pathEnd = GameState.pathLength - 1 << 2 << 12;
									GameState.pathX = new int[GameState.pathLength];
									GameState.pathY = new int[GameState.pathLength];
									GameState.pathFlags = new int[GameState.pathLength];
									GameState.rampPoints = 0;
									for( int k = 0 ; k < GameState.pathLength ; k++ ) {
										GameState.pathX[k] = points[k << 1];
										GameState.pathY[k] = points[( k << 1 ) + 1];
										GameState.pathFlags[k] = 0;
										for( int z = 0 ; z < GameState.tunnels.length ; z++ ) {
											int[] zone = GameState.tunnels[z];
											// Flags per point by zone type. Type 1 sets bit 2
											// inside the zone, 0x2000 within 3 points and 0x4000
											// within 6; type 3 sets 0x2000 inside and 0x4000
											// within 3. Type 2 sets 0x800 from one point before
											// its start to its end, counted in rampPoints, and
											// 0x2000 from 3 points before to 2 after.
											if( k >= zone[0] && k <= zone[1] && zone[2] == 1 ) {
												GameState.pathFlags[k] |= 2;
											}
											if( k >= zone[0] - 6 && k <= zone[1] + 6 && zone[2] == 1 ) {
												GameState.pathFlags[k] |= 0x4000;
											}
											if( k >= zone[0] - 3 && k <= zone[1] + 3 && zone[2] == 1 ) {
												GameState.pathFlags[k] |= 0x2000;
											}
											if( k >= zone[0] - 3 && k <= zone[1] + 3 && zone[2] == 3 ) {
												GameState.pathFlags[k] |= 0x4000;
											}
											if( k >= zone[0] && k <= zone[1] && zone[2] == 3 ) {
												GameState.pathFlags[k] |= 0x2000;
											}
											if( k >= zone[0] - 1 && k <= zone[1] && zone[2] == 2 ) {
												GameState.pathFlags[k] |= 0x800;
												GameState.rampPoints++;
											}
											GameState.scratch = 2;
											if( k >= zone[0] - 1 - GameState.scratch && k <= zone[1] + GameState.scratch && zone[2] == 2 ) {
												GameState.pathFlags[k] |= 0x2000;
											}
										}
									}
									// Path length with every ramp-flagged point removed, in the
									// same unit.
									GameState.pathEndWithoutRamps = GameState.pathEnd - ( GameState.rampPoints << 2 << 12 );
									blockPos = p;
								}
							}
							break;
						}
						// The finish marker goes on the last path point, so the layout must
						// contain a path block.
						GameState.finishActor = new Actor( ( byte ) 8, GameState.pathX[GameState.pathLength - 1], GameState.pathY[GameState.pathLength - 1], ( byte ) 2, ( byte ) 1 );
						break levelSetup;
					}
					case 4: {
						// Level objects from chunk 44, located through levelDataStart and the
						// offset table from menu step 9: three counts, then 7-byte records of id,
						// x and y shorts, color and sub-layer for pickups, enemies and parallax
						// pieces. The bounds check covers only the offset table.
						if( GameState.selectedWorld < GameState.levelOffsets.length && GameState.selectedLevel < GameState.levelOffsets[GameState.selectedWorld].length ) {
							byte[] data = ScreenRenderer.loadResourceChunk( 44, false );
							GameState.scratch = GameState.levelDataStart + GameState.levelOffsets[GameState.selectedWorld][GameState.selectedLevel];
							int t = GameState.scratch;
							int k1 = data[t++] & 0xff, k2 = data[t++] & 0xff; // pickups, enemies
							int k3 = data[t++] & 0xff; //parallax
							int amountId;
							short posX, posY;
							byte colorId, subLayerId;
							for(int i = 0 ; i < k1 ; i++) {
								amountId = data[t] & 0xFF;
								posX = GameState.readShort( data, t + 1 );
								posY = GameState.readShort( data, t + 3 );
								colorId = data[t + 5];
								subLayerId = data[t + 6];
								// Records whose id is not allowed are still stepped over, keeping
								// the next record aligned.
								if(!ScreenRenderer.isAllowedKey(amountId)) {
									t += 7;
								} else {
									int id = 0;
									// Id 98 with color 1 goes into actor list 2 instead of 0.
									if(amountId == 98 && colorId == 1) {
										id = 2;
									}
									Actor ld = new Actor(data[t] , posX << 12, posY << 12, (byte)id);
									ld.informed = colorId;
									ld.team = subLayerId;
									t += 7;
								}
							}
							for(int i = 0 ; i < k2 ; i++) {
								amountId = data[t] & 0xFF;
								posX = GameState.readShort( data, t + 1 );
								posY = GameState.readShort( data, t + 3 );
								colorId = data[t + 5];
								subLayerId = data[t + 6];							
								if(ScreenRenderer.isAllowedKey(amountId)) {
									Actor ld = new Actor(data[t] , posX << 12, posY << 12, (byte)1);
									ld.team = subLayerId;
									// Ids below 200 keep the color byte as a field; from 200 on it
									// selects the animation to play.
									if(amountId < 200) {
										ld.informed = colorId;
									} else {
										ld.playAnim(colorId, true );
									}
								}
								t += 7;
							}
							for(int i = 0 ; i < k3 ; i++) {
								amountId = data[t] & 0xFF;
								posX = GameState.readShort( data, t + 1 );
								posY = GameState.readShort( data, t + 3 );
								colorId = data[t + 5];
								subLayerId = data[t + 6];
								if(ScreenRenderer.isAllowedKey(amountId)) {
									int id = 5;
									// These parallax ids go into list 8 and all others into list
									// 5. The byte casts make ids above 127 compare as negative
									// values.
									if((byte)amountId == 107 || (byte)amountId == 104 ||(byte)amountId == 113 ||(byte)amountId == -49 ||(byte)amountId == -44 ||(byte)amountId == -43 ||(byte)amountId == -41) {
										id = 8;
									}
									Actor ld = new Actor((byte)amountId , posX << 12, posY << 12, (byte)id);
									ld.team = subLayerId;
									if(amountId < 200) {
										ld.informed = colorId;
									} else {
										ld.playAnim(colorId, true );
									}
								}
								t += 7;
							}
						}
						// place markers where the path enters or leaves a ramp zone
						int tunnelIdx = 0;
						for( int f3 = 0 ; f3 < GameState.pathLength - 1 ; f3++ ) {
							// A change of the ramp bit between neighbouring points places a
							// marker. Entering uses the first ramp point and referencePos 3, and
							// leaving uses the last ramp point and referencePos 4; each gets a
							// path position one point outside the ramp.
							if( (GameState.pathFlags[f3] & 0x0800 ) !=  ( GameState.pathFlags[f3 + 1] & 0x0800 ) ) {
								if( (GameState.pathFlags[f3] & 0x0800 ) == 0 ) {
									Actor ld = new Actor( (byte) 43 , GameState.pathX[f3 + 1], GameState.pathY[f3 + 1], (byte) 5, (byte) 2);
									ld.pathPos = f3 << 2 << 12;
									ld.trailIdx = tunnelIdx;
									ld.referencePos = 3;
								} else {
									Actor ld = new Actor( (byte) 43 , GameState.pathX[f3], GameState.pathY[f3], (byte) 5, (byte) 2);
									ld.pathPos = f3 + 1 << 2 << 12;
									ld.trailIdx = tunnelIdx - 1;
									ld.referencePos = 4;
								}
							}
							// tunnelIdx follows the zone whose start index has been passed, so each
							// marker gets its zone number.
							if( tunnelIdx < GameState.tunnels.length && GameState.tunnels[tunnelIdx][0] == f3 ) {
								tunnelIdx++;
							}
						}
						break levelSetup;
					}
					case 5:
						// The world sprite is reloaded only when this world's sprite id, the first
						// entry of its worldConfig triple, differs from the one already loaded.
						if( ( GameState.scratch = GameState.worldConfig[GameState.selectedWorld * 3] ) != GameState.worldSpriteId ) {
							GameState.worldSprite = null;
						}
						if( GameState.worldSprite == null ) {
							GameState.worldSpriteId = GameState.scratch;
							GameState.worldSprite = GameState.loadSprite( GameState.scratch, 0, false );
						}
						break levelSetup;
					case 6:
						// Same 39-sound loop as menu step 11.
						if( GameState.soundLoadIndex == 0 ) {
							GameHelper.closeConnection( );
						}
						GameHelper.loadSound( GameState.soundLoadIndex );  
						if( ( ++GameState.soundLoadIndex ) != 39 ) {
							GameState.loadStep--;
						}
						break levelSetup;
					case 30:
						// Shows the level screen and gives sprites 25 and 24 the world's color
						// map, the third entry of its worldConfig triple.
						ScreenRenderer.showScreen( 1 );
						GameState.scratch = GameState.worldConfig[3 * GameState.currentWorld + 2];
						GameState.sprites[25].setCurrentMap( GameState.scratch );
						if( GameState.sprites[24] != null ) {
							GameState.sprites[24].setCurrentMap( GameState.scratch );
						}
						break;
					case 31:
						break;
					default:
						// Steps 9 to 29 poll stepLoader until it reports completion.
						if( GameState.loadStep >= 9 && GameState.loadStep < 30 ) {
							try {
								if( GameHelper.stepLoader( 0 ) ) {
									GameState.redraw = true;
									// Set to 29 so the shared increment below moves on to step 30,
									// which shows the level screen.
									GameState.loadStep = 29;
								}
							} catch( Exception e ) {
							}
						}
						if( GameState.loadStep >= 30 && GameState.loadStep < 30 ) {
							try {
								if( GameHelper.stepLoader( 1 ) ) {
									GameState.redraw = true;
									GameState.loadStep = 29;
								}
							} catch( Exception e ) {
							}
						}
						break levelSetup;
				}
				// Race setup, reached only from steps 30 and 31.
				GameState.countdown = 3;
				GameState.countdownActive = true;
				GameState.raceOver = false;
				GameState.playerFinished = false;
				ScreenRenderer.recomputeStats();
				// Worlds without settings of their own use world 0's.
				if( GameState.currentWorld < GameState.worldSettings.length && GameState.worldSettings[GameState.currentWorld].length != 0 ) {
					GameState.currentSettings = GameState.worldSettings[GameState.currentWorld];
				} else {
					GameState.currentSettings = GameState.worldSettings[0];
				}
				// Adding 2048 before the shift rounds a 12-bit value to the nearest integer: 6144
				// gives 2.
				ScreenRenderer.setColorCount( GameState.difficultyParams[3] + 2048 >> 12 );
				GameState.timerFlags[1] = false;
				GameState.timerValues[1] = GameState.timerResets[1];
				GameState.raceScore = 0;
				GameState.raceCombo = 0;
				GameState.raceBonus = 0;
				GameState.raceTime = 0;
				GameState.raceDistance = 0;
				GameState.raceClock = 0L;
				GameState.crashCount = 0;
				GameState.boostActive = false;
				// The start point lies at the fraction difficultyParams[1] / 4096 of the path.
				GameHelper.getPathPoint( (int) ( (long) GameState.pathEnd * GameState.difficultyParams[1] >> 12 ), GameState.startPoint );
				int dx = GameState.startPoint[0] - GameState.shooters[GameState.startShooter].pos[0];
				int dy = GameState.startPoint[1] - GameState.shooters[GameState.startShooter].pos[1];
				// The arguments go in as (dy, dx); the resulting angle turns the player's shooter
				// toward the start point.
				GameState.shooterAngles[GameState.startShooter] = angleOf( dy , dx );
				GameHelper.selectShooter( GameState.startShooter, GameState.shooterAngles[GameState.startShooter] );
				// In game mode 0 the current world is saved in byte 45 as world + 1.
				if( GameState.gameMode == 0 ) {
					GameHelper.writeByte( 45, GameState.currentWorld + 1 );
					GameHelper.saveRecordStore( true );						
				}
			}
		}
		// The shared increment; loading ends once loadStep reaches loadStepCount.
		if( !GameState.loadingDone && ++GameState.loadStep >= GameState.loadStepCount ) {
			GameHelper.closeConnection( );
			GameState.loadingDone = true;
			GameState.redraw = true;
			if( GameState.loadMode == 1 ) {
				// Releases the images cached by sprites[1] once a level has finished loading.
				GameState.sprites[1].imageCache = null;
			}
		}
	} 

	/**
	 * Sets up a scrolling list. The selection comes from menuSelections[selectedIndex] (0 for a
	 * negative index) and falls back to 0 when it is above listCount; listTop moves so the
	 * selection is visible. Example: selection 7 with 5 visible gives listTop 3.
	 */
	public static void initScrollList(int selectedIndex, int visibleItems) {
		GameState.listTop = 0;
		GameState.listVisible = visibleItems; 
		if( ( GameState.listSelected = selectedIndex < 0 ? 0 : GameState.menuSelections[selectedIndex] ) > GameState.listCount ) {
			GameState.listSelected = 0;
		}
		if( GameState.listSelected > GameState.listVisible - 1 ) {
			GameState.listTop = GameState.listSelected - ( GameState.listVisible - 1 );
		}
		GameState.scrollTarget = 40960;
		GameState.scrollPos = 40960;
		GameState.listHighlight = -1;
	}

	/**
	 * Removes the first entry equal to value by shifting the later ones down. Each shift reads the
	 * slot after the current one, so listItems needs a slot past listCount. When nothing matches,
	 * the list is left unchanged.
	 */
	public static void removeListEntry(int value) {
		boolean flag = false;
		for( int j = 0; j < GameState.listCount; j++) {
			if( GameState.listItems[j] == value ) {
				flag = true;
			}
			if( flag ) {
				GameState.listItems[j] = GameState.listItems[j + 1];
			}
		}
		if( flag ) {
			GameState.listCount--;
			if( GameState.listSelected > GameState.listCount ) {
				GameState.listSelected = 0;
			}
			if( GameState.listSelected > GameState.listVisible - 1 ) {
				GameState.listTop = GameState.listSelected - ( GameState.listVisible - 1 );
			}
		}
	}

	/**
	 * Replaces only the first entry equal to oldValue; with no match the list is left unchanged.
	 */
	private static void replaceListEntry( int oldValue, int newValue ) {
		for( int i = 0; i < GameState.listCount; i++ ) {
			if( GameState.listItems[i] == oldValue ) {
				GameState.listItems[i] = newValue;
				return;
			}
		}
	}

	/**
	 * With state true entry 35 becomes 34, and with false 34 becomes 35; handleMenuSelect treats
	 * 34 as the item that turns sound off.
	 */
	public static void setFirstToggle( boolean state ) {
		replaceListEntry( !state ? 34 : 35, state ? 34 : 35 );
	}

	/**
	 * The same swap for 36 and 37; 36 is shown while save byte 3 is set.
	 */
	public static void setSecondToggle( boolean state ) {
		replaceListEntry( !state ? 36 : 37, state ? 36 : 37 );
	}

	/**
	 * Applies a toggle item: 34 and 35 turn sound off and on, and 36 and 37 clear and set save
	 * byte 3 and save it. All menu layers are then marked for redraw.
	 */
	public static void handleMenuSelect(int option) {
		if( option == 34 ) {
			setFirstToggle( false );
			GameState.soundEnabled = false;
			GameHelper.stopSound( GameState.currentMusic );
		} else if( option == 35 ) {
			setFirstToggle( true );
			GameState.soundEnabled = true;
			if( GameState.inMenuMode ) {
				GameState.playMusic( 15, false, true );
			} else {
				GameHelper.playSound( 16 );
			}
		}
		if( option == 36 ) {
			setSecondToggle( false );
			// Save byte 3 set means no tip counts as shown, so tips show again, as in resetScreenState.
			GameHelper.writeByte( 3, 0 );
			GameHelper.saveRecordStore( true );
			GameState.shownTips = GameHelper.readInt( 29 );
			GameState.shownTipsHigh = GameHelper.readInt( 33 );
		} else if( option == 37 ) {
			setSecondToggle( true );
			GameHelper.writeByte( 3, 1 );
			GameHelper.saveRecordStore( true );
			// With byte 3 set, no tips count as shown, matching resetScreenState.
			GameState.shownTips = 0;
			GameState.shownTipsHigh = 0;
		}
		GameState.titleDrawn = false;
		GameState.footerDrawn = false;
		GameState.contentDrawn = false;
		GameState.listScrolled = false;
		GameState.backgroundDrawn = false;
	}

	/**
	 * Moves the selection back one for key bits 3 or 15 and forward one for bits 9 or 18, with a
	 * sound. Leaving the visible window scrolls it by one, and passing either end wraps around
	 * with the window moved to that end. Lists of one item or none ignore the keys.
	 */
	public static void handleScrollInput() {
		Actor.updateList( 11 );
		if( GameState.listCount <= 1 ) {
			return;
		}
		if( ( GameState.keysPressed & ( 1 << 3 ) + ( 1 << 15 ) ) != 0 ) {
			GameState.previousSelected = GameState.listSelected;
			GameState.listSelected--;
			int k = 17;
			GameHelper.playSound(k);
			GameState.listShifted = false;
			if( GameState.listSelected < GameState.listTop ) {
				GameState.listTop--;
				GameState.listShifted = true;
				GameState.contentDrawn = false;
				GameState.listScrolled = false;
			}
			GameState.scrollPos = GameState.scrollTarget;
			GameState.scrollForward = false;
			if( GameState.listSelected < 0 ) {
				GameState.scrollPos = GameState.scrollTarget;
				GameState.listSelected = GameState.listCount - 1;
				// Wrapping to the last item shows the final listVisible items, or starts at 0 when
				// the list is shorter than that.
				GameState.listTop = 0 > GameState.listCount - GameState.listVisible ? 0 : GameState.listCount - GameState.listVisible;
				GameState.listHighlight = -1;
				GameState.contentDrawn = false;
				GameState.listScrolled = false;
			}
		}
		if( ( GameState.keysPressed & ( 1 << 9 ) + ( 1 << 18 ) ) != 0 ) {
			GameState.previousSelected = GameState.listSelected;
			GameState.listSelected++;
			int k = 17;
			GameHelper.playSound(k);
			GameState.listShifted = false;
			if( GameState.listSelected > GameState.listTop + GameState.listVisible - 1 ) {
				GameState.listTop++;
				GameState.listShifted = true;
				GameState.contentDrawn = false;
				GameState.listScrolled = false;
			}
			GameState.scrollPos = GameState.scrollTarget;
			GameState.scrollForward = true;
			if( GameState.listSelected == GameState.listCount ) {
				GameState.scrollPos = GameState.scrollTarget;
				GameState.listSelected = 0;
				GameState.listTop = 0;
				GameState.listHighlight = -1;
				GameState.contentDrawn = false;
				GameState.listScrolled = false;
			}
		}
		GameState.scrollPos = GameState.scrollTarget;
	}
	
	/**
	 * Paged variant: bits 5 or 16 go back and bits 7 or 17 go forward, wrapping at both ends
	 * without moving listTop.
	 */
	private static void handleScrollUp() {
		GameState.scrollPos = GameState.scrollTarget;
		if( ( GameState.keysPressed & ( 1 << 5 ) + ( 1 << 16 ) ) != 0 ) {
			GameState.listSelected--;
			GameState.scrollPos = GameState.scrollTarget;
			GameState.scrollForward = false;
			if( GameState.listSelected < 0 ) {
				GameState.listSelected = GameState.listCount - 1;
			}
			int k = 17;
			GameHelper.playSound(k);
			GameState.contentDrawn = false;
		}
		if( ( GameState.keysPressed & ( 1 << 7 ) + ( 1 << 17 ) ) != 0 ) {
			GameState.listSelected++;
			GameState.scrollPos = GameState.scrollTarget;
			GameState.scrollForward = true;
			if( GameState.listSelected == GameState.listCount ) {
				GameState.listSelected = 0;
			}
			int k = 17;
			GameHelper.playSound(k);
			GameState.contentDrawn = false;
		}
	}
	
	/**
	 * Builds the main menu and then adjusts entries to progress. Entry 15 becomes 17 while stage
	 * (0, 1) is locked and save byte 45 is 0, and otherwise becomes 16 until world 4 is finished.
	 * Entry 18 is removed while world 1 is locked, and 26 when promo is disabled.
	 */
	public static void refreshLabels() {
		GameHelper.startScene( 0, GameState.mainMenuItems, 5 );
		if( GameHelper.isStageLocked(0, 1 ) && GameHelper.readByte( 45 ) == 0 ) {
			replaceListEntry( 15, 17 );
		} else if( !GameHelper.isWorldFinished( 4 ) ) {
			replaceListEntry( 15, 16 );
		}
		if( GameHelper.isWorldLocked(1) ) {
			removeListEntry( 18 );
		}
		if(!AppBootstrap.promoEnabled) {
			removeListEntry( 26 );	
		}
	}

	/**
	 * Builds the options menu with both toggles showing the current sound state and save byte 3.
	 */
	private static void loadOptions() {
		GameHelper.startScene(2, GameState.optionsMenuItems, 5 );
		setFirstToggle( GameState.soundEnabled );
		setSecondToggle( GameHelper.readByte( 3 ) != 0 );
		// Entry 39 stays only when save int 25 has the bits of all three unlockIds rows set.
		if( ( ( GameState.scratch = GameHelper.readInt( 25 ) ) & 1 << GameState.unlockIds[0][3] ) == 0 || ( GameState.scratch & 1 << GameState.unlockIds[1][3] ) == 0 || ( GameState.scratch & 1 << GameState.unlockIds[2][3] ) == 0 ) {
			removeListEntry(39);
		}
	}

	/**
	 * Reads all four profiles by moving saveOffset, then restores it so later reads hit the
	 * active profile. With worldList it builds the world list from the OR of short 12; without it,
	 * the level list of selectedWorld from the OR of its byte.
	 */
	private static void buildChallengeList( boolean worldList ) {
		int m,j = GameState.saveOffset;
		if(worldList) {
			m = 0;
			for( int k = 0 ; k <= 3  ; k++ ) {
				GameState.saveOffset = (758 * k);
				m |= GameHelper.readShort(12);	
			}
			// The world list shows one item fewer than the number of set bits, at most 4.
			m = GameState.countBits(m) - 1;
			GameHelper.startScene( 10, GameState.challengeMenuItems, 5 );
			GameState.listCount = m < 4 ? m : 4;
		} else {
			m = 0;
			for( int k = 0 ; k <= 3 ; k++ ) {
				GameState.saveOffset = (758 * k);
				m |= (GameHelper.readByte(16 + GameState.selectedWorld) & 0xFF);
			}
			m = GameState.countBits(m);
			// The level list shows as many items as there are set bits, at most 7.
			GameState.buildLevelList( -1, 50, (7 < m ? 7 : m), 5 );
		}
		GameState.saveOffset = j;
	}

	private static void pruneUnavailable() {
		GameHelper.startScene(7, GameState.profileMenuItems, 5 );
		// Walked from the last profile, so the entries that a removal shifts are already checked.
		for( int i = GameState.listCount - 1; i >= 0; i-- ) {
			if( !GameHelper.isUnlocked(i) ) {
				removeListEntry( GameState.profileMenuItems[i] );
			}
		}
	}

	/**
	 * Splash screen: phase 0 loads sprite 1 and runs two loader steps. After 3000 ms, phase 1
	 * switches to screen 62 through finishLoading if a load has finished, and otherwise goes to
	 * screen 3 with load mode 0. Phase 2 draws frame 0 centred on black.
	 */
	public static void handleSplashScreen( int phase ) {
		if( phase == 0 ) {
			GameState.overlayFont = GameState.loadSprite(1, 0, false );
			GameState.spriteMask = 3;
			GameHelper.stepLoader( 0 );
			GameHelper.stepLoader( 0 );
		}
		if( phase == 1 && GameState.screenTime > 3000 ) {
			GameState.nextScreen = 62;
			if( !finishLoading() ) {
				GameState.nextLoadMode = 0;
				GameHelper.setScreen( 3 );
			}
		}
		if( phase == 2 ) {
			GameState.screenGraphics.setColor( -16777216 );
			GameState.screenGraphics.fillRect( 0, 0, 128, 159 );
			GameState.overlayFont.drawFrame( GameState.screenGraphics, 0, 64, 79, 0, 0, 0 );
		}
	}

	public static void handleLoadingScreen( int phase ) {
		if( phase == 0 ) {
			// Stops the current music and starts a load unless one is already running.
			GameHelper.stopSound( GameState.currentMusic );
			GameHelper.stopSound( GameState.currentMusic );
			GameState.currentMusic = -1;
			GameHelper.setMessage(0, 0, false );
			GameState.redraw = true;
			Actor.updateList( 11 );
			if( !GameState.loadingActive ) {
				startLoading(GameState.nextLoadMode);
			}
		}
		if( phase == 1 ) {		
			if( GameState.loadingDone ) {
				// A finished load waits for key bits 6 or 19, except when the previous screen is
				// 2, which continues at once.
				if( GameState.previousScreen == 2 || ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 ) {
					finishLoading();
				}
			} else {
				try {
					// An exception thrown by a step skips the increment at the end of
					// runLoadStep, so the same step is tried again on the next frame.
					runLoadStep( );			
				} catch( Exception exception ) {
				}
			}
		}
		if( phase == 2 ) {
			try {
				GameHelper.drawHud( GameState.screenGraphics, 0, GameState.loadingDone );			
			} catch( Exception exception ) {
			}
		}
	}

	/**
	 * Shows the back buffer with blinking text until key bits 6 or 19 open screen 10.
	 */
	public static void handleBlinkScreen( int phase ) {
		if( phase == 0 ) {
			GameState.overlayFont = null;
			GameHelper.setMessage(0, 0, false );
			GameState.backgroundDrawn = false;
		}
		if( phase == 1 && ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 ) {
			GameHelper.setScreen( 10 );
		}
		if( phase == 2 ) {
			GameState.screenGraphics.drawImage(GameState.backBuffer,0,0, Graphics.TOP | Graphics.LEFT );
			// Bit 9 of the clock is set for 512 ms out of every 1024 ms, so the text is visible
			// half the time.
			if( ( System.currentTimeMillis( ) & 512 ) != 0 ) {
				GameState.titleFont.setCurrentMap( 1 );
				// lineSpacing is raised to 3 for this text only and set back to 1 afterwards.
				GameState.titleFont.lineSpacing = 3;
				GameState.titleFont.drawEncodedParagraphLines(GameState.screenGraphics, GameState.strings[ 106 ], 64, 125, Graphics.HCENTER | Graphics.BOTTOM,  102 );
				GameState.titleFont.lineSpacing = 1;
			}
		}
	}
	
	/**
	 * Main menu: phase 0 builds the list and records the entry time, phase 1 handles dialogs and
	 * selection, phase 2 draws the list, and phase 3 stores the selection.
	 */
	public static void handleMenuScreen( int phase ) {
		if( phase == 0 ) {
			if( GameState.previousScreen == 16 || GameState.previousScreen == 20 ) {
				ScreenRenderer.showScreen( 0 );
			}
			GameState.selectedCharacter = GameHelper.readByte( 10 );
			GameHelper.setMessage(0, 4, true );
			refreshLabels();
			GameState.menuEnterTime = System.currentTimeMillis( );
			GameState.contentDrawn = false;
			GameState.backgroundDrawn = false;
		}
		if( phase == 3 ) {
			GameState.menuSelections[0] = GameState.listSelected;
		}
		if( phase == 1 ) {
			int nt;
			// Music starts once, 400 ms after entering; menuEnterTime -1 marks it as started.
			if( GameState.menuEnterTime > 0L && ( nt = (int) ( System.currentTimeMillis( ) - GameState.menuEnterTime ) ) > 400 ) {
				GameState.playMusic(15, false, false );
				GameState.menuEnterTime = -1L;
			}
			GameState.updateSoftKeys( );
			handleScrollInput( );
			if( GameState.dialogClosed ) {
				GameState.dialogClosed = false;
				if( GameState.dialogId == 91 && GameState.dialogAnswer == 1 ) {
					ScreenRenderer.quitApp();
					return;
				}
				// Dialog 89 answered 1 goes to screen 3. Any other answer marks world 0 finished
				// and clears byte 45, then opens screen 16 when save short 37 is above 0, or
				// otherwise sets up the free slot.
				if( GameState.dialogId == 89 ) {
					if( GameState.dialogAnswer == 1 ) {
						GameHelper.setScreen( 3 );
					} else {
						GameHelper.finishWorld( 0 );
						GameHelper.writeByte( 45, 0 );
						GameHelper.saveRecordStore( true );
						if( GameHelper.readShort(37) > 0 ) {
							GameHelper.setScreen( 16 );
						} else {
							int m;
							// chooseFreeSlot packs the world in the low byte and the level in bits
							// 16 and up, so 0x00020003 gives world 3, level 2.
							GameState.selectedWorld = (  ( m = GameHelper.chooseFreeSlot() ) & 0xFF );
							GameState.selectedLevel = ( m >> 16 );
							GameState.gameMode = 0;
							GameState.nextLoadMode = 1;
							GameState.nextScreen = 30;
							resetScreenState( true );
							GameHelper.setScreen( 20 );
						}
					}
				}
			}
			if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 || ( GameState.keysPressed & ( 1 << 13 ) ) != 0 ) {
				int k = 16;
				GameHelper.playSound( k );
				// Item 17 clears the character and opens screen 16. Items 15 and 16 open screen 16
				// when save short 37 is above 0 and otherwise set up the free slot, where world 0
				// first asks dialog 89.
				if( GameState.listItems[GameState.listSelected] == 17 ) {
					GameState.selectedCharacter = 0;
					GameState.menuSelections[6] = -1;
					GameHelper.setScreen( 16 );
				} else if( GameState.listItems[GameState.listSelected] == 15 
						|| GameState.listItems[GameState.listSelected] == 16 ) {
					if( GameHelper.readShort(37) > 0 ) {
						GameHelper.setScreen( 16 );
					} else {
						int m;
						GameState.selectedWorld = ( (  m = GameHelper.chooseFreeSlot() ) & 0xFF );
						GameState.selectedLevel = ( m >> 16 );
						GameState.gameMode = 0;
						GameState.nextLoadMode = 1;
						GameState.nextScreen = 30;
						resetScreenState( true );
						if( GameState.selectedWorld != 0 ) {
							GameHelper.setScreen( 20 );
						} else if( GameState.selectedWorld == 0 ) {
							GameState.cursorActor.visible = false;
							GameState.showDialog(89, 1, false );
						} else {
							GameHelper.setScreen( 3 );
						}
					}
				} else if( GameState.listItems[GameState.listSelected] == 18 ) {
					GameState.selectedWorld = 0;
					GameState.menuSelections[6] = -1;
					GameHelper.setScreen( 16 );
				} else if( GameState.listItems[GameState.listSelected] == 26 ) {
					GameHelper.setScreen( 80 );
				} else if( GameState.listItems[GameState.listSelected] == 24 ) {
					GameState.menuSelections[11] = 0;
					GameHelper.setScreen( 18 );
				} else if( GameState.listItems[GameState.listSelected] == 46 ) {
					GameState.menuSelections[7] = GameState.profileIndex;
					GameHelper.setScreen( 25 );
				} else if( GameState.listItems[GameState.listSelected] == 23 ) {
					GameState.menuSelections[2] = 0;
					GameHelper.setScreen( 13 );
				} else if( GameState.listItems[GameState.listSelected] == 20 ) {
					GameState.menuSelections[5] = 0;
					GameHelper.setScreen( 15 );
				} else if( GameState.listItems[GameState.listSelected] == 21 ) {
					GameHelper.setScreen( 12 );
				} else if( GameState.listItems[GameState.listSelected] == 25 ) {
					GameState.showDialog( 91, 0, true );
				}
			}
		}
		if( phase == 2 ) {
			if( !GameState.backgroundDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer,0,0, Graphics.TOP | Graphics.LEFT );
				GameState.backgroundDrawn = true;
			}
			ScreenRenderer.drawMenuList( GameState.screenGraphics, 86, 0 );
		}
	}

	/**
	 * Level menu for selectedWorld. Other worlds list their unlocked levels, capped at the world's
	 * stage count; world 0 has a fixed list with a bonus submenu behind item 51.
	 */
	public static void handleLevelMenu( int phase ) {
		if( phase == 0 ) {
			GameState.listSelected = GameState.menuSelections[6];
			GameState.scrollPos = 0;
			ScreenRenderer.showScreen( 5 );
			GameHelper.setMessage(3, 4, true );
			if( GameState.selectedWorld != 0 ) {
				// The unlocked levels are the set bits of save byte 16 + world.
				int m = GameState.countBits( GameHelper.readByte( 16 + GameState.selectedWorld ) & 0xFF );
				GameState.buildLevelList( 1, 50, (GameState.worldStageCounts[GameState.selectedWorld] < m ? (int) GameState.worldStageCounts[GameState.selectedWorld] : m), 5 );
			} else {
				GameHelper.startScene(1, GameState.levelMenuItems, 5 );
			}
			if( GameState.previousScreen == 20 && GameState.listItems[GameState.menuSelections[1]] == 51 ) {
				GameHelper.startScene(9, GameState.bonusMenuItems, 5 );
			}
			GameState.redraw = true;
		}
		if( phase == 3 ) {
			if( GameState.currentMenu != null && GameState.currentMenu != GameState.levelMenuItems ) {
				if( GameState.currentMenu == GameState.bonusMenuItems ) {
					GameState.menuSelections[9] = GameState.listSelected;
				}
			} else {
				GameState.menuSelections[1] = GameState.listSelected;
			}
		}
		if( phase == 1 ) {
			handleScrollInput( );
			// Key bit 14 goes back: from the bonus submenu to world 0's list, otherwise to screen
			// 16.
			if((GameState.keysPressed & ( 1 << 14 )) != 0) {
				int k = 16;
				GameHelper.playSound( k );
				if( GameState.currentMenu != null && GameState.currentMenu != GameState.levelMenuItems ) {
					if( GameState.currentMenu == GameState.bonusMenuItems ) {
						GameHelper.startScene(1, GameState.levelMenuItems, 5 );
						GameState.redraw = true;
					}
				} else {
					GameHelper.setScreen( 16 );
					Actor.drawFrameBox(GameState.backGraphics, -13, 26, 1);
				}
			}
			if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 13 ) + ( 1 << 19 ) ) != 0 
					&& GameState.listCount > 0) {
				int k = 16;
				GameHelper.playSound( k );				
				if(GameState.selectedWorld == 0) {
					if( GameState.listItems[GameState.listSelected] == 51 ) {
						GameState.redraw = true;
						GameState.menuSelections[1] = GameState.listSelected;
						GameHelper.startScene(9, GameState.bonusMenuItems, 5 );
					} else {
						boolean n = true;
						GameState.gameMode = 0;
						// World 0 items: 39 and 52 start levels 2 and 3 with tutorialStep reset
						// and go to screen 20; 53 and 54 set levels 0 and 1 and go to screen 3.
						switch( GameState.listItems[GameState.listSelected] ) {
						case 39:
							GameState.tutorialStep = 0;
							GameState.selectedLevel = 2;
							break;
						case 52:
							GameState.tutorialStep = 0;
							GameState.selectedLevel = 3;
							break;
						case 53:
							n = false;
							GameState.selectedLevel = 0;
							break;
						case 54:
							n = false;
							GameState.selectedLevel = 1;
							break;
						default:
							break;
						}
						GameState.nextLoadMode = 1;
						GameState.nextScreen = 30;
						resetScreenState( true );
						GameHelper.setScreen( n ? 20 : 3 );
					}
				} else {
					GameState.selectedLevel = GameState.listSelected;
					GameState.nextLoadMode = 1;
					GameState.nextScreen = 30;
					GameState.gameMode = 0;
					resetScreenState( true );
					GameHelper.setScreen( 20 );
				}
			}
		}
		if( phase == 2 ) {
			if( !GameState.contentDrawn && !GameState.backgroundDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer,0,0, Graphics.TOP | Graphics.LEFT );
				GameState.backgroundDrawn = true;
			}
			// The title is string 51 in the bonus submenu and otherwise the world's string at 62 +
			// world.
			GameState.scratch = GameState.currentMenu == GameState.bonusMenuItems ? 51 : 62 + GameState.selectedWorld;
			GameState.titleFont.setCurrentMap( 0 );
			GameState.titleFont.drawEncodedParagraph( GameState.screenGraphics, GameState.strings[GameState.scratch], 64, 5, Graphics.HCENTER | Graphics.VCENTER );		
			ScreenRenderer.drawMenuList(GameState.screenGraphics, 79, 1);		
		}
	}

	/**
	 * Challenge menu: a world list first, then that world's level list, both built by
	 * buildChallengeList from the progress of all profiles.
	 */
	public static void handleChallengeMenu( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 4, true );
			if(GameState.previousScreen == 20) {
				ScreenRenderer.showScreen( 0 );
				buildChallengeList( false );
			} else {
				buildChallengeList( true );
			}
			GameState.contentDrawn = false;
			GameState.backgroundDrawn = false;
			GameState.redraw = true;
		}
		if( phase == 1 ) {
			handleScrollInput( );
			if( ( GameState.keysPressed & ( 1 << 14 ) ) != 0 ) {
				int k = 16;
				GameHelper.playSound( k );
				if( GameState.currentMenu == GameState.challengeMenuItems ) {
					GameState.selectedWorld = 0;
					GameHelper.setScreen( 18 );
				} else {
					buildChallengeList(true);
					GameState.contentDrawn = false;
					GameState.backgroundDrawn = false;
					GameState.listScrolled = false;
				}
			}
			if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 13 ) + ( 1 << 19 ) ) != 0 ) {
				int k = 16;
				GameHelper.playSound( k );
				if( GameState.currentMenu == GameState.challengeMenuItems ) {
					GameState.menuSelections[10] = GameState.listSelected;
					// World items start at 63 for world 1, so item 64 selects world 2.
					GameState.selectedWorld = GameState.listItems[GameState.listSelected] - 63 + 1;
					buildChallengeList( false );
					GameState.contentDrawn = false;
					GameState.backgroundDrawn = false;
					GameState.listScrolled = false;
				} else {
					GameState.selectedLevel = GameState.listSelected;
					GameState.nextLoadMode = 1;
					GameState.nextScreen = 30;
					resetScreenState( true );
					GameHelper.setScreen( 20 );
				}
			}
		}
		if( phase == 2 ) {
			if( !GameState.backgroundDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer,0,0, Graphics.TOP | Graphics.LEFT );
				GameState.backgroundDrawn = true;
			}
			ScreenRenderer.drawMenuList(GameState.screenGraphics, 79, 1);		
		}
	}

	/**
	 * World map: phase 0 places the cursor and shows any pending unlock message. Phase 1 plays
	 * messages, dialogs and recorded demo moves, and moves between worlds along mapLinks.
	 */
	public static void handleMapScreen( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 4, true );
			GameState.listTop = GameState.listSelected = GameState.menuSelections[6];
			GameState.demoStep = -1;
			GameState.unlockedWorld = -1;
			GameState.gameMode = 0;
			// With no remembered position the cursor starts at the free slot's world, or at world
			// 0 once world 4 is finished.
			if( GameState.listSelected == -1 ) {
				int i2 = 0;
				if( !GameHelper.isWorldFinished(4) ) {
					i2 = GameHelper.chooseFreeSlot( ) & 0xFF;
				}
				GameState.listSelected = i2;
			}
			// Character 0 marks a first visit: character 1 is stored and a message is shown.
			// menuParam picks what follows it: 4 for profile 3, 1 otherwise.
			if( GameState.selectedCharacter == 0 ) {
				GameState.selectedCharacter = 1;
				if( GameState.profileIndex == 3 ) {
					GameState.menuParam = 4;
				} else {
					GameState.menuParam = 1;
				}
				GameHelper.showEncodedMessage( GameState.strings[107], 0, true );
				GameHelper.setMessage(0, 0, false);	
				GameHelper.writeByte( 10, GameState.selectedCharacter );
				GameHelper.saveRecordStore( true );
			} else {
				int g3;
				// A nonzero save short 37 is 1 + the world just reached. listVisible is reused as
				// that world's row in demoKeys, whose entry 0 is the message string id; a demo
				// replay starts at entry 1 except for world 4.
				if( ( g3 = GameHelper.readShort(37) ) != 0 ) {
					if( --g3 != 4 ) {
						new Actor( (byte) 69, g3 + 1, 0, (byte) 11 );
					}
					GameState.scratch = GameState.demoKeys[g3][0];
					GameState.listVisible = g3;
					GameState.unlockedWorld = g3 == 4 ? -1 : g3 + 1;
					if( g3 != 4 ) {
						GameState.demoStep = 1;
					}
					GameState.listSelected = g3;
					GameState.listTop = g3;
					if( GameState.scratch > 0 ) {
						String string = GameState.decodeText( GameState.strings[GameState.scratch] );
						if( g3 == 4 ) {
							string = string + "|~0|" + GameState.decodeText( GameState.strings[320] );
						}
						if( g3 == 4 && AppBootstrap.promoEnabled ) {
							GameState.menuParam = 3;
							GameState.showMessage( string + "|~0|" + GameState.decodeText( GameState.strings[324] ), 0, true );
						} else {
							GameState.menuParam = 0;
							GameState.showMessage( string, 0, true );
						}
					}
					GameHelper.setMessage(0, 0, false);
					GameHelper.writeShort( 37, 0 );
					GameHelper.saveRecordStore( true );
				}
			}
			int o;
			// The cursor actor starts at the selected world's x, y pair in menuPositions, with a
			// 12-entry trail filled with its own position.
			int tx = GameState.menuPositions[(o = GameState.listSelected) << 1], ty = GameState.menuPositions[(o << 1) + 1];
			Actor ld = new Actor((byte) 58, tx << 12, ty << 12, (byte) 11);
			ld.playAnim( 0, true );
			ld.team = 1;
			ld.informed = o;
			ld.trailX = new int[12];
			ld.trailY = new int[12];
			for( int p1 = 0; p1 < 12; p1++ ) {
				ld.trailX[p1] = ld.pos[0];
				ld.trailY[p1] = ld.pos[1];
			}
			ld.trailIdx = 1;
			ld.referencePos = GameHelper.readByte( 11 );
			GameState.scrollPos = 0;
			GameState.playMusic(14, true, false );
		}
		if( phase == 1 ) {
			Actor.updateList( 11 );
			if( GameState.dialogClosed ) {
				GameState.dialogClosed = false;
				if( GameState.dialogId == 89 ) {
					GameState.gameMode = 0;
					GameState.nextScreen = 30;
					GameState.nextLoadMode = 1;
					resetScreenState( true );
					if( GameState.dialogAnswer == 1 ) {
						GameState.selectedWorld = 0;
						GameState.selectedLevel = 0;
						GameHelper.setScreen( 3 );
					} else {
						GameHelper.finishWorld( 0 );
						GameHelper.writeShort( 37, 0 );
						GameHelper.saveRecordStore( true );
						GameState.listVisible = 0;
						GameState.demoStep = 1;
						GameState.unlockedWorld = 1;
						GameState.listTop = GameState.listSelected;
						GameState.screenTime = 0;
						GameHelper.setMessage(0, 0, false);
					}
				}
			} else if( GameState.messageActive ) {
				ScreenRenderer.resetProgressBars();
				// Once advanceMessage reports the message finished, menuParam decides what
				// follows: 3 opens screen 80, 1 asks dialog 89, and 4 acts as if dialog 89 had
				// been answered 0, which is handled on the next call.
				if( !( GameState.messageActive = ScreenRenderer.advanceMessage() ) ) {
					if( GameState.menuParam == 3 ) {
						GameHelper.setScreen( 80 );
					} else if( GameState.menuParam == 1 ) {
						GameState.showDialog(89, 1, false );
					} else if( GameState.menuParam == 4 ) {
						GameState.dialogClosed = true;
						GameState.dialogAnswer = 0;
						GameState.dialogId = 89;
						GameState.unlockedWorld = 0;
					} else {						
						GameState.screenTime = 0;
					}					
					if( GameState.unlockedWorld >= 0 ) {
						GameHelper.setMessage(0, 0, false);
					} else {
						GameHelper.setMessage(3, 4, true );
					}
				}
			} else if( GameState.unlockedWorld >= 0 ) {
				if( GameState.screenTime > 2000 ) {
					GameHelper.setMessage(3, 4, true );
					GameState.unlockedWorld = -1;
				}
			} else {
				// a demo step replaces the pressed keys with recorded ones
				if( GameState.demoStep >= 0 && GameState.scrollPos == 0 ) {					
					// The real keys are parked in scratch and replaced by the demo entry; they are
					// restored after the map movement below.
					GameState.scratch = GameState.keysPressed;
					GameState.keysPressed = GameState.demoKeys[GameState.listVisible][GameState.demoStep];
				}
				if( ( GameState.keysPressed & ( 1 << 14 ) ) != 0 ) {
					GameHelper.setScreen( 10 );					
				}
				if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 || ( GameState.keysPressed & ( 1 << 13 ) ) != 0 ) {
					int k = 16;
					GameHelper.playSound( k );
					GameState.selectedWorld = GameState.listSelected;
					int mp;
					// More than one unlocked level opens screen 11; otherwise level 0 is set up
					// directly.
					if( ( mp = GameState.countBits( GameHelper.readByte( 16 + GameState.selectedWorld ) & 0xFF ) ) > 1 ) {
						GameState.menuSelections[1] = 0;
						GameHelper.setScreen( 11 );
					} else {
						GameState.selectedLevel = 0;
						GameState.nextLoadMode = 1;
						GameState.gameMode = 0;
						GameState.nextScreen = 30;
						resetScreenState( true );
						if( GameState.selectedWorld != 0 ) {
							GameHelper.setScreen( 20 );
						} else {
							GameHelper.setScreen( 3 );
						}
					}
				}
				if( GameState.scrollPos == 0 ) {
					// mapLinks holds four neighbours per world, one for each key group, with -1
					// for none. A move needs the target world unlocked, sets scrollPos to 1 and
					// remembers the origin in listTop.
					final int g3 = 4 * GameState.listSelected;
					if( ( GameState.keysPressed & ( 1 << 5 ) + ( 1 << 16 ) ) != 0 &&
							GameState.mapLinks[g3] >= 0 ) {
						if( !GameHelper.isWorldLocked(GameState.mapLinks[g3]) ) {
							GameState.scrollPos = 1;
							GameState.listTop = GameState.listSelected;
							GameState.listSelected = GameState.mapLinks[g3];
						}
					} else if( ( GameState.keysPressed & ( 1 << 7 ) + ( 1 << 17 ) ) != 0 &&
							GameState.mapLinks[g3 + 1] >= 0 ) {
						if( !GameHelper.isWorldLocked(GameState.mapLinks[g3 + 1]) ) {
							GameState.scrollPos = 1;
							GameState.listTop = GameState.listSelected;
							GameState.listSelected = GameState.mapLinks[g3 + 1];
						}
					} else if( ( GameState.keysPressed & ( 1 << 3 ) + ( 1 << 15 ) ) != 0 &&
							GameState.mapLinks[g3 + 2] >= 0 ) {
						if( !GameHelper.isWorldLocked(GameState.mapLinks[g3 + 2]) ) {
							GameState.scrollPos = 1;
							GameState.listTop = GameState.listSelected;
							GameState.listSelected = GameState.mapLinks[g3 + 2];
						}
					} else if( ( GameState.keysPressed & ( 1 << 9 ) + ( 1 << 18 ) ) != 0 &&
							GameState.mapLinks[g3 + 3] >= 0 && !GameHelper.isWorldLocked(GameState.mapLinks[g3 + 3]) ) {
						GameState.scrollPos = 1;
						GameState.listTop = GameState.listSelected;
						GameState.listSelected = GameState.mapLinks[g3 + 3];
					}
					if( GameState.demoStep >= 0 ) {
						GameState.keysPressed = GameState.scratch;
						// After its last recorded entry the demo ends and the normal soft key
						// labels return.
						if( ( ++GameState.demoStep ) == GameState.demoKeys[GameState.listVisible].length ) {
							GameState.demoStep = -1;
							GameHelper.setMessage(3, 4, true );
						}
					}
				}
			}
		}
		if( phase == 2 ) {
			ScreenRenderer.drawBackgroundImage(GameState.backGraphics, 1);
			GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
			ScreenRenderer.drawMapLinks(GameState.screenGraphics);
			Actor.drawList(GameState.screenGraphics, 11);
			if( GameState.screenTime == 0 ) {
				Actor.drawFrameBox(GameState.backGraphics, -13, 26, 1);
			}
			GameState.titleFont.setCurrentMap( 0 );
			GameState.titleFont.drawEncodedParagraph( GameState.screenGraphics, GameState.strings[62 + GameState.listSelected], 64, 5, Graphics.HCENTER | Graphics.VCENTER );
			GameState.titleFont.drawText( GameState.screenGraphics, GameState.formatScore( GameState.totalScore ), 64, 139, Graphics.HCENTER | Graphics.VCENTER );
			if(GameState.messageActive || !GameState.messageFinished) {
				Actor.drawMessagePanel(GameState.screenGraphics);
			}
		}		
		if( phase == 3 ) {
			GameState.menuSelections[6] = GameState.listSelected;
		}
	}

	/**
	 * About screen: the text, with the app version filled in, is split into pages by
	 * parseSegments. Each page is drawn by drawWrappedLines from its start line and slides in when
	 * the page changes.
	 */
	public static void handleAboutScreen( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 0, true );
			GameState.aboutText = GameState.formatText(GameState.strings[323],
					((MIDlet)GloftABRA.instance).getAppProperty("MIDlet-Version"));
			// Pages are 106 pixels wide and 99 lines high, and each page takes three entries in
			// listItems.
			GameState.listCount = GameState.textFont.parseSegments(GameState.aboutText, 106, 99, GameState.listItems, false );
			GameState.listSelected = 0;
			GameState.scrollTarget = 8 << 16;
			GameState.scrollPos = 8 << 16;
			GameState.scrollForward = true;
			GameState.contentDrawn = false;
			GameState.backgroundDrawn = false;
		}
		if( phase == 3 ) {
			ScreenRenderer.showScreen( 0 );
		}
		if( phase == 1 ) {
			if((GameState.keysPressed & (1 << 14)) != 0) {
				int k = 16;
				GameHelper.playSound(k);
				GameHelper.setScreen( 10 );
			}
			handleScrollUp();
		}
		if( phase == 2 ) {
			int j1,i;
			if( !GameState.contentDrawn ) {
				GameState.screenGraphics.setClip(0, 0, 128, 144);
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				GameState.screenGraphics.setClip(0, 0, 128, 159);
				Actor.drawFrameBox(GameState.screenGraphics, 4, 136, 0);
			}
			if(!GameState.contentDrawn){
				GameState.titleFont.setCurrentMap( 1 );
				GameState.titleFont.drawEncodedText( GameState.screenGraphics, GameState.strings[21],
						64, 16, Graphics.HCENTER | Graphics.VCENTER );

				GameState.textFont.drawText(GameState.screenGraphics, new StringBuffer().append(GameState.listSelected + 1).append(" / ").append(GameState.listCount).toString(), 64, 128, Graphics.HCENTER | Graphics.VCENTER);
			}
			final int n = 35 + ( ( 1 * sinDegrees(90 - ( GameState.screenTime >> 1 ) ) ) >> 12 );
			GameState.arrowSprite.drawFrame( GameState.screenGraphics, 7, 64 - n, 128, 0, 0, 0 );
			GameState.arrowSprite.drawFrame( GameState.screenGraphics, 5, n + 64, 128, 0, 0, 0 );
			// Slide offset in pixels, rounded from 12-bit; it is 0 at rest, when scrollPos equals
			// scrollTarget. scrollTarget 8 << 16 rounds to 128 pixels, one screen width, which is
			// the gap between the current and the neighbouring page.
			j1 = ( ( GameState.scrollTarget - GameState.scrollPos ) * ( GameState.scrollForward ? 1 : -1 ) + 2048 ) >> 12;
			GameState.screenGraphics.setClip( 5, 0, 118, 159 );
			if(!GameState.contentDrawn){
				GameState.textFont.drawWrappedLines(GameState.screenGraphics, GameState.aboutText, j1 + 64, 72, Graphics.HCENTER | Graphics.VCENTER, GameState.listItems[3 * GameState.listSelected], 99, 106);
			}
			
			if( j1 != 0 ) {
				// The neighbouring page wraps around the page count.
				i = ( ( GameState.listSelected + ( GameState.scrollForward ? -1 : 1 ) + GameState.listCount ) % GameState.listCount );
				GameState.textFont.drawWrappedLines(GameState.screenGraphics, GameState.aboutText, j1 + 64 + ( ( GameState.scrollTarget + 2048 ) >> 12 ) * ( GameState.scrollForward ? -1 : 1 ), 72, Graphics.HCENTER | Graphics.VCENTER, GameState.listItems[i * 3], 99,106);
			}
			GameState.screenGraphics.setClip( 0, 0, 128, 159 );
			GameState.contentDrawn = true;
		}
	}

	/**
	 * Options menu, which also shows the profile list behind item 38.
	 */
	public static void handleOptionsMenu( int phase ) {
		if( phase == 0 ) {
			loadOptions( );
			GameHelper.setMessage(3, 4, true );
			GameState.contentDrawn = false;
			GameState.backgroundDrawn = false;
		}
		if( phase == 3 ) {
			GameState.menuSelections[2] = GameState.listSelected;
		}
		if( phase == 1 ) {
			handleScrollInput( );
			if(GameState.dialogClosed) {
				GameState.dialogClosed = false;
				if( GameState.dialogId == 92 ) {
					if(GameState.dialogAnswer == 1) {
						// The reset keeps save bytes 4 and 1 across the wipe of all 3040 save
						// bytes, then rebuilds default progress and clears the score tables.
						byte saveSlot = GameHelper.readByte(4);
						byte br = GameHelper.readByte(1);
						for(int index1 = 0; index1 < 3040; index1++) {
							GameState.saveData[index1] = 0;
						}
						GameHelper.writeByte(4, saveSlot);
						GameHelper.writeByte(1, br);
						GameHelper.resetProgress( );
						GameState.highScores = new int[14];
						GameState.bestTimes = new int[12];
						GameHelper.saveRecordStore( true );
						GameState.totalScore = 0;
						GameState.showInfo( 93 );
					}
					GameState.contentDrawn = false;
					GameState.listScrolled = false;
					GameState.backgroundDrawn = false;
					
				} else if( GameState.dialogId == 93 ) {
					GameState.menuSelections[0] = 0;
					GameHelper.setScreen( 10 );
				} else {
					GameState.menuSelections[2] = 0;
					loadOptions( );
					GameState.contentDrawn = false;
					GameState.listScrolled = false;
					GameState.backgroundDrawn = false;
				}				
			} else {
				if( ( GameState.keysPressed & ( 1 << 14 ) ) != 0 ) {
					int k = 16;
					GameHelper.playSound( k );
					if( GameState.currentMenu == GameState.optionsMenuItems ) {
						GameHelper.setScreen( 10 );
					} else if (GameState.currentMenu == GameState.profileMenuItems){
						loadOptions( );
					}
					GameState.contentDrawn = false;
					GameState.listScrolled = false;
				}
				if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 || ( GameState.keysPressed & ( 1 << 13 ) ) != 0 ) {					
					if(GameState.listItems[GameState.listSelected] == 31) {
						GameState.showDialog( 92, 0, true );
					} else	if( GameState.listItems[GameState.listSelected] == 33 ) {
						GameHelper.setScreen( 60 );
					} else if( GameState.listItems[GameState.listSelected] == 39 ) {
						GameHelper.setScreen( 24 );
					} else if( GameState.listItems[GameState.listSelected] == 38 ) {
						GameState.menuSelections[2] = GameState.listSelected;
						GameState.menuSelections[7] = GameState.profileIndex;
						pruneUnavailable( );
						if( GameState.listSelected > GameState.listVisible - 1 ) {
							GameState.listTop = GameState.listSelected - ( GameState.listVisible - 1 );
						}
						GameState.contentDrawn = false;
						GameState.listScrolled = false;
						GameState.backgroundDrawn = false;
					} else if( GameState.listItems[GameState.listSelected] >= 57 && GameState.listItems[GameState.listSelected] <= 60 ) {
						final boolean world1Unlocked;
						world1Unlocked = !GameHelper.isWorldLocked(1);
						// Profile items 57 to 60 map to profiles 0 to 3, so item 59 selects
						// profile 2 at offset 1516. The profile is stored in byte 6 and its
						// records are loaded.
						GameState.profileIndex = GameState.listItems[GameState.listSelected] - 57;
						GameHelper.writeByte( 6, GameState.profileIndex );
						GameHelper.saveRecordStore( true );
						GameState.saveOffset = 758 * GameState.profileIndex;
						GameState.totalScore = GameHelper.sumScores();
						GameHelper.loadRecordsFromBuffer( );
						// Main menu entry 18 depends on world 1. When it appears or vanishes, the
						// remembered main menu index shifts by one to match.
						if( world1Unlocked != !GameHelper.isWorldLocked(1) ) {
							GameState.menuSelections[0] += world1Unlocked ? -1 : 1;
						}
						GameState.showPopup( GameHelper.decodeString( GameState.strings[86], GameState.strings[GameState.listItems[GameState.listSelected]] ) );
						GameState.contentDrawn = false;
						GameState.listScrolled = false;
						GameState.backgroundDrawn = false;
					} else {
						handleMenuSelect( GameState.listItems[GameState.listSelected] );						
						GameState.contentDrawn = false;
						GameState.listScrolled = false;
					}
				}				
			}
		}
		if( phase == 2 ) {
			if( !GameState.contentDrawn && !GameState.backgroundDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				GameState.backgroundDrawn = true;
			}
			ScreenRenderer.drawMenuList( GameState.screenGraphics, 72, 0 );
		}
	}	

	
	/**
	 * Help menu: items 44, 39 and 52 choose help topics 0, 1 and 2 for screen 19.
	 */
	public static void handleHelpMenu( int phase ) {
		if( phase == 0 ) {
			GameHelper.startScene( 5, GameState.helpMenuItems, 5 );
			GameHelper.setMessage(3, 4, true );		
		}
		if( phase == 3 ) {
			GameState.menuSelections[5] = GameState.listSelected;
		}
		if( phase == 1 ) {
			if((GameState.keysPressed & (1 << 14)) != 0) {
				int k = 16;
				GameHelper.playSound(k);
				GameHelper.setScreen(10);
			}
			handleScrollInput();

			if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 || ( GameState.keysPressed & ( 1 << 13 ) ) != 0 ) {					
				int k = 16;
				GameHelper.playSound( k );
				if(GameState.listItems[GameState.listSelected] == 44 ) {
					GameState.menuParam = 0;
				} else if(GameState.listItems[GameState.listSelected] == 39 ) {
					GameState.menuParam = 1;
				} else if(GameState.listItems[GameState.listSelected] == 52 ) {
					GameState.menuParam = 2;
				}
				GameHelper.setScreen(19);
			}
		}
		if( phase == 2 ) {
			if( !GameState.contentDrawn && !GameState.backgroundDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				GameState.backgroundDrawn = true;
			}
			ScreenRenderer.drawMenuList( GameState.screenGraphics, 72, 0 );
		}
	}

	/**
	 * Paged help for topic menuParam, with helpPageCounts giving the page count; back returns to
	 * previousScreen.
	 */
	public static void handleCarouselScreen( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 0, true );
			GameState.listCount = GameState.helpPageCounts[GameState.menuParam];
			GameState.listSelected = 0;
			GameState.scrollTarget = 8 << 16;
			GameState.scrollPos = 8 << 16;
			GameState.scrollForward = true;
			GameState.contentDrawn = false;
			GameState.redraw = true;
		}
		if( phase == 1 ) {
			if((GameState.keysPressed & (1 << 14)) != 0) {
				int k = 16;
				GameHelper.playSound(k);
				GameHelper.setScreen(GameState.previousScreen);
			}
			handleScrollUp();
		}
		if( phase == 2 ) {
			if( GameState.redraw ) {
				GameState.redraw = false;
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				GameState.scratch = -1;
			}
			if(!GameState.contentDrawn) {
				Actor.drawFrameBox(GameState.screenGraphics, 6, 132, 0);
			}
			int j1,i;
			GameState.titleFont.setCurrentMap( 0 );
			GameState.titleFont.drawEncodedText( GameState.screenGraphics, GameState.strings[GameState.helpMenuItems[GameState.menuParam]],
					64, 19, Graphics.HCENTER | Graphics.VCENTER );					

			GameState.textFont.drawText(GameState.screenGraphics, new StringBuffer().append("").append(GameState.listSelected + 1).append(" / ").append(GameState.listCount).toString(), 64, 128, Graphics.HCENTER | Graphics.VCENTER);
			GameState.screenGraphics.setClip( 5, 0, 118, 159 );
			if( !GameState.contentDrawn ) {
				j1 = ( ( GameState.scrollTarget - GameState.scrollPos ) * ( GameState.scrollForward ? 1 : -1 ) + 2048 ) >> 12;
				ScreenRenderer.drawItemIcons(GameState.screenGraphics, j1 + 64, GameState.listSelected);
				if( j1 != 0 ) {
					// The neighbouring page index wraps: -1 becomes the last page and listCount
					// becomes 0.
					if( ( i = ( GameState.listSelected + ( GameState.scrollForward ? -1 : 1 ) ) ) == -1 )  i = GameState.listCount - 1;
					if( i == GameState.listCount ) i = 0;
					ScreenRenderer.drawItemIcons(GameState.screenGraphics, j1 + 64 + ( ( GameState.scrollTarget + 2048 ) >> 12 ) * ( GameState.scrollForward ? -1 : 1 ), i);
				}
			}
			GameState.contentDrawn = true;
			GameState.screenGraphics.setClip( 0, 0, 128, 159 );
			final int n = 35 + ( ( 1 * sinDegrees(90 - ( GameState.screenTime >> 1 ) ) ) >> 12 );
			GameState.arrowSprite.drawFrame( GameState.screenGraphics, 7, 64 - n, 128, 0, 0, 0 );
			GameState.arrowSprite.drawFrame( GameState.screenGraphics, 5, n + 64, 128, 0, 0, 0 );
		}
	}

	/**
	 * Stats pages, one per set bit of save short 12.
	 */
	public static void handleGridScreen( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 0, true );
			GameState.listCount = GameState.countBits(GameHelper.readShort(12));
			GameState.listSelected = 0;
			GameState.scrollTarget = 8 << 16;
			GameState.scrollPos = 8 << 16;
			GameState.scrollForward = true;
			
			// Four totals, each the sum of eight ints from offset 278: total 0 sums offsets 278 to
			// 306, and total 1 offsets 310 to 338.
			for(int index = 0; index < 32; index++) {
				if(index % 8 == 0) {
					GameState.statTotals[index >> 3] = 0;
				}
				GameState.statTotals[index >> 3] += GameHelper.readInt(278 + (index << 2));			
			}
			GameState.contentDrawn = false;
		}
		if( phase == 1 ) {
			if((GameState.keysPressed & (1 << 14)) != 0) {
				int k = 16;
				GameHelper.playSound(k);
				GameHelper.setScreen(25);
			}
			if( GameState.listCount > 1 ) {
				handleScrollUp();
			}
		}
		if( phase == 2 ) {
			if(!GameState.contentDrawn)	{
				GameState.screenGraphics.setClip(0, 0, 128, 144);
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				GameState.screenGraphics.setClip(0, 0, 128, 159);
				Actor.drawFrameBox(GameState.screenGraphics, 6, 132, 0);
				GameState.titleFont.setCurrentMap( 1 );
				GameState.titleFont.drawEncodedText( GameState.screenGraphics, GameState.strings[19], 64, 19, Graphics.HCENTER | Graphics.VCENTER );
				if(GameState.listCount > 1) {
					GameState.textFont.drawText(GameState.screenGraphics, new StringBuffer().append("").append(GameState.listSelected + 1).append(" / ").append(GameState.listCount).toString(), 64, 128, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			if( GameState.listCount > 1 ) {
				final int n = 35 + ( ( 1 * sinDegrees(90 - ( GameState.screenTime >> 1 ) ) ) >> 12 );
				GameState.arrowSprite.drawFrame( GameState.screenGraphics, 7, 64 - n, 128, 0, 0, 0 );
				GameState.arrowSprite.drawFrame( GameState.screenGraphics, 5, n + 64, 128, 0, 0, 0 );
			}
			
			GameState.screenGraphics.setClip(5, 0, 118, 159);			
			if(!GameState.contentDrawn) {
				ScreenRenderer.drawLevelInfo(GameState.screenGraphics, GameState.listSelected, 64);
			}
			GameState.contentDrawn = true;
			GameState.screenGraphics.setClip(0, 0, 128, 159);
		}
	}

	/**
	 * Five fixed pages drawn by drawPickups.
	 */
	public static void handleInfoScreen( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 0, true );
			GameState.listCount = 5;
			GameState.listSelected = 0;
			GameState.scrollTarget = 8 << 16;
			GameState.scrollPos = 8 << 16;
			GameState.scrollForward = true;
			GameState.contentDrawn = false;
		}
		if( phase == 1 ) {
			if((GameState.keysPressed & (1 << 14)) != 0) {
				int k = 16;
				GameHelper.playSound(k);
				GameHelper.setScreen(25);
			}
			handleScrollUp();
		}
		if( phase == 2 ) {
			if(!GameState.contentDrawn)	{
				GameState.screenGraphics.setClip(0, 0, 128, 144);
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				GameState.screenGraphics.setClip(0, 0, 128, 159);
				Actor.drawFrameBox(GameState.screenGraphics, 6, 132, 0);
				GameState.titleFont.setCurrentMap( 1 );
				GameState.titleFont.drawEncodedText( GameState.screenGraphics, GameState.strings[22], 64, 19, Graphics.HCENTER | Graphics.VCENTER );				
				GameState.textFont.drawText(GameState.screenGraphics, new StringBuffer().append("").append(GameState.listSelected + 1).append(" / ").append(GameState.listCount).toString(), 64, 128, Graphics.HCENTER | Graphics.VCENTER);
			}
			final int n = 35 + ( ( 1 * sinDegrees(90 - ( GameState.screenTime >> 1 ) ) ) >> 12 );
			GameState.arrowSprite.drawFrame( GameState.screenGraphics, 7, 64 - n, 128, 0, 0, 0 );
			GameState.arrowSprite.drawFrame( GameState.screenGraphics, 5, n + 64, 128, 0, 0, 0 );
			
			GameState.screenGraphics.setClip(5, 0, 118, 159);			
			if(!GameState.contentDrawn) {
				ScreenRenderer.drawPickups(GameState.screenGraphics, GameState.listSelected, 64);
			}
			GameState.contentDrawn = true;
			GameState.screenGraphics.setClip(0, 0, 128, 159);
		}
	}

	
	/**
	 * Character selection among the unlocked characters 1 to 4, cycling with wrap. Selecting
	 * stores the character in byte 10 and moves on according to previousScreen.
	 */
	public static void handleCharacterSelect( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 4, true );
			GameState.scrollPos = 0;
			Actor.updateList( 11 );
			if(GameState.selectedCharacter == 0) {
				GameState.selectedCharacter++;
			}
			byte n;
			// The low nibble of byte 11 holds the unlocked characters. The first newly unlocked
			// one is preselected and remembered in listTop, so string 238 is drawn with it.
			GameState.listCount = GameState.countBits( ( n = GameHelper.readByte(11) ) & 0x0F );
			GameState.listTop = -1;
			GameState.contentDrawn = false;
			// high nibble marks newly unlocked characters
			if( ( n & 0xF0 ) != 0 ) {
				for( int k = 0; k < 4; k++ ) {			
					if( ( n & ( 1 << ( k + 4 ) ) ) != 0 ) {
						GameState.listTop = GameState.selectedCharacter = k + 1;
						break;
					}
				}
				// The high nibble is cleared here; it reaches the record store only with the next
				// save.
				GameHelper.writeByte( 11, n & 0x0F );
			}
			GameState.scratch = 0;

			// Example: byte 11 = 0x0B lists characters 1, 2 and 4.
			for( int k = 0; k < 4; k++ ) {			
				if( ( n & ( 1 << k ) ) != 0 ) {
					GameState.listItems[GameState.scratch] = k + 1;
					if(GameState.listItems[GameState.scratch] == GameState.selectedCharacter) {
						GameState.listSelected = GameState.scratch;
					}
					GameState.scratch++;
				}
			}
		}
		if( phase == 1 ) {
			if((GameState.keysPressed & (1 << 14)) != 0) {
				int k = 16;
				GameHelper.playSound(k);
				GameHelper.setScreen(GameState.previousScreen);
				if(GameState.previousScreen == 11 && GameState.gameMode != 0) {
					GameState.selectedWorld = 0;
				}
			}
			GameHelper.setMessage(3, 4, true );
			if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 13 ) + ( 1 << 19 ) ) != 0 ) {
				int k = 16;
				GameHelper.playSound(k);				
				GameState.selectedCharacter = GameState.listItems[GameState.listSelected];
				GameHelper.writeByte( 10, GameState.selectedCharacter );
				GameHelper.saveRecordStore( true );
				// From screen 10, main menu entry 15 goes to screen 3 and other entries to screen
				// 16. From screen 18 in game mode 2 a random level is picked first, packed like
				// chooseFreeSlot's result.
				switch( GameState.previousScreen ) {
				case 10:
					if( GameState.mainMenuItems[GameState.menuSelections[0]] != 15 ) {
						GameState.menuSelections[6] = -1;
						GameHelper.setScreen( 16 );
						break;
					}
					GameHelper.setScreen( 3 );
					break;
				case 11:
				case 16:
				case 17:
					GameHelper.setScreen( 3 );
					break;
				case 13:
					GameHelper.setScreen( 13 );
					break;
				case 18:
					if( GameState.gameMode == 2 ) {
						GameState.selectedWorld = ( GameState.scratch = ScreenRenderer.pickRandomLevel( GameState.endurance ) ) & 0xff;
						GameState.selectedLevel = GameState.scratch >> 16;
					}
					GameHelper.setScreen( 3 );
					break;
				default:
					break;
				}
			} else if( ( GameState.keysPressed & ( 1 << 5 ) + ( 1 << 16 ) ) != 0 ) {
				int k = 17;
				GameHelper.playSound(k);
				GameState.listSelected = ( GameState.listSelected - 1 + GameState.listCount ) % GameState.listCount;
				GameState.contentDrawn = false;
			} else if( ( GameState.keysPressed & ( 1 << 7 ) + ( 1 << 17 ) ) != 0 ) {
				int k = 17;
				GameHelper.playSound(k);
				GameState.listSelected = ( GameState.listSelected + 1 ) % GameState.listCount;
				GameState.contentDrawn = false;
			}
		}
		if( phase == 2 ) {
			final int i = GameState.listItems[GameState.listSelected];
			if( !GameState.contentDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				Actor.drawFrameBox(GameState.screenGraphics, 6, 132, 0);
				GameState.titleFont.setCurrentMap( 1 );
				GameState.titleFont.drawEncodedText( GameState.screenGraphics, GameState.strings[32], 64, 19, Graphics.HCENTER | Graphics.VCENTER );
				GameState.screenGraphics.setClip(5, 0, 118, 159);
				GameState.textFont.setCurrentMap(0);
				// Character i uses description string 211 + 2(i - 1) formatted with index (i - 1)
				// + 229, and name string 66 + i; character 3 uses strings 215, 231 and 69.
				GameState.textFont.drawParagraphLines(GameState.screenGraphics, GameState.formatIndexedText( ( i - 1 ) + 229, GameState.strings[ 211 + ( ( i - 1 ) << 1 ) ] ), 64, 78, Graphics.HCENTER | Graphics.TOP, 102);
				GameState.sprites[21].drawFrame( GameState.screenGraphics, i - 1, 64, 46, 0, 0, 0 );
				GameState.textFont.setCurrentMap(1);
				GameState.textFont.drawEncodedText(GameState.screenGraphics, GameState.strings[( i - 1 ) + 67], 64, 52, Graphics.HCENTER | Graphics.VCENTER );
				GameState.screenGraphics.setClip(0, 0, 128, 159);
				if(GameState.listTop == i) {
					GameState.textFont.drawEncodedText(GameState.screenGraphics, GameState.strings[ 238], 64, 62, Graphics.HCENTER | Graphics.VCENTER );
				}
				GameState.contentDrawn = true;				
			}
			final int n = 16 + ( ( 1 * sinDegrees(90 - ( GameState.screenTime >> 1 ) ) ) >> 12 );
			GameState.arrowSprite.drawFrame( GameState.screenGraphics, 7, 64 - (n + 32), 52, 0, 0, 0 );
			GameState.arrowSprite.drawFrame( GameState.screenGraphics, 5, 64 + (n + 32), 52, 0, 0, 0 );
		}
	}

	/**
	 * Records menu: coming from the main menu it lists the profiles first. Picking one moves
	 * saveOffset to that profile to show its records, and backing out of the profile list restores
	 * the active profile.
	 */
	public static void handleRecordsMenu( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 4, true );
			if(GameState.previousScreen == 10) {
				pruneUnavailable( );
			} else {
				GameHelper.startScene(12, GameState.extrasMenuItems, 5 );
			}
		}
		if( phase == 3 ) {
			GameState.menuSelections[12] = GameState.listSelected;
		}
		if( phase == 1 ) {
			if((GameState.keysPressed & (1 << 14)) != 0) {
				if(GameState.currentMenu == GameState.profileMenuItems) {
					GameState.saveOffset = 758 * GameState.profileIndex;
					GameState.totalScore = GameHelper.sumScores();
					GameHelper.loadRecordsFromBuffer( );
					GameHelper.setScreen(10);
				} else {
					pruneUnavailable();
				}
				int k = 16;
				GameHelper.playSound(k);
			} else {
				handleScrollInput();
				if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 || ( GameState.keysPressed & ( 1 << 13 ) ) != 0 ) {					
					int k = 16;
					GameHelper.playSound( k );
					if(GameState.currentMenu == GameState.profileMenuItems) {
						// show the chosen profile's records
						GameState.scratch = GameState.listItems[GameState.listSelected] - 57;
						GameState.saveOffset = 758 * GameState.scratch;
						GameState.totalScore = GameHelper.sumScores();
						GameHelper.loadRecordsFromBuffer( );
						GameState.menuSelections[7] = GameState.listSelected;
						GameState.menuSelections[12] = 0;
						GameHelper.startScene(12, GameState.extrasMenuItems, 5 );
					} else if(GameState.listItems[GameState.listSelected] == 19) {
						GameHelper.setScreen( 21 );
					} else if(GameState.listItems[GameState.listSelected] == 22) {
						GameHelper.setScreen( 23 );
					}
				}
			}
		}
		if( phase == 2 ) {
			if( !GameState.backgroundDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				GameState.backgroundDrawn = true;
			}
			ScreenRenderer.drawMenuList( GameState.screenGraphics, 86, 0 );
		}		
	}

	/**
	 * Equipment menu: items 225 to 227 open slots 0 to 2 with four choices each, preselecting the
	 * one saved in byte 41 + slot. Picking a choice writes its index there and shows a popup.
	 */
	public static void handleEquipMenu( int phase ) {
		if( phase == 0 ) {
			GameHelper.startScene( 8, GameState.equipMenuItems, 5 );
			GameHelper.setMessage(3, 4, true );
		}
		if( phase == 3 ) {
			GameState.menuSelections[8] = GameState.listSelected;
		}
		if( phase == 1 ) {
			handleScrollInput();
			if( GameState.dialogClosed ) {
				GameState.dialogClosed = false;
				GameHelper.startScene( 8, GameState.equipMenuItems, 5 );
				GameState.listSelected = GameState.menuSelections[8];
			} else if( ( GameState.keysPressed & ( 1 << 14 ) ) != 0 ) {
				int k = 16;
				GameHelper.playSound( k );
				if( GameState.currentMenu == GameState.equipMenuItems ) {
					GameHelper.setScreen( 13 );	
				} else {
					GameHelper.startScene( 8, GameState.equipMenuItems, 5 );
					GameState.listSelected = GameState.menuSelections[8];
				} 
			} else if(( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 || ( GameState.keysPressed & ( 1 << 13 ) ) != 0 ) {					
				int k = 16;
				GameHelper.playSound( k );
				if(GameState.listItems[ GameState.listSelected ] >= 225 && GameState.listItems[ GameState.listSelected ] <= 227) {
					GameState.equipSlot = GameState.listItems[ GameState.listSelected ] - 225;
					final int items[] = new int[4];
					for( int k1 = 0; k1 < 4; k1++ ) {
						// Choice names come from the itemTable rows that unlockIds lists for the
						// slot.
						items[k1] = GameState.itemTable[GameState.unlockIds[GameState.equipSlot][k1]][2];
					}
					GameState.menuSelections[8] = GameState.listSelected;
					GameHelper.startScene( 8, items, 5 );
					GameState.listSelected = GameHelper.readByte( 41 + GameState.equipSlot );
				} else {
					GameHelper.writeByte( 41 + GameState.equipSlot, GameState.listSelected );
					GameState.showPopup( GameState.formatTextList( GameState.strings[105], 
							new String[]{ GameState.decodeText( GameState.strings[GameState.equipMenuItems[GameState.equipSlot]] ),
							GameState.decodeText( GameState.strings[GameState.listItems[GameState.listSelected]] ) } ) );
					GameState.contentDrawn = false;
				}
			} 
		}
		if( phase == 2 ) {
			if( !GameState.contentDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer,0,0, Graphics.TOP | Graphics.LEFT );
			}
			ScreenRenderer.drawMenuList( GameState.screenGraphics, 72, 0 );		
		}
	}
	
	/**
	 * Modes menu: item 264 opens screen 17 in game mode 1 once unlock 4 is set, and 266 starts
	 * game mode 2 once unlock 5 is set. Locked modes show info strings 261 and 262.
	 */
	public static void handleModesMenu( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(3, 4, true );
			if(GameState.previousScreen == 20) {
				ScreenRenderer.showScreen( 0 );
			}
			GameHelper.startScene( 11, GameState.modesMenuItems, 5 );
		}
		if( phase == 3 ) {
			GameState.menuSelections[11] = GameState.listSelected;
		}
		if( phase == 1 ) {
			if( GameState.dialogClosed ) {
				GameState.dialogClosed = false;
			} else {
				if( ( GameState.keysPressed & ( 1 << 14 ) ) != 0 ) {
					int k = 16;
					GameHelper.playSound( k );
					GameHelper.setScreen( 10 );	
				} 
				handleScrollInput();
				if( ( GameState.keysPressed & ( 1 << 6 ) + ( 1 << 19 ) ) != 0 || ( GameState.keysPressed & ( 1 << 13 ) ) != 0 ) {					
					int k = 16;
					GameHelper.playSound( k );
					if( GameState.listItems[GameState.listSelected] == 264 ) {
						if(GameHelper.isUnlocked(4)) {
							GameState.menuSelections[10] = 0;
							GameState.gameMode = 1;
							GameHelper.setScreen( 17 );
						} else {
							GameState.showInfo( 261 );
						}
					} else {
						boolean flg = false;
						if( GameState.listItems[GameState.listSelected] == 266 ) {
							if( GameHelper.isUnlocked(5) ) {
								GameState.gameMode = 2;
								GameState.endurance = 0;
								GameState.enduranceRank = -1;
								flg = true;
							} else {
								GameState.showInfo( 262 );
							}
						}
						
						if( flg ) {
							GameState.nextLoadMode = 1;
							GameState.nextScreen = 30;
							resetScreenState( true );
							GameHelper.setScreen( 20 );
						}
					}
				} 
			}			
		}
		if( phase == 2 ) {
			if( !GameState.backgroundDrawn ) {
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				GameState.backgroundDrawn = true;
			}
			ScreenRenderer.drawMenuList( GameState.screenGraphics, 86, 0 );		
		}
	}

	/**
	 * Intro countdown: the first update starts the clock, and after 1500 ms screen 31 follows.
	 */
	public static void handleIntroTimer( int phase ) {
		if( phase == 0 ) {
			GameHelper.setMessage(0, 0, false);
			GameState.introStep = 0;
			GameState.redraw = false;
		}
		if( phase == 1 ) {
			if( GameState.introStep == 0 ) {
				GameState.introStep++;
				GameState.screenTime = 1;
			} else if (GameState.screenTime >= 1500) {
				GameHelper.setScreen( 31 );
			}				
		}
		if( phase == 2 ) {
			if( GameState.introStep == 0 ) {
				GameHelper.drawHud( GameState.screenGraphics, 0, true );
			} else {
				GameState.screenGraphics.drawImage(GameState.backBuffer, 0,0, Graphics.TOP | Graphics.LEFT );
				ScreenRenderer.drawHud( GameState.screenGraphics );
				// Progress goes in as 12-bit: 750 ms gives 750 * 4096 / 1500 = 2048, one half.
				GameHelper.drawHud( GameState.screenGraphics, ( GameState.screenTime << 12 ) / 1500, true );
			}
		}
	}

	/**
	 * Clears race scores. With saveData the shown-tip masks are reloaded from save ints 29 and 33,
	 * or zeroed when save byte 3 is set.
	 */
	public static void resetScreenState( boolean saveData ) {
		GameState.score = 0;
		GameState.streakCount = 0;
		GameState.bonusTimer = 0;
		GameState.bonusActive = false;
		GameState.bonusCount = 0;
		if( saveData ) {
			GameState.shownTips = GameHelper.readInt( 29 );
			GameState.shownTipsHigh = GameHelper.readInt( 33 );
			if( GameHelper.readByte( 3 ) != 0 ) {
				GameState.shownTips = 0;
				GameState.shownTipsHigh = 0;
			}
		}
		resetCounters( );
	}

	/**
	 * Clears per-race counters and stat arrays; savedLevel keeps the value streakCount had before
	 * its reset.
	 */
	public static void resetCounters() {
		GameState.raceTicks = 0;
		GameState.score = 0;
		GameState.jumpCount = 0;
		GameState.missCount = 0;
		GameState.comboCount = 0;
		GameState.jumpCount = 0;
		GameState.crashTotal = 0;
		GameState.pickupCount = 0;
		GameState.boostCount = 0;
		GameState.savedLevel = GameState.streakCount;
		GameState.bonusTimer = 0;
		GameState.bonusCount = 0;
		GameState.bonusActive = false;
		GameState.airTime = 0;
		GameState.maxAirTime = 0;
		for( int index = 0; index < 23; index++ ) {
			GameState.statTotals[index] = 0;
			GameState.remainingCounts[index] = 0;
		}
		GameState.hasRemaining = false;
		for( int index = 0; index < 40; index++ ) {
			GameState.shotStats[index] = 0;
		}
		for( int index = 0; index < 60; index++) {
			GameState.trackBuffer[index] = 0;
		}
		// savedLevel keeps the old coin count; 3 coins reset to 0 for the next level.
		if( GameState.streakCount == 3 ) {
			GameState.streakCount = 0;
		}
		GameState.trackIndex = 0;
		GameState.shotCounter = 0;
	}

	/**
	 * Counts the remaining actors of list 4 by their informed field, putting those with flag bit
	 * 25 in slot 15; the active effect then zeroes the counts it covers. hasRemaining is set when
	 * any of slots 0 to 8 is still above 0.
	 */
	public static void updateHudFlags() {
		GameState.hasRemaining = false;
		for( int index = 0; index < 23; index++) {
			GameState.remainingCounts[index] = 0;
		}
		for(Actor t = Actor.lists[4]; t != null; t = t.next)
		{
			if ((t.flags & (1<<25)) == 0) {
				GameState.remainingCounts[t.informed]++;
			} else {
				GameState.remainingCounts[15]++;
			}
		}
		if(GameState.activeEffect == 26) {
			if( GameState.objectiveTarget != 23 ) {
				// objectiveTarget packs one index in its low 16 bits and, when there are two
				// objectives, a second one in its high bits.
				int k = (GameState.objectiveTarget & 0xffff);
				GameState.remainingCounts[k] = 0;
				if(GameState.objectiveCount == 2) {
					k = (GameState.objectiveTarget >> 16);
					GameState.remainingCounts[k] = 0;
				}
			}
		} else if(GameState.activeEffect == 3) {
			GameState.remainingCounts[0] = 0;
		} else if(GameState.activeEffect == 4) {
			GameState.remainingCounts[GameState.objectiveItem] = 0;
		}
		for(int index = 0; index < 9; index++) {
			if(GameState.remainingCounts[index] > 0) {
				GameState.hasRemaining = true;
				return;
			}
		}
	}
}
