import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {

	public static void drawMenuList(Graphics g, int centerY, int style) {
		if (GameScreen.overlayActive)
			return;

		int rows = GameScreen.menuCount < GameScreen.menuRows ? GameScreen.menuCount : GameScreen.menuRows;
		int span = (rows - 1) * 10;
		int top = centerY - span / 2;
		Actor.drawFrameBox(g, top - 29 + 4, span + 58 - 8, style);

		int bob = 14 - (1 * SpriteFont.sinDegrees(90 - (GameScreen.animTime >> 1)) >> 12);
		if (GameScreen.menuCount > 1) {
			GameScreen.hudSprites.drawFrame(g, 4, 64, top - bob + 4, 0, 0, 0);
		}

		int textShift = 0;
		int cursorShift = 0;
		if (GameScreen.transitionTime < GameScreen.transitionLength) {
			if (GameScreen.transitionVertical) {
				// Vertical transitions offset the text and horizontal ones offset the cursor. The
				// remaining transition time is in 12-bit fixed point; the backward direction adds
				// 2048 to round.
				textShift = (GameScreen.transitionForward
						? GameScreen.transitionLength - GameScreen.transitionTime
						: -(GameScreen.transitionLength - GameScreen.transitionTime) + 2048) >> 12;
			} else {
				cursorShift = (GameScreen.transitionForward
						? -(GameScreen.transitionLength - GameScreen.transitionTime)
						: GameScreen.transitionLength - GameScreen.transitionTime + 2048) >> 12;
			}
		}

		g.setClip(0, top - 5, 128, rows * 10);
		int y = top - 10;
		// Bit 0x1000 is cleared each frame, so the cursor is placed only once, at the first row
		// that matches the selection.
		GameScreen.cursor.flags &= ~0x1000;
		// Rows -1 and rows are drawn as well, so partial rows can scroll in and out of the clip
		// during a transition.
		for (int row = -1; row < rows + 1; row++, y += 10) {
			// Java % keeps the sign, so with scrollIndex 0 the row above the first item gives -1
			// and is skipped instead of wrapping.
			int item = (row + GameScreen.scrollIndex) % GameScreen.menuCount;
			if (item < 0) {
				continue;
			}
			String s = (GameScreen.menuLabels != null ? GameScreen.formatLabel(GameScreen.strings[GameScreen.menuItems[item]]) : GameScreen.formatLabel(GameScreen.strings[GameScreen.menuTitle]) + " " + (item + 1));
			if (item == GameScreen.selectedIndex && (GameScreen.menuCount > 1 || row == GameScreen.selectedIndex)) {
					GameScreen.font.measureText(s);
					if (GameScreen.screenId == 11 && GameScreen.nextWorld != 0) {
						SpriteFont.maxLineWidth += 36;
					}
					// A negative cursorWidth means it is unset; seeding it with the text width
					// stops it easing in from the sentinel. Width 40 and text 30 then give 30 + 5
					// = 35.
					if (GameScreen.cursorWidth < 0) {
						GameScreen.cursorWidth = SpriteFont.maxLineWidth;
					}
					// ease the cursor width halfway towards the current text width
					GameScreen.cursorWidth = SpriteFont.maxLineWidth + ((int) ((long) (GameScreen.cursorWidth - SpriteFont.maxLineWidth << 12) << 11 >> 12) + 2048 >> 12);
					if ((GameScreen.cursor.flags & 0x1000) == 0) {
						GameScreen.cursor.visible = true;
						// Centres the text width plus 20 px on the 128-px screen.
						GameScreen.cursor.pos[0] = (128 - GameScreen.cursorWidth - 20 >> 1) << 12;
						GameScreen.cursor.pos[1] = (y + cursorShift) << 12;
						GameScreen.cursor.flags |= 0x1000;
						if (GameScreen.screenId == 11 && GameScreen.nextWorld != 0) {
							GameScreen.cursor.pos[0] += (36) << 12;
						}
					}
			}
			GameScreen.font.setCurrentMap(item == GameScreen.selectedIndex ? 1 : 0);
			if (GameScreen.screenId == 32 || GameScreen.screenId == 61) {
				GameScreen.font.drawText(g, s, 65, y + textShift, 3);
			} else {
				// tmp is the x of the label drawn below, so nothing between here and the draw may
				// overwrite tmp.
				GameScreen.tmp = 64;
				if (GameScreen.screenId == 11 || GameScreen.screenId == 20) {
					setSelection(GameScreen.nextWorld, item);
				}
				GameScreen.font.drawText(g, s, GameScreen.tmp, y + textShift, 3);
			}
		}
		// Steps back to the last drawn row, so the lower arrow is anchored to it.
		y -= 10;
		g.setClip(0, 0, 128, 160);
		if (GameScreen.menuCount > 1) {
			GameScreen.hudSprites.drawFrame(g, 6, 64, y + bob - 10, 0, 0, 0);
		}
		Actor.drawList(g, 11);
	}

	public static void drawMapLinks(Graphics g) {
		int selected = GameScreen.selectedIndex;
		for (int i = 0; i < GameScreen.nodeCount; i++) {

			int node = i;
			if (GameHelper.isSlotFree(i) || GameScreen.targetNode != -1 || node <= 0) {
				continue;
			}

			int x = GameScreen.nodePositions[node << 1];
			int y = GameScreen.nodePositions[(node << 1) + 1];
			// frameCount % (i + 5) gives each node its own spark rhythm. The angle covers 180 to
			// 359 degrees and the speed 10 to 39; sin(90 - a) serves as the cosine.
			if (!GameHelper.isFlagSet(node) && GameScreen.frameCount % (i + 5) == 0) {
				Actor spark =
					new Actor((byte) 49, x << 12, y << 12, (byte) 11, (byte) 1);
				GameScreen.tmp = GameScreen.random.nextInt();
				int angle = 180 + ((GameScreen.tmp < 0 ? -GameScreen.tmp : GameScreen.tmp) % 180);
				GameScreen.tmp = GameScreen.random.nextInt();
				GameScreen.tmp = 10 + (GameScreen.tmp < 0 ? -GameScreen.tmp : GameScreen.tmp) % 30;
				int vx = GameScreen.tmp * SpriteFont.sinDegrees(angle) >> 12;
				int vy = GameScreen.tmp * SpriteFont.sinDegrees(90 - angle) >> 12;
				spark.vel[0] = vx << 12;
				spark.vel[1] = vy << 12;
			}
		}

		for (int i = 0; i < GameScreen.nodeCount; i++) {
			int base = i * 4;
			int from = i;
			if (GameHelper.isSlotFree(i)) {
				continue;
			}
			for (int j = 0; j < 4; j++) {
				int to;
				// Each undirected link is drawn once, from the higher index to the lower one.
				if ((to = GameScreen.nodeLinks[base + j]) >= from) {
					continue;
				}
				if (GameHelper.isSlotFree(to)) {
					continue;
				}
				// When no transition is running, links touching the selected node are skipped
				// here, because they are drawn animated below.
				if (GameScreen.transitionTime != 0 || to != selected && from != selected) {
					drawPath(from, to, 0);
				}
			}
		}
		if (GameScreen.targetNode >= 0 && !GameScreen.paused) {
			for (int j = 0; j < 4; j++) {
				int to = GameScreen.nodeLinks[4 * GameScreen.targetNode + j];
				if (!GameHelper.isSlotFree(to)) {
					drawPath(to, GameScreen.targetNode, 3);
				}
			}
		}
		if (GameScreen.transitionTime == 0) {
			for (int j = 0; j < 4; j++) {
				int to = GameScreen.nodeLinks[4 * GameScreen.selectedIndex + j];
				if (!GameHelper.isSlotFree(to)) {
					drawPath(selected, to, 1);
				}
			}
		} else {
			drawPath(selected, GameScreen.scrollIndex, 2);
		}
		for (int i = 0; i < GameScreen.nodeCount; i++) {
			if (GameHelper.isSlotFree(i)) {
				continue;
			}
			if (i == GameScreen.targetNode) {
				continue;
			}
			int x = GameScreen.nodePositions[i << 1];
			int y = GameScreen.nodePositions[(i << 1) + 1];
			GameScreen.sprites[21].drawFrame(g, 8, x, y, 0, 0, 0);
		}
	}

	private static void drawPath(int from, int to, int mode) {
		// While a target node is set, only mode 3 may draw the paths touching it.
		if (GameScreen.targetNode >= 0 && mode != 3
				&& (GameScreen.targetNode == from || GameScreen.targetNode == to)) {
			return;
		}
		// Paths are always walked from the higher-numbered node to the lower one. reversed records
		// a swap so the animations still run in the caller's direction.
		int reversed = 0;
		if (from < to) {
			GameScreen.tmp = from;
			from = to;
			to = GameScreen.tmp;
			reversed = 1;
		}
		int fromX = GameScreen.nodePositions[from << 1];
		int fromY = GameScreen.nodePositions[(from << 1) + 1];
		int toX = GameScreen.nodePositions[to << 1];
		int toY = GameScreen.nodePositions[(to << 1) + 1];
		GameScreen.vec[0] = toX - fromX << 12;
		GameScreen.vec[1] = toY - fromY << 12;
		int length;
		// Steps is the path length divided by 10 px (40960), rounded: 35 px gives (143360 + 20480)
		// / 40960 = 4. Linked nodes closer than 5 px would give zero steps, and the next line
		// divides by it.
		int steps = ((length = SpriteFont.normalizeVector(GameScreen.vec)) + 20480) / 40960;
		// The step vector is rescaled to length / steps, so the dots are evenly spaced and the
		// last one falls on the target node.
		SpriteFont.scaleVector(GameScreen.vec, (int) (((long) length << 24) / (steps << 12) >> 12));

		int x = fromX << 12;
		int y = fromY << 12;
		int endX = toX << 12;
		int endY = toY << 12;
		if (mode == 1) {
			int phase = GameScreen.animTime % 1400;
			if (reversed != 0) {
				phase = 1400 - phase - 1;
			}
			// The highlight sweeps along the path once every 1400 time units. Using steps + 2 lets
			// it reach steps + 1, where only its trailing neighbour frame is still visible.
			GameScreen.tmp = phase * (steps + 2) / 1400;
			for (int step = 0; step <= steps; step++) {
				int frame = 6;
				if (step == GameScreen.tmp) {
					frame = 4;
				} else if (step - 1 == GameScreen.tmp || step + 1 == GameScreen.tmp) {
					frame = 5;
				}
				if (steps == step) {
					// The last dot snaps to the exact end point, so rounding in the step vector
					// cannot leave a gap at the node.
					x = endX;
					y = endY;
				}
				GameScreen.sprites[21].drawFrame(GameScreen.screenGraphics, frame, x + 2048 >> 12,
						y + 2048 >> 12, 0, 0, 0);
				x += GameScreen.vec[0];
				y += GameScreen.vec[1];
			}
		} else if (mode == 3) {
			int phase = GameScreen.animTime % 2000;
			int frame = from == GameScreen.selectedIndex ? 6 : 7;
			if (reversed != 0) {
				frame = to == GameScreen.selectedIndex ? 6 : 7;
			}
			// The path grows over 2000 time units. tmp runs from 0 to steps, and the dots up to it
			// are drawn.
			GameScreen.tmp = phase * (steps + 1) / 2000;
			if (reversed != 0) {
				for (int step = 0; step <= steps; step++) {
					if (steps == step) {
						x = endX;
						y = endY;
					}
					// A reversed path grows from its far end, so that it still starts at the
					// caller's "from" node.
					if (steps - step <= GameScreen.tmp) {
						GameScreen.sprites[21].drawFrame(GameScreen.screenGraphics, frame,
								x + 2048 >> 12, y + 2048 >> 12, 0, 0, 0);
					}
					x += GameScreen.vec[0];
					y += GameScreen.vec[1];
				}
			} else {
				for (int step = 0; step <= GameScreen.tmp; step++) {
					if (step == steps) {
						x = endX;
						y = endY;
					}
					GameScreen.sprites[21].drawFrame(GameScreen.screenGraphics, frame,
							x + 2048 >> 12, y + 2048 >> 12, 0, 0, 0);
					x += GameScreen.vec[0];
					y += GameScreen.vec[1];
				}
			}
		}
	}

	public static void drawItemIcons(Graphics g, int x, int index) {
		switch (GameScreen.infoPage) {
		case 0:
			int textId = 168 + index * 2;
			GameScreen.smallFont.setCurrentMap(1);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[textId], x, 30, 3);
			GameScreen.smallFont.setCurrentMap(0);
			GameScreen.smallFont.drawEncodedParagraphLines(g, GameScreen.strings[textId + 1], x, 80, 3, 116);
			break;

		case 1:
			int group = index >> 2;
			int slot = index % 4;
			int itemId = GameScreen.itemGroups[group][slot];
			// Group 3 uses icon entry 15 and the other groups 20 + group, the same rule as the
			// event icon in drawHud.
			byte icon = GameScreen.itemIcons[(group == 3) ? 15 : group + 20];

			GameScreen.sprites[icon].drawFrame(g, 0, x - 64 + 20, 30, 0, 0, 0);
			GameScreen.sprites[icon].drawFrame(g, 0, x + 64 - 20, 30, 0, 0, 0);

			GameScreen.font.setCurrentMap(0);
			GameScreen.font.drawEncodedText(g, GameScreen.strings[group + 225], x, 30, 3);

			GameScreen.smallFont.setCurrentMap(1);
			GameScreen.smallFont.drawEncodedText(g,
					GameScreen.strings[GameScreen.itemData[itemId][2]], x, 45, 3);

			GameScreen.smallFont.setCurrentMap(0);
			GameScreen.smallFont.drawEncodedParagraphLines(g, GameScreen.strings[GameScreen.itemData[itemId][2] + 1], x, 73, 3, 116);
			break;

		case 2:
			int bodyId = index + 233;
			int titleId = 211 + index * 2;
			GameScreen.smallFont.setCurrentMap(1);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[titleId], x, 30, 3);
			GameScreen.smallFont.setCurrentMap(0);
			GameScreen.smallFont.drawEncodedParagraphLines(g, GameScreen.strings[bodyId], x, 84, 3, 116);
			break;
		}
	}

	public static void drawLevelInfo(Graphics g, int x, int y) {
		if (x == 0) {
			GameScreen.smallFont.setCurrentMap(0);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[149], 64, 26, 17);
			GameScreen.smallFont.setCurrentMap(1);
			GameScreen.smallFont.drawText(g, GameScreen.formatNumber(GameScreen.totalScore), 64, 38, 17);
			GameScreen.smallFont.setCurrentMap(0);
			y = 50;
			for (int k = 0; k < 4; k++) {
				if (GameHelper.isSlotFree(k + 1)) {
					GameScreen.smallFont.drawText(g, "..???..", 15, y, 20);
				} else {
					GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[63 + k], 15, y, 20);
					GameScreen.smallFont.drawText(g, GameScreen.formatNumber(GameScreen.worldScores[k]),
							113, y, 24);
				}
				y += 8;
			}
		} else {
			GameScreen.smallFont.setCurrentMap(0);
			GameScreen.smallFont.drawText(g, GameScreen.formatLabel(GameScreen.strings[62 + x]) + " " + GameScreen.formatLabel(GameScreen.strings[149]), 64, 26, 17);
			GameScreen.smallFont.setCurrentMap(1);
			GameScreen.smallFont.drawText(g, GameScreen.formatNumber(GameScreen.worldScores[x - 1]), 64, 38, 17);
			GameScreen.smallFont.setCurrentMap(0);
			y = 50;
			// Per-world level stats start at 278 and use 32 bytes per world, seven 4-byte ints
			// each; world 2 reads 310 to 334.
			int offset = 275 + 3 + 32 * (x - 1);
			for (int level = 0; level < 7; level++) {
				GameScreen.smallFont.drawText(g, GameScreen.formatLabel(GameScreen.strings[50]) + " " + (level + 1), 15, y, 20);
				GameScreen.smallFont.drawText(g, GameScreen.formatNumber(GameHelper.readInt(offset + (level << 2))), 113, y, 24);
				y += 8;
			}
		}
	}

	public static void drawPickups(Graphics g, int x, int index) {
		GameScreen.smallFont.setCurrentMap(0);
		if (x == 0) {
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[154], 8, 38, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[150], 8, 50, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[151], 8, 62, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[137], 8, 74, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[138], 8, 86, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[139], 8, 98, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[135], 8, 110, 20);
			GameScreen.smallFont.drawText(g, GameScreen.formatNumber(GameScreen.totalScore), 120, 38, 24);
			GameScreen.smallFont.drawText(g, GameScreen.formatNumber(GameHelper.readInt(46)), 120, 50, 24);
			GameScreen.smallFont.drawText(g, GameScreen.formatNumber(GameHelper.readInt(50)), 120, 62, 24);
			GameScreen.smallFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readByte(54)).toString(), 120, 74, 24);
			GameScreen.smallFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readByte(55)).toString(), 120, 86, 24);
			GameScreen.smallFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readByte(56)).toString(), 120, 98, 24);
			GameScreen.smallFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readInt(58)).toString(), 120, 110, 24);
		} else if (x == 1) {
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[140], 8, 38, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[141], 8, 50, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[142], 8, 62, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[143], 8, 86, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[144], 8, 98, 20);
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[145], 8, 110, 20);
			GameScreen.smallFont.drawText(g, GameScreen.formatTime(GameHelper.readInt(62)), 120, 38, 24);
			GameScreen.smallFont.drawText(g, GameScreen.formatTime(GameHelper.readInt(66)), 120, 50, 24);
			GameScreen.smallFont.drawText(g, GameScreen.formatTime(GameHelper.readInt(70)), 120, 62, 24);
			GameScreen.smallFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readInt(74)).toString(), 120, 86, 24);
			GameScreen.smallFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readInt(78)).toString(), 120, 98, 24);
			GameScreen.smallFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readInt(82)).toString(), 120, 110, 24);
		} else if (x == 2) {
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[42], 64, 26, 17);
			int iconX = 26;
			int textX = 42;
			int rowY = 38;
			// Items 0 to 3 fill column one and 4 to 8 column two. The index then jumps to 15, then
			// 20 and 21 in column one, and 22 in column two.
			for (int item = 0; item < 23; item++) {
				GameScreen.sprites[GameScreen.itemIcons[item]].setCurrentMap(item);
				GameScreen.sprites[GameScreen.itemIcons[item]].drawFrame(g, 0, iconX, rowY, 0, 0, 0);
				GameScreen.tmp = GameHelper.readInt(638 + (item << 2));
				GameScreen.smallFont.drawText(g, GameScreen.formatNumber(GameScreen.tmp), textX, rowY, 3);
				rowY += 12;
				if (item == 3) {
					rowY -= (item + 1) * 12;
					iconX += 64;
					textX += 64;
				}
				if (item == 21) {
					rowY -= 24;
					iconX += 64;
					textX += 64;
				}
				if (item == 15) {
					item = 19;
				}
				if (item == 8) {
					iconX -= 64;
					textX -= 64;
					rowY -= 12;
					item = 14;
				}
			}
		} else if (x == 3) {
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[264], 64, 26, 17);
			// Three 7-byte records: a 4-byte time, then item, world and level bytes. A time of 0
			// marks an empty record.
			int offset = 730;
			int rowY = 36;
			for (int i = 0; i < 3; i++) {
				int time = GameHelper.readInt(offset);
				int item = GameHelper.readByte(offset + 4) & 0xff;
				int world = GameHelper.readByte(offset + 5) & 0xff;
				int level = GameHelper.readByte(offset + 6) & 0xff;
				if (time == 0) {
					GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[270], 18, rowY + 7, 20);
				} else {
					GameScreen.smallFont.drawText(g, (new StringBuffer()).append(GameScreen.formatLabel(GameScreen.strings[160])).append("  ").append(GameScreen.formatTime(time)).toString(), 18, rowY, 20);
					GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[item + 67], 18, rowY + 7, 20);
					GameScreen.smallFont.drawText(g, (new StringBuffer()).append(GameScreen.formatLabel(GameScreen.strings[world + 62])).append(" ").append(GameScreen.formatLabel(GameScreen.strings[50])).append(" ").append(level + 1).toString(), 18, rowY + 14, 20);
				}
				offset += 7;
				rowY += 25;
			}
		} else if (x == 4) {
			GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[266], 64, 26, 17);
			// Starts right after the three records at 730; five 3-byte records of a short value
			// and an item byte.
			int offset = 751;
			int rowY = 36;
			for (int j = 0; j < 5; j++) {
				short value = GameHelper.readShort(offset);
				int item = GameHelper.readByte(offset + 2) & 0xff;
				if (value == 0) {
					GameScreen.smallFont.drawText(g,
							GameScreen.formatLabel(GameScreen.strings[270]),
							18, rowY + 3, 20);
				} else {
					GameScreen.smallFont.drawText(g,
							GameScreen.formatLabel(GameScreen.strings[269]) + " " + value,
							18, rowY, 20);
					GameScreen.smallFont.drawEncodedText(g, GameScreen.strings[item + 67], 18, rowY + 7, 20);
				}
				offset += 3;
				rowY += 15;
			}
		}
	}

	public static void drawHud(Graphics g) {
		boolean clipHud = GameScreen.gameState > 1 && GameScreen.gameState <= 7 && GameScreen.screenId != 32;
		// While paused or not ready, the lower panel is drawn first and the clip is limited to
		// rows 0 to 97, so the back buffer copy does not cover the panel.
		if ((GameScreen.paused || !GameScreen.gameReady) && !GameScreen.overlayActive) {
			g.setClip(0, 98, 128, 160);
			Actor.drawScroll(g);
			g.setClip(0, 0, 128, 98);
			clipHud = false;
		}

		g.drawImage(GameScreen.backBuffer, 0, 0, 20);

		if (clipHud) {
			g.setClip(0, 0, 128, 148);
		}
		Actor.drawList(g, 1);
		Actor.drawAll(g);
		// Every 20th frame the queued colours are checked against the board and the fill ratio is
		// recomputed.
		if (GameScreen.frameCount % 20 == 0) {

			if (GameScreen.gameState == 6 && !GameScreen.levelOver) {
				if (GameScreen.eventId < 0 || GameScreen.eventId == 26 || GameScreen.eventId == 3
						|| GameScreen.eventId == 4) {
					if (!GameScreen.colorFilter) {
						if (GameScreen.powerActive
								&& GameScreen.colorCounts[16] == 0 && GameScreen.eventId < 0) {
							GameScreen.eventId = 26;
							GameScreen.eventFlags |= 2;
							GameScreen.eventText = -1;
							GameScreen.pendingEvent = GameScreen.eventId;
							GameScreen.eventTarget = 23;
							GameScreen.eventTargetCount = 1;
							GameScreen.eventTimer = 750;
						}
					} else {
						int next = GameScreen.nextIndex;
						// replace queued colors that are no longer on the board
						if (GameScreen.nextColors[next] < 9) {
							while (GameScreen.colorCounts[GameScreen.nextColors[next]] <= 0) {
								GameScreen.tmp = GameScreen.random.nextInt();
								GameScreen.nextColors[next] = GameScreen.colorPool[(GameScreen.tmp < 0 ? -GameScreen.tmp
										: GameScreen.tmp) % GameScreen.colorCount];
							}
						}
						if (++next == 2)
							next = 0;
						if (GameScreen.nextColors[next] < 9) {
							while (GameScreen.colorCounts[GameScreen.nextColors[next]] <= 0) {
								GameScreen.tmp = GameScreen.random.nextInt();
								GameScreen.nextColors[next] = GameScreen.colorPool[(GameScreen.tmp < 0 ? -GameScreen.tmp
										: GameScreen.tmp) % GameScreen.colorCount];
							}
						}
					}
				}
			}
			int total = 0;
			for (int i = 0; i < 23; i++)
				total += GameScreen.colorCounts[i];

			// Board fill is balls times ball spacing over path length, with 4096 meaning full. For
			// example, 30 balls on a 2568000 path give 2048, half full.
			GameScreen.boardFill = (int) (((long) (total * 42800) << 24)
					/ GameScreen.boardLength >> 12);
		}
		if (GameScreen.screenId != 32 && !GameScreen.overlayActive && GameScreen.screenId != 19) {
			if (!GameScreen.paused && GameScreen.gameReady) {
				GameScreen.font.setCurrentMap(0);
				boolean showEvent = GameScreen.eventId >= 0 && GameScreen.eventText >= 0;
				if (showEvent) {
					GameScreen.font.drawEncodedText(g, GameScreen.strings[GameScreen.eventText], 64, 2, 17);
					if (GameScreen.eventIcon >= 0) {
						byte icon = GameScreen.itemIcons[GameScreen.eventIcon == 3 ? 15
								: 20 + GameScreen.eventIcon];
						GameScreen.tmp = 57 < (SpriteFont.maxLineWidth >> 1) + 30 ? 57
								: (SpriteFont.maxLineWidth >> 1) + 30;
						GameScreen.sprites[icon].drawFrame(g, 0, 64 + GameScreen.tmp, 2 + (SpriteFont.textHeight >> 1), 0, 0, 0);
						GameScreen.sprites[icon].drawFrame(g, 0, 64 - GameScreen.tmp, 2 + (SpriteFont.textHeight >> 1), 0, 0, 0);
					}
				} else {
					GameScreen.displayedScore = GameScreen.score;
					// Bit 0x200 of the clock flips every 512 ms, which makes the score blink while
					// scoreBlink is positive.
					if (GameScreen.scoreBlink <= 0
							|| (System.currentTimeMillis() & 0x200L) != 0L)
						GameScreen.font.drawText(g, GameScreen.formatNumber(GameScreen.displayedScore), 126, 2, 24);
				}
				if (!GameScreen.tutorial || GameScreen.tutorialStep == 70) {
					if (GameScreen.slideOffsets[1] < GameScreen.slideLimits[1]) {
						int lifeX = 97;
						int lifeY = 142 + (GameScreen.slideOffsets[1] + 2048 >> 12);
						GameHelper.fillGradientRect(g, 89, lifeY - 5, 39, 11, -3461170, -11986090);
						for (int i = 0; i < 3; i++) {
							if (i >= GameScreen.lives)
								GameScreen.sprites[5].drawFrame(g, 10, lifeX, lifeY, 0, 0, 0);
							else
								GameScreen.sprites[5].drawFrame(g, 0, lifeX, lifeY, 0, 0, 0);
							lifeX += 12;
						}

						if (GameScreen.lifeWarning && !GameScreen.levelOver
								&& (System.currentTimeMillis() & 0x200L) != 0L
								&& GameScreen.lives == 2)
							GameScreen.sprites[5].drawFrame(g, 10, lifeX - 12, lifeY, 0, 0, 0);
						GameScreen.hudSprites.drawFrame(g, 20, 84, lifeY - 5 + 14 - 2, 0, 0, 0);
						GameHelper.drawRepeatedStrip(g, 91, lifeY - 5 - 1, 41);
					}
				}
				if (GameScreen.gameMode != 1) {
					Graphics hud = GameScreen.hudGraphics;
					GameScreen.gaugeValue = GameScreen.progress << 12;
					int fill = 0;
					if (!GameScreen.tutorial || GameScreen.tutorialStep > 4) {
						int value;
						// Fill is 61 * progress / target, capped at 61 px.
						fill = (value = 61 * GameScreen.gaugeValue / GameScreen.targetProgress >> 12) < 61 ? value : 61;
					}
					// The HUD buffer persists between frames, so the gauge is repainted only when
					// its width changes; showScreen resets it to -1 to force a repaint.
					if (GameScreen.drawnGauge != fill) {
						GameScreen.drawnGauge = fill;
						if (fill != 60) {
							hud.setColor(-13037768);
							hud.fillRect(fill + 33, 152, 61 - fill, 6);
						}
						if (fill > 0) {
							if (GameScreen.powerActive) {
								// Maps a sine in the range -4096 to 4096 onto a blend of 4096 down
								// to 0.
								int blend = 4096 - SpriteFont.sinDegrees(GameScreen.gaugePulse >> 1) >> 1;
								GameHelper.fillGradientRect(hud, 33, 152, fill, 5, GameScreen.blendColor(-8284, -6672641, blend), GameScreen.blendColor(-3915322, -2034697, blend));
								GameScreen.gaugePulse += GameScreen.frameTime;
							} else if (GameScreen.gaugeFlash > 0) {
								int blend = ((GameScreen.gaugeFlash -= GameScreen.frameTime) << 12) / GameScreen.gaugeFlashLength;
								GameHelper.fillGradientRect(hud, 33, 152, fill, 5, GameScreen.blendColor(-8284, -8284, blend), GameScreen.blendColor(-3915322, -3915322, blend));
							} else {
								GameHelper.fillGradientRect(hud, 33, 152, fill, 5, -8284, -3915322);
							}
						}
					}
				} else {
					Graphics hud = GameScreen.hudGraphics;
					// The timer bar is redrawn only when the time or the progress changes.
					if (GameScreen.drawnTime != GameScreen.timeLeft
							|| GameScreen.drawnProgress != GameScreen.progress) {
						GameScreen.drawnTime = GameScreen.timeLeft;
						GameScreen.drawnProgress = GameScreen.progress;
						hud.setClip(31, 149, 71, 12);
						GameHelper.fillGradientRect(hud, 27, 148, 102, 12, -3461170, -11986090);
						hud.setClip(0, 0, 128, 160);
						String s = ":";
						GameScreen.font.setCurrentMap(0);
						GameScreen.font.drawText(
							hud,
							new StringBuffer()
								.append(GameScreen.formatLabel(GameScreen.strings[160]))
								.append(s)
								.append(" ")
								.append(GameScreen.formatTime(GameScreen.timeLeft))
								.toString(),
							31, 154, 6);
						GameScreen.sprites[GameScreen.itemIcons[0]].setCurrentMap(0);
						GameScreen.sprites[GameScreen.itemIcons[0]].drawFrame(hud, 0, 107, 154, 0, 0, 0);
						GameScreen.font.drawText(hud, GameScreen.formatNumber(GameScreen.progress), 100, 154, 10);
					}
				}
				int meter;
				// While a bonus is pending or counting down outside a bonus stage, the meter still
				// shows the previous stage.
				if (!GameScreen.bonusPending && GameScreen.bonusTimer <= 0 || GameScreen.bonusStage) {
					meter = GameScreen.stage;
				} else {
					meter = GameScreen.stage - 1;
				}
				if (GameScreen.drawnMeter != GameScreen.meterValue) {
					GameHelper.drawSlidingPanel(GameScreen.hudGraphics, 13, 157, meter, GameScreen.meterValue);
					GameScreen.drawnMeter = GameScreen.meterValue;
				}
				if (GameScreen.bonusStage && !GameScreen.paused && !GameScreen.overlayActive && !GameScreen.levelOver
						&& GameScreen.screenId != 40 && (System.currentTimeMillis() & 0x200L) == 0L) {
					int wobble = 2 - (3 * SpriteFont.sinDegrees(90 - GameScreen.frameCount * 20) >> 12);
					GameScreen.largeFont.drawEncodedText(g, GameScreen.strings[239], 31 - wobble + 10, 143, 36);
					GameScreen.hudSprites.drawFrame(g, 8, 31 - wobble, 139, 0, 0, 0);
				}
			}
			Actor.drawList(g, 10);
			Actor.drawList(g, 9);
		}

		if (GameScreen.tutorial && GameScreen.tutorialStep == 12 && GameScreen.gameState == 6) {
			int bob = 3 * SpriteFont.sinDegrees(90 - (GameScreen.animTime >> 1)) >> 12;
			int arrowX = (GameScreen.shooters[(GameScreen.turn + 1) % 2].pos[0] + 2048 >> 12) + 6 + 1;
			int arrowY = GameScreen.shooters[(GameScreen.turn + 1) % 2].pos[1] + 2048 >> 12;
			GameScreen.sprites[29].drawFrame(g, 3, arrowX + bob, arrowY, 0, 0, 0);
		}

		if (GameScreen.gameState == 7 && GameScreen.gameMode != 1 && GameScreen.boardCleared && Actor.lists[4] == null
				&& GameScreen.screenId == 31) {
			GameScreen.largeFont.drawEncodedParagraph(g, GameScreen.strings[104], 64, 60, 3);
			if ((System.currentTimeMillis() & 0x200L) != 0L)
				GameScreen.largeFont.drawEncodedParagraphLines(g, GameScreen.strings[109], 64, 120, 33,
						102);
		}
	}

	public static void showScreen(int i) {
		Graphics g = GameScreen.backBuffer.getGraphics();
		if (i == 0) {
			drawBackgroundImage(g, 0);
		} else if (i == 1) {
			Actor.drawList(g, 0);
			// The fresh background lost the gauge and meter, so the cached values are invalidated
			// to make drawHud repaint them.
			GameScreen.drawnGauge = -1;
			GameScreen.drawnMeter = -1;
			g.setColor(-11986090);
			for (int k = 11; k >= 0; k--) {
				g.drawLine(0, k + 137, k, k + 137);
			}
			if (GameScreen.gameMode != 1) {
				GameHelper.fillGradientRect(g, 0, 148, 26, 12, -11986090, -3461170);
				GameHelper.fillGradientRect(g, 27, 148, 102, 12, -3461170, -11986090);
				GameScreen.hudSprites.drawFrame(g, 19, 0, 160, 0, 0, 0);
				GameScreen.hudSprites.drawFrame(g, 20, 22, 160, 0, 0, 0);
				GameHelper.drawRepeatedStrip(g, 29, 147, 99);
				GameScreen.hudSprites.drawFrame(g, 24, 31, 150, 0, 0, 0);
				GameScreen.hudSprites.drawFrame(g, 25, 92, 150, 0, 0, 0);
				// The 57-px bar is tiled with 20-px frames at x 35 and 55; the last 17 px are
				// drawn at 75 and clipped.
				for (int x = 35, remaining = 57; remaining > 20; remaining -= 20, x += 20) {
					GameScreen.hudSprites.drawFrame(g, 23, x, 150, 0, 0, 0);
				}
				g.setClip(75, 0, 17, 160);
				GameScreen.hudSprites.drawFrame(g, 23, 75, 150, 0, 0, 0);
				g.setClip(0, 0, 128, 160);
			} else {
				GameHelper.fillGradientRect(g, 0, 148, 26, 12, -11986090, -3461170);
				GameHelper.fillGradientRect(g, 27, 148, 102, 12, -3461170, -11986090);
				GameScreen.hudSprites.drawFrame(g, 19, 0, 160, 0, 0, 0);
				GameScreen.hudSprites.drawFrame(g, 20, 22, 160, 0, 0, 0);
				GameHelper.drawRepeatedStrip(g, 29, 147, 99);
			}
		} else if (i == 2) {
			Actor.drawFrameBox(g, 7, 130, 0);
		} else if (i == 5) {
			drawBackgroundImage(g, 1);
			drawMapLinks(g);
			Actor.drawFrameBox(g, -13, 26, 1);
		}
	}

	static void drawBackgroundImage(Graphics g, int id) {
		if (id == GameScreen.backgroundId) {
			return;
		}
		// The id is recorded before loading, so a failed load is not retried until another
		// background is drawn.
		GameScreen.backgroundId = id;
		try {
			if (id == 0) {
				g.drawImage(Image.createImage("/menu_bg.png"), 0, 0, 0);
			}
			if (id == 1) {
				Image image = Image.createImage("/world_map.png");
				g.setColor(0);
				g.fillRect(0, 0, 128, 26);

				// The map image is bottom-aligned to y = 145, above the 15-px strip below.
				g.drawImage(image, 0, 145 - image.getHeight(), 0);

				g.setColor(0);
				g.fillRect(0, 145, 128, 15);
				g.setColor(0);
				g.fillRect(0, 146, 128, 1);
				Actor.drawFrameBox(g, -13, 26, 1);
			}
		} catch (Exception exception) {
		}
		System.gc();
	}

	public static void drawPickups(Graphics g) {
		for (int i = 0; i < GameScreen.pathLength; i += 2) {
			if ((GameScreen.pathFlags[i] & 0x800) == 0
					&& (GameScreen.pathFlags[i] & 2) == 0) {

				GameScreen.sprites[22].drawFrame(g, 2, GameScreen.pathX[i] + 2048 >> 12,
						GameScreen.pathY[i] + 2048 >> 12, 0, 0, 0);
			}
		}
	}

	public static void drawSpecialBall(Actor source) {
		SpriteFont.copyVector(GameScreen.vec, source.pos);
		int[] side = SpriteFont.makeVector(-source.vel[1], source.vel[0]);
		GameScreen.tmp = GameScreen.random.nextInt();
		// Speed is 60 to 99 px in fixed point (245760 is 60 << 12, 163840 is 40 << 12), applied
		// along the perpendicular of the source velocity.
		int speed = (GameScreen.tmp < 0 ? -GameScreen.tmp : GameScreen.tmp) % 163840 + 245760;
		SpriteFont.normalizeVector(side);
		SpriteFont.scaleVector(side, speed);
		GameScreen.tmp = GameScreen.random.nextInt();
		int frame = 3 + (GameScreen.tmp < 0 ? -GameScreen.tmp : GameScreen.tmp) % 6;
		Actor left;
		(left = new Actor((byte) 42, GameScreen.vec[0], GameScreen.vec[1], (byte) 0, (byte) -1)).vel[0] = side[0];
		left.vel[1] = side[1];
		left.playAnim(frame, false);
		Actor right;
		(right = new Actor((byte) 42, GameScreen.vec[0], GameScreen.vec[1], (byte) 0, (byte) -1)).vel[0] = -side[0];
		right.vel[1] = -side[1];
		right.playAnim(frame, false);
		if (GameScreen.frameCount % 2 == 0) {
			Actor smoke = new Actor((byte) 50, source.pos[0], source.pos[1], (byte) 0, (byte) -1);
			Actor node;
			if ((node = Actor.lists[6]) == null) {
				Actor.lists[6] = smoke;
				return;
			}
			boolean inserted = false;
			while (node != null && !inserted) {
				// List 6 is kept in y order within a layer, so the smoke and both shots are
				// inserted ahead of the first deeper sprite.
				if (smoke.kind == node.kind && smoke.pos[1] < node.pos[1]) {

					Actor.insertBefore(smoke, node, 6);
					Actor.insertBefore(left, smoke, 6);
					Actor.insertBefore(right, smoke, 6);
					inserted = true;
				}
				node = node.next;
			}
			if (!inserted) {

				Actor.addToList(smoke, 6, true);
				Actor.addToList(left, 6, true);
				Actor.addToList(right, 6, true);
			}
		}
	}

	//----------------------------- Menu Transition -----------------------------

	public static void resetProgressBars() {
		for (int k = 0; k < 3; k++) {

			if (GameScreen.slideIn[k]) {
				GameScreen.slideOffsets[k] = 0;
			} else {
				GameScreen.slideOffsets[k] = GameScreen.slideLimits[k];
			}
		}
	}

	public static boolean advanceStage() {
		boolean updating = false;
		if (GameScreen.pageIndex < GameScreen.menuCount - 1
			&& (GameScreen.pageSide == 0
				? (GameScreen.keysPressed & 0x2000) != 0
				: GameScreen.pageFlipped
					? (GameScreen.keysPressed & 0x2000) != 0
					: (GameScreen.keysPressed & 0x4000) != 0)) {
			updating = true;
		}
		if ((GameScreen.keysPressed & 0xc0240) != 0 && GameScreen.slideOffsets[0] == 0) {
			// Advancing past the last page ends the sequence just as the skip key does.
			if (++GameScreen.pageIndex == GameScreen.menuCount) {
				updating = true;
			} else {
				GameScreen.pageText =
					GameScreen.menuItems[3 * GameScreen.pageIndex];
				GameScreen.pageImage = GameScreen.menuItems[3 * GameScreen.pageIndex + 2];
				// menuItems holds triples of text, side and image. A side above 12 keeps the
				// current side; a change of side flips pageFlipped.
				GameScreen.tmp =
					GameScreen.menuItems[3 * GameScreen.pageIndex + 1] > 12 ? GameScreen.pageSide
						: GameScreen.menuItems[3 * GameScreen.pageIndex + 1];
				if (GameScreen.pageSide != GameScreen.tmp) {
					GameScreen.pageSide = GameScreen.tmp;
					GameScreen.pageFlipped = !GameScreen.pageFlipped;
				}
			}
		}

		if (updating) {
			GameScreen.pageIndex = GameScreen.menuCount - 1;
			if (!GameScreen.gameReady) {
				return false;
			}
			GameScreen.slideIn[0] = false;
		}
		// Returns true while the first panel is still sliding or not yet fully out.
		return GameScreen.slideIn[0]
			|| !(GameScreen.slideOffsets[0] == GameScreen.slideLimits[0]);
	}

	public static boolean tryUnlockItem(int index, int i2) {
		if (GameScreen.gameState == 6) {
			if (index < 31) {
				if ((GameScreen.achievements & 1 << index) == 0) {
					// The stored word is OR-ed with the memory copy, so a saved achievement bit is
					// never cleared.
					GameHelper.writeInt(29, (GameScreen.achievements |= 1 << index)
							| GameHelper.readInt(29));

					GameHelper.playBytes(GameScreen.strings[i2], GameScreen.theme, true);
					GameScreen.eventId = 29;
					GameScreen.eventText = -1;
					GameScreen.lastAchievement = index;
					return true;
				}
			} else {
				// Indices from 32 up map onto the second achievement word, and lastAchievement
				// keeps the unshifted index.
				index -= 32;
				if ((GameScreen.moreAchievements & 1 << index) == 0) {
					GameHelper.writeInt(33, (GameScreen.moreAchievements |= 1 << index)
							| GameHelper.readInt(33));

					GameHelper.playBytes(GameScreen.strings[i2], GameScreen.theme, true);
					GameScreen.eventId = 29;
					GameScreen.eventText = -1;
					GameScreen.lastAchievement = index + 32;
					return true;
				}
			}
		}
		return false;
	}

	public static void setSelection(int world, int level) {
		if (GameScreen.gameMode == 0 && world > 0 && world <= 8) {
			// Eight levels per world for worlds 1 to 8; world 3 level 2 gives 18. Anything else
			// gives -1.
			GameScreen.levelIndex = (world - 1 << 3) + level;
		} else {
			GameScreen.levelIndex = -1;
		}
	}

	public static void startLevel(boolean newGame) {
		// levelOver guards the whole method, so the end of a level is processed once.
		if (!GameScreen.levelOver) {
			GameHelper.resetTimers(true);
			GameScreen.shotCount = 0;
			for (Actor sprite = Actor.lists[7]; sprite != null; sprite = sprite.next) {
				if (sprite.pathPos >= 0) {
					sprite.updateDelay = 0;
				}
			}

			GameScreen.levelOver = true;
			GameScreen.levelWon = newGame;
			// When newGame is false, save counter 78 is incremented and progress is saved
			// immediately, skipping the unlocks below.
			if (!newGame) {
				GameHelper.getPathPoint(GameScreen.pathEnd, GameScreen.vec);
				GameScreen.tmp = GameHelper.readInt(78);
				GameHelper.writeInt(78, GameScreen.tmp + 1);
				GameHelper.saveRecordStore(true);
				return;
			}
			if (GameScreen.gameMode == 0) {
				if (GameScreen.currentWorld == 0) {
					GameHelper.updateProgress();
					GameHelper.saveRecordStore(true);
				}
			} else if (GameScreen.gameMode == 2) {
				GameScreen.endlessRound++;
			}
			if (GameScreen.bonusStage) {
				Actor.create(53248, 573440, 148, 0, 1);
				Actor bonus;
				(bonus = new Actor((byte) 24, 53248, 745472, (byte) 7)).informed = 1;
				bonus.referencePos = 0;
				bonus.pathPos = -1;
				bonus.offset = 5000 * (1 + GameScreen.stage);
			}
		}
	}

	public static void finishResults() {
		if (GameScreen.gameMode == 0) {
			GameScreen.nextWorld = GameScreen.currentWorld;
			GameScreen.nextLevel = (GameScreen.currentLevel + 1);
			// World 0 allows only two levels before returning to the map screen.
			if (GameScreen.nextLevel < GameScreen.levelCounts[GameScreen.nextWorld]
					&& (GameScreen.currentWorld != 0 || GameScreen.nextLevel < 2)) {
				GameScreen.nextMode = 1;
				GameScreen.nextScreen = 30;
			} else {
				GameScreen.menuMemory[6] = GameScreen.currentWorld;
				GameScreen.nextScreen = 16;
				GameScreen.nextMode = 0;
			}
		} else if (GameScreen.gameMode == 2) {
			GameScreen.tmp = drawRandomCard(GameScreen.endlessRound);
			GameScreen.nextWorld = GameScreen.tmp & 0xff;
			GameScreen.nextLevel = GameScreen.tmp >> 16;
			GameScreen.nextMode = 1;
			GameScreen.nextScreen = 30;
		} else if (GameScreen.gameMode == 1) {
			GameScreen.nextScreen = 10;
			GameScreen.nextMode = 0;
		}

		GameHelper.setScreen(3);
	}

	public static int drawRandomCard(int round) {
		// 7 worlds by 4 levels makes 28 cards. The deck resets every 28 rounds, so no level
		// repeats within a deck, and round 0 creates it.
		if (round % 28 == 0) {
			GameScreen.drawnLevels = null;
			GameScreen.drawnLevels = new int[7];
		}
		int remaining = 0;
		for (int world = 0; world < 7; world++)
			remaining += 4 - GameScreen.bitCount(GameScreen.drawnLevels[world]);

		GameScreen.tmp = GameScreen.random.nextInt();
		int pick = ((GameScreen.tmp < 0 ? -GameScreen.tmp : GameScreen.tmp) % remaining);
		int n = 0;
		for (int world = 0; world < 7; world++) {
			for (int level = 0; level < 4; level++) {
				if ((GameScreen.drawnLevels[world] & 1 << level) != 0) {
					continue;
				}
				if (n == pick) {
					GameScreen.drawnLevels[world] |= 1 << level;
					// Packs level + 1 in the low bits and the world in bits from 16 up. World 2,
					// level 3 gives 4 | 131072.
					return level + 1 | world << 16;
				}
				n++;
			}

		}

		return 0;
	}

	static boolean isAllowedKey(int key) {
		// Only the low 8 bits of the key are compared.
		byte code = (byte) key;
		return code != 102 && code != 104 && code != 113 && code != 114 && code != -54 && code != -51
				&& code != 105 && code != 108 && code != 109 && code != 110 && code != -56 && code != -52
				&& code != -50 && code != 101;
	}

	public static void recomputeStats() {
		int numerator = 0;
		int denominator = 0;
		if (GameScreen.gameMode == 0) {

			for (int k = 1; k < GameScreen.levelCounts.length; k++) {
				byte maxChances = GameScreen.levelCounts[k];
				int chancesLeft = GameScreen.bitCount(GameHelper.readByte(k + 16) & 0xff);
				int levelStat = (GameHelper.isFlagSet(k)) ? (int) maxChances : chancesLeft;
				denominator += maxChances;
				numerator += levelStat;
			}
		} else if (GameScreen.gameMode == 1) {
			numerator = 0;
			denominator = 1;
		} else if (GameScreen.gameMode == 2) {
			numerator = GameScreen.endlessRound;
			denominator = 64;
		}

		// Ratio is the completion in 12-bit fixed point. 3 of 12 gives 1024, and a start of 8192
		// with an end of 4096 then gives 7168.
		int ratio = (numerator << 12) / denominator;
		for (int k = 0; k < 7; k++) {
			int start = GameScreen.difficultyCurves[2 * GameScreen.difficulty][k];
			int end = GameScreen.difficultyCurves[2 * GameScreen.difficulty + 1][k];
			GameScreen.levelParams[k] =
				start - (int) ((long) (start - end) * ratio >> 12);
		}

		GameScreen.ballSpeed = GameScreen.levelParams[2];
		if (!GameScreen.tutorial) {
			// Rounded to a whole count. Mode 2 halves it with rounding, so 25 becomes 13.
			GameScreen.targetProgress = GameScreen.levelParams[0] + 2048 >> 12;
			if (GameScreen.gameMode == 2)
				GameScreen.targetProgress = (GameScreen.targetProgress << 11) + 2048 >> 12;
			else if (GameScreen.gameMode == 0 && GameScreen.difficulty != 3
					&& GameScreen.currentWorld == 1) {
				// In world 1, except at difficulty 3, the first level needs half the target and
				// the second three quarters.
				if (GameScreen.currentLevel == 0)
					GameScreen.targetProgress >>= 1;
				else if (GameScreen.currentLevel == 1)
					GameScreen.targetProgress -= GameScreen.targetProgress >> 2;
			}
		} else if (GameScreen.currentLevel == 2) {
			GameScreen.targetProgress = 1000;
		} else {
			GameScreen.targetProgress = 25;
		}
		GameScreen.timeLimit = 60000 + GameScreen.targetProgress * 500;
		// 60000 plus 500 per target unit, rounded to the nearest 5000. A target of 25 gives 72500,
		// rounded to 75000.
		GameScreen.timeLimit = 5000 * ((GameScreen.timeLimit + 2500) / 5000);
		GameScreen.stageLength = GameScreen.targetProgress << 10;
		GameScreen.stage = GameScreen.stageCounter / GameScreen.stageLength;
		int sum = 0;
		for (int l = 0; l < 3; l++) {
			sum += GameScreen.itemWeights[GameScreen.theme - 1][l];
			// The thresholds are cumulative weights for the three items, which updateEnemies picks
			// from.
			GameScreen.itemThresholds[l] = sum;
		}

		// Saved choices from bytes 41 to 43 apply only when the fourth item of each of the first
		// three groups is unlocked. Otherwise the last unlocked item of each group is used.
		if (((GameScreen.tmp = GameHelper.readInt(25)) & 1 << GameScreen.itemGroups[0][3]) != 0
				&& (GameScreen.tmp & 1 << GameScreen.itemGroups[1][3]) != 0
				&& (GameScreen.tmp & 1 << GameScreen.itemGroups[2][3]) != 0) {
			for (int i = 0; i < 3; i++) {
				GameScreen.tmp = GameHelper.readByte(i + 41);
				GameScreen.equippedItems[i] = GameScreen.itemGroups[i][GameScreen.tmp];
			}

		} else {
			for (int i = 0; i < 3; i++)
				GameScreen.equippedItems[i] = pickItem(i, false, false);

		}
	}

	public static void refreshTiles() {
		for (int k = 0; k < 7; k++) {
			int base = GameScreen.difficultyCurves[2 * GameScreen.difficulty][k];
			int delta = GameScreen.curveSlopes[k];
			// Each parameter grows linearly with progress, by the slope times progress / 64.
			GameScreen.levelParams[k] = base + (delta * GameScreen.progress >> 6);
		}

		GameScreen.ballSpeed = GameScreen.levelParams[2];
		// Colour count is the rounded parameter, capped at 7.
		GameScreen.colorCount = 7 < (GameScreen.levelParams[3] + 2048 >> 12) ? 7 : (GameScreen.levelParams[3] + 2048 >> 12);
	}

	public static void setDifficulty(int colorCount) {
		GameScreen.colorCount = colorCount;
		for (int l = 0; l < 2; l++) {
			GameScreen.tmp = GameScreen.random.nextInt();
			GameScreen.nextColors[l] = GameScreen.colorPool[(GameScreen.tmp < 0 ? -GameScreen.tmp : GameScreen.tmp) % GameScreen.colorCount];
		}
	}

	public static void pushRecentValue(int v) {
		// A two-slot ring. A pushed value goes into the slot before the current index, so
		// peekRecentValue(0) returns it first.
		if (--GameScreen.nextIndex < 0) {
			GameScreen.nextIndex = 1;
		}
		GameScreen.nextColors[GameScreen.nextIndex] = v;
	}

	public static int peekRecentValue(int offset) {
		// Tutorial step 3 always hands out the second pool colour.
		if (GameScreen.tutorial && GameScreen.tutorialStep == 3) {
			return GameScreen.colorPool[1];
		}
		GameScreen.tmp = (GameScreen.nextIndex + offset) % 2;
		return GameScreen.nextColors[GameScreen.tmp];
	}

	public static int pickWeighted() {
		if (GameScreen.runLength == 0) {
			int previous = GameScreen.lastColor;
			if (GameScreen.colorCount == 1) {
				previous = -1;
			}
			// A new run never repeats the previous colour unless only one colour exists. With a
			// single colour this loop would never end, hence previous is cleared first.
			for (GameScreen.lastColor = previous; GameScreen.lastColor == previous;) {
				GameScreen.tmp = GameScreen.random.nextInt();
				GameScreen.lastColor = GameScreen.colorPool[(GameScreen.tmp < 0 ? -GameScreen.tmp : GameScreen.tmp) % GameScreen.colorCount];
			}

			// Level rises from 0 at an empty board to 4096 once the fill reaches 2662, about 65%.
			int level = GameScreen.boardFill > 2662 ? 4096
				: (int) (((long) GameScreen.boardFill << 24) / 2662L >> 12);
			// The run-length weights are rebuilt only when the level changes, and stop at the
			// first zero weight, so the first weight must be nonzero.
			if (GameScreen.weightLevel != level) {
				GameScreen.weightLevel = level;
				int sum = 0;
				GameScreen.weightCount = 0;
				String s = "{ ";
				for (int i = 0; i < GameScreen.weightTableSize; i++) {
					int weight;
					if ((weight = GameScreen.weightsStart[i] - ((GameScreen.weightsStart[i] - GameScreen.weightsEnd[i])
							* level + 2048 >> 12)) == 0) {
						break;
					}
					sum += weight;
					GameScreen.weightSums[i] = sum;
					s = (new StringBuffer()).append(s).append(weight).append(", ").toString();
					GameScreen.weightCount++;
				}
			}
			GameScreen.tmp = GameScreen.random.nextInt();
			GameScreen.tmp = (GameScreen.tmp < 0 ? -GameScreen.tmp : GameScreen.tmp) % GameScreen.weightSums[GameScreen.weightCount - 1];
			// A run of length i + 1 is taken for the first cumulative weight that is not below the
			// roll.
			for (int i = 0; i < GameScreen.weightCount; i++) {
				if (GameScreen.tmp <= GameScreen.weightSums[i]) {
					GameScreen.runLength = i + 1;
					break;
				}
			}
		}
		GameScreen.runLength--;
		return GameScreen.lastColor;
	}

	public static void updateEnemies(Actor ball) {
		// After an item ball appears, the next four calls are skipped.
		if (GameScreen.itemCooldown > 0) {
			GameScreen.itemCooldown--;
			return;
		}
		boolean missingItem = false;
		boolean anyItem = false;
		for (int i = 0; i < 3; i++)
			if (GameScreen.colorCounts[i + 20] == 0)
				missingItem = true;
			else
				anyItem = true;

		// The item is forced when none is on the board in state 5, bit 0 of the second achievement
		// word is clear and the board is over 614/4096 full (about 15%).
		boolean forceItem = !anyItem
			&& GameScreen.gameState == 5
			&& (GameScreen.moreAchievements & 1) == 0
			&& GameScreen.boardFill > 614;
		if (missingItem) {
			int roll = GameScreen.tmp = ((GameScreen.tmp = GameScreen.random.nextInt()) < 0 ? -GameScreen.tmp : GameScreen.tmp) % 4096;
			int chance;
			if (GameScreen.tutorial && (GameScreen.tutorialStep == 70 || GameScreen.tutorialStep == 80)) {
				chance = 4096;
			} else {
				int max = GameScreen.levelParams[6];
				int min = (int) (max * 1351L >> 12);
				// The chance scales from 1351/4096 (about a third) of the maximum at an empty
				// board up to the maximum at a full board.
				chance = min + (int) ((long) (max - min) * GameScreen.boardFill >> 12);
			}
			if (roll < chance || forceItem) {
				int item = -1;
				// The loop ends because at least one of the three items is missing from the board.
				while (item < 0 || GameScreen.colorCounts[item + 20] != 0) {
					GameScreen.tmp = GameScreen.random.nextInt();
					GameScreen.tmp = (GameScreen.tmp < 0 ? -GameScreen.tmp
							: GameScreen.tmp)
							% GameScreen.itemThresholds[2];
					for (int i = 0; i < 3; i++) {
						if (GameScreen.tmp < GameScreen.itemThresholds[i]) {
							item = i;
							break;
						}
					}
				}

				ball.informed = item + 20;
				ball.playAnim(0, true);
				GameScreen.itemCooldown = 4;
				GameScreen.colorCounts[ball.informed]++;
				return;
			}
		}
	}

	public static void onChainJoin(Actor head) {
		if (head.referencePos != 1)
			return;
		// Tracks the previous ball's old and new path positions, so gaps in front of linked balls
		// are kept.
		int previousOld = head.pathPos;
		int previousNew = head.pathPos;

		for (Actor ball = head.next; ball != null; ball = ball.next) {
			if ((ball.flags & 8) == 0) {
				int oldPos = ball.pathPos;
				// Consecutive moving balls sit 42800 path units apart; the same spacing is used by
				// attachEntity and by the board fill ratio.
				int newPos = previousNew + 42800;
				ball.pathPos = newPos;
				int gap = 0;
				Actor target = null;
				if ((ball.flags & 4) != 0) {
					if (ball.next != null && ball.next.owner == ball) {
						if (ball.next.next != null)
							gap = ball.next.next.pathPos - oldPos - 42800;
						target = ball.next;
					} else {
						gap = oldPos - previousOld - 42800;
						ball.pathPos += gap;
						target = ball.prev;
					}
				}
				int overlap;
				if ((overlap = GameHelper.findSegment(ball.pathPos, 0)) > 0) {
					newPos += overlap;
					ball.pathPos += overlap;
				}
				GameHelper.getPathPoint(ball.pathPos, ball.pos);
				if (target != null)
					ball.computeOffset(target.pos);
				previousOld = oldPos;
				previousNew = newPos + gap;
			}
			// The 0x6002 bits are recomputed every frame from the path flags, so stale bits never
			// outlive the path segment that set them.
			ball.flags &= ~0x6002;
			if ((ball.flags & 8) != 0) {
				GameScreen.tmp = ball.owner.pathPos + (21400 * SpriteFont.sinDegrees(ball.owner.offset + 2048 >> 12) >> 11);
			} else {
				GameScreen.tmp = ball.pathPos;
			}
			// The path index is sampled from either the linked ball's swinging position or the
			// ball's own path position.
			int first = GameScreen.tmp >> 2050 >> 12;
			int second = GameScreen.tmp >> 2050 >> 12;
			if (first >= 0 && first < GameScreen.pathFlags.length && second >= 0
					&& second < GameScreen.pathFlags.length) {
				ball.flags |= GameScreen.pathFlags[first] & GameScreen.pathFlags[second] & 0x6002;
			}
			// The walk stops at the first ball that is not moving, so only the contiguous moving
			// run behind head gets repositioned.
			if (ball.referencePos != 1)
				break;
		}

	}

	public static void attachEntity(Actor anchor, Actor ball) {
		anchor.flags &= ~4;
		ball.flags &= ~8;
		ball.flags |= 0x10;
		// The order matters: the ball is detached from its link before placement, so onChainJoin
		// treats it as a regular chain ball.
		ball.owner = null;
		int direction = 1;
		// Placement rule: directly after the anchor if it is its successor, else after a settled,
		// unlinked predecessor, else one spacing before the anchor.
		if (anchor.next == ball) {
			ball.pathPos = anchor.pathPos + 42800;
		} else if (ball.prev != null && ball.prev.referencePos == 1
				&& (ball.prev.flags & 8) == 0) {
			ball.pathPos = ball.prev.pathPos + 42800;
		} else {
			ball.pathPos = anchor.pathPos - 42800;
			// With anchor flag 0x8000, overlap is resolved by moving backwards along the path
			// instead of forwards.
			if ((anchor.flags & 0x8000) != 0)
				direction = -1;
		}
		int overlap;
		if ((overlap = GameHelper.findSegment(ball.pathPos, 0)) > 0)
			ball.pathPos += direction * overlap;
		onChainJoin(ball);
		GameHelper.getPathPoint(ball.pathPos, ball.pos);
	}

	public static int findRun(Actor ball, Actor[] ends) {
		// With a null ball, ends is left untouched and 0 is returned.
		if (ball == null)
			return 0;
		int count = 1;
		ends[0] = ball;
		ends[1] = ball;
		Actor other = ball.referencePos == 1 ? ball.next : null;
		for (; other != null && other.informed == ball.informed; other = other.referencePos == 1 ? other.next : null) {
			count++;
			ends[1] = other;
		}

		// Runs extend only across balls in state 1; any other state ends the run.
		other = ball.prev != null && ball.prev.referencePos == 1 ? ball.prev : null;
		for (; other != null && other.informed == ball.informed; other = other.prev != null
				&& other.prev.referencePos == 1 ? other.prev : null) {
			count++;
			ends[0] = other;
		}

		return count;
	}

	public static int collectChainPair(Actor ball, Actor[] ends) {
		ends[0] = ball;
		ends[1] = ball;
		Actor[] after = new Actor[2];
		Actor[] before = new Actor[2];
		int count;
		// Type 12 matches either side. It temporarily takes the next ball's type, then the
		// previous ball's type, to measure both runs, and is restored to 12 before returning.
		if (ball.informed == 12) {
			int afterCount;
			if (ball.next != null) {
				ball.informed = ball.next.informed;
				afterCount = findRun(ball, after);
			} else {
				after[1] = ball;
				afterCount = 1;
			}
			int beforeCount;
			if (ball.prev != null) {
				ball.informed = ball.prev.informed;
				beforeCount = findRun(ball, before);
			} else {
				before[0] = ball;
				beforeCount = 1;
			}
			ball.informed = 12;
			// The ball itself is counted in both runs, hence the minus one. For example, 3 after
			// plus 2 before gives 4.
			count = afterCount + beforeCount - 1;
			ends[0] = before[0];
			ends[1] = after[1];
		} else {
			count = findRun(ball, ends);
		}
		return count;
	}

	public static boolean tryMergeChain(Actor ball, boolean flag) {
		if (GameScreen.levelOver)
			return false;
		Actor[] ends = new Actor[2];
		int count = collectChainPair(ball, ends);
		Actor first = ends[0];
		Actor last = ends[1];
		Actor stop = last.next;
		int combo = 0;
		for (Actor s = first; s != stop; s = s.next) {
			int value;
			// vel[1] packs the combo level in the bits from 24 up and the chain count in the
			// low 16 bits. The group takes the highest of each.
			if ((value = s.vel[1] >> 24 & 0xffff) > combo) {
				combo = value;
			}
		}
		int chain = 0;
		for (Actor s = first; s != stop; s = s.next) {
			int value;
			if ((value = s.vel[1] & 0xffff) > chain) {
				chain = value;
			}
		}

		if (count < GameScreen.minMatch && ball.informed != 12 && !flag) {
			// A group too short to clear drops its stored combo and chain, so they do not carry
			// into a later match.
			ball.vel[1] = 0;
			return false;
		}
		boolean atHead = first == Actor.lists[4];
		if ((first.flags & 8) != 0 && first.prev == first.owner) {
			first.owner.flags &= ~4;
			first.owner = null;
			first.flags &= ~8;
		}
		if ((last.flags & 8) != 0 && last.next == last.owner) {
			last.owner.flags &= ~4;
			last.owner = null;
			last.flags &= ~8;
		}

		if ((first.flags & 4) != 0 && first.prev != null && first.prev.owner == first)
			attachEntity(first, first.prev);
		if ((last.flags & 4) != 0 && last.next != null && last.next.owner == last)
			attachEntity(last, last.next);
		if (first.prev != null) {
			first.prev.referencePos = 0;
			if (last.next != null && last.next.informed == first.prev.informed) {
				// When the balls on both sides of the gap share a type, the ball before the gap is
				// primed with combo + 1 so that closing the gap scores as the next combo.
				first.prev.vel[1] = combo + 1 << 24 | chain & 0xffff;
			}
		}
		int color = first.informed == 12 ? last.informed : first.informed;
		int removed = 0;
		boolean split = false;
		int endPos = last.pathPos;
		// The end is captured before removal starts, because removal unlinks nodes; the loop
		// advances with the returned successor.
		Actor end = last.next;
		for (Actor s = first; s != end;) {
			Actor burst;
			(burst = new Actor((byte) 20, s.pos[0], s.pos[1], (byte) 5)).playAnim(0, false);
			burst.flags = s.flags;
			burst.vel[1] = combo << 24 | chain;
			removed++;
			// A type 12 ball inside a group whose ends are not type 12 splits the scoring: the
			// first colour is scored up to here, and the rest counts as the last ball's colour.
			if (s.informed == 12 && first.informed != 12 && last.informed != 12) {

				GameHelper.addScore(color, removed, 0, combo, chain);
				removed = 1;
				color = last.informed;
				split = true;
			}

			if ((s.flags & 0x2000000) != 0) {
				GameScreen.lifeWarningTimer = 5000;
				GameScreen.lifeWarning = false;
				s = s.explode(-1, 0);
			} else {
				s = Actor.removeFromList(s, 4);
			}
		}

		// The sound index is capped at 25, so every combo of 4 or more uses the same sound.
		GameHelper.playSound(21 + (4 < combo ? 4 : combo));

		if (GameScreen.multiplierShots > 0) {
			combo = ++GameScreen.multiplier;
		}

		GameHelper.addScore(color, removed, 0, combo, chain);
		if (removed >= 5 && combo == 0) {
			// The popup sprite grows with group size. Removing 11 balls gives (11 - 5) / 3 = 2, so
			// sprite 129; the index is capped at 132.
			GameScreen.tmp = (removed - 5) / 3;
			Actor.create(ball.pos[0], ball.pos[1],
					127 + (GameScreen.tmp < 5 ? GameScreen.tmp : 5), 0, 3);
		} else if (combo > 0) {
			Actor.create(first.pos[0], first.pos[1],
					119 + (combo < 7 ? combo : 7), 0, 3);
		}

		if (GameHelper.checkGameOver())
			GameScreen.bonusPosition = endPos;
		if (GameScreen.powerActive && atHead && end != null) {
			// The slow time is half the distance from the list head back to the cleared group,
			// divided by the ball speed, and is capped at 5000.
			GameScreen.slowTime = (int) (((long) (Actor.lists[4].pathPos - last.pathPos >> 1) << 24)
				/ GameScreen.ballSpeed >> 12);
			if (GameScreen.slowTime > 5000L)
				GameScreen.slowTime = 5000L;
		}
		if (GameScreen.powerActive && !GameScreen.levelOver) {
			GameScreen.eventId = 26;
			GameScreen.eventFlags |= 2;
			GameScreen.eventText = -1;
			GameScreen.pendingEvent = GameScreen.eventId;
			if (split) {
				GameScreen.eventTarget = first.informed << 16
					| last.informed;
				GameScreen.eventTargetCount = 2;
			} else {
				GameScreen.eventTarget = color;
				GameScreen.eventTargetCount = 1;
			}
			GameScreen.eventTimer = 1;
		}
		return true;
	}

	public static void updateState() {
		if (GameScreen.eventId < 0) {
			if (GameScreen.pendingEvent < 0) {
				return;
			}

			GameScreen.eventId = GameScreen.pendingEvent;
		}
		if (GameScreen.bossEvent > 0 && GameScreen.bossEvent != GameScreen.eventId) {
			GameScreen.bossEvent = -1;
			GameScreen.bonusStage = true;
			GameScreen.bossDistance = 0;
			new Actor((byte) 18, 53248, 573440, (byte) 10);
		}
		if (GameScreen.eventId == 4) {
			if ((GameScreen.eventFlags & 8) == 0 && GameScreen.recolorTarget >= 0) {
				int from = GameScreen.recolorFrom;
				int to = GameScreen.recolorTo;
				for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next)
					if (ball.informed == from) {
						Actor effect;
						(effect = new Actor((byte) 13, ball.pos[0], ball.pos[1], (byte) 8)).informed = to;
						effect.owner = ball;
						effect.flags = ball.flags;
					}

				GameScreen.eventFlags |= 1;
				GameScreen.recolorTarget = -1;
			}
			if ((GameScreen.eventFlags & 9) == 0)
				GameScreen.eventId = -1;
		} else if (GameScreen.eventId == 3) {
			if ((GameScreen.eventFlags & 0x1000) == 0)
				GameScreen.eventId = -1;
		} else if (GameScreen.eventId == 11) {
			if ((GameScreen.eventFlags & 1) == 0) {
				GameScreen.eventId = -1;
				GameScreen.eventSlot = -1;
			}
		} else if (GameScreen.eventId == 7) {
			if ((GameScreen.eventFlags & 0x400) == 0)
				GameScreen.eventId = -1;
		} else if (GameScreen.eventId == 26) {
			if (GameScreen.eventTimer > 0) {
				if ((GameScreen.eventTimer -= GameScreen.frameTime) <= 0) {
					GameScreen.eventRunning = false;
					GameScreen.eventTimer = 0;
					Actor ball = Actor.lists[4];
					int delay = 0;
					int color = GameScreen.eventTarget & 0xffff;
					int otherColor = GameScreen.eventTarget >> 16;
					// Because && binds tighter than ||, colour 23 selects every ball, including
					// flagged 0x2000000 ones. That is why the 0x2000000 branch below can only be
					// reached when the colour is 23.
					for (; ball != null; ball = ball.next)
						if (color == 23 || ((ball.informed == color || GameScreen.eventTargetCount == 2
								&& ball.informed == otherColor))
								&& (ball.flags & 0x2000000) == 0) {
							Actor effect;
							(effect = new Actor((byte) 15, ball.pos[0], ball.pos[1], (byte) 8)).owner = ball;
							effect.flags = ball.flags;
							if (color == 23) {
								effect.informed = 0;
								GameScreen.tmp = 0;
								if ((ball.flags & 0x2000000) != 0) {
									GameScreen.tmp = 1500;
									GameScreen.specialCount++;
								} else if (ball.informed == 14)
									GameScreen.tmp = 1700;
								else if (ball.informed >= 20) {
									GameScreen.tmp = 1000;
									switch (ball.informed) {
									case 20:
										GameScreen.specialCount++;
										break;

									case 21:
										GameScreen.specialCount++;
										break;

									case 22:
										GameScreen.specialCount++;
										break;
									}
								}
								if (GameScreen.tmp != 0) {
									GameScreen.score += GameScreen.tmp;
									Actor.create(ball.pos[0],
											ball.pos[1] - 40960, 133,
											GameScreen.tmp, 1);
									Actor bonus;
									(bonus = new Actor((byte) 24, ball.pos[0], ball.pos[1], (byte) 7)).informed = 1;
									bonus.referencePos = 0;
									bonus.pathPos = -1;
									if (ball.informed == 14)
										bonus.offset = 17000;
									else if ((ball.flags & 0x2000000) != 0)
										bonus.offset = 15000;
									else if (ball.informed >= 20)
										bonus.offset = 10000;
								}
							} else {
								effect.informed = delay;
								// Staggers the per-ball effects by 225 each, so the matched balls
								// go off one after another rather than all at once.
								delay += 225;
							}
							GameScreen.removedCount++;
						}

				}
			} else if ((GameScreen.eventFlags & 2) == 0) {
				GameScreen.eventId = -1;
				GameScreen.pendingEvent = -1;
			}
		} else if (GameScreen.eventId == 13) {
			if ((GameScreen.eventFlags & 1) == 0)
				GameScreen.eventId = -1;
		} else if (GameScreen.eventId == 8) {
			if ((GameScreen.eventFlags & 0x2000) == 0) {
				GameScreen.eventId = -1;
				GameScreen.extraBalls += 2;
			}
		} else if (GameScreen.eventId == 28) {
			GameScreen.shooterState = 0;
			// Bursts come at least 50 ms apart, at most 20 per event. The event ends once
			// burstsDone reaches 20.
			if ((GameScreen.lastBurstTime == -1L || System.currentTimeMillis()
					- GameScreen.lastBurstTime > 50L)
					&& GameScreen.burstCount < 20) {
				GameScreen.lastBurstTime = System.currentTimeMillis();
				Actor
						.spawnScatter(GameScreen.shooters[GameScreen.activeShooter].pos[0],
								GameScreen.shooters[GameScreen.activeShooter].pos[1], 614400,
								0, 360, 1064960, 100, 0);
				if (GameScreen.burstCount == 0 && GameScreen.theme == 4) {
					new Actor((byte) 37, 0, (byte) 8);
					GameScreen.bossPhase = 0;
					GameScreen.bossTarget = GameScreen.shooterX;
					GameScreen.bossDistance = 64200 + GameScreen.stage * 21400;
					GameScreen.bossStart = 0;
					// Splitting the shift around the divide keeps the product inside int. 64200
					// gives 2054400 / 1000 = 2054, then 65728.
					GameScreen.bossSpeed = (GameScreen.bossDistance << 5) / 1000 << 5;
				}
				GameScreen.burstCount++;
			}
			if (GameScreen.burstsDone >= 20) {
				GameScreen.burstCount = 0;
				GameScreen.burstsDone = 0;
				GameScreen.lastBurstTime = -1L;
				GameScreen.eventId = -1;
				GameScreen.bossEvent = -1;
				GameScreen.stageAdvanced = true;
				GameScreen.bonusStage = false;
				GameScreen.stage++;
				GameScreen.bonusTimer = ++GameScreen.stageCounter;
				GameScreen.stageMark = GameScreen.stageCounter;
				GameScreen.stageBonus = 0;
				switch (GameScreen.theme) {
				case 1:
					if (GameScreen.effectState == 0) {
						GameScreen.effectState = 1;
						GameScreen.effectDone = false;
						applyItem(19, 0, 0);
					}
					break;

				case 2:
					if (!GameScreen.speedUsed) {
						GameScreen.speedUsed = true;
						GameScreen.tmp = 3 * GameScreen.stageLength / 8000;
						applyItem(20, 0, 0);
					}
					break;

				case 3:
					if (!GameScreen.slowUsed) {
						GameScreen.slowUsed = true;
						applyItem(21, 0, 0);
						GameScreen.slowdownTime = 150;
					}
					break;

				case 4:
					if (!GameScreen.itemGranted) {
						tryUnlockItem(25, 218);
						GameScreen.itemGranted = true;
						GameScreen.bossTarget = GameScreen.shooterX;
						GameScreen.bossDistance = 0;
						GameScreen.bossStart = 64200 + (GameScreen.stage - 1) * 21400;
						GameScreen.bossSpeed = (GameScreen.bossStart << 5) / 700 << 5;
					}
					break;
				}
			}
		} else if (GameScreen.eventId == 27) {
			if (GameScreen.bonusTimer <= 0 && (GameScreen.eventFlags & 0x20) == 0) {
				GameScreen.effectState = 0;
				GameScreen.eventId = -1;
			}
		} else if (GameScreen.eventId == 16) {
			Actor target = null;
			GameScreen.markTimer -= GameScreen.frameTime;
			GameScreen.markSpawnTimer -= GameScreen.frameTime;
			if (GameScreen.markTimer < 0) {
				int eligible = 0;
				// Types 18, 19 and 14 are never chosen as marks.
				for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next) {
					if (ball.informed == 18 || ball.informed == 19 || ball.informed == 14) {
						continue;
					}
					eligible++;
				}
				if (eligible != 0) {
					GameScreen.tmp = ((GameScreen.tmp = GameScreen.random.nextInt()) < 0 ? -GameScreen.tmp : GameScreen.tmp) % eligible;
					int n = 0;
					for (Actor ball = Actor.lists[4]; ball != null && target == null; ball = ball.next) {
						if (ball.informed == 18 || ball.informed == 19
								|| ball.informed == 14) {
							continue;
						}
						if (n == GameScreen.tmp) {
							target = ball;
						}
						n++;
					}
				}
				if (target == null) {
					if ((GameScreen.eventFlags & 0x800) == 0)
						GameScreen.eventId = -1;
				} else if ((target.flags & 0x1000000) == 0) {
					target.flags |= 0x1000000;
					GameScreen.markTimer = 100;
					Actor mark;
					(mark = new Actor((byte) 56, 0, 0, (byte) -1)).pos[0] = target.pos[0];
					mark.offset = target.pos[0];
					mark.referencePos = target.pos[1];
					mark.owner = target;
					mark.pathPos = target.pos[1];
					Actor.insertSorted(mark, 8);
				}
			}
			if (GameScreen.markSpawnTimer < 0 && target != null) {
				GameScreen.markSpawnTimer = 200;
				Actor.insertSorted(
						new Actor((byte) 56,
								0, 0, (byte) -1), 8);
			}
		} else if (GameScreen.eventId == 29 && !GameScreen.paused) {
			GameScreen.eventId = -1;
		}
		// Event flags are cleared after every call. Whatever keeps an event alive must set its
		// flag again each frame, or the event ends on the next call.
		GameScreen.eventFlags = 0;
	}

	public static void quitApp() {
		GameScreen.running = 0;
		GameHelper.stopSound(GameScreen.musicId);
		GameHelper.stopSound(GameScreen.musicId);
		Display.getDisplay(GloftABRA.instance).setCurrent(null);
		GloftABRA.instance.destroyApp(true);
	}

	public static byte[] loadResourceChunk(int index, boolean flag1) {
		if (GameScreen.resourceTable == null) {
			try {
				InputStream inputstream = GloftABRA.instance.getClass()
						.getResourceAsStream("0");
				GameScreen.resourceTable = new byte[960];
				inputstream.read(GameScreen.resourceTable, 0, 960);
				inputstream.close();
			} catch (Exception exception) {
			}
		}

		// each 11-byte entry: pack id, index, length (int32), offset (int32)
		byte pack = GameScreen.resourceTable[index * 11];
		// Each entry is 11 bytes: byte 0 is the pack, bytes 2 to 5 hold the big-endian length and
		// bytes 6 to 9 the offset. Entry 2, for example, keeps its length at bytes 24 to 27 and
		// its offset at 28 to 31.
		int offset =
				(GameScreen.resourceTable[index * 11 + 1 + 1 + 4] & 0xff) << 24
						| (GameScreen.resourceTable[index * 11 + 1 + 1 + 4 + 1] & 0xff) << 16
				| (GameScreen.resourceTable[index * 11 + 1 + 1 + 4 + 2] & 0xff) << 8
				| GameScreen.resourceTable[index * 11 + 1 + 1 + 4 + 3] & 0xff;
		int length = (GameScreen.resourceTable[index * 11 + 1 + 1] & 0xff) << 24
				| (GameScreen.resourceTable[index * 11 + 1 + 1 + 1] & 0xff) << 16
				| (GameScreen.resourceTable[index * 11 + 1 + 1 + 2] & 0xff) << 8
				| GameScreen.resourceTable[index * 11 + 1 + 1 + 3] & 0xff;

		// Switching packs closes the current stream, so requests that alternate between packs
		// reread each pack from the start.
		if (GameScreen.currentPack != pack) {
			if (GameScreen.resourceStream != null) {
				GameHelper.closeConnection();
			}
			GameScreen.currentPack = pack;
		}
		if (GameScreen.resourceStream == null) {
			GameScreen.resourceStream = GloftABRA.instance.getClass()
					.getResourceAsStream(
							"/"
									+ (pack == 0 ? "TEXT"
											: pack == 1 ? "SPRITES_MENU"
													: pack == 2 ? "GAMEPLAY_NORMAL"
															: pack == 3 ? "GAMEPLAY_ALPHA"
																	: pack == 4 ? "BACKGROUNDS"
																			: pack == 5 ? "LEVEL_DATA"
																					: pack == 7 ? "MUSIC"
																							: pack == 8 ? "SOUNDS"
																									: ""));
			GameScreen.streamOffset = 0;
		}
		int skip;
		// The pack stream only moves forward. Within one open pack, resources must be requested in
		// ascending offset order; a negative skip returns null.
		if ((skip = offset - GameScreen.streamOffset) >= 0) {
			try {
				GameScreen.resourceStream.skip(skip);
				byte[] data = new byte[length];
				GameScreen.resourceStream.read(data, 0, length);
				// With flag1 the stream is closed, so the next request reopens the pack and
				// streamOffset starts again from 0.
				if (flag1) {
					GameHelper.closeConnection();
				} else {
					GameScreen.streamOffset += skip + length;
				}
				return data;
			} catch (Exception exception1) {
			}
		}
		return null;
	}

	public static void resetSpawnState() {
		for (int k = 0; k < 4; k++) {
			GameScreen.heldItems[k] = -1;
			GameScreen.activeItems[k] = -1;
		}

		GameScreen.keepChance = 0;
		GameScreen.bonusChance = 0;
		GameScreen.multiplierShots = 0;
		GameScreen.dropChance = 0;
		GameScreen.bombTimer = 0;
		GameScreen.extraBalls = 0;
		GameScreen.heldCount = 0;
		GameScreen.heldSlot = 4;
		GameScreen.activeSlot = 4;
		GameScreen.speedUsed = false;
		GameScreen.slowUsed = false;
		GameScreen.itemGranted = false;
		GameScreen.bonusPending = false;
		GameScreen.stageBonus = 0;
		GameScreen.bonusTimer = 0;
		GameScreen.stageAdvanced = false;
		GameScreen.lifeWarning = false;
		GameScreen.eventRunning = false;
		GameScreen.effectState = 0;
	}

	public static void startRetreat() {
		for (int k = 0; k < 4; k++) {
			GameScreen.heldItems[k] = -1;
		}
		GameScreen.heldSlot = 4;
		GameScreen.heldCount = 0;
	}

	public static int pickItem(int group, boolean flag1, boolean flag2) {
		int length = GameScreen.itemGroups[group].length;
		int unlocked = GameHelper.readInt(25);
		int slot = 0;
		int last = -1;
		for (int k = 0; k < length; k++) {
			int item = GameScreen.itemGroups[group][k];
			// Group 4 items are always usable, whether unlocked or not.
			boolean usable = (unlocked & 1 << item) != 0 || group == 4;
			if (usable && flag1)
				usable = isItemAvailable(item);
			if (usable) {
				if (flag2) {
					GameScreen.candidates[slot] = item;
				} else {
					last = item;
				}
				slot++;
			}
		}

		// With flag2, the usable items go to candidates and their count is returned; otherwise the
		// last usable item, or -1 when none.
		if (flag2) {
			GameScreen.candidateCount = slot;
			return slot;
		}
		return last;
	}

	public static boolean isItemAvailable(int slot) {
		if (slot == 13) {
			if (!GameHelper.mergeSprites(false))
				return false;
		} else if (slot == 14) {
			if (GameScreen.bombTimer > 0 || GameScreen.colorCounts[14] != 0)
				return false;
		} else if (slot == 12 && (GameScreen.bonusStage || GameScreen.stage == 3))
			return false;
		return true;
	}

	public static int findSlotRow(int slot) {
		for (int i = 0; i < 5; i++) {
			int j = GameScreen.itemGroups[i].length;
			for (int k = 0; k < j; k++)
				if (GameScreen.itemGroups[i][k] == slot)
					return i;

		}

		return -1;
	}

	public static void applyItem(int slot, int i, int j) {
		// Uses the same itemData text index plus one as drawItemIcons's body text for the popup.
		tryUnlockItem(slot, GameScreen.itemData[slot][2] + 1);
		switch (slot) {
		default:
			break;

		case 0:
		case 1:
		case 2:
			// heldSlot starts at 4 and fills downward from index 3; once the four slots are full,
			// further items are dropped.
			if (--GameScreen.heldSlot >= 0)
				GameScreen.heldItems[GameScreen.heldSlot] = slot;
			break;

		case 5:
			GameScreen.score += 2500;
			GameScreen.tmp = GameScreen.targetProgress * 10 / 100;
			GameHelper.addScore(-1, GameScreen.tmp, 0, 0, i);
			if (GameHelper.checkGameOver())
				GameScreen.bonusPosition = j;
			GameScreen.scoreBlink = 2000;
			break;

		case 6:
			// Minimum match shrinks by one per use but never goes below 2.
			GameScreen.minMatch = 2 > GameScreen.minMatch - 1 ? 2 : GameScreen.minMatch - 1;
			GameScreen.bonusChance += GameScreen.itemData[6][0];
			break;

		case 10:
			GameScreen.keepChance += GameScreen.itemData[10][0];
			break;

		case 12:
			// Slowdown lasts half a stage.
			GameScreen.slowdownLength = (int) ((long) GameScreen.stageLength << 11 >> 12);
			GameScreen.slowdownElapsed = 0;
			break;

		case 17:
			if (GameScreen.multiplierShots == 0) {
				new Actor((byte) 61, 483328, 540672, (byte) 9);
				GameScreen.multiplier = 1;
			}
			GameScreen.multiplierShots += GameScreen.itemData[17][0];
			break;

		case 18:
			GameScreen.dropChance += GameScreen.itemData[18][0];
			break;

		case 3:
		case 4:
		case 7:
		case 8:
		case 13:
		case 14:
		case 15:
		case 16:
			if (slot == 14) {
				GameScreen.bombTimer = GameScreen.itemData[14][0];
				GameScreen.bombTarget = j;
			}
			else if(slot != 15)
			{
				if (slot == 4) {
					GameScreen.recolorTarget = j;
				}
			}
			if (--GameScreen.activeSlot >= 0) {
				// Slot in the high 16 bits, argument i in the low bits.
				GameScreen.activeItems[GameScreen.activeSlot] = slot << 16 | i;
			}
			break;

		case 11:
		case 22:
			GameScreen.shooters[GameScreen.activeShooter].playAnim(0, true);
		// Slots 11 and 22 fall through to here, so they also push their value.
		case 21:
			pushRecentValue(GameScreen.itemData[slot][0]);
			GameScreen.shooters[GameScreen.activeShooter].playAnim(0, true);
			break;

		case 19:
			pushRecentValue(GameScreen.itemData[slot][0]);
			GameScreen.shooters[GameScreen.activeShooter].playAnim(4, true);
			break;

		case 20:
			pushRecentValue(GameScreen.itemData[slot][0]);
			GameScreen.shooters[GameScreen.activeShooter].playAnim(10, true);
			break;
		}

	}

}
