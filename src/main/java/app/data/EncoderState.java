/*
 * Chooses whether to claim an offered tile and which tile to discard. It tries tile removals on a
 * four-row bitmask hand and scores each one with computeCosts. pickDiscard is the entry point: it
 * loads the tile and flags into static fields and aliases currentRows to the encoder's handRows.
 * Every trial therefore edits the real hand and must be undone. searchCandidate handles the
 * general case, and computeCosts with splitRow counts the tiles left over after the best split,
 * leaving the discard options in candidateMask. This working state is static and shared by every
 * instance, so calls must not overlap.
 */
package app.data;

import game.BattleView;

public final class EncoderState {



    /**
     * Tile being processed; pickDiscard splits it into row (high nibble) and rank (low nibble).
     */
    private static int inTile;
    private static int inRow;
    private static int inRank;
    /**
     * Bit 0x1 selects claim mode, 0x2 allows the ready check after a discard, and 0x30 (both bits)
     * allows claiming a run.
     */
    private static int flags;
    /**
     * The same array as the handRows of the encoder being processed, so writes here change that
     * hand.
     */
    private static long[] currentRows;
    /**
     * One bit per tile at position (row << 4) + rank; computeCosts overwrites it on each call, and
     * a zero value makes pickDiscard return -1.
     */
    private static long candidateMask;
    /**
     * operation type in bits 8 and up, tile in the low byte
     */
    public static int pendingOp;
    /**
     * Set when an existing ops entry is rewritten in place, so pickDiscard does not append
     * pendingOp a second time.
     */
    private static boolean skipRecord;
    /**
     * index is the row, plus 4 for the result after a pair was taken out
     */
    private static long[] bestMasks = new long[8];
    /**
     * Tiles left over for each bestMasks slot; 99 marks a slot with no valid split, such as the
     * pair slot of an empty row.
     */
    private static byte[] bestCosts = new byte[8];
    /**
     * One long per row with four bits per rank; only rows 0 to 2 can form runs.
     */
    public long[] handRows;
    /**
     * Recorded operations in pendingOp format, filled from index 1 because opCount is incremented
     * before the write; searchCandidate's bestIndex > 0 test never upgrades index 0.
     */
    public int[] ops;
    public byte opCount = 0x0;

    /**
     * Once set, claims are declined, and draws discard the new tile unless searchCandidate first
     * finds a four-tile or upgrade move.
     */
    public boolean readyHand;
    public byte state;
    public byte spare;
    public boolean ready;
    public byte seat;
    public byte lastOp;

    /**
     * Starts with an empty hand, no recorded operations and not ready.
     */
    public EncoderState(final BattleView view, final byte seat) {
        handRows = new long[4];
        ops = new int[5];
        state = 0x0;
        opCount = 0x0;
        ready = false;
        lastOp = 0x0;
        this.seat = seat;
        readyHand = false;

    }

