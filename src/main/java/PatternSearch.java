/*
 * Searches the move lines for one dice roll on a 24-point backgammon board and ranks them with a
 * small neural network read from a packed resource. load must run first: it decodes the resource
 * "/e" bit by bit into the pattern tables, weightTable, the network biases and weights, and the
 * escapeRolls table. loadBoard then copies a position into the shared static board and boardCopy.
 * search collects the longest lines through searchLine, expandMoves and generateMoves, plays each
 * on a scratch board, mirrors it, runs computeFeatures (with fillFeatures) and turns the outputs
 * into a score with computeValue. The five best lines end up in the public bestLines, while
 * evaluate computes a separate heuristic score over the same board.
 */
import java.io.InputStream;
import java.util.Arrays;

public final class PatternSearch
{
    /**
     * Rows and columns of 10-bit entries read by load; tableValue indexes it from 1, so row r and
     * column c land on weightTable[r-1][c-1].
     */
    private static int[][] weightTable;
    /**
     * Working position: slots 1 to 24 are points and 0 and 25 the bars, positive counts belong to
     * one side and negative counts to the other, and slot 26 holds the side to move as +1 or -1.
     * Side +1 moves toward slot 1 and enters from 25; side -1 moves toward slot 24 and enters from
     * 0.
     */
    private static byte[] board = new byte[27];
    private static byte[] boardCopy = new byte[27];
    /**
     * Move line being built: byte 0 is the number of moves and each move follows as a (start,
     * destination) pair, so nine bytes hold up to four moves; a destination of 0 means the man is
     * borne off.
     */
    private static byte[] scratchLine = new byte[9];

    //result
    private static int recordCount = 0;
    /**
     * records[0] holds the move count of the longest lines kept so far, and records[1] is set once
     * a single-move line using more than the smaller die is kept; from offset 2 follow up to 512
     * lines of nine bytes each, and 2 + 512 * 9 = 4610.
     */
    private static byte[] records = new byte[4610];

    /**
     * Network sizes as read from the resource: inputCount features feed hiddenCount units, which
     * feed outputCount outputs.
     */
    private static short inputCount;
    private static short hiddenCount;
    private static short outputCount;
    /**
     * Biases are stored as integers and shifted left by 16 when a layer sum is seeded.
     */
    private static short[] hiddenBias;
    private static short[] outputBias;
    private static int weightFractionBits = 0;
    private static short[] inputWeights = null;
    private static short[] outputWeights;
    private static int blockLen;
    private static int total;
    private static int dataLength;
    /**
     * Packed resource bytes; the 16 bytes past dataLength give readBits, whose refill loop loads
     * whole bytes ahead of need, room to run past the last stored byte.
     */
    private static byte[] data;
    private static int dataPos;
    private static int bitsUsed;
    /**
     * bitBuffer holds up to 64 bits with the oldest at the top; bitsUsed counts how many of its
     * top bits are already consumed.
     */
    private static long bitBuffer;
    /**
     * Widths for readValue, set by setBitWidths: valueBits for an escaped value and lowBits for
     * the bits appended below each value; lastValue is the base of the previous value and the
     * reference for the next delta.
     */
    private static int valueBits;
    private static int lowBits;
    private static int lastValue;
    /**
     * 100 entries used by the squash in computeFeatures, one per whole part of a 22-bit magnitude;
     * squashLimit and saturatedValue give the results for magnitudes whose whole part is 100 or
     * more.
     */
    private static long[] squashTable = new long[100];
    private static long squashLimit = 0;
    private static long saturatedValue = 0;

    /**
     * Tables read by load and used by fillFeatures. distanceCombinations lists, per distance minus
     * one, up to five combination indices ended by -1; rollCombinations lists, for each of 21
     * rolls, up to four combination indices ended by a negative entry. The 39-entry arrays hold
     * per-combination data: intermediate points to check, the allMustBeOpen switch, the number of
     * dice used, and the combinationPips value subtracted from a point to get its reach.
     */
    private static byte[][] distanceCombinations = new byte[24][5];
    private static byte[][] rollCombinations = new byte[21][4];
    private static byte[][] intermediatePoints = new byte[39][3];
    private static byte[] allMustBeOpen = new byte[39];
    private static byte[] diceUsed = new byte[39];
    private static byte[] combinationPips = new byte[39];

    /**
     * Hidden and output activations in 22-bit fixed point, allocated by load once the sizes are
     * known.
     */
    private static long[] hidden;
    private static long[] output;

    /**
     * Per-side man counts from computeFeatures, each seen from its own side: index 0 is the last
     * point of that side's path and index 24 its bar.
     */
    private static byte[] positiveCounts = new byte[25];
    private static byte[] negativeCounts = new byte[25];
    /**
     * Network inputs: 100 per side for the point counts (four per slot over 25 slots), then 25
     * computed by fillFeatures for each side at offsets 200 and 225.
     */
    private static long[] features = new long[225 + 25];

    /**
     * Both start at 9; computeValue feeds them to pairValue and squareValue and treats a value of
     * 1 as a special case.
     */
    private static byte playerAway = 9;
    private static byte opponentAway = 9;
    private static byte cubeValue = 0x1;
    private static boolean cubeFlag = false;

    /**
     * Result of search: up to five move lines in the nine-byte format of scratchLine, best first;
     * rows past the lines found stay zeroed.
     */
    public static byte[][] bestLines = new byte[5][9];
    /**
     * Score and record offset of each rank; an offset of -1 marks an empty rank.
     */
    private static long[] bestScores = new long[5];
    private static int[] bestOffsets = new int[5];

    /**
     * Position after a candidate line is played, and the same position seen from the other side,
     * which is what computeFeatures receives.
     */
    private static byte[] scratchBoard = new byte[27];
    private static byte[] mirroredBoard = new byte[27];

    /**
     * Counts out of 36 rolls built by load: the first 4096 entries are indexed by a 12-bit mask of
     * blocked points, the next 4096 by the same mask for the variant that only counts landings
     * past the lowest blocked bit.
     */
    private static byte[] escapeRolls = new byte[8192];
    /**
     * Working arrays of fillFeatures: hitMasks holds, per combination, one bit per own point from
     * which it hits; rollReach and rollHits collect per-roll results.
     */
    private static int[] hitMasks = new int[39];
    private static int[] rollReach = new int[21];
    private static int[] rollHits = new int[21];

    /**
     * Copies src into board either with signs negated in the same point order or in reversed point
     * order, so the side to move always ends up in one layout; src slots 0 to 23 are points, and
     * 24 and 26 feed the two bar slots. The side to move is set to -1 in both cases, and cubeFlag
     * takes ownerFlag, inverted when negating.
     */
    public static void loadBoard(byte shift, boolean ownerFlag, byte[] src, boolean negate)
    {
        // cubeValue is 2^shift; a shift of 0 gives cubeValue 1, which is the case computeValue
        // treats specially.
        cubeValue = (byte) (1 << shift);
        // Negating keeps point order: src[i] goes to board[1 + i], and src[26] and src[24] become
        // slots 0 and 25. Without negation the order is reversed, src[23] landing on board[1].
        if (negate)
        {
            cubeFlag = !ownerFlag;

            for (int i = 0; i < 24; i++)
            {
                board[1 + i] = (byte) -src[i];
            }
            board[0] = (byte) -src[26];
            board[25] = (byte) -src[24];
        } else
        {
            cubeFlag = ownerFlag;

            for (int i = 0; i < 24; i++)
                board[1 + i] = src[23 - i];
            board[25] = src[26];
            board[0] = src[24];
        }
        board[26] = -1;
        // boardCopy keeps this starting position so recordLine can check bar entries against it
        // after board has been changed.
        System.arraycopy(board, 0, boardCopy, 0, 27);
    }

    /**
     * Returns a heuristic score from the shared board, positive when scoreNeg exceeds scorePos.
     * Each man is weighted by its distance and halved near the end of its path, runs of 4 to 6
     * slots earn bonuses, points near an occupied bar add 2 each, and offering chooses which side
     * gets a bonus that shrinks with the opponent's man count. Example: scoreNeg 400 and scorePos
     * 220 give (180 * 100) / 360 = 50.
     */
    public static int evaluate(boolean offering)
    {
        int scoreNeg = 0;
        int scorePos = 0;
        int runNeg = 0;
        int runPos = 0;
        int firstNeg = -1;
        int firstPos = -1;
        int cntPos = 0;
        int cntNeg = 0;
        // Weights start at 1 and rise by one per step, so a negative man on slot s is weighted 25
        // - s and a positive man on slot s is weighted s.
        int w_pos = 1;
        int w_neg = 1;

        // walks the board from both ends at once
        for (int forward = 24; forward >= 0; forward--)
        {
            final int neg = 25 - forward;
            if (board[forward] > 0 && firstPos == -1)
                firstPos = forward;
            if (board[neg] < 0 && firstNeg == -1)
                firstNeg = neg;
            if (board[forward] < 0)
            {
                cntNeg -= board[forward];
                // Negative men on slots 18 to 24 count half with integer division: two men on slot
                // 20 give 2 * 5 / 2 = 5.
                if (forward >= 18)
                    scoreNeg -= board[forward] * w_neg / 2;
                else
                    scoreNeg -= board[forward] * w_neg;
                // runNeg counts consecutive negative slots only after the first positive man has
                // been met.
                if (firstPos != -1)
                    runNeg++;
            } else
            {
                // A run ends at a slot without negative men; runs of exactly 4, 5 or 6 add 10, 15
                // or 30 to scorePos, and longer runs add nothing.
                if (runNeg == 4)
                {
                    scorePos += 10;
                } else if (runNeg == 5)
                {
                    scorePos += 15;
                } else if (runNeg == 6)
                {
                    scorePos += 30;
                }
                runNeg = 0;
            }
            if (board[neg] > 0)
            {
                cntPos += board[neg];
                if (neg <= 6)
                    scorePos += board[neg] * w_pos / 2;
                else
                    scorePos += board[neg] * w_pos;
                // runPos counts consecutive positive slots only once a negative man has been
                // seen.
                if (firstNeg != -1)
                    runPos++;
            } else
            {
                // The same bonus table applies to runs of positive slots, added to scoreNeg.
                if (runPos == 4)
                {
                    scoreNeg += 10;
                } else if (runPos == 5)
                {
                    scoreNeg += 15;
                } else if (runPos == 6)
                {
                    scoreNeg += 30;
                }
                runPos = 0;
            }

            w_pos++;
            w_neg++;
        }

        // While slot 25 is occupied, each point 1 to 6 holding two or more positive men adds 2; an
        // occupied slot 0 does the same for negative points 24 down to 18.
        if (board[25] != 0)
        {
            for (int i = 1; i <= 6; i++)
            {
                if (board[i] > 1)
                {
                    scorePos += 2;
                }
            }
        }
        if (board[0] != 0)
        {
            for (int i = 24; i >= 18; i--)
            {
                if (board[i] < -1)
                {
                    scoreNeg += 2;
                }
            }
        }

        // The bonus shrinks with the other side's man count: cntNeg 7 gives an offering bonus of
        // 32 / 8 = 4, and cntPos 15 gives the other bonus 16 / 16 = 1.
        if (offering)
            scorePos += 0x20 / (cntNeg + 1);
        else
            scoreNeg += 0x10 / (cntPos + 1);
        // The difference is scaled by 100/360, and integer division truncates toward zero.
        return (scoreNeg - scorePos) * 100 / (0x4 * 90);
    }

