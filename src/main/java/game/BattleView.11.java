/*
 * Draws and drives three screens of the two-player mode: an SMS invite form, an options page for
 * the player's icon and two text fields, and the waiting room before a match. Each screen has a
 * draw method, a key handler that reads DisplayHost.keyCode through GameCanvas.identity, and a
 * per-frame tick that advances blink and double-tap counters. Text fields share one multi-tap
 * input state (lastKey, roundIndex, doubleTapCounter), so a field change resets it before the next
 * key. Screen changes go through GameCanvas.requestState, and the waiting room sends the ready and
 * start messages through game.
 */
package game;

import app.host.DisplayHost;
import app.host.SmsSender;
import app.data.MahjongTable;
import javax.microedition.lcdui.Graphics;

/**
 * Screens for the SMS invite form, the options page and the two-player
 * waiting room.
 */
public final class BattleView {

    public static GameCanvas game;
    public static int sharedIndex = 0;
    int posX;
    int posY;
    static int frameCounter;
    int step;
    public int sceneIndex;
    public static long lastTime = -1L;
    public boolean finished;
    public boolean visible;
    public int startRoll;
    public int startValue;
    int tickCount;
    boolean active;
    public int[] values;
    public int valueCount;
    public int selectedValue;
    public byte lastAction;
    public boolean enabled;
    static boolean initialized;
    public static byte mode;
    public static int sharedCounter = 0;
    boolean dirty;
    static boolean loaded;
    public static byte difficulty = 0;
    public int currentIndex;

    // ----- Invite form -----
    private String friendName;
    private String myName;
    private String footerText;     // friend's phone number
    String[] labels;
    int menuIndex;                 // currently highlighted form field
    private int frameTick;         // cursor blink counter for the invite form

    // ----- Multi-tap input -----
    private int doubleTapCounter;  // frames since the last digit key
    /**
     * Holds the sentinel 0x0FFFFFFF when no key is pending, the same value endIfNotDefault treats
     * as no key at all.
     */
    private int lastKey;           // last digit key pressed (for double-tap detection)
    private int roundIndex;        // position within the key's letter cycle
    private char tapChar;          // last mapped character from digit key
    private String tempResult;     // scratch string used during multi-tap char input

    // ----- Options / waiting screen -----
    private int focusIndex;        // cursor blink counter for the options screen
    public String deviceName;
    public String caption;
    public int peerImageIndex;
    public String accountType;
    public String accountVersion;
    public int imageIndex;         // currently selected image/icon index
    /**
     * Static, so every BattleView instance shares the focused options row, and it keeps its value
     * between visits to the options page.
     */
    static int globalCounter;      // focused options row: 0 icon, 1 type, 2 version
    private int bufferSize;        // dot counter of the "sending" animation
    boolean connected;             // peer has connected
    boolean hasMessage;            // ready message already sent
    private int animOffset;

    /**
     * Clears the multi-tap input state.
     */
    public final void resetState() {
        doubleTapCounter = 0;
        // Uses the sentinel that multiTapInput checks, so the first key after a reset always
        // starts a new character instead of cycling the old one.
        lastKey = 0x0FFFFFFF;
        roundIndex = 0;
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
        lastKey = 0x0FFFFFFF;
        roundIndex = 0;
        doubleTapCounter = 0;
    }

