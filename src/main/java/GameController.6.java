import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

public class GameController extends FullCanvas implements Runnable {
    public static byte screenState = -1;

    static final byte[][] initialGroups = {{40,0},{40,0},{15,0}};
    static final int[] bitMasks = {262144,524288,7680};

    public static boolean gameOver = false;
    public static int bestIndex;
    public static byte hoverPoint = -1;
    public static int animFrame;
    public static int[] clipRegions;
    public static byte[] pointFlags;
    private static byte[] layoutBytes = {(byte)4,(byte)1,(byte)0,(byte)1,(byte)0,(byte)1,(byte)0,(byte)0,(byte)25};
    public static int cardCount;
    public static byte currentMode;
    public static byte speedLevel;
    public static Random random = new Random( System.currentTimeMillis());
    public static int animationStep;
    static long keyMillis;
    static Sound sound;
    private static int[][] handTable;
    /**
     * Indexes 1 to 24 are board points, 0 is the negative side's bar, 25 is the positive side's
     * bar, and 26 holds the sign of the side to move.
     */
    private static byte[] points = new byte[27];
    private static byte[] deckTable = new byte[27];
    private static int entryCount = 0;
    /**
     * Index 0 holds the best move count and entries of 9 bytes start at offset 2; 0x200 entries
     * need 2 + 512 * 9 = 4610 = 0x1202 bytes.
     */
    private static byte[] frameBuffer = new byte[0x1202];
    private static long[] estimateInputs;
    private static byte playerAway = 9;
    private static byte opponentAway = 9;
    private static byte cubeValue = 1;
    private static boolean cubeFlag = false;

    /**
     * A speedLevel of 1 leaves sound off. The resource holds five clips, each preceded by a
     * two-byte little-endian length; for example, 0x10 0x02 means 528 bytes. Earlier clips are
     * read and skipped.
     */
    static void playSound(int i) {
        if (speedLevel == 1) return;

        if (sound!=null) sound.stop();
        InputStream is = "".getClass().getResourceAsStream("/s");
        try {
            for (int k = 0; k < 5; k++) {
                byte[] mas=new byte [(is.read()&255)+((is.read()&255)<<8)];
                is.read(mas);
                if (k == i) {
                    sound = new Sound(mas, 1);
                    break;
                }
            }
            is.close();
            is = null;
        } catch (Exception e) {
        }
        sound.play(1);
    }

    /**
     * Setting speedLevel to 1 makes later playSound calls return at once.
     */
    static void stopSound() {
        speedLevel = 1;
        if (sound != null) sound.stop();
    }

    public void hideNotify()
    {
        gameOver = true;
    }

    public void showNotify()
    {
        gameOver = false;
        if (clipRegions != null) advanceTurn();
        // These screen states get animFrame reset to -1 when the canvas is shown again.
        if (screenState == 16 || screenState == 10 || screenState == 4 || screenState == 14
        || screenState == 5 || screenState == 7 || screenState == 12) animFrame = -1;
        if (screenState == 6) setMenuState(3);
    }

    /**
     * b is the cube exponent, so b = 3 gives cubeValue 8. The 24 points are stored reversed, so
     * args[0] lands on points[24], and the negative side is set to move.
     */
    public static void loadState(byte b, boolean oriented, byte[] args){
        cubeValue = (byte)(1 << b);
        cubeFlag = oriented;
        for(int i = 0; i < 24; i++) points[i + 1] = args[23 - i];
        points[25] = args[26];
        points[0] = args[24];
        points[26] = -1;
        // deckTable keeps a copy of the position as loaded.
        System.arraycopy(points, 0, deckTable, 0, 27);
    }

