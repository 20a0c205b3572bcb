package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startGoesFromLoadingThroughTheSoundPromptToTheStartMenu() throws Exception {
        Phone.start();
        assertTrue("sound prompt", Phone.waitFor(7, 20000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("press-any-key intro", Phone.waitFor(11, 10000));
        assertTrue("start menu", Phone.pressUntil(Phone.FIRE, 2, 10000));
    }
}
