package game;

import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode from the start menu: the map, a location's text, the hand, and a saved scene unlock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void startPhone() throws Throwable {
        Phone.toStartMenu();
    }

    static Object battle(String name) throws Exception {
        return Phone.field("game.BattleView", name).get(Phone.get("game.GameCanvas", "battle"));
    }

    @Test
    public void a_firstVisitToTheMapReadsTheStoryAndUnlocksAScene() throws Throwable {
        Phone.frame(Phone.DOWN);
        assertTrue("story map", Phone.pressUntil(Phone.FIRE, 91, 100));
        assertTrue("location", Phone.pressUntil(Phone.FIRE, 93, 100));
        assertTrue("scene unlock after the story text", Phone.pressUntil(Phone.FIRE, 94, 300));
        assertEquals(1 << 5, (Integer) battle("unlockedMask") & 1 << 5);
    }

    @Test
    public void b_arrowsMoveTheMapCursorAndALockedLocationLeadsBackToTheMap() throws Throwable {
        assertTrue("back to the map", Phone.pressUntil(Phone.FIRE, 91, 300));
        assertEquals(5, battle("currentScene"));
        Phone.frame(Phone.RIGHT);
        assertEquals(6, battle("currentScene"));
        assertTrue("location", Phone.pressUntil(Phone.FIRE, 93, 100));
        assertTrue("the locked location's text ends on the map", Phone.pressUntil(Phone.FIRE, 91, 300));
        Phone.frame(Phone.LEFT);
        assertEquals(5, battle("currentScene"));
    }

    @Test
    public void c_aConfirmedLocationStartsItsHand() throws Throwable {
        assertTrue("location", Phone.pressUntil(Phone.FIRE, 93, 100));
        assertTrue("pre-hand", Phone.pressUntil(Phone.FIRE, 81, 300));
        assertTrue("the hand", Phone.pressUntil(Phone.FIRE, 32, 400));
    }

    @Test
    public void d_aDrawnHandLeadsOnToTheNextHand() throws Throwable {
        assertTrue("exhaustive draw", Phone.playToADraw());
        assertTrue("next hand", Phone.pressUntil(0, 81, 100));
        assertTrue("the hand", Phone.pressUntil(Phone.FIRE, 32, 400));
    }

    @Test
    public void e_anEarnedWinLeadsBackToTheMapWithTheNextSceneUnlocked() throws Throwable {
        assertTrue("hand ends", Phone.playUntil(44, 20000));
        // A scene is earned when this session's story wins number one more than the scene played.
        Phone.field("game.BattleView", "storyWins").set(Phone.get("game.GameCanvas", "battle"), 6);
        assertTrue("scene unlock", Phone.pressUntil(Phone.RIGHT_SOFT, 94, 200));
        assertTrue("back to the map", Phone.pressUntil(Phone.FIRE, 91, 300));
        assertEquals(6, battle("currentScene"));
        assertEquals(1 << 6, (Integer) battle("unlockedMask") & 1 << 6);
    }

    @Test
    public void f_theUnlockIsReadBackAfterARestart() throws Throwable {
        Object battle = Phone.get("game.GameCanvas", "battle");
        Phone.field("game.BattleView", "unlockedMask").set(battle, 0);
        Object host = Phone.field("game.MainMidlet", "gameCanvas").get(null);
        MethodHandles.publicLookup().findConstructor(host.getClass(), MethodType.methodType(void.class)).invoke();
        battle = Phone.get("game.GameCanvas", "battle");
        MethodHandles.publicLookup().findVirtual(battle.getClass(), "loadStats", MethodType.methodType(void.class)).invoke(battle);
        assertEquals(3 << 5, (Integer) battle("unlockedMask") & 3 << 5);
        assertEquals(true, battle("storyBegun"));
    }
}