    public static int evaluate(boolean play) {
        int p = 0, o = 0, value2 = 0, value3 = 0;
        int in = -1, out = -1;
        int u = 0, v = 0;
        // h walks down while k walks up, so coef is the pip distance for a negative checker at h
        // and for a positive checker at k. Checkers at h >= 18 or k <= 6 count half.
        for (int h = 24, k = 1, coef = 1; h >= 0; h--, k++, coef++) {
            if (points[h] > 0 && in == -1) in = h;
            if (points[k] < 0 && out == -1) out = k;
            if (points[h] < 0) {
                v -= points[h];
                if (h >= 18) p -= points[h] * coef / 2; else p -= points[h] * coef;
                if(in != -1) value2++;
            } else {
                // Runs of 4, 5 or 6 occupied points add 10, 15 or 30 when the run breaks. A run
                // still open when the loop ends is not scored.
                if(value2 == 4) o +=10; else
                if(value2 == 5) o +=15; else
                if(value2 == 6) o +=30;
                value2 = 0;
            }
            if (points[k] > 0) {
                u += points[k];
                if (k <= 6) o += points[k] * coef / 2; else o += points[k] * coef;
                if(out != 0) value3++;
            } else{
                if(value3 == 4) p +=10; else
                if(value3 == 5) p +=15; else
                if(value3 == 6) p +=30;
                value3 = 0;
            }
        }

        // While a side has checkers on the bar, each opposing home point holding two or more
        // checkers adds 2.
        if(points[25] != 0) for (int i = 1; i <= 6; i++) if (points[i] > 1) o += 2;
        if(points[0] != 0) for (int i = 24; i >= 18; i--) if (points[i] < -1) p += 2;

        // The bonus shrinks as more checkers remain: v = 15 gives 32 / 16 = 2, and v = 0 gives 32.
        if(play)
            o += 32 / (v + 1);
        else
            p += 16 / (u + 1);
        // Scales the difference; for example p - o = 72 gives 20.
        return 100*(p - o) / 360;
    }

    /**
     * Both branches land on an odd row: i = 3 reads row 5, and i = 8 reads row 9.
     */
    private static long stepValue(int i){
      if(i <= 0)
        return 0x400000L;
      if(i == 1)
        return 0x200000L;
      if(i == 2)
        return 1881565L;
      if(i == 4)
        return -1212993L;
      if(i == 6)
        return -3319395L;
      else
        return tableValue(i + ((i & 1) != 1 ? 1 : 2), 1) << 1;
    }

    /**
     * Shifting table entries by 12 makes 1024 equal 0x400000 (1.0). An i at or below 0 yields 1.0,
     * and a j at or below 0 yields 0.
     */
    private static long tableValue(int i, int j){
      if(i <= 0)
        return 0x400000L;
      if(j <= 0)
        return 0L;
      else
        return handTable[i - 1][j - 1] << 12;
    }