    /**
     * Returns the tile code (row << 4 | rank) to discard, or -1 when nothing is discarded, for
     * example after a four-tile claim or a declined claim; any claim or upgrade is left in
     * pendingOp.
     */
    public static byte pickDiscard(final EncoderState enc, final byte sym, final int flagsIn) {
        EncoderState before;
        int has3;
        int has7;
        int extra;
        int bestCost;
        long saved;
        int cost7;
        int cost3;
        long bestSaved;
        int bit;
        int costB;
        long mask3;
        long mask7;
        int row;
        int bit2;
        long tileMask;

        int baseCost;
        before = enc;
        enc.state = 0x0;
        currentRows = enc.handRows;
        pendingOp = 0x0;
        skipRecord = false;
        inTile = sym;
        flags = flagsIn;

        // For example, tile 0x25 gives row 2 and rank 5.
        inRow = inTile >> 4;
        inRank = inTile & 0xf;
        candidateMask = 0;

        if ((flags & 0x1) == 1) {

            // The claim is declined when the hand is ready or when, with no recorded operations,
            // it has nine or more triplets or five or more pairs; candidateMask stays 0, so -1 is
            // returned.
            if (enc.readyHand || (enc.opCount == 0x0 && (MahjongTable.countTriplets(currentRows) >= 9 || MahjongTable.countPairsOf(currentRows) >= 0x5))) {
            } else {
                has3 = 0;
                has7 = 0;
                extra = 0x0;
                // Rank r occupies bits 4r to 4r+3; mask3 tests the two lowest bits of that nibble
                // and mask7 the three lowest, e.g. rank 5 gives 0x3L << 20.
                mask3 = 0x3L << (inRank << 0x2);
                if ((currentRows[inRow] & mask3) == mask3) {
                    has3 = 1;
                }
                mask7 = 0x7L << (inRank << 0x2);
                if ((currentRows[inRow] & mask7) == mask7) {
                    has7 = 1;
                }
                // Runs are tried only in rows 0 to 2 and only when both 0x10 and 0x20 are set.
                if (inRow < 0x3 && (flags & 0x30) == 0x30) {
                    extra = MahjongTable.runStarts(currentRows[inRow], inRank);
                }
                // Cost of declining: the current cost plus one, plus one more if single tiles
                // remain; each option below must beat it strictly to be kept.
                bestCost = (computeCosts() + 0x1);
                if (MahjongTable.countSingles(currentRows) > 0) {
                    bestCost++;
                }
                saved = currentRows[inRow];
                // Each trial removes tiles from the live row and must restore saved afterwards,
                // because computeCosts reads currentRows directly.
                if ((has7) != 0) {
                    currentRows[inRow] = MahjongTable.withoutTiles(currentRows[inRow], mask7);
                    cost7 = (computeCosts() + 0x1);
                    // Only a strict improvement keeps has7; otherwise that option is dropped.
                    if (bestCost > cost7) {
                        bestCost = cost7;
                    } else {
                        has7 = 0x0;
                    }
                }
                currentRows[inRow] = saved;
                if ((has3) != 0) {
                    currentRows[inRow] = MahjongTable.withoutTiles(currentRows[inRow], mask3);
                    cost3 = (computeCosts());
                    if (bestCost > cost3) {
                        bestCost = cost3;
                        // A better three-tile result also cancels the four-tile option found
                        // above.
                        has7 = 0x0;
                    } else {
                        has3 = 0x0;
                    }
                }
                currentRows[inRow] = saved;
                bestSaved = 0x0;
                // Run starts can be the claimed rank or up to two ranks below it, so bits
                // inRank down to inRank-2 are checked.
                for (bit = (inRank); extra > 0x0 && bit >= inRank - 0x2; --bit) {
                    if (((((extra) & (0x1 << bit)) != 0)) != false) {
                        // Each trial starts from saved plus the claimed tile, then removes one
                        // tile at each of the three ranks that start at bit.
                        currentRows[inRow] = MahjongTable.withTile(saved, inRank);
                        currentRows[inRow] = MahjongTable.withoutTiles(currentRows[inRow], 0x111L << (bit << 0x2));
                        costB = computeCosts();
                        if (bestCost > costB) {
                            bestCost = costB;
                            bestSaved = currentRows[inRow];
                            pendingOp = (0x100 | inRow << 0x4 | bit);
                            has3 = 0x0;
                            has7 = 0x0;
                        } else {

                            // A losing start is cleared from extra, which the final choice below
                            // tests.
                            extra = extra - (0x1 << bit);
                        }
                    }
                }
                currentRows[inRow] = saved;

                // Priority is four tiles, then three, then a run; each later trial already cleared
                // the flags it beat.
                if (has7 != 0x0) {
                    MahjongTable.deckDrawn = false;
                    // Three hand tiles go with the claimed one, and candidateMask 0 means there is
                    // no discard this turn.
                    pendingOp = (0x300 | inTile);

                    currentRows[inRow] = MahjongTable.withoutTiles(currentRows[inRow], mask7);
                    candidateMask = (0x0);
                } else if (has3 != 0x0) {
                    pendingOp = (0x200 | inTile);
                    currentRows[inRow] = MahjongTable.withoutTiles(currentRows[inRow], mask3);
                    searchCandidate(before);
                } else if (extra > 0x0) {
                    // bestSaved already holds the row with the claimed tile added and the best run
                    // removed.
                    currentRows[inRow] = bestSaved;
                    searchCandidate(before);
                } else {
                    candidateMask = (0x0);
                    pendingOp = 0x0;
                }
            }
        } else {
            // Draw mode: the tile joins the hand before a discard is chosen.
            currentRows[inRow] = MahjongTable.withTile(currentRows[inRow], inTile);
            if (enc.opCount == 0x0) {
                // With no recorded operations, nine or more triplets switch to a fixed order of
                // discard candidates.
                if (MahjongTable.countTriplets(currentRows) >= 9) {
                    if (enc.readyHand) {
                        candidateMask = (0x1L) << (inTile);
                    } else {
                        // Candidates are ranks 2 to 8 of rows 0 to 2; because + binds tighter than
                        // <<, the shift is (row << 4) + bit2, so row 1 rank 3 sets bit 19.
                        for (row = (0x0); row < 0x3; row++) {
                            tileMask = (0xf00L);
                            for (bit2 = (0x2); bit2 <= 0x8; tileMask = (tileMask << 0x4) , bit2++) {
                                if ((currentRows[row] & tileMask) != 0) {
                                    candidateMask |= (0x1L << (row << 0x4) + bit2);
                                }
                            }
                        }
                        // Only if none exist do ranks 1 and 9 of rows 0 to 2 and ranks 1 to 7 of
                        // row 3 qualify, and each needs a bit above its nibble's lowest set.
                        if (candidateMask == (0x0)) {
                            for (row = (0x0); row < 0x3; row++) {
                                if ((currentRows[row] & (0xe0L)) != 0) {
                                    candidateMask |= (0x1L << ((row) << 0x4) + 0x1);
                                }
                                if ((currentRows[row] & (0xe000000000L)) != 0) {
                                    candidateMask |= (0x1L << ((row) << 0x4) + 0x9);
                                }
                            }

                            tileMask = (0xe0L);
                            for (bit2 = (0x1); bit2 <= 0x7; tileMask = tileMask << 0x4, bit2++) {
                                if ((currentRows[3] & tileMask) != 0) {
                                    candidateMask |= (0x1L << (bit2) + 0x30);
                                }
                            }
                        }
                    }

                } else if (MahjongTable.countPairsOf(currentRows) >= 0x5) {
                    if (enc.readyHand) {
                        candidateMask = (0x1L) << (inTile);
                    } else {
                        // Candidates are tiles whose nibble is exactly 0x1 or 0x7; the shift loop
                        // stops once the rest of the row is zero.
                        for (row = 0x0; row < 0x4; row++) {
                            tileMask = (currentRows[row]);
                            for (bit2 = (0x0); tileMask > (0x0); tileMask = tileMask >> 0x4, bit2++) {
                                if ((tileMask & 0xfL) == (0x1) || (tileMask & 0xfL) == (0x7)) {
                                    candidateMask |= (0x1L << ((row << 4) + bit2));
                                }
                            }
                        }
                    }
                } else {
                    searchCandidate(before);
                }
            } else {
                searchCandidate(before);
            }
        }
        // opCount is incremented first, so the first entry lands in ops[1] of the five slots.
        if (pendingOp > 0x0 && !skipRecord) {
            enc.opCount++;
            enc.ops[(enc.opCount)] = (pendingOp);
        }
        if (candidateMask == (0x0)) {
            return -1;
        } else {
            // One set bit of candidateMask is picked at random; its high nibble gives the row and
            // its low nibble the rank of the tile removed from the hand.
            baseCost = (MahjongTable.randomSetBit(candidateMask, 0x1, 0x37));
            currentRows[baseCost >> 0x4] = (MahjongTable.withoutTile(currentRows[baseCost >> 0x4], baseCost));
            // With flag 0x2, the ready check runs on the hand after the discard.
            if (!enc.readyHand && ((flags & 0x2) == 0x2)) {
                enc.readyHand = MahjongTable.hasWinningShape(enc.handRows, enc.opCount == 0x0);
            }
            return (byte) baseCost;
        }
    }

