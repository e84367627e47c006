package com.galsaria.dungeonfree;

/**
 * One visual effect in myCanvas.fxList. fxRender draws a w x h cut at (animFrame,aOffset) of
 * sprites[spriteSet] at x,y (world pixels) on the pass given by renderPass; types 5, 12, 18, 19,
 * 29 and 31 are placed by fxRender itself. x and y follow floatX and floatY, kept in 1/16 pixel,
 * so a speed of 16 moves one pixel per update. A new object stays deleted until init is called.
 *
 * Source rectangles per sheet (for the size of the art):
 *  sprites[1]  fx       x 207..359, y 0..61 and x 0..135, y 82..167
 *  sprites[2]  tiles    tile 0, (0,0)-(16,16)
 *  sprites[3]  a01      bullet frames (0..48,20..32) and (18,41)-(24,57)
 *  sprites[0]/[12]      player sheets, column 24..32, rows 0, 12 and 36, 10 high
 *  sprites[5]  speech   4 columns x 22 rows of 64x12 bubbles, 256x264
 *  sprites[7]  m02      key icon (132,0)-(144,12)
 *  sprites[27] uiach.   message lines (0,96)-(120,299), below the achievement rows
 */
public class FX
{
	int fType;
	int SubType;
	int spriteSet;
	// fxRender draws the effect only in the pass of this number (1..5)
	int renderPass;

	int x;
	int y;
	int w;
	int h;
	int animFrame;
	int aOffset;
	int alpha;
	int rotation;

	// aiState 0 marks a type 11 puff that bursts when it dies (see fxUpdate); every other effect
	// keeps it non-zero. Type 5 uses 0 for fading in, 1 once fully shown.
	int aiState;
	// Type 5 only: fxUpdate plays the message sound when this reaches 1.
	int aiCountDown;

	boolean visible;
	boolean deleted	=	true;
	boolean died;

	private int floatX;
	private int floatY;
	private int xSpeed;
	private int ySpeed;
	private int gravity;
	private int spin;

	// updates left; 2 means one drawn frame, -1 lives until destroyMap
	private int life;
	// alpha falls to 0 over the last fadeAt updates
	private int fadeAt;
	private int age;

	// animation: frameCount cuts, frameStep pixels apart along x, frameDelay updates each
	private int frameCount;
	private int frameStep;
	private int frameDelay;
	private int animDelay;
	private int frame;


