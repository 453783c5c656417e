/*
 * Draws the game's menus, world map, statistics pages and in-game HUD, and runs the ball-chain
 * rules: the colour queue, colour runs, item drops, match removal, timed effects, difficulty, end
 * of level and resource loading. Nearly all state is in static GameState fields shared by the
 * drawing and logic code, and positions use fixed point with 12 fractional bits, rounded back to
 * pixels with +2048 >> 12. showScreen paints static layers into the back buffer, and drawHud blits
 * that buffer every frame, repainting the gauge, timer and meter only when their cached values
 * change. Matching runs findRun and collectChainPair on the ball chain in Actor list 4, then
 * tryMergeChain, which uses attachEntity and onChainJoin to close the gaps it leaves. updateState
 * advances whichever effect activeEffect names and then clears tutorialFlags, so each effect lasts
 * only while its bit is set again between calls.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and works on GameState and Actor fields; the class keeps no fields of its
 * own.
 */
public final class ScreenRenderer {

	/**
	 * Draws a list box centred on centerY with up to listVisible rows 10 pixels apart, bobbing
	 * scroll arrows, the eased cursor on the selected row, and a slide of text or cursor while a
	 * scroll is in progress.
	 */
	public static void drawMenuList(Graphics g, int centerY, int style) {
		if (GameState.frozen)
			return;

		// Takes the smaller of listCount and listVisible. Seven items with five visible give 5
		// rows, span 40 and top = centerY - 20.
		int rows = GameState.listCount < GameState.listVisible ? GameState.listCount : GameState.listVisible;
		int span = (rows - 1) * 10;
		int top = centerY - span / 2;
		// The box starts 25 pixels above the first row and is span + 50 high, so five rows give a
		// 90-pixel box.
		Actor.drawFrameBox(g, top - 29 + 4, span + 58 - 8, style);

		// The sine term is shifted down 12 bits to a one-pixel swing, so the arrows drift between
		// about 13 and 15 pixels beyond the list. Halving screenTime halves the speed.
		int bob = 14 - (1 * SpriteFont.sinDegrees(90 - (GameState.screenTime >> 1)) >> 12);
		if (GameState.listCount > 1) {
			GameState.arrowSprite.drawFrame(g, 4, 64, top - bob + 4, 0, 0, 0);
		}

		int textShift = 0;
		int cursorShift = 0;
		// While scrollPos is still below scrollTarget, the remaining fixed-point distance becomes
		// a pixel offset. listShifted decides whether the text or the cursor carries it, and in
		// the backward direction the distance is negated and rounded with 2048.
		if (GameState.scrollPos < GameState.scrollTarget) {
			if (GameState.listShifted) {
				textShift = (GameState.scrollForward
						? GameState.scrollTarget - GameState.scrollPos
						: -(GameState.scrollTarget - GameState.scrollPos) + 2048) >> 12;
			} else {
				cursorShift = (GameState.scrollForward
						? -(GameState.scrollTarget - GameState.scrollPos)
						: GameState.scrollTarget - GameState.scrollPos + 2048) >> 12;
			}
		}

		// Clips to the band of visible rows, starting half a row above the first one, so rows
		// sliding in or out are cut at the list edges.
		g.setClip(0, top - 5, 128, rows * 10);
		// The loop runs from row -1 to row rows and draws one extra row at each edge so scrolling
		// rows slide in. That is why y starts one row above top.
		int y = top - 10;
		// Clearing bit 0x1000 lets the first matching selected row of this frame place the cursor.
		// The bit is set again once placed, so wrapped copies of that item further down cannot
		// move it.
		GameState.cursorActor.flags &= ~0x1000;
		for (int row = -1; row < rows + 1; row++, y += 10) {
			// Java % keeps the sign, so with listTop 0 the row above the first item gives -1
			// and is skipped instead of wrapping.
			int item = (row + GameState.listTop) % GameState.listCount;
			if (item < 0) {
				continue;
			}
			// Without a current menu, each row shows the decoded menuTitle string, a space and the
			// 1-based item number.
			String s = (GameState.currentMenu != null ? GameState.decodeText(GameState.strings[GameState.listItems[item]]) : GameState.decodeText(GameState.strings[GameState.menuTitle]) + " " + (item + 1));
			// With a single item the modulo repeats it on several rows, so only the row whose
			// index equals listSelected gets the cursor.
			if (item == GameState.listSelected && (GameState.listCount > 1 || row == GameState.listSelected)) {
					// measureText leaves the width in SpriteFont.maxLineWidth, which the cursor
					// code below reads.
					GameState.titleFont.measureText(s);
					// On screen 11 with a world chosen, the measured width is widened by 36 and
					// the cursor is moved 36 pixels right to leave room.
					if (GameState.currentScreen == 11 && GameState.selectedWorld != 0) {
						SpriteFont.maxLineWidth += 36;
					}
					// A negative listHighlight means it is unset; seeding it with the text width
					// stops it easing in from the sentinel. Width 40 and text 30 then give 30 + 5
					// = 35.
					if (GameState.listHighlight < 0) {
						GameState.listHighlight = SpriteFont.maxLineWidth;
					}
					// ease the cursor width halfway towards the current text width
					GameState.listHighlight = SpriteFont.maxLineWidth + ((int) ((long) (GameState.listHighlight - SpriteFont.maxLineWidth << 12) << 11 >> 12) + 2048 >> 12);
					if ((GameState.cursorActor.flags & 0x1000) == 0) {
						GameState.cursorActor.visible = true;
						// Centres a block of listHighlight + 20 pixels on the 128-pixel screen and
						// stores it in fixed point. A width of 40 gives x = 34.
						GameState.cursorActor.pos[0] = (128 - GameState.listHighlight - 20 >> 1) << 12;
						GameState.cursorActor.pos[1] = (y + cursorShift) << 12;
						GameState.cursorActor.flags |= 0x1000;
						if (GameState.currentScreen == 11 && GameState.selectedWorld != 0) {
							GameState.cursorActor.pos[0] += (36) << 12;
						}
					}
			}
			// Map 1 styles the selected row and map 0 every other row.
			GameState.titleFont.setCurrentMap(item == GameState.listSelected ? 1 : 0);
			// Screens 32 and 61 centre text at x 65 and the others at 64. On screens 11 and 20
			// each drawn row also updates scoreSlot through setSelection, which writes only
			// scoreSlot, so tmp stays 64.
			if (GameState.currentScreen == 32 || GameState.currentScreen == 61) {
				GameState.titleFont.drawText(g, s, 65, y + textShift, 3);
			} else {
				GameState.tmp = 64;
				if (GameState.currentScreen == 11 || GameState.currentScreen == 20) {
					setSelection(GameState.selectedWorld, item);
				}
				GameState.titleFont.drawText(g, s, GameState.tmp, y + textShift, 3);
			}
		}
		// After the loop y is one row past the last drawn row, so stepping back anchors the lower
		// arrow to that row.
		y -= 10;
		// Restores the full-screen clip before the lower arrow and the actors of list 11 are
		// drawn.
		g.setClip(0, 0, 128, 160);
		if (GameState.listCount > 1) {
			GameState.arrowSprite.drawFrame(g, 6, 64, y + bob - 10, 0, 0, 0);
		}
		Actor.drawList(g, 11);
	}

	/**
	 * Draws the world map links and nodes in layers: sparks at open unfinished nodes, plain links
	 * between unlocked nodes, the growing links of a node being unlocked, the animated or walked
	 * links of the selected node, and the node markers last so they cover the path dots.
	 */
	public static void drawMapLinks(Graphics g) {
		int selected = GameState.listSelected;
		for (int i = 0; i < GameState.nodeCount; i++) {

			int node = i;
			// Node 0 never sparks, and no node sparks while an unlock animation is running
			// (unlockedWorld other than -1).
			if (GameHelper.isWorldLocked(i) || GameState.unlockedWorld != -1 || node <= 0) {
				continue;
			}

			int x = GameState.menuPositions[node << 1];
			int y = GameState.menuPositions[(node << 1) + 1];
			// The modulus grows with the node index to stagger the sparks: node 1 spawns every 6th
			// frame and node 2 every 7th.
			if (!GameHelper.isWorldFinished(node) && GameState.frameCount % (i + 5) == 0) {
				Actor spark =
					new Actor((byte) 49, x << 12, y << 12, (byte) 11, (byte) 1);
				GameState.tmp = GameState.random.nextInt();
				// The angle falls in 180..359 degrees and the speed in 10..39 pixels. The x
				// component uses sin(angle) and the y component sin(90 - angle), which is the
				// cosine.
				int angle = 180 + ((GameState.tmp < 0 ? -GameState.tmp : GameState.tmp) % 180);
				GameState.tmp = GameState.random.nextInt();
				GameState.tmp = 10 + (GameState.tmp < 0 ? -GameState.tmp : GameState.tmp) % 30;
				int vx = GameState.tmp * SpriteFont.sinDegrees(angle) >> 12;
				int vy = GameState.tmp * SpriteFont.sinDegrees(90 - angle) >> 12;
				spark.vel[0] = vx << 12;
				spark.vel[1] = vy << 12;
			}
		}

		for (int i = 0; i < GameState.nodeCount; i++) {
			// Each node has four link slots in mapLinks. Only links to a lower index are drawn, so
			// each pair is drawn once, from its higher node.
			int base = i * 4;
			int from = i;
			if (GameHelper.isWorldLocked(i)) {
				continue;
			}
			for (int j = 0; j < 4; j++) {
				int to;
				if ((to = GameState.mapLinks[base + j]) >= from) {
					continue;
				}
				if (GameHelper.isWorldLocked(to)) {
					continue;
				}
				// When not scrolling, links touching the selected node are left to the mode 1 pass
				// below. During a scroll every link is drawn plain.
				if (GameState.scrollPos != 0 || to != selected && from != selected) {
					drawPath(from, to, 0);
				}
			}
		}
		// The node being unlocked gets its links drawn in mode 3, growing from each unlocked
		// neighbour toward it. This is held back while a message is shown.
		if (GameState.unlockedWorld >= 0 && !GameState.messageActive) {
			for (int j = 0; j < 4; j++) {
				int to = GameState.mapLinks[4 * GameState.unlockedWorld + j];
				if (!GameHelper.isWorldLocked(to)) {
					drawPath(to, GameState.unlockedWorld, 3);
				}
			}
		}
		// At rest the selected node's links are animated in mode 1. While scrolling, a single mode
		// 2 path runs from the selected node to listTop, the node being moved to.
		if (GameState.scrollPos == 0) {
			for (int j = 0; j < 4; j++) {
				int to = GameState.mapLinks[4 * GameState.listSelected + j];
				if (!GameHelper.isWorldLocked(to)) {
					drawPath(selected, to, 1);
				}
			}
		} else {
			drawPath(selected, GameState.listTop, 2);
		}
		for (int i = 0; i < GameState.nodeCount; i++) {
			if (GameHelper.isWorldLocked(i)) {
				continue;
			}
			// The node being unlocked gets no marker here, so its links can grow into it first.
			if (i == GameState.unlockedWorld) {
				continue;
			}
			int x = GameState.menuPositions[i << 1];
			int y = GameState.menuPositions[(i << 1) + 1];
			GameState.sprites[21].drawFrame(g, 8, x, y, 0, 0, 0);
		}
	}

