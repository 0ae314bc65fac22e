public class KimPossibleCanvas extends GameCanvas {
    // <editor-fold defaultstate="collapsed" desc="private static member (variables & arrays)">
    private static int currAppState;
    private static boolean minigameScheduled;
    private static int waitEndAnim;
    private static int currLevel;
    private static byte[] currStepChange;
    private static int currDialog;
    private static boolean updateDialog;
    private static String[] wadeDialog;
    private static String[] kimDialog;
    /**
     * Bit layout per entry: 1 means a second text follows, 0x100 offsets the tile by
     * currStepChange[2], and the other bits pick the title (first match in the order tested
     * below). Example: 261 is 0x105, so two texts, title 40, and tile refIds[6] plus the step
     * offset.
     */
    private static final short[] dialogProp = {1, 1, 1, 1, 2, 2, 261, 5, 65, 1, 17, 1, 9, 1, 129, 1, 33, 1, 261, 5, 261,
            5};
    private static int dialogTitle = -1;
    private static int dialogTile = -1;
    private static int dialogIndex;
    private static byte[] dialogSizes;
    private static int[] refIds;
    private static int lastKeyTyped;

    private static int[] entityIds;
    private static int holdKeyTime0;
    private static int fadeComponent;
    private static int fadeIncrement;
    private static int waitPresskey;
    private static int blinkTime0;
    private static int blinkDelay;
    private static boolean blinkOn;
    private static boolean menuSoftKey;
    private static int textScreenY;
    private static int textScreenW;
    private static int textScreenH;
    private static String[] textLine;
    private static short[] textProperties;
    private static int textScreenNbrLines;
    private static int textScreenFirstLineIndex;
    private static boolean textScreenReachedBottom;
    private static int fontHeight;
    // // // // (end variables & arrays) static member </editor-fold>

    // <editor-fold desc="Dialog State Machine">
    private void gameLogic_Dialog(final int deltaTime) {
        int i, k, l, m, n;
        boolean doAnimate0;
        boolean doAnimate1;
        short c;

        switch (currAppState) {

            case 14:
                if (lastKeyTyped == 8) {
                    updateDialog = true;
                }

                manageTextScreen();

                doAnimate0 = false;
                doAnimate1 = false;

                if (isKeyPressed((byte) 6) || isKeyPressed((byte) 24)
                        || isKeyPressed((byte) 1) || isKeyPressed((byte) 18)) {
                    doAnimate0 = true;
                    doAnimate1 = true;
                }

                if (updateDialog) {
                    // Load next dialog, or quit loading state if done
                    dialogTitle = -1;
                    dialogTile = -1;
                    updateDialog = false;

                    if (currDialog >= dialogSizes.length) {
                        registerStateChange(2, 0);
                    } else {
                        if (0 == dialogIndex) {
                            setEntityFlag(refIds[2], 2, true);
                            setEntityFlag(refIds[1], 2, true);
                            setEntityFlag(refIds[2], 2, false);
                            setEntityFlag(refIds[3], 2, true);
                        } else {
                            setEntityFlag(refIds[2], 2, true);
                            setEntityFlag(refIds[1], 2, false);
                            setEntityFlag(refIds[3], 2, true);
                            if (dialogIndex > 2) {
                                setEntityFlag(refIds[3], 2, false);
                            }
                        }

                        // clear previous text screen
                        for (i = (wadeDialog.length - 1); i >= 0; --i) {
                            wadeDialog[i] = null;
                            kimDialog[i] = null;
                        }

                        setCurrentFont(1);
                        short prop = dialogProp[dialogIndex];
                        l = canvasW - getEntityWidth(refIds[1]) - 8;
                        // dialogIndex counts texts, not dialogs: it moves by two when bit 1 is
                        // set, so any entry right after such an entry is never read as a property.
                        // From index 0 the entries read are 0, 2, 4, 5, 6, 8, 10 and so on.
                        splitString(getText(46 + (dialogIndex++)), wadeDialog, l);
                        if (0 != (prop & 1)) {
                            splitString(getText(46 + (dialogIndex++)), kimDialog, l);
                        }
                        ++currDialog;

                        m = 0;
                        n = 0;
                        for (i = 0; i < wadeDialog.length; ++i) {
                            if (wadeDialog[i] != null) {
                                textLine[n] = wadeDialog[i];
                                textProperties[n++] = 10;
                            }
                        }
                        // A blank line closes each text block, so textLine needs room for all
                        // split lines plus one or two blanks.
                        textLine[n] = "";
                        textProperties[n++] = 10;

                        if (0 != (prop & 1)) {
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
                        // The text fits when the visible rows cover every line but the trailing
                        // blank. Example: height 100 at font 12 gives 8 rows, enough for 9 lines.
                        if ((textScreenH / fontHeight) >= (textScreenNbrLines - 1)) {
                            textScreenReachedBottom = true;
                        }

                        // pick title text and title tile from the dialog's property bits
                        if (0 != (prop & 2)) {
                            dialogTitle = 39;
                        } else if (0 != (prop & 4)) {
                            dialogTitle = 40;
                        } else if (0 != (prop & 0x40)) {
                            dialogTitle = 41;
                            dialogTile = refIds[7];
                        } else if (0 != (prop & 0x10)) {
                            dialogTitle = 42;
                            dialogTile = refIds[8];
                        } else if (0 != (prop & 8)) {
                            dialogTitle = 43;
                            dialogTile = refIds[10];
                        } else if (0 != (prop & 0x80)) {
                            dialogTitle = 44;
                            dialogTile = refIds[11];
                        } else if (0 != (prop & 0x20)) {
                            dialogTitle = 45;
                            dialogTile = refIds[9];
                        }

                        if (0 != (prop & 0x100)) {
                            // Tested after the title bits, so it replaces any tile they chose.
                            dialogTile = refIds[6] + currStepChange[2];
                        }

                        doAnimate0 = true;
                        doAnimate1 = true;
                    }
                }

                setScroll(false);

                // Idle cycle: wait a random 1000 to 5000 ms, then play the refIds[5] animation.
                // When updateEntity reports it finished, hide it, retime refIds[4] and wait again.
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
                        setEntityFlag(refIds[5], 2, false);
                        // Example: a random value of 2 gives 201.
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

            case 15:
                // Blink the prompt and let the player scroll the text screen
                blinkTime0 += deltaTime;
                if (blinkTime0 > 400) {
                    blinkTime0 = 0;
                    blinkOn = !blinkOn;
                }
                if (minigameScheduled) {
                    doAnimate0 = false;
                    if (isKeyPressed((byte) 6) || isKeyPressed((byte) 24)) {
                        scrollTextScreen(false);
                        doAnimate0 = true;
                    }
                    if (isKeyPressed((byte) 18) || isKeyPressed((byte) 1)) {
                        scrollTextScreen(true);
                        doAnimate0 = true;
                    }

                    if (doAnimate0) {
                        textScreenReachedBottom = false;
                        // Rows here are fontHeight + 2 high, and the bottom counts from the first
                        // visible line.
                        if ((textScreenH / (fontHeight + 2)) >= (textScreenNbrLines - textScreenFirstLineIndex)) {
                            textScreenReachedBottom = true;
                        }
                        setScroll(true);
                        // Returning here keeps a scroll key from also counting as the key that
                        // advances the screen.
                        return;
                    }
                }
                if (isAnyKeyTyped()) {
                    blinkOn = true;
                    if (minigameScheduled) {
                        newMinigame();
                    } else {
                        // Outside the last range, only a level with currLevel % 10 == 8 gets a
                        // minigame. Example: level 8 first shows text 68 with the minigame title,
                        // while level 18 starts the minigame at once.
                        if (currLevel >= 49
                                || (currLevel + 1) % 10 != 9
                                || currLevel + 1 == 0) {
                            menuSoftKey = true;
                            changeLevel(true, false);
                        } else if (currLevel < 10) {
                            // With this set, the next key press starts the minigame, and the
                            // scroll keys above become active.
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
                            // The post-increment also runs on the failing null test, so the count
                            // is the number of lines plus one. splitString must leave a null after
                            // the last line, or the index runs past the array.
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

            case 16:
                if (waitEndAnim != 0) {
                    blinkTime0 += deltaTime;
                    // Steps run in order. Step 1 waits, step 2 fades up, step 3 holds for 100 ms,
                    // and step 4 waits 100 ms. Leaving step 4 sets the left command and audio,
                    // then clears waitEndAnim.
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
                                    registerAudioRequest(1, 2, true);
                                    waitEndAnim = 0;
                                }
                            }
                            break;
                        case 2:
                            // Fade the colour up to white, speeding up along the way
                            if (blinkTime0 > blinkDelay) {
                                // blinkTime0 is not reset in this step, so once past the delay,
                                // every frame raises the step by 4 up to 32. The fade speeds up
                                // from there until it is clamped at 255.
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
                            // holdKeyTime0 holds a packed grey 0xRRGGBB value here. Example:
                            // fadeComponent 128 gives 0x808080. State 3 zeroes it, and after the
                            // last dialog it is a timer again.
                            holdKeyTime0 = (fadeComponent << 16) | (fadeComponent << 8) | fadeComponent;
                            // During the fade, entities are not updated.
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
                    // While any step is active, the dialog logic below is skipped.
                    return;
                }

                // After the fifth dialog the text scrolls by itself. fadeIncrement serves as the
                // offset, growing by 2 every 80 ms and wrapping at twice the text height. Example:
                // 10 lines at height 12 wrap after 240.
                if (currDialog >= 5) {
                    blinkTime0 += deltaTime;
                    if (blinkTime0 > 400) {
                        blinkTime0 = 0;
                        blinkOn = !blinkOn;
                    }
                    setEntityFlag(refIds[4], 2, false);
                    setEntityFlag(refIds[5], 2, false);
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
                    if (lastKeyTyped == 8 && currDialog < 5) {
                        updateDialog = true;
                    }

                    manageTextScreen();

                    if (updateDialog) {
                        // Load next dialog, or quit loading state if done
                        updateDialog = false;
                        if (currDialog < 5) {
                            setEntityFlag(refIds[1], 2, false);
                            setEntityFlag(refIds[3], 2, false);
                            switch (currDialog) {
                                case 0:
                                    setEntityFlag(refIds[1], 2, true);
                                    setEntityFlag(refIds[2], 2, false);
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
                                    setEntityFlag(refIds[2], 2, false);
                                    setEntityFlag(refIds[4], 2, false);
                                    setEntityFlag(refIds[5], 2, false);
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
                            k = canvasW - 10 - 10; // 10 pixels from either side
                            if (currDialog < 4) {
                                // Example: on a 176 px canvas, the first four dialogs get 122 px
                                // and the fifth 156 px.
                                k -= 34; // narrower text for the first four dialogs
                            }
                            splitString(getText(69 + currDialog), wadeDialog, k);

                            m = 0;
                            n = 0;
                            if (currDialog == 4) {
                                c = 12;
                            } else {
                                c = 10;
                            }
                            for (i = 0; i < wadeDialog.length; ++i) {
                                if (wadeDialog[i] != null) {
                                    textLine[n] = wadeDialog[i];
                                    textProperties[n++] = c;
                                }
                            }
                            textLine[n] = "";
                            textProperties[n++] = c;

                            textScreenNbrLines = n;
                            textScreenFirstLineIndex = 0;
                            textScreenW = k;
                            // textScreenY is kept from before; only the height is recomputed,
                            // leaving 30 px at the bottom.
                            textScreenH = canvasH - textScreenY - 30;
                            textScreenReachedBottom = false;
                            if ((textScreenH / fontHeight) >= (textScreenNbrLines - 1)) {
                                textScreenReachedBottom = true;
                            }
                            ++currDialog;
                        }
                    }
                    if (currDialog <= 4) {
                        doAnimate0 = false;
                        if (isKeyPressed((byte) 6) || isKeyPressed((byte) 24)) {
                            doAnimate0 = true;
                        } else if (isKeyPressed((byte) 1) || isKeyPressed((byte) 18)) {
                            doAnimate0 = true;
                        }

                        // refIds[4] is shown only once the text is scrolled past its first line.
                        i = refIds[4];
                        setEntityFlag(i, 2, false);
                        if (textScreenFirstLineIndex > 0) {
                            setEntityFlag(i, 2, true);
                        }

                        i = refIds[5];
                        setEntityFlag(i, 2, false);
                        // refIds[5] is shown only while lines remain below and the bottom is not
                        // reached.
                        if (textScreenFirstLineIndex < (textScreenNbrLines - 1) && !textScreenReachedBottom) {
                            setEntityFlag(i, 2, true);
                        }
                    }
                }

                for (i = 0; i < entityIds.length; ++i) {
                    // Passes the index i itself, not entityIds[i].
                    updateEntity(i, deltaTime);
                }
                break;
        }
    }
    // // // // end Dialog State Machine </editor-fold>

}
