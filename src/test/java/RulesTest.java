import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a game rests on, on positions set by reflection while the game shows its main menu
 * (whose frames leave the board alone): moves, hits, the bar, bearing off, doubles, scoring.
 */
public class RulesTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Throwable {
        GameTest.start();
        phone = GameTest.phone;
        phone.waitState(2, 5000);
    }

    /** Sets the board and the dice of side {@code side} to move, no die used yet. */
    static byte[] position(int side, int d1, int d2, int... pointAndCount) throws Throwable {
        byte[] b = (byte[]) phone.get("_board");
        java.util.Arrays.fill(b, (byte) 0);
        java.util.Arrays.fill((byte[]) phone.get("_pointFlags"), (byte) 0);
        for (int i = 0; i < pointAndCount.length; i += 2) b[pointAndCount[i]] = (byte) pointAndCount[i + 1];
        phone.set("_side", side);
        phone.set("_die1", d1);
        phone.set("_die2", d2);
        phone.set("_doublesLeft", d1 == d2 ? 4 : 0);
        phone.set("_die1Available", true);
        phone.set("_die2Available", true);
        phone.set("_checkersToMove", 1);
        phone.set("_hitCount", 0);
        return b;
    }

    static void call(String name, int arg) throws Throwable {
        phone.call(name, new Class<?>[] { int.class }, arg);
    }

    /** The points computeMoves marked as legal targets. */
    static boolean target(int point) throws Throwable {
        return (((byte[]) phone.get("_pointFlags"))[point] & 4) != 0;
    }

    static void move(int from, int to) throws Throwable {
        phone.call("moveChecker", new Class<?>[] { int.class, int.class, boolean.class }, from, to, false);
        call("useDiceFor", to);
    }

    @Test
    public void blotsAreHitOnTheWayAndTheBarEntersFirst() throws Throwable {
        // a blot of side -1 on 5, its point on 6
        byte[] b = position(1, 3, 4, 2, 1, 5, -1, 6, -2, 20, 14);
        call("computeMoves", 2);
        assertTrue(target(5));
        assertFalse(target(6));
        assertTrue(target(9));
        // 2 to 9 with both dice stops on 5 and hits it
        move(2, 9);
        assertEquals(1, b[9]);
        assertEquals(0, b[5]);
        assertEquals(-1, b[24]);
        assertEquals(1, ((int[]) phone.get("_hitCounts"))[0]);
        assertFalse((Boolean) phone.get("_die1Available") || (Boolean) phone.get("_die2Available"));

        // side -1 must enter the hit checker first: 6-1 enters on 18 only, 23 is closed
        position(-1, 6, 1, 24, -1, 6, -14, 23, 2);
        call("startSelection", 6);
        assertEquals(4, phone.num("_subState"));
        assertEquals(24, phone.num("_cursorPoint"));
        assertTrue(target(18));
        assertFalse(target(23));
        assertFalse(target(5));
        // with 1-1 the only entry point is closed: the turn cannot be played
        position(-1, 1, 1, 24, -1, 6, -14, 23, 2);
        call("startSelection", 6);
        assertEquals(16, phone.num("_subState"));
    }

    @Test
    public void checkersBearOffOnlyWhenAllAreHomeTheLargerDieFromTheRearmost() throws Throwable {
        position(1, 4, 6, 10, 1, 20, 2, 27, 12);
        call("computeMoves", 20);
        assertFalse(target(27));

        position(1, 4, 6, 19, 1, 20, 2, 27, 12);
        call("computeMoves", 20);
        assertTrue(target(27));
        // the 6 takes the rearmost checker off from 19, not one from 20 once the 4 is used
        call("computeMoves", 19);
        assertTrue(target(27));
        phone.set("_die1Available", false);
        call("computeMoves", 20);
        assertFalse(target(27));

        byte[] b = position(1, 4, 6, 19, 1, 20, 2, 27, 12);
        call("computeMoves", 20);
        move(20, 27);
        assertEquals(13, b[27]);
        assertEquals(1, b[20]);
    }

    @Test
    public void doublesGiveFourStepsAndZeroMovesSeveralCheckersTogether() throws Throwable {
        byte[] b = position(1, 2, 2, 0, 3, 23, -15);
        call("computeMoves", 0);
        for (int p = 2; p <= 8; p += 2) assertTrue(target(p));
        assertFalse(target(10));
        move(0, 4);
        assertEquals(2, phone.num("_doublesLeft"));
        assertEquals(1, b[4]);

        // '0' on the picked point: two checkers at a time, so the two moves left take them one step
        phone.set("_checkersToMove", 2);
        call("computeMoves", 0);
        assertTrue(target(2));
        assertFalse(target(4));
        move(0, 2);
        assertEquals(0, b[0]);
        assertEquals(2, b[2]);
        assertEquals(0, phone.num("_doublesLeft"));
        assertFalse((Boolean) phone.get("_die1Available"));
    }

    @Test
    public void theComputerPlaysTheLargerDieWhenOnlyOneOfTwoCanBePlayed() throws Throwable {
        // 6-1 for side -1: 12 to 6 or 12 to 11, and neither leaves the other die a move
        byte[] b = position(-1, 6, 1, 12, -1, 5, 2, 23, 13);
        b[25] = -14;
        phone.call("setPosition", new Class<?>[] { byte.class, boolean.class, byte[].class }, (byte) 0, false, b);
        phone.call("runSearch", new Class<?>[] { byte[].class }, new byte[] { 6, 1 });
        assertEquals(1, phone.num("_evalCount"));
        byte[] play = (byte[]) phone.get("_evalBuffer");
        assertEquals(6, Math.abs(play[3] - play[4]));
    }

    @Test
    public void theComputerBearsOffNothingWhileItsLastCheckerComingHomeStandsFarther() throws Throwable {
        // 2-3 for side -1 in a race: 7 comes home to 4 or 5, and the 0s may not go off past it
        byte[] b = position(-1, 2, 3, 7, -1, 0, -2, 23, 15);
        b[25] = -12;
        phone.call("setPosition", new Class<?>[] { byte.class, boolean.class, byte[].class }, (byte) 0, false, b);
        phone.call("runSearch", new Class<?>[] { byte[].class }, new byte[] { 2, 3 });
        byte[] plays = (byte[]) phone.get("_evalBuffer");
        assertTrue(phone.num("_evalCount") > 0);
        for (int n = 0, k = 2; n < phone.num("_evalCount"); n++, k += 9)
            for (int i = 0; i < plays[k]; i++) assertTrue(plays[k + 2 + 2 * i] != 0);
    }

    /** Side +1 wins, with the loser's position set; returns the points side +1 gets. */
    static int score(int cube, boolean declined, int... loser) throws Throwable {
        position(1, 1, 1, loser);
        ((byte[]) phone.get("_board"))[27] = 15;
        int[] counters = (int[]) phone.get("_matchPoints");
        counters[0] = counters[2] = 0;
        phone.set("_gameMode", (byte) 1);
        phone.set("_cubeLevel", cube);
        phone.set("_doubleDeclined", declined);
        phone.set("_loser", 0);
        phone.call("scoreRound", new Class<?>[0]);
        return counters[2];
    }

    @Test
    public void aGameScoresSingleGammonOrBackgammonTimesTheCube() throws Throwable {
        assertEquals(1, score(0, false, 25, -3, 0, -12));
        assertEquals(4, score(2, false, 25, -3, 0, -12));
        assertEquals(8, score(2, false, 0, -15));
        // a checker still on the bar of the loser, or in the winner's home board
        assertEquals(12, score(2, false, 24, -1, 0, -14));
        assertEquals(3, score(0, false, 20, -1, 0, -14));
        assertEquals(3, score(0, false, 23, -1, 0, -14));
        // a double declined by the computer counts single
        assertEquals(2, score(1, true, 0, -15));
    }
}
