import java.util.Random;

/**
 * All state is static, so one game runs at a time across instances.
 */
public class KimPossibleCanvas extends GameCanvas {

    //--- Game state
    private static boolean gamePaused;
    private static boolean gameOver;
    private static int gameStatus;
    private static boolean saveRequest;
    //--- Levels
    private static int currLevel;
    private static int maxActualLevel;
    //--- Player informations
    private static int     batLifes;
    private static byte[]  bestGameScores;
    private static int     totalResult;
    private static int     levelScore;
    //--- Input buffer
    private static int     keysBufferIndex     = 0;
    private static int     keysBufferCurrIndex = 0;
    /**
     * Ring buffer of 8 keys. keysBufferCurrIndex is the read slot, and the buffer is empty when
     * both indexes are equal.
     */
    private static int[]   keysBuffer          = new int[8];
    //--- Cheat code
    private static boolean cheatsEnabled  = false;
    //--- Animations
    private static int     waitEndAnim;
    private static int     activeAnimBlockId;
    //--- Cursor
    private static int     cursorCol;
    private static int     cursorRow;
    private static int     gameHudH;
    //--- Kim
    private static int     kimStatus;
    private static int     kimDir;
    private static int     kimRow;
    private static int     kimCol;
    private static int     kimPrevRow;
    private static int     kimPrevCol;
    private static boolean kimHitOrShield;
    private static boolean kimNeedFlipRendering;
    //--- Tools
    private static int     toolRow;
    private static int     toolCol;
    private static int     toolId;
    private static int     toolStatus;
    //--- Lasers
    private static int[]   laserProps;
    private static int     laserState;
    private static int     laserIndex;
    private static int     countLaser;
    private static int     countCreatLaser;
    private static int     waitLaserDrizzling;
    //--- Map
    private static int     mapBaseX;
    private static int     mapBaseY;
    private static int     tileWidth;
    private static int     tileHeight;
    private static int     numRows;
    private static int     numColumns;
    private static byte[]  currStepChange;
    //--- Timer
    private static int     gameTime;
    private static long    timeToChange;
    private static boolean updateGameTime;
    //--- Entity data
    private static boolean redrawHud;
    private static int[]   refIds;
    //--- Control data
    private static int     lastKeyTyped;
    //--- Two blinks: waiting for keypress and low time
    private static boolean blinkOn;
    private static int     holdKeyTime0;
    //--- Entities' data
    private static int[]   entityIds;
    private static int[]   entityX0;
    private static int[]   entityY0;
    private static int[]   entityX;
    private static int[]   entityY;
    //----------------------------------------- Sounds
    private static SoundPlayer mediaManager;
    //-----------------------------------------
    private static Random randomClass;

