package com.galsaria.dungeonfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

/**
 * src, dest, tx and ty are shared scratch values rewritten before each draw. Some later steps read
 * the tx left behind by an earlier step, so the order of the blocks matters.
 */
public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {
	static int lowDisplayW;
	static int lowDisplayH;
	static Bitmap[] sprites;
	
	
	static Canvas bufferCanvas;
	
	static TileMap myWorld=new TileMap();
	
	int joystick1X, joystick1Y;
	int joystick1CenterX, joystick1CenterY;
	
	Player myPlayer=new Player();
	Player myPlayer2=new Player();

	
	static Rect dest=new Rect();
	static Rect src=new Rect();
	static int tx,ty;
	static int[] digitsBoard=new int[6];
	static boolean foundFirst;
	float percent;
	
	
	
	/**
	 * Draws the HUD onto bufferCanvas in lowDisplayW by lowDisplayH coordinates. Player 1 sits at
	 * the left. In coop, player 2 is mirrored at the right edge and the score is replaced by
	 * player 1's keys.
	 */
	public final void renderStatusBar(){
		// HEALTH
		
		
		if (myWorld.isCoop&&myPlayer.died) {
			if (myWorld.isCoop) {	
				tx=2; ty=2;
				dest.set(tx,ty,tx+12,ty+12);
				src.set(112,120,124,132);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
			}
		} else { 
		
		
		tx=2; ty=2;
		dest.set(tx,ty,tx+12,ty+12);
		src.set(12,0,24,12);
		bufferCanvas.drawBitmap(sprites[0], src, dest, myPaint);
		
		if (myPlayer.specialItemFill&&(!myWorld.inQuest)&&(GameState!=52)) {
			
			tx=(lowDisplayW>>1)-18; ty=32;
			dest.set(tx,ty,tx+35,ty+5);
			src.set(44,189,79,194);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			
			// Fill width in pixels for the 32 px inner bar. For example, a value of 50 with a bar
			// of 100 gives 16.
			percent=(32f/myPlayer.specialItemBar)*myPlayer.specialItemValue;
			tx++; ty++;
			dest.set(tx,ty,tx+(int)percent,ty+2);
			src.set(10,196,10+(int)percent,198);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		}

		// With no shield and health at 40 or less, the bar is skipped on 4 of every 8 ticks, so it
		// blinks. tx is still set to 15 because the key icons below are offset from it.
		if ((myPlayer.plHealth<=40&&((worldTicks%8)>=4)) &&
		    myPlayer.hasShield<=0) {
			tx=15; 	ty=2;
			
		} else {
			
			// health BAR
			tx=19; ty=4;
			
			if (myPlayer.plLevel>4) {
				dest.set(tx,ty,tx+52,ty+5);
				src.set(0,199,52,204);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			} else {
				dest.set(tx,ty,tx+35,ty+5);
				src.set(44,189,79,194);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			}
		
		
			// health fill
			if (myPlayer.hasShield>0) {
				tx=tx+1;
				ty=ty+1;
				
				if (myPlayer.plLevel>4) {
					// Level 5 and up uses the wider 52 px frame with a 50 px fill. For example, a
					// shield of 10 out of 20 gives 25 px.
					percent=(50f/myPlayer.hasShieldMax)*myPlayer.hasShield;
					dest.set(tx,ty,tx+(int)percent,ty+2);
					src.set(53,199,53+(int)percent,201);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				} else {
					percent=(32f/myPlayer.hasShieldMax)*myPlayer.hasShield;
					dest.set(tx,ty,tx+(int)percent,ty+2);
					src.set(10,196,10+(int)percent,198);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				}
				
				tx=15; 	ty=2;
				// render SHIELD ICON
				dest.set(tx,ty,tx+7,ty+6);
				src.set(53,10,60,16);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			} else {
				
				tx=tx+1;
				ty=ty+1;
				
				if (myPlayer.plLevel>4) {
					percent=(50f/myPlayer.plMaxHealth)*myPlayer.plHealth;
				} else {
					percent=(32f/myPlayer.plMaxHealth)*myPlayer.plHealth;
				}
				
				dest.set(tx,ty,tx+(int)percent,ty+2);
				src.set(44,196,44+(int)percent,198);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				tx=15; 	ty=2;
				// render health icon
				dest.set(tx,ty,tx+7,ty+6);
				src.set(24,10,31,16);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			}
		}
			
		
			
		if (!myWorld.isCoop) {
			if (myPlayer.plKeys>0) {
				if (myPlayer.plLevel>4) {
					// This starts from tx=15, which both health branches leave behind. It places
					// the keys just past the 52 px or 35 px frame.
					tx+=56;
				} else {
					tx+=40;
				}
				ty=2;
				if (myPlayer.plKeys>5) {
					
					// At most 5 key icons are shown. They are 6 px wide on a 5 px step, so
					// neighbours overlap by one pixel.
					for (int k=5;--k>=0;) {
						dest.set(tx,ty,tx+6,ty+8);
						src.set(46,10,52,18);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
						tx+=5;
					}
				} else {
					for (int k=myPlayer.plKeys;--k>=0;) {
						dest.set(tx,ty,tx+6,ty+8);
						src.set(46,10,52,18);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
						tx+=5;
					}
					
				}
			}
		}

		
		
		// XP BAR
		tx=19; ty=11;
		dest.set(tx,ty,tx+35,ty+5);
		src.set(44,189,79,194);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		
		percent=(32f/myPlayer.plNextLvlUp)*myPlayer.visualXP;
		tx=tx+1;
		ty=ty+1;
		dest.set(tx,ty,tx+(int)percent,ty+2);
		src.set(44,194,44+(int)percent,196);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		
		tx=15; ty=8;
		// render XP icon
		dest.set(tx,ty,tx+9,ty+7);
		src.set(79,189,88,196);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		
		tx+=40; ty=ty+1;
		setDigits(myPlayer.plLevel,digitsBoard);
		foundFirst=false;
		
		// Leading zeros are skipped, with index 0 treated as the highest digit. The j==5 test
		// still draws a single "0" when the value is zero.
		for (int j=0;j<6;j++) {
			
			if ((foundFirst==true) || (j==5) || digitsBoard[j]!=0) {
				foundFirst=true;
				dest.set(tx,ty,tx+6,ty+7);
				// Digit glyphs sit side by side, 6 px apart, in sprites[28]. For example, 7 is
				// read from x 42 to 48.
				src.set((digitsBoard[j]*6),0,(digitsBoard[j]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				tx+=6;
			}
		}
		
		if (!myWorld.inShop) {
		
			// Above 16 energy the rune bar is shown steadily. From 1 to 16 it blinks, visible on 7
			// of every 16 ticks.
			if (myPlayer.plRuneEnergy>16||((worldTicks%16)>8&&myPlayer.plRuneEnergy>0)) {
				
				// RUNE BAR
				tx=19; ty=19;
				dest.set(tx,ty,tx+35,ty+5);
				src.set(44,189,79,194);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				percent=(32f/myPlayer.plRuneMaxEnergy)*(myPlayer.plRuneEnergy);
				tx=tx+1;
				ty=ty+1;
				
				dest.set(tx,ty,tx+(int)percent,ty+2);
				src.set(10,194,10+(int)percent,196);
				
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				
				tx=15; ty=16;
				// rune icon
				
				dest.set(tx,ty,tx+7,ty+8);
				// Rune icons are 7 px apart. For example, rune 2 is read from x 108 to 115.
				src.set(94+(myPlayer.plRune*7),0,94+(myPlayer.plRune*7)+7,8);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
			}
		
		}
		} //IS COOP IS DIED!
		
		
		// player 2
		if (myWorld.isCoop) {
			if (myPlayer2.died==false) {
			
			tx=lowDisplayW-14; ty=2;
			dest.set(tx,ty,tx+12,ty+12);
			src.set(12,12,24,24);
			bufferCanvas.drawBitmap(sprites[12], src, dest, myPaint);
			
			
			if (myPlayer2.specialItemFill&&(!myWorld.inQuest)&&(GameState!=52)) {
				
				tx=(lowDisplayW>>1)-18; ty=38;
				
				dest.set(tx,ty,tx+35,ty+5);
				src.set(44,189,79,194);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				percent=(32f/myPlayer2.specialItemBar)*myPlayer2.specialItemValue;
				tx++; ty++;
				dest.set(tx,ty,tx+(int)percent,ty+2);
				src.set(10,196,10+(int)percent,198);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			}
			

			if ((myPlayer2.plHealth<=40&&((worldTicks%8)>=4)) &&
			    myPlayer2.hasShield<=0) {
				
				if (myPlayer2.plLevel>4) {
					tx=lowDisplayW-61; 	ty=2;
				} else {
					tx=lowDisplayW-36-4; 	ty=2;
				}
				
			} else {
				
				// health BAR
				ty=4;
				
				if (myPlayer2.plLevel>4) {
					tx=lowDisplayW-52-19;
					dest.set(tx,ty,tx+52,ty+5);
					src.set(0,199,52,204);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				} else {
					tx=lowDisplayW-36-19;
					dest.set(tx,ty,tx+35,ty+5);
					src.set(44,189,79,194);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				}
			
				if (myPlayer2.hasShield>0) {
					tx=tx+1;
					ty=ty+1;
					
					if (myPlayer2.plLevel>4) {
						percent=(50f/myPlayer2.hasShieldMax)*myPlayer2.hasShield;
						// The mirrored fill is anchored to the right end of the bar, so it shrinks
						// towards the right as the value drops.
						dest.set(tx+50-(int)percent,ty,tx+50,ty+2);
						src.set(53,199,53+(int)percent,201);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						// Places player 2's icon at the right end of the bar, the mirror of player
						// 1's icon at x 15.
						tx+=48; ty=2;
						dest.set(tx,ty,tx+7,ty+6);
						src.set(53,10,60,16);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					} else {
						percent=(32f/myPlayer2.hasShieldMax)*myPlayer2.hasShield;
						dest.set(tx+32-(int)percent,ty,tx+32,ty+2);
						src.set(10,196,10+(int)percent,198);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						tx+=32; ty=2;
						dest.set(tx,ty,tx+7,ty+6);
						src.set(53,10,60,16);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					}
					
				} else {
					
					tx=tx+1;
					ty=ty+1;
					
					if (myPlayer2.plLevel>4) {
						percent=(50f/myPlayer2.plMaxHealth)*myPlayer2.plHealth;
						dest.set(tx+50-(int)percent,ty,tx+50,ty+2);
						src.set(44,196,44+(int)percent,198);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						tx+=48; ty=2;
						dest.set(tx,ty,tx+7,ty+6);
						src.set(24,10,31,16);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					} else {
						percent=(32f/myPlayer2.plMaxHealth)*myPlayer2.plHealth;
						dest.set(tx+32-(int)percent,ty,tx+32,ty+2);
						src.set(44,196,44+(int)percent,198);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						tx+=32; ty=2;
						dest.set(tx,ty,tx+7,ty+6);
						src.set(24,10,31,16);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					}
					
				}
				
					
			} //END OF FILL HEALTH
				
				tx=lowDisplayW-36-19; ty=11;
				dest.set(tx,ty,tx+35,ty+5);
				src.set(44,189,79,194);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				percent=(32f/myPlayer2.plNextLvlUp)*myPlayer2.visualXP;
				tx=tx+1;
				ty=ty+1;
				// The XP fill is mirrored from the right end like the health fill.
				dest.set(tx+32-(int)percent,ty,tx+32,ty+2);
				src.set(44,194,44+(int)percent,196);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				tx+=29; ty=8;
				// render XP icon
				dest.set(tx,ty,tx+9,ty+7);
				src.set(79,189,88,196);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				// Player 2's level digits start left of the XP icon.
				tx=lowDisplayW-36-25; ty+=1;
				setDigits(myPlayer2.plLevel,digitsBoard);
				foundFirst=false;
				
				for (int j=0;j<6;j++) {
					
					if ((foundFirst==true) || (j==5) || digitsBoard[j]!=0) {
						foundFirst=true;
						dest.set(tx,ty,tx+6,ty+7);
						src.set((digitsBoard[j]*6),0,(digitsBoard[j]*6)+6,7);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
						tx+=6;
					}
				}
			
			
				if (!myWorld.inShop) {
				
					if (myPlayer2.plRuneEnergy>16||((worldTicks%16)>8&&myPlayer2.plRuneEnergy>0)) {
						
						// RUNE BAR
						tx=lowDisplayW-36-19; ty=19;
						
						dest.set(tx,ty,tx+36,ty+5);
						src.set(44,189,80,194);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						
						percent=(32f/myPlayer2.plRuneMaxEnergy)*(myPlayer2.plRuneEnergy);
						tx=tx+1;
						ty=ty+1;
						dest.set(tx+32-(int)percent,ty,tx+32,ty+2);
						src.set(10,194,10+(int)percent,196);
						
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						
						tx+=32; ty=16;
						// rune icon
						
						dest.set(tx,ty,tx+7,ty+8);
						src.set(94+(myPlayer2.plRune*7),0,94+(myPlayer2.plRune*7)+7,8);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
						
					}
				
				} // END of NOT SHOP!
				
			} else { //p2 died	
				tx=lowDisplayW-14; ty=2;
				dest.set(tx,ty,tx+12,ty+12);
				src.set(112,120,124,132);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			} // p2 died
		}

		if (!myWorld.isCoop) {
			// P1 score
			tx=(lowDisplayW>>1)-18; ty=2;
			setDigits(myPlayer.plScore,digitsBoard);
			foundFirst=false;
			
			// The single-player score always shows all 6 digits, including leading zeros.
			for (int j=0;j<6;j++) {
				dest.set(tx,ty,tx+6,ty+7);
				src.set((digitsBoard[j]*6),0,(digitsBoard[j]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
				
				tx+=6;
			}
		} else {
			// keys P1
			tx=(lowDisplayW>>1)-27; ty=2;
			if (myPlayer.plKeys>5) {
				
				for (int k=5;--k>=0;) {
					dest.set(tx,ty,tx+6,ty+8);
					src.set(46,10,52,18);
					bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					tx+=5;
				}
			} else {
				for (int k=myPlayer.plKeys;--k>=0;) {
					dest.set(tx,ty,tx+6,ty+8);
					src.set(46,10,52,18);
					bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					
					tx+=5;
				}
				
			}
			
			
		}
		
		// P1 coins
		setDigits(myPlayer.plCoins,digitsBoard);
		foundFirst=false;
		
		for (int j=0;j<6;j++) {
			
			if ((foundFirst==true) || (j==5) || digitsBoard[j]!=0) {
				if (foundFirst==false) {
					
					if (myWorld.isCoop) {
						// In coop the coins are instead left-aligned just right of the centre.
						tx=(lowDisplayW>>1)+2; ty=2;
					} else {
						// This right-aligns the coin icon and digits to the screen edge, using j,
						// the first drawn digit. For example, 42 coins gives j=4: the icon sits at
						// W-20 and the digits run from W-12 to W.
						tx=lowDisplayW-((6-j)*6)-8; ty=2;
					}
					dest.set(tx,ty,tx+7,ty+7);
					src.set(38,10,45,17);
					bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					tx+=8;
				}
				foundFirst=true;
				dest.set(tx,ty,tx+6,ty+7);
				src.set((digitsBoard[j]*6),0,(digitsBoard[j]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
				
				tx+=6;
				
			}
		}
		
		if (myWorld.currentQuest&&!myWorld.inQuest) {
			// quest item
			renderMiniStatusQuest();
		
			// quest countdown
			if (myWorld.inShop!=true && GameState!=52) {
			
				ty=lowDisplayH-55; tx=(lowDisplayW>>1)-7;
				// the minutes digit blinks during the last seconds
				if (myWorld.currentQuestMin>0||myWorld.currentQuestSec>10||(myWorld.currentQuestMin==0&&(myWorld.worldAge%8)<4)) {
					dest.set(tx,ty,tx+6,ty+7);
					src.set((myWorld.currentQuestMin*6),0,(myWorld.currentQuestMin*6)+6,7);
					bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				}
				tx+=6;
		
				dest.set(tx,ty,tx+3,ty+7);
				src.set(123,0,126,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
				tx+=5;
				// Only the last two digits are used, so 5 seconds shows as "05".
				setDigits(myWorld.currentQuestSec,digitsBoard);
			
				dest.set(tx,ty,tx+6,ty+7);
				src.set((digitsBoard[4]*6),0,(digitsBoard[4]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				tx+=6;
			
				dest.set(tx,ty,tx+6,ty+7);
				src.set((digitsBoard[5]*6),0,(digitsBoard[5]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			}
		}
		
		
		
		// touch controls!
		if (!keyBoardOut&&GameState!=52&&GameState!=57&&GameState!=61) {
			
			// myPaint is shared with every other draw, so the touch controls are made translucent
			// here. The alpha must go back to 255 afterwards or later sprites would stay faded.
			myPaint.setAlpha(120);
			
			if (!myWorld.inQuest) {
			// -99 draws the idle stick base at its default spot. A centre of 0 or more draws the
			// base at the touch point plus the knob. Any other negative value draws nothing.
			if (joystick1CenterX==-99) {
				// circlebase
				tx=32; ty=lowDisplayH-24;
				dest.set(tx-12,ty-12,tx+12,ty+12);
				src.set(0,48,24,72);		
				bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
			} else if (joystick1CenterX>=0) {
				
				// circlebase
				tx=joystick1CenterX-12; ty=joystick1CenterY-12;
				dest.set(tx,ty,tx+24,ty+24);
				src.set(0,48,24,72);		
				bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
				
				dest.set(joystick1X-4,joystick1Y-4,joystick1X+4,joystick1Y+4);
				src.set(24,48,32,56);		
				bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
			}
			} // end of NOT IN QUEST
			
			
			// The action button is drawn even during quests. Only the stick and the top button
			// depend on quest or shop state.
			tx=lowDisplayW-34; ty=lowDisplayH-34;
			dest.set(tx,ty,tx+30,ty+30);
			src.set(48,16,78,46);
			bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
			
			if (myWorld.inShop==false&&myWorld.inQuest==false) {
				tx=(lowDisplayW>>1)+24; ty=16;
				
				dest.set(tx,ty,tx+14,ty+14);
				src.set(40,48,54,62);
				bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
			}
			myPaint.setAlpha(255);
			
			
		} //keyBoardOut check
		
		
		
	}
	
	
}
