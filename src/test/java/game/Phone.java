package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Runs game.MainMidlet in MicroEmulator's headless device the way the start command does (the
 * MIDlet's own class loader), and reads the game's state and presses keys through that loader.
 */
final class Phone {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static ClassLoader loader;
    private static Object host;

    static synchronized void start() throws Exception {
        if (host != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclasspath", "target/classes", "game.MainMidlet"});
        long end = System.currentTimeMillis() + 30000;
        while (host == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                loader = midlet.getClass().getClassLoader();
                host = field("game.MainMidlet", "gameCanvas").get(null);
            }
        }
    }

    static Field field(String className, String name) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int state() throws Exception {
        return field("game.GameCanvas", "currentState").getInt(null);
    }

    static void press(int key) throws Exception {
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = host.getClass().getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(host, key);
            Thread.sleep(150);
        }
    }

    /** Presses the key every half second until the game is in the state; false after the time is up. */
    static boolean pressUntil(int key, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            press(key);
            waitFor(state, 350);
        }
        return true;
    }

    /** Waits until the game is in the state; false after the time is up. */
    static boolean waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
