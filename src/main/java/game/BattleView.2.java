/*
 * Drives several menu and settings screens: picking characters into slots, three versions of an
 * animated menu, a volume screen, a statistics screen and a settings submenu. Key handlers read
 * the current key through GameCanvas.getDialogResult(DisplayHost.keyCode), move cursor fields and
 * call GameCanvas.requestState to change screen. Paint methods draw from those same fields. The
 * tick methods step the animations: advanceCursor* raise resultA every frame so menu rows appear
 * one at a time, and tick3 runs the slot insert and remove animation and moves on once every slot
 * is filled. The statistics arrays and bonusSeed are static, so all instances share them.
 */
package game;

import app.data.EncoderState;
import app.host.DisplayHost;
import app.host.SoundPlayer;
import app.render.ImageScaler;
import javax.microedition.lcdui.Graphics;

public final class BattleView 
{
    /**
     * Shared canvas, used here to draw confirm dialogs and to send message 20 before leaving from
     * the tertiary menu.
     */
    public static GameCanvas game;
    public int status;
    public static String[] messages;
    public static EncoderState encoderState;
    public static int counter = 0;

    int cursor2 = -1;
    
    /**
     * Only tick3 resets this to 0. handleSlotKeys ignores every key while it is non-zero.
     */
    int callTile;         // 0空闲 1放入动画 2移出动画
    int charIndex;    // 当前选中的编号 (5~10)
    int cropStep;    // 动画帧数
    boolean active5; // 闪烁方向
    private int blinkTimer;
    /**
     * Read once, when the object is built. It then bounds the primary menu's reveal ramp, its row
     * loops and its cursor wrap.
     */
    private int menuCount = menuItems.length;
    private String menuItems2[] = {"继续游戏", "开运牌型", "番形速查", "游戏设置", "游戏帮助", "回主菜单"};
    private int menuItemCount = menuItems2.length;
    private int secondaryCount = menuItemsWithStats.length;
    /**
     * Frame counter raised by advanceCursor*. Panels grow while it is 8 or less, and after that
     * one text row appears per frame.
     */
    private int resultA;
    /**
     * Index of the highlighted menu row, which is drawn black while the other rows are white.
     */
    private int resultB;

    private static int attackBonus[] = new int[3];       // 自摸局数
    private static int defenseBonus[] = new int[3];       // 点炮局数
    private static int speedBonus[] = new int[3];       // 总局数
    private static int hpBonus[] = new int[3];      // 输牌局数
    private static int mpBonus[] = new int[3];       // 胡牌局数
    private static int bestScores[] = new int[3];         // 最高番数
    /**
     * Column (0..2) read from every statistics array. It is only changed by wrapping over 3, so it
     * stays a valid index and a valid substring offset.
     */
    private static int bonusSeed;   // 统计级别 (初级/中级/高级)
    boolean ready3;

    private int fadeLevel;
    int alpha;
    /**
     * One colour per filled volume bar. paintVolume indexes it by bar number, so
     * AudioSettings.volumeLevels may not exceed four.
     */
    private static int levelColors[]={0xFABC00, 0xFA6A00, 0xFA4700, 0xFA0000};

    int phase;
    boolean scrolling;// 移动动画
    boolean cartShown;
    public int currentScene;
    /**
     * Only bits 8..10 are ever tested here, by both the lock check and the random fill.
     */
    private int unlockedMask;      // 第x位表示是否开启(0没开启 1开启)
    int goalX;
    public static byte defaultStatIndex = 0;                        // 默认统计级别
    /**
     * While true, the primary and secondary select handlers send keys to the dialog instead of the
     * menu.
     */
    boolean confirmDialogOpen;
    int bonusCount;
    String labels[];

