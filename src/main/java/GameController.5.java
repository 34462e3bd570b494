import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameController extends FullCanvas implements Runnable {
    static final byte[][] DEFAULT_PAIRS = {{40, 0}, {40, 0}, {15, 0}};
    static int counter = 0;
    public static int status;
    // The shared Canvas paint surface.
    public static Graphics graphics;
    // The screen currently shown.
    public static byte screenState = -1;
    public static byte pendingScreen = -1;
    // Reset to -1 whenever a new screen is entered.
    public static int effectStep;
    // The time at which the current message box was opened.
    public static long messageTime;
    // Keys that are removed from keysDown on release instead of being added to keysReleased.
    public static int holdKeyMask = 0;
    // Key bits handled in the current frame.
    public static int keys = 0;
    public static int lastKeys = 0;
    public static int keysDown = 0;
    public static int keysReleased = 0;
    // String table: 2-byte offsets at the start, character data from byte 340.
    public static byte[] stringData;
    public static int stringCount;
    public static Sprite backgroundSprite;
    // The font used for all text.
    public static Sprite font;
    public static Sprite iconSprite;
    public static Sprite panelSprite;
    // Markers drawn around the selected choice of a message box.
    public static Sprite arrowSprite;
    public static Sprite[] sprites;
    public static Sprite medalSprite;
    public static Sprite upperPieceSprite;
    public static Sprite lowerPieceSprite;
    public static int flags;
    public static int menuOffset;
    // Item ids of the current menu.
    public static int[] menuItems;
    public static int menuCount;
    // The selected menu item.
    public static int menuCursor;
    // String ids of the labels of the current menu.
    public static int[] menuLabels;
    public static boolean gameStarted;
    public static boolean pauseMenu;
    public static String messageText;
    public static boolean firstOptionSelected;
    public static int messageType;
    public static int messageAction;
    public static int messageTitle = -1;
    public static String savedMessageText;
    public static int savedMessageType;
    public static int savedMessageTitle = -1;
    public static int savedMessageAction = -1;
    // Holds the contents of the last loaded resource.
    public static byte[] resourceData;
    public static RecordStore recordStore;
    public static byte[] board;
    public static byte[] layout;
    public static int phase;
    public static boolean sceneReady;
    public static boolean promptSeen;
    public static boolean promptShownAfterWin;
    public static boolean paused;
    public static int moveCount;
    public static int opponentPiece;
    public static int selectedPiece;
    public static int diceCursor;
    public static int playerSide;
    public static int cubeLevel;
    public static int pendingCount;
    public static int[] scores;
    public static byte[] startPositions;
    // String id of the comment shown on the result screen.
    public static int[] commentIds;
    public static byte gameMode;
    public static byte difficulty;
    public static byte pieceStyle;
    public static byte toggleOption;
    public static int roundScore;
    public static int totalScore;
    public static int bankedScore;
    public static byte round;
    public static byte roundDifficulty;
    public static byte[] resultCounts;
    public static int highScore;
    public static int gamesPlayed;
    public static byte level;
    public static byte animationStep;
    public static boolean offerMade;
    public static int delay;
    // Step, offset and last update time of the sliding text.
    static int slideSpeed = -1;
    static int slideOffset;
    static long slideTime;
    // The shown page of the help text.
    static int helpPage = 0;

    // Performs the action of the selected menu item; the argument steps the value of an option item.
    static void runStateAction(int buttons) {
        // From keyMask, 0x5018 holds bits 3, 4, 12 and 14, which are codes -3 and -4 and the
        // digits '4' and '6'. These keys only act on the value items 11 to 17; on any other item
        // they do nothing.
        if ((keys & 0x5018) != 0 && menuItems[menuCursor] != 14 && menuItems[menuCursor] != 15 && menuItems[menuCursor] != 12 && menuItems[menuCursor] != 13 && menuItems[menuCursor] != 11 && menuItems[menuCursor] != 16 && menuItems[menuCursor] != 17) return;
        switch (menuItems[menuCursor]) {
            case 0:
                setMenuState(1);
                break;
            case 1:
                setMenuState(4);
                break;
            case 2:
                setMenuState(2);
                break;

            case 3:
                // Each sliding screen starts at offset 10 moving up; see stepAnimation.
                slideOffset = 10;
                slideSpeed = -1;
                slideTime = System.currentTimeMillis();
                screenState = 14;
                effectStep = -1;
                break;
            case 4:
                slideOffset = 10;
                slideSpeed = -1;
                slideTime = System.currentTimeMillis();
                screenState = 10;
                break;
            case 5:
                slideOffset = 10;
                slideSpeed = -1;
                slideTime = System.currentTimeMillis();
                helpPage = 0;
                screenState = 16;
                break;
            case 6:
                messageText = getString(123);
                firstOptionSelected = false;
                effectStep = -1;
                messageAction = 6;
                messageType = 1;
                messageTime = System.currentTimeMillis();
                screenState = 15;
                break;
            case 7:
                startTurn((byte) 1);
                break;
            case 8:
                startTurn((byte) 2);
                break;
            case 9:
                startTurn((byte) 3);
                break;

            case 10:
                bankedScore = 0;
                totalScore = 0;

                // Mode 2 starts a match at round 0 with the chosen difficulty; other modes go
                // straight to a game.
                if (gameMode == 2) {
                    animationStep = -1;
                    resetGame();

                    screenState = 8;
                    slideOffset = 10;
                    slideSpeed = -1;
                    slideTime = System.currentTimeMillis();

                    roundDifficulty = difficulty;
                    round = 0;
                    bankedScore = 0;
                    roundScore = 0;
                } else {
                    screenState = 3;
                    advanceTurn();
                }

                gameStarted = true;
                effectStep = -1;
                break;
            case 11:
                toggleOption = (byte) (1 - toggleOption);
                // Labels 29 and 30 follow the value 0 or 1. It is saved at once, and applyToggle
                // runs only when the value becomes 1.
                menuLabels[menuCursor] = 29 + toggleOption;
                saveGame(0);
                if (toggleOption == 1) applyToggle();
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Items 12 and 14 change the entry after the middle one, 13 and 15 the entry before it.
                int side = (menuItems[menuCursor] == 12 || menuItems[menuCursor] == 14) ? 1 : -1;
                // The modulus is (level + 6) >> 1 below level 10, else 7: level 0 gives 3, level 4
                // gives 5, level 8 or more gives 7. Adding it before the % keeps the result
                // non-negative when buttons is -1, since Java's % keeps the sign of the left
                // operand; 0 with buttons -1 and modulus 3 gives 2.
                startPositions[1 + side] += (byte) (buttons + (level < 10 ? (level + 6) >> 1 : 7));
                startPositions[1 + side] %= (byte) (level < 10 ? (level + 6) >> 1 : 7);
                // With pauseMenu the two labels sit at indices 2 and 3, otherwise at 1 and 2;
                // startPositions[2] is shown first, then startPositions[0], as strings 34 and up.
                menuLabels[2 - ((pauseMenu) ? 0 : 1)] = 34 + startPositions[2];
                menuLabels[3 - ((pauseMenu) ? 0 : 1)] = 34 + startPositions[0];
                break;
            case 16:
                // Steps opposite to the sign of buttons. The wrap only handles one step past the
                // range: 0 - 1 = -1 becomes 2.
                difficulty -= buttons;
                // Wrap around within 0..2.
                if (difficulty < 0) difficulty = (byte) 2;
                if (difficulty > 2) difficulty = (byte) 0;
                menuLabels[menuCursor] = 31 + difficulty;
                if (!pauseMenu && !gameStarted) saveGame(0);
                break;
            case 17:
                // The modulus is (level + 3) >> 1: level 0 allows only style 0, level 9 or 10
                // allows six styles. Adding it first keeps a step of -1 non-negative.
                pieceStyle += (byte) (buttons + ((level + 3) >> 1));
                pieceStyle %= (byte) ((level + 3) >> 1);
                // From level 11 the modulus exceeds 6, so this keeps the style within the six
                // labels starting at 41.
                if (pieceStyle > 5)
                    pieceStyle = 5;
                menuLabels[menuCursor] = 41 + pieceStyle;
                upperPieceSprite.frame = pieceStyle;
                lowerPieceSprite.frame = pieceStyle;
                if (!pauseMenu && !gameStarted) saveGame(0);
                break;
            case 18:
                screenState = 6;

                advanceTurn();

                // Show the saved message again.
                messageText = savedMessageText;
                messageType = savedMessageType;
                messageTitle = savedMessageTitle;
                messageAction = savedMessageAction;
                break;
            case 19:
                // The multiplier shown in the message.
                int spreadMultiplier = 0;
                // A value of 0 at board[27] gives 2 or 3 times 2^cubeLevel, 3 when isScoring(-1)
                // holds; cubeLevel 2 gives 3 << 2 = 12. Otherwise it is 2^cubeLevel. A multiplier
                // of exactly 1 takes string 133 instead of a number.
                if (board[27] == 0) {
                    boolean inner = isScoring(-1);
                    spreadMultiplier = (inner ? 3 : 2) << cubeLevel;
                } else spreadMultiplier = 1 << cubeLevel;

                messageText = getString(132);
                if (spreadMultiplier == 1) {
                    messageText += getString(133);
                } else messageText += spreadMultiplier + getString(134);

                messageText += getString(135);
                firstOptionSelected = false;
                messageType = 1;
                messageAction = 7;

                messageTime = System.currentTimeMillis();
                screenState = 15;
                break;
            case 20:
                gameMode = 0;
                setMenuState(0);
                break;
            case 21:
                effectStep = -1;
                animationStep = -1;

                screenState = 8;
                slideOffset = 10;
                slideSpeed = -1;
                slideTime = System.currentTimeMillis();

                // Retrying restores the banked score and clears both match scores but keeps the
                // round.
                totalScore = bankedScore;
                scores[0] = scores[2] = 0;
                break;
            case 22:
                setMenuState(0);
                break;
        }
    }

    // Draws a scrolling text panel; with the flag set, its two pages can be switched.
    static void drawSlidePanel(boolean vertical) {
        // The upper limit grows with the text: page 0 has 5 lines, page 1 has 18 lines (162
        // pixels), so it needs -150.
        stepAnimation(vertical ? (helpPage == 0 ? -40 : -150) : -35, 10);

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 96, 65);
        backgroundSprite.drawFrame(0, 0, 0, 0);

        graphics.setClip(0, 28, 96, 29);
        // Page 0 shows strings 140..144, page 1 shows 145..162, and the other panel shows
        // 163..168.
        for (int line = 0, py = 30, num = (vertical ? (helpPage == 0 ? 5 : 18) : 6), string = 140; line < num; line++, py += 9) {
            if (vertical) {
                if (helpPage == 0) string = 140;
                else string = 145;
            } else string = 163;

            font.drawString(getString(string + line), 47, py + slideOffset, 1);
        }

        graphics.setClip(0, 0, 96, 65);


        // Navigation code.
        if ((keys & 0x40) != 0) {
            effectStep = -1;
            setMenuState(0);
        }
        if (vertical) {
            // Code -7 switches the page and restarts its scroll.
            if ((keys & 0x80) != 0) {
                helpPage = 1 - helpPage;
                slideOffset = 10;
                slideSpeed = -1;
            }
            // Change the scrolling speed.
            if ((keys & 0x10006) != 0) {
                if (Math.abs(slideSpeed) > 1) slideSpeed >>= 1;
                else slideSpeed <<= 1;
            }
        }
    }

    static void prepareScene() {
        moveCount = 0;
        opponentPiece = findFirstPieceOf(-playerSide);
        selectedPiece = findFirstPieceOf(playerSide);
        finishMove(selectedPiece);

        flags |= 0x10;
        upperPieceSprite.setState(1);
        lowerPieceSprite.setState(1);

        sceneReady = true;
    }

    static void drawStats() {
        drawBackdrop(false, false);
        stepAnimation(-40, 10);
        font.drawString(getString(82), 48, 2, 1);

        // Draw the three frames of the medal sprite.
        medalSprite.frame = 2;
        medalSprite.drawFrame(0, 9, 11, 0);
        medalSprite.frame = 0;
        medalSprite.drawFrame(0, 38, 11, 0);
        medalSprite.frame = 1;
        medalSprite.drawFrame(0, 67, 11, 0);

        graphics.setClip(0, 32, 96, 26);
        // The count below each medal.
        font.drawString(resultCounts[2] + "", 18, 32 + slideOffset, 1);
        font.drawString(resultCounts[0] + "", 47, 32 + slideOffset, 1);
        font.drawString(resultCounts[1] + "", 76, 32 + slideOffset, 1);

        font.drawString(getString(83), 48, 40 + slideOffset, 1);
        font.drawString(highScore + "", 48, 49 + slideOffset, 1);


        font.drawString(getString(84), 48, 58 + slideOffset, 1);
        font.drawString(gamesPlayed + "", 48, 67 + slideOffset, 1);


        // Shows level + 1 below 10, so both level 9 and level 10 show 10.
        font.drawString(getString(85) + (level + (level < 10 ? 1 : 0)) + " (" + 10 + ")", 48, 80 + slideOffset, 1);

        graphics.setClip(0, 0, 96, 65);


        // Navigation code.
        if ((keys & 0x2060) != 0) {
            effectStep = -1;
            setMenuState(0);
        }
    }

    // Draws the two choices of a message box, or its single confirmation, with markers around the selected one.
    static void drawOptions(int t) {
        int stringStart = 136, width = 0, h = 0, y = t;
        switch (messageType) {
            case 4:
                // Type 4 uses strings 138 and 139; the others use 136 and 137.
                stringStart = 138;
                break;
            default:
                break;
        }

        if (messageType != 2) {
            for (int option = 0; option < 2; option++, y += 9) {
                font.drawString(getString(stringStart + option), 47, y, 1);
                // Remember the width and position of the selected choice.
                if (firstOptionSelected == (option == 0)) {
                    // Half the text width places a marker on each side of text centred at x 47. A
                    // width of 20 puts them at 30 and 61.
                    width = Sprite.textWidth >> 1;
                    h = y;
                }
            }
            // Codes -1 and -2 or the digits '2' and '8' switch the choice.
            if ((keys & 0x10406) != 0) firstOptionSelected = !firstOptionSelected;
        } else {
            h = y + 4;
            font.drawString(getString(1), 47, h, 1);
            width = Sprite.textWidth >> 1;
            // A single confirmation always counts as the first choice.
            firstOptionSelected = true;
        }

        arrowSprite.frame = 1;
        arrowSprite.drawFrame(0, (47 - width - 4) - 3, h + 1, 0);
        arrowSprite.drawFrame(0, (47 + 4) + width, h + 1, 0);
    }

    static void drawMessageBox() {
        // Holds five lines, so the text must wrap to at most five.
        String[] lines = new String[5];
        int pos = 0, line = 0, lineWidth = 0;
        lines[0] = getString(23);

        // Append space character to the end of the text, to enable extracting the words out of it iteratively.
        if (messageText.charAt(messageText.length() - 1) != ' ') messageText += " ";
        while (pos < messageText.length() - 1) {
            int next = messageText.indexOf(" ", pos + 1);
            String word = messageText.substring(pos, next);
            font.measure(word);
            lineWidth += Sprite.textWidth;
            if (lineWidth < 90) {
                // The word added to the line.
                lines[line] += word;
                pos = next;
            } else {
                // Start a new line and measure the word again without its leading space.
                line++;
                lines[line] = getString(23);
                // Skips the leading space. With lineWidth reset, the same word is measured again
                // on the next pass.
                pos++;
                lineWidth = 0;
            }
        }
        // Text lines plus one spacing row plus one or two option rows. Two text lines and two
        // options give 5 rows, a height of 48 and y = (65 - 48) >> 1 = 8.
        int rows = line + 2 + (messageType == 2 ? 1 : 2);
        if (messageTitle != -1) rows++;

        // Message box cornered edges.
        int x = -2;
        int width = 100;
        int height = rows * 9 + 3;
        int y = (65 - height) >> 1;
        graphics.setColor(0x44005A);
        graphics.fillRect(x, y, width, height);

        graphics.setColor(0x7A00EC);
        // Three 1-pixel frames, each one pixel further out than the last.
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);

        graphics.setColor(0x38D2FF);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);

        graphics.setColor(0x2A33FC);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);

        y += 4;
        if (messageTitle != -1) {
            font.drawString(getString(messageTitle), 48, y, 1);
            y += 9;
        }
        for (int row = 0; row <= line; row++, y += 9) font.drawString(lines[row], 48, y, 1);

        drawOptions(y + 4);
    }

    static void drawBackdrop(boolean shadow, boolean backG) {
        graphics.setColor(0xAF95);
        graphics.fillRect(0, 0, 96, 65);

        drawCheckerRow(7, 0);

        if (shadow) {
            medalSprite.frame = 2;
            medalSprite.drawFrame(0, 19, 5, 0);

            medalSprite.frame = 0;
            medalSprite.drawFrame(0, 38, 10, 0);

            medalSprite.frame = 1;
            medalSprite.drawFrame(0, 55, 5, 0);
        }
    }

    // Decides what follows the result screen of a finished game.
    static void handleRoundEnd() {
        resetGame();

        if (scores[2] >= 5) {
            if (gameMode == 2) {
                if (round == 4) {
                    screenState = 7;
                    effectStep = -1;
                    offerMade = false;
                } else if (round == 1 && !offerMade && level < 10 && level % 2 == 0) {
                    screenState = 13;
                    effectStep = -1;
                    offerMade = true;
                } else {
                    screenState = 8;
                    slideOffset = 10;
                    slideSpeed = -1;
                    slideTime = System.currentTimeMillis();
                    effectStep = -1;
                    animationStep = -1;

                    round++;

                    // Rounds 3 and later use one difficulty lower, floored at 0: difficulty 0 in
                    // round 3 gives -1, then 0.
                    if (round < 3)
                        roundDifficulty = difficulty;
                    if (round >= 3)
                        roundDifficulty = (byte) (difficulty - 1);

                    if (roundDifficulty < 0)
                        roundDifficulty = 0;

                    // Step to the next of the 16 comment strings starting at 93.
                    commentIds[0] -= 93;
                    ++commentIds[0];
                    commentIds[0] %= 16;
                    commentIds[0] += 93;

                    // The banked score is what a lost match falls back to, so a loss forfeits only
                    // the points of the current round.
                    bankedScore = totalScore;

                    if (roundDifficulty < 0) roundDifficulty = 0;
                }
            } else setMenuState(0);
        } else if (scores[0] >= 5) {
            if (gameMode == 2) {
                resetGame();
                // Back to the score banked at the end of the last won round; the match scores
                // restart from 0.
                totalScore = bankedScore;
                scores[0] = scores[2] = 0;
                saveGame(gameMode);
                setMenuState(5);
            } else setMenuState(0);
        } else {
            // No side has 5 points yet, so the next game starts.
            screenState = 3;
            effectStep = -1;
        }
    }

    // Draws the result of the last game.
    static void drawResult() {
        // sFrac is the upper slide limit passed to stepAnimation.
        int posY = 36 + slideOffset, sFrac = -50;

        drawBackdrop(true, true);
        // Only the bottom part of the screen is drawn.
        graphics.setClip(0, 31, 96, 26);
        if (gameMode == 3) {
            font.drawString(getString(75), 47, posY - 5, 1);

            font.drawString(getString(58), 47, posY + 4, 1);
            posY += 22;
            font.drawString(getString(60), 47, posY, 1);
            posY += 10;
            font.drawString(getString(52) + ":  " + scores[2], 47, posY, 1);
            posY += 10;
            font.drawString(getString(53) + ":  " + scores[0], 47, posY, 1);
        } else {
            if (scores[2] >= 5) {
                font.drawString(getString(75), 47, posY - 5, 1);

                if (round == 4) font.drawString(getString(59), 47, posY + 4, 1);
                else font.drawString(getString(56), 47, posY + 4, 1);
            } else if (scores[0] >= 5) {
                font.drawString(getString(57), 47, posY, 1);
            } else if (playerSide == 1) {
                font.drawString(getString(54), 47, posY, 1);
            } else {
                font.drawString(getString(55), 47, posY, 1);
            }

            posY = 46 + slideOffset;
            font.drawString(getString(87), 47, posY, 1);
            posY += 12;
            font.drawString(getString(60), 47, posY, 1);
            posY += 10;
            font.drawString(getString(61) + "  " + scores[2], 47, posY, 1);
            posY += 10;
            font.drawString(getString(commentIds[0]) + "  " + scores[0], 47, posY, 1);

            // Bonus for every point above 5.
            if (scores[2] > 5) {
                posY += 10;
                font.drawString(getString(62), 47, posY, 1);
                posY += 10;
                // Seven points show as "2 x 1000".
                font.drawString((scores[2] - 5) + " x " + 1000, 47, posY, 1);
                // Two extra rows, so the text must slide further up to show them.
                sFrac = -70;
            }
            posY += 10;
            font.drawString(getString(70) + "  " + totalScore, 48, posY, 1);
        }

        stepAnimation(sFrac, 10);
        graphics.setClip(0, 0, 96, 65);

        // Navigation code.
        if ((keys & 0x20a0) != 0) {
            effectStep = -1;

            if (gameMode == 3) setMenuState(0);
            else {
                if (playerSide == 1 && gameMode != 3 &&
                        pendingCount == 0 &&
                        board[26 - playerSide] == 0 && (!promptSeen || promptShownAfterWin)) {
                    screenState = 12;
                    effectStep = -1;
                    promptSeen = true;
                    promptShownAfterWin = true;
                    saveGame(0);
                    // Skips handleRoundEnd; drawPrompt calls it when dismissed.
                    return;
                }
                offerMade = false;
                handleRoundEnd();
            }
        }
    }

    static void drawPrompt() {
        promptSeen = true;
        font.drawString(getString(isScoring(playerSide) ? 67 : 66), 47, 30, 1);

        font.drawString(getString(72), 47, 30 + 9, 1);
        sprites[4].drawFrame(0, 43, 55, 0);

        font.drawString(getString(73), 47, 39 + 9, 1);

        if ((keys & 0x20a0) != 0) {
            offerMade = false;
            handleRoundEnd();
        }
    }

    // Moves the sliding offset back and forth between the two limits every 100 ms.
    static void stepAnimation(int low, int high) {
        // Moves by slideSpeed at most once per 100 ms. An offset past a limit is clamped and the
        // direction reversed. Screens start at offset 10, the upper limit, with speed -1, so text
        // first moves up.
        if (slideTime + 100 < System.currentTimeMillis()) {
            if (slideOffset < low) {
                slideSpeed = -slideSpeed;
                slideOffset = low;
            }
            if (slideOffset > high) {
                slideSpeed = -slideSpeed;
                slideOffset = high;
            }
            slideOffset += slideSpeed;
            slideTime = System.currentTimeMillis();
        }
    }

    static void drawScore() {
        stepAnimation(-50, 10);
        graphics.setClip(0, 31, 96, 26);

        int posY = 32 + slideOffset;

        font.drawString(getString(71) + ":", 48, posY, 1);
        posY += 9;
        font.drawString(totalScore + "", 48, posY, 1);
        posY += 9;
        font.drawString(getString(77), 48, posY, 1);

        int medalY = posY + 9 + 1;
        int sRank = medalY + 20 + 2;
        // A total of 200000 or more gets medal frame 1, 120000 or more frame 0, any other
        // non-negative total frame 2. A negative total draws no rank text and keeps the previous
        // frame.
        if (totalScore >= 200000) {
            font.drawString(getString(80), 48, sRank, 1);
            medalSprite.frame = 1;
        } else if (totalScore >= 120000) {
            font.drawString(getString(79), 48, sRank, 1);
            medalSprite.frame = 0;
        } else if (totalScore >= 0) {
            font.drawString(getString(78), 48, sRank, 1);
            medalSprite.frame = 2;
        }

        medalSprite.drawFrame(0, 39, medalY, 0);
        sRank += 9;
        font.drawString(getString(81), 48, sRank, 1);

        graphics.setClip(0, 0, 96, 65);

        // Navigation.
        if ((keys & 0x20a0) != 0) {
            // Odd levels get the offer after round 1 here, and any level below 10 after round 4.
            if (level < 10 && (round == 4 || (round == 1 && (level % 2 != 0)))) {
                screenState = 13;
                effectStep = -1;
                offerMade = false;
            } else setMenuState(0);
        }
    }

    protected void keyPressed(int keyCode) {
        keysDown |= keyMask(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        // A repeat sets the bit again while the key is held.
        keysDown |= keyMask(keyCode);
    }

    // Keys in holdKeyMask are cleared from keysDown on release; any other key is added to keysReleased.
    protected void keyReleased(int keyCode) {
        if ((holdKeyMask & keyMask(keyCode)) != 0) keysDown &= ~keyMask(keyCode);
        else keysReleased |= keyMask(keyCode);
    }

    // Maps a key code to its bit: codes -1..-7 to bits 1-7, digits to bits 8-17, '*' to bit 18 and '#' to bit 19.
    static int keyMask(int keyCode) {
        // Code -5 gives 0x20; '4' (52) gives 1 << 12 = 0x1000. Thus 0x20a0 means codes -5 and -7
        // or the digit '5'.
        if (keyCode <= -1 && keyCode >= -7) return 1 << -keyCode;
        else if (keyCode >= 48 && keyCode <= 57) return 1 << (keyCode - 48 + 8);
        else if (keyCode == 42) return 1 << 18;
        else if (keyCode == 35) return 1 << 19;
        return 0;
    }

    // Returns the string with the given index from the string table, or an empty string.
    static String getString(int index) {
        if (index < stringCount) {
            // Entry i starts at offset bytes 2i and 2i+1, little-endian, and ends where entry i +
            // 1 starts. Index 3 reads bytes 6..9, so the table needs one more offset than there
            // are strings.
            int base = index << 1, start = (stringData[base + 0] & 0xff) + ((stringData[base + 1] & 0xff) << 8), end = (stringData[base + 2] & 0xff) + ((stringData[base + 3] & 0xff) << 8), ii;
            StringBuffer buf = new StringBuffer();
            for (ii = start; ii < end; ii++)
                buf.append((char) stringData[340 + ii]);
            // The character data starts at byte 340, after the offset table.
            return buf.toString();
        }
        return "";
    }

    // Reads a resource of the given size into resourceData.
    static void loadResource(String path, int size) {
        // If opening or reading fails, resourceData stays a zero-filled array of the given size.
        resourceData = new byte[size];
        try {
            // path.getClass() is String's class, so a path without a leading '/' is looked up
            // relative to its package.
            InputStream is = path.getClass().getResourceAsStream(path);
            is.read(resourceData);
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
            ;
        }
    }

    // Reads a little-endian 16-bit value from resourceData.
    static short readShort(int index) {
        int base = index;
        // Cast to short, so values above 32767 come back negative; bytes 0xFF 0xFF give -1.
        return (short) ((resourceData[base] & 255) + ((resourceData[base + 1] & 255) << 8));
    }

}
