import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays the tutorial's first level through the real classes: the aim turns with the keys, shots
 * clear runs of one colour and score, pause goes to screen 32 and back, the level is won, its prize
 * wheel (when it left a prize) and the results (screen 40) follow; the next level is then lost by
 * letting the chain reach the hole, which leaves for the map.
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
        assertEquals(1, GameHelper.readByte(10));
        press(LEFT_SOFT); // yes: the tutorial
        enterLevel();
        assertEquals(0, GameState.currentWorld);
        assertEquals(0, GameState.stage);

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

        // A screen shake jitters the shooter while it lasts.
        GameState.shakeTime = 800;
        settle();
        assertTrue(GameState.shakeOffset != 0);

        // An item a cleared item ball hands over waits until no event runs; item 4 then turns the
        // colour where its ball was into the loaded ball's colour.
        pause();
        int loaded = ScreenRenderer.peekNextColor(0);
        Actor at = Actor.lists[4];
        while (at.informed == loaded || at.informed >= 9 || at.pathPos < 0) {
            at = at.next;
        }
        int from = at.informed;
        int before = countBalls(from);
        ScreenRenderer.applyItem(4, 0, at.pathPos);
        press(RIGHT_SOFT);
        waitForScreen(31, 5000);
        while (GameState.messageActive) {
            press(FIRE); // the item's first pickup is told
        }
        waitFor(new Condition() { public boolean met() { return GameState.activeSlot == 4 && GameState.activeEffect < 0; } }, 5000);
        assertEquals(from, GameState.recolorFrom);
        assertEquals(loaded, GameState.recolorTo);
        assertTrue(countBalls(from) < before);

        for (int shot = 0; shot < 200 && !GameState.gameOver; shot++) {
            aimAndShoot();
        }
        assertTrue(GameState.gameOver);
        assertTrue(GameState.levelWon);
        assertTrue(GameState.score > 0);
        assertTrue(GameState.clearedCount >= GameState.clearTarget);
        assertEquals(7, GameState.scenePhase);
        Thread.sleep(1200);
        int score = GameState.score;
        int prize = Actor.lists[7] == null ? 0 : Actor.lists[7].offset;
        press(FIRE);
        if (prize > 0) {
            // The level's prize turns on the end-of-level wheel: fire stops it, its pick scores.
            assertEquals(9, GameState.scenePhase);
            press(FIRE);
        }
        waitForScreen(40, 10000);
        assertEquals(score + prize, GameState.bestScore);
        assertTrue(GameState.resultBalls > 0);
        // Progress and scores are saved: the tutorial's second level is open, the score kept.
        assertFalse(GameHelper.isStageLocked(0, 1));
        assertEquals(GameState.score, GameHelper.readInt(46));
        settle();
        press(FIRE); // on to the tutorial's second level
        waitForScreen(3, 5000);
        enterLevel();

        // Nothing is shot: the chain reaches the hole, the loss is counted (save int 78) and the
        // map follows without results, so the next level stays locked.
        int unlocked = GameHelper.readShort(14);
        waitFor(new Condition() { public boolean met() { return GameState.gameOver; } }, 90000);
        assertFalse(GameState.levelWon);
        assertEquals(1, GameHelper.readInt(78));
        waitForScreen(3, 10000);
        assertEquals(16, GameState.nextScreen);
        assertEquals(unlocked, GameHelper.readShort(14));
    }

    private static int countBalls(int color) {
        int count = 0;
        for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next) {
            count += ball.informed == color ? 1 : 0;
        }
        return count;
    }
}
