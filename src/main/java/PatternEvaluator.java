/*
 * Picks moves for a backgammon position held entirely in static arrays. initialize must run first:
 * it decodes a packed bit stream from the resource /e into lookup tables, a squash table and the
 * weights of a two-layer network. loadBoard then fills board, and search enumerates lines for the
 * given dice: generateTopMoves, searchMoves and generateMoves all feed recordLine, which keeps
 * only the longest lines in storedLines. When no contact is left and some line bears off, the line
 * bearing off the most checkers is taken; otherwise each line is played on a copy, scored through
 * computeHidden and computeScore, and the best seven go to topBest. evaluate is a separate
 * hand-weighted score of board, and long loops call BackgammonCanvas.throttleFrame between steps.
 */
import java.io.InputStream;

public final class PatternEvaluator {
    /**
     * Rows and columns are sized from the resource; each entry is a 10-bit value that weightAt
     * shifts by 12, so 1023 becomes 4190208, just under the 1.0 (4194304) used as fixed-point one
     * throughout.
     */
    private static int[][] weightTable;
    /**
     * board is the working position: 0 and 25 are the bars, 1..24 the points, positive and
     * negative bytes are the two sides' checker counts, and 26 holds the side to move, used as a
     * +1 or -1 direction factor. boardCopy keeps the position as loaded; scratchLine is a 9-byte
     * line with the count at 0 and up to four from/to pairs after it.
     */
    private static byte[] board = new byte[27], boardCopy = new byte[27], scratchLine = new byte[9];
    private static int lineCount = 0;
    private static byte[] storedLines = new byte[4610];
    /**
     * Layer sizes from the resource; inputCount may not exceed the 250 slots of netInputs, and
     * computeScore reads five outputs.
     */
    private static short inputCount, hiddenCount, outputCount;
    private static short[] hiddenBias, outputBias;
    private static int weightFractionBits = 0;
    private static short[] inputWeights = null;
    private static short[] outputWeights;
    private static int afrom;
    private static int bfrom;
    /**
     * Bit reader state, used only while initialize decodes data: dataPos is the next byte,
     * bitWindow buffers up to 64 bits, bitsUsed counts the consumed ones, and valueBits, lowBits
     * and lastValue configure readValue.
     */
    private static int dataLength;
    private static byte[] data;
    private static int dataPos;
    private static long bitWindow;
    private static int valueBits;
    private static int lowBits;
    private static int bitsUsed;
    private static int lastValue;
    /**
     * Indexed by the integer part of an activation's magnitude; entries are 33-bit values from the
     * resource.
     */
    private static long[] squashTable = new long[100];
    private static long squashLimit = 0L;
    private static long saturatedValue = 0L;
    /**
     * Six small tables decoded in initialize and read by computeInputs: distanceCombinations has a
     * row per hit distance 1..24 listing up to five combination numbers ended by -1,
     * rollCombinations has 21 rows of up to four combination numbers ended by a negative entry,
     * and the 39-entry tables describe each combination number.
     */
    private static byte[][] distanceCombinations = new byte[24][5];
    private static byte[][] rollCombinations = new byte[21][4];
    private static byte[][] intermediatePoints = new byte[39][3];
    private static byte[] allMustBeOpen = new byte[39];
    private static byte[] diceUsed = new byte[39];
    private static byte[] combinationPips = new byte[39];
    private static long[] hiddenValues;
    private static long[] netOutputs;
    private static byte[] positiveCounts = new byte[25];
    private static byte[] negativeCounts = new byte[25];
    /**
     * 2^22 fixed point: 100 point inputs per side, then 25 derived inputs per side from
     * computeInputs.
     */
    private static long[] netInputs = new long[250];
    /**
     * computeScore uses playerAway and opponentAway as the row and column arguments of the weight
     * lookups, cubeValue as the step size and cubeFlag to choose which edge of its segment is
     * used.
     */
    private static byte playerAway = 9;
    private static byte opponentAway = 9;
    private static byte cubeValue = 1;
    private static boolean cubeFlag = false;
    /**
     * The result of search: up to seven lines, best first, each in the 9-byte line layout; rows
     * past the last ranked line stay cleared.
     */
    public static byte[][] topBest = new byte[7][9];
    /**
     * bestOffsets holds the storedLines offset of each ranked line, with -1 marking an empty rank.
     */
    private static long[] bestScores = new long[7];
    private static int[] bestOffsets = new int[7];
    /**
     * scratchBoard receives board with one line played; mirroredBoard is that result seen from the
     * other side, which is what the net evaluates.
     */
    private static byte[] scratchBoard = new byte[27];
    private static byte[] mirroredBoard = new byte[27];
    /**
     * Two 4096-entry tables of roll counts out of 36, filled in initialize and read through
     * escapeCount: the plain table at 0..4095 and the beyond-first-block table at 4096..8191.
     */
    private static byte[] escapeRolls = new byte[8192];
    /**
     * Per combination number, a bit set of own-side points (indexes up to 24) from which that
     * combination hits; rebuilt on every computeInputs call. rollReach and rollHits hold per-row
     * totals derived from it.
     */
    private static int[] hitMasks = new int[39];
    private static int[] rollReach = new int[21];
    private static int[] rollHits = new int[21];

    /**
     * Loads a 27-entry points array. Points go to indexes 1..24, the bars to 0 and 25, and the
     * side to move to 26. Without mirror the order is reversed (points[23] lands at 1); with
     * mirror the order is kept, signs are negated, and entries 24 and 26 swap between 0 and 25.
     * cubeValue becomes 2^shift.
     */
    public static final void loadBoard(byte shift, boolean ownerFlag, byte[] points, boolean mirror) {
        // shift 0 gives 1, shift 1 gives 2, shift 3 gives 8.
        cubeValue = (byte) (1 << shift);
        if (mirror) {
            cubeFlag = !ownerFlag;

            for (int i = 0; i < 24; i++) {
                board[i + 1] = (byte) (-points[i]);
            }

            board[0] = (byte) (-points[26]);
            board[25] = (byte) (-points[24]);
        } else {
            cubeFlag = ownerFlag;

            for (int i = 0; i < 24; i++) {
                board[i + 1] = points[23 - i];
            }

            board[25] = points[26];
            board[0] = points[24];
        }

        // Both branches set the side to move to -1, so move generation always moves the negative
        // checkers after a load.
        board[26] = -1;
        // searchMoves checks bar entries against boardCopy, the position before any move of the
        // line is played.
        System.arraycopy(board, 0, boardCopy, 0, 27);
    }

    /**
     * Hand-weighted score of board without the net. high walks 24 down to 0 while low walks 1 up
     * to 25 in the same pass, so weight is 25 - high for negative checkers and low for positive
     * ones. Each side's total is distance times checkers, halved in the six points nearest its
     * end, and runs of points held by one colour add a bonus to the other total. The result is
     * (negScore - posScore) * 100 / 360, truncated toward zero.
     */
    public static final int evaluate(boolean offering) {
        int negScore = 0;
        int posScore = 0;
        int posRun = 0;
        int negRun = 0;
        int firstPos = -1;
        int firstNeg = -1;
        int posCount = 0;
        int negCount = 0;
        int high = 24;
        int low = 1;

        // weight runs 1..25; on the last pass both indexes meet the bars, high at 0 and low at 25.
        for (int weight = 1; high >= 0; weight++) {
            if (board[high] > 0 && firstPos == -1) {
                firstPos = high;
            }

            if (board[low] < 0 && firstNeg == -1) {
                firstNeg = low;
            }

            if (board[high] < 0) {
                negCount -= board[high];
                // Halved on 18..24, e.g. two negative checkers on point 20 add 2 * 5 / 2 = 5.
                if (high >= 18) {
                    negScore -= board[high] * weight / 2;
                } else {
                    negScore -= board[high] * weight;
                }

                // Runs only start counting once a positive checker has been seen at or above high.
                if (firstPos != -1) {
                    negRun++;
                }
            } else {
                // A run is scored only when it ends, so a run still open at the last step adds
                // nothing, and runs longer than six add nothing either.
                if (negRun == 4) {
                    posScore += 10;
                } else if (negRun == 5) {
                    posScore += 15;
                } else if (negRun == 6) {
                    posScore += 30;
                }

                negRun = 0;
            }

            if (board[low] > 0) {
                posCount += board[low];
                if (low <= 6) {
                    // e.g. three positive checkers on point 4 add 3 * 4 / 2 = 6.
                    posScore += board[low] * weight / 2;
                } else {
                    posScore += board[low] * weight;
                }

                if (firstNeg != -1) {
                    posRun++;
                }
            } else {
                if (posRun == 4) {
                    negScore += 10;
                } else if (posRun == 5) {
                    negScore += 15;
                } else if (posRun == 6) {
                    negScore += 30;
                }

                posRun = 0;
            }

            high--;
            low++;
        }

        // Any nonzero count on index 25 makes each point 1..6 holding two or more positive
        // checkers worth 2.
        if (board[25] != 0) {
            for (int i = 1; i <= 6; i++) {
                if (board[i] > 1) {
                    posScore += 2;
                }
            }
        }

        if (board[0] != 0) {
            for (int i = 24; i >= 18; i--) {
                if (board[i] < -1) {
                    negScore += 2;
                }
            }
        }

        // Integer division: with offering, negCount 15 gives 32 / 16 = 2 and negCount 0 gives 32;
        // otherwise posCount 15 gives 16 / 16 = 1.
        if (offering) {
            posScore += 32 / (negCount + 1);
        } else {
            negScore += 16 / (posCount + 1);
        }

        // e.g. negScore 200 and posScore 164 give 36 * 100 / 360 = 10.
        return (negScore - posScore) * 100 / 360;
    }

    /**
     * Fixed weights for indexes up to 2, 4 and 6 in 2^22 fixed point (4194304 is 1.0, 2097152 is
     * 0.5); any other index reads column 1 of weightTable and doubles it, odd indexes two rows
     * further and even ones one. Example: index 3 reads weightTable[4][0] << 13 and index 8 reads
     * weightTable[8][0] << 13.
     */
    private static long lookupWeight(int index) {
        if (index <= 0) {
            return 4194304L;
        } else if (index == 1) {
            return 2097152L;
        } else if (index == 2) {
            return 1881565L;
        } else if (index == 4) {
            return -1212993L;
        } else if (index == 6) {
            return -3319395L;
        } else {
            return weightAt(index + ((index & 1) == 1 ? 2 : 1), 1) << 1;
        }
    }

