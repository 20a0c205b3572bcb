/*
 * Runs three screens of the game: a scrolling list of fan entries with a score-column bar and a
 * detail panel, a paged dialog with portraits and embedded card animations, and a scene-unlock
 * animation drawn over an animated scenery backdrop. Each screen is split into a paint method, a
 * tick method that advances counters such as animationStep, unlockTicks and animationFrame, and an
 * input method that reads keys from GameContext and changes the cursor, page or game state. The
 * fan list keeps cursor, topRow and the scroll fields consistent between input and paint. loadText
 * or initText must run before the dialog methods, and unlockScene creates the gradients that
 * renderBg draws.
 */
package game;

import app.host.DisplayHost;
import app.game.host.TextTable;
import app.game.render.ImageScaler;
import app.game.store.SpriteAnimation;
import app.game.store.TileSet;
import app.data.EncoderState;
import app.data.MahjongTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView
{
    public static GameContext game;
    public static String[] labels;
    private static SpriteAnimation portraitAnimation;
    private static SpriteAnimation unlockAnimation;
    private int[] selection;
    public static EncoderState state;
    public static int index = 0;
    int phase;
    boolean paused;
    int offsetX;
    int offsetY;
    static int counter;
    int step;
    /**
     * Number drawn for each column of the top bar; column c shows timingTable[c] followed by a
     * space.
     */
    private int[] timingTable;
    /**
     * Entry index where each column begins: column c covers cursor values from columnStarts[c] to
     * columnStarts[c + 1] - 1, so there is one more element than there are columns drawn.
     */
    private int[] columnStarts;
    int topRow;
    /**
     * Highlight y at the moment a cursor slide starts; paintFanList moves the highlight from here
     * to the new row as animationStep rises.
     */
    private int previousHighlightY;
    private int scrollFrom;
    private int scrollTo;
    /**
     * Shared by the scroll and highlight-slide animations: tickFanList raises it once per tick and
     * resets it to 0 when it passes 4, which also ends both animations.
     */
    private int animationStep;
    private int visibleColumns;
    int firstColumn;
    boolean showingDetail;
    boolean cursorMoving;
    boolean scrolling;
    int openTicks;
    private int dialogLine;
    private int dialogEntry;
    private int portraitId;
    private int textOffset;
    /**
     * Result of TextTable.wrapText: element 0 holds the number of wrapped lines and element k the
     * character length of line k.
     */
    private byte[] lineBreaks;
    private String dialogText;
    private TextTable dialogTable;
    private String[] dialogLines;
    private String currentLine;
    private int portraitFrame;
    boolean cartActive;
    int cartFrame;
    private int[][] effectPositions;
    private boolean unlockShown;
    private boolean hiddenRevealed;
    private int unlockTicks;
    private int unlockedScene;
    public int scene;
    public Image skyGradient;
    public Image groundGradient;
    private String[] sceneNames;
    private String[] characterNames;
    final String[] messages;
    private int[][] characterPositions;
    private int[][] flightPath;
    private int[][] decorations;
    private int animationFrame;
    private int frameDelay;
    boolean bobbingDown;
    int bobOffset;
    private int tickCount;
    /**
     * Bit n is set once scene n has been unlocked; advanceDialog and unlockScene both read it.
     */
    private int unlockedMask;
    private boolean storyStarted;
    public boolean loaded;
    int mode;
    boolean visible;
    boolean enabled;
    int timer;
    boolean ready;
    int selectionMode;
    public int cursor;
    boolean blocked;
    public Image[] ellipses;
    public boolean finished;
    int delay;
    boolean waiting;
    int round;
    public String title;

    /**
     * Draws the fan list in layers: the top column bar, the banners, the row highlight, three text
     * columns (entry number, name, score) and, when showingDetail is set, a panel with the entry's
     * description and tile layout. While scrolling or cursorMoving, rows and highlight are drawn
     * between their old and new positions using animationStep.
     */
    public final void paintFanList(Graphics graphics) {
        prepareScreen();
        drawPanel(0, 0, 0, 240, 34, 5, 16777215);
        int i = 0;
        graphics.setClip(40, 0, 160, 34);
        // Walks columns from firstColumn, advancing i by each label's pixel width. Labels beyond
        // the 160 pixel clip at x 40 are cut off, and the column containing the cursor is drawn
        // outlined.
        for (int column = this.firstColumn; column < columnStarts.length && column < columnStarts.length - 1; column++) {
            if (cursor >= columnStarts[column] && cursor < columnStarts[column + 1]) {
                drawOutlinedText(new StringBuffer().append("").append(timingTable[column]).append(" ").toString(), i + 40, 2, 20, 16777215, 16711680);
            } else {
                drawText(new StringBuffer().append("").append(timingTable[column]).append(" ").toString(), i + 40, 2, 20, 16777215);
            }
            i += DisplayHost.font.stringWidth(new StringBuffer().append("").append(timingTable[column]).append(" ").toString());
        }
        graphics.setClip(0, 0, 240, 320);
        drawTopBanner((String) null);
        drawBottomBanner((String) null);
        drawPanel(0, 20, 35, 200, 250, 10, 16777215);
        if (cursorMoving) {
            // slide the highlight from its previous row towards the cursor
            int i1 = previousHighlightY - (37 + (cursor - topRow + 1) * 21);
            // With previous y 100 and target y 142 the offset is -42, so at animationStep 2 the
            // highlight is drawn at 142 - 21 = 121, and at step 4 it reaches the target row.
            drawPanel(0, 27, 37 + (cursor - topRow + 1) * 21 + i1 * (4 - animationStep) / 4, 186, 22, 10, 16777215);
        } else {
            drawPanel(0, 27, 37 + (cursor - topRow + 1) * 21, 186, 22, 10, 16777215);
        }
        drawText("\u5e8f\u53f7", 48, 40, 17, 16777215);
        if (scrolling) {
            graphics.setClip(20, 61, 200, 210);
            // Draws every row between the old and new top rows plus ten, clipped to the list area,
            // with y moving from the scrollFrom layout to the scrollTo layout. For scrollFrom 0,
            // scrollTo 3 and step 2, row 3 sits at 40 + 84 - 126 / 4 = 93.
            for (int i1 = scrollFrom > scrollTo ? scrollTo : scrollFrom; i1 < 10 + (scrollFrom > scrollTo ? scrollFrom : scrollTo) && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                // Pads numbers below 10 with a leading zero, so entry 7 shows as 07.
                drawText(new StringBuffer().append(i1 + 1 > 9 ? "" : "0").append(i1 + 1).toString(), 48,
                        40 + (i1 + 1 - scrollFrom) * 21 - (scrollTo - scrollFrom) * 21 * animationStep / 4, 17, 16777215);
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            // Without a scroll only the ten rows from topRow are drawn, each 21 pixels below the
            // header at y 40.
            for (int i1 = 0 + topRow; i1 < 10 + topRow && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                drawText(new StringBuffer().append(i1 + 1 > 9 ? "" : "0").append(i1 + 1).toString(), 48,
                        40 + (i1 + 1 - topRow) * 21, 17, 16777215);
            }
        }
        drawText("\u756a\u578b", 120, 40, 17, 16777215);
        if (scrolling) {
            graphics.setClip(20, 61, 200, 210);
            for (int i1 = scrollFrom > scrollTo ? scrollTo : scrollFrom; i1 < 10 + (scrollFrom > scrollTo ? scrollFrom : scrollTo) && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                // The fan table stores four lines per entry, so entry i1 starts at line i1 << 2;
                // that line is the name, line +1 the description and line +2 the tile layout.
                drawText(GameContext.fanTable.getLine(i1 << 2), 120, 40 + (i1 + 1 - scrollFrom) * 21 - (scrollTo - scrollFrom) * 21 * animationStep / 4, 17, 16777215);
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            for (int i1 = 0 + topRow; i1 < 10 + topRow && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                drawText(GameContext.fanTable.getLine(i1 << 2), 120, 40 + (i1 + 1 - topRow) * 21, 17, 16777215);
            }
        }
        drawText("\u756a\u6570", 192, 40, 17, 16777215);
        if (scrolling) {
            graphics.setClip(20, 61, 200, 210);
            for (int i1 = scrollFrom > scrollTo ? scrollTo : scrollFrom; i1 < 10 + (scrollFrom > scrollTo ? scrollFrom : scrollTo) && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                // getScore is called twice per row, once for the padding test and once for the
                // value.
                drawText(new StringBuffer().append(getScore(i1) > 9 ? "" : "0").append(getScore(i1)).toString(), 192,
                        40 + (i1 + 1 - scrollFrom) * 21 - (scrollTo - scrollFrom) * 21 * animationStep / 4, 17, 16777215);
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            for (int i1 = 0 + topRow; i1 < 10 + topRow && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                drawText(new StringBuffer().append(getScore(i1) > 9 ? "" : "0").append(getScore(i1)).toString(), 192, 40 + (i1 + 1 - topRow) * 21,
                        17, 16777215);
            }
        }
        // The detail panel is filled only once openPanel returns true, so nothing appears inside
        // it during the frames before that.
        if (showingDetail && game.openPanel(160, 105, false)) {
            String description;
            // Wraps the description to 200 pixels, then draws each wrapped piece as a substring of
            // breaks[line] characters starting where the previous piece ended, 18 pixels apart.
            byte[] breaks = TextTable.wrapText(description = GameContext.fanTable.getLine((cursor << 2) + 1), 200, 8);
            int start = 0;
            int lineY = 60;
            for (int line = 1; line <= breaks[0]; line++) {
                graphics.drawSubstring(description, start, breaks[line], 20, lineY, 20);
                lineY += 18;
                start += breaks[line];
            }
            String tiles;
            int length = (tiles = GameContext.fanTable.getLine((cursor << 2) + 2)).length();
            // Tiles start 20 pixels below the last description line, at x 20.
            int y = lineY + 20;
            int x = 20;
            setupTiles((byte) 11, false);
            // layout codes: '/' new row, '&' step back and raise, '*' lower, '0' gap, '#' marker over the last two tiles
            for (int i5 = 0; i5 < length; i5++) {
                char charAt;
                switch (charAt = tiles.charAt(i5)) {
                    case '#':
                        {
                            // Steps back two tile widths and 5 pixels up to draw icon 7 above the
                            // last two tiles, then restores x and y, so the next tile position is
                            // unchanged.
                            int markerX = x - (MahjongTable.tileWidth << 1);
                            y -= 5;
                            graphics.drawImage(GameContext.tileIcons.load(7), markerX, y, 20);
                            x = markerX + (MahjongTable.tileWidth << 1);
                            y += 5;
                            break;
                        }
                    case '&':
                        // Backs up one tile width and raises 5 pixels, so the next tile is drawn
                        // on top of the previous one; a following '*' lowers it again.
                        x -= MahjongTable.tileWidth;
                        y -= 5;
                        break;
                    case '*':
                        y += 5;
                        break;
                    case '-':
                        break;
                    case '/':
                        x = 20;
                        y += MahjongTable.tileHeight + 10;
                        break;
                    case '0':
                        x += MahjongTable.tileWidth;
                        break;
                    default:
                        // Any other character is a tile code counted from 64, so 'A' draws tile 1;
                        // each tile advances x by one tile width.
                        MahjongTable.drawTileHighlighted(charAt - 64, x, y);
                        x += MahjongTable.tileWidth;
                        break;
                }
            }
        }
    }

    /**
     * Called once per frame; openTicks lets input ignore the first ticks after the list opens. An
     * animation runs for ticks with step 1 to 4 and ends on the tick that would make the step 5.
     */
    public final void tickFanList() {
        openTicks++;
        if (scrolling || cursorMoving) {
            animationStep++;
            if (animationStep > 4) {
                animationStep = 0;
                scrolling = false;
                cursorMoving = false;
            }
        }
    }

    /**
     * animationStep is not reset here; it is already 0 whenever no animation is running, because
     * input only starts a scroll when none is active.
     */
    private void startScroll(int scrollFrom, int scrollTo) {
        scrolling = true;
        this.scrollFrom = scrollFrom;
        this.scrollTo = scrollTo;
    }

    // keeps the cursor's column visible in the 160 pixel wide top bar
    private void followCursor() {
        // When the cursor's column lies left of the first shown column, the bar moves back one
        // column per call.
        if (this.firstColumn > columnOf(cursor)) {
            this.firstColumn--;
            return;
        }
        int column = this.firstColumn;
        visibleColumns = 0;
        int width = 160;
        // Counts how many labels fit in the 160 pixel bar, each leaving some width spare. With
        // every label 30 pixels wide the width goes 130, 100, 70, 40, 10, and the sixth stops the
        // loop, so five columns are visible.
        for (int x1 = this.firstColumn; x1 < timingTable.length && width
                - DisplayHost.font.stringWidth(new StringBuffer().append("").append(timingTable[x1]).append(" ").toString()) > 0; x1++) {
            width -= DisplayHost.font.stringWidth(new StringBuffer().append("").append(timingTable[x1]).append(" ").toString());
            visibleColumns++;
        }
        // If the cursor's column lies at or beyond the last visible column, the bar moves one
        // column right; a cursor jump of several columns is followed one step per call.
        if (column + visibleColumns <= columnOf(cursor)) {
            this.firstColumn++;
        }
    }

    /**
     * Ignores all keys while a scroll or slide is running and during the first three ticks after
     * opening. In list mode the keys go back, open the detail panel, jump between score groups or
     * move one row. After a move, topRow is adjusted so the cursor stays within the ten visible
     * rows, and a scroll animation is started.
     */
    public final void handleFanListInput() {
        if (!scrolling && !cursorMoving) {
            if (openTicks < 3) {
                return;
            }
            if (!showingDetail) {
                switch (GameContext.getKeyAction(DisplayHost.repeatKeys)) {
                    case -7:
                        // Only previous states 2 and 101 are returned to directly; 97, 99 and 112
                        // clear the keys and go to state 32; any other previous state leaves this
                        // screen open.
                        switch (GameContext.previousState) {
                            case 2:
                            case 101:
                                GameContext.setState(GameContext.previousState);
                                break;
                            case 97:
                            case 99:
                            case 112:
                                DisplayHost.resetKeys();
                                GameContext.setState(32);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        showingDetail = true;
                        break;
                    case -4:
                    case 54:
                    case 104:
                        {
                            saveHighlightPosition();
                            cursorMoving = true;
                            int i;
                            // Moves forward to the first entry whose score differs from the
                            // current one, stopping at the start of the last column.
                            for (i = 0; getScore(cursor + i) == getScore(cursor) && cursor + i < columnStarts[columnStarts.length - 2]; i++) {}
                            cursor += i;
                            followCursor();
                            break;
                        }
                    case -3:
                    case 52:
                    case 102:
                        {
                            saveHighlightPosition();
                            cursorMoving = true;
                            int i;
                            // Moves back to the nearest earlier entry whose score differs, or to
                            // entry 0. This is the last entry of the previous score group, not its
                            // first.
                            for (i = 0; getScore(cursor - i) == getScore(cursor) && cursor - i > 0; i++) {}
                            cursor -= i;
                            followCursor();
                            break;
                        }
                    case -2:
                    case 56:
                    case 98:
                        saveHighlightPosition();
                        cursorMoving = true;
                        // Both row moves pass the entry count, fanTable.lineCount / 4, to
                        // DisplayHost, which computes the new cursor.
                        cursor = DisplayHost.stepForward(cursor, GameContext.fanTable.lineCount / 4, false);
                        followCursor();
                        break;
                    case -1:
                    case 50:
                    case 116:
                        saveHighlightPosition();
                        cursorMoving = true;
                        cursor = DisplayHost.stepBack(cursor, GameContext.fanTable.lineCount / 4, false);
                        followCursor();
                        break;
                    default:
                        break;
                }
                // A cursor above the window becomes the new top row. A cursor ten or more rows
                // below the top becomes the bottom row: with cursor 12 and topRow 2, topRow
                // becomes 3.
                if (topRow > cursor) {
                    startScroll(topRow, cursor);
                    topRow = cursor;
                    return;
                }
                if (topRow <= cursor - 10) {
                    int i = cursor - 10 + 1 < 0 ? 0 : cursor - 10 + 1;
                    startScroll(topRow, i);
                    topRow = i;
                    return;
                }
            } else {
                // The detail panel only reacts to the keys that leave it through
                // GameContext.goBack.
                switch (GameContext.getKeyAction(DisplayHost.actionKeys)) {
                    case -7:
                    case -5:
                    case 53:
                    case 103:
                        {
                            GameContext.goBack();
                            break;
                        }
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * Cuts dialogText into dialogLines using the lengths from lineBreaks: line k starts where line
     * k-1 ended, the first starts at textOffset, and the last runs to the end of the text.
     */
    private void splitDialogLines() {
        int i = 0;
        int length = dialogText.length();
        for (int i1 = 0; i1 < lineBreaks[0]; i1++) {
            if (i1 == 0) {
                i = textOffset;
            } else {
                i += lineBreaks[i1];
            }
            int end;
            if (i1 + 1 >= lineBreaks[0]) {
                end = length;
            } else {
                end = i + lineBreaks[i1 + 1];
            }
            this.dialogLines[i1] = dialogText.substring(i, end);
        }
        // a '|' colour marker cut by a line break is closed on this line and reopened on the next
        for (int i1 = 0; i1 < this.dialogLines.length; i1++) {
            String line = this.dialogLines[i1];
            String separator = "|";
            String text = line;
            int count = 0;
            // Counts the '|' markers in the line. An odd count means a marked span continues past
            // the line break.
            for (int from = 0; text.indexOf(separator, from) >= 0; from = text.indexOf(separator, from) + 1) {
                count++;
            }
            if (count % 2 == 1) {
                StringBuffer buffer = new StringBuffer();
                String[] lines = this.dialogLines;
                // Closing the span here and opening it at the start of the next line gives each
                // line an even count. The next line is counted again after the prefix is added, so
                // a span over several lines is carried along.
                lines[i1] = buffer.append(lines[i1]).append("|").toString();
                if (i1 < this.dialogLines.length - 1) {
                    this.dialogLines[i1 + 1] = new StringBuffer().append("|").append(this.dialogLines[i1 + 1]).toString();
                }
            }
        }
    }

    /**
     * Restarts the dialog at entry 0 of dialogTable. Each entry line holds a two-digit portrait id
     * followed by the text, which is wrapped to 204 pixels. A first line without a numeric prefix
     * makes Integer.parseInt throw.
     */
    public final void initText() {
        cartActive = false;
        cartFrame = 0;
        textOffset = 0;
        dialogLine = 0;
        dialogEntry = 0;
        dialogText = dialogTable.getLine(textOffset).substring(2);
        lineBreaks = TextTable.wrapText(dialogText, 204, 1);
        dialogLines = new String[lineBreaks[0]];
        portraitId = Integer.parseInt(dialogTable.getLine(dialogEntry).substring(0, 2));
        splitDialogLines();
    }

    /**
     * If reading or parsing resource id throws, the exception is dropped and dialogTable keeps its
     * earlier value, so initText restarts whatever table it held before.
     */
    public final void loadText(int id) {
        try {
            dialogTable = new TextTable(GameContext.resources.read(id));
            GameContext.resources.close();
        } catch (Exception e) {}
        initText();
    }

    private void drawDialogText() {
        // Shows up to three wrapped lines from dialogLine, 26 pixels apart starting at y 230.
        for (int i = 0; i < 3 && dialogLine + i < lineBreaks[0]; i++) {
            currentLine = dialogLines[dialogLine + i];
            // a line ending in "cartNN" plays a card animation instead of showing text
            if (currentLine.length() >= 6 && currentLine.substring(currentLine.length() - 6, currentLine.length() - 2).equals("cart")) {
                if (!cartActive) {
                    cartActive = true;
                }
                switch (Integer.parseInt(currentLine.substring(currentLine.length() - 2, currentLine.length()))) {
                    case 0:
                        {
                            // Each paint advances cartFrame, so effect frames 12 to 17 play on the
                            // first six paints and then the final card image stays. next refuses
                            // to page until cartFrame reaches 10.
                            if (cartFrame < 6) {
                                DisplayHost.graphics.drawImage(GameContext.effects.load(12 + cartFrame), 120, 271, 3);
                            } else {
                                DisplayHost.graphics.drawImage(GameContext.icons.load(26), 120, 271, 3);
                            }
                            if (cartActive) {
                                cartFrame++;
                            }
                            return;
                        }
                    case 1:
                        {
                            if (cartFrame < 6) {
                                DisplayHost.graphics.drawImage(GameContext.effects.load(12 + cartFrame), 120, 271, 3);
                            } else {
                                DisplayHost.graphics.drawImage(GameContext.icons.load(25), 120, 271, 3);
                            }
                            if (cartActive) {
                                cartFrame++;
                            }
                            break;
                        }
                    default:
                        break;
                }
                // Returns after any cart line, so lines after it on the same page are not drawn.
                return;
            }
            drawColoredText(currentLine, 18, 230 + i * 26, "|", 16777215, 7598164, 20);
        }
    }

    public final void paintDialog(Graphics graphics) {
        renderBg(graphics);
        drawBackdrop(0, 0, 0, 240, 320);
        // Portrait id 99 shows the hero image for characterIndex with its bottom edge at y 222.
        // Other ids show the scene's portrait frame, 11 + scene * 26, right-aligned on the 240
        // pixel screen, with a name tag.
        if (portraitId == 99) {
            graphics.drawImage(GameContext.heroImages.load(2 + GameContext.characterIndex), 0, 222 - GameContext.heroImages.image.getHeight(), 20);
        } else {
            portraitFrame = 11 + scene * 26;
            drawPortrait(portraitFrame, 240 - portraitAnimation.setFrame(portraitFrame).cellW, 222, 2);
            drawPanel(0, 0, 199, 57, 22, 10, 16777215);
            // Portrait id 55 shows a fixed string in place of the scene's character name.
            drawText(portraitId == 55 ? "\uff1f\uff1f\uff1f" : characterNames[scene], 28, 202, 17, 16777215);
        }
        drawPanel(0, 0, 222, 238, 96, 10, 16777215);
        drawDialogText();
    }

    /**
     * Runs on each input tick. When next reports the last entry, the game goes to state 94 if the
     * story has not begun. If the current scene is unlocked, it is selected, applySelection runs
     * and the game goes to state 81; otherwise it goes to state 91.
     */
    public final void advanceDialog() {
        if (next()) {
            if (!storyStarted) {
                GameContext.setState(94);
                return;
            }
            if ((unlockedMask >> scene & 1) == 1) {
                selectionMode = 0;
                selection[0] = scene;
                applySelection();
                GameContext.setState(81);
                return;
            }
            GameContext.setState(91);
        }
    }

    public final void paintUnlock(Graphics graphics) {
        renderBg(graphics);
        if (!unlockShown) {
            // For scene 9 the first three phases, unlockTicks / 2 from 0 to 2, draw frames 30 to
            // 32 of unlockAnimation scaled and centred; later phases show scenery image 7 until it
            // is revealed.
            if (scene == 9) {
                if (unlockTicks / 2 < 3) {
                    unlockAnimation.setFrame(30 + unlockTicks / 2);
                    for (int i = unlockAnimation.frame.count - 1; i >= 0; i--) {
                        // The low twelve bits of each tile id select the tile, and bits 12 to 14
                        // are passed to drawScaled with it. Tiles are drawn from last to first.
                        int tileId = unlockAnimation.frame.tileIds[i] & 0xfff;
                        TileSet.current.select(tileId, (byte) -1);
                        ImageScaler.drawScaled(TileSet.current.image, unlockAnimation.frame.xs[i], unlockAnimation.frame.ys[i], 120 - unlockAnimation.frameX(), 160 - unlockAnimation.frameY(), unlockAnimation.frame.cellW, unlockAnimation.frame.cellH,
                                unlockAnimation.frame.tileIds[i] >> 12 & 7, 0);
                    }
                } else if (unlockTicks / 2 + 3 < 6) {
                    GameContext.scenery.load(14);
                    int frameWidth = GameContext.scenery.image.getWidth() / 6;
                    int height = GameContext.scenery.image.getHeight();
                    GameContext.drawClipped(GameContext.scenery.image, effectPositions[9][0] - frameWidth / 2, effectPositions[9][1] - height / 2, frameWidth * (unlockTicks / 2), 0, frameWidth, height);
                } else if (!hiddenRevealed) {
                    graphics.drawImage(GameContext.scenery.load(7), 120, 160, 3);
                }
            } else {
                GameContext.scenery.load(14);
                // The burst image is six frames side by side; phase unlockTicks / 2 picks the
                // frame, centred on effectPositions for the scene.
                int frameWidth = GameContext.scenery.image.getWidth() / 6;
                int height = GameContext.scenery.image.getHeight();
                GameContext.drawClipped(GameContext.scenery.image, effectPositions[unlockedScene][0] - frameWidth / 2, effectPositions[unlockedScene][1] - height / 2, frameWidth * (unlockTicks / 2), 0, frameWidth, height);
            }
        }
        // After the animation, scene 9 keeps image 7 on screen until the first key press sets
        // hiddenRevealed; then, like every other scene, the confirm panel is shown once openPanel
        // returns true.
        if (unlockedScene == 9) {
            if (unlockShown) {
                if (!hiddenRevealed) {
                    graphics.drawImage(GameContext.scenery.load(7), 120, 160, 3);
                    return;
                }
                if (game.openPanel(160, 60, false)) {
                    GameContext.confirmPrompt();
                    return;
                }
            }
        } else if (unlockShown && game.openPanel(160, 60, false)) {
            GameContext.confirmPrompt();
        }
    }

    public final void tickUnlock() {
        updateBg_select();
        if (!unlockShown) {
            unlockTicks++;
            // Each phase lasts two ticks. The animation ends once the phase exceeds 6, or 9 for
            // scene 9, after which input is accepted.
            if (unlockTicks / 2 > 6 + (scene == 9 ? 3 : 0)) {
                unlockTicks = 0;
                unlockShown = true;
            }
        }
    }

    public final void handleUnlockInput() {
        // Any key action other than 268435455 counts as a press. Scene 9 needs two presses, the
        // first revealing the hidden image, while other scenes close on the first.
        if (unlockShown && GameContext.getKeyAction(DisplayHost.actionKeys) != 268435455) {
            if (unlockedScene == 9) {
                if (!hiddenRevealed) {
                    hiddenRevealed = true;
                    return;
                }
                GameContext.goBack();
                return;
            }
            GameContext.goBack();
        }
    }

    /**
     * Prepares the unlock screen: resets the animation flags, builds the two gradients on first
     * use, picks the scene to unlock, marks it in unlockedMask and queues the announcement dialog.
     * The first call always unlocks scene 5 and sets storyStarted.
     */
    public final void unlockScene() {
        hiddenRevealed = false;
        unlockTicks = 0;
        unlockShown = false;
        if (skyGradient == null) {
            // Each gradient is a 5 pixel wide strip; renderBg repeats it 49 times across the
            // screen, sky from y 0 and ground from y 90.
            skyGradient = ImageScaler.createGradient(5, 90, 13565951, 16777215, 100, false);
        }
        if (groundGradient == null) {
            groundGradient = ImageScaler.createGradient(5, 230, 10148090, 2468086, 100, false);
        }
        cacheTile(0, 30, 30, 0, 50);
        if (!storyStarted) {
            storyStarted = true;
            unlockedScene = 5;
        } else {
            // the first scene from 5 on that is still locked
            unlockedScene = 5;
            // With bits 5 and 6 already set, this stops at 7.
            while ((unlockedMask >> unlockedScene & 1) == 1) {
                unlockedScene++;
            }
        }
        scene = unlockedScene;
        unlockedMask |= 1 << unlockedScene;
        if (unlockedScene == 9) {
            GameContext.showDialog("\u9690\u85cf\u89d2\u8272|\u96c0\u7cbe\u7075|\u5f00\u542f\uff01");
        } else {
            // Scenes below 8 get the short message; scenes 8 and above also name the scene's
            // character, and '|' marks the highlighted names.
            GameContext.showDialog(new StringBuffer().append("\u65b0\u573a\u666f\u201c|").append(sceneNames[unlockedScene]).append("|\u201d\u5f00\u542f")
                    .append(unlockedScene < 8 ? "\uff01"
                    : new StringBuffer().append("\uff0c@\u201c|").append(characterNames[unlockedScene])
                    .append("|\u201d\u5728\u81ea\u7531\u6a21\u5f0f\u4e5f\u53ef\u4ee5\u9009\u7528\u4e86\u54e6\uff01")
                    .toString()).toString());
        }
        resetScroll();
    }

    // pages the dialog on a confirm key; true once the last entry has been shown
    private boolean next() {
        // Only the confirm keys page forward, and a running card animation holds paging until its
        // tenth frame.
        switch (GameContext.getKeyAction(DisplayHost.actionKeys)) {
            case -6:
            case -5:
            case 53:
            case 103:
                if (cartActive) {
                    if (cartFrame < 10) {
                        return false;
                    }
                    cartFrame = 0;
                    cartActive = false;
                }
                for (int i = 1; i <= 3; i++) {
                    if (dialogLine + i < lineBreaks[0]) {
                        textOffset += lineBreaks[dialogLine + i];
                    }
                }
                dialogLine += 3;
                if (dialogLine >= lineBreaks[0]) {
                    dialogEntry++;
                    if (dialogEntry < dialogTable.lineCount) {
                        dialogText = dialogTable.getLine(dialogEntry).substring(2);
                        portraitId = Integer.parseInt(dialogTable.getLine(dialogEntry).substring(0, 2));
                        textOffset = 0;
                        lineBreaks = TextTable.wrapText(dialogText, 204, 1);
                        dialogLine = 0;
                        dialogLines = new String[lineBreaks[0]];
                        splitDialogLines();
                        break;
                    }
                    // True only when the entry just finished was the table's last, leaving the
                    // last page's fields unchanged.
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the scenery backdrop in back-to-front order: gradients, ground, scene-specific images
     * that blink on even animation frames, decorations, moving sprites, the scene name bar with
     * arrows, and the character. animationFrame and tickCount from updateBg_select drive all
     * motion, so frame counts map to positions here.
     */
    public final void renderBg(Graphics graphics) {
        for (int i = 0; i < 49; i++) {
            graphics.drawImage(skyGradient, 0 + i * 5, 0, 20);
            graphics.drawImage(groundGradient, 0 + i * 5, 90, 20);
        }
        graphics.drawImage(GameContext.scenery.load(8), 0, 319, 36);
        if (scene == 2) {
            graphics.drawImage(GameContext.scenery.load(28 + animationFrame % 6), 24, 174, 33);
        }
        graphics.drawImage(GameContext.scenery.load(15), 2, 96, 20);
        if (animationFrame % 2 == 0) {
            if (scene == 5) {
                graphics.drawImage(GameContext.scenery.load(13), 165, 202, 20);
            }
            if (scene == 0) {
                graphics.drawImage(GameContext.scenery.load(5), 55, 235, 20);
            }
            if (scene == 1) {
                graphics.drawImage(GameContext.scenery.load(3), 14, 191, 20);
            }
            if (scene == 4) {
                graphics.drawImage(GameContext.scenery.load(10), 107, 141, 20);
            }
            if (scene == 3) {
                graphics.drawImage(GameContext.scenery.load(6), 117, 85, 20);
            }
            if (scene == 7) {
                graphics.drawImage(GameContext.scenery.load(16), 2, 96, 20);
            }
            if (scene == 2) {
                graphics.drawImage(GameContext.scenery.load(9), 64, 84, 20);
            }
            if (scene == 6) {
                graphics.drawImage(GameContext.scenery.load(17), 87, 168, 20);
            }
        }
        for (int i = 0; i < decorations.length; i++) {
            // Decorations bob by animationFrame % 4 pixels only in scene 4.
            graphics.drawImage(GameContext.scenery.load(11), decorations[i][0], decorations[i][1] + (scene != 4 ? 0 : animationFrame % 4), 20);
        }
        if (scene != 8) {
            graphics.drawImage(GameContext.scenery.load(1), 173, 4, 20);
        } else {
            // Scene 8 shakes image 1 by one pixel around a four-frame cycle.
            graphics.drawImage(GameContext.scenery.load(1), 173 + (animationFrame % 4 < 2 ? -1 : 1), 4 + (animationFrame % 4 > 0 && animationFrame % 4 < 3 ? 1 : -1), 20);
        }
        graphics.drawImage(GameContext.scenery.load(2), flightPath[animationFrame % 4][0], flightPath[animationFrame % 4][1], 20);
        int i = scene == 9 && animationFrame % 2 == 0 ? -1 : 14;
        graphics.drawImage(GameContext.scenery.loadTinted(0, (byte) i), 0, 0, 20);
        // A triangle wave: the offset climbs 0 to 10 over ten frames and falls back, so at
        // animationFrame 13 it is 20 - 13 = 7.
        graphics.drawImage(GameContext.scenery.load(4), 136 + (animationFrame % 20 < 10 ? animationFrame % 20 : 20 - animationFrame % 20), 75, 20);
        graphics.drawImage(GameContext.scenery.load(4), 88 + (animationFrame % 20 < 10 ? animationFrame % 20 : 20 - animationFrame % 20), 173, 20);
        drawPanel(0, 75, 4, 88, 26, 5, 16777215);
        drawText(sceneNames[scene], 120, 9, 17, 16777215);
        drawLeftIcon(35, 9);
        drawRightIcon(177, 9);
        // The top and bottom banners appear only while the game is in state 91.
        if (GameContext.currentState == 91) {
            drawTopBanner((String) null);
            drawBottomBanner((String) null);
        }
        // tickCount / 2 % 3 raises the character between 0 and 2 pixels, changing every two ticks.
        graphics.drawImage(GameContext.scenery.load(12), characterPositions[scene][0], characterPositions[scene][1] + tickCount / 2 % 3, 20);
    }

    /**
     * Advances the backdrop animation once per tick: tickCount every tick, bobOffset back and
     * forth between 0 and 4, and animationFrame every third tick.
     */
    public final void updateBg_select() {
        tickCount++;
        if (bobOffset >= 4) {
            bobbingDown = true;
        } else if (bobOffset <= 0) {
            bobbingDown = false;
        }
        if (bobbingDown) {
            bobOffset--;
        } else {
            bobOffset++;
        }
        frameDelay++;
        // frameDelay counts 1, 2, 3 and is reset on 3, so animationFrame rises on every third
        // call.
        if (frameDelay > 2) {
            frameDelay = 0;
            animationFrame++;
        }
    }
}