    /**
     * Compares adding a hand tile to a recorded operation, and declaring four of a hand tile,
     * against keeping the hand. Each trial removes tiles, scores them with computeCosts plus one
     * and restores the row. The best strict improvement is applied; otherwise candidateMask
     * receives the discard options.
     */
    private static void searchCandidate(final EncoderState enc) {
        long bestCost;
        long saved;
        long bestPos;
        long bestIndex;
        long pos;
        long baseCost;
        long trialCost;
        int row;
        int rank;
        // Bit i set means ops[i] can take one more tile; bits 4 to 7 of each op give its row and
        // bits 0 to 3 its rank.
        baseCost = MahjongTable.upgradableMelds(enc, inTile);
        bestIndex = -0x1;
        bestCost = (computeCosts());
        // Same baseline as in pickDiscard: any single tile adds one.
        if (MahjongTable.countSingles(currentRows) > 0) {
            bestCost++;
        }
        if (baseCost > (0x0)) {
            for (pos = (0x0); baseCost > (0x0); pos++) {
                if ((baseCost & (1)) == (1)) {
                    row = (enc.ops[(int) pos] & (0xf0)) >> 4;
                    rank = (enc.ops[(int) pos] & (0xf));
                    saved = currentRows[row];
                    currentRows[row] = MahjongTable.withoutTile(saved, rank);
                    trialCost = (computeCosts() + (0x1));
                    currentRows[row] = saved;
                    if (bestCost > trialCost) {
                        bestCost = (trialCost);
                        bestIndex = (pos);
                    }
                }
                baseCost = (baseCost >> 0x1);
            }

        }
        // Bit positions here are tile codes (pos >> 4 is the row, pos & 0xf the rank), and each
        // trial clears that rank's whole nibble.
        if ((baseCost = MahjongTable.handBitmap(enc)) > (0x0)) {
            bestPos = (0x0);
            for (pos = (0x0); baseCost > (0x0); pos++) {
                if ((baseCost & (0x1)) == (0x1)) {
                    saved = currentRows[(int) (pos >> 0x4)];
                    currentRows[(int) (pos >> 0x4)] = MahjongTable.withoutTiles(saved, 0xfL << ((pos & (0xf)) << 0x2));
                    trialCost = (computeCosts() + (0x1));
                    currentRows[(int) (pos >> 0x4)] = saved;
                    if (bestCost > trialCost) {
                        bestCost = trialCost;
                        bestPos = pos;
                        // A better four-of-a-kind cancels any upgrade found earlier.
                        bestIndex = (-0x1);
                    }
                }
                baseCost = (baseCost >> 0x1);
            }

            // A bestPos of 0 means no improvement; otherwise the four tiles leave the hand and no
            // discard is chosen.
            if (bestPos > 0x0) {
                MahjongTable.deckDrawn = (false);
                pendingOp = 0xb00 | ((int) (bestPos));

                currentRows[(int) (bestPos >> 0x4)] = MahjongTable.withoutTiles(currentRows[(int) (bestPos >> 0x4)], 0xfL << ((bestPos & 0xf) << 0x2));
                candidateMask = (0x0);
                return;
            }
        }
        if (bestIndex > 0) {
            MahjongTable.deckDrawn = (false);
            row = (enc.ops[(int) bestIndex] & (0xf0)) >> 0x4;
            rank = (enc.ops[(int) bestIndex] & (0xf));

            // The entry is rewritten in place as a 0x300 op with its tile kept, and skipRecord
            // stops pickDiscard from appending it again.
            enc.ops[(int) bestIndex] = (0x300 | (enc.ops[(int) bestIndex] & (0xff)));
            currentRows[row] = MahjongTable.withoutTile(currentRows[row], rank);
            pendingOp = enc.ops[(int) bestIndex];
            skipRecord = true;
            candidateMask = (0x0);
        } else if (enc.readyHand) {
            candidateMask = (0x1L) << ((inRow << 0x4) + inRank);
            return;
        } else if ((candidateMask = MahjongTable.singleMask(currentRows)) > (0x0)) {

        } else {
            // Single tiles are offered first, then pairs; if both masks are empty, computeCosts
            // fills candidateMask with the leftovers of the best split.
            if ((candidateMask = MahjongTable.pairMask(currentRows)) > (0x0)) {
                return;
            } else {
                computeCosts();

            }
        }
    }

