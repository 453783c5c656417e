/*
 * Starts with a promotion link configured and follows its main-menu entry, checking that the link
 * is handed to the platform requester and that save byte 4 records it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PromotionTest extends GameDriver {

    @Test
    public void theLinkGoesToThePhoneAndByte4IsSet() throws Exception {
        startToMenu("http://localhost/more-games");
        assertTrue(AppBootstrap.promoEnabled);
        assertTrue(listHas(26));
        assertEquals(0, GameHelper.readByte(4));
        choose(26);
        // Screen 80 must have been passed through, and the main menu (screen 10) shown again.
        waitFor(new Condition() { public boolean met() { return GameState.previousScreen == 80; } }, 3000);
        assertEquals(10, GameState.currentScreen);
        assertEquals("http://localhost/more-games", PlatformRequester.url);
        // The requester's thread hands the link on within one poll.
        Thread.sleep(700);
        assertFalse(PlatformRequester.pending);
        assertEquals(1, GameHelper.readByte(4));
        assertTrue(GameState.promoImage == null);
    }
}
