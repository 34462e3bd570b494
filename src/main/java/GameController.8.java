import com.nokia.mid.ui.FullCanvas;

public class GameController extends FullCanvas implements Runnable {
    static final byte[][] levelSizes = {{40, 0}, {40, 0}, {15, 0}};

    private static int entryCount = 0;    // number of entries in frameBuffer
    /**
     * 4610 bytes hold the two leading bytes plus 512 entries of 9 (2 + 512 * 9). As search reads
     * an entry, its first byte is the step count, followed by up to four two-byte steps whose
     * second byte is the point the step ends on.
     */
    private static byte[] frameBuffer = new byte[4610]; // result entries of 9 bytes each, starting at offset 2
    private static short checkpoint;
    private static byte[][] offsetPatterns = new byte[24][5]; // pattern ids per offset, -1 terminated
    private static byte[][] groupPatterns = new byte[21][4]; // pattern ids per group, -1 terminated
    private static byte[][] patternGaps = new byte[39][3]; // distances checked for each pattern
    private static byte[] patternCounts = new byte[39];
    private static byte[] patternTypes = new byte[39];
    private static byte[] patternStarts = new byte[39];
    private static long[] probabilities;
    /**
     * Each computeFeatures call writes 25 values, base through base + 24, and 250 leaves room for
     * ten such sets.
     */
    private static long[] featureValues = new long[24 * 10 + 10];
    private static boolean searchToggle = false;
    public static byte[][] bestRecords = new byte[5][9];
    private static long[] bestSignatures = new long[5];
    private static int[] bestSlots = new int[5];
    private static byte[] workBoard = new byte[27];
    private static byte[] flippedBoard = new byte[27];
    private static byte[] bitCounts = new byte[8192]; // indexed by a 12-bit mask of points, plus 4096 when flagged

    private static int[] patternMasks = new int[39];  // per pattern: bit set for each point where it fits
    private static int[] groupSpan  = new int[21];   // per-group span
    private static int[] groupHits = new int[21]; // per-group hit count

    public static int bestIndex;
    public static byte pendingAction = -1;
    public static int savedIndex = -1;

    static long keyMillis;