    // Values are fixed point with 22 fractional bits (0x400000 == 1.0).
    private static long computeEstimate(){
        long a1 = estimateInputs[0], a2 = estimateInputs[1], inv_a1 = 0x400000L - a1, inv_a2 = estimateInputs[3];
        long amin = a1 > 0 ? a2 << (int)(22L / a1) : 0;
        long amax  = inv_a1 > 0 ? inv_a2 << (int)(22L / inv_a1) : 0;
        long vect[] = new long[4];
        // With cubeValue 1 or cubeFlag set, the bounds are built with the away counts as given.
        // Otherwise the counts and amin/amax are swapped, and the result is mirrored back.
        if(cubeValue == 1 || cubeFlag) {
            fillEdges(vect, null, playerAway, opponentAway, (short)cubeValue, amin, amax);
        } else {
                fillEdges(vect, null, opponentAway, playerAway, (short)cubeValue, amax, amin);
                mirrorBounds(vect);
            }
        short k = cubeValue;
        // k doubles when the cube is at 1 and either side is one away.
        if(cubeValue == 1 && (playerAway == 1 || opponentAway == 1)) k = 2;
        long a5 = estimateInputs[2], b1 = a2 > 0 ? a5 << (int)(22L / a2) : 0;
        long a6 = estimateInputs[4], c1 = inv_a2 > 0 ? a6 << (int)(22L / inv_a2) : 0;
        long div;
        if(opponentAway > 1) {
			div = pairValue(playerAway - k * 3, opponentAway) - pairValue(playerAway - k * 2, opponentAway);
		} else {
			div = singleValue(playerAway - k * 3) - singleValue(playerAway - k * 2);
		}
		// vect[3] is capped at 1.0 here and vect[1] at -1.0 below, the ends of the -1..1 range.
		vect[3] += (((b1 * amin) >> 22) * div >> 22);
        if(vect[3] > 0x400000L)
            vect[3] = 0x400000L;
        if(playerAway > 1) {
			div = pairValue(playerAway, opponentAway - k * 3) - pairValue(playerAway, opponentAway - k * 2);
		} else {
			div = -(singleValue(opponentAway - k * 3) - singleValue(opponentAway - k * 2));
		}
        vect[1] += (((c1 * amax) >> 22) * div >> 22);
        if(vect[1] < -0x400000L)
            vect[1] = -0x400000L;
        long lowVec[] = new long[4];
        System.arraycopy(vect, 0, lowVec, 0, 4);
        // When a1 falls outside the segment, the segment is moved to run from the crossed end out
        // to 1.0 or to 0.
        if(a1 > vect[2]){
            vect[0] = vect[2];
            vect[1] = vect[3];
            vect[2] = 0x400000L;
            vect[3] = blendSelect(amin, b1, playerAway, opponentAway, k);
        } else if(a1 < vect[0]){
            vect[2] = vect[0];
            vect[3] = vect[1];
            vect[0] = 0;
            vect[1] = blendTriple(amax, c1, playerAway, opponentAway, k);
        }
        long lineVal = interpolate(vect, a1);
        long interpVal;
        if(playerAway != 1 && opponentAway != 1) {
            long d5 = vect[2] == 0x400000L ? vect[3] : blendSelect(amin, b1, playerAway, opponentAway, cubeValue);
            long e1  = vect[0] == 0 ? vect[1] : blendTriple(amax, c1, playerAway, opponentAway, cubeValue);
            if(cubeValue == 1) {
                if(a1 > lowVec[2]) {
                    lowVec[2] = 0x400000L;
                    lowVec[3] = d5;
                    interpVal = (lineVal + interpolate(lowVec, a1)) >> 1;
                } else if(a1 < lowVec[0]) {
                    lowVec[0] = 0;
                    lowVec[1] = e1;
                    interpVal = (lineVal + interpolate(lowVec, a1)) >> 1;
                } else {
                    lowVec[0] = 0;
                    lowVec[1] = e1;
                    long f2 = interpolate(lowVec, a1);
                    vect[2] = 0x400000L;
                    vect[3] = d5;
                    long f5 = interpolate(vect, a1);
                    interpVal = (f2 + f5) >> 1;
                }
            } else {
                if(cubeFlag) {
                    vect[2] = 0x400000L;
                    vect[3] = d5;
                } else {
                    vect[0] = 0;
                    vect[1] = e1;
                }
                interpVal = interpolate(vect, a1);
            }
        } else {
            interpVal = lineVal;
        }
        // The two weights sum to 0x400000 (3271557 + 922747 = 4194304), so the result is about 78%
        // lineVal and 22% interpVal, still on the 22-bit scale.
        return ((lineVal * 3271557L + interpVal * 922747L) >> 22);
    }

    /**
     * Each recursion doubles k and flips flag, so it stops once k reaches i or j. When vect2 is
     * given, it receives the bounds as they were before the final adjustment.
     */
    private static void fillBounds(long[] vect1, long[] vect2, int i, int j, short k, boolean flag, long amin, long amax){
        if(k == 1) {
            fillBounds(vect1, null, i, j, (short)(k << 1), true, amin, amax);
            long a1 = pairValue(i, j - k);
            long a5 = inverseInterp(vect1, a1);
            fillBounds(vect1, null, i, j, (short)(k << 1), false, amin, amax);
            long a2 = pairValue(i - k, j);
            long c5 = inverseInterp(vect1, a2);
            if(vect2 != null)
                System.arraycopy(vect1, 0, vect2, 0, 4);
            vect1[0] = a5;
            vect1[1] = a1;
            vect1[2] = c5;
            vect1[3] = a2;
        } else if(flag) {
            if(i <= k) {
                vect1[2] = 0x400000L;
                vect1[3] = 0x400000L;
                if(vect2 != null) {
                    vect2[2] = 0x400000L;
                    vect2[3] = 0x400000L;
                    vect2[0] = 0;
                    vect2[1] = blendPair(amax, i, j, (short)(k << 2));
                }
            } else {
                fillBounds(vect1, null, i, j, (short)(k << 1), !flag, amin, amax);
                long a2 = pairValue(i - k, j);
                long c5 = inverseInterp(vect1, a2);
                if(vect2 != null)
                    System.arraycopy(vect1, 0, vect2, 0, 4);
                vect1[3] = a2;
                vect1[2] = c5;
            }
            vect1[1] = blendPair(amax, i, j, k);
            vect1[0] = 0;
        } else {
            if(j <= k) {
                vect1[0] = 0;
                vect1[1] = -0x400000L;
                if(vect2 != null) {
                    vect2[0] = 0;
                    vect2[1] = -0x400000L;
                    vect2[2] = 0x400000L;
                    vect2[3] = blendRow(amin, i, j, (short)(k << 2));
                }
            } else {
                fillBounds(vect1, null, i, j, (short)(k << 1), !flag, amin, amax);
                long a1 = pairValue(i, j - k);
                long a5 = inverseInterp(vect1, a1);
                if(vect2 != null)
                    System.arraycopy(vect1, 0, vect2, 0, 4);
                vect1[0] = a5;
                vect1[1] = a1;
            }
            vect1[2] = 0x400000L;
            vect1[3] = blendRow(amin, i, j, k);
        }
    }

