/*
 * Plays games of backgammon through the emulated keypad and checks the game's static fields and
 * its save record. Each test starts on the main menu, because mainMenu steers back there from
 * whatever state the last test left. newGame then picks a mode, can overwrite the 28-byte board,
 * and swaps the game's random source for a Draws queue before pressing Start. The board holds
 * points 0 to 23, with positive counts for side +1 and negative counts for side -1. Side -1's bar
 * is at 24 and its borne-off count at 25; side +1 keeps them at 26 and 27.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of a game, played through the keys from the main menu. */
public class GameTest {

    /**
     * Number of '8' presses from the first row of the new-game menu to the mode's row, as newGame
     * uses them.
     */
    static final int MATCH = 0, TWO_PLAYERS = 2;
    /**
     * The one emulator that Phone.start gives to every test class of this JVM.
     */
    static Phone phone;

    /** Dice and draws in the order the game asks for them; past the list, a fixed sequence. */
    static final class Draws extends Random {
        /**
         * Values handed out first, one per nextInt call, in the order given.
         */
        final ArrayDeque<Integer> next = new ArrayDeque<>();

        Draws(int... values) {
            for (int v : values) next.add(v);
        }

        /**
         * For a subclass, Random's constructor passes its seed through setSeed. With this empty
         * override neither that seed nor any seed the game sets takes effect, so super.nextInt()
         * gives the same sequence in every run.
         */
        @Override
        public void setSeed(long seed) {
        }

        @Override
        public int nextInt() {
            // Only nextInt() takes from the queue; other Random methods ignore it.
            Integer v = next.poll();
            return v != null ? v : super.nextInt();
        }
    }

    /** A roll of two dice as the game draws it. */
    static int[] roll(int a, int b) {
        // A face of a is drawn as a - 1: roll(4, 4) gives {3, 3}, which
        // rollingDoublesGivesFourMoves then sees as _die1 and _die2 of 4.
        return new int[] { a - 1, b - 1 };
    }

    @BeforeClass
    public static void start() throws Throwable {
        phone = Phone.start();
        // State 17 is the sound question shown after loading; '5' takes the preselected answer and
        // leads on to the menus.
        phone.waitState(17, 30000);
        phone.press('5');
    }

    /** Back to the main menu from wherever the last test left the game. */
    @Before
    public void mainMenu() throws Throwable {
        // At most 40 steps, each one key press or a 50 ms wait. The result (5) and bonus (12, 13)
        // screens are left with '5', and other states are waited out.
        for (int i = 0; i < 40; i++) {
            int s = phone.num("_state");
            int menu = phone.num("_menuType");
            // State 2 with menu type 0 is the main menu, where every test starts.
            if (s == 2 && menu == 0) return;
            // State 6 is a running game, and the left soft key opens its pause menu (menu type 3).
            if (s == 6) phone.press(Phone.SOFT_LEFT);
            else if (s == 2 && menu == 3) {
                while (item() != 20) phone.press('8');
                // Choosing Main menu (text 20) leads to the confirmation of state 18.
                phone.press('5');
            } else if (s == 2) phone.press(Phone.SOFT_RIGHT);
            else if (s == 18) {
                // '2' toggles the answer. Leaving needs yes here, because no returns to the pause
                // menu.
                if (!(Boolean) phone.get("_choiceYes")) phone.press('2');
                phone.press('5');
            } else if (s == 15) {
                // State 15 asks whether to exit; the answer is set to no so the MIDlet keeps
                // running.
                if ((Boolean) phone.get("_choiceYes")) phone.press('2');
                phone.press('5');
            } else if (s == 5 || s == 12 || s == 13) phone.press('5');
            else Thread.sleep(50);
        }
        throw new AssertionError("no way back to the main menu from state " + phone.num("_state"));
    }

    /**
     * Text index of the selected entry; Array.getInt reads it from any int array or narrower
     * integral array.
     */
    int item() throws Throwable {
        return Array.getInt(phone.get("_menuItems"), phone.num("_menuSelection"));
    }

    /** New game, the mode's row, the options menu; the draws and the position are set there, then Start. */
    void newGame(int mode, byte[] board, int... draws) throws Throwable {
        // '5' on the main menu opens the new-game menu; mode counts the '8' presses down from its
        // first row.
        phone.press('5');
        for (int i = 0; i < mode; i++) phone.press('8');
        phone.press('5');
        // The mode's row opens the options menu (type 2) with Start (text 10) selected.
        assertEquals(2, phone.num("_menuType"));
        assertEquals(10, item());
        // The position is written while the options menu is open, so the game starts from it; null
        // keeps the game's own start position.
        if (board != null) System.arraycopy(board, 0, (byte[]) phone.get("_board"), 0, 28);
        // Set before Start, so the draws after Start come from the queue.
        phone.set("_random", new Draws(draws));
        phone.press('5');
        phone.waitState(6, 5000);
    }

