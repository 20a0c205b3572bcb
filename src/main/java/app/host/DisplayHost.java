package app.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;
import game.GameScreen;
import game.MainMidlet;

/**
 * The full-screen canvas the game runs on. Its thread runs the game loop at about 15 frames a
 * second: every frame latches the keys, lets GameCanvas apply a requested state and draw into the
 * one 240x320 off-screen Graphics, and then shows that image.
 */
public final class DisplayHost extends Canvas implements Runnable {
    /** Key value meaning "no key". */
    public static final int NO_KEY = 0x0FFFFFFF;
    private static final int FRAME_MILLIS = 66;
    /** Record bytes: the highest offset used (1329) plus one int. */
    private static final int RECORD_SIZE = 1333;
    private static final String RECORD_NAME = "mahjong";

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    /** The off-screen Graphics every screen draws into. */
    public static Graphics graphics;
    /** The key pressed since the last frame, for one frame only; NO_KEY otherwise. */
    public static int keyCode = NO_KEY;
    /** The key held down (or pressed since the last frame); NO_KEY otherwise. */
    public static int heldKey = NO_KEY;
    /** Sound volume 0..80 (GameCanvas.setVolumeLevel) for the players; 0 plays nothing. */
    public static int volume;
    /** Image read from the "txt" bank's entry 0. */
    public static Image fontImage;

    private static int pressedKey = NO_KEY;
    private static int downKey = NO_KEY;
    private static boolean musicOn = true;
    private static boolean paused;
    private static boolean running;
    private static Random random = new Random();
    private static byte[] records;

    private Image screen;
    private GameCanvas gameCanvas;

    public DisplayHost() {
        setFullScreenMode(true);
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
        graphics.setFont(font);
        loadRecords();
        gameCanvas = new GameCanvas(this);
    }

    public void run() {
        running = true;
        paused = false;
        GameScreen.enterGameScreen();
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** One frame: latches the keys, steps and draws the game (or the pause screen) and shows it. */
    public void frame() {
        latchKeys();
        try {
            if (paused) {
                GameScreen.drawPauseScreen();
                if (keyCode == -6) {
                    paused = false;
                    clearKeys();
                    // Starts again the music of the state the game was in.
                    GameCanvas.replayStateMusic();
                }
            } else {
                gameCanvas.applyPendingState();
                gameCanvas.render(graphics);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key) {
        synchronized (DisplayHost.class) {
            pressedKey = key;
            downKey = key;
        }
    }

    protected void keyReleased(int key) {
        synchronized (DisplayHost.class) {
            if (downKey == key) {
                downKey = NO_KEY;
            }
        }
    }

    /** A press shows in keyCode for one frame; heldKey also shows a press that was released already. */
    private static synchronized void latchKeys() {
        keyCode = pressedKey;
        heldKey = pressedKey != NO_KEY ? pressedKey : downKey;
        pressedKey = NO_KEY;
    }

    public static synchronized void clearKeys() {
        pressedKey = NO_KEY;
        downKey = NO_KEY;
        keyCode = NO_KEY;
        heldKey = NO_KEY;
    }

    public void showNotify() {
        repaint();
    }

    /** The game pauses (GameScreen.drawPauseScreen) and the music stops; the left soft key resumes. */
    public void hideNotify() {
        paused = true;
        stopSound();
    }

    /** Stops what the app is playing (the sound player) without ending the app. */
    public static void stopSound() {
        try {
            SoundPlayer.release();
        } catch (Exception ex) {
        }
    }

    public static void exitApp() {
        running = false;
        stopSound();
        MainMidlet.instance.notifyDestroyed();
    }

    /** Plays the sound looped (music). */
    public static void playAudio(SoundPlayer sound) {
        playAudio(sound, true);
    }

    /** One player plays at a time: the sound playing now stops first. */
    public static void playAudio(SoundPlayer sound, boolean loop) {
        stopSound();
        if (!musicOn || volume <= 0) {
            return;
        }
        try {
            sound.prepare();
            if (loop) {
                sound.playLoop();
            } else {
                sound.playOnce();
            }
        } catch (Exception ex) {
            stopSound();
        }
    }

    /** playAudio under the other name the screens call. */
    public static void play(SoundPlayer sound, boolean loop) {
        playAudio(sound, loop);
    }

    /** Off stops the sound playing and keeps sounds from playing until it is on again. */
    public static void setMusicOn(boolean on) {
        musicOn = on;
        if (!on) {
            stopSound();
        }
    }

    private static void loadRecords() {
        records = new byte[RECORD_SIZE];
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
            if (store.getNumRecords() > 0) {
                records = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, records, 0, records.length);
            } else {
                store.addRecord(records, 0, records.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /** The int at offset + 4 * index (big-endian). */
    public static int readRecord(int offset, int index) {
        int at = offset + 4 * index;
        return (records[at] & 0xFF) << 24 | (records[at + 1] & 0xFF) << 16
                | (records[at + 2] & 0xFF) << 8 | records[at + 3] & 0xFF;
    }

    /** Sets the int at offset + 4 * index; saveRecords stores it. */
    public static void writeRecord(int value, int offset, int index) {
        int at = offset + 4 * index;
        records[at] = (byte) (value >> 24);
        records[at + 1] = (byte) (value >> 16);
        records[at + 2] = (byte) (value >> 8);
        records[at + 3] = (byte) value;
    }

    /** lo..hi, both included. */
    public static int randomNumber(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** randomNumber(lo, hi) under the other name the screens call. */
    public static int random(int lo, int hi) {
        return randomNumber(lo, hi);
    }

    /** 0..max, both included. */
    public static int randomNumber(int max) {
        return randomNumber(0, max);
    }

    public static int randomValue() {
        return random.nextInt();
    }

    /** i + 1; past n - 1 it wraps to 0, or stays at n - 1 without wrap. */
    public static int indexAfter(int i, int n, boolean wrap) {
        i++;
        if (i >= n) {
            i = wrap ? 0 : n - 1;
        }
        return i;
    }

    /** i - 1; below 0 it wraps to n - 1, or stays at 0 without wrap. */
    public static int indexBefore(int i, int n, boolean wrap) {
        i--;
        if (i < 0) {
            i = wrap ? n - 1 : 0;
        }
        return i;
    }

    public static void fillDisplay(int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void paintImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /** Draws the image turned by a Sprite transform (0, 3, 5, 6 ...) at its top left x, y. */
    public static void drawImageTransformed(Image image, int x, int y, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the image mirrored left to right. */
    public static void drawImageMirrored(Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR,
                x, y, anchor);
    }

    /** Draws the image upside down (mirrored top to bottom). */
    public static void drawImageUpsideDown(Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
    }

    /** sin(deg) * 1024. */
    public static int sin(int deg) {
        return (int) (Math.sin(Math.toRadians(deg)) * 1024);
    }

    /** cos(deg) * 1024. */
    public static int cos(int deg) {
        return (int) (Math.cos(Math.toRadians(deg)) * 1024);
    }

    public static void setFontImage(DataInputStream in) throws IOException {
        fontImage = Image.createImage(in);
    }
}
