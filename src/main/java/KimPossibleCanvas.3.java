import java.io.DataInputStream;

/**
 * The main game canvas for the Kim Possible mobile game.
 * Extends {@link GameCanvas} and manages the application states.
 */
public class KimPossibleCanvas extends GameCanvas {

    private static int currAppState;
    private static int prevAppState;
    private static int nextAppState;
    private static boolean pendingStateChange;
    private static int currMenuItem;
    private static int currMaxMenuItem;
    private static boolean mainMenuFirstTime;
    private static boolean mainMenuChangeFrame;
    private static int mainMenuFirstItem;
    private static boolean storyMode;
    private static boolean minigameScheduled;
    private static boolean gamePaused;
    private static boolean gameOver;
    private static boolean gameExitConfirmation;
    private static int[] mainOptionsTexts = {19, 97};
    private static int gameStatus;
    private static int waitEndAnim;
    private static int currLevel;
    private static int maxActualLevel;
    private static int eggStatus;
    private static byte[] unlockLevelsStatus;
    private static int largeNumbersWidth;
    private static int largeNumbersHeight;
    private static int smallNumbersWidth;
    private static int smallNumbersHeight;
    private static int activeAnimBlockId;
    private static int gameHudW;
    private static int gameHudH;
    private static boolean kimHitOrShield;
    private static boolean kimNeedFlipRendering;
    private static int toolRow;
    private static int toolCol;
    private static int toolTime0;
    private static boolean toolBlinkOn;
    private static int toolId;
    private static int toolStatus;
    private static int toolImgWidth;
    private static int toolImgHeight;
    private static int mapBaseX;
    private static int mapBaseY;
    private static int tileWidth;
    private static int tileHeight;
    private static int numRows;
    private static int numColumns;
    private static byte[] currStepChange;
    private static int gameTime;
    private static int maxGameTime;
    private static int currDialog;
    private static boolean updateDialog;
    private static String[] wadeDialog;
    private static String[] kimDialog;
    private static String[] textDialog;
    private static int bgdCorrection = 0;
    private static boolean redrawHud;
    private static int[] refIds;
    private static int lastKeyTyped;
    private static int lastKeyReleased;
    private static SpriteFrame[] gsSplashscreenA;
    private static SpriteFrame[] gsSplashscreenB;
    private static SpriteFrame[] gsMainMenu;
    private static SpriteFrame[] gsEgg;
    private static SpriteFrame[] gsEggBg;
    private static SpriteFrame[] gsGame;
    private static SpriteFrame[] gsKim;
    private static SpriteFrame[] gsDialog;
    private static int[] entityX0;
    private static int[] entityY0;
    private static int holdKeyTime0;
    private static int fadeComponent;
    private static int fadeIncrement;
    private static int waitPresskey;
    private static int blinkTime0;
    private static int blinkDelay;
    private static boolean blinkOn;
    private static boolean menuSoftKey;
    private static byte[] mainMenuAnimIndex;

    /**
     * Text screen position and size
     */
    private static int textScreenX;
    private static int textScreenY;
    private static int textScreenW;
    private static int textScreenH;

    // Text screen strings
    private static String[] textLine;
    private static short[] textProperties;
    private static int textScreenNbrLines;
    private static int textScreenColor0;
    private static int textScreenColor1;
    private static int textScreenFirstLineIndex;
    private static boolean textScreenReachedBottom;
    private static String[] helpTextLine;
    private static short[] helpTextProperties;
    private static int helpTextNbrLines;
    private static final int[] AboutIDs = {-1, 35, -2, 38};
    private static final short[] AboutProps = {4, 4, 4, 4, 4, 4, 4};
    private static int[] mainMenuItems = {90, 91, 92, 93, 94, 95, 96, 4};
    private static int[] continueMenuItems = {85, 12};
    private static int fontHeight;

