import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Class declaration
//-----------------------------------------------------------------------------
public class KimPossibleCanvas extends GameCanvas
//-----------------------------------------------------------------------------
{

    private static int[] refIds;

    private static int lastKeyTyped;
    private static int lastKeyReleased;

    private static int[] entityIds;

    private static byte[] entityGobList;

    private static int[] entityX0;
    private static int[] entityY0;
    private static int[] entityX;
    private static int[] entityY;

    private static String appVersion = "0.3.81";

    private static int textScreenX;
    private static int textScreenY;
    private static int textScreenW;
    private static int textScreenH;
    private static int textScreenNbrTitleLines = 0;

    private static String[] textLine;
    private static String[] textScreenStrings;
    private static short[] textProperties;
    private static int textScreenNbrLines;
    private static int textScreenColor0;
    private static int textScreenColor1;

    private static int textScreenFirstLineIndex;
    private static boolean textScreenReachedBottom;
    private static int msElapsedAcc;
    private static int fontHeight;

    private final static int LINE_IS_TITLE = 0x1;
    private final static int LINE_PAINT_REF = 0x40;
    private final static int LINE_PAINT_REF_MASK = 0xFF00;

    private static final int F_USECLIPPING = 0x02;

    private static Random randomClass;

    //-----------------------------------------------------------------------------

    private void manageTextScreen() {

        // Held keys scroll one line at most every 50 ms. Resetting to 0 drops any leftover time.
        msElapsedAcc += getElapsedMillisSinceLastTick();
        if (msElapsedAcc >= 50) {
            msElapsedAcc = 0;
            if (isKeyPressed((byte) 6) || isKeyPressed((byte) 24))
                scrollTextScreen(false);
            if (isKeyPressed((byte) 1) || isKeyPressed((byte) 18))
                scrollTextScreen(true);
        }

    }

    //-----------------------------------------------------------------------------

    private void managePagedTextScreen() {

        int nbrLines;

        setCurrentFont(1);
        // Font 1 is selected first so fontHeight matches the paged draw. Height 120 with
        // fontHeight 13 gives 8 lines per page.
        nbrLines = textScreenH / (fontHeight + 2);

        if (lastKeyTyped == 1) {
            if ((textScreenFirstLineIndex - nbrLines) >= 0) {
                textScreenFirstLineIndex -= nbrLines;
                setFullRepaint();
            }
        }

        if (lastKeyTyped == 6) {
            if ((textScreenFirstLineIndex + nbrLines) <= textScreenNbrLines) {
                textScreenFirstLineIndex += nbrLines;
                setFullRepaint();
            }
        }

    }

    //-----------------------------------------------------------------------------

    private void splitString(String str, String[] strArray, int maxWidth) {

        int nbrLines = 0;
        boolean lineSkip;
        int j;
        int posLin0 = 0;
        int posLin1 = 0;
        int lineities;
        char chr = 0;
        int strLength = str.length();

        // The decrement pairs with the <= test below, so the limit works like width - 1.
        maxWidth--;
        while (posLin0 < strLength) {
            lineSkip = false;
            lineities = 0;
            while ((lineities <= maxWidth) && (posLin1 < strLength)) {
                if ((chr = str.charAt(posLin1)) == '\n') {
                    lineSkip = true;
                    break;
                }
                lineities += fontCharWidth(chr);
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

            // strArray must hold every wrapped line. drawSplittedString passes three slots.
            strArray[nbrLines++] = str.substring(posLin0, j + 1).trim();

            posLin1 = posLin0 = j + 1;

        } // end loop;
    }

    //-----------------------------------------------------------------------------

    private void setupTextScreen(int[] idText, short[] idprop, int x, int y,
                                 int width, int height, int align, int textColor0,
                                 int textColor1) {

        int nbrLines1 = 0;
        boolean lineSkip = false;
        boolean color = false;
        int i, j;
        int posLin0, posLin1, lineities;
        short prop;
        int align2;
        char chr;
        char chrAux = 0;
        int strLength = 0;
        String text = "";
        int strIndex = 0;

        // align is the line capacity, not an alignment. It must cover every wrapped line plus one
        // per -1 id, or the stores below throw ArrayIndexOutOfBoundsException.
        textLine = new String[align];
        textProperties = new short[align];

        textScreenX = x;
        textScreenY = y;
        textScreenW = width;
        textScreenH = height;

        textScreenColor0 = textColor0;
        textScreenColor1 = textColor1;

        strIndex = 0;
        nbrLines1 = posLin0 = posLin1 = 0;

        setFullRepaint();

        // idText codes: >= 0 is a text id, -1 a blank line, -2 the version line, and -3 takes the
        // next entry of textScreenStrings in order. idprop must be at least as long as idText.
        for (i = 0; i < idText.length; i++) {

            prop = idprop[i];

            if ((idText[i]) >= 0) {
                text = getText(idText[i]);

                if (idText[i] == 35 && GameMIDlet.demoMode) {
                    text = "DEMO - " + text;
                }
            } else if (idText[i] == -1) {
                // The empty text keeps the wrap loop from adding a second line.
                textLine[nbrLines1] = "";
                textProperties[nbrLines1++] = prop;
                text = "";
            } else if (idText[i] == -2) {
                text = getText(37) + " " + appVersion;
            } else if (idText[i] == -3) {
                text = (String) textScreenStrings[strIndex++];
            }

            strLength = text.length();
            posLin0 = posLin1 = 0;

            align2 = width - 1 - 4;

            while (posLin0 < strLength) {
                lineSkip = false;
                color = false;
                lineities = 0;
                // Width is tested before adding a character, so a line can exceed align2 by up to
                // one character width.
                while ((lineities <= align2) && (posLin1 < strLength)) {
                    chr = text.charAt(posLin1);
                    if ((chr) == '\n') {
                        lineSkip = true;
                        break;
                    }

                    // "%<digit>" ends the line and attaches reference entity <digit> to it
                    if (chr == '%' && posLin1 + 1 < strLength) {
                        if ((chrAux = text.charAt(posLin1 + 1)) >= '0'
                                && chrAux <= '9') {
                            lineSkip = true;
                            color = true;
                            break;
                        }
                    }
                    lineities += fontCharWidth(chr);
                    posLin1++;
                }

                // A forced break cuts where the scan stopped, and a fully fitting rest runs to the
                // end. Otherwise it cuts after the last space at or before posLin1, or the last
                // '.' or '@' before it. With none, it hard-cuts at posLin1; if the break lies
                // before this line's start, it cuts at posLin1 - 1.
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

                if (color) {
                    // On a "%<digit>" break, j points at the '%', so the line ends just before it.
                    // The j++ moves j onto the digit, so the next line starts after both
                    // characters.
                    textLine[nbrLines1] = text.substring(posLin0, j).trim();
                    j++;
                } else {
                    textLine[nbrLines1] = text.substring(posLin0, j + 1).trim();
                }
                textProperties[nbrLines1] = prop;
                if (color) {
                    // The reference digit lives in bits 8 to 15 and LINE_PAINT_REF marks the line,
                    // so "%3" ORs 0x40 | 0x300 = 0x340 onto the line's own properties. The draw
                    // methods read it back as (prop & 0xFF00) >> 8 = 3.
                    textProperties[nbrLines1] |= ((LINE_PAINT_REF | (chrAux - 0x30) << 8));
                }
                nbrLines1++;

                posLin1 = posLin0 = j + 1;
            }
        }

        textScreenNbrLines = nbrLines1;
        textScreenFirstLineIndex = 0;
        textScreenReachedBottom = false;

    }

    private void closeTextScreen() {
        // The draw methods return early while textLine is null.
        textLine = null;
        textProperties = null;
        textScreenStrings = null;
    }

    //-----------------------------------------------------------------------------

    private void scrollTextScreen(boolean up) {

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

        int lineOffset = 3;
        int ty, tx;
        int nbrLines, page;
        short prop;
        int color;
        int h, j;

        if (textLine == null) {
            return;
        }

        // The clip spans the full canvas width so reference entities right of the text are not cut
        // off.
        g.setClip(0, textScreenY, canvasW, textScreenH);

        setCurrentFont(1);

        nbrLines = textScreenH / (fontHeight + 2);
        h = textScreenFirstLineIndex + nbrLines;
        for (j = textScreenFirstLineIndex, ty = textScreenY + lineOffset; j < h && j < textScreenNbrLines; j++, ty += fontHeight + 2) {
            prop = textProperties[j];
            // Bit 0x02 chooses flag 4 with x at the box's left edge. Otherwise flag 1 is used with
            // x at the box centre, and 0x10 is always added.
            color = ((prop & 0x02) != 0) ? 4 : 1;
            color |= 0x10;

            tx = textScreenX + ((prop & 0x02) != 0 ? 0 : (textScreenW - 4) / 2) + 1;
            fontDrawString(g, textLine[j], tx, ty, color);
            if (0 != (textProperties[j] & LINE_PAINT_REF)) {
                prop = textProperties[j];
                int ce = (prop & LINE_PAINT_REF_MASK) >> 8;

                // Digits count from 1: "%1" paints entity refIds[9], "%2" the next one.
                int i = refIds[9] + (ce - 1);

                // The reference entity sits 4 px right of the line's end, vertically centred on
                // the text row.
                entityX0[i] = tx + fontStringWidth(textLine[j]) + 4;
                entityY0[i] = (ty - (getEntityHeight(i) >> 1))
                        + (fontHeight >> 1) - 1;

                // The clipping flag is set only for this paint and cleared right after.
                setEntityFlag(i, F_USECLIPPING, true);
                paintEntity(i, g, 0);
                setEntityFlag(i, F_USECLIPPING, false);
            }
        }

        resetGameClip(g);

        // Thumb height is the track split into whole pages. With 40 lines at 8 per page and height
        // 130: page 5, t = 125/5 = 25; on the last page the thumb is pinned to the bottom.
        page = (textScreenNbrLines / nbrLines);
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

        int lineOffset = 3;

        int ty, tx;
        int j;
        short prop;
        int color;

        if (textLine == null) {
            return;
        }

        g.setClip(0, textScreenY, canvasW, textScreenH);

        int erLines = 0;
        boolean signFull = false;
        // When all lines fit and scrollbars are wanted, text shifts 2 px right and the scrollbar
        // is skipped by the return below.
        if ((signFull = textScreenH / (fontHeight + 2) >= textScreenNbrLines - 1) && scrollbars)
            erLines = 2;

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
            color = ((prop & 0x02) != 0) ? 4 : 1;
            color |= 0x10;

            tx = textScreenX + erLines + ((prop & 0x02) != 0 ? 0 : (textScreenW - 4) / 2) + 1;
            // Bit 0x20 draws a copy offset by (1,1) first, so the main text lands on top of it.
            if ((prop & 0x20) != 0) {
                g.setColor(0xFF000000);
                fontDrawString(g, textLine[l], tx + 1, ty + 1, color);
            }
            fontDrawString(g, textLine[l], tx, ty, color);
            if (0 != (textProperties[l] & LINE_PAINT_REF)) {
                prop = textProperties[l];
                int ce = (prop & LINE_PAINT_REF_MASK) >> 8;

                int i = refIds[9] + (ce - 1);

                entityX0[i] = tx + fontStringWidth(textLine[l]) + 4;
                entityY0[i] = (ty - (getEntityHeight(i) >> 1)) + (fontHeight + 2 >> 1) - 1;

                setEntityFlag(i, F_USECLIPPING, true);
                paintEntity(i, g, 0);
                setEntityFlag(i, F_USECLIPPING, false);
            }
            ty += fontHeight + 2;
        }

        // Check for reaching end of text
        if (j == textScreenNbrLines)
            textScreenReachedBottom = true;
        else
            textScreenReachedBottom = false;

        resetGameClip(g);

        if (textScreenNbrLines <= 0 || erLines != 0 || !scrollbars)
            return;

        g.setColor(textScreenColor0);
        g.drawRect(textScreenX + textScreenW + 4 - 1, textScreenY, 4,
                textScreenH - 1);
        // The thumb covers the visible range as a share of the track. With 30 lines, height 101,
        // first line 10 and j 20: top 10*100/30 = 33, height 66 - 33 = 33.
        g.fillRect(
                textScreenX + textScreenW + 4,
                textScreenY + textScreenFirstLineIndex * (textScreenH - 1)
                        / textScreenNbrLines,
                3,
                (j * (textScreenH - 1) / textScreenNbrLines)
                        - (textScreenFirstLineIndex * (textScreenH - 1) / textScreenNbrLines));

    }

    private void setCurrentFont(int font) {

        switch (font) {
            case -1:
                GameMIDlet.spacing = 2;
                break;
            case 1:
                GameMIDlet.spacing = 2;
                break;
            case 2:
                GameMIDlet.spacing = 0;
                break;
            case 3:
                GameMIDlet.spacing = 1;
                break;
            default:
                break;
        }

        // fontHeight is refreshed even for unknown ids, using the current spacing.
        fontHeight = GameMIDlet.getLineHeight(GameMIDlet.spacing);

    }

    public static int getRandomInt(int min, int max) {
        int r;

        // Both draws mask off the sign bit, so % never goes negative. The divisor min - max is
        // negative, but Java's % takes the dividend's sign, so the second draw is 0..max-min-1.
        // For min 3 and max 10, r ends in 3..9; max must not be 0.
        if ((r = (randomClass.nextInt() & 0x7fffffff) % max) < min) {
            r = min + (randomClass.nextInt() & 0x7fffffff) % (min - max);
        }
        return r;
    }

    private void setLastKeyTyped() {

        int auxKeyStates;
        // Cleared every call, so it holds only this tick's key.
        lastKeyTyped = 0;
        if ((auxKeyStates = getKeyTypedStates()) != 0) {

            // Later matches override earlier ones
            if ((auxKeyStates & 0x200100) != 0)
                lastKeyTyped = 8;

            if ((auxKeyStates & 0x400020) != 0)
                lastKeyTyped = 5;

            if ((auxKeyStates & 0x100004) != 0)
                lastKeyTyped = 2;

            if ((auxKeyStates & 0x40002) != 0)
                lastKeyTyped = 1;

            if ((auxKeyStates & 0x1000040) != 0)
                lastKeyTyped = 6;

            //Phone Key 1
            if ((auxKeyStates & 0x20000) != 0)
                lastKeyTyped = 49;

            //Phone Key 3
            if ((auxKeyStates & 0x80000) != 0)
                lastKeyTyped = 51;

            //Phone Key 7
            if ((auxKeyStates & 0x800000) != 0)
                lastKeyTyped = 55;

            //Phone Key 9
            if ((auxKeyStates & 0x2000000) != 0)
                lastKeyTyped = 57;

            //Phone Key 0
            if ((auxKeyStates & 0x10000) != 0)
                lastKeyTyped = 48;

            //Phone Key *
            if ((auxKeyStates & 0x400) != 0)
                lastKeyTyped = 42;

            //Phone Key #
            if ((auxKeyStates & 8) != 0)
                lastKeyTyped = 35;

            if ((auxKeyStates & 0x80000000) != 0)
                lastKeyTyped = Integer.MIN_VALUE;

            if ((auxKeyStates & 0x24000000) != 0)
                lastKeyTyped = 536870912;

            // Checked last, so it wins over the value set just above.
            if ((auxKeyStates & 0x8000000) != 0)
                lastKeyTyped = Integer.MIN_VALUE;

        }
    }

    private void setLastKeyReleased() {

        int auxKeyStates;
        lastKeyReleased = 0;

        if ((auxKeyStates = getKeyReleasedStates()) != 0) {

            // Later matches override earlier ones
            if ((auxKeyStates & 0x200300) != 0)
                lastKeyReleased = 8;

            if ((auxKeyStates & 0x480020) != 0)
                lastKeyReleased = 5;

            if ((auxKeyStates & 0x120004) != 0)
                lastKeyReleased = 2;

            if ((auxKeyStates & 0x40002) != 0)
                lastKeyReleased = 1;

            if ((auxKeyStates & 0x1000040) != 0)
                lastKeyReleased = 6;

            //Phone Key 7
            if ((auxKeyStates & 0x800000) != 0)
                lastKeyReleased = 55;

            //Phone Key 9
            if ((auxKeyStates & 0x2000000) != 0)
                lastKeyReleased = 57;

            //Phone Key 0
            if ((auxKeyStates & 0x10000) != 0)
                lastKeyReleased = 48;

            //Phone Key *
            if ((auxKeyStates & 0x400) != 0)
                lastKeyReleased = 42;

            //Phone Key #
            if ((auxKeyStates & 8) != 0)
                lastKeyReleased = 35;

            if ((auxKeyStates & 0x80000000) != 0)
                lastKeyReleased = Integer.MIN_VALUE;

            if ((auxKeyStates & 0x20000000) != 0)
                lastKeyReleased = 536870912;

        }
    }

    private final void paintReadyGo(Graphics g, int ID) {
        // Entities without F_USECLIPPING are not painted here.
        if ((!queryEntityFlagStatus(ID, F_USECLIPPING)))
            return;

        int posX = entityX0[ID] + entityX[ID];
        int posY = entityY0[ID] + entityY[ID];

        int ent = entityIds[ID];

        SpriteFrame[] gobset = getGobset(entityGobList[ID]);

        String text;
        int posA = 0;

        // Animation state keeps 8 ints per entity; slots 7 and 5 pick the sequence.
        selectAnimationStream(false, sequenceTable[animationGobBase[animationState[(ent << 3) + 7]]
                + animationState[(ent << 3) + 5]]);
        posA++;

        // A first stream value of 6 draws text 76 in a bordered box instead of sprites. Otherwise
        // that value is a part count, each part being three values: frame index (unsigned byte), x
        // offset and y offset.
        if (readAnimationValue(0) != 6) {
            int n;
            for (n = readAnimationValue(0) & 0xff, posA = 1; n-- > 0;) {
                int i = readAnimationValue(posA++) & 0xff;
                int xg = readAnimationValue(posA++);
                int yg = readAnimationValue(posA++);
                SpriteFrame spriteFrame = gobset[i];
                // The offsets are added to the shared frame only for this draw and undone right
                // after, so the gobset is left unchanged.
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

            // The box is centred on posX, with 4 px padding around the text.
            g.fillRect(posX - 4 - (w >> 1), posY - 4, (w) + 8, fontHeight + 4);
            g.setColor(0xffffff);
            g.drawRect(posX - 4 - (w >> 1), posY - 4, (w) + 8, fontHeight + 4);
            fontDrawString(g, text, posX, posY, 1 | (0x10));
        }

    }

    /*************************************************************************/
    private final void drawSplittedString(Graphics g, int i, int y) {
        String[] aux = new String[3];
        int temp;

        splitString(getText(i), aux, canvasW - 16);

        for (i = 0; i < 3 && aux[i] != null; i++) {

            temp = (canvasW - fontStringWidth(aux[i])) >> 1;
            // The first line sits one fontHeight above y, and at most three lines are drawn.
            fontDrawString(g, aux[i], temp, (y - fontHeight + i*fontHeight), 4 | (0x10));
        }
    }

    /*************************************************************************/
    private final void setScroll(boolean notInTheLastLine) {
        int i;

        // The up arrow is hidden at the top of the text.
        i = refIds[12];
        entityX0[i] = (canvasW - getEntityWidth(i)) >> 1;
        entityY0[i] = textScreenY - 5;
        setEntityFlag(i, F_USECLIPPING, true);

        if (textScreenFirstLineIndex <= 0)
            setEntityFlag(i, F_USECLIPPING, false);

        i = refIds[13];
        entityX0[i] = ((canvasW - getEntityWidth(i)) >> 1) + 1
                + getEntityWidth(i);

        if (notInTheLastLine)
            entityY0[i] = textScreenY + textScreenH - 3;
        else
            entityY0[i] = textScreenY + textScreenH + 6;

        setEntityFlag(i, F_USECLIPPING, true);

        // The down arrow is hidden once the end is shown or reached.
        if (textScreenFirstLineIndex >= textScreenNbrLines || textScreenReachedBottom)
            setEntityFlag(i, F_USECLIPPING, false);
    }

    /*************************************************************************/
    private final void readLokalizedTitle() {

        paintLokalizedLogo = false;
        // True only for el, ru and pl. Those load a localized logo and load logo_d once; other
        // languages clear both images.
        if (!(!GameMIDlet.languageCodes[GameMIDlet.currentLangIndex]
                .equals("el")
                && !GameMIDlet.languageCodes[GameMIDlet.currentLangIndex]
                .equals("ru") && !GameMIDlet.languageCodes[GameMIDlet.currentLangIndex]
                .equals("pl"))) {
            logoKim = getImage("logo__"
                    + GameMIDlet.languageCodes[GameMIDlet.currentLangIndex]);
            if (logoD == null)
                logoD = getImage("logo_d");
            paintLokalizedLogo = true;
        } else {
            logoKim = logoD = null;
        }
    }

}