    /**
     * Row 0 or below gives 1.0 and column 0 or below gives 0; otherwise the 10-bit entry at [row -
     * 1][col - 1] is shifted by 12, e.g. 512 becomes 2097152 (0.5). row and col must stay within
     * weightTable's dimensions.
     */
    private static long weightAt(int row, int col) {
        if (row <= 0) {
            return 4194304L;
        } else {
            return col <= 0 ? 0L : weightTable[row - 1][col - 1] << 12;
        }
    }

    /**
     * Turns the five outputs in netOutputs (2^22 fixed point) into one score. It places out0 on
     * line segments built from the weight tables and reads the y value there. search ranks
     * larger scores first.
     */
    private static long computeScore() {
        // ratio1 is out1 as a share of out0 and ratio3 is out3 as a share of 1.0 - out0, each 0
        // when its divisor is not positive so the division cannot fail.
        long out0 = netOutputs[0];
        long out1 = netOutputs[1];
        long rest0 = 4194304L - out0;
        long out3 = netOutputs[3];
        long ratio1 = out0 > 0L ? (out1 << 22) / out0 : 0L;
        long ratio3 = rest0 > 0L ? (out3 << 22) / rest0 : 0L;
        long[] bounds = new long[4];
        byte step;
        // With cubeValue above 1 and cubeFlag clear, the segment is built with the away counts and
        // ratios swapped and then mirrored by flipBounds.
        if (cubeValue != 1 && !cubeFlag) {
            fillSegment(bounds, null, opponentAway, playerAway, cubeValue, ratio3, ratio1);
            flipBounds(bounds);
            step = cubeValue;
        } else {
            fillSegment(bounds, null, playerAway, opponentAway, cubeValue, ratio1, ratio3);
            step = cubeValue;
            // At cube 1 with either side one away, step 2 is used for the weight lookups that
            // follow.
            if (cubeValue == 1 && (playerAway == 1 || opponentAway == 1)) {
                step = 2;
            }
        }

        long out2 = netOutputs[2];
        long ratio2 = out1 > 0L ? (out2 << 22) / out1 : 0L;
        long out4 = netOutputs[4];
        long ratio4 = out3 > 0L ? (out4 << 22) / out3 : 0L;
        // rightDelta is the change in weight between 3 and 2 steps below playerAway, scaled by
        // ratio2 * ratio1, which equals out2 / out0. Example: out0 0.5, out1 0.25 and out2 0.125
        // give ratio1 0.5, ratio2 0.5 and a factor of 0.25.
        long rightDelta = opponentAway > 1 ? scaledWeight(playerAway - 3 * step, opponentAway) - scaledWeight(playerAway - 2 * step, opponentAway) : weightOf(playerAway - 3 * step) - weightOf(playerAway - 2 * step);
        bounds[3] += (ratio2 * ratio1 >> 22) * rightDelta >> 22;
        // The right end's y is capped at 1.0 here and the left end's y is floored at -1.0 below.
        if (bounds[3] > 4194304L) {
            bounds[3] = 4194304L;
        }

        long leftDelta = playerAway > 1 ? scaledWeight(playerAway, opponentAway - 3 * step) - scaledWeight(playerAway, opponentAway - 2 * step) : -(weightOf(opponentAway - 3 * step) - weightOf(opponentAway - 2 * step));
        bounds[1] += (ratio4 * ratio3 >> 22) * leftDelta >> 22;
        if (bounds[1] < -4194304L) {
            bounds[1] = -4194304L;
        }

        // saved keeps the segment before the replacements below; with cubeValue 1, a second
        // estimate built on it is averaged in.
        long[] saved = new long[4];
        System.arraycopy(bounds, 0, saved, 0, 4);
        long baseY;
        // When out0 lies outside the segment's x range, the segment is replaced by one from its
        // nearer end to the edge x = 1.0 or 0, so the reading stays between that end and the edge.
        if (out0 > bounds[2]) {
            bounds[0] = bounds[2];
            bounds[1] = bounds[3];
            bounds[2] = 4194304L;
            bounds[3] = blendValue(ratio1, ratio2, playerAway, opponentAway, step);
            baseY = interpolateY(bounds, out0);
        } else if (out0 < bounds[0]) {
            bounds[2] = bounds[0];
            bounds[3] = bounds[1];
            bounds[0] = 0L;
            bounds[1] = blendEdge(ratio3, ratio4, playerAway, opponentAway, step);
            baseY = interpolateY(bounds, out0);
        } else {
            baseY = interpolateY(bounds, out0);
        }

        long mixedY;
        // mixedY differs from baseY only when neither side is one away.
        if (playerAway != 1 && opponentAway != 1) {
            // If the segment already reaches an edge its end y is reused; otherwise the edge value
            // is computed with cubeValue as the step.
            long rightEdge = bounds[2] == 4194304L ? bounds[3] : blendValue(ratio1, ratio2, playerAway, opponentAway, cubeValue);
            long leftEdge = bounds[0] == 0L ? bounds[1] : blendEdge(ratio3, ratio4, playerAway, opponentAway, cubeValue);
            // At cube 1 both edges are in play: out0 beyond saved's range averages baseY with
            // saved extended to that edge, and out0 inside it averages saved extended to 0 with
            // bounds extended to 1.0.
            if (cubeValue == 1) {
                if (out0 > saved[2]) {
                    saved[2] = 4194304L;
                    saved[3] = rightEdge;
                    long otherY = interpolateY(saved, out0);
                    mixedY = (otherY + baseY) >> 1;
                } else if (out0 < saved[0]) {
                    saved[0] = 0L;
                    saved[1] = leftEdge;
                    long otherY = interpolateY(saved, out0);
                    mixedY = (otherY + baseY) >> 1;
                } else {
                    saved[0] = 0L;
                    saved[1] = leftEdge;
                    long otherY = interpolateY(saved, out0);
                    bounds[2] = 4194304L;
                    bounds[3] = rightEdge;
                    mixedY = (otherY + interpolateY(bounds, out0)) >> 1;
                }
            } else if (cubeFlag) {
                bounds[2] = 4194304L;
                bounds[3] = rightEdge;
                mixedY = interpolateY(bounds, out0);
            } else {
                bounds[0] = 0L;
                bounds[1] = leftEdge;
                mixedY = interpolateY(bounds, out0);
            }
        } else {
            mixedY = baseY;
        }

        // The two weights sum to 4194304, so this is a weighted average of baseY and mixedY in
        // 2^22 fixed point.
        return (baseY * 3271557L + mixedY * 922747L) >> 22;
    }

    /**
     * Builds a segment [x0, y0, x1, y1] by recursion in which step doubles on every level,
     * alternating between the row side (right end from rows - step) and the column side (left end
     * from cols - step). Each level asks the deeper segment, through interpolateX, where it
     * reaches this level's weight and uses that x as an end. Recursion ends once rows <= step on
     * the row side or cols <= step on the column side, where the end is pinned at (1.0, 1.0) or
     * (0, -1.0). saved, when given, receives the deeper segment before it is overwritten.
     */
    private static void fillBounds(long[] bounds, long[] saved, int rows, int cols, short step, boolean rowSide, long rowMix, long colMix) {
        long edgeX;
        // At step 1 both sides come from step-2 segments: the left end is where the row-side
        // segment reaches scaledWeight(rows, cols - 1), the right end where the column-side
        // segment reaches scaledWeight(rows - 1, cols). The second call overwrites bounds, so colX
        // must be taken first.
        if (step == 1) {
            fillBounds(bounds, null, rows, cols, (short) (step << 1), true, rowMix, colMix);
            long colWeight = scaledWeight(rows, cols - step);
            long colX = interpolateX(bounds, colWeight);
            fillBounds(bounds, null, rows, cols, (short) (step << 1), false, rowMix, colMix);
            long rowWeight = scaledWeight(rows - step, cols);
            edgeX = interpolateX(bounds, rowWeight);
            if (saved != null) {
                System.arraycopy(bounds, 0, saved, 0, 4);
            }

            bounds[0] = colX;
            bounds[1] = colWeight;
            bounds[2] = edgeX;
            bounds[3] = rowWeight;
        } else if (rowSide) {
            // Example: rows 5 and cols 3 arriving here at step 2 recurse to the column side at
            // step 4, where cols 3 <= 4 pins the left end at (0, -1.0); back here the right end
            // becomes the point where that segment reaches scaledWeight(3, 3).
            if (rows <= step) {
                bounds[2] = 4194304L;
                bounds[3] = 4194304L;
                if (saved != null) {
                    saved[2] = 4194304L;
                    saved[3] = 4194304L;
                    saved[0] = 0L;
                    // saved's left y uses a step four times larger, two doublings further on.
                    saved[1] = interpolateF(colMix, rows, cols, (short) (step << 2));
                }
            } else {
                fillBounds(bounds, null, rows, cols, (short) (step << 1), !rowSide, rowMix, colMix);
                long rowWeight = scaledWeight(rows - step, cols);
                edgeX = interpolateX(bounds, rowWeight);
                if (saved != null) {
                    System.arraycopy(bounds, 0, saved, 0, 4);
                }

                bounds[3] = rowWeight;
                bounds[2] = edgeX;
            }

            // Both row-side cases end with the left end at x = 0 and its y blended along columns
            // at this step.
            bounds[1] = interpolateF(colMix, rows, cols, step);
            bounds[0] = 0L;
        } else {
            if (cols <= step) {
                bounds[0] = 0L;
                bounds[1] = -4194304L;
                if (saved != null) {
                    saved[0] = 0L;
                    saved[1] = -4194304L;
                    saved[2] = 4194304L;
                    saved[3] = interpolateE(rowMix, rows, cols, (short) (step << 2));
                }
            } else {
                fillBounds(bounds, null, rows, cols, (short) (step << 1), !rowSide, rowMix, colMix);
                long colWeight = scaledWeight(rows, cols - step);
                edgeX = interpolateX(bounds, colWeight);
                if (saved != null) {
                    System.arraycopy(bounds, 0, saved, 0, 4);
                }

                bounds[0] = edgeX;
                bounds[1] = colWeight;
            }

            // Both column-side cases end with the right end at x = 1.0 and its y blended along
            // rows at this step.
            bounds[2] = 4194304L;
            bounds[3] = interpolateE(rowMix, rows, cols, step);
        }

    }

