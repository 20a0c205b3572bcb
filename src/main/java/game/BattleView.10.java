/*
 * Drives a battle screen, a mode menu and a wireless-connection waiting flow, and keeps the
 * persistent player statistics. During play, the applyMode and highlightByValue calls turn the
 * shared MahjongTable hand into the static selectedMask, one bit per hand slot plus one for the
 * drawn tile, which drawing code elsewhere can read. The menu is a small state machine:
 * handleInput2 sets phase and the scrolling or advancing flags, updateTransition steps anim2 and
 * leaves the screen once an animation ends, and paintList draws the frame from those same fields.
 * The statistics arrays move through DisplayHost records, so recordStats, resetScroll, clearStats
 * and loadStats must all use the same offsets.
 */
package game;

import app.host.DisplayHost;
import app.data.EncoderState;
import app.data.MahjongTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
    /**
     * Tile value that the selection modes compare against; -1 in clearSelection means no tile is
     * picked.
     */
    private int pickedCard;
    /**
     * Bit n asks applyMode case 0 to look for the run that starts n above the picked tile's
     * high-nibble base; only bits 0 to 7 are scanned.
     */
    public int runMask;
    public int cardMask;
    boolean advancing;
    /**
     * Row chosen in the menu, counted from 0 and stepped over three rows by the arrow keys.
     */
    int phase;
    /**
     * Frame counter shared by the scrolling and advancing animations; it climbs from 1 and resets
     * to 0 once it passes 4.
     */
    int anim2;
    boolean scrolling;
    /**
     * Row that was selected before the last move, so paintList can slide the highlight from it.
     */
    private int fadeLevel;
    int layoutRow;
    public Image background;
    public static Image[] cardImages = new Image[3];
    private int unlockedMask;
    private boolean cursorActive;
    private boolean allowEscape;
    public boolean ended;

    public int hits;
    public boolean myTurn;
    public int combo;
    /**
     * Each statistics array has one slot per value of defaultStatIndex (0 to 2) and is saved at
     * its own record offset.
     */
    private static int[] attackBonus = new int[3];
    private static int[] defenseBonus = new int[3];
    private static int[] speedBonus = new int[3];
    private static int[] hpBonus = new int[3];
    private static int[] mpBonus = new int[3];
    private static int[] bestScores = new int[3];
    static int scrollOffset;
    public static byte gameMode;

    public boolean checked;
    public static int tickCount = 0;
    /**
     * One long per tile group, four bits per tile value, as the rebuild loop in applyMode case 3
     * reads them; it must be allocated before mode 3 runs.
     */
    private long[] tileBits;
    int flags;
    /**
     * Must hold at least MahjongTable.hand.length entries, because mode 3 copies the whole hand
     * into it.
     */
    private byte[] tileOrder;
    private static boolean[] enabled;
    /**
     * Marker id per table slot; -1 hides the slot's marker, and isLegal refuses slot id 4.
     */
    private static byte[] slotIds;
    /**
     * Marker positions per slot, used when altLayout is off; row 1 is empty because slot 1 is
     * never drawn, and row 3 stands in for slot 0 in two-player mode.
     */
    private static int[][] normalPos = {{218, 135}, new int[0], {18, 135}, {119, 96}};
    private static int[][] dimPos = {{218, 90}, new int[0], {22, 90}, {120, 40}};
    public static byte defaultStatIndex = 0;
    /**
     * Bit i marks hand slot i, and bit MahjongTable.handCount marks the drawn tile.
     */
    public static int selectedMask = 0;
    private int duration;
    static int animSpeed;
    boolean autoDone;
    boolean musicEnabled;
    private boolean loadedAssets;

    public static GameContext game;
    public static EncoderState playerState;
    public static String[] texts;
    private int resultA;
    private int resultB;
    boolean arrived;
    public long lastTime;

    /**
     * With currentOnly false and no picked tile, marks every group of four equal tiles and every
     * group of three equal tiles that matches the drawn tile, then tiles named by melds. In every
     * other case it marks the slots that equal pickedCard.
     */
    private void clearSelection(boolean currentOnly) {
        selectedMask = 0;
        byte base = 0;
        int consecutiveCount = 0;
        // The scan runs one past the last hand slot, so the hand array must have room for
        // MahjongTable.handCount + 1 entries.
        for (int i = 0; i <= MahjongTable.handCount; i++) {
            if (!currentOnly && pickedCard == -1) {
                if (i != MahjongTable.handCount) {
                    // The hand is read as sorted, so equal tiles sit next to each other;
                    // consecutiveCount counts the repeats after the first one.
                    if (base == MahjongTable.hand[i]) {
                        consecutiveCount++;
                        if (consecutiveCount == 3) {
                            // bits [i-3 .. i]
                            selectedMask |= ((1 << 4) - 1) << (i - 3);
                        }
                    } else {
                        // three matching tiles in hand plus the drawn one
                        if (consecutiveCount == 2 && base == MahjongTable.drawnTile) {
                            selectedMask |= ((1 << 3) - 1) << (i - 3);
                            selectedMask |= (1 << MahjongTable.handCount);
                        }
                        // A new value starts a new group. The hand slot at MahjongTable.handCount
                        // is never visited on this path, so a group that runs to the end of the
                        // hand is not closed here.
                        base = MahjongTable.hand[i];
                        consecutiveCount = 0;
                    }
                }
            } else {
                // This path also checks the slot at handCount. With currentOnly it stops after two
                // matches, so at most two slots are marked.
                if (MahjongTable.hand[i] == pickedCard) {
                    selectedMask = selectedMask | (1 << i);
                    consecutiveCount++;
                    if (consecutiveCount == 2 && currentOnly) {
                        break;
                    }
                }
            }
        }

        if (!currentOnly && pickedCard == -1) {
            for (int i = 0; i <= MahjongTable.handCount; i++) {
                // Meld entries are read from index 1 through opCount inclusive.
                for (int j = 1; j <= playerState.opCount; j++) {
                    // Only meld kinds 0x200 and 0xA00 count; their low byte, the high and low
                    // nibbles ORed back together, is the tile value compared with each slot.
                    switch (playerState.ops[j] & 0xf00) {
                        case 512: // 0x0200
                        case 2560: // 0x0A00
                            int opVal = playerState.ops[j] & 240; // high bits
                            int val = playerState.ops[j] & 15;    // low bits
                            if (i == MahjongTable.handCount && MahjongTable.drawnTile > 0) {
                                if ((opVal | val) == MahjongTable.hand[i]) {
                                    selectedMask = selectedMask | (1 << i);
                                }
                            } else {
                                if ((opVal | val) == MahjongTable.hand[i]) {
                                    selectedMask = selectedMask | (1 << i);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marks every hand slot holding value. The drawn-tile slot is marked only when a tile has
     * actually been drawn (drawnTile > 0), so value 0 never matches an empty draw.
     */
    public static void highlightByValue(int value) {
        selectedMask = 0;
        for (int i = 0; i <= MahjongTable.handCount; i++) {
            if (i == MahjongTable.handCount) {
                if (MahjongTable.drawnTile > 0 && MahjongTable.drawnTile == value) {
                    selectedMask = selectedMask | (1 << i);
                }
            } else {
                if (MahjongTable.hand[i] == value) {
                    selectedMask = selectedMask | (1 << i);
                }
            }
        }
    }

    /**
     * Sets selectedMask according to modeIndex. Cases 1 and 2 hand off to clearSelection, cases 4
     * and 5 clear the selection, and any other index leaves it unchanged.
     */
    public final void applyMode(int modeIndex) {
        switch (modeIndex) {
            case 0: {
                int base = 0;
                selectedMask = 0;
                for (int suit = 0; suit < 8; suit++) {
                    if ((runMask & (1 << suit)) != 0) {
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j <= MahjongTable.handCount; j++) {
                                // Example: pickedCard 0x13 with runMask bit 1 targets 0x11, 0x12
                                // and 0x13. The picked value itself is skipped, so only the first
                                // 0x11 and the first 0x12 in the hand are marked.
                                if (MahjongTable.hand[j] == (pickedCard & 0xF0) + suit + i &&
                                    MahjongTable.hand[j] != pickedCard &&
                                    MahjongTable.hand[j] != base) {
                                    base = (pickedCard & 0xF0) + suit + i;
                                    selectedMask = selectedMask | (1 << j);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 1:
                clearSelection(true);
                break;

            case 2:
                clearSelection(false);
                break;

            case 3: {
                // The flag is set and then tested at once, so this block always runs; loadedAssets
                // ends up true only when more than one slot passes the winning test.
                musicEnabled = true;
                loadedAssets = false;
                if (musicEnabled) {
                    musicEnabled = false;
                    selectedMask = 0;

                    byte prevId = 0;
                    int sameCount = 0;

                    // mark every discard that leaves a winning hand
                    for (int i = 0; i <= MahjongTable.handCount; i++) {
                        // Consecutive equal values give the same outcome, so only the first slot
                        // of each value is tested.
                        if (prevId == MahjongTable.hand[i])
                            continue;

                        prevId = MahjongTable.hand[i];

                        // copy playerState.probs -> tileBits
                        for (int j = 0; j < tileBits.length; j++) {
                            tileBits[j] = playerState.probs[j];
                        }

                        // copy MahjongTable.hand -> tileOrder
                        for (int j = 0; j < MahjongTable.hand.length; j++) {
                            tileOrder[j] = MahjongTable.hand[j];
                        }

                        // The drawn-tile slot (i == handCount) is tested with the copied bits left
                        // as they are.
                        if (i < MahjongTable.handCount) {
                            // A tile's group is its high nibble; for example, tile 0x23 updates
                            // tileBits[2].
                            tileBits[tileOrder[i] >> 4] = MahjongTable.setTileBit(tileBits[tileOrder[i] >> 4], tileOrder[i]);

                            if (MahjongTable.drawnTile > 0) {
                                tileBits[MahjongTable.drawnSuit] = MahjongTable.addTileBit(tileBits[MahjongTable.drawnSuit], MahjongTable.drawnTile);
                            }

                            long[] tb = tileBits;
                            int index = 0;

                            for (int group = 0; group < 4; group++) {
                                long bits = tb[group];
                                int bitPos = 0;
                                // Rebuilds tileOrder from the bit sets. Bit position p in group g
                                // gives tile (g << 4) | (p >> 2); for example, bits 8 and 9 set in
                                // group 1 give two entries of 0x12.
                                while (bits > 0) {
                                    if ((bits & 1L) == 1L) {
                                        tileOrder[index] = (byte) ((group << 4) | (bitPos >> 2));
                                        index++;
                                    }
                                    bits >>= 1;
                                    bitPos++;
                                }
                            }
                        }

                        if (MahjongTable.hasWinningShape(tileBits, playerState.opCount == 0)) {
                            selectedMask = selectedMask | (1 << i);
                            sameCount++;
                            if (sameCount > 1) {
                                loadedAssets = true;
                            }
                        }
                    }
                }
                break;
            }

            case 4:
            case 5: {
                selectedMask = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the decimal digits of value from a horizontal strip. Digit d is cut from source x
     * d*charWidth, and x moves on by spacing, not by charWidth. Negative values are drawn as 0.
     * Example: 305 with charWidth 8 takes source columns 24, 0 and 40.
     */
    private static void drawNumber(Image image, int value, int x, int y, int charWidth, int charHeight, int spacing) {
        if (value < 0) value = 0;

        String text = value + "";
        for (int i = 0; i < text.length(); i++) {
            int digit = Integer.parseInt(text.charAt(i) + "");
            GameContext.drawRegion(
                image,
                x,
                y,
                digit * charWidth,
                0,
                charWidth,
                charHeight
            );
            x += spacing;
        }
    }

    private static boolean isLegal(int i) {
        boolean result = false;
        // A larger defaultStatIndex lets more of the random results through, and slot id 4 is
        // always rejected.
        if (DisplayHost.random(0, 2) <= defaultStatIndex && slotIds[i] != 4) {
            result = true;
        }
        return result;
    }

    /**
     * Draws the slot markers centred (anchor 3), sliding up as cursorX grows. Example: base y 135
     * with cursorX 5 and duration 10 gives 135 - 675/10 = 68. duration must not be zero.
     */
    private void drawMarkers() {
        // Two-player mode visits only slot 0; slot 1 is skipped in every mode.
        for (int i = 0; i < (GameContext.twoPlayer ? 2 : 4); i++) {
            if (i != 1 && slotIds[i] != -1) {
                if (GameContext.twoPlayer && i == 0) {
                    if (enabled[i]) {
                        if (GameContext.altLayout) {
                            DisplayHost.graphics.drawImage(
                                GameContext.markerImages.getImage(0 + slotIds[i]),
                                dimPos[3][0],
                                dimPos[3][1] - dimPos[3][1] * cursorX / duration,
                                3
                            );
                        } else {
                            DisplayHost.graphics.drawImage(
                                GameContext.markerImages.getImage(0 + slotIds[i]),
                                normalPos[3][0],
                                normalPos[3][1] - normalPos[3][1] * cursorX / duration,
                                3
                            );
                        }
                    }
                } else {
                    if (enabled[i]) {
                        if (GameContext.altLayout) {
                            DisplayHost.graphics.drawImage(
                                GameContext.markerImages.getImage(0 + slotIds[i]),
                                dimPos[i][0],
                                dimPos[i][1] - dimPos[i][1] * cursorX / duration,
                                3
                            );
                        } else {
                            DisplayHost.graphics.drawImage(
                                GameContext.markerImages.getImage(0 + slotIds[i]),
                                normalPos[i][0],
                                normalPos[i][1] - normalPos[i][1] * cursorX / duration,
                                3
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Zeroes both results; the cacheTile calls, one with black and one with white (0xFFFFFF), run
     * first.
     */
    public final void resetScores() {
        cacheTile(0, 30, 30, 0, 60);
        cacheTile(1, 30, 30, 16777215, 60);
        resultA = 0;
        resultB = 0;
    }

    /**
     * Only itemCount and selectedIndex are used. Rows are fixed at x 10, height 24 and a 30-pixel
     * step, and the selected row uses panel style 1 on black.
     */
    private void drawMenuItems(int x, int y, int height, int itemWidth, int itemCount, int selectedIndex) {
        for (int i = 0; i < itemCount; i++) {
            if (selectedIndex == i) {
                drawPanel(1, 10, 25 + i * 30, 220, 24, 5, 0);
            } else {
                drawPanel(0, 10, 25 + i * 30, 220, 24, 5, 16777215);
            }
        }
    }

    private static int[] angles;
    private int[] angles2;
    private static int maxTurns = 21;
    private boolean stopArm1;
    private boolean playing;
    private int turnCounter;
    private boolean stopArm2;
    private boolean stopArm3;
    private int direction;

    /**
     * Spreads seven angles 51 degrees apart starting at 90. Java's % keeps the sign, so the values
     * are 90, 39, -12, -63, -114, -165, -216. angles2 gets its own array, so later changes to it
     * leave angles untouched.
     */
    public final void initAngles() {
        angles = new int[7];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = (90 - i * 51) % 361;
        }
        angles2 = new int[angles.length];
        for (int i = 0; i < angles2.length; i++) {
            angles2[i] = angles[i];
        }
        maxTurns = 21;
        stopArm1 = false;
        turnCounter = 0;
        playing = true;
        stopArm2 = false;
        stopArm3 = false;
        direction = 0;
    }

    /**
     * Tiles a 240x320 checkerboard from images 22 and 23, with one extra row and column so partial
     * tiles reach the edges. Example: 32-pixel tiles give 12 rows and 9 columns. The next row
     * starts with the other image.
     */
    public static void drawTiledBackground() {
        int tileSize = GameContext.uiImages.getImage(22).getHeight();
        for (int row = 0; row <= 320 / tileSize + 1; row++) {
            for (int col = 0; col <= 240 / tileSize + 1; col++) {
                if (row % 2 == 0) {
                    DisplayHost.graphics.drawImage(
                        GameContext.uiImages.getImage(22 + col % 2),
                        col * tileSize,
                        row * tileSize,
                        20
                    );
                } else {
                    DisplayHost.graphics.drawImage(
                        GameContext.uiImages.getImage(23 - col % 2),
                        col * tileSize,
                        row * tileSize,
                        20
                    );
                }
            }
        }

        if (0 >= GameContext.uiImages.getImage(22).getHeight()) {
            scrollOffset = 0;
        }
    }
    
    /**
     * Counts the finished game only in gameMode 1, against the slot chosen by defaultStatIndex.
     * State 38 counts only toward speedBonus, and state 44 counts toward the others as well. It
     * always saves afterwards, whatever the mode.
     */
    public final void recordStats() {
        if (gameMode == 1) {
            if (GameContext.state == 44 || GameContext.state == 38) {
                speedBonus[defaultStatIndex]++;
            }

            if (GameContext.state == 44) {
                if (myTurn && MahjongTable.result == 1) {
                    attackBonus[defaultStatIndex]++;
                }
                if (hits == 1 && !myTurn) {
                    defenseBonus[defaultStatIndex]++;
                }
                if (MahjongTable.result == 1) {
                    mpBonus[defaultStatIndex]++;
                } else {
                    hpBonus[defaultStatIndex]++;
                }
                // The best combo is kept only on a result of 1 and only when it beats the stored
                // value.
                if (combo > bestScores[defaultStatIndex] && MahjongTable.result == 1) {
                    bestScores[defaultStatIndex] = combo;
                }
            }
        }
        resetScroll();
    }

    /**
     * Zeroes the statistics in memory and in the records, using the same offsets that resetScroll
     * writes and loadStats reads, then commits with saveRecords.
     */
    public final void clearStats() {
        for (int index = 0; index < 3; index++) {
            attackBonus[index] = 0;
            defenseBonus[index] = 0;
            speedBonus[index] = 0;
            hpBonus[index] = 0;
            mpBonus[index] = 0;
            bestScores[index] = 0;
            DisplayHost.writeRecord(0, 20, index);
            DisplayHost.writeRecord(0, 212, index);
            DisplayHost.writeRecord(0, 404, index);
            DisplayHost.writeRecord(0, 596, index);
            DisplayHost.writeRecord(0, 788, index);
            DisplayHost.writeRecord(0, 980, index);
        }
        unlockedMask = 0;
        cursorActive = false;
        DisplayHost.writeRecord(0, 1204, 0);
        DisplayHost.writeRecord(0, 1265, 0);
        DisplayHost.saveRecords();
    }

    public final void resetScroll() {
        // Writes 1 at offset 1; loadStats reads that value as a sign that records already exist.
        DisplayHost.writeRecord(1, 1, 0);
        for (int index = 0; index < 3; index++) {
            DisplayHost.writeRecord(attackBonus[index], 20, index);
            DisplayHost.writeRecord(defenseBonus[index], 212, index);
            DisplayHost.writeRecord(speedBonus[index], 404, index);
            DisplayHost.writeRecord(hpBonus[index], 596, index);
            DisplayHost.writeRecord(mpBonus[index], 788, index);
            DisplayHost.writeRecord(bestScores[index], 980, index);
        }
        DisplayHost.writeRecord(GameContext.primarySetting ? 1 : 0, 1169, 0);
        DisplayHost.writeRecord(GameContext.secondarySetting ? 1 : 0, 1185, 0);
        DisplayHost.writeRecord(unlockedMask, 1204, 0);
        DisplayHost.writeRecord(cursorActive ? 1 : 0, 1265, 0);
        DisplayHost.writeRecord(ended ? 1 : 0, 1313, 0);
        DisplayHost.writeRecord(allowEscape ? 1 : 0, 1329, 0);
        DisplayHost.writeRecord(GameContext.savedValue, 1281, 0);
        DisplayHost.writeRecord(GameContext.altLayout ? 1 : 0, 1297, 0);
        DisplayHost.saveRecords();
    }

    /**
     * Reads back everything resetScroll saves. When offset 1 holds 0 (nothing saved yet), both
     * settings default to true and savedValue to 0, while the other fields are read as they are.
     */
    public final void loadStats() {
        for (int index = 0; index < 3; index++) {
            attackBonus[index] = DisplayHost.readRecord(20, index);
            defenseBonus[index] = DisplayHost.readRecord(212, index);
            speedBonus[index] = DisplayHost.readRecord(404, index);
            hpBonus[index] = DisplayHost.readRecord(596, index);
            mpBonus[index] = DisplayHost.readRecord(788, index);
            bestScores[index] = DisplayHost.readRecord(980, index);
        }
        boolean allintro1;
        if (DisplayHost.readRecord(1, 0) == 0) {
            GameContext.primarySetting = true;
            allintro1 = true;
        } else {
            GameContext.primarySetting = DisplayHost.readRecord(1169, 0) > 0;
            allintro1 = DisplayHost.readRecord(1185, 0) > 0;
        }
        GameContext.secondarySetting = allintro1;
        unlockedMask = DisplayHost.readRecord(1204, 0);
        cursorActive = DisplayHost.readRecord(1265, 0) > 0;
        ended = DisplayHost.readRecord(1313, 0) > 0;
        allowEscape = DisplayHost.readRecord(1329, 0) > 0;
        if (DisplayHost.readRecord(1, 0) == 0) {
            GameContext.savedValue = 0;
        } else {
            GameContext.savedValue = DisplayHost.readRecord(1281, 0);
        }
        GameContext.altLayout = DisplayHost.readRecord(1297, 0) > 0;
    }

    private static int pulseA = 0;
    private static int pulseB = 0;
    private static int pulseC = 0;
    private static int pulseD = 0;

    /**
     * Each call steps the counter, and pulseA / 2 % 2 follows 0,1,1,0,0,1,... after the increment,
     * so the image moves back and forth by one pixel every two frames. B moves right, C up and D
     * down in the same way.
     */
    private static void drawPulseA(int x, int y) {
        pulseA++;
        DisplayHost.graphics.drawImage(
            GameContext.uiImages.getImage(25),
            x - pulseA / 2 % 2,
            y,
            20
        );
    }

    private static void drawPulseB(int x, int y) {
        pulseB++;
        DisplayHost.graphics.drawImage(
            GameContext.uiImages.getImage(26),
            x + pulseB / 2 % 2,
            y,
            20
        );
    }

    private static void drawPulseC(int x, int y) {
        pulseC++;
        DisplayHost.graphics.drawImage(
            GameContext.uiImages.getImage(27),
            x,
            y - pulseC / 2 % 2,
            20
        );
    }

    private static void drawPulseD(int x, int y) {
        pulseD++;
        DisplayHost.graphics.drawImage(
            GameContext.uiImages.getImage(24),
            x,
            y + pulseD / 2 % 2,
            20
        );
    }

    /**
     * Returns a new ARGB image in which pixels at or beyond radius from (cx, cy) get alpha 0 and
     * keep their colour. The test is strict, so dx 6 and dy 8 at radius 10 (36+64 = 100) becomes
     * transparent.
     */
    public final Image cropCircle(Image src, int cx, int cy, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getRGB(px, 0, w, 0, 0, w, h);
        int r2 = radius * radius;

        // pixels outside the circle become fully transparent
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = Math.abs(x - cx) * Math.abs(x - cx) +
                                 Math.abs(y - cy) * Math.abs(y - cy) < r2;
                if (!inside) px[y * w + x] &= 0x00FFFFFF;
            }
        }
        return Image.createRGBImage(px, w, h, true);
    }

    private int digitTotal;
    private int digitRest;

    /**
     * Counts the decimal digits of |value| and reports 1 for 0. The fields are scratch space and
     * are overwritten on every call.
     */
    private int digitCount(int value) {
        digitTotal = 0;
        digitRest = Math.abs(value);
        while (digitRest > 0) {
            digitRest /= 10;
            digitTotal++;
        }
        if (digitTotal == 0) {
            return 1;
        }
        return digitTotal;
    }

    public final void paintList(Graphics g) {
        // Slides the highlight from the old row to the new one. Example: moving from row 0 to row
        // 1 with anim2 1 gives (0-1)*65*3/4 = -48, so the panel sits at 25+65-48 = 42, and it
        // reaches 0 when anim2 is 4.
        int offset = scrolling ? (fadeLevel - phase) * 65 * (4 - anim2) / 4 : 0;
        drawTiledBackground();
        drawTopBanner((String) null);
        drawBottomBanner((String) null);
        for (int i = 0; i < 3; i++) {
            g.drawImage(background, 0, 20 + i * 65, 20);
        }
        drawPanel(0, (240 - GameContext.titleImages.getImage(1).getWidth()) / 2 - 2, 25 + 65 * phase + offset, GameContext.titleImages.getImage(1).getWidth() + 4, 33, 5, 16777215);
        if (advancing) {
            g.setColor(0xFFFFFF);
            // A white bar over the chosen row shrinks from both edges. At anim2 4 the margin is
            // 43*4/4/2 = 21, which leaves a strip 1 pixel high.
            int offset2 = 43 * anim2 / 4 / 2;
            g.fillRect(0, offset2 + 20 + 65 * phase, 240, 43 - (offset2 << 1));
        }
        g.drawImage(GameContext.uiImages.getImage(advancing ? 30 : 31), 30, 41 + 65 * phase + offset, 3);
        g.drawImage(GameContext.uiImages.getImage(advancing ? 30 : 31), 210, 41 + 65 * phase + offset, 3);
        int pos = 27;
        for (int j = 0; j < 4; j++) {
            // Band 2 of the four-band title strip is skipped, so bands 0, 1 and 3 fill the three
            // rows at y 27, 92 and 157.
            if (j == 2) j++;
            GameContext.drawRegion(
                GameContext.titleImages.getImage(1),
                (240 - GameContext.titleImages.getImage(1).getWidth()) / 2,
                pos,
                0,
                GameContext.titleImages.getImage(1).getHeight() / 4 * j,
                GameContext.titleImages.getImage(1).getWidth(),
                GameContext.titleImages.getImage(1).getHeight() / 4
            );

            pos += 65;
        }
        if (checked && game.drawPopup(160, 60, false)) {
            GameContext.drawAlert();
        }
    }

    public final void handleInput2() {
        // While the alert is up, any mapped key except the 268435455 result closes it, and the
        // menu ignores the key either way.
        if (checked) {
            if (GameContext.mapKey(DisplayHost.keyCode) != 268435455) {
                GameContext.closeAlert();
                return;
            } else {
                return;
            }
        }
        // Input waits until the current animation has finished.
        if (scrolling || advancing) return;
        
        // Mapped keys 1 to 10 jump straight to row key-1 and start the slide.
        if (GameContext.mapKey(DisplayHost.keyCode) >= 1 && GameContext.mapKey(DisplayHost.keyCode) <= 10) {
            fadeLevel = phase;
            scrolling = true;
            phase = GameContext.mapKey(DisplayHost.keyCode) - 1;
        }

        switch (GameContext.mapKey(DisplayHost.keyCode)) {
            case -6:
            case -5:
            case 53: // '5'
            case 103: // 'g'
                advancing = true;
                break;

            case -2:
            case 56: // '8'
            case 98: // 'b'
                fadeLevel = phase;
                scrolling = true;
                phase = DisplayHost.wrapNext(phase, 3, true);
                break;

            case -1:
            case 50: // '2'
            case 116: // 't'
                fadeLevel = phase;
                scrolling = true;
                phase = DisplayHost.wrapPrev(phase, 3, true);
                break;

            case -7:
                GameContext.setState(2);
                break;
        }
    }

    /**
     * Each animation lasts five calls. When advancing finishes, phase picks the next state; a
     * Dialog is created only when none exists yet, so an existing one is reused.
     */
    public final void updateTransition() {
        if (scrolling) {
            anim2++;
            if (anim2 > 4) {
                scrolling = false;
                anim2 = 0;
            }
        }
        if (advancing) {
            anim2++;
            if (anim2 > 4) {
                advancing = false;
                anim2 = 0;
                switch (phase) {
                    case 0: // '\0'
                        if (GameContext.dialog == null) {
                            GameContext.dialog = new Dialog(-1, game, 0);
                        }
                        hosting = true;
                        GameContext.setState(79);
                        return;

                    case 1: // '\001'
                        if (GameContext.dialog == null) {
                            GameContext.dialog = new Dialog(-2, game, 1);
                        }
                        hosting = false;
                        GameContext.setState(79);
                        return;

                    case 2: // '\002'
                        GameContext.setState(76);
                        return;

                    case 3: // '\003'
                        GameContext.setState(76);
                        break;
                }
            }
        }
    }

    public boolean hosting;
    boolean blinking;
    public String deviceName;
    int retries;

    public final void paintWaiting(Graphics g) {
        drawTiledBackground();
        g.drawImage(GameContext.titleImages.getImage(11), 120, 160, 3);
        // The y argument 240 places the clip band; the third argument is not read by
        // drawScrollingText.
        drawScrollingText("", 240, 210);
        if (deviceName != null) {
            // Once a device name has been set and a message is flagged, painting moves on to state
            // 111.
            if (hasMessage) {
                GameContext.setState(111);
            }
        }
        if (blinking && game.drawPopup(160, 40, false)) {
            GameContext.drawAlert();
        }
        drawBottomBanner((String) null);
    }

    /**
     * The -7 key first dismisses a showing alert, resetting subState only when closeAlert returns
     * true; with no alert it goes to state 64. handleBack behaves the same way.
     */
    public final void handleCancel() {
        switch (GameContext.mapKey(DisplayHost.keyCode)) {
            case -7:
                if (blinking) {
                    if (GameContext.closeAlert()) {
                        GameContext.subState = 0;
                    }
                    return;
                }
                GameContext.setState(64);
                break;
        }
    }

    int hintIndex;
    boolean hasMessage;

    /**
     * Moves the text 2 pixels left on each call inside a clip from x 15 to 225. Once it has fully
     * passed the left edge it restarts at 225; for example, a 100-pixel string restarts when
     * maxValue drops below -85. The full-screen clip is put back afterwards.
     */
    private void drawScrollingText(String s, int i, int j) {
        DisplayHost.graphics.setClip(15, i - 2, 210, 22);
        int offset = maxValue -= 2;
        int textWidth = DisplayHost.font.stringWidth(s);
        drawOutlinedText(s, offset, i, 20, 16777215, 0);
        if (maxValue + textWidth < 15) {
            maxValue = 225;
        }
        DisplayHost.graphics.setClip(0, 0, 240, 320);
    }

    public final void paintSearch(Graphics g) {
        drawTiledBackground();
        g.drawImage(GameContext.titleImages.getImage(0), 120, 90, 17);
        drawScrollingText("", 90 + GameContext.titleImages.getImage(0).getHeight() + 20, 210);
        drawOutlinedText("搜索服务器", 120, 15, 17, 16777215, 0);
        drawOutlinedText("搜索中", 120, 70, 17, 16777215, 0);
        // The background slides right 5 pixels for each step of bonusCount, which
        // checkBluetoothSupport advances.
        g.drawImage(background, 5 * bonusCount, 0, 20);
        if (blinking && game.drawPopup(160, 40, false)) {
            GameContext.drawAlert();
        }
        drawBottomBanner("返回");
    }

    public final void handleBack() {
        switch (GameContext.mapKey(DisplayHost.keyCode)) {
            case -7:
                if (blinking) {
                    if (GameContext.closeAlert()) {
                        GameContext.subState = 0;
                    }
                    return;
                }
                GameContext.setState(64);
                break;

        }
    }

    int maxValue;
    boolean autoRepeat;
    int pendingTurns;
    
    /**
     * Steps the search animation once per call. bonusCount wraps at 50 (5*49 = 245 > 240), and
     * each wrap adds a retry. After two full sweeps (100 calls) the not-supported message is
     * shown, and blinking stops all further steps.
     */
    public final void checkBluetoothSupport() {
        if (blinking) {
            return;
        }

        hintIndex++;
        bonusCount++;
        
        if (5 * (bonusCount - 1) > 240) {
            bonusCount = 0;
            retries++;
        }
        
        if (retries > 1 && !blinking) {
            blinking = true;
            GameContext.showMessage("您的手机不支持蓝牙对战，无法进入本模式，请您使用支持蓝牙对战的手机。");
        }
    }

    int bonusCount;

    /**
     * The -7 key closes the alert. Any other key repaints the background, popup and bottom banner
     * straight from input handling.
     */
    public final void handleConfirm() {
        switch (GameContext.mapKey(DisplayHost.keyCode)) {
            case -7:
                GameContext.closeAlert();
                break;

            default:
                drawTiledBackground();
                if (game.drawPopup(160, 60, false)) {
                    GameContext.drawAlert();
                }
                drawBottomBanner((String) null);
                break;
        }
    }

    private String footerText;

    public final void clearTexts() {
        footerText = "";
        myName = "";
        friendName = "";
    }

    int hintTimer;
    private String myName;
    private String friendName;

    /**
     * Adds the pixel widths of whichever strings are non-null to baseX; with both null it returns
     * baseX unchanged.
     */
    private static int measureWidth(int baseX, String s1, String s2) {
        if (s1 != null) {
            baseX += DisplayHost.font.stringWidth(s1);
        }
        if (s2 != null) {
            baseX += DisplayHost.font.stringWidth(s2);
        }
        return baseX;
    }

    int mapWidth;

    int indicatorY;
    int cursorX;
    int animationStep;

    boolean active;
    boolean hasParentTile;
    int passTileValue;
    int coinBalance;
    int rowIndex;
    int columnIndex;
    int rowCount;
    int columnCount;
    int frameIndex;
    int frameCount;

    Image backgroundImage;
}