    /**
     * Returns a 22-bit fixed-point value for n: fixed constants for n up to 2 and for 4 and 6, and
     * a doubled weightTable entry otherwise; every n at or below 0 gives 1.0.
     */
    private static long edgeValue(int n)
    {
        if (n <= 0)
            return 0x400000L;
        if (n == 1)
            return 0x200000L;
        if (n == 2)
            return 1881565L;
        if (n == 4)
            return -1212993L;
        if (n == 6)
            return -3319395L;
        // Other n read column 1 of weightTable at an even row, n+1 for odd n and n+2 for even n,
        // doubled. With n = 3 this reads row 5, that is weightTable[4][0].
        return tableValue(n + (((n & 1) == 1) ? 0x2 : 0x1), 0x1) << 1;
    }

    /**
     * Reads weightTable 1-based as a 22-bit fraction; a row at or below 0 gives 1.0 and a column
     * at or below 0 gives 0, which pairValue turns into +1.0 and -1.0.
     */
    private static long tableValue(int r, int c)
    {
        if (r <= 0)
            return 0x400000L;
        if (c <= 0)
            return 0L;
        // A 10-bit weightTable entry shifted by 12 becomes a 22-bit fraction: 1023 becomes just
        // under 1.0.
        return weightTable[r - 1][c - 1] << 12;
    }

    /**
     * Turns the five network outputs into one score in 22-bit fixed point. fillBounds builds two
     * (x, y) points from the table values, the conditional outputs then move their y values, and
     * output[0] is interpolated between them into v1 and, when both distances exceed 1, a second
     * estimate v2.
     */
    private static long computeValue()
    {
        // output[0] is a probability p in 22-bit fixed point, and l2 is its complement 1.0 - p.
        long l0 = output[0];
        long l1 = output[1];
        long l2 = 0x400000L - l0;
        long l3 = output[3];

        // Scale each conditional output by its parent: divided by it, in 22-bit fixed point.
        l1 = (l0 > 0) ? (l1 << 22) / l0 : 0L;
        // Example: output[0] = 0x200000 (0.5) and output[1] = 0x100000 give l1 = (0x100000 << 22)
        // / 0x200000 = 0x200000, that is 0.5; a parent of 0 yields 0 without dividing.
        l3 = (l2 > 0) ? (l3 << 22) / l2 : 0L;

        // bounds holds two points, (bounds[0], bounds[1]) and (bounds[2], bounds[3]): x values are
        // probabilities and y values come from pairValue or squareValue, all with 22 fraction
        // bits.
        long[] bounds = new long[4];

        // The bounds are built directly when the cube is centred or cubeFlag is set; otherwise the
        // sides and inputs are swapped and the result is mirrored back.
        if ((cubeValue == 1) || cubeFlag)
        {
            fillBounds(bounds, null, playerAway, opponentAway, cubeValue, l1, l3);
        } else
        {
            fillBounds(bounds, null, opponentAway, playerAway, cubeValue, l3, l1);
            flipBounds(bounds);
        }

        // sc is the step for the lookups below: 2 when cubeValue is 1 and either distance is 1,
        // otherwise cubeValue.
        short sc = ((cubeValue == 1) && ((playerAway == 1) || (opponentAway == 1))) ? 2 : cubeValue;

        long l4 = output[2];
        long l5 = output[4];
        // scaled by the unshifted output[1] and output[3]
        l4 = (output[1] > 0) ? (l4 << 22) / output[1] : 0L;
        l5 = (output[3] > 0) ? (l5 << 22) / output[3] : 0L;

        // v1 is the change in table value between three and two steps of sc down from playerAway,
        // from pairValue when opponentAway is above 1 and squareValue otherwise; the upper y value
        // grows by l4 * l1 * v1 and is clamped at 1.0.
        long v1 = (opponentAway > 1) ? (pairValue(playerAway - 3 * sc, opponentAway) - pairValue(playerAway - 2 * sc, opponentAway))
                : (squareValue(playerAway - 3 * sc) - squareValue(playerAway - 2 * sc));
        bounds[3] += ((l4 * l1) >> 22) * v1 >> 22;
        if (bounds[3] > 0x400000L)
            bounds[3] = 0x400000L;
        // The same step for opponentAway, moving the lower y value and clamping it at -1.0.
        v1 = (playerAway > 1) ? (pairValue(playerAway, opponentAway - 3 * sc) - pairValue(playerAway, opponentAway - 2 * sc))
                : -(squareValue(opponentAway - 3 * sc) - squareValue(opponentAway - 2 * sc));
        bounds[1] += ((l5 * l3) >> 22) * v1 >> 22;
        if (bounds[1] < -0x400000L)
            bounds[1] = -0x400000L;

        long v2 = 0L;
        long[] saved = new long[4];
        // saved holds the bounds before that move; the cubeValue 1 path interpolates on both
        // versions and averages them.
        System.arraycopy(bounds, 0, saved, 0, 4);

        // When output[0] lies outside the bounds, the bound it passed becomes the near end, and
        // the far end moves to x = 1.0 or x = 0 with a y value from blendMin or blendMax, so
        // interpolateInverse works between the old bound and the edge.
        if (l0 > bounds[2])
        {
            bounds[0] = bounds[2];
            bounds[1] = bounds[3];
            bounds[2] = 0x400000L;
            bounds[3] = blendMin(l1, l4, playerAway, opponentAway, sc);
        } else if (l0 < bounds[0])
        {
            bounds[2] = bounds[0];
            bounds[3] = bounds[1];
            bounds[0] = 0L;
            bounds[1] = blendMax(l3, l5, playerAway, opponentAway, sc);
        }

        v1 = interpolateInverse(bounds, l0);
        // With both distances above 1, v2 is built with one end pinned to an edge; otherwise v2
        // equals v1.
        if (playerAway != 1 && opponentAway != 1)
        {
            long l6 = (bounds[2] == 0x400000L) ? bounds[3] : blendMin(l1, l4, playerAway, opponentAway, cubeValue);
            long l7 = (bounds[0] == 0L) ? bounds[1] : blendMax(l3, l5, playerAway, opponentAway, cubeValue);

            // With cubeValue 1, both ends are tried on the saved bounds and the results are
            // averaged with v1 or with each other; with a larger cubeValue, cubeFlag picks which
            // end moves to the edge.
            if (cubeValue == 1)
            {
                if (l0 > saved[2])
                {
                    saved[2] = 0x400000L;
                    saved[3] = l6;
                    v2 = (interpolateInverse(saved, l0) + v1) >> 1;
                } else if (l0 < saved[0])
                {
                    saved[0] = 0L;
                    saved[1] = l7;
                    v2 = (interpolateInverse(saved, l0) + v1) >> 1;
                } else
                {
                    saved[0] = 0L;
                    saved[1] = l7;
                    v2 = interpolateInverse(saved, l0);
                    bounds[2] = 0x400000L;
                    bounds[3] = l6;
                    v2 += interpolateInverse(bounds, l0);
                    v2 >>= 1;
                }
            } else
            {
                if (cubeFlag)
                {
                    bounds[2] = 0x400000L;
                    bounds[3] = l6;
                } else
                {
                    bounds[0] = 0L;
                    bounds[1] = l7;
                }
                v2 = interpolateInverse(bounds, l0);
            }
        } else
        {
            v2 = v1;
        }

        // 3271557 + 922747 = 0x400000, so the result is a weighted average of v1 and v2 leaning
        // about 78 percent on v1.
        return (3271557 * v1 + 922747 * v2) >> 22;
    }

    /**
     * Recursively builds the bounds for distances limA and limB. factor doubles at each level, and
     * side alternates, until the distance being resolved is at or below factor, so the depth grows
     * with the logarithm of the distances. side true resolves the upper end and false the lower
     * end, and interpolateForward maps a table value back to its x on the deeper level's bounds.
     * When bounds2 is not null it receives the deeper level's bounds before they are overwritten.
     */
    private static void fillBoundsWithSide(long[] bounds, long[] bounds2, int limA, int limB, short factor, boolean side, long p1, long p2)
    {
        long l1, l2;

        // factor 1 resolves both ends: the side-true recursion gives the x for pairValue(limA,
        // limB - 1), the side-false recursion the x for pairValue(limA - 1, limB), and these two
        // points become the lower and upper ends.
        if (factor == 1)
        {
            fillBoundsWithSide(bounds, null, limA, limB, (short) (factor << 1), true, p1, p2);
            l2 = pairValue(limA, limB - factor);
            l1 = interpolateForward(bounds, l2);

            fillBoundsWithSide(bounds, null, limA, limB, (short) (factor << 1), false, p1, p2);
            long l4 = pairValue(limA - factor, limB);
            long l3 = interpolateForward(bounds, l4);

            if (bounds2 != null)
            {
                //noinspection SuspiciousSystemArraycopy
                System.arraycopy(bounds, 0, bounds2, 0, 4);
            }
            bounds[0] = l1;
            bounds[1] = l2;
            bounds[2] = l3;
            bounds[3] = l4;
        } else if (side)
        {
            // At the limit the upper end is pinned at (1.0, 1.0); bounds2, if given, also gets a
            // lower y value computed with a step of factor * 4.
            if (limA <= factor)
            {
                bounds[2] = 0x400000L;
                bounds[3] = 0x400000L;
                if (bounds2 != null)
                {
                    bounds2[2] = 0x400000L;
                    bounds2[3] = 0x400000L;
                    bounds2[0] = 0L;
                    bounds2[1] = interpolateRow(p2, limA, limB, (short) (factor << 2));
                }
            } else
            {
                fillBoundsWithSide(bounds, null, limA, limB, (short) (factor << 1), !side, p1, p2);

                // The y value one step down in limA is mapped back to its x on the deeper bounds
                // and becomes the new upper end.
                long tmp_l3 = pairValue(limA - factor, limB);
                long tmp_l1 = interpolateForward(bounds, tmp_l3);
                if (bounds2 != null)
                {
                    //noinspection SuspiciousSystemArraycopy
                    System.arraycopy(bounds, 0, bounds2, 0, 4);
                }
                bounds[3] = tmp_l3;
                bounds[2] = tmp_l1;
            }
            // On this side the lower end is always (0, interpolateRow(p2, ...)).
            bounds[1] = interpolateRow(p2, limA, limB, factor);
            bounds[0] = 0L;
        } else
        {
            // Mirror of the branch above for limB: the lower end is pinned or recomputed, and the
            // upper end becomes (1.0, interpolateCell(p1, ...)).
            if (limB <= factor)
            {
                bounds[0] = 0L;
                bounds[1] = -0x400000L;
                if (bounds2 != null)
                {
                    bounds2[0] = 0L;
                    bounds2[1] = -0x400000L;
                    bounds2[2] = 0x400000L;
                    bounds2[3] = interpolateCell(p1, limA, limB, (short) (factor << 2));
                }
            } else
            {
                fillBoundsWithSide(bounds, null, limA, limB, (short) (factor << 1), !side, p1, p2);

                long tmp_l4 = pairValue(limA, limB - factor);
                long tmp_l2 = interpolateForward(bounds, tmp_l4);
                if (bounds2 != null)
                {
                    //noinspection SuspiciousSystemArraycopy
                    System.arraycopy(bounds, 0, bounds2, 0, 4);
                }
                bounds[1] = tmp_l4;
                bounds[0] = tmp_l2;
            }
            bounds[2] = 0x400000L;
            bounds[3] = interpolateCell(p1, limA, limB, factor);
        }
    }

