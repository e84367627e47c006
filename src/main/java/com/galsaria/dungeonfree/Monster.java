/*
 * Runs every non-player actor in the dungeon: enemies, bosses, traps, chests' loot, shop items,
 * doors, exits, experience and health orbs, and talking avatars. Each actor picks its behaviour
 * from myType (one of the codes below) and a variant from subType. init places the actor and sets
 * its stats. update then runs once per frame as a small state machine driven by aiState and
 * aiCountDown, but only while the actor is near the camera. hit applies a player's bullet and
 * reports whether it connected. Flags such as died, doShoot and the do…Sound fields are raised
 * here for other code to read; init clears them, and only the skull shooter branch clears one of
 * them elsewhere.
 */
package com.galsaria.dungeonfree;

public class Monster
{

	/**
	 * Type codes stored in myType. init, update and hit each switch on them, so a new type needs a
	 * case in all three. Without one, init sets up nothing type-specific, update runs no
	 * behaviour, and hit falls to its default branch, which subtracts bullet energy unless energy
	 * is exactly 999.
	 */
	public static final int mPICKUP = 0;
	public static final int mALTAR = 1;
	public static final int mSKULL = 2;
	public static final int mITEM = 3;
	public static final int mDOOR = 4;
	public static final int mEXIT = 5;
	public static final int mFLAME = 6;
	public static final int mORB = 7;
	public static final int mCYCLOP = 8;
	public static final int mSPIKES = 9;
	public static final int mWALLSPIKE = 10;
	public static final int mAVATAR = 11;
	public static final int mROCKO = 12;
	public static final int mFLAMEHEAD = 13;
	public static final int mSWITCH = 14;
	public static final int mKRAKEN=15;
	
	public static final int mMEETSPAWN=16;
	public static final int mFLAMERTURRET=17;
	public static final int mMEETBOY=18;
	public static final int mMEETBOYTINY=19;
	public static final int mACID=20;
	
	/**
	 * Raised by update or hit once the actor is finished, for example when it is killed, collected
	 * or spawned inside a wall. Nothing in this class removes the actor. Only init sets the flag
	 * back to false.
	 */
	boolean	died;
	boolean	firstpass;

	/**
	 * Starts true, so a freshly constructed Monster counts as deleted until init sets it to false.
	 * doCopy copies it along with everything else.
	 */
	boolean deleted=true;
	boolean	visible;
	/**
	 * Current state of the per-type state machine in update. 999 is the usual "destroyed" state:
	 * hit's default branch sets it, and several update cases react to it by exploding, scoring or
	 * setting died.
	 */
	int	aiState;
	/**
	 * General-purpose countdown ticked by update. The avatar's talking state also uses it as the
	 * line index into charSpeech, and getSpeech reads it in the same way.
	 */
	int	aiCountDown;
	/**
	 * Set to 2 by hit and decremented once per in-view update. While it is above zero, update
	 * shifts the sprite row to the flashing "hurt" frames.
	 */
	int	hitCount;
	/**
	 * Draw opacity. init sets it to 255, and orbs lower it to 190.
	 */
	int	alpha;
	/**
	 * For orbs it chooses which player to chase (1 to 4, see update). For damageable types, hit
	 * overwrites it with the playerID of the player whose bullet landed.
	 */
	int	playerTargetID;
	/**
	 * Meaning depends on the type. It is a pixel waypoint for wanderers, where -1 means "pick a
	 * new one". It holds tile coordinates for doors, exits and the wall warp, the spawn point for
	 * the appear effect of cyclops and rocko, the landing height for rocko's jump, and a rising
	 * height counter for the sleeping avatar.
	 */
	int	targetX,targetY;
	/**
	 * One of the m… codes above. It is fixed after init.
	 */
	int	myType;
	/**
	 * Variant within a type. init may rewrite it: negative skull codes become positive, commander
	 * minions become 1 or 5, avatar codes are decremented or randomised, and orbs collapse to 0 or
	 * 1.
	 */
	int	subType;
	/* position */
	int	x,y,w,h;
	/* float */
	int	floatX, floatY;

	/* speed */
	int	xSpeed,ySpeed,xIncrease,yIncrease,myDirection;

	/**
	 * energy holds current hit points and is filled from maxEnergy at the end of init. hit's
	 * default branch treats exactly 999 as indestructible. maxSpeed caps the per-update speed of
	 * movers, in 1/16-pixel units.
	 */
	int energy, maxEnergy, maxSpeed;
	/* sprite set */
	int	SpriteSet;
	/* offset for sprite */
	int	xOffset,xOffsetAdd,yOffset;
	/* animation settings */
	int	animIncrease, animDelay, animSpeed;
	
	/**
	 * The tile coordinates passed to init, kept unshifted. The wall spike writes to the map at
	 * this tile.
	 */
	int	startX,startY;
	
	/**
	 * Only copied by doCopy and reset by init in this class.
	 */
	boolean hasPlayer;
	
	/*temp variables for speech */
	int[] charSpeech = new int[5];
	
	/* to call additional data */
	boolean doShoot, doHitSound,doMoveSound,doExplodeSound, doFallSound;
	
	/**
	 * Leaves every field at its Java default, with deleted true. init must run before update,
	 * because update relies on w, h, floatX and floatY being set.
	 */
	public Monster() {
		
	}

