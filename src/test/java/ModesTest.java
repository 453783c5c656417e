/*
 * Runs the two modes in one session, in name order. First both modes are refused with dialogs.
 * Save bytes are then written to earn them, a time trial is played until the chain ends it and a
 * best time is saved, and a rounds game is won by aimed shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game modes 1 (time trial of a chosen level) and 2 (rounds of random levels). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest extends GameDriver {

    @Test
    public void a_modesAreLockedUntilEarned() throws Exception {
        startToMenu();
        openFromMenu(24, 18);
        choose(264);
        settle();
        assertEquals(261, GameState.dialogId);
        press(FIRE);
        choose(266);
        settle();
        assertEquals(262, GameState.dialogId);
        press(FIRE);
    }

    @Test
    public void b_timeTrialKeepsTheBestTime() throws Exception {
        // Earned: modes 1 and 2 (bonus flags 4, 5) and worlds 1 to 4.
        GameHelper.writeByte(7, GameHelper.readByte(7) | 48);
        GameHelper.writeShort(12, 31);
        openFromMenu(24, 18);
        choose(264);
        waitForScreen(17, 3000);
        settle();
        choose(63);
        settle();
        press(FIRE);
        waitForScreen(20, 3000);
        settle();
        press(FIRE);
        enterLevel();
        assertEquals(1, GameState.gameMode);
        // In a time trial the chain reaching the hole ends the run.
        waitFor(new Condition() { public boolean met() { return GameState.gameOver; } }, 120000);
        assertTrue(GameState.levelWon);
        // Results screen 40 may appear by itself, or only after fire once clearTimer in phase 7
        // passes 1500.
        waitFor(new Condition() { public boolean met() { return GameState.currentScreen == 40 || GameState.scenePhase == 7 && GameState.clearTimer > 1500; } }, 10000);
        if (GameState.currentScreen != 40) {
            press(FIRE);
        }
        waitForScreen(40, 5000);
        // The best time is saved as a positive int at 730.
        assertTrue(GameHelper.readInt(730) > 0);
    }

    @Test
    public void c_roundsOfRandomLevelsAreCounted() throws Exception {
        // Leaves the results screen; if a popup freezes the game, fire closes it first.
        press(RIGHT_SOFT);
        settle();
        if (GameState.frozen) {
            press(FIRE);
        }
        throughLoading(10);
        openFromMenu(24, 18);
        choose(266);
        waitForScreen(20, 3000);
        settle();
        press(FIRE);
        enterLevel();
        assertEquals(2, GameState.gameMode);
        assertEquals(0, GameState.endurance);
        // Fires up to 300 aimed shots, stopping as soon as the round ends.
        for (int shot = 0; shot < 300 && !GameState.gameOver; shot++) {
            aimAndShoot();
        }
        assertTrue(GameState.levelWon);
        // A won round raises endurance from 0 to 1.
        assertEquals(1, GameState.endurance);
    }
}
