import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

// game canvas; also generates the moves for a roll and evaluates positions with a small neural network
public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean paused;
    public static int frameCounter;
    public static byte difficulty;
    public static int cursorY;
    public static int[] choices;
    public static int increment;
    public static int counter;
    static Sound sound;
    private static int[][] table;
    private static byte[] counts2;
    private static byte[] boardBuffer;
    private static byte[] moveBuffer;
    private static short rows;
    private static short columns;
    private static short depth;
    private static short[] offsets;
    private static short[] counts;
    private static int coefficientShift;
    private static short[] coefficients;
    private static short[] matrix;
    private static int dataLength;
    private static byte[] dataBuffer;
    private static int dataPos;
    private static int bitCount;
    private static long bitBuffer;
    private static int escapeBits;
    private static int extraBits;
    private static int lastSymbol;
    private static long[] curve;
    private static long curveEnd;
    private static long floor;
    private static byte[][] fiveByteRows;
    private static byte[][] fourByteRows;
    private static byte[][] threeByteRows;
    private static byte[] firstVector;
    private static byte[] secondVector;
    private static byte[] thirdVector;
    private static long[] accumulator;
    private static long[] outputs;
    private static byte[] ownPoints;
    private static byte[] otherPoints;
    private static long[] features;
    private static byte[] bitCounts;

    // creates a list of possible moves for the die value d1
    // if d2 is not -1 only starting points up to d2 (in the player's direction) are considered
    // max allows bearing off
    private static byte[] candidateMoves(byte d1, byte d2, boolean max) {
        // counts2[1..24] are the points, positive for direction 1 and negative for direction -1.
        // [25] is the bar for direction 1, [0] is the bar for direction -1, and [26] holds the
        // direction.
        byte p = counts2[26]; // shorthand for player's direction
        byte[] cand;
        (cand = new byte[33])[0] = 0; // number of moves in candidates array
        //  goes through each point with chips of correct colour,
        for (byte from = 0; from <= 25; from++) {
            // 	if a starting limit is given, skip points beyond it
            if (d2 != -1 && (p == 1 && from > d2 || p == -1 && from < d2)) {
                continue;
            }
            byte to;
            // 	if player chip and valid move, add move to candidates
            if (counts2[from] * p <= 0 || (to = (byte)(from - d1 * p)) < 1 || to > 24 || (counts2[to] != 0 && counts2[to] != -p && counts2[to] * p <= 0)) {
                continue;
            }
            addPair(cand, from, to);
        }
        // 	if bearing off is allowed
        if (max) {
            if (p == 1) {
                // exact bear off from the point matching the die
                if (counts2[d1] > 0) {
                    addPair(cand, d1, (byte)0);
                } else {
                    // With no chip on the exact point, a larger die bears off only from the
                    // highest occupied home point. For direction 1 with chips on 4 and 2, a 6
                    // bears off from 4, and a 3 bears off nothing.
                    for (byte i = 6; i >= 1; i--) {
                        // highest occupied point: bear off if the die is large enough
                        if (counts2[i] > 0) {
                            if (d1 >= i) {
                                addPair(cand, i, (byte)0);
                            }
                            break;
                        }
                    }
                }
            } else {
                // exact bear off from the point matching the die
                if (counts2[25 - d1] < 0) {
                    addPair(cand, (byte)(25 - d1), (byte)0);
                } else {
                    for (byte i = 19; i <= 24; i++) {
                        // highest occupied point: bear off if the die is large enough
                        if (counts2[i] < 0) {
                            // Point i lies 25 - i from the edge, so point 20 needs a die of at
                            // least 5.
                            if (d1 >= 25 - i) {
                                addPair(cand, i, (byte)0);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return cand;
    }

    // recursive function used to search through possible moves
    // call with index = index of next die to play
    private static void search(byte[] move, byte[] d, byte index, byte max) {
        short mv;
        byte p = counts2[26];
        if (d.length == index) {
            recordMove(move, d, boardBuffer);
            return;
        } else {
            // search changes counts2 in place, and this copy is restored after all recursive calls
            // return.
            byte[] tmp = new byte[counts2.length];
            System.arraycopy(counts2, 0, tmp, 0, counts2.length);

            mv = getPair(move, 0, -1);
            byte from = (byte)(mv >> 8);
            byte to = (byte)(mv & 255);
            counts2[from] -= p;
            if (to != 0) {
                // A single opposing chip is replaced by one own chip.
                counts2[to] = (byte)(counts2[to] * p == -1 ? p : counts2[to] + p);
            }
            // max counts own chips outside home. Bearing off opens when it reaches 0.
            if (from > 6 && to <= 6 && p == 1) {
                max--;
            } else if (from < 19 && to >= 19 && p == -1) {
                max--;
            }

            byte[] cand = candidateMoves(d[index], d[0] == d[1] ? from : -1, max == 0);
            int i = 0; // move number (in move[])
            int pos = 1; // array position (in candidate [])
            while (i < cand[0]) {
                byte[] recur = new byte[9]; // make new move array
                System.arraycopy(move, 0, recur, 0, 9);
                addPair(recur, cand[pos + 0], cand[pos + 1]);
                search(recur, d, (byte)(index + 1), max);
                repaintIfDue();
                i++;
                pos += 2;
            }

            // The move is also recorded with fewer dice played, for rolls where not all dice can
            // be used.
            recordMove(move, d, boardBuffer);
            System.arraycopy(tmp, 0, counts2, 0, counts2.length); // return board to original state
            return;
        }
    }

    // records the moves of a non-double roll that the search does not cover:
    // bar entries, single-die moves, moves of one chip with both dice and bear-offs
    private static void collectMoves(byte[] d, byte max) {
        byte p = counts2[26];
        // search covers every double. For other rolls it plays d[0] first, and this method adds
        // the orders that start with d[1].
        if (d[0] == d[1]) {
            return;
        }

        // 	 if there is a token on the bar,
        //        checks for a move to place the token
        //        checks for a move to place the token and move it on with the other die
        if (p == 1 && counts2[25] > 0) {
            byte to;
            // 		entry point (if not blocked)
            if (counts2[to = (byte)(25 - d[1])] >= -1) {
                clearCounts(moveBuffer);
                addPair(moveBuffer, (byte)25, to);
                recordMove(moveBuffer, d, counts2);
            }

            byte i = (byte)(to - d[0]);
            // 		check if you can place a token and then move it on
            if ((counts2[to] == 0 || counts2[to] == -1) && counts2[i] >= -1) {
                clearCounts(moveBuffer);
                addPair(moveBuffer, (byte)25, to);
                addPair(moveBuffer, to, i);
                recordMove(moveBuffer, d, counts2);
            }
        } else if (p == -1 && counts2[0] < 0) {
            // 		entry point (if not blocked)
            if (counts2[d[1]] <= 1) {
                clearCounts(moveBuffer);
                addPair(moveBuffer, (byte)0, d[1]);
                recordMove(moveBuffer, d, counts2);
            }

            byte to = (byte)(d[1] + d[0]);
            // 		check if you can place a token and then move it on
            if ((counts2[d[1]] == 0 || counts2[d[1]] == 1) && counts2[to] <= 1) {
                clearCounts(moveBuffer);
                addPair(moveBuffer, (byte)0, d[1]);
                addPair(moveBuffer, d[1], to);
                recordMove(moveBuffer, d, counts2);
            }
        }

        byte t = (byte)(d[0] + d[1]); // sum of both dice
        // 	 for each point with your tokens on,
        //        checks for bearing off with one die
        //        checks for single moves
        //        checks for moving one chip with both dice
        for (byte from = 0; from < 25; from++) {
            // 	skip points without own chips
            if (counts2[from] * p <= 0) {
                continue;
            }
            byte d1i;
            // 		bear off with d[1] when allowed
            if (((d1i = (byte)(from - p * d[1])) <= 0 || d1i >= 25) && max == 0) {
                boolean legal = true;
                // Only an overshoot needs the higher home points to be empty. Landing exactly on 0
                // or 25 is always allowed.
                if (d1i < 0) {
                    for (byte i = 6; i > from; i--) {
                        if (counts2[i] > 0) {
                            legal = false;
                        }
                    }
                } else if (d1i > 25) {
                    for (byte i = 19; i < from; i++) {
                        if (counts2[i] < 0) {
                            legal = false;
                        }
                    }
                }
                if (legal) {
                    clearCounts(moveBuffer);
                    addPair(moveBuffer, from, (byte)0);
                    recordMove(moveBuffer, d, counts2);
                }
            }
            byte d1;
            // 		if d[1] would move past zero or past 25, skip
            if ((d1 = (byte)(from - p * d[1])) <= 0 || d1 >= 25) {
                continue;
            }

            // 		single move with d[1]
            if (counts2[d1] * p >= -1) {
                clearCounts(moveBuffer);
                addPair(moveBuffer, from, d1);
                recordMove(moveBuffer, d, counts2);
            }

            // 		move the same chip with both dice
            // 		limits the target to the size of the board
            byte i;
            // A run past the board is clamped to 0 or 25, and the move is written as a bear-off to
            // 0.
            if ((i = (byte)(from - p * t)) > 25) {
                i = 25;
            } else if (i < 0) {
                i = 0;
            }
            if ((i > 0 && i < 25 || max == 0) && (counts2[i] * p >= -1 || i == 0 || i == 25) && counts2[d1] * p >= -1) {
                // 			bearing off needs the points behind to be empty
                boolean legal = true;
                if (i == 0 || i == 25) {
                    byte over;
                    if ((over = (byte)(from - p * t)) > 25) {
                        for (byte h = 19; h < d1; h++) {
                            // The moving chip itself may stand on from, so one chip of its own is
                            // allowed there.
                            if (counts2[h] < (h == from ? -1 : 0)) {
                                legal = false;
                            }
                        }
                    }
                    if (over < 0) {
                        for (byte h = (byte)(d1 + 1); h <= 6; h++) {
                            if (counts2[h] > (h == from ? 1 : 0)) {
                                legal = false;
                            }
                        }
                    }
                }
                if (legal) {
                    clearCounts(moveBuffer);
                    addPair(moveBuffer, from, d1);
                    addPair(moveBuffer, d1, (i == 25 ? 0 : i));
                    recordMove(moveBuffer, d, counts2);
                }
            }
        }

        // With exactly one chip outside home, that chip can come in with d[1], and a chip can then
        // be borne off with d[0].
        if (max != 1) {
            return;
        }

        // 	the last chip outside the home board comes in with d[1], then a chip is borne off with d[0]
        // 	player
        if (p == 1) {

            // 	 for each possible starting point
            for (byte from = 7; from < 19; from++) {
                // 		if chip is on from
                if (counts2[from] != p) {
                    continue;
                }
                byte to;
                // 		the chip must reach the home board
                if (!((to = (byte)(from - p * d[1])) <= 6 && counts2[to] >= -1)) {
                    continue;
                }
                // 			point to bear off from
                byte hi = counts2[d[0]] <= 0 && to != d[0] ? (byte)-1 : d[0];
                // 			otherwise the highest occupied point
                for (byte i = 6; i >= 1 && hi == -1; i--) {
                    if (counts2[i] > 0) {
                        if (d[0] >= i) {
                            hi = i;
                        } else {
                            // A chip above the d[0] point blocks the bear-off, which ends the
                            // whole method.
                            return;
                        }
                    } else if (to == i) {
                        hi = i;
                    }
                }
                if (hi != -1) {
                    clearCounts(moveBuffer);
                    addPair(moveBuffer, from, to);
                    addPair(moveBuffer, hi, (byte)0);
                    recordMove(moveBuffer, d, counts2);
                }
                // With max 1 there is only one chip outside home, so the first match is the only
                // one.
                break;
            }
            // 	opponent
        } else {

            // 	 for each possible starting point
            for (byte from = 7; from < 19; from++) {
                // 		if chip is on from
                if (counts2[from] != p) {
                    continue;
                }
                byte to;
                // 		the chip must reach the home board
                if (!((to = (byte)(from - p * d[1])) >= 19 && counts2[to] <= 1)) {
                    continue;
                }
                // 			point to bear off from
                byte hi = counts2[25 - d[0]] >= 0 && 25 - to != d[0] ? (byte)-1 : (byte)(25 - d[0]);
                // 			otherwise the highest occupied point
                for (byte i = 19; i <= 24 && hi == -1; i++) {
                    if (counts2[i] < 0) {
                        if (25 - d[0] > i) {
                            return;
                        } else {
                            hi = i;
                        }
                    } else if (25 - to == i) {
                        hi = i;
                    }
                }
                if (hi != -1) {
                    clearCounts(moveBuffer);
                    addPair(moveBuffer, from, to);
                    addPair(moveBuffer, hi, (byte)0);
                    recordMove(moveBuffer, d, counts2);
                }
                break;
            }
        }
    }

    // generates and records every move for the given dice
    private static void evaluate(byte[] d) {
        byte p = counts2[26];

        byte max = 0; // number of own chips outside the home board
        if (d[0] == d[1]) {
            // Doubles are expanded to four dice. evaluate plays the first die itself, so search
            // starts at index 1.
            d = new byte[]{d[0], d[0], d[0], d[0]}; // if double
        }
        // The bar (25 for direction 1, 0 for direction -1) counts as outside home.
        for (byte i = 0; i <= 25; i++) {
            if (i > 6 && p == 1 && counts2[i] > 0) {
                max += counts2[i];
            } else if (i < 19 && p == -1 && counts2[i] < 0) {
                max -= counts2[i];
            }
        }
        byte[] cand = candidateMoves(d[0], (byte)-1, max == 0);
        int pos = 1;
        int i = 0;
        while (i < cand[0]) {
            byte[] recur = new byte[9]; // make new move array
            addPair(recur, cand[pos + 0], cand[pos + 1]);
            search(recur, d, (byte)1, max);
            repaintIfDue();
            i++;
            pos += 2;
        }

        // record the moves the search does not cover
        collectMoves(d, max);
    }

    private static void initCoder(int f, int f2) {
        escapeBits = f;
        extraBits = f2;
        lastSymbol = 0;
    }

    private static long readBits(int l) {
        long value = 0;
        if (l + bitCount > 64) {
            // refill the buffer a byte at a time
            while (bitCount >= 8) {
                bitBuffer <<= 8;
                bitBuffer |= dataBuffer[dataPos++] & 255;
                bitCount -= 8;
            }
        }
        long result;
        // take the bits from bitBuffer
        result = bitBuffer << bitCount >>> 64 - l;
        bitCount += l;
        return result;
    }

    // gets the next symbol
    private static int readSymbol() {
        int length = 0;
        int i = 0;
        // Five bits give a delta from -15 to 15 over the previous symbol, and the raw value 31
        // (giving 16) is an escape. For example, lastSymbol 3 and raw 17 give 5.
        int f2 = (int)(readBits(5) - 15);
        if (f2 == 16) {
            // The escaped value is absolute and centred. With escapeBits 6, the raw value 40 gives
            // 40 - 32 = 8.
            f2 = (int)(readBits(escapeBits) - (1 << escapeBits - 1));
        } else {
            f2 += lastSymbol;
        }
        // Only the value before the extra low bits are appended is kept as the base for the next
        // delta.
        lastSymbol = f2;
        if (extraBits != 0) {
            f2 = (f2 << extraBits) | (int) readBits(extraBits);
        }
        return f2;
    }

    // loads the packed data from the "/e" resource
    private static void loadData() {
        try {
            InputStream is = "a".getClass().getResourceAsStream("/e");
            int n, pos = 0;
            // The length is a big-endian 16-bit value, so bytes 1 and 2 give 258.
            int l = (is.read() << 8) + is.read();
            dataLength = l;
            // The 16 spare bytes give readBits room to refill past the end of the packed data
            // without leaving the array.
            dataBuffer = new byte[l + 16];
            // read until the whole block is in
            while (pos < dataLength) {
                // read may return fewer bytes than asked, so reading repeats until the block is
                // full.
                pos += is.read(dataBuffer, pos, l - pos);
            }
            is.close();
        } catch (Exception exception) {
        }
        coefficients = new short[32000];
        frameCounter = 30;
    }

    // unpacks the network weights and lookup tables from the loaded data
    private static void initTables() {
        int m;
        int n;
        int length = 0;
        long l2 = 0;
        long sizeRange = 0;
        long sizeBias = 0;
        bitBuffer = 0;
        // With all 64 bits marked as used, the first readBits call loads 8 fresh bytes.
        bitCount = 64;
        dataPos = 0;
        // read the curve table
        n = 0;
        while (n < 100) {
            curve[n] = readBits(33);
            ++n;
        }
        curveEnd = curve[99] * 10;
        // In 22-bit fixed point (1 << 22 is 1.0), 2^44 / (2^22 + s) is 1 / (1 + s). floor is that
        // value with curveEnd in place of s, and it is used once the table index reaches 100.
        floor = 17592186044416L / (4194304 + curveEnd);

        // read fiveByteRows
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        // The bias is a two's complement number of sizeRange bits. With sizeRange 4, raw 13
        // becomes 13 - 16 = -3.
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 24; i++) {
            for (int j = 0; j < 5; j++) {
                fiveByteRows[i][j] = (byte)(readBits((int)sizeRange) + sizeBias);
            }
        }

        // read fourByteRows
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 21; i++) {
            for (int j = 0; j < 4; j++) {
                fourByteRows[i][j] = (byte)(readBits((int)sizeRange) + sizeBias);
            }
        }

        // read threeByteRows
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 39; i++) {
            for (int j = 0; j < 3; j++) {
                threeByteRows[i][j] = (byte)(readBits((int)sizeRange) + sizeBias);
            }
        }

        // read firstVector
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 39; i++) {
            firstVector[i] = (byte)(readBits((int)sizeRange) + sizeBias);
        }

        // read secondVector
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 39; i++) {
            secondVector[i] = (byte)(readBits((int)sizeRange) + sizeBias);
        }

        // read thirdVector
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 39; i++) {
            thirdVector[i] = (byte)(readBits((int)sizeRange) + sizeBias);
        }

        // read in table
        int n2 = (int)readBits(5);
        int n3 = (int)readBits(5);
        table = new int[n2][n3];
        for (int i = 0; i < n2; i++) {
            for (int j = 0; j < n3; j++) {
                table[i][j] = (int)(readBits(10) & 1023L);
            }
        }
        rows = (short) readBits(16);
        columns = (short) readBits(16);
        depth = (short) readBits(16);
        // These two values are read only to keep the bit position in step with the data.
        n = (int)readBits(24);
        m = (int)readBits(24);
        int n4 = (int)readBits(4);
        int n5 = (int)readBits(4);
        // Each section has its own coder widths, and the delta base restarts at 0, so sections can
        // be decoded only in this order.
        initCoder(n4, n5);

        // read offsets
        offsets = new short[columns];
        for (int i = 0; i < columns; i++) {
            offsets[i] = (short)readSymbol();
        }

        // read counts
        counts = new short[depth];
        for (int i = 0; i < depth; i++) {
            counts[i] = (short)readSymbol();
        }

        int n6 = (int)readBits(4);
        int n7 = (int)readBits(4);
        initCoder(n6, n7);

        frameCounter = 30;

        // read bits for coefficients
        coefficientShift = n7;
        // Coefficients are stored row by row (row * columns + column) and decoded last to first.
        // rows * columns must not exceed the 32000 entries allocated in loadData.
        int i = rows - 1;
        while (i >= 0) {
            int t15 = i * columns;
            int j = columns - 1;
            while (j >= 0) {
                coefficients[t15 + j] = (short)readSymbol();
                --j;
            }
            --i;
        }

        frameCounter = 40;

        n6 = (int)readBits(4);
        int n8 = (int)readBits(4);
        initCoder(n6, n8);

        // read bits for matrix
        matrix = new short[columns * depth];
        i = columns - 1;
        while (i >= 0) {
            int t9 = depth - 1;
            while (t9 >= 0) {
                // matrix holds one block of depth weights per hidden unit. The output loop reads
                // it back as matrix[i + j * depth].
                matrix[i * depth + t9] = (short)readSymbol();
                --t9;
            }
            --i;
        }
        accumulator = new long[columns];
        outputs = new long[depth];

        // for every 12-bit mask count the pairs of values 0..5 whose combined bit is clear
        // and whose own bits are not both set (unequal pairs count twice)
        for (short mask = 0; mask < 4096; mask++) {
            byte count = 0;

            for (byte hi = 0; hi <= 5; hi++) {
                for (byte lo = 0; lo <= hi; lo++) {
                    // hi + lo + 1 ranges from 1 to 11, so every bit tested fits the 12-bit mask.
                    // The count is at most 36.
                    if ((mask & 1 << (hi + lo + 1)) == 0 && ((mask & 1 << hi) == 0 || (mask & 1 << lo) == 0)) {
                        count += hi == lo ? 1 : 2;
                    }
                }
            }
            bitCounts[mask] = count;
        }

        // Mask 0 has no lowest set bit, so the loop below starts at 1 and this slot is filled
        // here. The table needs 8192 entries.
        bitCounts[4096] = 0;

        // same count, limited to combined bits above the lowest set bit
        for (short mask = 1; mask < 4096; mask++) {
            byte count = 0;
            byte lowest = 0;

            // locate the lowest set bit in mask
            while ((mask & 1 << lowest) == 0) {
                lowest++;
            }

            for (byte hi = 0; hi <= 5; hi++) {
                for (byte lo = 0; lo <= hi; lo++) {
                    if (hi + lo + 1 > lowest && (mask & 1 << (hi + lo + 1)) == 0 && ((mask & 1 << hi) == 0 || (mask & 1 << lo) == 0)) {
                        count += hi == lo ? 1 : 2;
                    }
                }
            }
            bitCounts[4096 + mask] = count;
        }

        // readBits must not be called after this point.
        dataBuffer = null;
    }

    // runs the evaluation network on the given board
    private static void updateProbabilities(byte[] digits) {

        for (int i = 1; i < 26; i++) {
            ownPoints[i - 1] = (byte) (digits[i] > 0 ? digits[i] : 0);
            // The opponent's points are mirrored, so both arrays count from their own side. i = 1
            // reads digits[24].
            otherPoints[i - 1] = (byte) (digits[25 - i] < 0 ? -digits[25 - i] : 0);
        }

        // put the opponent's chips on the bar at the end of otherPoints
        otherPoints[24] = (byte) -digits[0];

        // encode each point as four inputs: one chip, two chips, three or more, and the excess over three (halved)
        for (int j = 0; j < 2; j++) {
            byte[] bytes = (j == 0 ? ownPoints : otherPoints);
            // Each side takes 100 inputs: 24 points of four inputs each, then four for the bar.
            // Bar inputs use cumulative thresholds instead of exact counts.
            int index = j * 25 * 4;
            for (int i = 0; i < 24; i++) {
                byte t = bytes[i];
                features[index++] = t == 1 ? 4194304 : 0;
                features[index++] = t == 2 ? 4194304 : 0;
                features[index++] = t >= 3 ? 4194304 : 0;
                // The excess over three chips is halved in fixed point. Five chips give (2 << 22)
                // >> 1, which is 1.0.
                features[index++] = t > 3 ? (t - 3) << 22 >> 1 : 0;
            }
            features[index++] = bytes[24] >= 1 ? 4194304 : 0;
            features[index++] = bytes[24] >= 2 ? 4194304 : 0;
            features[index++] = bytes[24] >= 3 ? 4194304 : 0;
            features[index] = bytes[24] > 3 ? (bytes[24] - 3) << 22 >> 1 : 0;
        }

        // further inputs after the 200 point inputs, one block per side
        computeFeatures(otherPoints, ownPoints, 200);
        computeFeatures(ownPoints, otherPoints, 225);

        // start each hidden unit at its bias
        for (int i = columns - 1; i >= 0; i--) {
            // The bias is raised to the 22-bit scale, so a bias of 1 adds 65536, which is 1/64 of
            // a unit.
            accumulator[i] = (long) (offsets[i]) << 16;
        }

        // add each non-zero input times its weights
        for (int i = rows - 1; i >= 0; i--) {
            long v = features[i];

            // Inputs are mostly 0 or exactly 1.0. Zero rows are skipped, and 1.0 rows add the
            // weights without multiplying.
            if (v == 0) {
                continue;
            } else if (v == 4194304) {
                int index = i * columns + columns - 1;
                for (int j = columns - 1; j >= 0; j--) {
                    accumulator[j] += coefficients[index--] << (22 - coefficientShift);
                }
            } else {
                int index = i * columns + columns - 1;
                for (int j = columns - 1; j >= 0; j--) {
                    // The product is scaled back by 22 bits, so an input of 0.5 (1 << 21) adds
                    // half of each weight.
                    accumulator[j] += (coefficients[index--] << (22 - coefficientShift)) * v >> 22;
                }
            }
        }

        // squash each hidden unit with the curve table
        for (int i = columns - 1; i >= 0; i--) {
            long magnitude = accumulator[i] < 0 ? -accumulator[i] : accumulator[i];
            long whole = magnitude >> 22;
            // The integer part indexes the 100-entry curve table. The guard keeps the index in
            // range.
            if (whole < 100) {
                long squashed = curve[(int) whole] * (4194304 * (10 - whole) + magnitude) >> 22;
                accumulator[i] = (accumulator[i] > 0 ? squashed << 22 : 17592186044416L) / (4194304 + squashed);
            } else {
                accumulator[i] = floor;
            }
        }

        // output layer
        for (int i = depth - 1; i >= 0; i--) {
            long sum = (long) (counts[i]) << 16;

            for (int j = columns - 1; j >= 0; j--) {
                sum += (accumulator[j] * ((long) matrix[i + j * depth] << 16)) >> 22;
            }
            // Output sums are multiplied by 10 before the lookup, so the table covers sums below
            // 10 units here.
            long scaled = 10 * (sum < 0 ? -sum : sum);
            long whole = scaled >> 22;
            long rest = 0;
            if (whole < 100) {
                long squashed = curve[(int) whole] * (4194304 * (10 - whole) + scaled) >> 22;
                outputs[i] = (sum > 0 ? squashed << 22 : 17592186044416L) / (4194304 + squashed);
            } else {
                outputs[i] = floor;
            }
        }
    }

}
