import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/** Backgammon.sav as the game writes it and reads it back, also after cMIDlet is started again. */
public class SaveTest {

    /** The phone of the cMIDlet running now: a test may have started it again. */
    private static Phone phone;

    public SaveTest() throws Exception {
        if (phone == null) phone = Phone.start();
        TournamentTest.toMainMenu(phone);
    }

    /** Starts cMIDlet again in the same emulator, whose record store lives on unless wiped. */
    private void restart(boolean wipe) throws Exception {
        MIDlet old = phone.midlet;
        if (wipe) ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == old || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("cMIDlet did not start again");
            Thread.sleep(50);
        }
        Constructor<Phone> again = Phone.class.getDeclaredConstructor(MIDlet.class);
        again.setAccessible(true);
        phone = TournamentTest.toMainMenu(again.newInstance(MIDletBridge.getCurrentMIDlet()));
    }

    private int[] menu() throws Exception {
        return Arrays.copyOf(TournamentTest.ints(phone, "_menuItems"), phone.num("_menuItemCount"));
    }

    private void newGame(int mode) throws Exception {
        phone.choose(0);
        phone.choose(mode);
        phone.choose(10);
        phone.waitState(6, 5000);
    }

    @Test
    public void continueIsNotOfferedWithoutASavedGame() throws Exception {
        restart(true);
        assertEquals(1, Phone.record()[0]);
        assertArrayEquals(new int[] { 0, 2, 3, 4, 5, 6 }, menu());
    }

    @Test
    public void gameOfEachModeIsSavedInItsSlotAndClearedWhenItEnds() throws Exception {
        assertEquals(1 - phone.num("_soundOff"), Phone.record()[1]);
        newGame(9);
        byte[] record = Phone.record();
        assertEquals(8, record[0] & 8);
        assertArrayEquals((byte[]) phone.get("_board"), Arrays.copyOfRange(record, 187, 187 + 28));
        assertEquals(1, record[187 + 32]);
        TournamentTest.winGame(phone);
        record = Phone.record();
        assertEquals(0, record[0] & 8);
        assertArrayEquals(new byte[62], Arrays.copyOfRange(record, 187, 187 + 62));
        phone.press('5');
        phone.waitState(2, 5000);
    }

    @Test
    public void continuesTheSavedGameWhereItStoodAfterTheMidletIsStartedAgain() throws Exception {
        newGame(7);
        byte[] start = ((byte[]) phone.get("_board")).clone();
        // The match stands at 2:3 with the cube at 2 on the player's side.
        TournamentTest.ints(phone, "_matchPoints")[2] = 2;
        TournamentTest.ints(phone, "_matchPoints")[0] = 3;
        phone.set("_cubeLevel", 1);
        phone.set("_cubeParity", 1);
        phone.keys("55");
        TournamentTest.waitFor(phone, "_subState", 8);
        phone.press('5');
        TournamentTest.waitFor(phone, "_subState", 4);
        // Picks a checker, moves it to the next target and drops it; one without a target is let go.
        for (int i = 0; i < 20 && phone.num("_subState") == 4; i++) {
            phone.press('5');
            int from = phone.num("_selectedPoint");
            phone.press('4');
            if (phone.num("_cursorPoint") == from) phone.press('5');
            phone.press(phone.num("_cursorPoint") == from ? '4' : '5');
        }
        // The computer plays its turn; then it is the player's turn to roll.
        TournamentTest.waitFor(phone, "_subState", 0);
        assertEquals(1, phone.num("_side"));
        byte[] board = ((byte[]) phone.get("_board")).clone();
        assertFalse(Arrays.equals(start, board));

        phone.press(Phone.SOFT_LEFT);
        phone.choose(6);
        phone.waitState(15, 5000);
        phone.keys("85");
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == phone.midlet; i++) Thread.sleep(20);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet()); // closed in the middle of the game
        restart(false);
        phone.choose(1);
        assertArrayEquals(new int[] { 7 }, menu());
        phone.choose(7);
        phone.waitState(6, 5000);
        Phone.serially(() -> true); // the frame that loads the game ends
        assertEquals(0, phone.num("_subState"));
        assertEquals(1, phone.num("_side"));
        assertEquals(-1, phone.num("_die1"));
        assertArrayEquals(board, (byte[]) phone.get("_board"));
        assertEquals(2, TournamentTest.ints(phone, "_matchPoints")[2]);
        assertEquals(3, TournamentTest.ints(phone, "_matchPoints")[0]);
        assertEquals(1, phone.num("_cubeLevel"));
        assertEquals(1, phone.num("_cubeParity"));
        phone.press(Phone.SOFT_LEFT);
        TournamentTest.leaveGame(phone);
    }
}
