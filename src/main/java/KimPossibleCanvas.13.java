import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class KimPossibleCanvas extends GameCanvas {

	public static final int LEVELS = 50;
	private static final int STORAGE_VERSION = 1;

	private static final int MINIGAME_INIT_LIFES = 5;
	private static final int MINIGAME_INIT_LEVEL = 100;
	private static final int MINIGAME_INIT_LEVEL_BONUS = 5;

	private static int currAppState;
	private static int currMenuItem;
	private static int currMaxMenuItem;

	// Save Resources
	private static boolean anythingSaved;

	/**
	 * "Story" Mode Enabled (Disabled By Default)
	 */
	private static boolean storyMode;
	private static boolean gamePaused;
	private static boolean saveRequest;

	private static int currLevel;
	private static int maxActualLevel;
	private static int eggGameStatus;
	private static int eggCurrentLevel;
	private static int eggLife;
	private static int eggCurrPlaform;
	private static int eggStatus;
	private static int[] eggPlaformX;
	private static int[] eggPlaformY;
	private static int[] eggPlaformIncX;
	private static int eggPlaformFlags;
	private static int eggBatLifes;
	private static int batLifes;
	private static int batPerMinigame;
	private static int minigameScore;
	private static int minigameBestScore;
	private static byte[] bestGameScores;
	private static byte[] unlockLevelsStatus;
	private static byte[] highscoreLevels;
	private static int[] highscorePoints;
	private static int totalResult;

	/**
	 * Indices into refIds
	 */
	public static final int ANI_KIM_NORMAL = 12;
	public static final int ANI_KIM_HIT = 13;
	public static final int ANI_KIM_GRAB = 14;
	public static final int ANI_LASER = 24;
	public static final int ANI_LIGHTNING = 25;
	public static final int ANI_LIGHTNING_SCREEN = 26;

	private static int kimStatus;
	private static int kimDir;
	private static boolean kimNeedFlipRendering;
	private static int waitLaserDrizzling;

	private static int numRows;
	private static int numColumns;
	private static byte[] currMap;

	/**
	 * Values stored in currMap
	 */
	private static final int BITS_CELL_TYPE = 0x0000000f;
	private static final int CELL_EMPTY = 0;
	private static final int CELL_WALL = 1;
	private static final int CELL_STATE_DIRTY = 0x00000010;

	private static byte[] dialogSizes;
	private static int[] refIds;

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

	private static byte[] entityFlags;
	private static int[] entityIds;
	private static byte[] entityGobList;
	private static int[] entityX0;
	private static int[] entityY0;
	private static int[] entityX;
	private static int[] entityY;

	private static int holdKeyTime0;

	private static SoundPlayer mediaManager;

	/**
	 * Animation slots - the lowest free slot is reserved first
	 */
	private static byte[] animationSlots;

	private static int[] _xywh = new int[4];

	/**
	 * Cheats Activation Flag
	 */
	private static boolean cheatsEnabled = false;

	private boolean isCellDirty(int cel, int col) {
		// currMap is row-major: the cell index is row * numColumns + column.
		if (0 != (currMap[cel * numColumns + col] & CELL_STATE_DIRTY))
			return true;
		else
			return false;
	}

	private int getCellType(int idx) {
		return currMap[idx] & BITS_CELL_TYPE;
	}

	private int getCellType(int cel, int col) {
		return currMap[cel * numColumns + col] & BITS_CELL_TYPE;
	}

	private void setKimStatus(int status, int dir) {
		int id = refIds[ANI_KIM_NORMAL];
		int resAnim = -1;
		boolean entityNeedAdjust = false;
		switch (status) {
		case 0:
			resAnim = 11;
			entityNeedAdjust = true;
			break;

		case 1:
			resAnim = 10;
			entityNeedAdjust = true;
			break;

		case 2:
			resAnim = 4;
			// Direction 5 reuses the default animation mirrored. The flip flag is only updated for
			// statuses 2 and 3, so statuses 0 and 1 keep the previous flip.
			kimNeedFlipRendering = (dir == 5);
			switch (dir) {
			case 1:
				resAnim = 5;
				break;

			case 6:
				resAnim = 6;
				break;
			}
			entityNeedAdjust = true;
			break;

		case 3:
			resAnim = 7;

			kimNeedFlipRendering = (dir == 5);
			switch (dir) {
			case 1:
				resAnim = 8;
				break;

			case 6:
				resAnim = 9;
				break;
			}
			entityNeedAdjust = true;
			break;
		}

		// An unknown status is still recorded, but the animation and flag 8 are left unchanged.
		kimStatus = status;
		kimDir = dir;
		if (resAnim != -1) {
			setEntityAnimation(id, 4097, resAnim, entityNeedAdjust);

			setEntityFlag(id, 8, true);
		}
	}

	private void newMinigame() {
		registerAudioRequest(2, -1, false);

		eggGameStatus = 1;
		if (storyMode) {
			holdKeyTime0 = 1;
			eggGameStatus = 2;
		}
		// Allocated before restartMinigame, which writes into them; after resetMinigame nulls
		// them, restartMinigame would fail until they are allocated again.
		eggPlaformX = new int[5];
		eggPlaformY = new int[5];
		eggPlaformIncX = new int[5];
		eggPlaformFlags = 0;

		restartMinigame();
		registerStateChange(3, 0);
	}

	private void restartMinigame() {
		int i;

		i = 0;
		for (; i < 5;) {
			eggPlaformX[i] = getRandomInt(0, 60) + 24;
			// Platform heights are fixed at 168, 116, 64, 12 and -40, top to bottom for i = 0..4.
			eggPlaformY[i] = 168 - (i * 52);
			eggPlaformIncX[i] = getRandomInt(1, 3);
			i++;
		}

		i = 0;
		for (; i < 5; i++) {
			// Only y = 64 lies strictly between 12 and 96, so the start platform is always index
			// 2.
			if (eggPlaformY[i] > 12 && eggPlaformY[i] < 96) {
				eggCurrPlaform = i;
				break;
			}
		}

		eggBatLifes = 0;
		batPerMinigame = 0;
		minigameScore = 0;
		eggLife = MINIGAME_INIT_LIFES;

		// Outside story mode the minigame starts at 100. In story mode levels 0-9 give 5, 10-19
		// give 10 and so on up to 25 for 40-49; currLevel 50 keeps 100.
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

	private void endGame() {
		registerAudioRequest(2, -1, false);

		if (storyMode)
			registerStateChange(1, 3);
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
		// The result is a count of selectable levels: the highest unlocked index 7 with currLevel
		// 3 gives 8.
		maxActualLevel = unlocked > currLevel ? unlocked : currLevel;
		maxActualLevel++;
		if (cheatsEnabled)
			maxActualLevel = LEVELS;

		// Saving is deferred through this flag rather than done here.
		saveRequest = true;
	}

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
		// Entities refIds[2] and refIds[15] each start a run of ten consecutive entity slots, all
		// hidden here.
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

		registerAudioRequest(1, 3, false);
	}

	private void resetMinigame() {
		eggPlaformX = null;
		eggPlaformY = null;
		eggPlaformIncX = null;
	}

	/**
	 * True as soon as any cell is empty or wall; false only when every cell has another type, or
	 * the map has no cells.
	 */
	private boolean exitLocked() {
		boolean needBlocked = false;

		for (int i = 0; i < numRows && !needBlocked; i++)
			for (int j = 0; j < numColumns && !needBlocked; j++) {
				int at;
				if ((at = getCellType(i, j)) == CELL_EMPTY)
					needBlocked = true;
				else if (at == CELL_WALL)
					needBlocked = true;
			}

		return needBlocked;
	}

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

	private void toggleSound() {
		if (mediaManager == null)
			return;

		if (mediaManager.isEnabled()) {
			mediaManager.setEnabled(false);
			registerAudioRequest(2, -1, false);
		} else {
			mediaManager.setEnabled(true);
			// Music resumes on enable only when the game is not paused.
			if (!gamePaused)
				registerAudioRequest(1, -1, false);
		}
		setFullRepaint();
	}

	private void paintLaser(Graphics g, int idx, int x1, int x2, int y1, int y2,
			boolean second) {
		int laser = refIds[ANI_LASER];
		int cnorner = refIds[ANI_LIGHTNING_SCREEN];
		int gcorner = 1;
		if (second) {
			laser = refIds[ANI_LIGHTNING];
			cnorner = refIds[27];
			gcorner = 2;
		}

		entityX0[laser] = x1;
		entityY0[laser] = y1;
		paintEntity(laser, g, 0);

		entityX0[laser] = x2;
		entityY0[laser] = y2;
		paintEntity(laser, g, gcorner);

		if (0 != (waitLaserDrizzling & (1 << idx))) {
			entityX0[cnorner] = x1;
			entityY0[cnorner] = y1;
			paintEntity(cnorner, g, 0);

			entityX0[cnorner] = x2;
			entityY0[cnorner] = y2;
			paintEntity(cnorner, g, gcorner);
		}
	}

	private void drawNumber(Graphics g, int val, int x, int y, int whatIsIt) {
		// Digit entities are consecutive from refIds[whatIsIt], so val must be 0..9.
		int idx = refIds[whatIsIt] + val;
		entityX0[idx] = x;
		entityY0[idx] = y;
		paintEntity(idx, g, 0);
	}

	private void drawGameTime(Graphics dialogGraphics, int gameTime, int x,
			int y, int typeGfx) {
		if (gameTime < 10)
			drawNumber(dialogGraphics, gameTime, x, y, typeGfx);
		else if (gameTime < 100) {
			// Digits sit 3 px apart around x. For example, 42 draws 4 at x-3 and 2 at x+3, and 123
			// draws 1, 2 and 3 at x-3, x and x+3. Only values 0..999 give single digits.
			drawNumber(dialogGraphics, gameTime / 10, x - 3, y, typeGfx);
			drawNumber(dialogGraphics, gameTime % 10, x + 3, y, typeGfx);
		} else {
			drawNumber(dialogGraphics, gameTime / 100, x - 3, y, typeGfx);
			drawNumber(dialogGraphics, gameTime % 100 / 10, x, y, typeGfx);
			drawNumber(dialogGraphics, gameTime % 10, x + 3, y, typeGfx);
		}
	}

	private int getArrowId(boolean left) {
		int arrowLeft = refIds[5];
		int arrowRight = refIds[6];

		if (currAppState == 2) {
			arrowLeft = refIds[22];
			arrowRight = refIds[23];
		} else if (currAppState == 3) {
			arrowLeft = refIds[16];
			arrowRight = refIds[17];
		}

		if (left)
			return arrowLeft;
		return arrowRight;
	}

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

	private boolean isAnythingSaved() {
		// Depends only on whether level index 1 is unlocked, not on the anythingSaved flag.
		if (unlockLevelsStatus[1] != 0)
			return true;
		return false;
	}

	private void loadPersistentData() {
		anythingSaved = false;

		// stays set unless a complete record with the expected header was read
		int restore = 1;
		{
			byte[] values;
			if ((values = loadFromPersistentStore(0)) != null) {
				anythingSaved = true;

				int sVersion = 0;

				int sHashValue = 0;
				try {
					DataInputStream daos = new DataInputStream(
							new ByteArrayInputStream(values));

					sVersion = daos.read();
					sHashValue = daos.readInt();

					currLevel = daos.read();
					batLifes = daos.read();
					minigameBestScore = daos.readInt();

					daos.read(bestGameScores, 0, bestGameScores.length);
					for (int i = 0; i < 5; i++) {
						highscoreLevels[i] = (byte) daos.read();
						highscorePoints[i] = daos.readInt();
					}

					daos.read(unlockLevelsStatus, 0, unlockLevelsStatus.length);

					BitmapFont.currentLangIndex = daos.readInt();

					// Cleared only after every field was read; a version other than
					// STORAGE_VERSION or a header other than 136 sets it again.
					restore = 0;
					{
						if (sVersion != STORAGE_VERSION)
							restore = 1;
						else if (sHashValue != 136)
							restore = 1;
					}
				} catch (IOException ex0dd) {

				}
			}
		}

		if (restore != 0)
			erasePersistentData(true);

		// read() yields 0..255 per byte, so these checks pull out-of-range values back to 0; they
		// also run after an erase.
		if (currLevel < 0 || currLevel > LEVELS)
			currLevel = 0;
		if (batLifes < 0 || batLifes > 9)
			batLifes = 0;
	}

	private void storePersistentData() {

		int unblock;
		unblock = 0;
		for (int i = 0; i < unlockLevelsStatus.length; i++) {
			if (unlockLevelsStatus[i] > 0)
				unblock = i;
		}
		unblock = unblock > currLevel ? unblock : currLevel;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);

			daos.write(STORAGE_VERSION);
			// The record layout is version byte, header int 136, level byte, bat lives byte, best
			// minigame score int, bestGameScores bytes, five pairs of level byte and points int,
			// unlockLevelsStatus bytes, then language int; loadPersistentData reads the same
			// fields in the same order, so both must change together.
			daos.writeInt(136);

			// The level slot holds the higher of the highest unlocked index and currLevel, so
			// after a reload currLevel is that value, not necessarily the level last played. For
			// example, unlocked up to index 7 with currLevel 3 stores 7.
			daos.write((byte) unblock);
			daos.write((byte) batLifes);
			daos.writeInt(minigameBestScore);

			daos.write(bestGameScores, 0, bestGameScores.length);
			for (int i = 0; i < 5; i++) {
				daos.write(highscoreLevels[i]);
				daos.writeInt(highscorePoints[i]);
			}
			daos.write(unlockLevelsStatus, 0, unlockLevelsStatus.length);

			daos.writeInt(BitmapFont.currentLangIndex);

			saveToPersistentStore(0, baos.toByteArray());
		} catch (IOException ex17d) {

		}

		anythingSaved = true;

	}

	private void erasePersistentData(boolean level0) {
		saveToPersistentStore(0, null);
		anythingSaved = false;

		currLevel = 0;

		maxActualLevel = currLevel + 1;
		batLifes = 0;
		minigameBestScore = 0;

		// This loop also clears unlockLevelsStatus by the length of bestGameScores, so
		// unlockLevelsStatus must be at least that long.
		for (int i = bestGameScores.length - 1; i >= 0; i--) {
			bestGameScores[i] = 0;
			unlockLevelsStatus[i] = 0;
		}
		// Level index 0 always stays unlocked after an erase.
		unlockLevelsStatus[0] = 1;
		// With level0 false the highscore table survives the erase.
		if (level0) {
			for (int i = 4; i >= 0; i--) {
				highscoreLevels[i] = 0;
				highscorePoints[i] = 0;
			}
		}

		// Writes a fresh default record at once, which also sets anythingSaved back to true.
		storePersistentData();
	}

	private int addEntityToList(byte type, int x0, int x, int id, int animId,
			int current) {
		int index = -1;

		for (int i = 0; i < entityIds.length && index == -1; i++) {
			if (entityIds[i] == -1)
				index = i;
		}

		// A free slot (id -1) must exist; otherwise index stays -1 and this store throws.
		entityIds[index] = id;
		if (animId != -1) {
			// For animated entities the slot holds an animation instance id, and id is passed on
			// as the gob.
			entityIds[index] = reserveAnimInstanceId();
			initializeAnimation(entityIds[index], id, animId);
			setEntityFlag(index, ENTITY_MANAGED_IN_ANIMATION, true);
		}

		setEntityFlag(index, current, true);

		entityGobList[index] = type;

		entityX0[index] = x0;
		entityY0[index] = x;

		// Marks the entity whose frame paintEntity replaces with the localized logo images.
		if ((type == GOB_MAINMENU && animId == 12)
				|| (type == GOB_SPLASHSCREEN_B && animId == 1)) {
			titleOnScreen = true;
			titleIndex = index;
		}

		return index;
	}

	private void removeEntity(int id) {
		// The slot must be freed before entityFlags is cleared, because the flag is what says a
		// slot is held.
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION))
			freeAnimInstanceId(entityIds[id]);

		entityIds[id] = -1;
		entityFlags[id] = 0;
		entityGobList[id] = -1;

		entityX[id] = 0;
		entityY[id] = 0;
	}

	private void removeAllEntity() {
		titleOnScreen = false;
		// Integer.MAX_VALUE never matches an entity index, so no entity is treated as the title.
		titleIndex = Integer.MAX_VALUE;
		for (int i = entityIds.length - 1; i >= 0; i--) {
			removeEntity(i);
		}
	}

	private boolean queryEntityFlagStatus(int id, int current) {
		if (0 != (entityFlags[id] & current))
			return true;
		else
			return false;
	}

	private void setEntityFlag(int id, int current, boolean b) {
		if (b)
			entityFlags[id] |= current;
		else
			entityFlags[id] &= ~current;
	}

	private void setEntityAnimation(int id, int gob, int animId,
			boolean initialize) {
		if (entityIds[id] == -1)
			return;

		initializeAnimation(entityIds[id], gob, animId);
		if (initialize) {
			// Resetting the offset puts the entity back at its base position.
			entityX[id] = 0;
			entityY[id] = 0;
		}
	}

	private void setEntityAnimationTime(int id, int gob, int animId, int update) {
		if (entityIds[id] == -1)
			return;

		initializeAnimation(entityIds[id], gob, animId);
		updateAnimation(entityIds[id], update);
	}

	private boolean updateEntity(int id, int ref) {
		boolean res = false;
		if (entityIds[id] == -1)
			return res;
		if (!queryEntityFlagStatus(id, ENTITY_ON_SCENE))
			return res;
		// Entities with flag 4 are neither animated nor moved.
		if (queryEntityFlagStatus(id, 4))
			return res;
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION)) {
			res = updateAnimation(entityIds[id], ref);

			// Animation movement accumulates in entityX/entityY on top of the base
			// entityX0/entityY0.
			entityX[id] += super.animationDeltaX;
			entityY[id] += super.animationDeltaY;
		}

		return res;
	}

	private boolean paintEntity(int id, Graphics g, int animOptions) {
		if (id < 0 || id >= entityIds.length)
			return false;
		if (!queryEntityFlagStatus(id, ENTITY_ON_SCENE))
			return false;

		int posX = entityX0[id] + entityX[id];
		int posY = entityY0[id] + entityY[id];

		// The title entity is drawn as two stacked images, the second directly below the first.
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

	private int getEntityX(int id) {
		int internalX = 0;

		int graphId = entityIds[id];

		SpriteFrame[] objRef = getGobset(entityGobList[id]);
		if (queryEntityFlagStatus(id, ENTITY_MANAGED_IN_ANIMATION)) {
			// _xywh is a shared scratch buffer that every bounds query overwrites.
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

	private SpriteFrame[] getGobset(int pos) {
		SpriteFrame[] gOB = null;
		switch (pos) {
		case GOB_SPLASHSCREEN_A:
			gOB = gsSplashscreenA;
			break;
		case GOB_SPLASHSCREEN_B:
			gOB = gsSplashscreenB;
			break;

		case GOB_GAMEBG:
		// Both game background ids share gsGameBg; an unknown id returns null.
		case GOB_GAMEBG02:
			gOB = gsGameBg;
			break;
		case GOB_MAINMENU:
			gOB = gsMainMenu;
			break;
		case GOB_COMMONS:
			gOB = gsCommons;
			break;
		case GOB_EGGBG:
			gOB = gsEggBg;
			break;
		case GOB_EGG:
			gOB = gsEgg;
			break;
		case GOB_GAME:
			gOB = gsGame;
			break;
		case GOB_KIM:
			gOB = gsKim;
			break;
		case GOB_END:
			gOB = gsEnd;
			break;

		case GOB_DIALOG:
			gOB = gsDialog;
			break;
		}

		return gOB;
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
		// At least one slot must be free; otherwise idx stays -1 and this store throws.
		animationSlots[idx] = 1;
		return idx;
	}

	/**
	 * Frees an animation instance slot.
	 */

	public final void freeAnimInstanceId(int id) {
		// Out-of-range ids such as -1 are ignored.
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

}
