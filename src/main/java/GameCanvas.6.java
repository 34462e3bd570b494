import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static boolean paused;

	public static byte dice1;

	public static byte difficulty;

	public static int page, flags, heldKeys, pressedKeys, releasedKeys;

	public static byte[] buffer;

	public static int arrayLength;

	public static Sprite backgroundLayer, currentState, diceSprite;

	public static Sprite[] iconSprites;

	public static Sprite board;

	public static int[] clipRects;

	public static int[] counters;

	public static String currentMessage;

	public static boolean isTopSelected;

	public static int fromPoint;

	public static String savedMessage;

	public static byte[] resourceBuffer;

	public static RecordStore recordStore;

	public static int countA;

	public static byte choiceBonus;

	public static Random random;

	static Sound sound;

	final protected void keyPressed(int keyCode) {
		int keyMask = keyToMask(keyCode);
		pressedKeys |= keyMask;
	}

	final protected void keyRepeated(int keyCode) {
		int keyMask = keyToMask(keyCode);
		pressedKeys |= keyMask;
	}

	final protected void keyReleased(int keyCode) {
		int keyMask = keyToMask(keyCode);
		// A key that is still in heldKeys is only withdrawn from pressedKeys and never reported as
		// released.
		if ((heldKeys & keyMask) != 0) {
			pressedKeys &= ~keyMask;
			return;
		}
		releasedKeys |= keyToMask(keyCode);
	}

	/**
	 * Keys -1 to -7 map to bits 1 to 7, digits to bits 8 to 17, '*' to bit 18 and '#' to bit 19.
	 * For example, '3' (51) gives 1 << 11. Any other key gives 0, so OR-ing it changes nothing.
	 */
	private static int keyToMask(int keyCode) {
		// arrows, fire and soft keys
		if (keyCode <= -1 && keyCode >= -7)
			return 1 << -keyCode;
		// digits '0'..'9'
		if (keyCode >= 48 && keyCode <= 57)
			return 1 << (keyCode - 48 + 8);
		// '*'
		if (keyCode == 42)
			return 0x00040000;
		// '#'
		if (keyCode == 35)
			return 0x00080000;
		return 0;
	}

	private static String readString(int index) {
		if (index < arrayLength) {
			// little-endian offset table, the characters follow at byte 344
			int idx = index * 2;
			int i = (buffer[idx + 0] & 0xFF) + ((buffer[idx + 1] & 0xFF) * 256);
			int j = (buffer[idx + 2] & 0xFF) + ((buffer[idx + 3] & 0xFF) * 256);

			StringBuffer strb = new StringBuffer();
			int k = 344;
			for (int q = i; q < j; q++) {
				strb.append((char) buffer[k + q]);
			}
			return strb.toString();
		} else {
			return "";
		}
	}

	private static void loadResource(String res, int fileLen) {
		resourceBuffer = new byte[fileLen];
		try {
			InputStream is = res.getClass().getResourceAsStream(res);
			is.read(resourceBuffer);
			is.close();
			System.gc();
		} catch (Exception e) {
			return;
		}
	}

	private static short readShort(int pos) {
		// The value is little-endian, so bytes 0x34, 0x12 give 0x1234. A high byte of 0x80 or more
		// makes the result negative.
		return (short) ((resourceBuffer[pos] & 0xFF) + ((resourceBuffer[pos + 1] & 0xFF) << 8));
	}

	private static void playSound(final int idx) {
		// Once stopSound has set choiceBonus to 1, nothing plays until it is changed.
		if (choiceBonus == 1)
			return;

		if (sound != null) {
			sound.stop();
		}

		// "/s" holds five tunes, each prefixed by its little-endian length
		InputStream in = "".getClass().getResourceAsStream("/s");
		try {
			int i = 0;
			// The stream is read in order, so every tune before idx has to be read through to skip
			// it.
			for (byte[] data = null; i < 5; ++i) {
				data = new byte[(in.read() & 0xFF) + ((in.read() & 0xFF) << 8)];
				in.read(data);
				if (i == idx) {
					sound = new Sound(data, Sound.FORMAT_TONE);
					break;
				}
			}
			in.close();
		} catch (Exception ex) {
		}
		sound.play(1);
	}

	private static void stopSound() {
		choiceBonus = 1;

		if (sound != null) {
			sound.stop();
		}
	}

	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		paused = false;
		isTopSelected = false;

		if (clipRects != null)
			restoreClips();

		// Returning to any of these states sets every flag bit.
		if (dice1 == 16 || dice1 == 10 || dice1 == 4 || dice1 == 14 || dice1 == 5 || dice1 == 7 || dice1 == 12) {
			flags = -1;
		}

		if (dice1 == 6) {
			resumeState(3);
		}
	}

	// backgammon

	private static int[][] table;

	private static byte[] counts2;

	private static byte[] bufferL;

	private static int count;

	private static byte[] candidateTable;

	private static long[] longTableC;

	private static byte levelP;

	private static byte levelQ;

	private static byte levelR;

	private static boolean flagR;

	private static void setPosition(byte levelShift, boolean flag, byte[] source) {
		// For example, a shift of 2 gives levelR = 4.
		levelR = (byte) (1 << levelShift);
		flagR = flag;
		// the points are taken in reverse order, the two bars go to both ends
		for (int i = 0; i < 24; i++) {
			// Source point 0 becomes counts2[24]. Source 24 and 26 are placed at the two ends, and
			// index 26 holds the side to move, which applyMove reads.
			counts2[i + 1] = source[23 - i];
		}
		counts2[25] = source[26];
		counts2[0] = source[24];
		counts2[26] = -1;
		System.arraycopy(counts2, 0, bufferL, 0, 27);
	}

	private static int evaluate(boolean pass) {
		int minusScore = 0;
		int plusScore = 0;
		int plusRun = 0;
		int minusRun = 0;
		int firstPlus = -1;
		int firstMinus = -1;
		int plusCount = 0;
		int minusCount = 0;
		int down = 24;
		int up = 1;
		int distance = 1;

		// walks the points from both ends at once
		while (down >= 0) {
			if (counts2[down] > 0 && firstPlus == -1)
				firstPlus = down;
			if (counts2[up] < 0 && firstMinus == -1)
				firstMinus = up;
			if (counts2[down] < 0) {
				minusCount += -counts2[down];
				// Minus checkers on points 18 and above count at half distance, and so do plus
				// checkers on points up to 6.
				if (down >= 18) {
					minusScore += -counts2[down] * distance / 2;
				} else {
					minusScore += -counts2[down] * distance;
				}
				if (firstPlus != -1) {
					++minusRun;
				}
			} else {
				// bonus for a run of 4, 5 or 6 occupied points
				if (minusRun == 4) {
					plusScore += 10;
				} else if (minusRun == 5) {
					plusScore += 15;
				} else if (minusRun == 6) {
					plusScore += 30;
				}
				minusRun = 0;
			}
			if (counts2[up] > 0) {
				plusCount += counts2[up];
				if (up <= 6) {
					plusScore += counts2[up] * distance / 2;
				} else {
					plusScore += counts2[up] * distance;
				}
				if (firstMinus != 0) {
					++plusRun;
				}
			} else {
				if (plusRun == 4) {
					minusScore += 10;
				} else if (plusRun == 5) {
					minusScore += 15;
				} else if (plusRun == 6) {
					minusScore += 30;
				}
				plusRun = 0;
			}
			--down;
			++up;
			++distance;
		}
		if (counts2[25] != 0) {
			for (int i = 1; i <= 6; ++i) {
				if (counts2[i] > 1) {
					plusScore += 2;
				}
			}
		}
		if (counts2[0] != 0) {
			for (int i = 24; i >= 18; --i) {
				if (counts2[i] < -1) {
					minusScore += 2;
				}
			}
		}
		// Adding 1 keeps the divisor above zero. With 15 checkers, 32 / 16 adds 2.
		if (pass) {
			plusScore += 32 / (minusCount + 1);
		} else {
			minusScore += 16 / (plusCount + 1);
		}
		// For example, 720 minus against 360 plus gives 100.
		final int score = (minusScore - plusScore) * 100 / 360;
		return score;
	}

	// the equity values below are fixed point numbers, 4194304 (1 << 22) being 1.0

	private static long singleEquity(final int away) {
		if (away <= 0)
			return 4194304L;
		if (away == 1)
			return 2097152L;
		if (away == 2)
			return 1881565L;
		if (away == 4)
			return -1212993L;
		if (away == 6)
			return -3319395L;
		// An odd count is raised by 2 and an even one by 1, so 3 looks up 5 and 8 looks up 9. The
		// looked-up value is then doubled.
		return tableEquity(away + ((away & 0x1) == 0x1 ? 2 : 1), 1) << 1;
	}

	private static long tableEquity(final int own, final int other) {
		if (own <= 0)
			return 4194304L;
		if (other <= 0)
			return 0L;
		// Table entries are shifted left by 12, so the table holds values on a scale where 1024
		// means 1.0. Both arguments are counted from 1, and the table must have at least own rows
		// and other columns.
		return table[own - 1][other - 1] << 12;
	}

	private static long matchEquity() {
		final long chance = longTableC[0];
		final long ownRate = longTableC[1];
		final long otherChance = 4194304L - chance;
		final long otherRate = longTableC[3];
		// A chance of zero gives a weight of zero, which avoids dividing 22 by zero.
		final long ownWeight = (chance > 0L) ? (ownRate << (int) (22L / chance)) : 0L;
		final long otherWeight = (otherChance > 0L) ? (otherRate << (int) (22L / otherChance)) : 0L;
		final long[] line = new long[4];
		// In any other case the line is built with the two sides swapped, then mirrored back into
		// this side's view.
		if (levelR == 1 || flagR) {
			buildLine(line, null, levelP, levelQ, levelR, ownWeight, otherWeight);
		} else {
			buildLine(line, null, levelQ, levelP, levelR, otherWeight, ownWeight);
			mirror(line);
		}
		// The step is 2 only when levelR is 1 and one side stands at 1.
		final short step = (levelR == 1 && (levelP == 1 || levelQ == 1)) ? 2 : levelR;
		final long ownRate2 = longTableC[2];
		final long ownWeight2 = (ownRate > 0L) ? (ownRate2 << (int) (22L / ownRate)) : 0L;
		final long otherRate2 = longTableC[4];
		final long otherWeight2 = (otherRate > 0L) ? (otherRate2 << (int) (22L / otherRate)) : 0L;
		final long ownGain = (levelQ > 1) ? (tableScore(levelP - 3 * step, levelQ) - tableScore(levelP - 2 * step, levelQ)) : (singleScore(levelP - 3 * step) - singleScore(levelP - 2 * step));
		line[3] += ((ownWeight2 * ownWeight >> 22) * ownGain >> 22);
		// The raised endpoint is clamped to 1.0.
		if (line[3] > 4194304L) {
			line[3] = 4194304L;
		}
		final long otherGain = (levelP > 1) ? (tableScore(levelP, levelQ - 3 * step) - tableScore(levelP, levelQ - 2 * step)) : (-(singleScore(levelQ - 3 * step) - singleScore(levelQ - 2 * step)));
		line[1] += ((otherWeight2 * otherWeight >> 22) * otherGain >> 22);
		// The lowered endpoint is clamped to -1.0.
		if (line[1] < -4194304L) {
			line[1] = -4194304L;
		}
		final long[] saved = new long[4];
		System.arraycopy(line, 0, saved, 0, 4);
		// When chance falls outside the line's x range, the nearer end is moved out to 1.0 or 0 so
		// that interpolate does not extrapolate.
		if (chance > line[2]) {
			line[0] = line[2];
			line[1] = line[3];
			line[2] = 4194304L;
			line[3] = upperEquity(ownWeight, ownWeight2, levelP, levelQ, step);
		} else if (chance < line[0]) {
			line[2] = line[0];
			line[3] = line[1];
			line[0] = 0L;
			line[1] = lowerEquity(otherWeight, otherWeight2, levelP, levelQ, step);
		}
		final long equity = interpolate(line, chance);
		long result;
		if (levelP == 1 || levelQ == 1) {
			result = equity;
		} else {
			final long upper = (line[2] == 4194304L) ? line[3] : upperEquity(ownWeight, ownWeight2, levelP, levelQ, levelR);
			final long lower = (line[0] == 0L) ? line[1] : lowerEquity(otherWeight, otherWeight2, levelP, levelQ, levelR);
			if (levelR == 1) {
				if (chance > saved[2]) {
					saved[2] = 4194304L;
					saved[3] = upper;
					result = (interpolate(saved, chance) + equity >> 1);
				} else if (chance < saved[0]) {
					saved[0] = 0L;
					saved[1] = lower;
					result = (interpolate(saved, chance) + equity >> 1);
				} else {
					saved[0] = 0L;
					saved[1] = lower;
					final long lowerResult = interpolate(saved, chance);
					line[2] = 4194304L;
					line[3] = upper;
					result = (lowerResult + interpolate(line, chance) >> 1);
				}
			} else {
				if (flagR) {
					line[2] = 4194304L;
					line[3] = upper;
				} else {
					line[0] = 0L;
					line[1] = lower;
				}
				result = interpolate(line, chance);
			}
		}
		// weighted blend of both estimates
		return (3271557L * equity + 922747L * result >> 22);
	}

	private static void buildSide(final long[] line, final long[] saved, final int own, final int other, final short step, final boolean upper, final long ownWeight, final long otherWeight) {
		if (step == 1) {
			buildSide(line, null, own, other, (short) (step << 1), true, ownWeight, otherWeight);
			final long score = tableScore(own, other - step);
			final long point = inverseInterpolate(line, score);
			buildSide(line, null, own, other, (short) (step << 1), false, ownWeight, otherWeight);
			final long score2 = tableScore(own - step, other);
			final long point2 = inverseInterpolate(line, score2);
			if (saved != null) {
				System.arraycopy(line, 0, saved, 0, 4);
			}
			line[0] = point;
			line[1] = score;
			line[2] = point2;
			line[3] = score2;
			return;
		}
		if (upper) {
			if (own <= step) {
				line[2] = 4194304L;
				line[3] = 4194304L;
				if (saved != null) {
					saved[2] = 4194304L;
					saved[3] = 4194304L;
					saved[0] = 0L;
					saved[1] = otherMix(otherWeight, own, other, (short) (step << 2));
				}
			} else {
				buildSide(line, null, own, other, (short) (step << 1), !upper, ownWeight, otherWeight);
				final long score = tableScore(own - step, other);
				final long point = inverseInterpolate(line, score);
				if (saved != null) {
					System.arraycopy(line, 0, saved, 0, 4);
				}
				line[3] = score;
				line[2] = point;
			}
			line[1] = otherMix(otherWeight, own, other, step);
			line[0] = 0L;
		} else {
			if (other <= step) {
				line[0] = 0L;
				line[1] = -4194304L;
				if (saved != null) {
					saved[0] = 0L;
					saved[1] = -4194304L;
					saved[2] = 4194304L;
					saved[3] = ownMix(ownWeight, own, other, (short) (step << 2));
				}
			} else {
				buildSide(line, null, own, other, (short) (step << 1), !upper, ownWeight, otherWeight);
				final long score = tableScore(own, other - step);
				final long point = inverseInterpolate(line, score);
				if (saved != null) {
					System.arraycopy(line, 0, saved, 0, 4);
				}
				line[0] = point;
				line[1] = score;
			}
			line[2] = 4194304L;
			line[3] = ownMix(ownWeight, own, other, step);
		}
	}

	private static void buildLine(final long[] line, final long[] saved, final int own, final int other, final short step, final long ownWeight, final long otherWeight) {
		if (own <= 1 || other <= 1) {
			if (own == 1 && other == 1) {
				line[2] = 4194304L;
				line[3] = 4194304L;
				line[0] = 0L;
				line[1] = -4194304L;
				if (saved != null) {
					System.arraycopy(line, 0, saved, 0, 4);
				}
				return;
			}
			if (step == 1) {
				int away = own;
				long weight = ownWeight;
				if (own == 1) {
					away = other;
					weight = otherWeight;
				}
				line[0] = 0L;
				line[1] = -4194304L;
				line[2] = 4194304L;
				line[3] = singleMix(weight, away, (short) (step << 1));
				final long score = singleScore(away - step);
				final long point = inverseInterpolate(line, score);
				if (saved != null) {
					System.arraycopy(line, 0, saved, 0, 4);
				}
				line[2] = point;
				line[3] = score;
				if (own == 1) {
					mirror(line);
					if (saved != null) {
						mirror(saved);
					}
				}
			} else if (other == 1) {
				line[0] = 0L;
				line[1] = -4194304L;
				line[2] = 4194304L;
				line[3] = singleMix(ownWeight, own, (short) (step << 1));
				if (saved != null) {
					System.arraycopy(line, 0, saved, 0, 4);
				}
			} else {
				line[2] = 4194304L;
				line[3] = 4194304L;
				line[0] = 0L;
				line[1] = -singleMix(otherWeight, other, step);
				if (saved != null) {
					System.arraycopy(line, 0, saved, 0, 4);
					saved[1] = -singleMix(otherWeight, other, (short) (step << 2));
				}
			}
		} else {
			buildSide(line, saved, own, other, step, true, ownWeight, otherWeight);
		}
	}

	private static long tableScore(final int own, final int other) {
		return (tableEquity(own, other) << 1) - 4194304L;
	}

	private static long singleScore(final int away) {
		return (singleEquity(away) << 22) - 4194304L;
	}

	private static long singleMix(final long weight, final int away, final short step) {
		// The result is (1 - weight) * a + weight * b in fixed point. A weight of 2097152 gives
		// the plain average of the two scores.
		return (4194304L - weight) * singleScore(away - step) + weight * singleScore(away - 2 * step) >> 22;
	}

	private static long ownMix3(final long weight, final long weight2, final byte own, final byte other, final short step) {
		return (4194304L - weight) * tableScore(own - step, other) + weight * ((4194304L - weight2) * tableScore(own - 2 * step, other) >> 22) + weight2 * tableScore(own - 3 * step, other) >> 22;
	}

	private static long ownMix(final long weight, final int own, final int other, final short step) {
		return (4194304L - weight) * tableScore(own - step, other) + weight * tableScore(own - 2 * step, other) >> 22;
	}

	private static long upperEquity(final long weight, final long weight2, final byte own, final byte other, final short step) {
		if (own == 1)
			return 4194304L;
		if (other == 1)
			return singleMix3(weight, weight2, own, step);
		return ownMix3(weight, weight2, own, other, step);
	}

	private static long singleMix3(final long weight, final long weight2, final int away, final short step) {
		return (4194304L - weight) * singleScore(away - step) + weight * ((4194304L - weight2) * singleScore(away - 2 * step) + weight2 * singleScore(away - 3 * step)) >> 22;
	}

	private static long lowerEquity(final long weight, final long weight2, final byte own, final byte other, final short step) {
		if (other == 1)
			return -4194304L;
		if (own == 1)
			return -singleMix3(weight, weight2, other, step);
		return otherMix3(weight, weight2, own, other, step);
	}

	private static long otherMix(final long weight, final int own, final int other, final short step) {
		return (4194304L - weight) * tableScore(own, other - step) + weight * tableScore(own, other - (step << 1)) >> 22;
	}

	private static long otherMix3(final long weight, final long weight2, final byte own, final byte other, final short step) {
		return (4194304L - weight) * tableScore(own, other - step) + weight * ((4194304L - weight2) * tableScore(own, other - 2 * step) + weight2 * tableScore(own, other - 3 * step) >> 22) >> 22;
	}

	// value on the line through (line[0], line[1]) and (line[2], line[3]) at x
	private static long interpolate(final long[] line, final long x) {
		// The two x values must differ or this divides by zero. For example, the line from (0,
		// -1.0) to (1.0, 1.0) gives 0 at x = 0.5.
		return line[1] + (line[3] - line[1]) * (x - line[0]) / (line[2] - line[0]);
	}

	// x on the same line where it reaches the value y
	private static long inverseInterpolate(final long[] line, final long y) {
		// The two y values must differ, for the same reason as in interpolate.
		return line[0] + (y - line[1]) * (line[2] - line[0]) / (line[3] - line[1]);
	}

	private static void mirror(final long[] line) {
		final long x = line[0];
		// x becomes 1.0 - x and the values are negated. The endpoints trade places so line[0]
		// stays the smaller x. For example, (0.25, -0.5)(0.75, 0.3) becomes (0.25, -0.3)(0.75,
		// 0.5).
		line[0] = 4194304L - line[2];
		line[2] = 4194304L - x;
		final long y = line[1];
		line[1] = -line[3];
		line[3] = -y;
	}

	private static void recordMove(byte[] move, byte[] dice, final byte[] position) {
		final byte side = position[26];
		byte length;
		// Only moves that use the most dice are kept. A shorter move is dropped, and a longer one
		// restarts the list.
		if ((length = move[0]) < candidateTable[0])
			return;

		// checkers on the bar have to enter before any other checker moves
		final byte bar = (byte) ((side == 1) ? 25 : 0);
		if (position[bar] != 0) {
			byte onBar;
			if ((onBar = position[bar]) < 0) {
				onBar = (byte) -onBar;
			}
			boolean movedOther = false;
			for (byte i = 0; i < move[0] && onBar != 0; ++i) {
				if (move[1 + (i * 2 + 0)] == bar) {
					--onBar;
				} else {
					movedOther = true;
				}
			}
			// The move is rejected only when checkers are still left on the bar after another
			// checker has moved.
			if (onBar != 0 && movedOther)
				return;
		}

		if (length > candidateTable[0]) {
			count = 0;
			candidateTable[0] = length;
		}
		if (length == 1 && dice[0] == dice[1]) {
			final byte die = (dice[0] < dice[1]) ? dice[0] : dice[1];
			byte distance;
			if ((distance = (byte) (move[1] - move[2])) < 0) {
				distance = (byte) -distance;
			}
			if (distance == die && candidateTable[1] != 0)
				return;
			if (distance > die && candidateTable[1] == 0) {
				count = 0;
			}
		}
		// Each candidate takes 9 bytes starting at offset 2. With 512 entries, candidateTable
		// needs 4610 bytes.
		if (count >= 512)
			return;
		System.arraycopy(move, 0, candidateTable, 2 + count * 9, 9);
		++count;
	}

	private static void clearCounts(final byte[] move) {
		// This clears the pair count and the four from/to pairs that fit in 9 bytes.
		for (int i = 8; i >= 0; --i) {
			move[i] = 0;
		}
	}

	private static void addPair(final byte[] move, final byte from, final byte to) {
		final byte pairs = move[0];
		// move[0] counts the pairs. Pair k sits at 1 + 2k, so at most 4 pairs fit in a 9-byte
		// move.
		move[1 + (pairs * 2 + 0)] = from;
		move[1 + (pairs * 2 + 1)] = to;
		++move[0];
	}

	private static short getPair(final byte[] moves, final int offset, final int index) {
		byte pairs;
		if ((pairs = moves[offset]) > 0 && index < pairs) {
			if (index >= 0) {
				// The from point goes in the high byte and the to point in the low byte, so 13 to
				// 8 becomes 0x0D08. The result is 0 when there are no pairs or when the index is
				// past the last pair.
				return (short) (moves[offset + 1 + (index * 2 + 0)] << 8 | moves[offset + 1 + (index * 2 + 1)]);
			}
			// a negative index picks the last pair
			final int last = pairs - 1;
			return (short) (moves[offset + 1 + (last * 2 + 0)] << 8 | moves[offset + 1 + (last * 2 + 1)]);
		} else {
			return 0;
		}
	}

	private static void applyMove(final byte[] moves, final int offset, final byte[] target) {
		final byte[] points = (target == null) ? counts2 : target;
		final byte side = counts2[26];
		for (byte i = 0; i < moves[0]; ++i) {
			final short pair = getPair(moves, offset, i);
			final byte from = (byte) (pair >> 8);
			final byte to = (byte) (pair & 0xFF);
			points[from] -= side;
			// A destination of 0 only removes the checker from its point.
			if (to != 0) {
				// a single opposing checker is hit and sent to the bar
				if (points[to] == -side) {
					if (side == 1) {
						--points[0];
					} else {
						++points[25];
					}
					points[to] = side;
				} else {
					points[to] += side;
				}
			}
		}
	}

	private static void copyCounts(byte[] src, final byte[] dest, final boolean flip) {
		final byte[] points = (src == null) ? counts2 : src;
		if (flip) {
			for (int i = 0; i <= 25; ++i) {
				// Points are reversed and negated so the position is seen from the other side. The
				// side byte is negated as well.
				dest[i] = (byte) -points[25 - i];
			}
			dest[26] = (byte) -points[26];
			return;
		}
		System.arraycopy(points, 0, dest, 0, 27);
	}

}
