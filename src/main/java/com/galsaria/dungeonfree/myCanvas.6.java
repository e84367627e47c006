package com.galsaria.dungeonfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

/**
 * Every pool slot in fxList, monsterList, bulletList and spriteList is dereferenced without a null
 * check, so all of them must be filled before any add, update or render runs. A free slot is one
 * whose deleted flag is set.
 */
public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {

    static Canvas bufferCanvas;
    static int lowDisplayW, lowDisplayH;
    static Bitmap[] sprites;
    static int tx, tx2, ty;

    static TileMap myWorld = new TileMap();

    static FX fxList[] = new FX[128];
    static Monster monsterList[] = new Monster[512];
static Bullets bulletList[] = new Bullets[512];
static Spriter spriteList[] = new Spriter[512];

static int[] digitsBoard = new int[6];
static Rect dest = new Rect();
static Rect src = new Rect();
static Matrix myMatrix = new Matrix();

PlayerProfile activePlayer;
boolean menuReadyPlayer1;
boolean menuReadyPlayer2;
Player myPlayer = new Player();
Player myPlayer2 = new Player();



/**
 * Takes the first free sprite slot. When all 512 are in use the sprite is silently dropped for
 * this frame.
 */
public void addSprite(Rect mDest, Rect mSrc, int idx, int alpha, int mrotate){
	int i=0;
	while(i<spriteList.length) {
		if (spriteList[i].deleted) break;
		i++;
	}
	if (i<spriteList.length) {		spriteList[i].reinit(idx, mDest, mSrc, alpha, mrotate);	    }
}

/**
 * Each pass draws every queued sprite whose bottom equals vl, in array order, and records the
 * smallest other bottom as the next level. Bottoms 40, 20, 40 give a pass at 0 that draws nothing,
 * then 20, then both 40s. Drawn sprites are marked deleted, so the queue is empty afterwards.
 */
public void spriteRender(Canvas theCanvas){

	// draw queued sprites line by line, ordered by their bottom edge
int vl=0;
int lastLevel=0;

	// The bound is tested on the level just drawn, so drawing stops once a level at or past
	// lowDisplayH+64 is done. Sprites lower than that stay queued.
	while (vl<lowDisplayH+64){

		vl=lastLevel;
		lastLevel=-99;
		for (int v=0; v<spriteList.length;v++) {
			if (!spriteList[v].deleted){
			ty=spriteList[v].dest.bottom;
			if (ty==vl) {
				if (spriteList[v].rotation!=0){
					// The pivot is dest's top-left plus half the source size. The save/restore
					// pair keeps the rotation from leaking into later draws.
					myMatrix.setRotate(spriteList[v].rotation, spriteList[v].dest.left+(spriteList[v].src.width()>>1), spriteList[v].dest.top+(spriteList[v].src.height()>>1));
				    theCanvas.save();
				    theCanvas.concat(myMatrix);
				}
				myPaint.setAlpha(spriteList[v].spriteAlpha);
				theCanvas.drawBitmap(sprites[spriteList[v].spriteIDX], spriteList[v].src, spriteList[v].dest, myPaint);
				myPaint.setAlpha(255);

				if (spriteList[v].rotation!=0) {
				 	theCanvas.restore();
				}

				spriteList[v].doDeleted();
				} else {
					// The minimum can fall below vl, so sprites with negative bottoms are still
					// reached on a later pass.
					if (ty <lastLevel || lastLevel==-99) lastLevel = ty;
				}
			}
		}

		// With nothing left, vl only steps by one per pass until it reaches the bound.
		if (lastLevel==-99) lastLevel=vl+1;
	}
	}








/**
 * Takes the first free effect slot. When all 128 are busy the effect is dropped.
 */
public static void fxAdd(int ax, int ay, int aType, int aSubType) {

	int i = 0;

	while (i < fxList.length) {
		if (fxList[i].deleted)
			break;
		i++;
	}

	if (i < fxList.length) {
		fxList[i].init(ax, ay, aType, aSubType);
	}
}

public static int FX_HIT=10, FX_COIN=13, FX_ACHIEVE=18;


/**
 * Paused only skips movement and per-type actions. The died and deleted handling and the
 * select-screen markers still run every call.
 */
public void fxUpdate() {
	for (int i = 0; i < fxList.length; i++)
        if (!fxList[i].deleted) {

            if (!paused){

                fxList[i].update(myWorld);
			if (fxList[i].fType==11 && fxList[i].aiState==100) {
				// Shifting by 4 turns pixel coordinates into 16-pixel tile coordinates.
				removeFog(fxList[i].x>>4,fxList[i].y>>4,2);
			}

			if (fxList[i].fType==5 && fxList[i].aiCountDown==1) {
				if (fxList[i].SubType!=14) {
				    playSound(FX_ACHIEVE);
                }
				// Clearing the countdown makes the sound play only once. SubType 14 stays silent.
				fxList[i].aiCountDown=0;
			}

			if (fxList[i].fType==16){
    			tx=fxList[i].x - myWorld.worldOffsetX;
				ty=fxList[i].y - myWorld.worldOffsetY;
				dest.set(tx, ty, tx+12, ty+12);
				src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
				// This is queued through addSprite, so it is depth-sorted with bullets instead of
				// drawn here.
				addSprite(dest, src, fxList[i].spriteSet, fxList[i].alpha, 0);
			}
            }

			if (fxList[i].died) {
				if (fxList[i].fType == 11 && fxList[i].aiState == 0) {
					fxAdd(fxList[i].x, fxList[i].y, 11, -2);
					// Spawns one effect at SubType -2 plus 14 more at offsets 13 down to 0. The
					// dying slot is still busy during these adds, so they never land in it.
					for (int f = 14; --f >= 0;) {
						fxAdd(fxList[i].x + f, fxList[i].y, 11, f);
					}
				}
				fxList[i].deleted = true;
			} else {

// The character-select markers follow charSelectX1 and charSelectX2. Marker 5 is removed once
// GameState leaves 53.
if (fxList[i].fType==14 && fxList[i].SubType>4) {
    if (fxList[i].SubType==5){
        if (myWorld.isCoop){
            fxList[i].x=myWorld.charSelectX1-2;
        } else {
            fxList[i].x=myWorld.charSelectX1;
        }
        if (GameState!=53)fxList[i].died=true;
    } else {
        fxList[i].x=myWorld.charSelectX2+2;
    }

}

			}
		}

}





/**
 * Only effects whose renderPass matches the argument are drawn. myPaint's alpha is changed per
 * effect and reset to 255 at the end.
 */
public void fxRender(Canvas theCanvas, int renderPass) {

int messagesPL1Y=0;

	for (int i = 0; i < fxList.length; i++)
		if (!fxList[i].deleted) {

			if (fxList[i].renderPass == renderPass) {
				if (fxList[i].visible) {

					tx=fxList[i].x - myWorld.worldOffsetX;
					ty=fxList[i].y - myWorld.worldOffsetY;
// Type 18 is positioned in screen space, so the world offset is not subtracted.
if (fxList[i].fType==18){
	tx=fxList[i].x;
	ty=fxList[i].y;
}
else if (fxList[i].fType==29 || fxList[i].fType==31){
	// Puts types 29 and 31 at W/2-24, y 12.
	tx=lowDisplayW>>1;
	ty=32;
	tx-=24;
	ty-=20;
}

                    myPaint.setAlpha(fxList[i].alpha);

                    if (fxList[i].fType==5) { //Achievement
                        // messagesPL1Y works as a flag: only the first active achievement in array
                        // order is shown per frame. Later ones get their aiState and alpha zeroed.
                        if (messagesPL1Y==0) {
                            tx=(lowDisplayW>>1) - 64;
                            ty=lowDisplayH-55;
                            dest.set(tx, ty, tx+128, ty+24);
                            src.set(0, 31, 128, 55);
                            theCanvas.drawBitmap(sprites[1], src, dest, myPaint);
                            tx+=4;
                            ty+=4;
                            dest.set(tx, ty, tx+fxList[i].w, ty+fxList[i].h);
                            src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
                            theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);
                            if (fxList[i].SubType<0) {
                                ty+=6;
                                // A negative SubType carries an item id, which is drawn as its
                                // name.
                                renderItemName(-fxList[i].SubType, tx,ty, 0,0);
                            }
                            messagesPL1Y=1;
                        } else {
                            // only one message is shown at a time
                            fxList[i].aiState=0;
                            fxList[i].alpha=0;
                        }
                    } else if (fxList[i].fType==12) {


                    if (fxList[i].SubType!=0 ) {
                        tx=(lowDisplayW>>1) - 64;
                        ty=lowDisplayH-55;
                        dest.set(tx, ty, tx+128, ty+24);
                        src.set(0, 31, 128, 55);
                        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);

                        tx= (lowDisplayW >>1) - (fxList[i].w>>1);
                        ty=lowDisplayH-48;

                    } else {
                        tx= (lowDisplayW >>1) - (fxList[i].w>>1);
                        ty=24;
                    }
                    dest.set(tx, ty, tx+fxList[i].w, ty+fxList[i].h);
                    src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
                    theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

                } else if (fxList[i].fType==19){
				//draw a 3x3 block of the same tile

				src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+16, fxList[i].aOffset+16);


                // Draws the 16x16 tile nine times into a 48x48 block. There is no on-screen check
                // for this type or for type 32.
                dest.set(tx, ty, tx+16,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+16, ty, tx+32,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+32, ty, tx+48,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);


				ty+=16;
                dest.set(tx, ty, tx+16,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+16, ty, tx+32,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+32, ty, tx+48,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);



				ty+=16;
                dest.set(tx, ty, tx+16,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+16, ty, tx+32,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+32, ty, tx+48,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

                } else if (fxList[i].fType==32){
                    dest.set(tx, ty, tx+fxList[i].w, ty+fxList[i].h);
                    src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
                    theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);
                } else {
                	// Anything starting more than 24 pixels off the top or left edge, or at or
                	// past the right or bottom edge, is skipped.
                	if (ty>=-24 && ty<lowDisplayH && tx>-24 && tx<lowDisplayW) {



                        if (fxList[i].rotation!=0){
                            myMatrix.setRotate(fxList[i].rotation, tx+(fxList[i].w>>1), ty+(fxList[i].h>>1));
                            theCanvas.save();
                            theCanvas.concat(myMatrix);
                        }


                        dest.set(tx, ty, tx+fxList[i].w, ty+fxList[i].h);
                        src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
                        theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				if (fxList[i].rotation!=0) {
				 	theCanvas.restore();
				}

					if (fxList[i].fType==14 && fxList[i].SubType>4) { //players waiting
					if (fxList[i].SubType==5 && menuReadyPlayer1) {
					    // A 19x5 "ready" tag sits just above the marker.
					    dest.set(tx-5, ty-6, tx+14, ty-1);
					    src.set(287, 140, 306, 145);
					    theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);
					} else if (fxList[i].SubType==6 && menuReadyPlayer2) {
					    dest.set(tx-5, ty-6, tx+14, ty-1);
					    src.set(287, 140, 306, 145);
					    theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);
					}
					}

                    if (fxList[i].fType==29 && fxList[i].SubType>0) {
        					tx= (lowDisplayW >>1) -6;
        					ty=26;
                            dest.set(tx, ty, tx+12, ty+12);
                            // The icon is picked from row 0 of sprites[7] in 12-pixel steps.
                            // SubType 3 reads x 36 to 48.
                            src.set(fxList[i].SubType * 12, 0, (fxList[i].SubType * 12)+12, 12);
                            theCanvas.drawBitmap(sprites[7], src, dest, myPaint);
                    } else if (fxList[i].fType==31){

        					tx= (lowDisplayW >>1) -6;
        					ty=26;
                            dest.set(tx, ty, tx+12, ty+12);
                            if (fxList[i].SubType<7) {
                                // Icons come from row 12 starting at x 72. SubType 2 reads x 96 to
                                // 108, the same layout renderSpecialItem uses.
                                src.set((fxList[i].SubType * 12)+72, 12, ((fxList[i].SubType * 12)+72)+12, 24);
                            } else {
                                src.set((fxList[i].SubType * 12)+72, 12, ((fxList[i].SubType * 12)+72)+12, 24);
                            }
                            theCanvas.drawBitmap(sprites[7], src, dest, myPaint);
                    }


					}//on screen


				}



				}
			}//render pass
		}

	myPaint.setAlpha(255);
}







