import javax.microedition.lcdui.Graphics;

public class KimPossibleCanvas extends GameCanvas {
  private static int currAppState;
  private static boolean minigameScheduled;
  private static int waitEndAnim;
  private static int currLevel;
  private static byte[] bestGameScores;
  private static int totalResult;
  private static int levelScore;
  private static int currDialog;
  private static String[] wadeDialog;
  private static String[] textDialog;
  private static int dialogTitle = -1;
  private static int dialogTile = -1;
  private static int[] refIds;
  private static int[] entityIds;
  private static int[] entityX0;
  private static int[] entityY0;
  private static int[] entityX;
  private static int holdKeyTime0;
  private static int fadeIncrement;
  private static boolean blinkOn;
  private static int textScreenX;
  private static int textScreenY;
  private static int textScreenW;
  private static int textScreenH;
  private static String[] textLine;
  private static int textScreenNbrLines;
  private static int textScreenFirstLineIndex;
  private static int fontHeight;

  private void gamePaint_Dialog(Graphics g) {
    switch(currAppState) {
      case 14:
        if(isFullRepaint()) {
          paintMainMenuBackgroud(g, 0, 0, 11, 11, false);
          // This assumes the header entities have consecutive ids from refIds[0] to refIds[5].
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
          // Without a title, only the text body and the two entities are drawn.
          if(dialogTitle == -1) {
            return;
          }

          setCurrentFont(2);
          int xi = refIds[0];
          int xSpecialFrame = getEntityX(xi) + getEntityWidth(xi);
          int ySpecialFrame = 5;
          // The title is split only while the first slot is empty, so later repaints reuse the
          // cached lines.
          if(textDialog[0] == null) {
            splitString(getText(dialogTitle), textDialog, canvasW - xSpecialFrame - 16);
          }

          // Drawing stops at the first null entry.
          for(int i = 0; textDialog[i] != null; ++i) {
            // Centers each line in the area right of the header entity, since >> binds looser than
            // -. With canvasW 176, xSpecialFrame 60 and width 40, x is 60 + (116 - 40) / 2 = 98.
            xi = xSpecialFrame + ((canvasW - xSpecialFrame) - fontStringWidth(textDialog[i]) >> 1);
            fontDrawString(g, textDialog[i], xi, ySpecialFrame, 20);
            ySpecialFrame += fontHeight + 2;
          }

          if(dialogTile != -1) {
            if(dialogTitle == 44) {
              // tile right-aligned, with a double yellow line leading to it
              xi = canvasW - 8;
              g.setColor(15645440);
              g.drawLine(xi - 60, ySpecialFrame - 2, xi - getEntityWidth(dialogTile), ySpecialFrame - 2);
              g.drawLine(xi - 60, ySpecialFrame + 2, xi - getEntityWidth(dialogTile), ySpecialFrame + 2);
              g.setColor(16776960);
              g.drawLine(xi - 60, ySpecialFrame - 1, xi - getEntityWidth(dialogTile), ySpecialFrame - 1);
              g.drawLine(xi - 60, ySpecialFrame + 1, xi - getEntityWidth(dialogTile), ySpecialFrame + 1);
              entityX0[dialogTile] = xi;
              entityY0[dialogTile] = ySpecialFrame + 1;
              paintEntity(dialogTile, g, 2);
            } else {
              entityX0[dialogTile] = xSpecialFrame + ((canvasW - xSpecialFrame) - getEntityWidth(dialogTile) >> 1);
              entityY0[dialogTile] = ySpecialFrame;
              paintEntity(dialogTile, g, 0);
            }
          }

          return;
        }
        // A partial repaint in state 14 draws nothing.
        break;
      case 15:
        if(isFullRepaint()) {
          paintMainMenuBackgroud(g, 0, 0, 11, 11, false);
          if(minigameScheduled) {
            if(wadeDialog != null) {
              setCurrentFont(2);
              String s = getText(dialogTitle);
              fontDrawString(g, s, canvasW - fontStringWidth(s) >> 1, 12, 20);
              // This local shadows the static fontHeight and is really the y cursor for the Wade
              // lines, starting at textScreenY. The step below uses the static field by its class
              // name to advance it.
              int fontHeight = textScreenY;
              setCurrentFont(1);

              for(int i = textScreenFirstLineIndex; i < wadeDialog.length; ++i) {
                if(wadeDialog[i] != null) {
                  int x = canvasW - fontStringWidth(wadeDialog[i]) >> 1;
                  fontDrawString(g, wadeDialog[i], x, fontHeight, 20);
                  fontHeight += KimPossibleCanvas.fontHeight + 2;
                  // Lines stop once the cursor reaches 12 px above the text area's bottom. Any
                  // later lines are not drawn, even if they are non-null.
                  if(fontHeight >= textScreenY + textScreenH - 12) {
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

            for(int i = 0; i < 17; ++i) {
              paintEntity(refIds[2], g, 0);
              entityX[refIds[2]] += entityWidth;
            }

            // After the loop the strip's x is 17 entity widths, so refIds[3] is placed right after
            // the last tile.
            entityX[refIds[3]] = entityX[refIds[2]];
            paintEntity(refIds[3], g, 0);
            paintEntity(refIds[0], g, 0);
            paintEntity(refIds[1], g, 0);
            setCurrentFont(2);
            int x = 5 + getEntityWidth(refIds[0]);
            int y = entityY0[refIds[3]] + (getEntityHeight(refIds[3]) - fontHeight >> 1) + 2;
            StringBuffer bufLevel = new StringBuffer(getText(26));
            bufLevel.append(" ");
            bufLevel.append(currLevel + 1);
            fontDrawString(g, bufLevel.toString(), x, y, 20);
            y = getEntityHeight(refIds[0]) + 2;
            String resultTitle = getText(30);
            fontDrawString(g, resultTitle, canvasW - fontStringWidth(resultTitle) >> 1, y, 20);
            y += fontHeight + 2;
            setCurrentFont(1);
            bufLevel = new StringBuffer(getText(31));
            bufLevel.append(" ");
            bufLevel.append(levelScore);
            bufLevel.append(" ");
            bufLevel.append(getText(34));
            fontDrawString(g, bufLevel.toString(), 4, y, 20);
            bufLevel = new StringBuffer();
            // Scores are shown multiplied by 10, so a stored 7 displays as 70.
            bufLevel.append(levelScore * 10);
            String levelStr = bufLevel.toString();
            fontDrawString(g, levelStr, canvasW - fontStringWidth(levelStr) - 4, y, 20);
            y += fontHeight + 2;
            fontDrawString(g, getText(32), 4, y, 20);
            bufLevel = new StringBuffer();
            bufLevel.append(bestGameScores[currLevel] * 10);
            levelStr = bufLevel.toString();
            fontDrawString(g, levelStr, canvasW - fontStringWidth(levelStr) - 4, y, 20);
            y += fontHeight + 2;
            fontDrawString(g, getText(33), 4, y, 20);
            bufLevel = new StringBuffer();
            bufLevel.append(totalResult * 10);
            levelStr = bufLevel.toString();
            fontDrawString(g, levelStr, canvasW - fontStringWidth(levelStr) - 4, y, 20);
          }
        }

        setCurrentFont(2);
        // xTitle holds the font height, not an x position.
        int xTitle = fontHeight;
        int ySpecialFrame = canvasH - xTitle;
        // This runs on every repaint of state 15, not just full ones. Only the bottom band is
        // cleared and redrawn, so toggling blinkOn flashes the prompt without repainting the
        // screen.
        setGameClip(g, 0, ySpecialFrame - 2 - 1, canvasW, xTitle + 2);
        paintMainMenuBackgroud(g, 0, 0, 11, 11, false);
        if(blinkOn) {
          String specialKeyTitle = getText(0);
          int xSpecialFrame = canvasW - fontStringWidth(specialKeyTitle) >> 1;
          fontDrawString(g, specialKeyTitle, xSpecialFrame, ySpecialFrame, 20);
        }

        resetGameClip(g);
        return;
      case 16:
        int xi;
        int yi;
        // While waitEndAnim is nonzero, the whole screen is one flat fill in the color held in
        // holdKeyTime0.
        if(waitEndAnim != 0) {
          g.setColor(holdKeyTime0);
          g.fillRect(0, 0, canvasW, canvasH);
        } else {
          // setColor ignores the top byte, so these negative values only carry their low 24 bits.
          int c0 = -13408615;
          int c1 = -9397048;
          int c3 = -14992291;
          int c4 = -2693900;
          int i = 0;
          g.setColor(c0);
          g.fillRect(0, 0, canvasW, canvasH);
          // frame border
          c0 = c1;
          xi = 3;
          yi = 3;
          g.setColor(c0);
          g.fillRect(xi, yi, canvasW - 6, 2);
          xi = canvasW - 4;
          yi = 3;
          // The frame ends 14 px above the bottom, leaving a strip below it.
          g.fillRect(xi, yi, 2, canvasH - 6 - 14);
          xi = 3 - 1;
          yi = 3;
          g.fillRect(xi, yi, 2, canvasH - 6 - 14);
          xi = 3;
          yi = canvasH - 6 - 14 + 2 - 1;
          g.fillRect(xi, yi, canvasW - 6, 2);
          g.setColor(c3);
          g.drawLine(5, 5, canvasW - 5, 5);
          g.drawLine(4, 5, 4, canvasH - 6 - 14);
          g.setColor(c4);
          g.drawLine(4, canvasH - 6 - 14, canvasW - 5, canvasH - 6 - 14);
          g.drawLine(canvasW - 4, 5, canvasW - 4, canvasH - 6 - 14);
          // The clip is reset to the full canvas before the entities are painted.
          g.setClip(0, 0, canvasW, canvasH);

          // Every entity is painted by index, not just the refIds range.
          for(i = 0; i < entityIds.length; ++i) {
            paintEntity(i, g, 0);
          }

          setCurrentFont(1);
          if(wadeDialog == null) {
            return;
          }

          textScreenX = 5;

          int x;
          int x1;
          int w2;
          int i1;
          int i2;
          if(currDialog >= 5) {
            // scrolling text
            i = 0;
            x1 = getEntityHeight(refIds[3]) + 8;
            w2 = textScreenW;
            i1 = canvasH - x1 - 6 - 14 - 2;
            setGameClip(g, 5, x1, w2, i1);
            setCurrentFont(1);
            // Text starts at the bottom edge of the clip and moves up as fadeIncrement grows. With
            // x1 40, i1 100 and fadeIncrement 30, the first line is at y 110.
            textScreenY = x1 + i1 - fadeIncrement;

            for(i = 0; i < textScreenNbrLines; ++i) {
              if(textLine[i] != null) {
                x = 0;
                // Anchor 17 is HCENTER|TOP, so x is the center of each line. Elsewhere 20 is
                // TOP|LEFT.
                x = 5 + (textScreenX + textScreenW - 4 >> 1);
                fontDrawString(g, textLine[i], x, textScreenY, 17);
                textScreenY += fontHeight;
              }
            }

            resetGameClip(g);
          } else {
            x = 13;
            // Dialogs 2 to 4 start their text just below the refIds[0] entity instead of at y 13.
            if(currDialog > 1 && currDialog < 5) {
              i1 = refIds[0];
              x = getEntityHeight(i1) + 2;
            }

            textScreenY = x;
            textScreenH = canvasH - textScreenY - 30;
            drawTextScreen(g, false);
            i2 = refIds[4];
            entityX0[i2] = canvasW - getEntityWidth(i2) >> 1;
            entityY0[i2] = textScreenY - 2;
            paintEntity(i2, g, 0);
            i2 = refIds[5];
            // refIds[5] is placed one pixel past one entity width to the right of its centered
            // position.
            i = (canvasW - getEntityWidth(i2) >> 1) + 1 + getEntityWidth(i2);
            entityX0[i2] = i;
            entityY0[i2] = canvasH - 20;
            paintEntity(i2, g, 0);
          }
        }
    }

  }

}
