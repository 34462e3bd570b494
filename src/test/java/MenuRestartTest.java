/*
 * Boots the game with a file record store, changes two options, exits through the menu, and boots
 * again to read the options and the sound answer back. The temporary user.home keeps this test's
 * files apart and empty at its start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, and the options set before are read back at the next start. */
public class MenuRestartTest {

    @Test
    public void exitEndsTheMidletAndTheNextStartReadsTheOptionsBack() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("menus").toString());
        Phone phone = Phone.boot();
        phone.waitState(17, 30000);
        phone.press('5');
        phone.waitState(2, 5000);
        phone.keys("85");                       // Options
        phone.keys("8886");                     // Difficulty 1 -> 0
        phone.keys("226");                      // your colour 0 -> 1, theirs moves on to 0
        phone.keys("2");
        assertEquals(0, phone.num("_difficulty"));
        assertEquals(1, ((byte[]) phone.get("_checkerColors"))[2]);
        assertEquals(0, ((byte[]) phone.get("_checkerColors"))[0]);
        phone.press(Phone.SOFT_RIGHT);
        phone.press('2');                       // Exit
        phone.press('5');
        // State 15 is the exit question, with no preselected, hence '2' before '5'.
        assertEquals(15, phone.num("_state"));
        phone.keys("25");                       // yes
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == phone.midlet && System.currentTimeMillis() < end) Thread.sleep(20);
        assertNotSame("destroyApp: the emulator's launcher is back", phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertNull("destroyApp unloaded the sprites and strings", phone.get("_strings"));

        // A second boot in the same JVM reads the files the first boot wrote.
        Phone next = Phone.boot();
        next.waitState(17, 30000);
        assertEquals(0, next.num("_difficulty"));
        assertEquals(1, ((byte[]) next.get("_checkerColors"))[2]);
        assertEquals(0, ((byte[]) next.get("_checkerColors"))[0]);
        assertEquals("sound on, as answered before", 0, next.num("_soundOff"));
        // State 17 asks about sound again: '8' turns the preselected yes to no.
        next.keys("85");                        // no
        next.waitState(2, 5000);
        assertEquals(1, next.num("_soundOff"));
        assertNull("no tune", next.get("_sound"));
        assertEquals("saved: sound off", 0, Phone.record()[1]);
    }
}