    /**
     * Chooses the starting segment from the away counts: only when both exceed 1 does fillBounds
     * do the work. With both at 1 the segment is the full diagonal from (0, -1.0) to (1.0, 1.0).
     */
    private static void fillSegment(long[] bounds, long[] saved, int rows, int cols, short step, long rowMix, long colMix) {
        if (rows > 1 && cols > 1) {
            fillBounds(bounds, saved, rows, cols, step, true, rowMix, colMix);
        } else if (rows == 1 && cols == 1) {
            bounds[2] = 4194304L;
            bounds[3] = 4194304L;
            bounds[0] = 0L;
            bounds[1] = -4194304L;
            if (saved != null) {
                System.arraycopy(bounds, 0, saved, 0, 4);
            }

        } else {
            long edgeWeight;
            // One side at 1 and step 1: the segment starts from (0, -1.0) to (1.0, the other
            // side's step-2 blend), then its right end moves to where that line reaches
            // weightOf(count - 1). When it was rows that equalled 1 the result is mirrored to that
            // side's view.
            if (step == 1) {
                int count = rows == 1 ? cols : rows;
                long mix = rows == 1 ? colMix : rowMix;
                bounds[0] = 0L;
                bounds[1] = -4194304L;
                bounds[2] = 4194304L;
                bounds[3] = interpolateA(mix, count, (short) (step << 1));
                edgeWeight = weightOf(count - step);
                long edgeX = interpolateX(bounds, edgeWeight);
                if (saved != null) {
                    System.arraycopy(bounds, 0, saved, 0, 4);
                }

                bounds[2] = edgeX;
                bounds[3] = edgeWeight;
                if (rows == 1) {
                    flipBounds(bounds);
                    if (saved != null) {
                        flipBounds(saved);
                    }
                }
            } else if (cols == 1) {
                bounds[0] = 0L;
                bounds[1] = -4194304L;
                bounds[2] = 4194304L;
                bounds[3] = interpolateA(rowMix, rows, (short) (step << 1));
                if (saved != null) {
                    System.arraycopy(bounds, 0, saved, 0, 4);
                }
            } else {
                bounds[2] = 4194304L;
                bounds[3] = 4194304L;
                bounds[0] = 0L;
                edgeWeight = -interpolateA(colMix, cols, step);
                bounds[1] = edgeWeight;
                if (saved != null) {
                    System.arraycopy(bounds, 0, saved, 0, 4);
                    saved[1] = -interpolateA(colMix, cols, (short) (step << 2));
                }
            }

        }
    }

    /**
     * Maps a weight in 0..1.0 onto -1.0..1.0: 0.5 (2097152) becomes 0, 1.0 stays 1.0 and 0 becomes
     * -1.0.
     */
    private static long scaledWeight(int row, int col) {
        return (weightAt(row, col) << 1) - 4194304L;
    }

    /**
     * Same mapping over lookupWeight, so index 1 gives 0 and any index up to 0 gives 1.0.
     */
    private static long weightOf(int index) {
        return (lookupWeight(index) << 1) - 4194304L;
    }

    /**
     * Blends the weights one and two steps below index: mix 0 gives the first alone and mix 1.0
     * the second, e.g. mix 0.25 gives 0.75 of the first plus 0.25 of the second.
     */
    private static long interpolateA(long mix, int index, short step) {
        return ((4194304L - mix) * weightOf(index - step) + mix * weightOf(index - (step << 1))) >> 22;
    }

    /**
     * Two-level blend along rows: (1 - mix) times the weight one step down plus mix times a mix2
     * blend of the weights two and three steps down, with col fixed.
     */
    private static long interpolateB(long mix, long mix2, byte row, byte col, short step) {
        return ((4194304L - mix) * scaledWeight(row - step, col) + mix * (((4194304L - mix2) * scaledWeight(row - (step << 1), col) + mix2 * scaledWeight(row - 3 * step, col)) >> 22)) >> 22;
    }

    /**
     * Single blend along rows at one and two steps, with col fixed.
     */
    private static long interpolateE(long mix, int row, int col, short step) {
        return ((4194304L - mix) * scaledWeight(row - step, col) + mix * scaledWeight(row - (step << 1), col)) >> 22;
    }

    /**
     * Right-edge value: 1.0 when row is 1, the lookupWeight-based blend over row when col is 1,
     * else the weightTable blend along rows.
     */
    private static long blendValue(long mix, long mix2, byte row, byte col, short step) {
        if (row == 1) {
            return 4194304L;
        } else if (col == 1) {
            return interpolateD(mix, mix2, row, step);
        } else {
            return interpolateB(mix, mix2, row, col, step);
        }
    }

    /**
     * Same nesting as interpolateB, but over weightOf with a single index.
     */
    private static long interpolateD(long mix, long mix2, int index, short step) {
        return ((4194304L - mix) * weightOf(index - step) + mix * (((4194304L - mix2) * weightOf(index - (step << 1)) + mix2 * weightOf(index - 3 * step)) >> 22)) >> 22;
    }

    /**
     * Left-edge counterpart of blendValue: -1.0 when col is 1, the negated single-index blend over
     * col when row is 1, else the two-level column blend.
     */
    private static long blendEdge(long mix, long mix2, byte row, byte col, short step) {
        if (col == 1) {
            return -4194304L;
        } else {
            return row == 1 ? -interpolateD(mix, mix2, col, step) : interpolateH(mix, mix2, row, col, step);
        }
    }

    /**
     * Single blend along columns at one and two steps, with row fixed.
     */
    private static long interpolateF(long mix, int row, int col, short step) {
        return ((4194304L - mix) * scaledWeight(row, col - step) + mix * scaledWeight(row, col - (step << 1))) >> 22;
    }

    /**
     * Two-level blend along columns, the column counterpart of interpolateB.
     */
    private static long interpolateH(long mix, long mix2, byte row, byte col, short step) {
        return ((4194304L - mix) * scaledWeight(row, col - step) + mix * (((4194304L - mix2) * scaledWeight(row, col - (step << 1)) + mix2 * scaledWeight(row, col - 3 * step)) >> 22)) >> 22;
    }

    /**
     * y at x on the line through (bounds[0], bounds[1]) and (bounds[2], bounds[3]), extrapolating
     * outside that range. bounds[2] must differ from bounds[0], or the long division throws
     * ArithmeticException. Example: (0, -1.0) to (1.0, 1.0) at x 0.25 gives -0.5.
     */
    private static long interpolateY(long[] bounds, long x) {
        return bounds[1] + (bounds[3] - bounds[1]) * (x - bounds[0]) / (bounds[2] - bounds[0]);
    }

    /**
     * Inverse of interpolateY: the x where the same line reaches y; bounds[3] must differ from
     * bounds[1].
     */
    private static long interpolateX(long[] bounds, long y) {
        return bounds[0] + (y - bounds[1]) * (bounds[2] - bounds[0]) / (bounds[3] - bounds[1]);
    }

    /**
     * Mirrors a segment to the other side's view, x to 1.0 - x and y to -y, swapping the ends so
     * bounds[0] stays the left x. Example: (0.2, -0.5) to (0.8, 0.3) becomes (0.2, -0.3) to (0.8,
     * 0.5).
     */
    private static void flipBounds(long[] bounds) {
        long saved = bounds[0];
        bounds[0] = 4194304L - bounds[2];
        bounds[2] = 4194304L - saved;
        saved = bounds[1];
        bounds[1] = -bounds[3];
        bounds[3] = -saved;
    }

    /**
     * Stores a line in storedLines if it has at least as many moves as the longest so far;
     * storedLines[0] holds that length. Lines start at offset 2, 9 bytes each, and a longer line
     * discards all kept ones. At most 512 fit: 2 + 512 * 9 = 4610.
     */
    private static void recordLine(byte[] line, byte[] dice, byte[] position) {
        byte side = position[26];
        byte count = line[0];
        if (count < storedLines[0]) {
            return;
        } else {
            byte barPoint = (byte) (side == 1 ? 25 : 0);
            // position is the board before the line is played, so its bar count is the number of
            // checkers that had to enter.
            if (position[barPoint] != 0) {
                byte onBar = position[barPoint];
                if (onBar < 0) {
                    onBar = (byte) (-onBar);
                }

                boolean otherMoved = false;

                // The loop stops once every bar checker is matched, so moves after the last entry
                // do not set otherMoved. Example: two on the bar and moves 25-20 then 13-8 leave
                // onBar 1 with otherMoved set, so the line is dropped.
                for (int i = 0; i < line[0] && onBar != 0; i++) {
                    if (line[1 + (i << 1) + 0] == barPoint) {
                        onBar--;
                    } else {
                        otherMoved = true;
                    }
                }

                // checkers on the bar must enter before anything else moves
                if (onBar != 0 && otherMoved) {
                    return;
                }
            }

            // A longer line makes every kept line obsolete; resetting the count lets new lines
            // overwrite the old bytes.
            if (count > storedLines[0]) {
                lineCount = 0;
                storedLines[0] = count;
            }

            // For a single move with two different dice, storedLines[1] marks that a move spanning
            // more than the smaller die is kept; after that, moves of exactly the smaller die are
            // refused. Example: with dice 5 and 2, a kept 13-11 is discarded when 13-8 arrives,
            // and 6-4 is refused afterwards. A bear-off move to 0 measures its distance as from.
            if (count == 1 && dice[0] != dice[1]) {
                byte smallDie = dice[0] < dice[1] ? dice[0] : dice[1];
                byte distance = (byte) (line[1] - line[2]);
                if (distance < 0) {
                    distance = (byte) (-distance);
                }

                if (distance == smallDie && storedLines[1] != 0) {
                    return;
                }

                if (distance > smallDie && storedLines[1] == 0) {
                    lineCount = 0;
                    storedLines[1] = 1;
                }
            }

            // Lines past the 512th are ignored rather than replacing earlier ones.
            if (lineCount >= 512) {
                return;
            } else {
                System.arraycopy(line, 0, storedLines, 2 + lineCount * 9, 9);
                ++lineCount;
            }
        }
    }

    /**
     * Zeroes the count and all four from/to pairs of a 9-byte line.
     */
    private static void clearLine(byte[] line) {
        for (int i = 8; i >= 0; i--) {
            line[i] = 0;
        }

    }

    /**
     * Writes the pair at 1 + 2 * count and bumps the count, with no bound check: a 9-byte line
     * holds four pairs and legalMoves' 33-byte array sixteen.
     */
    private static void appendMove(byte[] line, byte from, byte to) {
        byte count = line[0];
        line[1 + (count << 1) + 0] = from;
        line[1 + (count << 1) + 1] = to;
        line[0]++;
    }

