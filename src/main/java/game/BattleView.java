/*
 * Holds the state for one battle and menu screen in a long list of instance fields plus statics
 * that every instance shares. The constructor fills fixed coordinate tables, menu and name string
 * arrays and animation tables, stores the given context in the static game field, and opens two
 * record stores only the first time any instance is built. commitSelection moves a pending choice
 * into the shared static selected field. paint draws a character-selection page chosen by
 * charIndex, with lock overlays driven by the bits of unlockedMask. Before paint runs, the caller
 * must assign labels2, and seatCharacters when slotAnim is 0, because the constructor leaves both unset.
 */
package game;

import app.data.EncoderState;
import app.data.MahjongTable;
import app.host.DisplayHost;
import app.host.ImageScaler;
import app.host.SmsSender;
import app.host.SoundPlayer;
import app.host.SpriteAnimation;
import app.host.SpriteBank;
import app.host.SpriteSheet;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final class whose only behaviour shown is construction, selection commit and painting; the other
 * fields are state for other screens.
 */
public final class BattleView {
    /**
     * Static, so one committed selection is shared by every BattleView. Only commitSelection
     * writes it here, saving the old value in previousSelected first.
     */
    private static int selected;
    private int previousSelected;
    /**
     * A negative value means nothing is pending. It starts at -1, and commitSelection sets it back
     * to -1 after copying it.
     */
    private int pendingSelected;
    public boolean selfDrawn;
    public int handFan;
    public int fanTotal;
    public static String[] labels2;
    /**
     * Shared across instances and created lazily in the constructor, so later instances reuse the
     * animations the first one loaded. drawFlyer changes animation's current frame, so callers must
     * not interleave frames.
     */
    private static SpriteAnimation animation;
    private static SpriteAnimation unlockAnimation;
    /**
     * One flag per tile position in MahjongTable.deckAux, read when looking for untaken discards.
     */
    public static boolean[] taken = new boolean[136];
    /**
     * Per-seat records indexed 0 to 3: opCount counts melds, ops[1..opCount] holds them (ops[0] is
     * never read here), handRows is painted as the open hand, and ready shows the ready marker.
     * Indexed by MahjongTable.discardCount. The points field of that entry decides whether row 0 of
     * the scoring list is drawn as a normal entry.
     */
    public EncoderState[] slots;
    /**
     * Parallel per-seat arrays indexed by slot 0..3, or 0..1 when GameContext.twoSeats is set. They
     * hold each seat's action kind, frame count, sub-frame ticks and frame limit.
     */
    private int[] actionKinds;
    private int[] handTarget;
    /**
     * The constructor never assigns this array. paint scans it when slotAnim is 0, so it must be
     * set before such a paint.
     */
    private int[] seatCharacters;
    private int[] actionFrames;
    private int[] actionTicks;
    private int[] slotHp;
    private int[] actionLimits;
    public static EncoderState activeEncoder;
    /**
     * Hand index compared with MahjongTable.handSize in states 32 and 87 to lift the drawn tile; reset
     * sets it to 12.
     * Index into MahjongTable.handTiles. When it equals MahjongTable.handSize it stands for the
     * separately held MahjongTable.newTile instead of a hand slot.
     */
    public static int selectedIndex = 0;
    /**
     * Four {x, y} pairs; the other static point tables below (rightPoints, meldSlots,
     * anchorPositions and so on) share this four-entry shape.
     * Each table holds one {x, y} pair per seat 0 to 3. leftPoints places the ready marker in the
     * compact layout and rightPoints in the tall one; cellPositions is the discard-grid origin,
     * shadowPoints the draw effect, meldSlots the last-discard slot in the compact layout. In
     * two-player mode seat 0 uses row 3.
     */
    private static int[][] leftPoints = {{201, 166}, {106, 239}, {19, 166}, {106, 108}};
    private static int[][] rightPoints = {{235, 142}, {106, 315}, {0, 142}, {106, 0}};
    private boolean ready;
    private int[][] menuPoints;
    private int[] menuSizes;
    private byte[] menuFrames;
    private int[][] petPoints;
    /**
     * Only tick3 resets this to 0. handleSlotKeys ignores every key while it is non-zero.
     */
    int slotAnim;
    int charIndex;
    int slotAnimStep;
    boolean stateFlag;
    private int blinkTimer;
    private String[] menuItems;
    private String[] menuItemsWithStats;
    /**
     * Frame counter raised by advanceCursor*. Panels grow while it is 8 or less, and after that
     * one text row appears per frame.
     */
    private int revealFrame;
    /**
     * Index of the highlighted menu row, which is drawn black while the other rows are white.
     */
    private int menuRow;
    /**
     * Each statistics array has one slot per value of defaultStatIndex (0 to 2) and is saved at
     * its own record offset.
     */
    private static int[] selfDrawWins = new int[3];
    private static int[] dealInLosses = new int[3];
    private static int[] handsPlayed = new int[3];
    private static int[] handsLost = new int[3];
    private static int[] handsWon = new int[3];
    private static int[] bestScores = new int[3];
    private static int statLevel;
    boolean resetConfirmOpen;
    /**
     * Row the settings highlight slides from while scrolling is set; the slide ends at row alpha.
     * Row that was selected before the last move, so drawLobby can slide the highlight from it.
     */
    private int previousRow;
    /**
     * Frame of the settings slide, 0 to 3; tickFlash resets it.
     */
    private int slideFrame;
    int alpha;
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
    static int frameCounter;
    private int pressCount;
    private boolean dragging;
    /**
     * Input lock for the start and main menus. While it is set, the item at phase is drawn with
     * the selection animation.
     */
    private boolean menuLocked;
    /**
     * Frame counter that picks the arrow transform from tickColors.
     */
    private int animTick;
    /**
     * Selected entry in the start or main menu.
     * Row chosen in the menu, counted from 0 and stepped over three rows by the arrow keys.
     */
    int phase;
    public static int fadeCount = 0;
    /**
     * Overlay that sweeps across a selected item during cursorStep 5 to 8.
     */
    Image buttonImage;
    private boolean aboutReady;
    private boolean aboutDone;
    /**
     * SpriteAnimation step, 0 to 8, shared by the menu and option lock timers and by drawMenuItem.
     */
    private int cursorStep;
    private int infoY;
    private int infoWidth;
    private int infoHeight;
    private int infoPad;
    /**
     * Direction of the intro logo bob: false counts logoBob up, true counts it down.
     */
    private boolean hidden;
    private boolean introSwayDown;
    /**
     * Three cached tile images that drawTiles repeats to fill panels; cacheTile fills the slots
     * and clearTileCache empties them.
     */
    public static Image[] panelTiles = new Image[3];
    /**
     * Number drawn for each column of the top bar; column c shows fanValues[c] followed by a
     * space.
     */
    private int[] fanValues;
    /**
     * Ascending boundaries of half-open x ranges; range i is paired with fanValues[i].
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
    private int dragStart;
    private int dragEnd;
    private int anchorX;
    private int anchorY;
    int animTimer;
    boolean detailMode;
    boolean scrolling;
    boolean busy;
    int level;
    private int dialogLine;
    private int dialogEntry;
    private int speakerId;
    private int textOffset;
    /**
     * Result of SpriteSheet.wrapText: element 0 holds the number of wrapped lines and element k the
     * character length of line k.
     */
    private byte[] lineBreaks;
    private String dialogText;
    private SpriteSheet dialogTable;
    private String[] dialogLines;
    private String currentLine;
    private int speakerFrame;
    boolean cartActive;
    int cartFrame;
    private int[][] positions;
    private boolean unlockShown;
    private boolean hiddenRevealed;
    private int unlockTicks;
    private int unlockedScene;
    /**
     * Set to 1 or 0 when the start menu launches a mode, and to -1 by resetMenu.
     * Value 2 skips the shuffle and restart in drawIntro and shows the blinking quick-exit label.
     */
    public static byte gameMode;
    public int currentScene;
    public Image background;
    public Image backgroundB;
    private String[] locationNames;
    private String[] characterNames;
    final String[] descriptions;
    private int[][] iconPositions;
    private int[][] buttonPositions;
    private int[][] decorations;
    private int animationFrame;
    private int frameDelay;
    boolean bobbingDown;
    int bobOffset;
    private int discardCount;
    /**
     * Bit n is set once scene n has been unlocked; advanceDialog and unlockScene both read it.
     */
    private int unlockedMask;
    private boolean storyBegun;
    public boolean ended;
    private boolean allowEscape;
    int slideTick;
    boolean complete;
    boolean active;
    public long cardMask;
    public int flags;
    public int resultCode;
    /**
     * Tile code whose high nibble (mask 0xf0) setCursor keeps to build the codes it looks for.
     * Tile value that the selection modes compare against; -1 in clearSelection means no tile is
     * picked.
     */
    private int pickedCard;
    public static long keyDeadline = -1L;
    public boolean finished;
    public boolean askHelp;
    public static boolean drawnTileShown;
    private int[] diceFaces;
    int animStep;
    private int actionCount;
    public int luckRoll;
    public int luckyFan;
    private int blinkStep2;
    /**
     * Counts ticks in tickActions until it equals hurryLimit, then restarts at zero.
     */
    private int blinkCounter;
    Image blinkImage;
    private static int handRowX = 0;
    private String bannerText;
    /**
     * Set to true at intro step -2, on the same call that shuffles the deck (or skips it in game
     * mode 2).
     */
    static boolean dealStarted;
    boolean claimed;
    int flashColor;
    int animStep2;
    int holdTicks;
    public static boolean autoSave;
    int animFrame;
    static boolean confirmQuit;
    private boolean severalWinningDiscards;
    private int blinkTick2;
    private int[] specialtyFans;
    int focusSlot;
    boolean offerActions;
    private boolean selfDrawPending;
    public static boolean pauseRequested;
    private int turnSteps;
    private int barY;
    /**
     * Slide progress from 0 to 5 for the drawn tile; below 5 with turnSeat 1 the tile is drawn
     * between the table centre and the hand.
     */
    public static int animPhase = 0;
    private int gridCols;
    private int gridRows;
    private boolean claimsOpen;
    private byte lastDiscard;
    private static int[][] meldSlots = {{164, 144}, {110, 175}, {62, 144}, {110, 122}};
    /**
     * Per-seat {x, y} used in place of anchorPositions while GameCanvas.alternateView is set; drawWinBoard
     * indexes both tables by seat 0..3.
     */
    private static int[][] alternatePositions = {{164, 120}, {100, 208}, {32, 120}, {100, 47}};
    int cursorX;
    private int duration;
    private boolean hasBonus;
    private static int[][] anchorPositions = {{180, 116}, {100, 170}, {17, 116}, {100, 82}};
    private static int[][] cellPositions = {{155, 118}, {80, 188}, {40, 118}, {80, 49}};
    private byte[] shownDiscards;
    byte discardTile;
    public boolean finished2;
    private int glowFrame;
    public int calledTile;
    public int calledOp;
    public int givingSeat;
    public int takingSeat;
    public int callKind;
    Image callWordImage;
    private int animTicks;
    int roundFrame;
    int switchWipe;
    boolean rolled;
    int bounce;
    private int flyX;
    private int flyY;
    private int chosen;
    private boolean swapNewest;
    int swapFrame;
    int barOpenStep;
    Image banner;
    static int barIcon;
    int enabledMask;
    private int diceA;
    private int diceB;
    int goalX;
    int effectSeat;
    int wheelFrame;
    boolean arrived;
    private int arrivalCountdown;
    int effectDelay;
    private String effectCaption;
    private String seatLabel;
    private boolean dropDone;
    int storyWins;
    int pageSlide;
    int coinBalance;
    boolean autoDone;
    Image backgroundImage;
    int payoutStep;
    /**
     * Shared by the scroll and highlight-slide animations: tickFanList raises it once per tick and
     * resets it to 0 when it passes 4, which also ends both animations.
     * Frame counter that sets the reveal progress of every part of drawBattle.
     */
    int animationStep;
    boolean payoutShown;
    /**
     * Scoring entry ids, read five per page until the first negative entry.
     */
    public int[] fanIds;
    public int fanIdCount;
    public int cursor;
    public byte lastAction;
    /**
     * The page shown before the current scroll started; comparing it with cursor gives the scroll
     * direction.
     */
    private int previousPage;
    public boolean active3;
    /**
     * While true, drawBattle skips the result screen.
     */
    static boolean bossFight;
    private int[][] cardPosA;
    private int[][] bagPoints;
    private int[][] cardPosC;
    private int[][] cardSlots;
    /**
     * Tick count before the next hurry event, re-rolled from 80 to 150 each time it is reached.
     */
    private int hurryLimit;
    /**
     * Index of the last hurry sound played, so the next one differs.
     */
    private int lastHurry;
    private static int[][] shadowPoints = {{207, 117}, {110, 206}, {33, 117}, {120, 70}};
    /**
     * One bit per hand index; in states 34, 36 and 37 the bit at position MahjongTable.handSize
     * decides whether the drawn tile is lifted.
     * Bit i set means handTiles[i] is marked.
     * Bit i marks hand slot i, and bit MahjongTable.handSize marks the drawn tile.
     */
    public static int selectedMask = 0;
    boolean musicEnabled;
    private long[] bits;
    private byte[] tileOrder;
    /**
     * Per-seat code: a value of 2 shows that seat's hand face up instead of tile backs, and -1 is
     * required before the seat's ready marker is drawn.
     * One entry per seat; -1 marks a seat the wheel may still target. updateWheel stores the
     * chosen effect index here.
     * Marker id per table slot; -1 hides the slot's marker, and isLegal refuses slot id 4.
     */
    private static byte[] seatEffect;
    /**
     * Per-seat turn count, written together with seatEffect from effectTurns.
     */
    private static byte[] effectTurnsLeft;
    private static boolean[] enabled;
    private static byte eventType;
    /**
     * Row 1 is empty, so seat 1 must never index it. The seat search in updateWheel skips 1, and
     * two-player mode uses row 3.
     * Marker positions per slot, used when alternateView is off; row 1 is empty because slot 1 is
     * never drawn, and row 3 stands in for slot 0 in two-player mode.
     */
    private static int[][] normalPos = {{218, 135}, new int[0], {18, 135}, {119, 96}};
    private static int[][] dimPos = {{218, 90}, new int[0], {22, 90}, {120, 40}};
    private static int selfDrawEvents;
    private static boolean eventRolled;
    static boolean eventShowing;
    private static byte swapHolder;
    private static int winningDeckIndex;
    /**
     * Reset to 10, 20 or 30 by advanceTurn whenever the turn comes back to seat 0.
     */
    private static int eventChance = 10;
    private static int roll;
    /**
     * Option cycled over 0..2 on the options screen; it picks label 10 plus its value.
     */
    public static byte defaultStatIndex = 0;
    /**
     * Baseline angles, compared with angles2 to count how many full turns the wheel has made since
     * it started.
     */
    private static int[] angles;
    /**
     * Current angle in degrees of each of the seven wheel icons. drawWheel advances these by
     * wheelStep per frame.
     */
    private int[] angles2;
    private static int wheelStep = 21;
    private int wheelTick;
    private boolean wheelSettled;
    private int wheelEffect;
    private int effectTurns;
    private boolean spinStopped;
    private boolean wobbling;
    private boolean wobbleDone;
    int captionTicks;
    /**
     * While set, handleMenuKeys only waits for a key that confirmDialog accepts.
     */
    boolean captionShown;
    public Image[] images;
    private int digits;
    private int progressY;
    public boolean checked;
    /**
     * Frame counter shared by the scrolling and advancing animations; it climbs from 1 and resets
     * to 0 once it passes 4.
     */
    int lobbyStep;
    boolean advancing;
    int textScrollX;
    public int bottomY;
    public int menuIndex;
    /**
     * While true, the primary and secondary select handlers send keys to the dialog instead of the
     * menu.
     * Set when the exit entry is chosen, so handleMenuKeys and drawStartMenu run the exit
     * confirmation.
     */
    boolean confirmDialogOpen;
    int hintIndex;
    boolean blinking;
    int retries;
    int searchStep;
    private String friendName;
    private String myName;
    private String phoneNumber;
    int inviteField;
    private int frameTick;
    private int doubleTapCounter;  // frames since the last digit key
    private int lastKey;
    private int tapRound;
    private char tapChar;          // last mapped character from digit key
    private String tempResult;
    private int focusIndex;
    public String deviceName;
    public String caption;
    public int peerIcon;
    public String profileName;
    public String profileStake;
    public int imageIndex;
    /**
     * Static, so every BattleView instance shares the focused options row, and it keeps its value
     * between visits to the options page.
     */
    static int profileRow;
    private int sendingTick;
    boolean connected;
    boolean readySent;
    public boolean menuOpen;
    public boolean hosting;
    private int animOffset;
    private Vector itemList;

    /**
     * Fills the per-instance tables, records the context in the static game field and opens the
     * shared stores if they are absent. It performs no drawing and reads no input.
     */
    public BattleView(GameCanvas game) {
        this.previousSelected = -1;
        this.pendingSelected = -1;
        this.cursor2 = -1;
        this.ready = true;
        // menuPoints, menuSizes and menuFrames each have 11 entries and are read with the same
        // index. paint uses entry 5, so menuSizes[5] = 1 selects tile 30 + 1 - 1 = 30, drawn
        // centred at (77, 148).
        this.menuPoints = new int[][]{new int[]{214, 37}, new int[]{172, 42}, new int[]{133, 42}, new int[]{74, 38}, new int[]{50, 78}, new int[]{77, 148}, new int[]{58, 211}, new int[]{61, 267}, new int[]{81, 295}, new int[]{104, 310}, new int[]{-500, -500}};
        this.menuSizes = new int[]{4, 3, 3, 2, 2, 1, 2, 3, 4, 4, 4};
        // Indexed by (5 + charIndex) % 11 in paint, so the index wraps. For example, charIndex 8
        // gives 13 % 11 = 2, which selects frame value 12.
        this.menuFrames = new byte[]{-1, 11, 12, 13, -1, 11, 12, 13, -1, 11, 12};
        this.petPoints = new int[][]{new int[]{77, 168}, new int[]{82, 169}, new int[]{86, 169}};
        this.menuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5f00\u8fd0\u724c\u578b", "\u56de\u5230\u5730\u56fe",
                "\u756a\u5f62\u901f\u67e5", "\u5207\u6362\u89c6\u89d2", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
        // Taken from the array length, so the count stays right if entries are added or removed.
        this.menuCount = this.menuItems.length;
        // Eight entries, the same as menuItems except the third, which is a different label.
        this.menuItemsWithStats = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5f00\u8fd0\u724c\u578b", "\u6570\u636e\u7edf\u8ba1",
                "\u756a\u5f62\u901f\u67e5", "\u5207\u6362\u89c6\u89d2", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
        // Six entries, which are entries 0, 1, 3, 5, 6 and 7 of menuItems in the same order.
        this.menuItems2 = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5f00\u8fd0\u724c\u578b", "\u756a\u5f62\u901f\u67e5",
                "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
        this.menuItemCount = this.menuItems2.length;
        // Derived from menuItemsWithStats rather than menuItems; both hold 8 entries.
        this.secondaryCount = this.menuItemsWithStats.length;
        this.tickColors = new int[]{0, 5, 3, 6};
        // Layout tables that are built but not used
        final int[][] edgePointsA = {new int[]{251, 0}, new int[]{83, 111}, new int[]{0, 0}, new int[]{293, 0}};
        final int[][] edgePointsB = {new int[]{51, 143}, new int[]{-40, 91}, new int[]{-40, 0}, new int[]{103, 0}};
        final int[] offscreenX = {-50, 370};
        final int[] labelPosA = {105, 165};
        final int[] labelPosB = {100, 165};
        final int[] labelPosC = {105, 185};
        final int[] labelPosD = {100, 185};
        final int[][] shakeOffsets = {new int[]{-5, -5}, new int[]{-8, -8}, new int[]{-10, -10}, new int[]{-7, -7}, new int[]{-3, -3}, new int[]{2, 2}, new int[]{-4, -4}, new int[]{0, 0}, new int[]{3, 3}, new int[]{2, 2}, new int[]{0, 0}};
        final int[][] rangesB = {new int[]{190, 260}, new int[]{123, 195}};
        final int[][] rangesC = {new int[]{120, 260}, new int[]{120, 195}};
        // Fifteen strictly decreasing steps, from 168 down to 1.
        this.fanValues = new int[]{168, 158, 108, 88, 64, 48, 32, 24, 16, 12, 8, 6, 4, 2, 1};
        // Sixteen increasing start offsets, beginning 0, 1, 2, 3 and then widening gaps up to 83.
        this.columnStarts = new int[]{0, 1, 2, 3, 10, 16, 18, 21, 30, 36, 41, 50, 57, 61, 71, 83};
        this.anchorY = 0;
        this.dialogLine = 0;
        this.textOffset = 0;
        this.lineBreaks = null;
        this.dialogText = null;
        this.dialogLines = new String[0];
        // Ten {x, y} entries, the same count as locationNames and iconPositions, so all three can
        // share one index.
        this.positions = new int[][]{new int[]{73, 256}, new int[]{37, 215}, new int[]{86, 123}, new int[]{174, 115}, new int[]{122, 161}, new int[]{182, 226}, new int[]{97, 198}, new int[]{24, 112}, new int[]{204, 38}, new int[]{62, 33}};
        int[][] spotsA = {new int[]{214, 236}, new int[]{144, 196}, new int[]{170, 74}, new int[]{397, 93}, new int[]{297, 146}, new int[]{420, 216}, new int[]{232, 170}, new int[]{9, 97}, new int[]{574, 15}, new int[]{33, 18}};
        this.currentScene = 0;
        this.locationNames = new String[]{"\u7cbe\u7075\u7267\u573a", "\u68a6\u5e7b\u5e84\u56ed", "\u6c34\u6676\u6e56",
                "\u6708\u4e4b\u68ee", "\u9b54\u6cd5\u5b66\u9662", "SM\u4f1a\u9986", "\u6c38\u6052\u4e4b\u5854",
                "\u661f\u8c61\u9986", "\u96ea\u9f99\u53f7", "\u4e91\u4e2d\u57ce"};
        // Ten names for indices 0 to 9. paint never reads this array for charIndex 10; it prints a
        // fixed label for that index instead.
        this.characterNames = new String[]{"\u840c", "\u5948\u5948", "\u7f8e\u591c", "\u6a31", "\u60e0\u5b50", "\u6708\u77b3", "\u67ab",
                "\u539f\u7231", "\u6cc9", "\u96c0\u7cbe\u7075"};
        // Eleven entries, one more than characterNames, so index 10 also has a text of its own.
        this.descriptions = new String[]{"\u7267\u573a\u4e3b\u7684\u5c0f\u5973\u513f\uff0c\u6e05\u7eaf\u53ef\u7231\uff0c\u5bf9\u4ec0\u4e48\u90fd\u5145\u6ee1\u4e86\u597d\u5947\uff0c\u6709\u6d01\u7656\u3002",
                "\u5929\u6027\u6e29\u548c\u7684\u5973\u4ec6\uff0c\u4e00\u76f4\u670d\u52a1\u5728\u53e4\u5821\u4e2d\uff0c\u542c\u4ece\u4e3b\u4eba\u7684\u4e00\u5207\u5429\u5490\u3002",
                "\u591a\u6101\u5584\u611f\u7684\u5343\u91d1\u5c0f\u59d0\uff0c\u559c\u6b22\u53d1\u5446\u6216\u60f3\u4e00\u4e9b\u4e0d\u5207\u5b9e\u9645\u7684\u4e8b\u60c5\u3002",
                "\u6f5c\u4fee\u5229\u7528\u6708\u4eae\u529b\u91cf\u7597\u4f24\u7684\u5c0f\u62a4\u58eb\uff0c\u8d85\u7ea7\u81ea\u604b\u4e14\u60a3\u6709\u8f7b\u5ea6\u7537\u6027\u6050\u60e7\u75c7\u3002",
                "\u6d3b\u6cfc\u5f00\u6717\u7684\u9b54\u6cd5\u5b66\u9662\u5c11\u5973\uff0c\u62e5\u6709\u50cf\u706b\u4e00\u822c\u7684\u70ed\u60c5\u548c\u65fa\u76db\u7684\u7cbe\u529b\u3002",
                "\u732b\u4e00\u6837\u7684\u5c11\u5973\uff0c\u4f1a\u9986\u7684\u5973\u4e3b\u4eba\uff0c\u62e5\u6709\u53cc\u91cd\u6027\u683c\uff0c\u53d8\u5e7b\u65e0\u5e38\u3002",
                "\u751f\u6d3b\u5728\u81ea\u5df1\u7684\u4e16\u754c\u4e2d\uff0c\u559c\u6b22\u7535\u73a9\u53ca\u52a8\u6f2b\uff0c\u6bd4\u8f83\u795e\u7ecf\u8d28\u7684\u5fa1\u5b85\u5973\u3002",
                "\u795e\u79d8\u7684\u661f\u8c61\u5e08\uff0c\u5b5c\u5b5c\u4e0d\u61c8\u4e8e\u5bf9\u5b87\u5b99\u7684\u7814\u7a76\uff0c\u7d20\u98df\u4e3b\u4e49\u8005\u3002",
                "\u9996\u5e2d\u79d1\u5b66\u5bb6\uff0c\u62e5\u6709\u4e00\u67b6\u79c1\u4eba\u98de\u7a7a\u8247\uff0c\u5b66\u8bc6\u4e30\u5bcc\uff0c\u5360\u6709\u6b32\u5f3a\u3002",
                "\u4e91\u4e2d\u57ce\u7684\u96c0\u9b42\uff0c\u59d4\u6258\u73a9\u5bb6\u5bfb\u627e\u5929\u624d\u9ebb\u5c06\u5c11\u5973\u3002",
                "\u7cfb\u7edf\u5c06\u968f\u673a\u9009\u62e9\u7535\u8111\u89d2\u8272\u4e0e\u4f60\u5bf9\u6218\u3002"};
        this.iconPositions = new int[][]{new int[]{65, 220}, new int[]{29, 179}, new int[]{65, 90}, new int[]{163, 82}, new int[]{114, 137}, new int[]{173, 193}, new int[]{88, 171}, new int[]{15, 83}, new int[]{194, 10}, new int[]{52, 8}};
        final int[][] buttonA = {new int[]{235, 224}, new int[]{164, 176}, new int[]{188, 50}, new int[]{418, 46}, new int[]{310, 118}, new int[]{439, 188}, new int[]{250, 141}, new int[]{26, 78}, new int[]{596, 0}, new int[]{53, 0}};
        this.buttonPositions = new int[][]{new int[]{1, 88}, new int[]{9, 81}, new int[]{27, 79}, new int[]{38, 85}};
        final int[][] ranges = {new int[]{0, 82}, new int[]{190, 260}};
        this.decorations = new int[][]{new int[]{104, 131}, new int[]{117, 122}, new int[]{129, 133}};
        this.unlockedMask = 0;
        this.diceFaces = new int[]{208, 209, 210, 211, 212, 213};
        this.luckRoll = 0;
        this.blinkStep2 = 6;
        this.blinkImage = null;
        // Indexed by charIndex 0 to 9. paint multiplies the entry by four with a left shift before
        // formatting it; for charIndex 0 that is 50 << 2 = 200.
        this.specialtyFans = new int[]{50, 40, 35, 24, 21, 12, 11, 5, 4, 83};
        this.focusSlot = -1;
        this.offerActions = true;
        this.selfDrawPending = false;
        this.claimsOpen = false;
        // Device-dependent build switch
        this.duration = "Nokia".equals("Samsung") ? 6 : 18;
        this.shownDiscards = new byte[4];
        this.seatLabel = null;
        this.payoutStep = 30;
        this.fanIds = new int[20];
        this.fanIdCount = 0;
        this.cardPosA = new int[][]{new int[]{80, 160}, new int[]{70, 160}, new int[]{50, 160}, new int[]{70, 160}, new int[]{55, 160}, new int[]{75, 130}, new int[]{55, 160}, new int[]{80, 155}, new int[]{70, 162}, new int[]{20, 150}};
        final int[][] pathA = {new int[]{48, 173}, new int[]{80, 69}, new int[]{165, 81}, new int[]{208, 139}, new int[]{120, -50}};
        final int[][] pathB = {new int[]{138, 242}, new int[]{190, 127}, new int[]{490, 155}, new int[]{566, 256}, new int[]{120, -50}};
        final int[][] pathC = {new int[]{8, 110}, new int[]{45, 28}, new int[]{91, 14}, new int[]{139, 118}};
        final int[][] pathD = {new int[]{93, 185}, new int[]{161, 73}, new int[]{436, 66}, new int[]{497, 198}};
        final int[] originA = {150, 174};
        final int[] originB = {342, 144};
        this.bagPoints = new int[][]{new int[]{-10, 190}, new int[]{-15, 190}, new int[]{-40, 190}, new int[]{-30, 190}, new int[]{-35, 190}, new int[]{-15, 160}, new int[]{-38, 200}, new int[]{-30, 190}, new int[]{-30, 190}, new int[]{-68, 178}};
        this.cardPosC = new int[][]{new int[]{173, 190}, new int[]{170, 190}, new int[]{148, 190}, new int[]{160, 190}, new int[]{155, 190}, new int[]{170, 160}, new int[]{160, 200}, new int[]{190, 190}, new int[]{172, 190}, new int[]{166, 178}};
        this.hurryLimit = 150;
        this.lastHurry = -1;
        this.musicEnabled = true;
        this.bits = new long[4];
        this.tileOrder = new byte[14];
        this.wheelSettled = true;
        this.wheelEffect = 0;
        this.wobbling = false;
        this.captionTicks = 0;
        this.textScrollX = 120;
        this.doubleTapCounter = 0;
        this.lastKey = DisplayHost.NO_KEY;
        this.tapRound = 0;
        this.tapChar = '\0';
        this.deviceName = null;
        this.profileName = "player";
        this.profileStake = "1";
        this.itemList = new Vector();
        // A static write: the context becomes visible to every instance, not just this one.
        BattleView.game = game;
        // Each animation is loaded only when its static field is still null, so repeated
        // construction never loads it again.
        if (BattleView.animation == null) {
            BattleView.animation = new SpriteAnimation("rd", 260);
        }
        if (BattleView.unlockAnimation == null) {
            BattleView.unlockAnimation = new SpriteAnimation("ed", 57);
        }
    }

    /**
     * Commits only when a choice is pending. For example, with selected 2 and pendingSelected 5,
     * the call leaves previousSelected 2, selected 5 and pendingSelected -1. A second call then
     * returns at once, because the pending value is negative.
     */
    public final void commitSelection() {
        if (this.pendingSelected < 0) {
            return;
        }
        this.previousSelected = BattleView.selected;
        BattleView.selected = this.pendingSelected;
        this.pendingSelected = -1;
        // Whatever ready held before, it is true after any commit that passes the guard.
        if (!this.ready) {
            this.ready = true;
        }
    }

    /**
     * Draws in layers, each later call painting over the earlier ones: the background, three
     * background strips, a panel, the menu tile, the name, then the portrait, lock overlay or
     * animated pet, then the text lines, a marker, and finally both banners on top.
     */
    public final void paint(final Graphics g) {
        drawTiledBackground();
        // Draws three strips at y = 75, 125 and 175. Anchor 20 is TOP | LEFT in MIDP Graphics.
        for (int i = 0; i < 3; ++i) {
            g.drawImage(this.background, 0, 75 + i * 50, 20);
        }
        drawPanel(0, 120, 0, 112, 320, 0, -1);
        // Anchor 3 is HCENTER | VCENTER, so the tile is centred on menuPoints[5].
        g.drawImage(GameCanvas.rpBank.getImage(30 + this.menuSizes[5] - 1, this.menuFrames[(5 + this.charIndex) % 11]), this.menuPoints[5][0], this.menuPoints[5][1], 3);
        // The name shows when the unlock bit for charIndex is set, for index 10, or for any index
        // up to 8. Index 9 therefore needs its bit set, while index 8 shows its name even when
        // locked.
        if ((this.unlockedMask >> this.charIndex & 0x1) != 0x0 || this.charIndex == 10 || this.charIndex <= 8) {
            drawOutlinedText((this.charIndex == 10) ? "\u968f\u673a" : this.characterNames[this.charIndex], 180, 70, 20, 16711680, 16776960);
        }
        int j = 0;
        // Vertical offset for drawFlyer's second argument: index 2 gives y = 30 - 25 = 5, index 9
        // gives 30 - 40 = -10, and every other index gives 30.
        if (this.charIndex == 2) {
            j = -25;
        } else if (this.charIndex == 9) {
            j = -40;
        }
        // The threshold here is above 7, not above 8 as at the name check, so a locked index 8
        // gets this overlay even though its name still shows.
        if ((this.unlockedMask >> this.charIndex & 0x1) == 0x0 && this.charIndex != 10 && this.charIndex > 7) {
            for (int x = 0; x < 3; ++x) {
                // Three copies, one sheet width apart, starting one width left of x = 77. With a
                // width of 40 they land at x = 37, 77 and 117, all centred at y = 148.
                g.drawImage(GameCanvas.rpBank.load(26), this.menuPoints[5][0] - GameCanvas.rpBank.currentImage.getWidth() + GameCanvas.rpBank.currentImage.getWidth() * x, this.menuPoints[5][1], 3);
            }
        }
        else if (this.charIndex == 10) {
            // blinkTimer / 3 % 3 advances once every 3 ticks and cycles 0, 1, 2. It selects both
            // frame 34, 35 or 36 and the matching petPoints entry; for example, blinkTimer 7 gives
            // 2, which is frame 36 at (86, 169). Anchor 33 is HCENTER | BOTTOM.
            g.drawImage(GameCanvas.rpBank.load(34 + this.blinkTimer / 3 % 3), this.petPoints[this.blinkTimer / 3 % 3][0], this.petPoints[this.blinkTimer / 3 % 3][1], 33);
        }
        else {
            // The first argument steps by 26 per index; charIndex 3 gives 24 + 78 = 102.
            this.drawFlyer(24 + 26 * this.charIndex, 30 + j, 209, 0);
        }
        // A locked index above 8, other than 10, gets a single fixed label and none of the labels2
        // lines.
        if ((this.unlockedMask >> this.charIndex & 0x1) == 0x0 && this.charIndex != 10 && this.charIndex > 8) {
            drawOutlinedText("\u9690\u85cf\u89d2\u8272", 125, 120, 20, 16777215, 16711680);
        }
        else if (this.charIndex == 10) {
            // Index 10 lists every labels2 line from y = 120, 19 pixels apart; labels2 must be
            // non-null here.
            for (int x = 0; x < labels2.length; ++x) {
                drawOutlinedText(labels2[x], 125, 120 + x * 19, 20, 16777215, 16711680);
            }
        }
        else {
            // The formatted requirement takes the first row at y = 120, so the labels2 lines below
            // start one row down at 139, then 158, and so on.
            drawOutlinedText("\u64c5\u957f\uff1a" + GameCanvas.fanTable.lineAt(this.specialtyFans[this.charIndex] << 2), 125, 120, 20, 16777215, 16711680);
            for (int x = 0; x < labels2.length; ++x) {
                drawOutlinedText(labels2[x], 125, 120 + 19 * (1 + x), 20, 16777215, 16711680);
            }
        }
        // Draws the marker at (55, 160) once, on the first entry of seatCharacters other than index 1
        // that equals charIndex. The break stops duplicate matches from drawing it again.
        if (this.slotAnim == 0) {
            for (int i = 0; i < this.seatCharacters.length; ++i) {
                if (i != 1) {
                    if (this.seatCharacters[i] == this.charIndex) {
                        g.drawImage(GameCanvas.rpBank.load(0), 55, 160, 20);
                        break;
                    }
                }
            }
        } else {
            // Crops frame 0 to a width of one third of the sheet width times slotAnimStep. For
            // example, a sheet 90 wide with slotAnimStep 2 shows 60 pixels, at full sheet height.
            GameCanvas.drawRegion(GameCanvas.rpBank.load(0), 55, 160, 0, 0, GameCanvas.rpBank.currentImage.getWidth() / 3 * this.slotAnimStep, GameCanvas.rpBank.currentImage.getHeight());
        }
        // The banners are drawn last, so they sit above everything else painted in this method.
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
    }

    /*
     * Drives several menu and settings screens: picking characters into slots, three versions of an
     * animated menu, a volume screen, a statistics screen and a settings submenu. Key handlers read
     * the current key through GameCanvas.getDialogResult(DisplayHost.keyCode), move cursor fields and
     * call GameCanvas.requestState to change screen. Paint methods draw from those same fields. The
     * tick methods step the animations: advanceCursor* raise revealFrame every frame so menu rows appear
     * one at a time, and tick3 runs the slot insert and remove animation and moves on once every slot
     * is filled. The statistics arrays and statLevel are static, so all instances share them.
     */

    public int status;
    public static String[] messages;
    public static EncoderState encoderState;
    public static int counter = 0;

    int cursor2 = -1;
    
    boolean active5; // 闪烁方向
    /**
     * Read once, when the object is built. It then bounds the primary menu's reveal ramp, its row
     * loops and its cursor wrap.
     */
    private int menuCount;
    private String menuItems2[];
    private int menuItemCount;
    private int secondaryCount;


    /**
     * One colour per filled volume bar. paintVolume indexes it by bar number, so
     * Options.VOLUME_MAX may not exceed four.
     */


    /**
     * Handles keys on the slot screen. charIndex moves over 5..10, and confirm either toggles that
     * character in or out of a slot or, for 10, fills every empty slot at random.
     */
    public final void processKeys() {
        if (slotAnim != 0)
            return;
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            GameCanvas.requestState(2);
            return;
        case -6:
        case -5: // 确定
        case 53:
        case 103:
            // Indexes 5..7 can always be chosen and 10 is never locked. For 8 or 9 the matching
            // mask bit must be set. Example: charIndex 9 with only bit 8 set gives bit 9 = 0, so
            // state 115 is requested and nothing changes.
            if ((unlockedMask >> charIndex & 1) == 0 && charIndex != 10 && charIndex > 7) {
                GameCanvas.requestState(115);
                return;
            }
            if (charIndex == 10) {
                // 随机补满所有空位
                int range = 2;
                for (int i = 8; i < 11; i++)
                    if ((unlockedMask >> i & 1) == 1)
                        range++;
                // Slot 1 is never filled or compared here, nor anywhere else in the slot logic.
                for (int i = 0; i < seatCharacters.length; i++) {
                    if (i == 1)
                        continue;
                    // Draws again until an id is found that no earlier slot (other than slot 1)
                    // already holds. Filled slots keep their ids.
                    while (seatCharacters[i] == -1) {
                        boolean taken = false;
                        int id = DisplayHost.randomNumber(0, range) + 5;
                        for (int j = 0; j < i; j++)
                            if (j != 1 && seatCharacters[j] == id) {
                                taken = true;
                                break;
                            }
                        if (!taken)
                            seatCharacters[i] = id;
                    }
                }
                // Same finishing sequence that tick3 runs after the last manual insertion: refresh
                // the slots, take the scene from slot 0, then request state 81.
                updateSlots();
                currentScene = seatCharacters[0];
                GameCanvas.requestState(81);
                return;
            }
            // Toggle. If the character is already in a slot, it is cleared and a remove animation
            // starts at step 3, counting down. Otherwise it goes into the first empty slot and the
            // insert animation starts at step 0, counting up. If no slot is empty, nothing
            // happens.
            boolean notFound = true;
            for (int i = 0; i < seatCharacters.length; i++)
                if (i != 1 && seatCharacters[i] == charIndex) {
                    slotAnim = 2;
                    slotAnimStep = 3;
                    seatCharacters[i] = -1;
                    notFound = false;
                    break;
                }
            if (notFound) {
                for (int i = 0; i < seatCharacters.length; i++)
                    if (i != 1 && seatCharacters[i] == -1) {
                        slotAnim = 1;
                        slotAnimStep = 0;
                        seatCharacters[i] = charIndex;
                        break;
                    }
            }
            break;
        case -4: // 右/下
        case -2:
        case 54:
        case 56:
        case 98:
        case 104:
            // The cursor wraps over the range 5..10 in both directions, so 10 moves to 5 and 5
            // moves back to 10.
            charIndex++;
            if (charIndex > 10)
                charIndex = 5;
            GameCanvas.updateDescriptionLines();
            break;
        case -3: // 左/上
        case -1:
        case 50:
        case 52:
        case 102:
        case 116:
            charIndex--;
            if (charIndex < 5)
                charIndex = 10;
            GameCanvas.updateDescriptionLines();
            return;
        }
    }

    /**
     * Per-frame tick for the slot screen. It updates the blink flag and steps the current slot
     * animation.
     */
    public final void tick3() {
        if (active5) {
            blinkTimer++;
            if (((blinkTimer / 3) % 3) > 2)
                active5 = !active5;
        } 
        else {
            blinkTimer--;
            if (blinkTimer < 0)
                active5 = !active5;
        }
        // The insert animation runs four more ticks (slotAnimStep 1..4) and then ends. The screen only
        // moves on when no slot other than slot 1 is still -1.
        if (slotAnim == 1) {
        	slotAnimStep++;
        	if (slotAnimStep > 3) {
                slotAnim = 0;
                boolean allFilled=true;
                for (int i=0;i<seatCharacters.length;++i)
                    if (i!=1&&seatCharacters[i]==-1) {
                        allFilled=false;
                        break;
                    }
                if (allFilled){
                    updateSlots();
                    currentScene = seatCharacters[0];
                    GameCanvas.requestState(81);
                }
            }
        } 
        else if (slotAnim == 2) {
            slotAnimStep--;
            if (slotAnimStep < 0)
                slotAnim = 0;
        }
    }


    /**
     * Ends the reveal ramp once every row has shown: row i appears when revealFrame passes 8 + i.
     * Example: a 6-row menu requests state 97 when revealFrame reaches 15.
     */
    public final void updateStoryMenuOpening() {
        tickActions();
        revealFrame++;
        if (revealFrame > menuCount + 8)
			GameCanvas.requestState(97);
    }
    /**
     * Same ramp as the primary version, bounded by secondaryCount, and it leads to state 99.
     */
    public final void updateFreeMenuOpening() {
        tickActions();
        revealFrame++;
        if (revealFrame > secondaryCount + 8)
            GameCanvas.requestState(99);
    }
    /**
     * Same ramp as advanceCursorSecondary, but it leads to state 112.
     */
    public final void updateLinkMenuOpening() {
        tickActions();
        revealFrame++;
        if (revealFrame > secondaryCount + 8)
            GameCanvas.requestState(112);
    }
    
    
    public final void updateStoryMenu() {
        tickActions();
    }
    public final void updateFreeMenu() {
        tickActions();
    }
    

    
    /**
     * Animated menu. drawMenuItems gets min(revealFrame, menuCount) panels, so the panels build first
     * and the labels follow. The icon's x is centred on the screen width of 240 using 18 pixels
     * per character of menuItemsWithStats[4]. Example: a 4-character label gives (240 + 72) / 2 +
     * 2 = 158.
     */
    public final void drawStoryMenuOpening(Graphics graphics) {
        drawTable2(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, (revealFrame > menuCount ? menuCount : revealFrame), menuRow);
        if (revealFrame > 8) {
            for (int i = 0; i < (revealFrame - 8) && i < menuCount; i++) {
                drawText(menuItems[i], 120, 25 + i * 30 + 3, 17, i == menuRow ? 0 : 0xFFFFFF);
                if (i == 4)
                    graphics.drawImage(GameCanvas.menuSprites.load(3), ((240 + menuItemsWithStats[4].length() * 18) / 2) + 2, 148, 20);
            }
        }
    }
    public final void drawFreeMenuOpening(Graphics graphics) {
        drawTable2(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, (revealFrame > secondaryCount ? secondaryCount : revealFrame), menuRow);
        if (revealFrame > 8) {
            for (int i = 0; i < (revealFrame - 8) && i < secondaryCount; i++) {
                drawText(menuItemsWithStats[i], 120, 25 + i * 30 + 3, 17, i == menuRow ? 0 : 0xFFFFFF);
                if (i == 4)
                    graphics.drawImage(GameCanvas.menuSprites.load(3), ((240 + menuItemsWithStats[4].length() * 18) / 2) + 2, 148, 20);
            }
        }
    }
    /**
     * Same reveal as the other two versions, over menuItems2, with no icon.
     */
    public final void drawLinkMenuOpening(Graphics graphics) {
        drawTable2(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, (revealFrame > menuItemCount ? menuItemCount : revealFrame), menuRow);
        if (revealFrame > 8) {
            for (int i = 0; i < (revealFrame - 8) && i < menuItemCount; i++)
                drawText(menuItems2[i], 120, 25 + i * 30 + 3, 17, i == menuRow ? 0 : 0xFFFFFF);
        }
    }
    /**
     * Static form of the primary menu, with every row drawn at once. The dialog buttons are drawn
     * only while confirmDialogOpen is set and slidePanel returns true.
     */
    public final void drawStoryMenu(Graphics graphics) {
        drawTable2(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, menuCount, menuRow);
        for (int i = 0; i < menuCount; i++)
            drawText(menuItems[i], 120, 25 + i * 30 + 3, 17, i == menuRow ? 0 : 0xFFFFFF);
        graphics.drawImage(GameCanvas.menuSprites.load(3), ((240 + menuItemsWithStats[4].length() * 18) / 2) + 2, 148, 20);
        if (confirmDialogOpen && game.slidePanel(160, 60, false)) {
            GameCanvas.drawPendingText();
            game.drawPanelChoices("是", "否");
        }
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
    }
    /**
     * Static form of the secondary menu, with the same icon and confirm-dialog overlay as the
     * primary list.
     */
    public final void drawFreeMenu(Graphics graphics) {
        drawTable2(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, secondaryCount, menuRow);
        for (int i = 0; i < secondaryCount; i++)
            drawText(menuItemsWithStats[i], 120, 25 + i * 30 + 3, 17, i==menuRow ? 0 : 0xFFFFFF);
        graphics.drawImage(GameCanvas.menuSprites.load(3), ((240 + menuItemsWithStats[4].length() * 18) / 2) + 2, 148, 20);
        if (confirmDialogOpen && game.slidePanel(160, 60, false)) {
            GameCanvas.drawPendingText();
            game.drawPanelChoices("是", "否");
        }
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
    }
    /**
     * Static form of the tertiary menu: no icon and no dialog overlay.
     */
    public final void drawLinkMenu(Graphics graphics) {
        drawTable2(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, menuItemCount, menuRow);
        for (int i = 0; i < menuItemCount; i++)
            drawText(menuItems2[i], 120, 25 + i * 30 + 3, 17, i==menuRow ? 0 : 0xFFFFFF);
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
    }

    /**
     * Volume meter. Bar i sits at x = 143 + 8i and is 4i pixels taller than bar 0. Every bar ends
     * at y 105, because 98 - 4i + 7 + 4i = 105, so the bars rise like steps. Bars below
     * GameCanvas.volume are filled with their level colour and the rest are outlined panels.
     * Example: volume 2 fills bars 0 and 1.
     */
    public final void drawVolumeScreen(Graphics graphics) {
        drawTiledBackground();
        drawPulseA(8, 90);
        drawPulseB(198, 90);
        graphics.drawImage(GameCanvas.menuSprites.load(24), 90, 85, 17);
        for (int i = 0; i < Options.VOLUME_MAX; i++) {
            if (i >= GameCanvas.volume)
                drawPanel(0, 143 + i * 8, 98 - i * 4, 4, 7 + i * 4, 0, 0xFFFFFF);
            else {
                graphics.setColor(levelColors[i]);
                graphics.fillRect(143 + i * 8, 98 - i * 4, 4, 7 + i * 4);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(143 + i * 8, 98 - i * 4, 4, 7 + i * 4);
            }
        }
        drawRightKeyLabel(null);
    }

    /**
     * Passes volume ± 1 straight to setVolumeLevel; nothing here checks the bounds. A failed sound play
     * is swallowed, so the volume change still holds.
     */
    public static void handleVolumeScreenKeys() {
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            GameCanvas.requestState(GameCanvas.previousState);
            break;
        case -4: // 右
        case 54:
        case 104:
            GameCanvas.setVolumeLevel(GameCanvas.volume + 1);
            try {
                DisplayHost.playAudio(new SoundPlayer("choose"), false);
            } 
            catch (Exception e) {
            }
            break;
        case -3: // 左
        case 52:
        case 102:
            GameCanvas.setVolumeLevel(GameCanvas.volume - 1);
            try {
                DisplayHost.playAudio(new SoundPlayer("choose"), false);
            } 
            catch (Exception e) {
            }
            break;
        }
    }
    
    
    
    /**
     * While the confirm dialog is open, a choice key selects a button, and pressing the button
     * that is already selected confirms it. handlePanelKeys then runs the dialog either way, and the
     * menu ignores the key.
     */
    public final void handleStoryMenuKeys() {
        if (confirmDialogOpen) {
            if (GameCanvas.keyAsIs(GameCanvas.getDialogResult(DisplayHost.keyCode)) >= 1 && GameCanvas.keyAsIs(GameCanvas.getDialogResult(DisplayHost.keyCode)) <= 5) {
                if (GameCanvas.menuChoice == GameCanvas.getDialogResult(DisplayHost.keyCode) - 1)
                    GameCanvas.isDialogConfirmed();
                else
                	GameCanvas.menuChoice = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
            }
            GameCanvas.handlePanelKeys(2, true);
            return;
        }
        // A numbered result from 1 to 20 moves the highlight straight to row n - 1. None of these
        // values matches a switch case below, so it only moves the cursor.
        if (GameCanvas.getDialogResult(DisplayHost.keyCode) >= 1 && GameCanvas.getDialogResult(DisplayHost.keyCode) <= 20)
            menuRow = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            try {
                DisplayHost.play(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            GameContext.requestState(32);
            break;
        case -5: // 确定
        case 103:
        case 53:
        case -6:
            try {
                DisplayHost.play(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            // Each row leads to its own state. Row 3 starts the title_score music first, row 7
            // opens the back-to-main confirm dialog instead of leaving, and row 8 quits the app.
            switch (menuRow) {
            case 0:
            	GameCanvas.requestState(32);
                break;
            case 1:
            	GameCanvas.requestState(103);
                break;
            case 2:
            	GameCanvas.requestState(91);
                break;
            case 3:
                try {
                    DisplayHost.playAudio(new SoundPlayer("title_score"));
                } 
                catch (Exception e1) {
                }
                GameCanvas.requestState(92);
                break;
            case 4:
                GameCanvas.requestState(90);
                break;
            case 5:
            	GameCanvas.requestState(102);
                break;
            case 6:
            	GameCanvas.requestState(4);
                break;
            case 7:
                confirmDialogOpen = true;
                GameCanvas.setPendingText("是否回主菜单？");
                break;
            case 8:
                DisplayHost.exitApp();
                break;
            default:
            }
            break;
        case 98: // 箭头下
        case -2:
        case 56:
            // The wrap flag is true, so moving down from the last row returns to row 0.
            menuRow = DisplayHost.indexAfter(menuRow, menuCount, true);
            break;
        // Codes -1, 116 and 50 all fall through to the same up move.
        case -1: // 箭头上
        case 116:

        case 50:
            menuRow = DisplayHost.indexBefore(menuRow, menuCount, true);
            break;
        }
    }
    
    /**
     * Same flow as handleSelectPrimary, except that row 2 leads to state 100 and the cursor wraps
     * over secondaryCount.
     */
    public final void handleFreeMenuKeys() {
        if (confirmDialogOpen) {
            if (GameCanvas.keyAsIs(GameCanvas.getDialogResult(DisplayHost.keyCode)) >= 1 && GameCanvas.keyAsIs(GameCanvas.getDialogResult(DisplayHost.keyCode)) <= 5) {
                if (GameCanvas.menuChoice == GameCanvas.getDialogResult(DisplayHost.keyCode) - 1)
                	GameCanvas.isDialogConfirmed();
                else
                	GameCanvas.menuChoice = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
            }
            GameCanvas.handlePanelKeys(2, true);
            return;
        }
        if (GameCanvas.getDialogResult(DisplayHost.keyCode) >= 1 && GameCanvas.getDialogResult(DisplayHost.keyCode) <= 20)
            menuRow = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            try {
                DisplayHost.play(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            GameCanvas.requestState(32);
            break;
        case -5: // 确定
        case 103:
        case 53:
        case -6:
            try {
                DisplayHost.playAudio(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            switch (menuRow) {
            case 0:
            	GameCanvas.requestState(32);
                break;
            case 1:
            	GameCanvas.requestState(103);
                break;
            case 2:
            	GameCanvas.requestState(100);
                break;
            case 3:
                try {
                    DisplayHost.playAudio(new SoundPlayer("title_score"));
                } 
                catch (Exception e1) {
                }
                GameCanvas.requestState(92);
                break;
            case 4:
                GameCanvas.requestState(90);
                break;
            case 5:
            	GameCanvas.requestState(102);
                break;
            case 6:
            	GameCanvas.requestState(4);
                break;
            case 7:
                confirmDialogOpen = true;
                GameCanvas.setPendingText("是否回主菜单？");
                break;
            case 8:
                DisplayHost.exitApp();
                break;
            default:
            }
            break;
        case 98: // 箭头下
        case -2:
        case 56:
            menuRow = DisplayHost.indexAfter(menuRow, secondaryCount, true);
            break;

        case -1: // 箭头上
        case 116:

        case 50:
            menuRow = DisplayHost.indexBefore(menuRow, secondaryCount, true);
            break;

        }
    }

    /**
     * Tertiary menu with no confirm dialog. Rows 5 and 6 call game.sendMessage(20) before going to
     * state 2 or quitting the app.
     */
    public final void handleLinkMenuKeys() {
        if (GameCanvas.getDialogResult(DisplayHost.keyCode) >= 1 && GameCanvas.getDialogResult(DisplayHost.keyCode) <= 20)
            menuRow = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            try {
                DisplayHost.playAudio(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            GameCanvas.requestState(32);
            break;

        case 103:
        case 53:
        case -6:
        case -5: // 选择
            try {
                DisplayHost.playAudio(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            switch (menuRow) {
            case 0:
            	GameCanvas.requestState(32);
                break;
            case 1:
            	GameCanvas.requestState(103);
                break;
            case 2:
                try {
                    DisplayHost.playAudio(new SoundPlayer("title_score"));
                } 
                catch (Exception e1) {
                }
                GameCanvas.requestState(92);
                break;
            case 3:
            	GameCanvas.requestState(114);
                break;
            case 4:
                GameCanvas.requestState(4);
                break;
            case 5:
                game.sendMessage(20);
                GameCanvas.requestState(2);
                break;
            case 6:
                game.sendMessage(20);
                DisplayHost.exitApp();
            }
            break;
        case 98: // 箭头下
        case -2:
        case 56:
        	menuRow = DisplayHost.indexAfter(menuRow, menuItemCount, true);
            break;

        case -1: // 箭头上
        case 116:

        case 50:
        	menuRow = DisplayHost.indexBefore(menuRow, menuItemCount, true);
            break;
        
        }
    }
    
    
    
    /**
     * Resets the statistics level to the default before the statistics screen is shown.
     */
    public final void loadStatistics() {
    	statLevel =defaultStatIndex;
        cacheTile(0, 30, 30, 0, 50);
    }
    /**
     * Statistics page for the level picked by statLevel. Draws are derived as total minus wins
     * minus losses; example: 10 total, 5 wins and 2 losses show 3 draws. Below the text, a red
     * triangle is drawn in the 72×72 box at (138, 70), with offset 36 as the centre.
     */
    public static void paintStatistics(Graphics g) {
        int w = 72;
        int h = 72;
        int cx = 138;
        int cy = 70;
        drawTiledBackground();
        drawPanel(0, 60, 15, 120, 30, 10, 0xFFFFFF);
        drawText("数据统计", 120, 21, 17, 0xFFFFFF);
        drawPanel(0, 5, 176, 230, 116, 10, 0xFFFFFF);
        drawText("胡牌:" + handsWon[statLevel] + "局", 15, 183, 20, 0xFFFFFF);
        drawText("输牌:" + handsLost[statLevel] + "局", 15, 207, 20, 0xFFFFFF);
        drawText("流局:" + (handsPlayed[statLevel] - handsWon[statLevel] - handsLost[statLevel]) + "局", 15, 231, 20, 0xFFFFFF);
        drawText("总计:" + handsPlayed[statLevel] + "局", 15, 255, 20, 0xFFFFFF);
        drawText("自摸:" + selfDrawWins[statLevel] + "局", 137, 183, 20, 0xFFFFFF);
        drawText("点炮:" + dealInLosses[statLevel] + "局", 137, 207, 20, 0xFFFFFF);
        drawText("最高:" + bestScores[statLevel] + "番", 137, 255, 20, 0xFFFFFF);
        drawPanel(0, 5, 50, 230, 118, 10, 0xFFFFFF);
        g.drawImage(GameCanvas.hdBank.load(2 + GameCanvas.avatarIndex), 48, 60, 20);
        int color = 0xFF0000;
        // With no games played, a small fixed triangle is drawn, and every ratio below avoids
        // dividing by zero.
        if (handsPlayed[statLevel] == 0) {
            DisplayHost.graphics.setColor(color);
            DisplayHost.graphics.fillTriangle(174, 101, 169, 111, 179, 111);
        } 
        else {
            // 三角形三个顶点相对 (cx, cy) 的偏移
        	int py = 36 - 36 * handsWon[statLevel] / handsPlayed[statLevel];
            if (py > 31)
                py = 31;
            // Uses wins minus min(wins, losses), that is the wins above losses and never below 0.
            // Example: 10 games, 5 wins, 2 losses gives 3, so the offset is 36 - 10 = 26.
            int px = 36 - 36 * (handsWon[statLevel]-(handsLost[statLevel] > handsWon[statLevel] ? handsWon[statLevel] : handsLost[statLevel])) / handsPlayed[statLevel];
            if (px > 31)
                px = 31;
            // Same margin pushed downward, with a floor of 41. Example: a margin of 3 in 10 games
            // gives 36 + 10 = 46.
            int pw = 36 + 36 * (handsWon[statLevel]-(handsLost[statLevel] > handsWon[statLevel] ? handsWon[statLevel] : handsLost[statLevel])) / handsPlayed[statLevel];
            if (pw < 41)
                pw = 41;
            int ph = 36;
            int pp = 36;
            // The right vertex moves outward with the self-draw share of selfDrawWins +
            // dealInLosses. It stays at 36 and is then raised to 41 when both counts are zero.
            if (selfDrawWins[statLevel] + dealInLosses[statLevel] > 0) {
                ph = 36 + 36 * selfDrawWins[statLevel] / (selfDrawWins[statLevel] + dealInLosses[statLevel]);
                pp = 36 + 36 * selfDrawWins[statLevel] / (selfDrawWins[statLevel] + dealInLosses[statLevel]);
            }
            if (ph < 41)
                ph = 41;
            if (pp < 41)
                pp = 41;
            DisplayHost.graphics.setColor(color);
            DisplayHost.graphics.fillTriangle(cx + 36, py + cy, px + cx, pw + cy, ph + cx, pp + cy);
        }
        // Drawn after the triangle, so it sits on top of it in the same box.
        ImageScaler.draw(cx, cy, w, h);
        drawText("智力", 174, 52, 17, 0xFFFFFF);
        drawText("魅力", 138, 142, 17, 0xFFFFFF);
        drawText("手气", 210, 142, 17, 0xFFFFFF);
        String size = "初级中级高级";
        // Each level name is two characters, so statLevel * 2 picks out one name from the joined
        // string.
        size = size.substring(statLevel * 2, (statLevel + 1) * 2);
        drawOutlinedText(size, 67, 144, 17, 0xFFFFFF, 0);
        drawPulseA(20, 145);
        drawPulseB(87, 145);
        drawRightKeyLabel(null);
    }

    /**
     * Left and right wrap the level over 0..2, and cancel requests state 99.
     */
    public static void handleStatKeys() {
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            try {
                DisplayHost.playAudio(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            GameCanvas.requestState(99);
            break;
        case -4: // 右
        case 54:
        case 104:
        	statLevel = DisplayHost.indexAfter(statLevel, 3, true);
            break;
        case -3: // 左
        case 52:
        case 102:
        	statLevel = DisplayHost.indexBefore(statLevel, 3, true);
            break;

        }
    }
    
    /**
     * Settings submenu. alpha is the selected row and previousRow keeps the row before it for the
     * move animation.
     */
    public final void handleSubMenuKeys() {
        // While the clear-data dialog is up, a choice key only selects a button, and handlePanelKeys
        // runs with false. Unlike the menu dialogs, pressing the selected button again does not
        // confirm it here.
        if (resetConfirmOpen) {
            if (GameCanvas.keyAsIs(GameCanvas.getDialogResult(DisplayHost.keyCode)) >= 1 && GameCanvas.keyAsIs(GameCanvas.getDialogResult(DisplayHost.keyCode)) <= 5)
                GameCanvas.menuChoice = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
            GameCanvas.handlePanelKeys(2, false);
            return;
        }
        // Every key is ignored until the move animation clears scrolling.
        if (scrolling)
            return;
        // Results 1 to 5 jump straight to row n - 1 and start the move animation.
        if (GameCanvas.getDialogResult(DisplayHost.keyCode) >= 1 && GameCanvas.getDialogResult(DisplayHost.keyCode) <= 5) {
        	previousRow = alpha;
            alpha = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
            scrolling = true;
            return;
        }
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
        	GameCanvas.requestState(GameCanvas.previousState);
            break;

        case -5: // 确定
        case 103:
        case 53:
        case -6:
            // Confirm acts only on rows 2 to 4. Rows 2 and 3 flip a toggle and row 4 opens the
            // clear-data dialog.
            switch (alpha) {
            case 2:
            	GameCanvas.soundOn = !GameCanvas.soundOn;
                break;
            case 3:
            	GameCanvas.luckEnabled = !GameCanvas.luckEnabled;
                break;
            case 4:
            	GameCanvas.setPendingText("清除游戏所有存盘和记录，是否继续?");
                resetConfirmOpen = true;
                break;
            default:
            }
            break;

        case 116: // 箭头上
        case -1:
        case 50:
        	previousRow = alpha;
            // The arrows cycle over 5 rows when coming from state 101 or 2, and over only rows 0
            // and 1 otherwise.
            alpha =DisplayHost.indexBefore(alpha, GameCanvas.previousState == 101 || GameCanvas.previousState == 2 ? 5 : 2, true);

            scrolling = true;
            break;

        case 98: // 箭头下
        case 56:
        case -2:
        	previousRow = alpha;
            alpha = DisplayHost.indexAfter(alpha, GameCanvas.previousState == 101 || GameCanvas.previousState == 2 ? 5 : 2, true);
            scrolling = true;
            break;

        case -4: // 右
        case 54:
        case 104:
            // Right changes the row's value: the avatar wraps over 6, the volume goes up by one,
            // and the toggles flip. Left flips the toggles in the same way.
            switch (alpha) {
            case 0:
            	GameCanvas.avatarIndex = DisplayHost.indexAfter(GameCanvas.avatarIndex, 6, true);
                break;
            case 1:
            	GameCanvas.setVolumeLevel(GameCanvas.volume + 1);
                try {
                    DisplayHost.playAudio(new SoundPlayer("choose"), false);
                } 
                catch (Exception e) {
                }
                break;
            case 2:
            	GameCanvas.soundOn = !GameCanvas.soundOn;
                break;
            case 3:
            	GameCanvas.luckEnabled = !GameCanvas.luckEnabled;
                break;
            }
            break;
        case -3: // 左
        case 52:
        case 102:
            switch (alpha) {
            case 0:
            	GameCanvas.avatarIndex = DisplayHost.indexBefore(GameCanvas.avatarIndex, 6, true);
                break;
            case 1:
            	GameCanvas.setVolumeLevel(GameCanvas.volume - 1);
                try {
                    DisplayHost.playAudio(new SoundPlayer("choose"), false);
                } 
                catch (Exception e) {
                }
                break;
            case 2:
            	GameCanvas.soundOn = !GameCanvas.soundOn;
                break;
            case 3:
            	GameCanvas.luckEnabled = !GameCanvas.luckEnabled;
                break;
            }
            break;
        }
    }

    /*
     * Runs the front-end screens: the scrolling intro, the start menu, the main menu, settings,
     * options, help and about. Each screen has a tick method that advances counters, a key handler
     * that reads DisplayHost.keyCode or heldKey through GameCanvas.keyAsIs, and a draw method that
     * renders from the same fields. A handler that accepts a move sets a lock (menuLocked or locked)
     * and ignores keys until the tick method has counted cursorStep past 8 and cleared it.
     * drawMenuItem reads cursorStep during that lock to animate the chosen item. Screen changes go
     * through GameCanvas.requestState. Panels are tiled from the panelTiles slots, which cacheTile
     * must fill before drawPanel uses them.
     */

    public static int sharedCounter = 0;
    int lastCursor = -1;
    int subPhase;
    /**
     * Fill colors for the settings volume bars, indexed by bar position.
     */
    /**
     * Transform codes passed to drawImageTransformed for the menu arrows; each one lasts two animTick
     * frames.
     */
    private int[] tickColors = {0, 5, 3, 6};
    /**
     * Index of the first of the three start-menu entries on screen.
     */
    public static int itemCount = 0;
    /**
     * Multiplier on the intro item sway; it starts at 4 and drops by one at each sway reversal.
     */
    private int swayScale;
    /**
     * Intro frame counter; it drives every slide and the start-key gate.
     */
    private int introFrame;
    /**
     * Vertical bob of the intro logo, added as 3 pixels per unit.
     */
    private int logoBob;
    /**
     * Horizontal sway offset of the intro items, oscillating between about -3 and 3.
     */
    private int introSway;

    /**
     * Advances the settings highlight slide by one frame. After four ticks (slideFrame 0 to 3) it
     * clears scrolling, so the slide lasts four frames.
     */
    public final void tickFlash() {
        if (this.scrolling) {
            this.slideFrame++;
            if (this.slideFrame > 3) {
                this.slideFrame = 0;
                this.scrolling = false;
            }
        }
    }

    public final void drawSettings(Graphics g) {
        drawTiledBackground();
        int offs = 0;
        // The offset shrinks to zero over the slide. For example, previousRow 2 and alpha 1 give 47,
        // 31, 15 and 0 for slideFrame 0 to 3.
        if (this.scrolling) {
            offs = (this.previousRow - this.alpha) * 47 * (3 - this.slideFrame) / 3;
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
            g.drawImage(GameCanvas.menuSprites.load(i + 24), 90, 38 + 47 * (i + 1), 17);
        }
        if (GameCanvas.previousState == 101 || GameCanvas.previousState == 2) {
            g.drawImage(GameCanvas.menuSprites.load(27), 120, 226, 17);
        }
        // volume bars: filled up to the current volume, outlined above it
        for (int i2 = 0; i2 < Options.VOLUME_MAX; i2++) {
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
            g.drawImage(GameCanvas.menuSprites.load((GameCanvas.soundOn ? 1 : 0) + 22), 158, 132, 17);
            g.drawImage(GameCanvas.menuSprites.load((GameCanvas.luckEnabled ? 1 : 0) + 22), 158, 179, 17);
        }
        if (this.alpha == 4) {
            drawLeftKeyLabel(null);
        }
        drawRightKeyLabel(null);
        // Anchor 3 centers the level sprite on the point horizontally and vertically.
        g.drawImage(GameCanvas.hdBank.load(GameCanvas.avatarIndex + 2), 116, 51, 3);
        // Soft keys are drawn and the dialog is closed only on the frame slidePanel returns true.
        if (this.resetConfirmOpen && game.slidePanel(160, 70, false)) {
            GameCanvas.drawPendingText();
            game.drawPanelChoices("确定", "取消");
        }
    }

    /**
     * Main-menu handler for five entries. Once a move is accepted, menuLocked blocks input until
     * tickAnimation clears it.
     */
    public final void processMenuKeys() {
        if (this.menuLocked) {
            return;
        }
        // A mapped code 1 to 20 selects phase code-1 directly. No case below matches those codes,
        // so a confirm key is still needed to activate the entry.
        if (GameCanvas.keyAsIs(DisplayHost.keyCode) >= 1 && GameCanvas.keyAsIs(DisplayHost.keyCode) <= 20) {
            this.menuLocked = true;
            this.phase = GameCanvas.keyAsIs(DisplayHost.keyCode) - 1;
        }
        switch (GameContext.keyAsIs(DisplayHost.keyCode)) {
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
                            DisplayHost.playAudio(new SoundPlayer("ok"), false);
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
                this.phase = DisplayHost.indexAfter(this.phase, 5, true);
                this.menuLocked = true;
                return;
            case -1:
            case 50:
            case 116:
                this.phase = DisplayHost.indexBefore(this.phase, 5, true);
                this.menuLocked = true;
                return;
            default:
                break;
        }
    }

    public final void pollListInput() {
        switch (GameCanvas.keyAsIs(DisplayHost.heldKey)) {
            case -2:
            case 56:
            case 98:
                if (this.brightness + 11 < GameCanvas.pages.length) {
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
        switch (GameContext.keyAsIs(DisplayHost.keyCode)) {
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
        switch (GameCanvas.keyAsIs(DisplayHost.heldKey)) {
            case -2:
            case 56:
            case 98:
                if (this.brightness + 11 < GameCanvas.pages.length) {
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
        switch (GameContext.keyAsIs(DisplayHost.keyCode)) {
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
            if (i < GameCanvas.pages.length) {
                // lines starting with "0" carry an icon index in their second character
                if (GameCanvas.pages[i].length() > 2 && GameCanvas.pages[i].substring(0, 1).equals("0")) {
                    // The icon is anchored bottom-left (36) 18 pixels below the row top, and the
                    // text is moved right by the icon width. For example, "03abc" draws icon 3 and
                    // then "abc". A non-digit second character makes parseInt throw.
                    g.drawImage(GameCanvas.solBank.load(0 + Integer.parseInt(GameCanvas.pages[i].substring(1, 2))), 18, 52 + (20 * (i - this.brightness)) + 18, 36);
                    drawText(GameCanvas.pages[i].substring(2), GameCanvas.solBank.currentImage.getWidth() + 18, 52 + (20 * (i - this.brightness)), 20, 16777215);
                } else {
                    drawText(GameCanvas.pages[i], 18, 52 + (20 * (i - this.brightness)), 20, 16777215);
                }
            }
        }
        // The full screen clip is restored so the banners and pulses are not cut off.
        g.setClip(0, 0, 240, 320);
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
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
            if (i < GameCanvas.pages.length) {
                drawText(GameCanvas.pages[i], 18, 52 + (20 * (i - this.brightness)), 20, 16777215);
            }
        }
        drawPulseC(214, 42);
        drawPulseD(214, 256);
        this.helpFrame++;
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
    }

    /**
     * Start-menu handler for eight entries, three of them visible at a time, with itemCount as the
     * window offset. Dialog modes are checked before the focus lock so that a dialog always takes
     * the key first.
     */
    public final void handleMenuKeys() {
        if (this.captionShown) {
            // Any pressedKey other than DisplayHost.NO_KEY is offered to confirmDialog, and the selection
            // resets only when that call returns true.
            if (DisplayHost.keyCode != DisplayHost.NO_KEY && GameCanvas.isDialogConfirmed()) {
                GameCanvas.menuChoice = 0;
                return;
            }
            return;
        }
        if (this.confirmDialogOpen) {
            // A dialog result of 1 to 5 either confirms the entry that is already selected or
            // moves the selection to it.
            if (GameCanvas.getDialogResult(GameCanvas.keyAsIs(DisplayHost.keyCode)) >= 1 && GameCanvas.getDialogResult(GameCanvas.keyAsIs(DisplayHost.keyCode)) <= 5) {
                if (GameCanvas.menuChoice == GameCanvas.keyAsIs(DisplayHost.keyCode) - 1) {
                    GameCanvas.isDialogConfirmed();
                } else {
                    GameCanvas.menuChoice = GameCanvas.keyAsIs(DisplayHost.keyCode) - 1;
                }
            }
            GameCanvas.handlePanelKeys(2, true);
            return;
        }
        if (this.menuLocked) {
            return;
        }
        switch (GameContext.keyAsIs(DisplayHost.keyCode)) {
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
                        setTwoPlayers(true);
                        gameMode = 0;
                        GameCanvas.requestState(91);
                        return;
                    case 2:
                        gameMode = 2;
                        DisplayHost.setMusicOn(false);
                        GameCanvas.requestState(64);
                        return;
                    case 3:
                        try {
                            DisplayHost.playAudio(new SoundPlayer("ok"), false);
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
                this.phase = DisplayHost.indexAfter(this.phase, 8, false);
                // Scrolls the window down once the selection passes its last visible row. For
                // example, itemCount 0 and phase 3 gives 3 > 2, so itemCount becomes 1 and rows 1
                // to 3 show.
                if (this.phase > itemCount + 3 - 1) {
                    itemCount++;
                }
                this.menuLocked = true;
                return;
            case -1:
            case 50:
            case 116:
                this.phase = DisplayHost.indexBefore(this.phase, 8, false);
                // Scrolls the window up when the selection moves above its first visible row.
                if (itemCount > this.phase) {
                    itemCount--;
                }
                this.menuLocked = true;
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
                this.phase = GameCanvas.keyAsIs(DisplayHost.keyCode) - 1;
                this.menuLocked = true;
                return;
            default:
                return;
        }
    }

    /**
     * Prepares the options screen. Character sprites load only once, and a load failure is
     * swallowed, which leaves them null.
     */
    public final void initOptions() {
        if (GameCanvas.rpBank == null) {
            try {
                GameCanvas.rpBank = new SpriteBank("chs", 48, 48);
            } catch (Exception e) {
            }
        }
        this.topRow = 5;
        defaultStatIndex = 0;
        GameCanvas.twoPlayer = false;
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
     * Options handler with two rows: row 0 toggles twoPlayer and row 1 cycles defaultStatIndex over
     * three values. Every accepted key sets locked.
     */
    public final void handleOptionKeys() {
        if (this.locked) {
            return;
        }
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -7:
                GameCanvas.requestState(GameCanvas.previousState);
                return;
            case -6:
            case -5:
            case 53:
            case 103:
                // Confirming applies the current twoPlayer through setTwoPlayers before requesting
                // state 95.
                setTwoPlayers(GameCanvas.twoPlayer);
                GameCanvas.requestState(95);
                return;
            case -4:
            case 54:
            case 104:
                switch (this.optionCursor) {
                    case 0:
                        GameCanvas.twoPlayer = !GameCanvas.twoPlayer;
                        break;
                    case 1:
                        defaultStatIndex = (byte) DisplayHost.indexAfter(defaultStatIndex, 3, true);
                        break;
                }
                this.locked = true;
                return;
            case -3:
            case 52:
            case 102:
                switch (this.optionCursor) {
                    case 0:
                        GameCanvas.twoPlayer = !GameCanvas.twoPlayer;
                        break;
                    case 1:
                        defaultStatIndex = (byte) DisplayHost.indexBefore(defaultStatIndex, 3, true);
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
     * Row i is centered at y 86+37i. Row 0 shows label 8 or 9 according to twoPlayer, and row 1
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
                    str = 8 + (GameCanvas.twoPlayer ? 1 : 0);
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
        g.drawImage(GameCanvas.rpBank.load(1), 120, 145, 17);
        g.drawImage(GameCanvas.rpBank.load(29), 120, 45, 17);
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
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
            drawMenuItem(i + 4, 120, 96 + (i * 37), i == this.phase && this.menuLocked, (byte) color);
        }
        // The right arrow's x uses the width of the image just fetched, so both arrows stay 10
        // pixels from the screen edges.
        DisplayHost.drawImageTransformed(GameCanvas.menuSprites.load(7), 10, 83 + (this.phase * 37), this.tickColors[(this.animTick / 2) % 4]);
        DisplayHost.drawImageTransformed(GameCanvas.menuSprites.load(7), (240 - GameCanvas.menuSprites.currentImage.getWidth()) - 10, 83 + (this.phase * 37), this.tickColors[(this.animTick / 2) % 4]);
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
    }

    /**
     * Returns the start menu to its first entry and clears the locks and the press state.
     */
    public final void resetMenu() {
        this.itemList.removeAllElements();
        System.gc();
        gameMode = -1;
        this.phase = 0;
        this.menuLocked = false;
        this.buttonImage = ImageScaler.createHighlight(20, 35, 35, 16777215, 10, 255);
        this.dragging = false;
        this.pressCount = 0;
    }

    /**
     * Draws the visible window of start-menu entries, with arrows on the selected row and scroll
     * markers.
     */
    public final void drawStartMenu(Graphics g) {
        DisplayHost.fillDisplay(11925503);
        drawTiledBackground();
        g.drawImage(GameCanvas.menuSprites.load(18), 120, 65, 17);
        for (int i = 0 + itemCount; i < 3 + itemCount; i++) {
            // Icon code i-1, or 3 for entry 3. drawMenuItem maps it to frame variant code+5, and
            // -1 picks the plain frame.
            drawMenuItem(i + 0, 120, 176 + (37 * (i - itemCount)), i == this.phase && this.menuLocked, (byte) (i == 3 ? 3 : i - 1));
        }
        DisplayHost.drawImageTransformed(GameCanvas.menuSprites.load(7), 10, 163 + ((this.phase - itemCount) * 37), this.tickColors[(this.animTick / 2) % 4]);
        DisplayHost.drawImageTransformed(GameCanvas.menuSprites.load(7), (240 - GameCanvas.menuSprites.currentImage.getWidth()) - 10, 163 + ((this.phase - itemCount) * 37), this.tickColors[(this.animTick / 2) % 4]);
        g.drawImage(GameCanvas.menuSprites.load(21), 120, 319, 33);
        // The image drawn at y -28 is menuSprites.currentImage, read after these load(16)
        // calls.
        GameCanvas.menuSprites.load(16);
        GameCanvas.menuSprites.load(16).getHeight();
        g.drawImage(GameCanvas.menuSprites.currentImage, 120, -28, 17);
        // The up marker shows when entries are hidden above. The down marker shows while itemCount
        // is below 5, which is eight entries minus three visible.
        if (itemCount > 0) {
            drawPulseC(108, 76);
        }
        if (itemCount < 5) {
            drawPulseD(108, 283);
        }
        if (this.captionShown && game.slidePanel(160, 40, false)) {
            GameCanvas.drawPendingText();
        }
        if (this.confirmDialogOpen && game.slidePanel(160, 60, false)) {
            GameCanvas.drawPendingText();
            game.drawPanelChoices("是", "否");
        }
    }

    /**
     * Advances the arrow animation every frame, and releases the menu lock once cursorStep passes
     * 8.
     */
    public final void tickAnimation() {
        this.animTick++;
        if (this.menuLocked) {
            this.cursorStep++;
            if (this.cursorStep > 8) {
                this.cursorStep = 0;
                this.menuLocked = false;
            }
        }
    }

    // Draws the checkered tile background, even and odd rows sliding in from opposite sides.
    private static void drawCheckerWipe(int length) {
        int xoff = length - 130;
        if (xoff < -240) {
            xoff = -240;
        }
        int tw = SpriteBank.shared.load(22).getHeight();
        for (int y = 0; y <= 320 / tw; y++) {
            for (int x = 0; x <= 240 / tw; x++) {
                // Even rows alternate sprites 22 and 23 and odd rows alternate 23 and 22, which
                // produces the checker pattern.
                if (y % 2 == 0) {
                    DisplayHost.graphics.drawImage(SpriteBank.shared.load((x % 2) + 22), tw * x + 240 + xoff, tw * y, 20);
                } else {
                    DisplayHost.graphics.drawImage(SpriteBank.shared.load(23 - (x % 2)), tw * x - 240 - xoff, tw * y, 20);
                }
            }
        }
    }

    public static void updateTitle() {
        GameCanvas.requestState(11);
    }

    public final void resetTitle() {
        this.buttonImage = ImageScaler.createHighlight(30, 35, 43, 16777215, 10, 255);
        this.aboutReady = false;
        this.aboutDone = false;
    }

    public final void drawTitle() {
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
                    GameCanvas.drawRegion(GameCanvas.menuSprites.currentImage, left, y, 0, (GameCanvas.menuSprites.currentImage.getHeight() / 2) + 4, 240, GameCanvas.menuSprites.currentImage.getHeight() / 2);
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
                    DisplayHost.graphics.drawImage(GameCanvas.menuSprites.load(30 + str), x, y, 3);
                    // Steps 5 to 8 sweep the highlight right by 27 pixels a step: offsets 0, 27,
                    // 54 and 81.
                    DisplayHost.paintImage(this.buttonImage, left + ((this.cursorStep - 5) * 27), top, 20);
                    return;
                // With flag set and cursorStep 0, nothing is drawn for this item.
                default:
                    return;
            }
        }
        DisplayHost.graphics.drawImage(GameCanvas.menuSprites.currentImage, x, y, 3);
        DisplayHost.graphics.drawImage(GameCanvas.menuSprites.load(30 + str), x, y, 3);
    }

    /**
     * Resets the intro animation. swayScale 4 sets the starting sway strength.
     */
    public final void resetIntro() {
        this.introFrame = 0;
        this.logoBob = 0;
        this.introSway = 0;
        this.hidden = false;
        this.introSwayDown = false;
        this.swayScale = 4;
    }

    /**
     * Draws one intro frame; updateIntro advances the counters.
     */
    public final void drawIntro2(Graphics g) {
        DisplayHost.fillDisplay(0);
        drawCheckerWipe((-15) * this.introFrame);
        if (this.introFrame > 35) {
            g.drawImage(GameCanvas.menuSprites.load(18), 120, 65, 17);
        } else {
            // The logo rises from y 400 at frame 0. From frame 14, 25*14 exceeds 335, so it rests
            // at y 65 minus 3*logoBob, matching the fixed y 65 used after frame 35.
            int y = 320 - ((this.introFrame * 25 > 335 ? 335 : this.introFrame * 25) + (this.logoBob * 3));
            g.drawImage(GameCanvas.menuSprites.load(18), 120, y + 80, 17);
        }
        for (int i = 0; i < 3; i++) {
            int x;
            // Even items slide in from x -75 and odd items from x 315, 20 pixels per frame. Both
            // reach the center x 120 by frame 10.
            if (i % 2 == 0) {
                x = (-75) + (this.introFrame * 20);
                if (x > 120) {
                    x = 120;
                }
            } else {
                x = 315 - (this.introFrame * 20);
                if (x < 120) {
                    x = 120;
                }
            }
            // The sway shifts even and odd items in opposite directions, scaled by swayScale.
            drawMenuItem(i + 0, x + ((i % 2 == 0 ? this.introSway : -this.introSway) * this.swayScale), 176 + (i * 37), false, (byte) (i == 3 ? 3 : i - 1));
        }
        g.drawImage(GameCanvas.menuSprites.load(21), 120, 319, 33);
        // The top banner drops 4 pixels per frame and stops at y 0 from frame 20.
        int y2 = (-80) + (this.introFrame << 2);
        if (y2 > 0) {
            y2 = 0;
        }
        int top = y2 - 28;
        GameCanvas.menuSprites.load(16);
        GameCanvas.menuSprites.load(16).getHeight();
        DisplayHost.graphics.drawImage(GameCanvas.menuSprites.currentImage, 120, top + 0, 17);
        // After frame 35 the start prompt blinks, shown for 4 frames out of every 7.
        if (this.introFrame > 35 && this.introFrame % 7 < 4) {
            drawOutlinedText("按任意键开始", 120, (320 - GameCanvas.menuSprites.load(21).getHeight()) - 18 - 2, 17, 15853917, 0);
        }
    }

    /**
     * Advances the intro by one frame, drives the logo bob and item sway, and leaves the intro on
     * a key press after frame 35.
     */
    public final void updateIntro() {
        this.introFrame++;
        // From frame 14 logoBob climbs to 3, reverses, and falls to -1, so the logo keeps
        // bobbing.
        if (this.introFrame * 25 > 335) {
            if (!this.hidden) {
                this.logoBob++;
                if (this.logoBob > 2) {
                    this.hidden = !this.hidden;
                }
            } else {
                this.logoBob--;
                if (this.logoBob < 0) {
                    this.hidden = !this.hidden;
                }
            }
        }
        // The sway starts once the even items have reached the center. Each reversal at introSway 3
        // or -3 lowers swayScale, so the sway fades out after four reversals.
        int x = (-75) + (this.introFrame * 20);
        if (x > 120) {
            if (!this.introSwayDown) {
                this.introSway++;
                if (this.introSway > 2) {
                    if (this.swayScale > 0) {
                        this.swayScale--;
                    }
                    this.introSwayDown = !this.introSwayDown;
                }
            } else {
                this.introSway--;
                if (this.introSway < -2) {
                    if (this.swayScale > 0) {
                        this.swayScale--;
                    }
                    this.introSwayDown = !this.introSwayDown;
                }
            }
        }
        if (this.introFrame > 35 && DisplayHost.keyCode != DisplayHost.NO_KEY) {
            GameCanvas.requestState(2);
        }
    }

    /**
     * Drops all cached tile images; drawPanel needs cacheTile to run again afterwards.
     */
    public static void clearPanelTiles() {
        for (int i = 0; i < panelTiles.length; i++) {
            panelTiles[i] = null;
        }
    }

    /**
     * Builds a square size-by-size tile into the slot.
     */
    public static void cacheTile(int slot, int imgIndex, int iter, int size, int state) {
        panelTiles[slot] = ImageScaler.createBanner(imgIndex, iter, size, size, state, true);
    }

    // Fills the given area with repeated copies of the cached tile image.
    private static void drawTiles(int slot, int x, int y, int w, int h) {
        // The clip stops one row short of h. The loops draw one extra column and row beyond the
        // rounded-up counts, and the clip hides the overflow. For example, w 214 with a 32-pixel
        // tile gives 7 columns, and 8 are drawn.
        DisplayHost.graphics.setClip(x, y, w, h - 1);
        int xiter = w / panelTiles[slot].getWidth();
        if (panelTiles[slot].getWidth() * xiter < w) {
            xiter++;
        }
        int yiter = h / panelTiles[slot].getHeight();
        if (panelTiles[slot].getHeight() * yiter < h) {
            yiter++;
        }
        for (int i = 0; i <= xiter; i++) {
            for (int j = 0; j <= yiter; j++) {
                DisplayHost.graphics.drawImage(panelTiles[slot], x + (panelTiles[slot].getWidth() * i), y + (panelTiles[slot].getHeight() * j), 20);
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
     * Returns the fanValues value for the range that holds x. Ranges are half-open: with starts
     * {0, 40, 80}, x 50 gives entry 1. x outside every range gives -1.
     */
    private int fanValueAt(int x) {
        for (int i = 0; i < this.columnStarts.length - 1; i++) {
            if (x >= this.columnStarts[i] && x < this.columnStarts[i + 1]) {
                return this.fanValues[i];
            }
        }
        return -1;
    }

    /**
     * Same range search as fanValueAt, but returns the range index itself.
     */
    private int columnAt(int x) {
        for (int i = 0; i < this.columnStarts.length - 1; i++) {
            if (x >= this.columnStarts[i] && x < this.columnStarts[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    private void updateLayout() {
        // Rows are 21 pixels apart. The cursor on topRow gives y 58, and each row below adds 21.
        this.previousHighlightY = 37 + ((this.cursor - this.topRow) + 1) * 21;
    }

    /*
     * Runs three screens of the game: a busy list of fan entries with a score-column bar and a
     * detail panel, a paged dialog with portraits and embedded card animations, and a scene-unlock
     * animation drawn over an animated scenery backdrop. Each screen is split into a paint method, a
     * tick method that advances counters such as animationStep, unlockTicks and animationFrame, and an
     * input method that reads keys from GameCanvas and changes the cursor, page or game state. The
     * fan list keeps cursor, topRow and the scroll fields consistent between input and paint. loadText
     * or initText must run before the dialog methods, and unlockScene creates the gradients that
     * drawMap draws.
     */

    public static EncoderState state;
    public static int index = 0;
    boolean paused;
    int offsetX;
    int offsetY;
    int step;
    private int scrollFrom;
    private int scrollTo;
    private int visibleColumns;
    int firstColumn;
    int openTicks;
    private int tickCount;
    public boolean loaded;
    boolean visible;
    int timer;
    int selectionMode;
    boolean blocked;
    public Image[] ellipses;
    int delay;
    boolean waiting;
    int round;
    public String title;

    /**
     * Draws the fan list in layers: the top column bar, the banners, the row highlight, three text
     * columns (entry number, name, score) and, when detailMode is set, a panel with the entry's
     * description and tile layout. While busy or scrolling, rows and highlight are drawn
     * between their old and new positions using animationStep.
     */
    public final void drawFanList(Graphics graphics) {
        drawTiledBackground();
        drawPanel(0, 0, 0, 240, 34, 5, 16777215);
        int i = 0;
        graphics.setClip(40, 0, 160, 34);
        // Walks columns from firstColumn, advancing i by each label's pixel width. Labels beyond
        // the 160 pixel clip at x 40 are cut off, and the column containing the cursor is drawn
        // outlined.
        for (int column = this.firstColumn; column < columnStarts.length && column < columnStarts.length - 1; column++) {
            if (cursor >= columnStarts[column] && cursor < columnStarts[column + 1]) {
                drawOutlinedText(new StringBuffer().append("").append(fanValues[column]).append(" ").toString(), i + 40, 2, 20, 16777215, 16711680);
            } else {
                drawText(new StringBuffer().append("").append(fanValues[column]).append(" ").toString(), i + 40, 2, 20, 16777215);
            }
            i += DisplayHost.font.stringWidth(new StringBuffer().append("").append(fanValues[column]).append(" ").toString());
        }
        graphics.setClip(0, 0, 240, 320);
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
        drawPanel(0, 20, 35, 200, 250, 10, 16777215);
        if (scrolling) {
            // slide the highlight from its previous row towards the cursor
            int i1 = previousHighlightY - (37 + (cursor - topRow + 1) * 21);
            // With previous y 100 and target y 142 the offset is -42, so at animationStep 2 the
            // highlight is drawn at 142 - 21 = 121, and at step 4 it reaches the target row.
            drawPanel(0, 27, 37 + (cursor - topRow + 1) * 21 + i1 * (4 - animationStep) / 4, 186, 22, 10, 16777215);
        } else {
            drawPanel(0, 27, 37 + (cursor - topRow + 1) * 21, 186, 22, 10, 16777215);
        }
        drawText("\u5e8f\u53f7", 48, 40, 17, 16777215);
        if (busy) {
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
        if (busy) {
            graphics.setClip(20, 61, 200, 210);
            for (int i1 = scrollFrom > scrollTo ? scrollTo : scrollFrom; i1 < 10 + (scrollFrom > scrollTo ? scrollFrom : scrollTo) && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                // The fan table stores four lines per entry, so entry i1 starts at line i1 << 2;
                // that line is the name, line +1 the description and line +2 the tile layout.
                drawText(GameContext.fanTable.lineAt(i1 << 2), 120, 40 + (i1 + 1 - scrollFrom) * 21 - (scrollTo - scrollFrom) * 21 * animationStep / 4, 17, 16777215);
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            for (int i1 = 0 + topRow; i1 < 10 + topRow && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                drawText(GameContext.fanTable.lineAt(i1 << 2), 120, 40 + (i1 + 1 - topRow) * 21, 17, 16777215);
            }
        }
        drawText("\u756a\u6570", 192, 40, 17, 16777215);
        if (busy) {
            graphics.setClip(20, 61, 200, 210);
            for (int i1 = scrollFrom > scrollTo ? scrollTo : scrollFrom; i1 < 10 + (scrollFrom > scrollTo ? scrollFrom : scrollTo) && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                // fanValueAt is called twice per row, once for the padding test and once for the
                // value.
                drawText(new StringBuffer().append(fanValueAt(i1) > 9 ? "" : "0").append(fanValueAt(i1)).toString(), 192,
                        40 + (i1 + 1 - scrollFrom) * 21 - (scrollTo - scrollFrom) * 21 * animationStep / 4, 17, 16777215);
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            for (int i1 = 0 + topRow; i1 < 10 + topRow && i1 < GameContext.fanTable.lineCount / 4; i1++) {
                drawText(new StringBuffer().append(fanValueAt(i1) > 9 ? "" : "0").append(fanValueAt(i1)).toString(), 192, 40 + (i1 + 1 - topRow) * 21,
                        17, 16777215);
            }
        }
        // The detail panel is filled only once slidePanel returns true, so nothing appears inside
        // it during the frames before that.
        if (detailMode && game.slidePanel(160, 105, false)) {
            String description;
            // Wraps the description to 200 pixels, then draws each wrapped piece as a substring of
            // breaks[line] characters starting where the previous piece ended, 18 pixels apart.
            byte[] breaks = SpriteSheet.wrapText(description = GameCanvas.fanTable.lineAt((cursor << 2) + 1), 200, 8);
            int start = 0;
            int lineY = 60;
            for (int line = 1; line <= breaks[0]; line++) {
                graphics.drawSubstring(description, start, breaks[line], 20, lineY, 20);
                lineY += 18;
                start += breaks[line];
            }
            String tiles;
            int length = (tiles = GameContext.fanTable.lineAt((cursor << 2) + 2)).length();
            // Tiles start 20 pixels below the last description line, at x 20.
            int y = lineY + 20;
            int x = 20;
            setScreen((byte) 11, false);
            // layout codes: '/' new row, '&' step back and raise, '*' lower, '0' gap, '#' marker over the last two tiles
            for (int i5 = 0; i5 < length; i5++) {
                char charAt;
                switch (charAt = tiles.charAt(i5)) {
                    case '#':
                        {
                            // Steps back two tile widths and 5 pixels up to draw icon 7 above the
                            // last two tiles, then restores x and y, so the next tile position is
                            // unchanged.
                            int markerX = x - (MahjongTable.tileStep << 1);
                            y -= 5;
                            graphics.drawImage(GameCanvas.skinImages.load(7), markerX, y, 20);
                            x = markerX + (MahjongTable.tileStep << 1);
                            y += 5;
                            break;
                        }
                    case '&':
                        // Backs up one tile width and raises 5 pixels, so the next tile is drawn
                        // on top of the previous one; a following '*' lowers it again.
                        x -= MahjongTable.tileStep;
                        y -= 5;
                        break;
                    case '*':
                        y += 5;
                        break;
                    case '-':
                        break;
                    case '/':
                        x = 20;
                        y += MahjongTable.sheetH + 10;
                        break;
                    case '0':
                        x += MahjongTable.tileStep;
                        break;
                    default:
                        // Any other character is a tile code counted from 64, so 'A' draws tile 1;
                        // each tile advances x by one tile width.
                        MahjongTable.drawTileFace(charAt - 64, x, y);
                        x += MahjongTable.tileStep;
                        break;
                }
            }
        }
    }

    /**
     * Called once per frame; openTicks lets input ignore the first ticks after the list opens. An
     * animation runs for ticks with step 1 to 4 and ends on the tick that would make the step 5.
     */
    public final void tickAnimation2() {
        openTicks++;
        if (busy || scrolling) {
            animationStep++;
            if (animationStep > 4) {
                animationStep = 0;
                busy = false;
                scrolling = false;
            }
        }
    }

    /**
     * animationStep is not reset here; it is already 0 whenever no animation is running, because
     * input only starts a scroll when none is active.
     */
    private void startScroll(int scrollFrom, int scrollTo) {
        busy = true;
        this.scrollFrom = scrollFrom;
        this.scrollTo = scrollTo;
    }

    // keeps the cursor's column visible in the 160 pixel wide top bar
    private void followCursor() {
        // When the cursor's column lies left of the first shown column, the bar moves back one
        // column per call.
        if (this.firstColumn > columnAt(cursor)) {
            this.firstColumn--;
            return;
        }
        int column = this.firstColumn;
        visibleColumns = 0;
        int width = 160;
        // Counts how many labels fit in the 160 pixel bar, each leaving some width spare. With
        // every label 30 pixels wide the width goes 130, 100, 70, 40, 10, and the sixth stops the
        // loop, so five columns are visible.
        for (int x1 = this.firstColumn; x1 < fanValues.length && width
                - DisplayHost.font.stringWidth(new StringBuffer().append("").append(fanValues[x1]).append(" ").toString()) > 0; x1++) {
            width -= DisplayHost.font.stringWidth(new StringBuffer().append("").append(fanValues[x1]).append(" ").toString());
            visibleColumns++;
        }
        // If the cursor's column lies at or beyond the last visible column, the bar moves one
        // column right; a cursor jump of several columns is followed one step per call.
        if (column + visibleColumns <= columnAt(cursor)) {
            this.firstColumn++;
        }
    }

    /**
     * Ignores all keys while a scroll or slide is running and during the first three ticks after
     * opening. In list mode the keys go back, open the detail panel, jump between score groups or
     * move one row. After a move, topRow is adjusted so the cursor stays within the ten visible
     * rows, and a scroll animation is started.
     */
    public final void handleInput() {
        if (!busy && !scrolling) {
            if (openTicks < 3) {
                return;
            }
            if (!detailMode) {
                switch (GameCanvas.keyAsIs(DisplayHost.heldKey)) {
                    case -7:
                        // Only previous states 2 and 101 are returned to directly; 97, 99 and 112
                        // clear the keys and go to state 32; any other previous state leaves this
                        // screen open.
                        switch (GameContext.previousState) {
                            case 2:
                            case 101:
                                GameCanvas.requestState(GameCanvas.previousState);
                                break;
                            case 97:
                            case 99:
                            case 112:
                                DisplayHost.clearKeys();
                                GameCanvas.requestState(32);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                    case 103:
                        detailMode = true;
                        break;
                    case -4:
                    case 54:
                    case 104:
                        {
                            updateLayout();
                            scrolling = true;
                            int i;
                            // Moves forward to the first entry whose score differs from the
                            // current one, stopping at the start of the last column.
                            for (i = 0; fanValueAt(cursor + i) == fanValueAt(cursor) && cursor + i < columnStarts[columnStarts.length - 2]; i++) {}
                            cursor += i;
                            followCursor();
                            break;
                        }
                    case -3:
                    case 52:
                    case 102:
                        {
                            updateLayout();
                            scrolling = true;
                            int i;
                            // Moves back to the nearest earlier entry whose score differs, or to
                            // entry 0. This is the last entry of the previous score group, not its
                            // first.
                            for (i = 0; fanValueAt(cursor - i) == fanValueAt(cursor) && cursor - i > 0; i++) {}
                            cursor -= i;
                            followCursor();
                            break;
                        }
                    case -2:
                    case 56:
                    case 98:
                        updateLayout();
                        scrolling = true;
                        // Both row moves pass the entry count, fanTable.lineCount / 4, to
                        // DisplayHost, which computes the new cursor.
                        cursor = DisplayHost.indexAfter(cursor, GameCanvas.fanTable.lineCount / 4, false);
                        followCursor();
                        break;
                    case -1:
                    case 50:
                    case 116:
                        updateLayout();
                        scrolling = true;
                        cursor = DisplayHost.indexBefore(cursor, GameCanvas.fanTable.lineCount / 4, false);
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
                switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
                    case -7:
                    case -5:
                    case 53:
                    case 103:
                        {
                            GameCanvas.isDialogConfirmed();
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
        dialogText = dialogTable.lineAt(textOffset).substring(2);
        lineBreaks = SpriteSheet.wrapText(dialogText, 204, 1);
        dialogLines = new String[lineBreaks[0]];
        speakerId = Integer.parseInt(dialogTable.lineAt(dialogEntry).substring(0, 2));
        splitDialogLines();
    }

    /**
     * If reading or parsing resource id throws, the exception is dropped and dialogTable keeps its
     * earlier value, so initText restarts whatever table it held before.
     */
    public final void loadText(int id) {
        try {
            dialogTable = new SpriteSheet(GameCanvas.textBank.seekStream(id));
            GameCanvas.textBank.closeStream();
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
                                DisplayHost.graphics.drawImage(GameCanvas.hudImages.load(12 + cartFrame), 120, 271, 3);
                            } else {
                                DisplayHost.graphics.drawImage(GameCanvas.hudImages.load(26), 120, 271, 3);
                            }
                            if (cartActive) {
                                cartFrame++;
                            }
                            return;
                        }
                    case 1:
                        {
                            if (cartFrame < 6) {
                                DisplayHost.graphics.drawImage(GameCanvas.hudImages.load(12 + cartFrame), 120, 271, 3);
                            } else {
                                DisplayHost.graphics.drawImage(GameCanvas.hudImages.load(25), 120, 271, 3);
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

    public final void drawScene(Graphics graphics) {
        drawMap(graphics);
        drawTiles(0, 0, 0, 240, 320);
        // Portrait id 99 shows the hero image for characterIndex with its bottom edge at y 222.
        // Other ids show the scene's portrait frame, 11 + scene * 26, right-aligned on the 240
        // pixel screen, with a name tag.
        if (speakerId == 99) {
            graphics.drawImage(GameCanvas.hdBank.load(2 + GameCanvas.avatarIndex), 0, 222 - GameCanvas.hdBank.currentImage.getHeight(), 20);
        } else {
            speakerFrame = 11 + currentScene * 26;
            drawFlyer(speakerFrame, 240 - animation.selectFrame(speakerFrame).width, 222, 2);
            drawPanel(0, 0, 199, 57, 22, 10, 16777215);
            // Portrait id 55 shows a fixed string in place of the scene's character name.
            drawText(speakerId == 55 ? "\uff1f\uff1f\uff1f" : characterNames[currentScene], 28, 202, 17, 16777215);
        }
        drawPanel(0, 0, 222, 238, 96, 10, 16777215);
        drawDialogText();
    }

    /**
     * Runs on each input tick. When next reports the last entry, the game goes to state 94 if the
     * story has not begun. If the current scene is unlocked, it is selected, applySelection runs
     * and the game goes to state 81; otherwise it goes to state 91.
     */
    public final void confirmSelection() {
        if (advanceText()) {
            if (!storyBegun) {
                GameCanvas.requestState(94);
                return;
            }
            if ((unlockedMask >> currentScene & 1) == 1) {
                selectionMode = 0;
                seatCharacters[0] = currentScene;
                updateSlots();
                GameCanvas.requestState(81);
                return;
            }
            GameCanvas.requestState(91);
        }
    }

    public final void drawEffects(Graphics graphics) {
        drawMap(graphics);
        if (!unlockShown) {
            // For scene 9 the first three phases, unlockTicks / 2 from 0 to 2, draw frames 30 to
            // 32 of unlockAnimation scaled and centred; later phases show scenery image 7 until it
            // is revealed.
            if (currentScene == 9) {
                if (unlockTicks / 2 < 3) {
                    unlockAnimation.selectFrame(30 + unlockTicks / 2);
                    for (int i = unlockAnimation.frame.count - 1; i >= 0; i--) {
                        // The low twelve bits of each tile id select the tile, and bits 12 to 14
                        // are passed to drawScaled with it. Tiles are drawn from last to first.
                        int tileId = unlockAnimation.frame.modules[i] & 0xfff;
                        SpriteBank.shared.getImage(tileId, (byte) -1);
                        ImageScaler.drawRegion(SpriteBank.shared.currentImage, unlockAnimation.frame.srcX[i], unlockAnimation.frame.srcY[i], 120 - unlockAnimation.pivotX(), 160 - unlockAnimation.pivotY(), unlockAnimation.frame.width, unlockAnimation.frame.height,
                                unlockAnimation.frame.modules[i] >> 12 & 7, 0);
                    }
                } else if (unlockTicks / 2 + 3 < 6) {
                    GameContext.scenery.load(14);
                    int frameWidth = GameCanvas.scenery.currentImage.getWidth() / 6;
                    int height = GameCanvas.scenery.currentImage.getHeight();
                    GameCanvas.drawRegion(GameCanvas.scenery.currentImage, positions[9][0] - frameWidth / 2, positions[9][1] - height / 2, frameWidth * (unlockTicks / 2), 0, frameWidth, height);
                } else if (!hiddenRevealed) {
                    graphics.drawImage(GameContext.scenery.load(7), 120, 160, 3);
                }
            } else {
                GameContext.scenery.load(14);
                // The burst image is six frames side by side; phase unlockTicks / 2 picks the
                // frame, centred on positions for the scene.
                int frameWidth = GameCanvas.scenery.currentImage.getWidth() / 6;
                int height = GameCanvas.scenery.currentImage.getHeight();
                GameCanvas.drawRegion(GameCanvas.scenery.currentImage, positions[unlockedScene][0] - frameWidth / 2, positions[unlockedScene][1] - height / 2, frameWidth * (unlockTicks / 2), 0, frameWidth, height);
            }
        }
        // After the animation, scene 9 keeps image 7 on screen until the first key press sets
        // hiddenRevealed; then, like every other scene, the confirm panel is shown once slidePanel
        // returns true.
        if (unlockedScene == 9) {
            if (unlockShown) {
                if (!hiddenRevealed) {
                    graphics.drawImage(GameContext.scenery.load(7), 120, 160, 3);
                    return;
                }
                if (game.slidePanel(160, 60, false)) {
                    GameCanvas.drawPendingText();
                    return;
                }
            }
        } else if (unlockShown && game.slidePanel(160, 60, false)) {
            GameCanvas.drawPendingText();
        }
    }

    public final void updateEffects() {
        updateBackground();
        if (!unlockShown) {
            unlockTicks++;
            // Each phase lasts two ticks. The animation ends once the phase exceeds 6, or 9 for
            // scene 9, after which input is accepted.
            if (unlockTicks / 2 > 6 + (currentScene == 9 ? 3 : 0)) {
                unlockTicks = 0;
                unlockShown = true;
            }
        }
    }

    public final void handleEffectInput() {
        // Any key action other than DisplayHost.NO_KEY counts as a press. Scene 9 needs two presses, the
        // first revealing the hidden image, while other scenes close on the first.
        if (unlockShown && GameCanvas.keyAsIs(DisplayHost.keyCode) != DisplayHost.NO_KEY) {
            if (unlockedScene == 9) {
                if (!hiddenRevealed) {
                    hiddenRevealed = true;
                    return;
                }
                GameCanvas.isDialogConfirmed();
                return;
            }
            GameCanvas.isDialogConfirmed();
        }
    }

    /**
     * Prepares the unlock screen: resets the animation flags, builds the two gradients on first
     * use, picks the scene to unlock, marks it in unlockedMask and queues the announcement dialog.
     * The first call always unlocks scene 5 and sets storyBegun.
     */
    public final void initEffects() {
        hiddenRevealed = false;
        unlockTicks = 0;
        unlockShown = false;
        if (background == null) {
            // Each gradient is a 5 pixel wide strip; drawMap repeats it 49 times across the
            // screen, sky from y 0 and ground from y 90.
            background = ImageScaler.createBanner(5, 90, 13565951, 16777215, 100, false);
        }
        if (backgroundB == null) {
            backgroundB = ImageScaler.createBanner(5, 230, 10148090, 2468086, 100, false);
        }
        cacheTile(0, 30, 30, 0, 50);
        if (!storyBegun) {
            storyBegun = true;
            unlockedScene = 5;
        } else {
            // the first scene from 5 on that is still locked
            unlockedScene = 5;
            // With bits 5 and 6 already set, this stops at 7.
            while ((unlockedMask >> unlockedScene & 1) == 1) {
                unlockedScene++;
            }
        }
        currentScene = unlockedScene;
        unlockedMask |= 1 << unlockedScene;
        if (unlockedScene == 9) {
            GameCanvas.setPendingText("\u9690\u85cf\u89d2\u8272|\u96c0\u7cbe\u7075|\u5f00\u542f\uff01");
        } else {
            // Scenes below 8 get the short message; scenes 8 and above also name the scene's
            // character, and '|' marks the highlighted names.
            GameCanvas.setPendingText(new StringBuffer().append("\u65b0\u573a\u666f\u201c|").append(locationNames[unlockedScene]).append("|\u201d\u5f00\u542f")
                    .append(unlockedScene < 8 ? "\uff01"
                    : new StringBuffer().append("\uff0c@\u201c|").append(characterNames[unlockedScene])
                    .append("|\u201d\u5728\u81ea\u7531\u6a21\u5f0f\u4e5f\u53ef\u4ee5\u9009\u7528\u4e86\u54e6\uff01")
                    .toString()).toString());
        }
        saveProgress();
    }

    // pages the dialog on a confirm key; true once the last entry has been shown
    private boolean next() {
        // Only the confirm keys page forward, and a running card animation holds paging until its
        // tenth frame.
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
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
                        dialogText = dialogTable.lineAt(dialogEntry).substring(2);
                        speakerId = Integer.parseInt(dialogTable.lineAt(dialogEntry).substring(0, 2));
                        textOffset = 0;
                        lineBreaks = SpriteSheet.wrapText(dialogText, 204, 1);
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

    private boolean advanceText() {
        return next();
    }

    /**
     * Draws the scenery backdrop in back-to-front order: gradients, ground, scene-specific images
     * that blink on even animation frames, decorations, moving sprites, the scene name bar with
     * arrows, and the character. animationFrame and tickCount from updateBg_select drive all
     * motion, so frame counts map to positions here.
     */
    public final void drawMap(Graphics graphics) {
        for (int i = 0; i < 49; i++) {
            graphics.drawImage(background, 0 + i * 5, 0, 20);
            graphics.drawImage(backgroundB, 0 + i * 5, 90, 20);
        }
        graphics.drawImage(GameContext.scenery.load(8), 0, 319, 36);
        if (currentScene == 2) {
            graphics.drawImage(GameContext.scenery.load(28 + animationFrame % 6), 24, 174, 33);
        }
        graphics.drawImage(GameContext.scenery.load(15), 2, 96, 20);
        if (animationFrame % 2 == 0) {
            if (currentScene == 5) {
                graphics.drawImage(GameContext.scenery.load(13), 165, 202, 20);
            }
            if (currentScene == 0) {
                graphics.drawImage(GameContext.scenery.load(5), 55, 235, 20);
            }
            if (currentScene == 1) {
                graphics.drawImage(GameContext.scenery.load(3), 14, 191, 20);
            }
            if (currentScene == 4) {
                graphics.drawImage(GameContext.scenery.load(10), 107, 141, 20);
            }
            if (currentScene == 3) {
                graphics.drawImage(GameContext.scenery.load(6), 117, 85, 20);
            }
            if (currentScene == 7) {
                graphics.drawImage(GameContext.scenery.load(16), 2, 96, 20);
            }
            if (currentScene == 2) {
                graphics.drawImage(GameContext.scenery.load(9), 64, 84, 20);
            }
            if (currentScene == 6) {
                graphics.drawImage(GameContext.scenery.load(17), 87, 168, 20);
            }
        }
        for (int i = 0; i < decorations.length; i++) {
            // Decorations bob by animationFrame % 4 pixels only in scene 4.
            graphics.drawImage(GameCanvas.scenery.load(11), decorations[i][0], decorations[i][1] + (currentScene != 4 ? 0 : animationFrame % 4), 20);
        }
        if (currentScene != 8) {
            graphics.drawImage(GameContext.scenery.load(1), 173, 4, 20);
        } else {
            // Scene 8 shakes image 1 by one pixel around a four-frame cycle.
            graphics.drawImage(GameContext.scenery.load(1), 173 + (animationFrame % 4 < 2 ? -1 : 1), 4 + (animationFrame % 4 > 0 && animationFrame % 4 < 3 ? 1 : -1), 20);
        }
        graphics.drawImage(GameCanvas.scenery.load(2), buttonPositions[animationFrame % 4][0], buttonPositions[animationFrame % 4][1], 20);
        int i = currentScene == 9 && animationFrame % 2 == 0 ? -1 : 14;
        graphics.drawImage(GameCanvas.scenery.getImage(0, (byte) i), 0, 0, 20);
        // A triangle wave: the offset climbs 0 to 10 over ten frames and falls back, so at
        // animationFrame 13 it is 20 - 13 = 7.
        graphics.drawImage(GameContext.scenery.load(4), 136 + (animationFrame % 20 < 10 ? animationFrame % 20 : 20 - animationFrame % 20), 75, 20);
        graphics.drawImage(GameContext.scenery.load(4), 88 + (animationFrame % 20 < 10 ? animationFrame % 20 : 20 - animationFrame % 20), 173, 20);
        drawPanel(0, 75, 4, 88, 26, 5, 16777215);
        drawText(locationNames[currentScene], 120, 9, 17, 16777215);
        drawPulseA(35, 9);
        drawPulseB(177, 9);
        // The top and bottom banners appear only while the game is in state 91.
        if (GameContext.currentState == 91) {
            drawLeftKeyLabel(null);
            drawRightKeyLabel(null);
        }
        // tickCount / 2 % 3 raises the character between 0 and 2 pixels, changing every two ticks.
        graphics.drawImage(GameCanvas.scenery.load(12), iconPositions[currentScene][0], iconPositions[currentScene][1] + tickCount / 2 % 3, 20);
    }

    /**
     * Advances the backdrop animation once per tick: tickCount every tick, bobOffset back and
     * forth between 0 and 4, and animationFrame every third tick.
     */
    public final void updateBackground() {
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

    /*
     * Drives one table screen of a mahjong-style battle. Per-frame update methods read the current key
     * through GameCanvas.keyAsIs and either change view fields or call GameCanvas.requestState to
     * move to another state. Draw methods paint the table, dice, result text and banners from the same
     * fields. Static fields such as selectedIndex, selectedMask, animPhase and drawnTileShown are shared
     * between the discard input in updateTurn and the hand drawing in drawHandTiles. Frame counters
     * such as slideTick, switchWipe, animStep, flashTick and timerTick trigger a state request once
     * they pass fixed limits.
     */

	int markerIndex;
	int markerX;
	int markerY;
	boolean markerShown;
	int roundScore;
	public static int turnCount = 0;
	public static Image[] iconImages = new Image[3];
	int alt_x;
	int alt_y;
	boolean showHint;
	boolean showTips;
	public long startTime;
	public int roundCount;
	public int rightStatus;
	public boolean winReported;
	int flashTick;
	int overlayFrame;
	int timerTick;
	private int waitTicks;
	private int turnMark;
	public int effectFrame;
	boolean scrollPending;
	int panelStep;
	boolean panelOpen;
	int panelTimer;
	public int panelResult;

	/**
	 * Confirm keys load text 24 when storyBegun is false, otherwise 2 + currentScene*2 + the bit of
	 * unlockedMask at currentScene; then state 93 is requested. Example: currentScene 6 with bit 6
	 * set gives 2+12+1 = 15.
	 */
	public final void handleMapKeys(){
		switch(GameCanvas.keyAsIs(DisplayHost.keyCode)){
		case -7:
			GameCanvas.requestState(2);
			break;
		case -6:
		case -5:
		case 53:
		case 103:
			if(!storyBegun)
				loadText(24);
			else
				loadText(2+(currentScene<<1)+(unlockedMask>>currentScene&1));
			GameCanvas.requestState(93);
			return;
		case -4:
		case -2:
		case 54:
		case 56:
		case 98:
		case 104:
			if(storyBegun){
				currentScene++;
				// Wraps 9 back to 5, so currentScene stays in 5..9.
				if(currentScene>9)
					currentScene = 5;
			}
			break;
		case -3:
		case -1:
		case 50:
		case 52:
		case 102:
		case 116:
			if(storyBegun){
				currentScene--;
				// Wraps below 5 to 9, the mirror of the step above.
				if(currentScene<5)
					currentScene = 9;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Advances actions, then resyncs each seat whose action differs from handTarget: seats 0..1 in
	 * two-player mode, 0..3 otherwise.
	 */
	public final void updateWinBoard(){
		tickActions();
		for (int i = 0; i < (GameCanvas.twoPlayer?2:4); i++) {
			if (actionKinds[i] != handTarget[i])
				setAction(i, (byte) handTarget[i]);
		}
		// In the complete phase, switchWipe falls while rolled is false. Below -5 it flips alternateView
		// and rolled, so it climbs again, and above 20 the phase ends. Example: starting from
		// updateRound's 20, it reaches -6 after 26 frames, flips, then climbs to 21.
		if (complete) {
			if (rolled)
				switchWipe++;
			else
				switchWipe--;
			if (switchWipe < -5) {
				GameCanvas.alternateView = !GameCanvas.alternateView;
				rolled = !rolled;
				saveProgress();
			}
			if (switchWipe > 20) {
				complete = false;
			}
			return;
		}
		if(active) {
			slideTick++;
		}
		// slideTick also drives the 12 px per tick row slide in drawWinBoard, so state 44 is
		// requested once it passes 20, when the rows have crossed 240 px.
		if(slideTick*12>240){
			slideTick = 0;
			GameCanvas.requestState(44);
		}			
	}
	/**
	 * The effect tile is highlighted at the seat's anchor only for slotAnimStep 3 or 4; in two-player
	 * mode seat 0 uses anchor 3. While active, the sliding rows are drawn; otherwise endScreen
	 * runs once slidePanel reports done.
	 */
	public final void drawWinBoard(Graphics g){
		drawTable2(g);
		slotImage(MahjongTable.discardCount);
		setScreen((byte) 8, true);
		switch (slotAnimStep) {
		case 3:
		case 4: {
			int me = GameCanvas.twoPlayer && MahjongTable.discardCount == 0 ? 3 : MahjongTable.discardCount;
			MahjongTable.drawTileFace(effectFrame, GameCanvas.alternateView ? alternatePositions[me][0] : anchorPositions[me][0], GameCanvas.alternateView ? alternatePositions[me][1] : anchorPositions[me][1]);
			break;}

		default:
			break;
		}
		if(active){
			// alternate rows scroll in from opposite sides
			int wx = SpriteBank.shared.load(22).getHeight();
			// Tiles cover a 240x320 grid of wx-sized cells, and image 22/23 alternates by column,
			// swapped on odd rows. Example: wx 40 gives 9 rows of 7 cells. An even row starts 240
			// px left and reaches its place when slideTick is 20.
			for(int k=0;k<=320/wx; k++)
				for(int i=0;i<=240/wx;i++){
					if(k%2==0){
						g.drawImage(SpriteBank.shared.load(22+i%2), wx*i-240 + slideTick*12, wx*k, 20);
					}
					else{
						g.drawImage(SpriteBank.shared.load(23-i%2), wx*i+240 - slideTick*12, wx*k, 20);							
					}	
				}		
		}else if(game.slidePanel(160,30,false))
			GameCanvas.drawPendingText();
		if (complete)
			drawCheckerWipe(switchWipe * 15);
	}
	/**
	 * Ignored during the complete or active phases. Outside gameMode 2, -7 starts the complete
	 * phase with switchWipe 20 counting down in updateWinBoard.
	 */
	public final void handleWinKeys(){
		if (complete||active)
			return;

		switch(GameCanvas.keyAsIs(DisplayHost.keyCode)){
		case -7:
			if(gameMode==2)
				return;
			rolled = false;
			switchWipe = 20;
			complete = true;
			break;
		case -6:
		case -5:
		case 53:
		case 103:
			GameCanvas.isDialogConfirmed();
			return;
		default:
			break;
		}
	}
		 
	/**
	 * In gameMode 2, -7 sends message 20 and leaves for state 2 before any other check. Nothing
	 * else runs while eventShowing is set or MahjongTable.turnSeat is not 1.
	 */
	public final void updateTurn() {
		if(GameCanvas.keyAsIs(DisplayHost.keyCode)==-7&&gameMode==2){
			game.sendMessage(20);
			GameCanvas.requestState(2);
			return;
		}
		if(eventShowing){
			return;
		}	

		if(MahjongTable.turnSeat!=1)
			return;

		// Once raised with finished2 clear, finished holds for 21 frames before turnMark clears
		// it; discards are refused meanwhile.
		if(!finished2&&finished){
			turnMark++;
			if(turnMark>20){
				turnMark=0;
				finished=false;
			}
		}
		switch(GameCanvas.keyAsIs(DisplayHost.keyCode)){
		// -7 and -6 do nothing once playerSeat.readyHand is set. -6 picks its next state by gameMode
		// and requests none for other modes.
		case -7:
			if (playerSeat.readyHand)						
				return;  
			GameCanvas.requestState(90);
			return;
		case -6:
			if (playerSeat.readyHand)						
				return;            
			switch(gameMode){
			case 0:
				GameCanvas.requestState(96);
				break;
			case 1:
				GameCanvas.requestState(98);
				break;
			case 2:
				GameCanvas.requestState(113);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// Keys 1..14 pick hand position 0..13 directly, except while playerSeat.state is -1.
		if(playerSeat.state!=-1&&GameCanvas.keyAsIs(DisplayHost.keyCode)>=1&&GameCanvas.keyAsIs(DisplayHost.keyCode)<=14)
			selectedIndex = GameCanvas.keyAsIs(DisplayHost.keyCode)-1;      

		switch(GameCanvas.keyAsIs(DisplayHost.keyCode)){
		case -5:
		case -1:
		case 30:
		case 50:
		case 53:
		case 103:
		case 116:
			// Discards need finished and finished2 clear, animPhase at least 5, readyHand clear and a
			// drawn tile, meaning newTile is not 0.
			if(finished2||finished||animPhase<5)
				return;
			if (playerSeat.readyHand)						
				return;
			if (MahjongTable.newTile == 0)
				return;

			hasBonus = false;
			dropDone = false;
			drawnTileShown = false;
			offerActions = true;

			// Choosing position handSize discards the drawn tile itself. Otherwise the hand tile's bit
			// row, spare>>4, is updated with withoutTile, and the drawn tile's row gets withTile
			// before the hand is repacked. Example: tile 0x23 gives row 2, column 3.
			if(selectedIndex==MahjongTable.handSize)
				playerSeat.spare = MahjongTable.newTile;
			else{
				playerSeat.spare = MahjongTable.handTiles[selectedIndex];
				playerSeat.handRows[playerSeat.spare>>4] = MahjongTable.withoutTile(playerSeat.handRows[playerSeat.spare>>4],playerSeat.spare);
				if(MahjongTable.newTile>0){
					MahjongTable.tileRow = MahjongTable.newTile>>4; 
					MahjongTable.tileCol = MahjongTable.newTile&15;
					playerSeat.handRows[MahjongTable.tileRow] = MahjongTable.withTile(playerSeat.handRows[MahjongTable.tileRow],MahjongTable.newTile);
				}
				MahjongTable.packHandTiles(playerSeat.handRows);
			}
			// A negative state means the shape check has not run this turn. A winning shape, with
			// the flag true when opCount is 0, ends at state 10, and gameMode 2 reports it with
			// message 14. Otherwise state passes through 0 to 1.
			if (playerSeat.state<0){
				if(MahjongTable.hasWinningShape(playerSeat.handRows, playerSeat.opCount==0)){
					playerSeat.readyHand = true;
					slots[1].ready=true;
					playerSeat.state = 10;
					offerActions = false;
					if(gameMode==2){
						winReported=true;		
						game.sendMessage(14);						
					}
					GameContext.requestState(10);
					return;
				} 	
				playerSeat.state = 0;   
			}

			// Resetting keyDeadline to -1 makes the default branch recompute bestWaitTiles on the
			// next idle frame. selectedIndex, animPhase and waitTicks restart the selection.
			keyDeadline = -1L;       
			playerSeat.state = 1;   
			if (gameMode == 2){
				winReported = false;
				game.sendMessage(14);
			}
			setPendingValue(playerSeat.spare);
			selectedIndex = -1;
			animPhase = 0;
			waitTicks = 0;
			discardCount++;
			return;
		case -4:
		case 54:
		case 104:
			// The range holds handSize positions, plus one when a tile is drawn. With state -1,
			// wrapNext repeats until it reaches a position whose bit is set in selectedMask.
			if(playerSeat.state==-1){
				do {
					selectedIndex = DisplayHost.indexAfter(selectedIndex, MahjongTable.handSize+(MahjongTable.newTile>0?1:0), true);
				} while ((selectedMask>>selectedIndex&1)==0);
				return;
			}
			selectedIndex = DisplayHost.indexAfter(selectedIndex, MahjongTable.handSize+(MahjongTable.newTile>0?1:0), true);
			return;
		case -3:
		case 52:
		case 102:
			if(playerSeat.state==-1){
				do {
					selectedIndex = DisplayHost.indexBefore(selectedIndex, MahjongTable.handSize+(MahjongTable.newTile>0?1:0), true);
				} while ((selectedMask>>selectedIndex&1)==0);
				return;
			}
			selectedIndex = DisplayHost.indexBefore(selectedIndex, MahjongTable.handSize+(MahjongTable.newTile>0?1:0), true);
			return;
		default:
			// With readyHand set, cursor2 counts idle frames; at 20 it resets to -1 and the drawn tile
			// is discarded automatically through loadText.
			if(playerSeat.readyHand){
				cursor2++;
				if(cursor2>=20){
					cursor2 = -1;
					if(MahjongTable.newTile>0){
						playerSeat.spare = MahjongTable.newTile;
						drawnTileShown = false;
						winReported = false;
						if(gameMode==2)
							game.sendMessage(14);
						setPendingValue(MahjongTable.newTile);
						return;
					}
				}
			}else{
				if(MahjongTable.newTile==0)
					return;
				// The drawn tile is put into its row only for the bestWaitTiles call, then the row
				// goes back through withoutTile. A result of 0 or less is recomputed on every idle
				// frame.
				if(keyDeadline<=0L){
					if(MahjongTable.newTile>0)
						playerSeat.handRows[MahjongTable.tileRow] = MahjongTable.withTile(playerSeat.handRows[MahjongTable.tileRow], MahjongTable.newTile);
					keyDeadline = MahjongTable.bestWaitTiles(playerSeat.handRows, playerSeat.opCount==0);
					if(MahjongTable.newTile>0)
						playerSeat.handRows[MahjongTable.tileRow] = MahjongTable.withoutTile(playerSeat.handRows[MahjongTable.tileRow], MahjongTable.newTile);
				}
			}
			return;
		}
	}
		
		/**
		 * Draws on DisplayHost.graphics, not on a passed Graphics, and skips null strings.
		 */
		public static void drawText(String s, int x, int y, int anchor, int colour){
			if (s == null)
				return;
			DisplayHost.graphics.setColor(colour);
			DisplayHost.graphics.drawString(s, x, y, anchor);
		}

		/**
		 * Once slidePanel is done, entries luckyFan*4, +1 and +2 give the name, wrapped
		 * description and tile layout, but only when luckRoll > 2 under luckEnabled. Any other
		 * case calls endScreen.
		 */
		public final void drawResult(Graphics g) {
			drawTable2(g);
        	if (game.slidePanel(160,100, false)) {
        		if ((luckRoll>2)&&GameCanvas.luckEnabled) {
        			int turnNum=0;
        			// Finds the column where columnStarts[f] <= luckyFan < columnStarts[f+1].
        			// Example: starts {0,5,9} with luckyFan 6 gives fanValues[1]; turnNum
        			// stays 0 if none matches.
        			for(int f=0;f<(columnStarts.length-1);f++)
        				if(luckyFan>=columnStarts[f]&&luckyFan<columnStarts[f+1]){
        					turnNum=fanValues[f];
        					break;
        				}
        			drawText(new StringBuffer().append(
        					GameCanvas.fanTable.lineAt(luckyFan<<2)).append("   ").append(turnNum).append("番").toString(), 50, 62, 20, 0xFFFFFF);
        			// lengths[0] holds the line count and lengths[1..] the characters per line,
        			// wrapped to 200 px. Lines are drawn 18 px apart from y 82.
        			String caption2;byte[] lengths = SpriteSheet.wrapText(caption2 = GameCanvas.fanTable.lineAt((luckyFan<<2)+1),200,8);
        			int segPos=0,txB=82;
        			for(int f=1;f<=lengths[0];f++){
        				g.drawSubstring(caption2, segPos, lengths[f], 20, txB, 20);
        				txB+=18;
        				segPos+=lengths[f];
        			}
        			caption2= GameCanvas.fanTable.lineAt((luckyFan<<2)+2);
					int length = caption2.length();
					int src_y=txB+10,src_x=20;
					setScreen((byte) 11, false);
					// tile layout codes: '/' new line, '0' gap, '&' raised step back, '*' lower, '#' marker
					for(int f=0;f<length;f++){
							char ch = caption2.charAt(f);
							switch(ch){
							case '#':
								src_x -= MahjongTable.tileStep<<1;
								src_y -= 5;
								g.drawImage(GameCanvas.skinImages.load(7), src_x,src_y,20);
								src_x +=MahjongTable.tileStep<<1;
								src_y += 5;	
								break;
							case '&':
								src_x-=MahjongTable.tileStep;
								src_y-=5;
								break;
							case '*':
								src_y+=5;
								break;
							case '-':
								break;
							case '/':
								src_x=20;
								src_y+=MahjongTable.sheetH+5;
								break;
							case '0':
								src_x+=MahjongTable.tileStep;
								break;
							// '-' draws nothing, and any other character is tile ch-64, so 'A' is
							// tile 1, followed by one tileStep step.
							default:				
							MahjongTable.drawTileFace(ch-64,src_x,src_y);
							src_x+=MahjongTable.tileStep;
							break;					
							}
					}
       			return;
        		}
        	GameCanvas.drawPendingText();    			
        	}
		}
		/**
		 * Plays only when a key is present and the dialog is hiddenRevealed; any failure to play is
		 * ignored.
		 */
		public static void playOkSound() {
        	if (GameCanvas.keyAsIs(DisplayHost.keyCode)==0x0fffffff)
        		return;
        	if (!GameCanvas.isDialogConfirmed())
        		return;
			try {
				DisplayHost.playAudio(new SoundPlayer("ok"), false);
			}
			catch (Exception e) {
			}
		}

		/**
		 * For the first 18 steps the face cycles through diceFaces[animStep % 6], then settles on
		 * diceFaces[luckRoll].
		 */
		public final void drawDiceRoll(Graphics g) {
			drawTable(g);
			if (animStep < 18)
				DisplayHost.graphics.drawImage(SpriteBank.shared.load(diceFaces[animStep % 6]),120, 160, 3);
			else
				DisplayHost.graphics.drawImage(SpriteBank.shared.load(diceFaces[luckRoll]),120, 160, 3);	
			drawBlink(g);
			blinkTick2++;
		}
		
		/**
		 * animStep rises every second frame, so the roll lasts about 78 frames. The exit is 105
		 * for a lucky roll when not ended in gameMode 1, 82 for other lucky rolls, and 33
		 * otherwise. actionCount is 0 only on the frame animStep changes, so the dice sound plays
		 * once.
		 */
		public final void updateDiceRoll() {
			tickActions();
			actionCount++;
			if(actionCount>1){
				actionCount=0;
				animStep++;
			}
			if (animStep > 38) {
				animStep=0;
				if((luckRoll>2)&&GameCanvas.luckEnabled){								
					if(!ended&&gameMode==1)
						GameCanvas.requestState(105);
					else
						GameCanvas.requestState(82);
				}else
					GameCanvas.requestState(33);
				}
			if(animStep==3&&actionCount==0)
          	try {
          		DisplayHost.play(new SoundPlayer("dice"), false);
			}
			catch (Exception e) {
			}				
    	}
		/**
		 * State 90 forces the board halves, mirrored around x 120, even in alternateView. alternateView
		 * replaces the table and bars with a green fill.
		 */
		private void drawTable(Graphics g) {
			if (currentScene == 7)
				DisplayHost.fillDisplay(0);
			else {
				DisplayHost.fillDisplay(0xFFEFB5);
			}
			if(!GameCanvas.alternateView||GameCanvas.currentState==90){
				g.drawImage(GameCanvas.bakBank.load(9),
						120, 0, 24);
				DisplayHost.drawImageMirrored(GameCanvas.bakBank.currentImage,120, 0, 20);
			}
			if(!GameCanvas.alternateView||GameCanvas.currentState==90){
			if (gameMode != 2) {
				// The flyer frame is 26*seatCharacters + action + phase, plus 13 for the slot 3 one.
				// Example: card 2 with action 1 and phase 0 gives 66. Two-player mode draws seat 0
				// in slot 3.
				if (claimed) {
					if(GameCanvas.twoPlayer)
						drawFlyer(26* seatCharacters[0]+13+actionKinds[0]+getActionPhase(0),cardSlots[3][0],cardSlots[3][1], 0);
					else {				
						drawFlyer( 26* seatCharacters[3]+13+actionKinds[3]+getActionPhase(3),cardSlots[3][0],cardSlots[3][1], 0);
						drawFlyer( 26* seatCharacters[0]+actionKinds[0]+getActionPhase(0),cardSlots[0][0],cardSlots[0][1], 2);
						drawFlyer( 26* seatCharacters[2]+actionKinds[2]+getActionPhase(2),cardSlots[2][0],cardSlots[2][1], 0);
					}	
				}
			}
			}
			if (!GameCanvas.alternateView)
				g.drawImage(GameCanvas.tblBank.load(0), 120,320
						- (GameCanvas.plyBank.load(5).getHeight() << 1)
						- GameCanvas.tblBank.currentImage.getHeight(), 17);

			if(GameCanvas.alternateView&&GameCanvas.currentState!=90)	
				DisplayHost.fillDisplay(0x2B8836);  

			if(!GameCanvas.alternateView){
			for (int i = 0; i < 2; i++) {
				DisplayHost.graphics.drawImage(GameCanvas.plyBank.load(5), i * 120,
						320 - (GameCanvas.plyBank.load(5).getHeight() << 1), 20);
				DisplayHost.drawImageUpsideDown(GameCanvas.plyBank.load(5), i * 120,
						320 - GameCanvas.plyBank.load(5).getHeight(), 20);
			}
			}
		}	
		/**
		 * One-shot fill; updateAnimation sets flashColor on flashTick 1, 3 and 5, giving three
		 * white flashes.
		 */
		private void flushPendingColor() {
			if (flashColor >= 0) {
				DisplayHost.fillDisplay(flashColor); 
				flashColor = -1;
			}
		}
		/**
		 * blinkCounter wraps once blinkStep2*blinkCounter reaches 200. The image shows when
		 * counter%7 is 3..6, which is 4 of every 7 frames.
		 */
		private void drawBlink(Graphics g){
			if(GameCanvas.alternateView)
				return;
			if(dealStarted==false){
				blinkCounter ++;
				if(200-blinkStep2*blinkCounter<=0)
					blinkCounter = 0;
				if(blinkCounter%7>2)
				g.drawImage(blinkImage, 120, 255, 17);
				}
		}
	
	/**
	 * Runs only when dealStarted is set and alternateView is not. sheetX skips opCount open groups of
	 * tileStep*3+1 each.
	 */
	private void drawHandTiles() {
		if(GameCanvas.alternateView)
			return;
		if(!dealStarted)
			return;
		if (selectedIndex >= 0) {
			setScreen((byte) 9, false);
			int sheetX = 0;
			for (int f = 1; f <= playerSeat.opCount; f++) {
				if (GameCanvas.alternateView)
					setScreen((byte) 11, false);
				else
					setScreen((byte) (f + 9 - 1), false);
				sheetX += MahjongTable.tileStep * 3 + 1;
			}
			setScreen((byte) 4, false);
							
			int pickedTile=sheetX+MahjongTable.tileStep*selectedIndex;
			int pickedPos=0; 
			switch(GameCanvas.currentState){	
			case 34:
			case 36:
			case 37:
				// In states 34, 36 and 37, the picked position is the lowest set bit of
				// selectedMask, not selectedIndex.
				for(int f=0;f<14;f++)
					if((selectedMask>>f&1)==1){
						pickedPos=f;
						pickedTile = sheetX+MahjongTable.tileStep*f;
						break;
					}
				break;
			default:
				break;
			}
			setScreen((byte) 8, false);
			switch(GameCanvas.currentState){
			case 34:
			case 36:
			case 37:
			// handRowX is static and keeps its old value when barIcon is 4 or 5.
			if(barIcon!=5&&barIcon!=4){
				handRowX = pickedTile - MahjongTable.tileStep*pickedPos;
				int correction = 0;				
					// The x origin is sheetX, minus 20 for the last slot, where opCount*3+pos is
					// 13, or minus 10 for any other nonzero position. Example: width 16, opCount 1
					// and index 10 give 49-20 = 29.
					if(playerSeat.opCount*3+pickedPos==13)
						correction = -20;
					else if (pickedPos!=0)
						correction = -10;
				handRowX += correction;			
			}
			break;
			default:
				handRowX = pickedTile - MahjongTable.tileStep*selectedIndex;
				int correction = 0;				
					if(playerSeat.opCount*3+selectedIndex==13)
						correction = -20;
					else if (selectedIndex!=0)
						correction = -10;
				handRowX += correction;
				break;
			}
			}
			setScreen((byte) 8, false);
			// A tile is raised only in state 32 with turnSeat 1 before readyHand; otherwise -1 raises
			// none.
			MahjongTable.drawHandRow(MahjongTable.handTiles, MahjongTable.handSize, GameCanvas.currentState==32&&MahjongTable.turnSeat==1&&playerSeat.readyHand==false?selectedIndex:-1, handRowX, 256,10);
			// The drawn tile sits right after the hand at handRowX + handSize*tileStep and is
			// lifted 10 px when highlighted. playerSeat.ready suppresses the highlight.
			if (drawnTileShown&&MahjongTable.newTile>0) {
			boolean pleaseHighlight=false;
			switch(GameCanvas.currentState){
			case 32:
				pleaseHighlight = selectedIndex==MahjongTable.handSize&&MahjongTable.turnSeat==1;
				break;
			case 34:
			case 36:
			case 37:
				pleaseHighlight = (selectedMask>>MahjongTable.handSize&1)==1;
				break;
			case 87:
				pleaseHighlight = selectedIndex==MahjongTable.handSize;
				break;
			default:
				break;
			}
			if(playerSeat.ready)
				pleaseHighlight = false;
			if(pleaseHighlight)
				setScreen((byte) 8, true);
			// In state 85 the tile id is diceB | diceA<<4. Example: diceA 2 and diceB 5 give 0x25.
			MahjongTable.drawTileFace(GameCanvas.currentState==85 ? diceB | diceA<<4 : MahjongTable.newTile,	handRowX+MahjongTable.handSize*MahjongTable.tileStep,  256-(pleaseHighlight?10:0));
			}
   }

	/**
	 * The result of isDialogConfirmed is ignored here.
	 */
	public static void handleCancelKey(){
		switch(GameCanvas.keyAsIs(DisplayHost.keyCode)){
		case -7:
		case -6:
		case -5:
		case 53:
		case 103:
			GameCanvas.isDialogConfirmed();
			break;
		default:
			break;
		}
	}

		public final void tick() {
			tickActions();
		}
		/**
		 * The banner flyer is clipped to the top 100 px, then the full clip is restored. In the
		 * banner strings, "@" marks the segment drawn in 0x73F054. The centred x is (240 -
		 * width)/2, kept at least 3, so a 250 px string starts at 3.
		 */
		public final void drawScoreBanner(Graphics g) {
			drawBackground2(g);
			drawTiles(0,0,0, 240, 320);
			if(game.slidePanel(160,60, false)){
				g.setClip(0, 0, 240, 100);
				animation.selectFrame(258);
				drawFlyer(258, 40, animation.frame.height, 0);
				g.setClip(0, 0, 240, 320);
				drawText("潜规则生效", 120, 132, 17, 0xFBFDCF);
				bannerText = new StringBuffer().append("@").append(luckRoll+1).append("@点大，获得开运好牌！").toString();
				int ctstrsize= (240 - DisplayHost.font.stringWidth(bannerText)) / 2;
			    drawColoredText(bannerText, ctstrsize<3?3:ctstrsize, 152,"@", 0xFFFFFF,0x73F054, 20);
				bannerText = new StringBuffer().append("开运番型：@").append(GameCanvas.fanTable.lineAt(luckyFan<<2)).append("@").toString();
				ctstrsize= (240 - DisplayHost.font.stringWidth(bannerText)) / 2;
				drawColoredText(bannerText, ctstrsize<3?3:ctstrsize, 172,"@", 0xFFFFFF,0x73F054, 20);
			}	
		}
		/**
		 * State 105 draws over drawTable, other states over drawTable2. speakerId 99 shows a
		 * portrait; otherwise flyer frame 245 sits on the right edge with a name panel, showing
		 * "？？？" for code 55.
		 */
		public final void drawStoryText(Graphics g) {
			if(GameCanvas.currentState==105)
				drawTable(g);
			else
				drawTable2(g);		
			drawTiles(0,0,0, 240, 320);
			if(speakerId==99)
			g.drawImage(GameCanvas.hdBank.load(2+GameCanvas.avatarIndex), 0, 222-GameCanvas.hdBank.currentImage.getHeight() , 20);              
			else{
				speakerFrame=245;              
				drawFlyer(speakerFrame, 240-animation.selectFrame(speakerFrame).width, 222, 2);
				drawPanel(0, 0, 199, 57, 22, 10, 0xFFFFFF);
				drawText(speakerId==55?"？？？":characterNames[9],28, 202, 17, 0xFFFFFF);
			}
			drawPanel(0, 0, 222, 240, 98, 10, 0xFFFFFF);
			drawDialogText();
		}
		/**
		 * Marks the battle ended and moves to state 82 only once advanceText reports done.
		 */
		public final void confirmLuckText(){
			if (advanceText()){
				ended = true;
				saveProgress();							
				GameCanvas.requestState(82);
			}
		}
		/**
		 * Sets askHelp and moves to state 86 only once advanceText reports done.
		 */
		public final void confirmEventText(){
			if (next()) {
				askHelp = true;
			saveProgress();
			GameContext.requestState(86);
		}
		}
		
		public final void drawBackground2(Graphics g) {
			drawTable(g);
						drawBlink(g);		
						flushPendingColor();
		}
	    /**
	     * flashTick runs a fixed timeline: white flashes on frames 1, 3 and 5 are flushed by
	     * drawBackground2, frame 7 sets claimed so drawTable shows the flyers, and frame 25
	     * requests state 80.
	     */
	    public final void updateAnimation(){
			flashTick++;
			switch (flashTick) {
			case 1:
			case 3:
			case 5:
				flashColor = 0xFFFFFF;
				return;
			case 7:
				claimed=true;
				return;
			case 25:
				GameCanvas.requestState(80);
				break;
			default:
				break;
			}
		}
		/**
		 * Draws only while eventShowing is set in state 32, one overlay frame per call. After frame 18 in
		 * alternateView it drifts 8 px up and 2 px left per frame; example: frame 21 gives y-24, x-6.
		 */
		private void drawHandOverlay(int xT, int yT){
			if(eventShowing==false)
				return;
			if(GameCanvas.currentState!=32)
				return;
			unlockAnimation.selectFrame(0+overlayFrame);
	        if(GameCanvas.alternateView){
	        	yT-=(overlayFrame-18<0?0:overlayFrame-18)<<3;
	        	xT-=(overlayFrame-18<0?0:overlayFrame-18)<<1;
	        }
				for(int i=unlockAnimation.frame.count-1;i>=0;i--){			
					// Parts are drawn last to first; the low 12 bits give the image index and bits
					// 12..14 the transform.
					int idx = unlockAnimation.frame.modules[i]&0xfff;			
					SpriteBank.shared.getImage(idx, (byte) -1);															
					ImageScaler.drawRegion(SpriteBank.shared.currentImage, unlockAnimation.frame.srcX[i], unlockAnimation.frame.srcY[i], xT-unlockAnimation.pivotX(), yT-unlockAnimation.pivotY(), unlockAnimation.frame.width, unlockAnimation.frame.height, unlockAnimation.frame.modules[i]>>12&7, 0);
				}		
				overlayFrame++;
		}
	/**
	 * Reloads the text of the current turnSeat slot's spare tile each time timerTick passes 15, so
	 * every 16 frames.
	 */
	public final void updateTimer() {
		tickActions();
		timerTick++;
		if(timerTick>15){
			timerTick = 0;
			setPendingValue(slots[MahjongTable.turnSeat].spare);
		}
	}

    /*
     * Draws the mahjong battle screen and its dealing intro, and moves the turn from seat to seat.
     * drawDrawnTile draws the whole table through drawTable2, then adds an effect frame at the seat
     * given by MahjongTable.turnSeat. drawTable2 paints, in order: the wall counter, every seat's
     * melds and its hidden or open hand, the discard pond, the local player's drawn tile, melds and
     * hand, the ready markers and a hint panel. Static state in MahjongTable and GameCanvas picks each
     * branch: phase, turnSeat, handSize, currentState, alternateView and twoPlayer. drawIntro advances
     * GameCanvas.selection once per call, dealing by raising MahjongTable.handSize to 13. advanceTurn
     * rotates MahjongTable.phase.
     */









    boolean decided;
    int frameNum;


    /**
     * Paints the full table first, so the effect frame lands on top of it.
     */
    public final void drawDrawnTile(Graphics g) {
        drawTable2(g);
        // In two-player mode seat 0 sits at the top, so its effect point is taken from row 3
        // instead of row 0.
        int x = GameCanvas.twoPlayer&&MahjongTable.turnSeat==0 ? shadowPoints[3][0] : shadowPoints[MahjongTable.turnSeat][0];
        int y = (GameCanvas.twoPlayer&&MahjongTable.turnSeat==0) ? shadowPoints[3][1] : shadowPoints[MahjongTable.turnSeat][1];
        // Frames by animFrame: 0 to 5 give frames 12, 12, 13, 13, 14, 14; 6 to 9 hold frame 6;
        // from 10 on it is 15 + (animFrame - 10) / 2, so animFrame 13 gives frame 16.
        if (animFrame > 9) {
            g.drawImage(GameCanvas.hudImages.load(15 + (animFrame - 10) / 2), x, y, 3);
        } else if (animFrame > 5) {
            g.drawImage(GameCanvas.hudImages.load(6), x, y, 3);
        } else {
            g.drawImage(GameCanvas.hudImages.load(12 + animFrame / 2), x, y, 3);
        }
    }

    /**
     * Paints one complete battle frame and resets autoSave; later layers overdraw earlier ones, so
     * the order of the sections matters.
     */
    public final void drawTable2(Graphics g) {
        drawTable(g);
        // The two-player wall holds 72 tiles; for example, deckPos 30 leaves 42.
        int remain = (GameCanvas.twoPlayer ? 72 : 136) - MahjongTable.deckPos;
        if (GameCanvas.alternateView) {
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
            g.drawImage(GameCanvas.plyBank.load(6), (panelX + 2) + iconShift, panelY + 2, Graphics.TOP | Graphics.LEFT);
            // The digit strip in frame 2 is split into ten equal cells; the cell width, the strip
            // height and the width minus one are passed through.
            drawNumber(GameCanvas.plyBank.load(2), remain, (panelX + 16) + iconShift, panelY + 3,
                    GameCanvas.plyBank.load(2).getWidth() / 10, GameCanvas.plyBank.load(2).getHeight(),
                    (GameCanvas.plyBank.load(2).getWidth() / 10) - 1);
        } else {
            g.drawImage(GameCanvas.plyBank.load(6), 0, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(GameCanvas.plyBank.load(2), remain, 14, 1, GameCanvas.plyBank.load(2).getWidth() / 10,
                    GameCanvas.plyBank.load(2).getHeight(), (GameCanvas.plyBank.load(2).getWidth() / 10) - 1);
        }
        // In two-player mode seat 0 is the opponent at the top, drawn like seat 3 in the
        // four-player layout.
        if (GameContext.twoPlayer) {
            for (int i = 0; i < slots[0].opCount; i++) {
                if (GameCanvas.alternateView) {
                    setScreen((byte) (0x10), false);
                    // Each meld takes three tile widths, so meld i starts at 2 + i * 3 *
                    // tileStep.
                    MahjongTable.drawMeldRow(slots[0].ops[i + 1], 2 + i * MahjongTable.tileStep * 3, 7);
                } else {
                    for (int j = 0; j < 3; j++) {
                        g.drawImage(GameCanvas.skinImages.load(24), 85 + (i) * 6 * 3 + j * 6, 114, Graphics.TOP | Graphics.LEFT);
                    }
                    // Bits 8 to 11 of a meld code equal to 0x3 or 0xb add one more back, 2 px
                    // higher, over the middle of the three (x offset 6).
                    switch (slots[0].ops[i + 1] & (0x0f00)) {
                        case 0x300:
                        case 0xb00:
                            g.drawImage(GameCanvas.skinImages.load(24), 85 + (i) * 6 * 3 + (2) * 3, 110 + 2, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
            }
        } else {
            for (int i = 0; i < slots[0].opCount; i++) {
                if (GameCanvas.alternateView) {
                    setScreen((byte) (0x04), false);
                    MahjongTable.drawMeldTilesVertical(slots[0].ops[i + 1], 206, 40 + i * MahjongTable.tileStep * 3 - 3, false);
                } else {
                    // In the compact layout the right-hand seat's melds are drawn only while its
                    // hand is hidden; each meld steps 16 px right and 17 px down.
                    if (seatEffect[0] != 2 && GameCanvas.currentState != 43 && !playerSeat.ready) {
                        switch (slots[0].ops[i + 1] & (0x0f00)) {
                            case 0x300:
                            case 0xb00:
                                // Meld codes 0x300 and 0xb00 use wall frame 1; all others use
                                // frame 3.
                                g.drawImage(GameCanvas.skinImages.load(1), 170 + i * 16 - 4, 120 + i * 17, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                g.drawImage(GameCanvas.skinImages.load(3), 170 + i * 16 - 4, 120 + i * 17, Graphics.TOP | Graphics.LEFT);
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
                if (GameCanvas.alternateView) {
                    setScreen((byte) (0x04), false);
                    MahjongTable.drawMeldTilesVertical(slots[2].ops[i + 1], 7, 40 + i * MahjongTable.tileStep * 3 - 3, true);
                } else {
                    if (seatEffect[2] != 2 && GameCanvas.currentState != 43 && !playerSeat.ready) {
                        switch (slots[2].ops[i + 1] & (0x0f00)) {
                            case 0x300:
                            case 0xb00:
                                DisplayHost.paintImage(GameCanvas.skinImages.load(1), 56 - i * 16 - 4, 118 + i * 17, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                DisplayHost.paintImage(GameCanvas.skinImages.load(3), 56 - i * 16 - 4, 118 + i * 17, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                }

            }
        }

        if (!GameCanvas.twoPlayer) {
            // Seat 3 is the top row, at the same positions seat 0 uses in two-player mode.
            for (int i = 0; i < slots[3].opCount; i++) {
                if (GameCanvas.alternateView) {
                    setScreen((byte) (0x10), false);
                    MahjongTable.drawMeldRow(slots[3].ops[i + 1], 2 + i * MahjongTable.tileStep * 3, 7);
                } else {
                    for (int j = 0; j < 3; j++) {
                        g.drawImage(GameCanvas.skinImages.load(24), 85 + (i) * 6 * 3 + j * 6, 114, Graphics.TOP | Graphics.LEFT);
                    }
                    switch (slots[3].ops[i + 1] & (0x0f00)) {
                        case 0x300:
                        case 0xb00:
                            g.drawImage(GameCanvas.skinImages.load(24), 85 + (i) * 6 * 3 + (2) * 3, 110 + 2, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
            }
        }

        // Hidden hands draw backs from index opCount * 3 up to 12, so 2 melds leave 7 backs
        // (indices 6 to 12).
        if (GameCanvas.twoPlayer) {
            if (GameCanvas.alternateView) {
                if (seatEffect[0] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !playerSeat.ready) {
                    for (int i = slots[0].opCount * 3; i < 13; i++) {
                        g.drawImage(GameCanvas.skinImages.load(8), 7 + i * GameCanvas.skinImages.load(8).getWidth(), 7, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    setScreen((byte) (0x04), false);
                    MahjongTable.drawBitmapRow(g, slots[0].handRows, 3 + slots[0].opCount * 3 * MahjongTable.tileStep, 7);
                }
            } else {
                for (int i = slots[0].opCount * 3; i < 13; i++) {
                    // Frame 23 is used while the hand is hidden and frame 24 once it is revealed;
                    // revealed backs sit 3 px lower.
                    g.drawImage(GameCanvas.skinImages.load(seatEffect[0] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !playerSeat.ready ? 23 : 24), 85 + i * 6, 110 + (seatEffect[0] != 2 && GameCanvas.currentState != 43 && !playerSeat.ready ? 0 : 3), Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            if (seatEffect[0] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !playerSeat.ready) {
                if (GameCanvas.alternateView) {
                    for (int i = slots[0].opCount * 3; i < 13; i++) {
                        DisplayHost.paintImage(GameCanvas.skinImages.load(0), (240 - GameCanvas.skinImages.currentImage.getWidth()) - 6, 40 + i * GameCanvas.skinImages.load(0).getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = slots[0].opCount * 3; i < 13; i++) {
                        // Backs run diagonally 5 px per tile and change image by band: indices 0-3
                        // use frame 4, 4-8 frame 5, 9-12 frame 6.
                        DisplayHost.paintImage(GameCanvas.skinImages.load(4 + (i > 8 ? 2 : (i > 3 ? 1 : 0))), 170 + i * 5, 118 + i * 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                if (GameCanvas.alternateView) {
                    setScreen((byte) (0x04), false);
                    MahjongTable.drawBitmapTilesVertical(slots[0].handRows, 206, 40 + slots[0].opCount * 3 * MahjongTable.tileStep, false);
                } else {
                    g.drawImage(GameCanvas.skinImages.load(2), 170, 118, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        if (!GameCanvas.twoPlayer) {
            if (seatEffect[2] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !playerSeat.ready) {
                if (GameCanvas.alternateView) {
                    for (int i = slots[2].opCount * 3; i < 13; i++) {
                        g.drawImage(GameCanvas.skinImages.load(0), 7, 40 + i * GameCanvas.skinImages.load(0).getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = slots[2].opCount * 3; i < 13; i++) {
                        g.drawImage(GameCanvas.skinImages.load(4 + (i > 8 ? 2 : (i > 3 ? 1 : 0))), 56 - i * 5, 118 + i * 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                if (GameCanvas.alternateView) {
                    setScreen((byte) (0x04), false);
                    MahjongTable.drawBitmapTilesVertical(slots[2].handRows, 7, 40 + slots[2].opCount * 3 * MahjongTable.tileStep, true);
                } else {
                    DisplayHost.paintImage(GameCanvas.skinImages.load(2), 0, 118, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (GameCanvas.alternateView) {
                if (seatEffect[3] != 2 && GameCanvas.currentState != 43 && GameCanvas.currentState != 38 && !playerSeat.ready) {
                    for (int i = slots[3].opCount * 3; i < 13; i++) {
                        g.drawImage(GameCanvas.skinImages.load(8), 7 + i * GameCanvas.skinImages.load(8).getWidth(), 7, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    setScreen((byte) (0x04), false);
                    MahjongTable.drawBitmapRow(g, slots[3].handRows, 3 + slots[3].opCount * 3 * MahjongTable.tileStep, 7);
                }
            } else {
                for (int i = slots[3].opCount * 3; i < 13; i++) {
                    g.drawImage(GameCanvas.skinImages.load(seatEffect[3] != 2 && GameCanvas.currentState != 43 && !playerSeat.ready ? 23 : 24), 85 + i * 6, 110 + (seatEffect[3] != 2 && GameCanvas.currentState != 43 && !playerSeat.ready ? 0 : 3), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Discard pond in the tall layout, drawn in two passes: every discard first, then each
        // seat's newest one again, marked.
        if (GameCanvas.alternateView) {
            setScreen((byte) 0x0e, false);
            int tileW = MahjongTable.tileStep;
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

                    MahjongTable.drawTileFace(MahjongTable.discardPile[i], cellPositions[3][0] + (columnPos[d] % 8) * MahjongTable.tileStep, cellPositions[3][1] + (columnPos[d] / 8) * MahjongTable.sheetH);
                } else {
                    // Even seats wrap every 5 tiles and odd seats every 8, so seat 0's seventh
                    // discard (columnPos 6) sits one tile right and one row down.
                    if (d % 2 == 0) {
                        MahjongTable.drawTileFace(MahjongTable.discardPile[i], cellPositions[d][0] + (columnPos[d] % 5) * MahjongTable.tileStep, cellPositions[d][1] + (columnPos[d] / 5) * MahjongTable.sheetH);
                    } else {
                        MahjongTable.drawTileFace(MahjongTable.discardPile[i], cellPositions[d][0] + (columnPos[d] % 8) * MahjongTable.tileStep, cellPositions[d][1] + (columnPos[d] / 8) * MahjongTable.sheetH);
                    }
                }
            }
            // After the first pass, columnPos holds each seat's last cell, so the marked tile
            // covers exactly its own plain copy.
            setScreen((byte) 0x0f, true);
            for (int i = 0; i < lastCol.length; i++) {
                // During state 34 the marker is skipped for the seat in turnSeat.
                if (lastCol[i] != -1 && (GameCanvas.currentState != 34 || MahjongTable.turnSeat != i)) {
                    if (GameContext.twoPlayer && i == 0) {
                        MahjongTable.drawTileFace(MahjongTable.discardPile[lastCol[i]], cellPositions[3][0] + (columnPos[i] % 8) * tileW, cellPositions[3][1] + (columnPos[i] / 8) * tileH);
                    } else {
                        if (i % 2 == 0) {
                            MahjongTable.drawTileFace(MahjongTable.discardPile[lastCol[i]], cellPositions[i][0] + (columnPos[i] % 5) * tileW, cellPositions[i][1] + (columnPos[i] / 5) * tileH);
                        } else {
                            MahjongTable.drawTileFace(MahjongTable.discardPile[lastCol[i]], cellPositions[i][0] + (columnPos[i] % 8) * tileW, cellPositions[i][1] + (columnPos[i] / 8) * tileH);
                        }
                    }
                }
            }
        } else {
            // Compact layout: shownDiscards keeps one tile per seat, where 0 means the slot is
            // empty.
            if (GameCanvas.twoPlayer) {
                setScreen((byte) (0x0b), true);
                if (shownDiscards[0] != 0x00 && (GameCanvas.currentState != 34 || MahjongTable.turnSeat != 0)) {
                    MahjongTable.drawTileFace(shownDiscards[0], meldSlots[3][0], meldSlots[3][1]);
                }
            } else {
                setScreen((byte) (0x0d), true);
                if (shownDiscards[0] != 0x00 && (GameCanvas.currentState != 34 || MahjongTable.turnSeat != 0)) {
                    MahjongTable.drawTileFace(shownDiscards[0], meldSlots[0][0], meldSlots[0][1]);
                }
            }
            setScreen((byte) (0x0b), true);
            // Seat 1's slot is drawn only while hasBonus is set.
            if (shownDiscards[1] != (byte) 0x00 && hasBonus) {
                MahjongTable.drawTileFace(shownDiscards[1], meldSlots[1][0], meldSlots[1][1]);
            }
            if (!GameCanvas.twoPlayer) {
                setScreen((byte) (0x09), true);
                if (shownDiscards[2] != 0x00 && (GameCanvas.currentState != 34 || MahjongTable.turnSeat != 2)) {
                    MahjongTable.drawTileFace(shownDiscards[2], meldSlots[2][0], meldSlots[2][1]);
                }
                setScreen((byte) (0x0b), true);
                if (shownDiscards[3] != 0x00 && (GameCanvas.currentState != 34 || MahjongTable.turnSeat != 3)) {
                    MahjongTable.drawTileFace(shownDiscards[3], meldSlots[3][0], meldSlots[3][1]);
                }
            }
        }

        // Cleared on every frame; set again below only when a lifted drawn tile is shown in a
        // state that allows it.
        autoSave = false;
        // the drawn tile is still sliding into the hand
        boolean detachedFlag = animPhase < 5 && MahjongTable.turnSeat == 1 && drawnTileShown && MahjongTable.newTile > 0;

        // When the tile is not sliding, it is drawn at x 220 on the hand baseline, raised 5 px
        // when selected.
        if (!detachedFlag && drawnTileShown && MahjongTable.newTile > 0) {
            boolean selected = false;
            boolean canSave = false;
            if (!playerSeat.readyHand) {

                // The lift rule depends on the state: 34, 36 and 37 read the selectedMask bit, 32
                // needs an index match while turnSeat is 1, 87 needs an index match only; no state
                // lifts it once playerSeat.readyHand is set.
                switch (GameCanvas.currentState) {
                    case 34:
                    case 36:
                    case 37:
                        canSave = true;
                        selected = ((selectedMask >> MahjongTable.handSize) & 1) == 1;
                        break;
                    case 32:
                        selected = (selectedIndex == MahjongTable.handSize) && MahjongTable.turnSeat == 1;
                        break;
                    case 87:
                        canSave = true;
                        selected = (selectedIndex == MahjongTable.handSize);
                        break;
                }
            }
            setScreen((byte) 0x07, selected);
            // The baseline is y 283 in the tall layout and 205 in the compact one, and the whole
            // bottom row shares it.
            MahjongTable.drawTileFace(MahjongTable.newTile, 220, (GameCanvas.alternateView ? 283 : 205) + ((selected ? -5 : 0)));
            drawHandOverlay(220 + MahjongTable.sheetW / 2, (GameCanvas.alternateView ? 283 : 205) + ((selected ? -5 : 0)) + MahjongTable.sheetH / 2);
            if (canSave && selected) {
                autoSave = true;
            }
        }
        setScreen((byte) (0x09), false);
        int Xoffset = 0;
        // The local melds are drawn left to right and Xoffset sums their widths, so the hand
        // starts after them; two melds in the compact layout give 2 * (3 * tileStep + 2).
        for (int i = 1; i <= playerSeat.opCount; i++) {
            if (GameCanvas.alternateView) {
                setScreen((byte) 0x10, true);
            } else {
                setScreen((byte) (0x09), false);
            }
            int step = MahjongTable.tileStep * 3 + ((GameCanvas.alternateView ? 0 : 2));
            MahjongTable.drawMeldRow(playerSeat.ops[i], (i - 1) * step, (GameCanvas.alternateView ? 283 : 205) + (GameCanvas.alternateView ? 4 : 8));
            Xoffset += step;
        }

        // In drawIntro, MahjongTable.handSize counts the dealt tiles up to 13.
        MahjongTable.paintHand(MahjongTable.handTiles, MahjongTable.handSize, Xoffset, GameCanvas.alternateView ? 283 : 205, 5);
        if (detachedFlag) {
            setScreen((byte) (0x04), false);
            // The slide goes straight from (120, 160) to (220, baseline) in fifths; animPhase 2 in
            // the compact layout gives x 160, y 178.
            MahjongTable.drawTileFace(MahjongTable.newTile, 120 + 100 * animPhase / 5, 160 + ((GameCanvas.alternateView ? 283 : 205) - 160) * animPhase / 5);
            drawHandOverlay(120 + 100 * animPhase / 5 - 20, 160 + ((GameCanvas.alternateView ? 283 : 205) - 160) * animPhase / 5 + MahjongTable.sheetH / 2);
        }
        drawHandTiles();
        drawMarkers();

        // Only seats 0 and 1 exist in two-player mode; a marker needs the ready flag and
        // seatEffect -1.
        for (int i = 0; i < (GameContext.twoPlayer ? 2 : 4); i++) {
            if (slots[i].ready && seatEffect[i] == -1) {
                switch (i) {
                    case 0:
                        if (GameCanvas.alternateView) {
                            if (GameCanvas.twoPlayer) {
                                g.drawImage(GameCanvas.hudImages.load(30), rightPoints[3][0], rightPoints[3][1], Graphics.TOP | Graphics.LEFT);
                            } else {
                                DisplayHost.drawImageTransformed(GameCanvas.hudImages.load(30), rightPoints[i][0], rightPoints[i][1], 5);
                            }
                        } else {
                            if (GameCanvas.twoPlayer) {
                                g.drawImage(GameCanvas.hudImages.load(30), leftPoints[3][0], leftPoints[3][1], Graphics.TOP | Graphics.LEFT);
                            } else {
                                DisplayHost.paintImage(GameCanvas.hudImages.load(31), leftPoints[i][0], leftPoints[i][1], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    case 1:
                    case 3:
                        if (GameCanvas.alternateView) {
                            g.drawImage(GameCanvas.hudImages.load(30), rightPoints[i][0], rightPoints[i][1], Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(GameCanvas.hudImages.load(30), leftPoints[i][0], leftPoints[i][1], Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        if (GameCanvas.alternateView) {
                            DisplayHost.drawImageTransformed(GameCanvas.hudImages.load(30), rightPoints[i][0], rightPoints[i][1], 5);
                        } else {
                            g.drawImage(GameCanvas.hudImages.load(31), leftPoints[i][0], leftPoints[i][1], Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                }
            }
        }
        // The panel width is 19 px per character: 7 characters give 133 px starting at x 53, with
        // pulses at x 13 and x 198.
        if (playerSeat.state == -1 && !playerSeat.ready && severalWinningDiscards) {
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
                eventChance = DisplayHost.randomNumber(1, 3) * 10;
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
        switch (GameCanvas.selection) {
            case -2:
                if (gameMode != 2) {
                    MahjongTable.shuffleDeck();
                }
                GameCanvas.selection++;
                dealStarted = true;
                return;
            case -1:
                if (gameMode != 2) {
                    restartGame();
                }
                GameCanvas.selection++;
                return;
            case 0:
                // Deals one more tile per call; at 13 the intro moves on.
                MahjongTable.handSize++;
                if (MahjongTable.handSize == 13) {
                    GameCanvas.selection++;
                }

                break;
            case 1:
            case 2:
            case 3:
                // Steps 1, 2 and 3 each arrange slots[1].handRows once, three runs in total.
                MahjongTable.packHandTiles(slots[1].handRows);
                GameCanvas.selection++;
                return;
            case 20: {
                // Step 20 is the only step that asks to leave the intro, for state 32.
                GameCanvas.requestState(32);
                GameCanvas.selection++;
                break;
            }
            default: {
                GameCanvas.selection++;
            }
        }

        // Each seat's count starts at the number of dealt tiles; only entry 1 is read below, for
        // the local hand.
        int[] visibleCounts = new int[4];
        for (int i = 0; i < 4; i++) {
            int amount = MahjongTable.handSize;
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
        for (int i = 0; i < MahjongTable.handSize; i++) {
            if (GameCanvas.twoPlayer) {
                if (GameCanvas.alternateView) {
                    g.drawImage(GameCanvas.skinImages.load(8), 7 + i * GameCanvas.skinImages.load(8).getWidth(), 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(GameCanvas.skinImages.load(23), 85 + i * 6, 110, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (GameCanvas.alternateView) {
                    // The next line reads wallSheet.lastFrame, so frame 0 is requested first.
                    GameCanvas.skinImages.load(0);
                    DisplayHost.paintImage(GameCanvas.skinImages.currentImage, 240 - GameCanvas.skinImages.currentImage.getWidth() - 6, 40 + i * GameCanvas.skinImages.currentImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    DisplayHost.paintImage(GameCanvas.skinImages.load((i > 8 ? 2 : (i > 3 ? 1 : 0))+4), 170 + i * 5, 118 + i * 5, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        setScreen((byte) (0x04), false);
        MahjongTable.paintHand(MahjongTable.handTiles, visibleCounts[1], 0, GameCanvas.alternateView ? 283 : 205, 5);
        if (!GameCanvas.twoPlayer) {
            for (int i = 0; i < MahjongTable.handSize; i++) {
                if (GameCanvas.alternateView) {
                    g.drawImage(GameCanvas.skinImages.load(0), 7, 40 + i * GameCanvas.skinImages.load(0).getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(GameCanvas.skinImages.load(4 + (i > 8 ? 2 : (i > 3 ? 1 : 0))), 56 - i * 5, 118 + i * 5, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int i = 0; i < MahjongTable.handSize; i++) {
                if (GameCanvas.alternateView) {
                    g.drawImage(GameCanvas.skinImages.load(8), 7 + i * GameCanvas.skinImages.load(8).getWidth(), 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(GameCanvas.skinImages.load(23), 85 + i * 6, 110, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        drawBlink(g);
        drawHandTiles();
        // Up to step 0 the prompt blinks, shown 2 calls and hidden 2.
        if (GameCanvas.selection <= 0) {
            if ((blinkTick2 / 2) % 2 == 0) {
                g.drawImage(GameCanvas.plyBank.load(0), 0, 320 - GameCanvas.plyBank.currentImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Later steps draw a derived frame whose last argument falls by 20 per step, from 380
            // at step 1 to 0 at step 20.
            g.drawImage(GameCanvas.plyBank.getScaledImage(0, (byte) -1, (20 - GameCanvas.selection) * 20), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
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

        MahjongTable.handSize = 0;
        selectedIndex = 12;
        cursor2 = -1;

    }

    /*
     * Runs the per-turn flow of a two- or four-seat tile game and draws its table, with seat 1 held in
     * the static playerSeat and handled as the local hand. setTwoPlayers must run first because it
     * builds the per-seat arrays and EncoderState slots; resetBoard then clears them for a new round.
     * Each frame, advanceTurn2 drives the seat named by MahjongTable.turnSeat through drawing, event
     * rolls, hints and discard choice, and updateHold counts a discard's hold time before recording it
     * on the shared MahjongTable state. Progress is handed back to GameCanvas through requestState
     * codes, and drawHeldDiscard renders the tile being discarded and the acting seat's avatar.
     */

	/**
	 * Static and overwritten by each constructor call, so it always refers to the context of the
	 * most recently built view.
	 * Shared canvas, used here to draw confirm dialogs and to send message 20 before leaving from
	 * the tertiary menu.
	 */
	public static GameCanvas game = null;


    /**
     * Must run after setTwoPlayers, since it indexes slots for every seat; the per-seat arrays are
     * rebuilt at 2 or 4 entries to match GameContext.twoPlayer.
     */
    public final void resetBoard() {
    	finished = false;
    	offerActions = true;
        barY = 0;
        turnSteps = 0;
        hasBonus = false;
        confirmQuit = false;
        dropDone = false;
        eventRolled = false;
        eventType = -1;
        eventShowing = false;
        selfDrawEvents = 0;
        int numP = 4;
        if (GameContext.twoPlayer) numP = 2;
        seatEffect = null;
        enabled = null;
        seatEffect = new byte[numP];
        effectTurnsLeft = null;
        effectTurnsLeft = new byte[numP];
        enabled = new boolean[numP];
        for (byte i = 0; i < numP; i++) {
            enabled[i] = false;
            // -1 marks a seat with no block; advanceTurn2 treats 0 as "discard a random hand
            // tile", 1 as "discard the drawn tile" and anything else as a normal chosen discard.
            seatEffect[i] = -1;
            effectTurnsLeft[i] = 0;
        }
        selfDrawPending = false;
        lastAction = -1;
        focusSlot = -1;
        MahjongTable.discardCount = -1;
        // Copies phase into turnSeat and sets drawnTileShown only when that seat is 1.
        drawnTileShown = (MahjongTable.turnSeat = MahjongTable.phase) == 1;
        playerSeat.state = 1;
        for (int i = 0; i < taken.length; i++) {
            taken[i] = false;
        }
        numP = 4;
        if (GameContext.twoPlayer) numP = 2;
        for (int i = 0; i < numP; i++) {
            slots[i].ready = false;
            slots[i].readyHand = false;
            slots[i].state = 1;
            slots[i].lastOp = 0;
            shownDiscards[i] = 0;
        }
        keyDeadline = -1;
        for (int i = 0; i < numP; i++) {
            slots[i].handRows[0] = 0;
            slots[i].handRows[1] = 0;
            slots[i].handRows[2] = 0;
            slots[i].handRows[3] = 0;
            slots[i].ops = null;
            slots[i].ops = new int[5];
            slots[i].opCount = 0;
            slots[i].state = 1;
            slots[i].readyHand = false;
            slots[i].ready = false;
            slots[i].spare = -1;
            setAction(i, (byte) 11);
        }
        MahjongTable.newTile = 0;
    }

    private void restartGame() {
    	this.resetBoard();
        // Order matters: the board is cleared before dealing, so the deal writes into freshly
        // reset slots.
        String deal = null;
        try {
            deal = new SpriteSheet(GameCanvas.textBank.seekStream(79)).lineAt(0);
            GameCanvas.textBank.closeStream();
        } catch (Exception e) {}
        MahjongTable.dealFromString(slots, MahjongTable.phase, deal, 1);
        this.reset();
    }

    /**
     * Replaces every slot, so any state held in the old EncoderState objects is dropped;
     * resetBoard is still needed afterwards to clear the round fields.
     */
    public final void setTwoPlayers(boolean width) {
        GameContext.twoPlayer = width;
        int numPlayers = 4;
        if (GameCanvas.twoPlayer) {
            numPlayers = 2;
        }
        slots = null;
        slots = new EncoderState[numPlayers];
        actionKinds = new int[numPlayers];
        seatCharacters = new int[numPlayers];
		actionFrames = new int[numPlayers];
        actionTicks = new int[numPlayers];
		slotHp = new int[numPlayers];
		actionLimits = new int[numPlayers];
		handTarget = new int[numPlayers];
		for (byte i = 0; i < numPlayers; i++) {
			handTarget[i] = 11;
			seatCharacters[i] = -1;
			slots[i] = new EncoderState(this, i);
	        setAction(i, (byte) 11);
			actionFrames[i] = 0;
			actionTicks[i] = 0;
			slotHp[i] = 127;
	        // Each seat gets its own random action limit between 15 and 40.
	        actionLimits[i] = DisplayHost.randomNumber(15, 40);
		}
        // Seat 1 is the slot that every "turnSeat == 1" branch in this class treats as
        // playerSeat.
        playerSeat = slots[1];
    }

	private void commitMove() {
		// Shrinks by three per recorded meld: opCount 0 gives 13 and opCount 2 gives 7.
		waitCount = 13 - playerSeat.opCount * 3;
	}

	/**
	 * Only seat 1 can use a hint; it also needs an unexpired keyDeadline, a positive slot state
	 * and focusSlot below 1. The result is whatever selectedMask holds after applyMode(3).
	 */
	private boolean shouldUseHint() {
		if (MahjongTable.turnSeat != 1)
			return false;
		// With no drawn tile, handSize plus three per meld must equal 14, so for example opCount 2
		// needs handSize 8.
		if (MahjongTable.newTile == 0
				&& MahjongTable.handSize + playerSeat.opCount * 3 != 14)
			return false;
		if (playerSeat.readyHand || keyDeadline <= 0 || playerSeat.state <= 0
				|| focusSlot >= 1)
			return false;
		applyMode(3);
		return selectedMask > 0;
	}

	/**
	 * Builds cardMask from the discard options and the melds that upgradableMelds selects; it returns
	 * true, with flags set to 4, only when that mask has any bit set.
	 */
	private boolean tryApplyHint() {
		if (finished || finished2)
			return false;
		if (!this.offerActions || MahjongTable.turnSeat != 1)
			return false;
		if (MahjongTable.newTile == 0
				&& MahjongTable.handSize + playerSeat.opCount * 3 != 14)
			return false;
		// The drawn tile is put into the hand only while both masks are computed and is then taken
		// out, so the hand is unchanged when the method returns.
		if (MahjongTable.newTile > 0) {
			playerSeat.handRows[MahjongTable.tileRow] = MahjongTable.withTile(
					playerSeat.handRows[MahjongTable.tileRow],
					MahjongTable.newTile);
		}
		int j = MahjongTable.upgradableMelds(playerSeat,
				MahjongTable.newTile);
		this.cardMask = MahjongTable.handBitmap(playerSeat);
		if (MahjongTable.newTile > 0) {
			playerSeat.handRows[MahjongTable.tileRow] = MahjongTable.withoutTile(
					playerSeat.handRows[MahjongTable.tileRow],
					MahjongTable.newTile);
		}
		// Each set bit of the mask marks one of the slot's recorded melds
		for (int i = 0; j > 0; j >>= 1, i++) {
			if ((j & 0x1) == 1) {
				cardMask |= ((long) 1) << playerSeat.ops[i];
			}
		}

		if (this.cardMask > 0) {
			this.flags = 4;
			this.pickedCard = -1;
			return true;
		}
		return false;
	}

	/**
	 * Called each frame for the acting seat. With no drawn tile it draws one and checks for a
	 * self-drawn win; otherwise it steps animPhase and, for seat 1, rolls events and offers hints,
	 * and for other seats picks a discard once animPhase passes 3.
	 */
	public final void finishTurn() {
		tickActions();
		if (MahjongTable.newTile == 0) {
			if (playerSeat.opCount < 1) {
				this.commitMove();
			}

			// Clears the acting seat's pending discard before the new draw.
			slots[MahjongTable.turnSeat].spare = -1;
			// Seat 1 stops here when its slot is at the end and cursor2 is below 5, so no new
			// tile is drawn this call.
			if (MahjongTable.turnSeat == 1 && playerSeat.readyHand && cursor2 < 5) {
				return;
			}
			MahjongTable.nextDrawnTile((byte) -1);
			this.commitMove();
			animPhase = 0;
			eventRolled = false;
			turnSteps = 0;
			overlayFrame = 0;
            MahjongTable.matchWinShape(
					slots[MahjongTable.turnSeat].handRows, MahjongTable.newTile, 31);
			if (MahjongTable.resultMode != 0) {
				// A self-drawn win by another seat is settled at once unless gameMode is 2; seat 1
				// only sets selfDrawPending and waits for the animation branch below.
				if (MahjongTable.turnSeat != 1) {
					MahjongTable.discardCount = MahjongTable.turnSeat;
                    MahjongTable.prepareSearch(slots[MahjongTable.discardCount],
							MahjongTable.newTile, MahjongTable.drawFlags | 0x2);

					if (gameMode == 2) return;
					this.setTarget(
							MahjongTable.newTile, 0, MahjongTable.turnSeat,
							MahjongTable.turnSeat);
				} else {
					selfDrawPending = true;
				}
			}
			return;
		}
		animPhase++;
		if (MahjongTable.turnSeat == 1) {
			turnSteps++;
		}

		if (MahjongTable.turnSeat == 1) {
			// A special event may be rolled once per turn, on the third step
			if (turnSteps == 3 && !eventRolled && MahjongTable.newTile > 0) {
				boolean rollHit = false;
				boolean targetSeatFree = false;

				eventRolled = true;
				eventType = -1;
				if ((gameMode != 2) && GameCanvas.luckEnabled) {
					if (allowEscape || gameMode != 1) {
						roll = DisplayHost.randomNumber(0, 99);
						// With eventChance at its starting 10, the draw must fall below 10 to
						// trigger, or below 5 once the slot is ready.
						if (DisplayHost.randomNumber(0, 99) < eventChance / (playerSeat.ready ? 2 : 1)) {
							rollHit = true;
						}
					} else {
						rollHit = true;
					}
				}
				if (rollHit) {
					if (MahjongTable.turnSeat == 1
							&& !playerSeat.readyHand
							&& !playerSeat.ready) {
                        MahjongTable.matchWinShape(playerSeat.handRows,
								MahjongTable.newTile, 31);
						if (MahjongTable.resultMode != 0) {
							MahjongTable.resultMode = 0;
						} else {
							// Event 12 needs the current tile not to complete seat 1's hand and at
							// least one other unblocked, not-ready seat with no countdown; even
							// then roll must be under 90.
							for (int i = 0; i < (GameContext.twoPlayer ? 2 : 4); i++) {
								if (i != 1 && seatEffect[i] == -1
										&& !slots[i].ready
										&& effectTurnsLeft[i] <= 0) {
									if (roll < 90)
										targetSeatFree = true;
									break;
								}
							}
						}
					}

					if (targetSeatFree) {
						eventType = 12;
						eventShowing = true;

					} else {
						boolean aboutToWin1 = (MahjongTable.turnSeat == 1
								&& playerSeat.ready) ? true : false;
						boolean aboutToWin2 = false, aboutToWin3 = false;
						if (aboutToWin1) {
                            MahjongTable.matchWinShape(
									playerSeat.handRows,
									MahjongTable.newTile, 31);
							if (MahjongTable.resultMode != 0) {
								MahjongTable.resultMode = 0;
								aboutToWin1 = false;
							} else {
								// The check on selfDrawEvents limits this event to one per round, since
								// selfDrawEvents is only cleared in resetBoard and is incremented below
								// when the event fires.
								if (selfDrawEvents != 0 || seatEffect[1] != -1
										|| effectTurnsLeft[1] > 0) {
									aboutToWin1 = false;
								}
							}
						}
						if (aboutToWin1) {
							// Only the first four rows are copied, so checking deck tiles against
							// tmpHand leaves the real hand alone.
							final long tmpHand[] = new long[playerSeat.handRows.length];
							for (int i = 0; i < 4; i++) {
								tmpHand[i] = playerSeat.handRows[i];
							}
							// Scans the undrawn deck from deckPos to deckEnd for a tile other than
							// the current one that would complete the hand; the first hit's deck
							// index is kept in winningDeckIndex.
							for (int i = MahjongTable.deckPos; i <= MahjongTable.deckEnd; i++) {
								if (MahjongTable.deck[i] != MahjongTable.newTile) {
                                    MahjongTable.matchWinShape(tmpHand,
											MahjongTable.deck[i], 31);
									if (MahjongTable.resultMode != 0) {
										winningDeckIndex = i;
										aboutToWin2 = true;
                                        MahjongTable.resultMode = 0;
										break;
									}
								}
							}
							if (aboutToWin2)
								selfDrawEvents++;
						}
						if (aboutToWin2) {
							eventType = 10;
							eventShowing = true;

						} else {
							if (MahjongTable.turnSeat == 1
									&& !playerSeat.readyHand
									&& !playerSeat.ready) {
                                MahjongTable.matchWinShape(
										playerSeat.handRows,
										MahjongTable.newTile, 31);
								if (MahjongTable.resultMode != 0) {
									MahjongTable.resultMode = 0;
								} else {
									if (seatEffect[1] == -1) {
                                        for (int i = MahjongTable.seat - 1; i >= 0; i--) {
											// The low nibble of deckAux holds the seat that made
											// each discard, as written in updateHold, so this
											// looks for an untaken discard by seat 1, newest
											// first.
											int cs = MahjongTable.deckAux[i] & 0xF;
											if (cs == 1 && !taken[i]) {
												aboutToWin3 = true;
												break;
											}
										}
									}
								}
							}
							if (aboutToWin3) {
								eventType = 11;
								eventShowing = true;
							}

						}
					}
				}
			}

            // Nothing else happens until five animation steps have passed since the draw.
            if (animPhase < 5) return;
			if (eventShowing) {
				// While an event is showing, the state change waits until overlayFrame passes 29.
				if (overlayFrame > 29) {
					if (allowEscape || gameMode != 1) {
						GameCanvas.requestState(86);
					} else {
						GameContext.requestState(106);
					}
				}
				return;
			}
            // A pending self-drawn win takes this path: flags 8 and the drawn tile as pickedCard
            // are set before the hint checks, and every branch requests state 34.
            if (MahjongTable.resultMode != 0 && selfDrawPending) {
				selfDrawPending = false;
				this.flags = 8;
				this.pickedCard = MahjongTable.newTile;
				if (this.shouldUseHint()) {
					this.tryApplyHint();
					GameContext.requestState(34);
				}
				else if (this.tryApplyHint()) {
					GameContext.requestState(34);
				}
				else
					GameContext.requestState(34);
				return;
			}
			if (this.shouldUseHint()) {
				this.tryApplyHint();
				GameContext.requestState(34);
				return;
			} else if (this.tryApplyHint()) {
				GameContext.requestState(34);
				return;
			}
			return;
		}

		if (gameMode == 2) {
			if (menuOpen) {
		        // A positive spare means this seat already picked its discard; it is either passed
		        // on, or replaced by state 10 when askHelp was set.
		        if (slots[MahjongTable.turnSeat].spare > 0) {
					if (askHelp) {
		        		askHelp = false;
		        		GameContext.requestState(10);
		        	}
					else this.setPendingValue(slots[MahjongTable.turnSeat].spare);
		        	GameContext.clearBusyFlag();
					return;
				} else if (game.lastMsgType == 12) {
					game.sendMessage(16);
					GameContext.clearBusyFlag();
				}
			}
			return;
		}
		if (animPhase > 3) {
			byte meld = -1;
			if (this.seatEffect[MahjongTable.turnSeat] == 0) {
				// Pick a random tile that is present in the hand
				meld = 0;
				int rowIdx, colIdx;
				while (meld <= 0) {
					// Each row long holds four bits per column, so bit colIdx belongs to column
					// colIdx >> 2; for row 1 and bit 13 this gives tile 0x13. A hit at row 0 and
					// column 0 gives 0 and is drawn again.
					rowIdx = DisplayHost.randomNumber(3);
					colIdx = DisplayHost.randomNumber(63);
					if ((slots[MahjongTable.turnSeat].handRows[rowIdx] >> colIdx & 1) == 1) {
						meld = (byte) ((rowIdx << 4) | (colIdx >> 2));
					}
				}
				// The chosen tile leaves the hand and the drawn tile takes its place, so the hand
				// keeps its size.
				slots[MahjongTable.turnSeat].handRows[meld >> 4] = MahjongTable.withoutTile(slots[MahjongTable.turnSeat].handRows[meld >> 4], meld);
				slots[MahjongTable.turnSeat].handRows[MahjongTable.tileRow] = MahjongTable.withTile(slots[MahjongTable.turnSeat].handRows[MahjongTable.tileRow], MahjongTable.newTile);
			} else if (this.seatEffect[MahjongTable.turnSeat] == 1) {
				meld = MahjongTable.newTile;
			} else {
				meld = EncoderState.pickDiscard(slots[MahjongTable.turnSeat], MahjongTable.newTile, 2);
			}
			slots[MahjongTable.turnSeat].spare = meld;
			// -1 from pickDiscard means no discard; the seat declares EncoderState.pendingOp on
			// the drawn tile instead.
			if (slots[MahjongTable.turnSeat].spare == -1) {
				this.setTarget(MahjongTable.newTile, EncoderState.pendingOp, MahjongTable.turnSeat, MahjongTable.turnSeat);
				return;
			}

			final int nFreeRounds = GameContext.twoPlayer ? 2 : 4;
			// At most one waiting seat is marked ready per call, and returning here skips handing
			// over the discard for this call.
			for (int i = 0; i < nFreeRounds; i++) {
				if (i != 1 && slots[i].readyHand && !slots[i].ready
						&& seatEffect[i] == -1) {
					slots[i].ready = true;
					GameCanvas.requestState(10);
					return;
				}
			}
			this.setPendingValue(slots[MahjongTable.turnSeat].spare);
		}
	}

	// Records a meld of the given type on the slot's hand
	private void applyMove(EncoderState slot, int move, int type) {
		int tileRow = move >> 4, tileCol = move & 0xF;
		int lastRow = lastDiscard >> 4, lastCol = lastDiscard & 0xF;
        MahjongTable.resultMode = 0;
		switch (type) {
		case 1:
			slot.handRows[lastRow] = MahjongTable.withTile(
					slot.handRows[lastRow], lastCol);
			// The mask covers one unit in three neighbouring columns. For lastDiscard 0x15 and a move
			// in column 4, column 5 gains the claimed tile, then one unit is removed from columns
			// 4, 5 and 6, and the op is 0x114.
			slot.handRows[lastRow] = MahjongTable.withoutTiles(
					slot.handRows[lastRow], 0x111L << (tileCol << 2));
			slot.opCount++;
			slot.ops[slot.opCount] = 0x100 | (lastRow << 4) | tileCol;
			// Bits 0x10 and 0x40 mark the last discard as claimed; the seat number in its low
			// nibble is kept, so the 0xF test in advanceTurn2 still reads it.
			MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x10;
			MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x40;
			this.setTarget(
					lastDiscard, slot.ops[slot.opCount],
					MahjongTable.turnSeat, slot.seat);
			MahjongTable.newTile = -1;
			break;
		case 2:
			// The claimed tile is not added here, so the mask 0x3 removes the two matching tiles
			// already in the hand.
			slot.handRows[lastRow] = MahjongTable.withoutTiles(
					slot.handRows[lastRow], 0x3L << (lastCol << 2));
			slot.opCount++;
			slot.ops[slot.opCount] = 0x200 | lastDiscard;
			MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x10;
			MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x40;
			this.setTarget(
					lastDiscard, slot.ops[slot.opCount],
					MahjongTable.turnSeat, slot.seat);
			MahjongTable.newTile = -1;
			break;
		case 4:
			// A meld declared by the seat on its own turn; the drawn tile is first folded into the
			// hand.
			if (slot.seat == MahjongTable.turnSeat) {
				if (MahjongTable.newTile > 0) {
					slot.handRows[MahjongTable.tileRow] = MahjongTable.withTile(
							slot.handRows[MahjongTable.tileRow],
							MahjongTable.tileCol);
					MahjongTable.newTile = -1;
				}
				final long maxBits = 0xFL << (tileCol << 2);
				// If the column's four bits are not all set, this upgrades an existing 0x200 meld
				// of the same tile to 0x300 by removing one unit; a full column is removed whole
				// and stored as a new 0xB00 meld.
				if ((slot.handRows[tileRow] & maxBits) != maxBits) {
					slot.handRows[tileRow] = MahjongTable.withoutTiles(
							slot.handRows[tileRow],
							0x01L << (tileCol << 2));
					int foundAt = 0x200 | move;
					for (int i = 1; i <= slot.opCount; i++) {
						if (slot.ops[i] == foundAt) {
							slot.ops[i] = 0x300 | move;
							this.setTarget(
									move, slot.ops[i],
									slot.seat, slot.seat);
							break;
						}
					}
				} else {
					slot.handRows[tileRow] = MahjongTable.withoutTiles(slot.handRows[tileRow], maxBits);
					slot.opCount++;
					slot.ops[slot.opCount] = 0xB00 | move;
					this.setTarget(
							move, slot.ops[slot.opCount],
							slot.seat, slot.seat);
				}
			} else {
				slot.handRows[lastRow] = MahjongTable.withoutTiles(
						slot.handRows[lastRow], 0x7L << (lastCol << 2));
				slot.opCount++;
				slot.ops[slot.opCount] = 0x300 | lastDiscard;
				MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x10;
				MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x40;
				this.setTarget(lastDiscard, slot.ops[slot.opCount],
						MahjongTable.turnSeat, slot.seat);
				MahjongTable.newTile = -1;
			}
			MahjongTable.deckDrawn = false;
			break;
		}
		// Only for seat 1 are the meld count and the packed hand refreshed.
		if (slot.seat == 1) {
			this.commitMove();
			MahjongTable.packHandTiles(slot.handRows);
		}
	}

	/**
	 * Called each frame while a discard is held; once holdTicks passes duration the tile in
	 * discardTile is recorded as the seat's discard and state 35 is requested.
	 */
	public final void updateHold() {
		tickActions();

		// Runs once per hold, at its first tick: a blocked seat's countdown drops, and at zero the
		// block is cleared at the end of this hold.
		if (holdTicks == 0 && seatEffect[MahjongTable.turnSeat] != -1) {
			effectTurnsLeft[MahjongTable.turnSeat]--;
			if (effectTurnsLeft[MahjongTable.turnSeat] == 0) {
				enabled[MahjongTable.turnSeat] = true;
			}
		}

		holdTicks++;
		if (holdTicks > (duration - 1)) {
			hasBonus = true;
		}
		if (holdTicks > duration) {
			if (enabled[MahjongTable.turnSeat]) {
				seatEffect[MahjongTable.turnSeat] = -1;
				enabled[MahjongTable.turnSeat] = false;
			}
			holdTicks = 0;
			lastDiscard = shownDiscards[MahjongTable.turnSeat] = discardTile;
			slots[MahjongTable.turnSeat].spare = discardTile;
			if (gameMode == 2) {
				if (MahjongTable.turnSeat != 1)
					this.refreshSlotFlags(lastDiscard, 0);
			} else {
				if (MahjongTable.turnSeat != 1) {
					if (MahjongTable.discardCount == -1) {
						if (GameContext.twoPlayer)
							this.refreshSlotFlags(lastDiscard, 0);
						else
							this.refreshSlotFlags(lastDiscard, ((1 - MahjongTable.turnSeat) & 0x3) << 4);
					}
				}
			}

			// seat is the shared index into discardPile and deckAux; it is incremented only after
			// both entries for this discard are written.
			MahjongTable.discardPile[MahjongTable.seat] = lastDiscard;
			MahjongTable.deckAux[MahjongTable.seat] = (byte) MahjongTable.turnSeat;
			MahjongTable.seat++;
			MahjongTable.handBits[lastDiscard >> 4] = MahjongTable.withTile(
					MahjongTable.handBits[lastDiscard >> 4],
					lastDiscard);
			gridCols = 3;
			gridRows = 3;
			claimsOpen = true;
			// When the deck is used up, no claim grid rows are offered and only the win bit 0x8 is
			// kept in flags.
			if (MahjongTable.deckPos > MahjongTable.deckEnd) {
				gridRows = 0;
				claimsOpen = false;
				this.flags &= 0x8;
			}
			GameContext.requestState(35);
		}
	}

	public final void drawHeldDiscard(Graphics g) {
		this.drawTable2(g);

		if (GameCanvas.alternateView) {
			// The seat's discard count places the tile in a grid: 8 per row for odd seats and for
			// seat 0 in two-player mode, 5 per row for seats 0 and 2 otherwise. For count 11, 8
			// columns give column 3 and row 1, and 5 columns give column 1 and row 2.
			int discardCount = countCardsOfSuit(MahjongTable.turnSeat);

			setScreen((byte) 14, false);
			int tdw = MahjongTable.tileStep;
			int tdh = MahjongTable.sheetH;
			setScreen((byte) 8, true);

			if (GameContext.twoPlayer && MahjongTable.turnSeat == 0) {
				MahjongTable.drawTileFace(discardTile,
						cellPositions[3][0] + discardCount % 8
								* tdw,
						cellPositions[3][1] + discardCount / 8
								* tdh);
			} else if (MahjongTable.turnSeat % 2 == 1) {
				MahjongTable.drawTileFace(discardTile,
						cellPositions[MahjongTable.turnSeat][0] +
								discardCount % 8 * tdw,
						cellPositions[MahjongTable.turnSeat][1] +
								discardCount / 8 * tdh);
			} else {
				MahjongTable.drawTileFace(discardTile,
						cellPositions[MahjongTable.turnSeat][0] +
								discardCount % 5 * tdw,
						cellPositions[MahjongTable.turnSeat][1] +
								discardCount / 5 * tdh);
			}

			if (MahjongTable.turnSeat != 1) {
				int temp;
				if (gameMode == 2) {
					GameCanvas.hdBank.load(2 + peerIcon);
					if (GameCanvas.hdBank.currentImage.getHeight() > GameCanvas.hdBank.currentImage
							.getWidth())
						temp = GameCanvas.hdBank.currentImage.getHeight();
					else
						temp = GameCanvas.hdBank.currentImage.getWidth();
				} else {
					GameCanvas.hdBank.load(0 + seatCharacters[MahjongTable.turnSeat]);
					if (GameCanvas.hdBank.currentImage.getHeight() > GameCanvas.hdBank.currentImage
							.getWidth())
						temp = GameCanvas.hdBank.currentImage.getHeight();
					else
						temp = GameCanvas.hdBank.currentImage.getWidth();
				}
				// The avatar moves in by half its larger image side only while a hold is in
				// progress, that is while holdTicks is between 1 and duration − 1.
				int distance = 0;
				if (holdTicks > 0) {
					if (holdTicks < duration)
						distance = temp / 2;
				}
				switch (MahjongTable.turnSeat) {
				case 0:
					if (gameMode == 2) {
						// Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the coordinates give
						// the image centre.
						g.drawImage(GameCanvas.hdBank.currentImage, 240 / 2, 0 +
								distance, 3);
					} else if (GameContext.twoPlayer) {
						g.drawImage(GameCanvas.hdBank.currentImage, 240 / 2, 0 +
								distance, 3);
					} else {
						g.drawImage(GameCanvas.hdBank.currentImage, 240 - distance,
								100, 3);
					}
					break;
				case 2:
					g.drawImage(GameCanvas.hdBank.currentImage, 0 + distance, 100,
							3);
					break;
                case 3:
					g.drawImage(GameCanvas.hdBank.currentImage, 240 / 2, 0 + distance,
							3);
					break;
				}
			}
			drawMarkers();
		} else {
			setScreen((byte) 8, true);
			if (GameContext.twoPlayer && MahjongTable.turnSeat == 0) {
				MahjongTable.drawTileFace(discardTile, anchorPositions[3][0],
						anchorPositions[3][1]);
			} else {
				MahjongTable.drawTileFace(discardTile, anchorPositions[MahjongTable.turnSeat][0],
						anchorPositions[MahjongTable.turnSeat][1]);
			}
		}
	}

	public static boolean animSkipping;
	int hintLevel, hintScore;
	/**
	 * Acts as the local player's record: its ops are drawn as the bottom-row melds, and its readyHand,
	 * ready and state flags gate tile selection, hand reveals and the hint panel.
	 * Its handRows array holds one bitset entry per tile row, edited during a swap. Its opCount
	 * shortens the scanned hand by three slots per count.
	 */
	public static EncoderState playerSeat = null;

	private void setPendingValue(byte pendingCard) {
		// Setting bit 0x4 and then subtracting it always leaves that bit clear and the rest
		// unchanged: 0x6 becomes 0x2, and 0x3 becomes 0x7 then 0x3.
		MahjongTable.drawFlags = (MahjongTable.drawFlags |= 0x4) - 0x4;
		discardTile = pendingCard;
		if (MahjongTable.turnSeat == 1)
			shownDiscards[1] = discardTile;
		GameContext.requestState(46);
	}

	/**
	 * Rebuilds flags for seat 1 against another seat's discard: 0x8 for a win, and, unless the
	 * slot is at the end, 0x1 when runStarts is positive, 0x2 when two copies are held and 0x4
	 * when three copies are held.
	 */
	private void refreshSlotFlags(byte currentValue, int index) {
		this.flags = 0;

        MahjongTable.matchWinShape(playerSeat.handRows,
				currentValue, 31);
		if (MahjongTable.resultMode != 0) {
			this.flags |= 0x8;
		}
		if (playerSeat.readyHand)
			return;

		int currentRow = currentValue >> 4;
		int currentCol = currentValue & 0xF;
		switch (index) {
		case 48:
			// The chow check applies only to rows 0 to 2.
			if (currentRow < 3) {
				chowRuns = MahjongTable.runStarts(playerSeat.handRows[currentRow],
						currentCol);
				if (chowRuns > 0) {
					this.flags |= 0x1;
				}
			}
			break;
		}
		if (GameContext.twoPlayer && currentRow < 3) {
			chowRuns = MahjongTable.runStarts(playerSeat.handRows[currentRow],
					currentCol);
			if (chowRuns > 0) {
				this.flags |= 0x1;
			}
		}

		// For tile 0x25 this mask is 0x3 << 20, the two lowest bits of column 5 in row 2.
		long temp = ((long) 0x3) << (currentCol << 2);
		if ((playerSeat.handRows[currentRow] & temp) == temp) {
			this.flags |= 0x2;
		}
		temp = ((long) 0x7) << (currentCol << 2);
		if ((playerSeat.handRows[currentRow] & temp) == temp) {
			this.flags |= 0x4;
		}
	}

	/**
	 * Ends the round with state 38 when the deck is exhausted, or past position 71 in two-player
	 * mode; otherwise it gives the turn to the seat and requests state 32.
	 */
	private static void selectSlot(int index) {
		MahjongTable.turnSeat = index;
		MahjongTable.newTile = 0;
		playerSeat.state = 1;
		if (MahjongTable.deckPos > MahjongTable.deckEnd || (GameContext.twoPlayer && MahjongTable.deckPos > 71)) {
			MahjongTable.discardCount = -1;
			GameContext.requestState(38);
			return;
		}
		drawnTileShown = MahjongTable.turnSeat == 1;
		GameCanvas.requestState(32);
	}

	int resultMode;
	int labelIndex;

	public int key;
	int indicateMillis;
	Image screenBackup;
	public static int tick = 0;
	public static int waitCount = 0;
	int hintCount;
	static int sound;

    /*
     * Runs several timed phases of a battle table screen: picking and swapping a hand tile, a rolling
     * tile draw, a spinning wheel that assigns one of seven effects to a seat, and a hand view with an
     * action bar and key paging. Each phase has a tick method (swapSelectedCard, rollDice,
     * updateWheel, updateTimers) that advances a frame counter such as swapFrame, rollFrames, wheelFrame or
     * arrivalCountdown, and a paint method that reads the same counter to place tiles and icons. Tick
     * methods end their phase by handing a state number to GameCanvas.requestState. Much of the state
     * is shared through static MahjongTable fields (handTiles, newTile, discardPile, handSize) and
     * through statics here such as selectedIndex and drawnTileShown, so a phase's tick and paint must work on
     * the same table data.
     */

    int layoutCol;
    int gridSize;
    static int confLevel;
    boolean cardFlicker;
    boolean callTarget;
    int chiButtons;
    int chiOptions;


    int actionType;
    int maxPon;
    boolean animActive;
    int choiceLimit;
    int rollFrames;
    int shownFanCount;
    boolean fanIdsCounted;
    // angular step of the effect wheel, reduced while it settles
    int autoDraw;
    String[] hintInfo;
    public int hintScroll;

    /**
     * Advances the swap animation one frame. Once swapFrame passes 18, it exchanges the selected tile
     * with discardPile[chosen], updates the row bitsets and repacks the hand. It then finds the
     * incoming tile again, re-analyses the hand and requests the next state. paintSwap uses the
     * same swapFrame: frames below 9 move the outgoing tile, later frames move the incoming one.
     */
    public final void updatePick(){
        tickActions();
        swapFrame++;
        if(swapFrame>18){
            byte swapped;
            // The handSize index doubles as the slot of newTile, so that swap only touches
            // newTile and leaves the bitsets alone.
            if (selectedIndex == MahjongTable.handSize) {
                swapped = MahjongTable.newTile;
                MahjongTable.newTile = MahjongTable.discardPile[chosen];
            } else {
                swapped = MahjongTable.handTiles[selectedIndex];
                MahjongTable.handTiles[selectedIndex] = MahjongTable.discardPile[chosen];
            }
            // The outgoing tile takes the place of the incoming one in discardPile, so no tile is
            // lost or duplicated.
            MahjongTable.discardPile[chosen] = swapped;
            // Recorded before packHandTiles may rebuild the hand order, so the loop below can
            // locate the incoming tile and keep it selected.
            byte inhand = MahjongTable.handTiles[selectedIndex];
            if (selectedIndex != MahjongTable.handSize) {
                // A tile byte packs its row in the high nibble and its column in the low nibble;
                // for example 0x25 gives row 2, column 5.
                MahjongTable.tileRow = MahjongTable.handTiles[selectedIndex] >> 4;
                MahjongTable.tileCol = MahjongTable.handTiles[selectedIndex] & 0xF;

                // Both affected rows of playerSeat.handRows are updated before packHandTiles reads
                // that array: first the row of the tile going back to discardPile, then the row of
                // the incoming hand tile.
                playerSeat.handRows[MahjongTable.discardPile[chosen] >> 4] = MahjongTable.withoutTile(
                        playerSeat.handRows[MahjongTable.discardPile[chosen] >> 4], MahjongTable.discardPile[chosen]);

                playerSeat.handRows[MahjongTable.tileRow] = MahjongTable.withTile(
                        playerSeat.handRows[MahjongTable.tileRow], MahjongTable.handTiles[selectedIndex]);
                MahjongTable.packHandTiles(playerSeat.handRows);
            }
            MahjongTable.tileRow = MahjongTable.newTile >> 4;
            MahjongTable.tileCol = MahjongTable.newTile & 0xF;
            // The scanned hand length drops by three per opCount. For example, opCount 2 scans
            // slots 0 to 7. If the tile is not found, selectedIndex is left unchanged.
            for (int i = 0; i < 14 - (playerSeat.opCount * 3); i++) {
                if (inhand == MahjongTable.handTiles[i]) {
                    selectedIndex = i;
                    break;
                }
            }

            drawnTileShown = true;
            offerActions = true;
            
            // Analyses seat turnSeat's bitsets against newTile. A non-zero resultMode records
            // newTile as pickedCard and sets flags to 8.
            MahjongTable.matchWinShape(slots[MahjongTable.turnSeat].handRows, MahjongTable.newTile, 31);
            if(MahjongTable.resultMode!=0){
                selfDrawPending = false;
                flags = 8;
                pickedCard = MahjongTable.newTile;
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
     * frame 9 the offset is swapFrame/36 of the distance, e.g. mx 20 and swapFrame 6 give 20 + 100*6/18/2 =
     * 36. From frame 9 on the offset is 9/swapFrame of the distance: x reaches 120 at frame 9 and sits
     * halfway at frame 18.
     */
    public final void drawPick(Graphics g){
        drawTable2(g);
        // flyX and flyY come from the last paintSwapPrompt call, so the prompt must have been
        // painted before this phase starts.
        int mx = flyX - MahjongTable.tileStep;
        int my = flyY + 10;
        if(swapFrame<9){
            setScreen((byte) 4, true);
            MahjongTable.drawTileFace(
                selectedIndex == MahjongTable.handSize ? MahjongTable.newTile : MahjongTable.handTiles[selectedIndex],
                mx+ ((120-mx)*swapFrame)/18/2,
                my+ ((160-my)*swapFrame)/18/2
            );
        }else{
            // On frame 9 only, if swapNewest is set, the outgoing tile is stored in
            // shownDiscards[1].
            if(swapFrame==9&&swapNewest){
                shownDiscards[1]=(byte)(selectedIndex == MahjongTable.handSize ? MahjongTable.newTile : MahjongTable.handTiles[selectedIndex]);
            }
            setScreen((byte) 4, true);
            MahjongTable.drawTileFace(MahjongTable.discardPile[chosen],
                mx+((120-mx)*18/2)/swapFrame,
                my+ ((160-my)*18/2)/swapFrame
            );
        }
    }

    /**
     * Handles one key during tile selection. The confirm group requests state 89. The left and
     * right groups move selectedIndex with wrapping. Key -7 requests state 88. The wrap range is
     * handSize plus one when newTile is positive, so the newTile slot can be reached only
     * while a tile is held. Sound failures are swallowed so the state change still happens.
     */
    public static void handleSwapKey(){
        switch(GameCanvas.keyAsIs(DisplayHost.keyCode)){
            case -5:
            case 50:
            case 53:
            case 103:
            case 116:
                try {
                    DisplayHost.playAudio(new SoundPlayer("ok"), false);
                } catch (Exception e) {
                }
                // Confirming the newTile slot clears drawnTileShown, which a finished hand-slot swap
                // sets again.
                if(selectedIndex==MahjongTable.handSize){
                    drawnTileShown=false;
                }
                GameCanvas.requestState(89);
                break;
            case -4:
            case 54:
            case 104:
                selectedIndex=DisplayHost.indexAfter(selectedIndex, MahjongTable.handSize+((MahjongTable.newTile>0)?1:0), true);
                break;
            case -3:
            case 52:
            case 102:
                selectedIndex=DisplayHost.indexBefore(selectedIndex,MahjongTable.handSize+((MahjongTable.newTile>0)?1:0), true);
                break;
            case -7:
                try {
                    DisplayHost.playAudio(new SoundPlayer("ok"), false);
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
        int man = MahjongTable.tileStep * 3 + 1;
        for (int i = 1; i <= playerSeat.opCount; i++) {
            mx += man;
        }
        mx += 0 + (MahjongTable.tileStep * (selectedIndex)) + MahjongTable.tileStep / 2;
        setScreen((byte) 4, true);
        g.drawImage(GameCanvas.solBank.load(5), mx, ((GameCanvas.alternateView) ? 283 : 205) - 10, 3);
        flyX = mx;
        flyY = ((GameCanvas.alternateView) ? 283 : 205) - 10;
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
        if (pickedCard > 0 && MahjongTable.turnSeat != 1) {
            setScreen((byte) 14, false);

            int cardGapA;
            int cardGapB;
            cardGapA = MahjongTable.tileStep;
            cardGapB = MahjongTable.sheetH;
            // The highlight is on for even barOpenStep values, which makes the picked tile blink.
            setScreen((byte) 4, barOpenStep % 2 == 0);
            if (GameCanvas.alternateView) {
                int x, y;

                // On tall screens, odd seats and two-player mode use 8 tiles per row and even
                // seats use 5. For example, index 11 with 8 per row lands in column 3 of row 1.
                int i = countCardsOfSuit(MahjongTable.turnSeat);
                if (GameCanvas.twoPlayer) {
                    x = cellPositions[3][0];
                    y = cellPositions[3][1];
                    MahjongTable.drawTileFace(pickedCard,
                        x + (cardGapA * (i % 8)),
                        y + (cardGapB * (i / 8)));
                } else {

                    if (MahjongTable.turnSeat % 2 == 1) {
                        x = cellPositions[MahjongTable.turnSeat][0];
                        y = cellPositions[MahjongTable.turnSeat][1];
                        MahjongTable.drawTileFace(pickedCard,
                                x + (cardGapA * (i % 8)),
                                y + (cardGapB * (i / 8)));
                    } else {
                        x = cellPositions[MahjongTable.turnSeat][0];
                        y = cellPositions[MahjongTable.turnSeat][1];
                        MahjongTable.drawTileFace(pickedCard,
                                x + (cardGapA * (i % 5)),
                                y + (cardGapB * (i / 5)));
                    }
                    
                }
            } else {
                int x, y;
                if (GameCanvas.twoPlayer) {
                    x = meldSlots[3][0];
                    y = meldSlots[3][1];
                    MahjongTable.drawTileFace(pickedCard, x, y);
                } else {
                    x = meldSlots[MahjongTable.turnSeat][0];
                    y = meldSlots[MahjongTable.turnSeat][1];
                    MahjongTable.drawTileFace(pickedCard, x, y);
                }
            }
        } 
        // The clip height grows by 8 pixels per frame and stays centred on the banner line.
        // barOpenStep 2 gives a 16-pixel strip starting 8 above it.
        g.setClip(0,((GameCanvas.alternateView)?226:186) - 32*barOpenStep/4/2, 240,32 * barOpenStep/4);
        // Anchor 0x4|0x2 is Graphics LEFT|VCENTER, matching the centred clip.
        g.drawImage(banner,  0, (GameCanvas.alternateView)?226:186, 0x4 | 0x2);
        g.setClip(0, 0, 240, 320);
        if (barOpenStep >= 4) {
            for (int i = 0; i < 6; i++) {
                if (barIcon == i)
                    continue;
                // Icons whose bit in enabledMask is clear get tint 127, and enabled ones get tint
                // 15. The icon at barIcon is skipped here and drawn untinted afterwards, so it
                // stands out.
                if ((1 << i & enabledMask) == 0) {
                    g.drawImage(GameCanvas.hudImages.getImage(1 + (i << 1), (byte) 127), 50 + (33*i), (GameCanvas.alternateView)?226:186, 3);
                } else {
                    g.drawImage(GameCanvas.hudImages.getImage(1 + (i << 1), (byte) 15), 50 + (33*i), (GameCanvas.alternateView)?226:186, 3);
                }
            }
            g.drawImage(GameCanvas.hudImages.load(1 + (barIcon << 1)), 50 + (33*barIcon), (GameCanvas.alternateView)?226:186, 3);
        }
        if (GameCanvas.alternateView) {
            int px, py;
            // A negative card id means this seat has no portrait.
            if (seatCharacters[MahjongTable.turnSeat] < 0) {
                return;
            }
            // The return value is ignored. The code then reads portraits.current, which is
            // expected to hold the image just requested.
            GameCanvas.hdBank.load( 0 + seatCharacters[MahjongTable.turnSeat]);
            // Seat 0 goes at the right edge, except in two-player mode where it falls through to
            // the top centre. Seat 2 goes at the left edge, seat 3 at the top centre, and seat 1
            // gets no portrait.
            switch (MahjongTable.turnSeat) {
                case 0:
                    if (!GameCanvas.twoPlayer) {
                        px = 240 - GameCanvas.hdBank.currentImage.getWidth() / 2;
                        py = 100;
                        g.drawImage(GameCanvas.hdBank.currentImage, px, py, 3);
                        return;
                    }
                    break;
                case 2:
                    px = 0 + GameCanvas.hdBank.currentImage.getWidth() / 2;
                    py = 100;
                    g.drawImage(GameCanvas.hdBank.currentImage, px, py, 3);
                    return;
                case 3:
                    break;
                default:
                    return;
            }
            px = 120;
            py = 0 + GameCanvas.hdBank.currentImage.getHeight() / 2;
            g.drawImage(GameCanvas.hdBank.currentImage, px, py, 3);
        }
    }

    /**
     * Each tick picks a random diceA and diceB. paintDice draws them as a tile code, so a changing
     * face is shown. After 11 ticks newTile is exchanged with deck[winningDeckIndex], and the new
     * tile is analysed, flagged and handed to state 34.
     */
    public final void rollDice(){
        tickActions();
        diceA = DisplayHost.randomNumber(1, 4);
        diceB = DisplayHost.randomNumber(1, 9); 
        // Caps the column at 7 when the row is 4.
        if(diceA == 4 && diceB>7){
            diceB = 7;
        }
        rollFrames++;
        if(rollFrames>10){
            rollFrames=0;
            // swapHolder is used here only as the temporary holder for the swap.
            swapHolder = MahjongTable.newTile;
            MahjongTable.newTile = MahjongTable.deck[winningDeckIndex];
            MahjongTable.deck[winningDeckIndex] = swapHolder;
            pickedCard=MahjongTable.newTile;
            MahjongTable.matchWinShape(playerSeat.handRows,MahjongTable.newTile, (1<<5)-1);
            flags |= 8;
            drawnTileShown = true;
		    GameCanvas.requestState(34);
        }
    }

    public final void paintDice(Graphics g){
        drawTable2(g);
        setScreen((byte) 7, false);
        // diceA<<4|diceB builds a tile byte with row diceA and column diceB, the same packing used
        // for hand tiles.
        MahjongTable.drawTileFace(diceA<<4|diceB, 220, (GameCanvas.alternateView)?283:205);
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
     * Advances the effect wheel sequence. At frame 13 the effect index wheelEffect is chosen from
     * eventType, along with a target seat effectSeat and a turn count effectTurns. The caption text is
     * built then. After the wheel has stopped, a 20-frame arrival countdown runs, and when it ends
     * the effect is applied by requesting a new state.
     */
    public final void updateWheel(){
        tickActions();
        if(wheelFrame==10){
            try {
                DisplayHost.playAudio(new SoundPlayer("soul_round"), false);
            } catch (Exception e) {
            }
        }
        wheelFrame++;
        if(wheelFrame==13){
            switch(eventType)
            {
                case 10:
                    wheelEffect = 6;
                    break;
                case 11:
                    wheelEffect = 5;
                    break;
                case 12:
                    // roll picks the effect by thresholds, e.g. roll 35 falls below 40 and gives index
                    // 2.
                    if(roll<10){
                        wheelEffect = 0;
                    }else if(roll<20){
                        wheelEffect = 1;
                    }else if(roll<40){
                        wheelEffect = 2;
                    }else if(roll<60){
                        wheelEffect = 3;
                    }else{
                        wheelEffect = 4;
                    }
                    
                    if(GameCanvas.twoPlayer){
                       effectSeat = 0;
                    }else{
                        // pick a free seat other than seat 1
                        for(effectSeat=-1;effectSeat<0||effectSeat==1||seatEffect[effectSeat]!=-1;effectSeat=DisplayHost.randomNumber(0, 3));
                    }
                    effectTurns = DisplayHost.randomNumber(2,5);
                    break;
                default:
                    break;
            }
            if(effectSeat==-1&&eventType==12){
                GameCanvas.requestState(107);
                
            }
            wheelSettled=false;
            effectCaption=null;
            if(effectSeat>-1){
                if(!GameCanvas.twoPlayer){
                    switch(effectSeat){
                        case 0:
                            seatLabel = "\u4e0b";
                            break;
                        case 2:
                            seatLabel = "\u4e0a";
                            break;
                        case 3:
                            seatLabel = "\u5bf9";
                            break;
                        default:
                            break;
                    }
                }else{
                    seatLabel = "\u5bf9";
                }
                // The caption joins the turn count, a seat label and a two-character slice of the
                // effect names at offset wheelEffect*2. Effect 3, for example, takes characters 6
                // and 7.
                effectCaption = "" + effectTurns + "\u56de\u5408\u5185" + seatLabel + "\u5bb6"
                        + "\u8499\u773c\u50ac\u7720\u660e\u724c\u7981\u80e1\u7981\u5403\u6362\u724c\u81ea\u6478"
                        .substring(wheelEffect << 1, (wheelEffect << 1) + 2);
            }
        }
        // wobbleDone is set by drawWheel when the wheel's final wobble ends. arrived ensures the
        // 20-frame countdown starts only once.
        if(wheelFrame>13&&wobbleDone&&!arrived){
            eventShowing=false;
            arrived=true;
            arrivalCountdown=20;
        }
        // The switch runs on every tick while arrivalCountdown is at or below 0. Effect 5 reselects
        // the newTile slot and requests 87, and effect 6 requests 85. Other effects wait until
        // effectDelay passes 10, then record the effect and turns for seat effectSeat and request 32.
        if(arrived){
            arrivalCountdown--;
            if(arrivalCountdown<=0){
                switch(wheelEffect){
                    case 5:
                        selectedIndex = MahjongTable.handSize;
                        GameCanvas.requestState(87);
                        break;
                    case 6:
                        GameCanvas.requestState(85);
                        break;
                    default:
                        
                        effectDelay++;
                        if(effectDelay>10){
                            seatEffect[effectSeat] =   (byte)wheelEffect;
                            effectTurnsLeft[effectSeat] =   (byte) effectTurns;
                            GameCanvas.requestState(32);
                        }
                        break;
                }
            }
        }
        // captionTicks drives the upward scroll of the caption in drawWheel.
        if(captionShown){
            captionTicks++;
        }
    }

    /**
     * Paints the wheel sequence. Before arrival it shows flashes (frames 0 to 2), sprites 12 to 14
     * (frames 3 to 5), icon 8 opening 0 to 75 percent (frames 6 to 9), and then the spinning
     * wheel. After arrival the same steps play in reverse order off arrivalCountdown, and the
     * chosen icon flies to its target.
     */
    public final void drawWheel(Graphics g){
        drawTable2(g);
        if(!arrived){
        if(wheelFrame<3){
            if(wheelFrame%2==0){
                flashColor = 0xffffff;
            }
        }else{
            if(wheelFrame<6){
                if(wheelFrame-3<3){
                    g.drawImage(GameCanvas.hudImages.load( 12 + (wheelFrame-3)), 120, 160, 3);
                }
            }else if(wheelFrame<10){
                drawCentered(GameCanvas.solBank.load(8), 120, 160, ((wheelFrame-6)*100)/4);
            }else{
                
                g.drawImage(GameCanvas.solBank.load(8), 120, 160, 3);
                
                if(wheelFrame%4<2){
                    g.drawImage(GameCanvas.solBank.load(9), 120, 160, 3);
                }
                g.drawImage(GameCanvas.solBank.load(7), 115, 65, 3);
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
                        g.drawImage(GameCanvas.solBank.load(0+i), px , py , 3);
                }
                // spin the wheel until the chosen effect stops at the top
                if(!wheelSettled){
                    // The chosen icon counts as passing the top when its angle lies within one
                    // step above 90. Once set, spinStopped stays set.
                    if(angles2[wheelEffect] % 360<=90+wheelStep&&angles2[wheelEffect] % 360>=90){
                        spinStopped = true;
                    }
                    for(int i=0;i<angles2.length;i++){
                        angles2[i] += wheelStep;
                    }

                    if(spinStopped){
                        // Slows the wheel on even frames only: the step drops while it is above 8,
                        // or after more than one extra turn near the end of a turn. The step never
                        // goes below 1.
                        if(wheelStep>=2){
                            if(wheelTick%2==0){
                                if(wheelStep>8||((angles2[wheelEffect]-angles[wheelEffect])/360>0&&angles2[wheelEffect] %360>310)){
                                    wheelStep--;
                                }
                            }
                        }
                    }
                    wheelTick++;
                    // Stops after more than one extra turn, or once the step is 2 or less, when
                    // the chosen icon is in the top window. All icons are then pulled back so it
                    // sits exactly at 90; an angle of 97 shifts everything by 7.
                    if((((angles2[wheelEffect]-angles[wheelEffect])/360>1)||wheelStep<=2)&&angles2[wheelEffect]%360>=90&&angles2[wheelEffect]%360<=90+wheelStep){
                        wheelSettled=true;
                        int v=angles2[wheelEffect]%360-90;
                        for(int i=0;i<angles2.length;i++){
                            angles2[i]-=v;
                            // The guard makes this block run once, although it sits inside the
                            // loop. It resets wheelTick and starts both the wobble and the caption
                            // scroll.
                            if(!wobbling){
                                wobbling=true;
                                wheelTick=0;
                                captionShown = true;
                            }
                        }
                    }
                    
                }else{
                    // The wobble runs for 16 frames, with +1 degree on frames 0 to 3 and 8 to 11
                    // and -1 on frames 4 to 7 and 12 to 15, so the net change is zero. At frame 16
                    // wobbleDone is set.
                    if(wobbling){
                    for(int i=0;i<angles2.length;i++){
                        if(wheelTick==16){
                            wobbling=false;
                            wobbleDone=true;
                        }else if((wheelTick/4)%2==0){
                            angles2[i]++;
                        }else{
                            angles2[i]--;
                        }
                    }
                    wheelTick++;
                    }
                    
                }
            }
        }
        }
        if(arrived){
            // Counting down from 20, values 17 to 20 flash on even values, and values 10 to 16
            // close icon 8 from 100 percent down to 14 percent. Values 7 and 8 show sprites 13 and
            // 14, while 9 shows none of them.
            if(arrivalCountdown>16){
                if(arrivalCountdown%2==0){
                    flashColor = 0xffffff;
                }
            }else if(arrivalCountdown>9){

                drawCentered(GameCanvas.solBank.load(8), 120, 160, ((arrivalCountdown-9)*100)/7);
            }else if(arrivalCountdown>6){
                if(arrivalCountdown-6<3){
                    g.drawImage(GameCanvas.hudImages.load( 12 + (arrivalCountdown-6)), 120, 160, 3);
                }
            }else{
                placeIcon: {
                int x,y;
                // Effects 5 and 6 fly toward the slot past the 13th hand tile on the tile row,
                // while other effects fly toward seat effectSeat. Anchor 33 is Graphics HCENTER|BOTTOM.
                if((wheelEffect==5||wheelEffect==6)){
                    
                    setScreen((byte) 4, false);
                    x = 0+(MahjongTable.tileStep*13)+MahjongTable.tileStep/2;
                    y = ((GameCanvas.alternateView)?283:205)-10;
                }else{
                    if(GameCanvas.twoPlayer){
                         if(GameCanvas.alternateView){
                            x = dimPos[3][0];
                            y = dimPos[3][1];
                        }else{
                            x = normalPos[3][0];
                            y = normalPos[3][1];
                        }
                    }else if(GameCanvas.alternateView){
                        x = dimPos[effectSeat][0];
                        y = dimPos[effectSeat][1];
                    }else{
                        x = normalPos[effectSeat][0];
                        y = normalPos[effectSeat][1];
                    }
                    // Once the countdown is below zero, the seat icon stays at its target and
                    // blinks, showing when arrivalCountdown%4 is -2 or -3.
                    if(arrivalCountdown<0){
                        if(arrivalCountdown%4<-1){
                            g.drawImage(GameCanvas.solBank.load(0+wheelEffect), x, y, 33);
                        }
                        break placeIcon;
                    }
                }
                // Interpolates from (120, 100) at value 6 down to the target at value 0.
                g.drawImage(GameCanvas.solBank.load(0+wheelEffect), x+((120-x)*arrivalCountdown/6), y+((100-y)*arrivalCountdown/6), 33);
                }
            }
            if(arrivalCountdown>6){
                g.drawImage(GameCanvas.solBank.load(0+wheelEffect), 120, 100, 3);
            }
        }
        // The caption rises 5 pixels per captionTicks from y 260. It stays drawn while
        // (captionTicks-12)/8 is at most 3, which means up to captionTicks 43.
        if(captionShown&&effectCaption!=null){
            int i=0;
            if(captionTicks>12){
                i=(captionTicks-12)/8;
            }
            if(i<=3){
                drawOutlinedText(effectCaption, 120, 260-5*captionTicks, 17, 0xFFFFFF, 0);
            }
        }
        flushPendingColor();
    }

    /**
     * Handles result-menu keys. They are ignored until payoutShown is set and while busy is true. busy
     * is set by paging and cleared by updateTimers after six ticks, so a held key moves one page
     * at a time.
     */
    public final void handleKeys(){
        if (!payoutShown) {
            return;
        }
        if(busy){
            return;
        }
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {

            case -2:
            case 56:
            case 98:
                // Pages hold 5 cards. With fanIdCount 12 the cursor can reach 2, because 3*5 = 15
                // is not below 12.
                if ((cursor + 1) * 5 < fanIdCount) {
                    previousPage = cursor;
                    cursor++;
                    busy = true;
                    return;
                }
                break;
            case -1:
            case 50:
            case 116:
                if (cursor > 0) {
                    previousPage = cursor;
                    cursor--;
                    busy = true;
                    return;
                }
                break;

            case -7:
                if(gameMode==0){
                    
                    // Java groups this as ((unlockedMask >> (currentScene+1)) & 1). The branch is
                    // taken when that bit is clear, the scene is 0 to 8 and storyWins equals
                    // currentScene+1.
                    if(gameMode==0&&(unlockedMask>>currentScene+1&1)==0&&currentScene>=0&&currentScene<=8&&storyWins==currentScene+1){
                        try {
                            DisplayHost.playAudio(new SoundPlayer("map"));
                        } catch (Exception e) {
                        }
                        GameCanvas.requestState(94);

                        return;
                    }
                    try {
                        DisplayHost.playAudio(new SoundPlayer("map"));
                    } catch (Exception e) {
                    }
                    GameCanvas.requestState(91);
                    return;
                }
                try {
                    DisplayHost.playAudio(new SoundPlayer("ok"), false);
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
                if(gameMode==0&&(unlockedMask>>currentScene+1&1)==0&&currentScene>=0&&currentScene<=8&&storyWins==currentScene+1){
                    try {
                        DisplayHost.playAudio(new SoundPlayer("map"));
                    } catch (Exception e) {
                    }
                    GameCanvas.requestState(94);
                    return;
                }
                try {
                    DisplayHost.playAudio(new SoundPlayer("ok"), false);
                } catch (Exception e) {
                }
                // In mode 2 the menu choice depends on the table: stage 1 resets the board and
                // requests 81. Otherwise phase 1 sends message 16, and anything else sends 18.
                // With the menu closed, mode 2 does nothing after the sound.
                if(gameMode==2){
                    if(menuOpen){
                        if(GameCanvas.linkRole==1){
                            dealAgain();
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
     * exactly once, when animationStep first exceeds 25 while fanIdsCounted is unset.
     */
    public final void updateTimers(){
        tickActions();
        if(busy){
            pageSlide++;
            if(pageSlide>5){
                pageSlide=0;
                busy=false;
            }
        }
        animationStep++;
        if((animationStep-20)>5&&!fanIdsCounted){
            fanIdsCounted=true;
            countValidCards();
        }
    }

    /**
     * Counts the leading non-negative entries of fanIds, at most 10, stopping at the first
     * negative. For example, {3, 5, -1, ...} gives 2.
     */
    public final void countValidCards(){
        shownFanCount=0;
        for (int i = 0; i < 10 && fanIds[i] >= 0; i++) {
            shownFanCount++;
        }
        
    }

    /*
     * Renders the result screen at the end of a mahjong hand and keeps per-seat idle animation
     * counters. drawBattle runs once per frame and reads animationStep, a counter it never advances
     * itself. Fixed thresholds of that counter stagger the reveal of the winning hand, the paged
     * scoring list, the payout panel and the portrait. Static helpers draw outlined or multi-coloured
     * text and soft-key labels, and setScreen swaps the tile and sheet images in MahjongTable before
     * any hand is drawn. tickActions advances the per-slot counters that setAction resets, and
     * setCursor fills the shared static selectedMask from MahjongTable.handTiles.
     */

  int selectedSlot = -1;
  boolean shown;
  boolean done;

  /**
   * Draws the end-of-hand screen: the winning hand, the scoring list, the payout
   * and the winner's portrait, or a waiting notice while the opponent is not ready.
   */
  public final void drawBattle(Graphics graphics) {
    drawTiledBackground();
    // With gameMode 2, linkRole 2 waits until menuOpen is set and any other role waits while
    // active3 is set. Either way only the notice is drawn, centred by anchor 17 (HCENTER|TOP).
    if (gameMode == 2) {
      if (GameCanvas.linkRole == 2) {
        if (!this.menuOpen) {
          bossFight = true;
          drawOutlinedText("\u7b49\u5f85\u5bf9\u65b9\u51c6\u5907\u2026\u2026", 120, 160, 17, 16777215, 0);
          return;
        }
      } else if (this.active3) {
        drawOutlinedText("\u7b49\u5f85\u5bf9\u65b9\u51c6\u5907\u2026\u2026", 120, 160, 17, 16777215, 0);
        return;
      }
    }
    // A negative discardCount draws nothing more. It indexes slots and seatCharacters below, so it must
    // lie within both arrays.
    if (!bossFight && MahjongTable.discardCount >= 0) {
      drawLeftKeyLabel("\u7ee7\u7eed");
      drawRightKeyLabel("\u8fd4\u56de");
      // Reveals the background band around its centre line y=44. The image is drawn with anchor 6
      // (LEFT|VCENTER), and the clip grows 10 px per step after step 4. At step 6 the height is 20
      // and the top is 34.
      graphics.setClip(0, 44 - 40 * (this.animationStep - 4) / 4 / 2, 240, 40 * (this.animationStep - 4) / 4);
      graphics.drawImage(this.backgroundImage, 0, 44, 6);
      // Restores the full 240x320 clip before anything else is drawn.
      graphics.setClip(0, 0, 240, 320);
      int slide;
      // The hand slides in from the right at 15 px per step from step 8 and stops at 0 on step 24.
      int handX = (slide = 240 - (this.animationStep - 4 - 4) * 15) < 0 ? 0 : slide;
      // Loads the tile skin used by drawMeldRow and drawTileMirrored, and sets difficulty to 4 as a side
      // effect.
      setScreen((byte) 4, false);
      int meldWidth = MahjongTable.tileStep * 3;
      // resultMode 1 draws bestMoves[1..4] as three-tile-wide groups, then bestMoves[0] separately
      // at the 220 mark, one tile width to the left.
      if (MahjongTable.resultMode == 1) {
        for (int meld = 3; meld >= 0; meld--) {
          MahjongTable.drawMeldRow(MahjongTable.bestMoves[meld + 1], handX + meld * meldWidth + 2, 30);
        }
        MahjongTable.drawMeldRow(MahjongTable.bestMoves[0], handX + 220 - MahjongTable.tileStep + 2, 30);
        for (int meld = 0; meld < 5; meld++) {
          new StringBuffer().append("Hu.maxFus[").append(meld).append("]=").append(MahjongTable.bestMoves[meld]).toString();
        }
      } else {
        MahjongTable.packHandTiles(MahjongTable.boardCopy);
        // Reads exactly 14 entries of handTiles, so that array must hold at least 14.
        for (int tile = 0; tile < 14; tile++) {
          MahjongTable.drawTileMirrored(MahjongTable.handTiles[tile], handX + tile * MahjongTable.tileStep, 30);
          new StringBuffer().append("Hu.psView[").append(tile).append("]=").append(MahjongTable.handTiles[tile]).toString();
        }
      }

      // From step 20 the scoring panel shows. The scroll bar appears after step 22 and the rows
      // after step 25.
      if (this.animationStep >= 20) {
        drawPanel(0, 0, 83, 238, 135, 0, -1);
        if (this.animationStep - 20 > 2) {
          // page scroll bar
          int page = this.cursor;
          // Ceiling of fanIdCount/5: 7 results give 2 pages, and 0 results give 1 because -1/5
          // truncates to 0.
          int pageCount = (this.fanIdCount - 1) / 5 + 1;
          DisplayHost.graphics.setColor(16777215);
          DisplayHost.graphics.fillRoundRect(215, 83, 15, 135, 10, 10);
          int pages = pageCount == 0 ? 1 : pageCount;
          DisplayHost.graphics.setColor(14709282);
          // The thumb is 135/pages tall and starts page*135/pages down. With 2 pages on page 1 it
          // sits at y=150 and is 67 px tall.
          DisplayHost.graphics.fillRoundRect(215, 83 + page * 135 / pages, 15, 135 / pages, 10, 10);
        }
        if (this.animationStep - 20 > 5) {
          if (this.busy) {
            // scrolling between two pages of the scoring list
            int rowY = 0;
            // While busy, both pages are laid out one after the other inside a 100-px clip window
            // and shifted by scroll. pageSlide serves as progress from 0 to 5.
            int firstPage = this.previousPage > this.cursor ? this.cursor : this.previousPage;
            int lastPage = this.previousPage > this.cursor ? this.previousPage : this.cursor;
            graphics.setClip(0, 100, 240, 100);
            // Moving back (previousPage > cursor) scrolls from -100 to 0, and moving forward from 0
            // to -100. Forward with pageSlide 2 gives -40.
            int scroll = this.previousPage > this.cursor ? -(100 * (5 - this.pageSlide) / 5) : -(100 * this.pageSlide / 5);
            // Stops at the first negative id, so fanIds needs a negative entry or at least
            // (lastPage+1)*5 entries.
            for (int row = firstPage * 5; row < (lastPage + 1) * 5 && this.fanIds[row] >= 0; row++) {
              int id = this.fanIds[row];
              // Row 0 counts as a normal entry only when lastAction is negative and the winner's
              // points are not positive. When scrolling, the special row 0 is left out and takes
              // no height.
              if (this.lastAction < 0 && this.slots[MahjongTable.discardCount].lastOp <= 0 || row != 0) {
                // The text key is (id+2)*4, because << binds looser than +; id 1 gives 12. Names
                // are left-anchored at x 5, and the values, from tileData[(id-1)*81], are
                // right-anchored (anchor 24) at x 138.
                drawOutlinedText(GameCanvas.fanTable.lineAt(id + 3 - 1 << 2), 5, rowY + 100 + scroll, 20, 16777215, 16711680);
                drawOutlinedText(new StringBuffer().append("").append(MahjongTable.tileData[(id - 1) * 81]).toString(), 138,
                    rowY + 100 + scroll, 24, 16777215, 16711680);
                drawOutlinedText("\u756a", 178, rowY + 100 + scroll, 24, 16777215, 16711680);
                rowY += 20;
              }
            }
            graphics.setClip(0, 0, 240, 320);
          } else {
            int rowY = 0;
            for (int row = this.cursor * 5; row < (this.cursor + 1) * 5 && this.fanIds[row] >= 0; row++) {
              int slideX;
              // Each row slides in from r*235 px and moves 47 px per step after step 25, clamped
              // at 0. Row 1 at step 27 sits at 141. Rows on later pages start further out, so they
              // arrive later.
              if ((slideX = row * 235 - (this.animationStep - 20 - 5) * 235 / 5) < 0) {
                slideX = 0;
              }
              int id = this.fanIds[row];
              if (this.lastAction < 0 && this.slots[MahjongTable.discardCount].lastOp <= 0 || row != 0) {
                drawOutlinedText(GameCanvas.fanTable.lineAt(id + 3 - 1 << 2), slideX + 5, rowY + 100, 20, 16777215, 16711680);
                // A pattern counted more than once gets an "x" and its count appended, e.g. "x2".
                drawOutlinedText(new StringBuffer().append("").append(MahjongTable.tileData[(id - 1) * 81])
                    .append(MahjongTable.bestHints[id] > 1
                        ? new StringBuffer().append("x").append(MahjongTable.bestHints[id]).toString() : "").toString(),
                    slideX + 138, rowY + 100, 24, 16777215, 16711680);
              } else {
                // The special row 0 takes its label from text key lastAction*4 and a fixed value:
                // 0 gives 168, 1 gives 158, 2 gives 108, and any other action 0. With no action
                // the fixed label and 32 are used.
                boolean special = this.lastAction >= 0;
                drawOutlinedText(special ? GameCanvas.fanTable.lineAt(this.lastAction << 2) : "\u5929\u542c", slideX + 5, 100, 20,
                    16777215, 16711680);
                int fan = 0;
                if (special) {
                  switch (this.lastAction) {
                    case 0:
                      fan = 168;
                      break;
                    case 1:
                      fan = 158;
                      break;
                    case 2:
                      fan = 108;
                      break;
                    default:
                      break;
                  }
                } else {
                  fan = 32;
                }
                drawOutlinedText(new StringBuffer().append("").append(fan).toString(), slideX + 138, 100, 24, 16777215,
                    16711680);
                // A sparkle (images 19 to 23) trails the text at 18 px per character. It holds
                // image 19 until the row's turn (row*5 steps after step 25), then cycles for three
                // steps. Row 1 shows 19, 20, 21 at local steps 5, 6, 7 and disappears after local
                // step 7.
                if (this.animationStep - 20 - 5 <= row * 5 + 2) {
                  graphics.drawImage(GameContext.hudImages.load(19 + (this.animationStep - 20 - 5 < row * 5 ? 0 : (this.animationStep - 20 - 5) % 5)),
                      slideX + 5 + (special ? GameCanvas.fanTable.lineAt(this.lastAction << 2) : "\u5929\u542c").length() * 18,
                      rowY + 100, 20);
                  graphics.drawImage(GameContext.hudImages.load(19 + (this.animationStep - 20 - 5 < row * 5 ? 0 : (this.animationStep - 20 - 5) % 5)),
                      slideX + 138 + new StringBuffer().append("").append(fan).toString().length() * 18,
                      rowY + 100, 20);
                }
              }
              // The unit label sits 40 px right of the value anchor on every row.
              drawOutlinedText("\u756a", slideX + 138 + 40, rowY + 100, 24, 16777215, 16711680);
              if (this.animationStep - 20 - 5 <= row * 5 + 2) {
                graphics.drawImage(GameContext.hudImages.load(19 + (this.animationStep - 20 - 5 < row * 5 ? 0 : (this.animationStep - 20 - 5) % 5)),
                    slideX + 5 + GameCanvas.fanTable.lineAt(id + 3 - 1 << 2).length() * 18, rowY + 100, 20);
                // The value is worked out again here only to place the sparkle after its digits.
                int fan = 0;
                if (id == 0) {
                  switch (this.lastAction) {
                    case 0:
                      fan = 168;
                      break;
                    case 1:
                      fan = 158;
                      break;
                    case 2:
                      fan = 108;
                      break;
                    default:
                      break;
                  }
                } else {
                  fan = 32;
                }
                if (id == 0) {
                  graphics.drawImage(GameContext.hudImages.load(19 + (this.animationStep - 20 - 5 < row * 5 ? 0 : (this.animationStep - 20 - 5) % 5)),
                      slideX + 138 + new StringBuffer().append("").append(fan).toString().length() * 18,
                      rowY + 100, 20);
                } else {
                  graphics.drawImage(GameContext.hudImages.load(19 + (this.animationStep - 20 - 5 < row * 5 ? 0 : (this.animationStep - 20 - 5) % 5)),
                      slideX + 138 + new StringBuffer().append("").append(MahjongTable.tileData[(id - 1) * 81])
                          .toString().length() * 18, rowY + 100, 20);
                }
                graphics.drawImage(GameContext.hudImages.load(19 + (this.animationStep - 20 - 5 < row * 5 ? 0 : (this.animationStep - 20 - 5) % 5)),
                    slideX + 138 + 40 + 18, rowY + 100, 20);
              }
              rowY += 20;
            }
          }
        }
        // The payout panel slides in at 15 px per step from step payoutStep. Its contents appear
        // only once panelX drops below 0; with payoutStep 40 that happens at step 57.
        if (this.animationStep >= this.payoutStep) {
          int panelX = 240 - (this.animationStep - this.payoutStep) * 15;
          // Image 32 is placed so that its right edge meets the panel's left edge.
          graphics.drawImage(GameContext.hudImages.load(32), (panelX < 0 ? 0 : panelX) - GameContext.hudImages.load(32).getWidth(), 233, 20);
          drawPanel(1, panelX < 0 ? 0 : panelX, 242, 238, 40, 1, -1);
          if (panelX < 0) {
            graphics.drawImage(GameContext.hudImages.load(33), 5, 251, 20);
            int numberX;
            // The digit width is the width of image 29 divided by 10, so that image is a strip of
            // ten digit cells. The number starts right of label image 33 and is bottom-aligned
            // with it.
            drawNumber(GameCanvas.hudImages.load(29), this.fanTotal, numberX = 5 + GameCanvas.hudImages.load(33).getWidth(),
                251 + (GameContext.hudImages.load(33).getHeight() - GameContext.hudImages.load(29).getHeight()),
                GameContext.hudImages.load(29).getWidth() / 10,
                GameContext.hudImages.load(29).getHeight(), GameContext.hudImages.load(29).getWidth() / 10);
            // Image 18 follows the last digit; digitCount gives how many cells the number spans.
            graphics.drawImage(GameContext.hudImages.load(18),
                numberX + GameCanvas.hudImages.load(29).getWidth() / 10 * digitCount(this.fanTotal), 251, 20);
            // Set only once the payout contents have been drawn.
            this.payoutShown = true;
          }
        }
      }

      // The portrait slides in at 6 px per step and stops at x 180, which it reaches at step 10.
      int portraitX = 240 - this.animationStep * 6;
      if (gameMode == 2) {
        // In mode 2 the portrait index comes from imageIndex for discardCount 1 and from
        // peerIcon otherwise. Other modes use avatarId for discardCount 1, else the opponent
        // image selected by seatCharacters[discardCount].
        if (MahjongTable.discardCount == 1) {
          graphics.drawImage(GameCanvas.hdBank.load(2 + this.imageIndex), portraitX < 180 ? 180 : portraitX, 222, 20);
        } else {
          graphics.drawImage(GameCanvas.hdBank.load(2 + this.peerIcon), portraitX < 180 ? 180 : portraitX, 222, 20);
        }
      } else if (MahjongTable.discardCount == 1) {
        graphics.drawImage(GameCanvas.hdBank.load(2 + GameCanvas.avatarIndex), portraitX < 180 ? 180 : portraitX, 222, 20);
      } else {
        graphics.drawImage(GameCanvas.hdBank.load(0 + this.seatCharacters[MahjongTable.discardCount]), portraitX < 180 ? 180 : portraitX, 222, 20);
      }

      if (gameMode == 2) {
        // A positive round score gets an explicit plus sign, and the total follows at x 120.
        drawOutlinedText(new StringBuffer().append("\u5206\u6570:").append(this.menuIndex > 0 ? "+" : "").append(this.menuIndex).toString(),
            1, 1, 20, 16777215, 0);
        drawOutlinedText(new StringBuffer().append("\u603b\u5206:").append(this.bottomY).toString(), 120, 1, 20, 16777215, 0);
      }
    }
  }

  /**
   * Draws the left soft key label at the bottom-left corner, or its icon when
   * no label is given.
   */
  public static void drawLeftKeyLabel(String continueLabel) {
    // Anchor 36 (BOTTOM|LEFT) pins the label to the screen's bottom-left corner.
    if (continueLabel != null) {
      drawOutlinedText(continueLabel, 0, 319, 36, 16777215, 3565671);
    } else {
      SpriteBank.shared.load(28);
      // Draws softkeyImages.lastLoaded, so the load call has to come immediately before.
      DisplayHost.graphics.drawImage(SpriteBank.shared.currentImage, 0, 320, 36);
    }
  }

  /**
   * Draws the right soft key label at the bottom-right corner, or its icon when
   * no label is given.
   */
  public static void drawRightKeyLabel(String returnLabel) {
    if (returnLabel != null) {
      // Anchor 40 (BOTTOM|RIGHT) pins the label to the bottom-right corner at x 239.
      drawOutlinedText(returnLabel, 239, 319, 40, 16777215, 3565671);
    } else {
      SpriteBank.shared.load(29);
      int bannerX = 240;
      DisplayHost.graphics.drawImage(SpriteBank.shared.currentImage, bannerX, 320, 40);
    }
  }

  /**
   * Draws a string with a one-pixel outline in the background colour, then the
   * text itself in the foreground colour.
   */
  public static void drawOutlinedText(String text, int x, int y, int anchor, int fg, int bg) {
    // Four copies offset by one pixel form the outline; five drawString calls in all, and the
    // graphics colour is left at fg.
    DisplayHost.graphics.setColor(bg);
    DisplayHost.graphics.drawString(text, x - 1, y, anchor);
    DisplayHost.graphics.drawString(text, x + 1, y, anchor);
    DisplayHost.graphics.drawString(text, x, y - 1, anchor);
    DisplayHost.graphics.drawString(text, x, y + 1, anchor);
    DisplayHost.graphics.setColor(fg);
    DisplayHost.graphics.drawString(text, x, y, anchor);
  }

  /**
   * Draws every module of the given animation frame, placed relative to (x, y).
   */
  private void drawFlyer(int frame, int x, int y, int anchor) {
    // Frames at or above 260 draw nothing.
    if (frame >= 260) {
      return;
    }
    animation.selectFrame(frame);
    // Runs from the last module to the first, so module 0 ends up on top.
    for (int part = animation.frame.count - 1; part >= 0; part--) {
      // The low 12 bits pick the SpriteBank image, and bits 12 to 14 give the transform passed to
      // drawRegion.
      int module = animation.frame.modules[part] & 0xfff;
      SpriteBank.shared.load(module);
      ImageScaler.drawRegion(SpriteBank.shared.currentImage, animation.frame.srcX[part], animation.frame.srcY[part],
          x - animation.pivotX(), y - animation.pivotY(), animation.frame.width, animation.frame.height,
          animation.frame.modules[part] >> 12 & 7, anchor);
    }
  }

  private void updateSlots() {
    // Rebuilt as a fresh 4x2 array on every call; any slot left unfilled stays at (0,0).
    this.cardSlots = new int[4][2];
    // With two seats only slot 3 is filled, from cardPosA indexed by seatCharacters[0]. Otherwise slots
    // 3, 0 and 2 each come from their own position table, and slot 1 stays unfilled.
    if (GameCanvas.twoPlayer) {
      int seat = this.seatCharacters[0];
      this.cardSlots[3][0] = this.cardPosA[seat][0];
      this.cardSlots[3][1] = this.cardPosA[seat][1];
    } else {
      this.cardSlots[3][0] = this.cardPosA[this.seatCharacters[3]][0];
      this.cardSlots[3][1] = this.cardPosA[this.seatCharacters[3]][1];
      this.cardSlots[0][0] = this.cardPosC[this.seatCharacters[0]][0];
      this.cardSlots[0][1] = this.cardPosC[this.seatCharacters[0]][1];
      this.cardSlots[2][0] = this.bagPoints[this.seatCharacters[2]][0];
      this.cardSlots[2][1] = this.bagPoints[this.seatCharacters[2]][1];
    }
  }

  private int getActionPhase(int slot) {
    // Kinds 0 and 7 cycle through 4 phases and kind 4 through 3. Kind 11 returns 1 from frame
    // limit-1 onward, so a limit of 30 gives 1 from frame 29. Any other kind returns 0.
    switch (this.actionKinds[slot]) {
      case 0:
        return this.actionFrames[slot] % 4;
      case 4:
        return this.actionFrames[slot] % 3;
      case 7:
        return this.actionFrames[slot] % 4;
      case 11:
        return this.actionFrames[slot] >= this.actionLimits[slot] - 1 ? 1 : 0;
      default:
        return 0;
    }
  }

  public final void setAction(int slot, byte kind) {
    // Restarts the slot's counters. Only kind 2 rolls a new limit; every other kind keeps the old
    // one.
    actionTicks[slot] = 0;
    actionKinds[slot] = kind;
    actionFrames[slot] = 0;
    if (kind == 2) {
      actionLimits[slot] = DisplayHost.random(15, 40);
    }
  }

  private void tickActions() {
    if (gameMode != 2) {
      // The hurry countdown runs only outside mode 2, while turnSeat is 1 and gameState is 32.
      if (MahjongTable.turnSeat == 1 && GameCanvas.currentState == 32) {
        ++this.blinkCounter;
        if (this.blinkCounter == this.hurryLimit) {
          // About a 60% chance to play one of three hurry sounds. The while loop steps past the
          // last one played, so the same sound never plays twice in a row.
          if (DisplayHost.random(0, 99) < 60) {
            int next = DisplayHost.random(0, 2);
            while (next == this.lastHurry) {
              next = (next + 1) % 3;
            }
            this.lastHurry = next;
            try {
              SoundPlayer sound = new SoundPlayer("Hurry_0" + (next + 1));
              DisplayHost.play(sound, false);
            } catch (Exception ignore) {
              // sound failures are ignored
            }
          }
          this.blinkCounter = 0;
          this.hurryLimit = DisplayHost.random(80, 150);
          if (GameCanvas.twoPlayer) {
            this.setAction(0, (byte) 7);
          } else {
            // Seat 1 is remapped to seat 3, so seat 1 never gets this action.
            int pick = DisplayHost.random(0, 2);
            if (pick == 1) {
              pick = 3;
            }
            this.setAction(pick, (byte) 7);
          }
        }
      } else if (this.blinkCounter != 0) {
        // Leaving that state clears the counter, so the next countdown starts from zero.
        this.blinkCounter = 0;
      }
    }

    // Only the first two slots animate when twoSeats is set.
    int slots = GameCanvas.twoPlayer ? 2 : 4;
    for (int slot = 0; slot < slots; ++slot) {
      switch (this.actionKinds[slot]) {
        case 0:
        case 4:
        case 7:
          // Kinds 0, 4 and 7 run for 13 frames, then fall back to kind 11.
          if (this.actionFrames[slot] > 12) {
            this.setAction(slot, (byte) 11);
          }
          break;
        case 11:
          // Kind 11 restarts after passing its limit, which resets the frames and keeps the same
          // limit.
          if (this.actionFrames[slot] > this.actionLimits[slot]) {
            this.setAction(slot, (byte) 11);
          }
          break;
        default:
          break;
      }

      ++this.actionTicks[slot];
      // Frames advance on every second call, so 13 frames take 26 ticks.
      if (this.actionTicks[slot] > 1) {
        this.actionTicks[slot] = 0;
        ++this.actionFrames[slot];
      }
    }
  }

  /**
   * Draws text whose colour switches between color1 and color2 at every marker,
   * and returns the text without the markers.
   */
  public static String drawColoredText(String text, int x, int y, String colorMarker, int color1, int color2, int rgbColor) {
    String plain = "";
    // Each marker toggles the colour before the next segment, and the marker is taken to be one
    // character long. With "a#b#c" and marker "#", "a" and "c" are drawn in color1, "b" in color2,
    // and "abc" is returned.
    int idx = text.indexOf(colorMarker);
    boolean useColor1 = true;
    while (idx >= 0) {
      DisplayHost.graphics.setColor(useColor1 ? color1 : color2);
      useColor1 = !useColor1;
      if (idx > 0) {
        String before = text.substring(0, idx);
        DisplayHost.graphics.drawString(before, x, y, 20);
        plain = plain + before;
        // Segments are placed left to right with anchor 20 (TOP|LEFT), advancing by the font width
        // of each.
        x += DisplayHost.font.stringWidth(before);
      }
      text = text.substring(idx + 1, text.length());
      idx = text.indexOf(colorMarker);
    }
    DisplayHost.graphics.setColor(useColor1 ? color1 : color2);
    DisplayHost.graphics.drawString(text, x, y, 20);
    return plain + text;
  }

  public static int getSlot(int level) {
    // Chapter 1 with level 2 gives 5.
    return playerSeat.opCount * 3 + level;
  }

  // two slots share one level
  public static byte getSlotLevel(int slot) {
    // Slot 2 in chapter 1 gives 5/2+1 = 3.
    return (byte) (getSlot(slot) / 2 + 1);
  }

  public static void setScreen(byte preset, boolean secondary) {
    // Cleared on every call; only preset 16 sets it again. Unlisted presets still record
    // difficulty but change no images.
    MahjongTable.sheetMirrored = false;
    difficulty = preset;
    switch (preset) {
      case 1: {
        GameContext.skinImages.load(9);
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        // secondary picks the image after the base one, while the width always comes from the base
        // image.
        MahjongTable.setSheetImage(GameContext.skinImages.load(14 + (secondary ? 1 : 0)), GameContext.skinImages.load(14).getWidth() - 4, 0, 7);
        break;
      }
      case 2:
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(16 + (secondary ? 1 : 0)), GameContext.skinImages.load(16).getWidth() - 3, 0, 7);
        break;
      case 3:
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(18 + (secondary ? 1 : 0)), GameContext.skinImages.load(18).getWidth() - 2, 0, 7);
        break;
      case 4: {
        GameContext.skinImages.load(8);
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(12 + (secondary ? 1 : 0)), GameContext.skinImages.load(12).getWidth(), 0, 7);
        break;
      }
      case 5:
        MahjongTable.sheetUpsideDown = true;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(18 + (secondary ? 1 : 0)), GameContext.skinImages.load(18).getWidth() - 2, 1, 7);
        break;
      case 6:
        MahjongTable.sheetUpsideDown = true;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(16 + (secondary ? 1 : 0)), GameContext.skinImages.load(16).getWidth() - 3, 2, 7);
        break;
      case 7:
        MahjongTable.sheetUpsideDown = true;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(14 + (secondary ? 1 : 0)), GameContext.skinImages.load(14).getWidth() - 4, 3, 7);
        break;
      case 8:
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(28));
        MahjongTable.setSheetImage(GameContext.skinImages.load(10 + (secondary ? 1 : 0)), GameContext.skinImages.load(10).getWidth(), 5, 1);
        break;
      case 9:
        GameContext.skinImages.load(9);
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(29));
        MahjongTable.setSheetImage(GameContext.skinImages.load(21), GameContext.skinImages.load(21).getWidth() - 7, 3, 1);
        break;
      case 11:
        GameContext.skinImages.load(7);
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(26));
        MahjongTable.setSheetImage(GameContext.skinImages.load(20), GameContext.skinImages.load(20).getWidth() - 3, 4, 2);
        break;
      case 13:
        MahjongTable.sheetUpsideDown = true;
        MahjongTable.setTileImage(GameContext.skinImages.load(30));
        MahjongTable.setSheetImage(GameContext.skinImages.load(21), GameContext.skinImages.load(21).getWidth() - 6, 4, 1);
        break;
      case 14:
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(25));
        MahjongTable.setSheetImage(GameContext.skinImages.load(22 + (secondary ? 1 : 0)), GameContext.skinImages.load(22).getWidth() - 1, 1, 1);
        break;
      case 15:
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(12 + (secondary ? 1 : 0)), GameContext.skinImages.load(12).getWidth() - 1, 0, 2);
        break;
      case 16: {
        GameContext.skinImages.load(8);
        MahjongTable.sheetMirrored = true;
        MahjongTable.sheetUpsideDown = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(12 + (secondary ? 1 : 0)), GameContext.skinImages.load(12).getWidth(), 0, 3);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Marks in selectedMask the hand tiles that form a run of three in the picked
   * tile's suit starting at the given rank, skipping the picked tile itself.
   */
  public final void setCursor(int index) {
    // For each of three consecutive codes, only the first hand slot from 0 to handSize that holds the
    // code is marked. A slot holding pickedCard itself is never marked. With pickedCard 0x13 and
    // index 2, the codes are 0x12, 0x13 and 0x14; 0x13 is skipped, so at most two bits are set.
    selectedMask = 0;
    int previousConsidered = 0;
    for (int offset = 0; offset < 3; ++offset) {
      for (int slot = 0; slot <= MahjongTable.handSize; ++slot) {
        if (MahjongTable.handTiles[slot] == (pickedCard & 0xf0) + index + offset
            && MahjongTable.handTiles[slot] != pickedCard
            && MahjongTable.handTiles[slot] != previousConsidered) {
          previousConsidered = (pickedCard & 0xf0) + index + offset;
          selectedMask |= 1 << slot;
          break;
        }
      }
    }
  }

    /*
     * Drives a battle screen, a mode menu and a wireless-connection waiting flow, and keeps the
     * persistent player statistics. During play, the applyMode and highlightByValue calls turn the
     * shared MahjongTable hand into the static selectedMask, one bit per hand slot plus one for the
     * drawn tile, which drawing code elsewhere can read. The menu is a small state machine:
     * handleLobbyKeys sets phase and the scrolling or advancing flags, updateLobby steps lobbyStep and
     * leaves the screen once an animation ends, and drawLobby draws the frame from those same fields.
     * The statistics arrays move through DisplayHost records, so recordStats, saveProgress, clearStats
     * and loadStats must all use the same offsets.
     */

    /**
     * Bit n asks applyMode case 0 to look for the run that starts n above the picked tile's
     * high-nibble base; only bits 0 to 7 are scanned.
     */
    public int chowRuns;

    static int scrollOffset;


    public static String[] texts;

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
        // MahjongTable.handSize + 1 entries.
        for (int i = 0; i <= MahjongTable.handSize; i++) {
            if (!currentOnly && pickedCard == -1) {
                if (i != MahjongTable.handSize) {
                    // The hand is read as sorted, so equal tiles sit next to each other;
                    // consecutiveCount counts the repeats after the first one.
                    if (base == MahjongTable.handTiles[i]) {
                        consecutiveCount++;
                        if (consecutiveCount == 3) {
                            // bits [i-3 .. i]
                            selectedMask |= ((1 << 4) - 1) << (i - 3);
                        }
                    } else {
                        // three matching tiles in hand plus the drawn one
                        if (consecutiveCount == 2 && base == MahjongTable.newTile) {
                            selectedMask |= ((1 << 3) - 1) << (i - 3);
                            selectedMask |= (1 << MahjongTable.handSize);
                        }
                        // A new value starts a new group. The hand slot at MahjongTable.handSize
                        // is never visited on this path, so a group that runs to the end of the
                        // hand is not closed here.
                        base = MahjongTable.handTiles[i];
                        consecutiveCount = 0;
                    }
                } else if (consecutiveCount == 2 && base == MahjongTable.newTile) {
                    // At the drawn-tile slot, the group that runs to the end of the hand is closed.
                    selectedMask |= ((1 << 3) - 1) << (i - 3);
                    selectedMask |= (1 << MahjongTable.handSize);
                }
            } else {
                // This path also checks the slot at handSize. With currentOnly it stops after two
                // matches, so at most two slots are marked.
                if (MahjongTable.handTiles[i] == pickedCard) {
                    selectedMask = selectedMask | (1 << i);
                    consecutiveCount++;
                    if (consecutiveCount == 2 && currentOnly) {
                        break;
                    }
                }
            }
        }

        if (!currentOnly && pickedCard == -1) {
            for (int i = 0; i <= MahjongTable.handSize; i++) {
                // Meld entries are read from index 1 through opCount inclusive.
                for (int j = 1; j <= playerSeat.opCount; j++) {
                    // Only meld kinds 0x200 and 0xA00 count; their low byte, the high and low
                    // nibbles ORed back together, is the tile value compared with each slot.
                    switch (playerSeat.ops[j] & 0xf00) {
                        case 512: // 0x0200
                        case 2560: // 0x0A00
                            int opVal = playerSeat.ops[j] & 240; // high bits
                            int val = playerSeat.ops[j] & 15;    // low bits
                            if (i == MahjongTable.handSize && MahjongTable.newTile > 0) {
                                if ((opVal | val) == MahjongTable.handTiles[i]) {
                                    selectedMask = selectedMask | (1 << i);
                                }
                            } else {
                                if ((opVal | val) == MahjongTable.handTiles[i]) {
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
     * actually been drawn (newTile > 0), so value 0 never matches an empty draw.
     */
    public static void setCardCursor(int value) {
        selectedMask = 0;
        for (int i = 0; i <= MahjongTable.handSize; i++) {
            if (i == MahjongTable.handSize) {
                if (MahjongTable.newTile > 0 && MahjongTable.newTile == value) {
                    selectedMask = selectedMask | (1 << i);
                }
            } else {
                if (MahjongTable.handTiles[i] == value) {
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
                    if ((chowRuns & (1 << suit)) != 0) {
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j <= MahjongTable.handSize; j++) {
                                // Example: pickedCard 0x13 with chowRuns bit 1 targets 0x11, 0x12
                                // and 0x13. The picked value itself is skipped, so only the first
                                // 0x11 and the first 0x12 in the hand are marked.
                                if (MahjongTable.handTiles[j] == (pickedCard & 0xF0) + suit + i &&
                                    MahjongTable.handTiles[j] != pickedCard &&
                                    MahjongTable.handTiles[j] != base) {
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
                // The flag is set and then tested at once, so this block always runs; severalWinningDiscards
                // ends up true only when more than one slot passes the winning test.
                musicEnabled = true;
                severalWinningDiscards = false;
                if (musicEnabled) {
                    musicEnabled = false;
                    selectedMask = 0;

                    byte prevId = 0;
                    int sameCount = 0;

                    // mark every discard that leaves a winning hand
                    for (int i = 0; i <= MahjongTable.handSize; i++) {
                        // Consecutive equal values give the same outcome, so only the first slot
                        // of each value is tested.
                        if (prevId == MahjongTable.handTiles[i])
                            continue;

                        prevId = MahjongTable.handTiles[i];

                        // copy playerSeat.handRows -> bits
                        for (int j = 0; j < bits.length; j++) {
                            bits[j] = playerSeat.handRows[j];
                        }

                        // copy MahjongTable.handTiles -> tileOrder
                        for (int j = 0; j < MahjongTable.handTiles.length; j++) {
                            tileOrder[j] = MahjongTable.handTiles[j];
                        }

                        // The drawn-tile slot (i == handSize) is tested with the copied bits left
                        // as they are.
                        if (i < MahjongTable.handSize) {
                            // A tile's group is its high nibble; for example, tile 0x23 updates
                            // bits[2].
                            bits[tileOrder[i] >> 4] = MahjongTable.withoutTile(bits[tileOrder[i] >> 4], tileOrder[i]);

                            if (MahjongTable.newTile > 0) {
                                bits[MahjongTable.tileRow] = MahjongTable.withTile(bits[MahjongTable.tileRow], MahjongTable.newTile);
                            }

                            long[] tb = bits;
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

                        if (MahjongTable.hasWinningShape(bits, playerSeat.opCount == 0)) {
                            selectedMask = selectedMask | (1 << i);
                            sameCount++;
                            if (sameCount > 1) {
                                severalWinningDiscards = true;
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
        if (DisplayHost.randomNumber(0, 2) <= defaultStatIndex && seatEffect[i] != 4) {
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
        for (int i = 0; i < (GameCanvas.twoPlayer ? 2 : 4); i++) {
            if (i != 1 && seatEffect[i] != -1) {
                if (GameCanvas.twoPlayer && i == 0) {
                    if (enabled[i]) {
                        if (GameCanvas.alternateView) {
                            DisplayHost.graphics.drawImage(
                                GameCanvas.solBank.load(0 + seatEffect[i]),
                                dimPos[3][0],
                                dimPos[3][1] - dimPos[3][1] * cursorX / duration,
                                3
                            );
                        } else {
                            DisplayHost.graphics.drawImage(
                                GameCanvas.solBank.load(0 + seatEffect[i]),
                                normalPos[3][0],
                                normalPos[3][1] - normalPos[3][1] * cursorX / duration,
                                3
                            );
                        }
                    }
                } else {
                    if (enabled[i]) {
                        if (GameCanvas.alternateView) {
                            DisplayHost.graphics.drawImage(
                                GameCanvas.solBank.load(0 + seatEffect[i]),
                                dimPos[i][0],
                                dimPos[i][1] - dimPos[i][1] * cursorX / duration,
                                3
                            );
                        } else {
                            DisplayHost.graphics.drawImage(
                                GameCanvas.solBank.load(0 + seatEffect[i]),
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
    public final void resetSubScreen() {
        cacheTile(0, 30, 30, 0, 60);
        cacheTile(1, 30, 30, 16777215, 60);
        revealFrame = 0;
        menuRow = 0;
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
        wheelStep = 21;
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
        int tileSize = SpriteBank.shared.load(22).getHeight();
        for (int row = 0; row <= 320 / tileSize + 1; row++) {
            for (int col = 0; col <= 240 / tileSize + 1; col++) {
                if (row % 2 == 0) {
                    DisplayHost.graphics.drawImage(
                        SpriteBank.shared.load(22 + col % 2),
                        col * tileSize,
                        row * tileSize,
                        20
                    );
                } else {
                    DisplayHost.graphics.drawImage(
                        SpriteBank.shared.load(23 - col % 2),
                        col * tileSize,
                        row * tileSize,
                        20
                    );
                }
            }
        }

        if (0 >= SpriteBank.shared.load(22).getHeight()) {
            scrollOffset = 0;
        }
    }
    
    /**
     * Counts the finished game only in gameMode 1, against the slot chosen by defaultStatIndex.
     * State 38 counts only toward handsPlayed, and state 44 counts toward the others as well. It
     * always saves afterwards, whatever the mode.
     */
    public final void recordStats() {
        if (gameMode == 1) {
            if (GameCanvas.currentState == 44 || GameCanvas.currentState == 38) {
                handsPlayed[defaultStatIndex]++;
            }

            if (GameCanvas.currentState == 44) {
                if (selfDrawn && MahjongTable.discardCount == 1) {
                    selfDrawWins[defaultStatIndex]++;
                }
                if (givingSeat == 1 && !selfDrawn) {
                    dealInLosses[defaultStatIndex]++;
                }
                if (MahjongTable.discardCount == 1) {
                    handsWon[defaultStatIndex]++;
                } else {
                    handsLost[defaultStatIndex]++;
                }
                // The best handFan is kept only on a result of 1 and only when it beats the stored
                // value.
                if (handFan > bestScores[defaultStatIndex] && MahjongTable.discardCount == 1) {
                    bestScores[defaultStatIndex] = handFan;
                }
            }
        }
        saveProgress();
    }

    /**
     * Zeroes the statistics in memory and in the records, using the same offsets that saveProgress
     * writes and loadStats reads, then commits with saveRecords.
     */
    public final void clearStats() {
        for (int index = 0; index < 3; index++) {
            selfDrawWins[index] = 0;
            dealInLosses[index] = 0;
            handsPlayed[index] = 0;
            handsLost[index] = 0;
            handsWon[index] = 0;
            bestScores[index] = 0;
            DisplayHost.writeRecord(0, 20, index);
            DisplayHost.writeRecord(0, 212, index);
            DisplayHost.writeRecord(0, 404, index);
            DisplayHost.writeRecord(0, 596, index);
            DisplayHost.writeRecord(0, 788, index);
            DisplayHost.writeRecord(0, 980, index);
        }
        unlockedMask = 0;
        storyBegun = false;
        DisplayHost.writeRecord(0, 1204, 0);
        DisplayHost.writeRecord(0, 1265, 0);
        DisplayHost.saveRecords();
    }

    public final void saveProgress() {
        // Writes 1 at offset 1; loadStats reads that value as a sign that records already exist.
        DisplayHost.writeRecord(1, 1, 0);
        for (int index = 0; index < 3; index++) {
            DisplayHost.writeRecord(selfDrawWins[index], 20, index);
            DisplayHost.writeRecord(dealInLosses[index], 212, index);
            DisplayHost.writeRecord(handsPlayed[index], 404, index);
            DisplayHost.writeRecord(handsLost[index], 596, index);
            DisplayHost.writeRecord(handsWon[index], 788, index);
            DisplayHost.writeRecord(bestScores[index], 980, index);
        }
        DisplayHost.writeRecord(GameCanvas.soundOn ? 1 : 0, 1169, 0);
        DisplayHost.writeRecord(GameCanvas.luckEnabled ? 1 : 0, 1185, 0);
        DisplayHost.writeRecord(unlockedMask, 1204, 0);
        DisplayHost.writeRecord(storyBegun ? 1 : 0, 1265, 0);
        DisplayHost.writeRecord(ended ? 1 : 0, 1313, 0);
        DisplayHost.writeRecord(allowEscape ? 1 : 0, 1329, 0);
        DisplayHost.writeRecord(GameCanvas.avatarIndex, 1281, 0);
        DisplayHost.writeRecord(GameCanvas.alternateView ? 1 : 0, 1297, 0);
        DisplayHost.saveRecords();
    }

    /**
     * Reads back everything saveProgress saves. When offset 1 holds 0 (nothing saved yet), both
     * settings default to true and savedValue to 0, while the other fields are read as they are.
     */
    public final void loadStats() {
        for (int index = 0; index < 3; index++) {
            selfDrawWins[index] = DisplayHost.readRecord(20, index);
            dealInLosses[index] = DisplayHost.readRecord(212, index);
            handsPlayed[index] = DisplayHost.readRecord(404, index);
            handsLost[index] = DisplayHost.readRecord(596, index);
            handsWon[index] = DisplayHost.readRecord(788, index);
            bestScores[index] = DisplayHost.readRecord(980, index);
        }
        boolean allintro1;
        if (DisplayHost.readRecord(1, 0) == 0) {
            GameCanvas.soundOn = true;
            allintro1 = true;
        } else {
            GameCanvas.soundOn = DisplayHost.readRecord(1169, 0) > 0;
            allintro1 = DisplayHost.readRecord(1185, 0) > 0;
        }
        GameCanvas.luckEnabled = allintro1;
        unlockedMask = DisplayHost.readRecord(1204, 0);
        storyBegun = DisplayHost.readRecord(1265, 0) > 0;
        ended = DisplayHost.readRecord(1313, 0) > 0;
        allowEscape = DisplayHost.readRecord(1329, 0) > 0;
        if (DisplayHost.readRecord(1, 0) == 0) {
            GameCanvas.avatarIndex = 0;
        } else {
            GameCanvas.avatarIndex = DisplayHost.readRecord(1281, 0);
        }
        GameCanvas.alternateView = DisplayHost.readRecord(1297, 0) > 0;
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
            SpriteBank.shared.load(25),
            x - pulseA / 2 % 2,
            y,
            20
        );
    }

    private static void drawPulseB(int x, int y) {
        pulseB++;
        DisplayHost.graphics.drawImage(
            SpriteBank.shared.load(26),
            x + pulseB / 2 % 2,
            y,
            20
        );
    }

    private static void drawPulseC(int x, int y) {
        pulseC++;
        DisplayHost.graphics.drawImage(
            SpriteBank.shared.load(27),
            x,
            y - pulseC / 2 % 2,
            20
        );
    }

    private static void drawPulseD(int x, int y) {
        pulseD++;
        DisplayHost.graphics.drawImage(
            SpriteBank.shared.load(24),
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

    public final void drawLobby(Graphics g) {
        // Slides the highlight from the old row to the new one. Example: moving from row 0 to row
        // 1 with lobbyStep 1 gives (0-1)*65*3/4 = -48, so the panel sits at 25+65-48 = 42, and it
        // reaches 0 when lobbyStep is 4.
        int offset = scrolling ? (previousRow - phase) * 65 * (4 - lobbyStep) / 4 : 0;
        drawTiledBackground();
        drawLeftKeyLabel(null);
        drawRightKeyLabel(null);
        for (int i = 0; i < 4; i++) {
            g.drawImage(background, 0, 20 + i * 65, 20);
        }
        drawPanel(0, (240 - GameCanvas.btBank.load(1).getWidth()) / 2 - 2, 25 + 65 * phase + offset, GameCanvas.btBank.load(1).getWidth() + 4, 33, 5, 16777215);
        if (advancing) {
            g.setColor(0xFFFFFF);
            // A white bar over the chosen row shrinks from both edges. At lobbyStep 4 the margin is
            // 43*4/4/2 = 21, which leaves a strip 1 pixel high.
            int offset2 = 43 * lobbyStep / 4 / 2;
            g.fillRect(0, offset2 + 20 + 65 * phase, 240, 43 - (offset2 << 1));
        }
        g.drawImage(SpriteBank.shared.load(advancing ? 30 : 31), 30, 41 + 65 * phase + offset, 3);
        g.drawImage(SpriteBank.shared.load(advancing ? 30 : 31), 210, 41 + 65 * phase + offset, 3);
        int pos = 27;
        for (int j = 0; j < 4; j++) {
            // Band j of the four-band title strip labels row j.
            GameContext.drawRegion(
                GameCanvas.btBank.load(1),
                (240 - GameCanvas.btBank.load(1).getWidth()) / 2,
                pos,
                0,
                GameCanvas.btBank.load(1).getHeight() / 4 * j,
                GameCanvas.btBank.load(1).getWidth(),
                GameCanvas.btBank.load(1).getHeight() / 4
            );

            pos += 65;
        }
        if (checked && game.slidePanel(160, 60, false)) {
            GameCanvas.drawPendingText();
        }
    }

    public final void handleLobbyKeys() {
        // While the alert is up, any mapped key except the DisplayHost.NO_KEY result closes it, and the
        // menu ignores the key either way.
        if (checked) {
            if (GameContext.keyAsIs(DisplayHost.keyCode) != DisplayHost.NO_KEY) {
                GameCanvas.isDialogConfirmed();
                return;
            } else {
                return;
            }
        }
        // Input waits until the current animation has finished.
        if (scrolling || advancing) return;
        
        // Mapped keys 1 to 10 jump straight to row key-1 and start the slide.
        if (GameContext.keyAsIs(DisplayHost.keyCode) >= 1 && GameContext.keyAsIs(DisplayHost.keyCode) <= 10) {
            previousRow = phase;
            scrolling = true;
            phase = GameContext.keyAsIs(DisplayHost.keyCode) - 1;
        }

        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -6:
            case -5:
            case 53: // '5'
            case 103: // 'g'
                advancing = true;
                break;

            case -2:
            case 56: // '8'
            case 98: // 'b'
                previousRow = phase;
                scrolling = true;
                phase = DisplayHost.indexAfter(phase, 4, true);
                break;

            case -1:
            case 50: // '2'
            case 116: // 't'
                previousRow = phase;
                scrolling = true;
                phase = DisplayHost.indexBefore(phase, 4, true);
                break;

            case -7:
                GameCanvas.requestState(2);
                break;
        }
    }

    /**
     * Each animation lasts five calls. When advancing finishes, phase picks the next state; a
     * Dialog is created only when none exists yet, so an existing one is reused.
     */
    public final void updateLobby() {
        if (scrolling) {
            lobbyStep++;
            if (lobbyStep > 4) {
                scrolling = false;
                lobbyStep = 0;
            }
        }
        if (advancing) {
            lobbyStep++;
            if (lobbyStep > 4) {
                advancing = false;
                lobbyStep = 0;
                switch (phase) {
                    case 0: // '\0'
                        if (GameContext.dialog == null) {
                            GameContext.dialog = new Dialog(-1, game, 0);
                        }
                        hosting = true;
                        GameCanvas.requestState(79);
                        return;

                    case 1: // '\001'
                        if (GameContext.dialog == null) {
                            GameContext.dialog = new Dialog(-2, game, 1);
                        }
                        hosting = false;
                        GameCanvas.requestState(79);
                        return;

                    case 2: // '\002'
                        GameCanvas.requestState(108);
                        return;

                    case 3: // '\003'
                        GameCanvas.requestState(76);
                        break;
                }
            }
        }
    }


    public final void paintWaiting(Graphics g) {
        drawTiledBackground();
        g.drawImage(GameCanvas.btBank.load(11), 120, 160, 3);
        // The y argument 240 places the clip band; the third argument is not read by
        // drawScrollingText.
        drawScrollingText("", 240, 210);
        if (deviceName != null) {
            // Once a device name has been set and a message is flagged, painting moves on to state
            // 111.
            if (readySent) {
                GameCanvas.requestState(111);
            }
        }
        if (blinking && game.slidePanel(160, 40, false)) {
            GameCanvas.drawPendingText();
        }
        drawRightKeyLabel(null);
    }

    /**
     * The -7 key first dismisses a showing alert, resetting subState only when closeAlert returns
     * true; with no alert it goes to state 64. handleBack behaves the same way.
     */
    public final void handleCancel() {
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -7:
                if (blinking) {
                    if (GameCanvas.isDialogConfirmed()) {
                        GameCanvas.menuChoice = 0;
                    }
                    return;
                }
                GameContext.requestState(64);
                break;
        }
    }


    /**
     * Moves the text 2 pixels left on each call inside a clip from x 15 to 225. Once it has fully
     * passed the left edge it restarts at 225; for example, a 100-pixel string restarts when
     * textScrollX drops below -85. The full-screen clip is put back afterwards.
     */
    private void drawScrollingText(String s, int i, int j) {
        DisplayHost.graphics.setClip(15, i - 2, 210, 22);
        int offset = textScrollX -= 2;
        int textWidth = DisplayHost.font.stringWidth(s);
        drawOutlinedText(s, offset, i, 20, 16777215, 0);
        if (textScrollX + textWidth < 15) {
            textScrollX = 225;
        }
        DisplayHost.graphics.setClip(0, 0, 240, 320);
    }

    public final void paintSearch(Graphics g) {
        drawTiledBackground();
        g.drawImage(GameCanvas.btBank.load(0), 120, 90, 17);
        drawScrollingText("", 90 + GameCanvas.btBank.load(0).getHeight() + 20, 210);
        drawOutlinedText("搜索服务器", 120, 15, 17, 16777215, 0);
        drawOutlinedText("搜索中", 120, 70, 17, 16777215, 0);
        // The background slides right 5 pixels for each step of searchStep, which
        // checkBluetoothSupport advances.
        g.drawImage(background, 5 * searchStep, 0, 20);
        if (blinking && game.slidePanel(160, 40, false)) {
            GameCanvas.drawPendingText();
        }
        drawRightKeyLabel("返回");
    }

    public final void handleBack() {
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -7:
                if (blinking) {
                    if (GameCanvas.isDialogConfirmed()) {
                        GameCanvas.menuChoice = 0;
                    }
                    return;
                }
                GameContext.requestState(64);
                break;

        }
    }

    
    /**
     * Steps the search animation once per call. searchStep wraps at 50 (5*49 = 245 > 240), and
     * each wrap adds a retry. After two full sweeps (100 calls) the not-supported message is
     * shown, and blinking stops all further steps.
     */
    public final void checkBluetoothSupport() {
        if (blinking) {
            return;
        }

        hintIndex++;
        searchStep++;
        
        if (5 * (searchStep - 1) > 240) {
            searchStep = 0;
            retries++;
        }
        
        if (retries > 1 && !blinking) {
            blinking = true;
            GameCanvas.setPendingText("您的手机不支持蓝牙对战，无法进入本模式，请您使用支持蓝牙对战的手机。");
        }
    }


    /**
     * The -7 key closes the alert. Any other key repaints the background, popup and bottom banner
     * straight from input handling.
     */
    public final void handleConfirm() {
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -7:
                GameCanvas.isDialogConfirmed();
                break;

            default:
                drawTiledBackground();
                if (game.slidePanel(160, 60, false)) {
                    GameCanvas.drawPendingText();
                }
                drawRightKeyLabel(null);
                break;
        }
    }


    public final void resetInvite() {
        phoneNumber = "";
        myName = "";
        friendName = "";
    }

    int hintTimer;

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



    boolean hasParentTile;
    int passTileValue;
    int rowIndex;
    int columnIndex;
    int rowCount;
    int columnCount;
    int frameIndex;
    int frameCount;


    /*
     * Draws and drives three screens of the two-player mode: an SMS invite form, an options page for
     * the player's icon and two text fields, and the waiting room before a match. Each screen has a
     * draw method, a key handler that reads DisplayHost.keyCode through GameCanvas.keyAsIs, and a
     * per-frame tick that advances blink and double-tap counters. Text fields share one multi-tap
     * input state (lastKey, tapRound, doubleTapCounter), so a field change resets it before the next
     * key. Screen changes go through GameCanvas.requestState, and the waiting room sends the ready and
     * start messages through game.
     */
    /**
     * Screens for the SMS invite form, the options page and the two-player
     * waiting room.
     */


    public static int sharedIndex = 0;
    int posX;
    int posY;
    public int sceneIndex;
    public static long lastTime = -1L;
    public int startRoll;
    public int startValue;
    public int[] values;
    public int valueCount;
    public int selectedValue;
    static boolean initialized;
    public static byte mode;
    public static byte difficulty = 0;
    public int currentIndex;

    String[] inviteLines;

    /**
     * Clears the multi-tap input state.
     */
    public final void resetState() {
        doubleTapCounter = 0;
        // Uses the sentinel that multiTapInput checks, so the first key after a reset always
        // starts a new character instead of cycling the old one.
        lastKey = DisplayHost.NO_KEY;
        tapRound = 0;
        tapChar = '\0';
    }

    /**
     * Increment the double-tap detection window counter.
     */
    private void advanceCounter() {
        doubleTapCounter++;
    }

    /**
     * Record a digit key press and reset the double-tap window.
     */
    private void setLastKey(int paramInt) {
        lastKey = paramInt;
        // Restarting the window here means each repeat press gets another 9 frames to count as
        // part of the same cycle.
        doubleTapCounter = 0;
    }

    /**
     * Forget the last key and restart the multi-tap cycle.
     */
    private void resetInput() {
        lastKey = DisplayHost.NO_KEY;
        tapRound = 0;
        doubleTapCounter = 0;
    }

    /**
     * Map a digit key to the current character in the multi-tap sequence.
     * Each digit cycles through 3-4 characters for each repeat.
     */
    private char mapKeyToChar(int paramInt) {
        // Both the digit code and a letter code map to the same cycle, and tapRound picks the
        // offset into it, so '2' gives a, b, c for rounds 0 to 2 and '7' gives p to s for rounds 0
        // to 3. An unmatched key leaves tapChar unchanged.
        switch (paramInt) {
        case 50:
        case 116:
            tapChar = (char) ('a' + tapRound);
            break;
        case 51:
        case 121:
            tapChar = (char) ('d' + tapRound);
            break;
        case 52:
        case 102:
            tapChar = (char) ('g' + tapRound);
            break;
        case 53:
        case 103:
            tapChar = (char) ('j' + tapRound);
            break;
        case 54:
        case 104:
            tapChar = (char) ('m' + tapRound);
            break;
        case 55:
        case 118:
            tapChar = (char) ('p' + tapRound);
            break;
        case 56:
        case 98:
            tapChar = (char) ('t' + tapRound);
            break;
        case 57:
        case 110:
            tapChar = (char) ('w' + tapRound);
            break;
        }
        return tapChar;
    }

    /**
     * Handle a multi-tap digit key and return the appended character string.
     * If the same digit is pressed within the double-tap window, cycle the char.
     */
    private String multiTapInput(String paramString, int paramInt) {
        String str1 = null;
        // Only digit keys 2 to 9 and their letter equivalents reach the body; any other key
        // returns null, and callers keep their old text when they see null.
        switch (paramInt) {
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 98:
        case 102:
        case 103:
        case 104:
        case 110:
        case 116:
        case 118:
        case 121:
            // Double-tap on the same key cycles to the next character
            if ((doubleTapCounter <= 9) && (paramInt == lastKey)
                    && (paramInt != DisplayHost.NO_KEY)) {
                // Keys 7 and 9 cycle through four letters and the rest through three. Pressing '2'
                // three times within the window gives "a", then "b", then "c", and a fourth press
                // wraps tapRound 3 % 3 back to 0 and gives "a" again.
                tapRound += 1;
                tapRound %= ((paramInt == 55) || (paramInt == 57)
                        || (paramInt == 118) || (paramInt == 110) ? 4 : 3);
                setLastKey(paramInt);
                String str2 = String.valueOf(mapKeyToChar(paramInt));
                if (paramString == null) {
                    str1 = str2;
                } else {
                    // A cycle press replaces the last character instead of appending, so "ha" plus
                    // a quick second '2' becomes "hb".
                    str1 = new StringBuffer().append(
                            paramString.substring(0, paramString.length() - 1))
                            .append(str2).toString();
                }
            } else {
                // A different key, or the same key after the window runs out, starts a fresh
                // character at round 0 and appends it. The length is capped at 8, so a ninth
                // character is dropped by concatTruncated.
                resetInput();
                str1 = concatTruncated(paramString, String.valueOf(
                        mapKeyToChar(paramInt)), 8);
                setLastKey(paramInt);
            }
        }
        return str1;
    }

    /**
     * Draw the SMS invite form: the name your friend calls you, the name you
     * call your friend, and the friend's phone number.
     */
    public final void drawInviteForm() {
        drawTiledBackground();

        // draw 3 entry frames (white = focused, gray = unfocused)
        for (int i = 0; i < 3; i++) {
            // The three field frames sit 40 px apart at y 10, 50 and 90; only the phone field is
            // 18 px taller to leave room for its second text line.
            if (inviteField == i) {
                // Focused: last field taller
                drawPanel(0, 5, 10 + i * 40, 230, 30 + (i == 2 ? 18 : 0),
                        8, 0xFFFFFF);
            } else {
                drawPanel(1, 5, 10 + i * 40, 230, 30 + (i == 2 ? 18 : 0),
                        8, 0x7C7C7C);
            }
        }

        // panel behind the hint lines
        drawPanel(0, 5, 148, 230, 150, 8, 0xFFFFFF);

        // inviteLines
        int ly = 8 + 8; // start y
        // Labels start at y 16 with the same 40 px spacing. A null field shows as an empty value
        // after its label.
        drawText(
                new StringBuffer().append("您的好友称呼您为：").append(
                        friendName == null ? "" : friendName).toString(),
                8, ly, 20,
                inviteField == 0 ? 0xFFFFFF : 0x7C7C7C);
        drawText(
                new StringBuffer().append("您称呼您的好友为：").append(
                        myName == null ? "" : myName).toString(),
                8, ly + 40, 20,
                inviteField == 1 ? 0xFFFFFF : 0x7C7C7C);
        drawText("您好友的手机号码为：", 8, ly + 40 * 2, 20,
                inviteField == 2 ? 0xFFFFFF : 0x7C7C7C);
        drawText(phoneNumber == null ? "" : phoneNumber, 8, ly + 22 + 40 * 2, 20,
                inviteField == 2 ? 0xFFFFFF : 0x7C7C7C);

        // Hint lines start at 136 and each adds 19 before drawing, so the first label line lands
        // at y 155 inside the panel drawn from y 148.
        int lineY = ly + 40 * 2 + 22 + 18;
        if (inviteLines != null) {
            for (int i = 0; i < inviteLines.length; i++) {
                lineY += 19;
                drawText(inviteLines[i], 8, lineY, 20, 0xFFFFFF);
            }
        }

        // blinking cursor
        if (frameTick % 8 < 5) {
            switch (inviteField) {
            case 0:
                drawText("|", measureWidth(8,
                        "您的好友称呼您为：", friendName), ly, 20, 0xFFFFFF);
                break;
            case 1:
                drawText("|", measureWidth(8,
                        "您称呼您的好友为：", myName), ly + 40, 20, 0xFFFFFF);
                break;
            case 2:
                drawText("|", measureWidth(8, null, phoneNumber),
                        ly + 40 * 2 + 18, 20, 0xFFFFFF);
                break;
            }
        }

        // soft keys
        if (GameCanvas.currentState == 108) {
            drawLeftKeyLabel("发送");
            drawRightKeyLabel("返回");
        }
    }

    /**
     * Remove the last character from a string (used by the delete key).
     * Returns null if only one character remains.
     */
    private static String removeLastChar(String paramString) {
        if (paramString != null) {
            // A one-character string becomes null rather than "", so the other methods can keep
            // treating null as an empty field.
            if (paramString.length() <= 1) {
                paramString = null;
            } else {
                paramString = paramString.substring(0,
                        paramString.length() - 1);
            }
        }
        return paramString;
    }

    /**
     * Append a string to another, truncated to maxLen.
     * If appending would exceed maxLen, truncate from the end.
     */
    private static String concatTruncated(String paramString1,
            String paramString2, int paramInt) {
        String str;
        // A null first string counts as empty. The result is then cut to the limit from the left,
        // so "abcdefgh" plus "i" with limit 8 stays "abcdefgh" and the new character is dropped.
        if (paramString1 == null) {
            str = new StringBuffer().append("").append(paramString2)
                    .toString();
        } else {
            str = new StringBuffer().append(paramString1)
                    .append(paramString2).toString();
        }
        if (str.length() > paramInt) {
            return str.substring(0, paramInt);
        }
        return str;
    }

    /**
     * Handle keys during the SMS invite form.
     * Up/Down navigates between fields. Digit keys enter text, left deletes.
     * Fire or the left soft key sends the SMS.
     */
    public final void handleFormKeys() {
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
        case -7: // back
            GameContext.requestState(64);
            break;
        case -6: // left softkey — send
        case -5: // fire — send
            // Sending needs all three fields filled and a number of at least 3 digits; otherwise
            // the key is ignored. The text puts the caller's chosen name for the friend first,
            // then "：" and the name the friend uses for the caller, then the fixed promotion text.
            // State 110 is requested right after the send call, which shows the progress overlay.
            if ((phoneNumber != null) && (myName != null)
                    && (friendName != null)) {
                if (phoneNumber.length() < 3) {
                    return;
                }
                SmsSender.sendSms(phoneNumber, new StringBuffer()
                        .append(myName).append("：").append(friendName)
                        .append("给你推荐这款史上最强的象棋手机游戏，对弈智能超高，"
                                + "内置上千残局，还可以和我蓝牙对战，下载地址：XXXXXX")
                        .toString());
                GameCanvas.requestState(110);
            }
            break;
        case -2: // down
            // Moving between fields resets multi-tap, so a quick press in the new field cannot
            // overwrite the last letter of the previous one.
            inviteField = DisplayHost.indexAfter(inviteField, 3, true);
            resetInput();
            break;
        case -1: // up
            inviteField = DisplayHost.indexBefore(inviteField, 3, true);
            resetInput();
            break;
        case -3: // left — delete
            // Left deletes one character from whichever field is focused and never moves focus.
            resetInput();
            switch (inviteField) {
            case 0:
                friendName = removeLastChar(friendName);
                return;
            case 1:
                myName = removeLastChar(myName);
                break;
            case 2:
                phoneNumber = removeLastChar(phoneNumber);
                return;
            }
            return;
        default:
            switch (inviteField) {
            case 0:
                // Names use multi-tap letters; a null result from a non-letter key leaves the name
                // as it was.
                tempResult = multiTapInput(friendName,
                        GameCanvas.keyAsIs(DisplayHost.keyCode));
                friendName = tempResult == null ? friendName : tempResult;
                return;
            case 1:
                tempResult = multiTapInput(myName,
                        GameCanvas.keyAsIs(DisplayHost.keyCode));
                myName = tempResult == null ? myName : tempResult;
                break;
            case 2:
                // The phone field takes plain digits, at most 11.
                phoneNumber = applyDigitKey(phoneNumber,
                        GameCanvas.keyAsIs(DisplayHost.keyCode), 11, false);
                return;
            }
        }
    }

    /**
     * Keypad helper for numeric entry: appends the key's digit, truncated to
     * maxLen. A leading zero is ignored.
     */
    private String applyDigitKey(String paramString, int paramInt1,
            int paramInt2, boolean paramBoolean) {
        switch (paramInt1) {
        case 48: // '0'
        case 109: // 'm'
            // A '0' is added only when the string already has a digit, so a number can never begin
            // with zero. Example: null plus '0' stays null, while "13" plus '0' becomes "130".
            if ((paramString != null) && (paramString.length() != 0)) {
                paramString = concatTruncated(paramString, "0", paramInt2);
            }
            break;
        case 49: // '1'
        case 114: // 'r'
            // Every other digit is appended up to the limit, so with limit 2, "12" plus '5' stays
            // "12".
            paramString = concatTruncated(paramString, "1", paramInt2);
            break;
        case 50: // '2'
        case 116: // 't'
            paramString = concatTruncated(paramString, "2", paramInt2);
            break;
        case 51: // '3'
        case 121: // 'y'
            paramString = concatTruncated(paramString, "3", paramInt2);
            break;
        case 52: // '4'
        case 102: // 'f'
            paramString = concatTruncated(paramString, "4", paramInt2);
            break;
        case 53: // '5'
        case 103: // 'g'
            paramString = concatTruncated(paramString, "5", paramInt2);
            break;
        case 54: // '6'
        case 104: // 'h'
            paramString = concatTruncated(paramString, "6", paramInt2);
            break;
        case 55: // '7'
        case 118: // 'v'
            paramString = concatTruncated(paramString, "7", paramInt2);
            break;
        case 56: // '8'
        case 98: // 'b'
            paramString = concatTruncated(paramString, "8", paramInt2);
            break;
        case 57: // '9'
        case 110: // 'n'
            paramString = concatTruncated(paramString, "9", paramInt2);
            break;
        }
        return paramString;
    }

    /**
     * Called each frame on the invite form. Advances the cursor blink and the
     * double-tap window.
     */
    public final void update() {
        frameTick++;
        // Both the cursor blink and the double-tap window move on each frame, so the 9-tick window
        // is measured in frames.
        advanceCounter();
    }

    /**
     * Draw a decorative frame with orange border and white fill.
     */
    private static void drawFrame(int paramInt1, int paramInt2, int paramInt3,
            int paramInt4) {
        // Four fills, each inset 1 px from the one before, give a 30 px tall box with a two-tone
        // border and a white inner area 6 px narrower and 24 px shorter.
        DisplayHost.graphics.setColor(0xFFC000);
        DisplayHost.graphics.fillRect(paramInt1, paramInt2, paramInt3, 30);
        DisplayHost.graphics.setColor(0x9E7B0F);
        DisplayHost.graphics.fillRect(paramInt1 + 1, paramInt2 + 1,
                paramInt3 - 2, 28);
        DisplayHost.graphics.setColor(0xFFC000);
        DisplayHost.graphics.fillRect(paramInt1 + 2, paramInt2 + 2,
                paramInt3 - 4, 26);
        DisplayHost.graphics.setColor(0xFFFFFF);
        DisplayHost.graphics.fillRect(paramInt1 + 3, paramInt2 + 3,
                paramInt3 - 6, 24);
    }

    /**
     * Draw the options menu: icon, account type, account version.
     */
    public final void drawProfile(Graphics paramGraphics) {
        drawTiledBackground();

        // draw three row inviteLines
        paramGraphics.drawImage(GameCanvas.btBank.load(8), 39,
                85, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawImage(GameCanvas.btBank.load(9), 39,
                85 + 50, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawImage(GameCanvas.btBank.load(10), 39,
                85 + 100, Graphics.TOP | Graphics.LEFT);

        int iconH = GameCanvas.btBank.load(8).getHeight();
        int iconW = GameCanvas.btBank.load(8).getWidth();
        // Icons are images 2 to 7, chosen by imageIndex, which handleProfileKeys steps through six
        // values with wrap.
        paramGraphics.drawImage(GameCanvas.btBank.load(2 + imageIndex),
                152, 85 + iconH / 2,
                Graphics.VCENTER | Graphics.HCENTER);

        // frame the type and version fields
        int halfRemain = 113 - iconW - 5;
        drawFrame(152 - halfRemain,
                85 + iconH / 2 - 15 + 50, halfRemain << 1, 30);
        drawFrame(152 - halfRemain,
                85 + iconH / 2 - 15 + 100, halfRemain << 1, 30);

        // text position of the input rows
        int typeX = 152 - halfRemain + 6;
        // Text sits 6 px inside the frame's left edge and 6 px below its top, since the frame top
        // is iconH/2 - 15 and the text top is iconH/2 - 9.
        int typeY = 85 + iconH / 2 - 9;
        // blinking cursor for text fields
        switch (profileRow) {
        case 0: // icon row — draw arrows
            // On the icon row, pulsing markers are drawn 30 px left and 3 px right of the icon,
            // using image 2's width, to show that left and right change it.
            drawPulseA(152 - GameCanvas.btBank.load(2).getWidth() / 2 - 30,
                    85 + iconH / 2 - 5);
            drawPulseB(152 + GameCanvas.btBank.load(2).getWidth() / 2 + 3,
                    85 + iconH / 2 - 5);
            break;
        case 1:
            if (focusIndex % 8 < 5) {
                drawText("|", measureWidth(typeX, profileName, null),
                        typeY + 50, 20, 0);
            }
            break;
        case 2:
            if (focusIndex % 8 < 5) {
                drawText("|", measureWidth(typeX, profileStake, null),
                        typeY + 100, 20, 0);
            }
            break;
        }

        // label drawing
        drawText(profileName == null ? "" : profileName, typeX, typeY + 50, 20,
                profileRow == 1 ? 0 : 0x7C7C7C);
        drawText(profileStake == null ? "" : profileStake, typeX, typeY + 100, 20,
                profileRow == 2 ? 0 : 0x7C7C7C);

        // bottom soft-key bar
        drawRightKeyLabel(null);
    }

    /**
     * Handle key events for the options menu.
     * Up/down switches the highlighted row. When a text row is active, keys
     * are entered or deleted with left.  When the icon row is active, left/right
     * rotates through available icon options.
     */
    public final void handleProfileKeys() {
        // The icon row is handled before navigation, so left and right change the icon only when
        // row 0 was already focused before this key.
        if (profileRow == 0) {
            switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -4: // right
            case 54: // '6'
            case 104: // 'h'
                imageIndex = DisplayHost.indexAfter(imageIndex, 6, true);
                break;
            case -3: // left
            case 52: // '4'
            case 102: // 'f'
                imageIndex = DisplayHost.indexBefore(imageIndex, 6, true);
                break;
            }
        }
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
        case -7: // back
            GameCanvas.requestState(64);
            break;
        case -2: // down
            profileRow = DisplayHost.indexAfter(profileRow, 3, true);
            break;
        case -1: // up
            profileRow = DisplayHost.indexBefore(profileRow, 3, true);
            break;
        }
        // text input for non-icon rows
        if (profileRow > 0) {
            // This block sees the same key after navigation has run, but up and down are not digit
            // keys, so multiTapInput returns null and the field stays unchanged. Left deletes
            // here, since on these rows it is not used to change the icon.
            switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -3: // left / delete
                resetInput();
                switch (profileRow) {
                case 1:
                    profileName = removeLastChar(profileName);
                    break;
                case 2:
                    profileStake = removeLastChar(profileStake);
                    break;
                }
                break;
            default:
                switch (profileRow) {
                case 1:
                    tempResult = multiTapInput(profileName,
                            GameCanvas.keyAsIs(DisplayHost.keyCode));
                    profileName = tempResult == null ? profileName : tempResult;
                    break;
                case 2:
                    // The version field takes at most 2 digits, with no leading zero.
                    profileStake = applyDigitKey(profileStake,
                            GameCanvas.keyAsIs(DisplayHost.keyCode), 2, false);
                    break;
                }
            }
        }
    }

    /**
     * Called each frame on the options screen. Advances the cursor blink and
     * the double-tap window.
     */
    public final void tickProfile() {
        focusIndex++;
        advanceCounter();
    }

    /**
     * Calculate how many full-width characters fit on one line for the given width.
     */
    private static int charsPerLine(int paramInt) {
        // Uses the width of one full-width Chinese character, so for the 230 px used below the
        // result is 230 divided by that width, rounded down.
        return paramInt / DisplayHost.font.charWidth('哈');
    }

    /**
     * Show that the peer has left; the back key returns to the main menu.
     */
    public static void showPeerLeft() {
        // Drawing and key handling share this one call: back cancels the dialog and requests state
        // 2.
        drawTiledBackground();
        drawOutlinedText("对方已退出，连接失败！", 120, 160, 17, 0xFFFFFF, 0);
        drawRightKeyLabel("回主菜单");
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
        case -7:
            GameCanvas.cancelDialog();
            GameCanvas.requestState(2);
            break;
        }
    }

    /**
     * Paint the SMS-send progress overlay on top of the invite form.
     */
    public final void drawSendStatus(Graphics paramGraphics) {
        // The invite form is redrawn first, and the overlay is added only when game.slidePanel(160,
        // 40, false) returns true.
        drawInviteForm();
        if (game.slidePanel(160, 40, false)) {
            String str1;

            switch (SmsSender.result) {
            case 0: // sending...
                // The dots animate by cutting the 8-character text to 5 + sendingTick % 4
                // characters: none, one, two, then three dots. The x is centred on the full text's
                // width, so the text does not shift as dots appear.
                sendingTick++;
                str1 = "短信发送中...";
                drawText(str1.substring(
                        0,
                        str1.length()
                                - 3 + sendingTick % 4),
                        (240 - DisplayHost.font.stringWidth("短信发送中..."))
                                / 2, 8 + 143, 20, 16777215);
                break;
            case 1: // success
                drawText("发送成功", 120, 8 + 143, 17, 0xFFFFFF);
                drawRightKeyLabel("返回");
                break;
            case -1: // failed
                str1 = "发送失败，请检查手机，设置本程序允许发送短信。";
                // The failure text is drawn on one line only when it fits in 230 px. Otherwise it
                // is split into chunks of charsPerLine(230) characters on 19 px rows from y 130.
                if (str1.length() <= charsPerLine(230)) {
                    paramGraphics.drawString(str1, 5, 130, 20);
                } else {
                    // wrap the message over several lines
                    for (int k1 = 0; k1 < str1.length() / charsPerLine(230) + 1; k1++) {
                        // The last row takes what is left. With 11 characters per line, the
                        // 23-character message gives rows of 11, 11 and 1 character.
                        if (k1 == str1.length() / charsPerLine(230)) {
                            paramGraphics.drawSubstring(str1, k1
                                    * charsPerLine(230), str1.length()
                                    - k1
                                    * charsPerLine(230), 5, 130 + k1
                                    * 19, 20);
                        } else {
                            paramGraphics.drawSubstring(str1, k1
                                    * charsPerLine(230), charsPerLine(230),
                                    5, 130 + k1 * 19, 20);
                        }
                    }
                }
                drawRightKeyLabel("返回");
                break;
            }
        }
    }

    /**
     * Handle keys during the send status overlay.
     */
    public static void handleSendResult() {
        // While sending, every key is ignored. After success or failure, only back closes the
        // dialog, through GameCanvas.isDialogConfirmed.
        switch (SmsSender.result) {
        case 0:
            break;
        case 1: {
            switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -7:
                GameCanvas.isDialogConfirmed();
                break;
            }
            break;
        }
        case -1: {
            switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
            case -7:
                GameCanvas.isDialogConfirmed();
                break;
            }
            break;
        }
        }
    }

    /**
     * Draw the waiting-to-start screen.
     * Shows the peer's info panel, a status message and the own icon.
     * When connected as the host, a "开局" soft-key is available.
     */
    public final void drawWaitingScreen(Graphics paramGraphics) {
        drawTiledBackground();

        // draw the three row inviteLines
        paramGraphics.drawImage(GameCanvas.btBank.load(8),
                80 - 33, 38, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawImage(GameCanvas.btBank.load(9),
                80 - 33, 84, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawImage(GameCanvas.btBank.load(10),
                80 - 33, 130, Graphics.TOP | Graphics.LEFT);

        final int panelY0 = 38;
        final int panelY1 = 84;
        final int panelY2 = 130;
        int panelH = GameCanvas.btBank.load(8).getHeight();

        // The peer's icon, name and second line are drawn only once connected is true; before
        // that, only the inviteLines show.
        if (connected) {
            // peer's icon
            paramGraphics.drawImage(GameCanvas.btBank.load(2 + peerIcon),
                    147, panelY0 + panelH / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // peer's name
            drawOutlinedText(deviceName, 147,
                    panelY1 + panelH - 18, 17, 0xFFFFFF, 0);

            // second info line
            drawOutlinedText(
                    GameCanvas.linkRole == 1 ? profileStake : caption,
                    147, panelY2 + panelH - 18,
                    17, 0xFFFFFF, 0);
        }

        // status text while waiting for host
        if (GameCanvas.linkRole == 2) {
            drawOutlinedText("等待对方开局……", 120,
                    186, 17, 0xFFFFFF, 0);
        }

        // own icon + name
        paramGraphics.drawImage(GameCanvas.btBank.load(2 + imageIndex),
                120,
                225, 17);
        drawOutlinedText(profileName, 120, 227
                + GameCanvas.btBank.load(2 + imageIndex).getHeight(), 17, 0xFFFFFF, 0);

        // "开局" button (host only)
        if ((GameCanvas.linkRole == 1) && connected) {
            drawLeftKeyLabel("开局");
        }
        drawRightKeyLabel("退出");
    }

    /**
     * Handle key events during the waiting screen.
     */
    public final void handleStartKeys() {
        switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
        case -7: // back / exit
            GameCanvas.cancelDialog();
            GameCanvas.requestState(64);
            break;
        case -6: // left softkey
        case -5: // fire
            // Starting needs the ready message already sent, a connected peer and role 1.
            // initBoard runs before message 12 is sent, so the new roll and shuffled deck are in
            // place when the message goes out, and then state 81 is requested.
            if (readySent && connected && (GameCanvas.linkRole == 1)) {
                initBoard();
                game.sendMessage(12);
                GameCanvas.clearBusyFlag();
                GameCanvas.requestState(81);
                return;
            }
            break;
        }
    }

    /**
     * Send the local player's "ready" message once.
     * The host sends immediately; the guest sends when connected.
     */
    public final void sendReadyIfNeeded() {
        // Role 1 sends message 10 even before a peer connects, while other roles wait for
        // connected. readySent keeps either from sending twice, so this can be called every
        // frame.
        if (GameCanvas.linkRole == 1) {
            if (!readySent) {
                game.sendMessage(10);
                readySent = true;
            }
        } else if (connected && !readySent) {
            game.sendMessage(10);
            readySent = true;
        }
    }

    /**
     * Host only: rolls the opening values and restarts the game.
     */
    private void initBoard() {
        // The role check repeats the caller's, so other roles never roll values or reshuffle.
        if (GameCanvas.linkRole != 1) {
            return;
        }
        startRoll = DisplayHost.randomNumber(0, 5);
        startValue = DisplayHost.randomNumber(3, 40);
        // MahjongTable.turnSeat is copied from phase before the deck is shuffled, and restartGame
        // runs last, after both.
        MahjongTable.turnSeat = MahjongTable.phase;
        MahjongTable.shuffleDeck();
        restartGame();
    }

    /**
     * Draw the waiting-for-sync progress bar.
     */
    public final void drawSyncProgress() {
        // syncState 15 shows the syncing text, and any other value shows the
        // waiting-for-the-other-side text.
        drawOutlinedText(
                game.lastMsgType == 15 ? "同步中"
                        : "等待对方行动", 120,
                241, 17, 0xFFFFFF, 0);
        // draw progress bar background
        DisplayHost.graphics.setColor(0x045843);
        DisplayHost.graphics.fillRect(85, 260, 70, 5);
        // Clipping to the 70 x 5 bar lets the moving blocks slide in and out of its edges without
        // drawing outside it.
        DisplayHost.graphics.setClip(85, 260, 70, 5);
        DisplayHost.graphics.setColor(0xD9CD05);
        for (int i = 0; i < 3; i++) {
            // Three 4 px blocks 5 px apart start at 73 + 2 * animOffset. At 0 they begin left of
            // the bar, at 155, 160 and 165 they land past its right edge, and then the counter
            // wraps.
            DisplayHost.graphics.fillRect(85 + i
                    * 5 - 12 + (animOffset << 1), 260, 4, 5);
        }
        // The full 240 x 320 clip is restored before the outline, so the border is not cut and
        // later drawing is not limited to the bar.
        DisplayHost.graphics.setClip(0, 0, 240, 320);
        DisplayHost.graphics.setColor(0xD97805);
        DisplayHost.graphics.drawRect(85, 260, 70, 5);
        animOffset++;
        // The reset happens once 2 * animOffset passes 82, that is when animOffset reaches 42, so
        // the sweep repeats every 42 frames.
        if ((animOffset << 1) > 82) {
            animOffset = 0;
        }
    }

    /**
     * Paint the screen, then the pending dialog text.
     */
    public final void drawLockedNotice(Graphics paramGraphics) {
        paint(paramGraphics);
        // The pending dialog text is drawn over the screen only when game.slidePanel(160, 30, false)
        // returns true.
        if (game.slidePanel(160, 30, false)) {
            GameCanvas.drawPendingText();
        }
    }

    /**
     * Any key press dismisses the dialog.
     */
    public static void handleLockedKeys() {
        // Any real key closes the dialog; only the no-key sentinel is ignored.
        if (GameCanvas.keyAsIs(DisplayHost.keyCode) != DisplayHost.NO_KEY) {
            GameCanvas.isDialogConfirmed();
        }
    }

	/**
	 * Lucky-hand tier of the story scene: currentScene / 3, capped at 2. Set on entering state 93,
	 * read on entering state 80.
	 */
	static byte sceneTier;
	/**
	 * Set once drawBoard has put the call's word into callWordImage; cleared when state 39 is left.
	 */
	static boolean actionShown;

	/**
	 * Records a call for state 39: calledTile is the tile, calledOp its meld op (0 for a win), givingSeat the
	 * seat that gave it and takingSeat the seat that takes it. callKind is the call: 0 chow, 1 pung,
	 * 2 kong, 3 self-drawn win, 4 win on a discard; gameMode 2 sends the call to the peer as op 15.
	 */
	private void setTarget(int tile, int op, int from, int to) {
		calledTile = tile;
		calledOp = op;
		givingSeat = from;
		takingSeat = to;
		// 0x100 gives 0, 0x200 gives 1, and both 0x300 and 0xB00 give 2.
		callKind = op != 0 ? (op >> 8 & 3) - 1 : from == to ? 3 : 4;
		if (gameMode == 2)
			game.sendMessage(15);
		GameCanvas.requestState(39);
	}

	/**
	 * Keys of the action bar (state 34). Left and right move barIcon to the previous or next icon
	 * whose bit is set in enabledMask and mark its tiles with applyMode; confirm takes the call under
	 * barIcon (0 chow, 1 pung, 2 kong, 3 ready, 4 win, 5 pass) and -7 passes.
	 */
	public final void handleActionKeys() {
		switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
		case -3:
		case 52:
		case 102:
			do {
				barIcon = DisplayHost.indexBefore(barIcon, 6, true);
			} while ((1 << barIcon & enabledMask) == 0);
			applyMode(barIcon);
			return;
		case -4:
		case 54:
		case 104:
			do {
				barIcon = DisplayHost.indexAfter(barIcon, 6, true);
			} while ((1 << barIcon & enabledMask) == 0);
			applyMode(barIcon);
			return;
		case -5:
		case 50:
		case 53:
		case 103:
		case 116:
			break;
		case -7:
			barIcon = 5;
			break;
		default:
			return;
		}
		switch (barIcon) {
		case 0:
			GameCanvas.requestState(36);
			break;
		case 1:
			applyMove(playerSeat, lastDiscard, 2);
			break;
		case 2:
			// On seat 1's own turn the kong's tile is picked in state 37.
			if (MahjongTable.turnSeat == 1)
				GameCanvas.requestState(37);
			else
				applyMove(playerSeat, lastDiscard, 4);
			break;
		case 3:
			// State -1 keeps updateTurn's discard on the slots applyMode(3) marked.
			playerSeat.state = -1;
			offerActions = false;
			GameCanvas.requestState(32);
			break;
		case 4: {
			int tile = MahjongTable.turnSeat == 1 ? MahjongTable.newTile : lastDiscard;
			MahjongTable.matchWinShape(playerSeat.handRows, tile, 31);
			MahjongTable.discardCount = 1;
			MahjongTable.prepareSearch(playerSeat, tile, MahjongTable.drawFlags | (MahjongTable.turnSeat == 1 ? 0x2 : 0x1));
			setTarget(tile, 0, MahjongTable.turnSeat, 1);
			break;
		}
		default:
			// Passing on seat 1's own turn: state 0 and offerActions keep shouldUseHint and tryApplyHint
			// quiet until the turn moves on. Passing on a discard lets the other seats claim it.
			flags = 0;
			if (MahjongTable.turnSeat == 1) {
				playerSeat.state = 0;
				offerActions = false;
				GameCanvas.requestState(32);
			} else
				GameCanvas.requestState(35);
			break;
		}
	}

	/**
	 * Opens the action banner, one step per frame; paintHand shows the icons from 4 on and blinks
	 * the picked tile on its parity.
	 */
	public final void countWait() {
		tickActions();
		barOpenStep++;
	}

	/**
	 * State 35, seat 1's part: when refreshSlotFlags left a call open on another seat's discard, the
	 * discard becomes pickedCard, its run starts go to chowRuns and the action bar (34) opens.
	 */
	public final void handleDrawKeys() {
		if (MahjongTable.turnSeat == 1 || flags == 0)
			return;
		pickedCard = lastDiscard;
		GameCanvas.requestState(34);
	}

	/**
	 * State 35 for the computer seats, in turn order after the discarder ((seat + 3) & 3 with four
	 * seats, as advanceTurn steps): a seat that wins on lastDiscard is settled first, then, while
	 * claims are open, the first seat allowed by isLegal whose pickDiscard takes the tile into a
	 * meld (and picks its discard into spare). With no call the next seat draws through selectSlot.
	 */
	public final void tickDraw() {
		tickActions();
		// seat 1 is being asked (handleDrawKeys)
		if (MahjongTable.turnSeat != 1 && flags != 0)
			return;
		int seat = MahjongTable.turnSeat;
		for (int i = 1; gameMode != 2 && i < (GameCanvas.twoPlayer ? 2 : 4); i++) {
			seat = GameCanvas.twoPlayer ? (seat + 1) % 2 : (seat + 3) & 3;
			if (seat == 1)
				continue;
			MahjongTable.matchWinShape(slots[seat].handRows, lastDiscard, 31);
			// blocked effect 3 forbids winning
			if (MahjongTable.resultMode != 0 && seatEffect[seat] != 3) {
				MahjongTable.discardCount = seat;
				MahjongTable.prepareSearch(slots[seat], lastDiscard, MahjongTable.drawFlags | 0x1);
				setTarget(lastDiscard, 0, MahjongTable.turnSeat, seat);
				return;
			}
		}
		seat = MahjongTable.turnSeat;
		for (int i = 1; claimsOpen && gameMode != 2 && i < (GameCanvas.twoPlayer ? 2 : 4); i++) {
			seat = GameCanvas.twoPlayer ? (seat + 1) % 2 : (seat + 3) & 3;
			if (seat == 1 || !isLegal(seat))
				continue;
			// 0x30 allows a chow: two players, or the seat right after the discarder.
			slots[seat].spare = EncoderState.pickDiscard(slots[seat], lastDiscard,
					0x1 | (GameCanvas.twoPlayer ? 0x30 : (seat - MahjongTable.turnSeat & 3) << 4));
			if (EncoderState.pendingOp > 0) {
				setTarget(lastDiscard, EncoderState.pendingOp, MahjongTable.turnSeat, seat);
				return;
			}
		}
		selectSlot(GameCanvas.twoPlayer ? (MahjongTable.turnSeat + 1) % 2 : (MahjongTable.turnSeat + 3) & 3);
	}

	/**
	 * Keys of the chow choice (36): left and right step GameCanvas.selection over the run starts in
	 * chowRuns and mark the run with setCursor; confirm records that run, -7 goes back to the bar.
	 */
	public final void handleChowKeys() {
		switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
		case -3:
		case 52:
		case 102:
			do {
				GameCanvas.selection = DisplayHost.indexBefore(GameCanvas.selection, 8, true);
			} while ((chowRuns & 1 << GameCanvas.selection) == 0);
			setCursor(GameCanvas.selection);
			break;
		case -4:
		case 54:
		case 104:
			do {
				GameCanvas.selection = DisplayHost.indexAfter(GameCanvas.selection, 8, true);
			} while ((chowRuns & 1 << GameCanvas.selection) == 0);
			setCursor(GameCanvas.selection);
			break;
		case -5:
		case 50:
		case 53:
		case 103:
		case 116:
			applyMove(playerSeat, (lastDiscard & 0xF0) | GameCanvas.selection, 1);
			break;
		case -7:
			GameCanvas.requestState(34);
			break;
		default:
			break;
		}
	}

	public final void drawChow(Graphics g) {
		paintChoice(g, "切换吃法");
	}

	public final void tickChow() {
		tickActions();
	}

	/**
	 * Keys of the kong tile choice (37): left and right step GameCanvas.selection over the tile codes
	 * set in cardMask and mark them with setCardCursor; confirm declares that kong, -7 goes back.
	 */
	public final void handleCardKeys() {
		switch (GameCanvas.keyAsIs(DisplayHost.keyCode)) {
		case -3:
		case 52:
		case 102:
			do {
				GameCanvas.selection = DisplayHost.indexBefore(GameCanvas.selection, 48, true);
			} while ((cardMask & 1L << GameCanvas.selection) == 0L);
			setCardCursor(GameCanvas.selection);
			break;
		case -4:
		case 54:
		case 104:
			do {
				GameCanvas.selection = DisplayHost.indexAfter(GameCanvas.selection, 48, true);
			} while ((cardMask & 1L << GameCanvas.selection) == 0L);
			setCardCursor(GameCanvas.selection);
			break;
		case -5:
		case 50:
		case 53:
		case 103:
		case 116:
			applyMove(playerSeat, GameCanvas.selection, 4);
			break;
		case -7:
			GameCanvas.requestState(34);
			break;
		default:
			break;
		}
	}

	public final void drawCardChoice(Graphics g) {
		paintChoice(g, "切换杠牌");
	}

	public final void tickCardChoice() {
		tickActions();
	}

	/**
	 * The table under the prompt panel of states 36 and 37, laid out like paintSwapPrompt; the
	 * panel tile is cached on entering the state.
	 */
	private void paintChoice(Graphics g, String msg) {
		drawTable2(g);
		drawPanel(0, (240 - msg.length() * 19) / 2, 132, msg.length() * 19, 56, 5, 0xFFFFFF);
		drawPulseA((240 - msg.length() * 19) / 2 - 40, 151);
		drawPulseB((240 + msg.length() * 19) / 2 + 12, 151);
		drawText(msg, 120, 141, 17, 0xFFFFFF);
		String msgr = "|右软键|取消";
		drawColoredText(msgr, (240 - DisplayHost.font.stringWidth(msgr)) / 2, 161, "|", 0xFFFFFF, 0x73F054, 20);
	}

	/**
	 * Exhaustive draw (38): drawTable2 shows every hand, and the banner drops in over ten frames.
	 */
	public final void drawExhausted(Graphics g) {
		drawTable2(g);
		drawOutlinedText("流局", 120, roundFrame < 10 ? roundFrame * 15 : 150, 17, 0xFFFFFF, 0);
	}

	/**
	 * The drawn hand is already counted (38's entry), so after 30 frames the next hand starts as
	 * 44's 继续 starts it: in a Bluetooth game the host deals again once the peer is ready (its op
	 * 16), and the joining side waits for that deal (op 12).
	 */
	public final void updateExhausted() {
		tickActions();
		roundFrame++;
		if (roundFrame <= 30 || gameMode == 2 && (GameCanvas.linkRole != 1 || !menuOpen))
			return;
		if (gameMode == 2)
			dealAgain();
		else
			GameCanvas.requestState(81);
	}

	/** The host of a Bluetooth game deals the next hand and sends it to the peer (op 12). */
	private void dealAgain() {
		initBoard();
		finished = true;
		active3=true;
		game.sendMessage(12);
		GameCanvas.clearBusyFlag();
		GameCanvas.requestState(81);
	}

	/**
	 * State 39: the table dimmed by the tile cached on entry, and the call's word over the seat that
	 * takes the tile. The words sit at do frame 2 * action-bar icon (chow 0, pung 2, kong 4, win 8),
	 * as the ready word of state 10 is frame 6.
	 */
	public final void drawBoard(Graphics g) {
		drawTable2(g);
		drawTiles(0, 0, 0, 240, 320);
		if (!actionShown) {
			callWordImage = GameCanvas.hudImages.load(callKind > 2 ? 8 : callKind << 1);
			actionShown = true;
		}
		// In two-player mode seat 0 sits at the top, in row 3.
		int seat = GameCanvas.twoPlayer && takingSeat == 0 ? 3 : takingSeat;
		g.drawImage(callWordImage, shadowPoints[seat][0], shadowPoints[seat][1], 3);
	}

	/**
	 * After 16 frames (GameCanvas.selection) the call takes effect: a win (discardCount set) goes
	 * to 43, a kong draws the replacement tile through selectSlot, and after a chow or pung the
	 * taker discards without drawing: seat 1 (and the peer) in state 32, a computer seat at once
	 * with the spare its pickDiscard call chose.
	 */
	public final void finishMove() {
		tickActions();
		if (++GameCanvas.selection < 16)
			return;
		if (MahjongTable.discardCount != -1) {
			GameCanvas.requestState(43);
		} else if (callKind == 2) {
			selectSlot(takingSeat);
		} else {
			MahjongTable.turnSeat = takingSeat;
			MahjongTable.newTile = -1;
			if (takingSeat == 1 || gameMode == 2)
				GameCanvas.requestState(32);
			else
				setPendingValue(slots[takingSeat].spare);
		}
	}

	/**
	 * Picks the discard the swap (89) takes back: a random untaken discard of seat 1 (event 11 is
	 * rolled only when one exists). swapNewest tells drawPick it is seat 1's newest discard, the
	 * one shownDiscards[1] shows.
	 */
	public final void pickRandomCard() {
		int count = 0;
		for (int i = 0; i < MahjongTable.seat; i++)
			if ((MahjongTable.deckAux[i] & 0xF) == 1 && !taken[i])
				count++;
		count = DisplayHost.randomNumber(0, count - 1);
		swapNewest = true;
		for (chosen = MahjongTable.seat - 1; ; chosen--) {
			if ((MahjongTable.deckAux[chosen] & 0xF) == 1) {
				if (!taken[chosen] && count-- == 0)
					break;
				swapNewest = false;
			}
		}
	}

	/**
	 * The swap was cancelled (88): the swap icon leaves the pointer spot paintSwapPrompt kept,
	 * 20 px up a frame.
	 */
	public final void drawBounce(Graphics g) {
		drawTable2(g);
		g.drawImage(GameCanvas.solBank.load(5), flyX, flyY - bounce * 20, 3);
	}

	public final void updateBounce() {
		tickActions();
		bounce++;
		if (bounce > 10)
			GameCanvas.requestState(32);
	}

	/**
	 * Switch view (90): the table with the checkered wipe; drawTable keeps the board halves while
	 * the state is 90.
	 */
	public final void drawSwing(Graphics g) {
		drawTable2(g);
		drawCheckerWipe(switchWipe * 15);
	}

	/**
	 * As updateWinBoard's complete phase: switchWipe falls from 20 while rolled is false; below -5 the
	 * layout flips and is saved, and switchWipe climbs again; past 20 the turn loop (32) resumes.
	 */
	public final void updateSwing() {
		tickActions();
		if (rolled)
			switchWipe++;
		else
			switchWipe--;
		if (switchWipe < -5) {
			GameCanvas.alternateView = !GameCanvas.alternateView;
			rolled = !rolled;
			saveProgress();
		}
		if (switchWipe > 20)
			GameCanvas.requestState(32);
	}

	/**
	 * Draws the head of the character in the given seat at that seat's anchor, as drawHeldDiscard does
	 * for the seat in turn.
	 */
	private void slotImage(int seat) {
		int me = GameCanvas.twoPlayer && seat == 0 ? 3 : seat;
		DisplayHost.graphics.drawImage(GameCanvas.hdBank.load(0 + seatCharacters[seat]), anchorPositions[me][0], anchorPositions[me][1], 3);
	}
}
