import javax.microedition.lcdui.Graphics;

/**
 * All game state here is static, so every instance of this canvas shares one game and one
 * minigame.
 */
public class KimPossibleCanvas extends GameCanvas
{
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

    private static int currMenuItem;

    private static boolean storyMode;

    private static boolean gamePaused;
    private static boolean gameOver;

    private static int[] miniGameEndMenu = {TXT_END_MINIGAME_CONT, TXT_END_MINIGAME_EXIT};

    private static int   gameStatus;

    private static int  currLevel;
    private static int  eggGameStatus;
    private static int  eggCurrentLevel;
    private static int  eggLife;
    private static int  eggCurrPlaform;
    private static int[]  eggPlaformX;
    private static int[]  eggPlaformY;
    private static int  eggPlaformFlags;
    private static int  eggBatLifes;
    private static int batLifes;

    private static int largeNumbersWidth;
    private static int largeNumbersHeight;
    private static int smallNumbersWidth;
    private static int smallNumbersHeight;

    private static int activeAnimBlockId;

    private static int  gameHudH;

    private static boolean  kimHitOrShield;

    private static boolean kimNeedFlipRendering;

    // Powerup tools:
    //
    private static int toolRow;
    private static int toolCol;
    private static int  toolTime0, toolActiveDelay;
    private static boolean  toolBlinkOn;
    private static int  toolId;
    private static int  toolStatus;
    private static int  toolImgWidth, toolImgHeight;

    private static int[]  laserProps;
    private static int  laserState;
    private static int  laserIndex;
    private static int  waitLaserDrizzling;

    private static int  mapBaseX, mapBaseY;
    private static int  tileWidth, tileHeight;
    private static int  numRows, numColumns;

    private static  byte[]    currStepChange;

    private static int  gameTime;
    private static int  maxGameTime;
    private static int  lifes;

    private static int  bgdCorrection = 0;

    private static boolean redrawHud;

    private static int[]  refIds;
    private static SpriteFrame[] gsGameBg;
    private static int[]  entityX0;
    private static int[]  entityY0;
    private static int[]  entityY;

    private static boolean blinkOn;

    private static int  fontHeight;

//
// Game rendering:
//

