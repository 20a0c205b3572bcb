/*
 * Draws and drives the screens outside play: state 1 is a wipe of shrinking cells, state 7 asks
 * whether to turn sound on, and state 9 is the loading screen. render dispatches on
 * GameCanvas.currentState each frame, and release frees what the previous state loaded. During
 * loading, updateProgress alternates between starting a StartupTask thread and waiting until
 * stopLoading marks the step done. runLoader hands pendingLoad to the game context's runLoadStep.
 * The loader methods are static synchronized, so they share the class lock.
 */
package game;

import app.host.DisplayHost;
import app.host.SpriteBank;
import app.host.StartupTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles the visual presentation layer for all non-gameplay screens:
 * splash/loading transitions, sound prompt, and the "game paused" overlay.
 */
public final class GameScreen {

	/**
	 * Set by the constructor and used by runLoader, so a GameScreen must exist before loading
	 * starts.
	 */
	private static GameCanvas gameContext;

	/** Sprite bank used by the loading screen */
	private static SpriteBank loadBank = null;

	private Image soundImage;
	private int step;
	private int phase;

	/** Loading state: -1 while loading, -100 when finished */
	public static int screenState = 0;

	private int[] pixelsA = { 5898289, 2293861, 1835040, 4259920 };
	private int[] pixelsB = { 5374004, 2424927, 2293796, 4259913 };

	private int[] levelMasks = { 360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575 };

	private int paletteSeed = 12816;

	/** Loading step handed to the game context by the loader thread */
	private static int pendingLoad = 0;

	/**
	 * True when no load step is pending; updateProgress waits on odd progress values until it is
	 * true again.
	 */
	private static boolean loadDone = true;
	private static StartupTask loadWorker;

	/** Loading progress */
	private static int progress = 0;

	public GameScreen(GameCanvas ctx) {
		gameContext = ctx;
	}

	/**
	 * Prepares the loading screen when the current state is 9.
	 */
	public final void prepareLoadScreen() {
		switch (GameCanvas.currentState) {
			case 9:
				step = 0;
				phase = 1;
				try {
					loadBank = new SpriteBank("load", 1, 1);
					loadBank.closeStream();
				} catch (Exception ex) {
				}
				// render counts step up from -2, giving two blank frames; progress -1 makes the
				// first updateProgress call an odd one, which passes at once because loadDone
				// starts true.
				step = -2;
				progress = -1;
				break;
		}
	}

	/**
	 * Renders the current non-game screen frame. Dispatches on game state.
	 */
	public final void render() {
		switch (GameCanvas.currentState) {
			case 1: {
				DisplayHost.fillDisplay(0xffffff);
				DisplayHost.graphics.setColor(0);
				int done = 1;
				for (int y = 0; y < 9; y++) {
					for (int x = 0; x < 11; x++) {
						// h is always w + 2, so w reaches -1 first and the cell stops being drawn;
						// the last cell (x 10, y 8) has w = 51 - phase, so once phase is 52
						// nothing is drawn and state 0 is requested.
						int w = x + y + 30 - phase + 3;
						int h = x + y + 32 - phase + 3;
						if (w >= 0 && h >= 0) {
							if (w > 30) w = 30;
							if (h > 32) h = 32;
							// y picks the 30-pixel column and x the 32-pixel row, and each cell is
							// centred in its 30 by 32 box.
							DisplayHost.graphics.fillRect(y * 30 + ((30 - w) >> 1), (x << 5) + ((32 - h) >> 1), w, h);
							done = 0;
						}
					}
				}
				phase++;
				if (done != 0) GameCanvas.requestState(0);
				break;
			}
			case 7: {
				Graphics g = DisplayHost.graphics;
				DisplayHost.fillDisplay(0);
				// Every handled key leaves the prompt for state 0; only -7 turns sound off.
				switch (DisplayHost.keyCode) {
					case 53:
						GameContext.setVolumeLevel(Options.VOLUME_DEFAULT);
						GameCanvas.requestState(0);
						break;
					case 103:
						GameContext.setVolumeLevel(Options.VOLUME_DEFAULT);
						GameCanvas.requestState(0);
						break;
					case -5:
						GameContext.setVolumeLevel(Options.VOLUME_DEFAULT);
						GameCanvas.requestState(0);
						break;
					case -7:
						GameContext.setVolumeLevel(Options.VOLUME_OFF);
						GameCanvas.requestState(0);
						break;
					case -6:
						GameContext.setVolumeLevel(Options.VOLUME_DEFAULT);
						GameCanvas.requestState(0);
						break;
				}
				// The prompt image is loaded once and dropped by release when state 7 is left.
				if (soundImage == null) {
					try {
						SpriteBank loader = new SpriteBank("load", 1, 1);
						loader.closeStream();
						soundImage = loader.load(0);
						loader.clearCache();
						System.gc();
					} catch (Exception ex) {
						new StringBuffer().append("err @ create sound pic : ").append(ex.getMessage()).toString();
					}
				}
				// Anchor 33 is HCENTER | BOTTOM and 17 is HCENTER | TOP, so the picture ends just
				// above the text.
				g.drawImage(soundImage, 120, 160, 33);
				g.setColor(16777215);
				g.drawString("\u5f00\u542f\u58f0\u97f3\uff1f", 120, 165, 17);
				GameContext.drawLeftSoftKey("\u662f", 16777215);
				GameCanvas.drawRightLabel("\u5426", 16777215);
				break;
			}
			case 9:
				DisplayHost.fillDisplay(0);
				// Negative step values are blank frames counting up to 0.
				if (step < 0) {
					DisplayHost.fillDisplay(0);
					step++;
					return;
				}
				if (phase == 0) {
					DisplayHost.fillDisplay(0);
					if (step < 22) {
						for (int i = 0; i < 4; i++) {
							// step / 3 walks the eight levelMasks entries, and step < 22 keeps it
							// at 7 or less; in each entry, bits 0 to 3 choose which of four images
							// draw, bit i + 4 picks the image and bits 12 + 2i pick a nibble of
							// paletteSeed.
							if ((levelMasks[step / 3] >> i & 1) != 0) {
								loadBank.getImage(levelMasks[step / 3] >> i + 4 & 1, (byte) ((paletteSeed >> ((levelMasks[step / 3] >> 12 + (i << 1) & 3) << 2) & 0xf) + GameCanvas.firstLoadDecoder));
							}
						}
					}
					step++;
					// After 37 frames the animation hands over to the progress bar.
					if (step > 36) {
						step = 0;
						phase = 1;
						return;
					}
				} else {
					DisplayHost.graphics.setColor(598825);
					DisplayHost.graphics.fillRect(70, 216, 100, 4);
					DisplayHost.graphics.setColor(281460);
					DisplayHost.graphics.drawRect(69, 215, 102, 6);
					DisplayHost.graphics.setColor(3066306);
					// progress runs from -1 past 120, so the bar width is clamped to 1 through
					// 100.
					int barW = progress;
					if (barW <= 0) {
						barW = 1;
					}
					if (barW > 100) {
						barW = 100;
					}
					DisplayHost.graphics.fillRect(70, 216, barW, 5);
					DisplayHost.graphics.setColor(1278093);
					DisplayHost.graphics.fillRect(70, 219, barW, 2);
					updateProgress();
				}
				break;
		}
	}

