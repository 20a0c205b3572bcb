/*
 * Runs the front-end screens: the scrolling intro, the start menu, the main menu, settings,
 * options, help and about. Each screen has a tick method that advances counters, a key handler
 * that reads DisplayHost.pressedKey or heldKey through GameCanvas.mapKey, and a draw method that
 * renders from the same fields. A handler that accepts a move sets a lock (focusLost or locked)
 * and ignores keys until the tick method has counted cursorStep past 8 and cleared it.
 * drawMenuItem reads cursorStep during that lock to animate the chosen item. Screen changes go
 * through GameCanvas.requestState. Panels are tiled from the cardImages slots, which cacheTile
 * must fill before drawPanel uses them.
 */
package game;

import app.data.EncoderState;
import app.data.MahjongTable;
import app.graphics.ImageScaler;
import app.host.DisplayHost;
import app.host.SoundPlayer;
import app.host.SpriteBank;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
    public static GameCanvas game;
    public static String[] labels;
    public static EncoderState encoderState;
    public static int sharedCounter = 0;
    int lastCursor = -1;
    int subPhase;
    int layoutRow;
    int selectedIndex;
    boolean active;
    boolean settingsDialogOpen;
    /**
     * Row the settings highlight slides from while scrolling is set; the slide ends at row alpha.
     */
    private int fadeLevel;
    /**
     * Frame of the settings slide, 0 to 3; tickFlash resets it.
     */
    private int blinkStep;
    int alpha;
    /**
     * Fill colors for the settings volume bars, indexed by bar position.
     */
    private static int[] levelColors = {16432128, 16411136, 16402176, 16384000};
    /**
     * First visible line of the help/about text, which shows 11 lines; it is a scroll offset.
     */
    int brightness;
    /**
     * Counts help/about frames drawn.
     */
    private int helpFrame;
    /**
     * Options row under the cursor, always 0 or 1.
     */
    private int optionCursor;
    /**
     * Input lock for the options screen; tickCursorBlink clears it after nine ticks.
     */
    private boolean locked;
    static int level;
    private int pressCount;
    private boolean dragging;
    /**
     * Input lock for the start and main menus. While it is set, the item at phase is drawn with
     * the selection animation.
     */
    private boolean focusLost;
    /**
     * Frame counter that picks the arrow transform from tickColors.
     */
    private int animTick;
    /**
     * Selected entry in the start or main menu.
     */
    int phase;
    /**
     * Transform codes passed to drawTransformed for the menu arrows; each one lasts two animTick
     * frames.
     */
    private int[] tickColors = {0, 5, 3, 6};
    /**
     * Index of the first of the three start-menu entries on screen.
     */
    public static int itemCount = 0;
    /**
     * Overlay that sweeps across a selected item during cursorStep 5 to 8.
     */
    Image buttonImage;
    private boolean aboutReady;
    private boolean aboutDone;
    /**
     * Animation step, 0 to 8, shared by the menu and option lock timers and by drawMenuItem.
     */
    private int cursorStep;
    /**
     * Multiplier on the intro item sway; it starts at 4 and drops by one at each sway reversal.
     */
    private int introY;
    /**
     * Intro frame counter; it drives every slide and the start-key gate.
     */
    private int introWidth;
    /**
     * Vertical bob of the intro logo, added as 3 pixels per unit.
     */
    private int introHeight;
    /**
     * Horizontal sway offset of the intro items, oscillating between about -3 and 3.
     */
    private int introPad;
    /**
     * Direction of the intro logo bob: false counts introHeight up, true counts it down.
     */
    private boolean hidden;
    private boolean introSwayDown;
    /**
     * Three cached tile images that drawTiles repeats to fill panels; cacheTile fills the slots
     * and clearTileCache empties them.
     */
    public static Image[] cardImages = new Image[3];
    private int[] delayTable;
    /**
     * Ascending boundaries of half-open x ranges; range i is paired with delayTable[i].
     */
    private int[] columnStarts;
    int topRow;
    private int cursorY;
    int callTile;
    boolean busy;
    boolean scrolling;
    boolean detailMode;
    int animTimer;
    boolean cartShown;
    int cartFrame;
    /**
     * Set to 1 or 0 when the start menu launches a mode, and to -1 by resetMenu.
     */
    public static byte gameMode;
    public int currentScene;
    public Image background;
    int charIndex;
    public int cursor;
    /**
     * Option cycled over 0..2 on the options screen; it picks label 10 plus its value.
     */
    public static byte defaultStatIndex = 0;
    boolean ready;
    /**
     * Set when the exit entry is chosen, so handleMenuKeys and drawStartMenu run the exit
     * confirmation.
     */
    boolean confirmDialogOpen;
    /**
     * While set, handleMenuKeys only waits for a key that confirmDialog accepts.
     */
    boolean dirtyFlag;
    private Vector itemList;

    /**
     * Advances the settings highlight slide by one frame. After four ticks (blinkStep 0 to 3) it
     * clears scrolling, so the slide lasts four frames.
     */
    public final void tickFlash() {
        if (this.scrolling) {
            this.blinkStep++;
            if (this.blinkStep > 3) {
                this.blinkStep = 0;
                this.scrolling = false;
            }
        }
    }

    public final void drawSettings(Graphics g) {
        drawTiledBackground();
        int offs = 0;
        // The offset shrinks to zero over the slide. For example, fadeLevel 2 and alpha 1 give 47,
        // 31, 15 and 0 for blinkStep 0 to 3.
        if (this.scrolling) {
            offs = (this.fadeLevel - this.alpha) * 47 * (3 - this.blinkStep) / 3;
        }
        // Rows are 47 pixels apart starting at y 38. Row 0 gets no highlight panel, and row 4 gets
        // no side pulses but does get the top banner.
        if (this.alpha > 0) {
            drawPanel(0, 38, (this.alpha * 47) + 35 + offs, 157, 32, 10, 16777215);
        }
        if (this.alpha != 4) {
            drawPulseA(8, 43 + (this.alpha * 47) + offs);
            drawPulseB(198, 43 + (this.alpha * 47) + offs);
        }
        // Three option labels are shown when the previous state was 101 or 2; otherwise only the
        // first.
        for (int i = 0; i < ((GameCanvas.previousState == 101 || GameCanvas.previousState == 2) ? 3 : 1); i++) {
            g.drawImage(GameCanvas.menuSprites.getRawImage(i + 24), 90, 38 + 47 * (i + 1), 17);
        }
        if (GameCanvas.previousState == 101 || GameCanvas.previousState == 2) {
            g.drawImage(GameCanvas.menuSprites.getRawImage(27), 120, 226, 17);
        }
        // volume bars: filled up to the current volume, outlined above it
        for (int i2 = 0; i2 < Options.OPTION_THIRD; i2++) {
            if (i2 >= GameCanvas.volume) {
                drawPanel(0, 143 + (i2 * 8), 98 - (i2 * 4), 4, 7 + (i2 * 4), 0, 16777215);
            } else {
                g.setColor(levelColors[i2]);
                g.fillRect(143 + (i2 * 8), 98 - (i2 * 4), 4, 7 + (i2 * 4));
                g.setColor(16777215);
                g.drawRect(143 + (i2 * 8), 98 - (i2 * 4), 4, 7 + (i2 * 4));
            }
        }
        if (GameCanvas.previousState == 101 || GameCanvas.previousState == 2) {
            // On/off icons are sprite 22 or 23, picked by the boolean flags.
            g.drawImage(GameCanvas.menuSprites.getRawImage((GameCanvas.soundEnabled ? 1 : 0) + 22), 158, 132, 17);
            g.drawImage(GameCanvas.menuSprites.getRawImage((GameCanvas.vibrationEnabled ? 1 : 0) + 22), 158, 179, 17);
        }
        if (this.alpha == 4) {
            drawTopBanner(null);
        }
        drawBottomBanner(null);
        // Anchor 3 centers the level sprite on the point horizontally and vertically.
        g.drawImage(GameCanvas.levelSprites.getRawImage(GameCanvas.selectedLevel + 2), 116, 51, 3);
        // Soft keys are drawn and the dialog is closed only on the frame drawDialog returns true.
        if (this.settingsDialogOpen && game.drawDialog(160, 70, false)) {
            GameCanvas.closeDialog();
            game.drawSoftKeys("确定", "取消");
        }
    }

    /**
     * Main-menu handler for five entries. Once a move is accepted, focusLost blocks input until
     * tickAnimation clears it.
     */
    public final void processMenuKeys() {
        if (this.focusLost) {
            return;
        }
        // A mapped code 1 to 20 selects phase code-1 directly. No case below matches those codes,
        // so a confirm key is still needed to activate the entry.
        if (GameCanvas.mapKey(DisplayHost.pressedKey) >= 1 && GameCanvas.mapKey(DisplayHost.pressedKey) <= 20) {
            this.focusLost = true;
            this.phase = GameCanvas.mapKey(DisplayHost.pressedKey) - 1;
        }
        switch (GameCanvas.mapKey(DisplayHost.pressedKey)) {
            case -7:
                GameCanvas.requestState(2);
                return;
            case -6:
            case -5:
            case 53:
            case 103:
                switch (this.phase) {
                    case 0:
                        // A failure to play the sound is swallowed so that the state request still
                        // happens.
                        try {
                            DisplayHost.play(new SoundPlayer("ok"), false);
                        } catch (Exception e) {
                        }
                        GameCanvas.requestState(102);
                        return;
                    case 1:
                        GameCanvas.requestState(4);
                        return;
                    case 2:
                        GameCanvas.requestState(8);
                        return;
                    case 3:
                        GameCanvas.requestState(92);
                        return;
                    case 4:
                        DisplayHost.exitApp();
                        return;
                    default:
                        return;
                }
            case -2:
            case 56:
            case 98:
                // Moving the selection locks input so that the selection animation plays before
                // the next key.
                this.phase = DisplayHost.cycleNext(this.phase, 5, true);
                this.focusLost = true;
                return;
            case -1:
            case 50:
            case 116:
                this.phase = DisplayHost.cyclePrevious(this.phase, 5, true);
                this.focusLost = true;
                return;
            default:
                break;
        }
    }

    public final void pollListInput() {
        switch (GameCanvas.mapKey(DisplayHost.heldKey)) {
            case -2:
            case 56:
            case 98:
                if (this.brightness + 11 < GameCanvas.textLines.length) {
                    this.brightness++;
                    break;
                }
                break;
            case -1:
            case 50:
            case 116:
                if (this.brightness > 0) {
                    this.brightness--;
                    break;
                }
                break;
        }
        // Any confirm or back key returns to the state the list was opened from.
        switch (GameCanvas.mapKey(DisplayHost.pressedKey)) {
            case -7:
            case -6:
            case -5:
            case 53:
            case 103:
                GameCanvas.requestState(GameCanvas.previousState);
                break;
        }
    }

    /**
     * Applies the same scrolling bound and exit keys as pollListInput.
     */
    public final void pollListInputRepeat() {
        switch (GameCanvas.mapKey(DisplayHost.heldKey)) {
            case -2:
            case 56:
            case 98:
                if (this.brightness + 11 < GameCanvas.textLines.length) {
                    this.brightness++;
                    break;
                }
                break;
            case -1:
            case 50:
            case 116:
                if (this.brightness > 0) {
                    this.brightness--;
                    break;
                }
                break;
        }
        switch (GameCanvas.mapKey(DisplayHost.pressedKey)) {
            case -7:
            case -6:
            case -5:
            case 53:
            case 103:
                GameCanvas.requestState(GameCanvas.previousState);
                break;
        }
    }

    /**
     * Draws the help text window with 20-pixel rows starting at y 52, beginning at line
     * brightness.
     */
    public final void drawHelpScreen(Graphics g) {
        drawTiledBackground();
        drawPanel(0, 83, 5, 73, 25, 5, 16777215);
        drawText("帮助", 120, 10, 17, 16777215);
        drawPanel(0, 13, 37, 214, 250, 10, 16777215);
        // The clip is set after drawPanel because drawTiles resets the clip to the full 240x320
        // screen. Reversing the order would let icons and text spill outside the panel.
        g.setClip(13, 37, 214, 250);
        for (int i = this.brightness; i < this.brightness + 11; i++) {
            if (i < GameCanvas.textLines.length) {
                // lines starting with "0" carry an icon index in their second character
                if (GameCanvas.textLines[i].length() > 2 && GameCanvas.textLines[i].substring(0, 1).equals("0")) {
                    // The icon is anchored bottom-left (36) 18 pixels below the row top, and the
                    // text is moved right by the icon width. For example, "03abc" draws icon 3 and
                    // then "abc". A non-digit second character makes parseInt throw.
                    g.drawImage(GameCanvas.helpSprites.getRawImage(0 + Integer.parseInt(GameCanvas.textLines[i].substring(1, 2))), 18, 52 + (20 * (i - this.brightness)) + 18, 36);
                    drawText(GameCanvas.textLines[i].substring(2), GameCanvas.helpSprites.currentImage.getWidth() + 18, 52 + (20 * (i - this.brightness)), 20, 16777215);
                } else {
                    drawText(GameCanvas.textLines[i], 18, 52 + (20 * (i - this.brightness)), 20, 16777215);
                }
            }
        }
        // The full screen clip is restored so the banners and pulses are not cut off.
        g.setClip(0, 0, 240, 320);
        drawTopBanner(null);
        drawBottomBanner(null);
        drawPulseC(214, 42);
        drawPulseD(214, 256);
        this.helpFrame++;
    }

    /**
     * Same layout as the help screen, but with no clip and no icon lines.
     */
    public final void drawAboutScreen() {
        drawTiledBackground();
        drawPanel(0, 83, 5, 73, 25, 5, 16777215);
        drawText("关于", 120, 10, 17, 16777215);
        drawPanel(0, 13, 37, 214, 250, 10, 16777215);
        for (int i = this.brightness; i < this.brightness + 11; i++) {
            if (i < GameCanvas.textLines.length) {
                drawText(GameCanvas.textLines[i], 18, 52 + (20 * (i - this.brightness)), 20, 16777215);
            }
        }
        drawPulseC(214, 42);
        drawPulseD(214, 256);
        this.helpFrame++;
        drawTopBanner(null);
        drawBottomBanner(null);
    }

    /**
     * Start-menu handler for eight entries, three of them visible at a time, with itemCount as the
     * window offset. Dialog modes are checked before the focus lock so that a dialog always takes
     * the key first.
     */
    public final void handleMenuKeys() {
        if (this.dirtyFlag) {
            // Any pressedKey other than 268435455 is offered to confirmDialog, and the selection
            // resets only when that call returns true.
            if (DisplayHost.pressedKey != 268435455 && GameCanvas.confirmDialog()) {
                GameCanvas.dialogSelection = 0;
                return;
            }
            return;
        }
        if (this.confirmDialogOpen) {
            // A dialog result of 1 to 5 either confirms the entry that is already selected or
            // moves the selection to it.
            if (GameCanvas.getDialogResult(GameCanvas.mapKey(DisplayHost.pressedKey)) >= 1 && GameCanvas.getDialogResult(GameCanvas.mapKey(DisplayHost.pressedKey)) <= 5) {
                if (GameCanvas.dialogSelection == GameCanvas.mapKey(DisplayHost.pressedKey) - 1) {
                    GameCanvas.confirmDialog();
                } else {
                    GameCanvas.dialogSelection = GameCanvas.mapKey(DisplayHost.pressedKey) - 1;
                }
            }
            GameCanvas.switchState(2, true);
            return;
        }
        if (this.focusLost) {
            return;
        }
        switch (GameCanvas.mapKey(DisplayHost.pressedKey)) {
            case -6:
            case -5:
            case 53:
            case 103:
                switch (this.phase) {
                    case 0:
                        MahjongTable.phase = 0;
                        gameMode = 1;
                        GameCanvas.requestState(104);
                        return;
                    case 1:
                        MahjongTable.phase = 0;
                        setWideMode(true);
                        gameMode = 0;
                        GameCanvas.requestState(91);
                        return;
                    case 2:
                        game.complete = false;
                        DisplayHost.setMode(false);
                        GameCanvas.requestState(125);
                        return;
                    case 3:
                        try {
                            DisplayHost.play(new SoundPlayer("ok"), false);
                        } catch (Exception e) {
                        }
                        GameCanvas.requestState(102);
                        return;
                    case 4:
                        GameCanvas.requestState(4);
                        return;
                    case 5:
                        GameCanvas.requestState(8);
                        return;
                    case 6:
                        GameCanvas.requestState(92);
                        return;
                    case 7:
                        this.confirmDialogOpen = true;
                        GameCanvas.setPendingText("是否退出游戏?");
                        return;
                    default:
                        return;
                }
            case -2:
            case 56:
            case 98:
                this.phase = DisplayHost.cycleNext(this.phase, 8, false);
                // Scrolls the window down once the selection passes its last visible row. For
                // example, itemCount 0 and phase 3 gives 3 > 2, so itemCount becomes 1 and rows 1
                // to 3 show.
                if (this.phase > itemCount + 3 - 1) {
                    itemCount++;
                }
                this.focusLost = true;
                return;
            case -1:
            case 50:
            case 116:
                this.phase = DisplayHost.cyclePrevious(this.phase, 8, false);
                // Scrolls the window up when the selection moves above its first visible row.
                if (itemCount > this.phase) {
                    itemCount--;
                }
                this.focusLost = true;
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // Codes 1 to 10 select an entry directly without activating it.
                this.phase = GameCanvas.mapKey(DisplayHost.pressedKey) - 1;
                this.focusLost = true;
                return;
            default:
                return;
        }
    }

    /**
     * Prepares the options screen. Character sprites load only once, and a load failure is
     * swallowed, which leaves them null.
     */
    public final void initMenu() {
        if (GameCanvas.characterSprites == null) {
            try {
                GameCanvas.characterSprites = new SpriteBank("chs", 48, 48);
            } catch (Exception e) {
            }
        }
        this.layoutRow = 5;
        defaultStatIndex = 0;
        GameCanvas.wideMode = false;
        this.optionCursor = 0;
        this.locked = false;
        this.cursorStep = 0;
        this.buttonImage = ImageScaler.createHighlight(20, 35, 35, 16777215, 10, 255);
    }

    /**
     * Counts nine ticks after an options key, then releases the lock.
     */
    public final void tickCursorBlink() {
        if (this.locked) {
            this.cursorStep++;
            if (this.cursorStep > 8) {
                this.cursorStep = 0;
                this.locked = false;
            }
        }
    }

    /**
     * Options handler with two rows: row 0 toggles wideMode and row 1 cycles defaultStatIndex over
     * three values. Every accepted key sets locked.
     */
    public final void handleOptionKeys() {
        if (this.locked) {
            return;
        }
        switch (GameCanvas.mapKey(DisplayHost.pressedKey)) {
            case -7:
                GameCanvas.requestState(GameCanvas.previousState);
                return;
            case -6:
            case -5:
            case 53:
            case 103:
                // Confirming applies the current wideMode through setWideMode before requesting
                // state 95.
                setWideMode(GameCanvas.wideMode);
                GameCanvas.requestState(95);
                return;
            case -4:
            case 54:
            case 104:
                switch (this.optionCursor) {
                    case 0:
                        GameCanvas.wideMode = !GameCanvas.wideMode;
                        break;
                    case 1:
                        defaultStatIndex = (byte) DisplayHost.cycleNext(defaultStatIndex, 3, true);
                        break;
                }
                this.locked = true;
                return;
            case -3:
            case 52:
            case 102:
                switch (this.optionCursor) {
                    case 0:
                        GameCanvas.wideMode = !GameCanvas.wideMode;
                        break;
                    case 1:
                        defaultStatIndex = (byte) DisplayHost.cyclePrevious(defaultStatIndex, 3, true);
                        break;
                }
                this.locked = true;
                return;
            // Up and down both flip the cursor, because with two rows the next row and the
            // previous row are the same.
            case -2:
            case -1:
            case 1:
            case 2:
            case 50:
            case 56:
            case 98:
            case 116:
                this.optionCursor++;
                this.optionCursor %= 2;
                this.locked = true;
                return;
            default:
                return;
        }
    }

    /**
     * Row i is centered at y 86+37i. Row 0 shows label 8 or 9 according to wideMode, and row 1
     * shows label 10 to 12.
     */
    public final void drawOptions(Graphics g) {
        drawTiledBackground();
        int color = 0;
        for (int i = 0; i < 2; i++) {
            switch (i) {
                case 0:
                    color = 0;
                    break;
                case 1:
                    color = -1;
                    break;
            }
            int str = 0;
            switch (i) {
                case 0:
                    str = 8 + (GameCanvas.wideMode ? 1 : 0);
                    break;
                case 1:
                    str = 10 + defaultStatIndex;
                    break;
            }
            drawMenuItem(str, 120, 86 + (i * 37), i == this.optionCursor && this.locked, (byte) color);
        }
        // Row 0 puts the pulses at y 77 and row 1 at y 114.
        drawPulseA(14, 40 + ((this.optionCursor + 1) * 37));
        drawPulseB(198, 40 + ((this.optionCursor + 1) * 37));
        g.drawImage(GameCanvas.characterSprites.getRawImage(1), 120, 145, 17);
        g.drawImage(GameCanvas.characterSprites.getRawImage(29), 120, 45, 17);
        drawTopBanner(null);
        drawBottomBanner(null);
    }

    /**
     * Draws the main-menu entries, labels 4 to 8, 37 pixels apart from y 96, each with its own
     * icon variant.
     */
    public final void drawMainMenu() {
        drawTiledBackground();
        int color = 0;
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    color = -1;
                    break;
                case 1:
                    color = 0;
                    break;
                case 2:
                    color = 1;
                    break;
                case 3:
                    color = 2;
                    break;
                case 4:
                    color = 4;
                    break;
            }
            drawMenuItem(i + 4, 120, 96 + (i * 37), i == this.phase && this.focusLost, (byte) color);
        }
        // The right arrow's x uses the width of the image just fetched, so both arrows stay 10
        // pixels from the screen edges.
        DisplayHost.drawTransformed(GameCanvas.menuSprites.getRawImage(7), 10, 83 + (this.phase * 37), this.tickColors[(this.animTick / 2) % 4]);
        DisplayHost.drawTransformed(GameCanvas.menuSprites.getRawImage(7), (240 - GameCanvas.menuSprites.currentImage.getWidth()) - 10, 83 + (this.phase * 37), this.tickColors[(this.animTick / 2) % 4]);
        drawTopBanner(null);
        drawBottomBanner(null);
    }

    /**
     * Returns the start menu to its first entry and clears the locks and the press state.
     */
    public final void resetMenu() {
        this.itemList.removeAllElements();
        System.gc();
        gameMode = -1;
        this.phase = 0;
        this.focusLost = false;
        this.buttonImage = ImageScaler.createHighlight(20, 35, 35, 16777215, 10, 255);
        this.dragging = false;
        this.pressCount = 0;
    }

    /**
     * Draws the visible window of start-menu entries, with arrows on the selected row and scroll
     * markers.
     */
    public final void drawStartMenu(Graphics g) {
        DisplayHost.clearScreen(11925503);
        drawTiledBackground();
        g.drawImage(GameCanvas.menuSprites.getRawImage(18), 120, 65, 17);
        for (int i = 0 + itemCount; i < 3 + itemCount; i++) {
            // Icon code i-1, or 3 for entry 3. drawMenuItem maps it to frame variant code+5, and
            // -1 picks the plain frame.
            drawMenuItem(i + 0, 120, 176 + (37 * (i - itemCount)), i == this.phase && this.focusLost, (byte) (i == 3 ? 3 : i - 1));
        }
        DisplayHost.drawTransformed(GameCanvas.menuSprites.getRawImage(7), 10, 163 + ((this.phase - itemCount) * 37), this.tickColors[(this.animTick / 2) % 4]);
        DisplayHost.drawTransformed(GameCanvas.menuSprites.getRawImage(7), (240 - GameCanvas.menuSprites.currentImage.getWidth()) - 10, 163 + ((this.phase - itemCount) * 37), this.tickColors[(this.animTick / 2) % 4]);
        g.drawImage(GameCanvas.menuSprites.getRawImage(21), 120, 319, 33);
        // The image drawn at y -28 is menuSprites.currentImage, read after these getRawImage(16)
        // calls.
        GameCanvas.menuSprites.getRawImage(16);
        GameCanvas.menuSprites.getRawImage(16).getHeight();
        g.drawImage(GameCanvas.menuSprites.currentImage, 120, -28, 17);
        // The up marker shows when entries are hidden above. The down marker shows while itemCount
        // is below 5, which is eight entries minus three visible.
        if (itemCount > 0) {
            drawPulseC(108, 76);
        }
        if (itemCount < 5) {
            drawPulseD(108, 283);
        }
        if (this.dirtyFlag && game.drawDialog(160, 40, false)) {
            GameCanvas.closeDialog();
        }
        if (this.confirmDialogOpen && game.drawDialog(160, 60, false)) {
            GameCanvas.closeDialog();
            game.drawSoftKeys("是", "否");
        }
    }

    /**
     * Advances the arrow animation every frame, and releases the menu lock once cursorStep passes
     * 8.
     */
    public final void tickAnimation() {
        this.animTick++;
        if (this.focusLost) {
            this.cursorStep++;
            if (this.cursorStep > 8) {
                this.cursorStep = 0;
                this.focusLost = false;
            }
        }
    }

    // Draws the checkered tile background, even and odd rows sliding in from opposite sides.
    private static void drawGauge(int length) {
        int xoff = length - 130;
        if (xoff < -240) {
            xoff = -240;
        }
        int tw = GameCanvas.tileSprites.getRawImage(22).getHeight();
        for (int y = 0; y <= 320 / tw; y++) {
            for (int x = 0; x <= 240 / tw; x++) {
                // Even rows alternate sprites 22 and 23 and odd rows alternate 23 and 22, which
                // produces the checker pattern.
                if (y % 2 == 0) {
                    DisplayHost.graphics.drawImage(GameCanvas.tileSprites.getRawImage((x % 2) + 22), tw * x + 240 + xoff, tw * y, 20);
                } else {
                    DisplayHost.graphics.drawImage(GameCanvas.tileSprites.getRawImage(23 - (x % 2)), tw * x - 240 - xoff, tw * y, 20);
                }
            }
        }
    }

    public static void openMainMenu() {
        GameCanvas.requestState(11);
    }

    public final void resetSelection() {
        this.buttonImage = ImageScaler.createHighlight(30, 35, 43, 16777215, 10, 255);
        this.aboutReady = false;
        this.aboutDone = false;
    }

    public final void onLeave() {
    }

    /**
     * Draws frame sprite 8 centered on x, y, with label 30+str on top. Icon -1, or a variant that
     * works out to 10, uses frame variant -1. When flag is set, cursorStep picks an animation
     * step.
     */
    private void drawMenuItem(int str, int x, int y, boolean flag, byte icon) {
        if (icon == -1) {
            GameCanvas.menuSprites.getImage(8, (byte) -1);
        } else {
            GameCanvas.menuSprites.getImage(8, (byte) (icon + 5 == 10 ? -1 : icon + 5));
        }
        int left = x - (GameCanvas.menuSprites.currentImage.getWidth() / 2);
        int top = y - (GameCanvas.menuSprites.currentImage.getHeight() / 2);
        if (flag) {
            switch (this.cursorStep) {
                // Steps 1 and 2 draw the two halves with 4*step rows removed at the middle, so the
                // frame looks squashed.
                case 1:
                case 2:
                    GameCanvas.drawRegion(GameCanvas.menuSprites.currentImage, left, top + (this.cursorStep * 4), 0, 0, 240, (GameCanvas.menuSprites.currentImage.getHeight() / 2) - (this.cursorStep * 4));
                    GameCanvas.drawRegion(GameCanvas.menuSprites.currentImage, left, y, 0, (GameCanvas.menuSprites.currentImage.getHeight() / 2) + (this.cursorStep * 4), 240, GameCanvas.menuSprites.currentImage.getHeight() / 2);
                    return;
                case 3:
                    GameCanvas.drawRegion(GameCanvas.menuSprites.currentImage, left, top + 4, 0, 0, 240, (GameCanvas.menuSprites.currentImage.getHeight() / 2) - 4);
                    GameCanvas.drawRegion(GameCanvas.menuSprites.currentImage, left, y, 0, 4, 240, GameCanvas.menuSprites.currentImage.getHeight() / 2);
                    return;
                case 4:
                    // Step 4 draws only frame variant 10, with no label.
                    DisplayHost.graphics.drawImage(GameCanvas.menuSprites.getImage(8, (byte) 10), x, y, 3);
                    return;
                case 5:
                case 6:
                case 7:
                case 8:
                    DisplayHost.graphics.drawImage(GameCanvas.menuSprites.currentImage, x, y, 3);
                    DisplayHost.graphics.drawImage(GameCanvas.menuSprites.getRawImage(30 + str), x, y, 3);
                    // Steps 5 to 8 sweep the highlight right by 27 pixels a step: offsets 0, 27,
                    // 54 and 81.
                    DisplayHost.drawOverlay(this.buttonImage, left + ((this.cursorStep - 5) * 27), top, 20);
                    return;
                // With flag set and cursorStep 0, nothing is drawn for this item.
                default:
                    return;
            }
        }
        DisplayHost.graphics.drawImage(GameCanvas.menuSprites.currentImage, x, y, 3);
        DisplayHost.graphics.drawImage(GameCanvas.menuSprites.getRawImage(30 + str), x, y, 3);
    }

    /**
     * Resets the intro animation. introY 4 sets the starting sway strength.
     */
    public final void resetIntro() {
        this.introWidth = 0;
        this.introHeight = 0;
        this.introPad = 0;
        this.hidden = false;
        this.introSwayDown = false;
        this.introY = 4;
    }

    /**
     * Draws one intro frame; updateIntro advances the counters.
     */
    public final void drawIntro(Graphics g) {
        DisplayHost.clearScreen(0);
        drawGauge((-15) * this.introWidth);
        if (this.introWidth > 35) {
            g.drawImage(GameCanvas.menuSprites.getRawImage(18), 120, 65, 17);
        } else {
            // The logo rises from y 400 at frame 0. From frame 14, 25*14 exceeds 335, so it rests
            // at y 65 minus 3*introHeight, matching the fixed y 65 used after frame 35.
            int y = 320 - ((this.introWidth * 25 > 335 ? 335 : this.introWidth * 25) + (this.introHeight * 3));
            g.drawImage(GameCanvas.menuSprites.getRawImage(18), 120, y + 80, 17);
        }
        for (int i = 0; i < 3; i++) {
            int x;
            // Even items slide in from x -75 and odd items from x 315, 20 pixels per frame. Both
            // reach the center x 120 by frame 10.
            if (i % 2 == 0) {
                x = (-75) + (this.introWidth * 20);
                if (x > 120) {
                    x = 120;
                }
            } else {
                x = 315 - (this.introWidth * 20);
                if (x < 120) {
                    x = 120;
                }
            }
            // The sway shifts even and odd items in opposite directions, scaled by introY.
            drawMenuItem(i + 0, x + ((i % 2 == 0 ? this.introPad : -this.introPad) * this.introY), 176 + (i * 37), false, (byte) (i == 3 ? 3 : i - 1));
        }
        g.drawImage(GameCanvas.menuSprites.getRawImage(21), 120, 319, 33);
        // The top banner drops 4 pixels per frame and stops at y 0 from frame 20.
        int y2 = (-80) + (this.introWidth << 2);
        if (y2 > 0) {
            y2 = 0;
        }
        int top = y2 - 28;
        GameCanvas.menuSprites.getRawImage(16);
        GameCanvas.menuSprites.getRawImage(16).getHeight();
        DisplayHost.graphics.drawImage(GameCanvas.menuSprites.currentImage, 120, top + 0, 17);
        // After frame 35 the start prompt blinks, shown for 4 frames out of every 7.
        if (this.introWidth > 35 && this.introWidth % 7 < 4) {
            drawOutlinedText("按任意键开始", 120, (320 - GameCanvas.menuSprites.getRawImage(21).getHeight()) - 18 - 2, 17, 15853917, 0);
        }
    }

    /**
     * Advances the intro by one frame, drives the logo bob and item sway, and leaves the intro on
     * a key press after frame 35.
     */
    public final void updateIntro() {
        this.introWidth++;
        // From frame 14 introHeight climbs to 3, reverses, and falls to -1, so the logo keeps
        // bobbing.
        if (this.introWidth * 25 > 335) {
            if (!this.hidden) {
                this.introHeight++;
                if (this.introHeight > 2) {
                    this.hidden = !this.hidden;
                }
            } else {
                this.introHeight--;
                if (this.introHeight < 0) {
                    this.hidden = !this.hidden;
                }
            }
        }
        // The sway starts once the even items have reached the center. Each reversal at introPad 3
        // or -3 lowers introY, so the sway fades out after four reversals.
        int x = (-75) + (this.introWidth * 20);
        if (x > 120) {
            if (!this.introSwayDown) {
                this.introPad++;
                if (this.introPad > 2) {
                    if (this.introY > 0) {
                        this.introY--;
                    }
                    this.introSwayDown = !this.introSwayDown;
                }
            } else {
                this.introPad--;
                if (this.introPad < -2) {
                    if (this.introY > 0) {
                        this.introY--;
                    }
                    this.introSwayDown = !this.introSwayDown;
                }
            }
        }
        if (this.introWidth > 35 && DisplayHost.pressedKey != 268435455) {
            GameCanvas.requestState(2);
        }
    }

    /**
     * Drops all cached tile images; drawPanel needs cacheTile to run again afterwards.
     */
    public static void clearTileCache() {
        for (int i = 0; i < cardImages.length; i++) {
            cardImages[i] = null;
        }
    }

    /**
     * Builds a square size-by-size tile into the slot.
     */
    public static void cacheTile(int slot, int imgIndex, int iter, int size, int state) {
        cardImages[slot] = ImageScaler.createTile(imgIndex, iter, size, size, state, true);
    }

    // Fills the given area with repeated copies of the cached tile image.
    private static void drawTiles(int slot, int x, int y, int w, int h) {
        // The clip stops one row short of h. The loops draw one extra column and row beyond the
        // rounded-up counts, and the clip hides the overflow. For example, w 214 with a 32-pixel
        // tile gives 7 columns, and 8 are drawn.
        DisplayHost.graphics.setClip(x, y, w, h - 1);
        int xiter = w / cardImages[slot].getWidth();
        if (cardImages[slot].getWidth() * xiter < w) {
            xiter++;
        }
        int yiter = h / cardImages[slot].getHeight();
        if (cardImages[slot].getHeight() * yiter < h) {
            yiter++;
        }
        for (int i = 0; i <= xiter; i++) {
            for (int j = 0; j <= yiter; j++) {
                DisplayHost.graphics.drawImage(cardImages[slot], x + (cardImages[slot].getWidth() * i), y + (cardImages[slot].getHeight() * j), 20);
            }
        }
        // Restores the full-screen clip, which replaces any clip the caller had set.
        DisplayHost.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fills a tiled panel and, unless color is -1, outlines it with a rounded rectangle whose arc
     * size is state.
     */
    public static void drawPanel(int slot, int x, int y, int w, int h, int state, int color) {
        // A full-width panel is narrowed to 238 so that the outline's right edge stays on the
        // 240-pixel screen.
        if (w == 240) {
            w -= 2;
        }
        drawTiles(slot, x, y, w, h);
        if (color != -1) {
            DisplayHost.graphics.setColor(color);
            DisplayHost.graphics.drawRoundRect(x, y, w, h, state, state);
        }
    }

    /**
     * Returns the delayTable value for the range that holds x. Ranges are half-open: with starts
     * {0, 40, 80}, x 50 gives entry 1. x outside every range gives -1.
     */
    private int findCard(int x) {
        for (int i = 0; i < this.columnStarts.length - 1; i++) {
            if (x >= this.columnStarts[i] && x < this.columnStarts[i + 1]) {
                return this.delayTable[i];
            }
        }
        return -1;
    }

    /**
     * Same range search as findCard, but returns the range index itself.
     */
    private int findRangeIndex(int x) {
        for (int i = 0; i < this.columnStarts.length - 1; i++) {
            if (x >= this.columnStarts[i] && x < this.columnStarts[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    private void updateLayout() {
        // Rows are 21 pixels apart. The cursor on topRow gives y 58, and each row below adds 21.
        this.cursorY = 37 + ((this.cursor - this.topRow) + 1) * 21;
    }

}