    private void gamePaint_Game (Graphics g)
    {
        // Paints one frame of the main game: the HUD strip when flagged, the background blocks,
        // dirty cells, Kim, tools and lasers, then overlays. Otherwise it paints the game-over
        // text.
        int colRefId, row, col, yOffset, xOffset, i;
        String text;

        colRefId = refIds [5];

        // The HUD is repainted only when redrawHud is set, and the flag is cleared first. A frame
        // that skips this keeps the previous HUD pixels.
        if (redrawHud)
        {
            redrawHud = false;

            g.setColor (0x3f42ab);
            g.fillRect (0, 0, canvasW, gameHudH);

            // The time bar and marker are drawn only on blink-on redraws. On a blink-off redraw
            // the strip stays plain HUD colour, so they flash.
            if (blinkOn)
            {
                yOffset = getEntityHeight (refIds [7]);
                entityY0 [refIds [7]] = gameHudH - yOffset - 2;

                // Bar length scales gameTime to at most 27 px, e.g. gameTime 30 of maxGameTime 60
                // gives 13 px. maxGameTime must be non-zero here, or the division throws
                // ArithmeticException.
                xOffset = (27 * gameTime) / maxGameTime;
                row = entityY0 [refIds [7]] + yOffset - 3;
                // paint status bar
                g.setColor (0xff727272);
                g.fillRect (14, row, xOffset, 2);
                // The marker sits at the right end of the filled part of the bar.
                entityX0 [refIds [8]] = 14 + xOffset;
                entityY0 [refIds [8]] = gameHudH - 4;
                paintEntity (refIds [8], g, 0);

                paintEntity (refIds [7], g, 0);

            }

            if (gameStatus != 0 && blinkOn)
            {
                // For gameTime 10 to 19 the digits are passed x 3, otherwise x 6.
                if (gameTime > 9 && gameTime < 20)
                {
                    xOffset = 3;
                }
                else
                {
                    xOffset = 6;
                }
                // Vertical position of the timer digits, centred on the bar mark
                int maxHeight = entityY0 [refIds [7]] + ((getEntityHeight (refIds [7]) - smallNumbersHeight) >> 1) + smallNumbersHeight;

                maxHeight += 1;
                drawGameTime (g,  gameTime, xOffset, maxHeight, 11);
            }

            //paint number of lifes
            i = refIds [6];
            paintEntity (i, g, 0);
            // The HUD is laid out right to left from the lives icon. Each item's x is the previous
            // x minus its own width and a small gap.
            xOffset = entityX0 [i] - smallNumbersWidth - 4;
            row = gameHudH - 2;
            // Only the last digit is shown, e.g. 12 lives draws 2.
            drawNumber (g, lifes % 10, xOffset, row, 11);

            yOffset = xOffset - (getEntityWidth (refIds [10]) + 2);
            // refIds[10] is painted twice at different x. Each paint must follow its own x
            // assignment, because the second one overwrites the first.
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
        // The backdrop image shows only in the rows from gameHudH down to bgdCorrection. With
        // bgdCorrection at or below gameHudH, none of it is drawn.
        g.setClip (0, gameHudH, canvasW, bgdCorrection - gameHudH);

        // Paint background by blocks
        g.drawImage (gsGameBg [0].image, -2, gameHudH, Graphics.TOP | Graphics.LEFT);

        setGameClip (g, 0, gameHudH, canvasW, canvasH - gameHudH);

        yOffset = bgdCorrection;
        // An 11x11 grid of 12 px blocks starts at x -2 and y bgdCorrection. Block index is
        // row*11+col, 0 to 120, so gsGameBg needs 121 entries. Only blocks whose background flag 2
        // is set are redrawn.
        for (row = 0; row < 11; row++)
        {
            xOffset = -2;   // init position to start coordinate x=-2
            for (col = 0; col < 11; col++)
            {
                i = (row * 11) + col;
                if (queryBackgroundFlag (i, 2))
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
                    // Type 6 cells are never painted, and other cells only when dirty.
                    if (type != 6 && isCellDirty (row, col))
                    {
                        i = colRefId + type;
                        // Types 0 to 2 pick their entity through currStepChange, which needs at
                        // least 3 entries. Other types index from colRefId directly.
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
                // While kimHitOrShield is set, this entity is replaced by refIds[19] to refIds[21]
                // after the clip is reset.
                if (!kimHitOrShield)
                    paintEntity (refIds [4], g, 0);

                paintEntity (activeAnimBlockId, g, 0);

                if (toolStatus != 0)
                {
                    if (toolBlinkOn)
                    {
                    // Paint tool bonus ground
                        paintEntity (refIds [17], g, 0);
                    }

                    // The countdown is drawn only when the tool entity actually painted and toolId
                    // is 2.
                    if (paintEntity (refIds [16] + toolId, g, 0) && toolId == 2)
                    {

                        // Paint remaining seconds of the active tool
                        col = mapBaseX + (toolCol * tileWidth) +
                            (toolImgWidth >> 1) - (smallNumbersWidth >> 1);
                        row = mapBaseY + (toolRow * tileHeight) +
                              (toolImgHeight >> 1) + (smallNumbersHeight >> 1);
                        // The remaining milliseconds are rounded up to whole seconds, e.g. 2500 ms
                        // left shows 3, and 0 to 999 ms shows 1.
                        drawNumber (g, ((toolActiveDelay - toolTime0) / 1000) + 1, col, row, 11);
                    }
                }

                if (currLevel >= 14)
                {
                    int bw, bh;

                    // bw is a height, used as the vertical inset of the lasers, and bh is a width,
                    // used as the horizontal inset.
                    bw = getEntityHeight (refIds [24]);
                    bh = getEntityWidth (refIds [25]);

                    if (laserState != 0)
                    {
                        // Vertical lasers span gameHudH+bw-1 to canvasH-bw, and horizontal ones
                        // span bh-1 to canvasW-bh. colRefId is reused here as the left x.
                        row = gameHudH + bw - 1;
                        col = GameCanvas.canvasH - bw;
                        colRefId = bh - 1;
                        yOffset = GameCanvas.canvasW - bh;
                        // In states 1 to 4 a thin orange line is drawn, skipped while this laser's
                        // bit in waitLaserDrizzling is set. Higher states draw a 5 px beam.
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
                                // The beam is built outside in: outer lines at +-2, yellow at +-1,
                                // white centre.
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
            if (kimHitOrShield)
            {
                paintEntity (refIds [19], g, 0);
                paintEntity (refIds [20], g, 0);
                paintEntity (refIds [21], g, 0);
            }
            else
            {
                // Kim is painted with argument 2 when kimNeedFlipRendering is set, else 0.
                colRefId = kimNeedFlipRendering ? 2 : 0;

                paintEntity (refIds [12], g, colRefId);
            }

            paintReadyGo (g, refIds [14]);
            paintEntity (refIds [18], g, 0);

            if (queryEntityFlagStatus (refIds [15], 2))
            {
                text = getText (TXT_MUST_COLLECT);

                setCurrentFont (3);
                g.setColor (0x0);
                int messageBoxWidth = fontStringWidth (text);
                xOffset = canvasW >> 1;
                yOffset = canvasH >> 1;
                // The box has 4 px padding either side of the centred text. For canvasW 176 and
                // text width 100 it spans x 34 to 142 and the text spans 38 to 138.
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
            colRefId = gameHudH;
            // The aborted line appears only when time ran out, one font height below the HUD.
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
            // The score label is at vertical centre, with the continue text one line below.
            colRefId = canvasH >> 1;
            fontDrawString (g, text, (canvasW - fontStringWidth (text)) >> 1, colRefId,
                Graphics.TOP | Graphics.LEFT);

            text = getText (TXT_END_MINIGAME_CONT);
            colRefId += fontHeight;
            fontDrawString (g, text, (canvasW - fontStringWidth (text)) >> 1, colRefId,
                Graphics.TOP | Graphics.LEFT);
        }

        // Both cleanups run last on every path, after all painting of this frame.
        cleanupBackground ();
        cleanupCells ();
    }

//
// EGG minigame rendering:
//
    private void gamePaint_Minigame (Graphics g)
    {
        // Paints one frame of the egg minigame: HUD, background, platforms, then the overlay for
        // eggGameStatus.
        int mh, colRefId, row, xOffset, yOffset, i;
        String text;

        getEntityWidth (refIds [0]);
        // mh, the height of entity refIds[0], serves as the minigame HUD height.
        mh = getEntityHeight (refIds [0]);

        if (redrawHud)
        {
            redrawHud = false;

            // Paint OSD
            //
            g.setColor (0x3f42ab);
            g.fillRect (0, 0, canvasW, mh);

            // Level digits are drawn right to left from a 2 px right margin. Story mode shows two
            // digits, e.g. 7 as 0 7. Otherwise three, e.g. 1234 shows 234.
            xOffset = canvasW - 2 - largeNumbersWidth;
            colRefId = mh - 3 - largeNumbersHeight;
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

            entityY0 [colRefId] = mh - 3 -
                getEntityHeight (colRefId);
            // One icon is drawn per remaining egg life. Zero lives draws none.
            for (row = 0; row < eggLife; row++)
            {
                paintEntity (colRefId, g, 0);
                entityX0 [colRefId] += yOffset;
            }
            // The bat-lives counter appears only from level 18 in story mode.
            if (currLevel >= 18)
            {
                if (storyMode)
                {
                    // Five icon widths are reserved whatever eggLife is. The group is centred in
                    // the gap between them and the level digits, e.g. xOffset 154, reserve 50,
                    // widths 8+8+10 gives x 89.
                    yOffset *= 5;
                    // Paint number of bat lifes
                    int xEnd = (xOffset - yOffset - (getEntityWidth (refIds [13]) +
                            getEntityWidth (refIds [14]) + largeNumbersWidth)) >> 1;
                    xEnd += yOffset;
                    row = mh - 3;
                    entityX0 [refIds [13]] = xEnd;
                    entityY0 [refIds [13]] = row;
                    paintEntity (refIds [13], g, 0);
                    xEnd += getEntityWidth (refIds [13]) + 2;
                    entityX0 [refIds [14]] = xEnd;
                    entityY0 [refIds [14]] = row;
                    paintEntity (refIds [14], g, 0);
                    xEnd += getEntityWidth (refIds [14]) + 2;
                    // Only the last digit of eggBatLifes is shown.
                    drawNumber (g, eggBatLifes % 10, xEnd, row, 15);
                }
            }
        }
        setGameClip (g, 0, mh, canvasW, canvasH - mh);

        // Paint game background
        paintEntity (0, g, 0);
        paintEntity (1, g, 2);
        colRefId = refIds [5];
        entityX0 [colRefId] = 29;
        paintEntity (colRefId, g, 0);
        colRefId = refIds [6];
        // Three copies of refIds[6], 7 px apart, start 1 px right of refIds[1]. refIds[1] is
        // painted after them, so it covers them.
        entityX0 [colRefId] = entityX0 [refIds [1]] + 1;
        paintEntity (colRefId, g, 0);
        entityX0 [colRefId] += 7;
        paintEntity (colRefId, g, 0);
        entityX0 [colRefId] += 7;
        paintEntity (colRefId, g, 0);
        paintEntity (refIds [1], g, 0);

        // Paint platforms
        colRefId = refIds [8];
        // Status 5 draws only the current platform, shifted by entityY of refIds[9]. Lower states
        // draw all five platforms, with eggPlaformX/Y needing 5 entries.
        if (eggGameStatus <= 5)
        {
            if (eggGameStatus != 5)
            {
                // The marker is centred on the platform plus 1 px. A platform gets one only when
                // its bit, 0 to 4, is set in eggPlaformFlags.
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

        // Overlays by status: 1 dialogue and blinking prompt, 2 Ready/Go, 4 end menu, 6 result.
        // Other states add nothing.
        switch (eggGameStatus)
        {
            case 1:
                setCurrentFont (2);
                // paint dialogue OSD
                drawSplittedString (g, 13, entityY0 [refIds [4]] +
                (((mh - fontHeight) >> 1) + 1));
                // paint push fire message
                if (blinkOn)
                    drawSplittedString (g, 14, 80 - (fontHeight >> 1));
                break;

            case 2:
                paintReadyGo (g, refIds [7]);
                break;

            case 4:
                // Paint Menu
                //
                for (i = 0; i < miniGameEndMenu.length; i++)
                {
                    // The item equal to currMenuItem uses font 3. Lines start one font height
                    // above centre, shifted 8 px right.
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
                    // A shift binds looser than subtraction, so this centres like the other lines.
                    xOffset = canvasW - fontStringWidth (text) >> 1;
                    // Placed 1.5 font heights below 80, e.g. fontHeight 12 gives 98. Text 84
                    // follows one line lower.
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
}
