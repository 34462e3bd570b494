/*
 * Runs a backgammon game on a 96 by 65 full-screen canvas. One thread loads the resources and then
 * loops, asking for a repaint at most every 50 ms. Each paint works out which keys were pressed or
 * released and runs drawState, which draws and steps the current screenState: the loading screens,
 * menus, result screens or the board. On the board, updateGame steps playState through throwing
 * the dice, choosing points with moveCursor and highlightMoves, committing moves with finishMove
 * and changing sides with endTurn. On the computer's turn aiSearchPending is set, and the run loop
 * then calls computeAiMoves, which loads the position into pointBuf, lists the plays with
 * generatePlays and ranks them in search through buildProbabilities and computeEstimate. Nearly
 * all state is static fields shared by these methods, and the settings plus up to three games are
 * kept in one 250-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Both the canvas that is shown and the Runnable of its own worker thread. All game state is
 * static, and gameInstance lets static code reach repaint and serviceRepaints.
 */
public class GameController extends FullCanvas implements Runnable {
   
  /**
   * Set by the constructor. refreshScreen repaints through it, so refreshScreen must not run
   * before the constructor has.
   */
  private static GameController gameInstance = null;
  
  static final byte initialGroups[][] = {
    {40, 0},
    {40, 0},
    {15, 0}
  };
  static int frameCounter = 0;
  static final int sizeTable[] = {
    262144, 524288, 7680
  };
  
  /**
   * Checked once per pass of run. Setting it (message action 6 on screen 15) ends the loop, after
   * which run calls destroyApp(true).
   */
  public static boolean exitRequested;
  /**
   * Set by pauseGame and hideNotify and cleared by resumeRepaint and showNotify; while it is set,
   * run neither searches nor repaints.
   */
  public static boolean paused;
  /**
   * Percentage shown by screen 1 as a bar 72 * loadProgress / 100 pixels wide; at 55 that is 3960
   * / 100 = 39 pixels.
   */
  public static int loadProgress;
  public static Graphics graphics;
  /**
   * Selects what drawState draws and handles. 0 and 1 are the loading screens, 2 a menu and 6 the
   * board through updateGame, while 3 and 4 are one-frame steps that start a game or score it. It
   * stays -1 until startGame sets 0, and drawState has no case for -1.
   */
  public static byte screenState = -1;
  /**
   * Sub-state of screen 6, stepped by updateGame. 0 and 1 wait for the throw key, 2 and 3 throw, 8
   * and 9 show and settle the dice, 4 is the human's move, and 5 and 6 are the computer's. 14 is a
   * message box, and 16 and 17 are timed pauses.
   */
  public static byte playState = -1;
  /**
   * The playState that flashMessage and showMessage interrupt. States 17 and 14 go back to it when
   * their timer ends or when a dialog is refused without an action.
   */
  public static byte returnState = -1;
  /**
   * Frame counter of the current screen, raised at the start of every drawState. Code that sets it
   * to -1 makes the next frame see 0; state 1 sets it to -1 and state 2 waits until it reaches 6,
   * so the throw animation lasts six frames.
   */
  public static int animFrame;
  /**
   * Shared millisecond timestamp whose meaning depends on the state. playState 8 measures 2000 ms
   * since it was set, while 6, 16 and 17 wait until the clock passes it. showMessage,
   * flashMessage, finishMove and endTurn set it one second ahead.
   */
  public static long deadlineMillis;
  /**
   * Key bookkeeping. keyPressed and keyRepeated set bits in keyState, and paint turns them into
   * edges against previousKeys. keyReleased clears a bit at once, or, for a key no frame has seen
   * yet, queues it in keysToClear so that a tap between two frames still counts as one press.
   */
  public static int previousKeys = 0;
  public static int pressedKeys = 0;
  public static int releasedKeys = 0;
  public static int keyState = 0;
  public static int keysToClear = 0;
  /**
   * Filled from /l3 by startGame: a table of little-endian 16-bit offsets followed, from byte 340,
   * by one byte per character. getString reads it.
   */
  public static byte stringTable[];
  public static int stringCount;
  /**
   * Each TileMap is built in startGame from the number passed to its constructor, while
   * resourceBytes holds /l1. releaseResources drops most of them, and nearly every draw method
   * dereferences them.
   */
  public static TileMap boardView;
  public static TileMap fontSprite;
  public static TileMap boardSprite;
  public static TileMap backdropSprite;
  public static TileMap traySprite;
  public static TileMap scoreSprite;
  public static TileMap checkerSprite;
  public static TileMap trayCheckerSprite;
  public static TileMap iconSprites[];
  public static TileMap medalSprite;
  public static TileMap loadingSprite;
  public static TileMap rollSprite;
  public static TileMap dieOneSprite;
  public static TileMap dieTwoSprite;
  public static TileMap panelSprites[];
  /**
   * Up to ten clip rectangles of four ints each (x, y, width, height). addClipRect ignores any
   * past the tenth, updateGame resets clipCount every frame, and drawClipped redraws the board
   * inside each one.
   */
  public static int clipRegions[];
  public static int clipCount;
  /**
   * Bits naming the panels to repaint, read by drawPanels: 2 is the side panel, 4 and 0x10 the two
   * score panels, and 8 and 0x20 the two tray panels. invalidateAll sets 63, and drawPanels clears
   * every bit at the end of each call.
   */
  public static int redrawFlags;
  public static int drawPhase;
  /**
   * String indices of the current menu's items, at most ten, set by setMenuState. runMenuAction
   * switches on the selected entry's value, not on its position.
   */
  public static int menuItems[];
  public static int menuCount;
  /**
   * Current menu state, -1 when no menu is set.
   */
  public static int currentMenu = -1;
  /**
   * Index into menuItems of the highlighted item. drawMenu wraps it at both ends, and setMenuState
   * resets it to 0.
   */
  public static int menuCursor;
  /**
   * Used in menu 2 only: the string index drawn after each item. A labelCount of 0 makes drawMenu
   * draw each item alone.
   */
  public static int menuLabels[];
  public static int labelCount;
  /**
   * Set by menu 4 and cleared by menu 1. When it is set, selectMode loads the saved game of the
   * chosen mode; otherwise it starts a new one.
   */
  public static boolean inSubMenu;
  /**
   * True while a game is under way. It hides the start and level items of menu 2, makes back in
   * menu 2 return to the pause menu, and keeps menu changes from being saved to slot 0.
   */
  public static boolean gameStarted;
  /**
   * True when menu 2 was built with item 10 at the top, which moves the two colour rows from
   * indices 1 and 2 to indices 2 and 3.
   */
  public static boolean startItemShown;
  /**
   * Text of the open message box. drawMessageBox may add a trailing space to it before wrapping it
   * into lines.
   */
  public static String messageText;
  /**
   * Which of the two choices is highlighted. Confirming while it is set runs messageAction;
   * confirming while it is clear takes the refusal branch. Style 2 forces it true.
   */
  public static boolean firstOptionSelected;
  /**
   * Layout of the choices drawn by drawOptions: 2 shows one confirmation line, 4 uses strings 138
   * and 139, and any other value uses strings 136 and 137.
   */
  public static int messageStyle;
  /**
   * What the open message box does when confirmed (a case of play state 14 or screen 15)
   */
  public static int messageAction;
  /**
   * The computer's reply to the human's double. It is set under messageAction 1 and read under
   * action 3 to choose between playing on and ending the game.
   */
  public static boolean doubleAccepted;
  /**
   * String index drawn as a title above the message lines, or -1 for none; a title adds one row to
   * the box height.
   */
  public static int messageTitle = -1;
  /**
   * Menu 3 copies the message fields here on entry, and item 18 copies them back, so a dialog that
   * was open when the pause menu appeared is shown again on resume.
   */
  public static String savedMessageText;
  public static int savedMessageStyle;
  public static int savedMessageTitle = -1;
  public static int savedMessageAction = -1;
  /**
   * Bytes of the last resource read by loadResource. startGame sets it to null once the sprites or
   * strings have been taken from it.
   */
  public static byte resourceBytes[];
  public static RecordStore recordStore;
  /**
   * Bit n is set while save slot n holds data. saveGame sets the bit, clearSave clears it, and
   * byte 0 of the record stores the whole value. Menu 0 offers item 1 only when the value exceeds
   * 1, that is, when some game slot is in use.
   */
  public static int saveSlots;
  /**
   * Drawing bits for each of the 28 slots. Bits 1 and 2 ask drawPoints to redraw a stack and its
   * background and are cleared every frame. Bit 4 marks a reachable landing, which blinks, bit 8
   * the stack under the cursor, and 0x10 the stack that holds the lifted checkers.
   */
  public static byte pointFlags[];
  /**
   * Board of 28 slots. Slots 0 to 23 are points, with player 1's checkers positive and player -1's
   * negative. Slots 26 and 24 are the bars of players 1 and -1 (25 + player), and 27 and 25 are
   * their off trays (26 + player). Player 1 moves towards higher indices and player -1 towards
   * lower ones.
   */
  public static byte boardPoints[];
  /**
   * The cost of reaching each slot, set by highlightMoves and read by finishMove and drawPanels.
   * For doubles the low three bits hold the units of movesLeft spent; for other rolls bit 8 marks
   * dieOne and bit 16 marks dieTwo.
   */
  public static byte landingDice[];
  private static byte layoutBytes[] = {
    4, 1, 0, 1, 0, 1, 0, 0, 25
  };
  /**
   * Height and direction of the bouncing roll sprite. State 1 adds bobStep every frame and
   * reverses it at 26 and 36.
   */
  public static int bobY;
  public static int bobStep;
  /**
   * Screen positions of the two dice, used for both die sprites and for their pips.
   */
  public static int diceX[] = {
    9, 25
  };
  public static int diceY = 27;
  /**
   * 1 to 6 after a throw and -1 before one. The -1 value makes drawDice draw nothing and makes
   * selectMode choose to throw rather than resume.
   */
  public static int dieOne;
  public static int dieTwo;
  /**
   * For doubles, the moves still to make out of 4, counted in single-die units; finishMove
   * subtracts the cost of each landing. For other rolls it stays 0, and canMoveDieOne and
   * canMoveDieTwo track the dice instead.
   */
  public static int movesLeft;
  /**
   * Whether each die is still unused this turn. finishMove clears the one a landing spends, and
   * hasLegalMove and highlightMoves offer only unused dice.
   */
  public static boolean canMoveDieOne;
  public static boolean canMoveDieTwo;
  /**
   * True from the start of a turn until finishMove(from, to) commits a move; the reroll offer and
   * its icon both need it.
   */
  public static boolean noMoveMade;
  public static boolean needsRedraw;
  /**
   * Earned after a qualifying win in drawResult or drawPrompt, spent in playState 9 when the
   * reroll is used, and saved in slot 0.
   */
  public static boolean rerollAvailable;
  /**
   * Set by scoreGame for a win where the loser bore off nothing, and by drawResult before the
   * bonus screen. It is saved in the game slots and cleared by resetGame and after scoring.
   */
  public static boolean cubeTurned;
  /**
   * Set when message action 4 sends play back to the throw; playState 9 spends it once the new
   * dice are in.
   */
  public static boolean rerollPending;
  /**
   * Keeps playState 16 from offering the reroll twice in one wait. finishMove clears it before a
   * wait of the human side.
   */
  public static boolean rerollOffered;
  /**
   * Slot index the cursor is on. moveCursor moves it, and finishMove puts it on the bar, on the
   * last landing or on the rearmost checker.
   */
  public static int cursor;
  /**
   * endTurn rotates the cursor through these two. The cursor of the side that just moved is parked
   * in otherSideCursor, and the one parked a turn earlier becomes turnStartCursor, where playState
   * 9 starts the next turn.
   */
  public static int otherSideCursor;
  public static int turnStartCursor;
  /**
   * Slot whose checkers are lifted, or -1 when none is. While it is set, moveCursor jumps only
   * between highlighted landings.
   */
  public static int selectedPoint;
  /**
   * How many checkers move together, starting from 1. moveChecker, moveSelected and the highlight
   * code multiply by it.
   */
  public static int liftedCount;
  /**
   * Hits made by the current tentative move, with hitPoints holding up to four points.
   * moveSelected undoes them, and finishMove adds the count to hitTotals.
   */
  public static int hitCount;
  public static int hitPoints[];
  /**
   * Side to move, 1 or -1. Many indices are derived from it, such as 25 + currentPlayer for its
   * bar and 1 + currentPlayer for its entry in the three-element arrays.
   */
  public static int currentPlayer;
  /**
   * Exponent of the stake. The panel shows 1 << cubePower, and scoreGame shifts every award left
   * by it. Offers are refused once it reaches 6, and its parity against cubeParity decides who may
   * double next.
   */
  public static int cubePower;
  /**
   * Set in endTurn when the computer offers a double, and saved with the game; endTurn also clears
   * it at its start.
   */
  public static boolean autoMove;
  /**
   * 0 or 1; set to 1 when player -1 makes the first double, which flips the sides picked by the
   * test (cubePower & 1) == cubeParity in updateGame and drawPanels.
   */
  public static int cubeParity;
  /**
   * Set on entering playState 16. When it is true, the reroll offer there is skipped and the turn
   * just ends.
   */
  public static boolean allowEscape;
  /**
   * Set when the computer declines the human's double; scoreGame then awards only the single
   * stake.
   */
  public static boolean doubleDeclined;
  /**
   * Side that gave up, or 0 when none did. A nonzero value ends the game in isGameOver and makes
   * -resignedSide the winner in scoreGame.
   */
  public static int resignedSide;
  /**
   * Hits per side at index 1 - player: finishMove adds hits made by player 1 to index 0 and hits
   * made by player -1 to index 2.
   */
  public static int hitTotals[];
  /**
   * Match points, index 0 for player -1 and index 2 for player 1. A match ends when either reaches
   * 5.
   */
  public static int matchPoints[];
  /**
   * Palette index of each side's checkers at index 1 + player; menu 2 steps them and keeps the two
   * different.
   */
  public static byte playerColors[];
  /**
   * String index of each side's name at index 1 + player; handleRoundEnd steps index 0 through the
   * 16 strings from 93.
   */
  public static int playerNames[];
  /**
   * 0 on the main menu, otherwise 1, 2 or 3, and the mode number is also its save slot. The
   * computer plays side -1 only in modes 1 and 2, and mode 2 is the round-based match with medals.
   */
  public static byte currentMode;
  /**
   * 0 to 2, set in menu 2. chosenPlay scans bestPlays from row level * 2, and the level is stored
   * as 2 - level.
   */
  public static byte computerLevel;
  /**
   * Palette of both dice, 0 to 5; from 3 upward the pips are drawn in 0xffffff instead of 0.
   */
  public static byte colorMode;
  /**
   * 1 means sound is off; slot 0 stores it as 1 - soundOff.
   */
  public static byte soundOff;
  /**
   * gameScore is the last game's score, sessionScore the running total, and bankedScore the total
   * at the start of the current round, which is restored when the round is replayed.
   */
  public static int gameScore;
  public static int sessionScore;
  public static int bankedScore;
  /**
   * Round of a mode 2 match, 0 to 4. handleRoundEnd advances it after a won match, and after round
   * 4 comes the final score screen.
   */
  public static byte tournamentRound;
  /**
   * Level that chosenPlay uses in mode 2: computerLevel for rounds 0 to 2, one lower from round 3
   * on, and never below 0.
   */
  public static byte roundComputerLevel;
  /**
   * Medal tallies: index 1 counts session totals of at least 200000, index 0 at least 120000, and
   * index 2 any other total of 0 or more.
   */
  public static byte medalCounts[];
  /**
   * Best single-game score and best session total, both kept in slot 0.
   */
  public static int bestGameScore;
  public static int highScore;
  /**
   * -1 on first run and at most 10. scoreGame raises it after some mode 2 wins, and it widens the
   * colour ranges used in menu 2.
   */
  public static byte difficulty;
  /**
   * Index 0 to 2 of the three-string block from 112 shown on screen 8; it is drawn again whenever
   * the value is -1.
   */
  public static byte aiChoice;
  /**
   * Guards screen 13. handleRoundEnd shows screen 13 only while this is false, and then sets it;
   * scoreGame sets or clears it for round 1 and round 4 wins.
   */
  public static boolean dialogOpen;
  /**
   * String shown in the top message bar by drawPanels. 23 is the value that hides the bar, and
   * resetGame, updateGame and state 17's return all restore it.
   */
  public static int messageId;
  /**
   * Seeded from the clock; playState 3 reseeds it between the two dice.
   */
  public static Random random = new Random(System.currentTimeMillis());
  /**
   * Labels that drawState draws at the two bottom corners as strings 47 + value, where -1 hides a
   * label. menuTopLabel and menuBottomLabel hold the current menu's pair.
   */
  public static byte topLabel;
  public static byte bottomLabel;
  public static byte menuTopLabel;
  public static byte menuBottomLabel;
  /**
   * Set when the computer's turn needs a search. run calls computeAiMoves outside paint, which
   * clears the flag, and playState 6 waits for that.
   */
  public static boolean aiSearchPending = false;
  /**
   * The chosen play being animated: a step count followed by from and to pairs in boardPoints
   * numbering, as converted by computeAiMoves.
   */
  public static byte aiMoves[];
  /**
   * Screen positions of the flying checker, twenty entries. prepareMove writes at most one lead-in
   * point, 18 interpolated points and one lead-out point.
   */
  public static int pathX[];
  public static int pathY[];
  public static int pathLength;
  public static int pathStep;
  /**
   * Index of the step of aiMoves being animated; the animation ends when it equals aiMoves[0].
   */
  public static int aiMoveStep;
  /**
   * True while a computer step is in flight; drawCursor draws the flying checker only then.
   */
  public static boolean animating;
 
  /**
   * The two dice handed to search on the computer's turn.
   */
  private static byte diceBuffer[] = new byte[2];
  /**
   * Earliest time at which refreshScreen may repaint again, unless forceRepaint is set while
   * loading.
   */
  private static long nextRepaintTime = System.currentTimeMillis();
  private static boolean forceRepaint = false;
  /**
   * Scroll state of sliding text. stepSlide moves slideOffset by slideSpeed every 100 ms after
   * slideTime and bounces it between two limits.
   */
  static int slideSpeed = -1;
  static int slideOffset;
  static long slideTime;
  static long keyMillis;
 
  /**
   * The 250-byte save record. Byte 0 holds saveSlots, and slot n starts at n * 250 / 4, so the
   * slots begin at bytes 0, 62, 125 and 187.
   */
  static byte saveBuffer[];
  /**
   * Help page 0 or 1 shown on screen 16.
   */
  static int helpPage = 0;
  static Sound sound;
  /**
   * Grid of 10-bit values read from /e. tableValue shifts an entry left by 12 onto the 22-bit
   * scale used by the estimate code.
   */
  private static int matchEquityTable[][];
   
  /**
   * Board used by the search, 27 bytes. Points 1 to 24 mirror boardPoints 23 to 0, slot 0 is
   * player -1's bar, slot 25 is player 1's bar, and slot 26 is the side to move.
   */
  private static byte pointBuf[] = new byte[27];
  /**
   * Copy of pointBuf as loaded; recordPlay checks bar checkers against it while pointBuf changes.
   */
  private static byte startBoard[] = new byte[27];
  /**
   * Scratch play that addMoves fills and hands to recordPlay.
   */
  private static byte moveBuffer[] = new byte[9];
  private static int playCount = 0;
  /**
   * Byte 0 holds the most steps of any kept play and byte 1 a flag for single-step plays. Entries
   * of 9 bytes start at byte 2, and 2 + 512 * 9 = 4610 bytes hold the 512 entries recordPlay
   * accepts.
   */
  private static byte playBuffer[] = new byte[4610];
  /**
   * Sizes of the three layers, read from /e. The inputCount * hiddenCount weights must fit in the
   * 32000 entries of inputWeights.
   */
  private static short inputCount;
  private static short hiddenCount;
  private static short outputCount;
  private static short hiddenBiases[];
  private static short outputBiases[];
  /**
   * Fraction bits of the stored input weights; buildProbabilities shifts the weights left by 22
   * minus this.
   */
  private static int inputWeightBits = 0;
  private static short inputWeights[] = null;
  private static short outputWeights[];
  private static int firstHeaderValue;
  private static int secondHeaderValue;
  private static int dataLength;
  /**
   * State of the bit reader over /e. packedData holds the bytes and bytePos the next byte to load;
   * bitBuffer holds up to 64 bits, and bitCount how many of its top bits are already used.
   */
  private static byte packedData[];
  private static int bytePos;
  private static int bitCount;
  private static long bitBuffer;
  /**
   * Parameters of readValue, set by setCodeParams. escapeBits is the width of an absolute value,
   * extraBits the number of raw low bits after each value, and lastValue the base for the next
   * delta.
   */
  private static int escapeBits;
  private static int extraBits;
  private static int lastValue;
 
  /**
   * 100 entries of 33 bits from /e, used to squash sums. squashLimit is ten times the last entry,
   * and defaultProb is the value used for sums beyond the table.
   */
  private static long squashTable[] = new long[100];
  private static long squashLimit = 0L;
  private static long defaultProb = 0L;

  /**
   * Pattern tables read from /e and used only by computeFeatures. offsetPatterns lists up to five
   * pattern numbers per distance, ending at -1, groupPatterns up to four per group, and the
   * 39-entry arrays describe each pattern.
   */
  private static byte offsetPatterns[][] = new byte[24][5];
  private static byte groupPatterns[][] = new byte[21][4];
  private static byte patternGaps[][] = new byte[39][3];
 
  private static byte patternCounts[] = new byte[39];
  private static byte patternTypes[] = new byte[39];
  private static byte patternStarts[] = new byte[39];
  /**
   * Layer values on the 22-bit scale, filled anew for each candidate; computeEstimate reads
   * entries 0 to 4 of outputValues.
   */
  private static long hiddenValues[];
  private static long outputValues[];
  /**
   * Checker counts of each side for buildProbabilities: entries 0 to 23 hold points and entry 24
   * the bar.
   */
  private static byte positiveCounts[] = new byte[25];
  private static byte negativeCounts[] = new byte[25];
  /**
   * Input values on the 22-bit scale. Four per slot for 25 slots of each side fill entries 0 to
   * 199, and computeFeatures writes 25 more per side from 200 and from 225.
   */
  private static long featureValues[] = new long[250];
  /**
   * Inputs of the estimate. Both away counts stay 9 because nothing assigns them, while cubeValue
   * and cubeFlag come from loadPosition.
   */
  private static byte playerAway = 9;
  private static byte opponentAway = 9;
  private static byte cubeValue = 1;
  private static boolean cubeFlag = false;
 
  /**
   * The five best plays of the last search, best first. Each is nine bytes of count and pairs in
   * pointBuf numbering, and chosenPlay picks one of them.
   */
  public static byte bestPlays[][] = new byte[5][9];
  /**
   * Keys and playBuffer offsets of the five best entries, kept in descending key order; an offset
   * of -1 marks an empty slot.
   */
  private static long bestKeys[] = new long[5];
  private static int bestSlots[] = new int[5];
  /**
   * workBoard holds a candidate's resulting board and flippedBoard its mirror, which is what
   * buildProbabilities scores.
   */
  private static byte workBoard[] = new byte[27];
  private static byte flippedBoard[] = new byte[27];
  /**
   * Lookup of 0x2000 bytes built in loadTables. Entry m of the first half, and entry 4096 + m of
   * the second half, weighs a 12-bit point mask; lookupPattern reads it.
   */
  private static byte bitCounts[] = new byte[0x2000];
 