    /**
     * Returns the fewest tiles left when every row is split into sets and at most one row also
     * gives up a pair, and stores those leftovers in candidateMask; for example, a hand holding
     * only the run 1-2-3 in row 0 scores 0.
     */
    private static int computeCosts() {
        byte oldCost;
        int j;
        int bestValue;
        int cost;
        int dimv;
        int k;
        int total;
        for (oldCost = 0x0; oldCost < 0x4; oldCost++) {
            bestMasks[oldCost] = (0x0);
            bestMasks[oldCost + 0x4] = (0x0);
            bestCosts[oldCost] = (byte) 99;
            bestCosts[oldCost + 0x4] = (byte) 99;
            // Each row starts at its bit count, and every removal in splitRow subtracts the bits
            // it takes; an empty row costs 0 and cannot supply a pair.
            if ((j = MahjongTable.countBits(currentRows[oldCost])) == 0x0) {
                bestCosts[oldCost] = (byte) 0x0;
                bestCosts[oldCost + 0x4] = (byte) 99;
            } else {
                splitRow(currentRows[oldCost], true, 0x0, oldCost, j);
            }
        }
        bestValue = (0x0);
        cost = -0x1;
        for (dimv = 0x0; dimv < 0x4; dimv++) {
            bestValue = (bestValue + bestCosts[dimv]);
        }
        // Tries each row's pair slot in turn; >= lets a pair option win ties and later rows win
        // over earlier ones, and cost stays -1 when no pair option is kept.
        for (dimv = 0x0; dimv < 0x4; dimv++) {
            total = (0x0);
            for (k = (0x0); k < 0x4; k++) {
                total = (total + (k == dimv ? bestCosts[k + 0x4] : bestCosts[k]));
            }
            if (bestValue >= total) {
                bestValue = (total);
                cost = (dimv);
            }
        }
        candidateMask = (0x0);
        for (dimv = 0x0; dimv < 0x4; dimv++) {
            // Each row's leftover mask is placed into candidateMask for that row.
            candidateMask |= MahjongTable.bitsForSuit((dimv == cost ? bestMasks[dimv + 0x4] : bestMasks[dimv]), dimv);
        }
        return bestValue;
    }

