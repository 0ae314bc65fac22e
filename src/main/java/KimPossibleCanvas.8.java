import javax.microedition.lcdui.Graphics;

public class KimPossibleCanvas extends GameCanvas {
   // The current application state
   private static int currAppState = 0;
   // The current menu item
   private static int currMenuItem = 0;

   private static int[] mainOptionsTexts = {19, 97};

   private static int currLevel;

   // A list of all high score level data
   private static byte[] highscoreLevels;
   // A list of high score score data
   private static int[] highscorePoints;

   // The number picture width and height
   private static int largeNumbersWidth, largeNumbersHeight;

   // DialogText
   private static String textDialog[];

   // A list of reference IDs
   private static int refIds[];

   // The softkey 1 and 2 strings
   private static String cmd1String, cmd2String;

   // Entity ids, x0s, y0s, and (d)xs
   private static int entityIds[], entityX0[], entityY0[], entityX[];

   private static int waitPresskey;

   private static boolean blinkOn;

   // The main menu items
   private static int[] mainMenuItems = {90, 91, 92, 93, 94, 95, 96, 4};

   // The continue menu items
   private static int[] continueMenuItems = {85, 12};

   // The font height
   private static int fontHeight;

   private void gamePaint_MainMenu(Graphics g)
   {
      // Partial repaints skip this whole screen, so every state below only draws on a full
      // repaint.
      if (!isFullRepaint()) {
         return;
      }

      // Paint the background
      paintMainMenuBackgroud(g, 0, 0, 11, 11, true);

      // Draw all the entities
      for (int i = 0; i < entityIds.length; i++) {
         // State 7 hides the two entities held in refIds[5] and refIds[6].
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
         // Centers the text in a 14-pixel row, plus 2, e.g. fontHeight 10 gives (4 >> 1) + 2 = 4.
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

            // Rows are 14 pixels apart, so the eight main items end at y 12 + 7 * 14 = 110.
            startY += 14;
         }
      }

      // Switch based on the current state
      switch (currAppState) {
         case 4:
            // The prompt appears only once waitPresskey has reached zero, and then blinks with
            // blinkOn.
            if ((waitPresskey <= 0) && blinkOn) {
               String str = getText(0);
               int strWidth = fontStringWidth(str);
               fontDrawString(g, str, (canvasW - strWidth) >> 1, 128, Graphics.TOP | Graphics.LEFT);
            }
            break;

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
                  // Each column is centered in a 64-pixel half, and the right header sits 6 pixels
                  // further left than its values.
                  fontDrawString(g, str4, ((64 - fontStringWidth(str4)) >> 1) + 64 - 6, currY,
                        Graphics.TOP | Graphics.LEFT);

                  currY += fontHeight;

                  // From here on fontHeight is the font 1 height, but headerBottomY was already
                  // fixed with the font 2 height, so the frame mixes both: header in font 2 units,
                  // five rows in font 1 units.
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
                  // Stored points are shown ten times larger, e.g. 123 is drawn as "1230".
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
            // The top edge is split at frameStartx and frameEndX so it leaves a gap around the
            // title text.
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
               // With two options the first sits one line above the vertical center and the second
               // at the center.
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
            // The dialog array must hold a null after the last line; without it the loop reads
            // past the end and throws ArrayIndexOutOfBoundsException.
            for (int i = 0; textDialog[i] != null; i++) {
               int strX = (canvasW - fontStringWidth(textDialog[i])) >> 1;
               fontDrawString(g, textDialog[i], strX, currY, Graphics.TOP | Graphics.LEFT);
               currY += fontHeight + 2;
            }
            break;
         }

         case 18:
         {
            String str2 = getText(78);
            int strX = (canvasW - fontStringWidth(str2)) >> 1;
            int strY = (canvasH >> 1) - fontHeight;

            fontDrawString(g, str2, strX, strY, Graphics.TOP | Graphics.LEFT);

            strY += fontHeight;

            String str3 = getText(79);
            strX = (canvasW - fontStringWidth(str3)) >> 1;
            // The second increment leaves an empty line, e.g. canvasH 160 and fontHeight 10 put
            // the three lines at y 70, 90 and 100.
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
            // Bottom anchoring puts the text just above the vertical center.
            fontDrawString(g, getText(98), canvasW >> 1, canvasH >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            break;

         case 22:
         {
            // Draw the dialog lines below the entity
            int currY = getEntityY(refIds[7]) + getEntityHeight(refIds[7]) + fontHeight;
            // Same rule as the top-aligned dialog: textDialog needs a null entry after its last
            // line.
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

      if (!isFullRepaint()) {
         int clipEntity = refIds[0];
         int clipEntityWidth = getEntityWidth(clipEntity) + 2;
         // The partial clip runs from just left of entity refIds[0] to the right screen edge.
         setGameClip(g, entityX0[clipEntity] - (clipEntityWidth >> 1) - 1, 0, canvasW, canvasH);
      }

      // The fence item
      int fenceItem = refIds[1];

      // The fence width
      final int fenceWidth = getEntityWidth(fenceItem);

      // The fence height
      final int fenceHeight = getEntityHeight(fenceItem);

      // Entities 0 and 1 are indexed directly here, not through refIds, and are reset to the top
      // on every paint because the loop below leaves them fenceRows * fenceHeight lower.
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

      g.setColor(0xFF939498);
      int fenceX = (canvasW - fenceWidth) >> 1;
      // Three-pixel grey strips along both inner edges of the fence.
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

         // Below level 10 the clip grows by one text line under the sheet.
         if (currLevel < 10) {
            clipH += fontHeight + 1;
         }

         // Set the game clip
         setGameClip(g, clipX, clipY, clipW, clipH);

         // Background tiles are 12 pixels, and the +1 on the stop values includes the tile holding
         // the clip's far edge, e.g. clipY 50 and clipH 30 give rows 4 to 6, passed as 4 and 7.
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
}
