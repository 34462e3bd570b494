/*
 * Runs a complete backgammon game on one full-screen canvas, and every piece of state is a static
 * field. A worker thread started by the constructor loops over applyPendingMove and repaintIfDue.
 * Each paint turns the key bits into press edges and calls drawState, which dispatches on _state,
 * while stepGame runs play on the board through _subState. The board lives in _board. A move
 * search copies it into _evalBoard, lists every move, rates the moves with a small network and an
 * equity model unpacked from resources, and leaves its choice in _moveLists. Settings and saved
 * games share one 250-byte record that is split into four slots.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Set by the constructor so that the static repaintIfDue can call repaint and serviceRepaints
     * on the canvas from the run thread.
     */
    private static GameCanvas instance = null;
    /**
     * Once set, the loop in run ends and run calls destroyApp. Only state 15 sets it, when action
     * 6 is answered yes.
     */
    public static boolean _exit;
    public static boolean paused;
    public static int _loadProgress;
    public static Graphics _g;
    /**
     * Top-level screen that drawState switches on. 19 loads, 2 shows a menu and 6 is the board. 3,
     * 4, 5, 7, 8, 12 and 13 start, score and close rounds, and 10, 14, 15, 16, 17 and 18 are text
     * and question screens. It stays -1 until run sets it to 19.
     */
    public static byte _state;
    /**
     * Step within state 6. stepGame switches on it using the STATE_ constants declared further
     * down.
     */
    public static byte _subState;
    /**
     * Sub-state to go back to when a STATE_DELAY hint times out or a STATE_MENU question is
     * answered no. showTopBarHint and showMessage store the current sub-state here before
     * replacing it.
     */
    public static byte _pendingState;
    public static int _stateFrame;
    public static long _timer;
    /**
     * Key bit sets in the layout that keyToMask produces. The key callbacks fill _keysDown. paint
     * derives _keysPressed from _keysDown and _lastKeys, and _keysReleased holds keys that were
     * let go before paint had seen them.
     */
    public static int _lastKeys;
    public static int _keysPressed;
    public static int _keysDown;
    public static int _keysReleased;
    /**
     * String resource without its 2-byte count: a little-endian offset table, followed at byte 344
     * by one byte per character. readString decodes it.
     */
    public static byte[] _strings;
    public static int _stringCount;
    public static Sprite _menu;
    public static Sprite _font0;
    public static Sprite _boardImage;
    public static Sprite _traySprite;
    public static Sprite _namePlate;
    public static Sprite _checkerSprite;
    public static Sprite _dice;
    public static Sprite _tileSprite;
    public static Sprite[] _icons;
    public static Sprite _medalSprite;
    public static Sprite _splash;
    public static Sprite _cupSprite;
    public static Sprite _die1Sprite;
    public static Sprite _die2Sprite;
    public static Sprite[] _promptSprites;
    /**
     * Dirty rectangles as x, y, width, height, four ints each. drawClipped repaints the board
     * image through each one, and addClipRect appends at most ten.
     */
    public static int[] _clipRects;
    public static int _clipCount;
    /**
     * Bits that ask paintFrame to repaint a strip: 2 for the left panel with cube and dice, 4 and
     * 8 for the top name plate and tray, 0x10 and 0x20 for the bottom name plate and tray.
     * paintFrame sets it back to 0 at the end of every frame.
     */
    public static int _redrawFlags;
    /**
     * Item numbers of the current menu. Each number is also the string index of the item's label
     * and the case that activateMenuItem runs for it.
     */
    public static int[] _menuItems;
    public static int _menuItemCount;
    public static int _menuType;
    public static int _menuSelection;
    /**
     * String index of the value text shown after each item. Only menu 2 fills it, with entry k
     * belonging to item k; other menus leave _menuValueCount at 0, so no value is drawn.
     */
    public static int[] _menuValues;
    public static int _menuValueCount;
    public static boolean _continuing;
    public static boolean _inGame;
    public static boolean _hasStartItem;
    public static String _currentMessage;
    /**
     * The answer highlighted in the open question. drawChoice toggles it, and the states read it
     * when a confirm key is pressed.
     */
    public static boolean _choiceYes;
    /**
     * Picks the answer row of a question. Type 2 shows a single answer and forces yes, type 4
     * offers texts 140 and 141, and any other type offers texts 138 and 139.
     */
    public static int _messageType;
    /**
     * Tells the dialog handlers which question is open: actions 1 to 4 are handled in STATE_MENU,
     * actions 6 and 7 in state 15.
     */
    public static int _messageAction;
    public static boolean _doubleAccepted;
    public static int _messageTitle;
    /**
     * Dialog fields saved by setupMenu(3) and restored by menu item 18, so that a question open on
     * the board survives a visit to the pause menu.
     */
    public static String _savedMessage;
    public static int _savedMessageType;
    public static int _savedMessageTitle;
    public static int _savedMessageAction;
    /**
     * Bytes of the last resource read by loadResource. readShort reads from this buffer.
     */
    public static byte[] _loadBuffer;
    public static RecordStore _recordStore;
    public static int _usedSlots;
    /**
     * Flags per board index. 1 asks drawPoints to repaint the point, and 2 asks it to clear the
     * background first (2 alone draws nothing). 4 marks a legal destination, 8 the cursor, and
     * 0x10 the picked or tentatively placed checkers.
     */
    public static byte[] _pointFlags;
    /**
     * Board in the layout described on initState. Drawing, the move rules and the saved games all
     * read it.
     */
    public static byte[] _board;
    /**
     * Dice that computeMoves found for reaching each index, in the bit layout described on
     * computeMoves. useDiceFor and paintFrame read it back.
     */
    public static byte[] _diceToReach;
    public static int _cupY;
    public static int _cupStep;
    /**
     * X positions of the two dice, which share the y position _diceY.
     */
    public static int[] _diceX;
    public static int _diceY;
    public static int _die1;
    public static int _die2;
    /**
     * Die uses left after a double: 4 right after the roll, and 0 for any other roll.
     */
    public static int _doublesLeft;
    /**
     * For a non-double, whether each die is still unused. For a double, useDiceFor keeps both
     * flags equal to _doublesLeft != 0.
     */
    public static boolean _die1Available;
    public static boolean _die2Available;
    /**
     * Stays true until useDiceFor runs in the current turn. The bonus reroll is offered only while
     * it holds.
     */
    public static boolean _noDieUsed;
    public static boolean _diceDirty;
    /**
     * _hasBonus is the saved bonus reroll. _bonusPending marks a bonus granted in the finished
     * round. _bonusRerolling is set while the reroll animation runs, so that STATE_DICE_SHOWN
     * spends the bonus.
     */
    public static boolean _hasBonus;
    public static boolean _bonusPending;
    public static boolean _bonusRerolling;
    public static boolean _bonusOffered;
    /**
     * Board index under the cursor. endTurn keeps each side's last cursor in _otherSideCursor and
     * _resumeCursor and swaps the two every turn.
     */
    public static int _cursorPoint;
    public static int _otherSideCursor;
    public static int _resumeCursor;
    /**
     * Board index whose checkers are picked up, or -1 when nothing is picked.
     */
    public static int _selectedPoint;
    /**
     * How many checkers one step moves. moveChecker, undoMove and computeMoves all scale by it.
     */
    public static int _checkersToMove;
    public static int _hitCount;
    /**
     * Points of the blots hit by the current tentative move, up to four. _hitCount is the number
     * of entries in use.
     */
    public static int[] _hitPoints;
    /**
     * Side whose turn it is, 1 or -1. _board counts with the same sign are that side's checkers.
     */
    public static int _side;
    /**
     * Cube exponent: the cube shows 1 << _cubeLevel. At level 6 the cube shows 64, and a request
     * to double there only shows hint 28.
     */
    public static int _cubeLevel;
    public static boolean _cubeOffered;
    /**
     * Ownership bit that is compared with _cubeLevel & 1. initState sets it to 0, and the first
     * double by side -1 sets it to 1.
     */
    public static int _cubeParity;
    public static boolean _skipBonusOffer;
    public static boolean _doubleDeclined;
    /**
     * Nonzero once a side concedes, either by resigning or by declining a double. It holds the
     * side that gave up and makes isGameOver true.
     */
    public static int _loser;
    /**
     * Blots hit by each side during the round; useDiceFor adds to entry 0 for side 1 and entry 2
     * for side -1.
     */
    public static int[] _hitCounts;
    /**
     * Points won by each side at index 1 + side, so [2] for side 1 and [0] for side -1. A count of
     * 5 ends a match.
     */
    public static int[] _matchPoints;
    /**
     * Palette index of each side's checkers, at index 1 + side.
     */
    public static byte[] _checkerColors;
    /**
     * String index of each side's name, at index 1 + side.
     */
    public static int[] _nameTexts;
    /**
     * 0 while no game is set, 1 to 3 for the game modes. In mode 3 every turn is played with the
     * keys; in modes 1 and 2, side -1 moves by itself.
     */
    public static byte _gameMode;
    public static byte _difficulty;
    public static byte _diceSkin;
    public static byte _soundOff;
    /**
     * score is the last round's score from scoreRound. _totalScore adds up the scores over a run
     * of rounds.
     */
    public static int score;
    public static int _totalScore;
    public static int _roundStartScore;
    /**
     * _round counts the rounds of mode 2 from 0 to 4, and _roundDifficulty is the search level
     * used in them.
     */
    public static byte _round;
    public static byte _roundDifficulty;
    /**
     * Medal counts, indexed as scoreRound awards them by total score.
     */
    public static byte[] _medals;
    public static int _bestScore;
    public static int _bestTotal;
    /**
     * Runs from -1 to 10 and is raised by wins in mode 2. It sets how many checker colours and
     * dice skins the options menu offers.
     */
    public static byte _unlockProgress;
    /**
     * -1 until state 8 picks 0, 1 or 2, which selects the round's condition text.
     */
    public static byte _roundCondition;
    /**
     * Keeps the unlock screen of state 13 from being shown twice for one round.
     */
    public static boolean _getResult;
    /**
     * String index shown in the top bar. 23 is the value that means no hint.
     */
    public static int _hintText;
    public static Random _random;
    /**
     * Softkey labels that drawState draws as string 47 + value, where -1 hides a label. The _menu
     * pair holds what setupMenu chose for state 2.
     */
    public static byte _rightSoftkey;
    public static byte _leftSoftkey;
    public static byte _menuRightSoftkey;
    public static byte _menuLeftSoftkey;
    /**
     * Set when the computer's move must be searched. The run thread performs the search in
     * applyPendingMove and clears the flag at the end.
     */
    public static boolean _movePending;
    /**
     * Move list being played for side -1: the count at [0], then (from, to) pairs in _board
     * numbering.
     */
    public static byte[] _computerMoves;
    /**
     * Screen points of the animated checker's path. _pathIndex is the point shown in the current
     * frame.
     */
    public static int[] _pathX;
    public static int[] _pathY;
    public static int _pathLength;
    public static int _pathIndex;
    /**
     * _computerMoveIndex is the pair of _computerMoves being animated; _checkerMoving tells
     * drawSelectedPiece to draw the checker.
     */
    public static int _computerMoveIndex;
    public static boolean _checkerMoving;
    /**
     * The two dice that applyPendingMove hands to runSearch.
     */
    private static byte[] _searchDice;
    /**
     * Earliest time at which the run thread repaints again.
     */
    private static long _nextRepaint;
    /**
     * While true, repaintIfDue repaints on every call, so the loading steps run back to back.
     */
    private static boolean _startLoading;
    /**
     * Scroll offset of the text screens, the step applied every 100 ms and the time of the last
     * step, all driven by updateScroll.
     */
    static int _scrollSpeed;
    static int _scrollOffset;
    static long _lastScrollTime;
    /**
     * Step counter of loading state 19, raised once per frame.
     */
    static int _loadStep;
    /**
     * Copy of the single 250-byte record. Byte 0 holds the used-slot bits, and slot s starts at s
     * * 250 / 4, which is 0, 62, 125 or 187.
     */
    static byte[] _recordData;
    static int _helpPage;
    static Sound _sound;
    /**
     * Table of 10-bit values that tableEquity scales to 22-bit fixed point.
     */
    private static int[][] _equityTable;
    /**
     * Search position: indices 1 to 24 are points, 0 and 25 are the bars, and 26 holds the side to
     * move. _evalBoard2 keeps the starting copy that recordMove checks against.
     */
    private static byte[] _evalBoard;
    private static byte[] _evalBoard2;
    /**
     * Scratch move for collectMoves in the 9-byte layout: a pair count, then up to four (from, to)
     * pairs.
     */
    private static byte[] _evalMoves;
    /**
     * Number of candidate moves stored in _evalBuffer.
     */
    private static int _evalCount;
    /**
     * Byte 0 holds the longest move length seen so far. Byte 1 is a flag, set once a single move
     * longer than the smaller die has been seen. The 9-byte candidates follow from byte 2.
     */
    private static byte[] _evalBuffer;
    /**
     * Sizes of the network layers, read by initTables.
     */
    private static short _netInputCount;
    private static short _hiddenUnitCount;
    private static short _netOutputCount;
    private static short[] _hiddenBiases;
    private static short[] _outputBiases;
    /**
     * Shift applied to the input weights: updateProbabilities moves them left by 22 -
     * _weightShift.
     */
    private static int _weightShift;
    private static short[] _hiddenWeights;
    private static short[] _outputWeights;
    /**
     * State of the bit reader over _packedData: the read position, how many bits of _bitBuffer are
     * already consumed, and the escape width, extra width and last value used by readSymbol.
     */
    private static int _packedLength;
    private static byte[] _packedData;
    private static int _packedPos;
    private static int _bitsUsed;
    private static long _bitBuffer;
    private static int _escapeBits;
    private static int _extraBits;
    private static int _lastSymbol;
    /**
     * 100 curve values used by the squash step. _curveEnd and _squashFloor give the value used for
     * magnitudes past the end of the table.
     */
    private static long[] _squashCurve;
    private static long _curveEnd;
    private static long _squashFloor;
    /**
     * Lookup tables that initTables decodes and computeFeatures reads.
     */
    private static byte[][] _moveTable;
    private static byte[][] _diceTable;
    private static byte[][] _pointTable;
    private static byte[] _pointFrom;
    private static byte[] _pointTo;
    private static byte[] _pointDie;
    /**
     * Hidden and output values of the last network run.
     */
    private static long[] _hiddenValues;
    private static long[] _netOutputs;
    /**
     * Per-point checker counts of the side to move and of its opponent, each in that side's own
     * numbering.
     */
    private static byte[] _ownPoints;
    private static byte[] _otherPoints;
    /**
     * The 250 network inputs: 100 per side from the point counts, then two blocks of 25 from
     * computeFeatures.
     */
    private static long[] _netInputs;
    /**
     * Values used for both parties in the equity lookups that matchEquity makes.
     */
    private static byte _ownAway;
    private static byte _otherAway;
    /**
     * Cube value and ownership, set by setPosition before each search.
     */
    private static byte _cubeValue;
    private static boolean _ownsCube;
    /**
     * Five move lists in the 9-byte layout. runSearch fills them best first, and currentMoveList
     * picks one by level.
     */
    public static byte[][] _moveLists;
    /**
     * Equity and _evalBuffer offset of the five best candidates, highest equity first. An offset
     * of -1 marks a free slot.
     */
    private static long[] _bestEquities;
    private static int[] _bestOffsets;
    /**
     * Boards for playing a candidate and for its flipped copy.
     */
    private static byte[] _tempBoard;
    private static byte[] _tempBoard2;
    /**
     * Roll counts per 12-bit mask: the first 4096 entries without a limit, the second 4096 for the
     * limited count.
     */
    private static byte[] _patternCounts;
    /**
     * Scratch arrays of computeFeatures: one bit per column for each shape, and for each row of
     * _diceTable a best row and a count of ways.
     */
    private static int[] _pointScores;
    private static int[] _rollScores;
    private static int[] _rollCounts;

    static {
        byte[][] limits = {{40, 0}, {40, 0}, {15, 0}};
        int[] steps = {262144, 524288, 7680};
        // -1 in the three state fields means nothing is set yet; run sets _state to 19.
        _state = -1;
        _subState = -1;
        _pendingState = -1;
        _lastKeys = 0;
        _keysPressed = 0;
        _keysDown = 0;
        _keysReleased = 0;
        _menuType = -1;
        _messageTitle = -1;
        _savedMessageTitle = -1;
        _savedMessageAction = -1;
        byte[] defaults = {4, 1, 0, 1, 0, 1, 0, 0, 25};
        _diceX = new int[]{24, 40};
        _diceY = 27;
        // Seeded from the clock here, and reseeded from the clock again between the two dice of
        // each roll.
        _random = new Random(System.currentTimeMillis());
        _movePending = false;
        _searchDice = new byte[2];
        _nextRepaint = System.currentTimeMillis();
        _startLoading = false;
        _scrollSpeed = -1;
        _helpPage = 0;
        _evalBoard = new byte[27];
        _evalBoard2 = new byte[27];
        _evalMoves = new byte[9];
        _evalCount = 0;
        // 2 header bytes plus 512 candidates of 9 bytes each.
        _evalBuffer = new byte[4610];
        _weightShift = 0;
        _hiddenWeights = null;
        _squashCurve = new long[100];
        _curveEnd = 0L;
        _squashFloor = 0L;
        _moveTable = new byte[24][5];
        _diceTable = new byte[21][4];
        _pointTable = new byte[39][3];
        _pointFrom = new byte[39];
        _pointTo = new byte[39];
        _pointDie = new byte[39];
        _ownPoints = new byte[25];
        _otherPoints = new byte[25];
        _netInputs = new long[250];
        _ownAway = 9;
        _otherAway = 9;
        _cubeValue = 1;
        _ownsCube = false;
        _moveLists = new byte[5][9];
        _bestEquities = new long[5];
        _bestOffsets = new int[5];
        _tempBoard = new byte[27];
        _tempBoard2 = new byte[27];
        _patternCounts = new byte[8192];
        _pointScores = new int[39];
        _rollScores = new int[21];
        _rollCounts = new int[21];
    }

    GameCanvas() {
        // The instance is recorded before the thread starts, because the thread's repaintIfDue
        // uses it.
        instance = this;

        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void resume() {
        if (paused) {
            paused = false;

            Display display = Display.getDisplay(cMIDlet.instance);
            // The canvas still current (paused by pauseApp alone) gets showNotify here: setting
            // it current again made MicroEmulator send showNotify and then hideNotify, which
            // stopped the game for good.
            if (display.getCurrent() == this)
                showNotify();
            else
                display.setCurrent(this);
        }

        // A repaint is requested whether or not the game was paused.
        repaint();
    }

    /**
     * Releases these sprites and tables for collection while _checkerSprite, _dice, _medalSprite and
     * _splash stay loaded. They must be loaded again before any state draws with them.
     */
    public static void unloadResources() {
        // stopSound also sets _soundOff to 1, so playSound stays silent afterwards until a setting
        // changes that value.
        stopSound();

        _menu = null;
        _font0 = null;
        _boardImage = null;
        _traySprite = null;
        _namePlate = null;
        _tileSprite = null;
        _icons = null;
        _cupSprite = null;
        _die1Sprite = null;
        _die2Sprite = null;
        _promptSprites = null;
        _menuItems = null;
        _menuValues = null;
        _strings = null;
    }

    public static void pause() {
        paused = true;
    }

    // Walks back from the list of the current level to the nearest non-empty move list
    private static byte[] currentMoveList() {
        byte[] moves = null;
        // Level 0, 1 or 2 starts the walk at list 0, 2 or 4. If every list down to 0 is empty, the
        // loop stops with list 0, whose count is 0.
        byte level = _gameMode == 2 ? _roundDifficulty : _difficulty;
        for (int i = level * 2; i >= 0 && (moves = _moveLists[i])[0] == 0; i--) {
        }
        return moves;
    }

    private static void applyPendingMove() {
        if (!_movePending) {
            return;
        }

        // The search reads the position from _board through setPosition. The cube counts as owned
        // when its low bit differs from _cubeParity.
        _searchDice[0] = (byte) _die1;
        _searchDice[1] = (byte) _die2;
        setPosition((byte) _cubeLevel, (_cubeLevel & 1) != _cubeParity, _board);
        runSearch(_searchDice);

        byte[] moves = currentMoveList();

        // Mirror the listed points to the other side of the board
        int n = 0;
        int j = 1;
        while (n < moves[0]) {
            // Sources: eval bar 25 becomes 26, eval bar 0 becomes 24, and eval point e becomes 24
            // - e, so eval point 19 is _board point 5.
            if (moves[j + 0] == 25) {
                moves[j + 0] = 26;
            } else if (moves[j + 0] == 0) {
                moves[j + 0] = 24;
            } else {
                moves[j + 0] = (byte) (24 - moves[j + 0]);
            }
            // Destinations: eval 0, bearing off, becomes 25, the tray of side -1; any other point
            // e becomes 24 - e.
            if (moves[j + 1] != 0) {
                moves[j + 1] = (byte) (24 - moves[j + 1]);
            } else {
                moves[j + 1] = 25;
            }
            n++;
            j += 2;
        }

        // Move entries that start from points 24 or 26 to the front of the list
        int front = 0;
        int k = 0;
        int m = 1;
        while (k < moves[0]) {
            // front counts bytes, two per pair moved forward. Example: pairs (10, 7) and (24, 20)
            // become (24, 20) and (10, 7), so the entry from the bar is played first.
            if (moves[m + 0] == 24 || moves[m + 0] == 26) {
                byte[] swap = new byte[2];
                swap[0] = moves[front + 1];
                swap[1] = moves[front + 2];
                moves[front + 1] = moves[m + 0];
                moves[front + 2] = moves[m + 1];
                moves[m + 0] = swap[0];
                moves[m + 1] = swap[1];
                front += 2;
            }
            k++;
            m += 2;
        }

        // Cleared last, so that STATE_HITTING reads the list only after it is complete.
        _movePending = false;
    }

    public final void run() {
        _exit = false;
        // Loading starts in state 19 at step 0, and the first paint begins it.
        _state = 19;
        _loadStep = 0;

        while (!_exit) {
            // The loop spins with Thread.yield and does its work only while not paused. The search
            // in applyPendingMove runs on this thread, outside paint, and keeps the screen moving
            // through its own calls to repaintIfDue.
            Thread.yield();

            if (!paused) {
                applyPendingMove();
                repaintIfDue();
            }
        }

        cMIDlet.instance.destroyApp(true);
    }

    private static void repaintIfDue() {
        // Repaints at most once per 50 ms, except while loading. serviceRepaints returns only
        // after the pending paint has run.
        if (_nextRepaint > System.currentTimeMillis() && !_startLoading) {
            return;
        }

        instance.repaint();
        instance.serviceRepaints();
        _nextRepaint = System.currentTimeMillis() + 50L;
    }

    public final void paint(Graphics g)
    {
        _g = g;
        Sprite.graphics = g;
        // A key counts as pressed on the first frame in which it is in _keysDown. Example: a key
        // held over three frames sets _keysPressed only on the first of them.
        _keysPressed = ~_lastKeys & _keysDown;
        _lastKeys = _keysDown;

        drawState();

        // Keys released before a frame saw them are removed only now, so a press and release
        // within one frame is still reported once.
        _keysDown &= ~_keysReleased;
        _keysReleased = 0;
    }

    private static void drawState()
    {
        if (_g == null)
            return;

        // Each state sets the softkeys it wants on every frame; the labels are drawn after the
        // switch.
        _rightSoftkey = -1;
        _leftSoftkey = -1;

        // _stateFrame counts frames within the current state. Code that sets _stateFrame to -1 on a
        // state change gets 0 here on the new state's first frame, which case 8 uses for one-time
        // setup.
        ++_stateFrame;

        System.out.println("_state = " + _state);
        switch (_state) {
            // Splash screen drawn on black.
            case 0: {
                _g.setColor(0);
                _g.fillRect(0, 0, 96, 65);
                _splash.drawCells(7, 12, 0);

                break;
            }
            case 1: {
                // Loading bar, 72 px wide at 100 percent; 55 percent gives 55 * 72 / 100 = 39 px.
                _g.setColor(0xFF4800);
                _g.drawRect(10, 56, 76, 5);

                _g.setColor(0x9C3000);
                _g.drawRect(11, 57, 74, 3);

                _g.setColor(0xFFFFFF);
                _g.fillRect(12, 58, _loadProgress * 72 / 100, 2);

                break;
            }
            case 2: {
                drawMenu();

                _rightSoftkey = _menuRightSoftkey;
                _leftSoftkey = _menuLeftSoftkey;

                break;
            }
            case 3: {
                // A one-frame state: it starts the round on the board in STATE_IDLE and saves the
                // game slot, and resetClips forces a full redraw.
                _stateFrame = -1;
                _state = 6;

                saveGame(_gameMode);
                resetClips();

                _subState = 0;

                break;
            }
            case 4: {
                // One-frame transition into state 5 that scores the finished round once and then
                // saves. _scrollOffset and _lastScrollTime restart the result screen.
                _state = 5;
                _scrollOffset = 10;
                _scrollSpeed = -1;
                _lastScrollTime = System.currentTimeMillis();
                _stateFrame = -1;

                scoreRound();
                saveGame(_gameMode);

                if (_gameMode != 3) {
                    if (_gameMode == 2) {
                        // In mode 2 the save is cleared only when _round is 4 and _matchPoints[2]
                        // has reached 5. Other modes except 3 clear it when either side's counter
                        // reaches 5, and mode 3 always clears it.
                        if ((_round == 4 || _round == 1) && _matchPoints[2] >= 5 && _round == 4)
                            clearSave(_gameMode);
                    }
                    else if (_matchPoints[2] >= 5 || _matchPoints[0] >= 5)
                        clearSave(_gameMode);
                }
                else
                    clearSave(_gameMode);

                _bonusPending = false;

                break;
            }
            case 5: {
                // _getResult is cleared on every frame of the result screen.
                _getResult = false;
                drawRoundResult();

                _leftSoftkey = 2;

                break;
            }
            case 6: {
                stepGame();

                break;
            }
            case 7: {
                // Final score screen of mode 2.
                drawPanel(true);
                drawFinalScore();

                _leftSoftkey = 2;

                break;
            }
            case 8: {
                if (_stateFrame == 0 && _roundCondition == -1) {
                    _matchPoints[0] = 0;
                    _matchPoints[2] = 0;
                    // Picks 0, 1 or 2, and strings 112+_roundCondition*3 through +2 hold that choice's
                    // three text lines.
                    _roundCondition = (byte) (Math.abs(_random.nextInt()) % 3);
                }

                // The text scrolls between -50 and 10.
                updateScroll(-50, 10);

                _g.setColor(0);
                _g.fillRect(0, 0, 96, 65);
                _menu.drawCell(0, 0, 0, 0);

                // Text lines scroll inside the window from y 27 to 57.
                _g.setClip(0, 27, 96, 31);

                _font0.drawString(readString(88 + _round), 48, 30 + _scrollOffset, 1);
                _font0.drawString(readString(86), 48, 40 + _scrollOffset, 1);
                _font0.drawString(readString(_nameTexts[0]), 48, 48 + _scrollOffset, 1);
                _font0.drawString(readString(111) + readString(112 + _roundCondition * 3), 48, 60 + _scrollOffset, 1);
                _font0.drawString(readString(112 + _roundCondition * 3 + 1), 48, 68 + _scrollOffset, 1);
                _font0.drawString(readString(112 + _roundCondition * 3 + 2), 48, 76 + _scrollOffset, 1);

                // Each round condition adds its own line: icon 4, icon 3 with the number 64, or
                // one more text.
                if (_roundCondition == 0)
                    _icons[4].drawCell(0, 42, 87 + _scrollOffset, 0);
                else if (_roundCondition == 1) {
                    _icons[3].drawCell(0, 42, 87 + _scrollOffset, 0);
                    _font0.drawString("64", 47, 88 + _scrollOffset, 1);
                }
                else if (_roundCondition == 2)
                    _font0.drawString(readString(112 + _roundCondition * 3 + 3), 48, 84 + _scrollOffset, 1);

                _g.setClip(0, 27, 96, 38);

                // Keys 0x2060 (key codes -5 and -6 and the digit 5 in keyToMask's layout) start
                // the round through state 3.
                if ((_keysPressed & 0x2060) != 0) {
                    _state = 3;
                    _stateFrame = -1;
                }

                _leftSoftkey = 2;

                break;
            }
            case 10: {
                // Scrolling text screen showing strings 165 to 170.
                drawScrollText(false);

                _rightSoftkey = 1;

                break;
            }
            case 12: {
                drawPanel(true);
                drawBonus();

                _leftSoftkey = 2;

                break;
            }
            case 13: {
                // Unlock screen. Example: progress 3 shows strings 43 and 110 and a die in palette
                // 2 with black pips.
                drawPanel(true);

                int levelId;
                int messageId;

                if (_unlockProgress % 2 == 0)
                {
                    // Even progress uses the texts from 36 on together with 109, odd progress the
                    // texts from 42 on together with 110.
                    levelId = 36 + _unlockProgress / 2;
                    messageId = 109;
                }
                else
                {
                    levelId = 42 + _unlockProgress / 2;
                    messageId = 110;
                }

                _font0.drawString(readString(levelId), 48, 28, 1);
                _font0.drawString(readString(messageId), 48, 37, 1);
                _font0.drawString(readString(122), 48, 46, 1);

                if (_unlockProgress % 2 == 0)
                {
                    // The _dice sprite is drawn in palette progress / 2 + 2.
                    _dice.paletteIndex = _unlockProgress / 2 + 2;
                    _dice.drawCell(0, 46, 55, 0);
                }
                else
                {
                    // The die sprite palette is set for this screen only and put back to
                    // _diceSkin after drawing. Pips are black on palettes below 3 and white otherwise.
                    _die1Sprite.paletteIndex = _unlockProgress / 2 + 1;
                    _die1Sprite.setSequence(1);
                    _die1Sprite.setPosition(43, 55);
                    _die1Sprite.draw();

                    drawPips(43, 55, 6, _die1Sprite.paletteIndex < 3 ? 0 : 0xFFFFFF);

                    _die1Sprite.paletteIndex = _diceSkin;
                }

                // A confirm returns to the main menu, or starts the next round when _getResult is
                // already set.
                if ((_keysPressed & 0x2060) != 0) {
                    if (!_getResult) {
                        setupMenu(0);
                    }
                    else
                    {
                        _getResult = true;
                        nextRound();
                    }
                }

                _leftSoftkey = 2;

                break;
            }
            case 14: {
                // Statistics screen.
                drawStatistics();

                _rightSoftkey = 1;

                break;
            }
            case 15: {
                // Yes/no question for exit (action 6) or resign (action 7). Answering no returns
                // to menu state 2.
                drawMessage(false);

                if ((_keysPressed & 0x2060) != 0) {
                    if (_choiceYes) {
                        // 6 ends the run loop. 7 forfeits to the result screen, where _loser 1
                        // makes scoreRound credit side −1.
                        if (_messageAction == 6) {
                            _exit = true;
                            break;
                        }
                        if (_messageAction == 7) {
                            _state = 4;
                            _stateFrame = -1;
                            _loser = 1;
                            _doubleDeclined = false;
                        }
                        break;
                    }

                    _state = 2;
                    resetClips();
                }

                break;
            }
            case 16: {
                // Help text. The left softkey shows string 49 or 50 depending on the page.
                drawScrollText(true);

                _rightSoftkey = 1;
                _leftSoftkey = _helpPage == 0 ? (byte) 2 : (byte) 3;

                break;
            }
            case 17: {
                // Sound question that step 50 of loading opens.
                drawMessage(true);

                _leftSoftkey = 0;

                if ((_keysPressed & 0x2060) != 0) {
                    // _choiceYes picks 0 and plays sound 0, otherwise the value is 1; the choice
                    // is saved in slot 0.
                    _soundOff = 1;

                    if (_choiceYes) {
                        _soundOff = 0;
                        playSound(0);
                    }

                    _menuValues[_menuSelection] = 29 + _soundOff;

                    saveGame(0);
                    setupMenu(0);
                }

                break;
            }
            case 18: {
                drawMessage(false);

                _leftSoftkey = 0;

                if ((_keysPressed & 0x2060) != 0) {
                    if (_choiceYes) {
                        _gameMode = 0;

                        setupMenu(0);
                        break;
                    }

                    _state = 2;
                    resetClips();
                }
                break;
            }
            case 19: {
                // Loading runs one step per frame. Step 0 reads /l1 and shows the splash, and
                // steps 1 to 40 only redraw it. Steps 41 to 50 build everything else, while
                // _startLoading lets the frames follow at once.
                switch (_loadStep)
                {
                    case 0:
                        loadResource("/l1", 8668);

                        _splash = new Sprite(0);

                        _nextRepaint = System.currentTimeMillis() + 50L;

                        break;
                    // From this step on, repaintIfDue no longer waits 50 ms between frames.
                    case 41:
                        _loadProgress = 10;

                        _startLoading = true;

                        break;
                    case 42:
                        // loadData reads the packed tables and allocates _hiddenWeights.
                        // initTables at step 43 decodes into them, so this step has to come first.
                        loadData();

                        break;
                    case 43:
                        initTables();

                        _loadProgress = 48;

                        break;
                    case 44:
                        // All sprites are created before step 48 drops _loadBuffer and loads /l3
                        // into it.
                        _menu = new Sprite(969);
                        _font0 = new Sprite(2212);

                        _loadProgress = 55;

                        break;
                    case 45:
                        _boardImage = new Sprite(3450);
                        _traySprite = new Sprite(8257);
                        _checkerSprite = new Sprite(7019);
                        _namePlate = new Sprite(7075);

                        _loadProgress = 65;

                        break;
                    case 46:
                        _dice = new Sprite(5773);
                        _tileSprite = new Sprite(5898);
                        _cupSprite = new Sprite(6020);
                        _die1Sprite = new Sprite(6515);
                        _die2Sprite = new Sprite(6515);

                        System.gc();

                        _loadProgress = 75;

                        break;
                    case 47:
                        _promptSprites = new Sprite[3];
                        _promptSprites[0] = new Sprite(7131);
                        _promptSprites[1] = new Sprite(7297);
                        _promptSprites[2] = new Sprite(7493);

                        // Slots 1 and 2 of _icons stay null; only slots 0, 3 and 4 are drawn.
                        _icons = new Sprite[5];
                        _icons[0] = new Sprite(7711);
                        _icons[3] = new Sprite(7738);
                        _icons[4] = new Sprite(7798);

                        _loadProgress = 85;

                        break;
                    case 48:
                        _medalSprite = new Sprite(7889);

                        _loadBuffer = null;

                        System.gc();

                        loadResource("/l3", 2331);

                        // The resource is 2331 bytes: a 2-byte value read into _stringCount, then
                        // 2329 bytes copied into _strings.
                        _stringCount = readShort(0);

                        _strings = new byte[2329];
                        System.arraycopy(_loadBuffer, 2, _strings, 0, 2329);

                        _loadProgress = 95;

                        break;
                    case 49:
                        // The strings now live in _strings, so the load buffer is released
                        // here.
                        _loadBuffer = null;

                        System.gc();

                        // The play-state arrays are made here, after the strings. loadGame(0) runs
                        // last because it writes into _medals, _checkerColors and the die sprites.
                        _pathX = new int[20];
                        _pathY = new int[20];
                        _menuValues = new int[10];
                        _menuItems = new int[10];
                        _clipRects = new int[40];
                        _pointFlags = new byte[28];
                        _board = new byte[28];
                        _diceToReach = new byte[28];
                        _medals = new byte[3];
                        _hitCounts = new int[3];
                        _matchPoints = new int[3];
                        _checkerColors = new byte[3];
                        _nameTexts = new int[3];

                        for (int i = 0; i < 3; i++)
                            _medals[i] = 0;

                        // Defaults are set before loadGame, so a record created on the first run
                        // saves these values.
                        _difficulty = 1;
                        _checkerColors[2] = 0;
                        _checkerColors[0] = 1;
                        _diceSkin = 0;
                        _die1Sprite.paletteIndex = _diceSkin;
                        _die2Sprite.paletteIndex = _diceSkin;
                        _soundOff = 0;
                        _cubeLevel = 0;
                        _loser = 0;
                        _hitPoints = new int[4];
                        _unlockProgress = -1;
                        _hasBonus = false;
                        _bestScore = 0;
                        _bestTotal = 0;
                        _recordData = new byte[250];

                        loadGame(0);

                        _loadProgress = 100;

                        break;
                    case 50:
                        // The sound question is the first screen after loading. _keysPressed is
                        // cleared so that no key held during loading answers it.
                        _startLoading = false;
                        _stateFrame = -1;
                        _keysPressed = 0;

                        _currentMessage = readString(125);
                        _choiceYes = true;

                        _state = 17;

                        break;
                    default:
                        break;
                }

                // After step 40 only the bar is drawn, over the last splash frame.
                if (_loadStep > 40) {
                    _g.setColor(0xFF4800);
                    _g.drawRect(10, 56, 76, 5);

                    _g.setColor(0x9C3000);
                    _g.drawRect(11, 57, 74, 3);

                    _g.setColor(0xFFFFFF);
                    _g.fillRect(12, 58, _loadProgress * 72 / 100, 2);
                }
                else
                {
                    _g.setColor(0);
                    _g.fillRect(0, 0, 96, 65);
                    _splash.drawCells(7, 12, 0);
                }

                ++_loadStep;

                break;
            }
            default:
                break;
        }

        // Labels are strings 47 + softkey, anchored at the bottom right (40) and the bottom left
        // (36) of the screen. During loading both softkeys stay -1, so _font0 is not used before
        // step 44 creates it.
        if (_rightSoftkey != -1)
            _font0.drawString(readString(47 + _rightSoftkey), 95, 65, 40);
        if (_leftSoftkey != -1)
            _font0.drawString(readString(47 + _leftSoftkey), 1, 65, 36);
    }

    private static boolean isBackgammon(int winner)
    {
        // Index 25−winner is 24 for side 1 and 26 for side −1. Any checker there makes this true,
        // as does a checker of the other sign on points 18 to 23 (side 1) or 0 to 5 (side −1).
        if (_board[25 - winner] != 0)
            return true;

        for (int i = 0; i < 6; i++)
        {
            if ((_board[i + (winner == -1 ? 0 : 18)] != 0) && (_board[i + (winner == -1 ? 0 : 18)] * winner < 0))
                return true;
        }

        return false;
    }

    private static void scoreRound()
    {
        score = 0;

        // A concession credits the other side.
        if (_loser != 0)
            _side = -_loser;

        // _side must be ±1, since it selects _matchPoints[0] or [2] and board index 25 or 27; with
        // _loser 0 the previous _side is kept. Points are 3, 2 or 1 shifted by the cube level, so
        // at cube level 2 that is 12, 8 or 4.
        if ((_board[26 - _side] == 0) && (!_doubleDeclined)) {
            if (isBackgammon(_side))
                _matchPoints[1 + _side] += 3 << _cubeLevel;
            else
                _matchPoints[1 + _side] += 2 << _cubeLevel;
        }
        else
            _matchPoints[1 + _side] += 1 << _cubeLevel;

        if (_gameMode != 3)
        {
            // Only side 1 earns score. A lost round costs 500 before the cube shift.
            if (_side == 1) {
                playSound(3);

                // With _hitCounts[0] 2, _hitCounts[2] 1 and 3 checkers at board[25], this gives
                // 200−100+1200 = 1300 before the bonus.
                score += _hitCounts[0] * 100;
                score += _hitCounts[2] * -100;
                score += (15 - Math.abs(_board[26 - _side])) * 100;

                if ((_board[26 - _side] == 0) && (!_doubleDeclined))
                {
                    if (isBackgammon(_side))
                        score += 20000;
                    else
                        score += 5000;

                    _bonusPending = true;
                }
                else
                    score += 1000;
            }
            else {
                playSound(4);

                score -= 500;
            }

            // Cube shift: 1300 at cube level 1 becomes 2600.
            score <<= _cubeLevel;

            // Match points past 5 pay 1000 each, so 7 points add 2000.
            if ((_side == 1) && (_matchPoints[2] >= 5))
                _totalScore += (_matchPoints[2] - 5) * 1000;

            _totalScore += score;

            // The game slot is saved before the mode 2 checks. Slot 0 is saved at the end for best
            // score, medals and progress.
            saveGame(_gameMode);

            if (_gameMode == 2)
            {
                if (((_round == 4) || (_round == 1)) && (_matchPoints[2] >= 5))
                {
                    // Round 4 always advances _unlockProgress. Round 1 advances only from an odd
                    // value and otherwise sets _getResult. Progress is capped at 10.
                    if ((_round != 4) && ((_round != 1) || (_unlockProgress % 2 == 0)))
                        _getResult = true;
                    else
                    {
                        _unlockProgress++;

                        if (_unlockProgress > 10)
                            _unlockProgress = 10;

                        _getResult = false;
                    }

                    if (_round == 4)
                    {
                        // Totals of 200000 and up count in _medals[1], 120000 and up in [0], and
                        // other non-negative totals in [2]; negative totals count nowhere.
                        if (_totalScore >= 200000)
                            _medals[1]++;
                        else if (_totalScore >= 120000)
                            _medals[0]++;
                        else if (_totalScore >= 0)
                            _medals[2]++;

                        clearSave(_gameMode);
                    }
                }

                // The best total is tracked only in mode 2.
                if (_totalScore > _bestTotal)
                    _bestTotal = _totalScore;
            }
            else if ((_matchPoints[2] >= 5) || (_matchPoints[0] >= 5))
                clearSave(_gameMode);

            if (score > _bestScore)
                _bestScore = score;

            saveGame(0);
            return;
        }

        // Mode 3 only plays a sound and clears its slot, without scoring.
        playSound(3);
        clearSave(_gameMode);
    }


	/**
	 * Values of _subState inside state 6. A roll runs IDLE, ANIM_ROLL, ANIM_FROZEN, START_ROLL,
	 * ROLLING and DICE_SHOWN. It then leads to SELECT for a turn played with the keys, or to
	 * HITTING and PLAY for side -1 in modes 1 and 2.
	 */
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

	/**
	 * Indices 0-23 are the points. 25+_side is that side's bar and 26+_side its borne-off
	 * tray. Positive counts belong to side 1 and negative counts to side -1, and each
	 * side starts with 15 checkers.
	 */
	private static void initState() {
		for (int i = 0; i < 28; i++) {
			_pointFlags[i] = 0;
			_diceToReach[i] = 0;
			_board[i] = 0;
		}
		// Starting layout with 15 checkers a side: side 1 has 2 + 5 + 3 + 5 on points 0, 11, 16
		// and 18, and side -1 has 5 + 3 + 5 + 2 on points 5, 7, 12 and 23.
		_board[0] = 2;
		_board[5] = -5;
		_board[7] = -3;
		_board[11] = 5;
		_board[12] = -5;
		_board[16] = 3;
		_board[18] = 5;
		_board[23] = -2;

		_side = 1;

		_cursorPoint = 0; //starting point
		// The two saved cursors start on each side's rearmost checker: point 23 for side -1 and
		// point 0 for side 1.
		_otherSideCursor = findNextPoint(-_side);
		_resumeCursor = findNextPoint(_side);

		_selectedPoint = -1;
		_checkersToMove = 1;

		_hitCount = 0;

		_cubeOffered = false;
		_cubeLevel = 0;
		_cubeParity = 0;
		_loser = 0;
		_doubleDeclined = false;

		_hitCounts[2] = 0;
		_hitCounts[0] = 0;

		// 23 is the no-hint value that paintFrame tests for.
		_hintText = 23;

		_checkerMoving = false;

		// -1 for both dice means no roll yet; drawDice, startGame and paintFrame test for it.
		_die1 = -1; // dice values
		_die2 = -1;

		_diceDirty = false;
		_doublesLeft = 0;

		_die1Available = false;
		_die2Available = false;

		_noDieUsed = true;

		_bonusPending = false;

		_bonusRerolling = false;
	}

	private static void drawDice() {
		// Draws both dice with _die1Sprite at the two x positions, adds the pips, and records
		// their bounds as dirty. This happens only on frames where another step has set
		// _diceDirty.
		if (_diceDirty && (_die1 != -1) && (_die2 != -1)) {

			_die1Sprite.setPosition(_diceX[0], _diceY);
			_die1Sprite.draw();
			// The pips are black for _diceSkin below 3 and white (0xFFFFFF) otherwise.
			drawPips(_diceX[0], _diceY, _die1, (_diceSkin < 3) ? 0 : 16777215);
			markForRedraw(_die1Sprite.getBounds());

			_die1Sprite.setPosition(_diceX[1], _diceY);
			_die1Sprite.draw();
			drawPips(_diceX[1], _diceY, _die2, (_diceSkin < 3) ? 0 : 16777215);
			markForRedraw(_die1Sprite.getBounds());

			_diceDirty = false;
		} else {
			_diceDirty = false;
		}
	}

	private static void drawPrompt(int index, boolean top) {
		// Top prompts sit at y 0 and bottom ones at y 56. The redraw bit of that edge's name plate
		// makes the next paintFrame repaint the strip.
		int offset = top ? 0 : 56;
		_promptSprites[index].setPosition(15, offset);
		_promptSprites[index].updateAnimation(true);
		_promptSprites[index].draw();
		_redrawFlags |= top ? 4 : 0x10;
	}

	private static void stepGame() {

		// Key code -6 (bit 0x40) opens the in-game menu from any sub-state.
		if ((_keysPressed & 0x40) != 0) {
			setupMenu(3);
			return;
		}

		// The board is repainted only inside last frame's dirty rectangles. _clipCount is then
		// reset, so everything drawn in this frame adds the rectangles for the next one.
		drawClipped(_boardImage, 15, 0);

		_clipCount = 0;
		paintFrame();

		drawPoints();

		drawDice();

		drawSelectedPiece();

		switch (_subState) {

		case STATE_IDLE: {
			// Waiting for a roll: 0x2020 (key code -5 or the digit 5) starts the cup.
			_diceDirty = true;

			drawPrompt(1, _gameMode == 3 && _side == -1);

			if ((_keysPressed & 0x2020) != 0) {
				_cupY = 26;
				_cupStep = 1;
				_cupSprite.setSequence(0);
				_subState = STATE_ANIM_ROLL;
			}

			// The side whose turn it is may offer a double only while the cube parity matches its
			// ownership, or while the cube is still centred in game mode 3.
			if ((((_cubeLevel & 1) == _cubeParity && _side == 1)
					|| ((_cubeLevel & 1) != _cubeParity && _side == -1)
					||
					(_cubeLevel == 0 && _gameMode == 3)) && (_keysPressed & 0x800) != 0) {
				// Level 6 is the highest cube, and at that level only hint 28 is shown.
				if (_cubeLevel < 6) {
					showMessage(1, 126, 1);
					_choiceYes = true;
					return;
				}
				showTopBarHint(28);
				return;
			}
			break;
		}
		case STATE_ANIM_ROLL: {
			drawPrompt(1, _gameMode == 3 && _side == -1);

			_cupY += _cupStep;

			// cup bounces between y 26 and 36
			if (_cupY >= 36 || _cupY <= 26) {
				_cupStep = -_cupStep;
			}

			_cupSprite.updateAnimation(true);
			_cupSprite.setPosition(65, _cupY);
			_cupSprite.draw();
			markForRedraw(_cupSprite.getBounds());

			// A confirm plays sound 2 and freezes the cup on sequence 1.
			if ((_keysPressed & 0x2020) != 0) {
				playSound(2);
				_cupSprite.setSequence(1);
				_subState = STATE_ANIM_FROZEN;
				_stateFrame = -1;
				return;
			}
			break;
		}
		case STATE_ANIM_FROZEN: {
			_cupSprite.updateAnimation(true);
			// Six frames, 0 to 5, show the frozen cup before the dice are thrown.
			if (_stateFrame < 6) {

				_cupSprite.setPosition(65, _cupY);
				_cupSprite.draw();
				markForRedraw(_cupSprite.getBounds());

			} else {
				_stateFrame = -1;
				_subState = STATE_START_ROLL;
			}
			break;
		}
		case STATE_START_ROLL: {

			// Each die is abs(nextInt()) % 6 + 1, and the generator is reseeded from the clock
			// between the two.
			_die1 = Math.abs(_random.nextInt()) % 6 + 1;
			_random.setSeed(System.currentTimeMillis());
			_die2 = Math.abs(_random.nextInt()) % 6 + 1;

			_die1Sprite.setSequence(0);
			_die2Sprite.setSequence(2);

			tickTime();

			// _timer marks the start of the 2-second dice animation.
			_timer = System.currentTimeMillis();
			_subState = STATE_ROLLING;
			break;
		}
		case STATE_SELECT: {
			// Manual move selection for the side to move.
			_diceDirty = true;

			drawPrompt(0, _gameMode == 3 && _side == -1);

			// Key codes -1 to -4 and the digits 2, 4, 6 and 8 move the cursor.
			if ((_keysPressed & 0x1541e) != 0) {
				moveCursor();
			}
			if (_cursorPoint != -1) {
				_pointFlags[_cursorPoint] |= 1;
			}

			if ((_keysPressed & 0x2020) != 0) {

				// Three cases. Confirming the picked point again drops the pick, except on the
				// bar. Confirming with nothing picked picks the cursor point. Otherwise the
				// checkers already placed tentatively at the cursor are committed.
				if (_selectedPoint == _cursorPoint) {
					if (_cursorPoint < 24) {  //unselect
						computeMoves(-1);
						_selectedPoint = -1;
						_checkersToMove = 1;

						_pointFlags[_cursorPoint] &= ~0x14;
						_pointFlags[_cursorPoint] |= 0xb;
					}
				} else if (_selectedPoint == -1) {
					playSound(1);
					computeMoves(_cursorPoint);
					_selectedPoint = _cursorPoint;
					_checkersToMove = 1;
					_pointFlags[_cursorPoint] &= ~0x8;
					_pointFlags[_cursorPoint] |= 0x14;
				} else {
					// useDiceFor spends the dice recorded for the cursor, and startSelection then
					// rebuilds the marks from the new position.
					useDiceFor(_cursorPoint);
					if (isGameOver()) {
						_stateFrame = -1;
						_state = 4;
						return;
					}

					startSelection(_cursorPoint);
				}
			}

			// The digit 0 changes how many checkers move together.
			if ((_keysPressed & 0x100) != 0 && _selectedPoint == _cursorPoint) {
				// For a double the count cycles up to the smaller of _doublesLeft and the number
				// of checkers on the point.
				if (_die1 == _die2) {
					_checkersToMove++;
					if (_checkersToMove > _doublesLeft || _checkersToMove > (_board[_cursorPoint] * _side)) {
						_checkersToMove = 1;
					}
					computeMoves(_cursorPoint);

					_pointFlags[_cursorPoint] |= 7;
				} else {
					// For other rolls, two checkers may move together only from the rearmost
					// point, and only when each die alone bears one off. Example: side 1 with its
					// rearmost checkers on 20 and dice 4 and 5 qualifies, as 20 >= 20 and 20 >=
					// 19.
					if (_die1Available && _die2Available) {
						if ((_board[_cursorPoint] * _side) >= 2) {

							int point = findNextPoint(_side);
							if (point < 24 && point == _cursorPoint) {

								if ((_side == 1 && point >= (24 - _die1) && point >= (24 - _die2))
										||
										(_side == -1 && point < (_die1) && point < (_die2))) {

									_checkersToMove++;
									if (_checkersToMove > 2) {
										_checkersToMove = 1;
									}
									computeMoves(_cursorPoint);
									_pointFlags[_cursorPoint] |= 7;
								}
							}
						}
					}
				}
			}

			// The digit 3 here only shows hint 26 when the cube could be turned; doubling itself
			// happens in STATE_IDLE.
			if ((_keysPressed & 0x800) != 0) {
				if (((_cubeLevel & 1) == 0 || _gameMode == 3) && _cubeLevel < 6) {
					showTopBarHint(26);
				}
			}

			// The '*' key offers the bonus reroll before any die is used.
			if ((_keysPressed & 0x40000) != 0) {
				if (_hasBonus && _noDieUsed) {
					showMessage(4, 133, 1);
					return;
				}
			}

			break;
		}
		case STATE_PLAY: {

			// Animates side -1's moves, one path point per frame. Each finished path applies its
			// move through advanceMove.
			_diceDirty = true;
			// _computerMoves[0] holds the move count, followed by (source, destination) byte pairs
			// starting at index 1.
			byte destPoint = _computerMoves[1 + (_computerMoveIndex << 1) + 1];

			// Landing on tray 25 or tray 27 asks for that tray's strip to be redrawn.
			if (destPoint == 0x19) {
				_redrawFlags |= 8;
			}
			if (destPoint == 0x1b) {
				_redrawFlags |= 0x20;
			}

			_pathIndex++;
			if (_pathIndex >= _pathLength) {
				advanceMove();
			}

			// A confirm plays all remaining moves at once.
			if ((_keysPressed & 0x2020) != 0) {

				while (_computerMoveIndex < _computerMoves[0]) {
					advanceMove();
				}
			}

			break;
		}
		case STATE_HITTING: {

			_diceDirty = true;

			drawPrompt(2, true);

			if (_movePending) {
				break;
			}

			// Waiting on _movePending keeps the computer's moves from being fetched before it is cleared.
			if (_timer < System.currentTimeMillis()) {

				// The list for the level is read only after the search has finished.
				_computerMoves = currentMoveList();
				// An empty list means side -1 has no move to play.
				if (_computerMoves[0] <= 0) {
					endTurn();
					break;
				}

				_computerMoveIndex = 0;

				// Builds the path of the first pair before PLAY starts.
				prepareMove();

				_subState = STATE_PLAY;
			}

			break;
		}
		case STATE_END: {
			// The dice stay shown for one second after the last possible move. Then the bonus
			// reroll is offered once if allowed; otherwise the turn ends.
			_hintText = 25;
			_redrawFlags |= 0xc;
			_diceDirty = true;
			drawDice();
			if (_timer < System.currentTimeMillis()) {
				if (!_skipBonusOffer && _hasBonus && !_bonusOffered) {
					_hintText = 23;
					_bonusOffered = true;
					showMessage(4, 133, 1);
					return;
				}
				_hintText = 23;
				endTurn();
				return;
			}
			break;
		}
		case STATE_DELAY: {
			// When the hint's second is over, the saved sub-state resumes.
			_redrawFlags |= 0xc;
			if (_timer < System.currentTimeMillis()) {
				_hintText = 23;
				_diceDirty = true;

				_subState = _pendingState;
			}

			break;
		}
		case STATE_ROLLING: {
			// The dice tumble on sequences 0 and 4 until a confirm or until 2 seconds have passed.
			_die1Sprite.updateAnimation(true);
			_die2Sprite.updateAnimation(true);

			_die1Sprite.setPosition(_diceX[0], _diceY);
			_die1Sprite.sequence = 0;
			_die1Sprite.draw();

			markForRedraw(_die1Sprite.getBounds());

			_die2Sprite.setPosition(_diceX[1], _diceY);
			_die2Sprite.sequence = 4;
			_die2Sprite.draw();

			markForRedraw(_die2Sprite.getBounds());

			if ((_keysPressed & 0x2020) != 0) {
				_subState = STATE_DICE_SHOWN;
			}

			if ((System.currentTimeMillis() - _timer) >= 2000) {

				_die1Sprite.setSequence(1);
				_die2Sprite.setSequence(1);

				_timer = System.currentTimeMillis();
				_subState = STATE_DICE_SHOWN;
				return;
			}

			break;
		}
		case STATE_DICE_SHOWN: {
			// A finished bonus reroll spends the bonus and saves both slot 0 and the game slot.
			if (_bonusRerolling) {
				_bonusRerolling = false;
				_hasBonus = false;

				saveGame(0);
				saveGame(_gameMode);
			}

			// A double gives four moves.
			if (_die1 == _die2) {
				_doublesLeft = 4;
			} else {
				_doublesLeft = 0;
			}

			_die1Available = true;
			_die2Available = true;

			_redrawFlags |= 2;

			_die1Sprite.setSequence(1);
			_diceDirty = true;
			_die1Sprite.draw();
			drawPips(_diceX[0], _diceY, _die1, (_diceSkin < 3) ? 0 : 16777215);
			markForRedraw(_die1Sprite.getBounds());

			_die2Sprite.setSequence(1);
			_die2Sprite.draw();
			drawPips(_diceX[1], _diceY, _die2, (_diceSkin < 3) ? 0 : 16777215);
			markForRedraw(_die2Sprite.getBounds());

			// Side -1 in game modes 1 and 2 is played from precomputed moves after a one-second
			// pause. Every other turn goes to manual selection.
			if (!(_gameMode == 1 || _gameMode == 2) || _side != -1) {
				startSelection(_resumeCursor);
				break;
			}

			_movePending = true;
			_timer = System.currentTimeMillis() + 1000;
			_subState = STATE_HITTING;

			break;
		}

		case STATE_MENU: {
			// Question shown over the board; answers are read on keys 0x2060.
			drawMessage(false);

			if ((_keysPressed & 0x2060) != 0) {

				if (_choiceYes) {
					switch (_messageAction) {
					case 1: {

						// Action 1 is the player's double. In mode 3 the other player is asked
						// through action 2. Otherwise the heuristic evaluate decides: a score of 8
						// or less accepts and raises the cube.
						if (_gameMode == 3) {
							// A first double by side -1 in mode 3 sets the cube parity to 1.
							if (_cubeLevel == 0 && _side == -1) {
								_cubeParity = 1;
							}
							showMessage(2, 132, 4);
						} else {
							setPosition((byte) _cubeLevel, (_cubeLevel & 1) != _cubeParity, _board);
							_doubleAccepted = evaluate(false) <= 8;

							if (_doubleAccepted) {
								showMessage(3, 0x81, 2);
								_cubeLevel++;
							} else {
								showMessage(3, 0x82, 2);

								_loser = -_side;

								_doubleDeclined = true;

							}
							saveGame(_gameMode);
						}

						break;
					}

					case 2: {

						// Action 2 is a double being accepted. In mode 3 the player to move goes
						// back to rolling. In the other modes side -1, which offered the double
						// from endTurn, rolls at once.
						_cubeLevel++;

						saveGame(_gameMode);
						_diceDirty = true;
						_redrawFlags = 63;

						if (_gameMode == 3) {
							_subState = STATE_IDLE;
						} else {
							_subState = STATE_START_ROLL;
						}
						break;
					}
					case 3: {
						// Action 3 follows side -1's answer: play goes on, or the round is scored.
						if (_doubleAccepted) {
							_diceDirty = true;
							_redrawFlags = 63;
							_subState = STATE_IDLE;
						} else {
							_stateFrame = -1;
							_state = 4;
						}

						break;
					}
					case 4: {
						// Action 4 spends the bonus reroll. Any tentative move is undone, the
						// marks are cleared and the cup animation restarts.
						if ((_pointFlags[_cursorPoint] & 0x10) != 0) {
							undoMove(_selectedPoint, _cursorPoint);
							_pointFlags[_selectedPoint] = 3;
						}
						_pointFlags[_cursorPoint] = 3;
						computeMoves(-2);
						_checkersToMove = 1;
						_cupY = 26;
						_cupStep = 1;
						_cupSprite.setSequence(0);
						_subState = STATE_ANIM_ROLL;
						_bonusRerolling = true;
						_redrawFlags |= 2;
						resetClips();
						_hintText = 23;
						return;
					}
					default:
						break;
					}
				} else {
					// Answering no to action 2 declines the double and concedes. Any other no
					// resumes the saved sub-state, and STATE_END gets a fresh second.
					if (_messageAction == 2) {
						_loser = -_side;
						_stateFrame = -1;
						_state = 4;
					} else {
						_diceDirty = true;
						_subState = _pendingState;
						if (_subState == STATE_END) {
							_timer = System.currentTimeMillis() + 1000;
						}
					}
				}

				_hintText = 23;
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
	 * The current sub-state is saved in _pendingState so that STATE_DELAY can return to it after
	 * one second. The text is shown in the top bar as _hintText until then.
	 */
	private static void showTopBarHint(int text) {
		_hintText = text;
		_pendingState = _subState;

		_subState = STATE_DELAY;

		_timer = System.currentTimeMillis() + 1000;
	}

	private static void showMessage(int action, int stringIndex, int messageType) {
		_messageAction = action;

		_currentMessage = readString(stringIndex);

		// String 132 is prefixed with the name at 1 + _side. At cube level 0, string 131 takes its
		// place after that name.
		if (stringIndex == 132) {
			_currentMessage = new StringBuffer().append(readString(_nameTexts[1 + _side]))
					.append(_cubeLevel == 0 ? readString(131) : _currentMessage).toString();

		}

		// Strings 129 and 130 get the other side's name in front.
		if (stringIndex == 129 || stringIndex == 130) {
			_currentMessage = new StringBuffer().append(readString(_nameTexts[1 - _side])).append(_currentMessage).toString();
		}
		// String 126 gets string 127 appended at cube level 0 and string 128 otherwise.
		if (stringIndex == 126) {
			_currentMessage = new StringBuffer().append(_currentMessage).append(_cubeLevel == 0 ? readString(127) :
				readString(128)).toString();
		}
		// Type 4 questions start on yes; all other types start on no.
		if (messageType != 4) {
			_choiceYes = false;
		} else {
			_choiceYes = true;
		}

		_pendingState = _subState;
		_messageType = messageType;

		_subState = STATE_MENU;
		_redrawFlags |= 1;
		_stateFrame = -1;
		_timer = System.currentTimeMillis() + 1000;

	}

	private static void startSelection(int position) {

		_diceDirty = true;

		_subState = STATE_SELECT;

		_pointFlags[position] = 3;

		// With a legal move the marks are rebuilt. Checkers on the bar must move first, so the
		// cursor goes there and they are picked at once.
		if (canMove()) {
			_checkersToMove = 1;
			computeMoves(-1);

			if (_board[25 + _side] != 0) {
				_cursorPoint = 25 + _side; // bar piece
				_selectedPoint = _cursorPoint;
				_pointFlags[_cursorPoint] |= 0x10;
			} else {
				_cursorPoint = position;
				_selectedPoint = -1;

				// The given position is kept only if it holds one of the mover's checkers;
				// otherwise the cursor goes to the rearmost one.
				if (!(_cursorPoint < 24 && _board[_cursorPoint] * _side > 0)) {
					_cursorPoint = findNextPoint(_side);
				}
				_pointFlags[_cursorPoint] |= 0xb;
			}
			return;
		}

		// No legal move: the marks are cleared. The turn ends at once when no die is left, and
		// after a one-second STATE_END otherwise.
		computeMoves(-2);

		if (!(_die1 == _die2 && _doublesLeft > 0) && !_die1Available && !_die2Available) {
			endTurn();
		} else {
			_timer = System.currentTimeMillis() + 1000;
			_subState = STATE_END;

			if (_side == 1 || _gameMode == 3) {
				_bonusOffered = false;
			}

			// _skipBonusOffer is true when a die was already used: for a double when fewer than 4
			// uses remain, otherwise when either die is spent.
			_skipBonusOffer = (_die1 == _die2 ? _doublesLeft < 4 : !(_die1Available && _die2Available));
		}
	}

	private static void prepareMove() {

		// Builds the screen path for the pair at _computerMoveIndex. _board is patched while the
		// path is built and left with the moving checker lifted off its source.
		_checkerMoving = true;

		byte srcPoint = _computerMoves[1 + (_computerMoveIndex << 1) + 0];
		byte destPoint = _computerMoves[1 + (_computerMoveIndex << 1) + 1];

		byte savedDestCount = _board[destPoint];

		// count the moving checker on the destination while the path is computed
		if (_board[destPoint] * _side < 0) {
			_board[destPoint] = (byte) _side;
		} else {
			_board[destPoint] += _side;
		}

		int srcX;
		int srcY;
		byte srcRegion;

		// Source position: top-row points (below 12) stack from y 5 downwards and bottom-row
		// points from y 54 upwards, each offset by the stack height.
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
			// A bar source is at x 53, below y 35 for side -1 and above y 28 for side 1.
			int pieceOffset = stackHeightClamped(srcPoint, 20);

			srcRegion = _side == -1 ? 1 : (byte) 0;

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

			// Tray destination: the checker goes left of the stack, at x 89 minus spacing times
			// (count - 1). Example: a tray count of 13, the moving checker included, gives 12 * 3
			// + 6 = 42 > 38, so the spacing becomes 2 and x is 89 - 24 = 65.
			int freeSpaceHoriz;
			int freeSpaceVert;
			freeSpaceHoriz = 3;

			freeSpaceVert = Math.abs(_board[26 + _side]) - 1;
			while ((freeSpaceVert * freeSpaceHoriz + 4 + 2) > 38) {
				freeSpaceHoriz--;
				_redrawFlags |= 8;
			}

			destX = 89 - freeSpaceHoriz * freeSpaceVert;
			// Side -1's tray is at the top (y 2) and side 1's tray at the bottom (y 58).
			if (_side == -1) {
				destY = 2;
				destRegion = 1;
			} else {
				destY = 58;
				destRegion = 0;
			}
		}

		_pathLength = 0;

		// Within the same half, the checker first rises 3 px towards the middle, travels there,
		// and drops 3 px at the end.
		if (srcRegion == destRegion) {
			_pathX[_pathLength] = srcX;
			_pathY[_pathLength] = srcY;
			_pathLength++;

			srcY += (srcRegion != 0 ? 3 : -3);
			destY += (destRegion != 0 ? 3 : -3);

		}

		// There is one path point per 8 pixels of Manhattan distance, plus 2. maxpts is never
		// below 2, so the division cannot be by zero, and the cap of 17 keeps _pathX/_pathY at 20
		// entries or fewer. For example, a distance of 40+49=89 gives 11+2=13 steps and 14 points.
		int maxpts = (Math.abs(destX - srcX) + Math.abs(destY - srcY)) / 0x8;

		maxpts += 2;
		if (maxpts >= 18) {
			maxpts = 17;
		}

		// Adds maxpts + 1 evenly spaced points, both ends included.
		for (int i = 0; i <= maxpts; i++) {
			_pathX[_pathLength] = (destX * i + srcX * (maxpts - i)) / maxpts;
			_pathY[_pathLength] = (destY * i + srcY * (maxpts - i)) / maxpts;
			_pathLength++;

		}

		if (srcRegion == destRegion) {
			_pathX[_pathLength] = destX;
			_pathY[_pathLength] = destY - (destRegion != 0 ? 3 : -3);
			_pathLength++;
		}

		_pathIndex = 0;

		// The checker leaves its source for the animation, and the destination gets its real count
		// back. advanceMove puts the source checker back before moving it.
		_board[srcPoint] -= _side;
		_board[destPoint] = savedDestCount;

	}

	private static void advanceMove() {

		byte srcPoint = _computerMoves[1 + (_computerMoveIndex << 1) + 0];
		byte destPoint = _computerMoves[1 + (_computerMoveIndex << 1) + 1];

		// The lifted checker is put back so that moveChecker can move it with hits and counts,
		// _checkersToMove at a time.
		_board[srcPoint] += _side;

		moveChecker(srcPoint, destPoint, false);
		useDiceFor(destPoint);

		_computerMoveIndex++;

		// Builds the next pair's path, or ends the turn after the last pair.
		if (_computerMoveIndex < _computerMoves[0]) {
			prepareMove();
		} else {
			_checkerMoving = false;
			endTurn();
		}
	}

	private static void endTurn() {

		_cubeOffered = false;
		// Cursors: the one saved for the next side becomes its resume point, and this side's last
		// cursor is kept for its next turn.
		_resumeCursor = _otherSideCursor;
		_otherSideCursor = _cursorPoint;

		_selectedPoint = -1;
		_checkersToMove = 1;

		_die1 = -1;
		_die2 = -1;

		_die1Available = false;
		_die2Available = false;
		_noDieUsed = true;

		_doublesLeft = 0;
		_diceDirty = false;

		// When isGameOver holds, control leaves this screen and the turn is not passed.
		if (isGameOver()) {

			_stateFrame = -1;
			_state = 4;

		} else {
			_side = -_side;
			if (_gameMode == 3) {
				_subState = STATE_IDLE;
			} else {

				// Side -1 in modes 1 and 2 may offer a double before rolling.
				if (_side == -1) {
					boolean canDoubleFlag = false;
					setPosition((byte) _cubeLevel, (_cubeLevel & 1) != _cubeParity, _board);
					if (_cubeOffered) {
						canDoubleFlag = true;
					} else {
						// Only below level 6, and only while side -1 may turn the cube: it owns
						// the cube (the low bit differs from _cubeParity) or the level is 0.
						if (_cubeLevel < 6 && ((_cubeLevel & 1) != _cubeParity || _cubeLevel == 0)) {

							// The heuristic score must lie between -4 and 4. A random draw from 0
							// to 99 must then fall under 50 when side 1 has 4 points, under 10
							// when side -1 has 3 or 4, and under 20 otherwise.
							int expression = evaluate(true);
							int rand = Math.abs(_random.nextInt() % 0x64);

							if (_matchPoints[2] == 4) {
								canDoubleFlag = expression >= -4 && expression <= 4 && rand < 50;
							} else {
								if (_matchPoints[0] == 4 || _matchPoints[0] == 3) {
									canDoubleFlag = expression >= -4 && expression <= 4 && rand < 10;
								} else {
									canDoubleFlag = expression >= -4 && expression <= 4 && rand < 20;
								}

							}
						}
					}

					if (canDoubleFlag) {
						_cubeOffered = true;
						// A first double sets the parity to 1 and repaints every strip.
						if (_cubeLevel == 0) {
							_cubeParity = 1;
							_redrawFlags |= 0x3f;
						}
						saveGame(_gameMode);
						showMessage(2, 132, 4);

					} else {
						_subState = STATE_START_ROLL;
					}
				} else {
					_subState = STATE_IDLE;
				}
			}
		}

		saveGame(_gameMode);

		// This check runs after the choices above and replaces any sub-state they set: with no
		// legal entry or move, the new side gets a one-second STATE_END.
		if (!hasLegalMove()) {
			_timer = System.currentTimeMillis() + 1000;
			_subState = STATE_END;
			_redrawFlags |= 1;
			_skipBonusOffer = (_gameMode == 1 || _gameMode == 2) && _side == -1;
		}
	}

	private static void moveCursor() {

		// Points 0 to 11 form the top row with 0 at the right, and 12 to 23 form the bottom row
		// with 12 at the left (see pointToX). Each key chooses step, the search start and the
		// range [topLimit24, bottomLimit), and points are then scanned with wrap-around.
		int step = 1;
		int topLimit24 = 0;
		int bottomLimit = 24;
		_redrawFlags |= 2;

		int start = _cursorPoint;
		int next;

		// From a bar or a tray the search starts at point 23 going down for indices 24 and 25, or
		// at point 0 going up for 26 and 27.
		if (_cursorPoint >= 24) {
			if (_cursorPoint < 26) {
				step = -1;
				start = 24;
			} else {
				start = -1;
			}
		} else if ((_keysPressed & 0x1008) != 0) {
			// Key code -3 or the digit 4 moves towards lower x: +1 on the top row and -1 on the
			// bottom row.
			if (_cursorPoint >= 12) {
				step = -1;
			}
		} else if ((_keysPressed & 0x4010) != 0) {
			// Key code -4 or the digit 6 moves towards higher x.
			if (_cursorPoint < 12) {
				step = -1;
			}
		} else if ((_keysPressed & 0x402) != 0) {
			// Key code -1 or the digit 2 jumps to the top tray when it is a marked destination, or
			// else to the top row. From the bottom right it scans 0 to 11; from the bottom left it
			// scans down from 11.
			if ((_pointFlags[25] & 4) != 0) {
				undoMove(_selectedPoint, _cursorPoint);
				moveChecker(_selectedPoint, 25, true);
				_cursorPoint = 25;
				return;
			}
			if (_cursorPoint >= 18) {
				bottomLimit = 12;
				start = -1;
			} else {
				if (_cursorPoint < 12) {
					return;
				}
				step = -1;
				start = 12;
			}
		} else if ((_keysPressed & 0x10004) != 0) {
			// Key code -2 or the digit 8 is the mirror: bottom tray 27, or else from the top right
			// a scan from 23 down to 12, and from the top left a scan up from 12.
			if ((_pointFlags[27] & 4) != 0) {
				undoMove(_selectedPoint, _cursorPoint);
				moveChecker(_selectedPoint, 27, true);
				_cursorPoint = 27;
				return;
			}
			if (_cursorPoint < 6) {
				step = -1;
				topLimit24 = 12;
				start = 24;
			} else {
				if (_cursorPoint >= 12) {
					return;
				}
				start = 11;
			}
		}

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
			// With nothing picked, the cursor stops on the mover's own checkers. With a pick, it
			// stops on marked destinations, undoing the previous tentative placement and placing
			// the checkers there. The do-while gives up when next comes back to start.
			if (_selectedPoint == -1) {
				if (_board[next] * _side > 0) {
					_pointFlags[_cursorPoint] &= ~0x8;
					_pointFlags[_cursorPoint] |= 0x3;

					_cursorPoint = next;
					_pointFlags[_cursorPoint] |= 0xb;
					return;
				}
			} else if ((_pointFlags[next] & 4) != 0) {
				undoMove(_selectedPoint, _cursorPoint);
				moveChecker(_selectedPoint, next, true);

				_cursorPoint = next;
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

    private static void moveChecker(int from, int to, boolean animate) {
        if (from == to) return;
        // The direction is the sign of the source's checkers; bar sources are remapped below.
        int dir = (_board[from] > 0) ? 1 : -1;
        // animate moves the selected mark (0x10) to the destination.
        if (animate) {
            _pointFlags[from] &= ~0x18;
            _pointFlags[to] |= 0x10;
        }
        _pointFlags[from] |= 3;
        _pointFlags[to] |= 3;
        // The checkers leave the source before hits are checked.
        _board[from] -= _side * _checkersToMove;
        // Sources 24 and 25 become point 24 with direction -1, so a die d enters at 24 - d.
        // Sources 26 and 27 become -1 with direction 1, so d enters at d - 1.
        if (from >= 24) {
            if (from < 26) {
                dir = -1;
                from = 24;
            } else {
                dir = 1;
                from = -1;
            }
        }
        // A double checks every stop of size _die1 up to the destination and hits each blot on the
        // way, stopping early once a stop is off the board.
        if (_die1 == _die2) {
            int pos = from;
            do {
                pos += dir * _die1;
                if (0 > pos || pos >= 24) break;
                tryHitBlot(pos);
            } while (pos != to);
        } else if (to < 24) {
            tryHitBlot(to);
            // A non-double move that uses both dice passes one intermediate point. The _die1 stop
            // is tried first, and the _die2 stop is used only if the first stop had nothing to
            // hit.
            if ((to - from) * dir == _die1 + _die2) {
                if (!tryHitBlot(from + _die1 * dir)) {
                    tryHitBlot(from + _die2 * dir);
                }
            }
        } else {
            // Bearing off with both dice tries the two possible middle stops only when both lie on
            // the board.
            int pos = from + _die1 * dir;
            int pos2 = from + _die2 * dir;
            if (0 <= pos && pos < 24 && 0 <= pos2 && pos2 < 24) {
                if (!tryHitBlot(pos)) {
                    tryHitBlot(pos2);
                }
            }
        }
        _board[to] += _side * _checkersToMove;
    }

    private static boolean tryHitBlot(int index) {
        // A blot is exactly one opposing checker. It goes to the opponent's bar at 25 - _side,
        // and the point drops to zero.
        if (_board[index] * _side == -1) {
            _board[25 - _side] += -_side;
            _pointFlags[25 - _side] |= 1;
            _board[index] -= -_side;
            _pointFlags[index] |= 3;
            // Each hit point is recorded so undoMove can put the blot back. _hitCount is reset only
            // by undoMove.
            _hitPoints[_hitCount] = index;
            _hitCount++;
            return true;
        }
        return false;
    }

    private static void undoMove(int from, int to) {
        if (from == to) return;
        // Reverses moveChecker for the same _checkersToMove: the counts go back, each recorded
        // blot returns from the bar, and the source is flagged selected again.
        _pointFlags[to] &= ~0x10;
        _pointFlags[to] |= 3;
        _pointFlags[from] |= 0x13;
        _board[to] -= _side * _checkersToMove;
        _board[from] += _side * _checkersToMove;
        for (int i = 0; i < _hitCount; i++) {
            _board[_hitPoints[i]] += -_side;
            _board[25 - _side] -= -_side;
            _pointFlags[_hitPoints[i]] |= 1;
            _pointFlags[25 - _side] |= 1;
        }
        _hitCount = 0;
    }

    private static int[] intersectRects(int[] a, int[] b) {
        // Rectangles are x0, y0, x1, y1. Returns the overlap, or null when an axis does not
        // overlap; touching edges still give a zero-size overlap.
        int[] result = new int[4];
        for (int i = 0; i < 2; i++) {
            result[0 + i] = (a[0 + i] > b[0 + i]) ? a[0 + i] : b[0 + i];
            result[2 + i] = (a[2 + i] < b[2 + i]) ? a[2 + i] : b[2 + i];
            if (result[2 + i] < result[0 + i]) return null;
        }
        return result;
    }

    private static void addClipRect(int x, int y, int w, int h) {
        int base = _clipCount << 2;
        // At most 10 rectangles fit (4 ints each). Further ones are dropped silently, so _clipRects
        // must hold at least 40 ints.
        if (base < 40) {
            _clipRects[base + 0] = x;
            _clipRects[base + 1] = y;
            _clipRects[base + 2] = w;
            _clipRects[base + 3] = h;
            _clipCount++;
        }
    }

    private static void markForRedraw(int[] clipRect) {
        // The input is x0, y0, x1, y1 as getBounds gives it, while the clip is stored with width
        // and height. Each 35-px point zone maps x to a point in 6-px steps. Example: x 64 to 70
        // in the top-right zone gives columns 1 and 2, so points 4 and 3 are flagged.
        int[] zone = new int[4];
        addClipRect(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
        // Top-right region points 5..0
        zone[0] = 58; zone[1] = 9; zone[2] = 93; zone[3] = 26;
        int[] hits;
        if ((hits = intersectRects(clipRect, zone)) != null) {
            int first = (hits[0] - zone[0]) / 6;
            int last = (hits[2] - zone[0]) / 6;
            for (int i = first; i <= last && i < 6; i++) {
                _pointFlags[5 - i] |= 3;
            }
        }
        // Top-left region points 11..6
        zone[0] = 18; zone[1] = 9; zone[2] = 53; zone[3] = 26;
        int[] hits2;
        if ((hits2 = intersectRects(clipRect, zone)) != null) {
            int first = (hits2[0] - zone[0]) / 6;
            int last = (hits2[2] - zone[0]) / 6;
            for (int i = first; i <= last && i < 6; i++) {
                _pointFlags[11 - i] |= 3;
            }
        }
        // Bottom-left region points 12..17
        zone[0] = 18; zone[3] = 54; zone[2] = 53; zone[1] = 37;
        int[] hits3;
        if ((hits3 = intersectRects(clipRect, zone)) != null) {
            int first = (hits3[0] - zone[0]) / 6;
            int last = (hits3[2] - zone[0]) / 6;
            for (int i = first; i <= last && i < 6; i++) {
                _pointFlags[12 + i] |= 3;
            }
        }
        // Bottom-right region points 18..23
        zone[0] = 58; zone[3] = 54; zone[2] = zone[0] + 35; zone[1] = zone[3] - 17;
        int[] hits4;
        if ((hits4 = intersectRects(clipRect, zone)) != null) {
            int first = (hits4[0] - zone[0]) / 6;
            int last = (hits4[2] - zone[0]) / 6;
            for (int i = first; i <= last && i < 6; i++) {
                _pointFlags[18 + i] |= 3;
            }
        }
        // Bars (bar points 24 and 26)
        zone[0] = 53; zone[1] = 8; zone[2] = 58; zone[3] = 55;
        int[] hits5;
        if ((hits5 = intersectRects(clipRect, zone)) != null) {
            _pointFlags[24] |= 3;
            _pointFlags[26] |= 3;
        }
    }

    private static void resetClips() {
        // One full-screen clip, with every strip and every index flagged, for a complete repaint
        // after a menu or a dialog.
        _clipCount = 1;
        _clipRects[0] = 0;
        _clipRects[1] = 0;
        _clipRects[2] = 96;
        _clipRects[3] = 65;
        _redrawFlags = 0x3F;
        for (int i = 0; i < 28; i++) {
            _pointFlags[i] |= 3;
        }
    }

    private static void drawClipped(Sprite sprite, int x, int y) {
        // Each dirty rectangle of the previous frame is used as a clip for the board image.
        for (int i = 0; i < _clipCount; i++) {
            int base = i << 2;
            _g.setClip(_clipRects[base + 0], _clipRects[base + 1], _clipRects[base + 2], _clipRects[base + 3]);
            sprite.drawCells(x, y, 0);
        }
        _g.setClip(0, 0, 96, 65);
        // The middle band from y 27 to 36 is refilled on both halves every frame; the dice (y 27)
        // and the cup (y 26 to 36) are drawn there.
        _g.setColor(0x00DD00);
        _g.fillRect(x + 3, 27, 35, 10);
        _g.fillRect(x + 43, 27, 35, 10);
    }

    private static void paintFrame() {
        // When both top-strip bits are set and _hintText is not 23, the message box replaces
        // the top stack and label.
        boolean emptyBar = (_hintText != 23) && (_redrawFlags & 8) != 0 && (_redrawFlags & 4) != 0;

        if (emptyBar) {
            _g.setColor(0);
            _g.fillRect(16, 1, 79, 7);
            _g.setColor(0xFF00);
            _g.drawRect(16, 1, 78, 6);
            _font0.drawString(readString(_hintText), 55, 1, 1);
        } else {
            // The top tray is redrawn on bit 8 or when index 25's checkers are flagged. It is
            // outlined in green when 0x10 is set there and in yellow for 4 alone.
            if ((_redrawFlags & 8) != 0 || (_pointFlags[25] & 1) != 0) {
                _traySprite.drawCells(56, 1, 0);
                _g.setColor(0xDD7733);
                _g.drawLine(55, 1, 55, 7);
                drawStack(-1, 2);
                if ((_pointFlags[25] & 0x14) != 0) {
                    _g.setColor((_pointFlags[25] & 0x10) != 0 ? 0xFF00 : 0xFFFF00);
                    _g.drawRect(56, 1, 38, 6);
                }
                _pointFlags[25] &= ~1;
            }
            // Top name plate with side -1's name, string _nameTexts[0].
            if ((_redrawFlags & 4) != 0) {
                _namePlate.drawCells(16, 1, 0);
                _font0.drawString(readString(_nameTexts[0]), 27, 1, 4);
                _g.setColor(0xFFDDAA);
                _g.drawLine(15, 0, 15, 7);
                _g.drawLine(16, 0, 25, 0);
                _g.setColor(0x883300);
                _g.drawLine(17, 8, 23, 8);
            }
        }

        // Bottom name plate with side 1's name.
        if ((_redrawFlags & 0x10) != 0) {
            _namePlate.drawCells(16, 56, 0);
            _font0.drawString(readString(_nameTexts[2]), 27, 56, 4);
            _g.setColor(0x883300);
            _g.drawLine(16, 63, 31, 63);
            _g.setColor(0x551100);
            _g.drawLine(16, 64, 31, 64);
            _g.setColor(0xFFDDAA);
            _g.drawLine(15, 56, 15, 62);
        }

        // Bottom tray. Redrawing it also asks for the left panel to be redrawn.
        if ((_redrawFlags & 0x20) != 0 || (_pointFlags[27] & 1) != 0) {
            _traySprite.drawCells(56, 56, 0);
            drawStack(1, 57);
            if ((_pointFlags[27] & 0x14) != 0) {
                _g.setColor((_pointFlags[27] & 0x10) != 0 ? 0xFF00 : 0xFFFF00);
                _g.drawRect(56, 56, 38, 6);
            }
            _redrawFlags |= 0x2;
            _pointFlags[27] &= ~1;
        }

        // Left panel: the cube, the bonus icon and four die slots.
        if ((_redrawFlags & 0x2) != 0) {
            _g.setColor(0xAF95);
            _g.fillRect(0, 0, 15, 65);
            _g.setColor(100, 200, 200);
            _g.drawLine(0, 9, 14, 9);
            _g.drawLine(0, 27, 14, 27);
            _g.drawLine(0, 40, 14, 40);
            // sel 0 draws the cube at y 56, the side 1 edge, and sel 1 draws it at y 0. At level 0
            // it follows the side to move.
            int sel = ((_cubeLevel & 1) == _cubeParity && (_cubeLevel != 0 || _side != -1)) ? 0 : 1;
            _icons[3].drawCell(0, 4, sel != 0 ? 0 : 56, 0);
            // The cube shows 1 << _cubeLevel.
            _font0.drawString("" + (1 << _cubeLevel), 10, sel != 0 ? 1 : 57, 1);
            if ((_side == 1 || _gameMode == 3)
                    && (_subState == 16 || _subState == 4)
                    && _state == 6
                    && _hasBonus && _noDieUsed) {
                _icons[4].drawCell(0, 4, 43, 0);
            }
            _icons[0].drawCell(0, 0, 62, 0);

            int[] xs = {0, 8, 0, 8};
            int[] ys = {12, 12, 20, 20};
            _g.setColor(0x086C58);
            for (int i = 0; i < 4; i++) {
                _g.fillRect(xs[i], ys[i], 7, 7);
            }

            if (_die1 == _die2) {
                int lit = _diceToReach[_cursorPoint] & 7;
                for (int i = 0; i < _doublesLeft; i++) {
                    if (i < lit) {
                        _g.setColor(0xFFD52E);
                        _g.fillRect(xs[i], ys[i], 7, 7);
                        drawPips(xs[i] - 1, ys[i] - 1, _die1, 0x055B4A);
                    } else {
                        drawPips(xs[i] - 1, ys[i] - 1, _die1, 0x1FE1B9);
                    }
                }
            } else {
                if (_die1Available) {
                    if ((_diceToReach[_cursorPoint] & 8) != 0) {
                        _g.setColor(0xFFD52E);
                        _g.fillRect(xs[0], ys[0], 7, 7);
                        drawPips(xs[0] - 1, ys[0] - 1, _die1, 0x055B4A);
                    } else {
                        drawPips(xs[0] - 1, ys[0] - 1, _die1, 0x1FE1B9);
                    }
                }
                if (_die2Available) {
                    if ((_diceToReach[_cursorPoint] & 0x10) != 0) {
                        _g.setColor(0xFFD52E);
                        _g.fillRect(xs[1], ys[1], 7, 7);
                        drawPips(xs[1] - 1, ys[1] - 1, _die2, 0x055B4A);
                    } else {
                        drawPips(xs[1] - 1, ys[1] - 1, _die2, 0x1FE1B9);
                    }
                }
            }
        }

        _redrawFlags = 0;
    }

    private static void drawStack(int side, int y) {
        int x = 89;
        int abs = Math.abs(_board[26 + side]);
        int step = 3;
        while ((abs - 1) * step + 4 + 2 > 38) {
            step--;
            _redrawFlags |= 0x08;
        }
        _dice.paletteIndex = _checkerColors[1 + side];
        for (int n = 0; n < abs; n++) {
            // Stacks grow leftward from x 89 on row y.
            _dice.drawCell(0, x, y, 0);
            x -= step;
        }
    }

    private static void drawSelectedPiece() {
        int[] pos = new int[4];
        if (!_checkerMoving) return;
        pos[0] = _pathX[_pathIndex];
        pos[1] = _pathY[_pathIndex];
        pos[2] = pos[0] + 5 + 1;
        pos[3] = pos[1] + 4 + 1;
        _checkerSprite.paletteIndex = _checkerColors[1 + _side];
        _checkerSprite.drawCell(0, pos[0], pos[1], 0);
        markForRedraw(pos);
    }

    private static int pointToX(int index) {
        if (index < 6) return 58 + (5 - index) * 6 + 2;
        if (index < 12) return 18 + (11 - index) * 6 + 2;
        if (index < 18) return 18 + (index - 12) * 6 + 2;
        return 58 + (index - 18) * 6 + 2;
    }

    private static void drawPoints() {
        for (int i = 0; i < 24; i++) {
            if ((_pointFlags[i] & 0x15) != 0) {
                int anchorX = pointToX(i);
                int topY, endY, midY, bottomY;
                if (i < 12) {
                    topY = 26; endY = 9; midY = 19; bottomY = 14;
                } else {
                    topY = 37; endY = 54; midY = 44; bottomY = 49;
                }

                if ((_pointFlags[i] & 0x16) != 0) {
                    int clipY = (topY > endY) ? endY : topY - 2;
                    int clipX = anchorX - 2;
                    int clipW = 6;
                    if (i == 6 || i == 17) clipW--;
                    _g.setClip(clipX, clipY, clipW, 20);
                    _boardImage.drawCells(15, 0, 0);
                    _g.setClip(0, 0, 96, 65);
                }

                if ((_pointFlags[i] & 0x04) != 0 && (((_stateFrame >> 0x01) & 0x01) != 0)) {
                    _pointFlags[i] |= 0x02;
                    int color = 0xFFFF00;
                    _g.setColor(color);
                    _g.drawLine(anchorX, topY, anchorX, midY);
                    _g.drawLine(anchorX - 1, midY, anchorX - 1, bottomY);
                    _g.drawLine(anchorX + 1, midY, anchorX + 1, bottomY);
                    _g.drawLine(anchorX - 2, bottomY, anchorX - 2, endY);
                    _g.drawLine(anchorX + 2, bottomY, anchorX + 2, endY);
                }

                drawCheckers(i, anchorX - 2, endY, 17, i < 12);
            }
            _pointFlags[i] &= ~0x03;
        }

        if ((_pointFlags[0x1a] & 0x11) != 0) {
            _g.setClip(53, 8, 5, 21);
            _boardImage.drawCells(15, 0, 0);
            _g.setClip(0, 0, 96, 65);
            drawCheckers(0x1a, 53, 28, 20, false);
            _pointFlags[0x1a] &= ~0x3;
        }

        if ((_pointFlags[0x18] & 0x11) != 0) {
            _g.setClip(53, 35, 5, 20);
            _boardImage.drawCells(15, 0, 0);
            _g.setClip(0, 0, 96, 65);
            drawCheckers(0x18, 53, 35, 20, true);
            _pointFlags[0x18] &= ~0x3;
        }
    }

    private static void drawCheckers(int point, int x, int yBase, int span, boolean upward) {
        int count = Math.abs(_board[point]) & 0xF;
        int sign = (_board[point] > 0) ? 1 : -1;
        if (count == 0) return;

        int step;
        if (count * 4 > span) step = (span - 4) / (count - 1);
        else step = 4;

        int pos, delta;
        boolean compact = true;
        if (upward) {
            pos = yBase; delta = 1;
        } else {
            if (step == 4) { pos = yBase - 4 - step * (count - 1); compact = false; }
            else { pos = yBase - 4; step = -step; }
            delta = -1;
        }

        boolean hasFlagA = (_pointFlags[point] & 0x08) != 0;
        boolean hasFlagB = (_pointFlags[point] & 0x10) != 0;
        boolean showHint = (_stateFrame & 0x01) == 0;
        int color = 0xFF0000;
        if (hasFlagB == false) {
            showHint = showHint && hasFlagA;
            color = 0xFFFF00;
        }
        if (point >= 24) sign = (point < 26) ? -1 : 1;

        for (int k = 0; k < count; k++) {
            int y = pos;
            if ((hasFlagB || hasFlagA)) {
                if (compact) {
                    // In both layouts these are the _checkersToMove checkers at the tip of the stack.
                    // They are shifted 1 px toward the board middle.
                    if (k >= count - _checkersToMove) y += delta;
                } else {
                    if (k < _checkersToMove) y += delta;
                }
            }
            _checkerSprite.paletteIndex = _checkerColors[1 + sign];
            _checkerSprite.drawCell(0, x, y, 0);
            if (y != pos && showHint) {
                _g.setColor(color);
                _g.drawLine(x + 1, y, x + 3, y);
                _g.drawLine(x, y + 1, x, y + 3);
                _g.drawLine(x + 1, y + 4, x + 3, y + 4);
                _g.drawLine(x + 4, y + 1, x + 4, y + 3);
            }
            pos += step;
        }
    }

    private static void drawPips(int x, int y, int n, int color) {
        _g.setColor(color);
        if (n == 6) {
            _g.drawLine(x + 2, y + 4, x + 2, y + 4);
            _g.drawLine(x + 6, y + 4, x + 6, y + 4);
        }
        if (n > 3) {
            _g.drawLine(x + 6, y + 2, x + 6, y + 2);
            _g.drawLine(x + 2, y + 6, x + 2, y + 6);
        }
        if (n > 1) {
            _g.drawLine(x + 2, y + 2, x + 2, y + 2);
            _g.drawLine(x + 6, y + 6, x + 6, y + 6);
        }
        if ((n & 1) == 1) {
            _g.drawLine(x + 4, y + 4, x + 4, y + 4);
        }
    }

    private static int stackHeightClamped(int index, int limit) {
        int abs = Math.abs(_board[index]);
        int height;

        if (abs == 0) {
            height = 0;
        } else {
            height = 4 * (abs - 1) + 4;
            if (height > limit) {
                height = limit;
            }
        }
        return height;
    }

    private static void tickTime() {
        System.currentTimeMillis();
    }

    private static boolean canLandOn(int from, int to) {
        if (to < 0 || to >= 24) return false;
        int count;
        if ((count = Math.abs(_board[to]) & 0xF) > 1 && _board[from] * _board[to] < 0) {
            return false;
        }
        return true;
    }

    private static boolean canBearOff(int from, int die) {
        int rearmost;
        rearmost = findNextPoint(_side);
        if (_side == 1) {
            if (rearmost >= 0x12 && rearmost < 0x18) {
                // Here die is a pip count. It must be the exact distance off the board, or a larger
                // count only when from equals rearmost.
                if (die == 0x18 - from || (die > 0x18 - from && from == rearmost)) return true;
            }
        }
        else {
            if (rearmost >= 0 && rearmost < 0x6) {
                if (die == from + 1 || (die > from + 1 && from == rearmost)) return true;
            }
        }
        return false;
    }

    private static boolean canMoveWithDie(int from, int to, int a, int b, int die) {
        if (!canLandOn(a, b)) {
            return false;
        }

        int sign = (_board[a] > 0) ? 1 : -1;
        // The trial change is undone from the saved bytes, so the board is unchanged whatever
        // canBearOff returns.
        byte saveA = _board[a];
        byte saveB = _board[b];

        _board[b] += (byte) (die * sign);
        _board[a] -= (byte) (die * sign);
        boolean legal = canBearOff(from, to);
        _board[a] = saveA;
        _board[b] = saveB;
        return legal;
    }

    private static boolean hasLegalMove() {
        // The mover's bar is 25 + _side: 26 for side +1 and 24 for side -1.
        if (_board[25 + _side] == 0) {
            for (int i = 0; i < 24; i++) {
                if (_board[i] * _side > 0) {
                    int j = i + _side;
                    for (int k = 0; k < 6 && j >= 0 && j < 24; k++, j += _side) {
                        if (_board[j] * _side >= -1) {
                            return true;
                        }
                    }
                }
            }
            int rearmost;
            rearmost = findNextPoint(_side);
            if (_side == -1 && rearmost < 6) {
                return true;
            }
            if (_side == 1 && rearmost >= 0x12) {
                return true;
            }
            return false;
        } else {
            // A checker on the bar must re-enter on one of the six home points
            int pos;
            if (_side == -1) {
                pos = 0x17;
            } else {
                pos = 0;
            }
            int n = 0;
            while (n < 6) {
                if (_board[pos] * _side >= -1) {
                    return true;
                }
                n++;
                pos += _side;
            }
            return false;
        }
    }


    private static boolean canMove() {
        if (_board[25 + _side] != 0) {
            int entry = _side == 1 ? _die1 - 1 : 24 - _die1;
            if (_die1Available && _board[entry] * _side >= -1) {
                return true;
            }

            entry = _side == 1 ? _die2 - 1 : 24 - _die2;
            if (_die2Available && _board[entry] * _side >= -1) {
                return true;
            }

            return false;
        } else {
            if (_die1 == _die2) {
                if (_doublesLeft == 0) {
                    return false;
                }

                for (int i = 0; i < 24; i++) {
                    if (_board[i] * _side > 0
                            && (canLandOn(i, i + _side * _die1) || canBearOff(i, _die1))) {
                        return true;
                    }
                }
            } else {
                if (!(_die1Available || _die2Available)) {
                    return false;
                }

                for (int i = 0; i < 24; ++i) {
                    if (_board[i] * _side > 0 && (_die1Available && (canLandOn(i, i + _side * _die1) || canBearOff(i, _die1)) || _die2Available && (canLandOn(i, i + _side * _die2) || canBearOff(i, _die2)))) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private static int findNextPoint(int from) {
        if (_board[25 + from] != 0) {
            return 25 + from;
        } else {
            int point;
            if (from == -1) {
                int i;
                for (i = 23; i >= 0 && _board[i] >= 0; --i) {
                }

                point = i >= 0 ? i : -1;
            } else {
                int i;
                for (i = 0; i < 24 && _board[i] <= 0; ++i) {
                }

                point = i < 24 ? i : -1;
            }

            return point;
        }
    }

    /**
     * Marks the destinations reachable from point from. _diceToReach records the dice used: bit 8 is the
     * first die, 16 the second and 24 both. For a double, _diceToReach holds the number of die uses
     * instead, which useDiceFor reads back with & 7. Pieces of the side to move on its bar take
     * precedence over from. With the bar empty, a from of -1 marks nothing and a from below -1
     * only clears the old marks.
     */
    private static void computeMoves(int from) {
        for (int i = 0; i < 28; i++) {
            if ((_pointFlags[i] & 4) != 0) {
                _pointFlags[i] &= -5;
                _pointFlags[i] |= 3;
            }
            _diceToReach[i] = 0;
        }

        if (from < -1) {
            return;
        }

        int pip;
        if ((pip = _board[25 + _side] * _side) > 0) {
            int from2;
            int to1;
            int to2;
            if (_side == 1) {
                from2 = _die1 - 1;
                to2 = _die2 - 1;
            } else {
                from2 = 24 - _die1;
                to2 = 24 - _die2;
            }

            if (_die1 == _die2) {
                int maxSteps;
                // Every other piece on the bar still needs one die, so the entering piece may take
                // only the rest. For example, _doublesLeft 4, bar count 2 and _checkersToMove 1 give
                // (4 - 2) / 1 + 1 = 3 steps. A result of zero or less is raised to 1 so the entry point
                // itself is still checked.
                if ((maxSteps = (_doublesLeft - pip) / _checkersToMove + 1) <= 0) {
                    maxSteps = 1;
                }

                for (int step = 0;
                        step < maxSteps && _board[from2] * _side >= -1;
                        ++step) {
                    _pointFlags[from2] |= 5;
                    _diceToReach[from2] = (byte) (_checkersToMove * (step + 1));
                    from2 += _side * _die1;
                }
            } else {
                if (_die1Available && _board[from2] * _side >= -1) {
                    _pointFlags[from2] |= 5;
                    _diceToReach[from2] |= 8;
                    to1 = from2 + _side * _die2;
                    if (pip < 2 && _die2Available && _board[to1] * _side >= -1) {
                        _pointFlags[to1] |= 5;
                        _diceToReach[to1] |= 24;
                    }
                }

                if (_die2Available && _board[to2] * _side >= -1) {
                    _pointFlags[to2] |= 5;
                    _diceToReach[to2] |= 16;
                    to1 = to2 + _side * _die1;
                    if (pip < 2 && _die1Available && _board[to1] * _side >= -1) {
                        _pointFlags[to1] |= 5;
                        _diceToReach[to1] |= 24;
                    }
                }
            }

            return;
        } else if (from < 0) {
            return;
        } else {
            // The move direction comes from the sign of the pieces on from, not from _side. An
            // empty point counts as moving upwards.
            byte pip1 = -1;
            if (_board[from] >= 0) {
                pip1 = 1;
            }

            int target;
            int count;
            if (_die1 == _die2) {
                target = from + pip1 * _die1;

                for (count = 0; count < _doublesLeft / _checkersToMove; ++count) {
                    if (canLandOn(from, target)) {
                        _pointFlags[target] |= 5;
                        _diceToReach[target] = (byte) (_checkersToMove * (count + 1));
                        target += pip1 * _die1;
                    } else {
                        int previous = target - pip1 * _die1;
                        if (!canMoveWithDie(previous, _die1, from, previous, _checkersToMove)) {
                            break;
                        }

                        _pointFlags[26 + _side] |= 5;
                        _diceToReach[26 + _side] = (byte) (_checkersToMove * (count + 1));
                        break;
                    }
                }
            } else {
                boolean destA = false;
                boolean destB = false;

                if (_die1Available) {
                    target = from + pip1 * _die1;
                    if (canLandOn(from, target)) {
                        _pointFlags[target] |= 5;
                        _diceToReach[target] |= 8;
                        destA = true;
                    } else if (canBearOff(from, _die1)) {
                        _pointFlags[26 + _side] |= 5;
                        _diceToReach[26 + _side] |= 8;
                    }
                }

                if (_die2Available) {
                    target = from + pip1 * _die2;
                    if (canLandOn(from, target)) {
                        _pointFlags[target] |= 5;
                        _diceToReach[target] |= 16;
                        destB = true;
                    } else if (canBearOff(from, _die2) && ((_diceToReach[26 + _side] & 8) == 0 || _checkersToMove > 1)) {
                        _pointFlags[26 + _side] |= 5;
                        _diceToReach[26 + _side] |= 16;
                    }
                }

                if (_die1Available && _die2Available && (destA || destB)) {
                    target = from + pip1 * (_die1 + _die2);
                    if (canLandOn(from, target)) {
                        _pointFlags[target] |= 5;
                        _diceToReach[target] |= 24;
                    }

                    target = from + pip1 * _die1;
                    count = from + pip1 * _die2;
                    if ((canMoveWithDie(target, _die2, from, target, 1) || canMoveWithDie(count, _die1, from, count, 1))
                            && (_diceToReach[26 + _side] & 24) == 0) {
                        _pointFlags[26 + _side] |= 5;
                        _diceToReach[26 + _side] |= 24;
                    }
                }

            }
        }
    }

    /**
     * Consumes the dice that computeMoves recorded in _diceToReach for reaching point target.
     */
    private static void useDiceFor(int target) {
        _noDieUsed = false;
        _redrawFlags |= 2;

        if (_die1 == _die2) {
            // For a double, both die flags drop together once _doublesLeft reaches zero.
            _doublesLeft -= _diceToReach[target] & 7;
            _die1Available = _die2Available = _doublesLeft != 0;
        } else {
            _die1Available &= (_diceToReach[target] & 8) == 0;
            _die2Available &= (_diceToReach[target] & 16) == 0;
        }

        // 1 - _side maps side 1 to _hitCounts[0] and -1 to _hitCounts[2], the two entries
        // that are saved. _hitCount is consumed here.
        _hitCounts[1 - _side] = _hitCounts[1 - _side] + _hitCount;
        _hitCount = 0;
        _redrawFlags |= 2;
    }

    /**
     * Returns true if either side has borne off all 15 pieces,
     * or if _loser is non-zero.
     */
    private static boolean isGameOver() {
        if (Math.abs(_board[27]) == 15 || Math.abs(_board[25]) == 15) {
            return true;
        }
        return _loser != 0;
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
            _recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            if (_recordStore.getNumRecords() == 0) {
                _recordStore.addRecord(_recordData, 0, 250);
                exists = false;
            } else {
                _recordStore.getRecord(1, _recordData, 0);
            }
        } catch (Exception e) { // Error loading game
        }

        // The close sits in its own try so it still runs after a failed open or read. Failures are
        // ignored, and decoding then uses whatever _recordData already holds.
        try {
            _recordStore.closeRecordStore();
        } catch (Exception e) { // Error loading game
        }

        if (!exists) {
            saveGame(0);
            return;
        }

        _usedSlots = _recordData[0];
        int t = slot * 250 / 4;

        if (slot == 0) {
            ++t;
            // _soundOff is stored inverted, as is _difficulty (2 - value). A zeroed slot
            // therefore reads as _soundOff 1 and _difficulty 2.
            _soundOff = (byte) (1 - _recordData[t++]);
            _medals[2] = _recordData[t++];
            _medals[0] = _recordData[t++];
            _medals[1] = _recordData[t++];
            _bestScore = ((_recordData[t++] & 255) << 24) + ((_recordData[t++] & 255) << 16) + ((_recordData[t++] & 255) << 8) + (_recordData[t++] & 255);
            _bestTotal = ((_recordData[t++] & 255) << 24) + ((_recordData[t++] & 255) << 16) + ((_recordData[t++] & 255) << 8) + (_recordData[t++] & 255);
            _unlockProgress = _recordData[t++];
            _hasBonus = _recordData[t++] == 1;
            _checkerColors[2] = _recordData[t++];
            _checkerColors[0] = _recordData[t++];
            _diceSkin = _recordData[t++];
            _die1Sprite.paletteIndex = _diceSkin;
            _die2Sprite.paletteIndex = _diceSkin;
            _difficulty = (byte) (2 - _recordData[t++]);
        }

        // A game slot takes 55 bytes: 28 points, 19 single bytes and two 4-byte ints. Slot 2 adds
        // _round as a 56th byte. All of this stays within the 62 bytes before the next slot.
        if (slot == 1 || slot == 2 || slot == 3) {
            for (int s = 0; s < 28; ++s) {
                _board[s] = _recordData[t++];
            }

            _hitCounts[2] = _recordData[t++];
            _hitCounts[0] = _recordData[t++];
            _matchPoints[2] = _recordData[t++];
            _matchPoints[0] = _recordData[t++];
            _side = _recordData[t++];
            _die1 = _recordData[t++];
            _die2 = _recordData[t++];
            _cubeLevel = _recordData[t++];
            _cubeOffered = _recordData[t++] == 1;
            _difficulty = (byte) (2 - _recordData[t++]);
            _cubeParity = _recordData[t++];
            _loser = _recordData[t++];
            _doubleDeclined = _recordData[t++] == 1;
            _checkerColors[2] = _recordData[t++];
            _checkerColors[0] = _recordData[t++];
            _nameTexts[2] = _recordData[t++];
            _nameTexts[0] = _recordData[t++];
            _diceSkin = _recordData[t++];
            _die1Sprite.paletteIndex = _diceSkin;
            _die2Sprite.paletteIndex = _diceSkin;
            _bonusPending = _recordData[t++] == 1;
            score = ((_recordData[t++] & 255) << 24) + ((_recordData[t++] & 255) << 16) + ((_recordData[t++] & 255) << 8) + (_recordData[t++] & 255);
            _totalScore = ((_recordData[t++] & 255) << 24) + ((_recordData[t++] & 255) << 16) + ((_recordData[t++] & 255) << 8) + (_recordData[t++] & 255);
            _roundStartScore = _totalScore;
        }

        if (slot == 2) {
            _round = _recordData[t];
        }
    }

    /**
     * Writes slot {@code slot} into the shared record and marks it as used.
     */
    private static void saveGame(int slot) {
        try {
            _recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            _recordStore.getRecord(1, _recordData, 0);
            _usedSlots |= 1 << slot;
            _recordData[0] = (byte) _usedSlots;
        } catch (Exception e) { // Error saving game
        }

        int i = slot * 250 / 4;

        if (slot == 0) {
            _recordData[i++] |= _usedSlots;
            _recordData[i++] = (byte) (1 - _soundOff);
            _recordData[i++] = _medals[2];
            _recordData[i++] = _medals[0];
            _recordData[i++] = _medals[1];
            _recordData[i++] = (byte) (_bestScore >> 24 & 255);
            _recordData[i++] = (byte) (_bestScore >> 16 & 255);
            _recordData[i++] = (byte) (_bestScore >> 8 & 255);
            _recordData[i++] = (byte) (_bestScore & 255);
            _recordData[i++] = (byte) (_bestTotal >> 24 & 255);
            _recordData[i++] = (byte) (_bestTotal >> 16 & 255);
            _recordData[i++] = (byte) (_bestTotal >> 8 & 255);
            _recordData[i++] = (byte) (_bestTotal & 255);
            _recordData[i++] = _unlockProgress;
            _recordData[i++] = (byte) (_hasBonus ? 1 : 0);
            _recordData[i++] = _checkerColors[2];
            _recordData[i++] = _checkerColors[0];
            _recordData[i++] = _diceSkin;
            _recordData[i++] = (byte) (2 - _difficulty);
        }

        if (slot == 1 || slot == 2 || slot == 3) {
            for (int s = 0; s < 28; s++) {
                _recordData[i++] = _board[s];
            }

            _recordData[i++] = (byte) _hitCounts[2];
            _recordData[i++] = (byte) _hitCounts[0];
            _recordData[i++] = (byte) _matchPoints[2];
            _recordData[i++] = (byte) _matchPoints[0];
            _recordData[i++] = (byte) _side;
            _recordData[i++] = (byte) _die1;
            _recordData[i++] = (byte) _die2;
            _recordData[i++] = (byte) _cubeLevel;
            _recordData[i++] = (byte) (_cubeOffered ? 1 : 0);
            _recordData[i++] = (byte) (2 - _difficulty);
            _recordData[i++] = (byte) _cubeParity;
            _recordData[i++] = (byte) _loser;
            _recordData[i++] = (byte) (_doubleDeclined ? 1 : 0);
            _recordData[i++] = _checkerColors[2];
            _recordData[i++] = _checkerColors[0];
            _recordData[i++] = (byte) _nameTexts[2];
            _recordData[i++] = (byte) _nameTexts[0];
            _recordData[i++] = _diceSkin;
            _recordData[i++] = (byte) (_bonusPending ? 1 : 0);
            _recordData[i++] = (byte) (score >> 24 & 255);
            _recordData[i++] = (byte) (score >> 16 & 255);
            _recordData[i++] = (byte) (score >> 8 & 255);
            _recordData[i++] = (byte) (score & 255);
            _recordData[i++] = (byte) (_totalScore >> 24 & 255);
            _recordData[i++] = (byte) (_totalScore >> 16 & 255);
            _recordData[i++] = (byte) (_totalScore >> 8 & 255);
            _recordData[i++] = (byte) (_totalScore & 255);
        }

        if (slot == 2) {
            _recordData[i] = _round;
        }

        try {
            _recordStore.setRecord(1, _recordData, 0, 250);
            _recordStore.closeRecordStore();
        } catch (Exception e) { // Error saving game
        }

    }

    private static void clearSave(int slot) {
        try {
            _recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            _recordStore.getRecord(1, _recordData, 0);
            _usedSlots &= ~(1 << slot);
            _recordData[0] = (byte) _usedSlots;
        } catch (Exception e) { // Error clearing save
        }

        int i = slot * 250 / 4;
        byte savedFlags = _recordData[0];

        for (int s = 0; s < 62; s++) {
            _recordData[i++] = 0;
        }

        _recordData[0] = savedFlags;

        try {
            _recordStore.setRecord(1, _recordData, 0, 250);
            _recordStore.closeRecordStore();
        } catch (Exception e) { // Error clearing save
        }

    }

    private static void startGame(byte mode) {
        initState();
        _gameMode = mode;

        // _continuing is set by setupMenu(4) and cleared by setupMenu(1). When it is set, the game
        // saved in slot _gameMode is restored instead of starting a new one.
        if (_continuing) {
            _getResult = false;
            _inGame = true;
            _stateFrame = -1;
            loadGame(_gameMode);
            _state = 6;
            if (isGameOver()) {
                _state = 4;
            } else if (_side != 1 && _gameMode != 3) {
                if (_die1 == -1 && _die2 == -1) {
                    _subState = 3;
                } else {
                    _movePending = true;
                    _timer = System.currentTimeMillis() + 1000L;
                    _subState = 6;
                }
            } else if (_die1 == -1 && _die2 == -1) {
                _subState = 0;
            } else {
                resumeTurn();
            }

            resetClips();
        } else {
            if (_gameMode == 3) {
                _nameTexts[2] = 52;
                _nameTexts[0] = 53;
            } else {
                _nameTexts[2] = 51;
                _nameTexts[0] = 93 + (byte) (Math.abs(_random.nextInt()) % 16);
            }

            setupMenu(2);
        }
    }

    private static void setupMenu(int menu) {
        _menuItemCount = 0;
        _menuValueCount = 0;
        _menuRightSoftkey = 1;
        _menuLeftSoftkey = 0;
        switch (menu) {
            case 0:
                _inGame = false;
                _gameMode = 0;
                _messageTitle = -1;
                _matchPoints[0] = 0;
                _matchPoints[2] = 0;
                _menuItems[_menuItemCount++] = 0;
                // A _usedSlots above 1 means at least one of bits 1 to 3 is set, so at least one
                // game is saved. Bit 0 alone only marks the settings slot.
                if (_usedSlots > 1) {
                    _menuItems[_menuItemCount++] = 1;
                }

                _menuItems[_menuItemCount++] = 2;
                _menuItems[_menuItemCount++] = 3;
                _menuItems[_menuItemCount++] = 4;
                _menuItems[_menuItemCount++] = 5;
                _menuItems[_menuItemCount++] = 6;
                _menuRightSoftkey = -1;
                break;
            case 1:
                _menuItems[_menuItemCount++] = 7;
                _menuItems[_menuItemCount++] = 8;
                _menuItems[_menuItemCount++] = 9;
                _continuing = false;
                break;
            case 2:
                _hasStartItem = false;
                if (!_inGame && _gameMode != 0) {
                    _hasStartItem = true;
                    _menuItems[_menuItemCount++] = 10;
                    _menuValues[_menuValueCount++] = 23;
                }

                // Every item in this menu pushes one entry into _menuValues, so _menuValues[k] belongs
                // to _menuItems[k].
                _menuItems[_menuItemCount++] = 11;
                _menuValues[_menuValueCount++] = 29 + _soundOff;
                if (_gameMode == 3) {
                    _menuItems[_menuItemCount++] = 14;
                } else {
                    _menuItems[_menuItemCount++] = 12;
                }

                _menuValues[_menuValueCount++] = 34 + _checkerColors[2];
                if (_gameMode == 3) {
                    _menuItems[_menuItemCount++] = 15;
                } else {
                    _menuItems[_menuItemCount++] = 13;
                }

                _menuValues[_menuValueCount++] = 34 + _checkerColors[0];
                if (!_inGame && _gameMode != 3) {
                    _menuItems[_menuItemCount++] = 16;
                    _menuValues[_menuValueCount++] = 31 + _difficulty;
                }

                if (_unlockProgress > 0) {
                    _menuItems[_menuItemCount++] = 17;
                    _menuValues[_menuValueCount++] = 41 + _diceSkin;
                }
                break;
            case 3:
                _menuItems[_menuItemCount++] = 18;
                if (_gameMode != 3) {
                    _menuItems[_menuItemCount++] = 19;
                }

                _menuItems[_menuItemCount++] = 2;
                _menuItems[_menuItemCount++] = 20;
                _menuItems[_menuItemCount++] = 6;
                _menuRightSoftkey = -1;
                _savedMessage = _currentMessage;
                _savedMessageType = _messageType;
                _savedMessageTitle = _messageTitle;
                _savedMessageAction = _messageAction;
                break;
            case 4:
                if ((_usedSlots & 2) != 0) {
                    _menuItems[_menuItemCount++] = 7;
                }

                if ((_usedSlots & 4) != 0) {
                    _menuItems[_menuItemCount++] = 8;
                }

                if ((_usedSlots & 8) != 0) {
                    _menuItems[_menuItemCount++] = 9;
                }

                _continuing = true;
                break;
            case 5:
                _menuItems[_menuItemCount++] = 21;
                _menuItems[_menuItemCount++] = 22;
                _menuRightSoftkey = -1;
        }

        _state = 2;
        _menuType = menu;
        _menuSelection = 0;
        _stateFrame = -1;
    }

    private static void drawBoard(int x, int y) {
        int off_x = 0;
        for (int i = 0; i < 2; i++) {
            _tileSprite.drawCell(0, x + off_x, y, 0);
            _tileSprite.drawCell(0, x + 20 + off_x, y, 8192);
            _tileSprite.drawCell(0, x + off_x, y + 32, 16384);
            _tileSprite.drawCell(0, x + 20 + off_x, y + 32, 24576);
            off_x += 41;
        }
    }

	private static void drawMenu() {
		_g.setColor(0);
		_g.fillRect(0, 0, 96, 65);
		drawBoard(7, 0);
		_menu.drawCell(0, 0, 0, 0);
		_dice.paletteIndex = 1;
		int visible = _menuItemCount <= 3 ? _menuItemCount : 3;
		int row = 0;
		int rowY = 30;
		while (row < visible) {
			// with more than three items the list scrolls and the selection stays in the middle row
			int item = _menuItemCount <= 3 ? row : (_menuSelection - 1 + row + _menuItemCount) % _menuItemCount;
			String text = new StringBuffer().append(readString(_menuItems[item])).append(_menuValueCount != 0 ? readString(_menuValues[item]) : "").toString();
			_font0.drawString(text, 47, rowY, 1);
			if (_menuItemCount <= 3 && _menuSelection == row || _menuItemCount > 3 && row == 1) {
				// Sprite.textWidth is the width of the string just drawn, so the two arrows sit
				// just outside the text centred on x 47.
				int half = Sprite.textWidth >> 1;
				_dice.drawCell(0, 43 - half - 3, rowY + 1, 0);
				_dice.drawCell(0, 51 + half, rowY + 1, 0);
			}
			row++;
			rowY += 9;
		}
		if (_menuItemCount > 3) {
			_icons[0].drawCell(0, 47, 25, 16384);
			_icons[0].drawCell(0, 47, 61, 0);
		}
		if ((_keysPressed & 0x402) != 0) {
			_menuSelection--;
			if (_menuSelection < 0) {
				_menuSelection = _menuItemCount - 1;
			}
		} else if ((_keysPressed & 0x10004) != 0) {
			_menuSelection++;
			if (_menuSelection >= _menuItemCount) {
				_menuSelection = 0;
			}
		} else if ((_keysPressed & 0x1008) != 0) {
			activateMenuItem(-1);
		} else if ((_keysPressed & 0x6070) != 0) {
			activateMenuItem(1);
		} else if ((_keysPressed & 0x80) != 0) {
			if (_menuType == 2 && _checkerColors[0] == _checkerColors[2]) {
				_checkerColors[0]++;
				// The color count is (progress + 6) >> 1 below progress 10, otherwise 7. For example,
				// progress 2 gives 4 colors, numbered 0 to 3.
				_checkerColors[0] %= (byte) (_unlockProgress < 10 ? _unlockProgress + 6 >> 1 : 7);
				if (!_hasStartItem && !_inGame) {
					saveGame(0);
				}
			}
			switch (_menuType) {
				case 1:
				case 4:
					System.out.println("Trece pe aici");
					setupMenu(0);
					break;
				case 2:
					if (_inGame) {
						setupMenu(3);
						break;
					}
					if (_gameMode == 0) {
						setupMenu(0);
						break;
					}
					if (_continuing) {
						_gameMode = 0;
						setupMenu(4);
						break;
					}
					_gameMode = 0;
					setupMenu(1);
					break;
				case 3:
					_inGame = true;
					_state = 6;
					resetClips();
					break;
				default:
					break;
			}
		}
		// both players may not keep the same color once the color rows are left
		if (_menuType == 2 && (_menuSelection < 2 - (_hasStartItem ? 0 : 1) || _menuSelection > 3 - (_hasStartItem ? 0 : 1)) && _checkerColors[0] == _checkerColors[2]) {
			_checkerColors[0]++;
			_checkerColors[0] %= (byte) (_unlockProgress < 10 ? _unlockProgress + 6 >> 1 : 7);
			_menuValues[2 - (_hasStartItem ? 0 : 1)] = 34 + _checkerColors[2];
			_menuValues[3 - (_hasStartItem ? 0 : 1)] = 34 + _checkerColors[0];
			if (!_hasStartItem && !_inGame) {
				saveGame(0);
			}
		}
	}

	private static void activateMenuItem(int direction) {
		// left and right only act on items that hold a value
		if ((_keysPressed & 0x5018) != 0 && _menuItems[_menuSelection] != 14 && _menuItems[_menuSelection] != 15 && _menuItems[_menuSelection] != 12 && _menuItems[_menuSelection] != 13 && _menuItems[_menuSelection] != 11
				&& _menuItems[_menuSelection] != 16 && _menuItems[_menuSelection] != 17) {
			return;
		}
		switch (_menuItems[_menuSelection]) {
			case 0:
				setupMenu(1);
				return;
			case 1:
				setupMenu(4);
				return;
			case 2:
				setupMenu(2);
				return;
			case 3:
				_scrollOffset = 10;
				_scrollSpeed = -1;
				_lastScrollTime = System.currentTimeMillis();
				_state = 14;
				_stateFrame = -1;
				return;
			case 4:
				_scrollOffset = 10;
				_scrollSpeed = -1;
				_lastScrollTime = System.currentTimeMillis();
				_state = 10;
				return;
			case 5:
				_scrollOffset = 10;
				_scrollSpeed = -1;
				_lastScrollTime = System.currentTimeMillis();
				_helpPage = 0;
				_state = 16;
				return;
			case 6:
				_currentMessage = readString(123);
				_choiceYes = false;
				_stateFrame = -1;
				_messageAction = 6;
				_messageType = 1;
				_timer = System.currentTimeMillis();
				_state = 15;
				return;
			case 7:
				startGame((byte) 1);
				return;
			case 8:
				startGame((byte) 2);
				return;
			case 9:
				startGame((byte) 3);
				return;
			case 10:
				_roundStartScore = 0;
				_totalScore = 0;
				if (_gameMode == 2) {
					_roundCondition = -1;
					initState();
					_state = 8;
					_scrollOffset = 10;
					_scrollSpeed = -1;
					_lastScrollTime = System.currentTimeMillis();
					_roundDifficulty = _difficulty;
					_round = 0;
					_roundStartScore = 0;
					score = 0;
				} else {
					_state = 3;
					resetClips();
				}
				_inGame = true;
				_stateFrame = -1;
				return;
			case 11:
				// Sound toggles between 0 and 1, and its menu text is 29 or 30. Switching it off (1)
				// stops a tune that is still playing.
				_soundOff = (byte) (1 - _soundOff);
				_menuValues[_menuSelection] = 29 + _soundOff;
				saveGame(0);
				if (_soundOff == 1) {
					stopSound();
					return;
				}
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				{
					int side;
					// Items 12 and 14 change _checkerColors[2], items 13 and 15 change
					// _checkerColors[0].
					if (_menuItems[_menuSelection] != 12 && _menuItems[_menuSelection] != 14) {
						side = -1;
					} else {
						side = 1;
					}
					_checkerColors[1 + side] += (byte) (direction + (_unlockProgress < 10 ? _unlockProgress + 6 >> 1 : 7));
					_checkerColors[1 + side] %= (byte) (_unlockProgress < 10 ? _unlockProgress + 6 >> 1 : 7);
					_menuValues[2 - (_hasStartItem ? 0 : 1)] = 34 + _checkerColors[2];
					_menuValues[3 - (_hasStartItem ? 0 : 1)] = 34 + _checkerColors[0];
					return;
				}
			case 16:
				_difficulty -= direction;
				if (_difficulty < 0) {
					_difficulty = 2;
				}
				if (_difficulty > 2) {
					_difficulty = 0;
				}
				_menuValues[_menuSelection] = 31 + _difficulty;
				if (!_hasStartItem && !_inGame) {
					saveGame(0);
					return;
				}
				break;
			case 17:
				// Skins number (progress + 3) >> 1, so progress 1 allows 2. Adding the count first keeps
				// a step of -1 non-negative, and any index above 5 is held at 5.
				_diceSkin += (byte) (direction + (_unlockProgress + 3 >> 1));
				_diceSkin %= (byte) (_unlockProgress + 3 >> 1);
				if (_diceSkin > 5) {
					_diceSkin = 5;
				}
				_menuValues[_menuSelection] = 41 + _diceSkin;
				_die1Sprite.paletteIndex = _diceSkin;
				_die2Sprite.paletteIndex = _diceSkin;
				if (!_hasStartItem && !_inGame) {
					saveGame(0);
					return;
				}
				break;
			case 18:
				_state = 6;
				resetClips();
				_currentMessage = _savedMessage;
				_messageType = _savedMessageType;
				_messageTitle = _savedMessageTitle;
				_messageAction = _savedMessageAction;
				return;
			case 19:
				{
					int multiplier;
					// With _cubeLevel 1 the multiplier is 6 or 4 when _board[27] is 0, otherwise
					// 2. Text 135 replaces the number only when it comes to exactly 1.
					if (_board[27] == 0) {
						if (isBackgammon(-1)) {
							multiplier = 3 << _cubeLevel;
						} else {
							multiplier = 2 << _cubeLevel;
						}
					} else {
						multiplier = 1 << _cubeLevel;
					}
					_currentMessage = readString(134);
					if (multiplier == 1) {
						_currentMessage = new StringBuffer().append(_currentMessage).append(readString(135)).toString();
					} else {
						_currentMessage = new StringBuffer().append(_currentMessage).append(multiplier).append(readString(136)).toString();
					}
					_currentMessage = new StringBuffer().append(_currentMessage).append(readString(137)).toString();
					_choiceYes = false;
					_messageType = 1;
					_messageAction = 7;
					_timer = System.currentTimeMillis();
					_state = 15;
					return;
				}
			case 20:
				_currentMessage = readString(124);
				_choiceYes = false;
				// A yes/no question, as Exit and Resign set it: the message type left from the
				// game (2, the one-button answer to a double) would ask nothing and mean yes.
				_messageType = 1;
				_state = 18;
				return;
			case 21:
				{
					_stateFrame = -1;
					_roundCondition = -1;
					_state = 8;
					_scrollOffset = 10;
					_scrollSpeed = -1;
					_lastScrollTime = System.currentTimeMillis();
					_totalScore = _roundStartScore;
					_matchPoints[0] = 0;
					_matchPoints[2] = 0;
					return;
				}
			case 22:
				setupMenu(0);
				break;
			default:
				break;
		}
	}

	private static void drawScrollText(boolean help) {
		updateScroll(help ? _helpPage == 0 ? -40 : -150 : -35, 10);
		_g.setColor(0);
		_g.fillRect(0, 0, 96, 65);
		_menu.drawCell(0, 0, 0, 0);
		int line = 0;
		int lineY = 30;
		int firstText;
		int lineCount;
		if (help) {
			firstText = _helpPage == 0 ? 142 : 147;
			lineCount = _helpPage == 0 ? 5 : 18;
		} else {
			firstText = 165;
			lineCount = 6;
		}
		_g.setClip(0, 28, 96, 29);
		for (; line < lineCount; line++) {
			_font0.drawString(readString(firstText + line), 47, lineY + _scrollOffset, 1);
			lineY += 9;
		}
		_g.setClip(0, 0, 96, 65);
		if ((_keysPressed & 0x80) != 0) {
			_stateFrame = -1;
			setupMenu(0);
		}
		if (help) {
			if ((_keysPressed & 0x40) != 0) {
				_helpPage = 1 - _helpPage;
				_scrollOffset = 10;
				_scrollSpeed = -1;
			}
			if ((_keysPressed & 0x10006) != 0) {
				if (Math.abs(_scrollSpeed) > 1) {
					_scrollSpeed >>= 1;
					return;
				}
				_scrollSpeed <<= 1;
			}
		}
	}

	private static void resumeTurn() {
		_cursorPoint = 0;
		// The other side's cursor is set before the mover's, and only the mover's starts the
		// selection.
		_otherSideCursor = findNextPoint(-_side);
		_resumeCursor = findNextPoint(_side);
		// The game is saved with dice only when they are thrown again, so the whole roll is left.
		_doublesLeft = _die1 == _die2 ? 4 : 0;
		_die1Available = _die2Available = true;
		startSelection(_resumeCursor);
		_redrawFlags |= 0x10;
		_die1Sprite.setSequence(1);
		_die2Sprite.setSequence(1);
		_diceDirty = true;
	}

	private static void drawStatistics() {
		drawPanel(false);
		updateScroll(-40, 10);
		_font0.drawString(readString(82), 48, 2, 1);
		_medalSprite.paletteIndex = 2;
		_medalSprite.drawCell(0, 9, 11, 0);
		_medalSprite.paletteIndex = 0;
		_medalSprite.drawCell(0, 38, 11, 0);
		_medalSprite.paletteIndex = 1;
		_medalSprite.drawCell(0, 67, 11, 0);
		_g.setClip(0, 32, 96, 26);
		_font0.drawString(new StringBuffer().append("").append(_medals[2]).toString(), 18, 32 + _scrollOffset, 1);
		_font0.drawString(new StringBuffer().append("").append(_medals[0]).toString(), 47, 32 + _scrollOffset, 1);
		_font0.drawString(new StringBuffer().append("").append(_medals[1]).toString(), 76, 32 + _scrollOffset, 1);
		_font0.drawString(readString(83), 48, 40 + _scrollOffset, 1);
		_font0.drawString(new StringBuffer().append("").append(_bestScore).toString(), 48, 49 + _scrollOffset, 1);
		_font0.drawString(readString(84), 48, 58 + _scrollOffset, 1);
		_font0.drawString(new StringBuffer().append("").append(_bestTotal).toString(), 48, 67 + _scrollOffset, 1);
		// Below progress 10 the shown level is progress + 1, and 10 once it reaches 10.
		_font0.drawString(new StringBuffer().append(readString(85)).append(_unlockProgress + (_unlockProgress < 10 ? 1 : 0)).append(" (").append(10).append(")")
				.toString(), 48, 80 + _scrollOffset, 1);
		_g.setClip(0, 0, 96, 65);
		if ((_keysPressed & 0x20a0) != 0) {
			_stateFrame = -1;
			setupMenu(0);
		}
	}

	private static void drawChoice(int choiceY) {
		int half = 0;
		int cursorY = 0;
		int firstText = 138;
		switch (_messageType) {
			case 4:
				firstText = 140;
				break;
			default:
				break;
		}
		if (_messageType == 2) {
			cursorY = choiceY + 4;
			_font0.drawString(readString(1), 47, cursorY, 1);
			half = Sprite.textWidth >> 1;
			_choiceYes = true;
		} else {
			for (int option = 0; option < 2; option++) {
				_font0.drawString(readString(firstText + option), 47, choiceY, 1);
				if (_choiceYes == (option == 0)) {
					half = Sprite.textWidth >> 1;
					cursorY = choiceY;
				}
				choiceY += 9;
			}
			if ((_keysPressed & 0x10406) != 0) {
				_choiceYes = !_choiceYes;
			}
		}
		_dice.paletteIndex = 1;
		_dice.drawCell(0, 47 - half - 4 - 3, cursorY + 1, 0);
		_dice.drawCell(0, 51 + half, cursorY + 1, 0);
	}

	private static void drawMessage(boolean fullScreen) {
		String[] lines = new String[5];
		lines[0] = readString(23);
		int start = 0;
		int lineIndex = 0;
		int lineWidth = 0;
		if (_currentMessage.charAt(_currentMessage.length() - 1) != ' ') {
			_currentMessage = new StringBuffer().append(_currentMessage).append(" ").toString();
		}
		// word wrap the message into lines narrower than 90 pixels
		while (start < _currentMessage.length() - 1) {
			int end = _currentMessage.indexOf(" ", start + 1);
			String word = _currentMessage.substring(start, end);
			_font0.measureText(word);
			if ((lineWidth += Sprite.textWidth) < 90) {
				lines[lineIndex] = new StringBuffer().append(lines[lineIndex]).append(word).toString();
				start = end;
				continue;
			}
			lineIndex++;
			lines[lineIndex] = readString(23);
			start++;
			lineWidth = 0;
		}
		int rows = lineIndex + 2 + (_messageType == 2 ? 1 : 2);
		if (_messageTitle != -1) {
			rows++;
		}
		int boxHeight = rows * 9 + 3;
		int textY = 65 - boxHeight >> 1;
		if (fullScreen) {
			_g.setColor(0);
			_g.fillRect(0, 0, 96, 65);
		} else {
			_g.setColor(4456538);
			_g.fillRect(-2, textY, 100, boxHeight);
			_g.setColor(7995628);
			_g.drawRect(-5, textY - 3, 105, boxHeight + 5);
			_g.setColor(3724031);
			_g.drawRect(-4, textY - 2, 103, boxHeight + 3);
			_g.setColor(2765820);
			_g.drawRect(-3, textY - 1, 101, boxHeight + 1);
		}
		textY += 4;
		if (_messageTitle != -1) {
			_font0.drawString(readString(_messageTitle), 48, textY, 1);
			textY += 9;
		}
		for (int line = 0; line <= lineIndex; line++) {
			_font0.drawString(lines[line], 48, textY, 1);
			textY += 9;
		}
		drawChoice(textY + 4);
	}

	private static void drawPanel(boolean withMedals) {
		_g.setColor(44949);
		_g.fillRect(0, 0, 96, 65);
		drawBoard(7, 0);
		if (withMedals) {
			_medalSprite.paletteIndex = 2;
			_medalSprite.drawCell(0, 19, 5, 0);
			_medalSprite.paletteIndex = 0;
			_medalSprite.drawCell(0, 38, 10, 0);
			_medalSprite.paletteIndex = 1;
			_medalSprite.drawCell(0, 55, 5, 0);
		}
	}

	private static void nextRound() {
		initState();
		// _matchPoints[2] is the player's count and _matchPoints[0] the opponent's, and 5 wins. Outside game
		// mode 2 a finished match returns to the main menu.
		if (_matchPoints[2] >= 5) {
			if (_gameMode != 2) {
				setupMenu(0);
				return;
			}
			if (_round == 4) {
				_state = 7;
				_stateFrame = -1;
				_getResult = false;
				return;
			}
			// On even progress values below 10 the unlock screen comes once after round 1.
			// _getResult keeps it from repeating.
			if (_round == 1 && !_getResult && _unlockProgress < 10 && _unlockProgress % 2 == 0) {
				_state = 13;
				_stateFrame = -1;
				_getResult = true;
				return;
			}
			_state = 8;
			_scrollOffset = 10;
			_scrollSpeed = -1;
			_lastScrollTime = System.currentTimeMillis();
			_stateFrame = -1;
			_roundCondition = -1;
			_round++;
			if (_round < 3) {
				_roundDifficulty = _difficulty;
			}
			if (_round >= 3) {
				_roundDifficulty = (byte) (_difficulty - 1);
			}
			if (_roundDifficulty < 0) {
				_roundDifficulty = 0;
			}
			// cycle the opponent text through the 16 entries starting at 93
			_nameTexts[0] -= 93;
			_nameTexts[0]++;
			_nameTexts[0] %= 16;
			_nameTexts[0] += 93;
			// _roundStartScore is the score at the start of a round. A lost round and the retry
			// item both restore _totalScore to it.
			_roundStartScore = _totalScore;
			if (_roundDifficulty < 0) {
				_roundDifficulty = 0;
				return;
			}
		} else {
			if (_matchPoints[0] >= 5) {
				if (_gameMode == 2) {
					initState();
					_totalScore = _roundStartScore;
					_matchPoints[0] = 0;
					_matchPoints[2] = 0;
					saveGame(_gameMode);
					setupMenu(5);
					return;
				}
				setupMenu(0);
				return;
			}
			_state = 3;
			_stateFrame = -1;
		}
	}

	private static void drawRoundResult() {
		int scrollMin = -50;
		int textY = 36 + _scrollOffset;
		drawPanel(true);
		_g.setClip(0, 31, 96, 26);
		if (_gameMode == 3) {
			_font0.drawString(readString(75), 47, textY - 5, 1);
			_font0.drawString(readString(58), 47, textY + 4, 1);
			textY += 22;
			_font0.drawString(readString(60), 47, textY, 1);
			textY += 10;
			_font0.drawString(new StringBuffer().append(readString(52)).append(":  ").append(_matchPoints[2]).toString(), 47, textY, 1);
			textY += 10;
			_font0.drawString(new StringBuffer().append(readString(53)).append(":  ").append(_matchPoints[0]).toString(), 47, textY, 1);
		} else {
			if (_matchPoints[2] >= 5) {
				_font0.drawString(readString(75), 47, textY - 5, 1);
				if (_round == 4) {
					_font0.drawString(readString(59), 47, textY + 4, 1);
				} else {
					_font0.drawString(readString(56), 47, textY + 4, 1);
				}
			} else if (_matchPoints[0] >= 5) {
				_font0.drawString(readString(57), 47, textY, 1);
			} else if (_side == 1) {
				_font0.drawString(readString(54), 47, textY, 1);
			} else {
				_font0.drawString(readString(55), 47, textY, 1);
			}
			int detailY = 46 + _scrollOffset;
			_font0.drawString(readString(87), 47, detailY, 1);
			detailY += 12;
			_font0.drawString(readString(60), 47, detailY, 1);
			detailY += 10;
			_font0.drawString(new StringBuffer().append(readString(61)).append("  ").append(_matchPoints[2]).toString(), 47, detailY, 1);
			detailY += 10;
			_font0.drawString(new StringBuffer().append(readString(_nameTexts[0])).append("  ").append(_matchPoints[0]).toString(), 47, detailY, 1);
			if (_matchPoints[2] > 5) {
				detailY += 10;
				_font0.drawString(readString(62), 47, detailY, 1);
				detailY += 10;
				_font0.drawString(new StringBuffer().append("").append(_matchPoints[2] - 5).append(" x ").append(1000).toString(), 47, detailY, 1);
				scrollMin = -70;
			}
			detailY += 10;
			_font0.drawString(new StringBuffer().append(readString(70)).append("  ").append(_totalScore).toString(), 48, detailY, 1);
		}
		updateScroll(scrollMin, 10);
		_g.setClip(0, 0, 96, 65);
		if ((_keysPressed & 0x2060) != 0) {
			_stateFrame = -1;
			if (_gameMode == 3) {
				setupMenu(0);
				return;
			}
			// The bonus screen is offered only to player 1, after a game not ended by a resign or a
			// declined double (_loser 0) in which the loser bore off nothing, and only while no bonus is
			// held or one is still pending.
			if (_side == 1 && _gameMode != 3 && _loser == 0 && _board[26 - _side] == 0 && (!_hasBonus || _bonusPending)) {
				_state = 12;
				_stateFrame = -1;
				_hasBonus = true;
				_bonusPending = true;
				saveGame(0);
				return;
			}
			_getResult = false;
			nextRound();
		}
	}

	private static void drawBonus() {
		_hasBonus = true;
		_font0.drawString(readString(isBackgammon(_side) ? 67 : 66), 47, 30, 1);
		_font0.drawString(readString(72), 47, 39, 1);
		_icons[4].drawCell(0, 43, 55, 0);
		_font0.drawString(readString(73), 47, 48, 1);
		if ((_keysPressed & 0x2060) != 0) {
			_getResult = false;
			nextRound();
		}
	}

	// moves the scroll offset every 100 ms and reverses it at the limits
	private static void updateScroll(int min, int max) {
		if (_lastScrollTime + 100L < System.currentTimeMillis()) {
			if (_scrollOffset < min) {
				_scrollSpeed = -_scrollSpeed;
				_scrollOffset = min;
			}
			if (_scrollOffset > max) {
				_scrollSpeed = -_scrollSpeed;
				_scrollOffset = max;
			}
			_scrollOffset += _scrollSpeed;
			_lastScrollTime = System.currentTimeMillis();
		}
	}

	private static void drawFinalScore() {
		updateScroll(-50, 10);
		_g.setClip(0, 31, 96, 26);
		int textY = 32 + _scrollOffset;
		_font0.drawString(new StringBuffer().append(readString(71)).append(":").toString(), 48, textY, 1);
		textY += 9;
		_font0.drawString(new StringBuffer().append("").append(_totalScore).toString(), 48, textY, 1);
		textY += 9;
		_font0.drawString(readString(77), 48, textY, 1);
		int medalY = textY + 9 + 1;
		int rankY = medalY + 20 + 2;
		if (_totalScore >= 200000) {
			_font0.drawString(readString(80), 48, rankY, 1);
			_medalSprite.paletteIndex = 1;
		} else if (_totalScore >= 120000) {
			_font0.drawString(readString(79), 48, rankY, 1);
			_medalSprite.paletteIndex = 0;
		} else if (_totalScore >= 0) {
			_font0.drawString(readString(78), 48, rankY, 1);
			_medalSprite.paletteIndex = 2;
		}
		_medalSprite.drawCell(0, 39, medalY, 0);
		rankY += 9;
		_font0.drawString(readString(81), 48, rankY, 1);
		_g.setClip(0, 0, 96, 65);
		if ((_keysPressed & 0x2060) != 0) {
			// Below progress 10 the unlock screen follows after round 4, or after round 1 on odd
			// progress values.
			if (_unlockProgress < 10 && (_round == 4 || _round == 1 && _unlockProgress % 2 != 0)) {
				_state = 13;
				_stateFrame = -1;
				_getResult = false;
				return;
			}
			setupMenu(0);
		}
	}

	final protected void keyPressed(int keyCode) {
		int keyMask = keyToMask(keyCode);
		_keysDown |= keyMask;
	}

	final protected void keyRepeated(int keyCode) {
		int keyMask = keyToMask(keyCode);
		_keysDown |= keyMask;
	}

	final protected void keyReleased(int keyCode) {
		int keyMask = keyToMask(keyCode);
		// A key that is still in _lastKeys is only withdrawn from _keysDown and never reported as
		// released.
		if ((_lastKeys & keyMask) != 0) {
			_keysDown &= ~keyMask;
			return;
		}
		_keysReleased |= keyToMask(keyCode);
	}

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
		if (index < _stringCount) {
			// little-endian offset table, the characters follow at byte 344
			int idx = index * 2;
			int i = (_strings[idx + 0] & 0xFF) + ((_strings[idx + 1] & 0xFF) * 256);
			int j = (_strings[idx + 2] & 0xFF) + ((_strings[idx + 3] & 0xFF) * 256);

			StringBuffer strb = new StringBuffer();
			int k = 344;
			for (int q = i; q < j; q++) {
				strb.append((char) _strings[k + q]);
			}
			return strb.toString();
		} else {
			return "";
		}
	}

	private static void loadResource(String res, int fileLen) {
		_loadBuffer = new byte[fileLen];
		try {
			InputStream is = res.getClass().getResourceAsStream(res);
			Game.readFully(is, _loadBuffer);
			is.close();
			System.gc();
		} catch (Exception e) {
			return;
		}
	}

	private static short readShort(int pos) {
		return (short) ((_loadBuffer[pos] & 0xFF) + ((_loadBuffer[pos + 1] & 0xFF) << 8));
	}

	private static void playSound(final int idx) {
		// Once stopSound has set _soundOff to 1, nothing plays until it is changed.
		if (_soundOff == 1)
			return;

		if (_sound != null) {
			_sound.stop();
		}

		// "/s" holds five tunes, each prefixed by its little-endian length
		InputStream in = "".getClass().getResourceAsStream("/s");
		try {
			int i = 0;
			for (byte[] data = null; i < 5; ++i) {
				data = new byte[(in.read() & 0xFF) + ((in.read() & 0xFF) << 8)];
				Game.readFully(in, data);
				if (i == idx) {
					_sound = new Sound(data, Sound.FORMAT_TONE);
					break;
				}
			}
			in.close();
		} catch (Exception ex) {
		}
		_sound.play(1);
	}

	private static void stopSound() {
		_soundOff = 1;

		if (_sound != null) {
			_sound.stop();
		}
	}

	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		paused = false;
		_choiceYes = false;

		if (_clipRects != null)
			resetClips();

		// Returning to any of these states restarts their frame count.
		if (_state == 16 || _state == 10 || _state == 4 || _state == 14 || _state == 5 || _state == 7 || _state == 12) {
			_stateFrame = -1;
		}

		if (_state == 6) {
			setupMenu(3);
		}
	}

	private static void setPosition(byte cubeLevel, boolean ownsCube, byte[] source) {
		// For example, a cube level of 2 gives _cubeValue = 4.
		_cubeValue = (byte) (1 << cubeLevel);
		_ownsCube = ownsCube;
		// the points are taken in reverse order, the two bars go to both ends
		for (int i = 0; i < 24; i++) {
			// Source point 0 becomes _evalBoard[24]. Source 24 and 26 are placed at the two ends, and
			// index 26 holds the side to move, which applyMove reads.
			_evalBoard[i + 1] = source[23 - i];
		}
		_evalBoard[25] = source[26];
		_evalBoard[0] = source[24];
		_evalBoard[26] = -1;
		System.arraycopy(_evalBoard, 0, _evalBoard2, 0, 27);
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
			if (_evalBoard[down] > 0 && firstPlus == -1)
				firstPlus = down;
			if (_evalBoard[up] < 0 && firstMinus == -1)
				firstMinus = up;
			if (_evalBoard[down] < 0) {
				minusCount += -_evalBoard[down];
				if (down >= 18) {
					minusScore += -_evalBoard[down] * distance / 2;
				} else {
					minusScore += -_evalBoard[down] * distance;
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
			if (_evalBoard[up] > 0) {
				plusCount += _evalBoard[up];
				if (up <= 6) {
					plusScore += _evalBoard[up] * distance / 2;
				} else {
					plusScore += _evalBoard[up] * distance;
				}
				if (firstMinus != -1) {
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
		if (_evalBoard[25] != 0) {
			for (int i = 1; i <= 6; ++i) {
				if (_evalBoard[i] > 1) {
					plusScore += 2;
				}
			}
		}
		if (_evalBoard[0] != 0) {
			for (int i = 24; i >= 18; --i) {
				if (_evalBoard[i] < -1) {
					minusScore += 2;
				}
			}
		}
		if (pass) {
			plusScore += 32 / (minusCount + 1);
		} else {
			minusScore += 16 / (plusCount + 1);
		}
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
		return tableEquity(away + ((away & 0x1) == 0x1 ? 2 : 1), 1) << 1;
	}

	private static long tableEquity(final int own, final int other) {
		if (own <= 0)
			return 4194304L;
		if (other <= 0)
			return 0L;
		return _equityTable[own - 1][other - 1] << 12;
	}

	private static long matchEquity() {
		final long chance = _netOutputs[0];
		final long ownRate = _netOutputs[1];
		final long otherChance = 4194304L - chance;
		final long otherRate = _netOutputs[3];
		// A chance of zero gives a weight of zero, which avoids dividing by zero.
		final long ownWeight = (chance > 0L) ? ((ownRate << 22) / chance) : 0L;
		final long otherWeight = (otherChance > 0L) ? ((otherRate << 22) / otherChance) : 0L;
		final long[] line = new long[4];
		if (_cubeValue == 1 || _ownsCube) {
			buildLine(line, null, _ownAway, _otherAway, _cubeValue, ownWeight, otherWeight);
		} else {
			buildLine(line, null, _otherAway, _ownAway, _cubeValue, otherWeight, ownWeight);
			mirror(line);
		}
		// The step is 2 only when _cubeValue is 1 and one side stands at 1.
		final short step = (_cubeValue == 1 && (_ownAway == 1 || _otherAway == 1)) ? 2 : _cubeValue;
		final long ownRate2 = _netOutputs[2];
		final long ownWeight2 = (ownRate > 0L) ? ((ownRate2 << 22) / ownRate) : 0L;
		final long otherRate2 = _netOutputs[4];
		final long otherWeight2 = (otherRate > 0L) ? ((otherRate2 << 22) / otherRate) : 0L;
		final long ownGain = (_otherAway > 1) ? (tableScore(_ownAway - 3 * step, _otherAway) - tableScore(_ownAway - 2 * step, _otherAway)) : (singleScore(_ownAway - 3 * step) - singleScore(_ownAway - 2 * step));
		line[3] += ((ownWeight2 * ownWeight >> 22) * ownGain >> 22);
		if (line[3] > 4194304L) {
			line[3] = 4194304L;
		}
		final long otherGain = (_ownAway > 1) ? (tableScore(_ownAway, _otherAway - 3 * step) - tableScore(_ownAway, _otherAway - 2 * step)) : (-(singleScore(_otherAway - 3 * step) - singleScore(_otherAway - 2 * step)));
		line[1] += ((otherWeight2 * otherWeight >> 22) * otherGain >> 22);
		if (line[1] < -4194304L) {
			line[1] = -4194304L;
		}
		final long[] saved = new long[4];
		System.arraycopy(line, 0, saved, 0, 4);
		if (chance > line[2]) {
			line[0] = line[2];
			line[1] = line[3];
			line[2] = 4194304L;
			line[3] = upperEquity(ownWeight, ownWeight2, _ownAway, _otherAway, step);
		} else if (chance < line[0]) {
			line[2] = line[0];
			line[3] = line[1];
			line[0] = 0L;
			line[1] = lowerEquity(otherWeight, otherWeight2, _ownAway, _otherAway, step);
		}
		final long equity = interpolate(line, chance);
		long result;
		if (_ownAway == 1 || _otherAway == 1) {
			result = equity;
		} else {
			final long upper = (line[2] == 4194304L) ? line[3] : upperEquity(ownWeight, ownWeight2, _ownAway, _otherAway, _cubeValue);
			final long lower = (line[0] == 0L) ? line[1] : lowerEquity(otherWeight, otherWeight2, _ownAway, _otherAway, _cubeValue);
			if (_cubeValue == 1) {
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
				if (_ownsCube) {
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
		return (singleEquity(away) << 1) - 4194304L;
	}

	private static long singleMix(final long weight, final int away, final short step) {
		return (4194304L - weight) * singleScore(away - step) + weight * singleScore(away - 2 * step) >> 22;
	}

	private static long ownMix3(final long weight, final long weight2, final byte own, final byte other, final short step) {
		return (4194304L - weight) * tableScore(own - step, other) + weight * ((4194304L - weight2) * tableScore(own - 2 * step, other) + weight2 * tableScore(own - 3 * step, other) >> 22) >> 22;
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
		return (4194304L - weight) * singleScore(away - step) + weight * ((4194304L - weight2) * singleScore(away - 2 * step) + weight2 * singleScore(away - 3 * step) >> 22) >> 22;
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
		return line[1] + (line[3] - line[1]) * (x - line[0]) / (line[2] - line[0]);
	}

	// x on the same line where it reaches the value y
	private static long inverseInterpolate(final long[] line, final long y) {
		return line[0] + (y - line[1]) * (line[2] - line[0]) / (line[3] - line[1]);
	}

	private static void mirror(final long[] line) {
		final long x = line[0];
		line[0] = 4194304L - line[2];
		line[2] = 4194304L - x;
		final long y = line[1];
		line[1] = -line[3];
		line[3] = -y;
	}

	private static void recordMove(byte[] move, byte[] dice, final byte[] position) {
		final byte side = position[26];
		byte length;
		if ((length = move[0]) < _evalBuffer[0])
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
			if (onBar != 0 && movedOther)
				return;
		}

		if (length > _evalBuffer[0]) {
			_evalCount = 0;
			_evalBuffer[0] = length;
		}
		if (length == 1 && dice[0] != dice[1]) {
			final byte die = (dice[0] < dice[1]) ? dice[0] : dice[1];
			byte distance;
			if ((distance = (byte) (move[1] - move[2])) < 0) {
				distance = (byte) -distance;
			}
			if (distance == die && _evalBuffer[1] != 0)
				return;
			if (distance > die && _evalBuffer[1] == 0) {
				_evalCount = 0;
				_evalBuffer[1] = 1;
			}
		}
		// Each candidate takes 9 bytes starting at offset 2. With 512 entries, _evalBuffer
		// needs 4610 bytes.
		if (_evalCount >= 512)
			return;
		System.arraycopy(move, 0, _evalBuffer, 2 + _evalCount * 9, 9);
		++_evalCount;
	}

	private static void clearCounts(final byte[] move) {
		for (int i = 8; i >= 0; --i) {
			move[i] = 0;
		}
	}

	private static void addPair(final byte[] move, final byte from, final byte to) {
		final byte pairs = move[0];
		move[1 + (pairs * 2 + 0)] = from;
		move[1 + (pairs * 2 + 1)] = to;
		++move[0];
	}

	private static short getPair(final byte[] moves, final int offset, final int index) {
		byte pairs;
		if ((pairs = moves[offset]) > 0 && index < pairs) {
			if (index >= 0) {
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
		final byte[] points = (target == null) ? _evalBoard : target;
		final byte side = _evalBoard[26];
		for (byte i = 0; i < moves[0]; ++i) {
			final short pair = getPair(moves, offset, i);
			final byte from = (byte) (pair >> 8);
			final byte to = (byte) (pair & 0xFF);
			points[from] -= side;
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
		final byte[] points = (src == null) ? _evalBoard : src;
		if (flip) {
			for (int i = 0; i <= 25; ++i) {
				dest[i] = (byte) -points[25 - i];
			}
			dest[26] = (byte) -points[26];
			return;
		}
		System.arraycopy(points, 0, dest, 0, 27);
	}

    // creates a list of possible moves for the die value d1
    // if d2 is not -1 only starting points up to d2 (in the player's direction) are considered
    // max allows bearing off
    private static byte[] candidateMoves(byte d1, byte d2, boolean max) {
        // _evalBoard[1..24] are the points, positive for direction 1 and negative for direction -1.
        // [25] is the bar for direction 1, [0] is the bar for direction -1, and [26] holds the
        // direction.
        byte p = _evalBoard[26]; // shorthand for player's direction
        byte[] cand;
        (cand = new byte[33])[0] = 0; // number of moves in candidates array
        //  goes through each point with chips of correct colour,
        for (byte from = 0; from <= 25; from++) {
            // 	if a starting limit is given, skip points beyond it
            if (d2 != -1 && (p == 1 && from > d2 || p == -1 && from < d2)) {
                continue;
            }
            byte to;
            // 	if player chip and valid move, add move to candidates
            if (_evalBoard[from] * p <= 0 || (to = (byte)(from - d1 * p)) < 1 || to > 24 || (_evalBoard[to] != 0 && _evalBoard[to] != -p && _evalBoard[to] * p <= 0)) {
                continue;
            }
            addPair(cand, from, to);
        }
        // 	if bearing off is allowed
        if (max) {
            if (p == 1) {
                // exact bear off from the point matching the die
                if (_evalBoard[d1] > 0) {
                    addPair(cand, d1, (byte)0);
                } else {
                    for (byte i = 6; i >= 1; i--) {
                        // highest occupied point: bear off if the die is large enough
                        if (_evalBoard[i] > 0) {
                            if (d1 >= i) {
                                addPair(cand, i, (byte)0);
                            }
                            break;
                        }
                    }
                }
            } else {
                // exact bear off from the point matching the die
                if (_evalBoard[25 - d1] < 0) {
                    addPair(cand, (byte)(25 - d1), (byte)0);
                } else {
                    for (byte i = 19; i <= 24; i++) {
                        // highest occupied point: bear off if the die is large enough
                        if (_evalBoard[i] < 0) {
                            if (d1 >= 25 - i) {
                                addPair(cand, i, (byte)0);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return cand;
    }

    // recursive function used to search through possible moves
    // call with index = index of next die to play
    private static void search(byte[] move, byte[] d, byte index, byte max) {
        short mv;
        byte p = _evalBoard[26];
        if (d.length == index) {
            recordMove(move, d, _evalBoard2);
            return;
        } else {
            // search changes _evalBoard in place, and this copy is restored after all recursive calls
            // return.
            byte[] tmp = new byte[_evalBoard.length];
            System.arraycopy(_evalBoard, 0, tmp, 0, _evalBoard.length);

            mv = getPair(move, 0, -1);
            byte from = (byte)(mv >> 8);
            byte to = (byte)(mv & 255);
            _evalBoard[from] -= p;
            if (to != 0) {
                _evalBoard[to] = (byte)(_evalBoard[to] * p == -1 ? p : _evalBoard[to] + p);
            }
            if (from > 6 && to <= 6 && p == 1) {
                max--;
            } else if (from < 19 && to >= 19 && p == -1) {
                max--;
            }

            byte[] cand = candidateMoves(d[index], d[0] == d[1] ? from : -1, max == 0);
            int i = 0; // move number (in move[])
            int pos = 1; // array position (in candidate [])
            while (i < cand[0]) {
                byte[] recur = new byte[9]; // make new move array
                System.arraycopy(move, 0, recur, 0, 9);
                addPair(recur, cand[pos + 0], cand[pos + 1]);
                search(recur, d, (byte)(index + 1), max);
                repaintIfDue();
                i++;
                pos += 2;
            }

            recordMove(move, d, _evalBoard2);
            System.arraycopy(tmp, 0, _evalBoard, 0, _evalBoard.length); // return board to original state
            return;
        }
    }

    // records the moves of a non-double roll that the search does not cover:
    // bar entries, single-die moves, moves of one chip with both dice and bear-offs
    private static void collectMoves(byte[] d, byte max) {
        byte p = _evalBoard[26];
        if (d[0] == d[1]) {
            return;
        }

        // 	 if there is a token on the bar,
        //        checks for a move to place the token
        //        checks for a move to place the token and move it on with the other die
        if (p == 1 && _evalBoard[25] > 0) {
            byte to;
            // 		entry point (if not blocked)
            if (_evalBoard[to = (byte)(25 - d[1])] >= -1) {
                clearCounts(_evalMoves);
                addPair(_evalMoves, (byte)25, to);
                recordMove(_evalMoves, d, _evalBoard);
            }

            byte i = (byte)(to - d[0]);
            // 		check if you can place a token and then move it on
            if ((_evalBoard[to] == 0 || _evalBoard[to] == -1) && _evalBoard[i] >= -1) {
                clearCounts(_evalMoves);
                addPair(_evalMoves, (byte)25, to);
                addPair(_evalMoves, to, i);
                recordMove(_evalMoves, d, _evalBoard);
            }
        } else if (p == -1 && _evalBoard[0] < 0) {
            // 		entry point (if not blocked)
            if (_evalBoard[d[1]] <= 1) {
                clearCounts(_evalMoves);
                addPair(_evalMoves, (byte)0, d[1]);
                recordMove(_evalMoves, d, _evalBoard);
            }

            byte to = (byte)(d[1] + d[0]);
            // 		check if you can place a token and then move it on
            if ((_evalBoard[d[1]] == 0 || _evalBoard[d[1]] == 1) && _evalBoard[to] <= 1) {
                clearCounts(_evalMoves);
                addPair(_evalMoves, (byte)0, d[1]);
                addPair(_evalMoves, d[1], to);
                recordMove(_evalMoves, d, _evalBoard);
            }
        }

        byte t = (byte)(d[0] + d[1]); // sum of both dice
        // 	 for each point with your tokens on,
        //        checks for bearing off with one die
        //        checks for single moves
        //        checks for moving one chip with both dice
        for (byte from = 0; from < 25; from++) {
            // 	skip points without own chips
            if (_evalBoard[from] * p <= 0) {
                continue;
            }
            byte d1i;
            // 		bear off with d[1] when allowed
            if (((d1i = (byte)(from - p * d[1])) <= 0 || d1i >= 25) && max == 0) {
                boolean legal = true;
                if (d1i < 0) {
                    for (byte i = 6; i > from; i--) {
                        if (_evalBoard[i] > 0) {
                            legal = false;
                        }
                    }
                } else if (d1i > 25) {
                    for (byte i = 19; i < from; i++) {
                        if (_evalBoard[i] < 0) {
                            legal = false;
                        }
                    }
                }
                if (legal) {
                    clearCounts(_evalMoves);
                    addPair(_evalMoves, from, (byte)0);
                    recordMove(_evalMoves, d, _evalBoard);
                }
            }
            byte d1;
            // 		if d[1] would move past zero or past 25, skip
            if ((d1 = (byte)(from - p * d[1])) <= 0 || d1 >= 25) {
                continue;
            }

            // 		single move with d[1]
            if (_evalBoard[d1] * p >= -1) {
                clearCounts(_evalMoves);
                addPair(_evalMoves, from, d1);
                recordMove(_evalMoves, d, _evalBoard);
            }

            // 		move the same chip with both dice
            // 		limits the target to the size of the board
            byte i;
            if ((i = (byte)(from - p * t)) > 25) {
                i = 25;
            } else if (i < 0) {
                i = 0;
            }
            if ((i > 0 && i < 25 || max == 0) && (_evalBoard[i] * p >= -1 || i == 0 || i == 25) && _evalBoard[d1] * p >= -1) {
                // 			bearing off needs the points behind to be empty
                boolean legal = true;
                if (i == 0 || i == 25) {
                    byte over;
                    if ((over = (byte)(from - p * t)) > 25) {
                        for (byte h = 19; h < d1; h++) {
                            if (_evalBoard[h] < (h == from ? -1 : 0)) {
                                legal = false;
                            }
                        }
                    }
                    if (over < 0) {
                        for (byte h = (byte)(d1 + 1); h <= 6; h++) {
                            if (_evalBoard[h] > (h == from ? 1 : 0)) {
                                legal = false;
                            }
                        }
                    }
                }
                if (legal) {
                    clearCounts(_evalMoves);
                    addPair(_evalMoves, from, d1);
                    addPair(_evalMoves, d1, (i == 25 ? 0 : i));
                    recordMove(_evalMoves, d, _evalBoard);
                }
            }
        }

        if (max != 1) {
            return;
        }

        // 	the last chip outside the home board comes in with d[1], then a chip is borne off with d[0]
        // 	player
        if (p == 1) {

            // 	 for each possible starting point
            for (byte from = 7; from < 19; from++) {
                // 		if chip is on from
                if (_evalBoard[from] != p) {
                    continue;
                }
                byte to;
                // 		the chip must reach the home board
                if (!((to = (byte)(from - p * d[1])) <= 6 && _evalBoard[to] >= -1)) {
                    continue;
                }
                // 			point to bear off from
                byte hi = _evalBoard[d[0]] <= 0 && to != d[0] ? (byte)-1 : d[0];
                // 			otherwise the highest occupied point
                for (byte i = 6; i >= 1 && hi == -1; i--) {
                    if (_evalBoard[i] > 0 || to == i) {
                        if (d[0] >= i) {
                            hi = i;
                        } else {
                            return;
                        }
                    }
                }
                if (hi != -1) {
                    clearCounts(_evalMoves);
                    addPair(_evalMoves, from, to);
                    addPair(_evalMoves, hi, (byte)0);
                    recordMove(_evalMoves, d, _evalBoard);
                }
                break;
            }
            // 	opponent
        } else {

            // 	 for each possible starting point
            for (byte from = 7; from < 19; from++) {
                // 		if chip is on from
                if (_evalBoard[from] != p) {
                    continue;
                }
                byte to;
                // 		the chip must reach the home board
                if (!((to = (byte)(from - p * d[1])) >= 19 && _evalBoard[to] <= 1)) {
                    continue;
                }
                // 			point to bear off from
                byte hi = _evalBoard[25 - d[0]] >= 0 && 25 - to != d[0] ? (byte)-1 : (byte)(25 - d[0]);
                // 			otherwise the highest occupied point
                for (byte i = 19; i <= 24 && hi == -1; i++) {
                    if (_evalBoard[i] < 0 || to == i) {
                        if (25 - d[0] > i) {
                            return;
                        } else {
                            hi = i;
                        }
                    }
                }
                if (hi != -1) {
                    clearCounts(_evalMoves);
                    addPair(_evalMoves, from, to);
                    addPair(_evalMoves, hi, (byte)0);
                    recordMove(_evalMoves, d, _evalBoard);
                }
                break;
            }
        }
    }

    // generates and records every move for the given dice
    private static void evaluate(byte[] d) {
        byte p = _evalBoard[26];

        byte max = 0; // number of own chips outside the home board
        if (d[0] == d[1]) {
            d = new byte[]{d[0], d[0], d[0], d[0]}; // if double
        }
        for (byte i = 0; i <= 25; i++) {
            if (i > 6 && p == 1 && _evalBoard[i] > 0) {
                max += _evalBoard[i];
            } else if (i < 19 && p == -1 && _evalBoard[i] < 0) {
                max -= _evalBoard[i];
            }
        }
        byte[] cand = candidateMoves(d[0], (byte)-1, max == 0);
        int pos = 1;
        int i = 0;
        while (i < cand[0]) {
            byte[] recur = new byte[9]; // make new move array
            addPair(recur, cand[pos + 0], cand[pos + 1]);
            search(recur, d, (byte)1, max);
            repaintIfDue();
            i++;
            pos += 2;
        }

        // record the moves the search does not cover
        collectMoves(d, max);
    }

    private static void initCoder(int f, int f2) {
        _escapeBits = f;
        _extraBits = f2;
        _lastSymbol = 0;
    }

    private static long readBits(int l) {
        long value = 0;
        if (l + _bitsUsed > 64) {
            // refill the buffer a byte at a time
            while (_bitsUsed >= 8) {
                _bitBuffer <<= 8;
                _bitBuffer |= _packedData[_packedPos++] & 255;
                _bitsUsed -= 8;
            }
        }
        long result;
        // take the bits from _bitBuffer
        result = _bitBuffer << _bitsUsed >>> 64 - l;
        _bitsUsed += l;
        return result;
    }

    // gets the next symbol
    private static int readSymbol() {
        int length = 0;
        int i = 0;
        // Five bits give a delta from -15 to 15 over the previous symbol, and the raw value 31
        // (giving 16) is an escape. For example, _lastSymbol 3 and raw 17 give 5.
        int f2 = (int)(readBits(5) - 15);
        if (f2 == 16) {
            // The escaped value is absolute and centred. With _escapeBits 6, the raw value 40 gives
            // 40 - 32 = 8.
            f2 = (int)(readBits(_escapeBits) - (1 << _escapeBits - 1));
        } else {
            f2 += _lastSymbol;
        }
        _lastSymbol = f2;
        if (_extraBits != 0) {
            f2 = (f2 << _extraBits) | (int) readBits(_extraBits);
        }
        return f2;
    }

    // loads the packed data from the "/e" resource
    private static void loadData() {
        try {
            InputStream is = "a".getClass().getResourceAsStream("/e");
            int n, pos = 0;
            int l = (is.read() << 8) + is.read();
            _packedLength = l;
            _packedData = new byte[l + 16];
            // read until the whole block is in
            while (pos < _packedLength) {
                pos += is.read(_packedData, pos, l - pos);
            }
            is.close();
        } catch (Exception exception) {
        }
        _hiddenWeights = new short[32000];
        _loadProgress = 30;
    }

    // unpacks the network weights and lookup tables from the loaded data
    private static void initTables() {
        int m;
        int n;
        int length = 0;
        long l2 = 0;
        long sizeRange = 0;
        long sizeBias = 0;
        _bitBuffer = 0;
        _bitsUsed = 64;
        _packedPos = 0;
        // read the curve table
        n = 0;
        while (n < 100) {
            _squashCurve[n] = readBits(33);
            ++n;
        }
        _curveEnd = _squashCurve[99] * 10;
        // In 22-bit fixed point (1 << 22 is 1.0), 2^44 / (2^22 + s) is 1 / (1 + s). _squashFloor is
        // that value with _curveEnd in place of s, and it is used once the table index reaches 100,
        // as 1.0 minus it for a positive sum.
        _squashFloor = 17592186044416L / (4194304 + _curveEnd);

        // read _moveTable
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 24; i++) {
            for (int j = 0; j < 5; j++) {
                _moveTable[i][j] = (byte)(readBits((int)sizeRange) + sizeBias);
            }
        }

        // read _diceTable
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 21; i++) {
            for (int j = 0; j < 4; j++) {
                _diceTable[i][j] = (byte)(readBits((int)sizeRange) + sizeBias);
            }
        }

        // read _pointTable
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 39; i++) {
            for (int j = 0; j < 3; j++) {
                _pointTable[i][j] = (byte)(readBits((int)sizeRange) + sizeBias);
            }
        }

        // read _pointFrom
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 39; i++) {
            _pointFrom[i] = (byte)(readBits((int)sizeRange) + sizeBias);
        }

        // read _pointTo
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 39; i++) {
            _pointTo[i] = (byte)(readBits((int)sizeRange) + sizeBias);
        }

        // read _pointDie
        sizeRange = readBits(6);
        sizeBias = readBits((int)sizeRange);
        if ((sizeBias & 1 << (int)(sizeRange - 1)) != 0) {
            sizeBias -= (long)(1 << (int)sizeRange);
        }
        for (int i = 0; i < 39; i++) {
            _pointDie[i] = (byte)(readBits((int)sizeRange) + sizeBias);
        }

        // read in table
        int n2 = (int)readBits(5);
        int n3 = (int)readBits(5);
        _equityTable = new int[n2][n3];
        for (int i = 0; i < n2; i++) {
            for (int j = 0; j < n3; j++) {
                _equityTable[i][j] = (int)(readBits(10) & 1023L);
            }
        }
        _netInputCount = (short) readBits(16);
        _hiddenUnitCount = (short) readBits(16);
        _netOutputCount = (short) readBits(16);
        n = (int)readBits(24);
        m = (int)readBits(24);
        int n4 = (int)readBits(4);
        int n5 = (int)readBits(4);
        initCoder(n4, n5);

        // read the hidden biases
        _hiddenBiases = new short[_hiddenUnitCount];
        for (int i = 0; i < _hiddenUnitCount; i++) {
            _hiddenBiases[i] = (short)readSymbol();
        }

        // read the output biases
        _outputBiases = new short[_netOutputCount];
        for (int i = 0; i < _netOutputCount; i++) {
            _outputBiases[i] = (short)readSymbol();
        }

        int n6 = (int)readBits(4);
        int n7 = (int)readBits(4);
        initCoder(n6, n7);

        _loadProgress = 30;

        // read the input weights
        _weightShift = n7;
        // Input weights are stored row by row (input * _hiddenUnitCount + unit) and decoded last to
        // first. _netInputCount * _hiddenUnitCount must not exceed the 32000 entries allocated in
        // loadData.
        int i = _netInputCount - 1;
        while (i >= 0) {
            int t15 = i * _hiddenUnitCount;
            int j = _hiddenUnitCount - 1;
            while (j >= 0) {
                _hiddenWeights[t15 + j] = (short)readSymbol();
                --j;
            }
            --i;
        }

        _loadProgress = 40;

        n6 = (int)readBits(4);
        int n8 = (int)readBits(4);
        initCoder(n6, n8);

        // read the output weights
        _outputWeights = new short[_hiddenUnitCount * _netOutputCount];
        i = _hiddenUnitCount - 1;
        while (i >= 0) {
            int t9 = _netOutputCount - 1;
            while (t9 >= 0) {
                // _outputWeights holds one block of _netOutputCount weights per hidden unit. The
                // output loop reads it back as _outputWeights[i + j * _netOutputCount].
                _outputWeights[i * _netOutputCount + t9] = (short)readSymbol();
                --t9;
            }
            --i;
        }
        _hiddenValues = new long[_hiddenUnitCount];
        _netOutputs = new long[_netOutputCount];

        // for every 12-bit mask count the pairs of values 0..5 whose combined bit is clear
        // and whose own bits are not both set (unequal pairs count twice)
        for (short mask = 0; mask < 4096; mask++) {
            byte count = 0;

            for (byte hi = 0; hi <= 5; hi++) {
                for (byte lo = 0; lo <= hi; lo++) {
                    if ((mask & 1 << (hi + lo + 1)) == 0 && ((mask & 1 << hi) == 0 || (mask & 1 << lo) == 0)) {
                        count += hi == lo ? 1 : 2;
                    }
                }
            }
            _patternCounts[mask] = count;
        }

        _patternCounts[4096] = 0;

        // same count, limited to combined bits above the lowest set bit
        for (short mask = 1; mask < 4096; mask++) {
            byte count = 0;
            byte lowest = 0;

            // locate the lowest set bit in mask
            while ((mask & 1 << lowest) == 0) {
                lowest++;
            }

            for (byte hi = 0; hi <= 5; hi++) {
                for (byte lo = 0; lo <= hi; lo++) {
                    if (hi + lo + 1 > lowest && (mask & 1 << (hi + lo + 1)) == 0 && ((mask & 1 << hi) == 0 || (mask & 1 << lo) == 0)) {
                        count += hi == lo ? 1 : 2;
                    }
                }
            }
            _patternCounts[4096 + mask] = count;
        }

        _packedData = null;
    }

    // runs the evaluation network on the given board
    private static void updateProbabilities(byte[] digits) {

        for (int i = 1; i < 26; i++) {
            _ownPoints[i - 1] = (byte) (digits[i] > 0 ? digits[i] : 0);
            _otherPoints[i - 1] = (byte) (digits[25 - i] < 0 ? -digits[25 - i] : 0);
        }

        // put the opponent's chips on the bar at the end of _otherPoints
        _otherPoints[24] = (byte) -digits[0];

        // encode each point as four inputs: one chip, two chips, three or more, and the excess over three (halved)
        for (int j = 0; j < 2; j++) {
            byte[] bytes = (j == 0 ? _ownPoints : _otherPoints);
            int index = j * 25 * 4;
            for (int i = 0; i < 24; i++) {
                byte t = bytes[i];
                _netInputs[index++] = t == 1 ? 4194304 : 0;
                _netInputs[index++] = t == 2 ? 4194304 : 0;
                _netInputs[index++] = t >= 3 ? 4194304 : 0;
                _netInputs[index++] = t > 3 ? (t - 3) << 22 >> 1 : 0;
            }
            _netInputs[index++] = bytes[24] >= 1 ? 4194304 : 0;
            _netInputs[index++] = bytes[24] >= 2 ? 4194304 : 0;
            _netInputs[index++] = bytes[24] >= 3 ? 4194304 : 0;
            _netInputs[index] = bytes[24] > 3 ? (bytes[24] - 3) << 22 >> 1 : 0;
        }

        // further inputs after the 200 point inputs, one block per side
        computeFeatures(_otherPoints, _ownPoints, 200);
        computeFeatures(_ownPoints, _otherPoints, 225);

        // start each hidden unit at its bias
        for (int i = _hiddenUnitCount - 1; i >= 0; i--) {
            _hiddenValues[i] = (long) (_hiddenBiases[i]) << 16;
        }

        // add each non-zero input times its weights
        for (int i = _netInputCount - 1; i >= 0; i--) {
            long v = _netInputs[i];

            if (v == 0) {
                continue;
            } else if (v == 4194304) {
                int index = i * _hiddenUnitCount + _hiddenUnitCount - 1;
                for (int j = _hiddenUnitCount - 1; j >= 0; j--) {
                    _hiddenValues[j] += _hiddenWeights[index--] << (22 - _weightShift);
                }
            } else {
                int index = i * _hiddenUnitCount + _hiddenUnitCount - 1;
                for (int j = _hiddenUnitCount - 1; j >= 0; j--) {
                    _hiddenValues[j] += (_hiddenWeights[index--] << (22 - _weightShift)) * v >> 22;
                }
            }
        }

        // squash each hidden unit with the curve table
        for (int i = _hiddenUnitCount - 1; i >= 0; i--) {
            long magnitude = _hiddenValues[i] < 0 ? -_hiddenValues[i] : _hiddenValues[i];
            long whole = magnitude >> 22;
            if (whole < 100) {
                long squashed = _squashCurve[(int) whole] * (4194304 * (10 - whole) + magnitude) >> 22;
                _hiddenValues[i] = (_hiddenValues[i] > 0 ? squashed << 22 : 17592186044416L) / (4194304 + squashed);
            } else {
                _hiddenValues[i] = _hiddenValues[i] > 0 ? 4194304 - _squashFloor : _squashFloor;
            }
        }

        // output layer
        for (int i = _netOutputCount - 1; i >= 0; i--) {
            long sum = (long) (_outputBiases[i]) << 16;

            for (int j = _hiddenUnitCount - 1; j >= 0; j--) {
                sum += (_hiddenValues[j] * ((long) _outputWeights[i + j * _netOutputCount] << 16)) >> 22;
            }
            long scaled = 10 * (sum < 0 ? -sum : sum);
            long whole = scaled >> 22;
            long rest = 0;
            if (whole < 100) {
                long squashed = _squashCurve[(int) whole] * (4194304 * (10 - whole) + scaled) >> 22;
                _netOutputs[i] = (sum > 0 ? squashed << 22 : 17592186044416L) / (4194304 + squashed);
            } else {
                _netOutputs[i] = sum > 0 ? 4194304 - _squashFloor : _squashFloor;
            }
        }
    }

    public static Game game;

    /**
     * True when no count below the highest positive entry of _evalBoard[0..25] is negative. With no
     * positive entry the scan stops at 0 and the result is true. _evalBoard needs at least 26
     * entries.
     */
    private static boolean isValid() {
        int n = 25;
        while (n > 0 && _evalBoard[n] <= 0) {
            n--;
        }
        for (int i = 0; i < n; i++) {
            if (_evalBoard[i] < 0) { // negative count below the top
                return false;
            }
        }
        return true;
    }

    private static void runSearch(byte[] stateBuffer) {
        long startMs = 0L;

        _evalCount = 0;
        for (int i = 4609; i >= 0; i--) {
            _evalBuffer[i] = 0;
        }

        // Run state census
        evaluate(stateBuffer);

        // Prepare output structures.
        for (int i = 0; i < 5; i++) {
            _bestEquities[i] = 0L;
            _bestOffsets[i] = -1;
            clearCounts(_moveLists[i]);
        }

        if (_evalCount > 0) {
            if (isValid()) {
                int bestRating = 0;
                int bestIndex = -1;
                int kk = 2;
                for (int n = 0; n < _evalCount; n++) {
                    int r = 0;
                    for (int i = 0; i < _evalBuffer[kk]; i++) {
                        if (_evalBuffer[kk + 1 + (i << 1) + 1] == 0) {
                            r++;
                        }
                    }
                    if (r > bestRating) {
                        bestRating = r;
                        bestIndex = kk;
                    }
                    kk += 9;
                }
                if (bestIndex >= 0) {
                    // Copy best candidate
                    for (int i = 0; i < 5; i++) {
                        System.arraycopy(_evalBuffer, bestIndex, _moveLists[i], 0, 9);
                    }

                    // Done with this state.
                    return;
                }
            }

            _ownsCube = !_ownsCube;

            int kk = 2;
            for (int n = 0; n < _evalCount; n++) {
                // Ran too much?
                if (n == 5) {
                    startMs = System.currentTimeMillis();
                }
                if (n > 5 && System.currentTimeMillis() - startMs >= 8000L) {
                    break;
                }

                // Test trial move
                copyCounts(null, _tempBoard, false);
                applyMove(_evalBuffer, kk, _tempBoard);

                // Save future state.
                copyCounts(_tempBoard, _tempBoard2, true);
                // Run state census for future state
                updateProbabilities(_tempBoard2);

                // Apply reverse weight.
                _netOutputs[0] = (1 << 22) - _netOutputs[0];

                long t = _netOutputs[1];
                _netOutputs[1] = _netOutputs[3];
                _netOutputs[3] = t;

                t = _netOutputs[2];
                _netOutputs[2] = _netOutputs[4];
                _netOutputs[4] = t;

                final long alpha = matchEquity();

                // Keep the 5 best candidates, highest score first
                int beta = 0;
                while (beta < 5) {
                    if (_bestOffsets[beta] >= 0 && alpha < _bestEquities[beta]) {
                        beta++;
                        continue;
                    }

                    for (int beta2 = 4; beta2 > beta; beta2--) {
                        _bestOffsets[beta2] = _bestOffsets[beta2 - 1];
                        _bestEquities[beta2] = _bestEquities[beta2 - 1];
                    }

                    _bestOffsets[beta] = kk;
                    _bestEquities[beta] = alpha;

                    break;
                }

                repaintIfDue();
                kk += 9;
            }
        }

        // The first slot still at -1 ends the copy. The slots after it stay cleared, and when
        // _evalCount is 0 all five do.
        for (int beta = 0; beta < 5 && _bestOffsets[beta] >= 0; beta++) {
            System.arraycopy(_evalBuffer, _bestOffsets[beta], _moveLists[beta], 0, 9);
        }
    }

    private static byte lookupPattern(final byte[] bytes, final int space, final boolean flag) {
        short offset = 0;

        for (int i = 0; i < 12 && i < space; i++) {
            if (bytes[24 - space + i] > 1) {
                offset += 1 << i;
            }
        }

        // Pack 2 patterns of max 2^12 = 0x1000
        if (flag) {
            // The flag selects the second 4096-entry half, so _patternCounts needs at least 8192
            // entries.
            offset += 0x1000;
        }

        return _patternCounts[offset];
    }

    // Features are fixed-point values scaled by 1 << 22
    private static void computeFeatures(final byte[] stateBuffer, final byte[] patternBuffer, final int index) {
        long l;
        final int FEATURE_MAX = 1 << 22;

        int quantity = 15;
        for (int beta = 0; beta < 25; beta++) {
            quantity -= stateBuffer[beta];
        }

        if (quantity > 10) {
            _netInputs[index + 0] = FEATURE_MAX;
            _netInputs[index + 1] = FEATURE_MAX;
            l = ((long) (quantity - 10) << 22) / 5L;
            _netInputs[index + 2] = l;
        } else if (quantity > 5) {
            _netInputs[index + 0] = FEATURE_MAX;
            l = ((long) (quantity - 5) << 22) / 5L;
            _netInputs[index + 1] = l;
            _netInputs[index + 2] = 0;
        } else {
            l = ((long) quantity << 22) / 5L;
            _netInputs[index + 0] = l;
            _netInputs[index + 1] = 0;
            _netInputs[index + 2] = 0;
        }

        int beta;
        for (beta = 24; beta >= 0 && patternBuffer[beta] <= 0; beta--) {
        }
        final int alpha = 23 - beta;

        quantity = 0;
        for (int n = alpha + 1; n < 25; n++) {
            if (stateBuffer[n] > 0) {
                quantity += stateBuffer[n] * (1 + n - alpha);
            }
        }
        l = ((long) quantity << 22) / 167;
        _netInputs[index + 3] = l;

        quantity = 0;
        for (int i = 0; i < alpha; i++) {
            if (stateBuffer[i] > 0) {
                quantity += stateBuffer[i] * (1 + i);
            }
        }
        l = ((long) quantity << 22) / 100;
        _netInputs[index + 23] = l;

        int totalFinalColSum = 24 * stateBuffer[24];
        int countP = stateBuffer[24];

        int h = 23;
        while (h >= 12 && h > alpha) {
            if (stateBuffer[h] > 0 && stateBuffer[h] != 2) {
                int n2 = stateBuffer[h] > 2 ? stateBuffer[h] - 2 : 1;
                countP += n2;
                totalFinalColSum += h * n2;
            }
            h--;
        }
        while (h >= 6) {
            if (stateBuffer[h] > 0) {
                int n2 = stateBuffer[h];
                countP += n2;
                totalFinalColSum += h * n2;
            }
            h--;
        }
        h = 5;
        while (h >= 0) {
            if (stateBuffer[h] > 2) {
                totalFinalColSum += h * (stateBuffer[h] - 2);
                countP += stateBuffer[h] - 2;
            } else if (stateBuffer[h] < 2) {
                int n = 2 - stateBuffer[h];
                if (countP >= n) {
                    totalFinalColSum -= h * n;
                    countP -= n;
                }
            }
            h--;
        }

        if (totalFinalColSum < 0) {
            totalFinalColSum = 0;
        }

        l = ((long) totalFinalColSum << 22) / 100;
        _netInputs[index + 19] = l;

        int highest;
        for (highest = 24; highest >= 0 && stateBuffer[highest] <= 0; highest--) {
        }
        _netInputs[index + 4] = ((long) highest << 22) / 24L;

        int highestPair;
        for (highestPair = highest == 24 ? 23 : highest; highestPair >= 0 && stateBuffer[highestPair] < 2; highestPair--) {
        }
        _netInputs[index + 5] = ((long) highestPair << 22) / 24L;

        quantity = 0;
        for (int i = 18; i <= highestPair; i++) {
            if (stateBuffer[i] >= 2) {
                quantity = 24 - i;
                break;
            }
        }
        if (quantity == 0) {
            for (int i = 17; i >= 12; i--) {
                if (stateBuffer[i] >= 2) {
                    quantity = 24 - i;
                    break;
                }
            }
        }

        long l2 = quantity == 0 ? 0x0080L << 16 : ((long) quantity << 22) / 6L;
        _netInputs[index + 6] = l2;

        quantity = 0;
        for (int n = 0; n < 6; n++) {
            if (stateBuffer[n] > 0) {
                quantity++;
            }
        }

        for (int n = 0; n < 39; n++) {
            _pointScores[n] = 0;
        }

        // Mark, per shape, the columns it can be played from
        for (int n = quantity > 2 ? 23 : 21; n >= 0; n--) {
            if (patternBuffer[n] == 1) {
                for (int col = 24 - n; col < 25; col++) {
                    if (stateBuffer[col] > 0 && (col >= 6 || stateBuffer[col] != 2)) {
                        for (int piece = 0; piece < 5; piece++) {
                            boolean winner = true;
                            if (_moveTable[col - 24 + n][piece] == -1) {
                                break;
                            }

                            final byte beta2 = _moveTable[col - 24 + n][piece];

                            // With _pointFrom > 0 a shape is blocked only when _pointTo > 1 and some
                            // dependency cell exceeds 1. Otherwise it is blocked only when both of
                            // the first two dependency cells exceed 1.
                            if (_pointFrom[beta2] > 0) {
                                if (_pointTo[beta2] > 1) {
                                    for (int dependency = 0; dependency < 3 && _pointTable[beta2][dependency] > 0; dependency++) {
                                        if (patternBuffer[n - _pointTable[beta2][dependency]] > 1) {
                                            winner = false;
                                        }
                                    }
                                }
                            } else if (patternBuffer[n - _pointTable[beta2][0]] > 1 && patternBuffer[n - _pointTable[beta2][1]] > 1) {
                                winner = false;
                            }
                            if (winner) {
                                _pointScores[_moveTable[col - 24 + n][piece]] |= 1 << col;
                            }
                        }
                    }
                }
            }
        }

        for (int n = 0; n < 21; n++) {
            _rollScores[n] = 0;
            _rollCounts[n] = 0;
        }

        if (stateBuffer[24] == 0) {
            for (int n = 0; n < 21; n++) {
                int lastRow = -1;
                byte beta2;
                for (int slot = 0; slot < 4 && (beta2 = _diceTable[n][slot]) >= 0; slot++) {
                    if (_pointScores[beta2] == 0) {
                        continue;
                    }

                    if (_pointTo[beta2] == 1) {
                        for (int row = 23; row > 0; row--) {
                            if ((_pointScores[beta2] & 1 << row) > 0) {
                                if (lastRow != row || stateBuffer[row] > 1) {
                                    _rollCounts[n]++;
                                }
                                lastRow = row;
                                if (row - _pointDie[beta2] + 1 > _rollScores[n]) {
                                    _rollScores[n] = row - _pointDie[beta2] + 1;
                                }
                                if (_diceTable[n][3] >= 0 && (_pointScores[beta2] & ~(1 << row)) > 0) {
                                    _rollCounts[n]++;
                                }
                                break;
                            }
                        }
                        continue;
                    }

                    if (_rollCounts[n] == 0) {
                        _rollCounts[n] = 1;
                    }
                    int row;
                    for (row = 23; row >= 0 && (_pointScores[beta2] & 1 << row) <= 0; row--) {
                    }
                    if (row - _pointDie[beta2] + 1 > _rollScores[n]) {
                        _rollScores[n] = row - _pointDie[beta2] + 1;
                    }
                    for (int dependency = 0; dependency < 3 && _pointTable[beta2][dependency] > 0; dependency++) {
                        if (patternBuffer[23 - row + _pointTable[beta2][dependency]] == 1) {
                            _rollCounts[n]++;
                            break;
                        }
                    }
                }
            }
        } else if (stateBuffer[24] == 1) {
            for (int n = 0; n < 21; n++) {
                boolean joined = false;
                byte beta2;
                for (int slot = 0; slot < 4 && (beta2 = _diceTable[n][slot]) >= 0; slot++) {
                    if (_pointScores[beta2] == 0) {
                        continue;
                    }

                    if (_pointTo[beta2] == 1) {
                        for (int row = 24; row > 0; row--) {
                            if ((_pointScores[beta2] & 1 << row) > 0) {
                                if (joined && row != 24) {
                                    break;
                                }
                                if (row != 24) {
                                    if (patternBuffer[_pointDie[_diceTable[n][1 - slot]] - 1] > 1) {
                                        break;
                                    }
                                    joined = true;
                                }
                                _rollCounts[n]++;
                                if (row - _pointDie[beta2] + 1 > _rollScores[n]) {
                                    _rollScores[n] = row - _pointDie[beta2] + 1;
                                }
                            }
                        }
                    } else if ((_pointScores[beta2] & 0x1000000) != 0) {
                        if (_rollCounts[n] == 0) {
                            _rollCounts[n] = 1;
                        }
                        if (25 - _pointDie[beta2] > _rollScores[n]) {
                            _rollScores[n] = 25 - _pointDie[beta2];
                        }
                        for (int dependency = 0; dependency < 3 && _pointTable[beta2][dependency] > 0; dependency++) {
                            if (patternBuffer[_pointTable[beta2][dependency] + 1] == 1) {
                                _rollCounts[n]++;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            for (int n = 0; n < 21; n++) {
                for (int slot = 0; slot < 2; slot++) {
                    final byte beta2 = _diceTable[n][slot];
                    if ((_pointScores[beta2] & 0x1000000) != 0) {
                        if (_pointTo[beta2] == 1) {
                            _rollCounts[n]++;
                            if (25 - _pointDie[beta2] > _rollScores[n]) {
                                _rollScores[n] = 25 - _pointDie[beta2];
                            }
                        }
                    }
                }
            }
        }

        // Process the result, regardless of the details
        int sum2 = 0;
        int sum3 = 0;
        int sum4 = 0;
        for (int n = 0; n < 21; n++) {
            int alpha2 = _diceTable[n][3] > 0 ? 1 : 2;
            quantity = _rollCounts[n];
            sum2 += _rollScores[n] * alpha2;
            if (quantity > 0) {
                sum3 += alpha2;
                if (quantity > 1) {
                    sum4 += alpha2;
                }
            }
        }

        l = ((long) sum2 << 22) / 432L;
        _netInputs[index + 7] = l;

        l = ((long) sum3 << 22) / 36L;
        _netInputs[index + 8] = l;

        l = ((long) sum4 << 22) / 36L;
        _netInputs[index + 9] = l;

        _netInputs[index + 10] = ((long) lookupPattern(stateBuffer, 23 - alpha, false) << 22) / 36L;
        _netInputs[index + 24] = ((long) lookupPattern(stateBuffer, 23 - alpha, true) << 22) / 36L;

        byte best = 36;
        int row;
        for (row = 15; row < 24 - alpha; row++) {
            byte value;
            if ((value = lookupPattern(stateBuffer, row, false)) < best) {
                best = value;
            }
        }
        _netInputs[index + 11] = ((long) (36 - best) << 22) / 36L;
        _netInputs[index + 12] = _netInputs[index + 11] * _netInputs[index + 11] >> 22;

        if (alpha < 0) {
            row = 15;
            best = 36;
        }
        for (; row < 24; row++) {
            byte value;
            if ((value = lookupPattern(stateBuffer, row, false)) < best) {
                best = value;
            }
        }
        _netInputs[index + 13] = 4194304L * (36 - best) / 36L;
        _netInputs[index + 14] = _netInputs[index + 13] * _netInputs[index + 13] >> 22;

        quantity = 0;
        for (int n = 6; n < 25; n++) {
            if (stateBuffer[n] > 0) {
                quantity += (n - 5) * stateBuffer[n] * lookupPattern(patternBuffer, n, false);
            }
        }
        _netInputs[index + 15] = 4194304L * quantity / 3600L;

        // Spread of the counts above their rounded-up mean position
        int total = 0;
        int mean = 0;
        for (int n = 0; n < 25; n++) {
            byte cell;
            if ((cell = stateBuffer[n]) > 0) {
                total += cell;
                mean += n * cell;
            }
        }
        if (total > 0) {
            mean = (mean + total - 1) / total;
        }
        int upper = 0;
        int spread = 0;
        for (int n = mean + 1; n < 25; n++) {
            byte cell;
            if ((cell = stateBuffer[n]) > 0) {
                upper += cell;
                spread += cell * (n - mean) * (n - mean);
            }
        }
        if (upper > 0) {
            spread = (spread + upper - 1) / upper;
        }
        _netInputs[index + 16] = 4194304L * spread / 400L;

        if (stateBuffer[24] > 0) {
            int score = 0;
            boolean several = stateBuffer[24] > 1;
            for (int i = 0; i < 6; i++) {
                if (patternBuffer[i] > 1) {
                    score += 4 * (i + 1);
                    for (int j = i + 1; j < 6; j++) {
                        if (patternBuffer[j] > 1) {
                            score += 2 * (i + j + 2);
                        } else if (several) {
                            score += 2 * (i + 1);
                        }
                    }
                } else if (several) {
                    for (int j = i + 1; j < 6; j++) {
                        if (patternBuffer[j] > 1) {
                            score += 2 * (j + 1);
                        }
                    }
                }
            }
            _netInputs[index + 17] = 4194304L * score / 294L;
        } else {
            _netInputs[index + 17] = 0L;
        }

        quantity = 0;
        for (int n = 0; n < 6; n++) {
            quantity += patternBuffer[n] > 1 ? 1 : 0;
        }
        _netInputs[index + 18] = 4194304L * (36 - (quantity - 6) * (quantity - 6)) / 36L;

        // Closeness of the pairs below the topmost one
        int previous = -1;
        int closeness = 0;
        int stacked = 0;
        for (int n = 23; n > 0; n--) {
            if (stateBuffer[n] >= 2) {
                if (previous == -1) {
                    previous = n;
                } else {
                    int distance = previous - n;
                    int bonus = 0;
                    if (distance <= 6) {
                        bonus = 11;
                    } else if (distance <= 11) {
                        bonus = 13 - distance;
                    }
                    closeness += bonus * stateBuffer[previous];
                    stacked += stateBuffer[previous];
                }
            }
        }
        if (stacked > 0) {
            _netInputs[index + 20] = 4194304L - 4194304L * closeness / (stacked * 11);
        } else {
            _netInputs[index + 20] = 0L;
        }

        int highCount = 0;
        for (int n = 18; n < 24; n++) {
            if (stateBuffer[n] > 1) {
                highCount++;
            }
        }
        _netInputs[index + 21] = 0L;
        _netInputs[index + 22] = 0L;
        if (highCount >= 1) {
            int highTotal = 0;
            for (int n = 18; n < 25; n++) {
                highTotal += stateBuffer[n];
            }
            if (highCount > 1) {
                _netInputs[index + 21] = 4194304L * (highTotal - 3) >> 2;
                return;
            }
            if (highCount == 1) {
                _netInputs[index + 22] = 4194304L * highTotal >> 3;
            }
        }
    }
}