	public final void init(int sx, int sy, int sType, int sSubType)
	{
		deleted=false;
		died=false;
		fType=sType;
		SubType=sSubType;
		x=sx;
		y=sy;
		spriteSet=1;
		renderPass=2;
		visible=true;
		alpha=255;
		rotation=0;
		aiState=1;
		aiCountDown=0;
		w=8;h=8;
		animFrame=0;
		aOffset=0;
		xSpeed=0;ySpeed=0;
		gravity=0;
		spin=0;
		life=16;
		fadeAt=0;
		age=0;
		frameCount=1;
		frameStep=0;
		frameDelay=1;
		frame=0;

		int i;

		switch (fType)
		{
		case 2: // number popup: heal +n, damage -n, 100 key, 101/102 heal, 200 bonus
			renderPass=4;
			life=24;fadeAt=8;
			ySpeed=-16;gravity=1;
			switch (SubType)
			{
			case 100:
				spriteSet=7;
				w=12;h=12;
				animFrame=132;aOffset=0;
			break;
			case 101: animFrame=272;aOffset=32; break;
			case 102: animFrame=280;aOffset=32; break;
			case 200:
				w=12;h=5;
				animFrame=96;aOffset=118;
			break;
			default:
				i=Math.abs(SubType);
				if (SubType<0) { xSpeed=myCanvas.getRandom(9)-4; }
				if (i<10)
				{
					// the 3x5 digit strip of the status bar
					w=3;h=5;
					animFrame=207+(i*3);aOffset=56;
				} else
				{
					animFrame=288;aOffset=32;
				}
			break;
			}
		break;
		case 3: // fire puff, rising
			x-=4;
			animFrame=240;aOffset=32;
			frameCount=4;frameStep=8;frameDelay=4;
			life=16;fadeAt=8;
			ySpeed=-8;
		break;
		case 4: // exit door blast; the door opens 10 updates later
			w=16;h=16;
			animFrame=208;aOffset=0;
			frameCount=4;frameStep=16;frameDelay=3;
			life=12;
		break;
		case 5: // message in the bottom box, one shown at a time
			renderPass=4;
			spriteSet=27;
			w=120;h=11;
			animFrame=0;
			if (SubType<0)
			{
				// header line; fxRender writes the item name below it
				aOffset=96+(16*12);
				h=5;
			} else
			{
				aOffset=96+(SubType*12);
			}
			aiState=0;
			alpha=0;
			aiCountDown=2;
			// counted once fully shown
			life=40;fadeAt=16;
		break;
		case 6: // bullet trail, 0 magic, 1 fire
			w=4;h=4;
			animFrame=232+(SubType*16);aOffset=48;
			frameCount=4;frameStep=4;frameDelay=2;
			life=8;
			alpha=200;
		break;
		case 7: // debris or blood, 6/7 kraken
			w=3;h=3;
			animFrame=208+((SubType&7)*3);aOffset=48;
			xSpeed=myCanvas.getRandom(33)-16;
			ySpeed=-(myCanvas.getRandom(24)+8);
			gravity=3;
			life=16+myCanvas.getRandom(8);fadeAt=6;
		break;
		case 9:
			if (SubType>2)
			{
				// 3..6: fading copy of the big axe, frames 12 apart in row 20
				spriteSet=3;
				w=12;h=12;
				animFrame=(SubType-3)*12;aOffset=20;
				alpha=160;
				life=8;fadeAt=8;
			} else if (SubType==2)
			{
				// ember or small trail spark
				w=3;h=3;
				animFrame=264;aOffset=48;
				frameCount=3;frameStep=3;frameDelay=3;
				life=9;
				ySpeed=-6;
			} else
			{
				// 0 wall hit, 1 death pop
				x-=2;y-=2;
				animFrame=208;aOffset=32;
				frameCount=4;frameStep=8;frameDelay=2;
				life=8;
			}
		break;
		case 10: // item sparkle, row per item subtype 0..4
			w=4;h=4;
			x+=myCanvas.getRandom(10);
			y+=myCanvas.getRandom(10);
			animFrame=208+(SubType*16);aOffset=40;
			frameCount=4;frameStep=4;frameDelay=2;
			life=8;
			ySpeed=-4;
		break;
		case 11:
			renderPass=3;
			w=16;h=16;
			if (SubType==-1)
			{
				// appear puff; dying in aiState 0 makes fxUpdate add the burst
				aiState=0;
				animFrame=272;aOffset=0;
				frameCount=4;frameStep=16;frameDelay=3;
				life=12;
			} else if (SubType==100)
			{
				// strike: fxUpdate clears fog around it while aiState is 100
				aiState=100;
				animFrame=336;aOffset=0;
				life=16;fadeAt=8;
			} else if (SubType==120)
			{
				// statue eye glow
				renderPass=2;
				aiState=120;
				w=3;h=3;
				animFrame=264;aOffset=48;
				life=64;fadeAt=16;
			} else if (SubType>=0 && SubType<14)
			{
				// burst piece, one of 14 directions
				w=3;h=3;
				animFrame=264;aOffset=48;
				y+=6;
				double a=(SubType*Math.PI*2)/14;
				xSpeed=(int)(Math.cos(a)*32);
				ySpeed=(int)(Math.sin(a)*32);
				life=16;fadeAt=8;
			} else
			{
				// -2: flash in the burst's centre
				animFrame=336;aOffset=0;
				life=8;fadeAt=8;
			}
		break;
		case 12: // banner, centred by w: 0 level up, 1 quest done, 3 quest failed
			renderPass=4;
			h=11;
			animFrame=0;
			if (SubType==0)
			{
				w=64;aOffset=124;
				life=64;
			} else if (SubType==1)
			{
				w=80;aOffset=135;
				life=96;
			} else
			{
				w=88;aOffset=146;
				life=96;
			}
			fadeAt=16;
		break;
		case 13: // shockwave half, 0 runs left, 1 right
			renderPass=1;
			w=12;h=8;
			x+=SubType*12;
			animFrame=256;aOffset=16+(SubType*8);
			frameCount=2;frameStep=12;frameDelay=4;
			xSpeed=(SubType==0) ? -24 : 24;
			life=16;fadeAt=8;
		break;
		case 14:
			if (SubType>4)
			{
				// 5/6: player 1/2 marker on the class select, x set by fxUpdate
				renderPass=4;
				w=9;
				animFrame=118;aOffset=100+((SubType-5)*8);
				life=-1;
			} else if (SubType==4)
			{
				// exit door marker, until the door opens
				renderPass=4;
				y-=10;
				animFrame=110;aOffset=100;
				life=-1;
			} else
			{
				// 1..3: marker over an exit, added every frame
				renderPass=3;
				x+=4;y-=10;
				animFrame=110+((SubType-1)*8);aOffset=92;
				life=2;
			}
		break;
		case 15: // +n for score or coins
			renderPass=4;
			w=12;h=5;
			animFrame=96;
			switch (SubType)
			{
			case 1: aOffset=82; break;
			case 2: aOffset=88; break;
			case 5: aOffset=94; break;
			case 10: aOffset=100; break;
			case 15: aOffset=106; break;
			default: aOffset=112; break;
			}
			life=24;fadeAt=8;
			ySpeed=-16;gravity=1;
		break;
		case 16: // player death; fxUpdate queues it as a 12x12 sprite, so fxRender skips it
			visible=false;
			w=12;h=12;
			animFrame=280;aOffset=16;
			frameCount=2;frameStep=12;frameDelay=6;
			ySpeed=-4;
			life=48;fadeAt=24;
		break;
		case 17: // talk marker over an avatar
			x+=5;
			w=5;h=7;
			animFrame=348;aOffset=44;
			frameCount=2;frameStep=5;frameDelay=4;
			ySpeed=-4;
			life=20;fadeAt=6;
		break;
		case 18: // music note, screen space
			renderPass=3;
			w=5;h=7;
			animFrame=110;aOffset=82;
			frameCount=2;frameStep=6;frameDelay=6;
			xSpeed=myCanvas.getRandom(9)-4;
			ySpeed=-12;
			life=24;fadeAt=12;
		break;
		case 19: // cover over a hidden secret; callers pass tiles
			x=x<<4;
			y=y<<4;
			spriteSet=2;
			w=16;h=16;
			life=-1;
		break;
		case 20: // fire spark
			w=2;h=2;
			animFrame=274+(SubType*2);aOffset=48;
			xSpeed=myCanvas.getRandom(33)-16;
			ySpeed=-(myCanvas.getRandom(32)+8);
			gravity=2;
			life=12+myCanvas.getRandom(8);fadeAt=6;
		break;
		case 21: // time stop aura, 1 when hit; added every frame
			w=16;h=16;
			animFrame=208+(SubType*16);aOffset=16;
			alpha=(SubType==0) ? 200 : 255;
			life=2;
		break;
		case 23: // altar glow, added every frame
			x-=2;y-=2;
			w=4;h=4;
			animFrame=336+(myCanvas.getRandom(3)*4);aOffset=44;
			alpha=128+myCanvas.getRandom(128);
			life=2;
		break;
		case 24: // flame column SubType high, added every frame
			w=16;
			h=SubType;
			if (h<0) { h=0; }
			if (h>38) { h=38; }
			animFrame=304;aOffset=16;
			life=2;
		break;
		case 25: // player attachments, added every frame
			life=2;
			if (SubType>=-3 && SubType<=2)
			{
				// weapon: 0 right, 1 left, 2 down; -1..-3 the same for player 2
				i=SubType;
				spriteSet=0;
				if (i<0)
				{
					i=-i-1;
					spriteSet=12;
				}
				w=8;h=10;
				animFrame=24;
				aOffset=(i==2) ? 36 : i*12;
			} else if (SubType>=10 && SubType<=15)
			{
				// shield: type*2 + 10 facing right or down, +11 facing left
				w=6;h=8;
				animFrame=(SubType-10)*6;aOffset=160;
			} else if (SubType>=16 && SubType<=18)
			{
				// carried key: 16 up, 17 down, 18 sideways
				w=5;h=8;
				animFrame=36+((SubType-16)*6);aOffset=160;
			} else
			{
				visible=false;
			}
		break;
		case 26: // dust by facing, SubType -1 or 1
			w=4;h=4;
			animFrame=296;aOffset=32;
			frameCount=2;frameStep=4;frameDelay=4;
			xSpeed=SubType*12;
			ySpeed=-4;
			life=12;fadeAt=8;
		break;
		case 27: // speech bubble with line SubType (1..88)
			renderPass=5;
			spriteSet=5;
			i=SubType-1;
			if (i<0) { i=0; }
			w=64;h=12;
			animFrame=(i&3)*64;aOffset=(i>>2)*12;
			life=24;fadeAt=4;
		break;
		case 28: // rotated arrow trail, SubType is the rotation
			spriteSet=3;
			w=6;h=16;
			animFrame=18;aOffset=41;
			rotation=SubType;
			alpha=160;
			life=8;fadeAt=8;
		break;
		case 29: // panel at the top centre, fxRender adds icon SubType
		case 31: // the same with a perma upgrade icon
			renderPass=4;
			w=48;h=40;
			animFrame=0;aOffset=82;
			frameCount=2;frameStep=48;frameDelay=4;
			if (fType==29 && SubType==0)
			{
				// perma upgrade screen: stays until destroyMap leaves it
				life=-1;
			} else
			{
				life=96;fadeAt=24;
			}
		break;
		case 30: // rock debris; bit 0 right side, bit 1 lower half
			w=5;h=5;
			animFrame=128;aOffset=100+((SubType&3)*5);
			xSpeed=16+myCanvas.getRandom(16);
			if ((SubType&1)==0) { xSpeed=-xSpeed; }
			ySpeed=((SubType&2)==0) ? -40 : -16;
			ySpeed-=myCanvas.getRandom(16);
			gravity=3;
			spin=(xSpeed<0) ? -16 : 16;
			life=24;fadeAt=8;
		break;
		case 32: // glow behind a pickup, added every frame
			renderPass=1;
			x-=2;y-=2;
			w=16;h=16;
			animFrame=240;aOffset=16;
			alpha=96+myCanvas.getRandom(96);
			life=2;
		break;
		case 33:
			if (SubType==0)
			{
				// acid pool, added every frame
				renderPass=1;
				w=24;h=14;
				animFrame=336;aOffset=16;
				life=2;
			} else
			{
				// bubble
				w=3;h=3;
				animFrame=280;aOffset=48;
				frameCount=3;frameStep=3;frameDelay=3;
				ySpeed=-4;
				life=9;
			}
		break;
		default:
			visible=false;
			life=2;
		break;
		}

		floatX=x<<4;
		floatY=y<<4;
		animDelay=frameDelay;
	}

