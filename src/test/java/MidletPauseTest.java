/*
 * Checks that pauseApp holds the frame counter still for half a second and that startApp resumes
 * on the main menu with the same selection, with keys moving it again afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MidletPauseTest extends GameDriver {

    @Test
    public void pauseHoldsTheLoopAndResumeGoesOnWhereItWas() throws Exception {
        startToMenu();
        press(DOWN, 2);
        GloftABRA.instance.pauseApp();
        Thread.sleep(200);
        int frames = GameState.frameCount;
        Thread.sleep(500);
        assertEquals(frames, GameState.frameCount);
        GloftABRA.instance.startApp();
        Thread.sleep(300);
        assertEquals(10, GameState.currentScreen);
        assertEquals(2, GameState.listSelected);
        press(DOWN);
        assertEquals(3, GameState.listSelected);
    }
}
