/*
 * Draws the mahjong battle screen and its dealing intro, and moves the turn from seat to seat.
 * drawDrawnTile draws the whole table through drawTable2, then adds an effect frame at the seat
 * given by MahjongTable.drawMode. drawTable2 paints, in order: the wall counter, every seat's
 * melds and its hidden or open hand, the discard pond, the local player's drawn tile, melds and
 * hand, the ready markers and a hint panel. Static state in MahjongTable and GameCanvas picks each
 * branch: phase, drawMode, dora, currentState, tallLayout and twoPlayer. drawIntro advances
 * GameCanvas.introStep once per call, dealing by raising MahjongTable.dora to 13. advanceTurn
 * rotates MahjongTable.phase.
 */
package game;

import app.host.DisplayHost;
import app.data.EncoderState;
import app.data.MahjongTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
    /**
     * Set to true at intro step -2, on the same call that shuffles the deck (or skips it in game
     * mode 2).
     */
    static boolean gameOver;
    public static boolean autoSave;

    /**
     * Per-seat records indexed 0 to 3: opCount counts melds, ops[1..opCount] holds them (ops[0] is
     * never read here), probs is painted as the open hand, and ready shows the ready marker.
     */
    public EncoderState[] slots;
    /**
     * Acts as the local player's record: its ops are drawn as the bottom-row melds, and its atEnd,
     * ready and state flags gate tile selection, hand reveals and the hint panel.
     */
    public static EncoderState assetLoader;
    /**
     * Value 2 skips the shuffle and restart in drawIntro and shows the blinking quick-exit label.
     */
    public static byte gameMode;
    public static int fadeCount = 0;

    private byte[] concealedTiles; // 当前出牌麻将

    private boolean hasBonus;
    public int layoutRow;
    private boolean loadedAssets;

    String[] labels;
    public int menuIndex;
    public static String[] labels2;

    /**
     * Per-seat code: a value of 2 shows that seat's hand face up instead of tile backs, and -1 is
     * required before the seat's ready marker is drawn.
     */
    private static byte[] blockedSlots;

    private int blinkTick2;
    public boolean myTurn;

    int charIndex;
    Image buttonImage;

    public static Image[] cardImages = new Image[3];
    /**
     * Reset to 10, 20 or 30 by advanceTurn whenever the turn comes back to seat 0.
     */
    private static int delayTicks = 10;
    /**
     * Hand index compared with MahjongTable.dora in states 32 and 87 to lift the drawn tile; reset
     * sets it to 12.
     */
    public static int selectedIndex = 0;
    int cursor2 = -1;
    boolean scrolling;
    public static GameCanvas game;
    int indicatorY, animTimer, callTile;
    int claimed, flashColor, animStep;
    boolean detailMode, busy, decided;
    public static boolean dirty;
    /**
     * Slide progress from 0 to 5 for the drawn tile; below 5 with drawMode 1 the tile is drawn
     * between the table centre and the hand.
     */
    public static int animPhase = 0;
    /**
     * Each table holds one {x, y} pair per seat 0 to 3. leftPoints places the ready marker in the
     * compact layout and rightPoints in the tall one; cellPositions is the discard-grid origin,
     * shadowPoints the draw effect, meldSlots the last-discard slot in the compact layout. In
     * two-player mode seat 0 uses row 3.
     */
    private static int[][] leftPoints = {{201, 166}, {106, 239}, {19, 166}, {106, 108}};
    private static int[][] rightPoints = {{235, 142}, {106, 315}, {0, 142}, {106, 0}};
    private static int[][] cellPositions = {{155, 118}, {80, 188}, {40, 118}, {80, 49}};
    private static int[][] shadowPoints = {{207, 117}, {110, 206}, {33, 117}, {120, 70}};
    private static int[][] meldSlots = {{164, 144}, {110, 175}, {62, 144}, {110, 122}};
    int frameNum;
    int animStep2;
    int animFrame;
    static int frameCounter;

    /**
     * One bit per hand index; in states 34, 36 and 37 the bit at position MahjongTable.dora
     * decides whether the drawn tile is lifted.
     */
    public static int selectedMask = 0;

    /**
     * Paints the full table first, so the effect frame lands on top of it.
     */
    public final void drawDrawnTile(Graphics g) {
        drawTable2(g);
        // In two-player mode seat 0 sits at the top, so its effect point is taken from row 3
        // instead of row 0.
        int x = GameCanvas.twoPlayer&&MahjongTable.drawMode==0 ? shadowPoints[3][0] : shadowPoints[MahjongTable.drawMode][0];
        int y = (GameCanvas.twoPlayer&&MahjongTable.drawMode==0) ? shadowPoints[3][1] : shadowPoints[MahjongTable.drawMode][1];
        // Frames by animFrame: 0 to 5 give frames 12, 12, 13, 13, 14, 14; 6 to 9 hold frame 6;
        // from 10 on it is 15 + (animFrame - 10) / 2, so animFrame 13 gives frame 16.
        if (animFrame > 9) {
            g.drawImage(GameCanvas.effectSheet.frame(15 + (animFrame - 10) / 2), x, y, 3);
        } else if (animFrame > 5) {
            g.drawImage(GameCanvas.effectSheet.frame(6), x, y, 3);
        } else {
            g.drawImage(GameCanvas.effectSheet.frame(12 + animFrame / 2), x, y, 3);
        }
    }

    /**
     * Paints one complete battle frame and resets autoSave; later layers overdraw earlier ones, so
     * the order of the sections matters.
     */
    public final void drawTable2(Graphics g) {
        drawTable(g);
        // The two-player wall holds 72 tiles; for example, deckPos 30 leaves 42.
        int remain = (GameCanvas.twoPlayer ? 72 : MahjongTable.TILE_COUNT) - MahjongTable.deckPos;
        if (GameCanvas.tallLayout) {
            // A 50 px panel centred on the 240 px screen, so panelX is 95.
            int panelX = (240 - 50) >> 1;
            int panelY = 149;
            int panelW = 50;
            int panelH = 21;
            DisplayHost.graphics.setColor(0);
            DisplayHost.graphics.drawRect(panelX, panelY, panelW, panelH);
            DisplayHost.graphics.fillRect(panelX + 2, panelY + 2, panelW - 3, panelH - 3);
            // Moves the icon and the digits 5 px right when fewer than 100 tiles remain.
            int iconShift = remain < 100 ? 5 : 0;
            g.drawImage(GameCanvas.hudSheet.frame(6), (panelX + 2) + iconShift, panelY + 2, Graphics.TOP | Graphics.LEFT);
            // The digit strip in frame 2 is split into ten equal cells; the cell width, the strip
            // height and the width minus one are passed through.
            drawNumber(GameCanvas.hudSheet.frame(2), remain, (panelX + 16) + iconShift, panelY + 3,
                    GameCanvas.hudSheet.frame(2).getWidth() / 10, GameCanvas.hudSheet.frame(2).getHeight(),
                    (GameCanvas.hudSheet.frame(2).getWidth() / 10) - 1);
        } else {
            g.drawImage(GameCanvas.hudSheet.frame(6), 0, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(GameCanvas.hudSheet.frame(2), remain, 14, 1, GameCanvas.hudSheet.frame(2).getWidth() / 10,
                    GameCanvas.hudSheet.frame(2).getHeight(), (GameCanvas.hudSheet.frame(2).getWidth() / 10) - 1);
        }
        // In two-player mode seat 0 is the opponent at the top, drawn like seat 3 in the
        // four-player layout.
        if (GameCanvas.twoPlayer) {
            for (int i = 0; i < slots[0].opCount; i++) {
                if (GameCanvas.tallLayout) {
                    setScreen((byte) (0x10), false);
                    // Each meld takes three tile widths, so meld i starts at 2 + i * 3 *
                    // tileSpacing.
                    MahjongTable.paintMeldRow(slots[0].ops[i + 1], 2 + i * MahjongTable.tileSpacing * 3, 7);
                } else {
                    for (int j = 0; j < 3; j++) {
                        g.drawImage(GameCanvas.wallSheet.frame(24), 85 + (i) * 6 * 3 + j * 6, 114, Graphics.TOP | Graphics.LEFT);
                    }
                    // Bits 8 to 11 of a meld code equal to 0x3 or 0xb add one more back, 2 px
                    // higher, over the middle of the three (x offset 6).
                    switch (slots[0].ops[i + 1] & (0x0f00)) {
                        case 0x300:
                        case 0xb00:
                            g.drawImage(GameCanvas.wallSheet.frame(24), 85 + (i) * 6 * 3 + (2) * 3, 110 + 2, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
            }
        } else {
            for (int i = 0; i < slots[0].opCount; i++) {
                if (GameCanvas.tallLayout) {
                    setScreen((byte) (0x04), false);
                    MahjongTable.paintMeldColumn(slots[0].ops[i + 1], 206, 40 + i * MahjongTable.tileSpacing * 3 - 3, false);
                } else {
                    // In the compact layout the right-hand seat's melds are drawn only while its
                    // hand is hidden; each meld steps 16 px right and 17 px down.
                    if (blockedSlots[0] != 2 && GameCanvas.currentState != 43 && !assetLoader.ready) {
                        switch (slots[0].ops[i + 1] & (0x0f00)) {
                            case 0x300:
                            case 0xb00:
                                // Meld codes 0x300 and 0xb00 use wall frame 1; all others use
                                // frame 3.
                                g.drawImage(GameCanvas.wallSheet.frame(1), 170 + i * 16 - 4, 120 + i * 17, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                g.drawImage(GameCanvas.wallSheet.frame(3), 170 + i * 16 - 4, 120 + i * 17, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                }

            }
        }
        if (!GameCanvas.twoPlayer) {
            // Seat 2 is the left column and mirrors seat 0: the column is flipped in the tall
            // layout, and in the compact one x moves 16 px left per meld.
            for (int i = 0; i < slots[2].opCount; i++) {
                if (GameCanvas.tallLayout) {
                    setScreen((byte) (0x04), false);
                    MahjongTable.paintMeldColumn(slots[2].ops[i + 1], 7, 40 + i * MahjongTable.tileSpacing * 3 - 3, true);
                } else {
                    if (blockedSlots[2] != 2 && GameCanvas.currentState != 43 && !assetLoader.ready) {
                        switch (slots[2].ops[i + 1] & (0x0f00)) {
                            case 0x300:
                            case 0xb00:
                                DisplayHost.paintImage(GameCanvas.wallSheet.frame(1), 56 - i * 16 - 4, 118 + i * 17, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                DisplayHost.paintImage(GameCanvas.wallSheet.frame(3), 56 - i * 16 - 4, 118 + i * 17, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                }

            }
        }

        if (!GameCanvas.twoPlayer) {
            // Seat 3 is the top row, at the same positions seat 0 uses in two-player mode.
            for (int i = 0; i < slots[3].opCount; i++) {
                if (GameCanvas.tallLayout) {
                    setScreen((byte) (0x10), false);
                    MahjongTable.paintMeldRow(slots[3].ops[i + 1], 2 + i * MahjongTable.tileSpacing * 3, 7);
                } else {
                    for (int j = 0; j < 3; j++) {
                        g.drawImage(GameCanvas.wallSheet.frame(24), 85 + (i) * 6 * 3 + j * 6, 114, Graphics.TOP | Graphics.LEFT);
                    }
                    switch (slots[3].ops[i + 1] & (0x0f00)) {
                        case 0x300:
                        case 0xb00:
                            g.drawImage(GameCanvas.wallSheet.frame(24), 85 + (i) * 6 * 3 + (2) * 3, 110 + 2, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
            }
        }

        // Hidden hands draw backs from index opCount * 3 up to 12, so 2 melds leave 7 backs
        // (indices 6 to 12).
        if (GameCanvas.twoPlayer) {
            if (GameCanvas.tallLayout) {
                if (blockedSlots[0] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !assetLoader.ready) {
                    for (int i = slots[0].opCount * 3; i < 13; i++) {
                        g.drawImage(GameCanvas.wallSheet.frame(8), 7 + i * GameCanvas.wallSheet.frame(8).getWidth(), 7, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    setScreen((byte) (0x04), false);
                    MahjongTable.paintHandRow(g, slots[0].probs, 3 + slots[0].opCount * 3 * MahjongTable.tileSpacing, 7);
                }
            } else {
                for (int i = slots[0].opCount * 3; i < 13; i++) {
                    // Frame 23 is used while the hand is hidden and frame 24 once it is revealed;
                    // revealed backs sit 3 px lower.
                    g.drawImage(GameCanvas.wallSheet.frame(blockedSlots[0] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !assetLoader.ready ? 23 : 24), 85 + i * 6, 110 + (blockedSlots[0] != 2 && GameCanvas.currentState != 43 && !assetLoader.ready ? 0 : 3), Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            if (blockedSlots[0] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !assetLoader.ready) {
                if (GameCanvas.tallLayout) {
                    for (int i = slots[0].opCount * 3; i < 13; i++) {
                        DisplayHost.paintImage(GameCanvas.wallSheet.frame(0), (240 - GameCanvas.wallSheet.lastFrame.getWidth()) - 6, 40 + i * GameCanvas.wallSheet.frame(0).getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = slots[0].opCount * 3; i < 13; i++) {
                        // Backs run diagonally 5 px per tile and change image by band: indices 0-3
                        // use frame 4, 4-8 frame 5, 9-12 frame 6.
                        DisplayHost.paintImage(GameCanvas.wallSheet.frame(4 + (i > 8 ? 2 : (i > 3 ? 1 : 0))), 170 + i * 5, 118 + i * 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                if (GameCanvas.tallLayout) {
                    setScreen((byte) (0x04), false);
                    MahjongTable.paintHandColumn(slots[0].probs, 206, 40 + slots[0].opCount * 3 * MahjongTable.tileSpacing, false);
                } else {
                    g.drawImage(GameCanvas.wallSheet.frame(2), 170, 118, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        if (!GameCanvas.twoPlayer) {
            if (blockedSlots[2] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !assetLoader.ready) {
                if (GameCanvas.tallLayout) {
                    for (int i = slots[2].opCount * 3; i < 13; i++) {
                        g.drawImage(GameCanvas.wallSheet.frame(0), 7, 40 + i * GameCanvas.wallSheet.frame(0).getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = slots[2].opCount * 3; i < 13; i++) {
                        g.drawImage(GameCanvas.wallSheet.frame(4 + (i > 8 ? 2 : (i > 3 ? 1 : 0))), 56 - i * 5, 118 + i * 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                if (GameCanvas.tallLayout) {
                    setScreen((byte) (0x04), false);
                    MahjongTable.paintHandColumn(slots[2].probs, 7, 40 + slots[2].opCount * 3 * MahjongTable.tileSpacing, true);
                } else {
                    DisplayHost.paintImage(GameCanvas.wallSheet.frame(2), 0, 118, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (GameCanvas.tallLayout) {
                if (blockedSlots[3] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !assetLoader.ready) {
                    for (int i = slots[3].opCount * 3; i < 13; i++) {
                        g.drawImage(GameCanvas.wallSheet.frame(8), 7 + i * GameCanvas.wallSheet.frame(8).getWidth(), 7, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    setScreen((byte) (0x04), false);
                    MahjongTable.paintHandRow(g, slots[3].probs, 3 + slots[3].opCount * 3 * MahjongTable.tileSpacing, 7);
                }
            } else {
                for (int i = slots[3].opCount * 3; i < 13; i++) {
                    g.drawImage(GameCanvas.wallSheet.frame(blockedSlots[3] != 2 && GameCanvas.currentState != 43 && !assetLoader.ready ? 23 : 24), 85 + i * 6, 110 + (blockedSlots[0] != 2 && GameCanvas.currentState != 43 && !assetLoader.ready ? 0 : 3), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Discard pond in the tall layout, drawn in two passes: every discard first, then each
        // seat's newest one again, marked.
        if (GameCanvas.tallLayout) {
            setScreen((byte) 0x0e, false);
            int tileW = MahjongTable.tileSpacing;
            int tileH = MahjongTable.sheetH;

            int[] columnPos = new int[4];
            int[] lastCol = new int[4];

            for (int i = 0; i < columnPos.length; i++) {
                lastCol[i] = -1;
                columnPos[i] = -1;
            }

            // The low nibble of deckAux gives the seat of each of the first MahjongTable.seat
            // discards; columnPos counts that seat's tiles and lastCol keeps its newest index.
            for (int i = 0; i < MahjongTable.seat; i++) {
                int d = MahjongTable.deckAux[i] & 0xF;
                columnPos[d]++;
                lastCol[d] = i;
                if (GameCanvas.twoPlayer && d == 0) {

                    MahjongTable.paintTile(MahjongTable.deckMeta[i], cellPositions[3][0] + (columnPos[d] % 8) * MahjongTable.tileSpacing, cellPositions[3][1] + (columnPos[d] / 8) * MahjongTable.sheetH);
                } else {
                    // Even seats wrap every 5 tiles and odd seats every 8, so seat 0's seventh
                    // discard (columnPos 6) sits one tile right and one row down.
                    if (d % 2 == 0) {
                        MahjongTable.paintTile(MahjongTable.deckMeta[i], cellPositions[d][0] + (columnPos[d] % 5) * MahjongTable.tileSpacing, cellPositions[d][1] + (columnPos[d] / 5) * MahjongTable.sheetH);
                    } else {
                        MahjongTable.paintTile(MahjongTable.deckMeta[i], cellPositions[d][0] + (columnPos[d] % 8) * MahjongTable.tileSpacing, cellPositions[d][1] + (columnPos[d] / 8) * MahjongTable.sheetH);
                    }
                }
            }
            // After the first pass, columnPos holds each seat's last cell, so the marked tile
            // covers exactly its own plain copy.
            setScreen((byte) 0x0f, true);
            for (int i = 0; i < lastCol.length; i++) {
                // During state 34 the marker is skipped for the seat in drawMode.
                if (lastCol[i] != -1 && (GameCanvas.currentState != 34 || MahjongTable.drawMode != i)) {
                    if (GameCanvas.twoPlayer && i == 0) {
                        MahjongTable.paintTileMarked(MahjongTable.deckMeta[lastCol[i]], cellPositions[3][0] + (columnPos[i] % 8) * tileW, cellPositions[3][1] + (columnPos[i] / 8) * tileH);
                    } else {
                        if (i % 2 == 0) {
                            MahjongTable.paintTileMarked(MahjongTable.deckMeta[lastCol[i]], cellPositions[i][0] + (columnPos[i] % 5) * tileW, cellPositions[i][1] + (columnPos[i] / 5) * tileH);
                        } else {
                            MahjongTable.paintTileMarked(MahjongTable.deckMeta[lastCol[i]], cellPositions[i][0] + (columnPos[i] % 8) * tileW, cellPositions[i][1] + (columnPos[i] / 8) * tileH);
                        }
                    }
                }
            }
        } else {
            // Compact layout: concealedTiles keeps one tile per seat, where 0 means the slot is
            // empty.
            if (GameCanvas.twoPlayer) {
                setScreen((byte) (0x0b), true);
                if (concealedTiles[0] != 0x00 && (GameCanvas.currentState != 34 || MahjongTable.drawMode != 0)) {
                    MahjongTable.paintTile(concealedTiles[0], meldSlots[3][0], meldSlots[3][1]);
                }
            } else {
                setScreen((byte) (0x0d), true);
                if (concealedTiles[0] != 0x00 && (GameCanvas.currentState != 34 || MahjongTable.drawMode != 0)) {
                    MahjongTable.paintTile(concealedTiles[0], meldSlots[0][0], meldSlots[0][1]);
                }
            }
            setScreen((byte) (0x0b), true);
            // Seat 1's slot is drawn only while hasBonus is set.
            if (concealedTiles[1] != (byte) 0x00 && hasBonus) {
                MahjongTable.paintTile(concealedTiles[1], meldSlots[1][0], meldSlots[1][1]);
            }
            if (!GameCanvas.twoPlayer) {
                setScreen((byte) (0x09), true);
                if (concealedTiles[2] != 0x00 && (GameCanvas.currentState != 34 || MahjongTable.drawMode != 2)) {
                    MahjongTable.paintTile(concealedTiles[2], meldSlots[2][0], meldSlots[2][1]);
                }
                setScreen((byte) (0x0b), true);
                if (concealedTiles[3] != 0x00 && (GameCanvas.currentState != 34 || MahjongTable.drawMode != 3)) {
                    MahjongTable.paintTile(concealedTiles[3], meldSlots[3][0], meldSlots[3][1]);
                }
            }
        }

        // Cleared on every frame; set again below only when a lifted drawn tile is shown in a
        // state that allows it.
        autoSave = false;
        // the drawn tile is still sliding into the hand
        boolean detachedFlag = animPhase < 5 && MahjongTable.drawMode == 1 && dirty && MahjongTable.currentTile > 0;

        // When the tile is not sliding, it is drawn at x 220 on the hand baseline, raised 5 px
        // when selected.
        if (!detachedFlag && dirty && MahjongTable.currentTile > 0) {
            boolean selected = false;
            boolean canSave = false;
            if (!assetLoader.atEnd) {

                // The lift rule depends on the state: 34, 36 and 37 read the selectedMask bit, 32
                // needs an index match while drawMode is 1, 87 needs an index match only; no state
                // lifts it once assetLoader.atEnd is set.
                switch (GameCanvas.currentState) {
                    case 34:
                    case 36:
                    case 37:
                        canSave = true;
                        selected = ((selectedMask >> MahjongTable.dora) & 1) == 1;
                        break;
                    case 32:
                        selected = (selectedIndex == MahjongTable.dora) && MahjongTable.drawMode == 1;
                        break;
                    case 87:
                        canSave = true;
                        selected = (selectedIndex == MahjongTable.dora);
                        break;
                }
            }
            setScreen((byte) 0x07, selected);
            // The baseline is y 283 in the tall layout and 205 in the compact one, and the whole
            // bottom row shares it.
            MahjongTable.paintTile(MahjongTable.currentTile, 220, (GameCanvas.tallLayout ? 283 : 205) + ((selected ? -5 : 0)));
            drawHandOverlay(220 + MahjongTable.sheetW / 2, (GameCanvas.tallLayout ? 283 : 205) + ((selected ? -5 : 0)) + MahjongTable.sheetH / 2);
            if (canSave && selected) {
                autoSave = true;
            }
        }
        setScreen((byte) (0x09), false);
        int Xoffset = 0;
        // The local melds are drawn left to right and Xoffset sums their widths, so the hand
        // starts after them; two melds in the compact layout give 2 * (3 * tileSpacing + 2).
        for (int i = 1; i <= assetLoader.opCount; i++) {
            if (GameCanvas.tallLayout) {
                setScreen((byte) 0x10, true);
            } else {
                setScreen((byte) (0x09), false);
            }
            int step = MahjongTable.tileSpacing * 3 + ((GameCanvas.tallLayout ? 0 : 2));
            MahjongTable.paintMeldRow(assetLoader.ops[i], (i - 1) * step, (GameCanvas.tallLayout ? 283 : 205) + (GameCanvas.tallLayout ? 4 : 8));
            Xoffset += step;
        }

        // In drawIntro, MahjongTable.dora counts the dealt tiles up to 13.
        MahjongTable.paintHand(MahjongTable.handTiles, MahjongTable.dora, Xoffset, GameCanvas.tallLayout ? 283 : 205, 5);
        if (detachedFlag) {
            setScreen((byte) (0x04), false);
            // The slide goes straight from (120, 160) to (220, baseline) in fifths; animPhase 2 in
            // the compact layout gives x 160, y 178.
            MahjongTable.paintTile(MahjongTable.currentTile, 120 + 100 * animPhase / 5, 160 + ((GameCanvas.tallLayout ? 283 : 205) - 160) * animPhase / 5);
            drawHandOverlay(120 + 100 * animPhase / 5 - 20, 160 + ((GameCanvas.tallLayout ? 283 : 205) - 160) * animPhase / 5 + MahjongTable.sheetH / 2);
        }
        drawHandTiles();
        drawMarkers();

        // Only seats 0 and 1 exist in two-player mode; a marker needs the ready flag and
        // blockedSlots -1.
        for (int i = 0; i < (GameCanvas.twoPlayer ? 2 : 4); i++) {
            if (slots[i].ready && blockedSlots[i] == -1) {
                switch (i) {
                    case 0:
                        if (GameCanvas.tallLayout) {
                            if (GameCanvas.twoPlayer) {
                                g.drawImage(GameCanvas.effectSheet.frame(30), rightPoints[3][0], rightPoints[3][1], Graphics.TOP | Graphics.LEFT);
                            } else {
                                DisplayHost.paintTransformed(GameCanvas.effectSheet.frame(30), rightPoints[i][0], rightPoints[i][1], 5);
                            }
                        } else {
                            if (GameCanvas.twoPlayer) {
                                g.drawImage(GameCanvas.effectSheet.frame(30), leftPoints[3][0], leftPoints[3][1], Graphics.TOP | Graphics.LEFT);
                            } else {
                                DisplayHost.paintImage(GameCanvas.effectSheet.frame(31), leftPoints[i][0], leftPoints[i][1], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    case 1:
                    case 3:
                        if (GameCanvas.tallLayout) {
                            g.drawImage(GameCanvas.effectSheet.frame(30), rightPoints[i][0], rightPoints[i][1], Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(GameCanvas.effectSheet.frame(30), leftPoints[i][0], leftPoints[i][1], Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        if (GameCanvas.tallLayout) {
                            DisplayHost.paintTransformed(GameCanvas.effectSheet.frame(30), rightPoints[i][0], rightPoints[i][1], 5);
                        } else {
                            g.drawImage(GameCanvas.effectSheet.frame(31), leftPoints[i][0], leftPoints[i][1], Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                }
            }
        }
        // The panel width is 19 px per character: 7 characters give 133 px starting at x 53, with
        // pulses at x 13 and x 198.
        if (assetLoader.state == -1 && !assetLoader.ready && loadedAssets) {
            String hint = "请打出麻将听牌";
            drawPanel(0, (240 - hint.length() * 19) / 2, 142, hint.length() * 19, 36, 5, 0xffffff);
            drawPulseA((240 - hint.length() * 19) / 2 - 40, 151);
            drawPulseB((240 + hint.length() * 19) / 2 + 12, 151);
            drawText(hint, 120, 151, 1 | 16, 0xffffff);
        }


    }

    /**
     * Moves to the next seat only when discardCount is neither the current phase nor -1.
     */
    public static void advanceTurn() {
        if (MahjongTable.discardCount != MahjongTable.phase && MahjongTable.discardCount != -1) {
            if (GameCanvas.twoPlayer) {
                // Two players alternate between 0 and 1.
                MahjongTable.phase = (++MahjongTable.phase) % 2;

            } else {
                // Adding 3 mod 4 steps backwards: 0 goes to 3, then 2, then 1.
                MahjongTable.phase = (MahjongTable.phase + 3) & 3;
            }

            if (MahjongTable.phase == 0) {
                // On the local seat's turn, picks 10, 20 or 30 ticks.
                delayTicks = DisplayHost.randomBetween(1, 3) * 10;
            }
        }
    }

    public final void resetLayout() {
        // Has no work of its own; delegates to tickActions.
        tickActions();
    }

    /**
     * Steps -2, -1 and 1 to 3 return early without drawing, so those calls only shuffle, restart
     * or arrange the hand.
     */
    public final void drawIntro(Graphics g) {
        switch (GameCanvas.introStep) {
            case -2:
                if (gameMode != 2) {
                    MahjongTable.shuffleDeck();
                }
                GameCanvas.introStep++;
                gameOver = true;
                return;
            case -1:
                if (gameMode != 2) {
                    restartGame();
                }
                GameCanvas.introStep++;
                return;
            case 0:
                // Deals one more tile per call; at 13 the intro moves on.
                MahjongTable.dora++;
                if (MahjongTable.dora == 13) {
                    GameCanvas.introStep++;
                }

                break;
            case 1:
            case 2:
            case 3:
                // Steps 1, 2 and 3 each arrange slots[1].probs once, three runs in total.
                MahjongTable.arrangeTiles(slots[1].probs);
                GameCanvas.introStep++;
                return;
            case 20: {
                // Step 20 is the only step that asks to leave the intro, for state 32.
                GameCanvas.requestState(32);
                GameCanvas.introStep++;
                break;
            }
            default: {
                GameCanvas.introStep++;
            }
        }

        // Each seat's count starts at the number of dealt tiles; only entry 1 is read below, for
        // the local hand.
        int[] visibleCounts = new int[4];
        for (int i = 0; i < 4; i++) {
            int amount = MahjongTable.dora;
            visibleCounts[i] = amount;
            int m = i - MahjongTable.phase;
            if (0 > (m & 3)) {
                if (++visibleCounts[i] > 13) {
                    visibleCounts[i] = 13;
                }
            }
        }
        drawTable(g);


        // Opponents show one back per dealt tile, using the same positions as hidden hands in
        // drawTable2.
        for (int i = 0; i < MahjongTable.dora; i++) {
            if (GameCanvas.twoPlayer) {
                if (GameCanvas.tallLayout) {
                    g.drawImage(GameCanvas.wallSheet.frame(8), 7 + i * GameCanvas.wallSheet.frame(8).getWidth(), 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(GameCanvas.wallSheet.frame(23), 85 + i * 6, 110, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (GameCanvas.tallLayout) {
                    // The next line reads wallSheet.lastFrame, so frame 0 is requested first.
                    GameCanvas.wallSheet.frame(0);
                    DisplayHost.paintImage(GameCanvas.wallSheet.lastFrame, 240 - GameCanvas.wallSheet.lastFrame.getWidth() - 6, 40 + i * GameCanvas.wallSheet.lastFrame.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    DisplayHost.paintImage(GameCanvas.wallSheet.frame((i > 8 ? 2 : (i > 3 ? 1 : 0))+4), 170 + i * 5, 118 + i * 5, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        setScreen((byte) (0x04), false);
        MahjongTable.paintHand(MahjongTable.handTiles, visibleCounts[1], 0, GameCanvas.tallLayout ? 283 : 205, 5);
        if (!GameCanvas.twoPlayer) {
            for (int i = 0; i < MahjongTable.dora; i++) {
                if (GameCanvas.tallLayout) {
                    g.drawImage(GameCanvas.wallSheet.frame(0), 7, 40 + i * GameCanvas.wallSheet.frame(0).getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(GameCanvas.wallSheet.frame(4 + (i > 8 ? 2 : (i > 3 ? 1 : 0))), 56 - i * 5, 118 + i * 5, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int i = 0; i < MahjongTable.dora; i++) {
                if (GameCanvas.tallLayout) {
                    g.drawImage(GameCanvas.wallSheet.frame(8), 7 + i * GameCanvas.wallSheet.frame(8).getWidth(), 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(GameCanvas.wallSheet.frame(23), 85 + i * 6, 110, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        drawBlink(g);
        drawHandTiles();
        // Up to step 0 the prompt blinks, shown 2 calls and hidden 2.
        if (GameCanvas.introStep <= 0) {
            if ((blinkTick2 / 2) % 2 == 0) {
                g.drawImage(GameCanvas.hudSheet.frame(0), 0, 320 - GameCanvas.hudSheet.lastFrame.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Later steps draw a derived frame whose last argument falls by 20 per step, from 380
            // at step 1 to 0 at step 20.
            g.drawImage(GameCanvas.hudSheet.derivedFrame(0, (byte) -1, (20 - GameCanvas.introStep) * 20), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((blinkTick2 / 2) % 2 == 0 && gameMode == 2) {
            drawOutlinedText("快速退出", 240, 320, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0x00);
        }
        blinkTick2++;
    }

    /**
     * Clears the dealt count and cursor2 and puts the selection on index 12 before a new deal.
     */
    public final void reset() {

        MahjongTable.dora = 0;
        selectedIndex = 12;
        cursor2 = -1;

    }


}