    /**
     * Recursively takes out pairs and sets from one row and keeps the
     * cheapest remainder in bestCosts/bestMasks.
     */
    private static void splitRow(final long bits, final boolean top, final int depth, final byte pos, final int cost) {
        long mask;
        int k;
        long mask2;
        int k2;
        long mask3;
        int k3;
        // Only the first level takes a pair, and the result goes to the pair slot (depth 4), so
        // each split holds at most one pair.
        if (top) {
            mask = (0x30);
            for (k = (0x1); k <= 0x9; k++) {

                if ((bits & mask) == (mask)) {
                    splitRow(MahjongTable.withoutTiles(bits, mask), false, 0x4, pos, cost - 2);
                }
                mask = (mask << 0x4);
            }
        }
        // A run is one bit in each of three neighbouring nibbles, tried only in rows 0 to 2.
        if (pos < 0x3) {
            mask2 = (0x1110);
            for (k2 = (0x3); k2 <= 0x9; k2++) {

                if ((bits & mask2) == (mask2)) {
                    splitRow(MahjongTable.withoutTiles(bits, mask2), false, depth, pos, cost - 3);
                }
                mask2 = (mask2 << 0x4);
            }
        }
        // Three lowest bits of one nibble, for ranks 1 to 9.
        mask3 = (0x70);
        for (k3 = (0x1); k3 <= 0x9; k3++) {
            if ((bits & mask3) == (mask3)) {
                splitRow(MahjongTable.withoutTiles(bits, mask3), false, depth, pos, cost - 3);
            }

            mask3 = (mask3 << 0x4);
        }

        // Every remainder reached is a candidate for its slot, including the untouched row; ties
        // keep the first one found.
        if (cost < bestCosts[pos + depth]) {
            bestCosts[pos + depth] = (byte) cost;
            bestMasks[pos + depth] = bits;
        }
    }


}