    /**
     * Chooses how to build the bounds: both distances above 1 go to fillBoundsWithSide, both equal
     * to 1 give the full span from (0, -1.0) to (1.0, 1.0), and when only one is 1 the other
     * distance's edge values come from interpolateEdge. bounds2, when given, receives a copy, in
     * places with a wider step.
     */
    private static void fillBounds(long[] bounds, long[] bounds2, int limA, int limB, short factor, long p1, long p2)
    {
        if (limA > 1 && limB > 1)
        {
            fillBoundsWithSide(bounds, bounds2, limA, limB, factor, true, p1, p2);
        } else if (limA == 1 && limB == 1)
        {
            bounds[2] = 0x400000L;
            bounds[3] = 0x400000L;
            bounds[0] = 0L;
            bounds[1] = -0x400000L;
            if (bounds2 != null)
            {
                //noinspection SuspiciousSystemArraycopy
                System.arraycopy(bounds, 0, bounds2, 0, 4);
            }
        } else if (factor == 1)
        {
            // lim1 is the distance that is not 1; when that is limB the bounds are built as if for
            // limA and flipped at the end, so one path serves both sides.
            int lim1 = (limA == 1) ? limB : limA;
            long tmp_p = (limA == 1) ? p2 : p1;

            bounds[0] = 0L;
            bounds[1] = -0x400000L;
            bounds[2] = 0x400000L;
            bounds[3] = interpolateEdge(tmp_p, lim1, (short) (factor << 1));

            // The y value one step down is mapped to its x on the span and becomes the new upper
            // end.
            long tmp_val = squareValue(lim1 - factor);
            long pos = interpolateForward(bounds, tmp_val);
            if (bounds2 != null)
            {
                //noinspection SuspiciousSystemArraycopy
                System.arraycopy(bounds, 0, bounds2, 0, 4);
            }
            bounds[2] = pos;
            bounds[3] = tmp_val;
            if (limA == 1)
            {
                flipBounds(bounds);
                if (bounds2 != null)
                {
                    flipBounds(bounds2);
                }
            }
        } else if (limB == 1)
        {
            bounds[0] = 0L;
            bounds[1] = -0x400000L;
            bounds[2] = 0x400000L;
            bounds[3] = interpolateEdge(p1, limA, (short) (factor << 1));
            if (bounds2 != null)
            {
                //noinspection SuspiciousSystemArraycopy
                System.arraycopy(bounds, 0, bounds2, 0, 4);
            }
        } else
        {
            bounds[2] = 0x400000L;
            bounds[3] = 0x400000L;
            bounds[0] = 0L;
            bounds[1] = -interpolateEdge(p2, limB, factor);
            if (bounds2 != null)
            {
                //noinspection SuspiciousSystemArraycopy
                System.arraycopy(bounds, 0, bounds2, 0, 4);

                bounds2[1] = -interpolateEdge(p2, limB, (short) (factor << 2));
            }
        }
    }

    /**
     * Maps the table fraction p to 2p - 1: 0x300000 (0.75) becomes (0x600000 - 0x400000) =
     * 0x200000 (0.5).
     */
    private static long pairValue(int r, int c)
    {
        return (tableValue(r, c) << 1) - 0x400000L;
    }

    private static long squareValue(int n)
    {
        // edgeValue returns 22-bit fixed point; like pairValue, this maps p to 2p-1.
        return (edgeValue(n) << 1) - 0x400000L;
    }

    /**
     * Blends squareValue one and two steps down as (1 - p1) * first + p1 * second in 22-bit fixed
     * point; p1 = 0 gives exactly squareValue(n - factor).
     */
    private static long interpolateEdge(long p1, int n, short factor)
    {
        return ((0x400000L - p1) * squareValue(n - factor) + p1 * squareValue(n - 2 * factor)) >> 22;
    }

    /**
     * Two-level blend on pairValue down the first distance: weight 1 - p2 on one step, and weight
     * p2 on a p1-blend of two and three steps.
     */
    private static long blendPair(long p2, long p1, byte w1, byte w2, short factor)
    {
        return ((0x400000L - p2) * pairValue(w1 - factor, w2) + p2 * (((0x400000L - p1) * pairValue(w1 - 2 * factor, w2) + p1 * pairValue(w1 - 3 * factor, w2)) >> 22)) >> 22;
    }

    /**
     * Like interpolateEdge, but on pairValue one and two steps down in i1 with i2 fixed.
     */
    private static long interpolateCell(long p1, int i1, int i2, short factor)
    {
        return ((0x400000L - p1) * pairValue(i1 - factor, i2) + p1 * pairValue(i1 - 2 * factor, i2)) >> 22;
    }

    /**
     * Value for the upper end when output[0] passes it: 1.0 when w1 is 1, squareValue blends when
     * w2 is 1, pairValue blends otherwise.
     */
    private static long blendMin(long p1, long p2, byte w1, byte w2, short factor)
    {
        if (w1 == 1)
        {
            return 0x400000L;
        } else if (w2 == 1)
        {
            return blendTriple(p1, p2, w1, factor);
        } else
        {
            return blendPair(p1, p2, w1, w2, factor);
        }
    }

    /**
     * Two-level blend of squareValue at one, two and three steps down from n, weighted as in
     * blendPair.
     */
    private static long blendTriple(long p1, long p2, int n, short factor)
    {
        return ((0x400000L - p1) * squareValue(n - factor) + p1 * (((0x400000L - p2) * squareValue(n - 2 * factor) + p2 * squareValue(n - 3 * factor)) >> 22)) >> 22;
    }

    /**
     * Lower-end counterpart of blendMin: -1.0 when w2 is 1, a negated squareValue blend when w1 is
     * 1, and blendWide otherwise.
     */
    private static long blendMax(long p2, long p1, byte w1, byte w2, short factor)
    {
        if (w2 == 1)
        {
            return -0x400000L;
        } else if (w1 == 1)
        {
            return -blendTriple(p2, p1, w2, factor);
        } else
        {
            return blendWide(p2, p1, w1, w2, factor);
        }
    }

    /**
     * Like interpolateCell, but stepping down i2 with i1 fixed.
     */
    private static long interpolateRow(long p1, int i1, int i2, short factor)
    {
        return ((0x400000L - p1) * pairValue(i1, i2 - factor) + p1 * pairValue(i1, i2 - (factor << 1))) >> 22;
    }

    /**
     * Like blendPair, but stepping down w2 with w1 fixed.
     */
    private static long blendWide(long p2, long p1, byte w1, byte w2, short factor)
    {
        return ((0x400000L - p2) * pairValue(w1, w2 - factor) + p2 * (((0x400000L - p1) * pairValue(w1, w2 - 2 * factor) + p1 * pairValue(w1, w2 - 3 * factor)) >> 22)) >> 22;
    }

    /**
     * Returns the y on the line through the two bound points at x = val. Example: bounds
     * {0x100000, 0, 0x300000, 0x400000} and val 0x200000 give 0 + 0x400000 * 0x100000 / 0x200000 =
     * 0x200000. bounds[0] and bounds[2] must differ, as long division by zero throws
     * ArithmeticException.
     */
    private static long interpolateInverse(long[] bounds, long val)
    {
        return bounds[1] + (bounds[3] - bounds[1]) * (val - bounds[0]) / (bounds[2] - bounds[0]);
    }

    /**
     * Inverse of interpolateInverse: returns the x at which the line through the bound points
     * reaches y = val. Example: bounds {0, -0x400000, 0x400000, 0x400000} and val 0 give 0x400000
     * * 0x400000 / 0x800000 = 0x200000.
     */
    private static long interpolateForward(long[] bounds, long val)
    {
        return bounds[0] + (val - bounds[1]) * (bounds[2] - bounds[0]) / (bounds[3] - bounds[1]);
    }

    /**
     * Mirrors the bounds: x becomes 1.0 - x, y becomes -y, and the ends swap so the lower x stays
     * in b[0]. Example: {0x100000, -0x200000, 0x300000, 0x400000} becomes {0x100000, -0x400000,
     * 0x300000, 0x200000}.
     */
    private static void flipBounds(long[] b)
    {
        long tmp = b[0];
        b[0] = 0x400000L - b[2];
        b[2] = 0x400000L - tmp;
        tmp = b[1];
        b[1] = -b[3];
        b[3] = -tmp;
    }

    /**
     * Adds a move line to records if it is at least as long as the longest kept and passes checks
     * against lineState, the position before the line. A longer line clears every earlier one, and
     * a line that moves another man while men stay on the bar is dropped. For a single move with
     * different dice, a move longer than the smaller die is preferred: it clears earlier lines and
     * sets records[1], after which single moves of exactly the smaller die are rejected.
     */
    private static void recordLine(byte[] record, byte[] dice, byte[] lineState)
    {
        byte side = lineState[26];
        byte count = record[0];
        if (count < records[0])
            return;

        // The side's bar is slot 25 for side +1 and slot 0 for side -1, as in applyPairs.
        int barPoint = (side == 1) ? 25 : 0;
        if (lineState[barPoint] != 0)
        {
            byte onBar = (byte) ((lineState[barPoint] < 0) ? -lineState[barPoint] : lineState[barPoint]);
            boolean otherMoved = false;
            // Each move from the bar uses up one waiting man, and any other move seen first sets
            // otherMoved. Example: two men on the bar and the line (25 to 20, 13 to 8) leave onBar
            // at 1 with otherMoved set, so the line is dropped.
            for (byte i = 0; i < record[0] && onBar != 0; i++)
            {
                // record[1 + 2i] is the start point of pair i, as appendPair stores it.
                if (record[1 + (0 << 1) + (i << 1)] == barPoint)
                {
                    onBar--;
                } else
                {
                    otherMoved = true;
                }
            }
            if (onBar != 0 && otherMoved)
                return;
        }

        if (count > records[0])
        {
            recordCount = 0;
            records[0] = count;
        }

        // Example: dice 2 and 5 and the single move 13 to 8 give distance 5, above the smaller
        // die, so earlier lines are cleared and records[1] is set; a later single move 13 to 11
        // then returns early. A bear-off stored as point to 0 has a distance equal to the point.
        if (count == 1 && dice[0] != dice[1])
        {
            byte smallDie = (byte) ((dice[0] < dice[1]) ? dice[0] : dice[1]);
            byte distance = (byte) (record[1] - record[2]);
            if (distance < 0)
                distance = (byte) -distance;
            if (distance == smallDie && records[1] != 0)
                return;
            if (distance > smallDie && records[1] == 0)
            {
                recordCount = 0;
                records[1] = 1;
            }
        }

        // At most 512 lines fit in records; further lines are not stored.
        if (recordCount >= 512)
            return;

        // Line n is stored at offset 2 + 9n.
        System.arraycopy(record, 0, records, 0x002 + recordCount * (4 * 2 + 1), 4 * 2 + 1);
        recordCount++;
    }

    /**
     * Zeroes the nine bytes of a move line, resetting its count to 0.
     */
    private static void clearBytes(byte[] buffer)
    {
        for (int i = 4 * 2; i >= 0; i--)
            buffer[i] = ((byte) 0);
    }

    /**
     * Writes a (start, destination) pair after the existing ones and raises the count; the buffer
     * needs room for 1 + 2 * (count + 1) bytes, so a nine-byte line holds at most four pairs.
     */
    private static void appendPair(byte[] buffer, byte start, byte dest)
    {
        byte count = buffer[0];
        buffer[1 + (count << 1) + 0] = start;
        buffer[1 + (count << 1) + 1] = dest;
        buffer[0]++;
    }