    public final void changeState() {
        boolean show_sfk = false;
        prevAppState = currAppState;
        currAppState = nextAppState;
        // -1 marks that no change is pending.
        nextAppState = -1;
        pendingStateChange = false;
        gamePaused = false;
        gameExitConfirmation = false;
        // Every state starts on the first item; state 10 moves it to 1.
        currMenuItem = 0;
        blinkTime0 = 0;
        // Text buffers are dropped here. States 8, 14 and 16 allocate new ones.
        textLine = null;
        textProperties = null;
        // The loop is bounded by wadeDialog, so kimDialog and textDialog must be at least as long
        // and all three non-null.
        for (int i = wadeDialog.length - 1; i >= 0; i-- ){
            wadeDialog[i] = null;
            kimDialog[i] = null;
            textDialog[i] = null;
        }
        resetCommands();
        switch (currAppState) {
            case 2:
                removeAllEntity();
                gsEggBg = null;
                gsEgg = null;
                if (gsGame == null) {
                    gsGame = getResourceGobs(4098);
                }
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
                tileWidth = getEntityWidth(refIds[5]);
                tileHeight = getEntityHeight(refIds[5]);
                // Center the tile map below the HUD
                mapBaseX = GameCanvas.canvasW - tileWidth * numColumns >> 1;
                // The free height below the HUD is halved, then the HUD height is added back. With
                // canvasH 160, HUD 20, tile height 12 and 10 rows: (160 - 20 - 120) >> 1 = 10,
                // plus 20 gives 30.
                mapBaseY = (GameCanvas.canvasH - gameHudH - tileHeight * numRows >> 1) + gameHudH;
                // Both branches give mapBaseY - 12. With mapBaseY 30 and gameHudH 20 the first
                // value is -2, which becomes 18; with mapBaseY 32 it is 0, which is replaced by
                // 20. Keep that equality if this is changed.
                bgdCorrection = mapBaseY - gameHudH - 12;
                if (bgdCorrection != 0) {
                    bgdCorrection += gameHudH;
                } else {
                    bgdCorrection = gameHudH;
                }
                loadLevel();
                initLevel();
                // Must run after loadLevel and initLevel, since it reads currStepChange[2]. Its
                // frame is 5 plus that value, so a value of 2 gives frame 7. The x offset uses the
                // width of the refIds[5] tile, not of this entity.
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
                for (int digit = 1; digit <= 10; digit++) {
                    addEntityToList((byte) 8, 0, 0, 17 + digit, -1, 6);
                }
                refIds[4] = addEntityToList((byte) 6, 0, 0, 3, -1, 2);
                // The width is read from refIds[11] + 4, which relies on the ten digit entities
                // added above taking consecutive ids after refIds[11].
                smallNumbersWidth = getEntityWidth(refIds[11] + 4);
                smallNumbersHeight = getEntityHeight(refIds[11]);
                refIds[14] = addEntityToList((byte) 8, 64, 80, 6144, 2, 2);
                refIds[12] = addEntityToList((byte) 7, 0, 0, 4097, 11, 2);
                setKimStatus(0, 6);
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
                // Per-game flags are reset so a new level does not inherit the previous one's
                // tool, animation or pause state.
                kimHitOrShield = false;
                toolRow = 0;
                toolCol = 0;
                toolTime0 = 0;
                toolBlinkOn = true;
                toolId = 0;
                toolStatus = 0;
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
                registerAudioRequest(1, 1, false);
                break;

            case 3:
                removeAllEntity();
                gsGame = null;
                // Only gsEggBg is tested. Both sets are loaded and freed together, so they are
                // expected to be null together.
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
                refIds[2] = addEntityToList((byte) 5, 0, 0, 8, -1, 6);
                for (int digit = 1; digit <= 10; digit++) {
                    addEntityToList((byte) 5, 0, 0, 8 + digit, -1, 6);
                }
                // Must be set before refIds[9] is added, because it is passed as that entity's
                // animation index.
                eggStatus = 5;
                refIds[9] = addEntityToList((byte) 5, 0, 0, 3072, eggStatus, 0);
                refIds[10] = addEntityToList((byte) 5, 64, 0, 3072, 9, 0);
                // The two entities are placed on either side of the y = 80 line, each offset by
                // its own height.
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
                largeNumbersWidth = getEntityWidth(refIds[2] + 4);
                largeNumbersHeight = getEntityHeight(refIds[2] + 4);
                smallNumbersWidth = getEntityWidth(refIds[15] + 4);
                redrawHud = true;
                registerAudioRequest(1, 4, false);
                if (storyMode) {
                    setLeftCommands("");
                }
                break;

            case 4:
                gsSplashscreenA = null;
                setCurrentFont(2);
                // Unlike most states, this removes only the listed entities and keeps the rest of
                // the list.
                removeEntity(0);
                removeEntity(1);
                removeEntity(2);
                removeEntity(refIds[12]);
                removeEntity(refIds[13]);
                blinkOn = true;
                resetBackgroudStatus(true);
                break;

            case 5:
                gsSplashscreenB = null;
                removeAllEntity();
                gsEggBg = null;
                gsEgg = null;

                currMaxMenuItem = mainMenuItems.length;
                refIds[1] = addEntityToList((byte) 3, 0, 0, 2048, 8, 0);
                // On the first visit flag 2 goes on refIds[1]. On later visits it goes on
                // refIds[2] instead.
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
                int maxLevel = 0;
                // Keeps the highest index with a positive status. It stays 0 when no entry is
                // positive.
                for (int i = 0; i < unlockLevelsStatus.length; i++) {
                    if (unlockLevelsStatus[i] > 0) maxLevel = i;
                }

                // One-based count of reachable levels. With the highest unlocked index 4 and
                // currLevel 2 this gives 5. With nothing unlocked and currLevel 0 it gives 1.
                maxActualLevel = (maxLevel > currLevel ? maxLevel : currLevel) + 1;

                registerAudioRequest(1, 0, false);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                removeAllEntity();
                if (currAppState != 10 && currAppState != 8) {
                    refIds[7] = addEntityToList((byte) 3, 0, 0, 2048, 12, 2);
                }

                if (currAppState == 10) {
                    currMaxMenuItem = 2;
                    currMenuItem = 1;
                    // With currMenuItem 1 this is 14 + 66 - 28 = 52.
                    int cursorY = currMenuItem * 14 + 66 - 28;
                    refIds[2] = addEntityToList((byte) 3, 0, cursorY, 2048, 9, 0);
                    refIds[3] = addEntityToList((byte) 3, 0, cursorY, 2048, 10, 0);
                    refIds[4] = addEntityToList((byte) 3, 0, cursorY, 2048, 11, 0);
                    mainMenuChangeFrame = false;
                    setEntityAnimationTime(refIds[0] + currMenuItem, 2048, mainMenuAnimIndex[currMenuItem], 101);
                    // continueMenuItems is static and keeps its last value, so both branches must
                    // write entry 1. At 50 levels it shows text 99, otherwise text 12.
                    if (maxActualLevel == 50) {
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

                    textLine = new String[helpTextLine.length];
                    textProperties = new short[helpTextProperties.length];

                    textScreenX = 3;
                    textScreenY = 6;
                    textScreenW = GameCanvas.canvasW - 16;
                    textScreenH = GameCanvas.canvasH - 16;
                    textScreenColor0 = -1;
                    // As 32-bit values these are 0xFFFFFFFF and 0xFFFF0000.
                    textScreenColor1 = -65536;
                    textScreenNbrLines = helpTextNbrLines;
                    textScreenFirstLineIndex = 0;
                    textScreenReachedBottom = false;

                    System.arraycopy(helpTextLine, 0, textLine, 0, helpTextLine.length);
                    // Copies helpTextLine.length entries into an array sized by
                    // helpTextProperties.length. A properties array shorter than the line array
                    // throws ArrayIndexOutOfBoundsException.
                    System.arraycopy(helpTextProperties, 0, textProperties, 0, helpTextLine.length);

                    waitPresskey = 0;
                } else if (currAppState == 7) {
                    refIds[5] = addEntityToList((byte) 3, 0, 0, 2048, 21, 2);
                    refIds[6] = addEntityToList((byte) 3, 0, 0, 2048, 22, 2);
                    currMenuItem = 0;
                    setLeftCommands(getUtfText(36));
                    // Runs once at most: after the array is cut to one entry the length test
                    // fails. The static array stays cut even if loadedIndex later changes.
                    if (BitmapFont.loadedIndex == 1 && mainOptionsTexts.length == 2) {
                        mainOptionsTexts = new int[1];
                        mainOptionsTexts[0] = 19;
                    }
                    currMaxMenuItem = mainOptionsTexts.length;
                } else if (currAppState == 9) {
                    setCurrentFont(1);
                    // The about text starts one font height below the bottom of the title entity
                    // refIds[7]. State 9 is not excluded above, so that entity exists here.
                    int y = entityY0[refIds[7]] + getEntityHeight(refIds[7]) + fontHeight;

                    // Leaves fontHeight + 10 pixels free at the bottom. With canvasH 160, y 40 and
                    // fontHeight 12 the height is 98.
                    int height = GameCanvas.canvasH - y - fontHeight - 10;
                    setupTextScreen(AboutIDs, AboutProps, 2, y, GameCanvas.canvasW - 14, height, 32, -1, -65536);
                }

                // Of states 6 to 10 only state 10 passes this test.
                if (currAppState != 6 && currAppState != 9 && currAppState != 8 && currAppState != 7) {
                    setLeftCommands(getText(2));
                }
                // Overrides the prevAppState saved at the top, so every state from 6 to 10 returns
                // to state 5.
                prevAppState = 5;
                show_sfk = true;
                break;

            case 11:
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
                // These four entities move up 2 pixels per level, so currLevel 10 raises them by
                // 20.
                entityY0[refIds[0]] -= 2 * currLevel;
                entityY0[refIds[4]] -= 2 * currLevel;
                entityY0[refIds[3]] -= 2 * currLevel;
                entityY0[refIds[2]] -= 2 * currLevel;
                holdKeyTime0 = 0;
                blinkDelay = 0;
                largeNumbersWidth = getEntityWidth(refIds[5] + 4);
                largeNumbersHeight = getEntityHeight(refIds[5] + 4);
                setLeftCommands(getText(2));
                // With nothing saved, leaving this state always goes back to state 5.
                if (!isAnythingSaved()) {
                    prevAppState = 5;
                }
                show_sfk = true;
                // Read by state 14 to choose the right command. Clearing it here makes state 14
                // fall back to text 3.
                menuSoftKey = false;
                registerAudioRequest(1, 0, false);
                break;

            case 12:
                removeAllEntity();
                if (gsMainMenu != null) {
                    addEntityToList((byte) 3, 0, 0, 2048, 12, 2);
                }
                setRightCommands(getText(6));
                setLeftCommands(getText(5));
                break;

            case 13:
                removeAllEntity();
                setRightCommands(getText(6));
                setLeftCommands(getText(5));
                break;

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
                // The first blink waits a random 1000 to 3000.
                blinkDelay = getRandomInt(1000, 3000);
                registerAudioRequest(1, 1, false);
                setLeftCommands(getText(7));
                // With menuSoftKey clear the right command is set by the show_sfk step at the end,
                // as text 3.
                if (menuSoftKey) {
                    setRightCommands(getText(9));
                } else {
                    show_sfk = true;
                }
                break;

            case 15:
                removeAllEntity();
                refIds[0] = addEntityToList((byte) 9, 0, 0, 5120, 2, 2);
                refIds[1] = addEntityToList((byte) 9, 0, 0, 5120, 4, 2);
                refIds[2] = addEntityToList((byte) 9, 44, 0, 8, -1, 2);
                entityY0[refIds[2]] = getEntityHeight(refIds[0]) - getEntityHeight(refIds[2]) - 16;
                refIds[3] = addEntityToList((byte) 9, 44, entityY0[refIds[2]], 7, -1, 2);
                // Rating animation chosen from the remaining game time
                int animTime;
                // Once currLevel + 1 reaches 50, the 101 animation is used whatever the remaining
                // time.
                if (currLevel + 1 >= 50) {
                    animTime = 101;
                } else {
                    // Integer math with the multiply done first. With maxGameTime 90 the
                    // thresholds are 72 and 27. At 72 or more the animation time is 101, from 27
                    // to 71 it is 201, below that it is 1. maxGameTime above 26,843,545 overflows
                    // the product.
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

            case 17:
            case 18:
            case 19:
                removeAllEntity();
                holdKeyTime0 = 0;
                registerAudioRequest(2, -1, true);
                // Only state 18 gets the default right command. State 17 sets both commands
                // itself.
                show_sfk = currAppState == 18;
                if (currAppState == 17) {
                    show_sfk = false;
                    setRightCommands(getText(3));
                    setLeftCommands(getText(12));
                }
                setCurrentFont(1);
                // Text is wrapped to the canvas width less 16 pixels.
                splitString(getText(75), textDialog, GameCanvas.canvasW - 16);
                break;

            case 21:
                removeAllEntity();
                setCurrentFont(1);
                refIds[7] = addEntityToList((byte) 3, 0, fontHeight, 2048, 12, 2);
                setRightCommands(getText(6));
                setLeftCommands(getText(5));
                break;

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
                try {
                    BitmapFont.readHeader(stream);
                    // The language code is lowercased, so a code "EN" gives the key "demoMsg__en".
                    String msgKey = "demoMsg__" + BitmapFont.languageCodes[BitmapFont.currentLanguage].toLowerCase();
                    String urlKey = "demoURL__" + BitmapFont.languageCodes[BitmapFont.currentLanguage].toLowerCase();
                    // Both are cleared first, so a language with no matching entries leaves them
                    // null.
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
                // The left command, text 12, appears only when a URL entry was found.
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

        // Runs after the switch, so it overrides any right command a case set earlier.
        if (show_sfk) {
            setRightCommands(getText(3));
        }

        setFullRepaint();
        // Key state is cleared so a press made in the old state is not seen by the new one.
        resetKeyStates();
        lastKeyTyped = 0;
        lastKeyReleased = 0;
    }
}
