package com.galsaria.dungeonfree;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {
	static TileMap				myWorld = new TileMap();
	static Bitmap[]				sprites;
	static Canvas				bufferCanvas;
    static Rect					dest = new Rect();
    static Rect					src = new Rect();
	static int[]				digitsBoard = new int[6];
	static boolean				foundFirst;
	
    /**
     * Draws the label for itemID at (mx, my) and returns the x just past it, with a 1 or 2 pixel
     * gap after each label. It also sets myWorld.shopPrice and refills the shared digitsBoard with
     * that price. An itemID with no case (4, or anything above 17) draws nothing, returns mx, and
     * leaves the previous price and digits in place.
     */
    public final int renderItemName(int itemID, int mx, int my, int sx, int sy) {
		int newmx = mx;
    	switch(itemID) {
    		case 1:
    			// The dest width always equals the src width, so labels are copied at 1:1 scale.
    			// For example, 31 pixels wide here, then the x advances by 32.
    			dest.set(newmx,my, newmx+31, my+5);
        		src.set(179,110, 210,115);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 32;
        		myWorld.shopPrice = 10;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 2:
    			dest.set(newmx,my, newmx+15, my+5);
        		src.set(211,110, 226,115);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 17;
        		myWorld.shopPrice = 10;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 3:
    			dest.set(newmx,my, newmx+19, my+5);
        		src.set(159,116, 178,121);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 21;
        		myWorld.shopPrice = 30;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    			
    		case 5:
    			dest.set(newmx,my, newmx+65, my+5);
        		src.set(137,74, 202,79);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 67;
        		myWorld.shopPrice = 200;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		// Cases 5 to 8 add a second line 7 pixels below (sx, sy), but only while in the
        		// shop.
        		if (myWorld.inShop) {
        			dest.set(sx,sy+7, sx+64, sy+12);
                	src.set(137,80, 201,85);
                	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		}
        		break;
    		case 6:
    			dest.set(newmx,my, newmx+49, my+5);
        		src.set(137,86, 186,91);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 51;
        		myWorld.shopPrice = 50;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		if (myWorld.inShop) {
        			dest.set(sx,sy+7, sx+72, sy+12);
                	src.set(137,92, 209,97);
                	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		}
        		break;
        		
    		case 7:
    			dest.set(newmx,my, newmx+73, my+5);
        		src.set(137,98, 210,103);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 75;
        		myWorld.shopPrice = 200;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		if(myWorld.inShop) {
        			dest.set(sx,sy+7, sx+76, sy+12);
                	src.set(137,104, 213,109);
                	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		}
        		break;
    			
    		case 8:
    			dest.set(newmx,my, newmx+19, my+5);
        		src.set(137,116, 156,121);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 21;
        		myWorld.shopPrice = 250;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		if(myWorld.inShop) {
        			dest.set(sx,sy+7, sx+71, sy+12);
                	src.set(137,122, 208,127);
                	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		}
        		break;
        		
    		case 9:
    			dest.set(newmx,my, newmx+59, my+5);
        		src.set(37,179, 96,184);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 61;
        		myWorld.shopPrice = 100;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
        		
    		case 10:
    			dest.set(newmx,my, newmx+39, my+5);
        		src.set(37,184, 76,189);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 41;
        		myWorld.shopPrice = 100;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;

    		case 11:
    			dest.set(newmx,my, newmx+42, my+5);
        		src.set(137,110, 179,115);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 44;
        		myWorld.shopPrice = 75;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
        		
    		case 12:
    			dest.set(newmx,my, newmx+37, my+5);
        		src.set(257,122, 294,127);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 39;
        		myWorld.shopPrice = 399;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		
    		case 13:
    			dest.set(newmx,my, newmx+15, my+5);
        		src.set(305,97, 320,102);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 17;
        		// Cases 13 to 15 share this second label from (337, 86), drawn right after their
        		// own label.
        		dest.set(newmx,my, newmx+23, my+5);
        		src.set(337, 86, 360, 91);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 25;
        		myWorld.shopPrice = 250;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 14:
    			dest.set(newmx,my, newmx+19, my+5);
        		src.set(322,97, 341,102);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 21;
        		dest.set(newmx,my, newmx+23, my+5);
        		src.set(337, 86, 360, 91);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 25;
        		myWorld.shopPrice = 450;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 15:
    			dest.set(newmx,my, newmx+31, my+5);
        		src.set(298,104, 329,109);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 33;
        		dest.set(newmx,my, newmx+23, my+5);
        		src.set(337, 86, 360, 91);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 25;
        		myWorld.shopPrice = 250;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 16:
    			dest.set(newmx,my, newmx+54, my+5);
        		src.set(293,110, 347,115);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 56;
        		myWorld.shopPrice = 300;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 17:
    			dest.set(newmx,my, newmx+53, my+5);
        		src.set(296,116, 349,121);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 55;
        		myWorld.shopPrice = 150;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    	}
		return newmx;
    }
 
    /**
     * Draws exactly one heading at (ax, ay). The order of precedence is quest, then shop, then
     * special dungeon, then the numbered level.
     */
    public final void renderDungeonLevel(int ax, int ay) {
		int i;
		
	    
		if (myWorld.inQuest) {
			dest.set(ax,ay, ax+61, ay+5);
	    	src.set(137,62, 198,67);
	    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		} else if (myWorld.inShop) {
			dest.set(ax,ay, ax+57, ay+5);
	    	src.set(137,56, 194,61);
	    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
	    	
		} else if (!myWorld.inShop && !myWorld.inQuest && myWorld.inSpecialDungeon>0) {
			// An inSpecialDungeon value other than 1, 2 or 3 falls through this switch and draws
			// nothing.
			switch(myWorld.inSpecialDungeon) {
				case 1:
					dest.set(ax,ay, ax+33, ay+5);
			    	src.set(157,162, 190,167);
			    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			    	ax += 35;
					break;
					
				case 2:
					dest.set(ax,ay, ax+37, ay+5);
			    	src.set(193,162, 230,167);
			    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			    	ax += 39;
					break;

				case 3:
					dest.set(ax,ay, ax+33, ay+5);
			    	src.set(233,162, 266,167);
			    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			    	ax += 35;
					break;
			}
			
		} else {
			dest.set(ax,ay, ax+27, ay+5);
	    	src.set(42,65, 69,70);
	    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			
			ax += 32;
			
			// draw the level number, skipping leading zeros
			foundFirst = false;
			// This overwrites digitsBoard, which renderItemName also fills with the shop price.
			setDigits(myWorld.dungeonLevel, digitsBoard);
			for (i = 0; i < 6; i++) {
				// Checking i==5 forces the last digit to be drawn, so level 0 still shows a single
				// "0".
				if (foundFirst || digitsBoard[i] != 0 || i==5) {
					foundFirst = true;
					dest.set(ax,ay, ax+3, ay+5);
			    	// Digit glyphs are 3 pixels wide and start at x=62 in the sheet. For example,
			    	// digit 7 is taken from x 83 to 86. Each glyph advances 4 pixels, leaving a 1
			    	// pixel gap.
			    	src.set((digitsBoard[i]*3)+62,70, (digitsBoard[i]*3)+65,75);
			    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			    	ax += 4;
				}
			}
		}
    }
 
}
