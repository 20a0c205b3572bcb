package app.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import game.GameCanvas;

/**
 * Rules and computer player. Hands are written as row letter + ranks:
 * b bamboo, d dots, c characters, h honours (1-4 winds, 5 red, 6 green, 7 white).
 */
public class MahjongTableTest {

    static long[] hand(String s) {
        long[] h = new long[4];
        int row = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int r = "bdch".indexOf(c);
            if (r >= 0) {
                row = r;
            } else if (c >= '1' && c <= '9') {
                h[row] = MahjongTable.withTile(h[row], c - '0');
            }
        }
        return h;
    }

    static int tile(int row, int rank) {
        return row << 4 | rank;
    }

    static int shape(String s, int tile) {
        MahjongTable.matchWinShape(hand(s), tile, 31);
        return MahjongTable.resultMode;
    }

    /** Scores 13 tiles plus the winning tile for a seat; returns the fan counts by fan number. */
    static byte[] score(String s, int tile, int seat) {
        EncoderState enc = new EncoderState(null, (byte) seat);
        enc.handRows = hand(s);
        MahjongTable.matchWinShape(enc.handRows, tile, 31);
        assertTrue("not a winning hand: " + s, MahjongTable.resultMode != 0);
        MahjongTable.prepareSearch(enc, tile, 0);
        return MahjongTable.bestHints;
    }

    /** DisplayHost's font (used by the computer player's random pick) needs an emulator device. */
    @BeforeClass
    public static void device() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            InputMethod input = new J2SEInputMethod();
            FontManager fonts = new J2SEFontManager();
            DeviceDisplay display = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, MahjongTableTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    @Before
    public void fanTable() {
        // Every fan is worth 1 and excludes nothing.
        byte[] table = new byte[6480];
        for (int i = 1; i <= 80; i++) {
            table[(i - 1) * 81] = 1;
        }
        MahjongTable.loadTileData(new DataInputStream(new ByteArrayInputStream(table)));
        MahjongTable.phase = 0;
        MahjongTable.handBits = new long[4];
    }

    @Test
    public void fanTableIsReadWholeFromAStreamThatGivesItInChunks() {
        byte[] table = new byte[6480];
        table[6479] = 7;
        MahjongTable.loadTileData(new DataInputStream(new ByteArrayInputStream(table) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 512));
            }
        }));
        assertEquals(7, MahjongTable.tileData[6479]);
    }

    @Test
    public void analyzeHandFindsEachShape() {
        assertEquals(1, shape("b123456789 d555 h5", tile(3, 5)));
        assertEquals(2, shape("b1122 d3344 c5566 h7", tile(3, 7)));
        assertEquals(8, shape("b19 d19 c19 h1234567", tile(3, 1)));
        assertEquals(16, shape("b147 d258 c369 h5557", tile(3, 7)));
        assertEquals(4, shape("b147 d258 c369 h1234", tile(3, 5)));
        assertEquals(0, shape("b123456789 d555 h5", tile(3, 6)));
        long[] h = hand("b123456789 d555 h5");
        MahjongTable.matchWinShape(h, tile(3, 5), 31);
        assertArrayEquals(hand("b123456789 d555 h5"), h);
    }

    @Test
    public void hasWinningShapeNeedsOneTileOnly() {
        assertTrue(MahjongTable.hasWinningShape(hand("b123456789 d555 h5"), true));
        assertTrue(MahjongTable.hasWinningShape(hand("b1122 d3344 c5566 h7"), true));
        assertTrue(MahjongTable.hasWinningShape(hand("b19 d19 c19 h1234567"), true));
        assertFalse(MahjongTable.hasWinningShape(hand("b12345679 d555 h5 c1"), true));
        assertFalse(MahjongTable.hasWinningShape(hand("b1122 d3344 c5567 h7"), false));
    }

    @Test
    public void sevenShiftedPairsAreSuitsOnly() {
        assertTrue(score("d1122334455667", tile(1, 7), 1)[6] > 0);
        byte[] fans = score("h1122334455667", tile(3, 7), 1);
        assertEquals(0, fans[6]);
        assertTrue(fans[19] > 0);
    }

    @Test
    public void littleThreeDragonsNeedsTwoPungs() {
        assertTrue(score("b123456 h5556667", tile(3, 7), 1)[10] > 0);
        byte[] fans = score("b1199 d119 h556677", tile(1, 9), 1);
        assertEquals(0, fans[10]);
        assertTrue(fans[19] > 0);
    }

    @Test
    public void singleWaitExcludesChowOnEitherSide() {
        assertTrue(score("b123789 c111 d234 d8", tile(1, 8), 1)[79] > 0);
        assertTrue(score("b123789 c111 d234 h5", tile(3, 5), 1)[79] > 0);
        assertEquals(0, score("b123789 c111 d2345", tile(1, 5), 1)[79]);
        assertEquals(0, score("b123789 c111 d5678", tile(1, 5), 1)[79]);
    }

    @Test
    public void seatWindCountsFromTheDealer() {
        // Play runs dealer, dealer-1, ...: with dealer 0, seat 3 sits south.
        assertTrue(score("b123456 d789 h2225", tile(3, 5), 3)[61] > 0);
        assertEquals(0, score("b123456 d789 h2225", tile(3, 5), 1)[61]);
    }

    static void orderedDeck() {
        int n = 0;
        for (int row = 0; row < 4; row++) {
            for (int rank = 1; rank <= (row == 3 ? 7 : 9); rank++) {
                for (int k = 0; k < 4; k++) {
                    MahjongTable.deck[n++] = (byte) tile(row, rank);
                }
            }
        }
        MahjongTable.deckPos = 0;
        MahjongTable.handSize = 0;
    }

    static EncoderState[] deal(boolean twoPlayer, int dealer, String script) {
        GameCanvas.twoPlayer = twoPlayer;
        orderedDeck();
        EncoderState[] seats = new EncoderState[4];
        for (int i = 0; i < 4; i++) {
            seats[i] = new EncoderState(null, (byte) i);
        }
        MahjongTable.dealFromString(seats, dealer, script, 1);
        return seats;
    }

    @Test
    public void scriptedDealGivesSeatOneItsHand() {
        // '|' selects bamboo and '@' dots, so this is b1-9 d5-8.
        long[] want = hand("b123456789 d5678");
        for (int dealer = 0; dealer < 4; dealer++) {
            assertArrayEquals("4 players, dealer " + dealer, want, deal(false, dealer, "|123456789@5678")[1].handRows);
        }
        for (int dealer = 0; dealer < 2; dealer++) {
            assertArrayEquals("2 players, dealer " + dealer, want, deal(true, dealer, "|123456789@5678")[1].handRows);
        }
        assertEquals(13, MahjongTable.handSize);
        assertEquals(26, MahjongTable.deckPos);
    }

    static EncoderState player(String s) {
        EncoderState enc = new EncoderState(null, (byte) 0);
        enc.handRows = hand(s);
        return enc;
    }

    @Test
    public void computerClaimsPungKongChowOrNothing() {
        EncoderState enc = player("b123456 d789 h55 c15");
        byte out = EncoderState.pickDiscard(enc, (byte) tile(3, 5), 1);
        assertEquals(0x235, enc.ops[1]);
        assertEquals(1, enc.opCount);
        assertTrue(out == tile(2, 1) || out == tile(2, 5));
        assertEquals(0, enc.handRows[3]);

        enc = player("b123456 d789 h555 c1");
        assertEquals(-1, EncoderState.pickDiscard(enc, (byte) tile(3, 5), 1));
        assertEquals(0x335, enc.ops[1]);

        enc = player("b12456 d789 h557 c19");
        EncoderState.pickDiscard(enc, (byte) tile(0, 3), 0x31);
        assertEquals(0x101, enc.ops[1]);
        assertEquals(hand("b456")[0], enc.handRows[0]);

        enc = player("b123456 d789 h55 c19");
        assertEquals(-1, EncoderState.pickDiscard(enc, (byte) tile(3, 1), 0x31));
        assertEquals(0, enc.opCount);

        enc = player("b123456 d789 h55 c15");
        enc.readyHand = true;
        assertEquals(-1, EncoderState.pickDiscard(enc, (byte) tile(3, 5), 1));
        assertEquals(0, enc.opCount);
    }
}