    /**
     * Map a digit key to the current character in the multi-tap sequence.
     * Each digit cycles through 3-4 characters for each repeat.
     */
    private char mapKeyToChar(int paramInt) {
        // Both the digit code and a letter code map to the same cycle, and roundIndex picks the
        // offset into it, so '2' gives a, b, c for rounds 0 to 2 and '7' gives p to s for rounds 0
        // to 3. An unmatched key leaves tapChar unchanged.
        switch (paramInt) {
        case 50:
        case 116:
            tapChar = (char) ('a' + roundIndex);
            break;
        case 51:
        case 121:
            tapChar = (char) ('d' + roundIndex);
            break;
        case 52:
        case 102:
            tapChar = (char) ('g' + roundIndex);
            break;
        case 53:
        case 103:
            tapChar = (char) ('j' + roundIndex);
            break;
        case 54:
        case 104:
            tapChar = (char) ('m' + roundIndex);
            break;
        case 55:
        case 118:
            tapChar = (char) ('p' + roundIndex);
            break;
        case 56:
        case 98:
            tapChar = (char) ('t' + roundIndex);
            break;
        case 57:
        case 110:
            tapChar = (char) ('w' + roundIndex);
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
                    && (paramInt != 0x0FFFFFFF)) {
                // Keys 7 and 9 cycle through four letters and the rest through three. Pressing '2'
                // three times within the window gives "a", then "b", then "c", and a fourth press
                // wraps roundIndex 3 % 3 back to 0 and gives "a" again.
                roundIndex += 1;
                roundIndex %= ((paramInt == 55) || (paramInt == 57)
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
            if (menuIndex == i) {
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

        // labels
        int ly = 8 + 8; // start y
        // Labels start at y 16 with the same 40 px spacing. A null field shows as an empty value
        // after its label.
        drawText(
                new StringBuffer().append("您的好友称呼您为：").append(
                        friendName == null ? "" : friendName).toString(),
                8, ly, 20,
                menuIndex == 0 ? 0xFFFFFF : 0x7C7C7C);
        drawText(
                new StringBuffer().append("您称呼您的好友为：").append(
                        myName == null ? "" : myName).toString(),
                8, ly + 40, 20,
                menuIndex == 1 ? 0xFFFFFF : 0x7C7C7C);
        drawText("您好友的手机号码为：", 8, ly + 40 * 2, 20,
                menuIndex == 2 ? 0xFFFFFF : 0x7C7C7C);
        drawText(footerText == null ? "" : footerText, 8, ly + 22 + 40 * 2, 20,
                menuIndex == 2 ? 0xFFFFFF : 0x7C7C7C);

        // Hint lines start at 136 and each adds 19 before drawing, so the first label line lands
        // at y 155 inside the panel drawn from y 148.
        int lineY = ly + 40 * 2 + 22 + 18;
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                lineY += 19;
                drawText(labels[i], 8, lineY, 20, 0xFFFFFF);
            }
        }

        // blinking cursor
        if (frameTick % 8 < 5) {
            switch (menuIndex) {
            case 0:
                drawText("|", measureWidth(8,
                        "您的好友称呼您为：", friendName), ly, 20, 0xFFFFFF);
                break;
            case 1:
                drawText("|", measureWidth(8,
                        "您称呼您的好友为：", myName), ly + 40, 20, 0xFFFFFF);
                break;
            case 2:
                drawText("|", measureWidth(8, null, footerText),
                        ly + 40 * 2 + 18, 20, 0xFFFFFF);
                break;
            }
        }

        // soft keys
        if (GameCanvas.currentState == 108) {
            drawTopBanner("发送");
            drawBottomBanner("返回");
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
        switch (GameCanvas.identity(DisplayHost.keyCode)) {
        case -7: // back
            GameCanvas.requestState(64);
            break;
        case -6: // left softkey — send
        case -5: // fire — send
            // Sending needs all three fields filled and a number of at least 3 digits; otherwise
            // the key is ignored. The text puts the caller's chosen name for the friend first,
            // then "：" and the name the friend uses for the caller, then the fixed promotion text.
            // State 110 is requested right after the send call, which shows the progress overlay.
            if ((footerText != null) && (myName != null)
                    && (friendName != null)) {
                if (footerText.length() < 3) {
                    return;
                }
                SmsSender.sendSms(footerText, new StringBuffer()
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
            menuIndex = DisplayHost.nextIndex(menuIndex, 3, true);
            resetInput();
            break;
        case -1: // up
            menuIndex = DisplayHost.prevIndex(menuIndex, 3, true);
            resetInput();
            break;
        case -3: // left — delete
            // Left deletes one character from whichever field is focused and never moves focus.
            switch (menuIndex) {
            case 0:
                friendName = removeLastChar(friendName);
                return;
            case 1:
                myName = removeLastChar(myName);
                break;
            case 2:
                footerText = removeLastChar(footerText);
                return;
            }
            return;
        default:
            switch (menuIndex) {
            case 0:
                // Names use multi-tap letters; a null result from a non-letter key leaves the name
                // as it was.
                tempResult = multiTapInput(friendName,
                        GameCanvas.identity(DisplayHost.keyCode));
                friendName = tempResult == null ? friendName : tempResult;
                return;
            case 1:
                tempResult = multiTapInput(myName,
                        GameCanvas.identity(DisplayHost.keyCode));
                myName = tempResult == null ? myName : tempResult;
                break;
            case 2:
                // The phone field takes plain digits, at most 11.
                footerText = applyDigitKey(footerText,
                        GameCanvas.identity(DisplayHost.keyCode), 11, false);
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
    public final void drawOptions(Graphics paramGraphics) {
        drawTiledBackground();

        // draw three row labels
        paramGraphics.drawImage(GameCanvas.assets.getImage(8), 39,
                85, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawImage(GameCanvas.assets.getImage(9), 39,
                85 + 50, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawImage(GameCanvas.assets.getImage(10), 39,
                85 + 100, Graphics.TOP | Graphics.LEFT);

        // --- selected icon ---
        int iconH = GameCanvas.assets.getImage(8).getHeight();
        int iconW = GameCanvas.assets.getImage(8).getWidth();
        // Icons are images 2 to 7, chosen by imageIndex, which handleModeKeys steps through six
        // values with wrap.
        paramGraphics.drawImage(GameCanvas.assets.getImage(2 + imageIndex),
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
        switch (globalCounter) {
        case 0: // icon row — draw arrows
            // On the icon row, pulsing markers are drawn 30 px left and 3 px right of the icon,
            // using image 2's width, to show that left and right change it.
            drawPulseA(152 - GameCanvas.assets.getImage(2).getWidth() / 2 - 30,
                    85 + iconH / 2 - 5);
            drawPulseB(152 + GameCanvas.assets.getImage(2).getWidth() / 2 + 3,
                    85 + iconH / 2 - 5);
            break;
        case 1:
            if (focusIndex % 8 < 5) {
                drawText("|", measureWidth(typeX, accountType, null),
                        typeY + 50, 20, 0);
            }
            break;
        case 2:
            if (focusIndex % 8 < 5) {
                drawText("|", measureWidth(typeX, accountVersion, null),
                        typeY + 100, 20, 0);
            }
            break;
        }

        // label drawing
        drawText(accountType == null ? "" : accountType, typeX, typeY + 50, 20,
                globalCounter == 1 ? 0 : 0x7C7C7C);
        drawText(accountVersion == null ? "" : accountVersion, typeX, typeY + 100, 20,
                globalCounter == 2 ? 0 : 0x7C7C7C);

        // bottom soft-key bar
        drawBottomBanner((String) null);
    }

    /**
     * Handle key events for the options menu.
     * Up/down switches the highlighted row. When a text row is active, keys
     * are entered or deleted with left.  When the icon row is active, left/right
     * rotates through available icon options.
     */
    public final void handleModeKeys() {
        // The icon row is handled before navigation, so left and right change the icon only when
        // row 0 was already focused before this key.
        if (globalCounter == 0) {
            switch (GameCanvas.identity(DisplayHost.keyCode)) {
            case -4: // right
            case 54: // '6'
            case 104: // 'h'
                imageIndex = DisplayHost.nextIndex(imageIndex, 6, true);
                break;
            case -3: // left
            case 52: // '4'
            case 102: // 'f'
                imageIndex = DisplayHost.prevIndex(imageIndex, 6, true);
                break;
            }
        }
        switch (GameCanvas.identity(DisplayHost.keyCode)) {
        case -7: // back
            GameCanvas.requestState(64);
            break;
        case -2: // down
            globalCounter = DisplayHost.nextIndex(globalCounter, 3, true);
            break;
        case -1: // up
            globalCounter = DisplayHost.prevIndex(globalCounter, 3, true);
            break;
        }
        // text input for non-icon rows
        if (globalCounter > 0) {
            // This block sees the same key after navigation has run, but up and down are not digit
            // keys, so multiTapInput returns null and the field stays unchanged. Left deletes
            // here, since on these rows it is not used to change the icon.
            switch (GameCanvas.identity(DisplayHost.keyCode)) {
            case -3: // left / delete
                switch (globalCounter) {
                case 1:
                    accountType = removeLastChar(accountType);
                    break;
                case 2:
                    accountVersion = removeLastChar(accountVersion);
                    break;
                }
                break;
            default:
                switch (globalCounter) {
                case 1:
                    tempResult = multiTapInput(accountType,
                            GameCanvas.identity(DisplayHost.keyCode));
                    accountType = tempResult == null ? accountType : tempResult;
                    break;
                case 2:
                    // The version field takes at most 2 digits, with no leading zero.
                    accountVersion = applyDigitKey(accountVersion,
                            GameCanvas.identity(DisplayHost.keyCode), 2, false);
                    break;
                }
            }
        }
    }

    /**
     * Called each frame on the options screen. Advances the cursor blink and
     * the double-tap window.
     */
    public final void tickSend() {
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
        drawBottomBanner("回主菜单");
        switch (GameCanvas.identity(DisplayHost.keyCode)) {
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
        // The invite form is redrawn first, and the overlay is added only when game.hitTest(160,
        // 40, false) returns true.
        drawInviteForm();
        if (game.hitTest(160, 40, false)) {
            String str1;

            switch (SmsSender.result) {
            case 0: // sending...
                // The dots animate by cutting the 8-character text to 5 + bufferSize % 4
                // characters: none, one, two, then three dots. The x is centred on the full text's
                // width, so the text does not shift as dots appear.
                bufferSize++;
                str1 = "短信发送中...";
                drawText(str1.substring(
                        0,
                        str1.length()
                                - 3 + bufferSize % 4),
                        (240 - DisplayHost.font.stringWidth("短信发送中..."))
                                / 2, 8 + 143, 20, 16777215);
                break;
            case 1: // success
                drawText("发送成功", 120, 8 + 143, 17, 0xFFFFFF);
                drawBottomBanner("返回");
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
                drawBottomBanner("返回");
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
            switch (GameCanvas.identity(DisplayHost.keyCode)) {
            case -7:
                GameCanvas.isDialogConfirmed();
                break;
            }
            break;
        }
        case -1: {
            switch (GameCanvas.identity(DisplayHost.keyCode)) {
            case -7:
                GameCanvas.isDialogConfirmed();
                break;
            }
            break;
        }
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Waiting / start screen                                                 */
    /* ---------------------------------------------------------------------- */

    /**
     * Draw the waiting-to-start screen.
     * Shows the peer's info panel, a status message and the own icon.
     * When connected as the host, a "开局" soft-key is available.
     */
    public final void drawWaitingScreen(Graphics paramGraphics) {
        drawTiledBackground();

        // draw the three row labels
        paramGraphics.drawImage(GameCanvas.assets.getImage(8),
                80 - 33, 38, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawImage(GameCanvas.assets.getImage(9),
                80 - 33, 84, Graphics.TOP | Graphics.LEFT);
        paramGraphics.drawImage(GameCanvas.assets.getImage(10),
                80 - 33, 130, Graphics.TOP | Graphics.LEFT);

        final int panelY0 = 38;
        final int panelY1 = 84;
        final int panelY2 = 130;
        int panelH = GameCanvas.assets.getImage(8).getHeight();

        // The peer's icon, name and second line are drawn only once connected is true; before
        // that, only the labels show.
        if (connected) {
            // peer's icon
            paramGraphics.drawImage(GameCanvas.assets.getImage(2 + peerImageIndex),
                    147, panelY0 + panelH / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // peer's name
            drawOutlinedText(deviceName, 147,
                    panelY1 + panelH - 18, 17, 0xFFFFFF, 0);

            // second info line
            drawOutlinedText(
                    GameCanvas.role == 1 ? accountVersion : caption,
                    147, panelY2 + panelH - 18,
                    17, 0xFFFFFF, 0);
        }

        // status text while waiting for host
        if (GameCanvas.role == 2) {
            drawOutlinedText("等待对方开局……", 120,
                    186, 17, 0xFFFFFF, 0);
        }

        // own icon + name
        paramGraphics.drawImage(GameCanvas.assets.getImage(2 + imageIndex),
                120,
                225, 17);
        drawOutlinedText(accountType, 120, 227
                + GameCanvas.assets.getImage(2 + imageIndex).getHeight(), 17, 0xFFFFFF, 0);

        // "开局" button (host only)
        if ((GameCanvas.role == 1) && connected) {
            drawTopBanner("开局");
        }
        drawBottomBanner("退出");
    }

    /**
     * Handle key events during the waiting screen.
     */
    public final void handleStartKeys() {
        switch (GameCanvas.identity(DisplayHost.keyCode)) {
        case -7: // back / exit
            GameCanvas.cancelDialog();
            GameCanvas.requestState(64);
            break;
        case -6: // left softkey
        case -5: // fire
            // Starting needs the ready message already sent, a connected peer and role 1.
            // initBoard runs before message 12 is sent, so the new roll and shuffled deck are in
            // place when the message goes out, and then state 81 is requested.
            if (hasMessage && connected && (GameCanvas.role == 1)) {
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
        // connected. hasMessage keeps either from sending twice, so this can be called every
        // frame.
        if (GameCanvas.role == 1) {
            if (!hasMessage) {
                game.sendMessage(10);
                hasMessage = true;
            }
        } else if (connected && !hasMessage) {
            game.sendMessage(10);
            hasMessage = true;
        }
    }

    /**
     * Host only: rolls the opening values and restarts the game.
     */
    private void initBoard() {
        // The role check repeats the caller's, so other roles never roll values or reshuffle.
        if (GameCanvas.role != 1) {
            return;
        }
        startRoll = DisplayHost.randomInt(0, 5);
        startValue = DisplayHost.randomInt(3, 40);
        // MahjongTable.drawMode is copied from phase before the deck is shuffled, and restartGame
        // runs last, after both.
        MahjongTable.drawMode = MahjongTable.phase;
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
                game.syncState == 15 ? "同步中"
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
    public final void paintWithCheck(Graphics paramGraphics) {
        paint(paramGraphics);
        // The pending dialog text is drawn over the screen only when game.hitTest(160, 30, false)
        // returns true.
        if (game.hitTest(160, 30, false)) {
            GameCanvas.drawPendingText();
        }
    }

    /**
     * Any key press dismisses the dialog.
     */
    public static void endIfNotDefault() {
        // Any real key closes the dialog; only the no-key sentinel is ignored.
        if (GameCanvas.identity(DisplayHost.keyCode) != 0x0FFFFFFF) {
            GameCanvas.isDialogConfirmed();
        }
    }

}