    // fills the results buffer for the board and keeps the five entries with the highest keys in bestRecords
    public static void search(byte[] board) {
        entryCount = 0;
        for (int i = frameBuffer.length - 1; i >= 0; i--) {
            frameBuffer[i] = 0;
        }
        playRoll(board);

        for (int i = 0; i < 5; i++) {
            bestSignatures[i] = 0L;
            bestSlots[i] = -1;
            resetRecord(bestRecords[i]);
        }

        long topKey = 0L;

        if (entryCount > 0) {
            if (noOpponentBelow()) {
                int skipBase = -1;
                int skipWins = 0;
                int gIdx = 0;
                int gOff = 2; // first entry starts after the two leading bytes
                while (gIdx < entryCount) {
                    // count the steps of this entry that end on point 0
                    int cells = 0;
                    for (int i = 0; i < frameBuffer[gOff]; i++) {
                        int t = frameBuffer[gOff + 1 + (i << 1) + 1];
                        if (t == 0) {
                            cells++;
                        }
                    }
                    if (cells > skipWins) {
                        skipWins = cells;
                        skipBase = gOff;
                    }
                    gIdx++;
                    gOff += 9;
                }
                // skipBase is set only when some entry has at least one step ending on point 0,
                // since skipWins starts at 0; otherwise the ranking below runs. On a tie the first
                // such entry wins, and it is copied into all five records.
                if (skipBase >= 0) {
                    for (int c = 0; c < 5; c++) {
                        System.arraycopy(frameBuffer, skipBase, bestRecords[c], 0, 9);
                    }
                    return;
                }
            }

            searchToggle = !searchToggle;

            int k = 0;
            int lineOff = 2;
            while (k < entryCount) {
                // The clock starts only at the sixth entry, so entries 0 to 5 are always scored;
                // from the seventh on, the loop stops once 8000 ms have passed since then.
                if (k == 5) {
                    topKey = System.currentTimeMillis();
                }
                // after the first five entries, stop once 8 seconds have passed
                if (k > 5 && (System.currentTimeMillis() - topKey) >= 8000L) {
                    break;
                }
                copyBoard(null, workBoard, false);
                applyMove(frameBuffer, lineOff, workBoard);
                copyBoard(workBoard, flippedBoard, true);
                buildProbabilities(flippedBoard);
                // buildProbabilities works on flippedBoard, so element 0 is complemented against
                // 1.0 (4194304 = 2^22, the fixed-point unit used throughout) and the pairs 1/3 and
                // 2/4 are exchanged before the key is taken.
                probabilities[0] = 4194304L - probabilities[0];
                long temp = probabilities[1];
                probabilities[1] = probabilities[3];
                probabilities[3] = temp;
                temp = probabilities[2];
                probabilities[2] = probabilities[4];
                probabilities[4] = temp;
                long moveKey = boardKey();

                // insert the entry's offset into the slots, ordered by descending key
                for (int s = 0; s < 5; s++) {
                    // An equal key is not skipped, so a later entry with the same key goes ahead
                    // of an earlier one; a key below all five filled slots is dropped. bestSlots
                    // holds the entry's byte offset in frameBuffer, not its index.
                    if (bestSlots[s] >= 0 && moveKey < bestSignatures[s]) {
                        continue;
                    }
                    for (int t = 4; t > s; t--) {
                        bestSlots[t] = bestSlots[t - 1];
                        bestSignatures[t] = bestSignatures[t - 1];
                    }
                    bestSlots[s] = lineOff;
                    bestSignatures[s] = moveKey;
                    break;
                }
                refreshScreen();
                k++;
                lineOff += 9;
            }
        }
        // Copying stops at the first empty slot; records past it keep the state set by
        // resetRecord, so with no entries all five stay reset.
        for (int i = 0; i < 5; i++) {
            if (bestSlots[i] >= 0) {
                System.arraycopy(frameBuffer, bestSlots[i], bestRecords[i], 0, 9);
            } else {
                break;
            }
        }
    }

    // looks up bitCounts for the points above base that hold more than one checker;
    // flag selects the upper half of the table
    private static byte lookupPattern(byte[] board, int base, boolean flag) {
        short lo = 0;
        // Only min(12, base) points from 24 - base upward are read, so the index stays below 4096
        // before the flag adds 4096, within the 8192 entries. Example: base 3 reads points 21, 22,
        // 23 into bits 0, 1, 2.
        for (byte p = 0; p < 12 && p < base; p++) {
            if (board[24 - base + p] > 1) {
                lo |= 1 << p;
            }
        }
        if (flag) {
            lo += 1 << 12;
        }
        return bitCounts[lo];
    }

