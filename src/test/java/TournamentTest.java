/*
 * Drives the tournament through key presses and reflective reads and writes on a Phone, from the
 * main menu to the round intro (state 8), the game (state 6) and the round's end. Each test builds
 * a new Phone and uses toMainMenu, so every test begins at the main menu. Every key press that
 * changes state is followed by waitState or waitFor before the next read, because the game reacts
 * in its own frames. winGame and loseGame set the match points so a single bear-off or a
 * resignation ends the round. The static helpers are also called from SaveTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tournament as the player runs it from the main menu: round intros, won and lost rounds, awards, the final. */
public class TournamentTest {

    private final Phone phone;

    public TournamentTest() throws Exception {
        phone = toMainMenu(Phone.start());
    }

    /** Answers the sound question if it is open; the game then shows the main menu. */
    static Phone toMainMenu(Phone phone) throws Exception {
        // State 2 means the main menu already shows, so the sound question is not waited for;
        // otherwise loading may take up to 30 s.
        if (phone.num("_state") != 2) {
            phone.waitState(17, 30000);
            phone.press('5');
        }
        phone.waitState(2, 5000);
        // The check for _menuType 0 is needed because state 2 also shows other menus, such as the
        // one loseGame expects with _menuType 5.
        assertEquals(0, phone.num("_menuType"));
        return phone;
    }

    static int[] ints(Phone phone, String name) throws Exception {
        return (int[]) phone.get(name);
    }

    static void waitFor(Phone phone, String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s, and the error reports the last value read, e.g.
        // "_subState 4, expected 8".
        while (phone.num(field) != value) {
            if (System.currentTimeMillis() > end) throw new AssertionError(field + " " + phone.num(field) + ", expected " + value);
            Thread.sleep(20);
        }
    }

    /** In a game, side +1 to roll: puts its last checker on point 23 at 4:0 and bears it off. */
    static void winGame(Phone phone) throws Exception {
        waitFor(phone, "_subState", 0);
        // Gives side +1 one checker left and side -1 all fifteen (5 plus 10), written into the
        // game's own _board array.
        byte[] board = new byte[28];
        board[23] = 1;
        board[27] = 14;
        board[0] = -5;
        board[25] = -10;
        System.arraycopy(board, 0, (byte[]) phone.get("_board"), 0, 28);
        ints(phone, "_matchPoints")[2] = 4;
        phone.keys("55");
        // The roll brings _subState to 8, and '5' then opens checker selection in _subState 4.
        waitFor(phone, "_subState", 8);
        phone.press('5');
        waitFor(phone, "_subState", 4);
        phone.keys("58");
        // This confirms that bearing off from 23 is the cursor's target before '5' drops the
        // checker there.
        assertEquals(27, phone.num("_cursorPoint"));
        phone.press('5');
        phone.waitState(5, 5000);
        Phone.serially(() -> true); // the game is scored in the frame that enters state 5
    }

    /** From the pause menu: Main menu, Yes. */
    static void leaveGame(Phone phone) throws Exception {
        phone.choose(20);
        phone.waitState(18, 5000);
        phone.keys("85");
        phone.waitState(2, 5000);
    }

    /** In a game, with the opponent at 4 points: resigns through the pause menu. */
    private void loseGame() throws Exception {
        // With the opponent at 4, the resignation ends the round as lost, and the end screen's '5'
        // leads to the retry menu.
        ints(phone, "_matchPoints")[0] = 4;
        phone.press(Phone.SOFT_LEFT);
        phone.choose(19);
        phone.waitState(15, 5000);
        phone.keys("85");
        phone.waitState(5, 5000);
        phone.press('5');
        phone.waitState(2, 5000);
        assertEquals(5, phone.num("_menuType"));
    }

    private void newTournament() throws Exception {
        phone.choose(0);
        phone.choose(8);
        phone.choose(10);
        // Picking items 0, 8 and 10 reaches the first round's intro in state 8.
        phone.waitState(8, 5000);
    }

    private void play() throws Exception {
        phone.press('5');
        phone.waitState(6, 5000);
    }