	/**
	 * Copies every field of source into this actor, one field at a time. charSpeech is copied
	 * element by element into this object's own array, so the two actors never share speech state.
	 */
	public final void doCopy(Monster source) {
		//width and height of object
		this.w=source.w;
		this.h=source.h;
		this.x=source.x;
		this.y=source.y;
		//floats speed/movement
		this.floatX=source.floatX;
		this.floatY=source.floatY;
		//speed movement
		this.targetX=source.targetX;
		this.targetY=source.targetY;
		this.startX=source.startX;
		this.startY=source.startY;
		this.ySpeed=source.ySpeed;
		this.xSpeed=source.xSpeed;
		this.xIncrease=source.xIncrease;
		this.yIncrease=source.yIncrease;
		this.myDirection=source.myDirection;
		this.maxSpeed=source.maxSpeed;
		//sprite settings
		this.SpriteSet=source.SpriteSet;
		this.xOffset=source.xOffset;
		this.yOffset=source.yOffset;
		this.xOffsetAdd=source.xOffsetAdd;
		this.animDelay=source.animDelay;
		this.animIncrease=source.animIncrease;
		this.animSpeed=source.animSpeed;
		this.visible=source.visible;
		this.firstpass=source.firstpass;
		this.alpha=source.alpha;
		//state and properties
		this.myType=source.myType;
		this.subType=source.subType;
		this.energy=source.energy;
		this.hitCount=source.hitCount;
		this.maxEnergy=source.maxEnergy;
		this.aiState=source.aiState;
		this.aiCountDown=source.aiCountDown;
		this.playerTargetID=source.playerTargetID;
		this.died=source.died;
		this.hasPlayer=source.hasPlayer;
		// Counts i from 4 down to 0 with a pre-decrement, covering all five charSpeech slots.
		for(int i=5;--i>=0;) {
			this.charSpeech[i]=source.charSpeech[i];
		}
		this.doShoot=source.doShoot;
		this.doHitSound=source.doHitSound;
		this.doMoveSound=source.doMoveSound;
		this.doExplodeSound=source.doExplodeSound;
		this.doFallSound=source.doFallSound;
		// deleted is copied too, so copying from a never-initialised Monster leaves this one
		// marked deleted.
		this.deleted=source.deleted;
	}
	/**
	 * aX and aY are tile coordinates for most types and are shifted to pixels. Orbs, MEETBOYTINY
	 * and skull subtypes 100 and 101 overwrite x and y with aX and aY as given, so those callers
	 * pass pixels. The order of steps matters: reset the shared state, then apply per-type setup,
	 * then coop doubling, then the wall check, then fill energy. floatX and floatY are derived
	 * last so that every per-type x and y nudge is included.
	 */
	public void init(int mType, int aX, int aY, int mSpriteSet, int mSubType, TileMap myWorld) {
		deleted=false;
		firstpass=true;
		myType=mType;
		subType=mSubType;
		// Tiles are 16 pixels wide, so tile column 3 becomes pixel 48.
		x=aX<<4;
		y=aY<<4;
		startX=aX;
		startY=aY;
		targetX=x;
		targetY=y;
		SpriteSet=mSpriteSet;
		visible=true;
		alpha=255;
		aiState=0;
		died=false;
		hasPlayer=false;
		
		doHitSound=false;
		doShoot=false;
		doMoveSound=false;
		doExplodeSound=false;
		doFallSound=false;
		
		// Cleared here so that a recycled object does not keep the previous actor's hit points.
		// Each type case then sets maxEnergy, and energy is filled from it at the end.
		energy=0;
		maxEnergy=0;
		hitCount=0;
	
		switch(myType) {
		
		/* pickup out of chests */
		case mPICKUP :
			w=12;
			h=12;

			// Chooses the sprite column. Subtypes 1 to 6 sit in row 12 at subType*12+72, so
			// subtype 3 gives 108. Subtypes from 7 upward sit in row 24 at (subType-7)*12, so
			// subtype 9 gives 24.
			if (subType>0 && subType<7) {
				xOffset=((subType)*12)+72;
				yOffset=12;
			} else {
				xOffset=(subType-7)*12;
				yOffset=24;

			}

			// x and y are already in pixels here, so shifting back by 4 stores the tile the pickup
			// sits on.
			targetX=x>>4;
			targetY=y>>4;
			maxEnergy=2;
			// ySpeed and yIncrease drive the up-and-down bob that update applies while in a shop.
			ySpeed = 0;
			yIncrease =-8;

			maxEnergy=999;
			aiState=0;
			aiCountDown=myCanvas.getRandom(48);

		break;

		// item altar
		case mALTAR :
			w=16;
			h=16;

			// Each altar variant is one 16-pixel column along row 0, so subtype 2 gives xOffset
			// 32.
			xOffset=subType<<4;
			yOffset=0;

			//where is the altar originating from
			startX=aX;
			startY=aY;

			aiState=0;
			aiCountDown=32+myCanvas.getRandom(32);

			// Player bullets subtract from this in hit. Reaching zero starts the flash-and-explode
			// sequence.
			maxEnergy=32;

		break;

		/* normal skulls */
		case mSKULL :
			w=12;
			h=12;

			// A waypoint of -1 tells the cloaked-wandering code in update to pick a fresh random
			// target.
			targetX=-1;
			targetY=-1;
			// State 2 hunts straight away. A negative subType starts the skull hidden in state 0
			// with a 16-update reveal delay, and later doubles its energy.
			aiState=2;

			// if negative , means hide underground first
			if (subType<0) {
				subType=-subType;
				aiState=0;
				aiCountDown=16;
			}

			 maxEnergy=2;

			 // Stats per variant. maxSpeed is in 1/16 pixel per update, and most energy values
			 // grow with dungeonLevel. For example, on level 5 the default skull gets 5+3 = 8 and
			 // subtype 2 gets 7.
			 switch (subType) {

			 	case 2:
					maxSpeed=48;
					maxEnergy=myWorld.dungeonLevel+2;
			 	break;

			 	case 3:
				 	aiCountDown=4;
				 	maxSpeed=16+myWorld.dungeonLevel;
				 	maxEnergy=16+(myWorld.dungeonLevel>>2);
					SpriteSet=8;
			 	break;
			 	
			 	case 4: // ghost/phantom
			 		aiCountDown=6;
			 		maxSpeed=16;
			 		// On level 4 this gives 12+4-4 = 12 hit points.
			 		maxEnergy=12+myWorld.dungeonLevel-4;
			 	break;

			 	case 5: // archer
			 		aiCountDown=4;
			 		maxSpeed=24;
			 		maxEnergy=16+(myWorld.dungeonLevel>>1);
			 	break;

				case 6: // mage
					aiCountDown=4;
					maxSpeed=32;
					maxEnergy=16+(myWorld.dungeonLevel>>1);
			 	break;

			 	case 7:
			 		maxSpeed=48;
			 		maxEnergy=myWorld.dungeonLevel+8;

					// Subtype 7 starts with a random drift on each axis, in multiples of 8
					// sub-pixels, before hunting takes over.
					xSpeed = (myCanvas.getRandom(4)-2)<<3;
					ySpeed = (myCanvas.getRandom(4)-2)<<3;

					aiState=2;
			 	break;
			 	
			 	// Spawned by another monster at a pixel position, so x and y take aX and aY
			 	// directly. It then becomes an ordinary subtype 1 skull, after its own stats are
			 	// set.
			 	case 100: // minion of commander
			 		x=aX;
			 		y=aY;
						maxSpeed=20;
						maxEnergy=myWorld.dungeonLevel+4;
						subType=1;
			 	break;
			 	
			 	case 101: // archer of commander
			 		aiCountDown=4;
			 		maxSpeed=24;
			 		maxEnergy=16+(myWorld.dungeonLevel>>1);
			 		// Becomes a normal archer (subtype 5) so that update's sprite, shooting and
			 		// contact rules for archers apply.
			 		subType=5;
			 		x=aX;
			 		y=aY;
			 	break;


			 	// default and normals
			 	default :
			 		maxSpeed=20;
			 		maxEnergy=myWorld.dungeonLevel+3;
				break;
				}

			// 8 levels down, time to beef up
			if ((myWorld.dungeonLevel>8)) {
				// Adds two hit points for every full 8 levels, once the level is past 8. Level 16
				// adds (16>>3)<<1 = 4, and level 9 adds 2.
				maxEnergy+=((myWorld.dungeonLevel>>3)<<1);
			}

			// Skulls that start hidden underground (state 0) get double energy. This runs after
			// the level bonus, so level 16 default becomes (16+3+4)*2 = 46.
			if (aiState==0)
				maxEnergy<<=1;

			// Two 12-pixel walk frames per variant, 24 pixels apart. Subtypes 1 and 2 start at 0
			// and 24. Subtypes 4, 5 and 6 use (subType-2)*24, which gives 48, 72 and 96, so they
			// skip the slot that subtype 3 would have taken.
			if (subType<3) {
				xOffset=(subType-1)*24;
			} else {
				xOffset=(subType-2)*24;
			}
			yOffset=16;
			
			if (subType==3) {
				// Subtype 3 uses a three-frame strip at 0, 12 and 24 in row 96. Starting on frame
				// 24 points the ping-pong step left, and any other frame points it right, so
				// update's animation stays inside the strip.
				xOffset=myCanvas.getRandom(3)*12;
				if (xOffset==24) { 
					xIncrease=-12;
				} else {
					xIncrease=12;
				}
				yOffset=96;
			}  else if (subType==7) {
				// Subtype 7 has its own two frames, 98 and 110, in row 96.
				xOffset=98+(myCanvas.getRandom(2)*12);
				yOffset=96;
			}

		break;

		/* eggs and stuff */
		case mITEM :
			w=12;
			h=12;
			// Each item kind is one 12-pixel column in row 0, so subtype 5 gives 60.
			xOffset=subType*12;
			yOffset=0;
			// Nudges the item 2 pixels right. The tile coordinates below are taken after this
			// nudge.
			x+=2;
			targetX=x>>4;
			targetY=y>>4;

			maxEnergy=2;

			ySpeed = 0;
			yIncrease =-8;

			maxEnergy=999;


			// Shop items are lifted 8 pixels so that they hover above their stand while bobbing.
			if (myWorld.inShop)
				y-=8;

			aiState=0;
			aiCountDown=myCanvas.getRandom(48);

		break;

		case mDOOR :
			w=16;
			h=16;
			maxEnergy=999;
			if (subType==0) {
				// Reads the render map at (aY<<5)+aX, a 32-tile row stride, and turns that tile
				// value into a sprite cell: the low 3 bits give the column and the rest give the
				// row, both times 16. A value of 11 gives xOffset 48 and yOffset 16. targetX is
				// reused as scratch and then set to the tile coordinates.
				targetX=myWorld.renderMap[(aY<<5)+aX];
				xOffset=(targetX&7)<<4;
				yOffset=(targetX>>3)<<4;
				aiState=0;
				targetX=aX;
				targetY=aY;
			} else if (subType==1) {
				// Subtype 1 is an invisible 48x48 trigger zone. State 10 handles secret-area
				// entry, and the countdown of 1 makes the first entry raise doShoot once.
				w=48;
				h=48;
				visible=false;
				aiState=10;
				aiCountDown=1;
			}

		break;

		case mEXIT :
			w=16;
			h=16;
			xOffset=96;
			yOffset=80;
			aiState=0;

			// Negative subtypes are the special exits handled by states 6, 7 and 8, each with its
			// own sprite cell. Positive subtypes stay in state 0 and need a key.
			if (subType==-1) {
				yOffset=96;
				xOffset=80;
				aiState=6;
			} else if (subType==-2) {
				yOffset=96;
				aiState=7;
			} else if (subType==-3) {
				yOffset=96;
				xOffset=80;
				aiState=8;
			}

			targetX=aX;
			targetY=aY;
			maxEnergy=999;

		break;

		// FIRE puff encounter
		case mFLAME :
			w=16;
			h=16;
			visible=false;
			aiState=0;
			aiCountDown=0;
			// Offsets the flame within its tile so that the puff effect appears centred.
			y+=2;
			x+=7;
			maxEnergy=16;


		break;
		
		// ORBS
		case mORB :
			// Orbs are spawned at pixel positions. A random roll picks either a 4x4 or a 2x2 orb,
			// each with its own sprite cell.
			x=aX;
			y=aY;
			if (myCanvas.getRandom(4)>2) {
				w=4;
				h=4;
				xOffset=33;
				yOffset=25;
			} else {
				w=2;
				h=2;
				xOffset=34;
				yOffset=26;
			}

			// subType carries both the target and the kind. A negative value is a health orb
			// (subType 1, sprite shifted 4 pixels), and a non-negative value is an experience orb
			// (subType 0). Its absolute value becomes playerTargetID, so -3 gives a health orb
			// chasing target code 3.
			playerTargetID=subType;

			if (subType<0) {
				xOffset+=4;
				playerTargetID=-subType;
				subType=1;
			} else {
				subType=0;
			}
			aiState=0;
			alpha=190;
			// The orb gives up after 96 in-view updates. update then pays out as if it had been
			// collected.
			aiCountDown=96;
		break;


		// cyclops boss encounter
		case mCYCLOP:
			w=24;
			h=24;
			// Shifts the 24x24 body up and left so that it covers its spawn tile. The shifted
			// position is kept in targetX and targetY for the appear effect.
			x-=4;
			y-=8;
			targetX=x;
			targetY=y;
			aiState=0;
			aiCountDown=16;
			visible=false;

			switch (subType) {
				case 2:
					maxSpeed=24;
					// On level 4 this gives 4*3+200 = 212 hit points.
					maxEnergy=myWorld.dungeonLevel*3+200;
					xOffset=0;
					yOffset=120;
				break;

				case 3: //final cyclop
					maxSpeed=8;
					maxEnergy=myWorld.dungeonLevel*3+200;
					xOffset=192;
					yOffset=0;
				break;

				default:
					maxSpeed=16;
					// On level 4 this gives (4<<2)+160 = 176 hit points.
					maxEnergy=(myWorld.dungeonLevel<<2)+160;
					xOffset=0;
					yOffset=0;
					break;
			}
		break;

		/* SPIKES trap */
		case mSPIKES :
			w=7;
			h=12;

			/* depeding on direction */
			switch (subType) {

				case 0:
					x++;
					y-=5;
				break;
				case 1:
					x+=9;
				break;
				case 2:
					x+=3;
					y+=4;
				break;
			}

			xOffset=78;
			yOffset=0;

			aiState=0;
			aiCountDown=64+myCanvas.getRandom(64);
			maxEnergy=32;
		break;


		case mWALLSPIKE:
			startX=aX;
			startY=aY;
			// The spike body is 13x7 and starts 8 pixels above its tile. Its height grows in
			// update as it extends.
			x+=2;
			y-=8;
			w=13;
			h=7;
			aiState=0;
			// A random first delay in multiples of 16 updates, so that neighbouring wall spikes do
			// not fire in sync.
			aiCountDown=myCanvas.getRandom(4)<<4;
			xOffset=0;
			yOffset=0;

		break;

		
		case mAVATAR:
			w=12;
			h=12;
			// The code is decremented first, so the cases below (98 to 103) match passed values 99
			// to 104. Any other value becomes an ordinary talking avatar.
			subType--;
			
			aiState=0;
			aiCountDown=0;
			charSpeech[0]=1;  // start speaking at 1 to skip first speech
			// A negative entry ends the conversation. Talking moves aiCountDown from 0 to 1, finds
			// -1 there, and ends after one advance.
			charSpeech[1]=-1; // end
			
			
			switch (subType) {
				case 98: // time stop
					// Time stop takes exactly maxEnergy hits, because hit removes 1 per bullet for
					// this state.
					aiState=200;
					maxEnergy=4;
				break;
				case 99: // wall warp
					w=46;
					h=29;
					xOffset=39;
					yOffset=0;
					// State 999 makes update keep writing to three map tiles from targetX, which
					// holds the tile coordinates set just below.
					aiState=999;
					targetX=aX;
					targetY=aY;
					x+=2;
					y-=12;
				break;
				case 100:
					xOffset=72;
					yOffset=0;
					charSpeech[0]=1;
					charSpeech[1]=-1; // end
					// Becomes subtype 3 so that the random skin step below skips it and the
					// talking animation uses column 3*24 = 72.
					subType=3;
					y-=8;
					x+=4;
				break;
				case 101: // pickaxe avatar
					xOffset=85;
					yOffset=0;
					w=32;
					h=48;
					aiState=300;
					y+=8;
					targetX=aX;
					targetY=aY;
					// energy doubles as the fill counter for the pickaxe ritual in update, and
					// starts empty.
					maxEnergy=0;
				break;
				
				case 102: // sleeping avatar
					xOffset=16;
					yOffset=50;
					y+=4;
					w=16;
					h=14;
					// Baseline of the wake-up height counter. update raises it by 1 per update up
					// to 38 and lowers it back to 6.
					targetY=6;
					aiState=310;
				break;
				
				case 103: // rotating avatar
					xOffset=39;
					yOffset=30;
					w=24;
					h=48;
					aiState=320;
				break;
			}
			
			// Ordinary avatars, and the time-stop variant, get a random skin column of subType*24.
			// Variants 3 and 99 to 103 keep their own sprites.
			if (subType<99 && subType!=3) {
				subType=myCanvas.getRandom(3);
				// Clamps a roll of 3 to 2 so that the skin column stays at or below 48.
				if (subType==3)
					subType--;
				xOffset=subType*24;
				yOffset=0;
			}

		break;
		
		case mROCKO:

			w=24;
			h=24;
			x-=4;
			y-=13;
			targetX=x;
			targetY=y;
			aiState=0;
			aiCountDown=16;
			visible=false;

			maxSpeed=16;
			// Rocko's energy grows by 8 per level: level 4 gives 32+180 = 212.
			maxEnergy=(myWorld.dungeonLevel<<3)+180;
			xOffset=72;
			yOffset=0;

		break;
		
		case mFLAMEHEAD:
			w=12;
			h=12;

			targetX=-1;
			targetY=-1;
			aiState=0;
			aiCountDown=1;

			switch (subType) {

			 	case 1:
					maxSpeed=20;
					maxEnergy=64;
					xOffset=72;
					yOffset=96;
			 	break;


			 	default:
			 		maxSpeed=20;
			 		// 16 per level, capped at 64. Level 3 gives 48, and level 5 would give 80 and
			 		// is capped to 64.
			 		maxEnergy=myWorld.dungeonLevel<<4;
			 		if (maxEnergy>64)
			 			maxEnergy=64;
			 		// Starts on frame 36, 48 or 60 of a ping-pong strip. Starting on 60 points the
			 		// step left so that update stays within 36 to 60.
			 		xOffset=36+(myCanvas.getRandom(3)*12);
			 		if(xOffset==60) {
			 			xIncrease=-12;
			 		} else {
			 			xIncrease=12;
			 		}
			 		yOffset=96;			 		
				break;
				}

			// 8 levels down, time to beef up
			if ((myWorld.dungeonLevel>8)) {
				// Past level 8, adds half the level on top of the cap. Level 10 adds 5, so 64
				// becomes 69.
				maxEnergy+=(myWorld.dungeonLevel>>1);
			}

		break;
		
		case mSWITCH:
			// Only subtype 0 is set up here, as an invisible 16x16 floor switch.
			switch (subType) {
				case 0:
					w=16;
					h=16;
		
					visible=false;
					aiState=0;
				break;
			}
			break;
		
		case mKRAKEN:
			w=16;
			h=47;
			aiState=0;
			aiCountDown=0;
			xOffset=133;
			yOffset=152;
			// On level 4 this gives 4*10+40 = 80 hit points.
			maxEnergy=(myWorld.dungeonLevel*10)+40;
			break;
			
		//type 16 
		case mMEETSPAWN:
			w=16;
			h=12;
			// Picks one of its two frames, 32 or 48, at random so that neighbouring spawners
			// flicker out of step.
			xOffset=32+(myCanvas.getRandom(2)*16);
			yOffset=4;
			aiState=0;
			aiCountDown=0;
			maxEnergy=16+myWorld.dungeonLevel;
		break;

		// type 17 - flame turret
		case mFLAMERTURRET:
			w=16;
			h=16;
			
			// subType chooses the starting phase of the four-state fire cycle in update: 0 starts
			// with the first shake-and-fire pair, and any other value starts with the second.
			if (subType==0) {
					aiState=0;
					aiCountDown=48;
			} else {
					aiState=2;
					aiCountDown=48;
			}
	
			xOffset=104;
			yOffset=0;
			// Writes value 1 into the world map at the turret's own tile, using tile coordinates.
			myWorld.put(aX, aY, 1);
		break; 

		case mMEETBOY:
			w=12;
			h=12;

			targetX=-1;
			targetY=-1;
			aiState=2;

			// if negative , means hide underground first
			if (subType<0) {
				// Same hidden-start convention as skulls: a negative subType begins underground in
				// state 0.
				subType=-subType;
				aiState=0;
				aiCountDown=16;
			}

			 // Overrides the countdown chosen above for every meetboy.
			 aiCountDown=4;
			 maxSpeed=24;
			 maxEnergy=24+(myWorld.dungeonLevel>>2);
			 

			// 8 levels down, time to beef up
			if ((myWorld.dungeonLevel>8)) {
				// Past level 8, adds twice level/4. Level 12 adds 6.
				maxEnergy+=((myWorld.dungeonLevel>>2)<<1);
			}

			if (aiState==0)
				maxEnergy<<=1;// spawn underground? twice as much energy

			xOffset=98;
			yOffset=144;
		break;
		
		case mMEETBOYTINY:
			w=7;
			h=5;
			// Spawned at a pixel position, so x and y are overwritten with the values as passed.
			x=aX;
			y=aY;
	
			xOffset=122;
			yOffset=144;
			aiState=2;
			maxEnergy=12;
			maxSpeed=48;
		break;
		
		// type 20 - acid trap
		case mACID:
			w=24;
			h=14;
			xOffset=0;
			yOffset=242;
			visible=false;
		break;


		}
	
		// multiplayer coop
		if (myWorld.isCoop) {
			// Skulls, cyclops, rockos and meetboys get double energy in coop. It must run after
			// every per-type maxEnergy change and before energy is filled from maxEnergy.
			if ((myType==mSKULL) || (myType==mROCKO) || (myType==mCYCLOP) || (myType==mMEETBOY))
				maxEnergy+=maxEnergy;
		}
	

		// spawned inside a wall, discard
		if ( ((myType == mSKULL)||(myType == mMEETBOY)||(myType == mMEETBOYTINY)) && (myWorld.isSolid(x>>4, y>>4)) ) {
			// Only the three walker types are checked, and only at the tile under the top-left
			// pixel. update still runs for the actor, but died is already set.
			died=true;
		}

		// energy
		energy=maxEnergy;
		// animSpeed is never assigned in this class, so this copies whatever animSpeed already
		// holds, which is 0 for a fresh object.
		animDelay=animSpeed;
		// floatX and floatY are the positions in 1/16-pixel units, and update moves these before
		// deriving x = floatX>>4. A pixel x of 48 becomes 768. This must come after every x and y
		// adjustment above.
		floatX=x<<4;
		floatY=y<<4;

	}



	/**
	 * Returns -1 outside states 0 and 1. In the talking state, aiCountDown is the current line, so
	 * the value comes from charSpeech at that index.
	 */
	public int getSpeech() {
		if (aiState>1)
			return -1;

		return charSpeech[aiCountDown];
	}