    // writes the features of board, measured against other, to featureValues from base on
    private static void computeFeatures(byte[] board, byte[] other, int base) {
        // Starting from 15, b24 ends as the number of checkers not on points 0 to 24. Features 0
        // to 2 fill three bands of five: b24 = 12 gives 1.0, 1.0 and 2/5.
        int b24 = 15;
        for (byte p = 0; p < 25; p++) {
            b24 -= board[p];
        }
        if (b24 > 10) {
            featureValues[base + 0] = 4194304L;
            featureValues[base + 1] = 4194304L;
            featureValues[base + 2] = (4194304L * (b24 - 10)) / 5;
        } else if (b24 > 5) {
            featureValues[base + 0] = 4194304L;
            featureValues[base + 1] = (4194304L * (b24 - 5)) / 5;
            featureValues[base + 2] = 0;
        } else {
            featureValues[base + 0] = (4194304L * b24) / 5;
            featureValues[base + 1] = 0;
            featureValues[base + 2] = 0;
        }
        int q = 24;
        while (q >= 0 && other[q] <= 0) {
            q--;
        }
        // If other has no checkers, q ends at -1 and lowestRaw is 24; a checker of other on point
        // 24 makes lowestRaw -1.
        int lowestRaw = 23 - q; // mirrored position of the highest occupied point of other
        int overflowSum = 0;
        for (int i = lowestRaw + 1; i < 25; i++) {
            if (board[i] > 0) {
                overflowSum += (i + 1 - lowestRaw) * board[i];
            }
        }
        featureValues[base + 3] = (4194304L * overflowSum) / 167;

        int sumJ = 0;
        for (int i = 0; i < lowestRaw; i++) {
            if (board[i] > 0) {
                sumJ += (i + 1) * board[i];
            }
        }
        featureValues[base + 23] = (4194304L * sumJ) / 100;
        int lowestPeak = 0;
        int sum = 0;
        sum += board[24] * 24;
        lowestPeak += board[24];

        int pos;
        for (pos = 23; pos >= 12 && pos > lowestRaw; pos--) {
            if (board[pos] > 0 && board[pos] != 2) {
                int extra = (board[pos] > 2) ? board[pos] - 2 : 1;
                lowestPeak += extra;
                sum += extra * pos;
            }
        }
        // continues from where the previous scan stopped
        for (; pos >= 6; pos--) {
            if (board[pos] > 0) {
                lowestPeak += board[pos];
                sum += board[pos] * pos;
            }
        }
        for (int i = 5; i >= 0; i--) {
            if (board[i] > 2) {
                sum += i * (board[i] - 2);
                lowestPeak += board[i] - 2;
            } else if (board[i] < 2) {
                int dash = 2 - board[i];
                if (lowestPeak >= dash) {
                    sum -= i * dash;
                    lowestPeak -= dash;
                }
            }
        }
        // Without this clamp the subtractions over points 0 to 5 could make feature 19 negative.
        if (sum < 0) {
            sum = 0;
        }
        featureValues[base + 19] = (4194304L * sum) / 100;

        // lowestFilled ends as the highest point of board holding a checker, or -1 for an empty
        // board, which makes feature 4 negative.
        int lowestFilled = 24;
        while (lowestFilled >= 0 && board[lowestFilled] <= 0) {
            lowestFilled--;
        }
        featureValues[base + 4] = (4194304L * lowestFilled) / 24;
        // Point 24 is left out of this scan; lowestOver ends as the highest point at or below the
        // start holding two or more, or -1.
        int lowestOver = (lowestFilled == 24) ? 23 : lowestFilled;
        while (lowestOver >= 0 && board[lowestOver] < 2) {
            lowestOver--;
        }
        featureValues[base + 5] = (4194304L * lowestOver) / 24;
        int bestTail = 0;
        for (int i = 18; i <= lowestOver; i++) {
            if (board[i] >= 2) {
                bestTail = 24-i;
                break;
            }
        }
        // Points 18 up to lowestOver are tried first, then 17 down to 12. With none found, feature
        // 6 is 2.0, the same value a hit on point 12 gives.
        if (bestTail == 0) {
            for (int i = 17; i >= 12; i--) {
                if (board[i] >= 2) {
                    bestTail = 24-i;
                    break;
                }
            }
        }
        featureValues[base + 6] = bestTail == 0 ? 4194304L * 2 : (4194304L * bestTail) / 6;
        int groupLen = 0;
        for (int i = 0; i < 6; i++) {
            if (board[i] > 0) {
                groupLen++;
            }
        }

        for (int i = 0; i < 39; i++) {
            patternMasks[i] = 0;
        }
        // With more than two of points 0 to 5 occupied, singles of other on points 22 and 23 are
        // also checked. shift = 24 - b keeps bit - shift within 0..b, inside the 24 rows of
        // offsetPatterns, and mask bits reach at most 24, so an int holds them.
        for (int b = groupLen > 2 ? 23 : 21; b >= 0; b--) {
            if (other[b] != 1) {
                continue;
            }
            int shift = 24 - b;
            for (int bit = shift; bit < 25; bit++) {
                if (board[bit] <= 0 || (bit < 6 && board[bit] == 2)) {
                    continue;
                }
                for (int e = 0; e < 5; e++) {
                    boolean valid = true;
                    if (offsetPatterns[bit - shift][e] == (byte) -1) {
                        break;
                    }
                    byte sub = (offsetPatterns[bit - shift][e]);
                    // A pattern with a positive count and type above 1 fails if any listed gap
                    // point of other holds two or more; a pattern with count 0 fails only when
                    // both of its first two gap points are held.
                    if (patternCounts[sub] > 0) {
                        if (patternTypes[sub] > 1) {
                            for (int t = 0; t < 3; t++) {
                                if (patternGaps[sub][t] <= 0) {
                                    break;
                                }
                                if (other[b - patternGaps[sub][t]] > 1) {
                                    valid = false;
                                }
                            }
                        }
                    } else {
                        if (other[b - patternGaps[sub][0]] > 1 && other[b - patternGaps[sub][1]] > 1) {
                            valid = false;
                        }
                    }
                    if (valid) {
                        patternMasks[offsetPatterns[bit - shift][e]] |= (1 << bit);
                    }
                }
            }
        }
        for (int i = 0; i < 21; i++) {
            groupSpan[i] = 0;
            groupHits[i] = 0;
        }
        // With no checker on point 24, each type 1 pattern counts its highest fitting point. With
        // one, type 1 patterns count point 24 and at most one lower fit, and other types count
        // only at point 24. With more, only the first two patterns of each group fitting at point
        // 24 are counted.
        if (board[24] == 0) {
            for (int g = 0; g < 21; g++) {
                int lastStep = -1;
                for (int j = 0; j < 4; j++) {
                    byte sub = groupPatterns[g][j];
                    if (sub < 0) {
                        break;
                    }
                    byte subB = sub;
                    if (patternMasks[sub] == 0) {
                        continue;
                    }
                    if (patternTypes[subB] == 1) {
                        for (int t = 23; t > 0; t--) {
                            if ((patternMasks[sub] & (1 << t)) > 0) {
                                if (lastStep != t || board[t] >= 2) {
                                    groupHits[g]++;
                                }
                                lastStep = t;
                                if (t - patternStarts[subB] + 1 > groupSpan[g]) {
                                    groupSpan[g] = t - patternStarts[subB] + 1;
                                }
                                if (groupPatterns[g][3] >= 0 && ((patternMasks[sub] & (~(1 << t)))) > 0) {
                                    groupHits[g]++;
                                }
                                break;
                            }
                        }
                    } else {
                        if (groupHits[g] == 0) groupHits[g] = 1;
                        int t = 23;
                        while (t >= 0 && (patternMasks[sub] & (1 << t)) <= 0) {
                            t--;
                        }
                        if (t - patternStarts[subB] + 1 > groupSpan[g]) {
                            groupSpan[g] = t - patternStarts[subB] + 1;
                        }
                        for (int ti = 0; ti < 3; ti++) {
                            if (patternGaps[subB][ti] <= 0) {
                                break;
                            }
                            if (other[(23 - t) + patternGaps[subB][ti]] == 1)
                            {
                                groupHits[g]++;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (board[24] == 1) {
            for (int g = 0; g < 21; g++) {
                boolean foundFrom24 = false;
                for (int j = 0; j < 4; j++) {
                    byte sub = groupPatterns[g][j];
                    if (sub < 0) {
                        break;
                    }
                    byte subB = sub;
                    if (patternMasks[sub] == 0) {
                        continue;
                    }
                    if (patternTypes[subB] == 1) {
                        for (int t = 24; t > 0; t--) {
                            if ((patternMasks[sub] & (1 << t)) > 0) {
                                if (foundFrom24 && t != 24) {
                                    break;
                                }
                                if (t != 24) {
                                    if (other[patternStarts[groupPatterns[g][1 - j]] - 1] > 1) {
                                        break;
                                    }
                                    foundFrom24 = true;
                                }
                                groupHits[g]++;
                                if (t - patternStarts[subB] + 1 > groupSpan[g]) {
                                    groupSpan[g] = t - patternStarts[subB] + 1;
                                }
                            }
                        }
                    } else {
                        // only patterns that fit at point 24 count here
                        if ((patternMasks[sub] & (1 << 24)) != 0) {
                            if (groupHits[g] == 0) {
                                groupHits[g] = 1;
                            }
                            if (25 - patternStarts[subB] > groupSpan[g]) {
                                groupSpan[g] = 25 - patternStarts[subB];
                            }
                            for (int ti = 0; ti < 3; ti++) {
                                if (patternGaps[subB][ti] <= 0) {
                                    break;
                                }
                                if (other[patternGaps[subB][ti] + 1] == 1)
                                {
                                    groupHits[g]++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (int g = 0; g < 21; g++) {
                for (int t = 0; t < 2; t++) {
                    byte sub = groupPatterns[g][t];
                    if ((patternMasks[sub] & (1 << 24)) != 0) {
                        byte subB = sub;
                        if (patternTypes[subB] == 1)
                        {
                            groupHits[g]++;
                            if (25 - patternStarts[subB] > groupSpan[g]) {
                                groupSpan[g] = 25 - patternStarts[subB];
                            }
                        }
                    }
                }
            }
        }
        int spanTotal = 0;
        int patternsFound = 0;
        int patternsSets = 0;
        for (int i = 0; i < 21; i++) {
            // A group whose fourth pattern id is positive counts once and any other twice, in
            // spanTotal and in both group counts.
            int scale = groupPatterns[i][3] > 0 ? 1 : 2;
            int a = groupHits[i];
            spanTotal += groupSpan[i] * scale;
            if (a > 0) {
                patternsFound += scale;
                if (a > 1) {
                    patternsSets += scale;
                }
            }
        }

        featureValues[base + 7] = (spanTotal * 4194304L) / 432;
        featureValues[base + 8] = ((long) patternsFound * 4194304L) / 36;
        featureValues[base + 9] = ((long) patternsSets * 4194304L) / (36);

        featureValues[base + 10] =  ((long) lookupPattern(board, 23 - lowestRaw, false) * 4194304L) / (36);
        featureValues[base + 24] = ((long) lookupPattern(board, 23 - lowestRaw, true) * 4194304L) / (36);
        byte minBlock = (byte) 36;
        int bCnt;
        int idx = 15;
        for (; idx < 24 - lowestRaw; idx++) {
            if ((bCnt = lookupPattern(board, idx, false)) < minBlock) {
                minBlock = (byte) bCnt;
            }
        }
        featureValues[base + 11] = (4194304L * (36 - minBlock)) / (36);
        // Squaring in fixed point shifts the product of two 2^22-scaled values right by 22: 0.5
        // (2^21) squared gives 2^20, which is 0.25.
        featureValues[base + 12] = (featureValues[base + 11] * featureValues[base + 11]) >> 22;
        // lowestRaw is negative only when the first loop ran up to idx 24, so the minimum is
        // rebuilt over 15 to 23 alone. Otherwise the second loop extends the first, and feature 13
        // takes the minimum over 15 to 23.
        if (lowestRaw < 0) {
            idx = 15;
            minBlock = (byte) 36;
        }
        // else continue scan between idx=24-lowestRaw and 24
        for (; idx < 24; idx++) {
            if ((bCnt = lookupPattern(board, idx, false)) < minBlock) {
                minBlock = (byte) bCnt;
            }
        }
        featureValues[base + 13] = (4194304L * (36 - minBlock)) / (36);
        featureValues[base + 14] = (featureValues[base + 13] * featureValues[base + 13]) >> 22;
        int pWeight = 0;
        for (int p = 6; p < 25; p++) {
            if (board[p] > 0) {
                pWeight += (p - 5) * board[p] * lookupPattern(other, p, false);
            }
        }
        featureValues[base + 15] = (4194304L * pWeight) / (36 * 100);
        int totalCount24 = 0;
        int wSum24 = 0;
        for (int p = 0; p < 25; p++) {
            byte v = board[p];
            if (v > 0) {
                totalCount24 += v;
                wSum24 += p * v;
            }
        }
        // wSum24 becomes the average occupied point rounded up; dLim is then the rounded-up mean
        // squared distance of the checkers above it. Example: two checkers on point 3 and one on
        // point 10 give 16/3 rounded up to 6, dLim = 16 and feature 16 = 16/400.
        if (totalCount24 > 0) wSum24 = (wSum24 + totalCount24 - 1) / totalCount24;
        totalCount24 = 0;
        int dLim = 0;
        int avgcheckerPos = wSum24;
        for (int i = avgcheckerPos + 1; i < 25; i++) {
            byte v = board[i];
            if (v > 0) {
                totalCount24 += v;
                dLim += v * (i - avgcheckerPos) * (i - avgcheckerPos);
            }
        }
        if (totalCount24 > 0) {
            dLim = (dLim + totalCount24 - 1) / totalCount24;
        }
        featureValues[base + 16] = (4194304L * dLim) / (20*20);
        if (board[24] > 0) {
            int blockSum = 0;
            // With more than one checker on point 24, pairs of points 0 to 5 where only one of the
            // two is held by other also add weight; 294 is 3 * 2 * 49.
            boolean canDrop = board[24] > 1;
            for (int i = 0; i < 6; i++) {
                if (other[i] > 1) {
                    blockSum += 4 * (i+1);
                    for (int j = i+1; j < 6; j++) {
                        if (other[j] > 1) {
                            blockSum += 2 * (i + j + 2);
                        } else if (canDrop) {
                            blockSum += 2 * (i+1);
                        }
                    }
                } else if (canDrop) {
                    for (int j = i+1; j < 6; j++) {
                        if (other[j] > 1) {
                            blockSum += 2 * (j + 1);
                        }
                    }
                }
            }
            featureValues[base + 17] = (4194304L * blockSum) / (3 * 2 * 49);
        } else {
            featureValues[base + 17] = 0;
        }
        int emptyCnt = 0;
        for (int i = 0; i < 6; i++) {
            emptyCnt += other[i] > 1 ? 1 : 0;
        }
        // emptyCnt counts points 0 to 5 where other holds two or more; the value is 1.0 at six,
        // 11/36 at one and 0 at none.
        featureValues[base + 18] = (4194304L * (36 - (emptyCnt - 6) * (emptyCnt - 6))) / 36;
        int seconPoint = -1;
        int szlols = 0;
        int readyIdx = 0;
        // Distances are measured from seconPoint, the highest point from 23 down to 1 holding two
        // or more, which stays fixed. Each lower such point adds 11 times board[seconPoint] at
        // distance up to 6, 13 - distance times it at 7 to 11, and nothing beyond. Feature 20 is
        // 1.0 minus their share of the maximum, and 0 with fewer than two such points.
        for (int i = 23; i > 0; i--) {
            if (board[i] >= 2) {
                if (seconPoint == -1) {
                    seconPoint = i;
                    continue;
                } else {
                    int distance = seconPoint - i;
                    int szol = 0;
                    if (distance <= 6) {
                        szol = 11;
                    } else if (distance <= 11) {
                        szol = (13 - distance);
                    }
                    szlols += szol * board[seconPoint];
                    readyIdx += board[seconPoint];
                }
            }
        }
        featureValues[base + 20] = readyIdx > 0 ? (4194304L - (4194304L * szlols) / (readyIdx * 11)) : 0;

        int overCount18 = 0;
        for (int i = 18; i < 24; i++) {
            if (board[i] > 1) {
                overCount18++;
            }
        }
        // Both are cleared first, so at most one is set: with two or more of points 18 to 23
        // holding more than one, feature 21 is (tops - 3)/4; with exactly one, feature 22 is
        // tops/8. tops includes point 24.
        featureValues[base + 21] = 0;
        featureValues[base + 22] = 0;
        if (overCount18 >= 1) {
            int tops = 0;
            for (int i = 18; i < 25; i++) {
                tops += board[i];
            }
            if (overCount18 > 1) {
                featureValues[base + 21] = (4194304L * (tops - 3)) >> 2;
            } else if (overCount18 == 1) featureValues[base + 22] = (4194304L * (tops)) >> 3;
            return;
        }
    }

}
