/*
 * Runs a complete backgammon game on a 128×127 MIDP canvas, keeping nearly all game state in
 * static fields that every method shares. A background thread loads resources, then loops calling
 * computeComputerMoves and throttleRepaint. Each repaint runs paint, which copies the pending key
 * bitmask into keyState and calls updateScreen to advance and draw the current screen into an
 * off-screen buffer. The board screen is driven by handleMoveState, a state machine over state,
 * with move legality, dice physics and checker animation in helper methods. Settings and games
 * persist in one 250-byte record split into four slots by loadRecord, saveRecord and clearRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Serves at once as the display, the worker thread, the soft-command listener and the MIDI
 * listener. The constructor stores the single instance in instance so that the static
 * throttleRepaint can reach it.
 */
public class GameData extends Canvas implements Runnable, CommandListener, PlayerListener
{
	/**
	 * Ten MIDI players; slot n is created from resource /(n+1).mid and stays null if that resource
	 * fails to load.
	 */
	private static Player[] players	= null;
	/**
	 * Set by playerUpdate while a tune runs; playMidi refuses to start another tune while it is
	 * true.
	 */
	private static boolean playing	= false;

	/**
	 * Tracks whether a tune is playing: STARTED sets playing, END_OF_MEDIA and STOPPED clear it,
	 * and every other event is ignored.
	 */
	public synchronized void playerUpdate( Player player, String event, Object eventData )
	{
		if( event == PlayerListener.STARTED )
		{
			playing = true;
		} 
		else if( event == PlayerListener.END_OF_MEDIA )
		{
			playing = false;
		} 
		else if( event == PlayerListener.STOPPED )
		{
			playing = false;
		}
	}

	/**
	 * Reads each of the ten MIDI resources fully into memory and wraps it in a player. Any
	 * exception is swallowed, so one bad file leaves only its own slot null and loading carries on
	 * with the next.
	 */
	public void loadMidiPlayers()
	{
		players	= new Player[10];
		
		int i;
		InputStream is;
		for( i=0; i < 10; i++ )
		{
			try
			{
				// The buffer length comes from midiSizes[i], so that table must match the byte
				// size of /(i+1).mid.
				byte[] data = new byte[ midiSizes[ i ] ];
				is	= ( new Object() ).getClass().getResourceAsStream("/" + (i + 1) + ".mid" );
				Game.readFully( is, data );
				is.close();
				// Because the player reads from an in-memory copy, the resource stream can be
				// closed straight away.
				players[i] = Manager.createPlayer( new ByteArrayInputStream( data ), "audio/midi" );
				players[i].addPlayerListener( this );
			}
			catch (Exception ignore) { }
		}
	}

	/**
	 * Starts tune index, counted from 0, so playMidi(8) plays /9.mid. It does nothing when music
	 * is off or another tune is flagged as playing, and a null slot or a player error is
	 * swallowed.
	 */
	public void playMidi( int index )
	{
		if( musicOff == 1 ) return;
		if( playing ) return;
		try
		{
			players[ index ].start();
			// Yields so the media thread gets a chance to start playback before the game thread
			// continues.
			Thread.yield();
		}
		catch (Exception ignore) { }
	}

	public void resetView() { }

	/**
	 * Drops the player array. Later playMidi calls hit a null array and their exception is
	 * swallowed, so sound stays silent until loadMidiPlayers runs again.
	 */
	public void releaseMidiPlayers()
	{
		players	= null;
	}

	///////////////////////////////////////////////

	public static final int[] midiSizes = { 526, 505, 322, 334, 131, 1275, 148, 151, 2562, 2534 };

	///////////////////////////////////////////////
	private static GameData instance = null;

	/**
	 * Linear congruential generator on a 32-bit state (multiplier 1664525, increment 1013904223)
	 * that returns the upper 16 bits modulo max. Results lie in 0..max-1, and max must be
	 * positive. Example: from state 0 the new state is 1013904223, whose upper 16 bits are 15470,
	 * so nextRandom(6) returns 2.
	 */
	public static long nextRandom(long max)
	{
		// The product is masked to 32 bits before the increment is added. The sum can carry past
		// bit 31, so the next line masks again.
		randomSeed = ((randomSeed * 1664525) & 0xFFFFFFFFL) + 1013904223;
		randomSeed &= 0xFFFFFFFFL;
		return (randomSeed >>> 16) % max;
	}

	//////////////////////////////////////////////

	public GameData(){
		// instance must be set before the thread starts, because run and the static
		// throttleRepaint reach the canvas through it.
		instance       = this;
		Display.getDisplay( cMIDlet.instance ).setCurrent( this );
		// All loading and game logic runs on this thread in run, never in the constructor.
		new Thread( this ).start();
	}

	/**
	 * Makes the canvas the current display again only if it was paused, and always asks for a
	 * repaint.
	 */
	public void refreshDisplay() {
		if (paused)
		{
			paused = false;
			Display.getDisplay( cMIDlet.instance ).setCurrent( this );
		}
		repaint();
	}

	/**
	 * Releases every sprite, board array and player so they can be garbage collected. Afterwards
	 * most drawing and play methods would hit null fields until initGame allocates them again.
	 */
	public void resetGame(){
		resetView();

		background = null;
		textSheet  = null;

		int i;
		// Array slots are nulled before the array itself is dropped.
		for( i=0; i < diceSheets.length; i++ ) diceSheets[ i ] = null;
		diceSheets = null;

		diceCup 	    = null;
		topLeftLabel    = null;
		bottomLeftLabel = null;
		topCenterLabel  = null;
		bottomCenterLabel = null;
		pointSheet		= null;
		checkerSheet    = null;
		stackSheet 		= null;
		highlightSheet  = null;
		scrollArrow     = null;
		for(i = 0;i<iconSheets.length;i++){
		   iconSheets[i]=null;
		}
		iconSheets      = null;
		cubeSheet	    = null;
		okButton	    = null;
		cancelButton    = null;

		menuArrows	= null;
		pointer		= null;
		dieAnimA	= null;
		dieAnimB	= null;

		for(i = 0;i<pieceAnims.length;i++){
		   pieceAnims[i]=null;
		}
		pieceAnims=null;

		menuIds     = null;
		menuLabels  = null;
		stringData  = null;
		board		= null;
		pointFlags  = null;
		pointMoveFlags	= null;
		startBoard      = null;
		tutorialMoves      = null;
		tutorialBoard1          = null;
		tutorialBoard2          = null;
		undoLog		    = null;
		pathX		    = null;
		pathY		    = null;

		releaseMidiPlayers();

	}

	/**
	 * While paused is set, run skips move computation and repaints.
	 */
	public void pause()
	{
		paused = true;
	}

	//////////////////////////////////////////////

	public static  boolean quit;
	/**
	 * Set by pause and hideNotify, cleared by refreshDisplay and showNotify; the run loop idles
	 * while it is true.
	 */
	public static   boolean paused;

	/**
	 * Fills bgPoints with 8 bands × 20 rows × 2 line ends. Each value is a random 0..49, plus 20
	 * per band, plus the squared distance of the row from row 10. Example: band 0, row 0 gives
	 * 100..149 and row 10 gives 0..49, so middle rows get the longest lines and higher bands get
	 * shorter ones.
	 */
	public static void initBackgroundLines(){
		int k = 0;
		for(int i = 0;i<8;i++){
			for(int j = 0;j<20;j++){
				int j1=j-10;
				if(j1<0)j1=-j1;
				j1*=j1;
				bgPoints[k++] = (int)GameData.nextRandom(50)+(i*20)+j1;
				bgPoints[k++] = (int)GameData.nextRandom(50)+(i*20)+j1;
			}
		}
	}

	/**
	 * Draws the first bands bands of the intro line pattern in rows y=53..72. Each row runs from
	 * its left value minus shift*10 to 128 minus its right value plus shift*10, and is skipped
	 * when the ends cross, so a bigger shift lengthens every line. bgPoints must already be filled
	 * by initBackgroundLines, and bands cannot exceed the 8 entries of bgColors.
	 */
	public void drawBackgroundLines( int bands, int shift )
	{
		// k walks bgPoints two entries per row, in the same order initBackgroundLines wrote them.
		int k = 0;
		for( int i = 0; i < bands; i++ )
		{
			graphics.setColor( bgColors[ i ] );
			for( int j = 0; j < 20; j++ )
			{
				int left = bgPoints[ k++ ] - shift * 10;
				int right = 128 - bgPoints[ k++ ] + shift * 10;
				if( left < right )
				{
					graphics.drawLine( left, 53 + j, right, 53 + j );
				}
			}
		}
	}

	/**
	 * Intro picture, dropped once the intro has been shown.
	 */
	public static   Image introImage;
	/**
	 * Percentage drawn by the loading bar on screen 1.
	 */
	public static  int loadProgress;
	/**
	 * Graphics of backBuffer. Everything, including SpriteSheet drawing, renders here, and paint
	 * copies the result to the screen.
	 */
	public static  Graphics graphics;
	public static Image backBuffer;
	/**
	 * Top-level screen selected in updateScreen. It is -1 until initGame shows the intro; 2 is the
	 * menu built by setScreen and 6 is the board handled by handleMoveState.
	 */
	public static  int screen             = -1;

	/**
	 * Sub-state of the board screen, dispatched by handleMoveState and, in tutorial mode, by
	 * handleMenuState.
	 */
	public  static int state              = -1;
	/**
	 * State to go back to when a message box (state 14) closes; showMessage saves it.
	 */
	public static   int returnState        = -1;
	/**
	 * Incremented at the start of each updateScreen. Code sets it to -1 so the next frame sees 0,
	 * which static screens use to draw their content once.
	 */
	public static  int screenTick;
	/**
	 * Millisecond timestamp for timed steps: waits before the computer moves, the key lockout on
	 * messages, dice-settle timing and message rotation.
	 */
	public static  long deadline;
	public static  long messageTimer;
	public static   int msgScroll         = 0;
	public static   int msgSplit;
	/**
	 * Key bitmask for the frame being drawn. paint copies it from pendingKey, and code that wants
	 * to swallow input zeroes it.
	 */
	public static   int keyState          = 0;
	/**
	 * Bitmask from keyToCommand or commandAction. It is only set while zero and is cleared after
	 * each paint, so at most one key is kept per frame.
	 */
	public static   int pendingKey        = 0;
	private static Command firstCommand;
	private static Command secondCommand;
	/**
	 * String table used by getString: little-endian 16-bit offsets at the start, with character
	 * bytes read from index 434 on.
	 */
	public static  byte[] stringData;
	public static  int stringCount;
	/**
	 * Sixty characters copied from the text resource during loading.
	 */
	public static  char[] textChars;

	public static   SpriteSheet background;
	public static  SpriteSheet textSheet;
	public static  SpriteSheet[] diceSheets;

	public static  SpriteSheet pointSheet;

	public static  SpriteSheet diceCup;
	public static  SpriteSheet topLeftLabel;
	public static  SpriteSheet bottomLeftLabel;
	public static   SpriteSheet topCenterLabel;
	public static   SpriteSheet bottomCenterLabel;

	public static   SpriteSheet checkerSheet;
	public static   SpriteSheet stackSheet;
	public static   SpriteSheet highlightSheet;
	public static   SpriteSheet scrollArrow;
	public static   SpriteSheet bottomBar;
	public static   SpriteSheet okButton;
	public static   SpriteSheet cancelButton;
	public static   SpriteSheet[] iconSheets;
	public static   SpriteSheet cubeSheet;
	public static  SpriteAnimator menuArrows;
	public static   SpriteAnimator pointer;
	public static   SpriteAnimator dieAnimA;
	public static   SpriteAnimator dieAnimB;
	public static   SpriteAnimator[] pieceAnims;

	/**
	 * Up to ten x,y,w,h rectangles (40 ints) collected while sprites are drawn. The next frame
	 * restores the board background only inside them.
	 */
	public static   int[] clipRects;
	public static   int clipCount;
	/**
	 * Bits for the status areas drawStatusBars must repaint: 1 top cup and message, 2 bottom cup
	 * and dice, 4 top-left label, 8 top tray, 0x10 bottom-left label, 0x20 bottom tray. 0x3f means
	 * everything, and drawMoveMenu also reads 0x3f as the sign of a fresh menu.
	 */
	public static   int dirty;
	public static   int pendingCount;
	public static   int menuStart;
	public static   int menuEnd;
	/**
	 * String ids of the current menu's items. menuLabels holds a parallel suffix string id for
	 * option rows and is used only when menuLabelCount is not 0.
	 */
	public static   int[] menuIds;
	public static   int menuCount;
	public static   int screenKind        = -1;
	public static   int menuIndex;
	public static   int[] menuLabels;
	public static   int menuLabelCount;
	public static   boolean fromMenu;
	public static boolean freshGame;
	public static   boolean canResume;
	/**
	 * Text of the active message box. firstAnswerSelected is true while the first of its two answers
	 * is selected; drawTextBox toggles it and the handlers read it.
	 */
	public static   String messageText;
	public static  boolean firstAnswerSelected;
	public static  int messageKind;
	/**
	 * Identifies what the open message asks. The caller of showMessage picks it, and it is read
	 * when the box is confirmed.
	 */
	public static  int messageCode;

	public static   boolean canMove;
	public static   int pendingStringId = -1;
	public static   String savedMessage;
	public static   int savedKind;
	public static   int savedStringId = -1;
	public static   int savedCode;

	public static  byte[] resourceData;
	public static  RecordStore recordStore;
	public static  int recordFlags;

	/**
	 * Draw bits per board index. Bits 1 and 2 request a redraw, and 2 also repaints the background
	 * strip. Bit 4 marks a legal target, 8 marks the checker under the cursor and 0x10 the lifted
	 * checker, which blinks. drawPoints clears only bits 1 and 2.
	 */
	public static   byte[] pointFlags;
	/**
	 * Checker counts per index, positive for side +1 and negative for side -1. Indices 0..23 are
	 * points. 24 holds hit checkers of side -1 and 26 those of side +1; 25 holds checkers borne
	 * off by side -1 and 27 those borne off by side +1.
	 */
	public static   byte[] board;
	/**
	 * Filled for each target found by markMovablePoints. With doubles, the low three bits count
	 * the die uses needed. Otherwise bit 8 means die A, bit 0x10 die B, and 0x18 both.
	 */
	public static   byte[] pointMoveFlags;
	/**
	 * Opening position, copied into board by resetBoardState.
	 */
	public static   byte[] startBoard    = { 2, 0, 0, 0, 0, -5, 0, -3, 0, 0, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2, 0, 0, 0, 0 };
	/**
	 * A ready move list: a count, then from/to pairs in board indices. It holds two moves, 12→10
	 * and 10→9, matching the 2 and 1 that rollDice forces for side -1 in tutorial phase 1.
	 * currentBoardBytes returns it in tutorial mode.
	 */
	public static   byte[] tutorialMoves    = { 2, 12, 10, 10, 9, 0, 0, 0, 0 };
	/**
	 * Tutorial positions copied into board by beginRound: tutorialBoard1 for phase 1, with side -1 to
	 * move, and tutorialBoard2 for phase 2.
	 */
	public static   byte[] tutorialBoard1	   = { 1, 0, 0, 0, 0, -5, 0, -3, 0, 1, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2, 0, 0, 0, 0 };
	public static   byte[] tutorialBoard2      = { -3, 0, 0, 0, -2, -3, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 5, 0, 12 };
	/**
	 * Two-byte dice buffer handed to PatternSearch.search.
	 */
	private static byte[] diceBytes= new byte[2];

	public static   int cursorY;
	public static   int cursorStep;
	/**
	 * Top-left positions of the two dice sprites dieAnimA and dieAnimB. stepDie bounces them
	 * and slideDie slides them.
	 */
	public static   int[] diceX           = new int[2];
	public static   int[] diceY           = new int[2];
	/**
	 * Rolled die values 1..6, or -1 while no roll is in effect.
	 */
	public static   int dieA;
	public static   int dieB;
	/**
	 * Die uses left on a double: 4 after the roll, reduced by applyMoveCounts, and 0 for
	 * non-doubles.
	 */
	public static   int doubleCount;
	/**
	 * Whether each die of a non-double can still be used. On doubles both flags mirror doubleCount
	 * != 0.
	 */
	public static   boolean dieAUsable;
	public static   boolean dieBUsable;
	public static   boolean drawDice;
	public static   boolean itemBAvailable;
	public static   boolean itemAAvailable;
	public static   boolean bonusFlagA;
	public static   boolean bonusFlagB;
	public static   boolean pendingRedraw;
	public static   boolean itemAUsed;
	public static   boolean itemBUsed;

	public static   int menuChoice;
	/**
	 * Board index under the cursor. pickedPoint is the source of the checker being moved, or -1
	 * when none is picked.
	 */
	public static   int selectedPoint;
	public static   int oppPoint;
	public static   int ownPoint;
	/**
	 * Point the cursor returns to if the demonstrated move is rejected in state 11.
	 */
	public static   int moveSource;
	public static   int pickedPoint;
	/**
	 * Number of checkers moved together: 1..doubleCount on doubles, otherwise 1 or 2 (two checkers
	 * borne off from the rearmost point).
	 */
	public static   int moveStep;
	/**
	 * Opposing checkers hit by the pending move; their points go in hitPoints, which has room for
	 * four, one per die step.
	 */
	public static   int hitCount;
	public static   int[] hitPoints;
	/**
	 * Side to move. Side +1 moves toward index 23 and bears off to 27; side -1 moves toward 0 and
	 * bears off to 25. Outside modes 3 and 4, side -1 is played by the search.
	 */
	public static   int direction;
	/**
	 * Cube exponent: the stake multiplier is 1 << doublingLevel, and offers stop at level 6.
	 */
	public static   int doublingLevel;
	public static   boolean computerDoubled;
	/**
	 * Cube ownership. Side +1 owns the cube when (doublingLevel & 1) == parity and the level is
	 * above 0; side -1 owns it when they differ. parity becomes 1 when side -1 makes the first
	 * double, so ownership still alternates. Example: parity 0, side +1 doubles to level 1; 1 !=
	 * 0, so side -1 now owns it.
	 */
	public static   int parity;
	public static   boolean skipItems;
	public static   boolean noDouble;
	/**
	 * Non-zero when a game ended through a declined double or a resignation. It holds the negation
	 * of the winner, which finishTurn turns back into direction.
	 */
	public static   int forcedDirection;
	/**
	 * Hits made, indexed by 1 - mover: index 0 counts hits by side +1 and index 2 hits by side -1.
	 */
	public static   int[] hitTotals;
	/**
	 * Match points per side at index 1 + side. finishTurn adds each game's points, and a match
	 * ends once a side reaches 5.
	 */
	public static   int[] matchPoints;
	/**
	 * Colour frame per side at index 1 + side, used for checkers on the points and in the trays.
	 */
	public static   byte[] checkerColor;
	/**
	 * String ids of the side names at index 1 + side; index 0 gets 96..111 for a search-played
	 * opponent.
	 */
	public static   int[] labelIds;

	/**
	 * 0 means no game, 1..3 are game modes with save slots 1..3, and 4 is the tutorial, which
	 * saveRecord never stores. Mode 3 has no search-played side and no move score.
	 */
	public static   byte gameMode;
	public static   byte skillLevel;
	public static   byte colorIndex;
	/**
	 * 1 turns music off; the record stores the value inverted.
	 */
	public static   byte musicOff;
	public static   int moveScore;
	public static   int totalScore;
	public static   int savedScore;
	/**
	 * Progress through a stake match in mode 2, raised by handleEndOfGame after each won match;
	 * mode 1 uses 5.
	 */
	public static   byte stakeStage;
	public static   byte stakeLevel;
	/**
	 * Finished stake runs counted per tier, by a total score of at least 0, 120000 and 200000.
	 */
	public static   byte[] winCounts;
	public static   int bestMoveScore;
	public static   int bestTotal;
	/**
	 * Reward rounds earned: -1 at first, capped at 10. It decides how many colours the option menu
	 * offers.
	 */
	public static   byte roundCount;
	public static   byte selectedOption;
	public static   boolean cubeWaiting;
	public static   int messageId;
	public static   int lastMessageId;
	public static   int phase;
	public static   boolean firstHint;
	public static   boolean[] hintUsed;
	public static   byte matchStage;
	public static   byte pendingMode;
	public static   int pendingMessage;
	/**
	 * Seeded from the clock, so dice differ between launches.
	 */
	private static long randomSeed = System.currentTimeMillis();

	public static   int helpPage;
	/**
	 * undoLen is the read/write position in undoLog in bytes, and moveLogMark is how far redo may
	 * go. Each move takes 13 bytes, so the 60-byte log fits four moves, the most one turn can
	 * make.
	 */
	public static   byte moveLogMark		= 0;
	public static   byte undoLen		= 0;
	public static   byte[] undoLog;
	public static   int leftHint;
	public static   int rightHint;
	public static   int leftHintId;
	public static   int rightHintId;
	/**
	 * Set to ask the run thread to search for the computer's moves. computeComputerMoves clears it
	 * when done, and state 6 waits for that.
	 */
	public static   boolean applyPending     = false;
	/**
	 * True while the search plays side +1's turn as a demonstration (key 1 in state 4). The result
	 * is then offered for acceptance in state 11.
	 */
	private static boolean boardFlipped = false;
	/**
	 * Moves being animated: element 0 is the count, followed by from/to pairs of board indices.
	 */
	public static byte[] moveList;
	/**
	 * Up to 20 path points for the animated checker, built by computeMovePath.
	 */
	public static int[] pathX;
	public static int[] pathY;
	public static int pathLength;
	public static int pathIndex;
	public static   int moveIndex;
	public static   boolean  movingPiece;

	/**
	 * Earliest time for the next throttled repaint; forceRepaint skips this wait during loading.
	 */
	private static long nextRepaint		= System.currentTimeMillis();
	private static boolean forceRepaint 		= false;

	/**
	 * x/y draw offsets for the three diceSheets animation frames.
	 */
	public static final byte[][] diceOffsets = { { 61, 10 }, { 55, -6 }, { 27, -2 } };

	public static final int[] softKeyMasks = { 0x00040000, 0x00080000, 0x000BDF00 };

	public static byte[][] presetBoards = {
		{ -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, -14, 0, 1 },
		{ -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, -14, 0, 0 },
		{ -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, -14, 0, 0 },
		{ 0, 0, 0, 0, 0, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, -1, 0, 14 },
		{ 0, 0, 0, 0, 0, -15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 14 },
		{ 0, 0, 0, 0, 0, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 0, 0, 0, 14 } };

	/**
	 * Repaints at most every 50 ms unless forceRepaint is set. serviceRepaints blocks until paint
	 * returns, so a call that passes the check runs one frame of updateScreen before coming back.
	 */
	public static void throttleRepaint(){
		if ( nextRepaint > System.currentTimeMillis() && !forceRepaint )
		{
			return;
		}
		instance.repaint();
		instance.serviceRepaints();
		nextRepaint = System.currentTimeMillis() + 50;
	}

	// picks the computer's move list for the current difficulty (or the hint list)
	public byte[] currentBoardBytes()
	{
		byte[] moves = null;
		if ( gameMode != 4 )
		{
			int level = ( gameMode == 2 ? stakeLevel : skillLevel ) * 2;
			for ( int i = boardFlipped ? 0 : level; i >= 0; i-- )
			{
				moves = PatternSearch.bestLines[ i ];
				if ( moves[ 0 ] != 0 )
				{
					return moves;
				}
			}
			return moves;
		}
		moves = tutorialMoves;
		return moves;
	}

	// converts the searched moves into board indices and puts moves from the bar first
	private void computeComputerMoves()
	{
		if ( !applyPending )
		{
			return;
		}
		diceBytes[ 0 ] = (byte)dieA;
		diceBytes[ 1 ] = (byte)dieB;
		PatternSearch.loadBoard( (byte)doublingLevel, ( doublingLevel & 1 ) != parity, board, boardFlipped );
		PatternSearch.search( diceBytes );
		byte[] moves = currentBoardBytes();
		// For side +1, a source of 25 becomes bar 24, 0 becomes bar 26, and p becomes p-1. A
		// target of 0 becomes tray 27; any other target p becomes p-1.
		if ( boardFlipped )
		{
			for ( int i = 0, j = 1; i < moves[ 0 ]; i++, j += 2 )
			{
				if ( moves[ j ] == 25 )
				{
					moves[ j ] = 24;
				}
				else if ( moves[ j ] == 0 )
				{
					moves[ j ] = 26;
				}
				else
				{
					moves[ j ] = (byte)( moves[ j ] - 1 );
				}
				if ( moves[ j + 1 ] != 0 )
				{
					moves[ j + 1 ] = (byte)( moves[ j + 1 ] - 1 );
				}
				else
				{
					moves[ j + 1 ] = 27;
				}
			}
		}
		else
		{
			// For side -1, a source of 25 becomes bar 26, 0 becomes bar 24, and p becomes 24-p. A
			// target of 0 becomes tray 25; any other target p becomes 24-p. Example: the pair (6,
			// 1) becomes (18, 23).
			for ( int i = 0, j = 1; i < moves[ 0 ]; i++, j += 2 )
			{
				if ( moves[ j ] == 25 )
				{
					moves[ j ] = 26;
				}
				else if ( moves[ j ] == 0 )
				{
					moves[ j ] = 24;
				}
				else
				{
					moves[ j ] = (byte)( 24 - moves[ j ] );
				}
				if ( moves[ j + 1 ] != 0 )
				{
					moves[ j + 1 ] = (byte)( 24 - moves[ j + 1 ] );
				}
				else
				{
					moves[ j + 1 ] = 25;
				}
			}
		}
		// Swaps each move that starts on a bar index into the next front slot, keeping their
		// order, so checkers re-enter before any other move is animated.
		int front = 0;
		for ( int i = 0, j = 1; i < moves[ 0 ]; i++, j += 2 )
		{
			if ( moves[ j ] == 24 || moves[ j ] == 26 )
			{
				byte[] tmp = new byte[ 2 ];
				tmp[ 0 ] = moves[ front + 1 ];
				tmp[ 1 ] = moves[ front + 2 ];
				moves[ front + 1 ] = moves[ j ];
				moves[ front + 2 ] = moves[ j + 1 ];
				moves[ j ] = tmp[ 0 ];
				moves[ j + 1 ] = tmp[ 1 ];
				front += 2;
			}
		}
		// Cleared last, so state 6 reads the list only after it is fully converted.
		applyPending = false;
	}

