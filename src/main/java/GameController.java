import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and game-loop thread in one; nearly all state is static and shared between the loop,
 * paint and the static helpers.
 */
public class GameController extends FullCanvas implements Runnable {
   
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
  
  public static boolean exitRequested;
  public static boolean gameOver;
  public static int bestIndex;
  public static Graphics graphics;
  public static byte screenState = -1;
  public static byte moveType = -1;
  public static byte hoverPoint = -1;
  public static int animFrame;
  public static long deadlineMillis;
  public static int lastKeys2 = 0;
  public static int keyFlags = 0;
  public static int lastKeys = 0;
  public static int keyState = 0;
  public static int keysToClear = 0;
  public static byte boardBuffer[];
  public static int dataVersion;
  public static TileMap boardView;
  public static TileMap bgSprite;
  public static TileMap boardSprite;
  public static TileMap cardSprite;
  public static TileMap barSprite;
  public static TileMap buttonSprite;
  public static TileMap chipSprite;
  public static TileMap dealerSprite;
  public static TileMap iconSprites[];
  public static TileMap tableSprite;
  public static TileMap loadingSprite;
  public static TileMap backgroundSprite;
  public static TileMap dieOneSprite;
  public static TileMap blackPiece;
  public static TileMap ghostSprites[];
  public static int clipRegions[];
  public static int clipCount;
  public static int redrawFlags;
  public static int drawPhase;
  public static int handValues[];
  public static int menuCount;
  /**
   * Current menu state, -1 when no menu is set.
   */
  public static int currentMenu = -1;
  public static int scoreTotal;
  public static int bestHands[];
  public static int labelCount;
  public static boolean inSubMenu;
  public static boolean newGame;
  public static boolean musicOn;
  public static String message2;
  public static boolean forcedMove;
  public static int bonusPoints;
  /**
   * Selected menu item
   */
  public static int menuSelection;
  public static boolean lastRollOk;
  public static int lastMoveIndex = -1;
  public static String message;
  public static int gameTimer;
  public static int dealerSeat = -1;
  public static int lastSlot = -1;
  public static byte resourceBytes[];
  public static RecordStore recordStore;
  public static int saveSlots;
  public static byte pointFlags[];
  public static byte boardPoints[];
  public static byte cardFlags[];
  private static byte layoutBytes[] = {
    4, 1, 0, 1, 0, 1, 0, 0, 25
  };
  public static int bobY;
  public static int betAmount;
  public static int diceX[] = {
    9, 25
  };
  public static int diceY = 27;
  public static int dieOne;
  public static int dieTwo;
  public static int cardIndex;
  public static boolean canMoveDieOne;
  public static boolean canMoveDieTwo;
  public static boolean flyingEnabled;
  public static boolean needsRedraw;
  public static boolean canDouble;
  public static boolean cubeTurned;
  public static boolean hintShown;
  public static boolean doubleOffered;
  public static int cursor;
  public static int pendingWin;
  public static int lastCursor;
  public static int lastResult;
  public static int cardCount;
  public static int dealSeq;
  public static int hitPoints[];
  public static int currentPlayer;
  public static int barCount;
  public static boolean autoMove;
  public static int cubeValue;
  public static boolean allowEscape;
  public static boolean hitOpponent;
  public static int checkersOnBar;
  public static int cardValues[];
  public static int borneOff[];
  public static byte labelSlots[];
  public static int chipPlaces[];
  public static byte currentMode;
  public static byte modeRound;
  public static byte colorMode;
  public static byte speedLevel;
  public static int bestScore;
  public static int sessionScore;
  public static int lastSessionScore;
  public static byte aiLevel;
  public static byte handIndex;
  public static byte playerSettings[];
  public static int bestScore2;
  public static int highScore;
  public static byte difficulty;
  public static byte aiChoice;
  public static boolean dialogOpen;
  public static int messageId;
  public static Random random = new Random(System.currentTimeMillis());
  public static byte topLabel;
  public static byte bottomLabel;
  public static byte cursorDirection;
  public static byte hintRight;
  public static boolean awaitingRoll = false;
  public static byte extraBytes[];
  public static int deltaValues[];
  public static int cardDeltas[];
  public static int extraCount;
  public static int extraIndex;
  public static int extraValue;
  public static boolean animating;
 
  private static byte handBuffer[] = new byte[2];
  private static long nextRepaintTime = System.currentTimeMillis();
  private static boolean forceRepaint = false;
  static int lastCardId = -1;
  static int menuScroll;
  static long roundStartMs;
  static long keyMillis;
 