	public final void update(TileMap myWorld)
	{
		age++;
		// a message waiting behind another one (aiState 0) keeps its time
		if (life>0 && (fType!=5 || aiState!=0))
		{
			life--;
			if (life==0) { died=true; }
		}

		ySpeed+=gravity;
		floatX+=xSpeed;
		floatY+=ySpeed;
		x=floatX>>4;
		y=floatY>>4;
		rotation+=spin;

		if (frameCount>1)
		{
			if (--animDelay<=0)
			{
				animDelay=frameDelay;
				frame++;
				animFrame+=frameStep;
				if (frame>=frameCount)
				{
					frame=0;
					animFrame-=frameStep*frameCount;
				}
			}
		}

		switch (fType)
		{
		case 5:
			// alpha above 0 means fxRender showed it last frame; hidden ones are reset to 0
			if (alpha>0 && aiCountDown>1) { aiCountDown--; }
			if (aiState==0)
			{
				alpha+=32;
				if (alpha>=255)
				{
					alpha=255;
					aiState=1;
				}
			}
		break;
		case 14:
			if (SubType<4)
			{
				y+=(myWorld.worldAge>>2)&3;
			} else
			{
				y+=(age>>2)&3;
				// the exit door tile is cleared to 0 when the door opens
				if (SubType==4 && myWorld.getTile(x>>4, ((floatY>>4)+10)>>4)<=0) { died=true; }
			}
		break;
		case 19:
			// hidden while the secret is shown, back when it is hidden again
			visible=!myWorld.isInSecret;
		break;
		case 24:
			animFrame=304+(((myWorld.worldAge>>1)&1)*16);
		break;
		case 33:
			if (SubType==0) { aOffset=16+(((myWorld.worldAge>>3)&1)*14); }
		break;
		}

		if (fadeAt>0 && life>=0 && life<fadeAt)
		{
			int a=(life*255)/fadeAt;
			if (alpha>a) { alpha=a; }
		}
	}
}
