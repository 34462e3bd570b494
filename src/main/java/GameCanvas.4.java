import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean  paused;
    public static byte     dice1;
    public static byte     dice2;
    public static byte     difficulty;
    public static int      flags;
    public static long     deadlineMillis;
    public static int      heldKeys;
    public static int      pressedKeys;
    public static int      cursorY;
    public static int      releasedKeys;
    public static int      levelIndex;
    public static Sprite   cursorSprite;
    public static Sprite   boardSprite;
    public static Sprite   diceSprite;
    public static Sprite   diceSprite1;
    public static Sprite   blueSprite;
    public static Sprite[] arrowSprites;
    public static int      redrawFlags;     // bitfield of redraw regions
    public static int[]    counters;
    public static int      menuCount;
    public static int      lastChoice;
    public static int      menuOffset;
    public static int[]    choices;
    public static int      choiceCount;
    public static boolean  confirmed;
    public static boolean  firstMove;
    public static boolean  flagC;
    public static String   currentMessage;
    public static int      messageType;
    public static int      fromPoint;
    public static int      hoverPoint;
    public static String   savedMessage;
    public static int      moveStart;
    public static int      moveEnd;
    public static int      prevPips;
    public static RecordStore recordStore;
    public static int      savedIndex;
    public static byte[]   pointFlags;      // per-point highlight flags
    public static byte[]   pointCounts;     // signed per-point piece counts; 24 and 26 hold the bars, 25 and 27 the borne-off pieces
    public static byte[]   cardsB;          // per-destination dice used to reach each point
    public static int      bonusA;
    public static int      firstDie;
    public static int      secondDie;
    public static int      doublesLeft;     // pips still to play when a double was rolled
    public static boolean  canDouble;       // first die still unused
    public static boolean  canDoubleB;      // second die still unused
    public static boolean  canDoubleRoll;
    public static boolean  canDoubleBonus;
    public static boolean  crawfordUsed;
    public static int      countE;
    public static int      countF;
    /**
     * With direction 1, the bar is 26 (25 + direction) and the borne-off slot is 27 (26 +
     * direction). With -1, they are 24 and 25.
     */
    public static int      direction;
    public static int      cubeLevel;
    public static boolean  cubeAvailable;
    public static int      cubeOwner;
    public static boolean  autoDouble;
    public static int      barPoint;
    public static int[]    borneOff;
    public static int[]    barCounts;
    public static byte[]   barPoints;
    public static int[]    cursorLetters;
    public static byte     gamePhase;
    public static byte     playerCount;
    public static byte     aiLevel;
    public static byte     choiceBonus;
    public static int      bonusScore;
    public static int      score;
    public static int      bestTime;
    public static byte     attemptCount;
    public static byte[]   playerIds;
    public static int      bestA;
    public static int      bestB;
    public static byte     levelTicks;
    public static boolean  flagP;
    public static Random   random;
    public static byte     menuDir;
    public static byte     bottomLabelBase;
    public static boolean  dirty;
    static byte[]          moveLog; // 250-byte save record buffer


    private static boolean canMove() {
        // While the side to move has pieces on its bar, only entering moves count.
        if (pointCounts[25 + direction] != 0) {
            // Direction 1 enters on points 0 to 5 and direction -1 on points 23 to 18. For
            // example, a 6 enters on 5 or on 18.
            int entry = direction == 1 ? firstDie - 1 : 24 - firstDie;
            // An entry point is open when it is empty, holds own pieces, or holds a single
            // opposing piece (product -1).
            if (canDouble && pointCounts[entry] * direction >= -1) {
                return true;
            }

            entry = direction == 1 ? secondDie - 1 : 24 - secondDie;
            if (canDoubleB && pointCounts[entry] * direction >= -1) {
                return true;
            }

            return false;
        } else {
            if (firstDie == secondDie) {
                if (doublesLeft == 0) {
                    return false;
                }

                for (int i = 0; i < 24; i++) {
                    if (pointCounts[i] * direction > 0
                            && (canLandOn(i, i + direction * firstDie) || isLegalMove(i, firstDie))) {
                        return true;
                    }
                }
            } else {
                // With both dice used, nothing is left to play.
                if (!(canDouble || canDoubleB)) {
                    return false;
                }

                for (int i = 0; i < 24; ++i) {
                    if (pointCounts[i] * direction > 0 && (canDouble && (canLandOn(i, i + direction * firstDie) || isLegalMove(i, firstDie)) || canDoubleB && (canLandOn(i, i + direction * secondDie) || isLegalMove(i, secondDie)))) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Returns the first point holding pieces for side from. That is its bar (25 + from) if
     * occupied; otherwise the highest negative point for -1, or the lowest positive point for any
     * other value. Returns -1 when there is none.
     */
    private static int findNextPoint(int from) {
        if (pointCounts[25 + from] != 0) {
            return 25 + from;
        } else {
            int point;
            if (from == -1) {
                int i;
                for (i = 23; i >= 0 && pointCounts[i] >= 0; --i) {
                }

                point = i >= 0 ? i : -1;
            } else {
                int i;
                for (i = 0; i < 24 && pointCounts[i] <= 0; ++i) {
                }

                point = i < 24 ? i : -1;
            }

            return point;
        }
    }

    /**
     * Marks the destinations reachable from point from. cardsB records the dice used: bit 8 is the
     * first die, 16 the second and 24 both. For a double, cardsB holds the number of die uses
     * instead, which applyMove reads back with & 7. Pieces of the side to move on its bar take
     * precedence over from. With the bar empty, a from of -1 marks nothing and a from below -1
     * only clears the old marks.
     */
    private static void computeMoves(int from) {
        for (int i = 0; i < 28; i++) {
            // A point marked with bit 4 by the previous call keeps bits 1 and 2 instead. -5 is ~4,
            // so only bit 4 is cleared.
            if ((pointFlags[i] & 4) != 0) {
                pointFlags[i] &= -5;
                pointFlags[i] |= 3;
            }
            cardsB[i] = 0;
        }

        if (from < -1) {
            return;
        }

        int pip;
        if ((pip = pointCounts[25 + direction] * direction) > 0) {
            int from2;
            int to1;
            int to2;
            if (direction == 1) {
                from2 = firstDie - 1;
                to2 = secondDie - 1;
            } else {
                from2 = 24 - firstDie;
                to2 = 24 - secondDie;
            }

            if (firstDie == secondDie) {
                int maxSteps;
                // Every other piece on the bar still needs one die, so the entering piece may take
                // only the rest. For example, doublesLeft 4, bar count 2 and countE 1 give (4 - 2)
                // / 1 + 1 = 3 steps. A result of zero or less is raised to 1 so the entry point
                // itself is still checked.
                if ((maxSteps = (doublesLeft - pip) / countE + 1) <= 0) {
                    maxSteps = 1;
                }

                for (int step = 0;
                        step < maxSteps && pointCounts[from2] * direction >= -1;
                        ++step) {
                    pointFlags[from2] |= 5;
                    cardsB[from2] = (byte) (countE * (step + 1));
                    from2 += direction * firstDie;
                }
            } else {
                if (canDouble && pointCounts[from2] * direction >= -1) {
                    pointFlags[from2] |= 5;
                    cardsB[from2] |= 8;
                    to1 = from2 + direction * secondDie;
                    // The second die may carry the same piece on only when it is the only piece on
                    // the bar. Otherwise the second die must enter the next bar piece.
                    if (pip < 2 && canDoubleB && pointCounts[to1] * direction >= -1) {
                        pointFlags[to1] |= 5;
                        cardsB[to1] |= 24;
                    }
                }

                if (canDoubleB && pointCounts[to2] * direction >= -1) {
                    pointFlags[to2] |= 5;
                    cardsB[to2] |= 16;
                    to1 = to2 + direction * firstDie;
                    if (pip < 2 && canDouble && pointCounts[to1] * direction >= -1) {
                        pointFlags[to1] |= 5;
                        cardsB[to1] |= 24;
                    }
                }
            }

            return;
        } else if (from < 0) {
            return;
        } else {
            // The move direction comes from the sign of the pieces on from, not from direction. An
            // empty point counts as moving upwards.
            byte pip1 = -1;
            if (pointCounts[from] >= 0) {
                pip1 = 1;
            }

            int target;
            int count;
            if (firstDie == secondDie) {
                target = from + pip1 * firstDie;

                for (count = 0; count < doublesLeft / countE; ++count) {
                    if (canLandOn(from, target)) {
                        pointFlags[target] |= 5;
                        cardsB[target] = (byte) (countE * (count + 1));
                        target += pip1 * firstDie;
                    } else {
                        // previous is the last point reached, which is from itself on the first
                        // pass. Whether or not the piece can bear off from there, the chain of
                        // steps ends.
                        int previous = target - pip1 * firstDie;
                        if (!canMoveWithDie(previous, firstDie, from, previous, countE)) {
                            break;
                        }

                        pointFlags[26 + direction] |= 5;
                        cardsB[26 + direction] = (byte) (countE * (count + 1));
                        break;
                    }
                }
            } else {
                boolean destA = false;
                boolean destB = false;

                if (canDouble) {
                    target = from + pip1 * firstDie;
                    if (canLandOn(from, target)) {
                        pointFlags[target] |= 5;
                        cardsB[target] |= 8;
                        destA = true;
                    } else if (isLegalMove(from, firstDie)) {
                        pointFlags[26 + direction] |= 5;
                        cardsB[26 + direction] |= 8;
                    }
                }

                if (canDoubleB) {
                    target = from + pip1 * secondDie;
                    if (canLandOn(from, target)) {
                        pointFlags[target] |= 5;
                        cardsB[target] |= 16;
                        destB = true;
                    } else if (isLegalMove(from, secondDie) && ((cardsB[26 + direction] & 8) == 0 || countE > 1)) {
                        pointFlags[26 + direction] |= 5;
                        cardsB[26 + direction] |= 16;
                    }
                }

                if (canDouble && canDoubleB && (destA || destB)) {
                    target = from + pip1 * (firstDie + secondDie);
                    if (canLandOn(from, target)) {
                        pointFlags[target] |= 5;
                        cardsB[target] |= 24;
                    }

                    target = from + pip1 * firstDie;
                    count = from + pip1 * secondDie;
                    if ((canMoveWithDie(target, secondDie, from, target, 1) || canMoveWithDie(count, firstDie, from, count, 1))
                            && (cardsB[26 + direction] & 24) == 0) {
                        pointFlags[26 + direction] |= 5;
                        cardsB[26 + direction] |= 24;
                    }
                }

            }
        }
    }

    /**
     * Consumes the dice that computeMoves recorded in cardsB for reaching destination from.
     */
    private static void applyMove(int from) {
        canDoubleRoll = false;
        redrawFlags |= 2;

        if (firstDie == secondDie) {
            // For a double, both die flags drop together once doublesLeft reaches zero.
            doublesLeft -= cardsB[from] & 7;
            canDouble = canDoubleB = doublesLeft != 0;
        } else {
            canDouble &= (cardsB[from] & 8) == 0;
            canDoubleB &= (cardsB[from] & 16) == 0;
        }

        // 1 - direction maps direction 1 to borneOff[0] and -1 to borneOff[2], the two entries
        // that are saved. countF is consumed here.
        borneOff[1 - direction] = borneOff[1 - direction] + countF;
        countF = 0;
        redrawFlags |= 2;
    }

    /**
     * Returns true if either side has borne off all 15 pieces,
     * or if barPoint is non-zero.
     */
    private static boolean isGameOver() {
        if (Math.abs(pointCounts[27]) == 15 || Math.abs(pointCounts[25]) == 15) {
            return true;
        }
        return barPoint != 0;
    }

    // -----------------------------------------------------------------------
    // Persistence: save/load game snapshots to RMS record store
    // -----------------------------------------------------------------------

    /**
     * Loads slot {@code slot} of the single 250-byte record in the
     * "Backgammon.sav" record store. Slot 0 holds the settings and records,
     * slots 1 to 3 hold saved games. If the record does not exist yet it is
     * created and the settings are saved instead.
     */
    private static void loadGame(int slot) {
        boolean exists = true;

        try {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            // A new store gets its single record here. The first record added to a new store has
            // ID 1, the ID every access uses.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(moveLog, 0, 250);
                exists = false;
            } else {
                recordStore.getRecord(1, moveLog, 0);
            }
        } catch (Exception e) { // Error loading game
        }

        // The close sits in its own try so it still runs after a failed open or read. Failures are
        // ignored, and decoding then uses whatever moveLog already holds.
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) { // Error loading game
        }

        // On first run, the current settings are written into the fresh record instead of decoding
        // it.
        if (!exists) {
            saveGame(0);
            return;
        }

        savedIndex = moveLog[0];
        // Slot offsets are 0, 62, 125 and 187 (slot * 250 / 4). Byte 0 is the bitmask of used
        // slots, so slot 0 data starts at byte 1 and runs to byte 18.
        int t = slot * 250 / 4;

        if (slot == 0) {
            ++t;
            // choiceBonus is stored inverted, as is playerCount (2 - value). A zeroed slot
            // therefore reads as choiceBonus 1 and playerCount 2.
            choiceBonus = (byte) (1 - moveLog[t++]);
            playerIds[2] = moveLog[t++];
            playerIds[0] = moveLog[t++];
            playerIds[1] = moveLog[t++];
            // The int is stored big-endian. & 255 undoes the sign extension of each byte; for
            // example, 0, 0, 1, 44 gives 300.
            bestA = ((moveLog[t++] & 255) << 24) + ((moveLog[t++] & 255) << 16) + ((moveLog[t++] & 255) << 8) + (moveLog[t++] & 255);
            bestB = ((moveLog[t++] & 255) << 24) + ((moveLog[t++] & 255) << 16) + ((moveLog[t++] & 255) << 8) + (moveLog[t++] & 255);
            levelTicks = moveLog[t++];
            canDoubleBonus = moveLog[t++] == 1;
            barPoints[2] = moveLog[t++];
            barPoints[0] = moveLog[t++];
            aiLevel = moveLog[t++];
            diceSprite1.paletteIndex = aiLevel;
            blueSprite.paletteIndex = aiLevel;
            playerCount = (byte) (2 - moveLog[t++]);
        }

        // A game slot takes 55 bytes: 28 points, 19 single bytes and two 4-byte ints. Slot 2 adds
        // attemptCount as a 56th byte. All of this stays within the 62 bytes before the next slot.
        if (slot == 1 || slot == 2 || slot == 3) {
            for (int s = 0; s < 28; ++s) {
                pointCounts[s] = moveLog[t++];
            }

            borneOff[2] = moveLog[t++];
            borneOff[0] = moveLog[t++];
            barCounts[2] = moveLog[t++];
            barCounts[0] = moveLog[t++];
            direction = moveLog[t++];
            firstDie = moveLog[t++];
            secondDie = moveLog[t++];
            cubeLevel = moveLog[t++];
            cubeAvailable = moveLog[t++] == 1;
            playerCount = (byte) (2 - moveLog[t++]);
            cubeOwner = moveLog[t++];
            barPoint = moveLog[t++];
            autoDouble = moveLog[t++] == 1;
            barPoints[2] = moveLog[t++];
            barPoints[0] = moveLog[t++];
            cursorLetters[2] = moveLog[t++];
            cursorLetters[0] = moveLog[t++];
            aiLevel = moveLog[t++];
            diceSprite1.paletteIndex = aiLevel;
            blueSprite.paletteIndex = aiLevel;
            crawfordUsed = moveLog[t++] == 1;
            bonusScore = ((moveLog[t++] & 255) << 24) + ((moveLog[t++] & 255) << 16) + ((moveLog[t++] & 255) << 8) + (moveLog[t++] & 255);
            score = ((moveLog[t++] & 255) << 24) + ((moveLog[t++] & 255) << 16) + ((moveLog[t++] & 255) << 8) + (moveLog[t++] & 255);
            bestTime = score;
        }

        if (slot == 2) {
            attemptCount = moveLog[t];
        }
    }

    /**
     * Writes slot {@code slot} into the shared record and marks it as used.
     */
    private static void saveGame(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            // The whole record is read first so the other slots survive the full 250-byte rewrite
            // below.
            recordStore.getRecord(1, moveLog, 0);
            savedIndex |= 1 << slot;
            moveLog[0] = (byte) savedIndex;
        } catch (Exception e) { // Error saving game
        }

        int i = slot * 250 / 4;

        if (slot == 0) {
            // OR keeps the bits of the other slots in the bitmask byte.
            moveLog[i++] |= savedIndex;
            moveLog[i++] = (byte) (1 - choiceBonus);
            moveLog[i++] = playerIds[2];
            moveLog[i++] = playerIds[0];
            moveLog[i++] = playerIds[1];
            moveLog[i++] = (byte) (bestA >> 24 & 255);
            moveLog[i++] = (byte) (bestA >> 16 & 255);
            moveLog[i++] = (byte) (bestA >> 8 & 255);
            moveLog[i++] = (byte) (bestA & 255);
            moveLog[i++] = (byte) (bestB >> 24 & 255);
            moveLog[i++] = (byte) (bestB >> 16 & 255);
            moveLog[i++] = (byte) (bestB >> 8 & 255);
            moveLog[i++] = (byte) (bestB & 255);
            moveLog[i++] = levelTicks;
            moveLog[i++] = (byte) (canDoubleBonus ? 1 : 0);
            moveLog[i++] = barPoints[2];
            moveLog[i++] = barPoints[0];
            moveLog[i++] = aiLevel;
            moveLog[i++] = (byte) (2 - playerCount);
        }

        // Field order and encodings must match loadGame byte for byte.
        if (slot == 1 || slot == 2 || slot == 3) {
            for (int s = 0; s < 28; s++) {
                moveLog[i++] = pointCounts[s];
            }

            moveLog[i++] = (byte) borneOff[2];
            moveLog[i++] = (byte) borneOff[0];
            moveLog[i++] = (byte) barCounts[2];
            moveLog[i++] = (byte) barCounts[0];
            moveLog[i++] = (byte) direction;
            moveLog[i++] = (byte) firstDie;
            moveLog[i++] = (byte) secondDie;
            moveLog[i++] = (byte) cubeLevel;
            moveLog[i++] = (byte) (cubeAvailable ? 1 : 0);
            moveLog[i++] = (byte) (2 - playerCount);
            moveLog[i++] = (byte) cubeOwner;
            moveLog[i++] = (byte) barPoint;
            moveLog[i++] = (byte) (autoDouble ? 1 : 0);
            moveLog[i++] = barPoints[2];
            moveLog[i++] = barPoints[0];
            moveLog[i++] = (byte) cursorLetters[2];
            moveLog[i++] = (byte) cursorLetters[0];
            moveLog[i++] = aiLevel;
            moveLog[i++] = (byte) (crawfordUsed ? 1 : 0);
            moveLog[i++] = (byte) (bonusScore >> 24 & 255);
            moveLog[i++] = (byte) (bonusScore >> 16 & 255);
            moveLog[i++] = (byte) (bonusScore >> 8 & 255);
            moveLog[i++] = (byte) (bonusScore & 255);
            moveLog[i++] = (byte) (score >> 24 & 255);
            moveLog[i++] = (byte) (score >> 16 & 255);
            moveLog[i++] = (byte) (score >> 8 & 255);
            moveLog[i++] = (byte) (score & 255);
        }

        if (slot == 2) {
            moveLog[i] = attemptCount;
        }

        try {
            recordStore.setRecord(1, moveLog, 0, 250);
            recordStore.closeRecordStore();
        } catch (Exception e) { // Error saving game
        }

    }

    private static void clearSave(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            recordStore.getRecord(1, moveLog, 0);
            savedIndex &= ~(1 << slot);
            moveLog[0] = (byte) savedIndex;
        } catch (Exception e) { // Error clearing save
        }

        int i = slot * 250 / 4;
        byte savedFlags = moveLog[0];

        // 62 bytes cover each slot's data without reaching the next slot.
        for (int s = 0; s < 62; s++) {
            moveLog[i++] = 0;
        }

        // Zeroing slot 0 also clears byte 0, so the bitmask is put back here.
        moveLog[0] = savedFlags;

        try {
            recordStore.setRecord(1, moveLog, 0, 250);
            recordStore.closeRecordStore();
        } catch (Exception e) { // Error clearing save
        }

    }

    private static void startTurn(byte phase) {
        initState();
        gamePhase = phase;

        // confirmed is set by setupMenu(4) and cleared by setupMenu(1). When it is set, the game
        // saved in slot gamePhase is restored instead of starting a new one.
        if (confirmed) {
            flagP = false;
            firstMove = true;
            flags = -1;
            loadGame(gamePhase);
            dice1 = 6;
            if (isGameOver()) {
                dice1 = 4;
            } else if (direction != 1 && gamePhase != 3) {
                if (firstDie == -1 && secondDie == -1) {
                    dice2 = 3;
                } else {
                    dirty = true;
                    deadlineMillis = System.currentTimeMillis() + 1000L;
                    dice2 = 6;
                }
            } else if (firstDie == -1 && secondDie == -1) {
                dice2 = 0;
            } else {
                initScrollers();
            }

            resetClips();
        } else {
            if (gamePhase == 3) {
                cursorLetters[2] = 52;
                cursorLetters[0] = 53;
            } else {
                cursorLetters[2] = 51;
                // Math.abs(Integer.MIN_VALUE) stays negative, but that value is divisible by 16.
                // The remainder is therefore still 0 to 15, and the letter is 93 to 108.
                cursorLetters[0] = 93 + (byte) (Math.abs(random.nextInt()) % 16);
            }

            setupMenu(2);
        }
    }

    private static void setupMenu(int menu) {
        menuCount = 0;
        choiceCount = 0;
        menuDir = 1;
        bottomLabelBase = 0;
        switch (menu) {
            case 0:
                firstMove = false;
                gamePhase = 0;
                hoverPoint = -1;
                int[] counts = barCounts;
                // counts aliases barCounts, so both entries start at zero.
                barCounts[0] = 0;
                counts[2] = 0;
                counters[menuCount++] = 0;
                // A savedIndex above 1 means at least one of bits 1 to 3 is set, so at least one
                // game is saved. Bit 0 alone only marks the settings slot.
                if (savedIndex > 1) {
                    counters[menuCount++] = 1;
                }

                counters[menuCount++] = 2;
                counters[menuCount++] = 3;
                counters[menuCount++] = 4;
                counters[menuCount++] = 5;
                counters[menuCount++] = 6;
                menuDir = -1;
                break;
            case 1:
                counters[menuCount++] = 7;
                counters[menuCount++] = 8;
                counters[menuCount++] = 9;
                confirmed = false;
                break;
            case 2:
                flagC = false;
                if (!firstMove && gamePhase != 0) {
                    flagC = true;
                    counters[menuCount++] = 10;
                    choices[choiceCount++] = 23;
                }

                // Every item in this menu pushes one entry into choices, so choices[k] belongs to
                // counters[k].
                counters[menuCount++] = 11;
                choices[choiceCount++] = 29 + choiceBonus;
                if (gamePhase == 3) {
                    counters[menuCount++] = 14;
                } else {
                    counters[menuCount++] = 12;
                }

                choices[choiceCount++] = 34 + barPoints[2];
                if (gamePhase == 3) {
                    counters[menuCount++] = 15;
                } else {
                    counters[menuCount++] = 13;
                }

                choices[choiceCount++] = 34 + barPoints[0];
                if (!firstMove && gamePhase != 3) {
                    counters[menuCount++] = 16;
                    choices[choiceCount++] = 31 + playerCount;
                }

                if (levelTicks > 0) {
                    counters[menuCount++] = 17;
                    choices[choiceCount++] = 41 + aiLevel;
                }
                break;
            case 3:
                counters[menuCount++] = 18;
                if (gamePhase != 3) {
                    counters[menuCount++] = 19;
                }

                counters[menuCount++] = 2;
                counters[menuCount++] = 20;
                counters[menuCount++] = 6;
                menuDir = -1;
                savedMessage = currentMessage;
                moveStart = messageType;
                moveEnd = hoverPoint;
                prevPips = fromPoint;
                break;
            case 4:
                // Only slots whose bit is set are listed: 2, 4 and 8 stand for slots 1 to 3.
                if ((savedIndex & 2) != 0) {
                    counters[menuCount++] = 7;
                }

                if ((savedIndex & 4) != 0) {
                    counters[menuCount++] = 8;
                }

                if ((savedIndex & 8) != 0) {
                    counters[menuCount++] = 9;
                }

                confirmed = true;
                break;
            case 5:
                counters[menuCount++] = 21;
                counters[menuCount++] = 22;
                menuDir = -1;
        }

        dice1 = 2;
        lastChoice = menu;
        menuOffset = 0;
        flags = -1;
    }

    /**
     * Draws cell 0 four times in a 2x2 block with 20 and 32 pixel offsets, passing a different
     * transform value each time. The block is then repeated 41 pixels to the right, giving columns
     * at x, x + 20, x + 41 and x + 61.
     */
    private static void drawBoard(int x, int y) {
        int off_x = 0;
        for (int i = 0; i < 2; i++) {
            boardSprite.drawCell(0, x + off_x, y, 0);
            boardSprite.drawCell(0, x + 20 + off_x, y, 8192);
            boardSprite.drawCell(0, x + off_x, y + 32, 16384);
            boardSprite.drawCell(0, x + 20 + off_x, y + 32, 24576);
            off_x += 41;
        }
    }
}
