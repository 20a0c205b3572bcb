package app.data;

import app.host.ImageScaler;
import app.host.DisplayHost;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.BattleView;
import game.GameCanvas;

public final class MahjongTable {
    private static int relativeSeat;
    public static int phase;
    public static int turnSeat;
    public static int discardCount;
    public static int resultMode;
    private static int[] moveStack;
    private static int stackDepth;
    private static int pairIndex;
    public static byte[] tileData;
    private static byte[] hintsA;
    private static byte[] hintsB;
    public static int[] bestMoves = new int[5];
    public static byte[] bestHints = new byte[81];
    private static int nonZeroCount;
    public static int bestScore;
    private static long[] workBoard;
    public static long[] boardCopy = new long[4];
    private static int position;
    public static int flags;
    private static int rowIndex;
    private static int colIndex;
    public static byte newTile;
    public static int tileRow;
    public static int tileCol;
    public static boolean deckDrawn;
    public static int drawFlags;
    public static long[] handBits = new long[4];
    public static byte[] deck = new byte[136];
    public static byte[] discardPile = new byte[136];
    public static byte[] deckAux = new byte[136];
    public static int deckPos;
    public static int deckEnd;
    public static int handSize;
    public static int seat;
    public static byte[] handTiles = new byte[14];
    // Number of set bits in a 4-bit counter nibble.
    private static byte[] groupTable = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2,
                                        2, 3, 2, 3, 3, 4};
    private static byte[] maskTable = {0, 1, 3, 7, 15, 31, 63, 127, -1};
    private static Image tileImage;
    private static Image sheetImage;
    private static int tileW;
    private static int tileH;
    public static int sheetW;
    public static int sheetH;
    public static int tileStep;
    private static int offsetX;
    private static int offsetY;
    public static boolean sheetUpsideDown;
    public static boolean sheetMirrored;

    // Tests the hand (with the given tile temporarily added) against the shapes selected by flags.
    public static void matchWinShape(long[] hand, int tileIndex, int flags) {
        position = tileIndex;
        rowIndex = tileIndex >> 4;
        long saved = hand[rowIndex];
        if (tileIndex > 0) {
            colIndex = position & 15;
            hand[rowIndex] = withTile(hand[rowIndex], colIndex);
        }
        resultMode = 0;
        moveStack = new int[5];
        stackDepth = 0;

        if ((flags & 1) == 1 && isSevenPairs(hand)) {
            resultMode = 1;
            hand[rowIndex] = saved;
            return;
        }

        if ((flags & 8) == 8) {
            long[] copy = hand;
            boolean isGate;

            // Each suit holds only its terminals and the honor row holds all seven honors.
            if ((copy[0] & 0x1fffffff10L) != 0x1000000010L) {
                isGate = false;
            } else if ((copy[1] & 0x1fffffff10L) != 0x1000000010L) {
                isGate = false;
            } else if ((copy[2] & 0x1fffffff10L) != 0x1000000010L) {
                isGate = false;
            } else {
                isGate = (copy[3] & 0x11111110L) == 0x11111110L;
            }

            if (isGate) {
                resultMode = 8;
                hand[rowIndex] = saved;
                return;
            }
        }

        if ((flags & 2) == 2 && isThirteenOrphans(hand)) {
            resultMode = 2;
            hand[rowIndex] = saved;
            return;
        }

        if ((flags & 16) == 16) {
            long[] copy1 = hand;
            long[] copy2 = new long[4];
            copy2[0] = copy1[0];
            copy2[1] = copy1[1];
            copy2[2] = copy1[2];
            copy2[3] = copy1[3];
            boolean isHapte;

            check:
            {
                if (((copy2[0] | copy2[1] | copy2[2]) & 0x1111111110L) != 0x1111111110L) {
                    isHapte = false;
                } else {
                    for (int row = 0; row < 3; ++row) {
                        long mask = 268501008L;
                        if ((copy2[row] & mask) == mask) {
                            copy2[row] = withoutTiles(copy2[row], mask);
                        } else {
                            mask = 4296016128L;
                            if ((copy2[row] & mask) == mask) {
                                copy2[row] = withoutTiles(copy2[row], mask);
                            } else {
                                mask = 68736258048L;
                                if ((copy2[row] & mask) == mask) {
                                    copy2[row] = withoutTiles(copy2[row], mask);
                                } else {
                                    isHapte = false;
                                    break check;
                                }
                            }
                        }
                    }

                    isHapte = isSevenPairs(copy2);
                }
            }

            if (isHapte) {
                resultMode = 16;
                hand[rowIndex] = saved;
                return;
            }
        }

        if ((flags & 4) == 4) {
            long[] copy2 = hand;
            boolean isToitoi = true;

            // No tile may be held more than once.
            for (int row = 0; row < 4; ++row) {
                if ((copy2[row] & 0xeeeeeeeee0L) != 0L) {
                    isToitoi = false;
                    break;
                }
            }

            if (isToitoi) {
                byte pairs1 = countBits(copy2[3]);
                if (countBits(copy2[0] | copy2[1] | copy2[2]) == 14 - pairs1) {
                    for (int row = 0; row < 3; ++row) {
                        long mask = copy2[row] & 0x10010010L;
                        if (mask != 0L && mask != copy2[row]) {
                            isToitoi = false;
                            break;
                        }
                        long mask2 = copy2[row] & 0x100100100L;
                        if (mask2 != 0L && mask2 != copy2[row]) {
                            isToitoi = false;
                            break;
                        }
                        long mask3 = copy2[row] & 0x1001001000L;
                        if (mask3 != 0L && mask3 != copy2[row]) {
                            isToitoi = false;
                            break;
                        }
                    }
                } else {
                    isToitoi = false;
                }
            }

            if (isToitoi) {
                resultMode = 4;
                hand[rowIndex] = saved;
                return;
            }
        }

        hand[rowIndex] = saved;
    }

    private static boolean isThirteenOrphans(long[] hand) {
        return countPairsOf(hand) == 7;
    }

    private static boolean isSevenPairs(long[] hand) {
        pairIndex = -1;

        for (int row = 0; row < 4; ++row) {
            switch (countBits(hand[row]) % 3) {
                case 1:
                    return false;
                case 2:
                    if (pairIndex >= 0) {
                        return false;
                    }

                    pairIndex = row;
                    break;
                case 0:
                default:
            }
        }

        if (pairIndex < 0) {
            return false;
        }

        for (int row = 0; row < 4; ++row) {
            if (!searchMelds(hand[row], row < 3, pairIndex == row, row)) {
                return false;
            }
        }

        return true;
    }

    private static boolean searchMelds(long hand, boolean allowRun, boolean needPair, int row) {
        if (hand == 0L) {
            return true;
        } else {
            boolean match;
            if (needPair) {
                long mask = 48L;

                for (int i = 1; i <= 9; ++i) {
                    if ((hand & mask) == mask) {
                        moveStack[0] = row << 4 | 3072 | i;
                        match = searchMelds(withoutTiles(hand, mask), allowRun, false, row);

                        if (match) {
                            return true;
                        }
                    }

                    mask <<= 4;
                }
            }

            long mask;
            if (allowRun) {
                mask = 4368L;

                for (int i = 3; i <= 9; ++i) {
                    if ((hand & mask) == mask) {
                        ++stackDepth;
                        moveStack[stackDepth] = row << 4 | 2304 | i - 2;
                        match = searchMelds(withoutTiles(hand, mask), allowRun, false, row);

                        if (match) {
                            return true;
                        }

                        moveStack[stackDepth] = 0;
                        --stackDepth;
                    }

                    mask <<= 4;
                }
            }

            mask = 112L;

            for (int i = 1; i <= 9; ++i) {
                if ((hand & mask) == mask) {
                    ++stackDepth;
                    moveStack[stackDepth] = row << 4 | 2560 | i;
                    match = searchMelds(withoutTiles(hand, mask), allowRun, false, row);

                    if (match) {
                        return true;
                    }

                    moveStack[stackDepth] = 0;
                    --stackDepth;
                }

                mask <<= 4;
            }

            return false;
        }
    }

    public static long bestWaitTiles(long[] hand, boolean flag) {
        long waits = 0L;

        for (int row = 0; row < 4; ++row) {
            if (hand[row] != 0L) {
                long orig = hand[row];

                for (int i = 1; i <= 9; ++i) {
                    if ((hand[row] >> (i << 2) & 15L) != 0L) {
                        hand[row] = withoutTile(hand[row], i);
                        if (hasWinningShape(hand, flag)) {
                            waits |= 1L << (row << 4) + i;
                        }

                        hand[row] = orig;
                    }
                }
            }
        }

        return waits;
    }

    public static boolean hasWinningShape(long[] hand, boolean flag) {
        int score = 0;

        for (int i = 0; i < 4; ++i) {
            score += 1 << (countBits(hand[i]) % 3 << 2);
        }

        int key = score & 0xfff0;
        int basicFlag = 1;
        int splitFlag = 16;
        switch (key) {
            case 64:
            case 288:
            case 784:
                basicFlag = 0;
                splitFlag = 0;
                break;
            default:
                break;
        }

        int singles = countSingles(hand);
        if (singles > 1) {
            basicFlag = 0;
        }

        int i;
        if (flag) {
            if (countPairsOf(hand) == 6) {
                return true;
            }

            int knitFlag = 4;
            if (singles == 99) {
                knitFlag = 0;
            }

            int terminalFlag = 8;

            for (i = 0; i < 3; ++i) {
                if ((hand[i] & 0xfffffff00L) != 0L) {
                    terminalFlag = 0;
                    break;
                }
            }

            for (i = 0; i < 3; ++i) {
                long orig = hand[i];
                hand[i] = withTile(orig, 1);
                matchWinShape(hand, 0, terminalFlag | knitFlag);
                if (resultMode != 0) {
                    hand[i] = orig;
                    return true;
                }

                hand[i] = withTile(orig, 9);
                matchWinShape(hand, 0, terminalFlag | knitFlag);
                if (resultMode != 0) {
                    hand[i] = orig;
                    return true;
                }

                for (int j = 2; j <= 8; ++j) {
                    hand[i] = withTile(orig, j);
                    matchWinShape(hand, 0, knitFlag);
                    if (resultMode != 0) {
                        hand[i] = orig;
                        return true;
                    }
                }

                hand[i] = orig;
            }

            long orig2 = hand[3];

            for (i = 1; i <= 7; ++i) {
                hand[3] = withTile(orig2, i);
                matchWinShape(hand, 0, terminalFlag | knitFlag);
                if (resultMode != 0) {
                    hand[3] = orig2;
                    return true;
                }
            }

            hand[3] = orig2;
        }

        for (i = 0; i < 3; ++i) {
            long orig = hand[i];

            for (int j = 1; j <= 9; ++j) {
                hand[i] = withTile(orig, j);
                matchWinShape(hand, 0, splitFlag | basicFlag);
                if (resultMode != 0) {
                    hand[i] = orig;
                    return true;
                }
            }

            hand[i] = orig;
        }

        long orig3 = hand[3];

        for (int j = 1; j <= 7; ++j) {
            hand[3] = withTile(orig3, j);
            matchWinShape(hand, 0, splitFlag | basicFlag);
            if (resultMode != 0) {
                hand[3] = orig3;
                return true;
            }
        }

        hand[3] = orig3;
        return false;
    }

    public static void loadTileData(DataInputStream stream) {
        hintsA = new byte[81];
        hintsB = new byte[81];

        try {
            tileData = new byte[6480];
            stream.readFully(tileData);
        } catch (Exception e) {
        }

    }

    private static void markHintA(byte idx) {
        ++hintsB[idx];

        for (int i = 1; i <= 80; ++i) {
            byte entry = tileData[idx + (i - 1) * 81];
            if (entry < 0) {
                hintsB[i] = entry;
            }
        }

    }

    private static void markHintB(byte idx) {
        ++hintsA[idx];

        for (int i = 1; i <= 80; ++i) {
            byte entry = tileData[idx + (i - 1) * 81];
            if (entry < 0) {
                hintsA[i] = entry;
            }
        }

    }

    private static int countHintTiles() {
        nonZeroCount = 0;
        int i = 0;

        for (int idx = 1; idx <= 80; ++idx) {
            if (hintsB[idx] > 0) {
                ++nonZeroCount;
                i += hintsB[idx] * tileData[(idx - 1) * 81];
            }
        }

        return i;
    }

    public static void prepareSearch(EncoderState encoder, int position, int flags) {
        relativeSeat = phase - encoder.seat + 4 & 3;
        workBoard = new long[4];

        boardCopy = new long[4];
        MahjongTable.position = position;
        MahjongTable.flags = flags;
        rowIndex = position >> 4;
        colIndex = position & 15;
        bestScore = 0;

        int row;
        for (row = 0; row < 4; ++row) {
            workBoard[row] = encoder.handRows[row];
            if (row == rowIndex) {
                workBoard[rowIndex] = withTile(workBoard[rowIndex], position);
            }

            boardCopy[row] = workBoard[row];
        }

        row = 0;

        for (int i = 1; i <= 4; ++i) {
            int tileIndex = encoder.ops[i] >> 4 & 15;
            int suitIndex = encoder.ops[i] & 15;
            int count = 0;
            switch (encoder.ops[i] & 3840) {
                case 256:
                    boardCopy[tileIndex] = withTile(boardCopy[tileIndex], suitIndex);
                    boardCopy[tileIndex] = withTile(boardCopy[tileIndex], suitIndex + 1);
                    boardCopy[tileIndex] = withTile(boardCopy[tileIndex], suitIndex + 2);
                    ++row;
                    break;
                case 512:
                    ++row;
                    count = 3;
                    break;
                case 768:
                    ++row;
                    count = 4;
                    break;
                case 2816:
                    count = 4;
                    break;
                default:
                    break;
            }

            for (int j = 0; j < count; ++j) {
                boardCopy[tileIndex] = withTile(boardCopy[tileIndex], suitIndex);
            }
        }

        hintsA = null;
        hintsA = new byte[81];
        switch (flags) {
            case 2:
                markHintB((byte) 80);
                break;
            case 5:
                markHintB((byte) 47);
                break;
            case 6:
                markHintB((byte) 46);
                break;
            case 9:
                markHintB((byte) 45);
                break;
            case 10:
                markHintB((byte) 44);
                break;
            case 14:
                markHintB((byte) 44);
                markHintB((byte) 46);
        }

        if (hintsA[52] == 0 && row == 4 && (flags & 1) == 1) {
            markHintB((byte) 52);
        }

        if (BattleView.gameMode != 2 && hintsA[58] == 0 && (handBits[rowIndex] >> (colIndex << 2) & 7L) == 7L) {
            markHintB((byte) 58);
        }

        if (hintsA[62] == 0 && row == 0) {
            markHintB((byte) 62);
        }

        if (hintsA[80] == 0 && (flags & 2) == 2) {
            markHintB((byte) 80);
        }

        int[] moves = new int[5];
        bestHints = new byte[81];
        bestMoves = new int[5];
        switch (resultMode) {
            case 1: {
                if (hintsA[56] == 0 && row == 0 && (flags & 2) == 2 && BattleView.gameMode != 2) {
                    markHintB((byte) 56);
                }

                hintsA[35] = -1;
                hintsA[20] = -1;
                if (isThirteenOrphans(workBoard)) {
                    System.arraycopy(hintsA, 0, bestHints, 0, 81);
                    markHintB((byte) 19);
                    evaluateHints(boardCopy, moves);
                    bestScore = countHintTiles();
                    System.arraycopy(bestHints, 0, hintsA, 0, 81);
                    System.arraycopy(hintsB, 0, bestHints, 0, 81);
                    System.arraycopy(moves, 0, bestMoves, 0, 5);
                }

                long[] board = workBoard;
                byte full = 0;

                for (int i = 0; i < 4; ++i) {
                    for (long bits = board[i]; bits > 0L; bits >>= 1) {
                        if ((bits & 1L) == 1L) {
                            ++full;
                        }
                    }
                }

                // Melds already exposed keep their slots.
                int count = (14 - full) / 3;

                for (int i = 0; i < count; ++i) {
                    moves[i + 1] = encoder.ops[i + 1];
                }

                row = -1;

                for (int i = 0; i < 4; ++i) {
                    if (workBoard[i] != 0L && (i != pairIndex || countBits(workBoard[pairIndex]) != 2)) {
                        if (row >= 0) {
                            row = -1;
                            break;
                        }

                        row = i;
                    }
                }

                int tileIndex;
                long mask;
                if (row >= 0) {
                    if (row != pairIndex) {
                        mask = 48L;

                        for (tileIndex = 1; tileIndex <= 9; ++tileIndex) {
                            if ((workBoard[pairIndex] & mask) == mask) {
                                moves[0] = pairIndex << 4 | 3072 | tileIndex;
                                break;
                            }

                            mask <<= 4;
                        }

                        searchOrders(workBoard[row], row < 3, row, count, moves);
                    } else {
                        mask = 48L;

                        for (tileIndex = 1; tileIndex <= 9; ++tileIndex) {
                            if ((workBoard[pairIndex] & mask) == mask) {
                                moves[0] = pairIndex << 4 | 3072 | tileIndex;
                                long reduced = withoutTiles(workBoard[pairIndex], mask);
                                searchOrders(reduced, pairIndex < 3, pairIndex, count, moves);
                            }

                            mask <<= 4;
                        }
                    }
                } else {
                    byte[] setCounts = new byte[4];

                    for (tileIndex = 0; tileIndex < 4; ++tileIndex) {
                        setCounts[tileIndex] = (byte) (countBits(workBoard[tileIndex]) / 3);
                    }

                    mask = 48L;

                    for (tileIndex = 1; tileIndex <= 9; ++tileIndex) {
                        if ((workBoard[pairIndex] & mask) == mask) {
                            moves[0] = pairIndex << 4 | 3072 | tileIndex;
                            long reduced = withoutTiles(workBoard[pairIndex], mask);

                            for (int i = 0; i <= 1; ++i) {
                                boolean matched = true;
                                stackDepth = count;

                                for (int k = 0; k < 4; ++k) {
                                    long rowBits = workBoard[k];
                                    if (k == pairIndex) {
                                        rowBits = reduced;
                                    }

                                    if (!searchMelds(rowBits, k < 3 && i == 1, false, k)) {
                                        matched = false;
                                        break;
                                    }
                                }

                                if (matched) {
                                    for (int k = count + 1; k < 5; ++k) {
                                        moves[k] = moveStack[k];
                                    }

                                    evaluateHints(boardCopy, moves);
                                    int eval = countHintTiles();
                                    if (eval > bestScore) {
                                        bestScore = eval;
                                        System.arraycopy(hintsB, 0, bestHints, 0, 81);
                                        System.arraycopy(moves, 0, bestMoves, 0, 5);
                                    }
                                }
                            }
                        }

                        mask <<= 4;
                    }
                }

                if (bestHints[19] > 0) {
                    resultMode = 2;
                }
                break;
            }
            case 2:
                markHintB((byte) 19);
                evaluateHints(boardCopy, moves);
                bestScore = countHintTiles();
                System.arraycopy(hintsB, 0, bestHints, 0, 81);
                System.arraycopy(moves, 0, bestMoves, 0, 5);
                break;
            case 4:
                markHintB((byte) 34);
                evaluateHints(boardCopy, moves);
                bestScore = countHintTiles();
                System.arraycopy(hintsB, 0, bestHints, 0, 81);
                System.arraycopy(moves, 0, bestMoves, 0, 5);
                break;
            case 8:
                markHintB((byte) 7);
                evaluateHints(boardCopy, moves);
                bestScore = countHintTiles();
                System.arraycopy(hintsB, 0, bestHints, 0, 81);
                System.arraycopy(moves, 0, bestMoves, 0, 5);
                break;
            case 16:
                if (hintsA[56] == 0 && row == 0 && (flags & 2) == 2 && BattleView.gameMode != 2) {
                    markHintB((byte) 56);
                }

                markHintB((byte) 35);
                evaluateHints(boardCopy, moveStack);
                bestScore = countHintTiles();
                System.arraycopy(hintsB, 0, bestHints, 0, 81);
                System.arraycopy(moves, 0, bestMoves, 0, 5);
        }

    }

    private static void searchOrders(long hand, boolean allowRun, int row, int position, int[] array) {
        int score;
        if (hand == 0L) {
            evaluateHints(boardCopy, array);
            score = countHintTiles();
            if (score > bestScore) {
                bestScore = score;
                System.arraycopy(hintsB, 0, bestHints, 0, 81);
                System.arraycopy(array, 0, bestMoves, 0, 5);
            }

        } else {
            long mask = 112L;

            for (int i = 1; i <= 9; ++i) {
                if ((hand & mask) == mask) {
                    ++position;
                    array[position] = row << 4 | 2560 | i;
                    long u2 = withoutTiles(hand, mask);
                    searchOrders(u2, allowRun, row, position, array);
                    array[position] = 0;
                    --position;
                }

                mask <<= 4;
            }

            if (allowRun) {
                mask = 4368L;

                for (score = 3; score <= 9; ++score) {
                    if ((hand & mask) == mask) {
                        ++position;
                        array[position] = row << 4 | 2304 | score - 2;
                        long u3 = withoutTiles(hand, mask);
                        searchOrders(u3, allowRun, row, position, array);
                        array[position] = 0;
                        --position;
                    }

                    mask <<= 4;
                }
            }

        }
    }

    private static void evaluateHints(long[] board, int[] moves) {
        System.arraycopy(hintsA, 0, hintsB, 0, 81);
        int row = 0;
        int concealedKongs = 0;
        int concealedPungs = 0;
        int kongs = 0;
        int pungs = 0;
        int pairCount = 0;
        long tripletBits = 0L;
        long pairBits = 0L;

        int i;
        int j;
        long mask;
        for (i = 0; i < 5; ++i) {
            j = moves[i] >> 4 & 15;
            int base = moves[i] & 15;

            switch (moves[i] & 3840) {
                case 256:
                    ++pairCount;
                    pairBits |= 1L << j << (base << 2);
                    break;
                case 512:
                    ++pungs;
                    tripletBits |= 1L << j << (base << 2);
                    break;
                case 768:
                    ++kongs;
                    ++pungs;
                    tripletBits |= 1L << j << (base << 2);
                    break;
                case 2304:
                    ++pairCount;
                    pairBits |= 1L << j << (base << 2);
                    break;
                case 2560:
                    ++concealedPungs;
                    ++pungs;
                    tripletBits |= 1L << j << (base << 2);
                    break;
                case 2816:
                    ++concealedKongs;
                    ++kongs;
                    ++concealedPungs;
                    ++pungs;
                    tripletBits |= 1L << j << (base << 2);
                    break;
                case 3072:
                    row = j;
                    break;
                default:
                    break;
            }
        }

        if (hintsB[1] == 0) {
            mask = 489328L;
            if ((board[3] & mask) == mask) {
                markHintA((byte) 1);
            }
        }

        if (hintsB[2] == 0) {
            mask = 2003828736L;
            if ((board[3] & mask) == mask) {
                markHintA((byte) 2);
            }
        }

        if (hintsB[3] == 0 && (board[0] & 0xf0f0f000f0L) == 0L && board[1] == 0L && board[2] == 0L && (board[3] & 0xf0fffff0L) == 0L) {
            markHintA((byte) 3);
        }

        if (hintsB[4] == 0 && (board[row] & 485617635696L) == 485617635696L) {
            markHintA((byte) 4);
        }

        if (hintsB[5] == 0 && kongs == 4) {
            markHintA((byte) 5);
        }

        if (hintsB[6] == 0) {
            for (i = 0; i < 3; ++i) {
                if (board[i] != 0L && findFirstMatch(board[i], 858993456L, 7, 9) > 0) {
                    resultMode = 2;
                    markHintA((byte) 6);
                    if (hintsB[19] > 0) {
                        hintsB[19] = 0;
                    }
                }
            }
        }

        if (hintsB[8] == 0 && board[3] == 0L && (board[0] & 0xfffffff00L) == 0L && (board[1] & 0xfffffff00L) == 0L && (board[2] & 0xfffffff00L) == 0L) {
            markHintA((byte) 8);
        }

        if (hintsB[9] == 0 && (board[3] & 209712L) == 209712L && (board[3] & 0x44440L) != 0L) {
            markHintA((byte) 9);
        }

        if (hintsB[10] == 0 && (board[3] & 858783744L) == 858783744L && (tripletBits & 0x88800000L) != 0L) {
            markHintA((byte) 10);
        }

        if (hintsB[11] == 0 && board[0] == 0L && board[1] == 0L && board[2] == 0L) {
            markHintA((byte) 11);
        }

        if (hintsB[12] == 0 && concealedPungs == 4) {
            markHintA((byte) 12);
        }

        if (hintsB[13] == 0 && board[row] == 219851797296L) {
            markHintA((byte) 13);
        }

        if (hintsB[14] == 0 && pairCount == 4) {
            int pairMask = countBits(pairBits);
            if (pairMask == 1) {
                markHintA((byte) 14);
            }
        }

        if (hintsB[15] == 0 && pungs == 4) {
            j = moves[1] >> 4 & 15;
            if (findFirstMatch(board[j], 489328L, 4, 9) > 0) {
                markHintA((byte) 15);
            }
        }

        if (hintsB[16] == 0 && pairCount == 4) {
            j = moves[1] >> 4 & 15;
            mask = 73839751440L;
            if ((board[j] & mask) == mask) {
                markHintA((byte) 16);
            } else if (findFirstMatch(board[j], 20411152L, 6, 9) > 0) {
                markHintA((byte) 16);
            }
        }

        if (hintsB[17] == 0 && kongs == 3) {
            markHintA((byte) 17);
        }

        if (hintsB[18] == 0 && board[3] != 0L && (board[0] & 0xfffffff00L) == 0L && (board[1] & 0xfffffff00L) == 0L && (board[2] & 0xfffffff00L) == 0L) {
            markHintA((byte) 18);
        }

        if (hintsB[20] == 0 && board[3] == 286331152L) {
            markHintA((byte) 20);
            hintsB[34] = 0;
        }

        if (hintsB[21] == 0 && board[3] == 0L && (board[0] & 0xf0f0f0f0f0L) == 0L && (board[1] & 0xf0f0f0f0f0L) == 0L && (board[2] & 0xf0f0f0f0f0L) == 0L) {
            markHintA((byte) 21);
        }

        if (hintsB[22] == 0 && board[3] == 0L && (board[0] == 0L && board[1] == 0L || board[2] == 0L && board[1] == 0L || board[0] == 0L && board[2] == 0L)) {
            markHintA((byte) 22);
        }

        int quad;
        if (hintsB[23] == 0) {
            byte pairsCount;
            if (pairCount == 3) {
                quad = countBits(pairBits);
                pairsCount = 3;
                if (quad == pairsCount - 2) {
                    markHintA((byte) 23);
                }
            }

            if (pairCount == 4) {
                quad = countBits(pairBits);
                pairsCount = 4;
                if (quad == pairsCount - 2 && ((moves[1] & 255) == (moves[4] & 255) && (moves[2] & 255) != (moves[3] & 255) || (moves[1] & 255) != (moves[4] & 255) && (moves[2] & 255) == (moves[3] & 255))) {
                    markHintA((byte) 23);
                }
            }
        }

        if (hintsB[24] == 0 && pungs >= 3 && (findFirstMatch(tripletBits, 4368L, 3, 9) > 0 || findFirstMatch(tripletBits, 8736L, 3, 9) > 0 || findFirstMatch(tripletBits, 17472L, 3, 9) > 0)) {
            markHintA((byte) 24);
        }

        if (hintsB[25] == 0 && board[3] == 0L && (board[0] & 268435440L) == 0L && (board[1] & 268435440L) == 0L && (board[2] & 268435440L) == 0L) {
            markHintA((byte) 25);
        }

        if (hintsB[26] == 0 && board[3] == 0L && (board[0] & 0xfff000fff0L) == 0L && (board[1] & 0xfff000fff0L) == 0L && (board[2] & 0xfff000fff0L) == 0L) {
            markHintA((byte) 26);
        }

        if (hintsB[27] == 0 && board[3] == 0L && (board[0] & 0xffffff0000L) == 0L && (board[1] & 0xffffff0000L) == 0L && (board[2] & 0xffffff0000L) == 0L) {
            markHintA((byte) 27);
        }

        if (hintsB[28] == 0 && pairCount >= 3 && ((pairBits & 268501008L) == 268501008L || (pairBits & 537002016L) == 537002016L || (pairBits & 1074004032L) == 1074004032L)) {
            markHintA((byte) 28);
        }

        if (hintsB[29] == 0 && (moves[0] & 15) == 5) {
            quad = 268435472 << (moves[0] >> 4 & 15);
            if (pairBits == 1879048304L - quad) {
                markHintA((byte) 29);
            }
        }

        long shiftedMask;
        if (hintsB[30] == 0 && pairCount >= 3) {
            for (j = 0; j < 3; ++j) {
                mask = 4368L << j;
                shiftedMask = 1052688L << j;
                if (findFirstMatch(pairBits, mask, 5, 9) > 0 || findFirstMatch(pairBits, shiftedMask, 7, 9) > 0) {
                    markHintA((byte) 30);
                    break;
                }
            }
        }

        if (hintsB[31] == 0 && board[3] == 0L && (pairBits & 0xff000ff0L) == 0L && (tripletBits & 0xffff0ffff0L) == 0L && (moves[0] & 15) == 5) {
            markHintA((byte) 31);
        }

        if (hintsB[32] == 0 && pungs >= 3) {
            mask = 112L;
            if (findFirstMatch(tripletBits, mask, 1, 9) > 0) {
                markHintA((byte) 32);
            }
        }

        if (hintsB[33] == 0 && concealedPungs == 3) {
            markHintA((byte) 33);
        }

        if (hintsB[35] == 0 && countBits(board[3]) == 5 && (board[3] & 0x22222220L) == 0L && (board[0] | board[1] | board[2]) == 73300775184L) {
            boolean valid = true;

            for (int i2 = 0; i2 < 3; ++i2) {
                if (board[i2] != 268501008L && board[i2] != 4296016128L && board[i2] != 68736258048L) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                markHintA((byte) 35);
            }
        }

        if (hintsB[36] == 0 && board[3] == 0L && (board[0] & 0xfffff0L) == 0L && (board[1] & 0xfffff0L) == 0L && (board[2] & 0xfffff0L) == 0L) {
            markHintA((byte) 36);
        }

        if (hintsB[37] == 0 && board[3] == 0L && (board[0] & 0xfffff00000L) == 0L && (board[1] & 0xfffff00000L) == 0L && (board[2] & 0xfffff00000L) == 0L) {
            markHintA((byte) 37);
        }

        if (hintsB[38] == 0) {
            mask = 128L;
            if (countMatches(tripletBits, mask, 1, 4) == 3) {
                markHintA((byte) 38);
            }
        }

        if (hintsB[39] == 0 && pairCount >= 3 && ((pairBits & 268566592L) == 268566592L || (pairBits & 268697632L) == 268697632L || (pairBits & 536936512L) == 536936512L || (pairBits & 537133072L) == 537133072L || (pairBits & 1073807392L) == 1073807392L || (pairBits & 1073872912L) == 1073872912L)) {
            markHintA((byte) 39);
        }

        if (hintsB[40] == 0 && (board[0] & 0xf000f0f0L) == 0L && (board[1] & 4278190080L) == 0L && board[2] == 0L && (board[3] & 268435440L) == 0L) {
            markHintA((byte) 40);
        }

        if (hintsB[41] == 0 && pairCount >= 3) {
            mask = 112L;
            if (findFirstMatch(pairBits, mask, 3, 9) > 0) {
                markHintA((byte) 41);
            }
        }

        if (hintsB[42] == 0 && pungs >= 3) {
            mask = 16912L;
            if (findFirstMatch(tripletBits, mask, 3, 9) > 0 || findFirstMatch(tripletBits, 16672L, 3, 9) > 0 || findFirstMatch(tripletBits, 9232L, 3, 9) > 0 || findFirstMatch(tripletBits, 8512L, 3, 9) > 0 || findFirstMatch(tripletBits, 5152L, 3, 9) > 0 || findFirstMatch(tripletBits, 4672L, 3, 9) > 0) {
                markHintA((byte) 42);
            }
        }

        if (hintsB[48] == 0 && pungs == 4) {
            markHintA((byte) 48);
        }

        if (hintsB[49] == 0 && board[3] != 0L && (board[0] == 0L && board[1] == 0L && board[2] != 0L || board[2] == 0L && board[1] == 0L && board[0] != 0L || board[0] == 0L && board[2] == 0L && board[1] != 0L)) {
            markHintA((byte) 49);
        }

        if (hintsB[50] == 0 && pairCount >= 3) {
            mask = 16912L;
            if (findFirstMatch(pairBits, mask, 5, 9) > 0 || findFirstMatch(pairBits, 16672L, 5, 9) > 0 || findFirstMatch(pairBits, 9232L, 5, 9) > 0 || findFirstMatch(pairBits, 8512L, 5, 9) > 0 || findFirstMatch(pairBits, 5152L, 5, 9) > 0 || findFirstMatch(pairBits, 4672L, 5, 9) > 0) {
                markHintA((byte) 50);
            }
        }

        if (hintsB[51] == 0 && board[0] != 0L && board[1] != 0L && board[2] != 0L && (board[3] & 1048560L) != 0L && (board[3] & 0xfff00000L) != 0L) {
            markHintA((byte) 51);
        }

        if (hintsB[53] == 0 && concealedKongs == 2) {
            markHintA((byte) 53);
        }

        if (hintsB[54] == 0) {
            mask = 7340032L;
            if (countMatches(board[3], mask, 1, 3) == 2) {
                markHintA((byte) 54);
            }
        }

        if (hintsB[55] == 0 && ((moves[0] & 15) == 1 || (moves[0] & 15) == 9 || (moves[0] & 240) == 48) && (tripletBits & 0x777777700L) == 0L && (pairBits & 268435200L) == 0L) {
            markHintA((byte) 55);
        }

        if (hintsB[57] == 0 && kongs - concealedKongs == 2) {
            markHintA((byte) 57);
        }

        if (hintsB[59] == 0) {
            mask = 7340032L;
            if (findFirstMatch(board[3], mask, 1, 3) > 0) {
                markHintA((byte) 59);
            }
        }

        if (hintsB[60] == 0 && (tripletBits >> 7 & 1L) == 1L) {
            markHintA((byte) 60);
        }

        if (hintsB[61] == 0 && (tripletBits >> (relativeSeat << 2) + 4 + 3 & 1L) == 1L) {
            markHintA((byte) 61);
        }

        if (hintsB[63] == 0 && pairCount == 4 && board[3] == 0L) {
            markHintA((byte) 63);
        }

        if (hintsB[64] == 0) {
            for (i = 0; i < 3; ++i) {
                if ((board[i] & 0x8888888880L) != 0L) {
                    for (j = 1; j <= 9; ++j) {
                        mask = 15L << (j << 2);
                        if ((board[i] & mask) == mask) {
                            boolean can = true;
                            if (kongs > 0) {
                                for (int k = 1; k <= 4; ++k) {
                                    if ((moves[k] >> 4 & 15) == i && (moves[k] & 15) == j && (moves[k] & 768) == 768) {
                                        can = false;
                                        break;
                                    }
                                }
                            }

                            if (can) {
                                markHintA((byte) 64);
                            }
                        }
                    }
                }
            }
        }

        if (hintsB[65] == 0) {
            mask = 48L;
            if (findFirstMatch(tripletBits, mask, 1, 9) > 0 || findFirstMatch(tripletBits, 96L, 1, 9) > 0 || findFirstMatch(tripletBits, 80L, 1, 9) > 0) {
                markHintA((byte) 65);
            }
        }

        if (hintsB[66] == 0 && concealedPungs - concealedKongs == 2) {
            markHintA((byte) 66);
        }

        if (hintsB[67] == 0 && concealedKongs == 1) {
            markHintA((byte) 67);
        }

        if (hintsB[68] == 0 && board[3] == 0L && (board[0] & 0xf0000000f0L) == 0L && (board[1] & 0xf0000000f0L) == 0L && (board[2] & 0xf0000000f0L) == 0L) {
            markHintA((byte) 68);
        }

        if (hintsB[69] == 0) {
            if (pairCount >= 2) {
                quad = countBits(pairBits);
                if (quad == pairCount - 1) {
                    markHintA((byte) 69);
                }
            }

            quad = countBits(pairBits);
            if (quad == pairCount - 2) {
                markHintA((byte) 69);
                markHintA((byte) 69);
            }
        }

        if (hintsB[70] == 0) {
            quad = 0 + countMatches(pairBits, 48L, 3, 9);
            quad += countMatches(pairBits, 96L, 3, 9);
            quad += countMatches(pairBits, 80L, 3, 9);

            for (i = 0; i < quad; ++i) {
                markHintA((byte) 70);
            }
        }

        if (hintsB[71] == 0) {
            quad = 0 + countMatches(pairBits, 65552L, 6, 9);
            quad += countMatches(pairBits, 131104L, 6, 9);
            quad += countMatches(pairBits, 262208L, 6, 9);

            for (i = 0; i < quad; ++i) {
                markHintA((byte) 71);
            }
        }

        if (hintsB[72] == 0) {
            for (i = 0; i < 3; ++i) {
                shiftedMask = 268435472L << i;
                if ((pairBits & shiftedMask) == shiftedMask) {
                    markHintA((byte) 72);
                    if ((board[i] & 146565767712L) == 146565767712L && pairCount == 4 && pairBits == shiftedMask) {
                        markHintA((byte) 72);
                        break;
                    }
                }
            }
        }

        if (hintsB[73] == 0) {
            quad = countBits(tripletBits & 0x7000000070L);

            for (i = 0; i < quad; ++i) {
                markHintA((byte) 73);
            }
        }

        if (hintsB[74] == 0 && kongs - concealedKongs == 1) {
            markHintA((byte) 74);
        }

        if (hintsB[75] == 0 && (board[0] == 0L || board[1] == 0L || board[2] == 0L)) {
            markHintA((byte) 75);
        }

        if (hintsB[76] == 0 && board[3] == 0L) {
            markHintA((byte) 76);
        }

        if (hintsB[77] == 0 && rowIndex < 3 && (moves[0] & 255) != position) {
            quad = 0;
            if (colIndex == 3) {
                quad = 2304 | rowIndex << 4 | 1;
            }

            if (colIndex == 7) {
                quad = 2304 | rowIndex << 4 | 7;
            }

            if (quad > 0) {
                j = lookupGroup(workBoard[rowIndex], colIndex);

                for (i = 1; i <= 4; ++i) {
                    if (moves[i] == quad) {
                        --j;
                    }
                }

                if ((moves[0] & 255) == position) {
                    j -= 2;
                }

                if (j == 0) {
                    markHintA((byte) 77);
                }
            }
        }

        if (hintsB[78] == 0 && rowIndex < 3 && (moves[0] & 255) != position) {
            quad = 0;
            if (colIndex >= 2 && colIndex <= 8) {
                quad = 2304 | rowIndex << 4 | colIndex - 1;
            }

            if (quad > 0) {
                j = lookupGroup(workBoard[rowIndex], colIndex);

                for (i = 1; i <= 4; ++i) {
                    if (moves[i] == quad) {
                        --j;
                    }
                }

                if ((moves[0] & 255) == position) {
                    j -= 2;
                }

                if (j == 0) {
                    markHintA((byte) 78);
                }
            }
        }

        if (hintsB[79] == 0 && (moves[0] & 255) == position) {
            quad = j = 0;
            if (colIndex >= 4) {
                quad = 2304 | rowIndex << 4 | colIndex - 3;
            }

            if (colIndex <= 6) {
                j = 2304 | rowIndex << 4 | colIndex + 1;
            }

            boolean can = true;

            for (i = 1; i <= 4; ++i) {
                if (moves[i] == quad || moves[i] == j) {
                    can = false;
                }

                if (moves[i] == 0) {
                    can = false;
                }
            }

            if (can) {
                markHintA((byte) 79);
            }
        }

        if (hintsB[43] == 0) {
            countHintTiles();
            if (nonZeroCount == 0) {
                markHintA((byte) 43);
            }
        }

    }

    public static byte nextDrawnTile(byte id) {
        drawFlags = 0;
        newTile = -1;
        if (deckDrawn) {
            newTile = deck[deckPos];
            ++deckPos;
        } else {
            drawFlags |= 4;
            newTile = deck[deckEnd];
            --deckEnd;
            deckDrawn = true;
        }

        if (deckPos > deckEnd) {
            drawFlags |= 8;
        }

        tileRow = newTile >> 4;
        tileCol = newTile & 15;
        return newTile;
    }

    public static void shuffleDeck() {
        handBits[0] = 0L;
        handBits[1] = 0L;
        handBits[2] = 0L;
        handBits[3] = 0L;
        deckDrawn = true;
        deckPos = 0;
        deckEnd = 135;
        handSize = 0;
        seat = 0;
        newTile = 0;
        int index = 0;

        int j;
        int k;
        for (j = 0; j < 48; j += 16) {
            for (k = 1; k <= 9; ++k) {
                for (int i = 0; i < 4; ++i) {
                    deck[index] = (byte) (j | k);
                    discardPile[index] = 0;
                    ++index;
                }
            }
        }

        for (j = 1; j <= 7; ++j) {
            for (k = 0; k < 4; ++k) {
                deck[index] = (byte) (48 | j);
                discardPile[index] = 0;
                ++index;
            }
        }

        for (j = 0; j < 136; ++j) {
            k = DisplayHost.randomNumber(0, 135);
            byte tmp = deck[j];
            deck[j] = deck[k];
            deck[k] = tmp;
        }

    }

    public static void dealFromString(EncoderState[] topology, int count, String notation, int startingIdx) {
        int i;
        int li;
        if (notation != null && notation.length() > 1) {
            StringBuffer typed = new StringBuffer();
            int textLen = notation.length();
            int pos = 0;
            int suitBase = 0;

            char alpha;
            for (i = 0; i < textLen; ++i) {
                switch (alpha = notation.charAt(i)) {
                    case '!':
                        suitBase += 16;
                        if (suitBase >= 112) {
                            suitBase = 64;
                        }
                        continue;
                    case '"':
                        alpha = (char) (suitBase + DisplayHost.randomNumber(3, 7));
                        break;
                    case '#':
                        int rVal = DisplayHost.randomNumber(1, 7);
                        alpha = (char) (suitBase + rVal);
                        typed = typed.append((char) (alpha + 1)).append((char) (alpha + 2));
                        break;
                    case '$':
                        alpha = typed.charAt(typed.length() - 1);
                        break;
                    case '%':
                        suitBase = 96;
                        continue;
                    case '*':
                        suitBase = 112;
                        continue;
                    case '+':
                        alpha = typed.charAt(typed.length() - 1);
                        alpha += '\u0001';
                        break;
                    case '-':
                        int randPos = DisplayHost.randomNumber(pos, typed.length() - 1);
                        typed = typed.deleteCharAt(randPos);
                        continue;
                    case '/':
                        pos = typed.length();
                        continue;
                    case '0':
                        if (suitBase == 112) {
                            li = DisplayHost.randomNumber(1, 7);
                            alpha = (char) (suitBase + li);
                        } else {
                            li = DisplayHost.randomNumber(1, 9);
                            alpha = (char) (suitBase + li);
                        }
                        break;
                    case ';':
                        alpha = typed.charAt(typed.length() - 1);
                        alpha = (char) (alpha & 15 | suitBase);
                        break;
                    case '<':
                        li = DisplayHost.randomNumber(1, 3);
                        alpha = (char) (suitBase + li);
                        break;
                    case '=':
                        li = DisplayHost.randomNumber(1, 4);
                        int doubled = li << 1;
                        alpha = (char) (suitBase + doubled);
                        break;
                    case '>':
                        li = DisplayHost.randomNumber(7, 9);
                        alpha = (char) (suitBase + li);
                        break;
                    case '?':
                        if (suitBase == 112) {
                            suitBase = (DisplayHost.randomValue() & 48) + 64;
                            continue;
                        }

                        li = DisplayHost.randomNumber(4, 6);
                        suitBase = li << 4;
                        continue;
                    case '@':
                        suitBase = 80;
                        continue;
                    case '[':
                        li = DisplayHost.randomNumber(1, 4);
                        alpha = (char) (suitBase + li);
                        break;
                    case ']':
                        li = DisplayHost.randomNumber(6, 9);
                        alpha = (char) (suitBase + li);
                        break;
                    case '^':
                        li = DisplayHost.randomNumber(4, 6);
                        alpha = (char) (suitBase + li);
                        break;
                    case '|':
                        suitBase = 64;
                        continue;
                    case '~':
                        int delPos = DisplayHost.randomNumber(1, typed.length() / 3);
                        typed = typed.delete(delPos * 3 - 3, delPos * 3);
                        continue;
                    default:
                        if ('1' <= alpha && alpha <= '9') {
                            if (suitBase == 0) {
                                alpha = (char) ((DisplayHost.randomValue() & 48) + 64 + alpha - 48);
                            } else {
                                alpha = (char) (suitBase + alpha - 48);
                            }
                        }
                        break;
                }

                typed = typed.append(alpha);
            }

            li = typed.length();
            int[] map = new int[li + 1];
            int charIndex = 0;

            byte want;
            // Find each requested tile in the deck, scanning onward from the previous match.
            while (charIndex < li) {
                want = (byte) (typed.charAt(charIndex) - 64);

                while (true) {
                    if (map[charIndex] >= 136) {
                        map[charIndex] = 0;
                    }

                    if (deck[map[charIndex]] == want) {
                        map[charIndex + 1] = map[charIndex] + 1;
                        ++charIndex;
                        break;
                    }

                    ++map[charIndex];
                }
            }

            int correction = 1 - count & (GameCanvas.twoPlayer ? 1 : 3);

            for (charIndex = 0; charIndex < li; ++charIndex) {
                int pos1 = charIndex < 12 ? (charIndex >> 2 << (GameCanvas.twoPlayer ? 3 : 4)) + (correction << 2) + (charIndex & 3) : (GameCanvas.twoPlayer ? 24 : 48) + correction;
                int pos2 = map[charIndex];
                want = deck[pos1];
                deck[pos1] = deck[pos2];
                deck[pos2] = want;
            }
        }

        for (i = 0; i < 3; ++i) {
            for (li = 0; li < (GameCanvas.twoPlayer ? 2 : 4); ++li) {
                int seat = li + count & (GameCanvas.twoPlayer ? 1 : 3);
                if (!GameCanvas.twoPlayer || seat <= 1) {
                    for (int dealIdx = 0; dealIdx < 4; ++dealIdx) {
                        byte dealt = deck[deckPos];
                        ++deckPos;
                        int suit = dealt >> 4;
                        topology[seat].handRows[suit] = withTile(topology[seat].handRows[suit], dealt);
                        if (seat == 1) {
                            handTiles[handSize] = dealt;
                            ++handSize;
                        }
                    }
                }
            }
        }

        for (li = 0; li < (GameCanvas.twoPlayer ? 2 : 4); ++li) {
            i = li + count & (GameCanvas.twoPlayer ? 1 : 3);
            if (!GameCanvas.twoPlayer || i <= 1) {
                byte dealt = deck[deckPos];
                ++deckPos;
                int suit = dealt >> 4;
                topology[i].handRows[suit] = withTile(topology[i].handRows[suit], dealt);
                if (i == 1) {
                    handTiles[handSize] = dealt;
                    ++handSize;
                }
            }
        }

    }

    public static void packHandTiles(long[] hand) {
        handSize = 0;

        for (int suit = 0; suit < 4; ++suit) {
            long bits = hand[suit];

            int rank;
            for (rank = 0; bits > 0L; bits >>= 1) {
                if ((bits & 1L) == 1L) {
                    handTiles[handSize] = (byte) (suit << 4 | rank >> 2);
                    ++handSize;
                }

                ++rank;
            }
        }

    }

    public static byte countBits(long bits) {
        byte ctr = 0;
        long n = bits;

        while (n > 0L) {
            if ((n & 1L) == 1L) {
                ++ctr;
            }

            n >>= 1;
        }

        return ctr;
    }

    private static byte lookupGroup(long row, int index) {
        return groupTable[(int) (row >> (index << 2) & 15L)];
    }

    public static long withTile(long bits, int rank) {
        long n = 1L << ((rank & 15) << 2);

        long mask;
        for (mask = n; (bits & mask) == mask; mask <<= 1) {
        }

        return bits | mask;
    }

    public static long withoutTile(long bits, int rank) {
        return withoutTiles(bits, 1L << ((rank & 15) << 2));
    }

    public static long withoutTiles(long hand, long changed) {
        long result = 0L;
        long a = hand >> 4;
        long b = changed >> 4;

        for (int i = 1; i <= 9; ++i) {
            int diff = groupTable[(int) (a & 15L)] - groupTable[(int) (b & 15L)];
            if (diff > 4 || diff < 0) {
                return a;
            }

            result |= (long) maskTable[diff] << (i << 2);
            a >>= 4;
            b >>= 4;
        }

        return result;
    }

    private static int countMatches(long bits, long mask, int a, int b) {
        int ctr = 0;

        for (int i = a; i <= b; ++i) {
            if ((bits & mask) == mask) {
                ++ctr;
            }

            mask <<= 4;
        }

        return ctr;
    }

    private static int findFirstMatch(long bits, long mask, int a, int b) {
        for (int i = a; i <= b; ++i) {
            if ((bits & mask) == mask) {
                return i;
            }

            mask <<= 4;
        }

        return 0;
    }

    public static long bitsForSuit(long handBits, int suit) {
        long result = 0L;

        for (int rank = 1; rank <= 9; ++rank) {
            long nibble = handBits >> (rank << 2) & 15L;
            if (nibble != 0L) {
                result |= 1L << (suit << 4) + rank;
            }
        }

        return result;
    }

    public static int randomSetBit(long bits, int start, int count) {
        int seed = DisplayHost.randomNumber(1, 55);

        int i;
        for (i = seed; i <= 55; ++i) {
            if ((bits & 1L << i) != 0L) {
                return i;
            }
        }

        for (i = seed; i >= 1; --i) {
            if ((bits & 1L << i) != 0L) {
                return i;
            }
        }

        return -1;
    }

    public static int countSingles(long[] hand) {
        int total = 0;

        int i;
        int m;
        for (i = 0; i < 3; ++i) {
            long shifted = hand[i] << 8;

            for (m = 1; m <= 9; ++m) {
                if ((shifted & 70417L << (m << 2)) == 256L << (m << 2)) {
                    ++total;
                }
            }
        }

        for (i = 1; i <= 7; ++i) {
            if ((hand[3] & 15L << (i << 2)) == 1L << (i << 2)) {
                ++total;
            }
        }

        return total;
    }

    public static long singleMask(long[] hand) {
        long result = 0L;

        int i;
        int p;
        for (i = 0; i < 3; ++i) {
            long shifted = hand[i] << 8;

            for (p = 1; p <= 9; ++p) {
                if ((shifted & 70417L << (p << 2)) == 256L << (p << 2)) {
                    result |= 1L << (i << 4) + p;
                }
            }
        }

        for (i = 1; i <= 7; ++i) {
            if ((hand[3] & 15L << (i << 2)) == 1L << (i << 2)) {
                result |= 1L << i + 48;
            }
        }

        return result;
    }

    public static long pairMask(long[] hand) {
        long result = 0L;

        int i;
        for (i = 0; i < 3; ++i) {
            long row = hand[i];
            long p = 16L;

            for (int h = 1; h <= 9; ++h) {
                if ((row & 3L << (h << 2)) == p && (row & 17L << (h << 2)) != 17L << (h << 2) && (row & 17L << (h << 2) >> 4) != 17L << (h << 2) >> 4) {
                    result |= 1L << (i << 4) + h;
                }

                p <<= 4;
            }
        }

        long p1 = 48L;
        long p2 = 16L;

        for (i = 1; i <= 7; ++i) {
            if ((hand[3] & p1) == p2) {
                result |= 1L << i + 48;
            }

            p1 <<= 4;
            p2 <<= 4;
        }

        return result;
    }

    public static int countPairsOf(long[] hand) {
        int ret = 0;

        for (int i = 0; i < 4; ++i) {
            for (long bits = hand[i]; bits > 0L; bits >>= 2) {
                if ((bits & 3L) == 3L) {
                    ++ret;
                }
            }
        }

        return ret;
    }

    public static int countTriplets(long[] hand) {
        int ret = 0;

        for (int i = 0; i < 3; ++i) {
            if ((hand[i] & 16L) == 16L) {
                ++ret;
            }

            if ((hand[i] & 68719476736L) == 68719476736L) {
                ++ret;
            }
        }

        ret += countBits(hand[3] & 0x11111110L);
        return ret;
    }

    public static int runStarts(long row, int rank) {
        int ret = 0;
        row = withTile(row, rank);
        long search = 18760417148928L >> (9 - rank << 2);

        for (int i = rank; i >= rank - 2 && i >= 1; --i) {
            if ((row & search) == search) {
                ret |= 1 << i;
            }

            search >>= 4;
        }

        return ret;
    }

    public static long handBitmap(EncoderState topology) {
        if (topology.readyHand) {
            return 0L;
        } else {
            long ret = 0L;

            for (int i = 0; i <= 3; ++i) {
                long nibble = 240L;

                for (int j = 1; j <= 9; ++j) {
                    if ((topology.handRows[i] & nibble) == nibble) {
                        ret |= 1L << (i << 4) + j;
                    }

                    nibble <<= 4;
                }
            }

            return ret;
        }
    }

    public static int upgradableMelds(EncoderState topology, int tile) {
        int ret = 0;

        for (int i = 1; i <= topology.opCount; ++i) {
            if ((topology.ops[i] & 768) == 512) {
                if (topology.readyHand) {
                    if (tile != (topology.ops[i] & 255)) {
                        continue;
                    }
                } else {
                    int suit = (topology.ops[i] & 240) >> 4;
                    int rank = topology.ops[i] & 15;
                    if ((topology.handRows[suit] & 1L << (rank << 2)) == 0L) {
                        continue;
                    }
                }

                ret |= 1 << i;
            }
        }

        return ret;
    }

    public static int log2Floor(long n) {
        int ret = 0;
        long value;
        for (value = n; value > 1L; value >>= 1) {
            ++ret;
        }

        return ret;
    }

    public static void setTileImage(Image img) {
        tileImage = img;
        tileW = img.getWidth() / 9;
        tileH = tileImage.getHeight() / 4;
    }

    public static void setSheetImage(Image img, int spacing, int ox, int oy) {
        sheetImage = img;
        sheetW = img.getWidth();
        sheetH = sheetImage.getHeight();
        tileStep = spacing;
        offsetX = ox;
        offsetY = oy;
    }

    public static int drawHandRow(byte[] tiles, int offset, int margin, int x, int y, int shift) {
        int selectedX = -1;
        boolean raised = false;

        for (int idx = 0; idx < offset; ++idx) {
            boolean skip = false;
            if (!BattleView.playerSeat.readyHand) {
                boolean val;
                switch (GameCanvas.currentState) {
                    case 32:
                        raised = BattleView.selectedIndex == idx && turnSeat == 1 && BattleView.animPhase >= 5;
                        break;
                    case 34:
                    case 36:
                    case 37:
                        raised = (BattleView.selectedMask >> idx & 1) == 1;
                        break;
                    case 83:
                        val = (BattleView.selectedMask >> idx & 1) == 1;
                        raised = val;
                        skip = val;
                        break;
                    case 87:
                        raised = BattleView.selectedIndex == idx;
                        break;
                    case 89:
                        val = BattleView.selectedIndex == idx;
                        skip = val;
                        break;
                }
            }

            if (!skip) {
                drawSelectableTile(tiles[idx], x, 256 - (raised ? 10 : 0), raised);
            }

            if (margin == idx) {
                selectedX = x;
            }

            x += tileStep;
        }

        return selectedX;
    }

    public static void paintHand(byte[] tiles, int margin, int x, int y, int shift) {
        int rightX = 0;

        int idx;
        for (idx = 0; idx < margin; ++idx) {
            BattleView.setScreen(BattleView.getSlotLevel(idx), false);
            rightX = x + tileStep * (margin - 1);
        }

        rightX++;
        boolean raised = false;
        int tailCount = 0;

        for (idx = 0; idx < margin; ++idx) {
            if (BattleView.getSlot(idx) > 7) {
                tailCount = margin - idx;
                break;
            }
        }

        boolean marksAutoSave = false;

        for (idx = margin - 1; idx >= margin - tailCount; --idx) {
            marksAutoSave = false;
            boolean skip = false;

            if (!BattleView.playerSeat.readyHand) {
                boolean val;
                switch (GameCanvas.currentState) {
                    case 32:
                        raised = BattleView.selectedIndex == idx && turnSeat == 1 && BattleView.animPhase >= 5;
                        break;
                    case 34:
                    case 36:
                    case 37:
                        marksAutoSave = true;
                        raised = (BattleView.selectedMask >> idx & 1) == 1;
                        break;
                    case 83:
                        val = (BattleView.selectedMask >> idx & 1) == 1;
                        raised = val;
                        skip = val;
                        break;
                    case 87:
                        raised = BattleView.selectedIndex == idx;
                        marksAutoSave = true;
                        break;
                    case 89:
                        val = BattleView.selectedIndex == idx;
                        skip = val;
                }
            }

            BattleView.setScreen(BattleView.getSlotLevel(idx), raised);
            if (!skip) {
                drawSelectableTile(tiles[idx], rightX, y - (raised ? 5 : 0), raised);
                if (marksAutoSave && raised && !BattleView.autoSave) {
                    BattleView.autoSave = true;
                }
            }

            rightX -= tileStep;
        }

        for (idx = 0; idx < margin && BattleView.getSlot(idx) <= 7; ++idx) {
            boolean skip = false;
            if (!BattleView.playerSeat.readyHand) {
                boolean val;
                switch (GameCanvas.currentState) {
                    case 32:
                        raised = BattleView.selectedIndex == idx && turnSeat == 1 && BattleView.animPhase >= 5;
                        break;
                    case 34:
                    case 36:
                    case 37:
                        raised = (BattleView.selectedMask >> idx & 1) == 1;
                        break;
                    case 83:
                        val = (BattleView.selectedMask >> idx & 1) == 1;
                        raised = val;
                        skip = val;
                        break;
                    case 87:
                        raised = BattleView.selectedIndex == idx;
                        marksAutoSave = true;
                        break;
                    case 89:
                        val = BattleView.selectedIndex == idx;
                        skip = val;
                }
            }

            BattleView.setScreen(BattleView.getSlotLevel(idx), raised);
            if (!skip) {
                drawSelectableTile(tiles[idx], x, y - (raised ? 5 : 0), raised);
                if (marksAutoSave && raised && !BattleView.autoSave) {
                    BattleView.autoSave = true;
                }
            }

            x += tileStep;
        }

    }

    public static void drawTileMirrored(int tile, int x, int y) {
        DisplayHost.drawImageMirrored(sheetImage, x, y, 20);
        GameCanvas.drawImageRegion(tileImage, x + offsetX, y + offsetY, (tile & 15) * tileW - tileW, (tile >> 4) * tileH, tileW, tileH);
    }

    public static void drawTileFace(int tile, int x, int y) {
        if (sheetUpsideDown) {
            DisplayHost.drawImageUpsideDown(sheetImage, x, y, 20);
        } else if (sheetMirrored) {
            DisplayHost.drawImageMirrored(sheetImage, x, y, 20);
        } else {
            DisplayHost.graphics.drawImage(sheetImage, x, y, 20);
        }

        GameCanvas.drawImageRegion(tileImage, x + offsetX, y + offsetY, (tile & 15) * tileW - tileW, (tile >> 4) * tileH, tileW, tileH);
    }

    private static void drawSelectableTile(int tile, int x, int y, boolean closed) {
        BattleView.setScreen(BattleView.difficulty, closed);
        if (sheetUpsideDown) {
            DisplayHost.drawImageUpsideDown(sheetImage, x, y, 20);
        } else {
            DisplayHost.graphics.drawImage(sheetImage, x, y, 20);
        }

        GameCanvas.drawImageRegion(tileImage, x + offsetX, y + offsetY, (tile & 15) * tileW - tileW, (tile >> 4) * tileH, tileW, tileH);
    }

    public static void drawMeldRow(int tile, int x, int y) {
        int suitBits = tile & 240;
        int rank = tile & 15;
        int i;
        switch (tile & 3840) {
            case 256:
            case 2304:
                for (i = 0; i < 3; ++i) {
                    drawTileFace(suitBits | rank + i, x + i * tileStep, y);
                }
                break;
            case 512:
            case 2560:
                for (i = 0; i < 3; ++i) {
                    drawTileFace(suitBits | rank, x + i * tileStep, y);
                }
                break;
            case 768:
            case 2816:
                for (i = 0; i < 3; ++i) {
                    drawTileFace(suitBits | rank, x + i * tileStep, y);
                }
                drawTileFace(suitBits | rank, x + 1 * tileStep, y - 5);
                break;
            case 3072:
                for (i = 0; i < 2; ++i) {
                    drawTileFace(suitBits | rank, x + i * tileStep, y);
                }
        }

    }

    private static void drawTileVertical(int tile, int x, int y, boolean closed) {
        DisplayHost.drawImageTransformed(sheetImage, x, y, closed ? 5 : 6);
        int cellW = tileImage.getWidth() / 9;
        int cellH = tileImage.getHeight() / 4;
        ImageScaler.drawScaled(tileImage, x + (closed ? sheetImage.getHeight() - offsetY - cellH : offsetY), y + offsetX + (closed ? 0 : 1), (tile & 15) * cellW - cellW, (tile >> 4) * cellH, cellW, cellH, closed ? 5 : 6);
    }

    public static void drawMeldTilesVertical(int tile, int x, int y, boolean closed) {
        int suitBits = tile & 240;
        int rank = tile & 15;
        int i;
        switch (tile & 3840) {
            case 256:
            case 2304:
                for (i = 0; i < 3; ++i) {
                    drawTileVertical(suitBits | rank + i, x, y + i * tileStep, closed);
                }
                break;
            case 512:
            case 2560:
                for (i = 0; i < 3; ++i) {
                    drawTileVertical(suitBits | rank, x, y + i * tileStep, closed);
                }
                break;
            case 768:
            case 2816:
                drawTileVertical(suitBits | rank, x, y, closed);
                drawTileVertical(suitBits | rank, x, y + tileStep, closed);
                drawTileVertical(suitBits | rank, x + (closed ? 3 : -3), y + tileStep, closed);
                drawTileVertical(suitBits | rank, x, y + (tileStep << 1), closed);
                break;
            case 3072:
                for (i = 0; i < 2; ++i) {
                    drawTileVertical(suitBits | rank, x, y + i * tileStep, closed);
                }
        }

    }

    public static void drawBitmapRow(Graphics g, long[] hand, int x, int y) {
        for (int suit = 0; suit < 4; ++suit) {
            for (int bit = 0; bit < 64; ++bit) {
                if ((hand[suit] >> bit & 1L) == 1L) {
                    g.drawImage(sheetImage, x, 7, 20);
                    GameCanvas.drawImageRegion(tileImage, x + offsetX, 7 + offsetY, bit / 4 * tileW - tileW, suit * tileH, tileW, tileH);
                    x += tileStep;
                }
            }
        }

    }

    public static void drawBitmapTilesVertical(long[] hand, int x, int y, boolean closed) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 64; ++j) {
                if ((hand[i] >> j & 1L) == 1L) {
                    DisplayHost.drawImageTransformed(sheetImage, x, y, closed ? 5 : 6);
                    ImageScaler.drawScaled(tileImage, x + (closed ? sheetH - offsetY - tileH : offsetY), y + offsetX + (closed ? 0 : 1), j / 4 * tileW - tileW, i * tileH, tileW, tileH, closed ? 5 : 6);
                    y += tileStep;
                }
            }
        }

    }

}
