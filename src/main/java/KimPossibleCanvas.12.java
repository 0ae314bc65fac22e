import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

public class KimPossibleCanvas
	extends GameCanvas
{
	private static boolean storyMode;
	private static boolean gameOver;
	private static int waitEndAnim;
	private static boolean saveRequest;
	private static int currLevel;
	private static int maxActualLevel;
	private static int batLifes;

	private static byte[] bestGameScores;
	private static byte[] unlockLevelsStatus;
	private static byte[] highscoreLevels;
	private static int[] highscorePoints;
	private static int totalResult;
	private static int cursorCol;
	private static int cursorRow;
	private static byte[] bgMapFlags;
	private static int kimRow;
	private static int kimCol;
	private static int kimPrevRow;
	private static int kimPrevCol;
	private static boolean kimHitOrShield;
	private static int toolRow;
	private static int toolCol;
	private static int toolTime0;
	private static int toolActiveDelay;
	private static boolean toolBlinkOn;
	private static int toolId;
	private static int toolStatus;
	private static int toolImgWidth;
	private static int toolImgHeight;
	private static int[] laserProps;
	private static int laserState;
	private static int countLaser;
	private static int countCreatLaser;
	private static int waitLaserDrizzling;

	private static final int[] levelDifficult =
	{
		2000, 2000, 2000, 2000, 2000
	};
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
	private static boolean updateGameTime;
	private static int lifes;
	private static byte[] initMap;
	private static int currDialog;
	private static boolean updateDialog;
	private static int bgdCorrection = 0;
	private static int dialogIndex;
	private static byte[] dialogSizes;
	private static boolean redrawHud;
	private static int[] refIds;
	private static int[] entityX0;
	private static int[] entityY0;
	private static boolean blinkOn;
	private static boolean cheatsEnabled = false;
	private static Random randomClass;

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
			// Each level's dialogIndex starts where the previous block ends. Level 0 uses
			// 2+2+1+1+2 = 8 lines, so level 1 starts at 8, and each later block of 2 adds 2.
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

	private void addHighscore(final int level, final int points)
	{
		if (points == 0)
		{
			return;
		}
		for (int k = 0; k < 5; k++)
		{
			// An identical level and score pair is not added twice.
			if (points == highscorePoints[k] && level == highscoreLevels[k])
			{
				return;
			}
		}
		int slot = -1;
		// The list is kept sorted in descending order. Using >= puts a new score above an equal
		// older one. For example, inserting 60 into [90,70,50,40,10] gives slot 2 and
		// [90,70,60,50,40]; the last entry drops off.
		for (int m = 0; m < 5 && slot == -1; m++)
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
			// Levels below 50 are stored one lower, and the result is capped at 50.
			highscoreLevels[slot] = (byte) ((level < 50) ? (level - 1) : level);
			if (highscoreLevels[slot] > 50)
			{
				highscoreLevels[slot] = 50;
			}
			saveRequest = true;
		}
	}

	private void runGame()
	{
		// Starting a level unlocks it.
		unlockLevelsStatus[currLevel] = 1;
		int stateId = 2;
		if (levelHasBriefing())
		{
			stateId = 14;
		}
		registerStateChange(stateId, 0);
	}

	private void newGame(final boolean startFresh)
	{
		storyMode = true;
		totalResult = 0;
		int stateId = 11;
		// A saved game is offered only when startFresh is false.
		if (!startFresh && isAnythingSaved())
		{
			stateId = 13;
		}
		registerStateChange(stateId, 0);
	}

	private void runLevel()
	{
		changeLevel(false, false);
		// Accumulate the best scores of all levels before the current one
		for (int level = 0; level < bestGameScores.length && level < currLevel; level++)
		{
			// Scores are signed bytes, so stored values of 128 and above read as negative and are
			// skipped.
			if (bestGameScores[level] > 0)
			{
				totalResult += bestGameScores[level];
			}
		}
	}

	private void changeLevel(boolean advance, boolean restart)
	{
		registerAudioRequest(2, -1, false);
		if (advance)
		{
			currLevel++;
		}
		final int nextLevel = currLevel + 1;
		// The highest selectable level is one past the current one, capped at 50. With cheats
		// enabled it is always 50.
		maxActualLevel = nextLevel;
		if (cheatsEnabled)
		{
			maxActualLevel = 50;
		}
		if (maxActualLevel > 50)
		{
			maxActualLevel = 50;
		}
		// Advancing past level 49 clamps to 49 and goes to state 6 instead of starting a level.
		if (nextLevel > 50)
		{
			currLevel = 49;
			registerStateChange(1, 6);
			return;
		}
		if (advance)
		{
			runGame();
			return;
		}
		registerStateChange(1, 2);
	}

	private void loadAllLevels()
	{
		try
		{
			final byte[] resourceBytes = getResourceBytes(1025);
			DataInputStream stream;
			numRows = (stream = new DataInputStream(new ByteArrayInputStream(resourceBytes))).readInt();
			numColumns = stream.readInt();
			int levelSize;
			// Each level record holds numRows*numColumns map bytes, then 3 step-change bytes, then
			// 1 step-limit byte. Fifty records follow the two leading ints at byte offset 8. For
			// example, an 8x7 map gives 60 bytes per level and 3000 bytes in all.
			initMap = new byte[(levelSize = numColumns * numRows + 3 + 1) * 50];
			System.arraycopy(resourceBytes, 8, initMap, 0, initMap.length);
			currMap = new byte[numRows * numColumns];
			currStepChange = new byte[3];
		}
		catch (Exception e)
		{
		}
	}

	private void loadLevel()
	{
		final int cellsPerLevel = numColumns * numRows + 3 + 1;
		int offset = currLevel * cellsPerLevel;
		for (int row = 0; row < numRows; row++)
		{
			for (int col = 0; col < numColumns; col++)
			{
				final int index = row * numColumns + col;
				currMap[index] = initMap[offset++];
				// Type 3 gives the cursor start cell. If several cells have it, the last one
				// scanned wins.
				if (currMap[index] == 3)
				{
					cursorCol = col;
					cursorRow = row;
				}
				if (currMap[index] != 6)
				{
					// Bit 0x10 marks a cell for redraw. Type-6 cells never get it.
					currMap[index] |= 0x10;
				}
			}
		}
		for (int k = 0; k < 3; k++)
		{
			currStepChange[k] = initMap[offset++];
		}
		stepLimit = initMap[offset];
	}

	private void initLevel()
	{
		lifes = 3;
		switch (currLevel)
		{
			default:
				// Levels up to 34 get 60, levels 35-44 get 50, and higher levels get 40.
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
		if (currLevel < 24 && currLevel != 14)
		{
			// Entries 0-1 are x centres of tile columns and entries 2-3 are y centres of tile
			// rows. For example, with tileWidth 16, column 2 is centred at mapBaseX + 40.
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
		for (int idx = 0; idx < 11 * 11; idx++)
		{
			bgMapFlags[idx] = 0;
		}
		for (int row = 0; row < numRows; row++)
		{
			for (int col = 0; col < numColumns; col++)
			{
				int cellType;
				if ((cellType = getCellType(row, col)) != 6)
				{
					final int x = col * tileWidth + mapBaseX;
					final int y = row * tileHeight + mapBaseY;
					// Flag 1 marks background cells hidden under a map tile. setBackgroundFlag
					// never adds flags to these cells.
					setBackgroundFlag(x, y, x, y, 1);
				}
			}
		}
		// This must run after the flag-1 pass, so that only uncovered cells are marked with 0x2
		// for redraw.
		resetBackgroudStatus(false);
	}

	private void resetBackgroudStatus(boolean force)
	{
		for (int idx = 0; idx < 11 * 11; idx++)
		{
			if (!queryBackgroundFlag(idx, 1) || force)
			{
				bgMapFlags[idx] |= 0x2;
			}
		}
	}

	private void cleanupBackground()
	{
		for (int idx = 0; idx < 11 * 11; idx++)
		{
			if (queryBackgroundFlag(idx, 2))
			{
				bgMapFlags[idx] &= ~0x2;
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
		// Screen x is shifted by 2 and y by bgdCorrection into the 11x11 grid of 12-pixel cells.
		// Coordinates are clamped to 0..131.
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
		// A degenerate span covers only the start cell, and its end is not clamped.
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
				if (!queryBackgroundFlag(idx, 1))
				{
					bgMapFlags[idx] |= (byte) flag;
				}
			}
		}
	}

	private void playerAction(final int type, final int amount)
	{
		switch (type)
		{
			case 1:
				batLifes -= amount;
				if (batLifes < 0)
				{
					batLifes = 0;
					return;
				}
				break;
			case 2:
				batLifes += amount;
				if (batLifes > 9)
				{
					batLifes = 9;
					return;
				}
				break;
			case 3:
				// Game over happens only when lifes falls below 0, so play continues at 0 lifes.
				lifes -= amount;
				if (lifes < 0)
				{
					lifes = 0;
					blinkOn = true;
					gameOver = true;
					setRightCommands(getText(6));
					setLeftCommands(getText(5));
					setEntityFlag(refIds[28], 2, true);
					registerAudioRequest(1, 3, false);
					return;
				}
				break;
			case 4:
				lifes += amount;
				if (lifes > 9)
				{
					lifes = 9;
					return;
				}
				break;
			case 5:
				blinkOn = true;
				gameOver = true;
				setRightCommands(getText(6));
				setLeftCommands(getText(5));
				setEntityFlag(refIds[28], 2, true);
				registerAudioRequest(1, 3, false);
				break;
		}
	}

	private void manageTools(final int elapsed)
	{
		toolTime0 += elapsed;
		switch (toolStatus)
		{
			// The tool state machine runs in order: 0 waits to spawn, 1 plays the flash animation,
			// 2 leaves the tool on the board, and 3 waits briefly after Kim picks it up.
			case 0:
			{
				toolId = -1;
				// gameTime is an int, so this is true only at exactly 55.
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
					if (toolTime0 > 200)
					{
						toolTime0 = 0;
						int rnd = KimPossibleCanvas.randomClass.nextInt();
						rnd &= 0x7FFFFFF;
						// The mask keeps the random value non-negative, so slot runs from 0 to
						// 1999 with the current table. Only slots below 56 spawn a tool, so each
						// roll has about a 56 in 2000 chance. The index currLevel / 10 maps levels
						// 0..49 onto the five table entries.
						final int slot = rnd % KimPossibleCanvas.levelDifficult[currLevel / 10];
						if (slot < 56)
						{
							// For example, with 8 rows and 7 columns, slot 55 gives row 6 and col
							// 6.
							final int row = slot / KimPossibleCanvas.numRows;
							final int col = slot % KimPossibleCanvas.numColumns;
							int cellType;
							if ((cellType = getCellType(row, col)) != 6 && cellType != 3 && cellType != 4)
							{
								KimPossibleCanvas.toolRow = row;
								KimPossibleCanvas.toolCol = col;
								// Slots 0-2 give tool 0, 3-24 give tool 1 (tool 3 before level
								// 15), 25-34 give tool 2, and 35-55 give tool 3.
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
					toolStatus = 1;
					toolTime0 = 0;
					toolBlinkOn = true;
					return;
				}
				break;
			}
			case 1:
			{
				final int cellX = KimPossibleCanvas.mapBaseX + toolCol * KimPossibleCanvas.tileWidth;
				final int cellY = KimPossibleCanvas.mapBaseY + toolRow * KimPossibleCanvas.tileHeight;
				setCellDirty(cellX, cellY, cellX, cellY);
				if (toolTime0 > 150)
				{
					toolTime0 = 0;
					toolBlinkOn = !toolBlinkOn;
				}
				// A false return means the flash animation has finished and the tool now appears
				// on the board.
				if (!updateEntity(KimPossibleCanvas.refIds[17], elapsed))
				{
					setEntityFlag(KimPossibleCanvas.refIds[17], 2, false);
					setEntityFlag(KimPossibleCanvas.refIds[16] + toolId, 2, true);
					toolTime0 = 0;
					toolBlinkOn = false;
					toolStatus = 2;
					toolActiveDelay = 3000;
					if (toolId == 2)
					{
						toolActiveDelay = 5000;
					}
					// If Kim already stands on the cell, the tool is taken at once.
					if (toolRow == kimRow && toolCol == kimCol)
					{
						pickupTool(true, false);
						toolStatus = 3;
						return;
					}
				}
				break;
			}
			case 2:
				if (toolCol != -1 && toolRow != -1)
				{
					final int cellX = KimPossibleCanvas.mapBaseX + toolCol * KimPossibleCanvas.tileWidth;
					final int cellY = KimPossibleCanvas.mapBaseY + toolRow * KimPossibleCanvas.tileHeight;
					setCellDirty(cellX, cellY, cellX, cellY);
				}
				// The tool expires here. For tool 2 this triggers the area effect, because byKim
				// is false.
				if (toolTime0 > toolActiveDelay)
				{
					pickupTool(false, true);
					updateGameTime = true;
					toolStatus = 0;
					return;
				}
				break;
			case 3:
				if (toolTime0 > 200)
				{
					removeToolFromBoard();
					toolId = -1;
					toolStatus = 0;
				}
				break;
		}
	}

	private void pickupTool(final boolean byKim, final boolean removeTool)
	{
		if (toolStatus == 0)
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
					playerAction(2, 1);
				}
				break;
			case 2:
				if (!byKim)
				{
					for (int dRow = -1; dRow < 2; dRow++)
					{
						for (int dCol = -1; dCol < 2; dCol++)
						{
							final int nRow = toolRow + dRow;
							final int nCol = toolCol + dCol;
							// The 3x3 area around the tool is clipped to rows 0..7 and columns
							// 0..6.
							if (nRow >= 0 && nRow <= 7 && nCol >= 0)
							{
								if (nCol > 6)
								{
									continue;
								}
								int cellType;
								if ((cellType = getCellType(nRow, nCol)) >= 0 && cellType <= 2)
								{
									// This cycles the type as 0 to 1, 1 to 0 and 2 to 0. Other
									// types are left alone.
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
					// The game timer stops while tool 3 is active.
					toolActiveDelay = 9999;
					updateGameTime = false;
					blinkOn = true;
					redrawHud = true;
				}
				break;
		}
		if (removeTool)
		{
			removeToolFromBoard();
			// When Kim picks up tool 3, toolId is kept, so the effect stays known while the timer
			// is paused.
			if (toolId != 3 || (toolId == 3 && !byKim))
			{
				toolId = -1;
			}
		}
	}

	private void removeToolFromBoard()
	{
		if (toolStatus == 0)
		{
			return;
		}
		toolCol = (toolRow = -1);
		// This reads toolId, so callers must clear toolId only after this call.
		final int entityIndex = KimPossibleCanvas.refIds[16] + toolId;
		KimPossibleCanvas.entityX0[entityIndex] = 0;
		KimPossibleCanvas.entityY0[entityIndex] = 0;
		final int flashEntity = KimPossibleCanvas.refIds[17];
		KimPossibleCanvas.entityX0[flashEntity] = 0;
		KimPossibleCanvas.entityY0[flashEntity] = 0;
		setEntityFlag(KimPossibleCanvas.refIds[16] + toolId, 2, false);
	}

	private void setCellType(final int row, final int col, final int type)
	{
		// The type lives in the low 4 bits. The high bits, including the 0x10 redraw bit, are
		// kept.
		KimPossibleCanvas.currMap[row * KimPossibleCanvas.numColumns + col] &= ~0xF;
		KimPossibleCanvas.currMap[row * KimPossibleCanvas.numColumns + col] |= (byte) type;
	}

	private void cleanupCells()
	{
		for (int index = 0; index < KimPossibleCanvas.currMap.length; index++)
		{
			if ((KimPossibleCanvas.currMap[index] & 0x10) != 0x0)
			{
				KimPossibleCanvas.currMap[index] &= ~0x10;
			}
		}
	}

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
		// Pixel coordinates relative to the map are clamped to the board before being converted
		// into tile indices.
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
				// Type-6 cells are never marked for redraw.
				if (getCellType(row, col) != 6)
				{
					final int index = row * KimPossibleCanvas.numColumns + col;
					KimPossibleCanvas.currMap[index] |= 0x10;
				}
			}
		}
	}
}
