import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class KimPossibleCanvas extends GameCanvas
{
	/**
	 * Start value of waitPresskey: bits 0 and 1 set, so two intro entities must finish before the
	 * key prompt blinks.
	 */
	private static final int STEP_WAIT_PRESSKEY = 3;

	private static String cmd1String;
	private static String cmd2String;
	private static boolean redrawHud;

	private static int currAppState; // CURRENT state ID
	private static int nextAppState; // SETTED state ID
	private static boolean pendingStateChange;
	private static boolean paintingCompleted;
	private static int frameNum;

	public final static byte MODULE_LOADING 	= 1;
	public final static byte MODULE_GAME 		= 2;
	public final static byte MODULE_MINIGAME 	= 3;

	public final static byte STATE_LOADING 				= MODULE_LOADING;
	public final static byte STATE_GAME 				= MODULE_GAME;
	public final static byte STATE_MINIGAME 			= MODULE_MINIGAME;
	public final static byte STATE_STAGE_SELECTION 		= 0x0B;
	public final static byte STATE_LANGUAGE_SELECTION	= 0x14;

	private static int loadingState; // CURRENT loading state ID
	private static int loadingStep;
	private static boolean loadingPaused;
	private static boolean loadingCompleted;

	private static int lastKeyTyped;
	private static int lastKeyReleased;

	private static int keysBufferIndex = 0;
	private static int[] keysBuffer = new int[8];

	private final static byte FLAG_ENTITY_ENABLED=0x01;
	private final static byte FLAG_ENTITY_VISIBLE=0x02;

	/** Entity status */
	private static byte[] entityFlags;

	/** Array identifier */
	private static int[] entityIds;

	/** Graphic entity id */
	private static byte[] entityGobList;

	/** Entity properties */
	private static int[] entityX0;
	private static int[] entityY0;

	/** Position */
	private static int[] entityX;
	private static int[] entityY;
	
	
	private static int waitPresskey;
	private static int blinkTime0;
	private static boolean blinkOn;

	/** Sound Flags */
	private static int audioActiveSampleId;
	private static int audioFlags;
	private final static int FLAG_AUDIO_REQUEST = 0x1;
	private final static int FLAG_AUDIO_PLAYING = 0x2;
	private static int audioRequestType;
	private static int audioRequestSampleId;
	private final static int AUDIO_REQUEST_PLAY = 1;
	private final static int AUDIO_REQUEST_STOP = 2;
	private final static int AUDIO_REQUEST_RELEASE = 3;
	private final static int AUDIO_REQUEST_RELEASE_ALL = 4;

	/** Sound */
	private static SoundPlayer mediaManager;
	public boolean blockSound;
	private static boolean soundEnabled = false;

	private static byte[] animationSlots;

	private final static byte MAX_SOUNDS = 8;

	/** Main menu */
	private static byte[] mainMenuItemId;
	private static byte[] mainMenuAnimIndex;

	private static int currMenuItem;
	private static int currMaxMenuItem;
	private static boolean mainMenuFirstTime;
	private static boolean anythingSaved;
	private static boolean storyMode;
	private static boolean gotoStageSelection;

	/** Pause flags */
	private static boolean gamePaused;
	private static boolean gameOver;
	private static boolean gameExitConfirmation;

	private static boolean saveRequest;

	private static int[] pauseOptionsTexts;
	
	private static int splashscreenLogo;
	
	private static int minigameBestScore;
	private static byte[] bestGameScores;
	private static byte[] unlockLevelsStatus;
	private static int currLevel;
	private static int eggGameStatus;
	private static int batLifes;
	
	private final static byte MAX_HIGHSCORES = 5;
	
	private static byte[] highscoreLevels;
	private static int[] highscorePoints;

	private static byte[] bgMapFlags;

	private static int[] laserProps;

	private static String[] wadeDialog;
	private static String[] kimDialog;
	private static String[] textDialog;

	private final static byte REF_MAINMENU_ITEM_FIRST = 0;
	
	private final static byte REF_LANG_SCROLL_UP = 12;
	private final static byte REF_LANG_SCROLL_DOWN = 13;


	private static int[] refIds;

	private static int fontHeight;
	private static Random randomClass;

	public void onSystemEvent(int eventId)
	{
		switch(eventId)
		{
			case 0: // init
				// Create and initialize newMediaManager objects
				mediaManager = new SoundPlayer(this, MAX_SOUNDS);

				if(mediaManager != null)
				{
					// No stored settings: apply the default sound setting
					final byte[] sfxSettings=loadFromPersistentStore(0);

					if(sfxSettings == null)
					{
						mediaManager.setEnabled(soundEnabled);
					}
				}
				
				initialize();
				break;

			case 1: // suspend
				mediaManager.onSoundEvent(-1);

				switch(currAppState)
				{
					case MODULE_LOADING:
						loadingPaused = true;
						break;

					case MODULE_GAME:
						if(!gameOver)
							pauseGame();
						break;

					case MODULE_MINIGAME:
						// In minigame statuses 4, 1 and 6 the game is not paused. On resume those
						// statuses replay sample 4 instead.
						if(eggGameStatus != 4 && eggGameStatus != 1 && eggGameStatus != 6)
							pauseGame();
						break;
				}

				// Keys are cleared so a key held at suspend does not act after resume.
				resetKeyStates();
				lastKeyTyped = 0;
				lastKeyReleased = 0;
				break;

			case 2: // resume
				// Sound stays held back until the first key press after resume.
				blockSound = true;

				switch(currAppState)
				{
					case MODULE_LOADING:
						loadingPaused = false;
						break;

					case MODULE_GAME:
						// On resume the game is paused again unless it is over or already paused.
						if(!gameOver && !gamePaused)
							pauseGame();
						break;

					case MODULE_MINIGAME:
						if(eggGameStatus != 4 && eggGameStatus != 1 && eggGameStatus != 6)
							pauseGame();
						else
							registerAudioRequest(AUDIO_REQUEST_PLAY, 4, true);
						break;
						
					case 14:
						registerAudioRequest(AUDIO_REQUEST_PLAY, 1, true);
						break;
						
					case 16:
						registerAudioRequest(AUDIO_REQUEST_PLAY, 2, true);
						break;

					default:
						// Resuming in state 19 goes to state 5 unless state 18 is already next.
						if(currAppState==19 && nextAppState!=18)
							registerStateChange(5, 0);
						
						// The menu sample 0 restarts except in states 15, 17 and 18, or when sound
						// is off.
						if(currAppState != 15 && currAppState != 17 && currAppState != 18 && SoundPlayer.enabled)
							registerAudioRequest(AUDIO_REQUEST_PLAY, 0, true);
						break;
				}

				redrawHud = true;
				lastKeyTyped = 0;
				lastKeyReleased = 0;
				break;
		}

		super.onSystemEvent(eventId);
	}

	private void pauseGame()
	{
		// The menu selection is kept across handleGamePause.
		final int _menuItem = currMenuItem;
		gamePaused = false;
		gameExitConfirmation = false;
		handleGamePause();
		currMenuItem = _menuItem;
		setCurrentFont(1);
	}

	public void tickGameLogic()
	{
		// Logic waits for the frame to finish: paintGameView clears this flag on entry and sets it
		// on exit.
		if(!paintingCompleted)
			return;

		if(frameNum > Integer.MAX_VALUE)
			frameNum = 1;

		// Reseed the random generator
		if((frameNum % 127) == 0 && randomClass != null)
			randomClass.setSeed(System.currentTimeMillis());

		final int deltaTime = getElapsedMillisSinceLastTick(); // Retrieve elapsed time in milliseconds
		int i;

		updateKeyStates(); // Updates input
		setLastKeyTyped(); // Update lastKeyTyped variable with last key typed
		setLastKeyReleased(); // Update lastKeyReleased variable with last key released

		// While blockSound is set, registerAudioRequest only stores the request. The first key
		// press after resume raises the flag so that stored request runs.
		if(blockSound && lastKeyTyped!=0)
		{
			setAudioFlag(FLAG_AUDIO_REQUEST, true);
			blockSound=false;
		}

		// The pending state is applied before audio and state logic, so the new state's logic runs
		// in this same tick.
		if(pendingStateChange)
			changeState();

		if(queryAudioFlag(FLAG_AUDIO_REQUEST))
		{
			switch(audioRequestType)
			{
				case AUDIO_REQUEST_PLAY:
					// A request for the sample already active is ignored. Requests made with
					// resetActiveSample set the active id to -1 first, so they always play.
					if(audioRequestSampleId != audioActiveSampleId)
					{
						if(queryAudioFlag(FLAG_AUDIO_PLAYING))
						{
							releaseSound();

							setAudioFlag(FLAG_AUDIO_PLAYING, false);
						}

						playSound(audioRequestSampleId);
					}

					break;

				case AUDIO_REQUEST_STOP:
					stopSound();
					break;

				case AUDIO_REQUEST_RELEASE:
					releaseSound();
					break;

				case AUDIO_REQUEST_RELEASE_ALL:
					for(i = 0; i < MAX_SOUNDS; i++)
					{
						// releaseSound works on audioActiveSampleId, so each slot is made active
						// in turn. The loop leaves the active id at -1.
						audioActiveSampleId = i;
						releaseSound();
					}

					break;
			}

			setAudioFlag(FLAG_AUDIO_REQUEST, false);
		}

		switch(currAppState)
		{
			case STATE_LOADING:
				gameLogic_Loading(deltaTime);
				break;

			case STATE_GAME:
				if(lastKeyTyped!=0)
				{
					keysBuffer[keysBufferIndex++]=lastKeyTyped;
					// The buffer length must stay a power of two for this mask to wrap. With 8
					// slots, index 8 becomes 0, so only the last eight keys are kept.
					keysBufferIndex&=(keysBuffer.length-1);
				}

				gameLogic_Game(deltaTime);
				break;

			case STATE_MINIGAME:
				gameLogic_Minigame(deltaTime);
				break;

			case 4:
				for(i = 0; i < entityIds.length; i++)
				{
					if(entityIds[i] != -1)
					{
						// The entity's area is marked both before and after the update, so the old
						// and the new position are both redrawn.
						int w = getEntityWidth(i);
						int h = getEntityHeight(i);
						int x = getEntityX(i);
						int y = getEntityY(i);
						setBackgroundFlag(x, y, x + w, y + h, 2);
					}

					boolean update = updateEntity(i, deltaTime);

					if(entityIds[i] != -1)
					{
						int w = getEntityWidth(i);
						int h = getEntityHeight(i);
						int x = getEntityX(i);
						int y = getEntityY(i);
						setBackgroundFlag(x, y, x + w, y + h, 2);
					}

					if(queryEntityFlagStatus(i, FLAG_ENTITY_ENABLED))
					{
						if(queryEntityFlagStatus(i, FLAG_ENTITY_VISIBLE))
						{	
							setFullRepaint();

							if(!update)
							{
								int i0 = refIds[REF_MAINMENU_ITEM_FIRST];
								// waitPresskey is a bitmask with one bit per intro entity, counted
								// from the first main menu item's entity id. An entity clears its
								// bit once updateEntity returns false. With the start value 3 and
								// the entity at offset 1 done, 3 becomes 1.
								waitPresskey &= ~(1 << (entityIds[i] - entityIds[i0]));
							}
						}
					}
				}

				if(waitPresskey <= 0)
				{
					// The prompt toggles once more than 400 ms have passed. The timer restarts at
					// 0, so overshoot is dropped.
					blinkTime0 += deltaTime;

					if(blinkTime0 > 400)
					{
						blinkOn = !blinkOn;
						blinkTime0 = 0;
					}
				}

				if(lastKeyTyped != 0)
				{
					if(waitPresskey <= 0)
					{
						registerStateChange(21, 0);
					}
					else
					{
						// A key during the intro jumps every entity 1000 ms ahead and shows the
						// prompt at once. Keys are cleared so the same press does not also leave
						// this state on the next tick.
						for(i = 0; i < entityIds.length; i++)
							updateEntity(i, 1000);

						waitPresskey = 0;
						blinkOn = true;
						blinkTime0 = 0;
						setFullRepaint();
						resetKeyStates();
						lastKeyTyped = 0;
						lastKeyReleased = 0;
					}
				}
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 19:
				gameLogic_MainMenu(deltaTime);
				break;

			case STATE_STAGE_SELECTION:
				gameLogic_StageSelect(deltaTime);
				break;

			case 14:
			case 15:
			case 16:
				gameLogic_Dialog(deltaTime);
				break;
			case STATE_LANGUAGE_SELECTION:
			{
				int menuItem = currMenuItem;

				// Up and down wrap around; with one item or fewer, the selection stays. With 5
				// items, up from 0 gives 4.
				if(lastKeyTyped==1 && currMaxMenuItem>1)
				{
					menuItem--;
					if(menuItem<0)
						menuItem=currMaxMenuItem-1;
				}
				else if(lastKeyTyped==6 && currMaxMenuItem>1)
				{
					menuItem++;
					if(menuItem>=currMaxMenuItem)
						menuItem=0;
				}
				else if(lastKeyTyped==8)
				{
					lastKeyTyped=Integer.MIN_VALUE;
				}

				currMenuItem = menuItem;
				break;
			}
		}

		handleSoftkeyEvents();
	}

	public void paintGameView(Graphics g)
	{
		paintingCompleted = false;

		// Draw applications
		switch(currAppState)
		{
			case STATE_LOADING:
				gamePaint_Loading(g);
				break;

			case STATE_GAME:
				gamePaint_Game(g);
				break;

			case STATE_MINIGAME:
				gamePaint_Minigame(g);
				break;

			case 4:
			{
				if(isFullRepaint())
				{
					paintMainMenuBackgroud(g, 0, 0,  11, 11, false);

					// Draws entities
					for(int i = 0; i < entityIds.length; i++)
					{
						paintEntity(i, g, 0);
					}

					setCurrentFont(1);

					final String text1 = getText(1);
					final int width = fontStringWidth(text1);
					// Centered text: on a 176 px canvas, a 100 px string starts at x 38.
					final int tx = (canvasW - width) >> 1;
					final int ty = canvasH - fontHeight - 2;
					fontDrawString(g, text1, tx, ty, Graphics.LEFT | Graphics.TOP);

					if(waitPresskey <= 0)
					{
						if(blinkOn)
						{
							final String text2 = getText(0);
							final int width2 = fontStringWidth(text2);
							fontDrawString(g, text2, (canvasW - width2) >> 1, ty - fontHeight - 2, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}
			break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
				gamePaint_MainMenu(g);
				break;

			case STATE_STAGE_SELECTION:
				gamePaint_StageSelect(g);
				break;

			case 14:
			case 15:
			case 16:
				gamePaint_Dialog(g);
				break;

			case STATE_LANGUAGE_SELECTION:
			{
				// Lazily load the language list and create the scroll arrows
				if(BitmapFont.languageImages == null)
				{
					new BitmapFont().loadLanguageImages();
					setLeftCommands("");
					currMenuItem = 0;
					// The last two language images are softkey labels, not languages.
					currMaxMenuItem = BitmapFont.languageImages.length - 2;

					if(BitmapFont.currentLanguage == -1)
					{
						refIds[5] = addEntityToList((byte) 3, 0, 0, 2048, 21, 2);
						refIds[6] = addEntityToList((byte) 3, 0, 0, 2048, 22, 2);
					}
					else
					{
						setRightCommands("");
					}

					refIds[REF_LANG_SCROLL_UP] = addEntityToList((byte) 8, 0, 0, 32, -1, 0);
					refIds[REF_LANG_SCROLL_DOWN] = addEntityToList((byte) 8, 0, 0, 29, -1, 0);

					final int up = refIds[REF_LANG_SCROLL_UP];
					entityX0[up] = (canvasW >> 1) - getEntityWidth(up);
					entityY0[up] = canvasH - getEntityHeight(up);
					setEntityFlag(up, FLAG_ENTITY_VISIBLE, true);

					final int down = refIds[REF_LANG_SCROLL_DOWN];
					entityX0[down] = (canvasW >> 1) + getEntityWidth(down);
					entityY0[down] = canvasH - getEntityHeight(down);
					setEntityFlag(down, FLAG_ENTITY_VISIBLE, true);
				}

				paintMainMenuBackgroud(g, 0, 0, 11, 11, true);

				// The last two images are the softkey labels
				final int count = BitmapFont.languageImages.length - 2;
				final int rowHeight = BitmapFont.languageImages[0].getHeight();
				int y = 15;
				// Rows that fit between the 15 px top and the 15 px bottom margin, minus one. With
				// canvasH 208 and rowHeight 16: (208 - 30) / 16 - 1 = 10. The first row drawn is
				// currMenuItem - 10, so item 14 starts the list at row 4.
				final int visibleRows = (canvasH - 15 - 10 - 5) / rowHeight - 1;
				int row = currMenuItem - visibleRows;

				if(row < 0)
					row = 0;

				final int firstRow = row;

				while(row < count)
				{
					g.drawImage(BitmapFont.languageImages[row], canvasW >> 1, y, Graphics.HCENTER | Graphics.TOP);

					if(row == currMenuItem)
					{
						final int width = BitmapFont.languageImages[row].getWidth();
						drawArrows(g, (canvasW - width) >> 1, y + rowHeight / 3, width);
					}

					y += rowHeight;

					// The next row is drawn only if it ends at least 15 px above the bottom.
					// Scroll arrows are drawn only when rows run out of space.
					if(y + rowHeight + 10 + 5 <= canvasH)
					{
						row++;
						continue;
					}

					if(firstRow > 0)
						paintEntity(refIds[REF_LANG_SCROLL_UP], g, 0);

					if(firstRow + visibleRows < count - 1)
						paintEntity(refIds[REF_LANG_SCROLL_DOWN], g, 0);

					break;
				}

				g.drawImage(BitmapFont.languageImages[count], 5, canvasH - 10, Graphics.LEFT | Graphics.TOP);

				if(BitmapFont.currentLanguage != -1)
					g.drawImage(BitmapFont.languageImages[count + 1], canvasW - 5, canvasH - 10, Graphics.RIGHT | Graphics.TOP);
			}
			break;
		}

		// Draw softkeys commands
		if(currAppState != STATE_STAGE_SELECTION)
			drawSoftKeys(g);

		// Saving is deferred to the end of paint, so a request set during logic is stored once,
		// after the frame is drawn.
		if(saveRequest)
		{
			storePersistentData();
			saveRequest = false;
		}

		paintingCompleted = true; // Painting completed
	}

	private void playSound(int id)
	{
		// If sample id setted to -1 then use sample id already setted as last sample id
		if(id == -1)
			id = audioActiveSampleId;

		if(mediaManager == null)
			return;

		if(id < 0 || id >= MAX_SOUNDS)
			return;

		if(mediaManager.isEnabled())
			mediaManager.playSoundAt(0, id);

		audioActiveSampleId = id;
	}

	private boolean queryAudioFlag(int flag)
	{
		if(0 != (audioFlags & flag))
			return true;

		return false;
	}

	private void setAudioFlag(int flag, boolean status)
	{
		if(status)
			audioFlags |= flag;
		else
			audioFlags &= ~flag;
	}

	private void registerAudioRequest(int requestType, int sampleId, boolean resetActiveSample)
	{
		if(resetActiveSample)
			audioActiveSampleId = -1;

		audioRequestType = requestType;
		audioRequestSampleId = sampleId;
		
		if(!blockSound)
			setAudioFlag(FLAG_AUDIO_REQUEST, true);
	}

	private void loadSound(int id, int type)
	{
		if(id < 0 || id >= MAX_SOUNDS)
			return;

		if(mediaManager == null)
			return;

		// Ids outside 1 to 4 use the default resource 1036.
		int soundId = 1036;

		switch(id)
		{
			case 1:
				soundId = 1035;
				break;

			case 2:
				soundId = 1037;
				break;

			case 3:
				soundId = 1034;
				break;

			case 4:
				soundId = 3077;
				break;
		}

		mediaManager.loadSounds(id, soundId, type, 0);
	}

	public final void releaseSound()
	{
		if(audioActiveSampleId < 0 || audioActiveSampleId >= MAX_SOUNDS)
			return;

		if(mediaManager == null)
			return;

		audioActiveSampleId = -1;
	}

	private void stopSound()
	{
		if(mediaManager == null)
			return;

		mediaManager.onSoundEvent(0);
	}

	private String getText(int id)
	{
		// Pause option text 19 shows as 18 while sound is disabled, so the label follows the sound
		// setting.
		if(id == 19 && !mediaManager.isEnabled())
			id = 18;

		return getUtfText(id);
	}

	private void initialize()
	{
		// Ticks are limited to 20 to 120 ms, which bounds deltaTime.
		setMinMillisPerTick(20);
		setMaxMillisPerTick(120);

		cmd1String = null;
		cmd2String = null;

		randomClass = new Random();
		randomClass.setSeed(System.currentTimeMillis());

		mainMenuItemId = new byte[8];
		mainMenuAnimIndex = new byte[8];
		bgMapFlags = new byte[121];
		for(int i=0; i<121; i++)
			bgMapFlags[i]=0;
		
		animationSlots = new byte[64];

		refIds = new int[32];
		entityFlags = new byte[64];
		entityIds = new int[64];
		entityGobList = new byte[64];
		entityX0 = new int[64];
		entityY0 = new int[64];
		entityX = new int[64];
		entityY = new int[64];
		removeAllEntity();

		laserProps = new int[4];

		// -1 matches no state, so nothing is drawn or updated until the change registered at the
		// end of this method is applied.
		currAppState = -1;
		loadingState = 0;
		loadingCompleted = false;

		waitPresskey = STEP_WAIT_PRESSKEY;

		mainMenuFirstTime = true;
		paintingCompleted = true; // tells we are prepared to paint graphics

		anythingSaved = false;
		storyMode = false;
		saveRequest = false;
		bestGameScores = new byte[50];
		unlockLevelsStatus = new byte[50];
		highscoreLevels = new byte[MAX_HIGHSCORES];
		highscorePoints = new int[MAX_HIGHSCORES];
		
		currLevel = 0;
		batLifes = 0;
		
		minigameBestScore = 0;

		for(int i = bestGameScores.length-1; i >= 0 ; i--)
		{
			bestGameScores[i] = 0;
			unlockLevelsStatus[i] = 0;
		}
		
		//Main level 0 is always unlocked
		unlockLevelsStatus[0]=1;

		for(int i = MAX_HIGHSCORES-1; i >= 0; i--)
		{
			highscoreLevels[i] = 0;
			highscorePoints[i] = 0;
		}

		audioActiveSampleId = -1;
		audioFlags = 0;
		audioRequestType = 0;
		audioRequestSampleId = -1;

		pauseOptionsTexts = new int[2];
		pauseOptionsTexts[0]=19;
		pauseOptionsTexts[1]=22;
		
		wadeDialog = new String[32];
		kimDialog = new String[32];
		textDialog = new String[32];

		splashscreenLogo = 0;
		gotoStageSelection = false;

		registerStateChange(MODULE_LOADING, 1);
	}

	public final void registerStateChange(int forced_state, int forcedLoadingState)
	{
		// If an invalid state occur we simply skip it
		if(forced_state <= 0)
			return;

		// Once BitmapFont is loaded, a request for state 3 or loading state 4 goes to state 22
		// with loading state 0.
		if(BitmapFont.loaded && (forced_state == 3 || forcedLoadingState == 4))
		{
			forced_state = 22;
			forcedLoadingState = 0;
		}

		nextAppState = forced_state;
		// The change is applied on the next tick. The loading step and completion are reset so the
		// new state loads from its start.
		loadingStep = -1;
		loadingState = forcedLoadingState;
		loadingCompleted = false;

		pendingStateChange = true;
	}
}
