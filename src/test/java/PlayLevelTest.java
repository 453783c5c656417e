import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays the tutorial's first level through the real classes: the aim turns with the keys, shots
 * clear runs of one colour and score, pause goes to screen 32 and back, the level is won and the
 * results (screen 40) follow; the next level is then lost by letting the chain reach the hole.
 */
public class PlayLevelTest extends GameDriver {

    @Test
    public void playsALevelToAWinAndTheNextToALoss() throws Exception {
        startToMenu();
        press(FIRE); // new game: the story, read with the left soft key
        waitForScreen(16, 20000);
        for (int i = 0; i < 20 && !(GameState.frozen && GameState.dialogId == 89); i++) {
            press(LEFT_SOFT);
        }
        assertTrue(GameState.frozen && GameState.dialogId == 89);
        press(LEFT_SOFT); // yes: the tutorial
        startLevel();

        // The aim turns while left is held.
        int angle = GameState.aimAngle;
        GloftABRA.screen.keyPressed(LEFT);
        Thread.sleep(300);
        GloftABRA.screen.keyReleased(LEFT);
        settle();
        assertTrue(GameState.aimAngle != angle);

        // Pause and back: the level stands still meanwhile.
        press(RIGHT_SOFT);
        waitForScreen(32, 5000);
        assertTrue(GameState.paused);
        press(RIGHT_SOFT);
        waitForScreen(31, 5000);
        assertFalse(GameState.paused);

        for (int shot = 0; shot < 200 && !GameState.gameOver; shot++) {
            aimAndShoot();
        }
        assertTrue(GameState.gameOver);
        assertTrue(GameState.levelWon);
        assertTrue(GameState.score > 0);
        assertTrue(GameState.clearedCount >= GameState.clearTarget);
        assertEquals(7, GameState.scenePhase);
        Thread.sleep(1200);
        press(FIRE);
        waitForScreen(40, 5000);
        assertTrue(GameState.resultBalls > 0);
        settle();
        press(FIRE); // on to the tutorial's second level
        waitForScreen(3, 5000);
        startLevel();

        // Nothing is shot: the chain reaches the hole and the results follow.
        waitFor(new Condition() { public boolean met() { return GameState.gameOver; } }, 90000);
        assertFalse(GameState.levelWon);
        waitForScreen(40, 10000);
    }

    /** Waits for the level through loading (screen 3) and the level's intro texts. */
    private static void startLevel() throws Exception {
        waitFor(new Condition() { public boolean met() { return GameState.loadingDone; } }, 30000);
        press(FIRE);
        waitForScreen(31, 10000);
        for (int i = 0; i < 40 && GameState.scenePhase != 6; i++) {
            if (GameState.messageActive) {
                press(FIRE);
            } else {
                settle();
            }
        }
        assertEquals(6, GameState.scenePhase);
    }

    /** Turns the aim to a ball of the loaded colour (best one beside another of it) and fires. */
    private static void aimAndShoot() throws Exception {
        if (GameState.scenePhase == 6 && !GameState.messageActive) {
            int color = ScreenRenderer.peekRecentValue(0);
            Actor shooter = GameState.shooters[GameState.playerIndex];
            Actor target = null;
            int best = -1;
            for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next) {
                if (ball.pathPos < 0) {
                    continue;
                }
                int rank = ball.informed == color ? 1 : 0;
                if (rank > 0 && (ball.next != null && ball.next.informed == color || ball.prev != null && ball.prev.informed == color)) {
                    rank = 2;
                }
                if (rank > best) {
                    best = rank;
                    target = ball;
                }
            }
            if (target != null) {
                int to = SpriteFont.angleOf(target.pos[1] - shooter.pos[1], target.pos[0] - shooter.pos[0]);
                GameHelper.shiftCamera(GameState.angleDelta(GameState.aimAngle, to));
            }
        }
        press(FIRE);
        Thread.sleep(100);
    }
}
