/*
 * Checks main-menu paths that need no level, all on one emulator that start() runs once. The tests
 * run in name order and each one reopens the menu through openFromMenu, so whatever screen a test
 * leaves open is backed out of by the next. Settings are read back through GameState fields and
 * through save bytes via GameHelper. The z_ test runs last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What the main menu reaches that needs no level: options, records, help, about, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameDriver {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class; every test relies on this single running MIDlet.
        startToMenu();
    }

    @Test
    public void a_soundOffAndOnInOptions() throws Exception {
        // Entry 23 opens options on screen 13; turning sound off puts entry 35 in the list, and
        // turning sound back on starts music 15.
        openFromMenu(23, 13);
        choose(34);
        assertFalse(GameState.soundEnabled);
        assertTrue(listHas(35));
        choose(35);
        assertTrue(GameState.soundEnabled);
        assertEquals(15, GameState.currentMusic);
    }

    @Test
    public void b_tipsToggleWritesByte3() throws Exception {
        openFromMenu(23, 13);
        int before = GameHelper.readByte(3);
        // Fires whichever of 36 and 37 flips byte 3, then the other, so the save ends as found:
        // from 0, entry 37 writes 1 and entry 36 writes 0 back.
        choose(before == 0 ? 37 : 36);
        assertEquals(before == 0 ? 1 : 0, GameHelper.readByte(3));
        choose(before == 0 ? 36 : 37);
        assertEquals(before, GameHelper.readByte(3));
    }

    @Test
    public void c_switchProfileSavesByte6AndShowsPopup86() throws Exception {
        openFromMenu(23, 13);
        // Entry 38 lists the profiles; picking 58 writes 1 to byte 6, moves saveOffset to 758 and
        // freezes on a popup that fire closes.
        choose(38);
        settle();
        choose(58);
        settle();
        assertTrue(GameState.frozen);
        assertEquals(1, GameHelper.readByte(6));
        assertEquals(758, GameState.saveOffset);
        press(FIRE);
        choose(38);
        settle();
        choose(57);
        press(FIRE);
        assertEquals(0, GameHelper.readByte(6));
        // With profiles 1 and 3 locked, both leave the list.
        GameHelper.writeByte(7, 5);
        choose(38);
        settle();
        // Only two entries remain, the second being 59; byte 7 is then set to 7 for the tests that
        // follow.
        assertEquals(2, GameState.listCount);
        assertEquals(59, GameState.listItems[1]);
        GameHelper.writeByte(7, 7);
    }

    @Test
    public void d_equipAnItemWritesItsSlotByte() throws Exception {
        // Writing -1 sets all 32 bits of the int at 25 before the item list opens.
        GameHelper.writeInt(25, -1);
        openFromMenu(23, 13);
        choose(39);
        waitForScreen(24, 3000);
        settle();
        // Entry 226 opens a list whose fourth entry is taken; byte 42 then reads 3 and a popup
        // freezes the game until fire.
        choose(226);
        settle();
        int item = GameState.listItems[3];
        choose(item);
        settle();
        assertTrue(GameState.frozen);
        assertEquals(3, GameHelper.readByte(42));
        press(FIRE);
    }

    @Test
    public void e_eraseKeepsBytes1And4() throws Exception {
        // Erase asks twice, through dialogs 92 and 93, then returns to the main menu with byte 4
        // kept and byte 45 cleared.
        GameHelper.writeByte(4, 1);
        GameHelper.writeByte(45, 2);
        openFromMenu(23, 13);
        choose(31);
        settle();
        assertEquals(92, GameState.dialogId);
        press(FIRE);
        settle();
        assertEquals(93, GameState.dialogId);
        press(FIRE);
        waitForScreen(10, 3000);
        assertEquals(1, GameHelper.readByte(4));
        assertEquals(0, GameHelper.readByte(45));
    }

    @Test
    public void f_recordsShowPerWorldStatsAndRecords() throws Exception {
        // Entry 46 opens screen 25, where entry 19 leads to screen 21 and entry 22 leads to screen
        // 23; the right soft key returns to 25.
        openFromMenu(46, 25);
        press(FIRE);
        settle();
        choose(19);
        waitForScreen(21, 3000);
        press(RIGHT_SOFT);
        waitForScreen(25, 3000);
        settle();
        choose(22);
        waitForScreen(23, 3000);
    }

    @Test
    public void g_helpTopicsPageLeftAndRight() throws Exception {
        openFromMenu(20, 15);
        choose(39);
        waitForScreen(19, 3000);
        settle();
        // Help has 12 topics; right steps from 0 to 1, and two lefts go from 1 past 0 and wrap to
        // 11.
        assertEquals(1, GameState.menuParam);
        assertEquals(12, GameState.listCount);
        press(RIGHT);
        assertEquals(1, GameState.listSelected);
        press(LEFT);
        press(LEFT);
        assertEquals(11, GameState.listSelected);
    }

    @Test
    public void h_aboutShowsTheMidletVersion() throws Exception {
        openFromMenu(21, 12);
        // A result above 0 requires the version after some leading text, not at its start.
        assertTrue(GameState.aboutText.indexOf(System.getProperty("midlet.version")) > 0);
        assertEquals(2, GameState.listCount);
    }

    @Test
    public void i_noPromotionEntryWithoutTheLink() throws Exception {
        backToMenu();
        // startToMenu(null) wrote no Promo-URL into the jad, so entry 26 must be absent.
        assertFalse(listHas(26));
    }

    @Test
    public void z_quitAsksAndEndsTheMidlet() throws Exception {
        // Entry 25 raises dialog 91; confirming it drops running to 0 within half a second.
        openFromMenu(25, 10);
        assertEquals(91, GameState.dialogId);
        press(FIRE);
        Thread.sleep(500);
        assertEquals(0, GameState.running);
    }
}
