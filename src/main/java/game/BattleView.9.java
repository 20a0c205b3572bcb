/*
 * Renders the result screen at the end of a mahjong hand and keeps per-seat idle animation
 * counters. drawBattle runs once per frame and reads animationStep, a counter it never advances
 * itself. Fixed thresholds of that counter stagger the reveal of the winning hand, the paged
 * scoring list, the payout panel and the portrait. Static helpers draw outlined or multi-coloured
 * text and soft-key labels, and setScreen swaps the tile and sheet images in MahjongTable before
 * any hand is drawn. tickActions advances the per-slot counters that setAction resets, and
 * setCursor fills the shared static selectedMask from MahjongTable.handTiles.
 */
package game;

import app.host.DisplayHost;
import app.host.SoundPlayer;
import app.lib.render.Renderer;
import app.lib.sprite.SpriteAnimation;
import app.lib.sprite.SpriteBank;
import app.data.EncoderState;
import app.data.MahjongTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
  public static GameContext game;
  public int winAmount;
  /**
   * One animation shared by every instance; drawSprite changes its current frame, so callers must
   * not interleave frames.
   */
  private static SpriteAnimation animation;
  /**
   * Indexed by MahjongTable.discardCount. The points field of that entry decides whether row 0 of
   * the scoring list is drawn as a normal entry.
   */
  public EncoderState[] slots;
  /**
   * Parallel per-seat arrays indexed by slot 0..3, or 0..1 when GameContext.twoSeats is set. They
   * hold each seat's action kind, frame count, sub-frame ticks and frame limit.
   */
  private int[] actionKinds;
  private int[] cardIds;
  private int[] actionFrames;
  private int[] actionTicks;
  private int[] actionLimits;
  public static EncoderState assetLoader;
  public static int selectedIndex = 0;
  int selectedSlot = -1;
  int tickCount;
  boolean shown;
  int delay;
  boolean busy;
  int phase;
  boolean locked;
  public static byte gameMode;
  boolean done;
  /**
   * Tile code whose high nibble (mask 0xf0) setCursor keeps to build the codes it looks for.
   */
  private int pickedCard;
  /**
   * Counts ticks in tickActions until it equals fallLimit, then restarts at zero.
   */
  private int blinkCounter;
  int timer;
  int coinsSpent;
  Image backgroundImage;
  int mapWidth;
  /**
   * Frame counter that sets the reveal progress of every part of drawBattle.
   */
  int animationStep;
  boolean active2;
  /**
   * Scoring entry ids, read five per page until the first negative entry.
   */
  public int[] resultIds;
  public int resultCount;
  public int cursor;
  public byte lastAction;
  /**
   * The page shown before the current scroll started; comparing it with cursor gives the scroll
   * direction.
   */
  private int lastInput;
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
  private int fallLimit;
  /**
   * Index of the last hurry sound played, so the next one differs.
   */
  private int lastGroup;
  public static byte difficulty;
  /**
   * Bit i set means handTiles[i] is marked.
   */
  public static int selectedMask = 0;
  public int bottomY;
  public int menuIndex;
  int labelIndex;
  String[] labels;
  public int lastClicked;
  public int imageIndex;
  public boolean menuOpen;

  /**
   * Draws the end-of-hand screen: the winning hand, the scoring list, the payout
   * and the winner's portrait, or a waiting notice while the opponent is not ready.
   */
  public final void drawBattle(Graphics graphics) {
    refreshLayout();
    // With gameMode 2, netRole 2 waits until menuOpen is set and any other role waits while
    // active3 is set. Either way only the notice is drawn, centred by anchor 17 (HCENTER|TOP).
    if (gameMode == 2) {
      if (GameContext.netRole == 2) {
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
    // A negative discardCount draws nothing more. It indexes slots and cardIds below, so it must
    // lie within both arrays.
    if (!bossFight && MahjongTable.discardCount >= 0) {
      if (gameMode == 2) {
        boolean ready = this.menuOpen;
      }
      drawTopBanner("\u7ee7\u7eed");
      drawBottomBanner("\u8fd4\u56de");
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
      // Loads the tile skin used by drawMeld and drawTile, and sets difficulty to 4 as a side
      // effect.
      setScreen((byte) 4, false);
      int meldWidth = MahjongTable.tileSpacing * 3;
      // resultMode 1 draws bestMoves[1..4] as three-tile-wide groups, then bestMoves[0] separately
      // at the 220 mark, one tile width to the left.
      if (MahjongTable.resultMode == 1) {
        for (int meld = 3; meld >= 0; meld--) {
          MahjongTable.drawMeld(MahjongTable.bestMoves[meld + 1], handX + meld * meldWidth + 2, 30);
        }
        MahjongTable.drawMeld(MahjongTable.bestMoves[0], handX + 220 - MahjongTable.tileSpacing + 2, 30);
        for (int meld = 0; meld < 5; meld++) {
          new StringBuffer().append("Hu.maxFus[").append(meld).append("]=").append(MahjongTable.bestMoves[meld]).toString();
        }
      } else {
        MahjongTable.buildView(MahjongTable.boardCopy);
        // Reads exactly 14 entries of handTiles, so that array must hold at least 14.
        for (int tile = 0; tile < 14; tile++) {
          MahjongTable.drawTile(MahjongTable.handTiles[tile], handX + tile * MahjongTable.tileSpacing, 30);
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
          // Ceiling of resultCount/5: 7 results give 2 pages, and 0 results give 1 because -1/5
          // truncates to 0.
          int pageCount = (this.resultCount - 1) / 5 + 1;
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
            // and shifted by scroll. coinsSpent serves as progress from 0 to 5.
            int firstPage = this.lastInput > this.cursor ? this.cursor : this.lastInput;
            int lastPage = this.lastInput > this.cursor ? this.lastInput : this.cursor;
            graphics.setClip(0, 100, 240, 100);
            // Moving back (lastInput > cursor) scrolls from -100 to 0, and moving forward from 0
            // to -100. Forward with coinsSpent 2 gives -40.
            int scroll = this.lastInput > this.cursor ? -(100 * (5 - this.coinsSpent) / 5) : -(100 * this.coinsSpent / 5);
            // Stops at the first negative id, so resultIds needs a negative entry or at least
            // (lastPage+1)*5 entries.
            for (int row = firstPage * 5; row < (lastPage + 1) * 5 && this.resultIds[row] >= 0; row++) {
              int id = this.resultIds[row];
              // Row 0 counts as a normal entry only when lastAction is negative and the winner's
              // points are not positive. When scrolling, the special row 0 is left out and takes
              // no height.
              if (this.lastAction < 0 && this.slots[MahjongTable.discardCount].points <= 0 || row != 0) {
                // The text key is (id+2)*4, because << binds looser than +; id 1 gives 12. Names
                // are left-anchored at x 5, and the values, from tileData[(id-1)*81], are
                // right-anchored (anchor 24) at x 138.
                drawOutlinedText(GameContext.texts.get(id + 3 - 1 << 2), 5, rowY + 100 + scroll, 20, 16777215, 16711680);
                drawOutlinedText(new StringBuffer().append("").append(MahjongTable.tileData[(id - 1) * 81]).toString(), 138,
                    rowY + 100 + scroll, 24, 16777215, 16711680);
                drawOutlinedText("\u756a", 178, rowY + 100 + scroll, 24, 16777215, 16711680);
                rowY += 20;
              }
            }
            graphics.setClip(0, 0, 240, 320);
          } else {
            int rowY = 0;
            for (int row = this.cursor * 5; row < (this.cursor + 1) * 5 && this.resultIds[row] >= 0; row++) {
              int slideX;
              // Each row slides in from r*235 px and moves 47 px per step after step 25, clamped
              // at 0. Row 1 at step 27 sits at 141. Rows on later pages start further out, so they
              // arrive later.
              if ((slideX = row * 235 - (this.animationStep - 20 - 5) * 235 / 5) < 0) {
                slideX = 0;
              }
              int id = this.resultIds[row];
              if (this.lastAction < 0 && this.slots[MahjongTable.discardCount].points <= 0 || row != 0) {
                drawOutlinedText(GameContext.texts.get(id + 3 - 1 << 2), slideX + 5, rowY + 100, 20, 16777215, 16711680);
                // A pattern counted more than once gets an "x" and its count appended, e.g. "x2".
                drawOutlinedText(new StringBuffer().append("").append(MahjongTable.tileData[(id - 1) * 81])
                    .append(MahjongTable.patternCounts[id] > 1
                        ? new StringBuffer().append("x").append(MahjongTable.patternCounts[id]).toString() : "").toString(),
                    slideX + 138, rowY + 100, 24, 16777215, 16711680);
              } else {
                // The special row 0 takes its label from text key lastAction*4 and a fixed value:
                // 0 gives 168, 1 gives 158, 2 gives 108, and any other action 0. With no action
                // the fixed label and 32 are used.
                boolean special = this.lastAction >= 0;
                drawOutlinedText(special ? GameContext.texts.get(this.lastAction << 2) : "\u5929\u542c", slideX + 5, 100, 20,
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
                      slideX + 5 + (special ? GameContext.texts.get(this.lastAction << 2) : "\u5929\u542c").length() * 18,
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
                    slideX + 5 + GameContext.texts.get(id + 3 - 1 << 2).length() * 18, rowY + 100, 20);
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
        // The payout panel slides in at 15 px per step from step mapWidth. Its contents appear
        // only once panelX drops below 0; with mapWidth 40 that happens at step 57.
        if (this.animationStep >= this.mapWidth) {
          int panelX = 240 - (this.animationStep - this.mapWidth) * 15;
          // Image 32 is placed so that its right edge meets the panel's left edge.
          graphics.drawImage(GameContext.hudImages.load(32), (panelX < 0 ? 0 : panelX) - GameContext.hudImages.load(32).getWidth(), 233, 20);
          drawPanel(1, panelX < 0 ? 0 : panelX, 242, 238, 40, 1, -1);
          if (panelX < 0) {
            graphics.drawImage(GameContext.hudImages.load(33), 5, 251, 20);
            int numberX;
            // The digit width is the width of image 29 divided by 10, so that image is a strip of
            // ten digit cells. The number starts right of label image 33 and is bottom-aligned
            // with it.
            drawNumber(GameContext.hudImages.load(29), this.winAmount, numberX = 5 + GameContext.hudImages.load(33).getWidth(),
                251 + (GameContext.hudImages.load(33).getHeight() - GameContext.hudImages.load(29).getHeight()),
                GameContext.hudImages.load(29).getWidth() / 10,
                GameContext.hudImages.load(29).getHeight(), GameContext.hudImages.load(29).getWidth() / 10);
            // Image 18 follows the last digit; digitCount gives how many cells the number spans.
            graphics.drawImage(GameContext.hudImages.load(18),
                numberX + GameContext.hudImages.load(29).getWidth() / 10 * digitCount(this.winAmount), 251, 20);
            // Set only once the payout contents have been drawn.
            this.active2 = true;
          }
        }
      }

      // The portrait slides in at 6 px per step and stops at x 180, which it reaches at step 10.
      int portraitX = 240 - this.animationStep * 6;
      if (gameMode == 2) {
        // In mode 2 the portrait index comes from imageIndex for discardCount 1 and from
        // lastClicked otherwise. Other modes use avatarId for discardCount 1, else the opponent
        // image selected by cardIds[discardCount].
        if (MahjongTable.discardCount == 1) {
          graphics.drawImage(GameContext.avatarImages.load(2 + this.imageIndex), portraitX < 180 ? 180 : portraitX, 222, 20);
        } else {
          graphics.drawImage(GameContext.avatarImages.load(2 + this.lastClicked), portraitX < 180 ? 180 : portraitX, 222, 20);
        }
      } else if (MahjongTable.discardCount == 1) {
        graphics.drawImage(GameContext.avatarImages.load(2 + GameContext.avatarId), portraitX < 180 ? 180 : portraitX, 222, 20);
      } else {
        graphics.drawImage(GameContext.opponentImages.load(0 + this.cardIds[MahjongTable.discardCount]), portraitX < 180 ? 180 : portraitX, 222, 20);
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
  public static void drawTopBanner(String continueLabel) {
    // Anchor 36 (BOTTOM|LEFT) pins the label to the screen's bottom-left corner.
    if (continueLabel != null) {
      drawOutlinedText(continueLabel, 0, 319, 36, 16777215, 3565671);
    } else {
      GameContext.softkeyImages.load(28);
      // Draws softkeyImages.lastLoaded, so the load call has to come immediately before.
      DisplayHost.graphics.drawImage(GameContext.softkeyImages.lastLoaded, 0, 320, 36);
    }
  }

  /**
   * Draws the right soft key label at the bottom-right corner, or its icon when
   * no label is given.
   */
  public static void drawBottomBanner(String returnLabel) {
    if (returnLabel != null) {
      // Anchor 40 (BOTTOM|RIGHT) pins the label to the bottom-right corner at x 239.
      drawOutlinedText(returnLabel, 239, 319, 40, 16777215, 3565671);
    } else {
      GameContext.softkeyImages.load(29);
      int bannerX = 240;
      DisplayHost.graphics.drawImage(GameContext.softkeyImages.lastLoaded, bannerX, 320, 40);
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
  private void drawSprite(int frame, int x, int y, int anchor) {
    // Frames at or above 260 draw nothing.
    if (frame >= 260) {
      return;
    }
    animation.setFrame(frame);
    // Runs from the last module to the first, so module 0 ends up on top.
    for (int part = animation.current.moduleCount - 1; part >= 0; part--) {
      // The low 12 bits pick the SpriteBank image, and bits 12 to 14 give the transform passed to
      // drawRegion.
      int module = animation.current.modules[part] & 0xfff;
      SpriteBank.shared.load(module);
      Renderer.drawRegion(SpriteBank.shared.lastLoaded, animation.current.srcX[part], animation.current.srcY[part],
          x - animation.pivotX(), y - animation.pivotY(), animation.current.cellWidth, animation.current.cellHeight,
          animation.current.modules[part] >> 12 & 7, anchor);
    }
  }

  private void updateSlots() {
    // Rebuilt as a fresh 4x2 array on every call; any slot left unfilled stays at (0,0).
    this.cardSlots = new int[4][2];
    // With two seats only slot 3 is filled, from cardPosA indexed by cardIds[0]. Otherwise slots
    // 3, 0 and 2 each come from their own position table, and slot 1 stays unfilled.
    if (GameContext.twoSeats) {
      int seat = this.cardIds[0];
      this.cardSlots[3][0] = this.cardPosA[seat][0];
      this.cardSlots[3][1] = this.cardPosA[seat][1];
    } else {
      this.cardSlots[3][0] = this.cardPosA[this.cardIds[3]][0];
      this.cardSlots[3][1] = this.cardPosA[this.cardIds[3]][1];
      this.cardSlots[0][0] = this.cardPosC[this.cardIds[0]][0];
      this.cardSlots[0][1] = this.cardPosC[this.cardIds[0]][1];
      this.cardSlots[2][0] = this.bagPoints[this.cardIds[2]][0];
      this.cardSlots[2][1] = this.bagPoints[this.cardIds[2]][1];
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
      // The hurry countdown runs only outside mode 2, while drawMode is 1 and gameState is 32.
      if (MahjongTable.drawMode == 1 && GameContext.gameState == 32) {
        ++this.blinkCounter;
        if (this.blinkCounter == this.fallLimit) {
          // About a 60% chance to play one of three hurry sounds. The while loop steps past the
          // last one played, so the same sound never plays twice in a row.
          if (DisplayHost.random(0, 99) < 60) {
            int next = DisplayHost.random(0, 2);
            while (next == this.lastGroup) {
              next = (next + 1) % 3;
            }
            this.lastGroup = next;
            try {
              SoundPlayer sound = new SoundPlayer("Hurry_0" + (next + 1));
              DisplayHost.play(sound, false);
            } catch (Exception ignore) {
              // sound failures are ignored
            }
          }
          this.blinkCounter = 0;
          this.fallLimit = DisplayHost.random(80, 150);
          if (GameContext.twoSeats) {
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
    int slots = GameContext.twoSeats ? 2 : 4;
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
    return assetLoader.chapter * 3 + level;
  }

  // two slots share one level
  public static byte getSlotLevel(int slot) {
    // Slot 2 in chapter 1 gives 5/2+1 = 3.
    return (byte) (getSlot(slot) / 2 + 1);
  }

  public static void setScreen(byte preset, boolean secondary) {
    // Cleared on every call; only preset 16 sets it again. Unlisted presets still record
    // difficulty but change no images.
    MahjongTable.useAltDraw = false;
    difficulty = preset;
    switch (preset) {
      case 1: {
        GameContext.skinImages.load(9);
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        // secondary picks the image after the base one, while the width always comes from the base
        // image.
        MahjongTable.setSheetImage(GameContext.skinImages.load(14 + (secondary ? 1 : 0)), GameContext.skinImages.load(14).getWidth() - 4, 0, 7);
        break;
      }
      case 2:
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(16 + (secondary ? 1 : 0)), GameContext.skinImages.load(16).getWidth() - 3, 0, 7);
        break;
      case 3:
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(18 + (secondary ? 1 : 0)), GameContext.skinImages.load(18).getWidth() - 2, 0, 7);
        break;
      case 4: {
        GameContext.skinImages.load(8);
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(12 + (secondary ? 1 : 0)), GameContext.skinImages.load(12).getWidth(), 0, 7);
        break;
      }
      case 5:
        MahjongTable.useFilterDraw = true;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(18 + (secondary ? 1 : 0)), GameContext.skinImages.load(18).getWidth() - 2, 1, 7);
        break;
      case 6:
        MahjongTable.useFilterDraw = true;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(16 + (secondary ? 1 : 0)), GameContext.skinImages.load(16).getWidth() - 3, 2, 7);
        break;
      case 7:
        MahjongTable.useFilterDraw = true;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(14 + (secondary ? 1 : 0)), GameContext.skinImages.load(14).getWidth() - 4, 3, 7);
        break;
      case 8:
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(28));
        MahjongTable.setSheetImage(GameContext.skinImages.load(10 + (secondary ? 1 : 0)), GameContext.skinImages.load(10).getWidth(), 5, 1);
        break;
      case 9:
        GameContext.skinImages.load(9);
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(29));
        MahjongTable.setSheetImage(GameContext.skinImages.load(21), GameContext.skinImages.load(21).getWidth() - 7, 3, 1);
        break;
      case 11:
        GameContext.skinImages.load(7);
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(26));
        MahjongTable.setSheetImage(GameContext.skinImages.load(20), GameContext.skinImages.load(20).getWidth() - 3, 4, 2);
        break;
      case 13:
        MahjongTable.useFilterDraw = true;
        MahjongTable.setTileImage(GameContext.skinImages.load(30));
        MahjongTable.setSheetImage(GameContext.skinImages.load(21), GameContext.skinImages.load(21).getWidth() - 6, 4, 1);
        break;
      case 14:
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(25));
        MahjongTable.setSheetImage(GameContext.skinImages.load(22 + (secondary ? 1 : 0)), GameContext.skinImages.load(22).getWidth() - 1, 1, 1);
        break;
      case 15:
        MahjongTable.useFilterDraw = false;
        MahjongTable.setTileImage(GameContext.skinImages.load(27));
        MahjongTable.setSheetImage(GameContext.skinImages.load(12 + (secondary ? 1 : 0)), GameContext.skinImages.load(12).getWidth() - 1, 0, 2);
        break;
      case 16: {
        GameContext.skinImages.load(8);
        MahjongTable.useAltDraw = true;
        MahjongTable.useFilterDraw = false;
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
    // For each of three consecutive codes, only the first hand slot from 0 to dora that holds the
    // code is marked. A slot holding pickedCard itself is never marked. With pickedCard 0x13 and
    // index 2, the codes are 0x12, 0x13 and 0x14; 0x13 is skipped, so at most two bits are set.
    selectedMask = 0;
    int previousConsidered = 0;
    for (int offset = 0; offset < 3; ++offset) {
      for (int slot = 0; slot <= MahjongTable.dora; ++slot) {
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
}