    /**
     * Handles keys on the slot screen. charIndex moves over 5..10, and confirm either toggles that
     * character in or out of a slot or, for 10, fills every empty slot at random.
     */
    public final void handleSlotKeys() {
        if (callTile != 0)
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
                for (int i = 0; i < cardIds.length; i++) {
                    if (i == 1)
                        continue;
                    // Draws again until an id is found that no earlier slot (other than slot 1)
                    // already holds. Filled slots keep their ids.
                    while (cardIds[i] == -1) {
                        boolean taken = false;
                        int id = DisplayHost.randomInt(0, range) + 5;
                        for (int j = 0; j < i; j++)
                            if (j != 1 && cardIds[j] == id) {
                                taken = true;
                                break;
                            }
                        if (!taken)
                            cardIds[i] = id;
                    }
                }
                for (int i = 0; i < cardIds.length; i++)
                    new StringBuffer().append("pler_ID[").append(i).append("]").toString();
                // Same finishing sequence that tick3 runs after the last manual insertion: refresh
                // the slots, take the scene from slot 0, then request state 81.
                updateSlots();
                currentScene = cardIds[0];
                GameCanvas.requestState(81);
                return;
            }
            // Toggle. If the character is already in a slot, it is cleared and a remove animation
            // starts at step 3, counting down. Otherwise it goes into the first empty slot and the
            // insert animation starts at step 0, counting up. If no slot is empty, nothing
            // happens.
            boolean notFound = true;
            for (int i = 0; i < cardIds.length; i++)
                if (i != 1 && cardIds[i] == charIndex) {
                    callTile = 2;
                    cropStep = 3;
                    cardIds[i] = -1;
                    notFound = false;
                    break;
                }
            if (notFound) {
                for (int i = 0; i < cardIds.length; i++)
                    if (i != 1 && cardIds[i] == -1) {
                        callTile = 1;
                        cropStep = 0;
                        cardIds[i] = charIndex;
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
            GameCanvas.markDirty();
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
            GameCanvas.markDirty();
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
        // The insert animation runs four more ticks (cropStep 1..4) and then ends. The screen only
        // moves on when no slot other than slot 1 is still -1.
        if (callTile == 1) {
        	cropStep++;
        	if (cropStep > 3) {
                callTile = 0;
                boolean allFilled=true;
                for (int i=0;i<cardIds.length;++i)
                    if (i!=1&&cardIds[i]==-1) {
                        allFilled=false;
                        break;
                    }
                if (allFilled){
                    updateSlots();
                    currentScene = cardIds[0];
                    GameCanvas.requestState(81);
                }
            }
        } 
        else if (callTile == 2) {
            cropStep--;
            if (cropStep < 0)
                callTile = 0;
        }
    }

    /**
     * One character id per slot, where -1 means empty. Index 1 is skipped by every slot loop.
     */
    private int cardIds[];

    /**
     * Ends the reveal ramp once every row has shown: row i appears when resultA passes 8 + i.
     * Example: a 6-row menu requests state 97 when resultA reaches 15.
     */
    public final void advanceCursorPrimary() {
        tickActions();
        resultA++;
        if (resultA > menuCount + 8)
			GameCanvas.requestState(97);
    }
    /**
     * Same ramp as the primary version, bounded by secondaryCount, and it leads to state 99.
     */
    public final void advanceCursorSecondary() {
        tickActions();
        resultA++;
        if (resultA > secondaryCount + 8)
            GameCanvas.requestState(99);
    }
    /**
     * Same ramp as advanceCursorSecondary, but it leads to state 112.
     */
    public final void advanceCursorSecondaryAlt() {
        tickActions();
        resultA++;
        if (resultA > secondaryCount + 8)
            GameCanvas.requestState(112);
    }
    
    
    public final void updateSelection() {
        tickActions();
    }
    public final void updateDisplay() {
        tickActions();
    }
    

    
    /**
     * Animated menu. drawMenuItems gets min(resultA, menuCount) panels, so the panels build first
     * and the labels follow. The icon's x is centred on the screen width of 240 using 18 pixels
     * per character of menuItemsWithStats[4]. Example: a 4-character label gives (240 + 72) / 2 +
     * 2 = 158.
     */
    public final void paintPrimaryMenu(Graphics graphics) {
        paint(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, (resultA > menuCount ? menuCount : resultA), resultB);
        if (resultA > 8) {
            for (int i = 0; i < (resultA - 8) && i < menuCount; i++) {
                drawText(menuItems[i], 120, 25 + i * 30 + 3, 17, i == resultB ? 0 : 0xFFFFFF);
                if (i == 4)
                    graphics.drawImage(GameCanvas.menuImages.getImage(3), ((240 + menuItemsWithStats[4].length() * 18) / 2) + 2, 148, 20);
            }
        }
    }
    public final void paintSecondaryMenu(Graphics graphics) {
        paint(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, (resultA > secondaryCount ? secondaryCount : resultA), resultB);
        if (resultA > 8) {
            for (int i = 0; i < (resultA - 8) && i < secondaryCount; i++) {
                drawText(menuItemsWithStats[i], 120, 25 + i * 30 + 3, 17, i == resultB ? 0 : 0xFFFFFF);
                if (i == 4)
                    graphics.drawImage(GameCanvas.menuImages.getImage(3), ((240 + menuItemsWithStats[4].length() * 18) / 2) + 2, 148, 20);
            }
        }
    }
    /**
     * Same reveal as the other two versions, over menuItems2, with no icon.
     */
    public final void paintTertiaryMenu(Graphics graphics) {
        paint(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, (resultA > menuItemCount ? menuItemCount : resultA), resultB);
        if (resultA > 8) {
            for (int i = 0; i < (resultA - 8) && i < menuItemCount; i++)
                drawText(menuItems2[i], 120, 25 + i * 30 + 3, 17, i == resultB ? 0 : 0xFFFFFF);
        }
    }
    /**
     * Static form of the primary menu, with every row drawn at once. The dialog buttons are drawn
     * only while confirmDialogOpen is set and drawDialogBox returns true.
     */
    public final void paintPrimaryList(Graphics graphics) {
        paint(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, menuCount, resultB);
        for (int i = 0; i < menuCount; i++)
            drawText(menuItems[i], 120, 25 + i * 30 + 3, 17, i == resultB ? 0 : 0xFFFFFF);
        graphics.drawImage(GameCanvas.menuImages.getImage(3), ((240 + menuItemsWithStats[4].length() * 18) / 2) + 2, 148, 20);
        if (confirmDialogOpen && game.drawDialogBox(160, 60, false)) {
            GameCanvas.dialogTick();
            game.drawDialogButtons("是", "否");
        }
        drawTopBanner(null);
        drawBottomBanner(null);
    }
    /**
     * Static form of the secondary menu, with the same icon and confirm-dialog overlay as the
     * primary list.
     */
    public final void paintSecondaryList(Graphics graphics) {
        paint(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, secondaryCount, resultB);
        for (int i = 0; i < secondaryCount; i++)
            drawText(menuItemsWithStats[i], 120, 25 + i * 30 + 3, 17, i==resultB ? 0 : 0xFFFFFF);
        graphics.drawImage(GameCanvas.menuImages.getImage(3), ((240 + menuItemsWithStats[4].length() * 18) / 2) + 2, 148, 20);
        if (confirmDialogOpen && game.drawDialogBox(160, 60, false)) {
            GameCanvas.dialogTick();
            game.drawDialogButtons("是", "否");
        }
        drawTopBanner(null);
        drawBottomBanner(null);
    }
    /**
     * Static form of the tertiary menu: no icon and no dialog overlay.
     */
    public final void paintTertiaryList(Graphics graphics) {
        paint(graphics);
        drawTiles(0, 0, 0, 240, 320);
        drawMenuItems(25, 220, 24, 30, menuItemCount, resultB);
        for (int i = 0; i < menuItemCount; i++)
            drawText(menuItems2[i], 120, 25 + i * 30 + 3, 17, i==resultB ? 0 : 0xFFFFFF);
        drawTopBanner(null);
        drawBottomBanner(null);
    }

    /**
     * Volume meter. Bar i sits at x = 143 + 8i and is 4i pixels taller than bar 0. Every bar ends
     * at y 105, because 98 - 4i + 7 + 4i = 105, so the bars rise like steps. Bars below
     * GameCanvas.volume are filled with their level colour and the rest are outlined panels.
     * Example: volume 2 fills bars 0 and 1.
     */
    public final void paintVolume(Graphics graphics) {
        drawTiledBackground();
        drawPulseA(8, 90);
        drawPulseB(198, 90);
        graphics.drawImage(GameCanvas.settingImages.getImage(24), 90, 85, 17);
        for (int i = 0; i < AudioSettings.volumeLevels; i++) {
            if (i >= GameCanvas.volume)
                drawPanel(0, 143 + i * 8, 98 - i * 4, 4, 7 + i * 4, 0, 0xFFFFFF);
            else {
                graphics.setColor(levelColors[i]);
                graphics.fillRect(143 + i * 8, 98 - i * 4, 4, 7 + i * 4);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(143 + i * 8, 98 - i * 4, 4, 7 + i * 4);
            }
        }
        drawBottomBanner(null);
    }

    /**
     * Passes volume ± 1 straight to setVolume; nothing here checks the bounds. A failed sound play
     * is swallowed, so the volume change still holds.
     */
    public static void handleVolumeKeys() {
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            GameCanvas.requestState(GameCanvas.previousState);
            break;
        case -4: // 右
        case 54:
        case 104:
            GameCanvas.setVolume(GameCanvas.volume + 1);
            try {
                DisplayHost.playSound(new SoundPlayer("choose"), false);
            } 
            catch (Exception e) {
            }
            break;
        case -3: // 左
        case 52:
        case 102:
            GameCanvas.setVolume(GameCanvas.volume - 1);
            try {
                DisplayHost.playSound(new SoundPlayer("choose"), false);
            } 
            catch (Exception e) {
            }
            break;
        }
    }
    
    
    
