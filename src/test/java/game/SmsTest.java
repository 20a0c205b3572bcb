package game;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS invite form, opened from the Bluetooth lobby; sent texts land in the outbox file. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

    static File outbox;

    @BeforeClass
    public static void startPhone() throws Throwable {
        outbox = File.createTempFile("sms-outbox", ".txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        Phone.toLobby();
    }

    static void type(int... keys) throws Throwable {
        for (int key : keys) {
            Phone.frame(key);
            Phone.pressUntil(0, -1, 12);
        }
    }

    static Object text(String name) throws Exception {
        return Phone.field("game.BattleView", name).get(Phone.get("game.GameCanvas", "battle"));
    }

    @Test
    public void a_aKeyPressedQuicklyAfterADeleteAddsALetter() throws Throwable {
        // The profile page (lobby row 4), its name row: quick 2 3, delete, quick 3.
        type(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertTrue("profile page", Phone.pressUntil(Phone.FIRE, 76, 100));
        type(Phone.DOWN);
        for (int key : new int[] {'2', '3', Phone.LEFT, '3'}) {
            Phone.frame(key);
        }
        assertEquals("playerad", text("profileName"));
        assertTrue("lobby", Phone.pressUntil(Phone.RIGHT_SOFT, 64, 100));
        type(Phone.DOWN, Phone.DOWN);
        assertTrue("invite form", Phone.pressUntil(Phone.FIRE, 108, 100));
        for (int key : new int[] {'2', '3', Phone.LEFT, '3'}) {
            Phone.frame(key);
        }
        assertEquals("ad", text("friendName"));
        type(Phone.LEFT, Phone.LEFT);
    }

    @Test
    public void b_tooShortNumberIsRefused() throws Throwable {
        // '2' is "a" in both names; the number field takes digits.
        type('2', Phone.DOWN, '2', Phone.DOWN, '1', '3', Phone.FIRE);
        assertEquals(108, Phone.state());
        type(Phone.LEFT, Phone.LEFT);
    }

    @Test
    public void c_sentInviteReachesTheOutbox() throws Throwable {
        type('1', '3', '8', '0', '0', '1', '3', '8', '0', '0', '0', Phone.FIRE);
        assertEquals(110, Phone.state());
        for (int i = 0; i < 200 && ((Number) Phone.get("app.host.SmsSender", "result")).intValue() == 0; i++) {
            Phone.pressUntil(0, -1, 5);
        }
        assertEquals(1, ((Number) Phone.get("app.host.SmsSender", "result")).intValue());
        String sent = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
        assertTrue(sent, sent.startsWith("to: sms://+13800138000\na：a"));
    }
}