public static void bulletAdd(int bOwner, int bType, int ax, int ay, int aSubType, int targetX, int targetY) {
	int i = 0;
	while (i < bulletList.length) {
		if (bulletList[i].deleted)
			break;
		i++;
	}
	// The search covers all 512 slots, but only an index below 128 is used. If none of the first
	// 128 is free, the bullet is dropped.
	if (i < 128) {
		bulletList[i].init(bOwner, ax, ay, bType, aSubType, targetX, targetY);
	}
}

public void bulletUpdate() {
	// Counts are rebuilt every call and only include live bullets that are visible and near the
	// screen.
	myPlayer.liveAmmoCount=0;
	myPlayer2.liveAmmoCount=0;

	for (int i = 0; i < bulletList.length; i++)
		if (!bulletList[i].deleted) {
            if (!paused) {
        		bulletList[i].update(myPlayer, myPlayer2, myWorld);
        		// The scan does not stop after a hit, so one bullet can hit several monsters in
        		// one update.
        		for (int m = 0; m < monsterList.length; m++) {
        			if (!monsterList[m].deleted) {
        				if (!monsterList[m].died) {
        					if (bulletList[i].collidesWith( monsterList[m])) {
        					    // Owner 0 is credited to myPlayer. Any other owner goes to
        					    // myPlayer2.
        					    if (bulletList[i].bOwner==0){
                  		           if (monsterList[m].hit(bulletList[i], myPlayer)) {
                  		               bulletList[i].died = true;
                                      playSound(FX_HIT);
                  		           }
              				    } else {
                  		           if (monsterList[m].hit(bulletList[i], myPlayer2)) {
                  		               bulletList[i].died = true;
                                      playSound(FX_HIT);
                  		}
              			}
              		}
              	}
              }
              }
            }
			if (bulletList[i].died) {
				bulletList[i].deleted = true;
				if (bulletList[i].aiState==999)
                    fxAdd(bulletList[i].x, bulletList[i].y, 9, 0);
				if (bulletList[i].aiState== 800){
				    if (bulletList[i].myType==9) {
				        playSound(FX_COIN);
				    }
				}
			} else {
				if (bulletList[i].visible) {
					if (bulletList[i].myType==3 || bulletList[i].myType==12 || bulletList[i].myType==6) {
						removeFog(bulletList[i].x>>4,bulletList[i].y>>4,1);
                        }

				    tx=bulletList[i].x - myWorld.worldOffsetX;
				    ty=bulletList[i].y - myWorld.worldOffsetY;
                    	// The left and top margin is 48 so partly visible bullets are still
                    	// queued.
                    	if (tx>-48 && ty>-48 && tx<lowDisplayW && ty<lowDisplayH) {
			                if (bulletList[i].bOwner==0) {
                                myPlayer.liveAmmoCount++;
                            }
			                if (bulletList[i].bOwner==1) {
                                myPlayer2.liveAmmoCount++;
                            }

                            dest.set(tx, ty, tx+bulletList[i].w, ty+bulletList[i].h);
                            src.set(bulletList[i].xOffset, bulletList[i].yOffset, bulletList[i].xOffset + bulletList[i].w, bulletList[i].yOffset +bulletList[i].h);
                            addSprite(dest, src, bulletList[i].SpriteSet, bulletList[i].alpha, bulletList[i].rotation);
                    	}
					}
				}
		}
}



