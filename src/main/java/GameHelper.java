/*
 * Static helpers shared by the game loop: the loading HUD and softkey drawing, scoring and
 * multiplier progress, the save buffer with its per-profile layout and record-store persistence,
 * sprite and sound loading, key bits, aiming and firing shots, the ball path, and the bonus wheel.
 * Nearly all state lives in static GameState fields, so the methods pass results through those
 * fields more than through return values. For example, addScore feeds addProgress, updateProgress
 * and updateHighScores write through the readX/writeX accessors, and saveRecordStore moves that
 * buffer to and from the record store. Coordinates, path positions and angles are 12-bit fixed
 * point, with 4096 as one unit. stepLoader and the wheel work in steps: each call does one step
 * and keeps its place in GameState for the next call.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameHelper {
   /**
    * Blends color1 at the top row into color2 at the bottom row, one 1-pixel line per row, channel
    * by channel in 8-bit fixed point. Rows run from y to y+height inclusive, so height+1 lines are
    * filled. height must be non-zero because it is a divisor. Example: color1 0x000000, color2
    * 0xFF0000 and height 10 give row 5 t = 128 and red 255*128>>8 = 127.
    */
   public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2) {
      for (int sy = height; sy >= 0; --sy) {
         int t = (sy << 8) / height;
         int r = (color1 >> 16 & 255) + (((color2 >> 16 & 255) - (color1 >> 16 & 255)) * t >> 8);
         int gblend = (color1 >> 8 & 255) + (((color2 >> 8 & 255) - (color1 >> 8 & 255)) * t >> 8);
         int b = (color1 & 255) + (((color2 & 255) - (color1 & 255)) * t >> 8);
         // The alpha byte is forced opaque; the 255 masks above already drop any alpha bits of the
         // inputs.
         g.setColor(-16777216 | r << 16 | gblend << 8 | b);
         g.fillRect(x, y + sy, width, 1);
      }
   }

   /**
    * Draws the base frame from sprites[0], then shows sprites[1] (map slideX) only in a band
    * clipHeight pixels tall directly above panelY. raise is 12-bit and scaled to at most 15 rows:
    * raise 4096 gives (61440+2048)>>12 = 15, and raise 2048 gives 8.
    */
   public static void drawSlidingPanel(Graphics g, int panelX, int panelY, int slideX, int raise) {
      GameState.sprites[0].drawFrame(g, 0, panelX, panelY, 0, 0, 0);
      int clipHeight = raise * 15 + 2048 >> 12;
      g.setClip(0, panelY - clipHeight, 128, clipHeight);
      GameState.sprites[1].setCurrentMap(slideX);
      GameState.sprites[1].drawFrame(g, 0, panelX, panelY, 0, 0, 0);
      // Restores the full 128 x 159 clip so that later drawing is not cut to the band.
      g.setClip(0, 0, 128, 128 + 31);
   }

   /**
    * Tiles frame 21 of arrowSprite every 42 pixels and clips the last copy to the width that is
    * left. Example: width 128 draws full copies at x 0, 42 and 84, then a copy at x 126 clipped to
    * 2 pixels. A width of exactly 42 goes through the clipped branch.
    */
   public static void drawRepeatedStrip(Graphics g, int x, int y, int width) {
      while (width > 42) {
         GameState.arrowSprite.drawFrame(g, 21, x, y, 0, 0, 0);
         width -= 42;
         x += 42;
      }

      if (width > 0) {
         g.setClip(x, 0, width, 128 + 31);
         GameState.arrowSprite.drawFrame(g, 21, x, y, 0, 0, 0);
         g.setClip(0, 0, 128, 128 + 31);
      }
   }

   /**
    * Draws the loading screen. hudPhase is 12-bit, and panelOffset is hudPhase*64/4096 rounded, so
    * 4096 gives 64. While hudPhase is non-zero, only the two black side bands are painted, each
    * 64-panelOffset wide, leaving a gap of 2*panelOffset in the middle. With hudPhase 0 it draws
    * the titles, the tip text, the animated dots and the four-part load bar.
    */
   public static void drawHud(Graphics g, int hudPhase, boolean showCredits) {
      int panelOffset = hudPhase * 64 + 2048 >> 12;
      // Any non-zero phase forces a redraw, so the first frame back at phase 0 repaints the whole
      // text area.
      GameState.redraw |= hudPhase != 0;
      g.setColor(-16777216);
      if (GameState.redraw) {
         g.fillRect(0, 0, 64 - panelOffset, 128 + 31);
         g.fillRect(panelOffset + 64, 0, 64 - panelOffset, 128 + 31);
      } else {
         // Without a pending redraw, only the bottom strip from y 143 is cleared, and the dots
         // line is repainted there each call.
         g.fillRect(0, 143, 128, 18);
      }

      if (hudPhase != 0) {
         return;
      } else {
         if (GameState.overlayFont != null) {
            GameState.overlayFont.drawFrame(g, 0, 64, 79, 0, 0, 0);
         }

         String dots = "";
         // From 0 to 3 dots, changing every 1024 ms of screenTime.
         GameState.tmpValue = (GameState.screenTime >> 10) % 4;

         for (int dotIdx = 0; dotIdx < GameState.tmpValue; ++dotIdx) {
            dots = dots + ".";
         }

         if (hudPhase <= 0) {
            // The title block is drawn only on a full redraw and only when no overlayFont is
            // loaded. Later frames leave it on screen and repaint just the bottom strip.
            if (GameState.redraw && GameState.overlayFont == null) {
               drawRepeatedStrip(g, 0, 53, 128);
               String title = null;
               String subtitle = null;
               int textWidth = 0;
               // loadMode 1 titles the level being entered. Any other loadMode counts the set bits
               // of short 8 and shows string 240 plus that count.
               if (GameState.loadMode == 1) {
                  if (GameState.gameMode == 0) {
                     // World 0 stages from 2 on use fixed string pairs. Other levels show the
                     // world name and the stage number counted from 1.
                     if (GameState.selectedWorld == 0 && GameState.selectedLevel >= 2) {
                        title = GameState.decodeText(GameState.strings[13 * 4 - 1]);
                        subtitle = GameState.decodeText(GameState.strings[GameState.selectedLevel == 2 ? 39 : 13 * 4]);
                     } else {
                        title = GameState.decodeText(GameState.strings[62 + GameState.selectedWorld]);
                        subtitle = GameState.decodeText(GameState.strings[13 * 4 - 1 - 1]) + " " + (GameState.selectedLevel + 1);
                     }
                  } else if (GameState.gameMode == 1) {
                     title = GameState.decodeText(GameState.strings[265]);
                  } else if (GameState.gameMode == 2) {
                     title = "ENDURANCE";
                     subtitle = GameState.decodeText(GameState.strings[13 * 4 - 1 - 1]) + " " + (GameState.endurance + 1);
                  }
               } else {
                  GameState.tmpValue = readShort(8);
                  GameState.tmpValue = GameState.countBits(GameState.tmpValue);
                  title = GameState.decodeText(GameState.strings[156]);
                  subtitle = GameState.decodeText(GameState.strings[240 + GameState.tmpValue]);
               }

               GameState.numberFont.setCurrentMap(0);
               textWidth = GameState.titleFont.measureText(title);
               if (subtitle != null) {
                  textWidth = textWidth > GameState.titleFont.measureText(subtitle) ? textWidth : GameState.titleFont.measureText(subtitle);
               }

               // The widest line plus 16 pixels of margin. Anything past 92 pixels (128-36) moves
               // both lines right by half the excess. Example: a 100-pixel title gives 116, a
               // shift of 24 and a centre x of 76.
               textWidth += 16;
               int textShift;
               if (textWidth > 128 - 36) {
                  textShift = textWidth - (128 - 36);
               } else {
                  textShift = 0;
               }

               // With a subtitle the two lines sit at y 6 and 20; a title on its own is centred
               // between them at y 13.
               GameState.titleFont.drawText(g, title, 64 + (textShift >> 1), subtitle != null ? 6 : 13, 3);
               if (subtitle != null) {
                  GameState.titleFont.drawText(g, subtitle, 64 + (textShift >> 1), 20, 3);
               }

               GameState.numberFont.setCurrentMap(0);
               // selectedCharacter counts from 1, so character 1 uses string 67.
               GameState.numberFont.drawEncodedText(g, GameState.strings[67 + (GameState.selectedCharacter - 1)], 128 / 2, 9 * 5 + 4, 33);
               String label = GameState.decodeText(GameState.strings[271]);
               String bonusText = GameState.decodeText(GameState.strings[GameState.loadingTextId]);
               GameState.titleFont.drawText(g, label, 128 / 2, 13 * 5 - 2, 3);
               GameState.numberFont.setCurrentMap(0x0);
               GameState.numberFont.drawParagraphLines(g, bonusText, 128 / 2, 13 * 7 - 3, 3, 128 - 26);
            }

            String loadingText;
            if (GameState.numberFont != null) {
               GameState.numberFont.setCurrentMap(0);
               if (showCredits && GameState.overlayFont == null) {
                  // Bit 9 of the clock toggles every 512 ms, so the prompt blinks at that rate.
                  if ((System.currentTimeMillis() & 512L) != 0L) {
                     GameState.numberFont.drawEncodedParagraphLines(g, GameState.strings[12 * 8 + 11 - 1], 64, 9 * 16 + 10 - 3, 3, 128 - 26);
                  }
               } else {
                  // When the loading label string exists, the dots are appended to it; otherwise
                  // only the dots are drawn.
                  if (GameState.strings[118 - 1] != null) {
                     loadingText = GameState.decodeText(GameState.strings[118 - 1]);
                     dots = loadingText + dots;
                  }

                  GameState.numberFont.drawParagraphLines(g, dots, 64, 9 * 16 + 10 - 3, 3, 128 - 26);
               }
            }
         }

         // The load bar has 4 pieces, each covering segment units of loadStep. loadStepCount must
         // be at least 5, or segment is 0 and the division below throws when a piece is drawn.
         int segment = (GameState.loadStepCount - 1) / 4;
         // hudPhase is 0 at this point, so panelOffset is 0 and the four bars sit at x 34, 54, 74
         // and 94.
         int barX = 34;
         // Once loadStep reaches loadStepCount, the bars are drawn only on a full redraw.
         if (GameState.redraw || GameState.loadStep < GameState.loadStepCount) {
            for (int bar = 0; bar < 4; ++bar) {
               GameState.tmpValue = barX < 64 ? barX - panelOffset : barX + panelOffset;
               // Bar n covers loadStep from n*segment to (n+1)*segment. Outside that range it is
               // drawn only on a full redraw, and then its fraction is below 0 or above 4096.
               int barProgress = GameState.loadStep - bar * segment;
               if (GameState.redraw || barProgress >= 0 && barProgress <= segment) {
                  // fraction is the bar's own progress in 12-bit. levelIdx becomes the first index
                  // whose threshold fraction does not exceed, or the table length, so barLevels
                  // must be one entry longer than barThresholds. Example: loadStepCount 21 gives
                  // segment 5, and loadStep 7 gives bar 1 progress 2 and fraction 8192/5 = 1638.
                  int fraction = (barProgress << 12) / segment;

                  int levelIdx;
                  for (levelIdx = 0; levelIdx < GameState.barThresholds.length && fraction > GameState.barThresholds[levelIdx]; ++levelIdx) {
                     ;
                  }

                  drawSlidingPanel(g, GameState.tmpValue, 141, bar, GameState.barLevels[levelIdx]);
               }

               barX += 12 + 8;
            }
         }

         // Clearing redraw here makes the full repaint above happen once per request.
         GameState.redraw = false;
         return;
      }
   }

   /**
    * Returns the index from 0 to 8 that has the largest positive remainingCounts, skipping
    * ignoreA. Ties keep the lower index because the comparison is strict. Returns -1 when no other
    * index has a count above 0.
    */
   public static int pickBestStatIndex(int ignoreA) {
      int bestIdx = -1;
      int bestValue = 0;

      for (int idx = 0; idx < 8 + 1; ++idx) {
         if (bestValue < GameState.remainingCounts[idx] && idx != ignoreA && idx != 18 && idx != 19) {
            bestValue = GameState.remainingCounts[idx];
            bestIdx = idx;
         }
      }

      return bestIdx;
   }

   /**
    * Credits one clearing event. balls goes to statTotals[statIdx] and to clearedCount. The score
    * is 50 per ball plus 150 per chain step plus fixed bonuses for statIdx 15 and for 20 and
    * above. It is then multiplied by 10 while scoreBonusTimer runs, or otherwise by the current
    * multiplierTable entry, and doubled during doubleScoreTimer. A negative statIdx still scores
    * but skips the per-type totals, the best values, trackBuffer and shotStats.
    */
   public static void addScore(int statIdx, int balls, int combo, int steps, int shotId) {
      int baseScore = 0;
      if (statIdx >= 0) {
         GameState.statTotals[statIdx] += balls;
      }

      int clearedGain = balls;
      // Example: 5 balls and 2 steps give 250 + 300 = 550 before the multiplier. At multiplier 2
      // that is 1100.
      baseScore = balls * 50;
      int progressGain = 0;
      if (!GameState.tutorialMode) {
         // Chain steps feed the multiplier bar at 3 units each, except in the tutorial.
         progressGain = 0 + steps * 3;
      }

      if (statIdx == 15) {
         baseScore += 500;
         // The extra 2000 applies only when statIdx 15 lands while streakCount is exactly 3.
         if (GameState.streakCount == 3) {
            baseScore += 2000;
         }
      }
      if (statIdx >= 20) {
         baseScore += 500;
      }

      baseScore += steps * 150;

      int shotSlot;
      if (GameState.scoreBonusTimer > 0) {
         baseScore *= 10;
      } else {
         baseScore *= GameState.multiplierTable[GameState.multiplierLevel];
      }

      if (GameState.doubleScoreTimer > 0) {
         baseScore *= 2;
         // doubleScoreTimer also doubles the count toward clearTarget, which checkGameOver
         // compares against.
         clearedGain *= 2;
      }

      // The progress gain is whole units, converted here to 12-bit.
      addProgress(progressGain << 12);
      GameState.score += baseScore;
      GameState.clearedCount += clearedGain;
      if (GameState.gameMode == 1) {
         ScreenRenderer.rampDifficulty();
      }

      // The flash needs at least comboThreshold balls and a non-negative stat index. Each such
      // event also counts toward bigComboCount.
      if (balls >= GameState.comboThreshold && statIdx >= 0) {
         // The flash lasts 500 per ball, capped at 5000. Example: 12 balls give 5000, not 6000.
         GameState.comboFlashTimer = 5000 < balls * 500 ? 5000 : balls * 500;
         GameState.comboFlashDuration = GameState.comboFlashTimer;
         ++GameState.bigComboCount;
      }

      if (statIdx >= 0) {
         if (GameState.bestShotScore < baseScore) {
            GameState.bestShotScore = baseScore;
         }

         if (GameState.bestChain < steps) {
            GameState.bestChain = steps;
         }

         if (GameState.bestCleared < balls) {
            GameState.bestCleared = balls;
         }

         // trackBuffer holds one (balls, score) pair per trackIndex, summed over all events while
         // that index is current.
         GameState.trackBuffer[GameState.trackIndex << 1] += balls;
         GameState.trackBuffer[(GameState.trackIndex << 1) + 1] += baseScore;
         // shotStats is a ring of 20 (balls, score) pairs indexed like fireShot's shotCounter %
         // 20. fireShot zeroes the slot when the shot is fired. A shotId of 0 is not recorded.
         if (shotId > 0) {
            shotSlot = shotId % 20;
            GameState.shotStats[shotSlot << 1] += balls;
            GameState.shotStats[(shotSlot << 1) + 1] += baseScore;
         }
      }
   }

   /**
    * Adds 12-bit progress unless a multiplier step is pending, the game is over or tutorial step 3
    * is running. A level step happens when progressPoints / progressPerLevel rises above
    * multiplierLevel, and only below level 3. It then sets multiplierPending and event bit 2,
    * shows a one-time tip outside the tutorial and spawns a kind-18 actor.
    */
   public static void addProgress(int amount) {
      if (!GameState.multiplierPending && !GameState.gameOver) {
         if (!GameState.tutorialMode || GameState.tutorialStep != 3) {
            GameState.progressPoints += amount;
            if (GameState.multiplierLevel < 3 && GameState.progressPoints / GameState.progressPerLevel > GameState.multiplierLevel) {
               ++GameState.multiplierLevel;
               GameState.multiplierPending = true;
               GameState.eventFlags |= 2;
               if (!GameState.tutorialMode && GameState.pendingEvent == -1) {
                  ScreenRenderer.showTipOnce(24, 289);
               }

               new Actor((byte) 18, 53248, 569344, (byte) 10);

               // The level is raised only long enough to clamp the points to one below the new
               // threshold, then lowered again. multiplierLevel therefore ends unchanged, and
               // further progress is ignored while multiplierPending stays set. Example:
               // progressPerLevel 40960 at level 1 with 86016 points clamps the points to 81919.
               GameState.progressPoints = (GameState.progressPoints = GameState.multiplierLevel * GameState.progressPerLevel) - 1;
               --GameState.multiplierLevel;
            }

         }
      }
   }

   /**
    * Counts coins that reach the HUD against coins that miss. The third arrival spawns the bonus
    * and resets both counts. A third miss starts bonus wheel type 3 with the wheel's last
    * wheelParam and wheelTag.
    */
   public static void onCoinArrived(boolean atHud) {
      if (atHud) {
         ++GameState.streakCount;
         GameState.bonusFlags[1] = false;
         // A third coin in the HUD resets both counters and sends two coins to the current shooter.
         if (GameState.streakCount == 3) {
            GameState.missCount = 0;
            GameState.bonusFlags[1] = true;
            Actor.create(524288, 516096, 133, 2000, 1);
            GameState.streakCount = 0;

            // Those coins start at x 97 and 109.
            for (int count = 0, spawnX = 70 + 27; count < 2; spawnX += 29 - 17) {
               Actor coin;
               (coin = new Actor((byte) 23, spawnX << 12, 577536, (byte) 10)).informed = 1;
               coin.offset = GameState.shooters[GameState.playerIndex].pos[0];
               coin.referencePos = GameState.shooters[GameState.playerIndex].pos[1];
               coin.moveTowards(coin.offset, coin.referencePos, 1024000, -1);
               ++count;
            }

            return;
         }
      } else if (++GameState.missCount == 3) {
         GameState.bonusFlags[1] = false;
         // In scene phase 8 the coin count is set to 2, so the next coin completes it instead of
         // starting wheel 3.
         if (GameState.scenePhase == 8) {
            GameState.streakCount = 2;
            return;
         }

         startWheel(3, GameState.wheelParam, GameState.wheelTag);
      }

   }

   /**
    * Picks a world and stage to offer, packed as world | stage << 16. Byte 45 holds a world plus
    * 1, with 0 meaning none. For world 0, bits 12 and 13 of short 14 decide: no bit or only bit 13
    * gives stage 0, only bit 12 gives stage 1, and both give no choice. For any other unfinished
    * world it takes the highest unlocked stage.
    */
   public static int chooseFreeSlot() {
      int choice;
      choose: {
         int worldFlag;
         if ((worldFlag = readByte(45)) != 0) {
            if (--worldFlag == 0) {
               if ((GameState.tmpValue = readShort(14) >> 12) != 0 + 3) {
                  choice = (GameState.tmpValue & 1) == 0 ? 0 : 65536;
               } else {
                  choice = -1;
               }
            } else if (!isWorldFinished(worldFlag)) {
               for (int stage = GameState.worldStageCounts[worldFlag] - 1; stage >= 0; --stage) {
                  if (!isStageLocked(worldFlag, stage)) {
                     choice = worldFlag | stage << 16;
                     break choose;
                  }
               }
               choice = -1;
            } else {
               choice = -1;
            }
         } else {
            choice = -1;
         }
      }

      int slot = choice;
      if (choice < 0) {
         // Fallback: the first world that is unlocked and not finished.
         for (int world = 0; world < GameState.worldStageCounts.length; ++world) {
            if (!isWorldLocked(world) && !isWorldFinished(world)) {
               slot = world;
               break;
            }
         }

         // When every world is locked or finished, a random world from 1 to the last and a random
         // stage in it are returned, with no lock check. Example with 5 worlds: the modulus is 4,
         // giving worlds 1 to 4.
         if (slot == -1) {
            GameState.tmpValue = ((GameState.tmpValue = GameState.random.nextInt()) < 0 ? -GameState.tmpValue : GameState.tmpValue) % (GameState.worldStageCounts.length - 1);
            int world = 0 + 1 + GameState.tmpValue;
            GameState.tmpValue = ((GameState.tmpValue = GameState.random.nextInt()) < 0 ? -GameState.tmpValue : GameState.tmpValue) % GameState.worldStageCounts[world];
            return world | GameState.tmpValue << 16;
         }

         // Picks the highest unlocked stage. If none is unlocked, the bare world index is
         // returned.
         for (int stage = GameState.worldStageCounts[slot] - 1; stage >= 0; --stage) {
            if (!isStageLocked(slot, stage)) {
               return slot | stage << 16;
            }
         }

         return slot;
      }

      return slot;
   }

   /**
    * Runs after a stage is won. It unlocks the next stage of currentWorld, or else finishes the
    * world, unlocks the world's items and sets bits in byte 11 for worlds 1 and 2. grantUnlock
    * sets byte 11 to 3, so finishing worlds 1 and 2 brings its low four bits to 15, which
    * updateHighScores tests for achievement bit 0.
    */
   public static void updateProgress() {
      // World 0 unlocks stages only up to index 1. Past that, or past the last stage, the
      // world counts as finished.
      if (GameState.worldStageCounts[GameState.currentWorld] > GameState.stage + 1 && (GameState.currentWorld != 0 || GameState.stage + 1 < 2)) {
         unlockStage(GameState.currentWorld, GameState.stage + 1);
      } else {
         finishWorld(GameState.currentWorld);
         unlockWorldItems(GameState.currentWorld);
         if (GameState.currentWorld == 1) {
            if (((GameState.tmpValue = readByte(11)) & 4) == 0) {
               writeByte(11, GameState.tmpValue | 4 | 0x40);
            }
         } else if (GameState.currentWorld == 2 && ((GameState.tmpValue = readByte(11)) & 8) == 0) {
            writeByte(11, GameState.tmpValue | 8 | 0x80);
         }
      }

      // World 0 records its two tutorial stages in bits 12 and 13 of short 14, but only for
      // scoreSlot 0 and 1. Other worlds set both bits, which chooseFreeSlot reads as nothing left
      // in world 0.
      if (GameState.currentWorld == 0) {
         if (GameState.scoreSlot < 2) {
            GameState.tmpValue = readShort(14);
            writeShort(14, GameState.tmpValue | 1 << 12 + GameState.stage);
         }
      } else {
         GameState.tmpValue = readShort(14);
         writeShort(14, GameState.tmpValue | 3 << 12);
      }

   }

   /**
    * Writes the finished run into the save buffer and builds the result list. listItems holds
    * 4-int entries. Kind 0 is a group unlock (group, reward, unlocked id), kind 1 is a granted
    * unlock id, and kind 2 is an achievement bit with its reward index. resultTotal ends equal to
    * listCount.
    */
   public static void updateHighScores() {
      // Truncates to whole seconds, so the time bonus and the stored times count full seconds
      // only. Example: parTime 60000 and elapsedTime 45500 become 45000, a margin of 15 seconds
      // worth 200*15*(profileIndex+1), which is 3000 for profile 0.
      GameState.elapsedTime /= 1000;
      GameState.elapsedTime *= 1000;
      if ((GameState.gameMode == 0 || GameState.gameMode == 2) && GameState.elapsedTime < GameState.parTime) {
         GameState.tmpValue = (GameState.parTime - GameState.elapsedTime) / 1000;
         GameState.score += 200 * GameState.tmpValue * (GameState.profileIndex + 1);
      }

      if (GameState.gameMode == 0) {
         int slot = GameState.scoreSlot;
         int stored = readInt(46);
         if (GameState.score > stored) {
            writeInt(46, GameState.score);
         }

         stored = readInt(50);
         // A stored 0 means no lowest score yet, so the first run writes its score.
         if (GameState.score < stored || stored == 0) {
            writeInt(50, GameState.score);
         }

         if (slot >= 0) {
            stored = readInt(278 + (slot << 2));
            if (GameState.score > stored) {
               writeInt(278 + (slot << 2), GameState.score);
            }
         }

         // readByte returns a signed value, so stored bytes from 128 up read back negative in
         // these comparisons.
         byte storedByte = readByte(54);
         if (GameState.bestCleared > storedByte) {
            writeByte(54, GameState.bestCleared);
         }

         storedByte = readByte(55);
         if (GameState.bestChain > storedByte) {
            writeByte(55, GameState.bestChain);
         }

         storedByte = readByte(56);
         if (GameState.bestStreak > storedByte) {
            writeByte(56, GameState.bestStreak);
         }

         stored = readInt(58);
         if (GameState.clearedCount > stored) {
            writeInt(58, GameState.clearedCount);
         }

         // Per-type stat totals accumulate only outside world 0.
         if (GameState.currentWorld > 0) {
            for (int type = 0; type < 23; ++type) {
               stored = readInt(638 + (type << 2));
               writeInt(638 + (type << 2), stored + GameState.statTotals[type]);
            }

            GameState.listCount = 0;

            // Each of the 3 groups has tiers at unlockThresholds[group*4 + tier], compared with
            // the group's stat total at type 20+group. A negative threshold never unlocks. Every
            // tier reached sets its bit in int 25, but only the last new one is listed, so each
            // group adds at most one entry.
            for (int group = 0; group < 3; ++group) {
               int thresholdBase = group * 4;
               int unlockMask = readInt(25);
               int unlocked = -1;
               int progress = readInt(638 + (group + 20 << 2));

               for (int tier = 0; tier < 3; ++tier) {
                  int threshold;
                  if ((threshold = GameState.unlockThresholds[thresholdBase + tier]) >= 0 && threshold <= progress) {
                     int bit = 1 << GameState.unlockIds[group][tier];
                     if ((unlockMask & bit) == 0) {
                        unlocked = GameState.unlockIds[group][tier];
                        unlockMask |= bit;
                     }
                  }
               }

               writeInt(25, unlockMask);
               if (unlocked >= 0) {
                  GameState.listItems[4 * GameState.listCount] = 0;
                  GameState.listItems[4 * GameState.listCount + 1] = group;
                  GameState.listItems[4 * GameState.listCount + 2] = GameState.worldRewards[group];
                  GameState.listItems[4 * GameState.listCount + 3] = unlocked;
                  ++GameState.listCount;
               }
            }
         }

         stored = readInt(62);
         if (GameState.elapsedTime < stored || stored == 0) {
            writeInt(62, GameState.elapsedTime);
         }

         stored = readInt(66);
         if (GameState.elapsedTime > stored) {
            writeInt(66, GameState.elapsedTime);
         }

         // running average of the completion time
         int runs = readInt(74);
         int average = readInt(70);
         // Example: an average of 40000 over 3 runs plus a run of 52000 stores (120000+52000)/4 =
         // 43000 and a count of 4 runs. The division truncates.
         writeInt(70, (average * runs + GameState.elapsedTime) / (runs + 1));
         writeInt(74, runs + 1);
      } else {
         if (GameState.gameMode == 1) {
            // Mode 1 keeps 3 entries of 7 bytes from address 730: an int time, then the character,
            // world and stage bytes. A longer time ranks higher, and a stored 0 is an empty slot.
            // Inserting shifts the lower entries down one place and drops the last.
            int offset = 730;

            for (int rank = 0; rank < 3; ++rank) {
               int stored = readInt(offset);
               if (GameState.elapsedTime <= stored && stored != 0) {
                  offset += 7;
               } else {
                  for (int shift = 2; shift > rank; --shift) {
                     int entry = 730 + shift * 7;
                     writeInt(entry, readInt(entry - 7));
                     writeByte(entry + 4, readByte(entry + 4 - 7));
                     writeByte(entry + 5, readByte(entry + 5 - 7));
                     writeByte(entry + 6, readByte(entry + 6 - 7));
                  }

                  int entry = 730 + rank * 7;
                  writeInt(entry, GameState.elapsedTime);
                  writeByte(entry + 4, GameState.selectedCharacter - 1);
                  writeByte(entry + 4 + 1, GameState.currentWorld);
                  writeByte(entry + 4 + 1 + 1, GameState.stage);
                  break;
               }
            }
         } else if (GameState.gameMode == 2) {
            // Mode 2 keeps 5 entries of 3 bytes from address 751: a short endurance value and a
            // character byte. The first call of a run inserts the entry and remembers its rank in
            // enduranceRank. Later calls move that entry up past lower ones and rewrite its value.
            // A run that ranks nowhere leaves enduranceRank at -1, so the next call tries to
            // insert again.
            if (GameState.enduranceRank == -1) {
               int offset = 751;

               for (int rank = 0; rank < 5; ++rank) {
                  short stored = readShort(offset);
                  if (GameState.endurance <= stored && stored != 0) {
                     offset += 3;
                  } else {
                     for (int shift = 4; shift > rank; --shift) {
                        int entry = 751 + shift * 3;
                        writeShort(entry, readShort(entry - 3));
                        writeByte(entry + 2, readByte(entry + 2 - 3));
                     }

                     int entry = 751 + rank * 3;
                     writeShort(entry, GameState.endurance);
                     writeByte(entry + 2, GameState.selectedCharacter - 1);
                     GameState.enduranceRank = rank;
                     break;
                  }
               }
            } else {
               boolean settled = false;

               // Moves up one place per pass, swapping with the entry above while endurance is
               // strictly greater.
               while (GameState.enduranceRank > 0 && !settled) {
                  int entry = 751 + GameState.enduranceRank * 3;
                  short above = readShort(entry - 3);
                  byte aboveLevel = readByte(entry - 3 + 2);
                  if (GameState.endurance > above) {
                     writeShort(entry, above);
                     writeByte(entry + 2, aboveLevel);
                     writeShort(entry - 3, GameState.endurance);
                     writeByte(entry - 3 + 2, GameState.selectedCharacter - 1);
                     --GameState.enduranceRank;
                  } else {
                     settled = true;
                  }
               }

               writeShort(751 + GameState.enduranceRank * 3, GameState.endurance);
            }
         }

         GameState.listCount = 0;
      }

      // Collects the newly earned achievement bits. Bit 0 is set when byte 11 has its low four
      // bits full, and bit 1 when world 4 is finished (plus bit 6 for profile 3). Bit 2 is set
      // when unlockIds[g][3] of all three groups are set, bit 7 for 900000 ms in mode 1, and bit 8
      // for endurance 28 in mode 2.
      GameState.achievementFlags = 0;
      if (GameState.gameMode == 0) {
         if ((readByte(11) & 15) == 15) {
            GameState.achievementFlags |= 1;
         }

         if (isWorldFinished(4)) {
            GameState.achievementFlags |= 2;
            if (GameState.profileIndex == 3) {
               GameState.achievementFlags |= 64;
            }
         }

         if (((GameState.tmpValue = readInt(25)) & 1 << GameState.unlockIds[0][3]) != 0
            && (GameState.tmpValue & 1 << GameState.unlockIds[1][3]) != 0
            && (GameState.tmpValue & 1 << GameState.unlockIds[2][3]) != 0) {
            GameState.achievementFlags |= 4;
         }

         GameState.tmpValue = 0;

         for (int idx = 0; idx < 28; ++idx) {
            GameState.tmpValue += readByte(idx + 86);
         }
      } else if (GameState.gameMode == 1) {
         if (GameState.elapsedTime >= 900000) {
            GameState.achievementFlags |= 128;
         }
      } else if (GameState.gameMode == 2 && GameState.endurance >= 28) {
         GameState.achievementFlags |= 256;
      }

      // rewardIdx starts at the number of achievements already stored in short 8. Bits already
      // stored are removed from achievementFlags, and each new bit gets the next reward index.
      // Example: 2 stored bits plus new bits 0 and 2 give list entries with rewards 2 and 3.
      int rewardIdx = GameState.countBits(GameState.tmpValue = readShort(8));
      GameState.achievementFlags &= ~GameState.tmpValue;
      writeShort(8, GameState.tmpValue | GameState.achievementFlags);
      if (GameState.gameMode == 0) {
         // Winning stage 6 (the seventh) of world 4 grants unlocks 5 and 4, each only once.
         if (GameState.currentWorld == 1 * 4 && 7 == GameState.stage + 1 && !isUnlocked(0 + 4 + 1)) {
            grantUnlock(0 + 4 + 1);
            GameState.listItems[4 * GameState.listCount] = 1;
            GameState.listItems[4 * GameState.listCount + 1] = 0 + 4 + 1;
            ++GameState.listCount;
         }

         if (GameState.currentWorld == 1 * 4 && 7 == GameState.stage + 1 && !isUnlocked(0 + 4)) {
            grantUnlock(0 + 4);
            GameState.listItems[4 * GameState.listCount] = 1;
            GameState.listItems[4 * GameState.listCount + 1] = 0 + 4;
            ++GameState.listCount;
         }

         if ((GameState.achievementFlags & 4) != 0 && !isUnlocked(0 + 3)) {
            grantUnlock(0 + 3);
            GameState.listItems[4 * GameState.listCount] = 1;
            GameState.listItems[4 * GameState.listCount + 1] = 0 + 3;
            ++GameState.listCount;
         }
      }

      for (int bit = 0; bit < 10; ++bit) {
         if ((GameState.achievementFlags & 1 << bit) != 0) {
            GameState.listItems[4 * GameState.listCount] = 2;
            GameState.listItems[4 * GameState.listCount + 1] = bit;
            GameState.listItems[4 * GameState.listCount + 2] = rewardIdx;
            ++GameState.listCount;
            ++rewardIdx;
         }
      }

      GameState.resultTotal = GameState.listCount;
   }

   /**
    * Drops each sprite whose bit is no longer requested and clears its loaded bit, so that
    * stepLoader loads it again if it is requested later. The aux array follows
    * requestedAuxSprites.
    */
   public static void releaseUnusedAssets() {
      int slot = 0;

      for (; slot < GameState.sprites.length; ++slot) {
         // Slots 0-16 are tracked by spriteMask. Slot 17 onward use requestedExtraSprites at
         // bit slot-17.
         if (slot < 12 + 1 * 4 + 1) {
            if ((GameState.spriteMask & 1 << slot) == 0) {
               GameState.sprites[slot] = null;
            }
         } else {
            GameState.tmpValue = slot - (12 + 1 * 4 + 1);
            if ((GameState.requestedExtraSprites & 1 << GameState.tmpValue) == 0) {
               GameState.sprites[slot] = null;
            }
         }
      }

      for (slot = 0; slot < GameState.auxSprites.length; ++slot) {
         if ((GameState.requestedAuxSprites & 1 << slot) == 0) {
            GameState.auxSprites[slot] = null;
         }
      }

      GameState.loadedSprites &= GameState.spriteMask;
      GameState.loadedExtraSprites &= GameState.requestedExtraSprites;
      GameState.loadedAuxSprites &= GameState.requestedAuxSprites;
   }

   /**
    * Loads at most one sprite per call. It returns false when a slot was loaded or skipped, and
    * true when the phase has nothing left, so the caller repeats until true. slotCursor keeps the
    * resume position and is reset to 0 at the end of a phase. Both phases share it, so one phase
    * must finish before the other starts. Phases other than 0 and 1 return true at once.
    */
   public static boolean stepLoader(int loaderPhase) {
      int slot;
      if (loaderPhase == 0) {
         // Slots already loaded are removed from the requests, so a slot loads only once until
         // releaseUnusedAssets clears its loaded bit.
         GameState.spriteMask &= ~GameState.loadedSprites;
         GameState.requestedExtraSprites &= ~GameState.loadedExtraSprites;

         for (slot = GameState.slotCursor; slot < GameState.sprites.length; ++slot) {
            if (slot < 12 + 1 * 4 + 1) {
               if ((GameState.spriteMask & 1 << slot) != 0) {
                  GameState.sprites[slot] = GameState.loadSprite(slot + 4, 0, false);
                  GameState.loadedSprites |= 1 << slot;
                  GameState.spriteMask &= ~(1 << slot);
                  GameState.slotCursor = slot + 1;
                  return false;
               }
            } else {
               // loaderPhase is reused here as the extra-slot index; the resource id is that index
               // plus 21.
               loaderPhase = slot - (12 + 1 * 4 + 1);
               if ((GameState.requestedExtraSprites & 1 << loaderPhase) != 0) {
                  GameState.tmpValue = 1;
                  // Resources 22 and 23 load with parameter 15. Resources 28 and 29 load with 1
                  // shifted by the selected world's third worldConfig value. All others load with
                  // 1.
                  if (22 == loaderPhase + 21) {
                     GameState.tmpValue = 15;
                  }

                  if (23 == loaderPhase + 21) {
                     GameState.tmpValue = 15;
                  }

                  if (29 != loaderPhase + 21 && 28 != loaderPhase + 21) {
                     // In lowMemoryMode 1, extra slot 4 is skipped: the cursor moves on, its
                     // request bit stays set and nothing is loaded.
                     if (loaderPhase == 4 && GameState.lowMemoryMode == 1) {
                        GameState.slotCursor = slot + 1;
                        return false;
                     }
                  } else {
                     GameState.tmpValue = 1 << GameState.worldConfig[3 * GameState.selectedWorld + 2];
                  }

                  GameState.sprites[slot] = GameState.loadSpriteWith(loaderPhase + 21, GameState.tmpValue, 4, false);
                  GameState.loadedExtraSprites |= 1 << loaderPhase;
                  GameState.requestedExtraSprites &= ~(1 << loaderPhase);
                  GameState.slotCursor = slot + 1;
                  return false;
               }
            }
         }

         GameState.slotCursor = 0;
         return true;
      } else if (loaderPhase == 1) {
         GameState.requestedAuxSprites &= ~GameState.loadedAuxSprites;

         // Aux slot n loads resource n+45.
         for (slot = GameState.slotCursor; slot < GameState.auxSprites.length; ++slot) {
            if ((GameState.requestedAuxSprites & 1 << slot) != 0) {
               GameState.tmpValue = -1;
               if ((0 & 1 << slot) != 0) {
                  GameState.auxSprites[slot] = GameState.loadSpriteWith(slot + 45, GameState.tmpValue, 4, false);
               } else {
                  GameState.auxSprites[slot] = GameState.loadSprite(slot + 45, 0, false);
               }

               GameState.loadedAuxSprites |= 1 << slot;
               GameState.requestedAuxSprites &= ~(1 << slot);
               GameState.slotCursor = slot + 1;
               return false;
            }
         }

         GameState.slotCursor = 0;
         return true;
      } else {
         return true;
      }
   }

   /**
    * Chooses the music from scenePhase: track 10 for phases 8 and 9, track 12 for phase 7, and
    * otherwise track 0 or 1 by the parity of currentWorld.
    */
   public static void refreshMusic() {
      if (GameState.scenePhase != 8 && GameState.scenePhase != 9) {
         if (GameState.scenePhase == 7) {
            GameState.playMusic(12, false, true);
         } else {
            GameState.playMusic(0 + GameState.currentWorld % 2, true, true);
         }
      } else {
         GameState.playMusic(10, false, true);
      }

   }

   /**
    * Requests a screen change only when screenId differs from currentScreen. It clears the five
    * drawn flags in either case, so the next frame repaints everything even on the same screen.
    */
   public static void setScreen(int screenId) {
      if (screenId != GameState.currentScreen) {
         GameState.requestedScreen = screenId;
         GameState.screenChanged = true;
      }

      GameState.backgroundDrawn = false;
      GameState.contentDrawn = false;
      GameState.redrawOverlay = false;
      GameState.softkeysDrawn = false;
      GameState.redrawCursor = false;
   }

   /**
    * Sends one frame to the handler of currentScreen. Screen ids without a case, 41 among them, do
    * nothing.
    */
   public static void dispatchByScreen(int frameTicks) {
      switch (GameState.currentScreen) {
         case 2:
            SpriteFont.handleSplashScreen(frameTicks);
            return;
         case 3:
            SpriteFont.handleLoadingScreen(frameTicks);
            return;
         case 4:
            SpriteFont.handleBlinkScreen(frameTicks);
            return;
         case 10:
            SpriteFont.handleMenuScreen(frameTicks);
            return;
         case 11:
            SpriteFont.handleLevelMenu(frameTicks);
            return;
         case 12:
            SpriteFont.handleAboutScreen(frameTicks);
            return;
         case 13:
            SpriteFont.handleOptionsMenu(frameTicks);
            return;
         case 15:
            SpriteFont.handleHelpMenu(frameTicks);
            return;
         case 16:
            SpriteFont.handleMapScreen(frameTicks);
            return;
         case 17:
            SpriteFont.handleChallengeMenu(frameTicks);
            return;
         case 18:
            SpriteFont.handleModesMenu(frameTicks);
            return;
         case 19:
            SpriteFont.handleCarouselScreen(frameTicks);
            return;
         case 20:
            SpriteFont.handleCharacterSelect(frameTicks);
            return;
         case 21:
            SpriteFont.handleGridScreen(frameTicks);
            return;
         case 23:
            SpriteFont.handleInfoScreen(frameTicks);
            return;
         case 24:
            SpriteFont.handleEquipMenu(frameTicks);
            return;
         case 25:
            SpriteFont.handleRecordsMenu(frameTicks);
            return;
         case 30:
            SpriteFont.handleIntroTimer(frameTicks);
            return;
         case 31:
            GameState.handleInfoScreen(frameTicks);
            return;
         case 32:
            Actor.handlePauseScreen(frameTicks);
            return;
         case 40:
            Actor.handleResultsScreen(frameTicks);
            return;
         case 41:
         default:
            return;
         case 62:
            Actor.handleSoundScreen(frameTicks);
            return;
         case 80:
            GameState.handleStatsScreen(frameTicks);
      }
   }

   public static void resetInputState() {
      // Clears all five key bit sets, so no earlier press, hold or release remains.
      GameState.keysPressed = 0;
      GameState.repeatedKeys = 0;
      GameState.heldKeys = 0;
      GameState.pressedKeys = 0;
      GameState.releasedKeys = 0;
   }

   /**
    * Key bits are indexed by buttonForKey. A press sets both the pressed and the held bit and
    * records the press time in ms since startTime. releaseKey sets the released bit, clears the
    * held bit and zeroes the time.
    */
   public static void pressKey(GameState state, int key) {
      int buttonIdx = GameState.buttonForKey(key);
      GameState.pressedKeys |= 1 << buttonIdx;
      GameState.heldKeys |= 1 << buttonIdx;
      GameState.keyPressTimes[buttonIdx] = (int) (System.currentTimeMillis() - GameState.startTime);
   }

   public static void releaseKey(GameState state, int key) {
      int buttonIdx = GameState.buttonForKey(key);
      GameState.releasedKeys |= 1 << buttonIdx;
      GameState.heldKeys &= ~(1 << buttonIdx);
      GameState.keyPressTimes[buttonIdx] = 0;
   }

   /**
    * Looks in chain list 4 for balls whose colour matches neither neighbour, excluding colours
    * above 9. Such a ball takes a neighbour's colour when that neighbour is below 9. With both
    * neighbours, collectChainPair decides, and prev wins when its value is smaller. With
    * applyChanges false, it only reports whether such a ball exists and returns at the first one.
    */
   public static boolean mergeSprites(boolean applyChanges) {
      Actor current = Actor.lists[4];
      boolean changed = false;

      for (; current != null; current = current.next) {
         current.trailIdx = -1;
         boolean isolated = true;
         if (current.prev != null && current.prev.informed == current.informed) {
            isolated = false;
         }

         if (current.next != null && current.next.informed == current.informed) {
            isolated = false;
         }

         if (current.informed > 9) {
            isolated = false;
         }

         if (isolated) {
            boolean prevMatch = false;
            boolean nextMatch = false;
            if (current.prev != null && current.prev.informed < 9) {
               prevMatch = true;
            }

            if (current.next != null && current.next.informed < 9) {
               nextMatch = true;
            }

            if (prevMatch || nextMatch) {
               changed = true;
               if (!applyChanges) {
                  return true;
               }

               int newSubtype = 0;
               int prevChain;
               if (prevMatch && nextMatch) {
                  Actor[] pair = new Actor[2];
                  prevChain = ScreenRenderer.collectChainPair(current.prev, pair);
                  int nextChain = ScreenRenderer.collectChainPair(current.next, pair);
                  if (prevChain < nextChain) {
                     newSubtype = current.prev.informed;
                  } else {
                     newSubtype = current.next.informed;
                  }
               } else if (nextMatch) {
                  newSubtype = current.next.informed;
               } else if (prevMatch) {
                  newSubtype = current.prev.informed;
               }

               // Changes apply in place during the walk, so a later ball already sees an earlier
               // ball's new colour. trailIdx keeps the old colour, and -1 means unchanged.
               current.trailIdx = current.informed;
               current.informed = newSubtype;
            }
         }
      }

      if (applyChanges) {
         // Each changed ball spawns a kind-13 marker that carries the new colour and is owned by
         // the ball. The ball itself goes back to its old colour.
         for (current = Actor.lists[4]; current != null; current = current.next) {
            if (current.trailIdx >= 0) {
               Actor marker;
               (marker = new Actor((byte) 13, current.pos[0], current.pos[1], (byte) 8)).flags = current.flags;
               marker.informed = current.informed;
               marker.owner = current;
               current.informed = current.trailIdx;
            }
         }
      }

      return changed;
   }

   /**
    * The save buffer is little-endian. Addresses 0-7 are shared by all profiles: 6 is the profile
    * index and 7 the unlock bits. From 8 on, saveOffset (profile*758) is added. The per-profile
    * block runs to 765: score slots 278-533, highScores 534-589, bestTimes 590-637, stat totals
    * 638-729, mode 1 table 730-750 and endurance table 751-765. Profile 3 at 2274 therefore ends
    * at byte 3039, the last of the 3040 bytes stored.
    */
   public static void writeByte(int address, int value) {
      if (address >= 0 + 8) {
         address += GameState.saveOffset;
      }

      GameState.saveData[address] = (byte) value;
   }

   /**
    * Returns the signed byte, so a stored 200 reads back as -56.
    */
   public static byte readByte(int address) {
      if (address >= 0 + 8) {
         address += GameState.saveOffset;
      }

      return GameState.saveData[address];
   }

   public static void writeShort(int offset, int value) {
      if (offset >= 0 + 8) {
         offset += GameState.saveOffset;
      }

      GameState.saveData[offset] = (byte) value;
      GameState.saveData[offset + 1] = (byte) (value >> 8);
   }

   /**
    * Joins the low and high byte. The cast sign-extends, so 0xFFFF reads back as -1.
    */
   public static short readShort(int offset) {
      if (offset >= 0 + 8) {
         offset += GameState.saveOffset;
      }

      return (short) ((GameState.saveData[offset] & 255) + ((GameState.saveData[offset + 1] & 255) << 8));
   }

   public static int readInt(int address) {
      int value;
      if (address >= 0 + 8) {
         address += GameState.saveOffset;
      }

      value = (GameState.saveData[address] & 255)
         + ((GameState.saveData[address + 1] & 255) << 8)
         + ((GameState.saveData[address + 2] & 255) << 16)
         + ((GameState.saveData[address + 3] & 255) << 24);
      return value;
   }

   /**
    * Moves saveData to and from the single record of the record store. Saving first copies
    * highScores to 534 and bestTimes to 590 of the current profile block. An empty store is filled
    * by a save. A load from an empty store leaves the buffer unchanged, refreshes the arrays from
    * it and returns false. Otherwise the method returns true, also when a store call threw.
    */
   public static boolean saveRecordStore(boolean saving) {
      if (saving) {
         for (int slotIdx = 0; slotIdx < 7 * 2; ++slotIdx) {
            writeInt(534 + (slotIdx << 2), GameState.highScores[slotIdx]);
         }

         for (int scoreIdx = 0; scoreIdx < 12; ++scoreIdx) {
            writeInt(295 * 2 + (scoreIdx << 2), GameState.bestTimes[scoreIdx]);
         }
      }

      RecordStore store = null;
      try {
         if ((store = RecordStore.openRecordStore("/BBuster_v023.sav", true)).getNumRecords() <= 0) {
            if (!saving) {
               store.closeRecordStore();
               loadRecordsFromBuffer();
               return false;
            }

            store.addRecord(GameState.saveData, 0, 3040);
         } else if (saving) {
            store.setRecord(1, GameState.saveData, 0, 3040);
         } else {
            store.getRecord(1, GameState.saveData, 0);
         }

         store.closeRecordStore();
      } catch (Exception ignored) {
         // A failed add, set or read still closes the store it opened.
         try {
            store.closeRecordStore();
         } catch (Exception closed) {
         }
      }

      if (!saving) {
         loadRecordsFromBuffer();
      }

      return true;
   }

   /**
    * Copies the 14 high scores and 12 best times from the current profile block, creating both
    * arrays on the first call.
    */
   public static void loadRecordsFromBuffer() {
      if (GameState.highScores == null) {
         GameState.highScores = new int[7 * 2];
         GameState.bestTimes = new int[12];
      }

      for (int slotIdx = 0; slotIdx < 7 * 2; ++slotIdx) {
         GameState.highScores[slotIdx] = readInt(534 + (slotIdx << 2));
      }

      for (int scoreIdx = 0; scoreIdx < 12; ++scoreIdx) {
         GameState.bestTimes[scoreIdx] = readInt(295 * 2 + (scoreIdx << 2));
      }

   }

   /**
    * Sums the 64 per-slot best scores stored from 278 in the current profile.
    */
   public static int sumScores() {
      int totalScore = 0;

      for (int i = 0; i < 16 * 4; ++i) {
         totalScore += readInt(278 + (i << 2));
      }

      return totalScore;
   }

   /**
    * A set bit world in short 12 means the world is unlocked.
    */
   public static boolean isWorldLocked(int world) {
      if ((readShort(12) & 1 << world) == 0) {
         return true;
      } else {
         return false;
      }
   }

   public static void unlockWorld(int world) {
      if (isWorldLocked(world)) {
         // Unlocking a world also unlocks its stage 0.
         writeShort(12, readShort(12) | 1 << world);
         unlockStage(world, 0);
      }

   }

   /**
    * Byte world+16 holds the stage bits, so each world has room for 8 stages.
    */
   public static boolean isStageLocked(int world, int stage) {
      // A negative world reports no locked stage and is ignored by unlockStage.
      if (world < 0) {
         return false;
      } else if ((readByte(world + 16) & 1 << stage) == 0) {
         return true;
      } else {
         return false;
      }
   }

   private static void unlockStage(int world, int stage) {
      if (world < 0) {
         return;
      }

      if (isStageLocked(world, stage)) {
         writeByte(world + 16, readByte(world + 16) | 1 << stage);
      }

   }

   public static boolean isWorldFinished(int world) {
      if ((readShort(14) & 1 << world) == 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Marks a world finished only once. It stores world+1 in short 37, sets the world's bit and
    * bits 12-13 in short 14, and unlocks the next world unless this is world 4. Finishing world 0
    * also selects character 1 and sets bits 0 to worldStageCounts[0] in byte 16, one more than the
    * stage count; 4 stages give 31.
    */
   public static void finishWorld(int world) {
      if (!isWorldFinished(world)) {
         writeShort(37, world + 1);
         writeShort(14, readShort(14) | 1 << world | 3 << 12);
         if (world == 0) {
            GameState.selectedCharacter = 1;
            writeByte(10, GameState.selectedCharacter);
            writeByte(16, (1 << GameState.worldStageCounts[0] + 1) - 1);
         }

         if (world != 4) {
            unlockWorld(world + 1);
         }

      }
   }

   /**
    * Tests bit unlockId of the shared byte 7.
    */
   public static boolean isUnlocked(int unlockId) {
      if ((readByte(7) & 1 << unlockId) == 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Sets the shared unlock bit only once. For ids 0 to 3 it also prepares that profile's block by
    * switching saveOffset to id*758. It unlocks world 0 and its stage 0, sets byte 11 to 3, sets
    * the starter items (world column -1) and the first unlock of each group, and writes 2 to bytes
    * 41-43. saveOffset is restored afterwards, so the current profile does not change.
    */
   public static void grantUnlock(int unlockId) {
      if (!isUnlocked(unlockId)) {
         writeByte(7, readByte(7) | 1 << unlockId);
         // Unlocks 0-3 also initialise the save block of profile unlockId. Index 3 additionally
         // sets byte 11 to 15 and all 32 bits of 25.
         if (unlockId <= 0 + 3) {
            int profileIdx = unlockId;
            int savedOffset = GameState.saveOffset;
            // each profile keeps its own block of the save data
            GameState.saveOffset = profileIdx * 758;
            unlockWorld(0);
            writeByte(11, 0x0 + 3);
            unlockWorldItems(-1);
            int unlockMask = readInt(25);

            for (int groupIdx = 0; groupIdx < 3; ++groupIdx) {
               unlockMask |= 1 << GameState.unlockIds[groupIdx][0];
            }

            writeInt(25, unlockMask);

            for (int groupIdx = 0; groupIdx < 3; ++groupIdx) {
               writeByte(groupIdx + 41, 2);
            }

            if (profileIdx == 0 + 3) {
               writeByte(11, 12 + 3);
               writeInt(25, -1);
            }

            GameState.saveOffset = savedOffset;
         }
      }

   }

   /**
    * Grants unlocks 0 to 2, which prepares those profiles only when they were not yet unlocked. It
    * then stores profile 0 in shared byte 6 and points saveOffset at that profile's block.
    */
   public static void resetProgress() {
      // Unlock 3 is not granted here, so the block for profile 3 is left as it is.
      grantUnlock(0);
      grantUnlock(0 + 1);
      grantUnlock(0 + 2);
      GameState.profileIndex = 0;
      writeByte(6, GameState.profileIndex);
      GameState.saveOffset = 758 * GameState.profileIndex;
   }

   /**
    * grantUnlock passes -1 to select the starter items; updateProgress passes the finished world.
    */
   private static void unlockWorldItems(int world) {
      int unlockMask = readInt(25);

      for (int item = 0; item < GameState.itemTable.length; ++item) {
         int itemWorld;
         // Items whose world column equals world get their unlock bit. The int mask covers 32
         // items.
         if ((itemWorld = GameState.itemTable[item][3]) == world) {
            unlockMask |= 1 << item;
         }
      }

      writeInt(25, unlockMask);
   }

   /**
    * Loads sound soundIdx only once, from resource soundIdx+45, into a table of 39 entries created
    * on first use. An empty chunk or a failure leaves the entry null, so a later call tries again.
    */
   static void loadSound(int soundIdx) {
      if (GameState.soundData == null) {
         GameState.soundData = new byte[27 + 12][];
      }

      try {
         int index = soundIdx;
         if (GameState.soundData[index] != null) {
            return;
         }

         byte[] chunk;
         if ((chunk = ScreenRenderer.loadResourceChunk(index + 45, false)).length != 0) {
            GameState.soundData[index] = chunk;
         }
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Stops the current clip whenever soundIdx is not negative; the index does not pick which clip.
    */
   public static void stopSound(int soundIdx) {
      if (soundIdx >= 0 && GameState.currentClip != null) {
         try {
            GameState.currentClip.stop();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Plays a loaded sound through AudioClip, stopping the current clip first. Nothing plays for
    * soundIdx 0 or below, with sound switched off or with an unloaded entry, but bgmSelected is
    * still set for 15 and cleared otherwise. currentMusic changes only when the clip starts
    * without an exception.
    */
   static void playSound(int soundIdx) {
      if (soundIdx == 0 + 15) {
         GameState.bgmSelected = true;
      } else {
         GameState.bgmSelected = false;
      }

      if (soundIdx > 0 && GameState.soundEnabled && GameState.soundData[soundIdx] != null) {
         stopSound(GameState.currentMusic);

         try {
            // "MMMD" header marks an MMF clip, anything else is played as MIDI
            if (GameState.soundData[soundIdx][0] == 77 && GameState.soundData[soundIdx][1] == 77 && GameState.soundData[soundIdx][2] == 77 && GameState.soundData[soundIdx][3] == 68) {
               GameState.currentClip = new AudioClip(1, GameState.soundData[soundIdx], 0, GameState.soundData[soundIdx].length);
            } else {
               GameState.currentClip = new AudioClip(3, GameState.soundData[soundIdx], 0, GameState.soundData[soundIdx].length);
            }

            GameState.currentClip.play(1, 5);
            GameState.currentMusic = soundIdx;
            return;
         } catch (Exception ignored) {
            return;
         }
      }

   }

   /**
    * Closes and drops the connection, ignoring errors from close, and zeroes the byte count.
    */
   public static void closeConnection() {
      try {
         if (GameState.connection != null) {
            GameState.connection.close();
         }
      } catch (Exception ignored) {
         ;
      }

      GameState.connection = null;
      System.gc();
      GameState.connectionBytes = 0;
   }

   /**
    * Softkey values: a positive value is a string index, a negative one an icon id, and 0 means
    * nothing. Clearing softkeysDrawn makes drawMessage repaint on its next call. The right text is
    * the first parameter.
    */
   public static void setMessage(int rightText, int leftText, boolean showBar) {
      GameState.leftSoftkey = leftText;
      GameState.rightSoftkey = rightText;
      GameState.softkeyBar = showBar;
      GameState.softkeysDrawn = false;
   }

   public static void drawMessage(Graphics g) {
      // Repaints only after setMessage or a screen change has cleared softkeysDrawn. Screens 16
      // and 40 are the exception and repaint on every call.
      if (!GameState.softkeysDrawn || GameState.currentScreen == 16 || GameState.currentScreen == 40) {
         if (GameState.softkeyBar) {
            g.setColor(-16777216);
            g.fillRect(0, 144, 128, 15);
            g.setColor(-729833);
            g.drawLine(0, 145, 128, 145);
         }

         if (GameState.leftSoftkey != 0) {
            if (GameState.leftSoftkey > 0) {
               GameState.textFont.setCurrentMap(0);
               GameState.textFont.drawEncodedText(g, GameState.strings[GameState.leftSoftkey], 1 + 2, 128 + 28, 36);
            } else {
               drawCornerIcon(g, GameState.leftSoftkey < 0 ? -GameState.leftSoftkey : GameState.leftSoftkey, true);
            }
         }

         if (GameState.rightSoftkey != 0) {
            if (GameState.rightSoftkey > 0) {
               GameState.textFont.setCurrentMap(0);
               GameState.textFont.drawEncodedText(g, GameState.strings[GameState.rightSoftkey], 128 - 3, 128 + 28, 40);
            } else {
               drawCornerIcon(GameState.backGraphics, GameState.rightSoftkey < 0 ? -GameState.rightSoftkey : GameState.rightSoftkey, false);
            }
         }

         GameState.softkeysDrawn = true;
      }
   }

   /**
    * Only icon 7 has art: frame 26 in the bottom-left corner, or frame 27 in the bottom-right.
    * Other ids draw nothing.
    */
   private static void drawCornerIcon(Graphics g, int iconId, boolean isLeft) {
      int id = -1;
      if (iconId == 7) {
         id = 26;
      }

      if (id != -1) {
         if (isLeft) {
            GameState.arrowSprite.drawFrame(g, 26, 0, 128 + 31, 0, 0, 0);
         } else {
            GameState.arrowSprite.drawFrame(g, 27, 128, 128 + 31, 0, 0, 0);
         }
      }

   }

   /**
    * levelCleared latches once clearedCount reaches clearTarget, except in mode 1. The level ends
    * on the first later call that finds chain list 4 empty and no bonus active, or the game over.
    * Only that call returns true.
    */
   public static boolean checkGameOver() {
      if (GameState.gameMode != 1 && !GameState.levelCleared && GameState.clearedCount >= GameState.clearTarget) {
         GameState.levelCleared = true;
         GameState.clearTimer = 0;
      }

      if (GameState.levelCleared && Actor.lists[4] == null && (!GameState.bonusActive || GameState.gameOver)) {
         GameState.bonusActive = false;
         ScreenRenderer.endLevel(true);
         return true;
      }

      return false;
   }

   /**
    * Stage 0 starts at step 0 with text 291 and queues two colours. Stage 1 starts at step 10 with
    * text 299. Stages 2 and 3 start at steps 70 and 80 with no text, so they show no message and
    * leave scenePhase as it was.
    */
   public static void startTutorial() {
      GameState.tutorialPrompt = -1;
      GameState.eventFlags = 0;
      GameState.tutorialCounter = 0;
      GameState.tutorialTimer = 0;
      GameState.tutorialText = 0;
      switch (GameState.stage) {
         case 0:
            ScreenRenderer.pushNextColor(GameState.activeColors[0]);
            ScreenRenderer.pushNextColor(GameState.activeColors[1]);
            GameState.tutorialStep = 0;
            GameState.tutorialText = 291;
            break;
         case 1:
            GameState.tutorialStep = 10;
            GameState.tutorialText = 299;
            break;
         case 2:
            GameState.tutorialStep = 70;
            break;
         case 3:
            GameState.tutorialStep = 80;
      }

      if (GameState.tutorialText > 0) {
         showEncodedMessage(GameState.strings[GameState.tutorialText], 0, GameState.stage > 1);
         GameState.scenePhase = 1;
      }

   }

   /**
    * Clears the delay and the event flags. With advance, it moves step and text on by one and
    * shows the new text with pendingEvent 29. A text that was 0 becomes 1 and shows nothing.
    */
   public static void advanceTutorial(boolean advance) {
      GameState.tutorialDelay = 0;
      GameState.eventFlags = 0;
      if (advance) {
         ++GameState.tutorialStep;
         ++GameState.tutorialText;
         if (GameState.tutorialText > 1) {
            showEncodedMessage(GameState.strings[GameState.tutorialText], 0, GameState.tutorialStep != 0 && GameState.tutorialStep != 1);
            GameState.pendingEvent = 29;
            GameState.eventStage = -1;
         }
      }

   }

   /**
    * Zeroes updateDelay for actors of kind 3 or 50 in list 6. Without all, only those with
    * informed below 9 are reset.
    */
   public static void resetTimers(boolean all) {
      for (Actor actor = Actor.lists[6]; actor != null; actor = actor.next) {
         if (actor.kind == 3 || actor.kind == 50) {
            if (all || actor.informed < 9) {
               actor.updateDelay = 0;
            }
         }
      }

   }

   /**
    * Switches the active shooter. The old one moves from list flags 2|4 back to 2 and the new one
    * from 2 to 2|4; then the aim is set and the aim points are recomputed.
    */
   public static void selectShooter(int shooter, int angle) {
      boolean shooterChanged;
      if (shooterChanged = shooter != GameState.playerIndex) {
         if (GameState.playerIndex >= 0) {
            Actor.removeFromList(GameState.shooters[GameState.playerIndex], 2 | 4);
            Actor.addToList(GameState.shooters[GameState.playerIndex], 2, false);
         }

         GameState.playerIndex = shooter;
      }

      GameState.aimAngle = angle;
      // Setting the timer to a full reload lets fireShot fire on the next call.
      GameState.reloadTimer = GameState.reloadTime;
      if (shooterChanged) {
         Actor.removeFromList(GameState.shooters[GameState.playerIndex], 2);
         Actor.addToList(GameState.shooters[GameState.playerIndex], 2 | 4, false);
      }

      updateAimPoints();
   }

   public static void turnAim(int delta) {
      // Angles are degrees in 12-bit. Adding 360<<12 keeps a negative delta positive before the
      // modulo. Example: 359<<12 plus 2<<12 wraps to 1<<12.
      GameState.aimAngle = (GameState.aimAngle + delta + (360 << 12)) % (360 << 12);
      updateAimPoints();
   }

   /**
    * Fills up to 4 aim guide points, each one 32768 (8<<12) further along the aim, since
    * moveAlongPath at speed 1024 adds the step once. It stops after the first point out of bounds,
    * and that point is still stored.
    */
   public static void updateAimPoints() {
      boolean blocked = false;
      GameState.aimPointCount = 0;
      int[] point;
      (point = new int[2])[0] = GameState.shooters[GameState.playerIndex].pos[0];
      point[1] = GameState.shooters[GameState.playerIndex].pos[1];
      // The start point is pushed out by 57344 (14<<12) along the aim. x uses sinDegrees(a) and y
      // sinDegrees(90-a); sinTable holds the cosine, so 0 degrees aims along +x.
      point[0] += 256 * 224 * SpriteFont.sinDegrees(GameState.aimAngle + 2048 >> 12) >> 12;
      point[1] += 256 * 224 * SpriteFont.sinDegrees(90 - (GameState.aimAngle + 2048 >> 12)) >> 12;
      int[] step;
      (step = new int[2])[0] = (int) (32768L * SpriteFont.sinDegrees(GameState.aimAngle + 2048 >> 12) >> 12);
      step[1] = (int) (32768L * SpriteFont.sinDegrees(90 - (GameState.aimAngle + 2048 >> 12)) >> 12);

      while (!blocked && GameState.aimPointCount < 4) {
         if (moveAlongPath(point, step, 1024, false)) {
            blocked = true;
         }

         GameState.aimPointsX[GameState.aimPointCount] = point[0];
         GameState.aimPointsY[GameState.aimPointCount] = point[1];
         ++GameState.aimPointCount;
      }

   }

   /**
    * Fires only once reloadTimer has reached reloadTime. The shot takes the colour waiting in the
    * current nextColors slot. That slot is then refilled and nextColorIndex moves to the other
    * slot, so the two slots work as an alternating queue.
    */
   public static void fireShot(boolean manual) {
      if (GameState.reloadTimer >= GameState.reloadTime) {
         GameState.reloadTimer = 0;
         ++GameState.shotCounter;
         // The shot's shotStats slot is zeroed here. The counter is stored in pathPos at the end,
         // and addScore receives it as shotId.
         int shotSlot = GameState.shotCounter % 20;
         GameState.shotStats[shotSlot << 1] = 0;
         GameState.shotStats[(shotSlot << 1) + 1] = 0;
         Actor shot;
         (shot = new Actor((byte) 3, GameState.shooters[GameState.playerIndex].pos[0], GameState.shooters[GameState.playerIndex].pos[1], (byte) 6)).flags = 1;
         if (GameState.powerShot) {
            shot.informed = 11;
         } else {
            if (GameState.tutorialMode && GameState.tutorialStep == 3) {
               shot.informed = GameState.activeColors[1];
            } else {
               int loaded = GameState.nextColors[GameState.nextColorIndex];
               GameState.tmpValue = GameState.random.nextInt();
               int weightSum = 0;

               int colorIdx;
               for (colorIdx = 0; colorIdx < GameState.activeColorCount; ++colorIdx) {
                  weightSum += GameState.remainingCounts[GameState.activeColors[colorIdx]];
               }

               if (weightSum > 0) {
                  // weighted pick by how many balls of each color are on the track
                  GameState.tmpValue = (GameState.tmpValue < 0 ? -GameState.tmpValue : GameState.tmpValue) % (weightSum << 8);
                  weightSum = 0;

                  for (colorIdx = 0; colorIdx < GameState.activeColorCount; ++colorIdx) {
                     weightSum += GameState.remainingCounts[GameState.activeColors[colorIdx]] << 8;
                     if (GameState.tmpValue < weightSum || colorIdx == GameState.activeColorCount - 1) {
                        break;
                     }
                  }

                  GameState.nextColors[GameState.nextColorIndex] = GameState.activeColors[colorIdx];
               } else {
                  // When all counts are 0, the colour is picked uniformly.
                  GameState.nextColors[GameState.nextColorIndex] = GameState.activeColors[(GameState.tmpValue < 0 ? -GameState.tmpValue : GameState.tmpValue) % GameState.activeColorCount];
               }

               Actor lead;
               // Override: if the front ball has passed difficultyParams[4]/4096 of the track, then
               // with chance difficultyParams[5]/4096 the new colour copies its colour.
               if ((lead = GameState.chainTail(Actor.lists[4], true)) != null
                  && lead.informed < GameState.activeColorCount
                  && lead.pathPos > (int) ((long) GameState.pathEnd * GameState.difficultyParams[4] >> 12)
                  && (GameState.tmpValue = ((GameState.tmpValue = GameState.random.nextInt()) < 0 ? -GameState.tmpValue : GameState.tmpValue) % 4096) < GameState.difficultyParams[5]) {
                  GameState.nextColors[GameState.nextColorIndex] = lead.informed;
               }

               ++GameState.nextColorIndex;
               if (GameState.nextColorIndex == 2) {
                  GameState.nextColorIndex = 0;
               }

               // A queued colour of 12 or 13 plays the shooter's animation 0.
               if (GameState.nextColors[GameState.nextColorIndex] == 12 || GameState.nextColors[GameState.nextColorIndex] == 13) {
                  GameState.shooters[GameState.playerIndex].playAnim(0, true);
               }

               shot.informed = loaded;
            }
         }

         // The speed is 1228800 (300<<12), or 2048000 (500<<12) for a power shot, split into x and
         // y by the aim angle as in updateAimPoints.
         shot.vel[0] = (int) ((long) (GameState.powerShot ? 2048000 : 1228800) * SpriteFont.sinDegrees(GameState.aimAngle + 2048 >> 12) >> 12);
         shot.vel[1] = (int) ((long) (GameState.powerShot ? 2048000 : 1228800) * SpriteFont.sinDegrees(90 - (GameState.aimAngle + 2048 >> 12)) >> 12);
         // The trail holds 4 points and starts at the muzzle; trailIdx is the next free entry.
         shot.trailX = new int[4];
         shot.trailY = new int[4];
         shot.trailX[0] = shot.pos[0];
         shot.trailY[0] = shot.pos[1];
         shot.trailIdx = 1;
         if (shot.informed == 11) {
            // Plays sound 33 when the shot's value is 11, and sound 18 otherwise.
            playSound(18 + 20 - 5);
         } else {
            playSound(5 + 20 - 7);
         }

         if (GameState.powerShot) {
            shot.playAnim(0, true);
         } else if (shot.informed == 9) {
            shot.playAnim(1, true);
         } else if (shot.informed == 10) {
            shot.playAnim(10, true);
         }

         shot.pathPos = GameState.shotCounter;
      }

   }

   /**
    * Stores the value low byte first, the order readInt expects.
    */
   public static void writeInt(int address, int value) {
      if (address >= 0 + 8) {
         address += GameState.saveOffset;
      }

      GameState.saveData[address] = (byte) value;
      GameState.saveData[address + 1] = (byte) (value >> 8);
      GameState.saveData[address + 2] = (byte) (value >> 16);
      GameState.saveData[address + 3] = (byte) (value >>> 24);
   }

   /**
    * Copies sceneData into listItems, starts the scroll list and clears the drawn flags the same
    * way setScreen does.
    */
   public static void startScene(int sceneId, int[] sceneData, int tickDelay) {
      GameState.currentMenu = sceneData;
      // listItems must hold at least sceneData.length ints.
      GameState.listCount = sceneData.length;

      for (int idx = 0; idx < GameState.listCount; ++idx) {
         GameState.listItems[idx] = sceneData[idx];
      }

      SpriteFont.initScrollList(sceneId, tickDelay);
      GameState.backgroundDrawn = false;
      GameState.contentDrawn = false;
      GameState.redrawOverlay = false;
      GameState.softkeysDrawn = false;
      GameState.redrawCursor = false;
   }

   public static void showEncodedMessage(byte[] text, int offset, boolean bgm) {
      GameState.showMessage(GameState.decodeText(text), offset, bgm);
   }

   /**
    * pathPos is 12-bit with 4 steps per path segment. The fraction below one step is dropped, so
    * positions snap to quarter segments. Example: 22<<12 gives step 22, segment 5, quarter 2 and
    * blend 2048, the midpoint of points 5 and 6. A negative position returns the first point and
    * true; a position past the last segment returns the last point and false.
    */
   public static boolean getPathPoint(int pathPos, int[] outPos) {
      if (pathPos < 0) {
         outPos[0] = GameState.pathX[0];
         outPos[1] = GameState.pathY[0];
         return true;
      } else {
         int step = pathPos >> 12;
         int segment = step >> 2;
         step &= 3;
         int blend = step << 12 >> 2;
         if (segment >= GameState.pathLength - 1) {
            outPos[0] = GameState.pathX[GameState.pathLength - 1];
            outPos[1] = GameState.pathY[GameState.pathLength - 1];
            return false;
         } else {
            outPos[0] = GameState.pathX[segment] + ((GameState.pathX[segment + 1] - GameState.pathX[segment]) * blend >> 12);
            outPos[1] = GameState.pathY[segment] + ((GameState.pathY[segment + 1] - GameState.pathY[segment]) * blend >> 12);
            return true;
         }
      }
   }

   public static boolean getPathTangent(int pathPos, int[] outTangent) {
      if (pathPos < 0) {
         return false;
      } else {
         int step = pathPos >> 12;
         int segment = step >> 2;
         step &= 3;
         int blend = step << 12 >> 2;
         if (segment >= GameState.pathLength - 1) {
            return false;
         } else {
            // skip over hidden path points to the nearest visible segment
            if ((GameState.pathFlags[segment] & 2048) != 0 || (GameState.pathFlags[segment + 1] & 2048) != 0) {
               GameState.tmpValue = 0;

               while ((GameState.pathFlags[segment - GameState.tmpValue] & 2048) != 0 && (GameState.pathFlags[segment + 1 + GameState.tmpValue] & 2048) != 0) {
                  ++GameState.tmpValue;
               }

               if ((GameState.pathFlags[segment - GameState.tmpValue] & 2048) == 0) {
                  segment -= GameState.tmpValue + 1;
               } else {
                  segment += GameState.tmpValue + 1;
               }
            }

            // The smoothed tangent blends from P1-P0 at blend 0 toward P2-P1 at blend 4096,
            // because P1-P0-(2P1-P0-P2) = P2-P1. It needs a following point, which is why segment
            // may go only up to pathLength-3.
            if (GameState.smoothPath && segment <= GameState.pathLength - 3) {
               outTangent[0] = GameState.pathX[segment + 1]
                  - GameState.pathX[segment]
                  - (((GameState.pathX[segment + 1] << 1) - GameState.pathX[segment] - GameState.pathX[segment + 2]) * blend >> 12);
               outTangent[1] = GameState.pathY[segment + 1]
                  - GameState.pathY[segment]
                  - (((GameState.pathY[segment + 1] << 1) - GameState.pathY[segment] - GameState.pathY[segment + 2]) * blend >> 12);
            } else {
               outTangent[0] = GameState.pathX[segment + 1] - GameState.pathX[segment];
               outTangent[1] = GameState.pathY[segment + 1] - GameState.pathY[segment];
            }

            return true;
         }
      }
   }

   /**
    * Returns, in path units, the full length of the first type-2 tunnel that overlaps the segments
    * from pathPos to pathPos+distance, or -1 if none does. Example: a tunnel from segment 10 to 12
    * covers 3 segments, giving 3<<14 = 49152. rampPoints 0, a negative pathPos or a span outside
    * the path also give -1.
    */
   public static int findSegment(int pathPos, int distance) {
      if (pathPos >= 0 && GameState.rampPoints != 0) {
         int endPos = distance + pathPos;
         int startStep = pathPos >> 12;
         int endStep = endPos >> 12;
         int startSegment = startStep >> 2;
         int endSegment = endStep >> 2;
         if (startSegment < GameState.pathLength - 1 && endSegment > 0) {
            // A negative distance gives the span in reverse, so its ends are swapped.
            if (startSegment > endSegment) {
               GameState.tmpValue = startSegment;
               startSegment = endSegment;
               endSegment = GameState.tmpValue;
            }

            for (int idx = 0; idx < GameState.tunnels.length; ++idx) {
               if (GameState.tunnels[idx][2] == 2 && endSegment >= GameState.tunnels[idx][0] - 1 && startSegment < GameState.tunnels[idx][1]) {
                  return GameState.tunnels[idx][1] - GameState.tunnels[idx][0] + 1 << 12 << 2;
               }
            }

            return -1;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Moves pos by vel scaled by speed/1024. With canBounce, leaving the area inside the 21400
    * margin of the 524288 x 593920 field (128 x 145 pixels) reflects one velocity axis. The first
    * matching wall wins, in the order left, top, right, bottom, and pos moves to the crossing
    * point; bounced reports this. Without canBounce, the method returns true when outOfBounds
    * flags the point with margin 21400.
    */
   public static boolean moveAlongPath(int[] pos, int[] vel, int speed, boolean canBounce) {
      boolean hit = false;
      GameState.bounced = false;
      pos[0] += speed * vel[0] >> 10;
      pos[1] += speed * vel[1] >> 10;
      if (canBounce) {
         if (GameState.outOfBounds(pos[0], pos[1], -21400)) {
            GameState.bounced = true;
            int aheadX = pos[0] + 1 * vel[0];
            int aheadY = pos[1] + 1 * vel[1];
            int behindX = pos[0] - 1 * vel[0];
            int behindY = pos[1] - 1 * vel[1];
            // reflect off the wall that was crossed and snap to the crossing point
            if (pos[0] <= 21400 && vel[0] < 0) {
               GameState.bouncePoint[0] = 21400;
               GameState.bouncePoint[1] = aheadY + (int) (((long) (int) ((long) (GameState.bouncePoint[0] - aheadX) * (behindY - aheadY) >> 12) << 24) / (behindX - aheadX) >> 12);
               vel[0] = -vel[0];
            } else if (pos[1] <= 21400 && vel[1] < 0) {
               GameState.bouncePoint[1] = 21400;
               GameState.bouncePoint[0] = aheadX + (int) (((long) (int) ((long) (GameState.bouncePoint[1] - aheadY) * (behindX - aheadX) >> 12) << 24) / (behindY - aheadY) >> 12);
               vel[1] = -vel[1];
            } else if (pos[0] >= 524288 - 21400 && vel[0] > 0) {
               GameState.bouncePoint[0] = 524288 - 21400;
               GameState.bouncePoint[1] = aheadY + (int) (((long) (int) ((long) (GameState.bouncePoint[0] - aheadX) * (behindY - aheadY) >> 12) << 24) / (behindX - aheadX) >> 12);
               vel[0] = -vel[0];
            } else if (pos[1] >= 593920 - 21400 && vel[1] > 0) {
               GameState.bouncePoint[1] = 593920 - 21400;
               GameState.bouncePoint[0] = aheadX + (int) (((long) (int) ((long) (GameState.bouncePoint[1] - aheadY) * (behindX - aheadX) >> 12) << 24) / (behindY - aheadY) >> 12);
               vel[1] = -vel[1];
            } else {
               GameState.bounced = false;
            }

            if (GameState.bounced) {
               pos[0] = GameState.bouncePoint[0];
               pos[1] = GameState.bouncePoint[1];
               if (speed != 1024) {
                  playSound(35);
               }
            }
         }
      } else if (GameState.outOfBounds(pos[0], pos[1], 21400)) {
         hit = true;
      }

      return hit;
   }

   /**
    * Sets up a bonus wheel unless scenePhase is 7. Type 3 builds its slots here from the four
    * groups; type 4 takes them from the actors already in list 7. One kind-24 actor is created per
    * slot and linked after the tail of list 7 when that list has one.
    */
   public static void startWheel(int wheelType, int startValue, int tag) {
      if (GameState.scenePhase == 7) {
         return;
      }

      ScreenRenderer.pickItem(wheelType, true, true);
      if (wheelType == 3) {
         // Each of the four groups gives its item once: worldRewards, or the group's last usable
         // one while that is not available. (Drawing at random until five distinct items came
         // never ended: four groups give four at most.)
         GameState.wheelSlotCount = 0;
         for (GameState.tmpValue = 0; GameState.tmpValue < 4; ++GameState.tmpValue) {
            int item;
            if (!ScreenRenderer.isItemAvailable(item = GameState.worldRewards[GameState.tmpValue])) {
               item = ScreenRenderer.pickItem(GameState.tmpValue, true, false);
            }

            if (item >= 0) {
               for (int existing = 0; existing < GameState.wheelSlotCount; ++existing) {
                  if (GameState.wheelItems[existing] == item) {
                     item = -1;
                     break;
                  }
               }

               if (item >= 0) {
                  GameState.wheelItems[GameState.wheelSlotCount] = item;
                  ++GameState.wheelSlotCount;
               }
            }
         }
      }

      GameState.wheelState = 2;
      GameState.wheelType = wheelType;
      // The spin speed starts at 800<<12 per 1024 ticks of frameTime. The pointer sits at 90<<12,
      // or at 270<<12 for type 4 or when the shooter is below y 53<<12.
      GameState.wheelSpeed = 3276800;
      GameState.wheelParam = startValue & 65535;
      GameState.wheelTag = tag;
      GameState.wheelPointer = 368640;
      if (wheelType == 4 || GameState.shooters[GameState.playerIndex].pos[1] > 217088) {
         GameState.wheelPointer = 1105920;
      }

      // Picks a random start angle from 0 up to 360<<12.
      GameState.wheelAngle = GameState.tmpValue = ((GameState.tmpValue = GameState.random.nextInt()) < 0 ? -GameState.tmpValue : GameState.tmpValue) % (int) (360L * 4096L);
      Actor tail = Actor.lists[7];

      int slot;
      for (slot = 0; slot < GameState.wheelSlotCount; ++slot) {
         Actor segment;
         if (GameState.scenePhase == 8) {
            segment = new Actor((byte) 24, GameState.pathEnd, tail == null ? (byte) 7 : (byte) -1);
         } else {
            segment = new Actor((byte) 24, 0, 0, tail == null ? (byte) 7 : (byte) -1);
         }

         if (tail != null) {
            segment.next = tail.next;
            segment.prev = tail;
            tail.next = segment;
            if (segment.next != null) {
               segment.next.prev = segment;
            }
            tail = segment;
         }

         if (GameState.scenePhase == 6) {
            segment.pathPos = slot;
            segment.referencePos = 1;
         } else {
            segment.referencePos = 0;
         }

         segment.informed = 0;
         segment.offset = GameState.wheelItems[slot];
      }

      // For type 4 the slots follow the order of the list 7 chain: each actor gets its index in
      // pathPos, and its offset becomes that slot's item.
      if (wheelType == 4 && Actor.lists[7] != null) {
         slot = 0;

         for (tail = Actor.lists[7]; tail != null; ++slot) {
            tail.pathPos = slot;
            GameState.wheelItems[slot] = tail.offset;
            tail = tail.next;
         }

         GameState.wheelSlotCount = slot;
      }

   }

   /**
    * Advances the wheel by one frame. State 1 holds while wheelInput is set, state 2 spins and
    * picks, state 3 turns the result under the pointer, and state 4 waits 2000 and then ends;
    * state 0 does nothing. wheelSlotCount must be above 0 here, because the slice angle divides by
    * it.
    */
   public static void updateWheel() {
      if (GameState.wheelState == 1) {
         if (GameState.wheelInput == 0) {
            GameState.wheelState = 2;
         }

         GameState.wheelInput = 0;
      } else if (GameState.wheelState == 2) {
         // A press of a key in mask 0x80040 stops the spin at once.
         if ((GameState.keysPressed & 0x80040) != 0 && GameState.wheelInput == 0 && !GameState.paused) {
            playSound(16);
            GameState.wheelSpeed = 0;
         } else {
            if (GameState.wheelInput == 0 && !GameState.paused) {
               // Slows by 240<<12 per 1024 ticks, so a wheel starting at 800<<12 stops after about
               // 3400 ticks.
               GameState.wheelSpeed -= 240 * 4096 * GameState.frameTime >> 10;
            }

            if ((GameState.wheelAngle += GameState.wheelSpeed * GameState.frameTime >> 10) > 1474560) {
               GameState.wheelAngle -= 1474560;
            }
         }

         GameState.wheelInput = 0;
         // Example: 4 slots give slices of 90<<12. The hovered slot is the slice of the shifted
         // wheel angle that lies under wheelPointer.
         int sliceAngle = 1474560 / GameState.wheelSlotCount;
         if ((GameState.tmpValue = GameState.wheelPointer - (GameState.wheelAngle - sliceAngle / 2 + 1474560) % 1474560) < 0) {
            GameState.tmpValue += 1474560;
         }

         GameState.wheelHover = GameState.tmpValue = (GameState.tmpValue = GameState.tmpValue < 0 ? GameState.tmpValue + 1474560 : GameState.tmpValue) / sliceAngle;
         if (GameState.wheelSpeed <= 0) {
            GameState.wheelResult = GameState.wheelHover;
            GameState.wheelState = 3;
            GameState.wheelTarget = GameState.wheelPointer;
            int centerX = GameState.shooters[GameState.playerIndex].pos[0];
            int centerY = GameState.shooters[GameState.playerIndex].pos[1] - 81920;
            // Type 4 only shows the prize actor. applyItem is called only for other types.
            if (GameState.wheelType == 4) {
               int prize = GameState.wheelItems[GameState.wheelResult];
               Actor.create(
                  centerX + 30 * SpriteFont.sinDegrees(GameState.wheelTarget + 2048 >> 12),
                  centerY + 30 * SpriteFont.sinDegrees(90 - (GameState.wheelTarget + 2048 >> 12)),
                  133,
                  prize,
                  1
               )
                  .frameTimer = 3000;
               return;
            }

            // applyItem receives the wheel's value and tag, and the popup uses the item's third
            // itemTable column.
            ScreenRenderer.applyItem(GameState.wheelItems[GameState.wheelResult], GameState.wheelParam, GameState.wheelTag);
            Actor.create(
               centerX + 30 * SpriteFont.sinDegrees(GameState.wheelTarget + 2048 >> 12),
               centerY + 30 * SpriteFont.sinDegrees(90 - (GameState.wheelTarget + 2048 >> 12)),
               GameState.itemTable[GameState.wheelItems[GameState.wheelResult]][2],
               0,
               1
            )
               .frameTimer = 2000;
         }
      } else {
         int sliceAngle;
         if (GameState.wheelState == 3) {
            sliceAngle = 1474560 / GameState.wheelSlotCount;
            if ((GameState.tmpValue = GameState.wheelTarget - (GameState.wheelAngle + sliceAngle * GameState.wheelResult) % 1474560) < 0) {
               GameState.tmpValue += 1474560;
            }

            // Turns at 100<<12 per 1024 ticks the short way round. When the remaining angle
            // switches sides, the target has been passed, so the angle snaps to it and state 4
            // starts.
            int direction = GameState.tmpValue > 737280 ? 1 : -1;
            GameState.wheelAngle -= direction * 100 * 4096 * GameState.frameTime >> 10;
            if ((GameState.tmpValue = GameState.wheelTarget - (GameState.wheelAngle + sliceAngle * GameState.wheelResult) % 1474560) < 0) {
               GameState.tmpValue += 1474560;
            }

            if (direction != (GameState.tmpValue > 737280 ? 1 : -1)) {
               GameState.wheelAngle = (GameState.wheelTarget - sliceAngle * GameState.wheelResult + 1474560) % 1474560;
               GameState.wheelTimer = 0 + 2000;
               GameState.wheelState = 4;
            }

            GameState.wheelAngle = (GameState.wheelAngle + 1474560) % 1474560;
         } else if (GameState.wheelState == 4 && (GameState.wheelTimer -= GameState.frameTime) <= 0) {
            // In scene phase 9 the value of the chosen item is added to the score.
            if (GameState.scenePhase == 0 + 9) {
               GameState.score += GameState.wheelItems[GameState.wheelResult];
            }

            GameState.wheelState = 0;
            Actor.lists[7] = null;
         }
      }

   }

   /**
    * Decodes the pattern and formats it with the decoded argument as its only parameter.
    */
   public static String decodeString(byte[] pattern, byte[] argument) {
      return GameState.formatText(GameState.decodeText(pattern), new String[]{GameState.decodeText(argument)});
   }
}