	/**
	 * Game thread. It sets up the back buffer, runs the blocking initGame, then loops computing
	 * computer moves and driving frames until quit is set, and finally destroys the MIDlet.
	 */
	public void run()
	{
		quit = false;
		setCommandListener( this );
		// 128×127 matches the clip rectangles and screen layout used throughout.
		backBuffer = Image.createImage( 128, 127 );
		graphics = backBuffer.getGraphics();
		// Sprite sheets draw through this shared Graphics, so it must be set before initGame loads
		// any sheet.
		SpriteSheet.graphics = graphics;
		initGame();
		// A busy loop with yield; throttleRepaint paces the frames at 50 ms.
		while ( !quit )
		{
			Thread.yield();
			if ( !paused )
			{
				computeComputerMoves();
				throttleRepaint();
			}
		}
		cMIDlet.instance.destroyApp( true );
	}

	/**
	 * Frame entry point: the frame's logic runs inside paint using keyState, and the finished back
	 * buffer is then copied to the screen.
	 */
	public void paint( Graphics g )
	{
		// paint may be called before run has created the buffer.
		if ( backBuffer == null )
		{
			return;
		}
		keyState = pendingKey;
		updateScreen();
		// Clearing after the frame lets keyPressed accept the next key.
		pendingKey = 0;
		pendingKey &= ~0x40;
		pendingKey &= ~0x80;
		g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Loads everything in a fixed order while showing the intro and a progress bar. It takes the
	 * intro image, the /l2 resource with the text sheet and strings, then the /l1 resource with
	 * all sprites. It then allocates the board arrays, reads the save record, adds the two soft
	 * commands and opens the main menu. Offsets and lengths passed to loadResource and load must
	 * match those resource files exactly.
	 */
	public void initGame(){
		try{
			introImage = Image.createImage("/ig");
		}catch(Exception e){}
		screen = 0;
		screenTick     = -1;
		nextRepaint = System.currentTimeMillis() + 50;
		// Each paint advances screenTick, so this waits through 32 intro frames, about 1.6 s at
		// the 50 ms pace.
		while ( screenTick < 32 ){
			throttleRepaint();
		}
		introImage = null;

		loadResource("/l2", 6282 );
		textSheet	   = new SpriteSheet();
		textSheet.load( 0, 573, 246, false, true );

		// The string count is a little-endian short at byte 2455, followed by the string table
		// copied below.
		stringCount	= readShort( 2455 );

		stringData     = new byte[ 3765 ];
		System.arraycopy( resourceData, 2457, stringData, 0, 3765 );

		textChars		= new char[60];
		for ( int i = 0; i < 60; i++ )
		{
			textChars[i] = (char)resourceData[6222 + i];
		}
		SpriteSheet sheetA = new SpriteSheet();
		// One of two splash sheets is chosen by the parity of the clock.
		if(System.currentTimeMillis()%2==0)sheetA.load(819, 936, 0, false, false);
		else sheetA.load(1755, 700, 0, false, false);
		graphics.setColor( 0xFFC600 );
		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL,	Font.STYLE_BOLD,	Font.SIZE_MEDIUM ) );
		// Drawn straight into the back buffer while resources are still loading.
		graphics.drawString( getString( 215 ), 64, 105,	Graphics.TOP | Graphics.HCENTER );
		// resourceData is released before the next resource is read, to keep peak memory low.
		resourceData   = null;
		Game.resourceData = null;
		introImage = null;
		System.gc();
		// Screen 1 is the progress bar. forceRepaint lets each loading step repaint at once,
		// regardless of the 50 ms pacing.
		screenTick = -1;	loadProgress	= 10;	forceRepaint = true;	screen = 1;

		throttleRepaint();
		PatternSearch.load();
		loadProgress = 48;
		throttleRepaint();
		loadResource("/l1",18640);
		background     = new SpriteSheet();
		background.load( 0, 4896, 0, false, false );
		SpriteSheet sheetB	= new SpriteSheet();
		sheetB.load( 4896, 314, 58, false, true );
		menuArrows     = new SpriteAnimator( sheetB );
		menuArrows.setState( 0 );
		loadProgress = 55;
		throttleRepaint();

		diceSheets     = new SpriteSheet[ 3 ];
		diceSheets[ 0 ]	= new SpriteSheet();
		diceSheets[ 0 ].load( 5268, 1082, 0, false, false );
		diceSheets[ 1 ]	= new SpriteSheet();
		diceSheets[ 1 ].load( 6350, 1454, 0, false, false );
		diceSheets[ 2 ]	= new SpriteSheet();
		diceSheets[ 2 ].load( 7804, 1580, 0, false, false );
		diceCup 	    = new SpriteSheet();
		diceCup.load( 9384, 114, 0, false, false );
		topLeftLabel    = new SpriteSheet();
		topLeftLabel.load( 9498, 171, 0, false, false );
		bottomLeftLabel = new SpriteSheet();
		bottomLeftLabel.load( 9669, 177, 0, false, false );
		topCenterLabel  = new SpriteSheet();
		topCenterLabel.load( 9846, 175, 0, false, false );
		bottomCenterLabel = new SpriteSheet();
		bottomCenterLabel.load( 10021, 178, 0, false, false );
		loadProgress = 65;
		throttleRepaint();

		pointSheet = new SpriteSheet();
		pointSheet.load( 10199, 967, 0, false, false );
		checkerSheet = new SpriteSheet();
		checkerSheet.load( 11166, 392, 0, true, false );
		stackSheet = new SpriteSheet();
		stackSheet.load( 11558, 367, 0, true, false );
		SpriteSheet sheetC = new SpriteSheet();
		sheetC.load( 11925, 526, 58, false, true );
		pointer = new SpriteAnimator( sheetC );
		pointer.setState( 0 );
		SpriteSheet sheetD = new SpriteSheet();
		sheetD.load( 12509, 691, 54, true, true );
		dieAnimA = new SpriteAnimator( sheetD );
		dieAnimA.setState( 0 );
		// dieAnimB shares dieAnimA's sheet, so setting dieAnimA.sheet.imageIndex recolours both
		// dice.
		dieAnimB = new SpriteAnimator( null );
		dieAnimB.sheet = null;
		dieAnimB.sheet = dieAnimA.sheet;
		dieAnimB.setState( 0 );
		System.gc();
		highlightSheet = new SpriteSheet();
		highlightSheet.load( 13254, 124, 0, false, false );
		loadProgress = 75;
		throttleRepaint();

		pieceAnims     = new SpriteAnimator[ 3 ];
		SpriteSheet sheetE = new SpriteSheet();
		sheetE.load( 13378, 171, 26, false, true );
		pieceAnims[ 0 ]	= new SpriteAnimator( sheetE );
		pieceAnims[ 0 ].setState( 0 );
		SpriteSheet sheetF = new SpriteSheet();
		sheetF.load( 13575, 296, 26, false, true );
		pieceAnims[ 1 ]	= new SpriteAnimator( sheetF );
		pieceAnims[ 1 ].setState( 0 );
		SpriteSheet sheetG = new SpriteSheet();
		sheetG.load( 13897, 261, 42, false, true );
		pieceAnims[ 2 ]	= new SpriteAnimator( sheetG );
		pieceAnims[ 2 ].setState( 0 );

		iconSheets     = new SpriteSheet[ 8 ];
		iconSheets[ 0 ]	= new SpriteSheet();
		iconSheets[ 0 ].load( 14200, 139, 0, false, false );
		iconSheets[ 1 ]	= new SpriteSheet();
		iconSheets[ 1 ].load( 14339, 203, 0, false, false );
		iconSheets[ 2 ]	= new SpriteSheet();
		iconSheets[ 2 ].load( 14542, 230, 0, false, false );
		iconSheets[ 3 ]	= new SpriteSheet();
		iconSheets[ 3 ].load( 14772, 211, 0, false, false );
		iconSheets[ 4 ]	= new SpriteSheet();
		iconSheets[ 4 ].load( 14983, 162, 0, false, false );
		iconSheets[ 5 ]	= new SpriteSheet();
		iconSheets[ 5 ].load( 15145, 139, 0, false, false );
		iconSheets[ 6 ]	= new SpriteSheet();
		iconSheets[ 6 ].load( 15284, 177, 0, false, false );
		iconSheets[ 7 ]	= new SpriteSheet();
		iconSheets[ 7 ].load( 15461, 170, 0, false, false );
		loadProgress = 85;
		throttleRepaint();

		bottomBar = new SpriteSheet();
		bottomBar.load( 15631, 760, 0, false, false );
		okButton = new SpriteSheet();
		okButton.load( 16391, 806, 0, false, false );
		cancelButton = new SpriteSheet();
		cancelButton.load( 17197, 801, 0, false, false );
		cubeSheet = new SpriteSheet();
		cubeSheet.load( 18171, 469, 0, true, false );
		scrollArrow = new SpriteSheet();
		scrollArrow.load( 17998, 147, 26, false, true );
		loadProgress = 95;
		throttleRepaint();

		resourceData = null;
		Game.resourceData = null;
		introImage = null;
		System.gc();

		menuLabels    = new int[10]; menuIds     = new int[10];

		clipRects   = new int[ 40 ];

		pointFlags = new byte[ 28 ];

		board		= new byte[ 28 ];

		pointMoveFlags= new byte[ 28 ];
		winCounts   = new byte[3];

		hitTotals   = new int[3];
		matchPoints = new int[3];
		checkerColor  = new byte[3];
		labelIds     = new int[3];
		hintUsed  = new boolean[7];    undoLog  = new byte[60];  pathX  = new int[20]; pathY = new int[20];

		for ( int i = 0; i < 3; i++ ) winCounts[ i ] = 0;

		skillLevel   = 1;
		checkerColor[ 2 ] = 0;
		checkerColor[ 0 ] = 1;
		colorIndex    = 0;
		// The dice colour frame follows colorIndex; loadRecord may change both.
		dieAnimA.sheet.imageIndex = colorIndex;
		musicOff    = 0;
		doublingLevel    = 0;
		forcedDirection  = 0;
		hitPoints  = new int[4];
		roundCount   = -1;
		itemAAvailable = false;
		itemBAvailable = false;
		bestMoveScore = 0;
		bestTotal          = 0;
		// MIDI players are created after the sprites, once the resource buffer has been released.
		loadMidiPlayers();

		initPointRects();
		// saveBuffer must exist before loadRecord reads the record into it.
		saveBuffer     = new byte[ 250 ];
		loadRecord( 0 );

		firstCommand  = new Command( "", Command.SCREEN, 1 );
		secondCommand = new Command( "", Command.SCREEN, 1 );

		addCommand( firstCommand );
		addCommand( secondCommand );