  static byte cardBytes[];
  static int menuIndex = 0;
  static Sound sound;
  private static int handTable[][];
   
  private static byte pointBuf[] = new byte[27];
  private static byte deckTable[] = new byte[27];
  private static byte moveBuffer[] = new byte[9];
  private static int lastSweep = 0;
  private static byte frameBuffer[] = new byte[4610];
  private static short rowCount;
  private static short checkpoint;
  private static short outputCount;
  private static short shortArrayD[];
  private static short biases[];
  private static int lastCount = 0;
  private static short shortCache[] = null;
  private static short shortArrayA[];
  private static int countN;
  private static int roundCount;
  private static int countE;
  private static byte byteBuf[];
  private static int countM;
  private static int bitCount;
  private static long bitBuffer;
  private static int aHolder;
  private static int countD;
  private static int countR3;
 
  private static long longArray[] = new long[100];
  private static long tickBase = 0L;
  private static long defaultProb = 0L;

  private static byte byteTable9[][] = new byte[24][5];
  private static byte byteTable8[][] = new byte[21][4];
  private static byte byteTable13[][] = new byte[39][3];
 
  private static byte byteD[] = new byte[39];
  private static byte byteG[] = new byte[39];
  private static byte byteA[] = new byte[39];
  private static long longC[];
  private static long longB[];
  private static byte byteV[] = new byte[25];
  private static byte byteN[] = new byte[25];
  private static long featureValues[] = new long[250];
  private static byte byteL = 9;
  private static byte byteP = 9;
  private static byte byteK = 1;
  private static boolean flagR = false;
 
  public static byte tableRows[][] = new byte[5][9];
  private static long fpsStamps[] = new long[5];
  private static int bestSlots[] = new int[5];
  private static byte byteO[] = new byte[27];
  private static byte byteJ[] = new byte[27];
  private static byte bitCounts[] = new byte[0x2000];
 
  private static int intArrayA[] = new int[39];
  private static int groupSpan[] = new int[21];
  private static int groupHits[] = new int[21];
 
  GameController() {
    // Set before the thread starts, since refreshScreen repaints through this static instance.
    gameInstance = this;
    Display.getDisplay(cMIDlet.midlet).setCurrent(this);
    (new Thread(this)).start();
  }
  
  /**
   * Clears the pause set by pauseGame and puts this canvas back on the display before repainting.
   */
  public void resumeRepaint()
  {
    if(gameOver){
      gameOver = false;
      Display.getDisplay( cMIDlet.midlet ).setCurrent( this );
    }
    
    repaint();
  }
   
  public void releaseResources()
  {
    stopAll();
    boardView = null;
    bgSprite = null;
    boardSprite = null;
    cardSprite = null;
    barSprite = null;
    dealerSprite = null;
    iconSprites = null;
    backgroundSprite = null;
    dieOneSprite = null;
    blackPiece = null;
    ghostSprites = null;
    handValues = null;
    bestHands = null;
    boardBuffer = null;
  }

  public void pauseGame()
  {
    // gameOver only pauses: run keeps looping but skips updating and painting until resumeRepaint
    // clears it.
    gameOver = true;
  }