    private static void fillEdges(long[] vect1, long[] vect2, int i, int j, short k, long amin, long amax){
        // With both sides one away, the segment spans the full range from (0, -1) to (1, 1).
        if(i <= 1 || j <= 1) {
            if(i == 1 && j == 1) {
                 vect1[2] = 0x400000L;
                 vect1[3] = 0x400000L;
                 vect1[0] = 0;
                 vect1[1] = -0x400000L;
                 if(vect2 != null)
                     System.arraycopy(vect1, 0, vect2, 0, 4);
            } else if(k == 1) {
                int n = i == 1 ? j : i;
                long d = i == 1 ? amax : amin;
                vect1[0] = 0;
                vect1[1] = -0x400000L;
                vect1[2] = 0x400000L;
                vect1[3] = blendStep(d, n, (short)(k << 1));
                long a5 = singleValue(n - k);
                long a2 = inverseInterp(vect1, a5);
                if(vect2 != null)
                    System.arraycopy(vect1, 0, vect2, 0, 4);
                vect1[2] = a2;
                vect1[3] = a5;
                if(i == 1) {
                    mirrorBounds(vect1);
                    if(vect2 != null)
                        mirrorBounds(vect2);
                }
            } else if(j == 1) {
                vect1[0] = 0;
                vect1[1] = -0x400000L;
                vect1[2] = 0x400000L;
                vect1[3] = blendStep(amin, i, (short)(k << 1));
                if(vect2 != null)
                    System.arraycopy(vect1, 0, vect2, 0, 4);
            } else {
                vect1[2] = 0x400000L;
                vect1[3] = 0x400000L;
                vect1[0] = 0;
                vect1[1] = -blendStep(amax, j, k);
                if(vect2 != null) {
                    System.arraycopy(vect1, 0, vect2, 0, 4);
                    vect2[1] = -blendStep(amax, j, (short)(k << 2));
                }
            }
        } else {
            fillBounds(vect1, vect2, i, j, k, true, amin, amax);
        }
    }

    /**
     * Maps a 0..1 value onto -1..1: 0x300000 (0.75) becomes 0x200000 (0.5).
     */
    private static long pairValue(int i, int j){
      return (tableValue(i, j) << 1) - 0x400000L;
    }

    private static long singleValue(int i){
        return stepValue(i) * 0x400000L - 0x400000L;
    }

    /**
     * Computes (1 - alpha) * first + alpha * second on the 22-bit scale; the other blend helpers
     * nest the same mix.
     */
    private static long blendStep(long alpha, int i, short k){
        return ((0x400000L - alpha) * singleValue(i - k) + alpha * singleValue(i - 2 * k)) >> 22;
    }

    private static long blendChain(long alpha, long beta, byte i, byte j, short k){
        return ((0x400000L - alpha) * pairValue(i - k, j) + alpha * (((0x400000L - beta) * pairValue(i - 2 * k, j)) >> 22) + beta * pairValue(i - 3 * k, j)) >> 22;
    }

    private static long blendRow(long alpha, int i, int j, short k){
        return ((0x400000L - alpha) * pairValue(i - k, j) + alpha * pairValue(i - 2 * k, j)) >> 22;
    }

