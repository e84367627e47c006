package com.galsaria.dungeonfree;

/**
 * One actor of a cutscene (GameState 56). x and y are pixels relative to the stage origin that
 * avatarUpdate adds (lowDisplayW/2-68, lowDisplayH/2+18); the image is the w x h cut at
 * (xOffset,yOffset) of sprites[SpriteSet]. A new object stays deleted until reset is called.
 *
 * Walking moves x one pixel per update, so x passes every integer on the way and stops exactly
 * on targetX (scenes test x==targetX, and animation 10 waits for x==48 on the way to -48).
 */
public class Avatar
{
	// kinds passed to reset: 1..4 are the heroes, sprites[14+kind]
	public static final int aBAT		= 5;
	public static final int aSMASHER	= 6;
	public static final int aTARGET		= 7;
	public static final int aFLYER		= 8;
	public static final int aBOSS		= 9;
	public static final int aEXTRA		= 10;
	public static final int aSPIRIT		= 11;

	public int myType;
	public int SpriteSet;

	public int x;
	public int y;
	public int w;
	public int h;
	public int xOffset;
	public int yOffset;

	public int targetX;
	public int targetY;
	/** -1 left, 0 facing the viewer, 1 right. Set by travel, or by the scripts. */
	public int myDirection;

	public int alpha;
	public int rotation;

	public boolean deleted = true;
	/** Raised on a footstep; the scripts clear it. */
	public boolean doMove;
	/** Raised when a bounce lands; the scripts clear it. */
	public boolean doHitfloor;
	/** Set by the scripts: on the floor the avatar lies flat and shows no walk frames. */
	public boolean isFallen;
	/** Set by the scripts: one smash, consumed by update. */
	public boolean actionPressed;

	int floatY;			// floor y in 1/16 pixel
	int jumpHeight;		// height above the floor in 1/16 pixel
	int jumpSpeed;
	boolean inAir;
	int animDelay;
	int animStep;
	int actionCount;
	int stepCount;


	public final void reset(int sx, int sy, int kind)
	{
		deleted=false;
		myType=kind;
		x=sx;
		y=sy;
		floatY=sy<<4;
		targetX=sx;
		targetY=sy;
		myDirection=0;
		alpha=255;
		rotation=0;
		doMove=false;
		doHitfloor=false;
		isFallen=false;
		actionPressed=false;
		inAir=false;
		jumpHeight=0;
		jumpSpeed=0;
		actionCount=0;
		stepCount=0;
		animDelay=sx&3;
		animStep=12;

		w=12;
		h=12;
		xOffset=0;
		yOffset=0;
		SpriteSet=8;

		switch (myType)
		{
		case 1:		// player, knight, rogue, wizard sheets; rows 0 right, 12 left, 36 front
		case 2:
		case 3:
		case 4:
			SpriteSet=14+myType;
			yOffset=36;
		break;
		case aBAT:	// bat, flaps 0,12,24
			yOffset=96;
		break;
		case aEXTRA:	// a bat that fades in
			yOffset=96;
			alpha=0;
		break;
		case aSMASHER:	// cyclops: walk 0/24, smash 48; rows 0 right, 24 left
			w=24;
			h=24;
		break;
		case aBOSS:		// big cyclops: walk 0/24, smash 48 then 72; rows 120 right, 144 left
			w=24;
			h=24;
			yOffset=120;
		break;
		case aTARGET:	// meetboy: 98/110; rows 144 right, 156 left
			xOffset=98;
			yOffset=156;
		break;
		case aFLYER:	// tiny meetboy, one frame
			w=7;
			h=5;
			xOffset=122;
			yOffset=144;
		break;
		case aSPIRIT:	// permanent item icon
			SpriteSet=7;
			xOffset=84;
			yOffset=12;
		break;
		}
	}

	public final void setTarget(int tx, int ty)
	{
		targetX=tx;
		targetY=ty;
	}

	/** Starts a jump of about 21 updates and 13 pixels; ignored while already in the air. */
	public final void doBounce()
	{
		if (!inAir) {
			inAir=true;
			jumpSpeed=40;
		}
	}

	public final void update()
	{
		boolean moving=false;

		if (actionPressed) {
			actionPressed=false;
			actionCount=8;
		}

		if (actionCount>0) {
			// smashing: stand still
			actionCount--;
		} else if (x!=targetX) {
			// y shares out the height change over the remaining steps and is exact on the last
			floatY+=((targetY<<4)-floatY)/Math.abs(targetX-x);
			if (targetX>x) {
				x++;
				myDirection=1;
			} else {
				x--;
				myDirection=-1;
			}
			moving=true;
			if (!inAir && (stepCount++ & 7)==0) {
				doMove=true;
			}
		} else {
			int d=(targetY<<4)-floatY;
			if (d>16) d=16;
			if (d<-16) d=-16;
			floatY+=d;
		}

		if (inAir) {
			jumpHeight+=jumpSpeed;
			jumpSpeed-=4;
			if (jumpHeight<=0) {
				jumpHeight=0;
				inAir=false;
				doHitfloor=true;
			}
		}
		y=(floatY-jumpHeight)>>4;

		if (alpha<255) {
			alpha+=15;
			if (alpha>255) alpha=255;
		}

		// animation
		if (animDelay>0) {
			animDelay--;
		} else {
			switch (myType)
			{
			case aBAT:
			case aEXTRA:
				if (xOffset>=24) {
					animStep=-12;
				} else if (xOffset<=0) {
					animStep=12;
				}
				xOffset+=animStep;
				animDelay=2;
			break;
			case aFLYER:
			case aSPIRIT:
			break;
			case aTARGET:
				xOffset = (xOffset==98) ? 110 : 98;
				animDelay=4;
			break;
			case aSMASHER:
			case aBOSS:
				xOffset = (xOffset==0) ? 24 : 0;
				animDelay = moving ? 4 : 8;
			break;
			default:
				// heroes: 12 is the frame one pixel lower
				xOffset = (xOffset==0) ? 12 : 0;
				animDelay = moving ? 4 : 8;
			break;
			}
		}

		switch (myType)
		{
		case aSMASHER:
			yOffset = (myDirection<0) ? 24 : 0;
			if (actionCount>0) {
				xOffset=48;
			} else if (xOffset>24) {
				xOffset=0;
			}
		break;
		case aBOSS:
			yOffset = (myDirection<0) ? 144 : 120;
			if (actionCount>0) {
				xOffset = (actionCount>=4) ? 48 : 72;
			} else if (xOffset>24) {
				xOffset=0;
			}
		break;
		case aTARGET:
			yOffset = (myDirection<0) ? 156 : 144;
		break;
		case 1:
		case 2:
		case 3:
		case 4:
			if (myDirection>0) {
				yOffset=0;
			} else if (myDirection<0) {
				yOffset=12;
			} else {
				yOffset=36;
			}
			if (isFallen && !inAir) {
				// lying flat, head in the facing direction
				xOffset=0;
				rotation = (myDirection<0) ? -90 : 90;
			} else {
				rotation=0;
			}
		break;
		}
	}
}
