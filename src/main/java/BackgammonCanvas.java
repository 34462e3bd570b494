/*
 * Runs a backgammon game on a 176×204 canvas. The constructor starts a worker thread that loads
 * resources and then loops over transformRecord and throttleFrame. throttleFrame repaints about
 * every 40 ms, and paint, on the UI thread, turns raw key bits into per-frame presses and calls
 * updateScreen. updateScreen dispatches on screenState for menus, transitions and results; during
 * play, runTurn steps a subState machine covering bouncing dice, human move selection with
 * previewed checkers and undo/redo, and computer moves read from PatternEvaluator records and replayed as
 * animations. Almost all state is static and shared by both threads, with moveRequested as the
 * handshake: runTurn sets it with a deadline, the worker rewrites the engine record and clears it,
 * and only then does runTurn read getBoardRecord. The board is the 28-byte points array, and
 * settings, records and up to three unfinished games persist in one 250-byte RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BackgammonCanvas extends Canvas implements Runnable
{
  private static BackgammonCanvas instance = null;
  /**
   * x,y offsets for the three zoom frames of boardSprites used by the board transitions, indexed
   * by the same slot number; row 3 is only used by drawBackdrop to place a second copy of
   * boardSprites[0].
   */
  static final int[][] slotOffsets = { { 87, 14 }, { 81, -9 }, { 29, -5 }, { -2, 14 } };
  /**
   * One line colour per star band in drawStars; band i uses palette[i], so at most eight bands can
   * be drawn.
   */
  public static int[] palette = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
  /**
   * Filled by initStars as 8 bands × 20 rows × 2 values (left inset, right inset) and read back in
   * the same order by drawStars.
   */
  public static int[] starPositions = new int[320];
  public static boolean quit;
  public static boolean paused;
  public static Image splashImage;
  public static int loadProgress;
  public static Graphics graphics;
  public static Image backBuffer;
  /**
   * Top-level screen chosen in updateScreen's switch; 6 is live play, where subState selects the
   * step of the turn and resumeState remembers the subState to return to after a question box.
   */
  public static int screenState;
  public static int subState;
  public static int resumeState;
  /**
   * Incremented at the start of every updateScreen, so code that sets it to -1 sees 0 on the next
   * frame; many screens draw their static content only when it is 0 and rely on the back buffer
   * keeping it afterwards.
   */
  public static int frameCounter;
  public static long deadline;
  public static long messageTimer;
  public static int messageScrollPhase;
  public static int messageSplit;
  /**
   * Key state as bit masks from keyToBit: keysDown holds keys currently held, prevKeys the
   * previous frame's keysDown, keysPressed only the bits that became down this frame, and
   * keysReleased releases deferred until a press has been seen for one frame.
   */
  public static int prevKeys;
  public static int keysPressed;
  public static int keysDown;
  public static int keysReleased;
  /**
   * String table bytes copied out of the /l2 resource, 16-bit little-endian offsets followed by
   * text; stringCount bounds the indexes getString accepts.
   */
  public static byte[] stringData;
  public static int stringCount;
  public static SpriteSheet menuBackground;
  public static SpriteSheet textDrawer;
  public static SpriteSheet[] boardSprites;
  public static SpriteSheet boardImage;
  public static SpriteSheet boardBackground;
  public static SpriteSheet topNameBar;
  public static SpriteSheet bottomNameBar;
  public static SpriteSheet topTrayBar;
  public static SpriteSheet bottomTrayBar;
  public static SpriteSheet checkerSprite;
  public static SpriteSheet stackSprite;
  public static SpriteSheet highlightSprite;
  public static SpriteSheet cursorSprite;
  public static SpriteSheet winSprite;
  public static SpriteSheet loseSprite;
  public static SpriteSheet[] iconSprites;
  public static SpriteSheet medalSprite;
  public static SpriteSheet diceSprite;
  public static SpriteState menuCursor;
  public static SpriteState rollCursor;
  public static SpriteState die1;
  public static SpriteState die2;
  public static SpriteState[] promptSprites;
  /**
   * Up to ten dirty rectangles stored as x, y, w, h that drawClipped repaints the background
   * through; rectCount says how many are valid, and resetClip replaces them with one rectangle
   * covering the whole screen.
   */
  public static int[] drawRects;
  public static int rectCount;
  /**
   * Bits telling drawStatusBars which status pieces to repaint this frame: 1 top message line, 2 bottom
   * dice bar, 4 top name label, 8 top borne-off tray, 0x10 bottom name label, 0x20 bottom tray.
   * drawStatusBars clears them all, and drawMenu treats 63 as a request to redraw every row.
   */
  public static int redrawFlags;
  /**
   * Range of menu rows drawMenu draws this frame; activateMenuItem narrows it to the single row
   * whose value changed.
   */
  public static int listStart;
  public static int listEnd;
  /**
   * String indexes of the rows of the current menu, which also serve as item codes in
   * activateMenuItem; menuTextIds holds the value string appended to the row at the same index
   * when menuTextCount is non-zero.
   */
  public static int[] menuIds;
  public static int menuCount;
  public static int menuKind;
  public static int menuSelection;
  public static int[] menuTextIds;
  public static int menuTextCount;
  public static boolean inGameMenu;
  public static boolean newGame;
  public static boolean hasContinue;
  public static String pendingText;
  public static boolean confirmed;
  public static int messageMode;
  public static int messageAction;
  public static boolean doubleAccepted;
  public static int messageTitleId;
  public static String savedText;
  public static int savedMessageMode;
  public static int savedTitleId;
  public static int savedAction;
  public static byte[] rawResource;
  public static RecordStore recordStore;
  public static int savedSlots;
  /**
   * Per-index draw state for 0–27: bits 1 and 2 mark the stack and its background dirty, 4 a legal
   * target, 8 the cursor, and 0x10 a lifted stack (selected source or previewed destination).
   */
  public static byte[] pointFlags;
  /**
   * Checker counts: 0–23 are board points, positive for side 1 and negative for side -1; 25 + side
   * is that side's bar (26 for side 1, 24 for side -1) and 26 + side its borne-off tray (27 and
   * 25).
   */
  public static byte[] points;
  /**
   * For each legal target found by showMoves, the dice reaching it consumes: with doubles the low
   * three bits hold the number of dice, otherwise 8 means die 1, 0x10 die 2 and 0x18 both.
   */
  public static byte[] pointMoves;
  /**
   * Opening layout copied into points by resetRound, 15 checkers per side; tutorialPoints1 and
   * tutorialPoints2 are the preset positions of tutorial stages 1 and 2.
   */
  public static byte[] startPoints;
  /**
   * Fixed record returned by getBoardRecord in game type 4: a move count, here 2, followed by that
   * many from/to pairs.
   */
  public static byte[] tutorialMoves;
  public static byte[] tutorialPoints1;
  public static byte[] tutorialPoints2;
  /**
   * Vertical position and per-frame step of the roll cursor that bounces between y 92 and 120 in
   * subState 1.
   */
  public static int cursorY;
  public static int cursorStep;
  /**
   * Top-left screen positions of the two dice, moved by the bounce physics in moveDie and by
   * slideDie.
   */
  public static int[] diceX;
  public static int[] diceY;
  /**
   * Current roll, 1–6, or -1 when no roll is pending; doublesLeft counts the unplayed moves of a
   * double and starts at 4.
   */
  public static int dieValue1;
  public static int dieValue2;
  public static int doublesLeft;
  /**
   * Whether die 1 and die 2 are still unplayed; with doubles both stay true while doublesLeft is
   * non-zero.
   */
  public static boolean canMove1;
  public static boolean canMove2;
  public static boolean needsRedraw;
  /**
   * Reward flags granted on the score sheet: canSetDice after a triple-stake win, canReroll
   * after a double-stake win. Spending canSetDice lets the player set a roll by hand once;
   * spending canReroll lets them reroll once.
   */
  public static boolean canSetDice;
  public static boolean canReroll;
  public static boolean wonBackgammon;
  public static boolean wonGammon;
  /**
   * Set when a reroll is taken; it stops rollDice from saving and makes subStates 9 and 10 clear
   * canReroll and save once the new dice have settled.
   */
  public static boolean rerollPending;
  /**
   * Whether the reroll and hand-set prompts were already shown in this turn's subState 16, so each
   * is asked at most once.
   */
  public static boolean rerollAsked;
  public static boolean setDiceAsked;
  /**
   * Which die the dice editor changes: 0 the die further left on screen, 1 the other, decided by
   * comparing diceX each time.
   */
  public static int editedSlot;
  /**
   * cursorPoint is the highlighted index (0–27). savedPoint and lastPoint remember each side's
   * last cursor so switchPlayer can swap them. hintStartPoint is where a hint started. selectedPoint
   * is the chosen source or -1, and selectedCount is how many checkers move together.
   */
  public static int cursorPoint;
  public static int savedPoint;
  public static int lastPoint;
  public static int hintStartPoint;
  public static int selectedPoint;
  public static int selectedCount;
  /**
   * Blots hit by the move being previewed and the points they were hit on, at most four, so
   * revertMove can put them back and updateAfterMove can credit them to blotsHit.
   */
  public static int hitCount;
  public static int[] hitPoints;
  /**
   * Side to move: 1 enters at points 0–5 and bears off past 23, -1 enters at 18–23 and bears off
   * below 0; it is also the sign of that side's counts in points.
   */
  public static int direction;
  /**
   * Cube exponent: every stake is multiplied by 1 << cubeExponent, and doubling is offered only while
   * it is below 6.
   */
  public static int cubeExponent;
  public static boolean doubleOffered;
  /**
   * Compared with cubeExponent & 1 to decide which side may double next; it starts at 0 and becomes 1
   * when side -1 makes the first double.
   */
  public static int humanParity;
  public static boolean waitForConfirm;
  public static boolean doubleRefused;
  /**
   * Non-zero when a game ends by resignation or a refused double; scoreGame then takes
   * -concededSide as the winner and isGameOver reports the game as over.
   */
  public static int concededSide;
  /**
   * Hit counters: index 0 counts blots hit by side 1 and index 2 blots hit by side -1, filled by
   * updateAfterMove and worth ±100 each in scoreGame.
   */
  public static int[] blotsHit;
  /**
   * Match points indexed 1 + side, so index 2 is side 1 and index 0 side -1; five points end a
   * match.
   */
  public static int[] scores;
  /**
   * Checker colour frame per side, indexed 1 + side, chosen in the options menu.
   */
  public static byte[] checkerColors;
  /**
   * String indexes of the two side names, indexed 1 + side; computer opponents take names from
   * strings 96–111.
   */
  public static int[] nameIds;
  /**
   * 0 none, 1–3 the playable modes that also name save slots 1–3, 3 being the mode where both
   * sides are moved by keys, and 4 the tutorial, which is never saved.
   */
  public static byte gameType;
  public static byte aiLevel;
  public static byte diceColor;
  public static byte soundOff;
  public static int gameScore;
  public static int totalScore;
  public static int savedTotal;
  public static byte difficulty;
  public static byte matchAiLevel;
  public static byte[] wins;
  public static int bestScore;
  public static int highScore;
  public static byte level;
  public static byte opponentLevel;
  public static boolean levelUpPending;
  public static int textId;
  public static int lastTextId;
  public static int tutorialStage;
  public static boolean justStarted;
  public static boolean[] tipShown;
  public static byte tutorialDone;
  public static byte pendingGameType;
  public static int pendingMessage;
  /**
   * Seed for nextRandom, started from the clock in the static initializer.
   */
  private static long randomSeed;
  public static int helpPage;
  /**
   * undoBuffer holds 14-byte move records: undoSize is the read position (how much is currently
   * applied) and undoLen the end redo may replay up to; 60 bytes fit four records.
   */
  public static byte undoLen;
  public static byte undoSize;
  public static byte[] undoBuffer;
  public static int leftSoftkey;
  public static int rightSoftkey;
  public static int menuLeftSoftkey;
  public static int menuRightSoftkey;
  /**
   * Handshake with the worker thread: runTurn sets moveRequested, run's loop rewrites the engine
   * record in transformRecord and clears it, and runTurn waits for false before reading
   * getBoardRecord. hinting means the record is a hint for side 1 rather than a computer move.
   */
  public static boolean moveRequested;
  private static boolean hinting;
  /**
   * Record being replayed (count, then from/to pairs) with replayIndex the move in progress; animX
   * and animY hold up to 20 positions of the flying checker and animIndex the current one.
   */
  public static byte[] replayMoves;
  public static int[] animX;
  public static int[] animY;
  public static int animCount;
  public static int animIndex;
  public static int replayIndex;
  public static boolean animating;
  private static byte[] engineDice;
  /**
   * Earliest time for the next repaint; forceRedraw lets the loading frames through regardless.
   */
  private static long nextFrameTime;
  private static boolean forceRedraw;
  public int flashTick;
  /**
   * Result buffer reused by every intersectRect call.
   */
  int[] clipRect = new int[4];
  static int[] clipBounds;
  static int[] drawBounds;
  /**
   * Die velocities in sixteenths of a pixel per frame, clamped to ±128 (8 pixels) by moveDie.
   */
  int[] velocityX = { -1, -1 };
  int[] velocityY = { 0, 0 };
  /**
   * Rectangles [left, top, right, bottom] the dice bounce off: 0 follows the other die, 1–4 are
   * the walls from initObstacles, and from 5 on are the checker stacks added by buildObstacles, at
   * most 17 in all.
   */
  int[][] obstacles = new int[17][4];
  int obstacleCount = 0;
  /**
   * Die size in pixels, used for collision boxes, the landing slots and centring.
   */
  int dieWidth = 11;
  int dieHeight = 11;
  /**
   * leftDie is the die (0 or 1) further left, which slides to the left slot; slideSteps counts
   * the slide steps still to run.
   */
  int leftDie = 0;
  int slideSteps = 0;
  /**
   * Working copy of the single 250-byte save record.
   */
  byte[] saveBuffer;
  /**
   * Wrapped lines of the current question box, rebuilt by drawMessage every frame.
   */
  static String[] messageLines;
  static Player[] midiPlayers;

  static
  {
    int[] keyMasks = { 262144, 524288, 777984 };
    byte[][] layouts = {
        { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, -14, 0, 1 },
        { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, -14, 0, 0 },
        { -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, -14, 0, 0 },
        { 0, 0, 0, 0, 0, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, -1, 0, 14 },
        { 0, 0, 0, 0, 0, -15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 14 },
        { 0, 0, 0, 0, 0, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 0, 0, 0, 14 } };
    screenState = -1;
    subState = -1;
    resumeState = -1;
    messageScrollPhase = 0;
    prevKeys = 0;
    keysPressed = 0;
    keysDown = 0;
    keysReleased = 0;
    menuKind = -1;
    messageTitleId = -1;
    savedTitleId = -1;
    startPoints = new byte[] { 2, 0, 0, 0, 0, -5, 0, -3, 0, 0, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2, 0, 0, 0, 0 };
    tutorialMoves = new byte[] { 2, 12, 10, 10, 9, 0, 0, 0, 0 };
    tutorialPoints1 = new byte[] { 1, 0, 0, 0, 0, -5, 0, -3, 0, 1, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2, 0, 0, 0, 0 };
    tutorialPoints2 = new byte[] { -3, 0, 0, 0, -2, -3, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 5, 0, 12 };
    diceX = new int[2];
    diceY = new int[2];
    randomSeed = System.currentTimeMillis();
    undoLen = 0;
    undoSize = 0;
    moveRequested = false;
    hinting = false;
    engineDice = new byte[2];
    nextFrameTime = System.currentTimeMillis();
    forceRedraw = false;
    clipBounds = new int[4];
    drawBounds = new int[4];
    messageLines = new String[10];
  }

  // Linear congruential generator
  public static final long nextRandom(long bound)
  {
    // The seed is masked to 32 bits after multiplying and after adding; only its top 16 bits are
    // used, reduced modulo bound, so results lie in 0..bound-1 and bound must be positive.
    // Example: seed 0 becomes 1013904223, whose top 16 bits are 15470, and nextRandom(6) returns
    // 15470 % 6 = 2.
    randomSeed = (1664525 * randomSeed & 0xffffffffL) + 1013904223 & 0xffffffffL;
    return (randomSeed >>> 16) % bound;
  }

  /**
   * Registers the instance used by the static throttleFrame, shows the canvas and starts the
   * worker thread, whose run method performs all loading.
   */
  BackgammonCanvas()
  {
    instance = this;
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    new Thread(this).start();
    setFullScreenMode(true);
  }

  /**
   * Clears the pause flag and shows the canvas again if it was paused, then requests a repaint
   * either way.
   */
  public final void resumeDisplay()
  {
    if (paused)
    {
      paused = false;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }
    repaint();
  }

  /**
   * Stops music and drops the references to sprites, arrays and players so they can be collected;
   * every drawing and game method needs these objects again.
   */
  public final void releaseResources()
  {
    stopMusic();
    menuBackground = null;
    textDrawer = null;
    for (int i = 0; i < boardSprites.length; i++) {
      boardSprites[i] = null;
    }
    boardSprites = null;
    boardBackground = null;
    topNameBar = null;
    bottomNameBar = null;
    topTrayBar = null;
    bottomTrayBar = null;
    boardImage = null;
    checkerSprite = null;
    stackSprite = null;
    highlightSprite = null;
    cursorSprite = null;
    for (int i = 0; i < iconSprites.length; i++) {
      iconSprites[i] = null;
    }
    iconSprites = null;
    medalSprite = null;
    diceSprite = null;
    winSprite = null;
    loseSprite = null;
    menuCursor = null;
    rollCursor = null;
    die1 = null;
    die2 = null;
    for (int i = 0; i < promptSprites.length; i++) {
      promptSprites[i] = null;
    }
    promptSprites = null;
    menuIds = null;
    menuTextIds = null;
    stringData = null;
    points = null;
    pointFlags = null;
    pointMoves = null;
    startPoints = null;
    tutorialMoves = null;
    tutorialPoints1 = null;
    tutorialPoints2 = null;
    undoBuffer = null;
    animX = null;
    animY = null;
    if (midiPlayers != null) {
      for (int i = 0; i < midiPlayers.length; i++) {
        midiPlayers[i] = null;
      }
    }
    midiPlayers = null;
  }

  /**
   * Stops the worker loop from producing frames; the loop keeps yielding until resumeDisplay or
   * showNotify clears the flag.
   */
  public final void requestPause()
  {
    paused = true;
  }

  /**
   * Chooses the move record to replay. The tutorial always uses tutorialMoves; otherwise the
   * search starts at index style × 3 (matchAiLevel in game type 2, aiLevel elsewhere), or at 0
   * for a hint, and walks down to the first record with a non-zero move count. Example: style 1
   * tries records 3, 2, 1 and 0; if all are empty record 0 is left, and its count of 0 makes
   * subState 6 pass the turn.
   */
  final byte[] getBoardRecord()
  {
    byte[] record = null;
    if (gameType == 4)
    {
      record = tutorialMoves;
    }
    else
    {
      byte style = gameType == 2 ? matchAiLevel : aiLevel;
      int start = style * 3;
      // Take the deepest search result that found a move
      for (int i = hinting ? 0 : start; i >= 0 && (record = PatternEvaluator.topBest[i])[0] == 0; i--) {}
    }
    return record;
  }

  /**
   * Worker-thread step run whenever runTurn has set moveRequested. It hands PatternEvaluator the board,
   * whether cubeExponent & 1 differs from humanParity, the hint flag and the dice, then
   * rewrites the chosen record in place into this class's indexes and reorders it before clearing
   * moveRequested.
   */
  private final void transformRecord()
  {
    // Nothing to do until runTurn requests a move; clearing the flag at the very end is what lets
    // subState 6 continue.
    if (!moveRequested) {
      return;
    }
    engineDice[0] = (byte) dieValue1;
    engineDice[1] = (byte) dieValue2;
    PatternEvaluator.loadBoard((byte) cubeExponent, (cubeExponent & 1) != humanParity, points, hinting);
    PatternEvaluator.search(engineDice);
    byte[] record = getBoardRecord();
    // Convert the engine's point numbering into board indices
    if (hinting)
    {
      // Hint numbering: engine point p becomes p - 1, source 25 becomes 24, source 0 becomes 26
      // and destination 0 becomes tray 27; a pair (13, 0) therefore reads as 12 to 27.
      int i = 0;
      int k = 1;
      while (i < record[0])
      {
        if (record[k + 0] == 25) {
          record[k + 0] = 24;
        } else if (record[k + 0] == 0) {
          record[k + 0] = 26;
        } else {
          record[k + 0] = (byte) (record[k + 0] - 1);
        }
        if (record[k + 1] != 0) {
          record[k + 1] = (byte) (record[k + 1] - 1);
        } else {
          record[k + 1] = 27;
        }
        i++;
        k += 2;
      }
    }
    else
    {
      // Computer-move numbering: engine point p becomes 24 - p, source 25 becomes 26, source 0
      // becomes 24 and destination 0 becomes tray 25; a pair (5, 2) becomes (19, 22).
      int i = 0;
      int k = 1;
      while (i < record[0])
      {
        if (record[k + 0] == 25) {
          record[k + 0] = 26;
        } else if (record[k + 0] == 0) {
          record[k + 0] = 24;
        } else {
          record[k + 0] = (byte) (24 - record[k + 0]);
        }
        if (record[k + 1] != 0) {
          record[k + 1] = (byte) (24 - record[k + 1]);
        } else {
          record[k + 1] = 25;
        }
        i++;
        k += 2;
      }
    }
    // Moves that start from the bar are played first
    int front = 0;
    // Moves starting from index 24 or 26 are swapped one by one into the next front slot, so a
    // record A, B where only B starts at the bar is replayed as B, A.
    int i = 0;
    int k = 1;
    while (i < record[0])
    {
      if (record[k + 0] == 24 || record[k + 0] == 26)
      {
        byte[] swap = new byte[2];
        swap[0] = record[front + 1];
        swap[1] = record[front + 2];
        record[front + 1] = record[k + 0];
        record[front + 2] = record[k + 1];
        record[k + 0] = swap[0];
        record[k + 1] = swap[1];
        front += 2;
      }
      i++;
      k += 2;
    }
    // Cleared last, once the record is complete, because runTurn reads the record as soon as this
    // flag is false.
    moveRequested = false;
  }

  /**
   * Worker thread body: creates the back buffer every draw call targets, loads everything (which
   * drives the splash and loading-bar frames itself), then loops until quit, yielding each pass
   * and skipping engine work and repaints while paused. Leaving the loop destroys the MIDlet.
   */
  public final void run()
  {
    quit = false;
    backBuffer = Image.createImage(176, 204);
    graphics = backBuffer.getGraphics();
    SpriteSheet.graphics = graphics;
    loadResources();
    while (!quit)
    {
      Thread.yield();
      if (!paused)
      {
        transformRecord();
        throttleFrame();
      }
    }
    cMIDlet.instance.destroyApp(true);
  }

  /**
   * Requests a repaint and waits in serviceRepaints until paint has run, so each frame is finished
   * before this thread continues. Frames are at least 40 ms apart, about 25 per second, unless
   * forceRedraw is set; a call before the deadline returns without drawing.
   */
  public static final void throttleFrame()
  {
    if (nextFrameTime > System.currentTimeMillis() && !forceRedraw) {
      return;
    }
    instance.repaint();
    instance.serviceRepaints();
    nextFrameTime = System.currentTimeMillis() + 40;
  }

  /**
   * Runs on the UI thread for every frame; nothing happens until run has created the back buffer.
   */
  public final void paint(Graphics screen)
  {
    if (backBuffer == null) {
      return;
    }
    // Keeps only the bits that are down now but were not down last frame, so holding a key yields
    // one press; with prevKeys 0x2000 and keysDown 0x2000 the result is 0.
    keysPressed = ~prevKeys & keysDown;
    prevKeys = keysDown;
    updateScreen();
    // Releases deferred by keyReleased take effect only after updateScreen has seen the press
    // once.
    keysDown &= ~keysReleased;
    keysReleased = 0;
    // The bits for key codes 21–23 are dropped every frame, so they always act as single-frame
    // presses.
    keysDown &= ~0x200000;
    keysDown &= ~0x400000;
    keysDown &= ~0x800000;
    // Anchor 20 is Graphics.TOP | Graphics.LEFT, copying the whole back buffer to the screen
    // origin.
    screen.drawImage(backBuffer, 0, 0, 20);
  }

  /**
   * Called once from run. It shows the splash for 32 frames, reads the string table and one of two
   * loading pictures from /l2, then the sprites and music from /l1 at fixed byte offsets, raising
   * loadProgress and forcing a frame between groups. Afterwards it allocates the game arrays,
   * loads slot 0 of the save and opens the main menu. The offsets and sizes must match the
   * resource files exactly.
   */
  public final void loadResources()
  {
    try
    {
      // A missing splash image is ignored; the image is only drawn on splash frame 10.
      splashImage = Image.createImage("/ig");
    }
    catch (Exception e) {}
    screenState = 0;
    frameCounter = -1;
    nextFrameTime = System.currentTimeMillis() + 40;
    // screenState 0 draws the splash; this loop holds the worker until 32 frames have been
    // painted, about 1.3 s at 40 ms each.
    while (frameCounter < 32) {
      throttleFrame();
    }
    splashImage = null;
    loadResource("/l2", 7273);
    textDrawer = new SpriteSheet();
    textDrawer.load(0, 1466, 454, false, true);
    // The string count is a little-endian 16-bit value just before the 3715 bytes of string data.
    stringCount = readShort(3556);
    stringData = new byte[3715];
    System.arraycopy(rawResource, 3558, stringData, 0, 3715);
    SpriteSheet loadingSheet = new SpriteSheet();
    // The parity of the clock picks one of the two loading pictures.
    if (System.currentTimeMillis() % 2 == 0L) {
      loadingSheet.load(1920, 936, 0, false, false);
    } else {
      loadingSheet.load(2856, 700, 0, false, false);
    }
    // Font.getFont(64, 1, 0) is FACE_PROPORTIONAL, STYLE_BOLD, SIZE_MEDIUM, and anchor 17 is TOP |
    // HCENTER.
    graphics.setColor(16762368);
    graphics.setFont(Font.getFont(64, 1, 0));
    graphics.drawString(getString(215), 88, 167, 17);
    // The /l2 bytes are no longer needed once the strings have been copied out.
    rawResource = null;
    Game.resourceData = null;
    splashImage = null;
    System.gc();
    frameCounter = -1;
    loadProgress = 10;
    // forceRedraw makes each following throttleFrame paint at once, so the bar moves even though
    // these steps come less than 40 ms apart.
    forceRedraw = true;
    screenState = 1;
    throttleFrame();
    PatternEvaluator.initialize();
    loadProgress = 48;
    System.gc();
    throttleFrame();
    loadResource("/l1", 46878);
    menuBackground = new SpriteSheet();
    menuBackground.load(0, 12511, 0, false, false);
    SpriteSheet sheet = new SpriteSheet();
    sheet.load(12511, 572, 58, false, true);
    menuCursor = new SpriteState(sheet);
    menuCursor.setSequence(0);
    loadProgress = 55;
    throttleFrame();
    System.gc();
    boardSprites = new SpriteSheet[3];
    boardSprites[0] = new SpriteSheet();
    boardSprites[0].load(13141, 2246, 0, false, false);
    boardSprites[1] = new SpriteSheet();
    boardSprites[1].load(15387, 2890, 0, false, false);
    boardSprites[2] = new SpriteSheet();
    boardSprites[2].load(18277, 3010, 0, false, false);
    boardBackground = new SpriteSheet();
    boardBackground.load(21287, 122, 0, false, false);
    topNameBar = new SpriteSheet();
    topNameBar.load(21409, 362, 0, false, false);
    bottomNameBar = new SpriteSheet();
    bottomNameBar.load(21771, 527, 0, false, false);
    topTrayBar = new SpriteSheet();
    topTrayBar.load(22298, 835, 0, false, false);
    bottomTrayBar = new SpriteSheet();
    bottomTrayBar.load(23133, 895, 0, false, false);
    loadProgress = 65;
    throttleFrame();
    System.gc();
    boardImage = new SpriteSheet();
    boardImage.load(24028, 5336, 0, false, false);
    checkerSprite = new SpriteSheet();
    checkerSprite.load(29364, 739, 0, true, false);
    stackSprite = new SpriteSheet();
    stackSprite.load(30103, 453, 0, true, false);
    sheet = new SpriteSheet();
    sheet.load(30556, 710, 58, false, true);
    rollCursor = new SpriteState(sheet);
    rollCursor.setSequence(0);
    System.gc();
    sheet = new SpriteSheet();
    sheet.load(31324, 691, 54, true, true);
    die1 = new SpriteState(sheet);
    die1.setSequence(0);
    System.gc();
    diceSprite = new SpriteSheet();
    diceSprite.load(40217, 229, 42, true, true);
    // The second die shares the first die's sheet, so setting die1.sheet.frame recolours
    // both dice.
    die2 = new SpriteState(null);
    die2.sheet = null;
    die2.sheet = die1.sheet;
    die2.setSequence(0);
    System.gc();
    highlightSprite = new SpriteSheet();
    highlightSprite.load(32069, 138, 0, false, false);
    loadProgress = 75;
    System.gc();
    throttleFrame();
    promptSprites = new SpriteState[3];
    sheet = new SpriteSheet();
    sheet.load(32207, 191, 26, false, true);
    promptSprites[0] = new SpriteState(sheet);
    promptSprites[0].setSequence(0);
    System.gc();
    sheet = new SpriteSheet();
    sheet.load(32424, 347, 26, false, true);
    promptSprites[1] = new SpriteState(sheet);
    promptSprites[1].setSequence(0);
    System.gc();
    sheet = new SpriteSheet();
    sheet.load(32797, 388, 42, false, true);
    promptSprites[2] = new SpriteState(sheet);
    promptSprites[2].setSequence(0);
    System.gc();
    iconSprites = new SpriteSheet[8];
    iconSprites[0] = new SpriteSheet();
    iconSprites[0].load(33227, 140, 0, false, false);
    iconSprites[1] = new SpriteSheet();
    iconSprites[1].load(33367, 230, 0, false, false);
    iconSprites[2] = new SpriteSheet();
    iconSprites[2].load(33597, 238, 0, false, false);
    iconSprites[3] = new SpriteSheet();
    iconSprites[3].load(33835, 238, 0, false, false);
    iconSprites[4] = new SpriteSheet();
    iconSprites[4].load(34073, 151, 0, false, false);
    iconSprites[5] = new SpriteSheet();
    iconSprites[5].load(34224, 139, 0, false, false);
    iconSprites[6] = new SpriteSheet();
    iconSprites[6].load(34363, 202, 0, false, false);
    iconSprites[7] = new SpriteSheet();
    iconSprites[7].load(34565, 187, 0, false, false);
    loadProgress = 85;
    System.gc();
    throttleFrame();
    winSprite = new SpriteSheet();
    winSprite.load(34752, 2361, 0, false, false);
    loseSprite = new SpriteSheet();
    loseSprite.load(37113, 2266, 0, false, false);
    medalSprite = new SpriteSheet();
    medalSprite.load(39558, 659, 0, true, false);
    cursorSprite = new SpriteSheet();
    cursorSprite.load(39379, 153, 26, false, true);
    loadProgress = 95;
    System.gc();
    throttleFrame();
    loadMusic(0);
    loadMusic(1);
    loadMusic(2);
    System.gc();
    rawResource = null;
    Game.resourceData = null;
    System.gc();
    menuTextIds = new int[10];
    menuIds = new int[10];
    drawRects = new int[40];
    // Per-point arrays cover indexes 0–27: 24 board points, two bars and two borne-off trays.
    pointFlags = new byte[28];
    points = new byte[28];
    pointMoves = new byte[28];
    wins = new byte[3];
    blotsHit = new int[3];
    scores = new int[3];
    checkerColors = new byte[3];
    nameIds = new int[3];
    tipShown = new boolean[7];
    undoBuffer = new byte[60];
    // Twenty positions is the most prepareAnimation can produce: up to 18 interpolated points plus
    // one lift frame at each end.
    animX = new int[20];
    animY = new int[20];
    for (int i = 0; i < 3; i++) {
      wins[i] = 0;
    }
    aiLevel = 1;
    checkerColors[2] = 0;
    checkerColors[0] = 1;
    diceColor = 0;
    // Dice colour follows diceColor through the shared sheet frame.
    die1.sheet.frame = diceColor;
    soundOff = 0;
    cubeExponent = 0;
    concededSide = 0;
    hitPoints = new int[4];
    level = -1;
    canReroll = false;
    canSetDice = false;
    bestScore = 0;
    highScore = 0;
    initObstacles();
    saveBuffer = new byte[250];
    // Loads settings and records from slot 0, or writes a fresh record on first run; it must come
    // after wins, checkerColors and die1 exist, because loadGame fills them.
    loadGame(0);
    loadProgress = 100;
    throttleFrame();
    forceRedraw = false;
    frameCounter = -1;
    keysPressed = 0;
    playMusic(1, 1, 1);
    openMenu(0);
  }

  /**
   * Called from paint once per frame: resets the softkey captions, advances frameCounter and
   * dispatches on screenState, where each case may change screenState itself. After the switch the
   * left and right captions are drawn from strings 47 + leftSoftkey and 47 + rightSoftkey when
   * a case set them.
   */
  final void updateScreen()
  {
    leftSoftkey = -1;
    rightSoftkey = -1;
    frameCounter++;
    switch (screenState)
    {
    case 0:
      drawSplash();
      break;
    case 1:
      // Loading bar
      graphics.setColor(16730112);
      graphics.drawRect(42, 186, 92, 8);
      graphics.setColor(10235904);
      graphics.drawRect(43, 187, 90, 6);
      graphics.setColor(16777215);
      // Bar width scales 0–100 to 0–88 pixels: loadProgress 55 gives 48.
      graphics.fillRect(44, 188, loadProgress * 88 / 100, 5);
      break;
    case 2:
      drawMenu();
      leftSoftkey = menuLeftSoftkey;
      rightSoftkey = menuRightSoftkey;
      break;
    case 3:
      // Board-in transition: frames 0–11 show boardSprites slots 0, 1 and 2 for four frames each,
      // frames 12–16 draw the full board, then play begins.
      if (frameCounter < 12)
      {
        graphics.setColor(2577986);
        graphics.fillRect(0, 0, 176, 204);
        boardBackground.drawFrame(0, 0, 0, 2);
        boardBackground.drawFrame(0, 0, 190, 0);
        int slot = frameCounter / 4;
        boardSprites[slot].drawFrame(0, slotOffsets[slot][0], slotOffsets[slot][1], 0);
        break;
      }
      if (frameCounter <= 16)
      {
        resetClip();
        drawClipped(boardImage, 0, 31);
        drawStatusBars();
        break;
      }
      // End of the transition: switch to play, save so the game can be continued, and choose the
      // first subState; the tutorial starts with its opening messages in subState 20.
      frameCounter = -1;
      screenState = 6;
      saveGame(gameType);
      resetClip();
      if (gameType == 4)
      {
        pendingMessage = 169;
        subState = 20;
        break;
      }
      subState = 0;
      break;
    case 4:
    {
      graphics.setColor(2577986);
      graphics.fillRect(0, 0, 176, 204);
      boardBackground.drawFrame(0, 0, 0, 2);
      boardBackground.drawFrame(0, 0, 190, 0);
      // Board-out transition runs the zoom slots backwards (2, 1, 0, then held at 0) and on frame
      // 12 scores the game and moves to the result screen.
      int slot;
      if ((slot = 2 - frameCounter / 4) < 0) {
        slot = 0;
      }
      boardSprites[slot].drawFrame(0, slotOffsets[slot][0], slotOffsets[slot][1], 0);
      if (frameCounter == 12)
      {
        screenState = 5;
        frameCounter = -1;
        // The win flags are cleared right after scoring, so the score sheet grants a reward only
        // when the player does not already hold it.
        scoreGame();
        wonBackgammon = false;
        wonGammon = false;
      }
      break;
    }
    case 5:
      drawResult();
      rightSoftkey = 2;
      break;
    case 6:
      runTurn();
      break;
    case 7:
      drawBackdrop(true, true, true);
      drawMatchScore();
      rightSoftkey = 2;
      break;
    case 8:
      // Opponent introduction: on its first frame an unset opponentLevel is drawn at random from
      // 0–5 and the match score cleared; the description strings for level n start at 133 + 3n.
      if (frameCounter == 0 && opponentLevel == -1)
      {
        scores[0] = 0;
        scores[2] = 0;
        opponentLevel = (byte) nextRandom(6L);
      }
      menuBackground.drawFrame(0, 0, 0, 0);
      if (difficulty == 5) {
        textDrawer.drawText(getString(95), 88, 69, 1);
      } else {
        textDrawer.drawText(getString(90 + difficulty), 88, 69, 1);
      }
      textDrawer.drawText(getString(89), 88, 83, 1);
      textDrawer.drawText(getString(88), 88, 97, 1);
      textDrawer.drawText(getString(nameIds[0]), 88, 111, 1);
      textDrawer.drawText(getString(132) + getString(133 + opponentLevel * 3), 88, 139, 1);
      textDrawer.drawText(getString(133 + opponentLevel * 3 + 1), 88, 153, 1);
      textDrawer.drawText(getString(133 + opponentLevel * 3 + 2), 88, 167, 1);
      switch (opponentLevel)
      {
      case 0:
        iconSprites[1].drawFrame(0, (176 - iconSprites[1].frameWidth()) / 2, 167, 0);
        break;
      case 1:
        iconSprites[2].drawFrame(0, (176 - iconSprites[2].frameWidth()) / 2 - 18, 181, 0);
        iconSprites[3].drawFrame(0, (176 - iconSprites[3].frameWidth()) / 2 + 18, 181, 0);
        break;
      case 2:
        iconSprites[7].drawFrame(0, (176 - iconSprites[7].frameWidth()) / 2, 181, 0);
        break;
      case 3:
        iconSprites[6].drawFrame(0, (176 - iconSprites[6].frameWidth()) / 2, 181, 0);
        break;
      case 4:
        iconSprites[4].drawFrame(0, (176 - iconSprites[4].frameWidth() + 4) / 2, 181, 0);
        iconSprites[5].drawFrame(0, (176 - iconSprites[4].frameWidth()) / 2, 193, 0);
        textDrawer.drawText("64", 90, 186, 1);
        break;
      case 5:
        textDrawer.drawText(getString(133 + opponentLevel * 3 + 3), 88, 181, 1);
        break;
      default:
        break;
      }
      // 0xd02000 is digit 5 plus key codes 20, 22 and 23; any of them continues to the board
      // transition.
      if ((keysPressed & 0xd02000) != 0)
      {
        screenState = 3;
        frameCounter = -1;
      }
      rightSoftkey = 2;
      break;
    case 9:
      drawBackdrop(true, false, false);
      drawScoreSheet();
      rightSoftkey = 2;
      break;
    case 10:
      drawAbout();
      leftSoftkey = 1;
      break;
    case 12:
      drawBackdrop(true, true, true);
      drawReward();
      rightSoftkey = 2;
      break;
    case 13:
    {
      drawBackdrop(true, true, true);
      // Level screen: even levels show checker frame level/2 + 2, odd levels a die in colour
      // level/2 + 1, after which the die colour is restored from diceColor.
      textDrawer.drawText(getString(112 + level * 2), 135, 76, 1);
      textDrawer.drawText(getString(112 + level * 2 + 1), 135, 90, 1);
      textDrawer.drawText(getString(152), 135, 104, 1);
      if (level % 2 == 0)
      {
        checkerSprite.frame = level / 2 + 2;
        checkerSprite.drawFrame(0, 129, 118, 0);
      }
      else
      {
        die1.sheet.frame = level / 2 + 1;
        die1.setSequence(1);
        die1.setPosition(130, 118);
        die1.draw(0, 0, 0, false);
        drawPips(130, 118, 2, 3, 6, level < 5 ? 0 : 16777215);
        die1.sheet.frame = diceColor;
      }
      // Leaving returns to the main menu unless a level-up is pending, in which case the match
      // flow continues through afterGameResult.
      if ((keysPressed & 0xd02000) != 0) {
        if (!levelUpPending) {
          openMenu(0);
        } else {
          levelUpPending = true;
          afterGameResult();
        }
      }
      rightSoftkey = 2;
      break;
    }
    case 14:
      drawInfo();
      leftSoftkey = 1;
      break;
    case 15:
      drawMessage();
      // Question asked outside play: a yes to action 6 ends the worker loop; a yes to action 7
      // resigns, with concededSide 1 so scoreGame credits side -1 and doubleRefused false so the
      // stake follows the board. A no returns to the menu that asked.
      if ((keysPressed & 0xd02000) != 0)
      {
        if (confirmed)
        {
          if (messageAction == 6)
          {
            quit = true;
            break;
          }
          if (messageAction == 7)
          {
            screenState = 4;
            frameCounter = -1;
            concededSide = 1;
            doubleRefused = false;
          }
          break;
        }
        screenState = 2;
        resetClip();
      }
      break;
    default:
      break;
    }
    if (leftSoftkey != -1) {
      textDrawer.drawText(getString(47 + leftSoftkey), 1, 206, 36);
    }
    if (rightSoftkey != -1) {
      textDrawer.drawText(getString(47 + rightSoftkey), 174, 206, 40);
    }
  }

  /**
   * Tests whether the losing side still has a checker on its bar (index 25 - winner) or on any of the
   * six points of the winner's home (0–5 for winner -1, 18–23 for winner 1); scoreGame uses it to
   * choose the triple stake. Example: winner 1 with a -1 checker on point 20 returns true.
   */
  final boolean isBackgammon(int winner)
  {
    if (points[25 - winner] != 0) {
      return true;
    }
    for (int i = 0; i < 6; i++) {
      if (points[i + (winner == -1 ? 0 : 18)] != 0 && points[i + (winner == -1 ? 0 : 18)] * winner < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Credits the finished game to the winner, direction, or -concededSide after a resignation or
   * refused double. The match score grows by 1, 2 or 3 times the cube, and outside game type 3
   * side 1's points, career level, medal tally and records are updated and saved. Example:
   * cubeExponent 2 with a loser that has borne nothing off and has no checker left behind gives 2 <<
   * 2 = 8 match points.
   */
  final void scoreGame()
  {
    gameScore = 0;
    if (concededSide != 0) {
      direction = -concededSide;
    }
    // points[26 - direction] is the loser's tray; doubleRefused forces a single stake after a
    // refused double.
    if (points[26 - direction] == 0 && !doubleRefused)
    {
      if (isBackgammon(direction)) {
        scores[1 + direction] += 3 << cubeExponent;
      } else {
        scores[1 + direction] += 2 << cubeExponent;
      }
    }
    else
    {
      scores[1 + direction] += 1 << cubeExponent;
    }
    if (gameType != 3)
    {
      // Side 1's winnings: 100 per blot it hit, minus 100 per time it was hit, 100 per loser
      // checker not borne off, plus 20000, 5000 or 1000 by stake, all multiplied by the cube.
      // Example: 2 hits made, 1 taken, loser with 5 off, single stake, cube 2: (200 - 100 + 1000 +
      // 1000) << 1 = 4200.
      if (direction == 1)
      {
        playMusic(2, 1, 1);
        gameScore += blotsHit[0] * 100;
        gameScore += blotsHit[2] * -100;
        gameScore += (15 - Math.abs(points[26 - direction])) * 100;
        if (points[26 - direction] == 0 && !doubleRefused)
        {
          if (isBackgammon(direction))
          {
            gameScore += 20000;
            wonBackgammon = true;
          }
          else
          {
            gameScore += 5000;
            wonGammon = true;
          }
        }
        else
        {
          gameScore += 1000;
        }
      }
      else
      {
        playMusic(0, 1, 1);
        gameScore -= 500;
      }
      gameScore <<= cubeExponent;
      // A match won with more than five points adds 1000 per extra point to the running total.
      if (direction == 1 && scores[2] >= 5) {
        totalScore += (scores[2] - 5) * 1000;
      }
      totalScore += gameScore;
      saveGame(gameType);
      // In game type 2 a match won at difficulty 4 raises the level at once, capped at 10; at
      // difficulty 1 an odd level rises at once, while an even level sets levelUpPending so
      // afterGameResult shows the level screen first. Example: difficulty 1 turns level 3 into 4,
      // but leaves level 2 with levelUpPending set.
      if (gameType == 2)
      {
        if ((difficulty == 4 || difficulty == 1) && scores[2] >= 5)
        {
          if (difficulty != 4 && (difficulty != 1 || level % 2 == 0))
          {
            levelUpPending = true;
          }
          else
          {
            level++;
            if (level > 10) {
              level = 10;
            }
            levelUpPending = false;
          }
          // Difficulty 4 ends the run: the total picks which wins counter grows (at least 200000,
          // at least 120000, or any non-negative total) and slot 2 is erased.
          if (difficulty == 4)
          {
            if (totalScore >= 200000) {
              wins[2]++;
            } else if (totalScore >= 120000) {
              wins[1]++;
            } else if (totalScore >= 0) {
              wins[0]++;
            }
            clearSave(gameType);
          }
        }
        if (totalScore > highScore) {
          highScore = totalScore;
        }
      }
      else if (scores[2] >= 5 || scores[0] >= 5)
      {
        clearSave(gameType);
      }
      if (gameScore > bestScore) {
        bestScore = gameScore;
      }
      saveGame(0);
      return;
    }
    // In game type 3 the slot is erased after every game, so only the match in progress is kept.
    playMusic(2, 1, 1);
    clearSave(gameType);
  }

  /**
   * Puts the opening position back and clears every per-game field: cube, resignation, hit
   * counters, dice, selection, undo and animation state, marking the bottom bar dirty. Both sides'
   * cursor memory starts at their rearmost checker.
   */
  final void resetRound()
  {
    for (int i = 0; i < 28; i++)
    {
      pointFlags[i] = 0;
      pointMoves[i] = 0;
      points[i] = startPoints[i];
    }
    direction = 1;
    doubleOffered = false;
    cubeExponent = 0;
    humanParity = 0;
    concededSide = 0;
    doubleRefused = false;
    blotsHit[2] = 0;
    blotsHit[0] = 0;
    dieValue1 = -1;
    dieValue2 = -1;
    canMove1 = false;
    canMove2 = false;
    redrawFlags |= 2;
    cursorPoint = 0;
    savedPoint = firstCheckerPoint(-direction);
    lastPoint = firstCheckerPoint(direction);
    selectedPoint = -1;
    selectedCount = 1;
    hitCount = 0;
    textId = 23;
    lastTextId = 23;
    animating = false;
    hinting = false;
    needsRedraw = false;
    doublesLeft = 0;
    undoLen = 0;
    undoSize = 0;
    wonBackgammon = false;
    wonGammon = false;
    rerollPending = false;
  }

  /**
   * Starts a tutorial stage. With newTutorial it also picks a random opponent name, switches to
   * game type 4, clears the one-time explanations and runs the board transition. Stages 1 and 2
   * then replace the opening position with their preset layout, and stage 1 also gives side -1 the
   * move.
   */
  final void startTutorial(boolean newTutorial)
  {
    if (newTutorial)
    {
      tutorialStage = 0;
      nameIds[2] = 50;
      nameIds[0] = 96 + (int) nextRandom(16L);
      newGame = true;
      gameType = 4;
      screenState = 3;
      frameCounter = -1;
      for (int i = 0; i < tipShown.length; i++) {
        tipShown[i] = false;
      }
    }
    resetRound();
    justStarted = true;
    textId = 24;
    if (tutorialStage == 1)
    {
      System.arraycopy(tutorialPoints1, 0, points, 0, 28);
      direction = -1;
    }
    else if (tutorialStage == 2)
    {
      System.arraycopy(tutorialPoints2, 0, points, 0, 28);
    }
    // Cursor memory is recomputed because the layout may have changed just above.
    savedPoint = firstCheckerPoint(-direction);
    lastPoint = firstCheckerPoint(direction);
    resetClip();
  }

  /**
   * Redraws both dice with their pips when a repaint was requested and a roll exists; needsRedraw
   * is consumed either way. In the dice editor (subState 15) the die being edited flashes on ticks
   * 5–7 and 13–15: diceColor is shifted by 3 modulo 6 for its drawing and shifted back
   * afterwards.
   */
  final void drawDice()
  {
    if (needsRedraw && dieValue1 != -1 && dieValue2 != -1)
    {
      // flashFirst picks die 0 when it is the left die with editedSlot 0 or the right die with
      // editedSlot 1, and flashSecond applies the same test to die 1; flashTick only counts up, so
      // flashing stops after two blinks until flashTick is reset.
      boolean flashFirst = subState == 15 && (flashTick > 4 && flashTick < 8 || flashTick > 12 && flashTick < 16)
          && (editedSlot == 0 && diceX[0] < diceX[1] || editedSlot == 1 && diceX[0] > diceX[1]);
      boolean flashSecond = subState == 15 && (flashTick > 4 && flashTick < 8 || flashTick > 12 && flashTick < 16)
          && (editedSlot == 0 && diceX[0] > diceX[1] || editedSlot == 1 && diceX[0] < diceX[1]);
      flashTick++;
      if (flashFirst)
      {
        diceColor += 3;
        diceColor %= 6;
        die1.sheet.frame = diceColor;
      }
      die1.setPosition(diceX[0], diceY[0]);
      die1.draw(0, 0, 0, false);
      drawPips(diceX[0], diceY[0], 2, 3, dieValue1, diceColor < 3 ? 0 : 16777215);
      // The die's area is queued for repaint and the points under it marked dirty, so the next
      // frame erases this image before drawing the new one.
      markOccupiedRegions(die1.getBounds());
      if (flashFirst)
      {
        diceColor += 3;
        diceColor %= 6;
        die1.sheet.frame = diceColor;
      }
      if (flashSecond)
      {
        diceColor += 3;
        diceColor %= 6;
        die1.sheet.frame = diceColor;
      }
      die1.setPosition(diceX[1], diceY[1]);
      die1.draw(0, 0, 0, false);
      drawPips(diceX[1], diceY[1], 2, 3, dieValue2, diceColor < 3 ? 0 : 16777215);
      markOccupiedRegions(die1.getBounds());
      if (flashSecond)
      {
        diceColor += 3;
        diceColor %= 6;
        die1.sheet.frame = diceColor;
      }
      needsRedraw = false;
      return;
    }
    needsRedraw = false;
  }

  /**
   * Draws one of three prompt animations in the bottom bar (position 0, y 167) or the top bar
   * (position 1 at y 12, position 2 at y 0) and marks the matching status pieces so the next frame
   * clears it.
   */
  final void drawButton(int button, int position)
  {
    int y = 167;
    if (position == 1) {
      y = 12;
    }
    if (position == 2) {
      y = 0;
    }
    promptSprites[button].setPosition(2, y);
    promptSprites[button].advance(true);
    promptSprites[button].draw(0, 0, 0, false);
    markOccupiedRegions(promptSprites[button].getBounds());
    redrawFlags |= position == 0 ? 18 : 5;
  }

  /**
   * One frame of play: redraws the board through the dirty rectangles, then the points, status
   * bars, dice and flying checker, then runs the subState step. Cases ending in break turn skip
   * the dice-rolling code after the switch, while a plain break (case 2 after rollDice, and case
   * 8) falls into it; in the tutorial updatePrompt then overrides the status text.
   */
  final void runTurn()
  {
    // 0xc00000, key codes 22 and 23, opens the pause menu.
    if ((keysPressed & 0xc00000) != 0)
    {
      openMenu(3);
      return;
    }
    drawClipped(boardImage, 0, 31);
    // drawClipped has consumed the queued rectangles; everything drawn below queues fresh ones for
    // the next frame.
    rectCount = 0;
    drawPoints();
    drawStatusBars();
    drawDice();
    drawMovingChecker();
    turn: {
      switch (subState)
      {
      case 0:
        // Waiting for a roll: select (digit 5 or key code 20) starts the bouncing roll cursor.
        needsRedraw = true;
        drawButton(1, gameType == 3 && direction == -1 ? 1 : 0);
        if ((keysPressed & 0x102000) != 0)
        {
          cursorY = 92;
          cursorStep = 4;
          rollCursor.setSequence(0);
          subState = 1;
        }
        // Digit 3 offers a double when the side to move owns the cube: with cubeExponent parity equal
        // to humanParity that is side 1, otherwise side -1, and in game type 3 either side may
        // make the opening double. Side -1 opening flips humanParity so ownership alternates: it
        // doubles at cubeExponent 0, humanParity becomes 1, the accept raises cubeExponent to 1, and (1
        // & 1) == 1 then lets side 1 redouble.
        if (gameType != 4 && ((cubeExponent & 1) == humanParity && direction == 1 || (cubeExponent & 1) != humanParity && direction == -1 || cubeExponent == 0 && gameType == 3)
            && (keysPressed & 0x800) != 0)
        {
          // Doubling stops at cubeExponent 6, a cube of 64; confirmed is set after showMessage so the
          // first answer is preselected.
          if (cubeExponent < 6)
          {
            showMessage(1, 184, 1);
            confirmed = true;
          }
        }
        break turn;
      case 1:
        drawButton(1, gameType == 3 && direction == -1 ? 1 : 0);
        // The roll cursor bounces between y 92 and 120 in steps of 4 until select is pressed
        // again.
        cursorY += cursorStep;
        if (cursorY >= 120 || cursorY <= 92) {
          cursorStep = -cursorStep;
        }
        rollCursor.advance(true);
        rollCursor.setPosition(88, cursorY);
        rollCursor.draw(0, 0, 0, false);
        markOccupiedRegions(rollCursor.getBounds());
        if ((keysPressed & 0x102000) != 0)
        {
          rollCursor.setSequence(1);
          subState = 2;
        }
        break turn;
      case 2:
        rollCursor.advance(true);
        rollCursor.setPosition(88, cursorY);
        rollCursor.draw(0, 0, 0, false);
        markOccupiedRegions(rollCursor.getBounds());
        // When the cursor's release animation reaches frame 2 the dice are thrown; the plain break
        // lets this same frame already run the dice code after the switch.
        if (rollCursor.frame == 2)
        {
          frameCounter = -1;
          rollDice();
          break;
        }
        break turn;
      case 4:
        // Human move: the marker at x 5 shows whose checkers move. Direction keys move the cursor
        // or the previewed checker, digit 7 undoes, 9 redoes, select picks or commits, 0 changes
        // how many checkers move together, 1 asks for a hint, and * or # spend the reroll or
        // hand-set reward.
        needsRedraw = true;
        drawButton(0, gameType == 3 && direction == -1 ? 1 : 0);
        checkerSprite.frame = checkerColors[1 + direction];
        checkerSprite.drawFrame(0, 5, (direction == 1 ? 167 : 12) + 3, 0);
        if ((keysPressed & 0x15466) != 0) {
          cycleSelection();
        }
        if ((keysPressed & 0x8000) != 0) {
          undoOne();
        }
        if ((keysPressed & 0x20000) != 0) {
          redoOne();
        }
        if ((keysPressed & 0x102000) != 0)
        {
          // Selecting the selected point again drops the selection, except on the bar, where
          // entering is compulsory.
          if (selectedPoint == cursorPoint)
          {
            if (cursorPoint < 24)
            {
              showMoves(-1);
              selectedPoint = -1;
              selectedCount = 1;
              pointFlags[cursorPoint] &= ~0x14;
              pointFlags[cursorPoint] |= 0xb;
            }
          }
          else if (selectedPoint == -1)
          {
            // Nothing selected yet: pick this point and light its legal targets.
            showMoves(cursorPoint);
            selectedPoint = cursorPoint;
            selectedCount = 1;
            pointFlags[cursorPoint] &= ~8;
            pointFlags[cursorPoint] |= 0x14;
          }
          else
          {
            // The cursor is on a target and cycleSelection has already moved the checkers there as
            // a preview. The move is recorded for undo first, while the dice flags are still
            // unconsumed, then the dice are consumed; the game ends if a side has borne everything
            // off, and otherwise play continues from the target.
            recordUndo(selectedPoint, cursorPoint);
            updateAfterMove(selectedPoint, cursorPoint);
            if (isGameOver())
            {
              frameCounter = -1;
              screenState = 4;
              break turn;
            }
            beginMoveFrom(cursorPoint);
          }
        }
        if ((keysPressed & 0x100) != 0 && selectedPoint == cursorPoint)
        {
          // Digit 0 with doubles moves 1, 2, ... checkers together, wrapping to 1 once the count
          // exceeds the dice left or the checkers on the point. With two different dice it toggles
          // between 1 and 2 only if both dice are unused, the point is the rearmost with at least
          // two checkers, and both dice can bear it off. Example: side 1, dice 5 and 6, two
          // rearmost checkers on 20: 20 ≥ 24 - 5 and 24 - 6, so both may leave together.
          if (dieValue1 == dieValue2)
          {
            selectedCount++;
            if (selectedCount > doublesLeft || selectedCount > points[cursorPoint] * direction) {
              selectedCount = 1;
            }
            showMoves(cursorPoint);
            pointFlags[cursorPoint] |= 7;
          }
          else
          {
            int first;
            if (canMove1 && canMove2 && points[cursorPoint] * direction >= 2 && (first = firstCheckerPoint(direction)) < 24 && first == cursorPoint
                && (direction == 1 && first >= 24 - dieValue1 && first >= 24 - dieValue2 || direction == -1 && first < dieValue1 && first < dieValue2))
            {
              selectedCount++;
              if (selectedCount > 2) {
                selectedCount = 1;
              }
              showMoves(cursorPoint);
              pointFlags[cursorPoint] |= 7;
            }
          }
        }
        if (gameType != 4)
        {
          if (gameType != 3 && (keysPressed & 0x200) != 0)
          {
            // Let the computer suggest the move
            undoAll();
            // Undoing brings the board back to the roll, then the engine is asked for side 1's
            // move (hinting true); it is replayed and offered for confirmation in subState 11, and
            // the 1 s deadline keeps the thinking prompt visible.
            pointFlags[cursorPoint] &= ~8;
            pointFlags[cursorPoint] |= 3;
            if (selectedPoint == -1) {
              hintStartPoint = cursorPoint;
            } else {
              hintStartPoint = selectedPoint;
            }
            textId = 26;
            redrawFlags |= 1;
            moveRequested = true;
            hinting = true;
            deadline = System.currentTimeMillis() + 1000;
            subState = 6;
          }
          // * spends the reroll and # the hand-set roll, each after a yes/no question.
          if ((keysPressed & 0x40000) != 0 && canReroll) {
            showMessage(4, 191, 1);
          }
          if ((keysPressed & 0x80000) != 0 && canSetDice) {
            showMessage(5, 192, 1);
          }
        }
        break turn;
      case 5:
      {
        needsRedraw = true;
        // Replaying a record: a tray target (25 or 27) is marked for repaint, the checker moves
        // one animation point per frame, and select finishes all remaining moves at once.
        byte target = replayMoves[1 + (replayIndex << 1) + 1];
        if (target == 25) {
          redrawFlags |= 8;
        }
        if (target == 27) {
          redrawFlags |= 0x20;
        }
        animIndex++;
        if (animIndex >= animCount) {
          advanceReplay();
        }
        if ((keysPressed & 0x102000) != 0) {
          while (replayIndex < replayMoves[0]) {
            advanceReplay();
          }
        }
        break turn;
      }
      case 6:
        needsRedraw = true;
        drawButton(2, hinting ? 2 : 1);
        // Waits until the worker has finished transformRecord and the 1 s deadline has passed; an
        // empty record passes the turn.
        if (!moveRequested && deadline < System.currentTimeMillis())
        {
          replayMoves = getBoardRecord();
          if (replayMoves[0] <= 0)
          {
            switchPlayer();
          }
          else
          {
            replayIndex = 0;
            prepareAnimation();
            subState = 5;
          }
        }
        break turn;
      case 8:
        break;
      case 9:
        needsRedraw = true;
        // The dice have settled, so a reroll taken through rerollPending is now spent and saved.
        if (rerollPending)
        {
          rerollPending = false;
          canReroll = false;
          saveGame(0);
          saveGame(gameType);
        }
        // Human sides (either side in game type 3, side 1 otherwise) start choosing from their
        // last cursor point. The computer asks the engine when it has a legal move, and otherwise
        // pauses 1 s and passes.
        if (gameType != 1 && gameType != 2 && gameType != 4 || direction != -1)
        {
          beginMoveFrom(lastPoint);
          break turn;
        }
        if (canContinueMove())
        {
          moveRequested = true;
          deadline = System.currentTimeMillis() + 1000;
          subState = 6;
          break turn;
        }
        deadline = System.currentTimeMillis() + 1000;
        subState = 16;
        waitForConfirm = true;
        break turn;
      case 10:
        // Once the dice stop they wait 1 s, then slide in five steps into slots at x 26 and x 49,
        // y 96, the left die going to the left slot. Each slideDie call covers the remaining
        // distance divided by the steps left, so 20 pixels become 4, 4, 4, 4 and a final snap.
        if (slideSteps == 0)
        {
          prepareTurn();
          subState = 9;
        }
        else if (System.currentTimeMillis() - deadline >= 1000)
        {
          slideDie(leftDie, 43 - dieWidth / 2 - dieWidth - 1, 101 - dieHeight / 2, slideSteps);
          slideDie(leftDie == 0 ? 1 : 0, 43 + dieWidth / 2 + 1, 101 - dieHeight / 2, slideSteps);
          slideSteps--;
        }
        if (rerollPending)
        {
          rerollPending = false;
          canReroll = false;
          saveGame(0);
          saveGame(gameType);
        }
        die1.setPosition(diceX[0], diceY[0]);
        die1.draw(0, 0, 0, false);
        drawPips(diceX[0], diceY[0], 2, 3, dieValue1, diceColor < 3 ? 0 : 16777215);
        markOccupiedRegions(die1.getBounds());
        die2.setPosition(diceX[1], diceY[1]);
        die2.draw(0, 0, 0, false);
        drawPips(diceX[1], diceY[1], 2, 3, dieValue2, diceColor < 3 ? 0 : 16777215);
        markOccupiedRegions(die2.getBounds());
        break turn;
      case 11:
        drawConfirmBox();
        // After a hint is replayed, yes keeps it and passes the turn. No undoes it and resumes
        // choosing from where the hint started, and the redo history is cleared so the hint cannot
        // be redone.
        if ((keysPressed & 0xd02000) != 0)
        {
          if (confirmed)
          {
            switchPlayer();
          }
          else
          {
            undoAll();
            undoLen = 0;
            undoSize = 0;
            beginMoveFrom(hintStartPoint);
          }
          textId = 23;
          resetClip();
          hinting = false;
        }
        break turn;
      case 14:
        drawMessage();
        // Answer to a question opened by showMessage; messageAction says which question was asked.
        if ((keysPressed & 0xd02000) != 0)
        {
          textId = 23;
          resetClip();
          if (confirmed)
          {
            switch (messageAction)
            {
            case 1:
            {
              // Action 1, the side to move offers a double. In game type 3 the other player is
              // asked; otherwise the engine evaluates the position and accepts when the result is
              // at most 8, raising the cube, or refuses, which sets concededSide and doubleRefused
              // so the offering side wins a single stake.
              if (gameType == 3)
              {
                if (cubeExponent == 0 && direction == -1) {
                  humanParity = 1;
                }
                showMessage(2, 190, 4);
                break;
              }
              PatternEvaluator.loadBoard((byte) cubeExponent, (cubeExponent & 1) != humanParity, points, false);
              int evaluation = PatternEvaluator.evaluate(false);
              doubleAccepted = evaluation <= 8;
              if (doubleAccepted)
              {
                showMessage(3, 187, 2);
                cubeExponent++;
              }
              else
              {
                showMessage(3, 188, 2);
                concededSide = -direction;
                doubleRefused = true;
              }
              saveGame(gameType);
              break;
            }
            // Action 2, a double offered to the answering player: accepting raises the cube and
            // play resumes with the roll prompt in game type 3, or with the offering computer's
            // roll otherwise.
            case 2:
              if (gameType == 3)
              {
                cubeExponent++;
                saveGame(gameType);
                needsRedraw = true;
                subState = 0;
                break;
              }
              cubeExponent++;
              saveGame(gameType);
              rollDice();
              break;
            // Action 3 acknowledges the engine's answer: play goes on after an accept, and the
            // game ends after a refusal.
            case 3:
              if (doubleAccepted)
              {
                needsRedraw = true;
                subState = 0;
                break;
              }
              frameCounter = -1;
              screenState = 4;
              break;
            // Action 4 spends the reroll: moves are undone and the roll cursor restarts, while
            // rerollPending delays clearing the reward until the new dice settle.
            case 4:
              undoAll();
              cursorY = 92;
              cursorStep = 4;
              rollCursor.setSequence(0);
              subState = 1;
              rerollPending = true;
              break;
            // Action 5 opens the dice editor on the die further left.
            case 5:
              undoAll();
              subState = 15;
              flashTick = 0;
              editedSlot = 0;
              textId = 27;
              // Status texts containing '|' are shown in two halves, so they stay 3 s instead of
              // 2.
              deadline = System.currentTimeMillis() + (getString(textId).indexOf("|") > 0 ? 3000 : 2000);
              break;
            default:
              break;
            }
          }
          else if (messageAction == 2)
          {
            // Refusing the double ends the game, and the side that offered, the one to move, wins
            // a single stake.
            concededSide = -direction;
            doubleRefused = true;
            frameCounter = -1;
            screenState = 4;
          }
          else
          {
            // Any other no resumes the interrupted step; subState 16 needs a fresh deadline
            // because its wait began before the question.
            needsRedraw = true;
            subState = resumeState;
            if (subState == 16) {
              deadline = System.currentTimeMillis() + 1000;
            }
          }
        }
        break turn;
      case 15:
        // Dice editor: the player sets both dice by hand
        needsRedraw = true;
        // Rotates the status text every 2 or 3 s: the side instruction (27 or 28), then 168, then
        // 204, then back to the instruction.
        if (deadline < System.currentTimeMillis())
        {
          switch (textId)
          {
          case 27:
          case 28:
            textId = 168;
            break;
          case 168:
            textId = 204;
            break;
          case 204:
            textId = 27 + editedSlot;
            break;
          default:
            break;
          }
          deadline = System.currentTimeMillis() + (getString(textId).indexOf("|") > 0 ? 3000 : 2000);
        }
        redrawFlags |= 1;
        // Left or down (0x11044) lowers the edited die and right or up (0x4422) raises it,
        // wrapping between 1 and 6.
        if ((keysPressed & 0x11044) != 0)
        {
          if (editedSlot == 0 && diceX[0] < diceX[1] || editedSlot == 1 && diceX[0] > diceX[1])
          {
            dieValue1--;
            if (dieValue1 < 1) {
              dieValue1 = 6;
            }
          }
          else
          {
            dieValue2--;
            if (dieValue2 < 1) {
              dieValue2 = 6;
            }
          }
        }
        if ((keysPressed & 0x4422) != 0)
        {
          if (editedSlot == 0 && diceX[0] < diceX[1] || editedSlot == 1 && diceX[0] > diceX[1])
          {
            dieValue1++;
            if (dieValue1 > 6) {
              dieValue1 = 1;
            }
          }
          else
          {
            dieValue2++;
            if (dieValue2 > 6) {
              dieValue2 = 1;
            }
          }
        }
        // Select fixes the first die and moves to the second; on the second it starts the turn
        // with the chosen dice and spends the reward.
        if ((keysPressed & 0x102000) != 0)
        {
          needsRedraw = true;
          if (editedSlot == 1)
          {
            textId = 23;
            startTurn();
            redrawFlags |= 1;
            canSetDice = false;
            saveGame(0);
            saveGame(gameType);
          }
          else
          {
            deadline = System.currentTimeMillis() + 2000;
            textId = 28;
            editedSlot = 1;
            flashTick = 0;
            frameCounter = -1;
          }
        }
        break turn;
      case 16:
        textId = 25;
        redrawFlags |= 1;
        // After the pause the turn passes, but when no die of this roll was played (waitForConfirm
        // false) the player is first offered each reward they hold, once each.
        if (deadline < System.currentTimeMillis())
        {
          if (!waitForConfirm)
          {
            if (canReroll && !rerollAsked)
            {
              textId = 23;
              rerollAsked = true;
              showMessage(4, 191, 1);
              break turn;
            }
            if (canSetDice && !setDiceAsked)
            {
              textId = 23;
              setDiceAsked = true;
              showMessage(5, 192, 1);
              break turn;
            }
          }
          textId = 23;
          switchPlayer();
        }
        break turn;
      case 17:
        redrawFlags |= 1;
        // Timed pause that returns to resumeState; dice still on screen are marked dirty when
        // returning to the rolling or sliding steps.
        if (deadline < System.currentTimeMillis())
        {
          if (resumeState == 8 || resumeState == 10)
          {
            markOccupiedRegions(die1.getBounds());
            markOccupiedRegions(die2.getBounds());
          }
          textId = 23;
          subState = resumeState;
        }
        if (resumeState == 1)
        {
          rollCursor.setPosition(88, cursorY);
          rollCursor.draw(0, 0, 0, false);
          markOccupiedRegions(rollCursor.getBounds());
        }
        needsRedraw = true;
        break turn;
      default:
        break turn;
      }
      // Dice are rolling across the board
      if (frameCounter < 1 && (gameType == 3 || direction != -1))
      {
        // The roll cursor stays drawn during the first frame of a roll made by a human side.
        rollCursor.setPosition(88, cursorY);
        rollCursor.draw(0, 0, 0, false);
        markOccupiedRegions(rollCursor.getBounds());
      }
      die1.advance(true);
      die2.advance(true);
      // Each die takes one physics step; a nearly still die shows its face, while a moving one is
      // drawn in its tumbling sequence.
      moveDie(0);
      die1.setPosition(diceX[0], diceY[0]);
      if (isStill(0))
      {
        die1.setSequence(1);
        die1.draw(0, 0, 0, false);
        drawPips(diceX[0], diceY[0], 2, 3, dieValue1, diceColor < 3 ? 0 : 16777215);
      }
      else
      {
        die1.sequence = 0;
        die1.draw(0, 0, 0, false);
      }
      markOccupiedRegions(die1.getBounds());
      moveDie(1);
      die2.setPosition(diceX[1], diceY[1]);
      if (isStill(1))
      {
        die2.setSequence(1);
        die2.draw(0, 0, 0, false);
        drawPips(diceX[1], diceY[1], 2, 3, dieValue2, diceColor < 3 ? 0 : 16777215);
      }
      else
      {
        die2.sequence = 0;
        die2.draw(0, 0, 0, false);
      }
      markOccupiedRegions(die2.getBounds());
      // The roll ends when both dice are nearly still or after 2.5 s, whichever comes first;
      // leftDie records which die is on the left for the slide.
      if (isStill(0) && isStill(1))
      {
        die1.setSequence(1);
        die2.setSequence(1);
        deadline = System.currentTimeMillis();
        leftDie = diceX[0] < diceX[1] ? 0 : 1;
        slideSteps = 5;
        subState = 10;
      }
      if (System.currentTimeMillis() - deadline >= 2500)
      {
        die1.setSequence(1);
        die2.setSequence(1);
        deadline = System.currentTimeMillis();
        leftDie = diceX[0] < diceX[1] ? 0 : 1;
        slideSteps = 5;
        subState = 10;
      }
      // Select skips the bounce and slide, snapping the dice into place.
      if ((keysPressed & 0x102000) != 0)
      {
        prepareTurn();
        subState = 9;
      }
    }
    if (gameType == 4) {
      updatePrompt();
    }
  }

  /**
   * Opens a question box over the play screen: stores the action, builds the text, remembers
   * subState in resumeState and switches to subState 14. Mode 4 preselects the first answer and
   * the other modes the second; input is ignored for 500 ms through drawMessageOptions, so a held
   * key cannot answer at once.
   */
  final void showMessage(int action, int textIndex, int mode)
  {
    messageAction = action;
    pendingText = getString(textIndex);
    if (textIndex == 190) {
      // 190 is prefixed with the name of the side to move and, at cubeExponent 0, gets 189 instead of
      // its own text; 187 and 188 are prefixed with the other side's name; 184 gets an ending
      // chosen by whether the cube is still at 1.
      pendingText = getString(nameIds[1 + direction]) + (cubeExponent == 0 ? getString(189) : pendingText);
    }
    if (textIndex == 187 || textIndex == 188) {
      pendingText = getString(nameIds[1 - direction]) + pendingText;
    }
    if (textIndex == 184) {
      pendingText = pendingText + (cubeExponent == 0 ? getString(185) : getString(186));
    }
    if (mode != 4) {
      confirmed = false;
    } else {
      confirmed = true;
    }
    resumeState = subState;
    messageMode = mode;
    subState = 14;
    // Mode 2, a single OK, keeps the current status text, while the other modes show text 204.
    if (messageMode != 2) {
      textId = 204;
    }
    redrawFlags |= 1;
    frameCounter = -1;
    deadline = System.currentTimeMillis() + 500;
  }

  /**
   * Enters the human move step with the cursor placed for the player. If a move is possible, a
   * checker on the bar is selected automatically; otherwise the cursor stays on from when that
   * point holds this side's checkers, or jumps to the rearmost checker. If no move is possible but
   * dice remain, the turn pauses 1 s in subState 16, and if all dice are used the turn passes.
   * Example: after bearing off, from is 27, so the cursor goes to firstCheckerPoint.
   */
  final void beginMoveFrom(int from)
  {
    needsRedraw = true;
    subState = 4;
    redrawFlags |= 1;
    pointFlags[from] = 3;
    if (canContinueMove())
    {
      selectedCount = 1;
      showMoves(-1);
      if (points[25 + direction] != 0)
      {
        cursorPoint = 25 + direction;
        selectedPoint = cursorPoint;
        pointFlags[cursorPoint] |= 0x10;
        return;
      }
      cursorPoint = from;
      selectedPoint = -1;
      if (cursorPoint >= 24 || points[cursorPoint] * direction <= 0) {
        cursorPoint = firstCheckerPoint(direction);
      }
      pointFlags[cursorPoint] |= 0xb;
      return;
    }
    showMoves(-2);
    if (dieValue1 == dieValue2 && doublesLeft > 0 || canMove1 || canMove2)
    {
      deadline = System.currentTimeMillis() + 1000;
      if (direction == 1 && gameType != 3 || gameType == 3)
      {
        rerollAsked = false;
        setDiceAsked = false;
      }
      subState = 16;
      // waitForConfirm is false only when no die of the roll has been played (doublesLeft still 4,
      // or both dice unused), which is what later allows the reward prompts.
      waitForConfirm = dieValue1 == dieValue2 ? doublesLeft < 4 : !canMove1 || !canMove2;
      return;
    }
    switchPlayer();
  }

  /**
   * Builds the path of the next replayed move. Start and end are the outer end of the source stack
   * and the slot the checker will take on the target, found by briefly adding it there, or
   * replacing a blot. The target is restored, but the checker is removed from its source while it
   * flies. Bars sit at x 82, and trays at x 163 minus 4 per checker already there.
   */
  final void prepareAnimation()
  {
    boolean fromTop = false;
    boolean toTop = false;
    animating = true;
    byte from = replayMoves[1 + (replayIndex << 1) + 0];
    byte to = replayMoves[1 + (replayIndex << 1) + 1];
    byte savedCount = points[to];
    // Temporarily place the checker to find where it lands
    if (points[to] * direction < 0) {
      points[to] = (byte) direction;
    } else {
      points[to] += direction;
    }
    int startX;
    int startY;
    if (from < 24)
    {
      startX = pointX(from) - 6;
      int height = stackHeight(from, 57);
      if (from < 12)
      {
        startY = 36 + height - 13;
        fromTop = true;
      }
      else
      {
        startY = 166 - height;
      }
    }
    else
    {
      int height = stackHeight(from, 55);
      if (fromTop = direction == -1)
      {
        startX = 82;
        startY = 107 + height;
      }
      else
      {
        startX = 82;
        startY = 95 - height;
      }
    }
    int endX;
    int endY;
    if (to < 24)
    {
      endX = pointX(to) - 6;
      int height = stackHeight(to, 57);
      if (to < 12)
      {
        endY = 36 + height - 13;
        toTop = true;
      }
      else
      {
        endY = 166 - height;
      }
    }
    else
    {
      stackHeight(to, 55);
      endX = 163 - 4 * (Math.abs(points[26 + direction]) - 1);
      if (toTop = direction == -1) {
        endY = 15;
      } else {
        endY = 168;
      }
    }
    animCount = 0;
    // Moves within one half get a 3-pixel lift at both ends, so the checker rises out of its
    // stack, travels and settles.
    if (fromTop == toTop)
    {
      animX[animCount] = startX;
      animY[animCount] = startY;
      animCount++;
      startY += fromTop ? 3 : -3;
      endY += toTop ? 3 : -3;
    }
    int steps;
    // Steps grow with the Manhattan distance, one per 8 pixels plus 2, capped at 17, so animCount
    // never exceeds 20. Example: 40 pixels apart gives 7 steps and 8 interpolated positions.
    if ((steps = 2 + (Math.abs(endX - startX) + Math.abs(endY - startY)) / 8) >= 18) {
      steps = 17;
    }
    for (int i = 0; i <= steps; i++)
    {
      animX[animCount] = (endX * i + startX * (steps - i)) / steps;
      animY[animCount] = (endY * i + startY * (steps - i)) / steps;
      animCount++;
    }
    if (fromTop == toTop)
    {
      animX[animCount] = endX;
      animY[animCount] = endY - (toTop ? 3 : -3);
      animCount++;
    }
    animIndex = 0;
    // The source loses the checker now so it is not drawn twice; advanceReplay adds it back before
    // moveCheckerStep moves it for real.
    points[from] -= direction;
    points[to] = savedCount;
  }

  /**
   * Commits the current replayed move with the same calls a human move uses, so hits, undo records
   * and dice bookkeeping match. It then starts the next animation or finishes: a hint goes to the
   * yes/no box in subState 11, and a computer move passes the turn.
   */
  final void advanceReplay()
  {
    byte from = replayMoves[1 + (replayIndex << 1) + 0];
    byte to = replayMoves[1 + (replayIndex << 1) + 1];
    points[from] += direction;
    moveCheckerStep(from, to, false);
    recordUndo(from, to);
    updateAfterMove(from, to);
    replayIndex++;
    if (replayIndex < replayMoves[0])
    {
      prepareAnimation();
      return;
    }
    animating = false;
    if (hinting)
    {
      needsRedraw = false;
      confirmed = true;
      messageMode = 3;
      textId = 204;
      redrawFlags |= 1;
      subState = 11;
      return;
    }
    switchPlayer();
  }

  // The computer decides whether to offer a double before rolling
  final void offerDouble()
  {
    boolean doubling = false;
    PatternEvaluator.loadBoard((byte) cubeExponent, (cubeExponent & 1) != humanParity, points, false);
    // doubleOffered is already set when this turn's double was offered before, as in a game saved at
    // that point, so the offer is repeated without a new decision.
    if (doubleOffered)
    {
      doubling = true;
    }
    else if (cubeExponent < 6 && ((cubeExponent & 1) != humanParity || cubeExponent == 0))
    {
      int evaluation = PatternEvaluator.evaluate(true);
      int chance = (int) nextRandom(100L);
      boolean balanced = evaluation >= -4 && evaluation <= 4;
      if (scores[2] == 4) {
        doubling = balanced & chance < 50;
      } else if (scores[0] != 4 && scores[0] != 3) {
        doubling = balanced & chance < 20;
      } else {
        doubling = balanced & chance < 10;
      }
    }
    if (doubling)
    {
      doubleOffered = true;
      if (cubeExponent == 0)
      {
        humanParity = 1;
        redrawFlags |= 0x3f;
      }
      saveGame(gameType);
      showMessage(2, 190, 4);
      return;
    }
    rollDice();
  }

  final void switchPlayer()
  {
    doubleOffered = false;
    lastPoint = savedPoint;
    savedPoint = cursorPoint;
    selectedPoint = -1;
    selectedCount = 1;
    dieValue1 = -1;
    dieValue2 = -1;
    canMove1 = false;
    canMove2 = false;
    doublesLeft = 0;
    needsRedraw = false;
    redrawFlags |= 2;
    if (isGameOver())
    {
      frameCounter = -1;
      screenState = 4;
    }
    else
    {
      direction = -direction;
      if (cubeExponent == 0 && gameType != 4)
      {
        redrawFlags |= 0x32;
        redrawFlags |= 0xd;
      }
      if (gameType == 4)
      {
        if (direction == -1)
        {
          keysPressed = 0;
          subState = 19;
        }
        else
        {
          subState = 0;
        }
      }
      else if (gameType == 3)
      {
        subState = 0;
      }
      else if (direction == -1)
      {
        offerDouble();
      }
      else
      {
        subState = 0;
        redrawFlags |= 1;
      }
    }
    saveGame(gameType);
    if (!hasMoveAvailable())
    {
      deadline = System.currentTimeMillis() + 1000;
      subState = 16;
      redrawFlags |= 1;
      waitForConfirm = (gameType == 1 || gameType == 2) && direction == -1;
    }
  }

  // Tutorial prompts
  final void updatePrompt()
  {
    moveRequested = false;
    textId = 24;
    redrawFlags |= 1;
    switch (subState)
    {
    case 0:
      if (tutorialStage == 1 && showTipOnce(2)) {
        return;
      }
      textId = 158;
      return;
    case 1:
      textId = 159;
      return;
    case 4:
      if (tutorialStage == 1 && showTipOnce(3)) {
        return;
      }
      if (selectedPoint == -1)
      {
        if (!canMove1 || !canMove2 || dieValue1 == dieValue2 && doublesLeft < 4)
        {
          if (tutorialStage == 0 && showTipOnce(1)) {
            return;
          }
          if (tutorialStage == 1 && showTipOnce(4)) {
            return;
          }
          if (tutorialStage == 2 && showTipOnce(5)) {
            return;
          }
        }
        if (cursorPoint == 0 && justStarted)
        {
          textId = 160;
          return;
        }
        justStarted = false;
        textId = 161;
        return;
      }
      if (cursorPoint == selectedPoint)
      {
        if ((pointFlags[27] & 4) != 0)
        {
          textId = 166;
          return;
        }
        if (tutorialStage == 0 && showTipOnce(0)) {
          return;
        }
        textId = 162;
        return;
      }
      textId = 163;
      return;
    case 5:
      textId = 165;
      if (deadline > System.currentTimeMillis())
      {
        subState = 6;
        return;
      }
      break;
    case 6:
      textId = 165;
      return;
    case 14:
      if ((keysPressed & 0xd02000) != 0 && messageAction == 8)
      {
        messageTitleId = -1;
        subState = resumeState;
        return;
      }
      break;
    case 18:
      if (frameCounter == 0) {
        deadline = System.currentTimeMillis() + 2000;
      }
      textId = 154 + tutorialStage;
      if (deadline < System.currentTimeMillis())
      {
        switch (tutorialStage)
        {
        case 0:
          textId = 157;
          if ((keysPressed & 0x102000) != 0) {
            subState = 0;
          }
          break;
        case 1:
          deadline = System.currentTimeMillis() + 2000;
          rollDice();
          break;
        case 2:
          subState = 0;
          break;
        case 3:
          subState = 19;
          break;
        default:
          break;
        }
        keysPressed = 0;
        return;
      }
      break;
    case 19:
      if (tutorialStage == 2)
      {
        if (tutorialStage == 2 && showTipOnce(6)) {
          return;
        }
        textId = 167;
      }
      else
      {
        textId = 164;
      }
      redrawFlags |= 0x20;
      if ((keysPressed & 0x102000) != 0)
      {
        tutorialStage++;
        if (tutorialStage < 3)
        {
          startTutorial(false);
          subState = 18;
          frameCounter = -1;
          return;
        }
        tutorialDone = 1;
        saveGame(0);
        if (pendingGameType == 0)
        {
          openMenu(0);
          return;
        }
        startMatch();
      }
      break;
    case 20:
      if (frameCounter == 0)
      {
        if (pendingMessage != 24)
        {
          showMessage(8, pendingMessage, 2);
          return;
        }
        textId = 204;
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(16776960);
        graphics.drawRect(95, 109, 78, 56);
        textDrawer.drawText(getString(171), 134, 119, 1);
        textDrawer.drawText(getString(172), 134, 133, 1);
        textDrawer.drawText(getString(173), 134, 147, 1);
        return;
      }
      if (pendingMessage == 169)
      {
        frameCounter = -1;
        pendingMessage = 170;
        return;
      }
      if (pendingMessage == 170)
      {
        frameCounter = -1;
        pendingMessage = 24;
        return;
      }
      textId = 204;
      if ((keysPressed & 0xd02000) != 0)
      {
        frameCounter = -1;
        subState = 18;
        resetClip();
        return;
      }
      break;
    default:
      break;
    }
  }

  final boolean showTipOnce(int tip)
  {
    if (!tipShown[tip])
    {
      showMessage(8, 176 + tip, 2);
      tipShown[tip] = true;
      if (tip == 5) {
        messageTitleId = 175;
      }
      if (tip == 6) {
        messageTitleId = 174;
      }
      return true;
    }
    return false;
  }

  final void cycleSelection()
  {
    int step = 1;
    int low = 0;
    int high = 24;
    redrawFlags |= 2;
    int start = cursorPoint;
    if (cursorPoint >= 24)
    {
      if (cursorPoint < 26)
      {
        step = -1;
        if ((keysPressed & 0x1004) != 0) {
          start = 18;
        } else {
          start = 24;
        }
      }
      else if ((keysPressed & 0x1004) != 0)
      {
        start = 5;
      }
      else
      {
        start = -1;
      }
    }
    else if ((keysPressed & 0x1004) != 0)
    {
      if (cursorPoint >= 12) {
        step = -1;
      }
    }
    else if ((keysPressed & 0x4020) != 0)
    {
      if (cursorPoint < 12) {
        step = -1;
      }
    }
    else if ((keysPressed & 0x402) != 0)
    {
      if ((pointFlags[25] & 4) != 0)
      {
        revertMove(selectedPoint, cursorPoint);
        moveCheckerStep(selectedPoint, 25, true);
        cursorPoint = 25;
        return;
      }
      if (cursorPoint >= 18)
      {
        high = 12;
        start = -1;
      }
      else
      {
        if (cursorPoint < 12) {
          return;
        }
        step = -1;
        start = 12;
      }
    }
    else if ((keysPressed & 0x10040) != 0)
    {
      if ((pointFlags[27] & 4) != 0)
      {
        revertMove(selectedPoint, cursorPoint);
        moveCheckerStep(selectedPoint, 27, true);
        cursorPoint = 27;
        return;
      }
      if (cursorPoint < 6)
      {
        step = -1;
        low = 12;
        start = 24;
      }
      else
      {
        if (cursorPoint >= 12) {
          return;
        }
        start = 11;
      }
    }
    int first = start + step;
    int stop = first;
    int point = first;
    if (first >= high) {
      point = low;
    }
    if (point < low) {
      point = high - 1;
    }
    do
    {
      if (selectedPoint == -1)
      {
        if (points[point] * direction > 0)
        {
          pointFlags[cursorPoint] &= ~8;
          pointFlags[cursorPoint] |= 3;
          cursorPoint = point;
          pointFlags[cursorPoint] |= 0xb;
          return;
        }
      }
      else if ((pointFlags[point] & 4) != 0)
      {
        revertMove(selectedPoint, cursorPoint);
        moveCheckerStep(selectedPoint, point, true);
        cursorPoint = point;
        return;
      }
      if ((point += step) >= high) {
        point = low;
      }
      if (point < low) {
        point = high - 1;
      }
    } while (point != stop);
  }

  final void moveCheckerStep(int from, int to, boolean highlight)
  {
    if (from == to) {
      return;
    }
    int dir = points[from] > 0 ? 1 : -1;
    if (highlight)
    {
      pointFlags[from] &= ~0x18;
      pointFlags[to] |= 0x10;
    }
    pointFlags[from] |= 3;
    pointFlags[to] |= 3;
    points[from] -= direction * selectedCount;
    if (from >= 24)
    {
      if (from < 26)
      {
        dir = -1;
        from = 24;
      }
      else
      {
        dir = 1;
        from = -1;
      }
    }
    // Hit any blots passed over on the way
    if (dieValue1 == dieValue2)
    {
      int point = from;
      do
      {
        if ((point += dir * dieValue1) < 0 || point >= 24) {
          break;
        }
        hitBlot(point);
      } while (point != to);
    }
    else if (to < 24)
    {
      hitBlot(to);
      if ((to - from) * dir == dieValue1 + dieValue2 && !hitBlot(from + dieValue1 * dir)) {
        hitBlot(from + dieValue2 * dir);
      }
    }
    else
    {
      int viaFirst = from + dieValue1 * dir;
      int viaSecond = from + dieValue2 * dir;
      if (viaFirst >= 0 && viaFirst < 24 && viaSecond >= 0 && viaSecond < 24 && !hitBlot(viaFirst)) {
        hitBlot(viaSecond);
      }
    }
    points[to] += direction * selectedCount;
  }

  final boolean hitBlot(int point)
  {
    if (points[point] * direction == -1)
    {
      points[25 - direction] += -direction;
      pointFlags[25 - direction] |= 1;
      points[point] -= -direction;
      pointFlags[point] |= 3;
      hitPoints[hitCount] = point;
      hitCount++;
      return true;
    }
    return false;
  }

  final void recordUndo(int from, int to)
  {
    undoBuffer[undoSize++] = (byte) to;
    undoBuffer[undoSize++] = (byte) from;
    undoBuffer[undoSize++] = (byte) (canMove1 ? 1 : 0);
    undoBuffer[undoSize++] = (byte) (canMove2 ? 1 : 0);
    undoBuffer[undoSize++] = (byte) hitCount;
    for (int i = 0; i < 4; i++) {
      undoBuffer[undoSize++] = (byte) hitPoints[i];
    }
    undoBuffer[undoSize++] = (byte) doublesLeft;
    undoBuffer[undoSize++] = (byte) selectedCount;
    undoBuffer[undoSize++] = (byte) blotsHit[0];
    undoBuffer[undoSize++] = (byte) blotsHit[2];
    undoLen = undoSize;
  }

  final void clearSelection()
  {
    if ((pointFlags[cursorPoint] & 0x10) != 0)
    {
      revertMove(selectedPoint, cursorPoint);
      pointFlags[selectedPoint] = 3;
    }
    pointFlags[cursorPoint] = 3;
    showMoves(-2);
  }

  final void undoAll()
  {
    while (undoSize > 0) {
      undoOne();
    }
    clearSelection();
    selectedCount = 1;
  }

  final void undoOne()
  {
    if (undoSize == 0) {
      return;
    }
    clearSelection();
    pointFlags[cursorPoint] &= ~0x1c;
    pointFlags[cursorPoint] |= 3;
    blotsHit[2] = undoBuffer[--undoSize];
    blotsHit[0] = undoBuffer[--undoSize];
    selectedCount = undoBuffer[--undoSize];
    doublesLeft = undoBuffer[--undoSize];
    for (int i = 3; i >= 0; i--) {
      hitPoints[i] = undoBuffer[--undoSize];
    }
    hitCount = undoBuffer[--undoSize];
    canMove2 = undoBuffer[--undoSize] == 1;
    canMove1 = undoBuffer[--undoSize] == 1;
    byte from = undoBuffer[--undoSize];
    revertMove(from, undoBuffer[--undoSize]);
    beginMoveFrom(from);
    redrawFlags |= 2;
  }

  final void redoOne()
  {
    if (undoSize == undoLen) {
      return;
    }
    clearSelection();
    byte to = undoBuffer[undoSize++];
    byte from = undoBuffer[undoSize++];
    canMove1 = undoBuffer[undoSize++] == 1;
    canMove2 = undoBuffer[undoSize++] == 1;
    hitCount = undoBuffer[undoSize++];
    for (int i = 0; i < 4; i++) {
      hitPoints[i] = undoBuffer[undoSize++];
    }
    doublesLeft = undoBuffer[undoSize++];
    selectedCount = undoBuffer[undoSize++];
    blotsHit[0] = undoBuffer[undoSize++];
    blotsHit[2] = undoBuffer[undoSize++];
    showMoves(from);
    moveCheckerStep(from, to, true);
    updateAfterMove(from, to);
    showMoves(-2);
    beginMoveFrom(to);
    redrawFlags |= 2;
  }

  final void revertMove(int from, int to)
  {
    if (from == to) {
      return;
    }
    pointFlags[to] &= ~0x10;
    pointFlags[to] |= 3;
    pointFlags[from] |= 0x13;
    points[to] -= direction * selectedCount;
    points[from] += direction * selectedCount;
    for (int i = 0; i < hitCount; i++)
    {
      points[hitPoints[i]] += -direction;
      points[25 - direction] -= -direction;
      pointFlags[hitPoints[i]] |= 1;
      pointFlags[25 - direction] |= 1;
    }
    hitCount = 0;
  }

  final int[] intersectRect(int[] first, int[] second)
  {
    clipRect[0] = first[0] > second[0] ? first[0] : second[0];
    clipRect[2] = first[2] < second[2] ? first[2] : second[2];
    if (clipRect[2] < clipRect[0]) {
      return null;
    }
    clipRect[1] = first[1] > second[1] ? first[1] : second[1];
    clipRect[3] = first[3] < second[3] ? first[3] : second[3];
    if (clipRect[3] < clipRect[1]) {
      return null;
    }
    return clipRect;
  }

  final void addClipRect(int x, int y, int w, int h)
  {
    int i;
    if ((i = rectCount << 2) < 40)
    {
      drawRects[i + 0] = x;
      drawRects[i + 1] = y;
      drawRects[i + 2] = w;
      drawRects[i + 3] = h;
      rectCount++;
    }
  }

  // Queues the rectangle for redraw and marks the points it covers as dirty
  final void markOccupiedRegions(int[] rect)
  {
    addClipRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    clipBounds[0] = 95;
    clipBounds[1] = 36;
    clipBounds[2] = clipBounds[0] + 78;
    clipBounds[3] = clipBounds[1] + 57;
    int[] overlap;
    if ((overlap = intersectRect(rect, clipBounds)) != null)
    {
      int first = (overlap[0] - clipBounds[0]) / 13;
      int last = (overlap[2] - clipBounds[0]) / 13;
      for (int k = first; k <= last && k < 6; k++) {
        pointFlags[5 - k] |= 3;
      }
    }
    clipBounds[0] = 4;
    clipBounds[1] = 36;
    clipBounds[2] = clipBounds[0] + 78;
    clipBounds[3] = clipBounds[1] + 57;
    if ((overlap = intersectRect(rect, clipBounds)) != null)
    {
      int first = (overlap[0] - clipBounds[0]) / 13;
      int last = (overlap[2] - clipBounds[0]) / 13;
      for (int k = first; k <= last && k < 6; k++) {
        pointFlags[11 - k] |= 3;
      }
    }
    clipBounds[0] = 4;
    clipBounds[3] = 166;
    clipBounds[2] = clipBounds[0] + 78;
    clipBounds[1] = clipBounds[3] - 57;
    if ((overlap = intersectRect(rect, clipBounds)) != null)
    {
      int first = (overlap[0] - clipBounds[0]) / 13;
      int last = (overlap[2] - clipBounds[0]) / 13;
      for (int k = first; k <= last && k < 6; k++) {
        pointFlags[12 + k] |= 3;
      }
    }
    clipBounds[0] = 95;
    clipBounds[3] = 166;
    clipBounds[2] = clipBounds[0] + 78;
    clipBounds[1] = clipBounds[3] - 57;
    if ((overlap = intersectRect(rect, clipBounds)) != null)
    {
      int first = (overlap[0] - clipBounds[0]) / 13;
      int last = (overlap[2] - clipBounds[0]) / 13;
      for (int k = first; k <= last && k < 6; k++) {
        pointFlags[18 + k] |= 3;
      }
    }
    clipBounds[0] = 82;
    clipBounds[1] = 40;
    clipBounds[2] = 95;
    clipBounds[3] = 162;
    if ((overlap = intersectRect(rect, clipBounds)) != null)
    {
      pointFlags[24] |= 3;
      pointFlags[26] |= 3;
    }
  }

  final void resetClip()
  {
    rectCount = 1;
    drawRects[0] = 0;
    drawRects[1] = 0;
    drawRects[2] = 176;
    drawRects[3] = 204;
    redrawFlags = 63;
    for (int i = 0; i < 28; i++) {
      pointFlags[i] |= 3;
    }
  }

  final void drawClipped(SpriteSheet spriteSheet, int x, int y)
  {
    for (int i = 0; i < rectCount; i++)
    {
      int j = i << 2;
      graphics.setClip(drawRects[j + 0], drawRects[j + 1], drawRects[j + 2], drawRects[j + 3]);
      spriteSheet.drawImage(x, y, 0);
    }
    graphics.setClip(0, 0, 176, 204);
  }

  // Status bars at the top and bottom of the board
  final void drawStatusBars()
  {
    boolean refreshTop = !((cubeExponent & 1) == humanParity && (cubeExponent != 0 || direction != -1) || textId == 23);
    if (textId != lastTextId)
    {
      lastTextId = textId;
      messageScrollPhase = 1;
      messageTimer = 0L;
    }
    if ((redrawFlags & 4) != 0 || refreshTop)
    {
      topNameBar.drawImage(0, 14, 0);
      textDrawer.drawText(getString(nameIds[0]), 46, 17, 1);
      if ((cubeExponent & 1) != humanParity || cubeExponent == 0 && direction == -1) {
        redrawFlags |= 1;
      }
    }
    if ((redrawFlags & 8) != 0 || (pointFlags[25] & 1) != 0 || refreshTop)
    {
      topTrayBar.drawImage(88, 14, 0);
      drawBorneOff(-1, 15);
      if ((pointFlags[25] & 0x14) != 0)
      {
        graphics.setColor((pointFlags[25] & 0x10) != 0 ? 65280 : 16776960);
        graphics.drawRect(89, 15, 84, 13);
      }
      pointFlags[25] &= ~1;
      if ((cubeExponent & 1) != humanParity || cubeExponent == 0 && direction == -1) {
        redrawFlags |= 1;
      }
    }
    if ((redrawFlags & 1) != 0)
    {
      boardBackground.drawImage(0, 0, 2);
      if (textId != 23)
      {
        String text;
        int split;
        // Long messages are split at '|' and shown in two alternating halves
        if ((split = (text = getString(textId)).indexOf(124)) > 0)
        {
          if (messageTimer < System.currentTimeMillis())
          {
            messageTimer = System.currentTimeMillis() + 1500;
            redrawFlags |= 1;
            if (messageScrollPhase == 0)
            {
              messageScrollPhase = split + 1;
            }
            else
            {
              messageScrollPhase = 0;
              messageSplit = split;
            }
          }
          if (messageScrollPhase == 0) {
            text = text.substring(messageScrollPhase, messageSplit) + "...";
          } else {
            text = "..." + text.substring(messageScrollPhase);
          }
        }
        textDrawer.drawText(text, 88, 1, 1);
      }
      else
      {
        if ((cubeExponent & 1) != humanParity || cubeExponent == 0 && direction == -1)
        {
          iconSprites[4].drawFrame(0, 78, 0, 0);
          if (gameType == 3 && subState == 0 && screenState == 6 && direction == -1 && cubeExponent < 6) {
            iconSprites[5].drawFrame(0, 74, 12, 0);
          }
          textDrawer.drawText("" + (1 << cubeExponent), 87, 5, 1);
        }
        if (gameType != 3 && gameType != 4 && subState == 4 && screenState == 6) {
          iconSprites[1].drawFrame(0, 1, -1, 0);
        }
        if ((direction == 1 && gameType != 4 || gameType == 3) && (subState == 16 || subState == 4) && screenState == 6)
        {
          if (canSetDice) {
            iconSprites[6].drawFrame(0, 157, 1, 0);
          }
          if (canReroll) {
            iconSprites[7].drawFrame(0, 139, -1, 0);
          }
        }
      }
    }
    if ((redrawFlags & 0x10) != 0)
    {
      bottomNameBar.drawImage(0, 166, 0);
      textDrawer.drawText(getString(nameIds[2]), 46, 171, 1);
      if ((cubeExponent & 1) == humanParity && cubeExponent != 0 || cubeExponent == 0 && direction == 1) {
        redrawFlags |= 2;
      }
    }
    if ((redrawFlags & 0x20) != 0 || (pointFlags[27] & 1) != 0)
    {
      bottomTrayBar.drawImage(88, 166, 0);
      drawBorneOff(1, 168);
      if ((pointFlags[27] & 0x14) != 0)
      {
        graphics.setColor((pointFlags[27] & 0x10) != 0 ? 65280 : 16776960);
        graphics.drawRect(89, 168, 84, 13);
      }
      pointFlags[27] &= ~1;
      if ((cubeExponent & 1) == humanParity && cubeExponent != 0 || cubeExponent == 0 && direction == 1) {
        redrawFlags |= 2;
      }
    }
    if ((redrawFlags & 2) != 0)
    {
      boardBackground.drawImage(0, 190, 0);
      if ((cubeExponent & 1) == humanParity && cubeExponent != 0 || cubeExponent == 0 && direction == 1)
      {
        iconSprites[4].drawFrame(0, 78, 185, 0);
        if (subState == 0 && direction == 1 && cubeExponent < 6 && gameType != 4 && screenState == 6) {
          iconSprites[5].drawFrame(0, 74, 197, 0);
        }
        textDrawer.drawText("" + (1 << cubeExponent), 87, 190, 1);
      }
      if (undoSize != 0 && subState == 4 && screenState == 6) {
        iconSprites[2].drawFrame(0, 110, 191, 0);
      }
      if (subState == 4 && undoSize != undoLen && screenState == 6) {
        iconSprites[3].drawFrame(0, 136, 191, 0);
      }
      iconSprites[0].drawFrame(0, 166, 196, 0);
      int slotX = 15;
      for (int i = 0; i < 4; i++)
      {
        diceSprite.drawFrame(0, slotX, 191, 0);
        slotX += 12;
      }
      int dieX = 15;
      if (dieValue1 == dieValue2)
      {
        int used = pointMoves[cursorPoint] & 7;
        for (int i = 0; i < doublesLeft; i++)
        {
          if (i < used) {
            diceSprite.frame = 1;
          } else {
            diceSprite.frame = 0;
          }
          diceSprite.drawFrame(dieValue1, dieX, 191, 0);
          dieX += 12;
        }
      }
      else
      {
        if (canMove1)
        {
          diceSprite.frame = (pointMoves[cursorPoint] & 8) != 0 ? 1 : 0;
          diceSprite.drawFrame(dieValue1, 15, 191, 0);
        }
        if (canMove2)
        {
          diceSprite.frame = (pointMoves[cursorPoint] & 0x10) != 0 ? 1 : 0;
          diceSprite.drawFrame(dieValue2, 27, 191, 0);
        }
      }
    }
    redrawFlags = 0;
  }

  final void drawBorneOff(int side, int y)
  {
    int x = 163;
    stackSprite.frame = checkerColors[1 + side];
    for (int i = 0; i < Math.abs(points[26 + side]); i++)
    {
      stackSprite.drawFrame(0, x, y, 0);
      x -= 4;
    }
  }

  final void drawMovingChecker()
  {
    if (!animating) {
      return;
    }
    drawBounds[0] = animX[animIndex];
    drawBounds[1] = animY[animIndex];
    drawBounds[2] = drawBounds[0] + 12 + 1;
    drawBounds[3] = drawBounds[1] + 13 + 1;
    checkerSprite.frame = checkerColors[1 + direction];
    checkerSprite.drawFrame(0, drawBounds[0], drawBounds[1], 0);
    markOccupiedRegions(drawBounds);
    if (drawBounds[3] > 162) {
      redrawFlags |= 0x30;
    }
  }

  final int pointX(int point)
  {
    if (point < 6) {
      return 95 + (5 - point) * 13 + 6;
    }
    if (point < 12) {
      return 4 + (11 - point) * 13 + 6;
    }
    if (point < 18) {
      return 4 + (point - 12) * 13 + 6;
    }
    return 95 + (point - 18) * 13 + 6;
  }

  final void drawPoints()
  {
    for (int i = 0; i < 24; i++)
    {
      if ((pointFlags[i] & 0x11) != 0)
      {
        int x = pointX(i);
        int tipY;
        int baseY;
        if (i < 12)
        {
          tipY = 93;
          baseY = 36;
        }
        else
        {
          tipY = 109;
          baseY = 166;
        }
        if ((pointFlags[i] & 0x12) != 0)
        {
          int top = tipY > baseY ? baseY : tipY - 2;
          int left = x - 6;
          graphics.setClip(left, top, 13, 60);
          boardImage.drawImage(0, 31, 0);
          graphics.setClip(0, 0, 176, 204);
          if (i < 12)
          {
            graphics.setColor(0);
            graphics.drawLine(left, top - 2, left + 13, top - 2);
            graphics.drawLine(left, top - 1, left + 13, top - 1);
          }
        }
        if ((pointFlags[i] & 4) != 0)
        {
          graphics.setColor(16776960);
          graphics.drawLine(x, tipY, x - 6, baseY);
          graphics.drawLine(x, tipY, x + 6, baseY);
        }
        drawPointStack(i, x - 6, baseY, 57, i < 12);
      }
      pointFlags[i] &= ~3;
    }
    graphics.setColor(8917265);
    graphics.drawLine(3, 166, 82, 166);
    graphics.drawLine(93, 166, 172, 166);
    graphics.setColor(5570560);
    graphics.drawLine(3, 167, 82, 167);
    graphics.drawLine(93, 167, 172, 167);
    if ((pointFlags[26] & 0x11) != 0)
    {
      graphics.setClip(82, 38, 13, 59);
      boardImage.drawImage(0, 31, 0);
      graphics.setClip(0, 0, 176, 204);
      drawPointStack(26, 82, 95, 55, false);
      pointFlags[26] &= ~3;
    }
    if ((pointFlags[24] & 0x11) != 0)
    {
      graphics.setClip(82, 105, 13, 59);
      boardImage.drawImage(0, 31, 0);
      graphics.setClip(0, 0, 176, 204);
      drawPointStack(24, 82, 107, 55, true);
      pointFlags[24] &= ~3;
    }
  }

  final void drawPointStack(int point, int x, int baseY, int maxHeight, boolean fromTop)
  {
    int count = Math.abs(points[point]) & 0xf;
    int side = points[point] > 0 ? 1 : -1;
    if (point >= 24) {
      side = point < 26 ? -1 : 1;
    }
    if (count != 0)
    {
      int spacing;
      if (count * 10 > maxHeight) {
        spacing = (maxHeight - 10) / (count - 1);
      } else {
        spacing = 10;
      }
      boolean liftLast = true;
      int y;
      int lift;
      if (fromTop)
      {
        y = baseY - 2;
        lift = 2;
      }
      else
      {
        if (spacing == 10)
        {
          y = baseY - 13 - spacing * (count - 1) + 2;
          liftLast = false;
        }
        else
        {
          y = baseY - 13 + 2;
          spacing = -spacing;
        }
        lift = -2;
      }
      boolean lifted = (pointFlags[point] & 0x10) != 0;
      boolean overlay;
      if (lifted)
      {
        overlay = (frameCounter & 1) == 0;
      }
      else
      {
        lifted = (pointFlags[point] & 8) != 0;
        overlay = lifted;
      }
      for (int i = 0; i < count; i++)
      {
        int drawY = y;
        if (lifted)
        {
          if (liftLast)
          {
            if (i >= count - selectedCount) {
              drawY += lift;
            }
          }
          else if (i < selectedCount)
          {
            drawY += lift;
          }
        }
        checkerSprite.frame = checkerColors[1 + side];
        checkerSprite.drawFrame(0, x, drawY, 0);
        if (drawY != y && overlay) {
          highlightSprite.drawFrame(0, x, drawY, 0);
        }
        y += spacing;
      }
    }
  }

  // Draws the pips of a die face
  final void drawPips(int x, int y, int size, int gap, int value, int color)
  {
    x++;
    y++;
    graphics.setColor(color);
    if (value == 6)
    {
      graphics.fillRect(x, y + gap, size, size);
      graphics.fillRect(x + (gap << 1), y + gap, size, size);
    }
    if (value > 3)
    {
      graphics.fillRect(x + (gap << 1), y, size, size);
      graphics.fillRect(x, y + (gap << 1), size, size);
    }
    if (value > 1)
    {
      graphics.fillRect(x, y, size, size);
      graphics.fillRect(x + (gap << 1), y + (gap << 1), size, size);
    }
    if ((value & 1) == 1) {
      graphics.fillRect(x + gap, y + gap, size, size);
    }
  }

  final int stackHeight(int point, int maxHeight)
  {
    int count;
    int height;
    if ((count = Math.abs(points[point])) == 0) {
      height = 0;
    } else if ((height = 10 * (count - 1) + 13) > maxHeight) {
      height = maxHeight;
    }
    return height;
  }

  final int sign(int value)
  {
    if (value < 0) {
      return -1;
    }
    return 1;
  }

  final void initObstacles()
  {
    for (int i = 0; i < obstacles.length; i++)
    {
      obstacles[i][3] = 0;
      obstacles[i][1] = 0;
      obstacles[i][2] = 0;
      obstacles[i][0] = 0;
    }
    obstacles[1][0] = -100;
    obstacles[1][1] = -100;
    obstacles[1][2] = obstacles[1][0] + 400;
    obstacles[1][3] = 37;
    obstacles[2][0] = -100;
    obstacles[2][1] = 165;
    obstacles[2][2] = obstacles[2][0] + 400;
    obstacles[2][3] = obstacles[2][1] + 100;
    obstacles[3][0] = -100;
    obstacles[3][1] = -100;
    obstacles[3][2] = 3;
    obstacles[3][3] = obstacles[3][1] + 400;
    obstacles[4][0] = 82;
    obstacles[4][1] = -100;
    obstacles[4][2] = obstacles[4][0] + 100;
    obstacles[4][3] = obstacles[4][1] + 400;
    obstacleCount = 5;
  }

  final void rollDice()
  {
    dieValue1 = (int) nextRandom(6L) + 1;
    dieValue2 = (int) nextRandom(6L) + 1;
    // Fixed dice for the tutorial
    if (gameType == 4)
    {
      if (tutorialStage == 1)
      {
        if (direction == -1)
        {
          dieValue1 = 2;
          dieValue2 = 1;
        }
        else
        {
          dieValue1 = 1;
          dieValue2 = 1;
        }
      }
      else if (tutorialStage == 2)
      {
        dieValue1 = 6;
        dieValue2 = 4;
      }
    }
    if (!rerollPending) {
      saveGame(gameType);
    }
    undoSize = 0;
    undoLen = 0;
    die1.setSequence(0);
    die2.setSequence(0);
    initDicePositions();
    deadline = System.currentTimeMillis();
    subState = 8;
  }

  final void initDicePositions()
  {
    int range;
    int offset = range = 39 - dieWidth - 3;
    diceX[0] = 4 + offset;
    diceY[0] = Math.abs(93);
    velocityX[0] = -128;
    velocityY[0] = -128;
    int randomOffset = (int) nextRandom(range);
    diceX[1] = 43 + randomOffset;
    diceY[1] = 93 + (int) nextRandom(16 - dieHeight);
    velocityX[1] = 128;
    velocityY[1] = 128;
    buildObstacles();
  }

  final boolean rectsOverlap(int[] first, int[] second)
  {
    if (first[0] > second[2]) {
      return false;
    }
    if (first[2] < second[0]) {
      return false;
    }
    if (first[1] > second[3]) {
      return false;
    }
    if (first[3] < second[1]) {
      return false;
    }
    return true;
  }

  // Checker stacks the dice can bounce off
  final void buildObstacles()
  {
    obstacleCount = 5;
    int count = 5;
    obstacles[0][3] = 0;
    obstacles[0][2] = 0;
    obstacles[0][1] = 0;
    obstacles[0][0] = 0;
    for (int j = 6; j < 12; j++)
    {
      if (Math.abs(points[j]) != 0)
      {
        obstacles[count][0] = 4 + (11 - j) * 13;
        obstacles[count][1] = 36;
        obstacles[count][2] = obstacles[count][0] + 13 - 1;
        obstacles[count][3] = obstacles[count][1] + stackHeight(j, 57) - 1;
        count++;
      }
    }
    for (int j = 12; j < 18; j++)
    {
      if (Math.abs(points[j]) != 0)
      {
        obstacles[count][3] = 166;
        obstacles[count][1] = obstacles[count][3] - stackHeight(j, 57) + 1;
        obstacles[count][0] = 4 + (j - 12) * 13;
        obstacles[count][2] = obstacles[count][0] + 13 - 1;
        count++;
      }
    }
    obstacleCount = count;
  }

  final int scaledStep(int velocity)
  {
    return sign(velocity) * (Math.abs(velocity) >> 4);
  }

  final boolean isStill(int die)
  {
    if (Math.abs(velocityX[die]) <= 16 && Math.abs(velocityY[die]) <= 16) {
      return true;
    }
    return false;
  }

  final int moveDie(int die)
  {
    int[] box = { 0, 0, 0, 0 };
    int xHits = 2;
    int yHits = 2;
    box[0] = diceX[die];
    box[2] = box[0] + dieWidth - 1;
    box[1] = diceY[die];
    box[3] = box[1] + dieHeight - 1;
    if (Math.abs(velocityX[die]) > 128) {
      velocityX[die] = sign(velocityX[die]) * 128;
    }
    if (Math.abs(velocityY[die]) > 128) {
      velocityY[die] = sign(velocityY[die]) * 128;
    }
    for (int n = 0; n < obstacleCount; n++)
    {
      box[0] = diceX[die] + scaledStep(velocityX[die]);
      box[2] = box[0] + dieWidth - 1;
      if (velocityX[die] != 0 && rectsOverlap(box, obstacles[n]))
      {
        velocityX[die] *= -1;
        xHits--;
        // Obstacle 0 is the other die: pass some momentum on
        if (n == 0)
        {
          velocityX[die == 0 ? 1 : 0] += -sign(velocityX[die]) * 16;
          if (Math.abs(velocityX[die]) <= 16) {
            velocityX[die] = 0;
          } else {
            velocityX[die] += -(sign(velocityX[die]) * 16);
          }
        }
        if (Math.abs(velocityX[die]) <= 8) {
          velocityX[die] = 0;
        } else {
          velocityX[die] += -(sign(velocityX[die]) * 8);
        }
        box[0] = diceX[die];
        box[2] = box[0] + dieWidth - 1;
      }
      box[1] = diceY[die] + scaledStep(velocityY[die]);
      box[3] = box[1] + dieHeight - 1;
      if (velocityY[die] != 0 && rectsOverlap(box, obstacles[n]))
      {
        velocityY[die] *= -1;
        yHits--;
        if (n == 0)
        {
          velocityY[die == 0 ? 1 : 0] += -sign(velocityY[die]) * 16;
          if (Math.abs(velocityY[die]) <= 16) {
            velocityY[die] = 0;
          } else {
            velocityY[die] += -sign(velocityY[die]) * 16;
          }
        }
        if (Math.abs(velocityY[die]) <= 8) {
          velocityY[die] = 0;
        } else {
          velocityY[die] += -sign(velocityY[die]) * 8;
        }
        box[1] = diceY[die];
        box[3] = box[1] + dieHeight - 1;
      }
      if (xHits != 2 || yHits != 2 || velocityX[die] == 0 && velocityY[die] == 0) {
        break;
      }
    }
    if (yHits == 2 && xHits == 2)
    {
      diceX[die] += scaledStep(velocityX[die]);
      diceY[die] += scaledStep(velocityY[die]);
    }
    obstacles[0][0] = diceX[die];
    obstacles[0][1] = diceY[die];
    obstacles[0][2] = obstacles[0][0] + dieWidth - 1;
    obstacles[0][3] = obstacles[0][1] + dieHeight - 1;
    // Friction
    if (Math.abs(velocityX[die]) <= 3) {
      velocityX[die] = 0;
    } else {
      velocityX[die] += -sign(velocityX[die]) * 3;
    }
    if (Math.abs(velocityY[die]) <= 3) {
      velocityY[die] = 0;
    } else {
      velocityY[die] += -sign(velocityY[die]) * 3;
    }
    return 1;
  }

  final void slideDie(int die, int targetX, int targetY, int stepsLeft)
  {
    if (stepsLeft <= 1)
    {
      diceX[die] = targetX;
      diceY[die] = targetY;
      return;
    }
    diceX[die] += (targetX - diceX[die]) / stepsLeft;
    diceY[die] += (targetY - diceY[die]) / stepsLeft;
  }

  final boolean canLandOn(int from, int to)
  {
    if (to >= 0 && to < 24)
    {
      int count;
      if ((count = Math.abs(points[to]) & 0xf) > 1 && points[from] * points[to] < 0) {
        return false;
      }
      return true;
    }
    return false;
  }

  final boolean canBearOffFrom(int point, int die)
  {
    int first = firstCheckerPoint(direction);
    if (direction == 1)
    {
      if (first >= 18 && first < 24 && (die == 24 - point || die > 24 - point && point == first)) {
        return true;
      }
    }
    else if (first >= 0 && first < 6 && (die == point + 1 || die > point + 1 && point == first))
    {
      return true;
    }
    return false;
  }

  final boolean canBearOffAfter(int bearPoint, int die, int from, int to, int count)
  {
    if (!canLandOn(from, to)) {
      return false;
    }
    int dir = points[from] > 0 ? 1 : -1;
    byte savedFrom = points[from];
    byte savedTo = points[to];
    points[to] += count * dir;
    points[from] -= count * dir;
    boolean result = canBearOffFrom(bearPoint, die);
    points[from] = savedFrom;
    points[to] = savedTo;
    return result;
  }

  final boolean hasMoveAvailable()
  {
    if (points[25 + direction] != 0)
    {
      int point;
      if (direction == -1) {
        point = 23;
      } else {
        point = 0;
      }
      int i = 0;
      while (i < 6)
      {
        if (points[point] * direction >= -1) {
          return true;
        }
        i++;
        point += direction;
      }
      return false;
    }
    for (int i = 0; i < 24; i++)
    {
      if (points[i] * direction > 0)
      {
        int target = i + direction;
        for (int k = 0; k < 6 && target >= 0 && target < 24; k++, target += direction)
        {
          if (points[target] * direction >= -1) {
            return true;
          }
        }
      }
    }
    int first = firstCheckerPoint(direction);
    if (direction == -1 && first < 6) {
      return true;
    }
    if (direction == 1 && first >= 18) {
      return true;
    }
    return false;
  }

  final boolean canContinueMove()
  {
    if (points[25 + direction] != 0)
    {
      int entry1 = direction == 1 ? dieValue1 - 1 : 24 - dieValue1;
      if (canMove1 && points[entry1] * direction >= -1) {
        return true;
      }
      int entry2 = direction == 1 ? dieValue2 - 1 : 24 - dieValue2;
      if (canMove2 && points[entry2] * direction >= -1) {
        return true;
      }
      return false;
    }
    if (dieValue1 == dieValue2)
    {
      if (doublesLeft == 0) {
        return false;
      }
      for (int j = 0; j < 24; j++) {
        if (points[j] * direction > 0 && (canLandOn(j, j + direction * dieValue1) || canBearOffFrom(j, dieValue1))) {
          return true;
        }
      }
    }
    else
    {
      if (!canMove1 && !canMove2) {
        return false;
      }
      for (int j = 0; j < 24; j++) {
        if (points[j] * direction > 0
            && (canMove1 && (canLandOn(j, j + direction * dieValue1) || canBearOffFrom(j, dieValue1)) || canMove2 && (canLandOn(j, j + direction * dieValue2) || canBearOffFrom(j, dieValue2)))) {
          return true;
        }
      }
    }
    return false;
  }

  final int firstCheckerPoint(int side)
  {
    if (points[25 + side] != 0) {
      return 25 + side;
    }
    if (side == -1)
    {
      for (int i = 23; i >= 0; i--) {
        if (points[i] < 0) {
          return i;
        }
      }
    }
    else
    {
      for (int i = 0; i < 24; i++) {
        if (points[i] > 0) {
          return i;
        }
      }
    }
    return -1;
  }

  // Marks the points the selected checker may move to; -2 only clears, -1 handles the bar
  final void showMoves(int from)
  {
    for (int i = 0; i < 28; i++)
    {
      if ((pointFlags[i] & 4) != 0)
      {
        pointFlags[i] &= ~4;
        pointFlags[i] |= 3;
      }
      pointMoves[i] = 0;
    }
    if (from < -1) {
      return;
    }
    int onBar;
    if ((onBar = points[25 + direction] * direction) > 0)
    {
      int entry = direction == 1 ? dieValue1 - 1 : 24 - dieValue1;
      if (dieValue1 == dieValue2)
      {
        int steps;
        if ((steps = (doublesLeft - onBar) / selectedCount + 1) <= 0) {
          steps = 1;
        }
        int k = 0;
        for (; k < steps && points[entry] * direction >= -1; entry += direction * dieValue1, k++)
        {
          pointFlags[entry] |= 5;
          pointMoves[entry] = (byte) ((k + 1) * selectedCount);
        }
      }
      else
      {
        if (canMove1 && points[entry] * direction >= -1)
        {
          pointFlags[entry] |= 5;
          pointMoves[entry] |= 8;
          int next = entry + direction * dieValue2;
          if (onBar < 2 && canMove2 && points[next] * direction >= -1)
          {
            pointFlags[next] |= 5;
            pointMoves[next] |= 0x18;
          }
        }
        int entry2 = direction == 1 ? dieValue2 - 1 : 24 - dieValue2;
        if (canMove2 && points[entry2] * direction >= -1)
        {
          pointFlags[entry2] |= 5;
          pointMoves[entry2] |= 0x10;
          int next = entry2 + direction * dieValue1;
          if (onBar < 2 && canMove1 && points[next] * direction >= -1)
          {
            pointFlags[next] |= 5;
            pointMoves[next] |= 0x18;
          }
        }
      }
      return;
    }
    if (from < 0) {
      return;
    }
    int dir = points[from] >= 0 ? 1 : -1;
    if (dieValue1 == dieValue2)
    {
      int target = from + dir * dieValue1;
      int k = 0;
      while (k < doublesLeft / selectedCount)
      {
        if (canLandOn(from, target))
        {
          pointFlags[target] |= 5;
          pointMoves[target] = (byte) ((k + 1) * selectedCount);
          target += dir * dieValue1;
          k++;
          continue;
        }
        int last = target - dir * dieValue1;
        if (canBearOffAfter(last, dieValue1, from, last, selectedCount))
        {
          pointFlags[26 + direction] |= 5;
          pointMoves[26 + direction] = (byte) ((k + 1) * selectedCount);
          return;
        }
        return;
      }
      return;
    }
    boolean firstOk = false;
    boolean secondOk = false;
    if (canMove1)
    {
      int target = from + dir * dieValue1;
      if (canLandOn(from, target))
      {
        pointFlags[target] |= 5;
        pointMoves[target] |= 8;
        firstOk = true;
      }
      else if (canBearOffFrom(from, dieValue1))
      {
        pointFlags[26 + direction] |= 5;
        pointMoves[26 + direction] |= 8;
      }
    }
    if (canMove2)
    {
      int target = from + dir * dieValue2;
      if (canLandOn(from, target))
      {
        pointFlags[target] |= 5;
        pointMoves[target] |= 0x10;
        secondOk = true;
      }
      else if (canBearOffFrom(from, dieValue2) && ((pointMoves[26 + direction] & 8) == 0 || selectedCount > 1))
      {
        pointFlags[26 + direction] |= 5;
        pointMoves[26 + direction] |= 0x10;
      }
    }
    if (canMove1 && canMove2 && (firstOk || secondOk))
    {
      int target = from + dir * (dieValue1 + dieValue2);
      if (canLandOn(from, target))
      {
        pointFlags[target] |= 5;
        pointMoves[target] |= 0x18;
      }
      int viaFirst = from + dir * dieValue1;
      int viaSecond = from + dir * dieValue2;
      if ((canBearOffAfter(viaFirst, dieValue2, from, viaFirst, 1) || canBearOffAfter(viaSecond, dieValue1, from, viaSecond, 1))
          && (pointMoves[26 + direction] & 0x18) == 0)
      {
        pointFlags[26 + direction] |= 5;
        pointMoves[26 + direction] |= 0x18;
      }
    }
  }

  final void updateAfterMove(int from, int to)
  {
    if (dieValue1 == dieValue2)
    {
      doublesLeft -= pointMoves[to] & 7;
      canMove1 = canMove2 = doublesLeft != 0;
    }
    else
    {
      canMove1 &= (pointMoves[to] & 8) == 0;
      canMove2 &= (pointMoves[to] & 0x10) == 0;
    }
    blotsHit[1 - direction] += hitCount;
    hitCount = 0;
    redrawFlags |= 2;
  }

  final boolean isGameOver()
  {
    if (Math.abs(points[27]) != 15 && Math.abs(points[25]) != 15)
    {
      if (concededSide != 0) {
        return true;
      }
      return false;
    }
    return true;
  }

  // The save record holds four slots of 62 bytes; slot 0 keeps settings and records
  final void loadGame(int slot)
  {
    int found = 1;
    try
    {
      recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(saveBuffer, 0, 250);
        found = 0;
      }
      else
      {
        recordStore.getRecord(1, saveBuffer, 0);
      }
    }
    catch (Exception e) {}
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e) {}
    if (found == 0)
    {
      saveGame(0);
      return;
    }
    savedSlots = saveBuffer[0];
    int j = slot * 250 / 4;
    if (slot == 0)
    {
      j++;
      tutorialDone = saveBuffer[j++];
      soundOff = (byte) (1 - saveBuffer[j++]);
      wins[0] = saveBuffer[j++];
      wins[1] = saveBuffer[j++];
      wins[2] = saveBuffer[j++];
      bestScore = ((saveBuffer[j++] & 0xff) << 24) + ((saveBuffer[j++] & 0xff) << 16) + ((saveBuffer[j++] & 0xff) << 8) + (saveBuffer[j++] & 0xff);
      highScore = ((saveBuffer[j++] & 0xff) << 24) + ((saveBuffer[j++] & 0xff) << 16) + ((saveBuffer[j++] & 0xff) << 8) + (saveBuffer[j++] & 0xff);
      level = saveBuffer[j++];
      canReroll = saveBuffer[j++] == 1;
      canSetDice = saveBuffer[j++] == 1;
      checkerColors[2] = saveBuffer[j++];
      checkerColors[0] = saveBuffer[j++];
      diceColor = saveBuffer[j++];
      die1.sheet.frame = diceColor;
      aiLevel = (byte) (2 - saveBuffer[j++]);
    }
    if (slot == 1 || slot == 2 || slot == 3)
    {
      for (int k = 0; k < 28; k++) {
        points[k] = saveBuffer[j++];
      }
      blotsHit[2] = saveBuffer[j++];
      blotsHit[0] = saveBuffer[j++];
      scores[2] = saveBuffer[j++];
      scores[0] = saveBuffer[j++];
      direction = saveBuffer[j++];
      dieValue1 = saveBuffer[j++];
      dieValue2 = saveBuffer[j++];
      cubeExponent = saveBuffer[j++];
      doubleOffered = saveBuffer[j++] == 1;
      aiLevel = (byte) (2 - saveBuffer[j++]);
      humanParity = saveBuffer[j++];
      concededSide = saveBuffer[j++];
      doubleRefused = saveBuffer[j++] == 1;
      checkerColors[2] = saveBuffer[j++];
      checkerColors[0] = saveBuffer[j++];
      nameIds[2] = saveBuffer[j++];
      nameIds[0] = saveBuffer[j++];
      diceColor = saveBuffer[j++];
      die1.sheet.frame = diceColor;
      wonGammon = saveBuffer[j++] == 1;
      wonBackgammon = saveBuffer[j++] == 1;
      gameScore = ((saveBuffer[j++] & 0xff) << 24) + ((saveBuffer[j++] & 0xff) << 16) + ((saveBuffer[j++] & 0xff) << 8) + (saveBuffer[j++] & 0xff);
      totalScore = ((saveBuffer[j++] & 0xff) << 24) + ((saveBuffer[j++] & 0xff) << 16) + ((saveBuffer[j++] & 0xff) << 8) + (saveBuffer[j++] & 0xff);
      savedTotal = totalScore;
    }
    if (slot == 2) {
      difficulty = saveBuffer[j];
    }
  }

  final void saveGame(int slot)
  {
    if (slot == 4) {
      return;
    }
    try
    {
      recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
      recordStore.getRecord(1, saveBuffer, 0);
      savedSlots |= 1 << slot;
      saveBuffer[0] = (byte) savedSlots;
    }
    catch (Exception e) {}
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e) {}
    int i = slot * 250 / 4;
    if (slot == 0)
    {
      saveBuffer[i++] |= savedSlots;
      saveBuffer[i++] = tutorialDone;
      saveBuffer[i++] = (byte) (1 - soundOff);
      saveBuffer[i++] = wins[0];
      saveBuffer[i++] = wins[1];
      saveBuffer[i++] = wins[2];
      saveBuffer[i++] = (byte) (bestScore >> 24 & 0xff);
      saveBuffer[i++] = (byte) (bestScore >> 16 & 0xff);
      saveBuffer[i++] = (byte) (bestScore >> 8 & 0xff);
      saveBuffer[i++] = (byte) (bestScore & 0xff);
      saveBuffer[i++] = (byte) (highScore >> 24 & 0xff);
      saveBuffer[i++] = (byte) (highScore >> 16 & 0xff);
      saveBuffer[i++] = (byte) (highScore >> 8 & 0xff);
      saveBuffer[i++] = (byte) (highScore & 0xff);
      saveBuffer[i++] = level;
      saveBuffer[i++] = (byte) (canReroll ? 1 : 0);
      saveBuffer[i++] = (byte) (canSetDice ? 1 : 0);
      saveBuffer[i++] = checkerColors[2];
      saveBuffer[i++] = checkerColors[0];
      saveBuffer[i++] = diceColor;
      saveBuffer[i++] = (byte) (2 - aiLevel);
    }
    if (slot == 1 || slot == 2 || slot == 3)
    {
      for (int j = 0; j < 28; j++) {
        saveBuffer[i++] = points[j];
      }
      saveBuffer[i++] = (byte) blotsHit[2];
      saveBuffer[i++] = (byte) blotsHit[0];
      saveBuffer[i++] = (byte) scores[2];
      saveBuffer[i++] = (byte) scores[0];
      saveBuffer[i++] = (byte) direction;
      saveBuffer[i++] = (byte) dieValue1;
      saveBuffer[i++] = (byte) dieValue2;
      saveBuffer[i++] = (byte) cubeExponent;
      saveBuffer[i++] = (byte) (doubleOffered ? 1 : 0);
      saveBuffer[i++] = (byte) (2 - aiLevel);
      saveBuffer[i++] = (byte) humanParity;
      saveBuffer[i++] = (byte) concededSide;
      saveBuffer[i++] = (byte) (doubleRefused ? 1 : 0);
      saveBuffer[i++] = checkerColors[2];
      saveBuffer[i++] = checkerColors[0];
      saveBuffer[i++] = (byte) nameIds[2];
      saveBuffer[i++] = (byte) nameIds[0];
      saveBuffer[i++] = diceColor;
      saveBuffer[i++] = (byte) (wonGammon ? 1 : 0);
      saveBuffer[i++] = (byte) (wonBackgammon ? 1 : 0);
      saveBuffer[i++] = (byte) (gameScore >> 24 & 0xff);
      saveBuffer[i++] = (byte) (gameScore >> 16 & 0xff);
      saveBuffer[i++] = (byte) (gameScore >> 8 & 0xff);
      saveBuffer[i++] = (byte) (gameScore & 0xff);
      saveBuffer[i++] = (byte) (totalScore >> 24 & 0xff);
      saveBuffer[i++] = (byte) (totalScore >> 16 & 0xff);
      saveBuffer[i++] = (byte) (totalScore >> 8 & 0xff);
      saveBuffer[i++] = (byte) (totalScore & 0xff);
    }
    if (slot == 2) {
      saveBuffer[i] = difficulty;
    }
    try
    {
      recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
      recordStore.setRecord(1, saveBuffer, 0, 250);
    }
    catch (Exception e) {}
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e) {}
  }

  final void clearSave(int slot)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
      recordStore.getRecord(1, saveBuffer, 0);
      savedSlots &= ~(1 << slot);
      saveBuffer[0] = (byte) savedSlots;
    }
    catch (Exception e) {}
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e) {}
    int i = slot * 250 / 4;
    byte flags = saveBuffer[0];
    for (int j = 0; j < 62; j++) {
      saveBuffer[i++] = 0;
    }
    saveBuffer[0] = flags;
    try
    {
      recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
      recordStore.setRecord(1, saveBuffer, 0, 250);
    }
    catch (Exception e) {}
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e) {}
  }

  final void openMenu(int kind)
  {
    menuCount = 0;
    menuTextCount = 0;
    menuLeftSoftkey = 1;
    menuRightSoftkey = 0;
    switch (kind)
    {
    case 0:
      newGame = false;
      gameType = 0;
      messageTitleId = -1;
      scores[0] = 0;
      scores[2] = 0;
      menuIds[menuCount++] = 0;
      if (savedSlots > 1) {
        menuIds[menuCount++] = 1;
      }
      menuIds[menuCount++] = 2;
      menuIds[menuCount++] = 3;
      menuIds[menuCount++] = 4;
      menuIds[menuCount++] = 5;
      menuLeftSoftkey = -1;
      break;
    case 1:
      menuIds[menuCount++] = 6;
      menuIds[menuCount++] = 7;
      menuIds[menuCount++] = 8;
      menuIds[menuCount++] = 9;
      inGameMenu = false;
      break;
    case 2:
      hasContinue = false;
      if (!newGame && gameType != 0)
      {
        hasContinue = true;
        menuIds[menuCount++] = 10;
        menuTextIds[menuTextCount++] = 23;
      }
      menuIds[menuCount++] = 11;
      menuTextIds[menuTextCount++] = 29 + soundOff;
      if (gameType == 3) {
        menuIds[menuCount++] = 14;
      } else {
        menuIds[menuCount++] = 12;
      }
      menuTextIds[menuTextCount++] = 34 + checkerColors[2];
      if (gameType == 3) {
        menuIds[menuCount++] = 15;
      } else {
        menuIds[menuCount++] = 13;
      }
      menuTextIds[menuTextCount++] = 34 + checkerColors[0];
      if (!newGame && gameType != 3)
      {
        menuIds[menuCount++] = 16;
        menuTextIds[menuTextCount++] = 31 + aiLevel;
      }
      if (level > 0)
      {
        menuIds[menuCount++] = 17;
        menuTextIds[menuTextCount++] = 41 + diceColor;
      }
      break;
    case 3:
      menuIds[menuCount++] = 18;
      if (gameType != 3 && gameType != 4) {
        menuIds[menuCount++] = 19;
      }
      menuIds[menuCount++] = 2;
      menuIds[menuCount++] = 20;
      menuIds[menuCount++] = 5;
      menuLeftSoftkey = -1;
      savedText = pendingText;
      savedMessageMode = messageMode;
      savedTitleId = messageTitleId;
      savedAction = messageAction;
      break;
    case 4:
      if ((savedSlots & 2) != 0) {
        menuIds[menuCount++] = 6;
      }
      if ((savedSlots & 4) != 0) {
        menuIds[menuCount++] = 7;
      }
      if ((savedSlots & 8) != 0) {
        menuIds[menuCount++] = 8;
      }
      inGameMenu = true;
      break;
    case 5:
      menuIds[menuCount++] = 21;
      menuIds[menuCount++] = 22;
      menuLeftSoftkey = -1;
      break;
    default:
      break;
    }
    screenState = 2;
    menuKind = kind;
    menuSelection = 0;
    frameCounter = -1;
    resetClip();
  }

  final void drawMenu()
  {
    if (redrawFlags == 63)
    {
      listStart = 0;
      listEnd = menuCount;
      redrawFlags = 0;
    }
    drawClipped(menuBackground, 0, 0);
    rectCount = 0;
    int y = 69 + listStart * 18;
    int i = listStart;
    while (i < listEnd)
    {
      String label = getString(menuIds[i]) + (menuTextCount != 0 ? getString(menuTextIds[i]) : "");
      textDrawer.drawText(label, 88, y, 1);
      i++;
      y += 18;
    }
    int selectedY = 69 + 18 * menuSelection;
    String label = getString(menuIds[menuSelection]) + (menuTextCount != 0 ? getString(menuTextIds[menuSelection]) : "");
    textDrawer.measure(label);
    int width = SpriteSheet.textWidth;
    menuCursor.advance(true);
    int left = (176 - width >> 1) - 3 - 18 + 1;
    int top = selectedY - 5 + 1;
    int span = width + 6 + 36;
    menuCursor.setPosition(left, top);
    menuCursor.draw(0, 0, 0, false);
    markOccupiedRegions(menuCursor.getBounds());
    menuCursor.setPosition(left + span - 18, top);
    menuCursor.draw(0, 0, 0, false);
    markOccupiedRegions(menuCursor.getBounds());
    listStart = 0;
    listEnd = 0;
    if ((keysPressed & 0x402) != 0)
    {
      menuSelection--;
      if (menuSelection < 0) {
        menuSelection = menuCount - 1;
      }
    }
    if ((keysPressed & 0x10040) != 0)
    {
      menuSelection++;
      if (menuSelection >= menuCount) {
        menuSelection = 0;
      }
    }
    if ((keysPressed & 0x1004) != 0) {
      activateMenuItem(-1, left, top, span, 18);
    }
    if ((keysPressed & 0xd06020) != 0) {
      activateMenuItem(1, left, top, span, 18);
    }
    if ((keysPressed & 0x200000) != 0)
    {
      // Both players may not use the same checker colour
      if (menuKind == 2 && checkerColors[0] == checkerColors[2])
      {
        checkerColors[0]++;
        checkerColors[0] %= (level < 10 ? level + 6 >> 1 : 7);
        if (!hasContinue && !newGame) {
          saveGame(0);
        }
      }
      handleMenuBack();
    }
    if (menuKind == 2 && (menuSelection < 2 - (hasContinue ? 0 : 1) || menuSelection > 3 - (hasContinue ? 0 : 1)) && checkerColors[0] == checkerColors[2])
    {
      checkerColors[0]++;
      checkerColors[0] %= (level < 10 ? level + 6 >> 1 : 7);
      menuTextIds[2 - (hasContinue ? 0 : 1)] = 34 + checkerColors[2];
      menuTextIds[3 - (hasContinue ? 0 : 1)] = 34 + checkerColors[0];
      if (!hasContinue && !newGame) {
        saveGame(0);
      }
      resetClip();
    }
  }

  final void handleMenuBack()
  {
    int kind = menuKind;
    switch (menuKind)
    {
    case 1:
    case 4:
      openMenu(0);
      if (kind == 4)
      {
        menuSelection = 1;
        return;
      }
      break;
    case 2:
      if (newGame)
      {
        openMenu(3);
        menuSelection = 1 + (gameType != 3 && gameType != 4 ? 1 : 0);
        return;
      }
      if (gameType == 0)
      {
        openMenu(0);
        menuSelection = 1 + (savedSlots > 1 ? 1 : 0);
        return;
      }
      if (inGameMenu)
      {
        openMenu(4);
        menuSelection = gameType - 1;
        gameType = 0;
        return;
      }
      openMenu(1);
      menuSelection = gameType - 1;
      gameType = 0;
      break;
    case 6:
      openMenu(0);
      menuSelection = 2 + (savedSlots > 1 ? 1 : 0);
      return;
    case 7:
      openMenu(0);
      menuSelection = 3 + (savedSlots > 1 ? 1 : 0);
      return;
    default:
      break;
    }
  }

  final void activateMenuItem(int step, int x, int y, int w, int h)
  {
    boolean refresh = false;
    // Left and right only change option values
    if ((keysPressed & 0x5024) != 0 && menuIds[menuSelection] != 14 && menuIds[menuSelection] != 15 && menuIds[menuSelection] != 12
        && menuIds[menuSelection] != 13 && menuIds[menuSelection] != 11 && menuIds[menuSelection] != 16 && menuIds[menuSelection] != 17) {
      return;
    }
    switch (menuIds[menuSelection])
    {
    case 0:
      pendingGameType = 0;
      openMenu(1);
      break;
    case 1:
      openMenu(4);
      break;
    case 2:
      openMenu(2);
      break;
    case 3:
      screenState = 14;
      frameCounter = -1;
      break;
    case 4:
      screenState = 10;
      helpPage = 0;
      break;
    case 5:
      pendingText = getString(183);
      confirmed = false;
      frameCounter = -1;
      messageAction = 6;
      messageMode = 1;
      deadline = System.currentTimeMillis();
      screenState = 15;
      break;
    case 6:
      resetRound();
      beginGame((byte) 1);
      break;
    case 7:
      resetRound();
      beginGame((byte) 2);
      break;
    case 8:
      resetRound();
      beginGame((byte) 3);
      break;
    case 9:
      pendingGameType = 0;
      startTutorial(true);
      break;
    case 10:
      savedTotal = 0;
      totalScore = 0;
      if (tutorialDone == 0 && gameType != 3)
      {
        pendingGameType = gameType;
        startTutorial(true);
        break;
      }
      startMatch();
      break;
    case 11:
      soundOff = (byte) (1 - soundOff);
      menuTextIds[menuSelection] = 29 + soundOff;
      saveGame(0);
      if (soundOff == 1) {
        stopMusic();
      }
      refresh = true;
      break;
    case 12:
    case 13:
    case 14:
    case 15:
    {
      int side;
      if (menuIds[menuSelection] != 12 && menuIds[menuSelection] != 14) {
        side = -1;
      } else {
        side = 1;
      }
      checkerColors[1 + side] += step + (level < 10 ? level + 6 >> 1 : 7);
      checkerColors[1 + side] %= (level < 10 ? level + 6 >> 1 : 7);
      menuTextIds[2 - (hasContinue ? 0 : 1)] = 34 + checkerColors[2];
      menuTextIds[3 - (hasContinue ? 0 : 1)] = 34 + checkerColors[0];
      refresh = true;
      break;
    }
    case 16:
      aiLevel -= step;
      if (aiLevel < 0) {
        aiLevel = 2;
      }
      if (aiLevel > 2) {
        aiLevel = 0;
      }
      menuTextIds[menuSelection] = 31 + aiLevel;
      refresh = true;
      if (!hasContinue && !newGame) {
        saveGame(0);
      }
      break;
    case 17:
      diceColor += step + (level < 10 ? level + 3 >> 1 : 6);
      diceColor %= (level < 10 ? level + 3 >> 1 : 6);
      menuTextIds[menuSelection] = 41 + diceColor;
      die1.sheet.frame = diceColor;
      refresh = true;
      if (!hasContinue && !newGame) {
        saveGame(0);
      }
      break;
    case 18:
      screenState = 6;
      frameCounter = -1;
      resetClip();
      pendingText = savedText;
      messageMode = savedMessageMode;
      messageTitleId = savedTitleId;
      messageAction = savedAction;
      break;
    case 19:
    {
      int stake;
      if (points[27] == 0)
      {
        if (isBackgammon(-1)) {
          stake = 3 << cubeExponent;
        } else {
          stake = 2 << cubeExponent;
        }
      }
      else
      {
        stake = 1 << cubeExponent;
      }
      pendingText = getString(193);
      if (stake == 1) {
        pendingText = pendingText + getString(194);
      } else {
        pendingText = pendingText + (stake + getString(195));
      }
      pendingText = pendingText + getString(196);
      confirmed = false;
      messageMode = 1;
      messageAction = 7;
      deadline = System.currentTimeMillis();
      screenState = 15;
      break;
    }
    case 20:
      gameType = 0;
      openMenu(0);
      break;
    case 21:
      frameCounter = -1;
      opponentLevel = -1;
      screenState = 8;
      totalScore = savedTotal;
      scores[0] = 0;
      scores[2] = 0;
      break;
    case 22:
      openMenu(0);
      break;
    default:
      break;
    }
    if (refresh)
    {
      rectCount = 0;
      addClipRect(x, y, w, h);
      listStart = menuSelection;
      listEnd = menuSelection + 1;
    }
  }

  final void beginGame(byte type)
  {
    gameType = type;
    if (inGameMenu)
    {
      levelUpPending = false;
      newGame = true;
      frameCounter = -1;
      loadGame(gameType);
      screenState = 6;
      if (isGameOver())
      {
        frameCounter = -1;
        screenState = 5;
      }
      else if (direction != 1 && gameType != 3)
      {
        if (dieValue1 == -1 && dieValue2 == -1)
        {
          offerDouble();
        }
        else
        {
          moveRequested = true;
          deadline = System.currentTimeMillis() + 1000;
          subState = 6;
          prepareTurn();
        }
      }
      else if (dieValue1 == -1 && dieValue2 == -1)
      {
        subState = 0;
      }
      else
      {
        startTurn();
      }
      resetClip();
      return;
    }
    if (gameType == 3)
    {
      nameIds[2] = 51;
      nameIds[0] = 52;
    }
    else
    {
      nameIds[2] = 50;
      nameIds[0] = 96 + (int) nextRandom(16L);
    }
    openMenu(2);
  }

  final void prepareTurn()
  {
    leftDie = diceX[0] < diceX[1] ? 0 : 1;
    slideDie(leftDie, 43 - dieWidth / 2 - dieWidth - 1, 101 - dieHeight / 2, 0);
    slideDie(leftDie == 0 ? 1 : 0, 43 + dieWidth / 2 + 1, 101 - dieHeight / 2, 0);
    die1.setSequence(1);
    die2.setSequence(1);
    if (dieValue1 == dieValue2) {
      doublesLeft = 4;
    } else {
      doublesLeft = 0;
    }
    canMove1 = true;
    canMove2 = true;
    needsRedraw = true;
    redrawFlags |= 2;
  }

  final void startTurn()
  {
    prepareTurn();
    cursorPoint = 0;
    savedPoint = firstCheckerPoint(-direction);
    lastPoint = firstCheckerPoint(direction);
    beginMoveFrom(lastPoint);
    redrawFlags |= 2;
    die1.setSequence(1);
    die2.setSequence(1);
  }

  final void startMatch()
  {
    rerollPending = false;
    if (pendingGameType != 0)
    {
      gameType = pendingGameType;
      pendingGameType = 0;
    }
    opponentLevel = -1;
    resetRound();
    screenState = 8;
    matchAiLevel = aiLevel;
    if (gameType == 2) {
      difficulty = 0;
    } else if (gameType == 1) {
      difficulty = 5;
    } else {
      screenState = 3;
    }
    gameScore = 0;
    resetClip();
    newGame = true;
    frameCounter = -1;
  }

  final void drawInfo()
  {
    if (frameCounter == 0)
    {
      drawBackdrop(false, false, false);
      textDrawer.drawText(getString(84), 88, 8, 1);
      medalSprite.frame = 0;
      medalSprite.drawFrame(0, 30, 24, 0);
      medalSprite.frame = 1;
      medalSprite.drawFrame(0, 72, 24, 0);
      medalSprite.frame = 2;
      medalSprite.drawFrame(0, 114, 24, 0);
      textDrawer.drawText("" + wins[0], 46, 59, 1);
      textDrawer.drawText("" + wins[1], 88, 59, 1);
      textDrawer.drawText("" + wins[2], 130, 59, 1);
      textDrawer.drawText(getString(85), 88, 92, 1);
      textDrawer.drawText("" + bestScore, 88, 106, 1);
      textDrawer.drawText(getString(86), 88, 120, 1);
      textDrawer.drawText("" + highScore, 88, 134, 1);
      textDrawer.drawText(getString(87) + (level + (level < 10 ? 1 : 0)) + " (" + 10 + ")", 88, 162, 1);
    }
    if ((keysPressed & 0x302000) != 0)
    {
      menuKind = 6;
      handleMenuBack();
    }
  }

  final void drawMessageOptions(int y)
  {
    int width = 0;
    int optionY = 0;
    int firstOption = 197;
    switch (messageMode)
    {
    case 3:
      firstOption = 201;
      break;
    case 4:
      firstOption = 199;
      break;
    default:
      break;
    }
    if (messageMode == 2)
    {
      optionY = y;
      textDrawer.drawText(getString(203), 88, optionY, 1);
      width = SpriteSheet.textWidth;
      confirmed = true;
    }
    else
    {
      for (int i = 0; i < 2; i++)
      {
        textDrawer.drawText(getString(firstOption + i), 88, y, 1);
        if (confirmed == (i == 0))
        {
          width = SpriteSheet.textWidth;
          optionY = y;
        }
        y += 18;
      }
      if ((keysPressed & 0x10442) != 0) {
        confirmed = !confirmed;
      }
    }
    menuCursor.advance(true);
    menuCursor.setPosition((176 - width >> 1) - 3 - menuCursor.getFrameWidth(), optionY - 5 + 1);
    menuCursor.draw(0, 0, 0, false);
    menuCursor.setPosition((176 + width >> 1) + 3, optionY - 5 + 1);
    menuCursor.draw(0, 0, 0, false);
    // Ignore input while the box is still appearing
    if (deadline > System.currentTimeMillis()) {
      keysPressed = 0;
    }
  }

  final void drawMessage()
  {
    messageLines[0] = getString(23);
    int pos = 0;
    int line = 0;
    int lineWidth = 0;
    if (pendingText.charAt(pendingText.length() - 1) != ' ') {
      pendingText = pendingText + " ";
    }
    // Word wrap
    while (pos < pendingText.length() - 1)
    {
      int end = pendingText.indexOf(" ", pos + 1);
      String word = pendingText.substring(pos, end);
      textDrawer.measure(word);
      if ((lineWidth += SpriteSheet.textWidth) < 154)
      {
        messageLines[line] = messageLines[line] + word;
        pos = end;
        continue;
      }
      line++;
      messageLines[line] = getString(23);
      pos++;
      lineWidth = 0;
    }
    int lineCount = line + 2;
    if (messageTitleId != -1) {
      lineCount++;
    }
    int height = lineCount * 14 + (messageMode == 2 ? 1 : 2) * 18;
    int top = 204 - height >> 1;
    graphics.setColor(4456538);
    graphics.fillRect(6, top, 164, height);
    graphics.setColor(7995628);
    graphics.drawRect(3, top - 3, 169, height + 5);
    graphics.setColor(3724031);
    graphics.drawRect(4, top - 2, 167, height + 3);
    graphics.setColor(2765820);
    graphics.drawRect(5, top - 1, 165, height + 1);
    top += 7;
    if (messageTitleId != -1)
    {
      textDrawer.drawText(getString(messageTitleId), 88, top, 1);
      top += 14;
    }
    for (int i = 0; i <= line; i++)
    {
      textDrawer.drawText(messageLines[i], 88, top, 1);
      top += 14;
    }
    drawMessageOptions(top + 9);
  }

  final void drawConfirmBox()
  {
    drawMessageOptions(93);
    drawBounds[0] = 33;
    drawBounds[1] = 84;
    drawBounds[2] = 143;
    drawBounds[3] = 112;
    markOccupiedRegions(drawBounds);
  }

  final void drawAbout()
  {
    String page = getString(205 + helpPage);
    int pos = -1;
    menuBackground.drawFrame(0, 0, 0, 0);
    int lines = 0;
    // Lines are terminated by '*'
    while (pos != page.lastIndexOf(42, page.length()))
    {
      pos = page.indexOf(42, pos + 1);
      lines++;
    }
    int y;
    int top = y = (259 - lines * 18) / 2;
    int end;
    for (int start = -1; start != page.lastIndexOf(42, page.length()); start = end)
    {
      end = page.indexOf(42, start + 1);
      if (page.substring(start + 1, end).indexOf("x.x.x") > 0) {
        textDrawer.drawText(page.substring(start + 1, page.indexOf("x.x.x")) + cMIDlet.instance.getAppProperty("MIDlet-Version"), 88, y, 1);
      } else {
        textDrawer.drawText(page.substring(start + 1, end), 88, y, 1);
      }
      y += 18;
    }
    if (helpPage != 6) {
      cursorSprite.drawFrame(0, 82, y + 2, 0);
    }
    if (helpPage != 0) {
      cursorSprite.drawFrame(1, 82, top - 15, 0);
    }
    if ((keysPressed & 0x402) != 0)
    {
      helpPage--;
      if (helpPage < 0) {
        helpPage = 0;
      }
    }
    if ((keysPressed & 0x10040) != 0)
    {
      helpPage++;
      if (helpPage >= 7) {
        helpPage--;
      }
    }
    if ((keysPressed & 0x200000) != 0)
    {
      menuKind = 7;
      handleMenuBack();
    }
  }

  final void drawBackdrop(boolean medals, boolean figure, boolean winner)
  {
    if (frameCounter == 0)
    {
      boardSprites[0].drawFrame(0, slotOffsets[0][0], slotOffsets[0][1], 0);
      boardSprites[0].drawFrame(0, slotOffsets[3][0], slotOffsets[3][1], 0);
      boardBackground.drawFrame(0, 0, 0, 2);
      boardBackground.drawFrame(0, 0, 190, 0);
      if (medals)
      {
        medalSprite.frame = 0;
        medalSprite.drawFrame(0, 50, 5, 0);
        medalSprite.frame = 1;
        medalSprite.drawFrame(0, 72, 10, 0);
        medalSprite.frame = 2;
        medalSprite.drawFrame(0, 94, 5, 0);
      }
      if (figure)
      {
        if (winner)
        {
          winSprite.drawFrame(0, 0, 89, 0);
          return;
        }
        loseSprite.drawFrame(0, 0, 89, 0);
      }
    }
  }

  final void afterGameResult()
  {
    resetRound();
    if (scores[2] >= 5)
    {
      if (gameType != 2)
      {
        openMenu(0);
        return;
      }
      if (difficulty == 4)
      {
        screenState = 7;
        frameCounter = -1;
        levelUpPending = false;
        return;
      }
      if (difficulty == 1 && !levelUpPending && level < 10 && level % 2 == 0)
      {
        screenState = 13;
        frameCounter = -1;
        levelUpPending = true;
        return;
      }
      screenState = 8;
      frameCounter = -1;
      opponentLevel = -1;
      difficulty++;
      if (difficulty < 3) {
        matchAiLevel = aiLevel;
      }
      if (difficulty >= 3) {
        matchAiLevel = (byte) (aiLevel - 1);
      }
      if (matchAiLevel < 0) {
        matchAiLevel = 0;
      }
      // Next opponent name
      nameIds[0] -= 96;
      nameIds[0]++;
      nameIds[0] %= 16;
      nameIds[0] += 96;
      savedTotal = totalScore;
      if (matchAiLevel < 0)
      {
        matchAiLevel = 0;
        return;
      }
    }
    else
    {
      if (scores[0] >= 5)
      {
        if (gameType == 2)
        {
          resetRound();
          totalScore = savedTotal;
          scores[0] = 0;
          scores[2] = 0;
          saveGame(gameType);
          openMenu(5);
          return;
        }
        openMenu(0);
        return;
      }
      screenState = 3;
      frameCounter = -1;
    }
  }

  final void drawResult()
  {
    if (frameCounter == 0)
    {
      if (gameType == 3)
      {
        drawBackdrop(true, true, true);
        textDrawer.drawText(getString(77), 88, 44, 1);
        textDrawer.drawText(getString(57), 88, 58, 1);
        textDrawer.drawText(getString(59), 135, 114, 1);
        textDrawer.drawText(getString(51), 96, 128, 4);
        textDrawer.drawText("" + scores[2], 169, 128, 8);
        textDrawer.drawText(getString(52), 96, 142, 4);
        textDrawer.drawText("" + scores[0], 169, 142, 8);
      }
      else
      {
        if (scores[2] >= 5)
        {
          drawBackdrop(true, true, true);
          textDrawer.drawText(getString(77), 88, 44, 1);
          if (difficulty == 4) {
            textDrawer.drawText(getString(58), 88, 58, 1);
          } else {
            textDrawer.drawText(getString(55), 88, 58, 1);
          }
        }
        else if (scores[0] >= 5)
        {
          drawBackdrop(true, true, false);
          textDrawer.drawText(getString(56), 88, 58, 1);
        }
        else if (direction == 1)
        {
          drawBackdrop(true, true, true);
          winSprite.drawFrame(0, 0, 89, 0);
          textDrawer.drawText(getString(53), 88, 58, 1);
        }
        else
        {
          drawBackdrop(true, true, false);
          loseSprite.drawFrame(0, 0, 89, 0);
          textDrawer.drawText(getString(54), 88, 58, 1);
        }
        textDrawer.drawText(getString(89), 135, 94, 1);
        textDrawer.drawText(getString(59), 135, 114, 1);
        textDrawer.drawText(getString(60), 96, 128, 4);
        textDrawer.drawText("" + scores[2], 169, 128, 8);
        textDrawer.drawText(getString(nameIds[0]), 96, 142, 4);
        textDrawer.drawText("" + scores[0], 169, 142, 8);
        if (scores[2] > 5)
        {
          textDrawer.drawText(getString(61), 135, 156, 1);
          textDrawer.drawText("" + (scores[2] - 5) + " } " + 1000, 135, 170, 1);
        }
      }
    }
    if ((keysPressed & 0xd02000) != 0)
    {
      frameCounter = -1;
      if (gameType == 3)
      {
        openMenu(0);
        return;
      }
      screenState = 9;
    }
  }

  final void drawScoreSheet()
  {
    if (frameCounter == 0)
    {
      int y = 43;
      textDrawer.drawText(getString(62), 88, 43, 1);
      y += 14;
      if (direction == 1)
      {
        textDrawer.drawText(blotsHit[0] + "", 14, 57, 4);
        textDrawer.drawText(getString(63), 41, 57, 4);
        textDrawer.drawText("" + blotsHit[0] * 100, 162, 57, 8);
        checkerSprite.frame = checkerColors[0];
        checkerSprite.drawFrame(0, 28, 56, 0);
        y += 14;
        textDrawer.drawText(blotsHit[2] + "", 14, 71, 4);
        textDrawer.drawText(getString(63), 41, 71, 4);
        textDrawer.drawText("" + blotsHit[2] * -100, 162, 71, 8);
        checkerSprite.frame = checkerColors[2];
        checkerSprite.drawFrame(0, 28, 70, 0);
        y += 14;
        textDrawer.drawText((15 - Math.abs(points[26 - direction])) + "", 14, 85, 4);
        textDrawer.drawText(getString(64), 41, 85, 4);
        textDrawer.drawText("" + (15 - Math.abs(points[26 - direction])) * 100, 162, 85, 8);
        checkerSprite.frame = checkerColors[0];
        checkerSprite.drawFrame(0, 28, 84, 0);
        y += 14;
        if (points[26 - direction] == 0 && !doubleRefused)
        {
          if (isBackgammon(direction))
          {
            textDrawer.drawText(getString(67), 14, 99, 4);
            textDrawer.drawText("20000", 162, 99, 8);
            y += 14;
          }
          else
          {
            textDrawer.drawText(getString(66), 14, 99, 4);
            textDrawer.drawText("5000", 162, 99, 8);
            y += 14;
          }
        }
        else
        {
          textDrawer.drawText(getString(65), 14, 99, 4);
          textDrawer.drawText("1000", 162, 99, 8);
          y += 14;
        }
        y -= 2;
        graphics.setColor(0);
        graphics.drawRect(14, 111, 148, 2);
        graphics.setColor(15790128);
        graphics.drawLine(15, 112, 161, 112);
        y += 5;
        textDrawer.drawText("" + (gameScore >> cubeExponent), 162, 116, 8);
        y += 14;
      }
      else
      {
        y += 14;
        textDrawer.drawText(getString(76), 14, 71, 4);
        textDrawer.drawText("-500", 162, 71, 8);
        y += 14;
      }
      textDrawer.drawText(getString(68), 14, y, 4);
      textDrawer.drawText("x" + (1 << cubeExponent), 162, y, 8);
      y += 14;
      y -= 2;
      graphics.setColor(0);
      graphics.drawRect(14, y, 148, 2);
      graphics.setColor(15790128);
      graphics.drawLine(15, y + 1, 161, y + 1);
      y += 5;
      textDrawer.drawText(getString(69), 14, y, 4);
      textDrawer.drawText("" + gameScore, 162, y, 8);
      y += 14;
      textDrawer.drawText(getString(70), 14, y, 4);
      textDrawer.drawText("" + totalScore, 162, y, 8);
    }
    if ((keysPressed & 0xd02000) != 0)
    {
      if (direction == 1 && gameType != 3 && concededSide == 0 && points[26 - direction] == 0)
      {
        if (isBackgammon(direction))
        {
          if (!canSetDice || wonBackgammon)
          {
            screenState = 12;
            frameCounter = -1;
            canSetDice = true;
            wonBackgammon = true;
            saveGame(0);
            return;
          }
        }
        else if (!canReroll || wonGammon)
        {
          screenState = 12;
          frameCounter = -1;
          canReroll = true;
          wonGammon = true;
          saveGame(0);
          return;
        }
      }
      afterGameResult();
    }
  }

  final void drawReward()
  {
    if (frameCounter == 0)
    {
      if (isBackgammon(direction))
      {
        textDrawer.drawText(getString(67), 132, 64, 1);
        textDrawer.drawText(getString(73), 132, 78, 1);
        textDrawer.drawText(getString(74), 132, 92, 1);
        iconSprites[6].drawFrame(0, 127, 132, 0);
      }
      else
      {
        textDrawer.drawText(getString(66), 132, 64, 1);
        textDrawer.drawText(getString(72), 132, 78, 1);
        textDrawer.drawText(getString(74), 132, 92, 1);
        iconSprites[7].drawFrame(0, 127, 132, 0);
      }
      textDrawer.drawText(getString(75), 132, 106, 1);
    }
    if ((keysPressed & 0xd02000) != 0) {
      afterGameResult();
    }
  }

  final void drawMatchScore()
  {
    if (frameCounter == 0)
    {
      textDrawer.drawText(getString(71) + ":", 88, 51, 1);
      textDrawer.drawText("" + totalScore, 88, 65, 1);
      textDrawer.drawText(getString(79), 135, 93, 1);
      if (totalScore >= 200000)
      {
        textDrawer.drawText(getString(82), 135, 143, 1);
        medalSprite.frame = 2;
      }
      else if (totalScore >= 120000)
      {
        textDrawer.drawText(getString(81), 135, 143, 1);
        medalSprite.frame = 1;
      }
      else if (totalScore >= 0)
      {
        textDrawer.drawText(getString(80), 135, 143, 1);
        medalSprite.frame = 0;
      }
      medalSprite.drawFrame(0, 119, 108, 0);
      textDrawer.drawText(getString(83), 135, 157, 1);
    }
    if ((keysPressed & 0xd02000) != 0)
    {
      if (level < 10 && difficulty == 4)
      {
        screenState = 13;
        frameCounter = -1;
        levelUpPending = false;
        return;
      }
      openMenu(0);
    }
  }

  protected final void keyPressed(int keyCode)
  {
    if (keysDown == 0) {
      keysDown |= keyToBit(keyCode);
    }
  }

  protected final void keyRepeated(int keyCode)
  {
    if (keysDown == 0) {
      keysDown = keyToBit(keyCode);
    }
  }

  protected final void keyReleased(int keyCode)
  {
    if ((prevKeys & keyToBit(keyCode)) != 0)
    {
      keysDown &= ~keyToBit(keyCode);
      return;
    }
    keysReleased |= keyToBit(keyCode);
  }

  final int keyToBit(int keyCode)
  {
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    if (keyCode <= 23 && keyCode >= 1) {
      return 1 << keyCode;
    }
    if (keyCode >= 48 && keyCode <= 57) {
      return 1 << keyCode - 48 + 8;
    }
    if (keyCode == 42) {
      return 262144;
    }
    if (keyCode == 35) {
      return 524288;
    }
    return 0;
  }

  // Strings are stored as a table of 16-bit offsets followed by the text bytes
  final String getString(int index)
  {
    if (index < stringCount)
    {
      int i = index << 1;
      int start = (stringData[i + 0] & 0xff) + ((stringData[i + 1] & 0xff) << 8);
      int end = (stringData[i + 2] & 0xff) + ((stringData[i + 3] & 0xff) << 8);
      StringBuffer buffer = new StringBuffer();
      for (int k = start; k < end; k++) {
        buffer.append((char) stringData[434 + k]);
      }
      return buffer.toString();
    }
    return "DUMMY";
  }

  final void loadResource(String path, int size)
  {
    rawResource = new byte[size];
    Game.resourceData = rawResource;
    try
    {
      InputStream in = path.getClass().getResourceAsStream(path);
      Game.readFully(in, rawResource);
      in.close();
      System.gc();
    }
    catch (Exception e) {}
  }

  final int readInt(int offset)
  {
    return (rawResource[offset + 3] & 0xff) + ((rawResource[offset + 2] & 0xff) << 8) + ((rawResource[offset + 1] & 0xff) << 16)
        + ((rawResource[offset] & 0xff) << 24);
  }

  final short readShort(int offset)
  {
    return (short) ((rawResource[offset] & 0xff) + ((rawResource[offset + 1] & 0xff) << 8));
  }

  final void loadMusic(int index)
  {
    if (index >= 0 && index <= 3)
    {
      if (midiPlayers == null) {
        midiPlayers = new Player[3];
      }
      // Offset table at 40488: count byte, padding, then 32-bit offsets
      int start = (rawResource[40488 + 4 * index + 2 + 0] & 0xff) + ((rawResource[40488 + 4 * index + 2 + 1] & 0xff) << 8)
          + ((rawResource[40488 + 4 * index + 2 + 2] & 0xff) << 16) + ((rawResource[40488 + 4 * index + 2 + 3] & 0xff) << 24)
          + 40488 + 2 + 4 * (rawResource[40488] & 0xff);
      int end = (rawResource[40488 + 4 * (index + 1) + 2 + 0] & 0xff) + ((rawResource[40488 + 4 * (index + 1) + 2 + 1] & 0xff) << 8)
          + ((rawResource[40488 + 4 * (index + 1) + 2 + 2] & 0xff) << 16) + ((rawResource[40488 + 4 * (index + 1) + 2 + 3] & 0xff) << 24)
          + 40488 + 2 + 4 * (rawResource[40488] & 0xff);
      int length = end - start;
      byte[] data = new byte[length];
      System.arraycopy(rawResource, start, data, 0, length);
      try
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        midiPlayers[index] = Manager.createPlayer(stream, "audio/midi");
        midiPlayers[index].realize();
      }
      catch (Exception e) {}
      System.gc();
    }
  }

  final void playMusic(int index, int loops, int unusedPriority)
  {
    if (soundOff == 1) {
      return;
    }
    if (index >= 0 && index < 3)
    {
      if (midiPlayers == null || midiPlayers[index] == null) {
        loadMusic(index);
      }
      try
      {
        for (int i = 0; i < 3; i++)
        {
          if (midiPlayers[i] != null)
          {
            if (midiPlayers[i].getState() == 400) {
              midiPlayers[i].stop();
            }
            if (midiPlayers[i].getState() == 300) {
              midiPlayers[i].deallocate();
            }
          }
        }
        midiPlayers[index].setLoopCount(loops);
        midiPlayers[index].start();
      }
      catch (Exception e) {}
    }
  }

  final void stopMusic()
  {
    try
    {
      if (midiPlayers != null)
      {
        for (int i = 0; i < 3; i++)
        {
          if (midiPlayers[i] != null)
          {
            if (midiPlayers[i].getState() == 400) {
              midiPlayers[i].stop();
            }
            if (midiPlayers[i].getState() == 300) {
              midiPlayers[i].deallocate();
            }
          }
        }
      }
    }
    catch (Exception e) {}
  }

  public final void hideNotify()
  {
    paused = true;
  }

  public final void showNotify()
  {
    paused = false;
    if (drawRects != null) {
      resetClip();
    }
    if (screenState == 10 || screenState == 4 || screenState == 14 || screenState == 5 || screenState == 9 || screenState == 7 || screenState == 12) {
      frameCounter = -1;
    }
    if (screenState == 6) {
      openMenu(3);
    }
  }

  static final void initStars()
  {
    int k = 0;
    for (int band = 0; band < 8; band++)
    {
      for (int row = 0; row < 20; row++)
      {
        int distance;
        if ((distance = row - 10) < 0) {
          distance = -distance;
        }
        int curve = distance * distance;
        starPositions[k++] = (int) nextRandom(50L) + band * 20 + curve;
        starPositions[k++] = (int) nextRandom(50L) + band * 20 + curve;
      }
    }
  }

  final void drawStars(int bands, int spread)
  {
    int k = 0;
    for (int i = 0; i < bands; i++)
    {
      graphics.setColor(palette[i]);
      for (int row = 0; row < 20; row++)
      {
        int left = starPositions[k++] - spread * 10;
        int right = 176 - starPositions[k++] + spread * 10;
        if (left < right) {
          graphics.drawLine(left, 92 + row, right, 92 + row);
        }
      }
    }
  }

  final void drawSplash()
  {
    if (frameCounter == 1)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 204);
      initStars();
    }
    if (frameCounter >= 2 && frameCounter <= 10)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 82, 176, 40);
    }
    if (frameCounter >= 2 && frameCounter <= 5)
    {
      int bands = frameCounter - 1 << 1;
      drawStars(bands, 9 - bands << 1);
    }
    if (frameCounter >= 6 && frameCounter <= 9)
    {
      int bands = frameCounter - 5 << 1;
      drawStars(bands, bands);
    }
    if (frameCounter == 10) {
      graphics.drawImage(splashImage, 17, 82, 0);
    }
  }
}
