import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KimPossibleCanvas extends GameCanvas {

    private static int currAppState, prevAppState;
    private static boolean softkeySwapped;
    private static int currMenuItem, currMaxMenuItem;
    private static boolean gotoStageSelection;
    
    private static boolean gamePaused;
    private static boolean gameOver;
    private static boolean gameExitConfirmation;
    private static int[] pauseOptionsTexts;
    public GMIDlet kimpossiblemidlet = null;
    private static int gameStatus;
    private static int currLevel;
    private static int maxActualLevel;
    private static int eggGameStatus;
    private static int totalResult;
    private static byte[] currMap;
    private static int currDialog;
    private static boolean updateDialog;
    private static int dialogIndex;
    private static byte[] dialogSizes;
    private static boolean redrawHud;
    
    private static int[] refIds;
    private static int[] mainMenuItems = {90, 91, 92, 93, 94, 95, 96, 4};

    private static String cmd1String, cmd2String;
    private static int fontHeight;
    private static int loadingStep;
    private static boolean loadingCompleted;
    private static int lastKeyTyped;
    private static int lastKeyReleased;
    private static SpriteFrame[] gsSplashscreenA;
    private static SpriteFrame[] gsSplashscreenB;
    private static SpriteFrame[] gsMainMenu;
    private static SpriteFrame[] gsGame;
    private static SpriteFrame[] gsKim;
    private static SpriteFrame[] gsCommons;
    private static SpriteFrame[] gsDialog;
    private static SpriteFrame[] gsGameBg;
    private static SpriteFrame[] gsEnd;
    private static SoundPlayer mediaManager;

    private static boolean menuSoftKey;

    private void loadingHandle_Init() {
        // Each call does only the work of the current loadingStep. Step -1 reads the language list
        // and settings, steps 4 and 6 have no work, and step 16 marks loading complete.
        switch (loadingStep) {
            case -1: {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lang"));
                try {
                    BitmapFont.languageCodes = BitmapFont.readStringArray(stream);
                    BitmapFont.languageCount = 0;
                    // keep only the languages whose text file is present
                    for (int i = 0; i < BitmapFont.languageCodes.length; i++) {
                        try {
                            // A missing resource gives a null stream, so close() throws and the
                            // catch drops that language.
                            new DataInputStream(getClass().getResourceAsStream(
                                    "/text__" + BitmapFont.languageCodes[i] + ".txt")).close();
                            System.gc();
                        } catch (Exception ex) {
                            BitmapFont.languageCodes[i] = null;
                            continue;
                        }
                        // In-place compaction: languageCount only grows for languages whose text
                        // file opened, so the first languageCount slots hold the usable codes in
                        // their original order and later slots are stale or null. Example: codes
                        // {a, b, c} with b missing end as {a, c, c} with a count of 2.
                        BitmapFont.languageCodes[BitmapFont.languageCount++] = BitmapFont.languageCodes[i];
                    }
                    // optional key/value entries, read until the stream ends
                    while (true) {
                        // readUTF throws at the end of the stream, and that exception is the only
                        // way out of this loop. portalURL consumes one more string as its value,
                        // demo takes none, and any other key is read and ignored.
                        String key = stream.readUTF();
                        if ("portalURL".equals(key)) {
                            BitmapFont.portalUrl = stream.readUTF();
                        }
                        if ("demo".equals(key)) {
                            BitmapFont.demoVersion = true;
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
                if (BitmapFont.portalUrl == null) {
                    // This list drops entry 94 and leaves seven rows. The left softkey handler for
                    // state 5 remaps rows after 3 so action numbers still follow the eight-entry
                    // list.
                    mainMenuItems = new int[]{90, 91, 92, 93, 95, 96, 4};
                }
                loadPersistentData();
                // With no stored language and more than one choice, this step stops here. No font
                // or title is loaded, and steps 2 and 14 skip texts and help until the language
                // screen picks one. An empty list with no stored choice also stops here.
                if (BitmapFont.currentLangIndex == -1 && BitmapFont.languageCount != 1) {
                    break;
                }
                // A single available language is always used, overriding any stored index.
                if (BitmapFont.languageCount == 1) {
                    BitmapFont.currentLangIndex = 0;
                }
                if (!BitmapFont.setLanguage(BitmapFont.languageCodes[BitmapFont.currentLangIndex])) {
                    try {
                        BitmapFont.loadFont(new DataInputStream(getClass().getResourceAsStream("/font" + BitmapFont.languageSuffix)));
                    } catch (Exception ex) {
                        // cannot load font
                    }
                }
                readLokalizedTitle();
                break;
            }
            // SPLASHSCREEN
            case 0:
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
                // Texts are activated only once a language is known; the language screen activates
                // them itself after a choice.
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
            case 14:
                if (BitmapFont.currentLangIndex != -1) {
                    // Help is set up only with a language chosen; the language screen calls
                    // allocHelp() after a choice.
                    allocHelp();
                }
                break;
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

            case 16:
                loadingCompleted = true;
                activateResourcePackStream(null);
                break;
            default:
                break;
        }
    }

    private void loadingHandle_MainMenu() {
        // Steps 2 to 4 have no work; step 5 completes loading.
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

    private void gamePaint_Pause(Graphics g) {
        // Setup text 
        final int textWidth = canvasW * 85 / 100;
        // One title row plus one row per option, each fontHeight + 4, plus 4 more pixels per
        // option. Example: fontHeight 12 and 2 options give 16 * 3 + 4 * 2 = 56.
        final int textHeight = ((fontHeight + 4) * (currMaxMenuItem + 1)) + 4 * currMaxMenuItem;

        // Centering
        final int textCanvasX = canvasW - textWidth >> 1;
        final int textCanvasY = canvasH - textHeight >> 1;

        // setColor ignores the high byte, so the leading FF has no effect.
        g.setColor(0xFF20203C);
        // The panel reaches 4 pixels above and below the text block.
        g.fillRect(textCanvasX, textCanvasY - 4, textWidth, textHeight + 8);

        // shadow border, then white border
        g.setColor(0xFF000000);
        // The shadow is offset one pixel right and down and drawn first, so the white border
        // covers where they overlap.
        g.drawRect(textCanvasX + 1, textCanvasY + 1 - 4, textWidth, textHeight + 8);
        g.setColor(0xFFFFFFFF);
        g.drawRect(textCanvasX, textCanvasY - 4, textWidth, textHeight + 8);
        if (gameExitConfirmation) {
            String exitStr;
            setCurrentFont(1);
            exitStr = getText(23);
            // Centred vertically in the text block. Anchor 20 is Graphics.TOP | Graphics.LEFT, so
            // x and y give the string's top-left corner.
            fontDrawString(g, exitStr, textCanvasX + ((textWidth - fontStringWidth(exitStr)) >> 1), textCanvasY + ((textHeight - fontHeight) >> 1), 20);
        } else {
            setCurrentFont(1);
            String exitStr = getText(20);
            int xText = (textWidth - fontStringWidth(exitStr)) >> 1;
            int yText = textCanvasY + 4;
            fontDrawString(g, exitStr, textCanvasX + xText, yText, 20);
            if (pauseOptionsTexts != null) {
                // A 12-pixel gap separates the title from the first option; options then step by
                // fontHeight + 4.
                yText += fontHeight + 12;
                for (int z = 0; z < pauseOptionsTexts.length; z++) {
                    String opt;
                    // Options with no text take no row, but z still counts them. currMenuItem
                    // therefore indexes pauseOptionsTexts, not the visible rows.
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

    private void gameLogic_Pause(int ss) {
        int currMenuItemTemp = currMenuItem;
        if (lastKeyTyped == Canvas.UP) {
            currMenuItem--;
            if (currMenuItem < 0) {
                // Selection wraps in both directions.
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
        // Arrows are updated every tick, not only on key presses.
        updateEntity(getArrowId(true), ss);
        updateEntity(getArrowId(false), ss);
        // The left label reads text 36 on item 0 and text 2 elsewhere, matching the labels set
        // when the pause opens. It is left alone while the exit question is shown.
        if (currMenuItemTemp != currMenuItem && !gameExitConfirmation) {
            setLeftCommands(currMenuItem == 0 ? getText(36) : getText(2));
            resetBackgroudStatus(false);
        }
    }

    private void handlePauseMenuAction(int selMenuOpt) {
        switch (selMenuOpt) {
            case 0:
                toggleSound();
                break;
            case 1:
                // From here the left softkey ends the game, and the right softkey goes back to the
                // pause menu through handleGamePause().
                gameExitConfirmation = true;
                resetCommands();
                setRightCommands(getText(6));
                setLeftCommands(getText(5));
                resetBackgroudStatus(false);
                // mark every non-solid cell for redraw
                for (int i = 0; i < currMap.length; i++) {
                    if (getCellType(i) != 6) {
                        currMap[i] |= 0x10;
                    }
                }
            break;
            default:
                break;
        }
    }

    private void handleGamePause() {
        // Cancelling the exit question keeps the game paused and only restores the pause-menu
        // labels.
        if (gameExitConfirmation) {
            resetCommands();
            setLeftCommands(getText(2));
            setRightCommands(getText(21));
            gameExitConfirmation = false;
        } else {
            int arrowLeft = getArrowId(true);
            int arrowRight = getArrowId(false);
            resetCommands();
            // Clearing key states stops the key that toggled the pause from also acting on the
            // menu or the game.
            resetKeyStates();
            lastKeyTyped = 0;
            lastKeyReleased = 0;
            if (!gamePaused) {
                gamePaused = true;
                registerAudioRequest(2, -1, false);
                setEntityFlag(arrowLeft, 2, true);
                setEntityFlag(arrowRight, 2, true);
                currMenuItem = 0;
                // pauseOptionsTexts must be non-null when pausing. The paint code tolerates null,
                // but this line does not.
                currMaxMenuItem = pauseOptionsTexts.length;
                setLeftCommands(getText(36));
                setRightCommands(getText(21));
            } else {
                resetKeysBuffer();
                gamePaused = false;
                currMenuItem = 0;
                registerAudioRequest(1, -1, false);
                setEntityFlag(arrowLeft, 2, false);
                setEntityFlag(arrowRight, 2, false);
                redrawHud = true;
                // "" is not null, so the left soft key stays active with no label, and pressing it
                // pauses the game again.
                setLeftCommands("");
                // Otherwise the right label stays null after resetCommands(), so the right soft
                // key does nothing.
                if (currAppState == 3 && eggGameStatus == 1) {
                    setRightCommands(getText(3));
                }
            }
        }
        // Every pause transition forces a background and map redraw.
        resetBackgroudStatus(false);
        for (int i = 0; i < currMap.length; i++) {
            if (getCellType(i) != 6) {
                currMap[i] |= 0x10;
            }
        }
    }

    private void handleMinigameEnding(int selIndex) {
        // Index 0 restarts the minigame with eggGameStatus 2. Any other index sets eggGameStatus 0
        // and ends the game.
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
            // Ids refIds[2]+1..+9 and refIds[15]+1..+9 are flagged too, so each group is taken to
            // be ten consecutive entity ids.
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
            registerAudioRequest(1, 4, false);
        } else {
            eggGameStatus = 0;
            endGame();
        }
    }

    private void handleSoftkeyEvents() {
        boolean consumedKey = false;

        // LEFT SOFTKEY
        if (0 != (lastKeyTyped & 0x80000000) && cmd1String != null) {
            // A soft key counts only while its label is non-null, so resetCommands() disables both
            // keys until a label is set again.
            switch (currAppState) {
                case 2:
                    if (!gameOver) {
                        if (gameExitConfirmation) {
                            endGame();
                        } else if (!gamePaused) {
                            pauseGame();
                        } else {
                            handlePauseMenuAction(currMenuItem);
                        }
                    } else {
                        registerStateChange(2, 0);
                    }
                    break;
                case 3:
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
                        // Rows after 3 shift by one to keep the full list's action numbers. With
                        // no portal URL, row 4 runs action 5 (state 8).
                        handleMainMenuAction(currMenuItem + 1);
                    } else {
                        handleMainMenuAction(currMenuItem);
                    }
                    break;
                case 7:
                    if (currMenuItem == 0) {
                        toggleSound();
                    } else {
                        registerStateChange(20, 0);
                    }
                    break;
                case 10:
                    newGame(currMenuItem == 1);
                    break;
                case 11:
                    runLevel();
                    break;
                case 12:
                    exitGame();
                    break;
                case 13:
                    // Progress is reset both in memory and in storage before going to state 11.
                    currLevel = 0;
                    maxActualLevel = 0;
                    erasePersistentData(false);
                    registerStateChange(11, 0);
                    break;
                case 14:
                    updateDialog = true;
                    break;
                case 16:
                    // After dialog 5 the left softkey does nothing, though the key is still
                    // consumed.
                    if (currDialog < 5) {
                        updateDialog = true;
                    }
                    break;
                case 17:
                    registerStateChange(19, 0);
                    break;
                case 20: {
                    // Read before the index changes, so it tells whether any language had been
                    // chosen yet.
                    final boolean firstRun = BitmapFont.currentLangIndex == -1;
                    final boolean changeLang;
                    // Picking the current language again skips reloading the font, texts and help,
                    // and skips the save.
                    if (changeLang = (BitmapFont.currentLangIndex != currMenuItem)) {
                            BitmapFont.currentLangIndex = currMenuItem;
                            if (!BitmapFont.setLanguage(BitmapFont.languageCodes[BitmapFont.currentLangIndex])) {
                                try {
                                    BitmapFont.loadFont(new DataInputStream(getClass().getResourceAsStream("/font" + BitmapFont.languageSuffix)));
                                } catch (Exception ex) {
                                    // cannot load font
                                }
                            }
                            readLokalizedTitle();
                            activateUtfTextsResource(1038);
                            allocHelp();
                            storePersistentData();
                    }
                    // On first run the language screen leads to state 4 after removing the
                    // refIds[5] and refIds[6] entities; otherwise it returns to state 7.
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
                    mediaManager.setEnabled(true);
                    registerStateChange(5, 0);
                    break;
                case 22:
                    try {
                        // The MIDlet is destroyed whether or not the platform request succeeded.
                        kimpossiblemidlet.platformRequest(BitmapFont.urlForFullgame);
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
        if (0 != (lastKeyTyped & 0x20000000) && cmd2String != null) {
            switch (currAppState) {
                case 2:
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
                case 3:
                    if (eggGameStatus != 1) {
                        if (gameExitConfirmation) {
                            handleGamePause();
                        } else {
                            handleGamePause();
                        }
                    }
                    break;
                case 11:
                    if (isAnythingSaved()) {
                        registerStateChange(10, 0);
                    } else {
                        registerStateChange(5, 0);
                    }
                    break;
                case 12:
                    // Cancelling exit returns to whichever state opened the exit screen.
                    registerStateChange(prevAppState, 0);
                    break;
                case 13:
                    registerStateChange(10, 0);
                    break;
                case 14:
                    // step back to the previous dialog
                    currDialog--;
                    // Requires currDialog >= 1 on entry. Both decrements rewind dialogIndex by the
                    // sizes of the dialogs stepped back over. Example: currDialog 3 subtracts
                    // dialogSizes[2] and dialogSizes[1] and leaves currDialog at 1.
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
                    addHighscore(50, totalResult);
                    registerStateChange(1, 3);
                    break;
                case 17:
                    registerStateChange(5, 0);
                    break;
                case 18:
                    registerStateChange(5, 0);
                    break;
                case 20:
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
                    // Only state 9 has a text screen to close before returning to the previous
                    // state.
                    if (currAppState == 9) {
                        closeTextScreen();
                    }
                    registerStateChange(prevAppState, 0);
                    break;
            }

            consumedKey = true;
        }

        // Clearing the key state keeps the same press from being handled again on the next call.
        if (consumedKey) {
            resetKeyStates();
            lastKeyTyped = 0;
            lastKeyReleased = 0;
        }
    }

    public final void drawSoftKeys(Graphics g) {
        setCurrentFont(1);
        // Labels are drawn with their top fontHeight - 1 pixels above the bottom edge.
        int commandY = canvasH - (fontHeight - 1);
        final int commandX = 2;
        if (cmd1String != null) {
            fontDrawString(g, cmd1String, commandX, commandY, 20);
        }
        if (cmd2String != null) {
            final int textWidth;
            int commandX2 = canvasW - (textWidth = fontStringWidth(cmd2String)) - 2;

            // The right label ends one pixel from the right edge. Example: a 40-pixel label on a
            // 240-wide screen starts at x 199.
            commandX2 += 1;

            fontDrawString(g, cmd2String, commandX2 - (0), commandY, 20);
        }
    }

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

    private void handleMainMenuAction(final int menuOpt) {
        switch (menuOpt) {
            case 0:
                // With a save present, the continue/new choice (state 10) comes first; otherwise a
                // new game starts straight at state 11.
                if (isAnythingSaved()) {
                    registerStateChange(10, 0);
                } else {
                    newGame(false);
                    registerStateChange(11, 0);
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
        onSystemEvent(3);
    }

	private void winGame()
    {
        // Only the first entity of the refIds[15] group is flagged here.
        setEntityFlag(refIds[15], 2, true);
        gameStatus = 2;
		registerAudioRequest(1, 2, false);
    }
}