	/**
	 * Called once per frame. It picks the nearest living player, checks overlap with them, cools
	 * down the hit flash, then runs the state machine for myType. All of this happens only inside
	 * the view window, so timers, movement and AI freeze while the actor is off screen. myPlayer2
	 * is dereferenced in coop and in several type branches, so it must be a valid Player even in
	 * single play.
	 */
	public void update(TileMap myWorld, Player myPlayer, Player myPlayer2, int displayW) {
		boolean tmpInView=false;


		if (myType==mPICKUP) {
			// The pickup's effect is added every update, before the view check, so it runs even
			// off screen.
			myCanvas.fxAdd(x, y,32,0);
		}

		// The window allows the actor to hang partly off the left and top edges by its own size.
		// With worldOffsetX 100 and w 12, x from 88 up to 100+displayW-1 counts as in view.
		if (x>=myWorld.worldOffsetX-w && y>=myWorld.worldOffsetY-h && x<(myWorld.worldOffsetX+myWorld.displayW) && y<(myWorld.worldOffsetY+myWorld.displayH)) {
			tmpInView=true;
		}

		
		// update AI only when in view
		if (tmpInView) {

			boolean collisionPlayer = false;
			Player tmpPlayer = myPlayer;

			/* multiplayer always find closest */
			if (myWorld.isCoop) {
				
				// Compares Manhattan distances. A dead player gets 10000 added to the x distance,
				// and player two is only chosen while alive, so a dead player never becomes the
				// target unless both are dead.
				int tmpX=Math.abs(myPlayer.x-x);
				int tmpY=Math.abs(myPlayer.y-y);
				int tmpX2=Math.abs(myPlayer2.x-x);
				int tmpY2=Math.abs(myPlayer2.y-y);

				if (myPlayer.died)
					tmpX+=10000;
				if (myPlayer2.died)
					tmpX2+=10000;

				if ( (tmpX2+tmpY2)<(tmpX+tmpY) && !myPlayer2.died) {
					tmpPlayer=myPlayer2;
				} else {
					tmpPlayer=myPlayer;
				}
	

			}


			/* check if player collides */

			if (tmpPlayer.x+w>=x && tmpPlayer.x<(x+w) && tmpPlayer.y+h>=y && tmpPlayer.y<(y+h)) {
				// This box test uses the actor's own w and h for the player's extent too. Types
				// that need a different shape recompute collisionPlayer in their own branch.
				collisionPlayer=true;
			}

			/* cooldown hit */
			if (hitCount>0) {
				// hit sets hitCount to 2, so the hurt frame shows for two in-view updates after
				// each hit.
				hitCount--;
			}

			switch (myType) {

				case mPICKUP :

					// Pickups ignore the generic box and use a wider catch area below it, 3 pixels
					// wider on each side.
					collisionPlayer=false;

					/* shop special */
					if (myWorld.inShop) {
						// The bob reverses its acceleration once speed passes ±24. Starting from 0
						// with an increment of -8, speed goes -8, -16, -24, -32, then the
						// increment flips to +8, so the item drifts up and down about its stand.
						floatY+=ySpeed;
						ySpeed+=yIncrease;
			
						if (ySpeed>24) {
							yIncrease=-8;
						} else if (ySpeed<-24) {
							yIncrease=8;
						}
						y=floatY>>4;

						// do we hit?
						if (tmpPlayer.x+12>=x-3 && tmpPlayer.x<(x+w+3) && tmpPlayer.y+12>=y-1 && tmpPlayer.y<(y+h+16)) {
							// In a shop the catch area reaches 16 pixels below the item, against 5
							// in normal play, to cover the hover height.
							collisionPlayer=true;
						}
					} else {
						// do we hit? no hovering in normal play
						if (tmpPlayer.x+12>=x-3 && tmpPlayer.x<(x+w+3) && tmpPlayer.y+12>=y-1 && tmpPlayer.y<(y+h+5)) {
							collisionPlayer=true;
						}
					}



					switch (aiState) {

						case 0:
							if (collisionPlayer) {
								died=true;
								// Loot is always counted on the first player, even when player two
								// made the pickup.
								myPlayer.plTotalLoot++;
							}
						break;
					}

				break;

				// ALTAR OF ITEM
				case mALTAR :

					switch (aiState) {

						case 0:
							// While intact, the altar keeps writing value 2 into the map at its
							// tile each update.
							myWorld.put(x>>4, y>>4, 2);
							myCanvas.fxAdd(x+7, y+8, 23, 0);
						break;

						// destroyed, flash before exploding
						case 999:
							// Flashing countdown started by hit at 48. Above 16 it toggles every 4
							// updates, from 9 to 16 every 2, and from 8 down every update, so the
							// flicker speeds up before the blast.
							if (aiCountDown>0) {
								aiCountDown--;

								if (aiCountDown>16) {
									if (aiCountDown%8<4) {
										yOffset=40;
									} else {
										yOffset=0;
									}
								} else if (aiCountDown>8) {
									if (aiCountDown%4<2) {
										yOffset=40;
									} else {
										yOffset=0;
									}
								} else if (aiCountDown%2==1) {
									yOffset=40;
								} else {
									yOffset=0;
								}

								if (yOffset==40) {
									// The hit sound is raised on every "lit" frame, so it repeats
									// faster as the flicker speeds up.
									doHitSound=true;
								}

								myCanvas.fxAdd(x+myCanvas.getRandom(w)-8, y+myCanvas.getRandom(h)-8, 20, 1);
							} else {
								aiState=1000;
								// After the flashing ends, the explosion runs for 12 more updates
								// before the altar is marked dead.
								aiCountDown=12;
							}
						break;

						// explode
						case 1000:
							doExplodeSound=true;
							// Writes 0 over the altar tile and shakes the screen. Both are
							// repeated on every explosion update.
							myWorld.put(x>>4, y>>4, 0);
							myWorld.shakeCountDown=24;
							visible=false;

							if (aiCountDown>0) {
								aiCountDown--;
								myCanvas.fxAdd(x+myCanvas.getRandom(w)-8, y+myCanvas.getRandom(h)-8, 9, 1);

								int a=4;
								while (--a>=0) {
									myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7, 0);
								}
							} else {
								died=true;
							}
						break;
					}

					// Outside the destroy sequence, the sprite row only reflects the hit flash.
					if (aiState<999) {
						if (hitCount>0) {
							yOffset=40;
						} else {
							yOffset=0;
						}
					}

				break;

				case mSKULL :

					// A skull pushed into a solid tile dies at once, before any state logic runs.
					if (myWorld.isSolid(x>>4, y>>4)) {
						died=true;
						break;
					}

					switch (aiState) {

						// hidden underground until on screen
						case 0:
							visible=false;
							// This reveal check is stricter than the view window above: the
							// position must lie fully past the top-left edges.
							if (x>myWorld.worldOffsetX && y>myWorld.worldOffsetY && x<(myWorld.worldOffsetX+myWorld.displayW) && y<(myWorld.worldOffsetY+myWorld.displayH)) {
								aiState=1;
								visible=true;
								myCanvas.fxAdd(x, y,11,-1);

								// near
								if (x>=tmpPlayer.x-64 && x<=tmpPlayer.x+64 && y>=tmpPlayer.y-64 && y<tmpPlayer.y+64)
									doMoveSound=true;
							}
						break;

						case 1:
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								// State 1 is a short pause after appearing. It counts aiCountDown
								// down, then switches to hunting.
								aiState=2;
							}
						break;

						// hunting
						case 2:
						{
							// walk cycle
							if (animDelay>0) {
								animDelay--;
							} else if (subType<3) {
								if (xOffset==(subType-1)*24) {
									xOffset=((subType-1)*24)+12;
								} else {
									xOffset=(subType-1)*24;
								}
								animDelay=4;
							} else if (subType==3) {
								xOffset+=xIncrease;
								if (xOffset==24) {
									xIncrease=-12;
								} else if (xOffset==0) {
									xIncrease=12;
								}
								animDelay=2;
							} else if (subType==7) {
								if (xOffset==98) {
									xOffset=110;
								} else {
									xOffset=98;
								}
								animDelay=4;
							} else {
								if (xOffset==(subType-2)*24) {
									xOffset=((subType-2)*24)+12;
								} else {
									xOffset=(subType-2)*24;
								}
								animDelay=4;
							}

							// player cloaked: wander around randomly
							if (tmpPlayer.hasCloack>0) {
								if (targetX<0 || animDelay==0) {
									targetX=x+myCanvas.getRandom(128)-64;
									targetY=y+myCanvas.getRandom(128)-64;
									animDelay=myCanvas.getRandom(16)+8;
								}

								xSpeed = targetX-x;
								ySpeed = targetY-y;

								if (x>targetX-8 && x<targetX+8 && y>targetY-8 && y<targetY+8) {
									targetX=-1;
								}
							} else if (subType!=2 && subType!=7) {
								if (subType==3) {
									// Subtype 3 accelerates by 4 per update toward the player,
									// capped at ±16 before the general clamp.
									if (tmpPlayer.x>x && xSpeed<16) {
										xSpeed+=4;
									} else if (tmpPlayer.x<x && xSpeed>-16) {
										xSpeed-=4;
									}
									if (tmpPlayer.y>y && ySpeed<16) {
										ySpeed+=4;
									} else if (tmpPlayer.y<y && ySpeed>-16) {
										ySpeed-=4;
									}
								} else if (subType==4) {
									// Each variant aims at a point offset from the player along
									// both axes: 32 pixels for subtype 4, 64 for the archer, 5 for
									// the rest. An archer at x=100 with the player at x=200 aims
									// for x=136.
									if (tmpPlayer.x>x) {
										xSpeed = tmpPlayer.x-32-x;
									} else {
										xSpeed = tmpPlayer.x+32-x;
									}
									if (tmpPlayer.y>y) {
										ySpeed = tmpPlayer.y-32-y;
									} else {
										ySpeed = tmpPlayer.y+32-y;
									}
								} else if (subType==5) {
									// archer keeps its distance
									if (tmpPlayer.x>x) {
										xSpeed = tmpPlayer.x-64-x;
									} else {
										xSpeed = tmpPlayer.x+64-x;
									}
									if (tmpPlayer.y>y) {
										ySpeed = tmpPlayer.y-64-y;
									} else {
										ySpeed = tmpPlayer.y+64-y;
									}
								} else {
									if (tmpPlayer.x>x) {
										xSpeed = tmpPlayer.x-5-x;
									} else {
										xSpeed = tmpPlayer.x+5-x;
									}
									if (tmpPlayer.y>y) {
										ySpeed = tmpPlayer.y-5-y;
									} else {
										ySpeed = tmpPlayer.y+5-y;
									}
								}
							} else {
								// Subtypes 2 and 7 head straight for the player's position.
								xSpeed = tmpPlayer.x-x;
								ySpeed = tmpPlayer.y-y;
							}

							// Clamps each axis to ±maxSpeed. A gap of 100 with maxSpeed 20 moves
							// 20 sub-pixels, which is 1.25 pixels.
							if (xSpeed<-maxSpeed) {
								xSpeed=-maxSpeed;
							} else if (xSpeed>maxSpeed) {
								xSpeed=maxSpeed;
							}
							if (ySpeed<-maxSpeed) {
								ySpeed=-maxSpeed;
							} else if (ySpeed>maxSpeed) {
								ySpeed=maxSpeed;
							}

							// The sprite row follows horizontal direction, with separate row sets
							// and hurt offsets for subtypes 7, 3 and the rest.
							if (subType==7) {
								if (xSpeed<0) {
									yOffset=108;
								} else {
									yOffset=96;
								}
								if (hitCount>0) {
									yOffset+=24;
								}
							} else if (subType!=3) {
								if (xSpeed<0) {
									yOffset=28;
								} else {
									yOffset=16;
								}
								if (hitCount>0) {
									yOffset+=40;
								}
							} else if (hitCount>0) {
								yOffset=108;
							} else {
								yOffset=96;
							}

							// Each axis only moves when a fresh getRandom(24) comes back under 12,
							// which gives the skull its stuttering gait.
							if (myCanvas.getRandom(24)<12) {
								floatY+=ySpeed;
							}

							y=floatY>>4;

							// Vertical collision probes two columns, 1 pixel inside the left and
							// right edges, so that touching a side wall does not count as hitting
							// the ceiling or floor.
							int MonsterTileX1 = ((x+1)>>4);
							int MonsterTileX2 = ((x+(w-1))>>4);
							int MonsterTileY;

							if (ySpeed<0) {
								MonsterTileY = (y>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									// Moving up into a blocked row snaps the top edge to just
									// below that row. y=37 probes row 2 and snaps to 48. floatY is
									// resynced and the vertical speed is dropped.
									y=(MonsterTileY<<4)+16;
									floatY=y<<4;
									ySpeed=0;
								}
							} else if (ySpeed>0) {
								MonsterTileY = ((y+h)>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									// Moving down snaps the bottom edge onto the blocking row.
									// With y=30 and h=12 the probe is row 2, and y becomes 32-12 =
									// 20.
									y=(MonsterTileY<<4)-h;
									floatY=y<<4;
									ySpeed=0;
								}
							}

							if (myCanvas.getRandom(24)<12) {
								floatX+=xSpeed;
							}

							x=floatX>>4;

							// Horizontal collision probes the rows 1 pixel inside the top and
							// bottom edges, after the vertical move, so each axis resolves on its
							// own.
							MonsterTileY = ((y+1)>>4);
							int myYTile = ((y+(h-1))>>4);

							if (xSpeed<0) {
								MonsterTileX1 = (x>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									x=(MonsterTileX1<<4)+16;
									floatX=x<<4;
									xSpeed=0;
								}
							} else if (xSpeed>0) {
								MonsterTileX1 = ((x+w)>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									x=(MonsterTileX1<<4)-w;
									floatX=x<<4;
									xSpeed=0;
								}
							}

							// monsterNear is always called for player one, even when player two is
							// the target. Player two is only told in coop, further down.
							myPlayer.monsterNear(this, myWorld);

							// shooters
							if (tmpPlayer.hasCloack==0) {
								// Ranged variants fire when their reload countdown is over and the
								// player is inside a 64-pixel square. Subtypes 4, 5 and 6 reload
								// after 24, 32 and 16 updates, and aim along the vector to the
								// player. A cloaked player is never shot at.
								if (aiCountDown>0) {
									aiCountDown--;
								} else if (tmpPlayer.x>x-64 && tmpPlayer.x<x+64 && tmpPlayer.y>y-64 && tmpPlayer.y<y+64) {
									// Cleared here so that the shoot flag only stays raised on the
									// update a bullet is actually fired.
									doShoot=false;
									switch (subType) {
										case 4:
											aiCountDown=24;
											myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRE, x, y, 2, tmpPlayer.x-x, tmpPlayer.y-y);
											doShoot=true;
										break;
										case 5:
											aiCountDown=32;
											myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bENERGY, x, y, 2, tmpPlayer.x-x, tmpPlayer.y-y);
											doShoot=true;
										break;
										case 6:
											aiCountDown=16;
											myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRE, x, y, 6, tmpPlayer.x-x, tmpPlayer.y-y);
											doShoot=true;
										break;
									}
								}
							}

							if (myWorld.isCoop)
								myPlayer2.monsterNear(this, myWorld);