    /**
     * Packs one move as from << 8 | to, e.g. 13-8 becomes 3336. A negative index returns the last
     * move; an empty line or an index at or past the count returns 0, which decodes as from 0 to
     * 0.
     */
    private static short readMove(byte[] lines, int offset, int index) {
        byte count = lines[offset];
        if (count > 0 && index < count) {
            if (index < 0) {
                return (short) ((lines[offset + 1 + (count - 1 << 1) + 0] << 8) | lines[offset + 1 + (count - 1 << 1) + 1]);
            } else {
                return (short) ((lines[offset + 1 + (index << 1) + 0] << 8) | lines[offset + 1 + (index << 1) + 1]);
            }
        } else {
            return 0;
        }
    }

    /**
     * Plays a stored line onto target, or onto board when target is null, for the side in
     * board[26]. A single opposing checker on the destination is replaced, and one checker goes to
     * that side's bar (index 0 for negative checkers, 25 for positive). The count is read from
     * lines[0], which in storedLines is the common length of every kept line.
     */
    private static void applyLine(byte[] lines, int offset, byte[] target) {
        byte[] position = target == null ? board : target;
        // side is read from board even when another array is the target.
        byte side = board[26];

        for (byte i = 0; i < lines[0]; i++) {
            short move = readMove(lines, offset, i);
            byte from = (byte) (move >> 8);
            byte to = (byte) (move & 255);
            position[from] -= side;
            // to 0 marks a checker borne off, so nothing lands anywhere.
            if (to != 0) {
                if (position[to] == -side) {
                    if (side == 1) {
                        --position[0];
                    } else {
                        ++position[25];
                    }

                    position[to] = side;
                } else {
                    position[to] += side;
                }
            }
        }

    }

    /**
     * Copies source, or board when source is null, into target, or mirrors it: index i takes the
     * negated value at 25 - i, so both bars and the point order swap and the colours flip.
     * Example: 2 at index 1 becomes -2 at index 24.
     */
    private static void copyBoard(byte[] source, byte[] target, boolean mirror) {
        byte[] position;
        if (source == null) {
            position = board;
        } else {
            position = source;
        }

        if (mirror) {
            for (int i = 0; i <= 25; i++) {
                target[i] = (byte) (-position[25 - i]);
            }

            target[26] = (byte) (-position[26]);
        } else {
            System.arraycopy(position, 0, target, 0, 27);
        }

    }

    /**
     * Returns a line-style array of single-die moves for the side in board[26]: count at 0, then
     * from/to pairs. Side 1 moves toward index 1 and side -1 toward 24, and the bar indexes 25 and
     * 0 are scanned like points. limit, when not -1, keeps origins at or below it for side 1 and
     * at or above it for side -1, so each later move of a double starts no farther back than the
     * one before.
     */
    private static byte[] legalMoves(byte die, byte limit, boolean bearOff) {
        byte side = board[26];
        byte[] moves = new byte[33];

        moves[0] = 0;

        for (byte from = 0; from <= 25; from++) {
            if (limit != -1) {
                if (side == 1 && from > limit) {
                    break;
                }

                if (side == -1 && from < limit) {
                    continue;
                }
            }

            if (board[from] * side > 0) {
                byte to = (byte) (from - die * side);
                // A destination is refused only when it holds two or more opposing checkers;
                // destinations outside 1..24 go through the bear-off code below.
                if (to >= 1 && to <= 24 && (board[to] == 0 || board[to] == -side || board[to] * side > 0)) {
                    appendMove(moves, from, to);
                }
            }
        }

        // Side 1 bears off exactly from point die when it can; otherwise only the highest occupied
        // home point may go, and only when the die reaches it. Example: die 5 with checkers only
        // on 3 and 1 bears off from 3, while die 2 with a checker on 3 adds nothing. Side -1
        // mirrors this with point 25 - die and a scan up from 19.
        if (bearOff) {
            if (side == 1) {
                if (board[die] > 0) {
                    appendMove(moves, die, (byte) 0);
                    return moves;
                }

                for (byte point = 6; point >= 1; point--) {
                    if (board[point] > 0) {
                        if (die >= point) {
                            appendMove(moves, point, (byte) 0);
                        }

                        return moves;
                    }
                }
            } else {
                if (board[25 - die] < 0) {
                    appendMove(moves, (byte) (25 - die), (byte) 0);
                    return moves;
                }

                for (byte point = 19; point <= 24; point++) {
                    if (board[point] < 0) {
                        if (die >= 25 - point) {
                            appendMove(moves, point, (byte) 0);
                        }

                        return moves;
                    }
                }
            }
        }

        return moves;
    }

    /**
     * Depth-first search over the remaining dice: line holds the moves so far, depth indexes the
     * next die, and outside counts own checkers outside home, which gates bearing off. Each call
     * plays line's last move on board, extends line with every legal move for dice[depth], then
     * records line itself and restores board, so shorter lines are offered too and recordLine
     * keeps only the longest length.
     */
    private static void searchMoves(byte[] line, byte[] dice, byte depth, byte outside) {
        byte side = board[26];
        byte[] moves;
        if (dice.length == depth) {
            recordLine(line, dice, boardCopy);
        } else {
            byte[] savedBoard = new byte[board.length];
            System.arraycopy(board, 0, savedBoard, 0, board.length);

            short lastMove = readMove(line, 0, -1);
            byte from = (byte) (lastMove >> 8);
            byte to = (byte) (lastMove & 255);
            board[from] -= side;
            if (to != 0) {
                // A lone opposing checker (product -1) is replaced by one own checker; otherwise
                // the count grows by one in the side's sign. No checker is placed on a bar here.
                board[to] = board[to] * side == -1 ? side : (byte) (board[to] + side);
            }

            // one checker fewer outside the home board
            if (from > 6 && to <= 6 && side == 1) {
                --outside;
            } else if (from < 19 && to >= 19 && side == -1) {
                --outside;
            }

            // For a double, the last move's origin becomes the limit for the next die.
            moves = legalMoves(dice[depth], dice[0] == dice[1] ? from : -1, outside == 0);
            int count = 0;

            for (int index = 1; count < moves[0]; index += 2) {
                byte[] next = new byte[9];
                System.arraycopy(line, 0, next, 0, 9);
                appendMove(next, moves[index + 0], moves[index + 1]);
                // next is a fresh copy, so sibling branches never see each other's moves.
                searchMoves(next, dice, (byte) (depth + 1), outside);
                BackgammonCanvas.throttleFrame();
                ++count;
            }

            recordLine(line, dice, boardCopy);
            // board must be restored so the caller's next sibling starts from the same position.
            System.arraycopy(savedBoard, 0, board, 0, board.length);
        }
    }

