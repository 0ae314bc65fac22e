/*
 * Runs a grid puzzle, a platform minigame, menus, briefings, an ending and loading screens on a
 * MIDP canvas, all through static fields selected by currAppState. Each tick, tickGameLogic reads
 * keys, applies any state queued by registerStateChange, serves one pending audio request and
 * calls the gameLogic_ method for the state. paintGameView calls the matching gamePaint_ method
 * and then writes a pending save. changeState clears the entity table and rebuilds it for the new
 * screen, storing slot numbers in refIds under fixed indices so later logic and paint code can
 * find them. Dirty flags on an 11 by 11 background grid and on each map cell limit redraws, and
 * the painters clear them after drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Almost all state is static, so it is shared by every instance of the canvas. Calls not defined
 * in this class, such as key states, elapsed time, fonts, animation playback and resource loading,
 * are inherited from the GameCanvas hierarchy.
 */
public class KimPossibleCanvas extends GameCanvas {


    /**
     * currAppState selects the logic and paint branch on every tick. changeState copies
     * nextAppState into it and keeps the old value in prevAppState, which several right-softkey
     * handlers use as the return target.
     */
    private static int currAppState;
    private static int prevAppState;
    private static int nextAppState;
    /**
     * registerStateChange sets this flag and changeState clears it. tickGameLogic checks it before
     * any state logic, so a queued change takes effect at the start of the next tick. The language
     * screen calls changeState directly instead of waiting.
     */
    private static boolean pendingStateChange;
    /**
     * paintGameView clears this flag at its start and sets it at its end. tickGameLogic returns at
     * once while it is false, which keeps logic from running ahead of a paint still in progress.
     */
    private static boolean paintingCompleted;
    /**
     * frameNum wraps back to 1 before it reaches Integer.MAX_VALUE. tickGameLogic reseeds random
     * from the clock on every 127th frame.
     */
    private static int frameNum;
    private static boolean softkeySwapped;

    /**
     * currMenuItem is the selected row of whichever menu is active, and currMaxMenuItem is that
     * menu's row count. Up and down handling wraps on currMaxMenuItem, so each menu must set it
     * before navigation starts.
     */
    private static int currMenuItem;
    private static int prevMenuItem;
    private static int currMaxMenuItem;
    /**
     * The main menu ignores navigation keys while this flag is true. It clears when the intro
     * animation of entity refIds[1] ends in state 5, and after that later visits skip the intro.
     */
    private static boolean mainMenuFirstTime;
    /**
     * Set when the menu selection moves. For MAINMENU_KIM_ANIM_DELAY ms afterward, the up or down
     * pose entity is shown in place of the still pose.
     */
    private static boolean mainMenuChangeFrame;
    private static int     mainMenuFirstItem;
    /**
     * Records whether a persistent record exists. Loading or storing sets it and
     * erasePersistentData clears it. Menu decisions use isAnythingSaved instead, which looks at
     * unlockLevelsStatus.
     */
    private static boolean anythingSaved;
    /**
     * True for a run of levels started by newGame. It makes the minigame skip its intro and lead
     * into the next level. It also allows bats to be placed and records a highscore when the run
     * ends.
     */
    private static boolean storyMode;
    /**
     * Set on the result screen (state 15) when a minigame follows the level. The screen then shows
     * the wadeDialog text with scroll arrows, and the next typed key starts the minigame.
     */
    private static boolean minigameScheduled;
    /**
     * Read by loading script 3. When set, loading finishes in stage selection (state 11) instead
     * of the main menu, and the flag is cleared.
     */
    private static boolean gotoStageSelection;
    /**
     * While true, gameLogic_Game and gameLogic_Minigame run gameLogic_Pause instead of play, and
     * the painters draw the pause box.
     */
    private static boolean gamePaused;
    /**
     * playerAction sets this when lives drop below zero or time runs out. After that,
     * gameLogic_Game only forces the background dirty, and gamePaint_Game draws the end texts
     * instead of the field.
     */
    private static boolean gameOver;
    /**
     * This is the second page of the pause box, asking whether to quit. The left softkey then
     * calls endGame, and the right softkey returns to the pause menu through handleGamePause.
     */
    private static boolean gameExitConfirmation;
    /**
     * Text ids of the pause menu rows, filled in by initialize. In handlePauseMenuAction, row 0
     * toggles sound and row 1 opens the exit confirmation.
     */
    private static int pauseOptionsTexts[];
    private static boolean firstStart;
    /**
     * Text ids of the options screen rows. State 7 replaces the array with one holding only the
     * sound row when just one language exists, so row 1 (language selection) disappears.
     */
    private static int mainOptionsTexts[] = {19, 97};
    /**
     * Rows of the menu shown when the minigame ends. In handleMinigameEnding, index 0 restarts the
     * minigame and index 1 leaves through endGame.
     */
    private static int miniGameEndMenu[] = {KimPossibleCanvas.TXT_END_MINIGAME_CONT, KimPossibleCanvas.TXT_END_MINIGAME_EXIT};

    /**
     * Phase of a level in gameLogic_Game: 0 is the ready-go intro, 1 is play, 2 is the stage-clear
     * banner, 3 is the leave animation, and 4 is the result delay before the next state.
     */
    private static int gameStatus;
    /**
     * Bit set of animations the game waits for. Bit 12 is the jump, bit 13 the block change, and
     * bits 18 to 21 the entities stored at those refIds indices. Moves and laser hits are held
     * while bit 12 is set, and the player stands again only when the whole mask is zero.
     */
    private static int waitEndAnim;
    /**
     * Set whenever progress should be saved. paintGameView writes the record after drawing and
     * clears the flag, so several requests in one frame lead to one write.
     */
    private static boolean saveRequest;
    /**
     * currLevel is zero-based. maxActualLevel is one past the highest selectable level, and it
     * bounds stage selection and the cheat level keys.
     */
    private static int currLevel;
    private static int maxActualLevel;

    /**
     * Event codes for playerAction. Battery and life counts stay within 0 to 9, and TIME_UP ends
     * the game.
     */
    private static final int PLAYER_LOSE_BATTERY    = 1;
    private static final int PLAYER_WIN_BATTERY     = 2;
    private static final int PLAYER_LOSE_LIFE		= 3;
    private static final int PLAYER_WIN_LIFE		= 4;
    private static final int PLAYER_TIME_UP         = 5;
    
    private static final int NUMBER_OF_PLAFORM = 5;
	private static final int EGG_PLATFORM_SPEED_SCROLL    = 2;
    /**
     * Minigame phase: 1 is the intro waiting for a key, 2 the ready-go animation, 3 play, 4 the
     * end menu, 5 the egg leaving upward after a win, and 6 the final screen waiting for a key.
     * handleMinigameEnding sets 0 when leaving.
     */
    private static int  eggGameStatus;
    /**
     * Platforms still to climb. It drops by one for each landing on a higher platform, and the
     * minigame is won once it goes below EGG_MIN_LEVEL.
     */
    private static int  eggCurrentLevel;
    /**
     * Remaining falls. Each time the egg drops off the screen one is spent, and going below zero
     * ends the minigame.
     */
    private static int  eggLife;
    /**
     * Index of the platform the egg rides. Outside EGG_STATUS_UNFOLDING the egg's base position is
     * copied from this platform on every scroll step.
     */
    private static int  eggCurrPlaform;
    /**
     * Egg state, one of the EGG_STATUS_ values. The same number is passed as the animation id
     * within resource 3072, so each state has its own animation.
     */
    private static int  eggStatus;
    /**
     * Per-platform x, y and horizontal step for the platforms. y grows as the field scrolls down,
     * and a platform that falls far enough below the screen is reused at the top.
     */
    private static int 	eggPlaformX[];
    private static int 	eggPlaformY[];
    private static int 	eggPlaformIncX[];
    /**
     * Bit i marks a bat on platform i. Landing on that platform, or respawning on it after a fall,
     * clears the bit and adds one to eggBatLifes.
     */
    private static int 	eggPlaformFlags;
    /**
     * Bats collected in this minigame, capped at 9. On a win they are passed to playerAction as
     * PLAYER_WIN_BATTERY.
     */
    private static int 	eggBatLifes;

    /**
     * Count kept between 0 and 9 and saved with the progress. While it is above zero, a laser hit
     * spends one of these instead of a life.
     */
    private static int batLifes;
    /**
     * Bats placed so far in the current minigame. Placement stops at MAX_BATS_PER_MINIGAME.
     */
    private static int batPerMinigame;
    private static int minigameScore;
    private static int minigameBestScore;
    /**
     * Best remaining seconds per level, one byte each. The result screen shows it multiplied by
     * ten, and runLevel adds the entries for earlier levels to totalResult.
     */
    private static byte bestGameScores[];
    
    /**
     * A nonzero entry marks a level as reached. runGame sets the entry for every level started,
     * and the highest marked index sets maxActualLevel.
     */
    private static byte unlockLevelsStatus[];
    /**
     * Five-row highscore table that addHighscore keeps sorted by points, highest first. The level
     * column holds the zero-based level, or 50 for a run that reached the ending.
     */
    private static byte highscoreLevels[];
    private static int  highscorePoints[];
    
    /**
     * totalResult adds up level scores over a run, and levelScore is the seconds left on the last
     * cleared level. Both are shown multiplied by ten.
     */
    private static int totalResult;
    private static int levelScore;
    
// GAME HUD DATA AND CONSTANTS
    private static int largeNumbersWidth;
    /**
     * Digit sprite sizes, taken in changeState from the fifth digit entity, used to space
     * multi-digit numbers.
     */
    private static int largeNumbersHeight;
    private static int smallNumbersWidth;
    private static int smallNumbersHeight;

    /**
     * Entity slot playing the change animation of the cell the player jumped onto, or -1 when
     * there is none. While it is set, it is positioned and drawn at the cursor cell.
     */
    private static int activeAnimBlockId;

    /**
     * Target cell of the current move. It changes as soon as a jump starts, while kimRow and
     * kimCol change only when the jump animation ends.
     */
    private static int cursorCol;
    private static int cursorRow;

/**
 * Per-cell flags of the 11 by 11 grid of 12-pixel background cells. setBackgroundFlag skips LOCKED
 * cells, which lie under map tiles, but resetBackgroudStatus(true) still marks them.
 * gamePaint_Game redraws DIRTY cells and cleanupBackground clears the flag.
 */
private static final int BG_FLAG_TILE_LOCKED = 1;
private static final int BG_FLAG_TILE_DIRTY = 2;
private static byte bgMapFlags[];

    /**
     * Size of the HUD background entity. gameHudH is the height of the HUD band, and every
     * game-field position is placed below it.
     */
    private static int   gameHudW;
    private static int   gameHudH;
    
/**
 * Values for setKimStatus. Each one selects a different animation from resource 4097.
 */
private static final int KIM_COME = 0;
private static final int KIM_LEAVE = 1;
private static final int KIM_STAND = 2;
private static final int KIM_JUMPING = 3;

/**
 * kimStatus and kimDir are the last values passed to setKimStatus. gameLogic_Game checks kimStatus
 * to find the end of a jump.
 */
private static int kimStatus;
private static int kimDir;
private static int kimRow;
private static int kimCol;
/**
 * The cell before the last completed jump. Every tick the sprite box at this cell and at the
 * current cell is marked dirty, so the path between them is repainted.
 */
private static int kimPrevRow;
private static int kimPrevCol;
/**
 * True while a hit or shield animation replaces the normal sprite. Queued moves are not taken
 * while it is set, and gamePaint_Game draws the hit entities instead of the sprite.
 */
private static boolean kimHitOrShield;
/**
 * Mirror the player sprite horizontally. setKimStatus and the right move set it, and the left move
 * clears it.
 */
private static boolean kimNeedFlipRendering;

/**
 * Tool lifecycle run by manageTools. NONE may spawn a tool, CREATE plays the appear animation,
 * ALIVE waits for a pickup or a timeout, and REMOVE clears the tool after 200 ms.
 */
private static final int TOOL_STATUS_NONE = 0;
private static final int TOOL_STATUS_CREATE = 1;
private static final int TOOL_STATUS_ALIVE = 2;
private static final int TOOL_STATUS_REMOVE = 3;

private static int toolRow;
private static int toolCol;
/**
 * ms since the tool state began. During CREATE it also times the 150 ms blink of the appear
 * entity.
 */
private static int toolTime0;
/**
 * How long a tool stays in ALIVE before it times out: 3000 ms, 5000 for tool 2, and 9999 once tool
 * 3 has been picked up.
 */
private static int toolActiveDelay;
private static boolean toolBlinkOn;
/**
 * Offset of the tool's entity from refIds[16], or -1 when there is none. manageTools sets it to -1
 * at the start of every NONE tick.
 */
private static int toolId;
private static int toolStatus;
private static int toolImgWidth;
private static int toolImgHeight;

    
private static final int MAX_NUMBER_OF_LASER = 4;
/**
 * Per-laser position from initLevel. Entries 0 and 1 hold the x of vertical lasers, and entries 2
 * and 3 hold the y of horizontal lasers.
 */
private static int laserProps[];
/**
 * Laser phase: 0 is idle, 1 to 4 the warning for laser laserState-1, 5 to 8 the firing of that
 * laser, 9 a hit on the player, and 10 the reset back to idle.
 */
private static int laserState;
private static int laserIndex;
/**
 * A new laser is due once countCreatLaser passes LASER_FREQUENCY, plus a random term from
 * getRandomInt(1000, 3000), minus 20 ms per level.
 */
private static final int LASER_FREQUENCY = 5000;
private static final int LASER_GEN_DELAY = 250;
private static final int LASER_LIFE_DELAY = 1000;
private static int countLaser;
private static int countCreatLaser;
/**
 * One bit per laser whose warning animation is still playing. The warning phase waits until the
 * bit clears before the LASER_GEN_DELAY countdown starts.
 */
private static int waitLaserDrizzling;

/**
 * Modulus for the tool spawn roll, one entry per block of ten levels. Only rolls below 56 can
 * place a tool, so with 2000 about 56 of every 2000 rolls qualify.
 */
private static final int levelDifficult[] = {
    2000, 2000, 2000, 2000, 2000,
};

private static final int CELL_TYPE_MASK   = 0x000F;

/**
 * Screen position of map cell (0,0). changeState centres the map horizontally and in the space
 * below the HUD.
 */
private static int mapBaseX;
private static int mapBaseY;
private static int tileWidth;
private static int tileHeight;
private static int numRows;
private static int numColumns;
/**
 * One byte per cell, row-major. The low four bits hold the cell type and bit 0x10 is the dirty
 * flag.
 */
private static byte[] currMap;
/**
 * Three bytes read after each level's cells. Entry k is the tile offset drawn for cell type k, and
 * entry 2 also picks the HUD life icon and the briefing tile.
 */
private static byte[] currStepChange;
private static int stepLimit;
/**
 * Seconds left in the level. It drops once per wall-clock second while updateGameTime is set, and
 * its final value becomes the level score.
 */
private static int gameTime;
private static int maxGameTime;
/**
 * Wall-clock ms at which the next second is taken off gameTime.
 */
private static long timeToChange;
/**
 * Cleared while tool 3 is active, which freezes the level timer. Set again when the tool times
 * out.
 */
private static boolean updateGameTime;
/**
 * Starts at 3 for each level. Going below zero ends the game.
 */
private static int lifes;
/**
 * All level records loaded from resource 1025. Each record has numRows*numColumns cell bytes,
 * three step bytes and one step limit byte.
 */
private static byte[] initMap;

// Dialog
private static final int DIALOG_MAX_LINES = 32;

/**
 * Pages shown so far in the current briefing or ending sequence.
 */
private static int  currDialog;
private static boolean updateDialog;
/**
 * Line buffers of 32 entries filled by splitString. A null entry ends the lines, so callers clear
 * the buffers before reusing them.
 */
private static String wadeDialog[];
private static String kimDialog[];
private static String textDialog[];
/**
 * Bits of dialogProp. KIM_WADE means the page has a second text. The HAS_ bits choose the page
 * title and the tile shown under it.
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
/**
 * Top y of the background grid on the game screen. setBackgroundFlag subtracts it to turn screen y
 * into grid rows, and gamePaint_Game starts drawing cells at it.
 */
private static int bgdCorrection = 0;
/**
 * One entry per briefing page start, indexed by dialogIndex before the page advances it. Text ids
 * run on from 46, one per text.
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
/**
 * Index into dialogProp, and offset from text id 46, of the next text. Each page advances it by
 * one or two.
 */
private static int   dialogIndex;
/**
 * Number of texts in each page of the current briefing. The right softkey uses it to rewind
 * dialogIndex by whole pages.
 */
private static byte dialogSizes[];

/**
 * Requests a HUD repaint. gamePaint_Game and gamePaint_Minigame clear it after drawing the HUD.
 */
private static boolean redrawHud;

private static final int MAINMENU_KIM_ANIM_DELAY = 130;

/**
 * Named slot numbers for the refIds array on various screens. The code below mostly indexes refIds
 * with the raw numbers.
 */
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

private static final int EGG_SPAWN  = 4;
private static final int EGG_STAND  = 5;
private static final int EGG_JUMP   = 6;
private static final int EGG_CROUCH = 7;
private static final int EGG_DEAD   = 0;

/**
 * Entity slots that changeState saves under fixed indices for each screen. An index means
 * something different on each screen, so code may only use indices that the current state has set
 * up.
 */
private static int refIds[];
/**
 * Left and right softkey labels. A null label is not drawn, and handleSoftkeyEvents then ignores
 * that softkey.
 */
private static String cmd1String;
private static String cmd2String;

// LOADING INDEX
    private static int   splashscreenLogo;
    /**
     * Which loading script runs: 1 startup, 2 level, 3 main menu, 6 ending.
     */
    private static int   loadingState;
    /**
     * Step counter of the loading script. registerStateChange sets it to -1, and gameLogic_Loading
     * increments it after each call, so the preparation case -1 runs first.
     */
    private static int   loadingStep;
	/**
	 * Set on interrupt and cleared on resume. gameLogic_Loading does nothing while it is set.
	 */
	private static boolean  loadingPaused;
	private static boolean  loadingCompleted;
    private static final int MAX_INIT_LOADING_STEPS = 16;
    private static final int MAX_GAME_LOADING_STEPS = 5;

    /**
     * The one key code for this tick, mapped from the key bit states. Handlers that act on it
     * often reset it to 0 so later code in the same tick does not act on it again.
     */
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

    /**
     * Sprite frame sets loaded for each screen. getGobset maps an entity's gob number to one of
     * them, and sets no longer needed are set to null before others are loaded.
     */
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

private static final int ENTITY_ALLOCATED       = 0x40;
private static final int ENTITY_XFORM_NONE      = 0x00;
private static final int ENTITY_XFORM_FLIPX     = 0x02;
private static final int ENTITY_XFORM_FLIPY     = 0x01;
private static final int ENTITY_XFORM_FLIPXY    = 0x03;
private static final int ENTITY_FLAG_HAS_ANIMATION  = 0x01;
private static final int ENTITY_FLAG_VISIBLE        = 0x02;
private static final int ENTITY_FLAG_SELF_UPDATE    = 0x04;
private static final int ENTITY_FLAG_PLAYING        = 0x08;
/**
 * Entity flags: 0x01 means the entity is animated, 0x02 on scene, 0x04 frozen for updateEntity,
 * and 0x08 means an animation the game waits on.
 */
private static byte[] entityFlags;
/**
 * Frame index into the gob set for static entities, or the animation instance id for animated
 * ones. -1 marks a free slot.
 */
private static int[]  entityIds;
private static byte[] entityGobList;
/**
 * Base position set by code, to which the animation's accumulated motion in entityX and entityY is
 * added when painting.
 */
private static int[]  entityX0;
private static int[]  entityY0;
private static int[]  entityX;
private static int[]  entityY;

/**
 * Shared timer. Stage selection uses it for key repeat, the game for delays, and the ending for
 * the packed fade colour.
 */
private static int holdKeyTime0;
/**
 * Grey level and step of the ending fade. Once the ending pages have run, fadeIncrement is reused
 * as the scroll offset of the closing text.
 */
private static int fadeComponent;
private static int fadeIncrement;
/**
 * Mask of intro animations still running on the title screen. When it reaches zero the
 * press-any-key prompt blinks and a key moves on. Setting it to 0 also marks other text screens as
 * ready.
 */
private static int waitPresskey;

private static int blinkTime0;
private static int blinkDelay;
private static boolean blinkOn;
private static final int BLINK_DELAY = 400;

/**
 * Audio request codes stored by registerAudioRequest and served once per tick in tickGameLogic.
 */
private static final int AUDIO_REQUEST_NONE         = 0;
private static final int AUDIO_REQUEST_PLAY         = 1;
private static final int AUDIO_REQUEST_STOP         = 2;
private static final int AUDIO_REQUEST_RELEASE      = 3;
private static final int AUDIO_REQUEST_RELEASE_ALL  = 4;

private static final int AUDIO_FLAGS_PENDING_REQUEST    = 0x0001;
private static final int AUDIO_FLAGS_REQUIRE_RELEASE    = 0x0002;
    
private static int audioActiveSampleId;
private static int audioFlags;
private static int audioRequestType;
private static int audioRequestSampleId;
private static final int CHANNEL_SOUND  = 0;

private static SoundPlayer mediaManager;

/**
 * 64 animation instance ids: 0 is free and 1 reserved. addEntityToList reserves one for each
 * animated entity and removeEntity frees it.
 */
private static byte[] animationSlots;
private static final int FIRST_FREE_SLOT = 0;
private static final int ANIMATION_SLOT_ALLOCATED = 0x40;

    /**
     * Shared output buffer for getAnimationBounds. The getEntity methods read it right after the
     * call, so it holds only the latest query.
     */
    private static int[] _xywh = new int[4];

    private static final int KEYS_BUFFER_SIZE = 8;
    /**
     * Ring of 8 typed keys for the game screen. tickGameLogic appends at keysBufferIndex and
     * gameLogic_Game takes one per move at keysBufferCurrIndex, so presses made during a jump wait
     * their turn.
     */
    private static int   keysBufferIndex = 0;
    private static int   keysBufferCurrIndex = 0;
    private static int[] keysBuffer = new int[KEYS_BUFFER_SIZE];
/**
 * Set when a level is entered from the result screen. The briefing then offers a right softkey to
 * go back, and leaving that way does not return to stage selection.
 */
private static boolean menuSoftKey;
    
    /**
     * Set on resume. Audio requests then record their type and sample without raising the request
     * flag, until tickGameLogic sees a typed key and raises it.
     */
    public boolean blockSound;
    
    /**
     * Shown on the about screen. The constructor replaces it with the MIDlet-Version property when
     * that property is present.
     */
    private static String  appVersion = "0.3.81";
    /**
     * Toggled by the six-key sequence in the main menu. It opens all levels and turns on the level
     * and life keys in play and in the minigame.
     */
    private static boolean cheatsEnabled = false;
    private static final int CHEATS_STRING_LENGHT = 6;
    private static int cheatKeys[] = new int[CHEATS_STRING_LENGHT];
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
private static final int RMS_DATA_LENGTH    = RMS_HEADER_SIZE + RMS_GAME_DATA_SIZE +
                                              RMS_BESTSCORE_SIZE + RMS_UNLOCKSTATUS_SIZE +
                                              RMS_HIGHSCORE_SIZE;
// TEXT SCREEN 
private static int  textScreenX;
/**
 * Rectangle of the active text screen. drawTextScreen clips to its height, and the scrollbar sits
 * 4 px right of its width.
 */
private static int  textScreenY;
private static int  textScreenW;
private static int  textScreenH;
private static int  textScreenColor1;
private static int  textScreenNbrTitleLines = 0;
/**
 * Wrapped lines of the active text screen and their flags. The flags hold the TEXT_SCREEN_ bits,
 * LINE_PAINT_REF, and a reference digit in bits 8 to 15.
 */
private static String   textLine[];
private static String   textScreenStrings[];
private static short textProperties[];
private static int  textScreenScrollSize;
private static int  textScreenNbrLines;
private static int  textScreenColor0;
/**
 * Index of the first visible line. textScreenReachedBottom is set once the last line has been
 * drawn and stops further scrolling down.
 */
private static int  textScreenFirstLineIndex;
private static boolean  textScreenReachedBottom;

private static final int TEXT_SCREEN_BOLD       = 0x0001;
private static final int TEXT_SCREEN_LEFT       = 0x0002;
private static final int TEXT_SCREEN_HCENTER    = 0x0004;
private static final int TEXT_SCREEN_MEDIUM     = 0x0008;
private static final int TEXT_SCREEN_COLOR1     = 0x0010;
private static final int TEXT_SCREEN_SHADOW     = 0x0020;
private static final int TEXT_SCREEN_ICON       = 0x0040;

/**
 * Time gathered in manageTextScreen between scroll steps.
 */
private static int msElapsedAcc;
private static final int MIN_SCROLL_DURATION_MS    = 50;

/**
 * Help text wrapped once by allocHelp. The help screen copies it instead of wrapping it again.
 */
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

/**
 * Has more entries than AboutIDs. setupTextScreen reads props[i] only for i below idText.length,
 * so the extra entries are ignored.
 */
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
 * Continue menu rows. FIRE on index 1 goes straight to stage selection, and index 0 goes to state
 * 13, whose left softkey erases the save first. State 10 sets the second id to 99 when every level
 * is reachable.
 */
private static  int    continueMenuItems[] = 
{
    85,
    12,
};

/**
 * Arguments for setCurrentFont, which maps them to BitmapFont font numbers.
 */
private static final int NULL_FONT = -1;
private static final int SMALL_FONT = 1;
private static final int LARGE_FONT = 2;
private static final int LARGE_FONT_ACTIVE = 3;

private static Random random;
private static int fontHeight;

/**
 * Drops any queued moves. It runs when a level starts, after a hit and on unpause, so old presses
 * do not move the player.
 */
private static void      resetKeysBuffer() {
    keysBufferIndex = 0; keysBufferCurrIndex = 0; for (int i = 0; i < KEYS_BUFFER_SIZE; ++i) { keysBuffer[i] = 0; } 
}

/**
 * Reads two application properties and keeps the MIDlet. All other setup waits for the start event
 * that calls initialize.
 */
public KimPossibleCanvas(GMIDlet kimpossiblemidlet)
{
    super(kimpossiblemidlet);
    cheatsCounter = 0;
    // Clears all six slots of cheatKeys. The count here must match CHEATS_STRING_LENGHT, so
    // changing that length means changing this line. The array is static, so creating another
    // canvas also clears what an earlier one collected.
    cheatKeys[0] = cheatKeys[1] = cheatKeys[2] = cheatKeys[3] = cheatKeys[4] = cheatKeys[5] = -1;

    String s;
    s = kimpossiblemidlet.getAppProperty("sound-enabled");
    // The sound-enabled property sets the default used when no record is stored.
    if (s != null) soundEnabled = s.equals("true");
    
    s = kimpossiblemidlet.getAppProperty("MIDlet-Version");
    if(s != null)
    	appVersion = s;
    
    this.kimpossiblemidlet = kimpossiblemidlet;
}
	/**
	 * Starting waitPresskey mask, with bits 0 and 1 set.
	 */
	private static final int STEP_WAIT_PRESSKEY = 3;

	public final static byte MODULE_LOADING 	= 1;
	public final static byte MODULE_GAME 		= 2;
	public final static byte MODULE_MINIGAME 	= 3;

	public final static byte STATE_LOADING 				= MODULE_LOADING;
	public final static byte STATE_GAME 				= MODULE_GAME;
	public final static byte STATE_MINIGAME 			= MODULE_MINIGAME;
	public final static byte STATE_STAGE_SELECTION 		= 0x0B;
	public final static byte STATE_LANGUAGE_SELECTION	= 0x14;

	private final static byte FLAG_ENTITY_VISIBLE=0x02;
	private final static int FLAG_AUDIO_REQUEST = 0x1;
	private final static int FLAG_AUDIO_PLAYING = 0x2;

	private final static byte MAX_SOUNDS = 8;
	
	private final static byte MAX_HIGHSCORES = 5;

	private final static byte REF_MAINMENU_ITEM_FIRST = 0;
	
	private final static byte REF_LANG_SCROLL_UP = 12;
	private final static byte REF_LANG_SCROLL_DOWN = 13;

	/**
	 * Handles lifecycle events before passing them to the base class. START creates the sound
	 * player and runs initialize, INTERRUPT pauses play and quietens the sound player, and RESUME
	 * restarts the music for the screen.
	 */
	public void onSystemEvent(int eventId)
	{
		switch(eventId)
		{
			case SYSTEM_EVENT_START:
				// Create and initialize newMediaManager objects
				mediaManager = new SoundPlayer(this, MAX_SOUNDS);

				if(mediaManager != null)
				{
					// No stored settings: apply the default sound setting
					final byte[] sfxSettings=loadFromPersistentStore(0);

					if(sfxSettings == null)
					{
						mediaManager.setEnabled(soundEnabled);
					}
				}
				
				initialize();
				break;

			case SYSTEM_EVENT_INTERRUPT:
				mediaManager.onSoundEvent(-1);

				// A pause menu opens only where one makes sense: never after game over, and in the
				// minigame not during the intro, end menu or final screen (statuses 1, 4 and 6).
				switch(currAppState)
				{
					case MODULE_LOADING:
						loadingPaused = true;
						break;

					case MODULE_GAME:
						if(!gameOver)
							pauseGame();
						break;

					case MODULE_MINIGAME:
						if(eggGameStatus != 4 && eggGameStatus != 1 && eggGameStatus != 6)
							pauseGame();
						break;
				}

				// Clearing keys keeps a press that began before the interrupt from acting after
				// the return.
				resetKeyStates();
				lastKeyTyped = 0;
				lastKeyReleased = 0;
				break;

			case SYSTEM_EVENT_RESUME:
				// Audio requests made from here until the next typed key stay queued without the
				// request flag.
				blockSound = true;

				switch(currAppState)
				{
					case MODULE_LOADING:
						loadingPaused = false;
						break;

					// The game is paused on resume unless it already was, so play waits for the
					// player.
					case MODULE_GAME:
						if(!gameOver && !gamePaused)
							pauseGame();
						break;

					case MODULE_MINIGAME:
						if(eggGameStatus != 4 && eggGameStatus != 1 && eggGameStatus != 6)
							pauseGame();
						else
							registerAudioRequest(AUDIO_REQUEST_PLAY, 4, true);
						break;
						
					// The briefing and ending restart their own tracks, samples 1 and 2, with the
					// active id reset so playback restarts.
					case 14:
						registerAudioRequest(AUDIO_REQUEST_PLAY, 1, true);
						break;
						
					case 16:
						registerAudioRequest(AUDIO_REQUEST_PLAY, 2, true);
						break;

					default:
						// State 19 was interrupted before its request finished. Unless state 18 is
						// already queued, the app falls back to the main menu.
						if(currAppState==19 && nextAppState!=18)
							registerStateChange(5, 0);
						
						if(currAppState != 15 && currAppState != 17 && currAppState != 18 && SoundPlayer.enabled)
							registerAudioRequest(AUDIO_REQUEST_PLAY, 0, true);
						break;
				}

				// The HUD is repainted because the screen contents may have been lost during the
				// interrupt.
				redrawHud = true;
				lastKeyTyped = 0;
				lastKeyReleased = 0;
				break;
		}

		super.onSystemEvent(eventId);
	}

	/**
	 * Opens the pause menu. Clearing gamePaused and gameExitConfirmation first makes
	 * handleGamePause take its opening branch, and the saved selection is put back afterward so
	 * the menu shows the same row.
	 */
	private void pauseGame()
	{
		final int _menuItem = currMenuItem;
		gamePaused = false;
		gameExitConfirmation = false;
		handleGamePause();
		currMenuItem = _menuItem;
		setCurrentFont(1);
	}

	/**
	 * Per-tick logic. It skips the tick until the last paint finished, updates keys, applies a
	 * queued state change, serves one audio request, and then runs the handler for currAppState
	 * and the softkeys.
	 */
	public void tickGameLogic()
	{
		if(!paintingCompleted)
			return;

		if(++frameNum == Integer.MAX_VALUE)
			frameNum = 1;

		// Reseed the random generator
		if((frameNum % 127) == 0 && random != null)
			random.setSeed(System.currentTimeMillis());

		// Read once here and passed to the handlers, so all of them see the same elapsed time for
		// this tick.
		final int deltaTime = getElapsedMillisSinceLastTick(); // Retrieve elapsed time in milliseconds
		int i;

		// The key states must be refreshed before the derived lastKeyTyped and lastKeyReleased
		// codes are computed from them.
		updateKeyStates(); // Updates input
		setLastKeyTyped(); // Update lastKeyTyped variable with last key typed
		setLastKeyReleased(); // Update lastKeyReleased variable with last key released

		// The first typed key after a resume releases any music request that blockSound held back.
		if(blockSound && lastKeyTyped!=0)
		{
			setAudioFlag(FLAG_AUDIO_REQUEST, true);
			blockSound=false;
		}

		// Applying the change before the state logic means this tick already runs the new state
		// with freshly built entities.
		if(pendingStateChange)
			changeState();

		// At most one request is served per tick. A second registerAudioRequest before this point
		// replaces the first.
		if(queryAudioFlag(FLAG_AUDIO_REQUEST))
		{
			switch(audioRequestType)
			{
				case AUDIO_REQUEST_PLAY:
					// PLAY switches tracks only when the sample differs from the active one.
					// registerAudioRequest with resetActiveSample clears the active id to force a
					// restart, and a requested id of -1 replays the active sample inside
					// playSound.
					if(audioRequestSampleId != audioActiveSampleId)
					{
						if(queryAudioFlag(FLAG_AUDIO_PLAYING))
						{
							releaseSound();

							setAudioFlag(FLAG_AUDIO_PLAYING, false);
						}

						playSound(audioRequestSampleId);
					}

					break;

				case AUDIO_REQUEST_STOP:
					stopSound();
					break;

				case AUDIO_REQUEST_RELEASE:
					releaseSound();
					break;

				// Walks every sample id through releaseSound, which leaves audioActiveSampleId at
				// -1.
				case AUDIO_REQUEST_RELEASE_ALL:
					for(i = 0; i < MAX_SOUNDS; i++)
					{
						audioActiveSampleId = i;
						releaseSound();
					}

					break;
			}

			setAudioFlag(FLAG_AUDIO_REQUEST, false);
		}

		switch(currAppState)
		{
			case STATE_LOADING:
				gameLogic_Loading(deltaTime);
				break;

			case STATE_GAME:
				// Only the game screen queues typed keys. The mask wrap depends on the buffer
				// length being a power of two.
				if(lastKeyTyped!=0)
				{
					keysBuffer[keysBufferIndex++]=lastKeyTyped;
					keysBufferIndex&=(keysBuffer.length-1);
				}

				gameLogic_Game(deltaTime);
				break;

			case STATE_MINIGAME:
				gameLogic_Minigame(deltaTime);
				break;

			// Title screen. While the intro animations play, each entity's old and new bounds are
			// marked dirty in the background grid.
			case 4:
				for(i = 0; i < entityIds.length; i++)
				{
					if(entityIds[i] != -1)
					{
						int w = getEntityWidth(i);
						int h = getEntityHeight(i);
						int x = getEntityX(i);
						int y = getEntityY(i);
						setBackgroundFlag(x, y, x + w, y + h, BG_FLAG_TILE_DIRTY);
					}

					boolean stillAnimating = updateEntity(i, deltaTime);

					if(entityIds[i] != -1)
					{
						int w = getEntityWidth(i);
						int h = getEntityHeight(i);
						int x = getEntityX(i);
						int y = getEntityY(i);
						setBackgroundFlag(x, y, x + w, y + h, BG_FLAG_TILE_DIRTY);
					}

					// A visible animated entity forces a full repaint. When its animation ends,
					// its bit is cleared from waitPresskey; the bit number is the entity's
					// animation instance id minus that of the first menu item entity.
					if(queryEntityFlagStatus(i, ENTITY_MANAGED_IN_ANIMATION))
					{
						if(queryEntityFlagStatus(i, FLAG_ENTITY_VISIBLE))
						{	
							setFullRepaint();

							if(!stillAnimating)
							{
								int firstItemEntity = refIds[REF_MAINMENU_ITEM_FIRST];
								waitPresskey &= ~(1 << (entityIds[i] - entityIds[firstItemEntity]));
							}
						}
					}
				}

				// Once no intro is running, the prompt toggles every BLINK_DELAY ms.
				if(waitPresskey <= 0)
				{
					blinkTime0 += deltaTime;

					if(blinkTime0 > BLINK_DELAY)
					{
						blinkOn = !blinkOn;
						blinkTime0 = 0;
					}
				}

				// A key after the intros leaves for state 21, where the softkeys turn sound on or
				// off before the main menu. A key during the intros skips them by advancing every
				// entity 1000 ms and shows the prompt.
				if(lastKeyTyped != 0)
				{
					if(waitPresskey <= 0)
					{
						registerStateChange(21, 0);
					}
					else
					{
						for(i = 0; i < entityIds.length; i++)
							updateEntity(i, 1000);

						waitPresskey = 0;
						blinkOn = true;
						blinkTime0 = 0;
						setFullRepaint();
						resetKeyStates();
						lastKeyTyped = 0;
						lastKeyReleased = 0;
					}
				}
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 19:
				gameLogic_MainMenu(deltaTime);
				break;

			case STATE_STAGE_SELECTION:
				gameLogic_StageSelect(deltaTime);
				break;

			case 14:
			case 15:
			case 16:
				gameLogic_Dialog(deltaTime);
				break;
			// Language list. FIRE becomes the left softkey code, so handleSoftkeyEvents below
			// confirms the highlighted language in this same tick.
			case STATE_LANGUAGE_SELECTION:
			{
				int menuItem = currMenuItem;

				if(lastKeyTyped==Canvas.UP && currMaxMenuItem>1)
				{
					menuItem--;
					if(menuItem<0)
						menuItem=currMaxMenuItem-1;
				}
				else if(lastKeyTyped==Canvas.DOWN && currMaxMenuItem>1)
				{
					menuItem++;
					if(menuItem>=currMaxMenuItem)
						menuItem=0;
				}
				else if(lastKeyTyped==Canvas.FIRE)
				{
					lastKeyTyped=JG_KEYBIT_SOFTKEY_LEFT;
				}

				currMenuItem = menuItem;
				break;
			}
		}

		// Runs last, so softkey actions see lastKeyTyped after the state logic. They clear it once
		// they have used it.
		handleSoftkeyEvents();
	}

