/*
 * Drives the menus, options, statistics, about, help and exit screens through the keypad on the
 * one emulator from Phone.start. Its record store starts with a save written before the game
 * loads. The tests share the game's state in name order, so f runs before g although it is written
 * after it. From e on, a match is kept in slot 1 and the main menu shows Continue. Each test ends
 * on the main menu, most through leaveToMainMenu, and the assert helpers read the canvas's static
 * fields to check what the screen would show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The menus, options and information screens, run from cMIDlet as a player presses the
 * keys. One emulator serves the class, so the tests run in name order and each ends in the main
 * menu (state 2, menu 0).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Values of _menuType.
     */
    static final int MAIN = 0, NEW_GAME = 1, OPTIONS = 2, PAUSE = 3;
    // menu entries by their text index
    static final int CONTINUE = 1, OPTIONS_ITEM = 2, STATISTICS = 3, ABOUT = 4, HELP = 5, EXIT = 6, MATCH = 7,
            START = 10, SOUND = 11, OWN_COLOUR = 12, OTHER_COLOUR = 13, DIFFICULTY = 16, DICE = 17,
            RESUME = 18, RESIGN = 19, MAIN_MENU = 20;
    /**
     * The main menu once a game is saved: Continue comes second and moves the later entries down
     * one.
     */
    static final int[] MAIN_WITH_CONTINUE = { 0, CONTINUE, 2, 3, 4, 5, 6 };

    static Phone phone;

    /** A save from earlier play: medals 4/5/6, best game 12345, best total 250000, unlock progress 3. */
    @BeforeClass
    public static void startWithASave() throws Exception {
        phone = Phone.start();
        // Save layout used here: byte 0 flags, bytes 2 to 4 medals, 7 and 8 the best game
        // big-endian (0x3039 = 12345), and 10 to 12 the best total (0x03D090 = 250000). Byte 13 is
        // unlock progress, 16 the opponent's colour, and 18 the difficulty stored as 2 minus it,
        // so 1 here.
        byte[] rec = new byte[250];
        rec[0] = 1;
        rec[2] = 4; rec[3] = 5; rec[4] = 6;
        rec[7] = 0x30; rec[8] = 0x39;
        rec[10] = 0x03; rec[11] = (byte) 0xD0; rec[12] = (byte) 0x90;
        rec[13] = 3;
        rec[16] = 1;
        rec[18] = 1;
        RecordStore rs = RecordStore.openRecordStore("Backgammon.sav", true);
        rs.addRecord(rec, 0, 250);
        rs.closeRecordStore();
        assertTrue("written before the game loads its save", phone.num("_loadStep") < 49);
        phone.waitState(17, 30000);
    }

    @Test
    public void a_yesToTheSoundQuestionTurnsSoundOnAndPlaysTune0() throws Exception {
        // Yes is preselected in the sound question.
        assertTrue((Boolean) phone.get("_choiceYes"));
        phone.press('8');
        assertFalse("'8' and '2' toggle yes and no", (Boolean) phone.get("_choiceYes"));
        phone.press('2');
        assertTrue((Boolean) phone.get("_choiceYes"));
        phone.press('5');
        phone.waitState(2, 5000);
        assertEquals(0, phone.num("_soundOff"));
        // Save byte 1 holds the sound answer, 1 for on.
        assertEquals("saved: sound on", 1, Phone.record()[1]);
        byte[] tune0;
        try (InputStream in = getClass().getResourceAsStream("/s")) {
            // The tune resource starts with its length in two bytes, low byte first, followed by
            // the data.
            tune0 = new byte[in.read() + (in.read() << 8)];
            assertEquals(tune0.length, in.read(tune0));
        }
        assertArrayEquals(tune0, (byte[]) field(phone.get("_sound"), "data"));
    }

    @Test
    public void b_mainMenuMovesWithWrapScrollsAndOpensEntries() throws Exception {
        assertMenu(MAIN, 0, 2, 3, 4, 5, 6);
        // Byte 0 is 1 with no game saved; it becomes 3 when slot 1 is in use, as g checks.
        assertEquals("no game saved: no Continue", 1, Phone.record()[0]);
        phone.press('2');
        assertEquals("up from the top wraps to Exit", 5, phone.num("_menuSelection"));
        // DOWN from the last entry wraps to 0, as '8' would.
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("_menuSelection"));
        // Index 3 of entries 0, 2, 3, 4, 5, 6 is About (text 4), which is shown in state 10.
        phone.keys("888");
        assertEquals(3, phone.num("_menuSelection"));
        phone.press('5');
        phone.waitState(10, 2000);
        phone.press(Phone.SOFT_RIGHT);
        assertMenu(MAIN, 0, 2, 3, 4, 5, 6);
        // FIRE acts as '5' and opens the new-game menu.
        phone.press(Phone.FIRE);
        assertEquals(NEW_GAME, phone.num("_menuType"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, phone.num("_menuType"));
    }

    @Test
    public void c_optionsChangeSaveAndSoundOffStopsTheTune() throws Exception {
        phone.choose(OPTIONS_ITEM);
        assertMenu(OPTIONS, SOUND, OWN_COLOUR, OTHER_COLOUR, DIFFICULTY, DICE);
        // '6' and '4' step the value of the selected row.
        phone.press('6');
        assertEquals("switched off", 1, phone.num("_soundOff"));
        assertEquals(0, Phone.record()[1]);
        phone.press('4');
        assertEquals(0, phone.num("_soundOff"));
        assertEquals(1, Phone.record()[1]);
        phone.moveTo(DIFFICULTY);
        phone.press('6');
        assertEquals(0, phone.num("_difficulty"));
        assertEquals("difficulty 0 saved as 2 - 0", 2, Phone.record()[18]);
        phone.press('4');
        assertEquals(1, Phone.record()[18]);
        phone.moveTo(DICE);
        // Two steps right give skin 2 and a third wraps to 0, so three skins are open at progress
        // 3.
        phone.keys("66");
        assertEquals("three dice after progress 3", 2, phone.num("_diceSkin"));
        assertEquals(2, Phone.record()[17]);
        phone.press('6');
        assertEquals(0, phone.num("_diceSkin"));
        assertEquals(0, Phone.record()[17]);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, phone.num("_menuType"));
    }

    @Test
    public void d_yourColourSetEqualToTheOpponentsMovesTheirsOn() throws Exception {
        phone.choose(OPTIONS_ITEM);
        phone.moveTo(OWN_COLOUR);
        // Own colour starts at 0 (save byte 15) and the opponent's at 1 (byte 16), so '6' makes
        // them equal.
        phone.press('6');
        byte[] colours = (byte[]) phone.get("_checkerColors");
        assertEquals("equal while on the colour rows", colours[0], colours[2]);
        // Leaving the row with '2' ends the clash by moving the opponent's colour on, from 1 to 2.
        phone.press('2');
        assertEquals(1, colours[2]);
        assertEquals("moved on to the next of four colours", 2, colours[0]);
        byte[] rec = Phone.record();
        assertEquals(1, rec[15]);
        assertEquals(2, rec[16]);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(MAIN, phone.num("_menuType"));
    }

    @Test
    public void e_pauseMenuResumesAndOpensInGameOptions() throws Exception {
        startMatch();
        phone.press(Phone.SOFT_LEFT);
        assertMenu(PAUSE, RESUME, RESIGN, OPTIONS_ITEM, MAIN_MENU, EXIT);
        phone.press('5');
        phone.waitState(6, 2000);
        phone.press(Phone.SOFT_LEFT);
        phone.choose(OPTIONS_ITEM);
        // Options opened in a game leave out Difficulty.
        assertMenu(OPTIONS, SOUND, OWN_COLOUR, OTHER_COLOUR, DICE);
        phone.press(Phone.SOFT_RIGHT);
        assertMenu(PAUSE, RESUME, RESIGN, OPTIONS_ITEM, MAIN_MENU, EXIT);
        // The right soft key in the pause menu resumes the game.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(6, 2000);
        leaveToMainMenu();
    }

    @Test
    public void g_mainMenuFromAGameAsksAndKeepsItForContinue() throws Exception {
        startMatch();
        phone.press(Phone.SOFT_LEFT);
        phone.choose(MAIN_MENU);
        // State 18 asks before leaving the game. No is preselected, so '5' returns to the pause
        // menu.
        assertEquals(18, phone.num("_state"));
        phone.press('5');
        assertMenu(PAUSE, RESUME, RESIGN, OPTIONS_ITEM, MAIN_MENU, EXIT);
        leaveToMainMenu();
        assertMenu(MAIN, MAIN_WITH_CONTINUE);
        byte[] rec = Phone.record();
        assertEquals("slot 1 (match) in use", 3, rec[0]);
        int own = 0, other = 0;
        // The board block, bytes 62 to 89, holds 15 checkers for each side: positive for the
        // player, negative for the computer.
        for (int i = 0; i < 28; i++) {
            if (rec[62 + i] > 0) own += rec[62 + i]; else other -= rec[62 + i];
        }
        assertEquals(15, own);
        assertEquals(15, other);
    }

    @Test
    public void f_mainMenuAfterAOneButtonMessageStillAsks() throws Exception {
        startMatch();
        // A double offered with '3' leaves the computer's answer on screen, and '5' does not close
        // it.
        phone.keys("35");
        assertEquals("the computer's answer to a double: one button", 2, phone.num("_messageType"));
        phone.press(Phone.SOFT_LEFT);
        phone.choose(MAIN_MENU);
        assertEquals(18, phone.num("_state"));
        phone.press('5');
        assertEquals("\"no\" goes back to the pause menu", PAUSE, phone.num("_menuType"));
        assertEquals(2, phone.num("_state"));
        leaveToMainMenu();
    }

    @Test
    public void h_statisticsShowTheSavedRecords() throws Exception {
        phone.choose(STATISTICS);
        assertEquals(14, phone.num("_state"));
        // Save bytes 2, 3 and 4 (4, 5, 6) appear in _medals as 5, 6, 4.
        assertArrayEquals(new byte[] { 5, 6, 4 }, (byte[]) phone.get("_medals"));
        assertEquals(12345, phone.num("_bestScore"));
        assertEquals(250000, phone.num("_bestTotal"));
        assertEquals(3, phone.num("_unlockProgress"));
        assertScrolls();
        phone.press(Phone.SOFT_RIGHT);
        assertMenu(MAIN, MAIN_WITH_CONTINUE);
    }

    @Test
    public void i_aboutScrollsAndRightSoftGoesBack() throws Exception {
        phone.choose(ABOUT);
        assertEquals(10, phone.num("_state"));
        assertScrolls();
        phone.keys("5");
        assertEquals("only the right soft key goes back", 10, phone.num("_state"));
        phone.press(Phone.SOFT_RIGHT);
        assertMenu(MAIN, MAIN_WITH_CONTINUE);
    }

    @Test
    public void j_helpTurnsPagesAndChangesScrollSpeed() throws Exception {
        phone.choose(HELP);
        assertEquals(16, phone.num("_state"));
        assertEquals(0, phone.num("_helpPage"));
        // Lets the first page scroll, which lowers _scrollOffset, before the page is turned.
        Thread.sleep(600);
        int offset = phone.num("_scrollOffset");
        phone.press(Phone.SOFT_LEFT);
        assertEquals("next page", 1, phone.num("_helpPage"));
        assertTrue("from the top again", phone.num("_scrollOffset") > offset);
        phone.press(Phone.UP);
        // UP and DOWN set the speed to 2 and 1; only its size is checked.
        assertEquals(2, Math.abs(phone.num("_scrollSpeed")));
        phone.press(Phone.DOWN);
        assertEquals(1, Math.abs(phone.num("_scrollSpeed")));
        phone.press(Phone.SOFT_LEFT);
        // One more page turn brings back page 0.
        assertEquals(0, phone.num("_helpPage"));
        phone.press(Phone.SOFT_RIGHT);
        assertMenu(MAIN, MAIN_WITH_CONTINUE);
    }

    @Test
    public void k_exitAsksAndNoGoesBack() throws Exception {
        phone.choose(EXIT);
        assertEquals(15, phone.num("_state"));
        assertFalse("\"no\" is preselected", (Boolean) phone.get("_choiceYes"));
        phone.press('5');
        assertMenu(MAIN, MAIN_WITH_CONTINUE);
        // The selection returns to Exit, index 6 with Continue shown.
        assertEquals("back on Exit", 6, phone.num("_menuSelection"));
        startMatch();
        phone.press(Phone.SOFT_LEFT);
        phone.choose(EXIT);
        assertEquals(15, phone.num("_state"));
        phone.press('5');
        assertMenu(PAUSE, RESUME, RESIGN, OPTIONS_ITEM, MAIN_MENU, EXIT);
        // No in the in-game exit question leaves _exit false.
        assertFalse((Boolean) phone.get("_exit"));
        leaveToMainMenu();
    }

    @Test
    public void l_pauseAndHideStopTheGameThatComesBackInThePauseMenu() throws Exception {
        startMatch();
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        // Called as the phone would call it; frames must stop until startApp.
        access.pauseApp();
        assertStopped();
        access.startApp();
        assertMenu(PAUSE, RESUME, RESIGN, OPTIONS_ITEM, MAIN_MENU, EXIT);
        assertRunning();
        phone.press('5');
        phone.waitState(6, 2000);

        Display display = Display.getDisplay(phone.midlet);
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas, which also stops the game.
        display.setCurrent(new Form("call"));
        assertStopped();
        display.setCurrent(canvas);
        // In both cases the game comes back in the pause menu.
        assertMenu(PAUSE, RESUME, RESIGN, OPTIONS_ITEM, MAIN_MENU, EXIT);
        assertRunning();
        leaveToMainMenu();
    }

    // New game, match against the computer, Start: the game runs (state 6).
    private static void startMatch() throws Exception {
        // Needs the main menu: choose(0) opens New game, then the match row and Start.
        assertEquals(MAIN, phone.num("_menuType"));
        phone.waitState(2, 2000);
        phone.choose(0);
        phone.choose(MATCH);
        phone.choose(START);
        phone.waitState(6, 2000);
    }

    // From the pause menu: Main menu, yes.
    private static void leaveToMainMenu() throws Exception {
        // In a running game the left soft key first opens the pause menu.
        if (phone.num("_state") == 6) phone.press(Phone.SOFT_LEFT);
        phone.choose(MAIN_MENU);
        // '2' turns the preselected no to yes, so the game stays saved for Continue.
        phone.keys("25");
        phone.waitState(2, 2000);
        assertEquals(MAIN, phone.num("_menuType"));
    }

    /** Moves the cursor down to the entry with this text and presses '5'. */
    private static void assertMenu(int menu, int... entries) throws Exception {
        // Compares only the first _menuItemCount entries of _menuItems, so the array may be longer
        // than the menu shown.
        phone.waitState(2, 2000);
        assertEquals(menu, phone.num("_menuType"));
        int[] shown = new int[phone.num("_menuItemCount")];
        System.arraycopy((int[]) phone.get("_menuItems"), 0, shown, 0, shown.length);
        assertArrayEquals(entries, shown);
    }

    private static void assertScrolls() throws Exception {
        // The text moves up as _scrollOffset falls, and 400 ms must lower it.
        int offset = phone.num("_scrollOffset");
        Thread.sleep(400);
        assertTrue("the text scrolls", phone.num("_scrollOffset") < offset);
    }

    // No frames are drawn while the game is stopped.
    private static void assertStopped() throws Exception {
        // The first wait lets a frame in progress finish before the frame counter is read twice,
        // 300 ms apart.
        Thread.sleep(300);
        assertTrue((Boolean) phone.get("paused"));
        int frame = phone.num("_stateFrame");
        Thread.sleep(300);
        assertEquals(frame, phone.num("_stateFrame"));
    }

    private static void assertRunning() throws Exception {
        // Same timing as assertStopped, but the counter must move and paused must be false.
        Thread.sleep(300);
        int frame = phone.num("_stateFrame");
        Thread.sleep(300);
        assertFalse((Boolean) phone.get("paused"));
        assertNotEquals(frame, phone.num("_stateFrame"));
    }

    private static Object field(Object o, String name) throws Exception {
        // Reads a private field of any object by reflection, here the data of the game's tune.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
