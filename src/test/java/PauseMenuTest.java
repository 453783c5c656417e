/*
 * Pauses a running level and checks, entry by entry, where each pause-menu choice and the right
 * soft key lead. The class setup starts a new game past the tutorial and enters a level once. The
 * tests share that game and run in name order, each ending where the next one starts, and the last
 * re-enters a level from the map that the one before leaves for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Screen 32, the pause menu of a world 1 level: each entry does what it names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest extends GameDriver {

    @BeforeClass
    public static void intoALevel() throws Exception {
        newGameSkippingTheTutorial();
        press(FIRE);
        waitForScreen(20, 3000);
        settle();
        press(FIRE);
        enterLevel();
    }

    @Test
    public void a_resumeAndBackReturnToTheLevel() throws Exception {
        pause();
        // The first entry resumes: the level's screen 31 comes back and the paused flag is clear.
        choose(47);
        waitForScreen(31, 3000);
        settle();
        assertFalse(GameState.paused);
        pause();
        // The right soft key on the pause menu also returns to the level.
        press(RIGHT_SOFT);
        waitForScreen(31, 3000);
    }

    @Test
    public void b_optionsToggleTheSound() throws Exception {
        pause();
        choose(23);
        settle();
        assertEquals(GameState.optionsMenu, GameState.currentMenu);
        choose(34);
        assertFalse(GameState.soundEnabled);
        choose(35);
        assertTrue(GameState.soundEnabled);
        press(RIGHT_SOFT);
        assertEquals(GameState.pauseMenu, GameState.currentMenu);
        press(RIGHT_SOFT);
        waitForScreen(31, 3000);
    }

    @Test
    public void c_helpShowsItsPagesAndComesBack() throws Exception {
        pause();
        choose(20);
        settle();
        choose(44);
        waitForScreen(19, 3000);
        settle();
        press(RIGHT_SOFT);
        waitForScreen(32, 3000);
        settle();
        press(RIGHT_SOFT);
        // From screen 32 it takes two right-soft presses to reach the level again.
        press(RIGHT_SOFT);
        waitForScreen(31, 3000);
    }

    @Test
    public void d_restartAsksAndStartsTheLevelAgain() throws Exception {
        // Ten shots come first, so the zero score checked after the restart comes from the reset.
        for (int i = 0; i < 10; i++) {
            aimAndShoot();
        }
        pause();
        choose(49);
        settle();
        assertEquals(95, GameState.dialogId);
        press(FIRE);
        waitForScreen(31, 5000);
        settle();
        assertEquals(0, GameState.score);
        assertTrue(GameState.scenePhase == 2 || GameState.scenePhase == 5);
    }

    @Test
    public void e_toTheMapAsksAndLeaves() throws Exception {
        enterLevel();
        pause();
        choose(18);
        settle();
        assertEquals(88, GameState.dialogId);
        press(FIRE);
        throughLoading(16);
        assertEquals(1, GameState.listSelected);
    }

    @Test
    public void f_quitAsksAndEndsTheMidlet() throws Exception {
        // The previous test left for the map, so the level is entered again by the same steps as
        // the setup.
        press(FIRE);
        waitForScreen(20, 3000);
        settle();
        press(FIRE);
        enterLevel();
        // Save int 82 is read before quitting so that its increase by exactly one can be checked.
        int quits = GameHelper.readInt(82);
        pause();
        choose(25);
        settle();
        assertEquals(91, GameState.dialogId);
        press(FIRE);
        // Half a second lets the midlet stop before its running flag is read.
        Thread.sleep(500);
        assertEquals(0, GameState.running);
        assertEquals(quits + 1, GameHelper.readInt(82));
    }
}