  /**
   * Scratch arrays of computeFeatures: one bit mask per pattern, and one span and one hit count
   * per group.
   */
  private static int patternMasks[] = new int[39];
  private static int groupSpan[] = new int[21];
  private static int groupHits[] = new int[21];
 
  GameController() {
    // gameInstance and the current display are set before the thread starts, because run goes
    // straight into startGame, whose refreshScreen calls repaint through gameInstance.
    gameInstance = this;
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    (new Thread(this)).start();
  }
  
  public void resumeRepaint()
  {
    // Only a paused canvas is made current again; the repaint is requested either way.
    if(paused){
      paused = false;
      Display.getDisplay( cMIDlet.instance ).setCurrent( this );
    }
    
    repaint();
  }
   
  public void releaseResources()
  {
    // stopSound also sets soundOff to 1. The draw methods and getString use the sprites and tables
    // nulled here, so nothing may draw after this without reloading them.
    stopSound();
    boardView = null;
    fontSprite = null;
    boardSprite = null;
    backdropSprite = null;
    traySprite = null;
    trayCheckerSprite = null;
    iconSprites = null;
    rollSprite = null;
    dieOneSprite = null;
    dieTwoSprite = null;
    panelSprites = null;
    menuItems = null;
    menuLabels = null;
    stringTable = null;
  }

  public void pauseGame()
  {
    // paused does not end the game: run keeps looping but skips updating and painting until resumeRepaint
    // clears it.
    paused = true;
  }

  /**
   * Each row of bestPlays holds a pair count in byte 0, then that many (from, to) pairs. The scan
   * starts at row index*2 (roundComputerLevel in mode 2, computerLevel otherwise) and goes down to the first
   * non-empty row; if none is non-empty, row 0 is returned anyway. With 5 rows the index must stay
   * within 0..2.
   */
  static byte[] chosenPlay() {
    // Example: computerLevel 1 starts at row 2 and falls back to rows 1 and 0 when row 2 holds no
    // play, while level 0 reads row 0 only.
    int slot = ((currentMode != 2) ? computerLevel : roundComputerLevel) * 2;
    byte[] hand = null;
    for (; slot >= 0; --slot) {
      hand = bestPlays[slot];
      if (hand[0] != 0) {
        break;
      }
    }
    return hand;
  }

  /**
   * Computes the moves for the current dice, mirrors them to the player's
   * point numbering and moves the ones starting at 24 or 26 to the front.
   */
  private static void computeAiMoves() {
    // The row is rewritten in place, so this must run once per roll; clearing aiSearchPending at
    // the end keeps the pairs from being mirrored twice.
    if (!aiSearchPending) {
      return;
    }
    int i = 0;
    // search expects the dice in a two-byte array; generatePlays turns equal dice into four steps
    // itself.
    diceBuffer[i++] = (byte) dieOne;
    diceBuffer[i++] = (byte) dieTwo;
    // loadPosition copies boardPoints into the search board and sets cubeFlag from the cube
    // parity; search then fills bestPlays.
    loadPosition((byte) cubePower, (cubePower & 1) != cubeParity, boardPoints);
    search(diceBuffer);
    byte[] numbers = chosenPlay();
    int idx = 0;
    // The play comes back in search numbering and is mapped onto boardPoints. A source of 25
    // becomes slot 26, a source of 0 becomes bar slot 24, and point p becomes 24 - p. A target of
    // 0, which leaves the board, becomes off tray 25. For example, the pair (3, 9) becomes (21,
    // 15).
    for (i = 1; idx < numbers[0]; ++idx, i += 2) {
      if (numbers[i + 0] == 25) {
        numbers[i + 0] = 26;
      } else {
        if (numbers[i + 0] == 0) {
          numbers[i + 0] = 24;
        } else {
          numbers[i + 0] = (byte) (24 - numbers[i + 0]);
        }
      }
      if (numbers[i + 1] != 0) {
        numbers[i + 1] = (byte) (24 - numbers[i + 1]);
      } else {
        numbers[i + 1] = 25;
      }
    }
    // Example: the pairs (13, 8), (24, 20) become (24, 20), (13, 8). i tracks the next front slot
    // and j the pair being examined.
    i = 0;
    int n = 0;
    int j = 1;
    while (n < numbers[0]) {
      if ((numbers[j + 0] != 24) && (numbers[j + 0] != 26)) {
        ++n;
        j += 2;
      } else {
        byte tempBuf[] = new byte[2];
        tempBuf[0] = numbers[i + 1];
        tempBuf[1] = numbers[i + 2];
        numbers[i + 1] = numbers[j + 0];
        numbers[i + 2] = numbers[j + 1];
        numbers[j + 0] = tempBuf[0];
        numbers[j + 1] = tempBuf[1];
        ++n;
        j += 2;
        i += 2;
      }
    }

    aiSearchPending = false;
  }

  public void run()
  {
    exitRequested = false;
    startGame();
    // Each pass runs the computer's search when one is pending, then a repaint. The search itself
    // calls refreshScreen between candidates, so the screen keeps animating while it runs.
    while (!exitRequested) {
      Thread.yield();
      if (!paused) {
        computeAiMoves();
        refreshScreen();
      }
    }
    // destroyApp(true) is reached only after exitRequested has ended the loop.
    cMIDlet.instance.destroyApp(true);
  }

  public static void refreshScreen() {
    // Repaints at most once per 50 ms: the call returns early until nextRepaintTime has passed,
    // unless forceRepaint is set.
    if (nextRepaintTime > System.currentTimeMillis() && !forceRepaint) {
      return;
    }
    gameInstance.repaint();
    // serviceRepaints blocks until paint has finished, so each frame, including its key handling,
    // is complete before the next time is stamped.
    gameInstance.serviceRepaints();
    // Timing starts after the frame is painted, so a slow frame delays the next one rather than
    // queuing repaints.
    nextRepaintTime = System.currentTimeMillis() + 50L;
  }
  
   public void paint(Graphics g)
   {
      graphics = g;
      // Both the static draw helpers and TileMap draw through this Graphics, which is valid only
      // during this paint call.
      TileMap.graphics = g;
      // keys newly pressed and newly released since the last frame
      pressedKeys = ~previousKeys & keyState;
      // A key that is down now but was not down last frame is a press; one that was down last
      // frame but is not now is a release. For example, previousKeys 0x20 and keyState 0x2000 give
      // pressedKeys 0x2000 and releasedKeys 0x20.
      releasedKeys = previousKeys & ~keyState;
      previousKeys = keyState;
      drawState();
      // Keys released before any frame saw them are dropped only after drawState, so this frame
      // still saw them as pressed.
      keyState &= ~keysToClear;
      keysToClear = 0; 
   }
   
  public static void startGame()
  {
      // /l1 is read whole into resourceBytes, and every TileMap below is built while it is there,
      // before it is dropped.
      loadResource("/l1", 8668);
      loadingSprite = new TileMap(0);
      screenState = 0;
      animFrame = -1;
      nextRepaintTime = System.currentTimeMillis() + 50L;
      // The loading screen runs until animFrame reaches 40. Each refreshScreen waits out the 50 ms
      // gap, so this takes at least about two seconds.
      while(animFrame < 40)
      {
        refreshScreen();
      } 
      // Screen 0's sprite is released before loading starts, and animFrame is reset for the next
      // screen.
      loadingSprite = null;
      animFrame = -1;
      loadProgress = 10;
      // While loading, every step repaints at once so the bar advances; loadProgress is the
      // percentage drawn by screen 1.
      forceRepaint = true;
      screenState = 1;
      refreshScreen();
     
      // loadTables reads /e and repaints the bar itself at 20, 30 and 40 percent.
      loadTables();
      loadProgress = 48;
      refreshScreen();
      
      boardView = new TileMap(969);
      fontSprite = new TileMap(2212);
      loadProgress = 55;
      refreshScreen();
      boardSprite = new TileMap(3450);
      backdropSprite = new TileMap(8257);
      scoreSprite = new TileMap(7019);
      traySprite = new TileMap(7075);
      loadProgress = 65;
      refreshScreen();
      checkerSprite = new TileMap(5773);
      trayCheckerSprite = new TileMap(5898);
      rollSprite = new TileMap(6020);
      dieOneSprite = new TileMap(6515);
      // Both die sprites are built from the same number; their palettes are set from colorMode
      // below.
      dieTwoSprite = new TileMap(6515);
      
      System.gc();
      
      loadProgress = 75;
      refreshScreen();
      panelSprites = new TileMap[3];
      panelSprites[0] = new TileMap(7131);
      panelSprites[1] = new TileMap(7297);
      panelSprites[2] = new TileMap(7493);
      iconSprites = new TileMap[5];
      iconSprites[0] = new TileMap(7711);
      // Only entries 0, 3 and 4 are filled, and those are the three that the draw code uses.
      iconSprites[3] = new TileMap(7738);
      iconSprites[4] = new TileMap(7798);
      loadProgress = 85;
      refreshScreen();
      medalSprite = new TileMap(7889);
      
      // resourceBytes is dropped only after the last sprite is built, and /l3 then replaces it.
      resourceBytes = null;
      System.gc();
        
      loadResource("/l3", 2266);
      
      // /l3 is a 2-byte short followed by the 2264 bytes copied into stringTable, 2266 in total.
      stringCount = readShort(0);
      
      stringTable = new byte[2264];
      System.arraycopy(resourceBytes,2,stringTable,0,2264);
      loadProgress = 95;
      refreshScreen();
      resourceBytes = null;
      System.gc();
      // Work arrays sized to their fixed uses: 20 path points, 10 menu entries, 40 clip ints and
      // 28 board slots.
      pathX = new int[20];
      pathY = new int[20];
      menuLabels = new int[10];
      menuItems = new int[10];
      clipRegions = new int[40];
      pointFlags = new byte[28];
      boardPoints = new byte[28];
      landingDice = new byte[28];
      medalCounts = new byte[3];
      hitTotals = new int[3];
      matchPoints = new int[3];
      playerColors = new byte[3];
      playerNames = new int[3];
      
      for(int temp = 0; temp < medalCounts.length; temp++){
          medalCounts[temp] = 0;
      }
      // Defaults for a first run. loadGame(0) replaces them from the record when one exists, and
      // on first run it saves them instead.
      computerLevel = 1;
      playerColors[2] = 0;
      playerColors[0] = 1;

      colorMode = 0;
      dieOneSprite.paletteIndex = colorMode;
      dieTwoSprite.paletteIndex = colorMode;

      soundOff = 0;
      cubePower = 0;
      resignedSide = 0;
      hitPoints = new int[4];
      difficulty = -1;
      rerollAvailable = false;
      bestGameScore = 0;
      highScore = 0;
      saveBuffer = new byte[250];
      loadGame(0);

      // forceRepaint is cleared after the last bar update, so normal 50 ms pacing resumes.
      loadProgress = 100;
      refreshScreen();
      forceRepaint = false;
      animFrame = -1;
      pressedKeys = 0;
      // The start sound plays before menu 0 appears, unless the loaded setting has sound off.
      playSound(0);
      setMenuState(0);
  }
  
