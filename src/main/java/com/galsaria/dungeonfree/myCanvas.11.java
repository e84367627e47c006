package com.galsaria.dungeonfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import com.galsaria.audio.Tune;
import com.galsaria.game.ArcadeCanvas;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {

	public static Tune myGameMusic, myShopMusic;

	static Canvas bufferCanvas;
	static Bitmap[] sprites;

	static int lowDisplayW, lowDisplayH;
	static int tx, ty;

	static Rect dest = new Rect();
	static Rect src = new Rect();

	static TileMap myWorld = new TileMap();

	Player myPlayer = new Player();
	Player myPlayer2 = new Player();

	int joystick1CenterX, joystick1CenterY;
	int joystick1TouchID;
	int joystick1X, joystick1Y;

	PlayerProfile activePlayer;

	int popAchievementID;
	int popAchievementY;
	int popAchievementYTarget;
	int popAchievementDelay = 0;

	int shadeTarget;

	public float mainMusicVolume = 0.7f;
	public float shopMusicVolume = 0.0f;
	public float mainMusicTarget = 0.7f;
	public float shopMusicTarget = 0.0f;

	public void crossFadeMusic() {

		// Turning music off forces both targets to zero every call, overriding whatever targets
		// were set.
		if ( activePlayer.useMusic == false ) {
			mainMusicTarget = 0f;
			shopMusicTarget = 0f;
		}

		if ( mainMusicVolume < mainMusicTarget ) {

			if ( mainMusicVolume == 0 || myGameMusic.isPlaying() == false ) {
				myGameMusic.play( true );
			}

			mainMusicVolume += 0.1f;
			myGameMusic.setVolume( mainMusicVolume );
		}
		// The != 0 check stops the fade once the track has been paused and snapped to zero.
		if ( mainMusicVolume > mainMusicTarget && mainMusicVolume != 0 ) {

			if ( myGameMusic.isPlaying() == false ) {
				myGameMusic.play( true );
			}

			mainMusicVolume -= 0.1f;
			myGameMusic.setVolume( mainMusicVolume );

			if ( mainMusicVolume < 0.2f ) {
				myGameMusic.pause();
				mainMusicVolume = 0f;
			}
		}

		if ( shopMusicVolume < shopMusicTarget ) {

			if ( shopMusicVolume == 0 || myShopMusic.isPlaying() == false ) {
				myShopMusic.play( true );
			}

			if ( shopMusicVolume == 0 ) {
				myShopMusic.play( true );
			}

			shopMusicVolume += 0.1f;
			myShopMusic.setVolume( shopMusicVolume );
		}

		if ( shopMusicVolume > shopMusicTarget ) {
			shopMusicVolume -= 0.1f;
			myShopMusic.setVolume( shopMusicVolume );

			if ( shopMusicVolume < 0.2f ) {
				myShopMusic.pause();
				shopMusicVolume = 0f;
			}
		}
	}

	public void setDigits( int number, int[] digitArray ) {

		int left = number;
		int i;

		for ( i = 0; i < digitArray.length; i++ ) {
			digitArray[i] = 0;
		}

		// Fills right-aligned with leading zeros and stops once no digits are left, so 305 into
		// five slots gives 0,0,3,0,5. Higher digits that don't fit are dropped: 12345 into three
		// slots gives 3,4,5.
		for ( i = ( digitArray.length - 1 ); i >= 0; i-- ) {

			digitArray[i] = left % 10;

			left /= 10;
			if ( left == 0 ) {
				i = -1;
			}
		}
	}

	public final void renderUnlockedAchievement() {

		if ( popAchievementY < popAchievementYTarget ) {
			popAchievementY = popAchievementY + ( ( popAchievementYTarget - popAchievementY ) >> 1 );

			// Halving the gap stalls one pixel short of the target, since a gap of 1 shifts to a
			// step of 0, so "within 2" counts as arrived. From -32 to a target of 10, y goes -11,
			// -1, 4, 7, 8, 9 and rests at 9 while the delay counts down.
			if ( popAchievementY > popAchievementYTarget - 2 ) {

				if ( popAchievementDelay > 0 ) {
					popAchievementDelay--;
				} else {
					popAchievementYTarget = -32;
				}
			}
		} else if ( popAchievementY > popAchievementYTarget ) {
			popAchievementY = popAchievementY - ( ( popAchievementY - popAchievementYTarget ) >> 1 );

			if ( popAchievementY < popAchievementYTarget + 2 ) {
				popAchievementY = popAchievementYTarget;
			}
		}

		// The panel is drawn only while moving or resting short of the target; once it snaps back
		// to -32 it disappears.
		if ( popAchievementY != popAchievementYTarget ) {

			tx = lowDisplayW - 125;
			ty = popAchievementY;

			dest.set( tx, ty, tx + 125, ty + 21 );
			src.set( 0, 34, 125, 55 );

			bufferCanvas.drawBitmap( sprites[1], src, dest, myPaint );

			if ( popAchievementID == -100 ) {
				tx += 4;
				ty += 2;

				dest.set( tx, ty, tx + 107, ty + 22 );
				src.set( 144, 209, 144 + 107, 209 + 22 );
				bufferCanvas.drawBitmap( sprites[28], src, dest, myPaint );
			} else {

				tx += 9;
				ty += 5;

				dest.set( tx, ty, tx + 12, ty + 12 );
				src.set( 144, 0, 156, 12 );
				bufferCanvas.drawBitmap( sprites[7], src, dest, myPaint );

				tx += 16;
				ty += 2;

				dest.set( tx, ty, tx + 101, ty + 5 );
				// Each achievement's text is one 5-pixel row on a 6-pixel stride, so ID 3 reads
				// source rows 18 to 23.
				src.set( 0, popAchievementID * 6, 101, ( popAchievementID * 6 ) + 5 );
				bufferCanvas.drawBitmap( sprites[27], src, dest, myPaint );
			}
		}

	}

	public final void doControlls() {

		int tmpX;
		int tmpY;

		// Returns before clearing, so the pressed flags keep their previous values while movement
		// is blocked.
		if ( myPlayer.blockPlayerMovement == true ) {
			return;
		}

		myPlayer.leftPressed = false;
		myPlayer.rightPressed = false;
		myPlayer.upPressed = false;
		myPlayer.downPressed = false;
		myPlayer.actionPressed = false;
		myPlayer.stickOffsetX = 0;
		myPlayer.stickOffsetY = 0;

		myPlayer2.leftPressed = false;
		myPlayer2.rightPressed = false;
		myPlayer2.upPressed = false;
		myPlayer2.downPressed = false;
		myPlayer2.actionPressed = false;
		myPlayer2.stickOffsetX = 0;
		myPlayer2.stickOffsetY = 0;

		// Input stays cleared for the whole frame while shadeTarget is 255.
		if ( shadeTarget == 255 ) {
			return;
		}

		if ( joystick1TouchID >= 0 ) {
			if ( mTouchX[joystick1TouchID] < 0 || mTouchY[joystick1TouchID] < 0 ) {
				joystick1CenterX = -1;
				joystick1CenterY = -1;
				joystick1TouchID = -1;
			} else {
				touchReleased = false;

				// Scales screen pixels to the low-resolution buffer, the same as touch * low /
				// display. For example, 960 on a 1920-wide screen with a 480-wide buffer gives
				// 240.
				tmpY = (int) ( ( lowDisplayH / 100f ) * ( ( 100f / displayH ) * mTouchY[joystick1TouchID] ) );
				tmpX = (int) ( ( lowDisplayW / 100f ) * ( ( 100f / displayW ) * mTouchX[joystick1TouchID] ) );

				joystick1X = tmpX;
				joystick1Y = tmpY;

				// The offset is taken before the centre is dragged, so for one frame it can exceed
				// 24.
				myPlayer.stickOffsetX = joystick1X - joystick1CenterX;
				myPlayer.stickOffsetY = joystick1Y - joystick1CenterY;

				if ( activePlayer.fixedStick == false ) {

					// A floating stick keeps its centre within 24 pixels of the finger, then
					// clamps it inside the joystick area.
					if ( joystick1X < ( joystick1CenterX - 24 ) ) {
						joystick1CenterX = joystick1X + 24;
					} else if ( joystick1X > ( joystick1CenterX + 24 ) ) {
						joystick1CenterX = joystick1X - 24;
					}

					if ( joystick1Y < ( joystick1CenterY - 24 ) ) {
						joystick1CenterY = joystick1Y + 24;
					} else if ( joystick1Y > ( joystick1CenterY + 24 ) ) {
						joystick1CenterY = joystick1Y - 24;
					}

					if ( joystick1CenterX < 16 ) {
						joystick1CenterX = 16;
					} else if ( joystick1CenterX > lowDisplayW - 64 ) {
						joystick1CenterX = lowDisplayW - 64;
					}

					if ( joystick1CenterY < 16 ) {
						joystick1CenterY = 48;
					} else if ( joystick1CenterY > lowDisplayH - 16 ) {
						joystick1CenterY = lowDisplayH - 16;
					}
				}
			}
		}

		for ( int j = 0; j < mTouchX.length; j++ ) {

			// Any empty slot sets touchReleased; a later held slot can clear it again, so slot
			// order decides the result.
			if ( mTouchX[j] < 0 || mTouchY[j] < 0 ) {
				touchReleased = true;
			} else {
				tmpY = (int) ( ( lowDisplayH / 100f ) * ( ( 100f / displayH ) * mTouchY[j] ) );
				tmpX = (int) ( ( lowDisplayW / 100f ) * ( ( 100f / displayW ) * mTouchX[j] ) );

				if ( myWorld.inQuest == false && tmpX > ( lowDisplayW >> 1 ) + 8 && tmpX < ( lowDisplayW >> 1 ) + 40 && tmpY > 0 && tmpY < 32 ) {
					paused = true;
					initPauseMenu();
				} else if ( tmpX > ( lowDisplayW - 64 ) && tmpY > 16 ) {
					myPlayer.actionPressed = true;
					touchReleased = false;
				} else if ( tmpX > 16 && tmpY > 16 && tmpX < lowDisplayW - 64 && tmpY < ( lowDisplayH - 16 ) && joystick1TouchID < 0 ) {

					// ===============================================
					// CHECK IF WE JUST PRESSED THE JOYSTICK
					joystick1CenterX = tmpX;
					joystick1CenterY = tmpY;

					joystick1X = tmpX;
					joystick1Y = tmpY;

					joystick1TouchID = j;
					touchReleased = false;
				}

			}

		}

		// The lock flags stop a held key from reopening the pause menu every frame.
		if ( ( ( menuPressed && menuLocked == false ) || ( backPressed && backLocked == false ) ) ) {
			if ( backPressed == true ) {
				backLocked = true;
			} else {
				menuLocked = true;
			}
			paused = true;
			initPauseMenu();
		}

		if ( myWorld.isCoop && ( ( pl2_menuPressed && pl2_menuLocked == false ) || ( pl2_backPressed && pl2_backLocked == false ) ) ) {
			if ( pl2_backPressed == true ) {
				pl2_backLocked = true;
			} else {
				pl2_menuLocked = true;
			}
			paused = true;
			initPauseMenu();
		}

		// Keys are applied after touch, so their ±16 offsets replace the touch stick offsets.
		if ( leftPressed == true ) {
			myPlayer.leftPressed = true;
			myPlayer.stickOffsetX = -16;
			leftLocked = true;
		}
		if ( rightPressed == true ) {
			myPlayer.rightPressed = true;
			myPlayer.stickOffsetX = 16;
			rightLocked = true;
		}
		if ( upPressed == true ) {
			myPlayer.upPressed = true;
			myPlayer.stickOffsetY = -16;
		}
		if ( downPressed == true ) {
			myPlayer.stickOffsetY = 16;
		}

		if ( actionButton1 == true ) {
			actionButton1Locked = true;
			myPlayer.actionPressed = true;
		}

		if ( myWorld.isCoop == true ) {
			if ( pl2_leftPressed == true ) {
				myPlayer2.leftPressed = true;
				myPlayer2.stickOffsetX = -16;
				pl2_leftLocked = true;
			}
			if ( pl2_rightPressed == true ) {
				myPlayer2.rightPressed = true;
				myPlayer2.stickOffsetX = 16;
				pl2_rightLocked = true;
			}
			if ( pl2_upPressed == true ) {
				myPlayer2.upPressed = true;
				myPlayer2.stickOffsetY = -16;
			}
			if ( pl2_downPressed == true ) {
				myPlayer2.stickOffsetY = 16;
			}

			if ( pl2_actionButton1 == true ) {
				pl2_actionButton1Locked = true;
				myPlayer2.actionPressed = true;
			}
		}

		if ( isAnalog == true ) {
			myPlayer.isAnalog = true;
			myPlayer.stickOffsetX = (int) pl1_stickX;
			// The Y axis is negated so positive means down, matching the +16 used for down.
			myPlayer.stickOffsetY = -( (int) pl1_stickY );

			if ( myWorld.isCoop ) {
				myPlayer2.isAnalog = true;
				myPlayer2.stickOffsetX = (int) pl2_stickX;
				myPlayer2.stickOffsetY = -( (int) pl2_stickY );
			}
		}

	}

}