    /**
     * While the confirm dialog is open, a choice key selects a button, and pressing the button
     * that is already selected confirms it. handleDialog then runs the dialog either way, and the
     * menu ignores the key.
     */
    public final void handleSelectPrimary() {
        if (confirmDialogOpen) {
            if (GameCanvas.mapChoiceKey(GameCanvas.getDialogResult(DisplayHost.keyCode)) >= 1 && GameCanvas.mapChoiceKey(GameCanvas.getDialogResult(DisplayHost.keyCode)) <= 5) {
                if (GameCanvas.dialogChoice == GameCanvas.getDialogResult(DisplayHost.keyCode) - 1)
                    GameCanvas.isDialogConfirmed();
                else
                	GameCanvas.dialogChoice = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
            }
            GameCanvas.handleDialog(2, true);
            return;
        }
        // A numbered result from 1 to 20 moves the highlight straight to row n - 1. None of these
        // values matches a switch case below, so it only moves the cursor.
        if (GameCanvas.getDialogResult(DisplayHost.keyCode) >= 1 && GameCanvas.getDialogResult(DisplayHost.keyCode) <= 20)
            resultB = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            try {
                DisplayHost.playSound(new SoundPlayer("ok"), false);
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
                DisplayHost.playSound(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            // Each row leads to its own state. Row 3 starts the title_score music first, row 7
            // opens the back-to-main confirm dialog instead of leaving, and row 8 quits the app.
            switch (resultB) {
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
                    DisplayHost.playMusic(new SoundPlayer("title_score"));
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
            resultB = DisplayHost.cycleNext(resultB, menuCount, true);
            break;
        // Codes -1, 116 and 50 all fall through to the same up move.
        case -1: // 箭头上
        case 116:

        case 50:
            resultB = DisplayHost.cyclePrev(resultB, menuCount, true);
            break;
        }
    }
    
    /**
     * Same flow as handleSelectPrimary, except that row 2 leads to state 100 and the cursor wraps
     * over secondaryCount.
     */
    public final void handleSelectSecondary() {
        if (confirmDialogOpen) {
            if (GameCanvas.mapChoiceKey(GameCanvas.getDialogResult(DisplayHost.keyCode)) >= 1 && GameCanvas.mapChoiceKey(GameCanvas.getDialogResult(DisplayHost.keyCode)) <= 5) {
                if (GameCanvas.dialogChoice == GameCanvas.getDialogResult(DisplayHost.keyCode) - 1)
                	GameCanvas.isDialogConfirmed();
                else
                	GameCanvas.dialogChoice = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
            }
            GameCanvas.handleDialog(2, true);
            return;
        }
        if (GameCanvas.getDialogResult(DisplayHost.keyCode) >= 1 && GameCanvas.getDialogResult(DisplayHost.keyCode) <= 20)
            resultB = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            try {
                DisplayHost.playSound(new SoundPlayer("ok"), false);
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
                DisplayHost.playSound(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            switch (resultB) {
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
                    DisplayHost.playMusic(new SoundPlayer("title_score"));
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
            resultB = DisplayHost.cycleNext(resultB, secondaryCount, true);
            break;

        case -1: // 箭头上
        case 116:

        case 50:
            resultB = DisplayHost.cyclePrev(resultB, secondaryCount, true);
            break;

        }
    }

    /**
     * Tertiary menu with no confirm dialog. Rows 5 and 6 call game.sendMessage(20) before going to
     * state 2 or quitting the app.
     */
    public final void handleSelectTertiary() {
        if (GameCanvas.getDialogResult(DisplayHost.keyCode) >= 1 && GameCanvas.getDialogResult(DisplayHost.keyCode) <= 20)
            resultB = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            try {
                DisplayHost.playSound(new SoundPlayer("ok"), false);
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
                DisplayHost.playSound(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            switch (resultB) {
            case 0:
            	GameCanvas.requestState(32);
                break;
            case 1:
            	GameCanvas.requestState(103);
                break;
            case 2:
                try {
                    DisplayHost.playMusic(new SoundPlayer("title_score"));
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
        	resultB = DisplayHost.cycleNext(resultB, menuItemCount, true);
            break;

        case -1: // 箭头上
        case 116:

        case 50:
        	resultB = DisplayHost.cyclePrev(resultB, menuItemCount, true);
            break;
        
        }
    }
    
    
    
    /**
     * Resets the statistics level to the default before the statistics screen is shown.
     */
    public final void resetStatIndex() {
    	bonusSeed =defaultStatIndex;
        cacheTile(0, 30, 30, 0, 50);
    }
    /**
     * Statistics page for the level picked by bonusSeed. Draws are derived as total minus wins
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
        drawText("胡牌:" + mpBonus[bonusSeed] + "局", 15, 183, 20, 0xFFFFFF);
        drawText("输牌:" + hpBonus[bonusSeed] + "局", 15, 207, 20, 0xFFFFFF);
        drawText("流局:" + (speedBonus[bonusSeed] - mpBonus[bonusSeed] - hpBonus[bonusSeed]) + "局", 15, 231, 20, 0xFFFFFF);
        drawText("总计:" + speedBonus[bonusSeed] + "局", 15, 255, 20, 0xFFFFFF);
        drawText("自摸:" + attackBonus[bonusSeed] + "局", 137, 183, 20, 0xFFFFFF);
        drawText("点炮:" + defenseBonus[bonusSeed] + "局", 137, 207, 20, 0xFFFFFF);
        drawText("最高:" + bestScores[bonusSeed] + "番", 137, 255, 20, 0xFFFFFF);
        drawPanel(0, 5, 50, 230, 118, 10, 0xFFFFFF);
        g.drawImage(GameCanvas.avatarImages.getImage(2 + GameCanvas.avatarIndex), 48, 60, 20);
        int color = 0xFF0000;
        // With no games played, a small fixed triangle is drawn, and every ratio below avoids
        // dividing by zero.
        if (speedBonus[bonusSeed] == 0) {
            DisplayHost.graphics.setColor(color);
            DisplayHost.graphics.fillTriangle(174, 101, 169, 111, 179, 111);
        } 
        else {
            // 三角形三个顶点相对 (cx, cy) 的偏移
        	int py = 36 - 36 * mpBonus[bonusSeed] / speedBonus[bonusSeed];
            if (py > 31)
                py = 31;
            // Uses wins minus min(wins, losses), that is the wins above losses and never below 0.
            // Example: 10 games, 5 wins, 2 losses gives 3, so the offset is 36 - 10 = 26.
            int px = 36 - 36 * (mpBonus[bonusSeed]-(hpBonus[bonusSeed] > mpBonus[bonusSeed] ? mpBonus[bonusSeed] : hpBonus[bonusSeed])) / speedBonus[bonusSeed];
            if (px > 31)
                px = 31;
            // Same margin pushed downward, with a floor of 41. Example: a margin of 3 in 10 games
            // gives 36 + 10 = 46.
            int pw = 36 + 36 * (mpBonus[bonusSeed]-(hpBonus[bonusSeed] > mpBonus[bonusSeed] ? mpBonus[bonusSeed] : hpBonus[bonusSeed])) / speedBonus[bonusSeed];
            if (pw < 41)
                pw = 41;
            int ph = 36;
            int pp = 36;
            // The right vertex moves outward with the self-draw share of attackBonus +
            // defenseBonus. It stays at 36 and is then raised to 41 when both counts are zero.
            if (attackBonus[bonusSeed] + defenseBonus[bonusSeed] > 0) {
                ph = 36 + 36 * attackBonus[bonusSeed] / (attackBonus[bonusSeed] + defenseBonus[bonusSeed]);
                pp = 36 + 36 * attackBonus[bonusSeed] / (attackBonus[bonusSeed] + defenseBonus[bonusSeed]);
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
        // Each level name is two characters, so bonusSeed * 2 picks out one name from the joined
        // string.
        size = size.substring(bonusSeed * 2, (bonusSeed + 1) * 2);
        drawOutlinedText(size, 67, 144, 17, 0xFFFFFF, 0);
        drawPulseA(20, 145);
        drawPulseB(87, 145);
        drawBottomBanner(null);
    }

    /**
     * Left and right wrap the level over 0..2, and cancel requests state 99.
     */
    public static void handleStatKeys() {
        switch (GameCanvas.getDialogResult(DisplayHost.keyCode)) {
        case -7: // 取消
            try {
                DisplayHost.playSound(new SoundPlayer("ok"), false);
            } 
            catch (Exception e) {
            }
            GameCanvas.requestState(99);
            break;
        case -4: // 右
        case 54:
        case 104:
        	bonusSeed = DisplayHost.cycleNext(bonusSeed, 3, true);
            break;
        case -3: // 左
        case 52:
        case 102:
        	bonusSeed = DisplayHost.cyclePrev(bonusSeed, 3, true);
            break;

        }
    }
    
    /**
     * Settings submenu. alpha is the selected row and fadeLevel keeps the row before it for the
     * move animation.
     */
    public final void handleSubMenuKeys() {
        // While the clear-data dialog is up, a choice key only selects a button, and handleDialog
        // runs with false. Unlike the menu dialogs, pressing the selected button again does not
        // confirm it here.
        if (ready3) {
            if (GameCanvas.mapChoiceKey(GameCanvas.getDialogResult(DisplayHost.keyCode)) >= 1 && GameCanvas.mapChoiceKey(GameCanvas.getDialogResult(DisplayHost.keyCode)) <= 5)
                GameCanvas.dialogChoice = GameCanvas.getDialogResult(DisplayHost.keyCode) - 1;
            GameCanvas.handleDialog(2, false);
            return;
        }
        // Every key is ignored until the move animation clears scrolling.
        if (scrolling)
            return;
        // Results 1 to 5 jump straight to row n - 1 and start the move animation.
        if (GameCanvas.getDialogResult(DisplayHost.keyCode) >= 1 && GameCanvas.getDialogResult(DisplayHost.keyCode) <= 5) {
        	fadeLevel = alpha;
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
            	GameCanvas.firstToggle = !GameCanvas.firstToggle;
                break;
            case 3:
            	GameCanvas.secondToggle = !GameCanvas.secondToggle;
                break;
            case 4:
            	GameCanvas.setPendingText("清除游戏所有存盘和记录，是否继续?");
                ready3 = true;
                break;
            default:
            }
            break;

        case 116: // 箭头上
        case -1:
        case 50:
        	fadeLevel = alpha;
            // The arrows cycle over 5 rows when coming from state 101 or 2, and over only rows 0
            // and 1 otherwise.
            alpha =DisplayHost.cyclePrev(alpha, GameCanvas.previousState == 101 || GameCanvas.previousState == 2 ? 5 : 2, true);

            scrolling = true;
            break;

        case 98: // 箭头下
        case 56:
        case -2:
        	fadeLevel = alpha;
            alpha = DisplayHost.cycleNext(alpha, GameCanvas.previousState == 101 || GameCanvas.previousState == 2 ? 5 : 2, true);
            scrolling = true;
            break;

        case -4: // 右
        case 54:
        case 104:
            // Right changes the row's value: the avatar wraps over 6, the volume goes up by one,
            // and the toggles flip. Left flips the toggles in the same way.
            switch (alpha) {
            case 0:
            	GameCanvas.avatarIndex = DisplayHost.cycleNext(GameCanvas.avatarIndex, 6, true);
                break;
            case 1:
            	GameCanvas.setVolume(GameCanvas.volume + 1);
                try {
                    DisplayHost.playSound(new SoundPlayer("choose"), false);
                } 
                catch (Exception e) {
                }
                break;
            case 2:
            	GameCanvas.firstToggle = !GameCanvas.firstToggle;
                break;
            case 3:
            	GameCanvas.secondToggle = !GameCanvas.secondToggle;
                break;
            }
            break;
        case -3: // 左
        case 52:
        case 102:
            switch (alpha) {
            case 0:
            	GameCanvas.avatarIndex = DisplayHost.cyclePrev(GameCanvas.avatarIndex, 6, true);
                break;
            case 1:
            	GameCanvas.setVolume(GameCanvas.volume - 1);
                try {
                    DisplayHost.playSound(new SoundPlayer("choose"), false);
                } 
                catch (Exception e) {
                }
                break;
            case 2:
            	GameCanvas.firstToggle = !GameCanvas.firstToggle;
                break;
            case 3:
            	GameCanvas.secondToggle = !GameCanvas.secondToggle;
                break;
            }
            break;
        }
    }

}