		loadProgress = 100;
		throttleRepaint();
		// Normal 50 ms pacing resumes once loading is done.
		forceRepaint = false;
		screenTick     = -1; 	keyState       = 0;
		playMidi( 8 );
		setScreen( 0 );
	}

	/**
	 * Runs one frame for the current screen, then draws the soft-key hint strings (47 + hint id)
	 * in the bottom corners. Both hints start each frame at -1, and each case that shows one sets
	 * leftHint or rightHint.
	 */
	public void updateScreen(){
		leftHint     = -1;
		rightHint    = -1;
		screenTick++;

		switch( screen )
		{
			case 0:
				drawIntro();
				break;
			case 1:
				graphics.setColor( 0xFF4800 );
				graphics.drawRect( 14, 118, 100, 5 );
				graphics.setColor( 0x9C3000 );
				graphics.drawRect( 15, 119, 98, 3 );
				graphics.setColor( 0xFFFFFF );
				// The bar width scales loadProgress over 96 px: 55% fills 52 px.
				graphics.fillRect( 16, 120, loadProgress * 96 / 100, 2 );
				break;

			case 2:
				drawMoveMenu();
				leftHint   = leftHintId;
				rightHint  = rightHintId;
				break;

			// Board intro. Frames 0..11 show the cup with diceSheets[screenTick/4] (0, 1, 2), and
			// frames 12..16 draw the board. Frame 17 saves the slot and hands over to the board
			// screen: state 20 with message 169 in the tutorial, otherwise state 0.
			case 3:
				if ( screenTick < 12 )
				{
					graphics.setColor( 0x275642 );
					graphics.fillRect( 0, 0, 128, 127 );
					diceCup.drawFrame( 0, 0,  0, 0 );
					diceCup.drawFrame( 0, 0,  117, 0 );
					int i= screenTick / 4;
					diceSheets[i].drawFrame( 0, diceOffsets[ i ][ 0 ], diceOffsets[ i ][ 1 ], 0 );
					break;
				}

				if( screenTick <= 16 )
				{
					resetHighlights();
					drawInClips( pointSheet, 0, 22 );
					drawStatusBars();
					break;
				}

				screenTick = -1;
				screen=6;
				saveRecord( gameMode );
				resetHighlights();

				if ( gameMode == 4 )
				{
					pendingMessage = 169;
					state = 20;
					break;
				}
				state = 0;
				break;

			// End-of-game animation. It plays the cup frames backwards (2, 1, 0, then holds 0),
			// and at frame 12 scores the game with finishTurn and moves to the result screen.
			case 4:
			{
				graphics.setColor( 0x275642 );
				graphics.fillRect( 0, 0, 128, 127 );
				diceCup.drawFrame( 0, 0,  0, 0 );
				diceCup.drawFrame( 0, 0,  117, 0 );
				int i = 2 - screenTick / 4;
				if( i < 0 ) i = 0;
				diceSheets[ i ].drawFrame( 0, diceOffsets[ i ][ 0 ],
					diceOffsets[ i ][ 1 ], 0 );
				if ( screenTick == 12 )
				{
					screen  = 5;
					screenTick = -1;
					// The bonus flags are cleared right after finishTurn has used them for the
					// score.
					finishTurn();
					bonusFlagA = false;
					bonusFlagB = false;
				}
				break;
			}

			case 5:
				drawGameResult();
				rightHint = 2;
				break;

			case 6:
				handleMoveState();
				break;

			case 7:
				drawDiceCup( true, true, true );
				drawScoreScreen();
				rightHint     = 2;
				break;

			case 8:
			{
				// Stake intro. Once per visit it picks one of six options at random, with
				// selectedOption -1 marking a fresh visit, and resets both match scores.
				if( screenTick == 0 && selectedOption == -1 )
				{
					matchPoints[ 0 ] = matchPoints[ 2 ] = 0;
					selectedOption = (byte)GameData.nextRandom( 6 );
				}

				background.drawFrame( 0, 0, 0, 0 );

				if ( stakeStage == 5 )
				{
					textSheet.drawText( getString( 95 ), 64, 44, 1 );
				}
				else
				{
					textSheet.drawText( getString( 90 + stakeStage ), 64, 44, 1 );
				}
				textSheet.drawText( getString( 89 ), 64, 56, 1 );
				textSheet.drawText( getString( 88 ), 64, 65, 1 );
				textSheet.drawText( getString( labelIds[0] ), 64, 74, 1);
				int i = 0;
				// Each option has three description strings at 133 + option*3, plus a fourth one
				// for option 5.
				textSheet.drawText( getString( 132 ) + getString( 133 + selectedOption * 3 ), 64, 86 + i, 1 );
				textSheet.drawText( getString( 133 + selectedOption * 3	+ 1 ), 64, 95 + i, 1 );
				textSheet.drawText( getString( 133 + selectedOption * 3	+ 2 ), 64, 104 + i, 1 );

				switch( selectedOption )
				{
					case 0:
						iconSheets[ 1 ].drawFrame( 0, ( 128 - iconSheets[ 1 ].frameWidth() ) / 2, 104, 0 );
						break;
					case 1:
						iconSheets[ 2 ].drawFrame( 0, ( 128 - iconSheets[ 2 ].frameWidth() ) / 2 - 18, 114, 0 );
						iconSheets[ 3 ].drawFrame( 0, ( 128 - iconSheets[ 3 ].frameWidth() ) / 2 + 18, 114, 0 );
						break;
					case 2:
						iconSheets[ 7 ].drawFrame( 0, ( 128 - iconSheets[ 7 ].frameWidth() ) / 2, 114, 0 );
						break;
					case 3:
						iconSheets[ 6 ].drawFrame( 0, ( 128 - iconSheets[ 6 ].frameWidth() ) / 2, 114, 0 );
						break;
					case 4:
						iconSheets[ 4 ].drawFrame( 0, ( 128 - iconSheets[ 4 ].frameWidth() ) / 2, 113, 0 );
						iconSheets[ 5 ].drawFrame( 0, ( 128 - iconSheets[ 4 ].frameWidth() ) / 2 - 5, 120, 0 );
						textSheet.drawText( "64", 63, 117, 1 );
						break;
					case 5:
						textSheet.drawText( getString( 133 + selectedOption * 3 + 3 ), 64, 113 + i, 1 );
						break;
					default:
						break;
				}

				// Keys 0x20A0 (digit 5, key codes -5 and -7, or the second soft command) continue
				// to the board intro.
				if( ( keyState & 0x000020A0 ) != 0 )
				{
					screen     = 3;
					screenTick = -1;
				}
				rightHint  = 2;
				break;
			}

			case 9:
				drawDiceCup( true, false, false );
				drawDoublingInfo();
				rightHint  = 2;
				break;

			case 10:
				drawHelpScreen();
				leftHint  = 1;
				break;

			case 12:
				drawDiceCup( true, true, true );
				drawDoubleOffer();
				rightHint     = 2;
				break;

			// Reward screen; strings 112 + roundCount*2 describe it. Even rounds show checker
			// colour frame roundCount/2+2. Odd rounds show a six-pip die in colour roundCount/2+1,
			// after which the dice colour is restored.
			case 13:
			{
				drawDiceCup( true, true, true );
				int i = 47;
				textSheet.drawText( getString( 112 + roundCount * 2 ), 96, i, 1 );
				i += 9;
				textSheet.drawText( getString( 112 + roundCount * 2 + 1 ), 96, i, 1 );
				i += 9;
				textSheet.drawText( getString( 152 ), 96, i, 1 );
				i += 9;
				if ( roundCount % 2 == 0 )
				{
					checkerSheet.imageIndex = ( roundCount / 2 + 2 );
					checkerSheet.drawFrame( 0, 92, i, 0 );
				}
				else
				{
					dieAnimA.sheet.imageIndex = ( roundCount / 2 + 1 );
					dieAnimA.setState( 1 );
					dieAnimA.setPosition( 91, i );
					dieAnimA.draw( 0, 0, 0, false );
					drawPips( 91, i, 2, 3, 6, ( roundCount < 5 ) ? 0 : 0xFFFFFF );
					dieAnimA.sheet.imageIndex = colorIndex;
				}
				if( ( keyState & 0x000020A0 ) != 0 )
				{
					// cubeWaiting true means handleEndOfGame sent the stake match here, and the
					// match continues there; otherwise the main menu opens.
					if ( !cubeWaiting )
					{
						setScreen( 0 );
					}
					else
					{
						cubeWaiting = true;
						handleEndOfGame();
					}
				}
				rightHint     = 2;
				break;
			}

			case 14:
				drawStats();
				leftHint  = 1;
				break;

			// Message box outside the board. With the first answer chosen, code 6 quits and code 7
			// resigns, where forcedDirection 1 makes side -1 the winner. With the second answer
			// the menu returns.
			case 15:
				drawMessageBox();
				if( ( keyState & 0x000020A0 ) != 0 )
				{
					if( firstAnswerSelected )
					{
						if ( messageCode == 6 )
						{
							quit = true;
							break;
						}
						if ( messageCode == 7 )
						{
							screen     = 4;
							screenTick = -1;
							forcedDirection = 1;
							noDouble = false;
						}
						break;
					}
					screen = 2;
					resetHighlights();
				}
				break;

			default:
				break;
		}

		if( leftHint != -1 )
		{
			textSheet.drawText( getString( 47 +	leftHint ), 1, 127, 36 );
		}

		if( rightHint != -1 )
		{
			textSheet.drawText( getString( 47 + rightHint ), 127, 127, 40 );
		}
	}

	//////////////////////////////////////////////

	public boolean isPointBlocked( int index )
	{
		if ( board[ 25 - index ] != 0 ) return true;

		for ( int i = 0; i < 6; ++i )
		{
			if ( board[ i + ( ( index == -1 ) ? 0 : 18 ) ] != 0 &&
				board[ i + ( ( index == -1 ) ? 0 : 18 ) ] * index < 0 ) return true;
		}

		return false;
	}

	/**
	 * Scores a finished game for the winner held in direction. It adds match points of 3, 2 or 1
	 * times the cube. Outside mode 3 it also adds a move score with bonuses multiplied by the
	 * cube, tracks best scores, advances the stake run and updates the save slots.
	 */
	public void finishTurn()
	{
		moveScore = 0;
		if ( forcedDirection != 0 ) {
			direction = -forcedDirection;
		}

		// board[26 - direction] is the loser's tray. With no checkers borne off and no declined
		// double the award is 2× the cube, or 3× if isPointBlocked. Example: cube level 1 with the
		// loser blocked gives 3 << 1 = 6 match points.
		if ( board[ 26 - direction ] == 0 && !noDouble )
		{
			if ( isPointBlocked( direction ) )
			{
				matchPoints[ 1 + direction ] += ( 3 << doublingLevel );
			}
			else
			{
				matchPoints[ 1 + direction ] += ( 2 << doublingLevel );
			}
		}
		else
		{
			matchPoints[ 1 + direction ] += ( 1 << doublingLevel );
		}

		if ( gameMode != 3 )
		{
			if ( direction == 1 )
			{
				playMidi( 9 );
				// Score for a win by side +1: 100 per own hit, -100 per hit suffered, 100 per
				// loser checker not borne off, plus 20000, 5000 or 1000 by win type. Example: 2
				// hits made, 1 suffered, 15 left, loser unblocked: 200 - 100 + 1500 + 5000 = 6600,
				// which becomes 13200 after the shift at cube level 1.
				moveScore += ( hitTotals[ 0 ] * 100 );
				moveScore += ( hitTotals[ 2 ] * -100 );
				moveScore += ( ( 15 - Math.abs( board[ 26 - direction ] ) ) * 100 );
				if ( board[ 26 - direction ] == 0 && !noDouble )
				{
					if ( isPointBlocked( direction ) == true )
					{
						moveScore += 20000;
						bonusFlagA = true;
					}
					else
					{
						moveScore += 5000;
						bonusFlagB = true;
					}
				}
				else
				{
					moveScore += 1000;
				}
			}
			else
			{
				playMidi( 5 );
				moveScore -= 500;
			}
			moveScore <<= doublingLevel;

			// Once the match is won, each match point above 5 adds 1000 to the total.
			if ( direction == 1 && matchPoints[ 2 ] >= 5 )
			{
				totalScore += ( matchPoints[ 2 ] - 5 ) * 1000;
			}
			totalScore += moveScore;
			saveRecord( gameMode );

			if ( gameMode == 2 )
			{
				// Stake stages 1 and 4 reward a won match. At stage 1 with an even roundCount,
				// cubeWaiting is set so the reward screen appears later. Otherwise roundCount
				// rises now, up to 10.
				if ( ( stakeStage == 4 || stakeStage == 1 ) && matchPoints[ 2 ] >= 5 )
				{
					if ( stakeStage != 4 && ( stakeStage != 1 || roundCount % 2 == 0 ) )
					{
						cubeWaiting = true;
					}
					else
					{
						++roundCount;
						if ( roundCount > 10 ) roundCount = 10;
						cubeWaiting = false;
					}
					if ( stakeStage == 4 )
					{
						// Stage 4 finishes the stake run: the total picks the tier counted in
						// winCounts, and the slot is cleared.
						if ( totalScore >= 200000 )
						{
							winCounts[ 2 ]++;
						}
						else if ( totalScore >= 120000 )
						{
							winCounts[ 1 ]++;
						}
						else if ( totalScore >= 0 )
						{
							winCounts[ 0 ]++;
						}
						clearRecord( gameMode );
					}
				}
				if ( totalScore > bestTotal ) bestTotal = totalScore;
			}
			else
			{
				// Other modes clear the slot once either side has reached 5 match points.
				if ( matchPoints[ 2 ] >= 5 || matchPoints[ 0 ] >= 5 )
				{
					clearRecord( gameMode );
				}
			}
			if ( moveScore > bestMoveScore )
			{
				bestMoveScore = moveScore;
			}
			saveRecord( 0 );
			return;
		}
		// Mode 3 keeps only match points, so it just plays the tune and clears the slot.
		playMidi( 9 );
		clearRecord( gameMode );
	}

	/**
	 * Restores the opening position and the per-game state; match points, scores and mode are left
	 * alone. Side +1 moves first.
	 */
	public void resetBoardState()
	{
		for ( int i = 0; i < 28; i++ )
		{
			pointFlags[ i ] =  0;
			pointMoveFlags[ i ] = 0;
			board[ i ] = startBoard[ i ];
		}

		direction		= 1;
		computerDoubled = false;
		doublingLevel 		= 0;
		parity			= 0;
		forcedDirection 		= 0;
		noDouble		= false;
		hitTotals[ 2 ] 		= 0;
		hitTotals[ 0 ] 		= 0;
		dieA	= -1;
		dieB	= -1;
		dieAUsable	= false;
		dieBUsable	= false;
		// The bottom status area is repainted so the cleared dice disappear.
		dirty |= 2;
		selectedPoint   = 0;
		oppPoint		= firstFreePoint( -direction );
		ownPoint 	= firstFreePoint( direction );
		pickedPoint 		= -1;
		moveStep   	 	= 1;
		hitCount   	 	= 0;
		messageId	= 23;
		lastMessageId	= 23;
		movingPiece   = false;
		boardFlipped  = false;
		drawDice	= false;
		doubleCount   = 0;
		moveLogMark 	= 0;
		undoLen		= 0;
		bonusFlagA	= false;
		bonusFlagB	= false;
		pendingRedraw	= false;
	}

	/**
	 * Tutorial setup. A new tutorial starts at phase 0 with hints reset and the board intro
	 * screen. Each phase then loads its own position, with side -1 to move in phase 1.
	 */
	public void beginRound( boolean startNew ){
		if ( startNew )
		{
			phase = 0;
			labelIds[ 2 ] = 50;
			// A random opponent name among strings 96..111.
			labelIds[ 0 ] = 96 + (byte)GameData.nextRandom( 16 );
			freshGame 	  = true;
			gameMode = 4;
			screen     = 3;
			screenTick = -1;
			for ( int i = 0; i < hintUsed.length; i++ ) hintUsed[ i ] = false;
		}

		resetBoardState();
		firstHint 	= true;
		messageId = 24;

		if ( phase == 1 )
		{
			System.arraycopy( tutorialBoard1, 0, board, 0, 28 );
			direction = -1;
		}
		else if ( phase == 2 )
		{
			System.arraycopy( tutorialBoard2, 0, board, 0, 28 );
		}

		oppPoint = firstFreePoint( -direction );
		ownPoint = firstFreePoint( direction );

		resetHighlights();
	}

	/**
	 * Draws both dice with pips while drawDice is set and a roll exists. In state 15 the die being
	 * edited blinks: colorIndex shifts by 3 (mod 6) during pulse counts 5..7 and 13..15, then
	 * shifts back. The edited die is the left one when menuChoice is 0. drawDice is cleared here,
	 * so callers must set it every frame.
	 */
	public void updateMovingPieces(){
		if( drawDice && dieA != -1 && dieB != -1 )
		{
			boolean pulse = state == 15 && ( ( pulseCount > 4 && pulseCount < 8 ) || ( pulseCount > 12 && pulseCount < 16 ) );
			boolean animMe	= pulse && ( ( menuChoice == 0 && diceX[ 0 ] < diceX[ 1 ] ) || ( menuChoice == 1 && diceX[ 0 ] > diceX[ 1 ] ) );
			boolean	animOpp	= pulse && ( ( menuChoice == 0 && diceX[ 0 ] > diceX[ 1 ] ) || ( menuChoice == 1 && diceX[ 0 ] < diceX[ 1 ] ) );

			pulseCount++;

			if ( animMe )
			{
				colorIndex += 3;
				colorIndex %= 6;
				dieAnimA.sheet.imageIndex 	= colorIndex;
			}
			dieAnimA.setPosition( diceX[ 0 ], diceY[ 0 ] );
			dieAnimA.draw( 0, 0, 0, false );
			drawPips( diceX[ 0 ], diceY[ 0 ], 2, 3, dieA, ( colorIndex < 3 ) ? 0 : 0xFFFFFF );
			drawHighlights( dieAnimA.getBounds() );
			if ( animMe )
			{
				colorIndex += 3;
				colorIndex %= 6;
				dieAnimA.sheet.imageIndex 	= colorIndex;
			}

			if ( animOpp )
			{
				colorIndex += 3;
				colorIndex %= 6;
				dieAnimA.sheet.imageIndex 	= colorIndex;
			}

			dieAnimA.setPosition( diceX[ 1 ], diceY[ 1 ] );
			dieAnimA.draw( 0, 0, 0, false );
			drawPips( diceX[ 1 ], diceY[ 1 ], 2, 3, dieB, ( colorIndex < 3 ) ? 0 : 0xFFFFFF );
			drawHighlights( dieAnimA.getBounds() );
			if ( animOpp )
			{
				colorIndex += 3;
				colorIndex %= 6;
				dieAnimA.sheet.imageIndex = colorIndex;
			}

			drawDice  = false;
			return;
		}
		drawDice	= false;
	}

	/**
	 * Draws pieceAnims[animIndex] at the left edge, at y 104 for type 0, 10 for type 1 and 0 for
	 * type 2. It marks the status areas it overlaps for repainting: 0x12 at the bottom, 0x5 at the
	 * top.
	 */
	public void drawPointPiece( int animIndex, int animType )
	{
		int y =	  104;	if( animType == 1 ) y = 10; if( animType == 2 ) y = 0;
		pieceAnims[ animIndex ].setPosition( 3, y );
		pieceAnims[ animIndex ].update( true );
		pieceAnims[ animIndex ].draw( 0, 0, 0, false );
		drawHighlights( pieceAnims[ animIndex ].getBounds() );
		dirty   |= ( ( animType == 0 ) ? 0x12 : 0x5 );
	}

	/**
	 * One frame of the board screen. It repaints the dirty background and points, the status bars,
	 * the dice and the moving checker, then runs the state machine. Cases that leave with break
	 * rolling skip the dice-throw code below the switch. A plain break, in state 8 or in state 2
	 * right after rolling, falls into it.
	 */
	public void handleMoveState(){
		// 0x80 (key code -7 or the second soft command) opens the in-game menu.
		if( ( keyState & 0x00000080 ) != 0 )
		{
			setScreen( 3 );
			return;
		}

		drawInClips( pointSheet, 0, 22 );

		// The clip rectangles served this frame's background, so the list restarts for the sprites
		// drawn below.
		clipCount = 0;     drawPoints();

		drawStatusBars();

		updateMovingPieces();
		drawMovingPiece();

		pendingCount	= 0;
		// cases that break out of this block skip the dice animation below
		rolling:
		{
			switch( state )
			{
				// State 0 waits for the roll key. Key 3 (0x800) offers the cube when the side to
				// move may double: it owns the cube, it is side +1 with a centred cube, or it is
				// either side in mode 3 while the cube is centred. Never in the tutorial.
				case 0:
					drawDice     = true;
					drawPointPiece( 1, ( ( gameMode == 3 ) && ( direction == -1 ) )
						? 1 : 0 );
					if( ( keyState & 0x00002020 ) != 0 )
					{
						cursorY = 55;
						cursorStep = 2;
						pointer.setState( 0 );
						state = 1;
					}

					if ( ( gameMode != 4 ) &&
						( ( ( ( doublingLevel & 1 ) == parity ) && ( direction == 1 ) ) ||
						( ( ( doublingLevel & 1 ) != parity ) && ( direction == -1 ) ) ||
						( ( doublingLevel == 0 ) && ( gameMode == 3 ) ) ) &&
						( ( keyState & 0x00000800 ) != 0 ) )
					{
						if( doublingLevel < 6 )
						{
							showMessage( 1, 184, 1 );
							// Preselects the first answer of the offer.
							firstAnswerSelected = true;
						}
					}
					break rolling;

				// State 1: the pointer bobs between y 55 and 75 in steps of 2 until the roll key
				// stops it.
				case 1:
					drawPointPiece( 1, ( ( gameMode == 3 ) &&	( direction == -1 ) )
						? 1 : 0 );
					cursorY += cursorStep;
					if( cursorY >= 75 || cursorY <= 55 ) cursorStep = -cursorStep;
					pointer.update( true );		pointer.setPosition( 60, cursorY );
					pointer.draw( 0, 0, 0, false );
					drawHighlights( pointer.getBounds() );
					if( ( keyState & 0x00002020 ) != 0 )
					{
						playMidi( 7 );
						pointer.setState( 1 );
						state = 2;
					}
					break rolling;

				// State 2 waits for the pointer animation to reach frame 2, then rolls and falls
				// through to the dice animation.
				case 2:
					pointer.update( true );		pointer.setPosition( 60, cursorY );
					pointer.draw( 0, 0, 0, false );
					drawHighlights( pointer.getBounds() );
					if ( pointer.frameIndex == 2 )
					{
						screenTick = -1;
						rollDice();
						break;
					}
					break rolling;

				// State 4: the player places checkers. The cursor keys move the selection or the
				// tentatively moved checker; 7 undoes and 9 redoes.
				case 4:
					drawDice = true;

					drawPointPiece( 0, ( gameMode == 3 && direction == -1 ) ? 1 : 0 );

					checkerSheet.imageIndex = checkerColor[ 1 + direction ];
					checkerSheet.drawFrame( 0, 5, ( direction == 1 ? 104 : 10 ) + 2, 0 );

					if ( ( keyState & 0x0001541e ) != 0 ) moveCursorToTarget();

					if ( ( keyState & 0x00008000 ) != 0 ) undoLastMove();
					if ( ( keyState & 0x00020000 ) != 0 ) redoMove();

					// Confirm. On the picked point it cancels the pick, except on a bar. With
					// nothing picked it picks the cursor point and marks its targets. On a target
					// it commits the tentative move already shown on the board.
					if ( ( keyState & 0x00002020 ) != 0 )
					{
						if ( pickedPoint == selectedPoint )
						{
							if ( selectedPoint < 24 )
							{
								markMovablePoints( -1 );
								pickedPoint = -1;
								moveStep = 1;
								pointFlags[ selectedPoint ] &= ~0x14;
								pointFlags[ selectedPoint ] |= 0xb;
							}
						}
						else
						{
							if ( pickedPoint == -1 )
							{
								playMidi( 6 );
								markMovablePoints( selectedPoint );
								pickedPoint = selectedPoint;
								moveStep = 1;
								pointFlags[ selectedPoint ] &= ~ 8;
								pointFlags[ selectedPoint ] |= 0x14;
							}
							else
							{
								// The undo entry is written before applyMoveCounts, so it keeps
								// the dice state from before this move.
								recordMoveUndo( pickedPoint, selectedPoint );
								applyMoveCounts( pickedPoint, selectedPoint );
								if ( isGameOver() )
								{
									screenTick = -1;
									screen 		= 4;
									break rolling;
								}
								returnToSelection( selectedPoint );
							}
						}
					}

					// Key 0 on the picked point changes how many checkers move together. On
					// doubles it cycles 1..min(doubleCount, stack size). Otherwise it toggles 1/2,
					// and only when both dice bear off from the rearmost point.
					if ( ( ( keyState & 0x00000100 ) != 0 ) &&
						( pickedPoint == selectedPoint ) )
					{
						if ( dieA == dieB )
						{
							moveStep++;
							if ( moveStep > doubleCount ||
								moveStep > ( board[ selectedPoint ] * direction ) )
							{
								moveStep = 1;
							}
							markMovablePoints( selectedPoint );
							pointFlags[ selectedPoint ] |= 7;

						}
						else
						{
							if ( dieAUsable &&
								dieBUsable && ( board[ selectedPoint ] * direction ) >= 2 )
							{
								int firstPoint = firstFreePoint( direction );

								// Example for side +1 with dice 5 and 3: the rearmost checker on
								// point 21 passes (21 ≥ 19 and 21 ≥ 21), so two checkers there can
								// go off together.
								if ( firstPoint < 24 && firstPoint == selectedPoint &&
									( ( direction == 1 &&
									firstPoint >= ( 24 - dieA ) &&
									firstPoint >= ( 24 - dieB ) ) ||
									( direction == -1 && firstPoint < dieA &&
									firstPoint < dieB ) ) )
								{
									moveStep++;
									if ( moveStep > 2 ) moveStep = 1;

									markMovablePoints( selectedPoint );
									pointFlags[ selectedPoint ] |= 7;
								}
							}
						}
					}

					if ( gameMode != 4 )
					{
						// Key 1 lets the search play side +1's turn as a demonstration. Moves made
						// so far are undone, and the result is offered later in state 11.
						if ( gameMode != 3 && ( keyState & 0x00000200 ) != 0 )
						{
							undoAllMoves();
							pointFlags[ selectedPoint ] &= ~8;
							pointFlags[ selectedPoint ] |= 3;
							if ( pickedPoint == -1 )
							{
								moveSource = selectedPoint;
							}
							else
							{
								moveSource = pickedPoint;
							}

							messageId = 26;

							dirty |= 1;

							applyPending = true;
							boardFlipped = true;
							deadline = System.currentTimeMillis() + 1000;
							state		 = 6;
						}

						// '*' and '#' use item A (message 4) or item B (message 5) when it is
						// held.
						if ( ( keyState & 0x00040000 ) != 0 &&
							itemAAvailable == true )
						{
							showMessage( 4, 191, 1 );
						}

						if ( ( keyState & 0x00080000 ) != 0 &&
							itemBAvailable == true )
						{
							showMessage( 5, 192, 1 );
						}
					}
					break rolling;

				// State 5 animates the list from currentBoardBytes one path point per frame.
				// stepMove applies each move when its path ends, and confirm applies the rest at
				// once.
				case 5:
				{
					drawDice = true;

					byte to = moveList[ 1 +	( moveIndex << 1 ) + 1 ];
					// Targets 25 and 27 are trays drawn in the top and bottom status bars, so
					// those bars need repainting.
					if( to == 25 ) dirty |= 8;
					if( to == 27 ) dirty |= 0x20;

					pathIndex++;
					if( pathIndex >= pathLength ) stepMove();

					if( ( keyState & 0x00002020 ) != 0 )
					{
						while ( moveIndex < moveList[0] )
						{
							stepMove();
						}
					}
					break rolling;
				}

				// State 6 waits until the background search has finished and at least a second has
				// passed.
				case 6:
					drawDice = true;

					drawPointPiece( 2, boardFlipped ? 2 : 1 );
					if ( applyPending == false &&
						deadline < System.currentTimeMillis() )
					{
						moveList = currentBoardBytes();

						if ( moveList[ 0 ] <= 0 )
						{
							endMove();
						}
						else {
							moveIndex = 0;
							computeMovePath();
							state = 5;
						}
					}
					break rolling;

				case 8:
					break;

				// State 9 starts after the dice settle. Side +1, or either side in mode 3, begins
				// choosing; side -1 searches for a move or passes through state 16.
				case 9:
					drawDice = true;
					// pendingRedraw marks a reroll from item A. The item is consumed and saved now
					// that the new roll is final.
					if( pendingRedraw )
					{
						pendingRedraw = false;
						itemAAvailable = false;

						saveRecord( 0 );
						saveRecord( gameMode );
					}

					if( ( gameMode != 1 && gameMode != 2 && gameMode != 4 ) || direction != -1 )
					{
						returnToSelection( ownPoint );
						break rolling;
					}
					if( hasLegalMove() )
					{
						applyPending = true;
						deadline = System.currentTimeMillis() + 1000;
						state		= 6;
						break rolling;
					}
					deadline = System.currentTimeMillis() + 1000;
					state = 16;
					skipItems = true;
					break rolling;

				// State 10 slides the dice to their resting places. After one second, each frame
				// moves them 1/slideSteps of the remaining way, giving five roughly equal steps;
				// at 0 the dice are placed exactly.
				case 10:
					if( slideSteps == 0 )
					{
						settleDice();
						state	   = 9;
					}
					else
					{
						if( ( System.currentTimeMillis() - deadline ) >= 1000 )
						{
							slideDie( leftDie, 31 - dieW / 2 - dieW - 1,
								64 - dieH / 2, slideSteps );

							slideDie( ( leftDie == 0 ) ? 1 : 0,
								31 + dieW / 2 + 1, 64 - dieH / 2, slideSteps );

							slideSteps--;
						}
					}

					if( pendingRedraw )
					{
						pendingRedraw = false;
						itemAAvailable = false;

						saveRecord( 0 );
						saveRecord( gameMode );
					}

					dieAnimA.setPosition( diceX[ 0 ], diceY[ 0 ] );
					dieAnimA.draw( 0, 0, 0, false );
					drawPips( diceX[ 0 ], diceY[ 0 ], 2, 3, dieA, ( colorIndex < 3 ) ? 0 : 0xFFFFFF );
					drawHighlights( dieAnimA.getBounds() );

					dieAnimB.setPosition( diceX[ 1 ], diceY[ 1 ] );
					dieAnimB.draw( 0, 0, 0, false );
					drawPips( diceX[ 1 ], diceY[ 1 ], 2, 3, dieB, ( colorIndex < 3 ) ? 0 : 0xFFFFFF );
					drawHighlights( dieAnimB.getBounds() );
					break rolling;

				// State 11 asks whether to keep the demonstrated move. The first answer ends the
				// turn with it; the second undoes it and returns the cursor.
				case 11:
					drawHeader();

					if ( ( keyState & 0x000020A0 ) != 0 )
					{
						if( firstAnswerSelected )
						{
							endMove();
						}
						else
						{
							undoAllMoves();
							moveLogMark = 0;
							undoLen = 0;
							returnToSelection( moveSource );
						}
						messageId = 23;
						resetHighlights();
						boardFlipped = false;
					}
					break rolling;

				// State 14 handles a message's answer. With the first answer, messageCode 1 is a
				// double offered by side +1, 2 accepts a double, 3 is the reply to an offer, 4 is
				// item A (reroll) and 5 is item B (set dice). With the second answer, code 2
				// declines a double and loses; anything else returns to returnState.
				case 14:
					drawMessageBox();
					if( ( keyState & 0x000020A0 ) != 0 )
					{
						messageId = 23;
						resetHighlights();
						if( firstAnswerSelected )
						{
							switch( messageCode )
							{
								case 1:
									if ( gameMode == 3 )
									{
										// When side -1 makes the first double, parity flips so ownership keeps
										// alternating.
										if ( doublingLevel == 0 && direction == -1 ) parity = 1;
										showMessage( 2, 190, 4 );
										break;
									}

									// The search's evaluation decides. A value of 8 or less means
									// the offer is accepted and the cube goes up; otherwise it is
									// declined and the game ends won by side +1.
									PatternSearch.loadBoard( (byte)doublingLevel, ( doublingLevel & 1 ) != parity, board, false );
									canMove = ( PatternSearch.evaluate( false ) <= 8 );
									if( canMove )
									{
										showMessage( 3, 187, 2 );
										doublingLevel++;
									}
									else
									{
										showMessage( 3, 188, 2 );
										forcedDirection = -direction;
										noDouble	    = true;
									}

									saveRecord( gameMode );
									break;

								case 2:
									if ( gameMode == 3 )
									{
										doublingLevel++;
										saveRecord( gameMode );
										drawDice = true;
										state = 0;
										break;
									}
									doublingLevel++;
									saveRecord( gameMode );
									rollDice();
									break;

								case 3:
									if( canMove )
									{
										drawDice = true;
										state		= 0;
										break;
									}
									screenTick = -1;
									screen 		= 4;
									break;

								// Item A: moves are undone and the roll restarts. pendingRedraw
								// defers consuming the item until state 9.
								case 4:
									undoAllMoves();
									cursorY = 55;
									cursorStep = 2;
									pointer.setState( 0 );
									state = 1;
									pendingRedraw = true;
									break;

								// Item B: moves are undone, and state 15 lets the player set each
								// die.
								case 5:
									undoAllMoves();
									state = 15;
									pulseCount = 0;
									menuChoice = 0;

									messageId = 27;

									deadline = System.currentTimeMillis() + ( ( getString( messageId ).indexOf( '|' ) > 0 ) ? 3000	: 2000 );
									break;

								default:
									break;
							}
						}
						else if( messageCode == 2 )
						{
							forcedDirection = -direction;
							noDouble	    = true;
							screenTick = -1;
							screen 		= 4;
						}
						else
						{
							drawDice = true;
							state		= returnState;
							if ( state == 16 )
							{
								deadline = System.currentTimeMillis() + 1000;
							}
						}
					}
					break rolling;

				// State 15 edits the dice. The prompts rotate every 2 s, or 3 s when the text has
				// two halves. Up/down keys wrap the edited die between 1 and 6. Confirm moves from
				// the first die to the second, then starts the moves and consumes item B.
				case 15:
					drawDice = true;
					if( deadline < System.currentTimeMillis() )
					{
						switch ( messageId )
						{
							case 27:
							case 28:
								messageId = 168;
								break;

							case 168:
								messageId = 204;
								break;

							case 204:
								messageId = 27 + menuChoice;
								break;

							default:
								break;
						}
						deadline = System.currentTimeMillis() + ( ( getString( messageId ).indexOf( '|' ) > 0 ) ? 3000	: 2000 );
					}
					dirty |= 1;
					if( ( keyState & 0x0001100C ) != 0 )
					{
						if ( ( menuChoice == 0 && diceX[ 0 ] < diceX[ 1 ] ) ||	( menuChoice == 1 && diceX[ 0 ] > diceX[ 1 ] ) )
						{
							dieA--;
							if ( dieA < 1 ) dieA = 6;
						}
						else
						{
							dieB--;
							if ( dieB < 1 ) dieB = 6;
						}
					}

					if( ( keyState & 0x00004412 ) != 0 )
					{
						if ( ( menuChoice == 0 && diceX[ 0 ] < diceX[ 1 ] ) ||	( menuChoice == 1 && diceX[ 0 ] > diceX[ 1 ] ) )
						{
							dieA++;
							if ( dieA > 6 ) dieA = 1;
						}
						else
						{
							dieB++;
							if ( dieB > 6 ) dieB = 1;
						}
					}

					if( ( keyState & 0x00002020 ) != 0 )
					{
						drawDice	= true;
						if( menuChoice == 1 )
						{
							messageId = 23;
							startPlayerMoves();

							dirty |= 1;
							itemBAvailable = false;

							saveRecord( 0 );
							saveRecord( gameMode );
						}
						else
						{
							deadline = System.currentTimeMillis() + 2000;
							messageId = 28;
							menuChoice = 1;
							pulseCount = 0;
							screenTick = -1;
						}
					}
					break rolling;

				// State 16 shows the no-move message for a second. It then offers each unused item
				// once per turn unless skipItems is set, and finally ends the turn.
				case 16:
					messageId = 25;		dirty |= 1;

					if( deadline < System.currentTimeMillis() )
					{
						if ( skipItems == false )
						{
							if ( itemAAvailable == true && itemAUsed == false )
							{
								messageId = 23;
								itemAUsed = true;
								showMessage( 4, 191, 1 );
								break rolling;
							}
							if ( itemBAvailable == true && itemBUsed == false )
							{
								messageId = 23;
								itemBUsed = true;
								showMessage( 5, 192, 1 );
								break rolling;
							}
						}

						messageId = 23;
						endMove();
					}
					break rolling;

				// State 17 waits for deadline and then returns to returnState, keeping the dice
				// and pointer drawn meanwhile.
				case 17:
					dirty |= 1;
					if( deadline < System.currentTimeMillis() )
					{
						if( returnState == 8 || returnState == 10 )
						{
							drawHighlights( dieAnimA.getBounds() );
							drawHighlights( dieAnimB.getBounds() );
						}
						messageId = 23;		state = returnState;
					}

					if ( returnState == 1 )
					{
						pointer.setPosition( 60, cursorY );
						pointer.draw( 0, 0, 0, false );
						drawHighlights( pointer.getBounds() );
					}

					drawDice = true;
					break rolling;

				default:
					break rolling;
			}

			// Dice throw, reached through the plain breaks. Both dice bounce via stepDie,
			// and pips appear once a die has slowed. The throw ends when both are slow or 2.5 s
			// have passed; the confirm key skips straight to the resting places.
			if ( screenTick < 1 && ( gameMode == 3 || direction != -1 ) )
			{
				pointer.setPosition( 60, cursorY );
				pointer.draw( 0, 0, 0, false );
				drawHighlights( pointer.getBounds() );
			}

			dieAnimA.update( true );
			dieAnimB.update( true );

			stepDie( 0 );
			dieAnimA.setPosition( diceX[ 0 ], diceY[ 0 ] );
			if( isDieAtRest( 0 ) )
			{
				dieAnimA.setState( 1 );
				dieAnimA.draw( 0, 0, 0, false );
				drawPips( diceX[ 0 ], diceY[ 0 ], 2, 3, dieA, ( colorIndex < 3 ) ? 0 : 0xFFFFFF );
			}
			else
			{
				dieAnimA.state    = 0;
				dieAnimA.draw( 0, 0, 0, false );
			}
			drawHighlights( dieAnimA.getBounds() );

			stepDie( 1 );
			dieAnimB.setPosition( diceX[ 1 ], diceY[ 1 ] );
			if( isDieAtRest( 1 ) )
			{
				dieAnimB.setState( 1 );
				dieAnimB.draw( 0, 0, 0, false );
				drawPips( diceX[ 1 ], diceY[ 1 ], 2, 3, dieB, ( colorIndex < 3 ) ? 0 : 0xFFFFFF );
			}
			else
			{
				dieAnimB.state    = 0;
				dieAnimB.draw( 0, 0, 0, false );
			}
			drawHighlights( dieAnimB.getBounds() );

			// Both dice have slowed, so the five-step settle slide of state 10 starts; leftDie is
			// the die further left.
			if( isDieAtRest( 0 ) &&
				isDieAtRest( 1 ) )
			{
				dieAnimA.setState( 1 );
				dieAnimB.setState( 1 );
				deadline	= System.currentTimeMillis();
				leftDie  = ( diceX[ 0 ] < diceX[ 1 ] ) ? 0 :	1;     slideSteps = 5;
				state = 10;
			}

			if ( ( System.currentTimeMillis() - deadline ) >= 2500 )
			{
				dieAnimA.setState( 1 );
				dieAnimB.setState( 1 );
				deadline    = System.currentTimeMillis();
				leftDie  = ( diceX[ 0 ] < diceX[ 1 ] ) ? 0 :	1; slideSteps = 5;
				state = 10;
			}

			if( ( keyState & 0x00002020 ) != 0 )
			{
				settleDice();
				state	   = 9;
			}
		}

		// Tutorial text and hints are layered on top of the normal play logic.
		if ( gameMode == 4 )
		{
			handleMenuState();
		}
	}

	/**
	 * Opens a message in state 14. It builds the text from string nameId, adding side names or
	 * cube text for ids 184, 187, 188 and 190. It stores the current state in returnState and
	 * blocks keys for 500 ms. kind picks the answer rows in drawTextBox: 2 is a single confirm
	 * row, 3 and 4 have their own pairs, and anything else gets the default pair. Only 4
	 * preselects the first answer.
	 */
	public void showMessage( int code, int nameId, int kind )
	{
		messageCode = code;
		messageText = getString( nameId );
		if ( nameId == 190 )
		{
			messageText = getString( labelIds[ 1 + direction ] ) +
				( ( doublingLevel == 0 ) ? getString( 189 ) : messageText );
		}
		if ( nameId == 187 || nameId == 188 )
		{
			messageText = getString( labelIds[ 1 - direction ] ) +
				messageText;
		}
		if ( nameId == 184 )
		{
			messageText += ( ( doublingLevel == 0 ) ?
				getString( 185 ) : getString( 186 ) );
		}
		if( kind != 4 ) firstAnswerSelected = false;
		else    firstAnswerSelected = true;
		returnState = state;
		messageKind = kind;
		state = 14;
		// The status line shows message 204 while a two-answer box is open.
		if ( messageKind != 2 ) messageId = 204;
		dirty 	|= 1;
		screenTick = -1;
		deadline = System.currentTimeMillis() + 500;
	}

	/**
	 * Enters selection state 4 around board index point after a move or undo. A checker on the
	 * own bar is picked automatically; otherwise the cursor sits on that point or on the rearmost
	 * own checker. With no legal move left, unused dice lead to a one-second pass in state 16, and
	 * a spent turn ends.
	 */
	public void returnToSelection( int point )
	{
		drawDice	= true;
		state 	= 4;
		dirty   |= 1;

		pointFlags[ point ]	= 3;
		if( hasLegalMove() )
		{
			moveStep = 1;
			markMovablePoints( -1 );
			if ( board[ 25 + direction ] != 0 )
			{
				selectedPoint = 25 + direction;
				pickedPoint = selectedPoint;
				pointFlags[ selectedPoint ] |= 0x10;
			}
			else
			{
				selectedPoint      = point;
				pickedPoint = -1;
				if ( selectedPoint >= 24 ||
					( board[ selectedPoint ] * direction ) <= 0 )
				{
					selectedPoint = firstFreePoint( direction );
				}
				pointFlags[ selectedPoint ] |= 0xb;
			}
		}
		else
		{
			markMovablePoints( -2 );
			// Some die remains, so the code waits and may then offer items. skipItems is set when
			// any die was already used: on doubles, fewer than 4 uses are left; otherwise one die
			// is spent.
			if ( ( ( dieA == dieB ) && doubleCount > 0 ) ||
				dieAUsable ||
				dieBUsable )
			{
				deadline = System.currentTimeMillis() + 1000;
				if ( ( direction == 1 && gameMode != 3 ) ||
					gameMode == 3 )
				{
					itemAUsed = false;
					itemBUsed = false;
				}
				state = 16;
				skipItems = dieA == dieB ? doubleCount < 4 :
					( ( dieAUsable == false ) ||
					( dieBUsable == false ) );
			}
			else
			{
				endMove();
			}
		}
	}

	/**
	 * Builds the animation path for moveList[moveIndex]. The target count first gains one checker,
	 * so its height includes the arriving checker. Straight-line points are then interpolated from
	 * start to end, with an extra lift point at each end when both ends lie in the same half. The
	 * source loses the checker for the flight, and the target count is restored.
	 */
	public void computeMovePath(){
		boolean fromTop = false;
		boolean toTop = false;
		movingPiece   = true;
		byte from = moveList[ 1 + ( moveIndex << 1 ) + 0 ];
		byte to = moveList[ 1 + ( moveIndex << 1 ) + 1 ];
		byte oldBoard = board[ to ];
		if( ( board[ to ] * direction ) < 0 ) board[ to ] = (byte)direction;
		else board[ to ] += direction;
		int i;
		int j;
		if( from < 24 )
		{
			i = pointX( from ) - 4;
			// The height from stackHeight gives the y of the top checker; points 0..11 are
			// in the top half.
			int height     = stackHeight( from, 32 );
			if( from < 12 )
			{
				j     = 25 + height - 9;
				fromTop        = true;
			}
			else
			{
				j = 103 - height;
			}
		}
		else
		{
			int height       = stackHeight( from, 35 );
			fromTop = ( direction == -1 );
			if( fromTop )
			{
				i = 59;
				j     = 65 + height;
			}
			else
			{
				i = 60;
				j    = 59 - height;
			}
		}
		int k;
		int l;
		if( to < 24 )
		{
			k = pointX( to ) - 4;
			int height        = stackHeight( to, 32 );
			if( to < 12 )
			{
				l = 25 + height - 9;
				toTop        = true;
			}
			else
			{
				l = 103 - height;
			}
		}
		else
		{
			stackHeight( to, 35 );
			k = 117 - 3 * ( Math.abs( board[ 26 + direction ] ) - 1 );
			toTop = ( direction == -1 );
			if( toTop )
			{
				l = 11;
			}
			else
			{
				l = 105;
			}
		}
		pathLength = 0;
		if( fromTop == toTop )
		{
			pathX[ pathLength ]   = i;
			pathY[ pathLength ]   = j;
			pathLength++;
			j += ( fromTop ? 3 : -3 );
			l += ( toTop ? 3 : -3 );
		}

		// The number of segments grows with the Manhattan distance in 8 px units, up to 17, so the
		// path fits pathX's 20 slots along with both lift points. Example: 40 px across and 30
		// down give 2 + 70/8 = 10 segments and 11 points.
		int j1 = 2 + ( Math.abs( k - i ) + Math.abs( l - j ) ) / 8;
		if( j1 >= 18 ) j1 = 17;
		for( int k1 = 0; k1 <= j1; k1++ )
		{
			pathX[ pathLength ]   = ( ( k * k1 ) + ( i * ( j1 - k1 ) ) ) / j1;

			pathY[ pathLength ]   = ( ( l * k1 ) + ( j * ( j1 - k1 ) ) ) / j1;
			pathLength++;
		}

		if( fromTop == toTop )
		{
			pathX[ pathLength ]   = k;
			pathY[ pathLength ]   = l - ( toTop ? 3 : -3 );
			pathLength++;
		}

		// The moving checker is taken off its source while it flies; stepMove adds it back before
		// applying the move.
		pathIndex       = 0;	board[ from ] -= direction;
		board[ to ] = oldBoard;
	}

	/**
	 * Applies the move whose animation just finished. It restores the source checker, moves it
	 * with hits, logs it for undo and consumes the dice. It then starts the next path or, after
	 * the last move, ends the turn or asks about the demonstrated move.
	 */
	public void stepMove(){
		byte from = moveList[ 1 + ( moveIndex << 1 ) + 0 ];
		byte to = moveList[ 1 + ( moveIndex << 1 ) + 1 ];
		board[ from ] += direction;
		moveCheckerTo( from, to, false );
		recordMoveUndo( from, to );
		applyMoveCounts( from, to );
		moveIndex++;
		if ( moveIndex < moveList[0] )
		{
			computeMovePath();
		}
		else
		{
			movingPiece = false;
			if ( boardFlipped == true )
			{
				drawDice = false;
				firstAnswerSelected = true;
				messageKind = 3;
				messageId = 204;
				dirty |= 1;
				state = 11;
			}
			else
			{
				endMove();
			}
		}
	}

	// lets the computer offer a double before it rolls
	public void considerDouble(){
		boolean autoDouble = false;
		PatternSearch.loadBoard( (byte)doublingLevel, ( doublingLevel & 1 ) != parity, board, false );
		if ( computerDoubled )
		{
			autoDouble = true;
		}
		else if ( doublingLevel < 6 && ( ( doublingLevel & 1 ) != parity || doublingLevel == 0 ) )
		{
			int	 roll = PatternSearch.evaluate( true );

			// Example: evaluation 3, random 35 and side +1 at 4 points: 35 < 50, so it doubles.
			int  rand = (int)GameData.nextRandom( 100 );
			boolean valueInRange = ( roll >= -4 ) && ( roll <= 4 );
			if ( matchPoints[ 2 ] == 4 )
			{
				autoDouble = valueInRange & ( rand < 50 );
			}
			else if ( matchPoints[ 0 ] != 4 && matchPoints[ 0 ] != 3 )
			{
				autoDouble = valueInRange & ( rand < 20 );
			}
			else
			{
				autoDouble = valueInRange & ( rand < 10 );
			}
		}
		if ( autoDouble )
		{
			computerDoubled = true;
			if ( doublingLevel == 0 )
			{
				parity = 1;
				dirty 		|= 0x3f;
			}
			saveRecord( gameMode );
			showMessage( 2, 190, 4 );
		}
		else
		{
			rollDice();
		}
	}

	/**
	 * Ends a turn. It clears the dice, rotates the remembered cursor points, and then either
	 * starts the end-of-game animation or passes the turn, choosing the next state by mode. If the
	 * new side cannot move at all, it passes after a second via state 16.
	 */
	public void endMove()
	{
		computerDoubled  = false;
		ownPoint           = oppPoint;
		oppPoint           = selectedPoint;
		pickedPoint        = -1;
		moveStep       = 1;
		dieA           = -1;
		dieB           = -1;
		dieAUsable     = false;
		dieBUsable     = false;
		doubleCount      = 0;
		drawDice       = false;
		dirty |= 2;
		if( isGameOver() )
		{
			screenTick = -1;
			screen    = 4;
		}
		else
		{
			direction = -direction;
			// While the cube is centred its icon follows the turn, so all status areas are
			// repainted.
			if ( doublingLevel == 0 && gameMode != 4 )
			{
				dirty   |= 0x32;
				dirty   |= 13;
			}
			if ( gameMode == 4 )
			{
				if ( direction == -1 )
				{
					keyState = 0;
					state = 19;
				}
				else
				{
					state = 0;
				}
			}
			else if( gameMode == 3 )
			{
				state = 0;
			}
			else if ( direction == -1 )
			{
				considerDouble();
			}
			else
			{
				state     = 0;
				dirty |= 1;
			}
		}
		saveRecord( gameMode );
		if( !hasAnyMove() )
		{
			deadline = System.currentTimeMillis() + 1000;
			state = 16;
			dirty |= 1;
			skipItems = ( gameMode == 1 || gameMode == 2 ) && direction == -1;
		}
	}

	/**
	 * Tutorial layer run after handleMoveState. Each frame it picks the status message, shows each
	 * one-time hint for the current phase and state, and runs the tutorial-only states 18, 19 and
	 * 20.
	 */
	public void handleMenuState(){
		// applyPending is cleared every tutorial frame, after state 9 may have set it in this same
		// frame. State 6 therefore reads tutorialMoves from currentBoardBytes instead of waiting on a
		// search.
		applyPending = false;
		messageId = 24;
		dirty |= 1;
		switch( state )
		{
			case 0:
				if ( phase == 1 && tryUseHint( 2 ) )
				{
					break;
				}
				messageId = 158;
				break;

			case 1:
				messageId = 159;
				break;

			case 4:
				if ( phase == 1 && tryUseHint( 3 ) )
				{
					break;
				}

				if ( pickedPoint == -1 )
				{
					// Picking prompt. While hints for the phase remain unshown they take over;
					// otherwise message 161 appears, or 160 on the very first prompt at point 0.
					if ( ( dieAUsable && dieBUsable && ( dieA != dieB ||
						doubleCount >= 4 ) ) ||
						( ( phase != 0 || !tryUseHint( 1 ) ) &&
						( phase != 1 || !tryUseHint( 4 ) ) &&
						( phase != 2 || !tryUseHint( 5 ) ) ) )
					{
						if ( selectedPoint == 0 && firstHint )
						{
							messageId = 160;
							break;
						}
						firstHint = false;
						messageId = 161;
					}
					break;
				}
				if (	selectedPoint == pickedPoint )
				{
					if ( ( pointFlags[ 27 ] & 4 ) != 0 )
					{
						messageId = 166;
						break;
					}
					if ( phase == 0 && tryUseHint( 0 ) )
					{
						break;
					}
					messageId = 162;
					break;
				}
				messageId = 163;
				break;

			case 5:
				messageId = 165;
				if ( deadline > System.currentTimeMillis() ) state = 6;
				break;

			case 6:
				messageId = 165;
				break;

			case 14:
				// In the tutorial, state 14 only closes hint boxes (code 8), returning to the
				// interrupted state.
				if ( ( keyState & 0x000020A0 ) != 0 && messageCode == 8 )
				{
					pendingStringId = -1;
					state = returnState;
				}
				break;

			// State 18 introduces a phase with message 154 + phase for 2 s. Then phase 0 waits for
			// a key, phase 1 rolls for side -1, phase 2 starts play and phase 3 finishes.
			case 18:
				if ( screenTick == 0 )
					deadline = System.currentTimeMillis() + 2000;

				messageId = 154 + phase;
				if ( deadline < System.currentTimeMillis() )
				{
					switch ( phase )
					{
						case 0:
							messageId = 157;
							if ( ( keyState & 0x00002020 ) != 0 )
							{
								state = 0;
							}
							break;
						case 1:
							deadline = System.currentTimeMillis() + 2000;
							rollDice();
							break;
						case 2:
							state = 0;
							break;
						case 3:
							state = 19;
							break;
						default:
							break;
					}
					keyState = 0;
				}
				break;

			// State 19 ends a phase and confirm advances it. After phase 2 the tutorial is marked
			// done in the settings slot, and the menu or the pending game follows.
			case 19:
				if ( phase == 2 )
				{
					if ( phase == 2 && tryUseHint( 6 ) )
					{
						break;
					}
					messageId = 167;
				}
				else
				{
					messageId = 164;
				}
				dirty |= 0x20;
				if ( ( keyState & 0x00002020 ) != 0 )
				{
					phase++;
					if ( phase < 3 )
					{
						beginRound( false );
						state = 18;
						screenTick = -1;
						break;
					}
					matchStage = 1;
					saveRecord( 0 );
					if ( pendingMode == 0 )
					{
						setScreen( 0 );
						break;
					}
					startNewGame();
				}
				break;

			// State 20 runs the tutorial intro: message boxes 169 and 170 in turn, then a framed
			// box of strings 171..173 until confirmed.
			case 20:
				if ( screenTick == 0 )
				{
					if ( pendingMessage != 24 )
					{
						showMessage( 8, pendingMessage, 2 );
						break;
					}
					messageId = 204;
					graphics.setClip( 0, 0, 128, 127 );
					graphics.setColor( 0xffff00 );
					graphics.drawRect( 70, 71, 54, 31 );
					textSheet.drawText( getString( 171 ),
						97, 74, 1 );
					textSheet.drawText( getString( 172 ),
						97, 84, 1 );
					textSheet.drawText( getString( 173 ),
						97, 94, 1 );
					break;
				}
				if ( pendingMessage == 169 )
				{
					screenTick = -1;
					pendingMessage = 170;
					break;
				}
				if ( pendingMessage == 170 )
				{
					screenTick = -1;
					pendingMessage = 24;
					break;
				}
				messageId = 204;
				if ( ( keyState & 0x000020A0 ) != 0 )
				{
					screenTick = -1;
					state = 18;
					resetHighlights();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Shows hint hintIndex (string 176 + index) the first time it is asked for and returns true;
	 * hints 5 and 6 also set a title line.
	 */
	public boolean tryUseHint( int hintIndex ){
		if ( hintUsed[ hintIndex ] == false )
		{
			showMessage( 8, 176 + hintIndex, 2 );
			hintUsed[ hintIndex ] = true;
			if( hintIndex == 5 ) pendingStringId = 175;
			if ( hintIndex == 6 ) pendingStringId = 174;
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor for a direction key. Points 0..11 run right to left along the top and
	 * 12..23 left to right along the bottom, so the step j and the search range [k, l) depend on
	 * the row. Vertical keys jump to the other row, or to a tray that is a legal target. The scan
	 * then wraps around to find the next own checker or, with a checker picked, the next legal
	 * target, and shifts the tentative move there.
	 */
	public void moveCursorToTarget(){
		int j = 1;
		int k = 0;
		int l = 24;
		dirty |= 2;
		int i = selectedPoint;
		if ( selectedPoint >= 24 )
		{
			if ( selectedPoint < 26 )
			{
				j = -1;
				if( ( keyState & 0x00001008 ) != 0 )
				{
					i = 18;
				}
				else
				{
					i = 24;
				}
			}
			else if( ( keyState & 0x00001008 ) != 0 )
			{
				i = 5;
			}
			else
			{
				i = -1;
			}
		}
		else if ( ( keyState & 0x00001008 ) != 0 )
		{
			// Left on the bottom row means lower indices.
			if( selectedPoint >= 12 ) j = -1;
		}
		else if ( ( keyState & 0x00004010 ) != 0 )
		{
			// Right on the top row means lower indices.
			if( selectedPoint < 12 ) j = -1;
		}
		else if ( ( keyState & 0x00000402 ) != 0 )
		{
			if( ( pointFlags[ 25 ] & 4 ) != 0 )
			{
				unmoveChecker( pickedPoint, selectedPoint );
				moveCheckerTo( pickedPoint, 25, true );
				selectedPoint = 25;
				return;
			}
			if( selectedPoint >= 18 )
			{
				l = 12;
				i = -1;
			}
			else
			{
				if ( selectedPoint < 12 ) return;
				j = -1;
				i   = 12;
			}
		}
		else if ( ( keyState & 0x00010004 ) != 0 )
		{
			if( ( pointFlags[ 27 ] & 4 ) != 0 )
			{
				unmoveChecker( pickedPoint, selectedPoint );
				moveCheckerTo( pickedPoint, 27, true );
				selectedPoint = 27;
				return;
			}
			if( selectedPoint < 6 )
			{
				j = -1;
				k = 12;
				i = 24;
			}
			else
			{
				if ( selectedPoint >= 12 ) return;
				i = 11;
			}
		}
		// Example: cursor on point 14 and key 4 give j=-1. The scan starts at 13, then 12, then
		// wraps to 23 and continues downward until a match or until it is back at 13.
		int start = i + j;
		int i1 = start;
		if( i1 >= l ) i1 = k;
		if( i1 < k ) i1 = l - 1;
		do
		{
			if ( pickedPoint == -1 )
			{
				if ( ( board[ i1 ] * direction ) > 0 )
				{
					pointFlags[ selectedPoint ] &= ~8;
					pointFlags[ selectedPoint ] |= 3;
					selectedPoint = i1;
					pointFlags[ selectedPoint ] |= 0xb;
					return;
				}
			}
			else if ( ( pointFlags[ i1 ] & 4 ) != 0 )
			{
				unmoveChecker( pickedPoint, selectedPoint );
				moveCheckerTo( pickedPoint, i1, true );
				selectedPoint = i1;
				return;
			}
			i1 += j;
			if ( i1 >= l ) i1 = k;
			if ( i1 < k ) i1 = l - 1;
		}
		while ( i1 != start );
	}

	/**
	 * Moves moveStep checkers of the side to move from from to to. Any single opposing checker on
	 * a landing point passed with the dice is hit. markLifted marks the target as holding the lifted,
	 * tentative checker. Bar sources are replaced by the virtual point just outside the board, so
	 * the die arithmetic lands on the entry points.
	 */
	public void moveCheckerTo( int from, int to, boolean markLifted ){
		if( from == to ) return;
		// The sign is read before the count drops, since the count could reach 0.
		int j = board[ from ] > 0 ? 1 : -1;
		if ( markLifted )
		{
			pointFlags[ from ] &= ~0x18;
			pointFlags[ to ] |= 0x10;
		}
		pointFlags[ from ] |= 3;
		pointFlags[ to ] |= 3;
		board[ from ] -= ( direction * moveStep );
		if( from >= 24 )
		{
			if( from < 26 )
			{
				j = -1;
				from  = 24;
			}
			else
			{
				j = 1;
				from = -1;
			}
		}
		int k;
		// Doubles: every dieA step from the source is a landing point, and each is hit in turn
		// until the target or the board edge.
		if ( ( dieA == dieB ) )
		{
			k = from;
			do
			{
				k += ( j * dieA );
				if( 0 <= k && k < 24 ) tryHitOpponent( k );
				else break;
				if( k == to ) break;
			}
			while( true );
		}
		else
		{
			if( to < 24 )
			{
				tryHitOpponent( to );
				// A non-double that uses both dice also passes a middle point: the dieA point is
				// tried first, then the dieB point. Example: a move from 3 to 8 with 2 and 3
				// checks point 5, then point 6.
				if( ( to - from  ) * j == dieA + dieB )
				{
					if( tryHitOpponent( from + dieA * j ) == false )
					{
						tryHitOpponent( from + dieB * j );
					}
				}
			}
			else
			{
				k = from + dieA * j;
				int l = from + dieB * j;
				if( 0 <= k && k < 24 && 0 <= l && l < 24	)
				{
					if( tryHitOpponent( k ) == false )
					{
						tryHitOpponent( l );
					}
				}
			}
		}
		board[ to ] += ( direction * moveStep );
	}

	/**
	 * Sends a single opposing checker on index to that side's bar (25 - direction) and records the
	 * point in hitPoints so unmoveChecker can bring it back.
	 */
	public boolean tryHitOpponent( int index ){
		if ( ( board[ index ] * direction ) == -1 )
		{
			board[ 25 - direction ] += -direction;
			pointFlags[ 25 - direction ] |= 0x1;
			board[ index ] -= -direction;
			pointFlags[ index ] |= 3;
			hitPoints[ hitCount ] = index;
			hitCount++;
			return true;
		}
		else return false;
	}

	/**
	 * Appends a 13-byte entry: target, source, both dice flags, hitCount, four hit points,
	 * doubleCount, moveStep and both hit tallies. moveLogMark moves to the end, which drops any
	 * redo beyond it.
	 */
	public void recordMoveUndo( int from, int to ){
		undoLog[ undoLen++ ] = (byte)to;
		undoLog[ undoLen++ ] = (byte)from;
		undoLog[ undoLen++ ] = dieAUsable ? (byte)1 : (byte)0;
		undoLog[ undoLen++ ] = dieBUsable ? (byte)1 : (byte)0;
		undoLog[ undoLen++ ] = (byte)hitCount;

		for ( int k1 = 0; k1 < 4; k1++ )
		{
			undoLog[ undoLen++ ] = (byte)hitPoints[k1];
		}
		undoLog[ undoLen++ ] = (byte)doubleCount;
		undoLog[ undoLen++ ] = (byte)moveStep;
		undoLog[ undoLen++ ] = (byte)hitTotals[0];
		undoLog[ undoLen++ ] = (byte)hitTotals[2];
		moveLogMark = undoLen;
	}

	public void clearSelection(){
		if ( ( pointFlags[ selectedPoint ] & 0x10 ) != 0 )
		{
			unmoveChecker( pickedPoint, selectedPoint );
			pointFlags[ pickedPoint ] = 3;
		}
		pointFlags[ selectedPoint ] = 3;
		markMovablePoints( -2 );
	}

	/**
	 * Undoes every logged move of the turn. moveLogMark stays where it is, so the moves can still
	 * be redone.
	 */
	public void undoAllMoves(){
		while ( undoLen > 0 )
		{
			undoLastMove();
		}
		clearSelection();
		moveStep = 1;
	}

	/**
	 * Pops the last entry in reverse write order and restores the dice and hit state. It then
	 * takes the checker back from target to source, returning any hit checkers, and reselects the
	 * source.
	 */
	public void undoLastMove(){
		if ( undoLen == 0 ) return;
		clearSelection();
		pointFlags[ selectedPoint ] &= ~0x1c;
		pointFlags[ selectedPoint ] |= 0x3;
		hitTotals[ 2 ] = undoLog[ --undoLen ];
		hitTotals[ 0 ] = undoLog[ --undoLen ];
		moveStep = undoLog[ --undoLen ];
		doubleCount = undoLog[ --undoLen ];

		for ( int i1 = 3; i1 >= 0; i1-- )
		{
			hitPoints[ i1 ] = undoLog[ --undoLen ];
		}
		hitCount = undoLog[ --undoLen ];
		dieBUsable = undoLog[ --undoLen ] == 1;
		dieAUsable = undoLog[ --undoLen ] == 1;
		byte source = undoLog[ --undoLen ];
		unmoveChecker( source, undoLog[ --undoLen ] );
		returnToSelection( source );
		dirty |= 0x2;
	}

	/**
	 * Replays the entry at undoLen in write order. It restores the saved state, re-marks targets
	 * from the source, moves the checker again with hits, consumes the dice and reselects the
	 * target.
	 */
	public void redoMove(){
		if ( undoLen == moveLogMark ) return;
		clearSelection();
		byte target = undoLog[ undoLen++ ];
		byte source = undoLog[ undoLen++ ];

		dieAUsable = undoLog[ undoLen++ ] == 1;
		dieBUsable = undoLog[ undoLen++ ] == 1;

		hitCount = undoLog[ undoLen++ ];

		for ( int i1 = 0; i1 < 4; i1++ )
		{
			hitPoints[ i1 ] = undoLog[ undoLen++ ];
		}
		doubleCount = undoLog[ undoLen++ ];
		moveStep = undoLog[ undoLen++ ];
		hitTotals[ 0 ] = undoLog[ undoLen++ ];
		hitTotals[ 2 ] = undoLog[ undoLen++ ];
		markMovablePoints( source );
		moveCheckerTo( source, target, true );
		applyMoveCounts( source, target );
		markMovablePoints( -2 );
		returnToSelection( target );
		dirty |= 0x2;
	}

	// takes a checker back from one point to another and restores the hit checkers
	public void unmoveChecker( int from, int to )
	{
		if ( from == to ) return;
		pointFlags[ to ] &= ~0x10;
		pointFlags[ to ] |= 3;
		pointFlags[ from ] |= 0x13;
		board[ to ] -= direction * moveStep;
		board[ from ] += direction * moveStep;
		// Every recorded hit goes back from the bar to its point; hitCount then drops to 0 so
		// later moves start fresh.
		for ( int i = 0; i < hitCount; i++ )
		{
			board[ hitPoints[ i ] ] += -direction;
			board[ 25 - direction ] -= -direction;
			pointFlags[ hitPoints[ i ] ] |= 1;
			pointFlags[ 25 - direction ] |= 1;
		}
		hitCount = 0;
	}

	/**
	 * Moves die 1/steps of the way toward (targetX, targetY), or snaps there when steps ≤ 1.
	 * Example: x 40, target 10, steps 5 gives 40 + (-30)/5 = 34.
	 */
	public void slideDie( int die, int targetX, int targetY, int steps )
	{
		if( steps <= 1 )
		{
			diceX[ die ]  = targetX;
			diceY[ die ]    = targetY;
			return;
		}
		diceX[ die ] += ( targetX - diceX[ die ] ) / steps;
		diceY[ die ]   += ( targetY - diceY[ die ] ) / steps;
	}

	/**
	 * Intersects two x1,y1,x2,y2 rectangles into the shared intersectBox, so the result is
	 * overwritten by the next call; returns null when they do not overlap.
	 */
	public int[] intersectRects( int[] a, int[] b ){
		int[] r = intersectBox;
		r[ 0 ] = ( a[ 0 ] > b[ 0 ] ) ? a[ 0 ] : b[ 0 ];
		r[ 2 ] = ( a[ 2 ] < b[ 2 ] ) ? a[ 2 ] : b[ 2 ];
		if ( r[ 2 ] < r[ 0 ] ) return null;
		r[ 1 ] = ( a[ 1 ] > b[ 1 ] ) ? a[ 1 ] : b[ 1 ];
		r[ 3 ] = ( a[ 3 ] < b[ 3 ] ) ? a[ 3 ] : b[ 3 ];
		if ( r[ 3 ] < r[ 1 ] ) return null;
		return r;
	}

	/**
	 * Rectangles beyond the tenth are silently dropped.
	 */
	public void addDrawRect( int x, int y, int w, int h ){
		int i1 = ( clipCount << 2 );
		if( i1 < 40 )
		{
			clipRects[ i1 + 0 ] = x;
			clipRects[ i1 + 1 ] = y;
			clipRects[ i1 + 2 ] = w;
			clipRects[ i1 + 3 ] = h;
			clipCount++;
		}
	}

	/**
	 * Registers a sprite's corner-form bounds as a clip rectangle for the next frame's background
	 * restore. It also flags every point column or bar the rectangle touches, so checkers under
	 * the sprite are repainted. Each quarter is six 9 px columns: top right x 70..124 maps to
	 * points 5..0, top left to 11..6, bottom left to 12..17, bottom right to 18..23. Example: x
	 * 75..84 in the top right gives columns 0 and 1, which are points 5 and 4.
	 */
	public void drawHighlights( int[] r ){
		addDrawRect( r[ 0 ], r[ 1 ], r[ 2 ] - r[ 0 ], r[ 3 ] - r[ 1 ] );
		scratchRect[ 0 ] = 70;
		scratchRect[ 1 ]   = 25;
		scratchRect[ 2 ] = scratchRect[ 0 ] + 6 * 9;
		scratchRect[ 3 ]   = scratchRect[ 1 ] + 32;
		int[] r1     = intersectRects( r, scratchRect );
		if ( r1 != null )
		{
			int j1 = ( r1[ 0 ] - scratchRect[ 0 ] ) / 9;
			int j2 = ( r1[ 2 ] - scratchRect[ 0 ] ) / 9;

			for ( int i3 = j1; i3 <= j2 && i3 < 6; i3++ )
			{
				pointFlags[ 5 - i3 ] |= 3;
			}

		}
		scratchRect[ 0 ] = 4;	scratchRect[ 1 ]   = 25;
		scratchRect[ 2 ] = scratchRect[ 0 ] + 6 * 9;
		scratchRect[ 3 ]   = scratchRect[ 1 ] + 32;
		r1     = intersectRects( r, scratchRect );
		if ( r1 != null )
		{
			int k1 = ( r1[ 0 ] - scratchRect[ 0 ] ) / 9;
			int k2 = ( r1[ 2 ] - scratchRect[ 0 ] ) / 9;

			for ( int j3 = k1; j3 <= k2 && j3 < 6; j3++ )
			{
				pointFlags[ 11 - j3 ] |= 3;
			}

		}
		scratchRect[ 0 ] = 4;
		scratchRect[ 3 ]   = 103;
		scratchRect[ 2 ] = scratchRect[ 0 ] + 6 * 9;
		scratchRect[ 1 ]   = scratchRect[ 3 ] - 32;
		r1     = intersectRects( r, scratchRect );
		if ( r1 != null )
		{
			int l1 = ( r1[ 0 ] - scratchRect[ 0 ] ) / 9;
			int l2 = ( r1[ 2 ] - scratchRect[ 0 ] ) / 9;

			for ( int k3 = l1; k3 <= l2 && k3 < 6; k3++ )
			{
				pointFlags[ 12 + k3 ] |= 3;
			}

		}
		scratchRect[ 0 ] = 70;
		scratchRect[ 3 ]   = 103;
		scratchRect[ 2 ] = scratchRect[ 0 ] + 6 * 9;
		scratchRect[ 1 ]   = scratchRect[ 3 ] - 32;
		r1     = intersectRects( r, scratchRect );
		if ( r1 != null )
		{
			int i2 = ( r1[ 0 ] - scratchRect[ 0 ] ) / 9;
			int i3 = ( r1[ 2 ] - scratchRect[ 0 ] ) / 9;

			for ( int l3 = i2; l3 <= i3 && l3 < 6; l3++ )
			{
				pointFlags[ 18 + l3 ] |= 3;
			}

		}
		scratchRect[ 0 ] = 59;		scratchRect[ 1 ]   = 24;
		scratchRect[ 2 ] = 59 + 10;			scratchRect[ 3 ]   = 24 + 76;
		r1     = intersectRects( r, scratchRect );
		if ( r1 != null )
		{
			pointFlags[ 24 ] |= 3;
			pointFlags[ 26 ] |= 3;
		}
	}

	/**
	 * Schedules a full repaint: one clip covering the screen, every status area and every point.
	 */
	public void resetHighlights(){
		clipCount      = 1;
		clipRects[ 0 ] = 0;
		clipRects[ 1 ]   = 0;
		clipRects[ 2 ] = 128;
		clipRects[ 3 ]   = 127;
		dirty      = 0x003F;
		for ( int i1 = 0; i1 < 28; i1++ )
		{
			pointFlags[ i1 ] |= 3;
		}
	}

	/**
	 * Redraws sheet only inside each collected clip rectangle, then restores the full clip.
	 */
	public void drawInClips( SpriteSheet sheet, int x, int y){
		for ( int i3 = 0; i3 < clipCount; i3++ )
		{
			int j2 = ( i3 << 2 );
			graphics.setClip( clipRects[ j2 + 0 ], clipRects[ j2 + 1 ], clipRects[ j2 + 2 ], clipRects[ j2 + 3 ] );
			sheet.drawImage( x, y, 0 );
		}
		graphics.setClip( 0, 0, 128, 127 );
	}

	/**
	 * Repaints the status areas selected by dirty, then clears it. The top bar shows the cube
	 * while side -1 owns it, or while it is centred with side -1 to move. While that holds and a
	 * message other than 23 is shown, redrawAll forces the top-left and top-tray areas every
	 * frame.
	 */
	public void drawStatusBars(){

		boolean redrawAll = !( ( doublingLevel & 1 ) == parity &&	( doublingLevel != 0 || direction != -1 ) || messageId == 23 );

		// A new message restarts the two-half rotation: msgScroll 1 with a timer of 0 makes the
		// first half show on this frame.
		if( messageId != lastMessageId )
		{
			lastMessageId = messageId;
			msgScroll = 1;
			messageTimer      = 0;
		}

		if ( ( dirty & 0x4 ) != 0 || redrawAll )
		{
			topLeftLabel.drawImage( 0, 10, 0 );
			textSheet.drawText( getString( labelIds[ 0 ] ), 21, 12, 0 );
			if ( ( doublingLevel & 1 ) != parity ||
				( doublingLevel == 0 && direction == -1 ) )
			{
				dirty |= 0x1;
			}
		}

		if ( ( dirty & 0x8 ) != 0 ||
			( pointFlags[ 25 ] & 0x1 ) != 0 || redrawAll )
		{
			topCenterLabel.drawImage( 64, 10, 0 );
			drawBarCheckers( -1, 11 );

			if ( ( pointFlags[ 25 ] & 0x14 ) != 0 )
			{
				graphics.setColor( ( pointFlags[ 25 ] & 0x10 ) != 0	? 0x00FF00
					: 0xFFFF00 );
				graphics.drawRect( 65, 11, 60, 8 );
			}
			pointFlags[ 25 ] &= ~0x1;
			if ( ( doublingLevel & 1 ) != parity ||
				( doublingLevel == 0 && direction == -1 ) )
			{
				dirty |= 0x1;
			}
		}

		if ( ( dirty & 0x1 ) != 0 )
		{
			diceCup.drawImage( 0, 0,  2 );
			if(messageId!=23){
				String s = getString(messageId);
				int j = s.indexOf( '|' );
				// long messages alternate between their two halves
				if ( j > 0 )
				{
					// Every 1.5 s the half switches. msgScroll 0 shows the text before '|' plus
					// '...', and j+1 shows '...' plus the text after it. Example: 'Ready|Go'
					// alternates between 'Ready...' and '...Go'.
					if ( messageTimer < System.currentTimeMillis() )
					{
						messageTimer  = System.currentTimeMillis() + 1500;
						dirty |= 1;
						if ( msgScroll == 0 )
						{
							msgScroll = j + 1;
						}
						else
						{
							msgScroll  = 0;
							msgSplit = j;
						}
					}
					if ( msgScroll == 0 )
					{
						s = s.substring( msgScroll, msgSplit ) + "...";
					}
					else
					{
						s = "..." + s.substring( msgScroll );
					}
				}
				textSheet.drawText( s, 64, 2, 1 );
			}else{
				if ( ( doublingLevel & 1 ) != parity ||
					( doublingLevel == 0 && direction == -1 ) )
				{
					iconSheets[ 4 ].drawFrame( 0, 56, 0, 0 );
					if ( gameMode == 3 && state == 0 && screen == 6 && direction == -1 && doublingLevel < 6 )
					{
						iconSheets[ 5 ].drawFrame( 0, 51, 7, 0 );
					}
					// The cube shows its value: level 3 shows 8.
					textSheet.drawText( "" + ( 1 << doublingLevel ), 62, 5, 1 );

				}
				if ( gameMode != 3 && gameMode != 4 && state == 4 && screen == 6 )
				{
					iconSheets[ 1 ].drawFrame( 0, 1, 0, 0 );
				}

				if ( ( ( direction == 1 && gameMode != 4 ) ||
					gameMode == 3 ) && ( ( state == 16 || state == 4 ) && screen == 6 ) )
				{
					if ( itemBAvailable == true )
					{
						iconSheets[ 6 ].drawFrame( 0, 111, 1, 0 );
					}
					if ( itemAAvailable == true )
					{
						iconSheets[ 7 ].drawFrame( 0, 95, 0, 0 );
					}
				}
			}
		}

		if ( ( dirty & 0x10 ) != 0 )
		{
			bottomLeftLabel.drawImage( 0, 103, 0 );
			textSheet.drawText( getString( labelIds[ 2 ] ), 21, 106, 0 );
			if ( ( doublingLevel & 1 ) == parity && doublingLevel != 0 ||
				( doublingLevel == 0 && direction == 1 ) )
			{
				dirty |= 0x2;
			}
		}

		if ( ( dirty & 0x20 ) != 0 ||
			( pointFlags[ 27 ] & 0x1 ) != 0 )
		{
			bottomCenterLabel.drawImage( 64, 103, 0 );
			drawBarCheckers( +1, 105 );
			if ( ( pointFlags[ 27 ] & 0x14 ) != 0 )
			{
				graphics.setColor( ( pointFlags[ 27 ] & 0x10 ) != 0 ? 0x00FF00
					: 0xFFFF00 );
				graphics.drawRect( 65, 105, 60, 8 );
			}
			pointFlags[ 27 ] &= ~0x1;
			if ( ( doublingLevel & 1 ) == parity && doublingLevel != 0 ||
				( doublingLevel == 0 && direction == 1 ) )
			{
				dirty |= 0x2;
			}
		}

		if ( ( dirty & 0x2 ) != 0 )
		{
			diceCup.drawImage( 0, 117, 0 );

			if ( ( doublingLevel & 1 ) == parity && doublingLevel != 0 ||
				( doublingLevel == 0 && direction == 1 ) )
			{
				iconSheets[ 4 ].drawFrame( 0, 56, 113, 0 );
				if ( state == 0 && direction == 1 && doublingLevel < 6 &&
					gameMode != 4 && screen == 6 )
				{
					iconSheets[ 5 ].drawFrame( 0, 51, 120, 0 );
				}
				textSheet.drawText( "" + ( 1 << doublingLevel ), 62, 118, 1 );

			}

			// The undo and redo icons appear only while they would do something.
			if ( undoLen != 0 && state == 4 && screen == 6 )
			{
				iconSheets[ 2 ].drawFrame( 0, 72, 118, 0 );
			}

			if ( state == 4 && undoLen != moveLogMark &&	screen == 6 )
			{
				iconSheets[ 3 ].drawFrame( 0, 95, 118, 0 );
			}

			iconSheets[ 0 ].drawFrame( 0, 118, 120, 0 );

			// Four blue 7 px die slots at x 13, 21, 29 and 37.
			int x    = 13;
			for ( int i1 = 0; i1 < 4; i1++ )
			{
				graphics.setColor( 0x0064DA );
				graphics.fillRect( x, 119, 7, 7 );
				x += 8;
			}

			x = 13;
			if ( dieA == dieB )
			{
				// Doubles show doubleCount small dice. The first used ones are highlighted, where
				// used is the number of die uses the cursor's target would take.
				int used  = pointMoveFlags[ selectedPoint ] & 7;
				for ( int i3 = 0; i3 < doubleCount; i3++ )
				{
					if ( i3 < used )
					{
						graphics.setColor( 0xFFCB16 );
						graphics.fillRect( x, 119, 7, 7 );
						drawPips( x, 119, 1, 2, dieA, 0x0064DA );
					}
					else
					{
						drawPips( x, 119, 1, 2, dieA, 0xF7F731 );
					}
					x += 8;
				}
			}
			else
			{
				if ( dieAUsable )
				{
					if ( ( pointMoveFlags[ selectedPoint ] & 0x8 ) != 0 )
					{
						graphics.setColor( 0xFFCB16 );
						graphics.fillRect( x, 119, 7, 7 );
						drawPips( x, 119, 1, 2, dieA, 0x0064DA );
					}
					else
					{
						drawPips( x, 119, 1, 2, dieA, 0xF7F731 );
					}
				}
				x += 8;
				if ( dieBUsable )
				{
					if ( ( pointMoveFlags[ selectedPoint ] & 0x10 ) != 0 )
					{
						graphics.setColor( 0xFFCB16 );
						graphics.fillRect( x, 119, 7, 7 );
						drawPips( x, 119, 1, 2, dieB, 0x0064DA );
					}
					else
					{
						drawPips( x, 119, 1, 2, dieB, 0xF7F731 );
					}
				}
			}
		}
		dirty = 0;
	}

	/**
	 * Draws the borne-off tray board[26 + i] (25 for i = -1, 27 for i = +1) as a row of stackSheet
	 * frames from x 117 leftward, 3 px apart.
	 */
	public void drawBarCheckers( int i, int startY ){
		int y   = 117;
		stackSheet.imageIndex = checkerColor[ 1 + i ];
		for ( int i1 = 0; i1 < Math.abs( board[ 26 + i ] ); i1++ )
		{
			stackSheet.drawFrame( 0, y, startY, 0 );
			y -= 3;
		}
	}

	/**
	 * Draws the flying checker at its current path point and registers its 10 px box for the
	 * background restore; low on the screen it also dirties the bottom labels.
	 */
	public void drawMovingPiece(){
		if ( movingPiece == false ) return;
		moveRect[ 0 ] = pathX[ pathIndex ];	moveRect[ 1 ]   = pathY[ pathIndex ];
		moveRect[ 2 ]   = moveRect[ 0 ] + 9 + 1;
		moveRect[ 3 ]   = moveRect[ 1 ] + 9 + 1;
		checkerSheet.imageIndex = checkerColor[ 1 + direction ];
		checkerSheet.drawFrame( 0, moveRect[ 0 ], moveRect[ 1 ],	0 );

		drawHighlights( moveRect );

		if ( moveRect[ 3 ] > 100 ) dirty |= ( 0x10 | 0x20 );
	}

	/**
	 * Centre x of a point's 9 px column: point 0 at 119, points 11 and 12 at 8, point 23 at 119.
	 */
	public int pointX( int i ){
		if( i < 6 ) return 70 + ( 5 - i ) * 9 + 4;
		if( i < 12 ) return 4 + ( 11 - i ) * 9 + 4;
		if( i < 18 ) return 4 + ( i - 12 ) * 9 + 4;
		return 70 + ( i - 18 ) * 9 + 4;
	}

	/**
	 * Redraws points flagged 0x11. Bit 2 or 0x10 repaints the background strip, bit 4 draws yellow
	 * target lines, and then the stack is drawn. Bits 1 and 2 are cleared, so untouched points are
	 * skipped next frame. The bottom edge line and the two bar columns are handled after the loop.
	 */
	public void drawPoints(){
		boolean bottomRedrawn = false;

		for( int i = 0; i < 24; i++ )
		{
			if( ( pointFlags[ i ] & 0x11 ) != 0 )
			{
				int j   = pointX( i );
				int k, l;
				if( i < 12 )
				{
					k  = 57;	l = 25;
				}
				else
				{
					k  = 71; l = 103;

					bottomRedrawn  = true;
				}
				if( ( pointFlags[ i ] & 0x12 ) != 0 )
				{
					int k1 = ( k > l ) ? l : ( k - 2 );
					int l1 = ( j - 4 );

					graphics.setClip( l1, k1 - 1, 9, 36 );
					pointSheet.drawImage( 0, 22, 0 );
					graphics.setClip( 0, 0, 128, 127 );

					if( i < 12 )
					{
						graphics.setColor( 0 );
						graphics.drawLine( l1, k1 - 2, l1 + 9, k1 - 2 );
						graphics.drawLine( l1, k1 - 1, l1 + 9, k1 - 1 );
					}
				}
				if( ( pointFlags[ i ] & 0x4 ) != 0 )
				{
					graphics.setColor( 0xFFFF00 );	graphics.drawLine( j, k, j - 4, l );
					graphics.drawLine( j, k, j + 4, l );
				}
				drawStack( i, j - 4, l, 32, i < 12 );
			}
			pointFlags[ i ] &= ~0x3;
		}

		if( bottomRedrawn )
		{
			int j1  = 103;
			graphics.setColor( 0x881111 );
			graphics.drawLine( 3, j1, 58, j1 );  graphics.drawLine( 69, j1, 124, j1 );
			j1++;
			graphics.setColor( 0x550000 ); graphics.drawLine( 3, j1, 58, j1 );
			graphics.drawLine( 69, j1, 124, j1 );
		}

		if( ( pointFlags[ 26 ] & 0x11 ) != 0 )
		{
			graphics.setClip( 60, 22, 9, 39 );
			pointSheet.drawImage( 0, 22, 0 );
			graphics.setClip( 0, 0, 128, 127 );
			drawStack( 26, 60, 59, 35, false );
			pointFlags[ 26 ] &= ~0x3;
		}

		if( ( pointFlags[ 24 ] & 0x11 ) != 0 )
		{
			graphics.setClip( 59, 63, 9, 39 );
			pointSheet.drawImage( 0, 22, 0 );
			graphics.setClip( 0, 0, 128, 127 );
			drawStack( 24, 59, 65, 35, true );
			pointFlags[ 24 ] &= ~0x3;
		}
	}

	/**
	 * Draws the stack on point from startY, spaced 6 px or less so it fits height. Example: 7
	 * checkers in 32 px need 42 > 32, so they are spaced (32-6)/6 = 4 px apart. The moveStep
	 * checkers nearest the open end are lifted 2 px when the point is picked (blinking) or
	 * selected. Bars always draw side -1 for 24/25 and side +1 for 26/27.
	 */
	public void drawStack( int point, int x, int startY, int height, boolean upwards ){
		int count = Math.abs( board[ point ] ) & 0x000F;
		int side  = ( board[ point ] > 0 ) ? 1 : -1;
		if( point >= 24 ) side = ( point < 26 ) ? -1 : 1;
		if( count == 0 ) return;
		// A single checker needs only 6 px and fits, so count-1 is never 0 in the compressed branch.
		int spacing = ( count * 6 ) > height ? ( ( height - 6 ) / ( count - 1 ) ) : 6;
		boolean liftTop = true;
		int y;
		int lift;
		if( upwards )
		{
			y  = startY - 2;      lift        = 2;
		}
		else
		{
			if( spacing == 6 )
			{
				y = startY - 9 - spacing * ( count - 1 ) + 2;
				liftTop  = false;
			}
			else
			{
				y = startY - 9 + 2;
				spacing       = -spacing;
			}

			lift        = -2;
		}
		boolean lifted	= ( pointFlags[ point ] & 0x10 ) != 0;
		boolean	highlighted;
		if( lifted )
		{
			highlighted = ( screenTick & 1 ) == 0;
		}
		else
		{
			highlighted = ( pointFlags[ point ] & 8 ) != 0;
			lifted = highlighted;
		}
		for( int i1 = 0; i1 < count; i1++ )
		{
			int checkerY       = y;
			if( lifted )
			{
				if( liftTop )
				{
					if( i1 >= ( count - moveStep ) ) checkerY += lift;
				}
				else if( i1 < moveStep ) checkerY += lift;
			}
			checkerSheet.imageIndex = checkerColor[ 1 + side ];			checkerSheet.drawFrame( 0, x, checkerY, 0 );
			if( checkerY != y && highlighted )
			{
				highlightSheet.drawFrame( 0, x, 	checkerY, 0 );
			}

			y     += spacing;
		}
	}

	/**
	 * Draws die pips for value in a 3×3 grid of size px squares spaced spacing apart. Values
	 * above 1 and above 3 add corner pairs, 6 adds the middle-side pips, and odd values add the
	 * centre. Example: 5 gives four corners and the centre.
	 */
	public void drawPips( int x, int y, int spacing, int size, int value, int colour )
	{
		x++;
		y++;
		graphics.setColor( colour );		if( value == 6 )
		{
			graphics.fillRect( x, y + spacing, size, size );
			graphics.fillRect( x + ( spacing << 1 ), y + spacing, size, size );
		}
		if( value > 3 )
		{
			graphics.fillRect( x + ( spacing << 1 ), y, size, size );
			graphics.fillRect( x, y + ( spacing << 1 ), size, size );

		}
		if( value > 1 )
		{
			graphics.fillRect( x, y, size, size );
			graphics.fillRect( x + ( spacing << 1 ), y + ( spacing << 1 ), size, size );
		}
		if ( ( value & 1 ) == 1 )
		{
			graphics.fillRect( x + spacing, y + spacing, size, size );
		}
	}

	/**
	 * Pixel height of the stack on point: 9 for the first checker and 6 for each extra
	 * one, capped at maxHeight. Example: 3 checkers give 21; 6 give 39, capped to 32.
	 */
	public int stackHeight( int point, int maxHeight ){
		int j = Math.abs( board[ point ] );
		if( j == 0 ) j = 0;
		else
		{
			j = 6 * ( j - 1 ) + 9; if( j > maxHeight ) j = maxHeight;
		}
		return j;
	}

	/**
	 * Treats 0 as positive.
	 */
	public int signum( int i ){
		return( i < 0 ) ? -1 : 1;
	}

	/**
	 * Frame counter for the die blink in state 15.
	 */
	public int pulseCount;
	public int[] intersectBox = new int[4];
	public static int[] scratchRect  = new int[4];
	public static int[] moveRect     = new int[4];
	/**
	 * Dice velocities in 1/16 px per frame; signedStep turns them into pixel steps.
	 */
	public int[] velX       = { -1, -1 };
	public int[] velY       = {    0,    0 };
	/**
	 * Obstacles for the dice as x1,y1,x2,y2: slot 0 is the other die, 1..4 are walls, and the rest
	 * are stacks from layoutRects.
	 */
	public int[][] obstacleRects = new int[17][4];
	public int obstacleCount = 0;
	/**
	 * Die sprite size in pixels.
	 */
	public  int dieW    = 11;
	public int dieH    = 11;
	/**
	 * Which die ends up on the left.
	 */
	public int leftDie       = 0;
	/**
	 * Slide steps left in state 10.
	 */
	public  int slideSteps = 0;
	public byte[] saveBuffer;
	/**
	 * Word-wrapped message lines, at most ten.
	 */
	public static String[] helpLines = new String[10];

	/**
	 * Sets the four walls that keep the dice in the board's left half, inside x 4..57 and y
	 * 27..101.
	 */
	public void initPointRects()
	{
		for ( int i = 0; i < obstacleRects.length; i++ )
		{
			obstacleRects[ i ][ 0 ] = obstacleRects[ i ][ 1 ] =	obstacleRects[ i ][ 2 ] = obstacleRects[ i ][ 3 ] = 0;
		}

		obstacleRects[ 1 ][ 0 ] = -100;
		obstacleRects[ 1 ][ 1 ]   = -100;
		obstacleRects[ 1 ][ 2 ] = obstacleRects[ 1 ][ 0 ] + 400;
		obstacleRects[ 1 ][ 3 ]   = 26;
		obstacleRects[ 2 ][ 0 ] = -100;
		obstacleRects[ 2 ][ 1 ]   = 102;
		obstacleRects[ 2 ][ 2 ] = obstacleRects[ 2 ][ 0 ] + 400;
		obstacleRects[ 2 ][ 3 ]   = obstacleRects[ 2 ][ 1 ] + 100;
		obstacleRects[ 3 ][ 0 ] = -100;
		obstacleRects[ 3 ][ 1 ]   = -100;
		obstacleRects[ 3 ][ 2 ] = 3;
		obstacleRects[ 3 ][ 3 ]   = obstacleRects[ 3 ][ 1 ] + 400;
		obstacleRects[ 4 ][ 0 ] = 58;
		obstacleRects[ 4 ][ 1 ]   = -100;
		obstacleRects[ 4 ][ 2 ] = obstacleRects[ 4 ][ 0 ] + 100;
		obstacleRects[ 4 ][ 3 ]   = obstacleRects[ 4 ][ 1 ] + 400;
		obstacleCount        = 5;
	}

	/**
	 * Rolls both dice, with forced values in tutorial phases 1 and 2. It saves unless an item A
	 * reroll is pending, empties the undo log, throws the dice and enters state 8.
	 */
	public void rollDice()
	{
		dieA = (int)nextRandom( 6 ) + 1;
		dieB = (int)nextRandom( 6 ) + 1;

		if ( gameMode == 4 )
		{
			if ( phase == 1 )
			{
				if ( direction == -1 )
				{
					dieA = 2;
					dieB = 1;
				}
				else
				{
					dieA = 1;
					dieB = 1;
				}
			}
			else if ( phase == 2 )
			{
				dieA = 6;
				dieB = 4;
			}
		}
		if ( !pendingRedraw )
		{
			saveRecord( gameMode );
		}
		undoLen = 0;
		moveLogMark = 0;
		dieAnimA.setState( 0 );
		dieAnimB.setState( 0 );
		placeDice();
		deadline = System.currentTimeMillis();
		state = 8;
	}

	/**
	 * Starts the throw. Die 0 starts at x 17, y 57, moving up-left at 8 px per frame; die 1 starts
	 * at x 31..43, y 57..59, moving down-right. range is 27-11-3 = 13.
	 */
	public void placeDice()
	{
		int range = 27 - dieW - 3;
		diceX[ 0 ]	= 4 + range;
		diceY[ 0 ]	= 57;
		velX[ 0 ] = -128;
		velY[ 0 ] = -128;
		int offset = (int)nextRandom( range );
		diceX[ 1 ]	= 31 + offset;
		diceY[ 1 ]	= 57 + (int)nextRandom( 14 - dieH );
		velX[ 1 ] = 128;
		velY[ 1 ] = 128;
		layoutRects();
	}

	// moves both dice to their resting places and enables them
	public void settleDice()
	{
		// The die further left goes left of x 31 (to x 14) and the other to its right (x 37), both
		// at y 59. Example: with dice at x 40 and 20, die 1 goes left.
		leftDie = diceX[ 0 ] < diceX[ 1 ] ? 0 : 1;
		slideDie( leftDie, 31 - dieW / 2 - dieW - 1, 64 - dieH / 2, 0 );
		slideDie( leftDie == 0 ? 1 : 0, 31 + dieW / 2 + 1, 64 - dieH / 2, 0 );
		dieAnimA.setState( 1 );
		dieAnimB.setState( 1 );
		// A double gives four die uses.
		if ( dieA == dieB )
		{
			doubleCount = 4;
		}
		else
		{
			doubleCount = 0;
		}
		dieAUsable = true;
		dieBUsable = true;
		drawDice = true;
		dirty |= 2;
	}

	/**
	 * Begins the player's choice after the dice settle, with the cursor on the first own checker.
	 */
	public void startPlayerMoves()
	{
		settleDice();
		selectedPoint = 0;
		oppPoint = firstFreePoint( -direction );
		ownPoint = firstFreePoint( direction );
		returnToSelection( ownPoint );
		dirty |= 2;
		dieAnimA.setState( 1 );
		dieAnimB.setState( 1 );
	}

	/**
	 * Overlap test on x1,y1,x2,y2 rectangles with inclusive edges.
	 */
	public boolean rectsOverlap( int[] a, int[] b )
	{
		if ( a[ 0 ] > b[ 2 ] ) return false;
		if ( a[ 2 ] < b[ 0 ] ) return false;
		if ( a[ 1 ] > b[ 3 ] ) return false;
		if ( a[ 3 ] < b[ 1 ] ) return false;
		return true;
	}

	// builds the obstacle rectangles of the non-empty points the dice can bounce off
	public void layoutRects(){
		obstacleCount = 5;
		int i1 = 5;
		obstacleRects[ 0 ][ 0 ] = obstacleRects[ 0 ][ 1 ] = obstacleRects[ 0 ][ 2 ] = obstacleRects[ 0 ][ 3 ] = 0;
		for ( int i = 6; i < 12; i++ )
		{
			if ( Math.abs( board[ i ] ) != 0 )
			{
				// Top-left points hang down from y 25 by their stack height. Example: point 8 with
				// 3 checkers covers x 31..39, y 25..45.
				obstacleRects[ i1 ][ 0 ] = 4 + ( 11 - i ) * 9;
				obstacleRects[ i1 ][ 1 ] = 25;
				obstacleRects[ i1 ][ 2 ] = obstacleRects[ i1 ][ 0 ] + 9 - 1;
				obstacleRects[ i1 ][ 3 ] = obstacleRects[ i1 ][ 1 ] + stackHeight( i, 32 ) - 1;
				i1++;
			}
		}
		for ( int i = 12; i < 18; i++ )
		{
			if ( Math.abs( board[ i ] ) != 0 )
			{
				obstacleRects[ i1 ][ 3 ] = 103;
				obstacleRects[ i1 ][ 1 ] = obstacleRects[ i1 ][ 3 ] - stackHeight( i, 32 ) + 1;
				obstacleRects[ i1 ][ 0 ] = 4 + ( i - 12 ) * 9;
				obstacleRects[ i1 ][ 2 ] = obstacleRects[ i1 ][ 0 ] + 9 - 1;
				i1++;
			}
		}
		obstacleCount = i1;
	}

	/**
	 * Converts a velocity to pixels, truncated toward zero. Example: -40 becomes -2.
	 */
	public int signedStep( int i ){
		return signum( i )	* ( Math.abs( i ) >> 4 );
	}

	/**
	 * A die counts as at rest when both velocity parts are at most 16, which is one pixel per
	 * frame or less.
	 */
	public boolean isDieAtRest( int die ){
		return Math.abs( velX[ die ] ) <= 16 && Math.abs( velY[ die ] ) <= 16;
	}

	/**
	 * One physics step for die index. The velocity is clamped to ±128, and each obstacle is tested
	 * against the next x and y position. A hit reverses that axis and loses 8; a die-on-die hit
	 * also pushes the other die by 16 and loses 16 more. The die moves only if nothing was hit.
	 * Its box then becomes obstacle 0 for the other die, and friction removes 3 per axis.
	 */
	public int stepDie( int index ){
		int[] rect = { 0, 0, 0, 0 };
		int i = 2;
		int j = 2;
		rect[ 0 ] = diceX[ index ];
		rect[ 2 ] = rect[ 0 ] + dieW - 1;
		rect[ 1 ]  = diceY[ index ];
		rect[ 3 ]   = rect[ 1 ] + dieH - 1;
		if ( Math.abs( velX[ index ] ) > 128 )
		{
			velX[ index ] = signum( velX[ index ] ) * 128;
		}
		if ( Math.abs( velY[ index ] ) > 128 )
		{
			velY[ index ] = signum( velY[ index ] ) * 128;
		}
		// Scanning stops at the first bounce or once the die has stopped.
		for ( int k = 0; k < obstacleCount; k++ )
		{
			rect[ 0 ] = diceX[ index ] + signedStep( velX[ index ] );
			rect[ 2 ] = rect[ 0 ] + dieW - 1;
			if ( velX[ index ] != 0 && rectsOverlap( rect, obstacleRects[ k ] ) )
			{
				velX[ index ] *= -1;
				i--;
				if ( k == 0 )
				{
					velX[ ( index == 0 ) ? 1 : 0 ] += -signum( velX[ index ] ) * 16;
					if ( Math.abs( velX[ index ] ) <= 16 )
					{
						velX[ index ] = 0;
					}
					else
					{
						velX[ index ] += -( signum( velX[ index ] ) * 16 );
					}
				}
				if ( Math.abs( velX[ index ] ) <= 8 )
				{
					velX[ index ] = 0;
				}
				else
				{
					velX[ index ] += -( signum( velX[ index ] ) * 8 );
				}
				rect[ 0 ] = diceX[ index ];
				rect[ 2 ] = rect[ 0 ] + dieW - 1;
			}
			rect[ 1 ]  = diceY[ index ] + signedStep( velY[ index ] );
			rect[ 3 ]   = rect[ 1 ] + dieH - 1;
			if ( velY[ index ] != 0 && rectsOverlap( rect, obstacleRects[ k ] ) )
			{
				velY[ index ] *= -1;
				j--;
				if ( k == 0 )
				{
					velY[ ( index == 0 ) ? 1 : 0 ] += -signum( velY[ index ] ) * 16;
					if ( Math.abs( velY[ index ] ) <= 16 )
					{
						velY[ index ] = 0;
					}
					else
					{
						velY[ index ] += -signum( velY[ index ] ) * 16;
					}
				}
				if ( Math.abs( velY[ index ] ) <= 8 )
				{
					velY[ index ] = 0;
				}
				else
				{
					velY[ index ] += -signum( velY[ index ] ) * 8;
				}
				rect[ 1 ]  = diceY[ index ];
				rect[ 3 ]   = rect[ 1 ] + dieH - 1;
			}

			if ( i != 2 || j != 2 || velX[ index ] == 0 && velY[ index ] == 0 ) break;
		}
		if ( j == 2 && i == 2 )
		{
			diceX[ index ]  += signedStep( velX[ index ] );
			diceY[ index ]    += signedStep( velY[ index ] );
		}
		// Updating obstacle 0 here is what makes the two dice collide, since the other die is
		// stepped next.
		obstacleRects[ 0 ][ 0 ] = diceX[ index ];
		obstacleRects[ 0 ][ 1 ]   = diceY[ index ];
		obstacleRects[ 0 ][ 2 ] = obstacleRects[ 0 ][ 0 ] + dieW - 1;
		obstacleRects[ 0 ][ 3 ]   = obstacleRects[ 0 ][ 1 ] + dieH - 1;

		if ( Math.abs( velX[ index ] ) <= 3 )
		{
			velX[ index ] = 0;
		}
		else
		{
			velX[ index ] += -signum( velX[ index ] ) * 3;
		}
		if ( Math.abs( velY[ index ] ) <= 3 )
		{
			velY[ index ] = 0;
		}
		else
		{
			velY[ index ] += -signum( velY[ index ] ) * 3;
		}

		return 1;
	}
	/**
	 * A landing point is legal when it lies on the board and holds at most one checker of either
	 * side, or holds checkers of the source's sign.
	 */
	public boolean isLegalPoint( int from, int to )
	{
		if ( to < 0 || to >= 24 ) return false;
		if ( ( Math.abs( board[ to ] ) & 0x000F ) <= 1 ) return true;
		return board[ from ] * board[ to ] >= 0;
	}
	/**
	 * Bear-off check of point from with die. All of the side's checkers must be home: the rearmost
	 * checker in 18..23 for side +1, 0..5 for side -1. The die must match the distance off
	 * exactly, or exceed it only from the rearmost checker. Example: side +1 on point 20 with die
	 * 4 gives 24-20 = 4, so the move is legal.
	 */
	public boolean isLegalTarget( int from, int die )
	{
		int rearmost = firstFreePoint( direction );
		if( direction == 1 )
		{
			if( ( rearmost >= 18 ) && ( rearmost < 24 ) )
				return ( die == 24 - from ) || ( ( die > 24 - from ) && ( from == rearmost ) );
		}
		else if( rearmost >= 0 && rearmost < 6 )
		{
			return ( die == from + 1 ) || ( ( die > from + 1 ) && ( from == rearmost ) );
		}
		return false;
	}
	/**
	 * Moves count checkers from stepFrom to stepTo on the board, asks whether point from can then
	 * bear off with die, and restores both counts.
	 */
	public boolean canMoveChecker( int from, int die, int stepFrom, int stepTo, int count )
	{
		if( !isLegalPoint( stepFrom, stepTo ) ) return false;
		int sign  = board[ stepFrom ] > 0 ? 1 : -1;
		byte savedFrom = board[ stepFrom ];		byte savedTo = board[ stepTo ];

		board[ stepTo ] += (byte)( count * sign );
		board[ stepFrom ] -= (byte)( count * sign );
		boolean canBearOff    = isLegalTarget( from, die );

		board[ stepFrom ] = savedFrom;		board[ stepTo ] = savedTo;
		return canBearOff;
	}
	/**
	 * Tests, without dice, whether the side to move has any move at all; used to pass a blocked
	 * turn. From the bar, any of the six entry points must be open. Otherwise a checker needs an
	 * open point within six steps, or the home board must be ready to bear off.
	 */
	public boolean hasAnyMove()
	{
		if ( board[ 25 + direction ] != 0 )
		{
			int i = 0;
			if( direction == -1 ) i = 23;
			for ( int j = 0; j < 6; j++ )
			{
				if ( ( board[ i ] * direction ) >= -1 ) return true;
				i += direction;
			}
			return false;
		}
		for ( int i = 0; i < 24; i++ )
		{
			if ( ( board[ i ] * direction ) > 0 )
			{
				int j = i + direction;
				for ( int k = 0; k < 6 && j >= 0 && j < 24; k++, j += direction )
				{
					if ( ( board[ j ] * direction ) >= -1 ) return true;
				}
			}
		}
		int i2 = firstFreePoint( direction );
		if( direction == -1 && i2 < 6 ) return true;
		if( direction == 1 && i2 >= 18 ) return true;
		return false;
	}
	/**
	 * Whether the current dice give a legal move. From the bar it checks the entry point for each
	 * usable die; otherwise any own checker with a legal landing point or bear-off for a usable
	 * die. Example: side +1 on the bar with die 3 enters at point 2.
	 */
	public boolean hasLegalMove(){
		if ( board[ 25 + direction ] != 0 )
		{
			int i = ( direction == 1 ) ? ( dieA - 1 ) : ( 24 - dieA );
			if ( dieAUsable && ( board[ i ] * direction ) >= -1 ) return true;
			i = ( direction == 1 ) ? ( dieB - 1 ) : ( 24 - dieB );
			if ( dieBUsable && ( board[ i ] * direction ) >= -1 ) return true;
			return false;
		}
		if ( dieA == dieB )
		{
			if ( doubleCount == 0 ) return false;

			for ( int i = 0; i < 24; i++ )
			{
				if ( ( board[ i ] * direction ) <= 0 ) continue;
				if ( isLegalPoint( i, i + direction * dieA ) ||
					 isLegalTarget( i, dieA ) )
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			if ( !dieAUsable && !dieBUsable ) return false;

			for ( int i = 0; i < 24; i++ )
			{
				if ( ( board[ i ] * direction ) <= 0 ) continue;

				if ( ( dieAUsable &&
					 ( isLegalPoint( i, i + direction * dieA ) ||
					   isLegalTarget( i, dieA ) ) ) ||
					 ( dieBUsable &&
					 ( isLegalPoint( i, i + direction * dieB ) ||
					   isLegalTarget( i, dieB ) ) ) )
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Returns bar index 25 + i if side i has hit checkers. Otherwise it returns the side's
	 * rearmost checker (lowest index for +1, highest for -1), or -1 when none remain.
	 */
	public int firstFreePoint( int i )
	{
		int j = 0;
		if ( board[ 25 + i ] != 0 )
		{
			return 25 + i;
		}

		if( i == -1 )
		{
			for ( j = 23; j >= 0; j-- )
			{
				if ( board[ j ] < 0 ) return j;
			}
			return -1;
		}
		for ( j = 0; j < 24; j++ )
		{
			if ( board[ j ] > 0 ) return j;
		}
		return -1;
	}
	/**
	 * Clears the old target markers, then marks targets for source point in pointFlags (bit 4) and
	 * pointMoveFlags. A value of -2 or less only clears, and -1 covers only bar entries. Bar
	 * checkers must enter first, so with any on the bar only entry targets are marked.
	 */
	public void markMovablePoints( int point )
	{
		for ( int j = 0; j < 28; j++ )
		{
			if ( ( pointFlags[ j ] & 4 ) != 0 )
			{
				pointFlags[ j ] &= ~4;
				pointFlags[ j ] |= 3;
			}
			pointMoveFlags[ j ] = 0;
		}

		if ( point < -1 ) return;
		int	j = board[ 25 + direction ] * direction;

		if( j > 0 )
		{
			int entry = ( direction == 1 ) ? ( dieA - 1 ) : ( 24 - dieA );
			if ( dieA == dieB )
			{
				// Doubles from the bar: the steps reachable after entering. Example: doubleCount 4
				// with one checker on the bar and moveStep 1 gives 4 steps; with two on the bar,
				// 3.
				int l = ( doubleCount - j ) / moveStep + 1;

				if ( l <= 0 ) l = 1;

				for ( int l2 = 0; l2 < l && ( board[ entry ] * direction ) >= -1; l2++, entry += direction * dieA )			{
					pointFlags[ entry ] |= 5;
					pointMoveFlags[ entry ] = (byte)( ( l2 + 1 ) * moveStep );
				}
				return;
			}
			if ( dieAUsable &&
				( board[ entry ] * direction ) >= -1 )
			{
				pointFlags[ entry ] |= 5;	pointMoveFlags[ entry ] |= 8;

				int i1 = entry + direction * dieB;

				// With only one checker on the bar, it may continue with the other die after
				// entering.
				if ( j < 2 && dieBUsable && ( board[ i1 ] * direction ) >= -1 )
				{
					pointFlags[ i1 ] |= 5; pointMoveFlags[ i1 ] |= 0x18;
				}
			}
			entry = ( direction == 1 ) ? ( dieB - 1 ) : ( 24 - dieB );
			if ( dieBUsable &&
				( board[ entry ] * direction ) >= -1 )
			{
				pointFlags[ entry ] |= 5;
				pointMoveFlags[ entry ] |= 0x10;

				int i1 = entry + direction * dieA;
				if ( j < 2 && dieAUsable && ( board[ i1 ] * direction ) >= -1 )
				{
					pointFlags[ i1 ] |= 5; pointMoveFlags[ i1 ] |= 0x18;
				}
			}
			return;
		}
		if( point < 0 ) return;

		j  = ( board[ point ] >= 0 ) ? 1 : -1;

		if( dieA == dieB )
		{
			int l1 = point + j * dieA;
			int j1   = 0;
			while( true )
			{
				// Each step of a double moves moveStep checkers, so doubleCount/moveStep steps are
				// possible. Example: doubleCount 4 and moveStep 2 mark targets one and two steps
				// away with 2 and 4.
				if( j1 >= doubleCount / moveStep ) return;
				if( !isLegalPoint( point, l1 ) ) break;
				pointFlags[ l1 ] |= 5;	pointMoveFlags[ l1 ] =  (byte)( ( j1 + 1 ) * moveStep );
				l1     += j * dieA;
				j1++;
			}
			// After the walk stops, bearing off from the last reachable point is checked, at the
			// cost of one more step.
			int i2 = l1 - j * dieA;
			if( canMoveChecker( i2, dieA, point, i2, moveStep ) )
			{
				pointFlags[ 26 + direction ] |= 5;
				pointMoveFlags[ 26 + direction ] = (byte)( ( j1 + 1 ) * moveStep );
			}
			return;
		}
		boolean	reachA    = false;	boolean	reachB = false;
		if( dieAUsable )
		{
			int k1 = point + j * dieA;
			if( isLegalPoint( point, k1 ) )
			{
				pointFlags[ k1 ] |= 5;	 	pointMoveFlags[ k1 ] |= 8; reachA = true;
			}
			else if( isLegalTarget( point, dieA ) )
			{
				pointFlags[ 26 + direction ] |= 5;
				pointMoveFlags[ 26 + direction ] |= 8;
			}
		}
		if( dieBUsable )
		{
			int l1 = point + j * dieB;
			if( isLegalPoint( point, l1 ) )
			{
				pointFlags[ l1 ] |= 5; 	pointMoveFlags[ l1 ] |= 16; reachB = true;
			}
			else if( isLegalTarget( point, dieB ) && ( ( pointMoveFlags[ 26 + direction ] & 8 ) == 0 || moveStep > 1 ) )
			{
				pointFlags[ 26 + direction ] |= 5;	pointMoveFlags[ 26 + direction ] |= 16;
			}
		}
		// Combined moves need both dice and an open middle point.
		if( !dieAUsable || !dieBUsable || !reachA && !reachB ) return;
		int i3        = point + j * ( dieA + dieB );
		if( isLegalPoint( point, i3 ) )
		{
			pointFlags[ i3 ] |= 5; 	pointMoveFlags[ i3 ] |= 0x18;
		}
		int j2    = point + j * dieA;
		int k2 = point + j * dieB;
		// Bearing off after using one die as a step is offered only when no single die reaches the
		// tray.
		if( ( canMoveChecker( j2, dieB, point, j2, 1 ) ||
			  canMoveChecker( k2, dieA, point, k2, 1 ) ) && ( pointMoveFlags[ 26 + direction ] & 0x18 ) == 0 )
		{
			pointFlags[ 26 + direction ] |= 5;			pointMoveFlags[ 26 + direction ] |= 0x18;
		}
	}
	/**
	 * Consumes the dice for a move to to. Doubles subtract the recorded uses; otherwise the die
	 * bits recorded on the target are spent. Example: a target flagged 0x18 spends both dice.
	 * Pending hits are then credited to the mover.
	 */
	public void applyMoveCounts( int from, int to )
	{
		if ( dieA == dieB )
		{
			doubleCount -= ( pointMoveFlags[ to ] & 7 );
			dieAUsable 	= dieBUsable = ( doubleCount != 0 );
		}
		else
		{
			dieAUsable   &= ( pointMoveFlags[ to ] & 8 ) == 0;
			dieBUsable   &= ( pointMoveFlags[ to ] & 16 ) == 0;
		}
		hitTotals[ 1 - direction ] += hitCount;
		hitCount = 0;

		dirty |= 2;
	}

	/**
	 * The game is over when either tray holds 15 checkers or a result was forced.
	 */
	public boolean isGameOver()
	{
		if( Math.abs( board[ 27 ] ) == 15 ||	Math.abs( board[ 25 ] ) == 15 ) return true;
		else if ( forcedDirection != 0 ) return true;
		else return false;
	}

	//////////////////////////////////////////////

	public void loadRecord( int recordType ){
		boolean	  recordExisted = true;

		try
		{
			recordStore = RecordStore.openRecordStore("Backgammon.sav",true);
			if( recordStore.getNumRecords() == 0 )
			{
				recordStore.addRecord( saveBuffer, 0, 250 ); recordExisted = false;
			}
			else
			{
				recordStore.getRecord( 1, saveBuffer, 0 );
			}
		}
		catch( Exception exception ){}

		try
		{
			recordStore.closeRecordStore();
		}
		catch( Exception exception1 ){}
		// if no record existed yet, store the defaults and return...

		if( !recordExisted )
		{
			saveRecord( 0 );
			return;
		}

		// load the appropriate record...

		recordFlags  = saveBuffer[ 0 ];

		int offset  = ( recordType * 250 ) / 4;
		if( recordType == 0 )
		{
			// Slot 0 starts at byte 0, which holds the flags, so its fields begin at 1.
			offset++;
			matchStage  		    = saveBuffer[ offset++ ];
			// Stored as 1 for music on; skill is stored as 2 - skillLevel.
			musicOff = (byte)( 1 - saveBuffer[ offset++ ] );
			winCounts[ 0 ]    = saveBuffer[ offset++ ];
			winCounts[ 1 ]    = saveBuffer[ offset++ ];
			winCounts[ 2 ]    = saveBuffer[ offset++ ];
			// Example: bytes 00 01 D4 C0 give 120000.
			bestMoveScore  = ( ( saveBuffer[ offset++ ] & 0xFF ) << 24 ) +
							 ( ( saveBuffer[ offset++ ] & 0xFF ) << 16 ) +
							 ( ( saveBuffer[ offset++ ] & 0xFF ) << 8  ) +
							 ( saveBuffer[ offset++ ] & 0xFF );
			bestTotal      = ( ( saveBuffer[ offset++ ] & 0xFF ) << 24 ) +
							 ( ( saveBuffer[ offset++ ] & 0xFF ) << 16 ) +
							 ( ( saveBuffer[ offset++ ] & 0xFF ) << 8  ) +
							 ( saveBuffer[ offset++ ] & 0xFF );
			roundCount       = saveBuffer[ offset++ ];
			itemAAvailable  = saveBuffer[ offset++ ] == (byte)1;
			itemBAvailable  = saveBuffer[ offset++ ] == (byte)1;
			checkerColor[ 2 ] = saveBuffer[ offset++ ];
			checkerColor[ 0 ] = saveBuffer[ offset++ ];
			colorIndex  = saveBuffer[ offset++ ];
			dieAnimA.sheet.imageIndex = colorIndex;
			skillLevel = (byte)( 2 - saveBuffer[ offset++ ] );
		}

		if( ( recordType == 1 ) || ( recordType == 2 ) || ( recordType == 3 ) )
		{

			for( int i = 0; i < 28; i++ )
			{
				board[ i ] = saveBuffer[ offset++ ];
			}
			hitTotals[ 2 ]        = saveBuffer[ offset++ ];
			hitTotals[ 0 ]        = saveBuffer[ offset++ ];
			matchPoints[ 2 ]    = saveBuffer[ offset++ ];
			matchPoints[ 0 ]    = saveBuffer[ offset++ ];
			direction = saveBuffer[ offset++ ];	dieA = saveBuffer[ offset++ ];		dieB = saveBuffer[ offset++ ];
			doublingLevel = saveBuffer[ offset++ ];	computerDoubled = saveBuffer[ offset++ ] == (byte)1;
			skillLevel = (byte)( 2 - saveBuffer[ offset++ ] );
			parity = saveBuffer[ offset++ ];
			forcedDirection = saveBuffer[ offset++ ];	noDouble = saveBuffer[ offset++ ] == (byte)1;
			checkerColor[ 2 ]     = saveBuffer[ offset++ ];
			checkerColor[ 0 ]     = saveBuffer[ offset++ ];
			labelIds[ 2 ]      = saveBuffer[ offset++ ];
			labelIds[ 0 ]      = saveBuffer[ offset++ ];
			colorIndex  = saveBuffer[ offset++ ];
			dieAnimA.sheet.imageIndex = colorIndex;
			bonusFlagB  = saveBuffer[ offset++ ] == (byte)1;
			bonusFlagA  = saveBuffer[ offset++ ] == (byte)1;
			moveScore     = ( ( saveBuffer[ offset++ ] & 0xFF ) << 24 ) +
							( ( saveBuffer[ offset++ ] & 0xFF ) << 16 ) +
							( ( saveBuffer[ offset++ ] & 0xFF ) << 8  ) +
							( saveBuffer[ offset++ ] & 0xFF );
			totalScore     = ( ( saveBuffer[ offset++ ] & 0xFF ) << 24 ) +
							( ( saveBuffer[ offset++ ] & 0xFF ) << 16 ) +
							( ( saveBuffer[ offset++ ] & 0xFF ) << 8  ) +
							( saveBuffer[ offset++ ] & 0xFF );
			// savedScore checkpoints the total so a lost stake match can revert to it.
			savedScore = totalScore;
		}

		if(recordType == 2 ) stakeStage        = saveBuffer[ offset++ ];

	}

	/**
	 * Rewrites one slot. It re-reads the whole record so the other slots survive, sets the slot
	 * bit, encodes the fields in loadRecord's order and writes the 250 bytes back. Mode 4 is never
	 * stored, and store errors are swallowed.
	 */
	public void saveRecord( int recordType )
	{
		if( recordType == 4 ) return;
		// load the entire record, storing into buffer...

		try
		{
			recordStore = RecordStore.openRecordStore( "Backgammon.sav", true);
		    recordStore.getRecord(1, saveBuffer, 0);
			// recordFlags bits: 1 for settings; 2, 4 and 8 for the games of modes 1..3.
			recordFlags |= ( 1 << recordType );
			saveBuffer[ 0 ]    = (byte)recordFlags;
		}
		catch( Exception exception ){}

		// close the current record...

		try
		{
			recordStore.closeRecordStore();
		}catch ( Exception exception1 ){}

		// set the starting position within the buffer to write to...

		int offset = ( recordType * 250 ) / 4;

		// store the data for the main save record...

		if ( recordType == 0 )
		{
			saveBuffer[ offset++ ] |= recordFlags;
			saveBuffer[ offset++ ] = matchStage;
			saveBuffer[ offset++ ] = (byte)( 1 - musicOff );
			saveBuffer[ offset++ ] = winCounts[ 0 ];
			saveBuffer[ offset++ ] = winCounts[ 1 ];
			saveBuffer[ offset++ ] = winCounts[ 2 ];
			saveBuffer[ offset++ ] = (byte)( ( bestMoveScore >> 24 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( bestMoveScore >> 16 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( bestMoveScore >> 8 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( bestMoveScore & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( bestTotal >> 24 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( bestTotal >> 16 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( bestTotal >> 8 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( bestTotal & 0xFF );
			saveBuffer[ offset++ ] = roundCount;
			saveBuffer[ offset++ ] = itemAAvailable ? (byte)1 : (byte)0;
			saveBuffer[ offset++ ] = itemBAvailable ? (byte)1 : (byte)0;
			saveBuffer[ offset++ ] = checkerColor[ 2 ];
			saveBuffer[ offset++ ] = checkerColor[ 0 ];
			saveBuffer[ offset++ ] = colorIndex;
			saveBuffer[ offset++ ] = (byte)( 2 - skillLevel );
		}

		// store match and stake data, if it exists...

		if( ( recordType == 1 ) || ( recordType == 2 ) || ( recordType == 3 ) )
		{
			for( int i = 0; i < 28; i++ )
			{
				saveBuffer[ offset++ ]   = board[ i ];
			}

			saveBuffer[ offset++ ] = (byte)hitTotals[ 2 ];
			saveBuffer[ offset++ ] = (byte)hitTotals[ 0 ];
			saveBuffer[ offset++ ] = (byte)matchPoints[ 2 ];
			saveBuffer[ offset++ ] = (byte)matchPoints[ 0 ];
			saveBuffer[ offset++ ] = (byte)direction;
			saveBuffer[ offset++ ] = (byte)dieA;
			saveBuffer[ offset++ ] = (byte)dieB;
			saveBuffer[ offset++ ] = (byte)doublingLevel;
			saveBuffer[ offset++ ] = computerDoubled ? (byte)1 : (byte)0;
			saveBuffer[ offset++ ] = (byte)( 2 - skillLevel );
			saveBuffer[ offset++ ] = (byte)parity;
			saveBuffer[ offset++ ] = (byte)forcedDirection;
			saveBuffer[ offset++ ] = noDouble ? (byte)1 : (byte)0;
			saveBuffer[ offset++ ] = checkerColor[ 2 ];
			saveBuffer[ offset++ ] = checkerColor[ 0 ];
			saveBuffer[ offset++ ] = (byte)labelIds[ 2 ];
			saveBuffer[ offset++ ] = (byte)labelIds[ 0 ];
			saveBuffer[ offset++ ] = colorIndex;
			saveBuffer[ offset++ ] = bonusFlagB ? (byte)1 : (byte)0;
			saveBuffer[ offset++ ] = bonusFlagA ? (byte)1 : (byte)0;
			saveBuffer[ offset++ ] = (byte)( ( moveScore >> 24 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( moveScore >> 16 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( moveScore >> 8 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( moveScore & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( totalScore >> 24 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( totalScore >> 16 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( ( totalScore >> 8 ) & 0xFF );
			saveBuffer[ offset++ ] = (byte)( totalScore & 0xFF );
		}

		// store stake data, if it exists...

		if( recordType == 2 )
		{
			saveBuffer[ offset++ ]      = stakeStage;
		}

		// write the modified record back out...

		try
		{
			recordStore = RecordStore.openRecordStore("Backgammon.sav",true);
			recordStore.setRecord(1, saveBuffer, 0, 250);
		}
		catch( Exception exception2 ){}

		// close the record...

		try
		{
			recordStore.closeRecordStore();
		}
		catch( Exception exception3 ){}
	}

	/**
	 * Clears the slot's bit and zeroes 62 bytes from the slot's start, keeping byte 0 because slot 0
	 * starts on it. Example: slot 2 zeroes bytes 125..186.
	 */
	public void clearRecord( int slot )
	{
		// load the entire record, storing into buffer...

		try
		{
			recordStore = RecordStore.openRecordStore("Backgammon.sav",true);
			recordStore.getRecord(1, saveBuffer, 0);
			recordFlags &= ~( 1 << slot );
			saveBuffer[ 0 ] = (byte)recordFlags;
		}
		catch( Exception exception ){}

		// close the current record...

		try
		{
			recordStore.closeRecordStore();
		}
		catch( Exception exception1 ){}

		// set starting position within the buffer to write to...

		int offset = ( slot * 250 ) / 4;
		byte savedFlags = saveBuffer[ 0 ];
		for( int k = 0; k < 62; k++ )
		{
			saveBuffer[ offset++ ] = (byte)0;
		}
		saveBuffer[ 0 ] = savedFlags;

		// write the modified record back out...

		try
		{
			recordStore = RecordStore.openRecordStore("Backgammon.sav",true);
			recordStore.setRecord(1, saveBuffer, 0, 250);
		}
		catch( Exception exception2 ){}

		// close the record...

		try
		{
			recordStore.closeRecordStore();
		}
		catch( Exception exception3 ){}
	}

	/**
	 * Builds the menu for screenType into menuIds, plus menuLabels for option rows, and shows it
	 * as screen 2 with a full repaint. 0 is the main menu, 1 the mode list, 2 options, and 3 the
	 * in-game menu, which saves the open message for later. 4 lists saved games and 5 offers a
	 * retry after a lost stake match.
	 */
	public void setScreen( int screenType )
	{
		menuCount  = 0;
		menuLabelCount = 0;
		leftHintId = 1;
		rightHintId = 0;

		switch( screenType )
		{
			case 0:
				freshGame    = false;		gameMode = 0;
				pendingStringId     = -1;

				matchPoints[ 0 ] = matchPoints[ 2 ] = 0;
				menuIds[ menuCount++ ] = 0;
				// Continue appears only when some game slot bit above bit 0 is set.
				if ( recordFlags > 1 )
				{
					menuIds[ menuCount++ ] = 1;
				}
				menuIds[ menuCount++ ] = 2;
				menuIds[ menuCount++ ] = 3;
				menuIds[ menuCount++ ] = 4;
				menuIds[ menuCount++ ] = 5;
				leftHintId   = -1;
				break;

			case 1:
				menuIds[ menuCount++ ] = 6;
				menuIds[ menuCount++ ] = 7;
				menuIds[ menuCount++ ] = 8;
				menuIds[ menuCount++ ] = 9;
				fromMenu       = false;
				break;

			case 2:
				canResume = false;
				if ( !freshGame && gameMode != 0 )
				{
					canResume = true;
					menuIds[ menuCount++ ] = 10;
					menuLabels[ menuLabelCount++ ] = 23;
				}

				menuIds[ menuCount++ ] = 11;
				menuLabels[ menuLabelCount++ ] = 29 + musicOff;

				if ( gameMode == 3 )
				{
					menuIds[ menuCount++ ] = 14;
				}
				else
				{
					menuIds[ menuCount++ ] = 12;
				}
				// Option rows carry labels: the checker colours use strings 34 + colour, and music
				// uses 29 + musicOff.
				menuLabels[ menuLabelCount++ ] = 34 + checkerColor[ 2 ];

				if ( gameMode == 3 )
				{
					menuIds[ menuCount++ ] = 15;
				}
				else
				{
					menuIds[ menuCount++ ] = 13;
				}
				menuLabels[ menuLabelCount++ ] = 34 + checkerColor[ 0 ];

				if( !freshGame && gameMode != 3 )
				{
					menuIds[ menuCount++ ] = 16;
					menuLabels[ menuLabelCount++ ] = 31 + skillLevel;
				}

				if ( roundCount > 0 )
				{
					menuIds[ menuCount++ ] = 17;
					menuLabels[ menuLabelCount++ ] = 41 + colorIndex;
				}
				break;
			case 3:
				menuIds[ menuCount++ ] = 18;
				if ( gameMode != 3 && gameMode != 4 )
				{
					menuIds[ menuCount++ ] = 19;
				}

				menuIds[ menuCount++ ] = 2;
				menuIds[ menuCount++ ] = 20;
				menuIds[ menuCount++ ] = 5;
				leftHintId = -1;

				savedMessage = messageText;	savedKind = messageKind;
				savedStringId = pendingStringId;
				savedCode = messageCode;
				break;

			case 4:

				if ( ( recordFlags & 2 ) != 0 )
				{
					menuIds[ menuCount++ ] = 6;
				}
				if ( ( recordFlags & 4 ) != 0 )
				{
					menuIds[ menuCount++ ] = 7;
				}
				if ( ( recordFlags & 8 ) != 0 )
				{
					menuIds[ menuCount++ ] = 8;
				}

				fromMenu = true;
				break;

			case 5:
				menuIds[ menuCount++ ] = 21;
				menuIds[ menuCount++ ] = 22;
				leftHintId = -1;
				break;

			default:
				break;
		}

		screen = 2;
		screenKind = screenType;
		menuIndex = 0;
		screenTick     = -1;
		resetHighlights();
	}

	/**
	 * Draws the menu and handles its keys. Rows run from y 49 in 10 px steps, and only the range
	 * menuStart..menuEnd is redrawn. That range is the whole list on a fresh menu (dirty 0x3f),
	 * one row after an option change, and otherwise empty. The arrows around the chosen row are
	 * redrawn every frame.
	 */
	public void drawMoveMenu(){
		if( dirty == 0x3f )
		{
			menuStart     = 0;
			menuEnd = menuCount;
			dirty      = 0;
		}

		drawInClips( background, 0, 0 );
		clipCount = 0;

		int k = 49 + ( menuStart * 10 );

		for( int j = menuStart; j < menuEnd; j++ )
		{
			String s = getString( menuIds[ j ] ) +	( menuLabelCount != 0 ? getString( menuLabels[ j ] ) : "" );

			textSheet.drawText( s, 64, k, 1 );
			k += 10;
		}

		k = 49 + ( menuIndex * 10 );

		String s = getString( menuIds[ menuIndex ] ) + ( menuLabelCount != 0 ? getString( menuLabels[ menuIndex ] ) : "" );

		textSheet.measure(s);
		int l = SpriteSheet.textWidth;

		menuArrows.update( true );
		int gap = 10;
		// Example: for text 40 px wide, the left arrow sits at x 29 and the right one at 29 + 72 -
		// 10 = 91.
		int leftX = ( ( 128 - l ) >> 1 ) - 5 - gap;
		int topY = k - 2;
		int advance = l + 10 + 2 * gap + 2;
		int height = 10;

		menuArrows.setPosition( leftX, topY );
		menuArrows.draw( 0, 0, 0, false );
		drawHighlights( menuArrows.getBounds() );

		menuArrows.setPosition( leftX + advance - gap, topY );
		menuArrows.draw( 0, 0, 0, false );
		drawHighlights( menuArrows.getBounds() );

		menuStart 	= 0;
		menuEnd = 0;

		// Up and down wrap around the list.
		if ( ( keyState & 0x00000402 ) != 0 )
		{
			menuIndex--;
			if ( menuIndex < 0 ) menuIndex  = menuCount - 1;
		}

		if ( ( keyState & 0x00010004 ) != 0 )
		{
			menuIndex++;
			if ( menuIndex >= menuCount ) menuIndex  = 0;
		}

		if( ( keyState & 0x00001008 ) != 0 ) runMenuAction( -1, leftX, topY, advance, height );
		if( ( keyState & 0x000060B0 ) != 0 ) runMenuAction( 1, leftX, topY, advance, height );

		// 0x40 (key code -6 or the first soft command) backs out of the menu.
		if ( ( keyState & 0x00000040 ) != 0 )
		{
			if ( screenKind == 2 && checkerColor[ 0 ] == checkerColor[ 2 ] )
			{
				checkerColor[ 0 ]++;
				// Colours on offer: (roundCount+6)>>1 below 10 rounds, else 7. Example: roundCount
				// 2 gives 4.
				checkerColor[ 0 ] %= ( roundCount < 10 )	? ( byte )( ( roundCount + 6 ) >> 1 ) : (byte)7;

				if ( !canResume && !freshGame )
				{
					saveRecord( 0 );
				}
			}

			selectMenuItem();
		}

		// the two checker colours may not stay equal once the colour items are left
		if ( screenKind == 2 &&
			 ( menuIndex < ( 2 - ( canResume ? 0 : 1 ) ) ||
			 menuIndex > ( 3 - ( canResume ? 0 : 1 ) ) ) &&
			 checkerColor[ 0 ] == checkerColor[ 2 ] )
		{
			checkerColor[ 0 ]++;
			checkerColor[ 0 ] %= ( roundCount < 10 )
				? ( byte )( ( roundCount + 6 ) >> 1 ) : (byte)7;

			menuLabels[ 2 - ( canResume ? 0 : 1 ) ] = 34 + checkerColor[ 2 ];
			menuLabels[ 3 - ( canResume ? 0 : 1 ) ] = 34 + checkerColor[ 0 ];

			if ( !canResume && !freshGame )
			{
				saveRecord( 0 );
			}

			resetHighlights();
		}
	}

	/**
	 * Goes back one menu level from screenKind and restores the highlight to the item that led
	 * here; kinds 6 and 7 come from the statistics and help screens.
	 */
	public void selectMenuItem(){
		int i       = screenKind;
		switch( screenKind )
		{
			case 1:
			case 4:
				setScreen( 0 );
				if ( i == 4 ) menuIndex = 1;
				break;

			case 2:
				if( freshGame )
				{
					setScreen( 3 );
					menuIndex = 1 + ( ( gameMode != 3 && gameMode != 4 ) ?  1 : 0 );
					break;
				}
				if( gameMode == 0 )
				{
					setScreen( 0 );
					menuIndex = 1 + ( ( recordFlags > 1 ) ?  1 : 0 );
					break;
				}
				if( fromMenu )
				{
					setScreen( 4 );
					menuIndex = gameMode - 1;
					gameMode = 0;
					break;
				}
				setScreen( 1 );
				menuIndex = gameMode - 1;
				gameMode = 0;
				break;

			case 6:
				setScreen( 0 );
				menuIndex = 2 + ( ( recordFlags > 1 ) ? 1 : 0 );
				break;

			case 7:
				setScreen( 0 );
				menuIndex = 3 + ( ( recordFlags > 1 ) ? 1 : 0 );
				break;

			default:
				break;
		}
	}

	/**
	 * Runs the chosen menu item. delta is -1 for left and +1 for right or confirm, and left/right
	 * alone only change option rows. After an option change only that row, the arrow span, is
	 * redrawn.
	 */
	public void runMenuAction(int delta, int leftX, int topY, int menuAdvance, int loopY){
		boolean updateItem = false;
		// left and right only change the option items
		if ( ( keyState & 0x00005018 ) != 0 && menuIds[ menuIndex ] != 14 && menuIds[ menuIndex ] != 15 &&
			menuIds[ menuIndex ] != 12 && menuIds[ menuIndex ] != 13 && menuIds[ menuIndex ] != 11 &&
			menuIds[ menuIndex ] != 16 && menuIds[ menuIndex ] != 17 )
		{
			return;
		}
		switch ( menuIds[ menuIndex ] )
		{
			case 0:
				pendingMode	= 0;    setScreen( 1 );		break;
			case 1:
				setScreen( 4 );		break;

			case 2:
				setScreen( 2 );		break;

			case 3:
				screen = 14;
				screenTick = -1;
				break;

			case 4:
				screen = 10;
				helpPage     = 0;
				break;

			case 5:
				messageText = getString( 183 );
				firstAnswerSelected = false;
				screenTick  = -1;
				messageCode  = 6;			messageKind  = 1;
				deadline = System.currentTimeMillis();
				screen = 15;
				break;

			case 6:
				resetBoardState();				beginMove( (byte)1 );
				break;

			case 7:
				resetBoardState();				beginMove( (byte)2 );
				break;

			case 8:
				resetBoardState();				beginMove( (byte)3 );
				break;

			case 9:
				pendingMode	= 0;		beginRound( true );
				break;

			case 10:
				savedScore = 0;
				totalScore = 0;
				if ( matchStage == 0 && gameMode != 3 )
				{
					pendingMode	= gameMode;
					beginRound( true );
					break;
				}
				startNewGame();
				break;

			case 11:
				musicOff = (byte)( 1 - musicOff );
				menuLabels[ menuIndex ] = 29 + musicOff;
				saveRecord( 0 );
				if ( musicOff == 1 )
				{
					resetView();
				}
				updateItem = true;
				break;

			case 12:
			case 13:
			case 14:
			case 15:
			{
				int i         = menuIds[ menuIndex ] != 12 && menuIds[ menuIndex ] != 14 ? -1 : 1;
				// Adding the colour count before the modulo keeps a -1 step non-negative. Example:
				// with 4 colours, colour 0 and delta -1 give 0 + 3 = 3.
				checkerColor[ 1 + i ] += (byte)( delta + ( ( roundCount < 10 ) ? ( roundCount + 6 ) >> 1 : 7 ) );
				checkerColor[ 1 + i ] %= ( roundCount < 10 ) ? (byte)( ( roundCount + 6 ) >> 1 ) : (byte)7;

				menuLabels[ 2 - ( canResume ? 0 : 1 ) ] = 34 + checkerColor[ 2 ];
				menuLabels[ 3 - ( canResume ? 0 : 1 ) ] = 34 + checkerColor[ 0 ];

				updateItem = true;
				break;
			}

			case 16:
				skillLevel -= delta;

				if( skillLevel < 0 ) skillLevel = 2;
				if( skillLevel > 2 ) skillLevel = 0;
				menuLabels[ menuIndex ] = 31 + skillLevel;

				updateItem = true;

				if ( !canResume && !freshGame )
				{
					saveRecord( 0 );
				}
				break;

			case 17:
				colorIndex += (byte)( delta + ( ( roundCount < 10 ) ? ( roundCount + 3 ) >> 1 : 6 ) );
				colorIndex %= ( roundCount < 10 ) ? (byte)( ( roundCount + 3 ) >> 1 ) : (byte)6;

				menuLabels[ menuIndex ] = 41 + colorIndex;
				dieAnimA.sheet.imageIndex = colorIndex;

				updateItem = true;

				if ( !canResume && !freshGame )
				{
					saveRecord( 0 );
				}
				break;

			case 18:
				screen               = 6;
				screenTick          = -1;
				resetHighlights();
				messageText        = savedMessage;
				messageKind        = savedKind;
				pendingStringId = savedStringId;
				messageCode = savedCode;
				break;

			// Resign preview using finishTurn's rule for a side -1 win. If side +1 has borne none
			// off, the award is 2× or 3× the cube. Example: cube level 2, unblocked, gives 2 << 2
			// = 8.
			case 19:
			{
				int payout;
				if ( board[ 27 ] == 0 )
				{
					if ( isPointBlocked( -1 ) ) payout = 3 << doublingLevel;
					else payout = 2 << doublingLevel;
				}
				else
				{
					payout = 1 << doublingLevel;
				}

				messageText = getString( 193 );
				if ( payout == 1 )
				{
					messageText += getString( 194 );
				}
				else
				{
					messageText += payout + getString( 195 );
				}
				messageText += getString( 196 );

				firstAnswerSelected = false;

				messageKind = 1;
				messageCode = 7;

				deadline = System.currentTimeMillis();
				screen = 15;
				break;
			}

			case 20:
				gameMode = 0;
				setScreen( 0 );
				break;

			case 21:
				screenTick     = -1;
				selectedOption = -1;		screen     = 8;
				totalScore = savedScore;
				matchPoints[ 0 ] = matchPoints[ 2 ] = 0;
				break;

			case 22:
				setScreen( 0 );
				break;

			default:
				break;
		}
		if( updateItem )
		{
			clipCount = 0;
			addDrawRect( leftX, topY, menuAdvance, loopY );
			menuStart    = menuIndex;			menuEnd    = menuIndex + 1;
		}
	}

	/**
	 * Starts mode mode. From the saved-games list it loads the slot and resumes the state implied
	 * by the saved dice and turn. From the mode list it names the sides and opens the options menu
	 * first.
	 */
	public void beginMove(byte mode){
		gameMode = mode;
		if( fromMenu )
		{
			cubeWaiting = false;
			freshGame = true;
			screenTick = -1;
			loadRecord( gameMode );
			screen = 6;
			if ( isGameOver() )
			{
				screenTick = -1;
				screen = 5;
			}
			else if ( direction != 1 && gameMode != 3 )
			{
				if ( dieA == -1 && dieB == -1 )
				{
					considerDouble();
				}
				else
				{
					applyPending = true;
					deadline = System.currentTimeMillis() + 1000;
					state = 6;
					settleDice();
				}
			}
			else if ( dieA == -1 && dieB == -1 )
			{
				state = 0;
			}
			else
			{
				startPlayerMoves();
			}
			resetHighlights();
		}
		else
		{
			if ( gameMode == 3 )
			{
				labelIds[ 2 ] = 51;
				labelIds[ 0 ] = 52;
			}
			else
			{
				labelIds[ 2 ] = 50;
				labelIds[ 0 ] = 96 + (byte)GameData.nextRandom( 16 );
			}
			setScreen( 2 );
		}
	}

	/**
	 * Starts a game, in pendingMode if one was deferred for the tutorial. Modes 1 and 2 show the
	 * stake intro first (stage 5 and 0); the others go straight to the board intro.
	 */
	public void startNewGame()
	{
		pendingRedraw = false;
		if ( pendingMode != 0 )
		{
			gameMode = pendingMode;
			pendingMode = 0;
		}
		selectedOption = -1;
		resetBoardState();
		screen     = 8;
		stakeLevel = skillLevel;
		if ( gameMode == 2 )
		{
			stakeStage = 0;
		}
		else if ( gameMode == 1 )
		{
			stakeStage = 5;
		}
		else
		{
			screen = 3;
		}
		moveScore = 0;
		resetHighlights();
		freshGame = true;
		screenTick     = -1;
	}

	/**
	 * Statistics are drawn once, at frame 0. The round shown is roundCount + 1 below 10. Example:
	 * roundCount 3 shows 4 (10).
	 */
	public void drawStats()
	{
		if ( screenTick == 0 )
		{
			drawDiceCup( false, false, false );
			textSheet.drawText( getString( 84 ), 64, 6, 1 );
			cubeSheet.imageIndex = 0;
			cubeSheet.drawFrame( 0, 25, 19, 0 );
			cubeSheet.imageIndex = 1;
			cubeSheet.drawFrame( 0, 54, 19, 0 );
			cubeSheet.imageIndex = 2;
			cubeSheet.drawFrame( 0, 83, 19, 0 );
			textSheet.drawText( "" + winCounts[ 0 ], 34, 41, 1 );
			textSheet.drawText( "" + winCounts[ 1 ], 63, 41, 1 );
			textSheet.drawText( "" + winCounts[ 2 ], 92, 41, 1 );
			textSheet.drawText( getString( 85 ), 64, 58, 1 );
			textSheet.drawText( "" + bestMoveScore, 64, 68, 1 );
			textSheet.drawText( getString( 86 ), 64, 78, 1 );
			textSheet.drawText( "" + bestTotal, 64, 88, 1 );
			textSheet.drawText( getString( 87 ) + ( roundCount + ( roundCount < 10 ? 1 : 0 ) ) + " (" + 10 + ")", 64, 103, 1 );
		}
		if ( ( keyState & 0x00002060 ) != 0 )
		{
			screenKind = 6;
			selectMenuItem();
		}
	}

	/**
	 * Final stake score with its tier; a cleared stage 4 with rounds left leads to the reward
	 * screen.
	 */
	public void drawScoreScreen()
	{
		if ( screenTick == 0 )
		{
			int y = 32;
			textSheet.drawText( getString( 71 ) + ":", 64, y, 1 );
			y += 9;
			textSheet.drawText( "" + totalScore, 64, y, 1 );
			y += 9;
			y += 9;
			textSheet.drawText( getString( 79 ), 96, y, 1 );
			y += 9;
			int ry = y + 1;
			y += 20 + 2;
			if ( totalScore >= 200000 )
			{
				textSheet.drawText( getString( 82 ), 96, y, 1 );
				cubeSheet.imageIndex = 2;
			}
			else if ( totalScore >= 120000 )
			{
				textSheet.drawText( getString( 81 ), 96, y, 1 );
				cubeSheet.imageIndex = 1;
			}
			else if ( totalScore >= 0 )
			{
				textSheet.drawText( getString( 80 ), 96, y, 1 );
				cubeSheet.imageIndex = 0;
			}
			cubeSheet.drawFrame( 0, 87, ry, 0 );
			y += 9;
			textSheet.drawText( getString( 83 ), 96, y, 1 );
		}

		if ( ( keyState & 0x000020A0 ) != 0 )
		{
			if ( roundCount < 10 && stakeStage == 4 )
			{
				screen      = 13;
				screenTick = -1;
				cubeWaiting    = false;
			}
			else
			{
				setScreen( 0 );
			}
		}
	}

	public void drawMessageBox(){
		helpLines[ 0 ] = getString( 23 );
		int pos = 0;
		int k = 0;
		int l = 0;

		if( messageText.charAt( messageText.length() - 1 ) != ' ' ) messageText += " ";
		// word-wrap the message into lines narrower than 100 pixels
		while( pos < messageText.length() - 1 )
		{
			int k1 = messageText.indexOf( " ", pos + 1 );
			String s = messageText.substring( pos, k1 );

			textSheet.measure(s);
			l += SpriteSheet.textWidth;
			if( l < 100 )
			{
				helpLines[ k ] += s;
				pos     = k1;
				continue;
			}
			helpLines[ ++k ] = getString( 23 );
			pos++;
			l = 0;
		}

		int l1 = k + 2 + ( messageKind == 2 ? 1 : 2 );
		if( pendingStringId != -1 ) l1++;

		int x = 9;
		int w = 110;
		int h = l1 * 10;
		int y = ( 127 - h ) >> 1;
		graphics.setColor( 0x44005A );
		graphics.fillRect( x, y, w, h );
		graphics.setColor( 0x7A00EC );
		graphics.drawRect( x - 3, y - 3, w + 5, h + 5 );
		graphics.setColor( 0x38D2FF );
		graphics.drawRect( x - 2, y - 2, w + 3, h + 3 );
		graphics.setColor( 0x2A33FC );
		graphics.drawRect( x - 1, y - 1, w + 1, h + 1 );

		y += 5;

		if ( pendingStringId != -1 )
		{
			textSheet.drawText( getString( pendingStringId ), 64, y, 1 );
			y += 10;
		}

		for ( int i1 = 0; i1 <= k; i1++ )
		{
			textSheet.drawText( helpLines[ i1 ], 64, y, 1 );
			y     += 10;
		}
		drawTextBox( y + 5 );
	}

	public void drawHeader(){
		drawTextBox( 55 );
		moveRect[ 0 ] = 9;
		moveRect[ 1 ] = 50;
		moveRect[ 2 ] = 119;
		moveRect[ 3 ] = 80;
		drawHighlights( moveRect );
	}

	// draws the answer choices of a message and the arrows around the chosen one
	private void drawTextBox( int y )
	{
		int width = 0;
		int selectedY = 0;
		int first = 197;
		switch ( messageKind )
		{
			case 3:
				first = 201;
				break;
			case 4:
				first = 199;
				break;
			default:
				break;
		}
		if ( messageKind != 2 )
		{
			for ( int i = 0; i < 2; i++ )
			{
				textSheet.drawText( getString( first + i ), 64, y, 1 );
				if ( firstAnswerSelected == ( i == 0 ) )
				{
					width = SpriteSheet.textWidth;
					selectedY = y;
				}
				y += 10;
			}
			if ( ( keyState & 0x00010406 ) != 0 )
			{
				firstAnswerSelected = !firstAnswerSelected;
			}
		}
		else
		{
			selectedY = y;
			textSheet.drawText( getString( 203 ), 64, selectedY, 1 );
			width = SpriteSheet.textWidth;
			firstAnswerSelected = true;
		}
		menuArrows.update( true );
		menuArrows.setPosition( ( ( 128 - width ) >> 1 ) - 5 - menuArrows.getFrameWidth(), selectedY - 2 );
		menuArrows.draw( 0, 0, 0, false );
		menuArrows.setPosition( ( ( 128 + width ) >> 1 ) + 5 + 2, selectedY - 2 );
		menuArrows.draw( 0, 0, 0, false );
		// ignore keys until the message has been shown briefly
		if ( deadline > System.currentTimeMillis() )
		{
			keyState = 0;
		}
	}

	public void drawHelpScreen(){
		String s = getString(205 + helpPage );
		int k1 = -1;

		background.drawFrame( 0, 0,  0, 0 );

		int k = 0;
		while ( k1 != s.lastIndexOf( '*', s.length() ) )
		{
			k1 = s.indexOf( '*', k1 + 1 );
			k++;
		}

		k = 112 - ( k * 10 );
		if( helpPage != 0 ) scrollArrow.drawFrame( 1, 60, k - 3 - 8, 0 );
		int end;
		for( k1 = -1; k1 != s.lastIndexOf( '*', s.length() ); k1 = end )
		{
			end = s.indexOf( '*', k1 + 1 );
			if ( s.substring( k1 + 1, end ).indexOf( "x.x.x" ) > 0 )
			{
				textSheet.drawText( s.substring( k1 + 1, s.indexOf( "x.x.x" ) ) + "1.0.1", 64,
					k, 1 );
			}
			else
			{
				textSheet.drawText( s.substring( k1 + 1, end ), 64, k, 1 );
			}
			k += 10;
		}

		if ( helpPage != 6 ) scrollArrow.drawFrame( 0, 60, k + 1, 0 );

		if( ( keyState & 0x00000402 ) != 0 ) {
			helpPage--;
			if( helpPage  < 0 )
			{
				helpPage = 0;
			}
		}
		if( ( keyState & 0x00010004 ) != 0 )
		{
			helpPage++;
			if( helpPage >= 7 )
			{
				helpPage--;
			}
		}
		if ( ( keyState & 0x00000040 ) != 0 )
		{
			screenKind = 7;
			selectMenuItem();
		}
	}

	public void drawDiceCup( boolean drawDice, boolean drawTextBar, boolean drawOk ){
		if( screenTick == 0 )
		{
			diceSheets[ 0 ].drawFrame( 0, -1, diceOffsets[ 0 ][ 1 ], 0 );
			diceSheets[ 0 ].drawFrame( 0, 63, diceOffsets[ 0 ][ 1 ], 0 );

			diceCup.drawFrame( 0, 0,  0, 0 );
			diceCup.drawFrame( 0, 0,  117, 0 );

			if ( drawDice == true )
			{
				cubeSheet.imageIndex = 0;
				cubeSheet.drawFrame( 0, 35, 5, 0 );
				cubeSheet.imageIndex = 1;
				cubeSheet.drawFrame( 0, 54, 10, 0 );
				cubeSheet.imageIndex = 2;
				cubeSheet.drawFrame( 0, 71, 5, 0 );

			}
			if ( drawTextBar == true )
			{
				if ( drawOk == true )
				{
					okButton.drawFrame( 0, 7, 47, 0 );
				}
				else
				{
					cancelButton.drawFrame( 0, 7, 47, 0 );
				}
				bottomBar.drawFrame( 0, 0, 92, 0 );
			}
		}
	}

	public void handleEndOfGame()
	{
		resetBoardState();
		if ( matchPoints[ 2 ] >= 5 )
		{
			if ( gameMode == 2 )
			{
				if ( stakeStage == 4 )
				{
					screen = 7;
					screenTick = -1;
					cubeWaiting = false;
				}
				else if ( stakeStage == 1 && !cubeWaiting && roundCount < 10 && roundCount % 2 == 0 )
				{
					screen = 13;
					screenTick = -1;
					cubeWaiting = true;
				}
				else
				{
					screen = 8;
					screenTick = -1;
					selectedOption = -1;
					stakeStage++;
					if ( stakeStage < 3 )
					{
						stakeLevel = skillLevel;
					}
					if ( stakeStage >= 3 )
					{
						stakeLevel = (byte)( skillLevel - 1 );
					}
					if ( stakeLevel < 0 )
					{
						stakeLevel = 0;
					}
					labelIds[ 0 ] -= 96;
					labelIds[ 0 ]++;
					labelIds[ 0 ] %= 16;
					labelIds[ 0 ] += 96;
					savedScore = totalScore;
					if ( stakeLevel < 0 )
					{
						stakeLevel = 0;
					}
				}
			}
			else
			{
				setScreen( 0 );
			}
		}
		else if ( matchPoints[ 0 ] >= 5 )
		{
			if ( gameMode == 2 )
			{
				resetBoardState();
				totalScore = savedScore;
				matchPoints[ 0 ] = matchPoints[ 2 ] = 0;
				saveRecord( gameMode );
				setScreen( 5 );
			}
			else
			{
				setScreen( 0 );
			}
		}
		else
		{
			screen = 3;
			screenTick = -1;
		}
	}

	public void drawGameResult()
	{
		if ( screenTick == 0 )
		{
			int y = 36;
			if ( gameMode == 3 )
			{
				drawDiceCup( true, true, true );
				textSheet.drawText( getString( 77 ), 64, y - 5, 1 );
				textSheet.drawText( getString( 57 ), 64, y + 4, 1 );
				y += 22;
				textSheet.drawText( getString( 59 ), 96, y, 1 );
				y += 10;
				textSheet.drawText( getString( 51 ), 76, y, 4 );
				textSheet.drawText( "" + matchPoints[ 2 ], 121, y, 8 );
				y += 10;
				textSheet.drawText( getString( 52 ), 76, y, 4 );
				textSheet.drawText( "" + matchPoints[ 0 ], 121, y, 8 );
			}
			else
			{
				if ( matchPoints[ 2 ] >= 5 )
				{
					drawDiceCup( true, true, true );
					textSheet.drawText( getString( 77 ), 64, y - 5, 1 );
					if ( stakeStage == 4 )
					{
						textSheet.drawText( getString( 58 ), 64, y + 4, 1 );
					}
					else
					{
						textSheet.drawText( getString( 55 ), 64, y + 4, 1 );
					}
				}
				else if ( matchPoints[ 0 ] >= 5 )
				{
					drawDiceCup( true, true, false );
					textSheet.drawText( getString( 56 ), 64, y, 1 );
				}
				else if ( direction == 1 )
				{
					drawDiceCup( true, true, true );
					textSheet.drawText( getString( 53 ), 64, y, 1 );
				}
				else
				{
					drawDiceCup( true, true, false );
					textSheet.drawText( getString( 54 ), 64, y, 1 );
				}
				int ty = 56;
				textSheet.drawText( getString( 89 ), 96, ty, 1 );
				ty += 12;
				textSheet.drawText( getString( 59 ), 96, ty, 1 );
				ty += 10;
				textSheet.drawText( getString( 60 ), 76, ty, 4 );
				textSheet.drawText( "" + matchPoints[ 2 ], 121, ty, 8 );
				ty += 10;
				textSheet.drawText( getString( labelIds[ 0 ] ), 76, ty, 4 );
				textSheet.drawText( "" + matchPoints[ 0 ], 121, ty, 8 );
				if ( matchPoints[ 2 ] > 5 )
				{
					ty += 10;
					textSheet.drawText( getString( 61 ), 96, ty, 1 );
					ty += 10;
					textSheet.drawText( "" + ( matchPoints[ 2 ] - 5 ) + " x " + 1000, 96, ty, 1 );
				}
			}
		}
		if ( ( keyState & 0x000020A0 ) != 0 )
		{
			screenTick = -1;
			if ( gameMode == 3 )
			{
				setScreen( 0 );
			}
			else
			{
				screen = 9;
			}
		}
	}

	public void drawDoublingInfo()
	{
		if ( screenTick == 0 )
		{
			int y = 30;
			textSheet.drawText( getString( 62 ), 64, y, 1 );
			y += 9;
			if ( direction == 1 )
			{
				textSheet.drawText( hitTotals[ 0 ] + "", 14, y, 4 );
				textSheet.drawText( getString( 63 ), 38, y, 4 );
				textSheet.drawText( "" + ( hitTotals[ 0 ] * 100 ), 114, y, 8 );
				checkerSheet.imageIndex = checkerColor[ 0 ];
				checkerSheet.drawFrame( 0, 28, y - 1, 0 );
				y += 9;
				textSheet.drawText( hitTotals[ 2 ] + "", 14, y, 4 );
				textSheet.drawText( getString( 63 ), 38, y, 4 );
				textSheet.drawText( "" + ( hitTotals[ 2 ] * -100 ), 114, y, 8 );
				checkerSheet.imageIndex = checkerColor[ 2 ];
				checkerSheet.drawFrame( 0, 28, y - 1, 0 );
				y += 9;
				textSheet.drawText( ( 15 - Math.abs( board[ 26 - direction ] ) ) + "", 14, y, 4 );
				textSheet.drawText( getString( 64 ), 38, y, 4 );
				textSheet.drawText( "" + ( ( 15 - Math.abs( board[ 26 - direction ] ) ) * 100 ), 114, y, 8 );
				checkerSheet.imageIndex = checkerColor[ 0 ];
				checkerSheet.drawFrame( 0, 28, y - 1, 0 );
				y += 9;
				if ( board[ 26 - direction ] == 0 && !noDouble )
				{
					if ( isPointBlocked( direction ) )
					{
						textSheet.drawText( getString( 67 ), 14, y, 4 );
						textSheet.drawText( "20000", 114, y, 8 );
						y += 9;
					}
					else
					{
						textSheet.drawText( getString( 66 ), 14, y, 4 );
						textSheet.drawText( "5000", 114, y, 8 );
						y += 9;
					}
				}
				else
				{
					textSheet.drawText( getString( 65 ), 14, y, 4 );
					textSheet.drawText( "1000", 114, y, 8 );
					y += 9;
				}
				y -= 2;
				graphics.setColor( 0 );
				graphics.drawRect( 14, y, 100, 2 );
				graphics.setColor( 0xF0F030 );
				graphics.drawLine( 15, y + 1, 113, y + 1 );
				y += 4;
				textSheet.drawText( "" + ( moveScore >> doublingLevel ), 114, y, 8 );
				y += 9;
			}
			else
			{
				y += 9;
				textSheet.drawText( getString( 76 ), 14, y, 4 );
				textSheet.drawText( "-500", 114, y, 8 );
				y += 9;
			}
			textSheet.drawText( getString( 68 ), 14, y, 4 );
			textSheet.drawText( "x" + ( 1 << doublingLevel ), 114, y, 8 );
			y += 9;
			y -= 2;
			graphics.setColor( 0 );
			graphics.drawRect( 14, y, 100, 2 );
			graphics.setColor( 0xF0F030 );
			graphics.drawLine( 15, y + 1, 113, y + 1 );
			y += 4;
			textSheet.drawText( getString( 69 ), 14, y, 4 );
			textSheet.drawText( "" + moveScore, 114, y, 8 );
			y += 9;
			textSheet.drawText( getString( 70 ), 14, y, 4 );
			textSheet.drawText( "" + totalScore, 114, y, 8 );
		}
		if ( ( keyState & 0x000020A0 ) != 0 )
		{
			if ( direction == 1 && gameMode != 3 && forcedDirection == 0 && board[ 26 - direction ] == 0 )
			{
				if ( isPointBlocked( direction ) )
				{
					if ( !itemBAvailable || bonusFlagA )
					{
						screen = 12;
						screenTick = -1;
						itemBAvailable = true;
						bonusFlagA = true;
						saveRecord( 0 );
						return;
					}
				}
				else if ( !itemAAvailable || bonusFlagB )
				{
					screen = 12;
					screenTick = -1;
					itemAAvailable = true;
					bonusFlagB = true;
					saveRecord( 0 );
					return;
				}
			}
			handleEndOfGame();
		}
	}

	public void drawDoubleOffer()
	{
		if ( screenTick == 0 )
		{
			int i = 40;
			if ( isPointBlocked( direction ) == true )
			{
				textSheet.drawText( getString( 67 ), 96, i, 1 );
				i += 9;
				textSheet.drawText( getString( 73 ), 96, i, 1 );
				i += 9;
				textSheet.drawText( getString( 74 ), 96, i, 1 );
				iconSheets[ 6 ].drawFrame( 0, 91, 83, 0 );
			}
			else
			{
				textSheet.drawText( getString( 66 ), 96, i, 1 );
				i += 9;
				textSheet.drawText( getString( 72 ), 96, i, 1 );
				i += 9;
				textSheet.drawText( getString( 74 ), 96, i, 1 );
				iconSheets[ 7 ].drawFrame( 0, 91, 83, 0 );
			}
			i += 9;
			textSheet.drawText( getString( 75 ), 96, i, 1 );
		}

		if ( ( keyState & 0x000020A0 ) != 0 )
		{
			handleEndOfGame();
		}
	}

	public void keyPressed(int keyCode){
		if ( pendingKey == 0 )
		{
			pendingKey = keyToCommand(keyCode);
		}
	}

	public void keyRepeated(int keyCode)
	{
		if ( pendingKey == 0 )
		{
			pendingKey = keyToCommand(keyCode);
		}
	}

	public void keyReleased(int keyCode)
	{
	}

	public int keyToCommand(int keyCode){
		if ( keyCode <= -1 && keyCode >= -7 )
		{
			return 1 << -keyCode;
		}
		else if ( keyCode >= '0' && keyCode <= '9' )
		{
			return ( 1 << ( 8 + keyCode - '0' ) );
		}
		else if ( keyCode == '*' )
		{
			return 0x00040000;
		}
		else if ( keyCode == '#' )
		{
			return 0x00080000;
		}
		return 0;
	}

	public void commandAction( Command command, Displayable displayable )
	{
		if ( command == firstCommand )
		{
			if ( pendingKey == 0 ) pendingKey = 0x00000040;
		}
		else if ( command == secondCommand )
		{
			if ( pendingKey == 0 ) pendingKey = 0x00000080;
		}
	}

	public String getString( int index ){

		if( index < stringCount )
		{
			int i = ( index << 1 );
			int k = ( stringData[ i + 0 ] & 0xFF ) + ( ( stringData[ i + 1 ] & 0xFF ) << 8 );
			int j = ( stringData[ i + 2 ] & 0xFF ) + ( ( stringData[ i + 3 ] & 0xFF ) << 8 );
			StringBuffer	stringbuffer = new StringBuffer();
			for( int l = k; l < j; l++ ) stringbuffer.append( (char)stringData[ 434 + l ] );
			return( stringbuffer.toString() );
		}
		else
		{
			return( "DUMMY" );
		}
	}

	public void loadResource( String inputSource, int bufferSize)
	{

		resourceData	= new byte[ bufferSize ];
		Game.resourceData = resourceData;
		try
		{
			InputStream is;
			is	= (inputSource.getClass()).getResourceAsStream( inputSource );
			Game.readFully( is, resourceData );
			is.close();
			System.gc();
		}catch (Exception ignore) { }
	}

	public int readInt( int inIndex ){
		return( ( resourceData[ inIndex + 3 ] & 0xFF ) + ( ( resourceData[ inIndex + 2 ] & 0xFF ) << 8 ) + ( ( resourceData[ inIndex + 1 ] & 0xFF ) << 16 ) + ( ( resourceData[ inIndex ] & 0xFF ) << 24 ) );
	}

	public short readShort( int i ){
		return( ( short )( ( resourceData[ i + 0 ] & 0xFF ) + ( ( resourceData[ i + 1 ] & 0xFF ) << 8 ) ) );
	}

	public void hideNotify()
	{
		paused = true;
	}

	public void showNotify()
	{
		paused = false;		if ( clipRects != null ) resetHighlights();
		if (screen == 10 || screen == 4 ||screen == 14 ||screen == 5 ||screen == 9 ||screen == 7 ||screen == 12)screenTick      = -1;
		if (screen == 6      )setScreen( 3 );	}

	public void drawIntro()
	{
		if ( screenTick == 1 )
		{
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, 128, 127 );
			initBackgroundLines();
		}
		if ( screenTick >= 2 && screenTick <= 10 )
		{
			graphics.setColor( 0 );
			graphics.fillRect( 0, 43, 128, 40 );
		}
		if ( screenTick >= 2 && screenTick <= 5 )
		{
			int h = ( screenTick - 1 ) << 1;
			drawBackgroundLines( h, ( 9 - h ) << 1 );
		}
		if ( screenTick >= 6 && screenTick <= 9 )
		{
			int h = ( screenTick - 5 ) << 1;
			drawBackgroundLines( h, h );
		}
		if ( screenTick == 10 )
		{
			graphics.drawImage( introImage, 10, 43, 0 );
		}
	}

	public static int[] bgColors = { 0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
	public static int[] bgPoints = new int[320];
	public static int reserved = 0;
}
