/*
 * Runs several timed phases of a battle table screen: picking and swapping a hand tile, a rolling
 * tile draw, a spinning wheel that assigns one of seven effects to a seat, and a hand view with an
 * action bar and key paging. Each phase has a tick method (swapSelectedCard, rollDice,
 * updateResult, updateTimers) that advances a frame counter such as endY, flyurn, showResult or
 * bonusMultiplier, and a paint method that reads the same counter to place tiles and icons. Tick
 * methods end their phase by handing a state number to GameCanvas.requestState. Much of the state
 * is shared through static MahjongTable fields (handTiles, currentTile, deckMeta, dora) and
 * through statics here such as selectedIndex and dirty, so a phase's tick and paint must work on
 * the same table data.
 */
package game;

import app.host.DisplayHost;
import app.host.SoundPlayer;
import app.data.EncoderState;
import app.data.MahjongTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
    public static GameCanvas game;
    public EncoderState[] slots;
    private int[] cardIds;
    /**
     * Its probs array holds one bitset entry per tile row, edited during a swap. Its opCount
     * shortens the scanned hand by three slots per count.
     */
    public static EncoderState assetLoader;
    /**
     * Index into MahjongTable.handTiles. When it equals MahjongTable.dora it stands for the
     * separately held MahjongTable.currentTile instead of a hand slot.
     */
    public static int selectedIndex = 0;
    int layoutRow;
    int layoutCol;
    int gridSize;
    boolean scrolling;
    static int confLevel;
    public static Image[] cardImages = new Image[3];
    int cropStep;
    int charIndex;
    boolean cardFlicker;
    boolean busy;
    public static byte gameMode;
    public int currentScene;
    final String[] descriptions;
    boolean callTarget;
    int chiButtons;
    private int unlockedMask;
    public boolean ended;
    int chiOptions;
    public int flags;
    private int pickedCard;
    public boolean finished;
    public static boolean dirty;
    int flashColor;
    boolean active4;
    private boolean confirming;

    /**
     * Short-screen spot where the picked tile is drawn, indexed by drawMode 0 to 3. Entry 3 is
     * always used in two-player mode.
     */
    private static int[][] meldSlots = {
            {10 + 154, 4 + 140},
            {10 + 100, 8 + 167},
            {10 + 52, 4 + 140},
            {10 + 100, 7 + 115}};
    /**
     * Tall-screen origins of each seat's tile grid. paintHand offsets tiles from these by
     * tileSpacing per column and sheetH per row.
     */
    private static int[][] cellPositions = {
            {155, 118},
            {80, 188},
            {40, 118},
            {80, 49}};

    private byte[] concealedTiles;
    Image arrowImage;
    int actionType;
    int maxPon;
    boolean animActive;
    int choiceLimit;
    private int flyX;
    private int flyY;
    private int chosen;
    private boolean introPlayed;
    int endY;
    int blinkFrame;
    Image banner;
    static int animSpeed;
    int enabledMask;
    private int diceA;
    private int diceB;
    int flyurn;
    int goalY;
    int showResult;
    boolean arrived;
    private int bonusMultiplier;
    int dayNumber;
    private String playerName;
    private String lastMenuKey;
    int coinsEarned;
    int coinsSpent;
    int coin_circle;
    boolean phaseHint;
    int blinkTimer;
    boolean active2;
    public int[] counterA;
    public int cardCount;
    public int cursor;
    private int lastInput;
    public boolean active3;
    /**
     * One entry per seat; -1 marks a seat the wheel may still target. updateResult stores the
     * chosen effect index here.
     */
    private static byte[] blockedSlots;
    /**
     * Per-seat turn count, written together with blockedSlots from blinkPeriod.
     */
    private static byte[] mapData;
    private static byte winMask;
    /**
     * Row 1 is empty, so seat 1 must never index it. The seat search in updateResult skips 1, and
     * two-player mode uses row 3.
     */
    private static int[][] normalPos = {{218, 135}, new int[0], {18, 135}, {119, 96}};
    private static int[][] dimPos = {{218, 90}, new int[0], {22, 90}, {120, 40}};
    static boolean bgmOn;
    private static byte playerDir;
    private static int lastCommand;
    private static int pm;
    /**
     * Baseline angles, compared with angles2 to count how many full turns the wheel has made since
     * it started.
     */
    private static int[] angles;
    /**
     * Current angle in degrees of each of the seven wheel icons. paintResult advances these by
     * maxTurns per frame.
     */
    private int[] angles2;
    // angular step of the effect wheel, reduced while it settles
    private static int maxTurns = 21;
    private int lastHit;
    private boolean ready2;
    private int blinkTimer2;
    private int blinkPeriod;
    private boolean spinStopped;
    private boolean dirtyCache;
    private boolean autoRepeat;
    private int pendingTurns;
    boolean dirtyFlag;
    int autoDraw;
    int autoDone;
    boolean blinking;
    String[] hintInfo;
    public int hintScroll;
    public boolean menuOpen;

    /**
     * Advances the swap animation one frame. Once endY passes 18, it exchanges the selected tile
     * with deckMeta[chosen], updates the row bitsets and repacks the hand. It then finds the
     * incoming tile again, re-analyses the hand and requests the next state. paintSwap uses the
     * same endY: frames below 9 move the outgoing tile, later frames move the incoming one.
     */
    public final void swapSelectedCard(){
        tickActions();
        endY++;
        if(endY>18){
            byte swapped;
            // The dora index doubles as the slot of currentTile, so that swap only touches
            // currentTile and leaves the bitsets alone.
            if (selectedIndex == MahjongTable.dora) {
                swapped = MahjongTable.currentTile;
                MahjongTable.currentTile = MahjongTable.deckMeta[chosen];
            } else {
                swapped = MahjongTable.handTiles[selectedIndex];
                MahjongTable.handTiles[selectedIndex] = MahjongTable.deckMeta[chosen];
            }
            // The outgoing tile takes the place of the incoming one in deckMeta, so no tile is
            // lost or duplicated.
            MahjongTable.deckMeta[chosen] = swapped;
            // Recorded before packHandTiles may rebuild the hand order, so the loop below can
            // locate the incoming tile and keep it selected.
            byte inhand = MahjongTable.handTiles[selectedIndex];
            if (selectedIndex != MahjongTable.dora) {
                // A tile byte packs its row in the high nibble and its column in the low nibble;
                // for example 0x25 gives row 2, column 5.
                MahjongTable.tileRow = MahjongTable.handTiles[selectedIndex] >> 4;
                MahjongTable.tileCol = MahjongTable.handTiles[selectedIndex] & 0xF;

                // Both affected rows of assetLoader.probs are updated before packHandTiles reads
                // that array: first the row of the tile going back to deckMeta, then the row of
                // the incoming hand tile.
                assetLoader.probs[MahjongTable.deckMeta[chosen] >> 4] = MahjongTable.setTileBit(
                        assetLoader.probs[MahjongTable.deckMeta[chosen] >> 4], MahjongTable.deckMeta[chosen]);

                assetLoader.probs[MahjongTable.tileRow] = MahjongTable.addTileBit(
                        assetLoader.probs[MahjongTable.tileRow], MahjongTable.handTiles[selectedIndex]);
                MahjongTable.packHandTiles(assetLoader.probs);
            }
            MahjongTable.tileRow = MahjongTable.currentTile >> 4;
            MahjongTable.tileCol = MahjongTable.currentTile & 0xF;
            // The scanned hand length drops by three per opCount. For example, opCount 2 scans
            // slots 0 to 7. If the tile is not found, selectedIndex is left unchanged.
            for (int i = 0; i < 14 - (assetLoader.opCount * 3); i++) {
                if (inhand == MahjongTable.handTiles[i]) {
                    selectedIndex = i;
                    break;
                }
            }

            dirty = true;
            active4 = true;
            
            // Analyses seat drawMode's bitsets against currentTile. A non-zero resultMode records
            // currentTile as pickedCard and sets flags to 8.
            MahjongTable.analyzeHand(slots[MahjongTable.drawMode].probs, MahjongTable.currentTile, 31);
            if(MahjongTable.resultMode!=0){
                confirming = false;
                flags = 8;
                pickedCard = MahjongTable.currentTile;
                // tryApplyHint runs on every path. State 32 is requested only when resultMode is
                // 0, no hint is used and tryApplyHint returns false; every other path requests 34.
                if(shouldUseHint() ) {
                    tryApplyHint();
                    GameCanvas.requestState(34);
                }
                else {
                    if ( tryApplyHint() ) {
                        GameCanvas.requestState(34);
                    }else {
                        GameCanvas.requestState(34);
                    }
                }
                
            }else{
                if(shouldUseHint() ) {
                    tryApplyHint();
                    GameCanvas.requestState(34);
                }
                else {
                    if (tryApplyHint() ) {
                        GameCanvas.requestState(34);
                        
                    }else {
                        GameCanvas.requestState(32);
                    }
                }
               
            }
        }
    }

    /**
     * Draws the flying tile between the pointer spot (flyX, flyY) and the screen centre. Below
     * frame 9 the offset is endY/36 of the distance, e.g. mx 20 and endY 6 give 20 + 100*6/18/2 =
     * 36. From frame 9 on the offset is 9/endY of the distance: x reaches 120 at frame 9 and sits
     * halfway at frame 18.
     */
    public final void paintSwap(Graphics g){
        drawTable2(g);
        // flyX and flyY come from the last paintSwapPrompt call, so the prompt must have been
        // painted before this phase starts.
        int mx = flyX - MahjongTable.tileSpacing;
        int my = flyY + 10;
        if(endY<9){
            setScreen((byte) 4, true);
            MahjongTable.drawTileHighlighted(
                selectedIndex == MahjongTable.dora ? MahjongTable.currentTile : MahjongTable.handTiles[selectedIndex],
                mx+ ((120-mx)*endY)/18/2,
                my+ ((160-my)*endY)/18/2
            );
        }else{
            // On frame 9 only, if introPlayed is set, the outgoing tile is stored in
            // concealedTiles[1].
            if(endY==9&&introPlayed){
                concealedTiles[1]=(byte)(selectedIndex == MahjongTable.dora ? MahjongTable.currentTile : MahjongTable.handTiles[selectedIndex]);
            }
            setScreen((byte) 4, true);
            MahjongTable.drawTileHighlighted(MahjongTable.deckMeta[chosen],
                mx+((120-mx)*18/2)/endY,
                my+ ((160-my)*18/2)/endY
            );
        }
    }

    /**
     * Handles one key during tile selection. The confirm group requests state 89. The left and
     * right groups move selectedIndex with wrapping. Key -7 requests state 88. The wrap range is
     * dora plus one when currentTile is positive, so the currentTile slot can be reached only
     * while a tile is held. Sound failures are swallowed so the state change still happens.
     */
    public static void handleSwapKey(){
        switch(GameCanvas.identity(DisplayHost.keyCode)){
            case -5:
            case 50:
            case 53:
            case 103:
            case 116:
                try {
                    DisplayHost.playSound(new SoundPlayer("ok"), false);
                } catch (Exception e) {
                }
                // Confirming the currentTile slot clears dirty, which a finished hand-slot swap
                // sets again.
                if(selectedIndex==MahjongTable.dora){
                    dirty=false;
                }
                GameCanvas.requestState(89);
                break;
            case -4:
            case 54:
            case 104:
                selectedIndex=DisplayHost.nextIndex(selectedIndex, MahjongTable.dora+((MahjongTable.currentTile>0)?1:0), true);
                break;
            case -3:
            case 52:
            case 102:
                selectedIndex=DisplayHost.prevIndex(selectedIndex,MahjongTable.dora+((MahjongTable.currentTile>0)?1:0), true);
                break;
            case -7:
                try {
                    DisplayHost.playSound(new SoundPlayer("ok"), false);
                } catch (Exception e) {
                }
                GameCanvas.requestState(88);
                break;
            default:
                break;
        }
    }

    public final void tickSwapWait(){
        tickActions();
    }

    /**
     * Paints the selection prompt. The pointer sits over the selected tile after skipping the
     * melds: x = opCount*(3*spacing+1) + spacing*selectedIndex + spacing/2. For example, spacing
     * 16, opCount 1 and index 2 give 49 + 32 + 8 = 89. The pointer spot is saved for paintSwap.
     */
    public final void paintSwapPrompt(Graphics g){
        drawTable2(g);
        setScreen((byte) 9, false);
        int mx = 0;
        int man = MahjongTable.tileSpacing * 3 + 1;
        for (int i = 1; i <= assetLoader.opCount; i++) {
            mx += man;
        }
        mx += 0 + (MahjongTable.tileSpacing * (selectedIndex)) + MahjongTable.tileSpacing / 2;
        setScreen((byte) 4, true);
        g.drawImage(GameCanvas.icons.image(5), mx, ((GameCanvas.tallScreen) ? 283 : 205) - 10, 3);
        flyX = mx;
        flyY = ((GameCanvas.tallScreen) ? 283 : 205) - 10;
        String msg = "\u9009\u62e9\u8981\u6362\u7684\u724c";
        int x;
        int y;
        // The panel is 19 pixels per character wide, centred in 240. A 6-character message gives
        // width 114 at x 63, with pulse markers 40 pixels left of it and 12 pixels right of it.
        drawPanel(0, (240 - msg.length() * 19) / 2, 132, msg.length() * 19, 56, 5, 0xFFFFFF);
        x = ((240 - msg.length() * 19) / 2) - 40;
        y = 151;
        drawPulseA(x, y);
        x = ((240 + msg.length() * 19) / 2) + 12;
        y = 151;
        drawPulseB(x, y);
        drawText(msg, 120, 141, 17, 0xFFFFFF);
        String msgr = "|\u53f3\u8f6f\u952e|\u53d6\u6d88";
        // The text is centred from its measured width. "|" is passed as the marker that
        // drawColoredText pairs with the two colours.
        drawColoredText(msgr, (240 - DisplayHost.font.stringWidth(msgr)) / 2, 161, "|", 0xFFFFFF
                , 0x73F054, 20);
    }

    /**
     * Counts the first MahjongTable.seat entries of deckAux whose low nibble equals suit and
     * returns that count minus one. It returns -1 for no match and 0 for one match, so paintHand
     * can use it directly as the grid index of the newest tile.
     */
    private static int countCardsOfSuit(int suit) {
        int count = -1;
        for (int k = 0; k < MahjongTable.seat; k++)
            if ((MahjongTable.deckAux[k] & 0xf) == suit) {
                count++;
            }
        return count;
    }

    /**
     * Paints the hand view. The picked tile blinks in the current seat's area, except for seat 1.
     * The action banner opens vertically over four frames, and the six action icons appear once it
     * is open. A seat portrait follows on tall screens.
     */
    final void paintHand(Graphics g) {
        drawTable2(g);
        if (pickedCard > 0 && MahjongTable.drawMode != 1) {
            setScreen((byte) 14, false);

            int cardGapA;
            int cardGapB;
            cardGapA = MahjongTable.tileSpacing;
            cardGapB = MahjongTable.sheetH;
            // The highlight is on for even blinkFrame values, which makes the picked tile blink.
            setScreen((byte) 4, blinkFrame % 2 == 0);
            if (GameCanvas.tallScreen) {
                int x, y;

                // On tall screens, odd seats and two-player mode use 8 tiles per row and even
                // seats use 5. For example, index 11 with 8 per row lands in column 3 of row 1.
                int i = countCardsOfSuit(MahjongTable.drawMode);
                if (GameCanvas.twoPlayer) {
                    x = cellPositions[3][0];
                    y = cellPositions[3][1];
                    MahjongTable.drawTileHighlighted(pickedCard,
                        x + (cardGapA * (i % 8)),
                        y + (cardGapB * (i / 8)));
                } else {

                    if (MahjongTable.drawMode % 2 == 1) {
                        x = cellPositions[MahjongTable.drawMode][0];
                        y = cellPositions[MahjongTable.drawMode][1];
                        MahjongTable.drawTileHighlighted(pickedCard,
                                x + (cardGapA * (i % 8)),
                                y + (cardGapB * (i / 8)));
                    } else {
                        x = cellPositions[MahjongTable.drawMode][0];
                        y = cellPositions[MahjongTable.drawMode][1];
                        MahjongTable.drawTileHighlighted(pickedCard,
                                x + (cardGapA * (i % 5)),
                                y + (cardGapB * (i / 5)));
                    }
                    
                }
            } else {
                int x, y;
                if (GameCanvas.twoPlayer) {
                    x = meldSlots[3][0];
                    y = meldSlots[3][1];
                    MahjongTable.drawTileHighlighted(pickedCard, x, y);
                } else {
                    x = meldSlots[MahjongTable.drawMode][0];
                    y = meldSlots[MahjongTable.drawMode][1];
                    MahjongTable.drawTileHighlighted(pickedCard, x, y);
                }
            }
        } 
        // The clip height grows by 8 pixels per frame and stays centred on the banner line.
        // blinkFrame 2 gives a 16-pixel strip starting 8 above it.
        g.setClip(0,((GameCanvas.tallScreen)?226:186) - 32*blinkFrame/4/2, 240,32 * blinkFrame/4);
        // Anchor 0x4|0x2 is Graphics LEFT|VCENTER, matching the centred clip.
        g.drawImage(banner,  0, (GameCanvas.tallScreen)?226:186, 0x4 | 0x2);
        g.setClip(0, 0, 240, 320);
        if (blinkFrame >= 4) {
            for (int i = 0; i < 6; i++) {
                if (animSpeed == i)
                    continue;
                // Icons whose bit in enabledMask is clear get tint 127, and enabled ones get tint
                // 15. The icon at animSpeed is skipped here and drawn untinted afterwards, so it
                // stands out.
                if ((1 << i & enabledMask) == 0) {
                    g.drawImage(GameCanvas.sprites.tinted(1 + (i << 1), (byte) 127), 50 + (33*i), (GameCanvas.tallScreen)?226:186, 3);
                } else {
                    g.drawImage(GameCanvas.sprites.tinted(1 + (i << 1), (byte) 15), 50 + (33*i), (GameCanvas.tallScreen)?226:186, 3);
                }
            }
            g.drawImage(GameCanvas.sprites.image(1 + (animSpeed << 1)), 50 + (33*animSpeed), (GameCanvas.tallScreen)?226:186, 3);
        }
        if (GameCanvas.tallScreen) {
            int px, py;
            // A negative card id means this seat has no portrait.
            if (cardIds[MahjongTable.drawMode] < 0) {
                return;
            }
            // The return value is ignored. The code then reads portraits.current, which is
            // expected to hold the image just requested.
            GameCanvas.portraits.image( 0 + cardIds[MahjongTable.drawMode]);
            // Seat 0 goes at the right edge, except in two-player mode where it falls through to
            // the top centre. Seat 2 goes at the left edge, seat 3 at the top centre, and seat 1
            // gets no portrait.
            switch (MahjongTable.drawMode) {
                case 0:
                    if (!GameCanvas.twoPlayer) {
                        px = 240 - GameCanvas.portraits.current.getWidth() / 2;
                        py = 100;
                        g.drawImage(GameCanvas.portraits.current, px, py, 3);
                        return;
                    }
                    break;
                case 2:
                    px = 0 + GameCanvas.portraits.current.getWidth() / 2;
                    py = 100;
                    g.drawImage(GameCanvas.portraits.current, px, py, 3);
                    return;
                case 3:
                    break;
                default:
                    return;
            }
            px = 120;
            py = 0 + GameCanvas.portraits.current.getHeight() / 2;
            g.drawImage(GameCanvas.portraits.current, px, py, 3);
        }
    }

    /**
     * Each tick picks a random diceA and diceB. paintDice draws them as a tile code, so a changing
     * face is shown. After 11 ticks currentTile is exchanged with deck[lastCommand], and the new
     * tile is analysed, flagged and handed to state 34.
     */
    public final void rollDice(){
        tickActions();
        diceA = DisplayHost.randomInt(1, 4);
        diceB = DisplayHost.randomInt(1, 9); 
        // Caps the column at 7 when the row is 4.
        if(diceA == 4 && diceB>7){
            diceB = 7;
        }
        flyurn++;
        if(flyurn>10){
            flyurn=0;
            // playerDir is used here only as the temporary holder for the swap.
            playerDir = MahjongTable.currentTile;
            MahjongTable.currentTile = MahjongTable.deck[lastCommand];
            MahjongTable.deck[lastCommand] = playerDir;
            pickedCard=MahjongTable.currentTile;
            MahjongTable.analyzeHand(assetLoader.probs,MahjongTable.currentTile, (1<<5)-1);
            flags |= 8;
            dirty = true;
		    GameCanvas.requestState(34);
        }
    }

    public final void paintDice(Graphics g){
        drawTable2(g);
        setScreen((byte) 7, false);
        // diceA<<4|diceB builds a tile byte with row diceA and column diceB, the same packing used
        // for hand tiles.
        MahjongTable.drawTileHighlighted(diceA<<4|diceB, 220, (GameCanvas.tallScreen)?283:205);
    }

    // draws the image opening from the screen centre, percent gives how far it is open
    private static void drawCentered(Image ph, int b, int m, int b1) {
        if (b1 > 100) {
            b1 = 100;
        }
        GameCanvas.drawRegion(ph, 120 - ph.getWidth() / 2 * b1 / 100, 160 - ph.getHeight() / 2, 0, 0, ph.getWidth() / 2 * b1 / 100, ph.getHeight());
        GameCanvas.drawRegion(ph, 120, 160 - ph.getHeight() / 2, ph.getWidth() / 2 + (ph.getWidth() / 2) * (100 - b1) / 100, 0, ph.getWidth(), ph.getHeight());

    }

    /**
     * Advances the effect wheel sequence. At frame 13 the effect index blinkTimer2 is chosen from
     * winMask, along with a target seat goalY and a turn count blinkPeriod. The caption text is
     * built then. After the wheel has stopped, a 20-frame arrival countdown runs, and when it ends
     * the effect is applied by requesting a new state.
     */
    public final void updateResult(){
        tickActions();
        if(showResult==10){
            try {
                DisplayHost.playSound(new SoundPlayer("soul_round"), false);
            } catch (Exception e) {
            }
        }
        showResult++;
        if(showResult==13){
            switch(winMask)
            {
                case 10:
                    blinkTimer2 = 6;
                    break;
                case 11:
                    blinkTimer2 = 5;
                    break;
                case 12:
                    // pm picks the effect by thresholds, e.g. pm 35 falls below 40 and gives index
                    // 2.
                    if(pm<10){
                        blinkTimer2 = 0;
                    }else if(pm<20){
                        blinkTimer2 = 1;
                    }else if(pm<40){
                        blinkTimer2 = 2;
                    }else if(pm<60){
                        blinkTimer2 = 3;
                    }else{
                        blinkTimer2 = 4;
                    }
                    
                    if(GameCanvas.twoPlayer){
                       goalY = 0;
                    }else{
                        // pick a free seat other than seat 1
                        for(goalY=-1;goalY<0||goalY==1||blockedSlots[goalY]!=-1;goalY=DisplayHost.randomInt(0, 3));
                    }
                    blinkPeriod = DisplayHost.randomInt(2,5);
                    break;
                default:
                    break;
            }
            if(goalY==-1&&winMask==12){
                GameCanvas.requestState(107);
                
            }
            ready2=false;
            playerName=null;
            if(goalY>-1){
                if(!GameCanvas.twoPlayer){
                    switch(goalY){
                        case 0:
                            lastMenuKey = "\u4e0b";
                            break;
                        case 2:
                            lastMenuKey = "\u4e0a";
                            break;
                        case 3:
                            lastMenuKey = "\u5bf9";
                            break;
                        default:
                            break;
                    }
                }else{
                    lastMenuKey = "\u5bf9";
                }
                // The caption joins the turn count, a seat label and a two-character slice of the
                // effect names at offset blinkTimer2*2. Effect 3, for example, takes characters 6
                // and 7.
                playerName = "" + blinkPeriod + "\u56de\u5408\u5185" + lastMenuKey + "\u5bb6"
                        + "\u8499\u773c\u50ac\u7720\u660e\u724c\u7981\u80e1\u7981\u5403\u6362\u724c\u81ea\u6478"
                        .substring(blinkTimer2 << 1, (blinkTimer2 << 1) + 2);
            }
        }
        // autoRepeat is set by paintResult when the wheel's final wobble ends. arrived ensures the
        // 20-frame countdown starts only once.
        if(showResult>13&&autoRepeat&&!arrived){
            bgmOn=false;
            arrived=true;
            bonusMultiplier=20;
        }
        // The switch runs on every tick while bonusMultiplier is at or below 0. Effect 5 reselects
        // the currentTile slot and requests 87, and effect 6 requests 85. Other effects wait until
        // dayNumber passes 10, then record the effect and turns for seat goalY and request 32.
        if(arrived){
            bonusMultiplier--;
            if(bonusMultiplier<=0){
                switch(blinkTimer2){
                    case 5:
                        selectedIndex = MahjongTable.dora;
                        GameCanvas.requestState(87);
                        break;
                    case 6:
                        GameCanvas.requestState(85);
                        break;
                    default:
                        
                        dayNumber++;
                        if(dayNumber>10){
                            blockedSlots[goalY] =   (byte)blinkTimer2;
                            mapData[goalY] =   (byte) blinkPeriod;
                            GameCanvas.requestState(32);
                        }
                        break;
                }
            }
        }
        // pendingTurns drives the upward scroll of the caption in paintResult.
        if(dirtyFlag){
            pendingTurns++;
        }
    }

    /**
     * Paints the wheel sequence. Before arrival it shows flashes (frames 0 to 2), sprites 12 to 14
     * (frames 3 to 5), icon 8 opening 0 to 75 percent (frames 6 to 9), and then the spinning
     * wheel. After arrival the same steps play in reverse order off bonusMultiplier, and the
     * chosen icon flies to its target.
     */
    public final void paintResult(Graphics g){
        drawTable2(g);
        if(!arrived){
        if(showResult<3){
            if(showResult%2==0){
                flashColor = 0xffffff;
            }
        }else{
            if(showResult<6){
                if(showResult-3<3){
                    g.drawImage(GameCanvas.sprites.image( 12 + (showResult-3)), 120, 160, 3);
                }
            }else if(showResult<10){
                drawCentered(GameCanvas.icons.image(8), 120, 160, ((showResult-6)*100)/4);
            }else{
                
                g.drawImage(GameCanvas.icons.image(8), 120, 160, 3);
                
                if(showResult%4<2){
                    g.drawImage(GameCanvas.icons.image(9), 120, 160, 3);
                }
                g.drawImage(GameCanvas.icons.image(7), 115, 65, 3);
                for(int i=0;i<7;i++){
                    // sin and cos are only given angles in 0 to 359; the loop lifts negative
                    // angles after the snap-back.
                    while(angles2[i]<0){
                        angles2[i]+=360;
                    }
                        int px,py;
                        // Icons sit on a 60-pixel circle around (120, 160). The >>10 scales the
                        // product down, so the host's sin and cos are treated as fixed point with
                        // 10 fractional bits. The y axis is flipped, so angle 90 is the top.
                        px=120+((((60*DisplayHost.cos(angles2[i]%360))>>
								 10)));
                        py=160-((((60*DisplayHost.sin(angles2[i]%360))>>
								 10)));
                        g.drawImage(GameCanvas.icons.image(0+i), px , py , 3);
                }
                // spin the wheel until the chosen effect stops at the top
                if(!ready2){
                    // The chosen icon counts as passing the top when its angle lies within one
                    // step above 90. Once set, spinStopped stays set.
                    if(angles2[blinkTimer2] % 361<=90+maxTurns&&angles2[blinkTimer2] % 361>=90){
                        spinStopped = true;
                    }
                    for(int i=0;i<angles2.length;i++){
                        angles2[i] += maxTurns;
                    }

                    if(spinStopped){
                        // Slows the wheel on even frames only: the step drops while it is above 8,
                        // or after more than one extra turn near the end of a turn. The step never
                        // goes below 1.
                        if(maxTurns>=2){
                            if(lastHit%2==0){
                                if(maxTurns>8||((angles2[blinkTimer2]-angles[blinkTimer2])/360>0&&angles2[blinkTimer2] %360>310)){
                                    maxTurns--;
                                }
                            }
                        }
                    }
                    lastHit++;
                    // Stops after more than one extra turn, or once the step is 2 or less, when
                    // the chosen icon is in the top window. All icons are then pulled back so it
                    // sits exactly at 90; an angle of 97 shifts everything by 7.
                    if((((angles2[blinkTimer2]-angles[blinkTimer2])/360>1)||maxTurns<=2)&&angles2[blinkTimer2]%361>=90&&angles2[blinkTimer2]%361<=90+maxTurns){
                        ready2=true;
                        int v=angles2[blinkTimer2]%361-90;
                        for(int i=0;i<angles2.length;i++){
                            angles2[i]-=v;
                            // The guard makes this block run once, although it sits inside the
                            // loop. It resets lastHit and starts both the wobble and the caption
                            // scroll.
                            if(!dirtyCache){
                                dirtyCache=true;
                                lastHit=0;
                                dirtyFlag = true;
                            }
                        }
                    }
                    
                }else{
                    // The wobble runs for 16 frames, with +1 degree on frames 0 to 3 and 8 to 11
                    // and -1 on frames 4 to 7 and 12 to 15, so the net change is zero. At frame 16
                    // autoRepeat is set.
                    if(dirtyCache){
                    for(int i=0;i<angles2.length;i++){
                        if(lastHit==16){
                            dirtyCache=false;
                            autoRepeat=true;
                        }else if((lastHit/4)%2==0){
                            angles2[i]++;
                        }else{
                            angles2[i]--;
                        }
                    }
                    lastHit++;
                    }
                    
                }
            }
        }
        }
        if(arrived){
            // Counting down from 20, values 17 to 20 flash on even values, and values 10 to 16
            // close icon 8 from 100 percent down to 14 percent. Values 7 and 8 show sprites 13 and
            // 14, while 9 shows none of them.
            if(bonusMultiplier>16){
                if(bonusMultiplier%2==0){
                    flashColor = 0xffffff;
                }
            }else if(bonusMultiplier>9){

                drawCentered(GameCanvas.icons.image(8), 120, 160, ((bonusMultiplier-9)*100)/7);
            }else if(bonusMultiplier>6){
                if(bonusMultiplier-6<3){
                    g.drawImage(GameCanvas.sprites.image( 12 + (bonusMultiplier-6)), 120, 160, 3);
                }
            }else{
                placeIcon: {
                int x,y;
                // Effects 5 and 6 fly toward the slot past the 13th hand tile on the tile row,
                // while other effects fly toward seat goalY. Anchor 33 is Graphics HCENTER|BOTTOM.
                if((blinkTimer2==5||blinkTimer2==6)){
                    
                    setScreen((byte) 4, false);
                    x = 0+(MahjongTable.tileSpacing*13)+MahjongTable.tileSpacing/2;
                    y = ((GameCanvas.tallScreen)?283:205)-10;
                }else{
                    if(GameCanvas.twoPlayer){
                         if(GameCanvas.tallScreen){
                            x = dimPos[3][0];
                            y = dimPos[3][1];
                        }else{
                            x = normalPos[3][0];
                            y = normalPos[3][1];
                        }
                    }else if(GameCanvas.tallScreen){
                        x = dimPos[goalY][0];
                        y = dimPos[goalY][1];
                    }else{
                        x = normalPos[goalY][0];
                        y = normalPos[goalY][1];
                    }
                    // Once the countdown is below zero, the seat icon stays at its target and
                    // blinks, showing when bonusMultiplier%4 is -2 or -3.
                    if(bonusMultiplier<0){
                        if(bonusMultiplier%4<-1){
                            g.drawImage(GameCanvas.icons.image(0+blinkTimer2), x, y, 33);
                        }
                        break placeIcon;
                    }
                }
                // Interpolates from (120, 100) at value 6 down to the target at value 0.
                g.drawImage(GameCanvas.icons.image(0+blinkTimer2), x+((120-x)*bonusMultiplier/6), y+((100-y)*bonusMultiplier/6), 33);
                }
            }
            if(bonusMultiplier>6){
                g.drawImage(GameCanvas.icons.image(0+blinkTimer2), 120, 100, 3);
            }
        }
        // The caption rises 5 pixels per pendingTurns from y 260. It stays drawn while
        // (pendingTurns-12)/8 is at most 3, which means up to pendingTurns 43.
        if(dirtyFlag&&playerName!=null){
            int i=0;
            if(pendingTurns>12){
                i=(pendingTurns-12)/8;
            }
            if(i<=3){
                drawOutlinedText(playerName, 120, 260-5*pendingTurns, 17, 0xFFFFFF, 0);
            }
        }
        flushPendingColor();
    }

    /**
     * Handles result-menu keys. They are ignored until active2 is set and while busy is true. busy
     * is set by paging and cleared by updateTimers after six ticks, so a held key moves one page
     * at a time.
     */
    public final void handleKeys(){
        if (!active2) {
            return;
        }
        if(busy){
            return;
        }
        switch (GameCanvas.identity(DisplayHost.keyCode)) {

            case -2:
            case 56:
            case 98:
                // Pages hold 5 cards. With cardCount 12 the cursor can reach 2, because 3*5 = 15
                // is not below 12.
                if ((cursor + 1) * 5 < cardCount) {
                    lastInput = cursor;
                    cursor++;
                    busy = true;
                    return;
                }
                break;
            case -1:
            case 50:
            case 116:
                if (cursor > 0) {
                    lastInput = cursor;
                    cursor--;
                    busy = true;
                    return;
                }
                break;

            case -7:
                if(gameMode==0){
                    
                    // Java groups this as ((unlockedMask >> (currentScene+1)) & 1). The branch is
                    // taken when that bit is clear, the scene is 0 to 8 and coinsEarned equals
                    // currentScene+1.
                    if(gameMode==0&&(unlockedMask>>currentScene+1&1)==0&&currentScene>=0&&currentScene<=8&&coinsEarned==currentScene+1){
                        try {
                            DisplayHost.playMusic(new SoundPlayer("map"));
                        } catch (Exception e) {
                        }
                        GameCanvas.requestState(94);

                        return;
                    }
                    try {
                        DisplayHost.playMusic(new SoundPlayer("map"));
                    } catch (Exception e) {
                    }
                    GameCanvas.requestState(91);
                    return;
                }
                try {
                    DisplayHost.playSound(new SoundPlayer("ok"), false);
                } catch (Exception e) {
                }
                if(gameMode==2){
                    game.sendMessage(20);
                }
                GameCanvas.requestState(2); 
                break;
            case -6:
            case -5:
            case 53:
            case 103:
                if(gameMode==0&&(unlockedMask>>currentScene+1&1)==0&&currentScene>=0&&currentScene<=8&&coinsEarned==currentScene+1){
                    try {
                        DisplayHost.playMusic(new SoundPlayer("map"));
                    } catch (Exception e) {
                    }
                    GameCanvas.requestState(94);
                    return;
                }
                try {
                    DisplayHost.playSound(new SoundPlayer("ok"), false);
                } catch (Exception e) {
                }
                // In mode 2 the menu choice depends on the table: stage 1 resets the board and
                // requests 81. Otherwise phase 1 sends message 16, and anything else sends 18.
                // With the menu closed, mode 2 does nothing after the sound.
                if(gameMode==2){
                    if(menuOpen){
                        if(GameCanvas.stage==1){
                            initBoard();
                            finished = true;
                            active3=true;
                            game.sendMessage(12);
                            GameCanvas.clearBusyFlag();
                            GameCanvas.requestState(81);
                            return;
                        }
                        if(MahjongTable.phase==1){
                            game.sendMessage(16);
                            GameCanvas.clearBusyFlag();
                            return;
                        }
                        game.sendMessage(18);
                        GameCanvas.clearBusyFlag();
                        return;
                    }
                    break;
                }
                GameCanvas.requestState(81);
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame timers for the result menu. busy clears after six ticks, and countHintCards runs
     * exactly once, when blinkTimer first exceeds 25 while phaseHint is unset.
     */
    public final void updateTimers(){
        tickActions();
        if(busy){
            coinsSpent++;
            if(coinsSpent>5){
                coinsSpent=0;
                busy=false;
            }
        }
        blinkTimer++;
        if((blinkTimer-20)>5&&!phaseHint){
            phaseHint=true;
            countHintCards();
        }
    }

    /**
     * Counts the leading non-negative entries of counterA, at most 10, stopping at the first
     * negative. For example, {3, 5, -1, ...} gives 2.
     */
    public final void countHintCards(){
        coin_circle=0;
        for (int i = 0; i < 10 && counterA[i] >= 0; i++) {
            coin_circle++;
        }
        
    }
}