							if (collisionPlayer) {
								switch (subType) {
									// Subtype 2 dies on contact, and only sometimes deals damage.
									// energy is set to 999 after died is raised.
									case 2:
										if (myCanvas.getRandom(24)>12) {
											tmpPlayer.hitByMonster(this);
										}
										died=true;
										energy=999;
									break;
									case 3:
										// Contact damage chances vary by variant. Subtype 3 needs
										// a roll above 16 of 24, subtype 4 always hits, and the
										// others need a roll above 18.
										if (myCanvas.getRandom(24)>16) {
											tmpPlayer.hitByMonster(this);
											doShoot=true;
										}
									break;
									case 4:
										tmpPlayer.hitByMonster(this);
									break;
									default:
										if (myCanvas.getRandom(24)>18) {
											tmpPlayer.hitByMonster(this);
										}
									break;
								}
							}
						}
						break;

						// knocked back
						case 3:
						{
							myPlayer.monsterNear(this, myWorld);
							if (myWorld.isCoop)
								myPlayer2.monsterNear(this, myWorld);

							// Knock-back decays by halving each update. Java's arithmetic shift
							// rounds toward minus infinity, so a negative speed settles at -1
							// rather than 0 until the state ends and zeroes it.
							ySpeed>>=1;
							xSpeed>>=1;

							floatY+=ySpeed;
							y=floatY>>4;

							int MonsterTileX1 = ((x+1)>>4);
							int MonsterTileX2 = ((x+(w-1))>>4);
							int MonsterTileY;

							if (ySpeed<0) {
								MonsterTileY = (y>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									y=(MonsterTileY<<4)+16;
									floatY=y<<4;
									ySpeed=0;
								}
							} else if (ySpeed>0) {
								MonsterTileY = ((y+h)>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									y=(MonsterTileY<<4)-h;
									floatY=y<<4;
									ySpeed=0;
								}
							}

							floatX+=xSpeed;
							x=floatX>>4;

							MonsterTileY = ((y+1)>>4);
							int myYTile = ((y+(h-1))>>4);

							if (xSpeed<0) {
								MonsterTileX1 = (x>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									x=(MonsterTileX1<<4)+16;
									floatX=x<<4;
									xSpeed=0;
								}
							} else if (xSpeed>0) {
								MonsterTileX1 = ((x+w)>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									x=(MonsterTileX1<<4)-w;
									floatX=x<<4;
									xSpeed=0;
								}
							}

							if (subType==7) {
								if (xSpeed<0) {
									yOffset=108;
								} else {
									yOffset=96;
								}
								if (hitCount>0) {
									yOffset+=24;
								}
							}

							// When the countdown runs out, the skull returns to hunting from a
							// standstill.
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=2;
								xSpeed=0;
								ySpeed=0;
							}
						}
						break;
					}

				break;

				// ITEM EGG
				case mITEM:
					// Items use the same widened catch area as pickups, including the deeper one
					// while hovering in a shop.
					collisionPlayer=false;
					if (myWorld.inShop) {

						// item hovering in shop
						floatY+=ySpeed;
						ySpeed+=yIncrease;

						if (ySpeed>24) {
							yIncrease=-8;
						} else if (ySpeed<-24) {
							yIncrease=8;
						}
						y=floatY>>4;

						// do we hit?
						if (tmpPlayer.x+12>=x-3 && tmpPlayer.x<(x+w+3) && tmpPlayer.y+12>=y-1 && tmpPlayer.y<(y+h+16)) {
							collisionPlayer=true;
						}
					} else {
						// do we hit? no hovering in normal play
						if (tmpPlayer.x+12>=x-3 && tmpPlayer.x<(x+w+3) && tmpPlayer.y+12>=y-1 && tmpPlayer.y<(y+h+5)) {
							collisionPlayer=true;
						}
					}

					switch (aiState) {
						// wait state
						case 0:
							if (collisionPlayer) {
								died=true;

								// Coins are always credited to or charged from player one's purse,
								// while health, score and effects go to whichever player touched
								// the item.
								myPlayer.plTotalLoot++;

								// what did we find? add to collection
								switch (subType) {

									case 0:
										// Random chest item. The roll is taken from
										// getRandom(100). Above 80 gives 25 health, above 64 a
										// random rune, above 36 5 health, above 24 2 coins, above
										// 8 1 coin, and anything lower gives nothing. A roll of 70
										// gives a rune.
										int lootRoll=myCanvas.getRandom(100);

										if (lootRoll>80) {
											myCanvas.fxAdd(x+1,y-4, 2,102);
											tmpPlayer.addHealth(25);

											// also shoot anim
											doShoot=true;

										} else if (lootRoll>64) { // random rune
											if (myCanvas.getRandom(100)>50) {
												tmpPlayer.setRune(1);
												myCanvas.fxAdd(0,0, 5,5);
											} else {
												tmpPlayer.setRune(2);
												myCanvas.fxAdd(0,0, 5,11);
											}
										} else if (lootRoll>36) {
											tmpPlayer.addHealth(5);
											myCanvas.fxAdd(x+1,y, 2,101);
										} else if (lootRoll>24) {
											myCanvas.fxAdd(x+1,y-4, 15,5);
											tmpPlayer.addScore(2);
											myPlayer.plCoins+=2;
										} else if (lootRoll>8) {
											myCanvas.fxAdd(x+1,y-4, 15,2);
											tmpPlayer.addScore(1);
											myPlayer.plCoins++;
										}

									break;

									case 1:

											// Shop purchase pattern shared by the paid item kinds.
											// Without enough coins, a message effect plays, died
											// is undone, and the item waits 96 updates in state 1
											// before it can be bought again. Otherwise shopPrice
											// is subtracted before the effect is applied. Outside
											// a shop the item is free.
											if (myWorld.inShop) {
												if (myPlayer.plCoins<myWorld.shopPrice) {
													myCanvas.fxAdd(0,0,5, 7);
													died=false;
													aiState=1;
													aiCountDown=96;
												} else {
													myPlayer.plCoins-=myWorld.shopPrice;
													tmpPlayer.addScore(10);
													myCanvas.fxAdd(x+1,y, 15,10);
												}

											} else {
												tmpPlayer.addScore(10);
												myCanvas.fxAdd(x+1,y, 15,10);
											}
									break;

									case 2:

											if (myWorld.inShop) {
												if (myPlayer.plCoins<myWorld.shopPrice) {
													myCanvas.fxAdd(0,0,5, 7);
													died=false;
													aiState=1;
													aiCountDown=96;
												} else {
													myPlayer.plCoins-=myWorld.shopPrice;
													tmpPlayer.addScore(10);
													myCanvas.fxAdd(x+1,y, 15,10);
												}

											} else {
												tmpPlayer.addScore(10);
												myCanvas.fxAdd(x+1,y, 15,10);
											}
									break;

									case 3: // healing


											if (myWorld.inShop) {
												if (myPlayer.plCoins<myWorld.shopPrice) {
													myCanvas.fxAdd(0,0,5, 7);
													died=false;
													aiState=1;
													aiCountDown=96;
												} else {
													myPlayer.plCoins-=myWorld.shopPrice;
													// Class 0 gets 50 health from a bought potion, and
													// every other class gets 25.
													if (tmpPlayer.plClass==0) {
														tmpPlayer.addHealth(50);
													} else {
														tmpPlayer.addHealth(25);
													}
												}

											} else {
												// A found healing item scales with level, at 5 per
												// level capped at 25, and is doubled for class 0.
												// Level 3 heals 15, or 30 for class 0.
												int tmpHpHealth = tmpPlayer.plLevel*5;
												if (tmpHpHealth>25) tmpHpHealth=25;
												if (tmpPlayer.plClass==0) tmpHpHealth<<=1;
												tmpPlayer.addHealth(tmpHpHealth);
												myCanvas.fxAdd(x+1,y, 2,101);
											}

									break;

									case 4:
										myPlayer.plCoins+=2;
										tmpPlayer.addScore(2);
										myCanvas.fxAdd(x+1,y, 15,5);
									break;

									case 5: // experience
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												// Experience is granted as a share of the next
												// level-up threshold, by class: half for 0 and 4, a
												// third for 1 and 2, all of it for 3. A threshold of
												// 90 gives class 1 30 points.
												switch (tmpPlayer.plClass) {

													case 0:
														tmpPlayer.addExperience((tmpPlayer.plNextLvlUp>>1));
													break;
													case 1:
														tmpPlayer.addExperience((tmpPlayer.plNextLvlUp/3));
													break;
													case 2:
														tmpPlayer.addExperience((tmpPlayer.plNextLvlUp/3));
													break;
													case 3:
														tmpPlayer.addExperience(tmpPlayer.plNextLvlUp);
													break;
													case 4:
														tmpPlayer.addExperience((tmpPlayer.plNextLvlUp/2));
													break;
												}
											}
										} else {

											switch (tmpPlayer.plClass) {

												case 0:
													tmpPlayer.addExperience((tmpPlayer.plNextLvlUp>>1));
												break;
												case 1:
													tmpPlayer.addExperience((tmpPlayer.plNextLvlUp/3));
												break;
												case 2:
													tmpPlayer.addExperience((tmpPlayer.plNextLvlUp/3));
												break;
												case 3:
													tmpPlayer.addExperience(tmpPlayer.plNextLvlUp);
												break;
												case 4:
													tmpPlayer.addExperience((tmpPlayer.plNextLvlUp/2));
												break;
											}
										}
									break;

									case 6: // potion
											if (myWorld.inShop) {
												if (myPlayer.plCoins<myWorld.shopPrice) {
													myCanvas.fxAdd(0,0,5, 7);
													died=false;
													aiState=1;
													aiCountDown=96;
												} else {
													myPlayer.plCoins-=myWorld.shopPrice;
													// Adds the player's full max health.
													tmpPlayer.addHealth(tmpPlayer.plMaxHealth);
												}

											} else {
												tmpPlayer.addHealth(tmpPlayer.plMaxHealth);
											}
									break;

									case 7: // healing aura boost
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												// The regeneration time added depends on class, from
												// 200 to 320. A class outside 0 to 4 pays and gets
												// nothing.
												switch (tmpPlayer.plClass) {
													case 0:
															tmpPlayer.hasRegen+=200;
														break;

													case 1:
															tmpPlayer.hasRegen+=280;
														break;

													case 2:
															tmpPlayer.hasRegen+=320;
														break;

													case 3:
															tmpPlayer.hasRegen+=300;
														break;
													case 4:
														tmpPlayer.hasRegen+=280;
													break;
												}
											}

										} else {
											switch (tmpPlayer.plClass) {
												case 0:
														tmpPlayer.hasRegen+=200;
													break;

												case 1:
														tmpPlayer.hasRegen+=280;
													break;

												case 2:
														tmpPlayer.hasRegen+=320;
													break;

												case 3:
														tmpPlayer.hasRegen+=300;
													break;

												case 4:
													tmpPlayer.hasRegen+=280;
												break;
											}
										}
									break;

									case 8: // cloack
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												// The cloak time added depends on class, from 12 to
												// 64. Skulls and flame heads stop attacking while it
												// is above zero.
												switch (tmpPlayer.plClass) {
													case 0:
														tmpPlayer.hasCloack+=32;
													break;
													case 1:
														tmpPlayer.hasCloack+=20;
													break;

													case 2:
														tmpPlayer.hasCloack+=64;
													break;
													case 3:
														tmpPlayer.hasCloack+=48;
													break;
													case 4:
														tmpPlayer.hasCloack+=12;
													break;
												}
											}
										} else {
											switch (tmpPlayer.plClass) {
												case 0:
													tmpPlayer.hasCloack+=32;
												break;
												case 1:
														tmpPlayer.hasCloack+=20;
					 								break;		

												case 2:
													tmpPlayer.hasCloack+=64;
												break;

												case 3:
													tmpPlayer.hasCloack+=48;
												break;

												case 4:
													tmpPlayer.hasCloack+=12;
												break;
											}
										}
									break;

									case 9: // rune

										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												tmpPlayer.setRune(1);
											}
										} else {
											tmpPlayer.setRune(1);
										}
									break;

									case 10: // rune

										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												tmpPlayer.setRune(2);
											}
										} else {
											tmpPlayer.setRune(2);
										}
									break;

									case 11: // key

										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												myPlayer.addKey(myWorld);
											}
										} else {
											myPlayer.addKey(myWorld);
											myCanvas.fxAdd(0,0, 5,2);
											myCanvas.fxAdd(x,y, 2,100);
										}

									break;


									case 12: // HOLY GRAIL QUEST ITEM
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												// The grail is shared: both players are flagged,
												// which the pickaxe avatar checks later.
												myPlayer.hasCup=true;
												myPlayer2.hasCup=true;
											}
										} else {
											myPlayer.hasCup=true;
											myPlayer2.hasCup=true;
										}

									break;

									case 13: // shield upgrade
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												tmpPlayer.setShield(0);
											}

										} else {
											tmpPlayer.setShield(0);
										}
									break;

									case 14: // shield upgrade
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												tmpPlayer.setShield(1);
											}

										} else {
											tmpPlayer.setShield(1);
										}
									break;

									case 15: // shield upgrade
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												tmpPlayer.setShield(2);
											}

										} else {
											tmpPlayer.setShield(2);
										}
									break;
									
									case 16: // secret lens
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												myPlayer.hasLensSecret=true;
												myPlayer2.hasLensSecret=true;
											}

										} else {
											myPlayer.hasLensSecret=true;
											myPlayer2.hasLensSecret=true;
										}


									break;
									
									case 17: // resurrect
										if (myWorld.inShop) {
											if (myPlayer.plCoins<myWorld.shopPrice) {
												myCanvas.fxAdd(0,0,5, 7);
												died=false;
												aiState=1;
												aiCountDown=96;
											} else {
												myPlayer.plCoins-=myWorld.shopPrice;
												tmpPlayer.hasResurrect=true;
											}

										} else {
											tmpPlayer.hasResurrect=true;
										}
									break;

								}
							}// end collision

						break;

						// couldn't afford it, wait before retrying
						case 1:
							// Cool-down after a failed purchase. The sparkle code below also
							// decrements aiCountDown, so this wait drops by two per update.
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=0;
							}
						break;


						case 999: // deleted/taken item/egg
							// State 999 is entered by other code and simply removes the item.
							died=true;
						break;

					}


					// sparkle
					if (aiCountDown>0) {
						aiCountDown--;
					} else {


						if (subType<5) {
							myCanvas.fxAdd(x,y, 10, subType);
						}

						aiCountDown=16+myCanvas.getRandom(16);
					}

				break; // end item egg


				case mDOOR :

					switch (aiState) {

						case 0:

							// Both door states keep writing 9 into the render map at the door's
							// tile every update. The first touch moves the door from state 0 to
							// state 1 for good.
							myWorld.putRendermap(targetX,targetY,9);

							if (collisionPlayer) {
								aiState=1;
							}

						break;
						case 1:

							myWorld.putRendermap(targetX,targetY,9);

						break;
						// hide secret
						case 10:

							if (collisionPlayer) {
								// showSecret and hideSecret only run on the transition in or out,
								// guarded by isInSecret, so standing in the zone does not repeat
								// them.
								if (!myWorld.isInSecret)
									myWorld.showSecret();
								myWorld.isInSecret=true;

								if (aiCountDown>0) {
									// aiCountDown starts at 1, so only the first entry raises
									// doShoot and records the entering player's class in subType.
									doShoot=true;
									aiCountDown=0;

									subType=myPlayer.plClass;
								}

							} else {
								if (myWorld.isInSecret) {
									myWorld.hideSecret();
								}
								myWorld.isInSecret=false;
							}
						break;
					}

				break;


				case mEXIT :


					// Each special exit emits effect 14 every update, with the exit code made
					// positive as its parameter.
					if (subType==-1) {
						myCanvas.fxAdd(x,y,14, -subType);
					} else if (subType==-2) {
						myCanvas.fxAdd(x,y,14, -subType);
					} else if (subType==-3) {
						myCanvas.fxAdd(x,y,14, -subType);
					}

					switch (aiState) {

						case 0:

							if (aiCountDown>0)
								aiCountDown--;

							if (subType>0) {
								// Parsed as ((x+6)>>4)==targetX, which compares the player's
								// centre column with the door's tile column. A living player in
								// that column, within the vertical window and holding a key, opens
								// the door. Without a key, the message repeats at most once every
								// 48 updates.
								if (tmpPlayer.plHealth>0 && tmpPlayer.x+6>>4==targetX && tmpPlayer.y+12>=y-1 && tmpPlayer.y<(y+h+24) && myPlayer.plKeys>0) {
									aiState=1;
									aiCountDown=10;
									xOffset=80;
								} else if (tmpPlayer.x+6>>4==targetX && tmpPlayer.y+12>=y-1 && tmpPlayer.y<(y+h+24) && aiCountDown==0) {
									// no key
									myCanvas.fxAdd(0,0,5, 0);
									aiCountDown=48;
								}
							}
						break;


						case 1:
								myCanvas.fxAdd(x,y, 4,0);
								// One update to start the opening effect. State 2 then waits the
								// 10 updates set when opening began, writes 0 over the door tile,
								// and moves to state 3.
								aiState=2;
						break;

						case 2: // waiting for explosion

							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=3;

								myWorld.put(x>>4,y>>4,0);
							}

						break;

						case 3: // about to beam up

							collisionPlayer=false;
							if (tmpPlayer.plHealth>0 && tmpPlayer.x+6>>4==targetX) {
								// The two bounds reduce to y ≤ player.y < y+4, a narrow band at
								// the door's height. The player must also be standing still before
								// the key is used and the exit fires.
								if (tmpPlayer.y+12>=y+12 && tmpPlayer.y<(y+4)) {
										collisionPlayer=true;
								}
							}


							if (collisionPlayer) {
								if (tmpPlayer.xSpeed==0 && tmpPlayer.ySpeed==0) {
									doShoot=true;
									aiState=99;// no timed reset.
									myPlayer.useKey(subType);
								}
							}
						break;

						case 6:

							// door removed by shopkeeper
							if (myWorld.shopClosed) {
								// Once the shop is closed, this exit writes 1 over its tile,
								// switches to its closed sprite and parks in state 98.
								aiState=98;
								xOffset=96;
								myWorld.put(x>>4,y>>4,1);
								break;
							}

							// While open, the tile is cleared every update and doShoot is raised
							// every update the player stands still on it. The state never changes
							// here, so it keeps firing.
							myWorld.put(x>>4,y>>4,0);

							collisionPlayer=false;
							if (tmpPlayer.plHealth>0 && tmpPlayer.x+6>>4==targetX) {
								if (tmpPlayer.y+12>=y && tmpPlayer.y<(y+4)) {
										collisionPlayer=true;
								}
							}

							if (collisionPlayer) {
								if (tmpPlayer.xSpeed==0 && tmpPlayer.ySpeed==0) {
									doShoot=true;
								}
							}


						break;


						case 7:

							myWorld.put(x>>4,y>>4,0);

							collisionPlayer=false;
							if (tmpPlayer.plHealth>0 && tmpPlayer.x+6>>4==targetX) {
								// Same standing-still test with a strict lower bound. This variant
								// locks into state 99 after its first trigger.
								if (tmpPlayer.y+12>(y) && tmpPlayer.y<(y+4)) {
										collisionPlayer=true;
								}
							}

							if (collisionPlayer) {
								if (tmpPlayer.xSpeed==0 && tmpPlayer.ySpeed==0) {
									doShoot=true;
									aiState=99;// no timed reset.
								}
							}
						break;

						case 8: // main boss quest

							// The quest exit is blocked while currentQuest is true, and otherwise
							// behaves like state 6.
							if (myWorld.currentQuest) {
								aiState=98;
								xOffset=96;
								myWorld.put(x>>4,y>>4,1);
								break;
							}

							myWorld.put(x>>4,y>>4,0);

							collisionPlayer=false;
							if (tmpPlayer.plHealth>0 && tmpPlayer.x+6>>4==targetX) {
								if (tmpPlayer.y+12>(y) && tmpPlayer.y<(y+4)) {
										collisionPlayer=true;
								}
							}

							if (collisionPlayer) {
								if (tmpPlayer.xSpeed==0 && tmpPlayer.ySpeed==0) {
									doShoot=true;
								}
							}
						break;



						case 10:

							// Shows the message effect once, then returns to the key-check state.
							myCanvas.fxAdd(0,0,5, 0);

							aiState=0;

						break;




						case 98:

							// The parked state only lets any remaining countdown run out.
							if (aiCountDown>0) {
								aiCountDown--;
							}

						break;
					}
				break;


				case mFLAME :


					if (aiCountDown>0) {
						aiCountDown--;
					} else {
						// Emits a flame effect every 4th in-view update, with a horizontal jitter
						// from getRandom(3), as long as energy is above zero.
						aiCountDown=3;
						if (energy>0) {
							myCanvas.fxAdd(x+myCanvas.getRandom(3)-1,y, 3,0);
						}
					}

				break;


				// orbs flying to their player
				case mORB :

					// playerTargetID chooses whom the orb chases: 1 and 3 target player one, 2 and
					// 4 player two. Codes 3 and 4 also replace the collision test with a fixed
					// 12-pixel player box. Any other code keeps the nearest-player choice and the
					// generic test.
					if (playerTargetID==1) {
						tmpPlayer=myPlayer;
					} else if (playerTargetID==2) {
						tmpPlayer=myPlayer2;
					} else if (playerTargetID==3) {
						tmpPlayer=myPlayer;
						collisionPlayer=false;
						if (tmpPlayer.x+12>=x && tmpPlayer.x<(x+w) && tmpPlayer.y+12>=y && tmpPlayer.y<(y+h)) {
							collisionPlayer=true;
						}
					} else if (playerTargetID==4) {
						tmpPlayer=myPlayer2;
						collisionPlayer=false;
						if (tmpPlayer.x+12>=x && tmpPlayer.x<(x+w) && tmpPlayer.y+12>=y && tmpPlayer.y<(y+h)) {
							collisionPlayer=true;
						}
					}

					// Speed grows by 16 per update toward the target, up to ±96, and decays by 8
					// once aligned. Starting from 0, the speed only takes multiples of 8 within
					// that range.
					if (x>tmpPlayer.x) {
						if (xSpeed>-96) {
							xSpeed-=16;
						}
					} else if (x<tmpPlayer.x) {
						if (xSpeed<96) {
							xSpeed+=16;
						}
					} else if (xSpeed>0) {
						xSpeed-=8;
					} else if (xSpeed<0) {
						xSpeed+=8;
					}

					if (y>tmpPlayer.y) {
						if (ySpeed>-96) {
							ySpeed-=16;
						}
					} else if (y<tmpPlayer.y) {
						if (ySpeed<96) {
							ySpeed+=16;
						}
					} else if (ySpeed>0) {
						ySpeed-=8;
					} else if (ySpeed<0) {
						ySpeed+=8;
					}

					floatX+=xSpeed;
					floatY+=ySpeed;
					x=floatX>>4;
					y=floatY>>4;

					if (aiCountDown>0) {
						aiCountDown--;
					}

					// picked up or timed out
					if (collisionPlayer || aiCountDown==0) {
						if (subType==0) {
							// An experience orb gives 1 point, plus 1 more for classes above 1, or
							// for classes 0 and 1 only when worldAge is divisible by 3. A health
							// orb gives 1 health.
							tmpPlayer.addExperience(1);
							if (tmpPlayer.plClass>1) {
								tmpPlayer.addExperience(1);
							} else if (tmpPlayer.plClass<2 && myWorld.worldAge%3==0) {
								tmpPlayer.addExperience(1);
							}
						} else {
							tmpPlayer.addHealth(1);
						}
						died=true;
					}

				break;


				case mCYCLOP:

					switch (aiState) {

						// waiting for the player
						case 0:
							visible=false;
							// The boss stays hidden until monsterNear reports the target close.
							// The final variant (subtype 3) then uses its own state 5 instead of
							// state 2.
							if (tmpPlayer.monsterNear(this, myWorld)) {
								visible=true;
								myCanvas.fxAdd(targetX, targetY, 11, -1);
								doMoveSound=true;
								aiState=2;
								if (subType==3) {
									aiState=5;
								}
							}
						break;

						// hunting
						case 2:
						{
							// Two walk frames at 0 and 24, swapping every 5 updates.
							if (animDelay>0) {
								animDelay--;
							} else {
								if (xOffset==0) {
									xOffset=24;
								} else {
									xOffset=0;
								}
								animDelay=4;
							}

							// It only re-aims while aiCountDown is below 24. After an attack sets
							// 32, the speeds stay at zero for 8 updates, which makes the boss
							// pause.
							if (aiCountDown<24) {
								if (tmpPlayer.x>this.x) {
									xSpeed = tmpPlayer.x-5-this.x;
								} else {
									xSpeed = tmpPlayer.x+5-this.x;
								}
								if (tmpPlayer.y>this.y) {
									ySpeed = tmpPlayer.y-5-this.y;
								} else {
									ySpeed = tmpPlayer.y+5-this.y;
								}
							}

							if (xSpeed<-maxSpeed) {
								xSpeed=-maxSpeed;
							} else if (xSpeed>maxSpeed) {
								xSpeed=maxSpeed;
							}
							if (ySpeed<-maxSpeed) {
								ySpeed=-maxSpeed;
							} else if (ySpeed>maxSpeed) {
								ySpeed=maxSpeed;
							}

							// The row is picked by direction, with a separate row pair for subtype
							// 2. hitCount adds 48 to reach the hurt rows.
							if (xSpeed<0) {
								myDirection=-1;
								if (subType==2) {
									yOffset=144;
								} else {
									yOffset=24;
								}
							} else {
								myDirection=1;
								if (subType==2) {
									yOffset=120;
								} else {
									yOffset=0;
								}
							}

							if (hitCount>0) {
								yOffset+=48;
							}

							floatY+=ySpeed;
							this.y=floatY>>4;


							// The body probes are inset 6 pixels at the sides. Rising tests the
							// row at h-9 and falling tests h+2, so the head can overlap walls
							// while the feet define contact.
							int MonsterTileX1 = ((this.x+6)>>4);
							int MonsterTileX2 = ((this.x+(w-6))>>4);
							int MonsterTileY;

							if (ySpeed<0) {
								MonsterTileY = ((this.y+(h-9))>>4);

								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									// Snaps so that the probed row sits just under the blocking
									// tile. With h=24 and a block in row 3, y becomes 64-15 = 49.
									this.y=((MonsterTileY<<4)+16)-(h-9);
									floatY=this.y<<4;
									ySpeed=0;
								}
							} else if (ySpeed>0) {
								MonsterTileY = ((this.y+(h+2))>>4);

								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									this.y=(MonsterTileY<<4)-(h+2);
									floatY=this.y<<4;
									ySpeed=0;
								}

							}


							floatX+=xSpeed;
							this.x=floatX>>4;

							// Horizontal probes use rows at h-8 and h-1 and columns inset 5
							// pixels, matching the lower body only.
							MonsterTileY = ((this.y+(h-8))>>4);
							int myYTile = ((this.y+(h-1))>>4);

							if (xSpeed<0) {
								myDirection=-1;
								MonsterTileX1 = ((this.x+5)>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									this.x=((MonsterTileX1<<4)+16)-5;
									floatX=this.x<<4;
									xSpeed=0;
								}

							} else if (xSpeed>0) {
								myDirection=1;
								MonsterTileX1 = ((this.x+(w-5))>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									this.x=(MonsterTileX1<<4)-(w-5);
									floatX=this.x<<4;
									xSpeed=0;
								}
							}


							// Subtype 2 shakes the screen for 8 updates while within 24 pixels of
							// the view edges.
							if (subType==2 && this.x>myWorld.worldOffsetX-24 && this.y>myWorld.worldOffsetY-24 && this.x<(myWorld.worldOffsetX+myWorld.displayW) && this.y<(myWorld.worldOffsetY+myWorld.displayH)) {
								myWorld.shakeCountDown=8;
							
							}

							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								if (subType==0) {
									// Attacks need the player between 24 pixels above and 40
									// below. In front, reach is 36 pixels while moving that way or
									// 56 by facing. Behind, it is 24 while moving left or 48 by
									// facing left.
									if (tmpPlayer.y>(this.y-24) && tmpPlayer.y<(this.y+40)) {

										if (  (xSpeed>0 &&(tmpPlayer.x>this.x) && tmpPlayer.x<(this.x+36)) || (myDirection>0 &&(tmpPlayer.x>this.x) && tmpPlayer.x<(this.x+56)) ) {

											aiCountDown=32;
											// With subType 0 this picks the stomp frame at 48.
											xOffset=48+(subType*72);
											animDelay=8;
											xSpeed=0;
											ySpeed=0;
											myWorld.shakeCountDown=16;

											myCanvas.fxAdd(this.x-12, this.y+12, 13,0);
											myCanvas.fxAdd(this.x-12, this.y+12, 13,1);

											// The stomp bullet is owned by anyone. hit ignores
											// bTHUMB bullets for cyclops and rocko, so the boss's
											// own stomp cannot hurt it.
											myCanvas.bulletAdd(Bullets.OWNER_ANYONE, Bullets.bTHUMB, this.x+12, this.y+16, 48, 0,0);

											doShoot=true;
										} else
										if (  (xSpeed<0 &&(tmpPlayer.x<this.x) && tmpPlayer.x>(this.x-24)) ||(myDirection<0 && (tmpPlayer.x<this.x) && tmpPlayer.x>(this.x-48)) ) {

											aiCountDown=32;
											xOffset=48+(subType*72);
											animDelay=8;
											xSpeed=0;
											ySpeed=0;
											myWorld.shakeCountDown=16;

											myCanvas.fxAdd(this.x-12, this.y+12, 13,0);
											myCanvas.fxAdd(this.x-12, this.y+12, 13,1);


											myCanvas.bulletAdd(Bullets.OWNER_ANYONE, Bullets.bTHUMB, this.x+12, this.y+16, 48, 0,0);

											doShoot=true;

										}

									}
								} else {


									// Any subtype other than 0 (in practice 2, since 3 uses state
									// 5) spits a fire rune and enters state 3 for 24 updates.
									if (tmpPlayer.y>(this.y-24) && tmpPlayer.y<(this.y+40)) {

										if ((xSpeed > 0&&((tmpPlayer.x>this.x) && tmpPlayer.x<(this.x+36)) ) || (myDirection>0 &&(tmpPlayer.x>this.x) && tmpPlayer.x<(this.x+56)) ) {

											xOffset=48;

											aiCountDown=24;
											aiState=3;
											xSpeed=0;
											ySpeed=0;


											// The fifth argument grows with the dungeon: level 6
											// passes (6>>1)+24 = 27. The last two arguments are
											// the player's position rather than an offset.
											myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRERUNE, this.x+12, this.y+11, (myWorld.dungeonLevel>>1)+24, tmpPlayer.x, tmpPlayer.y);

										} else
										if ((xSpeed<0 &&(tmpPlayer.x<this.x) && tmpPlayer.x>(this.x-24)) ||(myDirection<0 && (tmpPlayer.x<this.x) && tmpPlayer.x>(this.x-48)) ) {

											xOffset=48;

											aiCountDown=24;
											aiState=3;
											xSpeed=0;
											ySpeed=0;


											myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRERUNE, this.x+12, this.y+11, (myWorld.dungeonLevel>>1)+24, tmpPlayer.x, tmpPlayer.y);

										}
									}
								}
							}


							myPlayer.monsterNear(this, myWorld);
							if (myWorld.isCoop)
								myPlayer2.monsterNear(this, myWorld);

							if (collisionPlayer) {
								tmpPlayer.hitByMonster(this);
							}
						}
						break;

						// SPIKE/STING ATTACK
						case 3:

							if (myDirection<0) {
								yOffset=144;
							} else {
								yOffset=120;
							}

							if (hitCount>0) {
								yOffset+=48;
							}

							if (aiCountDown>0) {
								aiCountDown--;

								// During the 24-update attack, it fires a rune along the vector to
								// the player whenever worldAge is divisible by 4, which gives
								// about six shots.
								if (myWorld.worldAge % 4 == 0) {
								   myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRERUNE, this.x+12, this.y+11, 48, tmpPlayer.x-this.x, tmpPlayer.y-this.y);

								   doShoot=true;
								}

							} else {
								// Ends the spit with an effect on the facing side and moves to the
								// 24-update recovery animation on frame 72.
								aiState=4;


								if (myDirection>0) {
									myCanvas.fxAdd(this.x+9, this.y+13, 26,1);
								} else {
									myCanvas.fxAdd(this.x+2, this.y+13, 26,-1);
								}

								aiCountDown=24;
								xOffset=72;
								animDelay=0;
							}

							myPlayer.monsterNear(this, myWorld);

							if (myWorld.isCoop)
								myPlayer2.monsterNear(this, myWorld);

							if (collisionPlayer) {
								tmpPlayer.hitByMonster(this);
							}

						break;


						// SPIKE/STING ATTACK ANIM
						case 4:

							if (myDirection<0) {
								yOffset=144;
							} else {
								yOffset=120;
							}

							if (hitCount>0) {
								yOffset+=48;
							}


							// A second effect fires halfway through the recovery, and the boss
							// then resumes hunting on frame 0.
							if (aiCountDown==12) {
								myCanvas.fxAdd(this.x+9, this.y+13, 26,1);
							}

							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=2;
								xOffset=0;
							}

						break;
						
						// final cyclop
						case 5:
						{
							// walk cycle
							if (animDelay>0) {
								// Walk frames cycle 192, 216, 240 and back. Stepping past 240, for
								// example to 264, wraps to 192.
								animDelay--;
							} else {
								xOffset+=24;
								
								if (xOffset>240)
									xOffset=192;
								
								animDelay=4;
							}
							if (aiCountDown<24) {
								if (tmpPlayer.x>this.x) {
									xSpeed = tmpPlayer.x-5-this.x;
								} else {
									xSpeed = tmpPlayer.x+5-this.x;
								}
								if (tmpPlayer.y>this.y) {
									ySpeed = tmpPlayer.y-5-this.y;
								} else {
									ySpeed = tmpPlayer.y+5-this.y;
								}
							}

							if (xSpeed<-maxSpeed) {
								xSpeed=-maxSpeed;
							} else if (xSpeed>maxSpeed) {
								xSpeed=maxSpeed;
							}
							if (ySpeed<-maxSpeed) {
								ySpeed=-maxSpeed;
							} else if (ySpeed>maxSpeed) {
								ySpeed=maxSpeed;
							}

							if (xSpeed<0) {
								myDirection=-1;
								yOffset=24;
							} else {
								myDirection=1;
								yOffset=0;
							}

							if (hitCount>0) {
								yOffset+=48;
							}


							floatY+=ySpeed;
							this.y=floatY>>4;


							int MonsterTileX1 = ((this.x+6)>>4);
							int MonsterTileX2 = ((this.x+(w-6))>>4);
							int MonsterTileY;

							if (ySpeed<0) {
								MonsterTileY = ((this.y+(h-9))>>4);

								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									this.y=((MonsterTileY<<4)+16)-(h-9);
									floatY=this.y<<4;
									ySpeed=0;
								}
							} else if (ySpeed>0) {
								MonsterTileY = ((this.y+(h+2))>>4);

								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									this.y=(MonsterTileY<<4)-(h+2);
									floatY=this.y<<4;
									ySpeed=0;
								}

							}


							floatX+=xSpeed;
							this.x=floatX>>4;

							MonsterTileY = ((this.y+(h-8))>>4);
							int myYTile = ((this.y+(h-1))>>4);

							if (xSpeed<0) {
								myDirection=-1;
								MonsterTileX1 = ((this.x+5)>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									this.x=((MonsterTileX1<<4)+16)-5;
									floatX=this.x<<4;
									xSpeed=0;
								}

							} else if (xSpeed>0) {
								myDirection=1;
								MonsterTileX1 = ((this.x+(w-5))>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									this.x=(MonsterTileX1<<4)-(w-5);
									floatX=this.x<<4;
									xSpeed=0;
								}
							}


							
							// This code runs inside the in-view block, so tmpInView is true and
							// the screen shakes on every update the final boss is hunting.
							if (tmpInView) {
								myWorld.shakeCountDown=8;
							}

							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								// Same reach rules as the subtype 0 stomp, but the final boss only
								// stops and raises doShoot. No bullet is added here.
								if (tmpPlayer.y>(this.y-24) && tmpPlayer.y<(this.y+40)) {

									if (  (xSpeed>0 &&(tmpPlayer.x>this.x) && tmpPlayer.x<(this.x+36)) || (myDirection>0 &&(tmpPlayer.x>this.x) && tmpPlayer.x<(this.x+56)) ) {

										aiCountDown=32;
										animDelay=8;
										xSpeed=0;
										ySpeed=0;


										doShoot=true;
									} else
									if (  (xSpeed<0 &&(tmpPlayer.x<this.x) && tmpPlayer.x>(this.x-24)) ||(myDirection<0 && (tmpPlayer.x<this.x) && tmpPlayer.x>(this.x-48)) ) {

										aiCountDown=32;
										animDelay=8;
										xSpeed=0;
										ySpeed=0;


										doShoot=true;

									}

								}


							}


							myPlayer.monsterNear(this, myWorld);
							if (myWorld.isCoop)
								myPlayer2.monsterNear(this, myWorld);

							if (collisionPlayer) {
								tmpPlayer.hitByMonster(this);
							}
						}
						break;

					}

				break;



				case mSPIKES :

					switch (aiState) {

						// inactive
						case 0:

							// Dormant until monsterNear reports a player close. It then rises
							// through frames 64, 71 and 78, one step every 4 updates, hurting on
							// contact as it rises.
							if (tmpPlayer.monsterNear(this, myWorld)) {
								aiState=1;
								animDelay=4;
								xOffset=64;
							}
						break;

						// POP UP SPIKE
						case 1:

							if (animDelay>0) {
								animDelay--;
							} else {
								animDelay=3;
								xOffset+=7;

								if (xOffset>=78) {
									aiState=2;
									aiCountDown=32;
									xOffset=78;
								}
							}

							if (collisionPlayer) {
								tmpPlayer.hitByMonster(this);
							}

						break;

						// fully up
						case 2:

							// Once up, the spike stays in state 2, keeps its frame and hurts on
							// contact, until hit moves it to 999.
							xOffset=78;

							myPlayer.monsterNear(this, myWorld);
							if (myWorld.isCoop) {
								myPlayer2.monsterNear(this, myWorld);

							}
							if (collisionPlayer) {
								tmpPlayer.hitByMonster(this);
							}
						break;

						// destroyed
						case 999:
							myCanvas.fxAdd(x, y,7,0);
							myCanvas.fxAdd(x, y,15,1);

							// Destruction awards 1 point to the current target player and removes
							// the spike.
							tmpPlayer.addScore(1);
							died=true;

						break;

					}

					// The hurt frame replaces the normal one only while the spike is up.
					if (hitCount>0 && (aiState>1)) {
						xOffset=96;
					}

				break;


				case mWALLSPIKE:

					switch (aiState) {

						// retracted
						case 0:
							// Cycle: retracted (random first wait, later 96 updates), half out
							// with h=13 for 6 updates, fully out with h=24 for 32 updates, half in
							// for 6, then back. Each state resets aiCountDown for the next.
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=1;
								xOffset=13;
								h=13;
								aiCountDown=6;
							}
						break;

						case 1: // open and wait

							if (aiCountDown>0) {
								aiCountDown--;

							} else {

								xOffset=26;
								h=24;
								aiState=2;
								aiCountDown=32;

								// Full extension shakes the screen and raises doShoot once.
								myWorld.shakeCountDown=16;


								doShoot=true;

							}

							if (collisionPlayer) {
								tmpPlayer.hitByMonster(this);
							}

						break;

						case 2: // fully out

							collisionPlayer=false;
							// While fully out, contact uses a fixed 12-pixel player box against
							// the extended spike.
							if (tmpPlayer.x+12>=x && tmpPlayer.x<(x+w) && tmpPlayer.y+12>=y && tmpPlayer.y<(y+h)) {
								collisionPlayer=true;
							}
							if (collisionPlayer) {
								tmpPlayer.hitByMonster(this);
							} else if (tmpPlayer.x>(x+16) || tmpPlayer.x<(x-16) || tmpPlayer.y>(y+32) || tmpPlayer.y<(y-16)) {
								// While no player is within 16 pixels horizontally (32 below, 16
								// above), it writes 1 into the map at its stored tile. Retracting
								// writes 0 there again.
								myWorld.put(startX, startY,1);
							}


							if (aiCountDown>0) {
								aiCountDown--;
								// The break keeps the spike fully out until its countdown ends.
								break;
							}

							aiState=3;
							aiCountDown=6;
							xOffset=13;
							h=13;
							myWorld.put(startX, startY,0);

						break;

						case 3: // retract
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=0;
								xOffset=0;
								h=7;
								aiCountDown=96;
							}

						break;
					}

				break;


				case mAVATAR:

					if (aiState==999) {
						// The wall warp only keeps three map tiles in a row written with 1 and
						// skips all other avatar logic.
						myWorld.put(targetX,targetY,1);
						myWorld.put(targetX+1,targetY,1);
						myWorld.put(targetX+2,targetY,1);
						break;
					} else	if (aiState<300) {

						// Talking avatars (states below 300) swap between two frames every 9
						// updates and face the target player with row 0 or 12.
						if (animDelay>0) {
							animDelay--;
						} else {
							if (xOffset==(subType*24)) {
								xOffset=(subType*24)+12;
							} else {
								xOffset=(subType*24);
							}
							animDelay=8;
						}


						if (tmpPlayer.x<this.x) {
							yOffset=12;
						} else {
							yOffset=0;
						}
					}

					switch (aiState) {

						// waiting for a player to come near
						case 0:

							// While waiting, the avatar writes 1 at its own tile and shows effect
							// 17 every 23 updates.
							myWorld.put(x>>4, y>>4, 1);

							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								myCanvas.fxAdd(x, y-7,17,0);
								aiCountDown=22;
							}


							collisionPlayer=false;
							if (!myPlayer.died) {

								// The wide talk zone runs from 16 pixels left to w+56 right, and
								// from 8 above to 32+h below. In coop it is replaced by player
								// two's test whenever player two is alive and either player one
								// was in range or player one is dead.
								if (myPlayer.x+12>=x-16 && myPlayer.x<(x+w+56) && myPlayer.y+h>=y-8 && myPlayer.y<(y+32+h)) {
									collisionPlayer=true;
								}
							}

							if (myWorld.isCoop) {
								if ((collisionPlayer&&!myPlayer2.died) || (myPlayer.died&&!myPlayer2.died)) {
									collisionPlayer=false;
									if (myPlayer2.x+12>=x-16 && myPlayer2.x<(x+w+56) && myPlayer2.y+h>=y-8 && myPlayer2.y<(y+32+h)) {
										collisionPlayer=true;
									}

								}

							} // 2 player


							if (collisionPlayer) {
								if (myWorld.inAvatar==false) {
									doShoot=true;
									aiState=1;
									aiCountDown=0;
								}
							}

						break;

						// talking
						case 1:
							if (tmpPlayer.NextAvatarLine) {
								// Each request from the player is consumed here, advances one line
								// and raises doShoot. A negative entry in charSpeech ends the
								// talk.
								tmpPlayer.NextAvatarLine=false;
								aiCountDown++;

								doShoot=true;

								if (charSpeech[aiCountDown]<0) { // no more text
									aiState=2;
									aiCountDown=0;
								}

							}


						break;

						case 2:

							// After talking, the avatar keeps its periodic effect but never starts
							// the conversation again.
							if (aiCountDown>0) {
								aiCountDown--;
								break;
							} else {
								myCanvas.fxAdd(x, y-7,17,0);
								aiCountDown=22;
							}

						break;


						case 200: // time stop

							// Effect 21 is shown with parameter 1 while hit-flashing and 0
							// otherwise. The tile under the avatar is kept at 2.
							if (hitCount>0) {
								myCanvas.fxAdd(x-2, y-4, 21,1);
							} else {
								myCanvas.fxAdd(x-2, y-4, 21,0);
							}


							myWorld.put(x>>4,y>>4,2);

							// near
							myPlayer.monsterNear(this, myWorld);
							if (myWorld.isCoop)
								myPlayer2.monsterNear(this, myWorld);
						break;

						case 201: // destroyed

							// Reached from hit when the last time-stop hit lands. It clears the
							// tile, awards player one 5 experience and 200 score, then waits 24
							// updates before vanishing.
							myWorld.put(x>>4,y>>4,0);

							myCanvas.fxAdd(x+1,y-4, 2,200);

							aiCountDown=24;
							aiState=202;

							myPlayer.addExperience(5);
							myPlayer.addScore(200);

						break;

						case 202: // leave

							if (aiCountDown>0) {
								aiCountDown--;
								break;
							} else {
								died=true;
								doMoveSound=true;
								myCanvas.fxAdd(x, y,11,-1);
							}

						break;


						case 300:  // pickaxe avatar
							
							if (aiCountDown>0)
								aiCountDown--;
						
							collisionPlayer=false;
							// The ritual needs the target player to stand still horizontally
							// inside the lower part of the 32x48 body. Without the grail, a
							// message shows at most once per 48 updates, and only while player one
							// is fully still.
							if ((tmpPlayer.xSpeed==0) && ((tmpPlayer.x)<(x+w)) && ((tmpPlayer.x+12)>x) && (tmpPlayer.y<(y+52)) && ((tmpPlayer.y+12)>(y+18)) ) {
								collisionPlayer=true;
							}
						
							if (collisionPlayer && aiCountDown==0) {
								if (!myPlayer.hasCup) {
									// no grail yet
									if (myPlayer.xSpeed==0 && myPlayer.ySpeed==0) {
										myCanvas.fxAdd(0, 0,5,12);
										aiCountDown=48;
									}
								} else if (myPlayer.hasCup) {
									// With the grail, both players' special bars are set to 100
									// and start filling. energy is reset and used as the fill
									// counter.
									myPlayer.specialItemBar=100;
									myPlayer.specialItemValue=0;
									myPlayer.specialItemFill=true;

									myPlayer2.specialItemBar=100;
									myPlayer2.specialItemValue=0;
									myPlayer2.specialItemFill=true;
								

									aiState=301;
									energy=0;
									aiCountDown=0;
								}
							}
							
						
							break;
	
						case 301: // filling up
							
							
							// The fill advances every other update. aiCountDown is set to 1 after
							// each step, so the next update only consumes it. Reaching a bar of
							// 100 takes about 200 updates of standing in place.
							if (aiCountDown>0) {
								aiCountDown--;
								break;
							}							
							
							collisionPlayer=false;
							if (!myPlayer.died && myPlayer.x<(x+w) && (myPlayer.x+12)>x && (myPlayer.y<(y+h+16)) && ((myPlayer.y+12)>((y+h-12))) ) {
								collisionPlayer=true;
								// Each player standing at the avatar's feet sees the current
								// count. A player whose value reaches the bar gets full health.
								myPlayer.specialItemValue=energy;
								if (myPlayer.specialItemValue >=myPlayer.specialItemBar) {
									myPlayer.addHealth(myPlayer.plMaxHealth);
									myPlayer.specialItemFill=false;
								}
								
							}


							
							if (!myPlayer2.died && myPlayer2.x<(x+w) && (myPlayer2.x+12)>x && (myPlayer2.y<(y+h+16)) && ((myPlayer2.y+12)>((y+h-12))) ) {
								collisionPlayer=true;
								myPlayer2.specialItemValue=energy;
								if (myPlayer2.specialItemValue >=myPlayer2.specialItemBar) {
									myPlayer2.addHealth(myPlayer2.plMaxHealth);
									myPlayer2.specialItemFill=false;
								}						
							}
							
							if (collisionPlayer) {
								energy++;
								aiCountDown=1;
							} else {
								// If both players step away, the fill stops and the avatar returns
								// to waiting. The next start resets energy to 0.
								aiState=300;
								myPlayer.specialItemFill=false;
								myPlayer2.specialItemFill=false;
							}
							
							
							// The ritual ends once player one has filled in single play, or both
							// players have filled in coop. The avatar then rests for 256 updates
							// before it can be used again.
							if ( (!myWorld.isCoop&&myPlayer.specialItemValue >=myPlayer.specialItemBar) || (myPlayer.specialItemValue >=myPlayer.specialItemBar&&myPlayer2.specialItemValue >=myPlayer2.specialItemBar && myWorld.isCoop) ) {
							
								aiState=302;
								aiCountDown=256;
								doFallSound=true;
								myPlayer.specialItemFill=false;
								myCanvas.fxAdd(0, 0, 5, 13);
							}
							
						
							break;
							
						case 302: // finish 
							
							// back to normal
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=300;
							}
							
							
						break;
						
						// AVATAR ASLEEP, waiting for triggers
						case 310:
							
							// The sleeping avatar waits for triggersSet. Waking writes -1 to
							// triggerReset, and the switch logic below treats a negative
							// triggerReset as "cannot be pressed".
							if (myWorld.triggersSet) {
								aiState=311;
								animDelay=16;	
								
								/* reset all triggers */
								myWorld.triggerReset=-1;
								
								break;
							}

							collisionPlayer=false;
							
							if (aiCountDown>0)
								aiCountDown--;
							
							if ( (tmpPlayer.x)<(x+w) && (tmpPlayer.x+12)>x && (tmpPlayer.y<(y+20)) && ((tmpPlayer.y+12)>(y)) ) {
								collisionPlayer=true;
							}
						
							// Touching the sleeper only shows a hint effect, at most once per 96
							// updates.
							if (collisionPlayer && aiCountDown==0) {
								myCanvas.fxAdd(0, 0,5,15);
								aiCountDown=96;
							}	
							
							break;
						
						case 311: // waking up
							
							myWorld.shakeCountDown=12;
							if (animDelay>0) {
								animDelay--;
							} else {
								animDelay=8;
								doMoveSound=true;
							}
							
							// The avatar rises 1 pixel per update from 6 to 38, which takes 32
							// updates, with effects drawn at the current height. At 38 it switches
							// to the tall awake sprite and moves up 34 pixels.
							targetY++;
							
							myCanvas.fxAdd(x, y+6-targetY,24,targetY);
							
							// add burning particles
							myCanvas.fxAdd(x+myCanvas.getRandom(16)-4, y+6-targetY+myCanvas.getRandom(targetY),9,myCanvas.getRandom(3));
							
							if (targetY==38) {
								aiState=312;
								aiCountDown=256;
								w=16;// adjust collision
								h=48;
								xOffset=0;
								yOffset=16;
								y-=34;
							}
							
							break; 
							
						case 312: // awake
							collisionPlayer=false;
							if (tmpPlayer.x<(x+w) && (tmpPlayer.x+12)>x && (tmpPlayer.y<(y+h+16)) && ((tmpPlayer.y+12)>(y+h-12)) ) {
								collisionPlayer=true;
							}
							
							if (collisionPlayer) {
								aiState=313;
								// Touching the awake avatar's feet starts a reward phase of 360-64
								// = 296 updates.
								aiCountDown=360 -64;
								myCanvas.fxAdd(x+3, y+8,11, 120);
								myCanvas.fxAdd(x+9, y+8,11,120);
							}
							
							break;
							
						case 313: // rewarding players
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=314;
								
								// When the reward ends, it restores the sleeping sprite and moves
								// back down the 34 pixels taken on waking.
								xOffset=16;
								yOffset=50;
								w=16;// adjust collision
								h=48;
								
								y+=34;
							}

							if  (!myPlayer.died && myPlayer.x<(x+w) && (myPlayer.x+12)>x && (myPlayer.y<(y+h+16)) && ((myPlayer.y+12)>(y+h-12))) {
								// A player at the feet gets two orbs spawned through monsterAdd
								// when worldAge is divisible by 4, and 2 experience on the other
								// updates.
								if (myWorld.worldAge%4==0) {									
									myCanvas.monsterAdd(mORB, x+1,y+7,1, myPlayer.playerID+2);
									myCanvas.monsterAdd(mORB, x+7,y+7,1, myPlayer.playerID+2);
									doFallSound=true;
								} else {								
									myPlayer.addExperience(2);									
								}
								
							}
							
							if (!myPlayer2.died && myPlayer2.x<(x+w) && (myPlayer2.x+12)>x && (myPlayer2.y<(y+h+16)) && ((myPlayer2.y+12)>(y+h-12))) {
								if (myWorld.worldAge%4==0) {
									myCanvas.monsterAdd(mORB, x+1,y+7,1,myPlayer2.playerID+2);
									myCanvas.monsterAdd(mORB, x+7,y+7,1,myPlayer2.playerID+2);
									doFallSound=true;
								} else {								
									myPlayer2.addExperience(2);									
								}
							}
							
						break;
						
						case 314: // going back to sleep
							myWorld.shakeCountDown=12;
							if (animDelay>0) {
								animDelay--;
							} else {
								animDelay=8;
								doMoveSound=true;
							}
							
							// Mirrors the wake-up, lowering the height counter from 38 back to 6
							// one pixel per update.
							targetY--;
							
							myCanvas.fxAdd(x, y+6-targetY,24,targetY);
							
							// add burning particles
							myCanvas.fxAdd(x+myCanvas.getRandom(16)-4, y+6-targetY+myCanvas.getRandom(targetY),9,myCanvas.getRandom(3));
							
							if (targetY==6) {
								aiState=315;
							}
							
							break;						
					
						case 320:
							// The rotating variant only cycles animDelay, resetting it to 4 each
							// time it runs out.
							if (animDelay > 0) {
								animDelay--;
							} else {
								animDelay=4;
							}
						break;
						
					}


				break;


				case mROCKO:
				{
					// The sprite row is chosen before the state switch, so it reflects last
					// update's horizontal speed, plus 48 while hit-flashing.
					if (xSpeed<0) {
						yOffset=24;
					} else {
						yOffset=0;
					}

					if (hitCount>0) {
						yOffset+=48;
					}

					switch (aiState) {

						// waiting for the player
						case 0:
							visible=false;
							if (tmpPlayer.monsterNear(this, myWorld)) {
								visible=true;
								aiState=2;
								myCanvas.fxAdd(targetX, targetY, 11, -1);
								doMoveSound=true;
							}
						break;

						case 1:
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								aiState=2;
							}
						break;

						// jump up
						case 2:
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								// The jump launches at -64 and records the current height in
								// targetY as the landing line.
								ySpeed=-64;
								aiState=3;
								xOffset=96;
								targetY=y;
							}
						break;

						// in the air, stomp on landing
						case 3:
							// Gravity adds 16 per update up to 64. The added amounts run -64, -48,
							// -32, -16, 0, 16, 32, 48, 64, so after 9 updates the boss is back at
							// targetY, having peaked 160/16 = 10 pixels up.
							floatY+=ySpeed;
							y=floatY>>4;
							if (ySpeed<64) {
								ySpeed+=16;
							}

							if (y>=targetY) {
								y=targetY;
								floatY=y<<4;
								myWorld.shakeCountDown=16;
								aiCountDown=24;
								aiState=4;
								xOffset=120;
								doShoot=true;

								// Landing sprays 16 debris bullets. Their direction components
								// sweep back and forth between about ±16: x starts at 16 stepping
								// -4, and once past -16 the step becomes +6, and so on, which fans
								// the pieces out.
								int bulletDirX=16;
								int bulletDirY=0;
								int bulletStepX=-4;
								int bulletStepY=4;

								myCanvas.fxAdd(x-12, y+12, 13,0);
								myCanvas.fxAdd(x-12, y+12, 13,1);

								// spray of debris
								int a=16;
								while (--a>=0) {
									myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bROCKDEBRI, x+myCanvas.getRandom(24), y+22+myCanvas.getRandom(3), 0, bulletDirX, bulletDirY);

									bulletDirX+=bulletStepX;
									if (bulletDirX<=-16) {
										bulletStepX=6;
									} else if (bulletDirX>=16) {
										bulletStepX=-6;
									}

									bulletDirY+=bulletStepY;
									if (bulletDirY<=-16) {
										bulletStepY=6;
									} else if (bulletDirY>=16) {
										bulletStepY=-6;
									}
								}
							}
						break;

						case 4:
							if (aiCountDown>0) {
								aiCountDown--;
							} else {
								// After the 24-update stomp pose it rests 16 updates in state 1,
								// then jumps again.
								aiState=1;
								xOffset=72;
								aiCountDown=16;
							}
							myWorld.shakeCountDown=16;
						break;
					}

					myPlayer.monsterNear(this, myWorld);
					if (myWorld.isCoop)
						myPlayer2.monsterNear(this, myWorld);

					if (collisionPlayer) {
						tmpPlayer.hitByMonster(this);
					}
				}
				break;


				case mFLAMEHEAD:

					switch (aiState) {

						// hidden until on screen
						case 0:
							// Like hidden skulls, the flame head stays invisible until it is fully
							// inside the view, then appears with a sound if the player is within
							// 64 pixels.
							visible=false;
							if (x>myWorld.worldOffsetX && y>myWorld.worldOffsetY && x<(myWorld.worldOffsetX+myWorld.displayW) && y<(myWorld.worldOffsetY+myWorld.displayH)) {
								aiState=1;
								visible=true;
								myCanvas.fxAdd(x, y,11,-1);

								// near
								if (x>=tmpPlayer.x-64 && x<=tmpPlayer.x+64 && y>=tmpPlayer.y-64 && y<tmpPlayer.y+64)
									doMoveSound=true;
							}
						break;

						case 1:
						{
							// Subtype 0 ping-pongs between frames 36, 48 and 60 every 3 updates.
							if (subType==0) {
								if (animDelay>0) {
									animDelay--;
								} else {
									xOffset+=xIncrease;
									if (xOffset==60) {
										xIncrease=-12;
									} else if (xOffset==36) {
										xIncrease=12;
									}
									animDelay=2;
								}
							}

							// pick a spot around the player
							if (targetX<0) {
								// It picks a random point within ±64 pixels of the player, and
								// drops it on arrival within 8 pixels or when aiCountDown hits 0.
								// aiCountDown is also the flame-trail timer below, so each trail
								// reset sets when the next retarget happens.
								targetX=tmpPlayer.x+myCanvas.getRandom(128)-64;
								targetY=tmpPlayer.y+myCanvas.getRandom(128)-64;
							}

							xSpeed = targetX-x;
							ySpeed = targetY-y;

							if (aiCountDown>0) {
								aiCountDown--;
							}

							if (aiCountDown==0 || (x>targetX-8 && x<targetX+8 && y>targetY-8 && y<targetY+8)) {
								targetX=-1;
							}

							if (xSpeed<-maxSpeed) {
								xSpeed=-maxSpeed;
							} else if (xSpeed>maxSpeed) {
								xSpeed=maxSpeed;
							}
							if (ySpeed<-maxSpeed) {
								ySpeed=-maxSpeed;
							} else if (ySpeed>maxSpeed) {
								ySpeed=maxSpeed;
							}

							if (hitCount>0) {
								yOffset=108;
							} else {
								yOffset=96;
							}

							floatY+=ySpeed;
							y=floatY>>4;

							int MonsterTileX1 = ((x+1)>>4);
							int MonsterTileX2 = ((x+(w-1))>>4);
							int MonsterTileY;

							if (ySpeed<0) {
								MonsterTileY = (y>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									y=(MonsterTileY<<4)+16;
									floatY=y<<4;
									ySpeed=0;
								}
							} else if (ySpeed>0) {
								MonsterTileY = ((y+h)>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									y=(MonsterTileY<<4)-h;
									floatY=y<<4;
									ySpeed=0;
								}
							}

							floatX+=xSpeed;
							x=floatX>>4;

							MonsterTileY = ((y+1)>>4);
							int myYTile = ((y+(h-1))>>4);

							if (xSpeed<0) {
								MonsterTileX1 = (x>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									x=(MonsterTileX1<<4)+16;
									floatX=x<<4;
									xSpeed=0;
								}
							} else if (xSpeed>0) {
								MonsterTileX1 = ((x+w)>>4);
								if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
									x=(MonsterTileX1<<4)-w;
									floatX=x<<4;
									xSpeed=0;
								}
							}

							// flame trail
							if (tmpPlayer.hasCloack==0) {
								// It leaves a flame bullet at its position every 9 updates while
								// the player is not cloaked. The subtype is passed on as the
								// bullet parameter.
								switch (subType) {
									case 0:
										if (aiCountDown>0) {
											aiCountDown--;
										} else {
											aiCountDown=8;
											myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFLAME, x, y, 0, 0, 0);
										}
									break;
									case 1:
										if (aiCountDown>0) {
											aiCountDown--;
										} else {
											aiCountDown=8;
											myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFLAME, x, y, 1, 0, 0);
										}
									break;
								}
							}

							myPlayer.monsterNear(this, myWorld);
							if (myWorld.isCoop)
								myPlayer2.monsterNear(this, myWorld);

							if (collisionPlayer) {
								tmpPlayer.hitByMonster(this);
							}
						}
						break;

						case 999:
							// Shows effect 3 just above the flame head and removes it.
							myCanvas.fxAdd(x, y-4, 3, 0);
							died=true;
						break;
					}

				break;


				case mSWITCH:

					switch (subType) {
						case 0:
							switch (aiState) {

								case 0:

									// Up: draws render tile 72. It can only be pressed while
									// triggerReset is zero or positive.
									myWorld.putRendermap(x>>4,y>>4,72);

									if (collisionPlayer && myWorld.triggerReset>=0) {
										aiState=1;
										doMoveSound=true;
										myCanvas.fxAdd(0,0,5, 14);
									}

								break;
								case 1:

									// Pressed: draws tile 73 until the player steps off. Release
									// starts triggerReset at 200.
									myWorld.putRendermap(x>>4,y>>4,73);

									if (!collisionPlayer) {
										aiState=2;

										myWorld.triggerReset=200;
									}

								break;
								case 2:

									// The switch pops back up once triggerReset is back to 0 and
									// the triggers were not all set.
									if (myWorld.triggerReset==0 && !myWorld.triggersSet) {
										aiState=0;

										doMoveSound=true;
									}

								break;
							}
						break;
					}

				break;


				// ROARING KRAKEN
				case mKRAKEN:

					switch (aiState) {

						// hidden
						case 0:

							collisionPlayer=false;
							// The kraken hides until a player enters the area from 8 pixels left
							// to 24 right and up to 56 pixels below its top.
							if (tmpPlayer.x<x+24 && tmpPlayer.x+12>x-8 && tmpPlayer.y>y && tmpPlayer.y<(y+56)) {
								collisionPlayer=true;
							}

							if (collisionPlayer) {
								aiState=1;
								doMoveSound=true;
								animDelay=2;
							}
						break;

						// BURST OUT
						case 1:


								if (animDelay>0) {
									animDelay--;


								} else {

									animDelay=1;

									// The burst-out animation steps 16 pixels every 2 updates from
									// column 133: 149, 165 and so on up to 245, which takes 7
									// steps. It then switches to sprite set 8 and starts the idle
									// loop at column 144.
									xOffset+=16;
									if (xOffset>=245) {
										xOffset=245;
										aiState=2;
										xOffset=144;
										yOffset=0;
										xIncrease=16;
										SpriteSet=8;
										animDelay=2;
									}
								}

						break;


						// ANIM ACTIVE
						case 2:

							if (animDelay>0) {
								animDelay--;


							} else {
								animDelay=4;

								// The idle loop ping-pongs between columns 144, 160 and 176, one
								// step every 5 updates.
								xOffset+=xIncrease;
								if (xOffset==176) {
									xIncrease=-16;

								} else if (xOffset==144) {
									xIncrease=16;

								}
							}

							/* eyes */
							if (tmpPlayer.x>x+16) {
								yOffset=47;
							} else if (tmpPlayer.x+12<x) {
								yOffset=0;
							}

							if (hitCount>0 && yOffset<94) {
								yOffset+=94;
							}

							if (aiCountDown>0) {
								aiCountDown--;

							} else {

									// Fires along the vector to the player every 11 updates.
									aiCountDown=10;
									myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bKRAKEN, this.x+5, this.y+22, 2, tmpPlayer.x-this.x,  tmpPlayer.y-this.y);

							}

							myPlayer.monsterNear(this, myWorld);
							if (myWorld.isCoop)
								myPlayer2.monsterNear(this, myWorld);

						break;

						case 999:
							// After hit puts the kraken in 999, it keeps writing 0 into the map
							// tile two rows below its top.
							myWorld.put(x>>4, (y>>4)+2,0);
						break;
					}

				break;

				
				case mMEETSPAWN:
					// The spawner marks its tile with 2 unless the tile already holds 9, and on
					// destruction writes 0 under the same rule, so a tile holding 9 is never
					// overwritten.
					if (myWorld.getTile(x>>4,y>>4)!=9) {
						myWorld.put(x>>4,y>>4, 2);
					}
					
					if (hitCount>0) {
						yOffset=44;
					} else { 
						yOffset=4;
					}

					if (animDelay>0) {
						animDelay--;
					} else {

						if (xOffset==32) {							
							xOffset=48;
							
						} else  {						
							xOffset=32;
						}
						
						animDelay=4+myCanvas.getRandom(4);
					}
					
					myPlayer.monsterNear(this, myWorld);
					if (myWorld.isCoop)
						myPlayer2.monsterNear(this, myWorld);
					
					// destroyed
					if (aiState==999) {
					
						if (myWorld.getTile(x>>4,y>>4)!=9) {
							myWorld.put(x>>4,y>>4, 0);
						}
						
						// State 999 is set by hit when energy runs out. Removal waits for this
						// update so that the tile can be restored first.
						died=true;
					}
					break;


				case mFLAMERTURRET:
					
					switch (aiState) {

					case 0:
						
						// The cycle is: warn with a shake during the last 8 updates of a 48-update
						// wait (later 24), fire a pair of bullets every update for 24 updates with
						// parameters 0 and 2, shake again, then fire parameters 1 and 3. doShoot
						// is raised every 4th firing update.
						if (aiCountDown<8) {
							myWorld.shakeCountDown=12;
						}
						
						if (aiCountDown>0) {
							aiCountDown--;
						} else {
							aiState=1;
							aiCountDown=24;
						}
						break;
					
					case 1: // shoot fire
						if (aiCountDown>0) {
							aiCountDown--;
							myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRETURRET, x, y, 0,0,0);
							myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRETURRET, x, y, 2,0,0);
							
							if (aiCountDown%4==0){
								doShoot=true;	
							}
						} else {
							aiState=2;
							aiCountDown=24;
						}
						
						break;
						
					case 2: // SHAKE AGAIN
						if (aiCountDown<8) {
							myWorld.shakeCountDown=12;
						}
						if (aiCountDown>0) {
							aiCountDown--;
						} else {
							aiState=3;
							aiCountDown=24;
						}
						
					break;	
					
					case 3: // shoot fire
						if (aiCountDown>0) {
							aiCountDown--;
							myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRETURRET, x, y, 1,0,0);
							myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bFIRETURRET, x, y, 3,0,0);
							
							if (aiCountDown%4==0){
								doShoot=true;	
							}
							
						} else {
							aiState=0;
							aiCountDown=24;
						}
					break;	
					
					}
					

				break;
				
				
				case mMEETBOY:
										
					switch (aiState) {
					case 0:
						// hidden until on screen
						visible=false;
						// Same hidden-until-fully-on-screen reveal as skulls and flame heads.
						if (x>myWorld.worldOffsetX && y>myWorld.worldOffsetY && x<(myWorld.worldOffsetX+myWorld.displayW) && y<(myWorld.worldOffsetY+myWorld.displayH)) {
							aiState=1;
							visible=true;
							myCanvas.fxAdd(x, y,11,-1);
								
							// near
							if (x>= tmpPlayer.x-64 && x <= tmpPlayer.x+64 && y>= tmpPlayer.y-64 && y<tmpPlayer.y+64)
								doMoveSound=true;
						}
					break;
					
					case 1:						
						if (aiCountDown>0) {
							aiCountDown--;
							break;
						} else {	
							aiState=2;
						}
						
					break;
					
					// wandering
					case 2:
					{
						// walk cycle
						if (animDelay>0) {
							animDelay--;
						} else {

							if (xOffset==98) {
								
								xOffset=110;
								
							} else  {
								
								xOffset=98;
							}
							
							animDelay=4;

						}

						// Meetboys never chase. They keep picking random points within ±64 pixels
						// and walk there with the skull's half-chance stepping and tile collision.
						if (targetX<0 || animDelay==0) {
							targetX=this.x+(myCanvas.getRandom(128)-64);
							targetY=this.y+(myCanvas.getRandom(128)-64);
							animDelay=myCanvas.getRandom(16)+8;
						}

						xSpeed = targetX-this.x;
						ySpeed = targetY-this.y;
							
						if (x>targetX-8 && x<targetX+8 && y>targetY-8  && y<targetY+8) {
							targetX=-1;	
						}
						
						if (xSpeed<-maxSpeed) {
							xSpeed=-maxSpeed;
						} else if (xSpeed>maxSpeed) {
							xSpeed=maxSpeed;
						}
						if (ySpeed<-maxSpeed) {
							ySpeed=-maxSpeed;
						} else if (ySpeed>maxSpeed) {
							ySpeed=maxSpeed;
						}

						if (xSpeed<0) {
							yOffset=156;

						} else {
							yOffset=144;
						}

						if (hitCount>0) {
							yOffset+=24;
						}


						if (myCanvas.getRandom(24)<12) {
							floatY+=ySpeed;
						}

						y=floatY>>4;


						int MonsterTileX1 = ((x+1)>>4);
						int MonsterTileX2 = ((x+((w)-1))>>4);
						int MonsterTileY;

						if (ySpeed<0) {
						   MonsterTileY = ((y)>>4);

						   if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
								y=((MonsterTileY<<4)+16);
								floatY=y<<4;
								ySpeed=0;
								}
						   } else if (ySpeed>0) {
							  MonsterTileY = ((y+h)>>4);

							  if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									y=(MonsterTileY<<4)-(h);
									floatY=y<<4;
									ySpeed=0;
								}

							}

						if (myCanvas.getRandom(24)<12) {
							floatX+=xSpeed;
						}

						x=floatX>>4;

						MonsterTileY = ((y+(1))>>4);
						int myYTile = ((y+((h)-1))>>4);

						if (xSpeed<0) {
							MonsterTileX1 = ((x)>>4);

							if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
								 x=((MonsterTileX1<<4)+16);
								 floatX=x<<4;
								 xSpeed=0;
							 }

						   }  else if (xSpeed>0) {
							  MonsterTileX1 = ((x+(w))>>4);
							  if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
										x=(MonsterTileX1<<4)-(w);
										floatX=x<<4;
										xSpeed=0;
								}
							}


					
						// near
						myPlayer.monsterNear(this, myWorld);
						if (myWorld.isCoop)
							myPlayer2.monsterNear(this, myWorld);

						if (collisionPlayer) {
							tmpPlayer.hitByMonster(this);
						}
					}
					break;
					}
						
					break;
					
				// update tiny spider
				case mMEETBOYTINY:
					switch (aiState) {
					
					//hunting
					case 2:
					{
						// The tiny spider homes straight at the player, clamped to ±48. It shares
						// the same stuttering movement and tile collision.
						xSpeed = tmpPlayer.x-this.x;
						ySpeed = tmpPlayer.y-this.y;
							
						if (x>targetX-8 && x<targetX+8 && y>targetY-8  && y<targetY+8) {
							targetX=-1;	
						}
						
						if (xSpeed<-maxSpeed) {
							xSpeed=-maxSpeed;
						} else if (xSpeed>maxSpeed) {
							xSpeed=maxSpeed;
						}
						if (ySpeed<-maxSpeed) {
							ySpeed=-maxSpeed;
						} else if (ySpeed>maxSpeed) {
							ySpeed=maxSpeed;
						}

						yOffset=144;

						if (hitCount>0) {
							yOffset+=7;
						}


						if (myCanvas.getRandom(24)<12) {
							floatY+=ySpeed;
						}

						y=floatY>>4;


						int MonsterTileX1 = ((x+1)>>4);
						int MonsterTileX2 = ((x+((w)-1))>>4);
						int MonsterTileY;

						if (ySpeed<0) {
						   MonsterTileY = ((y)>>4);

						   if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
								y=((MonsterTileY<<4)+16);
								floatY=y<<4;
								ySpeed=0;
								}
						   } else if (ySpeed>0) {
							  MonsterTileY = ((y+h)>>4);

							  if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX2,MonsterTileY)) {
									y=(MonsterTileY<<4)-(h);
									floatY=y<<4;
									ySpeed=0;
								}

							}

						if (myCanvas.getRandom(24)<12) {
							floatX+=xSpeed;
						}

						x=floatX>>4;

						MonsterTileY = ((y+(1))>>4);
						int myYTile = ((y+((h)-1))>>4);

						if (xSpeed<0) {
							MonsterTileX1 = ((x)>>4);

							if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
								 x=((MonsterTileX1<<4)+16);
								 floatX=x<<4;
								 xSpeed=0;
							 }

						   }  else if (xSpeed>0) {
							  MonsterTileX1 = ((x+(w))>>4);
							  if (myWorld.isSolidForMonster(MonsterTileX1,MonsterTileY) || myWorld.isSolidForMonster(MonsterTileX1,myYTile)) {
										x=(MonsterTileX1<<4)-(w);
										floatX=x<<4;
										xSpeed=0;
								}
							}
						
						// near
						myPlayer.monsterNear(this, myWorld);
						if (myWorld.isCoop)
							myPlayer2.monsterNear(this, myWorld);

						if (collisionPlayer) {
							tmpPlayer.hitByMonster(this);
						}
					}
					break;
					}
				break;


				// acid trap
				case mACID:

					collisionPlayer=false;
					// The acid pool tests a 24x14 player box against its own area, inset 3 pixels
					// at the sides and 2 at top and bottom.
					if (tmpPlayer.x+24>=x+3 && tmpPlayer.x<(x+w-3) && tmpPlayer.y+14>=y+2 && tmpPlayer.y+3<(y+h-2)) {
						collisionPlayer=true;
					}

					if (collisionPlayer) {
						tmpPlayer.hitByMonster(this);
					}

					// The pool always emits its base effect, plus a bubble at a random point on
					// most updates.
					myCanvas.fxAdd(x, y, 33, 0);
					if (myCanvas.getRandom(24)>12) {
						myCanvas.fxAdd(x+myCanvas.getRandom(w)-2, y+5+myCanvas.getRandom(3), 33, 1);
					}

				break;


			}
		}
	}

	
	/* make sure this is the correct bullet */
	public final boolean hit(Bullets tmpBullet, Player myPlayer) {

		// Returns true when the bullet counts as having struck this actor. Types listed as
		// indestructible, and the default branch, return false even when they change state.
		// hitCount 2 starts the flash that update shows. The player passed in receives any kill
		// credit and score.
		boolean myResult=false;

		switch (myType) {

			// item altar
			case mALTAR:

				// Altars take damage in states up to 99. At zero they enter the 48-update flash
				// sequence, and later bullets pass through.
				if (aiState<=99) {
					hitCount=2;
					energy-=tmpBullet.energy;

					if (energy<=0) {
						aiState=999;
						aiCountDown=48;
					}
					myResult=true;
				}
			break;

			// flying SKULLS
			case mSKULL:
				// Skulls can only be hit while visible and below state 900. Subtype 3 ignores the
				// bullet when getRandom(4) comes back above 2.
				if (this.visible  && aiState<900) {
					// subType 3 only gets hit some of the time
					if ( !( (subType==3) && (myCanvas.getRandom(4)>2) ) ) {


						// hit
						hitCount=2;
						energy-=tmpBullet.energy;

						if (energy<=0) {
							died=true;

							// The kill is credited to the shooter: the slay counter here and score
							// by variant below (2 for 4, 5 for 5, 1 otherwise).
							myPlayer.plTotalSlayed++;
							energy=0;

							// pop
							myCanvas.fxAdd(x, y, 9,1);
							int a=8;

							while (--a>=0) {
								myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7,0);
							}

							playerTargetID=myPlayer.playerID;

							switch (subType) {
								case 4:
									myCanvas.fxAdd(x+1, y, 15, 2);
									myPlayer.addScore(2);
								break;
								case 5:
									myCanvas.fxAdd(x+1, y, 15, 5);
									myPlayer.addScore(5);
								break;
								default:
									myCanvas.fxAdd(x+1, y, 15, 1);
									myPlayer.addScore(1);
								break;
							}

						} else {
							// Parsed as (-xSpeed)<<2, so the skull is pushed back against the
							// bullet at four times its speed. A bullet at 5 gives -20.
							xSpeed= -tmpBullet.xSpeed<<2;
							ySpeed= -tmpBullet.ySpeed<<2;
						}

						myResult=true;
					}

				}

			break;

			// indestructible
			case mITEM: case mEXIT: case mFLAME: case mWALLSPIKE: case mSWITCH:
			// These types ignore bullets, and the result stays false.
			case mFLAMERTURRET:
			break;

			case mCYCLOP:
				// Boss bullets of type bTHUMB are ignored, so the cyclops stomp cannot damage
				// itself.
				if (this.visible && tmpBullet.myType!=Bullets.bTHUMB) {

					// who fired this bullet
					playerTargetID=myPlayer.playerID;

					// hit
					hitCount=2;
					energy-=tmpBullet.energy;

					if (energy<=0) {
						died=true;

						myPlayer.plTotalSlayed++;

						int a=4;
						while (--a>=0) {
							myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 9,1);
						}

						a=14;
						while (--a>=0) {
							myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7,0);
						}

						playerTargetID=myPlayer.playerID;
						myCanvas.fxAdd(x+1, y, 15,25);
						myPlayer.addScore(25);
					} else {
						// The bosses get half the knock-back of small monsters: twice the bullet
						// speed, reversed.
						xSpeed= -tmpBullet.xSpeed<<1;
						ySpeed= -tmpBullet.ySpeed<<1;
					}
					myResult=true;
				}
			break;

			case mSPIKES:
				// Spikes can only be damaged while fully up (state 2). At zero they move to 999,
				// and update awards the point and removes them.
				if (aiState>=2) {
					playerTargetID=myPlayer.playerID;


					energy-=tmpBullet.energy;
					if (energy<=0) {
						aiState=999;
					}

					hitCount=2;
					myResult=true;
				}
			break;

			// get boinked
			case mAVATAR:
				// Only the time-stop avatar is hittable. Every bullet removes exactly 1 energy
				// whatever its strength, so 4 hits finish it.
				if (aiState==200) {
					energy--;
					hitCount=2;

					if (energy<=0) {
						energy=0;
						aiState=201;
					}
					myResult=true;
				}

			break;

			case mROCKO:
				if (this.visible  && tmpBullet.myType!=Bullets.bTHUMB) {

					// who fired this bullet
					playerTargetID=myPlayer.playerID;

					// hit
					hitCount=2;
					energy-=tmpBullet.energy;

					if (energy<=0) {
						died=true;

						myPlayer.plTotalSlayed++;

						int a=4;
						while (--a>=0) {
							myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 9,1);
						}

						a=14;

						while (--a>=0) {
							myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7,0);
						}

							// The death pieces are placed by facing, using four effect pieces at
							// mirrored positions.
							if (myDirection>0) {

								myCanvas.fxAdd(x, y+2, 30,0);

								myCanvas.fxAdd(x+11, y+2, 30,1);
								myCanvas.fxAdd(x, y+12, 30,2);
								myCanvas.fxAdd(x+11, y+13, 30,3);

							} else {

								// alternate for facing left
								myCanvas.fxAdd(x+2, y+2, 30,4);
								myCanvas.fxAdd(x+11, y+2, 30,5);
								myCanvas.fxAdd(x+2, y+13, 30,6);
								myCanvas.fxAdd(x+10, y+12, 30,7);
							}

						playerTargetID=myPlayer.playerID;
						myCanvas.fxAdd(x+1, y, 15,25);
						myPlayer.addScore(25);

					}
					myResult=true;
				}
			break;

			case mFLAMEHEAD:
				if (this.visible) {
					// Same rules as skulls, except that a kill always scores 5.
					if ( !( (subType==3) && (myCanvas.getRandom(4)>2) ) ) {

						// who fired this bullet
						playerTargetID=myPlayer.playerID;

						// hit
						hitCount=2;
						energy-=tmpBullet.energy;

						if (energy<=0) {
							died=true;

							myPlayer.plTotalSlayed++;
							energy=0;

							// pop
							myCanvas.fxAdd(x, y, 9,1);
							int a=8;

							while (--a>=0) {
								myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7,0);
							}

							playerTargetID=myPlayer.playerID;
							myCanvas.fxAdd(x+1, y, 15,5);
							myPlayer.addScore(5);

						} else {
							xSpeed= -tmpBullet.xSpeed<<2;
							ySpeed= -tmpBullet.ySpeed<<2;
						}

						myResult=true;
					}

				}

			break;

			// only hittable on its lower part
			case mKRAKEN:
				// Only bullets whose bottom edge reaches 32 pixels below the kraken's top count.
				// The first such hit on a hidden kraken only wakes it and deals no damage.
				if (tmpBullet.y+tmpBullet.h>=y+32) {
					playerTargetID=myPlayer.playerID;

					// wake it up
					if (aiState==0) {
						aiState=1;
						doMoveSound=true;
						animDelay=2;
						myResult=true;
						break;
					}

					hitCount=2;
					energy-=tmpBullet.energy;

					if (energy<=0) {
						died=true;
						energy=0;

						myCanvas.fxAdd(x, y, 9,1);
						int a=8;
						while (--a>=0) {
							myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7, myCanvas.getRandom(2)+6);
							myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 20, 0);
						}

						playerTargetID=myPlayer.playerID;
						myCanvas.fxAdd(x+1, y, 15,15);
						myPlayer.addScore(15);
						aiState=999;
					} else {
						xSpeed= -tmpBullet.xSpeed<<2;
						ySpeed= -tmpBullet.ySpeed<<2;
					}
					myResult=true;
				}
			break;
			
			case mMEETSPAWN:
				// The spawner does not set died itself. State 999 lets update restore its map tile
				// before removal.
				if (this.visible) {
					// who fired this bullet
					playerTargetID=myPlayer.playerID;
					
				// hit
				hitCount=2;
				energy-=tmpBullet.energy;

				if (energy<=0) {
					aiState=999;
					energy=0;

					// pop
					myCanvas.fxAdd(x, y, 9, 1);

					int a=8;
					while (--a>=0) {
						myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7,0);
					}

			
				}	
				myResult=true;
				}		
			 break;
			 
			case mMEETBOY:
				// Meetboys dodge when getRandom(4) comes back above 2, and raise the hit sound on
				// every landed hit.
				if (this.visible && aiState<900 && myCanvas.getRandom(4)<=2) {
					// hit
					hitCount=2;
					energy-=tmpBullet.energy;
		
					doHitSound=true;
		
					if (energy<=0) {
						died=true;
		
						myPlayer.plTotalSlayed++;
						energy=0;
		
						// pop
						myCanvas.fxAdd(x, y, 9,1);
						int a=8;
		
						while (--a>=0) {
							myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7,0);
						}
		
						playerTargetID=myPlayer.playerID;
						myCanvas.fxAdd(x+1, y, 15,2);
						myPlayer.addScore(2);
		
					} else {
						xSpeed= -tmpBullet.xSpeed<<2;
						ySpeed= -tmpBullet.ySpeed<<2;
					}
		
					myResult=true;
				}
				break;
			
			case mMEETBOYTINY:
				// The tiny spider has no visibility or dodge checks, so every bullet that reaches
				// hit damages it.
				energy-=tmpBullet.energy;

				if (energy<=0) {
					died=true;

					myPlayer.plTotalSlayed++;
					energy=0;

					// pop
					myCanvas.fxAdd(x, y, 9,1);
					int a=8;

					while (--a>=0) {
						myCanvas.fxAdd(x+myCanvas.getRandom(w), y+myCanvas.getRandom(h), 7,0);
					}
					
					playerTargetID=myPlayer.playerID;

				} else {
					xSpeed= -tmpBullet.xSpeed<<2;
					ySpeed= -tmpBullet.ySpeed<<2;
				}
				myResult=true;
			
				
				break;


			// Types without their own branch take plain damage and move to state 999 at zero. 999
			// energy makes them immune, and the result stays false either way.
			default:

				// who fired this bullet
				playerTargetID=myPlayer.playerID;

				// 999 energy means indestructible
				if (energy!=999) {
					energy-=tmpBullet.energy;

					if (energy<=0) {
						aiState=999;
					}

				}

		}

		return myResult;
	}
}
