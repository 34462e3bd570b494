import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameController extends FullCanvas implements Runnable {

    static final byte[][] levelSizes = {{40, 0}, {40, 0}, {15, 0}};
    static final int[] bitMasks = {0x40000, 0x80000, 0x1E00};
    public static int bestIndex;
    public static Graphics graphics;
    public static byte screenState = -1;
    public static byte moveType = -1;
    public static int animFrame;
    public static long stateStartTime;
    public static int keyFlags = 0;
    public static int lastKeys = 0;
    public static TileMap background;
    public static TileMap font;
    public static TileMap panel;
    public static TileMap barSprite;
    public static TileMap buttonSprite;
    public static TileMap menuBox;
    public static TileMap[] buttons;
    public static TileMap sliderA;
    public static TileMap sliderB;
    public static int redrawFlags;
    public static int[] handValues;
    public static int menuCount;
    public static int currentMenu = -1;
    public static int stateIndex;
    public static int[] itemY;
    public static int labelCount;
    public static boolean inSubMenu;
    public static boolean wasPaused;
    public static boolean musicOn;
    public static String message;
    public static int messageStyle;
    public static int nextStateArg;
    public static int titleKey = -1;
    public static String titleText;
    public static int savedAux;
    public static int savedKey = -1;
    public static int savedIndex = -1;
    public static RecordStore recordStore;
    public static int saveSlots;
    public static byte[] pointFlags;
    /**
     * Indices 0 to 23 are the points, 24 and 26 the bars, and 25 and 27 the off slots. Signs give
     * the owner.
     */
    public static byte[] boardPoints;
    public static byte[] tempData;
    public static int dieOne;
    public static int dieTwo;
    public static int cardIndex;
    public static boolean canMoveDieOne;
    public static boolean canMoveDieTwo;
    public static boolean flyingEnabled;
    public static boolean hintShown;
    public static boolean cubeTurned;
    public static boolean paused;
    public static int cardCount;
    public static int dealSeq;
    public static int currentPlayer;
    public static int barCount;
    public static boolean autoMove;
    public static int cubeValue;
    public static boolean hitOpponent;
    public static int checkersOnBar;
    public static int[] cardValues;
    public static int[] borneOff;
    public static byte[] playerPos;
    public static int[] chipPlaces;
    public static byte currentMode;
    public static byte modeRound;
    public static byte selectedSlot;
    public static byte speedLevel;
    public static int turnCount;
    public static int sessionScore;
    public static int savedScore;
    public static byte aiLevel;
    public static byte[] playerSettings;
    public static int moveCount;
    public static int highScore;
    public static byte difficulty;
    public static boolean rewardClaimed;
    public static Random random = new Random(System.currentTimeMillis());
    public static byte cursorDirection;
    public static byte hintRight;
    public static boolean awaitingRoll = false;
    public static int cooldown;
    /**
     * Buffer for the single 250-byte save record.
     */
    static byte[] cardBytes;

    // Marks the points reachable from the given point (or from the bar) with the current dice.
    static void highlightMoves(int from) {
        // Points marked on the previous call (bit 4) go back to flags 3, and every cost entry is
        // reset. A from below -1 therefore only clears the marks.
        for (int k = 0; k < 28; k++) {
            if ((pointFlags[k] & 4) != 0) {
                pointFlags[k] &= ~4;
                pointFlags[k] |= 3;
            }
            tempData[k] = 0;
        }
        if (from < -1) {
            return;
        }
        // currentPlayer is 1 or -1, so multiplying by it turns that player's signed counts
        // positive. Index 25 + currentPlayer is the player's bar (26 or 24) and 26 + currentPlayer
        // is the player's off slot (27 or 25).
        int barCheckers = boardPoints[25 + currentPlayer] * currentPlayer;
        if (barCheckers > 0) {
            int pos = currentPlayer == 1 ? dieOne - 1 : 24 - dieOne;
            if (dieOne == dieTwo) {
                // Each checker still on the bar needs one die, so only the leftover dice can carry
                // the entering checker further. With cardCount 1, cardIndex 4 and 2 on the bar, it
                // may step (4 - 2) / 1 + 1 = 3 times. The result is never below 1.
                int maxSteps = (cardIndex - barCheckers) / cardCount + 1;
                if (maxSteps <= 0) {
                    maxSteps = 1;
                }
                // A point counts as open when it is empty, holds the player's own checkers, or
                // holds a single opposing checker (product -1).
                for (int step = 0; step < maxSteps && boardPoints[pos] * currentPlayer >= -1; pos += currentPlayer * dieOne, step++) {
                    pointFlags[pos] |= 5;
                    // For doubles, tempData holds how many units of cardIndex the landing costs,
                    // and finishMove subtracts its low three bits.
                    tempData[pos] = (byte) ((step + 1) * cardCount);
                }
                return;
            }
            if (canMoveDieOne && boardPoints[pos] * currentPlayer >= -1) {
                pointFlags[pos] |= 5;
                // tempData bits for non-doubles: 8 means dieOne is used, 16 means dieTwo, and 24
                // means both. finishMove clears the matching canMoveDie flags.
                tempData[pos] |= 8;
                int second = pos + currentPlayer * dieTwo;
                // With two or more checkers on the bar, both dice must enter, so no combined entry
                // is marked.
                if (barCheckers < 2 && canMoveDieTwo && boardPoints[second] * currentPlayer >= -1) {
                    pointFlags[second] |= 5;
                    tempData[second] |= 24;
                }
            }
            int otherPos = currentPlayer == 1 ? dieTwo - 1 : 24 - dieTwo;
            if (canMoveDieTwo && boardPoints[otherPos] * currentPlayer >= -1) {
                pointFlags[otherPos] |= 5;
                tempData[otherPos] |= 16;
                int farPos = otherPos + currentPlayer * dieOne;
                if (barCheckers < 2 && canMoveDieOne && boardPoints[farPos] * currentPlayer >= -1) {
                    pointFlags[farPos] |= 5;
                    tempData[farPos] |= 24;
                }
            }
            return;
        }
        if (from < 0) {
            return;
        }
        int dir = boardPoints[from] >= 0 ? 1 : -1;
        int edge = dir == -1 ? from + 1 : 24 - from;
        if (dieOne == dieTwo) {
            int pos = from + dir * dieOne;
            // Steps one die at a time until a point is blocked. Only at the first blocked point
            // can the off slot be marked, with the dice spent so far.
            for (int n = 0; n < cardIndex / cardCount; n++) {
                if (!canMoveTo(from, pos)) {
                    int last = pos - dir * dieOne;
                    if (wouldFormMill(last, dieOne, from, last, cardCount)) {
                        pointFlags[26 + currentPlayer] |= 5;
                        tempData[26 + currentPlayer] = (byte) ((n + 1) * cardCount);
                    }
                    break;
                }
                pointFlags[pos] |= 5;
                tempData[pos] = (byte) ((n + 1) * cardCount);
                pos += dir * dieOne;
            }
            return;
        }
        boolean oneHit = false;
        boolean twoHit = false;
        if (canMoveDieOne) {
            int target = from + dir * dieOne;
            if (canMoveTo(from, target)) {
                pointFlags[target] |= 5;
                tempData[target] |= 8;
                oneHit = true;
            } else if (canFormMill(from, dieOne)) {
                pointFlags[26 + currentPlayer] |= 5;
                tempData[26 + currentPlayer] |= 8;
            }
        }
        if (canMoveDieTwo) {
            int target = from + dir * dieTwo;
            if (canMoveTo(from, target)) {
                pointFlags[target] |= 5;
                tempData[target] |= 16;
                twoHit = true;
            } else if (canFormMill(from, dieTwo)) {
                // dieTwo marks the off slot only if dieOne has not already done so, unless
                // cardCount is above 1.
                if ((tempData[26 + currentPlayer] & 8) == 0 || cardCount > 1) {
                    pointFlags[26 + currentPlayer] |= 5;
                    tempData[26 + currentPlayer] |= 16;
                }
            }
        }
        // The sum of both dice is offered only when at least one single-die landing is open,
        // because the checker must touch down in between.
        if (canMoveDieOne && canMoveDieTwo && (oneHit || twoHit)) {
            int target = from + dir * (dieOne + dieTwo);
            if (canMoveTo(from, target)) {
                pointFlags[target] |= 5;
                tempData[target] |= 24;
            }
            int viaOne = from + dir * dieOne;
            int viaTwo = from + dir * dieTwo;
            if (wouldFormMill(viaOne, dieTwo, from, viaOne, 1) || wouldFormMill(viaTwo, dieOne, from, viaTwo, 1)) {
                // A combined bear-off is marked only when no single die already marks the off
                // slot.
                if ((tempData[26 + currentPlayer] & 24) == 0) {
                    pointFlags[26 + currentPlayer] |= 5;
                    tempData[26 + currentPlayer] |= 24;
                }
            }
        }
    }

    static void finishMove(int from, int to) {
        flyingEnabled = false;
        redrawFlags |= 2;
        if (dieOne == dieTwo) {
            // Doubles subtract the units the landing cost, and both dice stay usable until
            // cardIndex reaches 0.
            cardIndex -= tempData[to] & 7;
            canMoveDieOne = canMoveDieTwo = (cardIndex != 0);
        } else {
            canMoveDieOne &= (tempData[to] & 8) == 0;
            canMoveDieTwo &= (tempData[to] & 16) == 0;
        }
        // cardValues is indexed 0 or 2 by 1 - currentPlayer. The amount collected in dealSeq goes
        // to the other player and is then zeroed.
        cardValues[1 - currentPlayer] += dealSeq;
        dealSeq = 0;
        redrawFlags |= 2;
    }

    /**
     * Returns true when either off slot holds 15 checkers or checkersOnBar is non-zero.
     */
    static boolean canMove() {
        if (Math.abs(boardPoints[27]) != 15 && Math.abs(boardPoints[25]) != 15) {
            if (checkersOnBar == 0) {
                return false;
            }
        }
        return true;
    }

    // Slot 0 holds the settings, slots 1 to 3 hold saved games; each slot is a quarter of the record.
    static void loadGame(int slot) {
        int ok = 1;
        try {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            // On first run a 250-byte record is created from the current buffer and the settings
            // are written at once instead of read. If opening or reading fails, the exception is
            // swallowed and decoding goes on with whatever cardBytes holds.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(cardBytes, 0, 250);
                ok = 0;
            } else {
                recordStore.getRecord(1, cardBytes, 0);
            }
        } catch (Exception ex) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        if (ok == 0) {
            saveGame(0);
            return;
        }
        saveSlots = cardBytes[0];
        int pos = slot * 250 / 4;
        if (slot == 0) {
            pos++;
            // speedLevel and modeRound are stored mirrored (1 - x and 2 - x). saveGame must keep
            // the same transform and field order.
            speedLevel = (byte) (1 - cardBytes[pos++]);
            playerSettings[2] = cardBytes[pos++];
            playerSettings[0] = cardBytes[pos++];
            playerSettings[1] = cardBytes[pos++];
            // Four bytes, big-endian, masked so that sign extension of each byte does not leak
            // into the int.
            moveCount = (
                    ((cardBytes[pos++] & 0xFF) << 24)
                    + ((cardBytes[pos++] & 0xFF) << 16)
                    + ((cardBytes[pos++] & 0xFF) << 8)
                    + (cardBytes[pos++] & 0xFF)
            );
            highScore = (
                    ((cardBytes[pos++] & 0xFF) << 24)
                    + ((cardBytes[pos++] & 0xFF) << 16)
                    + ((cardBytes[pos++] & 0xFF) << 8)
                    + (cardBytes[pos++] & 0xFF)
            );
            difficulty = cardBytes[pos++];
            hintShown = (cardBytes[pos++] == 1);
            playerPos[2] = cardBytes[pos++];
            playerPos[0] = cardBytes[pos++];
            selectedSlot = cardBytes[pos++];
            sliderA.paletteIndex = selectedSlot;
            sliderB.paletteIndex = selectedSlot;
            modeRound = (byte) (2 - cardBytes[pos++]);
        }
        if (slot == 1 || slot == 2 || slot == 3) {
            for (int k = 0; k < 28; k++) {
                // Each value is one signed byte, so anything saved outside -128..127 comes back
                // wrapped.
                boardPoints[k] = cardBytes[pos++];
            }
            cardValues[2] = cardBytes[pos++];
            cardValues[0] = cardBytes[pos++];
            borneOff[2] = cardBytes[pos++];
            borneOff[0] = cardBytes[pos++];
            currentPlayer = cardBytes[pos++];
            dieOne = cardBytes[pos++];
            dieTwo = cardBytes[pos++];
            barCount = cardBytes[pos++];
            autoMove = (cardBytes[pos++] == 1);
            modeRound = (byte) (2 - cardBytes[pos++]);
            cubeValue = cardBytes[pos++];
            checkersOnBar = cardBytes[pos++];
            hitOpponent = (cardBytes[pos++] == 1);
            playerPos[2] = cardBytes[pos++];
            playerPos[0] = cardBytes[pos++];
            chipPlaces[2] = cardBytes[pos++];
            chipPlaces[0] = cardBytes[pos++];
            selectedSlot = cardBytes[pos++];
            sliderA.paletteIndex = selectedSlot;
            sliderB.paletteIndex = selectedSlot;
            cubeTurned = (cardBytes[pos++] == 1);
            turnCount = (
                    ((cardBytes[pos++] & 0xFF) << 24)
                    + ((cardBytes[pos++] & 0xFF) << 16)
                    + ((cardBytes[pos++] & 0xFF) << 8)
                    + (cardBytes[pos++] & 0xFF)
            );
            sessionScore = (
                    ((cardBytes[pos++] & 0xFF) << 24)
                    + ((cardBytes[pos++] & 0xFF) << 16)
                    + ((cardBytes[pos++] & 0xFF) << 8)
                    + (cardBytes[pos++] & 0xFF)
            );
            savedScore = sessionScore;
        }
        if (slot == 2) {
            aiLevel = cardBytes[pos++];
        }
    }

    static void saveGame(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            // The whole record is read first so that writing one slot keeps the other slots and
            // the bitmask.
            recordStore.getRecord(1, cardBytes, 0);
            saveSlots |= (1 << slot);
            cardBytes[0] = (byte) saveSlots;
        } catch (Exception ex) {
        }
        int pos = slot * 250 / 4;
        if (slot == 0) {
            cardBytes[pos++] |= saveSlots;
            cardBytes[pos++] = (byte) (1 - speedLevel);
            cardBytes[pos++] = playerSettings[2];
            cardBytes[pos++] = playerSettings[0];
            cardBytes[pos++] = playerSettings[1];
            cardBytes[pos++] = (byte) ((moveCount >> 24) & 0xFF);
            cardBytes[pos++] = (byte) ((moveCount >> 16) & 0xFF);
            cardBytes[pos++] = (byte) ((moveCount >> 8) & 0xFF);
            cardBytes[pos++] = (byte) (moveCount & 0xFF);
            cardBytes[pos++] = (byte) ((highScore >> 24) & 0xFF);
            cardBytes[pos++] = (byte) ((highScore >> 16) & 0xFF);
            cardBytes[pos++] = (byte) ((highScore >> 8) & 0xFF);
            cardBytes[pos++] = (byte) (highScore & 0xFF);
            cardBytes[pos++] = difficulty;
            cardBytes[pos++] = (byte) (hintShown ? 1 : 0);
            cardBytes[pos++] = playerPos[2];
            cardBytes[pos++] = playerPos[0];
            cardBytes[pos++] = selectedSlot;
            cardBytes[pos++] = (byte) (2 - modeRound);
        }
        if (slot == 1 || slot == 2 || slot == 3) {
            for (int k = 0; k < 28; k++) {
                cardBytes[pos++] = boardPoints[k];
            }
            cardBytes[pos++] = (byte) cardValues[2];
            cardBytes[pos++] = (byte) cardValues[0];
            cardBytes[pos++] = (byte) borneOff[2];
            cardBytes[pos++] = (byte) borneOff[0];
            cardBytes[pos++] = (byte) currentPlayer;
            cardBytes[pos++] = (byte) dieOne;
            cardBytes[pos++] = (byte) dieTwo;
            cardBytes[pos++] = (byte) barCount;
            cardBytes[pos++] = (byte) (autoMove ? 1 : 0);
            cardBytes[pos++] = (byte) (2 - modeRound);
            cardBytes[pos++] = (byte) cubeValue;
            cardBytes[pos++] = (byte) checkersOnBar;
            cardBytes[pos++] = (byte) (hitOpponent ? 1 : 0);
            cardBytes[pos++] = playerPos[2];
            cardBytes[pos++] = playerPos[0];
            cardBytes[pos++] = (byte) chipPlaces[2];
            cardBytes[pos++] = (byte) chipPlaces[0];
            cardBytes[pos++] = selectedSlot;
            cardBytes[pos++] = (byte) (cubeTurned ? 1 : 0);
            cardBytes[pos++] = (byte) ((turnCount >> 24) & 0xFF);
            cardBytes[pos++] = (byte) ((turnCount >> 16) & 0xFF);
            cardBytes[pos++] = (byte) ((turnCount >> 8) & 0xFF);
            cardBytes[pos++] = (byte) (turnCount & 0xFF);
            cardBytes[pos++] = (byte) ((sessionScore >> 24) & 0xFF);
            cardBytes[pos++] = (byte) ((sessionScore >> 16) & 0xFF);
            cardBytes[pos++] = (byte) ((sessionScore >> 8) & 0xFF);
            cardBytes[pos++] = (byte) (sessionScore & 0xFF);
        }
        if (slot == 2) {
            cardBytes[pos++] = aiLevel;
        }
        try {
            // setRecord rewrites all 250 bytes of record 1.
            recordStore.setRecord(1, cardBytes, 0, 250);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static void clearSave(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            recordStore.getRecord(1, cardBytes, 0);
            saveSlots &= ~(1 << slot);
            cardBytes[0] = (byte) saveSlots;
        } catch (Exception ex) {
        }
        int pos;
        pos = slot * 250 / 4;
        // Byte 0 is kept apart so that clearing slot 0 (bytes 0 to 61) does not wipe the updated
        // bitmask.
        byte keep = cardBytes[0];
        // Sixty-two bytes is the slot stride, so slot 3 zeroes bytes 187 to 248.
        for (int k = 0; k < 62; k++) {
            cardBytes[pos++] = 0;
        }
        cardBytes[0] = keep;
        try {
            recordStore.setRecord(1, cardBytes, 0, 250);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static void startTurn(byte mode) {
        resetGame();
        currentMode = mode;
        // inSubMenu is set by menu 4, so this branch resumes the saved game in slot mode.
        if (inSubMenu) {
            rewardClaimed = false;
            wasPaused = true;
            animFrame = -1;
            loadGame(currentMode);
            screenState = 6;
            if (canMove()) {
                screenState = 4;
            } else if (currentPlayer != 1 && mode != 3) {
                // Dice of -1 and -1 mean no roll was saved for the turn.
                if (dieOne == -1 && dieTwo == -1) {
                    moveType = 3;
                } else {
                    awaitingRoll = true;
                    // The roll is shown for 1000 ms before play continues.
                    stateStartTime = System.currentTimeMillis() + 1000;
                    moveType = 6;
                }
            } else if (dieOne == -1 && dieTwo == -1) {
                moveType = 0;
            } else {
                prepareTurn();
            }
            advanceTurn();
        } else {
            if (mode == 3) {
                chipPlaces[2] = 52;
                chipPlaces[0] = 53;
            } else {
                chipPlaces[2] = 51;
            }
            // Math.abs(nextInt()) % 16 is 0 to 15 here, even for Integer.MIN_VALUE, whose
            // remainder is 0. The result is therefore 93 to 108.
            chipPlaces[0] = (93 + (byte) (Math.abs(random.nextInt()) % 16));
            setMenuState(2);
        }
    }

    // Fills the item list of the given menu and switches to the menu screen.
    static void setMenuState(int menu) {
        menuCount = 0;
        labelCount = 0;
        cursorDirection = 1;
        hintRight = 0;
        switch (menu) {
            case 0:
                wasPaused = false;
                currentMode = 0;
                titleKey = -1;
                borneOff[2] = borneOff[0] = 0;
                handValues[menuCount++] = 0;
                if (saveSlots > 1) {
                    handValues[menuCount++] = 1;
                }
                handValues[menuCount++] = 2;
                handValues[menuCount++] = 3;
                handValues[menuCount++] = 4;
                handValues[menuCount++] = 5;
                handValues[menuCount++] = 6;
                cursorDirection = -1;
                break;
            case 1:
                handValues[menuCount++] = 7;
                handValues[menuCount++] = 8;
                handValues[menuCount++] = 9;
                inSubMenu = false;
                break;
            case 2:
                musicOn = false;
                if (!wasPaused && currentMode != 0) {
                    musicOn = true;
                    // Item 10 appears only in this case, so musicOn also tells drawMenu that the
                    // player rows sit at indices 2 and 3 rather than 1 and 2.
                    handValues[menuCount++] = 10;
                    // In menu 2, itemY[i] is the value label drawn after handValues[i], so every
                    // item added here must add exactly one value label.
                    itemY[labelCount++] = 23;
                }
                handValues[menuCount++] = 11;
                itemY[labelCount++] = 29 + speedLevel;
                if (currentMode == 3) {
                    handValues[menuCount++] = 14;
                } else {
                    handValues[menuCount++] = 12;
                }
                itemY[labelCount++] = 34 + playerPos[2];
                if (currentMode == 3) {
                    handValues[menuCount++] = 15;
                } else {
                    handValues[menuCount++] = 13;
                }
                itemY[labelCount++] = 34 + playerPos[0];
                if (!wasPaused && currentMode != 3) {
                    handValues[menuCount++] = 16;
                    itemY[labelCount++] = 31 + modeRound;
                }
                if (difficulty > 0) {
                    handValues[menuCount++] = 17;
                    itemY[labelCount++] = 41 + selectedSlot;
                }
                break;
            case 3:
                handValues[menuCount++] = 18;
                if (currentMode != 3) {
                    handValues[menuCount++] = 19;
                }
                handValues[menuCount++] = 2;
                handValues[menuCount++] = 20;
                handValues[menuCount++] = 6;
                cursorDirection = -1;
                titleText = message;
                savedAux = messageStyle;
                savedKey = titleKey;
                savedIndex = nextStateArg;
                break;
            case 4:
                if ((saveSlots & 2) != 0) {
                    handValues[menuCount++] = 7;
                }
                if ((saveSlots & 4) != 0) {
                    handValues[menuCount++] = 8;
                }
                if ((saveSlots & 8) != 0) {
                    handValues[menuCount++] = 9;
                }
                inSubMenu = true;
                break;
            case 5:
                handValues[menuCount++] = 21;
                handValues[menuCount++] = 22;
                cursorDirection = -1;
                break;
            default:
                break;
        }
        screenState = 2;
        currentMenu = menu;
        stateIndex = 0;
        animFrame = -1;
    }

    static void drawCheckerRow(int x, int y) {
        int offset = 0;
        // Two iterations; i only counts, and each pass draws tile 0 four times with different
        // flags, 41 pixels further right.
        for (int i = 0; i < 12; i += 6) {
            panel.drawTile(0, x + offset, y, 0);
            panel.drawTile(0, x + 20 + offset, y, 8192);
            panel.drawTile(0, x + offset, y + 32, 16384);
            panel.drawTile(0, x + 20 + offset, y + 32, 24576);
            offset += 41;
        }
    }

    static void drawMenu() {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 96, 65);
        drawCheckerRow(7, 0);
        background.drawTile(0, 0, 0, 0);
        menuBox.paletteIndex = 1;
        int count = menuCount <= 3 ? menuCount : 3;
        int idx = 0;
        int textY = 30;
        while (idx < count) {
            int one = 1;
            // With more than three items the list wraps and the selected item stays in the middle
            // row. For example, menuCount 6 and stateIndex 0 show items 5, 0 and 1.
            int itemIndex = menuCount <= 3 ? idx : (stateIndex - one + idx + menuCount) % menuCount;
            String label = new StringBuffer().append(menuLabel(handValues[itemIndex]))
                    .append(labelCount != 0 ? menuLabel(itemY[itemIndex]) : "")
                    .toString();
            font.drawText(label, 47, textY, 1);
            if ((menuCount <= 3 && stateIndex == idx) || (menuCount > 3 && idx == one)) {
                // textWidth is read after drawing the label, and the two markers are placed either
                // side of it.
                int halfWidth = TileMap.textWidth >> 1;
                menuBox.drawTile(0, (42 + 1) - halfWidth + -3, textY + 1, 0);
                menuBox.drawTile(0, 51 + halfWidth, textY + 1, 0);
            }
            idx++;
            textY += 9;
        }
        if (menuCount > 3) {
            buttons[0].drawTile(0, 47, 25, 16384);
            buttons[0].drawTile(0, 47, 61, 0);
        }
        if ((keyFlags & (1 << 1 | 1 << 10)) != 0) {
            stateIndex--;
            if (stateIndex < 0) {
                stateIndex = menuCount - 1;
            }
        } else if ((keyFlags & (1 << 2 | 1 << 16)) != 0) {
            stateIndex++;
            if (stateIndex >= menuCount) {
                stateIndex = 0;
            }
        } else if ((keyFlags & (1 << 3 | 1 << 12)) != 0) {
            moveCursor(-1);
        } else if ((keyFlags & (1 << 4 | 1 << 5 | 1 << 7 | 1 << 13 | 1 << 14)) != 0) {
            moveCursor(1);
        } else if ((keyFlags & (1 << 6)) != 0) {
            // Before leaving the options, the two player choices are forced apart. The modulus is
            // (difficulty + 6) >> 1 below difficulty 10 and 7 above, so difficulty 0 gives 3 and
            // difficulty 8 gives 7.
            if (currentMenu == 2 && playerPos[0] == playerPos[2]) {
                playerPos[0]++;
                playerPos[0] %= (byte) (difficulty < 10 ? ((difficulty + 6) >> 1) : 7);
                // musicOn and wasPaused both false means the menu was built with currentMode 0, so
                // only then are the settings written to slot 0.
                if (!musicOn && !wasPaused) {
                    saveGame(0);
                }
            }
            switch (currentMenu) {
                case 1:
                case 4:
                    setMenuState(0);
                    break;
                case 2:
                    if (wasPaused) {
                        setMenuState(3);
                    } else if (currentMode == 0) {
                        setMenuState(0);
                    } else if (inSubMenu) {
                        currentMode = 0;
                        setMenuState(4);
                    } else {
                        currentMode = 0;
                        setMenuState(1);
                    }
                    break;
                case 3:
                    // Leaving the pause menu resumes the game.
                    wasPaused = true;
                    screenState = 6;
                    advanceTurn();
                    break;
                default:
                    break;
            }
        }
        // Once the cursor is off both player rows, equal choices are separated and their value
        // labels are refreshed.
        if (currentMenu == 2
                && (stateIndex < 2 - (musicOn ? 0 : 1) || stateIndex > 3 - (musicOn ? 0 : 1))
                && playerPos[0] == playerPos[2]) {
            playerPos[0]++;
            playerPos[0] %= (byte) (difficulty < 10 ? ((difficulty + 6) >> 1) : 7);
            itemY[2 - (musicOn ? 0 : 1)] = 34 + playerPos[2];
            itemY[3 - (musicOn ? 0 : 1)] = 34 + playerPos[0];
            if (!musicOn && !wasPaused) {
                saveGame(0);
            }
        }
    }

}
