package game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs game.MainMidlet in MicroEmulator's headless device the way the start command does (the
 * MIDlet's own class loader). The host's frame thread is stopped once it runs and its random
 * numbers are seeded, so a test steps DisplayHost.frame (the body of that thread's loop) itself,
 * presses keys on the phone's display and reads the game's state through the MIDlet's loader.
 */
final class Phone {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static ClassLoader loader;
    private static Object host;
    private static MethodHandle frame;

    /** Starts the phone once; the order form goes to orderUrl. */
    static synchronized void start(String orderUrl) throws Exception {
        if (host != null) {
            return;
        }
        System.setProperty("order.url", orderUrl);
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
        while (!field("app.host.DisplayHost", "running").getBoolean(null)) {
            Thread.sleep(10);
        }
        field("app.host.DisplayHost", "running").setBoolean(null, false);
        Thread.sleep(500);
        field("app.host.DisplayHost", "random").set(null, new Random(1));
        frame = MethodHandles.publicLookup().findVirtual(host.getClass(), "frame", MethodType.methodType(void.class));
    }

    /** Starts an order server of the tests' own that answers as for a paid account; its address. */
    static String paidOrderServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hRet=0\r\nstatus=1300\r\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the phone (orders answered paid) and goes past the offer to the start menu. */
    static void toStartMenu() throws Throwable {
        start(paidOrderServer());
        if (!pressUntil(0, 122, 5000) || !pressUntil(LEFT_SOFT, 120, 5000) || !pressUntil(FIRE, 7, 100)
                || !pressUntil(LEFT_SOFT, 11, 100) || !pressUntil(FIRE, 2, 200)) {
            throw new AssertionError("no start menu; the game is in state " + state());
        }
    }

    /** From the start menu to the Bluetooth lobby, its advice panel closed. */
    static void toLobby() throws Throwable {
        toStartMenu();
        for (int i = 0; i < 2; i++) {
            frame(DOWN);
            pressUntil(0, -1, 12);
        }
        if (!pressUntil(FIRE, 64, 100)) {
            throw new AssertionError("no lobby");
        }
        pressUntil(0, -1, 20);
        frame(FIRE);
        pressUntil(0, -1, 30);
    }

    /** Plays on until the game is in the state (see playStep); false after max frames. */
    static boolean playUntil(int state, int max) throws Throwable {
        for (int i = 0; state() != state; i++) {
            if (i == max) {
                return false;
            }
            playStep(i);
        }
        return true;
    }

    /** Frame i of play: in the turn loop the player picks a tile before discarding it, other screens get fire. */
    static void playStep(int i) throws Throwable {
        frame(i % 8 != 0 ? 0 : state() == 32 && i % 16 == 0 ? RIGHT : FIRE);
    }

    /** From the table, the wall runs out at the next draw: true once the exhaustive draw (38) shows. */
    static boolean playToADraw() throws Throwable {
        field("app.data.MahjongTable", "deckEnd").setInt(null, field("app.data.MahjongTable", "deckPos").getInt(null));
        return playUntil(38, 2000);
    }

    static Field field(String className, String name) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    /** What the order client shows in state 120. */
    static String orderAnswer() throws Exception {
        Field game = field("app.host.DisplayHost", "gameCanvas");
        Object client = field("game.GameCanvas", "orderClient").get(game.get(host));
        return (String) field("app.host.OrderClient", "response").get(client);
    }

    static int state() throws Exception {
        return field("game.GameCanvas", "currentState").getInt(null);
    }

    /** Presses the key (0 for none) during one frame. */
    static void frame(int key) throws Throwable {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        if (key != 0) {
            display.keyPressed(key);
            delivered(display);
        }
        frame.invoke(host);
        if (key != 0) {
            display.keyReleased(key);
            delivered(display);
        }
    }

    /** The emulator hands key events to the canvas on its own thread, in order with repaints. */
    private static void delivered(DisplayAccess display) {
        display.repaint();
        display.serviceRepaints();
    }

    /**
     * Runs frames a millisecond apart (loading runs on its own thread), pressing the key every
     * tenth, until the game is in the state; false after max frames.
     */
    static boolean pressUntil(int key, int state, int max) throws Throwable {
        for (int i = 0; state() != state; i++) {
            if (i == max) {
                return false;
            }
            frame(i % 10 == 9 ? key : 0);
            Thread.sleep(1);
        }
        return true;
    }
}
