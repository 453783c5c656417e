/*
 * Checks single rules of the game by calling its classes directly once its data is loaded. Tests
 * that swap out the save offset or the path arrays keep the old values and restore them in finally
 * blocks, so the other tests still see the loaded game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, through its own code with its data loaded. */
public class RulesTest extends GameDriver {

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
    }

    @Test
    public void saveBytes0To7AreSharedAndTheRestLieInTheProfilesBlock() {
        int offset = GameState.saveOffset;
        try {
            GameState.saveOffset = 758;
            // Bytes 0 to 7 are written straight into saveData whatever the offset, as the check on
            // saveData[4] shows; later indexes are shifted by the offset.
            GameHelper.writeByte(4, 7);
            GameHelper.writeInt(25, 0x01020384);
            GameHelper.writeShort(37, 0xfffe);
            assertEquals(7, GameState.saveData[4]);
            // Ints are stored lowest byte first: 0x84 lands at 758 + 25 and 0x01 at 758 + 28.
            assertEquals((byte) 0x84, GameState.saveData[758 + 25]);
            assertEquals(1, GameState.saveData[758 + 28]);
            assertEquals(0x01020384, GameHelper.readInt(25));
            assertEquals(-2, GameHelper.readShort(37));
            GameState.saveOffset = 0;
            assertEquals(7, GameHelper.readByte(4));
            // With offset 0 the shared byte still reads 7, but int 25 now comes from another part
            // of the block.
            assertTrue(GameHelper.readInt(25) != 0x01020384);
        } finally {
            GameState.saveOffset = offset;
        }
    }

    @Test
    public void aShotThatLeavesListSixInItsUpdateLetsTheNextOneUpdate() {
        // Emptying list 6 first leaves only the two shots made below in it.
        Actor.lists[6] = null;
        GameState.blastRadius = 0;
        for (int i = 0; i < 2; i++) {
            Actor shot = new Actor((byte) 3, 64 << 12, 80 << 12, (byte) 6);
            shot.flags |= 1;
            shot.informed = 9; // a blast shot at rest leaves the list
            shot.trailX = new int[4];
            shot.trailY = new int[4];
        }
        Actor.updateList(6);
        // Both shots have to be gone; if removing the first during the update skipped its
        // neighbour, the second would still head the list.
        assertEquals(null, Actor.lists[6]);
    }

    @Test
    public void pathPositionsStepAQuarterSegmentAndStopAtTheEnd() {
        int[] x = GameState.pathX, y = GameState.pathY;
        int length = GameState.pathLength;
        try {
            GameState.pathX = new int[]{0, 40 << 12, 40 << 12};
            GameState.pathY = new int[]{0, 0, 20 << 12};
            GameState.pathLength = 3;
            int[] point = new int[2];
            // The path runs (0,0), (40,0), (40,20) in fixed point shifted by 12. Each segment
            // spans four units of position, so position 1 is a quarter of the 40-long first
            // segment, giving x 10.
            assertTrue(GameHelper.getPathPoint(1 << 12, point));
            assertEquals(10 << 12, point[0]);
            // Position 6 is halfway through the second segment (positions 4 to 8), giving (40,
            // 10).
            assertTrue(GameHelper.getPathPoint(6 << 12, point));
            assertEquals(40 << 12, point[0]);
            assertEquals(10 << 12, point[1]);
            // At 8 the path is used up: the answer is false, with the point left on the last
            // vertex.
            assertFalse(GameHelper.getPathPoint(8 << 12, point));
            assertEquals(20 << 12, point[1]);
            assertTrue(GameHelper.getPathPoint(-5, point));
            assertEquals(0, point[0]);
        } finally {
            GameState.pathX = x;
            GameState.pathY = y;
            GameState.pathLength = length;
        }
    }

    @Test
    public void aRunIsTheTouchingBallsOfOneColour() {
        int[] colours = {1, 2, 2, 2, 2};
        Actor[] balls = new Actor[colours.length];
        for (int i = 0; i < balls.length; i++) {
            balls[i] = new Actor((byte) 0, 0, 0, (byte) -1);
            balls[i].informed = colours[i];
            balls[i].referencePos = 1;
            if (i > 0) {
                balls[i].prev = balls[i - 1];
                balls[i - 1].next = balls[i];
            }
        }
        // Ball 3 does not touch ball 4: the run of colour 2 is balls 1 to 3.
        balls[3].referencePos = 0;
        Actor[] ends = new Actor[2];
        // From ball 2 the run spreads both ways through colour 2 but stops at the gap after ball
        // 3, giving three balls with ends 1 and 3.
        assertEquals(3, ScreenRenderer.findRun(balls[2], ends));
        assertTrue(ends[0] == balls[1] && ends[1] == balls[3]);
        assertEquals(1, ScreenRenderer.findRun(balls[0], ends));
        assertTrue(GameState.chainHead(balls[2], false) == balls[0]);
        assertTrue(GameState.chainTail(balls[2], false) == balls[3]);
        // With true the tail walk passes over that gap and reaches ball 4.
        assertTrue(GameState.chainTail(balls[2], true) == balls[4]);
    }

    @Test
    public void textsWrapIntoPagesAtTheirMarkers() {
        String text = GameState.decodeText(GameState.strings[107]);
        // String 107 carries a page marker after its first character, so it splits into two pages.
        assertTrue(text.indexOf("~0|") > 0);
        int[] pages = new int[12];
        assertEquals(2, GameState.textFont.parseSegments(text, 97, 3, pages, false));
        // The second page starts at its marker, with the marker's type.
        assertEquals(99, pages[1]);
        assertEquals(0, pages[4]);
        String long3 = "T1 T2 T3 T4 T5 T6 T7 T8 T9 T10 T11 T12 T13 T14 T15 T16 T17 T18 T19 T20 T21 T22";
        assertTrue(GameState.textFont.parseSegments(long3, 40, 3, pages, false) > 1);
    }

    @Test
    public void templatesNumbersAndTimesAreFormatted() {
        // Each % takes the next argument in turn; when none are left, the % is kept.
        assertEquals("T86 a b", GameState.formatText("T86 % %", new String[]{"a", "b"}));
        assertEquals("x %", GameState.formatText("x %", new String[0]));
        assertEquals("1,234,567", GameState.formatNumber(1234567));
        assertEquals("-1,000", GameState.formatNumber(-1000));
        // 125999 read as milliseconds truncates to 125 seconds, shown as 2:05.
        assertEquals("2:05", GameState.formatTime(125999));
        assertTrue(GameState.formatText(GameState.strings[323], "9.9").indexOf("9.9") > 0);
    }

    @Test
    public void anglesVectorsAndBitsAgree() {
        // The aim's direction vector turns back into its angle (0 is +x, 90 is +y).
        for (int degrees = 0; degrees < 360; degrees += 30) {
            int x = SpriteFont.sinDegrees(degrees), y = SpriteFont.sinDegrees(90 - degrees);
            // Adding 2048, half of 4096, before the shift rounds the 12-bit fixed-point angle to
            // the nearest degree; the assert allows one degree either way.
            int back = SpriteFont.angleOf(y, x) + 2048 >> 12;
            assertEquals(degrees, back % 360, 1);
        }
        assertEquals(5 << 12, SpriteFont.vectorLength(3 << 12, 4 << 12));
        assertEquals(-20 << 12, GameState.angleDelta(350 << 12, 330 << 12));
        // The delta takes the short way round: 350 to 10 crosses 360 and is +20, not -340.
        assertEquals(20 << 12, GameState.angleDelta(350 << 12, 10 << 12));
        assertEquals(4, GameState.countBits(0x1e));
        assertTrue(GameState.outOfBounds(-30000, 0, 21400));
        assertFalse(GameState.outOfBounds(-20000, 0, 21400));
        assertTrue(GameState.outOfBounds(524288 - 20000, 100000, -21400));
    }

    @Test
    public void aQuestionAnswersYesOrNoAndANoticeOnlyCloses() throws Exception {
        // Dialog 92 belongs to the options screen: the main menu leaves its answer alone.
        GameState.showDialog(92, 0, true);
        // A question freezes the game until it is answered; fire answers 1 and right soft answers
        // 0.
        assertTrue(GameState.frozen);
        press(FIRE);
        assertFalse(GameState.frozen);
        assertEquals(1, GameState.dialogAnswer);
        GameState.showDialog(92, 1, true);
        press(RIGHT_SOFT);
        assertEquals(0, GameState.dialogAnswer);
        GameState.showInfo(93);
        press(FIRE);
        // A notice closes on fire and leaves the earlier 0 answer untouched.
        assertFalse(GameState.frozen);
        assertEquals(0, GameState.dialogAnswer);
    }
}