    /**
     * Packs pair index of the line at offset as start << 8 | destination, and callers split it
     * again with >> 8 and & 0xFF. Slots run from 0 to 25, so neither byte is negative and the
     * halves don't overlap.
     */
    private static short readPair(byte[] buffer, int offset, int index)
    {
        byte count = buffer[offset];
        // Returns 0 when the record is empty or the requested pair index is out of range; an index
        // below 0 asks for the last pair.
        if (count <= 0 || index >= count)
            return 0;

        if (index < 0)
        {
            return (short) (buffer[offset + 1 + ((count - 1) << 1) + 0] << 8 | buffer[offset + 1 + ((count - 1) << 1) + 1]);
        } else
        {
            return (short) (buffer[offset + 1 + (index << 1) + 0] << 8 | buffer[offset + 1 + (index << 1) + 1]);
        }
    }

    /**
     * Plays the pairs of the line at offset on state, or on board when state is null, for the side
     * in board[26]. A destination of 0 only removes the man; landing on a single opposing man
     * replaces it and puts that man on its bar, slot 0 for the negative side and slot 25 for the
     * positive side.
     */
    private static void applyPairs(byte[] record, int offset, byte[] state)
    {
        byte[] position = (state == null) ? board : state;
        byte side = board[26];
        for (byte i = 0; i < record[0]; i++)
        {
            // pair i of the record stored at offset
            short move = readPair(record, offset, i);
            byte from = (byte) (move >> 8);
            byte to = (byte) (move & 0xFF);

            // For side -1 starting from slot 0, this adds 1 to the negative bar count, taking one
            // man off it.
            position[from] -= side;
            if (to != 0)
            {
                if (position[to] == -side)
                {
                    if (side == 1)
                        position[0]--;
                    else
                        position[25]++;
                    position[to] = side;
                } else
                {
                    position[to] += side;
                }
            }
        }
    }

    /**
     * Copies src, or board when src is null, into dest; with flip the slots are reversed and
     * negated, so dest shows the same position from the other side, including the side to move in
     * slot 26. Example: a positive 2 on slot 6 becomes -2 on slot 19.
     */
    private static void copyLine(byte[] src, byte[] dest, boolean flip)
    {
        byte[] result = (src == null) ? board : src;
        if (flip)
        {
            for (int i = 0; i <= 25; i++)
            {
                dest[i] = (byte) -result[25 - i];
            }
            dest[26] = (byte) -result[26];
        } else
        {
            System.arraycopy(result, 0, dest, 0, 27);
        }
    }

    /**
     * Lists the single moves for one die for the side in board[26] as a count followed by (start,
     * destination) pairs in a 33-byte buffer. A move must land on points 1 to 24 on a point not
     * held by two or more opposing men, and bear-offs are appended after. When limit is not -1,
     * starting slots further back than limit in the moving direction are skipped, so a later die
     * of a double never starts behind the previous move.
     */
    private static byte[] candidateMoves(byte die, byte limit, boolean bearOff)
    {
        byte side = board[26];

        byte[] moves = new byte[33];
        moves[0] = 0;
        for (byte from = 0; from <= 25; from++)
        {
            if (limit != -1)
            {
                if (side == 1 && from > limit)
                    break;
                if (side == -1 && from < limit)
                    continue;
            }
            if ((board[from] * side > 0))
            {
                byte to;
                // to is from - die * side, so side +1 moves toward 1 and side -1 toward 24; the
                // bar slots 0 and 25 are valid starts, so entering men are listed too.
                if ((to = (byte) (from - die * side)) < 1 || to > 24)
                    continue;
                // Points holding two or more opposing men are excluded; empty, single-opponent and
                // own points pass.
                if (board[to] == 0 || board[to] == -side || board[to] * side > 0)
                {
                    appendPair(moves, from, to);
                    continue;
                }
            }
        }

        // Bearing off is allowed only when bearOff is true, meaning every man is home; an exact
        // die comes first, otherwise the highest occupied point below the die.
        if (bearOff)
        {
            if (side == 1)
            {
                // Example for side +1 with die 5: no man on 5 and the highest occupied home point
                // is 3, so 3 to 0 is listed; a man on point 6 would list nothing, because 5 is
                // below 6.
                if (board[die] > 0)
                {
                    appendPair(moves, die, (byte) 0);
                } else
                {
                    for (byte point = 6; point >= 1; point--)
                    {
                        if (board[point] > 0)
                        {
                            if (die >= point)
                            {
                                appendPair(moves, point, (byte) 0);
                            }
                            break;
                        }
                    }
                }
            } else
            {
                if (board[25 - die] < 0)
                {
                    appendPair(moves, (byte) (25 - die), (byte) 0);
                } else
                {
                    for (byte point = 19; point <= 24; point++)
                    {
                        if (board[point] < 0)
                        {
                            if (die >= 25 - point)
                            {
                                appendPair(moves, point, (byte) 0);
                            }
                            break;
                        }
                    }
                }
            }
        }

        return moves;
    }

    /**
     * Depth-first search over the dice in order: line holds the moves so far and depth the number
     * of dice used. The last move of line is played on board, each candidate for dice[depth] is
     * appended to a copy of line and searched one level deeper, and then line itself is offered to
     * recordLine, so shorter lines are offered too and recordLine keeps only the longest. Once
     * every die is used the line is recorded at once.
     */
    private static void expandMoves(byte[] line, byte[] dice, byte depth, byte outside)
    {
        byte side = board[26];
        if (dice.length == depth)
        {
            recordLine(line, dice, boardCopy);
            return;
        }

        // board is changed in place for the recursion and restored from this copy on the way out.
        byte[] savedBoard = new byte[board.length];
        System.arraycopy(board, 0, savedBoard, 0, board.length);

        // Only the last pair is played here; the earlier pairs were played by the callers above,
        // whose changes are still on board.
        short lastMove = readPair(line, 0, -1);
        byte from = (byte) (lastMove >> 8);
        byte to = (byte) (lastMove & 0xFF);
        board[from] -= side;
        if (to != 0)
        {
            // A single opposing man is replaced by one of this side's men; any other target gains
            // one man.
            board[to] = (byte) ((board[to] * side == -1) ? side : (board[to] + side));
        }
        // outside counts men still outside home; a move that crosses into home lowers it, and at 0
        // bearing off is allowed.
        if (from > 6 && to <= 6 && side == 1)
        {
            outside--;
        } else if (from < 19 && to >= 19 && side == -1)
        {
            outside--;
        }

        // With doubles the start of this move becomes the limit for the next one.
        byte[] moves = candidateMoves(dice[depth], (dice[0] == dice[1]) ? from : -1, outside == 0);
        for (int count = 0, index = 1; count < moves[0]; count++, index += 2)
        {
            byte[] next = new byte[1 + 4 * 2];
            System.arraycopy(line, 0, next, 0, 4 * 2 + 1);
            appendPair(next, moves[index + 0], moves[index + 1]);
            expandMoves(next, dice, (byte) (depth + 1), outside);
            // GameData.throttleRepaint is called after each branch returns, at every depth.
            GameData.throttleRepaint();
        }

        // board is restored after recording, so the caller sees the position it passed in.
        recordLine(line, dice, boardCopy);
        System.arraycopy(savedBoard, 0, board, 0, savedBoard.length);
    }