/**
 * Returns the drawn width plus 4 for spacing; case 1 draws 11 and returns 15. An unknown class
 * draws nothing and returns 0.
 */
public final int renderClassName(int classdude, int mx,int my, boolean centered){
    int w=0;
	switch (classdude){
		case 1:
			w=11;
			if (centered) mx-=(w>>1);
			dest.set(mx, my, mx+w, my+5);
			src.set(60, 0, 60+w, 5);
			bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			w=15;
			break;
		case 2:
			w=27;
			if (centered) mx-=(w>>1);
			dest.set(mx, my, mx+w, my+5);
			src.set(72, 0, 72+w, 5);
			bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			w=31;
			break;
		case 3:
			w=23;
			if (centered) mx-=(w>>1);
			dest.set(mx, my, mx+w, my+5);
			src.set(60, 6, 60+w, 11);
			bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			w=27;
			break;
		case 4:
			w=31;
			if (centered) mx-=(w>>1);
			dest.set(mx, my, mx+w, my+5);
			src.set(60, 12, 60+w, 17);
			bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			w=35;
			break;
	}
	return w;
}


/**
 * Draws the class icon over a 21x18 panel, then a count, a separator and the number 6, all in 3x5
 * glyphs, 4 pixels apart.
 */
public final void renderSpecialItem(int ax, int ay, int plclass){
	int mc=0;
	                //draw background
	                dest.set(ax, ay, ax+21, ay+18);
	                src.set(86,49,107,67);
	                bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);

	                dest.set(ax+6, ay+4, ax+18, ay+16);
	                src.set((plclass * 12)+72, 12, ((plclass * 12)+72)+12, 24);
	                bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);

					mc= ay+19;

					if (GameState==61) {
						tx2=6;
					                setDigits(tx2, digitsBoard);
					} else {
						setDigits(activePlayer.permaCount[plclass], digitsBoard);
					}

  					// digitsBoard[4] is drawn as the tens digit only when the count is above 9.
  					// With ax 0 and a count of 12: tens at 0, ones at 4, separator at 8, then 6 at
  					// 12.
  					int   mm = ax+8;
                    	if (activePlayer.permaCount[plclass]>9) {
  							mm-=8;
  							dest.set(mm, mc, mm+3, mc+5);
  							src.set(96+(digitsBoard[4]*3), 228, 96+(digitsBoard[4]*3)+3, 233);
  							bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
  							mm+=4;
  						} else {
  							mm-=4;
  						}

  						dest.set(mm, mc, mm+3, mc+5);
  						src.set(96+(digitsBoard[5]*3), 228, 96+(digitsBoard[5]*3)+3, 233);
  						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
  						mm+=4;

                    dest.set(mm, mc, mm+3, mc+5);
                    src.set(53,141,56,146);
                    bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);

                            mm+=4;


					// In GameState 61 the digits for 6 were already set above, so they are reused
					// here.
					if (GameState!=61) {
						tx2=6;
					    setDigits(tx2, digitsBoard);
					}


                        if (tx2>9) {
                                dest.set(mm, mc, mm+3, mc+5);
                                src.set(96+(digitsBoard[4]*3), 228, 96+(digitsBoard[4]*3)+3, 233);
                                bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
                                mm+=4;
                        }

                             dest.set(mm, mc, mm+3, mc+5);
                             src.set(96+(digitsBoard[5]*3), 228, 96+(digitsBoard[5]*3)+3, 233);
                             bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);


}


/**
 * Draws five 7x7 pips 8 pixels apart, filled up to rating. A rating of 0 shows all empty and
 * anything above 5 shows all filled.
 */
public final void renderStatRating(int ax, int ay, int rating){

    for (int r=1; r<=5; r++){
        dest.set(ax, ay-1, ax+7, ay+6);
        if (r<=rating) {
            src.set(109,145,116,152);
        } else {
            src.set(117,145,124,152);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        ax+=8;
    }
}

}