  /**
   * Draws one frame of the current screen state and handles its keys.
   */
   static void drawState()
   {
      // Graphics is null until the first paint, so nothing is drawn before then.
      if(graphics == null) return;
      topLabel = -1;
      bottomLabel = -1;
      // Raised before the switch, so a state that reset it to -1 sees 0 here.
      animFrame++;
      switch(screenState)
      {
      case 0:
           graphics.setColor(0);
	   graphics.fillRect(0, 0, 96, 65);
	   loadingSprite.drawAll(7, 12, 0);
	   break;
      case 1:
	  graphics.setColor(0xff4800);
	  graphics.drawRect(10, 56, 76, 5);
	  graphics.setColor(0x9c3000);
	  graphics.drawRect(11, 57, 74, 3);
	  graphics.setColor(0xffffff);
	  // The bar width follows loadProgress; for example, 85 fills 72 * 85 / 100 = 61 pixels.
	  graphics.fillRect(12, 58, (72 * loadProgress) / 100, 2);
	  break;
      case 2:
         drawMenu();
	     topLabel = menuTopLabel;
	     bottomLabel = menuBottomLabel;
	     break;

      case 3:
         // Screen 3 runs for one frame: it saves the mode's slot, switches to the board, requests
         // a full redraw and starts at playState 0.
         animFrame = -1;
	     screenState = 6;
	     saveGame(currentMode);
	     invalidateAll();
	     playState = 0;
	     break;

      case 4:
         // Screen 4 also runs for one frame. The slide for screen 5 starts at offset 10, scoreGame
         // updates the points and scores, and the slot is saved before the clearing rules below.
         screenState = 5;
	     slideOffset = 10;
	     slideSpeed = -1;
	     slideTime = System.currentTimeMillis();
	     animFrame = -1;
	     scoreGame();
	     // Saved before the clearing rules, which wipe the slot again when the match is over, so
	     // the slot ends up cleared even though this call has just written it.
	     saveGame(currentMode);        
             
	     // Save clearing: mode 3 always; mode 2 only at tournamentRound 4 once matchPoints[2]
	     // reaches 5; other modes once either side reaches 5.
	     if(currentMode != 3)
	     {
	       if(currentMode == 2){
		  if(tournamentRound == 4 || tournamentRound == 1){
		    if(matchPoints[2] >= 5){    	
                      if(tournamentRound == 4){
		    	    clearSave(currentMode);
		      }
		    }
                  }
	       } else
	       {
		  if(matchPoints[2] >= 5 || matchPoints[0] >= 5){                      
		    clearSave(currentMode);
		  }
	       }
	     } else
	     {
		clearSave(currentMode);
	     }
	     cubeTurned = false;
	     break;

      case 5:
         // Screen 5 shows the result and leaves through drawResult's keys.
         dialogOpen = false;    	 
	     drawResult();
	     bottomLabel = 2;
	     break;
         
      case 6:
        updateGame();
      break;
      case 7:
        // Screen 7 is the final score of a mode 2 match.
        drawBackdrop(true, true);
        drawScore();
        bottomLabel = 2;
        break;
      case 8:
      if(animFrame == 0 && aiChoice == -1)
      {
	// The first frame of a new round clears both match totals and draws which of the three text
	// blocks from 112 appears; each block is three strings long.
	matchPoints[2] = matchPoints[0] = 0;
	aiChoice = (byte) (Math.abs(random.nextInt()) % 3);
      }
      // The text scrolls between offsets -50 and 10 inside the clip set below.
      stepSlide(-50, 10);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 96, 65);
      boardView.drawTile(0, 0, 0, 0);
      graphics.setClip(0, 27, 96, 31);
      fontSprite.drawText(getString(88 + tournamentRound), 48, 30 + slideOffset, 1);
      fontSprite.drawText(getString(86), 48, 40 + slideOffset, 1);
      fontSprite.drawText(getString(playerNames[0]), 48, 48 + slideOffset, 1);
      fontSprite.drawText((new StringBuffer()).append(getString(111)).append(getString(112 + aiChoice * 3)).toString(), 48, 60 + slideOffset, 1);
      fontSprite.drawText(getString(112 + aiChoice * 3 + 1), 48, 68 + slideOffset, 1);
      fontSprite.drawText(getString(112 + aiChoice * 3 + 2), 48, 76 + slideOffset, 1);
      // Block 0 shows icon 4, block 1 shows icon 3 with the text 64, and block 2 shows a fourth
      // string.
      if(aiChoice == 0){
        iconSprites[4].drawTile(0, 42, 87 + slideOffset, 0);
      } else
        if(aiChoice == 1)
        {
          iconSprites[3].drawTile(0, 42, 87 + slideOffset, 0);
          fontSprite.drawText("64", 47, 88 + slideOffset, 1);
        } else
          if(aiChoice == 2){
            fontSprite.drawText(getString(112 + aiChoice * 3 + 3), 48, 84 + slideOffset, 1);
          }
  
      graphics.setClip(0, 27, 96, 38);
      // 0x20a0 is bits 5, 7 and 13 of keyMask: key codes -5 and -7 and the digit 5.
      if((pressedKeys & 0x20a0) != 0)
      {
	// Screen 3 then starts the round's first game.
	screenState = 3;
	animFrame = -1;
      }
      bottomLabel = 2;
      break;

      case 10:
         // Screen 10 is the text panel without page switching; screen 16 is the paged one.
         drawSlidePanel(false);
	     topLabel = 1;
	     break;

      case 12:
          drawBackdrop(true, true);
    	  drawPrompt();
    	  bottomLabel = 2;
    	  break;

      case 13: 
        drawBackdrop(true, true);
        int rowY = 28;
        int labelId, labelCode;
        // Even difficulty shows a checker colour and odd difficulty a die style, each from string
        // 36 or 42 plus difficulty / 2. Difficulty 3, for example, shows string 43 and a die in
        // palette 2.
        if(difficulty % 2 == 0){
          labelId = 36 + difficulty / 2;
          labelCode = 109;
        } else
        {
          labelId = 42 + difficulty / 2;
          labelCode = 110;
        }
        fontSprite.drawText(getString(labelId), 48, rowY, 1);
        rowY += 9;
        fontSprite.drawText(getString(labelCode), 48, rowY, 1);
        rowY += 9;
        fontSprite.drawText(getString(122), 48, rowY, 1);
        rowY += 9;
        if(difficulty % 2 == 0)
        {
          checkerSprite.paletteIndex = 2 + difficulty / 2;
          checkerSprite.drawTile(0, 46, rowY, 0);
        } else
        {
          dieOneSprite.paletteIndex = 1 + difficulty / 2;
          dieOneSprite.setGroup(1);
          dieOneSprite.setPosition(43, rowY);
          dieOneSprite.redraw();
          drawPips(43, rowY, 6, dieOneSprite.paletteIndex >= 3 ? 0xffffff : 0);
          // The die palette goes back to colorMode after this preview.
          dieOneSprite.paletteIndex = colorMode;
        }
        // Reached from drawScore with dialogOpen false, confirming goes to menu 0. Reached from
        // handleRoundEnd with it true, confirming calls handleRoundEnd again, whose round 1 test
        // then passes this screen by.
        if((pressedKeys & 0x20a0) != 0)
          if(!dialogOpen)
            setMenuState(0);
          else
          {
            dialogOpen = true;
            handleRoundEnd();
          }
        bottomLabel = 2;
        break;

      case 14:
          drawStats();
          topLabel = 1;
          break;
        
      case 15:
        // Screen 15 is a message box outside play. Confirming the first option exits (action 6) or
        // gives the game to player -1 (action 7), and the second option returns to the menu
        // screen.
        drawMessageBox();
        if((pressedKeys & 0x20a0) != 0)
          if(firstOptionSelected){
            if(messageAction == 6){
              exitRequested = true;
            } else
            if(messageAction == 7){
              screenState = 4;
              animFrame = -1;
              resignedSide = 1;
              doubleDeclined = false;
            }
          } else
          {
            screenState = 2;
            invalidateAll();
          }
        break;
      case 16:
          // Help keeps bottom label 2 on page 0 and label 3 on page 1.
          drawSlidePanel(true);
          topLabel = 1;
          if(helpPage == 0)
          {
              bottomLabel = 2;
          } else
          {
              bottomLabel = 3;
          }
          break;
      }
      // The labels are drawn last, over whatever the state drew, at the two bottom corners.
      if(topLabel != -1)
    	fontSprite.drawText(getString(47 + topLabel), 1, 65, 36);
      if(bottomLabel != -1)
    	fontSprite.drawText(getString(47 + bottomLabel), 95, 65, 40);
    }

  /**
   * True if slot 25 - side is non-empty, or if any of the six points starting at 0 (side -1) or
   * 18 (side 1) holds a checker of the opposite sign. side must be 1 or -1.
   */
  static boolean isBackgammon(int side) 
  {
    // Example: for side 1, the function returns true when slot 24, side -1's bar, holds a checker,
    // or when any negative checker stands on points 18 to 23.
    if(boardPoints[25 - side] != 0) return true;
    for(int i = 0; i < 6; i++)
      if(boardPoints[i + (side == -1 ? 0 : 18)] != 0 && boardPoints[i + (side == -1 ? 0 : 18)] * side < 0) 
        return true;
    return false;
  }

  static void scoreGame()
  {
     // Reset first, so a mode 3 game leaves it at 0.
     gameScore = 0;
     // A nonzero resignedSide makes -resignedSide the side that scores.
     if(resignedSide != 0){
       currentPlayer = -resignedSide;
     }
     // matchPoints[0] and matchPoints[2] hold the points of sides -1 and 1; the award of 1, 2 or 3
     // is shifted by cubePower, so 3 at cubePower 2 gives 12.
     if(boardPoints[26 - currentPlayer] != 0 || doubleDeclined) {
        matchPoints[1 + currentPlayer] += 1 << cubePower;
     } else {
        if(isBackgammon(currentPlayer)){
            matchPoints[1 + currentPlayer] += 3 << cubePower;
        } else{
            matchPoints[1 + currentPlayer] += 2 << cubePower;
        }
     }
     
   if(currentMode != 3){
     // In modes 1 and 2 only a win by player 1 earns points. It scores 100 per hit made, minus 100
     // per hit taken, 100 per loser's checker not yet off, and a bonus for the kind of win.
     if(currentPlayer == 1) {
       playSound(3);
       
       gameScore += 100 * hitTotals[0];
       gameScore += -100 * hitTotals[2];
       
       gameScore += 100 * (15 - Math.abs(boardPoints[26 - currentPlayer]));
       
       if(boardPoints[26 - currentPlayer] == 0 && !doubleDeclined){
         if(isBackgammon(currentPlayer)){
            gameScore += 20000;
          } else {
            gameScore += 5000;
          }
          cubeTurned = true;
        } else {
          // Example: two hits made, one taken, ten of the loser's checkers off and a single win
          // give 200 - 100 + 500 + 1000 = 1600; with cubePower 1 the shift below makes it 3200.
          gameScore += 1000;
        }
     } else {
       // A loss plays sound 4 and costs 500 before the shift.
       playSound(4);
       gameScore -= 500;
     }
     // gameScore is doubled cubePower times as well.
     gameScore <<= cubePower;
     // A player 1 win that brings the match to 5 or more points adds 1000 for each point past 5;
     // finishing at 7 adds 2000.
     if(currentPlayer == 1 && matchPoints[2] >= 5){
        sessionScore += (matchPoints[2] - 5) * 1000;
     }
     sessionScore += gameScore;
     saveGame(currentMode);
     if(currentMode == 2) {
       // In mode 2, a round 1 win at even difficulty sets dialogOpen for screen 13. A round 4 win,
       // or a round 1 win at odd difficulty, instead raises difficulty (up to 10) and clears
       // dialogOpen.
       if(tournamentRound == 4 || tournamentRound == 1) {
         if(matchPoints[2] >= 5) {
           if(tournamentRound != 4 && (tournamentRound != 1 || difficulty % 2 == 0)){
             dialogOpen = true;
           } else {
             difficulty++;
             if(difficulty > 10) difficulty = 10;
             dialogOpen = false;
           }
           // After round 4 the session total earns one medal: 200000 or more counts in entry 1,
           // 120000 or more in entry 0, and any other non-negative total in entry 2. The slot is
           // then cleared.
           if(tournamentRound == 4){
             if(sessionScore >= 200000){
               medalCounts[1]++;
             } else {
               if(sessionScore >= 120000){
                 medalCounts[0]++;
               } else {
                 if(sessionScore >= 0){
                    medalCounts[2]++;
                 }
               }
             }
             clearSave(currentMode);
           }
         }
       }
       if(sessionScore > highScore){
         highScore = sessionScore;
       }
     } else {
       if(matchPoints[2] >= 5 || matchPoints[0] >= 5) {
         clearSave(currentMode);
       }
     }
     // bestGameScore, the medals and the high score are all written to slot 0 by the final save.
     if(gameScore > bestGameScore){
       bestGameScore = gameScore;
     }
     saveGame(0);
   } else
   {
      // Mode 3 keeps only match points: no score is computed, and its slot is cleared after every
      // game.
      playSound(3);
      clearSave(currentMode);
   }
   
  }
  
  static void resetGame()
  {
    // Every slot's flags, landing costs and checkers are cleared before the starting layout is
    // placed.
    for(int i = 0; i < 28; i++)
    {
      pointFlags[i] = 0;
      landingDice[i] = 0;
      boardPoints[i] = 0;
    }

    // Player 1 starts with 2 + 5 + 3 + 5 = 15 checkers on points 0, 11, 16 and 18, and player -1
    // with 5 + 3 + 5 + 2 on points 5, 7, 12 and 23.
    boardPoints[0] = 2;
    boardPoints[5] = -5;
    boardPoints[7] = -3;
    boardPoints[11] = 5;
    boardPoints[12] = -5;
    boardPoints[16] = 3;
    boardPoints[18] = 5;
    boardPoints[23] = -2;
    currentPlayer = 1;
    cursor = 0;
    // Both rotation cursors start on each side's rearmost checker: 23 for player -1 and 0 for
    // player 1.
    otherSideCursor = farthestChecker(-currentPlayer);
    turnStartCursor = farthestChecker(currentPlayer);
    selectedPoint = -1;
    liftedCount = 1;
    hitCount = 0;
    autoMove = false;
    cubePower = 0;
    cubeParity = 0;
    resignedSide = 0;
    doubleDeclined = false;
    hitTotals[2] = hitTotals[0] = 0;
    messageId = 23;
    animating = false;
    // -1 marks dice not yet rolled; drawDice draws nothing until both are set.
    dieOne = -1;
    dieTwo = -1;
    needsRedraw = false;
    movesLeft = 0;
    canMoveDieOne = false;
    canMoveDieTwo = false;
    noMoveMade = true;
    cubeTurned = false;
    rerollPending = false;
  }
   
  
  static void drawDice()
  {
    // Both dice are drawn with dieOneSprite, moved between the two positions. Pips are 0 below
    // colorMode 3 and 0xffffff from 3 on. The flag is cleared in both branches, so callers set
    // needsRedraw on every frame that should show the dice.
    if(needsRedraw && dieOne != -1 && dieTwo != -1) {
      dieOneSprite.setPosition(diceX[0], diceY);
      dieOneSprite.redraw();
      drawPips(diceX[0], diceY, dieOne, colorMode < 3 ? 0 : 0xffffff);
      markDirtyRegion(dieOneSprite.getBounds());
      dieOneSprite.setPosition(diceX[1], diceY);
      dieOneSprite.redraw();
      drawPips(diceX[1], diceY, dieTwo, colorMode < 3 ? 0 : 0xffffff);
      markDirtyRegion(dieOneSprite.getBounds());
      needsRedraw = false;
    } else {
      needsRedraw = false;
    }
  }

  static void showPanel(int panelIndex, boolean show)
  {
    int panelY = 56;
    if(show){
      panelY = 0;
    }
    panelSprites[panelIndex].setPosition(0, panelY);
    panelSprites[panelIndex].updateAnimation(true);
    panelSprites[panelIndex].redraw();
    redrawFlags |= show ? 4 : 0x10;
  }


    static void updateGame() {
        if ((pressedKeys & 0x80) != 0) {
            setMenuState(3);
            return;
        }
        // The scene is redrawn every frame before the state step. clipCount is reset before any
        // addClipRect.
        drawClipped(boardSprite, 0, 0);
        clipCount = 0;
        drawPanels();
        drawPoints();
        drawDice();
        drawCursor();
        drawPhase = 0;
        switch (playState) {
            case 0:
                needsRedraw = true;
                showPanel(1, currentMode == 3 && currentPlayer == -1);
                if ((pressedKeys & 0x2020) != 0) {
                    bobY = 26;
                    bobStep = 1;
                    rollSprite.setGroup(0);
                    playState = 1;
                }
                // Which player may press 0x800 follows cubePower parity: player 1 when (cubePower &
                // 1) equals cubeParity, player -1 otherwise. In mode 3 either player may while
                // cubePower is 0.
                if ((((cubePower & 1) == cubeParity && currentPlayer == 1)
                        || ((cubePower & 1) != cubeParity && currentPlayer == -1)
                        || (cubePower == 0 && currentMode == 3))
                        && (pressedKeys & 0x800) != 0) {
                    if (cubePower < 6) {
                        showMessage(1, 124, 1);
                        firstOptionSelected = true;
                        break;
                    }
                    flashMessage(28);
                }
                break;
            case 1:
                showPanel(1, currentMode == 3 && currentPlayer == -1);
                bobY += bobStep;
                // bobbing effect
                if (bobY >= 36 || bobY <= 26) {
                    bobStep = -bobStep;
                }
                rollSprite.setVisible(true);
                rollSprite.setPosition(50, bobY);
                rollSprite.advanceFrame();
                markDirtyRegion(rollSprite.getBounds());
                if ((pressedKeys & 0x2020) != 0) {
                    playSound(2);
                    rollSprite.setGroup(1);
                    playState = 2;
                    animFrame = -1;
                }
                break;
            case 2:
                rollSprite.setVisible(true);
                if (animFrame >= 6) {
                    animFrame = -1;
                    playState = 3; // go to next iteration
                } else {
                    rollSprite.setPosition(50, bobY);
                    rollSprite.advanceFrame();
                    markDirtyRegion(rollSprite.getBounds());
                }
                break;
            case 3:
                dieOne = Math.abs(random.nextInt()) % 6 + 1;
                random.setSeed(System.currentTimeMillis());
                dieTwo = Math.abs(random.nextInt()) % 6 + 1;
                dieOneSprite.setGroup(0);
                dieTwoSprite.setGroup(2);
                markTime();
                deadlineMillis = System.currentTimeMillis();
                playState = 8;
                break;
            case 4:
                needsRedraw = true;
                showPanel(0, currentMode == 3 && currentPlayer == -1);
                if ((pressedKeys & 0x1541e) != 0) {
                    // Cursor movement
                    moveCursor();
                }
                if (cursor != -1) {
                    pointFlags[cursor] |= 1;
                }
                if ((pressedKeys & 0x2020) != 0) {
                    if (selectedPoint == cursor) {
                        // Deselect the chosen point
                        if (cursor < 24) {
                            highlightMoves(-1);
                            selectedPoint = -1;
                            liftedCount = 1;
                            pointFlags[cursor] &= ~0x14;
                            pointFlags[cursor] |= 0xb;
                        }
                    } else if (selectedPoint == -1) {
                        playSound(1);
                        highlightMoves(cursor);
                        selectedPoint = cursor;
                        liftedCount = 1;
                        pointFlags[cursor] &= ~8;
                        pointFlags[cursor] |= 0x14;
                    } else {
                        // The checkers already stand on cursor from moveCursor's tentative move.
                        // finishMove(selectedPoint, cursor) makes it final.
                        finishMove(selectedPoint, cursor);
                        if (isGameOver()) {
                            animFrame = -1;
                            screenState = 4;
                            break;
                        }
                        finishMove(cursor);
                    }
                }
                // Change how many checkers the selected point moves
                if ((pressedKeys & 0x100) != 0 && selectedPoint == cursor) {
                    // With doubles, liftedCount cycles from 1 up to the smaller of movesLeft and the
                    // checkers on the point.
                    if (dieOne == dieTwo) {
                        liftedCount++;
                        if (liftedCount > movesLeft || liftedCount > boardPoints[cursor] * currentPlayer) {
                            liftedCount = 1;
                        }
                        highlightMoves(cursor);
                        pointFlags[cursor] |= 7;
                    } else if (canMoveDieOne && canMoveDieTwo && boardPoints[cursor] * currentPlayer >= 2) {
                        // On a non-double, two checkers move together only from the point
                        // farthestChecker returns, and only when each die alone takes a checker
                        // off from it. E.g. player 1, dice 3 and 5, point 21: 21 >= 21 and 21 >=
                        // 19.
                        int max = farthestChecker(currentPlayer);
                        if (max < 24 && max == cursor
                                && (currentPlayer == 1 && max >= 24 - dieOne && max >= 24 - dieTwo
                                || currentPlayer == -1 && max < dieOne && max < dieTwo)) {
                            liftedCount++;
                            if (liftedCount > 2) {
                                liftedCount = 1;
                            }
                            highlightMoves(cursor);
                            pointFlags[cursor] |= 7;
                        }
                    }
                }
                if ((pressedKeys & 0x800) != 0 && ((cubePower & 1) == 0 || currentMode == 3) && cubePower < 6) {
                    flashMessage(26);
                }
                if ((pressedKeys & 0x40000) != 0 && rerollAvailable && noMoveMade) {
                    showMessage(4, 131, 1);
                }
                break;
            case 5: {
                needsRedraw = true;
                // aiMoves is a step count at index 0 followed by (from, to) pairs. This reads
                // the to byte, the one prepareMove uses as toI.
                byte toPoint = aiMoves[1 + (aiMoveStep << 1) + 1];
                // Moves onto an off tray (25 or 27) need that tray redrawn
                if (toPoint == 25) {
                    redrawFlags |= 8;
                }
                if (toPoint == 27) {
                    redrawFlags |= 0x20;
                }
                pathStep++;
                // pathStep counts frames. Once it reaches the pathLength positions built by
                // prepareMove, the step is completed.
                if (pathStep >= pathLength) {
                    stepMove();
                }
                // Each stepMove finishes one step and prepares the next. The last one calls
                // endTurn and leaves aiMoveStep equal to aiMoves[0], ending the loop.
                if ((pressedKeys & 0x2020) != 0) {
                    // Fast forward the animation
                    while (aiMoveStep < aiMoves[0]) {
                        stepMove();
                    }
                }
                break;
            }
            case 6:
                needsRedraw = true;
                showPanel(2, true);
                // Waits both for aiSearchPending to be false and for the one-second deadline set in
                // state 9.
                if (!aiSearchPending && deadlineMillis < System.currentTimeMillis()) {
                    aiMoves = chosenPlay();
                    if (aiMoves[0] <= 0) {
                        // Skip animated moves if computer can't move either
                        endTurn();
                        break;
                    }
                    aiMoveStep = 0;
                    prepareMove();
                    playState = 5;
                }
                break;
            case 8:
                dieOneSprite.setVisible(true);
                dieTwoSprite.setVisible(true);
                dieOneSprite.setPosition(diceX[0], diceY);
                dieOneSprite.groupIndex = 0;
                dieOneSprite.advanceFrame();
                markDirtyRegion(dieOneSprite.getBounds());
                dieTwoSprite.setPosition(diceX[1], diceY);
                dieTwoSprite.groupIndex = 4;
                dieTwoSprite.advanceFrame();
                markDirtyRegion(dieTwoSprite.getBounds());
                if ((pressedKeys & 0x2020) != 0) {
                    playState = 9;
                }
                if (System.currentTimeMillis() - deadlineMillis >= 2000L) {
                    dieOneSprite.setGroup(1);
                    dieTwoSprite.setGroup(1);
                    deadlineMillis = System.currentTimeMillis();
                    playState = 9;
                }
                break;
            case 9:
                // rerollPending is set when option 4 in state 14 sends play back to state 1 to throw
                // again. Here it is spent: rerollAvailable is cleared and the game is saved to slot 0
                // and the mode's slot.
                if (rerollPending) {
                    rerollPending = false;
                    rerollAvailable = false;
                    saveGame(0);
                    saveGame(currentMode);
                }
                // Doubles let up to four checkers move at once
                if (dieOne == dieTwo) {
                    movesLeft = 4;
                } else {
                    movesLeft = 0;
                }
                canMoveDieOne = true;
                canMoveDieTwo = true;
                redrawFlags |= 2;
                dieOneSprite.setGroup(1);
                needsRedraw = true;
                dieOneSprite.advanceFrame();
                drawPips(diceX[0], diceY, dieOne, colorMode < 3 ? 0 : 0xffffff);
                markDirtyRegion(dieOneSprite.getBounds());
                dieTwoSprite.setGroup(1);
                dieTwoSprite.advanceFrame();
                drawPips(diceX[1], diceY, dieTwo, colorMode < 3 ? 0 : 0xffffff);
                markDirtyRegion(dieTwoSprite.getBounds());
                // Player -1 in modes 1 and 2 goes through state 6. Every other player continues
                // through finishMove from turnStartCursor.
                if (currentMode != 1 && currentMode != 2 || currentPlayer != -1) {
                    finishMove(turnStartCursor);
                    break;
                }
                aiSearchPending = true;
                deadlineMillis = System.currentTimeMillis() + 1000L;
                playState = 6;
                break;
            case 14:
                drawMessageBox();
                if ((pressedKeys & 0x20a0) != 0) {
                    if (firstOptionSelected) {
                        switch (messageAction) {
                            case 1:
                                if (currentMode == 3) {
                                    // When player -1 goes first, cubeParity becomes 1, so after
                                    // cubePower rises to 1 the parity test picks player 1 next.
                                    if (cubePower == 0 && currentPlayer == -1) {
                                        cubeParity = 1;
                                    }
                                    showMessage(2, 130, 4);
                                    break;
                                }
                                loadPosition((byte) cubePower, (cubePower & 1) != cubeParity, boardPoints);
                                // evaluate of 8 or less after loadPosition raises cubePower. More
                                // sets resignedSide to the other player.
                                doubleAccepted = evaluate(false) <= 8;
                                if (doubleAccepted) {
                                    showMessage(3, 127, 2);
                                    cubePower++;
                                } else {
                                    showMessage(3, 128, 2);
                                    resignedSide = -currentPlayer;
                                    doubleDeclined = true;
                                }
                                saveGame(currentMode);
                                break;
                            case 2:
                                cubePower++;
                                saveGame(currentMode);
                                needsRedraw = true;
                                redrawFlags = 0x3F;
                                if (currentMode == 3) {
                                    playState = 0;
                                    break;
                                }
                                playState = 3;
                                break;
                            case 3:
                                if (doubleAccepted) {
                                    needsRedraw = true;
                                    redrawFlags = 0x3F;
                                    playState = 0;
                                    break;
                                }
                                animFrame = -1;
                                screenState = 4;
                                break;
                            case 4:
                                if ((pointFlags[cursor] & 0x10) != 0) {
                                    // Take back the tentative move
                                    moveSelected(selectedPoint, cursor);
                                    pointFlags[selectedPoint] = 3;
                                }
                                pointFlags[cursor] = 3;
                                highlightMoves(-2);
                                liftedCount = 1;
                                bobY = 26;
                                bobStep = 1;
                                rollSprite.setGroup(0);
                                playState = 1;
                                rerollPending = true;
                                redrawFlags |= 2;
                                invalidateAll();
                                messageId = 23;
                                return;
                            default:
                                break;
                        }
                    } else if (messageAction == 2) {
                        resignedSide = -currentPlayer;
                        animFrame = -1;
                        screenState = 4;
                    } else {
                        needsRedraw = true;
                        playState = returnState;
                        if (playState == 16) {
                            deadlineMillis = System.currentTimeMillis() + 1000L;
                        }
                    }
                    messageId = 23;
                    invalidateAll();
                }
                break;
            case 16:
                messageId = 25;
                redrawFlags |= 0xc;
                needsRedraw = true;
                drawDice();
                if (deadlineMillis < System.currentTimeMillis()) {
                    // Before ending the turn, message 131 is offered when no die was used and
                    // rerollAvailable is set. rerollOffered keeps it from repeating until finishMove
                    // clears it.
                    if (!allowEscape && rerollAvailable && !rerollOffered) {
                        messageId = 23;
                        rerollOffered = true;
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
                    playState = returnState;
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
    static void flashMessage(int message) {
        messageId = message;
        returnState = playState;
        playState = 17;
        deadlineMillis = System.currentTimeMillis() + 1000L;
    }

    /**
     * Opens a message dialog; option 4 makes it ask for confirmation.
     */
    static void showMessage(int successorState,
                            int messageType, int option) {
        // messageAction keeps successorState, and state 14 acts on it when the dialog is
        // confirmed.
        messageAction = successorState;
        messageText = getString(messageType);
        // 130 gets the playerNames[1 + currentPlayer] text (index 0 or 2) in front and uses 129
        // while cubePower is 0. 127 and 128 get the other player's entry in front.
        if (messageType == 130)
            messageText = getString(playerNames[1 + currentPlayer]) +
                    (cubePower == 0 ? getString(129) : messageText);
        if (messageType == 127 || messageType == 128)
            messageText = getString(playerNames[1 - currentPlayer]) +
                    messageText;
        if (messageType == 124)
            messageText = messageText + ((cubePower == 0) ? getString(125) :
                    getString(126));
        if (option != 4) {
            firstOptionSelected = false;
        } else {
            firstOptionSelected = true;
        }
        returnState = playState;
        messageStyle = option;
        playState = 14;
        redrawFlags |= 1;
        animFrame = -1;
        deadlineMillis = System.currentTimeMillis() + 1000L;
    }

    /**
     * After making a move choose what the next step is (next player or not)
     */
    static void finishMove(int pos) {
        needsRedraw = true;
        playState = 4;
        pointFlags[pos] = 3;
        if (hasLegalMove()) {
            liftedCount = 1;
            highlightMoves(-1);
            if (boardPoints[25 + currentPlayer] != 0) {
                // Checkers on the bar are entered first
                cursor = 25 + currentPlayer;
                selectedPoint = cursor;
                pointFlags[cursor] |= 0x10;
            } else {
                cursor = pos;
                selectedPoint = -1;
                if (cursor >= 24 ||
                        boardPoints[cursor] * currentPlayer <= 0)
                    cursor = farthestChecker(currentPlayer);
                pointFlags[cursor] |= 0xb;
            }
        } else {
            highlightMoves(-2);
            // Dice remain unused, so wait a second in state 16. allowEscape is true once at least
            // one die was used (with doubles, movesLeft below 4).
            if ((dieOne == dieTwo && movesLeft > 0) ||
                    canMoveDieOne || canMoveDieTwo) {
                deadlineMillis = System.currentTimeMillis() + 1000L;
                if ((currentPlayer == 1 && currentMode != 3) ||
                        currentMode == 3) {
                    rerollOffered = false;
                }
                playState = 16;
                allowEscape = (dieOne == dieTwo) ?
                        movesLeft < 4 :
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
        byte fromI = aiMoves[1 + (aiMoveStep << 1) + 0];
        byte toI = aiMoves[1 + (aiMoveStep << 1) + 1];
        byte temp = boardPoints[toI];
        // Count the moving checker on its target while measuring the stacks
        if (boardPoints[toI] * currentPlayer < 0)
            boardPoints[toI] = (byte) currentPlayer;
        else
            boardPoints[toI] += currentPlayer;

        int x1, y1, x2, y2;
        if (fromI < 24) {
            x1 = pointX(fromI) - 3;
            int h1 = stackHeight(fromI, 17);
            from = (fromI < 12);
            if (from)
                y1 = 9 + h1 - 4;
            else
                y1 = 54 - h1;
        } else {
            int h1 = stackHeight(fromI, 20);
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
            stackHeight(toI, 20);
            int deltaY = 3;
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
            x2 = pointX(toI) - 3;
            int h2 = stackHeight(toI, 17);
            to = (toI < 12);
            if (to)
                y2 = 9 + h2 - 4;
            else
                y2 = 54 - h2;
        }
        // Both ends on the same side: step off the stack first and back onto it last
        pathLength = 0;
        if (from == to) {
            pathX[pathLength] = x1;
            pathY[pathLength] = y1;
            pathLength++;
            y1 += from ? 3 : -3;
            y2 += to ? 3 : -3;
        }
        int nM = 2 + (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 8;
        if (nM >= 18)
            nM = 17;
        for (int i = 0; i <= nM; i++) {
            pathX[pathLength] = (x2 * i + x1 * (nM - i)) / nM;
            pathY[pathLength] = (y2 * i + y1 * (nM - i)) / nM;
            pathLength++;
        }
        if (from == to) {
            pathX[pathLength] = x2;
            pathY[pathLength] = y2 - (to ? 3 : -3);
            pathLength++;
        }
        pathStep = 0;
        boardPoints[fromI] -= currentPlayer;
        boardPoints[toI] = temp;
    }

    /**
     * Finishes the current step of the computer's move and starts the next one
     */
    static void stepMove() {
        byte fromI = aiMoves[1 + (aiMoveStep << 1) + 0];
        byte toI = aiMoves[1 + (aiMoveStep << 1) + 1];
        // Undo prepareMove's temporary decrement. moveChecker then removes liftedCount checkers and
        // checks for hits along the way.
        boardPoints[fromI] += currentPlayer;
        moveChecker(fromI, toI, false);
        finishMove(fromI, toI);
        aiMoveStep++;
        if (aiMoveStep < aiMoves[0])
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
        // Two-slot swap: otherSideCursor keeps the cursor of the player who just moved.
        // turnStartCursor gets the one saved a turn earlier, the next player's, which state 9
        // passes to finishMove.
        turnStartCursor = otherSideCursor;
        otherSideCursor = cursor;
        selectedPoint = -1;
        liftedCount = 1;
        dieOne = dieTwo = -1;
        canMoveDieOne = canMoveDieTwo = false;
        noMoveMade = true;
        movesLeft = 0;
        needsRedraw = false;
        if (isGameOver()) {
            animFrame = -1;
            screenState = 4;
        } else {
            currentPlayer = -currentPlayer;
            if (currentMode == 3) {
                playState = 0;
            } else if (currentPlayer == -1) {
                int nValue = 0;
                loadPosition((byte) cubePower, (cubePower & 1) !=
                        cubeParity, boardPoints);
                if (autoMove) {
                    nValue = 1;
                } else if (cubePower < 6 && ((cubePower & 1) != cubeParity ||
                        cubePower == 0)) {
                    // Decide at random whether the computer offers a double
                    int pCount = evaluate(true);
                    int nCube = Math.abs(random.nextInt() % 100);
                    // 1 when the position is close enough for the computer to offer a double.
                    int canDouble = pCount >= -4 && pCount <= 4 ? 1 : 0;
                    if (matchPoints[2] == 4)
                        nValue = canDouble & (nCube < 50 ? 1 : 0);
                    else if (matchPoints[0] != 4 && matchPoints[0] != 3)
                        nValue = canDouble & (nCube < 20 ? 1 : 0);
                    else
                        nValue = canDouble & (nCube < 10 ? 1 : 0);
                }
                if (nValue != 0) {
                    autoMove = true;
                    if (cubePower == 0) {
                        cubeParity = 1;
                        redrawFlags |= 0x3f;
                    }
                    saveGame(currentMode);
                    showMessage(2, 130, 4);
                } else {
                    playState = 3;
                }
            } else {
                playState = 0;
            }
        }
        saveGame(currentMode);
        if (!hasAnyMove()) {
            deadlineMillis = System.currentTimeMillis() + 1000L;
            playState = 16;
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
        if (cursor >= 24) {
            if (cursor < 26) {
                nStep = -1;
                last = 24;
            } else {
                last = -1;
            }
        } else if ((pressedKeys & 0x1008) != 0) {
            if (cursor >= 12) {
                nStep = -1;
            }
        } else if ((pressedKeys & 0x4010) != 0) {
            if (cursor < 12) {
                nStep = -1;
            }
        } else if ((pressedKeys & 0x402) != 0) {
            if ((pointFlags[25] & 4) != 0) {
                moveSelected(selectedPoint, cursor);
                moveChecker(selectedPoint, 25, true);
                cursor = 25;
                return;
            }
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
        } else if ((pressedKeys & 0x10004) != 0) {
            if ((pointFlags[27] & 4) != 0) {
                moveSelected(selectedPoint, cursor);
                moveChecker(selectedPoint, 27, true);
                cursor = 27;
                return;
            }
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
        do {
            if (selectedPoint == -1) {
                if (boardPoints[i1] * currentPlayer > 0) {
                    pointFlags[cursor] &= ~8;
                    pointFlags[cursor] |= 3;
                    cursor = i1;
                    pointFlags[cursor] |= 0xb;
                    return;
                }
            } else if ((pointFlags[i1] & 4) != 0) {
                moveSelected(selectedPoint, cursor);
                moveChecker(selectedPoint, i1, true);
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

        int direction = (boardPoints[source] > 0) ? 1 : -1;
        if (flag) {
            pointFlags[source] &= ~0x18;
            pointFlags[target] |= 0x10;
        }
        pointFlags[source] |= 3;
        pointFlags[target] |= 3;
        boardPoints[source] -= currentPlayer * liftedCount;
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
                tryHit(source + dieTwo * direction);
            }
        } else {
            int nI2 = source + dieOne * direction;
            int nI3 = source + dieTwo * direction;
            if (0 <= nI2 && nI2 < 24 && 0 <= nI3 && nI3 < 24 && !tryHit(nI2)) {
                tryHit(nI3);
            }
        }
        boardPoints[target] += currentPlayer * liftedCount;
    }

    /**
     * Sends a lone opposing checker on the point to its bar and remembers the hit
     */
    static boolean tryHit(int j) {
        if (boardPoints[j] * currentPlayer == -1) {
            boardPoints[25 - currentPlayer] += -currentPlayer;
            pointFlags[25 - currentPlayer] |= 1;
            boardPoints[j] -= -currentPlayer;
            pointFlags[j] |= 3;
            hitPoints[hitCount] = j;
            hitCount++;
            return true;
        }
        return false;
    }

    /**
     * Takes back a tentative move from source to target, restoring the hit checkers
     */
    static void moveSelected(int source, int target) {
        // Reverses moveChecker. It undoes only the hits recorded since hitCount was last reset, so
        // it must pair with the latest moveChecker from source.
        if (source == target) {
            return;
        }
        pointFlags[target] &= ~0x10;
        pointFlags[target] |= 3;
        pointFlags[source] |= 0x13;
        boardPoints[target] -= currentPlayer
                * liftedCount;
        boardPoints[source] += currentPlayer *
                liftedCount;
        for (int i = 0; i < hitCount; i++) {
            boardPoints[hitPoints[i]] += -currentPlayer;
            boardPoints[25 - currentPlayer] -= -currentPlayer;
            pointFlags[hitPoints[i]] |= 1;
            pointFlags[25 - currentPlayer] |= 1;
        }
        hitCount = 0;
    }

    // Intersects two rectangles given as {x1, y1, x2, y2}; returns null if they do not overlap.
    static int[] intersect(int[] rectA, int[] rectB) {
        int[] result = new int[4];
        for (int axis = 0; axis < 2; axis++) {
            result[0 + axis] = rectA[0 + axis] > rectB[0 + axis] ? rectA[0 + axis] : rectB[0 + axis];
            result[2 + axis] = rectA[2 + axis] < rectB[2 + axis] ? rectA[2 + axis] : rectB[2 + axis];
            if (result[2 + axis] < result[0 + axis]) {
                return null;
            }
        }
        return result;
    }

    static void addClipRect(int x, int y, int width, int height) {
        int offset = clipCount << 2;
        if (offset < 40) {
            clipRegions[offset + 0] = x;
            clipRegions[offset + 1] = y;
            clipRegions[offset + 2] = width;
            clipRegions[offset + 3] = height;
            clipCount++;
        }
    }

    // Registers the region as a clip rectangle and marks every board point it touches for redraw.
    static void markDirtyRegion(int[] region) {
        int[] area = new int[4];
        addClipRect(region[0], region[1], region[2] - region[0], region[3] - region[1]);
        area[0] = 43;
        area[1] = 9;
        area[2] = 78;
        area[3] = 26;
        int[] overlap = intersect(region, area);
        if (overlap != null) {
            int first = (overlap[0] - area[0]) / 6;
            int last = (overlap[2] - area[0]) / 6;
            for (int column = first; column <= last && column < 6; column++) {
                pointFlags[5 - column] |= 3;
            }
        }
        area[0] = 3;
        area[1] = 9;
        area[2] = 38;
        area[3] = 26;
        int[] overlap2 = intersect(region, area);
        if (overlap2 != null) {
            int first = (overlap2[0] - area[0]) / 6;
            int last = (overlap2[2] - area[0]) / 6;
            for (int column = first; column <= last && column < 6; column++) {
                pointFlags[11 - column] |= 3;
            }
        }
        area[0] = 3;
        area[3] = 54;
        area[2] = 38;
        area[1] = 37;
        int[] overlap3 = intersect(region, area);
        if (overlap3 != null) {
            int first = (overlap3[0] - area[0]) / 6;
            int last = (overlap3[2] - area[0]) / 6;
            for (int column = first; column <= last && column < 6; column++) {
                pointFlags[12 + column] |= 3;
            }
        }
        area[0] = 43;
        area[3] = 54;
        area[2] = area[0] + 35;
        area[1] = area[3] - 17;
        int[] overlap4 = intersect(region, area);
        if (overlap4 != null) {
            int first = (overlap4[0] - area[0]) / 6;
            int last = (overlap4[2] - area[0]) / 6;
            for (int column = first; column <= last && column < 6; column++) {
                pointFlags[18 + column] |= 3;
            }
        }
        // bar between the two board halves
        area[0] = 38;
        area[1] = 8;
        area[2] = 43;
        area[3] = 55;
        if (intersect(region, area) != null) {
            pointFlags[24] |= 3;
            pointFlags[26] |= 3;
        }
    }

    static void invalidateAll() {
        clipCount = 1;
        clipRegions[0] = 0;
        clipRegions[1] = 0;
        clipRegions[2] = 96;
        clipRegions[3] = 65;
        redrawFlags = 63;
        for (int point = 0; point < 28; point++) {
            pointFlags[point] |= 3;
        }
    }

    static void drawClipped(TileMap map, int x, int y) {
        for (int n = 0; n < clipCount; n++) {
            int offset = n << 2;
            graphics.setClip(clipRegions[offset + 0], clipRegions[offset + 1], clipRegions[offset + 2], clipRegions[offset + 3]);
            map.drawAll(x, y, 0);
        }
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(56576);
        graphics.fillRect(3, 27, 35, 10);
        graphics.fillRect(43, 27, 35, 10);
    }

    static void drawPanels() {
        boolean oddPower = (cubePower & 1) == 1;
        boolean showMessage = messageId != 23 && (redrawFlags & 8) != 0 && (redrawFlags & 4) != 0;
        if (showMessage) {
            graphics.setColor(0);
            graphics.fillRect(1, 1, 79, 7);
            graphics.setColor(65280);
            graphics.drawRect(1, 1, 78, 6);
            fontSprite.drawText(getString(messageId), 40, 1, 1);
        } else {
            if ((redrawFlags & 8) != 0 || (pointFlags[25] & 1) != 0) {
                traySprite.drawAll(41, 1, 0);
                graphics.setColor(14513971);
                graphics.drawLine(40, 1, 40, 7);
                drawTrayCheckers(-1, 2);
                if ((pointFlags[25] & 0x14) != 0) {
                    graphics.setColor((pointFlags[25] & 0x10) != 0 ? 65280 : 16776960);
                    graphics.drawRect(41, 1, 38, 6);
                }
                pointFlags[25] &= ~1;
            }
            if ((redrawFlags & 4) != 0) {
                scoreSprite.drawAll(1, 1, 0);
                fontSprite.drawText(getString(matchPoints[0]), 12, 1, 4);
                graphics.setColor(16768426);
                graphics.drawLine(0, 0, 0, 7);
                graphics.drawLine(1, 0, 10, 0);
                graphics.setColor(8925952);
                graphics.drawLine(2, 8, 8, 8);
            }
        }
        if ((redrawFlags & 0x10) != 0) {
            scoreSprite.drawAll(1, 56, 0);
            fontSprite.drawText(getString(matchPoints[2]), 12, 56, 4);
            graphics.setColor(8925952);
            graphics.drawLine(1, 63, 16, 63);
            graphics.setColor(5574912);
            graphics.drawLine(1, 64, 16, 64);
            graphics.setColor(16768426);
            graphics.drawLine(0, 56, 0, 62);
        }
        if ((redrawFlags & 0x20) != 0 || (pointFlags[27] & 1) != 0) {
            traySprite.drawAll(41, 56, 0);
            drawTrayCheckers(1, 57);
            if ((pointFlags[27] & 0x14) != 0) {
                graphics.setColor((pointFlags[27] & 0x10) != 0 ? 65280 : 16776960);
                graphics.drawRect(41, 56, 38, 6);
            }
            // Redrawing the bottom tray panel also forces the side panel to repaint in this pass.
            redrawFlags |= 2;
            pointFlags[27] &= ~1;
        }
        // side panel: doubling cube and dice
        if ((redrawFlags & 2) != 0) {
            graphics.setColor(44949);
            graphics.fillRect(81, 0, 15, 65);
            graphics.setColor(100, 200, 200);
            graphics.drawLine(81, 9, 95, 9);
            graphics.drawLine(81, 27, 95, 27);
            graphics.drawLine(81, 40, 95, 40);
            boolean cubeOnTop = !((cubePower & 1) == cubeParity && (cubePower != 0 || currentPlayer != -1));
            iconSprites[3].drawTile(0, 81, cubeOnTop ? 0 : 56, 0);
            fontSprite.drawText("" + (1 << cubePower), 87, cubeOnTop ? 1 : 57, 1);
            if ((currentPlayer == 1 || currentMode == 3) && (playState == 16 || playState == 4) && screenState == 6 && rerollAvailable && noMoveMade) {
                iconSprites[4].drawTile(0, 83, 43, 0);
            }
            iconSprites[0].drawTile(0, 92, 62, 0);
            int[] dieX = {81, 89, 81, 89};
            int[] dieY = {12, 12, 20, 20};
            graphics.setColor(552024);
            for (int n = 0; n < 4; n++) {
                graphics.fillRect(dieX[n], dieY[n], 7, 7);
            }
            if (dieOne == dieTwo) {
                // For doubles, the low three bits of landingDice count used moves, and that many of
                // the movesLeft slots are drawn filled. For other rolls, bits 8 and 16 mark dieOne
                // and dieTwo as used.
                int used = landingDice[cursor] & 7;
                for (int n = 0; n < movesLeft; n++) {
                    if (n < used) {
                        graphics.setColor(16766254);
                        graphics.fillRect(dieX[n], dieY[n], 7, 7);
                        drawPips(dieX[n] - 1, dieY[n] - 1, dieOne, 351050);
                    } else {
                        drawPips(dieX[n] - 1, dieY[n] - 1, dieOne, 2089401);
                    }
                }
            } else {
                if (canMoveDieOne) {
                    if ((landingDice[cursor] & 8) != 0) {
                        graphics.setColor(16766254);
                        graphics.fillRect(dieX[0], dieY[0], 7, 7);
                        drawPips(dieX[0] - 1, dieY[0] - 1, dieOne, 351050);
                    } else {
                        drawPips(dieX[0] - 1, dieY[0] - 1, dieOne, 2089401);
                    }
                }
                if (canMoveDieTwo) {
                    if ((landingDice[cursor] & 0x10) != 0) {
                        graphics.setColor(16766254);
                        graphics.fillRect(dieX[1], dieY[1], 7, 7);
                        drawPips(dieX[1] - 1, dieY[1] - 1, dieTwo, 351050);
                    } else {
                        drawPips(dieX[1] - 1, dieY[1] - 1, dieTwo, 2089401);
                    }
                }
            }
        }
        // All bits are cleared after one pass, including bit 8 if drawTrayCheckers set it during
        // this call.
        redrawFlags = 0;
    }

    static void drawTrayCheckers(int side, int y) {
        int x = 74;
        // Side -1 reads boardPoints[25] and side 1 reads boardPoints[27].
        int count = Math.abs(boardPoints[26 + side]);
        int step = 3;
        // squeeze the checkers closer together until they fit the panel
        while ((count - 1) * step + 4 + 2 > 38) {
            step--;
            redrawFlags |= 8;
        }
        trayCheckerSprite.paletteIndex = playerColors[1 + side];
        for (int n = 0; n < count; n++) {
            trayCheckerSprite.drawTile(0, x, y, 0);
            x -= step;
        }
    }

    static void drawCursor() {
        int[] rect = new int[4];
        if (!animating) {
            return;
        }
        rect[0] = pathX[pathStep];
        rect[1] = pathY[pathStep];
        rect[2] = rect[0] + 5 + 1;
        rect[3] = rect[1] + 4 + 1;
        checkerSprite.paletteIndex = playerColors[1 + currentPlayer];
        checkerSprite.drawTile(0, rect[0], rect[1], 0);
        markDirtyRegion(rect);
    }

    // Horizontal centre of the given board point.
    static int pointX(int point) {
        if (point < 6) {
            return 43 + (5 - point) * 6 + 2;
        }
        if (point < 12) {
            return 3 + (11 - point) * 6 + 2;
        }
        if (point < 18) {
            return 3 + (point - 12) * 6 + 2;
        }
        return 43 + (point - 18) * 6 + 2;
    }

    static void drawPoints() {
        for (int point = 0; point < 24; point++) {
            if ((pointFlags[point] & 0x15) != 0) {
                int x = pointX(point);
                int tipY;
                int edgeY;
                int innerY;
                int outerY;
                if (point < 12) {
                    tipY = 26;
                    edgeY = 9;
                    innerY = edgeY + 10;
                    outerY = edgeY + 5;
                } else {
                    tipY = 37;
                    edgeY = 54;
                    innerY = edgeY - 10;
                    outerY = edgeY - 5;
                }
                if ((pointFlags[point] & 0x16) != 0) {
                    int clipY = tipY > edgeY ? edgeY : tipY - 2;
                    int clipX = x - 2;
                    int clipWidth = 6;
                    if (point == 6 || point == 17) {
                        clipWidth--;
                    }
                    graphics.setClip(clipX, clipY, clipWidth, 20);
                    boardSprite.drawAll(0, 0, 0);
                    graphics.setClip(0, 0, 96, 65);
                }
                // blinking highlight of the point's triangle
                if ((pointFlags[point] & 4) != 0 && (animFrame >> 1 & 1) != 0) {
                    pointFlags[point] |= 2;
                    graphics.setColor(16776960);
                    graphics.drawLine(x, tipY, x, innerY);
                    graphics.drawLine(x - 1, innerY, x - 1, outerY);
                    graphics.drawLine(x + 1, innerY, x + 1, outerY);
                    graphics.drawLine(x - 2, outerY, x - 2, edgeY);
                    graphics.drawLine(x + 2, outerY, x + 2, edgeY);
                }
                drawStack(point, x - 2, edgeY, 17, point < 12);
            }
            pointFlags[point] &= ~3;
        }
        if ((pointFlags[26] & 0x11) != 0) {
            graphics.setClip(38, 8, 5, 21);
            boardSprite.drawAll(0, 0, 0);
            graphics.setClip(0, 0, 96, 65);
            drawStack(26, 38, 28, 20, false);
            pointFlags[26] &= ~3;
        }
        if ((pointFlags[24] & 0x11) != 0) {
            graphics.setClip(38, 35, 5, 20);
            boardSprite.drawAll(0, 0, 0);
            graphics.setClip(0, 0, 96, 65);
            drawStack(24, 38, 35, 20, true);
            pointFlags[24] &= ~3;
        }
    }

    static void drawStack(int point, int x, int y, int maxHeight, boolean fromTop) {
        int count = Math.abs(boardPoints[point]) & 0xf;
        int owner = boardPoints[point] > 0 ? 1 : -1;
        if (count != 0) {
            int step;
            if (count * 4 > maxHeight) {
                step = (maxHeight - 4) / (count - 1);
            } else {
                step = 4;
            }
            boolean liftFromEnd = true;
            int drawY;
            int liftDir;
            if (fromTop) {
                drawY = y;
                liftDir = 1;
            } else {
                if (step == 4) {
                    drawY = y - 4 - step * (count - 1);
                    liftFromEnd = false;
                } else {
                    drawY = y - 4;
                    step = -step;
                }
                liftDir = -1;
            }
            boolean selected = (pointFlags[point] & 8) != 0;
            boolean target = (pointFlags[point] & 0x10) != 0;
            boolean outline = (animFrame & 1) == 0;
            int outlineColor = 16711680;
            if (!target) {
                outline = selected && outline;
                outlineColor = 16776960;
            }
            if (point >= 24) {
                owner = point < 26 ? -1 : 1;
            }
            for (int n = 0; n < count; n++) {
                int checkerY = drawY;
                if (target || selected) {
                    if (liftFromEnd) {
                        if (n >= count - liftedCount) {
                            checkerY += liftDir;
                        }
                    } else if (n < liftedCount) {
                        checkerY += liftDir;
                    }
                }
                checkerSprite.paletteIndex = playerColors[1 + owner];
                checkerSprite.drawTile(0, x, checkerY, 0);
                // Only lifted checkers get an outline, and only on even animFrame ticks.
                // Targets use one colour, selected non-targets the other, and other stacks get
                // none.
                if (checkerY != drawY && outline) {
                    graphics.setColor(outlineColor);
                    graphics.drawLine(x + 1, checkerY, x + 3, checkerY);
                    graphics.drawLine(x, checkerY + 1, x, checkerY + 3);
                    graphics.drawLine(x + 1, checkerY + 4, x + 3, checkerY + 4);
                    graphics.drawLine(x + 4, checkerY + 1, x + 4, checkerY + 3);
                }
                drawY += step;
            }
        }
    }

    // Draws the pips of a die face with the given value.
    static void drawPips(int x, int y, int value, int color) {
        graphics.setColor(color);
        if (value == 6) {
            graphics.drawLine(x + 2, y + 4, x + 2, y + 4);
            graphics.drawLine(x + 6, y + 4, x + 6, y + 4);
        }
        if (value > 3) {
            graphics.drawLine(x + 6, y + 2, x + 6, y + 2);
            graphics.drawLine(x + 2, y + 6, x + 2, y + 6);
        }
        if (value > 1) {
            graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
            graphics.drawLine(x + 6, y + 6, x + 6, y + 6);
        }
        if ((value & 1) == 1) {
            graphics.drawLine(x + 4, y + 4, x + 4, y + 4);
        }
    }

    static int stackHeight(int point, int maxHeight) {
        int count = Math.abs(boardPoints[point]);
        int height;
        if (count == 0) {
            height = 0;
        } else {
            height = 4 * (count - 1) + 4;
            if (height > maxHeight) {
                height = maxHeight;
            }
        }
        return height;
    }

    static void markTime() {
        keyMillis = System.currentTimeMillis();
    }

    // A checker may land on a point unless it is held by two or more opposing checkers.
    static boolean canLand(int from, int to) {
        if (to >= 0 && to < 24) {
            if ((Math.abs(boardPoints[to]) & 0xf) > 1 && boardPoints[from] * boardPoints[to] < 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    static boolean canBearOff(int from, int die) {
        int farthest = farthestChecker(currentPlayer);
        if (currentPlayer == 1) {
            if (farthest >= 18 && farthest < 24 && (die == 24 - from || die > 24 - from && from == farthest)) {
                return true;
            }
        } else if (farthest >= 0 && farthest < 6 && (die == from + 1 || die > from + 1 && from == farthest)) {
            return true;
        }
        return false;
    }

    // Checks bearing off after temporarily moving checkers from one point to another.
    static boolean canBearOffAfterMove(int from, int die, int moveFrom, int moveTo, int count) {
        if (!canLand(moveFrom, moveTo)) {
            return false;
        }
        int sign = boardPoints[moveFrom] > 0 ? 1 : -1;
        byte savedFrom = boardPoints[moveFrom];
        byte savedTo = boardPoints[moveTo];
        boardPoints[moveTo] += (byte) (count * sign);
        boardPoints[moveFrom] -= (byte) (count * sign);
        boolean result = canBearOff(from, die);
        boardPoints[moveFrom] = savedFrom;
        boardPoints[moveTo] = savedTo;
        return result;
    }

    static boolean hasAnyMove() {
        if (boardPoints[25 + currentPlayer] != 0) {
            int point;
            if (currentPlayer == -1) {
                point = 23;
            } else {
                point = 0;
            }
            int n = 0;
            while (n < 6) {
                if (boardPoints[point] * currentPlayer >= -1) {
                    return true;
                }
                n++;
                point += currentPlayer;
            }
            return false;
        }
        for (int point = 0; point < 24; point++) {
            if (boardPoints[point] * currentPlayer > 0) {
                int target = point + currentPlayer;
                for (int n = 0; n < 6 && target >= 0 && target < 24; n++, target += currentPlayer) {
                    if (boardPoints[target] * currentPlayer >= -1) {
                        return true;
                    }
                }
            }
        }
        int farthest = farthestChecker(currentPlayer);
        if (currentPlayer == -1 && farthest < 6) {
            return true;
        }
        if (currentPlayer == 1 && farthest >= 18) {
            return true;
        }
        return false;
    }

    static boolean hasLegalMove() {
        // checkers on the bar must enter first
        if (boardPoints[25 + currentPlayer] != 0) {
            int entry1 = currentPlayer == 1 ? dieOne - 1 : 24 - dieOne;
            if (canMoveDieOne && boardPoints[entry1] * currentPlayer >= -1) {
                return true;
            }
            int entry2 = currentPlayer == 1 ? dieTwo - 1 : 24 - dieTwo;
            if (canMoveDieTwo && boardPoints[entry2] * currentPlayer >= -1) {
                return true;
            }
            return false;
        }
        // Doubles check only dieOne and use movesLeft as the remaining count, not the availability
        // flags.
        if (dieOne == dieTwo) {
            if (movesLeft == 0) {
                return false;
            }
            for (int point = 0; point < 24; point++) {
                if (boardPoints[point] * currentPlayer > 0 && (canLand(point, point + currentPlayer * dieOne) || canBearOff(point, dieOne))) {
                    return true;
                }
            }
            return false;
        }
        if (!canMoveDieOne && !canMoveDieTwo) {
            return false;
        }
        for (int point = 0; point < 24; point++) {
            if (boardPoints[point] * currentPlayer > 0
                    && (canMoveDieOne && (canLand(point, point + currentPlayer * dieOne) || canBearOff(point, dieOne)) || canMoveDieTwo && (canLand(point, point + currentPlayer * dieTwo) || canBearOff(point, dieTwo)))) {
                return true;
            }
        }
        return false;
    }

    // Returns the bar index if the side has checkers there, else its rearmost point, or -1.
    static int farthestChecker(int side) {
        if (boardPoints[25 + side] != 0) {
            return 25 + side;
        }
        if (side == -1) {
            for (int point = 23; point >= 0; point--) {
                if (boardPoints[point] < 0) {
                    return point;
                }
            }
            return -1;
        }
        for (int point = 0; point < 24; point++) {
            if (boardPoints[point] > 0) {
                return point;
            }
        }
        return -1;
    }

    // Marks the points reachable from the given point (or from the bar) with the current dice.
    static void highlightMoves(int from) {
        for (int k = 0; k < 28; k++) {
            if ((pointFlags[k] & 4) != 0) {
                pointFlags[k] &= ~4;
                pointFlags[k] |= 3;
            }
            landingDice[k] = 0;
        }
        if (from < -1) {
            return;
        }
        int barCheckers = boardPoints[25 + currentPlayer] * currentPlayer;
        if (barCheckers > 0) {
            int pos = currentPlayer == 1 ? dieOne - 1 : 24 - dieOne;
            if (dieOne == dieTwo) {
                // Each checker still on the bar needs one die, so only the leftover dice can carry
                // the entering checker further. With liftedCount 1, movesLeft 4 and 2 on the bar, it
                // may step (4 - 2) / 1 + 1 = 3 times. The result is never below 1.
                int maxSteps = (movesLeft - barCheckers) / liftedCount + 1;
                if (maxSteps <= 0) {
                    maxSteps = 1;
                }
                for (int step = 0; step < maxSteps && boardPoints[pos] * currentPlayer >= -1; pos += currentPlayer * dieOne, step++) {
                    pointFlags[pos] |= 5;
                    // For doubles, landingDice holds how many units of movesLeft the landing costs,
                    // and finishMove subtracts its low three bits.
                    landingDice[pos] = (byte) ((step + 1) * liftedCount);
                }
                return;
            }
            if (canMoveDieOne && boardPoints[pos] * currentPlayer >= -1) {
                pointFlags[pos] |= 5;
                // landingDice bits for non-doubles: 8 means dieOne is used, 16 means dieTwo, and 24
                // means both. finishMove clears the matching canMoveDieOne/canMoveDieTwo flags.
                landingDice[pos] |= 8;
                int second = pos + currentPlayer * dieTwo;
                if (barCheckers < 2 && canMoveDieTwo && boardPoints[second] * currentPlayer >= -1) {
                    pointFlags[second] |= 5;
                    landingDice[second] |= 24;
                }
            }
            int otherPos = currentPlayer == 1 ? dieTwo - 1 : 24 - dieTwo;
            if (canMoveDieTwo && boardPoints[otherPos] * currentPlayer >= -1) {
                pointFlags[otherPos] |= 5;
                landingDice[otherPos] |= 16;
                int farPos = otherPos + currentPlayer * dieOne;
                if (barCheckers < 2 && canMoveDieOne && boardPoints[farPos] * currentPlayer >= -1) {
                    pointFlags[farPos] |= 5;
                    landingDice[farPos] |= 24;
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
            for (int n = 0; n < movesLeft / liftedCount; n++) {
                if (!canLand(from, pos)) {
                    int last = pos - dir * dieOne;
                    if (canBearOffAfterMove(last, dieOne, from, last, liftedCount)) {
                        pointFlags[26 + currentPlayer] |= 5;
                        landingDice[26 + currentPlayer] = (byte) ((n + 1) * liftedCount);
                    }
                    break;
                }
                pointFlags[pos] |= 5;
                landingDice[pos] = (byte) ((n + 1) * liftedCount);
                pos += dir * dieOne;
            }
            return;
        }
        boolean oneHit = false;
        boolean twoHit = false;
        if (canMoveDieOne) {
            int target = from + dir * dieOne;
            if (canLand(from, target)) {
                pointFlags[target] |= 5;
                landingDice[target] |= 8;
                oneHit = true;
            } else if (canBearOff(from, dieOne)) {
                pointFlags[26 + currentPlayer] |= 5;
                landingDice[26 + currentPlayer] |= 8;
            }
        }
        if (canMoveDieTwo) {
            int target = from + dir * dieTwo;
            if (canLand(from, target)) {
                pointFlags[target] |= 5;
                landingDice[target] |= 16;
                twoHit = true;
            } else if (canBearOff(from, dieTwo)) {
                // dieTwo marks the off slot only if dieOne has not already done so, unless
                // liftedCount is above 1.
                if ((landingDice[26 + currentPlayer] & 8) == 0 || liftedCount > 1) {
                    pointFlags[26 + currentPlayer] |= 5;
                    landingDice[26 + currentPlayer] |= 16;
                }
            }
        }
        if (canMoveDieOne && canMoveDieTwo && (oneHit || twoHit)) {
            int target = from + dir * (dieOne + dieTwo);
            if (canLand(from, target)) {
                pointFlags[target] |= 5;
                landingDice[target] |= 24;
            }
            int viaOne = from + dir * dieOne;
            int viaTwo = from + dir * dieTwo;
            if (canBearOffAfterMove(viaOne, dieTwo, from, viaOne, 1) || canBearOffAfterMove(viaTwo, dieOne, from, viaTwo, 1)) {
                if ((landingDice[26 + currentPlayer] & 24) == 0) {
                    pointFlags[26 + currentPlayer] |= 5;
                    landingDice[26 + currentPlayer] |= 24;
                }
            }
        }
    }

    static void finishMove(int from, int to) {
        noMoveMade = false;
        redrawFlags |= 2;
        if (dieOne == dieTwo) {
            // Doubles subtract the units the landing cost, and both dice stay usable until
            // movesLeft reaches 0.
            movesLeft -= landingDice[to] & 7;
            canMoveDieOne = canMoveDieTwo = (movesLeft != 0);
        } else {
            canMoveDieOne &= (landingDice[to] & 8) == 0;
            canMoveDieTwo &= (landingDice[to] & 16) == 0;
        }
        // hitTotals is indexed 0 or 2 by 1 - currentPlayer. The amount collected in hitCount goes
        // to the other player and is then zeroed.
        hitTotals[1 - currentPlayer] += hitCount;
        hitCount = 0;
        redrawFlags |= 2;
    }

    /**
     * Returns true when either off slot holds 15 checkers or resignedSide is non-zero.
     */
    static boolean isGameOver() {
        if (Math.abs(boardPoints[27]) != 15 && Math.abs(boardPoints[25]) != 15) {
            if (resignedSide == 0) {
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
            // swallowed and decoding goes on with whatever saveBuffer holds.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBuffer, 0, 250);
                ok = 0;
            } else {
                recordStore.getRecord(1, saveBuffer, 0);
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
        saveSlots = saveBuffer[0];
        int pos = slot * 250 / 4;
        if (slot == 0) {
            pos++;
            // soundOff and computerLevel are stored mirrored (1 - x and 2 - x). saveGame must keep
            // the same transform and field order.
            soundOff = (byte) (1 - saveBuffer[pos++]);
            medalCounts[2] = saveBuffer[pos++];
            medalCounts[0] = saveBuffer[pos++];
            medalCounts[1] = saveBuffer[pos++];
            bestGameScore = (
                    ((saveBuffer[pos++] & 0xFF) << 24)
                    + ((saveBuffer[pos++] & 0xFF) << 16)
                    + ((saveBuffer[pos++] & 0xFF) << 8)
                    + (saveBuffer[pos++] & 0xFF)
            );
            highScore = (
                    ((saveBuffer[pos++] & 0xFF) << 24)
                    + ((saveBuffer[pos++] & 0xFF) << 16)
                    + ((saveBuffer[pos++] & 0xFF) << 8)
                    + (saveBuffer[pos++] & 0xFF)
            );
            difficulty = saveBuffer[pos++];
            rerollAvailable = (saveBuffer[pos++] == 1);
            playerColors[2] = saveBuffer[pos++];
            playerColors[0] = saveBuffer[pos++];
            colorMode = saveBuffer[pos++];
            dieOneSprite.paletteIndex = colorMode;
            dieTwoSprite.paletteIndex = colorMode;
            computerLevel = (byte) (2 - saveBuffer[pos++]);
        }
        if (slot == 1 || slot == 2 || slot == 3) {
            for (int k = 0; k < 28; k++) {
                boardPoints[k] = saveBuffer[pos++];
            }
            hitTotals[2] = saveBuffer[pos++];
            hitTotals[0] = saveBuffer[pos++];
            matchPoints[2] = saveBuffer[pos++];
            matchPoints[0] = saveBuffer[pos++];
            currentPlayer = saveBuffer[pos++];
            dieOne = saveBuffer[pos++];
            dieTwo = saveBuffer[pos++];
            cubePower = saveBuffer[pos++];
            autoMove = (saveBuffer[pos++] == 1);
            computerLevel = (byte) (2 - saveBuffer[pos++]);
            cubeParity = saveBuffer[pos++];
            resignedSide = saveBuffer[pos++];
            doubleDeclined = (saveBuffer[pos++] == 1);
            playerColors[2] = saveBuffer[pos++];
            playerColors[0] = saveBuffer[pos++];
            playerNames[2] = saveBuffer[pos++];
            playerNames[0] = saveBuffer[pos++];
            colorMode = saveBuffer[pos++];
            dieOneSprite.paletteIndex = colorMode;
            dieTwoSprite.paletteIndex = colorMode;
            cubeTurned = (saveBuffer[pos++] == 1);
            gameScore = (
                    ((saveBuffer[pos++] & 0xFF) << 24)
                    + ((saveBuffer[pos++] & 0xFF) << 16)
                    + ((saveBuffer[pos++] & 0xFF) << 8)
                    + (saveBuffer[pos++] & 0xFF)
            );
            sessionScore = (
                    ((saveBuffer[pos++] & 0xFF) << 24)
                    + ((saveBuffer[pos++] & 0xFF) << 16)
                    + ((saveBuffer[pos++] & 0xFF) << 8)
                    + (saveBuffer[pos++] & 0xFF)
            );
            bankedScore = sessionScore;
        }
        if (slot == 2) {
            tournamentRound = saveBuffer[pos++];
        }
    }

    static void saveGame(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            recordStore.getRecord(1, saveBuffer, 0);
            saveSlots |= (1 << slot);
            saveBuffer[0] = (byte) saveSlots;
        } catch (Exception ex) {
        }
        int pos = slot * 250 / 4;
        if (slot == 0) {
            saveBuffer[pos++] |= saveSlots;
            saveBuffer[pos++] = (byte) (1 - soundOff);
            saveBuffer[pos++] = medalCounts[2];
            saveBuffer[pos++] = medalCounts[0];
            saveBuffer[pos++] = medalCounts[1];
            saveBuffer[pos++] = (byte) ((bestGameScore >> 24) & 0xFF);
            saveBuffer[pos++] = (byte) ((bestGameScore >> 16) & 0xFF);
            saveBuffer[pos++] = (byte) ((bestGameScore >> 8) & 0xFF);
            saveBuffer[pos++] = (byte) (bestGameScore & 0xFF);
            saveBuffer[pos++] = (byte) ((highScore >> 24) & 0xFF);
            saveBuffer[pos++] = (byte) ((highScore >> 16) & 0xFF);
            saveBuffer[pos++] = (byte) ((highScore >> 8) & 0xFF);
            saveBuffer[pos++] = (byte) (highScore & 0xFF);
            saveBuffer[pos++] = difficulty;
            saveBuffer[pos++] = (byte) (rerollAvailable ? 1 : 0);
            saveBuffer[pos++] = playerColors[2];
            saveBuffer[pos++] = playerColors[0];
            saveBuffer[pos++] = colorMode;
            saveBuffer[pos++] = (byte) (2 - computerLevel);
        }
        if (slot == 1 || slot == 2 || slot == 3) {
            for (int k = 0; k < 28; k++) {
                saveBuffer[pos++] = boardPoints[k];
            }
            saveBuffer[pos++] = (byte) hitTotals[2];
            saveBuffer[pos++] = (byte) hitTotals[0];
            saveBuffer[pos++] = (byte) matchPoints[2];
            saveBuffer[pos++] = (byte) matchPoints[0];
            saveBuffer[pos++] = (byte) currentPlayer;
            saveBuffer[pos++] = (byte) dieOne;
            saveBuffer[pos++] = (byte) dieTwo;
            saveBuffer[pos++] = (byte) cubePower;
            saveBuffer[pos++] = (byte) (autoMove ? 1 : 0);
            saveBuffer[pos++] = (byte) (2 - computerLevel);
            saveBuffer[pos++] = (byte) cubeParity;
            saveBuffer[pos++] = (byte) resignedSide;
            saveBuffer[pos++] = (byte) (doubleDeclined ? 1 : 0);
            saveBuffer[pos++] = playerColors[2];
            saveBuffer[pos++] = playerColors[0];
            saveBuffer[pos++] = (byte) playerNames[2];
            saveBuffer[pos++] = (byte) playerNames[0];
            saveBuffer[pos++] = colorMode;
            saveBuffer[pos++] = (byte) (cubeTurned ? 1 : 0);
            saveBuffer[pos++] = (byte) ((gameScore >> 24) & 0xFF);
            saveBuffer[pos++] = (byte) ((gameScore >> 16) & 0xFF);
            saveBuffer[pos++] = (byte) ((gameScore >> 8) & 0xFF);
            saveBuffer[pos++] = (byte) (gameScore & 0xFF);
            saveBuffer[pos++] = (byte) ((sessionScore >> 24) & 0xFF);
            saveBuffer[pos++] = (byte) ((sessionScore >> 16) & 0xFF);
            saveBuffer[pos++] = (byte) ((sessionScore >> 8) & 0xFF);
            saveBuffer[pos++] = (byte) (sessionScore & 0xFF);
        }
        if (slot == 2) {
            saveBuffer[pos++] = tournamentRound;
        }
        try {
            recordStore.setRecord(1, saveBuffer, 0, 250);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static void clearSave(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            recordStore.getRecord(1, saveBuffer, 0);
            saveSlots &= ~(1 << slot);
            saveBuffer[0] = (byte) saveSlots;
        } catch (Exception ex) {
        }
        int pos;
        pos = slot * 250 / 4;
        byte keep = saveBuffer[0];
        for (int k = 0; k < 62; k++) {
            saveBuffer[pos++] = 0;
        }
        saveBuffer[0] = keep;
        try {
            recordStore.setRecord(1, saveBuffer, 0, 250);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static void selectMode(byte mode) {
        resetGame();
        currentMode = mode;
        if (inSubMenu) {
            dialogOpen = false;
            gameStarted = true;
            animFrame = -1;
            loadGame(currentMode);
            screenState = 6;
            if (isGameOver()) {
                screenState = 4;
            } else if (currentPlayer != 1 && mode != 3) {
                if (dieOne == -1 && dieTwo == -1) {
                    playState = 3;
                } else {
                    aiSearchPending = true;
                    deadlineMillis = System.currentTimeMillis() + 1000;
                    playState = 6;
                }
            } else if (dieOne == -1 && dieTwo == -1) {
                playState = 0;
            } else {
                resumeRolledTurn();
            }
            invalidateAll();
        } else {
            if (mode == 3) {
                playerNames[2] = 52;
                playerNames[0] = 53;
            } else {
                playerNames[2] = 51;
            }
            if (mode != 3) playerNames[0] = (93 + (byte) (Math.abs(random.nextInt()) % 16));
            setMenuState(2);
        }
    }

    // Fills the item list of the given menu and switches to the menu screen.
    static void setMenuState(int menu) {
        menuCount = 0;
        labelCount = 0;
        menuTopLabel = 1;
        menuBottomLabel = 0;
        switch (menu) {
            case 0:
                gameStarted = false;
                currentMode = 0;
                messageTitle = -1;
                matchPoints[2] = matchPoints[0] = 0;
                menuItems[menuCount++] = 0;
                if (saveSlots > 1) {
                    menuItems[menuCount++] = 1;
                }
                menuItems[menuCount++] = 2;
                menuItems[menuCount++] = 3;
                menuItems[menuCount++] = 4;
                menuItems[menuCount++] = 5;
                menuItems[menuCount++] = 6;
                menuTopLabel = -1;
                break;
            case 1:
                menuItems[menuCount++] = 7;
                menuItems[menuCount++] = 8;
                menuItems[menuCount++] = 9;
                inSubMenu = false;
                break;
            case 2:
                startItemShown = false;
                if (!gameStarted && currentMode != 0) {
                    startItemShown = true;
                    // Item 10 appears only in this case, so startItemShown also tells drawMenu that
                    // the player rows sit at indices 2 and 3 rather than 1 and 2.
                    menuItems[menuCount++] = 10;
                    // In menu 2, menuLabels[i] is the value label drawn after menuItems[i], so every
                    // item added here must add exactly one value label.
                    menuLabels[labelCount++] = 23;
                }
                menuItems[menuCount++] = 11;
                menuLabels[labelCount++] = 29 + soundOff;
                if (currentMode == 3) {
                    menuItems[menuCount++] = 14;
                } else {
                    menuItems[menuCount++] = 12;
                }
                menuLabels[labelCount++] = 34 + playerColors[2];
                if (currentMode == 3) {
                    menuItems[menuCount++] = 15;
                } else {
                    menuItems[menuCount++] = 13;
                }
                menuLabels[labelCount++] = 34 + playerColors[0];
                if (!gameStarted && currentMode != 3) {
                    menuItems[menuCount++] = 16;
                    menuLabels[labelCount++] = 31 + computerLevel;
                }
                if (difficulty > 0) {
                    menuItems[menuCount++] = 17;
                    menuLabels[labelCount++] = 41 + colorMode;
                }
                break;
            case 3:
                menuItems[menuCount++] = 18;
                if (currentMode != 3) {
                    menuItems[menuCount++] = 19;
                }
                menuItems[menuCount++] = 2;
                menuItems[menuCount++] = 20;
                menuItems[menuCount++] = 6;
                menuTopLabel = -1;
                savedMessageText = messageText;
                savedMessageStyle = messageStyle;
                savedMessageTitle = messageTitle;
                savedMessageAction = messageAction;
                break;
            case 4:
                if ((saveSlots & 2) != 0) {
                    menuItems[menuCount++] = 7;
                }
                if ((saveSlots & 4) != 0) {
                    menuItems[menuCount++] = 8;
                }
                if ((saveSlots & 8) != 0) {
                    menuItems[menuCount++] = 9;
                }
                inSubMenu = true;
                break;
            case 5:
                menuItems[menuCount++] = 21;
                menuItems[menuCount++] = 22;
                menuTopLabel = -1;
                break;
            default:
                break;
        }
        screenState = 2;
        currentMenu = menu;
        menuCursor = 0;
        animFrame = -1;
    }

    static void drawBackdropTiles(int x, int y) {
        int offset = 0;
        for (int i = 0; i < 12; i += 6) {
            backdropSprite.drawTile(0, x + offset, y, 0);
            backdropSprite.drawTile(0, x + 20 + offset, y, 8192);
            backdropSprite.drawTile(0, x + offset, y + 32, 16384);
            backdropSprite.drawTile(0, x + 20 + offset, y + 32, 24576);
            offset += 41;
        }
    }

    static void drawMenu() {
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 96, 65);
        drawBackdropTiles(7, 0);
        boardView.drawTile(0, 0, 0, 0);
        checkerSprite.paletteIndex = 1;
        int count = menuCount <= 3 ? menuCount : 3;
        int idx = 0;
        int textY = 30;
        while (idx < count) {
            // With more than three items the list wraps and the selected item stays in the middle
            // row. For example, menuCount 6 and menuCursor 0 show items 5, 0 and 1.
            int itemIndex = menuCount <= 3 ? idx : (menuCursor - 1 + idx + menuCount) % menuCount;
            String label = new StringBuffer().append(getString(menuItems[itemIndex]))
                    .append(labelCount != 0 ? getString(menuLabels[itemIndex]) : "")
                    .toString();
            fontSprite.drawText(label, 47, textY, 1);
            if ((menuCount <= 3 && menuCursor == idx) || (menuCount > 3 && idx == 1)) {
                int halfWidth = TileMap.textWidth >> 1;
                checkerSprite.drawTile(0, (42 + 1) - halfWidth + -3, textY + 1, 0);
                checkerSprite.drawTile(0, 51 + halfWidth, textY + 1, 0);
            }
            idx++;
            textY += 9;
        }
        if (menuCount > 3) {
            iconSprites[0].drawTile(0, 47, 25, 16384);
            iconSprites[0].drawTile(0, 47, 61, 0);
        }
        if ((pressedKeys & (1 << 1 | 1 << 10)) != 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = menuCount - 1;
            }
        } else if ((pressedKeys & (1 << 2 | 1 << 16)) != 0) {
            menuCursor++;
            if (menuCursor >= menuCount) {
                menuCursor = 0;
            }
        } else if ((pressedKeys & (1 << 3 | 1 << 12)) != 0) {
            runMenuAction(-1);
        } else if ((pressedKeys & (1 << 4 | 1 << 5 | 1 << 7 | 1 << 13 | 1 << 14)) != 0) {
            runMenuAction(1);
        } else if ((pressedKeys & (1 << 6)) != 0) {
            if (currentMenu == 2 && playerColors[0] == playerColors[2]) {
                playerColors[0]++;
                playerColors[0] %= (byte) (difficulty < 10 ? ((difficulty + 6) >> 1) : 7);
                // startItemShown and gameStarted both false means the menu was built with
                // currentMode 0, so only then are the settings written to slot 0.
                if (!startItemShown && !gameStarted) {
                    saveGame(0);
                }
            }
            switch (currentMenu) {
                case 1:
                case 4:
                    setMenuState(0);
                    break;
                case 2:
                    if (gameStarted) {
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
                    gameStarted = true;
                    screenState = 6;
                    invalidateAll();
                    break;
                default:
                    break;
            }
        }
        if (currentMenu == 2
                && (menuCursor < 2 - (startItemShown ? 0 : 1) || menuCursor > 3 - (startItemShown ? 0 : 1))
                && playerColors[0] == playerColors[2]) {
            playerColors[0]++;
            playerColors[0] %= (byte) (difficulty < 10 ? ((difficulty + 6) >> 1) : 7);
            menuLabels[2 - (startItemShown ? 0 : 1)] = 34 + playerColors[2];
            menuLabels[3 - (startItemShown ? 0 : 1)] = 34 + playerColors[0];
            if (!startItemShown && !gameStarted) {
                saveGame(0);
            }
        }
    }

    // Performs the action of the selected menu item; the argument steps the value of an option item.
    static void runMenuAction(int step) {
        if ((pressedKeys & 0x5018) != 0 && menuItems[menuCursor] != 14 && menuItems[menuCursor] != 15 && menuItems[menuCursor] != 12 && menuItems[menuCursor] != 13 && menuItems[menuCursor] != 11 && menuItems[menuCursor] != 16 && menuItems[menuCursor] != 17) return;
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
                // Each sliding screen starts at offset 10 moving up; see stepSlide.
                slideOffset = 10;
                slideSpeed = -1;
                slideTime = System.currentTimeMillis();
                screenState = 14;
                animFrame = -1;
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
                animFrame = -1;
                messageAction = 6;
                messageStyle = 1;
                deadlineMillis = System.currentTimeMillis();
                screenState = 15;
                break;
            case 7:
                selectMode((byte) 1);
                break;
            case 8:
                selectMode((byte) 2);
                break;
            case 9:
                selectMode((byte) 3);
                break;

            case 10:
                bankedScore = 0;
                sessionScore = 0;

                // Mode 2 starts a match at round 0 with the chosen computerLevel; other modes go
                // straight to a game.
                if (currentMode == 2) {
                    aiChoice = -1;
                    resetGame();

                    screenState = 8;
                    slideOffset = 10;
                    slideSpeed = -1;
                    slideTime = System.currentTimeMillis();

                    roundComputerLevel = computerLevel;
                    tournamentRound = 0;
                    bankedScore = 0;
                    gameScore = 0;
                } else {
                    screenState = 3;
                    invalidateAll();
                }

                gameStarted = true;
                animFrame = -1;
                break;
            case 11:
                soundOff = (byte) (1 - soundOff);
                // Labels 29 and 30 follow the value 0 or 1. It is saved at once, and stopSound
                // runs only when the value becomes 1.
                menuLabels[menuCursor] = 29 + soundOff;
                saveGame(0);
                if (soundOff == 1) stopSound();
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Items 12 and 14 change the entry after the middle one, 13 and 15 the entry before it.
                int side = (menuItems[menuCursor] == 12 || menuItems[menuCursor] == 14) ? 1 : -1;
                // The modulus is (difficulty + 6) >> 1 below level 10, else 7: level 0 gives 3, level 4
                // gives 5, level 8 or more gives 7. Adding it before the % keeps the result
                // non-negative when step is -1, since Java's % keeps the sign of the left
                // operand; 0 with step -1 and modulus 3 gives 2.
                playerColors[1 + side] += (byte) (step + (difficulty < 10 ? (difficulty + 6) >> 1 : 7));
                playerColors[1 + side] %= (byte) (difficulty < 10 ? (difficulty + 6) >> 1 : 7);
                // With startItemShown the two labels sit at indices 2 and 3, otherwise at 1 and 2;
                // playerColors[2] is shown first, then playerColors[0], as strings 34 and up.
                menuLabels[2 - ((startItemShown) ? 0 : 1)] = 34 + playerColors[2];
                menuLabels[3 - ((startItemShown) ? 0 : 1)] = 34 + playerColors[0];
                break;
            case 16:
                // Steps opposite to the sign of step. The wrap only handles one step past the
                // range: 0 - 1 = -1 becomes 2.
                computerLevel -= step;
                // Wrap around within 0..2.
                if (computerLevel < 0) computerLevel = (byte) 2;
                if (computerLevel > 2) computerLevel = (byte) 0;
                menuLabels[menuCursor] = 31 + computerLevel;
                if (!startItemShown && !gameStarted) saveGame(0);
                break;
            case 17:
                // The modulus is (difficulty + 3) >> 1: level 0 allows only style 0, level 9 or 10
                // allows six styles. Adding it first keeps a step of -1 non-negative.
                colorMode += (byte) (step + ((difficulty + 3) >> 1));
                colorMode %= (byte) ((difficulty + 3) >> 1);
                if (colorMode > 5)
                    colorMode = 5;
                menuLabels[menuCursor] = 41 + colorMode;
                dieOneSprite.paletteIndex = colorMode;
                dieTwoSprite.paletteIndex = colorMode;
                if (!startItemShown && !gameStarted) saveGame(0);
                break;
            case 18:
                screenState = 6;

                invalidateAll();

                // Show the saved message again.
                messageText = savedMessageText;
                messageStyle = savedMessageStyle;
                messageTitle = savedMessageTitle;
                messageAction = savedMessageAction;
                break;
            case 19:
                // The multiplier shown in the message.
                int spreadMultiplier = 0;
                // A value of 0 at boardPoints[27] gives 2 or 3 times 2^cubePower, 3 when
                // isBackgammon(-1) holds; cubePower 2 gives 3 << 2 = 12. Otherwise it is
                // 2^cubePower. A multiplier of exactly 1 takes string 133 instead of a number.
                if (boardPoints[27] == 0) {
                    boolean inner = isBackgammon(-1);
                    spreadMultiplier = (inner ? 3 : 2) << cubePower;
                } else spreadMultiplier = 1 << cubePower;

                messageText = getString(132);
                if (spreadMultiplier == 1) {
                    messageText += getString(133);
                } else messageText += spreadMultiplier + getString(134);

                messageText += getString(135);
                firstOptionSelected = false;
                messageStyle = 1;
                messageAction = 7;

                deadlineMillis = System.currentTimeMillis();
                screenState = 15;
                break;
            case 20:
                currentMode = 0;
                setMenuState(0);
                break;
            case 21:
                animFrame = -1;
                aiChoice = -1;

                screenState = 8;
                slideOffset = 10;
                slideSpeed = -1;
                slideTime = System.currentTimeMillis();

                sessionScore = bankedScore;
                matchPoints[0] = matchPoints[2] = 0;
                break;
            case 22:
                setMenuState(0);
                break;
        }
    }

    // Draws a scrolling text panel; with the flag set, its two pages can be switched.
    static void drawSlidePanel(boolean vertical) {
        stepSlide(vertical ? (helpPage == 0 ? -40 : -150) : -35, 10);

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 96, 65);
        boardView.drawTile(0, 0, 0, 0);

        graphics.setClip(0, 28, 96, 29);
        for (int line = 0, py = 30, num = (vertical ? (helpPage == 0 ? 5 : 18) : 6), string = 140; line < num; line++, py += 9) {
            if (vertical) {
                if (helpPage == 0) string = 140;
                else string = 145;
            } else string = 163;

            fontSprite.drawText(getString(string + line), 47, py + slideOffset, 1);
        }

        graphics.setClip(0, 0, 96, 65);


        // Navigation code.
        if ((pressedKeys & 0x40) != 0) {
            animFrame = -1;
            setMenuState(0);
        }
        if (vertical) {
            if ((pressedKeys & 0x80) != 0) {
                helpPage = 1 - helpPage;
                slideOffset = 10;
                slideSpeed = -1;
            }
            // Change the scrolling speed.
            if ((pressedKeys & 0x10006) != 0) {
                if (Math.abs(slideSpeed) > 1) slideSpeed >>= 1;
                else slideSpeed <<= 1;
            }
        }
    }

    static void resumeRolledTurn() {
        cursor = 0;
        otherSideCursor = farthestChecker(-currentPlayer);
        turnStartCursor = farthestChecker(currentPlayer);
        // The game is saved with dice only when they are thrown again, so the whole roll is left.
        movesLeft = dieOne == dieTwo ? 4 : 0;
        canMoveDieOne = canMoveDieTwo = true;
        finishMove(turnStartCursor);

        redrawFlags |= 0x10;
        dieOneSprite.setGroup(1);
        dieTwoSprite.setGroup(1);

        needsRedraw = true;
    }

    static void drawStats() {
        drawBackdrop(false, false);
        stepSlide(-40, 10);
        fontSprite.drawText(getString(82), 48, 2, 1);

        // Draw the three frames of the medal sprite.
        medalSprite.paletteIndex = 2;
        medalSprite.drawTile(0, 9, 11, 0);
        medalSprite.paletteIndex = 0;
        medalSprite.drawTile(0, 38, 11, 0);
        medalSprite.paletteIndex = 1;
        medalSprite.drawTile(0, 67, 11, 0);

        graphics.setClip(0, 32, 96, 26);
        // The count below each medal.
        fontSprite.drawText(medalCounts[2] + "", 18, 32 + slideOffset, 1);
        fontSprite.drawText(medalCounts[0] + "", 47, 32 + slideOffset, 1);
        fontSprite.drawText(medalCounts[1] + "", 76, 32 + slideOffset, 1);

        fontSprite.drawText(getString(83), 48, 40 + slideOffset, 1);
        fontSprite.drawText(highScore + "", 48, 49 + slideOffset, 1);


        fontSprite.drawText(getString(84), 48, 58 + slideOffset, 1);
        fontSprite.drawText(bestGameScore + "", 48, 67 + slideOffset, 1);


        fontSprite.drawText(getString(85) + (difficulty + (difficulty < 10 ? 1 : 0)) + " (" + 10 + ")", 48, 80 + slideOffset, 1);

        graphics.setClip(0, 0, 96, 65);


        // Navigation code.
        if ((pressedKeys & 0x2060) != 0) {
            animFrame = -1;
            setMenuState(0);
        }
    }

    // Draws the two choices of a message box, or its single confirmation, with markers around the selected one.
    static void drawOptions(int t) {
        int stringStart = 136, width = 0, h = 0, y = t;
        switch (messageStyle) {
            case 4:
                stringStart = 138;
                break;
            default:
                break;
        }

        if (messageStyle != 2) {
            for (int option = 0; option < 2; option++, y += 9) {
                fontSprite.drawText(getString(stringStart + option), 47, y, 1);
                // Remember the width and position of the selected choice.
                if (firstOptionSelected == (option == 0)) {
                    width = TileMap.textWidth >> 1;
                    h = y;
                }
            }
            if ((pressedKeys & 0x10406) != 0) firstOptionSelected = !firstOptionSelected;
        } else {
            h = y + 4;
            fontSprite.drawText(getString(1), 47, h, 1);
            width = TileMap.textWidth >> 1;
            firstOptionSelected = true;
        }

        checkerSprite.paletteIndex = 1;
        checkerSprite.drawTile(0, (47 - width - 4) - 3, h + 1, 0);
        checkerSprite.drawTile(0, (47 + 4) + width, h + 1, 0);
    }

    static void drawMessageBox() {
        String[] lines = new String[5];
        int pos = 0, line = 0, lineWidth = 0;
        lines[0] = getString(23);

        // Append space character to the end of the text, to enable extracting the words out of it iteratively.
        if (messageText.charAt(messageText.length() - 1) != ' ') messageText += " ";
        while (pos < messageText.length() - 1) {
            int next = messageText.indexOf(" ", pos + 1);
            String word = messageText.substring(pos, next);
            fontSprite.measureText(word);
            lineWidth += TileMap.textWidth;
            if (lineWidth < 90) {
                // The word added to the line.
                lines[line] += word;
                pos = next;
            } else {
                // Start a new line and measure the word again without its leading space.
                line++;
                lines[line] = getString(23);
                pos++;
                lineWidth = 0;
            }
        }
        int rows = line + 2 + (messageStyle == 2 ? 1 : 2);
        if (messageTitle != -1) rows++;

        // Message box cornered edges.
        int x = -2;
        int width = 100;
        int height = rows * 9 + 3;
        int y = (65 - height) >> 1;
        graphics.setColor(0x44005A);
        graphics.fillRect(x, y, width, height);

        graphics.setColor(0x7A00EC);
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);

        graphics.setColor(0x38D2FF);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);

        graphics.setColor(0x2A33FC);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);

        y += 4;
        if (messageTitle != -1) {
            fontSprite.drawText(getString(messageTitle), 48, y, 1);
            y += 9;
        }
        for (int row = 0; row <= line; row++, y += 9) fontSprite.drawText(lines[row], 48, y, 1);

        drawOptions(y + 4);
    }

    static void drawBackdrop(boolean shadow, boolean backG) {
        graphics.setColor(0xAF95);
        graphics.fillRect(0, 0, 96, 65);

        drawBackdropTiles(7, 0);

        if (shadow) {
            medalSprite.paletteIndex = 2;
            medalSprite.drawTile(0, 19, 5, 0);

            medalSprite.paletteIndex = 0;
            medalSprite.drawTile(0, 38, 10, 0);

            medalSprite.paletteIndex = 1;
            medalSprite.drawTile(0, 55, 5, 0);
        }
    }

    // Decides what follows the result screen of a finished game.
    static void handleRoundEnd() {
        resetGame();

        if (matchPoints[2] >= 5) {
            if (currentMode == 2) {
                if (tournamentRound == 4) {
                    screenState = 7;
                    animFrame = -1;
                    dialogOpen = false;
                } else if (tournamentRound == 1 && !dialogOpen && difficulty < 10 && difficulty % 2 == 0) {
                    screenState = 13;
                    animFrame = -1;
                    dialogOpen = true;
                } else {
                    screenState = 8;
                    slideOffset = 10;
                    slideSpeed = -1;
                    slideTime = System.currentTimeMillis();
                    animFrame = -1;
                    aiChoice = -1;

                    tournamentRound++;

                    // Rounds 3 and later use computerLevel - 1, floored at 0: computerLevel 0 in
                    // round 3 gives -1, then 0.
                    if (tournamentRound < 3)
                        roundComputerLevel = computerLevel;
                    if (tournamentRound >= 3)
                        roundComputerLevel = (byte) (computerLevel - 1);

                    if (roundComputerLevel < 0)
                        roundComputerLevel = 0;

                    // Step to the next of the 16 comment strings starting at 93.
                    playerNames[0] -= 93;
                    ++playerNames[0];
                    playerNames[0] %= 16;
                    playerNames[0] += 93;

                    bankedScore = sessionScore;

                    if (roundComputerLevel < 0) roundComputerLevel = 0;
                }
            } else setMenuState(0);
        } else if (matchPoints[0] >= 5) {
            if (currentMode == 2) {
                resetGame();
                sessionScore = bankedScore;
                matchPoints[0] = matchPoints[2] = 0;
                saveGame(currentMode);
                setMenuState(5);
            } else setMenuState(0);
        } else {
            screenState = 3;
            animFrame = -1;
        }
    }

    // Draws the result of the last game.
    static void drawResult() {
        // slideLimit is the low limit passed to stepSlide: how far up the text slides.
        int posY = 36 + slideOffset, slideLimit = -50;

        drawBackdrop(true, true);
        // Only the bottom part of the screen is drawn.
        graphics.setClip(0, 31, 96, 26);
        if (currentMode == 3) {
            fontSprite.drawText(getString(75), 47, posY - 5, 1);

            fontSprite.drawText(getString(58), 47, posY + 4, 1);
            posY += 22;
            fontSprite.drawText(getString(60), 47, posY, 1);
            posY += 10;
            fontSprite.drawText(getString(52) + ":  " + matchPoints[2], 47, posY, 1);
            posY += 10;
            fontSprite.drawText(getString(53) + ":  " + matchPoints[0], 47, posY, 1);
        } else {
            if (matchPoints[2] >= 5) {
                fontSprite.drawText(getString(75), 47, posY - 5, 1);

                if (tournamentRound == 4) fontSprite.drawText(getString(59), 47, posY + 4, 1);
                else fontSprite.drawText(getString(56), 47, posY + 4, 1);
            } else if (matchPoints[0] >= 5) {
                fontSprite.drawText(getString(57), 47, posY, 1);
            } else if (currentPlayer == 1) {
                fontSprite.drawText(getString(54), 47, posY, 1);
            } else {
                fontSprite.drawText(getString(55), 47, posY, 1);
            }

            posY = 46 + slideOffset;
            fontSprite.drawText(getString(87), 47, posY, 1);
            posY += 12;
            fontSprite.drawText(getString(60), 47, posY, 1);
            posY += 10;
            fontSprite.drawText(getString(61) + "  " + matchPoints[2], 47, posY, 1);
            posY += 10;
            fontSprite.drawText(getString(playerNames[0]) + "  " + matchPoints[0], 47, posY, 1);

            // Bonus for every point above 5.
            if (matchPoints[2] > 5) {
                posY += 10;
                fontSprite.drawText(getString(62), 47, posY, 1);
                posY += 10;
                fontSprite.drawText((matchPoints[2] - 5) + " x " + 1000, 47, posY, 1);
                slideLimit = -70;
            }
            posY += 10;
            fontSprite.drawText(getString(70) + "  " + sessionScore, 48, posY, 1);
        }

        stepSlide(slideLimit, 10);
        graphics.setClip(0, 0, 96, 65);

        // Navigation code.
        if ((pressedKeys & 0x20a0) != 0) {
            animFrame = -1;

            if (currentMode == 3) setMenuState(0);
            else {
                if (currentPlayer == 1 && currentMode != 3 &&
                        resignedSide == 0 &&
                        boardPoints[26 - currentPlayer] == 0 && (!rerollAvailable || cubeTurned)) {
                    screenState = 12;
                    animFrame = -1;
                    rerollAvailable = true;
                    cubeTurned = true;
                    saveGame(0);
                    return;
                }
                dialogOpen = false;
                handleRoundEnd();
            }
        }
    }

    static void drawPrompt() {
        rerollAvailable = true;
        fontSprite.drawText(getString(isBackgammon(currentPlayer) ? 67 : 66), 47, 30, 1);

        fontSprite.drawText(getString(72), 47, 30 + 9, 1);
        iconSprites[4].drawTile(0, 43, 55, 0);

        fontSprite.drawText(getString(73), 47, 39 + 9, 1);

        if ((pressedKeys & 0x20a0) != 0) {
            dialogOpen = false;
            handleRoundEnd();
        }
    }

    // Moves the sliding offset back and forth between the two limits every 100 ms.
    static void stepSlide(int low, int high) {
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
        stepSlide(-50, 10);
        graphics.setClip(0, 31, 96, 26);

        int posY = 32 + slideOffset;

        fontSprite.drawText(getString(71) + ":", 48, posY, 1);
        posY += 9;
        fontSprite.drawText(sessionScore + "", 48, posY, 1);
        posY += 9;
        fontSprite.drawText(getString(77), 48, posY, 1);

        int medalY = posY + 9 + 1;
        int rankY = medalY + 20 + 2;
        if (sessionScore >= 200000) {
            fontSprite.drawText(getString(80), 48, rankY, 1);
            medalSprite.paletteIndex = 1;
        } else if (sessionScore >= 120000) {
            fontSprite.drawText(getString(79), 48, rankY, 1);
            medalSprite.paletteIndex = 0;
        } else if (sessionScore >= 0) {
            fontSprite.drawText(getString(78), 48, rankY, 1);
            medalSprite.paletteIndex = 2;
        }

        medalSprite.drawTile(0, 39, medalY, 0);
        rankY += 9;
        fontSprite.drawText(getString(81), 48, rankY, 1);

        graphics.setClip(0, 0, 96, 65);

        // Navigation.
        if ((pressedKeys & 0x20a0) != 0) {
            if (difficulty < 10 && (tournamentRound == 4 || (tournamentRound == 1 && (difficulty % 2 != 0)))) {
                screenState = 13;
                animFrame = -1;
                dialogOpen = false;
            } else setMenuState(0);
        }
    }

    protected void keyPressed(int keyCode) {
        keyState |= keyMask(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        keyState |= keyMask(keyCode);
    }

    // Keys in previousKeys are cleared from keyState on release; any other key is added to keysToClear.
    protected void keyReleased(int keyCode) {
        if ((previousKeys & keyMask(keyCode)) != 0) keyState &= ~keyMask(keyCode);
        else keysToClear |= keyMask(keyCode);
    }

    // Maps a key code to its bit: codes -1..-7 to bits 1-7, digits to bits 8-17, '*' to bit 18 and '#' to bit 19.
    static int keyMask(int keyCode) {
        if (keyCode <= -1 && keyCode >= -7) return 1 << -keyCode;
        else if (keyCode >= 48 && keyCode <= 57) return 1 << (keyCode - 48 + 8);
        else if (keyCode == 42) return 1 << 18;
        else if (keyCode == 35) return 1 << 19;
        return 0;
    }

    // Returns the string with the given index from the string table, or an empty string.
    static String getString(int index) {
        if (index < stringCount) {
            int base = index << 1, start = (stringTable[base + 0] & 0xff) + ((stringTable[base + 1] & 0xff) << 8), end = (stringTable[base + 2] & 0xff) + ((stringTable[base + 3] & 0xff) << 8), ii;
            StringBuffer buf = new StringBuffer();
            for (ii = start; ii < end; ii++)
                buf.append((char) stringTable[340 + ii]);
            // The character data starts at byte 340, after the offset table.
            return buf.toString();
        }
        return "";
    }

    // Reads a resource of the given size into resourceBytes.
    static void loadResource(String path, int size) {
        // If opening or reading fails, resourceBytes stays a zero-filled array of the given size.
        resourceBytes = new byte[size];
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            Game.readFully(is, resourceBytes);
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
            ;
        }
    }

    // Reads a little-endian 16-bit value from resourceBytes.
    static short readShort(int index) {
        return (short) ((resourceBytes[index] & 255) + ((resourceBytes[index + 1] & 255) << 8));
    }

    /**
     * soundOff == 1 leaves sound off. The resource holds five clips, each preceded by a
     * two-byte little-endian length; for example, 0x10 0x02 means 528 bytes. Earlier clips are
     * read and skipped.
     */
    static void playSound(int i) {
        if (soundOff == 1) return;

        if (sound!=null) sound.stop();
        InputStream is = "".getClass().getResourceAsStream("/s");
        try {
            for (int k = 0; k < 5; k++) {
                byte[] mas=new byte [(is.read()&255)+((is.read()&255)<<8)];
                Game.readFully(is, mas);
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
     * Setting soundOff to 1 makes later playSound calls return at once.
     */
    static void stopSound() {
        soundOff = 1;
        if (sound != null) sound.stop();
    }

    public void hideNotify()
    {
        paused = true;
    }

    public void showNotify()
    {
        paused = false;
        if (clipRegions != null) invalidateAll();
        if (screenState == 16 || screenState == 10 || screenState == 4 || screenState == 14
        || screenState == 5 || screenState == 7 || screenState == 12) animFrame = -1;
        if (screenState == 6) setMenuState(3);
    }

    /**
     * b is the cube exponent, so b = 3 gives cubeValue 8. The 24 points are stored reversed, so
     * args[0] lands on pointBuf[24], and the negative side is set to move.
     */
    public static void loadPosition(byte b, boolean oriented, byte[] args){
        cubeValue = (byte)(1 << b);
        cubeFlag = oriented;
        for(int i = 0; i < 24; i++) pointBuf[i + 1] = args[23 - i];
        pointBuf[25] = args[26];
        pointBuf[0] = args[24];
        pointBuf[26] = -1;
        // startBoard keeps a copy of the position as loaded.
        System.arraycopy(pointBuf, 0, startBoard, 0, 27);
    }

    public static int evaluate(boolean play) {
        int p = 0, o = 0, value2 = 0, value3 = 0;
        int in = -1, out = -1;
        int u = 0, v = 0;
        for (int h = 24, k = 1, coef = 1; h >= 0; h--, k++, coef++) {
            if (pointBuf[h] > 0 && in == -1) in = h;
            if (pointBuf[k] < 0 && out == -1) out = k;
            if (pointBuf[h] < 0) {
                v -= pointBuf[h];
                if (h >= 18) p -= pointBuf[h] * coef / 2; else p -= pointBuf[h] * coef;
                if(in != -1) value2++;
            } else {
                if(value2 == 4) o +=10; else
                if(value2 == 5) o +=15; else
                if(value2 == 6) o +=30;
                value2 = 0;
            }
            if (pointBuf[k] > 0) {
                u += pointBuf[k];
                if (k <= 6) o += pointBuf[k] * coef / 2; else o += pointBuf[k] * coef;
                if(out != -1) value3++;
            } else{
                if(value3 == 4) p +=10; else
                if(value3 == 5) p +=15; else
                if(value3 == 6) p +=30;
                value3 = 0;
            }
        }

        if(pointBuf[25] != 0) for (int i = 1; i <= 6; i++) if (pointBuf[i] > 1) o += 2;
        if(pointBuf[0] != 0) for (int i = 24; i >= 18; i--) if (pointBuf[i] < -1) p += 2;

        if(play)
            o += 32 / (v + 1);
        else
            p += 16 / (u + 1);
        return 100*(p - o) / 360;
    }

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

    private static long tableValue(int i, int j){
      if(i <= 0)
        return 0x400000L;
      if(j <= 0)
        return 0L;
      else
        return matchEquityTable[i - 1][j - 1] << 12;
    }

    // Values are fixed point with 22 fractional bits (0x400000 == 1.0).
    private static long computeEstimate(){
        long a1 = outputValues[0], a2 = outputValues[1], inv_a1 = 0x400000L - a1, inv_a2 = outputValues[3];
        long amin = a1 > 0 ? (a2 << 22) / a1 : 0;
        long amax  = inv_a1 > 0 ? (inv_a2 << 22) / inv_a1 : 0;
        long vect[] = new long[4];
        if(cubeValue == 1 || cubeFlag) {
            fillEdges(vect, null, playerAway, opponentAway, cubeValue, amin, amax);
        } else {
                fillEdges(vect, null, opponentAway, playerAway, cubeValue, amax, amin);
                mirrorBounds(vect);
            }
        short k = cubeValue;
        if(cubeValue == 1 && (playerAway == 1 || opponentAway == 1)) k = 2;
        long a5 = outputValues[2], b1 = a2 > 0 ? (a5 << 22) / a2 : 0;
        long a6 = outputValues[4], c1 = inv_a2 > 0 ? (a6 << 22) / inv_a2 : 0;
        long div;
        if(opponentAway > 1) {
			div = pairValue(playerAway - k * 3, opponentAway) - pairValue(playerAway - k * 2, opponentAway);
		} else {
			div = singleValue(playerAway - k * 3) - singleValue(playerAway - k * 2);
		}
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
        return ((lineVal * 3271557L + interpVal * 922747L) >> 22);
    }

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

    private static long pairValue(int i, int j){
      return (tableValue(i, j) << 1) - 0x400000L;
    }

    private static long singleValue(int i){
        return (stepValue(i) << 1) - 0x400000L;
    }

    private static long blendStep(long alpha, int i, short k){
        return ((0x400000L - alpha) * singleValue(i - k) + alpha * singleValue(i - 2 * k)) >> 22;
    }

    private static long blendChain(long alpha, long beta, byte i, byte j, short k){
        return ((0x400000L - alpha) * pairValue(i - k, j) + alpha * (((0x400000L - beta) * pairValue(i - 2 * k, j) + beta * pairValue(i - 3 * k, j)) >> 22)) >> 22;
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
        return ((0x400000L - alpha) * singleValue(i - k) + alpha * (((0x400000L - beta) * singleValue(i - 2 * k) + beta * singleValue(i - 3 * k)) >> 22)) >> 22;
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

    private static long interpolate(long[] vect, long a) {
        return vect[1] + (vect[3] - vect[1]) * (a - vect[0]) / (vect[2] - vect[0]);
    }

    private static long inverseInterp(long[] vect, long v) {
        return vect[0] + (v - vect[1]) * (vect[2] - vect[0]) / (vect[3] - vect[1]);
    }

    private static void mirrorBounds(long[] table){
        long temp = table[0];
        table[0] = 0x400000L - table[2];
        table[2] = 0x400000L - temp;
        long da = -table[1];
        table[1] = -table[3];
        table[3] = da;
    }

    /**
     * Keeps only plays with the most moves: plays with fewer than playBuffer[0] are dropped, and
     * a longer play restarts the list. A play that moves other checkers while some of its own stay
     * on the bar is dropped.
     */
    private static void recordPlay(byte[] move, byte[] dice, byte[] board){
        byte d = board[26];
        byte v = move[0];
        if(v < playBuffer[0])
            return;
        byte c = (byte)(d == 1 ? 25 : 0);
        if(board[c] != 0){
            byte l = board[c];
            if(l < 0)
                l = (byte)-l;
            boolean flag = false;
            for(byte i = 0; i < move[0] && l != 0; i++) {
                if(move[1 + (i << 1)] == c)
                    l--;
                else
                    flag = true;
            }
            if(l != 0 && flag)
                return;
        }
        if(v > playBuffer[0]) {
            playCount = 0;
            playBuffer[0] = v;
        }
        if(v == 1 && dice[0] != dice[1]) {
            byte h = dice[0] < dice[1] ? dice[0] : dice[1];
            byte min = (byte)(move[1] - move[2]);
            if(min < 0)
                min = (byte)-min;
            if(min == h && playBuffer[1] != 0)
                return;
            if(min > h && playBuffer[1] == 0) {
                playCount = 0;
                playBuffer[1] = 1;
            }
        }
        if(playCount >= 0x200)
            return;
        System.arraycopy(move, 0, playBuffer, 2 + playCount * 9, 9);
        playCount++;
    }

    /**
     * Nine bytes cover the count and four from/to pairs, the same entry size recordPlay copies.
     */
    private static void clearMoves(byte[] arg) {
        for (int i = 8; i >= 0; i--)
            arg[i] = 0;
    }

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
                if (k < 0) return (short)((arg[idx + 1 + ((count - 1) << 1) + 0] << 8) | arg[idx + 1 + ((count - 1) << 1) + 1]);
                return (short)((arg[idx + 1 + (k << 1) + 0] << 8) | arg[idx + 1 + (k << 1) + 1]);
            }
        }
        return (short)0;
    }

    /**
     * The mover's sign is always taken from pointBuf[26], even when dest is given. A target of 0
     * means the checker leaves the board. Landing on a lone opposing checker sends that checker to
     * its side's bar.
     */
    private static void applyMoves(byte[] adt, int idx, byte[] dest) {
        byte[] g = dest == null ? pointBuf : dest;
        byte b = pointBuf[26];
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

    private static void copyPoints(byte[] source, byte[] target, boolean flag){
        byte[] b1 = source == null ? pointBuf : source;
        if(flag) {
            for(int i = 0; i <= 25; i++)
                 target[i] = (byte)-b1[25 - i];
            target[26] = (byte)-b1[26];
        } else {
            System.arraycopy(b1, 0, target, 0, 27);
        }
    }

    private static byte[] generateMoves(byte distance, byte limit, boolean allowBearOff) {
        byte sign = pointBuf[26];
        byte[] result = new byte[33];
        result[0] = 0;
        for (byte i = 0; i <= 25; i++) {
            if (limit != -1) {
                if (sign == 1 && i > limit) break;
                if (sign == -1 && i < limit) continue;
            }
            if (pointBuf[i] * sign > 0) {
                byte k = (byte)(i - distance * sign);
                if (k >= 1 && k <= 24) {
                    if (pointBuf[k] == 0 || pointBuf[k] == (byte)-sign
                    || pointBuf[k] * sign > 0)
                    appendMove(result, i, k);
                }
            }
        }
        if (!allowBearOff) return result;
        if (sign == 1) {
            if (pointBuf[distance] > 0) {
                appendMove(result, distance, (byte)0);
                return result;
            }
            for (byte i = 6; i >= 1; i--)
                if (pointBuf[i] > 0) {
                    if (distance >= i) appendMove(result, i, (byte)0);
                    return result;
                }
        } else {
            if (pointBuf[25 - distance] < 0) {
                appendMove(result, (byte)(25 - distance), (byte)0);
                return result;
            }
            for (byte i = 19; i <= 24; i++)
                if (pointBuf[i] < 0) {
                    if (distance >= (25 - i)) appendMove(result, i, (byte)0);
                    return result;
                }
        }
        return result;
    }

	/**
	 * Depth-first search over the dice from index cp, applying each candidate to pointBuf. pl counts
	 * own pieces outside points 1-6 (19-24 when upd is -1).
	 */
	private static void searchMoves (byte table[], byte[] buf, byte cp, byte pl) {
		byte upd = pointBuf[26];  
		if (buf.length == cp) {
			recordPlay(table, buf, startBoard);
		} else {
			byte dice = buf[cp];
			// pointBuf is shared static state, so it is saved here and copied back after the
			// children are explored.
			byte[] save = new byte[pointBuf.length];
			System.arraycopy(pointBuf,0,save,0,pointBuf.length);

			// high byte is the source point, low byte the target point
			short found = readMove(table, 0, -1);
			byte from = (byte)(found >> 8);
			byte pos = (byte)(found & 0xff);

			pointBuf[from] -= upd;
			if (pos != 0) {
				pointBuf[pos] = (pointBuf[pos]*upd==-1)? upd: (byte)(pointBuf[pos] + upd);
			}

			// Crossing into the home points lowers pl, and generateMoves gets true as its last
			// argument once pl is 0.
			if (from>6 && pos<=6  &&  upd == 1) {
				pl--;
			}
			else if (from<19  &&  pos>=19  &&  upd == -1) {
				pl--;
			}

			byte ms[] = generateMoves(dice, (buf[0] == buf[1])?from:(byte)-1, pl==0);

			int c2 = 1;
			for (int check = 0;  check < ms[0];  check++) {
				byte[] nt = new byte[9];
				System.arraycopy(table,0,nt,0,nt.length);
				appendMove(nt, ms[c2+0], ms[c2+1]);
				searchMoves(nt, buf, (byte)(cp+1), pl);
				refreshScreen();
				c2 += 2;
			}
			recordPlay(table, buf, startBoard);
			System.arraycopy(save,0,pointBuf,0,pointBuf.length);
		}
	}
	
	/**
	 * Adds plays that start with buf[1], while generatePlays starts with buf[0]. Equal dice are
	 * left to generatePlays.
	 */
	private static void addMoves (byte[] buf, byte pl) {
		byte upd = pointBuf[26];  
		if( buf[0]==buf[1])
		{
			return ;
		}
		byte pos1, pos2, pos3, from, pos;
  
		if(upd==1 && pointBuf[25]>0)  
		{
			pos1 = (byte)(25-buf[1]);
			if(pointBuf[pos1]>=-1)  
			{
				clearMoves(moveBuffer);
				appendMove(moveBuffer, (byte)25, pos1);
				recordPlay(moveBuffer, buf, pointBuf);
			}
			pos2 = (byte)(pos1 - buf[0]);
			if((pointBuf[pos1]==0 || pointBuf[pos1]==-1) && (pointBuf[pos2]>=-1))  
			{
				clearMoves(moveBuffer);
				appendMove(moveBuffer, (byte)25, pos1);
				appendMove(moveBuffer, pos1, pos2);
				recordPlay(moveBuffer, buf, pointBuf);
			}
		}
		if(upd==-1 && pointBuf[0]<0)  
		{
			pos1 = buf[1];
			if(pointBuf[pos1]<=1)  
			{
				clearMoves(moveBuffer);
				appendMove(moveBuffer, (byte)0, pos1);
				recordPlay(moveBuffer, buf, pointBuf);
			}
			pos2 = (byte)(buf[1]+buf[0]);
			if((pointBuf[pos1]==0 || pointBuf[pos1]==1) && (pointBuf[pos2]<=1))  
			{
				clearMoves(moveBuffer);
				appendMove(moveBuffer, (byte)0, pos1);
				appendMove(moveBuffer, pos1, pos2);
				recordPlay(moveBuffer, buf, pointBuf);
			}
		}
		byte pl1 = (byte)(buf[0]+buf[1]);
		for (from = 0;  from < 25;  from++) {
			if (pointBuf[from]*upd <= 0)  continue;
			pos = (byte)(from-upd*buf[1]);
			if ((pos <= 0 || pos >= 25) && pl == 0) {
				int flag = 1;
				if (pos < 0) {
					for (byte i = 6;  i > from;  i--) {
						if (pointBuf[i] > 0)  flag = 0;
					}
				}
				else if (pos > 25) {
					for (byte i = 19;  i < from;  i++) {
						if (pointBuf[i] < 0)  flag = 0;
					}
				}
				if (flag != 0) {
					clearMoves(moveBuffer);
					appendMove(moveBuffer, from, (byte)0);
					recordPlay(moveBuffer, buf, pointBuf);
				}
			}
			if (pos <= 0 || pos >= 25)  continue;
			if (pointBuf[pos]*upd >= -1) {
				clearMoves(moveBuffer);
				appendMove(moveBuffer, from, pos);
				recordPlay(moveBuffer, buf, pointBuf);
			}
			pos2 = (byte)(from-upd*pl1);
			if (pos2 > 25) {  pos2 = 25;  }
			else if (pos2 < 0) {  pos2 = 0;  }
			if ((pos2 <= 0 || pos2 >= 25) && pl != 0)  continue;
			if (pos2 > 0 && pos2 < 25 && pointBuf[pos2]*upd < -1)  continue;
			if (pointBuf[pos]*upd < -1)  continue;
			int flag = 1;
			if (pos2 == 0 || pos2 == 25) {
				pos3 = (byte)(from-upd*pl1);
				if (pos3 > 25) {
					for (byte i = 19;  i < pos;  i++) {
						if (pointBuf[i] < ((i==from)?-1:0))  flag = 0;
					}
				}
				if (pos3 < 0) {
					for (byte i = (byte)(pos+1);  i <= 6;  i++) {
						if (pointBuf[i] > ((i==from)?1:0))  flag = 0;
					}
				}
			}
			if (flag != 0) {
				clearMoves(moveBuffer);
				appendMove(moveBuffer, from, pos);
				appendMove(moveBuffer, pos, (pos2==25)?(byte)0:pos2);
				recordPlay(moveBuffer, buf, pointBuf);
			}
		}
		if (pl == 1) {
			for (from = 7;  from < 19;  from++) {
				if (pointBuf[from] != upd)  continue;
				pos = (byte)(from-upd*buf[1]);
				if (upd==1 && pos<=6  &&  pointBuf[pos]>=-1) {
					pos1 = (byte)(pointBuf[buf[0]]<=0 && pos!=buf[0]? -1: buf[0]);
					for (byte i = 6;  i >= 1  &&  pos1 == -1;  i--) {
						if ((pointBuf[i] > 0  ||  pos==i)  &&  buf[0] < i) {  return;  }
						if (pointBuf[i] > 0  ||  pos==i)  pos1 = i;
					}
					if (pos1 != -1) {
						clearMoves(moveBuffer);
						appendMove(moveBuffer, from, pos);
						appendMove(moveBuffer, pos1, (byte)0);
						recordPlay(moveBuffer, buf, pointBuf);
					}
				}
				else if (upd==-1 && pos>=19  &&  pointBuf[pos]<=1) {
					pos1 = (byte)((pointBuf[25-buf[0]]>=0 && 25-pos!=buf[0])
								   ? -1: (25-buf[0]));
					for (byte i = 19;  i <= 24  &&  pos1 == -1;  i++) {
						if ((pointBuf[i] < 0  ||  pos==i)  &&  25-buf[0] > i) {  return;  }
						if (pointBuf[i] < 0  ||  pos==i)  pos1 = i;
					}
					if (pos1 != -1) {
						clearMoves(moveBuffer);
						appendMove(moveBuffer, from, pos);
						appendMove(moveBuffer, pos1, (byte)0);
						recordPlay(moveBuffer, buf, pointBuf);
					}
				}
				else continue;
				return;
			}
		}
	}
	
	private static void generatePlays(byte[] v) {
		byte upd = pointBuf[26];  
		byte pl = 0;
		if (v[0] == v[1])  v = new byte[] {v[0], v[0], v[0], v[0]};
		for (byte i = 0;  i <= 25;  i++) {
			if (i > 6  &&  upd == 1  &&  pointBuf[i] > 0)  pl += pointBuf[i];
			else if (i < 19  &&  upd == -1  &&  pointBuf[i] < 0)  pl -= pointBuf[i];
		}
	
		byte[] ms = generateMoves(v[0], (byte)-1, pl==0);

		int c2 = 1;
		for (int check = 0;  check < ms[0];  check++) {
			byte[] nt = new byte[9];
			appendMove(nt, ms[c2+0], ms[c2+1]);
			searchMoves(nt, v, (byte)1, pl);
			refreshScreen();
			c2 += 2;
		}
		addMoves(v, pl);
	}	
	

	private static void setCodeParams (int c, int d) {
		escapeBits = c;
		extraBits = d;
		lastValue = 0;
	}

	// reads the next n bits of the packed resource data
	private static long readBits (int n)
	{
		long r;
		if( bitCount + n > 64 )
		{
			while( bitCount >= 8 )
			{
				bitBuffer <<= 8;
				bitBuffer |= (packedData[bytePos++] & 255);
				bitCount -= 8;
			}
		}
		r = ( bitBuffer << bitCount ) >>> ( 64 - n );
		bitCount += n;
		return r;
	}

	// delta-coded value: a 5-bit delta, or an escape followed by an absolute value
	private static int readValue()
	{
		int r = (int) ( readBits( 5 ) - 15 );
		if( r == 16 )
		{
			r = (int) ( readBits( escapeBits ) - ( 1 << ( escapeBits - 1 ) ) );
		}
		else
		{
			r += lastValue;
		}
		lastValue = r;
		if( extraBits != 0 )
		{
			r <<= extraBits;
			r |= (int) readBits( extraBits );
		}
		return r;
	}

	public static void loadTables()
	{
		try
		{
			InputStream is = "a".getClass().getResourceAsStream( "/e" );

			dataLength = is.read() << 8;
			dataLength += is.read();

			packedData = new byte[ dataLength + 16 ];

			int l = 0;
			while( l < dataLength )
			{
				l += is.read( packedData, l, dataLength - l );
			}	
			
			is.close();
			is = null;

		}
		catch(Exception e )
		{}
		inputWeights = new short[32000];
		loadProgress = 20;
		refreshScreen();
		int l;
		long r = 0;
		bitBuffer = 0;
		bitCount = 64;
		bytePos = 0;
		for( l = 0; l < 100; ++l )
		{
			squashTable[ l ] = readBits( 33 );
		}
		squashLimit = squashTable[99] * 10;
		// Values carry 22 fraction bits, with 1 << 22 standing for 1.0. defaultProb is 1/(1 +
		// squashLimit) on that scale and is used when a sum at or below 0 is past the table.
		defaultProb = ( 1L << 44 ) / ( squashLimit + ( 1 << 22 ) );
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 24; ++c )
		{
			for( int d = 0; d < 5; ++d )
			{
				offsetPatterns[c][d] = (byte) ( r + readBits( l ) );
			}
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 21; ++c )
		{
			for( int d = 0; d < 4; ++d )
			{
				groupPatterns[c][d] = (byte) ( r + readBits( l ) );
			}
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 39; ++c )
		{
			for( int d = 0; d < 3; ++d )
			{
				patternGaps[c][d] = (byte) ( r + readBits( l ) );
			}
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 39; ++c )
		{
			patternCounts[c] = (byte) ( r + readBits( l ) );
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 39; ++c )
		{
			patternTypes[c] = (byte) ( r + readBits( l ) );
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 39; ++c )
		{
			patternStarts[c] = (byte) ( r + readBits( l ) );
		}
		int e = (int) readBits( 5 );
		int v = (int) readBits( 5 );
		matchEquityTable = new int[e][v];
		for( int c = 0; c < e; ++c )
		{
			for( int d = 0; d < v; ++d )
			{
				matchEquityTable[c][d] = (int) ( readBits( 10 ) & 0x3FF );
			}
		}
		inputCount = (short) readBits( 16 );
		hiddenCount = (short) readBits( 16 );
		outputCount = (short) readBits( 16 );
		firstHeaderValue = (int) readBits( 24 );
		secondHeaderValue = (int) readBits( 24 );
		setCodeParams( (int) readBits( 4 ), (int) readBits( 4 ) );
		long loopCount = inputCount * hiddenCount + hiddenCount * outputCount + outputCount + hiddenCount;
		hiddenBiases = new short[hiddenCount];
		for( int c = 0; c < hiddenCount; ++c )
		{
			hiddenBiases[c] = (short) readValue();
		}
		outputBiases = new short[outputCount];
		for( int c = 0; c < outputCount; ++c )
		{
			outputBiases[c] = (short) readValue();
		}
		int c = (int) readBits( 4 );
		int d = (int) readBits( 4 );
		setCodeParams( c, d );
		loadProgress = 30;
		refreshScreen();
		// Kept so buildProbabilities can shift these weights by 22 - inputWeightBits onto the 22-bit
		// scale.
		inputWeightBits = d;
		for( c = inputCount - 1; c >= 0; --c )
		{
			int inc = c * hiddenCount;
			for( d = hiddenCount - 1; d >= 0; --d )
			{
				inputWeights[ inc + d ] = (short) readValue();
			}
		}
		loadProgress = 40;
		refreshScreen();

		setCodeParams( (int) readBits( 4 ), (int) readBits( 4 ) );
		outputWeights = new short[hiddenCount * outputCount];
		for( c = hiddenCount - 1; c >= 0; --c )
		{
			for( d = outputCount - 1; d >= 0; --d )
			{
				outputWeights[c * outputCount + d ] = (short) readValue();
			}
		}
		hiddenValues = new long[hiddenCount];
		outputValues = new long[outputCount];
		c = 0;
		short e2 = 4096;
		while( c < e2 )
		{
			d = 0;
			byte a = 0;
			while( a <= 5 )
			{
				byte b = 0;
				while( b <= a )
				{
					if( ( c & ( 1 << ( a + b + 1 ) ) ) == 0 )
					{
						if( ( c & ( 1 << a ) ) == 0
							|| ( c & ( 1 << b ) ) == 0 )
						{
							d += 1 + ( a != b ? 1 : 0 );
						}
					}
					++b;
				}
				++a;
			}
			bitCounts[ c ] = (byte) d;
			++c;
		}
		bitCounts[ e2 + 0 ] = 0;
		e2 = 1;
		while( e2 < 4096 )
		{
			d = 0;
			byte a = 0;
			int b;
			// position of the lowest set bit
			for( b = 0; ( e2 & ( 1 << b ) ) == 0; ++b );
			a = 0;
			while( a <= 5 )
			{
				c = 0;
				while( c <= a )
				{
					if( c + a + 1 > b && ( e2 & ( 1 << ( a + c + 1 ) ) ) == 0 )
					{
						if( ( e2 & ( 1 << a ) ) == 0
							|| ( e2 & ( 1 << c ) ) == 0 )
						{
							d += 1 + ( a != c ? 1 : 0 );
						}
					}
					++c;
				}
				++a;
			}
			bitCounts[ 4096 + e2 ] = (byte) d;
			e2 = (short) ( e2 + 1 );
		}
		packedData = null;
	}
	private static void buildProbabilities(byte buf[])
	{
		for ( int i = 1; i < 26; )
		{
			positiveCounts[i - 1] = buf[i] > 0 ? buf[i] : 0;
			negativeCounts[i - 1] = (byte) ( buf[25 - i] < 0 ? -buf[25 - i] : 0 );
			++i;
		}
		negativeCounts[24] = (byte) -buf[0];
		for ( int i = 0; i < 2; ++i )
		{
			byte[] src = i == 0 ? positiveCounts : negativeCounts;
			int dsti = i * 25 * 4;
			for ( int j = 0; j < 24; ++j )
			{
				byte b = src[j];
				featureValues[dsti++] = ( b == 1 ) ? 4194304 : 0;
				featureValues[dsti++] = ( b == 2 ) ? 4194304 : 0;
				featureValues[dsti++] = ( b >= 3 ) ? 4194304 : 0;
				featureValues[dsti++] = ( b > 3 ) ? (long) ( (int) ( b - 3 ) << 22 ) >> 1 : 0;
			}
			featureValues[dsti++] = ( src[ 24 ] >= 1 ) ? 4194304 : 0;
			featureValues[dsti++] = ( src[ 24 ] >= 2 ) ? 4194304 : 0;
			featureValues[dsti++] = ( src[ 24 ] >= 3 ) ? 4194304 : 0;
			featureValues[dsti++] = ( src[ 24 ] > 3 ) ? (long) ( (int) ( src[ 24 ] - 3 ) << 22 ) >> 1 : 0;
		}
		computeFeatures( negativeCounts, positiveCounts, 200 );
		computeFeatures( positiveCounts, negativeCounts, 225 );
		for ( int i = hiddenCount - 1; i >= 0; --i )
		{
			hiddenValues[i] = hiddenBiases[i] << 16;
		}
		for ( int i = inputCount - 1; i >= 0; --i )
		{
			long l = featureValues[i];
			if ( l != 0 )
			{
				if ( l == 4194304 )
				{
					int x = i * hiddenCount + hiddenCount - 1;
					for ( int j = hiddenCount - 1; j >= 0; --j )
					{
						hiddenValues[j] += inputWeights[x--] << ( 22 - inputWeightBits );
					}
				}
				else
				{
					int x = i * hiddenCount + hiddenCount - 1;
					for ( int j = hiddenCount - 1; j >= 0; --j )
					{
						hiddenValues[j] += ( ( inputWeights[x--] << ( 22 - inputWeightBits ) ) * l ) >> 22;
					}
				}
			}
		}
		// squash each hidden sum through the lookup table
		for (  int j = hiddenCount - 1; j >= 0; --j )
		{
			long h = hiddenValues[j] < 0 ? -hiddenValues[j] : hiddenValues[j];
			int x;
			if ( ( h >> 22 ) < 100 )
			{
				x = (int) ( h >> 22 );
				h = ( squashTable[x] * ( ( 1 << 22 ) * ( 10 - x ) + h ) ) >> 22;
				hiddenValues[j] = ( hiddenValues[j] > 0 ? ( h << 22 ) : ( 1L << 44 ) ) / ( h + ( 1 << 22 ) );
			}
			else
			{
				hiddenValues[j] = hiddenValues[j] > 0 ? ( 1 << 22 ) - defaultProb : defaultProb;
			}
		}
		for ( int i = outputCount - 1; i >= 0; --i )
		{
			long w = ( outputBiases[i] << 16 );
			for ( int j = hiddenCount - 1; j >= 0; --j )
			{
				w += ( hiddenValues[j] * ( (int) ( outputWeights[i + j * outputCount] << 16 ) ) ) >> 22;
			}
			long h = 10 * ( w < 0 ? -w : w );
			int x;
			if ( ( h >> 22 ) < 100 )
			{
				x = (int) ( h >> 22);
				h = ( squashTable[x] * ( ( 1 << 22 ) * ( 10 - x ) + h ) ) >> 22;
				outputValues[i] = ( w > 0 ? ( h << 22 ) : ( 1L << 44 ) ) / ( h + ( 1 << 22 ) );
			}
			else
			{
				outputValues[i] = w > 0 ? ( 1 << 22 ) - defaultProb : defaultProb;
			}
		}
	}

	private static boolean isEndGameMode()  {
		int j = 25;  while (j > 0  &&  pointBuf[j] <= 0) { j--; }
		for (int i = 0; i < j; i++) {
			if (pointBuf[i] < 0)  return false;
		}
		return true;
	}

    // fills playBuffer with the plays of the dice on pointBuf and keeps the five entries with the
    // highest keys in bestPlays
    public static void search(byte[] dice) {
        playCount = 0;
        for (int i = playBuffer.length - 1; i >= 0; i--) {
            playBuffer[i] = 0;
        }
        generatePlays(dice);

        for (int i = 0; i < 5; i++) {
            bestKeys[i] = 0L;
            bestSlots[i] = -1;
            clearMoves(bestPlays[i]);
        }

        long topKey = 0L;

        if (playCount > 0) {
            if (isEndGameMode()) {
                int skipBase = -1;
                int skipWins = 0;
                int gIdx = 0;
                int gOff = 2; // first entry starts after the two leading bytes
                while (gIdx < playCount) {
                    // count the steps of this entry that end on point 0
                    int cells = 0;
                    for (int i = 0; i < playBuffer[gOff]; i++) {
                        int t = playBuffer[gOff + 1 + (i << 1) + 1];
                        if (t == 0) {
                            cells++;
                        }
                    }
                    if (cells > skipWins) {
                        skipWins = cells;
                        skipBase = gOff;
                    }
                    gIdx++;
                    gOff += 9;
                }
                if (skipBase >= 0) {
                    for (int c = 0; c < 5; c++) {
                        System.arraycopy(playBuffer, skipBase, bestPlays[c], 0, 9);
                    }
                    return;
                }
            }

            cubeFlag = !cubeFlag;

            int k = 0;
            int lineOff = 2;
            while (k < playCount) {
                if (k == 5) {
                    topKey = System.currentTimeMillis();
                }
                // after the first five entries, stop once 8 seconds have passed
                if (k > 5 && (System.currentTimeMillis() - topKey) >= 8000L) {
                    break;
                }
                copyPoints(null, workBoard, false);
                applyMoves(playBuffer, lineOff, workBoard);
                copyPoints(workBoard, flippedBoard, true);
                buildProbabilities(flippedBoard);
                outputValues[0] = 4194304L - outputValues[0];
                long temp = outputValues[1];
                outputValues[1] = outputValues[3];
                outputValues[3] = temp;
                temp = outputValues[2];
                outputValues[2] = outputValues[4];
                outputValues[4] = temp;
                long moveKey = computeEstimate();

                // insert the entry's offset into the slots, ordered by descending key
                for (int s = 0; s < 5; s++) {
                    // An equal key is not skipped, so a later entry with the same key goes ahead
                    // of an earlier one; a key below all five filled slots is dropped. bestSlots
                    // holds the entry's byte offset in playBuffer, not its index.
                    if (bestSlots[s] >= 0 && moveKey < bestKeys[s]) {
                        continue;
                    }
                    for (int t = 4; t > s; t--) {
                        bestSlots[t] = bestSlots[t - 1];
                        bestKeys[t] = bestKeys[t - 1];
                    }
                    bestSlots[s] = lineOff;
                    bestKeys[s] = moveKey;
                    break;
                }
                refreshScreen();
                k++;
                lineOff += 9;
            }
        }
        // Copying stops at the first empty slot; records past it keep the state set by
        // clearMoves, so with no entries all five stay reset.
        for (int i = 0; i < 5; i++) {
            if (bestSlots[i] >= 0) {
                System.arraycopy(playBuffer, bestSlots[i], bestPlays[i], 0, 9);
            } else {
                break;
            }
        }
    }

    // looks up bitCounts for the points above base that hold more than one checker;
    // flag selects the upper half of the table
    private static byte lookupPattern(byte[] board, int base, boolean flag) {
        short lo = 0;
        for (byte p = 0; p < 12 && p < base; p++) {
            if (board[24 - base + p] > 1) {
                lo |= 1 << p;
            }
        }
        if (flag) {
            lo += 1 << 12;
        }
        return bitCounts[lo];
    }

    // writes the features of board, measured against other, to featureValues from base on
    private static void computeFeatures(byte[] board, byte[] other, int base) {
        // Starting from 15, offCount ends as the number of checkers not on points 0 to 24.
        // Features 0 to 2 fill three bands of five: offCount = 12 gives 1.0, 1.0 and 2/5.
        int offCount = 15;
        for (byte p = 0; p < 25; p++) {
            offCount -= board[p];
        }
        if (offCount > 10) {
            featureValues[base + 0] = 4194304L;
            featureValues[base + 1] = 4194304L;
            featureValues[base + 2] = (4194304L * (offCount - 10)) / 5;
        } else if (offCount > 5) {
            featureValues[base + 0] = 4194304L;
            featureValues[base + 1] = (4194304L * (offCount - 5)) / 5;
            featureValues[base + 2] = 0;
        } else {
            featureValues[base + 0] = (4194304L * offCount) / 5;
            featureValues[base + 1] = 0;
            featureValues[base + 2] = 0;
        }
        int q = 24;
        while (q >= 0 && other[q] <= 0) {
            q--;
        }
        int lowestRaw = 23 - q; // mirrored position of the highest occupied point of other
        int overflowSum = 0;
        for (int i = lowestRaw + 1; i < 25; i++) {
            if (board[i] > 0) {
                overflowSum += (i + 1 - lowestRaw) * board[i];
            }
        }
        featureValues[base + 3] = (4194304L * overflowSum) / 167;

        int sumJ = 0;
        for (int i = 0; i < lowestRaw; i++) {
            if (board[i] > 0) {
                sumJ += (i + 1) * board[i];
            }
        }
        featureValues[base + 23] = (4194304L * sumJ) / 100;
        int lowestPeak = 0;
        int sum = 0;
        sum += board[24] * 24;
        lowestPeak += board[24];

        int pos;
        for (pos = 23; pos >= 12 && pos > lowestRaw; pos--) {
            if (board[pos] > 0 && board[pos] != 2) {
                int extra = (board[pos] > 2) ? board[pos] - 2 : 1;
                lowestPeak += extra;
                sum += extra * pos;
            }
        }
        // continues from where the previous scan stopped
        for (; pos >= 6; pos--) {
            if (board[pos] > 0) {
                lowestPeak += board[pos];
                sum += board[pos] * pos;
            }
        }
        for (int i = 5; i >= 0; i--) {
            if (board[i] > 2) {
                sum += i * (board[i] - 2);
                lowestPeak += board[i] - 2;
            } else if (board[i] < 2) {
                int dash = 2 - board[i];
                if (lowestPeak >= dash) {
                    sum -= i * dash;
                    lowestPeak -= dash;
                }
            }
        }
        if (sum < 0) {
            sum = 0;
        }
        featureValues[base + 19] = (4194304L * sum) / 100;

        int lowestFilled = 24;
        while (lowestFilled >= 0 && board[lowestFilled] <= 0) {
            lowestFilled--;
        }
        featureValues[base + 4] = (4194304L * lowestFilled) / 24;
        int lowestOver = (lowestFilled == 24) ? 23 : lowestFilled;
        while (lowestOver >= 0 && board[lowestOver] < 2) {
            lowestOver--;
        }
        featureValues[base + 5] = (4194304L * lowestOver) / 24;
        int bestTail = 0;
        for (int i = 18; i <= lowestOver; i++) {
            if (board[i] >= 2) {
                bestTail = 24-i;
                break;
            }
        }
        if (bestTail == 0) {
            for (int i = 17; i >= 12; i--) {
                if (board[i] >= 2) {
                    bestTail = 24-i;
                    break;
                }
            }
        }
        featureValues[base + 6] = bestTail == 0 ? 4194304L * 2 : (4194304L * bestTail) / 6;
        int groupLen = 0;
        for (int i = 0; i < 6; i++) {
            if (board[i] > 0) {
                groupLen++;
            }
        }

        for (int i = 0; i < 39; i++) {
            patternMasks[i] = 0;
        }
        for (int b = groupLen > 2 ? 23 : 21; b >= 0; b--) {
            if (other[b] != 1) {
                continue;
            }
            int shift = 24 - b;
            for (int bit = shift; bit < 25; bit++) {
                if (board[bit] <= 0 || (bit < 6 && board[bit] == 2)) {
                    continue;
                }
                for (int e = 0; e < 5; e++) {
                    boolean valid = true;
                    if (offsetPatterns[bit - shift][e] == (byte) -1) {
                        break;
                    }
                    byte sub = (offsetPatterns[bit - shift][e]);
                    if (patternCounts[sub] > 0) {
                        if (patternTypes[sub] > 1) {
                            for (int t = 0; t < 3; t++) {
                                if (patternGaps[sub][t] <= 0) {
                                    break;
                                }
                                if (other[b - patternGaps[sub][t]] > 1) {
                                    valid = false;
                                }
                            }
                        }
                    } else {
                        if (other[b - patternGaps[sub][0]] > 1 && other[b - patternGaps[sub][1]] > 1) {
                            valid = false;
                        }
                    }
                    if (valid) {
                        patternMasks[offsetPatterns[bit - shift][e]] |= (1 << bit);
                    }
                }
            }
        }
        for (int i = 0; i < 21; i++) {
            groupSpan[i] = 0;
            groupHits[i] = 0;
        }
        if (board[24] == 0) {
            for (int g = 0; g < 21; g++) {
                int lastStep = -1;
                for (int j = 0; j < 4; j++) {
                    byte sub = groupPatterns[g][j];
                    if (sub < 0) {
                        break;
                    }
                    byte subB = sub;
                    if (patternMasks[sub] == 0) {
                        continue;
                    }
                    if (patternTypes[subB] == 1) {
                        for (int t = 23; t > 0; t--) {
                            if ((patternMasks[sub] & (1 << t)) > 0) {
                                if (lastStep != t || board[t] >= 2) {
                                    groupHits[g]++;
                                }
                                lastStep = t;
                                if (t - patternStarts[subB] + 1 > groupSpan[g]) {
                                    groupSpan[g] = t - patternStarts[subB] + 1;
                                }
                                if (groupPatterns[g][3] >= 0 && ((patternMasks[sub] & (~(1 << t)))) > 0) {
                                    groupHits[g]++;
                                }
                                break;
                            }
                        }
                    } else {
                        if (groupHits[g] == 0) groupHits[g] = 1;
                        int t = 23;
                        while (t >= 0 && (patternMasks[sub] & (1 << t)) <= 0) {
                            t--;
                        }
                        if (t - patternStarts[subB] + 1 > groupSpan[g]) {
                            groupSpan[g] = t - patternStarts[subB] + 1;
                        }
                        for (int ti = 0; ti < 3; ti++) {
                            if (patternGaps[subB][ti] <= 0) {
                                break;
                            }
                            if (other[(23 - t) + patternGaps[subB][ti]] == 1)
                            {
                                groupHits[g]++;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (board[24] == 1) {
            for (int g = 0; g < 21; g++) {
                boolean foundFrom24 = false;
                for (int j = 0; j < 4; j++) {
                    byte sub = groupPatterns[g][j];
                    if (sub < 0) {
                        break;
                    }
                    byte subB = sub;
                    if (patternMasks[sub] == 0) {
                        continue;
                    }
                    if (patternTypes[subB] == 1) {
                        for (int t = 24; t > 0; t--) {
                            if ((patternMasks[sub] & (1 << t)) > 0) {
                                if (foundFrom24 && t != 24) {
                                    break;
                                }
                                if (t != 24) {
                                    if (other[patternStarts[groupPatterns[g][1 - j]] - 1] > 1) {
                                        break;
                                    }
                                    foundFrom24 = true;
                                }
                                groupHits[g]++;
                                if (t - patternStarts[subB] + 1 > groupSpan[g]) {
                                    groupSpan[g] = t - patternStarts[subB] + 1;
                                }
                            }
                        }
                    } else {
                        // only patterns that fit at point 24 count here
                        if ((patternMasks[sub] & (1 << 24)) != 0) {
                            if (groupHits[g] == 0) {
                                groupHits[g] = 1;
                            }
                            if (25 - patternStarts[subB] > groupSpan[g]) {
                                groupSpan[g] = 25 - patternStarts[subB];
                            }
                            for (int ti = 0; ti < 3; ti++) {
                                if (patternGaps[subB][ti] <= 0) {
                                    break;
                                }
                                if (other[patternGaps[subB][ti] + 1] == 1)
                                {
                                    groupHits[g]++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (int g = 0; g < 21; g++) {
                for (int t = 0; t < 2; t++) {
                    byte sub = groupPatterns[g][t];
                    if ((patternMasks[sub] & (1 << 24)) != 0) {
                        byte subB = sub;
                        if (patternTypes[subB] == 1)
                        {
                            groupHits[g]++;
                            if (25 - patternStarts[subB] > groupSpan[g]) {
                                groupSpan[g] = 25 - patternStarts[subB];
                            }
                        }
                    }
                }
            }
        }
        int spanTotal = 0;
        int patternsFound = 0;
        int patternsSets = 0;
        for (int i = 0; i < 21; i++) {
            int scale = groupPatterns[i][3] > 0 ? 1 : 2;
            int a = groupHits[i];
            spanTotal += groupSpan[i] * scale;
            if (a > 0) {
                patternsFound += scale;
                if (a > 1) {
                    patternsSets += scale;
                }
            }
        }

        featureValues[base + 7] = (spanTotal * 4194304L) / 432;
        featureValues[base + 8] = ((long) patternsFound * 4194304L) / 36;
        featureValues[base + 9] = ((long) patternsSets * 4194304L) / (36);

        featureValues[base + 10] =  ((long) lookupPattern(board, 23 - lowestRaw, false) * 4194304L) / (36);
        featureValues[base + 24] = ((long) lookupPattern(board, 23 - lowestRaw, true) * 4194304L) / (36);
        byte minBlock = (byte) 36;
        int bCnt;
        int idx = 15;
        for (; idx < 24 - lowestRaw; idx++) {
            if ((bCnt = lookupPattern(board, idx, false)) < minBlock) {
                minBlock = (byte) bCnt;
            }
        }
        featureValues[base + 11] = (4194304L * (36 - minBlock)) / (36);
        featureValues[base + 12] = (featureValues[base + 11] * featureValues[base + 11]) >> 22;
        if (lowestRaw < 0) {
            idx = 15;
            minBlock = (byte) 36;
        }
        // else continue scan between idx=24-lowestRaw and 24
        for (; idx < 24; idx++) {
            if ((bCnt = lookupPattern(board, idx, false)) < minBlock) {
                minBlock = (byte) bCnt;
            }
        }
        featureValues[base + 13] = (4194304L * (36 - minBlock)) / (36);
        featureValues[base + 14] = (featureValues[base + 13] * featureValues[base + 13]) >> 22;
        int pWeight = 0;
        for (int p = 6; p < 25; p++) {
            if (board[p] > 0) {
                pWeight += (p - 5) * board[p] * lookupPattern(other, p, false);
            }
        }
        featureValues[base + 15] = (4194304L * pWeight) / (36 * 100);
        int totalCount24 = 0;
        int wSum24 = 0;
        for (int p = 0; p < 25; p++) {
            byte v = board[p];
            if (v > 0) {
                totalCount24 += v;
                wSum24 += p * v;
            }
        }
        if (totalCount24 > 0) wSum24 = (wSum24 + totalCount24 - 1) / totalCount24;
        totalCount24 = 0;
        int dLim = 0;
        int avgcheckerPos = wSum24;
        for (int i = avgcheckerPos + 1; i < 25; i++) {
            byte v = board[i];
            if (v > 0) {
                totalCount24 += v;
                dLim += v * (i - avgcheckerPos) * (i - avgcheckerPos);
            }
        }
        if (totalCount24 > 0) {
            dLim = (dLim + totalCount24 - 1) / totalCount24;
        }
        featureValues[base + 16] = (4194304L * dLim) / (20*20);
        if (board[24] > 0) {
            int blockSum = 0;
            boolean canDrop = board[24] > 1;
            for (int i = 0; i < 6; i++) {
                if (other[i] > 1) {
                    blockSum += 4 * (i+1);
                    for (int j = i+1; j < 6; j++) {
                        if (other[j] > 1) {
                            blockSum += 2 * (i + j + 2);
                        } else if (canDrop) {
                            blockSum += 2 * (i+1);
                        }
                    }
                } else if (canDrop) {
                    for (int j = i+1; j < 6; j++) {
                        if (other[j] > 1) {
                            blockSum += 2 * (j + 1);
                        }
                    }
                }
            }
            featureValues[base + 17] = (4194304L * blockSum) / (3 * 2 * 49);
        } else {
            featureValues[base + 17] = 0;
        }
        int blockedCount = 0;
        for (int i = 0; i < 6; i++) {
            blockedCount += other[i] > 1 ? 1 : 0;
        }
        // blockedCount counts points 0 to 5 where other holds two or more; the value is 1.0 at
        // six, 11/36 at one and 0 at none.
        featureValues[base + 18] = (4194304L * (36 - (blockedCount - 6) * (blockedCount - 6))) / 36;
        int topPoint = -1;
        int weightSum = 0;
        int countSum = 0;
        // Distances are measured from topPoint, the highest point from 23 down to 1 holding two
        // or more, which stays fixed. Each lower such point adds 11 times board[topPoint] at
        // distance up to 6, 13 - distance times it at 7 to 11, and nothing beyond. Feature 20 is
        // 1.0 minus their share of the maximum, and 0 with fewer than two such points.
        for (int i = 23; i > 0; i--) {
            if (board[i] >= 2) {
                if (topPoint == -1) {
                    topPoint = i;
                    continue;
                } else {
                    int distance = topPoint - i;
                    int weight = 0;
                    if (distance <= 6) {
                        weight = 11;
                    } else if (distance <= 11) {
                        weight = (13 - distance);
                    }
                    weightSum += weight * board[topPoint];
                    countSum += board[topPoint];
                }
            }
        }
        featureValues[base + 20] = countSum > 0 ? (4194304L - (4194304L * weightSum) / (countSum * 11)) : 0;

        int overCount18 = 0;
        for (int i = 18; i < 24; i++) {
            if (board[i] > 1) {
                overCount18++;
            }
        }
        featureValues[base + 21] = 0;
        featureValues[base + 22] = 0;
        if (overCount18 >= 1) {
            int tops = 0;
            for (int i = 18; i < 25; i++) {
                tops += board[i];
            }
            if (overCount18 > 1) {
                featureValues[base + 21] = (4194304L * (tops - 3)) >> 2;
            } else if (overCount18 == 1) featureValues[base + 22] = (4194304L * (tops)) >> 3;
            return;
        }
    }
}
