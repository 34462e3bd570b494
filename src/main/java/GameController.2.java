import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Controls the game. Its update method runs the game's state machine.
 */
public class GameController extends FullCanvas implements Runnable {

    static final byte[][] initialGroups = {{40, 0}, {40, 0}, {15, 0}};
    static final int[] bitMasks = {262144, 524288, 7680};
    public static boolean m_exitRequested;
    public static boolean gameOver;
    public static int bestIndex;
    public static Graphics graphics;
    public static byte menuState = -1;
    public static byte state = -1;
    /**
     * State to return to once a message or pause is over
     */
    public static byte hoverPoint = -1;
    public static int animFrame;
    public static long deadlineMillis;
    /**
     * Keydown flags
     */
    public static int keyFlags = 0;
    public static byte[] boardBuffer;
    public static TileMap boardSprite;
    public static TileMap bgSprite;
    public static TileMap cardSprite;
    public static TileMap barSprite;
    public static TileMap buttonSprite;
    public static TileMap chipSprite;
    public static TileMap dealerSprite;
    public static TileMap backgroundSprite;
    public static TileMap dieOneSprite;
    public static TileMap blackPiece;
    public static TileMap[] ghostSprites;
    public static int clipCount;
    public static int redrawFlags;
    public static int drawPhase;
    public static int lastDieOne;
    public static int lastDieTwo;
    public static int lastCardC;
    public static String message2;
    public static boolean selectedOption;
    public static int bonusPoints;
    public static int menuSelection;
    public static boolean lastRollOk;
    /**
     * Flags per boardPoints index. Bit 4 marks points the selected checkers may move to, and bit
     * 0x10 marks where they currently stand.
     */
    public static byte[] pointFlags;
    /**
     * Signed checker counts, positive for player 1 and negative for player -1. 0-23 are points, 25
     * + p is player p's bar (24 or 26) and 26 + p its borne-off pile (25 or 27).
     */
    public static byte[] boardPoints;
    public static int bobY;
    public static int betAmount;
    public static int[] diceX = {9, 25};
    public static int diceY = 27;
    public static int dieOne;
    public static int dieTwo;
    public static int cardIndex;
    public static boolean canMoveDieOne;
    public static boolean canMoveDieTwo;
    public static boolean flyingEnabled;
    public static boolean needsRedraw;
    public static boolean canDouble;
    public static boolean hintShown;
    public static boolean doubleOffered;
    public static int cursor;
    public static int pendingWin;
    public static int lastCursor;
    public static int lastResult;
    public static int cardCount;
    public static int dealSeq;
    public static int[] hitPoints;
    public static int currentPlayer;
    public static int barCount;
    public static boolean autoMove;
    public static int doubleCube;
    public static boolean allowEscape;
    public static boolean hitOpponent;
    public static int checkersOnBar;
    public static int[] borneOff;
    public static int[] chipPlaces;
    public static byte currentMode;
    public static byte modeRound;
    public static byte colorMode;
    public static int messageId;
    // Random number generator: used for dice rolls, and computer play
    public static Random rand = new Random(System.currentTimeMillis());
    public static boolean awaitingRoll = false;
    public static byte[] deckBytes;
    public static int[] deltaValues;
    public static int[] cardDeltas;
    public static int lastDeal;
    public static int selectedPoint;
    public static int animationStep;
    public static boolean animating;