	/**
	 * Per-frame painting. It dispatches on currAppState, draws the softkey labels except on stage
	 * selection (which draws its own), and writes a pending save after drawing.
	 */
	public void paintGameView(Graphics g)
	{
		paintingCompleted = false;

		// Draw applications
		switch(currAppState)
		{
			case STATE_LOADING:
				gamePaint_Loading(g);
				break;

			case STATE_GAME:
				gamePaint_Game(g);
				break;

			case STATE_MINIGAME:
				gamePaint_Minigame(g);
				break;

			case 4:
			{
				// The title screen is drawn only on full repaints, which its logic requests while
				// animations play.
				if(isFullRepaint())
				{
					paintMainMenuBackgroud(g, 0, 0,  11, 11, false);

					// Draws entities
					for(int i = 0; i < entityIds.length; i++)
					{
						paintEntity(i, g, 0);
					}

					setCurrentFont(1);

					final String text1 = getText(1);
					final int width = fontStringWidth(text1);
					// Text 1 sits centred 2 px above the bottom. The blinking prompt sits one line
					// higher.
					final int tx = (canvasW - width) >> 1;
					final int ty = canvasH - fontHeight - 2;
					fontDrawString(g, text1, tx, ty, Graphics.LEFT | Graphics.TOP);

					if(waitPresskey <= 0)
					{
						if(blinkOn)
						{
							final String text2 = getText(TXT_PRESS_ANY_KEY);
							final int width2 = fontStringWidth(text2);
							fontDrawString(g, text2, (canvasW - width2) >> 1, ty - fontHeight - 2, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}
			break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
				gamePaint_MainMenu(g);
				break;

			case STATE_STAGE_SELECTION:
				gamePaint_StageSelect(g);
				break;

			case 14:
			case 15:
			case 16:
				gamePaint_Dialog(g);
				break;

			case STATE_LANGUAGE_SELECTION:
			{
				// Lazily load the language list and create the scroll arrows
				if(BitmapFont.promptImages == null)
				{
					new BitmapFont().loadPromptImages();
					setLeftCommands("");
					currMenuItem = 0;
					currMaxMenuItem = BitmapFont.promptImages.length - 2;

					// On first run there is no current language. The menu arrow entities used by
					// drawArrows are created here, and no right softkey label is set, so that
					// softkey does nothing.
					if(BitmapFont.currentLangIndex == -1)
					{
						refIds[5] = addEntityToList((byte) 3, 0, 0, 2048, 21, 2);
						refIds[6] = addEntityToList((byte) 3, 0, 0, 2048, 22, 2);
					}
					else
					{
						setRightCommands("");
					}

					// Scroll arrows sit side by side at the bottom centre, one on each side of the
					// middle.
					refIds[REF_LANG_SCROLL_UP] = addEntityToList((byte) 8, 0, 0, 32, -1, 0);
					refIds[REF_LANG_SCROLL_DOWN] = addEntityToList((byte) 8, 0, 0, 29, -1, 0);

					final int up = refIds[REF_LANG_SCROLL_UP];
					entityX0[up] = (canvasW >> 1) - getEntityWidth(up);
					entityY0[up] = canvasH - getEntityHeight(up);
					setEntityFlag(up, FLAG_ENTITY_VISIBLE, true);

					final int down = refIds[REF_LANG_SCROLL_DOWN];
					entityX0[down] = (canvasW >> 1) + getEntityWidth(down);
					entityY0[down] = canvasH - getEntityHeight(down);
					setEntityFlag(down, FLAG_ENTITY_VISIBLE, true);
				}

				paintMainMenuBackgroud(g, 0, 0, 11, 11, true);

				// The last two images are the softkey labels
				final int count = BitmapFont.promptImages.length - 2;
				final int rowHeight = BitmapFont.promptImages[0].getHeight();
				int y = 15;
				final int visibleRows = (canvasH - 15 - 10 - 5) / rowHeight - 1;
				int row = currMenuItem - visibleRows;

				if(row < 0)
					row = 0;

				final int firstRow = row;

				while(row < count)
				{
					g.drawImage(BitmapFont.promptImages[row], canvasW >> 1, y, Graphics.HCENTER | Graphics.TOP);

					if(row == currMenuItem)
					{
						final int width = BitmapFont.promptImages[row].getWidth();
						drawArrows(g, (canvasW - width) >> 1, y + rowHeight / 3, width);
					}

					y += rowHeight;

					// Drawing stops when the next row would reach the bottom band. The arrows then
					// show only when rows are hidden above or below.
					if(y + rowHeight + 10 + 5 <= canvasH)
					{
						row++;
						continue;
					}

					if(firstRow > 0)
						paintEntity(refIds[REF_LANG_SCROLL_UP], g, 0);

					if(firstRow + visibleRows < count - 1)
						paintEntity(refIds[REF_LANG_SCROLL_DOWN], g, 0);

					break;
				}

				// The left label image sits bottom-left. The right one appears only when a
				// language is already set, matching the right softkey handling.
				g.drawImage(BitmapFont.promptImages[count], 5, canvasH - 10, Graphics.LEFT | Graphics.TOP);

				if(BitmapFont.currentLangIndex != -1)
					g.drawImage(BitmapFont.promptImages[count + 1], canvasW - 5, canvasH - 10, Graphics.RIGHT | Graphics.TOP);
			}
			break;
		}

		// Draw softkeys commands
		if(currAppState != STATE_STAGE_SELECTION)
			drawSoftKeys(g);

		// The save is written after painting, so the write stays out of the logic tick.
		// storePersistentData catches its own IOException, so the flag is always cleared here.
		if(saveRequest)
		{
			storePersistentData();
			saveRequest = false;
		}

		// Lets tickGameLogic run again.
		paintingCompleted = true; // Painting completed
	}

	/**
	 * Plays one sample on the single sound channel. -1 replays the active sample, and out-of-range
	 * ids are ignored.
	 */
	private void playSound(int id)
	{
		// If sample id setted to -1 then use sample id already setted as last sample id
		if(id == -1)
			id = audioActiveSampleId;

		if(mediaManager == null)
			return;

		if(id < 0 || id >= MAX_SOUNDS)
			return;

		// The id is recorded even with sound off, so a later PLAY of the same id is skipped as
		// already active.
		if(mediaManager.isEnabled())
			mediaManager.playSoundAt(CHANNEL_SOUND, id);

		audioActiveSampleId = id;
	}

	private boolean queryAudioFlag(int flag)
	{
		if(0 != (audioFlags & flag))
			return true;

		return false;
	}

	private void setAudioFlag(int flag, boolean status)
	{
		if(status)
			audioFlags |= flag;
		else
			audioFlags &= ~flag;
	}

	/**
	 * Queues one audio request for tickGameLogic. resetActiveSample clears the active id so a PLAY
	 * of the current sample is not skipped. While blockSound is set the request is stored without
	 * raising its flag.
	 */
	private void registerAudioRequest(int requestType, int sampleId, boolean resetActiveSample)
	{
		if(resetActiveSample)
			audioActiveSampleId = -1;

		audioRequestType = requestType;
		audioRequestSampleId = sampleId;
		
		if(!blockSound)
			setAudioFlag(FLAG_AUDIO_REQUEST, true);
	}

	/**
	 * Loads one sample into the sound player. Ids 1 to 4 use fixed resources, and any other valid
	 * id uses 1036.
	 */
	private void loadSound(int id, int type)
	{
		if(id < 0 || id >= MAX_SOUNDS)
			return;

		if(mediaManager == null)
			return;

		int resourceId = 1036;

		switch(id)
		{
			case 1:
				resourceId = 1035;
				break;

			case 2:
				resourceId = 1037;
				break;

			case 3:
				resourceId = 1034;
				break;

			case 4:
				resourceId = 3077;
				break;
		}

		mediaManager.loadSounds(id, resourceId, type, 0);
	}

	/**
	 * Clears audioActiveSampleId when it is in range and a sound player exists, so the next PLAY
	 * request counts as a new sample.
	 */
	public final void releaseSound()
	{
		if(audioActiveSampleId < 0 || audioActiveSampleId >= MAX_SOUNDS)
			return;

		if(mediaManager == null)
			return;

		audioActiveSampleId = -1;
	}

	private void stopSound()
	{
		if(mediaManager == null)
			return;

		mediaManager.onSoundEvent(0);
	}

	/**
	 * Fetches a UTF text by id. While sound is off, id 19 is swapped for 18, so the same menu row
	 * shows a different label for each sound setting.
	 */
	private String getText(int id)
	{
		if(id == 19 && !mediaManager.isEnabled())
			id = 18;

		return getUtfText(id);
	}

	/**
	 * Allocates every fixed-size table, clears progress and audio state, and queues the startup
	 * loading script.
	 */
	private void initialize()
	{
		// Minimum and maximum ms per tick, handed to the base class.
		setMinMillisPerTick(20);
		setMaxMillisPerTick(120);

		cmd1String = null;
		cmd2String = null;

		random = new Random();
		random.setSeed(System.currentTimeMillis());

		mainMenuItemId = new byte[8];
		mainMenuAnimIndex = new byte[8];
		// 121 is the 11 by 11 background grid.
		bgMapFlags = new byte[121];
		for(int i=0; i<121; i++)
			bgMapFlags[i]=0;
		
		animationSlots = new byte[64];

		refIds = new int[32];
		// 64 entity slots. removeAllEntity marks them all free with id -1, which addEntityToList
		// depends on.
		entityFlags = new byte[64];
		entityIds = new int[64];
		entityGobList = new byte[64];
		entityX0 = new int[64];
		entityY0 = new int[64];
		entityX = new int[64];
		entityY = new int[64];
		removeAllEntity();

		laserProps = new int[4];

		// -1 is no state. The loading state queued at the end takes over on the first tick.
		currAppState = -1;
		loadingState = 0;
		loadingCompleted = false;

		waitPresskey = STEP_WAIT_PRESSKEY;

		mainMenuFirstTime = true;
		// Must start true, or tickGameLogic would skip every tick until a paint had run.
		paintingCompleted = true; // tells we are prepared to paint graphics

		anythingSaved = false;
		storyMode = false;
		saveRequest = false;
		bestGameScores = new byte[LEVELS];
		unlockLevelsStatus = new byte[LEVELS];
		highscoreLevels = new byte[MAX_HIGHSCORES];
		highscorePoints = new int[MAX_HIGHSCORES];
		
		currLevel = 0;
		batLifes = 0;
		
		minigameBestScore = 0;

		for(int i = bestGameScores.length-1; i >= 0 ; i--)
		{
			bestGameScores[i] = 0;
			unlockLevelsStatus[i] = 0;
		}
		
		//Main level 0 is always unlocked
		unlockLevelsStatus[0]=1;

		for(int i = MAX_HIGHSCORES-1; i >= 0; i--)
		{
			highscoreLevels[i] = 0;
			highscorePoints[i] = 0;
		}

		audioActiveSampleId = -1;
		audioFlags = 0;
		audioRequestType = AUDIO_REQUEST_NONE;
		audioRequestSampleId = -1;

		pauseOptionsTexts = new int[2];
		pauseOptionsTexts[0]=19;
		pauseOptionsTexts[1]=22;
		
		wadeDialog = new String[32];
		kimDialog = new String[32];
		textDialog = new String[32];

		splashscreenLogo = 0;
		gotoStageSelection = false;

		// Loading script 1 reads the languages, the save, the sounds and the sprite sets one step
		// per tick.
		registerStateChange(MODULE_LOADING, 1);
	}

	/**
	 * Queues a state for changeState. Non-positive states are ignored. A new state always restarts
	 * the loading step at -1 with loadingCompleted false.
	 */
	public final void registerStateChange(int forced_state, int forcedLoadingState)
	{
		// If an invalid state occur we simply skip it
		if(forced_state <= 0)
			return;

		// When the language file has a "demo" entry, a request for the minigame (state 3) or for
		// loading script 4 is redirected to state 22, which shows a message and ends the app.
		if(BitmapFont.loaded && (forced_state == 3 || forcedLoadingState == 4))
		{
			forced_state = 22;
			forcedLoadingState = 0;
		}

		nextAppState = forced_state;
		// Step -1 lets the loading handlers run their preparation case before step 0.
		loadingStep = -1;
		loadingState = forcedLoadingState;
		loadingCompleted = false;

		pendingStateChange = true;
	}

    /**
     * Switches to the queued state and builds its screen from scratch. Entities are cleared and
     * re-added in a fixed order, softkeys are reset, and the screen ends with a full repaint and
     * cleared keys.
     */
    public final void changeState() {
        boolean show_sfk = false;
        prevAppState = currAppState;
        currAppState = nextAppState;
        nextAppState = -1;
        pendingStateChange = false;
        gamePaused = false;
        gameExitConfirmation = false;
        // Resets shared per-screen state: menu selection, text screen and dialog buffers start
        // empty in every state.
        currMenuItem = 0;
        blinkTime0 = 0;
        textLine = null;
        textProperties = null;
        for (int i = wadeDialog.length - 1; i >= 0; i-- ){
            wadeDialog[i] = null;
            kimDialog[i] = null;
            textDialog[i] = null;
        }
        resetCommands();
        switch (currAppState) {
            // Game screen. Several groups are found by offset from one refIds entry, so the order
            // of the adds matters: block tiles follow refIds[5], block animations follow
            // refIds[13], digits follow refIds[11] and tools follow refIds[16].
            case STATE_GAME:
                removeAllEntity();
                // The minigame sprite sets are dropped here, so the game and minigame sets are not
                // held at the same time.
                gsEggBg = null;
                gsEgg = null;
                if (gsGame == null) {
                    gsGame = getResourceGobs(4098);
                }
                // The HUD background's size sets the HUD band height used for every later field
                // position.
                refIds[1] = addEntityToList((byte) 8, 0, 0, 0, -1, 2);
                gameHudW = getEntityWidth(refIds[1]);
                gameHudH = getEntityHeight(refIds[1]);
                refIds[2] = addEntityToList((byte) 8, 13, GameCanvas.canvasH, 29, -1, 2);
                refIds[5] = addEntityToList((byte) 6, 0, 0, 5, -1, 2);
                addEntityToList((byte) 6, 0, 0, 6, -1, 2);
                addEntityToList((byte) 6, 0, 0, 7, -1, 2);
                addEntityToList((byte) 6, 0, 0, 9, -1, 2);
                addEntityToList((byte) 6, 0, 0, 8, -1, 2);
                addEntityToList((byte) 6, 0, 0, 10, -1, 2);
                refIds[13] = addEntityToList((byte) 6, 0, 0, 4096, 1, 0);
                addEntityToList((byte) 6, 0, 0, 4096, 2, 0);
                addEntityToList((byte) 6, 0, 0, 4096, 3, 0);
                // Cell size comes from the first block tile, so every tile frame is assumed to
                // share it.
                tileWidth = getEntityWidth(refIds[5]);
                tileHeight = getEntityHeight(refIds[5]);
                // Center the tile map below the HUD
                mapBaseX = GameCanvas.canvasW - tileWidth * numColumns >> 1;
                // The shift binds looser than the minus, so mapBaseX is (canvasW minus map
                // width)/2 and mapBaseY centres the map under the HUD. With canvasH 208, HUD 20,
                // tiles 20 and 8 rows: ((208-20-160)>>1)+20 = 34.
                mapBaseY = (GameCanvas.canvasH - gameHudH - tileHeight * numRows >> 1) + gameHudH;
                // Both branches give mapBaseY - 12, so the 12-px background grid starts one cell
                // above the map. With mapBaseY 34 and HUD 20: 34-20-12 = 2, plus 20 gives 22.
                bgdCorrection = mapBaseY - gameHudH - 12;
                if (bgdCorrection != 0) {
                    bgdCorrection += gameHudH;
                } else {
                    bgdCorrection = gameHudH;
                }
                // loadLevel must run before initLevel. It sets the start cell and the step bytes
                // that initLevel and the life icon below read.
                loadLevel();
                initLevel();
                // The HUD life icon is the type-2 tile chosen for this level by its step byte.
                refIds[6] = addEntityToList((byte) 6, 0, 0, 5 + currStepChange[2], -1, 2);
                entityX0[refIds[6]] = GameCanvas.canvasW - getEntityWidth(refIds[5]) - 3;
                entityY0[refIds[6]] = gameHudH - 2 - getEntityHeight(refIds[6]);
                refIds[3] = addEntityToList((byte) 7, 0, 0, 6, -1, 2);
                entityY0[refIds[3]] = gameHudH - 2 - getEntityHeight(refIds[3]);
                refIds[7] = addEntityToList((byte) 6, 2, 0, 2, -1, 2);
                refIds[8] = addEntityToList((byte) 6, 0, 0, 4096, 0, 2);
                refIds[9] = addEntityToList((byte) 8, 0, 0, 27, -1, 2);
                entityY0[refIds[9]] = gameHudH - 2;
                refIds[10] = addEntityToList((byte) 8, 0, 0, 28, -1, 2);
                entityY0[refIds[10]] = gameHudH - 2;
                refIds[11] = addEntityToList((byte) 8, 0, 0, 17, -1, 6);
                // Ten more digit frames follow refIds[11], so drawNumber can add a digit value 0
                // to 9 to it.
                for (int digit = 1; digit <= 10; digit++) {
                    addEntityToList((byte) 8, 0, 0, 17 + digit, -1, 6);
                }
                refIds[4] = addEntityToList((byte) 6, 0, 0, 3, -1, 2);
                smallNumbersWidth = getEntityWidth(refIds[11] + 4);
                smallNumbersHeight = getEntityHeight(refIds[11]);
                refIds[14] = addEntityToList((byte) 8, 64, 80, 6144, 2, 2);
                refIds[12] = addEntityToList((byte) 7, 0, 0, 4097, 11, 2);
                // Starts the entry animation. dir 6 is Canvas.DOWN, so the player faces down.
                setKimStatus(KIM_COME, 6);
                refIds[15] = addEntityToList((byte) 6, 94, 80, 4096, 4, 0);
                refIds[17] = addEntityToList((byte) 6, 0, 0, 4096, 9, 0);
                refIds[16] = addEntityToList((byte) 6, 0, 0, 17, -1, 0);
                addEntityToList((byte) 6, 0, 0, 18, -1, 0);
                addEntityToList((byte) 6, 0, 0, 19, -1, 0);
                addEntityToList((byte) 6, 0, 0, 20, -1, 0);
                toolImgWidth = getEntityWidth(refIds[16]);
                toolImgHeight = getEntityHeight(refIds[16]);
                refIds[18] = addEntityToList((byte) 6, 0, 0, 4096, 5, 0);
                refIds[19] = addEntityToList((byte) 6, 0, 0, 4096, 6, 0);
                refIds[20] = addEntityToList((byte) 6, 0, 0, 4096, 8, 0);
                refIds[21] = addEntityToList((byte) 6, 0, 0, 4096, 7, 0);
                refIds[22] = addEntityToList((byte) 8, 0, 0, 6144, 0, 0);
                refIds[23] = addEntityToList((byte) 8, 0, 0, 6144, 1, 0);
                refIds[24] = addEntityToList((byte) 7, 0, 0, 4097, 3, 2);
                refIds[25] = addEntityToList((byte) 7, 0, 0, 4097, 2, 2);
                refIds[26] = addEntityToList((byte) 7, 0, 0, 4097, 0, 0);
                refIds[27] = addEntityToList((byte) 7, 0, 0, 4097, 1, 0);
                refIds[28] = addEntityToList((byte) 6, 64, 80, 4096, 10, 0);
                kimHitOrShield = false;
                toolRow = 0;
                toolCol = 0;
                toolTime0 = 0;
                toolBlinkOn = true;
                toolId = 0;
                toolStatus = TOOL_STATUS_NONE;
                activeAnimBlockId = -1;
                waitEndAnim = 0;
                kimNeedFlipRendering = false;
                gameOver = false;
                gameExitConfirmation = false;
                gamePaused = false;
                minigameScheduled = false;
                redrawHud = true;
                blinkOn = true;
                gameStatus = 0;
                setLeftCommands("");
                show_sfk = false;
                // Starts sample 1 without forcing a restart, so music already playing continues.
                registerAudioRequest(AUDIO_REQUEST_PLAY, 1, false);
                break;

            // Minigame screen. It is built into an empty table, so the two background halves land
            // in slots 0 and 1, which gamePaint_Minigame paints by those slot numbers.
            case STATE_MINIGAME:
                removeAllEntity();
                gsGame = null;
                if (gsEggBg == null) {
                    gsEggBg = getResourceGobs(3074);
                    gsEgg = getResourceGobs(3073);
                }
                addEntityToList((byte) 4, 64, 0, 0, -1, 2);
                addEntityToList((byte) 4, 64, 0, 0, -1, 2);
                refIds[7] = addEntityToList((byte) 8, 64, 80, 6144, 2, 2);
                refIds[0] = addEntityToList((byte) 8, 0, 0, 0, -1, 2);
                refIds[4] = addEntityToList((byte) 5, 0, 134, 19, -1, 2);
                refIds[1] = addEntityToList((byte) 5, 84, 116, 3072, 3, 2);
                refIds[5] = addEntityToList((byte) 5, 0, GameCanvas.canvasH, 3072, 0, 2);
                refIds[6] = addEntityToList((byte) 5, 0, GameCanvas.canvasH, 3072, 1, 2);
                refIds[8] = addEntityToList((byte) 5, 0, 0, 3072, 2, 2);
                refIds[3] = addEntityToList((byte) 5, 0, 0, 3, -1, 2);
                // Large digits follow refIds[2], and small digits follow refIds[15].
                refIds[2] = addEntityToList((byte) 5, 0, 0, 8, -1, 6);
                for (int digit = 1; digit <= 10; digit++) {
                    addEntityToList((byte) 5, 0, 0, 8 + digit, -1, 6);
                }
                eggStatus = 5;
                // The egg starts hidden in the sliding state. Ready-go or the intro show it later.
                refIds[9] = addEntityToList((byte) 5, 0, 0, 3072, eggStatus, 0);
                refIds[10] = addEntityToList((byte) 5, 64, 0, 3072, 9, 0);
                // The end menu row entities sit above and below y 80, and the egg marks the
                // selected one.
                entityY0[refIds[10]] = 80 - getEntityHeight(refIds[10]);
                refIds[11] = addEntityToList((byte) 5, 64, 0, 3072, 8, 0);
                entityY0[refIds[11]] = 80 + getEntityHeight(refIds[11]);
                refIds[12] = addEntityToList((byte) 5, 64, 80, 3072, 10, 0);
                refIds[13] = addEntityToList((byte) 8, 0, 0, 27, -1, 2);
                refIds[14] = addEntityToList((byte) 8, 0, 0, 28, -1, 2);
                refIds[15] = addEntityToList((byte) 8, 0, 0, 17, -1, 6);
                for (int digit = 1; digit <= 10; digit++) {
                    addEntityToList((byte) 8, 0, 0, 17 + digit, -1, 6);
                }
                refIds[16] = addEntityToList((byte) 8, 0, 0, 6144, 0, 0);
                refIds[17] = addEntityToList((byte) 8, 0, 0, 6144, 1, 0);
                refIds[18] = addEntityToList((byte) 8, 13, GameCanvas.canvasH, 29, -1, 0);
                // Digit sizes are measured on the fifth digit of each set.
                largeNumbersWidth = getEntityWidth(refIds[2] + 4);
                largeNumbersHeight = getEntityHeight(refIds[2] + 4);
                smallNumbersWidth = getEntityWidth(refIds[15] + 4);
                redrawHud = true;
                registerAudioRequest(AUDIO_REQUEST_PLAY, 4, false);
                // In story mode there is no left softkey action while the minigame starts.
                if (storyMode) {
                    setLeftCommands("");
                }
                break;

            // Title screen. The splash logo entities from loading are removed, while the two
            // entities added by the last loading step stay as the title's intro.
            case 4:
                gsSplashscreenA = null;
                setCurrentFont(2);
                removeEntity(0);
                removeEntity(1);
                removeEntity(2);
                removeEntity(refIds[12]);
                removeEntity(refIds[13]);
                blinkOn = true;
                resetBackgroudStatus(true);
                break;

            // Main menu. The minigame sets are dropped and the menu pose entities are created.
            case 5:
                gsSplashscreenB = null;
                removeAllEntity();
                gsEggBg = null;
                gsEgg = null;

                currMaxMenuItem = mainMenuItems.length;
                refIds[1] = addEntityToList((byte) 3, 0, 0, 2048, 8, 0);
                // The intro entity is visible only on the first visit. Later visits show still
                // pose refIds[2] at once.
                setEntityFlag(refIds[1], 2, mainMenuFirstTime);

                refIds[2] = addEntityToList((byte) 3, 0, 0, 2048, 9, 0);
                refIds[3] = addEntityToList((byte) 3, 0, 0, 2048, 10, 0);
                refIds[4] = addEntityToList((byte) 3, 0, 0, 2048, 11, 0);
                mainMenuChangeFrame = false;

                setLeftCommands(getText(2));

                if (!mainMenuFirstTime) {
                    setEntityFlag(refIds[2], 2, true);
                }
                mainMenuFirstItem = 0;

                storyMode = false;
                // maxActualLevel becomes one past the highest unlocked or current level. For
                // example, levels unlocked up to 6 with currLevel 3 give 7.
                int maxLevel = 0;
                for (int i = 0; i < unlockLevelsStatus.length; i++) {
                    if (unlockLevelsStatus[i] > 0) maxLevel = i;
                }

                maxActualLevel = (maxLevel > currLevel ? maxLevel : currLevel) + 1;

                registerAudioRequest(AUDIO_REQUEST_PLAY, 0, false);
                break;

            // Submenus 6 to 10 share the title entity refIds[7], except help (8) and continue
            // (10), which have none.
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                removeAllEntity();
                if (currAppState != 10 && currAppState != 8) {
                    refIds[7] = addEntityToList((byte) 3, 0, 0, 2048, 12, 2);
                }

                // Continue menu. Row 1 starts selected and the pose entities are placed 54 px
                // lower than in the main menu.
                if (currAppState == 10) {
                    currMaxMenuItem = 2;
                    currMenuItem = 1;
                    // The cursor sits 12 px above its row, as in the main menu, whose rows start at
                    // y 12. With currMenuItem 1 this is 14 + 66 - 12 = 68.
                    int cursorY = currMenuItem * 14 + 66 - 12;
                    refIds[2] = addEntityToList((byte) 3, 0, cursorY, 2048, 9, 0);
                    refIds[3] = addEntityToList((byte) 3, 0, cursorY, 2048, 10, 0);
                    refIds[4] = addEntityToList((byte) 3, 0, cursorY, 2048, 11, 0);
                    mainMenuChangeFrame = false;
                    setEntityAnimationTime(refIds[0] + currMenuItem, 2048, mainMenuAnimIndex[currMenuItem], 101);
                    if (maxActualLevel == LEVELS) {
                        continueMenuItems[1] = 99;
                    } else {
                        continueMenuItems[1] = 12;
                    }
                } else if (currAppState == 8) {
                    refIds[9] = addEntityToList((byte) 3, 0, 0, 71, -1, 0);
                    addEntityToList((byte) 3, 0, 0, 72, -1, 0);
                    addEntityToList((byte) 3, 0, 0, 73, -1, 0);
                    addEntityToList((byte) 3, 0, 0, 74, -1, 0);
                    addEntityToList((byte) 3, 0, 0, 75, -1, 0);

                    // The help screen works on copies of the lines wrapped once at startup, so
                    // closing it cannot damage the cached help.
                    textLine = new String[helpTextLine.length];
                    textProperties = new short[helpTextProperties.length];

                    textScreenX = 3;
                    textScreenY = 6;
                    textScreenW = GameCanvas.canvasW - 16;
                    textScreenH = GameCanvas.canvasH - 16;
                    textScreenColor0 = -1;
                    textScreenColor1 = -65536;
                    textScreenNbrLines = helpTextNbrLines;
                    textScreenFirstLineIndex = 0;
                    textScreenReachedBottom = false;

                    System.arraycopy(helpTextLine, 0, textLine, 0, helpTextLine.length);
                    System.arraycopy(helpTextProperties, 0, textProperties, 0, helpTextLine.length);

                    waitPresskey = 0;
                } else if (currAppState == 7) {
                    refIds[5] = addEntityToList((byte) 3, 0, 0, 2048, 21, 2);
                    refIds[6] = addEntityToList((byte) 3, 0, 0, 2048, 22, 2);
                    currMenuItem = 0;
                    setLeftCommands(getUtfText(36));
                    // Runs once at most: after the array is cut to one entry the length test
                    // fails. The static array stays cut even if languageCount later changes.
                    if (BitmapFont.languageCount == 1 && mainOptionsTexts.length == 2) {
                        mainOptionsTexts = new int[1];
                        mainOptionsTexts[0] = 19;
                    }
                    currMaxMenuItem = mainOptionsTexts.length;
                } else if (currAppState == 9) {
                    setCurrentFont(1);
                    int y = entityY0[refIds[7]] + getEntityHeight(refIds[7]) + fontHeight;

                    int height = GameCanvas.canvasH - y - fontHeight - 10;
                    setupTextScreen(AboutIDs, AboutProps, 2, y, GameCanvas.canvasW - 14, height, 32, -1, -65536);
                }

                if (currAppState != 6 && currAppState != 9 && currAppState != 8 && currAppState != 7) {
                    setLeftCommands(getText(2));
                }
                // These screens return to the main menu through the default right-softkey branch,
                // which uses prevAppState.
                prevAppState = 5;
                show_sfk = true;
                break;

            // Stage selection. The level marker entities start at the bottom and move up 2 px per
            // level, so their y follows currLevel.
            case STATE_STAGE_SELECTION:
                removeAllEntity();
                int bottomY = GameCanvas.canvasH;
                refIds[1] = addEntityToList((byte) 3, 64, 0, 76, -1, 2);
                addEntityToList((byte) 3, 64, 0, 2048, 17, 2);
                refIds[0] = addEntityToList((byte) 3, 64, bottomY, 2048, 16, 6);
                refIds[3] = addEntityToList((byte) 3, 64, bottomY, 2048, 20, 6);
                refIds[4] = addEntityToList((byte) 3, 64, bottomY, 2048, 18, 2);
                refIds[2] = addEntityToList((byte) 3, 0, bottomY, 2048, 19, 6);
                refIds[5] = addEntityToList((byte) 3, 0, 0, 48, -1, 6);
                for (int digit = 1; digit <= 10; digit++) {
                    addEntityToList((byte) 3, 0, 0, 48 + digit, -1, 6);
                }
                entityY0[refIds[0]] -= 2 * currLevel;
                entityY0[refIds[4]] -= 2 * currLevel;
                entityY0[refIds[3]] -= 2 * currLevel;
                entityY0[refIds[2]] -= 2 * currLevel;
                holdKeyTime0 = 0;
                blinkDelay = 0;
                largeNumbersWidth = getEntityWidth(refIds[5] + 4);
                largeNumbersHeight = getEntityHeight(refIds[5] + 4);
                setLeftCommands(getText(2));
                // With no save the right softkey goes back to the main menu instead of the
                // continue menu.
                if (!isAnythingSaved()) {
                    prevAppState = 5;
                }
                show_sfk = true;
                menuSoftKey = false;
                registerAudioRequest(AUDIO_REQUEST_PLAY, 0, false);
                break;

            // Quit confirmation. The left softkey calls exitGame and the right one returns to
            // prevAppState.
            case 12:
                removeAllEntity();
                if (gsMainMenu != null) {
                    addEntityToList((byte) 3, 0, 0, 2048, 12, 2);
                }
                setRightCommands(getText(6));
                setLeftCommands(getText(5));
                break;

            // Erase confirmation. The left softkey clears the save and opens stage selection, and
            // the right one returns to the continue menu.
            case 13:
                removeAllEntity();
                setRightCommands(getText(6));
                setLeftCommands(getText(5));
                break;

            // Briefing screen. The level is loaded so the block tile entities can show this
            // level's step tiles. refIds[6] is the first of three block tiles, refIds[7] to
            // refIds[10] are the tool icons and refIds[11] is the laser, matching dialogTile.
            case 14:
                removeAllEntity();
                loadLevel();
                refIds[0] = addEntityToList((byte) 9, 0, 0, 5120, 2, 2);
                refIds[2] = addEntityToList((byte) 9, GameCanvas.canvasW, GameCanvas.canvasH - fontHeight - 1, 5120, 1, 0);
                refIds[1] = addEntityToList((byte) 9, GameCanvas.canvasW, GameCanvas.canvasH - fontHeight - 1, 5120, 0, 0);
                refIds[3] = addEntityToList((byte) 9, 93, 0, 5120, 3, 0);
                refIds[4] = addEntityToList((byte) 9, 0, 0, 5120, 4, 2);
                refIds[5] = addEntityToList((byte) 9, 0, 0, 5120, 5, 2);
                refIds[6] = addEntityToList((byte) 6, 0, 0, 5, -1, 2);
                addEntityToList((byte) 6, 0, 0, 6, -1, 2);
                addEntityToList((byte) 6, 0, 0, 7, -1, 2);
                refIds[10] = addEntityToList((byte) 6, 0, 0, 17, -1, 2);
                refIds[9] = addEntityToList((byte) 6, 0, 0, 18, -1, 2);
                refIds[8] = addEntityToList((byte) 6, 0, 0, 19, -1, 2);
                refIds[7] = addEntityToList((byte) 6, 0, 0, 20, -1, 2);
                refIds[11] = addEntityToList((byte) 7, 0, 0, 4097, 2, 2);
                refIds[13] = addEntityToList((byte) 8, 0, 0, 29, -1, 0);
                refIds[12] = addEntityToList((byte) 8, 0, 0, 32, -1, 0);
                textLine = new String[64];
                textProperties = new short[64];
                textScreenFirstLineIndex = 0;
                textScreenNbrLines = 0;
                blinkOn = false;
                // First idle pause of the briefing animation, reused as a timer by
                // gameLogic_Dialog.
                blinkDelay = getRandomInt(1000, 3000);
                registerAudioRequest(AUDIO_REQUEST_PLAY, 1, false);
                setLeftCommands(getText(7));
                // Only a level entered from the result screen offers the right softkey to step
                // back. Otherwise the shared right label is set at the end.
                if (menuSoftKey) {
                    setRightCommands(getText(9));
                } else {
                    show_sfk = true;
                }
                break;

            // Result screen. The rating entity's frame time is chosen from the seconds left.
            case 15:
                removeAllEntity();
                refIds[0] = addEntityToList((byte) 9, 0, 0, 5120, 2, 2);
                refIds[1] = addEntityToList((byte) 9, 0, 0, 5120, 4, 2);
                refIds[2] = addEntityToList((byte) 9, 44, 0, 8, -1, 2);
                entityY0[refIds[2]] = getEntityHeight(refIds[0]) - getEntityHeight(refIds[2]) - 16;
                refIds[3] = addEntityToList((byte) 9, 44, entityY0[refIds[2]], 7, -1, 2);
                // Rating animation chosen from the remaining game time
                int animTime;
                if (currLevel + 1 >= LEVELS) {
                    animTime = 101;
                } else {
                    // The thresholds are 80 and 30 percent of the level time. With maxGameTime 60
                    // they are 48 and 18, so 50 seconds left gives 101, 20 gives 201, and 10 gives
                    // 1.
                    int highThreshold = maxGameTime * 80 / 100;
                    int midThreshold = maxGameTime * 30 / 100;
                    animTime = 1;
                    if (gameTime >= highThreshold) {
                        animTime = 101;
                    } else if (gameTime >= midThreshold && gameTime < highThreshold) {
                        animTime = 201;
                    }
                }
                setEntityAnimationTime(refIds[1], 5120, 4, animTime);
                waitPresskey = 0;
                blinkOn = true;
                refIds[12] = addEntityToList((byte) 8, 0, 0, 32, -1, 0);
                refIds[13] = addEntityToList((byte) 8, 0, 0, 29, -1, 0);
                break;

            // Ending screen. waitEndAnim 1 starts the fade in gameLogic_Dialog. Pages 0 to 4 then
            // use texts 69 and up, and afterward the closing text scrolls.
            case 16:
                removeAllEntity();
                refIds[0] = addEntityToList((byte) 11, 20, 0, 1, -1, 0);
                refIds[1] = addEntityToList((byte) 11, GameCanvas.canvasW - 10, GameCanvas.canvasH, 0, -1, 2);
                refIds[2] = addEntityToList((byte) 11, GameCanvas.canvasW - 10, GameCanvas.canvasH, 2, -1, 0);
                refIds[3] = addEntityToList((byte) 1, 2, 2, 1024, 1, 2);
                refIds[4] = addEntityToList((byte) 11, 0, 0, 3, -1, 0);
                refIds[5] = addEntityToList((byte) 11, 0, 0, 4, -1, 0);
                textLine = new String[64];
                textProperties = new short[64];
                textScreenFirstLineIndex = 0;
                textScreenNbrLines = 0;
                blinkDelay = 200;
                holdKeyTime0 = 0;
                fadeIncrement = 4;
                fadeComponent = 0;
                blinkTime0 = 0;
                waitEndAnim = 1;
                currDialog = 0;
                updateDialog = true;
                break;

            // States 17 to 19 stop the music and wrap text 75. Only state 17 gets both softkeys,
            // and state 18 gets the shared right label.
            case 17:
            case 18:
            case 19:
                removeAllEntity();
                holdKeyTime0 = 0;
                registerAudioRequest(AUDIO_REQUEST_STOP, -1, true);
                show_sfk = currAppState == 18;
                if (currAppState == 17) {
                    show_sfk = false;
                    setRightCommands(getText(3));
                    setLeftCommands(getText(12));
                }
                setCurrentFont(1);
                splitString(getText(75), textDialog, GameCanvas.canvasW - 16);
                break;

            case 21:
                removeAllEntity();
                setCurrentFont(1);
                refIds[7] = addEntityToList((byte) 3, 0, fontHeight, 2048, 12, 2);
                setRightCommands(getText(6));
                setLeftCommands(getText(5));
                break;

            // State 22 reloads the main menu sprites and looks up this language's message and URL
            // in the language file.
            case 22:
                removeAllEntity();
                gsKim = null;
                gsGame = null;
                gsDialog = null;
                if (gsMainMenu == null) {
                    gsMainMenu = getResourceGobs(2050);
                }
                refIds[7] = addEntityToList((byte) 3, 0, 0, 2048, 12, 2);
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lang"));
                // Skips the language code array, then reads strings until readUTF reaches the end
                // of the stream, which the empty catch absorbs. Matching keys take the following
                // string as their value.
                try {
                    BitmapFont.readStringArray(stream);
                    String msgKey = "demoMsg__" + BitmapFont.languageCodes[BitmapFont.currentLangIndex].toLowerCase();
                    String urlKey = "demoURL__" + BitmapFont.languageCodes[BitmapFont.currentLangIndex].toLowerCase();
                    BitmapFont.demoMessage = null;
                    BitmapFont.demoUrl = null;
                    // Scan the entries until the end of the stream ends the loop
                    while (true) {
                        String key = stream.readUTF();
                        if (msgKey.equals(key)) {
                            BitmapFont.demoMessage = stream.readUTF();
                        }
                        if (urlKey.equals(key)) {
                            BitmapFont.demoUrl = stream.readUTF();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        stream.close();
                    } catch (Exception e1) {}
                }
                // The left softkey, which opens the URL and exits, is offered only when a URL was
                // found.
                if (BitmapFont.demoUrl != null) {
                    setRightCommands(getText(3));
                    setLeftCommands(getText(12));
                } else {
                    setRightCommands(getText(3));
                }
                setCurrentFont(1);
                splitString(BitmapFont.demoMessage, textDialog, GameCanvas.canvasW - 16);
                break;

            default:
                break;
        }

        if (show_sfk) {
            setRightCommands(getText(3));
        }

        // Every state change ends with a full repaint and cleared key state, so the key that
        // caused the change is not read again by the new state.
        setFullRepaint();
        resetKeyStates();
        lastKeyTyped = 0;
        lastKeyReleased = 0;
    }

	/**
	 * Wraps the help text once with the small font and keeps a copy in helpTextLine. It then frees
	 * the shared text screen and switches back to the large font.
	 */
	private void allocHelp() {
		setCurrentFont(1);
		// maxLines 200 limits the wrapped help to 200 lines.
		setupTextScreen(HelpIDs, HelpProps, 3, 6, canvasW - 16, canvasH - 16, 200, 0xffffffff, 0xffff0000);
		helpTextLine = new String[textLine.length];
		helpTextProperties = new short[textLine.length];
		helpTextNbrLines = textScreenNbrLines;
		System.arraycopy(textLine, 0, helpTextLine, 0, textLine.length);
		System.arraycopy(textProperties, 0, helpTextProperties, 0, textLine.length);
		closeTextScreen();
		setCurrentFont(2);
	}

	// ======================================================================
	// GAME LOGIC START
	// ======================================================================
	private void gameLogic_Loading(int deltaTime) {
		if (loadingPaused) {
			return;
		}
		// Loading runs one script step per tick, so the dot bar in gamePaint_Loading grows by one
		// dot per step.
		switch (loadingState) {
			case 1: {
					// Init
					long initStartMillis = System.currentTimeMillis();
					loadingHandle_Init();
					long loadingDuration = System.currentTimeMillis() - initStartMillis;
					// Show logo splashscreen
					if (loadingStep > 0) {
						// Each 2000 ms shows the next logo. After the second logo, once loading is
						// done, the app goes to the title (4), or to language selection (20) when
						// no language is chosen and several exist.
						blinkTime0 = (int) (blinkTime0 + Math.max(loadingDuration, deltaTime));
						if (blinkTime0 > 2000) {
							blinkTime0 = 0;
							splashscreenLogo++;
							if (gsSplashscreenA != null) {
								gsSplashscreenA = null;
							}
						}
						if (loadingCompleted && splashscreenLogo > 1) {
							int nextState = 4;
							if (BitmapFont.currentLangIndex == -1 && BitmapFont.languageCount > 1) {
								nextState = 20;
							}
							registerStateChange(nextState, 0);
						}
					}
				}
				;
				break;
			// After the level sprites are loaded, runGame decides between the briefing and direct
			// play.
			case 2: {
					loadingHandle_Game();
					// Loading done. Run game
					if (loadingCompleted) {
						runGame();
					}
				}
				;
				break;
			// Main menu loading finishes in the main menu, or in stage selection when an abandoned
			// briefing asked for it.
			case 3: {
					loadingHandle_MainMenu();
					if (loadingCompleted) {
						int nextState = 5;
						if (gotoStageSelection) {
							nextState = 11;
							gotoStageSelection = false;
						}
						registerStateChange(nextState, 0);
					}
				}
				;
				break;
			case 6: {
					loadingHandle_End();
					if (loadingCompleted) {
						registerStateChange(16, 0);
					}
				}
				;
				break;
		}
		// The step also advances on ticks where the script has no case for it, so missing step
		// numbers act as one-tick delays.
		loadingStep++;
	}

	/**
	 * Navigation and actions for the main, continue, options, help and about menus and the portal
	 * screen, followed by entity updates and the main menu cheat sequence.
	 */
	private void gameLogic_MainMenu(int deltaTime) {
		switch (currAppState) {
			case 5:
			case 10: {
					// Wait until the intro animation has finished
					if (mainMenuFirstTime) {
						// Input is ignored until the intro animation ends and clears
						// mainMenuFirstTime.
						break;
					}
					// Up and down wrap around when there are two or more rows.
					int i = currMenuItem;
					if (lastKeyTyped == Canvas.UP && currMaxMenuItem > 1) {
						--i;
						if (i < 0) {
							i = currMaxMenuItem - 1;
						}
					} else if (lastKeyTyped == Canvas.DOWN && currMaxMenuItem > 1) {
						i++;
						if (i >= currMaxMenuItem) {
							i = 0;
						}
					} else if (lastKeyTyped == Canvas.FIRE) {
						// On the continue menu FIRE starts a run, with row 1 meaning a fresh
						// start.
						if (currAppState == 10) {
							newGame(currMenuItem == 1);
						} else {
							// With no portal URL, indices above 3 are shifted by one before
							// dispatch, so item 4 runs action 5; the cursor stays on its row.
							int action = i;
							if (currAppState == 5 && i > 3 && BitmapFont.portalUrl == null) {
								action++;
							}
							handleMainMenuAction(action);
						}
					}
					if (currMenuItem != i) {
						prevMenuItem = currMenuItem;
						currMenuItem = i;
						blinkTime0 = 0;
						mainMenuChangeFrame = true;
						// Rows are 14 px apart, and the state 10 rows start 54 px lower than the
						// main menu's. Item 1 gives 14, or 68 in state 10.
						entityY0[refIds[2]] = currMenuItem * 14;
						entityY0[refIds[3]] = currMenuItem * 14;
						entityY0[refIds[4]] = currMenuItem * 14;
						if (currAppState == 10) {
							entityY0[refIds[2]] += 54;
							entityY0[refIds[3]] += 54;
							entityY0[refIds[4]] += 54;
						}
					}
					// refIds[2] is the default pose. During a selection change it is hidden and
					// refIds[3] shows for a move down the list or refIds[4] for a move up, until
					// MAINMENU_KIM_ANIM_DELAY ms have passed.
					setFullRepaint();
					setEntityFlag(refIds[2], 2, true);
					setEntityFlag(refIds[3], ENTITY_ON_SCENE, false);
					setEntityFlag(refIds[4], 2, false);
					blinkTime0 += deltaTime;
					setFullRepaint();
					if (mainMenuChangeFrame) {
						setEntityFlag(refIds[2], ENTITY_ON_SCENE, false);
						if (currMenuItem > prevMenuItem) {
							setEntityFlag(refIds[3], 2, true);
						} else {
							setEntityFlag(refIds[4], 2, true);
						}
						if (blinkTime0 >= MAINMENU_KIM_ANIM_DELAY) {
							mainMenuChangeFrame = false;
						}
					}
				}
				;
				break;
			case 7: {
					setFullRepaint();
					int i = currMenuItem;
					if (lastKeyTyped == Canvas.UP && currMaxMenuItem > 1) {
						--i;
						if (i < 0) {
							i = currMaxMenuItem - 1;
						}
					} else if (lastKeyTyped == Canvas.DOWN && currMaxMenuItem > 1) {
						i++;
						if (i >= currMaxMenuItem) {
							i = 0;
						}
					} else if (lastKeyTyped == Canvas.FIRE) {
						if (currMenuItem == 0) {
							toggleSound();
						} else {
							registerStateChange(STATE_LANGUAGE_SELECTION, 0);
						}
					}
					// On the sound row the left softkey label is the toggle text; on the language
					// row it is the default label.
					setLeftCommands(getText(currMenuItem == 0 ? 36 : 2));
					currMenuItem = i;
				}
				;
				break;
			case 8: {
					managePagedTextScreen();
				}
				;
				break;
			case 9: {
					manageTextScreen();
				}
				;
				break;
			// Waits one tick so the screen can be painted, then asks the platform to open
			// portalUrl. If that call returns false, state 18 is queued. The app is destroyed in
			// either case.
			case 19: {
					holdKeyTime0++;
					if (holdKeyTime0 > 1) {
						try {
							if (!platformRequest(BitmapFont.portalUrl)) {
								registerStateChange(18, 0);
							}
						} catch (Exception ex) {
						}
						kimpossiblemidlet.destroyApp(true);
					}
				}
				break;
		}
		// Update Entities
		for (int i = 0; i < entityIds.length; i++) {
			boolean stillAnimating = updateEntity(i, deltaTime);
			if (currAppState == 5) {
				setFullRepaint();
				// When the intro animation ends, the still pose replaces it and the first row's
				// menu animation starts.
				if (!stillAnimating && mainMenuFirstTime && i == refIds[1]) {
					setEntityFlag(refIds[1], ENTITY_ON_SCENE, false);
					setEntityFlag(refIds[2], 2, true);
					mainMenuFirstTime = false;
					setEntityAnimationTime(refIds[0] + currMenuItem, 2048, 0 + currMenuItem, 101);
				}
			}
		}
		if (currAppState == 4) {
			if (waitPresskey <= 0) {
				blinkTime0 += deltaTime;
				if (blinkTime0 > BLINK_DELAY) {
					blinkOn = !blinkOn;
					blinkTime0 = 0;
				}
			}
			if (lastKeyTyped != 0) {
				if (waitPresskey <= 0) {
					registerStateChange(5, 0);
				} else {
					for (int i = 0; i < entityIds.length; i++) {
						updateEntity(i, 1000);
					}
					waitPresskey = 0;
					blinkOn = true;
					blinkTime0 = 0;
					setFullRepaint();
					resetKeyStates();
					lastKeyTyped = 0;
					lastKeyReleased = 0;
				}
				;
			}
		}
		if (currAppState == 5) {
			// A six-key sequence toggles access to all levels
			cheatsTime0 += deltaTime;
			if (lastKeyTyped != 0) {
				// Keys fill the six slots in order and are checked when the sixth arrives. A 4000
				// ms gap with no key starts over. A match toggles cheatsEnabled, which either
				// opens every level or restores the unlocked limit.
				cheatKeys[cheatsCounter++] = lastKeyTyped;
				if (cheatsCounter >= CHEATS_STRING_LENGHT) {
					cheatsCounter = 0;
					if (cheatKeys[0] == Canvas.KEY_NUM1 && cheatKeys[1] == Canvas.UP
							&& cheatKeys[2] == Canvas.LEFT && cheatKeys[3] == Canvas.KEY_NUM3
							&& cheatKeys[4] == Canvas.UP && cheatKeys[5] == Canvas.DOWN) {
						cheatKeys[0] = -1;
						cheatKeys[1] = -1;
						cheatKeys[2] = -1;
						cheatKeys[3] = -1;
						cheatKeys[4] = -1;
						cheatKeys[5] = -1;
						cheatsEnabled = !cheatsEnabled;
						if (cheatsEnabled) {
							maxActualLevel = LEVELS;
						} else {
							int maxOpenedLevel = 0;
							for (int i = 0; i < unlockLevelsStatus.length; i++) {
								if (unlockLevelsStatus[i] > 0) {
									maxOpenedLevel = i;
								}
							}
							maxOpenedLevel = maxOpenedLevel > currLevel ? maxOpenedLevel : currLevel;
							maxActualLevel = maxOpenedLevel + 1;
						}
					}
				}
				cheatsTime0 = 0;
			} else if (cheatsTime0 > 4000) {
				cheatsTime0 = 0;
				cheatsCounter = 0;
				cheatKeys[0] = -1;
				cheatKeys[1] = -1;
				cheatKeys[2] = -1;
				cheatKeys[3] = -1;
				cheatKeys[4] = -1;
				cheatKeys[5] = -1;
			}
		}
	}

	/**
	 * Stage selection. Up and down with auto-repeat change the level, FIRE starts it, and the
	 * marker entities move 2 px per level.
	 */
	private void gameLogic_StageSelect(int deltaTime) {
		// Update Entities
		for (int i = 0; i < entityIds.length; i++) {
			updateEntity(i, deltaTime);
		}
		int level = currLevel;
		int shiftDir = 0;
		// reset hold
		int keyReleasedStates = getKeyReleasedStates();
		// Releasing up or down resets the repeat timing, so the next press moves one level at
		// once.
		if (0 != (keyReleasedStates & JG_KEYBIT_UP) || 0 != (keyReleasedStates & JG_KEYBIT_NUM2) || 0 != (keyReleasedStates & JG_KEYBIT_DOWN) || 0 != (keyReleasedStates & JG_KEYBIT_NUM8)) {
			blinkDelay = 0;
			holdKeyTime0 = 0;
		}
		// A held key repeats: the first step is immediate, the next after 200 ms, and each later
		// step comes 40 ms sooner, down to 25 ms.
		int keyPressedStates = getKeyPressedStates();
		if (0 != keyPressedStates) {
			holdKeyTime0 += deltaTime;
			if (holdKeyTime0 >= blinkDelay) {
				if (blinkDelay == 0) {
					blinkDelay = 200;
				} else {
					blinkDelay -= 40;
					if (blinkDelay < 75 / 3) {
						blinkDelay = 75 / 3;
					}
				}
				// Up raises the level, capped at maxActualLevel - 1 and LEVELS - 1. Down lowers it
				// to no less than 0. The markers move against the level change.
				if (0 != (keyPressedStates & JG_KEYBIT_UP) || 0 != (keyPressedStates & JG_KEYBIT_NUM2)) {
					level++;
					shiftDir = -1;
					if (level >= maxActualLevel || level >= LEVELS) {
						level = Math.min(maxActualLevel - 1, LEVELS - 1);
					}
				} else if (0 != (keyPressedStates & JG_KEYBIT_DOWN) || 0 != (keyPressedStates & JG_KEYBIT_NUM8)) {
					level--;
					shiftDir = +1;
					if (level < 0) {
						level = 0;
					}
				}
				holdKeyTime0 = 0;
			}
		} else {
			blinkDelay = 0;
			holdKeyTime0 = 0;
		}
		// runLevel queues the loading state, so the level change below still runs in this tick.
		if (lastKeyTyped == Canvas.FIRE) {
			runLevel();
		}
		if (level != currLevel) {
			blinkOn = true;
			blinkTime0 = 0;
			currLevel = level;
			entityY0[refIds[0]] += 2 * shiftDir;
			entityY0[refIds[4]] += 2 * shiftDir;
			entityY0[refIds[3]] += 2 * shiftDir;
			entityY0[refIds[2]] += 2 * shiftDir;
		}
		// The level number display blinks every 150 ms and restarts visible after each change.
		blinkTime0 += deltaTime;
		if (blinkTime0 > 150) {
			blinkOn = !blinkOn;
			blinkTime0 = 0;
		}
		// Stage
		if (currLevel <= 0) {
			int animTime = 101;
			if (currLevel + 1 == maxActualLevel) {
				animTime = 1;
			}
			setEntityAnimationTime(refIds[3], 2048, 20, animTime);
		} else if (currLevel < maxActualLevel - 1 && currLevel < LEVELS - 1) {
			setEntityAnimationTime(refIds[3], 2048, 20, 201);
		} else {
			setEntityAnimationTime(refIds[3], 2048, 20, 301);
		}
	}
	// ======================================================================
	// GAME LOGIC END
	// ======================================================================
    // // // // (end variables & arrays) static member </editor-fold>

    // <editor-fold desc="Dialog State Machine">
    private void gameLogic_Dialog(final int deltaTime) {
        // Briefing (14), result (15) and ending (16) screens. Pages are built into textLine on
        // demand, and blink fields serve as idle animation timers.
        int i, k, l, m, n;
        boolean doAnimate0;
        boolean doAnimate1;
        short lineStyle;

        switch (currAppState) {

            // Briefing. FIRE or the left softkey sets updateDialog, which builds the next page
            // into textLine in this tick.
            case 14:
                if (lastKeyTyped == Canvas.FIRE) {
                    updateDialog = true;
                }

                manageTextScreen();

                doAnimate0 = false;
                doAnimate1 = false;

                if (isKeyPressed(JG_KEY_DOWN) || isKeyPressed(JG_KEY_NUM8)
                        || isKeyPressed(JG_KEY_UP) || isKeyPressed(JG_KEY_NUM2)) {
                    doAnimate0 = true;
                    doAnimate1 = true;
                }

                // The page title and tile are reset for every page, so a page without HAS_ bits
                // shows none.
                if (updateDialog) {
                    // Load next dialog, or quit loading state if done
                    dialogTitle = -1;
                    dialogTile = -1;
                    updateDialog = false;
                    // The next page may have another title, so its cached lines are dropped.
                    for (int line = 0; line < textDialog.length; line++) {
                        textDialog[line] = null;
                    }

                    // Once all dialogSizes pages have been shown, the game starts.
                    if (currDialog >= dialogSizes.length) {
                        registerStateChange(STATE_GAME, 0);
                    } else {
                        // Which portrait entities are shown depends on how far the briefing is.
                        // Index 0 shows one set, later pages another, and beyond index 2 refIds[3]
                        // is hidden as well.
                        if (0 == dialogIndex) {
                            setEntityFlag(refIds[2], 2, true);
                            setEntityFlag(refIds[1], 2, true);
                            setEntityFlag(refIds[2], ENTITY_ON_SCENE, false);
                            setEntityFlag(refIds[3], 2, true);
                        } else {
                            setEntityFlag(refIds[2], 2, true);
                            setEntityFlag(refIds[1], ENTITY_ON_SCENE, false);
                            setEntityFlag(refIds[3], 2, true);
                            if (dialogIndex > 2) {
                                setEntityFlag(refIds[3], ENTITY_ON_SCENE, false);
                            }
                        }

                        // clear previous text screen
                        for (i = (wadeDialog.length - 1); i >= 0; --i) {
                            wadeDialog[i] = null;
                            kimDialog[i] = null;
                        }

                        setCurrentFont(1);
                        // Each page takes one text, or two when DIALOG_KIM_WADE is set, at ids 46
                        // + dialogIndex. The first text fills wadeDialog and the second fills
                        // kimDialog.
                        short prop = dialogProp[dialogIndex];
                        l = canvasW - getEntityWidth(refIds[1]) - 8;
                        splitString(getText(46 + (dialogIndex++)), wadeDialog, l);
                        if (0 != (prop & DIALOG_KIM_WADE)) {
                            splitString(getText(46 + (dialogIndex++)), kimDialog, l);
                        }
                        ++currDialog;

                        // Both texts go into one textLine list with a blank line after each. Every
                        // line gets property 10, which is TEXT_SCREEN_LEFT | TEXT_SCREEN_MEDIUM.
                        m = 0;
                        n = 0;
                        for (i = 0; i < wadeDialog.length; ++i) {
                            if (wadeDialog[i] != null) {
                                textLine[n] = wadeDialog[i];
                                textProperties[n++] = 10;
                            }
                        }
                        textLine[n] = "";
                        textProperties[n++] = 10;

                        if (0 != (prop & DIALOG_KIM_WADE)) {
                            for (i = 0; i < kimDialog.length; ++i) {
                                if (kimDialog[i] != null) {
                                    textLine[n] = kimDialog[i];
                                    textProperties[n++] = 10;
                                }
                            }
                            textLine[n] = "";
                            textProperties[n++] = 10;
                        }

                        textScreenNbrLines = n;
                        textScreenFirstLineIndex = 0;
                        textScreenReachedBottom = false;

                        textScreenW = l;
                        textScreenY = getEntityHeight(refIds[0]) + 2;
                        textScreenH = canvasH - textScreenY - 12;
                        // If every line already fits, the page starts with the bottom reached, so
                        // no down arrow or scrolling is offered.
                        if ((textScreenH / fontHeight) >= (textScreenNbrLines - 1)) {
                            textScreenReachedBottom = true;
                        }

                        // pick title text and title tile from the dialog's property bits
                        if (0 != (prop & DIALOG_HAS_HOWTO)) {
                            dialogTitle = 39;
                        } else if (0 != (prop & DIALOG_HAS_ATTENTION)) {
                            dialogTitle = 40;
                        } else if (0 != (prop & DIALOG_HAS_TIMESTOP)) {
                            dialogTitle = 41;
                            dialogTile = refIds[7];
                        } else if (0 != (prop & DIALOG_HAS_BOMB)) {
                            dialogTitle = 42;
                            dialogTile = refIds[8];
                        } else if (0 != (prop & DIALOG_HAS_SHORTCUT)) {
                            dialogTitle = 43;
                            dialogTile = refIds[10];
                        } else if (0 != (prop & DIALOG_HAS_LASER)) {
                            dialogTitle = 44;
                            dialogTile = refIds[11];
                        } else if (0 != (prop & DIALOG_HAS_BATTERY)) {
                            dialogTitle = 45;
                            dialogTile = refIds[9];
                        }

                        // TILE replaces any tool icon with the level's type-2 block tile.
                        if (0 != (prop & DIALOG_HAS_TILE)) {
                            dialogTile = refIds[6] + currStepChange[2];
                        }

                        doAnimate0 = true;
                        doAnimate1 = true;
                    }
                }

                setScroll(false);

                // Idle animation. After a random wait from getRandomInt(1000, 5000), refIds[5]
                // plays. When it ends, refIds[4] takes a random pose frame and the wait starts
                // again.
                if (blinkOn) {
                    blinkTime0 += deltaTime;
                    if (blinkTime0 > blinkDelay) {
                        blinkOn = false;
                        setEntityFlag(refIds[5], 2, true);
                        setEntityAnimation(refIds[5], 5120, 5, false);
                        doAnimate0 = true;
                        doAnimate1 = true;
                    }
                } else {
                    if (!updateEntity(refIds[5], deltaTime)) {
                        setEntityFlag(refIds[5], ENTITY_ON_SCENE, false);
                        k = getRandomInt(0, 3) * 100 + 1;
                        setEntityAnimationTime(refIds[4], 5120,
                                4, k);
                        blinkOn = true;
                        blinkTime0 = 0;
                        blinkDelay = getRandomInt(1000, 5000);
                    }
                    doAnimate0 = true;
                    doAnimate1 = true;
                }

                if (doAnimate0 || doAnimate1) {
                    setFullRepaint();
                }
                break;

            // Result screen, which also shows the explanation before a scheduled minigame.
            case 15:
                // Blink the prompt and let the player scroll the text screen
                blinkTime0 += deltaTime;
                if (blinkTime0 > BLINK_DELAY) {
                    blinkTime0 = 0;
                    blinkOn = !blinkOn;
                }
                // While the minigame explanation shows, up and down scroll it and use up the tick,
                // so a scroll key does not also start the minigame.
                if (minigameScheduled) {
                    doAnimate0 = false;
                    if (isKeyPressed(JG_KEY_DOWN) || isKeyPressed(JG_KEY_NUM8)) {
                        scrollTextScreen(false);
                        doAnimate0 = true;
                    }
                    if (isKeyPressed(JG_KEY_NUM2) || isKeyPressed(JG_KEY_UP)) {
                        scrollTextScreen(true);
                        doAnimate0 = true;
                    }

                    if (doAnimate0) {
                        textScreenReachedBottom = false;
                        // The bottom is reached when the lines from the first visible one fit in
                        // textScreenH at fontHeight + 2 each.
                        if ((textScreenH / (fontHeight + 2)) >= (textScreenNbrLines - textScreenFirstLineIndex)) {
                            textScreenReachedBottom = true;
                        }
                        setScroll(true);
                        return;
                    }
                }
                // Any key leaves. After zero-based levels 8, 18, 28 and 38 a minigame follows.
                // After level 8, text 68 is shown first and a second key starts the minigame.
                // Other levels go on through changeLevel.
                if (isAnyKeyTyped()) {
                    blinkOn = true;
                    if (minigameScheduled) {
                        newMinigame();
                    } else {
                        if (currLevel >= 49
                                || (currLevel + 1) % 10 != 9
                                || currLevel + 1 == 0) {
                            menuSoftKey = true;
                            changeLevel(true, false);
                        } else if (currLevel < 10) {
                            minigameScheduled = true;
                            dialogTitle = 40;
                            // clear previous text screen
                            for (i = (wadeDialog.length - 1); i >= 0; --i) {
                                wadeDialog[i] = null;
                                kimDialog[i] = null;
                            }
                            setCurrentFont(1);
                            splitString(getText(68), wadeDialog, canvasW - 12);

                            // count the split lines
                            textScreenNbrLines = 0;
                            while (wadeDialog[textScreenNbrLines++] != null) {
                            }
                            textScreenFirstLineIndex = 0;
                            textScreenReachedBottom = false;

                            textScreenW = canvasW - 12;

                            // screen position
                            textScreenY = 12 + (fontHeight << 1);
                            textScreenH = canvasH - textScreenY - 12;
                            if ((textScreenH / (fontHeight + 2)) >= textScreenNbrLines) {
                                textScreenReachedBottom = true;
                            }
                            setScroll(true);
                            setFullRepaint();
                        } else {
                            newMinigame();
                        }
                    }
                }
                break;

            // Ending screen. waitEndAnim runs the opening sequence, then pages 0 to 4, then the
            // scrolling closing text.
            case 16:
                // Opening sequence: 1 waits, 2 fades the fill colour from black to white in
                // holdKeyTime0, 3 holds white 100 ms then sets the colour back to black, and 4
                // waits 100 ms, then shows the softkey and starts sample 2.
                if (waitEndAnim != 0) {
                    blinkTime0 += deltaTime;
                    switch (waitEndAnim) {
                        case 1:
                        case 4:
                            // Wait a bit, then advance to the next step
                            if (blinkTime0 > blinkDelay) {
                                blinkTime0 = 0;
                                blinkDelay = 100;
                                ++waitEndAnim;
                                if (waitEndAnim > 4) {
                                    setLeftCommands(getText(7));
                                    registerAudioRequest(AUDIO_REQUEST_PLAY, 2, true);
                                    waitEndAnim = 0;
                                }
                            }
                            break;
                        case 2:
                            // Fade the colour up to white, speeding up along the way
                            if (blinkTime0 > blinkDelay) {
                                --blinkDelay;
                                if (blinkDelay < 50) {
                                    blinkDelay = 50;
                                }
                                fadeIncrement += 4;
                                if (fadeIncrement > 32) {
                                    fadeIncrement = 32;
                                }
                            }
                            fadeComponent += fadeIncrement;
                            if (fadeComponent > 255) {
                                fadeComponent = 255;
                                blinkTime0 = 0;
                                ++waitEndAnim;
                            }
                            // Packs the grey level into 0xRRGGBB. For example, 128 gives 0x808080.
                            holdKeyTime0 = (fadeComponent << 16) | (fadeComponent << 8) | fadeComponent;
                            return;
                        case 3:
                            if (blinkTime0 > 100) {
                                holdKeyTime0 = 0;
                                blinkTime0 = 0;
                                blinkDelay = 100;
                                ++waitEndAnim;
                            }
                            break;
                    }
                    return;
                }

                // After the last page the closing text scrolls. Every 80 ms the offset grows 2 px,
                // and it wraps to 0 after twice the text height.
                if (currDialog >= 5) {
                    blinkTime0 += deltaTime;
                    if (blinkTime0 > BLINK_DELAY) {
                        blinkTime0 = 0;
                        blinkOn = !blinkOn;
                    }
                    setEntityFlag(refIds[4], 2, false);
                    setEntityFlag(refIds[5], ENTITY_ON_SCENE, false);
                    holdKeyTime0 += deltaTime;
                    if (holdKeyTime0 > 80) {
                        holdKeyTime0 = 0;
                        fadeIncrement += 2;
                        m = ((textScreenNbrLines * fontHeight) << 1);
                        if (fadeIncrement > m) {
                            fadeIncrement = 0;
                        }
                    }
                } else {
                    // FIRE or the left softkey moves to the next page while pages remain.
                    if (lastKeyTyped == Canvas.FIRE && currDialog < 5) {
                        updateDialog = true;
                    }

                    manageTextScreen();

                    if (updateDialog) {
                        // Load next dialog, or quit loading state if done
                        updateDialog = false;
                        if (currDialog < 5) {
                            setEntityFlag(refIds[1], ENTITY_ON_SCENE, false);
                            setEntityFlag(refIds[3], ENTITY_ON_SCENE, false);
                            // Each page shows its own portrait entities. Page 4 also hides the
                            // scroll arrows, resets the scroll timers and offers the right
                            // softkey.
                            switch (currDialog) {
                                case 0:
                                    setEntityFlag(refIds[1], 2, true);
                                    setEntityFlag(refIds[2], ENTITY_ON_SCENE, false);
                                    setEntityFlag(refIds[0], 2, false);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    setEntityFlag(refIds[2], 2, true);
                                    setEntityFlag(refIds[0], 2, true);
                                    break;
                                case 4:
                                    setEntityFlag(refIds[3], 2, true);
                                    setEntityFlag(refIds[0], 2, false);
                                    setEntityFlag(refIds[2], ENTITY_ON_SCENE, false);
                                    setEntityFlag(refIds[4], 2, false);
                                    setEntityFlag(refIds[5], ENTITY_ON_SCENE, false);
                                    fadeIncrement = 0;
                                    waitPresskey = 0;
                                    blinkOn = true;
                                    blinkTime0 = 0;
                                    holdKeyTime0 = 0;
                                    resetCommands();
                                    setRightCommands(getText(9));
                                    break;
                            }

                            // clear previous text screen
                            for (i = (wadeDialog.length - 1); i >= 0; --i) {
                                wadeDialog[i] = null;
                            }

                            setCurrentFont(1);
                            // Text leaves 10 px on each side, and the first four pages leave 34 px
                            // more for the portrait.
                            k = canvasW - 10 - 10; // 10 pixels from either side
                            if (currDialog < 4) {
                                k -= 34; // narrower text for the first four dialogs
                            }
                            splitString(getText(69 + currDialog), wadeDialog, k);

                            m = 0;
                            n = 0;
                            // The last page is centred (12, HCENTER | MEDIUM), and the others are
                            // left-aligned (10).
                            if (currDialog == 4) {
                                lineStyle = 12;
                            } else {
                                lineStyle = 10;
                            }
                            for (i = 0; i < wadeDialog.length; ++i) {
                                if (wadeDialog[i] != null) {
                                    textLine[n] = wadeDialog[i];
                                    textProperties[n++] = lineStyle;
                                }
                            }
                            textLine[n] = "";
                            textProperties[n++] = lineStyle;

                            textScreenNbrLines = n;
                            textScreenFirstLineIndex = 0;
                            textScreenW = k;
                            textScreenH = canvasH - textScreenY - 30;
                            textScreenReachedBottom = false;
                            if ((textScreenH / fontHeight) >= (textScreenNbrLines - 1)) {
                                textScreenReachedBottom = true;
                            }
                            ++currDialog;
                        }
                    }
                    // The up arrow shows when lines are hidden above, and the down arrow shows
                    // until the bottom is reached.
                    if (currDialog <= 4) {
                        doAnimate0 = false;
                        if (isKeyPressed(JG_KEY_DOWN) || isKeyPressed(JG_KEY_NUM8)) {
                            doAnimate0 = true;
                        } else if (isKeyPressed(JG_KEY_UP) || isKeyPressed(JG_KEY_NUM2)) {
                            doAnimate0 = true;
                        }

                        i = refIds[4];
                        setEntityFlag(i, 2, false);
                        if (textScreenFirstLineIndex > 0) {
                            setEntityFlag(i, 2, true);
                        }

                        i = refIds[5];
                        setEntityFlag(i, 2, false);
                        if (textScreenFirstLineIndex < (textScreenNbrLines - 1) && !textScreenReachedBottom) {
                            setEntityFlag(i, 2, true);
                        }
                    }
                }

                for (i = 0; i < entityIds.length; ++i) {
                    updateEntity(i, deltaTime);
                }
                break;
        }
    }
    // // // // end Dialog State Machine </editor-fold>

    private void gameLogic_Game(int delta) {

        // Level logic for one tick. It runs the phase in gameStatus, then places the player and
        // block entities and marks their areas dirty, and finally handles the cheat keys.
        if (gamePaused) {
            gameLogic_Pause(delta);
            return;
        }

        int i, j, m, n;

        // After game over, only the background is forced dirty each tick, so paint can show the
        // end texts on a clean field.
        if (gameOver)
        {
            resetBackgroudStatus(true);
            return;
        }

        // waitEndAnim bit 12: Kim is moving, bit 13: a block is changing
        switch (gameStatus)
        {
            // Level intro. The ready-go entity's area, plus a 22-px band above it for the text, is
            // marked dirty each tick. When the animation ends, the player stands facing down and
            // input starts.
            case 0:
            {
                // Level intro
                redrawHud   = true;
                i = refIds[14];

                m = Math.max(getEntityWidth(i), fontStringWidth(getText(76) + 8));
                n = getEntityHeight(i) + 22;
                j = getEntityX(i);
                i = getEntityY(i) - 22;
                setBackgroundFlag(j, i, j + m, i + n, BG_FLAG_TILE_DIRTY);
                setCellDirty(j, i, j + m, i + n);
                updateEntity(refIds[12], delta);
                if (!updateEntity(refIds[14], delta))
                {
                    setEntityFlag(refIds[14], 2, false);
                    setKimStatus(KIM_STAND, 6);
                    blinkOn         = true;
                    resetKeysBuffer();
                    gameStatus = 1;
                }
            }
            break;
            case 1:
            {
                // Playing
                if (currLevel >= 14) {
                    m = (laserState != 0) ? 1 : 0;
                    int r1 = getRandomInt(1000, 3000);

                    // When idle, a laser is due after the randomized interval. r1 becomes 1 to n,
                    // where n is the number of lasers for the level band, and the warning
                    // animation of the vertical type (lasers 1 and 2) or side type (lasers 3 and
                    // 4) starts.
                    switch (laserState) {
                        case 0:
                        {
                            countCreatLaser += delta;

                            if (countCreatLaser > LASER_FREQUENCY + r1 - currLevel*20) {
                                // Masking keeps the roll non-negative before the modulo.
                                r1 = random.nextInt() & 0x7FFFFFF;

                                if (currLevel >= 44) {
                                    r1 = 1 + (r1 % 4);
                                }
                                else if (currLevel >= 34) {
                                    r1 = 1 + (r1 % 3);
                                }
                                else if (currLevel >= 24) {
                                    r1 = 1 + (r1 % 2);
                                }
                                else if (currLevel >= 14) {
                                    r1 = 1;
                                }

                                if (r1 < 5) {
                                    laserIndex      = r1 - 1;
                                    laserState = r1;
                                    waitLaserDrizzling |= (1 << laserIndex);
                                    i = refIds[26];
                                    n = 0;
                                    if (r1 >= 3 && r1 <= 4) {
                                        i = refIds[27];
                                        n = 1;
                                    }
                                    setEntityFlag(i, 2, true);
                                    setEntityAnimation(i, 4096|1, n, true);
                                }
                                countCreatLaser = 0;
                            }
                        }
                        break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:

                            // Warning phase. It waits for the warning animation to end, then
                            // LASER_GEN_DELAY ms. Adding 4 then moves to firing state 5 to 8 for
                            // the same laser.
                            if (0 != waitLaserDrizzling) {
                                j = refIds[26];
                                if (laserState >= 3 && laserState <= 4) j = refIds[27];

                                if (!updateEntity(j, delta)) {
                                    setEntityFlag(j, 2, false);
                                    waitLaserDrizzling &= (-2 << laserIndex);
                                }
                            }
                            else {
                                countLaser += delta;
                                if (countLaser > LASER_GEN_DELAY) {
                                    laserState += 4;
                                    countLaser = 0;
                                }
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        {
                            // Firing lasts LASER_LIFE_DELAY ms. A player standing in the laser's
                            // column (lasers 0 and 1) or row (2 and 3), and not mid-jump, is hit.
                            // The column is (x - mapBaseX) / tileWidth: x 64 with mapBaseX 4 and
                            // 24-px tiles gives column 2.
                            countLaser += delta;

                            if (countLaser > LASER_LIFE_DELAY) laserState = 10;

                            if (laserIndex == 0 || laserIndex == 1) {
                                if (kimCol == (laserProps[laserIndex] - mapBaseX) / tileWidth) {
                                    if (0 == (waitEndAnim & (1 << 12))) laserState = 9;
                                }
                            }
                            else {
                                if (kimRow == (laserProps[laserIndex] - mapBaseY) / tileHeight) {
                                    if (0 == (waitEndAnim & (1 << 12)))	laserState = 9;
                                }
                            }
                        }
                        break;

                        case 9:

                            // Kim was hit by the laser
                            countLaser = 0;
                            // A hit plays the shield animation refIds[21] when a bat is held, and
                            // otherwise refIds[20]. When that animation ends, a bat or a life is
                            // taken. The waitEndAnim bit equals the refIds index.
                            i = 21;
                            n = 7;
                            laserState = 10;
                            if (batLifes == 0)
                            {
                                i = 20;
                                n = 8;
                            }
                            setEntityFlag(refIds[i], 2, true);
                            setEntityFlag(refIds[i], 8, true);
                            setEntityAnimation(refIds[i], 4096, n, true);
                            entityX0[refIds[i]] = entityX0[refIds[12]];
                            entityY0[refIds[i]] = entityY0[refIds[12]];

                            waitEndAnim |= (1 << i);
                            kimHitOrShield = true;
                            resetKeysBuffer();

                            break;

                        case 10:

                            laserState = 0;
                            countLaser      = 0;
                            break;
                    }

                    // While a laser is active, its line is marked dirty: the full height below the
                    // HUD for vertical lasers, or the full width for horizontal ones.
                    if (m != 0)
                    {
                        // Redraw the strip of the active laser
                        n = getEntityHeight(refIds[24]);
                        j = getEntityWidth(refIds[25]) - 1;
                        int top = gameHudH + n - 11;
                        int x1 = j;
                        int y1 = laserProps[laserIndex] - 1;
                        int x2 = canvasW;
                        int y2 = y1;
                        if (laserIndex == 0 || laserIndex == 1)
                        {
                            x1 = laserProps[laserIndex];
                            y1 = top;
                            x2 = x1;
                            y2 = canvasH;
                        }
                        setBackgroundFlag(x1, y1, x2, y2, BG_FLAG_TILE_DIRTY);
                        setCellDirty(x1, y1, x2, y2);
                    }
                }

                // One queued key is taken per tick, and only while the player is neither jumping
                // nor hit. The slot is zeroed and the read index wraps at 8.
                if (0 == (waitEndAnim & (1 << 12)) && !kimHitOrShield) {
                    n = 0;

                    if (keysBufferCurrIndex != keysBufferIndex) {
                        n = keysBuffer[keysBufferCurrIndex];
                        keysBuffer[keysBufferCurrIndex] = 0;
                        keysBufferCurrIndex++;
                        keysBufferCurrIndex &= 7;
                    }

                    if (n != 0)
                    {
                        i = cursorRow;
                        j = cursorCol;

                        // Left and right also set the sprite facing. Any other code is consumed
                        // without a move.
                        if (n == Canvas.UP) i--;
                        else if (n == Canvas.DOWN) i++;
                        else if (n == Canvas.LEFT)
                        {
                            j--;
                            kimNeedFlipRendering = false;
                        }
                        else if (n == Canvas.RIGHT)
                        {
                            j++;
                            kimNeedFlipRendering = true;
                        }
                        // The target must differ from the cursor and lie inside the map.
                        if ((i != cursorRow || j != cursorCol) && (i >= 0 && i < numRows) && (j >= 0 && j < numColumns))
                        {
                            m  = getCellType(i, j);

                            // Types 6 and 3 block a move. Type 4 blocks it while exitLocked still
                            // finds cells of type 0 or 1.
                            int canMove = ((m != 6) && (m != 3) ? 1 : 0);
                            if (m == 4 && exitLocked()) canMove = 0;
                            if (canMove != 0)
                            {
                                cursorRow = i;
                                cursorCol = j;
                                setKimStatus(KIM_JUMPING, n);
                                waitEndAnim |= (1 << 12);
                                // Jumping onto a type 0 to 2 cell starts the animation for the
                                // next type, (m+1)%3, so type 2 becomes 0. currMap changes only
                                // when that animation ends.
                                if ((m = getCellType(cursorRow, cursorCol)) >= 0 && m <= 2)
                                {
                                    int nextCellType = (m + 1) % 3;
                                    int step = currStepChange[nextCellType];

                                    activeAnimBlockId = refIds[13] + step;
                                    setEntityFlag(activeAnimBlockId, 2, true);
                                    setEntityFlag(activeAnimBlockId, 8, true);
                                    setEntityAnimation(activeAnimBlockId, 4096, 1 + step, true);
                                    waitEndAnim |= (1 << 13);
                                }
                            }
                        }
                    }
                }
                manageTools(delta);

                // Below 10 seconds the HUD blinks every 250 ms. Seconds are counted on the wall
                // clock, and time running out ends the game through PLAYER_TIME_UP.
                if (updateGameTime)
                {
                    if (gameTime <= 10)
                    {
                        redrawHud = true;
                        holdKeyTime0 += delta;
                        if (holdKeyTime0 > 250)
                        {
                            holdKeyTime0    = 0;
                            blinkOn             = !blinkOn;
                        }
                    }
                    else blinkOn = true;
                    long now = System.currentTimeMillis();
                    if (timeToChange < now)
                    {
                        timeToChange = now + 1000L;
                        redrawHud = true;
                        gameTime--;
                        if (gameTime < 0)
                        {
                            gameTime = 0;
                            playerAction(PLAYER_TIME_UP, 0);
                        }
                    }
                }

                int startKimHitAnim = 0;

                // Each entity except the tool appear entity refIds[17], which manageTools updates,
                // is advanced. When an awaited animation ends, its waitEndAnim bit is cleared and
                // its follow-up action is applied.
                for (int entity = 0; entity < entityIds.length; entity++) {

                    if (entity != refIds[17]) {

                        boolean stillRunning = updateEntity(entity, delta);

                        if (queryEntityFlagStatus(entity, ENTITY_FLAG_PLAYING)) {

                            // Explosion and hit animations mark their bounds plus 5 px dirty while
                            // they play.
                            if (entity == refIds[18] || entity == refIds[20] || entity == refIds[21])
                            {
                                m   = getEntityWidth(entity) + 10;
                                n   = getEntityHeight(entity) + 10;
                                j   = getEntityX(entity) - 5;
                                i   = getEntityY(entity) - 5;
                                setBackgroundFlag(j, i, j + m, i + n, BG_FLAG_TILE_DIRTY);
                                setCellDirty(j, i, j + m, i + n);
                            }

                            if (!stillRunning)
                            {
                                setEntityFlag(entity, ENTITY_FLAG_PLAYING, false);

                                // When the jump ends, the cursor cell becomes the current cell and
                                // the old one is kept for redraw.
                                if (entity == refIds[12] && 0 != (waitEndAnim & (1 << 12)))
                                {
                                    waitEndAnim ^= (1 << 12);
                                    kimPrevRow = kimRow;
                                    kimPrevCol = kimCol;
                                    kimRow = cursorRow;
                                    kimCol = cursorCol;
                                }

                                // When the block animation ends on a type 0 to 2 cell, the cell
                                // takes its next type and the animation entity is hidden.
                                if (entity == activeAnimBlockId && 0 != (waitEndAnim & (1 << 13)))
                                {
                                    waitEndAnim ^= (1 << 13);
                                    if (!queryEntityFlagStatus(activeAnimBlockId, 2)) ;
                                    else if ((m = getCellType(cursorRow, cursorCol)) >= 0 && m <= 2)
                                    {
                                        int nextCellType = (m + 1) % 3;
                                        setEntityFlag(entity, ENTITY_ON_SCENE, false);
                                        setCellType(cursorRow, cursorCol, nextCellType);
                                        activeAnimBlockId = -1;
                                    }
                                }

                                // When the explosion ends with the player caught, the hit
                                // animation refIds[19] is started below, after the loop.
                                if (entity == refIds[18] && 0 != (waitEndAnim & (1 << 18)))
                                {
                                    setEntityFlag(entity, ENTITY_ON_SCENE, false);
                                    waitEndAnim ^= (1 << 18);
                                    if (kimHitOrShield) startKimHitAnim = 1;
                                }

                                // The end of the explosion hit or the laser hit costs a life. The
                                // end of the shield costs a bat. Each clears the hit state and
                                // drops queued moves.
                                if (entity == refIds[19] && 0 != (waitEndAnim & (1 << 19)))
                                {
                                    if (kimHitOrShield) resetKeysBuffer();
                                    waitEndAnim ^= (1 << 19);
                                    setEntityFlag(refIds[19], 2, false);
                                    kimHitOrShield   = false;
                                    redrawHud           = true;
                                    playerAction(PLAYER_LOSE_LIFE, 1);
                                }

                                if (entity == refIds[20] && 0 != (waitEndAnim & (1 << 20)))
                                {
                                    waitEndAnim ^= (1 << 20);
                                    setEntityFlag(refIds[20], 2, false);
                                    kimHitOrShield   = false;
                                    redrawHud           = true;
                                    playerAction(PLAYER_LOSE_LIFE, 1);
                                    resetKeysBuffer();
                                }

                                if (entity == refIds[21] && 0 != (waitEndAnim & (1 << 21)))
                                {
                                    waitEndAnim ^= (1 << 21);
                                    setEntityFlag(refIds[21], 2, false);
                                    kimHitOrShield   = false;
                                    redrawHud           = true;
                                    playerAction(PLAYER_LOSE_BATTERY, 1);
                                    resetKeysBuffer();
                                }
                            }
                        }
                    }
                }
                if (startKimHitAnim != 0)
                {
                    entityX0[refIds[19]] = entityX0[refIds[12]];
                    entityY0[refIds[19]] = entityY0[refIds[12]];

                    setEntityFlag(refIds[19], 2, true);
                    setEntityFlag(refIds[19], 8, true);
                    waitEndAnim |= (1 << 19);
                }

                // When every awaited animation after a jump has finished, the player stands.
                // Reaching the exit while it is unlocked wins the level, and landing on a live
                // tool picks it up. Tool 3 keeps its status so its timer freeze runs on.
                if (0 == waitEndAnim && kimStatus == KIM_JUMPING)
                {
                    // The HUD is also redrawn whenever Kim ends in row 0 or 1.
                    redrawHud |= kimRow <= 1;
                    setKimStatus(KIM_STAND, kimDir);

                    if (getCellType(cursorRow, cursorCol) == 4 && !exitLocked()) {

                        winGame();
                    }

                    if (toolStatus == TOOL_STATUS_ALIVE) {
                        if (cursorRow == toolRow && cursorCol == toolCol) {
                            pickupTool(true, true);
                            if (toolId != 3) {
                                toolStatus = TOOL_STATUS_NONE;
                            }
                        }
                    }
                }
            }
            break;

            // Stage clear. The banner area is marked dirty each tick. When the banner animation
            // ends, every laser line is marked for redraw and the leave animation starts.
            case 2:
            {
                // Level completed
                redrawHud = true;
                blinkOn = true;

                setCurrentFont(3);
                int l;

                i = refIds[15];
                n = getEntityHeight(i) + 22;
                m = Math.max(getEntityWidth(i), fontStringWidth(getText(TXT_MUST_COLLECT) + 8));
                j = ((canvasW - m) >>1);
                l = getEntityY(i);
                setBackgroundFlag(j, l, j + m, l + n, BG_FLAG_TILE_DIRTY);
                setCellDirty(j, l, j + m, l + n);

                if (!updateEntity(refIds[15], delta))
                {
                    // Redraw the strips of all lasers
                    n = getEntityHeight(refIds[24]);
                    i = getEntityWidth(refIds[25]) - 1;
                    int top = gameHudH + n - 11;
                    for (int k = 0; k < MAX_NUMBER_OF_LASER; k++)
                    {
                        int x1 = i;
                        int y1 = laserProps[k] - 1;
                        int x2 = canvasW;
                        int y2 = y1;
                        if (k == 0 || k == 1)
                        {
                            x1 = laserProps[k];
                            y1 = top;
                            x2 = x1;
                            y2 = canvasH;
                        }
                        setBackgroundFlag(x1, y1, x2, y2, BG_FLAG_TILE_DIRTY);
                        setCellDirty(x1, y1, x2, y2);
                    }

                    setKimStatus(KIM_LEAVE, -1);
                    setEntityFlag(refIds[15], ENTITY_ON_SCENE, false);

                    gameStatus      = 3;
                }
            }
            break;

            case 3:
                redrawHud = true;
                if (!updateEntity(refIds[12], delta))
                {
                    setEntityFlag(refIds[12], 2, false);
                    gameStatus = 4;
                    holdKeyTime0 = 0;
                }
                break;

            case 4:
            {
                // Waits 500 ms, or 1300 with sound on. It then scores the seconds left, keeps the
                // best per level, adds the score to totalResult and requests a save.
                holdKeyTime0 += delta;

                int resultDelay = 500;
                if (mediaManager.isEnabled())
                    resultDelay += 800;
                if (holdKeyTime0 > resultDelay)
                {
                    levelScore = gameTime;
                    if (levelScore > bestGameScores[currLevel])
                        bestGameScores[currLevel] = (byte)levelScore;
                    totalResult += levelScore;
                    saveRequest = true;
                    // With the "demo" flag set, finishing level index 2 or beyond ends at state 22
                    // instead of the result screen.
                    if (BitmapFont.loaded && currLevel >= 2) registerStateChange(22, 0);
                    else registerStateChange(15, 0);
                }
            }
            break;
        }

        // The cursor entity refIds[4] follows the player's current cell.
        m  = refIds[4];
        entityX0[m]  = mapBaseX + kimCol * tileWidth;
        entityY0[m]  = mapBaseY + kimRow * tileHeight;

        // Redraw Kim's area at the previous and at the current cell
        i = refIds[12];
        // The sprite is anchored at the cell centre. Each tick the sprite box at the previous and
        // the current cell, widened 4 px on each side and extended 12 px upward, is marked dirty
        // in both grids.
        entityX0[i] = mapBaseX + kimPrevCol * tileWidth + (tileWidth >>1);
        entityY0[i] = mapBaseY + kimPrevRow * tileHeight + (tileHeight >>1);
        int w = getEntityWidth(i);
        int h = getEntityHeight(i);
        int x = getEntityX(i);
        int y = getEntityY(i);
        x -= 4;
        w += 8;
        setBackgroundFlag(x, y - 12, x + w, y + h, BG_FLAG_TILE_DIRTY);
        setCellDirty(x, y - tileHeight, x + w, y + h);
        entityX0[i] = mapBaseX + kimCol * tileWidth + (tileWidth >>1);
        entityY0[i] = mapBaseY + kimRow * tileHeight + (tileHeight >>1);
        x = getEntityX(i);
        y = getEntityY(i);
        x -= 4;
        setBackgroundFlag(x, y - 12, x + w, y + h, BG_FLAG_TILE_DIRTY);
        setCellDirty(x, y - tileHeight, x + w, y + h);

        // The block animation entity stays on the cursor cell while it plays.
        if (gameStatus <= 2 && activeAnimBlockId != -1 && queryEntityFlagStatus(activeAnimBlockId, 2))
        {
            entityX0[activeAnimBlockId]    = mapBaseX + cursorCol * tileWidth;
            entityY0[activeAnimBlockId]    = mapBaseY + cursorRow * tileHeight;
            setCellDirty(entityX0[activeAnimBlockId], entityY0[activeAnimBlockId], entityX0[activeAnimBlockId] + tileWidth, entityY0[activeAnimBlockId] + tileHeight);
        }

        // Cheat keys: * and # step the level and restart through runLevel, 1 adds a bat, 3 adds a
        // life, and 9 wins the level.
        if (cheatsEnabled)
        {
            m = KimPossibleCanvas.currLevel;
            if (lastKeyTyped == Canvas.KEY_STAR)         // '*'
            {
                if (--m < 0) m = 0;
            }
            else
            {
                if (lastKeyTyped == Canvas.KEY_POUND)     // '#'
                {
                    m++;
                    if (m >= maxActualLevel || m >= LEVELS) m = Math.min(maxActualLevel - 1, LEVELS - 1);
                }
                else if (lastKeyTyped == Canvas.KEY_NUM1)    // '1'
                {
                    playerAction(PLAYER_WIN_BATTERY, 1);
                }
                else if (lastKeyTyped == Canvas.KEY_NUM3)    // '3'
                {
                    playerAction(PLAYER_WIN_LIFE, 1);
                }
                else if (lastKeyTyped == Canvas.KEY_NUM9)    // '9'
                {
                    winGame();
                }
            }
            if (m != KimPossibleCanvas.currLevel)
            {
                KimPossibleCanvas.currLevel = m;
                runLevel();
            }
        }
    }
	
	
	/*  MINIGAME CONSTANTS  */
	private static final int MAX_EGG_LIFE = 5;
	private static final int MAX_EGG_LEVEL = 99;
	private static final int PLAFORMS_PER_SCREEN = 5;
	private static final int EGG_MIN_LEVEL = 1;
	private static final int PLAFORM_DISTANCE = 102;
	
	// Egg entity status
	private static final int EGG_STATUS_IDLE = 0;
	private static final int EGG_STATUS_JUMP = 4;
	private static final int EGG_STATUS_SLIDDING = 5;
	private static final int EGG_STATUS_UNFOLDING = 6;
	private static final int EGG_STATUS_ROLLING = 7;
	
	// Minigame data
	private static final int MAX_BATS_PER_MINIGAME = 4;
	
	
	// Minigame
	private static final int DELTA_X_EGG_N = 2;
	private static final int DELTA_X_EGG_P = 8;
	
	// Cheats
	private static final boolean ENABLE_CHEATS = false;
	
	/**
	 * Minigame logic for one tick, run by eggGameStatus. The field scrolls and platforms bounce,
	 * the egg rides, rolls or falls between platforms, and climbing counts down eggCurrentLevel.
	 */
	private void gameLogic_Minigame( int deltaTime )
	{
		if ( gamePaused )
		{
			gameLogic_Pause( deltaTime );
			return;
		}
		
		// Get the egg entity and the platform width
		int eggHandle = refIds[9];
		int platformWidth = getEntityWidth( refIds[8] );
		getEntityHeight( refIds[8] );
	
		// Cheat keys: 3 and 1 change the level count by one, 9 adds a life, and 7 lowers the count
		// by 50.
		if (cheatsEnabled)
		{
			// Cheats (keys 3, 1, 9, 7)
			if (lastKeyTyped == Canvas.KEY_NUM3)
			{
				eggCurrentLevel++;
				if (eggCurrentLevel > MAX_EGG_LEVEL) eggCurrentLevel = MAX_EGG_LEVEL;
				redrawHud = true;
			} else if (lastKeyTyped == Canvas.KEY_NUM1)
			{
				eggCurrentLevel--;
				if (eggCurrentLevel < EGG_MIN_LEVEL) eggCurrentLevel = EGG_MIN_LEVEL;
				redrawHud = true;
			} else if (lastKeyTyped == Canvas.KEY_NUM9)
			{
				eggLife++;
				if (eggLife > MAX_EGG_LIFE) eggLife = MAX_EGG_LIFE;
				redrawHud = true;
			} else if (lastKeyTyped == Canvas.KEY_NUM7)
			{
				eggCurrentLevel -= 50;
				if (eggCurrentLevel < EGG_MIN_LEVEL) eggCurrentLevel = EGG_MIN_LEVEL;
				redrawHud = true;
			}
		}
	
		blinkTime0 += deltaTime;
	
		switch ( eggGameStatus )
		{
			// Intro. The prompt blinks and any key starts ready-go. deltaTime is zeroed so the
			// shared updates at the end do not advance.
			case 1:
				if (blinkTime0 > BLINK_DELAY)
				{
					blinkTime0 = 0;
					blinkOn = !blinkOn;
				}
				
				if (lastKeyTyped != 0)
				{
					eggGameStatus = 2;
					holdKeyTime0 = 1;
				}
				
				deltaTime = 0;
				break;
				
			// holdKeyTime0 1 marks the first ready-go tick, which clears the left softkey and
			// shows the pause arrow entity. When ready-go ends, the egg appears in the jump state.
			case 2:
				if ( holdKeyTime0 == 1 )
				{
					setLeftCommands( "" );
					setEntityFlag( refIds[18], 2, true );
					holdKeyTime0 = 0;
				}
				
				if ( !updateEntity( refIds[7], deltaTime) )
				{
					setEntityFlag( refIds[7], 2, false );
					eggStatus = EGG_STATUS_JUMP;
					setEntityAnimation( eggHandle, 3072, eggStatus, false );
					setEntityFlag( eggHandle, 2, true );
					eggGameStatus = 3;
					redrawHud = true;
				}
				
				deltaTime = 0;  
				break;
				
			case 3:
				// Every 40 ms the field scrolls down: 4 px when the current platform is in the
				// band from 20 to 37 and the egg is at or above it, otherwise 1 px.
				if (blinkTime0 > 40)
				{
					int scrollStep;
					blinkTime0 = 0;
					
					if (eggPlaformY[eggCurrPlaform] >= 20 && eggPlaformY[eggCurrPlaform] < 20 + 18)
					{
						int eggY1 = entityY0[eggHandle] + entityY[eggHandle];
						
						if (eggY1 <= eggPlaformY[eggCurrPlaform])
							scrollStep = DELTA_X_EGG_P;
						else
							scrollStep = DELTA_X_EGG_N;
					} else
						scrollStep = DELTA_X_EGG_N;
					
					for (int i = 0; i < PLAFORMS_PER_SCREEN; i++)
					{
						eggPlaformY[i] += scrollStep>>1;
						
						// Move plaform
						eggPlaformX[i] += eggPlaformIncX[i];
						// A platform bounces at either edge. Its direction flips, and the right
						// edge clamps to leave room for the platform width.
						if (eggPlaformX[i] <= 0)
						{
							eggPlaformX[i] = 0;
							eggPlaformIncX[i] = -eggPlaformIncX[i];
						} else if (eggPlaformX[i] + platformWidth > canvasW)
						{
							eggPlaformX[i] = canvasW - platformWidth - 1;
							eggPlaformIncX[i] = -eggPlaformIncX[i];
						}
						
						// A platform more than PLAFORM_DISTANCE below the screen is reused at y 12
						// with a new x and speed. From level index 18 in story mode, a 1-in-8 roll
						// may place a bat on it, at most four per minigame.
						if (eggPlaformY[i] > canvasH + PLAFORM_DISTANCE)
						{
							eggPlaformY[i] = 12;
							eggPlaformX[i] = getRandomInt( 0, 60 ) + 24;
							eggPlaformIncX[i] = getRandomInt( 1, 3 );
							
							// Place a bat
							if (currLevel >= 18 && storyMode && ((random.nextInt() & 0x7FFFFFF)%8 == 1) && (batPerMinigame < MAX_BATS_PER_MINIGAME))
							{
								eggPlaformFlags |= 1<<i;
								batPerMinigame++;
							}
						}
					}
				}
				
				// Keep egg on its plaform
				int platformEdgeWidth = getEntityWidth( refIds[8] );
				if ( eggStatus != EGG_STATUS_UNFOLDING )
				{
					entityX0[eggHandle] = eggPlaformX[eggCurrPlaform] +(platformEdgeWidth>>1) + 1;
					entityY0[eggHandle] = eggPlaformY[eggCurrPlaform];
				}
				
				switch ( eggStatus )
				{
					// The egg fell off. It restarts on the first platform strictly between y 12
					// and 96, collecting any bat there, and a life is spent. Below zero lives, the
					// best score is kept and the end menu opens.
					case EGG_STATUS_IDLE:
						 
						// Pick a visible plaform to start again from
						for ( int i = 0; i < PLAFORMS_PER_SCREEN; i++ )
						{
							if (eggPlaformY[i] > 12 && eggPlaformY[i] < 96)
							{
								eggCurrPlaform = i;
								if (0 != (eggPlaformFlags & 1<<i))
								{
									eggPlaformFlags &= ~(1<<i);
									eggBatLifes++;
									if (eggBatLifes >= 9) eggBatLifes = 9;
									redrawHud = true;
								}
								break;
							}
						}
						
						eggLife--;
						if (eggLife < 0)
						{
							if (minigameScore > minigameBestScore)
								minigameBestScore = minigameScore;
							endMinigame();
						} else
						{
							entityY0[eggHandle] = eggPlaformY[eggCurrPlaform];
							entityX0[eggHandle] = eggPlaformX[eggCurrPlaform] + (platformEdgeWidth>>1) + 1;
							eggStatus = EGG_STATUS_JUMP;
							setEntityAnimation( eggHandle, 3072, eggStatus, true );
						}
						redrawHud = true;
						break;
											
					case EGG_STATUS_JUMP:
						if (!updateEntity( eggHandle, deltaTime ))
						{
							eggStatus = EGG_STATUS_SLIDDING;
						}
						break;
						
					// The falling egg lands when its bottom crosses a platform's top this tick
					// while its x lies within the platform. With the bottom at 100 and a move of
					// 6, a platform at 104 is hit.
					case EGG_STATUS_UNFOLDING:
						// Check for collision with plaform
						int eggX = entityX0[eggHandle];
						int eggY0 = entityY0[eggHandle] + entityY[eggHandle];
						
						updateEntity( eggHandle, deltaTime );
						if (super.animationDeltaY > 0)
						{
							int eggY1 = eggY0 + super.animationDeltaY;
							for (int i = 0; i < PLAFORMS_PER_SCREEN; i++)
							{
								if (eggY0 <= eggPlaformY[i] && eggY1 > eggPlaformY[i] && eggX >= eggPlaformX[i] && eggX <= eggPlaformX[i] + platformWidth)
								{
									
									// Only landing on a different, higher platform counts as a
									// climb and scores.
									if (i != eggCurrPlaform && eggPlaformY[i] < eggPlaformY[eggCurrPlaform])
									{
										eggCurrentLevel--;
										minigameScore++;
										redrawHud = true;
									}
									
									if (0 != (eggPlaformFlags & 1<<i))
									{
										eggPlaformFlags &= ~(1<<i);
										eggBatLifes++;
										if (eggBatLifes >= 9) eggBatLifes = 9;
										redrawHud = true;
									}
									
									// All levels climbed
									if (eggCurrentLevel < EGG_MIN_LEVEL)
									{
										eggCurrentLevel = 0;
										playerAction(PLAYER_WIN_BATTERY, eggBatLifes);
										eggGameStatus = 5;
									}
									
									// Make egg slidding over the plaform
									eggCurrPlaform = i;
									eggStatus = EGG_STATUS_SLIDDING;
									entityY0[eggHandle] = eggPlaformY[eggCurrPlaform];
									setEntityAnimation( eggHandle, 3072, eggStatus, true );
									break;
								}
							}
						}
						break;
				}
				
				if ( eggGameStatus == 3 )
				{
					// Test out of screen
					if ( entityY0[eggHandle] + entityY[eggHandle] > canvasH + 21 )
					{
						eggStatus = EGG_STATUS_IDLE;
						eggStatus = EGG_STATUS_IDLE;
					} else {
						// Egg rolling
						if ( eggStatus != EGG_STATUS_JUMP && eggStatus != EGG_STATUS_IDLE )
						{
							int keys = super.getKeyPressedStates();
							int prevStatus = eggStatus;
							if ( 0 != (keys & (JG_KEYBIT_NUM5 | JG_KEYBIT_SELECT)))
							{
								if ( eggStatus == EGG_STATUS_SLIDDING ) eggStatus = EGG_STATUS_ROLLING;
							}
							else
							{
								if ( eggStatus == EGG_STATUS_ROLLING ) eggStatus = EGG_STATUS_UNFOLDING;
							}
							
							if ( eggStatus != prevStatus )
							{
								setEntityAnimation( eggHandle, 3072, eggStatus, false );
							}
						}
					}
				}
				
				break;
				
			// End menu. Up and down wrap over the rows, and FIRE runs the chosen ending action.
			case 4:
				
				// Move menu cursor
				int gameOption =  currMenuItem;
				
				if ( lastKeyTyped == Canvas.UP )
				{ 
					gameOption--;
					if ( gameOption < 0 )
						gameOption = currMaxMenuItem - 1;
				} else if ( lastKeyTyped == Canvas.DOWN )
				{
					gameOption++;
					if ( gameOption >= currMaxMenuItem )
						gameOption = 0;
				} else if ( lastKeyTyped == Canvas.FIRE )
				{
					handleMinigameEnding( currMenuItem );
				}
				
				// The egg marks the selection: under row entity refIds[10] for item 0, or at
				// refIds[11] for item 1. It jumps again each time the selection changes.
				if ( currMenuItem != gameOption )
				{
					currMenuItem =  gameOption;
					int eggY0;

					eggY0 = entityY0[refIds[10]] + getEntityHeight( refIds[10] );
					if ( currMenuItem != 0 )
					{
						eggY0 = entityY0[refIds[11]];
					}
					entityY0[eggHandle] = eggY0;
					eggStatus = EGG_STATUS_JUMP;
					setEntityAnimation( eggHandle, 3072, eggStatus, false );
				}
				
				// Run animation
				if ( eggStatus == EGG_STATUS_JUMP )
				{
					if ( !updateEntity( eggHandle, deltaTime ) )
					{
						eggStatus = EGG_STATUS_SLIDDING;
					}
				}
				
				break;
				
			// After 400 ms the egg flies up. Once its top is above -26, the final screen is set up
			// and status 6 begins.
			case 5:
				if ( blinkTime0 > 400)
				{
					updateEntity( eggHandle, deltaTime );
					if ( entityY0[eggHandle] +  entityY[eggHandle] < -26 )
					{
						if (storyMode)
						{
							setEntityFlag( refIds[12], 2, true );	
						} else
						{
							// Place egg for the final screen
							eggPlaformX[0] = (canvasW - platformWidth)>>1;
							eggPlaformY[0] = 80 - (fontHeight<<1);
							entityX0[eggHandle] = 64;
							entityY[eggHandle] = 0;
							entityY0[eggHandle] = eggPlaformY[0];
							setEntityAnimation( eggHandle, 3072, EGG_STATUS_JUMP, false );
						}
						blinkOn = true;
						blinkTime0 = 0;
						registerAudioRequest(AUDIO_REQUEST_PLAY, 2, false );
						
						resetCommands();
						eggGameStatus = 6;
					}
				}
				break;
				
			// Any key goes on: in story mode to the next level, otherwise back through endGame.
			case 6:
				blinkTime0 += deltaTime;
				if ( blinkTime0 > BLINK_DELAY)
				{
					blinkTime0 = 0;
					blinkOn = ! blinkOn;
				}
				
				// Run animation
				if (storyMode) updateEntity( refIds[12], deltaTime );
				else updateEntity( eggHandle, deltaTime );
				
				// test input
				if ( isAnyKeyTyped() )
				{
					if (storyMode) changeLevel(true, true);
					else endGame();
				}
				break;
		}
		
		// Animate entities
		if ( eggGameStatus < 4 )
		{
			updateEntity( refIds[5], deltaTime );
			updateEntity( refIds[6], deltaTime );
		}
	}	
	
	/**
	 * Draws the loading screens. Startup shows the splash logos and a coloured dot bar, and the
	 * other scripts show a loading text with white dots. Nothing is drawn before step 1.
	 */
	private void gamePaint_Loading( Graphics g )
	{
		// Paint loading
		if ( loadingStep > 0)
		{
			switch ( loadingState )
			{
				case 1:
					g.setColor( 0xFFFFFFFF );
					g.fillRect( 0, 0, canvasW, canvasH );
					
					if (splashscreenLogo == 0)
					{
						paintEntity( 0, g, 0 );
						paintEntity( 1, g, 0 );
					} else if (splashscreenLogo >= 1)
					{
						paintEntity( 2, g, 0);
					}
					
					int dotBarWidth = 16 * 4;
					
					int px = canvasW - dotBarWidth - 4 ,  py = canvasH - 8;
					// At most dotBarWidth/4 = 16 dots, 4 px apart, ending 4 px from the right edge. Later
					// dots clamp, for example red at i=15 is 8+45 = 53, drawn as 41.
					for ( int i = 0; i < loadingStep && i < dotBarWidth/4; i++ )
					{
						int r = loading_r0 + i*loading_sr; if ( r > loading_r1 ) r = loading_r1;
						int gg = loading_g0 + i*loading_sg; if ( gg > loading_g1 ) gg = loading_g1;
						int b = loading_b0 + i*loading_sb; if ( b > loading_b1 ) b = loading_b1;
						
						g.setColor( 0xFF000000 | r << 16 | gg << 8 | b );
						
						g.fillRect(px,py,2,2);
						px+=4;
					}
					
					break;
					
				case 2:
				case 3:
				case 6:
					g.setColor( 0xFF20203C );
					g.fillRect( 0, 0, canvasW, canvasH );
					
					int textY = 80;
					String s = getText(15);
					int tw = fontStringWidth( s );
					super.fontDrawString( g, s, canvasW - tw >> 1, textY, Graphics.TOP | Graphics.LEFT );
					
					// One white dot per step, 4 px apart, starting 10 px left of centre.
					int dotX = ( canvasW - 20)>>1, dotY = textY + fontHeight;
					g.setColor(0xFFFFFFFF); 
					for ( int i = 0; i < loadingStep; i++ )
					{
						g.fillRect(dotX, dotY,2,2);
						dotX+=4;
					}
					
					break;
			}
		}
	}
	
	/**
	 * Draws frame 0 of gsGameBg at the origin. Callers that set a clip first get only that region
	 * redrawn.
	 */
	private void paintMainMenuBackgroud(Graphics g, int fx, int fy, int z, int w, boolean reAnim)
	{
		g.drawImage(gsGameBg[ 0 ].image, 0, 0, 0);
	}

   /**
    * Draws the menu screens, but only on full repaints. It draws the background and entities, then
    * the texts of the current state, and clears the background dirty flags at the end.
    */
   private void gamePaint_MainMenu(Graphics g)
   {
      if (!isFullRepaint()) {
         return;
      }

      // Paint the background
      paintMainMenuBackgroud(g, 0, 0, 11, 11, true);

      // Draw all the entities
      for (int i = 0; i < entityIds.length; i++) {
         // On the options screen the arrow entities are drawn by drawArrows beside the selected
         // row, not in their own place.
         if ((currAppState != 7) || ((i != refIds[5]) && (i != refIds[6]))) {
            paintEntity(i, g, 0);
         }
      }

      // Draw menu items
      if ((currAppState == 5) || (currAppState == 10)) {
         // The number of items in the active menu
         int numMenuItems = mainMenuItems.length;

         // The y position to start at
         int startY = 12;

         // In state 10 the continue menu is shown
         if (currAppState == 10) {
            numMenuItems = continueMenuItems.length;
            startY = 66;
         }

         setCurrentFont(2);
         // Centres the font in a 14-px row: fontHeight 10 gives ((14-10)>>1)+2 = 4.
         int textYOffset = ((14 - fontHeight) >> 1) + 2;
         for (int i = 0; i < numMenuItems; i++) {
            String str;

            // Pick the correct text ID depending on the active menu
            if (currAppState == 5) {
               str = getText(mainMenuItems[i]);
            } else {
               str = getText(continueMenuItems[i]);
            }

            // The selected item uses its own font
            if (i == currMenuItem) {
               setCurrentFont(3);
            } else {
               setCurrentFont(2);
            }

            fontDrawString(g, str, canvasW - 8, startY + textYOffset, Graphics.RIGHT | Graphics.TOP);

            startY += 14;
         }
      }

      // Switch based on the current state
      switch (currAppState) {
         case 4:
            if ((waitPresskey <= 0) && blinkOn) {
               String str = getText(TXT_PRESS_ANY_KEY);
               int strWidth = fontStringWidth(str);
               fontDrawString(g, str, (canvasW - strWidth) >> 1, 128, Graphics.TOP | Graphics.LEFT);
            }
            break;

         // Highscore table. A header row and five rows of level and points (times ten) sit in two
         // 64-px columns, inside a bevelled frame with a gap in its top edge for the title.
         case 6:
         {
            setCurrentFont(2);

            String str = getText(24);
            int strX = (canvasW - fontStringWidth(str)) >> 1;
            int strY = getEntityHeight(refIds[7]) + 10;

            // Draw the main title
            fontDrawString(g, str, strX, strY, Graphics.TOP | Graphics.LEFT);

            // Frame start X
            int frameStartx = strX - 6;
            // Frame start Y
            int frameStartY = strY + 5;
            // Frame end X (right of the title)
            int frameEndX = frameStartx + fontStringWidth(str) + 10;
            // Frame right X
            int frameRightX = canvasW - 7;
            // The header row bottom
            int headerBottomY = (frameStartY + (fontHeight >> 1)) + fontHeight * 2;

            int currY = strY + 12;

            // The header row followed by five table rows
            for (int curCol = -1; curCol < 5; curCol++) {
               // Check if we should draw the headers
               if (curCol == -1) {
                  setCurrentFont(2);
                  String str3 = getText(26);
                  // Draw the left header
                  fontDrawString(g, str3, (64 - fontStringWidth(str3)) >> 1, currY, Graphics.TOP | Graphics.LEFT);

                  // Draw the right header
                  String str4 = getText(29);
                  fontDrawString(g, str4, ((64 - fontStringWidth(str4)) >> 1) + 64 - 6, currY,
                        Graphics.TOP | Graphics.LEFT);

                  currY += fontHeight;

                  setCurrentFont(1);

                  // Adjust the Y according to the new font's height
                  currY += fontHeight >> 1;
               } else { // Regular row
                  StringBuffer stringBuffer = new StringBuffer();
                  stringBuffer.append(highscoreLevels[curCol]);
                  String str3 = stringBuffer.toString();
                  // Draw the level
                  fontDrawString(g, str3, ((64 - fontStringWidth(str3)) >> 1) - 1, currY, Graphics.TOP | Graphics.LEFT);

                  StringBuffer stringBuffer2 = new StringBuffer();
                  stringBuffer2.append(highscorePoints[curCol] * 10);
                  String str4 = stringBuffer2.toString();
                  // Draw the points
                  fontDrawString(g, str4, ((64 - fontStringWidth(str4)) >> 1) + 64, currY,
                        Graphics.TOP | Graphics.LEFT);

                  currY += fontHeight;
               }
            }

            // Frame bottom Y
            int frameEndY = headerBottomY + fontHeight * 5;

            // Draw the frame
            g.setColor(0xFFADDE5A);
            g.drawLine(4, frameStartY, frameStartx, frameStartY);
            g.drawLine(frameEndX, frameStartY, frameRightX, frameStartY);
            g.drawLine(3, frameStartY, 3, frameEndY);

            g.setColor(0xFF7BC642);
            g.drawLine(5, frameStartY + 1, frameStartx, frameStartY + 1);
            g.drawLine(frameEndX, frameStartY + 1, frameRightX - 1, frameStartY + 1);
            g.drawLine(4, frameStartY + 1, 4, frameEndY - 1);
            g.drawLine(frameRightX, frameStartY + 1, frameRightX, frameEndY);
            g.drawLine(5, frameEndY - 1, frameRightX - 1, frameEndY - 1);

            g.setColor(0xFF639C31);
            g.drawLine(3, frameEndY, frameRightX, frameEndY);
            g.drawLine(frameRightX + 1, frameStartY, frameRightX + 1, frameEndY);

            // Dark outline
            g.setColor(0xFF211818);
            g.drawLine(3, frameStartY - 1, frameStartx, frameStartY - 1);
            g.drawLine(5, frameStartY + 2, frameStartx, frameStartY + 2);
            g.drawLine(frameEndX, frameStartY - 1, frameRightX + 2, frameStartY - 1);
            g.drawLine(frameEndX, frameStartY + 2, frameRightX - 2, frameStartY + 2);
            g.drawLine(5, frameEndY - 2, frameRightX - 2, frameEndY - 2);
            g.drawLine(2, frameEndY + 1, frameRightX + 1, frameEndY + 1);
            g.drawLine(2, frameStartY - 1, 2, frameEndY);
            g.drawLine(5, frameStartY + 3, 5, frameEndY - 3);
            g.drawLine(frameStartx, frameStartY - 1, frameStartx, frameStartY + 2);
            g.drawLine(frameEndX - 1, frameStartY - 1, frameEndX - 1, frameStartY + 2);
            g.drawLine(frameRightX - 1, frameStartY + 2, frameRightX - 1, frameEndY - 2);
            g.drawLine(frameRightX + 2, frameStartY, frameRightX + 2, frameEndY + 1);

            break;
         }

         case 7:
            setCurrentFont(1);

            for (int i = 0; i < mainOptionsTexts.length; i++) {
               String str2 = getText(mainOptionsTexts[i]);

               // Draw the current menu option
               int strWidth = fontStringWidth(str2);
               int strX = (canvasW - strWidth) >> 1;
               int strY = ((canvasH >> 1) - fontHeight + (fontHeight * i));
               fontDrawString(g, str2, strX, strY, Graphics.TOP | Graphics.LEFT);

               if (i == currMenuItem) {
                  drawArrows(g, strX, strY, strWidth);
               }
            }
            break;

         case 8:
            drawPagedTextScreen(g);
            break;

         case 9:
            setCurrentFont(1);
            drawTextScreen(g, true);
            break;

         case 12:
         case 13:
         {
            setCurrentFont(1);

            // Wraps a text with drawSplittedString around mid-height: text 10 for state 12 and 16
            // for state 13.
            int lineParam = 10;
            if (currAppState == 13) {
               lineParam = 16;
            }

            drawSplittedString(g, lineParam, canvasH >> 1);
            break;
         }

         case 17:
         {
            setCurrentFont(1);

            // Draw the dialog lines from the top
            int currY = 10;
            // Lines are drawn until the first null entry, which changeState's splitString call
            // leaves after the last line.
            for (int i = 0; textDialog[i] != null; i++) {
               int strX = (canvasW - fontStringWidth(textDialog[i])) >> 1;
               fontDrawString(g, textDialog[i], strX, currY, Graphics.TOP | Graphics.LEFT);
               currY += fontHeight + 2;
            }
            break;
         }

         case 18:
         {
            // Three texts stacked around mid-height, each centred.
            String str2 = getText(78);
            int strX = (canvasW - fontStringWidth(str2)) >> 1;
            int strY = (canvasH >> 1) - fontHeight;

            fontDrawString(g, str2, strX, strY, Graphics.TOP | Graphics.LEFT);

            strY += fontHeight;

            String str3 = getText(79);
            strX = (canvasW - fontStringWidth(str3)) >> 1;
            strY += fontHeight;

            fontDrawString(g, str3, strX, strY, Graphics.TOP | Graphics.LEFT);

            String str4 = getText(80);
            fontDrawString(g, str4, (canvasW - fontStringWidth(str4)) >> 1, strY + fontHeight,
                  Graphics.TOP | Graphics.LEFT);

            break;
         }

         case 19:
         {
            String str2 = getText(77);
            fontDrawString(g, str2, (canvasW - fontStringWidth(str2)) >> 1, 80, Graphics.TOP | Graphics.LEFT);
            break;
         }

         case 21:
            fontDrawString(g, getText(98), canvasW >> 1, canvasH >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            break;

         case 22:
         {
            // Draw the dialog lines below the entity
            int currY = getEntityY(refIds[7]) + getEntityHeight(refIds[7]) + fontHeight;
            for (int i = 0; textDialog[i] != null; i++) {
               int strX = (canvasW - fontStringWidth(textDialog[i])) >> 1;
               fontDrawString(g, textDialog[i], strX, currY, Graphics.TOP | Graphics.LEFT);
               currY += fontHeight + 2;
            }
            break;
         }

         default:
            break;
      }

      // See if we should clean up the bg
      cleanupBackground();
   }

   /**
    * Draws stage selection. A full repaint draws everything. Otherwise only the marker column, the
    * level sheet and the right softkey label are redrawn under clips, with the background restored
    * behind them.
    */
   private void gamePaint_StageSelect(Graphics g) {
      setCurrentFont(2);

      // The command text Y
      final int cmd1StringY = canvasH - fontHeight + 1;

      // If we're running a full repaint
      if (isFullRepaint()) {
         // The y of the first number row
         int y = canvasH - 120 - 10;

         paintMainMenuBackgroud(g, 0, 0, 11, 11, true);

         // Loop through the rows
         for (int numRow = 0; numRow < 6; numRow++) {
            // Draw the left digit
            drawNumber(g, 5 - numRow, 12, 20 * numRow + y, 5);

            // Draw the right digit
            drawNumber(g, 0, 12 + (largeNumbersWidth + 2), 20 * numRow + y, 5);
         }

         if (cmd1String != null) {
            fontDrawString(g, cmd1String, 2, cmd1StringY, Graphics.TOP | Graphics.LEFT);
         }
      }

      // Partial repaints redraw only the area right of the marker column's left edge.
      if (!isFullRepaint()) {
         int clipEntity = refIds[0];
         int clipEntityWidth = getEntityWidth(clipEntity) + 2;
         setGameClip(g, entityX0[clipEntity] - (clipEntityWidth >> 1) - 1, 0, canvasW, canvasH);
      }

      // The fence item
      int fenceItem = refIds[1];

      // The fence width
      final int fenceWidth = getEntityWidth(fenceItem);

      // The fence height
      final int fenceHeight = getEntityHeight(fenceItem);

      // Entities 0 and 1 are tiled down the screen by moving their base y, enough rows to pass the
      // bottom.
      entityY0[0] = 0;
      entityY0[1] = 0;

      // The number of pieces needed to cover the screen height
      int fenceRows = (canvasH / fenceHeight) + 1;

      for (int i = 0; i < fenceRows; i++) {
         paintEntity(0, g, 0);
         paintEntity(1, g, 0);

         entityY0[0] += fenceHeight;
         entityY0[1] += fenceHeight;
      }

      // Grey rails are drawn on both sides of the fence column.
      g.setColor(0xFF939498);
      int fenceX = (canvasW - fenceWidth) >> 1;
      g.fillRect(fenceX, 0, 3, canvasH);
      g.fillRect(fenceX + fenceWidth - 3, 0, 3, canvasH);

      paintEntity(refIds[0], g, 0);
      paintEntity(refIds[4], g, 0);

      // If we're not running a full repaint
      if (!isFullRepaint()) {
         // Reset the game clip
         resetGameClip(g);
      }

      // The level sheet entity
      int levelSheet = refIds[2];

      // Position the level sheet to the right of the first entity
      entityX0[levelSheet] = entityX0[refIds[0]] + (getEntityWidth(refIds[0]) >> 1) + 6;

      // If we're not running a full repaint
      if (!isFullRepaint()) {
         // The clip x position
         int clipX = entityX0[levelSheet] + entityX[levelSheet] - 4;

         // The clip y position
         int clipY = getEntityY(levelSheet) - 4;

         // The clip width
         int clipW = getEntityWidth(levelSheet) + 5;

         // The clip height
         int clipH = getEntityHeight(levelSheet) + 8;

         // Below level 10 one more text line is included in the clip.
         if (currLevel < 10) {
            clipH += fontHeight + 1;
         }

         // Set the game clip
         setGameClip(g, clipX, clipY, clipW, clipH);

         // Clip bounds are turned into 12-px cells for the background redraw.
         int startRow = clipY / 12;
         int stopRow = (clipY + clipH) / 12;

         paintMainMenuBackgroud(g, startRow, clipX / 12, stopRow + 1, (clipX + clipW) / 12 + 1, true);
      }

      paintEntity(levelSheet, g, 0);

      // Setup the levels
      int levelX = entityX0[levelSheet] + entityX[levelSheet];
      int levelY = getEntityY(levelSheet);

      // The tens level x and y
      int tensLevelX = levelX + 6;
      int tensLevelY = levelY + (getEntityHeight(levelSheet) >> 1) - (largeNumbersHeight >> 1);

      // Draw the tens digit
      drawNumber(g, (currLevel + 1) / 10, tensLevelX, tensLevelY, 5);

      // Draw the ones digit
      int onesLevelX = tensLevelX + (largeNumbersWidth + 6);
      drawNumber(g, (currLevel + 1) % 10, onesLevelX, tensLevelY, 5);

      // If we should blink
      if (blinkOn) {
         paintEntity(refIds[3], g, 0);
      }

      // If we're not running a full repaint
      if (!isFullRepaint()) {
         // Reset the game clip
         resetGameClip(g);
      }

      // As long as it's not null,
      if (cmd2String != null) {
         // Setup its width and height
         int cmd2StringWidth = fontStringWidth(cmd2String);
         int cmd2StringHeight = fontHeight;

         // The softkey position x
         int cmd2StringX = canvasW - cmd2StringWidth - 2 + 1;

         // Set its position
         int cmd2StringY = cmd1StringY;

         if (!isFullRepaint()) {
            // Position and clip the screen
            setGameClip(g, cmd2StringX - 1, cmd2StringY - 1, cmd2StringWidth + 2, cmd2StringHeight + 2);

            final int cmd2StringStartRow = cmd2StringY / 12;
            final int cmd2StringStopRow = (cmd2StringY + cmd2StringHeight) / 12;
            final int cmd2StringStartCol = cmd2StringX / 12;
            final int cmd2StringStopCol = (cmd2StringX + cmd2StringWidth) / 12;

            // Draw the background
            if (currLevel >= 10)
               paintMainMenuBackgroud(g, cmd2StringStartRow, cmd2StringStartCol, cmd2StringStopRow + 1, cmd2StringStopCol + 1,
                     true);
         }

         // Draw the text
         fontDrawString(g, cmd2String, cmd2StringX, cmd2StringY, Graphics.TOP | Graphics.LEFT);

         if (!isFullRepaint()) {
            // Reset the game clip
            resetGameClip(g);
         }
      }
   }

  /**
   * Paints the briefing, result and ending screens from the state that gameLogic_Dialog prepared.
   */
  private void gamePaint_Dialog(Graphics g) {
    switch(currAppState) {
      case 14:
        if(isFullRepaint()) {
          paintMainMenuBackgroud(g, 0, 0, 11, 11, false);
          // refIds[0] to refIds[5] were added one after another, so the range covers the briefing
          // scene.
          for(int i = refIds[0]; i <= refIds[5]; ++i) {
            paintEntity(i, g, 0);
          }

          setCurrentFont(1);
          textScreenX = 3;
          textScreenY = getEntityHeight(refIds[0]) + 2;
          textScreenH = canvasH - textScreenY - 12;
          drawTextScreen(g, false);
          paintEntity(refIds[12], g, 0);
          paintEntity(refIds[13], g, 0);
          if(dialogTitle == -1) {
            return;
          }

          setCurrentFont(2);
          int xi = refIds[0];
          int titleAreaX = getEntityX(xi) + getEntityWidth(xi);
          int titleY = 5;
          // The title is split once per page. gameLogic_Dialog clears textDialog when it builds a
          // new page.
          if(textDialog[0] == null) {
            splitString(getText(dialogTitle), textDialog, canvasW - titleAreaX - 16);
          }

          for(int i = 0; textDialog[i] != null; ++i) {
            // Centers each line in the area right of the header entity, since >> binds looser than
            // -. With canvasW 176, titleAreaX 60 and width 40, x is 60 + (116 - 40) / 2 = 98.
            xi = titleAreaX + ((canvasW - titleAreaX) - fontStringWidth(textDialog[i]) >> 1);
            fontDrawString(g, textDialog[i], xi, titleY, 20);
            titleY += fontHeight + 2;
          }

          // The laser icon (title 44) is right-aligned and mirrored, with a yellow double line
          // running 60 px toward it. Other tiles are centred under the title.
          if(dialogTile != -1) {
            if(dialogTitle == 44) {
              // tile right-aligned, with a double yellow line leading to it
              xi = canvasW - 8;
              g.setColor(15645440);
              g.drawLine(xi - 60, titleY - 2, xi - getEntityWidth(dialogTile), titleY - 2);
              g.drawLine(xi - 60, titleY + 2, xi - getEntityWidth(dialogTile), titleY + 2);
              g.setColor(16776960);
              g.drawLine(xi - 60, titleY - 1, xi - getEntityWidth(dialogTile), titleY - 1);
              g.drawLine(xi - 60, titleY + 1, xi - getEntityWidth(dialogTile), titleY + 1);
              entityX0[dialogTile] = xi;
              entityY0[dialogTile] = titleY + 1;
              paintEntity(dialogTile, g, ENTITY_XFORM_FLIPX);
            } else {
              entityX0[dialogTile] = titleAreaX + ((canvasW - titleAreaX) - getEntityWidth(dialogTile) >> 1);
              entityY0[dialogTile] = titleY;
              paintEntity(dialogTile, g, 0);
            }
          }

          return;
        }
        break;
      // Result screen. A scheduled minigame shows its title and the visible explanation lines;
      // otherwise the level header and score rows are shown, each multiplied by ten.
      case 15:
        if(isFullRepaint()) {
          paintMainMenuBackgroud(g, 0, 0, 11, 11, false);
          if(minigameScheduled) {
            if(wadeDialog != null) {
              setCurrentFont(2);
              String s = getText(dialogTitle);
              fontDrawString(g, s, canvasW - fontStringWidth(s) >> 1, 12, 20);
              // The y cursor for the Wade lines starts at textScreenY.
              int lineY = textScreenY;
              setCurrentFont(1);

              for(int i = textScreenFirstLineIndex; i < wadeDialog.length; ++i) {
                if(wadeDialog[i] != null) {
                  int x = canvasW - fontStringWidth(wadeDialog[i]) >> 1;
                  fontDrawString(g, wadeDialog[i], x, lineY, 20);
                  lineY += fontHeight + 2;
                  if(lineY >= textScreenY + textScreenH - 12) {
                    break;
                  }
                }
              }

              paintEntity(refIds[12], g, 0);
              paintEntity(refIds[13], g, 0);
            }
          } else {
            // header strip tiled across the screen
            int entityWidth = getEntityWidth(refIds[2]);
            entityX[refIds[2]] = 0;

            // The header strip is drawn 17 times side by side by moving its offset. The end piece
            // is placed where the strip stops.
            for(int i = 0; i < 17; ++i) {
              paintEntity(refIds[2], g, 0);
              entityX[refIds[2]] += entityWidth;
            }

            entityX[refIds[3]] = entityX[refIds[2]];
            paintEntity(refIds[3], g, 0);
            paintEntity(refIds[0], g, 0);
            paintEntity(refIds[1], g, 0);
            setCurrentFont(2);
            int x = 5 + getEntityWidth(refIds[0]);
            int y = entityY0[refIds[3]] + (getEntityHeight(refIds[3]) - fontHeight >> 1) + 2;
            StringBuffer buf = new StringBuffer(getText(26));
            buf.append(" ");
            buf.append(currLevel + 1);
            fontDrawString(g, buf.toString(), x, y, 20);
            y = getEntityHeight(refIds[0]) + 2;
            String resultTitle = getText(30);
            fontDrawString(g, resultTitle, canvasW - fontStringWidth(resultTitle) >> 1, y, 20);
            y += fontHeight + 2;
            setCurrentFont(1);
            buf = new StringBuffer(getText(31));
            buf.append(" ");
            buf.append(levelScore);
            buf.append(" ");
            buf.append(getText(34));
            fontDrawString(g, buf.toString(), 4, y, 20);
            buf = new StringBuffer();
            buf.append(levelScore * 10);
            String scoreStr = buf.toString();
            fontDrawString(g, scoreStr, canvasW - fontStringWidth(scoreStr) - 4, y, 20);
            y += fontHeight + 2;
            fontDrawString(g, getText(32), 4, y, 20);
            buf = new StringBuffer();
            buf.append(bestGameScores[currLevel] * 10);
            scoreStr = buf.toString();
            fontDrawString(g, scoreStr, canvasW - fontStringWidth(scoreStr) - 4, y, 20);
            y += fontHeight + 2;
            fontDrawString(g, getText(33), 4, y, 20);
            buf = new StringBuffer();
            buf.append(totalResult * 10);
            scoreStr = buf.toString();
            fontDrawString(g, scoreStr, canvasW - fontStringWidth(scoreStr) - 4, y, 20);
          }
        }

        // The prompt band is redrawn on every paint under a clip, so it can blink without a full
        // repaint.
        setCurrentFont(2);
        int promptHeight = fontHeight;
        int promptY = canvasH - promptHeight;
        setGameClip(g, 0, promptY - 2 - 1, canvasW, promptHeight + 2);
        paintMainMenuBackgroud(g, 0, 0, 11, 11, false);
        if(blinkOn) {
          String promptText = getText(TXT_PRESS_ANY_KEY);
          int promptX = canvasW - fontStringWidth(promptText) >> 1;
          fontDrawString(g, promptText, promptX, promptY, 20);
        }

        resetGameClip(g);
        return;
      case 16:
        int xi;
        int yi;
        // During the opening sequence the screen is a flat fill in the fade colour.
        if(waitEndAnim != 0) {
          g.setColor(holdKeyTime0);
          g.fillRect(0, 0, canvasW, canvasH);
        } else {
          // Colours are packed as signed ARGB ints.
          int bgColor = -13408615;
          int frameColor = -9397048;
          int innerTopLeftColor = -14992291;
          int innerBottomRightColor = -2693900;
          int i;
          g.setColor(bgColor);
          g.fillRect(0, 0, canvasW, canvasH);
          // frame border
          xi = 3;
          yi = 3;
          g.setColor(frameColor);
          g.fillRect(xi, yi, canvasW - 6, 2);
          xi = canvasW - 4;
          yi = 3;
          g.fillRect(xi, yi, 2, canvasH - 6 - 14);
          xi = 3 - 1;
          yi = 3;
          g.fillRect(xi, yi, 2, canvasH - 6 - 14);
          xi = 3;
          yi = canvasH - 6 - 14 + 2 - 1;
          g.fillRect(xi, yi, canvasW - 6, 2);
          g.setColor(innerTopLeftColor);
          g.drawLine(5, 5, canvasW - 5, 5);
          g.drawLine(4, 5, 4, canvasH - 6 - 14);
          g.setColor(innerBottomRightColor);
          g.drawLine(4, canvasH - 6 - 14, canvasW - 5, canvasH - 6 - 14);
          g.drawLine(canvasW - 4, 5, canvasW - 4, canvasH - 6 - 14);
          g.setClip(0, 0, canvasW, canvasH);

          for(i = 0; i < entityIds.length; ++i) {
            paintEntity(i, g, 0);
          }

          setCurrentFont(1);
          if(wadeDialog == null) {
            return;
          }

          textScreenX = 5;

          int x;
          int textClipY;
          int textClipH;
          int arrowId;
          // Closing text. Lines start at the bottom edge of the clip and move up as the offset
          // grows.
          if(currDialog >= 5) {
            // scrolling text
            textClipY = getEntityHeight(refIds[3]) + 8;
            textClipH = canvasH - textClipY - 6 - 14 - 2;
            setGameClip(g, 5, textClipY, textScreenW, textClipH);
            setCurrentFont(1);
            // Text starts at the bottom edge of the clip and moves up as fadeIncrement grows. With
            // textClipY 40, textClipH 100 and fadeIncrement 30, the first line is at y 110.
            textScreenY = textClipY + textClipH - fadeIncrement;

            for(i = 0; i < textScreenNbrLines; ++i) {
              if(textLine[i] != null) {
                x = 5 + (textScreenX + textScreenW - 4 >> 1);
                fontDrawString(g, textLine[i], x, textScreenY, 17);
                textScreenY += fontHeight;
              }
            }

            resetGameClip(g);
          } else {
            // Pages 2 to 4 start below the portrait and the others at y 13. The scroll arrows are
            // then placed and drawn.
            x = 13;
            if(currDialog > 1 && currDialog < 5) {
              x = getEntityHeight(refIds[0]) + 2;
            }

            textScreenY = x;
            textScreenH = canvasH - textScreenY - 30;
            drawTextScreen(g, false);
            arrowId = refIds[4];
            entityX0[arrowId] = canvasW - getEntityWidth(arrowId) >> 1;
            entityY0[arrowId] = textScreenY - 2;
            paintEntity(arrowId, g, 0);
            arrowId = refIds[5];
            entityX0[arrowId] = (canvasW - getEntityWidth(arrowId) >> 1) + 1 + getEntityWidth(arrowId);
            entityY0[arrowId] = canvasH - 20;
            paintEntity(arrowId, g, 0);
          }
        }
    }

  }
    // Text items:
    //
    private static final int TXT_END_MINIGAME_CONT = 86;
    private static final int TXT_END_MINIGAME_EXIT = 22;

    private static final int TXT_GAME_ABORTED     = 25;

    private static final int TXT_MUST_COLLECT     = 89;
    private static final int TXT_PRESS_ANY_KEY    = 0;

    private static final int TXT_TV_FIND_OTHER_PIPE   = 82;
    private static final int TXT_TV_FIND_OTHER_T      = 83;
    private static final int TXT_TV_SCORE             = 88;

//
// Game rendering:
//

    private void gamePaint_Game (Graphics g)
    {
        // Draws the game screen. The HUD is drawn only when requested, background cells and map
        // cells only when dirty, then the player, tools, lasers and overlays, and all dirty flags
        // are cleared at the end.
        int colRefId, row, col, yOffset, xOffset, i;
        String text;

        colRefId = refIds [5];

        // HUD: a time bar with its end marker, the time digits, and a right-to-left row of lives
        // and bats.
        if (redrawHud)
        {
            redrawHud = false;

            g.setColor (0x3f42ab);
            g.fillRect (0, 0, canvasW, gameHudH);

            if (blinkOn)
            {
                yOffset = getEntityHeight (refIds [7]);
                entityY0 [refIds [7]] = gameHudH - yOffset - 2;

                // The time bar scales to 27 px: 30 of 60 seconds gives 13.
                xOffset = (27 * gameTime) / maxGameTime;
                row = entityY0 [refIds [7]] + yOffset - 3;
                // paint status bar
                g.setColor (0xff727272);
                g.fillRect (14, row, xOffset, 2);
                entityX0 [refIds [8]] = 14 + xOffset;
                entityY0 [refIds [8]] = gameHudH - 4;
                paintEntity (refIds [8], g, 0);

                paintEntity (refIds [7], g, 0);

            }

            if (gameStatus != 0 && blinkOn)
            {
                if (gameTime > 9 && gameTime < 20)
                {
                    xOffset = 3;
                }
                else
                {
                    xOffset = 6;
                }
                // Vertical position of the timer digits, centred on the bar mark
                int timeDigitsY = entityY0 [refIds [7]] + ((getEntityHeight (refIds [7]) - smallNumbersHeight) >> 1) + smallNumbersHeight;

                timeDigitsY += 1;
                drawGameTime (g,  gameTime, xOffset, timeDigitsY, 11);
            }

            //paint number of lifes
            i = refIds [6];
            paintEntity (i, g, 0);
            xOffset = entityX0 [i] - smallNumbersWidth - 4;
            row = gameHudH - 2;
            drawNumber (g, lifes % 10, xOffset, row, 11);

            yOffset = xOffset - (getEntityWidth (refIds [10]) + 2);
            entityX0 [refIds [10]] = yOffset;
            paintEntity (refIds [10], g, 0);

            yOffset = yOffset - (getEntityWidth (refIds [3]) + 2);
            entityX0 [refIds [3]] = yOffset;
            paintEntity (refIds [3], g, 0);

            // paint number of bat lifes
            yOffset = yOffset - (smallNumbersWidth + 4);
            row = gameHudH - 2;
            drawNumber (g, batLifes % 10, yOffset, row, 11);

            yOffset = yOffset - (getEntityWidth (refIds [10]) + 1 + 1);
            entityX0 [refIds [10]] = yOffset;
            paintEntity (refIds [10], g, 0);

            yOffset = yOffset - (getEntityWidth (refIds [9]) + 2 + 1);
            entityX0 [refIds [9]] = yOffset;
            paintEntity (refIds [9], g, 0);

        }
        // The band between the HUD and the grid top is drawn from the whole background image under
        // a clip.
        g.setClip (0, gameHudH, canvasW, bgdCorrection - gameHudH);

        // Paint background by blocks
        g.drawImage (gsGameBg [0].image, -2, gameHudH, Graphics.TOP | Graphics.LEFT);

        // Only dirty background cells are redrawn, 12 px each from x -2 and y bgdCorrection, the
        // same offsets setBackgroundFlag uses.
        setGameClip (g, 0, gameHudH, canvasW, canvasH - gameHudH);

        yOffset = bgdCorrection;
        for (row = 0; row < 11; row++)
        {
            xOffset = -2;   // init position to start coordinate x=-2
            for (col = 0; col < 11; col++)
            {
                i = (row * 11) + col;
                if (queryBackgroundFlag (i, BG_FLAG_TILE_DIRTY))
                    gsGameBg [i].draw (g, xOffset, yOffset, 0);
                xOffset += 12;
            }
            yOffset += 12;
        }

        // Paint border lines
        g.setColor (0xff999999);
        yOffset = canvasH - 2;
        g.fillRect (0, gameHudH, canvasW, 2);
        g.fillRect (0, gameHudH, 2, yOffset - 2);
        g.fillRect (0, yOffset, canvasW, 2);
        g.fillRect (canvasW - 2, gameHudH, 2, yOffset - 2);

        // Render field cells
        if (!gameOver)
        {
            for (row = 0; row < numRows; row++)
            {
                for (col = 0; col < numColumns; col++)
                {
                    int type;

                    type = getCellType (row, col);
                    if (type != 6 && isCellDirty (row, col))
                    {
                        i = colRefId + type;
                        if (type >= 0 && type <= 2)
                            i = colRefId + currStepChange [type];

                        entityX0 [i] = mapBaseX +
                            (col * tileWidth);
                        entityY0 [i] = mapBaseY +
                            (row * tileHeight);
                        paintEntity (i, g, 0);
                    }
                }
            }

            // Paint Kim and the tools
            //
            if (gameStatus <= 2)
            {
                if (!kimHitOrShield)
                    paintEntity (refIds [4], g, 0);

                // paintEntity rejects -1, so nothing is drawn when no block is animating.
                paintEntity (activeAnimBlockId, g, 0);

                // For tool 2 the whole seconds left are drawn over it. A 5000 ms lifetime with
                // 1200 ms gone shows (3800/1000)+1 = 4.
                if (toolStatus != TOOL_STATUS_NONE)
                {
                    if (toolBlinkOn)
                    {
                    // Paint tool bonus ground
                        paintEntity (refIds [17], g, 0);
                    }

                    if (paintEntity (refIds [16] + toolId, g, 0) && toolId == 2)
                    {

                        // Paint remaining seconds of the active tool
                        col = mapBaseX + (toolCol * tileWidth) +
                            (toolImgWidth >> 1) - (smallNumbersWidth >> 1);
                        row = mapBaseY + (toolRow * tileHeight) +
                              (toolImgHeight >> 1) + (smallNumbersHeight >> 1);
                        drawNumber (g, ((toolActiveDelay - toolTime0) / 1000) + 1, col, row, 11);
                    }
                }

                if (currLevel >= 14)
                {
                    int laserInsetY, laserInsetX;

                    laserInsetY = getEntityHeight (refIds [24]);
                    laserInsetX = getEntityWidth (refIds [25]);

                    if (laserState != 0)
                    {
                        // Vertical lasers span gameHudH+laserInsetY-1 to canvasH-laserInsetY, and
                        // horizontal ones span laserInsetX-1 to canvasW-laserInsetX. colRefId is reused here as the left x.
                        row = gameHudH + laserInsetY - 1;
                        col = GameCanvas.canvasH - laserInsetY;
                        colRefId = laserInsetX - 1;
                        yOffset = GameCanvas.canvasW - laserInsetX;
                        // The warning phase draws a thin line once the warning animation has
                        // ended. Firing draws five lines, yellow outside and white in the centre.
                        if (laserState <= 4)
                        {
                            if (0 == (waitLaserDrizzling & (1 << laserIndex)))
                            {
                                g.setColor (0xee9944);
                                if (laserIndex == 0 || laserIndex == 1)
                                {
                                    // vertical lasers
                                    xOffset = laserProps [laserIndex];
                                    g.drawLine (xOffset, row, xOffset, col);
                                }
                                else
                                {
                                    // horisontal lasers
                                    xOffset = laserProps [laserIndex] - 1;
                                    g.drawLine (colRefId, xOffset, yOffset, xOffset);
                                }
                            }
                        }
                        else
                        {
                            if (laserIndex == 0 || laserIndex == 1)
                            {
                                // vertical lasers
                                xOffset = laserProps [laserIndex];
                                g.setColor (0xeebb00);
                                g.drawLine (xOffset - 2, row, xOffset - 2, col);
                                g.drawLine (xOffset + 2, row, xOffset + 2, col);
                                g.setColor (0xffff00);
                                g.drawLine (xOffset - 1, row, xOffset - 1, col);
                                g.drawLine (xOffset + 1, row, xOffset + 1, col);
                                g.setColor (0xffffff);
                                g.drawLine (xOffset, row, xOffset, col);
                            }
                            else
                            {
                                // horisontal lasers
                                xOffset = laserProps [laserIndex] - 1;
                                g.setColor (0xeebb00);
                                g.drawLine (colRefId, xOffset - 2, yOffset, xOffset - 2);
                                g.drawLine (colRefId, xOffset + 2, yOffset, xOffset + 2);
                                g.setColor (0xffff00);
                                g.drawLine (colRefId, xOffset - 1, yOffset, xOffset - 1);
                                g.drawLine (colRefId, xOffset + 1, yOffset, xOffset + 1);
                                g.setColor (0xffffff);
                                g.drawLine (colRefId, xOffset, yOffset, xOffset);
                            }
                        }
                    }
                    // Paint lasers
                    if (currLevel >= 44)
                    {
                        paintLaser (g, 0,
                            laserProps[0],
                            laserProps[0],
                            gameHudH,
                            GameCanvas.canvasH, false);
                        paintLaser (g, 1,
                            laserProps[1],
                            laserProps[1],
                            gameHudH,
                            GameCanvas.canvasH, false);
                        paintLaser (g, 2,
                            0,
                            GameCanvas.canvasW,
                            laserProps[2],
                            laserProps[2], true);
                        paintLaser (g, 3,
                            0,
                            GameCanvas.canvasW,
                            laserProps[3],
                            laserProps[3], true);
                    }
                    else if (currLevel >= 34)
                    {
                        paintLaser (g, 0,
                            laserProps[0],
                            laserProps[0],
                            gameHudH,
                            GameCanvas.canvasH, false);
                        paintLaser (g, 1,
                            laserProps[1],
                            laserProps[1],
                            gameHudH,
                            GameCanvas.canvasH, false);
                        paintLaser (g, 2,
                            0,
                            GameCanvas.canvasW,
                            laserProps[2],
                            laserProps[2], true);
                    }
                    else if (currLevel >= 24)
                    {
                        paintLaser (g, 0,
                            laserProps[0],
                            laserProps[0],
                            gameHudH,
                            GameCanvas.canvasH, false);
                        paintLaser (g, 1,
                            laserProps[1],
                            laserProps[1],
                            gameHudH,
                            GameCanvas.canvasH, false);
                    }
                    else if (currLevel >= 14)
                    {
                        paintLaser (g, 0,
                            laserProps[0],
                            laserProps[0],
                            gameHudH,
                            GameCanvas.canvasH, false);
                    }
                }
            }
            // Paint Kim
            //
            resetGameClip (g);
            // The hit entities replace the player sprite while kimHitOrShield is set. paintEntity
            // skips those that are not on scene.
            if (kimHitOrShield)
            {
                paintEntity (refIds [19], g, 0);
                paintEntity (refIds [20], g, 0);
                paintEntity (refIds [21], g, 0);
            }
            else
            {
                colRefId = kimNeedFlipRendering ? ENTITY_XFORM_FLIPX : ENTITY_XFORM_NONE;

                paintEntity (refIds [12], g, colRefId);
            }

            paintReadyGo (g, refIds [14]);
            paintEntity (refIds [18], g, 0);

            // While the stage-clear banner is visible, text 89 is drawn in a boxed label at the
            // centre.
            if (queryEntityFlagStatus (refIds [15], 2))
            {
                text = getText (TXT_MUST_COLLECT);

                setCurrentFont (3);
                g.setColor (0x0);
                int messageBoxWidth = fontStringWidth (text);
                xOffset = canvasW >> 1;
                yOffset = canvasH >> 1;
                g.fillRect (xOffset - 4 - (messageBoxWidth >> 1), yOffset - 4, messageBoxWidth + 8, fontHeight + 4);
                g.setColor (0xffffff);
                g.drawRect (xOffset - 4 - (messageBoxWidth >> 1), yOffset - 4, messageBoxWidth + 8, fontHeight + 4);
                fontDrawString (g, getText (TXT_MUST_COLLECT), xOffset, yOffset, Graphics.TOP | Graphics.HCENTER);
            }

            // Paint Menu
            //
            if (gamePaused)
                gamePaint_Pause (g);
            else
                paintEntity (refIds [2], g, 0);
        }
        else
        {
            // Game over. Text 25 is shown when time ran out, then texts 88 and 86 at mid-screen.
            colRefId = gameHudH;
            if (gameTime <= 0)
            {
                setCurrentFont (2);
                text = getText (TXT_GAME_ABORTED);
                colRefId += fontHeight;
                fontDrawString (g, text, (canvasW - fontStringWidth (text)) >> 1, colRefId,
                    Graphics.TOP | Graphics.LEFT);
            }
            setCurrentFont (3);
            text = getText (TXT_TV_SCORE);
            colRefId = canvasH >> 1;
            fontDrawString (g, text, (canvasW - fontStringWidth (text)) >> 1, colRefId,
                Graphics.TOP | Graphics.LEFT);

            text = getText (TXT_END_MINIGAME_CONT);
            colRefId += fontHeight;
            fontDrawString (g, text, (canvasW - fontStringWidth (text)) >> 1, colRefId,
                Graphics.TOP | Graphics.LEFT);
        }

        // Dirty flags are cleared after painting, so the logic must mark anything that changes
        // again each tick.
        cleanupBackground ();
        cleanupCells ();
    }

//
// EGG minigame rendering:
//
    private void gamePaint_Minigame (Graphics g)
    {
        // Draws the minigame: the HUD when requested, then the background, platforms, egg and the
        // overlay for eggGameStatus under a clip, then the pause box or pause arrow.
        int hudHeight, colRefId, row, xOffset, yOffset, i;
        String text;

        getEntityWidth (refIds [0]);
        // The height of entity refIds[0] serves as the minigame HUD height.
        hudHeight = getEntityHeight (refIds [0]);

        if (redrawHud)
        {
            redrawHud = false;

            // Paint OSD
            //
            g.setColor (0x3f42ab);
            g.fillRect (0, 0, canvasW, hudHeight);

            xOffset = canvasW - 2 - largeNumbersWidth;
            colRefId = hudHeight - 3 - largeNumbersHeight;
            if (storyMode)
            {
                drawNumber (g, eggCurrentLevel % 10, xOffset, colRefId, 2);
                xOffset -= largeNumbersWidth;
                drawNumber (g, eggCurrentLevel / 10, xOffset, colRefId, 2);
            }
            else
            {
                drawNumber (g, (eggCurrentLevel % 10), xOffset, colRefId, 2);
                xOffset -= largeNumbersWidth;
                drawNumber (g, (eggCurrentLevel % 100) / 10, xOffset, colRefId, 2);
                xOffset -= largeNumbersWidth;
                drawNumber (g, (eggCurrentLevel % 1000) / 100, xOffset, colRefId, 2);
            }

            colRefId = refIds [3];
            yOffset = getEntityWidth (colRefId);
            entityX0 [colRefId] = 0;

            entityY0 [colRefId] = hudHeight - 3 -
                getEntityHeight (colRefId);
            for (row = 0; row < eggLife; row++)
            {
                paintEntity (colRefId, g, 0);
                entityX0 [colRefId] += yOffset;
            }
            if (currLevel >= 18)
            {
                if (storyMode)
                {
                    // The bat group is centred between the five life slots and the level digits.
                    yOffset *= 5;
                    // Paint number of bat lifes
                    int batGroupX = (xOffset - yOffset - (getEntityWidth (refIds [13]) +
                            getEntityWidth (refIds [14]) + largeNumbersWidth)) >> 1;
                    batGroupX += yOffset;
                    row = hudHeight - 3;
                    entityX0 [refIds [13]] = batGroupX;
                    entityY0 [refIds [13]] = row;
                    paintEntity (refIds [13], g, 0);
                    batGroupX += getEntityWidth (refIds [13]) + 2;
                    entityX0 [refIds [14]] = batGroupX;
                    entityY0 [refIds [14]] = row;
                    paintEntity (refIds [14], g, 0);
                    batGroupX += getEntityWidth (refIds [14]) + 2;
                    drawNumber (g, eggBatLifes % 10, batGroupX, row, 15);
                }
            }
        }
        setGameClip (g, 0, hudHeight, canvasW, canvasH - hudHeight);

        // Paint game background
        paintEntity (0, g, 0);
        paintEntity (1, g, ENTITY_XFORM_FLIPX);
        colRefId = refIds [5];
        entityX0 [colRefId] = 29;
        paintEntity (colRefId, g, 0);
        colRefId = refIds [6];
        entityX0 [colRefId] = entityX0 [refIds [1]] + 1;
        paintEntity (colRefId, g, 0);
        entityX0 [colRefId] += 7;
        paintEntity (colRefId, g, 0);
        entityX0 [colRefId] += 7;
        paintEntity (colRefId, g, 0);
        paintEntity (refIds [1], g, 0);

        // Paint platforms
        colRefId = refIds [8];
        // During play every platform is drawn with its bat, if any. In status 5 only the current
        // platform is drawn, following the egg upward.
        if (eggGameStatus <= 5)
        {
            if (eggGameStatus != 5)
            {
                yOffset = (getEntityWidth (colRefId) - getEntityWidth (refIds [13])) >> 1;
                entityX0 [colRefId] = 0;
                entityY0 [colRefId] = 0;
                for (row = 0; row < 5; row++)
                {
                    entityX0 [colRefId] = eggPlaformX [row];
                    entityY0 [colRefId] = eggPlaformY [row];
                    paintEntity (colRefId, g, 0);
                    if (0 != (eggPlaformFlags & (1 << row)))
                    {
                        entityX0 [refIds [13]] = eggPlaformX [row] + yOffset + 1;
                        entityY0 [refIds [13]] = eggPlaformY [row];
                        paintEntity (refIds [13], g, 0);
                    }
                }
            }
            else
            {
                entityX0 [colRefId] = eggPlaformX [eggCurrPlaform];
                entityY0 [colRefId] = eggPlaformY [eggCurrPlaform] + entityY [refIds [9]];
                paintEntity (colRefId, g, 0);
            }
            paintEntity (refIds [9], g, 0);
        }

        switch (eggGameStatus)
        {
            // Intro: texts 13 and 14 are drawn, the second blinking.
            case 1:
                setCurrentFont (2);
                // paint dialogue OSD
                drawSplittedString (g, 13, entityY0 [refIds [4]] +
                (((hudHeight - fontHeight) >> 1) + 1));
                // paint push fire message
                if (blinkOn)
                    drawSplittedString (g, 14, 80 - (fontHeight >> 1));
                break;

            case 2:
                paintReadyGo (g, refIds [7]);
                break;

            // End menu rows sit around mid-height, and the selected row uses font 3.
            case 4:
                // Paint Menu
                //
                for (i = 0; i < miniGameEndMenu.length; i++)
                {
                    if (i == currMenuItem)
                        setCurrentFont (3);
                    else
                        setCurrentFont (2);
                    text = getText (miniGameEndMenu [i]);
                    xOffset = fontStringWidth (text);
                    fontDrawString (g, text, ((canvasW - xOffset) >> 1) + 8,
                       (canvasH >> 1) - fontHeight + (i * fontHeight),
                       Graphics.TOP | Graphics.LEFT);
                }
                break;

            // Final screen. Story mode shows the key card entity and text 81; otherwise the egg on
            // its platform and texts 82 to 84.
            case 6:
                setCurrentFont (1);
                if (storyMode)
                {
                    colRefId = refIds [12];
                    paintEntity (colRefId, g, 0);
                    drawSplittedString (g, 81, 80 + (fontHeight << 1));
                }
                else
                {
                    i = refIds [8];
                    entityX0 [i] = eggPlaformX [0];
                    entityY0 [i] = eggPlaformY [0];
                    paintEntity (i, g, 0);
                    paintEntity (refIds [9], g, 0);

                    drawSplittedString (g, TXT_TV_FIND_OTHER_PIPE, 80);

                    text = getText (TXT_TV_FIND_OTHER_T);
                    xOffset = canvasW - fontStringWidth (text) >> 1;
                    yOffset = 80 + (fontHeight + (fontHeight >> 1));
                    fontDrawString (g, text, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
                    text = getText (84);
                    fontDrawString (g, text, (canvasW - fontStringWidth (text)) >> 1, yOffset + fontHeight,
                        Graphics.TOP | Graphics.LEFT);
                }
                // paint push fire message
                if (blinkOn)
                {
                    setCurrentFont (2);
                    text = getText (TXT_PRESS_ANY_KEY);
                    fontDrawString (g, text, (canvasW - fontStringWidth (text)) >> 1,
                        canvasH - (fontHeight + (fontHeight >> 1)), Graphics.TOP | Graphics.LEFT);
                }
                break;

            default:
                break;
        }
        resetGameClip (g);

        // Paint Menu
        //
        if (gamePaused)
        {
            gamePaint_Pause (g);
        }
        else if (eggGameStatus != 4
            && eggGameStatus != 6)
          paintEntity (refIds [18], g, 0);
    }

    /**
     * Startup loading, one case per loadingStep. It reads the languages and the save, then loads
     * sprites, animations, sounds and help, and marks loading complete at step 16.
     */
    private void loadingHandle_Init() {
        switch (loadingStep) {
            // Reads the language code list and keeps only codes whose text file opens, moving them
            // to the front. languageCount is the number kept.
            case -1: {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lang"));
                try {
                    BitmapFont.languageCodes = BitmapFont.readStringArray(stream);
                    BitmapFont.languageCount = 0;
                    // keep only the languages whose text file is present
                    for (int i = 0; i < BitmapFont.languageCodes.length; i++) {
                        try {
                            new DataInputStream(getClass().getResourceAsStream(
                                    "/text__" + BitmapFont.languageCodes[i] + ".txt")).close();
                            System.gc();
                        } catch (Exception ex) {
                            BitmapFont.languageCodes[i] = null;
                            continue;
                        }
                        BitmapFont.languageCodes[BitmapFont.languageCount++] = BitmapFont.languageCodes[i];
                    }
                    // optional key/value entries, read until the stream ends
                    while (true) {
                        String key = stream.readUTF();
                        if ("portalURL".equals(key)) {
                            BitmapFont.portalUrl = stream.readUTF();
                        }
                        if ("demo".equals(key)) {
                            BitmapFont.loaded = true;
                        }
                    }
                } catch (Exception ex) {
                    // end of the language list
                } finally {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                    }
                }
                // Without a portal URL the main menu drops text id 94. Main menu actions above row
                // 3 then add one to stay aligned with handleMainMenuAction.
                if (BitmapFont.portalUrl == null) {
                    mainMenuItems = new int[]{90, 91, 92, 93, 95, 96, 4};
                }
                // The stored record also restores the chosen language index.
                loadPersistentData();
                // With no saved language and several choices, the font and texts wait for language
                // selection.
                if (BitmapFont.currentLangIndex == -1 && BitmapFont.languageCount != 1) {
                    break;
                }
                if (BitmapFont.languageCount == 1) {
                    BitmapFont.currentLangIndex = 0;
                }
                // If setLanguage returns false, the font is loaded from the language's own font
                // file, and a failure leaves the font unchanged.
                if (!BitmapFont.setLanguage(BitmapFont.languageCodes[BitmapFont.currentLangIndex])) {
                    try {
                        BitmapFont.loadFont(new DataInputStream(getClass().getResourceAsStream("/font" + BitmapFont.langSuffix)));
                    } catch (Exception ex) {
                        // cannot load font
                    }
                }
                readLokalizedTitle();
                break;
            }
            // SPLASHSCREEN
            case 0:
                // Two splash entities from set 0: one at the bottom-left and one at the top-right.
                gsSplashscreenA = getResourceGobs(1028);

                addEntityToList(
                        (byte) 0, 
                        0,
                        canvasH, 
                        1, 
                        -1, 
                        2);

                
                addEntityToList(
                        (byte) 0, 
                        canvasW, 
                        0,
                        0,
                        -1, 
                        2);
                break;
            case 1:
                gsSplashscreenB = getResourceGobs(1029);
                loadResourceAnimations(1024);
                addEntityToList(
                            (byte) 1, 
                            canvasW >> 1, 
                            canvasH >> 1, 
                            1024, 
                            2, 
                            2);
                break;
            case 2:
                // Texts load here only when a language is known. Otherwise the language screen
                // loads them.
                if (BitmapFont.currentLangIndex != -1) {
                    activateUtfTextsResource(1038);
                }
                loadAllLevels();
                break;
            case 3:
                loadSound(0, -1);
                break;
            case 4:
                break;
            case 5:
                loadSound(3, 1);
                break;
            case 6:
                break;
            case 7:
                loadResourceAnimations(2048);
                gsMainMenu = getResourceGobs(2050);
                break;
            case 8:
                gsGameBg = getResourceGobs(2049);
                break;
            case 9:
                loadResourceAnimations(6144);
                gsCommons = getResourceGobs(6145);
                break;
            case 10:
                loadResourceAnimations(4096);
                loadResourceAnimations(4097);
                break;
            case 11:
                loadResourceAnimations(5120);
                break;
            case 12:
                loadResourceAnimations(3072);
                break;
            case 13:
                loadSound(4, -1);
                break;
            // Help is wrapped only when the texts are loaded.
            case 14:
                if (BitmapFont.currentLangIndex != -1) {
                    allocHelp();
                }
                break;
            // The last two entities stay for the title screen.
            case 15:
                refIds[0] = addEntityToList(
                        (byte) 1, canvasW, canvasH, 
                        1024, 
                        0, 
                        2);
                
                addEntityToList(
                        (byte) 1, 
                        0, 
                        0, 
                        1024, 
                        1, 
                        2);
                break;

            // Passing null to activateResourcePackStream marks the end of resource loading.
            case 16:
                loadingCompleted = true;
                activateResourcePackStream(null);
                break;
            default:
                break;
        }
    }

    /**
     * Main menu loading: the screen is cleared, then the menu and background sprites are loaded,
     * and loading completes at step 5. Missing step numbers give one-tick delays.
     */
    private void loadingHandle_MainMenu() {
        switch (loadingStep) {
            case -1:
                resetGame();
                resetMinigame();
                break;
            case 0:
                gsMainMenu = getResourceGobs(2050);
                break;
            case 1:
                gsGameBg = getResourceGobs(2049);
                break;
            case 5:
                loadingCompleted = true;
                activateResourcePackStream(null);
                break;
            default:
                break;
        }
    }

    /**
     * Level loading: the screen is cleared, then the background, game, player and dialog sprites
     * are loaded. It completes at step 5.
     */
    private void loadingHandle_Game() {
        switch (loadingStep) {
            case -1:
                resetGame();
                resetMinigame();
                break;
            case 1:
                gsGameBg = getResourceGobs(2049);
                gsGame = getResourceGobs(4098);
                break;
            case 2:
                gsKim = getResourceGobs(4099);
                gsDialog = getResourceGobs(5121);
                break;
            case 5:
                loadingCompleted = true;
                activateResourcePackStream(null);
                break;
            default:
                break;
        }
    }

    /**
     * Ending loading: the screen is cleared, then the ending sprites and the second splash set are
     * loaded. It completes at step 5.
     */
    private void loadingHandle_End() {
        switch (loadingStep) {
            case -1:
                resetGame();
                resetMinigame();
                break;
            case 1:
                gsEnd = getResourceGobs(5122);
                break;
            case 2:
                break;
            case 3:
                loadResourceAnimations(1024);
                gsSplashscreenB = getResourceGobs(1029);
                break;
            case 5:
                loadingCompleted = true;
                activateResourcePackStream(null);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the pause box centred on screen: the exit question, or the pause title with option
     * rows and arrows beside the selected one.
     */
    private void gamePaint_Pause(Graphics g) {
        // Setup text 
        final int textWidth = canvasW * 85 / 100;
        // Box height is one header plus currMaxMenuItem rows of fontHeight + 4, with 4-px gaps.
        // fontHeight 10 with 2 rows gives 14*3 + 8 = 50.
        final int textHeight = ((fontHeight + 4) * (currMaxMenuItem + 1)) + 4 * currMaxMenuItem;

        // Centering
        final int textCanvasX = canvasW - textWidth >> 1;
        final int textCanvasY = canvasH - textHeight >> 1;

        g.setColor(0xFF20203C);
        g.fillRect(textCanvasX, textCanvasY - 4, textWidth, textHeight + 8);

        // shadow border, then white border
        g.setColor(0xFF000000);
        g.drawRect(textCanvasX + 1, textCanvasY + 1 - 4, textWidth, textHeight + 8);
        g.setColor(0xFFFFFFFF);
        g.drawRect(textCanvasX, textCanvasY - 4, textWidth, textHeight + 8);
        if (gameExitConfirmation) {
            String exitStr;
            setCurrentFont(1);
            exitStr = getText(23);
            fontDrawString(g, exitStr, textCanvasX + ((textWidth - fontStringWidth(exitStr)) >> 1), textCanvasY + ((textHeight - fontHeight) >> 1), 20);
        } else {
            setCurrentFont(1);
            String pauseTitle = getText(20);
            int xText = (textWidth - fontStringWidth(pauseTitle)) >> 1;
            int yText = textCanvasY + 4;
            fontDrawString(g, pauseTitle, textCanvasX + xText, yText, 20);
            if (pauseOptionsTexts != null) {
                yText += fontHeight + 12;
                for (int z = 0; z < pauseOptionsTexts.length; z++) {
                    String opt;
                    if ((opt = getText(pauseOptionsTexts[z])) != null) {
                        int optionWidth;
                        int actualXText = textCanvasX + ((textWidth - (optionWidth = fontStringWidth(opt))) >> 1);
                        fontDrawString(g, opt, actualXText, yText, 20);
                        if (z == currMenuItem) {
                            drawArrows(g, actualXText, yText, optionWidth);
                        }
                        yText += fontHeight + 4;
                    }
                }
            }
        }
    }

    /**
     * Pause menu input. Up and down wrap, FIRE runs the row, and the arrow animations advance. A
     * new selection updates the left softkey label and marks the background dirty.
     */
    private void gameLogic_Pause(int deltaMs) {
        int menuItemBefore = currMenuItem;
        if (lastKeyTyped == Canvas.UP) {
            currMenuItem--;
            if (currMenuItem < 0) {
                currMenuItem = currMaxMenuItem - 1;
            }
        } else if (lastKeyTyped == Canvas.DOWN) {
            currMenuItem++;
            if (currMenuItem >= currMaxMenuItem) {
                currMenuItem = 0;
            }
        } else if (lastKeyTyped == Canvas.FIRE) {
            handlePauseMenuAction(currMenuItem);
        }
        updateEntity(getArrowId(true), deltaMs);
        updateEntity(getArrowId(false), deltaMs);
        if (menuItemBefore != currMenuItem && !gameExitConfirmation) {
            setLeftCommands(currMenuItem == 0 ? getText(36) : getText(2));
            resetBackgroudStatus(false);
        }
    }

    /**
     * Row 0 toggles sound. Row 1 opens the exit confirmation and marks every map cell dirty, so
     * the field is redrawn around the new box.
     */
    private void handlePauseMenuAction(int selMenuOpt) {
        switch (selMenuOpt) {
            case 0:
                toggleSound();
                break;
            case 1:
                gameExitConfirmation = true;
                resetCommands();
                setRightCommands(getText(6));
                setLeftCommands(getText(5));
                resetBackgroudStatus(false);
                // mark every non-solid cell for redraw
                for (int i = 0; i < currMap.length; i++) {
                    if (getCellType(i) != 6) {
                        currMap[i] |= CELL_STATE_DIRTY;
                    }
                }
            break;
            default:
                break;
        }
    }

    /**
     * Opens or closes the pause menu, or backs out of the exit confirmation to the pause menu. The
     * background and every map cell are then marked dirty, so the field redraws without the old
     * box.
     */
    private void handleGamePause() {
        if (gameExitConfirmation) {
            resetCommands();
            setLeftCommands(getText(2));
            setRightCommands(getText(21));
            gameExitConfirmation = false;
        } else {
            int arrowLeft = getArrowId(true);
            int arrowRight = getArrowId(false);
            resetCommands();
            resetKeyStates();
            lastKeyTyped = 0;
            lastKeyReleased = 0;
            if (!gamePaused) {
                gamePaused = true;
                registerAudioRequest(AUDIO_REQUEST_STOP, -1, false);
                setEntityFlag(arrowLeft, 2, true);
                setEntityFlag(arrowRight, 2, true);
                currMenuItem = 0;
                currMaxMenuItem = pauseOptionsTexts.length;
                setLeftCommands(getText(36));
                setRightCommands(getText(21));
            } else {
                resetKeysBuffer();
                gamePaused = false;
                currMenuItem = 0;
                // -1 resumes the track that was active before the pause.
                registerAudioRequest(AUDIO_REQUEST_PLAY, -1, false);
                setEntityFlag(arrowLeft, 2, false);
                setEntityFlag(arrowRight, 2, false);
                redrawHud = true;
                setLeftCommands("");
                if (currAppState == STATE_MINIGAME && eggGameStatus == 1) {
                    setRightCommands(getText(3));
                }
            }
        }
        resetBackgroudStatus(false);
        for (int i = 0; i < currMap.length; i++) {
            if (getCellType(i) != 6) {
                currMap[i] |= CELL_STATE_DIRTY;
            }
        }
    }

    /**
     * Row 0 restarts the minigame: the play entities are shown again, the end menu ones hidden,
     * and ready-go starts. Row 1 leaves through endGame.
     */
    private void handleMinigameEnding(int selIndex) {
        if (selIndex == 0) {
            restartMinigame();
            setEntityFlag(refIds[9], 2, false);
            setEntityFlag(refIds[12], 2, false);
            setEntityFlag(refIds[14], 2, true);
            setEntityFlag(refIds[13], 2, true);
            setEntityFlag(refIds[6], 2, true);
            setEntityFlag(refIds[5], 2, true);
            setEntityFlag(refIds[1], 2, true);
            setEntityFlag(refIds[8], 2, true);
            setEntityFlag(refIds[3], 2, true);
            setEntityFlag(refIds[2], 2, true);
            setEntityFlag(refIds[15], 2, true);
            for (int i = 1; i < 10; i++) {
                setEntityFlag(refIds[2] + i, 2, true);
                setEntityFlag(refIds[15] + i, 2, true);
            }
            setEntityAnimation(refIds[7], 6144, 2, true);
            setEntityFlag(refIds[7], 2, true);
            redrawHud = true;
            resetCommands();
            setLeftCommands("");
            eggGameStatus = 2;
            registerAudioRequest(AUDIO_REQUEST_PLAY, 4, false);
        } else {
            eggGameStatus = 0;
            endGame();
        }
    }

    /**
     * Runs the left and right softkey actions for the current state when their label is set, then
     * clears the key state if either was used.
     */
    private void handleSoftkeyEvents() {
        boolean consumedKey = false;

        // LEFT SOFTKEY
        if (0 != (lastKeyTyped & JG_KEYBIT_SOFTKEY_LEFT) && cmd1String != null) {
            switch (currAppState) {
                case STATE_GAME:
                    if (!gameOver) {
                        if (gameExitConfirmation) {
                            endGame();
                        } else if (!gamePaused) {
                            pauseGame();
                        } else {
                            handlePauseMenuAction(currMenuItem);
                        }
                    } else {
                        // After game over, the left softkey restarts the same level.
                        registerStateChange(STATE_GAME, 0);
                    }
                    break;
                case STATE_MINIGAME:
                    if (eggGameStatus == 4) {
                        handleMinigameEnding(currMenuItem);
                    } else if (gameExitConfirmation) {
                        endGame();
                    } else if (!gamePaused) {
                        pauseGame();
                    } else {
                        handlePauseMenuAction(currMenuItem);
                    }
                    break;
                case 5:
                    // without a portal URL one main menu entry is missing
                    if (currAppState == 5 && currMenuItem > 3 && BitmapFont.portalUrl == null) {
                        handleMainMenuAction(currMenuItem + 1);
                    } else {
                        handleMainMenuAction(currMenuItem);
                    }
                    break;
                case 7:
                    if (currMenuItem == 0) {
                        toggleSound();
                    } else {
                        registerStateChange(STATE_LANGUAGE_SELECTION, 0);
                    }
                    break;
                case 10:
                    newGame(currMenuItem == 1);
                    break;
                case STATE_STAGE_SELECTION:
                    runLevel();
                    break;
                case 12:
                    exitGame();
                    break;
                // Erasing keeps the highscores, and stage selection then starts at level 0.
                case 13:
                    currLevel = 0;
                    maxActualLevel = 0;
                    erasePersistentData(false);
                    registerStateChange(STATE_STAGE_SELECTION, 0);
                    break;
                case 14:
                    updateDialog = true;
                    break;
                case 16:
                    if (currDialog < 5) {
                        updateDialog = true;
                    }
                    break;
                case 17:
                    registerStateChange(19, 0);
                    break;
                case STATE_LANGUAGE_SELECTION: {
                    // A new choice reloads the font, title logo, texts and help, and saves at
                    // once. The first choice goes on to the title screen; otherwise back to
                    // options. changeState is called directly so the promptImages reset takes
                    // effect before the next paint.
                    final boolean firstRun = BitmapFont.currentLangIndex == -1;
                    if (BitmapFont.currentLangIndex != currMenuItem) {
                            BitmapFont.currentLangIndex = currMenuItem;
                            if (!BitmapFont.setLanguage(BitmapFont.languageCodes[BitmapFont.currentLangIndex])) {
                                try {
                                    BitmapFont.loadFont(new DataInputStream(getClass().getResourceAsStream("/font" + BitmapFont.langSuffix)));
                                } catch (Exception ex) {
                                    // cannot load font
                                }
                            }
                            readLokalizedTitle();
                            activateUtfTextsResource(1038);
                            allocHelp();
                            storePersistentData();
                    }
                    if (firstRun) {
                        removeEntity(refIds[5]);
                        removeEntity(refIds[6]);
                        registerStateChange(4, 0);
                    } else {
                        registerStateChange(7, 0);
                    }
                    BitmapFont.promptImages = null;
                    changeState();
                    break;
                }
                case 21:
                    // The choice of sound on or off is stored in the sound player, not in this
                    // class.
                    mediaManager.setEnabled(true);
                    registerStateChange(5, 0);
                    break;
                case 22:
                    try {
                        kimpossiblemidlet.platformRequest(BitmapFont.demoUrl);
                    } catch (Exception ex) {
                        // cannot open
                    }
                    kimpossiblemidlet.destroyApp(true);
                    break;
                default:
                    break;
            }

            consumedKey = true;
        }

        // RIGHT SOFTKEY
        if (0 != (lastKeyTyped & JG_KEYBIT_SOFTKEY_RIGHT) && cmd2String != null) {
            switch (currAppState) {
                case STATE_GAME:
                    if (!gameOver) {
                        if (gameExitConfirmation) {
                            handleGamePause();
                        } else {
                            handleGamePause();
                        }
                    } else {
                        endGame();
                    }
                    break;
                case STATE_MINIGAME:
                    if (eggGameStatus != 1) {
                        if (gameExitConfirmation) {
                            handleGamePause();
                        } else {
                            handleGamePause();
                        }
                    }
                    break;
                case STATE_STAGE_SELECTION:
                    if (isAnythingSaved()) {
                        registerStateChange(10, 0);
                    } else {
                        registerStateChange(5, 0);
                    }
                    break;
                case 12:
                    registerStateChange(prevAppState, 0);
                    break;
                case 13:
                    registerStateChange(10, 0);
                    break;
                case 14:
                    // step back to the previous dialog
                    currDialog--;
                    dialogIndex -= dialogSizes[currDialog];
                    if (currDialog > 0) {
                        currDialog--;
                        dialogIndex -= dialogSizes[currDialog];
                        updateDialog = true;
                    } else {
                        endGame();
                        if (!menuSoftKey) {
                            gotoStageSelection = true;
                        }
                    }
                    break;
                case 16:
                    // Leaving the ending records the completed run at level 50.
                    addHighscore(50, totalResult);
                    registerStateChange(STATE_LOADING, 3);
                    break;
                case 17:
                    registerStateChange(5, 0);
                    break;
                case 18:
                    registerStateChange(5, 0);
                    break;
                case STATE_LANGUAGE_SELECTION:
                    registerStateChange(7, 0);
                    BitmapFont.promptImages = null;
                    changeState();
                    break;
                case 21:
                    mediaManager.setEnabled(false);
                    registerStateChange(5, 0);
                    break;
                case 22:
                    registerStateChange(5, 0);
                    break;
                default:
                    // The about screen frees its text lines before returning.
                    if (currAppState == 9) {
                        closeTextScreen();
                    }
                    registerStateChange(prevAppState, 0);
                    break;
            }

            consumedKey = true;
        }

        if (consumedKey) {
            resetKeyStates();
            lastKeyTyped = 0;
            lastKeyReleased = 0;
        }
    }

    /**
     * Draws the two softkey labels on the bottom line with the small font: the left one at x 2,
     * the right one right-aligned.
     */
    public final void drawSoftKeys(Graphics g) {
        setCurrentFont(1);
        int commandY = canvasH - (fontHeight - 1);
        final int commandX = 2;
        if (cmd1String != null) {
            fontDrawString(g, cmd1String, commandX, commandY, 20);
        }
        if (cmd2String != null) {
            int commandX2 = canvasW - fontStringWidth(cmd2String) - 2;

            commandX2 += 1;

            fontDrawString(g, cmd2String, commandX2, commandY, 20);
        }
    }

    /**
     * Clears both labels, which also disables both softkeys.
     */
    public final void resetCommands() {
        cmd1String = cmd2String = null;
        softkeySwapped = false;
    }

    public final void setLeftCommands(String text) {
        cmd1String = text;
    }

    public final void setRightCommands(String text) {
        cmd2String = text;
    }

    /**
     * Runs a main menu row by its unshifted index. Row 0 plays (continue menu when saved), 1
     * minigame, 2 highscores, 3 options, 4 portal, 5 help, 6 about, 7 quit.
     */
    private void handleMainMenuAction(final int menuOpt) {
        switch (menuOpt) {
            case 0:
                if (isAnythingSaved()) {
                    registerStateChange(10, 0);
                } else {
                    newGame(false);
                    registerStateChange(STATE_STAGE_SELECTION, 0);
                }
                break;
            case 1:
                newMinigame();
                break;
            case 2:
                registerStateChange(6, 0);
                break;
            case 3:
                registerStateChange(7, 0);
                break;
            case 4:
                registerStateChange(17, 0);
                break;
            case 5:
                registerStateChange(8, 0);
                break;
            case 6:
                registerStateChange(9, 0);
                break;
            case 7:
                registerStateChange(12, 0);
                break;
            default:
                break;
        }
    }

    private void exitGame() {
        onSystemEvent(SYSTEM_EVENT_EXIT);
    }

	/**
	 * Starts the stage-clear banner and its sample. The game phase moves on when the banner
	 * animation ends.
	 */
	private void winGame()
    {
        setEntityFlag(refIds[15], 2, true);
        gameStatus = 2;
		registerAudioRequest(AUDIO_REQUEST_PLAY, 2, false);
    }

	/**
	 * Sets up the briefing pages for the current level and returns whether there are any. Level 0
	 * has five pages over eight texts. Levels 1, 2, 3, 14, 15, 20 and 35 have one page of two
	 * texts, starting at dialogIndex 8, 10 and so on.
	 */
	private boolean levelHasBriefing()
	{
		boolean result = false;
		currDialog = 0;
		if (currLevel == 0)
		{
			dialogSizes = new byte[]
			{
				2, 2, 1, 1, 2
			};
			dialogIndex = 0;
			updateDialog = true;
			result = true;
		}
		else if (currLevel == 1)
		{
			dialogSizes = new byte[]
			{
				2
			};
			dialogIndex = 8;
			updateDialog = true;
			result = true;
		}
		else if (currLevel == 2)
		{
			dialogSizes = new byte[]
			{
				2
			};
			dialogIndex = 10;
			updateDialog = true;
			result = true;
		}
		else if (currLevel == 3)
		{
			dialogSizes = new byte[]
			{
				2
			};
			dialogIndex = 12;
			updateDialog = true;
			result = true;
		}
		else if (currLevel == 14)
		{
			dialogSizes = new byte[]
			{
				2
			};
			dialogIndex = 14;
			updateDialog = true;
			result = true;
		}
		else if (currLevel == 15)
		{
			dialogSizes = new byte[]
			{
				2
			};
			dialogIndex = 16;
			updateDialog = true;
			result = true;
		}
		else if (currLevel == 20)
		{
			dialogSizes = new byte[]
			{
				2
			};
			dialogIndex = 18;
			updateDialog = true;
			result = true;
		}
		else if (currLevel == 35)
		{
			dialogSizes = new byte[]
			{
				2
			};
			dialogIndex = 20;
			updateDialog = true;
			result = true;
		}
		return result;
	}

	/**
	 * Inserts a run into the sorted table. A zero score is skipped, as is an exact repeat. The
	 * first row whose points are not higher is shifted down, and the last row drops off.
	 */
	private void addHighscore(final int level, final int points)
	{
		if (points == 0)
		{
			return;
		}
		for (int k = 0; k < MAX_HIGHSCORES; k++)
		{
			// An identical level and score pair is not added twice. Levels are compared in their
			// stored form (see below).
			if (points == highscorePoints[k] && (level < 50 ? level - 1 : Math.min(level, 50)) == highscoreLevels[k])
			{
				return;
			}
		}
		int slot = -1;
		for (int m = 0; m < MAX_HIGHSCORES && slot == -1; m++)
		{
			if (points >= highscorePoints[m])
			{
				slot = m;
			}
		}
		if (slot >= 0 && slot < highscorePoints.length)
		{
			final int length = highscorePoints.length;
			System.arraycopy(highscorePoints, slot, highscorePoints, slot + 1, length - slot - 1);
			highscorePoints[slot] = points;
			System.arraycopy(highscoreLevels, slot, highscoreLevels, slot + 1, length - slot - 1);
			// Levels below 50 are stored one lower, and 50 or more are stored as 50.
			// addHighscore(currLevel + 1, ...) therefore stores currLevel.
			highscoreLevels[slot] = (byte) ((level < 50) ? (level - 1) : level);
			if (highscoreLevels[slot] > 50)
			{
				highscoreLevels[slot] = 50;
			}
			saveRequest = true;
		}
	}

	/**
	 * Marks the level as reached, then opens its briefing if it has one, or else the game screen.
	 */
	private void runGame()
	{
		unlockLevelsStatus[currLevel] = 1;
		int stateId = 2;
		if (levelHasBriefing())
		{
			stateId = 14;
		}
		registerStateChange(stateId, 0);
	}

	/**
	 * Starts a run with a cleared total. A saved game without startFresh goes to the erase
	 * confirmation (13); otherwise stage selection (11).
	 */
	private void newGame(final boolean startFresh)
	{
		storyMode = true;
		totalResult = 0;
		int stateId = 11;
		if (!startFresh && isAnythingSaved())
		{
			stateId = 13;
		}
		registerStateChange(stateId, 0);
	}

	/**
	 * Loads the selected level and adds the best scores of all earlier levels to totalResult, so a
	 * run started mid-way gets credit for them.
	 */
	private void runLevel()
	{
		changeLevel(false, false);
		// Accumulate the best scores of all levels before the current one
		for (int level = 0; level < bestGameScores.length && level < currLevel; level++)
		{
			if (bestGameScores[level] > 0)
			{
				totalResult += bestGameScores[level];
			}
		}
	}

	/**
	 * advance moves to the next level and goes straight to its briefing or play. Otherwise the
	 * current level is loaded through loading script 2. Past the last level, loading script 6 runs
	 * the ending.
	 */
	private void changeLevel(boolean advance, boolean restart)
	{
		registerAudioRequest(AUDIO_REQUEST_STOP, -1, false);
		if (advance)
		{
			currLevel++;
		}
		final int nextLevel = currLevel + 1;
		maxActualLevel = nextLevel;
		if (cheatsEnabled)
		{
			maxActualLevel = LEVELS;
		}
		if (maxActualLevel > LEVELS)
		{
			maxActualLevel = LEVELS;
		}
		if (nextLevel > LEVELS)
		{
			currLevel = LEVELS - 1;
			registerStateChange(STATE_LOADING, 6);
			return;
		}
		if (advance)
		{
			runGame();
			return;
		}
		registerStateChange(STATE_LOADING, 2);
	}

	/**
	 * Reads numRows and numColumns as ints, then copies LEVELS records of numRows*numColumns + 4
	 * bytes from offset 8. With 8 by 7 cells each record is 60 bytes, 3000 in all. Any failure
	 * leaves the arrays unset.
	 */
	private void loadAllLevels()
	{
		try
		{
			final byte[] resourceBytes = getResourceBytes(1025);
			DataInputStream stream;
			numRows = (stream = new DataInputStream(new ByteArrayInputStream(resourceBytes))).readInt();
			numColumns = stream.readInt();
			initMap = new byte[(numColumns * numRows + 3 + 1) * LEVELS];
			System.arraycopy(resourceBytes, 8, initMap, 0, initMap.length);
			currMap = new byte[numRows * numColumns];
			currStepChange = new byte[3];
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Copies the current level's record into currMap, records the start cell (type 3) as the
	 * cursor, and marks every cell except type 6 dirty. It then reads the three step bytes and the
	 * step limit.
	 */
	private void loadLevel()
	{
		final int levelRecordSize = numColumns * numRows + 3 + 1;
		int offset = currLevel * levelRecordSize;
		for (int row = 0; row < numRows; row++)
		{
			for (int col = 0; col < numColumns; col++)
			{
				final int index = row * numColumns + col;
				currMap[index] = initMap[offset++];
				if (currMap[index] == 3)
				{
					cursorCol = col;
					cursorRow = row;
				}
				if (currMap[index] != 6)
				{
					currMap[index] |= CELL_STATE_DIRTY;
				}
			}
		}
		for (int k = 0; k < 3; k++)
		{
			currStepChange[k] = initMap[offset++];
		}
		stepLimit = initMap[offset];
	}

	/**
	 * Resets per-level play state: lives, time, the player's cell, laser positions and timers, and
	 * the queued keys. It locks background cells under map tiles and marks the rest dirty.
	 */
	private void initLevel()
	{
		lifes = 3;
		// Time is 60 s up to level 34, 50 s up to 44, and 40 s after that.
		switch (currLevel)
		{
			default:
				if (currLevel <= 34)
				{
					gameTime = 60;
				}
				else if (currLevel > 34 && currLevel <= 44)
				{
					gameTime = 50;
				}
				else
				{
					gameTime = 40;
				}
				maxGameTime = gameTime;
				updateGameTime = true;
				break;
		}
		kimRow = cursorRow;
		kimCol = cursorCol;
		kimPrevRow = kimRow;
		kimPrevCol = kimCol;
		// Vertical laser x sits at a column centre, so column 2 is mapBaseX + 2.5 tiles.
		// Horizontal laser y sits at a row centre. Some levels use other columns or rows.
		if (currLevel < 24 && currLevel != 14)
		{
			laserProps[0] = mapBaseX + 2 * tileWidth + (tileWidth >> 1);
		}
		else if (currLevel < 34)
		{
			if (currLevel == 24 || currLevel == 28 || currLevel == 29 || currLevel == 33)
			{
				laserProps[0] = mapBaseX + (tileWidth >> 1);
				laserProps[1] = mapBaseX + 6 * tileWidth + (tileWidth >> 1);
			}
			else
			{
				laserProps[0] = mapBaseX + tileWidth + (tileWidth >> 1);
				laserProps[1] = mapBaseX + 5 * tileWidth + (tileWidth >> 1);
			}
		}
		else if (currLevel < 44)
		{
			laserProps[0] = mapBaseX + tileWidth + (tileWidth >> 1);
			laserProps[1] = mapBaseX + 5 * tileWidth + (tileWidth >> 1);
			laserProps[2] = mapBaseY + 2 * tileHeight + (tileHeight >> 1);
			if (currLevel == 35 || currLevel == 43)
			{
				laserProps[2] = mapBaseY + tileHeight + (tileHeight >> 1);
			}
		}
		else
		{
			laserProps[0] = mapBaseX + 2 * tileWidth + (tileWidth >> 1);
			laserProps[1] = mapBaseX + 5 * tileWidth + (tileWidth >> 1);
			laserProps[2] = mapBaseY + 2 * tileHeight + (tileHeight >> 1);
			laserProps[3] = mapBaseY + 5 * tileHeight + (tileHeight >> 1);
			if (currLevel == 46 || currLevel == 47 || currLevel == 48 || currLevel == 49)
			{
				laserProps[0] = mapBaseX + tileWidth + (tileWidth >> 1);
				laserProps[2] = mapBaseY + tileHeight + (tileHeight >> 1);
				laserProps[3] = mapBaseY + 6 * tileHeight + (tileHeight >> 1);
			}
		}
		laserState = 0;
		countLaser = 0;
		countCreatLaser = 0;
		waitLaserDrizzling = 0;
		resetKeysBuffer();
		// Clears the background flags and locks the background cell under each tile's top-left
		// corner, so normal marking skips those cells.
		for (int idx = 0; idx < 11 * 11; idx++)
		{
			bgMapFlags[idx] = 0;
		}
		for (int row = 0; row < numRows; row++)
		{
			for (int col = 0; col < numColumns; col++)
			{
				if (getCellType(row, col) != 6)
				{
					final int x = col * tileWidth + mapBaseX;
					final int y = row * tileHeight + mapBaseY;
					setBackgroundFlag(x, y, x, y, BG_FLAG_TILE_LOCKED);
				}
			}
		}
		resetBackgroudStatus(false);
	}

	/**
	 * Marks background cells dirty, all of them with force, otherwise only those not locked.
	 */
	private void resetBackgroudStatus(boolean force)
	{
		for (int idx = 0; idx < 11 * 11; idx++)
		{
			if (!queryBackgroundFlag(idx, BG_FLAG_TILE_LOCKED) || force)
			{
				bgMapFlags[idx] |= BG_FLAG_TILE_DIRTY;
			}
		}
	}

	/**
	 * Clears the dirty flag on every background cell after a paint.
	 */
	private void cleanupBackground()
	{
		for (int idx = 0; idx < 11 * 11; idx++)
		{
			if (queryBackgroundFlag(idx, BG_FLAG_TILE_DIRTY))
			{
				bgMapFlags[idx] &= ~BG_FLAG_TILE_DIRTY;
			}
		}
	}

	private boolean queryBackgroundFlag(final int idx, int flag)
	{
		if (0 != (bgMapFlags[idx] & flag))
		{
			return true;
		}
		return false;
	}

	// Marks the background cells (11x11 grid of 12-pixel cells) covered by the given rectangle
	private void setBackgroundFlag(int x0, int y0, int x1, int y1, int flag)
	{
		// Corners may come in any order. x is shifted by 2 and y by bgdCorrection to match the
		// drawing offsets, and each value is clamped to the 132-px grid. With bgdCorrection 22, x
		// 30..50 and y 40..60 give columns 2 to 4 and rows 1 to 3.
		if (x1 < x0)
		{
			final int tmp = x0;
			x0 = x1;
			x1 = tmp;
		}
		if (y1 < y0)
		{
			final int tmp = y0;
			y0 = y1;
			y1 = tmp;
		}
		int xs = x0 + 2;
		int xe = x1 + 2;
		int ys = y0 - bgdCorrection;
		int ye = y1 - bgdCorrection;
		if (xs < 0)
		{
			xs = 0;
		}
		if (xs >= 11 * 12)
		{
			xs = 11 * 12 - 1;
		}
		if (ys < 0)
		{
			ys = 0;
		}
		if (ys >= 11 * 12)
		{
			ys = 11 * 12 - 1;
		}
		final int rowStart = ys / 12;
		final int colStart = xs / 12;
		int rowEnd = rowStart;
		int colEnd = colStart;
		if (ys != ye)
		{
			if (ye < 0)
			{
				ye = 0;
			}
			if (ye >= 11 * 12)
			{
				ye = 11 * 12 - 1;
			}
			rowEnd = ye / 12;
		}
		if (xs != xe)
		{
			if (xe < 0)
			{
				xe = 0;
			}
			if (xe >= 11 * 12)
			{
				xe = 11 * 12 - 1;
			}
			colEnd = xe / 12;
		}
		for (int row = rowStart; row <= rowEnd; row++)
		{
			for (int col = colStart; col <= colEnd; col++)
			{
				final int idx = row * 11 + col;
				if (!queryBackgroundFlag(idx, BG_FLAG_TILE_LOCKED))
				{
					bgMapFlags[idx] |= flag;
				}
			}
		}
	}

	/**
	 * Applies a game event to the counts. Batteries and lives stay within 0 to 9. Lives below zero
	 * or time up set gameOver, show the game over entity and softkeys, and play sample 3.
	 */
	private void playerAction(final int type, final int amount)
	{
		switch (type)
		{
			case PLAYER_LOSE_BATTERY:
				batLifes -= amount;
				if (batLifes < 0)
				{
					batLifes = 0;
					return;
				}
				break;
			case PLAYER_WIN_BATTERY:
				batLifes += amount;
				if (batLifes > 9)
				{
					batLifes = 9;
					return;
				}
				break;
			case PLAYER_LOSE_LIFE:
				lifes -= amount;
				if (lifes < 0)
				{
					lifes = 0;
					blinkOn = true;
					gameOver = true;
					setRightCommands(getText(6));
					setLeftCommands(getText(5));
					setEntityFlag(refIds[28], 2, true);
					registerAudioRequest(AUDIO_REQUEST_PLAY, 3, false);
					return;
				}
				break;
			case PLAYER_WIN_LIFE:
				lifes += amount;
				if (lifes > 9)
				{
					lifes = 9;
					return;
				}
				break;
			case PLAYER_TIME_UP:
				blinkOn = true;
				gameOver = true;
				setRightCommands(getText(6));
				setLeftCommands(getText(5));
				setEntityFlag(refIds[28], 2, true);
				registerAudioRequest(AUDIO_REQUEST_PLAY, 3, false);
				break;
		}
	}

	/**
	 * Runs the tool lifecycle each tick. It spawns a tool at a fixed or random cell, plays the
	 * appear animation, waits for pickup or timeout, and clears the tool.
	 */
	private void manageTools(final int elapsed)
	{
		toolTime0 += elapsed;
		switch (toolStatus)
		{
			case TOOL_STATUS_NONE:
			{
				toolId = -1;
				// Levels 1 to 3 place one fixed tool while gameTime is 55, which is five seconds
				// into a 60-second level.
				final boolean canSpawn = gameTime > 54 && gameTime <= 55;
				if (currLevel == 1)
				{
					if (canSpawn)
					{
						toolId = 3;
						toolRow = 3;
						toolCol = 3;
					}
				}
				else if (currLevel == 2)
				{
					if (canSpawn)
					{
						toolId = 2;
						toolRow = 4;
						toolCol = 3;
					}
				}
				else if (currLevel == 3)
				{
					if (canSpawn)
					{
						toolId = 0;
						toolRow = 4;
						toolCol = 3;
					}
				}
				else if (currLevel > 3)
				{
					// From level 4 a roll is made every 200 ms. Only slots below 56 map to a cell
					// (row = slot / numColumns), and the slot also picks the tool: below 3 tool 0,
					// below 25 tool 1 (tool 3 before level 15), below 35 tool 2, otherwise tool 3.
					// Cells of type 6, 3 and 4 are skipped.
					if (toolTime0 > 200)
					{
						toolTime0 = 0;
						int rnd = KimPossibleCanvas.random.nextInt();
						rnd &= 0x7FFFFFF;
						final int slot = rnd % KimPossibleCanvas.levelDifficult[currLevel / 10];
						if (slot < 56)
						{
							// For example, with 8 rows and 7 columns, slot 55 gives row 7 and col
							// 6.
							final int row = slot / KimPossibleCanvas.numColumns;
							final int col = slot % KimPossibleCanvas.numColumns;
							int cellType;
							if ((cellType = getCellType(row, col)) != 6 && cellType != 3 && cellType != 4)
							{
								KimPossibleCanvas.toolRow = row;
								KimPossibleCanvas.toolCol = col;
								if (slot < 3)
								{
									KimPossibleCanvas.toolId = 0;
								}
								else if (slot < 25)
								{
									KimPossibleCanvas.toolId = 1;
									if (KimPossibleCanvas.currLevel < 15)
									{
										KimPossibleCanvas.toolId = 3;
									}
								}
								else if (slot < 35)
								{
									KimPossibleCanvas.toolId = 2;
								}
								else if (slot < 56)
								{
									KimPossibleCanvas.toolId = 3;
								}
							}
						}
					}
				}
				// A spawned tool places both the tool entity and the appear entity on its cell and
				// starts the appear animation.
				if (toolId != -1)
				{
					final int toolEntity = KimPossibleCanvas.refIds[16] + toolId;
					final int entityX = KimPossibleCanvas.mapBaseX + toolCol * KimPossibleCanvas.tileWidth;
					final int entityY = KimPossibleCanvas.mapBaseY + toolRow * KimPossibleCanvas.tileHeight;
					KimPossibleCanvas.entityX0[toolEntity] = entityX;
					KimPossibleCanvas.entityY0[toolEntity] = entityY;
					final int flashEntity = KimPossibleCanvas.refIds[17];
					KimPossibleCanvas.entityX0[flashEntity] = entityX;
					KimPossibleCanvas.entityY0[flashEntity] = entityY;
					setEntityAnimation(KimPossibleCanvas.refIds[17], 4096, 9, true);
					setEntityFlag(KimPossibleCanvas.refIds[17], 2, true);
					toolStatus = TOOL_STATUS_CREATE;
					toolTime0 = 0;
					toolBlinkOn = true;
					return;
				}
				break;
			}
			// The cell is kept dirty so the blinking appear entity redraws. When the animation
			// ends the tool shows and goes live, and it is collected at once if the player already
			// stands on it.
			case TOOL_STATUS_CREATE:
			{
				final int cellX = KimPossibleCanvas.mapBaseX + toolCol * KimPossibleCanvas.tileWidth;
				final int cellY = KimPossibleCanvas.mapBaseY + toolRow * KimPossibleCanvas.tileHeight;
				setCellDirty(cellX, cellY, cellX, cellY);
				if (toolTime0 > 150)
				{
					toolTime0 = 0;
					toolBlinkOn = !toolBlinkOn;
				}
				if (!updateEntity(KimPossibleCanvas.refIds[17], elapsed))
				{
					setEntityFlag(KimPossibleCanvas.refIds[17], 2, false);
					setEntityFlag(KimPossibleCanvas.refIds[16] + toolId, 2, true);
					toolTime0 = 0;
					toolBlinkOn = false;
					toolStatus = TOOL_STATUS_ALIVE;
					toolActiveDelay = 3000;
					if (toolId == 2)
					{
						toolActiveDelay = 5000;
					}
					if (toolRow == kimRow && toolCol == kimCol)
					{
						pickupTool(true, false);
						toolStatus = TOOL_STATUS_REMOVE;
						return;
					}
				}
				break;
			}
			// A live tool times out after toolActiveDelay. The timeout applies its timed effect
			// and starts the clock again.
			case TOOL_STATUS_ALIVE:
				if (toolCol != -1 && toolRow != -1)
				{
					final int cellX = KimPossibleCanvas.mapBaseX + toolCol * KimPossibleCanvas.tileWidth;
					final int cellY = KimPossibleCanvas.mapBaseY + toolRow * KimPossibleCanvas.tileHeight;
					setCellDirty(cellX, cellY, cellX, cellY);
				}
				if (toolTime0 > toolActiveDelay)
				{
					pickupTool(false, true);
					updateGameTime = true;
					toolStatus = TOOL_STATUS_NONE;
					return;
				}
				break;
			case TOOL_STATUS_REMOVE:
				if (toolTime0 > 200)
				{
					removeToolFromBoard();
					toolId = -1;
					toolStatus = TOOL_STATUS_NONE;
				}
				break;
		}
	}

	/**
	 * Applies a tool. Tool 0 picked up wins the level, tool 1 adds a bat, and tool 3 freezes the
	 * clock until it times out. Tool 2 explodes on timeout, changing nearby cells and catching the
	 * player if adjacent.
	 */
	private void pickupTool(final boolean byKim, final boolean removeTool)
	{
		if (toolStatus == TOOL_STATUS_NONE)
		{
			return;
		}
		if (toolId == -1)
		{
			return;
		}
		switch (toolId)
		{
			case 0:
				if (byKim)
				{
					winGame();
				}
				break;
			case 1:
				if (byKim)
				{
					playerAction(PLAYER_WIN_BATTERY, 1);
				}
				break;
			case 2:
				if (!byKim)
				{
					// The explosion visits the 3 by 3 block around the tool, limited to rows 0 to
					// 7 and columns 0 to 6.
					for (int dRow = -1; dRow < 2; dRow++)
					{
						for (int dCol = -1; dCol < 2; dCol++)
						{
							final int nRow = toolRow + dRow;
							final int nCol = toolCol + dCol;
							if (nRow >= 0 && nRow <= 7 && nCol >= 0)
							{
								if (nCol > 6)
								{
									continue;
								}
								int cellType;
								if ((cellType = getCellType(nRow, nCol)) >= 0 && cellType <= 2)
								{
									if (++cellType >= 2)
									{
										cellType = 0;
									}
									setCellType(nRow, nCol, cellType);
								}
								if (nRow == kimRow && nCol == kimCol)
								{
									kimHitOrShield = true;
								}
							}
						}
					}
					// The explosion entity is placed at the tool and waited on through waitEndAnim
					// bit 18.
					KimPossibleCanvas.entityX0[KimPossibleCanvas.refIds[18]] = KimPossibleCanvas.mapBaseX + toolCol * KimPossibleCanvas.tileWidth + (KimPossibleCanvas.toolImgWidth >> 1);
					KimPossibleCanvas.entityY0[KimPossibleCanvas.refIds[18]] = KimPossibleCanvas.mapBaseY + toolRow * KimPossibleCanvas.tileHeight + KimPossibleCanvas.toolImgHeight;
					setEntityAnimation(KimPossibleCanvas.refIds[18], 4096, 5, true);
					setEntityFlag(KimPossibleCanvas.refIds[18], 2, true);
					setEntityFlag(KimPossibleCanvas.refIds[18], 8, true);
					KimPossibleCanvas.waitEndAnim |= 0x40000;
				}
				break;
			case 3:
				if (byKim)
				{
					toolTime0 = 0;
					toolActiveDelay = 9999;
					updateGameTime = false;
					blinkOn = true;
					redrawHud = true;
				}
				break;
		}
		// Tool 3 picked up keeps its id so its timeout can still find it. Every other case clears
		// toolId.
		if (removeTool)
		{
			removeToolFromBoard();
			if (toolId != 3 || (toolId == 3 && !byKim))
			{
				toolId = -1;
			}
		}
	}

	/**
	 * Hides the tool entity, resets both tool entities to the origin, and sets the tool cell to
	 * -1.
	 */
	private void removeToolFromBoard()
	{
		if (toolStatus == TOOL_STATUS_NONE)
		{
			return;
		}
		toolCol = (toolRow = -1);
		final int entityIndex = KimPossibleCanvas.refIds[16] + toolId;
		KimPossibleCanvas.entityX0[entityIndex] = 0;
		KimPossibleCanvas.entityY0[entityIndex] = 0;
		final int flashEntity = KimPossibleCanvas.refIds[17];
		KimPossibleCanvas.entityX0[flashEntity] = 0;
		KimPossibleCanvas.entityY0[flashEntity] = 0;
		setEntityFlag(KimPossibleCanvas.refIds[16] + toolId, 2, false);
	}

	/**
	 * Replaces the four type bits and keeps the dirty bit.
	 */
	private void setCellType(final int row, final int col, final int type)
	{
		KimPossibleCanvas.currMap[row * KimPossibleCanvas.numColumns + col] &= ~0xF;
		KimPossibleCanvas.currMap[row * KimPossibleCanvas.numColumns + col] |= type;
	}

	/**
	 * Clears the dirty bit of every map cell after painting.
	 */
	private void cleanupCells()
	{
		for (int index = 0; index < KimPossibleCanvas.currMap.length; index++)
		{
			if ((KimPossibleCanvas.currMap[index] & CELL_STATE_DIRTY) != 0x0)
			{
				KimPossibleCanvas.currMap[index] &= ~CELL_STATE_DIRTY;
			}
		}
	}

	/**
	 * Marks map cells touched by a screen rectangle dirty, skipping type 6. Corners are handled as
	 * in setBackgroundFlag, but in map space. With mapBaseX 4 and 24-px tiles, x 30..70 becomes
	 * 26..66, which is columns 1 and 2.
	 */
	private void setCellDirty(int x0, int y0, int x1, int y1)
	{
		if (x1 < x0)
		{
			final int tmp = x0;
			x0 = x1;
			x1 = tmp;
		}
		if (y1 < y0)
		{
			final int tmp = y0;
			y0 = y1;
			y1 = tmp;
		}
		int mx0 = x0 - KimPossibleCanvas.mapBaseX;
		int mx1 = x1 - KimPossibleCanvas.mapBaseX;
		int my0 = y0 - KimPossibleCanvas.mapBaseY;
		int my1 = y1 - KimPossibleCanvas.mapBaseY;
		final int maxX = KimPossibleCanvas.tileWidth * KimPossibleCanvas.numColumns;
		final int maxY = KimPossibleCanvas.tileHeight * KimPossibleCanvas.numRows;
		if (mx0 < 0)
		{
			mx0 = 0;
		}
		if (mx0 >= maxX)
		{
			mx0 = maxX - 1;
		}
		if (my0 < 0)
		{
			my0 = 0;
		}
		if (my0 >= maxY)
		{
			my0 = maxY - 1;
		}
		final int rowStart = my0 / KimPossibleCanvas.tileHeight;
		final int colStart = mx0 / KimPossibleCanvas.tileWidth;
		int rowEnd = rowStart;
		int colEnd = colStart;
		if (my0 != my1)
		{
			if (my1 < 0)
			{
				my1 = 0;
			}
			if (my1 >= maxY)
			{
				my1 = maxY - 1;
			}
			rowEnd = my1 / KimPossibleCanvas.tileHeight;
		}
		if (mx0 != mx1)
		{
			if (mx1 < 0)
			{
				mx1 = 0;
			}
			if (mx1 >= maxX)
			{
				mx1 = maxX - 1;
			}
			colEnd = mx1 / KimPossibleCanvas.tileWidth;
		}
		for (int row = rowStart; row <= rowEnd; row++)
		{
			for (int col = colStart; col <= colEnd; col++)
			{
				if (getCellType(row, col) != 6)
				{
					final int index = row * KimPossibleCanvas.numColumns + col;
					KimPossibleCanvas.currMap[index] |= CELL_STATE_DIRTY;
				}
			}
		}
	}

	public static final int LEVELS = 50;
	private static final int STORAGE_VERSION = 1;

	private static final int MINIGAME_INIT_LIFES = 5;
	private static final int MINIGAME_INIT_LEVEL = 100;
	private static final int MINIGAME_INIT_LEVEL_BONUS = 5;

	/**
	 * Indices into refIds
	 */
	public static final int ANI_KIM_NORMAL = 12;
	public static final int ANI_KIM_HIT = 13;
	public static final int ANI_KIM_GRAB = 14;
	public static final int ANI_LASER = 24;
	public static final int ANI_LIGHTNING = 25;
	public static final int ANI_LIGHTNING_SCREEN = 26;

	/**
	 * Values stored in currMap
	 */
	private static final int BITS_CELL_TYPE = 0x0000000f;
	private static final int CELL_EMPTY = 0;
	private static final int CELL_WALL = 1;
	private static final int CELL_STATE_DIRTY = 0x00000010;

	/**
	 * Entities Flags
	 */
	public static final int ENTITY_MANAGED_IN_ANIMATION = 0x00000001;
	public static final int ENTITY_ON_SCENE = 0x00000002;

	/**
	 * Entities GOBs
	 */
	public static final int GOB_SPLASHSCREEN_A = 0;
	public static final int GOB_SPLASHSCREEN_B = 1;
	public static final int GOB_GAMEBG = 2;
	public static final int GOB_MAINMENU = 3;
	public static final int GOB_EGGBG = 4;
	public static final int GOB_EGG = 5;
	public static final int GOB_GAME = 6;
	public static final int GOB_KIM = 7;
	public static final int GOB_COMMONS = 8;
	public static final int GOB_DIALOG = 9;
	public static final int GOB_GAMEBG02 = 10;
	public static final int GOB_END = 11;

	private boolean isCellDirty(int row, int col) {
		if (0 != (currMap[row * numColumns + col] & CELL_STATE_DIRTY))
			return true;
		else
			return false;
	}

	private int getCellType(int idx) {
		return currMap[idx] & BITS_CELL_TYPE;
	}

	private int getCellType(int row, int col) {
		return currMap[row * numColumns + col] & BITS_CELL_TYPE;
	}

	/**
	 * Sets the player animation for a status and direction and marks it as awaited. Come and leave
	 * ignore the direction. Stand and jump pick the up, down or side animation, with right drawn
	 * as mirrored side.
	 */
	private void setKimStatus(int status, int dir) {
		int id = refIds[ANI_KIM_NORMAL];
		int resAnim = -1;
		boolean entityNeedAdjust = false;
		switch (status) {
		case KIM_COME:
			resAnim = 11;
			entityNeedAdjust = true;
			break;

		case KIM_LEAVE:
			resAnim = 10;
			entityNeedAdjust = true;
			break;

		case KIM_STAND:
			resAnim = 4;
			// Facing right reuses the default animation mirrored. The flip flag is only updated for
			// statuses 2 and 3, so statuses 0 and 1 keep the previous flip.
			kimNeedFlipRendering = (dir == Canvas.RIGHT);
			switch (dir) {
			case Canvas.UP:
				resAnim = 5;
				break;

			case Canvas.DOWN:
				resAnim = 6;
				break;
			}
			entityNeedAdjust = true;
			break;

		case KIM_JUMPING:
			resAnim = 7;

			kimNeedFlipRendering = (dir == Canvas.RIGHT);
			switch (dir) {
			case Canvas.UP:
				resAnim = 8;
				break;

			case Canvas.DOWN:
				resAnim = 9;
				break;
			}
			entityNeedAdjust = true;
			break;
		}

		kimStatus = status;
		kimDir = dir;
		if (resAnim != -1) {
			setEntityAnimation(id, 4097, resAnim, entityNeedAdjust);

			setEntityFlag(id, 8, true);
		}
	}

	/**
	 * Starts the minigame. Story mode skips the intro and goes to ready-go. Fresh platform arrays
	 * are allocated before restartMinigame fills them.
	 */
	private void newMinigame() {
		registerAudioRequest(AUDIO_REQUEST_STOP, -1, false);

		eggGameStatus = 1;
		if (storyMode) {
			holdKeyTime0 = 1;
			eggGameStatus = 2;
		}
		eggPlaformX = new int[NUMBER_OF_PLAFORM];
		eggPlaformY = new int[NUMBER_OF_PLAFORM];
		eggPlaformIncX = new int[NUMBER_OF_PLAFORM];
		eggPlaformFlags = 0;

		restartMinigame();
		registerStateChange(STATE_MINIGAME, 0);
	}

	/**
	 * Platforms start 52 px apart from y 168 upward: 168, 116, 64, 12 and -40. The first one
	 * strictly between 12 and 96, index 2 at 64, is the starting platform.
	 */
	private void restartMinigame() {
		int i;

		i = 0;
		for (; i < NUMBER_OF_PLAFORM;) {
			eggPlaformX[i] = getRandomInt(0, 60) + 24;
			eggPlaformY[i] = 168 - (i * 52);
			eggPlaformIncX[i] = getRandomInt(1, 3);
			i++;
		}

		i = 0;
		for (; i < NUMBER_OF_PLAFORM; i++) {
			if (eggPlaformY[i] > 12 && eggPlaformY[i] < 96) {
				eggCurrPlaform = i;
				break;
			}
		}

		eggBatLifes = 0;
		batPerMinigame = 0;
		minigameScore = 0;
		eggLife = MINIGAME_INIT_LIFES;

		// Free play climbs 100. Story mode climbs 5 for each block of ten levels, so level 18
		// climbs 10.
		eggCurrentLevel = MINIGAME_INIT_LEVEL;
		if (storyMode) {
			if (currLevel <= 9) {
				eggCurrentLevel = MINIGAME_INIT_LEVEL_BONUS;
			} else if (currLevel <= 19) {
				eggCurrentLevel = MINIGAME_INIT_LEVEL_BONUS * 2;
			} else if (currLevel <= 29) {
				eggCurrentLevel = MINIGAME_INIT_LEVEL_BONUS * 3;
			} else if (currLevel <= 39) {
				eggCurrentLevel = MINIGAME_INIT_LEVEL_BONUS * 4;
			} else if (currLevel <= 49) {
				eggCurrentLevel = MINIGAME_INIT_LEVEL_BONUS * 5;
			}
		}
	}

	/**
	 * Leaves a run. Story mode reloads the main menu and records a highscore; otherwise it goes
	 * straight to the main menu. The selectable level limit is recomputed and a save is requested.
	 */
	private void endGame() {
		registerAudioRequest(AUDIO_REQUEST_STOP, -1, false);

		if (storyMode)
			registerStateChange(STATE_LOADING, 3);
		else
			registerStateChange(5, 0);

		if (storyMode)
			addHighscore(currLevel + 1, totalResult);
		totalResult = 0;

		int unlocked = 0;
		for (int i = 0; i < unlockLevelsStatus.length; i++) {
			if (unlockLevelsStatus[i] > 0)
				unlocked = i;
		}
		maxActualLevel = unlocked > currLevel ? unlocked : currLevel;
		maxActualLevel++;
		if (cheatsEnabled)
			maxActualLevel = LEVELS;

		saveRequest = true;
	}

	/**
	 * Switches the screen from play to the end menu. The play entities are hidden, the row
	 * entities and egg are shown, and the egg jumps in beside row 0.
	 */
	private void endMinigame() {
		setEntityFlag(refIds[ANI_KIM_NORMAL], ENTITY_ON_SCENE, false);

		setEntityFlag(refIds[ANI_KIM_GRAB], ENTITY_ON_SCENE, false);

		setEntityFlag(refIds[ANI_KIM_HIT], ENTITY_ON_SCENE, false);

		setEntityFlag(refIds[6], ENTITY_ON_SCENE, false);

		setEntityFlag(refIds[5], ENTITY_ON_SCENE, false);

		setEntityFlag(refIds[1], ENTITY_ON_SCENE, false);

		setEntityFlag(refIds[8], ENTITY_ON_SCENE, false);

		setEntityFlag(refIds[3], ENTITY_ON_SCENE, false);
		setEntityFlag(refIds[2], ENTITY_ON_SCENE, false);
		setEntityFlag(refIds[15], ENTITY_ON_SCENE, false);
		for (int i = 1; i < 10; i++) {
			setEntityFlag(refIds[2] + i, ENTITY_ON_SCENE, false);
			setEntityFlag(refIds[15] + i, ENTITY_ON_SCENE,
					false);
		}

		setEntityFlag(refIds[10], ENTITY_ON_SCENE, true);
		setEntityFlag(refIds[11], ENTITY_ON_SCENE, true);
		setEntityFlag(refIds[9], ENTITY_ON_SCENE, true);
		eggStatus = 4;
		setEntityAnimation(refIds[9], 3072, eggStatus, true);
		entityX0[refIds[9]] = 10;
		entityY0[refIds[9]] = entityY0[refIds[10]]
				+ getEntityHeight(refIds[10]);

		currMenuItem = 0;
		setEntityAnimationTime(refIds[10], 3072, 9, 101);

		currMaxMenuItem = 2;
		resetCommands();
		setLeftCommands(getText(2));

		eggGameStatus = 4;

		registerAudioRequest(AUDIO_REQUEST_PLAY, 3, false);
	}

	private void resetMinigame() {
		eggPlaformX = null;
		eggPlaformY = null;
		eggPlaformIncX = null;
	}

	/**
	 * Returns true while any cell still has type 0 or 1. The scan stops at the first match.
	 */
	private boolean exitLocked() {
		boolean needBlocked = false;

		for (int i = 0; i < numRows && !needBlocked; i++)
			for (int j = 0; j < numColumns && !needBlocked; j++) {
				int cellType;
				if ((cellType = getCellType(i, j)) == CELL_EMPTY)
					needBlocked = true;
				else if (cellType == CELL_WALL)
					needBlocked = true;
			}

		return needBlocked;
	}

	/**
	 * Clears the entities and drops every screen's sprite sets and the briefing sizes before a
	 * loading script loads its own.
	 */
	private void resetGame() {
		removeAllEntity();

		gsMainMenu = null;
		gsGameBg = null;
		gsKim = null;
		gsGame = null;
		gsDialog = null;
		gsEnd = null;

		dialogSizes = null;

		gsSplashscreenB = null;
		gsGameTitle = null;

	}

	/**
	 * Flips the sound setting, stopping the music or resuming it unless paused, and repaints so
	 * labels that depend on the sound setting update.
	 */
	private void toggleSound() {
		if (mediaManager == null)
			return;

		if (mediaManager.isEnabled()) {
			mediaManager.setEnabled(false);
			registerAudioRequest(AUDIO_REQUEST_STOP, -1, false);
		} else {
			mediaManager.setEnabled(true);
			if (!gamePaused)
				registerAudioRequest(AUDIO_REQUEST_PLAY, -1, false);
		}
		setFullRepaint();
	}

	/**
	 * Draws the emitters at both ends of one laser line, with the far end flipped. While the
	 * laser's warning bit is set, the warning entity is drawn at both ends as well.
	 */
	private void paintLaser(Graphics g, int idx, int x1, int x2, int y1, int y2,
			boolean horizontal) {
		int laser = refIds[ANI_LASER];
		int drizzle = refIds[ANI_LIGHTNING_SCREEN];
		int farEndTransform = ENTITY_XFORM_FLIPY;
		if (horizontal) {
			laser = refIds[ANI_LIGHTNING];
			drizzle = refIds[27];
			farEndTransform = ENTITY_XFORM_FLIPX;
		}

		entityX0[laser] = x1;
		entityY0[laser] = y1;
		paintEntity(laser, g, 0);

		entityX0[laser] = x2;
		entityY0[laser] = y2;
		paintEntity(laser, g, farEndTransform);

		if (0 != (waitLaserDrizzling & (1 << idx))) {
			entityX0[drizzle] = x1;
			entityY0[drizzle] = y1;
			paintEntity(drizzle, g, 0);

			entityX0[drizzle] = x2;
			entityY0[drizzle] = y2;
			paintEntity(drizzle, g, farEndTransform);
		}
	}

	/**
	 * Digit entities follow refIds[digitsRef] one after another, so val must be 0 to 9.
	 */
	private void drawNumber(Graphics g, int val, int x, int y, int digitsRef) {
		// Digit entities are consecutive from refIds[digitsRef], so val must be 0..9.
		int idx = refIds[digitsRef] + val;
		entityX0[idx] = x;
		entityY0[idx] = y;
		paintEntity(idx, g, 0);
	}

	/**
	 * Digits are 3 px apart around x. 42 draws 4 at x-3 and 2 at x+3, and three-digit values use
	 * x-3, x and x+3.
	 */
	private void drawGameTime(Graphics g, int gameTime, int x,
			int y, int digitsRef) {
		if (gameTime < 10)
			drawNumber(g, gameTime, x, y, digitsRef);
		else if (gameTime < 100) {
			drawNumber(g, gameTime / 10, x - 3, y, digitsRef);
			drawNumber(g, gameTime % 10, x + 3, y, digitsRef);
		} else {
			drawNumber(g, gameTime / 100, x - 3, y, digitsRef);
			drawNumber(g, gameTime % 100 / 10, x, y, digitsRef);
			drawNumber(g, gameTime % 10, x + 3, y, digitsRef);
		}
	}

	/**
	 * The arrow pair comes from refIds 22 and 23 in the game, 16 and 17 in the minigame, and 5 and
	 * 6 on other screens.
	 */
	private int getArrowId(boolean left) {
		int arrowLeft = refIds[5];
		int arrowRight = refIds[6];

		if (currAppState == STATE_GAME) {
			arrowLeft = refIds[22];
			arrowRight = refIds[23];
		} else if (currAppState == STATE_MINIGAME) {
			arrowLeft = refIds[16];
			arrowRight = refIds[17];
		}

		if (left)
			return arrowLeft;
		return arrowRight;
	}

	/**
	 * Places the arrow pair beside a text span: the right entity 7 px left of the text and the
	 * left entity 7 px past its end, both 1 px higher.
	 */
	private void drawArrows(Graphics g, int x, int y, int width) {
		int idxLeft = getArrowId(true);
		int idxRight = getArrowId(false);

		entityX0[idxRight] = x - 7 - getEntityWidth(idxLeft);
		entityY0[idxRight] = y - 1;
		paintEntity(idxRight, g, 0);

		entityX0[idxLeft] = x + width + 7;
		entityY0[idxLeft] = y - 1;
		paintEntity(idxLeft, g, 0);
	}

	/**
	 * A save counts as present once level 1 is unlocked.
	 */
	private boolean isAnythingSaved() {
		if (unlockLevelsStatus[1] != 0)
			return true;
		return false;
	}

	/**
	 * Reads the record in slot 0 into progress, scores and the language. A missing or unreadable
	 * record, or one whose header does not match, clears the language and erases the store,
	 * leaving defaults.
	 */
	private void loadPersistentData() {
		anythingSaved = false;

		// stays set unless a complete record with the expected header was read
		int recordRejected = 1;
		{
			byte[] values;
			if ((values = loadFromPersistentStore(0)) != null) {
				anythingSaved = true;

				int sVersion = 0;

				int sHashValue = 0;
				try {
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(values));

					sVersion = dis.read();
					sHashValue = dis.readInt();

					currLevel = dis.read();
					batLifes = dis.read();
					minigameBestScore = dis.readInt();

					dis.read(bestGameScores, 0, bestGameScores.length);
					for (int i = 0; i < MAX_HIGHSCORES; i++) {
						highscoreLevels[i] = (byte) dis.read();
						highscorePoints[i] = dis.readInt();
					}

					dis.read(unlockLevelsStatus, 0, unlockLevelsStatus.length);

					BitmapFont.currentLangIndex = dis.readInt();

					// The record is accepted only if it was read to the end and carries version 1
					// and marker 136.
					recordRejected = 0;
					{
						if (sVersion != STORAGE_VERSION)
							recordRejected = 1;
						else if (sHashValue != 136)
							recordRejected = 1;
					}
				} catch (IOException e) {

				}
			}
		}

		// A rejected record may already have set the language index; it is dropped with the rest.
		if (recordRejected != 0) {
			BitmapFont.currentLangIndex = -1;
			erasePersistentData(true);
		}

		// The level and bat count are clamped to valid ranges in any case.
		if (currLevel < 0 || currLevel > LEVELS)
			currLevel = 0;
		if (batLifes < 0 || batLifes > 9)
			batLifes = 0;
	}

	/**
	 * Writes the 140-byte record: version byte, int marker, level byte, bat byte, int best
	 * minigame score, 50 best scores, five byte-and-int highscores, 50 unlock bytes and the
	 * language int.
	 */
	private void storePersistentData() {

		int savedLevel;
		savedLevel = 0;
		for (int i = 0; i < unlockLevelsStatus.length; i++) {
			if (unlockLevelsStatus[i] > 0)
				savedLevel = i;
		}
		// The saved level is the higher of the highest unlocked level and currLevel.
		savedLevel = savedLevel > currLevel ? savedLevel : currLevel;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);

			daos.write(STORAGE_VERSION);
			daos.writeInt(136);

			daos.write(savedLevel);
			daos.write(batLifes);
			daos.writeInt(minigameBestScore);

			daos.write(bestGameScores, 0, bestGameScores.length);
			for (int i = 0; i < MAX_HIGHSCORES; i++) {
				daos.write(highscoreLevels[i]);
				daos.writeInt(highscorePoints[i]);
			}
			daos.write(unlockLevelsStatus, 0, unlockLevelsStatus.length);

			daos.writeInt(BitmapFont.currentLangIndex);

			saveToPersistentStore(0, baos.toByteArray());
		} catch (IOException e) {

		}

		anythingSaved = true;

	}

	/**
	 * Clears the store and resets progress to level 0 with level 0 open, then writes the cleared
	 * record. The highscores are kept when clearHighscores is false.
	 */
	private void erasePersistentData(boolean clearHighscores) {
		saveToPersistentStore(0, null);
		anythingSaved = false;

		currLevel = 0;

		maxActualLevel = currLevel + 1;
		batLifes = 0;
		minigameBestScore = 0;

		for (int i = bestGameScores.length - 1; i >= 0; i--) {
			bestGameScores[i] = 0;
			unlockLevelsStatus[i] = 0;
		}
		unlockLevelsStatus[0] = 1;
		// With clearHighscores false the highscore table survives the erase.
		if (clearHighscores) {
			for (int i = MAX_HIGHSCORES - 1; i >= 0; i--) {
				highscoreLevels[i] = 0;
				highscorePoints[i] = 0;
			}
		}

		storePersistentData();
	}

	/**
	 * Takes the lowest free slot. With an animation id, an instance is reserved and initialized
	 * from resource id, and the slot is marked animated; otherwise id is a frame index into the
	 * gob set. The title entity is remembered so paintEntity can draw the localized logo in its
	 * place.
	 */
	private int addEntityToList(byte gobSet, int x, int y, int id, int animId,
			int flags) {
		int index = -1;

		for (int i = 0; i < entityIds.length && index == -1; i++) {
			if (entityIds[i] == -1)
				index = i;
		}

		entityIds[index] = id;
		if (animId != -1) {
			entityIds[index] = reserveAnimInstanceId();
			initializeAnimation(entityIds[index], id, animId);
			setEntityFlag(index, ENTITY_MANAGED_IN_ANIMATION, true);
		}

		setEntityFlag(index, flags, true);

		entityGobList[index] = gobSet;

		entityX0[index] = x;
		entityY0[index] = y;

		if ((gobSet == GOB_MAINMENU && animId == 12)
				|| (gobSet == GOB_SPLASHSCREEN_B && animId == 1)) {
			titleOnScreen = true;
			titleIndex = index;
		}

		return index;
	}

	/**
	 * Frees the slot and its animation instance, and resets its flags, gob and motion offsets.
	 */
	private void removeEntity(int id) {
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION))
			freeAnimInstanceId(entityIds[id]);

		entityIds[id] = -1;
		entityFlags[id] = 0;
		entityGobList[id] = -1;

		entityX[id] = 0;
		entityY[id] = 0;
	}

	/**
	 * Frees every slot, from the last to the first, and forgets the title entity.
	 */
	private void removeAllEntity() {
		titleOnScreen = false;
		titleIndex = Integer.MAX_VALUE;
		for (int i = entityIds.length - 1; i >= 0; i--) {
			removeEntity(i);
		}
	}

	private boolean queryEntityFlagStatus(int id, int flag) {
		if (0 != (entityFlags[id] & flag))
			return true;
		else
			return false;
	}

	/**
	 * flag may hold several bits, all set or cleared together.
	 */
	private void setEntityFlag(int id, int flag, boolean on) {
		if (on)
			entityFlags[id] |= flag;
		else
			entityFlags[id] &= ~flag;
	}

	/**
	 * Restarts an entity on another animation. initialize resets the accumulated motion to the
	 * base position.
	 */
	private void setEntityAnimation(int id, int gob, int animId,
			boolean initialize) {
		if (entityIds[id] == -1)
			return;

		initializeAnimation(entityIds[id], gob, animId);
		if (initialize) {
			entityX[id] = 0;
			entityY[id] = 0;
		}
	}

	/**
	 * Restarts an entity on an animation and advances it by update ms at once, to show a chosen
	 * point in it.
	 */
	private void setEntityAnimationTime(int id, int gob, int animId, int update) {
		if (entityIds[id] == -1)
			return;

		initializeAnimation(entityIds[id], gob, animId);
		updateAnimation(entityIds[id], update);
	}

	/**
	 * Returns false for free, hidden or frozen (flag 4) entities and for static ones. For animated
	 * entities it returns updateAnimation's result and adds that tick's motion to entityX and
	 * entityY.
	 */
	private boolean updateEntity(int id, int elapsed) {
		boolean res = false;
		if (entityIds[id] == -1)
			return res;
		if (!queryEntityFlagStatus(id, ENTITY_ON_SCENE))
			return res;
		if (queryEntityFlagStatus(id, 4))
			return res;
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION)) {
			res = updateAnimation(entityIds[id], elapsed);

			entityX[id] += super.animationDeltaX;
			entityY[id] += super.animationDeltaY;
		}

		return res;
	}

	/**
	 * Draws an entity at its base plus its motion. Ids out of range and entities not on scene are
	 * skipped and return false. The title entity is drawn from the localized logo images when
	 * those are active.
	 */
	private boolean paintEntity(int id, Graphics g, int animOptions) {
		if (id < 0 || id >= entityIds.length)
			return false;
		if (!queryEntityFlagStatus(id, ENTITY_ON_SCENE))
			return false;

		int posX = entityX0[id] + entityX[id];
		int posY = entityY0[id] + entityY[id];

		if (titleIndex == id && titleOnScreen && paintLokalizedLogo) {
			g.drawImage(logoD, posX, posY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(logoKim, posX, posY + logoD.getHeight(), Graphics.TOP
					| Graphics.LEFT);
			return true;
		}

		int graphId = entityIds[id];

		SpriteFrame[] objRef = getGobset(entityGobList[id]);
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION)) {
			paintAnimation(g, objRef, graphId, posX, posY, animOptions);
		} else {
			objRef[graphId].draw(g, posX, posY, animOptions);
		}
		return true;
	}

	/**
	 * The entity's screen x: base, plus motion, plus the frame's own draw offset. Animated
	 * entities read it from the shared bounds buffer.
	 */
	private int getEntityX(int id) {
		int internalX = 0;

		int graphId = entityIds[id];

		SpriteFrame[] objRef = getGobset(entityGobList[id]);
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION)) {
			getAnimationBounds(objRef, graphId, 0, 0, 0, _xywh);
			internalX = _xywh[0];
		} else {
			internalX = objRef[graphId].getDrawX(0);
		}

		return entityX0[id] + entityX[id] + internalX;
	}

	private int getEntityY(int id) {
		int internalY = 0;

		int graphId = entityIds[id];

		SpriteFrame[] objRef = getGobset(entityGobList[id]);
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION)) {
			getAnimationBounds(objRef, graphId, 0, 0, 0, _xywh);
			internalY = _xywh[1];
		} else {
			internalY = objRef[graphId].getDrawY(0);
		}

