package game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs as a player starts them, on one phone: the start first, then a free game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @Test
    public void a_startGoesFromLoadingThroughTheSoundPromptToTheStartMenu() throws Throwable {
        Phone.start();
        assertTrue("sound prompt", Phone.pressUntil(0, 7, 5000));
        assertTrue("press-any-key intro", Phone.pressUntil(Phone.LEFT_SOFT, 11, 100));
        assertTrue("start menu", Phone.pressUntil(Phone.FIRE, 2, 200));
    }

    @Test
    public void b_freeGameIsPlayedToTheSettlementOrAnExhaustiveDraw() throws Throwable {
        Phone.start();
        assertEquals(2, Phone.state());
        assertTrue("game options", Phone.pressUntil(Phone.FIRE, 104, 100));
        assertTrue("character select", Phone.pressUntil(Phone.FIRE, 95, 200));
        // Up from the first character is the random pick, which fills the other seats too.
        Phone.frame(Phone.UP);
        assertTrue("deal", Phone.pressUntil(Phone.FIRE, 33, 400));
        // The left soft key opens the in-game menu on the player's turn.
        assertTrue("in-game menu", Phone.pressUntil(Phone.LEFT_SOFT, 99, 1000));
        assertTrue("continue", Phone.pressUntil(Phone.FIRE, 32, 100));
        int[] hands = (int[]) Phone.get("game.BattleView", "speedBonus");
        int slot = ((Number) Phone.get("game.BattleView", "defaultStatIndex")).intValue();
        int before = hands[slot];
        boolean discarded = false;
        for (int i = 0; Phone.state() != 44 && Phone.state() != 38; i++) {
            assertTrue("hand ends", i < 20000);
            discarded |= Phone.state() == 46;
            // In the turn loop the player picks a tile before discarding it; other screens wait
            // for a key.
            Phone.frame(i % 8 != 0 ? 0 : Phone.state() == 32 && i % 16 == 0 ? Phone.RIGHT : Phone.FIRE);
        }
        assertTrue(discarded);
        assertEquals("the hand is counted in the statistics", before + 1, hands[slot]);
    }
}
