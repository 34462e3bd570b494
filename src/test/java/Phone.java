import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts cMIDlet in MicroEmulator, as the emulator starts it, and reaches GameCanvas through the
 * MIDlet's class loader (the one that serves the game's resources): its static fields, and keys
 * pressed on the canvas as the phone's keypad sends them.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Phone phone;

    final MIDlet midlet;
    private final Class<?> game;
    private final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        ClassLoader loader = midlet.getClass().getClassLoader();
        game = loader.loadClass("GameCanvas");
        canvas = field(loader.loadClass("cMIDlet"), "game").get(null);
    }

    /** The one emulator of this JVM, started with an in-memory record store on first use. */
    static synchronized Phone start() throws Exception {
        if (phone == null) phone = launch("memory");
        return phone;
    }

    /**
     * Starts a new emulator in this JVM, as the phone is switched on again: its record store is
     * kept in files under user.home, so what an earlier boot saved there is read back.
     */
    static synchronized Phone boot() throws Exception {
        return phone = launch("file");
    }

    private static Phone launch(String rms) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = { "--rms", rms, "--classpath", "target/classes", "cMIDlet" };
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == before || !m.getClass().getName().equals("cMIDlet")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("cMIDlet did not start");
            Thread.sleep(50);
        }
        return new Phone(m);
    }

    /** The game's save record ("Backgammon.sav", record 1), read between two frames of the game, which saves while it draws. */
    static byte[] record() throws Exception {
        return (byte[]) serially(() -> {
            RecordStore rs = RecordStore.openRecordStore("Backgammon.sav", false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        });
    }

    /** Runs the job between two frames of the running MIDlet's game. */
    static Object serially(Callable<Object> job) throws Exception {
        BlockingQueue<Object> done = new ArrayBlockingQueue<>(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                done.add(job.call());
            } catch (Exception e) {
                done.add(e);
            }
        });
        Object result = done.poll(5, TimeUnit.SECONDS);
        if (result == null || result instanceof Exception) throw new AssertionError("between frames: " + result);
        return result;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Waits until the game is in the given state, as its frames go by. */
    void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num("_state") != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + num("_state") + ", expected " + state);
            Thread.sleep(20);
        }
    }

    /** Holds a key down until a frame has seen it, then lets it go and waits for the next frame. */
    void press(int keyCode) throws Exception {
        Method pressed = game.getDeclaredMethod("keyPressed", int.class);
        Method released = game.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        int mask = (Integer) call("keyToMask", new Class<?>[] { int.class }, keyCode);
        pressed.invoke(canvas, keyCode);
        long end = System.currentTimeMillis() + 5000;
        while ((num("_lastKeys") & mask) == 0 && System.currentTimeMillis() < end) Thread.sleep(5);
        released.invoke(canvas, keyCode);
        while ((num("_lastKeys") & mask) != 0 && System.currentTimeMillis() < end) Thread.sleep(5);
    }

    /** Moves the menu selection down to the entry with this text. */
    void moveTo(int text) throws Exception {
        for (int i = 0; ((int[]) get("_menuItems"))[num("_menuSelection")] != text; i++) {
            if (i == 10) throw new AssertionError("no entry " + text);
            press('8');
        }
    }

    /** Moves to the menu entry with this text and chooses it. */
    void choose(int text) throws Exception {
        moveTo(text);
        press('5');
    }

    /** Presses keys one after another; '0'..'9', '*' and '#' stand for their keys. */
    void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) press(c);
    }
}
