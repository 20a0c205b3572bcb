/*
 * Starts the game by creating one DisplayHost, making it the current display and running it on its
 * own thread. Later starts only resume it with showNotify, and pauseApp forwards hideNotify.
 */
package game;

import app.host.DisplayHost;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main application class that manages the game lifecycle.
 */
public class MainMidlet extends MIDlet {

    public static MainMidlet instance;
    private static DisplayHost gameCanvas;
    private DisplayHost mainView;

    public void startApp() {
        if (mainView != null) {
            Display.getDisplay(this).setCurrent(mainView);
            return;
        }
        startGame();
    }

    public void pauseApp() {
        if (mainView != null) {
            mainView.hideNotify();
        } else if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void startGame() {
        // A second start reuses the existing canvas instead of starting another thread.
        if (gameCanvas != null) {
            gameCanvas.showNotify();
            return;
        }
        mainView = null;
        instance = this;
        gameCanvas = new DisplayHost();
        Display.getDisplay(this).setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }
}
