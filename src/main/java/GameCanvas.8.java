import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean running;

    public static byte difficulty;

    public static int pressedKeys;

    public static int cursorY;

    public static Game game;

    public static Random random;

    private static byte[] counts2;
    private static int count;

    // Candidate records of 9 bytes each, starting at offset 2
    private static byte[] candidateTable;
    private static byte[][] byteTableB;
    private static byte[][] colsB;
    private static byte[][] colsD;
    private static byte[] colsP;
    private static byte[] colsQ;
    private static byte[] colsR;

    private static long[] weights;
    private static long[] features;
    private static boolean flagR;

    public static byte[][] bestCandidates;
    private static long[] candidateScores;
    private static int[] candidateColumns;

    private static byte[] temp3;
    private static byte[] counts4;
    private static byte[] bitCounts;

    private static int[] colsM;
    private static int[] reachLengths;
    private static int[] counters2;

    /**
     * True when no count below the highest positive entry of counts2[0..25] is negative. With no
     * positive entry the scan stops at 0 and the result is true. counts2 needs at least 26
     * entries.
     */
    private static boolean isValid() {
        int n = 25;
        while (n > 0 && counts2[n] <= 0) {
            n--;
        }
        for (int i = 0; i < n; i++) {
            if (counts2[i] < 0) { // negative count below the top
                return false;
            }
        }
        return true;
    }

    private static void runSearch(byte[] stateBuffer) {
        long startMs = 0L;

        count = 0;
        // 4610 bytes is the 2-byte header plus room for 512 records of 9 bytes (2 + 512 * 9).
        for (int i = 4609; i >= 0; i--) {
            candidateTable[i] = 0;
        }

        // Run state census
        evaluate(stateBuffer);

        // Prepare output structures.
        for (int i = 0; i < 5; i++) {
            candidateScores[i] = 0L;
            candidateColumns[i] = -1;
            clearCounts(bestCandidates[i]);
        }

        if (count > 0) {
            if (isValid()) {
                int bestRating = 0;
                int bestIndex = -1;
                int kk = 2;
                // A candidate's rating is the number of its byte pairs whose second byte is 0; the
                // count at kk gives how many pairs follow. Only a strictly higher rating wins, so
                // ties keep the earlier record.
                for (int n = 0; n < count; n++) {
                    int r = 0;
                    for (int i = 0; i < candidateTable[kk]; i++) {
                        if (candidateTable[kk + 1 + (i << 1) + 1] == 0) {
                            r++;
                        }
                    }
                    if (r > bestRating) {
                        bestRating = r;
                        bestIndex = kk;
                    }
                    kk += 9;
                }
                // A candidate rated above 0 fills all five result slots, and no trial moves are
                // scored.
                if (bestIndex >= 0) {
                    // Copy best candidate
                    for (int i = 0; i < 5; i++) {
                        System.arraycopy(candidateTable, bestIndex, bestCandidates[i], 0, 9);
                    }

                    // Done with this state.
                    return;
                }
            }

            // Reached when isValid fails or no candidate rates above 0.
            flagR = !flagR;

            int kk = 2;
            for (int n = 0; n < count; n++) {
                // Ran too much?
                if (n == 5) {
                    startMs = System.currentTimeMillis();
                }
                // The clock starts at the sixth candidate, so the first six are always scored.
                // After that the loop stops once 8 seconds have passed, and only the candidates
                // scored so far are ranked.
                if (n > 5 && System.currentTimeMillis() - startMs >= 8000L) {
                    break;
                }

                // Test trial move
                copyCounts(null, temp3, false);
                applyMove(candidateTable, kk, temp3);

                // Save future state.
                copyCounts(temp3, counts4, true);
                // Run state census for future state
                updateProbabilities(counts4);

                // Apply reverse weight.
                weights[0] = (1 << 22) - weights[0];

                long t = weights[1];
                weights[1] = weights[3];
                weights[3] = t;

                t = weights[2];
                weights[2] = weights[4];
                weights[4] = t;

                final long alpha = computeValue();

                // Keep the 5 best candidates, highest score first
                int beta = 0;
                // The five slots stay sorted by score, highest first. An empty slot (column -1)
                // ends the walk, so slots fill in order. A score equal to an existing one goes
                // ahead of it, and whatever sat in slot 4 is dropped.
                while (beta < 5) {
                    if (candidateColumns[beta] >= 0 && alpha < candidateScores[beta]) {
                        beta++;
                        continue;
                    }

                    for (int beta2 = 4; beta2 > beta; beta2--) {
                        candidateColumns[beta2] = candidateColumns[beta2 - 1];
                        candidateScores[beta2] = candidateScores[beta2 - 1];
                    }

                    candidateColumns[beta] = kk;
                    candidateScores[beta] = alpha;

                    break;
                }

                repaintIfDue();
                kk += 9;
            }
        }

        // The first slot still at -1 ends the copy. The slots after it stay cleared, and when
        // count is 0 all five do.
        for (int beta = 0; beta < 5 && candidateColumns[beta] >= 0; beta++) {
            System.arraycopy(candidateTable, candidateColumns[beta], bestCandidates[beta], 0, 9);
        }
    }

    /**
     * Builds a 12-bit index from up to 12 bytes starting at bytes[24 - space], with bit i set when
     * that byte exceeds 1. Space 3 reads bytes[21..23] into bits 0..2, and space 0 or less gives
     * index 0.
     */
    private static byte lookupPattern(final byte[] bytes, final int space, final boolean flag) {
        short offset = 0;

        for (int i = 0; i < 12 && i < space; i++) {
            if (bytes[24 - space + i] > 1) {
                offset += 1 << i;
            }
        }

        // Pack 2 patterns of max 2^12 = 0x1000
        if (flag) {
            // The flag selects the second 4096-entry half, so bitCounts needs at least 8192
            // entries.
            offset += 0x1000;
        }

        return bitCounts[offset];
    }

    // Features are fixed-point values scaled by 1 << 22
    private static void computeFeatures(final byte[] stateBuffer, final byte[] patternBuffer, final int index) {
        long l;
        final int FEATURE_MAX = 1 << 22;

        int quantity = 15;
        for (int beta = 0; beta < 25; beta++) {
            quantity -= stateBuffer[beta];
        }

        // quantity is 15 minus the sum of all counts, spread over three bands of 5. For example,
        // 12 gives 1.0, 1.0 and (2 << 22) / 5 = 1677721 (0.4).
        if (quantity > 10) {
            features[index + 0] = FEATURE_MAX;
            features[index + 1] = FEATURE_MAX;
            l = ((long) (quantity - 10) << 22) / 5L;
            features[index + 2] = l;
        } else if (quantity > 5) {
            features[index + 0] = FEATURE_MAX;
            l = ((long) (quantity - 5) << 22) / 5L;
            features[index + 1] = l;
            features[index + 2] = 0;
        } else {
            l = ((long) quantity << 22) / 5L;
            features[index + 0] = l;
            features[index + 1] = 0;
            features[index + 2] = 0;
        }

        int beta;
        // beta is the highest index with a positive pattern byte. alpha = 23 - beta, so alpha is
        // 24 when there is none and -1 when it is index 24.
        for (beta = 24; beta >= 0 && patternBuffer[beta] <= 0; beta--) {
        }
        final int alpha = 23 - beta;

        quantity = 0;
        for (int n = alpha + 1; n < 25; n++) {
            if (stateBuffer[n] > 0) {
                quantity += stateBuffer[n] * (1 + n - alpha);
            }
        }
        l = ((long) quantity << 22) / 167;
        features[index + 3] = l;

        quantity = 0;
        for (int i = 0; i < alpha; i++) {
            if (stateBuffer[i] > 0) {
                quantity += stateBuffer[i] * (1 + i);
            }
        }
        l = ((long) quantity << 22) / 100;
        features[index + 23] = l;

        int totalFinalColSum = 24 * stateBuffer[24];
        int countP = stateBuffer[24];

        // Entries at 24 all count at position 24. From 23 down to 12, while above alpha, an entry
        // of exactly 2 is skipped, a larger one adds its excess over 2, and a single adds 1. The
        // next loop resumes where this one stopped and counts whole entries down to 6.
        int h = 23;
        while (h >= 12 && h > alpha) {
            if (stateBuffer[h] > 0 && stateBuffer[h] != 2) {
                int n2 = stateBuffer[h] > 2 ? stateBuffer[h] - 2 : 1;
                countP += n2;
                totalFinalColSum += h * n2;
            }
            h--;
        }
        while (h >= 6) {
            if (stateBuffer[h] > 0) {
                int n2 = stateBuffer[h];
                countP += n2;
                totalFinalColSum += h * n2;
            }
            h--;
        }
        h = 5;
        // At 0..5 an excess over 2 joins the pool. A shortfall below 2 is removed only when the
        // pool covers it in full.
        while (h >= 0) {
            if (stateBuffer[h] > 2) {
                totalFinalColSum += h * (stateBuffer[h] - 2);
                countP += stateBuffer[h] - 2;
            } else if (stateBuffer[h] < 2) {
                int n = 2 - stateBuffer[h];
                if (countP >= n) {
                    totalFinalColSum -= h * n;
                    countP -= n;
                }
            }
            h--;
        }

        if (totalFinalColSum < 0) {
            totalFinalColSum = 0;
        }

        l = ((long) totalFinalColSum << 22) / 100;
        features[index + 19] = l;

        int highest;
        for (highest = 24; highest >= 0 && stateBuffer[highest] <= 0; highest--) {
        }
        features[index + 4] = ((long) highest << 22) / 24L;

        int highestPair;
        // Index 24 is skipped even when it holds the top count.
        for (highestPair = highest == 24 ? 23 : highest; highestPair >= 0 && stateBuffer[highestPair] < 2; highestPair--) {
        }
        features[index + 5] = ((long) highestPair << 22) / 24L;

        quantity = 0;
        for (int i = 18; i <= highestPair; i++) {
            if (stateBuffer[i] >= 2) {
                quantity = 24 - i;
                break;
            }
        }
        if (quantity == 0) {
            for (int i = 17; i >= 12; i--) {
                if (stateBuffer[i] >= 2) {
                    quantity = 24 - i;
                    break;
                }
            }
        }

        // 0x0080L << 16 is 1 << 23 (2.0), used when no pair sits in 12..23. Otherwise, for
        // example, a lowest pair at 20 gives (4 << 22) / 6 = 2796202.
        long l2 = quantity == 0 ? 0x0080L << 16 : ((long) quantity << 22) / 6L;
        features[index + 6] = l2;

        quantity = 0;
        for (int n = 0; n < 6; n++) {
            if (stateBuffer[n] > 0) {
                quantity++;
            }
        }

        for (int n = 0; n < 39; n++) {
            colsM[n] = 0;
        }

        // Mark, per shape, the columns it can be played from
        for (int n = quantity > 2 ? 23 : 21; n >= 0; n--) {
            if (patternBuffer[n] == 1) {
                for (int col = 24 - n; col < 25; col++) {
                    if (stateBuffer[col] > 0 && (col >= 6 || stateBuffer[col] != 2)) {
                        for (int piece = 0; piece < 5; piece++) {
                            boolean winner = true;
                            if (byteTableB[col - 24 + n][piece] == -1) {
                                break;
                            }

                            final byte beta2 = byteTableB[col - 24 + n][piece];

                            // With colsP > 0 a shape is blocked only when colsQ > 1 and some
                            // dependency cell exceeds 1. Otherwise it is blocked only when both of
                            // the first two dependency cells exceed 1.
                            if (colsP[beta2] > 0) {
                                if (colsQ[beta2] > 1) {
                                    for (int dependency = 0; dependency < 3 && colsD[beta2][dependency] > 0; dependency++) {
                                        if (patternBuffer[n - colsD[beta2][dependency]] > 1) {
                                            winner = false;
                                        }
                                    }
                                }
                            } else if (patternBuffer[n - colsD[beta2][0]] > 1 && patternBuffer[n - colsD[beta2][1]] > 1) {
                                winner = false;
                            }
                            if (winner) {
                                colsM[byteTableB[col - 24 + n][piece]] |= 1 << col;
                            }
                        }
                    }
                }
            }
        }

        for (int n = 0; n < 21; n++) {
            reachLengths[n] = 0;
            counters2[n] = 0;
        }

        // Branches on the count at 24: 0, exactly 1, or anything else. In the last case only the
        // first two slots count, and only single shapes reaching column 24.
        if (stateBuffer[24] == 0) {
            for (int n = 0; n < 21; n++) {
                int lastRow = -1;
                byte beta2;
                for (int slot = 0; slot < 4 && (beta2 = colsB[n][slot]) >= 0; slot++) {
                    if (colsM[beta2] == 0) {
                        continue;
                    }

                    if (colsQ[beta2] == 1) {
                        for (int row = 23; row > 0; row--) {
                            if ((colsM[beta2] & 1 << row) > 0) {
                                if (lastRow != row || stateBuffer[row] > 1) {
                                    counters2[n]++;
                                }
                                lastRow = row;
                                if (row - colsR[beta2] + 1 > reachLengths[n]) {
                                    reachLengths[n] = row - colsR[beta2] + 1;
                                }
                                if (colsB[n][3] >= 0 && (colsM[beta2] & ~(1 << row)) > 0) {
                                    counters2[n]++;
                                }
                                break;
                            }
                        }
                        continue;
                    }

                    if (counters2[n] == 0) {
                        counters2[n] = 1;
                    }
                    int row;
                    for (row = 23; row >= 0 && (colsM[beta2] & 1 << row) <= 0; row--) {
                    }
                    if (row - colsR[beta2] + 1 > reachLengths[n]) {
                        reachLengths[n] = row - colsR[beta2] + 1;
                    }
                    for (int dependency = 0; dependency < 3 && colsD[beta2][dependency] > 0; dependency++) {
                        if (patternBuffer[23 - row + colsD[beta2][dependency]] == 1) {
                            counters2[n]++;
                            break;
                        }
                    }
                }
            }
        } else if (stateBuffer[24] == 1) {
            for (int n = 0; n < 21; n++) {
                boolean joined = false;
                byte beta2;
                for (int slot = 0; slot < 4 && (beta2 = colsB[n][slot]) >= 0; slot++) {
                    if (colsM[beta2] == 0) {
                        continue;
                    }

                    if (colsQ[beta2] == 1) {
                        for (int row = 24; row > 0; row--) {
                            if ((colsM[beta2] & 1 << row) > 0) {
                                if (joined && row != 24) {
                                    break;
                                }
                                if (row != 24) {
                                    if (patternBuffer[colsR[colsB[n][1 - slot]] - 1] > 1) {
                                        break;
                                    }
                                    joined = true;
                                }
                                counters2[n]++;
                                if (row - colsR[beta2] + 1 > reachLengths[n]) {
                                    reachLengths[n] = row - colsR[beta2] + 1;
                                }
                            }
                        }
                    } else if ((colsM[beta2] & 0x1000000) != 0) {
                        if (counters2[n] == 0) {
                            counters2[n] = 1;
                        }
                        if (25 - colsR[beta2] > reachLengths[n]) {
                            reachLengths[n] = 25 - colsR[beta2];
                        }
                        for (int dependency = 0; dependency < 3 && colsD[beta2][dependency] > 0; dependency++) {
                            if (patternBuffer[colsD[beta2][dependency] + 1] == 1) {
                                counters2[n]++;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            for (int n = 0; n < 21; n++) {
                for (int slot = 0; slot < 2; slot++) {
                    final byte beta2 = colsB[n][slot];
                    if ((colsM[beta2] & 0x1000000) != 0) {
                        if (colsQ[beta2] == 1) {
                            counters2[n]++;
                            if (25 - colsR[beta2] > reachLengths[n]) {
                                reachLengths[n] = 25 - colsR[beta2];
                            }
                        }
                    }
                }
            }
        }

        // Process the result, regardless of the details
        int sum2 = 0;
        int sum3 = 0;
        int sum4 = 0;
        for (int n = 0; n < 21; n++) {
            // Groups with a fourth slot above 0 weigh 1, the others 2.
            int alpha2 = colsB[n][3] > 0 ? 1 : 2;
            quantity = counters2[n];
            sum2 += reachLengths[n] * alpha2;
            if (quantity > 0) {
                sum3 += alpha2;
                if (quantity > 1) {
                    sum4 += alpha2;
                }
            }
        }

        l = ((long) sum2 << 22) / 432L;
        features[index + 7] = l;

        l = ((long) sum3 << 22) / 36L;
        features[index + 8] = l;

        l = ((long) sum4 << 22) / 36L;
        features[index + 9] = l;

        // 23 - alpha equals beta, the highest positive pattern index.
        features[index + 10] = ((long) lookupPattern(stateBuffer, 23 - alpha, false) << 22) / 36L;
        features[index + 24] = ((long) lookupPattern(stateBuffer, 23 - alpha, true) << 22) / 36L;

        byte best = 36;
        int row;
        // For alpha >= 9 this loop does not run and feature 11 is 0. Row carries on into the next
        // loop, so for alpha >= 0 feature 13 is at least feature 11.
        for (row = 15; row < 24 - alpha; row++) {
            byte value;
            if ((value = lookupPattern(stateBuffer, row, false)) < best) {
                best = value;
            }
        }
        features[index + 11] = ((long) (36 - best) << 22) / 36L;
        features[index + 12] = features[index + 11] * features[index + 11] >> 22;

        // With alpha -1 the loop above already covered 15..24, so the minimum is restarted over
        // 15..23.
        if (alpha < 0) {
            row = 15;
            best = 36;
        }
        for (; row < 24; row++) {
            byte value;
            if ((value = lookupPattern(stateBuffer, row, false)) < best) {
                best = value;
            }
        }
        features[index + 13] = 4194304L * (36 - best) / 36L;
        features[index + 14] = features[index + 13] * features[index + 13] >> 22;

        quantity = 0;
        for (int n = 6; n < 25; n++) {
            if (stateBuffer[n] > 0) {
                quantity += (n - 5) * stateBuffer[n] * lookupPattern(patternBuffer, n, false);
            }
        }
        features[index + 15] = 4194304L * quantity / 3600L;

        // Spread of the counts above their rounded-up mean position
        int total = 0;
        int mean = 0;
        for (int n = 0; n < 25; n++) {
            byte cell;
            if ((cell = stateBuffer[n]) > 0) {
                total += cell;
                mean += n * cell;
            }
        }
        if (total > 0) {
            // Rounded-up mean: 2 at index 3 and 1 at index 10 give ceil(16 / 3) = 6. Only index 10
            // lies above it, so spread is 4 * 4 = 16 and the feature is 4194304 * 16 / 400 =
            // 167772.
            mean = (mean + total - 1) / total;
        }
        int upper = 0;
        int spread = 0;
        for (int n = mean + 1; n < 25; n++) {
            byte cell;
            if ((cell = stateBuffer[n]) > 0) {
                upper += cell;
                spread += cell * (n - mean) * (n - mean);
            }
        }
        if (upper > 0) {
            spread = (spread + upper - 1) / upper;
        }
        features[index + 16] = 4194304L * spread / 400L;

        if (stateBuffer[24] > 0) {
            int score = 0;
            boolean several = stateBuffer[24] > 1;
            for (int i = 0; i < 6; i++) {
                if (patternBuffer[i] > 1) {
                    score += 4 * (i + 1);
                    for (int j = i + 1; j < 6; j++) {
                        if (patternBuffer[j] > 1) {
                            score += 2 * (i + j + 2);
                        } else if (several) {
                            score += 2 * (i + 1);
                        }
                    }
                } else if (several) {
                    for (int j = i + 1; j < 6; j++) {
                        if (patternBuffer[j] > 1) {
                            score += 2 * (j + 1);
                        }
                    }
                }
            }
            // 294 is the score when all six pattern bytes exceed 1 and the count at 24 exceeds 1:
            // 4 * 21 for the singles plus 2 * 5 * 21 for the 15 pairs.
            features[index + 17] = 4194304L * score / 294L;
        } else {
            features[index + 17] = 0L;
        }

        quantity = 0;
        for (int n = 0; n < 6; n++) {
            quantity += patternBuffer[n] > 1 ? 1 : 0;
        }
        // Six marked bytes give 1.0, three give 27 / 36, none gives 0.
        features[index + 18] = 4194304L * (36 - (quantity - 6) * (quantity - 6)) / 36L;

        // Closeness of the pairs below the topmost one
        int previous = -1;
        int closeness = 0;
        int stacked = 0;
        // previous is set once and never moved, so every distance is measured from the topmost
        // pair at or below 23, and index 0 is never visited. A later pair adds 11 within 6 rows,
        // 13 - distance from 7 to 11 rows, and nothing beyond, weighted by the topmost pair's
        // count.
        for (int n = 23; n > 0; n--) {
            if (stateBuffer[n] >= 2) {
                if (previous == -1) {
                    previous = n;
                } else {
                    int distance = previous - n;
                    int bonus = 0;
                    if (distance <= 6) {
                        bonus = 11;
                    } else if (distance <= 11) {
                        bonus = 13 - distance;
                    }
                    closeness += bonus * stateBuffer[previous];
                    stacked += stateBuffer[previous];
                }
            }
        }
        if (stacked > 0) {
            // This is 1 minus the mean bonus over 11. Example: topmost pair at 20 with count 1,
            // others at 16 and 10, gives bonuses 11 and 3, closeness 14 and stacked 2, so 4194304
            // - 4194304 * 14 / 22 = 1525202, about 0.36.
            features[index + 20] = 4194304L - 4194304L * closeness / (stacked * 11);
        } else {
            features[index + 20] = 0L;
        }

        int highCount = 0;
        for (int n = 18; n < 24; n++) {
            if (stateBuffer[n] > 1) {
                highCount++;
            }
        }
        features[index + 21] = 0L;
        features[index + 22] = 0L;
        if (highCount >= 1) {
            int highTotal = 0;
            for (int n = 18; n < 25; n++) {
                highTotal += stateBuffer[n];
            }
            if (highCount > 1) {
                // Shift binds looser than *, so this is (highTotal - 3) / 4 in the scale.
                // highTotal includes index 24.
                features[index + 21] = 4194304L * (highTotal - 3) >> 2;
                return;
            }
            if (highCount == 1) {
                features[index + 22] = 4194304L * highTotal >> 3;
            }
        }
    }
}
