import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartGameTest extends GameDriver {

    @Test
    public void startsThroughSplashLoadingAndSoundQuestionToTheMenu() throws Exception {
        startToMenu();
        assertEquals(10, GameState.currentScreen);
        assertTrue(GameState.soundEnabled);
        assertEquals(15, GameState.currentMusic);
        // The missing save was created with default progress: the main menu offers a new game.
        assertEquals(17, GameState.listItems[0]);
    }
}