    /**
     * Polls every 20 ms for up to 10 s until the running game reaches this sub-state. In these
     * tests 0 waits for the roll, 4 lets checkers be chosen and 14 is a question.
     */
    void waitSub(int sub) throws Throwable {
        long end = System.currentTimeMillis() + 10000;
        while (phone.num("_state") != 6 || phone.num("_subState") != sub) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + phone.num("_state") + " sub " + phone.num("_subState") + ", expected sub " + sub);
            Thread.sleep(20);
        }
    }

    /** '5' picks up the cup, '5' throws it, '5' stops the spin: the checkers can be chosen. */
    void rollDice() throws Throwable {
        waitSub(0);
        phone.keys("555");
        waitSub(4);
    }

    byte[] board() throws Throwable {
        return (byte[]) phone.get("_board");
    }

    /**
     * Pip count of one side. Side +1 moves up from point 0, so a checker on i is 24 - i from home;
     * side -1 moves down, so it is i + 1. Each checker on the bar, b[25 + side], counts 25. The
     * start position gives 2×24 + 5×13 + 3×8 + 5×6 = 167.
     */
    static int pips(byte[] b, int side) {
        int pips = 0;
        for (int i = 0; i < 24; i++)
            if (b[i] * side > 0) pips += b[i] * side * (side == 1 ? 24 - i : i + 1);
        return pips + Math.abs(b[25 + side]) * 25;
    }

    /** Side +1 has one checker left on point 23, side -1 has borne off 5 and has 10 in its home. */
    static byte[] lastChecker() {
        // Side +1 has 1 checker on point 23 and 14 off. Side -1 has 5 on each of points 0 and 1
        // and 5 off: 15 a side.
        byte[] b = new byte[28];
        b[23] = 1;
        b[27] = 14;
        b[0] = -5;
        b[1] = -5;
        b[25] = -5;
        return b;
    }

    @Test
    public void newMatchAgainstTheComputerStartsFromTheStartPosition() throws Throwable {
        newGame(MATCH, null);
        waitSub(0);
        // Mode 1 is the match against the computer, and side +1, the player, moves first.
        assertEquals(1, phone.num("_gameMode"));
        assertEquals(1, phone.num("_side"));
        byte[] b = board();
        assertEquals(2, b[0]);
        assertEquals(-2, b[23]);
        assertEquals(167, pips(b, 1));
        assertEquals(167, pips(b, -1));
        // saved in slot 1: the used-slot bit and the board
        byte[] r = Phone.record();
        // Bit 2 of byte 0 marks slot 1, and its board is stored in bytes 62 to 89.
        assertEquals(2, r[0] & 2);
        assertArrayEquals(b, java.util.Arrays.copyOfRange(r, 62, 90));
    }

    @Test
    public void rollingDoublesGivesFourMoves() throws Throwable {
        // Draws 3 and 3 give a double 4.
        newGame(MATCH, null, roll(4, 4));
        waitSub(0);
        phone.press('5');
        // '5' picks up the cup (sub-state 1); the next two keys throw it and stop the spin.
        assertEquals(1, phone.num("_subState"));
        phone.keys("55");
        waitSub(4);
        assertEquals(4, phone.num("_die1"));
        assertEquals(4, phone.num("_die2"));
        // A double gives four moves of the die's value.
        assertEquals(4, phone.num("_doublesLeft"));
    }

    /** The start position with a blot of the computer's on point 3. */
    static byte[] blotOnThree() {
        // The start position with one of side -1's five checkers on point 5 moved to point 3.
        byte[] b = { 2, 0, 0, -1, 0, -4, 0, -3, 0, 0, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2, 0, 0, 0, 0 };
        return b;
    }

    @Test
    public void aCheckerMovedWithBothDiceHitsTheBlotOnTheWayThenTheTurnPasses() throws Throwable {
        // Draws 2 and 0 give the player 3 and 1.
        newGame(MATCH, blotOnThree(), roll(3, 1));
        rollDice();
        // The cursor starts on point 0, the checker to move.
        assertEquals(0, phone.num("_cursorPoint"));
        // pick up the checker on 0, '6' shows it on the farthest target, 4, and drops it there
        phone.keys("565");
        byte[] b = board();
        // With 3 and 1 the checker reaches 4 by way of 3, so the blot goes to side -1's bar at
        // index 24.
        assertEquals(1, b[0]);
        assertEquals(1, b[4]);
        assertEquals(0, b[3]);
        assertEquals(-1, b[24]);
        assertEquals(-1, phone.num("_side"));
    }

    @Test
    public void theComputerEntersFromTheBarAndHandsBackTheDice() throws Throwable {
        // The player's 3 and 1, then a third draw that the computer takes before its own roll,
        // then the computer's 3 and 1. The next test puts 0 in the third place and sees a double
        // offered.
        newGame(MATCH, blotOnThree(), roll(3, 1)[0], roll(3, 1)[1], 99, 3 - 1, 1 - 1);
        rollDice();
        phone.keys("565");
        int before = pips(board(), -1);
        // '5' while the first of the two checkers glides
        long end = System.currentTimeMillis() + 10000;
        while ((phone.num("_subState") != 5 || phone.num("_computerMoveIndex") != 0) && System.currentTimeMillis() < end) Thread.sleep(5);
        // Sub-state 5 with move index 0 shows the first of the computer's two moves; the checks
        // below show both moves still land after the key.
        phone.press('5');
        waitSub(0);
        assertEquals(1, phone.num("_side"));
        assertEquals(0, board()[24]);
        // Entering from the bar with 3 and 1 takes 4 pips, however the two moves are split.
        assertEquals(before - 4, pips(board(), -1));
    }

    @Test
    public void theComputerAcceptsADoubleOfferedBeforeRolling() throws Throwable {
        newGame(MATCH, null);
        waitSub(0);
        // '3' before rolling offers the double; sub-state 14 shows the computer's answer.
        phone.press('3');
        assertEquals(14, phone.num("_subState"));
        phone.press('5');
        assertEquals(1, phone.num("_cubeLevel"));
        phone.press('5');
        waitSub(0);
        assertEquals(0, phone.num("_loser"));
        // Byte 35 of the saved board block, record byte 97, holds the new cube level, 1.
        assertEquals(1, Phone.record()[62 + 35]);
    }

    @Test
    public void theComputersDoubleIsAnsweredAndItRolls() throws Throwable {
        // Same draws as the test before, but with 0 as the third, so the computer answers the
        // player's move with a double.
        newGame(MATCH, null, roll(3, 1)[0], roll(3, 1)[1], 0, 3 - 1, 1 - 1);
        rollDice();
        phone.keys("565");
        waitSub(14);
        // Accept is preselected in the question about the computer's double.
        assertTrue((Boolean) phone.get("_choiceYes"));
        phone.press('5');
        assertEquals(1, phone.num("_cubeLevel"));
        waitSub(0);
        assertEquals(1, phone.num("_side"));
        // The computer then plays its 3 and 1: 167 - 4 = 163 pips.
        assertEquals(167 - 4, pips(board(), -1));
    }

    @Test
    public void theReRollTokenThrowsTheDiceAgainOnce() throws Throwable {
        // The first roll is 3 and 1, the re-roll 6 and 6.
        newGame(MATCH, null, roll(3, 1)[0], roll(3, 1)[1], roll(6, 6)[0], roll(6, 6)[1]);
        phone.set("_hasBonus", true);
        rollDice();
        // '*' after rolling asks whether to spend the token. '2' toggles the answer and '5'
        // confirms, which sends the game back to the picked-up cup, sub-state 1.
        phone.press('*');
        assertEquals(14, phone.num("_subState"));
        phone.keys("25");
        assertEquals(1, phone.num("_subState"));
        phone.keys("55");
        waitSub(4);
        assertEquals(6, phone.num("_die1"));
        assertEquals(4, phone.num("_doublesLeft"));
        assertFalse((Boolean) phone.get("_hasBonus"));
        // Byte 14 of the save holds the token; it is 0 once the token is spent and 1 once it is
        // awarded.
        assertEquals(0, Phone.record()[14]);
        // saved with the new dice: after Continue the player still plays them
        phone.press(Phone.SOFT_LEFT);
        // After TournamentTest.leaveGame, Continue (text 1) and then the entry with text 7 reload
        // the saved game mid-turn, with the re-rolled double.
        TournamentTest.leaveGame(phone);
        phone.choose(1);
        phone.choose(7);
        waitSub(4);
        assertEquals(1, phone.num("_side"));
        assertEquals(4, phone.num("_doublesLeft"));
    }

    @Test
    public void resigningGivesTheComputerTheGameAtTheCubesValue() throws Throwable {
        newGame(MATCH, null);
        waitSub(0);
        // The left soft key opens the pause menu, and Resign is text 19.
        phone.press(Phone.SOFT_LEFT);
        while (item() != 19) phone.press('8');
        // '5' chooses Resign, '2' turns the question to yes and '5' confirms.
        phone.keys("525");
        // State 5 is the result screen. Index 0 of _matchPoints is the computer's score: 3 for a
        // backgammon with the cube unturned.
        phone.waitState(5, 5000);
        // nothing borne off and two checkers still in the computer's home board: a backgammon
        assertEquals(3, ((int[]) phone.get("_matchPoints"))[0]);
    }

    @Test
    public void theLastCheckerBorneOffWinsTheMatchAndGoesBackToTheMainMenu() throws Throwable {
        // The player's score, index 2 of _matchPoints, is set to 4 before rolling, so this single
        // game makes it 5.
        newGame(MATCH, lastChecker(), roll(2, 1));
        ((int[]) phone.get("_matchPoints"))[2] = 4;
        rollDice();
        phone.keys("585");
        phone.waitState(5, 5000);
        assertEquals(5, ((int[]) phone.get("_matchPoints"))[2]);
        // 10 checkers of the computer's left on the board and a single game
        assertEquals(2000, phone.num("_totalScore"));
        // '5' leaves the result screen for the main menu, and the won match clears slot 1's bit in
        // the save.
        phone.press('5');
        phone.waitState(2, 5000);
        assertEquals(0, phone.num("_menuType"));
        assertEquals(0, Phone.record()[0] & 2);
    }

    @Test
    public void aGammonShowsTheBonusScreenThatAwardsTheToken() throws Throwable {
        byte[] b = lastChecker();
        // Side -1 has nothing off and all 15 checkers on points 0 to 2, so the player's win is a
        // gammon worth 2.
        b[25] = 0;
        b[2] = -5;
        newGame(MATCH, b, roll(2, 1));
        rollDice();
        phone.keys("585");
        phone.waitState(5, 5000);
        assertEquals(2, ((int[]) phone.get("_matchPoints"))[2]);
        phone.press('5');
        // The bonus screen, state 12, sets the token byte to 1 in the save.
        phone.waitState(12, 5000);
        assertEquals(1, Phone.record()[14]);
        phone.press('5');
        // The match goes on with a new game, and the score of 2 is kept.
        waitSub(0);
        assertEquals(2, ((int[]) phone.get("_matchPoints"))[2]);
    }

    @Test
    public void twoPlayersDoubleAndTheGameEndsOnTheResultScreen() throws Throwable {
        newGame(TWO_PLAYERS, lastChecker(), roll(2, 1));
        waitSub(0);
        // Two-player mode is game mode 3.
        assertEquals(3, phone.num("_gameMode"));
        // '3' and '5' offer the double, and the question then goes to the other player.
        phone.keys("35");
        // the other player is asked, with Accept preselected
        assertEquals(14, phone.num("_subState"));
        assertTrue((Boolean) phone.get("_choiceYes"));
        phone.press('5');
        assertEquals(1, phone.num("_cubeLevel"));
        rollDice();
        phone.keys("585");
        phone.waitState(5, 5000);
        // A single game with the cube at level 1 scores 2.
        assertEquals(2, ((int[]) phone.get("_matchPoints"))[2]);
        phone.press('5');
        phone.waitState(2, 5000);
        // Bit 8 of save byte 0 is clear after the result screen.
        assertEquals(0, Phone.record()[0] & 8);
    }

    @Test
    public void aDoubleTakenBackLeavesTheCubeInTheMiddle() throws Throwable {
        newGame(TWO_PLAYERS, null);
        waitSub(0);
        // Side -1 is to move, so the offer comes from the other player.
        phone.set("_side", -1);
        // '3' offers, '2' changes the answer and '5' takes the double back.
        phone.keys("325");
        waitSub(0);
        assertEquals(0, phone.num("_cubeParity"));
    }

    @Test
    public void aDoubleOfferedAfterRollingShowsTheHintAndChangesNothing() throws Throwable {
        newGame(MATCH, null, roll(3, 1));
        rollDice();
        // '3' after rolling only shows hint text 26 in sub-state 17. The game returns to sub-state
        // 4 by itself, with cube and board unchanged.
        phone.press('3');
        assertEquals(17, phone.num("_subState"));
        assertEquals(26, phone.num("_hintText"));
        waitSub(4);
        assertEquals(0, phone.num("_cubeLevel"));
        assertEquals(2, board()[0]);
    }
}
