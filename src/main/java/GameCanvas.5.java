import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static boolean active;
	public static Graphics g;
	public static byte mode;
	public static byte nextMode;
	public static int lastKey;
	public static long messageTime;
	public static int keys;
	public static int keyFlags;
	public static Sprite background;
	public static Sprite font;
	public static Sprite arrows;
	public static Sprite board;
	public static Sprite[] icons;
	public static Sprite medals;
	public static Sprite pieces;
	public static Sprite player1;
	public static Sprite player2;
	public static Sprite[] sprites;
	public static int stateFlags;
	public static int[] menuItems;
	public static int menuSize;
	public static int menuType;
	public static int menuIndex;
	public static int[] menuValues;
	public static int showValues;
	public static boolean gameSaved;
	public static boolean inGame;
	public static boolean hasExtraItem;
	public static String message;
	public static boolean choiceYes;
	public static int messageType;
	public static int messageAction;
	public static int messageTitle;
	public static String savedMessage;
	public static int savedMessageType;
	public static int savedMessageTitle;
	public static int savedMessageAction;
	public static int timer;
	public static byte[] settings;
	public static int originX;
	public static int originY;
	public static int width;
	public static int x;
	public static int y;
	public static int depth;
	public static boolean turnStarted;
	public static boolean bonusShown;
	public static boolean bonusPending;
	public static int turnStep;
	public static int opponentValue;
	public static int playerValue;
	public static int currentPlayer;
	public static int bonusShift;
	public static int hintCount;
	public static int[] scores;
	public static byte[] pieceColors;
	public static int[] opponentText;
	public static byte gameMode;
	public static byte difficulty;
	public static byte skin;
	public static byte sound;
	public static int roundPoints;
	public static int totalScore;
	public static int savedScore;
	public static byte round;
	public static byte roundDifficulty;
	public static byte[] medalCounts;
	public static int gamesPlayed;
	public static int bestScore;
	public static byte level;
	public static byte roundState;
	public static boolean bonusRoundShown;
	static int scrollSpeed;
	static int scrollOffset;
	static long scrollTime;
	static int helpPage;

	private static void drawMenu() {
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		drawBoard(7, 0);
		background.drawFrame(0, 0, 0, 0);
		arrows.frame = 1;
		int visible = menuSize <= 3 ? menuSize : 3;
		int row = 0;
		int rowY = 30;
		while (row < visible) {
			// with more than three items the list scrolls and the selection stays in the middle row
			int item = menuSize <= 3 ? row : (menuIndex - 1 + row + menuSize) % menuSize;
			String text = new StringBuffer().append(getText(menuItems[item])).append(showValues != 0 ? getText(menuValues[item]) : "").toString();
			font.drawString(text, 47, rowY, 1);
			if (menuSize <= 3 && menuIndex == row || menuSize > 3 && row == 1) {
				// Sprite.lastWidth is the width of the string just drawn, so the two arrows sit
				// just outside the text centred on x 47.
				int half = Sprite.lastWidth >> 1;
				arrows.drawFrame(0, 43 - half - 3, rowY + 1, 0);
				arrows.drawFrame(0, 51 + half, rowY + 1, 0);
			}
			row++;
			rowY += 9;
		}
		if (menuSize > 3) {
			icons[0].drawFrame(0, 47, 25, 16384);
			icons[0].drawFrame(0, 47, 61, 0);
		}
		// Each mask groups several key bits. The first two move the selection and wrap at both
		// ends, the next two activate the item with direction -1 or +1, and 0x80 leaves the menu.
		if ((keys & 0x402) != 0) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = menuSize - 1;
			}
		} else if ((keys & 0x10004) != 0) {
			menuIndex++;
			if (menuIndex >= menuSize) {
				menuIndex = 0;
			}
		} else if ((keys & 0x1008) != 0) {
			activateMenuItem(-1);
		} else if ((keys & 0x6070) != 0) {
			activateMenuItem(1);
		} else if ((keys & 0x80) != 0) {
			// Leaving the color menu must not keep both players on one color, so player 0's color
			// moves on to the next one.
			if (menuType == 2 && pieceColors[0] == pieceColors[2]) {
				pieceColors[0]++;
				// The color count is (level + 6) >> 1 below level 10, otherwise 7. For example,
				// level 2 gives 4 colors, numbered 0 to 3.
				pieceColors[0] %= (byte) (level < 10 ? level + 6 >> 1 : 7);
				if (!hasExtraItem && !inGame) {
					saveData(0);
				}
			}
			switch (menuType) {
				case 1:
				case 4:
					System.out.println("Trece pe aici");
					openMenu(0);
					break;
				case 2:
					if (inGame) {
						openMenu(3);
						break;
					}
					if (gameMode == 0) {
						openMenu(0);
						break;
					}
					if (gameSaved) {
						gameMode = 0;
						openMenu(4);
						break;
					}
					gameMode = 0;
					openMenu(1);
					break;
				case 3:
					inGame = true;
					mode = 6;
					startGame();
					break;
				default:
					break;
			}
		}
		// both players may not keep the same color once the color rows are left
		if (menuType == 2 && (menuIndex < 2 - (hasExtraItem ? 0 : 1) || menuIndex > 3 - (hasExtraItem ? 0 : 1)) && pieceColors[0] == pieceColors[2]) {
			pieceColors[0]++;
			pieceColors[0] %= (byte) (level < 10 ? level + 6 >> 1 : 7);
			// Without the extra item the color rows sit one index higher in the menu. Their value
			// text ids are 34 plus the color.
			menuValues[2 - (hasExtraItem ? 0 : 1)] = 34 + pieceColors[2];
			menuValues[3 - (hasExtraItem ? 0 : 1)] = 34 + pieceColors[0];
			if (!hasExtraItem && !inGame) {
				saveData(0);
			}
		}
	}

	private static void activateMenuItem(int direction) {
		// left and right only act on items that hold a value
		if ((keys & 0x5018) != 0 && menuItems[menuIndex] != 14 && menuItems[menuIndex] != 15 && menuItems[menuIndex] != 12 && menuItems[menuIndex] != 13 && menuItems[menuIndex] != 11
				&& menuItems[menuIndex] != 16 && menuItems[menuIndex] != 17) {
			return;
		}
		switch (menuItems[menuIndex]) {
			case 0:
				openMenu(1);
				return;
			case 1:
				openMenu(4);
				return;
			case 2:
				openMenu(2);
				return;
			case 3:
				// Scrolling screens start at offset 10, the upper limit, with speed -1, so the
				// text first moves up.
				scrollOffset = 10;
				scrollSpeed = -1;
				scrollTime = System.currentTimeMillis();
				mode = 14;
				lastKey = -1;
				return;
			case 4:
				scrollOffset = 10;
				scrollSpeed = -1;
				scrollTime = System.currentTimeMillis();
				mode = 10;
				return;
			case 5:
				scrollOffset = 10;
				scrollSpeed = -1;
				scrollTime = System.currentTimeMillis();
				helpPage = 0;
				mode = 16;
				return;
			case 6:
				message = getText(123);
				choiceYes = false;
				lastKey = -1;
				messageAction = 6;
				messageType = 1;
				messageTime = System.currentTimeMillis();
				mode = 15;
				return;
			case 7:
				startLevel((byte) 1);
				return;
			case 8:
				startLevel((byte) 2);
				return;
			case 9:
				startLevel((byte) 3);
				return;
			case 10:
				savedScore = 0;
				totalScore = 0;
				if (gameMode == 2) {
					roundState = -1;
					resetRound();
					mode = 8;
					scrollOffset = 10;
					scrollSpeed = -1;
					scrollTime = System.currentTimeMillis();
					roundDifficulty = difficulty;
					round = 0;
					savedScore = 0;
					roundPoints = 0;
				} else {
					mode = 3;
					startGame();
				}
				inGame = true;
				lastKey = -1;
				return;
			case 11:
				// Sound toggles between 0 and 1, and its menu text is 29 or 30. A sound plays only
				// when it is switched on.
				sound = (byte) (1 - sound);
				menuValues[menuIndex] = 29 + sound;
				saveData(0);
				if (sound == 1) {
					playSound();
					return;
				}
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				{
					int side;
					// Items 12 and 14 change pieceColors[2], items 13 and 15 change
					// pieceColors[0].
					if (menuItems[menuIndex] != 12 && menuItems[menuIndex] != 14) {
						side = -1;
					} else {
						side = 1;
					}
					// Adding the color count before the modulo keeps the result non-negative when
					// direction is -1.
					pieceColors[1 + side] += (byte) (direction + (level < 10 ? level + 6 >> 1 : 7));
					pieceColors[1 + side] %= (byte) (level < 10 ? level + 6 >> 1 : 7);
					menuValues[2 - (hasExtraItem ? 0 : 1)] = 34 + pieceColors[2];
					menuValues[3 - (hasExtraItem ? 0 : 1)] = 34 + pieceColors[0];
					return;
				}
			case 16:
				// Direction +1 lowers the difficulty. The value wraps within 0 to 2.
				difficulty -= direction;
				if (difficulty < 0) {
					difficulty = 2;
				}
				if (difficulty > 2) {
					difficulty = 0;
				}
				menuValues[menuIndex] = 31 + difficulty;
				if (!hasExtraItem && !inGame) {
					saveData(0);
					return;
				}
				break;
			case 17:
				// Skins number (level + 3) >> 1, so level 1 allows 2. Adding the count first keeps
				// a step of -1 non-negative, and any index above 5 is held at 5.
				skin += (byte) (direction + (level + 3 >> 1));
				skin %= (byte) (level + 3 >> 1);
				if (skin > 5) {
					skin = 5;
				}
				menuValues[menuIndex] = 41 + skin;
				player1.frame = skin;
				player2.frame = skin;
				if (!hasExtraItem && !inGame) {
					saveData(0);
					return;
				}
				break;
			case 18:
				mode = 6;
				startGame();
				message = savedMessage;
				messageType = savedMessageType;
				messageTitle = savedMessageTitle;
				messageAction = savedMessageAction;
				return;
			case 19:
				{
					int multiplier;
					// With bonusShift 1 the multiplier is 6 or 4 when settings[27] is 0, otherwise
					// 2. Text 135 replaces the number only when it comes to exactly 1.
					if (settings[27] == 0) {
						if (hasFlag(-1)) {
							multiplier = 3 << bonusShift;
						} else {
							multiplier = 2 << bonusShift;
						}
					} else {
						multiplier = 1 << bonusShift;
					}
					message = getText(134);
					if (multiplier == 1) {
						message = new StringBuffer().append(message).append(getText(135)).toString();
					} else {
						message = new StringBuffer().append(message).append(multiplier).append(getText(136)).toString();
					}
					message = new StringBuffer().append(message).append(getText(137)).toString();
					choiceYes = false;
					messageType = 1;
					messageAction = 7;
					messageTime = System.currentTimeMillis();
					mode = 15;
					return;
				}
			case 20:
				message = getText(124);
				choiceYes = false;
				mode = 18;
				return;
			case 21:
				{
					lastKey = -1;
					roundState = -1;
					mode = 8;
					scrollOffset = 10;
					scrollSpeed = -1;
					scrollTime = System.currentTimeMillis();
					totalScore = savedScore;
					scores[0] = 0;
					scores[2] = 0;
					return;
				}
			case 22:
				openMenu(0);
				break;
			default:
				break;
		}
	}

	private static void drawScrollText(boolean help) {
		// Help page 0 has 5 lines and page 1 has 18, so page 1 needs the much lower limit of -150.
		updateScroll(help ? helpPage == 0 ? -40 : -150 : -35, 10);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		background.drawFrame(0, 0, 0, 0);
		int line = 0;
		int lineY = 30;
		int firstText;
		int lineCount;
		if (help) {
			firstText = helpPage == 0 ? 142 : 147;
			lineCount = helpPage == 0 ? 5 : 18;
		} else {
			firstText = 165;
			lineCount = 6;
		}
		g.setClip(0, 28, 96, 29);
		for (; line < lineCount; line++) {
			font.drawString(getText(firstText + line), 47, lineY + scrollOffset, 1);
			lineY += 9;
		}
		g.setClip(0, 0, 96, 65);
		if ((keys & 0x80) != 0) {
			lastKey = -1;
			openMenu(0);
		}
		if (help) {
			if ((keys & 0x40) != 0) {
				helpPage = 1 - helpPage;
				scrollOffset = 10;
				scrollSpeed = -1;
			}
			if ((keys & 0x10006) != 0) {
				// The speed alternates between magnitude 1 and 2 and keeps its direction.
				if (Math.abs(scrollSpeed) > 1) {
					scrollSpeed >>= 1;
					return;
				}
				scrollSpeed <<= 1;
			}
		}
	}

	private static void startTurn() {
		turnStep = 0;
		// The opponent's value is picked before the player's, and only the player's is applied as
		// a move.
		opponentValue = pickValue(-currentPlayer);
		playerValue = pickValue(currentPlayer);
		applyMove(playerValue);
		stateFlags |= 0x10;
		player1.setAnimation(1);
		player2.setAnimation(1);
		turnStarted = true;
	}

	private static void drawStatistics() {
		drawPanel(false);
		updateScroll(-40, 10);
		font.drawString(getText(82), 48, 2, 1);
		medals.frame = 2;
		medals.drawFrame(0, 9, 11, 0);
		medals.frame = 0;
		medals.drawFrame(0, 38, 11, 0);
		medals.frame = 1;
		medals.drawFrame(0, 67, 11, 0);
		g.setClip(0, 32, 96, 26);
		font.drawString(new StringBuffer().append("").append(medalCounts[2]).toString(), 18, 32 + scrollOffset, 1);
		font.drawString(new StringBuffer().append("").append(medalCounts[0]).toString(), 47, 32 + scrollOffset, 1);
		font.drawString(new StringBuffer().append("").append(medalCounts[1]).toString(), 76, 32 + scrollOffset, 1);
		font.drawString(getText(83), 48, 40 + scrollOffset, 1);
		font.drawString(new StringBuffer().append("").append(gamesPlayed).toString(), 48, 49 + scrollOffset, 1);
		font.drawString(getText(84), 48, 58 + scrollOffset, 1);
		font.drawString(new StringBuffer().append("").append(bestScore).toString(), 48, 67 + scrollOffset, 1);
		// Below level 10 the shown level is level + 1, and 10 once it reaches 10.
		font.drawString(new StringBuffer().append(getText(85)).append(level + (level < 10 ? 1 : 0)).append(" (").append(10).append(")")
				.toString(), 48, 80 + scrollOffset, 1);
		g.setClip(0, 0, 96, 65);
		if ((keys & 0x20a0) != 0) {
			lastKey = -1;
			openMenu(0);
		}
	}

	private static void drawChoice(int choiceY) {
		int half = 0;
		int cursorY = 0;
		int firstText = 138;
		switch (messageType) {
			case 4:
				firstText = 140;
				break;
			default:
				break;
		}
		// Message type 2 has a single option, which is always treated as yes.
		if (messageType == 2) {
			cursorY = choiceY + 4;
			font.drawString(getText(1), 47, cursorY, 1);
			half = Sprite.lastWidth >> 1;
			choiceYes = true;
		} else {
			for (int option = 0; option < 2; option++) {
				font.drawString(getText(firstText + option), 47, choiceY, 1);
				if (choiceYes == (option == 0)) {
					half = Sprite.lastWidth >> 1;
					cursorY = choiceY;
				}
				choiceY += 9;
			}
			if ((keys & 0x10406) != 0) {
				choiceYes = !choiceYes;
			}
		}
		arrows.frame = 1;
		arrows.drawFrame(0, 47 - half - 4 - 3, cursorY + 1, 0);
		arrows.drawFrame(0, 51 + half, cursorY + 1, 0);
	}

	private static void drawMessage(boolean fullScreen) {
		String[] lines = new String[5];
		lines[0] = getText(23);
		int start = 0;
		int lineIndex = 0;
		int lineWidth = 0;
		// Each word ends at the next space, so the message must end with one or indexOf finds no
		// end for the last word.
		if (message.charAt(message.length() - 1) != ' ') {
			message = new StringBuffer().append(message).append(" ").toString();
		}
		// word wrap the message into lines narrower than 90 pixels
		while (start < message.length() - 1) {
			int end = message.indexOf(" ", start + 1);
			String word = message.substring(start, end);
			font.measureString(word);
			if ((lineWidth += Sprite.lastWidth) < 90) {
				lines[lineIndex] = new StringBuffer().append(lines[lineIndex]).append(word).toString();
				start = end;
				continue;
			}
			lineIndex++;
			lines[lineIndex] = getText(23);
			// The word that did not fit is taken again on the next pass without its leading space,
			// and it starts the new line.
			start++;
			lineWidth = 0;
		}
		// One line, two options and no title give 4 rows, a box 39 pixels high, and a top of (65 -
		// 39) >> 1 = 13.
		int rows = lineIndex + 2 + (messageType == 2 ? 1 : 2);
		if (messageTitle != -1) {
			rows++;
		}
		int boxHeight = rows * 9 + 3;
		int textY = 65 - boxHeight >> 1;
		if (fullScreen) {
			g.setColor(0);
			g.fillRect(0, 0, 96, 65);
		} else {
			g.setColor(4456538);
			g.fillRect(-2, textY, 100, boxHeight);
			g.setColor(7995628);
			g.drawRect(-5, textY - 3, 105, boxHeight + 5);
			g.setColor(3724031);
			g.drawRect(-4, textY - 2, 103, boxHeight + 3);
			g.setColor(2765820);
			g.drawRect(-3, textY - 1, 101, boxHeight + 1);
		}
		textY += 4;
		if (messageTitle != -1) {
			font.drawString(getText(messageTitle), 48, textY, 1);
			textY += 9;
		}
		for (int line = 0; line <= lineIndex; line++) {
			font.drawString(lines[line], 48, textY, 1);
			textY += 9;
		}
		drawChoice(textY + 4);
	}

	private static void drawPanel(boolean withMedals) {
		g.setColor(44949);
		g.fillRect(0, 0, 96, 65);
		drawBoard(7, 0);
		if (withMedals) {
			medals.frame = 2;
			medals.drawFrame(0, 19, 5, 0);
			medals.frame = 0;
			medals.drawFrame(0, 38, 10, 0);
			medals.frame = 1;
			medals.drawFrame(0, 55, 5, 0);
		}
	}

	private static void nextRound() {
		resetRound();
		// scores[2] is the player's count and scores[0] the opponent's, and 5 wins. Outside game
		// mode 2 a finished match returns to the main menu.
		if (scores[2] >= 5) {
			if (gameMode != 2) {
				openMenu(0);
				return;
			}
			if (round == 4) {
				mode = 7;
				lastKey = -1;
				bonusRoundShown = false;
				return;
			}
			// On even levels below 10 the bonus screen comes once after round 1. bonusRoundShown
			// keeps it from repeating.
			if (round == 1 && !bonusRoundShown && level < 10 && level % 2 == 0) {
				mode = 13;
				lastKey = -1;
				bonusRoundShown = true;
				return;
			}
			mode = 8;
			scrollOffset = 10;
			scrollSpeed = -1;
			scrollTime = System.currentTimeMillis();
			lastKey = -1;
			roundState = -1;
			round++;
			if (round < 3) {
				roundDifficulty = difficulty;
			}
			// From round 3 the opponent plays one difficulty step lower, never below 0.
			if (round >= 3) {
				roundDifficulty = (byte) (difficulty - 1);
			}
			if (roundDifficulty < 0) {
				roundDifficulty = 0;
			}
			// cycle the opponent text through the 16 entries starting at 93
			opponentText[0] -= 93;
			opponentText[0]++;
			opponentText[0] %= 16;
			opponentText[0] += 93;
			// savedScore is the score at the start of a round. A lost round and the retry item
			// both restore totalScore to it.
			savedScore = totalScore;
			if (roundDifficulty < 0) {
				roundDifficulty = 0;
				return;
			}
		} else {
			if (scores[0] >= 5) {
				if (gameMode == 2) {
					resetRound();
					totalScore = savedScore;
					scores[0] = 0;
					scores[2] = 0;
					saveData(gameMode);
					openMenu(5);
					return;
				}
				openMenu(0);
				return;
			}
			mode = 3;
			lastKey = -1;
		}
	}

	private static void drawRoundResult() {
		int scrollMin = -50;
		int textY = 36 + scrollOffset;
		drawPanel(true);
		g.setClip(0, 31, 96, 26);
		if (gameMode == 3) {
			font.drawString(getText(75), 47, textY - 5, 1);
			font.drawString(getText(58), 47, textY + 4, 1);
			textY += 22;
			font.drawString(getText(60), 47, textY, 1);
			textY += 10;
			font.drawString(new StringBuffer().append(getText(52)).append(":  ").append(scores[2]).toString(), 47, textY, 1);
			textY += 10;
			font.drawString(new StringBuffer().append(getText(53)).append(":  ").append(scores[0]).toString(), 47, textY, 1);
		} else {
			if (scores[2] >= 5) {
				font.drawString(getText(75), 47, textY - 5, 1);
				if (round == 4) {
					font.drawString(getText(59), 47, textY + 4, 1);
				} else {
					font.drawString(getText(56), 47, textY + 4, 1);
				}
			} else if (scores[0] >= 5) {
				font.drawString(getText(57), 47, textY, 1);
			} else if (currentPlayer == 1) {
				font.drawString(getText(54), 47, textY, 1);
			} else {
				font.drawString(getText(55), 47, textY, 1);
			}
			int detailY = 46 + scrollOffset;
			font.drawString(getText(87), 47, detailY, 1);
			detailY += 12;
			font.drawString(getText(60), 47, detailY, 1);
			detailY += 10;
			font.drawString(new StringBuffer().append(getText(61)).append("  ").append(scores[2]).toString(), 47, detailY, 1);
			detailY += 10;
			font.drawString(new StringBuffer().append(getText(opponentText[0])).append("  ").append(scores[0]).toString(), 47, detailY, 1);
			// Each point past 5 is shown as worth 1000. The two extra lines need the scroll limit
			// to drop to -70.
			if (scores[2] > 5) {
				detailY += 10;
				font.drawString(getText(62), 47, detailY, 1);
				detailY += 10;
				font.drawString(new StringBuffer().append("").append(scores[2] - 5).append(" x ").append(1000).toString(), 47, detailY, 1);
				scrollMin = -70;
			}
			detailY += 10;
			font.drawString(new StringBuffer().append(getText(70)).append("  ").append(totalScore).toString(), 48, detailY, 1);
		}
		updateScroll(scrollMin, 10);
		g.setClip(0, 0, 96, 65);
		if ((keys & 0x2060) != 0) {
			lastKey = -1;
			if (gameMode == 3) {
				openMenu(0);
				return;
			}
			// The bonus screen is offered only to player 1, with no hints used, its settings byte
			// clear, and the bonus not yet shown or still pending.
			if (currentPlayer == 1 && gameMode != 3 && hintCount == 0 && settings[26 - currentPlayer] == 0 && (!bonusShown || bonusPending)) {
				mode = 12;
				lastKey = -1;
				bonusShown = true;
				bonusPending = true;
				saveData(0);
				return;
			}
			bonusRoundShown = false;
			nextRound();
		}
	}

	private static void drawBonus() {
		bonusShown = true;
		font.drawString(getText(hasFlag(currentPlayer) ? 67 : 66), 47, 30, 1);
		font.drawString(getText(72), 47, 39, 1);
		icons[4].drawFrame(0, 43, 55, 0);
		font.drawString(getText(73), 47, 48, 1);
		if ((keys & 0x2060) != 0) {
			bonusRoundShown = false;
			nextRound();
		}
	}

	// moves the scroll offset every 100 ms and reverses it at the limits
	private static void updateScroll(int min, int max) {
		// The offset moves at most once every 100 ms, whatever the frame rate. It reverses
		// direction when it passes min or max.
		if (scrollTime + 100L < System.currentTimeMillis()) {
			if (scrollOffset < min) {
				scrollSpeed = -scrollSpeed;
				scrollOffset = min;
			}
			if (scrollOffset > max) {
				scrollSpeed = -scrollSpeed;
				scrollOffset = max;
			}
			scrollOffset += scrollSpeed;
			scrollTime = System.currentTimeMillis();
		}
	}

	private static void drawFinalScore() {
		updateScroll(-50, 10);
		g.setClip(0, 31, 96, 26);
		int textY = 32 + scrollOffset;
		font.drawString(new StringBuffer().append(getText(71)).append(":").toString(), 48, textY, 1);
		textY += 9;
		font.drawString(new StringBuffer().append("").append(totalScore).toString(), 48, textY, 1);
		textY += 9;
		font.drawString(getText(77), 48, textY, 1);
		int medalY = textY + 9 + 1;
		int rankY = medalY + 20 + 2;
		// 200000 or more shows medal frame 1, 120000 or more frame 0, and any other non-negative
		// score frame 2.
		if (totalScore >= 200000) {
			font.drawString(getText(80), 48, rankY, 1);
			medals.frame = 1;
		} else if (totalScore >= 120000) {
			font.drawString(getText(79), 48, rankY, 1);
			medals.frame = 0;
		} else if (totalScore >= 0) {
			font.drawString(getText(78), 48, rankY, 1);
			medals.frame = 2;
		}
		medals.drawFrame(0, 39, medalY, 0);
		rankY += 9;
		font.drawString(getText(81), 48, rankY, 1);
		g.setClip(0, 0, 96, 65);
		if ((keys & 0x2060) != 0) {
			// Below level 10 the bonus screen follows after round 4, or after round 1 on odd
			// levels.
			if (level < 10 && (round == 4 || round == 1 && level % 2 != 0)) {
				mode = 13;
				lastKey = -1;
				bonusRoundShown = false;
				return;
			}
			openMenu(0);
		}
	}
}
