package game;

import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, about, the fan list and settings, each opened from the start menu; saved records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startPhone() throws Throwable {
        Phone.toStartMenu();
    }

    /** Opens start menu row n: the cursor starts at row 0 whenever the menu is entered. */
    static void open(int row, int state) throws Throwable {
        assertEquals(2, Phone.state());
        for (int i = 0; i < row; i++) {
            Phone.frame(Phone.DOWN);
            Phone.pressUntil(0, -1, 10);
        }
        assertTrue("row " + row, Phone.pressUntil(Phone.FIRE, state, 100));
    }

    /** Opens the settings and moves down to the row, waiting out each move. */
    static void settingsRow(int row) throws Throwable {
        open(3, 102);
        for (int i = 0; i < row; i++) {
            Phone.frame(Phone.DOWN);
            Phone.pressUntil(0, -1, 20);
        }
    }

    static Object battle(String name) throws Exception {
        return Phone.field("game.BattleView", name).get(Phone.get("game.GameCanvas", "battle"));
    }

    @Before
    public void backToTheStartMenu() throws Throwable {
        assertTrue(Phone.pressUntil(Phone.RIGHT_SOFT, 2, 200));
    }

    @Test
    public void a_helpAndAboutShowTheirTextAndGoBack() throws Throwable {
        open(4, 4);
        Phone.pressUntil(0, -1, 20);
        String[] lines = (String[]) Phone.get("game.GameCanvas", "pages");
        assertTrue("help has more lines than one screen", lines.length > 11);
        Phone.frame(Phone.DOWN);
        assertEquals(1, battle("brightness"));
        Phone.frame(Phone.UP);
        assertEquals(0, battle("brightness"));
        assertTrue(Phone.pressUntil(Phone.RIGHT_SOFT, 2, 100));
        open(5, 8);
        assertTrue("about text", ((String[]) Phone.get("game.GameCanvas", "pages")).length > 0);
    }

    @Test
    public void b_fanListScrollsAndOpensAndClosesTheDetailPanel() throws Throwable {
        open(6, 92);
        Phone.pressUntil(0, -1, 20);
        Phone.frame(Phone.DOWN);
        Phone.pressUntil(0, -1, 20);
        assertEquals(1, battle("cursor"));
        Phone.frame(Phone.FIRE);
        assertEquals(true, battle("detailMode"));
        Phone.pressUntil(0, -1, 20);
        Phone.frame(Phone.FIRE);
        Phone.pressUntil(0, -1, 20);
        assertEquals(false, battle("detailMode"));
    }

    @Test
    public void c_clearDataAsksFirstAndThenEmptiesTheStatistics() throws Throwable {
        int[] hands = (int[]) Phone.get("game.BattleView", "handsPlayed");
        hands[0] = 3;
        settingsRow(4);
        assertEquals(4, battle("alpha"));
        Phone.frame(Phone.FIRE);
        assertEquals(true, battle("resetConfirmOpen"));
        assertEquals(3, hands[0]);
        Phone.pressUntil(0, -1, 20);
        Phone.frame(Phone.FIRE);
        Phone.pressUntil(0, -1, 20);
        assertEquals(false, battle("resetConfirmOpen"));
        assertEquals(0, ((int[]) Phone.get("game.BattleView", "handsPlayed"))[0]);
    }

    @Test
    public void d_theSettingsAndTheVolumePageSetTheVolume() throws Throwable {
        settingsRow(1);
        int volume = (Integer) Phone.get("game.GameCanvas", "volume");
        Phone.frame(Phone.RIGHT);
        assertEquals(volume + 1, Phone.get("game.GameCanvas", "volume"));
        assertTrue(Phone.pressUntil(Phone.RIGHT_SOFT, 2, 100));
        // The volume page opens from the menu of a Bluetooth game on the player's own turn; its
        // cancel key goes back to where it was opened.
        Phone.field("game.GameCanvas", "volume").getDeclaringClass().getMethod("requestState", int.class).invoke(null, 114);
        assertTrue(Phone.pressUntil(0, 114, 20));
        Phone.frame(Phone.LEFT);
        assertEquals(volume, Phone.get("game.GameCanvas", "volume"));
        assertEquals(80 * volume / 4, Phone.get("app.host.DisplayHost", "volume"));
        assertTrue(Phone.pressUntil(Phone.RIGHT_SOFT, 2, 100));
    }

    @Test
    public void e_settingsAndStatisticsSurviveARestart() throws Throwable {
        int[] hands = (int[]) Phone.get("game.BattleView", "handsPlayed");
        hands[0] = 7;
        settingsRow(3);
        boolean hints = (Boolean) Phone.get("game.GameCanvas", "luckEnabled");
        Phone.frame(Phone.FIRE);
        assertEquals(!hints, Phone.get("game.GameCanvas", "luckEnabled"));
        // Leaving the settings saves them, with the statistics.
        assertTrue(Phone.pressUntil(Phone.RIGHT_SOFT, 2, 100));

        // A restart: what memory held is gone, a new host reads the record store again and the
        // loading step reads the records back.
        Phone.field("game.GameCanvas", "luckEnabled").set(null, hints);
        hands[0] = 0;
        Object host = Phone.field("game.MainMidlet", "gameCanvas").get(null);
        MethodHandles.publicLookup().findConstructor(host.getClass(), MethodType.methodType(void.class)).invoke();
        Object battle = Phone.get("game.GameCanvas", "battle");
        MethodHandles.publicLookup().findVirtual(battle.getClass(), "loadStats", MethodType.methodType(void.class)).invoke(battle);
        assertEquals(!hints, Phone.get("game.GameCanvas", "luckEnabled"));
        assertEquals(7, ((int[]) Phone.get("game.BattleView", "handsPlayed"))[0]);
    }
}