    private static long blendSelect(long alpha, long beta, byte i, byte j, short k){
        if(i == 1)
            return 0x400000L;
        if(j == 1)
            return blendDouble(alpha, beta, i, k);
        else
            return blendChain(alpha, beta, i, j, k);
    }

    private static long blendDouble(long alpha, long beta, int i, short k){
        return ((0x400000L - alpha) * singleValue(i - k) + alpha * ((0x400000L - beta) * singleValue(i - 2 * k) + beta * singleValue(i - 3 * k))) >> 22;
    }

    private static long blendTriple(long alpha, long beta, byte i, byte j, short k){
        if(j == 1)
            return -0x400000L;
        if(i == 1)
            return -blendDouble(alpha, beta, j, k);
        else
            return blendCross(alpha, beta, i, j, k);
    }

    private static long blendPair(long alpha, int i, int j, short k){
        return ((0x400000L - alpha) * pairValue(i, j - k) + alpha * (pairValue(i, j - (k << 1)))) >> 22;
    }

    private static long blendCross(long alpha, long beta, byte i, byte j, short k){
        return ((0x400000L - alpha) * pairValue(i, j - k) + alpha * (((0x400000L - beta) * pairValue(i, j - 2 * k) + beta * pairValue(i, j - 3 * k)) >> 22)) >> 22;
    }

    /**
     * Straight line through (vect[0], vect[1]) and (vect[2], vect[3]). Multiplying before dividing
     * keeps the fraction bits, and vect[0] must differ from vect[2].
     */
    private static long interpolate(long[] vect, long a) {
        return vect[1] + (vect[3] - vect[1]) * (a - vect[0]) / (vect[2] - vect[0]);
    }

    /**
     * Inverse of interpolate: the x at which the same line reaches v. vect[1] must differ from
     * vect[3].
     */
    private static long inverseInterp(long[] vect, long v) {
        return vect[0] + (v - vect[1]) * (vect[2] - vect[0]) / (vect[3] - vect[1]);
    }

    /**
     * Maps x to 1 - x and y to -y, swapping the ends so x stays ascending. For example, (0.2,
     * -0.5)-(0.6, 0.3) becomes (0.4, -0.3)-(0.8, 0.5).
     */
    private static void mirrorBounds(long[] table){
        long temp = table[0];
        table[0] = 0x400000L - table[2];
        table[2] = 0x400000L - temp;
        long da = -table[1];
        table[1] = -table[3];
        table[3] = da;
    }

    /**
     * Keeps only plays with the most moves: plays with fewer than frameBuffer[0] are dropped, and
     * a longer play restarts the list. A play that moves other checkers while some of its own stay
     * on the bar is dropped.
     */
    private static void recordSample(byte[] move, byte[] dice, byte[] board){
        byte d = board[26];
        byte v = move[0];
        if(v < frameBuffer[0])
            return;
        byte c = (byte)(d == 1 ? 25 : 0);
        if(board[c] != 0){
            byte l = board[c];
            if(l < 0)
                l = (byte)-l;
            boolean flag = false;
            // Counts moves taken from the bar until every bar checker is entered; any other move
            // before then sets flag.
            for(byte i = 0; i < move[0] && l != 0; i++) {
                if(move[1 + (i << 1)] == c)
                    l--;
                else
                    flag = true;
            }
            if(l != 0 && flag)
                return;
        }
        if(v > frameBuffer[0]) {
            entryCount = 0;
            frameBuffer[0] = v;
        }
        if(v == 1 && dice[0] == dice[1]) {
            byte h = dice[0] < dice[1] ? dice[0] : dice[1];
            byte min = (byte)(move[1] - move[2]);
            if(min < 0)
                min = (byte)-min;
            if(min == h && frameBuffer[1] != 0)
                return;
            if(min > h && frameBuffer[1] == 0)
                entryCount = 0;
        }
        // Once the buffer is full, further entries are dropped.
        if(entryCount >= 0x200)
            return;
        System.arraycopy(move, 0, frameBuffer, 2 + entryCount * 9, 9);
        entryCount++;
    }

    /**
     * Nine bytes cover the count and four from/to pairs, the same entry size recordSample copies.
     */
    private static void clearMoves(byte[] arg) {
        for (int i = 8; i >= 0; i--)
            arg[i] = 0;
    }

