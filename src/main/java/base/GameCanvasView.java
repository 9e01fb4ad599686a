/*
 * Runs a J2ME card game on one canvas: startup reads key codes, layout stage, screen height and
 * touch options from /cfg.d, loads fonts, the menu scene, the saved record and the strings, then
 * starts a frame thread. That thread calls render() about every 50 ms under the instance lock.
 * paintScene is the per-frame step: it first acts on the action the game returned last frame, then
 * either drives the menu screens through handleKey or passes input to the running CardGame through
 * beginTurn. Key and pointer callbacks only record state (currentKey, heldKey, touchIdx,
 * touchDown), which the next frame reads. Any load, stop or resume that swaps images is wrapped in
 * stopThread()/startThread(), and almost all shared state is static.
 */
package base;

import base.ui.BitmapFont;
import base.ui.GameScreen;
import base.ui.SoundPlayer;
import base.ui.SpriteMenu;
import base.ui.StringTable;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvasView extends GameScreen implements Runnable {

   private gameMIDlet midlet;
   /**
    * The run loop keeps going only while this field still refers to the thread running it. Setting
    * it to null or to a new thread ends the old loop after its current frame.
    */
   private volatile Thread thread = null;
   /**
    * Seeded from the clock, so randomInt gives a different sequence on each launch.
    */
   private static Random random = new Random(System.currentTimeMillis());
   private SoundPlayer soundPlayer;

   public static final boolean DEBUG = true;
   
   /**
    * Filled by loadSprites with four bitmap fonts read from /f0/ to /f3/.
    */
   public static BitmapFont[] fonts = new BitmapFont[4];
   
   public SpriteMenu scene;
   public CardGame game;
   
   public static final int FRAME_DELAY = 50;

   /**
    * Raw key codes read from /cfg.d, with defaults -6, -7, -7 and -5. With those defaults, code -7
    * matches both leftSoftKeyAlt and rightSoftKey. keyPressed and mapKey test the left keys first,
    * so -7 acts as the left soft key (virtual key 0x04).
    */
   public static int leftSoftKey;
   public static int leftSoftKeyAlt;  
   public static int rightSoftKey;
   public static int rightSoftKeyAlt;
  
   /**
    * Menu screen ids stored in screenState. The ids 1 to SCREEN_EXIT also mark the range in which
    * handleKey starts a transition count.
    */
   public static final byte SCREEN_MORE_GAMES = 0;
   public static final byte SCREEN_NEW_GAME = 1;
   public static final byte SCREEN_OPTIONS = 2;
   public static final byte SCREEN_HELP = 3;
   public static final byte SCREEN_STATISTICS = 4;
   public static final byte SCREEN_EXIT = 6;

   
   public static boolean leftSoftPressed = false;
   public static boolean rightSoftPressed = false;   
   
   public static boolean isPaused = false;

   /**
    * paintScene draws nothing while gameMode is MODE_NONE. MODE_MENU runs the menu screens and
    * MODE_LEVEL runs the card game.
    */
   public static final byte MODE_NONE = 2;
   public static final byte MODE_MENU = 0;
   public static final byte MODE_LEVEL = 1;
   
   public static int gameMode = MODE_NONE;
   /**
    * Set by startThread and cleared by stopThread; paintScene draws nothing while it is false.
    */
   public static boolean isRunning;
   /** Mapped action of the held key or touch button; -1 when none. */
   private int heldKey = -1; 

  
   public static final int MIN_INDEX = 0; 

   /**
    * paintScene fills the game area with BG_MID on screen 18 and with BG_LIGHT on every other
    * screen.
    */
   public static final int BG_LIGHT = 0xffce94;
   public static final int BG_DARK = 0x000000;
   public static final int BG_WHITE = 0xffffff;
   public static final int BG_MID = 0xfa812d; // orange


   // Sound, vibration and language settings
   public static int[] settings = {1, 0, 0};
   /**
    * Eight bytes kept in the saved record between the settings and playerWins. resetData sets them
    * back to zero.
    */
   public static byte[] reservedBytes = {0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Serialized state of an unfinished game, stored at the end of the record; null means there is
    * no game to resume. With a save present, setScreenState sends New Game from screen 18 to
    * screen 23, and loadLevel(false) rebuilds a CardGame from it.
    */
   private static byte[] saveBytes;

   /**
    * Strings for the current language, filled by loadText; it stays null if the text resource
    * fails to load.
    */
   public static String[] textArray;
   
   // RMS
   public static final String RECORD_STORE_NAME = "zoo1_19"; 
   
   /**
    * Current menu screen id. initialize sets it to 19, and loadGame switches it to 14 when there
    * is no usable record.
    */
   public static int screenState = 2;
   /**
    * Raw code of the last key press, with 0 meaning none. Frames clear it after use so that one
    * press acts once.
    */
   private int currentKey = 0;
   
   /**
    * handleKey sets this to 5 when it moves between two screens that both lie in 1..6, and to -1
    * on other menu selections.
    */
   public static int transitionCounter = -1;
   public static int selectedMenuItem = -1;
   /**
    * Set by Fire on the New Game screen and cleared by Fire on screen 23. When screen 17 is
    * entered, it decides between resuming the saved game and starting over.
    */
   private boolean helpShown;
   /**
    * PEDIA value from /cfg.d, default 1. When it is 0, handleKey sends selections of screen 20
    * elsewhere.
    */
   private int pediaEnabled;
   
   /**
    * True only after loadGame found no usable record, so the language screen then leads to the
    * sound prompt (19) instead of screen 1.
    */
   private boolean firstRun;
   /**
    * Set by pending action 4. stopGame then returns to screen 8 without playing the exit sound,
    * and right soft on screen 8 resumes the level.
    */
   private boolean inGameMenu; 

  // Touch keyboard
   public static boolean hasTouch = false;
   /**
    * Button sheet /img/k.png. If it fails to load, only the black strip is drawn.
    */
   private Image touchImage;
   /**
    * Six on-screen button rectangles {x, y, width, height} in the strip between screenHeight and
    * designHeight, built by initLayout.
    */
   private int[][] touchAreas;
   /**
    * Source cells in touchImage: cell 0 is the raised button face, cell 1 the pressed face, and
    * cell i+2 the label of button i.
    */
   private short[][] touchRegions;
   /**
    * Index of the touched button, or -1. mapKey turns it into a virtual key while touchDown is
    * true.
    */
   private int touchIdx;
   private int lastTouch;
   private boolean touchDown = false;
   private int touchX;
   private int touchY; 
  
   /**
    * Player chosen on screen 11 with up and down, kept in the range 0..2.
    */
   public static int playerIndex = 0;
   
   /**
    * Type of each of the three players, switched between 0 and 1 on screen 11. Each switch also
    * sets the matching playerTypeTargets entry to 0 or 2.
    */
   public static int[] playerTypes = {0, 1, 1};
   public static int[] playerTypeSteps = {0, 2, 2};
   public static int[] playerTypeTargets = {0, 2, 2};
   
   /**
    * Marks the last game as over. loadLevel is then asked to create a new game when none is in
    * memory, and stopGame returns to screen 22 instead of 23.
    */
   public boolean finished;
   /**
    * Default values for hintCards, the ten values 0 to 9 in a fixed order. resetData copies them.
    */
   private static byte[] HINT_CARDS =
              {9,0,1,2,3,4,6,7,8,5};
   /**
    * Persisted as a byte block after the statistics and restored by loadGame.
    */
   public byte[] hintCards;

   /**
    * Points of the two players ranked behind the human player. finishLevel raises them by 2 and 1,
    * capped at 20, and each is saved as one byte.
    */
   public static int[] playerWins = new int[2];
   /**
    * Saved in whole seconds, so the part below one second is lost: 61500 ms is stored as 61 and
    * reloaded as 61000.
    */
   public static long playTimeMs;
   public long sessionTime;
   /**
    * Saved as 16-bit shorts. streak stays between 0 and 10.
    */
   public static int winCount, lossCount, scoreTotal, streak;
   public static int introStep = 0;
   
   
   /**
    * Selects the buy URL property, as screenKey+1 in its name. It also decides, by comparison with
    * lastScreenKey, whether screen 7 must load its overlay again.
    */
   private int screenKey = 0;    
   private int lastScreenKey = -1; 

   /**
    * Lane counts taken from the finished game, two entries per player: [i*2] is the low part and
    * [i*2+1] the high part of player i's score.
    */
   public static int[] lastScores;
   /**
    * Player indices ordered by SpriteMenu.sortIndices from the combined scores. finishLevel treats
    * rankArray[0] == 0 as a round won by player 0.
    */
   public static int[] rankArray;

   /**
    * Passed to CardGame when a new game is created.
    */
   private String[] nameArray = { 
	   "PLAYER 1", "PLAYER 2", "PLAYER 3"
   };
   
   
   /**
    * State of the result animation on screen 16. Phase 1 waits animDelay ms from animStartTime and
    * then moves to nextPhase.
    */
   private int animPhase; 
   private int nextPhase;
   private long animStartTime;
   private int animDelay;

   /**
    * Counters that updateAnimation moves by one per frame toward the current player's two score
    * parts.
    */
   public static int[] animOffsetArray = { 0, 0 };
   public static boolean animActive;
   public static boolean animSwitch; 
   public static int animIdx;

   public static boolean roundWon;
   /**
    * Set for each player whose score has finished counting; case 100 sets all three.
    */
   public static boolean[] animFlagArray = new boolean[3];
   /**
    * pediaIndex is the chosen encyclopedia page, 0..7, wrapping at both ends. pediaPage is the
    * page the current layout was built for, and any difference makes paintScene rebuild the layout
    * with drawMenuLarge(77 + pediaPage).
    */
   public static int pediaPage = 0; 
   public static int pediaIndex = 0; 

   /**
    * Row number for each of the 26 board cells. loadLevel copies it into the third column of
    * BattleView.cellPositions.
    */
   private int[] cellRows =  {
		   0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6
   };
   
   // Layout values, one column per STAGE setting
   public static int[][] layoutTable =  { 
      {  0,  12,  20,  20,  27,  27,  48,  20,  48 },
      {  0,  40,  61,  61,  95,  95, 147,  61, 147 },
      {  0,   2,   8,   8,   8,   8,   8,   8,   8 },
      {  0,   8,  20,  20,  20,  20,  20,  20,  20 },
      {  0,  97, 136, 136, 203, 203, 286, 136, 286 },
	  {  0,  50,  73,  73, 109, 109, 161,  73, 161 },
	  {  0,  76,  88,  96, 114,  99, 163,  88, 163 },
      {  0,  26,  34,  34,  39,  39,  51,  34,  51 },
      {  0,   7,   9,   9,  12,  12,  17,   9,  17 },
      {  0,  14,  22,  22,  24,  24,  35,  22,  35 },
      {  0,  38,  52,  52,  72,  72, 107,  52, 107 },
      {  0,   2,   3,   3,   3,   3,   3,   3,   3 },
      {  0,   1,   1,   1,   0,   0,   0,   1,   0 },
      {  0,  65, 108, 108, 145, 145, 199, 108, 199 },
      {  0,  95, 146, 146, 198, 198, 278, 146, 278 },
      {  0,  22,  49,  49,  64,  64,  86,  49,  86 },
      {  0,  21,  34,  34,  49,  49,  68,  34,  68 },
      {  0,  14,  26,  26,  32,  32,  51,  26,  51 },
      {  0,  38,  60,  60,  83,  83, 116,  60, 116 },
      {  0,  15,  25,  25,  35,  35,  45,  25,  45 },
      {  0,  17,  27,  27,  36,  36,  51,  27,  51 },
      {  0,  22,  25,  25,  25,  25,  25,  25,  25 },
      {  0,   7,  11,  11,  24,  24,  20,  11,  20 },
      {  0,   2,   4,   4,   5,   5,   8,   4,   8 },
      {  0,  72,  72,  72,  72,  72,  72,  72,  72 },
      {  0,  32,  62,  62,  82,  82, 112,  62, 112 },
      {  0,   9,  14,  14,  22,  22,  30,  14,  30 },
      {  0,  10,  10,  10,  10,  10,  10,  10,  10 },
      {  0,   7,  11,  11,  14,  14,  34,  11,  34 },
      {  0,  13,  22,  22,  27,  27,  55,  22,  55 },
      {  0,  26,  36,  36,  45,  45,  65,  36,  65 },
      {  0,   4,   8,   8,   8,   8,  15,   8,  15 },
      {  0,   7,   7,   7,   9,   9,  10,   7,  10 },
      {  0,  17,  21,  21,  28,  28,  42,  21,  42 },
      {  0,  10,  13,  13,  19,  19,  30,  13,  30 },
      {  0,  24,  24,  24,  24,  24,  24,  24,  24 },
      {  0,  28,  28,  28,  28,  28,  28,  28,  28 },
      {  0,  64,  64,  64,  88,  88, 123,  64, 123 },
      {  0,  56,  75,  75, 105, 105, 146,  75, 146 },
      {  0, 100, 117, 147, 161, 231, 237, 157, 237 },
      {  0,  74,  88,  88, 120, 120, 173,  88, 173 },
      {  0,   8,   8,   8,  14,  14,  14,   8,  14 },
      {  0,  -2,   0,   0,  -3,  -3,   0,   0,   0 },
      {  0,  89, 100, 130, 143, 212, 198, 141, 198 },
      {  0,   2,   4,   4,   2,   2,  10,   4,  10 },
      {  0,  13,  17,  17,  27,  27,  36,  17,  36 },
      {  0,  75, 103, 103, 137, 137, 171, 103, 171 },
      {  0,  55,  83,  85,  90,  80,  90,  60,  90 },
      {  0,  10,  15,  15,  17,  17,  21,  15,  21 },
      {  0,  42,  61,  61,  85,  85, 115,  61, 115 },
      {  0, 112, 156, 156, 206, 206, 225, 156, 225 },
      {  0,  36,  47,  47,  54,  54,  80,  47,  80 },
      {  0,   9,  13,  13,  17,  17,  20,  13,  20 },
      {  0,  -1,  -4,  -4,  -4,  -4,  -4,  -4,  -4 },
      {  0,   6,   9,   9,  12,  12,  16,   9,  16 },
      {  0,  28,  36,  36,  47,  47,  67,  36,  67 },
      {  0,  16,  23,  23,  26,  26,  40,  23,  40 },
      {  0,  16,  22,  22,  26,  26,  40,  22,  40 },
      {  0,  16,  22,  22,  24,  24,  38,  22,  38 },
      {  0,   8,  12,  12,  16,  16,  25,  12,  25 },
      {  0, 107, 156, 156, 195, 195, 239, 156, 239 },
      {  0, 105, 152, 152, 205, 205, 281, 152, 281 },
      {  0,  10,  14,  14,  21,  21,  28,  14,  28 },
      {  0,  16,  19,  19,  25,  25,  35,  19,  35 },
      {  0, 118, 150, 150, 205, 205, 278, 150, 278 },
      {  0,  22,  33,  33,  47,  47,  66,  33,  66 },
      {  0,  14,  15,  15,  21,  21,  25,  15,  25 },
      {  0,   4,   6,   6,  10,  10,  14,   6,  14 },
      {  0,  19,  25,  25,  34,  34,  47,  25,  47 },
      {  0, 112, 160, 160, 212, 212, 288, 160, 288 },
      {  0,  15,  21,  21,  29,  29,  40,  21,  40 },
      {  0,   3,   5,   5,   6,   6,   7,   5,   7 },
      {  0,   1,   1,   1,   0,   0,   0,   1,   0 },
      {  0, 111, 156, 156, 195, 195, 239, 156, 239 },
      {  0,  85, 116, 116, 155, 155, 213, 116, 213 },
      {  0,   1,   2,   2,   2,   2,   2,   2,   2 },
      {  0,  16,  19,  19,  25,  25,  35,  19,  35 },
      {  0,  10,  10,  10,  11,  11,  12,  10,  12 },
      {  0,  86, 114, 132, 157, 197, 234, 137, 236 },
      {  0,  31,  42,  43,  53,  57,  72,  44,  72 },
      {  0,  43,  58,  58,  75,  77, 101,  58, 101 },
      {  0, 103, 152, 152, 212, 212, 297, 152, 297 },
      {  0,  74, 103, 103, 143, 143, 191, 103, 191 },
      {  0,  12,  20,  20,  20,  20,  30,  20,  30 },
      {  0,  40,  48,  50,  67,  65,  95,  50,  90 },
      {  0,  30,  30,  30,  55,  55,  85,  30,  80 },
      {  0,   8,   8,   9,  11,  11,  11,   9,  11 },
      {  0,  12,  20,  20,  20,  20,  30,  20,  30 },
      {  0,  55,  60,  60,  95,  70, 110,  60, 110 },
      {  0,  30,  35,  35,  55,  55,  85,  35,  85 },
      {  0,   8,   8,   9,  11,  11,  11,   9,  11 },
      {  0,  12,  20,  20,  25, 125,  30,  88,  30 },
      {  0,  79, 120, 110, 165,  65, 225,  48, 220 },
      {  0,  12,  20,  20,  25,  25,  30,  20,  30 },
      {  0,  27,  30,  30,  40,  45,  60,  30,  60 },
      {  0,   8,   8,   9,  11,  11,  11,   9,  11 },
      {  0,  -1,   2,   2,   2,   2,   4,   2,   4 },
      {  0,   0,   3,   3,   3,   3,   3,   3,   3 },
      {  0,  14,  15,  15,  18,  18,  29,  15,  29 },
      {  0,  15,  16,  16,  20,  20,  30,  16,  30 },
      {  0,  10,  10,  10,  10,  10,  10,  10,  10 },
      {  0,   5,   6,   7,   7,  10,   7,   7,   7 },
      {  0,  10,  15,  15,  20,  20,  20,  15,  20 },
      {  0,  43,  67,  81,  80, 120, 122,  90, 130 },
      {  0, -11, -13, -13, -15, -15, -20, -13, -20 },
      {  0,  33,  43,  43,  65,  65,  90,  43,  90 }
   };
   
   
   // Dynamically loaded parameters for in-game buy screen
   private String buyUrl = "";
   /**
    * Both URLs come from loadBuyUrl. buyUrlAlt is opened when Fire is pressed on screen 7 while
    * links are enabled.
    */
   private String buyUrlAlt = "";
	   
   // Language codes
   private String[] codeArray = {"DE", "EN", "PL", "RU", "ES", "IT", "FR" };

    private int lastKeyCode = -1;
    
    
    /**
     * Frames during which no new game sound may start: 30 after sound 6 and 5 after any other. At
     * 50 ms a frame, that is about 1.5 s and 0.25 s.
     */
    private int messageCounter = 0;
	   /**
	    * Value returned by game.handleKey, carried out at the top of the next paintScene: 1 stops
	    * the game, 2 finishes the level, 3 abandons the game and goes to screen 11, and 4 opens
	    * the in-game menu. stopGame and finishLevel reset it to 0 so the action runs only once.
	    */
	   private int pendingAction = 0; 

   // Sprite sheet index per screen
   public static final int[] imageIndexArray = 
   	   {0,0,0,0,1,0,0,0,0,0,0,1,0,0,0,0,1,0,0,0,0,2,0,0,0,0,0 };
	  
   /**
    * Sprite sheet index now loaded in scene.images. -1 makes setScreen load the sheet again.
    */
   public static int lastScreen = -1;
   public static final int STATE_G = 0;
 
   // Sound resources
   private String[] pathArray = {
    "/s/0",
    "/s/1",
    "/s/2",
	   "/s/3",
	   "/s/4",
	   "/s/5",
	   "/s/6",
   };
   /**
    * Second argument passed to soundPlayer.play for each sound index: 1000 for sound 0 and 1 for
    * the others.
    */
   private int[] soundIds = { 1000, 1, 1, 1, 1, 1, 1 };   
   
   /**
    * initialize ends by starting the frame thread, so frames start running before the constructor
    * returns.
    */
   public GameCanvasView(gameMIDlet midlet) {
      this.midlet = midlet;
      initialize();
   }

   /**
    * The order matters. designHeight must be set before initLayout places the buttons, the scene
    * must exist before loadGame can set screenState, and loadText reads the language that loadGame
    * has just restored. Any configuration error is printed and skipped, which leaves the values
    * read so far or their defaults.
    */
   private void initialize() {
	   
      try {
         StringTable cfg = new StringTable("/cfg.d", false);
         leftSoftKey = cfg.getInt("LSK1", -6); 
         leftSoftKeyAlt = cfg.getInt("LSK2", -7);
         rightSoftKey = cfg.getInt("RSK1", -7);
         rightSoftKeyAlt = cfg.getInt("RSK2", -5);
      // Builds the SoundPlayer over the seven /s/ resource paths.
      initResources("SOUND_PRIORITY");

  	 // Chooses the layoutTable column. getTableValue reads column stage-1, so the default of 5
  	 // uses column 4.
  	 GameScreen.stage = cfg.getInt("STAGE", 5);
         // designHeight starts as the real canvas height, and a HEIGHT value then shrinks the game
         // area. For example, a 320-pixel canvas with HEIGHT 280 keeps designHeight at 320 and
         // leaves a 40-pixel strip below the game area for the touch buttons.
         designHeight = GameScreen.screenHeight;

  	 int base =  cfg.getInt("HEIGHT", -1);
         if (base != -1) GameScreen.screenHeight = base;

         if (designHeight < GameScreen.screenHeight)
             designHeight = GameScreen.screenHeight; 

         cfg.getInt("BUFFER", -1);

         // Touch screen keyboard
         int v = cfg.getInt("KEYBOARD", -1); 
         // Any KEYBOARD value above 0 turns on the on-screen buttons and builds their layout.
         if (v > 0) {
             hasTouch = true; 
             initLayout();
           }

         pediaEnabled = cfg.getInt("PEDIA", 1);
       } catch (Exception e) {
          e.printStackTrace();
       }

       loadSprites();

       scene = new SpriteMenu("m.n");
       // Sound on/off prompt. loadGame may still replace it with the language screen.
       screenState = 19;
       
       loadGame();
       loadText(settings[2]);
       startThread();
   }

   
   /**
    * Reads LEN_TEXT, then strings T0 to T(LEN_TEXT-1), from /t<index>.txt; for example, language 3
    * reads /t3.txt. Errors are swallowed. If the table fails to open, textArray stays null, and a
    * failure partway through leaves the rest of the array null.
    */
   private void loadText(int index) { 
       try {
          textArray = null;
    	  String s = "/t" + Integer.toString(index) +
          ".txt";
          StringTable table = new StringTable(s, true);
          int max = table.getInt("LEN_TEXT", 0);
          textArray = new String[max];  

          for (int n = 0; n < max; n++) { 
         	   textArray[n] = table.getString("T" + Integer.toString(n)); 
          }
          table = null;
       } catch (Exception e) { 
       } 
   }
 
   
   /**
    * Looks up a layout value for the current stage. stage must be between 1 and 9; stage 1 gives 0
    * for every row, since column 0 is always 0. For example, with stage 5, getTableValue(7)
    * returns row 7, column 4, which is 39.
    */
   public static int getTableValue(int colIdx) {
	   return layoutTable[colIdx][stage - 1]; 
   }

   /**
    * The property name joins screenKey+1 and the language code: screenKey 0 with language 1 gives
    * SG_BUYURL_GAME1_EN. The value has one wrapping character at each end and two parts split by a
    * comma; for example, "[a,b]" gives buyUrl "a" and buyUrlAlt "b". A missing property or a
    * missing comma throws, and the catch then turns links off.
    */
   private void loadBuyUrl() {
       String prop = "SG_BUYURL_GAME" + Integer.toString(screenKey+1) + "_" + codeArray[settings[2]];
        
       try {
           String buyUrls = midlet.getAppProperty(prop);
           int pos = buyUrls.indexOf(",");
           buyUrl = buyUrls.substring(1, pos);
           buyUrlAlt = buyUrls.substring(pos+1, buyUrls.length()-1);
           gameMIDlet.linkEnabled = true;
       } catch (Exception e) {
           gameMIDlet.linkEnabled = false;
       }
       
   } 

   /**
    * Redirects New Game from screen 18 to screen 23 when a saved game exists; every other request
    * is stored as given.
    */
   public static void setScreenState(int state) {
      if (state == SCREEN_NEW_GAME && screenState == 18 && saveBytes != null) 
    	  state = 23;
      screenState = state;
   }
   
   /**
    * Places six 40x30 buttons in the strip. Buttons 0 and 1 sit in the top corners, 5 margin
    * pixels in. Buttons 5, 4 and 3 form a bottom row, left of centre, centred and right of centre,
    * with button 2 centred one row above. For example, on a 240x320 design, button 4 is at
    * (100,285), 3 at (145,285), 5 at (55,285) and 2 at (100,250).
    */
   private void initLayout() { 
       
		try {
			touchImage = Image.createImage("/img/k.png");
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
	   // Eight 40x30 cells side by side along the top row of k.png.
	   touchRegions = new short[][] { 
	   { 0, 0, 40, 30 },
	   { 40, 0, 40, 30 },
   	{ 80, 0, 40, 30 },
   	{ 120, 0, 40, 30 },
	   { 160, 0, 40, 30 },
	   { 200, 0, 40, 30 },
	   { 240, 0, 40, 30 },

	   { 280, 0, 40, 30 } 
       };
     
       int bufferHeight = GameScreen.designHeight - GameScreen.screenHeight; 
       
       int centerX = GameScreen.screenWidth >> 1; 
       
       int centerY = GameScreen.screenHeight + (bufferHeight >> 1); 

   	   int dialogWidth = 40; 
       int dialogHalfWidth = dialogWidth >> 1;
       int dialogHeight =  30;
       int dialogHalfHeight = dialogHeight >> 1;
       
       int margin = 5;
       touchAreas = new int[6][];
	   touchAreas[0] = new int[] {
	   margin, GameScreen.screenHeight + margin, dialogWidth, dialogHeight };
	   touchAreas[1] = new int[] {
	   GameScreen.screenWidth - dialogWidth - margin, GameScreen.screenHeight + margin,
	   dialogWidth, dialogHeight
	   };
	   touchAreas[2] = new int[] {
		   centerX - dialogHalfWidth, GameScreen.designHeight - dialogHeight - margin - dialogHeight - margin,
		   dialogWidth, dialogHeight
	   };
	   touchAreas[3] = new int[] {
		   centerX - dialogHalfWidth + dialogWidth + margin, GameScreen.designHeight - dialogHeight - margin,
		   dialogWidth, dialogHeight
	   };
	   touchAreas[4] = new int[] {
		   centerX - dialogHalfWidth, GameScreen.designHeight - dialogHeight - margin,
		   dialogWidth, dialogHeight
		};
		touchAreas[5] = new int[] {
		centerX - dialogHalfWidth - dialogWidth - margin, 
		GameScreen.designHeight - dialogHeight - margin,
		dialogWidth, dialogHeight
	   };
   }

   /**
    * Copies one {x, y, w, h} cell of the image to (x, y) with no transform. An anchor of 0 is
    * treated as top-left.
    */
   public void drawSprite(Graphics g, Image image, int x, int y, short[] initCode) {
	             g.drawRegion(image, initCode[0], initCode[1], initCode[2], initCode[3],
	                        0, x, y, 0);
   }
    
   /**
    * Blacks out the whole strip even when the button image is missing. For each button, it draws
    * the pressed face only for the button under a held touch, then the button's label cell on top.
    */
   private void drawTouchButtons(Graphics g) { 
       g.setColor(0x000000);
       g.fillRect(0, GameScreen.screenHeight, GameScreen.screenWidth, GameScreen.designHeight - GameScreen.screenHeight);
       if (touchImage == null)
           return;
       
   	   for (int i = 0; i < touchAreas.length; i++) { 
           if (touchDown && touchIdx == i)	   
   		     drawSprite(g, touchImage, touchAreas[i][0], touchAreas[i][1], touchRegions[1]);
           else
	             drawSprite(g, touchImage, touchAreas[i][0], touchAreas[i][1], touchRegions[0]);
         
       	drawSprite(g, touchImage, touchAreas[i][0], touchAreas[i][1], touchRegions[i+2]);
       }
     } 
   /**
    * Pending actions are handled first, before the mode checks, so a stop or finish runs even on a
    * frame that draws nothing. In menu mode, the screen's sprite sheet, layout, panel and key
    * handling run in that order. In level mode, input goes to the game, the game is painted, and
    * its queued sound and vibration are played.
    */
   public void paintScene(Graphics g) { 
   	if (pendingAction == 1) { 
    	inGameMenu = false;
        stopGame();
    	} else if (pendingAction == 2) {
    		inGameMenu = false;    	
    	   finishLevel();
    	} else if (pendingAction == 3) {
        	inGameMenu = false;
            stopGame();
        finished = false;
    			game = null;	
        saveBytes = null;
    			screenState = 11;
   	} else if (pendingAction == 4) {
   		inGameMenu = true;
   		stopGame();
   	}
      
      try { 
        if (gameMode == MODE_NONE) {
           return;
              }
       
           if (isRunning == false) {
        	   return;
           }

        // Set background
        if (screenState == 18)
           g.setColor(BG_MID);
        else 
           g.setColor(BG_LIGHT);       
        
        // Clip to the game area, then fill its background.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        
          // Widens the clip to cover the button strip below the game area, then restores it for
          // the scene drawing.
          if (hasTouch) {
              g.setClip(0, 0, GameScreen.screenWidth, GameScreen.designHeight);              
        	  drawTouchButtons(g);
              g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);              
          }
          
        if (gameMode == MODE_MENU) {
           // Set screen index 

           setScreen(screenState);
           
           // Screen 7 shows the overlay loaded by setScreen, centred. Any other screen drops it to
           // free memory.
           if (screenState == 7) {
    	      g.drawImage(scene.overlayImage, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
           } else {
              scene.overlayImage = null;
           }
           
             // Clearing the flag on every other screen makes screens 8, 12 and 21 rebuild their
             // scroll layout the next time they are shown. Each builds it only while the flag is
             // false, except screen 21, which also rebuilds when the page has changed.
             if (screenState != 8 && screenState != 12 && screenState != 21) 
              SpriteMenu.initialized = false;
              
             if (screenState == 8 && !SpriteMenu.initialized)
              drawMenuSmall(20);  
             else if (screenState == 12 && !SpriteMenu.initialized)
                 drawMenuMedium(24); 
             else if (screenState == 21 &&
                    (!SpriteMenu.initialized || pediaPage != pediaIndex)) {
                pediaPage = pediaIndex;
                drawMenuLarge(77 + pediaPage);
             }
             
             // Animation
             if (screenState == 16) {
                 updateAnimation(g); 
             }
            
          scene.drawPanel(g, screenState);
          
          
          // process key/board
          handleKey(mapKey(currentKey));
          
          // While a layout is active, its content is drawn. Otherwise the input is cleared here,
          // so a key that handleKey did not use is not applied again on the next frame.
          if (SpriteMenu.initialized) {
          
             scene.draw(g);
          } else { 
             currentKey = 0;
             touchIdx = -1;
             touchDown = false;
          }
          // Soft key flags last a single frame.
          leftSoftPressed = rightSoftPressed = false;
         
          } else if (gameMode == MODE_LEVEL) { 
             
             // Gives this frame's virtual key to the game; the action it returns runs at the start
             // of the next frame.
             beginTurn(mapKey(currentKey), currentKey);
             
             // The game is drawn shifted by the scene view position and moved down by layout row
             // 7.
             game.paint(g, -scene.viewX, -scene.viewY + getTableValue(7));
             // Index 0 is the sound to play and index 1 the vibration request; CardGame.SOUND_NONE
             // means nothing.
             byte[] sounds = game.takePending();
             
             // Vibration
             if (settings[1] == 1 && sounds[1] != CardGame.SOUND_NONE) { 
            	 SoundPlayer.vibrate(200); 
             }
             // Sound
             if (settings[0] == 1 && sounds[0] != CardGame.SOUND_NONE && messageCounter == 0) {
               // The sound plays only when sound is on and no earlier sound is still within its
               // quiet window. That window is 30 frames after sound 6 and 5 frames after any other
               // sound.
               playSound(sounds[0], settings[0] == 1);               
            	 if (sounds[0]==(byte)0x06) {
            		 messageCounter = 30;
            	 } else {
            		 messageCounter = 5;
            	 }
             }  
             if (messageCounter > 0)
            	 messageCounter--;
         }

         } catch(Exception e) { 
	       	   // A failing frame is printed and skipped, so the next frame still runs.
	       	   System.out.println(e);
	       	e.printStackTrace();
       }
   }

   /**
    * Only records the key. heldKey is taken from the first key while no key is held, so a second
    * key pressed during a hold does not replace it. The soft key flags are matched against both
    * codes of each soft key.
    */
   public void keyPressed(int keyCode) {
      currentKey = keyCode;

      if (heldKey == -1) { 
            heldKey = mapKey(currentKey);
      } 
      if (keyCode == leftSoftKey || keyCode == leftSoftKeyAlt) { // Left Soft Key
         leftSoftPressed = true;
      } else if (keyCode == rightSoftKey || keyCode == rightSoftKeyAlt) { // Right Soft Key
         rightSoftPressed = true;
      } else {
     	  return;
      }
   }

   
   /**
    * Ends the hold that handleKey uses for scrolling, and tells a running game that the key was
    * released.
    */
   public void keyReleased(int keyCode) {
      lastKeyCode = -1;
      heldKey = -1;
      
      if (game != null)
         game.onEnter();         
         
   }
    
   /**
    * Turns input into virtual keys: 0 right, 1 left, 2 up, 3 down, 4 Fire or left soft, 6 right
    * soft, and -1 for none. While a touch is down, the raw key is ignored and the button index
    * decides. A touchIdx of -1 gives -1, and touch buttons 0 to 5 give 4, 6, 2, 0, 3 and 1.
    */
   private int mapKey(int gameKey) {
     int vKey = -1;
     if (hasTouch && touchDown) { 
         switch (touchIdx) {
            case 1 :
               vKey = 0x06;
               break;

            case 0 :
               vKey = 0x04;
     	     break;

            case 2 :
         	   vKey = 0x02;
         	   break;
     	    case 3 :
       	   vKey = 0x00;
       	   break;

            case 4 :
       	   vKey = 0x03;
       	   break;

            case 5 :
       	   vKey = 0x01;
       	   break; 
         }   
         return vKey;      
     }
        
     if (gameKey == leftSoftKey || gameKey == leftSoftKeyAlt)
        vKey = 0x04;
     else if (gameKey == rightSoftKey || gameKey == rightSoftKeyAlt)
        vKey = 0x06;

     // Soft keys are checked first, so a soft key never falls through to its game action. A raw
     // code of 0 means no press and gives -1.
     if (vKey == -1 && gameKey != 0) {
        int key = getGameAction(gameKey);
        if (key == UP)
           vKey = 0x02;    
        else if (key == LEFT)
       	    vKey = 0x01;    
        else if (key == RIGHT)
    	        vKey = 0x00;    
        else if (key == DOWN)
    		vKey = 0x03;    
        else if (key == FIRE)
    		vKey = 0x04;
   }
   return vKey;
	}

   /**
    * Loads the four bitmap fonts from /f0/ to /f3/ and turns off the system font fallback for
    * each.
    */
   private void loadSprites() { 

      for (int i = 0; i < fonts.length; i++) {
         fonts[i] = new BitmapFont();
         fonts[i].load(midlet, "/f" + Integer.toString(i) + "/",
                  false);
	 fonts[i].useSystemFont = false;
      }
   }

   /**
    * Throws away the saved game, clears statistics, player points and hints, writes the empty
    * record, and returns to the New Game screen. The settings are kept.
    */
   private void resetGame() {
	      game = null;
	      saveBytes = null;

	      resetData();
	      saveGame();
	      System.gc();
	      screenState = SCREEN_NEW_GAME;
   }
   
   
   /**
    * Menu input for one frame. The first step handles scrolling. The second runs actions that
    * belong to the current screen. The last runs the panel's transitions from scene.animState,
    * indexed by virtual key, where 0xff means no entry. Entry 7 is a transition that happens
    * without a key. Values below 100 are target screens, 100 starts a new game, 101 resumes, 102
    * toggles sound, 104 resets data and 105 exits.
    */
   private void handleKey(int touchKey) {
	   // Up, down or any held key scrolls the active layout. heldKey was mapped when the key went
	   // down, so scrolling continues for as long as it stays held.
	   if (SpriteMenu.initialized && (touchKey == 2 || touchKey == 3 || heldKey != -1)) {
      
             scene.scroll(heldKey);
             if (heldKey == -1) {
                   touchIdx = -1;
             touchDown = false;
             currentKey = 0;       
             }
         return;
      }
      
      if (screenState == SCREEN_NEW_GAME && touchKey == 4) {
             helpShown = true;       
      } else
         if (screenState == 7) {
        	 // Fire opens the alternative buy URL, and right soft closes the overlay.
        	 if (touchKey == 4 && gameMIDlet.linkEnabled) { 
        		 midlet.openUrl(buyUrlAlt);
        	 } else if (touchKey == 6) {        	 
             scene.overlayImage = null;
             System.gc();
        	 }
         } else if (screenState == 8) {
            // Right soft in the in-game menu goes back to the level: the running game is resumed,
            // or a new one is created if the last game is over and none is in memory.
            if (touchKey == 6 && inGameMenu == true) { 
          	   stopThread();
             if (finished) {
                if (game != null)
                   loadLevel(false);
                else
                   loadLevel(true);
             } else {
                loadLevel(false);
             }
          	startThread();
            }
          // Touch state is kept for up and down so a held button keeps scrolling.
          if (touchKey != 2 && touchKey != 3) {
             touchIdx = -1;
             touchDown = false;
          }
      } else if (screenState == 11) {
          // Fire ends and discards the current game and its save. Up and down move playerIndex
          // within 0..2. Left lowers and right raises the chosen player's type within 0..1, and
          // each change resets that player's target to 0 or 2.
          if (touchKey == 4) {
       	   finished = true;
       	   if (game!=null) 
       		   game = null;
       	   
       	   saveBytes = null;
              saveGame();
              
          } else if (touchKey == 2) { 
         	   if (playerIndex > 0)
         		   playerIndex--;
          } else if (touchKey == 3) { 
       	   if (playerIndex < 2)
       		   playerIndex++;
          } else if (touchKey == 1) { 
       	   if ((playerTypes[playerIndex] > 0)) {
       		   playerTypes[playerIndex]--;
       		   playerTypeTargets[playerIndex] = 0;
       	   }
          } else if (touchKey == 0) { 
       	   if ((playerTypes[playerIndex] < 1)) {
       		   playerTypes[playerIndex]++;    
	  		   playerTypeTargets[playerIndex] = 2;
       	   }
          } 
       } else if (screenState == 12) { 
          if (touchKey != 2 && touchKey != 3) {
             touchIdx = -1;
             touchDown = false;
          }
       }  else if (screenState == 16) { 
    	   // The first Fire jumps to the end of the count-up (phase 100). Once it has ended, Fire
    	   // restarts it from phase 0 with sound 0 and still reaches the panel transitions below.
    	   if (touchKey == 4) {
               if (animPhase < 100) {
            	   animPhase = 100;
            	   return;
               }
               animPhase = 0;
               playSound(0, settings[0] == 1);
           }

       } else if (screenState == 14) { 
              // Up and down step the language through the seven codes, 0..6. Fire loads the buy
              // URL and texts for the new language before the choice is saved, then goes to the
              // sound prompt on the first run or to screen 1 later.
              if ((touchKey == 2) && (settings[2] != 0))
                 settings[2]--;
              else if ((touchKey == 3) && (settings[2] < 6))
                  settings[2]++;
              if (touchKey == 4) {
            	    loadBuyUrl();
               loadText(settings[2]);
               if (firstRun) {
            	   firstRun = false;
                   screenState = 19;
               } else {
            	   screenState = 1;
               }
               saveGame();                
              }
      } else if (screenState == 19) { 
              // Fire turns sound on and plays sound 0, and right soft turns it off and stops any
              // playing sound. Leaving this screen is left to the panel transitions.
              if (touchKey == 4) { 
                 settings[0] = 1;
                 playSound(0, true);
              }
              else if (touchKey == 6) { 
                  settings[0] = 0;
                  playSound(0, false);                  
              }
    	   }else if (screenState == 21) { 
              // Left and right move through the eight pages, wrapping from 0 to 7 and back.
              // currentKey is cleared so one press turns one page, and paintScene rebuilds the
              // layout when pediaIndex no longer equals pediaPage.
              if (touchKey == 1) {
                 pediaIndex--;                      
                 if (pediaIndex < 0) 
              	   pediaIndex = 7;                            
                 currentKey = 0;  
              } else if (touchKey == 0) { 
                 pediaIndex++;                      
                 if (pediaIndex > 7) 
              	   pediaIndex = 0;                
                 currentKey = 0;                    
              }
              if (touchKey != 2 && touchKey != 3) {
                 touchIdx = -1;
                 touchDown = false;
              }
           } else if (screenState == 22) {
                 // If the last game is over, Fire loads a level (a new one when none is in
                 // memory); otherwise Fire resets the chosen player to 0.
                 if (touchKey == 4) {
                    if (finished) { 
                        if (game != null) 
                      	   loadLevel(false);
                        else
                      	   loadLevel(true);    
             } else { 
             playerIndex = 0;
                    }
                 }            
              } else if (screenState == 23) {
                 if (touchKey == 4) { 
         	  helpShown = false;
          }
              }             


           // The -1 test comes first, so animState is never read at index -1. A set entry 7 wins
           // over the key, and then the screen only changes to that target.
           if (touchKey != -1 && scene.animState[touchKey] != 0xff || scene.animState[7] != 0xff) {
        	   if (scene.animState[7] != 0xff)
        		   screenState = scene.animState[7];
        	   else if (scene.animState[touchKey] == 100) { 
       	   stopThread();
       	   loadLevel(true);  	   
       	   startThread();
       	   return;
           } else if (scene.animState[touchKey] == 101) { 
              stopThread();
              if (finished) {
        		   if (game != null) 
        		      loadLevel(false);
        		   else
        			   loadLevel(true);
              } else 
        	  	   loadLevel(false);
              startThread();
              return;
           } else if (scene.animState[touchKey] == 104) { 
      	       resetGame();
           }  else if (scene.animState[touchKey] == 102) { 
        	      settings[0] = 1 - settings[0];
                  playSound(0, settings[0] == 1);
                  // Save changed sound setting
                  saveGame(); 
                  return;
           } else if (scene.animState[touchKey] == 105) {
               exitGame(); // Exit
      	       return;
           } else
              
           if (scene.animState[touchKey] < 100) { 
              // Up gives item 0 and down gives item 1; other keys give other values, such as 2 for
              // Fire.
              selectedMenuItem = touchKey- 2;
         	   transitionCounter = -1;
         	   int lastState = screenState;
              screenState = scene.animState[touchKey];        
      	// With links off, the More Games target is replaced: left goes to screen 6 and right to
      	// screen 1.
      	if (screenState == SCREEN_MORE_GAMES && !gameMIDlet.linkEnabled) { 
      		if (touchKey == 1) {
      			screenState = 6;
      		} else if (touchKey == 0) { 
      			screenState = 1;
      		} 
      	} else if (screenState == 17) {
             stopThread();
             if (helpShown == false)             
              loadLevel(false);
             else { 
    		   if (finished) {
         	       finished = false;
        			   game = null;	
    		       saveBytes = null;
                      saveGame();   	               
    		   }
                     if (game == null && saveBytes == null) { 
    		       loadLevel(true);	       
        	   }
           }
         	        startThread(); 
           } else if (screenState == 20 && (pediaEnabled == 0)) { 
         	   if (touchKey == 1) 
         		   screenState = 22;
         	   else if (touchKey == 0) 
         		   screenState = 2;
           }
      	// Screen 23 is only shown when there is a game to resume. Otherwise, left goes to New Game
      	// and right to screen 22.
      	if ((screenState == 23) && (game == null && saveBytes == null || finished == true)) {
      		if (touchKey == 1) { 
             screenState = SCREEN_NEW_GAME;   	       	
          } else if (touchKey == 0) { 
                 screenState = 22;         
          }
      	}
      	
      	// Starts a 5-frame transition only when both the old and the new screen lie in
      	// 1..SCREEN_EXIT.
      	if (lastState != screenState && lastState > 0 &&  
      			lastState <= SCREEN_EXIT && screenState > 0 &&
      			screenState <= SCREEN_EXIT) 
      		transitionCounter = 5;
              }
         }
    }  
   
   
   
   /**
    * Runs on the frame thread. stopThread ends the current loop after this frame, and startThread
    * at the end starts the next one. Elapsed time is added and saved only for games not in AI
    * mode. The next screen is 8 for the in-game menu, 22 for a finished game and 23 otherwise. A
    * new SpriteMenu and lastScreen = -1 make the menu sheets load again.
    */
   private void stopGame() { 
       if (!inGameMenu) 
    	   playSound(0, settings[0] == 1);
       stopThread();
   	
      scene.releaseImages();
      game.pauseTimer();    
	       
      if (game.aiMode == false) {
         playTimeMs += game.getLastElapsed();
         saveGame();
      }
      
         currentKey = 0;
         if (inGameMenu) {
        	  screenState = 8;
         } else if (finished == true)
        	  screenState = 22;
         else 
        	  screenState = 23;
             scene = new SpriteMenu("m.n");
         lastScreen = -1;
  	   pendingAction = 0;
      startThread();        
   }
   
   /**
    * Scores each player as high * 256 + low, with a negative high part counted as 0. For lanes
    * {3,2, 5,1, 0,-1}, that gives 515, 261 and 0. The players are then ranked. For games not in AI
    * mode, time and win/loss counts are updated, and player points and the streak change depending
    * on whether player 0 ranked first.
    */
   private void finishLevel() {
       stopThread();
       
       scene.releaseImages();
       game.pauseTimer();
       lastScores = game.getLaneCounts();
       int[] scoreArray = new int[3];
       for (int i = 0; i < 3; i++) {
          if (lastScores[i*2 + 1] < 0)
       	   lastScores[i*2 + 1] = 0;
          scoreArray[i] = lastScores[i*2 + 1] * 256 + lastScores[i*2];
       }
       rankArray = SpriteMenu.sortIndices(scoreArray);
	   
       roundWon = false;
       if (game.aiMode == false) { 
          playTimeMs += game.getLastElapsed();
          // A computeSequenceScore of 0 counts as a win and adds lastScores[1] to the total. This
          // is a separate test from the ranking that sets roundWon.
          if (game.computeSequenceScore() == 0) { 
      	   winCount++; 
      	   scoreTotal += lastScores[1];
          } else {
      	   lossCount++;
          }

          // Game points...
          if (rankArray[0] == 0) { 
      	    // Ranked players 1 and 2 map to playerWins slots 0 and 1. For ranks {0,2,1},
      	    // playerWins[1] gains 2 and playerWins[0] gains 1, and both are capped at 20.
      	    playerWins[rankArray[1]-1] += 2; 
      	    playerWins[rankArray[2]-1]++;
      	    if (playerWins[rankArray[1]-1] > 20)
      		  playerWins[rankArray[1]-1] = 20;
      	   if (playerWins[rankArray[2]-1] > 20)
      		  playerWins[rankArray[2]-1] = 20;
           
           roundWon = true;
           if (streak < 10) 
        	   streak++;
       } else {
    	   if (streak > 0) 
    		   streak--;
       }
         }

       // The game is over, so both the in-memory game and its save are dropped before screen 16
       // plays the result animation from phase 0.
       game = null;
       saveBytes = null;
       saveGame();   	    
       animPhase = 0;
       screenState = 16;
       scene = new SpriteMenu("m.n");
         lastScreen = -1;
  	   pendingAction = 0;

       startThread();
   }   
   
   /**
    * Sends the virtual key to the game and keeps the returned action for the next frame. All input
    * state is then cleared, so each press reaches the game only once.
    */
   private void beginTurn(int gameKey, int rawKey) {
          pendingAction = game.handleKey(gameKey);
          
          currentKey = 0;    
          touchIdx = -1;
          touchDown = false;
          leftSoftPressed = false;
          rightSoftPressed = false;
    }
  
   /**
    * Stops frames. During a level, the game timer is paused and the elapsed time is saved before
    * the application is suspended.
    */
   public void pause() {
      stopThread();
      isPaused = true;
      currentKey = 0;
            
      // Pause in game mode
      if (game != null && gameMode == MODE_LEVEL) {
         game.pauseTimer();
         playTimeMs += game.getLastElapsed();
          saveGame(); 
      }
   }

   /**
    * Restarts the game timer paused by pause(), then restarts frames.
    */
   public void resume() {
      isPaused = false;

      // Resume frame timer
      if (game != null && gameMode == MODE_LEVEL) {
           game.restartTimer();
      }

      startThread();
   }
 
   private void exitGame() {
      // Exit game
      midlet.notifyDestroyed();
   }

   
   /**
    * Each call makes a new thread. Any older loop stops at its next check, because it no longer
    * matches the thread field.
    */
   public void startThread() { 
      isRunning = true;
      thread = new Thread(this);
      thread.start();
   }

   
   /**
    * Does not wait. A frame already in progress finishes first.
    */
   public void stopThread() { 
      isRunning = false;
      thread = null;
   }

   
   /**
    * Paces frames to 50 ms: a 20 ms render is followed by a 30 ms sleep, while a 70 ms render gets
    * no sleep. Any exception ends the loop silently.
    */
   public void run() {
      Thread curr = Thread.currentThread();

      try {
          while (curr == thread) {
              long start = System.currentTimeMillis();

              synchronized (this) {
                  this.render();
              }

              long elapsed = System.currentTimeMillis() - start;
              if (elapsed < FRAME_DELAY) {
                  try {
                      Thread.sleep(FRAME_DELAY - elapsed);
                  } catch (InterruptedException ie) {
                // ignore
           }
       }
    }
   } catch (Exception e) {
    }
   }
 
   
   public void setSaveData(byte[] data) {
      saveBytes = data;
   }
   
   public byte[] getSaveData() {
      return saveBytes;
   }
   
   
   /**
    * Record layout: three setting bytes, eight reserved bytes, two player-point bytes, play time
    * in seconds as an int, wins, losses and score as shorts, and the streak byte. That is a
    * 24-byte fixed part, followed by the hintCards block and the saveBytes block. loadGame reads
    * the fields back in the same order.
    */
   public void saveGame() {
	   
       ByteStream strm = new ByteStream(1024); 

       for (int i = 0; i < settings.length; i++) {
          strm.writeByte((byte)settings[i]);
       }
       
       for (int i = 0; i < reservedBytes.length; i++) {
          strm.writeByte((byte)reservedBytes[i]);
       }
       
       for (int i = 0; i < 2; i++) {
          strm.writeByte((byte)playerWins[i]);
       }

       strm.writeInt((int)(playTimeMs / 1000));
       strm.writeShort((short)winCount);
       strm.writeShort((short)lossCount);
       strm.writeShort((short)scoreTotal);
       strm.writeByte((byte)streak);
       
       strm.writeBytes(hintCards);
       
       strm.writeBytes(saveBytes);
       byte[] raw = strm.toArray();
          
       
     // A new store gets an empty first record, so setRecord(1) always has a record to overwrite.
     // On failure the store is closed if it was opened, and the save is dropped without notice.
     RecordStore rs = null;
     try {
           rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
           if (rs.getNumRecords() ==
              0) rs.addRecord(null, 0, 0);

           rs.setRecord(1, raw, 0, raw.length);
           rs.closeRecordStore();
       } catch (RecordStoreException rse) {
           try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e) { }
       }

   }

   /**
    * Resets reserved bytes, player points, hints and statistics. The settings and saveBytes are
    * left as they are.
    */
   private void
   resetData() { 

       for (int i = 0; i < reservedBytes.length; i++) {
          reservedBytes[i] = 0;
       }

       for (int i = 0; i < 2; i++) {
          playerWins[i] = 0;
       }
       hintCards = null;
       // A copy, so changes to hintCards never alter the default table.
       hintCards = new byte[HINT_CARDS.length];
       for (int i = 0; i < HINT_CARDS.length; i++) {
          hintCards[i] = HINT_CARDS[i];
       }
       
       playTimeMs = 0;
       winCount = lossCount = 0;
       scoreTotal = 0;
       streak = 0;
   }

   /**
    * Restores everything saveGame writes, in the same order. With no record, or one shorter than
    * 38 bytes, it uses sound on, vibration off and language 0, writes a fresh record, opens the
    * language screen as a first run and returns false.
    */
   private boolean loadGame() {
       byte[] raw = null;
       try {
          RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
          if (rs.getNumRecords() != 0) raw = rs.getRecord(1);
          rs.closeRecordStore();
      } catch (RecordStoreException rse) {
      }

      if (raw == null || raw.length < 38) { 
      settings[0] = 1;
      settings[1] = 0;
            settings[2] = 0;
            resetData();
            saveGame();
            screenState = 14;
            firstRun = true;
            return false;
       }
       
       ByteStream strm = new ByteStream(raw);

       for (int i = 0; i < settings.length; i++) {
          // Read as unsigned, so each setting comes back in the range 0..255.
          settings[i] = strm.readUnsignedByte();
       }   
        
       for (int i = 0; i < reservedBytes.length; i++) {
          reservedBytes[i] = strm.readByte();
       }   
          
       for (int i = 0; i < 2; i++) {
          playerWins[i] = strm.readUnsignedByte();
       }   
                 
       // Cast to long before multiplying: 3,000,000 s times 1000 would overflow an int.
       playTimeMs = 1000 * (long)strm.readInt();
       winCount = strm.readShort();
       lossCount = strm.readShort();               
       scoreTotal = strm.readShort();
       streak = strm.readUnsignedByte();

       byte[] tmp = strm.readBytes(); 

       hintCards =
          new byte[tmp.length];

       for (int i = 0; i < tmp.length; i++) {
       hintCards[i] = tmp[i];
       }
      
       saveBytes = strm.readBytes();
       return true;
   }
   
   
   /**
    * Sheet index 0 loads /img/a.png, 1 loads b.png, and so on. A failed load leaves the slot null.
    */
   private void loadSpriteImage(int idx) {
	   
      try {
         String res = "/img/" + (char)(idx+97) + ".png";         
    	 scene.images[idx] = Image.createImage(res);
      } catch (Exception e) {         
      }
   }
  
   /**
    * A failed load leaves the overlay null, so screen 7 has nothing to show.
    */
   private void loadImageFile(String file) { 
       try {
    	 scene.overlayImage = Image.createImage(file);
      } catch (Exception e) {   
      }       
   }
 
   /**
    * Screen 7 loads its overlay (g1 for language 0, g2 otherwise) and the buy URL once per
    * screenKey. Visiting any other screen resets lastScreenKey, so the next visit loads them
    * again. The sprite sheet is reloaded only when the screen uses a different sheet index, or
    * after lastScreen has been set to -1.
    */
   private void setScreen(int id) { 
       String file; 
       if (id != 7) { 
           lastScreenKey = -1; 
       } 
       if (id == 7 && 
   	   screenKey != lastScreenKey) { 
  	         // Runs inside a frame, so this stop and start replaces the frame thread while the
  	         // overlay is loading.
  	         stopThread();
  	         scene.overlayImage = null;
             if (settings[2] == 0) 
                 file = "/m/g1.png";
             else 
                 file = "/m/g2.png"; 
             loadImageFile(file); 
             loadBuyUrl(); 
             startThread(); 
             lastScreen = -1;
             lastScreenKey = screenKey;           
       }

	    
    if (imageIndexArray[id] == lastScreen) {
    return;
    }
      // Free Space
    if (id != 7) { 
    for (int i = 0; i < scene.images.length; i++) {
   	    scene.images[i] = null;
       }
    }
    
    // Every image slot is freed before the new sheet loads, so only one sheet is in memory at a
    // time.
    for (int i = 0; i < scene.images.length; i++) {
	    scene.images[i] = null;
       }
    System.gc();
    lastScreen = imageIndexArray[id];
    // Load the screen's sprite sheet
    loadSpriteImage(imageIndexArray[id]);    
    
  }
 
  /**
   * Switches the scene to the level layout "a.l" and stops any sound. Board hotspot tables are
   * read into BattleView's static fields only while they are still null, so later levels reuse
   * them. create makes a new CardGame. Otherwise the game in memory is resumed, or one is rebuilt
   * from saveBytes.
   */
  private void loadLevel(boolean create) {
	  
      	pendingAction = 0;
      	currentKey = 0;
    	leftSoftPressed = rightSoftPressed = false;
    	SpriteMenu.initialized = false;
        scene.releaseImages();
        scene.load("a.l");
        playSound(0, false);
        
        // Each of the 26 cells gets x and y from hotspot group 0xA and its row from cellRows.
        if (BattleView.cellPositions == null) {
            BattleView.cellPositions = new int[26][3];
            int[][] arr = this.scene.getHotspots(null, 0xA, 0, 0, 0);

            for (int i = 0; i < 26; i++) {
        	   BattleView.cellPositions[i][0] = arr[i][0];
        	   BattleView.cellPositions[i][1] = arr[i][1];
        	   BattleView.cellPositions[i][2] = cellRows[i];
            }
         }
        
    if (BattleView.unitOffsets == null)
        BattleView.unitOffsets =
           this.scene.getHotspots(null, 6, 0, 0, 0);
 
    if (BattleView.slotPositions == null)
        BattleView.slotPositions =
           this.scene.getHotspots(null, 0xC, 0, 0, 0);
    
    if (BattleView.menuPositions == null)
        BattleView.menuPositions =
           this.scene.getHotspots(null, 0x11, 0, 0, 0);
    
    if (BattleView.rowOffsets == null)
        BattleView.rowOffsets = 
           this.scene.getHotspots(null, 0x2A, 0, 0, 0);
    
    if (BattleView.glyphPositions == null)
        BattleView.glyphPositions =
           this.scene.getHotspots(null, 0x2D, 0, 0, 0);

    if (create == true) {
       int idle = GameScreen.stage;
       game = new CardGame(this, null, idle, nameArray, finished);       
    } else { 
       if (game == null)
      	   game = new CardGame(this, null, GameScreen.stage, saveBytes);
       else
    	   game.restartTimer();    	       
    }
  }
  
	
/**
 * Enters the waiting phase: phase 1 moves to the given phase once delay ms have passed.
 */
private void setAnimState(int delay, int phase) {
	   animPhase = 1;
	   animDelay = delay;
	   nextPhase = phase;
	   animStartTime = System.currentTimeMillis();
}

/**
 * Plays the score count-up, one step per frame, from animIdx 2 down to 0. For each player it
 * waits, counts offset 0 up to the high part one step per frame, switches, counts offset 1 to the
 * low part, then marks the player done. A high part of 3 takes three frames, about 150 ms. For
 * animIdx 0 the final waits are skipped, and phase 100 then sets every flag and stops at 101.
 */
private void updateAnimation(Graphics g) {
    
	// Targets come from the player at rank animIdx. lastScores and rankArray must already be
	// filled, as finishLevel does before screen 16.
	int tX = lastScores[rankArray[animIdx] * 2 + 1];
	int tY = lastScores[rankArray[animIdx] * 2];	

    switch(animPhase) { 
    case 0:
    	   
    	animOffsetArray[0] = 0;
    	animOffsetArray[1] = 0;
	    	
    	animIdx = 2;
    	animActive = false;
    	animSwitch = false;
    	for (int i = 0; i < 3; i++)
    		animFlagArray[i] = false;
    	
    	setAnimState(500, 3);
        break;

    case 1:
           if (System.currentTimeMillis() - animStartTime > animDelay) {
              animPhase = nextPhase;
           }
           break;    
    case 2:
        setAnimState(500, 3);
        break;

    case 3:
    	animActive = true;
        animPhase = 4;
        break;
      
    case 4:
    	if (animOffsetArray[0] != tX) {
    		if (tX < 0) {
    			animOffsetArray[0]--;	
    		} else { 
    		    animOffsetArray[0]++;
    		}
        } else {
    	    setAnimState(500, 5);
        }
    	break;
    case 5:
    	animSwitch = true;
    	// Slight delay
    	setAnimState(100, 6);
        break;
        
    case 6:
    	if (animOffsetArray[1] != tY) {
    		if (tY < 0) {
    			animOffsetArray[1]--;	
    		} else { 
    		    animOffsetArray[1]++;
    		}
        } else {
        	if (animIdx == 0)
        		animPhase = 7;
        	else
        	    setAnimState(500, 7);
        }
    	break;
        
     case 7:
  	    animFlagArray[animIdx] = true;
    	 animActive = false;
     	 animSwitch = false;
     	
     	 animOffsetArray[0] = 0;
     	 animOffsetArray[1] = 0;
     	 
     	 if (animIdx == 0)
     		 animPhase = 8;
     	 else
           setAnimState(500, 8);
         break;

     case 8:
    	if (animIdx == 0)
    		animPhase = 100;
    	else {
           animIdx--;
           animPhase = 2;
    	}
        break;
     case 100:
  	     animActive = false;
     	 animSwitch = false;
     	for (int i = 0; i < 3; i++)
     		animFlagArray[i] = true;
     	animPhase = 101;
    	    
        break;
    }
}

   /**
    * Takes the absolute value of a random int and reduces it modulo range; -17 with range 5 gives
    * 2. range must be above 0, because % by 0 throws.
    */
   public static int randomInt(int range) {
	         int v = random.nextInt();
	         if (v <= 0) 
	             v = -v;
	         return v % range;
	      }

/**
 * Sets the scroll layout from stage rows 83 to 86. For stage 5 on a 240x320 screen, that gives x
 * 20, y 67, width 200 and height 198.
 */
public void
drawMenuSmall(int idx) { 
    scene.setLayout(new int[] {
    		getTableValue(83), 
    		getTableValue(84), 
    		GameScreen.screenWidth - getTableValue(83) * 2, 
    		GameScreen.screenHeight - getTableValue(84) - getTableValue(85), 
    		1, 0, 0, 
    		3, 3, 1, 3, 2, 
    		getTableValue(86), 
    		5, idx, 3, 3, 3});
}

/**
 * Same scheme as drawMenuSmall, but with rows 87 to 90 for margins and spacing.
 */
public void
drawMenuMedium(int idx) { 
    scene.setLayout(new int[] {
    		getTableValue(87), 
    		getTableValue(88), 
    		GameScreen.screenWidth - getTableValue(87) * 2, 
    		GameScreen.screenHeight - getTableValue(88) - getTableValue(89), 
    		1, 0, 0, 
    		3, 3, 1, 3, 2, 
    		getTableValue(90), 
    		5, idx, 3, 3, 3});
}  
 
/**
 * Uses separate left and right margins (rows 91 and 93) and top and bottom margins (92 and 94).
 * For stage 5 on a 240x320 screen, that gives width 190 and height 115.
 */
public void
drawMenuLarge(int idx) { 
  scene.setLayout(new int [] {
		getTableValue(91), 
		getTableValue(92), 
		GameScreen.screenWidth - getTableValue(91) - getTableValue(93), 
		GameScreen.screenHeight - getTableValue(92) - getTableValue(94), 
		1, 0, 0, 
		3, 3, 1, 3, 2, 
		getTableValue(95), 
		5, idx, 3, 3, 3});				
  }

   /**
    * Turns sound on globally, builds the player over the resource paths, and passes the priority
    * string to it.
    */
   private void
   initResources(String priority) {
      SoundPlayer.enabled = true;
      soundPlayer = new SoundPlayer(midlet, this,
	     pathArray);
      soundPlayer.setThreadPriority(priority);
   }

  /**
   * With on false it stops the sound that is playing instead of starting one. sound must be 0..6
   * to index soundIds and the paths.
   */
  private void 
   playSound(int sound, boolean on) {
      if (!on) {
         soundPlayer.stopCurrent();
         return;
      }
  
   soundPlayer.play(sound, soundIds[sound]);
   }

   // Index of the touch button containing the point, or -1
   private int
   	   findTouchArea(int x, int y) { 

   	// Edges are inclusive, so a point exactly on x+width still hits. The first matching button
   	// wins.
   	for (int i = 0; i < touchAreas.length; i++) {
    
           if (x < touchAreas[i][0] ||
                   y < touchAreas[i][1] ||
                   x > touchAreas[i][0] + touchAreas[i][2] ||
                   y > touchAreas[i][1] + touchAreas[i][3])  
              continue;                 
        
           return i;
      }
      
       return -1;
   }
   
   
   /**
    * A touch outside every button leaves touchDown false. Inside a button, touchDown is set before
    * mapKey runs, so heldKey comes from the button, not from the last key.
    */
   protected void
   pointerPressed(int x, int y) {
       if (!hasTouch)
           return;
       
      this.touchX = x;
      this.touchY = y;   
      touchIdx = findTouchArea(x,y);    
       lastTouch = touchIdx;
           
       if (touchIdx < 0) {
           touchDown = false;
       } else {
           touchDown = true;
        
           if (heldKey == -1) { 
              heldKey = mapKey(currentKey);
       }
   }
    
   }
 
   
   
   /**
    * Dragging does not change the touched button.
    */
   protected void
   pointerDragged(int x, int y) {
       if (!hasTouch)
           return;
   }

   
   /**
    * Ends the hold and notifies the game. touchDown stays true and touchIdx is looked up again at
    * the release point, so the next frame acts on the button under the finger. A release outside
    * every button gives -1, and mapKey then returns -1.
    */
   protected void
   pointerReleased(int x, int y) {
       if (!hasTouch)
           return;
      
       lastKeyCode = -1;
       
       heldKey = -1;
        
       if (game != null)
         game.onEnter();    
          
       if (touchDown) { 
          touchIdx = findTouchArea(x,y);
          lastTouch = touchIdx;

          this.touchX = x;
          this.touchY = y;
   }
   }
 
}
