/*
 * Runs a full-screen backgammon game on a 240×320 canvas. One thread boots the game, loading
 * sprites and texts from packed resource files, and then repaints at most every 40 ms. Each
 * repaint runs a whole frame of game logic inside paint: drawState switches on gameState, and
 * during play playTurn drives an inner subState machine. Almost all data is static and shared:
 * boardState holds 28 signed checker counts, pointFlags and redrawFlags say what to repaint, and
 * drawRegions limits background repaints to rectangles that changed. Computer and hint moves come
 * from PatternEvaluator: a frame sets aiMovePending, the run loop calls flushMoves between repaints, and
 * playTurn then animates the result. Settings and up to three games in progress are kept in one
 * 250-byte record-store record split into four slots.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas, so the off-screen buffer is copied over the whole display and the
 * soft-key labels are drawn by drawState itself rather than by the platform.
 */
public final class ResourceData extends FullCanvas
        implements Runnable
{
    /**
     * Set by the constructor; static code such as throttleRepaint reaches the canvas through it.
     */
    private static ResourceData instance = null;
    /**
     * Raised together with each MidiPlayer play or stop request; paint then sleeps 75 ms once and
     * clears it.
     */
    public static boolean sleepPending = false;
    /**
     * Origins of the three pointSprites pieces used by the board slide-in (gameState 3) and
     * slide-out (gameState 4), indexed by piece; drawBackdrop also uses entries 0 and 3.
     */
    static final int[][] slotPositions = {{120, 22}, {110, -10}, {39, -5}, {0, 22}};
    /**
     * One RGB value per splash band; drawSplashLines takes the colour of band i from entry i, so
     * at most eight bands can be drawn.
     */
    public static int[] splashColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Filled by initSplash as 8 bands × 20 rows × 2 insets (left, then right), which is exactly
     * 320 values.
     */
    public static int[] splashLines = new int[320];
    /**
     * Index into cheatKeys of the key checkCheats expects next; any other key press resets it to
     * 0.
     */
    static int cheatStep = 0;
    /**
     * Masks in mapKey's bit layout for the three steps of a sequence: '*', then '#', then any of
     * the digits 0–4 and 6–9 or '#'.
     */
    static final int[] cheatKeys = {262144, 524288, 777984};
    /**
     * Six positions in boardState's 28-entry layout; checkCheats loads one after a sequence ending
     * in 1, 2, 3, 7, 8 or 9.
     */
    public static byte[][] testBoards = {{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, -14, 0,
            1}, {-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, -14, 0, 0},
            {-1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, -14, 0, 0},
            {0, 0, 0, 0, 0, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, -1, 0, 14},
            {0, 0, 0, 0, 0, -15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 14},
            {0, 0, 0, 0, 0, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 0, 0, 0, 14}};
    /**
     * Ends the run loop; set only when the exit question in gameState 15 is confirmed.
     */
    public static boolean exitRequested;
    /**
     * Set by pause and hideNotify. While it is set, the run loop neither flushes moves nor
     * repaints, and each boot step waits.
     */
    public static boolean paused;
    public static Image splashImage;
    /**
     * Percentage shown by the gameState 1 bar; the filled width is loadProgress*120/100, so 55
     * fills 66 pixels.
     */
    public static int loadProgress;
    /**
     * Graphics of backImage, the off-screen buffer every screen draws into; SpriteSheet draws
     * through the same object.
     */
    public static Graphics backGraphics;
    public static Image backImage;
    /**
     * Screen selector read by drawState; -1 until bootSequence starts the splash.
     */
    public static int gameState = -1;
    /**
     * Step inside playTurn, and inside updateMenuText in the tutorial. showMessage saves the step
     * it interrupts in lastSubState so it can be resumed.
     */
    public static int subState = -1;
    public static int lastSubState = -1;
    /**
     * Incremented at the top of every drawState. Code that sets it to -1 therefore sees 0 on the
     * next frame, and many screens draw their static parts only when it is 0.
     */
    public static int frameCounter;
    /**
     * One millisecond time stamp shared by every timed wait. Most states compare it as a deadline,
     * so the wait is over once it is below the current time. The dice physics and easing instead
     * treat it as a start time and measure the current time minus it.
     */
    public static long timerDeadline;
    /**
     * Next time the two-part status text switches halves. scrollPhase is 0 while the first half
     * shows and otherwise holds the start index of the second half; textScrollOffset is the end of
     * the first half.
     */
    public static long textScrollTime;
    public static int scrollPhase = 0;
    public static int textScrollOffset;
    /**
     * Key bits in mapKey's layout: keyState is what is held now, prevKeys what was held on the
     * previous frame, pressedKeys what went down since then, and releasedKeys holds releases whose
     * clearing waits until the frame has seen the press.
     */
    public static int prevKeys = 0;
    public static int pressedKeys = 0;
    public static int keyState = 0;
    public static int releasedKeys = 0;
    /**
     * Raw text table copied out of the first resource pack; text() decodes entries below
     * textCount.
     */
    public static byte[] gameText;
    public static int textCount;
    public static SpriteSheet boardTop;
    public static SpriteSheet textLayer;
    public static SpriteSheet[] pointSprites;
    public static SpriteSheet barSprite;
    public static SpriteSheet boardLayer;
    public static SpriteSheet frameLayer;
    public static SpriteSheet pipLayer;
    public static SpriteSheet scoreBar;
    public static SpriteSheet borderPart;
    public static SpriteSheet dividerSprite;
    public static SpriteSheet checkerSprite;
    public static SpriteSheet borneOffSprite;
    public static SpriteSheet highlightSprite;
    public static SpriteSheet cursorSprite;
    public static SpriteSheet welcomeSprite;
    public static SpriteSheet lossSprite;
    public static SpriteSheet[] iconSprites;
    public static SpriteSheet winSprite;
    public static SpriteSheet pipMarker;
    /**
     * dieAnimA and dieAnimB animate the two dice. They share one sheet, so setting
     * dieAnimA.sheet.imageIndex changes the look of both.
     */
    public static SpriteAnimator menuButton;
    public static SpriteAnimator rollButton;
    public static SpriteAnimator dieAnimA;
    public static SpriteAnimator dieAnimB;
    public static SpriteAnimator[] buttonArray;
    /**
     * Up to ten dirty rectangles stored as x, y, width, height quadruples; drawRegionCount says
     * how many are valid.
     */
    public static int[] drawRegions;
    public static int drawRegionCount;
    /**
     * Panels drawInfo must repaint: 1 is the top status bar, 2 the bottom bar, 4 the top-left name
     * panel, 8 the top-right tray, 0x10 the bottom-left name panel and 0x20 the bottom-right tray.
     * 63 means every panel and also makes drawMenu redraw all rows.
     */
    public static int redrawFlags;
    /**
     * Range of menu rows drawMenu draws this frame; both are reset to 0 after drawing, so rows are
     * only redrawn after a full redraw or a value change.
     */
    public static int menuDrawStart;
    public static int menuDrawEnd;
    /**
     * Text ids of the menu rows. In setMenu(2), menuArgs holds the text id of each row's current
     * value at the same index.
     */
    public static int[] menuItems;
    public static int menuCount;
    /**
     * Which setMenu list is showing. Values 6 and 7 are only set so that menuBack can return from
     * the statistics and credits screens.
     */
    public static int menuKind = -1;
    public static int menuCursor;
    public static int[] menuArgs;
    public static int menuArgCount;
    /**
     * True when the game-mode list was opened from the continue entry, so selectGameMode loads the
     * chosen save slot instead of starting fresh.
     */
    public static boolean menuPending;
    public static boolean newGame;
    public static boolean canContinue;
    /**
     * Text drawMessage wraps and shows in the current message box.
     */
    public static String pendingText;
    /**
     * Cursor of a two-choice message: true while the first choice is highlighted. On confirm, the
     * handlers read it as the answer.
     */
    public static boolean firstAnswerSelected;
    /**
     * Chooses the choice texts in drawChoices: 3 and 4 pick their own pairs, 2 shows a single
     * acknowledgement, and any other value uses the default pair.
     */
    public static int messageKind;
    /**
     * Which question the open message asks; the confirm handlers in drawState and playTurn switch
     * on it.
     */
    public static int messageChoice;
    /**
     * Whether the computer accepted the player's double, kept until the follow-up message (choice
     * 3) is answered.
     */
    public static boolean lastRollOk;
    /**
     * Text id of an optional heading drawn above the message text, or -1 for none.
     */
    public static int selectedOption = -1;
    /**
     * Message state copied when the pause menu opens (setMenu(3)) and restored by its resume
     * entry.
     */
    public static String savedText;
    public static int savedKind;
    public static int savedSel = -1;
    public static int savedChoice;
    /**
     * Bytes of the resource pack being unpacked; it is released after each pack is used and after
     * boot.
     */
    public static byte[] resourceBytes;
    public static RecordStore recordStore;
    /**
     * One bit per save slot (1 << slot) that holds data, mirrored in byte 0 of the stored record.
     */
    public static int savedBits;
    /**
     * Per board entry: 1 means redraw its checkers, 2 also repaint the background behind them, 4
     * marks a legal target, 8 the hovered point, and 0x10 the selected point or the previewed
     * destination.
     */
    public static byte[] pointFlags;
    /**
     * Signed checker counts, positive for side +1 and negative for side -1. Entries 0–23 are
     * points; 24 and 26 hold the bar checkers of side -1 and side +1, and 25 and 27 hold their
     * borne-off checkers.
     */
    public static byte[] boardState;
    /**
     * For the current selection, which dice a target uses. With a double, the low three bits count
     * the dice; otherwise 8 means die A, 0x10 die B and 0x18 both.
     */
    public static byte[] pointMarkers;
    /**
     * Opening position in boardState's layout, with 15 checkers per side.
     */
    public static byte[] startBoard = {2, 0, 0, 0, 0, -5, 0, -3, 0, 0, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2, 0, 0, 0, 0};
    /**
     * Move record in the same form PatternEvaluator returns (a count, then from/to pairs); currentRecord
     * hands it out in the tutorial instead of a search result.
     */
    public static byte[] tutorialMoves = {2, 12, 10, 10, 9, 0, 0, 0, 0};
    /**
     * Position for tutorial stage 1, where side -1 moves first.
     */
    public static byte[] tutorialBoard1 = {1, 0, 0, 0, 0, -5, 0, -3, 0, 1, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2, 0, 0, 0, 0};
    /**
     * Position for tutorial stage 2; entry 27 already holds 12 borne-off checkers of side +1.
     */
    public static byte[] tutorialBoard2 = {-3, 0, 0, 0, -2, -3, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 5, 0, 12};
    /**
     * Second origin coordinate of the roll button while it bobs; it moves by hoverDir, 5 pixels a
     * frame, between 129 and 167.
     */
    public static int hoverX;
    public static int hoverDir;
    /**
     * Top-left corners of the two dice, updated by the physics, by easing, and by startRollPhase.
     */
    public static int[] diceX = new int[2];
    public static int[] diceY = new int[2];
    /**
     * Rolled values 1–6, or -1 when the current side has not rolled yet; saved games use the -1
     * pair to decide whether to resume before or after the roll.
     */
    public static int dieA;
    public static int dieB;
    /**
     * Dice still to play from a double: 4 right after the roll and 0 for a non-double.
     */
    public static int doublesLeft;
    /**
     * Whether die A and die B are still unused in a non-double turn; with a double both stay true
     * until doublesLeft reaches 0.
     */
    public static boolean dieAFree;
    public static boolean dieBFree;
    /**
     * Asks drawMovingDie to redraw both dice this frame; it is cleared after each draw.
     */
    public static boolean needsRedraw;
    /**
     * One-time unlocks won on the score sheet. canDouble lets the player set both dice by hand
     * with '#', and canLeftBonus lets them roll again with '*'. Each is cleared once used.
     */
    public static boolean canDouble;
    public static boolean canLeftBonus;
    /**
     * Set in resolveTurn by the kind of win side +1 scored and consulted when the bonus screen
     * decides whether to appear.
     */
    public static boolean leftWon;
    public static boolean rightWon;
    /**
     * True while a re-roll granted by canLeftBonus is under way. rollDice then skips saving, and
     * the next settled roll clears canLeftBonus and saves.
     */
    public static boolean pendingMenu;
    /**
     * Whether the re-roll and set-dice offers were already made in this waiting turn, so subState
     * 16 asks each only once.
     */
    public static boolean leftOffered;
    public static boolean rightOffered;
    /**
     * Which die is being set in subState 15: 0 edits the die further left, 1 the other.
     */
    public static int playerSide;
    /**
     * Point under the cursor. prevPoint and nextPoint remember the hover points of the side that
     * just moved and of the side to move next.
     */
    public static int hoverPoint;
    public static int prevPoint;
    public static int nextPoint;
    public static int savedPoint;
    /**
     * Point whose checkers are picked up, or -1. moveStep is how many checkers move together from
     * it.
     */
    public static int selectedPoint;
    public static int moveStep;
    /**
     * Blots hit by the move being made; hitStack keeps their points so unmovePiece can put them
     * back.
     */
    public static int hitCount;
    public static int[] hitStack;
    /**
     * Side to move, +1 or -1.
     */
    public static int currentPlayer;
    /**
     * Stake exponent: the stake is 1 << stakeShift, and doubling stops at 6, a stake of 64.
     */
    public static int stakeShift;
    /**
     * Set when the computer offers a double, so a game reloaded in that state offers it again;
     * endTurn clears it.
     */
    public static boolean doublingSkipped;
    /**
     * Side +1 holds the stake when stakeShift is nonzero and its parity equals ownerParity. Each
     * accepted double increments stakeShift and so passes ownership to the other side.
     */
    public static int ownerParity;
    /**
     * When true, subState 16 skips the re-roll and set-dice offers and ends the turn when its
     * timer runs out.
     */
    public static boolean waitForOpponent;
    /**
     * True when the game ended by a declined double or a forfeit, so resolveTurn scores it as a
     * single game.
     */
    public static boolean forfeited;
    /**
     * Nonzero once a double has been declined or the game given up; resolveTurn then makes the
     * side opposite to it the winner.
     */
    public static int pendingDoubleSide;
    /**
     * Blots hit, indexed by 1 - hitter, so hitTotals[0] counts hits made by side +1 and hitTotals[2]
     * hits made by side -1.
     */
    public static int[] hitTotals;
    /**
     * Points won in the match per side, at index 1 + side; reaching 5 ends the match.
     */
    public static int[] matchPoints;
    /**
     * Checker colour per side at index 1 + side, used as the image index of the checker sprites.
     */
    public static byte[] checkerColors;
    /**
     * Name text id per side at index 1 + side; for computer opponents textIds[0] cycles through
     * 99–114.
     */
    public static int[] textIds;
    /**
     * 0 means no game, 1 and 2 are games against the computer, 3 has both sides played by keys,
     * and 4 is the tutorial. Values 1–3 double as the save slot.
     */
    public static byte gameMode;
    /**
     * Setting 0–2 from menu item 19; it also picks where currentRecord starts looking in
     * PatternEvaluator.topBest.
     */
    public static byte skillLevel;
    /**
     * Image index of the dice sheet; the set-dice screen flashes a die by adding 3 modulo 6 and
     * then undoing it.
     */
    public static byte diceColor;
    /**
     * 0 lets the title screen start music track 4; switching it to 1 in the options menu requests
     * a stop.
     */
    public static byte soundOff;
    /**
     * Score of the last game, score of the whole match, and the match score at the start of the
     * current opponent, which a retry restores.
     */
    public static int turnScore;
    public static int matchScore;
    public static int lastScore;
    /**
     * Number of the current opponent in mode 2, from 0 up to 4; mode 1 uses 5, which selects its
     * own title text.
     */
    public static byte aiLevel;
    /**
     * Level currentRecord uses in mode 2, derived from skillLevel each time a new opponent starts.
     */
    public static byte opponentLevel;
    /**
     * Match-end ranks reached at the final opponent: [2] for at least 200000 points, [1] for at
     * least 120000, [0] for any score of 0 or more.
     */
    public static byte[] wins;
    public static int bestTurn;
    public static int bestMatch;
    /**
     * Unlock progress from -1 up to 10; it sets how many checker colours and dice looks the menu
     * offers.
     */
    public static byte gamesPlayed;
    /**
     * Opponent 0–5 shown on the intro screen, chosen at random when -1.
     */
    public static byte selectedOpponent;
    public static boolean doubleOffered;
    /**
     * Status text shown in the top bar; 26 shows no text but the stake marker and bonus icons.
     * lastTextId detects changes so scrolling restarts.
     */
    public static int textId;
    public static int lastTextId;
    /**
     * Tutorial stage 0–2; it advances in updateMenuText, and 3 ends the tutorial.
     */
    public static int tutorialStage;
    public static boolean firstDraw;
    /**
     * Whether each tutorial hint 0–6 was already shown.
     */
    public static boolean[] optionTaken;
    /**
     * 1 once the tutorial was completed; menu entry 13 otherwise runs the tutorial before the
     * first match.
     */
    public static byte firstGame;
    /**
     * Mode to start after the tutorial ends; 0 returns to the main menu instead.
     */
    public static byte pendingMode;
    /**
     * Tutorial intro message queue for subState 20: 172, then 173, then 27 for the closing hint
     * boxes.
     */
    public static int pendingTextId;
    /**
     * Seeded from the clock so each run rolls differently.
     */
    private static long randomSeed = System.currentTimeMillis() & 0xffffffffL;
    /**
     * Credits page shown, 0–8.
     */
    public static int creditsPage;
    /**
     * moveLen is the end of the undo records in moveBytes, and moveMark the end of records that
     * can still be redone.
     */
    public static byte moveMark = 0;
    public static byte moveLen = 0;
    /**
     * Thirteen bytes per undo record; four moves per turn fill 52 of the 60 bytes.
     */
    public static byte[] moveBytes;
    /**
     * Soft-key labels for this frame as text ids offset from 50, or -1 for none; the menu variants
     * are kept across frames by setMenu.
     */
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static int menuRightSoftKey;
    public static int menuLeftSoftKey;
    /**
     * Set by a frame that needs PatternEvaluator moves; flushMoves, called from the run loop between
     * repaints, runs the search and clears it.
     */
    public static boolean aiMovePending = false;
    /**
     * True while the human asked for a hint, so the search plays side +1 and its result can be
     * taken back.
     */
    private static boolean hintRequested = false;
    /**
     * Moves being animated: a count byte followed by from/to pairs in boardState indices.
     */
    public static byte[] moveRecord;
    /**
     * Path of the moving checker, one screen position per frame; moveAnimIndex walks it and
     * moveIndex is the move within moveRecord.
     */
    public static int[] animPointsX;
    public static int[] animPointsY;
    public static int moveAnimCount;
    public static int moveAnimIndex;
    public static int moveIndex;
    public static boolean animPending;
    private static byte[] diceBuffer = new byte[2];
    /**
     * Earliest time the next throttled repaint may run.
     */
    private static long frameDeadline = System.currentTimeMillis();
    /**
     * Makes throttleRepaint draw at once regardless of the 40 ms pace; it is on only while
     * loading.
     */
    private static boolean forceRedraw = false;
    /**
     * Boot step still to run; -1 when loading is finished.
     */
    static int loadStep = 0;
    /**
     * Frames since the set-dice screen or the die redraw began; drawMovingDie uses it to time the
     * flashing.
     */
    public int animTicks;
    /**
     * Scratch rectangle returned by intersect; the next call overwrites it.
     */
    int[] rectBuffer = new int[4];
    /**
     * Scratch rectangles in left, top, right, bottom form for markDirty and the moving checker.
     */
    static int[] boundsRect = new int[4];
    static int[] checkerRect = new int[4];
    /**
     * Dice velocities in sixteenths of a pixel per frame; stepSize turns them into pixels.
     */
    int[] velocityX = {-1, -1};
    int[] velocityY = {0, 0};
    /**
     * Obstacles for the dice as left, top, right, bottom with both edges inclusive. Entry 0 is the
     * other die, 1–4 are walls, and later entries are checker stacks added by rebuildBounds.
     */
    int[][] bounds = new int[17][4];
    int boundsCount = 0;
    /**
     * Size of a die in pixels, used by the physics and the centring positions.
     */
    int dieW = 15;
    int dieH = 15;
    /**
     * Which die moves to the left centring spot, and how many easing steps remain in subState 10.
     */
    int leftDie = 0;
    int slideSteps = 0;
    /**
     * In-memory copy of the single 250-byte save record.
     */
    byte[] saveData;
    /**
     * Word-wrapped lines of the current message; drawMessage can fill at most ten.
     */
    static String[] wrappedLines = new String[10];

    // Linear congruential generator, result in [0, bound)
    public static final long nextRandom(long bound)
    {
        // Both the multiply and the add are masked to 32 bits, and the result drops the low 16
        // bits before taking the modulo. A bound of 0 would divide by zero; every caller passes a
        // positive bound such as 6, 16, 50 or 100.
        randomSeed = (1664525L * randomSeed & 0xffffffffL) + 1013904223L & 0xffffffffL;
        return (randomSeed >>> 16) % (bound & 0xffffffffL);
    }

    /**
     * Registers this canvas as the shared instance, shows it and starts the game thread. All
     * loading and the frame loop then happen in run.
     */
    ResourceData()
    {
        instance = this;
        try
        {
            // Probe for the media API; the result is not used
            Class.forName("javax.microedition.media.Player");
        }
        catch(Exception ignored)
        {
        }
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Makes the canvas current again only if it was paused; a repaint is requested in either case.
     */
    public final void refresh()
    {
        if(paused)
        {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Drops every sprite, animator and board array so the memory can be reclaimed. It dereferences
     * the sprite arrays, so it must run once, after boot, and no screen may draw afterwards.
     */
    public final void releaseResources()
    {
        boardTop = null;
        textLayer = null;
        for(int i = 0; i < pointSprites.length; i++)
        {
            pointSprites[i] = null;
        }
        pointSprites = null;
        boardLayer = null;
        frameLayer = null;
        pipLayer = null;
        scoreBar = null;
        borderPart = null;
        dividerSprite = null;
        barSprite = null;
        checkerSprite = null;
        borneOffSprite = null;
        highlightSprite = null;
        cursorSprite = null;
        for(int i = 0; i < iconSprites.length; i++)
        {
            iconSprites[i] = null;
        }
        iconSprites = null;
        winSprite = null;
        pipMarker = null;
        welcomeSprite = null;
        lossSprite = null;
        menuButton = null;
        rollButton = null;
        dieAnimA = null;
        dieAnimB = null;
        for(int i = 0; i < buttonArray.length; i++)
        {
            buttonArray[i] = null;
        }
        buttonArray = null;
        menuItems = null;
        menuArgs = null;
        gameText = null;
        boardState = null;
        pointFlags = null;
        pointMarkers = null;
        startBoard = null;
        tutorialMoves = null;
        tutorialBoard1 = null;
        tutorialBoard2 = null;
        moveBytes = null;
        animPointsX = null;
        animPointsY = null;
    }

    public final void pause()
    {
        paused = true;
    }

    final byte[] currentRecord()
    {
        byte[] moves = null;
        // The tutorial always gets the fixed tutorialMoves record.
        if(gameMode == 4)
        {
            moves = tutorialMoves;
        } else
        {
            byte level;
            // Search level times three gives the first list to try. Mode 2 uses opponentLevel, the
            // level fixed for the current opponent, and the other modes use the skillLevel option.
            int start = (level = gameMode == 2 ? opponentLevel : skillLevel) * 3;
            // Steps down to lower indices while a list's count byte is 0, and a hint always takes
            // list 0. For example, level 1 starts at 3; if lists 3 and 2 are empty, list 1 is
            // returned. If every list is empty, list 0 comes back with a count of 0.
            for(int i = hintRequested ? 0 : start; i >= 0 && (moves = PatternEvaluator.topBest[i])[0] == 0; i--)
            {
            }
        }
        return moves;
    }

    // Runs the move search and converts its result to board point indices
    private void flushMoves()
    {
        // Runs at most once per request. The search and the index conversion happen here on the
        // game thread, and playTurn's subState 6 waits until the flag drops.
        if(!aiMovePending)
        {
            return;
        }
        // Dice go to PatternEvaluator through a shared two-byte buffer. The position is set before the
        // dice, and currentRecord is read only after both calls.
        diceBuffer[0] = (byte)dieA;
        diceBuffer[1] = (byte)dieB;
        PatternEvaluator.loadBoard((byte)stakeShift, (stakeShift & 1) != ownerParity, boardState, hintRequested);
        PatternEvaluator.search(diceBuffer);
        byte[] moves = currentRecord();
        // Hint moves are for side +1. From 25 becomes 24 and 0 becomes 26; other points drop by
        // one, so PatternEvaluator point 13 becomes index 12. A destination of 0 becomes 27 and the rest
        // drop by one.
        if(hintRequested)
        {
            int move = 0;
            int pos = 1;
            while(move < moves[0])
            {
                if(moves[pos + 0] == 25)
                {
                    moves[pos + 0] = 24;
                } else
                if(moves[pos + 0] == 0)
                {
                    moves[pos + 0] = 26;
                } else
                {
                    moves[pos + 0] = (byte)(moves[pos + 0] - 1);
                }
                if(moves[pos + 1] != 0)
                {
                    moves[pos + 1] = (byte)(moves[pos + 1] - 1);
                } else
                {
                    moves[pos + 1] = 27;
                }
                move++;
                pos += 2;
            }
        } else
        {
            int move = 0;
            int pos = 1;
            while(move < moves[0])
            {
                if(moves[pos + 0] == 25)
                {
                    moves[pos + 0] = 26;
                } else
                if(moves[pos + 0] == 0)
                {
                    moves[pos + 0] = 24;
                } else
                {
                    moves[pos + 0] = (byte)(24 - moves[pos + 0]);
                }
                if(moves[pos + 1] != 0)
                {
                    moves[pos + 1] = (byte)(24 - moves[pos + 1]);
                } else
                {
                    moves[pos + 1] = 25;
                }
                move++;
                pos += 2;
            }
        }
        // Moves that start on the bar are put first
        int front = 0;
        int move = 0;
        int pos = 1;
        // front tracks how many slots at the start already hold bar moves. Each move starting on
        // index 24 or 26 is swapped into the next free front slot, so bar moves keep their order
        // and are played before any other move.
        while(move < moves[0])
        {
            if(moves[pos + 0] == 24 || moves[pos + 0] == 26)
            {
                byte[] swap;
                (swap = new byte[2])[0] = moves[front + 1];
                swap[1] = moves[front + 2];
                moves[front + 1] = moves[pos + 0];
                moves[front + 2] = moves[pos + 1];
                moves[pos + 0] = swap[0];
                moves[pos + 1] = swap[1];
                front += 2;
            }
            move++;
            pos += 2;
        }
        // Cleared only after the conversion, so subState 6 never reads a half-converted record.
        aiMovePending = false;
    }

    public final void run()
    {
        exitRequested = false;
        // The whole game draws into this fixed 240×320 buffer; paint only copies it to the screen.
        backImage = Image.createImage(240, 320);
        backGraphics = backImage.getGraphics();
        SpriteSheet.graphics = backGraphics;
        // Blocks until loading is done, repainting the splash and the loading bar as it goes.
        bootSequence();
        while(!exitRequested)
        {
            // Loops without sleeping; throttleRepaint returns at once until 40 ms have passed
            // since the last frame.
            Thread.yield();
            if(!paused)
            {
                // The move search runs here, between frames, rather than inside paint.
                flushMoves();
                throttleRepaint();
                System.out.println(new StringBuffer().append("Game State: ").append(gameState).toString());
            }
        }
        // Sets MidiPlayer.running to -1, the value hideNotify treats as stopped, before the MIDlet
        // is destroyed.
        MidiPlayer.running = -1;
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Repaints only when frameDeadline has passed or forceRedraw is set. The next deadline is
     * counted from the end of the frame, so a slow frame delays the following one.
     */
    public static final void throttleRepaint()
    {
        if(frameDeadline > System.currentTimeMillis() && !forceRedraw)
        {
            return;
        }
        instance.repaint();
        // serviceRepaints waits until paint has run, so a frame's logic and drawing are finished
        // before the caller continues.
        instance.serviceRepaints();
        frameDeadline = System.currentTimeMillis() + 40L;
    }

    /**
     * All per-frame game logic runs here. Input is sampled, drawState updates and draws the
     * current screen into backImage, and the buffer is copied out last.
     */
    public final void paint(Graphics graphics)
    {
        // Repaints can arrive before run has created the buffer; those are skipped.
        if(backImage == null)
        {
            return;
        }
        // Only keys not held on the previous frame count as pressed. If 0x2000 was held last frame
        // and still is, pressedKeys has 0 for it.
        pressedKeys = ~prevKeys & keyState;
        prevKeys = keyState;
        checkCheats();
        drawState();
        // Releases that came before the press was seen are applied only now, so even a very short
        // tap is seen for one frame.
        keyState &= ~releasedKeys;
        releasedKeys = 0;
        if(MidiPlayer.playRequested || MidiPlayer.stopRequested)
        {
            try
            {
                // Gives the sound request 75 ms before the frame is shown; sleepPending is raised
                // only together with such a request.
                if(sleepPending)
                {
                    Thread.sleep(75L);
                    sleepPending = false;
                }
            }
            catch(Exception ignored)
            {
            }
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer covers the canvas from its
        // corner.
        graphics.drawImage(backImage, 0, 0, 20);
    }

    public final void bootSequence()
    {
        try
        {
            // A missing splash image is ignored.
            splashImage = Image.createImage("/ig");
        }
        catch(Exception ignored)
        {
        }
        // The splash plays first: each throttled repaint advances frameCounter in drawState, so
        // this loop lasts 33 frames, about 1.3 s at the 40 ms pace.
        gameState = 0;
        frameCounter = -1;
        frameDeadline = System.currentTimeMillis() + 40L;
        while(frameCounter < 32)
        {
            throttleRepaint();
        }
        // Each step checks paused and, if set, leaves loadStep unchanged. The loop then spins
        // until the canvas is visible again, so loading pauses while hidden.
        while(loadStep != -1)
        {
            switch(loadStep)
            {
            case 0:
                if(!paused)
                {
                    splashImage = null;
                    // The text pack is loaded first, because every later screen, including the
                    // loading bar's caption, needs text().
                    loadResource("/l2", 8390);
                    textLayer = new SpriteSheet();
                    textLayer.load(0, 1947, 454, false, true);
                    // The text count is a little-endian 16-bit value at 4406, and the 3982-byte
                    // table right after it is copied out before the pack buffer is released.
                    textCount = readShort(4406);
                    gameText = new byte[3982];
                    System.arraycopy(resourceBytes, 4408, gameText, 0, 3982);
                    SpriteSheet splashSheet = new SpriteSheet();
                    // The parity of the clock picks one of two splash sheets.
                    if(System.currentTimeMillis() % 2L == 0L)
                    {
                        splashSheet.load(2401, 1164, 0, false, false);
                    } else
                    {
                        splashSheet.load(3565, 841, 0, false, false);
                    }
                    textLayer.drawText(text(220), 120, 260, 17);
                    Game.resourceData = resourceBytes = null;
                    splashImage = null;
                    System.gc();
                    frameCounter = -1;
                    loadProgress = 10;
                    // From here on the loading bar is shown. forceRedraw makes each progress
                    // update draw at once instead of waiting for the 40 ms pace.
                    forceRedraw = true;
                    gameState = 1;
                    throttleRepaint();
                    loadStep = 1;
                }
                continue;
            case 1:
                if(!paused)
                {
                    PatternEvaluator.initialize();
                    loadProgress = 48;
                    System.gc();
                    throttleRepaint();
                    loadStep = 2;
                }
                continue;
            case 2:
                if(!paused)
                {
                    // The second pack holds all board, checker, dice and button graphics; each
                    // load below reads its own range of offsets in it.
                    loadResource("/l1", 78217);
                    boardTop = new SpriteSheet();
                    boardTop.load(0, 19812, 0, false, false);
                    SpriteSheet sheet;
                    (sheet = new SpriteSheet()).load(19812, 847, 58, false, true);
                    menuButton = new SpriteAnimator(sheet);
                    menuButton.setState(0);
                    loadProgress = 55;
                    throttleRepaint();
                    System.gc();
                    loadStep = 3;
                }
                continue;
            case 3:
                if(!paused)
                {
                    pointSprites = new SpriteSheet[3];
                    pointSprites[0] = new SpriteSheet();
                    pointSprites[0].load(20717, 3497, 0, false, false);
                    pointSprites[1] = new SpriteSheet();
                    pointSprites[1].load(24214, 7607, 0, false, false);
                    pointSprites[2] = new SpriteSheet();
                    pointSprites[2].load(31821, 12123, 0, false, false);
                    boardLayer = new SpriteSheet();
                    boardLayer.load(43944, 132, 0, false, false);
                    frameLayer = new SpriteSheet();
                    frameLayer.load(44076, 301, 0, false, false);
                    pipLayer = new SpriteSheet();
                    pipLayer.load(44377, 565, 0, false, false);
                    scoreBar = new SpriteSheet();
                    scoreBar.load(44942, 969, 0, false, false);
                    borderPart = new SpriteSheet();
                    borderPart.load(45911, 1181, 0, false, false);
                    dividerSprite = new SpriteSheet();
                    dividerSprite.load(47092, 145, 0, false, false);
                    loadProgress = 65;
                    throttleRepaint();
                    System.gc();
                    loadStep = 4;
                }
                continue;
            case 4:
                if(!paused)
                {
                    barSprite = new SpriteSheet();
                    barSprite.load(47237, 9847, 0, false, false);
                    checkerSprite = new SpriteSheet();
                    checkerSprite.load(57084, 770, 0, true, false);
                    borneOffSprite = new SpriteSheet();
                    borneOffSprite.load(57854, 464, 0, true, false);
                    SpriteSheet rollSheet;
                    (rollSheet = new SpriteSheet()).load(58318, 1042, 58, false, true);
                    rollButton = new SpriteAnimator(rollSheet);
                    rollButton.setState(0);
                    System.gc();
                    SpriteSheet diceSheet;
                    (diceSheet = new SpriteSheet()).load(59418, 749, 54, true, true);
                    dieAnimA = new SpriteAnimator(diceSheet);
                    dieAnimA.setState(0);
                    System.gc();
                    pipMarker = new SpriteSheet();
                    pipMarker.load(70730, 232, 42, true, true);
                    // dieAnimB is built without a sheet and then given dieAnimA's sheet, so a single
                    // imageIndex controls how both dice look.
                    dieAnimB = new SpriteAnimator(null);
                    dieAnimB.sheet = null;
                    dieAnimB.sheet = dieAnimA.sheet;
                    dieAnimB.setState(0);
                    System.gc();
                    highlightSprite = new SpriteSheet();
                    highlightSprite.load(60221, 154, 0, false, false);
                    loadProgress = 75;
                    System.gc();
                    throttleRepaint();
                    loadStep = 5;
                }
                continue;
            case 5:
                if(!paused)
                {
                    buttonArray = new SpriteAnimator[3];
                    SpriteSheet sheet0;
                    (sheet0 = new SpriteSheet()).load(60375, 221, 26, false, true);
                    buttonArray[0] = new SpriteAnimator(sheet0);
                    buttonArray[0].setState(0);
                    System.gc();
                    SpriteSheet sheet1;
                    (sheet1 = new SpriteSheet()).load(60622, 424, 26, false, true);
                    buttonArray[1] = new SpriteAnimator(sheet1);
                    buttonArray[1].setState(0);
                    System.gc();
                    SpriteSheet sheet2;
                    (sheet2 = new SpriteSheet()).load(61072, 469, 42, false, true);
                    buttonArray[2] = new SpriteAnimator(sheet2);
                    buttonArray[2].setState(0);
                    System.gc();
                    iconSprites = new SpriteSheet[8];
                    iconSprites[0] = new SpriteSheet();
                    iconSprites[0].load(61583, 148, 0, false, false);
                    iconSprites[1] = new SpriteSheet();
                    iconSprites[1].load(61731, 265, 0, false, false);
                    iconSprites[2] = new SpriteSheet();
                    iconSprites[2].load(61996, 275, 0, false, false);
                    iconSprites[3] = new SpriteSheet();
                    iconSprites[3].load(62271, 280, 0, false, false);
                    iconSprites[4] = new SpriteSheet();
                    iconSprites[4].load(62551, 166, 0, false, false);
                    iconSprites[5] = new SpriteSheet();
                    iconSprites[5].load(62717, 151, 0, false, false);
                    iconSprites[6] = new SpriteSheet();
                    iconSprites[6].load(62868, 231, 0, false, false);
                    iconSprites[7] = new SpriteSheet();
                    iconSprites[7].load(63099, 215, 0, false, false);
                    loadProgress = 85;
                    System.gc();
                    throttleRepaint();
                    loadStep = 6;
                }
                continue;
            case 6:
                if(!paused)
                {
                    welcomeSprite = new SpriteSheet();
                    welcomeSprite.load(63314, 3286, 0, false, false);
                    lossSprite = new SpriteSheet();
                    lossSprite.load(66600, 3183, 0, false, false);
                    winSprite = new SpriteSheet();
                    winSprite.load(69980, 750, 0, true, false);
                    cursorSprite = new SpriteSheet();
                    cursorSprite.load(69783, 171, 26, false, true);
                    loadProgress = 95;
                    System.gc();
                    throttleRepaint();
                    loadStep = 7;
                }
                continue;
            case 7:
                if(!paused)
                {
                    // Asks the sound code to load and waits on another thread until it clears the
                    // flag.
                    MidiPlayer.loadRequested = true;
                    while(MidiPlayer.loadRequested)
                    {
                        Thread.yield();
                    }
                    System.gc();
                    Game.resourceData = resourceBytes = null;
                    System.gc();
                    // The game arrays are allocated only now. requestFullRedraw, markTargets and
                    // loadGame all index them, so nothing may use them before this step.
                    menuArgs = new int[10];
                    menuItems = new int[10];
                    drawRegions = new int[40];
                    pointFlags = new byte[28];
                    boardState = new byte[28];
                    pointMarkers = new byte[28];
                    wins = new byte[3];
                    hitTotals = new int[3];
                    matchPoints = new int[3];
                    checkerColors = new byte[3];
                    textIds = new int[3];
                    optionTaken = new boolean[7];
                    moveBytes = new byte[60];
                    animPointsX = new int[20];
                    animPointsY = new int[20];
                    for(int i = 0; i < 3; i++)
                    {
                        wins[i] = 0;
                    }
                    // Defaults used on first run; loadGame(0) below overwrites them with stored
                    // settings when a save record exists.
                    skillLevel = 1;
                    checkerColors[2] = 0;
                    checkerColors[0] = 1;
                    diceColor = 0;
                    dieAnimA.sheet.imageIndex = diceColor;
                    soundOff = 1;
                    stakeShift = 0;
                    pendingDoubleSide = 0;
                    hitStack = new int[4];
                    gamesPlayed = -1;
                    canLeftBonus = false;
                    canDouble = false;
                    bestTurn = 0;
                    bestMatch = 0;
                    initBounds();
                    saveData = new byte[250];
                    // Opens or creates the save record and applies slot 0's settings.
                    loadGame(0);
                    loadProgress = 100;
                    throttleRepaint();
                    loadStep = -1;
                }
                continue;
            default:
                continue;
            }
        }
        // After boot the 40 ms pace applies again, and the title screen (state 16) starts with no
        // key held over from loading.
        forceRedraw = false;
        frameCounter = -1;
        pressedKeys = 0;
        gameState = 16;
    }

    final void drawState()
    {
        rightSoftKey = -1;
        leftSoftKey = -1;
        frameCounter++;
        switch(gameState)
        {
        case 0:
            drawSplash();
            break;

        case 1:
            // Loading bar: two outline rectangles and a fill up to 120 pixels wide scaled by
            // loadProgress.
            backGraphics.setColor(16730112);
            backGraphics.drawRect(58, 296, 124, 10);
            backGraphics.setColor(10235904);
            backGraphics.drawRect(59, 297, 122, 8);
            backGraphics.setColor(16777215);
            backGraphics.fillRect(60, 298, loadProgress * 120 / 100, 7);
            break;

        case 2:
            drawMenu();
            rightSoftKey = menuRightSoftKey;
            leftSoftKey = menuLeftSoftKey;
            break;

        case 3:
            // Slide-in: frames 0–11 show pointSprites pieces 0, 1 and 2 for four frames each at
            // their slotPositions origins.
            if(frameCounter < 12)
            {
                backGraphics.setColor(2577986);
                backGraphics.fillRect(0, 0, 240, 320);
                boardLayer.drawFrame(0, 0, 0, 2);
                boardLayer.drawFrame(0, 0, 298, 0);
                int piece = frameCounter / 4;
                pointSprites[piece].drawFrame(0, slotPositions[piece][0], slotPositions[piece][1], 0);
                break;
            }
            // Frames 12–16 repaint the full board and its panels before play starts.
            if(frameCounter <= 16)
            {
                requestFullRedraw();
                drawClipped(barSprite, 0, 45);
                drawBottomBar();
                drawInfo();
                break;
            }
            // On frame 17 play begins (state 6) and the game is saved. The tutorial first queues
            // its intro message 172 through subState 20.
            frameCounter = -1;
            gameState = 6;
            saveGame(gameMode);
            requestFullRedraw();
            if(gameMode == 4)
            {
                pendingTextId = 172;
                subState = 20;
                break;
            }
            subState = 0;
            break;

        case 4:
        {
            backGraphics.setColor(2577986);
            backGraphics.fillRect(0, 0, 240, 320);
            boardLayer.drawFrame(0, 0, 0, 2);
            boardLayer.drawFrame(0, 0, 298, 0);
            int piece;
            // Slide-out runs the pieces in reverse, 2 down to 0, and holds piece 0 once
            // frameCounter passes 11.
            if((piece = 2 - frameCounter / 4) < 0)
            {
                piece = 0;
            }
            pointSprites[piece].drawFrame(0, slotPositions[piece][0], slotPositions[piece][1], 0);
            // At frame 12 the finished game is scored and the score screen begins; the kind-of-win
            // flags are cleared after resolveTurn has set them.
            if(frameCounter == 12)
            {
                gameState = 5;
                frameCounter = -1;
                resolveTurn();
                leftWon = false;
                rightWon = false;
            }
            break;
        }

        case 5:
            drawScore();
            leftSoftKey = 2;
            break;

        case 6:
            playTurn();
            break;

        case 7:
            drawBackdrop(true, true, true);
            drawMatchEnd();
            leftSoftKey = 2;
            break;

        case 8:
            // The opponent is picked at random only on the first frame after selectedOpponent was
            // reset to -1, so it stays fixed for that opponent.
            if(frameCounter == 0 && selectedOpponent == -1)
            {
                matchPoints[0] = 0;
                matchPoints[2] = 0;
                selectedOpponent = (byte)nextRandom(6L);
            }
            boardTop.drawFrame(0, 0, 0, 0);
            if(aiLevel == 5)
            {
                textLayer.drawText(text(98), 120, 120, 1);
            } else
            {
                textLayer.drawText(text(93 + aiLevel), 120, 120, 1);
            }
            textLayer.drawText(text(92), 120, 139, 1);
            textLayer.drawText(text(91), 120, 158, 1);
            textLayer.drawText(text(textIds[0]), 120, 177, 1);
            textLayer.drawText(text(135), 120, 196, 1);
            // Each opponent has four description lines at 136 + opponent * 4; opponent 2 uses
            // texts 144–147.
            textLayer.drawText(text(136 + selectedOpponent * 4), 120, 215, 1);
            textLayer.drawText(text(136 + selectedOpponent * 4 + 1), 120, 234, 1);
            textLayer.drawText(text(136 + selectedOpponent * 4 + 2), 120, 253, 1);
            textLayer.drawText(text(136 + selectedOpponent * 4 + 3), 120, 272, 1);
            switch(selectedOpponent)
            {
            case 0:
                iconSprites[1].drawFrame(0, (240 - iconSprites[1].frameWidth()) / 2, 291, 0);
                break;

            case 1:
                iconSprites[2].drawFrame(0, (240 - iconSprites[2].frameWidth()) / 2 - 18, 291, 0);
                iconSprites[3].drawFrame(0, (240 - iconSprites[3].frameWidth()) / 2 + 18, 291, 0);
                break;

            case 2:
                iconSprites[7].drawFrame(0, (240 - iconSprites[7].frameWidth()) / 2, 291, 0);
                break;

            case 3:
                iconSprites[6].drawFrame(0, (240 - iconSprites[6].frameWidth()) / 2, 291, 0);
                break;

            case 4:
                iconSprites[4].drawFrame(0, (240 - iconSprites[4].frameWidth() + 4) / 2, 291, 0);
                iconSprites[5].drawFrame(0, (240 - iconSprites[4].frameWidth()) / 2, 303, 0);
                textLayer.drawText("64", 122, 296, 1);
                break;

            default:
                break;
            }
            // 0xd02000 is the union of the bits mapKey gives for key codes -5, -6, -8 and the
            // digit 5; these keys confirm on every screen that uses this mask.
            if((pressedKeys & 0xd02000) != 0)
            {
                gameState = 3;
                frameCounter = -1;
            }
            leftSoftKey = 2;
            break;

        case 9:
            drawBottomBar();
            drawBackdrop(true, false, false);
            drawScoreSheet();
            leftSoftKey = 2;
            break;

        case 10:
            drawCredits();
            rightSoftKey = 1;
            break;

        case 12:
            drawBackdrop(true, true, true);
            drawBonusScreen();
            leftSoftKey = 2;
            break;

        case 13:
        {
            drawBackdrop(true, true, true);
            int spare = 0;
            // Each unlock step has two text lines at 115 + gamesPlayed * 2.
            textLayer.drawText(text(115 + gamesPlayed * 2), 175, 107, 1);
            textLayer.drawText(text(115 + gamesPlayed * 2 + 1), 175, 126, 1);
            textLayer.drawText(text(155), 175, 145, 1);
            // Even steps show a newly unlocked checker colour; odd steps show a dice look. The
            // dice image index is then restored to the chosen diceColor.
            if(gamesPlayed % 2 == 0)
            {
                checkerSprite.imageIndex = gamesPlayed / 2 + 2;
                checkerSprite.drawFrame(0, 167, 164, 0);
            } else
            {
                dieAnimA.sheet.imageIndex = gamesPlayed / 2 + 1;
                dieAnimA.setState(1);
                dieAnimA.setPosition(168, 164);
                dieAnimA.draw(0, 0, 0, false);
                fillPips(168, 164, 3, 4, 6, gamesPlayed < 5 ? 0 : 16777215);
                dieAnimA.sheet.imageIndex = diceColor;
            }
            // Leaves for the main menu, or, when doubleOffered is set, goes on with the match.
            if((pressedKeys & 0xd02000) != 0)
            {
                if(!doubleOffered)
                {
                    setMenu(0);
                } else
                {
                    doubleOffered = true;
                    continueMatch();
                }
            }
            leftSoftKey = 2;
            break;
        }

        case 14:
            drawStats();
            rightSoftKey = 1;
            break;

        case 15:
            drawMessage();
            if((pressedKeys & 0xd02000) != 0)
            {
                if(firstAnswerSelected)
                {
                    // With the first answer, choice 6 quits, and choice 7 gives up the game:
                    // pendingDoubleSide 1 makes resolveTurn score it as a win for side -1.
                    if(messageChoice == 6)
                    {
                        exitRequested = true;
                        break;
                    }
                    if(messageChoice == 7)
                    {
                        gameState = 4;
                        frameCounter = -1;
                        pendingDoubleSide = 1;
                        forfeited = false;
                    }
                    break;
                }
                // Declining returns to the menu state without rebuilding the list, so the menu
                // that asked is shown again.
                gameState = 2;
                requestFullRedraw();
            }
            break;

        case 16:
            drawTitle();
            break;

        default:
            break;
        }
        // Labels are text 50 + key, drawn at the two bottom corners.
        if(leftSoftKey != -1)
        {
            textLayer.drawText(text(50 + leftSoftKey), 1, 322, 36);
        }
        if(rightSoftKey != -1)
        {
            textLayer.drawText(text(50 + rightSoftKey), 238, 322, 40);
        }
    }

    /**
     * Checks whether the losing side still has checkers on its bar (entry 25 - side) or on points
     * 18–23 for side +1, or 0–5 for side -1. A zero entry is skipped, and only checkers of the
     * opposite sign count.
     */
    final boolean hasPiecesFor(int side)
    {
        if(boardState[25 - side] != 0)
        {
            return true;
        }
        for(int i = 0; i < 6; i++)
        {
            if(boardState[i + (side == -1 ? 0 : 18)] != 0 && boardState[i + (side == -1 ? 0 : 18)] * side < 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Scores a finished game for the winner, currentPlayer. It updates points, turn and match
     * scores, saves, and in mode 2 advances the opponent ladder and unlock progress.
     */
    final void resolveTurn()
    {
        turnScore = 0;
        if(pendingDoubleSide != 0)
        {
            // After a decline or forfeit the winner is the side opposite to pendingDoubleSide.
            currentPlayer = -pendingDoubleSide;
        }
        if(boardState[26 - currentPlayer] == 0 && !forfeited)
        {
            if(hasPiecesFor(currentPlayer))
            {
                // If the loser bore off nothing and the game was played out, the win is worth 3 or
                // 2 when hasPiecesFor holds or not, otherwise 1, each shifted by stakeShift. With
                // stakeShift 2 and a loser checker on the bar, that is 3 << 2 = 12 points.
                matchPoints[1 + currentPlayer] += 3 << stakeShift;
            } else
            {
                matchPoints[1 + currentPlayer] += 2 << stakeShift;
            }
        } else
        {
            matchPoints[1 + currentPlayer] += 1 << stakeShift;
        }
        // Mode 3 only plays the sound and clears its save slot; no scores are kept.
        if(gameMode != 3)
        {
            if(currentPlayer == 1)
            {
                MidiPlayer.requestedTrack = 5;
                MidiPlayer.playRequested = true;
                sleepPending = true;
                // The turn score adds 100 per blot side +1 hit, subtracts 100 per blot it lost,
                // adds 100 per checker the loser still has, plus 20000, 5000 or 1000 by the kind
                // of win. Three hits, one loss, 15 loser checkers and a 5000 win give 300 - 100 +
                // 1500 + 5000 = 6700.
                turnScore += hitTotals[0] * 100;
                turnScore += hitTotals[2] * -100;
                turnScore += (15 - Math.abs(boardState[26 - currentPlayer])) * 100;
                if(boardState[26 - currentPlayer] == 0 && !forfeited)
                {
                    if(hasPiecesFor(currentPlayer))
                    {
                        turnScore += 20000;
                        leftWon = true;
                    } else
                    {
                        turnScore += 5000;
                        rightWon = true;
                    }
                } else
                {
                    turnScore += 1000;
                }
            } else
            {
                MidiPlayer.requestedTrack = 0;
                MidiPlayer.playRequested = true;
                sleepPending = true;
                // A loss always costs a flat 500 before the stake multiplier.
                turnScore -= 500;
            }
            // Multiplies by the stake, so the 6700 above at stakeShift 1 becomes 13400.
            turnScore <<= stakeShift;
            // Each point beyond 5 adds 1000 to the match score; finishing a match with 7 points
            // adds 2000.
            if(currentPlayer == 1 && matchPoints[2] >= 5)
            {
                matchScore += (matchPoints[2] - 5) * 1000;
            }
            matchScore += turnScore;
            saveGame(gameMode);
            if(gameMode == 2)
            {
                // Only match wins against opponents 1 and 4 touch unlock progress. Opponent 4, or
                // opponent 1 with an odd gamesPlayed, raises gamesPlayed, capped at 10; opponent 1
                // with an even count sets doubleOffered instead.
                if((aiLevel == 4 || aiLevel == 1) && matchPoints[2] >= 5)
                {
                    if(aiLevel != 4 && (aiLevel != 1 || gamesPlayed % 2 == 0))
                    {
                        doubleOffered = true;
                    } else
                    {
                        gamesPlayed++;
                        if(gamesPlayed > 10)
                        {
                            gamesPlayed = 10;
                        }
                        doubleOffered = false;
                    }
                    if(aiLevel == 4)
                    {
                        // After the last opponent the match score sets the rank counted in wins,
                        // and slot 2 is cleared because the ladder is over.
                        if(matchScore >= 200000)
                        {
                            wins[2]++;
                        } else
                        if(matchScore >= 120000)
                        {
                            wins[1]++;
                        } else
                        if(matchScore >= 0)
                        {
                            wins[0]++;
                        }
                        clearSave(gameMode);
                    }
                }
                if(matchScore > bestMatch)
                {
                    bestMatch = matchScore;
                }
            } else
            if(matchPoints[2] >= 5 || matchPoints[0] >= 5)
            {
                // In mode 1 a finished match clears the slot so it cannot be continued.
                clearSave(gameMode);
            }
            if(turnScore > bestTurn)
            {
                bestTurn = turnScore;
            }
            // Slot 0 keeps best scores, wins and unlocks, so it is written after every scored
            // game.
            saveGame(0);
            return;
        }
        MidiPlayer.requestedTrack = 5;
        MidiPlayer.playRequested = true;
        sleepPending = true;
        clearSave(gameMode);
    }

    /**
     * Puts the opening position back and resets every per-game and per-turn field; side +1 moves
     * first.
     */
    final void resetBoard()
    {
        for(int i = 0; i < 28; i++)
        {
            pointFlags[i] = 0;
            pointMarkers[i] = 0;
            boardState[i] = startBoard[i];
        }
        currentPlayer = 1;
        doublingSkipped = false;
        stakeShift = 0;
        ownerParity = 0;
        pendingDoubleSide = 0;
        forfeited = false;
        hitTotals[2] = 0;
        hitTotals[0] = 0;
        // -1 on both dice marks the side as not having rolled.
        dieA = -1;
        dieB = -1;
        dieAFree = false;
        dieBFree = false;
        redrawFlags |= 2;
        hoverPoint = 0;
        // Hover memory starts at each side's rearmost checker.
        prevPoint = rearmostPoint(-currentPlayer);
        nextPoint = rearmostPoint(currentPlayer);
        selectedPoint = -1;
        moveStep = 1;
        hitCount = 0;
        textId = 26;
        lastTextId = 26;
        animPending = false;
        hintRequested = false;
        needsRedraw = false;
        doublesLeft = 0;
        moveMark = 0;
        moveLen = 0;
        leftWon = false;
        rightWon = false;
        pendingMenu = false;
    }

    /**
     * Starts a tutorial stage. Fresh starts reset the stage, names and hints and begin the
     * slide-in; each stage then loads its own position over the opening one.
     */
    final void startGame(boolean fresh)
    {
        if(fresh)
        {
            tutorialStage = 0;
            textIds[2] = 53;
            // Opponent names are texts 99–114, picked at random.
            textIds[0] = 99 + (byte)nextRandom(16L);
            newGame = true;
            gameMode = 4;
            gameState = 3;
            frameCounter = -1;
            for(int i = 0; i < optionTaken.length; i++)
            {
                optionTaken[i] = false;
            }
        }
        resetBoard();
        firstDraw = true;
        textId = 27;
        // Stage 1 replaces the position and lets side -1 move first; stage 2 starts from the
        // bear-off position.
        if(tutorialStage == 1)
        {
            System.arraycopy(tutorialBoard1, 0, boardState, 0, 28);
            currentPlayer = -1;
        } else
        if(tutorialStage == 2)
        {
            System.arraycopy(tutorialBoard2, 0, boardState, 0, 28);
        }
        prevPoint = rearmostPoint(-currentPlayer);
        nextPoint = rearmostPoint(currentPlayer);
        requestFullRedraw();
    }

    /**
     * Redraws both dice each frame after a roll. In the set-dice screen (subState 15) the die
     * being edited flashes by drawing it with the other dice look, theme + 3 modulo 6, during
     * ticks 5–7 and 13–15.
     */
    final void drawMovingDie()
    {
        if(needsRedraw && dieA != -1 && dieB != -1)
        {
            // The die being edited is the one further left when playerSide is 0 and further right
            // when it is 1.
            boolean flipFirst = subState == 15 && (animTicks > 4 && animTicks < 8 || animTicks > 12 && animTicks < 16)
                    && (playerSide == 0 && diceX[0] < diceX[1] || playerSide == 1 && diceX[0] > diceX[1]);
            boolean flipSecond = subState == 15 && (animTicks > 4 && animTicks < 8 || animTicks > 12 && animTicks < 16)
                    && (playerSide == 0 && diceX[0] > diceX[1] || playerSide == 1 && diceX[0] < diceX[1]);
            animTicks++;
            if(flipFirst)
            {
                // The look is swapped before drawing and swapped back after, so diceColor ends
                // unchanged; theme 1 draws as 4 and returns to 1.
                diceColor += 3;
                diceColor %= 6;
                dieAnimA.sheet.imageIndex = diceColor;
            }
            dieAnimA.setPosition(diceX[0], diceY[0]);
            dieAnimA.draw(0, 0, 0, false);
            // Pips are black on looks 0–2 and white on looks 3–5.
            fillPips(diceX[0], diceY[0], 3, 4, dieA, diceColor < 3 ? 0 : 16777215);
            markDirty(dieAnimA.getBounds());
            if(flipFirst)
            {
                diceColor += 3;
                diceColor %= 6;
                dieAnimA.sheet.imageIndex = diceColor;
            }
            if(flipSecond)
            {
                diceColor += 3;
                diceColor %= 6;
                dieAnimA.sheet.imageIndex = diceColor;
            }
            dieAnimA.setPosition(diceX[1], diceY[1]);
            dieAnimA.draw(0, 0, 0, false);
            fillPips(diceX[1], diceY[1], 3, 4, dieB, diceColor < 3 ? 0 : 16777215);
            markDirty(dieAnimA.getBounds());
            if(flipSecond)
            {
                diceColor += 3;
                diceColor %= 6;
                dieAnimA.sheet.imageIndex = diceColor;
            }
            needsRedraw = false;
            return;
        }
        needsRedraw = false;
    }

    /**
     * Draws button sheet `button` at the bottom (position 0, y 232), the top (1, y 20) or the very
     * top (2, y 0), advancing its animation one frame.
     */
    final void setButtonFrame(int button, int position)
    {
        int y = 232;
        if(position == 1)
        {
            y = 20;
        }
        if(position == 2)
        {
            y = 0;
        }
        buttonArray[button].setPosition(2, y);
        buttonArray[button].update(true);
        buttonArray[button].draw(0, 0, 0, false);
        markDirty(buttonArray[button].getBounds());
        // A bottom button dirties the bottom bar and bottom-left panel (0x12); the other positions
        // dirty the top bar and top-left panel (5).
        redrawFlags |= position == 0 ? 18 : 5;
    }

    /**
     * One frame of a game in progress. It repaints what changed, then runs the subState step. When
     * a roll is in flight it also advances the dice physics after the switch, and in the tutorial
     * it updates the prompts.
     */
    final void playTurn()
    {
        // Key codes -6 and -8 open the pause menu and skip the rest of the frame.
        if((pressedKeys & 0xc00000) != 0)
        {
            setMenu(3);
            return;
        }
        // Repaints the board background inside last frame's dirty rectangles first, erasing
        // sprites drawn there before anything is drawn again.
        drawClipped(barSprite, 0, 45);
        drawBottomBar();
        // Side +1 holds the stake when the parity rule of ownerParity says so, or at stake 1 while
        // it is side +1's turn; its marker is then drawn in the bottom bar.
        if((stakeShift & 1) == ownerParity && stakeShift != 0 || stakeShift == 0 && currentPlayer == 1)
        {
            iconSprites[4].drawFrame(0, 106, 294, 0);
            int x = 119;
            if(stakeShift == 0)
            {
                x -= 2;
            }
            // The value is shifted 2 pixels left when it is the single digit 1.
            textLayer.drawText(new StringBuffer().append("").append(1 << stakeShift).toString(), x, 299, 1);
        }
        // Dirty rectangles are collected afresh from here. Each sprite drawn this frame adds its
        // box, and the next frame repaints these boxes first.
        drawRegionCount = 0;
        // Points first, then panels, dice and the moving checker, so sprites end up on top.
        drawPoints();
        drawInfo();
        drawMovingDie();
        drawMovingChecker();
        System.out.println(new StringBuffer().append("In game state ------------>: ").append(subState).toString());
        state:
        {
            // 0 waits for a roll press, 1–2 animate the roll button, 4 lets the human pick moves,
            // 5 animates computer or hint moves, 6 waits for the search, 8 runs the dice physics,
            // 9–10 settle the dice, 11 confirms a hint, 14 shows a message, 15 sets dice by hand,
            // 16 pauses before the turn ends, 17 waits and resumes, and the tutorial adds 18–20.
            switch(subState)
            {
            case 0:
                needsRedraw = true;
                // The roll button is drawn at the top in mode 3 when side -1 is to roll, otherwise
                // at the bottom.
                setButtonFrame(1, gameMode == 3 && currentPlayer == -1 ? 1 : 0);
                // Key code -5 or digit 5 starts the roll.
                if((pressedKeys & 0x102000) != 0)
                {
                    hoverX = 129;
                    hoverDir = 5;
                    rollButton.setState(0);
                    subState = 1;
                }
                // Digit 3 offers a double when not in the tutorial and the side to move holds the
                // stake, or in mode 3 while the stake is still 1.
                if(gameMode != 4 && ((stakeShift & 1) == ownerParity && currentPlayer == 1 || (stakeShift & 1) != ownerParity && currentPlayer == -1 || stakeShift == 0 && gameMode == 3)
                        && (pressedKeys & 0x800) != 0)
                {
                    // No offers beyond stakeShift 6, a stake of 64.
                    if(stakeShift < 6)
                    {
                        showMessage(1, 187, 1);
                        firstAnswerSelected = true;
                    }
                }
                break state;

            case 1:
                setButtonFrame(1, gameMode == 3 && currentPlayer == -1 ? 1 : 0);
                // Bobs between 129 and 167 in steps of 5, reversing at either end.
                hoverX += hoverDir;
                if(hoverX >= 167 || hoverX <= 129)
                {
                    hoverDir = -hoverDir;
                }
                rollButton.update(true);
                rollButton.setPosition(120, hoverX);
                rollButton.draw(0, 0, 0, false);
                markDirty(rollButton.getBounds());
                if((pressedKeys & 0x102000) != 0)
                {
                    MidiPlayer.requestedTrack = 2;
                    MidiPlayer.playRequested = true;
                    sleepPending = true;
                    rollButton.setState(1);
                    subState = 2;
                }
                break state;

            case 2:
                rollButton.update(true);
                rollButton.setPosition(120, hoverX);
                rollButton.draw(0, 0, 0, false);
                markDirty(rollButton.getBounds());
                // The dice are rolled on the button's third animation frame. The plain break then
                // lets the dice physics below run in the same frame.
                if(rollButton.frameIndex == 2)
                {
                    frameCounter = -1;
                    rollDice();
                    break;
                }
                break state;

            case 4:
                needsRedraw = true;
                setButtonFrame(0, gameMode == 3 && currentPlayer == -1 ? 1 : 0);
                checkerSprite.imageIndex = checkerColors[1 + currentPlayer];
                checkerSprite.drawFrame(0, 5, (currentPlayer == 1 ? 232 : 20) + 3, 0);
                // Key codes -1 to -4 and digits 2, 4, 6 and 8 move the cursor.
                if((pressedKeys & 0x15466) != 0)
                {
                    moveSelection();
                }
                // Digit 7 undoes one move and digit 9 redoes one.
                if((pressedKeys & 0x8000) != 0)
                {
                    undoOne();
                }
                if((pressedKeys & 0x20000) != 0)
                {
                    redoOne();
                }
                if((pressedKeys & 0x102000) != 0)
                {
                    // Pressing select on the selected point drops the selection, except on the
                    // bar, where a checker must enter.
                    if(selectedPoint == hoverPoint)
                    {
                        if(hoverPoint < 24)
                        {
                            markTargets(-1);
                            selectedPoint = -1;
                            moveStep = 1;
                            // Clears selected and target bits and sets hover plus redraw bits, so
                            // the lifted checkers settle and the background is repainted.
                            pointFlags[hoverPoint] &= ~0x14;
                            pointFlags[hoverPoint] |= 0xb;
                        }
                    } else
                    if(selectedPoint == -1)
                    {
                        // With nothing selected, the hovered checkers are picked up and their
                        // targets marked.
                        markTargets(hoverPoint);
                        selectedPoint = hoverPoint;
                        moveStep = 1;
                        pointFlags[hoverPoint] &= ~8;
                        pointFlags[hoverPoint] |= 0x14;
                    } else
                    {
                        // Otherwise the cursor sits on a target whose move moveSelection already
                        // previewed on the board. Confirming only records it for undo and uses up
                        // the dice.
                        pushUndo(selectedPoint, hoverPoint);
                        afterMove(selectedPoint, hoverPoint);
                        // The last checker borne off ends the game right away with the slide-out.
                        if(gameEnded())
                        {
                            frameCounter = -1;
                            gameState = 4;
                            break state;
                        }
                        returnToSelection(hoverPoint);
                    }
                }
                // Digit 0 changes how many checkers move together. With a double, the count cycles
                // from 1 up to the smaller of the dice left and the checkers on the point, so with
                // 3 dice left and 2 checkers it goes 1, 2, 1.
                if((pressedKeys & 0x100) != 0 && selectedPoint == hoverPoint)
                {
                    if(dieA == dieB)
                    {
                        moveStep++;
                        if(moveStep > doublesLeft || moveStep > boardState[hoverPoint] * currentPlayer)
                        {
                            moveStep = 1;
                        }
                        markTargets(hoverPoint);
                        pointFlags[hoverPoint] |= 7;
                    } else
                    {
                        int rear;
                        // With a non-double, two checkers can move together only from the rearmost
                        // point, with both dice free, at least two checkers there, and both dice
                        // able to bear off from it; the count then toggles between 1 and 2.
                        if(dieAFree && dieBFree && boardState[hoverPoint] * currentPlayer >= 2 && (rear = rearmostPoint(currentPlayer)) < 24 && rear == hoverPoint
                                && (currentPlayer == 1 && rear >= 24 - dieA && rear >= 24 - dieB || currentPlayer == -1 && rear < dieA && rear < dieB))
                        {
                            moveStep++;
                            if(moveStep > 2)
                            {
                                moveStep = 1;
                            }
                            markTargets(hoverPoint);
                            pointFlags[hoverPoint] |= 7;
                        }
                    }
                }
                if(gameMode != 4)
                {
                    // Digit 1 asks for a hint. The turn's moves are taken back, the search plays
                    // for side +1 and the result is animated after at least one second.
                    if(gameMode != 3 && (pressedKeys & 0x200) != 0)
                    {
                        undoAll();
                        pointFlags[hoverPoint] &= ~8;
                        pointFlags[hoverPoint] |= 3;
                        if(selectedPoint == -1)
                        {
                            // The point to return to if the hint is refused.
                            savedPoint = hoverPoint;
                        } else
                        {
                            savedPoint = selectedPoint;
                        }
                        textId = 29;
                        redrawFlags |= 1;
                        aiMovePending = true;
                        hintRequested = true;
                        timerDeadline = System.currentTimeMillis() + 1000L;
                        subState = 6;
                    }
                    // '*' offers the re-roll and '#' the set-dice bonus, each only while unlocked.
                    if((pressedKeys & 0x40000) != 0 && canLeftBonus)
                    {
                        showMessage(4, 194, 1);
                    }
                    if((pressedKeys & 0x80000) != 0 && canDouble)
                    {
                        showMessage(5, 195, 1);
                    }
                }
                break state;

            case 5:
            {
                needsRedraw = true;
                byte target;
                // A move ending on entry 25 or 27 dirties the matching tray panel so the new
                // borne-off checker shows.
                if((target = moveRecord[1 + (moveIndex << 1) + 1]) == 25)
                {
                    redrawFlags |= 8;
                }
                if(target == 27)
                {
                    redrawFlags |= 0x20;
                }
                // The checker advances one path point per frame; at the end the move is applied
                // and the next one starts.
                moveAnimIndex++;
                if(moveAnimIndex >= moveAnimCount)
                {
                    advanceMoveAnim();
                }
                // Select finishes every remaining move at once.
                if((pressedKeys & 0x102000) != 0)
                {
                    while(moveIndex < moveRecord[0])
                    {
                        advanceMoveAnim();
                    }
                }
                break state;
            }

            case 6:
                needsRedraw = true;
                setButtonFrame(2, hintRequested ? 2 : 1);
                // Waits until flushMoves has run and the one-second delay has passed.
                if(!aiMovePending && timerDeadline < System.currentTimeMillis())
                {
                    moveRecord = currentRecord();
                    // An empty record means there is no legal move, so the turn passes.
                    if(moveRecord[0] <= 0)
                    {
                        endTurn();
                    } else
                    {
                        moveIndex = 0;
                        startMoveAnim();
                        subState = 5;
                    }
                }
                break state;

            // Does nothing itself; breaking out of the switch runs the dice physics below.
            case 8:
                break;

            case 9:
                needsRedraw = true;
                // The roll that ends a re-roll uses up canLeftBonus and saves it.
                if(pendingMenu)
                {
                    pendingMenu = false;
                    canLeftBonus = false;
                    saveGame(0);
                    saveGame(gameMode);
                }
                // A human side goes to move selection. In modes 1, 2 and 4, side -1 either
                // searches or waits one second before passing.
                if(gameMode != 1 && gameMode != 2 && gameMode != 4 || currentPlayer != -1)
                {
                    returnToSelection(nextPoint);
                    break state;
                }
                if(canMoveDice())
                {
                    aiMovePending = true;
                    timerDeadline = System.currentTimeMillis() + 1000L;
                    subState = 6;
                    break state;
                }
                timerDeadline = System.currentTimeMillis() + 1000L;
                subState = 16;
                waitForOpponent = true;
                break state;

            case 10:
                // After the dice stopped, a one-second pause follows; then each frame eases both
                // dice toward the centre in slideSteps steps.
                if(slideSteps == 0)
                {
                    startRollPhase();
                    subState = 9;
                } else
                if(System.currentTimeMillis() - timerDeadline >= 1000L)
                {
                    // The die further left goes to x 59 - 7 - 15 - 1 = 36 and the other to 59 + 7
                    // + 1 = 67, both at y 140 - 7 = 133.
                    easeTowards(leftDie, 59 - dieW / 2 - dieW - 1, 140 - dieH / 2, slideSteps);
                    easeTowards(leftDie == 0 ? 1 : 0, 59 + dieW / 2 + 1, 140 - dieH / 2, slideSteps);
                    slideSteps--;
                }
                if(pendingMenu)
                {
                    pendingMenu = false;
                    canLeftBonus = false;
                    saveGame(0);
                    saveGame(gameMode);
                }
                dieAnimA.setPosition(diceX[0], diceY[0]);
                dieAnimA.draw(0, 0, 0, false);
                fillPips(diceX[0], diceY[0], 3, 4, dieA, diceColor < 3 ? 0 : 16777215);
                markDirty(dieAnimA.getBounds());
                dieAnimB.setPosition(diceX[1], diceY[1]);
                dieAnimB.draw(0, 0, 0, false);
                fillPips(diceX[1], diceY[1], 3, 4, dieB, diceColor < 3 ? 0 : 16777215);
                markDirty(dieAnimB.getBounds());
                break state;

            case 11:
                // Hint result: the first choice keeps the moves and ends the turn; the second
                // takes them back and returns to move selection at savedPoint.
                drawMenuBoxes();
                if((pressedKeys & 0xd02000) != 0)
                {
                    if(firstAnswerSelected)
                    {
                        endTurn();
                    } else
                    {
                        undoAll();
                        moveMark = 0;
                        moveLen = 0;
                        returnToSelection(savedPoint);
                    }
                    textId = 26;
                    requestFullRedraw();
                    hintRequested = false;
                }
                break state;

            case 14:
                drawMessage();
                if((pressedKeys & 0xd02000) != 0)
                {
                    textId = 26;
                    requestFullRedraw();
                    if(firstAnswerSelected)
                    {
                        // Choice 1 is the player's double. Mode 3 asks the other player; otherwise
                        // PatternEvaluator.evaluate decides, with 8 or less meaning accept.
                        switch(messageChoice)
                        {
                        case 1:
                        {
                            if(gameMode == 3)
                            {
                                // When side -1 makes the first double, ownerParity becomes 1, so
                                // accepting (stakeShift 1) gives the stake to side +1.
                                if(stakeShift == 0 && currentPlayer == -1)
                                {
                                    ownerParity = 1;
                                }
                                showMessage(2, 193, 4);
                                break;
                            }
                            PatternEvaluator.loadBoard((byte)stakeShift, (stakeShift & 1) != ownerParity, boardState, false);
                            lastRollOk = PatternEvaluator.evaluate(false) <= 8;
                            if(lastRollOk)
                            {
                                showMessage(3, 190, 2);
                                stakeShift++;
                            } else
                            {
                                showMessage(3, 191, 2);
                                // A decline makes the doubler win the game as a single game.
                                pendingDoubleSide = -currentPlayer;
                                forfeited = true;
                            }
                            saveGame(gameMode);
                            break;
                        }

                        case 2:
                            // Choice 2 is accepting the opponent's double. In mode 3 the doubler
                            // then rolls; against the computer, the computer rolls at once.
                            if(gameMode == 3)
                            {
                                stakeShift++;
                                saveGame(gameMode);
                                needsRedraw = true;
                                subState = 0;
                                break;
                            }
                            stakeShift++;
                            saveGame(gameMode);
                            rollDice();
                            break;

                        case 3:
                            // Choice 3 follows the computer's answer: accepted returns to rolling,
                            // declined ends the game.
                            if(lastRollOk)
                            {
                                needsRedraw = true;
                                subState = 0;
                                break;
                            }
                            frameCounter = -1;
                            gameState = 4;
                            break;

                        case 4:
                            // Choice 4 uses the re-roll: the turn's moves are taken back and the
                            // roll button returns. pendingMenu makes the next settled roll consume
                            // the bonus.
                            undoAll();
                            hoverX = 129;
                            hoverDir = 5;
                            rollButton.setState(0);
                            subState = 1;
                            pendingMenu = true;
                            break;

                        case 5:
                            // Choice 5 opens the set-dice screen, starting with the die further
                            // left.
                            undoAll();
                            subState = 15;
                            animTicks = 0;
                            playerSide = 0;
                            textId = 30;
                            // Texts with a '|' show in two halves, so they get 3 s instead of 2 s.
                            timerDeadline = System.currentTimeMillis() + (text(textId).indexOf("|") > 0 ? 3000 : 2000);
                            break;

                        default:
                            break;
                        }
                    } else
                    if(messageChoice == 2)
                    {
                        // Refusing a double (choice 2) gives the game to the doubler.
                        pendingDoubleSide = -currentPlayer;
                        forfeited = true;
                        frameCounter = -1;
                        gameState = 4;
                    } else
                    {
                        needsRedraw = true;
                        // Any other answer resumes the interrupted step; a resumed pause gets a
                        // fresh second.
                        subState = lastSubState;
                        if(subState == 16)
                        {
                            timerDeadline = System.currentTimeMillis() + 1000L;
                        }
                    }
                }
                break state;

            case 15:
                needsRedraw = true;
                if(timerDeadline < System.currentTimeMillis())
                {
                    // Prompts rotate 30 or 31, then 171, then 207, then back to the prompt for the
                    // die being edited.
                    switch(textId)
                    {
                    case 30:
                    case 31:
                        textId = 171;
                        break;

                    case 171:
                        textId = 207;
                        break;

                    case 207:
                        textId = 30 + playerSide;
                        break;

                    default:
                        break;
                    }
                    timerDeadline = System.currentTimeMillis() + (text(textId).indexOf("|") > 0 ? 3000 : 2000);
                }
                redrawFlags |= 1;
                // Digit 4, digit 8, and key codes -2 and -3 lower the edited die; values wrap from
                // 1 to 6.
                if((pressedKeys & 0x11044) != 0)
                {
                    if(playerSide == 0 && diceX[0] < diceX[1] || playerSide == 1 && diceX[0] > diceX[1])
                    {
                        dieA--;
                        if(dieA < 1)
                        {
                            dieA = 6;
                        }
                    } else
                    {
                        dieB--;
                        if(dieB < 1)
                        {
                            dieB = 6;
                        }
                    }
                }
                // Digit 2, digit 6, and key codes -1 and -4 raise it; values wrap from 6 to 1.
                if((pressedKeys & 0x4422) != 0)
                {
                    if(playerSide == 0 && diceX[0] < diceX[1] || playerSide == 1 && diceX[0] > diceX[1])
                    {
                        dieA++;
                        if(dieA > 6)
                        {
                            dieA = 1;
                        }
                    } else
                    {
                        dieB++;
                        if(dieB > 6)
                        {
                            dieB = 1;
                        }
                    }
                }
                if((pressedKeys & 0x102000) != 0)
                {
                    needsRedraw = true;
                    // The first select moves on to the second die; the second plays the chosen
                    // dice and uses up canDouble.
                    if(playerSide == 1)
                    {
                        textId = 26;
                        resumeTurn();
                        redrawFlags |= 1;
                        canDouble = false;
                        saveGame(0);
                        saveGame(gameMode);
                    } else
                    {
                        timerDeadline = System.currentTimeMillis() + 2000L;
                        textId = 31;
                        playerSide = 1;
                        animTicks = 0;
                        frameCounter = -1;
                    }
                }
                break state;

            case 16:
                textId = 28;
                redrawFlags |= 1;
                if(timerDeadline < System.currentTimeMillis())
                {
                    // Before passing, a human turn that has not used a die is offered the re-roll,
                    // then set-dice, each once, while unlocked.
                    if(!waitForOpponent)
                    {
                        if(canLeftBonus && !leftOffered)
                        {
                            textId = 26;
                            leftOffered = true;
                            showMessage(4, 194, 1);
                            break state;
                        }
                        if(canDouble && !rightOffered)
                        {
                            textId = 26;
                            rightOffered = true;
                            showMessage(5, 195, 1);
                            break state;
                        }
                    }
                    textId = 26;
                    endTurn();
                }
                break state;

            case 17:
                redrawFlags |= 1;
                if(timerDeadline < System.currentTimeMillis())
                {
                    // Returning to a dice step repaints both dice boxes.
                    if(lastSubState == 8 || lastSubState == 10)
                    {
                        markDirty(dieAnimA.getBounds());
                        markDirty(dieAnimB.getBounds());
                    }
                    textId = 26;
                    subState = lastSubState;
                }
                if(lastSubState == 1)
                {
                    rollButton.setPosition(120, hoverX);
                    rollButton.draw(0, 0, 0, false);
                    markDirty(rollButton.getBounds());
                }
                needsRedraw = true;
                break state;

            default:
                break state;
            }
            // On the first physics frame the roll button is drawn once more for a human roller, so
            // its area is included in the dirty rectangles.
            if(frameCounter < 1 && (gameMode == 3 || currentPlayer != -1))
            {
                rollButton.setPosition(120, hoverX);
                rollButton.draw(0, 0, 0, false);
                markDirty(rollButton.getBounds());
            }
            dieAnimA.update(true);
            dieAnimB.update(true);
            // Die 0 then die 1 take one physics step; a moving die shows its tumbling animation
            // and a die at rest its face and pips.
            moveSprite(0);
            dieAnimA.setPosition(diceX[0], diceY[0]);
            if(isAtRest(0))
            {
                dieAnimA.setState(1);
                dieAnimA.draw(0, 0, 0, false);
                fillPips(diceX[0], diceY[0], 3, 4, dieA, diceColor < 3 ? 0 : 16777215);
            } else
            {
                dieAnimA.state = 0;
                dieAnimA.draw(0, 0, 0, false);
            }
            markDirty(dieAnimA.getBounds());
            moveSprite(1);
            dieAnimB.setPosition(diceX[1], diceY[1]);
            if(isAtRest(1))
            {
                dieAnimB.setState(1);
                dieAnimB.draw(0, 0, 0, false);
                fillPips(diceX[1], diceY[1], 3, 4, dieB, diceColor < 3 ? 0 : 16777215);
            } else
            {
                dieAnimB.state = 0;
                dieAnimB.draw(0, 0, 0, false);
            }
            markDirty(dieAnimB.getBounds());
            // When both dice have nearly stopped, or 2.5 s after the roll, they are centred in
            // five easing steps (subState 10).
            if(isAtRest(0) && isAtRest(1))
            {
                dieAnimA.setState(1);
                dieAnimB.setState(1);
                timerDeadline = System.currentTimeMillis();
                leftDie = diceX[0] < diceX[1] ? 0 : 1;
                slideSteps = 5;
                subState = 10;
            }
            if(System.currentTimeMillis() - timerDeadline >= 2500L)
            {
                dieAnimA.setState(1);
                dieAnimB.setState(1);
                timerDeadline = System.currentTimeMillis();
                leftDie = diceX[0] < diceX[1] ? 0 : 1;
                slideSteps = 5;
                subState = 10;
            }
            // Select skips the rolling and centres the dice at once.
            if((pressedKeys & 0x102000) != 0)
            {
                startRollPhase();
                subState = 9;
            }
        }
        // Tutorial prompts may change subState again after the step above.
        if(gameMode == 4)
        {
            updateMenuText();
        }
    }

    /**
     * Opens a message as playTurn's subState 14 and remembers the step to resume. Kind 4 starts
     * with the first choice highlighted; every other kind starts on the second.
     */
    final void showMessage(int choice, int textIndex, int kind)
    {
        messageChoice = choice;
        pendingText = text(textIndex);
        // Some texts get a name or a follow-on line: 193 is prefixed with the mover's name and
        // replaced by 192 at stake 1, 190 and 191 with the other side's name, and 187 gets 188 or
        // 189 by stake.
        if(textIndex == 193)
        {
            pendingText = new StringBuffer().append(text(textIds[1 + currentPlayer])).append(stakeShift == 0 ? text(192) : pendingText).toString();
        }
        if(textIndex == 190 || textIndex == 191)
        {
            pendingText = new StringBuffer().append(text(textIds[1 - currentPlayer])).append(pendingText).toString();
        }
        if(textIndex == 187)
        {
            pendingText = new StringBuffer().append(pendingText).append(stakeShift == 0 ? text(188) : text(189)).toString();
        }
        if(kind != 4)
        {
            firstAnswerSelected = false;
        } else
        {
            firstAnswerSelected = true;
        }
        lastSubState = subState;
        messageKind = kind;
        subState = 14;
        if(messageKind != 2)
        {
            // Every kind except 2 shows status text 207 while the box is open.
            textId = 207;
        }
        redrawFlags |= 1;
        frameCounter = -1;
        // drawChoices ignores keys for 500 ms so a held key cannot answer at once.
        timerDeadline = System.currentTimeMillis() + 500L;
    }

    /**
     * Returns to move selection after a move, or ends the turn. With moves left it hovers over the
     * bar, or over `point` or the rearmost checker. When the dice remain but cannot be played it
     * waits a second first.
     */
    final void returnToSelection(int point)
    {
        needsRedraw = true;
        subState = 4;
        redrawFlags |= 1;
        pointFlags[point] = 3;
        if(canMoveDice())
        {
            moveStep = 1;
            markTargets(-1);
            // Checkers on the bar must enter first, so the bar is selected right away.
            if(boardState[25 + currentPlayer] != 0)
            {
                hoverPoint = 25 + currentPlayer;
                selectedPoint = hoverPoint;
                pointFlags[hoverPoint] |= 0x10;
                return;
            }
            hoverPoint = point;
            selectedPoint = -1;
            // If the remembered point is the bar or holds no checker of the mover, the cursor goes
            // to the rearmost checker.
            if(hoverPoint >= 24 || boardState[hoverPoint] * currentPlayer <= 0)
            {
                hoverPoint = rearmostPoint(currentPlayer);
            }
            pointFlags[hoverPoint] |= 0xb;
            return;
        }
        markTargets(-2);
        // Dice remain but none can be played, so the turn pauses one second in subState 16 before
        // passing.
        if(dieA == dieB && doublesLeft > 0 || dieAFree || dieBFree)
        {
            timerDeadline = System.currentTimeMillis() + 1000L;
            if(currentPlayer == 1 && gameMode != 3 || gameMode == 3)
            {
                leftOffered = false;
                rightOffered = false;
            }
            subState = 16;
            // The bonus offers are skipped once any die was used: with a double when fewer than 4
            // remain, otherwise when either die is spent.
            waitForOpponent = dieA == dieB ? doublesLeft < 4 : !dieAFree || !dieBFree;
            return;
        }
        endTurn();
    }

    /**
     * Builds the screen path for move moveIndex of moveRecord. The target is counted with the
     * moving checker so the landing height is right, and the checker is taken off its source so
     * the source stack draws without it.
     */
    final void startMoveAnim()
    {
        boolean fromTop = false;
        boolean toTop = false;
        animPending = true;
        byte fromPoint = moveRecord[1 + (moveIndex << 1) + 0];
        byte toPoint = moveRecord[1 + (moveIndex << 1) + 1];
        byte savedBoard = boardState[toPoint];
        // A blot on the target is counted as the mover's single checker, since it will be hit.
        if(boardState[toPoint] * currentPlayer < 0)
        {
            boardState[toPoint] = (byte)currentPlayer;
        } else
        {
            boardState[toPoint] += currentPlayer;
        }
        int fromX;
        int fromY;
        if(fromPoint < 24)
        {
            // Checkers on points 0–11 hang from the top row and the others stand on the bottom
            // row; the stack height gives the position of the top checker.
            fromX = pointX(fromPoint) - 8;
            int height = stackHeight(fromPoint, 78);
            if(fromPoint < 12)
            {
                fromY = 51 + height - 18;
                fromTop = true;
            } else
            {
                fromY = 229 - height;
            }
        } else
        {
            // Bar checkers sit at x 112; side -1 stacks downward from y 144 and side +1 upward
            // from y 130.
            int height = stackHeight(fromPoint, 76);
            if(fromTop = currentPlayer == -1)
            {
                fromX = 112;
                fromY = 144 + height;
            } else
            {
                fromX = 112;
                fromY = 130 - height;
            }
        }
        int toX;
        int toY;
        if(toPoint < 24)
        {
            toX = pointX(toPoint) - 8;
            int height = stackHeight(toPoint, 78);
            if(toPoint < 12)
            {
                toY = 51 + height - 18;
                toTop = true;
            } else
            {
                toY = 229 - height;
            }
        } else
        {
            stackHeight(toPoint, 76);
            // Borne-off checkers line up leftward from x 221, 5 pixels each, in the top tray for
            // side -1 and the bottom tray for side +1.
            toX = 221 - 5 * (Math.abs(boardState[26 + currentPlayer]) - 1);
            if(toTop = currentPlayer == -1)
            {
                toY = 26;
            } else
            {
                toY = 235;
            }
        }
        moveAnimCount = 0;
        // A move within the same half first lifts the checker 3 pixels off the stack and sets it
        // down at the end.
        if(fromTop == toTop)
        {
            animPointsX[moveAnimCount] = fromX;
            animPointsY[moveAnimCount] = fromY;
            moveAnimCount++;
            fromY += fromTop ? 3 : -3;
            toY += toTop ? 3 : -3;
        }
        int spare = 0;
        int totalSteps;
        // Two frames plus one per 8 pixels of travel, capped at 17, so the lift, 18 points and the
        // drop fit the 20-slot arrays. A 68-pixel move gives 2 + 8 = 10 steps, 11 path points plus
        // 2 lift points.
        if((totalSteps = 2 + (Math.abs(toX - fromX) + Math.abs(toY - fromY)) / 8) >= 18)
        {
            totalSteps = 17;
        }
        for(int i = 0; i <= totalSteps; i++)
        {
            animPointsX[moveAnimCount] = (toX * i + fromX * (totalSteps - i)) / totalSteps;
            animPointsY[moveAnimCount] = (toY * i + fromY * (totalSteps - i)) / totalSteps;
            moveAnimCount++;
        }
        if(fromTop == toTop)
        {
            animPointsX[moveAnimCount] = toX;
            animPointsY[moveAnimCount] = toY - (toTop ? 3 : -3);
            moveAnimCount++;
        }
        moveAnimIndex = 0;
        // The checker is lifted off its source for display and the target count is restored.
        // advanceMoveAnim adds the checker back before applying the real move.
        boardState[fromPoint] -= currentPlayer;
        boardState[toPoint] = savedBoard;
    }

    /**
     * Applies the finished move through movePiece, records it for undo and uses up its dice. It
     * then starts the next move, shows the hint question, or ends the turn.
     */
    final void advanceMoveAnim()
    {
        byte fromPoint = moveRecord[1 + (moveIndex << 1) + 0];
        byte toPoint = moveRecord[1 + (moveIndex << 1) + 1];
        boardState[fromPoint] += currentPlayer;
        movePiece(fromPoint, toPoint, false);
        pushUndo(fromPoint, toPoint);
        afterMove(fromPoint, toPoint);
        moveIndex++;
        if(moveIndex < moveRecord[0])
        {
            startMoveAnim();
            return;
        }
        animPending = false;
        // Hint moves stay on the board until subState 11 either accepts them or takes them back.
        if(hintRequested)
        {
            needsRedraw = false;
            firstAnswerSelected = true;
            messageKind = 3;
            textId = 207;
            redrawFlags |= 1;
            subState = 11;
            return;
        }
        endTurn();
    }

    /**
     * Before the computer rolls, it may offer a double; otherwise it rolls at once.
     */
    final void tryCpuDouble()
    {
        boolean offer = false;
        PatternEvaluator.loadBoard((byte)stakeShift, (stakeShift & 1) != ownerParity, boardState, false);
        // A double restored from a save, still unanswered, is offered again.
        if(doublingSkipped)
        {
            offer = true;
        } else
        if(stakeShift < 6 && ((stakeShift & 1) != ownerParity || stakeShift == 0))
        {
            // Offers only when the stake is centred or on the computer's side, below 64, and the
            // evaluation lies within -4..4. The odds are 50% when side +1 has 4 points, 10% when
            // the computer has 3 or 4, otherwise 20%.
            int score = PatternEvaluator.evaluate(true);
            int roll = (int)nextRandom(100L);
            boolean close = score >= -4 && score <= 4;
            if(matchPoints[2] == 4)
            {
                offer = close & roll < 50;
            } else
            if(matchPoints[0] != 4 && matchPoints[0] != 3)
            {
                offer = close & roll < 20;
            } else
            {
                offer = close & roll < 10;
            }
        }
        if(offer)
        {
            doublingSkipped = true;
            // The first double comes from side -1, so ownerParity becomes 1 and every panel is
            // repainted with the stake moved.
            if(stakeShift == 0)
            {
                ownerParity = 1;
                redrawFlags |= 0x3f;
            }
            saveGame(gameMode);
            showMessage(2, 193, 4);
            return;
        }
        rollDice();
    }

    /**
     * Finishes the current side's turn. Dice and selection are cleared, the side is switched if
     * the game goes on, and the next step is chosen by mode.
     */
    final void endTurn()
    {
        doublingSkipped = false;
        // Swaps hover memory: the side about to move gets back the point it last used.
        nextPoint = prevPoint;
        prevPoint = hoverPoint;
        selectedPoint = -1;
        moveStep = 1;
        dieA = -1;
        dieB = -1;
        dieAFree = false;
        dieBFree = false;
        doublesLeft = 0;
        needsRedraw = false;
        redrawFlags |= 2;
        if(gameEnded())
        {
            frameCounter = -1;
            gameState = 4;
        } else
        {
            currentPlayer = -currentPlayer;
            // While the stake is still 1, its marker follows the side to move, so both bars and
            // name panels are repainted.
            if(stakeShift == 0 && gameMode != 4)
            {
                redrawFlags |= 0x32;
                redrawFlags |= 0xd;
            }
            if(gameMode == 4)
            {
                if(currentPlayer == -1)
                {
                    // In the tutorial, side -1's turn waits for a key in subState 19; the held
                    // press is cleared so it does not skip ahead.
                    pressedKeys = 0;
                    subState = 19;
                } else
                {
                    subState = 0;
                }
            } else
            if(gameMode == 3)
            {
                subState = 0;
            } else
            if(currentPlayer == -1)
            {
                tryCpuDouble();
            } else
            {
                subState = 0;
                redrawFlags |= 1;
            }
        }
        saveGame(gameMode);
        // hasMove ignores the dice, so this passes only a side that cannot move with any roll,
        // after a one-second pause.
        if(!hasMove())
        {
            timerDeadline = System.currentTimeMillis() + 1000L;
            subState = 16;
            redrawFlags |= 1;
            waitForOpponent = (gameMode == 1 || gameMode == 2) && currentPlayer == -1;
        }
    }

    // Tutorial prompts
    final void updateMenuText()
    {
        // Runs after every tutorial frame. It cancels any search request and sets the top-bar
        // prompt for the current step, showing each one-time hint through tryShowHint before the
        // usual prompt.
        aiMovePending = false;
        textId = 27;
        redrawFlags |= 1;
        switch(subState)
        {
        case 0:
            if(tutorialStage == 1 && tryShowHint(2))
            {
                return;
            }
            textId = 161;
            return;

        case 1:
            textId = 162;
            return;

        case 4:
            if(tutorialStage == 1 && tryShowHint(3))
            {
                return;
            }
            if(selectedPoint == -1)
            {
                // Hints on picking a checker come only once a die is used: with a double once
                // fewer than 4 remain, otherwise once either die is used.
                if(!dieAFree || !dieBFree || dieA == dieB && doublesLeft < 4)
                {
                    if(tutorialStage == 0 && tryShowHint(1))
                    {
                        return;
                    }
                    if(tutorialStage == 1 && tryShowHint(4))
                    {
                        return;
                    }
                    if(tutorialStage == 2 && tryShowHint(5))
                    {
                        return;
                    }
                }
                // Prompt 163 shows on the first selection while the cursor is still on point 0;
                // after that 164 is used.
                if(hoverPoint == 0 && firstDraw)
                {
                    textId = 163;
                    return;
                }
                firstDraw = false;
                textId = 164;
                return;
            }
            if(hoverPoint == selectedPoint)
            {
                // When a bear-off target for side +1 is marked, prompt 169 explains it.
                if((pointFlags[27] & 4) != 0)
                {
                    textId = 169;
                    return;
                }
                if(tutorialStage == 0 && tryShowHint(0))
                {
                    return;
                }
                textId = 165;
                return;
            }
            textId = 166;
            return;

        case 5:
            textId = 168;
            // While the move timer is still running, the step goes back to waiting in subState 6.
            if(timerDeadline > System.currentTimeMillis())
            {
                subState = 6;
                return;
            }
            break;

        case 6:
            textId = 168;
            return;

        case 14:
            // Dismissing a tutorial hint (choice 8) clears its heading and resumes the interrupted
            // step.
            if((pressedKeys & 0xd02000) != 0 && messageChoice == 8)
            {
                selectedOption = -1;
                subState = lastSubState;
                return;
            }
            break;

        case 18:
            // Each stage intro shows text 157 + tutorialStage for two seconds. Then stage 0 waits for a
            // key, stage 1 rolls its fixed dice and stage 2 starts at once.
            if(frameCounter == 0)
            {
                timerDeadline = System.currentTimeMillis() + 2000L;
            }
            textId = 157 + tutorialStage;
            if(timerDeadline < System.currentTimeMillis())
            {
                switch(tutorialStage)
                {
                case 0:
                    textId = 160;
                    if((pressedKeys & 0x102000) != 0)
                    {
                        subState = 0;
                    }
                    break;

                case 1:
                    timerDeadline = System.currentTimeMillis() + 2000L;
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
                pressedKeys = 0;
                return;
            }
            break;

        case 19:
            if(tutorialStage == 2)
            {
                if(tutorialStage == 2 && tryShowHint(6))
                {
                    return;
                }
                textId = 170;
            } else
            {
                textId = 167;
            }
            if((pressedKeys & 0x102000) != 0)
            {
                // A key after a stage starts the next one; after the third, the tutorial is marked
                // done and saved, and either the menu or the pending match follows.
                tutorialStage++;
                if(tutorialStage < 3)
                {
                    startGame(false);
                    subState = 18;
                    frameCounter = -1;
                    return;
                }
                firstGame = 1;
                saveGame(0);
                if(pendingMode == 0)
                {
                    setMenu(0);
                    return;
                }
                startNewMatch();
            }
            break;

        case 20:
            if(frameCounter == 0)
            {
                // At frameCounter 0 the queued intro text is shown as a hint. After it is
                // dismissed, the queue advances 172, 173, 27 with frameCounter -1, so the next
                // text opens on the following frame.
                if(pendingTextId != 27)
                {
                    showMessage(8, pendingTextId, 2);
                    return;
                }
                textId = 207;
                // The closing step draws a framed box of texts 174–176 once and waits for a key.
                backGraphics.setClip(0, 0, 240, 320);
                backGraphics.setColor(16776960);
                backGraphics.drawRect(129, 151, 102, 77);
                textLayer.drawText(text(174), 181, 163, 1);
                textLayer.drawText(text(175), 181, 182, 1);
                textLayer.drawText(text(176), 181, 201, 1);
                return;
            }
            if(pendingTextId == 172)
            {
                frameCounter = -1;
                pendingTextId = 173;
                return;
            }
            if(pendingTextId == 173)
            {
                frameCounter = -1;
                pendingTextId = 27;
                return;
            }
            textId = 207;
            if((pressedKeys & 0xd02000) != 0)
            {
                frameCounter = -1;
                subState = 18;
                requestFullRedraw();
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Shows hint `hint` (text 179 + hint) once per tutorial run. Hints 5 and 6 also get a heading,
     * 178 and 177. Returns whether the hint was shown.
     */
    final boolean tryShowHint(int hint)
    {
        if(!optionTaken[hint])
        {
            showMessage(8, 179 + hint, 2);
            optionTaken[hint] = true;
            if(hint == 5)
            {
                selectedOption = 178;
            }
            if(hint == 6)
            {
                selectedOption = 177;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor in response to a direction key. Without a selection it jumps to the next
     * point holding the mover's checkers; with one it jumps to the next marked target and previews
     * the move there. Points are scanned in a ring from start + step within [low, high).
     */
    final void moveSelection()
    {
        int step = 1;
        int low = 0;
        int high = 24;
        redrawFlags |= 2;
        int start = hoverPoint;
        // From the bar or a tray, a sideways key restarts the scan at the nearer end of the row.
        if(hoverPoint >= 24)
        {
            if(hoverPoint < 26)
            {
                step = -1;
                if((pressedKeys & 0x1004) != 0)
                {
                    start = 18;
                } else
                {
                    start = 24;
                }
            } else
            if((pressedKeys & 0x1004) != 0)
            {
                start = 5;
            } else
            {
                start = -1;
            }
        } else
        if((pressedKeys & 0x1004) != 0)
        {
            // Points rise leftward on the top row (point 0 at x 223, point 11 at x 16) and
            // rightward on the bottom row, so the left key steps +1 on the top row and -1 on the
            // bottom row.
            if(hoverPoint >= 12)
            {
                step = -1;
            }
        } else
        if((pressedKeys & 0x4020) != 0)
        {
            if(hoverPoint < 12)
            {
                step = -1;
            }
        } else
        if((pressedKeys & 0x402) != 0)
        {
            // Up (key code -1 or digit 2) goes to side -1's tray when it is a marked target;
            // otherwise it jumps from the bottom row to the top row, or does nothing on the top
            // row.
            if((pointFlags[25] & 4) != 0)
            {
                unmovePiece(selectedPoint, hoverPoint);
                movePiece(selectedPoint, 25, true);
                hoverPoint = 25;
                return;
            }
            // From points 18–23 the scan covers 0–11 upward from 0; from 12–17 it runs downward
            // from 11.
            if(hoverPoint >= 18)
            {
                high = 12;
                start = -1;
            } else
            {
                if(hoverPoint < 12)
                {
                    return;
                }
                step = -1;
                start = 12;
            }
        } else
        if((pressedKeys & 0x10040) != 0)
        {
            // Down goes to side +1's tray when marked; otherwise it jumps from the top row to the
            // bottom row. From points 0–5 the scan runs downward from 23 within 12–23, and from
            // 6–11 upward from 12.
            if((pointFlags[27] & 4) != 0)
            {
                unmovePiece(selectedPoint, hoverPoint);
                movePiece(selectedPoint, 27, true);
                hoverPoint = 27;
                return;
            }
            if(hoverPoint < 6)
            {
                step = -1;
                low = 12;
                start = 24;
            } else
            {
                if(hoverPoint >= 12)
                {
                    return;
                }
                start = 11;
            }
        }
        // first wraps into range, and the do-while stops once it comes back to it, so one full
        // ring is scanned at most.
        int first = start + step;
        int stop = first;
        int point = first;
        if(first >= high)
        {
            point = low;
        }
        if(point < low)
        {
            point = high - 1;
        }
        do
        {
            if(selectedPoint == -1)
            {
                if(boardState[point] * currentPlayer > 0)
                {
                    pointFlags[hoverPoint] &= ~8;
                    pointFlags[hoverPoint] |= 3;
                    hoverPoint = point;
                    pointFlags[hoverPoint] |= 0xb;
                    return;
                }
            } else
            if((pointFlags[point] & 4) != 0)
            {
                // The previous preview is taken back before the new one is applied, so the board
                // always shows the original position plus one previewed move.
                unmovePiece(selectedPoint, hoverPoint);
                movePiece(selectedPoint, point, true);
                hoverPoint = point;
                return;
            }
            if((point += step) >= high)
            {
                point = low;
            }
            if(point < low)
            {
                point = high - 1;
            }
        } while(point != stop);
    }

    /**
     * Moves moveStep checkers of the current side and hits blots on the way. With select set, the
     * selection bit moves from the source to the target.
     */
    final void movePiece(int from, int to, boolean select)
    {
        if(from == to)
        {
            return;
        }
        // The direction comes from the source's colour, read before the checkers are taken away.
        int dir = boardState[from] > 0 ? 1 : -1;
        if(select)
        {
            pointFlags[from] &= ~0x18;
            pointFlags[to] |= 0x10;
        }
        pointFlags[from] |= 3;
        pointFlags[to] |= 3;
        boardState[from] -= currentPlayer * moveStep;
        // Bar entries are mapped to a virtual point one step before the board, -1 for side +1 and
        // 24 for side -1. A die value then lands on the entry point: side +1 with a 3 enters at -1
        // + 3 = 2.
        if(from >= 24)
        {
            if(from < 26)
            {
                dir = -1;
                from = 24;
            } else
            {
                dir = 1;
                from = -1;
            }
        }
        // With a double, every landing along the path is checked for a blot, up to the target.
        if(dieA == dieB)
        {
            int point = from;
            do
            {
                point += dir * dieA;
                if(0 > point || point >= 24)
                {
                    break;
                }
                hitPiece(point);
            } while(point != to);
        } else
        if(to < 24)
        {
            // A combined move of both dice also hits a blot on the point used by die A, or, if
            // there is none, on the point used by die B.
            hitPiece(to);
            if((to - from) * dir == dieA + dieB && !hitPiece(from + dieA * dir))
            {
                hitPiece(from + dieB * dir);
            }
        } else
        {
            // For a bear-off, the two single-die landing points are checked when both are on the
            // board.
            int viaA = from + dieA * dir;
            int viaB = from + dieB * dir;
            if(0 <= viaA && viaA < 24 && 0 <= viaB && viaB < 24 && !hitPiece(viaA))
            {
                hitPiece(viaB);
            }
        }
        boardState[to] += currentPlayer * moveStep;
    }

    /**
     * A lone opponent checker on `point` goes to its own bar (entry 25 - currentPlayer), and the
     * point is recorded so the hit can be undone. hitStack holds 4 entries, the most one double's
     * path can hit.
     */
    final boolean hitPiece(int point)
    {
        if(boardState[point] * currentPlayer == -1)
        {
            boardState[25 - currentPlayer] += -currentPlayer;
            pointFlags[25 - currentPlayer] |= 1;
            boardState[point] -= -currentPlayer;
            pointFlags[point] |= 3;
            hitStack[hitCount] = point;
            hitCount++;
            return true;
        }
        return false;
    }

    /**
     * Appends a 13-byte record with the target and source, the dice flags and hits from after the
     * move, and the dice count, group size and hit scores from before afterMove. Pushing a record
     * ends the redo history at this point.
     */
    final void pushUndo(int from, int to)
    {
        moveBytes[moveLen++] = (byte)to;
        moveBytes[moveLen++] = (byte)from;
        moveBytes[moveLen++] = (byte)(dieAFree ? 1 : 0);
        moveBytes[moveLen++] = (byte)(dieBFree ? 1 : 0);
        moveBytes[moveLen++] = (byte)hitCount;
        for(int i = 0; i < 4; i++)
        {
            moveBytes[moveLen++] = (byte)hitStack[i];
        }
        moveBytes[moveLen++] = (byte)doublesLeft;
        moveBytes[moveLen++] = (byte)moveStep;
        moveBytes[moveLen++] = (byte)hitTotals[0];
        moveBytes[moveLen++] = (byte)hitTotals[2];
        moveMark = moveLen;
    }

    /**
     * If the hovered point shows a previewed move, it is taken back. Then all target marks are
     * cleared.
     */
    final void clearSelection()
    {
        if((pointFlags[hoverPoint] & 0x10) != 0)
        {
            unmovePiece(selectedPoint, hoverPoint);
            pointFlags[selectedPoint] = 3;
        }
        pointFlags[hoverPoint] = 3;
        markTargets(-2);
    }

    /**
     * Takes back every move of this turn, newest first, and drops any preview.
     */
    final void undoAll()
    {
        while(moveLen > 0)
        {
            undoOne();
        }
        clearSelection();
        moveStep = 1;
    }

    /**
     * Pops the newest record without lowering moveMark, so redoOne can replay it. Fields are read
     * in the reverse of pushUndo's order.
     */
    final void undoOne()
    {
        if(moveLen == 0)
        {
            return;
        }
        clearSelection();
        pointFlags[hoverPoint] &= ~0x1c;
        pointFlags[hoverPoint] |= 3;
        hitTotals[2] = moveBytes[--moveLen];
        hitTotals[0] = moveBytes[--moveLen];
        moveStep = moveBytes[--moveLen];
        doublesLeft = moveBytes[--moveLen];
        for(int i = 3; i >= 0; i--)
        {
            hitStack[i] = moveBytes[--moveLen];
        }
        hitCount = moveBytes[--moveLen];
        dieBFree = moveBytes[--moveLen] == 1;
        dieAFree = moveBytes[--moveLen] == 1;
        byte from = moveBytes[--moveLen];
        unmovePiece(from, moveBytes[--moveLen]);
        // Returns the cursor to the restored source point, selection cleared.
        returnToSelection(from);
        redrawFlags |= 2;
    }

    /**
     * Replays the record just above moveLen. It marks targets from the source so movePiece and
     * afterMove see the same pointMarkers as the first time.
     */
    final void redoOne()
    {
        if(moveLen == moveMark)
        {
            return;
        }
        clearSelection();
        byte to = moveBytes[moveLen++];
        byte from = moveBytes[moveLen++];
        dieAFree = moveBytes[moveLen++] == 1;
        dieBFree = moveBytes[moveLen++] == 1;
        hitCount = moveBytes[moveLen++];
        for(int i = 0; i < 4; i++)
        {
            hitStack[i] = moveBytes[moveLen++];
        }
        doublesLeft = moveBytes[moveLen++];
        moveStep = moveBytes[moveLen++];
        hitTotals[0] = moveBytes[moveLen++];
        hitTotals[2] = moveBytes[moveLen++];
        markTargets(from);
        movePiece(from, to, true);
        afterMove(from, to);
        markTargets(-2);
        returnToSelection(to);
        redrawFlags |= 2;
    }

    /**
     * Reverses a move of moveStep checkers and returns every blot in hitStack from the opponent's
     * bar to its point.
     */
    final void unmovePiece(int from, int to)
    {
        if(from == to)
        {
            return;
        }
        pointFlags[to] &= ~0x10;
        pointFlags[to] |= 3;
        pointFlags[from] |= 0x13;
        boardState[to] -= currentPlayer * moveStep;
        boardState[from] += currentPlayer * moveStep;
        for(int i = 0; i < hitCount; i++)
        {
            boardState[hitStack[i]] += -currentPlayer;
            boardState[25 - currentPlayer] -= -currentPlayer;
            pointFlags[hitStack[i]] |= 1;
            pointFlags[25 - currentPlayer] |= 1;
        }
        hitCount = 0;
    }

    /**
     * Rectangles are left, top, right, bottom. Returns the shared rectBuffer, overwritten by the
     * next call, or null when they do not overlap.
     */
    final int[] intersect(int[] first, int[] second)
    {
        rectBuffer[0] = first[0] > second[0] ? first[0] : second[0];
        rectBuffer[2] = first[2] < second[2] ? first[2] : second[2];
        if(rectBuffer[2] < rectBuffer[0])
        {
            return null;
        }
        rectBuffer[1] = first[1] > second[1] ? first[1] : second[1];
        rectBuffer[3] = first[3] < second[3] ? first[3] : second[3];
        if(rectBuffer[3] < rectBuffer[1])
        {
            return null;
        }
        return rectBuffer;
    }

    /**
     * Rectangles beyond the tenth are dropped, so their areas are not repainted on the next frame.
     */
    final void addDrawRegion(int x, int y, int width, int height)
    {
        int index;
        if((index = drawRegionCount << 2) < 40)
        {
            drawRegions[index + 0] = x;
            drawRegions[index + 1] = y;
            drawRegions[index + 2] = width;
            drawRegions[index + 3] = height;
            drawRegionCount++;
        }
    }

    // Records a dirty rectangle and flags the board points it covers
    final void markDirty(int[] rect)
    {
        // Each quadrant is 102×78 pixels with 6 points 17 pixels wide. In the top-right quadrant,
        // for example, a box from x 150 to 170 spans columns (150-130)/17 = 1 to (170-130)/17 = 2,
        // so points 4 and 3 are flagged.
        addDrawRegion(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        boundsRect[0] = 130;
        boundsRect[1] = 51;
        boundsRect[2] = boundsRect[0] + 102;
        boundsRect[3] = boundsRect[1] + 78;
        int[] overlap;
        if((overlap = intersect(rect, boundsRect)) != null)
        {
            int first = (overlap[0] - boundsRect[0]) / 17;
            int last = (overlap[2] - boundsRect[0]) / 17;
            for(int i = first; i <= last && i < 6; i++)
            {
                pointFlags[5 - i] |= 3;
            }
        }
        boundsRect[0] = 8;
        boundsRect[1] = 51;
        boundsRect[2] = boundsRect[0] + 102;
        boundsRect[3] = boundsRect[1] + 78;
        if((overlap = intersect(rect, boundsRect)) != null)
        {
            int first = (overlap[0] - boundsRect[0]) / 17;
            int last = (overlap[2] - boundsRect[0]) / 17;
            for(int i = first; i <= last && i < 6; i++)
            {
                pointFlags[11 - i] |= 3;
            }
        }
        boundsRect[0] = 8;
        boundsRect[3] = 229;
        boundsRect[2] = boundsRect[0] + 102;
        boundsRect[1] = boundsRect[3] - 78;
        if((overlap = intersect(rect, boundsRect)) != null)
        {
            int first = (overlap[0] - boundsRect[0]) / 17;
            int last = (overlap[2] - boundsRect[0]) / 17;
            for(int i = first; i <= last && i < 6; i++)
            {
                pointFlags[12 + i] |= 3;
            }
        }
        boundsRect[0] = 130;
        boundsRect[3] = 229;
        boundsRect[2] = boundsRect[0] + 102;
        boundsRect[1] = boundsRect[3] - 78;
        if((overlap = intersect(rect, boundsRect)) != null)
        {
            int first = (overlap[0] - boundsRect[0]) / 17;
            int last = (overlap[2] - boundsRect[0]) / 17;
            for(int i = first; i <= last && i < 6; i++)
            {
                pointFlags[18 + i] |= 3;
            }
        }
        // A box touching the bar column flags both bar entries.
        boundsRect[0] = 112;
        boundsRect[1] = 54;
        boundsRect[2] = 129;
        boundsRect[3] = 220;
        if(intersect(rect, boundsRect) != null)
        {
            pointFlags[24] |= 3;
            pointFlags[26] |= 3;
        }
        // During play and on the opponent intro, the two-line edge under the board is drawn again
        // because sprites may cover it.
        if(gameState == 6 || gameState == 8)
        {
            int spare = 0;
            backGraphics.setColor(8917265);
            backGraphics.drawLine(6, 230, 112, 230);
            backGraphics.drawLine(127, 230, 233, 230);
            backGraphics.setColor(5570560);
            backGraphics.drawLine(6, 231, 112, 231);
            backGraphics.drawLine(127, 231, 233, 231);
        }
    }

    /**
     * Marks the whole screen dirty: one full-screen rectangle, every panel bit and a redraw of
     * every board entry.
     */
    final void requestFullRedraw()
    {
        drawRegionCount = 1;
        drawRegions[0] = 0;
        drawRegions[1] = 0;
        drawRegions[2] = 240;
        drawRegions[3] = 320;
        redrawFlags = 63;
        for(int i = 0; i < 28; i++)
        {
            pointFlags[i] |= 3;
        }
    }

    /**
     * Draws `sheet` once per dirty rectangle, clipped to that rectangle, so only changed areas are
     * repainted.
     */
    final void drawClipped(SpriteSheet sheet, int x, int y)
    {
        for(int i = 0; i < drawRegionCount; i++)
        {
            int index = i << 2;
            backGraphics.setClip(0, 0, 240, 320);
            backGraphics.clipRect(drawRegions[index + 0], drawRegions[index + 1], drawRegions[index + 2], drawRegions[index + 3]);
            sheet.drawImage(x, y, 0);
        }
    }

    /**
     * Repaints the 35-pixel strip above the bottom bar and resets the clip.
     */
    final void drawBottomBar()
    {
        backGraphics.setClip(0, 0, 240, 320);
        backGraphics.clipRect(0, 263, 240, 35);
        dividerSprite.drawImage(0, 263, 0);
        backGraphics.setClip(0, 0, 240, 320);
    }

    final void drawInfo()
    {
        // Top panels are repainted every frame only while a status text is shown and the stake is
        // not drawn in the bottom bar.
        boolean topDirty = !((stakeShift & 1) == ownerParity && (stakeShift != 0 || currentPlayer != -1) || textId == 26);
        // A new text restarts its two-part display from the first half.
        if(textId != lastTextId)
        {
            lastTextId = textId;
            scrollPhase = 1;
            textScrollTime = 0L;
        }
        // Top-left panel: side -1's name. If the stake marker belongs in the top bar, that bar is
        // also repainted, since the marker overlaps it.
        if((redrawFlags & 4) != 0 || topDirty)
        {
            frameLayer.drawImage(0, 22, 0);
            textLayer.drawText(text(textIds[0]), 60, 25, 1);
            if((stakeShift & 1) != ownerParity || stakeShift == 0 && currentPlayer == -1)
            {
                redrawFlags |= 1;
            }
        }
        // Top-right tray with side -1's borne-off checkers, framed yellow when it is a target and
        // green when selected.
        if((redrawFlags & 8) != 0 || (pointFlags[25] & 1) != 0 || topDirty)
        {
            scoreBar.drawImage(120, 22, 0);
            drawBorneOff(-1, 26);
            if((pointFlags[25] & 0x14) != 0)
            {
                backGraphics.setColor((pointFlags[25] & 0x10) != 0 ? 65280 : 16776960);
                backGraphics.drawRect(121, 23, 116, 19);
            }
            pointFlags[25] &= ~1;
            if((stakeShift & 1) != ownerParity || stakeShift == 0 && currentPlayer == -1)
            {
                redrawFlags |= 1;
            }
        }
        if((redrawFlags & 1) != 0)
        {
            boardLayer.drawImage(0, 0, 2);
            if(textId != 26)
            {
                String line;
                int split;
                // A '|' splits a long text into halves that alternate every 1.5 s. "Roll|now" with
                // the '|' at 4 shows "Roll..." and then "...now".
                if((split = (line = text(textId)).indexOf(124)) > 0)
                {
                    // Long texts alternate between their two halves
                    if(textScrollTime < System.currentTimeMillis())
                    {
                        textScrollTime = System.currentTimeMillis() + 1500L;
                        redrawFlags |= 1;
                        if(scrollPhase == 0)
                        {
                            scrollPhase = split + 1;
                        } else
                        {
                            scrollPhase = 0;
                            textScrollOffset = split;
                        }
                    }
                    if(scrollPhase == 0)
                    {
                        line = new StringBuffer().append(line.substring(scrollPhase, textScrollOffset)).append("...").toString();
                    } else
                    {
                        line = new StringBuffer().append("...").append(line.substring(scrollPhase)).toString();
                    }
                }
                textLayer.drawText(line, 120, 1, 1);
            } else
            {
                // Without status text, the top bar shows the stake marker when side -1 holds it,
                // and in mode 3 also the double icon while side -1 may still double.
                if((stakeShift & 1) != ownerParity || stakeShift == 0 && currentPlayer == -1)
                {
                    iconSprites[4].drawFrame(0, 106, 0, 0);
                    if(gameMode == 3 && subState == 0 && gameState == 6 && currentPlayer == -1 && stakeShift < 6)
                    {
                        iconSprites[5].drawFrame(0, 101, 12, 0);
                    }
                    int x = 119;
                    if(stakeShift == 0)
                    {
                        x -= 2;
                    }
                    textLayer.drawText(new StringBuffer().append("").append(1 << stakeShift).toString(), x, 5, 1);
                }
                // During move selection in modes 1 and 2, an icon is drawn at the top-left.
                if(gameMode != 3 && gameMode != 4 && subState == 4 && gameState == 6)
                {
                    iconSprites[1].drawFrame(0, 1, 0, 0);
                }
                // Unlocked bonuses show as icons while side +1 selects moves or waits.
                if((currentPlayer == 1 && gameMode != 4 || gameMode == 3) && (subState == 16 || subState == 4) && gameState == 6)
                {
                    if(canDouble)
                    {
                        iconSprites[6].drawFrame(0, 214, 3, 0);
                    }
                    if(canLeftBonus)
                    {
                        iconSprites[7].drawFrame(0, 190, -1, 0);
                    }
                }
            }
        }
        // Bottom-left panel: side +1's name.
        if((redrawFlags & 0x10) != 0)
        {
            pipLayer.drawImage(0, 230, 0);
            textLayer.drawText(text(textIds[2]), 60, 235, 1);
            if((stakeShift & 1) == ownerParity && stakeShift != 0 || stakeShift == 0 && currentPlayer == 1)
            {
                redrawFlags |= 2;
            }
        }
        if((redrawFlags & 0x20) != 0 || (pointFlags[27] & 1) != 0)
        {
            borderPart.drawImage(120, 230, 0);
            drawBorneOff(1, 235);
            if((pointFlags[27] & 0x14) != 0)
            {
                backGraphics.setColor((pointFlags[27] & 0x10) != 0 ? 65280 : 16776960);
                backGraphics.drawRect(121, 232, 116, 19);
            }
            pointFlags[27] &= ~1;
            if((stakeShift & 1) == ownerParity && stakeShift != 0 || stakeShift == 0 && currentPlayer == 1)
            {
                redrawFlags |= 2;
            }
        }
        if((redrawFlags & 2) != 0)
        {
            boardLayer.drawImage(0, 298, 0);
            if((stakeShift & 1) == ownerParity && stakeShift != 0 || stakeShift == 0 && currentPlayer == 1)
            {
                iconSprites[4].drawFrame(0, 106, 294, 0);
                if(subState == 0 && currentPlayer == 1 && stakeShift < 6 && gameMode != 4 && gameState == 6)
                {
                    iconSprites[5].drawFrame(0, 101, 306, 0);
                }
                int x = 119;
                if(stakeShift == 0)
                {
                    x -= 2;
                }
                textLayer.drawText(new StringBuffer().append("").append(1 << stakeShift).toString(), x, 299, 1);
            }
            // Undo and redo icons appear only when there is something to undo or redo.
            if(moveLen != 0 && subState == 4 && gameState == 6)
            {
                iconSprites[2].drawFrame(0, 151, 301, 0);
            }
            if(subState == 4 && moveLen != moveMark && gameState == 6)
            {
                iconSprites[3].drawFrame(0, 186, 301, 0);
            }
            iconSprites[0].drawFrame(0, 4, 309, 0);
            int x = 21;
            for(int i = 0; i < 4; i++)
            {
                pipMarker.drawFrame(0, x, 301, 0);
                x += 16;
            }
            int markerX = 21;
            // Four die slots: with a double they show one marker per die left, and the dice the
            // hovered target would use are lit (imageIndex 1); otherwise only unused dice show,
            // lit when the target uses them.
            if(dieA == dieB)
            {
                int used = pointMarkers[hoverPoint] & 7;
                for(int i = 0; i < doublesLeft; i++)
                {
                    if(i < used)
                    {
                        pipMarker.imageIndex = 1;
                    } else
                    {
                        pipMarker.imageIndex = 0;
                    }
                    pipMarker.drawFrame(dieA, markerX, 301, 0);
                    markerX += 16;
                }
            } else
            {
                if(dieAFree)
                {
                    pipMarker.imageIndex = (pointMarkers[hoverPoint] & 8) != 0 ? 1 : 0;
                    pipMarker.drawFrame(dieA, 21, 301, 0);
                }
                if(dieBFree)
                {
                    pipMarker.imageIndex = (pointMarkers[hoverPoint] & 0x10) != 0 ? 1 : 0;
                    pipMarker.drawFrame(dieB, 37, 301, 0);
                }
            }
        }
        // Every panel flag is consumed here, so a request made later in the frame waits for the
        // next one.
        redrawFlags = 0;
    }

    // Borne-off checkers of one side
    final void drawBorneOff(int side, int y)
    {
        // Checkers are drawn from x 221 leftward, 5 pixels apart, in side's colour; all 15 reach x
        // 151.
        int x = 221;
        borneOffSprite.imageIndex = checkerColors[1 + side];
        for(int i = 0; i < Math.abs(boardState[26 + side]); i++)
        {
            borneOffSprite.drawFrame(0, x, y, 0);
            x -= 5;
        }
    }

    /**
     * Draws the animated checker at its current path point and marks its 17×19 box dirty.
     */
    final void drawMovingChecker()
    {
        if(!animPending)
        {
            return;
        }
        checkerRect[0] = animPointsX[moveAnimIndex];
        checkerRect[1] = animPointsY[moveAnimIndex];
        checkerRect[2] = checkerRect[0] + 16 + 1;
        checkerRect[3] = checkerRect[1] + 18 + 1;
        checkerSprite.imageIndex = checkerColors[1 + currentPlayer];
        checkerSprite.drawFrame(0, checkerRect[0], checkerRect[1], 0);
        markDirty(checkerRect);
        // Near the bottom the checker overlaps the bottom panels, so those are repainted too.
        if(checkerRect[3] > 220)
        {
            redrawFlags |= 0x30;
        }
    }

    /**
     * Returns the x of a point's centre. Points 0–5 sit at the top right, 6–11 top left, 12–17
     * bottom left and 18–23 bottom right; point 0 gives 223, point 11 gives 16 and point 18 gives
     * 138.
     */
    final int pointX(int point)
    {
        if(point < 6)
        {
            return 130 + (5 - point) * 17 + 8;
        }
        if(point < 12)
        {
            return 8 + (11 - point) * 17 + 8;
        }
        if(point < 18)
        {
            return 8 + (point - 12) * 17 + 8;
        }
        return 130 + (point - 18) * 17 + 8;
    }

    /**
     * Redraws every point with a redraw bit, then the bar entries, and clears only bits 1 and 2.
     * Target, hover and selection bits stay, so a selected point (0x10) is redrawn every frame for
     * its blinking.
     */
    final void drawPoints()
    {
        for(int point = 0; point < 24; point++)
        {
            if((pointFlags[point] & 0x11) != 0)
            {
                int x = pointX(point);
                int tipY;
                int baseY;
                if(point < 12)
                {
                    tipY = 129;
                    baseY = 51;
                } else
                {
                    tipY = 151;
                    baseY = 229;
                }
                // Bit 2 or a selection repaints the 17×81 background strip first.
                if((pointFlags[point] & 0x12) != 0)
                {
                    int clipY = tipY > baseY ? baseY : tipY - 2;
                    int left = x - 8;
                    backGraphics.setClip(0, 0, 240, 320);
                    backGraphics.clipRect(left, clipY, 17, 81);
                    barSprite.drawImage(0, 45, 0);
                    backGraphics.setClip(0, 0, 240, 320);
                    // Top-row points also redraw two dark lines above the strip, widened at the
                    // quadrant edges (points 0, 5, 6 and 11).
                    if(point < 12)
                    {
                        backGraphics.setColor(0);
                        int lineStart = left;
                        int lineEnd = left + 17;
                        if(point == 0)
                        {
                            lineEnd++;
                        }
                        if(point == 5)
                        {
                            lineStart -= 3;
                        }
                        if(point == 6)
                        {
                            lineEnd += 2;
                        }
                        if(point == 11)
                        {
                            lineStart -= 2;
                        }
                        backGraphics.drawLine(lineStart, clipY - 1, lineEnd, clipY - 1);
                        backGraphics.drawLine(lineStart, clipY - 2, lineEnd, clipY - 2);
                    }
                }
                // Targets get a yellow triangle outline. Removing the mark sets bits 1 and 2, so
                // the background repaint erases it.
                if((pointFlags[point] & 4) != 0)
                {
                    backGraphics.setColor(16776960);
                    backGraphics.drawLine(x, tipY, x - 8, baseY);
                    backGraphics.drawLine(x, tipY, x + 8, baseY);
                }
                if(point < 12)
                {
                    baseY++;
                }
                drawStack(point, x - 8, baseY, 78, point < 12);
            }
            pointFlags[point] &= ~3;
        }
        backGraphics.setColor(8917265);
        backGraphics.drawLine(6, 230, 112, 230);
        backGraphics.drawLine(127, 230, 233, 230);
        backGraphics.setColor(5570560);
        backGraphics.drawLine(6, 231, 112, 231);
        backGraphics.drawLine(127, 231, 233, 231);
        if((pointFlags[26] & 0x11) != 0)
        {
            backGraphics.setClip(0, 0, 240, 320);
            backGraphics.clipRect(112, 51, 17, 82);
            barSprite.drawImage(0, 45, 0);
            backGraphics.setClip(0, 0, 240, 320);
            drawStack(26, 112, 130, 76, false);
            pointFlags[26] &= ~3;
        }
        if((pointFlags[24] & 0x11) != 0)
        {
            backGraphics.setClip(0, 0, 240, 320);
            backGraphics.clipRect(112, 141, 17, 82);
            barSprite.drawImage(0, 45, 0);
            backGraphics.setClip(0, 0, 240, 320);
            drawStack(24, 112, 144, 76, true);
            pointFlags[24] &= ~3;
        }
    }

    /**
     * Draws the checkers of one entry as a stack. Top-row stacks grow downward from baseY and
     * bottom-row stacks upward. The moveStep checkers nearest the board centre are shifted 3
     * pixels toward it when the point is hovered or selected.
     */
    final void drawStack(int point, int x, int baseY, int maxHeight, boolean fromTop)
    {
        // Counts are limited to 15 by the mask.
        int count = Math.abs(boardState[point]) & 0xf;
        int side = boardState[point] > 0 ? 1 : -1;
        if(point >= 24)
        {
            side = point < 26 ? -1 : 1;
        }
        if(count != 0)
        {
            int spacing;
            // Stacks taller than maxHeight are compressed: 8 checkers with maxHeight 78 need 112
            // pixels, so the spacing becomes (78-14)/7 = 9.
            if(count * 14 > maxHeight)
            {
                spacing = (maxHeight - 14) / (count - 1);
            } else
            {
                spacing = 14;
            }
            boolean liftLast = true;
            int y;
            int lift;
            // Uncompressed bottom stacks are drawn from their top checker down, so the lifted
            // checkers come first; compressed ones are drawn from the base upward.
            if(fromTop)
            {
                y = baseY - 3;
                lift = 3;
            } else
            {
                if(spacing == 14)
                {
                    y = baseY - 18 - spacing * (count - 1) + 3;
                    liftLast = false;
                } else
                {
                    y = baseY - 18 + 3;
                    spacing = -spacing;
                }
                lift = -3;
            }
            boolean selected;
            boolean highlighted;
            // A selected point highlights its lifted checkers on even frames only; a hovered one
            // highlights them always.
            if(selected = (pointFlags[point] & 0x10) != 0)
            {
                highlighted = (frameCounter & 1) == 0;
            } else
            {
                selected = highlighted = (pointFlags[point] & 8) != 0;
            }
            for(int i = 0; i < count; i++)
            {
                int checkerY = y;
                if(selected)
                {
                    if(liftLast)
                    {
                        if(i >= count - moveStep)
                        {
                            checkerY += lift;
                        }
                    } else
                    if(i < moveStep)
                    {
                        checkerY += lift;
                    }
                }
                checkerSprite.imageIndex = checkerColors[1 + side];
                checkerSprite.drawFrame(0, x, checkerY, 0);
                if(checkerY != y && highlighted)
                {
                    highlightSprite.drawFrame(0, x, checkerY, 0);
                }
                y += spacing;
            }
        }
    }

    /**
     * Draws die value `value` as square pips on a 3×3 grid with spacing `gap`. With size 3 and gap
     * 4, the columns sit 1, 5 and 9 pixels from the die's corner; 5 sets the four corners and the
     * centre.
     */
    final void fillPips(int x, int y, int size, int gap, int value, int color)
    {
        x++;
        y++;
        backGraphics.setColor(color);
        if(value == 6)
        {
            backGraphics.fillRect(x, y + gap, size, size);
            backGraphics.fillRect(x + (gap << 1), y + gap, size, size);
        }
        if(value > 3)
        {
            backGraphics.fillRect(x + (gap << 1), y, size, size);
            backGraphics.fillRect(x, y + (gap << 1), size, size);
        }
        if(value > 1)
        {
            backGraphics.fillRect(x, y, size, size);
            backGraphics.fillRect(x + (gap << 1), y + (gap << 1), size, size);
        }
        if((value & 1) == 1)
        {
            backGraphics.fillRect(x + gap, y + gap, size, size);
        }
    }

    /**
     * Height of a stack: 18 for the first checker plus 14 for each further one, capped at
     * maxHeight. Three checkers give 46; six give 88, capped to 78.
     */
    final int stackHeight(int point, int maxHeight)
    {
        int count;
        int height;
        if((count = Math.abs(boardState[point])) == 0)
        {
            height = 0;
        } else
        if((height = 14 * (count - 1) + 18) > maxHeight)
        {
            height = maxHeight;
        }
        return height;
    }

    /**
     * Zero counts as positive.
     */
    final int signOf(int value)
    {
        if(value < 0)
        {
            return -1;
        }
        return 1;
    }

    /**
     * Sets the four walls that keep the dice in the left half of the board: above y 52, below y
     * 228, left of x 7 and right of x 110. Entry 0 is left for the other die.
     */
    final void initBounds()
    {
        for(int i = 0; i < bounds.length; i++)
        {
            bounds[i][3] = 0;
            bounds[i][1] = 0;
            bounds[i][2] = 0;
            bounds[i][0] = 0;
        }
        bounds[1][0] = -100;
        bounds[1][1] = -100;
        bounds[1][2] = bounds[1][0] + 400;
        bounds[1][3] = 52;
        bounds[2][0] = -100;
        bounds[2][1] = 228;
        bounds[2][2] = bounds[2][0] + 400;
        bounds[2][3] = bounds[2][1] + 100;
        bounds[3][0] = -100;
        bounds[3][1] = -100;
        bounds[3][2] = 7;
        bounds[3][3] = bounds[3][1] + 400;
        bounds[4][0] = 110;
        bounds[4][1] = -100;
        bounds[4][2] = bounds[4][0] + 100;
        bounds[4][3] = bounds[4][1] + 400;
        boundsCount = 5;
    }

    /**
     * Rolls both dice, except in tutorial stages 1 and 2, which use fixed dice. It then clears the
     * undo history and starts the dice physics in subState 8.
     */
    final void rollDice()
    {
        dieA = (int)nextRandom(6L) + 1;
        dieB = (int)nextRandom(6L) + 1;
        if(gameMode == 4)
        {
            if(tutorialStage == 1)
            {
                if(currentPlayer == -1)
                {
                    dieA = 2;
                    dieB = 1;
                } else
                {
                    dieA = 1;
                    dieB = 1;
                }
            } else
            if(tutorialStage == 2)
            {
                dieA = 6;
                dieB = 4;
            }
        }
        // A re-roll under way (pendingMenu) is not saved.
        if(!pendingMenu)
        {
            saveGame(gameMode);
        }
        moveLen = 0;
        moveMark = 0;
        dieAnimA.setState(0);
        dieAnimB.setState(0);
        initPositions();
        timerDeadline = System.currentTimeMillis();
        subState = 8;
    }

    /**
     * Die 0 starts at x 8 + 33 = 41, y 129, flying up and left at full speed. Die 1 starts at x
     * 59–91 and y 129–135 at random, flying down and right.
     */
    final void initPositions()
    {
        int spareX = 0;
        int spareY = 0;
        int range;
        int left = range = 51 - dieW - 3;
        diceX[0] = 8 + left;
        diceY[0] = Math.abs(129);
        velocityX[0] = -176;
        velocityY[0] = -176;
        int offset = (int)nextRandom(range);
        diceX[1] = 59 + offset;
        diceY[1] = 129 + (int)nextRandom(22 - dieH);
        velocityX[1] = 176;
        velocityY[1] = 176;
        rebuildBounds();
    }

    /**
     * Inclusive overlap test on left, top, right, bottom rectangles; touching edges count as
     * overlapping.
     */
    final boolean overlaps(int[] first, int[] second)
    {
        if(first[0] > second[2])
        {
            return false;
        }
        if(first[2] < second[0])
        {
            return false;
        }
        if(first[1] > second[3])
        {
            return false;
        }
        if(first[3] < second[1])
        {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the obstacle list from the walls plus one box per occupied point in the left half
     * (6–17). 5 + 12 entries fill the 17-row array exactly.
     */
    final void rebuildBounds()
    {
        boundsCount = 5;
        int count = 5;
        bounds[0][3] = 0;
        bounds[0][2] = 0;
        bounds[0][1] = 0;
        bounds[0][0] = 0;
        for(int point = 6; point < 12; point++)
        {
            if(Math.abs(boardState[point]) != 0)
            {
                bounds[count][0] = 8 + (11 - point) * 17;
                bounds[count][1] = 51;
                bounds[count][2] = bounds[count][0] + 17 - 1;
                bounds[count][3] = bounds[count][1] + stackHeight(point, 78) - 1;
                count++;
            }
        }
        for(int point = 12; point < 18; point++)
        {
            if(Math.abs(boardState[point]) != 0)
            {
                bounds[count][3] = 229;
                bounds[count][1] = bounds[count][3] - stackHeight(point, 78) + 1;
                bounds[count][0] = 8 + (point - 12) * 17;
                bounds[count][2] = bounds[count][0] + 17 - 1;
                count++;
            }
        }
        boundsCount = count;
    }

    /**
     * Pixels per frame for a velocity in sixteenths: 176 gives 11 and -20 gives -1, while anything
     * below 16 in size gives 0.
     */
    final int stepSize(int velocity)
    {
        return signOf(velocity) * (Math.abs(velocity) >> 4);
    }

    /**
     * A die counts as at rest once it moves at most one pixel a frame on each axis.
     */
    final boolean isAtRest(int index)
    {
        if(Math.abs(velocityX[index]) <= 16 && Math.abs(velocityY[index]) <= 16)
        {
            return true;
        }
        return false;
    }

    // One physics step of a rolling die, bouncing off the walls, stacks and the other die
    final int moveSprite(int index)
    {
        // Tests the next position on each axis against each obstacle in turn and stops at the
        // first hit. A hit reverses that axis, loses 8 of speed, and against the other die also
        // passes 16 of speed to it. The die moves only on frames without a hit, and friction takes
        // 3 each frame. From 176, friction alone brings a die to rest after about 54 frames,
        // roughly 2.2 s.
        int[] rect = {0, 0, 0, 0};
        int freeX = 2;
        int freeY = 2;
        rect[0] = diceX[index];
        rect[2] = rect[0] + dieW - 1;
        rect[1] = diceY[index];
        rect[3] = rect[1] + dieH - 1;
        // Speed is capped at 176, 11 pixels a frame.
        if(Math.abs(velocityX[index]) > 176)
        {
            velocityX[index] = signOf(velocityX[index]) * 176;
        }
        if(Math.abs(velocityY[index]) > 176)
        {
            velocityY[index] = signOf(velocityY[index]) * 176;
        }
        for(int box = 0; box < boundsCount; box++)
        {
            rect[0] = diceX[index] + stepSize(velocityX[index]);
            rect[2] = rect[0] + dieW - 1;
            if(velocityX[index] != 0 && overlaps(rect, bounds[box]))
            {
                velocityX[index] *= -1;
                freeX--;
                // Against the other die (box 0), 16 of this die's speed goes to it.
                if(box == 0)
                {
                    velocityX[index == 0 ? 1 : 0] += -signOf(velocityX[index]) * 16;
                    if(Math.abs(velocityX[index]) <= 16)
                    {
                        velocityX[index] = 0;
                    } else
                    {
                        velocityX[index] += -(signOf(velocityX[index]) * 16);
                    }
                }
                if(Math.abs(velocityX[index]) <= 8)
                {
                    velocityX[index] = 0;
                } else
                {
                    velocityX[index] += -(signOf(velocityX[index]) * 8);
                }
                rect[0] = diceX[index];
                rect[2] = rect[0] + dieW - 1;
            }
            rect[1] = diceY[index] + stepSize(velocityY[index]);
            rect[3] = rect[1] + dieH - 1;
            if(velocityY[index] != 0 && overlaps(rect, bounds[box]))
            {
                velocityY[index] *= -1;
                freeY--;
                if(box == 0)
                {
                    velocityY[index == 0 ? 1 : 0] += -signOf(velocityY[index]) * 16;
                    if(Math.abs(velocityY[index]) <= 16)
                    {
                        velocityY[index] = 0;
                    } else
                    {
                        velocityY[index] += -signOf(velocityY[index]) * 16;
                    }
                }
                if(Math.abs(velocityY[index]) <= 8)
                {
                    velocityY[index] = 0;
                } else
                {
                    velocityY[index] += -signOf(velocityY[index]) * 8;
                }
                rect[1] = diceY[index];
                rect[3] = rect[1] + dieH - 1;
            }
            if(freeX != 2 || freeY != 2 || velocityX[index] == 0 && velocityY[index] == 0)
            {
                break;
            }
        }
        if(freeY == 2 && freeX == 2)
        {
            diceX[index] += stepSize(velocityX[index]);
            diceY[index] += stepSize(velocityY[index]);
        }
        // After the step, box 0 holds this die, so the other die's next step collides with its
        // current position.
        bounds[0][0] = diceX[index];
        bounds[0][1] = diceY[index];
        bounds[0][2] = bounds[0][0] + dieW - 1;
        bounds[0][3] = bounds[0][1] + dieH - 1;
        if(Math.abs(velocityX[index]) <= 3)
        {
            velocityX[index] = 0;
        } else
        {
            velocityX[index] += -signOf(velocityX[index]) * 3;
        }
        if(Math.abs(velocityY[index]) <= 3)
        {
            velocityY[index] = 0;
        } else
        {
            velocityY[index] += -signOf(velocityY[index]) * 3;
        }
        return 1;
    }

    /**
     * Moves a die 1/steps of the remaining distance; steps of 1 or less snap it to the target.
     * From x 80 toward 36 with 5 steps it moves to 80 + (-44/5) = 72.
     */
    final void easeTowards(int index, int x, int y, int steps)
    {
        if(steps <= 1)
        {
            diceX[index] = x;
            diceY[index] = y;
            return;
        }
        diceX[index] += (x - diceX[index]) / steps;
        diceY[index] += (y - diceY[index]) / steps;
    }

    /**
     * True when `to` is on the board and not blocked, meaning it does not hold two or more
     * checkers of the other colour from `from`'s checkers.
     */
    final boolean canHitPoint(int from, int to)
    {
        if(to >= 0 && to < 24)
        {
            if((Math.abs(boardState[to]) & 0xf) > 1 && boardState[from] * boardState[to] < 0)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    // Whether a checker may bear off from the given point with the given die
    final boolean canReach(int point, int die)
    {
        // True when the current side has all checkers home (rearmost point in 18–23 for side +1,
        // or 0–5 for side -1) and the die is exact, or larger and `point` is the rearmost. Side +1
        // on point 21 can bear off with a 3, and with a 5 only if 21 is the rearmost.
        int rear = rearmostPoint(currentPlayer);
        if(currentPlayer == 1)
        {
            if(rear >= 18 && rear < 24 && (die == 24 - point || die > 24 - point && point == rear))
            {
                return true;
            }
        } else
        if(rear >= 0 && rear < 6 && (die == point + 1 || die > point + 1 && point == rear))
        {
            return true;
        }
        return false;
    }

    /**
     * Tests a bear-off from `point` with `die` after a first step. count checkers are moved from
     * `from` to `to` for the test and both counts are restored afterwards.
     */
    final boolean canChain(int point, int die, int from, int to, int count)
    {
        if(!canHitPoint(from, to))
        {
            return false;
        }
        int side = boardState[from] > 0 ? 1 : -1;
        byte savedFrom = boardState[from];
        byte savedTo = boardState[to];
        boardState[to] += (byte)(count * side);
        boardState[from] -= (byte)(count * side);
        boolean result = canReach(point, die);
        boardState[from] = savedFrom;
        boardState[to] = savedTo;
        return result;
    }

    /**
     * Whether the current side could move with any roll, ignoring the actual dice. From the bar,
     * some entry point must be open; otherwise some checker must have an open point within six, or
     * all checkers must be home.
     */
    final boolean hasMove()
    {
        if(boardState[25 + currentPlayer] != 0)
        {
            int point;
            if(currentPlayer == -1)
            {
                point = 23;
            } else
            {
                point = 0;
            }
            int i = 0;
            while(i < 6)
            {
                if(boardState[point] * currentPlayer >= -1)
                {
                    return true;
                }
                i++;
                point += currentPlayer;
            }
            return false;
        }
        for(int point = 0; point < 24; point++)
        {
            if(boardState[point] * currentPlayer > 0)
            {
                int target = point + currentPlayer;
                for(int i = 0; i < 6 && target >= 0 && target < 24; i++, target += currentPlayer)
                {
                    if(boardState[target] * currentPlayer >= -1)
                    {
                        return true;
                    }
                }
            }
        }
        int rear = rearmostPoint(currentPlayer);
        if(currentPlayer == -1 && rear < 6)
        {
            return true;
        }
        if(currentPlayer == 1 && rear >= 18)
        {
            return true;
        }
        return false;
    }

    /**
     * Whether the rolled dice still allow a move. From the bar, a free die's entry point must be
     * open; otherwise some checker must reach an open point, or bear off, with a die still
     * available.
     */
    final boolean canMoveDice()
    {
        if(boardState[25 + currentPlayer] != 0)
        {
            int entryA = currentPlayer == 1 ? dieA - 1 : 24 - dieA;
            if(dieAFree && boardState[entryA] * currentPlayer >= -1)
            {
                return true;
            }
            int entryB = currentPlayer == 1 ? dieB - 1 : 24 - dieB;
            if(dieBFree && boardState[entryB] * currentPlayer >= -1)
            {
                return true;
            }
            return false;
        }
        if(dieA == dieB)
        {
            if(doublesLeft == 0)
            {
                return false;
            }
            for(int point = 0; point < 24; point++)
            {
                if(boardState[point] * currentPlayer > 0 && (canHitPoint(point, point + currentPlayer * dieA) || canReach(point, dieA)))
                {
                    return true;
                }
            }
        } else
        {
            if(!dieAFree && !dieBFree)
            {
                return false;
            }
            for(int point = 0; point < 24; point++)
            {
                if(boardState[point] * currentPlayer > 0
                        && (dieAFree && (canHitPoint(point, point + currentPlayer * dieA) || canReach(point, dieA)) || dieBFree && (canHitPoint(point, point + currentPlayer * dieB) || canReach(point, dieB))))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // The bar if it holds checkers of the side, else the side's farthest point from home
    final int rearmostPoint(int side)
    {
        // Returns -1 when the side has no checkers on the board or the bar.
        if(boardState[25 + side] != 0)
        {
            return 25 + side;
        }
        if(side == -1)
        {
            for(int point = 23; point >= 0; point--)
            {
                if(boardState[point] < 0)
                {
                    return point;
                }
            }
        } else
        {
            for(int point = 0; point < 24; point++)
            {
                if(boardState[point] > 0)
                {
                    return point;
                }
            }
        }
        return -1;
    }

    // Clears old targets and marks the points reachable from the given point
    final void markTargets(int point)
    {
        // Marks and numbers the targets for `point` and clears earlier ones, repainting their
        // backgrounds. -2 only clears; -1 marks bar entries when the side has checkers on the bar.
        for(int i = 0; i < 28; i++)
        {
            if((pointFlags[i] & 4) != 0)
            {
                pointFlags[i] &= ~4;
                pointFlags[i] |= 3;
            }
            pointMarkers[i] = 0;
        }
        if(point < -1)
        {
            return;
        }
        int onBar;
        // onBar is the number of the side's bar checkers.
        if((onBar = boardState[25 + currentPlayer] * currentPlayer) > 0)
        {
            int entry = currentPlayer == 1 ? dieA - 1 : 24 - dieA;
            if(dieA == dieB)
            {
                int count;
                // With a double, after entering, the rest of the dice continue along the same
                // line: 4 dice, 1 checker on the bar and moveStep 1 give up to 4 targets, each
                // marked with the number of dice it uses.
                if((count = (doublesLeft - onBar) / moveStep + 1) <= 0)
                {
                    count = 1;
                }
                int i = 0;
                for(; i < count && boardState[entry] * currentPlayer >= -1; entry += currentPlayer * dieA, i++)
                {
                    pointFlags[entry] |= 5;
                    pointMarkers[entry] = (byte)((i + 1) * moveStep);
                }
            } else
            {
                // With a non-double, each free die marks its entry point. A single bar checker may
                // also continue with the other die (0x18).
                if(dieAFree && boardState[entry] * currentPlayer >= -1)
                {
                    pointFlags[entry] |= 5;
                    pointMarkers[entry] |= 8;
                    int next = entry + currentPlayer * dieB;
                    if(onBar < 2 && dieBFree && boardState[next] * currentPlayer >= -1)
                    {
                        pointFlags[next] |= 5;
                        pointMarkers[next] |= 0x18;
                    }
                }
                int entryB = currentPlayer == 1 ? dieB - 1 : 24 - dieB;
                if(dieBFree && boardState[entryB] * currentPlayer >= -1)
                {
                    pointFlags[entryB] |= 5;
                    pointMarkers[entryB] |= 0x10;
                    int next = entryB + currentPlayer * dieA;
                    if(onBar < 2 && dieAFree && boardState[next] * currentPlayer >= -1)
                    {
                        pointFlags[next] |= 5;
                        pointMarkers[next] |= 0x18;
                    }
                }
            }
            return;
        }
        // No bar checkers and no selection: nothing to mark.
        if(point < 0)
        {
            return;
        }
        int dir = boardState[point] >= 0 ? 1 : -1;
        int spare = 0;
        // A double walks up to doublesLeft / moveStep steps while each landing is open. At the
        // first blocked or off-board step, a bear-off from the last open landing is tested and
        // marked in the tray with the dice used.
        if(dieA == dieB)
        {
            int target = point + dir * dieA;
            int i = 0;
            while(i < doublesLeft / moveStep)
            {
                if(canHitPoint(point, target))
                {
                    pointFlags[target] |= 5;
                    pointMarkers[target] = (byte)((i + 1) * moveStep);
                    target += dir * dieA;
                    i++;
                    continue;
                }
                int last = target - dir * dieA;
                if(canChain(last, dieA, point, last, moveStep))
                {
                    pointFlags[26 + currentPlayer] |= 5;
                    pointMarkers[26 + currentPlayer] = (byte)((i + 1) * moveStep);
                    return;
                }
                return;
            }
            return;
        }
        // reachA and reachB record that a single die lands on the board, which the combined move
        // below needs.
        boolean reachA = false;
        boolean reachB = false;
        if(dieAFree)
        {
            int target = point + dir * dieA;
            if(canHitPoint(point, target))
            {
                pointFlags[target] |= 5;
                pointMarkers[target] |= 8;
                reachA = true;
            } else
            if(canReach(point, dieA))
            {
                pointFlags[26 + currentPlayer] |= 5;
                pointMarkers[26 + currentPlayer] |= 8;
            }
        }
        if(dieBFree)
        {
            int target = point + dir * dieB;
            if(canHitPoint(point, target))
            {
                pointFlags[target] |= 5;
                pointMarkers[target] |= 0x10;
                reachB = true;
            } else
            if(canReach(point, dieB) && ((pointMarkers[26 + currentPlayer] & 8) == 0 || moveStep > 1))
            {
                // A bear-off with die B is marked only if die A does not already bear off, unless
                // two checkers move together.
                pointFlags[26 + currentPlayer] |= 5;
                pointMarkers[26 + currentPlayer] |= 0x10;
            }
        }
        // Both dice combined reach the sum point (0x18), or a bear-off after the first die, if no
        // single bear-off was marked.
        if(dieAFree && dieBFree && (reachA || reachB))
        {
            int target = point + dir * (dieA + dieB);
            if(canHitPoint(point, target))
            {
                pointFlags[target] |= 5;
                pointMarkers[target] |= 0x18;
            }
            int viaA = point + dir * dieA;
            int viaB = point + dir * dieB;
            if((canChain(viaA, dieB, point, viaA, 1) || canChain(viaB, dieA, point, viaB, 1)) && (pointMarkers[26 + currentPlayer] & 0x18) == 0)
            {
                pointFlags[26 + currentPlayer] |= 5;
                pointMarkers[26 + currentPlayer] |= 0x18;
            }
        }
    }

    /**
     * Uses up the dice spent on the move to `to` as recorded in pointMarkers, and credits the
     * move's hits. With 5-3 and a target marked 0x18, both dice end up used.
     */
    final void afterMove(int from, int to)
    {
        if(dieA == dieB)
        {
            doublesLeft -= pointMarkers[to] & 7;
            dieAFree = dieBFree = doublesLeft != 0;
        } else
        {
            dieAFree &= (pointMarkers[to] & 8) == 0;
            dieBFree &= (pointMarkers[to] & 0x10) == 0;
        }
        hitTotals[1 - currentPlayer] += hitCount;
        hitCount = 0;
        redrawFlags |= 2;
    }

    /**
     * The game ends when either tray holds 15 checkers, or after a declined double or forfeit.
     */
    final boolean gameEnded()
    {
        if(Math.abs(boardState[27]) != 15 && Math.abs(boardState[25]) != 15)
        {
            if(pendingDoubleSide != 0)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the single save record into saveData and applies slot `slot`. On first run the record
     * is created from the current defaults, and slot 0 is written instead of read.
     */
    final void loadGame(int slot)
    {
        boolean existing = true;
        try
        {
            // Exceptions are ignored, so a failed open leaves saveData and the current values as
            // they were.
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            if(recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(saveData, 0, 250);
                existing = false;
            } else
            {
                recordStore.getRecord(1, saveData, 0);
            }
        }
        catch(Exception ignored)
        {
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception ignored)
        {
        }
        if(!existing)
        {
            saveGame(0);
            return;
        }
        savedBits = saveData[0];
        // Slots start at slot * 250 / 4, that is bytes 0, 62, 125 and 187; slot 0's first byte is
        // the savedBits header.
        int offset = slot * 250 / 4;
        if(slot == 0)
        {
            offset++;
            firstGame = saveData[offset++];
            // soundOff and skillLevel are stored as 1 - value and 2 - value, and decoded the same
            // way.
            soundOff = (byte)(1 - saveData[offset++]);
            wins[0] = saveData[offset++];
            wins[1] = saveData[offset++];
            wins[2] = saveData[offset++];
            // 32-bit values are stored big-endian, four bytes each.
            bestTurn = ((saveData[offset++] & 0xff) << 24) + ((saveData[offset++] & 0xff) << 16) + ((saveData[offset++] & 0xff) << 8) + (saveData[offset++] & 0xff);
            bestMatch = ((saveData[offset++] & 0xff) << 24) + ((saveData[offset++] & 0xff) << 16) + ((saveData[offset++] & 0xff) << 8) + (saveData[offset++] & 0xff);
            gamesPlayed = saveData[offset++];
            canLeftBonus = saveData[offset++] == 1;
            canDouble = saveData[offset++] == 1;
            checkerColors[2] = saveData[offset++];
            checkerColors[0] = saveData[offset++];
            diceColor = saveData[offset++];
            dieAnimA.sheet.imageIndex = diceColor;
            skillLevel = (byte)(2 - saveData[offset++]);
        }
        if(slot == 1 || slot == 2 || slot == 3)
        {
            // A game slot holds the 28 board entries, then 20 bytes of turn and match state and
            // two 4-byte scores, 56 bytes in all. Slot 2 adds the opponent level as byte 57.
            for(int i = 0; i < 28; i++)
            {
                boardState[i] = saveData[offset++];
            }
            hitTotals[2] = saveData[offset++];
            hitTotals[0] = saveData[offset++];
            matchPoints[2] = saveData[offset++];
            matchPoints[0] = saveData[offset++];
            currentPlayer = saveData[offset++];
            dieA = saveData[offset++];
            dieB = saveData[offset++];
            stakeShift = saveData[offset++];
            doublingSkipped = saveData[offset++] == 1;
            skillLevel = (byte)(2 - saveData[offset++]);
            ownerParity = saveData[offset++];
            pendingDoubleSide = saveData[offset++];
            forfeited = saveData[offset++] == 1;
            checkerColors[2] = saveData[offset++];
            checkerColors[0] = saveData[offset++];
            textIds[2] = saveData[offset++];
            textIds[0] = saveData[offset++];
            diceColor = saveData[offset++];
            dieAnimA.sheet.imageIndex = diceColor;
            rightWon = saveData[offset++] == 1;
            leftWon = saveData[offset++] == 1;
            turnScore = ((saveData[offset++] & 0xff) << 24) + ((saveData[offset++] & 0xff) << 16) + ((saveData[offset++] & 0xff) << 8) + (saveData[offset++] & 0xff);
            matchScore = ((saveData[offset++] & 0xff) << 24) + ((saveData[offset++] & 0xff) << 16) + ((saveData[offset++] & 0xff) << 8) + (saveData[offset++] & 0xff);
            lastScore = matchScore;
        }
        if(slot == 2)
        {
            aiLevel = saveData[offset];
        }
    }

    /**
     * Updates slot `slot` in the stored record and writes all 250 bytes back. The record is read
     * first so other slots survive, and the slot's bit is set in the header. The tutorial (slot 4)
     * is never saved.
     */
    final void saveGame(int slot)
    {
        if(slot == 4)
        {
            return;
        }
        try
        {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            // Reading first also picks up bytes other slots have written since boot.
            recordStore.getRecord(1, saveData, 0);
            savedBits |= 1 << slot;
            saveData[0] = (byte)savedBits;
        }
        catch(Exception ignored)
        {
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception ignored)
        {
        }
        int offset = slot * 250 / 4;
        if(slot == 0)
        {
            // Slot 0 begins with the header byte, ORed with savedBits so no bit is dropped.
            saveData[offset++] |= savedBits;
            saveData[offset++] = firstGame;
            saveData[offset++] = (byte)(1 - soundOff);
            saveData[offset++] = wins[0];
            saveData[offset++] = wins[1];
            saveData[offset++] = wins[2];
            saveData[offset++] = (byte)(bestTurn >> 24 & 0xff);
            saveData[offset++] = (byte)(bestTurn >> 16 & 0xff);
            saveData[offset++] = (byte)(bestTurn >> 8 & 0xff);
            saveData[offset++] = (byte)(bestTurn & 0xff);
            saveData[offset++] = (byte)(bestMatch >> 24 & 0xff);
            saveData[offset++] = (byte)(bestMatch >> 16 & 0xff);
            saveData[offset++] = (byte)(bestMatch >> 8 & 0xff);
            saveData[offset++] = (byte)(bestMatch & 0xff);
            saveData[offset++] = gamesPlayed;
            saveData[offset++] = (byte)(canLeftBonus ? 1 : 0);
            saveData[offset++] = (byte)(canDouble ? 1 : 0);
            saveData[offset++] = checkerColors[2];
            saveData[offset++] = checkerColors[0];
            saveData[offset++] = diceColor;
            saveData[offset++] = (byte)(2 - skillLevel);
        }
        if(slot == 1 || slot == 2 || slot == 3)
        {
            for(int i = 0; i < 28; i++)
            {
                saveData[offset++] = boardState[i];
            }
            saveData[offset++] = (byte)hitTotals[2];
            saveData[offset++] = (byte)hitTotals[0];
            saveData[offset++] = (byte)matchPoints[2];
            saveData[offset++] = (byte)matchPoints[0];
            saveData[offset++] = (byte)currentPlayer;
            saveData[offset++] = (byte)dieA;
            saveData[offset++] = (byte)dieB;
            saveData[offset++] = (byte)stakeShift;
            saveData[offset++] = (byte)(doublingSkipped ? 1 : 0);
            saveData[offset++] = (byte)(2 - skillLevel);
            saveData[offset++] = (byte)ownerParity;
            saveData[offset++] = (byte)pendingDoubleSide;
            saveData[offset++] = (byte)(forfeited ? 1 : 0);
            saveData[offset++] = checkerColors[2];
            saveData[offset++] = checkerColors[0];
            saveData[offset++] = (byte)textIds[2];
            saveData[offset++] = (byte)textIds[0];
            saveData[offset++] = diceColor;
            saveData[offset++] = (byte)(rightWon ? 1 : 0);
            saveData[offset++] = (byte)(leftWon ? 1 : 0);
            saveData[offset++] = (byte)(turnScore >> 24 & 0xff);
            saveData[offset++] = (byte)(turnScore >> 16 & 0xff);
            saveData[offset++] = (byte)(turnScore >> 8 & 0xff);
            saveData[offset++] = (byte)(turnScore & 0xff);
            saveData[offset++] = (byte)(matchScore >> 24 & 0xff);
            saveData[offset++] = (byte)(matchScore >> 16 & 0xff);
            saveData[offset++] = (byte)(matchScore >> 8 & 0xff);
            saveData[offset++] = (byte)(matchScore & 0xff);
        }
        if(slot == 2)
        {
            saveData[offset] = aiLevel;
        }
        try
        {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            // Write failures are ignored; the in-memory values stay as they are.
            recordStore.setRecord(1, saveData, 0, 250);
        }
        catch(Exception ignored)
        {
        }
        try
        {
            recordStore.closeRecordStore();
            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }

    /**
     * Clears slot `slot`'s bit and zeroes its 62 bytes. The header byte is saved and restored,
     * because for slot 0 it is the first of those bytes.
     */
    final void clearSave(int slot)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            recordStore.getRecord(1, saveData, 0);
            savedBits &= ~(1 << slot);
            saveData[0] = (byte)savedBits;
        }
        catch(Exception ignored)
        {
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception ignored)
        {
        }
        int offset = slot * 250 / 4;
        byte header = saveData[0];
        for(int i = 0; i < 62; i++)
        {
            saveData[offset++] = 0;
        }
        saveData[0] = header;
        try
        {
            recordStore = RecordStore.openRecordStore("Backgammon.sav", true);
            recordStore.setRecord(1, saveData, 0, 250);
        }
        catch(Exception ignored)
        {
        }
        try
        {
            recordStore.closeRecordStore();
            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }

    /**
     * Fills menuItems, and for kind 2 also menuArgs, for one list, then shows the menu with the
     * cursor on the first row. Kind 0 is the main menu, 1 the mode list, 2 the options before a
     * game, 3 the pause menu, 4 the list of saved games and 5 the retry question.
     */
    final void setMenu(int kind)
    {
        menuCount = 0;
        menuArgCount = 0;
        menuRightSoftKey = 1;
        menuLeftSoftKey = 0;
        switch(kind)
        {
        case 0:
            newGame = false;
            gameMode = 0;
            selectedOption = -1;
            matchPoints[0] = 0;
            matchPoints[2] = 0;
            menuItems[menuCount++] = 3;
            // The continue entry appears only when some game slot (bits 1–3) holds data.
            if(savedBits > 1)
            {
                menuItems[menuCount++] = 4;
            }
            menuItems[menuCount++] = 5;
            menuItems[menuCount++] = 6;
            menuItems[menuCount++] = 7;
            menuItems[menuCount++] = 8;
            menuRightSoftKey = -1;
            break;

        case 1:
            menuItems[menuCount++] = 9;
            menuItems[menuCount++] = 10;
            menuItems[menuCount++] = 11;
            menuItems[menuCount++] = 12;
            menuPending = false;
            break;

        case 2:
            // Options list: continue when a game can be resumed, then sound, the two checker
            // colours, the dice look (outside mode 3) and, once unlocked, the board theme. Each
            // row's value text is in menuArgs.
            canContinue = false;
            if(!newGame && gameMode != 0)
            {
                canContinue = true;
                menuItems[menuCount++] = 13;
                menuArgs[menuArgCount++] = 26;
            }
            menuItems[menuCount++] = 14;
            menuArgs[menuArgCount++] = 32 + soundOff;
            if(gameMode == 3)
            {
                menuItems[menuCount++] = 17;
            } else
            {
                menuItems[menuCount++] = 15;
            }
            menuArgs[menuArgCount++] = 37 + checkerColors[2];
            if(gameMode == 3)
            {
                menuItems[menuCount++] = 18;
            } else
            {
                menuItems[menuCount++] = 16;
            }
            menuArgs[menuArgCount++] = 37 + checkerColors[0];
            if(!newGame && gameMode != 3)
            {
                menuItems[menuCount++] = 19;
                menuArgs[menuArgCount++] = 34 + skillLevel;
            }
            if(gamesPlayed > 0)
            {
                menuItems[menuCount++] = 20;
                menuArgs[menuArgCount++] = 44 + diceColor;
            }
            break;

        case 3:
            menuItems[menuCount++] = 21;
            if(gameMode != 3 && gameMode != 4)
            {
                menuItems[menuCount++] = 22;
            }
            menuItems[menuCount++] = 5;
            menuItems[menuCount++] = 23;
            menuItems[menuCount++] = 8;
            menuRightSoftKey = -1;
            // The open message is saved so resuming from the pause menu can restore it.
            savedText = pendingText;
            savedKind = messageKind;
            savedSel = selectedOption;
            savedChoice = messageChoice;
            break;

        case 4:
            // Only modes with saved data are listed; menuPending makes selectGameMode load them.
            if((savedBits & 2) != 0)
            {
                menuItems[menuCount++] = 9;
            }
            if((savedBits & 4) != 0)
            {
                menuItems[menuCount++] = 10;
            }
            if((savedBits & 8) != 0)
            {
                menuItems[menuCount++] = 11;
            }
            menuPending = true;
            break;

        case 5:
            menuItems[menuCount++] = 24;
            menuItems[menuCount++] = 25;
            menuRightSoftKey = -1;
            break;

        default:
            break;
        }
        gameState = 2;
        menuKind = kind;
        menuCursor = 0;
        frameCounter = -1;
        requestFullRedraw();
    }

    /**
     * Draws the menu rows (all of them after a full redraw, otherwise only the changed row) and
     * the animated arrows around the cursor row, then handles the keys. Rows are 25 pixels apart
     * from y 120.
     */
    final void drawMenu()
    {
        int extraX = 0;
        int extraY = 0;
        int extraW = 0;
        int extraH = 0;
        if(redrawFlags == 63)
        {
            menuDrawStart = 0;
            menuDrawEnd = menuCount;
            redrawFlags = 0;
        }
        // The menu background is repainted only inside last frame's dirty rectangles.
        drawClipped(boardTop, 0, 0);
        drawRegionCount = 0;
        int y = 120 + menuDrawStart * 25;
        int item = menuDrawStart;
        while(item < menuDrawEnd)
        {
            String label = new StringBuffer().append(text(menuItems[item])).append(menuArgCount != 0 ? text(menuArgs[item]) : "").toString();
            textLayer.drawText(label, 120, y, 1);
            item++;
            y += 25;
        }
        int cursorY = 120 + 25 * menuCursor;
        String label = new StringBuffer().append(text(menuItems[menuCursor])).append(menuArgCount != 0 ? text(menuArgs[menuCursor]) : "").toString();
        textLayer.measure(label);
        int width = SpriteSheet.textWidth;
        menuButton.update(true);
        // The arrows sit 3 pixels outside the centred label, each 26 pixels wide; a 60-pixel label
        // gives a left arrow at x 61 and a right arrow at 61 + 118 - 26.
        int arrowX = (240 - width >> 1) - 3 - 26 + 1;
        int arrowY = cursorY - 7 + 1;
        int span = width + 6 + 52;
        menuButton.setPosition(arrowX, arrowY);
        menuButton.draw(0, 0, 0, false);
        markDirty(menuButton.getBounds());
        menuButton.setPosition(arrowX + span - 26, arrowY);
        menuButton.draw(0, 0, 0, false);
        markDirty(menuButton.getBounds());
        menuDrawStart = 0;
        menuDrawEnd = 0;
        // Up (key code -1 or digit 2) and down (-2 or 8) wrap around the list.
        if((pressedKeys & 0x402) != 0)
        {
            menuCursor--;
            if(menuCursor < 0)
            {
                menuCursor = menuCount - 1;
            }
        }
        if((pressedKeys & 0x10040) != 0)
        {
            menuCursor++;
            if(menuCursor >= menuCount)
            {
                menuCursor = 0;
            }
        }
        // Left keys change a value by -1; right and select keys change it by +1 or pick the row.
        if((pressedKeys & 0x1004) != 0)
        {
            menuSelect(-1, arrowX, arrowY, span, 25);
        }
        if((pressedKeys & 0xd06020) != 0)
        {
            menuSelect(1, arrowX, arrowY, span, 25);
        }
        // Back (key code -7) first makes the two checker colours different, then leaves the list.
        if((pressedKeys & 0x200000) != 0)
        {
            if(menuKind == 2 && checkerColors[0] == checkerColors[2])
            {
                checkerColors[0]++;
                // Colours wrap among those unlocked: (gamesPlayed + 6) >> 1 below 10 games, so 2
                // at -1 and 5 at 4, and 7 after that.
                checkerColors[0] %= (byte)(gamesPlayed < 10 ? gamesPlayed + 6 >> 1 : 7);
                if(!canContinue && !newGame)
                {
                    saveGame(0);
                }
            }
            menuBack();
        }
        // When the cursor leaves the two colour rows with both colours equal, side +1's colour is
        // moved on one. The colour rows sit at indices 2 and 3 with the continue row, or 1 and 2
        // without it.
        if(menuKind == 2 && (menuCursor < 2 - (canContinue ? 0 : 1) || menuCursor > 3 - (canContinue ? 0 : 1)) && checkerColors[0] == checkerColors[2])
        {
            checkerColors[0]++;
            checkerColors[0] %= (byte)(gamesPlayed < 10 ? gamesPlayed + 6 >> 1 : 7);
            menuArgs[2 - (canContinue ? 0 : 1)] = 37 + checkerColors[2];
            menuArgs[3 - (canContinue ? 0 : 1)] = 37 + checkerColors[0];
            if(!canContinue && !newGame)
            {
                saveGame(0);
            }
            requestFullRedraw();
        }
    }

    /**
     * Goes back one level from the current list and puts the cursor on the entry that led here.
     */
    final void menuBack()
    {
        int kind = menuKind;
        switch(menuKind)
        {
        case 1:
        case 4:
            setMenu(0);
            if(kind == 4)
            {
                menuCursor = 1;
                return;
            }
            break;

        case 2:
            if(newGame)
            {
                setMenu(3);
                // From the options of a game in progress, the pause menu returns with the cursor
                // on the options entry, whose row depends on whether the resign entry is listed.
                menuCursor = 1 + (gameMode != 3 && gameMode != 4 ? 1 : 0);
                return;
            }
            if(gameMode == 0)
            {
                setMenu(0);
                menuCursor = 1 + (savedBits > 1 ? 1 : 0);
                return;
            }
            if(menuPending)
            {
                setMenu(4);
                // Back to the mode list with the cursor on the mode left; the first mode is at row
                // 0.
                menuCursor = gameMode - 1;
                gameMode = 0;
                return;
            }
            setMenu(1);
            menuCursor = gameMode - 1;
            gameMode = 0;
            break;

        case 6:
            setMenu(0);
            menuCursor = 2 + (savedBits > 1 ? 1 : 0);
            return;

        case 7:
            setMenu(0);
            menuCursor = 3 + (savedBits > 1 ? 1 : 0);
            return;

        default:
            break;
        }
    }

    /**
     * Acts on the cursor row. step is -1 or +1 for value rows; x, y, width and height give the
     * row's box so only that row is redrawn after a value change.
     */
    final void menuSelect(int step, int x, int y, int width, int height)
    {
        boolean redrawItem = false;
        // Left and right keys only change value rows (14–20); on other rows they do nothing.
        if((pressedKeys & 0x5024) != 0 && menuItems[menuCursor] != 17 && menuItems[menuCursor] != 18 && menuItems[menuCursor] != 15 && menuItems[menuCursor] != 16 && menuItems[menuCursor] != 14
                && menuItems[menuCursor] != 19 && menuItems[menuCursor] != 20)
        {
            return;
        }
        switch(menuItems[menuCursor])
        {
        case 3:
            pendingMode = 0;
            setMenu(1);
            break;

        case 4:
            setMenu(4);
            break;

        case 5:
            setMenu(2);
            break;

        case 6:
            gameState = 14;
            frameCounter = -1;
            break;

        case 7:
            gameState = 10;
            creditsPage = 0;
            break;

        case 8:
            pendingText = text(186);
            firstAnswerSelected = false;
            frameCounter = -1;
            messageChoice = 6;
            messageKind = 1;
            timerDeadline = System.currentTimeMillis();
            gameState = 15;
            break;

        case 9:
            resetBoard();
            selectGameMode((byte)1);
            break;

        case 10:
            resetBoard();
            selectGameMode((byte)2);
            break;

        case 11:
            resetBoard();
            selectGameMode((byte)3);
            break;

        case 12:
            pendingMode = 0;
            startGame(true);
            break;

        case 13:
            lastScore = 0;
            matchScore = 0;
            // The first match runs the tutorial first (not in mode 3) and remembers the mode to
            // start afterwards.
            if(firstGame == 0 && gameMode != 3)
            {
                pendingMode = gameMode;
                startGame(true);
                break;
            }
            startNewMatch();
            break;

        case 14:
            // Sound is toggled and saved; turning it off asks MidiPlayer to stop the current
            // track.
            soundOff = (byte)(1 - soundOff);
            menuArgs[menuCursor] = 32 + soundOff;
            saveGame(0);
            if(soundOff == 1)
            {
                MidiPlayer.stopRequested = true;
                MidiPlayer.requestedTrack = MidiPlayer.currentTrack;
            }
            redrawItem = true;
            break;

        case 15:
        case 16:
        case 17:
        case 18:
        {
            int side;
            if(menuItems[menuCursor] != 15 && menuItems[menuCursor] != 17)
            {
                side = -1;
            } else
            {
                side = 1;
            }
            // Adding step plus the number of colours before the modulo keeps the value
            // non-negative: with 3 colours, 0 and step -1 give (0 + 2) % 3 = 2.
            checkerColors[1 + side] += (byte)(step + (gamesPlayed < 10 ? gamesPlayed + 6 >> 1 : 7));
            checkerColors[1 + side] %= (byte)(gamesPlayed < 10 ? gamesPlayed + 6 >> 1 : 7);
            menuArgs[2 - (canContinue ? 0 : 1)] = 37 + checkerColors[2];
            menuArgs[3 - (canContinue ? 0 : 1)] = 37 + checkerColors[0];
            redrawItem = true;
            break;
        }

        case 19:
            // The skill setting wraps within 0–2.
            skillLevel -= step;
            if(skillLevel < 0)
            {
                skillLevel = 2;
            }
            if(skillLevel > 2)
            {
                skillLevel = 0;
            }
            menuArgs[menuCursor] = 34 + skillLevel;
            redrawItem = true;
            if(!canContinue && !newGame)
            {
                saveGame(0);
            }
            break;

        case 20:
            // Board themes unlocked: (gamesPlayed + 3) >> 1 below 10 games, so 2 after one unlock,
            // and 6 after that.
            diceColor += (byte)(step + (gamesPlayed < 10 ? gamesPlayed + 3 >> 1 : 6));
            diceColor %= (byte)(gamesPlayed < 10 ? gamesPlayed + 3 >> 1 : 6);
            menuArgs[menuCursor] = 44 + diceColor;
            dieAnimA.sheet.imageIndex = diceColor;
            redrawItem = true;
            if(!canContinue && !newGame)
            {
                saveGame(0);
            }
            break;

        // Resume: play continues with a full redraw and the message state from before the pause.
        case 21:
            gameState = 6;
            frameCounter = -1;
            requestFullRedraw();
            pendingText = savedText;
            messageKind = savedKind;
            selectedOption = savedSel;
            messageChoice = savedChoice;
            break;

        case 22:
        {
            int spare = 0;
            int stake;
            // The cost of resigning is shown with the same stake rule resolveTurn applies: with
            // stakeShift 1, nothing borne off and no extra condition, 2 << 1 = 4.
            if(boardState[27] == 0)
            {
                if(hasPiecesFor(-1))
                {
                    stake = 3 << stakeShift;
                } else
                {
                    stake = 2 << stakeShift;
                }
            } else
            {
                stake = 1 << stakeShift;
            }
            pendingText = text(196);
            if(stake == 1)
            {
                pendingText = new StringBuffer().append(pendingText).append(text(197)).toString();
            } else
            {
                pendingText = new StringBuffer().append(pendingText).append(stake).append(text(198)).toString();
            }
            pendingText = new StringBuffer().append(pendingText).append(text(199)).toString();
            firstAnswerSelected = false;
            messageKind = 1;
            messageChoice = 7;
            timerDeadline = System.currentTimeMillis();
            gameState = 15;
            break;
        }

        case 23:
            gameMode = 0;
            setMenu(0);
            break;

        // Retry the opponent: the match score goes back to its value at this opponent's start and
        // a new opponent intro is shown.
        case 24:
            frameCounter = -1;
            selectedOpponent = -1;
            gameState = 8;
            matchScore = lastScore;
            matchPoints[0] = 0;
            matchPoints[2] = 0;
            break;

        case 25:
            setMenu(0);
            break;

        default:
            break;
        }
        // Only the changed row is redrawn, inside its own box.
        if(redrawItem)
        {
            drawRegionCount = 0;
            addDrawRegion(x, y, width, height);
            menuDrawStart = menuCursor;
            menuDrawEnd = menuCursor + 1;
        }
    }

    /**
     * Starts mode `mode`. A saved game is loaded and resumed at the right step; a new game sets
     * the side names and opens the options list.
     */
    final void selectGameMode(byte mode)
    {
        gameMode = mode;
        if(menuPending)
        {
            doubleOffered = false;
            newGame = true;
            frameCounter = -1;
            loadGame(gameMode);
            gameState = 6;
            // A finished saved game goes straight to its score screen.
            if(gameEnded())
            {
                frameCounter = -1;
                gameState = 5;
            } else
            if(currentPlayer != 1 && gameMode != 3)
            {
                // For the computer's turn: not rolled yet means it may double first; rolled means
                // the search starts again for its dice.
                if(dieA == -1 && dieB == -1)
                {
                    tryCpuDouble();
                } else
                {
                    aiMovePending = true;
                    timerDeadline = System.currentTimeMillis() + 1000L;
                    subState = 6;
                    startRollPhase();
                }
            } else
            if(dieA == -1 && dieB == -1)
            {
                subState = 0;
            } else
            {
                resumeTurn();
            }
            requestFullRedraw();
            return;
        }
        // Mode 3 uses fixed names for both sides; otherwise side -1 gets a random opponent name.
        if(gameMode == 3)
        {
            textIds[2] = 54;
            textIds[0] = 55;
        } else
        {
            textIds[2] = 53;
            textIds[0] = 99 + (byte)nextRandom(16L);
        }
        setMenu(2);
    }

    /**
     * Puts the dice at their centre spots at once and makes both dice, or all four of a double,
     * available.
     */
    final void startRollPhase()
    {
        leftDie = diceX[0] < diceX[1] ? 0 : 1;
        easeTowards(leftDie, 59 - dieW / 2 - dieW - 1, 140 - dieH / 2, 0);
        easeTowards(leftDie == 0 ? 1 : 0, 59 + dieW / 2 + 1, 140 - dieH / 2, 0);
        dieAnimA.setState(1);
        dieAnimB.setState(1);
        if(dieA == dieB)
        {
            doublesLeft = 4;
        } else
        {
            doublesLeft = 0;
        }
        dieAFree = true;
        dieBFree = true;
        needsRedraw = true;
        redrawFlags |= 2;
    }

    /**
     * Resumes a turn whose dice are already known (a loaded game or dice set by hand) and goes to
     * move selection.
     */
    final void resumeTurn()
    {
        startRollPhase();
        hoverPoint = 0;
        prevPoint = rearmostPoint(-currentPlayer);
        nextPoint = rearmostPoint(currentPlayer);
        returnToSelection(nextPoint);
        redrawFlags |= 2;
        dieAnimA.setState(1);
        dieAnimB.setState(1);
    }

    /**
     * Starts a new match in the pending mode. Mode 2 begins at opponent 0 and mode 1 uses level 5,
     * both after the opponent intro; mode 3 goes straight to the board.
     */
    final void startNewMatch()
    {
        pendingMenu = false;
        if(pendingMode != 0)
        {
            gameMode = pendingMode;
            pendingMode = 0;
        }
        selectedOpponent = -1;
        resetBoard();
        gameState = 8;
        // The search level for the whole match is taken from the dice setting at its start.
        opponentLevel = skillLevel;
        if(gameMode == 2)
        {
            aiLevel = 0;
        } else
        if(gameMode == 1)
        {
            aiLevel = 5;
        } else
        {
            gameState = 3;
        }
        turnScore = 0;
        requestFullRedraw();
        newGame = true;
        frameCounter = -1;
    }

    /**
     * Draws win ranks, best scores and unlock progress once, then waits for key code -7, -5 or
     * digit 5 to go back.
     */
    final void drawStats()
    {
        if(frameCounter == 0)
        {
            drawBottomBar();
            drawBackdrop(false, false, false);
            textLayer.drawText(text(87), 120, 13, 1);
            winSprite.imageIndex = 0;
            winSprite.drawFrame(0, 40, 36, 0);
            winSprite.imageIndex = 1;
            winSprite.drawFrame(0, 98, 36, 0);
            winSprite.imageIndex = 2;
            winSprite.drawFrame(0, 156, 36, 0);
            textLayer.drawText(new StringBuffer().append("").append(wins[0]).toString(), 62, 83, 1);
            textLayer.drawText(new StringBuffer().append("").append(wins[1]).toString(), 120, 83, 1);
            textLayer.drawText(new StringBuffer().append("").append(wins[2]).toString(), 178, 83, 1);
            textLayer.drawText(text(88), 120, 130, 1);
            textLayer.drawText(new StringBuffer().append("").append(bestTurn).toString(), 120, 149, 1);
            textLayer.drawText(text(89), 120, 168, 1);
            textLayer.drawText(new StringBuffer().append("").append(bestMatch).toString(), 120, 187, 1);
            // Progress shows gamesPlayed + 1 below 10 and 10 after that, followed by the maximum
            // of 10.
            textLayer.drawText(new StringBuffer().append(text(90)).append(gamesPlayed + (gamesPlayed < 10 ? 1 : 0)).append(" (").append(10)
                    .append(")").toString(), 120, 225, 1);
        }
        if((pressedKeys & 0x302000) != 0)
        {
            menuKind = 6;
            menuBack();
        }
    }

    /**
     * Draws the answer rows under a message and arrows around the highlighted one. Keys move the
     * cursor unless the input lock from showMessage is still running.
     */
    final void drawChoices(int y)
    {
        int width = 0;
        int cursorY = 0;
        int firstText = 200;
        switch(messageKind)
        {
        case 3:
            firstText = 204;
            break;

        case 4:
            firstText = 202;
            break;

        default:
            break;
        }
        // Kind 2 has one row and always counts as confirmed.
        if(messageKind == 2)
        {
            cursorY = y;
            textLayer.drawText(text(206), 120, cursorY, 1);
            width = SpriteSheet.textWidth;
            firstAnswerSelected = true;
        } else
        {
            for(int i = 0; i < 2; i++)
            {
                textLayer.drawText(text(firstText + i), 120, y, 1);
                // The arrows follow the row matching firstAnswerSelected, true for the first row.
                if(firstAnswerSelected == (i == 0))
                {
                    width = SpriteSheet.textWidth;
                    cursorY = y;
                }
                y += 25;
            }
            // Digits 2 and 8 and key codes -1 and -2 switch between the two rows.
            if((pressedKeys & 0x10442) != 0)
            {
                firstAnswerSelected = !firstAnswerSelected;
            }
        }
        menuButton.update(true);
        menuButton.setPosition((240 - width >> 1) - 3 - menuButton.getFrameWidth(), cursorY - 7 + 1);
        menuButton.draw(0, 0, 0, false);
        menuButton.setPosition((240 + width >> 1) + 3, cursorY - 7 + 1);
        menuButton.draw(0, 0, 0, false);
        // During the lock, the frame's key presses are cleared so no handler sees them.
        if(timerDeadline > System.currentTimeMillis())
        {
            pressedKeys = 0;
        }
    }

    /**
     * Wraps pendingText into lines under 210 pixels and draws it in a box centred on the screen,
     * with an optional heading above and the answer rows below.
     */
    final void drawMessage()
    {
        wrappedLines[0] = text(26);
        int pos = 0;
        int line = 0;
        int lineWidth = 0;
        int spare = 0;
        // A trailing space ensures the last word is found by indexOf.
        if(pendingText.charAt(pendingText.length() - 1) != ' ')
        {
            pendingText = new StringBuffer().append(pendingText).append(" ").toString();
        }
        // Word wrap into lines narrower than 210 pixels
        while(pos < pendingText.length() - 1)
        {
            // Each word is taken with its leading space. A word that does not fit starts a new
            // line, and the space is skipped before the word is measured again.
            int next = pendingText.indexOf(" ", pos + 1);
            String word = pendingText.substring(pos, next);
            textLayer.measure(word);
            if((lineWidth += SpriteSheet.textWidth) < 210)
            {
                wrappedLines[line] = new StringBuffer().append(wrappedLines[line]).append(word).toString();
                pos = next;
                continue;
            }
            line++;
            wrappedLines[line] = text(26);
            pos++;
            lineWidth = 0;
        }
        int rows = line + 2;
        if(selectedOption != -1)
        {
            rows++;
        }
        int spareLeft = 0;
        int spareTop = 0;
        // Box height is 19 per text row plus one spare row, plus 25 per answer row, plus 10. Two
        // lines and two answers give 3*19 + 50 + 10 = 117, so the box starts at (320 - 117) / 2 =
        // 101.
        int boxHeight = rows * 19 + (messageKind == 2 ? 1 : 2) * 25 + 10;
        int boxY = 320 - boxHeight >> 1;
        backGraphics.setColor(4456538);
        backGraphics.fillRect(10, boxY, 220, boxHeight);
        backGraphics.setColor(7995628);
        backGraphics.drawRect(7, boxY - 3, 225, boxHeight + 5);
        backGraphics.setColor(3724031);
        backGraphics.drawRect(8, boxY - 2, 223, boxHeight + 3);
        backGraphics.setColor(2765820);
        backGraphics.drawRect(9, boxY - 1, 221, boxHeight + 1);
        boxY += 9;
        if(selectedOption != -1)
        {
            textLayer.drawText(text(selectedOption), 120, boxY, 1);
            boxY += 19;
        }
        for(int i = 0; i <= line; i++)
        {
            textLayer.drawText(wrappedLines[i], 120, boxY, 1);
            boxY += 19;
        }
        drawChoices(boxY + 12);
    }

    /**
     * Hint question box: answer rows at y 129, with their area marked dirty so the board under it
     * is repainted.
     */
    final void drawMenuBoxes()
    {
        drawChoices(129);
        checkerRect[0] = 44;
        checkerRect[1] = 118;
        checkerRect[2] = 195;
        checkerRect[3] = 156;
        markDirty(checkerRect);
    }

    /**
     * Shows credits page creditsPage (text 208 + page), one line per '*'-terminated segment,
     * centred, with scroll arrows when more pages exist.
     */
    final void drawCredits()
    {
        String page = text(208 + creditsPage);
        int index = -1;
        boardTop.drawFrame(0, 0, 0, 0);
        int lines = 0;
        while(index != page.lastIndexOf(42, page.length()))
        {
            index = page.indexOf(42, index + 1);
            lines++;
        }
        int y;
        // Lines are 25 pixels apart and centred around y 197: 5 lines start at (395 - 125) / 2 =
        // 135.
        int top = y = (395 - lines * 25) / 2;
        int end;
        for(int start = -1; start != page.lastIndexOf(42, page.length()); start = end)
        {
            end = page.indexOf(42, start + 1);
            // A line containing x.x.x is drawn as its text up to that marker followed by the
            // MIDlet-Version attribute.
            if(page.substring(start + 1, end).indexOf("x.x.x") > 0)
            {
                textLayer.drawText(new StringBuffer().append(page.substring(start + 1, page.indexOf("x.x.x")))
                        .append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 120, y, 1);
            } else
            {
                textLayer.drawText(page.substring(start + 1, end), 120, y, 1);
            }
            y += 25;
        }
        if(creditsPage != 8)
        {
            cursorSprite.drawFrame(0, 114, y + 2, 0);
        }
        if(creditsPage != 0)
        {
            cursorSprite.drawFrame(1, 114, top - 15, 0);
        }
        if((pressedKeys & 0x402) != 0)
        {
            creditsPage--;
            if(creditsPage < 0)
            {
                creditsPage = 0;
            }
        }
        if((pressedKeys & 0x10040) != 0)
        {
            creditsPage++;
            if(creditsPage >= 9)
            {
                creditsPage--;
            }
        }
        if((pressedKeys & 0x200000) != 0)
        {
            menuKind = 7;
            menuBack();
        }
    }

    /**
     * On frame 0 only, draws the background of the result screens: board edges, trophies when
     * asked, and the win or loss picture.
     */
    final void drawBackdrop(boolean trophies, boolean portrait, boolean won)
    {
        if(frameCounter == 0)
        {
            pointSprites[0].drawFrame(0, slotPositions[0][0], slotPositions[0][1], 0);
            pointSprites[0].drawFrame(0, slotPositions[3][0], slotPositions[3][1], 0);
            boardLayer.drawFrame(0, 0, 0, 2);
            boardLayer.drawFrame(0, 0, 298, 0);
            if(trophies)
            {
                winSprite.imageIndex = 0;
                winSprite.drawFrame(0, 64, 5, 0);
                winSprite.imageIndex = 1;
                winSprite.drawFrame(0, 98, 10, 0);
                winSprite.imageIndex = 2;
                winSprite.drawFrame(0, 132, 5, 0);
            }
            if(portrait)
            {
                if(won)
                {
                    drawBottomBar();
                    welcomeSprite.drawFrame(0, 0, 162, 0);
                    return;
                }
                drawBottomBar();
                lossSprite.drawFrame(0, 0, 162, 0);
            }
        }
    }

    /**
     * Moves on after a game's screens. A side with 5 points ends the match: mode 2 then moves up
     * the opponent ladder, retries or finishes. Otherwise the next game slides in.
     */
    final void continueMatch()
    {
        resetBoard();
        if(matchPoints[2] >= 5)
        {
            if(gameMode != 2)
            {
                setMenu(0);
                return;
            }
            if(aiLevel == 4)
            {
                gameState = 7;
                frameCounter = -1;
                doubleOffered = false;
                return;
            }
            // Certain wins against opponent 1 show the unlock screen before the next opponent.
            if(aiLevel == 1 && !doubleOffered && gamesPlayed < 10 && gamesPlayed % 2 == 0)
            {
                gameState = 13;
                frameCounter = -1;
                doubleOffered = true;
                return;
            }
            gameState = 8;
            frameCounter = -1;
            selectedOpponent = -1;
            // The next opponent uses one search level below skillLevel from opponent 3 on, never
            // below 0.
            aiLevel++;
            if(aiLevel < 3)
            {
                opponentLevel = skillLevel;
            }
            if(aiLevel >= 3)
            {
                opponentLevel = (byte)(skillLevel - 1);
            }
            if(opponentLevel < 0)
            {
                opponentLevel = 0;
            }
            // The opponent name moves on within 99–114: 114 wraps back to 99.
            textIds[0] -= 99;
            textIds[0]++;
            textIds[0] %= 16;
            textIds[0] += 99;
            lastScore = matchScore;
            if(opponentLevel < 0)
            {
                opponentLevel = 0;
                return;
            }
        } else
        {
            // Losing a match in mode 2 resets the match to its start for this opponent and offers
            // a retry.
            if(matchPoints[0] >= 5)
            {
                if(gameMode == 2)
                {
                    resetBoard();
                    matchScore = lastScore;
                    matchPoints[0] = 0;
                    matchPoints[2] = 0;
                    saveGame(gameMode);
                    setMenu(5);
                    return;
                }
                setMenu(0);
                return;
            }
            gameState = 3;
            frameCounter = -1;
        }
    }

    /**
     * Result screen of one game, drawn once. It names the winner and shows both sides' points, and
     * in mode 2 the bonus for points beyond 5. Confirm leads to the score sheet, or in mode 3 to
     * the menu.
     */
    final void drawScore()
    {
        if(frameCounter == 0)
        {
            int spare = 0;
            if(gameMode == 3)
            {
                drawBackdrop(true, true, true);
                textLayer.drawText(text(80), 120, 63, 1);
                textLayer.drawText(text(60), 120, 82, 1);
                textLayer.drawText(text(62), 185, 157, 1);
                textLayer.drawText(text(54), 132, 176, 4);
                textLayer.drawText(new StringBuffer().append("").append(matchPoints[2]).toString(), 232, 176, 8);
                textLayer.drawText(text(55), 132, 195, 4);
                textLayer.drawText(new StringBuffer().append("").append(matchPoints[0]).toString(), 232, 195, 8);
            } else
            {
                if(matchPoints[2] >= 5)
                {
                    drawBackdrop(true, true, true);
                    textLayer.drawText(text(80), 120, 63, 1);
                    if(aiLevel == 4)
                    {
                        textLayer.drawText(text(61), 120, 82, 1);
                    } else
                    {
                        textLayer.drawText(text(58), 120, 82, 1);
                    }
                } else
                if(matchPoints[0] >= 5)
                {
                    drawBackdrop(true, true, false);
                    textLayer.drawText(text(59), 120, 82, 1);
                } else
                if(currentPlayer == 1)
                {
                    drawBackdrop(true, true, true);
                    welcomeSprite.drawFrame(0, 0, 162, 0);
                    textLayer.drawText(text(56), 120, 82, 1);
                } else
                {
                    drawBackdrop(true, true, false);
                    lossSprite.drawFrame(0, 0, 162, 0);
                    textLayer.drawText(text(57), 120, 82, 1);
                }
                textLayer.drawText(text(92), 185, 132, 1);
                textLayer.drawText(text(62), 185, 157, 1);
                textLayer.drawText(text(63), 132, 176, 4);
                textLayer.drawText(new StringBuffer().append("").append(matchPoints[2]).toString(), 232, 176, 8);
                textLayer.drawText(text(textIds[0]), 132, 195, 4);
                textLayer.drawText(new StringBuffer().append("").append(matchPoints[0]).toString(), 232, 195, 8);
                // The "}" in this text is drawn by the text sheet; the line reads as the extra
                // points times 1000.
                if(matchPoints[2] > 5)
                {
                    textLayer.drawText(text(64), 185, 214, 1);
                    textLayer.drawText(new StringBuffer().append("").append(matchPoints[2] - 5).append(" } ").append(1000).toString(), 185,
                            233, 1);
                }
            }
        }
        if((pressedKeys & 0xd02000) != 0)
        {
            frameCounter = -1;
            if(gameMode == 3)
            {
                setMenu(0);
                return;
            }
            gameState = 9;
        }
    }

    /**
     * Breakdown of turnScore as resolveTurn built it, ending with the stake multiplier, the turn
     * total and the match total. Confirm may open the bonus screen for a big win before going on.
     */
    final void drawScoreSheet()
    {
        if(frameCounter == 0)
        {
            int y = 61;
            textLayer.drawText(text(65), 120, 61, 1);
            y += 19;
            if(currentPlayer == 1)
            {
                textLayer.drawText(new StringBuffer().append(hitTotals[0]).append("").toString(), 19, 80, 4);
                textLayer.drawText(text(66), 56, 80, 4);
                textLayer.drawText(new StringBuffer().append("").append(hitTotals[0] * 100).toString(), 221, 80, 8);
                checkerSprite.imageIndex = checkerColors[0];
                checkerSprite.drawFrame(0, 38, 78, 0);
                y += 19;
                textLayer.drawText(new StringBuffer().append(hitTotals[2]).append("").toString(), 19, 99, 4);
                textLayer.drawText(text(66), 56, 99, 4);
                textLayer.drawText(new StringBuffer().append("").append(hitTotals[2] * -100).toString(), 221, 99, 8);
                checkerSprite.imageIndex = checkerColors[2];
                checkerSprite.drawFrame(0, 38, 97, 0);
                y += 19;
                textLayer.drawText(new StringBuffer().append(15 - Math.abs(boardState[26 - currentPlayer])).append("").toString(), 19, 118, 4);
                textLayer.drawText(text(67), 56, 118, 4);
                textLayer.drawText(new StringBuffer().append("").append((15 - Math.abs(boardState[26 - currentPlayer])) * 100).toString(), 221, 118, 8);
                checkerSprite.imageIndex = checkerColors[0];
                checkerSprite.drawFrame(0, 38, 116, 0);
                y += 19;
                if(boardState[26 - currentPlayer] == 0 && !forfeited)
                {
                    if(hasPiecesFor(currentPlayer))
                    {
                        textLayer.drawText(text(70), 19, 137, 4);
                        textLayer.drawText("20000", 221, 137, 8);
                        y += 19;
                    } else
                    {
                        textLayer.drawText(text(69), 19, 137, 4);
                        textLayer.drawText("5000", 221, 137, 8);
                        y += 19;
                    }
                } else
                {
                    textLayer.drawText(text(68), 19, 137, 4);
                    textLayer.drawText("1000", 221, 137, 8);
                    y += 19;
                }
                y -= 2;
                backGraphics.setColor(0);
                backGraphics.drawRect(19, 154, 202, 2);
                backGraphics.setColor(15790128);
                backGraphics.drawLine(20, 155, 220, 155);
                y += 5;
                // The subtotal before the stake is turnScore shifted back by stakeShift.
                textLayer.drawText(new StringBuffer().append("").append(turnScore >> stakeShift).toString(), 221, 159, 8);
                y += 19;
            } else
            {
                y += 19;
                textLayer.drawText(text(79), 19, 99, 4);
                textLayer.drawText("-500", 221, 99, 8);
                y += 19;
            }
            textLayer.drawText(text(71), 19, y, 4);
            textLayer.drawText(new StringBuffer().append("x").append(1 << stakeShift).toString(), 221, y, 8);
            y += 19;
            y -= 2;
            backGraphics.setColor(0);
            backGraphics.drawRect(19, y, 202, 2);
            backGraphics.setColor(15790128);
            backGraphics.drawLine(20, y + 1, 220, y + 1);
            y += 5;
            textLayer.drawText(text(72), 19, y, 4);
            textLayer.drawText(new StringBuffer().append("").append(turnScore).toString(), 221, y, 8);
            y += 19;
            textLayer.drawText(text(73), 19, y, 4);
            textLayer.drawText(new StringBuffer().append("").append(matchScore).toString(), 221, y, 8);
        }
        if((pressedKeys & 0xd02000) != 0)
        {
            // After side +1 wins a played-out game against the computer with the loser having
            // borne off nothing, the matching bonus is unlocked: set-dice when hasPiecesFor holds,
            // otherwise re-roll. The bonus screen shows it unless it was owned already and leftWon
            // or rightWon is clear.
            if(currentPlayer == 1 && gameMode != 3 && pendingDoubleSide == 0 && boardState[26 - currentPlayer] == 0)
            {
                if(hasPiecesFor(currentPlayer))
                {
                    if(!canDouble || leftWon)
                    {
                        gameState = 12;
                        frameCounter = -1;
                        canDouble = true;
                        leftWon = true;
                        saveGame(0);
                        return;
                    }
                } else
                if(!canLeftBonus || rightWon)
                {
                    gameState = 12;
                    frameCounter = -1;
                    canLeftBonus = true;
                    rightWon = true;
                    saveGame(0);
                    return;
                }
            }
            continueMatch();
        }
    }

    /**
     * Shows which bonus was just unlocked, using the same hasPiecesFor test as the score sheet.
     */
    final void drawBonusScreen()
    {
        if(frameCounter == 0)
        {
            int spare = 0;
            if(hasPiecesFor(currentPlayer))
            {
                textLayer.drawText(text(70), 181, 91, 1);
                textLayer.drawText(text(76), 181, 110, 1);
                textLayer.drawText(text(77), 181, 129, 1);
                iconSprites[6].drawFrame(0, 174, 181, 0);
            } else
            {
                textLayer.drawText(text(69), 181, 91, 1);
                textLayer.drawText(text(75), 181, 110, 1);
                textLayer.drawText(text(77), 181, 129, 1);
                iconSprites[7].drawFrame(0, 174, 181, 0);
            }
            textLayer.drawText(text(78), 181, 148, 1);
        }
        if((pressedKeys & 0xd02000) != 0)
        {
            continueMatch();
        }
    }

    /**
     * Final screen after the last opponent, with the rank for the match score. Confirm leads to
     * the unlock screen while unlocks remain, else to the menu.
     */
    final void drawMatchEnd()
    {
        if(frameCounter == 0)
        {
            int spare = 0;
            textLayer.drawText(new StringBuffer().append(text(74)).append(":").toString(), 120, 72, 1);
            textLayer.drawText(new StringBuffer().append("").append(matchScore).toString(), 120, 91, 1);
            textLayer.drawText(text(82), 185, 129, 1);
            int spareRank = 0;
            if(matchScore >= 200000)
            {
                textLayer.drawText(text(85), 185, 196, 1);
                winSprite.imageIndex = 2;
            } else
            if(matchScore >= 120000)
            {
                textLayer.drawText(text(84), 185, 196, 1);
                winSprite.imageIndex = 1;
            } else
            if(matchScore >= 0)
            {
                textLayer.drawText(text(83), 185, 196, 1);
                winSprite.imageIndex = 0;
            }
            winSprite.drawFrame(0, 163, 149, 0);
            textLayer.drawText(text(86), 185, 215, 1);
        }
        if((pressedKeys & 0xd02000) != 0)
        {
            if(gamesPlayed < 10 && aiLevel == 4)
            {
                gameState = 13;
                frameCounter = -1;
                doubleOffered = false;
                return;
            }
            setMenu(0);
        }
    }

    /**
     * A press registers only when no other key is held, so one key is handled at a time.
     */
    protected final void keyPressed(int keyCode)
    {
        if(keyState == 0)
        {
            keyState |= mapKey(keyCode);
        }
    }

    /**
     * Repeats replace the state only when nothing is held, which after a release turns auto-repeat
     * into fresh presses.
     */
    protected final void keyRepeated(int keyCode)
    {
        if(keyState == 0)
        {
            keyState = mapKey(keyCode);
        }
    }

    /**
     * A key seen by a frame is cleared at once. Otherwise the clear is deferred through
     * releasedKeys so that paint still sees the press.
     */
    protected final void keyReleased(int keyCode)
    {
        if((prevKeys & mapKey(keyCode)) != 0)
        {
            keyState &= ~mapKey(keyCode);
            return;
        }
        releasedKeys |= mapKey(keyCode);
    }

    /**
     * Turns a key code into one bit: the negative codes -1 to -8 get fixed bits, digits 0–9 get
     * bits 8–17, '*' bit 18 and '#' bit 19. Unknown codes give 0 and are ignored.
     */
    final int mapKey(int keyCode)
    {
        if(keyCode == -1)
        {
            return 2;
        }
        if(keyCode == -2)
        {
            return 64;
        }
        if(keyCode == -3)
        {
            return 4;
        }
        if(keyCode == -4)
        {
            return 32;
        }
        if(keyCode == -5)
        {
            return 1048576;
        }
        if(keyCode == -7)
        {
            return 2097152;
        }
        if(keyCode == -6)
        {
            return 4194304;
        }
        if(keyCode == -8)
        {
            return 8388608;
        }
        // Digit 5 (code 53) gives 1 << 13 = 0x2000.
        if(keyCode >= 48 && keyCode <= 57)
        {
            return 1 << keyCode - 48 + 8;
        }
        if(keyCode == 42)
        {
            return 262144;
        }
        if(keyCode == 35)
        {
            return 524288;
        }
        return 0;
    }

    // Texts are stored as a table of 16-bit offsets followed by the character data
    final String text(int id)
    {
        // Entry id starts at the little-endian offset stored at 2*id and ends at the one stored at
        // 2*id + 2, so id 3 reads bytes 6–9. Each byte becomes one char. Ids at or beyond
        // textCount return a fixed fallback word.
        if(id < textCount)
        {
            int index = id << 1;
            int start = (gameText[index + 0] & 0xff) + ((gameText[index + 1] & 0xff) << 8);
            int end = (gameText[index + 2] & 0xff) + ((gameText[index + 3] & 0xff) << 8);
            StringBuffer buffer = new StringBuffer();
            for(int i = start; i < end; i++)
            {
                buffer.append((char)gameText[444 + i]);
            }
            return buffer.toString();
        }
        return "DUMMY";
    }

    /**
     * Reads `size` bytes of resource `name` into a new resourceBytes. Any failure is ignored and
     * leaves the buffer as far as it was read.
     */
    final void loadResource(String name, int size)
    {
        Game.resourceData = resourceBytes = new byte[size];
        try
        {
            // An absolute name resolves from the root of the application's jar whichever class is
            // used.
            InputStream in = name.getClass().getResourceAsStream(name);
            // read may return fewer bytes than asked, so the loop continues until `left` reaches
            // 0.
            for(int left = size; left > 0; left -= in.read(resourceBytes, size - left, left))
            {
            }
            in.close();
            System.gc();
            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }

    /**
     * Big-endian 32-bit value from the resource buffer.
     */
    final int readInt(int offset)
    {
        return (resourceBytes[offset + 3] & 0xff) + ((resourceBytes[offset + 2] & 0xff) << 8) + ((resourceBytes[offset + 1] & 0xff) << 16)
                + ((resourceBytes[offset] & 0xff) << 24);
    }

    /**
     * Little-endian 16-bit value, unlike readInt.
     */
    final short readShort(int offset)
    {
        return (short)((resourceBytes[offset] & 0xff) + ((resourceBytes[offset + 1] & 0xff) << 8));
    }

    /**
     * Going out of view stops the music, moves an open quit or forfeit question to its second
     * answer, and pauses the game loop.
     */
    public final void hideNotify()
    {
        if(MidiPlayer.running != -1)
        {
            MidiPlayer.requestedTrack = MidiPlayer.currentTrack;
            MidiPlayer.stopRequested = true;
            sleepPending = true;
        }
        if(gameState == 15 && firstAnswerSelected)
        {
            firstAnswerSelected = false;
        }
        paused = true;
    }

    /**
     * Coming back repaints everything and restarts the one-time drawing of result screens. A game
     * in progress returns to the pause menu.
     */
    public final void showNotify()
    {
        paused = false;
        if(drawRegions != null)
        {
            requestFullRedraw();
        }
        if(gameState == 10 || gameState == 4 || gameState == 14 || gameState == 5 || gameState == 9 || gameState == 7 || gameState == 12)
        {
            frameCounter = -1;
        }
        if(gameState == 6)
        {
            setMenu(3);
        }
    }

    /**
     * Fills the splash insets: each row's left and right inset is random 0–49 plus 20 per band
     * plus (row - 10)², so rows bulge in the middle. Band 3, row 0 gets 160–209.
     */
    static final void initSplash()
    {
        int index = 0;
        for(int band = 0; band < 8; band++)
        {
            for(int row = 0; row < 20; row++)
            {
                int distance;
                if((distance = row - 10) < 0)
                {
                    distance = -distance;
                }
                int curve = distance * distance;
                splashLines[index++] = (int)nextRandom(50L) + band * 20 + curve;
                splashLines[index++] = (int)nextRandom(50L) + band * 20 + curve;
            }
        }
    }

    /**
     * Draws the first `bands` bands as horizontal lines at y 150–169, widening every line by
     * shift*10 pixels on each side; lines with no width left are skipped.
     */
    final void drawSplashLines(int bands, int shift)
    {
        int index = 0;
        for(int band = 0; band < bands; band++)
        {
            backGraphics.setColor(splashColors[band]);
            for(int row = 0; row < 20; row++)
            {
                int left = splashLines[index++] - shift * 10;
                int right = 240 - splashLines[index++] + shift * 10;
                if(left < right)
                {
                    backGraphics.drawLine(left, 150 + row, right, 150 + row);
                }
            }
        }
    }

    /**
     * Splash timeline: frame 1 clears the screen and makes the insets, frames 2–5 draw 2, 4, 6 and
     * 8 bands with shifts 14, 10, 6 and 2, frames 6–9 redraw them with shift equal to the band
     * count, and frame 10 shows the splash image.
     */
    final void drawSplash()
    {
        if(frameCounter == 1)
        {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 320);
            initSplash();
        }
        if(frameCounter >= 2 && frameCounter <= 10)
        {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 140, 240, 40);
        }
        if(frameCounter >= 2 && frameCounter <= 5)
        {
            int bands = frameCounter - 1 << 1;
            drawSplashLines(bands, 9 - bands << 1);
        }
        if(frameCounter >= 6 && frameCounter <= 9)
        {
            int bands = frameCounter - 5 << 1;
            drawSplashLines(bands, bands);
        }
        if(frameCounter == 10)
        {
            backGraphics.drawImage(splashImage, 22, 140, 0);
        }
    }

    /**
     * Title screen: left and right keys (key codes -3 and -4, digits 4 and 6) toggle sound, and
     * key codes -5 or -6 or digit 5 open the main menu, starting music when sound is on.
     */
    public final void drawTitle()
    {
        int width = 0;
        int spare = 0;
        int x = 0;
        if((pressedKeys & 0x5024) != 0)
        {
            soundOff = (byte)(1 - soundOff);
        }
        if((pressedKeys & 0x502000) != 0)
        {
            if(soundOff == 0)
            {
                MidiPlayer.requestedTrack = 4;
                MidiPlayer.playRequested = true;
                sleepPending = true;
            }
            setMenu(0);
        }
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 240, 320);
        textLayer.drawText(text(0), 120, 140, 3);
        textLayer.drawText(text(1), 30, 220, 6);
        // The arrows frame whichever of the two options is selected; its width comes from the text
        // just drawn.
        if(soundOff == 0)
        {
            width = SpriteSheet.textWidth;
            x = 30;
        }
        textLayer.drawText(text(2), 210, 220, 10);
        if(soundOff == 1)
        {
            width = SpriteSheet.textWidth;
            x = 210 - width;
        }
        menuButton.update(true);
        menuButton.setPosition(x - 1 - 26, 206);
        menuButton.draw(0, 0, 0, false);
        menuButton.setPosition(x + width + 2, 206);
        menuButton.draw(0, 0, 0, false);
    }

    // Three-key sequences unlock extras or load test positions
    final void checkCheats()
    {
        // Each correct key is removed from pressedKeys so it has no other effect this frame; any
        // other press starts over. The keys of the third press pick the action.
        int keys = 0;
        System.out.println(new StringBuffer().append("------------------------------STEP: ").append(cheatStep).toString());
        if((pressedKeys & cheatKeys[cheatStep]) != 0)
        {
            keys = pressedKeys;
            pressedKeys &= ~cheatKeys[cheatStep];
            cheatStep++;
        } else
        if(pressedKeys != 0)
        {
            cheatStep = 0;
        }
        if(cheatStep == 3)
        {
            cheatStep = 0;
            // Ending with 4 unlocks almost everything (gamesPlayed 9 and both bonuses); ending
            // with 0 resets progress, colours and ranks.
            if((keys & 0x1000) != 0)
            {
                gamesPlayed = 9;
                canLeftBonus = true;
                canDouble = true;
                saveGame(0);
                requestFullRedraw();
                return;
            }
            if((keys & 0x100) != 0)
            {
                gamesPlayed = -1;
                leftWon = false;
                rightWon = false;
                canDouble = false;
                canLeftBonus = false;
                saveGame(0);
                requestFullRedraw();
                checkerColors[2] = 0;
                checkerColors[0] = 1;
                diceColor = 0;
                dieAnimA.sheet.imageIndex = diceColor;
                wins[2] = 0;
                wins[1] = 0;
                wins[0] = 0;
                return;
            }
            // Ending with 1, 2 or 3 loads test boards 0–2 for side -1 and rolls; ending with 7, 8
            // or 9 loads boards 3–5 for side +1.
            if((keys & 0x38e00) != 0)
            {
                for(int i = 0; i < 28; i++)
                {
                    pointFlags[i] = 0;
                    switch(keys)
                    {
                    case 512:
                        boardState[i] = testBoards[0][i];
                        currentPlayer = -1;
                        rollDice();
                        break;

                    case 1024:
                        boardState[i] = testBoards[1][i];
                        currentPlayer = -1;
                        rollDice();
                        break;

                    case 2048:
                        boardState[i] = testBoards[2][i];
                        currentPlayer = -1;
                        rollDice();
                        break;

                    case 32768:
                        boardState[i] = testBoards[3][i];
                        currentPlayer = 1;
                        hoverPoint = 0;
                        prevPoint = rearmostPoint(-currentPlayer);
                        nextPoint = rearmostPoint(currentPlayer);
                        selectedPoint = -1;
                        break;

                    case 65536:
                        boardState[i] = testBoards[4][i];
                        currentPlayer = 1;
                        hoverPoint = 0;
                        prevPoint = rearmostPoint(-currentPlayer);
                        nextPoint = rearmostPoint(currentPlayer);
                        selectedPoint = -1;
                        break;

                    case 131072:
                        boardState[i] = testBoards[5][i];
                        currentPlayer = 1;
                        hoverPoint = 0;
                        prevPoint = rearmostPoint(-currentPlayer);
                        nextPoint = rearmostPoint(currentPlayer);
                        selectedPoint = -1;
                        break;

                    default:
                        break;
                    }
                }
                moveStep = 1;
                hitCount = 0;
                requestFullRedraw();
                return;
            }
            // In mode 2, ending with 6 jumps to opponent 4 and ending with '#' to opponent 1.
            if((keys & 0x4000) != 0 && gameMode == 2)
            {
                aiLevel = 4;
                return;
            }
            if((keys & 0x80000) != 0 && gameMode == 2)
            {
                aiLevel = 1;
            }
        }
    }
}