    /**
     * For two different dice, adds lines that play dice[1] first, while generateTopMoves' search
     * always starts with dice[0], plus some bear-off lines; doubles return at once. Every
     * candidate goes through recordLine against the unmoved board, with scratchLine reused each
     * time.
     */
    private static void generateMoves(byte[] dice, byte outside) {
        byte side = board[26];
        if (dice[0] == dice[1]) {
            return;
        }

        // Side 1 on the bar enters on 25 - dice[1] when that point holds at most one opposing
        // checker; continuing with dice[0] also needs the entry point empty or a single opposing
        // checker.
        if (side == 1 && board[25] > 0) {
            byte entry = (byte) (25 - dice[1]);
            if (board[entry] >= -1) {
                clearLine(scratchLine);
                appendMove(scratchLine, (byte) 25, entry);
                recordLine(scratchLine, dice, board);
            }

            byte next = (byte) (entry - dice[0]);
            if ((board[entry] == 0 || board[entry] == -1) && board[next] >= -1) {
                clearLine(scratchLine);
                appendMove(scratchLine, (byte) 25, entry);
                appendMove(scratchLine, entry, next);
                recordLine(scratchLine, dice, board);
            }
        }

        // The same for side -1, entering on point dice[1].
        if (side == -1 && board[0] < 0) {
            if (board[dice[1]] <= 1) {
                clearLine(scratchLine);
                appendMove(scratchLine, (byte) 0, dice[1]);
                recordLine(scratchLine, dice, board);
            }

            byte next = (byte) (dice[1] + dice[0]);
            if ((board[dice[1]] == 0 || board[dice[1]] == 1) && board[next] <= 1) {
                clearLine(scratchLine);
                appendMove(scratchLine, (byte) 0, dice[1]);
                appendMove(scratchLine, dice[1], next);
                recordLine(scratchLine, dice, board);
            }
        }

        byte total = (byte) (dice[0] + dice[1]);

        for (byte from = 0; from < 25; from++) {
            if (board[from] * side > 0) {
                byte to = (byte) (from - side * dice[1]);
                // dice[1] alone carries the checker to or past the edge, allowed only with every
                // checker home; an overshoot is refused while another own checker sits farther
                // back in the home board.
                if ((to <= 0 || to >= 25) && outside == 0) {
                    boolean allowed = true;
                    if (to < 0) {
                        for (byte i = 6; i > from; i--) {
                            if (board[i] > 0) {
                                allowed = false;
                            }
                        }
                    } else if (to > 25) {
                        for (byte i = 19; i < from; i++) {
                            if (board[i] < 0) {
                                allowed = false;
                            }
                        }
                    }

                    if (allowed) {
                        clearLine(scratchLine);
                        appendMove(scratchLine, from, (byte) 0);
                        recordLine(scratchLine, dice, board);
                    }
                }

                // Single dice[1] move first, then the combined move to from - side * total,
                // clamped to the edge indexes 0 and 25.
                if (to > 0 && to < 25) {
                    boolean allowed;
                    if (board[to] * side >= -1) {
                        clearLine(scratchLine);
                        appendMove(scratchLine, from, to);
                        recordLine(scratchLine, dice, board);
                    }

                    byte end = (byte) (from - side * total);
                    if (end > 25) {
                        end = 25;
                    } else if (end < 0) {
                        end = 0;
                    }

                    // The combined move needs the first landing open and the end open on the
                    // board, or, when the end is off the board, every checker home.
                    if ((end > 0 && end < 25 || outside == 0) && (board[end] * side >= -1 || end == 0 || end == 25) && board[to] * side >= -1) {
                        allowed = true;
                        if (end == 0 || end == 25) {
                            // On an overshoot no other own checker may sit farther back than to;
                            // the origin may still hold one checker, the one that is moving.
                            byte overshoot = (byte) (from - side * total);
                            if (overshoot > 25) {
                                for (byte i = 19; i < to; i++) {
                                    if (board[i] < (i == from ? -1 : 0)) {
                                        allowed = false;
                                    }
                                }
                            }

                            if (overshoot < 0) {
                                for (byte i = (byte) (to + 1); i <= 6; i++) {
                                    if (board[i] > (i == from ? 1 : 0)) {
                                        allowed = false;
                                    }
                                }
                            }
                        }

                        if (allowed) {
                            clearLine(scratchLine);
                            appendMove(scratchLine, from, to);
                            // The off move is written with destination 0 for both sides, since 0
                            // marks bear-off in lines.
                            appendMove(scratchLine, to, end == 25 ? (byte) 0 : end);
                            recordLine(scratchLine, dice, board);
                        }
                    }
                }
            }
        }

        // With exactly one checker outside, a lone checker on 7..18 is brought in with dice[1] and
        // a checker borne off with dice[0]. bearFrom is dice[0]'s own point when occupied or
        // landed on; otherwise the first occupied point scanning down from 6 must be no higher
        // than dice[0]. Example: a lone checker on 9, dice[1] 5 and dice[0] 6 with points 5 and 6
        // empty moves to 4 and bears off from 4. The method returns after the first lone checker
        // that lands home.
        if (outside == 1) {
            for (byte from = 7; from < 19; from++) {
                if (board[from] == side) {
                    byte to = (byte) (from - side * dice[1]);
                    if (side == 1 && to <= 6 && board[to] >= -1) {
                        byte bearFrom = board[dice[0]] <= 0 && to != dice[0] ? -1 : dice[0];

                        for (byte i = 6; i >= 1 && bearFrom == -1; i--) {
                            if ((board[i] > 0 || to == i) && dice[0] < i) {
                                return;
                            }

                            if (board[i] > 0 || to == i) {
                                bearFrom = i;
                            }
                        }

                        if (bearFrom == -1) {
                            return;
                        }

                        clearLine(scratchLine);
                        appendMove(scratchLine, from, to);
                        appendMove(scratchLine, bearFrom, (byte) 0);
                        recordLine(scratchLine, dice, board);
                        return;
                    }

                    // Mirror for side -1, using 25 - dice[0] and a scan up from 19.
                    if (side == -1 && to >= 19 && board[to] <= 1) {
                        byte bearFrom = board[25 - dice[0]] >= 0 && 25 - to != dice[0] ? -1 : (byte) (25 - dice[0]);

                        for (byte i = 19; i <= 24 && bearFrom == -1; i++) {
                            if ((board[i] < 0 || to == i) && 25 - dice[0] > i) {
                                return;
                            }

                            if (board[i] < 0 || to == i) {
                                bearFrom = i;
                            }
                        }

                        if (bearFrom == -1) {
                            return;
                        }

                        clearLine(scratchLine);
                        appendMove(scratchLine, from, to);
                        appendMove(scratchLine, bearFrom, (byte) 0);
                        recordLine(scratchLine, dice, board);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Entry point of move generation for the side in board[26]: a double becomes four equal dice,
     * outside is counted, each legal first move with dice[0] is searched through the remaining
     * dice, and generateMoves then adds lines led by dice[1].
     */
    private static void generateTopMoves(byte[] dice) {
        byte side = board[26];
        byte outside = 0;
        if (dice[0] == dice[1]) {
            dice = new byte[]{dice[0], dice[0], dice[0], dice[0]};
        }

        // count the checkers still outside the home board
        for (byte i = 0; i <= 25; i++) {
            // Bar checkers count as outside, since index 25 for side 1 and index 0 for side -1
            // fall in these ranges.
            if (i > 6 && side == 1 && board[i] > 0) {
                outside += board[i];
            } else if (i < 19 && side == -1 && board[i] < 0) {
                outside = (byte) (outside - board[i]);
            }
        }

        // The first die has no origin limit.
        byte[] moves = legalMoves(dice[0], (byte) -1, outside == 0);
        int count = 0;

        for (int index = 1; count < moves[0]; index += 2) {
            byte[] line = new byte[9];
            appendMove(line, moves[index + 0], moves[index + 1]);
            searchMoves(line, dice, (byte) 1, outside);
            BackgammonCanvas.throttleFrame();
            ++count;
        }

        generateMoves(dice, outside);
    }

    /**
     * Starts a new delta chain, so the next readValue is relative to 0.
     */
    private static void setBitWidths(int valueWidth, int lowWidth) {
        valueBits = valueWidth;
        lowBits = lowWidth;
        lastValue = 0;
    }

    /**
     * bitsUsed 64 marks the window empty, so the first readBits refills starting at data[0].
     */
    private static void resetBitReader() {
        bitWindow = 0L;
        bitsUsed = 64;
        dataPos = 0;
    }

    /**
     * Reads count bits, most significant first, from a 64-bit window; bitsUsed is the number of
     * window bits already used, so 64 means empty. Example: from a fresh reset, readBits(33) shifts
     * in 8 bytes and leaves bitsUsed at 33; a second readBits(33) first shifts in 4 more bytes,
     * leaving bitsUsed at 1.
     */
    private static long readBits(int count) {
        long value = 0L;

        // After a refill bitsUsed is below 8, so count must be 1..57. Java takes a 64-bit shift
        // count mod 64, so count 0 does not return 0.
        if (count + bitsUsed > 64) {
            // Only whole bytes are shifted in, so up to seven used bits can remain after a refill.
            while (bitsUsed >= 8) {
                bitWindow <<= 8;
                // Refills can run past the dataLength bytes read from the resource; the 16 spare
                // bytes allocated in initialize take those reads instead of an index exception.
                bitWindow |= data[dataPos++] & 255;
                bitsUsed -= 8;
            }
        }

        // Shifting left by bitsUsed drops the consumed bits and the unsigned shift keeps the top
        // count bits.
        value = bitWindow << bitsUsed >>> 64 - count;
        bitsUsed += count;
        return value;
    }

    // Values are stored as small deltas to the previous one; 16 escapes to an absolute value.
    private static int readValue() {
        // The 5-bit code spans -15..16. Example: code 17 adds 2 to lastValue, and code 31 escapes
        // to an absolute read of valueBits bits less 2^(valueBits - 1), so 4 bits reading 3 give
        // -5.
        int value = (int) readBits(5) - 15;
        if (value == 16) {
            value = (int) (readBits(valueBits) - (1 << valueBits - 1));
        } else {
            value += lastValue;
        }

        // lastValue keeps the value before the low bits are added, so deltas chain on the high
        // part only.
        lastValue = value;
        if (lowBits != 0) {
            int low = (int) readBits(lowBits);
            // Example: value 3 with lowBits 2 and low 1 gives 13; value -1 with the same low bits
            // gives -3.
            value = (value << lowBits) | low;
        }

        return value;
    }

    /**
     * Must run before search, since computeHidden and computeInputs read every table it fills. The
     * decoding order (squash table, six signed small tables, weightTable, layer sizes, biases,
     * input weights, output weights) must match the stream, because each read starts where the
     * previous one stopped.
     */
    public static final void initialize() {
        // Any exception while reading is caught and dropped, and the decoding below still runs on
        // whatever data holds.
        try {
            InputStream in = "a".getClass().getResourceAsStream("/e");
            int offset = 0;
            // The first two bytes give the data length, high byte first, e.g. bytes 1 and 2 give
            // 258.
            dataLength = (in.read() << 8) + in.read();
            data = new byte[dataLength + 16];

            // read may return fewer bytes than requested, so it is repeated until dataLength bytes
            // are in.
            while (offset < dataLength) {
                offset += in.read(data, offset, dataLength - offset);
            }

            in.close();
        } catch (Exception ignored) {
        }

        // Weights are stored at input * hiddenCount + hidden, so inputCount * hiddenCount must not
        // exceed 32000.
        inputWeights = new short[32000];
        BackgammonCanvas.loadProgress = 20;
        BackgammonCanvas.throttleFrame();

        resetBitReader();
        for (int i = 0; i < 100; ++i) {
            squashTable[i] = readBits(33);
        }

        // Integer parts of 100 or more in computeHidden use the saturated pair derived from this
        // limit instead of the table.
        squashLimit = squashTable[99] * 10L;
        // This is 1 / (1 + squashLimit) in 2^22 fixed point. It is the value used whenever the
        // table index would reach 100 and the sum is not positive; positive sums use 1.0 minus it.
        saturatedValue = 17592186044416L / (4194304L + squashLimit);
        // Each small table is preceded by a 6-bit width and a bias of that width read as two's
        // complement; every entry is its raw bits plus the bias. Example: width 4 with bias bits
        // 14 gives bias -2, so raw 1 stores -1, the end marker used by computeInputs.
        int bits = (int) readBits(6);
        long bias = readBits(bits);
        if ((bias & (1 << bits - 1)) != 0L) {
            bias -= 1 << bits;
        }

        for (int row = 0; row < 24; ++row) {
            for (int col = 0; col < 5; ++col) {
                distanceCombinations[row][col] = (byte) (readBits(bits) + bias);
            }
        }

        bits = (int) readBits(6);
        bias = readBits(bits);
        if ((bias & (1 << bits - 1)) != 0L) {
            bias -= 1 << bits;
        }

        for (int row = 0; row < 21; ++row) {
            for (int col = 0; col < 4; ++col) {
                rollCombinations[row][col] = (byte) (readBits(bits) + bias);
            }
        }

        bits = (int) readBits(6);
        bias = readBits(bits);
        if ((bias & (1 << bits - 1)) != 0L) {
            bias -= 1 << bits;
        }

        for (int row = 0; row < 39; ++row) {
            for (int col = 0; col < 3; ++col) {
                intermediatePoints[row][col] = (byte) (readBits(bits) + bias);
            }
        }

        bits = (int) readBits(6);
        bias = readBits(bits);
        if ((bias & (1 << bits - 1)) != 0L) {
            bias -= 1 << bits;
        }

        for (int i = 0; i < 39; ++i) {
            allMustBeOpen[i] = (byte) (readBits(bits) + bias);
        }

        bits = (int) readBits(6);
        bias = readBits(bits);
        if ((bias & (1 << bits - 1)) != 0L) {
            bias -= 1 << bits;
        }

        for (int i = 0; i < 39; ++i) {
            diceUsed[i] = (byte) (readBits(bits) + bias);
        }

        bits = (int) readBits(6);
        bias = readBits(bits);
        if ((bias & (1 << bits - 1)) != 0L) {
            bias -= 1 << bits;
        }

        for (int i = 0; i < 39; ++i) {
            combinationPips[i] = (byte) (readBits(bits) + bias);
        }

        // Dimensions take 5 bits each, so at most 31 by 31.
        int rows = (int) readBits(5);
        int cols = (int) readBits(5);
        weightTable = new int[rows][cols];

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                weightTable[row][col] = (int) (readBits(10) & 1023L);
            }
        }

        inputCount = (short) readBits(16);
        hiddenCount = (short) readBits(16);
        outputCount = (short) readBits(16);
        // Both 24-bit fields must be read so the widths that follow start at the right bit.
        afrom = (int) readBits(24);
        bfrom = (int) readBits(24);
        bits = (int) readBits(4);
        int low = (int) readBits(4);
        // Both bias arrays share one width setting and one delta chain, so outputBias[0] is a
        // delta from the last hidden bias.
        setBitWidths(bits, low);
        hiddenBias = new short[hiddenCount];

        for (int i = 0; i < hiddenCount; i++) {
            hiddenBias[i] = (short) readValue();
        }

        outputBias = new short[outputCount];

        for (int i = 0; i < outputCount; i++) {
            outputBias[i] = (short) readValue();
        }

        bits = (int) readBits(4);
        low = (int) readBits(4);
        setBitWidths(bits, low);
        BackgammonCanvas.loadProgress = 30;
        BackgammonCanvas.throttleFrame();

        // weightFractionBits keeps the low-bit count of the weight section; computeHidden shifts
        // each weight left by 22 - weightFractionBits before summing.
        weightFractionBits = low;
        // Input weights arrive last input and last hidden unit first, as one delta chain.
        for (int input = inputCount - 1; input >= 0; input--) {
            int base = input * hiddenCount;
            for (int hidden = hiddenCount - 1; hidden >= 0; hidden--) {
                inputWeights[base + hidden] = (short) readValue();
            }
        }

        BackgammonCanvas.loadProgress = 40;
        BackgammonCanvas.throttleFrame();
        bits = (int) readBits(4);
        low = (int) readBits(4);
        setBitWidths(bits, low);
        // Output weights also arrive last hidden unit first, with outputs in reverse inside each.
        outputWeights = new short[hiddenCount * outputCount];

        for (int hidden = hiddenCount - 1; hidden >= 0; hidden--) {
            for (int output = outputCount - 1; output >= 0; output--) {
                outputWeights[hidden * outputCount + output] = (short) readValue();
            }
        }

        hiddenValues = new long[hiddenCount];
        netOutputs = new long[outputCount];

        // For each 12-point block mask: number of the 36 rolls that are not stopped by it
        for (short mask = 0; mask < 4096; ++mask) {
            byte count = 0;

            // high and lowDie are die values minus one, so the total distance is bit high + lowDie
            // + 1. A roll counts when that bit is clear and at least one single-die landing bit is
            // clear; doubles count once and other rolls twice, so mask 0 gives 36. Example: mask 1
            // loses only the roll with both dice 1, giving 35.
            for (byte high = 0; high <= 5; ++high) {
                for (byte lowDie = 0; lowDie <= high; ++lowDie) {
                    if ((mask & (1 << high + lowDie + 1)) == 0) {
                        if ((mask & (1 << high)) == 0 || (mask & (1 << lowDie)) == 0) {
                            count += high == lowDie ? 1 : 2;
                        }
                    }
                }
            }

            escapeRolls[mask] = count;
        }

        // Same, counting only rolls that land beyond the first blocked point
        escapeRolls[4096 + 0] = 0;
        for (short mask = 1; mask < 4096; ++mask) {
            byte count = 0;
            byte lowest;

            for (lowest = 0; (mask & (1 << lowest)) == 0; ++lowest) {
            }

            for (byte high = 0; high <= 5; ++high) {
                for (byte lowDie = 0; lowDie <= high; ++lowDie) {
                    // Only totals landing past the lowest blocked point count here.
                    if (high + lowDie + 1 > lowest && (mask & (1 << high + lowDie + 1)) == 0) {
                        if ((mask & (1 << high)) == 0 || (mask & (1 << lowDie)) == 0) {
                            count += high == lowDie ? 1 : 2;
                        }
                    }
                }
            }

            escapeRolls[4096 + mask] = count;
        }

        // The buffer is dropped; the decoded arrays hold everything later calls need.
        data = null;
    }

    /**
     * Builds the 250 inputs for a position laid out as in loadBoard. Each side gets 100 point
     * inputs (24 points plus the bar at index 24, four inputs each), followed by the 25 derived
     * inputs per side written by computeInputs at 200 and 225. The inputs are then run through
     * both layers into hiddenValues and netOutputs.
     */
    private static void computeHidden(byte[] position) {
        for (int i = 1; i < 26; ++i) {
            // positiveCounts counts positive checkers from index 1 upward. negativeCounts counts
            // negative checkers read from index 24 downward, so both arrays run the same way from
            // each side's view.
            positiveCounts[i - 1] = position[i] > 0 ? position[i] : 0;
            negativeCounts[i - 1] = position[25 - i] < 0 ? (byte) (-position[25 - i]) : 0;
        }

        negativeCounts[24] = (byte) (-position[0]);

        for (int side = 0; side < 2; ++side) {
            byte[] cnt = side == 0 ? positiveCounts : negativeCounts;
            int j = side * 25 * 4;

            for (int point = 0; point < 24; ++point) {
                byte count = cnt[point];
                // Points set one flag for 1, 2 or 3-or-more checkers, and the fourth input is
                // (count - 3) / 2. Example: 5 checkers give 0, 0, 1.0, 1.0 and 4 give 0, 0, 1.0,
                // 0.5.
                netInputs[j++] = count == 1 ? 4194304L : 0L;
                netInputs[j++] = count == 2 ? 4194304L : 0L;
                netInputs[j++] = count >= 3 ? 4194304L : 0L;
                netInputs[j++] = count > 3 ? (long) (count - 3 << 22) >> 1 : 0;
            }

            // The bar uses cumulative flags instead, so 2 checkers set the first two.
            netInputs[j++] = cnt[24] >= 1 ? 4194304L : 0L;
            netInputs[j++] = cnt[24] >= 2 ? 4194304L : 0L;
            netInputs[j++] = cnt[24] >= 3 ? 4194304L : 0L;
            netInputs[j++] = cnt[24] > 3 ? (long) (cnt[24] - 3 << 22) >> 1 : 0;
        }

        // The first argument is the side being described, so 200..224 describe negativeCounts and
        // 225..249 describe positiveCounts.
        computeInputs(negativeCounts, positiveCounts, 200);
        computeInputs(positiveCounts, negativeCounts, 225);

        for (int hidden = hiddenCount - 1; hidden >= 0; --hidden) {
            // Biases are shifted by 16 into 2^22 fixed point.
            hiddenValues[hidden] = hiddenBias[hidden] << 16;
        }

        for (int input = inputCount - 1; input >= 0; --input) {
            long value = netInputs[input];
            // Zero inputs add nothing, and inputs of exactly 1.0 skip the multiply, which covers
            // every flag input.
            if (value != 0L) {
                if (value == 4194304L) {
                    int j = input * hiddenCount + hiddenCount - 1;
                    for (int hidden = hiddenCount - 1; hidden >= 0; --hidden) {
                        hiddenValues[hidden] += inputWeights[j--] << 22 - weightFractionBits;
                    }
                } else {
                    int j = input * hiddenCount + hiddenCount - 1;
                    for (int hidden = hiddenCount - 1; hidden >= 0; --hidden) {
                        hiddenValues[hidden] += (long) (inputWeights[j--] << 22 - weightFractionBits) * value >> 22;
                    }
                }
            }
        }

        for (int hidden = hiddenCount - 1; hidden >= 0; --hidden) {
            // s comes from squashTable by the integer part of the magnitude and its fraction;
            // positive sums map to s / (1 + s) and others to 1 / (1 + s), so results lie in 0..1.0
            // and equal opposite sums add to 1.0 up to rounding. A sum of exactly 0 takes the
            // second form.
            long magnitude = hiddenValues[hidden] < 0L ? -hiddenValues[hidden] : hiddenValues[hidden];
            long whole = magnitude >> 22;
            if (whole < 100L) {
                // 4194304 * (10 - whole) + magnitude is 10.0 plus the fraction of magnitude, e.g.
                // magnitude 2.25 gives 10.25 times squashTable[2].
                long squashed = (squashTable[(int) whole] * (4194304L * (10 - (int) whole) + magnitude)) >> 22;
                hiddenValues[hidden] = (hiddenValues[hidden] > 0L ? (squashed << 22) : 17592186044416L) / (4194304L + squashed);
            } else {
                hiddenValues[hidden] = hiddenValues[hidden] > 0L ? 4194304L - saturatedValue : saturatedValue;
            }
        }

        for (int output = outputCount - 1; output >= 0; --output) {
            // Output biases and output weights are shifted by 16 into 2^22 fixed point too.
            long sum = outputBias[output] << 16;

            for (int hidden = hiddenCount - 1; hidden >= 0; --hidden) {
                // Output weights are stored at hidden * outputCount + output, matching the order
                // they were read in.
                sum += hiddenValues[hidden] * (outputWeights[output + hidden * outputCount] << 16) >> 22;
            }

            // Output sums are multiplied by 10 before the lookup, e.g. sum 0.35 reads
            // squashTable[3].
            long magnitude = 10L * (sum < 0L ? -sum : sum);
            long whole = magnitude >> 22;
            if (whole < 100L) {
                long squashed = (squashTable[(int) whole] * (4194304L * (10L - whole) + magnitude)) >> 22;
                netOutputs[output] = (sum > 0L ? (squashed << 22) : 17592186044416L) / (4194304L + squashed);
            } else {
                netOutputs[output] = sum > 0L ? 4194304L - saturatedValue : saturatedValue;
            }
        }

    }

    // True when no opposing checker is left behind the rearmost own checker.
    private static boolean isValidBoard() {
        int highest;
        for (highest = 25; highest > 0 && board[highest] <= 0; --highest) {
        }

        for (int i = 0; i < highest; ++i) {
            if (board[i] < 0) {
                return false;
            }
        }

        return true;
    }

    public static final void search(byte[] dice) {
        lineCount = 0;

        // Clears all 4610 bytes, so storedLines[0] (the longest line length) starts at 0.
        for (int i = 4609; i >= 0; --i) {
            storedLines[i] = 0;
        }

        // Fills storedLines for the position in board; lineCount is the number kept, all with the
        // length in storedLines[0].
        generateTopMoves(dice);

        // Ranks start empty: offset -1 and a cleared line.
        for (int i = 0; i < 7; ++i) {
            bestScores[i] = 0L;
            bestOffsets[i] = -1;
            clearLine(topBest[i]);
        }

        long startTime = 0L;
        if (lineCount > 0) {
            if (isValidBoard()) {
                // no contact left: take the line that bears off the most checkers
                int mostBorneOff = 0;
                int bestOffset = -1;
                int offset = 2;

                for (int line = 0; line < lineCount; ++line) {
                    int borneOff = 0;

                    for (int move = 0; move < storedLines[offset]; ++move) {
                        if (storedLines[offset + 1 + (move << 1) + 1] == 0) {
                            ++borneOff;
                        }
                    }

                    // Strictly greater, so the first line with the most bear-offs wins; if no line
                    // bears off, bestOffset stays -1 and the net ranking below runs instead.
                    if (borneOff > mostBorneOff) {
                        mostBorneOff = borneOff;
                        bestOffset = offset;
                    }

                    offset += 9;
                }

                if (bestOffset >= 0) {
                    // The chosen line fills all seven ranks.
                    for (int i = 0; i < 7; ++i) {
                        System.arraycopy(storedLines, bestOffset, topBest[i], 0, 9);
                    }

                    return;
                }
            }

            // cubeFlag flips on every call that reaches the net ranking; computeScore reads it.
            cubeFlag = !cubeFlag;
            int offset = 2;

            for (int line = 0; line < lineCount; ++line) {
                if (line == 7) {
                    startTime = System.currentTimeMillis();
                }

                if (line > 7 && System.currentTimeMillis() - startTime >= 8000L) {
                    break;
                }

                // The line is played on a copy of board and the result mirrored, so the net sees
                // it from the other side.
                copyBoard(null, scratchBoard, false);
                applyLine(storedLines, offset, scratchBoard);
                copyBoard(scratchBoard, mirroredBoard, true);
                computeHidden(mirroredBoard);
                // turn the outputs back to the moving side's view
                netOutputs[0] = 4194304L - netOutputs[0];
                long swap = netOutputs[1];
                netOutputs[1] = netOutputs[3];
                netOutputs[3] = swap;
                swap = netOutputs[2];
                netOutputs[2] = netOutputs[4];
                netOutputs[4] = swap;
                long score = computeScore();

                // Sorted insertion into the top seven: the first rank that is empty or has a score
                // not above the new one takes it, lower ranks shift down and rank 6 drops off.
                // Ties go ahead of older lines, e.g. ranks 5 and 3 with a new 3 become 5, new 3,
                // old 3.
                for (int rank = 0; rank < 7; ++rank) {
                    if (bestOffsets[rank] < 0 || score >= bestScores[rank]) {
                        for (int i = 6; i > rank; --i) {
                            bestOffsets[i] = bestOffsets[i - 1];
                            bestScores[i] = bestScores[i - 1];
                        }

                        bestOffsets[rank] = offset;
                        bestScores[rank] = score;
                        break;
                    }
                }

                BackgammonCanvas.throttleFrame();
                offset += 9;
            }
        }

        // Ranks still at -1 keep their cleared line, so a caller finds count 0 there.
        for (int i = 0; i < 7 && bestOffsets[i] >= 0; ++i) {
            System.arraycopy(storedLines, bestOffsets[i], topBest[i], 0, 9);
        }
    }

    /**
     * Builds a mask of points with two or more checkers among the length points ending at
     * counts[23], with the first of them in bit 0. Only the first 12 are used when length exceeds
     * 12. It returns the escapeRolls roll count, taken from the second table when beyond is set.
     */
    private static byte escapeCount(byte[] counts, int length, boolean beyond) {
        short mask = 0;

        for (byte i = 0; i < 12 && i < length; ++i) {
            // Example: length 3 reads counts[21], counts[22] and counts[23] into bits 0, 1 and 2.
            if (counts[24 - length + i] > 1) {
                mask |= 1 << i;
            }
        }

        if (beyond) {
            mask = (short) (mask + 4096);
        }

        return escapeRolls[mask];
    }

    /**
     * Writes 25 inputs at base for the side in counts, with other as the opponent; each array is
     * in its own side's view, so other's index i faces counts' index 23 - i, and 24 is each bar.
     * Every input is 2^22 fixed point, most divided by a fixed range.
     */
    private static void computeInputs(byte[] counts, byte[] other, int base) {
        int borneOff = 15;

        for (byte i = 0; i < 25; ++i) {
            borneOff -= counts[i];
        }

        // Borne-off checkers fill three bands of five. Example: 7 off gives 1.0, 0.4, 0 and 12 off
        // gives 1.0, 1.0, 0.4.
        if (borneOff > 10) {
            netInputs[base + 0] = 4194304L;
            netInputs[base + 1] = 4194304L;
            netInputs[base + 2] = ((long) (borneOff - 10) << 22) / 5L;
        } else if (borneOff > 5) {
            netInputs[base + 0] = 4194304L;
            netInputs[base + 1] = ((long) (borneOff - 5) << 22) / 5L;
            netInputs[base + 2] = 0L;
        } else {
            netInputs[base + 0] = ((long) borneOff << 22) / 5L;
            netInputs[base + 1] = 0L;
            netInputs[base + 2] = 0L;
        }

        int last;
        for (last = 24; last >= 0 && other[last] <= 0; --last) {
        }

        // contact is the counts index facing other's rearmost checker: -1 when other has a bar
        // checker, 24 when other is empty.
        int contact = 23 - last;
        int pips = 0;

        int index;
        // Pips count only past contact and are measured from it, so a checker at contact + 1
        // counts 2.
        for (index = contact + 1; index < 25; ++index) {
            if (counts[index] > 0) {
                pips += (index + 1 - contact) * counts[index];
            }
        }

        netInputs[base + 3] = ((long) pips << 22) / 167L;
        int behind = 0;

        // Checkers below contact count index + 1 each.
        for (index = 0; index < contact; ++index) {
            if (counts[index] > 0) {
                behind += (index + 1) * counts[index];
            }
        }

        netInputs[base + 23] = ((long) behind << 22) / 100L;
        // Bar checkers count 24 each; on 12..23 above contact, a lone checker counts in full and
        // points with three or more count their excess over two; from where that scan stops down
        // to 6, every checker counts. Each counted checker also joins spare.
        int wastage = 24 * counts[24];
        int spare = counts[24];

        for (index = 23; index >= 12 && index > contact; --index) {
            if (counts[index] > 0 && counts[index] != 2) {
                int extra = counts[index] > 2 ? counts[index] - 2 : 1;
                spare += extra;
                wastage += index * extra;
            }
        }

        while (index >= 6) {
            if (counts[index] > 0) {
                byte count = counts[index];
                spare += count;
                wastage += index * count;
            }

            --index;
        }

        // On home points 0..5 the excess over two adds, and a shortfall is filled from spare when
        // spare covers all of it, taking index * missing back off. Example: an empty point 3 with
        // spare 2 subtracts 6.
        for (int i = 5; i >= 0; --i) {
            if (counts[i] > 2) {
                wastage += i * (counts[i] - 2);
                spare += counts[i] - 2;
            } else if (counts[i] < 2) {
                int missing = 2 - counts[i];
                if (spare >= missing) {
                    wastage -= i * missing;
                    spare -= missing;
                }
            }
        }

        if (wastage < 0) {
            wastage = 0;
        }

        netInputs[base + 19] = ((long) wastage << 22) / 100L;

        int back;
        for (back = 24; back >= 0 && counts[back] <= 0; --back) {
        }

        // back is the highest occupied index, bar included; with no checkers it is -1 and the
        // input is negative.
        netInputs[base + 4] = ((long) back << 22) / 24L;

        int anchor;
        // anchor is the highest index at or below back with two or more checkers, starting at 23
        // when back is the bar; -1 when there is none.
        for (anchor = back == 24 ? 23 : back; anchor >= 0 && counts[anchor] < 2; --anchor) {
        }

        netInputs[base + 5] = ((long) anchor << 22) / 24L;
        int anchorDepth = 0;

        // anchorDepth is 24 - i for the first such point from 18 up to anchor, giving 1..6, else
        // for the highest such point on 12..17, giving 7..12; with none the input is 2.0.
        for (int i = 18; i <= anchor; ++i) {
            if (counts[i] >= 2) {
                anchorDepth = 24 - i;
                break;
            }
        }

        if (anchorDepth == 0) {
            for (int i = 17; i >= 12; --i) {
                if (counts[i] >= 2) {
                    anchorDepth = 24 - i;
                    break;
                }
            }
        }

        netInputs[base + 6] = anchorDepth == 0 ? 8388608L : ((long) anchorDepth << 22) / 6L;
        int homeOccupied = 0;

        for (index = 0; index < 6; ++index) {
            if (counts[index] > 0) {
                ++homeOccupied;
            }
        }

        for (index = 0; index < 39; ++index) {
            hitMasks[index] = 0;
        }

        // Each lone opposing checker is tried against every own point target that reaches it,
        // using the combinations in row target - 24 + index; home points below 6 holding exactly
        // two are skipped. The scan starts at 23 only when more than two of points 0..5 are
        // occupied.
        for (index = homeOccupied > 2 ? 23 : 21; index >= 0; --index) {
            if (other[index] == 1) {
                for (int target = 24 - index; target < 25; ++target) {
                    if (counts[target] > 0 && (target >= 6 || counts[target] != 2)) {
                        // A combination hits unless blocked: with allMustBeOpen set and more than
                        // one die, any listed intermediate point holding two or more opposing
                        // checkers blocks it; without allMustBeOpen, the first two intermediate
                        // points must both be held. A hit sets bit target in that combination's
                        // mask.
                        for (int slot = 0; slot < 5 && distanceCombinations[target - 24 + index][slot] != -1; ++slot) {
                            byte combination = distanceCombinations[target - 24 + index][slot];
                            boolean flag = true;
                            if (allMustBeOpen[combination] > 0) {
                                if (diceUsed[combination] > 1) {
                                    for (int k = 0; k < 3 && intermediatePoints[combination][k] > 0; ++k) {
                                        if (other[index - intermediatePoints[combination][k]] > 1) {
                                            flag = false;
                                        }
                                    }
                                }
                            } else if (other[index - intermediatePoints[combination][0]] > 1 && other[index - intermediatePoints[combination][1]] > 1) {
                                flag = false;
                            }

                            if (flag) {
                                hitMasks[distanceCombinations[target - 24 + index][slot]] |= 1 << target;
                            }
                        }
                    }
                }
            }
        }

        for (index = 0; index < 21; ++index) {
            rollReach[index] = 0;
            rollHits[index] = 0;
        }

        // No own checker on the bar: a single-die combination counts its highest hitting point,
        // counted again for the same point only with more than one checker there, plus a second
        // hit when the row has a fourth entry and the mask another point. A multi-die combination
        // counts at least one hit, one more when an intermediate landing holds a lone opposing
        // checker. reach keeps the highest point - combinationPips + 1.
        if (counts[24] == 0) {
            for (index = 0; index < 21; ++index) {
                int prevPoint = -1;

                for (int slot = 0; slot < 4; ++slot) {
                    byte combination = rollCombinations[index][slot];
                    if (combination < 0) {
                        break;
                    }

                    if (hitMasks[combination] != 0) {
                        if (diceUsed[combination] == 1) {
                            for (int point = 23; point > 0; --point) {
                                if ((hitMasks[combination] & (1 << point)) > 0) {
                                    if (prevPoint != point || counts[point] > 1) {
                                        ++rollHits[index];
                                    }

                                    prevPoint = point;
                                    if (point - combinationPips[combination] + 1 > rollReach[index]) {
                                        rollReach[index] = point - combinationPips[combination] + 1;
                                    }

                                    if (rollCombinations[index][3] >= 0 && (hitMasks[combination] & ~(1 << point)) > 0) {
                                        ++rollHits[index];
                                    }
                                    break;
                                }
                            }
                        } else {
                            if (rollHits[index] == 0) {
                                rollHits[index] = 1;
                            }

                            int highest;
                            for (highest = 23; highest >= 0 && (hitMasks[combination] & (1 << highest)) <= 0; --highest) {
                            }

                            if (highest - combinationPips[combination] + 1 > rollReach[index]) {
                                rollReach[index] = highest - combinationPips[combination] + 1;
                            }

                            for (int k = 0; k < 3 && intermediatePoints[combination][k] > 0; ++k) {
                                if (other[23 - highest + intermediatePoints[combination][k]] == 1) {
                                    ++rollHits[index];
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (counts[24] == 1) {
            // One own checker on the bar: single-die hits from point 24 always count; a hit from
            // another point needs no earlier entry and the other slot's entry point open, and then
            // sets entered. Multi-die combinations count only when they hit from 24.
            for (index = 0; index < 21; ++index) {
                int entered = 0;

                for (int slot = 0; slot < 4; ++slot) {
                    byte combination = rollCombinations[index][slot];
                    if (combination < 0) {
                        break;
                    }

                    if (hitMasks[combination] != 0) {
                        if (diceUsed[combination] == 1) {
                            for (int point = 24; point > 0; --point) {
                                if ((hitMasks[combination] & (1 << point)) > 0) {
                                    if (entered != 0 && point != 24) {
                                        break;
                                    }

                                    if (point != 24) {
                                        if (other[combinationPips[rollCombinations[index][1 - slot]] - 1] > 1) {
                                            break;
                                        }

                                        entered = 1;
                                    }

                                    ++rollHits[index];
                                    if (point - combinationPips[combination] + 1 > rollReach[index]) {
                                        rollReach[index] = point - combinationPips[combination] + 1;
                                    }
                                }
                            }
                        } else if ((hitMasks[combination] & (1 << 24)) != 0) {
                            if (rollHits[index] == 0) {
                                rollHits[index] = 1;
                            }

                            if (25 - combinationPips[combination] > rollReach[index]) {
                                rollReach[index] = 25 - combinationPips[combination];
                            }

                            for (int k = 0; k < 3 && intermediatePoints[combination][k] > 0; ++k) {
                                if (other[intermediatePoints[combination][k] + 1] == 1) {
                                    ++rollHits[index];
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Two or more on the bar: only the first two slots and only single-die hits from 24
            // count.
            for (index = 0; index < 21; ++index) {
                for (int slot = 0; slot < 2; ++slot) {
                    byte combination = rollCombinations[index][slot];
                    if ((hitMasks[combination] & 1 << 24) != 0) {
                        if (diceUsed[combination] == 1) {
                            ++rollHits[index];
                            if (25 - combinationPips[combination] > rollReach[index]) {
                                rollReach[index] = 25 - combinationPips[combination];
                            }
                        }
                    }
                }
            }
        }

        int reach = 0;
        int covered = 0;
        int doubled = 0;

        // Rows with a positive fourth entry weigh 1, others 2; covered sums the weights of rows
        // with any hit, doubled those with two or more.
        for (int i = 0; i < 21; ++i) {
            int factor = rollCombinations[i][3] > 0 ? 1 : 2;
            int hits = rollHits[i];
            reach += rollReach[i] * factor;
            if (hits > 0) {
                covered += factor;
                if (hits > 1) {
                    doubled += factor;
                }
            }
        }

        netInputs[base + 7] = ((long) reach << 22) / 432L;
        netInputs[base + 8] = ((long) covered << 22) / 36L;
        netInputs[base + 9] = ((long) doubled << 22) / 36L;
        // Length 23 - contact, e.g. contact 11 reads counts[12..23]; input 24 reads the beyond
        // table for the same points.
        netInputs[base + 10] = ((long) escapeCount(counts, 23 - contact, false) << 22) / 36L;
        netInputs[base + 24] = ((long) escapeCount(counts, 23 - contact, true) << 22) / 36L;
        byte fewest = 36;
        int start;
        // netInputs[base + 13] is always the minimum over lengths 15..23. The first loop also
        // includes length 24 when contact is -1, which is why start and fewest are reset below.
        for (start = 15; start < 24 - contact; ++start) {
            byte rolls = escapeCount(counts, start, false);
            if (rolls < fewest) {
                fewest = rolls;
            }
        }

        // Input 11 covers only lengths 15 up to 23 - contact; with contact 9 or more the loop is
        // empty, fewest stays 36 and the input is 0. Input 12 is its square.
        netInputs[base + 11] = ((long) (36 - fewest) << 22) / 36L;
        netInputs[base + 12] = netInputs[base + 11] * netInputs[base + 11] >> 22;
        if (contact < 0) {
            start = 15;
            fewest = 36;
        }

        for (; start < 24; ++start) {
            byte rolls = escapeCount(counts, start, false);
            if (rolls < fewest) {
                fewest = rolls;
            }
        }

        netInputs[base + 13] = 4194304L * (36 - fewest) / 36L;
        netInputs[base + 14] = netInputs[base + 13] * netInputs[base + 13] >> 22;
        int blocked = 0;

        for (int i = 6; i < 25; ++i) {
            if (counts[i] > 0) {
                // Each own checker from 6 up is weighted by i - 5 and by other's escape count over
                // i points.
                blocked += (i - 5) * counts[i] * escapeCount(other, i, false);
            }
        }

        netInputs[base + 15] = 4194304L * blocked / 3600L;
        int checkers = 0;
        int centre = 0;

        for (int i = 0; i < 25; ++i) {
            byte count = counts[i];
            if (count > 0) {
                checkers += count;
                centre += i * count;
            }
        }

        if (checkers > 0) {
            // centre is the mean index rounded up, and spread the mean squared distance, rounded
            // up, of checkers above it. Example: two on 3 and one on 9 give centre 5 and spread
            // 16, so the input is 16 / 400.
            centre = (centre + checkers - 1) / checkers;
        }

        int spreadCount = 0;
        int spread = 0;

        for (int i = centre + 1; i < 25; ++i) {
            byte count = counts[i];
            if (count > 0) {
                spreadCount += count;
                spread += count * (i - centre) * (i - centre);
            }
        }

        if (spreadCount > 0) {
            spread = (spread + spreadCount - 1) / spreadCount;
        }

        netInputs[base + 16] = 4194304L * spread / 400L;
        // With own checkers on the bar, each of other's points 0..5 holding two or more adds 4 *
        // (index + 1), and 2 * (index + j + 2) for each later held point j; with more than one on
        // the bar, open points also pair with held ones. Example: one on the bar and other holding
        // only 0 and 1 give 4 + 6 + 8 = 18, so 18 / 294.
        if (counts[24] > 0) {
            int risk = 0;
            int many = counts[24] > 1 ? 1 : 0;

            for (index = 0; index < 6; ++index) {
                if (other[index] > 1) {
                    risk += 4 * (index + 1);

                    for (int j = index + 1; j < 6; ++j) {
                        if (other[j] > 1) {
                            risk += 2 * (index + j + 2);
                        } else if (many != 0) {
                            risk += 2 * (index + 1);
                        }
                    }
                } else if (many != 0) {
                    for (int j = index + 1; j < 6; ++j) {
                        if (other[j] > 1) {
                            risk += 2 * (j + 1);
                        }
                    }
                }
            }

            netInputs[base + 17] = 4194304L * risk / 294L;
        } else {
            netInputs[base + 17] = 0L;
        }

        int closed = 0;

        for (int i = 0; i < 6; ++i) {
            closed += other[i] > 1 ? 1 : 0;
        }

        // closed 6 gives 1.0, 3 gives 27 / 36 and 0 gives 0.
        netInputs[base + 18] = 4194304L * (36 - (closed - 6) * (closed - 6)) / 36L;
        int firstPoint = -1;
        int spacing = 0;
        int weight = 0;

        // firstPoint is set once, to the highest point with two or more checkers, and each lower
        // such point down to 1 is scored by its gap from it: 11 up to 6, 13 - gap for 7..11, 0
        // beyond, weighted by firstPoint's count. Example: 3 on 20 and 2 on 12 give gap 8, value
        // 5, spacing 15 and weight 3, so the input is 1.0 - 15 / 33.
        for (int i = 23; i > 0; --i) {
            if (counts[i] >= 2) {
                if (firstPoint == -1) {
                    firstPoint = i;
                } else {
                    int gap = firstPoint - i;
                    int value = 0;
                    if (gap <= 6) {
                        value = 11;
                    } else if (gap <= 11) {
                        value = 13 - gap;
                    }

                    spacing += value * counts[firstPoint];
                    weight += counts[firstPoint];
                }
            }
        }

        // With fewer than two such points weight is 0 and the input is 0.
        if (weight > 0) {
            netInputs[base + 20] = 4194304L - 4194304L * spacing / (weight * 11);
        } else {
            netInputs[base + 20] = 0L;
        }

        int homePoints = 0;

        // Points 18..23 with two or more checkers are counted, and checkers on 18..24, bar
        // included, summed. Two or more points give (checkers - 3) / 4 in input 21, exactly one
        // gives checkers / 8 in input 22; e.g. two points and 6 checkers give 0.75.
        for (int i = 18; i < 24; ++i) {
            if (counts[i] > 1) {
                ++homePoints;
            }
        }

        netInputs[base + 21] = 0L;
        netInputs[base + 22] = 0L;
        if (homePoints >= 1) {
            int homeCheckers = 0;

            for (int i = 18; i < 25; ++i) {
                homeCheckers += counts[i];
            }

            if (homePoints > 1) {
                netInputs[base + 21] = 4194304L * (homeCheckers - 3) >> 2;
            } else if (homePoints == 1) {
                netInputs[base + 22] = 4194304L * homeCheckers >> 3;
            }

        }
    }
}