	/**
	 * Draws one link as evenly spaced dots of sprite 21 into screenGraphics rather than a passed
	 * Graphics. Only mode 3 draws a link touching the node being unlocked; every other mode
	 * returns early for such links.
	 */
	private static void drawPath(int from, int to, int mode) {
		if (GameState.unlockedWorld >= 0 && mode != 3
				&& (GameState.unlockedWorld == from || GameState.unlockedWorld == to)) {
			return;
		}
		int reversed = 0;
		// Orders the pair so from is the higher index. reversed records the swap so the animations
		// still run in the caller's direction.
		if (from < to) {
			GameState.tmp = from;
			from = to;
			to = GameState.tmp;
			reversed = 1;
		}
		int fromX = GameState.menuPositions[from << 1];
		int fromY = GameState.menuPositions[(from << 1) + 1];
		int toX = GameState.menuPositions[to << 1];
		int toY = GameState.menuPositions[(to << 1) + 1];
		GameState.vec[0] = toX - fromX << 12;
		GameState.vec[1] = toY - fromY << 12;
		int length;
		// The return value of normalizeVector is taken as the length. steps is that length divided
		// by 10 pixels (40960), rounded with 20480: a 35-pixel link gives (143360 + 20480) / 40960
		// = 4 steps.
		int steps = ((length = SpriteFont.normalizeVector(GameState.vec)) + 20480) / 40960;
		// Rescales the unit vector to length / steps so the dots are evenly spaced: 35 pixels over
		// 4 steps places them 8.75 pixels apart.
		SpriteFont.scaleVector(GameState.vec, (int) (((long) length << 24) / (steps << 12) >> 12));

		int x = fromX << 12;
		int y = fromY << 12;
		int endX = toX << 12;
		int endY = toY << 12;
		// Mode 1 moves a bright dot along the link once every 1400 screenTime units. tmp runs over
		// 0..steps+1; with 4 steps and phase 700 it is 700 * 6 / 1400 = 3. That dot gets frame 4,
		// its neighbours frame 5 and the rest frame 6, and reversed runs the dot the other way.
		if (mode == 1) {
			int phase = GameState.screenTime % 1400;
			if (reversed != 0) {
				phase = 1400 - phase - 1;
			}
			GameState.tmp = phase * (steps + 2) / 1400;
			for (int step = 0; step <= steps; step++) {
				int frame = 6;
				if (step == GameState.tmp) {
					frame = 4;
				} else if (step - 1 == GameState.tmp || step + 1 == GameState.tmp) {
					frame = 5;
				}
				// The last dot snaps to the exact end point so rounding drift in the stepped sum
				// cannot leave a gap at the node.
				if (steps == step) {
					x = endX;
					y = endY;
				}
				GameState.sprites[21].drawFrame(GameState.screenGraphics, frame, x + 2048 >> 12,
						y + 2048 >> 12, 0, 0, 0);
				x += GameState.vec[0];
				y += GameState.vec[1];
			}
		} else if (mode == 3) {
			// Mode 3 reveals the link over 2000 screenTime units, tmp dots at a time. In both
			// branches the dots appear first at the caller's from node and grow toward its to
			// node.
			int phase = GameState.screenTime % 2000;
			// Frame 6 when the caller's from node is the selected one, frame 7 otherwise; after a
			// swap that node is held in to.
			int frame = from == GameState.listSelected ? 6 : 7;
			if (reversed != 0) {
				frame = to == GameState.listSelected ? 6 : 7;
			}
			GameState.tmp = phase * (steps + 1) / 2000;
			if (reversed != 0) {
				for (int step = 0; step <= steps; step++) {
					if (steps == step) {
						x = endX;
						y = endY;
					}
					// With the pair swapped, only dots within tmp steps of the end point are
					// drawn, so the reveal starts at the lower-index end.
					if (steps - step <= GameState.tmp) {
						GameState.sprites[21].drawFrame(GameState.screenGraphics, frame,
								x + 2048 >> 12, y + 2048 >> 12, 0, 0, 0);
					}
					x += GameState.vec[0];
					y += GameState.vec[1];
				}
			} else {
				for (int step = 0; step <= GameState.tmp; step++) {
					if (step == steps) {
						x = endX;
						y = endY;
					}
					GameState.sprites[21].drawFrame(GameState.screenGraphics, frame,
							x + 2048 >> 12, y + 2048 >> 12, 0, 0, 0);
					x += GameState.vec[0];
					y += GameState.vec[1];
				}
			}
		} else {
			// Mode 0 (a link between two open nodes) and mode 2 (the link being walked) are whole,
			// still paths: the walked one in the selected node's frame 6, as mode 3 draws it.
			for (int step = 0; step <= steps; step++) {
				if (steps == step) {
					x = endX;
					y = endY;
				}
				GameState.sprites[21].drawFrame(GameState.screenGraphics, mode == 2 ? 6 : 7,
						x + 2048 >> 12, y + 2048 >> 12, 0, 0, 0);
				x += GameState.vec[0];
				y += GameState.vec[1];
			}
		}
	}

	/**
	 * Draws one page of an information carousel centred at x, with the page kind chosen by
	 * menuParam. Kind 0 uses the string pair 168 + 2 * index, kind 1 an unlockable item, kind 2
	 * title 211 + 2 * index with body 233 + index. Body text wraps at 116 pixels.
	 */
	public static void drawItemIcons(Graphics g, int x, int index) {
		switch (GameState.menuParam) {
		case 0:
			int textId = 168 + index * 2;
			GameState.numberFont.setCurrentMap(1);
			GameState.numberFont.drawEncodedText(g, GameState.strings[textId], x, 30, 3);
			GameState.numberFont.setCurrentMap(0);
			GameState.numberFont.drawEncodedParagraphLines(g, GameState.strings[textId + 1], x, 80, 3, 116);
			break;

		case 1:
			// Items come four to a group: index 6 gives group 1, slot 2. Group 3 takes its ball
			// icon from ballSprites[15] and the others from ballSprites[group + 20], the same
			// choice drawHud makes for event icons.
			int group = index >> 2;
			int slot = index % 4;
			int itemId = GameState.unlockIds[group][slot];
			byte icon = GameState.ballSprites[(group == 3) ? 15 : group + 20];

			GameState.sprites[icon].drawFrame(g, 0, x - 64 + 20, 30, 0, 0, 0);
			GameState.sprites[icon].drawFrame(g, 0, x + 64 - 20, 30, 0, 0, 0);

			GameState.titleFont.setCurrentMap(0);
			GameState.titleFont.drawEncodedText(g, GameState.strings[group + 225], x, 30, 3);

			GameState.numberFont.setCurrentMap(1);
			// The item's name and description are the itemTable[id][2] string and the one after
			// it, the same pair applyItem uses for its tip.
			GameState.numberFont.drawEncodedText(g,
					GameState.strings[GameState.itemTable[itemId][2]], x, 45, 3);

			GameState.numberFont.setCurrentMap(0);
			GameState.numberFont.drawEncodedParagraphLines(g, GameState.strings[GameState.itemTable[itemId][2] + 1], x, 73, 3, 116);
			break;

		case 2:
			int bodyId = index + 233;
			int titleId = 211 + index * 2;
			GameState.numberFont.setCurrentMap(1);
			GameState.numberFont.drawEncodedText(g, GameState.strings[titleId], x, 30, 3);
			GameState.numberFont.setCurrentMap(0);
			GameState.numberFont.drawEncodedParagraphLines(g, GameState.strings[bodyId], x, 84, 3, 116);
			break;
		}
	}

	/**
	 * Draws a score table. Page x 0 shows the total and four world totals, with a placeholder for
	 * locked worlds; pages 1..4 show one world's total and its seven level scores. The y argument
	 * is overwritten before use.
	 */
	public static void drawLevelInfo(Graphics g, int x, int y) {
		if (x == 0) {
			GameState.numberFont.setCurrentMap(0);
			GameState.numberFont.drawEncodedText(g, GameState.strings[149], 64, 26, 17);
			GameState.numberFont.setCurrentMap(1);
			GameState.numberFont.drawText(g, GameState.formatNumber(GameState.totalScore), 64, 38, 17);
			GameState.numberFont.setCurrentMap(0);
			y = 50;
			for (int k = 0; k < 4; k++) {
				if (GameHelper.isWorldLocked(k + 1)) {
					GameState.numberFont.drawText(g, "..???..", 15, y, 20);
				} else {
					// strings[63 + k] labels world k + 1, the same index the per-world page
					// reaches through strings[62 + x].
					GameState.numberFont.drawEncodedText(g, GameState.strings[63 + k], 15, y, 20);
					GameState.numberFont.drawText(g, GameState.formatNumber(GameState.statTotals[k]),
							113, y, 24);
				}
				y += 8;
			}
		} else {
			GameState.numberFont.setCurrentMap(0);
			GameState.numberFont.drawText(g, GameState.decodeText(GameState.strings[62 + x]) + " " + GameState.decodeText(GameState.strings[149]), 64, 26, 17);
			GameState.numberFont.setCurrentMap(1);
			GameState.numberFont.drawText(g, GameState.formatNumber(GameState.statTotals[x - 1]), 64, 38, 17);
			GameState.numberFont.setCurrentMap(0);
			y = 50;
			// Each world keeps seven 4-byte level scores in the save data, starting at 278 + 32 *
			// (x - 1). For world 2 that is 310, and level 3 is read at 322.
			int offset = 275 + 3 + 32 * (x - 1);
			for (int level = 0; level < 7; level++) {
				GameState.numberFont.drawText(g, GameState.decodeText(GameState.strings[50]) + " " + (level + 1), 15, y, 20);
				GameState.numberFont.drawText(g, GameState.formatNumber(GameHelper.readInt(offset + (level << 2))), 113, y, 24);
				y += 8;
			}
		}
	}

