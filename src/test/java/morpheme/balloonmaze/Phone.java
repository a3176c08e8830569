package morpheme.balloonmaze;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless start, records kept in memory, and presses its keys
 * as a player does. The MIDlet's classes come from the emulator's own class loader, so their
 * fields are read by name.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -6;

    private static boolean started;

    /** Starts the MIDlet, or starts it again as a new run with the records kept. */
    public static synchronized void start() throws Exception {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", BalloonMaze.class.getName() });
            started = true;
        } else {
            Field common = Common.class.getDeclaredField("instance");
            common.setAccessible(true);
            ((Common) common.get(null)).initMIDlet(true);
        }
    }

    /** Starts the MIDlet and goes through the splash screens and the instructions to the title menu. */
    public static void toTitle() throws Exception {
        start();
        waitFor(2, 10000);
        key(SELECT);
        waitFor(7, 2000);
    }

    public static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Object engine() {
        return get(midlet(), "engine");
    }

    public static Object canvas() {
        return get(midlet(), "canvas");
    }

    public static int state() {
        return (Integer) get(engine(), "state");
    }

    public static Object get(Object owner, String path) {
        Object value = owner;
        for (String name : path.split("\\.")) {
            value = read(value, name);
        }
        return value;
    }

    public static int number(Object owner, String path) {
        return ((Number) get(owner, path)).intValue();
    }

    private static Object read(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** One press and release of a key. */
    public static void key(int code) throws InterruptedException {
        hold(code, 120);
        Thread.sleep(120);
    }

    public static void hold(int code, long millis) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
    }

    /** Waits until the engine's flag of that name is set; fails after the timeout. */
    public static void waitForFlag(String name, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!(Boolean) get(engine(), name)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " not set after " + timeout + " ms");
            }
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    /** Waits until the engine is in the given state and has drawn it; fails after the timeout. */
    public static void waitFor(int state, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " after " + timeout + " ms, not " + state);
            }
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }
}
