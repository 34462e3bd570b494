import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static final int STATE_IDLE = 0;
	public static final int STATE_ANIM_ROLL = 1;
	public static final int STATE_ANIM_FROZEN = 2;
	public static final int STATE_START_ROLL = 3;
	public static final int STATE_SELECT = 4;
	public static final int STATE_PLAY = 5;
	public static final int STATE_HITTING = 6;
	public static final int STATE_ROLLING = 8;
	public static final int STATE_DICE_SHOWN = 9;
	public static final int STATE_MENU = 14;
	public static final int STATE_END = 16;
	public static final int STATE_DELAY = 17;

	public static boolean exitRequested;
	public static boolean paused;
	public static int frameCounter;
	public static Graphics graphics;
	public static byte dice1;
	public static byte dice2;
	public static byte difficulty;
	public static int flags;
	public static long deadlineMillis;
	public static int heldKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static byte[] buffer;
	public static Sprite backgroundLayer;
	public static Sprite cursorSprite;
	public static Sprite currentState;
	public static Sprite diceSprite;
	public static Sprite blackSprite;
	public static Sprite overlaySprite;
	public static Sprite board;
	public static Sprite diceSprite1;
	public static Sprite blueSprite;
	public static Sprite[] arrowSprites;
	public static int[] clipRects;
	public static int clipCount;
	public static int redrawFlags;
	public static String currentMessage;
	public static boolean isTopSelected;
	public static int messageType;
	public static int fromPoint;
	public static boolean doubleAccepted;
	public static int hoverPoint;
	public static int moveStart;
	public static int moveEnd;
	public static int prevPips;
	public static byte[] pointFlags;
	public static byte[] pointCounts;
	public static byte[] pointMarks;
	public static int rollAnimY;
	public static int rollAnimStep;
	public static int[] diceX;
	public static int diceY;
	public static int dieValue1;
	public static int dieValue2;
	public static int doublesMoves;
	public static boolean die1Available;
	public static boolean die2Available;
	public static boolean canDoubleRoll;
	public static boolean diceDirty;
	public static boolean canDoubleBonus;
	public static boolean crawfordUsed;
	public static boolean pendingSave;
	public static boolean bonusPromptShown;
	public static int cursorPoint;
	public static int lastCursorPoint;
	public static int resumeCursorPoint;
	public static int selectedPoint;
	public static int moveMultiplier;
	public static int moveCounter;
	public static int direction;
	public static int cubeLevel;
	public static boolean cubeAvailable;
	public static int cubeOwner;
	public static boolean skipBonusPrompt;
	public static boolean autoDouble;
	public static int barPoint;
	public static int[] borneOff;
	public static int[] gameOptions;
	public static int[] playerNameIds;
	public static byte gamePhase;
	public static byte aiLevel;
	public static int hintId;
	public static Random random;
	public static boolean dirty;
	public static byte[] cardOrder;
	public static int[] pathX;
	public static int[] pathY;
	public static int pathLength;
	public static int pathStep;
	public static int aiMoveIndex;
	public static boolean moveAnimating;

	/**
	 * Indices 0-23 are the points. 25+direction is that side's bar and 26+direction its borne-off
	 * tray. Positive counts belong to direction 1 and negative counts to direction -1, and each
	 * side starts with 15 checkers.
	 */
	private static void initState() {
		for (int i = 0; i < 28; i++) {
			pointFlags[i] = 0;
			pointMarks[i] = 0;
			pointCounts[i] = 0;
		}
		pointCounts[0] = 2;
		pointCounts[5] = -5;
		pointCounts[7] = -3;
		pointCounts[11] = 5;
		pointCounts[12] = -5;
		pointCounts[16] = 3;
		pointCounts[18] = 5;
		pointCounts[23] = -2;

		direction = 1;

		cursorPoint = 0; //starting point
		// Both saved cursors start at each side's first own point, and endTurn rotates them so
		// every side resumes where it last stood.
		lastCursorPoint = findNextPoint(-direction);
		resumeCursorPoint = findNextPoint(direction);

		selectedPoint = -1;
		moveMultiplier = 1;

		moveCounter = 0;

		cubeAvailable = false;
		cubeLevel = 0;
		cubeOwner = 0;
		barPoint = 0;
		autoDouble = false;

		borneOff[2] = 0;
		borneOff[0] = 0;

		hintId = 23;

		moveAnimating = false;

		dieValue1 = -1; // dice values
		dieValue2 = -1;

		diceDirty = false;
		doublesMoves = 0;

		die1Available = false;
		die2Available = false;

		canDoubleRoll = true;

		crawfordUsed = false;

		pendingSave = false;
	}

	private static void drawDice() {
		if (diceDirty && (dieValue1 != -1) && (dieValue2 != -1)) {

			diceSprite1.setPosition(diceX[0], diceY);
			diceSprite1.draw();
			// The pips are black for aiLevel below 3 and white (0xFFFFFF) otherwise.
			drawPips(diceX[0], diceY, dieValue1, (aiLevel < 3) ? 0 : 16777215);
			markValidZones(diceSprite1.getBounds());

			diceSprite1.setPosition(diceX[1], diceY);
			diceSprite1.draw();
			drawPips(diceX[1], diceY, dieValue2, (aiLevel < 3) ? 0 : 16777215);
			markValidZones(diceSprite1.getBounds());

			diceDirty = false;
		} else {
			diceDirty = false;
		}
	}

	private static void setPointHighlight(int index, boolean top) {
		int offset = top ? 0 : 56;
		arrowSprites[index].setPosition(15, offset);
		arrowSprites[index].updateAnimation(true);
		arrowSprites[index].draw();
		redrawFlags |= top ? 4 : 0x10;
	}

	private static void stepGame() {

		// The menu key leaves before anything is drawn for this frame.
		if ((pressedKeys & 0x40) != 0) {
			setupMenu(3);
			return;
		}

		drawSprite(currentState, 15, 0);

		clipCount = 0;
		paintFrame();

		drawPoints();

		drawDice();

		drawSelectedPiece();

		switch (dice2) {

		case STATE_IDLE: {
			diceDirty = true;

			setPointHighlight(1, gamePhase == 3 && direction == -1);

			if ((pressedKeys & 0x2020) != 0) {
				rollAnimY = 26;
				rollAnimStep = 1;
				board.setSequence(0);
				dice2 = STATE_ANIM_ROLL;
			}

			// The side whose turn it is may offer a double only while the cube parity matches its
			// ownership, or while the cube is still centred in phase 3.
			if ((((cubeLevel & 1) == cubeOwner && direction == 1)
					|| ((cubeLevel & 1) != cubeOwner && direction == -1)
					||
					(cubeLevel == 0 && gamePhase == 3)) && (pressedKeys & 0x800) != 0) {
				if (cubeLevel == 0 && direction == -1) {
					cubeOwner = 1;
				}
				// The cube is capped at 6 steps, and past that only the delay message is shown.
				if (cubeLevel < 6) {
					showMessage(1, 126, 1);
					isTopSelected = true;
					return;
				}
				delayThenState(28);
				return;
			}
			break;
		}
		case STATE_ANIM_ROLL: {
			setPointHighlight(1, gamePhase == 3 && direction == -1);

			rollAnimY += rollAnimStep;

			// cup bounces between y 26 and 36
			if (rollAnimY >= 36 || rollAnimY <= 26) {
				rollAnimStep = -rollAnimStep;
			}

			board.updateAnimation(true);
			board.setPosition(65, rollAnimY);
			board.draw();
			markValidZones(board.getBounds());

			if ((pressedKeys & 0x2020) != 0) {
				playSound(2);
				board.setSequence(1);
				dice2 = STATE_ANIM_FROZEN;
				flags = -1;
				return;
			}
			break;
		}
		case STATE_ANIM_FROZEN: {
			board.updateAnimation(true);
			if (flags < 6) {

				board.setPosition(65, rollAnimY);
				board.draw();
				markValidZones(board.getBounds());

			} else {
				flags = -1;
				dice2 = STATE_START_ROLL;
			}
			break;
		}
		case STATE_START_ROLL: {

			dieValue1 = Math.abs(random.nextInt()) % 6 + 1;
			// Reseeding between the two draws keeps the second die from following the first in a
			// fixed sequence.
			random.setSeed(System.currentTimeMillis());
			dieValue2 = Math.abs(random.nextInt()) % 6 + 1;

			diceSprite1.setSequence(0);
			blueSprite.setSequence(2);

			tickTime();

			deadlineMillis = System.currentTimeMillis();
			dice2 = STATE_ROLLING;
			break;
		}
		case STATE_SELECT: {
			diceDirty = true;

			setPointHighlight(0, gamePhase == 3 && direction == -1);

			if ((pressedKeys & 0x1541e) != 0) {
				moveCursor();
			}
			if (cursorPoint != -1) {
				pointFlags[cursorPoint] |= 1;
			}

			if ((pressedKeys & 0x2020) != 0) {

				if (selectedPoint == cursorPoint) {
					if (cursorPoint < 24) {  //unselect
						computeMoves(-1);
						selectedPoint = -1;
						moveMultiplier = 1;

						pointFlags[cursorPoint] &= ~0x14;
						pointFlags[cursorPoint] |= 0xb;
					}
				} else if (selectedPoint == -1) {
					playSound(1);
					computeMoves(cursorPoint);
					selectedPoint = cursorPoint;
					moveMultiplier = 1;
					pointFlags[cursorPoint] &= ~0x8;
					pointFlags[cursorPoint] |= 0x14;
				} else {
					applyMove(cursorPoint);
					if (canDouble()) {
						flags = -1;
						dice1 = 4;
						return;
					}

					hitBlot(cursorPoint);
				}
			}

			if ((pressedKeys & 0x100) != 0 && selectedPoint == cursorPoint) {
				if (dieValue1 == dieValue2) {
					moveMultiplier++;
					// On a double, repeated presses cycle from 1 up to the remaining moves,
					// bounded by the checkers on this point, then wrap back to 1.
					if (moveMultiplier > doublesMoves || moveMultiplier > (pointCounts[cursorPoint] * direction)) {
						moveMultiplier = 1;
					}
					computeMoves(cursorPoint);

					pointFlags[cursorPoint] |= 7;
				} else {
					if (die1Available && die2Available) {
						if ((pointCounts[cursorPoint] * direction) >= 2) {

							int point = findNextPoint(direction);
							// With different dice, moving two checkers together is offered only
							// from the rearmost own point when both dice reach past the board
							// edge.
							if (point < 24 && point == cursorPoint) {

								if ((direction == 1 && point >= (24 - dieValue1) && point >= (24 - dieValue2))
										||
										(direction == -1 && point < (dieValue1) && point < (dieValue2))) {

									moveMultiplier++;
									if (moveMultiplier > 2) {
										moveMultiplier = 1;
									}
									computeMoves(cursorPoint);
									pointFlags[cursorPoint] |= 7;
								}
							}
						}
					}
				}
			}

			if ((pressedKeys & 0x800) != 0) {
				if (((cubeLevel & 1) == 0 || gamePhase == 3) && cubeLevel < 6) {
					delayThenState(26);
				}
			}

			if ((pressedKeys & 0x40000) != 0) {
				if (canDoubleBonus && canDoubleRoll) {
					showMessage(4, 133, 1);
					return;
				}
			}

			break;
		}
		case STATE_PLAY: {

			diceDirty = true;
			// cardOrder[0] holds the move count, followed by (source, destination) byte pairs
			// starting at index 1.
			byte destPoint = cardOrder[1 + (aiMoveIndex << 1) + 1];

			if (destPoint == 0x19) {
				redrawFlags |= 8;
			}
			if (destPoint == 0x1b) {
				redrawFlags |= 0x20;
			}

			pathStep++;
			if (pathStep >= pathLength) {
				advanceMove();
			}

			if ((pressedKeys & 0x2020) != 0) {

				// The select key skips the animation by applying every remaining move at once.
				while (aiMoveIndex < cardOrder[0]) {
					advanceMove();
				}
			}

			break;
		}
		case STATE_HITTING: {

			diceDirty = true;

			setPointHighlight(2, true);

			if (dirty) {
				break;
			}

			// Waiting on dirty keeps the computer's moves from being fetched before it is cleared.
			if (deadlineMillis < System.currentTimeMillis()) {

				cardOrder = lastActiveRow();
				if (cardOrder[0] <= 0) {
					endTurn();
					break;
				}

				aiMoveIndex = 0;

				prepareMove();

				dice2 = STATE_PLAY;
			}

			break;
		}
		case STATE_END: {
			hintId = 25;
			redrawFlags |= 0xc;
			diceDirty = true;
			drawDice();
			if (deadlineMillis < System.currentTimeMillis()) {
				if (!skipBonusPrompt && canDoubleBonus && !bonusPromptShown) {
					hintId = 23;
					bonusPromptShown = true;
					showMessage(4, 133, 1);
					return;
				}
				hintId = 23;
				endTurn();
				return;
			}
			break;
		}
		case STATE_DELAY: {
			redrawFlags |= 0xc;
			if (deadlineMillis < System.currentTimeMillis()) {
				hintId = 23;
				diceDirty = true;

				dice2 = difficulty;
			}

			break;
		}
		case STATE_ROLLING: {
			diceSprite1.updateAnimation(true);
			blueSprite.updateAnimation(true);

			diceSprite1.setPosition(diceX[0], diceY);
			diceSprite1.sequence = 0;
			diceSprite1.draw();

			markValidZones(diceSprite1.getBounds());

			blueSprite.setPosition(diceX[1], diceY);
			blueSprite.sequence = 4;
			blueSprite.draw();

			markValidZones(blueSprite.getBounds());

			if ((pressedKeys & 0x2020) != 0) {
				dice2 = STATE_DICE_SHOWN;
			}

			if ((System.currentTimeMillis() - deadlineMillis) >= 2000) {

				diceSprite1.setSequence(1);
				blueSprite.setSequence(1);

				deadlineMillis = System.currentTimeMillis();
				dice2 = STATE_DICE_SHOWN;
				return;
			}

			break;
		}
		case STATE_DICE_SHOWN: {
			// This is set only by restarting the roll from the menu. The game is saved here once
			// the new dice are known, and the bonus option is withdrawn.
			if (pendingSave) {
				pendingSave = false;
				canDoubleBonus = false;

				saveGame(0);
				saveGame(gamePhase);
			}

			if (dieValue1 == dieValue2) {
				doublesMoves = 4;
			} else {
				doublesMoves = 0;
			}

			die1Available = true;
			die2Available = true;

			redrawFlags |= 2;

			diceSprite1.setSequence(1);
			diceDirty = true;
			diceSprite1.draw();
			drawPips(diceX[0], diceY, dieValue1, (aiLevel < 3) ? 0 : 16777215);
			markValidZones(diceSprite1.getBounds());

			blueSprite.setSequence(1);
			blueSprite.draw();
			drawPips(diceX[1], diceY, dieValue2, (aiLevel < 3) ? 0 : 16777215);
			markValidZones(blueSprite.getBounds());

			// Direction -1 in phases 1 and 2 is played from precomputed moves after a one-second
			// pause. Every other turn goes to manual selection.
			if (!(gamePhase == 1 || gamePhase == 2) || direction != -1) {
				hitBlot(resumeCursorPoint);
				break;
			}

			dirty = true;
			deadlineMillis = System.currentTimeMillis() + 1000;
			dice2 = STATE_HITTING;

			break;
		}

		case STATE_MENU: {
			drawMessageBox(false);

			if ((pressedKeys & 0x2060) != 0) {

				if (isTopSelected) {
					switch (fromPoint) {
					case 1: {

						if (gamePhase == 3) {
							showMessage(2, 132, 4);
						} else {
							loadCounts((byte) cubeLevel, (cubeLevel & 1) != cubeOwner, pointCounts);
							// The computer accepts a double when its evaluation is 8 or less.
							// Otherwise the doubler wins the game.
							doubleAccepted = evaluate(false) <= 8;

							if (doubleAccepted) {
								showMessage(3, 0x81, 2);
								cubeLevel++;
							} else {
								showMessage(3, 0x82, 2);

								barPoint = -direction;

								autoDouble = true;

							}
							saveGame(gamePhase);
						}

						break;
					}

					case 2: {

						cubeLevel++;

						saveGame(gamePhase);
						diceDirty = true;
						redrawFlags = 63;

						if (gamePhase == 3) {
							dice2 = STATE_IDLE;
						} else {
							dice2 = STATE_START_ROLL;
						}
						break;
					}
					case 3: {
						if (doubleAccepted) {
							diceDirty = true;
							redrawFlags = 63;
							dice2 = STATE_IDLE;
						} else {
							flags = -1;
							dice1 = 4;
						}

						break;
					}
					case 4: {
						// A tentatively placed checker is taken back before the dice are rolled
						// again.
						if ((pointFlags[cursorPoint] & 0x10) != 0) {
							undoMove(selectedPoint, cursorPoint);
							pointFlags[selectedPoint] = 3;
						}
						pointFlags[cursorPoint] = 3;
						computeMoves(-2);
						moveMultiplier = 1;
						rollAnimY = 26;
						rollAnimStep = 1;
						board.setSequence(0);
						dice2 = STATE_ANIM_ROLL;
						pendingSave = true;
						redrawFlags |= 2;
						resetClips();
						hintId = 23;
						return;
					}
					default:
						break;
					}
				} else {
					if (fromPoint == 2) {
						barPoint = -direction;
						flags = -1;
						dice1 = 4;
					} else {
						diceDirty = true;
						dice2 = difficulty;
						// A resumed end-of-turn pause gets a fresh second, because its deadline
						// has already expired while the message was open.
						if (dice2 == STATE_END) {
							deadlineMillis = System.currentTimeMillis() + 1000;
						}
					}
				}

				hintId = 23;
				resetClips();
				return;
			}

			break;
		}

		default:
			break;
		}
	}

	/**
	 * The current state is saved in difficulty so that STATE_DELAY can return to it after one
	 * second. The requested id is held in hintId until then.
	 */
	private static void delayThenState(int nextState) {
		hintId = nextState;
		difficulty = dice2;

		dice2 = STATE_DELAY;

		deadlineMillis = System.currentTimeMillis() + 1000;
	}

	private static void showMessage(int from, int stringIndex, int messageType) {
		fromPoint = from;

		currentMessage = readString(stringIndex);

		if (stringIndex == 132) {
			currentMessage = new StringBuffer().append(readString(playerNameIds[1 + direction]))
					.append(cubeLevel == 0 ? readString(131) : currentMessage).toString();

		}

		if (stringIndex == 129 || stringIndex == 130) {
			currentMessage = new StringBuffer().append(readString(playerNameIds[1 - direction])).append(currentMessage).toString();
		}
		if (stringIndex == 126) {
			currentMessage = new StringBuffer().append(currentMessage).append(cubeLevel == 0 ? readString(127) :
				readString(128)).toString();
		}
		// Only type 4 opens with the top choice preselected.
		if (messageType != 4) {
			isTopSelected = false;
		} else {
			isTopSelected = true;
		}

		// The interrupted state is saved here, and STATE_MENU restores it when the message is
		// dismissed.
		difficulty = dice2;
		GameCanvas.messageType = messageType;

		dice2 = STATE_MENU;
		redrawFlags |= 1;
		flags = -1;
		deadlineMillis = System.currentTimeMillis() + 1000;

	}

	/**
	 * This prepares the manual selection state. Checkers on the bar are forced to be selected
	 * first.
	 */
	private static void hitBlot(int position) {

		diceDirty = true;

		dice2 = STATE_SELECT;

		pointFlags[position] = 3;

		if (canMove()) {
			moveMultiplier = 1;
			computeMoves(-1);

			if (pointCounts[25 + direction] != 0) {
				cursorPoint = 25 + direction; // bar piece
				selectedPoint = cursorPoint;
				pointFlags[cursorPoint] |= 0x10;
			} else {
				cursorPoint = position;
				selectedPoint = -1;

				// If the remembered point no longer holds one of the mover's checkers, the next
				// own point in the playing direction is used.
				if (!(cursorPoint < 24 && pointCounts[cursorPoint] * direction > 0)) {
					cursorPoint = findNextPoint(direction);
				}
				pointFlags[cursorPoint] |= 0xb;
			}
			return;
		}

		computeMoves(-2);

		// The turn ends at once only when no dice remain. Otherwise the dice stay shown for one
		// second.
		if (!(dieValue1 == dieValue2 && doublesMoves > 0) && !die1Available && !die2Available) {
			endTurn();
		} else {
			deadlineMillis = System.currentTimeMillis() + 1000;
			dice2 = STATE_END;

			if (direction == 1 || gamePhase == 3) {
				bonusPromptShown = false;
			}

			// The bonus prompt is skipped once part of the roll has been used.
			skipBonusPrompt = (dieValue1 == dieValue2 ? doublesMoves < 4 : !(die1Available && die2Available));
		}
	}

	private static void prepareMove() {

		moveAnimating = true;

		byte srcPoint = cardOrder[1 + (aiMoveIndex << 1) + 0];
		byte destPoint = cardOrder[1 + (aiMoveIndex << 1) + 1];

		// The destination count is raised only so that stackHeightClamped places the landing spot
		// above the checker's final slot. It is restored at the end of this method.
		byte savedDestCount = pointCounts[destPoint];

		// count the moving checker on the destination while the path is computed
		if (pointCounts[destPoint] * direction < 0) {
			// A negative product means opposing checkers sit there, so the point is treated as
			// holding just the moving checker.
			pointCounts[destPoint] = (byte) direction;
		} else {
			pointCounts[destPoint] += direction;
		}

		int srcX;
		int srcY;
		byte srcRegion;

		if (srcPoint < 24) {
			srcX = pointToX(srcPoint) - 3;

			int pieceOffset = stackHeightClamped(srcPoint, 17);

			if (srcPoint < 12) {
				srcY = (9 + pieceOffset) - 4;
				srcRegion = 1;
			} else {
				srcY = 54 - pieceOffset;
				srcRegion = 0;
			}
		} else {
			int pieceOffset = stackHeightClamped(srcPoint, 20);

			srcRegion = direction == -1 ? 1 : (byte) 0;

			if (srcRegion != 0) {
				srcX = 0x35/* bar X */;
				srcY = 35 + pieceOffset;
			} else {
				srcX = 0x35/* bar X */;
				srcY = 28 - pieceOffset;
			}
		}

		int destX;
		int destY;
		byte destRegion;

		if (destPoint < 24) {
			destX = pointToX(destPoint) - 3;
			int pieceOffset = stackHeightClamped(destPoint, 17);

			if (destPoint < 12) {
				destY = (9 + pieceOffset) - 4;
				destRegion = 1;
			} else {
				destY = 54 - pieceOffset;
				destRegion = 0;
			}
		} else {
			stackHeightClamped(destPoint, 20);

			int freeSpaceHoriz;
			int freeSpaceVert;
			freeSpaceHoriz = 3;

			// The borne-off column is spaced by freeSpaceHoriz pixels per checker and shrinks
			// until it fits in 38 pixels. For example, 14 checkers give vert 13: 13*3+6=45 is too
			// wide, but 13*2+6=32 fits, so destX = 89-26 = 63. The loop always ends, because at a
			// spacing of 0 the width is 6.
			freeSpaceVert = Math.abs(pointCounts[26 + direction]) - 1;
			while ((freeSpaceVert * freeSpaceHoriz + 4 + 2) > 38) {
				freeSpaceHoriz--;
				redrawFlags |= 8;
			}

			destX = 89 - freeSpaceHoriz * freeSpaceVert;
			if (direction == -1) {
				destY = 2;
				destRegion = 1;
			} else {
				destY = 58;
				destRegion = 0;
			}
		}

		pathLength = 0;

		// When source and destination lie on the same side, the path gets an extra first and last
		// point 3 pixels off the stacks, so the checker lifts off and drops back in.
		if (srcRegion == destRegion) {
			pathX[pathLength] = srcX;
			pathY[pathLength] = srcY;
			pathLength++;

			srcY += (srcRegion != 0 ? 3 : -3);
			destY += (destRegion != 0 ? 3 : -3);

		}

		// There is one path point per 8 pixels of Manhattan distance, plus 2. maxpts is never
		// below 2, so the division cannot be by zero, and the cap of 17 keeps pathX/pathY at 20
		// entries or fewer. For example, a distance of 40+49=89 gives 11+2=13 steps and 14 points.
		int maxpts = (Math.abs(destX - srcX) + Math.abs(destY - srcY)) / 0x8;

		maxpts += 2;
		if (maxpts >= 18) {
			maxpts = 17;
		}

		for (int i = 0; i <= maxpts; i++) {
			pathX[pathLength] = (destX * i + srcX * (maxpts - i)) / maxpts;
			pathY[pathLength] = (destY * i + srcY * (maxpts - i)) / maxpts;
			pathLength++;

		}

		if (srcRegion == destRegion) {
			pathX[pathLength] = destX;
			pathY[pathLength] = destY - (destRegion != 0 ? 3 : -3);
			pathLength++;
		}

		pathStep = 0;

		// The source loses its checker only after both stack heights are measured, so the
		// animation starts from the top of the source stack. advanceMove adds the checker back
		// before moveChecker moves it for real, so the count is never lowered twice.
		pointCounts[srcPoint] -= direction;
		pointCounts[destPoint] = savedDestCount;

	}

	private static void advanceMove() {

		byte srcPoint = cardOrder[1 + (aiMoveIndex << 1) + 0];
		byte destPoint = cardOrder[1 + (aiMoveIndex << 1) + 1];

		pointCounts[srcPoint] += direction;

		moveChecker(srcPoint, destPoint, false);
		applyMove(destPoint);

		aiMoveIndex++;

		if (aiMoveIndex < cardOrder[0]) {
			prepareMove();
		} else {
			moveAnimating = false;
			endTurn();
		}
	}

	private static void endTurn() {

		cubeAvailable = false;
		// The cursor from two turns ago becomes the next player's starting cursor, because the
		// sides alternate.
		resumeCursorPoint = lastCursorPoint;
		lastCursorPoint = cursorPoint;

		selectedPoint = -1;
		moveMultiplier = 1;

		dieValue1 = -1;
		dieValue2 = -1;

		die1Available = false;
		die2Available = false;
		canDoubleRoll = true;

		doublesMoves = 0;
		diceDirty = false;

		// When canDouble holds, control leaves this screen and the turn is not passed.
		if (canDouble()) {

			flags = -1;
			dice1 = 4;

		} else {
			direction = -direction;
			if (gamePhase == 3) {
				dice2 = STATE_IDLE;
			} else {

				if (direction == -1) {
					boolean canDoubleFlag = false;
					loadCounts((byte) cubeLevel, (cubeLevel & 1) != cubeOwner, pointCounts);
					if (cubeAvailable) {
						canDoubleFlag = true;
					} else {
						if (cubeLevel < 6 && ((cubeLevel & 1) != cubeOwner || cubeLevel == 0)) {

							int expression = evaluate(true);
							// This gives 0-99, so the computer offers a double 50%, 10% or 20% of
							// the time, and only when the evaluation is within ±4.
							int rand = Math.abs(random.nextInt() % 0x64);

							if (gameOptions[2] == 4) {
								canDoubleFlag = expression >= -4 && expression <= 4 && rand < 50;
							} else {
								if (gameOptions[0] == 4 || gameOptions[0] == 3) {
									canDoubleFlag = expression >= -4 && expression <= 4 && rand < 10;
								} else {
									canDoubleFlag = expression >= -4 && expression <= 4 && rand < 20;
								}

							}
						}
					}

					if (canDoubleFlag) {
						cubeAvailable = true;
						if (cubeLevel == 0) {
							cubeOwner = 1;
							redrawFlags |= 0x3f;
						}
						saveGame(gamePhase);
						showMessage(2, 132, 4);

					} else {
						dice2 = STATE_START_ROLL;
					}
				} else {
					dice2 = STATE_IDLE;
				}
			}
		}

		saveGame(gamePhase);

		// When the new mover cannot move, the roll still appears for one second before the turn
		// passes.
		if (!hasLegalMove()) {
			deadlineMillis = System.currentTimeMillis() + 1000;
			dice2 = STATE_END;
			redrawFlags |= 1;
			skipBonusPrompt = (gamePhase == 1 || gamePhase == 2) && direction == -1;
		}
	}

	private static void moveCursor() {

		int step = 1;
		int topLimit24 = 0;
		int bottomLimit = 24;
		redrawFlags |= 2;

		int start = cursorPoint;
		int next;

		if (cursorPoint >= 24) {
			if (cursorPoint < 26) {
				step = -1;
				start = 24;
			} else {
				start = -1;
			}
		} else if ((pressedKeys & 0x1008) != 0) {
			if (cursorPoint >= 12) {
				step = -1;
			}
		} else if ((pressedKeys & 0x4010) != 0) {
			if (cursorPoint < 12) {
				step = -1;
			}
		} else if ((pressedKeys & 0x402) != 0) {
			// While a checker is selected and the bar slot at 25 is a legal target, this key moves
			// the tentative checker there instead of moving the cursor.
			if ((pointFlags[25] & 4) != 0) {
				undoMove(selectedPoint, cursorPoint);
				moveChecker(selectedPoint, 25, true);
				cursorPoint = 25;
				return;
			}
			if (cursorPoint >= 18) {
				bottomLimit = 12;
				start = -1;
			} else {
				if (cursorPoint < 12) {
					return;
				}
				step = -1;
				start = 12;
			}
		} else if ((pressedKeys & 0x10004) != 0) {
			if ((pointFlags[27] & 4) != 0) {
				undoMove(selectedPoint, cursorPoint);
				moveChecker(selectedPoint, 27, true);
				cursorPoint = 27;
				return;
			}
			if (cursorPoint < 6) {
				step = -1;
				topLimit24 = 12;
				start = 24;
			} else {
				if (cursorPoint >= 12) {
					return;
				}
				start = 11;
			}
		}

		// The search starts one step past the start point and wraps inside [topLimit24,
		// bottomLimit). If no usable point exists, it stops after a full cycle with the cursor
		// unchanged.
		start += step;

		next = start;

		if (start >= bottomLimit) {
			next = topLimit24;
		}

		if (next < topLimit24) {
			next = bottomLimit - 1;
		}

		// walk the range, wrapping around, until a usable point is found
		do {
			if (selectedPoint == -1) {
				if (pointCounts[next] * direction > 0) {
					pointFlags[cursorPoint] &= ~0x8;
					pointFlags[cursorPoint] |= 0x3;

					cursorPoint = next;
					pointFlags[cursorPoint] |= 0xb;
					return;
				}
			} else if ((pointFlags[next] & 4) != 0) {
				// The tentative checker goes back to the selected point before it is shown on the
				// newly reached target.
				undoMove(selectedPoint, cursorPoint);
				moveChecker(selectedPoint, next, true);

				cursorPoint = next;
				return;
			}

			next += step;

			if (next >= bottomLimit) {
				next = topLimit24;
			}

			if (next < topLimit24) {
				next = bottomLimit - 1;
			}
		} while (next != start);
	}
}
