import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas whose game state sits in static fields. The constructor stores itself in
 * instance and starts the thread that applies moves and requests frames.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static GameCanvas instance = null;
    public static boolean _exit;
    public static boolean paused;
    public static int _loadProgress;
    public static Graphics _g;
    public static byte _state;
    public static byte _subState;
    public static byte _pendingState;
    public static int _c;
    public static long _timer;
    public static int _lastKeys;
    public static int _keysPressed;
    public static int _keysDown;
    public static int _keysReleased;
    public static byte[] _levels;
    public static int _next_level;
    public static Sprite _menu;
    public static Sprite _font0;
    public static Sprite _bash;
    public static Sprite _line;
    public static Sprite _font1;
    public static Sprite _font;
    public static Sprite _dice;
    public static Sprite _chest;
    public static Sprite[] _items;
    public static Sprite _logo;
    public static Sprite _bg0;
    public static Sprite _galaxea_csirke;
    public static Sprite _bonus_chest;
    public static Sprite _shaman;
    public static Sprite[] _selected;
    public static int[] _counters3;
    public static int _selectedIndex;
    public static int _menuCount;
    public static int[] _toolset;
    public static int _menuOffset;
    public static int _messageState;
    public static int _int0;
    public static int[] _menket;
    public static int _menuScroll;
    public static boolean _redraw;
    public static boolean _keyLock;
    public static boolean _menuActive;
    public static String _currentMessage;
    public static boolean _selectMenu;
    public static int _menuItem;
    public static int _array4_count;
    public static boolean _dialogOpen;
    public static int _selectedItem;
    public static String _messageText;
    public static int _textScroll;
    public static int _markedFrom;
    public static int _markedTo;
    public static byte[] _tempPointFlags;
    public static RecordStore _recordStore;
    public static int _recordId;
    public static byte[] _prevBoard;
    public static byte[] _board;
    public static byte[] _markers;
    public static int _cursorPoint;
    public static int _selectedPoint;
    public static int[] _boardOffsets;
    public static int _pointCount;
    public static int _moveFrom;
    public static int _moveTo;
    public static int _moveIndex;
    public static boolean _doubleOffered;
    public static boolean _diceRolled;
    public static boolean _moveDone;
    public static boolean _canMove;
    public static boolean _acceptNewItems;
    public static boolean _crawfordHasOccur;
    public static boolean _gameOver;
    public static boolean _waiting;
    public static int _animFrame;
    public static int _animX;
    public static int _animY;
    public static int _animStep;
    public static int _animTarget;
    public static int _animDelay;
    public static int[] _darkness;
    public static int player2;
    public static int _cubeLevel;
    public static boolean _doubleAllowed;
    public static int _currentPlayer;
    public static boolean _canDouble;
    public static boolean _match;
    public static int _view;
    public static int[] _array9;
    public static int[] _counters;
    public static byte[] _temp4;
    public static int[] _bct_2;
    public static byte _levelTypeBackup;
    public static byte _level2;
    public static byte _level;
    public static byte _soundInGame;
    public static int score;
    public static int _totalScore;
    public static int _matchScore;
    public static byte _levelType;
    public static byte _randomLevel;
    public static byte[] _array4;
    public static int _bestScore;
    public static int _bestTotal;
    public static byte _levelProgress;
    public static byte _player;
    public static boolean _getResult;
    public static int _pauseTime;
    public static Random _random;
    public static byte _font0State;
    public static byte _font1State;
    public static byte _softkeyLeft;
    public static byte _softkeyRight;
    public static boolean _movePending;
    public static byte[] _moveBuffer;
    public static int[] _ax;
    public static int[] _ay;
    public static int _offsetX;
    public static int _offsetY;
    public static int _offsetStep;
    public static boolean _dirty;
    private static byte[] _move;
    private static long _nextRepaint;
    private static boolean _startLoading;
    static int _countdown;
    static int _scrollOffset;
    static long _stateStartTime;
    static int _typeSelect;
    static byte[] _moves;
    static int _moveCount;
    static Sound _sound;
    private static int[][] _tones;
    private static byte[] _evalBoard;
    private static byte[] _evalBoard2;
    private static byte[] _evalMoves;
    private static int _evalCount;
    private static byte[] _evalBuffer;
    private static short _weight;
    private static short _bias;
    private static short _threshold;
    private static short[] _weights;
    private static short[] _biases;
    private static int _netIndex;
    private static short[] _hidden;
    private static short[] _outputs;
    private static int _hiddenCount;
    private static byte[] _inputs;
    private static int _inputCount;
    private static int _outputCount;
    private static long _seed;
    private static int _searchFrom;
    private static int _searchTo;
    private static int _searchCount;
    private static long[] _positionHashes;
    private static long _hashLow;
    private static long _hashHigh;
    private static byte[][] _moveTable;
    private static byte[][] _diceTable;
    private static byte[][] _pointTable;
    private static byte[] _pointFrom;
    private static byte[] _pointTo;
    private static byte[] _pointDie;
    private static long[] _maskLow;
    private static long[] _maskHigh;
    private static byte[] _pipsWhite;
    private static byte[] _pipsBlack;
    private static long[] _history;
    private static byte _listSize;
    private static byte _listCapacity;
    private static byte _listStep;
    private static boolean _searching;
    public static byte[][] _moveLists;
    private static long[] _listKeys;
    private static int[] _listScores;
    private static byte[] _tempBoard;
    private static byte[] _tempBoard2;
    private static byte[] _workBuffer;
    private static int[] _pointScores;
    private static int[] _rollScores;
    private static int[] _rollCounts;

    static {
        byte[][] limits = {{40, 0}, {40, 0}, {15, 0}};
        int[] steps = {262144, 524288, 7680};
        // -1 matches no case, so frames drawn before run sets state 19 are blank.
        _state = -1;
        _subState = -1;
        _pendingState = -1;
        _lastKeys = 0;
        _keysPressed = 0;
        _keysDown = 0;
        _keysReleased = 0;
        _messageState = -1;
        _selectedItem = -1;
        _markedFrom = -1;
        _markedTo = -1;
        byte[] defaults = {4, 1, 0, 1, 0, 1, 0, 0, 25};
        _boardOffsets = new int[]{24, 40};
        _pointCount = 27;
        _random = new Random(System.currentTimeMillis());
        _movePending = false;
        _move = new byte[2];
        _nextRepaint = System.currentTimeMillis();
        _startLoading = false;
        _countdown = -1;
        _moveCount = 0;
        _evalBoard = new byte[27];
        _evalBoard2 = new byte[27];
        _evalMoves = new byte[9];
        _evalCount = 0;
        _evalBuffer = new byte[4610];
        _netIndex = 0;
        _hidden = null;
        _positionHashes = new long[100];
        _hashLow = 0L;
        _hashHigh = 0L;
        _moveTable = new byte[24][5];
        _diceTable = new byte[21][4];
        _pointTable = new byte[39][3];
        _pointFrom = new byte[39];
        _pointTo = new byte[39];
        _pointDie = new byte[39];
        _pipsWhite = new byte[25];
        _pipsBlack = new byte[25];
        _history = new long[250];
        _listSize = 9;
        _listCapacity = 9;
        _listStep = 1;
        _searching = false;
        _moveLists = new byte[5][9];
        _listKeys = new long[5];
        _listScores = new int[5];
        _tempBoard = new byte[27];
        _tempBoard2 = new byte[27];
        _workBuffer = new byte[8192];
        _pointScores = new int[39];
        _rollScores = new int[21];
        _rollCounts = new int[21];
    }

    GameCanvas() {
        // instance must be set before the thread starts, since repaintIfDue calls through it.
        instance = this;

        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void resume() {
        if (paused) {
            paused = false;

            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }

        // Repaints even when the canvas was not paused.
        repaint();
    }

    /**
     * Releases these sprites and tables for collection while _font, _dice, _logo and _bg0 stay
     * loaded. They must be loaded again before any state draws with them.
     */
    public static void unloadLevel() {
        stopSound();

        _menu = null;
        _font0 = null;
        _bash = null;
        _line = null;
        _font1 = null;
        _chest = null;
        _items = null;
        _galaxea_csirke = null;
        _bonus_chest = null;
        _shaman = null;
        _selected = null;
        _toolset = null;
        _menket = null;
        _levels = null;
    }

    public static void pause() {
        paused = true;
    }

    // Walks back from the list of the current level to the nearest non-empty move list
    private static byte[] currentMoveList() {
        byte[] moves = null;
        byte level = _levelTypeBackup == 2 ? _randomLevel : _level2;
        // Steps back from row level*2 toward row 0 while the row's count byte is 0. If every row
        // is empty, row 0 is returned empty. The level must be 0 to 2, since only 5 rows exist.
        for (int i = level * 2; i >= 0 && (moves = _moveLists[i])[0] == 0; i--) {
        }
        return moves;
    }

    private static void applyPendingMove() {
        if (!_movePending) {
            return;
        }

        _move[0] = (byte) _moveFrom;
        _move[1] = (byte) _moveTo;
        generateMoves((byte) _cubeLevel, (_cubeLevel & 1) != _currentPlayer, _board);
        applyMove(_move);

        byte[] moves = currentMoveList();

        // Mirror the listed points to the other side of the board
        int n = 0;
        // Each entry is a from/to byte pair following the count in moves[0], so a 9-byte row holds
        // at most 4 pairs. From points map 25 to 26, 0 to 24 and x to 24−x, so 5 becomes 19. To
        // points map 0 to 25 and x to 24−x, so 3 becomes 21.
        int j = 1;
        while (n < moves[0]) {
            if (moves[j + 0] == 25) {
                moves[j + 0] = 26;
            } else if (moves[j + 0] == 0) {
                moves[j + 0] = 24;
            } else {
                moves[j + 0] = (byte) (24 - moves[j + 0]);
            }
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
        // Pairs whose mirrored from point is 24 or 26 are swapped into the front slots, so they
        // come first, but the other pairs do not keep their order. front counts bytes, which is
        // why it steps by 2.
        int k = 0;
        int m = 1;
        while (k < moves[0]) {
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

        // Cleared only after the list rewrite, so each pending move is applied and mirrored once.
        _movePending = false;
    }

    public final void run() {
        _exit = false;
        _state = 19;
        _typeSelect = 0;

        // A busy loop that yields each pass. While paused, no moves are applied and no frames are
        // requested, and once _exit is set the MIDlet is destroyed from this thread.
        while (!_exit) {
            Thread.yield();

            if (!paused) {
                applyPendingMove();
                repaintIfDue();
            }
        }

        cMIDlet.instance.destroyApp(true);
    }

    private static void repaintIfDue() {
        // Repaints are spaced at least 50 ms apart, about 20 frames a second. While _startLoading
        // is set, every loop pass draws a frame, so loading steps run back to back.
        if (_nextRepaint > System.currentTimeMillis() && !_startLoading) {
            return;
        }

        instance.repaint();
        // serviceRepaints blocks until paint has run, so applyPendingMove never runs while a frame
        // requested here is being drawn.
        instance.serviceRepaints();
        _nextRepaint = System.currentTimeMillis() + 50L;
    }

    public final void paint(Graphics g)
    {
        _g = g;
        Sprite.graphics = g;
        // A key counts as pressed only in the first frame it is down. With _lastKeys 0b01 and
        // _keysDown 0b11, _keysPressed is 0b10.
        _keysPressed = ~_lastKeys & _keysDown;
        _lastKeys = _keysDown;

        drawState();

        // Released keys are removed only after drawing. A key pressed and released between two
        // frames is therefore still seen as down and pressed for one frame.
        _keysDown &= ~_keysReleased;
        _keysReleased = 0;
    }

    private static void drawState()
    {
        if (_g == null)
            return;

        // Softkey labels are cleared each frame. A state that wants one sets the index, and the
        // label drawn is string 47 plus that index.
        _font0State = -1;
        _font1State = -1;

        // _c counts frames within the current state. Code that sets _c to -1 on a state change
        // gets 0 here on the new state's first frame, which case 8 uses for one-time setup.
        ++_c;

        System.out.println("_state = " + _state);
        switch (_state) {
            case 0: {
                _g.setColor(0);
                _g.fillRect(0, 0, 96, 65);
                _bg0.drawCells(7, 12, 0);

                break;
            }
            case 1: {
                _g.setColor(0xFF4800);
                _g.drawRect(10, 56, 76, 5);

                _g.setColor(0x9C3000);
                _g.drawRect(11, 57, 74, 3);

                _g.setColor(0xFFFFFF);
                // The fill width scales 0 to 100 onto 0 to 72 px inside the frame, so at 55 it is
                // 39 px.
                _g.fillRect(12, 58, _loadProgress * 72 / 100, 2);

                break;
            }
            case 2: {
                drawItemList();

                _font0State = _softkeyLeft;
                _font1State = _softkeyRight;

                break;
            }
            case 3: {
                // One-frame transition that saves the game and moves on to state 6 with _subState
                // 0.
                _c = -1;
                _state = 6;

                saveGame(_levelTypeBackup);
                resetClips();

                _subState = 0;

                break;
            }
            case 4: {
                // One-frame transition into state 5 that scores the finished round once and then
                // saves. _scrollOffset and _stateStartTime restart the result screen.
                _state = 5;
                _scrollOffset = 10;
                _countdown = -1;
                _stateStartTime = System.currentTimeMillis();
                _c = -1;

                scoreRound();
                saveGame(_levelTypeBackup);

                if (_levelTypeBackup != 3) {
                    if (_levelTypeBackup == 2) {
                        // In mode 2 the save is cleared only when _levelType is 4 and _counters[2]
                        // has reached 5. Other modes except 3 clear it when either side's counter
                        // reaches 5, and mode 3 always clears it.
                        if ((_levelType == 4 || _levelType == 1) && _counters[2] >= 5 && _levelType == 4)
                            clearSave(_levelTypeBackup);
                    }
                    else if (_counters[2] >= 5 || _counters[0] >= 5)
                        clearSave(_levelTypeBackup);
                }
                else
                    clearSave(_levelTypeBackup);

                _crawfordHasOccur = false;

                break;
            }
            case 5: {
                _getResult = false;
                drawGame();

                _font1State = 2;

                break;
            }
            case 6: {
                updateGame();

                break;
            }
            case 7: {
                drawBackground(true);
                drawTutorial();

                _font1State = 2;

                break;
            }
            case 8: {
                if (_c == 0 && _player == -1) {
                    _counters[0] = 0;
                    _counters[2] = 0;
                    // Picks 0, 1 or 2, and strings 112+_player*3 through +2 hold that choice's
                    // three text lines.
                    _player = (byte) (Math.abs(_random.nextInt()) % 3);
                }

                updateScroll(-50, 10);

                _g.setColor(0);
                _g.fillRect(0, 0, 96, 65);
                _menu.drawCell(0, 0, 0, 0);

                // Clips the scrolling text to rows 27 to 57. The clip is widened to row 65
                // afterward so the softkey label at the bottom still shows.
                _g.setClip(0, 27, 96, 31);

                _font0.drawString(readString(88 + _levelType), 48, 30 + _scrollOffset, 1);
                _font0.drawString(readString(86), 48, 40 + _scrollOffset, 1);
                _font0.drawString(readString(_bct_2[0]), 48, 48 + _scrollOffset, 1);
                _font0.drawString(readString(111) + readString(112 + _player * 3), 48, 60 + _scrollOffset, 1);
                _font0.drawString(readString(112 + _player * 3 + 1), 48, 68 + _scrollOffset, 1);
                _font0.drawString(readString(112 + _player * 3 + 2), 48, 76 + _scrollOffset, 1);

                if (_player == 0)
                    _items[4].drawCell(0, 42, 87 + _scrollOffset, 0);
                else if (_player == 1) {
                    _items[3].drawCell(0, 42, 87 + _scrollOffset, 0);
                    _font0.drawString("64", 47, 88 + _scrollOffset, 1);
                }
                else if (_player == 2)
                    _font0.drawString(readString(112 + _player * 3 + 3), 48, 84 + _scrollOffset, 1);

                _g.setClip(0, 27, 96, 38);

                if ((_keysPressed & 0x2060) != 0) {
                    _state = 3;
                    _c = -1;
                }

                _font1State = 2;

                break;
            }
            case 10: {
                drawPanel(false);

                _font0State = 1;

                break;
            }
            case 12: {
                drawBackground(true);
                drawLeaderboard();

                _font1State = 2;

                break;
            }
            case 13: {
                drawBackground(true);

                int levelId;
                int messageId;

                // Even progress values take level strings from 36 with message 109, and odd ones
                // from 42 with message 110, so progress 3 gives strings 43 and 110.
                if (_levelProgress % 2 == 0)
                {
                    levelId = 36 + _levelProgress / 2;
                    messageId = 109;
                }
                else
                {
                    levelId = 42 + _levelProgress / 2;
                    messageId = 110;
                }

                _font0.drawString(readString(levelId), 48, 28, 1);
                _font0.drawString(readString(messageId), 48, 37, 1);
                _font0.drawString(readString(122), 48, 46, 1);

                if (_levelProgress % 2 == 0)
                {
                    _dice.paletteIndex = _levelProgress / 2 + 2;
                    _dice.drawCell(0, 46, 55, 0);
                }
                else
                {
                    // The chest palette is set for this screen only and put back to _level after
                    // drawing. Pips are black on palettes below 3 and white otherwise.
                    _bonus_chest.paletteIndex = _levelProgress / 2 + 1;
                    _bonus_chest.setSequence(1);
                    _bonus_chest.setPosition(43, 55);
                    _bonus_chest.draw();

                    drawPips(43, 55, 6, _bonus_chest.paletteIndex < 3 ? 0 : 0xFFFFFF);

                    _bonus_chest.paletteIndex = _level;
                }

                if ((_keysPressed & 0x2060) != 0) {
                    if (!_getResult) {
                        setupMenu(0);
                    }
                    else
                    {
                        _getResult = true;
                        restartMatch();
                    }
                }

                _font1State = 2;

                break;
            }
            case 14: {
                drawStats();

                _font0State = 1;

                break;
            }
            case 15: {
                drawMessageBox(false);

                if ((_keysPressed & 0x2060) != 0) {
                    if (_selectMenu) {
                        // 6 ends the run loop. 7 forfeits to the result screen, where _view 1
                        // makes scoreRound credit side −1.
                        if (_array4_count == 6) {
                            _exit = true;
                            break;
                        }
                        if (_array4_count == 7) {
                            _state = 4;
                            _c = -1;
                            _view = 1;
                            _match = false;
                        }
                        break;
                    }

                    _state = 2;
                    resetClips();
                }

                break;
            }
            case 16: {
                drawPanel(true);

                _font0State = 1;
                _font1State = _moveCount == 0 ? (byte) 2 : (byte) 3;

                break;
            }
            case 17: {
                drawMessageBox(true);

                _font1State = 0;

                if ((_keysPressed & 0x2060) != 0) {
                    // _selectMenu picks 0 and plays sound 0, otherwise the value is 1; the choice
                    // is saved in slot 0.
                    _soundInGame = 1;

                    if (_selectMenu) {
                        _soundInGame = 0;
                        playSound(0);
                    }

                    _menket[_int0] = 29 + _soundInGame;

                    saveGame(0);
                    setupMenu(0);
                }

                break;
            }
            case 18: {
                drawMessageBox(false);

                _font1State = 0;

                if ((_keysPressed & 0x2060) != 0) {
                    if (_selectMenu) {
                        _levelTypeBackup = 0;

                        setupMenu(0);
                        break;
                    }

                    _state = 2;
                    resetClips();
                }
                break;
            }
            case 19: {
                // Loading runs one step per frame. Steps 1 to 40 only redraw the splash, about 2 s
                // at the 50 ms spacing. Step 41 sets _startLoading so steps 42 to 50 run without
                // waiting, and step 50 hands over to state 17.
                switch (_typeSelect)
                {
                    case 0:
                        loadResource("/l1", 8668);

                        _bg0 = new Sprite(0);

                        _nextRepaint = System.currentTimeMillis() + 50L;

                        break;
                    case 41:
                        _loadProgress = 10;

                        _startLoading = true;

                        break;
                    case 42:
                        loadData();

                        break;
                    case 43:
                        initTables();

                        _loadProgress = 48;

                        break;
                    case 44:
                        _menu = new Sprite(969);
                        _font0 = new Sprite(2212);

                        _loadProgress = 55;

                        break;
                    case 45:
                        _bash = new Sprite(3450);
                        _line = new Sprite(8257);
                        _font = new Sprite(7019);
                        _font1 = new Sprite(7075);

                        _loadProgress = 65;

                        break;
                    case 46:
                        _dice = new Sprite(5773);
                        _chest = new Sprite(5898);
                        _galaxea_csirke = new Sprite(6020);
                        _bonus_chest = new Sprite(6515);
                        _shaman = new Sprite(6515);

                        System.gc();

                        _loadProgress = 75;

                        break;
                    case 47:
                        _selected = new Sprite[3];
                        _selected[0] = new Sprite(7131);
                        _selected[1] = new Sprite(7297);
                        _selected[2] = new Sprite(7493);

                        _items = new Sprite[5];
                        _items[0] = new Sprite(7711);
                        _items[3] = new Sprite(7738);
                        _items[4] = new Sprite(7798);

                        _loadProgress = 85;

                        break;
                    case 48:
                        _logo = new Sprite(7889);

                        // The previous load buffer is dropped and collected before "/l3" is
                        // loaded; every sprite is created before this point.
                        _tempPointFlags = null;

                        System.gc();

                        loadResource("/l3", 2331);

                        // The resource is 2331 bytes: a 2-byte value read into _next_level, then
                        // 2329 bytes copied into _levels.
                        _next_level = readShort(0);

                        _levels = new byte[2329];
                        System.arraycopy(_tempPointFlags, 2, _levels, 0, 2329);

                        _loadProgress = 95;

                        break;
                    case 49:
                        // The level data now lives in _levels, so the load buffer is released
                        // here.
                        _tempPointFlags = null;

                        System.gc();

                        _ax = new int[20];
                        _ay = new int[20];
                        _menket = new int[10];
                        _toolset = new int[10];
                        _counters3 = new int[40];
                        _prevBoard = new byte[28];
                        _board = new byte[28];
                        _markers = new byte[28];
                        _array4 = new byte[3];
                        _array9 = new int[3];
                        _counters = new int[3];
                        _temp4 = new byte[3];
                        _bct_2 = new int[3];

                        for (int i = 0; i < 3; i++)
                            _array4[i] = 0;

                        _level2 = 1;
                        _temp4[2] = 0;
                        _temp4[0] = 1;
                        _level = 0;
                        _bonus_chest.paletteIndex = _level;
                        _shaman.paletteIndex = _level;
                        _soundInGame = 0;
                        _cubeLevel = 0;
                        _view = 0;
                        _darkness = new int[4];
                        _levelProgress = -1;
                        _acceptNewItems = false;
                        _bestScore = 0;
                        _bestTotal = 0;
                        _moves = new byte[250];

                        loadGame(0);

                        _loadProgress = 100;

                        break;
                    case 50:
                        _startLoading = false;
                        _c = -1;
                        _keysPressed = 0;

                        _currentMessage = readString(125);
                        _selectMenu = true;

                        _state = 17;

                        break;
                    default:
                        break;
                }

                if (_typeSelect > 40) {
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
                    _bg0.drawCells(7, 12, 0);
                }

                ++_typeSelect;

                break;
            }
            default:
                break;
        }

        if (_font0State != -1)
            _font0.drawString(readString(47 + _font0State), 95, 65, 40);
        if (_font1State != -1)
            _font0.drawString(readString(47 + _font1State), 1, 65, 36);
    }

    private static boolean hasMatch(int player2)
    {
        // Index 25−player2 is 24 for side 1 and 26 for side −1. Any checker there makes this true,
        // as does a checker of the other sign on points 18 to 22 (side 1) or 0 to 4 (side −1).
        if (_board[25 - player2] != 0)
            return true;

        for (int i = 0; i < 5; i++)
        {
            if ((_board[i + (player2 == -1 ? 0 : 18)] != 0) && (_board[i + (player2 == -1 ? 0 : 18)] * player2 < 0))
                return true;
        }

        return false;
    }

    private static void scoreRound()
    {
        score = 0;

        if (_view != 0)
            player2 = -_view;

        // player2 must be ±1, since it selects _counters[0] or [2] and board index 25 or 27; with
        // _view 0 the previous player2 is kept. Points are 3, 2 or 1 shifted by the cube level, so
        // at cube level 2 that is 12, 8 or 4.
        if ((_board[26 - player2] == 0) && (!_match)) {
            if (hasMatch(player2))
                _counters[1 + player2] += 3 << _cubeLevel;
            else
                _counters[1 + player2] += 2 << _cubeLevel;
        }
        else
            _counters[1 + player2] += 1 << _cubeLevel;

        if (_levelTypeBackup != 3)
        {
            if (player2 == 1) {
                playSound(3);

                // With _array9[0] 2, _array9[2] 1 and 3 checkers at board[25], this gives
                // 200−100+1200 = 1300 before the bonus.
                score += _array9[0] * 100;
                score += _array9[2] * -100;
                score += (15 - Math.abs(_board[26 - player2])) * 100;

                if ((_board[26 - player2] == 0) && (!_match))
                {
                    if (hasMatch(player2))
                        score += 20000;
                    else
                        score += 5000;

                    _crawfordHasOccur = true;
                }
                else
                    score += 1000;
            }
            else {
                playSound(4);

                score -= 500;
            }

            // The cube doubles the round score once per level, losses included, so −500 becomes
            // −1000 at level 1. The bonus for wins beyond 5 below is added unshifted.
            score <<= _cubeLevel;

            if ((player2 == 1) && (_counters[2] >= 5))
                _totalScore += (_counters[2] - 5) * 1000;

            _totalScore += score;

            saveGame(_levelTypeBackup);

            if (_levelTypeBackup == 2)
            {
                if (((_levelType == 4) || (_levelType == 1)) && (_counters[2] >= 5))
                {
                    // Mode 4 always advances _levelProgress. Mode 1 advances only from an odd
                    // value and otherwise sets _getResult. Progress is capped at 10.
                    if ((_levelType != 4) && ((_levelType != 1) || (_levelProgress % 2 == 0)))
                        _getResult = true;
                    else
                    {
                        _levelProgress++;

                        if (_levelProgress > 10)
                            _levelProgress = 10;

                        _getResult = false;
                    }

                    if (_levelType == 4)
                    {
                        // Totals of 200000 and up count in _array4[1], 120000 and up in [0], and
                        // other non-negative totals in [2]; negative totals count nowhere.
                        if (_totalScore >= 200000)
                            _array4[1]++;
                        else if (_totalScore >= 120000)
                            _array4[0]++;
                        else if (_totalScore >= 0)
                            _array4[2]++;

                        clearSave(_levelTypeBackup);
                    }
                }

                // _bestTotal changes only in mode 2, while _bestScore below changes in every
                // scored mode.
                if (_totalScore > _bestTotal)
                    _bestTotal = _totalScore;
            }
            else if ((_counters[2] >= 5) || (_counters[0] >= 5))
                clearSave(_levelTypeBackup);

            if (score > _bestScore)
                _bestScore = score;

            saveGame(0);
            return;
        }

        // Mode 3 scores nothing; the round only plays sound 3 and clears its save.
        playSound(3);
        clearSave(_levelTypeBackup);
    }
}