    /**
     * Adds lines that play dice[1] before dice[0], an order the search in searchLine does not take
     * since it starts with dice[0]. Doubles return at once, as searchLine plays all four equal
     * dice. It covers entering from the bar, single moves, one man moving with both dice, bearing
     * off, and a last man coming home while another bears off, all checked against board.
     */
    private static void generateMoves(byte[] dice, byte outside)
    {
        byte side = board[26];
        if (dice[0] == dice[1])
            return;
        // Side +1 on the bar enters at 25 - dice[1] when that point holds at most one opposing
        // man, and may then move on by dice[0] if the entry point was empty or held one opposing
        // man.
        if (side == 1 && board[25] > 0)
        {
            byte target = (byte) (25 - dice[1]);
            if (board[target] >= -1)
            {
                clearBytes(scratchLine);
                appendPair(scratchLine, (byte) 25, target);
                recordLine(scratchLine, dice, board);
            }
            target -= dice[0];
            if ((board[25 - dice[1]] == 0 || board[25 - dice[1]] == -1) && board[target] >= -1)
            {
                clearBytes(scratchLine);
                appendPair(scratchLine, (byte) 25, (byte) (25 - dice[1]));
                appendPair(scratchLine, (byte) (25 - dice[1]), target);
                recordLine(scratchLine, dice, board);
            }
        }
        // Side -1 enters at dice[1]; the test board[dice[1]] <= 1 accepts an empty point, one
        // opposing man, or any number of its own negative men.
        if (side == -1 && board[0] < 0)
        {
            if (board[dice[1]] <= 1)
            {
                clearBytes(scratchLine);
                appendPair(scratchLine, (byte) 0, dice[1]);
                recordLine(scratchLine, dice, board);
            }
            byte target = (byte) (dice[1] + dice[0]);
            if ((board[dice[1]] == 0 || board[dice[1]] == 1) && board[target] <= 1)
            {
                clearBytes(scratchLine);
                appendPair(scratchLine, (byte) 0, dice[1]);
                appendPair(scratchLine, dice[1], target);
                recordLine(scratchLine, dice, board);
            }
        }
        byte total = (byte) (dice[0] + dice[1]);
        // Slot 25 is not a starting slot here, so side +1 bar men are handled only by the block
        // above.
        for (byte from = 0; from < 25; from++)
        {
            if (board[from] * side > 0)
            {
                byte to;
                // The if has no braces: the outside test and the block below apply only when the
                // target is off the board.
                if ((to = (byte) (from - side * dice[1])) <= 0 || to >= 25)
                    if (outside == 0)
                    {
                        boolean safe = true;
                        // An overshooting bear-off (to below 0 for side +1, above 25 for side -1)
                        // is allowed only when no own man sits on a home point further back; an
                        // exact bear-off needs no check.
                        if (to < 0)
                        {
                            for (byte i = 6; i > from; i--)
                            {
                                if (board[i] > 0)
                                    safe = false;
                            }
                        } else if (to > 25)
                        {
                            for (byte i = 19; i < from; i++)
                            {
                                if (board[i] < 0)
                                    safe = false;
                            }
                        }
                        if (safe)
                        {
                            clearBytes(scratchLine);
                            appendPair(scratchLine, from, (byte) 0);
                            recordLine(scratchLine, dice, board);
                        }
                    }
                // The single move by dice[1] lands on the board here and is recorded when its
                // target holds at most one opposing man.
                if (to <= 0 || to >= 25)
                    continue;
                if (board[to] * side >= -1)
                {
                    clearBytes(scratchLine);
                    appendPair(scratchLine, from, to);
                    recordLine(scratchLine, dice, board);
                }

                // Then the same man tries both dice, landing on from - side * total clamped into
                // 0..25; an off-board target needs every man to be home.
                if ((to = (byte) (from - side * total)) > 25)
                    to = 25;
                else if (to < 0)
                    to = 0;

                if ((to <= 0 || to >= 25) && outside != 0)
                    continue;
                // The combined move also needs its intermediate point, one dice[1] step away, to
                // hold at most one opposing man.
                if (board[to] * side >= -1 || to == 0 || to == 25)
                    if (board[from - side * dice[1]] * side >= -1)
                    {
                        boolean safe = true;
                        if (to == 0 || to == 25)
                        {
                            // unclamped target of the combined move
                            byte overshoot = (byte) (from - side * total);
                            // An overshooting combined bear-off needs every own home point behind
                            // the intermediate point to be empty, except the starting point, which
                            // may hold only the moving man.
                            if (overshoot > 25)
                            {
                                for (byte pt = 19; pt < from - side * dice[1]; pt++)
                                {
                                    if (board[pt] < ((pt == from) ? -1 : 0))
                                        safe = false;
                                }
                            }
                            if (overshoot < 0)
                            {
                                for (byte pt = (byte) (from - side * dice[1] + 1); pt <= 6; pt++)
                                {
                                    if (board[pt] > ((pt == from) ? 1 : 0))
                                        safe = false;
                                }
                            }
                        }
                        if (safe)
                        {
                            clearBytes(scratchLine);
                            appendPair(scratchLine, from, (byte) (from - side * dice[1]));
                            // A destination clamped to 25 is stored as 0, the bear-off marker for
                            // both sides.
                            appendPair(scratchLine, (byte) (from - side * dice[1]), (to == 25) ? 0 : to);
                            recordLine(scratchLine, dice, board);
                        }
                    }
            }
        }
        // The last case needs exactly one man outside home: it comes home with dice[1] while
        // another man bears off with dice[0].
        if (outside != 1)
            return;
        for (byte from = 7; from < 19; from++)
        {
            // board[from] == side picks a point holding exactly one own man.
            if (board[from] == side)
            {
                byte to = (byte) (from - side * dice[1]);
                if (side == 1 && to <= 6 && board[to] >= -1)
                {
                    // bearFrom is the dice[0] point if it is occupied after the move; otherwise it
                    // is the highest occupied point, and only if that point is not above dice[0].
                    // Example: dice[0] 4 with men on 3 and 2 gives bearFrom 3, while a man on 5
                    // returns with no line.
                    byte bearFrom = (board[dice[0]] > 0 || to == dice[0]) ? dice[0] : -1;
                    for (byte i = 6; i >= 1 && bearFrom == -1; i--)
                    {
                        if ((board[i] > 0 || to == i) && dice[0] < i)
                            return;
                        if (board[i] > 0 || to == i)
                            bearFrom = i;
                    }
                    if (bearFrom != -1)
                    {
                        clearBytes(scratchLine);
                        appendPair(scratchLine, from, to);
                        appendPair(scratchLine, bearFrom, (byte) 0);
                        recordLine(scratchLine, dice, board);
                    }
                    // Only the first single man found is tried.
                    return;
                } else if (side == -1 && to >= 19 && board[to] <= 1)
                {
                    byte bearFrom = (board[25 - dice[0]] < 0 || 25 - to == dice[0]) ? (byte) (25 - dice[0]) : (byte) -1;
                    for (byte i = 19; i <= 24 && bearFrom == -1; i++)
                    {
                        if ((board[i] < 0 || to == i) && 25 - dice[0] > i)
                            return;
                        if (board[i] < 0 || to == i)
                            bearFrom = i;
                    }
                    if (bearFrom != -1)
                    {
                        clearBytes(scratchLine);
                        appendPair(scratchLine, from, to);
                        appendPair(scratchLine, bearFrom, (byte) 0);
                        recordLine(scratchLine, dice, board);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Runs the move search for one roll: doubles become four equal dice, outside counts the side's
     * men not yet home (bar included), each single move of dice[0] starts an expandMoves branch at
     * depth 1, and generateMoves adds the lines that start with dice[1].
     */
    private static void searchLine(byte[] dice)
    {
        byte side = board[26];
        byte outside = 0;

        if (dice[0] == dice[1])
        {
            dice = new byte[]{dice[0], dice[0], dice[0], dice[0]};
        }

        // Side +1 counts men on slots above 6, which includes its bar at 25; side -1 counts men
        // below 19, which includes slot 0.
        for (byte pt = 0; pt <= 25; pt++)
            if ((pt > 6) && side == 1 && board[pt] > 0)
                outside += board[pt];
            else if ((pt < 19) && side == -1 && board[pt] < 0)
                outside -= board[pt];

        byte[] moves = candidateMoves(dice[0], (byte) -1, outside == 0);

        for (int count = 0, index = 1; count < moves[0]; count++, index += 2)
        {
            byte[] line = new byte[1 + 4 * 2];
            appendPair(line, moves[index + 0], moves[index + 1]);
            // The branch gets the outside count from before its first move; expandMoves lowers it
            // when that move crosses into home.
            expandMoves(line, dice, (byte) 1, outside);
            GameData.throttleRepaint();
        }

        generateMoves(dice, outside);
    }

    /**
     * Sets the widths readValue uses for the next block and restarts delta coding from 0.
     */
    private static void setBitWidths(int valueWidth, int lowWidth)
    {
        valueBits = valueWidth;
        lowBits = lowWidth;
        lastValue = 0;
    }

    private static void resetBits()
    {
        bitBuffer = 0L;
        // bitsUsed counts consumed bits, so 64 means the buffer is empty and the first read
        // triggers a refill.
        bitsUsed = 64;
        dataPos = 0;
    }

    private static long readBits(int bits)
    {
        long result = 0;

        // Refill only when the request would run past the buffer; whole bytes are shifted in until
        // fewer than 8 free bits remain, so up to 64 - bitsUsed fresh bits become available.
        if (bits + bitsUsed > 64)
        {
            // Example: bitsUsed 60 and a request for 8 bits shift in seven bytes, taking bitsUsed
            // from 60 down to 4 before the 8 bits are taken.
            while (bitsUsed >= 8)
            {
                bitBuffer <<= 8;
                bitBuffer |= (data[dataPos++] & 0x00FF);
                bitsUsed -= 8;
            }
        }

        // Take the top 'bits' bits of the unread region: shifting left by bitsUsed drops consumed
        // bits, and the unsigned shift right keeps only 'bits' of them. Callers pass 1..64 bits;
        // zero bits would shift by 64, which Java reduces to a shift of 0.
        result = (bitBuffer << bitsUsed) >>> (64 - bits);
        bitsUsed += bits;

        return result;
    }

    /**
     * Decodes one integer: a 5-bit code minus 15 is either a delta from the last base, from -15 to
     * 15, or at 16 an escape to a raw valueBits-bit number offset by half its range; lowBits more
     * bits are then appended below. Example: lastValue 7, code 18 and lowBits 2 with bits 01 give
     * 7 + 3 = 10, then (10 << 2) | 1 = 41; an escape with valueBits 8 and raw 200 gives 200 - 128
     * = 72.
     */
    private static int readValue()
    {
        int result = 0;
        int base = 0;
        int op = (int) (readBits(5) - 15);

        int r;
        if (op == 16)
        {
            // escape: the value is stored directly in 'valueBits' bits
            r = (int) (readBits(valueBits) - (1 << (valueBits - 1)));
        } else
        {
            // otherwise a delta from the previous value
            r = (int) (lastValue + op);
        }
        // The base value, without the low bits, becomes the reference for the next delta.
        lastValue = r;

        // append 'lowBits' low bits
        if (lowBits != 0)
        {
            int extraBits = (int) readBits(lowBits);
            r <<= lowBits;
            r |= extraBits;
        }

        return r;
    }

    /**
     * Reads the resource "/e" and builds the tables in stream order: the squash table, six pattern
     * tables, weightTable, the layer sizes, biases and weights, then escapeRolls. Each field
     * starts where the previous one ended, so the order of the reads must match the stream.
     * GameData.loadProgress is raised at three fixed points along the way.
     */
    public static void load()
    {
        try
        {
            InputStream stream = "a".getClass().getResourceAsStream("/e");
            // The first two bytes give the payload length, high byte first: bytes 0x01 and 0x2C
            // mean 300.
            dataLength = (stream.read() << 8) + stream.read();
            data = new byte[dataLength + 16];
            int loaded = 0;
            while (loaded < dataLength)
            {
                int count = stream.read(data, loaded, dataLength - loaded);
                // read may return fewer bytes than asked, so the loop keeps going until dataLength
                // bytes are in. A return of -1 at end of stream would make this loop run forever.
                loaded += count;
            }
            stream.close();
            stream = null;
        } catch (Exception ignored)
        {
        }

        // inputWeights has a fixed size of 32000, so inputCount * hiddenCount from the stream must
        // fit in it.
        inputWeights = new short[32000];

        GameData.loadProgress = 20;
        GameData.throttleRepaint();

        resetBits();

        // read 100 33-bit values
        for (int q = 0; q < squashTable.length; q++)
        {
            squashTable[q] = readBits(33);
        }

        // squashTable[99] is the last read value; scaled by ten it is the clamp used for squash
        // inputs at or beyond the table range.
        squashLimit = 10L * squashTable[99];
        // 2^44 / (2^22 + squashLimit) is the same form used in the squash for a strongly negative
        // input; it is computed once here and used for such inputs when the index reaches 100.
        saturatedValue = 17592186044416L / (0x400000L + squashLimit);

        // each pattern table: a 6-bit width, a signed bias, then the biased entries
        {
            // Each table starts with a 6-bit width b and a b-bit bias that is sign-extended by
            // hand; every entry is read in b bits and the bias added. Example: b 4 and bias bits
            // 14 give 14 - 16 = -2, so a stored 1 becomes -1, the end marker fillFeatures stops
            // at.
            int b = (int) readBits(6);
            long l = readBits(b);
            if ((l & (1 << (b - 1))) != 0) l -= 1 << b;
            for (int pi = 0; pi < 24; pi++)
            {
                for (int pii = 0; pii < 5; pii++)
                {
                    distanceCombinations[pi][pii] = (byte) (readBits(b) + l);
                }
            }
        }
        {
            int b = (int) readBits(6);
            long l = readBits(b);
            if ((l & (1 << (b - 1))) != 0) l -= 1 << b;
            for (int pi = 0; pi < 21; pi++)
            {
                for (int pii = 0; pii < 4; pii++)
                {
                    rollCombinations[pi][pii] = (byte) (readBits(b) + l);
                }
            }
        }

        {
            int b = (int) readBits(6);
            long l = readBits(b);
            if ((l & (1 << (b - 1))) != 0) l -= 1 << b;
            for (int pi = 0; pi < 39; pi++)
            {
                for (int pii = 0; pii < 3; pii++)
                {
                    intermediatePoints[pi][pii] = (byte) (readBits(b) + l);
                }
            }
        }

        {
            int b = (int) readBits(6);
            long l = readBits(b);
            if ((l & (1 << (b - 1))) != 0) l -= 1 << b;
            for (int pi = 0; pi < 39; pi++)
            {
                allMustBeOpen[pi] = (byte) (readBits(b) + l);
            }
        }

        {
            int b = (int) readBits(6);
            long l = readBits(b);
            if ((l & (1 << (b - 1))) != 0) l -= 1 << b;
            for (int pi = 0; pi < 39; pi++)
            {
                diceUsed[pi] = (byte) (readBits(b) + l);
            }
        }

        {
            int b = (int) readBits(6);
            long l = readBits(b);
            if ((l & (1 << (b - 1))) != 0) l -= 1 << b;
            for (int pi = 0; pi < 39; pi++)
            {
                combinationPips[pi] = (byte) (readBits(b) + l);
            }
        }

        // weightTable dimensions take 5 bits each, and each entry 10 bits.
        int h = (int) readBits(5);
        int w = (int) readBits(5);
        weightTable = new int[h][w];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                weightTable[y][x] = (int) (readBits(10) & 0b1111111111);
            }
        }

        // Layer sizes take 16 bits each; the next two 24-bit fields are read into blockLen and
        // total.
        inputCount = (short) readBits(16);
        hiddenCount = (short) readBits(16);
        outputCount = (short) readBits(16);
        blockLen = (int) readBits(24);
        total = (int) readBits(24);
        // Java evaluates arguments left to right, so the first 4-bit field becomes valueBits and
        // the second lowBits.
        setBitWidths((int) readBits(4), (int) readBits(4));

        hiddenBias = new short[hiddenCount];
        for (int i = 0; i < hiddenCount; i++)
        {
            hiddenBias[i] = (short) (readValue());
        }

        outputBias = new short[outputCount];
        for (int i = 0; i < outputCount; i++)
        {
            outputBias[i] = (short) (readValue());
        }

        // New widths for the input weights: lo becomes valueBits and hi becomes lowBits, which
        // doubles as their fraction width.
        int lo = (int) readBits(4);
        int hi = (int) readBits(4);
        setBitWidths(lo, hi);

        GameData.loadProgress = 30;
        GameData.throttleRepaint();
        // weightFractionBits is the fractional width of the input weights; computeFeatures shifts
        // them by 22 - weightFractionBits to reach 22-bit fixed point.
        weightFractionBits = hi;

        int height = inputCount;
        int depth = hiddenCount;

        // Rows are stored last to first, as are the columns within a row; weight (i, k) goes to
        // inputWeights[i * hiddenCount + k], and the deltas of readValue run across this reversed
        // order.
        for (int i = height - 1; i >= 0; i--)
        {
            int rowIndex = i * depth;
            for (int k = depth - 1; k >= 0; k--)
            {
                inputWeights[rowIndex + k] = (short) readValue();
            }
        }

        GameData.loadProgress = 40;
        GameData.throttleRepaint();

        int lo2 = (int) readBits(4);
        int hi2 = (int) readBits(4);
        setBitWidths(lo2, hi2);

        // Output weights are laid out as outputWeights[hidden unit * outputCount + output], again
        // read from the last entry back.
        outputWeights = new short[hiddenCount * outputCount];
        for (int i = hiddenCount - 1; i >= 0; i--)
        {
            for (int k = outputCount - 1; k >= 0; k--)
            {
                outputWeights[i * outputCount + k] = (short) readValue();
            }
        }

        hidden = new long[hiddenCount];
        output = new long[outputCount];

        // First half of escapeRolls: for each 12-bit mask of blocked bits, k and j run over die
        // values minus one, and a roll counts when bit k + j + 1 is clear and at least one of bits
        // k and j is clear, doubles once and the rest twice. An empty mask counts all 21 rolls: 6
        // + 15 * 2 = 36.
        for (short i = 0; i < 4096; i++)
        {
            byte count = 0;
            for (byte k = 0; k <= 5; k++)
            {
                for (byte j = 0; j <= k; j++)
                {
                    if ((i & (1 << (k + j + 1))) != 0) continue;
                    if ((i & (1 << k)) == 0 || (i & (1 << j)) == 0)
                    {
                        count += (k == j) ? 1 : 2;
                    }
                }
            }
            escapeRolls[i] = count;
        }

        // Second half: the same count, but only rolls whose bit k + j + 1 lies past the lowest set
        // bit of the mask; mask 0 has no set bit and is stored as 0.
        escapeRolls[4096] = 0;
        for (short i = 1; i < 4096; i++)
        {
            // lowest set bit
            byte k;
            for (k = 0; (i & (1 << k)) == 0; k++)
            {
            }

            byte count = 0;

            for (byte e1 = 0; e1 <= 5; e1++)
            {
                for (byte e2 = 0; e2 <= e1; e2++)
                {
                    if (e1 + e2 + 1 <= k) continue;
                    if ((i & (1 << (e1 + e2 + 1))) != 0) continue;
                    if ((i & (1 << e1)) == 0 || (i & (1 << e2)) == 0)
                    {
                        count += (e1 == e2) ? 1 : 2;
                    }
                }
            }
            escapeRolls[4096 + i] = count;
        }

        // The packed bytes are dropped once decoding is done; a new load reads the resource again.
        data = null;
    }

    /**
     * Runs the network on gameState, a position in the board layout: it fills features from the
     * man counts and fillFeatures, sums them into hidden through inputWeights, squashes them, then
     * sums into output through outputWeights and squashes again. The results stay in the shared
     * output array, each a 22-bit fraction, for search to read right after.
     */
    private static void computeFeatures(byte[] gameState)
    {
        for (int i = 1; i < 26; i++)
            positiveCounts[i - 1] = (gameState[i] > 0) ? gameState[i] : (byte) 0;

        // negativeCounts[k - 1] comes from slot 25 - k, so index 0 is slot 24, the last point on
        // the negative side's path.
        for (int k = 1; k < 26; k++)
            negativeCounts[k - 1] = (gameState[25 - k] < 0) ? (byte) -gameState[25 - k] : (byte) 0;
        // Slot 24 of negativeCounts is taken from the bar slot 0 of the state.
        negativeCounts[24] = (byte) -gameState[0];

        for (int side = 0; side < 2; side++)
        {
            int count = (side == 0) ? positiveCounts[0] : negativeCounts[0];
            byte[] sideCounts = (side == 0) ? positiveCounts : negativeCounts;
            // Side 0 fills features 0 to 99 and side 1 fills 100 to 199, four per slot.
            int j = side * 4 * 25;
            for (int i = 0; i < 24; i++)
            {
                count = sideCounts[i];
                // Four units per point: exactly one man, exactly two, three or more, and half of
                // the men above three. Example: five men give 0, 0, 1.0 and (2 << 22) >> 1 = 1.0,
                // while four men give 0.5 in the last unit.
                features[j++] = (count == 1) ? 0x400000L : 0;
                features[j++] = (count == 2) ? 0x400000L : 0;
                features[j++] = (count >= 3) ? 0x400000L : 0;
                features[j++] = ((count > 3) ? ((((count - 3) << 22) >> 1)) : 0);
            }

            // The bar uses cumulative thresholds: one man sets the first unit, two men set the
            // first two.
            count = (side == 0) ? positiveCounts[24] : negativeCounts[24];
            features[j++] = (count >= 1) ? 0x400000L : 0;
            features[j++] = (count >= 2) ? 0x400000L : 0;
            features[j++] = (count >= 3) ? 0x400000L : 0;
            features[j++] = ((count > 3) ? ((((count - 3) << 22) >> 1)) : 0);
        }

        // Per-side features from fillFeatures: the negative side's at 200 to 224 and the positive
        // side's at 225 to 249, each measured against the other side's men.
        fillFeatures(negativeCounts, positiveCounts, 200);
        fillFeatures(positiveCounts, negativeCounts, 225);

        // seed the hidden layer with its biases
        for (int y = hiddenCount - 1; y >= 0; y--)
            hidden[y] = hiddenBias[y] << 16;

        // A zero feature adds nothing to the sums, so it is skipped.
        for (int y = inputCount - 1; y >= 0; y--)
        {
            if (features[y] == 0)
            {
                continue;
            } else if (features[y] == 0x400000L)
            {
                // a full feature adds the weights unscaled
                int off = (y * hiddenCount + hiddenCount - 1);

                for (int i = hiddenCount - 1; i >= 0; i--)
                {
                    // A feature of exactly 1.0 skips the multiply; weights with
                    // 'weightFractionBits' fraction bits are moved up to 22.
                    hidden[i] += inputWeights[off--] << (22 - weightFractionBits);
                }
                continue;
            } else
            {
                int off = (y * hiddenCount + hiddenCount - 1);

                for (int i = hiddenCount - 1; i >= 0; i--)
                {
                    // A fractional feature multiplies each weight, both with 22 fraction bits, and
                    // drops 22 bits: 0x200000 times a weight of 0x400000 adds 0x200000.
                    hidden[i] += ((features[y]) * ((long) (inputWeights[off--] << (22 - weightFractionBits))) >> 22);
                }
            }
        }

        // squash each hidden value through the table
        for (int k = hiddenCount - 1; k >= 0; k--)
        {
            // Squash: whole is the integer part of |x|, and mapped = entry * (1.0 * (10 - whole) +
            // |x|) with 22 fraction bits. A positive x yields mapped / (1 + mapped) and any other
            // x yields 1 / (1 + mapped), so x and -x give results whose sum is close to 1.0.
            long magnitude = (hidden[k] < 0) ? -hidden[k] : hidden[k];
            long whole = magnitude >> 22;

            if (whole < 100)
            {
                long entry = (squashTable[(int) whole]);

                long mapped = (entry * (0x400000L * (10 - whole) + magnitude)) >> 22;
                hidden[k] = (hidden[k] > 0 ? mapped << 22 : 17592186044416L) / (0x400000L + mapped);

            } else
            {
                // Past the table the clamp value squashLimit takes the place of mapped.
                hidden[k] = (hidden[k] > 0) ? (squashLimit << 22) / (0x400000L + squashLimit) : saturatedValue;
            }
        }

        for (int k = outputCount - 1; k >= 0; k--)
        {
            // Output sums start from the bias shifted by 16 and add each hidden value times its
            // weight shifted by 16, dropping 22 bits.
            long sum = outputBias[k] << 16;

            for (int unit = hiddenCount - 1; unit >= 0; unit--)
                sum += (hidden[unit] * (outputWeights[k + unit * outputCount] << 16)) >> 22;

            long magnitude = sum < 0 ? -sum : sum;

            // Output magnitudes are scaled by ten before the lookup, unlike the hidden layer, so
            // whole reaches 100 once |sum| is 10.0.
            magnitude *= 10;
            long whole = magnitude >> 22;

            if (whole < 100)
            {
                long entry = (squashTable[(int) whole]);

                long mapped = (entry * (0x400000L * (10 - whole) + magnitude)) >> 22;
                output[k] = (sum > 0 ? (mapped << 22) : 17592186044416L) / (0x400000L + mapped);
            } else
            {
                output[k] = (sum > 0) ? (squashLimit << 22) / (0x400000L + squashLimit) : saturatedValue;
            }
        }
    }

    /**
     * Returns true when no negative man sits on a slot below the highest slot holding a positive
     * man, so the two sides' men no longer overlap. With no positive man on slots 1 to 25, i stops
     * at 0 and the result is true.
     */
    private static boolean isPositive()
    {
        int i = 25;
        while ((i > 0) && (board[i] <= 0))
            i--;
        for (int j = 0; j < i; j++)
            if (board[j] < 0)
                return false;
        return true;
    }

    /**
     * Fills bestLines with up to five lines for dice from the position set by loadBoard; load must
     * have run, since scoring uses its tables. All lines come from searchLine. When the men no
     * longer overlap, the line bearing off the most men is copied into all five rows; otherwise
     * each line is played on a copy of board, mirrored, fed to computeFeatures and scored by
     * computeValue, and the five highest scores are kept.
     */
    public static void search(byte[] dice)
    {
        int scored;
        long startTime = 0;

        recordCount = 0;
        // records is cleared in full, including the best length in records[0] and the flag in
        // records[1], so recordLine starts afresh.
        for (int i = 4609; i >= 0; i--)
            records[i] = 0;

        searchLine(dice);

        // reset bestLines
        for (int i = 0; i < 5; i++)
        {
            bestScores[i] = 0L;
            bestOffsets[i] = -1;
            clearBytes(bestLines[i]);
        }
        if (recordCount > 0)
        {
            // A line only wins here if it bears off at least one man; otherwise the scoring below
            // runs.
            if (isPositive())
            {
                // take the line with the most moves that end at 0
                int mostBorneOff = 0;
                int bestOffset = -1;
                for (int n = 0, pos = 2; n < recordCount; n++, pos += 4 * 2 + 1)
                {
                    int borneOff = 0;
                    for (int k = 0; k < records[pos]; k++)
                    {
                        if (records[pos + 1 + (k << 1) + 1] == 0)
                            borneOff++;
                    }
                    if (borneOff > mostBorneOff)
                    {
                        mostBorneOff = borneOff;
                        bestOffset = pos;
                    }
                }
                if (bestOffset >= 0)
                {
                    for (int k = 0; k < 5; k++)
                    {
                        System.arraycopy(records, bestOffset, bestLines[k], 0, 1 + 4 * 2);
                    }
                    return;
                }
            }

            // cubeFlag is inverted for the scoring and stays inverted after this call returns.
            cubeFlag = !cubeFlag;
            scored = 0;
            int offset = 2;
            while (scored < recordCount)
            {
                // Timing starts once five lines are scored; from then on scoring stops after 8000
                // ms, so up to six lines are always scored and later ones may be left out.
                if (scored == 5)
                {
                    startTime = System.currentTimeMillis();
                }
                if (scored > 5 && System.currentTimeMillis() - startTime >= 8000L)
                    break;
                copyLine(null, scratchBoard, false);
                applyPairs(records, offset, scratchBoard);
                // The mirrored position is what the network sees; its outputs are swapped back to
                // the moving side below.
                copyLine(scratchBoard, mirroredBoard, true);
                computeFeatures(mirroredBoard);
                long score = 0L;
                // Back to the moving side: the first output becomes its complement, and outputs 1
                // and 3, and 2 and 4, trade places.
                output[0] = 0x400000L - output[0];
                long swap = output[1];
                output[1] = output[3];
                output[3] = swap;
                swap = output[2];
                output[2] = output[4];
                output[4] = swap;
                score = computeValue();
                // Insertion into the five ranks, best first: a score equal to a ranked one goes
                // ahead of it, so among equal scores the later line ranks higher. Example: ranked
                // scores 5 and 3 plus a new 3 give 5, the new 3, then the old 3.
                for (int rank = 0; rank < 5; rank++)
                    if ((bestOffsets[rank] < 0 || score >= bestScores[rank]))
                    {
                        for (int i = 4; i > rank; i--)
                        {
                            bestOffsets[i] = bestOffsets[i - 1];
                            bestScores[i] = bestScores[i - 1];
                        }
                        bestOffsets[rank] = offset;
                        bestScores[rank] = score;
                        break;
                    }
                GameData.throttleRepaint();
                scored++;
                offset += 4 * 2 + 1;
            }
        }
        // Ranks fill in order, so the copy stops at the first empty one.
        for (int i = 0; (i < 5) && (bestOffsets[i] >= 0); i++)
        {
            System.arraycopy(records, bestOffsets[i], bestLines[i], 0, 1 + 4 * 2);
        }
    }

    /**
     * Looks up escapeRolls for a window of counts: the first length points from 24 - length, at
     * most 12, each set a bit when they hold two or more men, and beyond picks the second half of
     * the table. Example: length 3 and two men on point 22 set bit 1 and read escapeRolls[2].
     */
    private static byte escapeCount(byte[] counts, int length, boolean beyond)
    {
        int mask = 0;

        for (byte i = 0; i < 12; i++)
        {
            // Only the first length points, starting at 24-length, go into the mask; a point counts
            // when it holds two or more men.
            if ((i >= length))
                break;
            int first = 24 - length;
            int k = first + i;
            if (counts[k] > 1)
                mask = mask | (1 << i);
        }

        if (beyond)
            mask = mask + 4096;
        return escapeRolls[mask];
    }

    /**
     * Writes 25 features for the side in counts at features[base] to features[base + 24], measured
     * against other. Both arrays use the own-side indexing of computeFeatures, so point p of
     * counts faces point 23 - p of other. Every value is a 22-bit fraction over a fixed divisor.
     */
    private static void fillFeatures(byte[] counts, byte[] other, int base)
    {
        // Men on no slot are counted as borne off out of 15, spread over three units of five men
        // each. Example: 12 borne off gives 1.0, 1.0 and (2 << 22) / 5, about 0.4.
        int borneOff = 15;
        for (byte i = 0; i < 25; i++)
        {
            borneOff -= counts[i];
        }

        if (borneOff > 10)
        {
            features[base] = 0x400000L;
            features[base + 1] = 0x400000L;
            features[base + 2] = (borneOff - 10L << 22) / 5L;
        } else if (borneOff > 5)
        {
            features[base] = 0x400000L;
            features[base + 1] = (borneOff - 5L << 22) / 5L;
            features[base + 2] = 0;
        } else
        {
            features[base] = ((long) borneOff << 22) / 5L;
            features[base + 1] = 0;
            features[base + 2] = 0;
        }

        int last = 24;
        while (last >= 0)
        {
            if (other[last] > 0)
            {
                break;
            }
            last--;
        }

        // contact is 23 minus other's furthest point, that is the first point past all of other's
        // men. With no such men last is -1 and contact is 24.
        int contact = 23 - last;
        int pips = 0;

        // pips weights each man beyond contact by its distance past it, over 167; behind weights
        // men short of contact by index + 1, over 100.
        for (int i = contact + 1; i < 25; i++)
        {
            if (counts[i] > 0)
                pips += (i + 1 - contact) * counts[i];
        }
        features[base + 3] = ((long) pips << 22) / 167L;

        int behind = 0;
        for (int i = 0; i < contact; i++)
        {
            if (counts[i] > 0)
                behind += (i + 1) * counts[i];
        }
        features[base + 23] = ((long) behind << 22) / 100L;

        int wastage = 0, spare = 0;

        // Wastage: bar men count 24 each; points 23 down to 12 beyond contact add their men over
        // two, or the single man; the next loop continues where that one stopped and adds every
        // man down to point 6; on points 5 to 0, men over two add while points under two take back
        // from the spare men gathered so far. The result is floored at 0 and put over 100.
        spare += counts[24];
        wastage += 24 * counts[24];

        int scan = 0;
        int index = 23;

        while (true)
        {
            if (index < 12)
                break;
            if (index <= contact)
                break;
            if ((counts[index] > 0) && (counts[index] != 2))
            {
                int extra = (counts[index] > 2) ? (counts[index] - 2) : 1;
                spare += extra;
                wastage += index * extra;
            }
            index--;
        }

        while (true)
        {
            if (index < 6)
                break;
            if (counts[index] > 0)
            {
                spare += counts[index];
                wastage += index * counts[index];
            }
            index--;
        }

        int missing;
        index = 5;

        while (true)
        {
            if (index < 0)
                break;
            if (counts[index] > 2)
            {
                wastage += index * (counts[index] - 2);
                spare += counts[index] - 2;
            } else if (counts[index] < 2)
            {
                missing = 2 - counts[index];
                if (spare >= missing)
                {
                    wastage -= index * missing;
                    spare -= missing;
                }
            }
            index--;
        }

        wastage = wastage < 0 ? 0 : wastage;
        features[base + 19] = ((long) wastage << 22) / 100L;

        // c1 is the highest index holding a man, -1 with no men; a man on the bar gives 24, which
        // is stepped past for the next scan.
        int c1 = 24;
        while ((c1 >= 0) && (counts[c1] <= 0))
        {
            c1--;
        }

        features[base + 4] = ((long) c1 << 22) / 24L;

        if (c1 == 24)
            --c1;

        // Then the highest point below the bar with two or more men; finding none leaves -1, which
        // gives a small negative feature.
        while ((c1 >= 0) && (counts[c1] < 2))
        {
            c1--;
        }

        features[base + 5] = ((long) c1 << 22) / 24L;

        // The first point from 18 up to c1 holding two or more men sets anchorDepth to 24 - scan,
        // failing that 17 down to 12 is searched, and no such point gives 0x800000, that is 2.0.
        int anchorDepth = 0;
        for (scan = 18; scan <= c1; scan++)
        {
            if (counts[scan] >= 2)
            {
                anchorDepth = 24 - scan;
                break;
            }
        }

        if (anchorDepth == 0)
        {
            for (scan = 17; scan >= 12; scan--)
            {
                if (counts[scan] >= 2)
                {
                    anchorDepth = 24 - scan;
                    break;
                }
            }
        }

        features[base + 6] = (anchorDepth == 0) ? (0x800000L) : (((long) anchorDepth << 22) / 6L);

        int homeOccupied = 0;
        for (byte i = 0; i < 6; i++)
        {
            if (counts[i] > 0)
                homeOccupied++;
        }

        // With more than two of points 0 to 5 occupied, other's blots are scanned from 23,
        // otherwise from 21.
        int jw = homeOccupied > 2 ? 1 : 0;

        Arrays.fill(hitMasks, 0);

        for (int blot = (jw == 1) ? 23 : 21; blot >= 0; blot--)
        {
            // Only single men of other are targets. An own point at distance d = target + blot -
            // 23 (counting from 1) uses the combinations listed for that distance, and each one
            // that gets past other's blocks sets bit target in its hitMasks entry. Own points 0 to
            // 5 holding exactly two men are not used as starting points.
            if (other[blot] != ((byte) 1))
                continue;

            for (int target = 24 - blot; target < 25; target++)
            {
                if ((counts[target] <= 0) || (target < 6 && (counts[target] == 2)))
                    continue;

                for (int slot = 0; slot < 5; slot++)
                {
                    if (distanceCombinations[target - 24 + blot][slot] == -1)
                        break;

                    boolean canHit = true;
                    int combination = distanceCombinations[target - (24 - blot)][slot];
                    // With allMustBeOpen set, a combination using more than one die is blocked by
                    // any intermediate point holding two or more of other's men, and a one-die
                    // combination needs no check; otherwise it is blocked only when both of its
                    // first two intermediate points are.
                    if (allMustBeOpen[combination] > 0)
                    {
                        if (diceUsed[combination] > 1)
                        {
                            for (int k = 0; k < 3; k++)
                            {
                                if (intermediatePoints[combination][k] <= 0)
                                    break;
                                if (other[blot - intermediatePoints[combination][k]] > 1)
                                {
                                    canHit = false;
                                }
                            }
                        }
                    } else if (other[blot - intermediatePoints[combination][0]] > 1 && other[blot - intermediatePoints[combination][1]] > 1)
                    {
                        canHit = false;
                    }

                    if (canHit)
                        hitMasks[distanceCombinations[target - 24 + blot][slot]] |= (1 << target);
                }
            }
        }
        Arrays.fill(rollReach, 0);
        Arrays.fill(rollHits, 0);

        // Per roll, rollHits counts the ways to hit and rollReach keeps the largest reach, point -
        // combinationPips + 1. The three cases depend on the own bar men: none, one, or more,
        // where only combinations hitting from bar bit 24 count.
        if (counts[24] == 0)
        {
            for (int roll = 0; roll < 21; roll++)
            {
                int prevPoint = -1;
                for (int slot = 0; slot < 4; slot++)
                {
                    byte combination = rollCombinations[roll][slot];
                    if (combination < 0)
                        break;
                    if (hitMasks[combination] == 0)
                        continue;

                    if (diceUsed[combination] == 1)
                    {
                        for (int point = 23; point > 0; point--)
                        {
                            if ((hitMasks[combination] & (1 << point)) <= 0) continue;

                            // A later hit from the same point counts only when that point holds
                            // more than one man; a roll with a slot-3 entry counts one more hit
                            // when the mask has other bits set.
                            if (prevPoint != point || counts[point] > 1)
                                rollHits[roll]++;
                            prevPoint = point;

                            int reachValue = point - combinationPips[combination] + 1;
                            if (reachValue > rollReach[roll])
                                rollReach[roll] = reachValue;

                            if (rollCombinations[roll][3] >= 0)
                            {
                                if ((hitMasks[combination] & (~(1 << point))) > 0)
                                {
                                    rollHits[roll]++;
                                }
                            }
                            break;
                        }
                    } else
                    {
                        // A multi-die combination counts once, plus one more when a single man of
                        // other sits on one of its intermediate points.
                        if (rollHits[roll] == 0)
                            rollHits[roll] = 1;

                        int i = 23;
                        while (i >= 0)
                        {
                            if ((hitMasks[combination] & (1 << i)) > 0)
                                break;
                            i--;
                        }

                        int reachValue = i - combinationPips[combination] + 1;
                        if (reachValue > rollReach[roll])
                            rollReach[roll] = reachValue;

                        for (int k = 0; k < 3; k++)
                        {
                            if (intermediatePoints[combination][k] <= 0)
                                break;
                            if (other[23 - i + intermediatePoints[combination][k]] == 1)
                            {
                                rollHits[roll]++;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (counts[24] == 1)
        {
            // With one man on the bar, single-die hits from points other than the bar need the
            // point entered by the roll's other combination to hold at most one of other's men,
            // and they are limited to one per roll.
            for (int roll = 0; roll < 21; roll++)
            {
                int entered = 0;
                for (int slot = 0; slot < 4; slot++)
                {
                    int combination = rollCombinations[roll][slot];

                    if (combination < 0)
                        break;
                    if (hitMasks[combination] == 0)
                        continue;

                    int mask = hitMasks[combination];
                    if (diceUsed[combination] == 1)
                    {
                        for (int point = 24; point > 0; point--)
                        {
                            if ((hitMasks[combination] & (1 << point)) <= 0)
                                continue;

                            if (entered != 0 && point != 24)
                                break;

                            if (point != 24)
                            {
                                if (other[combinationPips[rollCombinations[roll][1 - slot]] - 1] > 1)
                                    break;

                                entered = 1;
                            }
                            rollHits[roll]++;
                            int reachValue = point - combinationPips[combination] + 1;
                            if (reachValue > rollReach[roll])
                                rollReach[roll] = reachValue;
                        }
                    } else
                    {
                        int barBit = 1 << 24;
                        boolean hitsFromBar = ((mask & barBit) != 0);
                        if (hitsFromBar)
                        {
                            if (rollHits[roll] == 0)
                                rollHits[roll] = 1;
                            int reachValue = 25 - combinationPips[combination];

                            if (reachValue > rollReach[roll])
                                rollReach[roll] = reachValue;

                            for (int f = 0; f < 3; f++)
                            {
                                if (intermediatePoints[combination][f] <= 0)
                                    break;
                                if (other[1 + intermediatePoints[combination][f]] == 1)
                                {
                                    rollHits[roll]++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else
        {
            // With two or more men on the bar, only single-die combinations that hit from the bar
            // count, looked up in the first two slots of the roll.
            for (int roll = 0; roll < 21; roll++)
            {
                for (int slot = 0; slot < 2; slot++)
                {
                    byte combination = rollCombinations[roll][slot];
                    int mask = hitMasks[combination];
                    int barBit = 1 << 24;
                    boolean hitsFromBar = ((mask & barBit) != 0);

                    if (hitsFromBar)
                    {
                        if (diceUsed[combination] == 1)
                        {
                            rollHits[roll]++;
                            int reachValue = 25 - combinationPips[combination];
                            if (reachValue > rollReach[roll])
                                rollReach[roll] = reachValue;
                        }
                    }
                }
            }
        }

        int covered = 0;
        int doubled = 0;
        int reach = 0;

        for (int i = 0; i < 21; i++)
        {
            // Rolls with a fourth combination weigh 1 and the rest 2, which sums to 36 when six
            // rolls have four entries; reach is put over 432, covered and doubled over 36.
            int factor = (rollCombinations[i][3] > 0) ? 1 : 2;

            int hits = rollHits[i];
            reach += factor * rollReach[i];
            if (hits > 0)
            {
                covered += factor;
                if (hits > 1)
                    doubled += factor;
            }
        }

        features[base + 7] = ((long) reach << 22) / 432L;
        features[base + 8] = ((long) covered << 22) / 36L;
        features[base + 9] = ((long) doubled << 22) / 36L;

        // Escape counts over the window from contact to 23, plain and with the beyond variant,
        // each out of 36.
        features[base + 10] = ((long) escapeCount(counts, 23 - contact, false) << 22) / 36L;
        features[base + 24] = ((long) escapeCount(counts, 23 - contact, true) << 22) / 36L;

        // fewest is the smallest escape count over windows of length 15 up to 23 - contact;
        // feature 11 is 1 - fewest / 36 and feature 12 its square.
        int fewest = 36;
        int start;
        for (start = 15; start < 24 - contact; start++)
        {
            byte rolls;
            if ((rolls = escapeCount(counts, start, false)) < fewest)
            {
                fewest = rolls;
            }
        }

        features[base + 11] = ((long) (36 - fewest) << 22) / 36L;
        features[base + 12] = (features[base + 11] * features[base + 11]) >> 22;

        // the second scan continues where the first stopped
        if (contact < 0)
        {
            // contact is -1 only when other has a man on slot 24; the first loop then ran to 25,
            // past the second loop's end, so start and fewest are reset to scan 15 to 23 afresh.
            start = 15;
            fewest = 36;
        }
        for (; start < 24; start++)
        {
            byte rolls;

            if ((rolls = escapeCount(counts, start, false)) < fewest)
            {
                fewest = rolls;
            }
        }

        features[base + 13] = (0x400000L * (36 - fewest)) / 36L;
        features[base + 14] = ((features[base + 13] * features[base + 13])) >> 22;

        // Each own man on points 6 to 24 adds (point - 5) times the escapes left by other's blocks
        // over a window of that length, put over 3600.
        int blocked = 0;
        for (int i = 6; i < 25; i++)
            if (counts[i] > 0)
                blocked += (i - 5) * counts[i] * escapeCount(other, i, false);
        features[base + 15] = (0x400000L * blocked) / 3600L;

        int checkers = 0, centre = 0, spreadCount = 0, spread = 0;
        for (int i = 0; i < 25; i++)
        {
            byte p = counts[i];
            if (p > 0)
            {
                checkers += p;
                centre += i * p;
            }
        }

        // centre is the mean index of the men rounded up, and spread is the rounded-up mean
        // squared distance of the men above it, over 400. Example: men on 0, 0 and 9 give centre
        // (9 + 2) / 3 = 3 and spread 36, so the feature is 36 / 400.
        if (checkers > 0)
            centre = (centre + checkers - 1) / checkers;
        for (int i = centre + 1; i < 25; i++)
        {
            byte p = counts[i];
            if (p > 0)
            {
                spreadCount += p;
                spread += p * (i - centre) * (i - centre);
            }
        }

        if (spreadCount > 0)
        {
            spread = (spread + spreadCount - 1) / spreadCount;
        }

        features[base + 16] = (0x400000L * spread) / 400L;

        // With own men on the bar, other's points 0 to 5 holding two or more men add to a30 by
        // position and by pairs, and with two or more bar men, open points paired with made ones
        // add to w30; the sum is put over 294.
        if (counts[24] > 0)
        {
            int w30 = 0, a30 = 0;

            {
                int many = counts[24] > 1 ? 1 : 0;

                for (int jj = 0; jj < 6; jj++)
                {
                    if (other[jj] > 1)
                    {
                        a30 += 4 * (jj + 1);
                        for (int k = jj + 1; k < 6; k++)
                        {
                            if (other[k] > 1)
                            {
                                a30 += 2 * (jj + k + 2);
                            } else if ((many != 0))
                            {
                                w30 += 2 * (jj + 1);
                            }
                        }
                    } else if (many != 0)
                    {
                        for (int k = jj + 1; k < 6; k++)
                        {
                            if (other[k] > 1)
                                w30 += 2 * (k + 1);
                        }
                    }
                }
            }
            features[base + 17] = (0x400000L * ((w30 + a30))) / 294L;
        } else
        {
            features[base + 17] = 0;
        }

        {
            // closed counts other's points 0 to 5 with two or more men; the feature is (36 -
            // (closed - 6)^2) / 36, so 6 closed gives 1.0 and 4 gives 32 / 36.
            int closed = 0;

            for (int jj = 0; jj < 6; jj++)
            {
                int made = 0;
                if (other[jj] > 1)
                    made = 1;
                closed += made;
            }

            int uu = ((closed - 6) * (closed - 6));
            features[base + 18] = (0x400000L * (36 - uu)) / (36L);
        }

        // firstPoint is the highest own point from 23 down holding two or more men; each lower
        // such point adds a value from its gap to firstPoint (11 up to 6, 13 - gap up to 11, else
        // 0) times the men on firstPoint. Example: 3 men on 20 and a made point on 15 give gap 5,
        // spacing 33 and weight 3, so the feature is 1.0 - 33 / 33 = 0.
        int firstPoint = -1;
        int spacing = 0;
        int weight = 0;

        for (int k = 23; k > 0; k--)
        {
            if (counts[k] >= 2)
            {
                if (firstPoint == -1)
                    firstPoint = k;
                else
                {
                    int value = 0;
                    int gap = firstPoint - k;
                    if (gap <= 6)
                        value = 11;
                    else if (gap <= 11)
                        value = 13 - gap;
                    spacing += (value) * counts[firstPoint];
                    weight += counts[firstPoint];
                }
            }
        }

        if (weight > 0)
            features[base + 20] = 0x400000L - ((0x400000L * spacing) / ((weight) * 11L));
        else features[base + 20] = 0L;

        // homePoints counts own points 18 to 23 holding two or more men, and homeCheckers all men
        // on 18 to 24. Two or more such points give (homeCheckers - 3) / 4, a single point
        // homeCheckers / 8. Example: two points and seven men give 4 / 4 = 1.0.
        int homePoints = 0;
        for (byte i = 18; i < 24; i++)
        {
            if (counts[i] > 1)
                homePoints++;
        }

        features[base + 21] = 0;
        features[base + 22] = 0;

        if (homePoints >= 1)
        {
            int homeCheckers = 0;
            for (byte i = 18; i < 25; i++)
                homeCheckers += counts[i];
            if (homePoints > 1)
            {
                features[base + 21] = (0x400000L * (homeCheckers - 3)) >> 2;
            } else if (homePoints == 1)
            {
                features[base + 22] = (0x400000L * homeCheckers) >> 3;
            }
        }
    }
}
