/*
 * Runs GameScreen.runLoader, then GameScreen.stopLoading once it returns.
 */
package app.host;

import game.GameScreen;

public final class StartupTask
        implements Runnable {
    public final void run() {
        GameScreen.runLoader();
        GameScreen.stopLoading();
    }
}