    /**
     * Per-frame step with gameStatus 0 intro, 1 playing, 2 level-complete banner, 3 Kim's last
     * animation, 4 result delay; delta is in ms.
     */
    private void gameLogic_Game(int delta) {

        // While paused nothing below runs, including the sprite placement at the end.
        if (gamePaused) {
            gameLogic_Pause(delta);
            return;
        }

        int i, j, m, n;

        // Game over only resets the background each frame.
        if (gameOver)
        {
            resetBackgroudStatus(true);
            return;
        }

        // waitEndAnim bit 12: Kim is moving, bit 13: a block is changing
        switch (gameStatus)
        {
            case 0:
            {
                // Level intro
                redrawHud   = true;
                i = refIds[14];

                m = Math.max(getEntityWidth(i), fontStringWidth(getText(76) + 8));
                n = getEntityHeight(i) + 22;
                j = getEntityX(i);
                i = getEntityY(i) - 22;
                setBackgroundFlag(j, i, j + m, i + n, 2);
                setCellDirty(j, i, j + m, i + n);
                updateEntity(refIds[12], delta);
                // When the intro entity ends, Kim stands facing 6 and keys pressed during the
                // intro are dropped.
                if (!updateEntity(refIds[14], delta))
                {
                    setEntityFlag(refIds[14], 2, false);
                    setKimStatus(2, 6);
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
                    // m records whether a laser was live before this frame's step. The strip is
                    // then still redrawn on the frame the state returns to 0, which erases it.
                    m = (laserState != 0) ? 1 : 0;
                    int r1 = getRandomInt(1000, 3000);

                    switch (laserState) {
                        case 0:
                        {
                            countCreatLaser += delta;

                            // The delay before the next laser shrinks by 20 ms per level. At level
                            // 14 with r1 of 2000 it is 5000 + 2000 - 280 = 6720 ms.
                            if (countCreatLaser > 5000 + r1 - currLevel*20) {
                                // The mask keeps the value non-negative, so each modulo below
                                // gives 0 to n-1 and laser numbers start at 1.
                                r1 = randomClass.nextInt() & 0x7FFFFFF;

                                // Levels 14-23 fire laser 1 only, 24-33 lasers 1-2, 34-43 lasers
                                // 1-3, and 44 and up all four.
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
                                    // laserIndex is 0-based. Indexes 0 and 1 are matched against
                                    // Kim's column and use the warning entity refIds[26]. Indexes
                                    // 2 and 3 are matched against Kim's row and use refIds[27].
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

                            // In the warning phase the warning animation must end first, then 250
                            // ms more pass. After that, state + 4 turns laser N into active state
                            // N + 4.
                            if (0 != waitLaserDrizzling) {
                                j = refIds[26];
                                if (laserState >= 3 && laserState <= 4) j = refIds[27];

                                if (!updateEntity(j, delta)) {
                                    setEntityFlag(j, 2, false);
                                    // -2 << laserIndex clears bit laserIndex and every bit below
                                    // it. With laserIndex 2 the mask ends in binary 000, so bits 0
                                    // to 2 all drop.
                                    waitLaserDrizzling &= (-2 << laserIndex);
                                }
                            }
                            else {
                                countLaser += delta;
                                if (countLaser > 250) {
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
                            countLaser += delta;

                            // An active laser lasts just over 1000 ms. A hit found later in the
                            // same frame overrides the switch to 10.
                            if (countLaser > 1000) laserState = 10;

                            if (laserIndex == 0 || laserIndex == 1) {
                                // laserProps holds pixel positions, and integer division maps them
                                // to a cell, e.g. (70 - 10) / 20 = column 3.
                                if (kimCol == (laserProps[laserIndex] - mapBaseX) / tileWidth) {
                                    // Kim only counts as hit when no move is in progress. While
                                    // bit 12 is set, kimCol and kimRow still hold the old cell.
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
                            // The hit effect is slot 21, or slot 20 when no lives remain. Its
                            // waitEndAnim bit equals the slot number, so the matching end handler
                            // in the entity loop picks it up.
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
                            // kimHitOrShield blocks input until the effect ends, and the keys
                            // already buffered are dropped.
                            kimHitOrShield = true;
                            resetKeysBuffer();

                            break;

                        case 10:

                            laserState = 0;
                            countLaser      = 0;
                            break;
                    }

                    if (m != 0)
                    {
                        // Redraw the strip of the active laser
                        n = getEntityHeight(refIds[24]);
                        // Vertical lasers (index 0, 1) run from below the HUD down to the canvas
                        // bottom. Horizontal ones run from the right edge of refIds[25] to the
                        // canvas right edge.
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
                        setBackgroundFlag(x1, y1, x2, y2, 2);
                        setCellDirty(x1, y1, x2, y2);
                    }
                }

                // Only one buffered key is taken per frame, and only while Kim stands still and is
                // not being hit. The read slot is cleared and wraps with & 7.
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

                        // Key codes are 1 up, 6 down, 2 left, 5 right, and left/right also set the
                        // sprite facing. Any other code is consumed without a move.
                        if (n == 1) i--;
                        else if (n == 6) i++;
                        else if (n == 2)
                        {
                            j--;
                            kimNeedFlipRendering = false;
                        }
                        else if (n == 5)
                        {
                            j++;
                            kimNeedFlipRendering = true;
                        }
                        // A move must change the cell and stay inside the grid.
                        if ((i != cursorRow || j != cursorCol) && (i >= 0 && i < numRows) && (j >= 0 && j < numColumns))
                        {
                            m  = getCellType(i, j);

                            // Cell types 3 and 6 always block, and type 4 blocks while the exit is
                            // locked.
                            int canMove = ((m != 6) && (m != 3) ? 1 : 0);
                            if (m == 4 && exitLocked()) canMove = 0;
                            if (canMove != 0)
                            {
                                cursorRow = i;
                                cursorCol = j;
                                setKimStatus(3, n);
                                waitEndAnim |= (1 << 12);
                                // Stepping on types 0-2 cycles the cell 0 to 1, 1 to 2, 2 to 0.
                                // currStepChange, indexed by the target type, picks the animation,
                                // and the new type is written only when that animation ends.
                                if ((m = getCellType(cursorRow, cursorCol)) >= 0 && m <= 2)
                                {
                                    int transf_t_to_n1 = (m + 1) % 3;
                                    int step = currStepChange[transf_t_to_n1];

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

                if (updateGameTime)
                {
                    // In the last 10 seconds the HUD blink toggles every 250 ms.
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
                    // gameTime counts seconds by the wall clock. It shows 0 for one second, then
                    // the step below 0 is clamped and triggers playerAction(5, 0).
                    long now = System.currentTimeMillis();
                    if (timeToChange < now)
                    {
                        timeToChange = now + 1000L;
                        redrawHud = true;
                        gameTime--;
                        if (gameTime < 0)
                        {
                            gameTime = 0;
                            playerAction(5, 0);
                        }
                    }
                }

                int do_hit_shield_kim = 0;

                // Every entity but refIds[17] advances each frame. Clearing flag 8 once
                // updateEntity reports the end makes each end handler run only once.
                for (int n0 = 0; n0 < entityIds.length; n0++) {

                    if (n0 != refIds[17]) {

                        boolean v = updateEntity(n0, delta);

                        if (queryEntityFlagStatus(n0, 8)) {

                            if (n0 == refIds[18] || n0 == refIds[20] || n0 == refIds[21])
                            {
                                m   = getEntityWidth(n0) + 10;
                                n   = getEntityHeight(n0) + 10;
                                j   = getEntityX(n0) - 5;
                                i   = getEntityY(n0) - 5;
                                setBackgroundFlag(j, i, j + m, i + n, 2);
                                setCellDirty(j, i, j + m, i + n);
                            }

                            if (!v)
                            {
                                setEntityFlag(n0, 8, false);

                                // Kim's cell is committed only when the move animation ends. The
                                // old cell is kept so its area is redrawn below.
                                if (n0 == refIds[12] && 0 != (waitEndAnim & (1 << 12)))
                                {
                                    waitEndAnim ^= (1 << 12);
                                    kimPrevRow = kimRow;
                                    kimPrevCol = kimCol;
                                    kimRow = cursorRow;
                                    kimCol = cursorCol;
                                }

                                if (n0 == activeAnimBlockId && 0 != (waitEndAnim & (1 << 13)))
                                {
                                    waitEndAnim ^= (1 << 13);
                                    // If the block entity is no longer shown, the bit is cleared
                                    // and the cell type stays unchanged.
                                    if (!queryEntityFlagStatus(activeAnimBlockId, 2)) ;
                                    else if ((m = getCellType(cursorRow, cursorCol)) >= 0 && m <= 2)
                                    {
                                        int transf_t_to_n1;
                                        transf_t_to_n1 = (m + 1) % 3;
                                        setEntityFlag(n0, 2, false);
                                        setCellType(cursorRow, cursorCol, transf_t_to_n1);
                                        activeAnimBlockId = -1;
                                    }
                                }

                                // When slot 18 ends while Kim is hit, slot 19 is started after the
                                // loop at Kim's position.
                                if (n0 == refIds[18] && 0 != (waitEndAnim & (1 << 18)))
                                {
                                    setEntityFlag(n0, 2, false);
                                    waitEndAnim ^= (1 << 18);
                                    if (kimHitOrShield) do_hit_shield_kim = 1;
                                }

                                if (n0 == refIds[19] && 0 != (waitEndAnim & (1 << 19)))
                                {
                                    if (kimHitOrShield) resetKeysBuffer();
                                    waitEndAnim ^= (1 << 19);
                                    setEntityFlag(refIds[19], 2, false);
                                    kimHitOrShield   = false;
                                    redrawHud           = true;
                                    playerAction(3, 1);
                                }

                                if (n0 == refIds[20] && 0 != (waitEndAnim & (1 << 20)))
                                {
                                    waitEndAnim ^= (1 << 20);
                                    setEntityFlag(refIds[20], 2, false);
                                    kimHitOrShield   = false;
                                    redrawHud           = true;
                                    playerAction(3, 1);
                                    resetKeysBuffer();
                                }

                                if (n0 == refIds[21] && 0 != (waitEndAnim & (1 << 21)))
                                {
                                    waitEndAnim ^= (1 << 21);
                                    setEntityFlag(refIds[21], 2, false);
                                    kimHitOrShield   = false;
                                    redrawHud           = true;
                                    playerAction(1, 1);
                                    resetKeysBuffer();
                                }
                            }
                        }
                    }
                }
                if (do_hit_shield_kim != 0)
                {
                    entityX0[refIds[19]] = entityX0[refIds[12]];
                    entityY0[refIds[19]] = entityY0[refIds[12]];

                    setEntityFlag(refIds[19], 2, true);
                    setEntityFlag(refIds[19], 8, true);
                    waitEndAnim |= (1 << 19);
                }

                // A move counts as finished only when no animation at all is pending. Kim then
                // stands again, and the exit and tool pickup are checked. Tool 3 keeps its tool
                // status after pickup.
                if (0 == waitEndAnim && kimStatus == 3)
                {
                    // The HUD is redrawn whenever Kim ends in row 0 or 1.
                    redrawHud = kimRow <= 1;
                    setKimStatus(2, kimDir);

                    if (getCellType(cursorRow, cursorCol) == 4 && !exitLocked()) {

                        winGame();
                    }

                    if (toolStatus == 2) {
                        if (cursorRow == toolRow && cursorCol == toolCol) {
                            pickupTool(true, true);
                            if (toolId != 3) {
                                toolStatus = 0;
                            }
                        }
                    }
                }
            }
            break;

            case 2:
            {
                // Level completed
                redrawHud = true;
                blinkOn = true;

                setCurrentFont(3);
                int l;

                i = refIds[15];
                n = getEntityHeight(i) + 22;
                m = Math.max(getEntityWidth(i), fontStringWidth(getText(89) + 8));
                j = ((canvasW - m) >>1);
                l = getEntityY(i);
                setBackgroundFlag(j, l, j + m, l + n, 2);
                setCellDirty(j, l, j + m, l + n);

                // After the banner ends, all four laser strips are redrawn so none stays on
                // screen.
                if (!updateEntity(refIds[15], delta))
                {
                    // Redraw the strips of all lasers
                    n = getEntityHeight(refIds[24]);
                    i = getEntityWidth(refIds[25]) - 1;
                    int top = gameHudH + n - 11;
                    for (int k = 0; k < 4; k++)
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
                        setBackgroundFlag(x1, y1, x2, y2, 2);
                        setCellDirty(x1, y1, x2, y2);
                    }

                    setKimStatus(1, -1);
                    setEntityFlag(refIds[15], 2, false);

                    gameStatus      = 3;
                }
            }
            break;

            case 3:
                redrawHud = true;
                // This waits for Kim's last animation. holdKeyTime0 is reset because case 4 reuses
                // it as a timer.
                if (!updateEntity(refIds[12], delta))
                {
                    setEntityFlag(refIds[12], 2, false);
                    gameStatus = 4;
                    holdKeyTime0 = 0;
                }
                break;

            case 4:
            {
                holdKeyTime0 += delta;

                // Results wait 500 ms, or 1300 ms when sound is on.
                int v = 500;
                if (mediaManager.isEnabled())
                    v += 800;
                if (holdKeyTime0 > v)
                {
                    // The level score is the seconds left. The best score per level is kept in a
                    // byte array indexed by currLevel, so currLevel must be below its length.
                    levelScore = gameTime;
                    if (levelScore > bestGameScores[currLevel])
                        bestGameScores[currLevel] = (byte)levelScore;
                    totalResult += levelScore;
                    saveRequest = true;
                    if (BitmapFont.loaded && currLevel >= 2) registerStateChange(22, 0);
                    else registerStateChange(15, 0);
                }
            }
            break;
        }

        m  = refIds[4];
        // refIds[4] sits at the top-left corner of Kim's cell.
        entityX0[m]  = mapBaseX + kimCol * tileWidth;
        entityY0[m]  = mapBaseY + kimRow * tileHeight;

        // Redraw Kim's area at the previous and at the current cell
        i = refIds[12];
        // Kim's sprite is centred in its cell. It is first placed at the previous cell to dirty
        // that area, then at the current one. For example, mapBaseX 8, tileWidth 16 and column 3
        // give 8 + 48 + 8 = 64.
        entityX0[i] = mapBaseX + kimPrevCol * tileWidth + (tileWidth >>1);
        entityY0[i] = mapBaseY + kimPrevRow * tileHeight + (tileHeight >>1);
        int w = getEntityWidth(i);
        int h = getEntityHeight(i);
        int x = getEntityX(i);
        int y = getEntityY(i);
        // The rectangle is widened 4 px on each side. It is raised 12 px for the background and
        // one tile for dirty cells. w and h from the first measure are reused for the second.
        x -= 4;
        w += 8;
        setBackgroundFlag(x, y - 12, x + w, y + h, 2);
        setCellDirty(x, y - tileHeight, x + w, y + h);
        entityX0[i] = mapBaseX + kimCol * tileWidth + (tileWidth >>1);
        entityY0[i] = mapBaseY + kimRow * tileHeight + (tileHeight >>1);
        x = getEntityX(i);
        y = getEntityY(i);
        x -= 4;
        setBackgroundFlag(x, y - 12, x + w, y + h, 2);
        setCellDirty(x, y - tileHeight, x + w, y + h);

        // The changing block follows the cursor cell only in the intro, playing and completed
        // states.
        if (gameStatus <= 2 && activeAnimBlockId != -1 && queryEntityFlagStatus(activeAnimBlockId, 2))
        {
            entityX0[activeAnimBlockId]    = mapBaseX + cursorCol * tileWidth;
            entityY0[activeAnimBlockId]    = mapBaseY + cursorRow * tileHeight;
            setCellDirty(entityX0[activeAnimBlockId], entityY0[activeAnimBlockId], entityX0[activeAnimBlockId] + tileWidth, entityY0[activeAnimBlockId] + tileHeight);
        }

        if (cheatsEnabled)
        {
            m = KimPossibleCanvas.currLevel;
            if (lastKeyTyped == 42)         // '*'
            {
                // * steps down one level, never below 0.
                if (--m < 0) m = 0;
            }
            else
            {
                if (lastKeyTyped == 35)     // '#'
                {
                    m++;
                    // # steps up one level, capped at min(maxActualLevel - 1, 49). With
                    // maxActualLevel 30 the cap is 29.
                    if (m >= maxActualLevel || m >= 50) m = Math.min(maxActualLevel - 1, 49);
                }
                else if (lastKeyTyped == 49)    // '1'
                {
                    playerAction(2, 1);
                }
                else if (lastKeyTyped == 51)    // '3'
                {
                    playerAction(4, 1);
                }
                else if (lastKeyTyped == 57)    // '9'
                {
                    winGame();
                }
            }
            // The level is reloaded only when it actually changed, so keys 1, 3 and 9 never
            // restart it.
            if (m != KimPossibleCanvas.currLevel)
            {
                KimPossibleCanvas.currLevel = m;
                runLevel();
            }
        }
    }
}