  /**
   * Each row of tableRows holds a pair count in byte 0, then that many (from, to) pairs. The scan
   * starts at row index*2 (handIndex in mode 2, modeRound otherwise) and goes down to the first
   * non-empty row; if none is non-empty, row 0 is returned anyway. With 5 rows the index must stay
   * within 0..2.
   */
  static byte[] findActiveHand() {
    int slot = ((currentMode != 2) ? modeRound : handIndex) * 2;
    byte[] hand = null;
    for (; slot >= 0; --slot) {
      hand = tableRows[slot];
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
  private static void arrangeCards() {
    // The row is rewritten in place, so this must run once per roll; clearing awaitingRoll at the
    // end keeps the pairs from being mirrored twice.
    if (!awaitingRoll) {
      return;
    }
    int i = 0;
    handBuffer[i++] = (byte) dieOne;
    handBuffer[i++] = (byte) dieTwo;
    buildHandSlots((byte) barCount, (barCount & 1) != cubeValue, boardPoints);
    search(handBuffer);
    byte[] numbers = findActiveHand();
    int idx = 0;
    // Mirrors each pair: from 25 becomes 26, from 0 becomes 24, any other n becomes 24 - n (5
    // becomes 19); a destination of 0 becomes 25, any other becomes 24 - n.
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
    // Moves pairs starting at 24 or 26 to the front by swapping each with the next front slot i;
    // those keep their relative order, the others may not.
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

    awaitingRoll = false;
  }

  public void run()
  {
    exitRequested = false;
    startGame();
    // Busy loop that yields on each pass; pacing comes from the 50 ms throttle in refreshScreen.
    while (!exitRequested) {
      Thread.yield();
      if (!gameOver) {
        arrangeCards();
        refreshScreen();
      }
    }
    // Reached only once exitRequested is set, which happens in screen 15.
    cMIDlet.midlet.destroyApp(true);
  }

  public static void refreshScreen() {
    // At most one repaint per 50 ms unless forceRepaint is set; serviceRepaints blocks, so
    // drawState has run before this returns.
    if (nextRepaintTime > System.currentTimeMillis() && !forceRepaint) {
      return;
    }
    gameInstance.repaint();
    gameInstance.serviceRepaints();
    nextRepaintTime = System.currentTimeMillis() + 50L;
  }
  
   public void paint(Graphics g)
   {
      graphics = g;
      TileMap.graphics = g;
      // keys newly pressed and newly released since the last frame
      keyFlags = ~lastKeys2 & keyState;
      lastKeys = lastKeys2 & ~keyState;
      lastKeys2 = keyState;
      drawState();
      // Bits queued in keysToClear are removed only after the frame that saw them.
      keyState &= ~keysToClear;
      keysToClear = 0; 
   }
   
  public static void startGame()
  {
      // drawState advances animFrame once per painted frame from -1, so this loop needs 41 frames,
      // at least about two seconds at the 50 ms throttle.
      loadResource("/l1", 8668);
      loadingSprite = new TileMap(0);
      screenState = 0;
      animFrame = -1;
      nextRepaintTime = System.currentTimeMillis() + 50L;
      while(animFrame < 40)
      {
        refreshScreen();
      } 
      loadingSprite = null;
      animFrame = -1;
      bestIndex = 10;
      // While loading, every step repaints at once so the bar advances; bestIndex is the
      // percentage drawn by screen 1.
      forceRepaint = true;
      screenState = 1;
      refreshScreen();
     
      loadTables();
      bestIndex = 48;
      refreshScreen();
      
      boardView = new TileMap(969);
      bgSprite = new TileMap(2212);
      bestIndex = 55;
      refreshScreen();
      boardSprite = new TileMap(3450);
      cardSprite = new TileMap(8257);
      buttonSprite = new TileMap(7019);
      barSprite = new TileMap(7075);
      bestIndex = 65;
      refreshScreen();
      chipSprite = new TileMap(5773);
      dealerSprite = new TileMap(5898);
      backgroundSprite = new TileMap(6020);
      dieOneSprite = new TileMap(6515);
      blackPiece = new TileMap(6515);
      
      System.gc();
      
      bestIndex = 75;
      refreshScreen();
      ghostSprites = new TileMap[3];
      ghostSprites[0] = new TileMap(7131);
      ghostSprites[1] = new TileMap(7297);
      ghostSprites[2] = new TileMap(7493);
      iconSprites = new TileMap[5];
      iconSprites[0] = new TileMap(7711);
      iconSprites[3] = new TileMap(7738);
      iconSprites[4] = new TileMap(7798);
      bestIndex = 85;
      refreshScreen();
      tableSprite = new TileMap(7889);
      
      // The loaded bytes are dropped and collected before the next resource is read, so only one
      // block is held at a time.
      resourceBytes = null;
      System.gc();
        
      loadResource("/l3", 2266);
      
      // /l3 is a 2-byte short followed by the 2264 bytes copied into boardBuffer, 2266 in total.
      dataVersion = readShort(0);
      
      boardBuffer = new byte[2264];
      System.arraycopy(resourceBytes,2,boardBuffer,0,2264);
      bestIndex = 95;
      refreshScreen();
      resourceBytes = null;
      System.gc();
      deltaValues = new int[20];
      cardDeltas = new int[20];
      bestHands = new int[10];
      handValues = new int[10];
      clipRegions = new int[40];
      pointFlags = new byte[28];
      boardPoints = new byte[28];
      cardFlags = new byte[28];
      playerSettings = new byte[3];
      cardValues = new int[3];
      borneOff = new int[3];
      labelSlots = new byte[3];
      chipPlaces = new int[3];
      
      for(int temp = 0; temp < playerSettings.length; temp++){
          playerSettings[temp] = 0;
      }
      modeRound = 1;
      labelSlots[2] = 0;
      labelSlots[0] = 1;

      colorMode = 0;
      // Both die sprites use the same tile block and are given the same palette.
      dieOneSprite.paletteIndex = colorMode;
      blackPiece.paletteIndex = colorMode;

      speedLevel = 0;
      barCount = 0;
      checkersOnBar = 0;
      hitPoints = new int[4];
      difficulty = -1;
      canDouble = false;
      bestScore2 = 0;
      highScore = 0;
      cardBytes = new byte[250];
      // The defaults above are all set before loadGame(0) runs.
      loadGame(0);

      bestIndex = 100;
      refreshScreen();
      // Back to throttled painting once loading is done.
      forceRepaint = false;
      animFrame = -1;
      keyFlags = 0;
      setHandType(0);
      setMenuState(0);
  }
  
  /**
   * Draws one frame of the current screen state and handles its keys.
   */
   static void drawState()
   {
      // paint may not have supplied a Graphics yet.
      if(graphics == null) return;
      topLabel = -1;
      bottomLabel = -1;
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
	  // Bar width scales 72 px by the percentage; at 48 it is 34 px.
	  graphics.fillRect(12, 58, (72 * bestIndex) / 100, 2);
	  break;
      case 2:
         drawMenu();
	     topLabel = cursorDirection;
	     bottomLabel = hintRight;
	     break;

      case 3:
         // One-frame transition: saves, advances the turn, then continues in screen 6.
         animFrame = -1;
	     screenState = 6;
	     saveGame(currentMode);
	     advanceTurn();
	     moveType = 0;
	     break;

      case 4:
         screenState = 5;
	     menuScroll = 10;
	     lastCardId = -1;
	     roundStartMs = System.currentTimeMillis();
	     animFrame = -1;
	     playTurn();
	     saveGame(currentMode);        
             
	     // Save clearing: mode 3 always; mode 2 only at aiLevel 4 once borneOff[2] reaches 5;
	     // other modes once either side reaches 5.
	     if(currentMode != 3)
	     {
	       if(currentMode == 2){
		  if(aiLevel == 4 || aiLevel == 1){
		    if(borneOff[2] >= 5){    	
                      if(aiLevel == 4){
		    	    clearSave(currentMode);
		      }
		    }
                  }
	       } else
	       {
		  if(borneOff[2] >= 5 || borneOff[0] >= 5){                      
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
         dialogOpen = false;    	 
	     drawTitle();
	     bottomLabel = 2;
	     break;
         
      case 6:
        updateGame();
      break;
      case 7:
        drawBackdrop(true, true);
        drawOptions();
        bottomLabel = 2;
        break;
      case 8:
      // The opponent choice is drawn on the first frame only, and only while aiChoice is -1; both
      // sides' points are reset with it.
      if(animFrame == 0 && aiChoice == -1)
      {
	borneOff[2] = borneOff[0] = 0;
	aiChoice = (byte) (Math.abs(random.nextInt()) % 3);
      }
      slidePanel(-50, 10);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 96, 65);
      boardView.drawTile(0, 0, 0, 0);
      graphics.setClip(0, 27, 96, 31);
      bgSprite.drawText(label(88 + aiLevel), 48, 30 + menuScroll, 1);
      bgSprite.drawText(label(86), 48, 40 + menuScroll, 1);
      bgSprite.drawText(label(chipPlaces[0]), 48, 48 + menuScroll, 1);
      bgSprite.drawText((new StringBuffer()).append(label(111)).append(label(112 + aiChoice * 3)).toString(), 48, 60 + menuScroll, 1);
      bgSprite.drawText(label(112 + aiChoice * 3 + 1), 48, 68 + menuScroll, 1);
      bgSprite.drawText(label(112 + aiChoice * 3 + 2), 48, 76 + menuScroll, 1);
      if(aiChoice == 0){
        iconSprites[4].drawTile(0, 42, 87 + menuScroll, 0);
      } else
        if(aiChoice == 1)
        {
          iconSprites[3].drawTile(0, 42, 87 + menuScroll, 0);
          bgSprite.drawText("64", 47, 88 + menuScroll, 1);
        } else
          if(aiChoice == 2){
            bgSprite.drawText(label(112 + aiChoice * 3 + 3), 48, 84 + menuScroll, 1);
          }
  
      graphics.setClip(0, 27, 96, 38);
      // Any key in mask 0x20a0 confirms and moves on to screen 3.
      if((keyFlags & 0x20a0) != 0)
      {
	screenState = 3;
	animFrame = -1;
      }
      bottomLabel = 2;
      break;

      case 10:
         setAnimating(false);
	     topLabel = 1;
	     break;

      case 12:
          drawBackdrop(true, true);
    	  drawResult();
    	  bottomLabel = 2;
    	  break;

      case 13: 
        drawBackdrop(true, true);
        int rowY = 28;
        int labelId, labelCode;
        // Even difficulty shows a chip, odd a die; labels are 36 + d/2 and 42 + d/2, so difficulty
        // 3 shows label 43 and a die in palette 2.
        if(difficulty % 2 == 0){
          labelId = 36 + difficulty / 2;
          labelCode = 109;
        } else
        {
          labelId = 42 + difficulty / 2;
          labelCode = 110;
        }
        bgSprite.drawText(label(labelId), 48, rowY, 1);
        rowY += 9;
        bgSprite.drawText(label(labelCode), 48, rowY, 1);
        rowY += 9;
        bgSprite.drawText(label(122), 48, rowY, 1);
        rowY += 9;
        if(difficulty % 2 == 0)
        {
          chipSprite.paletteIndex = 2 + difficulty / 2;
          chipSprite.drawTile(0, 46, rowY, 0);
        } else
        {
          dieOneSprite.paletteIndex = 1 + difficulty / 2;
          dieOneSprite.setGroup(1);
          dieOneSprite.setPosition(43, rowY);
          dieOneSprite.redraw();
          drawCountDots(43, rowY, 6, dieOneSprite.paletteIndex >= 3 ? 0xffffff : 0);
          // Restores the palette so the board dice keep drawing in colorMode.
          dieOneSprite.paletteIndex = colorMode;
        }
        if((keyFlags & 0x20a0) != 0)
          if(!dialogOpen)
            setMenuState(0);
          else
          {
            dialogOpen = true;
            openDialog();
          }
        bottomLabel = 2;
        break;

      case 14:
          drawHelp();
          topLabel = 1;
          break;
        
      case 15:
        handleMenuKeys();
        if((keyFlags & 0x20a0) != 0)
          if(forcedMove){
            if(menuSelection == 6){
              exitRequested = true;
            } else
            if(menuSelection == 7){
              screenState = 4;
              animFrame = -1;
              checkersOnBar = 1;
              hitOpponent = false;
            }
          } else
          {
            screenState = 2;
            advanceTurn();
          }
        break;
      case 16:
          setAnimating(true);
          topLabel = 1;
          if(menuIndex == 0)
          {
              bottomLabel = 2;
          } else
          {
              bottomLabel = 3;
          }
          break;
      }
      // Labels 47 + topLabel and 47 + bottomLabel are drawn in the bottom-left and bottom-right
      // corners; -1 hides them.
      if(topLabel != -1)
    	bgSprite.drawText(label(47 + topLabel), 1, 65, 36);
      if(bottomLabel != -1)
    	bgSprite.drawText(label(47 + bottomLabel), 95, 65, 40);
    }

  /**
   * True if slot 25 - side is non-empty, or if any of the five points starting at 0 (side -1) or
   * 18 (side 1) holds a checker of the opposite sign. side must be 1 or -1.
   */
  static boolean isScoring(int side) 
  {
    if(boardPoints[25 - side] != 0) return true;
    for(int i = 0; i < 5; i++)
      if(boardPoints[i + (side == -1 ? 0 : 18)] != 0 && boardPoints[i + (side == -1 ? 0 : 18)] * side < 0) 
        return true;
    return false;
  }

  static void playTurn()
  {
     bestScore = 0;
     // A nonzero checkersOnBar makes -checkersOnBar the side that scores.
     if(checkersOnBar != 0){
       currentPlayer = -checkersOnBar;
     }
     // borneOff[0] and borneOff[2] hold the points of sides -1 and 1; the award of 1, 2 or 3 is
     // shifted by barCount, so 3 at barCount 2 gives 12.
     if(boardPoints[26 - currentPlayer] != 0 || hitOpponent) {
        borneOff[1 + currentPlayer] += 1 << barCount;
     } else {
        if(isScoring(currentPlayer)){
            borneOff[1 + currentPlayer] += 3 << barCount;
        } else{
            borneOff[1 + currentPlayer] += 2 << barCount;
        }
     }
     
   if(currentMode != 3){
     if(currentPlayer == 1) {
       setHandType(3);
       
       bestScore += 100 * cardValues[0];
       bestScore += -100 * cardValues[2];
       
       bestScore += 100 * (15 - Math.abs(boardPoints[26 - currentPlayer]));
       
       if(boardPoints[26 - currentPlayer] == 0 && !hitOpponent){
         if(isScoring(currentPlayer)){
            bestScore += 20000;
          } else {
            bestScore += 5000;
          }
          cubeTurned = true;
        } else {
          bestScore += 1000;
        }
     } else {
       setHandType(4);
       bestScore -= 500;
     }
     // bestScore is doubled barCount times as well.
     bestScore <<= barCount;
     // Each point past 5 adds 1000 to sessionScore.
     if(currentPlayer == 1 && borneOff[2] >= 5){
        sessionScore += (borneOff[2] - 5) * 1000;
     }
     sessionScore += bestScore;
     saveGame(currentMode);
     if(currentMode == 2) {
       if(aiLevel == 4 || aiLevel == 1) {
         if(borneOff[2] >= 5) {
           if(aiLevel != 4 && (aiLevel != 1 || difficulty % 2 == 0)){
             dialogOpen = true;
           } else {
             difficulty++;
             // difficulty is capped at 10.
             if(difficulty > 10) difficulty = 10;
             dialogOpen = false;
           }
           // Thresholds are checked highest first; a negative sessionScore counts in none of them.
           if(aiLevel == 4){
             if(sessionScore >= 200000){
               playerSettings[1]++;
             } else {
               if(sessionScore >= 120000){
                 playerSettings[0]++;
               } else {
                 if(sessionScore >= 0){
                    playerSettings[2]++;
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
       if(borneOff[2] >= 5 || borneOff[0] >= 5) {
         clearSave(currentMode);
       }
     }
     if(bestScore > bestScore2){
       bestScore2 = bestScore;
     }
     saveGame(0);
   } else
   {
      setHandType(3);
      clearSave(currentMode);
   }
   
  }
  
  static void resetGame()
  {
    // Clears all 28 slots, including those past the 24 points.
    for(int i = 0; i < 28; i++)
    {
      pointFlags[i] = 0;
      cardFlags[i] = 0;
      boardPoints[i] = 0;
    }

    // Opening position: 15 positive checkers (2+5+3+5) and 15 negative (5+3+5+2).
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
    pendingWin = findFirstPieceOf(-currentPlayer);
    lastCursor = findFirstPieceOf(currentPlayer);
    lastResult = -1;
    cardCount = 1;
    dealSeq = 0;
    autoMove = false;
    barCount = 0;
    cubeValue = 0;
    checkersOnBar = 0;
    hitOpponent = false;
    cardValues[2] = cardValues[0] = 0;
    messageId = 23;
    animating = false;
    // -1 marks dice not yet rolled; drawSelection draws nothing until both are set.
    dieOne = -1;
    dieTwo = -1;
    needsRedraw = false;
    cardIndex = 0;
    canMoveDieOne = false;
    canMoveDieTwo = false;
    flyingEnabled = true;
    cubeTurned = false;
    hintShown = false;
  }
   
  
  static void drawSelection()
  {
    // One sprite is moved and redrawn for each die; the dots turn white from colorMode 3.
    // needsRedraw is cleared either way.
    if(needsRedraw && dieOne != -1 && dieTwo != -1) {
      dieOneSprite.setPosition(diceX[0], diceY);
      dieOneSprite.redraw();
      drawCountDots(diceX[0], diceY, dieOne, colorMode < 3 ? 0 : 0xffffff);
      playRoll(dieOneSprite.getBounds());
      dieOneSprite.setPosition(diceX[1], diceY);
      dieOneSprite.redraw();
      drawCountDots(diceX[1], diceY, dieTwo, colorMode < 3 ? 0 : 0xffffff);
      playRoll(dieOneSprite.getBounds());
      needsRedraw = false;
    } else {
      needsRedraw = false;
    }
  }

  static void showPanel(int panelIndex, boolean show)
  {
    // The panel is hidden at y 56 and shown at y 0; redrawFlags gets bit 4 on show and 0x10 on
    // hide.
    int panelY = 56;
    if(show){
      panelY = 0;
    }
    ghostSprites[panelIndex].setPosition(0, panelY);
    ghostSprites[panelIndex].updateAnimation(true);
    ghostSprites[panelIndex].redraw();
    redrawFlags |= show ? 4 : 0x10;
  }
  
}