    /**
     * The layout is a count at [0] followed by from/to pairs. Nothing is bounds-checked, so arg
     * needs room for 1 + 2 * (count + 1) bytes.
     */
    private static void appendMove(byte[] arg, byte d, byte e) {
        byte count = arg[0];
        arg[1 + (count << 1) + 0] = d; // from
        arg[1 + (count << 1) + 1] = e; // to
        arg[0]++;
    }

    private static short readMove(byte[] arg, int idx, int k) {
        byte count = arg[idx];
        if (count > 0) {
            if (k < count) {
                // From goes in the high byte and to in the low byte, so from 13 to 8 gives 0x0D08.
                // A negative k returns the last move; an empty list or a k past the count gives 0.
                if (k < 0) return (short)((arg[idx + 1 + ((count - 1) << 1) + 0] << 8) | arg[idx + 1 + ((count - 1) << 1) + 1]);
                return (short)((arg[idx + 1 + (k << 1) + 0] << 8) | arg[idx + 1 + (k << 1) + 1]);
            }
        }
        return (short)0;
    }

    /**
     * The mover's sign is always taken from points[26], even when dest is given. A target of 0
     * means the checker leaves the board. Landing on a lone opposing checker sends that checker to
     * its side's bar.
     */
    private static void applyMoves(byte[] adt, int idx, byte[] dest) {
        byte[] g = dest == null ? points : dest;
        byte b = points[26];
        for (int i = 0; i < adt[0]; i++) {
            short d = readMove(adt, idx, i);
            byte d1 = (byte)(d >> 8);
            byte d2 = (byte)(d & 0xff);
            g[d1] -= b;
            if (d2 != 0) {
                if (g[d2] == (byte)-b) {
                    if (b == 1) g[0]--; else g[25]++; // put to BAR
                    g[d2] = b;
                } else
                    g[d2] += b;
            }
        }
    }

    /**
     * With flag set the board is mirrored for the other side: target[i] = -source[25 - i], and the
     * mover's sign is flipped.
     */
    private static void copyPoints(byte[] source, byte[] target, boolean flag){
        byte[] b1 = source == null ? points : source;
        if(flag) {
            for(int i = 0; i <= 25; i++)
                 target[i] = (byte)-b1[25 - i];
            target[26] = (byte)-b1[26];
        } else {
            System.arraycopy(b1, 0, target, 0, 27);
        }
    }

    /**
     * Positive checkers move toward point 1 and negative ones toward 24. A target is allowed when
     * it is empty, held by the mover, or holds a single opposing checker. The result has room for
     * 1 + 16 * 2 = 33 bytes. limit bounds the starting points: up to limit for the positive side,
     * from limit on for the negative side; -1 scans all. distance must be 1 to 6 for the bear-off
     * lookups.
     */
    private static byte[] generateMoves(byte distance, byte limit, boolean allowBearOff) {
        byte sign = points[26];
        byte[] result = new byte[33];
        result[0] = 0;
        for (byte i = 0; i <= 25; i++) {
            if (limit != -1) {
                if (sign == 1 && i > limit) break;
                if (sign == -1 && i < limit) continue;
            }
            if (points[i] * sign > 0) {
                byte k = (byte)(i - distance * sign);
                if (k >= 1 && k <= 24) {
                    if (points[k] == 0 || points[k] == (byte)-sign
                    || points[k] * sign > 0)
                    appendMove(result, i, k);
                }
            }
        }
        if (!allowBearOff) return result;
        // Bearing off from the exact point comes first. Otherwise only the farthest occupied home
        // point may bear off, and only with a larger distance.
        if (sign == 1) {
            if (points[distance] > 0) {
                appendMove(result, distance, (byte)0);
                return result;
            }
            for (byte i = 6; i >= 1; i--)
                if (points[i] > 0) {
                    if (distance >= i) appendMove(result, i, (byte)0);
                    return result;
                }
        } else {
            if (points[25 - distance] < 0) {
                appendMove(result, (byte)(25 - distance), (byte)0);
                return result;
            }
            for (byte i = 19; i <= 24; i++)
                if (points[i] < 0) {
                    if (distance >= (25 - i)) appendMove(result, i, (byte)0);
                    return result;
                }
        }
        return result;
    }
}
