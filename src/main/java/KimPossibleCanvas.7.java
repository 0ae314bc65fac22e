import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class KimPossibleCanvas extends GameCanvas
{
	private static int currMenuItem;
	private static int currMaxMenuItem;
	
	
	/*  MINIGAME CONSTANTS  */
	private static final int MAX_EGG_LIFE = 5;
	private static final int MAX_EGG_LEVEL = 99;
	private static final int PLAFORMS_PER_SCREEN = 5;
	private static final int EGG_MIN_LEVEL = 1;
	private static final int PLAFORM_DISTANCE = 102;
	
	// Egg entity status
	private static final int EGG_STATUS_IDLE = 0;
	private static final int EGG_STATUS_JUMP = 4;
	private static final int EGG_STATUS_SLIDDING = 5;
	private static final int EGG_STATUS_UNFOLDING = 6;
	private static final int EGG_STATUS_ROLLING = 7;
	
	// Minigame status
	private static boolean storyMode;
	private static boolean gamePaused;
	private static int currLevel;
	private static int eggGameStatus;
	private static int eggCurrentLevel;
	private static int eggLife;
	private static int eggCurrPlaform;
	private static int eggStatus;
	private static int eggPlaformX[], eggPlaformY[], eggPlaformIncX[];
	private static int eggPlaformFlags;
	
	
	private static int eggBatLifes;
	
	// Minigame data
	private static final int MAX_BATS_PER_MINIGAME = 4;
	
	private static int batPerMinigame;
	private static int minigameScore;
	private static int minigameBestScore;
	
	private static boolean redrawHud;
	
	
	// Minigame
	private static final int DELTA_X_EGG_N = 2;
	private static final int DELTA_X_EGG_P = 8;
	
	
	private static int lastKeyTyped;
	
	
	private static int[] refIds;
	private static int splashscreenLogo;
	private static int loadingState;
	private static int loadingStep;
	
	private static SpriteFrame[] gsGameBg;
	
	private static int[] entityX0;
	private static int[] entityY0;
	private static int[] entityY;
	
	// Cheats
	private static final boolean ENABLE_CHEATS = false;
	private static boolean cheatsEnabled = ENABLE_CHEATS;
	
	
	private static int holdKeyTime0;
	private static int blinkTime0;
	
	private static boolean blinkOn;
	

	private static int loading_r0 = 8;
	private static int loading_r1 = 41;
	private static int loading_g0 = 91;
	private static int loading_g1 = 181;
	private static int loading_b0 = 198;
	private static int loading_b1 = 222;
	/**
	 * Each step is chosen so 16 dots reach the top colour: red (41-8)/16+1 = 3, green
	 * (181-91)/16+1 = 6, blue (222-198)/16+1 = 2.
	 */
	private static int loading_sr = (loading_r1 - loading_r0)/16 + 1;
	private static int loading_sg = (loading_g1 - loading_g0)/16 + 1;
	private static int loading_sb = (loading_b1 - loading_b0)/16 + 1;

	
	private static int fontHeight;
	
	private static Random randomClass;
	
	private void gameLogic_Minigame( int deltaTime )
	{
		// While paused, none of the minigame state below advances.
		if ( gamePaused )
		{
			gameLogic_Pause( deltaTime );
			return;
		}
		
		// Get egg entity potition
		int eggHandle = refIds[9];
		int eggW = getEntityWidth( refIds[8] );
		getEntityHeight( refIds[8] );
	
		if (cheatsEnabled)
		{
			// Cheats (keys 3, 1, 9, 7)
			if (lastKeyTyped == 51)
			{
				eggCurrentLevel++;
				if (eggCurrentLevel > MAX_EGG_LEVEL) eggCurrentLevel = MAX_EGG_LEVEL;
				redrawHud = true;
			} else if (lastKeyTyped == 49)
			{
				eggCurrentLevel--;
				if (eggCurrentLevel < EGG_MIN_LEVEL) eggCurrentLevel = EGG_MIN_LEVEL;
				redrawHud = true;
			} else if (lastKeyTyped == 57)
			{
				eggLife++;
				if (eggLife > MAX_EGG_LIFE) eggLife = MAX_EGG_LIFE;
				redrawHud = true;
			} else if (lastKeyTyped == 55)
			{
				eggCurrentLevel -= 50;
				if (eggCurrentLevel < EGG_MIN_LEVEL) eggCurrentLevel = EGG_MIN_LEVEL;
				redrawHud = true;
			}
		}
	
		blinkTime0 += deltaTime;
	
		switch ( eggGameStatus )
		{
			case 1:
				if (blinkTime0 > 400)
				{
					blinkTime0 = 0;
					blinkOn = !blinkOn;
				}
				
				// Until a key is pressed, deltaTime is zeroed so the animations at the bottom stay
				// frozen.
				if (lastKeyTyped != 0)
				{
					eggGameStatus = 2;
					holdKeyTime0 = 1;
				}
				
				deltaTime = 0;
				break;
				
			case 2:
				// holdKeyTime0 acts as a one-shot flag, so this setup runs once on entering state
				// 2.
				if ( holdKeyTime0 == 1 )
				{
					setLeftCommands( "" );
					setEntityFlag( refIds[18], 2, true );
					holdKeyTime0 = 0;
				}
				
				if ( !updateEntity( refIds[7], deltaTime) )
				{
					setEntityFlag( refIds[7], 2, false );
					eggStatus = EGG_STATUS_JUMP;
					setEntityAnimation( eggHandle, 3072, eggStatus, false );
					setEntityFlag( eggHandle, 2, true );
					eggGameStatus = 3;
					redrawHud = true;
				}
				
				deltaTime = 0;  
				break;
				
			case 3:
				if (blinkTime0 > 40)
				{
					int eggFall_inc;
					blinkTime0 = 0;
					
					// Scroll faster only while the current platform is in the band 20..37 and the
					// egg's bottom is not below it.
					if (eggPlaformY[eggCurrPlaform] >= 20 && eggPlaformY[eggCurrPlaform] < 20 + 18)
					{
						int eggY1 = entityY0[eggHandle] + entityY[eggHandle];
						
						if (eggY1 <= eggPlaformY[eggCurrPlaform])
							eggFall_inc = DELTA_X_EGG_P;
						else
							eggFall_inc = DELTA_X_EGG_N;
					} else
						eggFall_inc = DELTA_X_EGG_N;
					
					for (int i = 0; i < PLAFORMS_PER_SCREEN; i++)
					{
						// The scroll step is halved, so each tick moves 4 px (DELTA_X_EGG_P) or 1
						// px (DELTA_X_EGG_N).
						eggPlaformY[i] += eggFall_inc>>1;
						
						// Move plaform
						eggPlaformX[i] += eggPlaformIncX[i];
						// A platform bounces at either edge. Its direction flips, and the right
						// edge clamps to leave room for the egg width.
						if (eggPlaformX[i] <= 0)
						{
							eggPlaformX[i] = 0;
							eggPlaformIncX[i] = -eggPlaformIncX[i];
						} else if (eggPlaformX[i] + eggW > canvasW)
						{
							eggPlaformX[i] = canvasW - eggW - 1;
							eggPlaformIncX[i] = -eggPlaformIncX[i];
						}
						
						// Platforms that fall past canvasH + PLAFORM_DISTANCE are reused at y 12,
						// with a new x offset by 24 and a new speed.
						if (eggPlaformY[i] > canvasH + PLAFORM_DISTANCE)
						{
							eggPlaformY[i] = 12;
							eggPlaformX[i] = getRandomInt( 0, 60 ) + 24;
							eggPlaformIncX[i] = getRandomInt( 1, 3 );
							
							// Place a bat
							if (currLevel >= 18 && storyMode && ((randomClass.nextInt() & 0x7FFFFFF)%8 == 1) && (batPerMinigame < MAX_BATS_PER_MINIGAME))
							{
								eggPlaformFlags |= 1<<i;
								batPerMinigame++;
							}
						}
					}
				}
				
				// Keep egg on its plaform
				int eggEgdeLength = getEntityWidth( refIds[8] );
				// While unfolding, the egg is airborne and must not be pinned to its platform.
				if ( eggStatus != EGG_STATUS_UNFOLDING )
				{
					entityX0[eggHandle] = eggPlaformX[eggCurrPlaform] +(eggEgdeLength>>1) + 1;
					entityY0[eggHandle] = eggPlaformY[eggCurrPlaform];
				}
				
				switch ( eggStatus )
				{
					case EGG_STATUS_IDLE:
						 
						// Pick a visible plaform to start again from
						for ( int i = 0; i < PLAFORMS_PER_SCREEN; i++ )
						{
							// The first platform with y strictly between 12 and 96 is chosen. If
							// none matches, eggCurrPlaform keeps its old value.
							if (eggPlaformY[i] > 12 && eggPlaformY[i] < 96)
							{
								eggCurrPlaform = i;
								if (0 != (eggPlaformFlags & 1<<i))
								{
									eggPlaformFlags &= ~(1<<i);
									eggBatLifes++;
									if (eggBatLifes >= 9) eggBatLifes = 9;
									redrawHud = true;
								}
								break;
							}
						}
						
						// The game ends only once eggLife goes below zero, so a fall at eggLife 0
						// still ends it.
						eggLife--;
						if (eggLife < 0)
						{
							if (minigameScore > minigameBestScore)
								minigameBestScore = minigameScore;
							endMinigame();
						} else
						{
							entityY0[eggHandle] = eggPlaformY[eggCurrPlaform];
							entityX0[eggHandle] = eggPlaformX[eggCurrPlaform] + (eggEgdeLength>>1) + 1;
							eggStatus = EGG_STATUS_JUMP;
							setEntityAnimation( eggHandle, 3072, eggStatus, true );
						}
						redrawHud = true;
						break;
											
					case EGG_STATUS_JUMP:
						if (!updateEntity( eggHandle, deltaTime ))
						{
							eggStatus = EGG_STATUS_SLIDDING;
						}
						break;
						
					case EGG_STATUS_UNFOLDING:
						// Check for collision with plaform
						int eggX = entityX0[eggHandle];
						int eggY0 = entityY0[eggHandle] + entityY[eggHandle];
						
						updateEntity( eggHandle, deltaTime );
						if (super.animationDeltaY > 0)
						{
							int eggY1 = eggY0 + super.animationDeltaY;
							for (int i = 0; i < PLAFORMS_PER_SCREEN; i++)
							{
								// A landing counts only if the egg's bottom crossed the platform
								// top during this update and its x lies within the platform span.
								if (eggY0 <= eggPlaformY[i] && eggY1 > eggPlaformY[i] && eggX >= eggPlaformX[i] && eggX <= eggPlaformX[i] + eggW)
								{
									
									// Only landing on a higher platform (smaller y) climbs a level
									// and scores.
									if (i != eggCurrPlaform && eggPlaformY[i] < eggPlaformY[eggCurrPlaform])
									{
										eggCurrentLevel--;
										minigameScore++;
										redrawHud = true;
									}
									
									if (0 != (eggPlaformFlags & 1<<i))
									{
										eggPlaformFlags &= ~(1<<i);
										eggBatLifes++;
										if (eggBatLifes >= 9) eggBatLifes = 9;
										redrawHud = true;
									}
									
									// All levels climbed
									if (eggCurrentLevel < EGG_MIN_LEVEL)
									{
										eggCurrentLevel = 0;
										playerAction( 2, eggBatLifes);
										eggGameStatus = 5;
									}
									
									// Make egg slidding over the plaform
									eggCurrPlaform = i;
									eggStatus = EGG_STATUS_SLIDDING;
									entityY0[eggHandle] = eggPlaformY[eggCurrPlaform];
									setEntityAnimation( eggHandle, 3072, eggStatus, true );
									break;
								}
							}
						}
						break;
				}
				
				if ( eggGameStatus == 3 )
				{
					// Test out of screen
					if ( entityY0[eggHandle] + entityY[eggHandle] > canvasH + 21 )
					{
						eggStatus = EGG_STATUS_IDLE;
						eggStatus = EGG_STATUS_IDLE;
					} else {
						// Egg rolling
						if ( eggStatus != EGG_STATUS_JUMP && eggStatus != EGG_STATUS_IDLE )
						{
							int keys = super.getKeyPressedStates();
							int prevStatus = eggStatus;
							// Holding any key in this mask turns sliding into rolling. Releasing
							// it turns rolling into unfolding.
							if ( 0 != (keys & 0x200100))
							{
								if ( eggStatus == EGG_STATUS_SLIDDING ) eggStatus = EGG_STATUS_ROLLING;
							}
							else
							{
								if ( eggStatus == EGG_STATUS_ROLLING ) eggStatus = EGG_STATUS_UNFOLDING;
							}
							
							// The animation restarts only on a change, so a held key does not
							// restart it every frame.
							if ( eggStatus != prevStatus )
							{
								setEntityAnimation( eggHandle, 3072, eggStatus, false );
							}
						}
					}
				}
				
				break;
				
			case 4:
				
				// Move menu cursor
				int gameOption =  currMenuItem;
				
				// The menu cursor wraps at both ends.
				if ( lastKeyTyped == 1 )
				{ 
					gameOption--;
					if ( gameOption < 0 )
						gameOption = currMaxMenuItem - 1;
				} else if ( lastKeyTyped == 6 )
				{
					gameOption++;
					if ( gameOption >= currMaxMenuItem )
						gameOption = 0;
				} else if ( lastKeyTyped == 8 )
				{
					handleMinigameEnding( currMenuItem );
				}
				
				if ( currMenuItem != gameOption )
				{
					currMenuItem =  gameOption;
					int eggY0;

					eggY0 = entityY0[refIds[10]] + getEntityHeight( refIds[10] );
					if ( currMenuItem != 0 )
					{
						eggY0 = entityY0[refIds[11]];
					}
					entityY0[eggHandle] = eggY0;
					eggStatus = EGG_STATUS_JUMP;
					setEntityAnimation( eggHandle, 3072, eggStatus, false );
				}
				
				// Run animation
				if ( eggStatus == EGG_STATUS_JUMP )
				{
					if ( !updateEntity( eggHandle, deltaTime ) )
					{
						eggStatus = EGG_STATUS_SLIDDING;
					}
				}
				
				break;
				
			case 5:
				// blinkTime0 is not reset in this state, so after 400 ms the egg updates every
				// frame until it is 26 px above the top.
				if ( blinkTime0 > 400)
				{
					updateEntity( eggHandle, deltaTime );
					if ( entityY0[eggHandle] +  entityY[eggHandle] < -26 )
					{
						if (storyMode)
						{
							setEntityFlag( refIds[12], 2, true );	
						} else
						{
							// Place egg for the final screen
							eggPlaformX[0] = (canvasW - eggW)>>1;
							// The final screen puts the egg two font heights above y 80.
							eggPlaformY[0] = 80 - (fontHeight<<1);
							entityX0[eggHandle] = 64;
							entityY[eggHandle] = 0;
							entityY0[eggHandle] = eggPlaformY[0];
							setEntityAnimation( eggHandle, 3072, EGG_STATUS_JUMP, false );
						}
						blinkOn = true;
						blinkTime0 = 0;
						registerAudioRequest( 1, 2, false );
						
						resetCommands();
						eggGameStatus = 6;
					}
				}
				break;
				
			case 6:
				// blinkTime0 also grew at the start of the method, so here it advances by twice
				// deltaTime per frame.
				blinkTime0 += deltaTime;
				if ( blinkTime0 > 400)
				{
					blinkTime0 = 0;
					blinkOn = ! blinkOn;
				}
				
				// Run animation
				if (storyMode) updateEntity( refIds[12], deltaTime );
				else updateEntity( eggHandle, deltaTime );
				
				// test input
				if ( isAnyKeyTyped() )
				{
					if (storyMode) changeLevel(true, true);
					else endGame();
				}
				break;
		}
		
		// Animate entities
		if ( eggGameStatus < 4 )
		{
			updateEntity( refIds[5], deltaTime );
			updateEntity( refIds[6], deltaTime );
		}
	}	
	
	private void gamePaint_Loading( Graphics g )
	{
		// Paint loading
		if ( loadingStep > 0)
		{
			switch ( loadingState )
			{
				case 1:
					g.setColor( 0xFFFFFFFF );
					g.fillRect( 0, 0, canvasW, canvasH );
					
					// Logo 0 is drawn from two entities, any other value from one.
					if (splashscreenLogo == 0)
					{
						paintEntity( 0, g, 0 );
						paintEntity( 1, g, 0 );
					} else if (splashscreenLogo >= 1)
					{
						paintEntity( 2, g, 0);
					}
					
					int ww = 16 * 4;
					
					int px = canvasW - ww - 4 ,  py = canvasH - 8;
					// At most ww/4 = 16 dots, 4 px apart, ending 4 px from the right edge. Later
					// dots clamp, for example red at i=15 is 8+45 = 53, drawn as 41.
					for ( int i = 0; i < loadingStep && i < ww/4; i++ )
					{
						int r = loading_r0 + i*loading_sr; if ( r > loading_r1 ) r = loading_r1;
						int gg = loading_g0 + i*loading_sg; if ( gg > loading_g1 ) gg = loading_g1;
						int b = loading_b0 + i*loading_sb; if ( b > loading_b1 ) b = loading_b1;
						
						g.setColor( 0xFF000000 | r << 16 | gg << 8 | b );
						
						g.fillRect(px,py,2,2);
						px+=4;
					}
					
					break;
					
				case 2:
				case 3:
				case 6:
					g.setColor( 0xFF20203C );
					g.fillRect( 0, 0, canvasW, canvasH );
					
					int by = 80;
					String s = getText(15);
					int tw = fontStringWidth( s );
					// Subtraction binds before the shift, so this is (canvasW - tw)/2 and the text
					// is centred.
					super.fontDrawString( g, s, canvasW - tw >> 1, by, Graphics.TOP | Graphics.LEFT );
					
					int lwm = ( canvasW - 20)>>1;
					int mPb_x0 = lwm, mPb_y0 = by + fontHeight;
					g.setColor(0xFFFFFFFF); 
					int cm = mPb_x0;
					for ( int i = 0; i < loadingStep; i++ )
					{
						g.fillRect(cm, mPb_y0,2,2);
						cm+=4;
					}
					
					break;
			}
		}
	}
	
	private void paintMainMenuBackgroud(Graphics g, int fx, int fy, int z, int w, boolean reAnim)
	{
		g.drawImage(gsGameBg[ 0 ].image, 0, 0, 0);
	}
}