    @Test
    public void wonRoundLeadsToTheNextRoundsIntroLostRoundToRetryOrMainMenu() throws Exception {
        newTournament();
        assertEquals(0, phone.num("_round"));
        // The intro's first frame picks which three condition lines it shows.
        for (int i = 0; i < 100 && phone.num("_roundCondition") < 0; i++) Thread.sleep(20);
        assertTrue(phone.num("_roundCondition") >= 0 && phone.num("_roundCondition") <= 2);
        int opponent = ints(phone, "_nameTexts")[0];
        play();
        winGame(phone);
        int total = phone.num("_totalScore");
        assertTrue(total > 0);
        phone.press('5');
        phone.waitState(8, 5000);
        assertEquals(1, phone.num("_round"));
        // The opponent's name text cycles through 16 entries from 93: opponent 100 gives 101, and
        // opponent 108 wraps to 93.
        assertEquals(93 + (opponent - 93 + 1) % 16, ints(phone, "_nameTexts")[0]);

        play();
        loseGame();
        assertEquals(21, ints(phone, "_menuItems")[0]);
        assertEquals(22, ints(phone, "_menuItems")[1]);
        assertEquals(total, phone.num("_totalScore"));
        // Item 21 retries the same round, with the opponent's points reset and the total kept;
        // item 22 returns to the main menu.
        phone.choose(21);
        phone.waitState(8, 5000);
        assertEquals(1, phone.num("_round"));
        assertEquals(0, ints(phone, "_matchPoints")[0]);

        play();
        loseGame();
        phone.choose(22);
        phone.waitState(2, 5000);
        assertEquals(0, phone.num("_menuType"));
    }

    @Test
    public void wonSecondRoundAwardsAColourThatTheOptionsThenOffer() throws Exception {
        newTournament();
        phone.set("_round", (byte) 1);
        // At round 1 with _unlockProgress -1, the won round leads to the award screen (state 13)
        // and sets the progress to 0.
        phone.set("_unlockProgress", (byte) -1);
        play();
        winGame(phone);
        phone.press('5');
        phone.waitState(13, 5000);
        assertEquals(0, phone.num("_unlockProgress"));
        assertEquals(0, Phone.record()[13]);
        phone.press('5');
        phone.waitState(8, 5000);
        assertEquals(2, phone.num("_round"));

        play();
        phone.press(Phone.SOFT_LEFT);
        phone.choose(2);
        phone.choose(12);
        // Option 12 cycles _checkerColors[2] through 1, 2 and 0 with '6', and the shown value is
        // 34 plus the colour.
        assertEquals(1, ((byte[]) phone.get("_checkerColors"))[2]);
        phone.press('6');
        assertEquals(2, ((byte[]) phone.get("_checkerColors"))[2]);
        assertEquals(34 + 2, ints(phone, "_menuValues")[phone.num("_menuSelection")]);
        phone.press('6');
        assertEquals(0, ((byte[]) phone.get("_checkerColors"))[2]);

        phone.press(Phone.SOFT_RIGHT);
        leaveGame(phone);
    }

    @Test
    public void wonFinalShowsTheMedalByTotalCountedInTheSaveAndStatistics() throws Exception {
        newTournament();
        phone.set("_round", (byte) 4);
        phone.set("_unlockProgress", (byte) 0);
        phone.set("_totalScore", 120000);
        int silver = ((byte[]) phone.get("_medals"))[0];
        play();
        winGame(phone);
        // The final's win raises _medals[0] by one, and it is saved at once into record byte 3
        // while bit 4 of byte 0 is cleared.
        assertEquals(silver + 1, ((byte[]) phone.get("_medals"))[0]);
        byte[] record = Phone.record();
        assertEquals(silver + 1, record[3]);
        assertEquals(0, record[0] & 4);
        phone.press('5');
        phone.waitState(7, 5000);
        phone.press('5');
        phone.waitState(13, 5000);
        assertEquals(1, phone.num("_unlockProgress"));
        phone.press('5');
        phone.waitState(2, 5000);
        // Main menu item 3 opens state 14, and SOFT_RIGHT leaves it.
        phone.choose(3);
        phone.waitState(14, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(2, 5000);
    }
}