		return entityY0[id] + entityY[id] + internalY;
	}

	/**
	 * Width of the entity's frame or animation bounds. Callers use it for layout, so it must be
	 * measured after the entity is set up.
	 */
	private int getEntityWidth(int id) {
		int graphId = entityIds[id];

		SpriteFrame[] objRef = getGobset(entityGobList[id]);
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION)) {
			getAnimationBounds(objRef, graphId, 0, 0, 0, _xywh);
			return _xywh[2];
		} else {
			return objRef[graphId].width;
		}

	}

	private int getEntityHeight(int id) {
		int graphId = entityIds[id];

		SpriteFrame[] objRef = getGobset(entityGobList[id]);
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION)) {
			getAnimationBounds(objRef, graphId, 0, 0, 0, _xywh);
			return _xywh[3];
		} else {
			return objRef[graphId].height;
		}

	}

	/**
	 * Maps an entity's gob number to a loaded sprite set. GAMEBG and GAMEBG02 share gsGameBg, and
	 * any other number gives null.
	 */
	private SpriteFrame[] getGobset(int gobSet) {
		SpriteFrame[] gobs = null;
		switch (gobSet) {
		case GOB_SPLASHSCREEN_A:
			gobs = gsSplashscreenA;
			break;
		case GOB_SPLASHSCREEN_B:
			gobs = gsSplashscreenB;
			break;

		case GOB_GAMEBG:
		case GOB_GAMEBG02:
			gobs = gsGameBg;
			break;
		case GOB_MAINMENU:
			gobs = gsMainMenu;
			break;
		case GOB_COMMONS:
			gobs = gsCommons;
			break;
		case GOB_EGGBG:
			gobs = gsEggBg;
			break;
		case GOB_EGG:
			gobs = gsEgg;
			break;
		case GOB_GAME:
			gobs = gsGame;
			break;
		case GOB_KIM:
			gobs = gsKim;
			break;
		case GOB_END:
			gobs = gsEnd;
			break;

		case GOB_DIALOG:
			gobs = gsDialog;
			break;
		}

		return gobs;
	}

	/**
	 * Reserves the lowest free animation instance slot.
	 */

	public final int reserveAnimInstanceId() {
		int idx = -1;
		for (int i = 0; i < animationSlots.length && idx == -1; i++) {
			if (animationSlots[i] == 0)
				idx = i;
		}
		animationSlots[idx] = 1;
		return idx;
	}

	/**
	 * Frees an animation instance slot.
	 */

	public final void freeAnimInstanceId(int id) {
		// Ids out of range are ignored, so freeing -1 does nothing.
		if (id < 0 || id >= animationSlots.length)
			return;
		animationSlots[id] = 0;
	}

	/**
	 * Reset Animation Instance ID
	 */
	public final void resetAnimInstanceIds() {
		for (int i = 0; i < animationSlots.length; i++)
			animationSlots[i] = 0;
	}

    private final static int LINE_IS_TITLE = 0x1;
    private final static int LINE_PAINT_REF = 0x40;
    private final static int LINE_PAINT_REF_MASK = 0xFF00;

    //-----------------------------------------------------------------------------

    private void manageTextScreen() {

        // Scrolls at most one line per 50 ms while up or down is held.
        msElapsedAcc += getElapsedMillisSinceLastTick();
        if (msElapsedAcc >= MIN_SCROLL_DURATION_MS) {
            msElapsedAcc = 0;
            if (isKeyPressed(JG_KEY_DOWN) || isKeyPressed(JG_KEY_NUM8))
                scrollTextScreen(false);
            if (isKeyPressed(JG_KEY_UP) || isKeyPressed(JG_KEY_NUM2))
                scrollTextScreen(true);
        }

    }

    //-----------------------------------------------------------------------------

    private void managePagedTextScreen() {

        int nbrLines;

        // Pages by whole screens of lines: textScreenH 150 with fontHeight 10 gives 12 lines per
        // page.
        setCurrentFont(1);
        nbrLines = textScreenH / (fontHeight + 2);

        if (lastKeyTyped == Canvas.UP) {
            if ((textScreenFirstLineIndex - nbrLines) >= 0) {
                textScreenFirstLineIndex -= nbrLines;
                setFullRepaint();
            }
        }

        if (lastKeyTyped == Canvas.DOWN) {
            if ((textScreenFirstLineIndex + nbrLines) < textScreenNbrLines) {
                textScreenFirstLineIndex += nbrLines;
                setFullRepaint();
            }
        }

    }

    //-----------------------------------------------------------------------------

    private void splitString(String str, String[] strArray, int maxWidth) {

        // Wraps str into strArray at maxWidth pixels. Each line takes characters while the width
        // stays within maxWidth - 1, then backs up to the last space, '.' or '@'. '\n' forces a
        // break. Entries after the last line keep their old values, so callers clear the array
        // first.
        int nbrLines = 0;
        boolean lineSkip;
        int j;
        int posLin0 = 0;
        int posLin1 = 0;
        int lineWidth;
        char chr = 0;
        int strLength = str.length();

        maxWidth--;
        while (posLin0 < strLength) {
            lineSkip = false;
            lineWidth = 0;
            while ((lineWidth <= maxWidth) && (posLin1 < strLength)) {
                if ((chr = str.charAt(posLin1)) == '\n') {
                    lineSkip = true;
                    break;
                }
                lineWidth += fontCharWidth(chr);
                posLin1++;
            }

            if (lineSkip)
                posLin1 = j = posLin1;
            else if (posLin1 == strLength)
                j = strLength - 1;
            else if ((j = Math.max(
                    str.lastIndexOf(' ', posLin1),
                    Math.max(str.lastIndexOf('.', posLin1 - 1), str
                            .lastIndexOf('@', posLin1 - 1)))) == -1)
                j = Math.min(posLin1, strLength - 1);
            else if (j < posLin0)
                j = posLin1 - 1;

            strArray[nbrLines++] = str.substring(posLin0, j + 1).trim();

            posLin1 = posLin0 = j + 1;

        } // end loop;
    }

    //-----------------------------------------------------------------------------

    private void setupTextScreen(int[] idText, short[] props, int x, int y,
                                 int width, int height, int maxLines, int textColor0,
                                 int textColor1) {

        // Builds a text screen from text ids. Each text is wrapped to width - 5 px, and the lines
        // and properties are stored in fresh arrays of maxLines entries. The screen rectangle and
        // colours are set here as well.
        int lineCount = 0;
        boolean lineSkip = false;
        boolean refBreak = false;
        int i, j;
        int posLin0, posLin1, lineWidth;
        short prop;
        int maxLineWidth;
        char chr;
        char refDigit = 0;
        int strLength = 0;
        String text = "";
        int strIndex = 0;

        // maxLines must cover every wrapped line plus one per -1 id, or the stores below throw
        // ArrayIndexOutOfBoundsException.
        textLine = new String[maxLines];
        textProperties = new short[maxLines];

        textScreenX = x;
        textScreenY = y;
        textScreenW = width;
        textScreenH = height;

        textScreenColor0 = textColor0;
        textScreenColor1 = textColor1;

        strIndex = 0;
        lineCount = posLin0 = posLin1 = 0;

        setFullRepaint();

        // idText codes: >= 0 is a text id, -1 a blank line, -2 the version line, and -3 takes the
        // next entry of textScreenStrings in order. props must be at least as long as idText.
        for (i = 0; i < idText.length; i++) {

            prop = props[i];

            if ((idText[i]) >= 0) {
                text = getText(idText[i]);

                if (idText[i] == 35 && BitmapFont.loaded) {
                    text = "DEMO - " + text;
                }
            } else if (idText[i] == -1) {
                textLine[lineCount] = "";
                textProperties[lineCount++] = prop;
                text = "";
            } else if (idText[i] == -2) {
                text = getText(37) + " " + appVersion;
            } else if (idText[i] == -3) {
                text = textScreenStrings[strIndex++];
            }

            strLength = text.length();
            posLin0 = posLin1 = 0;

            maxLineWidth = width - 1 - 4;

            while (posLin0 < strLength) {
                lineSkip = false;
                refBreak = false;
                lineWidth = 0;
                // Width is tested before adding a character, so a line can exceed maxLineWidth by up to
                // one character width.
                while ((lineWidth <= maxLineWidth) && (posLin1 < strLength)) {
                    chr = text.charAt(posLin1);
                    if ((chr) == '\n') {
                        lineSkip = true;
                        break;
                    }

                    // "%<digit>" ends the line and attaches reference entity <digit> to it
                    if (chr == '%' && posLin1 + 1 < strLength) {
                        if ((refDigit = text.charAt(posLin1 + 1)) >= '0'
                                && refDigit <= '9') {
                            lineSkip = true;
                            refBreak = true;
                            break;
                        }
                    }
                    lineWidth += fontCharWidth(chr);
                    posLin1++;
                }

                if (lineSkip) {
                    posLin1 = j = posLin1;
                } else if (posLin1 == strLength) {
                    j = strLength - 1;
                } else if ((j = Math.max(
                        text.lastIndexOf(' ', posLin1),
                        Math.max(text.lastIndexOf('.', posLin1 - 1),
                                text.lastIndexOf('@', posLin1 - 1)))) == -1) {
                    j = Math.min(posLin1, strLength - 1);
                } else if (j < posLin0) {
                    j = posLin1 - 1;
                }

                // For "%d" the line ends before the '%', j++ skips the digit, and the digit goes
                // into bits 8 to 15 with LINE_PAINT_REF. For example, "Use %3" gives the line
                // "Use" with props OR 0x0340.
                if (refBreak) {
                    textLine[lineCount] = text.substring(posLin0, j).trim();
                    j++;
                } else {
                    textLine[lineCount] = text.substring(posLin0, j + 1).trim();
                }
                textProperties[lineCount] = prop;
                if (refBreak) {
                    textProperties[lineCount] |= ((LINE_PAINT_REF | (refDigit - 0x30) << 8));
                }
                lineCount++;

                posLin1 = posLin0 = j + 1;
            }
        }

        textScreenNbrLines = lineCount;
        textScreenFirstLineIndex = 0;
        textScreenReachedBottom = false;

    }

    /**
     * Frees the text screen buffers. Draw methods return at once while textLine is null.
     */
    private void closeTextScreen() {
        textLine = null;
        textProperties = null;
        textScreenStrings = null;
    }

    //-----------------------------------------------------------------------------

    private void scrollTextScreen(boolean up) {

        // Moves one line. Down stops at the last line or once the bottom has been reached.
        if (up) {
            if (textScreenFirstLineIndex > 0) {
                textScreenFirstLineIndex--;
                setFullRepaint();
            }
        } else if (textScreenFirstLineIndex < (textScreenNbrLines - 1) &&
                !textScreenReachedBottom) {
            textScreenFirstLineIndex++;
            setFullRepaint();
        }

    }

    //-----------------------------------------------------------------------------

    private void drawPagedTextScreen(Graphics g) {

        // Draws one page of lines from textScreenFirstLineIndex under a clip, with the reference
        // icons beside their lines, then a page scrollbar to the right.
        int lineOffset = 3;
        int ty, tx;
        int nbrLines, page;
        short prop;
        int anchor;
        int h, j;

        if (textLine == null) {
            return;
        }

        g.setClip(0, textScreenY, canvasW, textScreenH);

        setCurrentFont(1);

        nbrLines = textScreenH / (fontHeight + 2);
        h = textScreenFirstLineIndex + nbrLines;
        for (j = textScreenFirstLineIndex, ty = textScreenY + lineOffset; j < h && j < textScreenNbrLines; j++, ty += fontHeight + 2) {
            prop = textProperties[j];
            // TEXT_SCREEN_LEFT puts x at the box's left edge; otherwise x is the box centre.
            anchor = ((prop & TEXT_SCREEN_LEFT) != 0) ? Graphics.LEFT : Graphics.HCENTER;
            anchor |= Graphics.TOP;

            tx = textScreenX + ((prop & TEXT_SCREEN_LEFT) != 0 ? 0 : (textScreenW - 4) / 2) + 1;
            fontDrawString(g, textLine[j], tx, ty, anchor);
            if (0 != (textProperties[j] & LINE_PAINT_REF)) {
                prop = textProperties[j];
                int refDigit = (prop & LINE_PAINT_REF_MASK) >> 8;

                // Reference digit d selects the help icon at refIds[9] + d - 1.
                int i = refIds[9] + (refDigit - 1);

                entityX0[i] = tx + fontStringWidth(textLine[j]) + 4;
                entityY0[i] = (ty - (getEntityHeight(i) >> 1))
                        + (fontHeight >> 1) - 1;

                // The on-scene flag is set only for this paint and cleared right after.
                setEntityFlag(i, 2, true);
                paintEntity(i, g, 0);
                setEntityFlag(i, 2, false);
            }
        }

        resetGameClip(g);

        // Thumb height is the track split into whole pages. With 40 lines at 8 per page and height
        // 130: page 5, t = 125/5 = 25; on the last page the thumb is pinned to the bottom. Text
        // shorter than a page counts as one page.
        page = Math.max(textScreenNbrLines / nbrLines, 1);
        h = (textScreenFirstLineIndex / nbrLines);

        g.setColor(textScreenColor0);

        int t = (textScreenH - 5) / page;
        g.drawRect(textScreenX + textScreenW + 4 + 1, textScreenY, 4,
                textScreenH - 5);
        setGameClip(g, textScreenX + textScreenW + 4 - 1, textScreenY, 7, textScreenH - 5);
        ty = textScreenY + t * h;
        if (h == page)
            ty = textScreenY + textScreenH - t;

        g.fillRect(textScreenX + textScreenW + 4 + 2, ty, 3,
                t);

        resetGameClip(g);

    }

    //-----------------------------------------------------------------------------

    private void drawTextScreen(Graphics g, boolean scrollbars) {

        // Draws the lines that fit from textScreenFirstLineIndex under a clip, records whether the
        // last line was reached, and draws a proportional scrollbar when asked.
        int lineOffset = 3;

        int ty, tx;
        int j;
        short prop;
        int anchor;

        if (textLine == null) {
            return;
        }

        g.setClip(0, textScreenY, canvasW, textScreenH);

        // When every line fits, the text is indented 2 px and no scrollbar is drawn.
        int textIndent = 0;
        if (textScreenH / (fontHeight + 2) >= textScreenNbrLines && scrollbars)
            textIndent = 2;

        for (j = textScreenFirstLineIndex, ty = textScreenY + lineOffset; j < textScreenNbrLines
                && (ty + fontHeight) < (textScreenY + textScreenH); j++) {
            int l = j;

            if (textLine[l] == null) {
                continue;
            }

            if (0 < textScreenNbrTitleLines)
                l = 0;

            prop = textProperties[l];
            setCurrentFont(1);
            if ((prop & LINE_IS_TITLE) != 0) {
                setCurrentFont(2);
            }
            anchor = ((prop & TEXT_SCREEN_LEFT) != 0) ? Graphics.LEFT : Graphics.HCENTER;
            anchor |= Graphics.TOP;

            tx = textScreenX + textIndent + ((prop & TEXT_SCREEN_LEFT) != 0 ? 0 : (textScreenW - 4) / 2) + 1;
            // TEXT_SCREEN_SHADOW draws a copy offset by (1,1) first, so the main text lands on top of it.
            if ((prop & TEXT_SCREEN_SHADOW) != 0) {
                g.setColor(0xFF000000);
                fontDrawString(g, textLine[l], tx + 1, ty + 1, anchor);
            }
            fontDrawString(g, textLine[l], tx, ty, anchor);
            if (0 != (textProperties[l] & LINE_PAINT_REF)) {
                prop = textProperties[l];
                int refDigit = (prop & LINE_PAINT_REF_MASK) >> 8;

                int i = refIds[9] + (refDigit - 1);

                entityX0[i] = tx + fontStringWidth(textLine[l]) + 4;
                entityY0[i] = (ty - (getEntityHeight(i) >> 1)) + (fontHeight + 2 >> 1) - 1;

                setEntityFlag(i, 2, true);
                paintEntity(i, g, 0);
                setEntityFlag(i, 2, false);
            }
            ty += fontHeight + 2;
        }

        // Check for reaching end of text
        if (j == textScreenNbrLines)
            textScreenReachedBottom = true;
        else
            textScreenReachedBottom = false;

        resetGameClip(g);

        if (textScreenNbrLines <= 0 || textIndent != 0 || !scrollbars)
            return;

        g.setColor(textScreenColor0);
        g.drawRect(textScreenX + textScreenW + 4 - 1, textScreenY, 4,
                textScreenH - 1);
        // The thumb spans the visible fraction. With 30 lines, 6 to 15 shown and height 101, it
        // runs from 6*100/30 = 20 to 16*100/30 = 53, so it is 33 px high.
        g.fillRect(
                textScreenX + textScreenW + 4,
                textScreenY + textScreenFirstLineIndex * (textScreenH - 1)
                        / textScreenNbrLines,
                3,
                (j * (textScreenH - 1) / textScreenNbrLines)
                        - (textScreenFirstLineIndex * (textScreenH - 1) / textScreenNbrLines));

    }

    private void setCurrentFont(int font) {

        // Maps the class's font ids to BitmapFont font numbers: -1 and 1 give 2, 2 gives 0, and 3
        // gives 1.
        switch (font) {
            case -1:
                BitmapFont.currentFont = 2;
                break;
            case 1:
                BitmapFont.currentFont = 2;
                break;
            case 2:
                BitmapFont.currentFont = 0;
                break;
            case 3:
                BitmapFont.currentFont = 1;
                break;
            default:
                break;
        }

        // fontHeight is refreshed even for unknown ids, using the current font.
        fontHeight = BitmapFont.getLineHeight(BitmapFont.currentFont);

    }

    /**
     * Uses the shared random. The low 31 bits keep the first draw non-negative before it is
     * reduced modulo max.
     */
    public static int getRandomInt(int min, int max) {
        int r;

        if ((r = (random.nextInt() & 0x7fffffff) % max) < min) {
            r = min + (random.nextInt() & 0x7fffffff) % (min - max);
        }
        return r;
    }

    /**
     * Turns this tick's typed key bits into one code. Later tests override earlier ones, so when
     * several keys are typed together the softkeys and back win.
     */
    private void setLastKeyTyped() {

        int auxKeyStates;
        lastKeyTyped = 0;
        if ((auxKeyStates = getKeyTypedStates()) != 0) {

            // Later matches override earlier ones
            if ((auxKeyStates & (JG_KEYBIT_NUM5 | JG_KEYBIT_SELECT)) != 0)
                lastKeyTyped = Canvas.FIRE;

            if ((auxKeyStates & (JG_KEYBIT_NUM6 | JG_KEYBIT_RIGHT)) != 0)
                lastKeyTyped = Canvas.RIGHT;

            if ((auxKeyStates & (JG_KEYBIT_NUM4 | JG_KEYBIT_LEFT)) != 0)
                lastKeyTyped = Canvas.LEFT;

            if ((auxKeyStates & (JG_KEYBIT_NUM2 | JG_KEYBIT_UP)) != 0)
                lastKeyTyped = Canvas.UP;

            if ((auxKeyStates & (JG_KEYBIT_NUM8 | JG_KEYBIT_DOWN)) != 0)
                lastKeyTyped = Canvas.DOWN;

            //Phone Key 1
            if ((auxKeyStates & JG_KEYBIT_NUM1) != 0)
                lastKeyTyped = Canvas.KEY_NUM1;

            //Phone Key 3
            if ((auxKeyStates & JG_KEYBIT_NUM3) != 0)
                lastKeyTyped = Canvas.KEY_NUM3;

            //Phone Key 7
            if ((auxKeyStates & JG_KEYBIT_NUM7) != 0)
                lastKeyTyped = Canvas.KEY_NUM7;

            //Phone Key 9
            if ((auxKeyStates & JG_KEYBIT_NUM9) != 0)
                lastKeyTyped = Canvas.KEY_NUM9;

            //Phone Key 0
            if ((auxKeyStates & JG_KEYBIT_NUM0) != 0)
                lastKeyTyped = Canvas.KEY_NUM0;

            //Phone Key *
            if ((auxKeyStates & JG_KEYBIT_STAR) != 0)
                lastKeyTyped = Canvas.KEY_STAR;

            //Phone Key #
            if ((auxKeyStates & JG_KEYBIT_POUND) != 0)
                lastKeyTyped = Canvas.KEY_POUND;

            if ((auxKeyStates & JG_KEYBIT_SOFTKEY_LEFT) != 0)
                lastKeyTyped = JG_KEYBIT_SOFTKEY_LEFT;

            if ((auxKeyStates & (JG_KEYBIT_SOFTKEY_RIGHT | JG_KEYBIT_STOP)) != 0)
                lastKeyTyped = JG_KEYBIT_SOFTKEY_RIGHT;

            if ((auxKeyStates & JG_KEYBIT_BACK) != 0)
                lastKeyTyped = JG_KEYBIT_SOFTKEY_LEFT;

        }
    }

    /**
     * Same mapping as setLastKeyTyped for released keys, except that 3 and 1 count as right and
     * left and send counts as FIRE.
     */
    private void setLastKeyReleased() {

        int auxKeyStates;
        lastKeyReleased = 0;

        if ((auxKeyStates = getKeyReleasedStates()) != 0) {

            // Later matches override earlier ones
            if ((auxKeyStates & (JG_KEYBIT_NUM5 | JG_KEYBIT_SEND | JG_KEYBIT_SELECT)) != 0)
                lastKeyReleased = Canvas.FIRE;

            if ((auxKeyStates & (JG_KEYBIT_NUM6 | JG_KEYBIT_NUM3 | JG_KEYBIT_RIGHT)) != 0)
                lastKeyReleased = Canvas.RIGHT;

            if ((auxKeyStates & (JG_KEYBIT_NUM4 | JG_KEYBIT_NUM1 | JG_KEYBIT_LEFT)) != 0)
                lastKeyReleased = Canvas.LEFT;

            if ((auxKeyStates & (JG_KEYBIT_NUM2 | JG_KEYBIT_UP)) != 0)
                lastKeyReleased = Canvas.UP;

            if ((auxKeyStates & (JG_KEYBIT_NUM8 | JG_KEYBIT_DOWN)) != 0)
                lastKeyReleased = Canvas.DOWN;

            //Phone Key 7
            if ((auxKeyStates & JG_KEYBIT_NUM7) != 0)
                lastKeyReleased = Canvas.KEY_NUM7;

            //Phone Key 9
            if ((auxKeyStates & JG_KEYBIT_NUM9) != 0)
                lastKeyReleased = Canvas.KEY_NUM9;

            //Phone Key 0
            if ((auxKeyStates & JG_KEYBIT_NUM0) != 0)
                lastKeyReleased = Canvas.KEY_NUM0;

            //Phone Key *
            if ((auxKeyStates & JG_KEYBIT_STAR) != 0)
                lastKeyReleased = Canvas.KEY_STAR;

            //Phone Key #
            if ((auxKeyStates & JG_KEYBIT_POUND) != 0)
                lastKeyReleased = Canvas.KEY_POUND;

            if ((auxKeyStates & JG_KEYBIT_SOFTKEY_LEFT) != 0)
                lastKeyReleased = JG_KEYBIT_SOFTKEY_LEFT;

            if ((auxKeyStates & JG_KEYBIT_SOFTKEY_RIGHT) != 0)
                lastKeyReleased = JG_KEYBIT_SOFTKEY_RIGHT;

        }
    }

    /**
     * Draws a ready-go style entity from its current animation frame data. Unless the first value
     * is 6, it draws that many sprite parts, each with a frame index and x, y offset. A first
     * value of 6 is drawn as text 76 in a boxed label.
     */
    private final void paintReadyGo(Graphics g, int id) {
        // Entities not on the scene are not painted here.
        if ((!queryEntityFlagStatus(id, ENTITY_ON_SCENE)))
            return;

        int posX = entityX0[id] + entityX[id];
        int posY = entityY0[id] + entityY[id];

        int ent = entityIds[id];

        SpriteFrame[] gobset = getGobset(entityGobList[id]);

        String text;
        int valueIdx = 0;

        selectAnimationStream(false, frameStarts[animationFrameStartIdx[animation[(ent << 3) + 7]]
                + animation[(ent << 3) + 5]]);
        valueIdx++;

        if (readAnimationValue(0) != 6) {
            int n;
            for (n = readAnimationValue(0) & 0xff, valueIdx = 1; n-- > 0;) {
                int i = readAnimationValue(valueIdx++) & 0xff;
                int xg = readAnimationValue(valueIdx++);
                int yg = readAnimationValue(valueIdx++);
                SpriteFrame spriteFrame = gobset[i];
                // Each part's offset is added to the shared frame and then taken off again, so the
                // frame is unchanged for other users.
                spriteFrame.x += xg;
                spriteFrame.y += yg;
                spriteFrame.draw(g, posX, posY, 0);
                spriteFrame.x -= xg;
                spriteFrame.y -= yg;
            }
        } else {
            text = getText(76);

            setCurrentFont(3);

            g.setColor(0);
            int w = fontStringWidth(text);

            g.fillRect(posX - 4 - (w >> 1), posY - 4, (w) + 8, fontHeight + 4);
            g.setColor(0xffffff);
            g.drawRect(posX - 4 - (w >> 1), posY - 4, (w) + 8, fontHeight + 4);
            fontDrawString(g, text, posX, posY, 1 | (0x10));
        }

    }

    /*************************************************************************/
    private final void drawSplittedString(Graphics g, int i, int y) {
        // Wraps a text into at most three centred lines. The first line's top is fontHeight above
        // y.
        String[] lines = new String[3];
        int lineX;

        splitString(getText(i), lines, canvasW - 16);

        for (i = 0; i < 3 && lines[i] != null; i++) {

            lineX = (canvasW - fontStringWidth(lines[i])) >> 1;
            fontDrawString(g, lines[i], lineX, (y - fontHeight + i*fontHeight), 4 | (0x10));
        }
    }

    /*************************************************************************/
    private final void setScroll(boolean notInTheLastLine) {
        // Places the scroll arrows. The up arrow sits 5 px above the text and shows when lines are
        // hidden above. The down arrow sits below the text area and hides at the bottom.
        int i;

        i = refIds[12];
        entityX0[i] = (canvasW - getEntityWidth(i)) >> 1;
        entityY0[i] = textScreenY - 5;
        setEntityFlag(i, 2, true);

        if (textScreenFirstLineIndex <= 0)
            setEntityFlag(i, 2, false);

        i = refIds[13];
        entityX0[i] = ((canvasW - getEntityWidth(i)) >> 1) + 1
                + getEntityWidth(i);

        if (notInTheLastLine)
            entityY0[i] = textScreenY + textScreenH - 3;
        else
            entityY0[i] = textScreenY + textScreenH + 6;

        setEntityFlag(i, 2, true);

        if (textScreenFirstLineIndex >= textScreenNbrLines || textScreenReachedBottom)
            setEntityFlag(i, 2, false);
    }

    /*************************************************************************/
    private final void readLokalizedTitle() {

        // For the el, ru and pl codes the title entity is drawn from logo images loaded here.
        // Other languages drop the images and use the sprite.
        paintLokalizedLogo = false;
        if (!(!BitmapFont.languageCodes[BitmapFont.currentLangIndex]
                .equals("el")
                && !BitmapFont.languageCodes[BitmapFont.currentLangIndex]
                .equals("ru") && !BitmapFont.languageCodes[BitmapFont.currentLangIndex]
                .equals("pl"))) {
            logoKim = getImage("logo__"
                    + BitmapFont.languageCodes[BitmapFont.currentLangIndex]);
            if (logoD == null)
                logoD = getImage("logo_d");
            paintLokalizedLogo = true;
        } else {
            logoKim = logoD = null;
        }
    }
}
