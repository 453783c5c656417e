/*
 * Drives one emulated game session through the campaign's ways into a level. The tests run in name
 * order because each one starts on the screen and save that the previous one left. The first test
 * starts the MIDlet and skips the tutorial. The later tests reach levels through the map, the
 * menu's direct entry and the pause menu, checking GameState fields and save bytes after each
 * step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign's ways into a level, one after another on one save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends GameDriver {

    @Test
    public void a_skippingTheTutorialOpensWorld1OnTheMap() throws Exception {
        newGameSkippingTheTutorial();
        // Screen 16 is the map; selection 1 with world 1 and its stage 0 unlocked shows that the
        // skip opened world 1.
        assertEquals(16, GameState.currentScreen);
        assertEquals(1, GameState.listSelected);
        assertFalse(GameHelper.isWorldLocked(1));
        assertFalse(GameHelper.isStageLocked(1, 0));
    }

    @Test
    public void b_theChosenCharacterIsSavedAndPlays() throws Exception {
        // Fire on the map leads to screen 20, where one press of right moves to another character;
        // fire saves it as 2 in byte 10 before loading starts on screen 3.
        press(FIRE);
        waitForScreen(20, 3000);
        settle();
        press(RIGHT);
        press(FIRE);
        waitForScreen(3, 3000);
        assertEquals(2, GameHelper.readByte(10));
        enterLevel();
        assertEquals(2, GameState.selectedCharacter);
        assertEquals(1, GameState.currentWorld);
        // Leave through the pause menu to the main menu.
        pause();
        // Entry 48 raises dialog 88; confirming it goes through loading to the main menu, screen
        // 10, where the next test begins.
        choose(48);
        settle();
        assertEquals(88, GameState.dialogId);
        press(FIRE);
        throughLoading(10);
    }

    @Test
    public void c_continueLoadsTheNextFreeLevel() throws Exception {
        // Presses nothing when the previous test already ended on screen 10.
        backToMenu();
        // Entry 16 skips the map and goes straight to screen 20, so the level loaded is the first
        // free one: world 1, stage 0.
        choose(16);
        waitForScreen(20, 3000);
        settle();
        press(FIRE);
        waitForScreen(3, 3000);
        enterLevel();
        assertEquals(1, GameState.currentWorld);
        assertEquals(0, GameState.stage);
        assertEquals(2, GameHelper.readByte(45));
        // Play brings a bonus ball; three of its coins turn the item wheel (startWheel type 3): one
        // item of each group, and the pick that fire stops on is handed over as a collected item.
        waitFor(new Condition() { public boolean met() { return GameState.bonusActive; } }, 5000);
        pause();
        // A prize already waits in list 7 (as a won level's bonus does): the slots join after it.
        Actor prize = new Actor((byte) 24, 0, 0, (byte) 7);
        prize.pathPos = -1;
        GameHelper.startWheel(3, 0, 0);
        // One to four slots are expected, so the walk counts slots plus one actors, and each next
        // link must point back through prev.
        assertTrue(GameState.wheelSlotCount > 0 && GameState.wheelSlotCount <= 4);
        int linked = 0;
        for (Actor a = Actor.lists[7]; a != null; a = a.next, linked++) {
            assertTrue(a.next == null || a.next.prev == a);
        }
        assertEquals(GameState.wheelSlotCount + 1, linked);
        // Each slot must sit on a lower row than the one after it, as findSlotRow reports them.
        for (int i = 1; i < GameState.wheelSlotCount; i++) {
            assertTrue(ScreenRenderer.findSlotRow(GameState.wheelItems[i - 1]) < ScreenRenderer.findSlotRow(GameState.wheelItems[i]));
        }
        // The right soft key leaves the pause on screen 32 and goes back to screen 31, where fire
        // stops the wheel.
        press(RIGHT_SOFT);
        waitForScreen(31, 5000);
        press(FIRE);
        waitFor(new Condition() { public boolean met() { return GameState.wheelState >= 3; } }, 5000);
        // Once the wheel state reaches 3, the won item's bit is set in shownTips; for item 5 that
        // is the bit 1 << 5.
        assertTrue((GameState.shownTips & 1 << GameState.wheelItems[GameState.wheelResult]) != 0);
        // State 0 means the hand-over is done; any messages it raised are read off with fire so
        // that pause gets the soft keys.
        waitFor(new Condition() { public boolean met() { return GameState.wheelState == 0; } }, 8000);
        while (GameState.messageActive) {
            press(FIRE);
        }
        pause();
        choose(48);
        press(FIRE);
        throughLoading(10);
    }

    @Test
    public void d_aWorldAndLevelPickedOnTheMapArePlayed() throws Exception {
        // Byte 17 is written before the map opens; entry 18 then opens screen 16 with world 1
        // already selected.
        GameHelper.writeByte(17, 3);
        openFromMenu(18, 16);
        assertEquals(1, GameState.listSelected);
        press(FIRE);
        waitForScreen(11, 3000);
        settle();
        // One press of down on screen 11 moves from level 0, so the level played is 1 of world 1.
        press(DOWN);
        press(FIRE);
        waitForScreen(20, 3000);
        settle();
        press(FIRE);
        waitForScreen(3, 3000);
        assertEquals(1, GameState.selectedWorld);
        assertEquals(1, GameState.selectedLevel);
    }

    @Test
    public void e_tutorialLevelsAreReplayedFromWorld0() throws Exception {
        // Test d ended on loading screen 3, so enterLevel finishes that load and the level's
        // intro.
        enterLevel();
        pause();
        // Entry 18 on the pause menu leads through loading to the map, screen 16.
        choose(18);
        press(FIRE);
        throughLoading(16);
        settle();
        // Left moves the map's selection from world 1 to world 0.
        press(LEFT);
        settle();
        assertEquals(0, GameState.listSelected);
        press(FIRE);
        waitForScreen(11, 3000);
        settle();
        // Entries 51 and then 52 on screen 11 lead to screen 20, and the level played is world 0,
        // level 3.
        choose(51);
        settle();
        choose(52);
        waitForScreen(20, 3000);
        settle();
        press(FIRE);
        waitForScreen(3, 3000);
        assertEquals(0, GameState.selectedWorld);
        assertEquals(3, GameState.selectedLevel);
    }
}