	/**
	 * Releases the resources of the state being left.
	 */
	public final void release() {
		// Keyed on the state being left.
		switch (GameCanvas.previousState) {
			case 9:
				loadBank.clearCache();
				loadBank = null;
				System.gc();
				break;
			case 7:
				soundImage = null;
				break;
		}
	}

	/**
	 * Draws a "paused" screen with black background and resume prompt.
	 */
	public static void drawPauseScreen() {
		DisplayHost.graphics.setColor(0);
		DisplayHost.graphics.fillRect(0, 0, 240, 320);
		DisplayHost.graphics.setColor(16777215);
		DisplayHost.graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d...", 120, 160 - (DisplayHost.fontHeight / 2), 17);
		GameContext.drawLeftSoftKey("\u7ee7\u7eed\u6e38\u620f", 1048575);
	}

	/**
	 * Each call starts a fresh StartupTask thread and keeps the step pending until stopLoading is
	 * called.
	 */
	private static synchronized void startLoading(int value) {
		pendingLoad = value;
		loadDone = false;
		loadWorker = new StartupTask();
		new Thread(loadWorker).start();
	}

	/**
	 * Must be called when a load step ends; otherwise updateProgress never gets past the next odd
	 * value.
	 */
	public static synchronized void stopLoading() {
		loadDone = true;
		pendingLoad = -1;
		loadWorker = null;
	}

	public static final synchronized void runLoader() {
		// A value below -1 means loading has finished (-100), so late calls do nothing.
		if (screenState < -1) {
			return;
		}
		try {
			gameContext.runLoadStep(pendingLoad);
		} catch (Exception ex) {
			new StringBuffer().append("loading err in loadByThread!!!").append(ex.getMessage()).toString();
		}
	}

	/**
	 * Updates loading progress and triggers the next loading task.
	 * Progress advances by 5 per tick; at 120 loading completes.
	 */
	private static void updateProgress() {
		try {
			// In steps of 5 from -1, even values 4, 14, ... 124 start a load and odd values 9, 19,
			// ... hold until it is done; reaching 124 also requests state 122.
			if (progress % 2 == 0) {
				startLoading(progress);
			} else {
				if (!loadDone) {
					return;
				}
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
		if (progress >= 120) {
			GameCanvas.requestState(122);
			screenState = -100;
		}
		progress += 5;
	}

	public static void enterGameScreen() {
		try {
			DisplayHost.fillDisplay(0);
			GameCanvas.requestState(9);
			// -1 lets runLoader run the coming load steps.
			screenState = -1;
		} catch (Exception ex) {
			new StringBuffer().append("Loading Err @ ").append(screenState).toString();
		}
	}
}