	/**
	 * Draws one statistics page chosen by x. Pages 0 and 1 are label and value columns 12 pixels
	 * apart, with values right-aligned at 120 and read from fixed save offsets. Page 2 is a grid
	 * of per-ball counts, page 3 three time records and page 4 five score records.
	 */
	public static void drawPickups(Graphics g, int x, int index) {
		GameState.numberFont.setCurrentMap(0);
		if (x == 0) {
			GameState.numberFont.drawEncodedText(g, GameState.strings[154], 8, 38, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[150], 8, 50, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[151], 8, 62, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[137], 8, 74, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[138], 8, 86, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[139], 8, 98, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[135], 8, 110, 20);
			GameState.numberFont.drawText(g, GameState.formatNumber(GameState.totalScore), 120, 38, 24);
			GameState.numberFont.drawText(g, GameState.formatNumber(GameHelper.readInt(46)), 120, 50, 24);
			GameState.numberFont.drawText(g, GameState.formatNumber(GameHelper.readInt(50)), 120, 62, 24);
			GameState.numberFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readByte(54)).toString(), 120, 74, 24);
			GameState.numberFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readByte(55)).toString(), 120, 86, 24);
			GameState.numberFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readByte(56)).toString(), 120, 98, 24);
			GameState.numberFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readInt(58)).toString(), 120, 110, 24);
		} else if (x == 1) {
			GameState.numberFont.drawEncodedText(g, GameState.strings[140], 8, 38, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[141], 8, 50, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[142], 8, 62, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[143], 8, 86, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[144], 8, 98, 20);
			GameState.numberFont.drawEncodedText(g, GameState.strings[145], 8, 110, 20);
			GameState.numberFont.drawText(g, GameState.formatTime(GameHelper.readInt(62)), 120, 38, 24);
			GameState.numberFont.drawText(g, GameState.formatTime(GameHelper.readInt(66)), 120, 50, 24);
			GameState.numberFont.drawText(g, GameState.formatTime(GameHelper.readInt(70)), 120, 62, 24);
			GameState.numberFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readInt(74)).toString(), 120, 86, 24);
			GameState.numberFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readInt(78)).toString(), 120, 98, 24);
			GameState.numberFont.drawText(g, (new StringBuffer()).append("").append(GameHelper.readInt(82)).toString(), 120, 110, 24);
		} else if (x == 2) {
			GameState.numberFont.drawEncodedText(g, GameState.strings[42], 64, 26, 17);
			int iconX = 26;
			int textX = 42;
			int rowY = 38;
			// Lays the counts out in two 64-pixel columns by jumping the loop index. Items 0..3
			// fill column one from y 38. Items 4..8 fill column two, then the jump from 8 to 15
			// returns to column one at y 86. From 15 the loop jumps to 20, and 20 and 21 continue
			// below it. Item 21 moves to column two at y 98, where item 22 is drawn. That is 13
			// icons, each count read from 638 + 4 * item.
			for (int item = 0; item < 23; item++) {
				// The item number doubles as the palette map, so one sprite shows each ball
				// colour.
				GameState.sprites[GameState.ballSprites[item]].setCurrentMap(item);
				GameState.sprites[GameState.ballSprites[item]].drawFrame(g, 0, iconX, rowY, 0, 0, 0);
				GameState.tmp = GameHelper.readInt(638 + (item << 2));
				GameState.numberFont.drawText(g, GameState.formatNumber(GameState.tmp), textX, rowY, 3);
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
			GameState.numberFont.drawEncodedText(g, GameState.strings[264], 64, 26, 17);
			// Three 7-byte records from offset 730: an int time, then item, world and level bytes
			// masked to 0..255. A time of 0 marks an empty slot, and the level is shown 1-based.
			int offset = 730;
			int rowY = 36;
			for (int i = 0; i < 3; i++) {
				int time = GameHelper.readInt(offset);
				int item = GameHelper.readByte(offset + 4) & 0xff;
				int world = GameHelper.readByte(offset + 5) & 0xff;
				int level = GameHelper.readByte(offset + 6) & 0xff;
				if (time == 0) {
					GameState.numberFont.drawEncodedText(g, GameState.strings[270], 18, rowY + 7, 20);
				} else {
					GameState.numberFont.drawText(g, (new StringBuffer()).append(GameState.decodeText(GameState.strings[160])).append("  ").append(GameState.formatTime(time)).toString(), 18, rowY, 20);
					GameState.numberFont.drawEncodedText(g, GameState.strings[item + 67], 18, rowY + 7, 20);
					GameState.numberFont.drawText(g, (new StringBuffer()).append(GameState.decodeText(GameState.strings[world + 62])).append(" ").append(GameState.decodeText(GameState.strings[50])).append(" ").append(level + 1).toString(), 18, rowY + 14, 20);
				}
				offset += 7;
				rowY += 25;
			}
		} else if (x == 4) {
			GameState.numberFont.drawEncodedText(g, GameState.strings[266], 64, 26, 17);
			// Five 3-byte records from offset 751: a short value and an item byte. A value of 0
			// marks an empty slot.
			int offset = 751;
			int rowY = 36;
			for (int j = 0; j < 5; j++) {
				short value = GameHelper.readShort(offset);
				int item = GameHelper.readByte(offset + 2) & 0xff;
				if (value == 0) {
					GameState.numberFont.drawText(g,
							GameState.decodeText(GameState.strings[270]),
							18, rowY + 3, 20);
				} else {
					GameState.numberFont.drawText(g,
							GameState.decodeText(GameState.strings[269]) + " " + value,
							18, rowY, 20);
					GameState.numberFont.drawEncodedText(g, GameState.strings[item + 67], 18, rowY + 7, 20);
				}
				offset += 3;
				rowY += 15;
			}
		}
	}

	/**
	 * Draws one game frame: an optional message panel, the back buffer, the actor lists, queue and
	 * fill upkeep every 20th frame, then score or event text, lives, the progress gauge or timer,
	 * the multiplier meter, and tutorial or end-of-level prompts.
	 */
	public static void drawHud(Graphics g) {
		// During scene phases 2..7, except on screen 32, actors are clipped to the top 148 rows so
		// they stay off the bottom bar.
		boolean clipHud = GameState.scenePhase > 1 && GameState.scenePhase <= 7 && GameState.currentScreen != 32;
		// While a message or the start-up panel shows, the panel is drawn below y 98 first and
		// everything after is clipped above it, so the bottom-bar clip is dropped.
		if ((GameState.messageActive || !GameState.gameReady) && !GameState.frozen) {
			g.setClip(0, 98, 128, 160);
			Actor.drawMessagePanel(g);
			g.setClip(0, 0, 128, 98);
			clipHud = false;
		}

		// The back buffer holds the static layers painted by showScreen; anchor 20 is TOP | LEFT.
		g.drawImage(GameState.backBuffer, 0, 0, 20);

		if (clipHud) {
			g.setClip(0, 0, 128, 148);
		}
		Actor.drawList(g, 1);
		Actor.drawAll(g);
		if (GameState.frameCount % 20 == 0) {

			if (GameState.scenePhase == 6 && !GameState.gameOver) {
				if (GameState.activeEffect < 0 || GameState.activeEffect == 26 || GameState.activeEffect == 3
						|| GameState.activeEffect == 4) {
					if (!GameState.colorFilter) {
						// Starting effect 26 with objectiveTarget 23 makes updateState hit every
						// ball once eventTimer has counted down its 750.
						if (GameState.powerActive
								&& GameState.remainingCounts[16] == 0 && GameState.activeEffect < 0) {
							GameState.activeEffect = 26;
							GameState.tutorialFlags |= 2;
							GameState.eventText = -1;
							GameState.pendingEvent = GameState.activeEffect;
							GameState.objectiveTarget = 23;
							GameState.objectiveCount = 1;
							GameState.eventTimer = 750;
						}
					} else {
						int next = GameState.nextColorIndex;
						// replace queued colors that are no longer on the board
						if (GameState.nextColors[next] < 9) {
							while (GameState.remainingCounts[GameState.nextColors[next]] <= 0) {
								GameState.tmp = GameState.random.nextInt();
								GameState.nextColors[next] = GameState.activeColors[(GameState.tmp < 0 ? -GameState.tmp
										: GameState.tmp) % GameState.activeColorCount];
							}
						}
						if (++next == 2)
							next = 0;
						if (GameState.nextColors[next] < 9) {
							while (GameState.remainingCounts[GameState.nextColors[next]] <= 0) {
								GameState.tmp = GameState.random.nextInt();
								GameState.nextColors[next] = GameState.activeColors[(GameState.tmp < 0 ? -GameState.tmp
										: GameState.tmp) % GameState.activeColorCount];
							}
						}
					}
				}
			}
			int total = 0;
			for (int i = 0; i < 23; i++)
				total += GameState.remainingCounts[i];

			// boardFill is the share of the path covered by balls at 42800 units each, with 4096
			// meaning full. For 20 balls on a 2140000-unit path, 856000 / 2140000 = 0.4, which
			// gives 1638. pickWeighted and rollItemBall read it.
			GameState.boardFill = (int) (((long) (total * 42800) << 24)
					/ GameState.pathEndWithoutRamps >> 12);
		}
		if (GameState.currentScreen != 32 && !GameState.frozen && GameState.currentScreen != 19) {
			if (!GameState.messageActive && GameState.gameReady) {
				GameState.titleFont.setCurrentMap(0);
				// The event text replaces the score while an effect with text is active. Its icons
				// sit either side at 64 ± min(57, width / 2 + 30), using the width left in
				// maxLineWidth by that text.
				boolean showEvent = GameState.activeEffect >= 0 && GameState.eventText >= 0;
				if (showEvent) {
					GameState.titleFont.drawEncodedText(g, GameState.strings[GameState.eventText], 64, 2, 17);
					if (GameState.eventIcon >= 0) {
						byte icon = GameState.ballSprites[GameState.eventIcon == 3 ? 15
								: 20 + GameState.eventIcon];
						GameState.tmp = 57 < (SpriteFont.maxLineWidth >> 1) + 30 ? 57
								: (SpriteFont.maxLineWidth >> 1) + 30;
						GameState.sprites[icon].drawFrame(g, 0, 64 + GameState.tmp, 2 + (SpriteFont.textHeight >> 1), 0, 0, 0);
						GameState.sprites[icon].drawFrame(g, 0, 64 - GameState.tmp, 2 + (SpriteFont.textHeight >> 1), 0, 0, 0);
					}
				} else {
					GameState.displayedScore = GameState.score;
					// Bit 9 of the clock flips every 512 ms, so while scoreBlink is positive the
					// score shows only in the half-periods when it is set.
					if (GameState.scoreBlink <= 0
							|| (System.currentTimeMillis() & 0x200L) != 0L)
						GameState.titleFont.drawText(g, GameState.formatNumber(GameState.displayedScore), 126, 2, 24);
				}
				if (!GameState.tutorialMode || GameState.tutorialStep == 70) {
					if (GameState.slideOffsets[1] < GameState.slideLimits[1]) {
						int lifeX = 97;
						// The lives bar slides vertically by slideOffsets[1] and is not drawn once
						// the offset reaches its limit.
						int lifeY = 142 + (GameState.slideOffsets[1] + 2048 >> 12);
						GameHelper.fillGradientRect(g, 89, lifeY - 5, 39, 11, -3461170, -11986090);
						// Three icons 12 pixels apart from x 97: frame 0 for the first streakCount
						// of them, frame 10 for the rest.
						for (int i = 0; i < 3; i++) {
							if (i >= GameState.streakCount)
								GameState.sprites[5].drawFrame(g, 10, lifeX, lifeY, 0, 0, 0);
							else
								GameState.sprites[5].drawFrame(g, 0, lifeX, lifeY, 0, 0, 0);
							lifeX += 12;
						}

						// With a life warning and two lit icons, the third icon (x 121, since
						// lifeX ends at 133) blinks to frame 10.
						if (GameState.lifeWarning && !GameState.gameOver
								&& (System.currentTimeMillis() & 0x200L) != 0L
								&& GameState.streakCount == 2)
							GameState.sprites[5].drawFrame(g, 10, lifeX - 12, lifeY, 0, 0, 0);
						GameState.arrowSprite.drawFrame(g, 20, 84, lifeY - 5 + 14 - 2, 0, 0, 0);
						GameHelper.drawRepeatedStrip(g, 91, lifeY - 5 - 1, 41);
					}
				}
				if (GameState.gameMode != 1) {
					Graphics hud = GameState.backGraphics;
					GameState.gaugeValue = GameState.clearedCount << 12;
					int fill = 0;
					if (!GameState.tutorialMode || GameState.tutorialStep > 4) {
						int value;
						// The gauge is min(61, 61 * cleared / clearTarget) pixels wide and stays 0
						// through tutorial step 4. With clearTarget 120 and 60 cleared, 61 *
						// 245760 / 120 = 124928, which shifts to 30.
						fill = (value = 61 * GameState.gaugeValue / GameState.clearTarget >> 12) < 61 ? value : 61;
					}
					// The HUD buffer persists between frames, so the gauge is repainted only when
					// its width changes; showScreen resets it to -1 to force a repaint.
					if (GameState.drawnGauge != fill) {
						GameState.drawnGauge = fill;
						// The empty part right of the fill is painted first, from x 33 + fill
						// across the rest of the 61 pixels.
						if (fill != 61) {
							hud.setColor(-13037768);
							hud.fillRect(fill + 33, 152, 61 - fill, 6);
						}
						if (fill > 0) {
							if (GameState.powerActive) {
								int blend = 4096 - SpriteFont.sinDegrees(GameState.gaugePulse >> 1) >> 1;
								GameHelper.fillGradientRect(hud, 33, 152, fill, 5, GameState.blendColor(-8284, -6672641, blend), GameState.blendColor(-3915322, -2034697, blend));
								GameState.gaugePulse += GameState.frameTime;
							} else if (GameState.comboFlashTimer > 0) {
								// Counts comboFlashTimer down by frameTime and turns the time
								// left, over comboFlashDuration, into the blend ratio.
								int blend = ((GameState.comboFlashTimer -= GameState.frameTime) << 12) / GameState.comboFlashDuration;
								GameHelper.fillGradientRect(hud, 33, 152, fill, 5, GameState.blendColor(-8284, -8284, blend), GameState.blendColor(-3915322, -3915322, blend));
							} else {
								GameHelper.fillGradientRect(hud, 33, 152, fill, 5, -8284, -3915322);
							}
						}
					}
				} else {
					Graphics hud = GameState.backGraphics;
					// In game mode 1 the bar shows elapsed time and the cleared count instead,
					// repainted into the back buffer only when either changes. The clip limits the
					// gradient refill to the text area.
					if (GameState.drawnTime != GameState.elapsedTime
							|| GameState.drawnProgress != GameState.clearedCount) {
						GameState.drawnTime = GameState.elapsedTime;
						GameState.drawnProgress = GameState.clearedCount;
						hud.setClip(31, 149, 71, 12);
						GameHelper.fillGradientRect(hud, 27, 148, 102, 12, -3461170, -11986090);
						hud.setClip(0, 0, 128, 160);
						String s = ":";
						GameState.titleFont.setCurrentMap(0);
						GameState.titleFont.drawText(
							hud,
							new StringBuffer()
								.append(GameState.decodeText(GameState.strings[160]))
								.append(s)
								.append(" ")
								.append(GameState.formatTime(GameState.elapsedTime))
								.toString(),
							31, 154, 6);
						GameState.sprites[GameState.ballSprites[0]].setCurrentMap(0);
						GameState.sprites[GameState.ballSprites[0]].drawFrame(hud, 0, 107, 154, 0, 0, 0);
						GameState.titleFont.drawText(hud, GameState.formatNumber(GameState.clearedCount), 100, 154, 10);
					}
				}
				int meter;
				// The meter shows multiplierLevel, or one less while a stage bonus is pending or
				// counting down, unless a new multiplier is pending.
				if (!GameState.bonusPending && GameState.stageBonusTimer <= 0 || GameState.multiplierPending) {
					meter = GameState.multiplierLevel;
				} else {
					meter = GameState.multiplierLevel - 1;
				}
				if (GameState.drawnMeter != GameState.meterValue) {
					GameHelper.drawSlidingPanel(GameState.backGraphics, 13, 157, meter, GameState.meterValue);
					GameState.drawnMeter = GameState.meterValue;
				}
				// While a multiplier is pending the prompt blinks in the half-periods when bit 9
				// of the clock is clear, with a wobble of 2 - 3 * cos(frameCount * 20) pixels.
				if (GameState.multiplierPending && !GameState.messageActive && !GameState.frozen && !GameState.gameOver
						&& GameState.currentScreen != 40 && (System.currentTimeMillis() & 0x200L) == 0L) {
					int wobble = 2 - (3 * SpriteFont.sinDegrees(90 - GameState.frameCount * 20) >> 12);
					GameState.textFont.drawEncodedText(g, GameState.strings[239], 31 - wobble + 10, 143, 36);
					GameState.arrowSprite.drawFrame(g, 8, 31 - wobble, 139, 0, 0, 0);
				}
			}
			Actor.drawList(g, 10);
			Actor.drawList(g, 9);
		}

		if (GameState.tutorialMode && GameState.tutorialStep == 12 && GameState.scenePhase == 6) {
			int bob = 3 * SpriteFont.sinDegrees(90 - (GameState.screenTime >> 1)) >> 12;
			// (turn + 1) % 2 picks the shooter whose turn it is not, and the tutorial pointer bobs
			// three pixels beside it.
			int arrowX = (GameState.shooters[(GameState.turn + 1) % 2].pos[0] + 2048 >> 12) + 6 + 1;
			int arrowY = GameState.shooters[(GameState.turn + 1) % 2].pos[1] + 2048 >> 12;
			GameState.sprites[29].drawFrame(g, 3, arrowX + bob, arrowY, 0, 0, 0);
		}

		// On screen 31, when the level is cleared and the ball chain in list 4 is empty, the end
		// message shows with a blinking second line.
		if (GameState.scenePhase == 7 && GameState.gameMode != 1 && GameState.levelCleared && Actor.lists[4] == null
				&& GameState.currentScreen == 31) {
			GameState.textFont.drawEncodedParagraph(g, GameState.strings[104], 64, 60, 3);
			if ((System.currentTimeMillis() & 0x200L) != 0L)
				GameState.textFont.drawEncodedParagraphLines(g, GameState.strings[109], 64, 120, 33,
						102);
		}
	}

	/**
	 * Paints a static layer into the back buffer for drawHud to blit. Layer 0 is the menu
	 * background, 1 the game bar with the actors of list 0, 2 a frame box and 5 the world map with
	 * its links.
	 */
	public static void showScreen(int i) {
		Graphics g = GameState.backBuffer.getGraphics();
		if (i == 0) {
			drawBackgroundImage(g, 0);
		} else if (i == 1) {
			Actor.drawList(g, 0);
			// The fresh bar covers the gauge and the meter, so the cached values are set to -1 to
			// force drawHud to repaint both.
			GameState.drawnGauge = -1;
			GameState.drawnMeter = -1;
			g.setColor(-11986090);
			// Twelve lines growing from 0 to 11 pixels wide fill a small triangle at the bar's
			// left corner, from y 137 to 148.
			for (int k = 11; k >= 0; k--) {
				g.drawLine(0, k + 137, k, k + 137);
			}
			if (GameState.gameMode != 1) {
				GameHelper.fillGradientRect(g, 0, 148, 26, 12, -11986090, -3461170);
				GameHelper.fillGradientRect(g, 27, 148, 102, 12, -3461170, -11986090);
				GameState.arrowSprite.drawFrame(g, 19, 0, 160, 0, 0, 0);
				GameState.arrowSprite.drawFrame(g, 20, 22, 160, 0, 0, 0);
				GameHelper.drawRepeatedStrip(g, 29, 147, 99);
				GameState.arrowSprite.drawFrame(g, 24, 31, 150, 0, 0, 0);
				GameState.arrowSprite.drawFrame(g, 25, 92, 150, 0, 0, 0);
				// Tiles frame 23 at x 35 and 55 (remaining 57, then 37, then 17). The clipped tile
				// at 75 stops at x 92 where frame 25 sits, covering exactly 57 pixels.
				for (int x = 35, remaining = 57; remaining > 20; remaining -= 20, x += 20) {
					GameState.arrowSprite.drawFrame(g, 23, x, 150, 0, 0, 0);
				}
				g.setClip(75, 0, 17, 160);
				GameState.arrowSprite.drawFrame(g, 23, 75, 150, 0, 0, 0);
				g.setClip(0, 0, 128, 160);
			} else {
				GameHelper.fillGradientRect(g, 0, 148, 26, 12, -11986090, -3461170);
				GameHelper.fillGradientRect(g, 27, 148, 102, 12, -3461170, -11986090);
				GameState.arrowSprite.drawFrame(g, 19, 0, 160, 0, 0, 0);
				GameState.arrowSprite.drawFrame(g, 20, 22, 160, 0, 0, 0);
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

	/**
	 * Loads and draws the background image only when id differs from the cached backgroundId. The
	 * id is stored before loading, so a failed load is not retried until another id is requested.
	 * The world map is bottom-aligned at y 145 with black bands above and below it.
	 */
	static void drawBackgroundImage(Graphics g, int id) {
		if (id == GameState.backgroundId) {
			return;
		}
		GameState.backgroundId = id;
		try {
			if (id == 0) {
				g.drawImage(Image.createImage("/menu_bg.png"), 0, 0, 0);
			}
			if (id == 1) {
				Image image = Image.createImage("/world_map.png");
				g.setColor(0);
				g.fillRect(0, 0, 128, 26);

				g.drawImage(image, 0, 145 - image.getHeight(), 0);

				g.setColor(0);
				g.fillRect(0, 145, 128, 15);
				g.setColor(0);
				g.fillRect(0, 146, 128, 1);
				Actor.drawFrameBox(g, -13, 26, 1);
			}
		} catch (Exception exception) {
		}
		// Requests a garbage collection once the decoded image is no longer referenced.
		System.gc();
	}

	/**
	 * Draws a marker on every second path point whose flags have neither bit 0x800 nor bit 2 set,
	 * rounding the fixed-point path coordinates to pixels.
	 */
	public static void drawPickups(Graphics g) {
		for (int i = 0; i < GameState.pathLength; i += 2) {
			if ((GameState.pathFlags[i] & 0x800) == 0
					&& (GameState.pathFlags[i] & 2) == 0) {

				GameState.sprites[22].drawFrame(g, 2, GameState.pathX[i] + 2048 >> 12,
						GameState.pathY[i] + 2048 >> 12, 0, 0, 0);
			}
		}
	}

	/**
	 * Throws two sparks sideways from a moving actor, one each way along the perpendicular of its
	 * velocity, and on even frames adds a smoke actor. The new actors go into list 6 ordered by
	 * height.
	 */
	public static void spawnShotSparks(Actor source) {
		SpriteFont.copyVector(GameState.vec, source.pos);
		int[] side = SpriteFont.makeVector(-source.vel[1], source.vel[0]);
		GameState.tmp = GameState.random.nextInt();
		// 245760 is 60 pixels in fixed point and 163840 is 40, so the spark speed is 60 up to just
		// under 100 pixels. Both sparks share one random animation frame, 3..8.
		int speed = (GameState.tmp < 0 ? -GameState.tmp : GameState.tmp) % 163840 + 245760;
		SpriteFont.normalizeVector(side);
		SpriteFont.scaleVector(side, speed);
		GameState.tmp = GameState.random.nextInt();
		int frame = 3 + (GameState.tmp < 0 ? -GameState.tmp : GameState.tmp) % 6;
		Actor left;
		(left = new Actor((byte) 42, GameState.vec[0], GameState.vec[1], (byte) 0, (byte) -1)).vel[0] = side[0];
		left.vel[1] = side[1];
		left.playAnim(frame, false);
		Actor right;
		(right = new Actor((byte) 42, GameState.vec[0], GameState.vec[1], (byte) 0, (byte) -1)).vel[0] = -side[0];
		right.vel[1] = -side[1];
		right.playAnim(frame, false);
		if (GameState.frameCount % 2 == 0) {
			Actor smoke = new Actor((byte) 50, source.pos[0], source.pos[1], (byte) 0, (byte) -1);
			Actor node;
			// An empty list 6 takes the smoke as its head, with the sparks appended after it.
			if ((node = Actor.lists[6]) == null) {
				Actor.lists[6] = smoke;
				Actor.addToList(left, 6, true);
				Actor.addToList(right, 6, true);
				return;
			}
			boolean inserted = false;
			while (node != null && !inserted) {
				// Goes in before the first actor of the same kind that lies lower on screen, with
				// both sparks just ahead of the smoke, which keeps that kind sorted by y.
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
		// Snaps each of the three sliding panels to its end position: 0 when sliding in, its limit
		// when sliding out. Panel 0 is the dialog panel checked by advanceMessage and panel 1 the
		// lives bar drawn by drawHud.
		for (int k = 0; k < 3; k++) {

			if (GameState.slideIn[k]) {
				GameState.slideOffsets[k] = 0;
			} else {
				GameState.slideOffsets[k] = GameState.slideLimits[k];
			}
		}
	}

	/**
	 * Handles dialog input for one frame and returns true while the dialog is still shown, that
	 * is, while panel 0 is sliding in or has not yet reached its out limit.
	 */
	public static boolean advanceMessage() {
		boolean closing = false;
		// The skip key depends on the speaker's side: mask 0x2000 for speaker 0 or a left speaker,
		// 0x4000 otherwise. It closes the dialog from any page but the last.
		if (GameState.dialogPage < GameState.listCount - 1
			&& (GameState.speaker == 0
				? (GameState.keysPressed & 0x2000) != 0
				: GameState.speakerLeft
					? (GameState.keysPressed & 0x2000) != 0
					: (GameState.keysPressed & 0x4000) != 0)) {
			closing = true;
		}
		// Any key in mask 0xc0240 turns the page, but only once panel 0 has fully slid in (offset
		// 0). Passing the last page closes the dialog.
		if ((GameState.keysPressed & 0xc0240) != 0 && GameState.slideOffsets[0] == 0) {
			if (++GameState.dialogPage == GameState.listCount) {
				closing = true;
			} else {
				// Entry 0 of each triple is the text start and entry 2 the text end.
				GameState.textStart =
					GameState.listItems[3 * GameState.dialogPage];
				GameState.textEnd = GameState.listItems[3 * GameState.dialogPage + 2];
				// listItems holds triples of text, side and image. A side above 12 keeps the
				// current side; a change of side flips speakerLeft.
				GameState.tmp =
					GameState.listItems[3 * GameState.dialogPage + 1] > 12 ? GameState.speaker
						: GameState.listItems[3 * GameState.dialogPage + 1];
				if (GameState.speaker != GameState.tmp) {
					GameState.speaker = GameState.tmp;
					GameState.speakerLeft = !GameState.speakerLeft;
				}
			}
		}

		// Closing jumps to the last page and starts the slide-out. Before the game is ready it
		// returns false at once instead.
		if (closing) {
			GameState.dialogPage = GameState.listCount - 1;
			if (!GameState.gameReady) {
				return false;
			}
			GameState.slideIn[0] = false;
		}
		return GameState.slideIn[0]
			|| !(GameState.slideOffsets[0] == GameState.slideLimits[0]);
	}

	/**
	 * Shows a tip message only in scene phase 6 and only the first time, keeping one bit per tip
	 * in two 32-bit words mirrored at save offsets 29 and 33. Returns true when the tip is shown
	 * now. Tip 5, for example, uses bit 0x20 of the first word.
	 */
	public static boolean showTipOnce(int tipId, int textId) {
		if (GameState.scenePhase == 6) {
			if (tipId < 31) {
				if ((GameState.shownTips & 1 << tipId) == 0) {
					// The stored word is OR-ed with the memory copy, so a saved tip bit is
					// never cleared.
					GameHelper.writeInt(29, (GameState.shownTips |= 1 << tipId)
							| GameHelper.readInt(29));

					GameHelper.showEncodedMessage(GameState.strings[textId], GameState.theme, true);
					// Effect 29 holds the game until the message closes; updateState then ends it.
					GameState.activeEffect = 29;
					GameState.eventText = -1;
					GameState.lastTip = tipId;
					return true;
				}
			} else {
				// Indices from 32 up map onto the second tip word, and lastTip
				// keeps the unshifted tipId.
				tipId -= 32;
				if ((GameState.shownTipsHigh & 1 << tipId) == 0) {
					GameHelper.writeInt(33, (GameState.shownTipsHigh |= 1 << tipId)
							| GameHelper.readInt(33));

					GameHelper.showEncodedMessage(GameState.strings[textId], GameState.theme, true);
					GameState.activeEffect = 29;
					GameState.eventText = -1;
					GameState.lastTip = tipId + 32;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Maps worlds 1..8 in game mode 0 to scoreSlot (world - 1) * 8 + level, so world 2 level 3
	 * gives 11. Any other case stores -1.
	 */
	public static void setSelection(int world, int level) {
		if (GameState.gameMode == 0 && world > 0 && world <= 8) {
			GameState.scoreSlot = (world - 1 << 3) + level;
		} else {
			GameState.scoreSlot = -1;
		}
	}

	public static void endLevel(boolean won) {
		// gameOver guards the whole method, so the end of a level is processed once.
		if (!GameState.gameOver) {
			// Resets the timers and the shot count, and sets updateDelay to 0 on every actor of
			// list 7 that sits on the path.
			GameHelper.resetTimers(true);
			GameState.shotCount = 0;
			for (Actor sprite = Actor.lists[7]; sprite != null; sprite = sprite.next) {
				if (sprite.pathPos >= 0) {
					sprite.updateDelay = 0;
				}
			}

			GameState.gameOver = true;
			GameState.levelWon = won;
			// When the level is lost, save counter 78 is incremented and progress is saved
			// immediately, skipping the unlocks below.
			if (!won) {
				GameHelper.getPathPoint(GameState.pathEnd, GameState.vec);
				GameState.tmp = GameHelper.readInt(78);
				GameHelper.writeInt(78, GameState.tmp + 1);
				GameHelper.saveRecordStore(true);
				return;
			}
			// A win in game mode 0 updates and saves progress only while currentWorld is 0. In
			// mode 2 it counts a finished round, which pickRandomLevel receives as its round
			// number.
			if (GameState.gameMode == 0) {
				if (GameState.currentWorld == 0) {
					GameHelper.updateProgress();
					GameHelper.saveRecordStore(true);
				}
			} else if (GameState.gameMode == 2) {
				GameState.endurance++;
			}
			// A pending multiplier pays out at level end with a bonus actor worth 5000 *
			// (multiplierLevel + 1): 15000 at level 2.
			if (GameState.multiplierPending) {
				Actor.create(53248, 573440, 148, 0, 1);
				Actor bonus;
				(bonus = new Actor((byte) 24, 53248, 745472, (byte) 7)).informed = 1;
				bonus.referencePos = 0;
				bonus.pathPos = -1;
				bonus.offset = 5000 * (1 + GameState.multiplierLevel);
			}
		}
	}

	/**
	 * Picks where to go after the results screen, then switches through screen 3. Mode 0 goes to
	 * the next stage (screen 30, load mode 1) when one remains, otherwise to the world menu
	 * (screen 16) with the world preselected. Mode 2 loads a random unplayed level and mode 1
	 * returns to screen 10.
	 */
	public static void finishResults() {
		if (GameState.gameMode == 0) {
			GameState.selectedWorld = GameState.currentWorld;
			GameState.selectedLevel = (GameState.stage + 1);
			// World 0 allows only two stages. With 7 stages, finishing stage index 6 gives
			// selectedLevel 7, which is not below 7, so the world menu follows.
			if (GameState.selectedLevel < GameState.worldStageCounts[GameState.selectedWorld]
					&& (GameState.currentWorld != 0 || GameState.selectedLevel < 2)) {
				GameState.nextLoadMode = 1;
				GameState.nextScreen = 30;
			} else {
				GameState.menuSelections[6] = GameState.currentWorld;
				GameState.nextScreen = 16;
				GameState.nextLoadMode = 0;
			}
		} else if (GameState.gameMode == 2) {
			GameState.tmp = pickRandomLevel(GameState.endurance);
			// Unpacks pickRandomLevel's result: world + 1 in the low byte and the level from bit
			// 16 up.
			GameState.selectedWorld = GameState.tmp & 0xff;
			GameState.selectedLevel = GameState.tmp >> 16;
			GameState.nextLoadMode = 1;
			GameState.nextScreen = 30;
		} else if (GameState.gameMode == 1) {
			GameState.nextScreen = 10;
			GameState.nextLoadMode = 0;
		}

		GameHelper.setScreen(3);
	}

	public static int pickRandomLevel(int round) {
		// 4 worlds by 7 levels makes 28 levels. The set resets every 28 rounds, so no level
		// repeats within a set, and round 0 creates it.
		if (round % 28 == 0) {
			GameState.drawnLevels = null;
			GameState.drawnLevels = new int[7];
		}
		// Counts the world and level pairs not yet drawn in this set, seven levels by four worlds.
		int remaining = 0;
		for (int level = 0; level < 7; level++)
			remaining += 4 - GameState.countBits(GameState.drawnLevels[level]);

		GameState.tmp = GameState.random.nextInt();
		// Draws the pick-th undrawn pair in level-major order. On a fresh set, pick 9 passes the
		// four worlds of levels 0 and 1, then level 2 world 0, and lands on level 2 world 1.
		int pick = ((GameState.tmp < 0 ? -GameState.tmp : GameState.tmp) % remaining);
		int n = 0;
		for (int level = 0; level < 7; level++) {
			for (int world = 0; world < 4; world++) {
				if ((GameState.drawnLevels[level] & 1 << world) != 0) {
					continue;
				}
				if (n == pick) {
					GameState.drawnLevels[level] |= 1 << world;
					// Packs world + 1 in the low bits and the level in bits from 16 up. Level 2,
					// world 3 gives 4 | 131072.
					return world + 1 | level << 16;
				}
				n++;
			}

		}

		return 0;
	}

	/**
	 * Truncates the key to a signed byte and returns false for the fourteen listed codes and true
	 * for any other.
	 */
	static boolean isAllowedKey(int key) {
		byte code = (byte) key;
		return code != 102 && code != 104 && code != 113 && code != 114 && code != -54 && code != -51
				&& code != 105 && code != 108 && code != 109 && code != 110 && code != -56 && code != -52
				&& code != -50 && code != 101;
	}

	/**
	 * Recomputes the difficulty for the current mode. A progress ratio (4096 = all) interpolates
	 * seven parameters between the start and end curves of profileIndex. The clear target, par
	 * time, multiplier level, item thresholds and world rewards are then derived from them.
	 */
	public static void recomputeStats() {
		int numerator = 0;
		int denominator = 0;
		if (GameState.gameMode == 0) {

			for (int k = 1; k < GameState.worldStageCounts.length; k++) {
				byte maxChances = GameState.worldStageCounts[k];
				// A world's progress is its full stage count once finished, otherwise the number
				// of bits set in save byte 16 + k.
				int chancesLeft = GameState.countBits(GameHelper.readByte(k + 16) & 0xff);
				int levelStat = (GameHelper.isWorldFinished(k)) ? (int) maxChances : chancesLeft;
				denominator += maxChances;
				numerator += levelStat;
			}
		} else if (GameState.gameMode == 1) {
			numerator = 0;
			denominator = 1;
		} else if (GameState.gameMode == 2) {
			numerator = GameState.endurance;
			denominator = 64;
		}

		// Mode 1 keeps the ratio 0 by using denominator 1. Mode 2 scales endurance rounds over 64.
		int ratio = (numerator << 12) / denominator;
		for (int k = 0; k < 7; k++) {
			int start = GameState.difficultyCurves[2 * GameState.profileIndex][k];
			int end = GameState.difficultyCurves[2 * GameState.profileIndex + 1][k];
			// Linear interpolation: with ratio 2048 (half), start 100 and end 200 give 100 + 50 =
			// 150.
			GameState.difficultyParams[k] =
				start - (int) ((long) (start - end) * ratio >> 12);
		}

		GameState.maxSpeed = GameState.difficultyParams[2];
		if (!GameState.tutorialMode) {
			// The clear target rounds parameter 0 to an integer. Mode 2 halves it, and world 1 in
			// mode 0 (profile other than 3) halves it on stage 0 and takes three quarters on stage
			// 1.
			GameState.clearTarget = GameState.difficultyParams[0] + 2048 >> 12;
			if (GameState.gameMode == 2)
				GameState.clearTarget = (GameState.clearTarget << 11) + 2048 >> 12;
			else if (GameState.gameMode == 0 && GameState.profileIndex != 3
					&& GameState.currentWorld == 1) {
				if (GameState.stage == 0)
					GameState.clearTarget >>= 1;
				else if (GameState.stage == 1)
					GameState.clearTarget -= GameState.clearTarget >> 2;
			}
		} else if (GameState.stage == 2) {
			GameState.clearTarget = 1000;
		} else {
			GameState.clearTarget = 25;
		}
		// Par time is 60 s plus 0.5 s per ball, rounded to the nearest 5 s: a target of 45 gives
		// 82500, which rounds to 85000.
		GameState.parTime = 60000 + GameState.clearTarget * 500;
		GameState.parTime = 5000 * ((GameState.parTime + 2500) / 5000);
		// Each multiplier level needs clearTarget * 1024 progress points, so the current level
		// follows by division.
		GameState.progressPerLevel = GameState.clearTarget << 10;
		GameState.multiplierLevel = GameState.progressPoints / GameState.progressPerLevel;
		int sum = 0;
		for (int l = 0; l < 3; l++) {
			sum += GameState.itemWeights[GameState.theme - 1][l];
			// The thresholds are cumulative weights for the three items, which rollItemBall picks
			// from.
			GameState.itemThresholds[l] = sum;
		}

		// Once the fourth item of each of the first three groups is unlocked in save word 25,
		// rewards come from the slots stored in save bytes 41..43. Otherwise each group rewards
		// its last unlocked item.
		if (((GameState.tmp = GameHelper.readInt(25)) & 1 << GameState.unlockIds[0][3]) != 0
				&& (GameState.tmp & 1 << GameState.unlockIds[1][3]) != 0
				&& (GameState.tmp & 1 << GameState.unlockIds[2][3]) != 0) {
			for (int i = 0; i < 3; i++) {
				GameState.tmp = GameHelper.readByte(i + 41);
				GameState.worldRewards[i] = GameState.unlockIds[i][GameState.tmp];
			}

		} else {
			for (int i = 0; i < 3; i++)
				GameState.worldRewards[i] = pickItem(i, false, false);

		}
	}

	/**
	 * Grows each difficulty parameter from its start value by slope * clearedCount / 64: a slope
	 * of 128 with 10 cleared adds 20. The colour count follows parameter 3, rounded and capped at
	 * 7.
	 */
	public static void rampDifficulty() {
		for (int k = 0; k < 7; k++) {
			int base = GameState.difficultyCurves[2 * GameState.profileIndex][k];
			int delta = GameState.curveSlopes[k];
			GameState.difficultyParams[k] = base + (delta * GameState.clearedCount >> 6);
		}

		GameState.maxSpeed = GameState.difficultyParams[2];
		GameState.activeColorCount = 7 < (GameState.difficultyParams[3] + 2048 >> 12) ? 7 : (GameState.difficultyParams[3] + 2048 >> 12);
	}

	/**
	 * Sets how many entries of activeColors are in play and refills both queue slots from them.
	 */
	public static void setColorCount(int colorCount) {
		GameState.activeColorCount = colorCount;
		for (int l = 0; l < 2; l++) {
			GameState.tmp = GameState.random.nextInt();
			GameState.nextColors[l] = GameState.activeColors[(GameState.tmp < 0 ? -GameState.tmp : GameState.tmp) % GameState.activeColorCount];
		}
	}

	public static void pushNextColor(int color) {
		// A two-slot ring. A pushed value goes into the slot before the current index, so
		// peekNextColor(0) returns it first.
		if (--GameState.nextColorIndex < 0) {
			GameState.nextColorIndex = 1;
		}
		GameState.nextColors[GameState.nextColorIndex] = color;
	}

	/**
	 * Offset 0 returns the current slot and offset 1 the other one; with index 1 and offset 1 the
	 * result comes from slot 0. Tutorial step 3 always returns activeColors[1].
	 */
	public static int peekNextColor(int offset) {
		if (GameState.tutorialMode && GameState.tutorialStep == 3) {
			return GameState.activeColors[1];
		}
		GameState.tmp = (GameState.nextColorIndex + offset) % 2;
		return GameState.nextColors[GameState.tmp];
	}

	/**
	 * Hands out colours in runs. When a run is used up it picks a new colour different from the
	 * last one (unless only one colour is active) and a run length weighted by board fill. Each
	 * call returns the run's colour once and shortens the run by one.
	 */
	public static int pickWeighted() {
		if (GameState.runLength == 0) {
			int previous = GameState.lastColor;
			if (GameState.activeColorCount == 1) {
				previous = -1;
			}
			for (GameState.lastColor = previous; GameState.lastColor == previous;) {
				GameState.tmp = GameState.random.nextInt();
				GameState.lastColor = GameState.activeColors[(GameState.tmp < 0 ? -GameState.tmp : GameState.tmp) % GameState.activeColorCount];
			}

			// Fill saturates at 2662 (0.65 of the path). A fill of 1331 gives level 2048, halfway
			// from the start weights to the end weights.
			int level = GameState.boardFill > 2662 ? 4096
				: (int) (((long) GameState.boardFill << 24) / 2662L >> 12);
			// The cumulative weight table is rebuilt only when the level changes, and stops at the
			// first weight that comes out as 0.
			if (GameState.weightLevel != level) {
				GameState.weightLevel = level;
				int sum = 0;
				GameState.weightCount = 0;
				String s = "{ ";
				for (int i = 0; i < GameState.weightTableSize; i++) {
					int weight;
					if ((weight = GameState.weightsStart[i] - ((GameState.weightsStart[i] - GameState.weightsEnd[i])
							* level + 2048 >> 12)) == 0) {
						break;
					}
					sum += weight;
					GameState.weightSums[i] = sum;
					s = (new StringBuffer()).append(s).append(weight).append(", ").toString();
					GameState.weightCount++;
				}
			}
			GameState.tmp = GameState.random.nextInt();
			// Rolls below the total weight and takes the first cumulative sum at or above the
			// roll: with weights 3, 2, 1 the sums are 3, 5, 6, and a roll of 4 gives a run of 2.
			GameState.tmp = (GameState.tmp < 0 ? -GameState.tmp : GameState.tmp) % GameState.weightSums[GameState.weightCount - 1];
			for (int i = 0; i < GameState.weightCount; i++) {
				if (GameState.tmp <= GameState.weightSums[i]) {
					GameState.runLength = i + 1;
					break;
				}
			}
		}
		GameState.runLength--;
		return GameState.lastColor;
	}

	/**
	 * May turn a newly made ball into an item ball (colours 20..22). Each item sets a cooldown
	 * that skips the next four calls, and only an item colour absent from the board can be chosen.
	 */
	public static void rollItemBall(Actor ball) {
		if (GameState.itemCooldown > 0) {
			GameState.itemCooldown--;
			return;
		}
		boolean missingItem = false;
		boolean anyItem = false;
		for (int i = 0; i < 3; i++)
			if (GameState.remainingCounts[i + 20] == 0)
				missingItem = true;
			else
				anyItem = true;

		// The item is forced when none is on the board in state 5, bit 0 of the second tip
		// word is clear and the board is over 614/4096 full (about 15%).
		boolean forceItem = !anyItem
			&& GameState.scenePhase == 5
			&& (GameState.shownTipsHigh & 1) == 0
			&& GameState.boardFill > 614;
		if (missingItem) {
			int roll = GameState.tmp = ((GameState.tmp = GameState.random.nextInt()) < 0 ? -GameState.tmp : GameState.tmp) % 4096;
			int chance;
			if (GameState.tutorialMode && (GameState.tutorialStep == 70 || GameState.tutorialStep == 80)) {
				chance = 4096;
			} else {
				int max = GameState.difficultyParams[6];
				// The chance runs from a third of parameter 6 (1351 / 4096) on an empty board up
				// to the full value when full. With parameter 400 and fill 2048: minimum 131, plus
				// 269 * 0.5 = 134, so 265 in 4096.
				int min = (int) (max * 1351L >> 12);
				chance = min + (int) ((long) (max - min) * GameState.boardFill >> 12);
			}
			if (roll < chance || forceItem) {
				int item = -1;
				// Rerolls by the cumulative item weights until the chosen item has no ball on the
				// board.
				while (item < 0 || GameState.remainingCounts[item + 20] != 0) {
					GameState.tmp = GameState.random.nextInt();
					GameState.tmp = (GameState.tmp < 0 ? -GameState.tmp
							: GameState.tmp)
							% GameState.itemThresholds[2];
					for (int i = 0; i < 3; i++) {
						if (GameState.tmp < GameState.itemThresholds[i]) {
							item = i;
							break;
						}
					}
				}

				ball.informed = item + 20;
				ball.playAnim(0, true);
				GameState.itemCooldown = 4;
				// Counts the new item ball, which also keeps the next rolls from choosing this
				// item while it is on the board.
				GameState.remainingCounts[ball.informed]++;
				return;
			}
		}
	}

	/**
	 * Repacks the joined run behind head so its free balls sit exactly one spacing apart. It
	 * pushes a ball on past any overlap found by findSegment, keeps the gaps around linked balls,
	 * and refreshes each ball's path flags from the path points at both its ends.
	 */
	public static void onChainJoin(Actor head) {
		if (head.referencePos != 1)
			return;
		int previousOld = head.pathPos;
		int previousNew = head.pathPos;

		// Balls with flag 8 are positioned from their owner and are not moved here, but they still
		// get their flags refreshed below.
		for (Actor ball = head.next; ball != null; ball = ball.next) {
			if ((ball.flags & 8) == 0) {
				int oldPos = ball.pathPos;
				// Consecutive moving balls sit 42800 path units apart; the same spacing is used by
				// attachEntity and by the board fill ratio.
				int newPos = previousNew + 42800;
				ball.pathPos = newPos;
				int gap = 0;
				Actor target = null;
				// For a ball carrying a link (flag 4), the gap to the linked ball is measured from
				// the old positions. Adding it to previousNew keeps the following ball that far
				// back as well.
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
			ball.flags &= ~0x6002;
			if ((ball.flags & 8) != 0) {
				GameState.tmp = ball.owner.pathPos + (21400 * SpriteFont.sinDegrees(ball.owner.offset + 2048 >> 12) >> 11);
			} else {
				GameState.tmp = ball.pathPos;
			}
			// The path index is sampled at both ends of the ball (half a spacing, 21400, each side)
			// around either the linked ball's swinging position or the ball's own path position.
			int first = GameState.tmp - 21400 >> 14;
			int second = GameState.tmp + 21400 >> 14;
			if (first >= 0 && first < GameState.pathFlags.length && second >= 0
					&& second < GameState.pathFlags.length) {
				ball.flags |= GameState.pathFlags[first] & GameState.pathFlags[second] & 0x6002;
			}
			// The walk stops at the first ball that is not joined to the one ahead (referencePos 1),
			// so only the contiguous joined run behind head gets repositioned.
			if (ball.referencePos != 1)
				break;
		}

	}

	/**
	 * Turns a ball linked to an anchor into a regular chain ball: clears the link flags (4 on the
	 * anchor, 8 on the ball), sets flag 0x10, places it one spacing from a neighbour, and repacks
	 * the run behind it.
	 */
	public static void attachEntity(Actor anchor, Actor ball) {
		anchor.flags &= ~4;
		ball.flags &= ~8;
		ball.flags |= 0x10;
		// The order matters: the ball is detached from its link before placement, so onChainJoin
		// treats it as a regular chain ball.
		ball.owner = null;
		int direction = 1;
		// A ball right after the anchor goes one spacing behind it, and a ball after a joined free
		// predecessor goes behind that one. Otherwise it goes one spacing ahead of the anchor, and
		// with anchor flag 0x8000 any overlap pushes it back instead of forward.
		if (anchor.next == ball) {
			ball.pathPos = anchor.pathPos + 42800;
		} else if (ball.prev != null && ball.prev.referencePos == 1
				&& (ball.prev.flags & 8) == 0) {
			ball.pathPos = ball.prev.pathPos + 42800;
		} else {
			ball.pathPos = anchor.pathPos - 42800;
			if ((anchor.flags & 0x8000) != 0)
				direction = -1;
		}
		int overlap;
		if ((overlap = GameHelper.findSegment(ball.pathPos, 0)) > 0)
			ball.pathPos += direction * overlap;
		onChainJoin(ball);
		GameHelper.getPathPoint(ball.pathPos, ball.pos);
	}

	/**
	 * Counts the same-coloured balls joined to ball in both directions and stores the first and
	 * last of them in ends. referencePos 1 joins a ball to its next one. In A A B B B A, fully
	 * joined, the middle B gives 3 with ends on the two outer Bs. A null ball returns 0 and leaves
	 * ends as they were.
	 */
	public static int findRun(Actor ball, Actor[] ends) {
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

		other = ball.prev != null && ball.prev.referencePos == 1 ? ball.prev : null;
		for (; other != null && other.informed == ball.informed; other = other.prev != null
				&& other.prev.referencePos == 1 ? other.prev : null) {
			count++;
			ends[0] = other;
		}

		return count;
	}

	/**
	 * Colour 12 matches either side: the ball briefly takes its next neighbour's colour to measure
	 * the run after it, then its previous neighbour's for the run before it. The ball is counted
	 * twice, so one is subtracted. R R 12 G G G gives 4 + 3 - 1 = 6, and the colour 12 is then
	 * restored.
	 */
	public static int collectChainPair(Actor ball, Actor[] ends) {
		ends[0] = ball;
		ends[1] = ball;
		Actor[] after = new Actor[2];
		Actor[] before = new Actor[2];
		int count;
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
			count = afterCount + beforeCount - 1;
			ends[0] = before[0];
			ends[1] = after[1];
		} else {
			count = findRun(ball, ends);
		}
		return count;
	}

	/**
	 * Removes the run around ball if it is long enough, scores it, spawns bursts and popups, and
	 * starts power effects. Returns false, clearing ball.vel[1], when the run is too short and
	 * neither colour 12 nor flag forces the removal.
	 */
	public static boolean tryMergeChain(Actor ball, boolean flag) {
		if (GameState.gameOver)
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

		if (count < GameState.matchCount && ball.informed != 12 && !flag) {
			ball.vel[1] = 0;
			return false;
		}
		boolean atHead = first == Actor.lists[4];
		// Links to an owner outside the run are cut at both ends before removal, and balls linked
		// to a run end are turned into chain balls, so no removed ball stays referenced.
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
		// Cutting the join before the run splits the chain. When the balls on both sides share a
		// colour, the earlier one carries combo + 1 so a follow-up match scores as a combo.
		if (first.prev != null) {
			first.prev.referencePos = 0;
			if (last.next != null && last.next.informed == first.prev.informed) {
				first.prev.vel[1] = combo + 1 << 24 | chain & 0xffff;
			}
		}
		int color = first.informed == 12 ? last.informed : first.informed;
		int removed = 0;
		boolean split = false;
		int endPos = last.pathPos;
		Actor end = last.next;
		for (Actor s = first; s != end;) {
			Actor burst;
			(burst = new Actor((byte) 20, s.pos[0], s.pos[1], (byte) 5)).playAnim(0, false);
			burst.flags = s.flags;
			burst.vel[1] = combo << 24 | chain;
			removed++;
			// A colour 12 ball inside a run whose ends are not colour 12 closes a scoring group:
			// the balls so far score under the first colour, and counting restarts from 1 under
			// the last colour.
			if (s.informed == 12 && first.informed != 12 && last.informed != 12) {

				GameHelper.addScore(color, removed, 0, combo, chain);
				removed = 1;
				color = last.informed;
				split = true;
			}

			// Balls flagged 0x2000000 explode instead of being unlinked, and removing one also
			// clears the life warning.
			if ((s.flags & 0x2000000) != 0) {
				GameState.lifeWarningTimer = 5000;
				GameState.lifeWarning = false;
				s = s.explode(-1, 0);
			} else {
				s = Actor.removeFromList(s, 4);
			}
		}

		GameHelper.playSound(21 + (4 < combo ? 4 : combo));

		// While multiplier shots last, each removal raises the multiplier and that value replaces
		// the combo for scoring.
		if (GameState.multiplierShots > 0) {
			combo = ++GameState.multiplier;
		}

		GameHelper.addScore(color, removed, 0, combo, chain);
		if (removed >= 5 && combo == 0) {
			// The popup sprite grows with group size. Removing 11 balls gives (11 - 5) / 3 = 2, so
			// sprite 129; the index is capped at 132.
			GameState.tmp = (removed - 5) / 3;
			Actor.create(ball.pos[0], ball.pos[1],
					127 + (GameState.tmp < 5 ? GameState.tmp : 5), 0, 3);
		} else if (combo > 0) {
			Actor.create(first.pos[0], first.pos[1],
					119 + (combo < 7 ? combo : 7), 0, 3);
		}

		if (GameHelper.checkGameOver())
			GameState.lastPos = endPos;
		if (GameState.powerActive && atHead && end != null) {
			// With the power active and the removal at the head, slowTime is half the distance
			// from the new head back to the removed run, divided by maxSpeed in fixed point and
			// capped at 5000.
			GameState.slowTime = (int) (((long) (Actor.lists[4].pathPos - last.pathPos >> 1) << 24)
				/ GameState.maxSpeed >> 12);
			if (GameState.slowTime > 5000L)
				GameState.slowTime = 5000L;
		}
		if (GameState.powerActive && !GameState.gameOver) {
			GameState.activeEffect = 26;
			GameState.tutorialFlags |= 2;
			GameState.eventText = -1;
			GameState.pendingEvent = GameState.activeEffect;
			if (split) {
				// A split removal packs both colours, the first in the high 16 bits, for
				// updateState's effect 26. eventTimer 1 makes it fire on the next call.
				GameState.objectiveTarget = first.informed << 16
					| last.informed;
				GameState.objectiveCount = 2;
			} else {
				GameState.objectiveTarget = color;
				GameState.objectiveCount = 1;
			}
			GameState.eventTimer = 1;
		}
		return true;
	}

	/**
	 * Advances the active effect for one frame, promoting pendingEvent when nothing is active.
	 * tutorialFlags is cleared at the end, so an effect that waits on a bit ends unless that bit
	 * is set again before the next call.
	 */
	public static void updateState() {
		if (GameState.activeEffect < 0) {
			if (GameState.pendingEvent < 0) {
				return;
			}

			GameState.activeEffect = GameState.pendingEvent;
		}
		// A boss event displaced by another effect is dropped, and a pending multiplier with its
		// actor is spawned in its place.
		if (GameState.bossEvent > 0 && GameState.bossEvent != GameState.activeEffect) {
			GameState.bossEvent = -1;
			GameState.multiplierPending = true;
			GameState.bossDistance = 0;
			new Actor((byte) 18, 53248, 573440, (byte) 10);
		}
		if (GameState.activeEffect == 4) {
			// Recolouring runs once per recolorTarget: each ball of colour recolorFrom gets an
			// effect actor carrying the new colour. Setting bit 1 keeps effect 4 alive through
			// this call's check.
			if ((GameState.tutorialFlags & 8) == 0 && GameState.recolorTarget >= 0) {
				int from = GameState.recolorFrom;
				int to = GameState.recolorTo;
				for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next)
					if (ball.informed == from) {
						Actor effect;
						(effect = new Actor((byte) 13, ball.pos[0], ball.pos[1], (byte) 8)).informed = to;
						effect.owner = ball;
						effect.flags = ball.flags;
					}

				GameState.tutorialFlags |= 1;
				GameState.recolorTarget = -1;
			}
			if ((GameState.tutorialFlags & 9) == 0)
				GameState.activeEffect = -1;
		} else if (GameState.activeEffect == 3) {
			if ((GameState.tutorialFlags & 0x1000) == 0)
				GameState.activeEffect = -1;
		} else if (GameState.activeEffect == 11) {
			if ((GameState.tutorialFlags & 1) == 0) {
				GameState.activeEffect = -1;
				GameState.eventSlot = -1;
			}
		} else if (GameState.activeEffect == 7) {
			if ((GameState.tutorialFlags & 0x400) == 0)
				GameState.activeEffect = -1;
		} else if (GameState.activeEffect == 26) {
			// eventTimer counts down by frameTime. When it runs out, each ball of the objective
			// colours (or every ball for 23) gets an effect actor, and removedCount grows by one
			// per ball.
			if (GameState.eventTimer > 0) {
				if ((GameState.eventTimer -= GameState.frameTime) <= 0) {
					GameState.eventRunning = false;
					GameState.eventTimer = 0;
					Actor ball = Actor.lists[4];
					int delay = 0;
					int color = GameState.objectiveTarget & 0xffff;
					int otherColor = GameState.objectiveTarget >> 16;
					for (; ball != null; ball = ball.next)
						if (color == 23 || ((ball.informed == color || GameState.objectiveCount == 2
								&& ball.informed == otherColor))
								&& (ball.flags & 0x2000000) == 0) {
							Actor effect;
							(effect = new Actor((byte) 15, ball.pos[0], ball.pos[1], (byte) 8)).owner = ball;
							effect.flags = ball.flags;
							// Objective 23 pays bonuses: 1500 for flagged specials, 1700 for
							// colour 14 and 1000 for colours 20 and above. Each comes with a score
							// popup and a bonus actor worth 15000, 17000 or 10000.
							if (color == 23) {
								effect.informed = 0;
								GameState.tmp = 0;
								if ((ball.flags & 0x2000000) != 0) {
									GameState.tmp = 1500;
									GameState.specialCount++;
								} else if (ball.informed == 14)
									GameState.tmp = 1700;
								else if (ball.informed >= 20) {
									GameState.tmp = 1000;
									switch (ball.informed) {
									case 20:
										GameState.specialCount++;
										break;

									case 21:
										GameState.specialCount++;
										break;

									case 22:
										GameState.specialCount++;
										break;
									}
								}
								if (GameState.tmp != 0) {
									GameState.score += GameState.tmp;
									Actor.create(ball.pos[0],
											ball.pos[1] - 40960, 133,
											GameState.tmp, 1);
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
								// Other objectives stagger the effects by 225 per matching ball
								// along the chain.
								effect.informed = delay;
								delay += 225;
							}
							GameState.removedCount++;
						}

				}
			} else if ((GameState.tutorialFlags & 2) == 0) {
				GameState.activeEffect = -1;
				GameState.pendingEvent = -1;
			}
		} else if (GameState.activeEffect == 13) {
			if ((GameState.tutorialFlags & 1) == 0)
				GameState.activeEffect = -1;
		} else if (GameState.activeEffect == 8) {
			if ((GameState.tutorialFlags & 0x2000) == 0) {
				GameState.activeEffect = -1;
				GameState.extraBalls += 2;
			}
		} else if (GameState.activeEffect == 28) {
			GameState.shooterState = 0;
			// Spawns a scatter burst at most every 50 ms, 20 in all. On theme 4 the first burst
			// also starts the boss with distance 64200 + 21400 * multiplierLevel: at level 1 that
			// is 85600 and speed (2739200 / 1000) << 5 = 87648.
			if ((GameState.lastBurstTime == -1L || System.currentTimeMillis()
					- GameState.lastBurstTime > 50L)
					&& GameState.burstCount < 20) {
				GameState.lastBurstTime = System.currentTimeMillis();
				Actor
						.spawnScatter(GameState.shooters[GameState.playerIndex].pos[0],
								GameState.shooters[GameState.playerIndex].pos[1], 614400,
								0, 360, 1064960, 100, 0);
				if (GameState.burstCount == 0 && GameState.theme == 4) {
					new Actor((byte) 37, 0, (byte) 8);
					GameState.bossPhase = 0;
					GameState.bossTarget = GameState.shooterX;
					GameState.bossDistance = 64200 + GameState.multiplierLevel * 21400;
					GameState.bossStart = 0;
					GameState.bossSpeed = (GameState.bossDistance << 5) / 1000 << 5;
				}
				GameState.burstCount++;
			}
			// burstsDone, which this method only resets, ends the sequence at 20 by raising the
			// multiplier level and applying the theme's one-time bonus. Its flags are cleared
			// again by resetItemState.
			if (GameState.burstsDone >= 20) {
				GameState.burstCount = 0;
				GameState.burstsDone = 0;
				GameState.lastBurstTime = -1L;
				GameState.activeEffect = -1;
				GameState.bossEvent = -1;
				GameState.stageAdvanced = true;
				GameState.multiplierPending = false;
				GameState.multiplierLevel++;
				GameState.stageBonusTimer = ++GameState.progressPoints;
				GameState.stageMark = GameState.progressPoints;
				GameState.stageBonus = 0;
				switch (GameState.theme) {
				case 1:
					if (GameState.effectState == 0) {
						GameState.effectState = 1;
						GameState.effectDone = false;
						applyItem(19, 0, 0);
					}
					break;

				case 2:
					if (!GameState.speedUsed) {
						GameState.speedUsed = true;
						GameState.tmp = 3 * GameState.progressPerLevel / 8000;
						applyItem(20, 0, 0);
					}
					break;

				case 3:
					if (!GameState.slowUsed) {
						GameState.slowUsed = true;
						applyItem(21, 0, 0);
						GameState.slowdownTime = 150;
					}
					break;

				case 4:
					if (!GameState.itemGranted) {
						showTipOnce(25, 218);
						GameState.itemGranted = true;
						GameState.bossTarget = GameState.shooterX;
						GameState.bossDistance = 0;
						GameState.bossStart = 64200 + (GameState.multiplierLevel - 1) * 21400;
						GameState.bossSpeed = (GameState.bossStart << 5) / 700 << 5;
					}
					break;
				}
			}
		} else if (GameState.activeEffect == 27) {
			if (GameState.stageBonusTimer <= 0 && (GameState.tutorialFlags & 0x20) == 0) {
				GameState.effectState = 0;
				GameState.activeEffect = -1;
			}
		} else if (GameState.activeEffect == 16) {
			Actor target = null;
			GameState.markTimer -= GameState.frameTime;
			GameState.markSpawnTimer -= GameState.frameTime;
			// Every markTimer interval it marks one random ball not of colours 18, 19 or 14 with
			// flag 0x1000000 and adds a mark actor to list 8. When the pick is already marked, the
			// timer stays negative and it tries again next call.
			if (GameState.markTimer < 0) {
				int eligible = 0;
				for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next) {
					if (ball.informed == 18 || ball.informed == 19 || ball.informed == 14) {
						continue;
					}
					eligible++;
				}
				if (eligible != 0) {
					GameState.tmp = ((GameState.tmp = GameState.random.nextInt()) < 0 ? -GameState.tmp : GameState.tmp) % eligible;
					int n = 0;
					for (Actor ball = Actor.lists[4]; ball != null && target == null; ball = ball.next) {
						if (ball.informed == 18 || ball.informed == 19
								|| ball.informed == 14) {
							continue;
						}
						if (n == GameState.tmp) {
							target = ball;
						}
						n++;
					}
				}
				// With no eligible ball the effect ends, unless bit 0x800 was set this frame.
				if (target == null) {
					if ((GameState.tutorialFlags & 0x800) == 0)
						GameState.activeEffect = -1;
				} else if ((target.flags & 0x1000000) == 0) {
					target.flags |= 0x1000000;
					GameState.markTimer = 100;
					Actor mark;
					(mark = new Actor((byte) 56, 0, 0, (byte) -1)).pos[0] = target.pos[0];
					mark.offset = target.pos[0];
					mark.referencePos = target.pos[1];
					mark.owner = target;
					mark.pathPos = target.pos[1];
					Actor.insertSorted(mark, 8);
				}
			}
			// Extra mark actors spawn every 200 units, but only on calls where a ball was picked
			// this frame.
			if (GameState.markSpawnTimer < 0 && target != null) {
				GameState.markSpawnTimer = 200;
				Actor.insertSorted(
						new Actor((byte) 56,
								0, 0, (byte) -1), 8);
			}
		} else if (GameState.activeEffect == 29 && !GameState.messageActive) {
			GameState.activeEffect = -1;
		}
		GameState.tutorialFlags = 0;
	}

	public static void quitApp() {
		GameState.running = 0;
		GameHelper.stopSound(GameState.currentMusic);
		GameHelper.stopSound(GameState.currentMusic);
		Display.getDisplay(GloftABRA.instance).setCurrent(null);
		GloftABRA.instance.destroyApp(true);
	}

	/**
	 * Returns the bytes of one resource entry from its pack file, or null on failure. The index
	 * table is read once from the resource named "0". Each pack stream stays open and is read only
	 * forward, so a request for an offset behind the current position returns null.
	 */
	public static byte[] loadResourceChunk(int index, boolean flag1) {
		if (GameState.resourceTable == null) {
			try {
				InputStream inputstream = GloftABRA.instance.getClass()
						.getResourceAsStream("0");
				GameState.resourceTable = new byte[960];
				inputstream.read(GameState.resourceTable, 0, 960);
				inputstream.close();
			} catch (Exception exception) {
			}
		}

		// each 11-byte entry: pack id, index, length (int32), offset (int32)
		byte pack = GameState.resourceTable[index * 11];
		// Entries are 11 bytes: the pack at byte 0, a big-endian length at bytes 2..5 and an
		// offset at bytes 6..9. Index 3 starts at byte 33, with its length at 35..38 and its
		// offset at 39..42.
		int offset =
				(GameState.resourceTable[index * 11 + 1 + 1 + 4] & 0xff) << 24
						| (GameState.resourceTable[index * 11 + 1 + 1 + 4 + 1] & 0xff) << 16
				| (GameState.resourceTable[index * 11 + 1 + 1 + 4 + 2] & 0xff) << 8
				| GameState.resourceTable[index * 11 + 1 + 1 + 4 + 3] & 0xff;
		int length = (GameState.resourceTable[index * 11 + 1 + 1] & 0xff) << 24
				| (GameState.resourceTable[index * 11 + 1 + 1 + 1] & 0xff) << 16
				| (GameState.resourceTable[index * 11 + 1 + 1 + 2] & 0xff) << 8
				| GameState.resourceTable[index * 11 + 1 + 1 + 3] & 0xff;

		// Switching packs closes the open stream so the new pack is opened below and read from its
		// start.
		if (GameState.currentPack != pack) {
			if (GameState.connection != null) {
				GameHelper.closeConnection();
			}
			GameState.currentPack = pack;
		}
		if (GameState.connection == null) {
			GameState.connection = GloftABRA.instance.getClass()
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
			GameState.connectionBytes = 0;
		}
		int skip;
		// connectionBytes tracks the stream position, so only the gap up to the entry is skipped.
		if ((skip = offset - GameState.connectionBytes) >= 0) {
			try {
				GameState.connection.skip(skip);
				byte[] data = new byte[length];
				GameState.connection.read(data, 0, length);
				// With flag1 the stream is closed, so the next request reopens the pack and
				// connectionBytes starts again from 0.
				if (flag1) {
					GameHelper.closeConnection();
				} else {
					GameState.connectionBytes += skip + length;
				}
				return data;
			} catch (Exception exception1) {
			}
		}
		return null;
	}

	/**
	 * Clears the per-level item state. Slot index 4 marks an empty stack: applyItem decrements
	 * before storing, so slots fill as 3, 2, 1, 0.
	 */
	public static void resetItemState() {
		for (int k = 0; k < 4; k++) {
			GameState.heldItems[k] = -1;
			GameState.activeItems[k] = -1;
		}

		GameState.keepChance = 0;
		GameState.bonusChance = 0;
		GameState.multiplierShots = 0;
		GameState.dropChance = 0;
		GameState.bombTimer = 0;
		GameState.extraBalls = 0;
		GameState.heldCount = 0;
		GameState.heldSlot = 4;
		GameState.activeSlot = 4;
		GameState.speedUsed = false;
		GameState.slowUsed = false;
		GameState.itemGranted = false;
		GameState.bonusPending = false;
		GameState.stageBonus = 0;
		GameState.stageBonusTimer = 0;
		GameState.stageAdvanced = false;
		GameState.lifeWarning = false;
		GameState.eventRunning = false;
		GameState.effectState = 0;
	}

	public static void clearHeldItems() {
		for (int k = 0; k < 4; k++) {
			GameState.heldItems[k] = -1;
		}
		GameState.heldSlot = 4;
		GameState.heldCount = 0;
	}

	/**
	 * Scans a group's item ids and keeps those whose bit is set in save word 25; group 4 is always
	 * usable. With flag1 it also applies isItemAvailable. With flag2 it fills candidates and
	 * returns their count; otherwise it returns the last usable id, or -1 if none.
	 */
	public static int pickItem(int group, boolean flag1, boolean flag2) {
		int length = GameState.unlockIds[group].length;
		int unlocked = GameHelper.readInt(25);
		int slot = 0;
		int last = -1;
		for (int k = 0; k < length; k++) {
			int item = GameState.unlockIds[group][k];
			boolean usable = (unlocked & 1 << item) != 0 || group == 4;
			if (usable && flag1)
				usable = isItemAvailable(item);
			if (usable) {
				if (flag2) {
					GameState.candidates[slot] = item;
				} else {
					last = item;
				}
				slot++;
			}
		}

		if (flag2) {
			GameState.candidateCount = slot;
			return slot;
		}
		return last;
	}

	/**
	 * Item 13 needs mergeSprites(false) to succeed. Item 14 is refused while a bomb is ticking or
	 * a colour 14 ball is on the board. Item 12 is refused while a multiplier is pending or at
	 * multiplier level 3.
	 */
	public static boolean isItemAvailable(int slot) {
		if (slot == 13) {
			if (!GameHelper.mergeSprites(false))
				return false;
		} else if (slot == 14) {
			if (GameState.bombTimer > 0 || GameState.remainingCounts[14] != 0)
				return false;
		} else if (slot == 12 && (GameState.multiplierPending || GameState.multiplierLevel == 3))
			return false;
		return true;
	}

	/**
	 * Returns the first of the five groups that lists the item id, or -1.
	 */
	public static int findSlotRow(int slot) {
		for (int i = 0; i < 5; i++) {
			int j = GameState.unlockIds[i].length;
			for (int k = 0; k < j; k++)
				if (GameState.unlockIds[i][k] == slot)
					return i;

		}

		return -1;
	}

	/**
	 * Applies an item's effect. i and j are caller values: j is stored as a path position or
	 * recolour target, and i is packed into active slots or passed to scoring.
	 */
	public static void applyItem(int slot, int i, int j) {
		// Uses the same itemTable text index plus one as drawItemIcons's body text for the popup.
		showTipOnce(slot, GameState.itemTable[slot][2] + 1);
		switch (slot) {
		default:
			break;

		case 0:
		case 1:
		case 2:
			// Items 0..2 go onto the held stack until its four slots are full.
			if (--GameState.heldSlot >= 0)
				GameState.heldItems[GameState.heldSlot] = slot;
			break;

		case 5:
			GameState.score += 2500;
			// Item 5 adds 2500 points and scores as if a tenth of the clear target had been
			// cleared (12 balls for a target of 120), then blinks the score for 2000.
			GameState.tmp = GameState.clearTarget * 10 / 100;
			GameHelper.addScore(-1, GameState.tmp, 0, 0, i);
			if (GameHelper.checkGameOver())
				GameState.lastPos = j;
			GameState.scoreBlink = 2000;
			break;

		case 6:
			// Lowers the match length by one, but not below 2.
			GameState.matchCount = 2 > GameState.matchCount - 1 ? 2 : GameState.matchCount - 1;
			GameState.bonusChance += GameState.itemTable[6][0];
			break;

		case 10:
			GameState.keepChance += GameState.itemTable[10][0];
			break;

		case 12:
			// The slowdown lasts half a multiplier level's progress (<< 11 >> 12 halves it).
			GameState.slowdownLength = (int) ((long) GameState.progressPerLevel << 11 >> 12);
			GameState.slowdownElapsed = 0;
			break;

		case 17:
			// The first multiplier item spawns its display actor and starts the multiplier at 1;
			// more items only add shots.
			if (GameState.multiplierShots == 0) {
				new Actor((byte) 61, 483328, 540672, (byte) 9);
				GameState.multiplier = 1;
			}
			GameState.multiplierShots += GameState.itemTable[17][0];
			break;

		case 18:
			GameState.dropChance += GameState.itemTable[18][0];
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
				GameState.bombTimer = GameState.itemTable[14][0];
				GameState.fixedPathPos = j;
			}
			else if(slot != 15)
			{
				if (slot == 4) {
					GameState.recolorTarget = j;
				}
			}
			if (--GameState.activeSlot >= 0) {
				// Active items pack the id in the high bits and i in the low 16: item 14 with i 3
				// gives 917507.
				GameState.activeItems[GameState.activeSlot] = slot << 16 | i;
			}
			break;

		// Items 11 and 22 start the shooter animation, then fall through to item 21's colour push.
		case 11:
		case 22:
			GameState.shooters[GameState.playerIndex].playAnim(0, true);
		case 21:
			pushNextColor(GameState.itemTable[slot][0]);
			GameState.shooters[GameState.playerIndex].playAnim(0, true);
			break;

		case 19:
			pushNextColor(GameState.itemTable[slot][0]);
			GameState.shooters[GameState.playerIndex].playAnim(4, true);
			break;

		case 20:
			pushNextColor(GameState.itemTable[slot][0]);
			GameState.shooters[GameState.playerIndex].playAnim(10, true);
			break;
		}

	}

}
