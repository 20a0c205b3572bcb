package game;

import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs as a player starts them, on one phone: the start past a paid activation offer, then a free game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @Test
    public void a_startGoesPastAPaidOfferThroughTheSoundPromptToTheStartMenu() throws Throwable {
        Phone.toStartMenu();
        assertEquals(2, Phone.state());
    }

    @Test
    public void b_hiddenGamePausesAndTheLeftSoftKeyResumesIt() throws Throwable {
        Object host = Phone.field("game.MainMidlet", "gameCanvas").get(null);
        MethodHandles.publicLookup().findVirtual(host.getClass(), "hideNotify", MethodType.methodType(void.class)).invoke(host);
        Phone.pressUntil(0, -1, 10);
        assertEquals(true, Phone.get("app.host.DisplayHost", "paused"));
        Phone.pressUntil(Phone.FIRE, -1, 10);
        assertEquals(true, Phone.get("app.host.DisplayHost", "paused"));
        Phone.frame(Phone.LEFT_SOFT);
        assertEquals(false, Phone.get("app.host.DisplayHost", "paused"));
        assertEquals(2, Phone.state());
    }

    @Test
    public void c_freeGameIsPlayedToTheSettlementOrAnExhaustiveDraw() throws Throwable {
        assertEquals(2, Phone.state());
        assertTrue("game options", Phone.pressUntil(Phone.FIRE, 104, 100));
        assertTrue("character select", Phone.pressUntil(Phone.FIRE, 95, 200));
        // Character 9 is unlocked in the story; until then choosing it shows the notice.
        Phone.frame(Phone.UP);
        Phone.frame(Phone.UP);
        assertTrue("locked character", Phone.pressUntil(Phone.FIRE, 115, 100));
        assertTrue(Phone.pressUntil(Phone.FIRE, 95, 100));
        // After character 9 comes the random pick, which fills the other seats too.
        Phone.frame(Phone.DOWN);
        assertTrue("deal", Phone.pressUntil(Phone.FIRE, 33, 400));
        // The left soft key opens the in-game menu on the player's turn.
        assertTrue("in-game menu", Phone.pressUntil(Phone.LEFT_SOFT, 99, 1000));
        assertTrue("continue", Phone.pressUntil(Phone.FIRE, 32, 100));
        int[] hands = (int[]) Phone.get("game.BattleView", "handsPlayed");
        int slot = ((Number) Phone.get("game.BattleView", "defaultStatIndex")).intValue();
        int before = hands[slot];
        boolean discarded = false;
        int event = 0;
        boolean wheel = false;
        for (int i = 0; Phone.state() != 44 && Phone.state() != 38; i++) {
            assertTrue("hand ends", i < 20000);
            discarded |= Phone.state() == 46;
            // An event (85 tile roll, 86 effect wheel, 87 swap) shows and hands back to the table.
            if (Phone.state() >= 85 && Phone.state() <= 87) {
                event = Phone.state();
            } else if (event > 0 && Phone.state() == 32) {
                wheel |= event == 86;
                event = 0;
            }
            Phone.playStep(i);
        }
        assertTrue(discarded);
        assertTrue("the effect wheel (86) ran and play went on", wheel);
        assertEquals("the hand is counted in the statistics", before + 1, hands[slot]);
        assertTrue("next hand", Phone.pressUntil(Phone.FIRE, 81, 100));
    }

    @Test
    public void d_eachOfThePlayersTurnsMayRollAnEvent() throws Throwable {
        assertTrue("the hand", Phone.pressUntil(Phone.FIRE, 32, 400));
        // The roll happens on the third step of seat 1's turn, and marks eventRolled.
        int turns = 0, rolled = 0;
        boolean seatOne = false, counted = false;
        for (int i = 0; rolled < 2 && Phone.state() != 44 && Phone.state() != 38; i++) {
            assertTrue("hand goes on", i < 20000);
            boolean now = Phone.field("app.data.MahjongTable", "turnSeat").getInt(null) == 1;
            if (now && !seatOne) {
                turns++;
                counted = false;
            }
            seatOne = now;
            if (now && !counted && Phone.field("game.BattleView", "eventRolled").getBoolean(null)) {
                counted = true;
                rolled++;
            }
            Phone.playStep(i);
        }
        assertEquals("a roll on the first two turns that drew a tile, of " + turns, 2, rolled);
    }

    @Test
    public void e_theViewSwitchShowsTheBoardInTheOtherViewToo() throws Throwable {
        // The right soft key in the player's turn swings the view (90); the table shows throughout.
        Phone.field("game.GameCanvas", "alternateView").setBoolean(null, true);
        for (int i = 0; Phone.state() != 90; i++) {
            assertTrue("the view switch", i < 2000);
            boolean turn = Phone.state() == 32 && Phone.field("app.data.MahjongTable", "turnSeat").getInt(null) == 1;
            Phone.frame(turn ? Phone.RIGHT_SOFT : i % 8 == 0 ? Phone.FIRE : 0);
        }
        int[] pixels = new int[240 * 320];
        Object screen = Phone.field("app.host.DisplayHost", "screen").get(Phone.field("game.MainMidlet", "gameCanvas").get(null));
        screen.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(screen, pixels, 0, 240, 0, 0, 240, 320);
        int green = 0;
        for (int p : pixels) {
            green += (p & 0xFFFFFF) == 0x2B8836 ? 1 : 0;
        }
        assertEquals("pixels of the other view's green fill", 0, green);
        assertTrue(Phone.playUntil(32, 200));
    }

    @Test
    public void f_aDrawnHandIsCountedOnceAndTheNextHandStartsByItself() throws Throwable {
        assertTrue("the hand", Phone.pressUntil(Phone.FIRE, 32, 400));
        int slot = ((Number) Phone.get("game.BattleView", "defaultStatIndex")).intValue();
        int played = ((int[]) Phone.get("game.BattleView", "handsPlayed"))[slot];
        int lost = ((int[]) Phone.get("game.BattleView", "handsLost"))[slot];
        assertTrue("exhaustive draw", Phone.playToADraw());
        assertTrue("next hand", Phone.pressUntil(0, 81, 100));
        assertEquals(played + 1, ((int[]) Phone.get("game.BattleView", "handsPlayed"))[slot]);
        assertEquals("a draw is no loss", lost, ((int[]) Phone.get("game.BattleView", "handsLost"))[slot]);
    }

    @Test
    public void g_afterTheWheelTheStartMenuOpensARow() throws Throwable {
        assertTrue(Phone.pressUntil(Phone.LEFT_SOFT, 99, 2000));
        Phone.frame(Phone.DOWN);
        Phone.frame(Phone.DOWN);
        assertTrue("statistics from the in-game menu", Phone.pressUntil(Phone.FIRE, 100, 100));
        assertTrue(Phone.pressUntil(Phone.RIGHT_SOFT, 99, 100));
        Phone.frame(Phone.UP);
        Phone.frame(Phone.FIRE);
        assertTrue("back to the start menu", Phone.pressUntil(Phone.FIRE, 2, 100));
        for (int i = 0; i < 4; i++) {
            Phone.frame(Phone.DOWN);
            Phone.pressUntil(0, -1, 10);
        }
        assertTrue("help", Phone.pressUntil(Phone.FIRE, 4, 100));
    }

    @Test
    public void h_aKongOnTheDrawnTileMarksThreeTilesAtTheEndOfTheHand() throws Throwable {
        // Hand b1-9 d11 h777, the drawn tile h7: the kong choice (applyMode 2) marks h777 and the drawn slot.
        byte[] hand = (byte[]) Phone.get("app.data.MahjongTable", "handTiles");
        byte[] tiles = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x11, 0x37, 0x37, 0x37};
        System.arraycopy(tiles, 0, hand, 0, 13);
        Phone.field("app.data.MahjongTable", "handSize").setInt(null, 13);
        Phone.field("app.data.MahjongTable", "newTile").setByte(null, (byte) 0x37);
        Object battle = Phone.get("game.GameCanvas", "battle");
        Phone.field("game.BattleView", "pickedCard").setInt(battle, -1);
        Phone.field("app.data.EncoderState", "opCount").setByte(Phone.get("game.BattleView", "playerSeat"), (byte) 0);
        battle.getClass().getMethod("applyMode", int.class).invoke(battle, 2);
        assertEquals(0xF << 10, Phone.field("game.BattleView", "selectedMask").getInt(null));
    }

    @Test
    public void i_aFreeHandGoesOnThroughAnyNumberOfEventWheelsToItsEnd() throws Throwable {
        assertTrue("start menu", Phone.pressUntil(Phone.RIGHT_SOFT, 2, 100));
        assertTrue("game options", Phone.pressUntil(Phone.FIRE, 104, 100));
        assertTrue("character select", Phone.pressUntil(Phone.FIRE, 95, 200));
        // Before character 5 comes the random pick.
        Phone.frame(Phone.UP);
        assertTrue("deal", Phone.pressUntil(Phone.FIRE, 33, 400));
        // Each event's overlay plays its frames 0-29 on the table before its wheel (86); the "ed"
        // animation has 57, which this seeded hand's events pass.
        int wheels = 0;
        for (int i = 0; Phone.state() != 44 && Phone.state() != 38; i++) {
            assertTrue("the hand ends after " + wheels + " wheels", i < 40000);
            int state = Phone.state();
            Phone.playStep(i);
            wheels += state != 86 && Phone.state() == 86 ? 1 : 0;
        }
        assertTrue("wheels in the hand: " + wheels, wheels > 14);
        assertTrue("back to the start menu", Phone.pressUntil(Phone.RIGHT_SOFT, 2, 200));
    }
}
