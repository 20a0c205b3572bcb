/*
 * Holds the state for one battle and menu screen in a long list of instance fields plus statics
 * that every instance shares. The constructor fills fixed coordinate tables, menu and name string
 * arrays and animation tables, stores the given context in the static game field, and opens two
 * record stores only the first time any instance is built. commitSelection moves a pending choice
 * into the shared static selected field. paint draws a character-selection page chosen by
 * charIndex, with lock overlays driven by the bits of unlockedMask. Before paint runs, the caller
 * must assign labels2, and cardIds when callTile is 0, because the constructor leaves both unset.
 */
package game;

import java.util.Calendar;
import java.util.Vector;

import app.host.SpriteSheet;
import app.engine.store.RecordStore;
import app.data.EncoderState;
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
    /**
     * Static and overwritten by each constructor call, so it always refers to the context of the
     * most recently built view.
     */
    public static GameContext game;
    public boolean myTurn;
    public int combo;
    public int cursorY;
    public static String[] labels2;
    /**
     * Shared across instances and created lazily in the constructor, so later instances reuse the
     * stores the first one opened.
     */
    private static RecordStore fieldData;
    private static RecordStore editStore;
    public static boolean[] taken = new boolean[136];
    public EncoderState[] slots;
    private int[] actionKinds;
    private int[] handTarget;
    /**
     * The constructor never assigns this array. paint scans it when callTile is 0, so it must be
     * set before such a paint.
     */
    private int[] cardIds;
    private int[] actionFrames;
    private int[] actionTicks;
    private int[] slotHp;
    private int[] actionLimits;
    public static EncoderState activeEncoder;
    public static int selectedIndex = 0;
    int cursor2;
    /**
     * Four {x, y} pairs; the other static point tables below (rightPoints, meldSlots,
     * anchorPositions and so on) share this four-entry shape.
     */
    private static int[][] leftPoints = {{201, 166}, {106, 239}, {19, 166}, {106, 108}};
    private static int[][] rightPoints = {{235, 142}, {106, 315}, {0, 142}, {106, 0}};
    private boolean ready;
    private int[][] menuPoints;
    private int[] menuSizes;
    private byte[] menuFrames;
    private int[][] petPoints;
    int callTile;
    int charIndex;
    int cropStep;
    boolean stateFlag;
    private int blinkTimer;
    private String[] menuItems;
    private int menuCount;
    private String[] menuItemsWithStats;
    private String[] menuItems2;
    private int menuItemCount;
    private int secondaryCount;
    private int resultA;
    private int resultB;
    private static int[] attackBonus = new int[3];
    private static int[] defenseBonus = new int[3];
    private static int[] speedBonus = new int[3];
    private static int[] hpBonus = new int[3];
    private static int[] mpBonus = new int[3];
    private static int[] bestScores = new int[3];
    private static int bonusSeed;
    boolean ready3;
    private int fadeLevel;
    private int blinkStep;
    int alpha;
    private static int[] levelColors = {16432128, 16411136, 16402176, 16384000};
    int brightness;
    private int helpFrame;
    private int optionCursor;
    private boolean locked;
    static int frameCounter;
    private int pressCount;
    private boolean dragging;
    private boolean focusLost;
    private int animTick;
    int phase;
    private int[] tickColors;
    public static int fadeCount = 0;
    Image buttonImage;
    private boolean aboutReady;
    private boolean aboutDone;
    private int cursorStep;
    private int infoY;
    private int infoWidth;
    private int infoHeight;
    private int infoPad;
    private boolean hidden;
    private boolean introSwayDown;
    public static Image[] cardImages = new Image[3];
    private int[] delayTable;
    private int[] columnStarts;
    int layoutRow;
    private int cursorSlot;
    private int dragStart;
    private int dragEnd;
    private int anchorX;
    private int anchorY;
    int animTimer;
    boolean detailMode;
    boolean scrolling;
    boolean busy;
    int level;
    private int pageIndex;
    private int chunkIndex;
    private int messageCode;
    private int charOffset;
    private byte[] pageLengths;
    private String pageText;
    private SpriteSheet cursorSprite;
    private String[] logLines;
    private String currentLine;
    private int dialogY;
    boolean cartShown;
    int cartFrame;
    private int[][] positions;
    private boolean autoPlay;
    private boolean confirmed;
    private int animStart;
    private int animEnd;
    public static byte gameMode;
    public int currentScene;
    public Image background;
    public Image backgroundB;
    private String[] locationNames;
    private String[] characterNames;
    final String[] descriptions;
    private int[][] iconPositions;
    private int[][] buttonPositions;
    private int[][] crowdPoints;
    private int animTick2;
    private int boxTop;
    boolean blinkOn;
    int blinkPhase;
    private int discardCount;
    private int unlockedMask;
    private boolean cursorActive;
    public boolean ended;
    private boolean allowEscape;
    int blinkTick;
    boolean complete;
    boolean active;
    public long cardMask;
    public int flags;
    public int resultCode;
    private int pickedCard;
    public static long keyDeadline = -1L;
    public boolean finished;
    public boolean askHelp;
    public static boolean dirty;
    private int[] diceFaces;
    int animStep;
    private int actionCount;
    public int roundIndex;
    public int resultIndex;
    private int blinkStep2;
    private int blinkCounter;
    Image blinkImage;
    private static int idleTicks = 0;
    private String bannerText;
    static boolean gameOver;
    boolean claimed;
    int flashColor;
    int animStep2;
    int attemptCount;
    public static boolean autoSave;
    int animFrame;
    static boolean confirmQuit;
    private boolean loadedAssets;
    private int blinkTick2;
    private int[] levelRequirements;
    int focusSlot;
    boolean active4;
    private boolean confirming;
    public static boolean pauseRequested;
    private int barX;
    private int barY;
    public static int animPhase = 0;
    private int gridCols;
    private int gridRows;
    private boolean interactive;
    private byte lastMove;
    private static int[][] meldSlots = {{164, 144}, {110, 175}, {62, 144}, {110, 122}};
    private static int[][] alternatePositions = {{164, 120}, {100, 208}, {32, 120}, {100, 47}};
    int cursorX;
    private int duration;
    private boolean hasBonus;
    private static int[][] anchorPositions = {{180, 116}, {100, 170}, {17, 116}, {100, 82}};
    private static int[][] cellPositions = {{155, 118}, {80, 188}, {40, 118}, {80, 49}};
    private byte[] concealedTiles;
    byte anim;
    public boolean finished2;
    private int glowFrame;
    public int focusPos;
    public int flagBits;
    public int hits;
    public int rewardD;
    public int menuMode;
    Image arrowImage;
    private int animTicks;
    int roundFrame;
    int rollsTaken;
    boolean rolled;
    int bounce;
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
    int goalX;
    int goalY;
    int goalDirection;
    boolean arrived;
    private int bonusMultiplier;
    int dayNumber;
    private String playerName;
    private String lastMenuKey;
    private boolean dropDone;
    int coinsEarned;
    int coinsSpent;
    int coinBalance;
    boolean autoDone;
    Image backgroundImage;
    int mapWidth;
    int animationStep;
    boolean active2;
    public int[] cardValues;
    public int cardCount;
    public int cursor;
    public byte lastAction;
    private int lastInput;
    public boolean active3;
    static boolean bossFight;
    private int[][] cardPosA;
    private int[][] bagPoints;
    private int[][] cardPosC;
    private int[][] cardSlots;
    private int fallLimit;
    private int lastGroup;
    public static byte difficulty;
    private static int[][] shadowPoints = {{207, 117}, {110, 206}, {33, 117}, {120, 70}};
    public static int selectedMask = 0;
    boolean musicEnabled;
    private long[] bits;
    private byte[] flags2;
    private static byte[] blockedSlots;
    private static byte[] mapData;
    private static boolean[] enabled;
    private static byte eventType;
    private static int[][] normalPos = {{218, 135}, new int[0], {18, 135}, {119, 96}};
    private static int[][] dimPos = {{218, 90}, new int[0], {22, 90}, {120, 40}};
    private static int combos;
    private static boolean introDone;
    static boolean bgmOn;
    private static byte playerDir;
    private static int lastCommand;
    private static int delayTicks = 10;
    private static int roll;
    public static byte defaultStatIndex = 0;
    private static int[] angles;
    private int[] angles2;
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
    private static int pulseA;
    private static int pulseB;
    private static int pulseC;
    private static int pulseD;
    public Image[] images;
    private int digits;
    private int progressY;
    public boolean checked;
    int anim2;
    boolean advancing;
    int maxValue;
    public int bottomY;
    public int menuIndex;
    boolean confirmDialogOpen;
    int hintIndex;
    boolean blinking;
    int retries;
    int bonusCount;
    private String friendName;
    private String myName;
    private String footerText;
    String[] labels;
    int indicatorY;
    private int frameTick;
    private int padLeft;
    private int lastKey;
    private int padTop;
    private char currentChar;
    private String tempResult;
    private int focusIndex;
    public String deviceName;
    public String caption;
    public int lastClicked;
    public String accountType;
    public String accountVersion;
    public int imageIndex;
    static int globalCounter;
    private int bufferSize;
    boolean connected;
    boolean hasMessage;
    public boolean menuOpen;
    public boolean hosting;
    private int animOffset;
    private Vector itemList;

    /**
     * Fills the per-instance tables, records the context in the static game field and opens the
     * shared stores if they are absent. It performs no drawing and reads no input.
     */
    public BattleView(GameContext game) {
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
        this.delayTable = new int[]{168, 158, 108, 88, 64, 48, 32, 24, 16, 12, 8, 6, 4, 2, 1};
        // Sixteen increasing start offsets, beginning 0, 1, 2, 3 and then widening gaps up to 83.
        this.columnStarts = new int[]{0, 1, 2, 3, 10, 16, 18, 21, 30, 36, 41, 50, 57, 61, 71, 83};
        this.anchorY = 0;
        this.pageIndex = 0;
        this.charOffset = 0;
        this.pageLengths = null;
        this.pageText = null;
        this.logLines = new String[0];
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
        this.crowdPoints = new int[][]{new int[]{104, 131}, new int[]{117, 122}, new int[]{129, 133}};
        this.unlockedMask = 0;
        this.diceFaces = new int[]{208, 209, 210, 211, 212, 213};
        this.roundIndex = 0;
        this.blinkStep2 = 6;
        this.blinkImage = null;
        // Indexed by charIndex 0 to 9. paint multiplies the entry by four with a left shift before
        // formatting it; for charIndex 0 that is 50 << 2 = 200.
        this.levelRequirements = new int[]{50, 40, 35, 24, 21, 12, 11, 5, 4, 83};
        this.focusSlot = -1;
        this.active4 = true;
        this.confirming = false;
        this.interactive = false;
        // Device-dependent build switch
        this.duration = "Nokia".equals("Samsung") ? 6 : 18;
        this.concealedTiles = new byte[4];
        this.lastMenuKey = null;
        this.mapWidth = 30;
        this.cardValues = new int[20];
        this.cardCount = 0;
        this.cardPosA = new int[][]{new int[]{80, 160}, new int[]{70, 160}, new int[]{50, 160}, new int[]{70, 160}, new int[]{55, 160}, new int[]{75, 130}, new int[]{55, 160}, new int[]{80, 155}, new int[]{70, 162}, new int[]{20, 150}};
        final int[][] pathA = {new int[]{48, 173}, new int[]{80, 69}, new int[]{165, 81}, new int[]{208, 139}, new int[]{120, -50}};
        final int[][] pathB = {new int[]{138, 242}, new int[]{190, 127}, new int[]{490, 155}, new int[]{566, 256}, new int[]{120, -50}};
        final int[][] pathC = {new int[]{8, 110}, new int[]{45, 28}, new int[]{91, 14}, new int[]{139, 118}};
        final int[][] pathD = {new int[]{93, 185}, new int[]{161, 73}, new int[]{436, 66}, new int[]{497, 198}};
        final int[] originA = {150, 174};
        final int[] originB = {342, 144};
        this.bagPoints = new int[][]{new int[]{-10, 190}, new int[]{-15, 190}, new int[]{-40, 190}, new int[]{-30, 190}, new int[]{-35, 190}, new int[]{-15, 160}, new int[]{-38, 200}, new int[]{-30, 190}, new int[]{-30, 190}, new int[]{-68, 178}};
        this.cardPosC = new int[][]{new int[]{173, 190}, new int[]{170, 190}, new int[]{148, 190}, new int[]{160, 190}, new int[]{155, 190}, new int[]{170, 160}, new int[]{160, 200}, new int[]{190, 190}, new int[]{172, 190}, new int[]{166, 178}};
        this.fallLimit = 150;
        this.lastGroup = -1;
        this.musicEnabled = true;
        this.bits = new long[4];
        this.flags2 = new byte[14];
        this.ready2 = true;
        this.blinkTimer2 = 0;
        this.dirtyCache = false;
        this.pendingTurns = 0;
        this.maxValue = 120;
        this.padLeft = 0;
        this.lastKey = 268435455;
        this.padTop = 0;
        this.currentChar = '\0';
        this.deviceName = null;
        this.accountType = "player";
        this.accountVersion = "1";
        this.itemList = new Vector();
        // A static write: the context becomes visible to every instance, not just this one.
        BattleView.game = game;
        Calendar.getInstance();
        // Each store is created only when its static field is still null, so repeated construction
        // never replaces an open store.
        if (BattleView.fieldData == null) {
            BattleView.fieldData = new RecordStore("rd", 260);
        }
        if (BattleView.editStore == null) {
            BattleView.editStore = new RecordStore("ed", 57);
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
        g.drawImage(GameContext.assets.getTile(30 + this.menuSizes[5] - 1, this.menuFrames[(5 + this.charIndex) % 11]), this.menuPoints[5][0], this.menuPoints[5][1], 3);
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
                g.drawImage(GameContext.assets.getFrame(26), this.menuPoints[5][0] - GameContext.assets.sheet.getWidth() + GameContext.assets.sheet.getWidth() * x, this.menuPoints[5][1], 3);
            }
        }
        else if (this.charIndex == 10) {
            // blinkTimer / 3 % 3 advances once every 3 ticks and cycles 0, 1, 2. It selects both
            // frame 34, 35 or 36 and the matching petPoints entry; for example, blinkTimer 7 gives
            // 2, which is frame 36 at (86, 169). Anchor 33 is HCENTER | BOTTOM.
            g.drawImage(GameContext.assets.getFrame(34 + this.blinkTimer / 3 % 3), this.petPoints[this.blinkTimer / 3 % 3][0], this.petPoints[this.blinkTimer / 3 % 3][1], 33);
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
            drawOutlinedText("\u64c5\u957f\uff1a" + GameContext.stats.format(this.levelRequirements[this.charIndex] << 2), 125, 120, 20, 16777215, 16711680);
            for (int x = 0; x < labels2.length; ++x) {
                drawOutlinedText(labels2[x], 125, 120 + 19 * (1 + x), 20, 16777215, 16711680);
            }
        }
        // Draws the marker at (55, 160) once, on the first entry of cardIds other than index 1
        // that equals charIndex. The break stops duplicate matches from drawing it again.
        if (this.callTile == 0) {
            for (int i = 0; i < this.cardIds.length; ++i) {
                if (i != 1) {
                    if (this.cardIds[i] == this.charIndex) {
                        g.drawImage(GameContext.assets.getFrame(0), 55, 160, 20);
                        break;
                    }
                }
            }
        } else {
            // Crops frame 0 to a width of one third of the sheet width times cropStep. For
            // example, a sheet 90 wide with cropStep 2 shows 60 pixels, at full sheet height.
            GameContext.drawCropped(GameContext.assets.getFrame(0), 55, 160, 0, 0, GameContext.assets.sheet.getWidth() / 3 * this.cropStep, GameContext.assets.sheet.getHeight());
        }
        // The banners are drawn last, so they sit above everything else painted in this method.
        drawTopBanner((String) null);
        drawBottomBanner((String) null);
    }
}
