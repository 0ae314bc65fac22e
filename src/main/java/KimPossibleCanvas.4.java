public class KimPossibleCanvas extends GameCanvas {
	private static int currAppState;
	private static int currMenuItem;
	private static int prevMenuItem;
	private static int currMaxMenuItem;
	private static boolean mainMenuFirstTime;
	private static boolean mainMenuChangeFrame;
	private static boolean gotoStageSelection;
	private static int currLevel;
	private static int maxActualLevel;
	private static byte[] unlockLevelsStatus;
	private static int[] refIds;
	private static int splashscreenLogo;
	private static int loadingState;
	private static int loadingStep;
	private static boolean loadingPaused;
	private static boolean loadingCompleted;
	private static int lastKeyTyped;
	private static int lastKeyReleased;
	private static SpriteFrame[] gsSplashscreenA;
	private static int[] entityIds;
	private static int[] entityY0;
	private static int holdKeyTime0;
	private static int waitPresskey;
	private static int blinkTime0;
	private static int blinkDelay;
	private static boolean blinkOn;
	private static boolean cheatsEnabled = false;
	private static int[] cheatsString = new int[6];
	private static int cheatsCounter = 0;
	private static int cheatsTime0 = 0;
	public GMIDlet kimpossiblemidlet = null;
	private static String[] textLine;
	private static short[] textProperties;
	private static int textScreenNbrLines;
	private static String[] helpTextLine;
	private static short[] helpTextProperties;
	private static int helpTextNbrLines;
	private static final int[] HelpIDs = {
		74
	};
	private static final short[] HelpProps = {
		2
	};

	/**
	 * The help layout is computed with font 1 and font 2 is restored afterwards. Lines and
	 * properties are copied into the help arrays before closeTextScreen, so the help text does not
	 * share textLine or textProperties.
	 */
	private void allocHelp() {
		setCurrentFont(1);
		setupTextScreen(HelpIDs, HelpProps, 3, 6, canvasW - 16, canvasH - 16, 200, 0xffffffff, 0xffff0000);
		helpTextLine = new String[textLine.length];
		helpTextProperties = new short[textLine.length];
		helpTextNbrLines = textScreenNbrLines;
		System.arraycopy(textLine, 0, helpTextLine, 0, textLine.length);
		System.arraycopy(textProperties, 0, helpTextProperties, 0, textLine.length);
		closeTextScreen();
		setCurrentFont(2);
	}

	// ======================================================================
	// GAME LOGIC START
	// ======================================================================
	private void gameLogic_Loading(int limitdt) {
		if (loadingPaused) {
			return;
		}
		switch (loadingState) {
			case 1: {
					// Init
					long bkpTotMem0 = System.currentTimeMillis();
					loadingHandle_Init();
					long loadingDuration = System.currentTimeMillis() - bkpTotMem0;
					// Show logo splashscreen
					if (loadingStep > 0) {
						// Adds whichever is larger, the real init time or the frame step. With
						// limitdt 50 and a 300 ms init step, the timer gains 300, so slow steps
						// still move the splash along.
						blinkTime0 = (int) (blinkTime0 + Math.max(loadingDuration, limitdt));
						if (blinkTime0 > 2000) {
							blinkTime0 = 0;
							splashscreenLogo++;
							if (gsSplashscreenA != null) {
								gsSplashscreenA = null;
							}
						}
						// Leaves the splash only once loading has finished and at least two logos
						// of about 2000 ms each have shown.
						if (loadingCompleted && splashscreenLogo > 1) {
							int nextState = 4;
							// Goes to state 20 when no language is chosen yet and more than one
							// was loaded.
							if (BitmapFont.currentLangIndex == -1 && BitmapFont.loadedIndex > 1) {
								nextState = 20;
							}
							registerStateChange(nextState, 0);
						}
					}
				}
				;
				break;
			case 2: {
					loadingHandle_Game();
					// Loading done. Run game
					if (loadingCompleted) {
						runGame();
					}
				}
				;
				break;
			case 3: {
					loadingHandle_MainMenu();
					if (loadingCompleted) {
						int nextState = 5;
						if (gotoStageSelection) {
							nextState = 11;
							// Cleared once used, so later menu loads go to state 5 again.
							gotoStageSelection = false;
						}
						registerStateChange(nextState, 0);
					}
				}
				;
				break;
			case 6: {
					loadingHandle_End();
					if (loadingCompleted) {
						registerStateChange(16, 0);
					}
				}
				;
				break;
		}
		// Not reached while loading is paused, so the splash timing, which waits for loadingStep >
		// 0, pauses too.
		loadingStep++;
	}

	private void gameLogic_MainMenu(int limitdt) {
		switch (currAppState) {
			case 5:
			case 10: {
					// Wait until the intro animation has finished
					if (mainMenuFirstTime) {
						break;
					}
					int i = currMenuItem;
					// Navigation wraps and needs at least two items. With 4 items, up from 0 gives
					// 3.
					if (lastKeyTyped == 1 && currMaxMenuItem > 1) {
						--i;
						if (i < 0) {
							i = currMaxMenuItem - 1;
						}
					} else if (lastKeyTyped == 6 && currMaxMenuItem > 1) {
						i++;
						if (i >= currMaxMenuItem) {
							i = 0;
						}
					} else if (lastKeyTyped == 8) {
						if (currAppState == 10) {
							newGame(currMenuItem == 1);
						} else {
							// With no languageCode, indices above 3 are shifted by one before
							// dispatch, so item 4 runs action 5.
							if (currAppState == 5 && i > 3 && BitmapFont.languageCode == null) {
								i++;
							}
							handleMainMenuAction(i);
						}
					}
					if (currMenuItem != i) {
						prevMenuItem = currMenuItem;
						currMenuItem = i;
						blinkTime0 = 0;
						// Rows are 14 px apart, and state 10 adds 38. Item 2 gives 28, or 66 in
						// state 10.
						entityY0[refIds[2]] = currMenuItem * 14;
						entityY0[refIds[3]] = currMenuItem * 14;
						entityY0[refIds[4]] = currMenuItem * 14;
						if (currAppState == 10) {
							int initIndex = 0;
							int arrowOffset = 0;
							entityY0[refIds[2]] += 38;
							entityY0[refIds[3]] += 38;
							entityY0[refIds[4]] += 38;
						}
					}
					setFullRepaint();
					setEntityFlag(refIds[2], 2, true);
					setEntityFlag(refIds[3], 2, false);
					setEntityFlag(refIds[4], 2, false);
					blinkTime0 += limitdt;
					setFullRepaint();
					// After a move, the directional frame replaces the selector until 130 ms have
					// passed since blinkTime0 was reset.
					if (mainMenuChangeFrame) {
						setEntityFlag(refIds[2], 2, false);
						if (currMenuItem > prevMenuItem) {
							setEntityFlag(refIds[3], 2, true);
						} else {
							setEntityFlag(refIds[4], 2, true);
						}
						if (blinkTime0 >= 130) {
							mainMenuChangeFrame = false;
						}
					}
				}
				;
				break;
			case 7: {
					setFullRepaint();
					int i = currMenuItem;
					if (lastKeyTyped == 1 && currMaxMenuItem > 1) {
						--i;
						if (i < 0) {
							i = currMaxMenuItem - 1;
						}
					} else if (lastKeyTyped == 6 && currMaxMenuItem > 1) {
						i++;
						if (i >= currMaxMenuItem) {
							i = 0;
						}
					} else if (lastKeyTyped == 8) {
						if (currMenuItem == 0) {
							toggleSound();
						} else {
							registerStateChange(20, 0);
						}
					}
					// Uses the item selected before this frame's move.
					setLeftCommands(getText(currMenuItem == 0 ? 36 : 2));
					currMenuItem = i;
				}
				;
				break;
			case 8: {
					managePagedTextScreen();
				}
				;
				break;
			case 9: {
					manageTextScreen();
				}
				;
				break;
			case 19: {
					holdKeyTime0++;
					// Waits one frame before the request. The app is destroyed whether the request
					// fails, returns false or throws.
					if (holdKeyTime0 > 1) {
						try {
							if (!platformRequest(BitmapFont.languageCode)) {
								registerStateChange(18, 0);
							}
						} catch (Exception ex) {
						}
						kimpossiblemidlet.destroyApp(true);
					}
				}
				break;
		}
		// Update Entities
		for (int i = 0; i < entityIds.length; i++) {
			boolean done = updateEntity(i, limitdt);
			if (currAppState == 5) {
				setFullRepaint();
				// The intro ends when entity refIds[1] reports not done. The selector is then
				// shown and the current item's animation starts.
				if (!done && mainMenuFirstTime && i == refIds[1]) {
					setEntityFlag(refIds[1], 2, false);
					setEntityFlag(refIds[2], 2, true);
					mainMenuFirstTime = false;
					setEntityAnimationTime(refIds[0] + currMenuItem, 2048, 0 + currMenuItem, 101);
				}
			}
		}
		if (currAppState == 4) {
			if (waitPresskey <= 0) {
				blinkTime0 += limitdt;
				if (blinkTime0 > 400) {
					blinkOn = !blinkOn;
					blinkTime0 = 0;
				}
			}
			if (lastKeyTyped != 0) {
				if (waitPresskey <= 0) {
					registerStateChange(5, 0);
				} else {
					// A key pressed during the wait fast-forwards entities by 1000 ms. Key states
					// are cleared so the same press does not also leave the screen.
					for (int i = 0; i < entityIds.length; i++) {
						updateEntity(i, 1000);
					}
					waitPresskey = 0;
					blinkOn = true;
					blinkTime0 = 0;
					setFullRepaint();
					resetKeyStates();
					lastKeyTyped = 0;
					lastKeyReleased = 0;
				}
				;
			}
		}
		if (currAppState == 5) {
			// A six-key sequence toggles access to all levels
			cheatsTime0 += limitdt;
			if (lastKeyTyped != 0) {
				cheatsString[cheatsCounter++] = lastKeyTyped;
				// Compared only when six keys are buffered, so the sequence must start right after
				// a reset. A 4000 ms pause between keys clears the buffer.
				if (cheatsCounter >= 6) {
					cheatsCounter = 0;
					if (cheatsString[0] == 49 && cheatsString[1] == 1
							&& cheatsString[2] == 2 && cheatsString[3] == 51
							&& cheatsString[4] == 1 && cheatsString[5] == 6) {
						cheatsString[0] = -1;
						cheatsString[1] = -1;
						cheatsString[2] = -1;
						cheatsString[3] = -1;
						cheatsString[4] = -1;
						cheatsString[5] = -1;
						cheatsEnabled = !cheatsEnabled;
						if (cheatsEnabled) {
							maxActualLevel = 50;
						} else {
							int maxOpenedLevel = 0;
							for (int i = 0; i < unlockLevelsStatus.length; i++) {
								if (unlockLevelsStatus[i] > 0) {
									maxOpenedLevel = i;
								}
							}
							maxOpenedLevel = maxOpenedLevel > currLevel ? maxOpenedLevel : currLevel;
							// With the highest unlocked index at 7 and currLevel at 3,
							// maxActualLevel becomes 8.
							maxActualLevel = maxOpenedLevel + 1;
						}
					}
				}
				cheatsTime0 = 0;
			} else if (cheatsTime0 > 4000) {
				cheatsTime0 = 0;
				cheatsCounter = 0;
				cheatsString[0] = -1;
				cheatsString[1] = -1;
				cheatsString[2] = -1;
				cheatsString[3] = -1;
				cheatsString[4] = -1;
				cheatsString[5] = -1;
			}
		}
	}

	private void gameLogic_StageSelect(int limitdt) {
		// Update Entities
		for (int i = 0; i < entityIds.length; i++) {
			updateEntity(i, limitdt);
		}
		int i = currLevel;
		int hold = 0;
		// reset hold
		int keyReleasedStates = getKeyReleasedStates();
		if (0 != (keyReleasedStates & 2) || 0 != (keyReleasedStates & 0x40000) || 0 != (keyReleasedStates & 0x40) || 0 != (keyReleasedStates & 0x1000000)) {
			blinkDelay = 0;
			holdKeyTime0 = 0;
		}
		int keyPressedStates = getKeyPressedStates();
		if (0 != keyPressedStates) {
			holdKeyTime0 += limitdt;
			// Key repeat: the first step is immediate, then steps come after 200, 160, 120, 80, 40
			// and then 25 ms each. Releasing a direction key restarts this.
			if (holdKeyTime0 >= blinkDelay) {
				if (blinkDelay == 0) {
					blinkDelay = 200;
				} else {
					blinkDelay -= 40;
					if (blinkDelay < 75 / 3) {
						blinkDelay = 75 / 3;
					}
				}
				if (0 != (keyPressedStates & 2) || 0 != (keyPressedStates & 0x40000)) {
					i++;
					hold = -1;
					if (i >= maxActualLevel || i >= 50) {
						// Clamped to the last reachable level and never past index 49.
						i = Math.min(maxActualLevel - 1, 49);
					}
				} else if (0 != (keyPressedStates & 0x40) || 0 != (keyPressedStates & 0x1000000)) {
					i--;
					hold = +1;
					if (i < 0) {
						i = 0;
					}
				}
				holdKeyTime0 = 0;
			}
		} else {
			blinkDelay = 0;
			holdKeyTime0 = 0;
		}
		if (lastKeyTyped == 8) {
			// runLevel runs before this frame's move is stored in currLevel.
			runLevel();
		}
		if (i != currLevel) {
			blinkOn = true;
			blinkTime0 = 0;
			currLevel = i;
			// Entities shift 2 px opposite to the step direction.
			entityY0[refIds[0]] += 2 * hold;
			entityY0[refIds[4]] += 2 * hold;
			entityY0[refIds[3]] += 2 * hold;
			entityY0[refIds[2]] += 2 * hold;
		}
		blinkTime0 += limitdt;
		if (blinkTime0 > 150) {
			blinkOn = !blinkOn;
			blinkTime0 = 0;
		}
		// Stage
		if (currLevel <= 0) {
			int flag = 101;
			if (currLevel + 1 == maxActualLevel) {
				flag = 1;
			}
			setEntityAnimationTime(refIds[3], 2048, 20, flag);
		} else if (currLevel < maxActualLevel - 1 && currLevel < 49) {
			setEntityAnimationTime(refIds[3], 2048, 20, 201);
		} else {
			setEntityAnimationTime(refIds[3], 2048, 20, 301);
		}
	}
	// ======================================================================
	// GAME LOGIC END
	// ======================================================================
}
