/*
 * Runs the game's screens as numbered states and links two devices over a comma-separated text
 * protocol. Any code calls requestState to queue a state. applyPendingState then releases what the
 * old state held, runs actions tied to the new state, prepares it when it really changed and asks
 * GameScreen for its load screen. render, called each frame, draws the activation and exit screens
 * (120–124), sends and parses link messages, then calls the BattleView methods paired with the
 * current state. Most fields are static and shared with BattleView and GameScreen, and runLoadStep
 * must create battle before any state that uses it is entered.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import app.host.DisplayHost;
import app.host.OrderClient;
import app.host.SoundPlayer;
import app.host.SpriteBank;
import app.host.SpriteSheet;
import app.host.ImageDecoder;
import app.host.ImageScaler;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.data.MahjongTable;

public class GameCanvas implements MessageSink {
	private GameScreen gameScreen;
	/**
	 * Number of the screen being shown. It only changes inside applyPendingState, so a
	 * requestState made during a frame takes effect on a later call.
	 */
	public static int currentState;
	/**
	 * -1 means no transition is queued. requestState overwrites it, so only the last request
	 * before applyPendingState runs is honoured.
	 */
	private static int pendingState;
	static int previousState;
	public static int scrollX;
	public static int scrollY;
	public static int selection;
	/**
	 * Lines for the overlay panel, set by setPendingText. drawPendingText needs them non-null, and
	 * slidePanel sets them back to null once the panel has fully closed.
	 */
	private static String[] pendingLines;
	/**
	 * Wrapped help or about text, built on entering state 4 or 8 and kept until one of those
	 * states is left.
	 */
	public static String[] pages;
	private DisplayHost host;
	private static BattleView battle;
	public static SpriteSheet fanTable;
	private static SpriteSheet aboutText;
	private static SpriteSheet helpText;
	public static SpriteBank textBank;
	public static SpriteBank plyBank;
	public static SpriteBank skinImages;
	private static SpriteBank fanBank;
	public static SpriteBank bakBank;
	public static SpriteBank hudImages;
	public static SpriteBank hdBank;
	public static SpriteBank tblBank;
	public static SpriteBank solBank;
	private static SpriteBank d2Bank;
	public static SpriteBank scenery;
	public static SpriteBank menuSprites;
	public static SpriteBank rpBank;
	public static SpriteBank btBank;
	private static boolean transitionSkip;
	public static ImageDecoder[] decoders;
	public static final int firstLoadDecoder;
	/**
	 * Scratch list for splitText. It is created when null and set back to null before splitText
	 * returns, so each call starts with a fresh one.
	 */
	private static Vector wrapBuffer;
	/**
	 * Overlay panel phase: 0 opening, 2 fully open, 1 closing. slidePanel advances it, and
	 * isDialogConfirmed moves it from 2 to 1.
	 */
	private static byte menuState;
	private static int menuTick;
	/**
	 * Distance the panel edges have moved away from menuAnchor. scrollMenu draws the panel
	 * (menuOffset + 2) * 2 pixels tall, centred on menuAnchor.
	 */
	private static int menuOffset;
	/**
	 * Selected panel row, 0 or 1. Closing with key -7 sets -1, which counts as neither row in
	 * slidePanel's follow-up actions.
	 */
	public static int menuChoice;
	private static int menuAnchor;
	/**
	 * Set on the first scrollMenu call of a showing so that panel tile 2 is cached once. It is
	 * cleared when the panel has closed.
	 */
	private static boolean menuShown;
	private static int menuStep;
	public static boolean twoPlayer;
	public static boolean playing;
	public static boolean soundOn;
	public static boolean luckEnabled;
	public static boolean alternateView;
	public static int avatarIndex;
	public static int volume;
	public static boolean menuActive;
	public static int tries;
	public static Dialog dialog;
	/**
	 * 0 before a link is started, 1 on the hosting side and 2 on the joining side, as set on
	 * entering state 79.
	 */
	public static int linkRole;
	/**
	 * Gates the chunked send. It is set when a chunked message is queued and again by each op 21
	 * acknowledgement, and cleared after each chunk goes out.
	 */
	static boolean clearToSend;
	public int lastOp;
	public int lastMsgType;
	/**
	 * True while the chunks of an incoming op 12, 14 or 15 are being joined in msgBuffer.
	 * chunkCount counts them up to five.
	 */
	static boolean collecting;
	static int chunkCount;
	/**
	 * Set when msgBuffer holds a whole message. render parses it on its next frame and clears the
	 * flag before parsing.
	 */
	public static boolean msgReady;
	private static String msgBuffer;
	/**
	 * Copy of an op 14 message that arrived outside state 32. It is put back into msgBuffer after
	 * another message has been handled.
	 */
	private static String pausedBuffer;
	/**
	 * The five pieces of the outgoing long message. chunkIndex says which one render sends next.
	 */
	private static String[] msgChunks;
	static boolean chunksReady;
	static int chunkIndex;
	private String hintText;
	private OrderClient orderClient = new OrderClient(this);
	private Image logoImage;
	private Image lastImage;
	/**
	 * Layout from computeLines: element 0 is the line count and elements 1.. are the character
	 * counts of each line. drawWrapped must be given the same text this was computed from.
	 */
	private byte[] lineLengths;
	/**
	 * Frame counter from 0 to 29 that animates the dots on the waiting screen of state 121.
	 */
	private int spinner;
	/**
	 * Vertical offset of the long text in state 122. It ranges from 270 - lines * 18 up to 0.
	 */
	private int textScroll;
	/**
	 * Set when the final screen leads to state 125, and cleared on entering state 2.
	 */
	public boolean exiting;
	private boolean launching;

	static {
		pendingState = -1;
		previousState = -1;
		pendingLines = null;
		pages = null;
		transitionSkip = true;
		decoders = new ImageDecoder[]{
			new ImageDecoder(new int[] { 4346969, 6847876, 10597563, 16627968 },
				new int[] { 5140777, 7908671, 16627968, 11588745 }),
			new ImageDecoder(new int[] { 7926271 }, new int[] { 6352639 }),
			new ImageDecoder(new int[] { 7926271 }, new int[] { 4839419 }),
			new ImageDecoder(new int[] { 7926271 }, new int[] { 3329016 }),
			new ImageDecoder(new int[] { 7926271 }, new int[] { 1752822 }),
			new ImageDecoder(
				new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 },
				new int[] { 16771313, 13518462, 16700133, 16087469, 16494543, 16214440, 13984145 }),
			new ImageDecoder(
				new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 },
				new int[] { 14680060, 48258, 12451312, 5501637, 9109473, 1834679, 770978 }),
			new ImageDecoder(
				new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 },
				new int[] { 16777183, 12358912, 16578237, 16176452, 16574588, 16698907, 13214222 }),
			new ImageDecoder(
				new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 },
				new int[] { 14680036, 769024, 11665333, 5239625, 9109386, 2752027, 2345240 }),
			new ImageDecoder(
				new int[] { 15005695, 29106, 11397372, 4505839, 8248060, 637686, 4630734 },
				new int[] { 14677759, 44476, 11661567, 2410714, 7070196, 1830398, 1095879 }),
			new ImageDecoder(16777215),
			new ImageDecoder(new int[] { 10928963 }, new int[] { 4432835 }),
			new ImageDecoder(new int[] { 10928963 }, new int[] { 12805699 }),
			new ImageDecoder(new int[] { 10928963 }, new int[] { 11289539 }),
			new ImageDecoder(
				new int[] {
					16711652, 13744228, 15200666, 15597281, 15656650, 15656650, 14679551, 16711679
				},
				new int[] {
					16514739, 10705670, 14739502, 11533055, 10530919, 15122559, 11533055, 16777215
				}),
			new ImageDecoder(
				new int[] { 16711680, 16744062, 16495484, 16700338 },
				new int[] { 5832959, 16740582, 14521586, 15577854 }),
			new ImageDecoder(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }),
			new ImageDecoder(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }),
			new ImageDecoder(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }),
			new ImageDecoder(new int[] { 10812, 4892 }, new int[] { 10812, 4892 })
		};
		// The table above holds twenty decoders, so this is 16 and indexes the first of the last
		// four.
		firstLoadDecoder = decoders.length - 4;
		wrapBuffer = null;
		twoPlayer = true;
		playing = false;
		soundOn = true;
		luckEnabled = true;
		volume = 0;
		menuActive = false;
		tries = 0;
		dialog = null;
		linkRole = 0;
		msgReady = false;
		// Exactly the five slots that sendMessage fills for a chunked message.
		msgChunks = new String[5];
		DisplayHost.font.stringWidth("\u6b63");
	}

	/**
	 * Breaks text greedily into lines no wider than 230 pixels. Each line starts at six
	 * characters, even if those six alone are wider, and grows one character at a time until
	 * adding the next one would pass 230 px. The last line holds whatever remains. The result is
	 * {count, len1, len2, ...}. For example, a 20-character text in which every 7 characters are
	 * too wide gives {4, 6, 6, 6, 2}. length / 6 + 2 slots suffice because every line but the last
	 * has at least six characters.
	 */
	private static byte[] computeLines(String text, int maxWidth, int unused) {
		int length = text.length();
		int span = 6;
		int start = 0;
		int count = 0;
		byte[] lengths = new byte[length / 6 + 2];
		while (length > start + span) {
			if (DisplayHost.font.substringWidth(text, start, span + 1) > 230) {
				count++;
				lengths[count] = (byte)span;
				start += span;
				span = 6;
			} else {
				span++;
			}
		}
		count++;
		lengths[count] = (byte)(length - start);
		lengths[0] = (byte)count;
		return lengths;
	}

	/**
	 * currentState starts at -1, so the first requested state always differs from it and gets its
	 * entry preparation. The number 12 in hintText is appended as its decimal digits.
	 */
	public GameCanvas(DisplayHost display) {
		hintText = "\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c" +
			"\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528" +
			12 + "\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c" +
			"\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01";
		spinner = 0;
		textScroll = 0;
		host = display;
		currentState = -1;
		gameScreen = new GameScreen(this);
	}

	/**
	 * Runs one loading step chosen by state / 10. Steps 0–9 create the view, every sprite bank,
	 * the text sheets and the tile data. Steps 20–29 stop sound, steps 30–39 load stats, and other
	 * steps do nothing. IOExceptions from the banks propagate to the caller, except inside the
	 * guarded text block. battle is created here, so this step must run before a state that uses
	 * it.
	 */
	public final void runLoadStep(int state) throws IOException {
		switch (state / 10) {
			case 0:
				battle = new BattleView(this);
				battle.commitSelection();
				SpriteBank.shared = new SpriteBank("rp", 298, 178);
				SpriteBank.shared.closeStream();
				ImageScaler.reset();
				ImageScaler.init();
				plyBank = new SpriteBank("ply", 7, 7);
				skinImages = new SpriteBank("mj", 31, 31);
				bakBank = new SpriteBank("bak", 10, 1);
				hudImages = new SpriteBank("do", 38, 38);
				hdBank = new SpriteBank("hd", 10, 4);
				tblBank = new SpriteBank("tbl", 1, 1);
				solBank = new SpriteBank("sol", 10, 10);
				d2Bank = new SpriteBank("d2", 1, 1);
				menuSprites = new SpriteBank("ttl", 43, 43);
				btBank = new SpriteBank("bt", 12, 12);
				textBank = new SpriteBank("txt", 0, 0);
				// Failures while reading the text sheets and font are swallowed. Any sheet that
				// failed stays null, so later uses of fanTable, aboutText and helpText must tolerate that.
				try {
					// All four reads come from textBank by index, so its stream stays open until
					// they are done. It is closed below even when one of them failed.
					fanTable = new SpriteSheet(textBank.seekStream(25));
					aboutText = new SpriteSheet(textBank.seekStream(1));
					helpText = new SpriteSheet(textBank.seekStream(26));
					DisplayHost.setFontImage(textBank.seekStream(0));
				} catch (Exception ex) {
				}
				textBank.closeStream();
				fanBank = new SpriteBank("fan", 1, 1);
				// Tile data is read from the first entry of the fan bank before that bank's stream
				// is closed.
				MahjongTable.loadTileData(fanBank.seekStream(0));
				fanBank.closeStream();
				return;
			case 1:
				return;
			case 2:
				DisplayHost.stopSound();
				return;
			case 3:
				battle.loadStats();
				break;
			default:
				break;
		}
	}

	/**
	 * Only replays the music of the current state and does not change state.
	 */
	public static void backToTitle() {
		replayStateMusic();
	}

	/**
	 * Performs a queued transition in three passes. The first releases what the state being left
	 * holds. The second runs actions tied to the entered state, even when it equals the old one.
	 * The third runs only on a real change: it prepares the new state and asks GameScreen for its
	 * load screen. Nothing happens while pendingState is negative. Some branches call requestState
	 * again; pendingState has already been cleared, so that request waits for the next call.
	 */
	public final void applyPendingState() {
		if (pendingState < 0) {
			return;
		}
		// previousState is recorded first so that both passes below can test where the transition
		// came from.
		previousState = currentState;
		currentState = pendingState;
		pendingState = -1;
		if (!transitionSkip) {
			transitionSkip = true;
			return;
		}
		if (battle != null) {
			battle.flashColor = -1;
		}
		// Scroll offsets and the shared frame counter restart with every applied transition,
		// including one into the same state.
		scrollX = 0;
		scrollY = 0;
		BattleView.frameCounter = 0;

		// Release what the state being left no longer needs.
		switch (previousState) {
			case 0:
			case 2:
				BattleView.itemCount = 0;
				battle.phase = 0;
				battle.buttonImage = null;
				menuSprites.clearCache();
				gameScreen.release();
				break;
			case 4:
			case 8:
				// Dropping pages makes the text be wrapped again on the next entry, so moving from
				// 4 to 8 switches from the help sheet to the about sheet.
				pages = null;
				gameScreen.release();
				break;
			case 34:
				battle.banner = null;
				gameScreen.release();
				break;
			case 39:
				battle.callWordImage = null;
				BattleView.actionShown = false;
				hudImages.clearCache();
				gameScreen.release();
				break;
			case 44:
				battle.backgroundImage = null;
				gameScreen.release();
				break;
			case 64:
				battle.background = null;
				gameScreen.release();
				break;
			case 74:
				// States 74 and 75 turn music off on entry, and leaving them turns it back on.
				DisplayHost.setMusicOn(true);
				gameScreen.release();
				break;
			case 75:
				DisplayHost.setMusicOn(true);
				battle.background = null;
				gameScreen.release();
				break;
			case 80:
				SpriteBank.shared.clearCache();
				gameScreen.release();
				break;
			case 86:
				battle.captionTicks = 0;
				battle.captionShown = false;
				BattleView.actionShown = false;
				solBank.clearCache();
				gameScreen.release();
				break;
			case 91:
				// releaseOverlayImage keeps scenery while the new state is 91, 93 or 94.
				releaseOverlayImage();
				// Moving from 91 to 93 or 94 keeps both backgrounds, and entering 91 rebuilds them
				// only when they are null.
				if (currentState != 93 && currentState != 94) {
					battle.backgroundB = null;
					battle.background = null;
				}
				gameScreen.release();
				break;
			case 92:
				BattleView.clearPanelTiles();
				gameScreen.release();
				break;
			case 93:
			case 94:
				releaseOverlayImage();
				gameScreen.release();
				break;
			case 95:
				// Going from 95 to 115 skips every release here, including the screen release, so
				// 95 can be resumed as it was.
				if (currentState != 115) {
					battle.images = null;
					battle.background = null;
					rpBank.clearCache();
					rpBank = null;
					BattleView.labels2 = null;
					gameScreen.release();
				}
				break;
			case 102:
				// Progress is saved each time state 102 is left.
				battle.saveProgress();
				gameScreen.release();
				break;
			case 104:
				// rpBank survives the move from 104 to 95 because entering 95 loads its image 2.
				// Any other exit drops it.
				if (currentState != 95) {
					rpBank.clearCache();
					rpBank = null;
				}
				gameScreen.release();
				break;
			case 108:
				// inviteLines survive a trip to 110, whose panel returns to 108. Entering 108
				// rebuilds them only when they are null.
				if (currentState != 110) {
					battle.inviteLines = null;
				}
				gameScreen.release();
				break;
			case 110:
				DisplayHost.setMusicOn(true);
				gameScreen.release();
				break;
			default:
				gameScreen.release();
				break;
		}

		// These actions run even when the requested state equals the current one, before the
		// change test below.
		switch (currentState) {
			case 2:
				exiting = false;
				lastImage = null;
				// A failed load leaves logoImage null, and the load is tried again on each entry
				// to state 2.
				if (logoImage == null) {
					try {
						logoImage = Image.createImage("/logo/hotG.png");
					} catch (Exception ex) {
					}
				}
				break;
			case 32:
				logoImage = null;
				break;
			case 120:
				// The layout is computed for the order's response text, which render draws with
				// drawWrapped while in state 120.
				lineLengths = computeLines(orderClient.getResponse(), 230, 6);
				break;
			case 121:
				// Each entry rebuilds the parameter list from empty before running the order.
				// spinner restarts so the dots animate from none.
				orderClient.clearParams();
				orderClient.addParam("sender", "202");
				orderClient.addParam("cpId", "YOUR_CP_ID");
				orderClient.addParam("cpServiceId", "YOUR_CP_SERVICE_ID");
				orderClient.addParam("channelId", "YOUR_CHANNEL_ID");
				orderClient.execute();
				spinner = 0;
				break;
			case 122:
				lineLengths = computeLines(hintText, 230, 6);
				break;
			case 123:
				DisplayHost.clearKeys();
				if (lastImage == null) {
					try {
						lastImage = Image.createImage("/logo/last.png");
					} catch (Exception ex) {
					}
				}
				break;
			case 125:
				DisplayHost.clearKeys();
				DisplayHost.setMusicOn(false);
				openHomepage();
				break;
			default:
				break;
		}

		// Requesting the state already shown stops here, so the preparation below and
		// prepareLoadScreen only run on a real change.
		if (previousState == currentState) {
			return;
		}

		// Prepare the state being entered.
		entry:
		switch (currentState) {
			case 0:
				battle.resetTitle();
				DisplayHost.clearKeys();
				// Audio failures are ignored here and throughout this method, so the state still
				// opens without sound.
				try {
					DisplayHost.playAudio(new SoundPlayer("title_score"));
				} catch (Exception ex) {
				}
				break;
			case 2:
				battle.resetMenu();
				// Returning to state 2 from 64, 92 or 101 keeps the music already playing. Any
				// other origin restarts the title track.
				switch (previousState) {
					case 64:
					case 92:
					case 101:
						break;
					default:
						try {
							DisplayHost.playAudio(new SoundPlayer("title_score"));
						} catch (Exception ex) {
						}
						break;
				}
				break;
			case 4:
				battle.brightness = 0;
				// The help sheet's lines are joined into one string and split on '@' at 186 px.
				// This happens once per stay, because leaving 4 or 8 sets pages to null.
				if (pages == null) {
					String text = "";
					for (int i = 0; i < helpText.lineCount; i++) {
						text = text + helpText.lineAt(i);
					}
					pages = splitText(text, '@', 186);
				}
				BattleView.cacheTile(0, 30, 30, 0, 50);
				break;
			case 8:
				BattleView.cacheTile(0, 30, 30, 0, 50);
				battle.brightness = 0;
				if (pages == null) {
					String text = "";
					for (int i = 0; i < aboutText.lineCount; i++) {
						text = text + aboutText.lineAt(i);
					}
					pages = splitText(text, '|', 186);
				}
				break;
			case 10: {
				battle.setAction(MahjongTable.turnSeat, (byte)0);
				battle.animFrame = 0;
				try {
					DisplayHost.playAudio(new SoundPlayer("tip"), false);
				} catch (Exception ex) {
				}
				int count = 0;
				// Counts the first seat entries whose low 4 bits equal turnSeat. When none match,
				// the turnSeat slot is marked waiting.
				for (int i = 0; i < MahjongTable.seat; i++) {
					if ((MahjongTable.deckAux[i] & 15) == MahjongTable.turnSeat) {
						count++;
					}
				}
				if (count == 0) {
					battle.slots[MahjongTable.turnSeat].lastOp = 1;
				}
				break;
			}
			case 11:
				battle.resetIntro();
				break;
			case 33:
				battle.active3 = false;
				selection = -2;
				MahjongTable.handSize = 0;
				break;
			case 34:
				battle.barOpenStep = 0;
				battle.cursor2 = -1;
				battle.banner =
					ImageScaler.createBanner(240, 32, 10016506, 6332152, 60, true);

				// bits 0–2 copy flags; bit 3 is set when the player seat is not ready, focusSlot
				// is below 1 and keyDeadline is positive; bit 4 is set when flags bit 3 is set;
				// bit 5 is always set. For example, flags 5 with neither extra case gives 5 | 32 =
				// 37.
				battle.enabledMask = 0;
				battle.enabledMask |= battle.flags & 7;
				if (!BattleView.playerSeat.ready &&
					battle.focusSlot < 1 && BattleView.keyDeadline > 0L) {
					battle.enabledMask |= 8;
					BattleView.drawnTileShown = true;
				}
				// When flags bit 3 is set, barIcon is forced to 4 and the search below is skipped.
				if ((battle.flags & 8) == 8) {
					battle.enabledMask |= 16;
					BattleView.barIcon = 4;
				} else {
					// Steps barIcon down through 0..4, wrapping, until it lands on a bit set in
					// enabledMask. At least one of bits 0–4 must be set for the loop to end.
					while ((1 << BattleView.barIcon &
						battle.enabledMask) == 0) {
						BattleView.barIcon =
							DisplayHost.indexBefore(BattleView.barIcon, 5, true);
					}
				}
				battle.enabledMask |= 32;
				battle.applyMode(BattleView.barIcon);

				try {
					DisplayHost.playAudio(new SoundPlayer("button"), false);
				} catch (Exception ex) {
				}
				break;
			case 36:
				BattleView.cacheTile(0, "\u5207\u6362\u5403\u6cd5".length() * 19, 20, 0, 50);
				selection = 0;
				// selection is advanced before the first test, so the loop ends only when
				// indexAfter lands on an index whose bit in chowRuns is set.
				do {
					selection = DisplayHost.indexAfter(selection, 8, true);
				} while ((battle.chowRuns & 1 << selection) == 0);
				battle.setCursor(selection);
				break;
			case 37:
				BattleView.cacheTile(0, "\u5207\u6362\u5403\u6cd5".length() * 19, 20, 0, 50);
				selection = 0;
				do {
					// The same search over 48 positions uses the long cardMask. 1L keeps the shift
					// correct for positions above 31.
					selection = DisplayHost.indexAfter(selection, 48, true);
				} while ((battle.cardMask & 1L << selection) == 0L);
				BattleView.setCardCursor(selection);
				break;
			case 38:
				battle.roundFrame = 0;
				try {
					DisplayHost.playAudio(new SoundPlayer("liuju"), false);
				} catch (Exception ex) {
				}
				battle.recordStats();
				// In a linked game the peer gets op 16, which clears its finished flag.
				if (BattleView.gameMode == 2) {
					sendMessage(16);
				}
				break;
			case 39:
				BattleView.cacheTile(0, 30, 30, 0, 50);
				if (battle.takingSeat == 1) {
					BattleView.confirmQuit = true;
				}
				selection = 0;
				// When the taking and giving seats differ, entry seat - 1 of taken is marked, so
				// seat must be at least 1 here.
				if (battle.givingSeat != battle.takingSeat) {
					BattleView.taken[MahjongTable.seat - 1] = true;
					if (battle.takingSeat == 1) {
						BattleView.playerSeat.spare = -1;
					}
				}
				battle.setAction(battle.takingSeat, (byte)0);
				if (battle.takingSeat != battle.givingSeat) {
					battle.setAction(battle.givingSeat, (byte)4);
				}
				if ("Nokia".equals("Samsung")) {
					try {
						DisplayHost.playAudio(new SoundPlayer("tip"), false);
					} catch (Exception ex) {
					}
					break;
				}
				// In a linked game the voice follows the taking seat's avatar: peerIcon for seat 0
				// and the local imageIndex for seat 1. Values below 3 pick the "do_m_" set. For
				// example, callKind 2 with imageIndex 4 on seat 1 plays "do_g_2".
				if (BattleView.gameMode == 2) {
					switch (battle.takingSeat) {
						case 0:
							if (battle.peerIcon < 3) {
								try {
									DisplayHost.playAudio(new SoundPlayer("do_m_" + battle.callKind), false);
								} catch (Exception ex) {
								}
							} else {
								try {
									DisplayHost.playAudio(new SoundPlayer("do_g_" + battle.callKind), false);
								} catch (Exception ex) {
								}
							}
							break;
						case 1:
							if (battle.imageIndex < 3) {
								try {
									DisplayHost.playAudio(new SoundPlayer("do_m_" + battle.callKind), false);
								} catch (Exception ex) {
								}
							} else {
								try {
									DisplayHost.playAudio(new SoundPlayer("do_g_" + battle.callKind), false);
								} catch (Exception ex) {
								}
							}
							break;
						default:
							break;
					}
					break;
				}
				// Outside a link, only seat 1 with fewer than three tries uses the "do_m_" set;
				// every other case uses "do_g_".
				if (battle.takingSeat == 1 && tries < 3) {
					try {
						DisplayHost.playAudio(new SoundPlayer("do_m_" + battle.callKind), false);
					} catch (Exception ex) {
					}
				} else {
					try {
						DisplayHost.playAudio(new SoundPlayer("do_g_" + battle.callKind), false);
					} catch (Exception ex) {
					}
				}
				break;
			case 43:
				BattleView.advanceTurn();
				battle.rolled = false;
				battle.switchWipe = 20;
				battle.complete = false;
				setPendingText("\u6309|5|\u952e\u7ee7\u7eed");
				battle.active = false;
				// In mode 0 a win adds to storyWins only when discardCount is 1.
				if (BattleView.gameMode == 0 && MahjongTable.discardCount == 1) {
					battle.storyWins++;
				}
				battle.slideTick = 0;
				DisplayHost.clearKeys();
				try {
					DisplayHost.playAudio(new SoundPlayer("hu"), false);
				} catch (Exception ex) {
				}
				break;
			case 44:
				BattleView.bossFight = false;
				try {
					DisplayHost.playAudio(new SoundPlayer("title_score"));
				} catch (Exception ex) {
				}
				battle.countValidCards();
				// payoutStep starts at five times coinBalance; a balance of 12 gives 60.
				battle.payoutStep = battle.coinBalance * 5;
				battle.autoDone = false;
				battle.pageSlide = 0;
				battle.busy = false;
				battle.payoutShown = false;
				battle.animationStep = 0;
				battle.cursor = 0;
				BattleView.frameCounter = 0;
				// updateStats must run before the stake calculation below, which multiplies by the
				// handFan it sets.
				updateStats();
				// linkRole 1, the hosting side, reads its own profileStake. The joining side reads
				// caption, which op 10 filled with the peer's profileStake. Both sides therefore
				// multiply by the host's stake.
				if (BattleView.gameMode == 2) {
					if (MahjongTable.discardCount == 1) {
						// The sign follows who won: discardCount 1 adds the value, otherwise it is
						// subtracted. The value is the parsed version or caption times handFan.
						// bottomY accumulates it across rounds, and a non-numeric string throws
						// NumberFormatException here.
						battle.menuIndex =
							Integer.parseInt(linkRole == 1 ?
								battle.profileStake : battle.caption) *
								battle.handFan;
					} else {
						battle.menuIndex =
							-Integer.parseInt(linkRole == 1 ?
								battle.profileStake : battle.caption) *
								battle.handFan;
					}
					battle.bottomY = battle.bottomY + battle.menuIndex;
				}
				battle.recordStats();
				BattleView.cacheTile(0, 30, 30, 16777215, 40);
				BattleView.cacheTile(1, 30, 30, 8758180, 50);
				battle.backgroundImage =
					ImageScaler.createBanner(240, 40, 5879039, 5869311, 60, true);
				break;
			case 46:
				battle.cursorX = 0;
				if (MahjongTable.turnSeat == 1) {
					battle.musicEnabled = true;
				}
				if (tries < 3 && MahjongTable.turnSeat == 1) {
					try {
						DisplayHost.playAudio(new SoundPlayer("out"), false);
					} catch (Exception ex) {
					}
				} else {
					// The high nibble counts groups of 9 and the low nibble counts from 1. For
					// example, discardTile 0x23 gives 2*9 + 3 - 1 = 20, so the sound is "p_20", and 0x01
					// gives "p_00". Values below 10 get a leading zero.
					int tileIndex = (battle.discardTile >> 4) * 9 + (battle.discardTile & 15) - 1;
					try {
						DisplayHost.playAudio(new SoundPlayer("p_" + (tileIndex < 10 ? "0" : "") + tileIndex), false);
					} catch (Exception ex) {
					}
				}
				break;
			case 64:
				if (previousState == 2) {
					battle.checked = true;
				}
				setPendingText("\u5efa\u8bae\u4f7f\u7528\u540c\u578b\u53f7\u624b\u673a\u5bf9\u6218\uff0c\u4e0d\u540c\u578b\u53f7\u624b\u673a\u4e92\u8054\u6709\u53ef\u80fd\u5931\u8d25\uff01");

				// Entering this state stops any running link dialog and zeroes bottomY, the
				// running stake total that state 44 adds to.
				cancelDialog();
				DisplayHost.setMusicOn(false);
				battle.textScrollX = 120;
				battle.bottomY = 0;
				battle.deviceName = null;
				battle.caption = null;
				battle.menuOpen = false;
				playing = true;
				battle.setTwoPlayers(true);
				battle.phase = 0;
				battle.background =
					ImageScaler.createBanner(240, 43, 5878783, 5869567, 50, true);

				BattleView.cacheTile(0, 30, 30, 0, 50);
				battle.scrolling = false;
				battle.lobbyStep = 0;
				battle.advancing = false;
				break;
			case 65:
				setPendingText("\u60a8\u7684\u624b\u673a\u6ca1\u6709\u6253\u5f00\u84dd\u7259\u8bbe\u5907");
				break;
			case 74:
				DisplayHost.setMusicOn(false);
				battle.hintIndex = 0;
				battle.retries = 0;
				battle.blinking = false;
				battle.searchStep = 0;
				battle.hosting = true;
				break;
			case 75:
				DisplayHost.setMusicOn(false);
				battle.hintIndex = 0;
				battle.retries = 0;
				battle.blinking = false;
				battle.searchStep = 0;
				battle.background = ImageScaler.createBanner(20, 320, 16777214, 16777214, 80, true);
				battle.hosting = false;
				break;
			case 76:
				// Missing or empty profile fields get defaults here because op 10 sends them and
				// state 44 parses the stake as an integer.
				if (battle.profileName == null || battle.profileName.length() == 0) {
					battle.profileName = "player";
				}
				if (battle.profileStake == null || battle.profileStake.length() == 0) {
					battle.profileStake = "1";
				}
				BattleView.profileRow = 0;
				battle.resetState();
				break;
			case 78:
				battle.setTwoPlayers(true);
				break;
			case 79:
				// dialog must already exist here, since startLink is called on it without a check.
				linkRole = battle.hosting ? 1 : 2;
				dialog.startLink();
				break;
			case 80:
				battle.animStep = 0;
				if (BattleView.gameMode == 2) {
					// In mode 2 the roll comes from the peer (op 12), so nothing is drawn locally,
					// and prepareLoadScreen is skipped.
					return;
				}
				// With hints on, luck not yet used, and mode 1, only the upper round values are
				// drawn, which guarantees a luckRoll above 2.
				if (luckEnabled && !battle.ended && BattleView.gameMode == 1) {
					battle.luckRoll = DisplayHost.randomNumber(3, 5);
				} else {
					battle.luckRoll = DisplayHost.randomNumber(0, 5);
				}
				// break entry leaves the whole preparation switch, skipping the 30..40 fallback
				// below. That fallback applies only to tier 0 with luckRoll ≤ 2 and tier 2 with
				// luckRoll > 2.
				switch (BattleView.sceneTier) {
					case 0:
						if (battle.luckRoll > 2) {
							battle.luckyFan = DisplayHost.randomNumber(0, 40);
							break entry;
						}
						break;
					case 1:
						battle.luckyFan = DisplayHost.randomNumber(16, 40);
						break entry;
					case 2:
						if (battle.luckRoll <= 2) {
							battle.luckyFan = DisplayHost.randomNumber(0, 40);
							break entry;
						}
						break;
					default:
						break entry;
				}
				battle.luckyFan = DisplayHost.randomNumber(30, 40);
				break;
			case 81:
				releaseCaches();
				// All banks are emptied first, then the one image that state 81 needs is loaded
				// again.
				battle.blinkImage = plyBank.load(4);
				battle.claimed = false;
				battle.flashTick = 0;
				BattleView.dealStarted = false;
				break;
			case 82:
				BattleView.cacheTile(0, 30, 30, 0, 40);
				break;
			case 84:
				// requestState inside a transition only queues: 84 is prepared now, and 32 follows
				// on the next applyPendingState call.
				battle.focusSlot = 0;
				requestState(32);
				break;
			case 85:
				battle.rollFrames = 0;
				break;
			case 86:
				battle.captionShown = false;
				battle.effectDelay = 0;
				battle.effectSeat = -1;
				battle.arrived = false;
				battle.wheelFrame = 0;
				battle.initAngles();
				break;
			case 87:
				BattleView.cacheTile(0, "\u9009\u62e9\u8981\u6362\u7684\u724c".length() * 19, 20, 0, 50);
				break;
			case 88:
				battle.bounce = 0;
				break;
			case 89:
				battle.offerActions = false;
				battle.pickRandomCard();
				battle.swapFrame = 0;
				break;
			case 90:
				battle.switchWipe = 20;
				battle.rolled = false;
				break;
			case 91:
				releaseCaches();
				switch (previousState) {
					case 93:
					case 94:
						break;
					default:
						ensureOverlayImage();
						battle.currentScene = 9;
						try {
							DisplayHost.playAudio(new SoundPlayer("map"));
						} catch (Exception ex) {
						}
						break;
				}
				battle.bobbingDown = false;
				battle.bobOffset = 0;
				if (battle.background == null) {
					battle.background =
						ImageScaler.createBanner(5, 90, 13565951, 16777215, 100, false);
				}
				if (battle.backgroundB == null) {
					battle.backgroundB =
						ImageScaler.createBanner(5, 230, 15858941, 2468086, 100, false);
				}
				BattleView.cacheTile(0, 30, 30, 0, 50);
				break;
			case 92:
				battle.topRow = 0;
				battle.firstColumn = 0;
				battle.detailMode = false;
				battle.scrolling = false;
				battle.busy = false;
				battle.openTicks = 0;
				battle.cursor = 0;
				BattleView.cacheTile(0, 30, 30, 0, 50);
				break;
			case 93:
				ensureOverlayImage();
				// Scenes come in groups of three per tier, capped at tier 2. currentScene 4 gives
				// tier 1, and 7 or more gives tier 2.
				if ((BattleView.sceneTier = (byte)(battle.currentScene / 3)) > 2) {
					BattleView.sceneTier = 2;
				}
				battle.initText();
				BattleView.cacheTile(0, 30, 30, 0, 50);
				break;
			case 94:
				releaseCaches();
				ensureOverlayImage();
				battle.initEffects();
				break;
			case 95:
				// Returning from 115 keeps the images, which the release step also kept, and skips
				// prepareLoadScreen.
				if (previousState == 115) {
					return;
				}
				battle.slotAnimStep = 0;
				battle.slotAnim = 0;
				// charIndex 5 selects the description that updateDescriptionLines splits at the
				// end of this branch.
				battle.charIndex = 5;
				// Only slots 5–10 are filled here; slots 0–4 stay null.
				battle.images = new Image[11];
				battle.images[10] = rpBank.load(2);

				for (int i = 5; i < 10; i++) {
					// Java evaluates arguments left to right, so the width and height come from
					// hdBank.currentImage after load(i) has run. The last three arguments are half
					// the width, half the height and half the width again. An image 60 px wide
					// passes 30, height / 2 and 30.
					battle.images[i] =
						battle.cropCircle(hdBank.load(i),
								hdBank.currentImage.getWidth() / 2,
								hdBank.currentImage.getHeight() / 2,
								hdBank.currentImage.getWidth() / 2);
				}

				battle.active5 = false;
				battle.background =
					ImageScaler.createBanner(240, 20, 5878783, 5869567, 80, true);

				BattleView.cacheTile(0, 30, 30, 16777215, 50);

				try {
					DisplayHost.playAudio(new SoundPlayer("choose_npc"));
				} catch (Exception ex) {
				}
				updateDescriptionLines();
				break;
			case 96:
			case 97:
			case 98:
			case 99:
			case 112:
			case 113:
				battle.resetSubScreen();
				break;
			case 100:
				battle.loadStatistics();
				break;
			case 101:
				battle.resetMenu();
				switch (previousState) {
					case 102:
						try {
							DisplayHost.playAudio(new SoundPlayer("title_score"));
						} catch (Exception ex) {
						}
						break;
					default:
						break;
				}
				break;
			case 102:
				battle.alpha = 0;
				BattleView.cacheTile(0, 30, 30, 0, 50);
				break;
			case 103:
				if (battle.luckRoll > 2) {
					// luckyFan << 2 picks every fourth string of fanTable. For example,
					// luckyFan 3 reads string 12.
					setPendingText("\u5f00\u8fd0\u756a\u578b\uff1a|" + fanTable.lineAt(battle.luckyFan << 2) + "|");
					break;
				}
				setPendingText("\u65e0\u5f00\u8fd0\u756a\u578b");
				break;
			case 104:
				battle.initOptions();
				break;
			case 105:
				battle.loadText(22);
				battle.cartActive = false;
				battle.cartFrame = 0;
				BattleView.cacheTile(0, 30, 30, 0, 50);
				break;
			case 106:
				battle.loadText(23);
				battle.cartActive = false;
				battle.cartFrame = 0;
				BattleView.cacheTile(0, 30, 30, 0, 50);
				break;
			case 108:
				if (previousState == 64) {
					battle.inviteField = 0;
					battle.resetState();
					battle.resetInvite();
					BattleView.cacheTile(0, 30, 30, 0, 50);
					BattleView.cacheTile(1, 30, 30, 16777214, 50);
					if (battle.inviteLines == null) {
						battle.inviteLines = splitText("\u7ed9\u4f60\u63a8\u8350\u8fd9\u6b3e\u53f2\u4e0a\u6700\u5f3a\u7684\u8c61\u68cb\u624b\u673a\u6e38\u620f\uff0c\u5bf9\u5f08\u667a\u80fd\u8d85\u9ad8\uff0c\u5185\u7f6e\u4e0a\u5343\u6b8b\u5c40\uff0c\u8fd8\u53ef\u4ee5\u548c\u6211\u84dd\u7259\u5bf9\u6218\uff0c\u4e0b\u8f7d\u5730\u5740\uff1aXXXXXX",
							'|', 224);
					}
				}
				break;
			case 111:
				battle.readySent = false;
				battle.connected = false;
				battle.menuOpen = false;
				break;
			case 115:
				setPendingText("\u8be5\u4eba\u7269\u9700\u5728\u201c\u6545\u4e8b\u6a21\u5f0f\u201d\u89e3\u9501\uff01");
				break;
			default:
				break;
		}
		gameScreen.prepareLoadScreen();
	}

	/**
	 * Scores the finished hand into battle. handFan and fanTotal start at bestScore, situational
	 * bonuses are added, and fanIds receives the ids to list. selfCount and otherCount count,
	 * among the first seat entries of deckAux, low nibbles equal to discardCount and to phase. For
	 * example, bestScore 8 with otherCount 1, givingSeat equal to phase and a positive lastOp on
	 * the winner's slot gives 8 + 108 + 32 = 148.
	 */
	private static void updateStats() {
		// selfDrawn is true if flags bit 1 is set or any of hints 44, 46, 56 or 80 is positive.
		battle.selfDrawn =
			(MahjongTable.flags & 2) != 0 ||
				MahjongTable.bestHints[80] > 0 ||
				MahjongTable.bestHints[44] > 0 ||
				MahjongTable.bestHints[46] > 0 ||
				MahjongTable.bestHints[56] > 0;

		battle.handFan = MahjongTable.bestScore;
		battle.fanTotal = MahjongTable.bestScore;
		int selfCount = 0;
		int otherCount = 0;

		for (int t = 0; t < MahjongTable.seat; t++) {
			int tile;
			if ((tile = MahjongTable.deckAux[t] & 15) == MahjongTable.discardCount) {
				selfCount++;
			} else if (tile == MahjongTable.phase) {
				otherCount++;
			}
		}

		boolean noneLeft = true;

		// Only the first two slots are checked in a two-player game, and four otherwise.
		for (int i = 0; i < (twoPlayer ? 2 : 4); i++) {
			if (battle.slots[i].opCount > 0) {
				noneLeft = false;
				break;
			}
		}

		// The bonuses of 168, 158, 108 and 32 are added to both handFan and fanTotal, so the two stay
		// equal unless changed elsewhere.
		if (selfCount == 0 && noneLeft) {
			// Both cases need no counted entry for the winner and no slot with operations. They
			// differ in whether discardCount equals phase, so at most one of them applies.
			if (battle.selfDrawn && MahjongTable.discardCount == MahjongTable.phase) {
				battle.lastAction = 0;
				battle.handFan += 168;
				battle.fanTotal += 168;
			}

			if (battle.selfDrawn && MahjongTable.discardCount != MahjongTable.phase && BattleView.playerSeat.spare == 0) {
				battle.lastAction = 1;
				battle.handFan += 158;
				battle.fanTotal += 158;
			}
		}

		// This bonus can follow one of the two above. Both values are then added, and lastAction
		// ends as 2.
		if (otherCount == 1 && battle.givingSeat == MahjongTable.phase) {
			battle.lastAction = 2;
			battle.handFan += 108;
			battle.fanTotal += 108;
		}

		if (battle.slots[MahjongTable.discardCount].lastOp > 0) {
			battle.handFan += 32;
			battle.fanTotal += 32;
		}

		// Only index 0 can hold a special id: lastAction if it is not negative, else 3 when the
		// winner's slot has a positive lastOp. Every other entry is reset to -1 before the hints
		// are appended. lastAction is written above only when a bonus applies; otherwise the value
		// it held before this call decides index 0.
		for (int i = 0; i < battle.fanIds.length; i++) {
			if (i == 0) {
				if (battle.lastAction >= 0) {
					battle.fanIds[i] = battle.lastAction;
					continue;
				}

				if (battle.slots[MahjongTable.discardCount].lastOp > 0) {
					battle.fanIds[i] = 3;
					continue;
				}
			}

			battle.fanIds[i] = -1;
		}

		if (battle.lastAction < 0 && battle.slots[MahjongTable.discardCount].lastOp <= 0) {
			battle.fanIdCount = 0;
		} else {
			battle.fanIdCount = 1;
		}

		// Hints 1..80 with a positive value are appended after slot 0. fanIds must have room
		// for fanIdCount plus every such hint.
		for (int i = 1; i <= 80; i++) {
			if (MahjongTable.bestHints[i] > 0) {
				battle.fanIds[battle.fanIdCount] = i;
				battle.fanIdCount++;
			}
		}
	}

	/**
	 * Queues a transition for the next applyPendingState call. Calling again before then replaces
	 * the queued state.
	 */
	public static void requestState(int state) {
		transitionSkip = true;
		pendingState = state;
	}

	/**
	 * Draws at (6, 301) with anchor 20, which is TOP|LEFT in MIDP Graphics, along the bottom-left
	 * of the 240×320 screen.
	 */
	public static void drawLeftLabel(String text, int color) {
		DisplayHost.graphics.setColor(color);
		DisplayHost.graphics.drawString(text, 6, 301, 20);
	}

	public static void drawLeftSoftKey(String text, int color) {
		drawLeftLabel(text, color);
	}

	/**
	 * Anchor 24 is TOP|RIGHT, so the text ends at x 234.
	 */
	public static void drawRightLabel(String text, int color) {
		DisplayHost.graphics.setColor(color);
		DisplayHost.graphics.drawString(text, 234, 301, 24);
	}

	/**
	 * Draws one frame and moves link traffic. It first draws the activation and exit screens
	 * (120–124), then sends one outgoing chunk and parses any received message. It then makes the
	 * BattleView calls for the current state, runs GameScreen's render and, in a linked game,
	 * draws the sync indicator. Exceptions from the message and state parts are caught and
	 * dropped.
	 */
	public final void render(Graphics graphics) {
		switch (currentState) {
			case 120:
				// The order's answer, shown as 122 shows its text. On a key a paid answer (1300 or
				// 1301: "请继续游戏") goes on with the start, any other back to the offer.
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				// Lines are 18 px apart and the block is centred around y 160. For 5 lines it
				// starts at 160 - 2 * 18 = 124.
				drawWrapped(graphics, orderClient.getResponse(), 120, 160 - lineLengths[0] / 2 * 18, 17);
				if (DisplayHost.keyCode != DisplayHost.NO_KEY) {
					requestState(orderClient.isPaid() ? 7 : 122);
				}
				break;
			case 121: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				int fontHeight = DisplayHost.fontHeight;
				int textY = 160 - fontHeight;
				graphics.drawString("\u6fc0\u6d3b\u4e2d", 120, textY, 17);
				// spinner counts from 0 to 29, and the dot count is spinner / 5, so 0 to 5 dots
				// appear 8 px apart from x 103. At spinner 17, three dots appear at 103, 111 and
				// 119.
				this.spinner++;
				this.spinner %= 30;
				for (int i = 0; i < this.spinner / 5; i++) {
					graphics.fillRect(103 + (i << 3), textY + fontHeight + 5, 2, 2);
				}
				break;
			}
			case 122: {
				byte lines = this.lineLengths[0];
				// Text of 17 or more lines needs (17 + 1) * 18 = 324 px. That no longer fits the
				// 320 px screen, so it becomes a scrolling block clipped to y 18..288.
				boolean tall = (lines + 1) * 18 > 320;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				if (!tall) {
					drawWrapped(graphics, this.hintText, 120, 160 - lines / 2 * 18, 17);
				} else {
					graphics.setClip(0, 18, 240, 270);
					drawWrapped(graphics, this.hintText, 120, 18 + this.textScroll, 17);
					graphics.setClip(0, 0, 240, 320);
					// The arrows show where more text lies: the up arrow once scrolled away from
					// the top, the down arrow while the last line is still below the clip.
					if (this.textScroll < 0) {
						graphics.fillTriangle(120, 2, 114, 6, 126, 6);
					}
					if (this.textScroll > 270 - lines * 18) {
						graphics.fillTriangle(120, 318, 114, 314, 126, 314);
					}
				}
				drawLeftLabel("\u6fc0\u6d3b", 16777215);
				drawRightLabel("\u9000\u51fa", 16777215);
				switch (DisplayHost.keyCode) {
					case -7:
						DisplayHost.exitApp();
						break;
					// Key -6 turns music off and starts the order through state 121.
					case -6:
						DisplayHost.setMusicOn(false);
						requestState(121);
						break;
					case -2:
					case 56:
						// Each step moves 18 px, one line, clamped so the last line stops at the
						// clip bottom. With 20 lines, textScroll can reach 270 - 360 = -90, five
						// steps.
						this.textScroll -= 18;
						if (this.textScroll < 270 - lines * 18) {
							this.textScroll = 270 - lines * 18;
						}
						break;
					case -1:
					case 50:
						this.textScroll += 18;
						if (this.textScroll > 0) {
							this.textScroll = 0;
						}
						break;
					default:
						break;
				}
				break;
			}
			case 123: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (this.lastImage != null) {
					graphics.drawImage(this.lastImage, 0, 0, 20);
				}
				graphics.setColor(16777215);
				String text1 = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
				String text2 = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
				String text3 = "wap.games.example";
				graphics.drawString(text3, 120, 161, 17);
				graphics.drawString(text2, 120, 133, 17);
				graphics.drawString(text1, 120, 115, 17);
				drawLeftLabel("\u786e\u8ba4", 16777215);
				drawRightLabel("\u9000\u51fa", 16777215);
				switch (DisplayHost.keyCode) {
					case -7:
						DisplayHost.exitApp();
						break;
					case -6:
					// Confirming marks the canvas as exiting and moves to 125, whose transition
					// opens the homepage and calls notifyDestroyed.
					case -5:
					case 53:
						this.exiting = true;
						DisplayHost.setMusicOn(false);
						requestState(125);
						break;
					default:
						break;
				}
				break;
			}
			case 124: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 151, 17);
				drawLeftLabel("\u662f", 16777215);
				drawRightLabel("\u5426", 16777215);
				switch (DisplayHost.keyCode) {
					// In this prompt, key -7 goes back to state 2, while -6, -5 or 53 go on to the
					// final screen 123.
					case -7:
						requestState(2);
						break;
					case -6:
					case -5:
					case 53:
						requestState(123);
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
		try {
			parse: {
				try {
					// Outgoing long messages are sent one chunk per frame.
					if (clearToSend && chunksReady) {
						dialog.sendMessage(msgChunks[chunkIndex]);
						// After each chunk, clearToSend stays false until the peer's op 21
						// arrives, so chunks go out one per acknowledgement. After chunk 4 the
						// cycle resets.
						clearToSend = false;
						if (++chunkIndex >= 5) {
							chunkIndex = 0;
							chunksReady = false;
						}
					}

					if (msgReady || BattleView.pauseRequested) {
						// msgReady is cleared before parsing, so a message that throws is dropped
						// rather than retried. When only pauseRequested is set, the held op 14 in
						// msgBuffer is parsed again every frame until state 32 lets it apply.
						boolean fresh = msgReady;
						msgReady = false;
						String rest = msgBuffer;
						// Every message ends with a comma, so the comma count equals the field
						// count; "21,0," gives the fields "21" and "0".
						int fieldCount = 0;
						for (int i = 0; i < rest.length(); i++) {
							if (rest.charAt(i) == ',') {
								fieldCount++;
							}
						}
						String[] fields = new String[fieldCount];
						for (int i = 0; i < fieldCount; i++) {
							fields[i] = rest.substring(0, rest.indexOf(","));
							rest = rest.substring(rest.indexOf(',') + 1);
						}
						int op = Integer.parseInt(fields[0]);
						lastMsgType = op;
						// A new message that arrives while op 14 waits is applied once, and the
						// waiting op 14 goes back into msgBuffer.
						if (fresh && op != 14 && BattleView.pauseRequested) {
							msgBuffer = pausedBuffer;
						}
						boolean needsRefresh = true;
						switch (op) {
							case 10:
								// Op 10 carries the peer's profile name, stake and avatar index,
								// so caption ends up holding the peer's stake.
								battle.deviceName = fields[1];
								battle.caption = fields[2];
								battle.peerIcon = Integer.parseInt(fields[3]);
								battle.connected = true;
								break;
							case 12: {
								battle.resetBoard();
								battle.luckyFan = Integer.parseInt(fields[1]);
								// The peer's roll is mirrored as 5 - value, and its phase is
								// flipped with (x + 1) % 2, so a peer phase of 0 becomes seat 1
								// here.
								battle.luckRoll = 5 - Integer.parseInt(fields[2]);
								int seatIndex = (parseIndex(fields[3], 1) + 1) % 2;
								MahjongTable.phase = seatIndex;
								MahjongTable.turnSeat = seatIndex;
								restoreState(fields, 4);
								battle.reset();
								MahjongTable.packHandTiles(BattleView.playerSeat.handRows);
								MahjongTable.deckPos++;
								requestState(81);
								battle.menuOpen = true;
								if (MahjongTable.phase == 0) {
									MahjongTable.newTile = -1;
								} else {
									battle.finished = false;
								}
								battle.active3 = true;
								// break parse skips the menuOpen update below; menuOpen was
								// already set a few lines above.
								break parse;
							}
							case 14:
								// Only in state 32 is the sent state applied and the pause ended.
								// In any other state the message is kept and retried on every
								// frame.
								if (currentState == 32) {
									battle.askHelp = Integer.parseInt(fields[1]) > 0;
									restoreState(fields, 2);
									BattleView.pauseRequested = false;
									battle.finished = false;
									break;
								}
								pausedBuffer = msgBuffer;
								BattleView.pauseRequested = true;
								battle.menuOpen = true;
								break parse;
							case 15: {
								battle.callKind = Integer.parseInt(fields[1]);
								battle.calledOp = Integer.parseInt(fields[2]);
								battle.calledTile = Integer.parseInt(fields[3]);
								battle.givingSeat = (parseIndex(fields[4], 1) + 1) % 2;
								battle.takingSeat = (parseIndex(fields[5], 1) + 1) % 2;
								MahjongTable.discardCount = (parseIndex(fields[6], 1) + 1) % 2;
								MahjongTable.resultMode = Integer.parseInt(fields[7]);
								// Fields 1–7 hold the call, 8–12 bestMoves, 13 flags, 14
								// bestScore, 15–95 the 81 hints, and 96 onward the shared state,
								// matching the op 15 layout of buildMessage.
								int field = 8;
								for (int i = 0; i < 5; i++) {
									MahjongTable.bestMoves[i] = Integer.parseInt(fields[field++]);
								}
								MahjongTable.flags = Integer.parseInt(fields[field++]);
								MahjongTable.bestScore = Integer.parseInt(fields[field++]);
								for (int i = 0; i <= 80; i++) {
									MahjongTable.bestHints[i] = Byte.parseByte(fields[field++]);
								}
								restoreState(fields, field);
								BattleView.drawnTileShown = false;
								requestState(39);
								// Calls other than kinds 3 and 4 are answered with op 16 and clear
								// menuOpen. For kinds 3 and 4, only the hosting side answers, with
								// op 19; otherwise menuOpen stays set.
								if (battle.callKind != 3 && battle.callKind != 4) {
									sendMessage(16);
									MahjongTable.newTile = -1;
									needsRefresh = false;
									break;
								}
								if (linkRole == 1) {
									sendMessage(19);
									MahjongTable.newTile = -1;
									needsRefresh = false;
								}
								break;
							}
							case 16:
								battle.finished = false;
								break;
							case 20:
								cancelDialog();
								if (BattleView.gameMode == 2) {
									requestState(109);
								}
								break;
							case 21:
								// The peer's acknowledgement lets render send the next chunk.
								clearToSend = true;
								break;
							default:
								break;
						}

						if (needsRefresh) {
							battle.menuOpen = true;
						} else {
							battle.menuOpen = false;
						}
					}
				} catch (Exception ex) {
				}
			}

			// This still dispatches on the state from before parsing; a requestState made while
			// parsing shows only after the next applyPendingState.
			switch (currentState) {
				case 0:
					BattleView.updateTitle();
					battle.drawTitle();
					break;
				case 2:
					battle.handleMenuKeys();
					battle.drawStartMenu(DisplayHost.graphics);
					battle.tickAnimation();
					break;
				case 4:
					battle.pollListInput();
					battle.drawHelpScreen(DisplayHost.graphics);
					break;
				case 8:
					battle.pollListInputRepeat();
					battle.drawAboutScreen();
					break;
				case 10:
					battle.drawDrawnTile(DisplayHost.graphics);
					battle.updateTimer();
					break;
				case 11:
					battle.drawIntro2(DisplayHost.graphics);
					battle.updateIntro();
					break;
				case 32:
					battle.updateTurn();
					battle.drawTable2(DisplayHost.graphics);
					battle.finishTurn();
					break;
				case 33:
					battle.drawIntro(DisplayHost.graphics);
					battle.resetLayout();
					break;
				case 34:
					battle.handleActionKeys();
					battle.paintHand(DisplayHost.graphics);
					battle.countWait();
					break;
				case 35:
					battle.handleDrawKeys();
					battle.tickDraw();
					break;
				case 36:
					battle.handleChowKeys();
					battle.drawChow(DisplayHost.graphics);
					battle.tickChow();
					break;
				case 37:
					battle.handleCardKeys();
					battle.drawCardChoice(DisplayHost.graphics);
					battle.tickCardChoice();
					break;
				case 38:
					battle.drawExhausted(DisplayHost.graphics);
					battle.updateExhausted();
					break;
				case 39:
					battle.drawBoard(DisplayHost.graphics);
					battle.finishMove();
					break;
				case 43:
					battle.handleWinKeys();
					battle.drawWinBoard(DisplayHost.graphics);
					battle.updateWinBoard();
					break;
				case 44:
					battle.handleKeys();
					battle.drawBattle(DisplayHost.graphics);
					battle.updateTimers();
					break;
				case 46:
					battle.drawHeldDiscard(DisplayHost.graphics);
					battle.updateHold();
					break;
				case 64:
					battle.handleLobbyKeys();
					battle.drawLobby(DisplayHost.graphics);
					battle.updateLobby();
					break;
				case 65:
					battle.handleConfirm();
					break;
				case 74:
					battle.handleCancel();
					battle.paintWaiting(DisplayHost.graphics);
					battle.checkBluetoothSupport();
					break;
				case 75:
					battle.handleBack();
					battle.paintSearch(DisplayHost.graphics);
					battle.checkBluetoothSupport();
					break;
				case 76:
					battle.handleProfileKeys();
					battle.drawProfile(DisplayHost.graphics);
					battle.tickProfile();
					break;
				case 79:
					// The link dialog is driven only once linkRole has been set on entering 79. A
					// dialog state of 1 moves either role to 111.
					if (linkRole != 0) {
						dialog.applyPendingState();
						dialog.paint(graphics);
						if (dialog == null) {
							return;
						}

						if (dialog.getState() == 1) {
							switch (linkRole) {
								case 1:
									requestState(111);
									break;
								case 2:
									requestState(111);
									break;
								default:
									break;
							}
						}
					}
					break;
				case 80:
					battle.drawDiceRoll(DisplayHost.graphics);
					battle.updateDiceRoll();
					break;
				case 81:
					battle.drawBackground2(DisplayHost.graphics);
					battle.updateAnimation();
					break;
				case 82:
					BattleView.handleCancelKey();
					battle.drawScoreBanner(DisplayHost.graphics);
					battle.tick();
					break;
				case 85:
					battle.paintDice(DisplayHost.graphics);
					battle.rollDice();
					break;
				case 86:
					battle.drawWheel(DisplayHost.graphics);
					battle.updateWheel();
					break;
				case 87:
					BattleView.handleSwapKey();
					battle.paintSwapPrompt(DisplayHost.graphics);
					battle.tickSwapWait();
					break;
				case 88:
					battle.drawBounce(DisplayHost.graphics);
					battle.updateBounce();
					break;
				case 89:
					battle.drawPick(DisplayHost.graphics);
					battle.updatePick();
					break;
				case 90:
					battle.drawSwing(DisplayHost.graphics);
					battle.updateSwing();
					break;
				case 91:
					battle.handleMapKeys();
					battle.drawMap(DisplayHost.graphics);
					battle.updateBackground();
					break;
				case 92:
					battle.handleInput();
					battle.drawFanList(DisplayHost.graphics);
					battle.tickAnimation2();
					break;
				case 93:
					battle.confirmSelection();
					battle.drawScene(DisplayHost.graphics);
					break;
				case 94:
					battle.handleEffectInput();
					battle.drawEffects(DisplayHost.graphics);
					battle.updateEffects();
					break;
				case 95:
					battle.processKeys();
					battle.paint(DisplayHost.graphics);
					battle.tick3();
					break;
				case 96:
					battle.drawStoryMenuOpening(DisplayHost.graphics);
					battle.updateStoryMenuOpening();
					break;
				case 97:
					battle.handleStoryMenuKeys();
					battle.drawStoryMenu(DisplayHost.graphics);
					battle.updateStoryMenu();
					break;
				case 98:
					battle.drawFreeMenuOpening(DisplayHost.graphics);
					battle.updateFreeMenuOpening();
					break;
				case 99:
					battle.handleFreeMenuKeys();
					battle.drawFreeMenu(DisplayHost.graphics);
					battle.updateFreeMenu();
					break;
				case 100:
					BattleView.handleStatKeys();
					BattleView.paintStatistics(DisplayHost.graphics);
					break;
				case 101:
					battle.processMenuKeys();
					battle.drawMainMenu();
					battle.tickAnimation();
					break;
				case 102:
					battle.handleSubMenuKeys();
					battle.drawSettings(DisplayHost.graphics);
					battle.tickFlash();
					break;
				case 103:
					BattleView.playOkSound();
					battle.drawResult(DisplayHost.graphics);
					break;
				case 104:
					battle.handleOptionKeys();
					battle.drawOptions(DisplayHost.graphics);
					battle.tickCursorBlink();
					break;
				case 105:
					battle.confirmLuckText();
					battle.drawStoryText(DisplayHost.graphics);
					break;
				case 106:
					battle.confirmEventText();
					battle.drawStoryText(DisplayHost.graphics);
					break;
				case 107:
					DisplayHost.fillDisplay(0);
					BattleView.drawText("Soul Error", 120, 160, 17, 16777215);
					break;
				case 108:
					battle.handleFormKeys();
					battle.drawInviteForm();
					battle.update();
					break;
				case 109:
					BattleView.showPeerLeft();
					break;
				case 110:
					battle.drawSendStatus(DisplayHost.graphics);
					BattleView.handleSendResult();
					break;
				case 111:
					battle.handleStartKeys();
					battle.drawWaitingScreen(DisplayHost.graphics);
					battle.sendReadyIfNeeded();
					break;
				case 112:
					battle.handleLinkMenuKeys();
					battle.drawLinkMenu(DisplayHost.graphics);
					break;
				case 113:
					battle.drawLinkMenuOpening(DisplayHost.graphics);
					battle.updateLinkMenuOpening();
					break;
				case 114:
					BattleView.handleVolumeScreenKeys();
					battle.drawVolumeScreen(DisplayHost.graphics);
					break;
				case 115:
					BattleView.handleLockedKeys();
					battle.drawLockedNotice(graphics);
					break;
				default:
					break;
			}
			gameScreen.render();

			// In a linked game, state 32 shows the sync indicator whenever either finished flag is
			// set or turnSeat is not 1.
			if (BattleView.gameMode == 2) {
				boolean shouldSync = false;
				switch (currentState) {
					case 32:
						if ((battle.finished | battle.finished2) || MahjongTable.turnSeat != 1) {
							shouldSync = true;
						}
						break;
					default:
						break;
				}

				if (shouldSync) {
					battle.drawSyncProgress();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Empties the image cache of every bank except textBank, fanBank, scenery and rpBank, then
	 * requests garbage collection. Callers load again what they need afterwards, as state 81 does.
	 */
	private static void releaseCaches() {
		SpriteBank.shared.clearCache();
		plyBank.clearCache();
		skinImages.clearCache();
		bakBank.clearCache();
		hudImages.clearCache();
		hdBank.clearCache();
		tblBank.clearCache();
		solBank.clearCache();
		d2Bank.clearCache();
		menuSprites.clearCache();
		btBank.clearCache();
		System.gc();
	}

	/**
	 * Splits text into lines. Each separator or newline ends a line and is dropped. A line also
	 * ends before the character that takes its width past maxWidth, and that character starts the
	 * next line. The remainder is always added, so "ab@cd" gives {"ab", "cd"}, "ab@" gives {"ab",
	 * ""} and an empty text gives one empty line.
	 */
	private static String[] splitText(String text, char separator, int maxWidth) {
		int i = 0;
		int start = 0;
		int lineWidth = 0;
		int length = text.length();

		if (wrapBuffer == null) {
			wrapBuffer = new Vector();
		}

		wrapBuffer.removeAllElements();

		while (i < length) {
			char ch = text.charAt(i);
			lineWidth += DisplayHost.font.charWidth(ch);
			if (ch == separator || ch == '\n') {
				wrapBuffer.addElement(text.substring(start, i));
				lineWidth = 0;
				i++;
				start = i;
			} else if (lineWidth > maxWidth) {
				wrapBuffer.addElement(text.substring(start, i));
				// The overflowing character's width seeds the new line, because it is that line's
				// first character.
				lineWidth = DisplayHost.font.charWidth(ch);
				start = i;
				i++;
			} else {
				i++;
			}
		}

		wrapBuffer.addElement(text.substring(start, i));
		int size = wrapBuffer.size();
		String[] parts = new String[size];

		for (int k = 0; k < size; k++) {
			parts[k] = (String)wrapBuffer.elementAt(k);
		}

		wrapBuffer.removeAllElements();
		wrapBuffer = null;
		System.gc();
		return parts;
	}

	/**
	 * Prepares the panel text, split at '@' and 220 px. drawPendingText shows it until slidePanel
	 * finishes closing the panel and clears it.
	 */
	public static void setPendingText(String text) {
		pendingLines = splitText(text, '@', 220);
	}

	public static void drawPendingText() {
		// Open confirmation dialogs in states 2, 97, 99 and 102 lift the text 40 px, and state 82
		// lowers it 15 px.
		int offset = 0;
		switch (currentState) {
			case 2:
				if (battle.confirmDialogOpen) {
					offset = -40;
				}
				break;
			case 82:
				offset = 15;
				break;
			case 97:
			case 99:
				if (battle.confirmDialogOpen) {
					offset = -40;
				}
				break;
			case 102:
				if (battle.resetConfirmOpen) {
					offset = -40;
				}
				break;
			default:
				break;
		}
		if (pendingLines.length == 1) {
			int w = DisplayHost.font.stringWidth(pendingLines[0]);
			BattleView.drawColoredText(pendingLines[0], (240 - w) / 2, menuAnchor - 9 + offset,
					"|", 16777215, 7598164, 20);
			return;
		}
		// Several lines sit at x 10, 19 px apart, centred on menuAnchor. Three lines with anchor
		// 160 start at 160 - 57 / 2 = 132 and fall at 132, 151 and 170.
		int top = menuAnchor - 19 * pendingLines.length / 2;
		for (int i = 0; i < pendingLines.length; i++) {
			BattleView.drawColoredText(pendingLines[i], 10, top + 19 * i + offset, "|",
					16777215, 7598164, 20);
		}
	}

	/**
	 * Advances the overlay panel one frame and returns true only while it is fully open. While
	 * opening (menuState 0) it grows until scrollMenu reports full size. It then stays open (2)
	 * until isDialogConfirmed moves it to closing (1). Once closed it runs the follow-up for the
	 * current state and resets every panel field. With y 60 the step is 12, so opening and closing
	 * each take five calls.
	 */
	public final boolean slidePanel(int x, int y, boolean pressed) {
		switch (menuState) {
			case 0:
				if (scrollMenu(160, y, (byte)0)) {
					menuState = 2;
				}
				break;
			case 1:
				if (scrollMenu(160, y, (byte)1)) {
					// Follow-ups use menuChoice as handlePanelKeys left it. In 74 and 75, any
					// choice but 1, including -1, goes to 64.
					switch (currentState) {
						case 2:
							if (battle.confirmDialogOpen) {
								switch (menuChoice) {
									case 0:
										requestState(123);
										break;
									default:
										break;
								}
								battle.confirmDialogOpen = false;
							}
							battle.blinking = false;
							break;
						case 43:
							battle.active = true;
							break;
						case 64:
							if (battle.checked) {
								battle.checked = false;
							}
							break;
						case 65:
							requestState(64);
							break;
						case 74:
						case 75:
							if (menuChoice == 1) {
								requestState(111);
								break;
							}
							requestState(64);
							break;
						case 82:
							requestState(33);
							break;
						case 92:
							battle.detailMode = false;
							break;
						case 94:
							requestState(91);
							break;
						case 97:
						case 99:
							if (battle.confirmDialogOpen) {
								switch (menuChoice) {
									case 0:
										requestState(2);
										break;
									default:
										break;
								}
								battle.confirmDialogOpen = false;
							}
							break;
						case 102:
							switch (menuChoice) {
								case 0:
									battle.clearStats();
									break;
								default:
									break;
							}
							battle.resetConfirmOpen = false;
							break;
						case 103:
							requestState(32);
							break;
						case 110:
							requestState(108);
							break;
						case 115:
							requestState(95);
							break;
						default:
							break;
					}
					// Clearing menuShown makes the next showing cache the panel tile again.
					// pendingLines becomes null, so drawPendingText must not run until
					// setPendingText is called again.
					menuState = 0;
					menuOffset = 0;
					menuTick = 0;
					menuChoice = 0;
					menuShown = false;
					pendingLines = null;
				}
				break;
			case 2: {
				scrollMenu(160, y, (byte)2);
				int closing = 0;
				// menuTick counts frames while the panel is open. isDialogConfirmed and
				// getDialogResult ignore input until it passes 1.
				menuTick++;
				if (closing != 0 && menuTick > 20) {
					menuTick = 0;
					menuState = 1;
				}
				return true;
			}
			default:
				break;
		}
		return false;
	}

	/**
	 * Starts closing the panel once slidePanel has run at least twice in the open state, and
	 * reports whether it did.
	 */
	public static boolean isDialogConfirmed() {
		if (menuState == 2 && menuTick > 1) {
			menuState = 1;
			return true;
		}
		return false;
	}

	/**
	 * Passes the key through when no panel has been shown or the panel has been open for more than
	 * one tick.
	 */
	public static int getDialogResult(int value) {
		if (!menuShown || menuState == 2 && menuTick > 1) {
			return value;
		}
		// -9999 matches no key case, so keys are ignored while a panel opens or closes.
		return -9999;
	}

	/**
	 * Draws the two choices only while the panel is fully open, with the cursor beside the chosen
	 * row. (fontHeight - 9) / 2 centres the 9 px cursor, so a 17 px font puts it 4 px down.
	 */
	public final void drawPanelChoices(String line1, String line2) {
		if (menuState != 2) {
			return;
		}
		BattleView.drawText(line1, 90, 165, 20, 16777215);
		BattleView.drawText(line2, 90, 185, 20, 16777215);
		switch (menuChoice) {
			case 0:
				drawCursor(70, 165 + (DisplayHost.fontHeight - 9) / 2, (byte)4, 16777215);
				return;
			case 1:
				drawCursor(70, 185 + (DisplayHost.fontHeight - 9) / 2, (byte)4, 16777215);
				break;
			default:
				break;
		}
	}

	/**
	 * Key -7 closes with menuChoice -1, but only when pressed is true. Keys -6, -5, 53 or 103
	 * close with the current choice. The two other key groups move menuChoice between 0 and 1.
	 */
	public static void handlePanelKeys(int i1, boolean pressed) {
		int key = DisplayHost.keyCode;
		switch (getDialogResult(key)) {
			case -7:
				if (!pressed) {
					return;
				}
				if (isDialogConfirmed()) {
					menuChoice = -1;
				}
				break;
			case -6:
			case -5:
			case 53:
			case 103:
				isDialogConfirmed();
				return;
			case -2:
			case 56:
			case 98:
				menuChoice = DisplayHost.indexBefore(menuChoice, 2, true);
				return;
			case -1:
			case 50:
			case 116:
				menuChoice = DisplayHost.indexAfter(menuChoice, 2, true);
				return;
			default:
				break;
		}
	}

	/**
	 * Draws a 9 px bar at x 70 with a triangle pointing right from x 71 to x 76.
	 */
	private static void drawCursor(int x, int y, byte dir, int color) {
		DisplayHost.graphics.setColor(color);
		DisplayHost.graphics.drawLine(70, y, 70, y + 9);
		DisplayHost.graphics.fillTriangle(71, y, 76, y + 4, 71, y + 9);
	}

	/**
	 * Draws the panel around anchor and moves its edges one step of height / 5: dir 0 opens, 1
	 * closes and 2 only redraws. It returns true, clamping the offset, when opening reaches height
	 * - 2 or closing reaches 0.
	 */
	private static boolean scrollMenu(int anchor, int height, byte dir) {
		menuStep = height / 5;
		if (!menuShown) {
			menuShown = true;
			BattleView.cacheTile(2, 30, 30, 0, 80);
		}
		if (BattleView.panelTiles[2] != null) {
			// menuOffset + 2 << 1 parses as (menuOffset + 2) * 2, so the panel grows equally above
			// and below anchor. Offset 58 at anchor 160 gives a 120 px panel from y 100.
			BattleView.drawPanel(2, 0, anchor - 2 - menuOffset, 240,
				menuOffset + 2 << 1, 10, 16777215);
		}
		if (menuAnchor != anchor) {
			menuAnchor = anchor;
		}
		if (dir == 0) {
			menuOffset += menuStep;
		} else if (dir == 1) {
			menuOffset -= menuStep;
		}
		if (menuOffset >= height - 2 && dir == 0) {
			menuOffset = height - 2;
			return true;
		}
		if (menuOffset <= 0 && dir == 1) {
			menuOffset = 0;
			return true;
		}
		return false;
	}

	/**
	 * Restarts the track that belongs to the current state: the title track for the listed states,
	 * the map track for 91, 93 and 94, and the "choose_npc" track for 95. Other states start
	 * nothing.
	 */
	public static void replayStateMusic() {
		switch (currentState) {
			case 0:
			case 2:
			case 11:
			case 44:
			case 64:
			case 74:
			case 75:
			case 76:
			case 79:
			case 101:
			case 104:
			case 111:
				try {
					DisplayHost.playAudio(new SoundPlayer("title_score"));
					return;
				} catch (Exception ex) {
					break;
				}
			case 91:
			case 93:
			case 94:
				try {
					DisplayHost.playAudio(new SoundPlayer("map"));
					return;
				} catch (Exception ex) {
					return;
				}
			case 95:
				try {
					DisplayHost.playAudio(new SoundPlayer("choose_npc"));
					return;
				} catch (Exception ex) {
					return;
				}
			default:
				break;
		}
	}

	public static void setVolumeLevel(int value) {
		volume = value;
		if (value < 0) {
			volume = 0;
		}
		// Volume is clamped to 0..VOLUME_MAX and scaled to 0..80. At the maximum, volumeLevel is
		// 80.
		if (volume > Options.VOLUME_MAX) {
			volume = Options.VOLUME_MAX;
		}
		DisplayHost.volume = 80 * volume / Options.VOLUME_MAX;
	}

	/**
	 * Creates the scenery bank on first need; a failed load leaves scenery null.
	 */
	private static void ensureOverlayImage() {
		if (scenery == null) {
			try {
				scenery = new SpriteBank("mp", 34, 34);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads currentState, which applyPendingState has already set to the state being entered.
	 */
	private static void releaseOverlayImage() {
		if (scenery != null) {
			switch (currentState) {
				case 91:
				case 93:
				case 94:
					return;
				default:
					scenery.clearCache();
					scenery = null;
					break;
			}
		}
	}

	/**
	 * Draws the w × h part of image that starts at (offsetX, offsetY) at screen point (x, y) by
	 * clipping and shifting the image. It then resets the clip to the full 240 × 320 screen, so
	 * any clip the caller had set is lost.
	 */
	public static void drawRegion(Image image, int x, int y, int offsetX,
		int offsetY, int w, int h) {
		DisplayHost.graphics.setClip(x, y, w, h);
		DisplayHost.graphics.drawImage(image, x - offsetX, y - offsetY, 20);
		DisplayHost.graphics.setClip(0, 0, 240, 320);
	}

	public static void drawImageRegion(Image image, int x, int y, int offsetX,
		int offsetY, int w, int h) {
		drawRegion(image, x, y, offsetX, offsetY, w, h);
	}

	public static int keyAsIs(int value) {
		return value;
	}

	/**
	 * Splits the description at battle.charIndex at '|' into 100 px lines for BattleView.labels2.
	 */
	public static void updateDescriptionLines() {
		BattleView.labels2 = splitText(battle.descriptions[battle.charIndex], '|', 100);
	}

	/**
	 * Codes 1–5 pick a fixed label, and any other code draws an empty one.
	 */
	private static void drawTopButton(int code) {
		String label;
		if (code == 4) {
			label = "\u8fd4\u56de";
		} else if (code == 5) {
			label = "\u8fde\u63a5";
		} else if (code == 1) {
			label = "\u6253\u5f00\u670d\u52a1";
		} else if (code == 2) {
			label = "\u67e5\u627e\u8bbe\u5907";
		} else if (code == 3) {
			label = "\u505c\u6b62";
		} else {
			label = "";
		}
		BattleView.drawLeftKeyLabel(label);
	}

	/**
	 * Uses the same code-to-label table as drawTopButton, for the right key.
	 */
	private static void drawBottomButton(int code) {
		String label;
		if (code == 4) {
			label = "\u8fd4\u56de";
		} else if (code == 5) {
			label = "\u8fde\u63a5";
		} else if (code == 1) {
			label = "\u6253\u5f00\u670d\u52a1";
		} else if (code == 2) {
			label = "\u67e5\u627e\u8bbe\u5907";
		} else if (code == 3) {
			label = "\u505c\u6b62";
		} else {
			label = "";
		}
		BattleView.drawRightKeyLabel(label);
	}

	public final void showMessage(String text, int topCode, int bottomCode) {
		BattleView.drawTiledBackground();
		drawHintLines(text, 5, 151, 20, 16777215, 0);
		drawTopButton(topCode);
		drawBottomButton(bottomCode);
	}

	/**
	 * Rows start at y 30 and are 20 px apart, and the selected row gets a 19 px bar starting 1 px
	 * above its text. Null items are skipped but keep their row.
	 */
	public final void showMenu(String title, String[] items, int selected,
		int leftCode, int rightCode) {
		BattleView.drawTiledBackground();
		BattleView.drawOutlinedText(title, 120, 0, 17, 16777215, 0);
		DisplayHost.graphics.setColor(0);
		DisplayHost.graphics.drawLine(0, 20, 240, 20);
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (i == selected) {
						DisplayHost.graphics.setColor(16160809);
						DisplayHost.graphics.fillRect(0, 30 + i * 20 - 1, 240, 19);
					}
					BattleView.drawOutlinedText(items[i], 10, 30 + i * 20, 20, 16777215, 0);
				}
			}
		}
		drawTopButton(leftCode);
		drawBottomButton(rightCode);
	}

	/**
	 * The 36 px band from y 142 sits behind the first text line, which drawHintLines places at y
	 * 151.
	 */
	public final void showHint(String text) {
		DisplayHost.graphics.setColor(7434352);
		DisplayHost.graphics.fillRect(0, 142, 240, 36);
		drawHintLines(text, 5, 151, 20, 16777215, 0);
	}

	private static StringBuffer writeState(StringBuffer buffer) {
		buffer.append(MahjongTable.turnSeat);
		buffer.append(",");

		// Field order is the wire format read back by restoreState. It is turnSeat, 136 deck, 4
		// boardCopy, two slots of 15 fields each (4 cards, count, 5 values, readyHand, flagD, kind,
		// wait, extra), deckPos, deckEnd, seat, 136 discardPile and 136 deckAux: 446 fields in all.
		// Adding or reordering a field here breaks the peer.
		for (int i = 0; i < 136; i++) {
			buffer.append(MahjongTable.deck[i]);
			buffer.append(",");
		}

		for (int i = 0; i < 4; i++) {
			buffer.append(MahjongTable.boardCopy[i]);
			buffer.append(",");
		}

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				buffer.append(battle.slots[i].handRows[j]);
				buffer.append(",");
			}

			buffer.append(battle.slots[i].opCount);
			buffer.append(",");

			for (int j = 0; j < 5; j++) {
				buffer.append(battle.slots[i].ops[j]);
				buffer.append(",");
			}

			buffer.append(battle.slots[i].ready ? 1 : 0);
			buffer.append(",");
			buffer.append(battle.slots[i].readyHand ? 1 : 0);
			buffer.append(",");
			buffer.append(battle.slots[i].state);
			buffer.append(",");
			buffer.append(battle.slots[i].lastOp);
			buffer.append(",");
			buffer.append(battle.slots[i].spare);
			buffer.append(",");
		}

		buffer.append(MahjongTable.deckPos);
		buffer.append(",");
		buffer.append(MahjongTable.deckEnd);
		buffer.append(",");
		buffer.append(MahjongTable.seat);
		buffer.append(",");

		for (int i = 0; i < 136; i++) {
			buffer.append(MahjongTable.discardPile[i]);
			buffer.append(",");
		}

		for (int i = 0; i < 136; i++) {
			buffer.append(MahjongTable.deckAux[i]);
			// The last deckAux value has no trailing comma; buildMessage appends the final one.
			if (i == 135) {
				break;
			}

			buffer.append(",");
		}

		return buffer;
	}

	/**
	 * Parses a value and rejects anything outside 0..limit with IllegalArgumentException, so limit
	 * 1 accepts only 0 and 1. In render that exception is caught and the whole message is dropped.
	 */
	private static int parseIndex(String field, int limit) {
		int value = Integer.parseInt(field);
		if (value < 0 || value > limit) {
			throw new IllegalArgumentException();
		}
		return value;
	}

	// Mirrors writeState from the peer's side, so seat-relative values are swapped.
	private static void restoreState(String[] fields, int i0) {
		int i = i0;
		// turnSeat is flipped to our seat's view. The drawnTileShown flag is true exactly when the result
		// is 1.
		BattleView.drawnTileShown = (MahjongTable.turnSeat = (parseIndex(fields[i++], 1) + 1) % 2) == 1;

		for (int i1 = 0; i1 < 136; i1++) {
			MahjongTable.deck[i1] = Byte.parseByte(fields[i++]);
		}

		for (int i1 = 0; i1 < 4; i1++) {
			MahjongTable.boardCopy[i1] = Long.parseLong(fields[i++]);
		}

		for (int i1 = 0; i1 < 2; i1++) {
			// The sender's slot i1 is stored in our slot (i1 + 1) % 2, so the peer's slot 0
			// becomes our slot 1.
			int i3 = (i1 + 1) % 2;

			for (int i4 = 0; i4 < 4; i4++) {
				battle.slots[i3].handRows[i4] = Long.parseLong(fields[i++]);
			}

			battle.slots[i3].opCount = Byte.parseByte(fields[i++]);

			for (int i5 = 0; i5 < 5; i5++) {
				battle.slots[i3].ops[i5] = Integer.parseInt(fields[i++]);
			}

			battle.slots[i3].ready = Integer.parseInt(fields[i++]) > 0;
			battle.slots[i3].readyHand = Integer.parseInt(fields[i++]) > 0;
			battle.slots[i3].state = Byte.parseByte(fields[i++]);
			battle.slots[i3].lastOp = Byte.parseByte(fields[i++]);
			battle.slots[i3].spare = Byte.parseByte(fields[i++]);
		}

		// The arrays above have already been overwritten when one of these checks throws.
		int deckPos = parseIndex(fields[i++], MahjongTable.deck.length);
		int deckEnd = parseIndex(fields[i++], MahjongTable.deck.length);
		int seat = parseIndex(fields[i++], MahjongTable.deckAux.length);
		MahjongTable.deckPos = deckPos;
		MahjongTable.deckEnd = deckEnd;
		MahjongTable.seat = seat;

		for (int i1 = 0; i1 < 136; i1++) {
			MahjongTable.discardPile[i1] = Byte.parseByte(fields[i++]);
		}

		for (int i1 = 0; i1 < 136; i1++) {
			// Each deckAux value becomes (b + 1) % 2, so 0 becomes 1 and 1 becomes 0.
			MahjongTable.deckAux[i1] = (byte)((Byte.parseByte(fields[i++]) + 1) % 2);
		}
	}

	/**
	 * Builds "my", the op, a comma, and the op's fields each followed by a comma, and records op
	 * in lastOp. Op 21 gives "my21,0," and op 13 gives "my13,0,". Op 10 without a profile name or
	 * stake sends only "my10,,", one empty field, which the reader's case 10 cannot index up to
	 * field 3.
	 */
	private String buildMessage(int op) {
		lastOp = op;
		StringBuffer buffer = new StringBuffer();
		buffer.append(op);
		buffer.append(",");
		switch (op) {
			case 10:
				if (battle.profileName != null && battle.profileStake != null) {
					buffer.append(battle.profileName);
					buffer.append(",");
					buffer.append(battle.profileStake);
					buffer.append(",");
					buffer.append(battle.imageIndex);
				}
				break;
			case 12:
				buffer.append(battle.luckyFan);
				buffer.append(",");
				buffer.append(battle.luckRoll);
				buffer.append(",");
				buffer.append(MahjongTable.phase);
				buffer.append(",");
				buffer = writeState(buffer);
				break;
			case 13:
			case 19:
				buffer.append(0);
				break;
			case 14:
				buffer.append(battle.askHelp ? 1 : 0);
				buffer.append(",");
				buffer = writeState(buffer);
				break;
			case 15:
				buffer.append(battle.callKind);
				buffer.append(",");
				buffer.append(battle.calledOp);
				buffer.append(",");
				buffer.append(battle.calledTile);
				buffer.append(",");
				buffer.append(battle.givingSeat);
				buffer.append(",");
				buffer.append(battle.takingSeat);
				buffer.append(",");
				buffer.append(MahjongTable.discardCount);
				buffer.append(",");
				buffer.append(MahjongTable.resultMode);
				buffer.append(",");

				for (int i = 0; i < 5; i++) {
					buffer.append(MahjongTable.bestMoves[i]);
					buffer.append(",");
				}

				buffer.append(MahjongTable.flags);
				buffer.append(",");
				buffer.append(MahjongTable.bestScore);
				buffer.append(",");

				for (int i = 0; i <= 80; i++) {
					buffer.append(MahjongTable.bestHints[i]);
					buffer.append(",");
				}

				buffer = writeState(buffer);
				break;
			case 21:
				buffer.append("0");
				break;
			default:
				break;
		}
		buffer.append(",");
		return "my" + buffer.toString();
	}

	/**
	 * Stops and drops the link dialog, and does nothing when there is none. With dialog null,
	 * sendMessage sends nothing.
	 */
	public static void cancelDialog() {
		if (dialog == null) {
			return;
		}
		dialog.stop();
		dialog = null;
	}

	// Messages 12, 14 and 15 arrive in five "my"-prefixed chunks; each chunk is acknowledged with message 21.
	public final void receiveMessage(String message) {
		// Messages without the "my" prefix are ignored, and the prefix is stripped before storing.
		if (!message.substring(0, 2).equals("my")) {
			return;
		}
		// Only the first chunk is recognised, by the op in characters 2–3. While collecting is
		// set, later chunks are appended whatever they start with.
		if (!collecting && (message.substring(2, 4).equals("12") ||
			message.substring(2, 4).equals("14") ||
			message.substring(2, 4).equals("15"))) {
			collecting = true;
			msgBuffer = message.substring(2);
			chunkCount = 1;
			sendMessage(21);
			return;
		}
		if (collecting) {
			msgBuffer = msgBuffer + message.substring(2);
			// Five chunks complete a message: the first sets chunkCount to 1, and the fourth
			// append raises it to 5.
			if (++chunkCount >= 5) {
				collecting = false;
				chunkCount = 0;
				msgReady = true;
			}
			sendMessage(21);
			return;
		}
		msgBuffer = message.substring(2);
		msgReady = true;
	}

	public static void clearBusyFlag() {
		battle.menuOpen = false;
	}

	/**
	 * Does nothing without a dialog. Ops 12, 14 and 15 are cut into five pieces and queued for
	 * render, and every other op is sent at once.
	 */
	public final void sendMessage(int op) {
		if (dialog == null) {
			return;
		}

		switch (op) {
			case 12:
			case 14:
			case 15: {
				// Long messages are split into five parts and sent from render().
				int length = buildMessage(op).length();
				int chunk = length / 5;

				for (int c = 0; c < 5; c++) {
					// Pieces are length / 5 characters, with the last taking the remainder; 2003
					// characters give four pieces of 400 and one of 403. Piece 0 keeps the prefix
					// buildMessage adds, and the others get "my" so the receiver can strip it from
					// each.
					if (c == 0) {
						msgChunks[c] = buildMessage(op).substring(chunk * c, chunk * (c + 1));
					} else if (c == 4) {
						msgChunks[c] = "my" + buildMessage(op).substring(chunk * c);
					} else {
						msgChunks[c] = "my" + buildMessage(op).substring(chunk * c, chunk * (c + 1));
					}
				}

				chunksReady = true;
				clearToSend = true;
				return;
			}
			default:
				dialog.sendMessage(buildMessage(op));
				return;
		}
	}

	/**
	 * Only state 0 is acted on, by moving to state 109.
	 */
	public final void setLinkState(int state) {
		if (state == 0) {
			requestState(109);
		}
	}

	/**
	 * Draws text wrapped by SpriteSheet.wrapText, whose result is read as a line count followed by
	 * line lengths, at x 5 from y 151 with 20 px per line.
	 */
	private static void drawHintLines(String text, int x, int top, int size,
		int color, int pad) {
		byte[] lines = SpriteSheet.wrapText(text, 230, 6);
		int start = 0;
		int lineY = 151;
		for (int i = 1; i <= lines[0]; i++) {
			BattleView.drawOutlinedText(text.substring(start, start + lines[i]), 5, lineY, 20, color, 0);
			lineY += 20;
			start += lines[i];
		}
	}

	/**
	 * Draws the lines described by lineLengths, each centred on x 120 (anchor 17 is TOP|HCENTER)
	 * and 18 px below the previous one. Line n starts after the first n stored lengths, and the
	 * last line runs to the end of text. Ends are capped at text.length(), so a shorter text does
	 * not index past its end.
	 */
	private void drawWrapped(Graphics graphics, String text, int x, int top, int size) {
		graphics.setFont(DisplayHost.font);
		graphics.setColor(16777215);
		int start = 0;
		for (int line = 0; line < lineLengths[0]; line++) {
			if (line == 0) {
				start = 0;
			} else {
				start += lineLengths[line];
			}
			int end;
			if (line + 1 >= lineLengths[0]) {
				end = text.length();
			} else {
				end = start + lineLengths[line + 1];
			}
			if (end >= text.length()) {
				end = text.length();
			}
			if (start < end) {
				graphics.drawString(text.substring(start, end), 120, top + 18 * line, 17);
			}
		}
	}

	/**
	 * Moves to state 120, where the order's response is laid out and shown.
	 */
	public final void showLoading() {
		requestState(120);
	}

	/**
	 * Asks the platform, through MIDlet.platformRequest, to open the homepage and ignores any
	 * failure. It then calls notifyDestroyed, so the application ends either way.
	 */
	private void openHomepage() {
		launching = false;
		try {
			MainMidlet.instance.platformRequest("\nhttp://wap.games.example/?from=game\n");
		} catch (Exception ex) {
		}
		launching = true;
		MainMidlet.instance.notifyDestroyed();
	}
}
