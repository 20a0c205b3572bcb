package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import app.host.DisplayHost;

/**
 * Two phones over BlueCove's emulated stack in one JVM: the game hosts from its lobby (its threads
 * take the first emulated device), and a joining side, the program's own Dialog with a sink that
 * records what reaches it, runs on a second emulated device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

    static final class Sink implements MessageSink {
        final Vector titles = new Vector();
        volatile String menu = "";
        volatile int state = -1;

        public void showMessage(String message, int level, int duration) {}
        public void receiveMessage(String message) { titles.addElement(message); }
        public void showHint(String message) {}
        public void setLinkState(int state) { this.state = state; }
        public void showMenu(String title, String[] items, int selectedIndex, int param1, int param2) { menu = title; }
    }

    static final Sink sink = new Sink();
    static Dialog join;

    @BeforeClass
    public static void host() throws Throwable {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Phone.toLobby();
        assertTrue("hosting", Phone.pressUntil(Phone.FIRE, 79, 100));
        Object server = Phone.field("app.bluetooth.ConnectionManager", "server").get(Phone.get("app.bluetooth.ConnectionManager", "instance"));
        for (int i = 0; i < 500 && Phone.field("app.bluetooth.RfcommServer", "notifier").get(server) == null; i++) {
            Phone.pressUntil(0, -1, 10);
        }
        // The host's service is open; threads started from now on take a second device.
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).join();
    }

    /** Steps the host and the joining dialog together, the key pressed once on the dialog. */
    static void step(int joinKey) throws Throwable {
        join.applyPendingState();
        DisplayHost.keyCode = joinKey;
        join.paint(null);
        DisplayHost.keyCode = 0;
        Phone.pressUntil(0, -1, 1);
        Thread.sleep(10);
    }

    static String lastTitle() {
        return sink.titles.isEmpty() ? "" : (String) sink.titles.lastElement();
    }

    @Test
    public void a_joinFindsTheHostAndBothConnect() throws Throwable {
        join = new Dialog(-2, sink, 1);
        join.startLink();
        for (int i = 0; i < 2000 && !sink.menu.equals("\u8bbe\u5907\u5217\u8868"); i++) {
            step(0);
        }
        assertEquals("\u8bbe\u5907\u5217\u8868", sink.menu);
        step(Phone.LEFT_SOFT);
        for (int i = 0; i < 2000 && (join.getState() != 1 || Phone.state() != 111); i++) {
            step(0);
        }
        assertEquals(1, join.getState());
        assertEquals(111, Phone.state());
    }

    @Test
    public void b_readyMessagesCarryTheNames() throws Throwable {
        // The host sends its op 10 on entering the waiting room; the joining side answers.
        for (int i = 0; i < 500 && !lastTitle().startsWith("my10,"); i++) {
            step(0);
        }
        assertEquals("my10,player,1,0,", lastTitle());
        join.sendMessage("my10,guest,5,2,");
        Object battle = Phone.get("game.GameCanvas", "battle");
        for (int i = 0; i < 500 && Phone.field("game.BattleView", "deviceName").get(battle) == null; i++) {
            step(0);
        }
        assertEquals("guest", Phone.field("game.BattleView", "deviceName").get(battle));
        assertEquals(2, Phone.field("game.BattleView", "peerIcon").getInt(battle));
        // Now the host may start: the deal's first chunk reaches the joining side.
        assertTrue(Phone.pressUntil(Phone.LEFT_SOFT, 81, 100));
        for (int i = 0; i < 500 && !lastTitle().startsWith("my12,"); i++) {
            step(0);
        }
        assertTrue(lastTitle(), lastTitle().startsWith("my12,"));
    }

    @Test
    public void c_aPauseBeforePlayWaitsThroughAShortMessage() throws Throwable {
        // Op 14 in five chunks while the host deals (81), then a short op 21: 21 is applied once
        // and op 14 still waits for play (32).
        Object game = Phone.field("app.host.DisplayHost", "gameCanvas").get(Phone.get("game.MainMidlet", "gameCanvas"));
        Method receiveMessage = game.getClass().getMethod("receiveMessage", String.class);
        for (String chunk : new String[] {"my14,1,", "my", "my", "my", "my"}) {
            receiveMessage.invoke(game, chunk);
        }
        Phone.frame(0);
        assertEquals(81, Phone.state());
        assertEquals(true, Phone.get("game.BattleView", "pauseRequested"));
        receiveMessage.invoke(game, "my21,");
        Phone.frame(0);
        assertEquals(21, Phone.field("game.GameCanvas", "lastMsgType").getInt(game));
        Phone.frame(0);
        assertEquals(14, Phone.field("game.GameCanvas", "lastMsgType").getInt(game));
    }

    @Test
    public void d_peerLeaving() throws Throwable {
        // Op 20 shows "peer left" on the host, which drops the link; the joining side sees it drop.
        join.sendMessage("my20,");
        for (int i = 0; i < 500 && (Phone.state() != 109 || sink.state != 0); i++) {
            step(0);
        }
        assertEquals(109, Phone.state());
        assertEquals(0, sink.state);
        join.applyPendingState();
        assertEquals(2, join.getState());
    }
}
