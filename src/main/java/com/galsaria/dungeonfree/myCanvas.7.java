package com.galsaria.dungeonfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {
	static Canvas				bufferCanvas;
	static boolean				foundFirst;
	static Bitmap				imgCanvas;
	static int					lowDisplayH;
	static int					lowDisplayW;
	static Bitmap[]				sprites;
	static int					tx;
	static int					tx2;
	static int					ty;
	static TileMap				myWorld = new TileMap();
	static int[]				digitsBoard = new int[6];
	/**
	 * dest and src are shared by every draw call. Each call sets both before drawing.
	 */
	static Rect					dest = new Rect();
	static Rect					src = new Rect();

	int							shadeAlpha;
	int							tile;
	Player						myPlayer = new Player();


	/**
	 * Draws one frame into the low-resolution bufferCanvas in back-to-front order, then scales it
	 * onto theCanvas. Moving a step changes what covers what: fog covers sprites and effects
	 * layers 1 to 3, while the panel, shade and banner cover the fog.
	 */
	public final void renderScene(){
		myPaint.setARGB(255, 0, 0, 0);
		bufferCanvas.drawPaint(myPaint);
		// setARGB also set the alpha, so it is reset before drawing the tiles.
		myPaint.setAlpha(255);

		// tile map, 32x32 tiles of 16x16 pixels
		tx=-myWorld.worldOffsetX;
		int x;
		for (x=0;x<32;x++){
			// The -16 lower bound keeps a tile that is only partly off the left or top edge. The
			// same rule applies to rows below.
			if (tx>=-16 && tx<lowDisplayW){
				ty=-myWorld.worldOffsetY;
				for (int y=0;y<32;y++){
					if (ty>=-16 && ty<lowDisplayH){
						dest.set(tx, ty, tx+16, ty+16);
						tile=myWorld.renderMap[y*32+x];
						if (tile>0){
							// The tile sheet is 8 tiles wide. tile&7 is the column and tile>>3 the
							// row, each times 16. For example, tile 13 reads source
							// (80,16)-(96,32). Tile 0 is never drawn.
							src.set((tile & 7)<<4, tile>>3<<4, ((tile & 7)<<4)+16, (tile>>3<<4)+16);
							bufferCanvas.drawBitmap(sprites[2], src, dest, myPaint);
						}
					}
					ty+=16;
				}
			}
			tx+=16;
		}

		fxRender(bufferCanvas, 1);
		spriteRender(bufferCanvas);
		fxRender(bufferCanvas, 2);
		fxRender(bufferCanvas, 3);

		// fog of war, 64x64 cells of 8x8 pixels
		if (!myWorld.fullLit){
			src.set(0, 7, 8, 15);
			tx=-myWorld.worldOffsetX;
			for (x=0;x<64;x++){
				if (tx>=-8 && tx<lowDisplayW){
					ty=-myWorld.worldOffsetY;
					for (int y=0;y<64;y++){
						// (y*32<<1)+x is y*64+x, a row-major 64-wide fog grid. A negative cell is
						// skipped.
						tx2=myWorld.fogMap[(y*32<<1)+x];
						if (tx2>=0 && ty>=-8 && ty<lowDisplayH){
							// A fog value of 0 draws the cell opaque and 255 leaves it invisible.
							// myPaint's alpha stays changed until the next setAlpha.
							myPaint.setAlpha(255-myWorld.fogMap[(y*32<<1)+x]);
							dest.set(tx, ty, tx+8, ty+8);
							bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						}
						ty+=8;
					}
				}
				tx+=8;
			}
		}

		fxRender(bufferCanvas, 4);
		fxRender(bufferCanvas, 5);

		// quest or shop panel
		if (myWorld.inAvatar){
			// Centres the 128 px wide panel horizontally.
			tx=(lowDisplayW>>1)-64;
			ty=48;
			dest.set(tx, ty, tx+128, ty+24);
			src.set(0, 31, 128, 55);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			// nextLevel -99 selects the quest text. Any other value shows the shop.
			if (myWorld.nextLevel==-99){
				renderQuest(tx+4, ty+4);
			} else {
				renderShop(tx+4, ty+4);
			}

			// blinking arrow
			if (worldTicks%16<8){
				tx=(lowDisplayW>>1)+64-12;
				ty=76;
				dest.set(tx, ty, tx+8, ty+5);
				src.set(118, 56, 126, 61);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			}
		}

		if (GameState==43){
			renderStatusBar();
		}

		fxRender(bufferCanvas, 5);

		if (shadeAlpha>0){
			// This darkens everything drawn so far except the banner and the achievement, which
			// are drawn afterwards.
			myPaint.setARGB(shadeAlpha, 0, 0, 0);
			bufferCanvas.drawPaint(myPaint);
			myPaint.setAlpha(255);
		}

		// dungeon level banner, fading out
		if (myWorld.worldAge<64 && !myWorld.inQuest && !myWorld.inShop){
			if (myWorld.worldAge>32){
				// Over ages 33 to 63 the alpha falls from 124 to 4. At 32 or below the banner is
				// fully opaque.
				myPaint.setAlpha((64-myWorld.worldAge)*4);
			}
			tx=8;
			ty=lowDisplayH>>1;
			dest.set(tx+2, ty+7, tx+64, ty+9);
			src.set(2, 53, 66, 55);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			renderDungeonLevel(tx+5, ty);
			// myPaint is shared by every draw call, so its alpha must be restored to 255 after any
			// fade.
			myPaint.setAlpha(255);
		}

		renderUnlockedAchievement();

		// scale the low resolution buffer to the display
		if (theCanvas!=null){
			dest.set(0, 0, displayW, displayH);
			src.set(0, 0, lowDisplayW, lowDisplayH);
			theCanvas.drawBitmap(imgCanvas, src, dest, myPaint);
		}
	}


	public final void renderQuest(int mx, int my){
		int sx,sy;
		sx=mx;
		sy=my;

		switch (myWorld.currentQuestType){
			case 0:
				dest.set(mx, my, mx+15, my+5);
				src.set(207, 62, 222, 67);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=17;
				break;
			case 1:
				dest.set(mx, my, mx+27, my+5);
				src.set(245, 62, 272, 67);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=29;
				break;
			case 2:
				dest.set(mx, my, mx+15, my+5);
				src.set(226, 62, 241, 67);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=17;
				break;
			case 3:
				dest.set(mx, my, mx+27, my+5);
				src.set(320, 62, 347, 67);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=29;
				break;
		}

		setDigits(myWorld.currentQuestAmount,digitsBoard);
		foundFirst=false;
		for (int i=0;i<6;i++){
			// Leading zeros are skipped. digitsBoard[5] is always drawn, so an amount of zero
			// still shows "0".
			if (foundFirst || digitsBoard[i]!=0 || i==5){
				foundFirst=true;
				dest.set(mx, my, mx+3, my+5);
				// Digit glyphs are 3 px wide, starting at x=207 in sprites[1]. Digit 4 reads x 219
				// to 222.
				src.set((digitsBoard[i]*3)+207, 56, (digitsBoard[i]*3)+210, 61);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=4;
			}
		}

		mx+=2;
		if (myWorld.currentQuestType==0){
			switch (myWorld.currentQuestItem){
				case 0:
					dest.set(mx, my, mx+23, my+5);
					src.set(242, 56, 265, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=25;
					break;
				case 1:
					dest.set(mx, my, mx+23, my+5);
					src.set(267, 56, 290, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=25;
					break;
				case 2:
					dest.set(mx, my, mx+15, my+5);
					src.set(321, 92, 336, 97);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=17;
					break;
				case 3:
					dest.set(mx, my, mx+15, my+5);
					src.set(292, 56, 307, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=17;
					break;
				case 4:
					dest.set(mx, my, mx+23, my+5);
					src.set(310, 56, 333, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=25;
					break;
				case 15:
					dest.set(mx, my, mx+27, my+5);
					src.set(336, 56, 363, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=29;
					break;
				case 16:
					dest.set(mx, my, mx+25, my+5);
					src.set(293, 62, 318, 67);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=27;
					break;
			}
		}

		if (myWorld.currentQuestType==1){
			switch (myWorld.currentQuestItem){
			case 0:
				dest.set(mx, my, mx+23, my+5);
				src.set(290, 68,313, 73);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=25;
				break;
			case 1:
				dest.set(mx, my, mx+56, my+5);
				src.set(231, 68, 287, 73);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=58;
				break;
			case 2:
				dest.set(mx, my, mx+33, my+5);
				src.set(316, 68,349, 73);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=35;
				break;
			}
		}

		if (myWorld.currentQuestType==2){
			switch (myWorld.currentQuestItem){
			case 0:
				dest.set(mx, my, mx+45, my+5);
				src.set(260, 74, 305, 79);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=47;
				break;
				
			case 1:
				dest.set(mx, my, mx+49, my+5);
				src.set(307, 74, 356, 79);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=51;
				break;
				
			case 2:
				dest.set(mx, my, mx+51, my+5);
				src.set(284,86,335,91);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=53;
				break;
				
			case 3:
				dest.set(mx, my, mx+37, my+5);
				src.set(315, 80,352, 85);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=39;
				break;
			}
		}

		if (myWorld.currentQuestType==3){
			switch (myWorld.currentQuestItem){
				case 0:
					dest.set(mx, my, mx+19, my+5);
					src.set(300, 92, 319, 97);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=21;
					break;
			}
		}

		mx=sx;
		// The second line sits 7 px lower: the 5 px text height plus a 2 px gap.
		my=sy+7;
		dest.set(mx, my, mx+61, my+5);
		src.set(207, 80, 268, 85);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		// The 61 px label plus a 2 px gap.
		mx+=61+2;

		switch (myWorld.currentQuestCoin){
		case 0:
			// money!
			setDigits(myWorld.currentQuestPayment,digitsBoard);
			foundFirst=false;
			for (int i=0;i<6;i++){
				if (foundFirst || digitsBoard[i]!=0 || i==5){
					foundFirst=true;
					dest.set(mx, my, mx+3, my+5);
					src.set((digitsBoard[i]*3)+207, 56, (digitsBoard[i]*3)+210, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=4;
				}
			}
			dest.set(mx, my, mx+19, my+5);
			src.set(270, 80, 289, 85);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 1:
			dest.set(mx, my, mx+15, my+5);
			src.set(305, 97, 320, 102);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			mx+=17;

			dest.set(mx, my, mx+23, my+5);
			src.set(337, 86, 360, 91);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 2:
			dest.set(mx, my, mx+42, my+5);
			src.set(137, 110, 179, 115);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;
		case 3:
			dest.set(mx, my, mx+49, my+5);
			src.set(137, 86, 186, 91);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;
		case 4:
			dest.set(mx, my, mx+39, my+5);
			src.set(137, 74, 176, 79);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 5:
			dest.set(mx, my, mx+19, my+5);
			src.set(322, 97, 341, 102);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			mx+=21;
			dest.set(mx, my, mx+23, my+5);
			src.set(337, 86, 360, 91);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 6:
			dest.set(mx, my, mx+19, my+5);
			src.set(137, 116, 156, 121);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;
		case 7:
			dest.set(mx, my, mx+59, my+5);
			src.set(37, 179, 96, 184);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 8:
			dest.set(mx, my, mx+39, my+5);
			src.set(37, 184, 76, 189);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 9:
			dest.set(mx, my, mx+31, my+5);
			src.set(298, 104, 329, 109);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			mx+=33;
			dest.set(mx, my, mx+23, my+5);
			src.set(337, 86, 360, 91);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 10:
			dest.set(mx, my, mx+37, my+5);
			src.set(257, 122, 294, 127);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 11:
			dest.set(mx, my, mx+54, my+5);
			src.set(293, 110, 347, 115);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;
		}	

	}//renderQuest


	public final void renderMiniStatusQuest(){
		tx=lowDisplayW-2;
		ty=22;

		// numbers
		setDigits(myWorld.currentQuestAmount-myPlayer.plKillcount,digitsBoard);
		foundFirst=false;

		for (int i=0;i<6;i++){
			if (foundFirst || digitsBoard[i]!=0 || i==5){
				if (!foundFirst){
					// The item icon is drawn once, just left of the first visible digit. The whole
					// group is right-aligned to the screen. With two digits (i=4), the icon sits
					// at W-24, the digits at W-12 and W-6, and the group ends at W.
					tx=(lowDisplayW)-((6-i)*6)-12;
					dest.set(tx,ty-3, tx+12, ty+9);

					switch (myWorld.currentQuestType){
					case 2:
						src.set(76, 42, 88, 54);
						bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
						break;
					case 0:
						switch (myWorld.currentQuestItem){
							case 0:
								src.set(0, 16, 12, 28);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 1:
								src.set(24, 16, 36, 28);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 2:
								src.set(0, 96, 12, 108);
								bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
								break;
							case 3:
								src.set(48, 16, 60, 28);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 4:
								src.set(72, 16, 84, 28);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 16:
								src.set(88, 42, 100, 54);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 15:
								src.set(64, 42, 76, 54);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
						}
						break;

					case 1:
						src.set(myWorld.currentQuestItem * 12, 0, (myWorld.currentQuestItem * 12) + 12, 12);
						bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
						break;

					}
					tx+=12;
				}

				foundFirst=true;
				dest.set(tx, ty, tx+6, ty+7);
				src.set(digitsBoard[i]*6, 0, (digitsBoard[i]*6)+6, 7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				tx+=6;
			}
		}
	}//miniStatusQuest


	public final void renderShop(int mx, int my){
		int sx,sy;
		sx=mx;
		sy=my;

		dest.set(mx, my, mx+11, my+5);
		src.set(137, 68, 148, 73);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		mx+=13;
		// renderItemName returns the x just past the name, so the closing glyph and the price
		// follow it.
		int itemName=renderItemName(myWorld.shopID,mx,my,sx,sy);
		dest.set(itemName, my, itemName+11, my+5);
		src.set(151, 68, 162, 73);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		mx=itemName+13;

		// digitsBoard is not filled in this method. The digits shown are whatever the last
		// setDigits call left in it.
		foundFirst=false;
		for (int i=0;i<6;i++){
			if (foundFirst || digitsBoard[i]!=0 || i==5){
				foundFirst=true;
				dest.set(mx, my, mx+3, my+5);
				src.set((digitsBoard[i]*3)+207, 56, (digitsBoard[i]*3)+210, 61);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=4;
			}
		}
	}
}