    static void updateGame() {
        // Key 0x80 opens menu state 3 and skips this frame's drawing and state step.
        if ((keyFlags & 0x80) != 0) {
            setMenuState(3);
            return;
        }
        // The scene is redrawn every frame before the state step. clipCount is reset before any
        // addClip.
        drawSprite(bgSprite, 0, 0);
        clipCount = 0;
        renderBoard();
        drawPoints();
        drawSelection();
        drawCursor();
        drawPhase = 0;
        switch (state) {
            case 0:
                needsRedraw = true;
                showPanel(1, currentMode == 3 && currentPlayer == -1);
                if ((keyFlags & 0x2020) != 0) {
                    bobY = 26;
                    betAmount = 1;
                    backgroundSprite.setAnimation(0);
                    state = 1;
                }
                // Which player may press 0x800 follows barCount parity: player 1 when (barCount &
                // 1) equals doubleCube, player -1 otherwise. In mode 3 either player may while
                // barCount is 0.
                if ((((barCount & 1) == doubleCube && currentPlayer == 1)
                        || ((barCount & 1) != doubleCube && currentPlayer == -1)
                        || (barCount == 0 && currentMode == 3))
                        && (keyFlags & 0x800) != 0) {
                    // When player -1 goes first, doubleCube becomes 1, so after barCount rises to
                    // 1 the parity test picks player 1 next.
                    if (barCount == 0 && currentPlayer == -1) {
                        doubleCube = 1;
                    }
                    if (barCount < 6) {
                        showMessage(1, 124, 1);
                        selectedOption = true;
                        break;
                    }
                    enterPause(28);
                }
                break;
            case 1:
                showPanel(1, currentMode == 3 && currentPlayer == -1);
                bobY += betAmount;
                // bobbing effect
                if (bobY >= 36 || bobY <= 26) {
                    betAmount = -betAmount;
                }
                backgroundSprite.setVisible(true);
                backgroundSprite.setPosition(50, bobY);
                backgroundSprite.advanceFrame();
                addClip(backgroundSprite.getBounds());
                if ((keyFlags & 0x2020) != 0) {
                    playEffect(2);
                    backgroundSprite.setAnimation(1);
                    state = 2;
                    animFrame = -1;
                }
                break;
            case 2:
                backgroundSprite.setVisible(true);
                if (animFrame >= 6) {
                    animFrame = -1;
                    state = 3; // go to next iteration
                } else {
                    backgroundSprite.setPosition(50, bobY);
                    backgroundSprite.advanceFrame();
                    addClip(backgroundSprite.getBounds());
                }
                break;
            case 3:
                // The generator is reseeded from the clock between the dice, so dieTwo and later
                // draws follow that seed.
                dieOne = Math.abs(rand.nextInt()) % 6 + 1;
                rand.setSeed(System.currentTimeMillis());
                dieTwo = Math.abs(rand.nextInt()) % 6 + 1;
                dieOneSprite.setAnimation(0);
                blackPiece.setAnimation(2);
                recordFrameTime();
                // In state 8 deadlineMillis holds a start time, compared against 2000 ms of
                // elapsed time.
                deadlineMillis = System.currentTimeMillis();
                state = 8;
                break;
            case 4:
                needsRedraw = true;
                showPanel(0, currentMode == 3 && currentPlayer == -1);
                if ((keyFlags & 0x1541e) != 0) {
                    // Cursor movement
                    moveCursor();
                }
                if (cursor != -1) {
                    pointFlags[cursor] |= 1;
                }
                if ((keyFlags & 0x2020) != 0) {
                    // Selecting the selected point again cancels it, except on a bar (24 and up),
                    // whose checkers stay selected.
                    if (lastResult == cursor) {
                        // Deselect the chosen point
                        if (cursor < 24) {
                            selectPoint(-1);
                            lastResult = -1;
                            cardCount = 1;
                            pointFlags[cursor] &= ~0x14;
                            pointFlags[cursor] |= 0xb;
                        }
                    } else if (lastResult == -1) {
                        playEffect(1);
                        selectPoint(cursor);
                        lastResult = cursor;
                        cardCount = 1;
                        pointFlags[cursor] &= ~8;
                        pointFlags[cursor] |= 0x14;
                    } else {
                        // The checkers already stand on cursor from moveCursor's tentative move.
                        // commitMove makes it final.
                        commitMove(lastResult, cursor);
                        if (canMove()) {
                            animFrame = -1;
                            menuState = 4;
                            break;
                        }
                        finishMove(cursor);
                    }
                }
                // Change how many checkers the selected point moves
                if ((keyFlags & 0x100) != 0 && lastResult == cursor) {
                    // With doubles, cardCount cycles from 1 up to the smaller of cardIndex and the
                    // checkers on the point.
                    if (dieOne == dieTwo) {
                        cardCount++;
                        if (cardCount > cardIndex || cardCount > boardPoints[cursor] * currentPlayer) {
                            cardCount = 1;
                        }
                        selectPoint(cursor);
                        pointFlags[cursor] |= 7;
                    } else if (canMoveDieOne && canMoveDieTwo && boardPoints[cursor] * currentPlayer >= 2) {
                        // On a non-double, two checkers move together only from the point
                        // findFirstPieceOf returns, and only when each die alone takes a checker
                        // off from it. E.g. player 1, dice 3 and 5, point 21: 21 >= 21 and 21 >=
                        // 19.
                        int max = findFirstPieceOf(currentPlayer);
                        if (max < 24 && max == cursor
                                && (currentPlayer == 1 && max >= 24 - dieOne && max >= 24 - dieTwo
                                || currentPlayer == -1 && max < dieOne && max < dieTwo)) {
                            cardCount++;
                            if (cardCount > 2) {
                                cardCount = 1;
                            }
                            selectPoint(cursor);
                            pointFlags[cursor] |= 7;
                        }
                    }
                }
                if ((keyFlags & 0x800) != 0 && ((barCount & 1) == 0 || currentMode == 3) && barCount < 6) {
                    enterPause(26);
                }
                if ((keyFlags & 0x40000) != 0 && canDouble && flyingEnabled) {
                    showMessage(4, 131, 1);
                }
                break;
            case 5: {
                needsRedraw = true;
                // deckBytes is a step count at index 0 followed by (from, to) pairs. This reads
                // the to byte, the one prepareMove uses as toI.
                byte nFrom = deckBytes[1 + (animationStep << 1) + 1];
                // Moves onto a bar need that bar redrawn
                if (nFrom == 25) {
                    redrawFlags |= 8;
                }
                if (nFrom == 27) {
                    redrawFlags |= 0x20;
                }
                selectedPoint++;
                // selectedPoint counts frames. Once it reaches the lastDeal positions built by
                // prepareMove, the step is completed.
                if (selectedPoint >= lastDeal) {
                    stepMove();
                }
                // Each stepMove finishes one step and prepares the next. The last one calls
                // endTurn and leaves animationStep equal to deckBytes[0], ending the loop.
                if ((keyFlags & 0x2020) != 0) {
                    // Fast forward the animation
                    while (animationStep < deckBytes[0]) {
                        stepMove();
                    }
                }
                break;
            }
            case 6:
                needsRedraw = true;
                showPanel(2, true);
                // Waits both for awaitingRoll to be false and for the one-second deadline set in
                // state 9.
                if (!awaitingRoll && deadlineMillis < System.currentTimeMillis()) {
                    deckBytes = loadDeck();
                    if (deckBytes[0] <= 0) {
                        // Skip animated moves if computer can't move either
                        endTurn();
                        break;
                    }
                    animationStep = 0;
                    prepareMove();
                    state = 5;
                }
                break;
            case 8:
                dieOneSprite.setVisible(true);
                blackPiece.setVisible(true);
                dieOneSprite.setPosition(diceX[0], diceY);
                dieOneSprite.groupIndex = 0;
                dieOneSprite.advanceFrame();
                addClip(dieOneSprite.getBounds());
                blackPiece.setPosition(diceX[1], diceY);
                blackPiece.groupIndex = 4;
                blackPiece.advanceFrame();
                addClip(blackPiece.getBounds());
                if ((keyFlags & 0x2020) != 0) {
                    state = 9;
                }
                if (System.currentTimeMillis() - deadlineMillis >= 2000L) {
                    dieOneSprite.setAnimation(1);
                    blackPiece.setAnimation(1);
                    deadlineMillis = System.currentTimeMillis();
                    state = 9;
                }
                break;
            case 9:
                // hintShown is set when option 4 in state 14 sends play back to state 1 to throw
                // again. Here it is spent: canDouble is cleared and the game is saved to slot 0
                // and the mode's slot.
                if (hintShown) {
                    hintShown = false;
                    canDouble = false;
                    saveGame(0);
                    saveGame(currentMode);
                }
                // Doubles let up to four checkers move at once
                if (dieOne == dieTwo) {
                    cardIndex = 4;
                } else {
                    cardIndex = 0;
                }
                canMoveDieOne = true;
                canMoveDieTwo = true;
                redrawFlags |= 2;
                dieOneSprite.setAnimation(1);
                needsRedraw = true;
                dieOneSprite.advanceFrame();
                drawDieFace(diceX[0], diceY, dieOne, colorMode < 3 ? 0 : 0xffffff);
                addClip(dieOneSprite.getBounds());
                blackPiece.setAnimation(1);
                blackPiece.advanceFrame();
                drawDieFace(diceX[1], diceY, dieTwo, colorMode < 3 ? 0 : 0xffffff);
                addClip(blackPiece.getBounds());
                // Player -1 in modes 1 and 2 goes through state 6. Every other player continues
                // through finishMove from lastCursor.
                if (currentMode != 1 && currentMode != 2 || currentPlayer != -1) {
                    finishMove(lastCursor);
                    break;
                }
                awaitingRoll = true;
                deadlineMillis = System.currentTimeMillis() + 1000L;
                state = 6;
                break;
            case 14:
                updateInput();
                if ((keyFlags & 0x20a0) != 0) {
                    if (selectedOption) {
                        switch (menuSelection) {
                            case 1:
                                if (currentMode == 3) {
                                    showMessage(2, 130, 4);
                                    break;
                                }
                                computeMoves((byte) barCount, (barCount & 1) != doubleCube, boardPoints);
                                // pipCount of 8 or less after computeMoves raises barCount. More
                                // sets checkersOnBar to the other player.
                                lastRollOk = pipCount(false) <= 8;
                                if (lastRollOk) {
                                    showMessage(3, 127, 2);
                                    barCount++;
                                } else {
                                    showMessage(3, 128, 2);
                                    checkersOnBar = -currentPlayer;
                                    hitOpponent = true;
                                }
                                saveGame(currentMode);
                                break;
                            case 2:
                                barCount++;
                                saveGame(currentMode);
                                needsRedraw = true;
                                redrawFlags = 0x3F;
                                if (currentMode == 3) {
                                    state = 0;
                                    break;
                                }
                                state = 3;
                                break;
                            case 3:
                                if (lastRollOk) {
                                    needsRedraw = true;
                                    redrawFlags = 0x3F;
                                    state = 0;
                                    break;
                                }
                                animFrame = -1;
                                menuState = 4;
                                break;
                            case 4:
                                if ((pointFlags[cursor] & 0x10) != 0) {
                                    // Take back the tentative move
                                    moveSelected(lastResult, cursor);
                                    pointFlags[lastResult] = 3;
                                }
                                pointFlags[cursor] = 3;
                                selectPoint(-2);
                                cardCount = 1;
                                bobY = 26;
                                betAmount = 1;
                                backgroundSprite.setAnimation(0);
                                state = 1;
                                hintShown = true;
                                redrawFlags |= 2;
                                closeDialog();
                                messageId = 23;
                                return;
                            default:
                                break;
                        }
                    } else if (menuSelection == 2) {
                        checkersOnBar = -currentPlayer;
                        animFrame = -1;
                        menuState = 4;
                    } else {
                        needsRedraw = true;
                        state = hoverPoint;
                        // Going back to state 16 gives it a fresh second.
                        if (state == 16) {
                            deadlineMillis = System.currentTimeMillis() + 1000L;
                        }
                    }
                    messageId = 23;
                    closeDialog();
                }
                break;
            case 16:
                messageId = 25;
                redrawFlags |= 0xc;
                needsRedraw = true;
                drawSelection();
                if (deadlineMillis < System.currentTimeMillis()) {
                    // Before ending the turn, message 131 is offered when no die was used and
                    // canDouble is set. doubleOffered keeps it from repeating until finishMove
                    // clears it.
                    if (!allowEscape && canDouble && !doubleOffered) {
                        messageId = 23;
                        doubleOffered = true;
                        showMessage(4, 131, 1);
                        break;
                    }
                    messageId = 23;
                    endTurn();
                }
                break;
            case 17:
                redrawFlags |= 0xc;
                if (deadlineMillis < System.currentTimeMillis()) {
                    messageId = 23;
                    needsRedraw = true;
                    state = hoverPoint;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the given message for a second, then returns to the current state.
     * @param message message to show
     */
    static void enterPause(int message) {
        messageId = message;
        hoverPoint = state;
        state = 17;
        deadlineMillis = System.currentTimeMillis() + 1000L;
    }

    /**
     * Opens a message dialog; option 4 makes it ask for confirmation.
     */
    static void showMessage(int successorState,
                            int messageType, int option) {
        // menuSelection keeps successorState, and state 14 acts on it when the dialog is
        // confirmed.
        menuSelection = successorState;
        message2 = messageText(messageType);
        // 130 gets the chipPlaces[1 + currentPlayer] text (index 0 or 2) in front and uses 129
        // while barCount is 0. 127 and 128 get the other player's entry in front.
        if (messageType == 130)
            message2 = messageText(chipPlaces[1 + currentPlayer]) +
                    (barCount == 0 ? messageText(129) : message2);
        if (messageType == 127 || messageType == 128)
            message2 = messageText(chipPlaces[1 - currentPlayer]) +
                    message2;
        if (messageType == 124)
            message2 = message2 + ((barCount == 0) ? messageText(125) :
                    messageText(126));
        if (option != 4) {
            selectedOption = false;
        } else {
            selectedOption = true;
        }
        // State 14 returns here afterwards. Calling this from state 14 saves 14.
        hoverPoint = state;
        bonusPoints = option;
        state = 14;
        redrawFlags |= 1;
        animFrame = -1;
        deadlineMillis = System.currentTimeMillis() + 1000L;
    }

    /**
     * After making a move choose what the next step is (next player or not)
     */
    static void finishMove(int pos) {
        needsRedraw = true;
        state = 4;
        pointFlags[pos] = 3;
        if (hasPlacementMove()) {
            cardCount = 1;
            selectPoint(-1);
            if (boardPoints[25 + currentPlayer] != 0) {
                // Checkers on the bar are entered first
                cursor = 25 + currentPlayer;
                // The bar is preselected, and state 4 never deselects a bar.
                lastResult = cursor;
                pointFlags[cursor] |= 0x10;
            } else {
                cursor = pos;
                lastResult = -1;
                // Keep the cursor on pos only if it is a board point still holding own checkers.
                if (cursor >= 24 ||
                        boardPoints[cursor] * currentPlayer <= 0)
                    cursor = findFirstPieceOf(currentPlayer);
                pointFlags[cursor] |= 0xb;
            }
        } else {
            selectPoint(-2);
            // Dice remain unused, so wait a second in state 16. allowEscape is true once at least
            // one die was used (with doubles, cardIndex below 4).
            if ((dieOne == dieTwo && cardIndex > 0) ||
                    canMoveDieOne || canMoveDieTwo) {
                deadlineMillis = System.currentTimeMillis() + 1000L;
                // Same as currentPlayer == 1 || currentMode == 3.
                if ((currentPlayer == 1 && currentMode != 3) ||
                        currentMode == 3) {
                    doubleOffered = false;
                }
                state = 16;
                allowEscape = (dieOne == dieTwo) ?
                        cardIndex < 4 :
                        (!canMoveDieOne || !canMoveDieTwo);
            } else {
                endTurn();
            }
        }
    }

    /**
     * Sets up the path of the checker for the current step of the computer's move
     */
    static void prepareMove() {
        boolean from = false;
        boolean to = false;
        animating = true;
        byte fromI = deckBytes[1 + (animationStep << 1) + 0];
        byte toI = deckBytes[1 + (animationStep << 1) + 1];
        // temp keeps the target count and is restored at the end. Only the source decrement
        // outlives this method.
        byte temp = boardPoints[toI];
        // Count the moving checker on its target while measuring the stacks
        if (boardPoints[toI] * currentPlayer < 0)
            boardPoints[toI] = (byte) currentPlayer;
        else
            boardPoints[toI] += currentPlayer;

        int x1, y1, x2, y2;
        if (fromI < 24) {
            x1 = pointXPosition(fromI) - 3;
            // Measured before the moving checker leaves the source, so the path starts on top of
            // the stack.
            int h1 = pieceStackHeight(fromI, 17);
            from = (fromI < 12);
            if (from)
                y1 = 9 + h1 - 4;
            else
                y1 = 54 - h1;
        } else {
            int h1 = pieceStackHeight(fromI, 20);
            from = (currentPlayer == -1);
            if (from) {
                x1 = 38;
                y1 = 35 + h1;
            } else {
                x1 = 38;
                y1 = 28 - h1;
            }
        }
        if (toI >= 24) {
            pieceStackHeight(toI, 20);
            int deltaY = 3;
            // The pile at 26 + currentPlayer already counts the moving checker. E.g. 15 checkers
            // give h2 = 14: 14*3+6 = 48 > 38, so deltaY drops to 2 (34 <= 38) and x2 = 74 - 28 =
            // 46.
            int h2 = Math.abs(boardPoints[26 + currentPlayer]) - 1;
            // Squeeze the pile until it fits
            while (h2 * deltaY + 4 + 2 > 38) {
                deltaY--;
                redrawFlags |= 8;
            }
            x2 = 74 - deltaY * h2;
            to = (currentPlayer == -1);
            if (to)
                y2 = 2;
            else
                y2 = 58;
        } else {
            x2 = pointXPosition(toI) - 3;
            int h2 = pieceStackHeight(toI, 17);
            to = (toI < 12);
            if (to)
                y2 = 9 + h2 - 4;
            else
                y2 = 54 - h2;
        }
        // Both ends on the same side: step off the stack first and back onto it last
        lastDeal = 0;
        if (from == to) {
            deltaValues[lastDeal] = x1;
            cardDeltas[lastDeal] = y1;
            lastDeal++;
            y1 += from ? 3 : -3;
            y2 += to ? 3 : -3;
        }
        // One frame is added per 8 pixels of Manhattan distance, capped at 17. E.g. dx 40, dy 45
        // gives 2 + 85/8 = 12, so 13 positions. With the extra start and end entries, at most 1 +
        // 18 + 1 = 20 are written.
        int nM = 2 + (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 8;
        if (nM >= 18)
            nM = 17;
        for (int i = 0; i <= nM; i++) {
            // Integer interpolation: i = 0 yields exactly x1 and i = nM exactly x2.
            deltaValues[lastDeal] = (x2 * i + x1 * (nM - i)) / nM;
            cardDeltas[lastDeal] = (y2 * i + y1 * (nM - i)) / nM;
            lastDeal++;
        }
        if (from == to) {
            deltaValues[lastDeal] = x2;
            // Undo the 3-pixel shift applied to y2 above, so the last position sits on the target
            // stack.
            cardDeltas[lastDeal] = y2 - (to ? 3 : -3);
            lastDeal++;
        }
        selectedPoint = 0;
        // The source is drawn without the moving checker while it travels. stepMove adds it back
        // before the real move.
        boardPoints[fromI] -= currentPlayer;
        boardPoints[toI] = temp;
    }

    /**
     * Finishes the current step of the computer's move and starts the next one
     */
    static void stepMove() {
        byte fromI = deckBytes[1 + (animationStep << 1) + 0];
        byte toI = deckBytes[1 + (animationStep << 1) + 1];
        // Undo prepareMove's temporary decrement. moveChecker then removes cardCount checkers and
        // checks for hits along the way.
        boardPoints[fromI] += currentPlayer;
        moveChecker((int) fromI, (int) toI, false);
        commitMove(fromI, toI);
        animationStep++;
        if (animationStep < deckBytes[0])
            prepareMove(); // Prepare next step
        else {
            animating = false;
            endTurn();
        }
    }

    /**
     * End of turn processing: prepares everything for the next player
     */
    static void endTurn() {
        autoMove = false;
        // Two-slot swap: pendingWin keeps the cursor of the player who just moved. lastCursor gets
        // the one saved a turn earlier, the next player's, which state 9 passes to finishMove.
        lastCursor = pendingWin;
        pendingWin = cursor;
        lastResult = -1;
        cardCount = 1;
        dieOne = dieTwo = -1;
        canMoveDieOne = canMoveDieTwo = false;
        flyingEnabled = true;
        cardIndex = 0;
        needsRedraw = false;
        if (canMove()) {
            animFrame = -1;
            menuState = 4;
        } else {
            currentPlayer = -currentPlayer;
            if (currentMode == 3) {
                state = 0;
            } else if (currentPlayer == -1) {
                int nValue = 0;
                computeMoves((byte) barCount, (barCount & 1) !=
                        doubleCube, boardPoints);
                if (autoMove) {
                    nValue = 1;
                } else if (barCount < 6 && ((barCount & 1) != doubleCube ||
                        barCount == 0)) {
                    // Decide at random whether the computer offers a double
                    int pCount = pipCount(true);
                    // nCube is in 0..99, so the chances are about 50%, 20% or 10%, and only when
                    // pCount lies in -4..4.
                    int nCube = Math.abs(rand.nextInt() % 100);
                    // This local int shadows the static canDouble field, which is left unchanged.
                    int canDouble = pCount >= -4 && pCount <= 4 ? 1 : 0;
                    if (borneOff[2] == 4)
                        nValue = canDouble & (nCube < 50 ? 1 : 0);
                    else if (borneOff[0] != 4 && borneOff[0] != 3)
                        nValue = canDouble & (nCube < 20 ? 1 : 0);
                    else
                        nValue = canDouble & (nCube < 10 ? 1 : 0);
                }
                if (nValue != 0) {
                    autoMove = true;
                    if (barCount == 0) {
                        doubleCube = 1;
                        redrawFlags |= 0x3f;
                    }
                    saveGame(currentMode);
                    showMessage(2, 130, 4);
                } else {
                    state = 3;
                }
            } else {
                state = 0;
            }
        }
        saveGame(currentMode);
        // Runs after the state chosen above and overrides it, even a dialog opened by showMessage.
        // allowEscape is then true only for player -1 in modes 1 and 2.
        if (!hasLegalMove()) {
            deadlineMillis = System.currentTimeMillis() + 1000L;
            state = 16;
            redrawFlags |= 1;
            allowEscape = (currentMode == 1
                    || currentMode == 2) && currentPlayer == -1;
        }
    }

    /**
     * Moves the cursor by the pressed key, or moves the selected checkers to the
     * next point they can reach
     */
    static void moveCursor() {
        int nStep = 1;
        int nMin = 0;
        int nMax = 24;
        redrawFlags |= 2;
        int last = cursor;
        // On a bar the walk starts just off the board: downward from 23 for cursor 24/25, upward
        // from 0 for 26/27.
        if (cursor >= 24) {
            if (cursor < 26) {
                nStep = -1;
                last = 24;
            } else {
                last = -1;
            }
        } else if ((keyFlags & 0x1008) != 0) {
            if (cursor >= 12) {
                nStep = -1;
            }
        } else if ((keyFlags & 0x4010) != 0) {
            if (cursor < 12) {
                nStep = -1;
            }
        } else if ((keyFlags & 0x402) != 0) {
            // Bit 4 on pile 25 means the selected checkers may bear off there.
            if ((pointFlags[25] & 4) != 0) {
                moveSelected(lastResult, cursor);
                moveChecker(lastResult, 25, true);
                cursor = 25;
                return;
            }
            // Points 0-11 and 12-23 form two rows. From 18-23 this key searches 0-11, from 12-17
            // it searches backward from 11, and on 0-11 it does nothing.
            if (cursor >= 18) {
                nMax = 12;
                last = -1;
            } else {
                if (cursor < 12) {
                    return;
                }
                nStep = -1;
                last = 12;
            }
        } else if ((keyFlags & 0x10004) != 0) {
            if ((pointFlags[27] & 4) != 0) {
                moveSelected(lastResult, cursor);
                moveChecker(lastResult, 27, true);
                cursor = 27;
                return;
            }
            // Mirror of the key above: from 0-5 it searches 12-23 backward from 23, from 6-11 it
            // searches forward from 12, and on 12-23 it does nothing.
            if (cursor < 6) {
                nStep = -1;
                nMin = 12;
                last = 24;
            } else {
                if (cursor >= 12) {
                    return;
                }
                last = 11;
            }
        }
        // Walk through the range, wrapping around, until a usable point is found
        int start = last + nStep;
        int i1 = start;
        if (i1 >= nMax) i1 = nMin;
        if (i1 < nMin) i1 = nMax - 1;
        // With no selection, the cursor stops on the next point holding own checkers. With one, it
        // stops on the next bit-4 point, and the checkers are moved there tentatively after their
        // previous tentative move is undone.
        do {
            if (lastResult == -1) {
                if (boardPoints[i1] * currentPlayer > 0) {
                    pointFlags[cursor] &= ~8;
                    pointFlags[cursor] |= 3;
                    cursor = i1;
                    pointFlags[cursor] |= 0xb;
                    return;
                }
            } else if ((pointFlags[i1] & 4) != 0) {
                moveSelected(lastResult, cursor);
                moveChecker(lastResult, i1, true);
                cursor = i1;
                return;
            }
            i1 += nStep;
            if (i1 >= nMax) i1 = nMin;
            if (i1 < nMin) i1 = nMax - 1;
        } while (i1 != start);
    }

    /**
     * Moves the selected checkers from source to target, hitting lone opposing
     * checkers on the way
     */
    static void moveChecker(int source, int target, boolean flag) {
        if (source == target) return;

        // Direction comes from the sign of the source before checkers are removed: +1 for player
        // 1, -1 for player -1. Bar sources override it below.
        int direction = (boardPoints[source] > 0) ? 1 : -1;
        if (flag) {
            pointFlags[source] &= ~0x18;
            pointFlags[target] |= 0x10;
        }
        pointFlags[source] |= 3;
        pointFlags[target] |= 3;
        // Checkers leave the source before the hit checks and reach the target only at the end, so
        // tryHit on the target still sees the lone opposing checker.
        boardPoints[source] -= currentPlayer * cardCount;
        // Checkers leaving a bar start just outside the board
        if (source >= 24) {
            if (source < 26) {
                direction = -1;
                source = 24;
            } else {
                direction = 1;
                source = -1;
            }
        }
        if (dieOne == dieTwo) {
            // With doubles every landing point up to the target is checked for a hit. The walk
            // stops once it leaves points 0-23, as when bearing off.
            int nI1 = source;
            do {
                nI1 += direction * dieOne;
                if (0 > nI1 || nI1 >= 24) {
                    break;
                }
                tryHit(nI1);
            } while (nI1 != target);
        } else if (target < 24) {
            tryHit(target);
            // A move by both dice passes over the point of one of them
            if ((target - source) * direction == dieOne + dieTwo
                    && !tryHit(source + dieOne * direction)) {
                // Reached only when dieOne's landing point held no lone opposing checker, so a
                // move by the sum of the dice hits at most one intermediate point.
                tryHit(source + dieTwo * direction);
            }
        } else {
            // When bearing off, the intermediate points are checked only when both lie on the
            // board, and at most one of them is hit.
            int nI2 = source + dieOne * direction;
            int nI3 = source + dieTwo * direction;
            if (0 <= nI2 && nI2 < 24 && 0 <= nI3 && nI3 < 24 && !tryHit(nI2)) {
                tryHit(nI3);
            }
        }
        boardPoints[target] += currentPlayer * cardCount;
    }

    /**
     * Sends a lone opposing checker on the point to its bar and remembers the hit
     */
    static boolean tryHit(int j) {
        // A product of -1 means exactly one opposing checker. It goes to the opponent's bar (25 -
        // currentPlayer), and the point is recorded in hitPoints so moveSelected can put it back.
        if (boardPoints[j] * currentPlayer == -1) {
            boardPoints[25 - currentPlayer] += -currentPlayer;
            pointFlags[25 - currentPlayer] |= 1;
            boardPoints[j] -= -currentPlayer;
            pointFlags[j] |= 3;
            hitPoints[dealSeq] = j;
            dealSeq++;
            return true;
        }
        return false;
    }

    /**
     * Takes back a tentative move from source to target, restoring the hit checkers
     */
    static void moveSelected(int source, int target) {
        // Reverses moveChecker. It undoes only the hits recorded since dealSeq was last reset, so
        // it must pair with the latest moveChecker from source.
        if (source == target) {
            return;
        }
        pointFlags[target] &= ~0x10;
        pointFlags[target] |= 3;
        pointFlags[source] |= 0x13;
        boardPoints[target] -= currentPlayer
                * cardCount;
        boardPoints[source] += currentPlayer *
                cardCount;
        // Each recorded hit moves one opposing checker from bar 25 - currentPlayer back to its
        // point. The list is emptied afterwards.
        for (int i = 0; i < dealSeq; i++) {
            boardPoints[hitPoints[i]] += -currentPlayer;
            boardPoints[25 - currentPlayer] -= -currentPlayer;
            pointFlags[hitPoints[i]] |= 1;
            pointFlags[25 - currentPlayer] |= 1;
        }
        dealSeq = 0;
    }
}
