/*
 * Runs the per-turn flow of a two- or four-seat tile game and draws its table, with seat 1 held in
 * the static assetLoader and handled as the local hand. setWideMode must run first because it
 * builds the per-seat arrays and EncoderState slots; resetBoard then clears them for a new round.
 * Each frame, advanceTurn2 drives the seat named by MahjongTable.drawMode through drawing, event
 * rolls, hints and discard choice, and updateHold counts a discard's hold time before recording it
 * on the shared MahjongTable state. Progress is handed back to GameContext through requestState
 * codes, and paintSlots renders the tile being discarded and the acting seat's avatar.
 */
package game;

import app.host.DisplayHost;
import app.data.EncoderState;
import app.data.MahjongTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView {
	public static GameContext game = null;

    public int combo;

    /**
     * Must run after setWideMode, since it indexes slots for every seat; the per-seat arrays are
     * rebuilt at 2 or 4 entries to match GameContext.twoPlayer.
     */
    public final void resetBoard() {
    	finished = false;
    	active4 = true;
        barY = 0;
        barX = 0;
        hasBonus = false;
        confirmQuit = false;
        dropDone = false;
        introDone = false;
        eventType = -1;
        bgmOn = false;
        combos = 0;
        int numP = 4;
        if (GameContext.twoPlayer) numP = 2;
        blockedSlots = null;
        enabled = null;
        blockedSlots = new byte[numP];
        mapData = null;
        mapData = new byte[numP];
        enabled = new boolean[numP];
        for (byte i = 0; i < numP; i++) {
            enabled[i] = false;
            // -1 marks a seat with no block; advanceTurn2 treats 0 as "discard a random hand
            // tile", 1 as "discard the drawn tile" and anything else as a normal chosen discard.
            blockedSlots[i] = -1;
            mapData[i] = 0;
        }
        confirming = false;
        lastAction = -1;
        focusSlot = -1;
        MahjongTable.discardCount = -1;
        // Copies phase into drawMode and sets dirty only when that seat is 1.
        dirty = (MahjongTable.drawMode = MahjongTable.phase) == 1;
        assetLoader.state = 1;
        for (int i = 0; i < taken.length; i++) {
            taken[i] = false;
        }
        numP = 4;
        if (GameContext.twoPlayer) numP = 2;
        for (int i = 0; i < numP; i++) {
            slots[i].ready = false;
            slots[i].atEnd = false;
            slots[i].state = 1;
            slots[i].lastOp = 0;
            concealedTiles[i] = 0;
        }
        keyDeadline = -1;
        for (int i = 0; i < numP; i++) {
            slots[i].probs[0] = 0;
            slots[i].probs[1] = 0;
            slots[i].probs[2] = 0;
            slots[i].probs[3] = 0;
            slots[i].ops = null;
            slots[i].ops = new int[5];
            slots[i].opCount = 0;
            slots[i].state = 1;
            slots[i].atEnd = false;
            slots[i].ready = false;
            slots[i].spare = -1;
            setAction(i, (byte) 11);
        }
        MahjongTable.currentTile = 0;
    }

    private void restartGame() {
    	this.resetBoard();
        // Order matters: the board is cleared before dealing, so the deal writes into freshly
        // reset slots.
        MahjongTable.deal(slots, MahjongTable.phase, GameContext.resources.get(79), 1);
        this.reset();
    }

    /**
     * Replaces every slot, so any state held in the old EncoderState objects is dropped;
     * resetBoard is still needed afterwards to clear the round fields.
     */
    public final void setWideMode(boolean width) {
        GameContext.twoPlayer = width;
        int numPlayers = 4;
        if (GameContext.twoPlayer) {
            numPlayers = 2;
        }
        slots = null;
        slots = new EncoderState[numPlayers];
        actionKinds = new int[numPlayers];
        cardIds = new int[numPlayers];
		actionFrames = new int[numPlayers];
        actionTicks = new int[numPlayers];
		slotHp = new int[numPlayers];
		actionLimits = new int[numPlayers];
		handTarget = new int[numPlayers];
		for (byte i = 0; i < numPlayers; i++) {
			handTarget[i] = 11;
			cardIds[i] = -1;
			slots[i] = new EncoderState(this, i);
	        setAction(i, (byte) 11);
			actionFrames[i] = 0;
			actionTicks[i] = 0;
			slotHp[i] = 127;
	        // Each seat gets its own random action limit between 15 and 40.
	        actionLimits[i] = DisplayHost.randomBetween(15, 40);
		}
        // Seat 1 is the slot that every "drawMode == 1" branch in this class treats as
        // assetLoader.
        assetLoader = slots[1];
    }

	private void commitMove() {
		// Shrinks by three per recorded meld: opCount 0 gives 13 and opCount 2 gives 7.
		waitCount = 13 - assetLoader.opCount * 3;
	}

	/**
	 * Only seat 1 can use a hint; it also needs an unexpired keyDeadline, a positive slot state
	 * and focusSlot below 1. The result is whatever selectedMask holds after applyMode(3).
	 */
	private boolean shouldUseHint() {
		if (MahjongTable.drawMode != 1)
			return false;
		// With no drawn tile, dora plus three per meld must equal 14, so for example opCount 2
		// needs dora 8.
		if (MahjongTable.currentTile == 0
				&& MahjongTable.dora + assetLoader.opCount * 3 != 14)
			return false;
		if (assetLoader.atEnd || keyDeadline <= 0 || assetLoader.state <= 0
				|| focusSlot >= 1)
			return false;
		applyMode(3);
		return selectedMask > 0;
	}

	/**
	 * Builds cardMask from the discard options and the melds that upgradeMask selects; it returns
	 * true, with flags set to 4, only when that mask has any bit set.
	 */
	private boolean tryApplyHint() {
		if (finished || finished2)
			return false;
		final boolean available = this.active4 && (MahjongTable.drawMode == 1);
		if (!available)
			return false;
		if (MahjongTable.currentTile == 0
				&& MahjongTable.dora + assetLoader.opCount * 3 != 14)
			return false;
		// The drawn tile is put into the hand only while both masks are computed and is then taken
		// out, so the hand is unchanged when the method returns.
		if (MahjongTable.currentTile > 0) {
			assetLoader.probs[MahjongTable.tileRow] = MahjongTable.addTile(
					assetLoader.probs[MahjongTable.tileRow],
					MahjongTable.currentTile);
		}
		int j = MahjongTable.upgradeMask(assetLoader,
				MahjongTable.currentTile);
		this.cardMask = MahjongTable.discardMask(assetLoader);
		if (MahjongTable.currentTile > 0) {
			assetLoader.probs[MahjongTable.tileRow] = MahjongTable.removeTile(
					assetLoader.probs[MahjongTable.tileRow],
					MahjongTable.currentTile);
		}
		// Each set bit of the mask marks one of the slot's recorded melds
		for (int i = 0; j > 0; j >>= 1, i++) {
			if ((j & 0x1) == 1) {
				cardMask |= ((long) 1) << assetLoader.ops[i];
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
	public final void advanceTurn2() {
		tickActions();
		if (MahjongTable.currentTile == 0) {
			if (assetLoader.opCount < 1) {
				this.commitMove();
			}

			// Clears the acting seat's pending discard before the new draw.
			slots[MahjongTable.drawMode].spare = -1;
			// Seat 1 stops here when its slot is at the end and lastPick is below 5, so no new
			// tile is drawn this call.
			if (MahjongTable.drawMode == 1 && assetLoader.atEnd && lastPick < 5) {
				return;
			}
			MahjongTable.nextDrawnTile((byte) -1);
			this.commitMove();
			animPhase = 0;
			introDone = false;
            MahjongTable.checkWin(
					slots[MahjongTable.drawMode].probs, MahjongTable.currentTile, 31);
			if (MahjongTable.resultMode != 0) {
				// A self-drawn win by another seat is settled at once unless gameMode is 2; seat 1
				// only sets confirming and waits for the animation branch below.
				if (MahjongTable.drawMode != 1) {
					MahjongTable.discardCount = MahjongTable.drawMode;
                    MahjongTable.evaluateClaim(slots[MahjongTable.discardCount],
							MahjongTable.currentTile, MahjongTable.drawFlags | 0x2);

					if (gameMode == 2) return;
					this.setTarget(
							MahjongTable.currentTile, 0, MahjongTable.drawMode,
							MahjongTable.drawMode);
				} else {
					confirming = true;
				}
			}
			return;
		}
		animPhase++;
		if (MahjongTable.drawMode == 1) {
			barX++;
		}

		if (MahjongTable.drawMode == 1) {
			// A special event may be rolled once per turn, on the third step
			if (barX == 3 && !introDone && MahjongTable.currentTile > 0) {
				boolean playerDoraIndicator = false;
				boolean handIndicator = false;

				introDone = true;
				eventType = -1;
				if ((gameMode != 2) && GameContext.eventsEnabled) {
					if (allowEscape || gameMode != 1) {
						roll = DisplayHost.randomBetween(0, 99);
						// With delayTicks at its starting 10, the draw must fall below 10 to
						// trigger, or below 5 once the slot is ready.
						if (DisplayHost.randomBetween(0, 99) < delayTicks / (assetLoader.ready ? 2 : 1)) {
							playerDoraIndicator = true;
						}
					} else {
						playerDoraIndicator = true;
					}
				}
				if (playerDoraIndicator) {
					if (MahjongTable.drawMode == 1
							&& !assetLoader.atEnd
							&& !assetLoader.ready) {
                        MahjongTable.checkWin(assetLoader.probs,
								MahjongTable.currentTile, 31);
						if (MahjongTable.resultMode != 0) {
							MahjongTable.resultMode = 0;
						} else {
							// Event 12 needs the current tile not to complete seat 1's hand and at
							// least one other unblocked, not-ready seat with no countdown; even
							// then roll must be under 90.
							for (int i = 0; i < (GameContext.twoPlayer ? 2 : 4); i++) {
								if (i != 1 && blockedSlots[i] == -1
										&& !slots[i].ready
										&& mapData[i] <= 0) {
									if (roll < 90)
										handIndicator = true;
									break;
								}
							}
						}
					}

					if (handIndicator) {
						eventType = 12;
						bgmOn = true;

					} else {
						boolean aboutToWin1 = (MahjongTable.drawMode == 1
								&& assetLoader.ready) ? true : false;
						boolean aboutToWin2 = false, aboutToWin3 = false;
						if (aboutToWin1) {
                            MahjongTable.checkWin(
									assetLoader.probs,
									MahjongTable.currentTile, 31);
							if (MahjongTable.resultMode != 0) {
								MahjongTable.resultMode = 0;
								aboutToWin1 = false;
							} else {
								// The check on combos limits this event to one per round, since
								// combos is only cleared in resetBoard and is incremented below
								// when the event fires.
								if (combos != 0 || blockedSlots[1] != -1
										|| mapData[1] > 0) {
									aboutToWin1 = false;
								}
							}
						}
						if (aboutToWin1) {
							// Only the first four rows are copied, so checking deck tiles against
							// tmpHand leaves the real hand alone.
							final long tmpHand[] = new long[assetLoader.probs.length];
							for (int i = 0; i < 4; i++) {
								tmpHand[i] = assetLoader.probs[i];
							}
							// Scans the undrawn deck from deckPos to deckEnd for a tile other than
							// the current one that would complete the hand; the first hit's deck
							// index is kept in lastCommand.
							for (int i = MahjongTable.deckPos; i <= MahjongTable.deckEnd; i++) {
								if (MahjongTable.deck[i] != MahjongTable.currentTile) {
                                    MahjongTable.checkWin(tmpHand,
											MahjongTable.deck[i], 31);
									if (MahjongTable.resultMode != 0) {
										lastCommand = i;
										aboutToWin2 = true;
                                        MahjongTable.resultMode = 0;
										break;
									}
								}
							}
							if (aboutToWin2)
								combos++;
						}
						if (aboutToWin2) {
							eventType = 10;
							bgmOn = true;

						} else {
							if (MahjongTable.drawMode == 1
									&& !assetLoader.atEnd
									&& !assetLoader.ready) {
                                MahjongTable.checkWin(
										assetLoader.probs,
										MahjongTable.currentTile, 31);
								if (MahjongTable.resultMode != 0) {
									MahjongTable.resultMode = 0;
								} else {
									if (blockedSlots[1] == -1) {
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
								bgmOn = true;
							}

						}
					}
				}
			}

            // Nothing else happens until five animation steps have passed since the draw.
            if (animPhase < 5) return;
			if (bgmOn) {
				// While an event is showing, the state change waits until idleTicks passes 29.
				if (idleTicks > 29) {
					if (allowEscape || gameMode != 1) {
						GameContext.requestState(86);
					} else {
						GameContext.requestState(106);
					}
				}
				return;
			}
            // A pending self-drawn win takes this path: flags 8 and the drawn tile as pickedCard
            // are set before the hint checks, and every branch requests state 34.
            if (MahjongTable.resultMode != 0 && confirming) {
				confirming = false;
				this.flags = 8;
				this.pickedCard = MahjongTable.currentTile;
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
		        if (slots[MahjongTable.drawMode].spare > 0) {
					if (askHelp) {
		        		askHelp = false;
		        		GameContext.requestState(10);
		        	}
					else this.setPendingValue(slots[MahjongTable.drawMode].spare);
		        	GameContext.clearBusyFlag();
					return;
				} else if (game.screenState == 12) {
					game.sendMessage(16);
					GameContext.clearBusyFlag();
				}
			}
			return;
		}
		if (animPhase > 3) {
			byte meld = -1;
			if (this.blockedSlots[MahjongTable.drawMode] == 0) {
				// Pick a random tile that is present in the hand
				meld = 0;
				int rowIdx, colIdx;
				while (meld <= 0) {
					// Each row long holds four bits per column, so bit colIdx belongs to column
					// colIdx >> 2; for row 1 and bit 13 this gives tile 0x13. A hit at row 0 and
					// column 0 gives 0 and is drawn again.
					rowIdx = DisplayHost.randomInt(3);
					colIdx = DisplayHost.randomInt(63);
					if ((slots[MahjongTable.drawMode].probs[rowIdx] >> colIdx & 1) == 1) {
						meld = (byte) ((rowIdx << 4) | (colIdx >> 2));
					}
				}
				// The chosen tile leaves the hand and the drawn tile takes its place, so the hand
				// keeps its size.
				slots[MahjongTable.drawMode].probs[meld >> 4] = MahjongTable.removeTile(slots[MahjongTable.drawMode].probs[meld >> 4], meld);
				slots[MahjongTable.drawMode].probs[MahjongTable.tileRow] = MahjongTable.addTile(slots[MahjongTable.drawMode].probs[MahjongTable.tileRow], MahjongTable.currentTile);
			} else if (this.blockedSlots[MahjongTable.drawMode] == 1) {
				meld = MahjongTable.currentTile;
			} else {
				meld = EncoderState.chooseDiscard(slots[MahjongTable.drawMode], MahjongTable.currentTile, 2);
			}
			slots[MahjongTable.drawMode].spare = meld;
			// -1 from chooseDiscard means no discard; the seat declares EncoderState.pendingOp on
			// the drawn tile instead.
			if (slots[MahjongTable.drawMode].spare == -1) {
				this.setTarget(MahjongTable.currentTile, EncoderState.pendingOp, MahjongTable.drawMode, MahjongTable.drawMode);
				return;
			}

			final int nFreeRounds = GameContext.twoPlayer ? 2 : 4;
			// At most one waiting seat is marked ready per call, and returning here skips handing
			// over the discard for this call.
			for (int i = 0; i < nFreeRounds; i++) {
				if (i != 1 && slots[i].atEnd && !slots[i].ready
						&& blockedSlots[i] == -1) {
					slots[i].ready = true;
					GameContext.requestState(10);
					return;
				}
			}
			this.setPendingValue(slots[MahjongTable.drawMode].spare);
		}
	}

	// Records a meld of the given type on the slot's hand
	private void applyMove(EncoderState slot, int move, int type) {
		int tileRow = move >> 4, tileCol = move & 0xF;
		int lastRow = lastMove >> 4, lastCol = lastMove & 0xF;
        MahjongTable.resultMode = 0;
		switch (type) {
		case 1:
			slot.probs[lastRow] = MahjongTable.addTile(
					slot.probs[lastRow], lastCol);
			// The mask covers one unit in three neighbouring columns. For lastMove 0x15 and a move
			// in column 4, column 5 gains the claimed tile, then one unit is removed from columns
			// 4, 5 and 6, and the op is 0x114.
			slot.probs[lastRow] = MahjongTable.reduceRun(
					slot.probs[lastRow], 0x111L << (tileCol << 2));
			slot.opCount++;
			slot.ops[slot.opCount] = 0x100 | (lastRow << 4) | tileCol;
			// Bits 0x10 and 0x40 mark the last discard as claimed; the seat number in its low
			// nibble is kept, so the 0xF test in advanceTurn2 still reads it.
			MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x10;
			MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x40;
			this.setTarget(
					lastMove, slot.ops[slot.opCount],
					MahjongTable.drawMode, slot.posBits);
			MahjongTable.currentTile = -1;
			break;
		case 2:
			// The claimed tile is not added here, so the mask 0x3 removes the two matching tiles
			// already in the hand.
			slot.probs[lastRow] = MahjongTable.reduceRun(
					slot.probs[lastRow], 0x3L << (lastCol << 2));
			slot.opCount++;
			slot.ops[slot.opCount] = 0x200 | lastMove;
			MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x10;
			MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x40;
			this.setTarget(
					lastMove, slot.ops[slot.opCount],
					MahjongTable.drawMode, slot.posBits);
			MahjongTable.currentTile = -1;
			break;
		case 4:
			// A meld declared by the seat on its own turn; the drawn tile is first folded into the
			// hand.
			if (slot.posBits == MahjongTable.drawMode) {
				if (MahjongTable.currentTile > 0) {
					slot.probs[MahjongTable.tileRow] = MahjongTable.addTile(
							slot.probs[MahjongTable.tileRow],
							MahjongTable.tileCol);
					MahjongTable.currentTile = -1;
				}
				final long maxBits = 0xFL << (tileCol << 2);
				// If the column's four bits are not all set, this upgrades an existing 0x200 meld
				// of the same tile to 0x300 by removing one unit; a full column is removed whole
				// and stored as a new 0xB00 meld.
				if ((slot.probs[tileRow] & maxBits) != maxBits) {
					slot.probs[tileRow] = MahjongTable.reduceRun(
							slot.probs[tileRow],
							0x01L << (tileCol << 2));
					int foundAt = 0x200 | move;
					for (int i = 1; i <= slot.opCount; i++) {
						if (slot.ops[i] == foundAt) {
							slot.ops[i] = 0x300 | move;
							this.setTarget(
									move, slot.ops[i],
									slot.posBits, slot.posBits);
							break;
						}
					}
				} else {
					slot.probs[tileRow] = MahjongTable.reduceRun(slot.probs[tileRow], maxBits);
					slot.opCount++;
					slot.ops[slot.opCount] = 0xB00 | move;
					this.setTarget(
							move, slot.ops[slot.opCount],
							slot.posBits, slot.posBits);
				}
			} else {
				slot.probs[lastRow] = MahjongTable.reduceRun(
						slot.probs[lastRow], 0x7L << (lastCol << 2));
				slot.opCount++;
				slot.ops[slot.opCount] = 0x300 | lastMove;
				MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x10;
				MahjongTable.deckAux[MahjongTable.seat - 1] |= 0x40;
				this.setTarget(lastMove, slot.ops[slot.opCount],
						MahjongTable.drawMode, slot.posBits);
				MahjongTable.currentTile = -1;
			}
			MahjongTable.deckDrawn = false;
			break;
		}
		// Only for seat 1 are the meld count and the packed hand refreshed.
		if (slot.posBits == 1) {
			this.commitMove();
			MahjongTable.packHandTiles(slot.probs);
		}
	}

	/**
	 * Called each frame while a discard is held; once attemptCount passes duration the tile in
	 * anim is recorded as the seat's discard and state 35 is requested.
	 */
	public final void updateHold() {
		tickActions();

		// Runs once per hold, at its first tick: a blocked seat's countdown drops, and at zero the
		// block is cleared at the end of this hold.
		if (attemptCount == 0 && blockedSlots[MahjongTable.drawMode] != -1) {
			mapData[MahjongTable.drawMode]--;
			if (mapData[MahjongTable.drawMode] == 0) {
				enabled[MahjongTable.drawMode] = true;
			}
		}

		attemptCount++;
		if (attemptCount > (duration - 1)) {
			hasBonus = true;
		}
		if (attemptCount > duration) {
			if (enabled[MahjongTable.drawMode]) {
				blockedSlots[MahjongTable.drawMode] = -1;
				enabled[MahjongTable.drawMode] = false;
			}
			attemptCount = 0;
			lastMove = concealedTiles[MahjongTable.drawMode] = anim;
			slots[MahjongTable.drawMode].spare = anim;
			if (gameMode == 2) {
				if (MahjongTable.drawMode != 1)
					this.refreshSlotFlags(lastMove, 0);
			} else {
				if (MahjongTable.drawMode != 1) {
					if (MahjongTable.discardCount == -1) {
						if (GameContext.twoPlayer)
							this.refreshSlotFlags(lastMove, 0);
						else
							this.refreshSlotFlags(lastMove, ((1 - MahjongTable.drawMode) & 0x3) << 4);
					}
				}
			}

			// seat is the shared index into discardTiles and deckAux; it is incremented only after
			// both entries for this discard are written.
			MahjongTable.discardTiles[MahjongTable.seat] = lastMove;
			MahjongTable.deckAux[MahjongTable.seat] = (byte) MahjongTable.drawMode;
			MahjongTable.seat++;
			MahjongTable.handBits[lastMove >> 4] = MahjongTable.addTile(
					MahjongTable.handBits[lastMove >> 4],
					lastMove);
			gridCols = 3;
			gridRows = 3;
			interactive = true;
			// When the deck is used up, no claim grid rows are offered and only the win bit 0x8 is
			// kept in flags.
			if (MahjongTable.deckPos > MahjongTable.deckEnd) {
				gridRows = 0;
				interactive = false;
				this.flags &= 0x8;
			}
			GameContext.requestState(35);
		}
	}

	public final void paintSlots(Graphics g) {
		this.drawTable2(g);

		if (GameContext.fullLayout) {
			// The seat's discard count places the tile in a grid: 8 per row for odd seats and for
			// seat 0 in two-player mode, 5 per row for seats 0 and 2 otherwise. For count 11, 8
			// columns give column 3 and row 1, and 5 columns give column 1 and row 2.
			int discardCount = countCardsOfSuit(MahjongTable.drawMode);

			setScreen((byte) 14, false);
			int tdw = MahjongTable.tileSpacing;
			int tdh = MahjongTable.sheetH;
			setScreen((byte) 8, true);

			if (GameContext.twoPlayer && MahjongTable.drawMode == 0) {
				MahjongTable.drawTileHighlighted(anim,
						cellPositions[3][0] + discardCount % 8
								* tdw,
						cellPositions[3][1] + discardCount / 8
								* tdh);
			} else if (MahjongTable.drawMode % 2 == 1) {
				MahjongTable.drawTileHighlighted(anim,
						cellPositions[MahjongTable.drawMode][0] +
								discardCount % 8 * tdw,
						cellPositions[MahjongTable.drawMode][1] +
								discardCount / 8 * tdh);
			} else {
				MahjongTable.drawTileHighlighted(anim,
						cellPositions[MahjongTable.drawMode][0] +
								discardCount % 5 * tdw,
						cellPositions[MahjongTable.drawMode][1] +
								discardCount / 5 * tdh);
			}

			if (MahjongTable.drawMode != 1) {
				int temp;
				if (gameMode == 2) {
					GameContext.altAvatars.setFrame(2 + lastClicked);
					if (GameContext.altAvatars.image.getHeight() > GameContext.altAvatars.image
							.getWidth())
						temp = GameContext.altAvatars.image.getHeight();
					else
						temp = GameContext.altAvatars.image.getWidth();
				} else {
					GameContext.avatars.setFrame(0 + cardIds[MahjongTable.drawMode]);
					if (GameContext.avatars.image.getHeight() > GameContext.avatars.image
							.getWidth())
						temp = GameContext.avatars.image.getHeight();
					else
						temp = GameContext.avatars.image.getWidth();
				}
				// The avatar moves in by half its larger image side only while a hold is in
				// progress, that is while attemptCount is between 1 and duration − 1.
				int distance = 0;
				if (attemptCount > 0) {
					if (attemptCount < duration)
						distance = temp / 2;
				}
				switch (MahjongTable.drawMode) {
				case 0:
					if (gameMode == 2) {
						// Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the coordinates give
						// the image centre.
						g.drawImage(GameContext.altAvatars.image, 240 / 2, 0 +
								distance, 3);
					} else if (GameContext.twoPlayer) {
						g.drawImage(GameContext.avatars.image, 240 / 2, 0 +
								distance, 3);
					} else {
						g.drawImage(GameContext.avatars.image, 240 - distance,
								100, 3);
					}
					break;
				case 2:
					g.drawImage(GameContext.avatars.image, 0 + distance, 100,
							3);
					break;
                case 3:
					g.drawImage(GameContext.avatars.image, 240 / 2, 0 + distance,
							3);
					break;
				}
			}
			drawMarkers();
		} else {
			setScreen((byte) 8, true);
			if (GameContext.twoPlayer && MahjongTable.drawMode == 0) {
				MahjongTable.drawTileHighlighted(anim, anchorPositions[3][0],
						anchorPositions[3][1]);
			} else {
				MahjongTable.drawTileHighlighted(anim, anchorPositions[MahjongTable.drawMode][0],
						anchorPositions[MahjongTable.drawMode][1]);
			}
		}
	}

	private int handTarget[], cardIds[], slotHp[], actionKinds[],
			actionTicks[], actionFrames[], actionLimits[];
	public byte lastAction;
	public static boolean animSkipping;
	public boolean menuOpen;
	private int gridCols, gridRows;
	private boolean interactive;
	private byte lastMove;
	int hintLevel, hintScore;
	public static EncoderState assetLoader = null;
	public static int animPhase = 0;
	private boolean confirming;
	private int duration;
    public int lastClicked;
	private boolean hasBonus;
	boolean autoPlay, paused;

	private void setPendingValue(byte pendingCard) {
		// Setting bit 0x4 and then subtracting it always leaves that bit clear and the rest
		// unchanged: 0x6 becomes 0x2, and 0x3 becomes 0x7 then 0x3.
		MahjongTable.drawFlags = (MahjongTable.drawFlags |= 0x4) - 0x4;
		anim = pendingCard;
		if (MahjongTable.drawMode == 1)
			concealedTiles[1] = anim;
		GameContext.requestState(46);
	}

	/**
	 * Rebuilds flags for seat 1 against another seat's discard: 0x8 for a win, and, unless the
	 * slot is at the end, 0x1 when chowCount is positive, 0x2 when two copies are held and 0x4
	 * when three copies are held.
	 */
	private void refreshSlotFlags(byte currentValue, int index) {
		this.flags = 0;

        MahjongTable.checkWin(assetLoader.probs,
				currentValue, 31);
		if (MahjongTable.resultMode != 0) {
			this.flags |= 0x8;
		}
		if (assetLoader.atEnd)
			return;

		int currentRow = currentValue >> 4;
		int currentCol = currentValue & 0xF;
		switch (index) {
		case 48:
			// The chow check applies only to rows 0 to 2.
			if (currentRow < 3) {
				rating = MahjongTable.chowCount(assetLoader.probs[currentRow],
						currentCol);
				if (rating > 0) {
					this.flags |= 0x1;
				}
			}
			break;
		}
		if (GameContext.twoPlayer && currentRow < 3) {
			rating = MahjongTable.chowCount(assetLoader.probs[currentRow],
					currentCol);
			if (rating > 0) {
				this.flags |= 0x1;
			}
		}

		// For tile 0x25 this mask is 0x3 << 20, the two lowest bits of column 5 in row 2.
		long temp = ((long) 0x3) << (currentCol << 2);
		if ((assetLoader.probs[currentRow] & temp) == temp) {
			this.flags |= 0x2;
		}
		temp = ((long) 0x7) << (currentCol << 2);
		if ((assetLoader.probs[currentRow] & temp) == temp) {
			this.flags |= 0x4;
		}
	}

	/**
	 * Ends the round with state 38 when the deck is exhausted, or past position 71 in two-player
	 * mode; otherwise it gives the turn to the seat and requests state 32.
	 */
	private static void selectSlot(int index) {
		MahjongTable.drawMode = index;
		MahjongTable.currentTile = 0;
		assetLoader.state = 1;
		if (MahjongTable.deckPos > MahjongTable.deckEnd || (GameContext.twoPlayer && MahjongTable.deckPos > 71)) {
			MahjongTable.discardCount = -1;
			GameContext.requestState(38);
			return;
		}
		dirty = MahjongTable.drawMode == 1;
		GameContext.requestState(32);
	}

	String[] labels;
	int phase, resultMode;
	int hintIndex, labelIndex;
	boolean blinking, confirmDialogOpen;

	/**
	 * Per-seat x, y origins for the discard grids and the single tile in the compact layout; entry
	 * 3 is also used for seat 0 in two-player mode.
	 */
	private static int[][] cellPositions = { { 155, 118 }, { 80, 188 },
			{ 40, 118 }, { 80, 49 } },
			anchorPositions = { { 180, 116 }, { 100, 170 }, { 17, 116 },
					{ 100, 82 } };
	public int key;
	int menuIndex;
	public int rating;
	public boolean finished, finished2;
	boolean active4;
	private int barX, barY;
	int focusSlot, indicateMillis, attemptCount;
	public long cardMask;
	int animStep2;
	public int flags;
	private static boolean introDone;
	static boolean bgmOn;
	private static byte eventType;
	private int pickedCard;
	int lastPick = -1;
	private static int combos;
	public static byte gameMode;
	Image screenBackup;
	public static int tick = 0;
	public boolean askHelp;
	public static long keyDeadline = -1L;
	public static int waitCount = 0;
	int hintCount, idleTicks;
	private byte[] concealedTiles;
	/**
	 * Per-seat block kind and countdown, shared statically by all instances and replaced on each
	 * resetBoard.
	 */
	private static byte[] blockedSlots, mapData;
	public EncoderState[] slots;
	int animFrame;
	static boolean confirmQuit;
	boolean locked;
	private boolean dropDone, allowEscape;
	byte anim;
	public static boolean dirty;
    private static boolean[] enabled;
    /**
     * One flag per tile position in MahjongTable.deckAux, read when looking for untaken discards.
     */
    public static boolean[] taken = new boolean[136];
	public static int selectedMask = 0;
	static int sound;
	private static int lastCommand, delayTicks = 10, roll;
	public Image backgroundB;
}
