package com.galsaria.dungeonfree;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import com.galsaria.audio.Tune;
import com.galsaria.game.ArcadeCanvas;

/*
 * Per-frame game loop: steps the world, follows the players with the camera,
 * queues sprites and sound effects for each player, and handles the fade into
 * the next game state.
 */
public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {
	static int lowDisplayW;
	static int lowDisplayH;
	
	int menuSelected;
	int initmapState = 0;

	int nextState;
	
	static TileMap myWorld = new TileMap();
	static Spriter[] spriteList = new Spriter[512]; 
	
	static public int FX_PICKUP	= 4;
	static public int FX_LEVELUP = 8;
	static public int FX_TELEPORT = 11;
	static public int FX_QUEST = 19;
	static public int FX_LIGHTNING = 20;
	static public int FX_FIRE = 21;
	static public int FX_ELFTODIE = 29;
	static public int FX_WARRIORTODIE = 30;
	static public int FX_WIZARDTODIE = 31;
	static public int FX_VALKYRIETODIE = 32;

	static public int FX_OUCH1 = 33;	
	static public int FX_OUCH2 = 34;
	
	static public int FX_FOUCH1 = 35;	
	static public int FX_FOUCH2 = 36;
	
	public static Tune myGameOver;
	
	int shadeTarget;
	int shadeAlpha;
	
	static int[] digitsBoard = new int[6];

	static int tx,ty;
	
	static Rect dest = new Rect();
	static Rect src = new Rect();
	
	Player myPlayer = new Player();
	Player myPlayer2 = new Player();

	PlayerProfile activePlayer;
	
	public int ghoulShootDone = 0;
	
	/**
	 * Runs one frame. Effects and sprites are queued first and renderScene comes last, so
	 * everything added this frame is drawn this frame.
	 */
	@Override
	public final void GameLoop() {
		
		
		if (ghoulShootDone>0) {
			ghoulShootDone--;
		}
		
		// The music cross-fade is stepped only every 8th tick.
		if (worldTicks % 8 == 0 ){
	  		crossFadeMusic();
		}
				
		// The fog map is rebuilt every frame: it is wiped here, and removeFog then reveals only
		// the area around each living player.
		for (int x=0;x<64;x++) {
			for (int y=0;y<64;y++) {
				// Row stride is 64, since (y*32)<<1 equals y*64; for example x=5, y=2 gives index
				// 133.
				myWorld.fogMap[(((y*32)<<1)+x)]=0;
			}			
		}		

		for (int i=0;i<spriteList.length;i++) {
			spriteList[i].doDeleted();			
		}
		
		if (myPlayer.plKillcountShake > 0) {
			myPlayer.plKillcountShake--;
		}
		
		if (myWorld.inAvatar==false) {
			doControlls();
		} else {
			touchX = -1;
			touchY = -1;
			// If several pointers are down, the last one in the array decides the touch position.
			for (int i=0;i<mTouchX.length;i++) {
				if (mTouchX[i]>=0 && mTouchY[i]>=0) {
					// Scales from screen pixels to the low-resolution canvas. For example,
					// displayW 1280, lowDisplayW 320 and a touch at 640 give 3.2*50 = 160.
					touchY = (lowDisplayH / 100.0f) * ((100.0f/displayH) * mTouchY[i]);
					touchX = (lowDisplayW / 100.0f) * ((100.0f/displayW) * mTouchX[i]);
				}
					// This is the tap box: 128x48 pixels, centred horizontally, 16 pixels from the
					// top.
					tx = (lowDisplayW>>1)-64;
					ty = 16;	

					// A released tap in the bottom-right 40x40 corner or in the top box advances
					// the line, and so does a fresh press of action button 1. Locking the button,
					// or clearing touchReleased, keeps one press from advancing several lines.
					if ((touchReleased && touchX >lowDisplayW-40 && touchY >lowDisplayH-40) || (touchReleased && touchX >tx && touchY >=ty && touchX <=tx+128 && touchY <=ty+48) || (actionButton1 && !actionButton1Locked)) {
						if (actionButton1)				
							actionButton1Locked = true;
						else
							touchReleased = false;
						
						myPlayer.NextAvatarLine = true;
						myPlayer2.NextAvatarLine = true;
					}
				
				
			}				
		}
			
		
		
		myWorld.worldAge++;	
		
		// Monsters spawn only outside shop and quest screens, below the live cap, and while the
		// spawn budget lasts.
		if (myWorld.delayedSpawn && !myWorld.inShop && !myWorld.inQuest) {
			if (myWorld.curMonstersLive < myWorld.maxMonstersLive) {
				if (myWorld.maxSpawnLeft > 0) {
					spawnMonster();
				}
			}
		}

		
		
		myPlayer.update(myWorld);
		
		if (myWorld.isCoop ==false) {
			if (myPlayer.died && myPlayer.diedCountDown==0) {
				shadeTarget = 255;
				nextState = 55;
			}
			
			myWorld.worldOffsetX = myPlayer.x - (lowDisplayW >> 1);
			myWorld.worldOffsetY = myPlayer.y - (lowDisplayH >> 1);
		} else {
			myPlayer2.update(myWorld);
			
			
			// When one player is down and the other is not yet marked lastPlayer, the camera
			// follows the survivor.
			if (myPlayer2.died && !myPlayer2.lastPlayer) {
				tx = myPlayer.x;
				ty = myPlayer.y;
			} else if (myPlayer.died && !myPlayer.lastPlayer){
				tx = myPlayer2.x;
				ty = myPlayer2.y;				
			} else {
				// Aims at the midpoint, including half of the 12-pixel sprite. Because + binds
				// tighter than >>, the whole sum is halved: x 100 and 140 give 100+(52>>1) = 126.
				if (myPlayer2.x>myPlayer.x)
					tx = myPlayer.x  + (myPlayer2.x+12-myPlayer.x>>1);
				else
					tx = myPlayer2.x + (myPlayer.x+12-myPlayer2.x>>1);
				
				if (myPlayer2.y>myPlayer.y)			
					ty = myPlayer.y+(myPlayer2.y+12-myPlayer.y>>1);
				else
					ty = myPlayer2.y+(myPlayer.y+12-myPlayer2.y>>1);
			}
			

			// The co-op camera eases a quarter of the remaining distance per frame. For example, a
			// target of 200 from 100 moves by 25.
			myWorld.worldOffsetX += ((tx - (lowDisplayW >> 1)) - myWorld.worldOffsetX) >> 2;
			myWorld.worldOffsetY += ((ty - (lowDisplayH >> 1)) - myWorld.worldOffsetY) >> 2;
				
			// In co-op, the game-over fade starts only after both death countdowns reach 0.
			if (myPlayer.died && myPlayer.diedCountDown==0) {
				if (myPlayer2.died && myPlayer2.diedCountDown==0) {
					shadeTarget = 255;
					nextState = 55;
				}
			}

		}

		if (myWorld.shakeCountDown>0) {
			myWorld.shakeCountDown--;
			myWorld.worldOffsetX += (getRandom(4)-2);
			myWorld.worldOffsetY += (getRandom(4)-2);
		}
		
		// triggerReset counts down only while no triggers are set.
		if (myWorld.triggerReset > 0 && myWorld.triggersSet==false) {
			myWorld.triggerReset--;
		}
		
		if (myPlayer.visible) {
		
			tx = (myPlayer.x - myWorld.worldOffsetX);
			ty = (myPlayer.y - myWorld.worldOffsetY);
			
			dest.set(tx, ty, tx + 12, ty + 12);
			src.set(myPlayer.xOffset, myPlayer.yOffset, myPlayer.xOffset + 12, myPlayer.yOffset + 12);
			if (myPlayer.hasCloack > 0) {				
				addSprite(dest, src, 19, 128, 0);
			} else {
				addSprite(dest, src, 0, 255, 0);
			}
			
			// hitflash is over player
			if (myPlayer.hitFlash>0) {
				dest.set(tx, ty, tx + 12, ty + 12);
				// The hit-flash frame sits three 12-pixel frames to the right of the current
				// frame.
				src.set(myPlayer.xOffset+36, myPlayer.yOffset, myPlayer.xOffset + 48, myPlayer.yOffset + 12);
				addSprite(dest, src, 0, 200, 0);				
			}			
			
			if (myPlayer.hasShield > 0) {
				
				switch (myPlayer.myDirection) {
				case 0:
					// Shield frame is hasShieldType*2+10, or +11 for direction 1. Direction 2
					// draws no shield.
					fxAdd(myPlayer.x, myPlayer.y + 6, 25, myPlayer.hasShieldType * 2 + 10);
					break;
				case 1:
					fxAdd(myPlayer.x + 5, myPlayer.y + 6, 25, myPlayer.hasShieldType * 2 + 11);
					break;
				case 3:
					fxAdd(myPlayer.x, myPlayer.y + 6, 25, myPlayer.hasShieldType * 2 + 10);
					break;
				}
			}
			
			// Keys are hidden for a dead player in co-op.
			if (myPlayer.plKeys>0 && (myWorld.isCoop==false || myPlayer.died==false) ) {
				
				switch (myPlayer.myDirection) {
				case 0:
					if (myPlayer.xOffset == 12)
						fxAdd(myPlayer.x-2, myPlayer.y, 25, 18);
					else
						fxAdd(myPlayer.x-2, myPlayer.y+1, 25, 18);
					break;
				case 1:
					if (myPlayer.xOffset == 12)
						fxAdd(myPlayer.x+11, myPlayer.y, 25, 18);
					else
						fxAdd(myPlayer.x+11, myPlayer.y+1, 25, 18);
					break;
				case 2:
					if (myPlayer.xOffset == 12)
						fxAdd(myPlayer.x, myPlayer.y, 25, 16);
					else
						fxAdd(myPlayer.x, myPlayer.y+1, 25, 16);
					break;
				case 3:
					if (myPlayer.xOffset == 12)
						fxAdd(myPlayer.x - 1, myPlayer.y - 1, 25, 17);
					else
						fxAdd(myPlayer.x - 1, myPlayer.y, 25, 17);
					break;
	    		}
				
			}
			
			//melee attack effect
			if (myPlayer.actionDelay==0 || myPlayer.plClass==0) {
					
	        	switch (myPlayer.myDirection) {
	        	case 0:
		            fxAdd(myPlayer.x + 8, myPlayer.y + 2, 25, 0);
	        		break;
	        	case 3:
	        		fxAdd(myPlayer.x+9, myPlayer.y, 25, 2);
	        		break;
	        	case 1:		            
		       		fxAdd(myPlayer.x+2, myPlayer.y+2, 25, 1);
	        		break;
	        	}
	        	
	        	}
				
		}

		if (myPlayer.doShootSound) {
			myPlayer.doShootSound=false;
			switch (myPlayer.plRune) {
			case 1:
				playSound(FX_LIGHTNING);
				break;
			case 2:
				playSound(FX_FIRE);
				break;
			}
		}
		
		if (myPlayer.doHitSound) {
			myPlayer.doHitSound=false;
			
	        // Only rolls 1 and 3 play a grunt, so many hits stay silent. Class 3 uses the FOUCH
	        // set.
	        tx = getRandom(5);
	        switch (tx) {
	        case 1:
					if (myPlayer.plClass==3)
						playSound(FX_FOUCH1);
					else
						playSound(FX_OUCH1);
	        	break;
	        case 3:
					if (myPlayer.plClass==3)
						playSound(FX_FOUCH2);
					else
						playSound(FX_OUCH2);
	        	break;
				}
			
		}	

		if (myPlayer.doAbouttoDieSound) {
			myPlayer.doAbouttoDieSound=false;
			
	        // The death-warning sound is chosen by class index 0 to 3; other values play nothing.
	        switch (myPlayer.plClass) {
	        case 0:
					playSound(FX_ELFTODIE);
	        	break;
	        case 1:
					playSound(FX_WARRIORTODIE);
	        	break;
	        case 2:
					playSound(FX_WIZARDTODIE);
	        	break;
	        case 3:
					playSound(FX_VALKYRIETODIE);
	        	break;
				}
			
		}	
					
		if (myPlayer.doTeleportSound) {
			myPlayer.doTeleportSound=false;
			
			playSound(FX_TELEPORT);
		}
		
		if (myPlayer.doPickupSound) {
			myPlayer.doPickupSound=false;
			
			playSound(FX_PICKUP);
		}
		
		if (myPlayer.doLevelUp) {
			myPlayer.doLevelUp = false;
			fxAdd(myPlayer.x, myPlayer.y, 11, -1);
			fxAdd(myPlayer.x, myPlayer.y, 12, 0);
			playSound(FX_LEVELUP);
			
			// Fires once, on the level-up event that reaches exactly level 10.
			if (myPlayer.plLevel == 10) {
				unlockAchievement(8);
			}
		}		
		
		
		if (myWorld.inDarkness) {
			// Tile of the sprite centre on 16-pixel tiles: x=100 gives 106>>4 = 6. Darkness halves
			// the reveal radius from 16 to 8.
			removeFog(((myPlayer.x+6) >> 4), ((myPlayer.y+6) >> 4), 8);			
		} else {
			removeFog(((myPlayer.x+6) >> 4), ((myPlayer.y+6) >> 4), 8 << 1);
		}
		
		if (myWorld.isCoop) {
			if (myPlayer2.visible) {
				tx = (myPlayer2.x - myWorld.worldOffsetX);
				ty = (myPlayer2.y - myWorld.worldOffsetY);
				
				dest.set(tx, ty, tx + 12, ty + 12);
				src.set(myPlayer2.xOffset, myPlayer2.yOffset, myPlayer2.xOffset + 12, myPlayer2.yOffset + 12);
				if (myPlayer2.hasCloack > 0) {				
					addSprite(dest, src, 19, 128, 0);
				} else {
					addSprite(dest, src, 12, 255, 0);
				}
				
				// hitflash is over player
				if (myPlayer2.hitFlash>0) {
					dest.set(tx, ty, tx + 12, ty + 12);
					src.set(myPlayer2.xOffset+36, myPlayer2.yOffset, myPlayer2.xOffset + 48, myPlayer2.yOffset + 12);
					addSprite(dest, src, 12, 200, 0);				
				}			
				
				if (myPlayer2.hasShield > 0) {
					
					switch (myPlayer2.myDirection) {
					case 0:
						fxAdd(myPlayer2.x, myPlayer2.y + 6, 25, myPlayer2.hasShieldType * 2 + 10);
						break;
					case 1:
						fxAdd(myPlayer2.x + 5, myPlayer2.y + 6, 25, myPlayer2.hasShieldType * 2 + 11);
						break;
					case 3:
						fxAdd(myPlayer2.x, myPlayer2.y + 6, 25, myPlayer2.hasShieldType * 2 + 10);
						break;
					}
				}
				
				if (myPlayer.plKeys>0 && myPlayer.died ) {
					
					switch (myPlayer2.myDirection) {
					case 0:
						if (myPlayer2.xOffset == 12)
							fxAdd(myPlayer2.x, myPlayer2.y, 25, 17);
						else
							fxAdd(myPlayer2.x, myPlayer2.y+1, 25, 17);
						break;
					case 1:
						if (myPlayer2.xOffset == 12)
							fxAdd(myPlayer2.x+10, myPlayer2.y, 25, 18);
						else
							fxAdd(myPlayer2.x+10, myPlayer2.y+1, 25, 18);
						break;
					case 3:
						if (myPlayer2.xOffset == 12)
							fxAdd(myPlayer2.x-1, myPlayer2.y, 25, 18);
						else
							fxAdd(myPlayer2.x-1, myPlayer2.y+1, 25, 18);
						break;
					case 2:
						
						if (myPlayer2.xOffset == 12)
							fxAdd(myPlayer2.x, myPlayer2.y, 25, 16);
						else
							fxAdd(myPlayer2.x, myPlayer2.y+1, 25, 16);
						break;
		    		}
					
				}
				
				//melee attack effect
				if (myPlayer2.actionDelay==0 || myPlayer2.plClass==0) {
						
		        	switch (myPlayer2.myDirection) {
		        	case 0:
			            fxAdd(myPlayer2.x + 8, myPlayer2.y + 2, 25, -1);
		        		break;
		        	case 3:
		        		fxAdd(myPlayer2.x+9, myPlayer2.y, 25, -3);
		        		break;
		        	case 1:		            
			       		fxAdd(myPlayer2.x+2, myPlayer2.y+2, 25, -2);
		        		break;
		        	}
		        	
		        	}
					
			}

			if (myPlayer2.doShootSound) {
				myPlayer2.doShootSound=false;
				switch (myPlayer2.plRune) {
				case 1:
					playSound(FX_LIGHTNING);
					break;
				case 2:
					playSound(FX_FIRE);
					break;
				}
			}
			
			if (myPlayer2.doHitSound) {
				myPlayer2.doHitSound=false;
				
		        tx = getRandom(5);
		        switch (tx) {
		        case 1:
						if (myPlayer2.plClass==3)
							playSound(FX_FOUCH1);
						else
							playSound(FX_OUCH1);
		        	break;
		        case 3:
						if (myPlayer2.plClass==3)
							playSound(FX_FOUCH2);
						else
							playSound(FX_OUCH2);
		        	break;
					}
				
			}	

			if (myPlayer2.doAbouttoDieSound) {
				myPlayer2.doAbouttoDieSound=false;
				
		        switch (myPlayer2.plClass) {
		        case 0:
						playSound(FX_ELFTODIE);
		        	break;
		        case 1:
						playSound(FX_WARRIORTODIE);
		        	break;
		        case 2:
						playSound(FX_WIZARDTODIE);
		        	break;
		        case 3:
						playSound(FX_VALKYRIETODIE);
		        	break;
					}
				
			}								
			
			if (myPlayer2.doTeleportSound) {
				myPlayer2.doTeleportSound=false;				
				playSound(FX_TELEPORT);
			}
			
			if (myPlayer2.doPickupSound) {
				myPlayer2.doPickupSound=false;				
				playSound(FX_PICKUP);
			}
			
			if (myPlayer2.doLevelUp) {
				myPlayer2.doLevelUp = false;
				fxAdd(myPlayer2.x, myPlayer2.y, 11, -1);
				fxAdd(myPlayer2.x, myPlayer2.y, 12, 0);
				playSound(FX_LEVELUP);
			}					
			
			if (myWorld.inDarkness) {
				removeFog(((myPlayer2.x+6) >> 4), ((myPlayer2.y+6) >> 4), 8);			
			} else {
				removeFog(((myPlayer2.x+6) >> 4), ((myPlayer2.y+6) >> 4), 8 << 1);
			}		
		}
		
		monsterUpdate();	
		bulletUpdate();
			
			if (myPlayer.hasLensSecret) {
				myWorld.showSecret();
				
				myWorld.isInSecret = true;
			}
		
		fxUpdate();	
		
		// The quest timer ticks once per real second, frozen in shop and quest screens.
		// secondPassed is consumed here.
		if (myWorld.currentQuest && !myWorld.inShop && !myWorld.inQuest && secondPassed) {
			myWorld.currentQuestSec--;
			// Wraps 1:00 to 0:59. The quest ends only when the seconds drop below 0 with minutes
			// already at 0.
			if (myWorld.currentQuestSec<0) {
				if (myWorld.currentQuestMin==0) {
					myWorld.currentQuest = false;
					fxAdd(myPlayer.x, myPlayer.y, 12, 3);
					playSound(FX_QUEST);
				} else {
					myWorld.currentQuestMin--;
					myWorld.currentQuestSec = 59;
				}				
			}
			
			secondPassed = false;
		}
		
		// lastPlayer marks the survivor; the camera reads it next frame.
		if (myPlayer.died && !myPlayer2.died) {
			myPlayer2.lastPlayer = true;
		}
		if (myPlayer2.died && !myPlayer.died) {
			myPlayer.lastPlayer = true;
		}
		
		// Fades move 16 alpha per frame, so a full fade from 255 to 0 takes 16 frames.
		if (shadeAlpha>shadeTarget) {
			shadeAlpha-=16;
			
			// On devices without a touch screen, the controls screen interrupts the fade-in until
			// the profile has shown it.
			if (shadeAlpha<180) {
				if (activePlayer.shownControls==false && isNoTouchScreen()) {
					paused = true;
					GameState = 58;
				}
			}
			
			
			// Steps of 16 can overshoot, so the value is clamped to the target.
			if (shadeAlpha<=shadeTarget) {
				shadeAlpha = shadeTarget;				
			}
		} else if (shadeAlpha<shadeTarget) {
			
			shadeAlpha+=16;
			// State changes happen only once the screen is fully faded to the target.
			if (shadeAlpha>=shadeTarget) {
			
				shadeAlpha = shadeTarget;
				
				switch(nextState) {
				case 59:
					GameState = 59;
					worldTicks = 0;					
					break;
				case 60:
					GameState = 60;
					menuSelected = 0;
					// The pending state falls back to 55, so a later fade completion leads to game
					// over.
					nextState = 55;
					break;
				case 51:
					if (myWorld.nextLevel>=myWorld.maxDungeonLevel) {
						initAnimation(6);
					}
						
					if (GameState!=56) {
						
						// A nextLevel of 0 keeps the current dungeon level.
						if (myWorld.nextLevel>0)
							myWorld.dungeonLevel = myWorld.nextLevel;
						
						setDigits(myWorld.dungeonLevel, digitsBoard);
						GameState = 51;	
						initmapState = -1;
					}
					break;
				case 55:
					stopBackground();
					// Game over clears the saved game. The highscore is uploaded in single-player
					// only.
					activePlayer.resetSaveGame(getContext(), "dungeon");
					
					if (!myWorld.isCoop)
						uploadHighscore(myPlayer.plScore);
					
					if (activePlayer.useMusic) {
						myGameOver.play(false);
						myGameOver.setVolume(0.7f);
					}
					GameState = 55;
					worldTicks = 0;
					break;
				case 52:
					stopBackground();
					GameState = 52;						
					break;
					
				}				
			}
		}
		
		renderScene();

		
	}
}
