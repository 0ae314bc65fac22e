import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class KimPossibleCanvas extends GameCanvas {

    /**
     * All of the canvas state is static. Every instance of this class shares it, and it lives as
     * long as the class stays loaded.
     */
    private static int currAppState;
    private static int prevAppState;
    private static int nextAppState;
    private static boolean pendingStateChange;
    private static boolean paintingCompleted;
    private static int frameNum;
    private static boolean softkeySwapped;

    private static int currMenuItem;
    private static int prevMenuItem;
    private static int currMaxMenuItem;
    private static boolean mainMenuFirstTime;
    private static boolean mainMenuChangeFrame;
    private static int     mainMenuFirstItem;
    private static boolean anythingSaved;
    private static boolean storyMode;
    private static boolean minigameScheduled;
    private static boolean gotoStageSelection;
    private static boolean gamePaused;
    private static boolean gameOver;
    private static boolean gameExitConfirmation;
    private static int pauseOptionsTexts[];
    private static boolean firstStart;
    private static int mainOptionsTexts[] = {19, 97};
    private static int miniGameEndMenu[] = {86, 22};

    private static int gameStatus;
    private static int waitEndAnim;
    private static boolean saveRequest;
    private static int currLevel;
    private static int maxActualLevel;

    /**
     * These codes start at 1, so 0 matches none of them.
     */
    private static final int PLAYER_LOSE_BATTERY    = 1;
    private static final int PLAYER_WIN_BATTERY     = 2;
    private static final int PLAYER_LOSE_LIFE		= 3;
    private static final int PLAYER_WIN_LIFE		= 4;
    private static final int PLAYER_TIME_UP         = 5;
    
    private static final int NUMBER_OF_PLAFORM = 5;
	private static final int EGG_PLATFORM_SPEED_SCROLL    = 2;
    private static int  eggGameStatus;
    private static int  eggCurrentLevel;
    private static int  eggLife;
    private static int  eggCurrPlaform;
    private static int  eggStatus;
    private static int 	eggPlaformX[];
    private static int 	eggPlaformY[];
    private static int 	eggPlaformIncX[];
    private static int 	eggPlaformFlags;
    private static int 	eggBatLifes;

    private static int batLifes;
    private static int batPerMinigame;
    private static int minigameScore;
    private static int minigameBestScore;
    private static byte bestGameScores[];
    
    private static byte unlockLevelsStatus[];
    private static byte highscoreLevels[];
    private static int  highscorePoints[];
    
    private static int totalResult;
    private static int levelScore;
    
// GAME HUD DATA AND CONSTANTS
    private static int largeNumbersWidth;
    private static int largeNumbersHeight;
    private static int smallNumbersWidth;
    private static int smallNumbersHeight;

    private static int activeAnimBlockId;

    private static int cursorCol;
    private static int cursorRow;

/**
 * Separate bits, so one byte of bgMapFlags can hold both marks.
 */
private static final int BG_FLAG_TILE_LOCKED = 1;
private static final int BG_FLAG_TILE_DIRTY = 2;
private static byte bgMapFlags[];

    private static int   gameHudW;
    private static int   gameHudH;
    
private static final int KIM_COME = 0;
private static final int KIM_LEAVE = 1;
private static final int KIM_STAND = 2;
private static final int KIM_JUMPING = 3;

private static int kimStatus;
private static int kimDir;
private static int kimRow;
private static int kimCol;
private static int kimPrevRow;
private static int kimPrevCol;
private static boolean kimHitOrShield;
private static boolean kimNeedFlipRendering;

private static final int TOOL_STATUS_NONE = 0;
private static final int TOOL_STATUS_CREATE = 1;
private static final int TOOL_STATUS_ALIVE = 2;
private static final int TOOL_STATUS_REMOVE = 3;

private static int toolRow;
private static int toolCol;
private static int toolTime0;
private static int toolActiveDelay;
private static boolean toolBlinkOn;
private static int toolId;
private static int toolStatus;
private static int toolImgWidth;
private static int toolImgHeight;

    
private static final int MAX_NUMBER_OF_LASER = 4;
private static int laserProps[];
private static int laserState;
private static int laserIndex;
private static final int LASER_FREQUENCY = 5000;
private static final int LASER_GEN_DELAY = 250;
private static final int LASER_LIFE_DELAY = 1000;
private static int countLaser;
private static int countCreatLaser;
private static int waitLaserDrizzling;

/**
 * Five equal entries. An index outside 0..4 throws ArrayIndexOutOfBoundsException.
 */
private static final int levelDifficult[] = {
    2000, 2000, 2000, 2000, 2000,
};

/**
 * Keeps the low four bits of a cell byte, so at most 16 cell types fit. For example, 0x37 &
 * CELL_TYPE_MASK gives 7.
 */
private static final int CELL_TYPE_MASK   = 0x000F;

private static int mapBaseX;
private static int mapBaseY;
private static int tileWidth;
private static int tileHeight;
private static int numRows;
private static int numColumns;
private static byte[] currMap;
private static byte[] currStepChange;
private static int stepLimit;
private static int gameTime;
private static int maxGameTime;
private static long timeToChange;
private static boolean updateGameTime;
private static int lifes;
private static byte[] initMap;

// Dialog
private static final int DIALOG_MAX_LINES = 32;

private static int  currDialog;
private static boolean updateDialog;
private static String wadeDialog[];
private static String kimDialog[];
private static String textDialog[];
/**
 * Each DIALOG_* value is a single bit. An entry of dialogProp can OR several of them, and each is
 * tested on its own.
 */
private static final int DIALOG_KIM_WADE      = 0x0001;
private static final int DIALOG_HAS_HOWTO     = 0x0002;
private static final int DIALOG_HAS_ATTENTION = 0x0004;
private static final int DIALOG_HAS_SHORTCUT  = 0x0008;
private static final int DIALOG_HAS_BOMB      = 0x0010;
private static final int DIALOG_HAS_BATTERY   = 0x0020;
private static final int DIALOG_HAS_TIMESTOP  = 0x0040;
private static final int DIALOG_HAS_LASER     = 0x0080;
private static final int DIALOG_HAS_TILE      = 0x0100;
private static int bgdCorrection = 0;
/**
 * One flag set per dialog entry, 22 entries in all. An index outside 0..21 throws
 * ArrayIndexOutOfBoundsException.
 */
private static final short dialogProp[]   =
{
    DIALOG_KIM_WADE,
    DIALOG_KIM_WADE,
    DIALOG_KIM_WADE,
    DIALOG_KIM_WADE,
    DIALOG_HAS_HOWTO,
    DIALOG_HAS_HOWTO,
    DIALOG_HAS_TILE | DIALOG_HAS_ATTENTION | DIALOG_KIM_WADE,
    DIALOG_HAS_ATTENTION | DIALOG_KIM_WADE,
    DIALOG_HAS_TIMESTOP | DIALOG_KIM_WADE,
    DIALOG_KIM_WADE,
    DIALOG_HAS_BOMB | DIALOG_KIM_WADE,
    DIALOG_KIM_WADE,
    DIALOG_HAS_SHORTCUT | DIALOG_KIM_WADE,
    DIALOG_KIM_WADE,
    DIALOG_HAS_LASER | DIALOG_KIM_WADE,
    DIALOG_KIM_WADE,
    DIALOG_HAS_BATTERY | DIALOG_KIM_WADE,
    DIALOG_KIM_WADE,
    DIALOG_HAS_TILE | DIALOG_HAS_ATTENTION | DIALOG_KIM_WADE,
    DIALOG_HAS_ATTENTION | DIALOG_KIM_WADE,
    DIALOG_HAS_TILE | DIALOG_HAS_ATTENTION | DIALOG_KIM_WADE,
    DIALOG_HAS_ATTENTION | DIALOG_KIM_WADE,
};
private static int dialogTitle = -1;
private static int dialogTile  = -1;
private static int   dialogIndex;
private static byte dialogSizes[];

private static boolean redrawHud;

private static final int MAINMENU_KIM_ANIM_DELAY = 130;

private static final int MAX_IDS_SAVED = 32;

private static final int MENU_FIRSTITEM_ID  = 0;
private static final int MENU_KIM_COMING_ID = 1;
private static final int MENU_KIM_STILL1_ID = 2;
private static final int MENU_KIM_STILL2_ID = 3;
private static final int MENU_KIM_STILL3_ID = 4;
private static final int MENU_ARROW_LF_ID   = 5;
private static final int MENU_ARROW_RH_ID   = 6;
private static final int MENU_GAME_TITLE_ID = 7;
private static final int MENU_HELP_CTRLS_ID = 8;
private static final int MENU_FIRST_ICON_ID = 9;

private static final int ELEVATOR_ID          = 0;
private static final int ELEVATOR_BG_ID       = 1;
private static final int ELEVATOR_TARGET_ID   = 2;
private static final int ELEVATOR_ARROW_ID    = 3;
private static final int ELEVATOR_KIM_ID      = 4;
private static final int ELEVATOR_RED_NUM0_ID = 5;

private static final int EGG_HUD_BG_ID      = 0;
private static final int EGG_GEAR_ID        = 1;
private static final int EGG_BIG_NUM0_ID    = 2;
private static final int EGG_LIFE_ID        = 3;
private static final int EGG_BLACK_BLOCK_ID = 4;
private static final int EGG_CHAIN_UP_ID    = 5;
private static final int EGG_CHAIN_DN_ID    = 6;
private static final int EGG_READYGO_ID     = 7;
private static final int EGG_PLATFORM_ID    = 8;
private static final int EGG_EGG_ID         = 9;
private static final int EGG_RESTART_ID     = 10;
private static final int EGG_BACK_ID        = 11;
private static final int EGG_KEYCARD_ID     = 12;
private static final int EGG_BATTERY_ID     = 13;
private static final int EGG_SMALL_X_ID     = 14;
private static final int EGG_SMALL_NUM0_ID  = 15;
private static final int EGG_ARROW_LF_ID    = 16;
private static final int EGG_ARROW_RH_ID    = 17;
private static final int EGG_ARROW_SK_ID    = 18;

private static final int GAME_HUD_BG_ID           = 1;
private static final int GAME_ARROW_SK_ID         = 2;
private static final int GAME_KIM_HEAD_ID         = 3;
private static final int GAME_CURSOR_ID           = 4;
private static final int GAME_FIRST_BLOCK_ID      = 5;
private static final int GAME_BLOCK_REF_ID        = 6;
private static final int GAME_BOMB_ID             = 7;
private static final int GAME_CANDLE_ID           = 8;
private static final int GAME_BATTERY_ID          = 9;
private static final int GAME_SMALL_X_ID          = 10;
private static final int GAME_SMALL_NUM0_ID       = 11;
private static final int GAME_KIM_ID              = 12;
private static final int GAME_ANIM_FIRST_BLOCK_ID = 13;
private static final int GAME_READYGO_ID          = 14;
private static final int GAME_STAGE_CLEAR_ID      = 15;
private static final int GAME_FIRST_TOOL_ID       = 16;
private static final int GAME_BLOCK_TOOL_ID       = 17;
private static final int GAME_EXPLOSION_ID        = 18;
private static final int GAME_KIM_HIT1_ID         = 19;
private static final int GAME_KIM_HIT2_ID         = 20;
private static final int GAME_KIM_SHIELD_ID       = 21;
private static final int GAME_ARROW_LF_ID         = 22;
private static final int GAME_ARROW_RH_ID         = 23;
private static final int GAME_LASER_TOP_ID        = 24;
private static final int GAME_LASER_SIDE_ID       = 25;
private static final int GAME_DRIZZLING_TOP_ID    = 26;
private static final int GAME_DRIZZLING_SIDE_ID   = 27;
private static final int GAME_GAMEOVER_ID         = 28;

private static final int BRIEF_RADIO_ID         = 0;
private static final int BRIEF_KIM_1_ID         = 1;
private static final int BRIEF_KIM_2_ID         = 2;
private static final int BRIEF_DAD_ID           = 3;
private static final int BRIEF_WADE_ID          = 4;
private static final int BRIEF_NOISE_ID         = 5;
private static final int BRIEF_FIRST_BLOCK_ID   = 6;
private static final int BRIEF_TIME_TOOL_ID     = 7;
private static final int BRIEF_BOMB_TOOL_ID     = 8;
private static final int BRIEF_BATTERY_TOOL_ID  = 9;
private static final int BRIEF_SHORTCUT_TOOL_ID = 10;
private static final int BRIEF_LASER_ID         = 11;
private static final int BRIEF_ARROW_UP_ID      = 12;
private static final int BRIEF_ARROW_DN_ID      = 13;

private static final int EVAL_RADIO_ID  = 0;
private static final int EVAL_WADE_ID   = 1;
private static final int EVAL_PANEL_ID  = 2;
private static final int EVAL_CORNER_ID = 3;

private static final int END_RADIO_ID      = 0;
private static final int END_DAD_KIM_ID    = 1;
private static final int END_KIM_ID        = 2;
private static final int END_GAME_TITLE_ID = 3;
private static final int END_ARROW_UP_ID   = 4;
private static final int END_ARROW_DN_ID   = 5;
private static final int END_DRAKKEN_ID    = 6;

/**
 * EGG_DEAD is 0, so a zeroed eggStatus reads as EGG_DEAD. The live states run from 4 to 7.
 */
private static final int EGG_SPAWN  = 4;
private static final int EGG_STAND  = 5;
private static final int EGG_JUMP   = 6;
private static final int EGG_CROUCH = 7;
private static final int EGG_DEAD   = 0;

private static int refIds[];
private static String cmd1String;
private static String cmd2String;

// LOADING INDEX
    private static int   splashscreenLogo;
    private static int   loadingState;
    private static int   loadingStep;
	private static boolean  loadingPaused;
	private static boolean  loadingCompleted;
    /**
     * Separate step budgets for the initial load (16) and a game load (5).
     */
    private static final int MAX_INIT_LOADING_STEPS = 16;
    private static final int MAX_GAME_LOADING_STEPS = 5;

    private static int lastKeyTyped;
    private static int lastKeyReleased;

    private static final byte GS_SPLASH_A  =   0;
    private static final byte GS_SPLASH_B  =   1;
    private static final byte GS_GENERICBG =   2;
    private static final byte GS_MAINMENU  =   3;
    private static final byte GS_EGGBG     =   4;
	private static final byte GS_EGG       =   5;
	private static final byte GS_GAME      =   6;
    private static final byte GS_KIM       =   7;
private static final byte GS_COMMONS    =   8;
    private static final byte GS_DIALOG    =   9;
    private static final byte GS_GAMEBG    =  10;
private static final byte GS_END        =  11;
private static final byte GS_GAMETITLE  =  12;

    private static SpriteFrame[] gsSplashscreenA;
    private static SpriteFrame[] gsSplashscreenB;
    private static SpriteFrame[] gsMainMenu;
    private static SpriteFrame[] gsEgg;
    private static SpriteFrame[] gsEggBg;
    private static SpriteFrame[] gsGame;
    private static SpriteFrame[] gsKim;
    private static SpriteFrame[] gsCommons;
    private static SpriteFrame[] gsDialog;
    private static SpriteFrame[] gsGameBg;
	private static SpriteFrame[] gsEnd;
	private static SpriteFrame[] gsGameTitle;

/**
 * 0x40 lies above every ENTITY_FLAG bit (0x01 to 0x08), so the allocated mark can share a byte
 * with those flags.
 */
private static final int ENTITY_ALLOCATED       = 0x40;
/**
 * The XFORM values reuse bits 0x01 and 0x02, which are also ENTITY_FLAG_HAS_ANIMATION and
 * ENTITY_FLAG_VISIBLE. So a transform and the entity flags cannot be OR-ed into the same byte
 * without clashing.
 */
private static final int ENTITY_XFORM_NONE      = 0x00;
private static final int ENTITY_XFORM_FLIPX     = 0x02;
private static final int ENTITY_XFORM_FLIPY     = 0x01;
/**
 * Equals ENTITY_XFORM_FLIPX | ENTITY_XFORM_FLIPY (0x02 | 0x01).
 */
private static final int ENTITY_XFORM_FLIPXY    = 0x03;
private static final int ENTITY_FLAG_HAS_ANIMATION  = 0x01;
private static final int ENTITY_FLAG_VISIBLE        = 0x02;
private static final int ENTITY_FLAG_SELF_UPDATE    = 0x04;
private static final int ENTITY_FLAG_PLAYING        = 0x08;
private static byte[] entityFlags;
private static int[]  entityIds;
private static byte[] entityGobList;
private static int[]  entityX0;
private static int[]  entityY0;
private static int[]  entityX;
private static int[]  entityY;

private static int holdKeyTime0;
private static int fadeComponent;
private static int fadeIncrement;
private static int waitPresskey;

private static int blinkTime0;
private static int blinkDelay;
private static boolean blinkOn;
private static final int BLINK_DELAY = 400;

private static final int AUDIO_REQUEST_NONE         = 0;
private static final int AUDIO_REQUEST_PLAY         = 1;
private static final int AUDIO_REQUEST_STOP         = 2;
private static final int AUDIO_REQUEST_RELEASE      = 3;
private static final int AUDIO_REQUEST_RELEASE_ALL  = 4;

/**
 * Single-bit flags, combined in audioFlags.
 */
private static final int AUDIO_FLAGS_PENDING_REQUEST    = 0x0001;
private static final int AUDIO_FLAGS_REQUIRE_RELEASE    = 0x0002;
    
private static int audioActiveSampleId;
private static int audioFlags;
private static int audioRequestType;
/**
 * Pairs with audioRequestType. AUDIO_FLAGS_PENDING_REQUEST is its own bit, apart from
 * AUDIO_FLAGS_REQUIRE_RELEASE.
 */
private static int audioRequestSampleId;
private static final int CHANNEL_SOUND  = 0;

private static SoundPlayer mediaManager;

private static byte[] animationSlots;
private static final int FIRST_FREE_SLOT = 0;
/**
 * Same bit as ENTITY_ALLOCATED (0x40).
 */
private static final int ANIMATION_SLOT_ALLOCATED = 0x40;

    private static int[] _xywh = new int[4];

    /**
     * Fixed capacity of the key buffer. keysBuffer is sized from this constant, and
     * resetKeysBuffer clears exactly this many slots.
     */
    private static final int KEYS_BUFFER_SIZE = 8;
    private static int   keysBufferIndex = 0;
    private static int   keysBufferCurrIndex = 0;
    private static int[] keysBuffer = new int[KEYS_BUFFER_SIZE];
/**
 * Static like the rest of the input state, so it is shared across instances.
 */
private static boolean menuSoftKey;
    
    public boolean blockSound;
    
    private static String  appVersion = "0.3.81";
    /**
     * Off at declaration. Nothing shown in this class switches it on.
     */
    private static boolean cheatsEnabled = false;
    private static final int CHEATS_STRING_LENGHT = 6;
    /**
     * Holds up to CHEATS_STRING_LENGHT (6) entries, all reset by the constructor.
     */
    private static int cheatsString[] = new int[CHEATS_STRING_LENGHT];
    private static int cheatsCounter = 0;
    private static int cheatsTime0 = 0;
    private static boolean soundEnabled = false;
    public GMIDlet kimpossiblemidlet;
    
    private static byte  mainMenuItemId[];
    private static byte  mainMenuAnimIndex[];
    
//Simple loading
    private static int loading_r0 = 0x08;
    private static int loading_r1 = 0x29;
    private static int loading_g0 = 0x5b;
    private static int loading_g1 = 0xb5;
    private static int loading_b0 = 0xc6;
    private static int loading_b1 = 0xde;
    /**
     * Per-step colour increments: span divided by 16, plus 1 to round up, so 16 steps always reach
     * or pass the end value. Red: (0x29 - 0x08) / 16 + 1 = 33 / 16 + 1 = 3. Green: 90 / 16 + 1 =
     * 6. Blue: 24 / 16 + 1 = 2.
     */
    private static int loading_sr = (loading_r1 - loading_r0) / 16 + 1;
    private static int loading_sg = (loading_g1 - loading_g0) / 16 + 1;
    private static int loading_sb = (loading_b1 - loading_b0) / 16 + 1;

    public int flagCounter = 0;
    
private static final byte RMS_VERSION       = 0x01;
private static final int _SIZE_OF_BYTE      =    1;
private static final int _SIZE_OF_INT       =  4;

private static final int RMS_HEADER_SIZE    =  5;
private static final int RMS_GAME_DATA_SIZE =  6;
private static final int RMS_BESTSCORE_SIZE = 50;
private static final int RMS_HIGHSCORE_SIZE = 25;
private static final int RMS_UNLOCKSTATUS_SIZE  = 50;
/**
 * Total record size: 5 + 6 + 50 + 50 + 25 = 136 bytes. Changing any section size changes this
 * total.
 */
private static final int RMS_DATA_LENGTH    = RMS_HEADER_SIZE + RMS_GAME_DATA_SIZE +
                                              RMS_BESTSCORE_SIZE + RMS_UNLOCKSTATUS_SIZE +
                                              RMS_HIGHSCORE_SIZE;
// TEXT SCREEN 
private static int  textScreenX;
private static int  textScreenY;
private static int  textScreenW;
private static int  textScreenH;
private static int  textScreenColor1;
private static int  textScreenNbrTitleLines = 0;
private static String   textLine[];
private static String   textScreenStrings[];
private static short textProperties[];
private static int  textScreenScrollSize;
private static int  textScreenNbrLines;
private static int  textScreenColor0;
private static int  textScreenFirstLineIndex;
private static boolean  textScreenReachedBottom;

/**
 * Each TEXT_SCREEN_* value is a single bit, so one short in a Props array can carry several styles
 * at once.
 */
private static final int TEXT_SCREEN_BOLD       = 0x0001;
private static final int TEXT_SCREEN_LEFT       = 0x0002;
private static final int TEXT_SCREEN_HCENTER    = 0x0004;
private static final int TEXT_SCREEN_MEDIUM     = 0x0008;
private static final int TEXT_SCREEN_COLOR1     = 0x0010;
private static final int TEXT_SCREEN_SHADOW     = 0x0020;
private static final int TEXT_SCREEN_ICON       = 0x0040;

private static int msElapsedAcc;
/**
 * Minimum scroll duration, in milliseconds as the name states.
 */
private static final int MIN_SCROLL_DURATION_MS    = 50;

private static String helpTextLine[];
private static short  helpTextProperties[];
private static int    helpTextNbrLines;

// text resource ids
private static final int    HelpIDs[] =
{
    74,
};

private static final short  HelpProps[] = 
{
     TEXT_SCREEN_LEFT,
};

// text resource ids; negative entries are placeholders
private static final int    AboutIDs[]  =
{
    -1,
    35,
    -2, 
    38
};

private static final short  AboutProps[]   = 
{
    TEXT_SCREEN_HCENTER,
    TEXT_SCREEN_HCENTER,
    TEXT_SCREEN_HCENTER,
    TEXT_SCREEN_HCENTER,
    TEXT_SCREEN_HCENTER,
    TEXT_SCREEN_HCENTER,
    TEXT_SCREEN_HCENTER,
};

// text resource ids of the main menu entries
private static  int    mainMenuItems[] = 
{
    90,
    91,
    92,
    93,
    94,
    95,
    96,
    4,
};

/**
 * Text resource ids for this menu's entries, in display order.
 */
private static  int    continueMenuItems[] = 
{
    85,
    12,
};

private static final int NULL_FONT = -1;
private static final int SMALL_FONT = 1;
private static final int LARGE_FONT = 2;
private static final int LARGE_FONT_ACTIVE = 3;

private static Random randomClass;
private static int fontHeight;

/**
 * Both read and write indices return to 0 together and every slot is zeroed, so nothing typed
 * before the reset can be read afterwards.
 */
private static void      resetKeysBuffer() {
    keysBufferIndex = 0; keysBufferCurrIndex = 0; for (int i = 0; i < KEYS_BUFFER_SIZE; ++i) { keysBuffer[i] = 0; } 
}

public KimPossibleCanvas(GMIDlet kimpossiblemidlet)
{
    // The same object is passed to the superclass and cast to MIDlet below. A GMIDlet that is not
    // a MIDlet makes the cast throw ClassCastException.
    super(kimpossiblemidlet);
    cheatsCounter = 0;
    // Clears all six slots of cheatsString. The count here must match CHEATS_STRING_LENGHT, so
    // changing that length means changing this line. The array is static, so creating another
    // canvas also clears what an earlier one collected.
    cheatsString[0] = cheatsString[1] = cheatsString[2] = cheatsString[3] = cheatsString[4] = cheatsString[5] = -1;

    String s;
    // getAppProperty returns null when the attribute is absent. In that case soundEnabled keeps
    // its earlier value. Sound is switched on only by the exact, case-sensitive text "true"; any
    // other value switches it off.
    s = ((MIDlet)kimpossiblemidlet).getAppProperty("sound-enabled");
    if (s != null) soundEnabled = ((String) s).equals("true");
    
    // When MIDlet-Version is absent, appVersion keeps the value it was given at its declaration.
    s = ((MIDlet)kimpossiblemidlet).getAppProperty("MIDlet-Version");
    if(s != null)
    	appVersion = s;
    
    this.kimpossiblemidlet = kimpossiblemidlet;
}

}
