/*
 * Models one projectile or damage area for the dungeon game. `init` prepares an instance for a
 * type and sub-type: its box size, sprite-sheet frame, speed, lifetime and damage. `update` then
 * runs once per tick. It first tests overlap with each living player, then moves the bullet,
 * checks walls, deals damage and adds effects for its type, and sets `died` when the bullet should
 * end. Motion is stored in `floatX`/`floatY` as fixed point with four fractional bits, so `x`/`y`
 * are those values shifted right by 4 and tile coordinates are `x>>4`. `init` must run before
 * `update`, because `init` is what seeds the fixed-point position. `collidesWith` and `hitMonster`
 * cover the monster side of a hit.
 */
package com.galsaria.dungeonfree;

public class Bullets
{
	/**
	 * Type codes that select the branch taken in both `init` and `update`.
	 */
	public static final int bARROW			= 1;
	public static final int	bWARRIOR		= 2;
	public static final int	bWIZARD			= 3;
	public static final int bROGUE			= 4;
	public static final int	bFIRE			= 5;
	public static final int	bLIGHTNING		= 6;
	public static final int bENERGY		= 7;
	public static final int bTHUMB			= 8;
	public static final int bCOIN			= 9;
	public static final int	 bFIRERUNE		= 10;
	public static final int	bROCKDEBRI 		= 11;
	public static final int	bFLAME 			= 12;
	public static final int	bKRAKEN 		= 13;
	public static final int	bTRIGGER 		= 14;
	public static final int	bBARBARIAN 		= 15;
	public static final int	bFIRETURRET 	= 16;
	
	/**
	 * Owner codes. `update` lets a bullet hurt players only when its owner is above
	 * `OWNER_PLAYER2` (`OWNER_MONSTER` or `OWNER_ANYONE`), while `collidesWith` excludes only
	 * `OWNER_MONSTER`.
	 */
	public static final int OWNER_PLAYER=0;
	public static final int OWNER_PLAYER2=1;
	public static final int OWNER_MONSTER=2;
	public static final int OWNER_ANYONE=3;
	
	int bOwner;
	int myType;
	int subType;
	int SpriteSet;

	/**
	 * Only `targetY` is read, by the coin, where it holds the floor line in fixed point.
	 */
	int targetX;
	int targetY;

	/**
	 * Top-left pixel position, recomputed from `floatX`/`floatY` on every moving tick. `w`/`h`
	 * give the box used in the player and monster overlap tests.
	 */
	int x;
	int y;
	int w;
	int h;
	/**
	 * Source frame on the sprite sheet. `update` also reads it as frame state for the barbarian
	 * and warrior trails and for the debris and flame animations.
	 */
	int xOffset;
	int yOffset;
	/**
	 * Added to `floatX`/`floatY` each tick in sixteenths of a pixel, so a speed of 80 moves 5
	 * pixels per tick.
	 */
	int xSpeed;
	int ySpeed;
	/**
	 * Only `ySpeedInc` is used, by the coin, where it holds the upward speed of its next bounce.
	 */
	int xSpeedInc;
	int ySpeedInc;
	/**
	 * Set to 999 on a wall hit and to 800 on coin pickup. The second flame sub-type uses it as its
	 * phase.
	 */
	int aiState;
	
	/**
	 * Remaining ticks of life for most types; for the turret shot it also delays the wall check.
	 */
	int aiCountDown;
	int animDelay;
	/**
	 * Damage dealt per hit for most types. For the coin and for a fire rune not owned by a
	 * monster, it counts down as a lifetime instead.
	 */
	int energy;

	/**
	 * Fixed-point position (pixels times 16), which keeps sub-pixel progress for slow or diagonal
	 * motion.
	 */
	int floatX;
	int floatY;
	
	/**
	 * Opacity, where 255 is opaque. The fire, wizard, energy and kraken types use 200, and the
	 * turret shot fades it to zero.
	 */
	int alpha;
	
	boolean visible;
	/**
	 * Starts true so an unused instance counts as removed until `init` clears it.
	 */
	boolean deleted	=	true;
	boolean died;
	
	/**
	 * Spin angle in degrees, stepped by 16 each tick and wrapped. It can rest at exactly 360
	 * because only values above 360 wrap.
	 */
	int		rotation;

	public Bullets()
	{
		
	}
	
	/**
	 * `mtargetX`/`mtargetY` act as a direction vector that is normalised and scaled, not as a
	 * target point. A zero vector gives `0/0.0`, which is NaN, and the int cast turns that into 0,
	 * so such a bullet does not move.
	 */
	public final void init(int sOwner, int sx, int sy, int sType, int sSubType, int mtargetX, int mtargetY)
	{
		deleted=false;
		died=false;
		// Default sprite set; several types override it below.
		SpriteSet=3;
		bOwner=sOwner;
		rotation=0;
		x=sx;
		y=sy;
		xSpeed=0;
		ySpeed=0;
		energy=1;

		myType=sType;
		subType=sSubType;
		visible=true;
		alpha=255;
		
		
		switch (myType)
		{
		// The turret shot travels 2 pixels per tick in one of four directions. The offsets move
		// the spawn point to the matching edge of the turret, and `getRandom(3)-1` jitters the
		// shot across its travel axis. `aiCountDown` is set to 32 so `update` skips wall checks
		// until the count falls below 28.
		case bFIRETURRET:
			
			w=6;h=6;
			xOffset=204;
			yOffset=191;
			SpriteSet=1;
			aiCountDown=32;
			switch (subType)
			{
			case 0: // left
				xSpeed=-32;
				ySpeed=0;
				y+=myCanvas.getRandom(3)-1;
				x-=6;
				y+=3;
			break;
			case 1: // up
				xSpeed=0;
				ySpeed=-32;
				x+=myCanvas.getRandom(3)-1;
				x+=5;
				y-=6;
			break;
			case 2: // right
				xSpeed=32;
				ySpeed=0;
				y+=myCanvas.getRandom(3)-1;
				x+=16;
				y+=3;
			break;
			case 3: // down
				xSpeed=0;
				ySpeed=32;
				x+=myCanvas.getRandom(3)-1;
				x+=5;
				y+=9;
			break;
			}					
		
			
			energy=2;
		break;
		case bBARBARIAN:
			// Speed is `subType*2+60`, capped at 80. For example, subType 3 with direction (3,4)
			// has length 5 and speed 66, giving `xSpeed = (int)(0.6*66) = 39` and `ySpeed = 52`.
			double length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			int i;
			i=subType*2+60;
			if (i>80) { i=80; }
			xSpeed=(int)((mtargetX/length) * i);
			ySpeed=(int)((mtargetY/length) * i);
			
			// Frames come in three tiers by sub-type: below 4, 4 to 7, and 8 up. In the two small
			// tiers the dominant axis picks the frame: rightward +0, leftward +7, and +14 for any
			// vertical motion. The large tier has four frames 12 apart.
			if (subType<4)
			{
				w=7;h=10;
				xOffset=22;
				yOffset=57;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset+=7;
					}
				} else
				{
					xOffset+=14;
				}
			} else
			if (subType<8)
			{
				w=7;h=10;
				xOffset=44;
				yOffset=57;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset+=7;
					}
				} else
				{
					xOffset+=14;
				}
			} else
			{
				w=12;h=12;
				xOffset=22;
				yOffset=67;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset=22;
					} else
					{
						xOffset+=12;
					}
				} else
				{
					if (ySpeed<0)
					{
						xOffset+=24;
					} else
					{
						xOffset+=36;
					}
				}
			}			
			// Lifetime `subType*2+8` caps at 48 from subType 20, and damage `subType+6` caps at 20
			// from subType 14.
			aiCountDown=subType*2+8;
			if (aiCountDown>48) { aiCountDown=48; }
			energy=subType+6;
			if (energy>20) { energy=20; }
		break;
		case bWARRIOR:
			// Uses the same speed and tier scheme as the barbarian. For example, subType 5 gives
			// speed 70, lifetime 14 and damage 7.
			i=subType*2+60;
			if (i>80) { i=80; }
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			xSpeed=(int)((mtargetX/length) * i);
			ySpeed=(int)((mtargetY/length) * i);
			
			if (subType<4)
			{
				w=6;h=10;
				xOffset=18;
				yOffset=0;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset+=6;
					}
				} else
				{
					xOffset+=12;
				}
			} else
			if (subType<8)
			{
				w=6;h=10;
				xOffset=54;
				yOffset=20;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset+=6;
					}
				} else
				{
					xOffset+=12;
				}
			} else
			{
				// The large tier's offsets 0, 12, 24 and 36 are the values `update` matches for
				// the warrior trail. SubTypes 6 and 7 sit in the middle tier (offsets 54 to 66),
				// so they add no trail.
				w=12;h=12;
				xOffset=0;
				yOffset=20;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset=0;
					} else
					{
						xOffset+=12;
					}
				} else
				{
					if (ySpeed<0)
					{
						xOffset+=24;
					} else
					{
						xOffset+=36;
					}
				}
			}
			
			aiCountDown=subType*2+4;
			if (aiCountDown>32) { aiCountDown=32; }
			
			energy=subType+2;
			if (energy>12) { energy=12; }
		break;
		case bWIZARD:
			// Wizard bolts always move at speed 80. Below subType 6 they are small and
			// translucent. From 6 to 9 they use four directional frames. From 10 up they use a
			// 16x11 or 11x16 frame, and the position is nudged back 2 pixels to centre it.
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			xSpeed=(int)((mtargetX/length) * 80);
			ySpeed=(int)((mtargetY/length) * 80);

			if (subType<6)
			{
				w=4;h=4;
				xOffset=36;
				yOffset=0;
				alpha=200;
			} else
			if (subType<10)
			{
				w=8;h=8;
				xOffset=36;
				yOffset=12;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset=36;
					} else
					{
						xOffset+=8;
					}
				} else
				{
					if (ySpeed<0)
					{
						xOffset=36+16;
					} else
					{
						xOffset+=24;
					}
				}				
			} else
			{
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					w=16;h=11;
					y-=2;
					yOffset=41;
					if (xSpeed<0)
					{
						xOffset=37;
					} else
					{
						xOffset=54;
					}
				} else
				{
					w=11;h=16;
					x-=2;
					yOffset=57;
					if (ySpeed<0)
					{
						xOffset=0;
					} else
					{
						xOffset=11;
					}
				}	
			}
			
			// Lifetime caps at 18 from subType 8, and damage caps at 10 from subType 7.
			aiCountDown=subType*2+2;
			if (aiCountDown>18) { aiCountDown=18; }
			
			energy=subType+3;
			if (energy>10) { energy=10; }
		break;
		case bROGUE:
			// Rogue tiers are below 4, 4 to 5, and 6 up. Lifetime `subType*2+12` caps at 24 from
			// subType 6.
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			xSpeed=(int)((mtargetX/length) * 80);
			ySpeed=(int)((mtargetY/length) * 80);

			if (subType<4)
			{
				w=6;h=10;
				xOffset=55;
				yOffset=0;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset+=6;
					}
				} else
				{
					xOffset+=12;
				}
			} else
			if (subType<6)
			{
				w=6;h=16;
				xOffset=0;
				yOffset=41;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset+=6;
					}
				} else
				{
					xOffset+=12;
				}
			} else
			{
				w=6;h=16;
				xOffset=18;
				yOffset=41;
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset+=6;
					}
				} else
				{
					xOffset+=12;
				}
			}
			
			aiCountDown=subType*2+12;
			if (aiCountDown>24) { aiCountDown=24; }
			
			energy=subType+1;
			if (energy>16) { energy=16; }
		break;	
		case bFIRE:
			// The damage of 2 set here is replaced on every tick by `update`, which derives it
			// from the dungeon level. Lifetime caps at 48 from subType 11.
			w=4;h=4;
			xOffset=40;
			yOffset=0;
			
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			xSpeed=(int)((mtargetX/length) * 80);
			ySpeed=(int)((mtargetY/length) * 80);
			aiCountDown=subType*4+4;
			if (aiCountDown>48) { aiCountDown=48; }
			
			alpha=200;
			
			energy=2;
		break;	
		case bLIGHTNING:
			// invisible strike area, position given in tiles
			x=sx<<4;
			y=sy<<4;
			// `update` removes this area on its first tick, so its box exists for one
			// player-overlap test only.
			w=24;h=24;
			visible=false;
			
			energy=32;
		break;
		case bFLAME:
			
			// Flames do not move. Sub-type 0 picks one of three 6-pixel-wide frames starting at
			// 79, and sub-type 1 starts its growth animation at 96.
			switch (subType)
			{
			case 0:
				w=6;h=8;
				xOffset=79+(myCanvas.getRandom(3)*6);
				yOffset=159;
				xSpeed=0;ySpeed=0;
				aiCountDown=6;
				
				energy=16;
				
				animDelay=2;
				SpriteSet=1;
			
			break;
			case 1:
				w=9;h=11;
				xOffset=96;
				yOffset=159;
				xSpeed=0;ySpeed=0;
				aiState=0;
				aiCountDown=16;
				
				energy=24;
				
				animDelay=2;
				SpriteSet=1;
			
			break;
	
			}
			
			// The early return skips the shared fixed-point setup at the end of `init`, which is
			// why these two lines repeat it here.
			floatX=x<<4;
			floatY=y<<4;
			
			return;
			
		case bKRAKEN:
			w=6;h=6;
			xOffset=48;
			yOffset=20;
			
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			xSpeed=(int)((mtargetX/length) * 80);
			ySpeed=(int)((mtargetY/length) * 80);
			aiCountDown=subType*4+4;
			if (aiCountDown>48) { aiCountDown=48; }
			
			alpha=200;
			
			energy=1;
		break;

		// For the player, `energy` runs from 16 plus 4 per sub-type and is spent as lifetime. A
		// monster's rune instead uses `subType` as its damage.
		case bFIRERUNE:
			w=8;h=8;
			xOffset=8;
			yOffset=23;
			xSpeed=0;
			ySpeed=0;
			
			
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			i=subType*4+60;
			if (i>80) { i=80; }
			xSpeed=(int)((mtargetX/length) * i);
			ySpeed=(int)((mtargetY/length) * i);
			
			aiCountDown=16;
			
			energy=16+(4*subType);
			if (bOwner==OWNER_MONSTER) { energy=subType; }
			animDelay=2;
			SpriteSet=1;
			
		break;
		
		case bROCKDEBRI:
			w=5;h=5;
			// Picks one of four 5x5 debris frames in the 2x2 grid at x 86 or 91 and y 0 or 5;
			// `update` then cycles through them.
			xOffset=86 + (myCanvas.getRandom(2)*5);
			yOffset=0 + (myCanvas.getRandom(2)*5);
			xSpeed=0;
			ySpeed=0;
			
			
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			i=subType*4+60;
			if (i>80) { i=80; }
			xSpeed=(int)((mtargetX/length) * i);
			ySpeed=(int)((mtargetY/length) * i);
			
			aiCountDown=24;
			
			energy=4;
			
			animDelay=2;
			SpriteSet=6;
			
		break;

		case bENERGY:
			w=4;h=4;
			xOffset=44;
			yOffset=0;
			
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			xSpeed=(int)((mtargetX/length) * 80);
			ySpeed=(int)((mtargetY/length) * 80);
			aiCountDown=subType*4+4;
			if (aiCountDown>48) { aiCountDown=48; }
			
			alpha=200;
			
			energy=2;
		break;	

		case bCOIN:
			w=7;h=5;
			xOffset=36;
			yOffset=7;
			
			if (myCanvas.getRandom(24)<12)
			{
				xOffset=43;
			}
			
			// The coin starts moving up at 4 pixels per tick. `ySpeedInc` stores the speed for its
			// first bounce, and `targetY` fixes the floor at the spawn height in fixed point.
			ySpeed=-64;
			ySpeedInc=ySpeed;
			
			// Horizontal drift of -32 to 32 in steps of 16, which `update` brakes to zero.
			xSpeed=(myCanvas.getRandom(5)-2);
			xSpeed<<=4;
			
			targetY=y<<4;
			
			energy=80;
			aiState=0;
		break;
		
		case bTRIGGER:
			// An invisible 24x24 area that deals no player damage in `update` and lasts three
			// updates: 2, then 1, then 0, when it dies.
			w=24;h=24;
			visible=false;
			
			energy=100;
			aiCountDown=2;
		break;	
		
		case bTHUMB:
			// A square whose side is `subType`, centred on the spawn point; for example, subType
			// 10 spans from `sx-5` to `sx+5`.
			w=subType;h=subType;
			x-=(subType>>1);
			y-=(subType>>1);
			visible=false;
			
			aiCountDown=2;
			
			energy=1;
		break;	
			
			
		
		case bARROW:
			
			// calculate direction
			length=Math.sqrt((mtargetX*mtargetX)+(mtargetY*mtargetY));
			// Speed `subType*4+60` reaches the cap of 80 at subType 5.
			i=subType*4+60;
			if (i>80) { i=80; }
			xSpeed=(int)((mtargetX/length) * i);
			ySpeed=(int)((mtargetY/length) * i);
			
			// Arrow tiers are below 3, 3 to 5, 6 to 9, and 10 up. Each picks its frame from the
			// dominant axis and its sign.
			if (subType<3)
			{
				w=6;h=10;
				xOffset=0;
				yOffset=0;
				
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					if (xSpeed<0)
					{
						xOffset+=6;
					}
				} else
				{
					xOffset+=12;
				}
			} else
			if (subType<6)
			{
				// what is most dominant direction?
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					// horizontal
					w=9;h=7;
					yOffset=13;
					if (xSpeed<0)
					{
						// left
						xOffset=13;
					} else
					{
						// right
						xOffset=4;
					}
					
				} else
				{
					// vertical
					w=7;h=9;
					yOffset=11;
					if (ySpeed<0)
					{
						// UP
						xOffset=29;
					} else
					{
						// down
						xOffset=22;
					}				
				}
			} else
			if (subType<10)
			{
				// what is most dominant direction?
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					// horizontal
					w=9;h=7;
					yOffset=34;
					if (xSpeed<0)
					{
						// left
						xOffset=9;
					} else
					{
						// right
						xOffset=0;
					}
					
				} else
				{
					// vertical
					w=7;h=9;
					yOffset=32;
					if (ySpeed<0)
					{
						// UP
						xOffset=25;
					} else
					{
						// down
						xOffset=18;
					}				
				}				
			} else
			{
				// what is most dominant direction?
				if (Math.abs(xSpeed)>Math.abs(ySpeed))
				{
					// horizontal
					w=9;h=9;
					yOffset=32;
					if (xSpeed<0)
					{
						// left
						xOffset=41;
					} else
					{
						// right
						xOffset=32;
					}
					
				} else
				{
					// vertical
					w=9;h=9;
					yOffset=32;
					if (ySpeed<0)
					{
						// UP
						xOffset=59;
					} else
					{
						// down
						xOffset=50;
					}				
				}			
			}
			
			// track how long you travel
			aiCountDown=subType*4+24;
			// Lifetime caps at 64 from subType 10.
			if (aiCountDown>64) { aiCountDown=64; }
			
			// Damage jumps between tiers: subType 6 gives `(6>>1)+1 = 4`, while subType 7 gives
			// `7+1 = 8`.
			if (subType>6)
			{
				energy=subType+1;
			} else
			{
				energy=(subType>>1)+1;
			}
			
			
		break;
		}
		
		
		// Seeds the fixed-point position; for example, x = 100 becomes 1600.
		floatX=x<<4;
		floatY=y<<4;
		
	}

	/**
	 * Advances the bullet by one tick. The player hit flags are computed first, from the position
	 * left by the previous tick, and each type's branch decides what a hit does.
	 */
	public void update(Player myPlayer, Player myPlayer2, TileMap myWorld)
	{
		boolean hitPlayer1=false;
		boolean hitPlayer2=false;
		
		// The player's hit box is inset to pixels 2 through 14 of its 16-pixel cell. Player-owned
		// bullets never set these flags.
		if ((bOwner>OWNER_PLAYER2) && !myPlayer.died && (myPlayer.x+14>=x) && (myPlayer.x+2<x+w) && (myPlayer.y+14>y) && (myPlayer.y+2<y+h))
		{
			hitPlayer1=true;
		}

		if ((bOwner>OWNER_PLAYER2) && !myPlayer2.died && (myPlayer2.x+14>=x) && (myPlayer2.x+2<x+w) && (myPlayer2.y+14>y) && (myPlayer2.y+2<y+h))
		{
			hitPlayer2=true;
		}
		
		switch (myType)
		{
		case bFIRETURRET:
			floatX+=xSpeed;
			floatY+=ySpeed;
			x=floatX>>4;y=floatY>>4;
			
			// Losing 14 opacity per tick, the shot reaches zero and dies on its 19th tick even if
			// it hits nothing.
			alpha-=14;
			if (alpha<=0) 
			{ 
				alpha=0;
				died=true;
			}
			
			if (aiCountDown>0) 
			{ 
				aiCountDown--; 
			}
			// The wall check first applies on the fifth tick, when the countdown drops from 28 to
			// 27, so the shot can leave the turret's own tile.
			if (aiCountDown<28)
			{
				if (myWorld.isSolidExBullet(x>>4,y>>4))
				{
					aiState=999;
					died=true;
				}
			}			
			if (hitPlayer1)
			{
				// check if player1 has ring
				if (myPlayer.hasRingofFire)
				{
					// Wearing the ring of fire halves the damage, so the turret's energy of 2
					// deals 1.
					myPlayer.decHealth(energy>>1);
				} else
				{
					myPlayer.decHealth(energy);
				}
				died=true;
			}
			if (hitPlayer2)
			{
				// check if player2 has ring
				if (myPlayer2.hasRingofFire)
				{
					myPlayer2.decHealth(energy>>1);
				} else
				{
					myPlayer2.decHealth(energy);
				}
				died=true;
			}				
			
		break;
		case bBARBARIAN:
			// Sub-types 4 and 5 add a trail on every even world tick.
			if ((subType>3) && (subType<6) && (myWorld.worldAge%2==0))
			{
				myCanvas.fxAdd(x,y,9,2);
			} else
			if ((subType>5) && (myWorld.worldAge%2==0))
			{
				// Adds a trail only when xOffset is 22, 34, 46 or 58; other frames add none.
				switch (xOffset)
				{
				case 22:myCanvas.fxAdd(x,y,9,3);break;
				case 34:myCanvas.fxAdd(x,y,9,4);break;
				case 46:myCanvas.fxAdd(x,y,9,5);break;
				case 58:myCanvas.fxAdd(x,y,9,6);break;
				}
			}
			
			floatX+=xSpeed;
			floatY+=ySpeed;
			x=floatX>>4;y=floatY>>4;

			
			// Only the top-left corner's tile is tested against walls.
			if (myWorld.isSolidExBullet(x>>4,y>>4))
			{
				aiState=999;
				died=true;
			}
			
			
			if (aiCountDown>0)
			{
				aiCountDown--;
			} else
			{
				died=true;
			}

			// The sprite spins in the direction of horizontal travel. The wrap keeps the angle in
			// 0 to 360; for example, 352 + 16 = 368 becomes 8.
			if (xSpeed<0)
			{
				rotation-=16;
			} else
			{
				rotation+=16;
			}
			if (rotation>360) { rotation-=360; }
			if (rotation<0) { rotation+=360; }
			
		break;
		case bWARRIOR:
			if ((subType>5) && (myWorld.worldAge%2==0))
			{
				switch (xOffset)
				{
				case 0:myCanvas.fxAdd(x,y,9,3);break;
				case 12:myCanvas.fxAdd(x,y,9,4);break;
				case 24:myCanvas.fxAdd(x,y,9,5);break;
				case 36:myCanvas.fxAdd(x,y,9,6);break;
				}
			}
			
			floatX+=xSpeed;
			floatY+=ySpeed;
			x=floatX>>4;y=floatY>>4;

			
			if (myWorld.isSolidExBullet(x>>4,y>>4))
			{
				aiState=999;
				died=true;
			}
			
			
			if (aiCountDown>0)
			{
				aiCountDown--;
			} else
			{
				died=true;
			}

			if (xSpeed<0)
			{
				rotation-=16;
			} else
			{
				rotation+=16;
			}
			if (rotation>360) { rotation-=360; }
			if (rotation<0) { rotation+=360; }
			
		break;
		case bWIZARD:
			defaultArrow(myWorld);
			if (subType<4)
			{
				myCanvas.fxAdd(x,y,6,0);
			}
		break;
		case bROGUE:
			// The trail effect is added before moving, at the previous position, and carries the
			// current spin angle.
			if ((subType>=6) && (myWorld.worldAge%2==0))
			{
				myCanvas.fxAdd(x,y,28,rotation);
			}
			defaultArrow(myWorld);
			
			if (xSpeed<0)
			{
				rotation-=16;
			} else
			{
				rotation+=16;
			}
			if (rotation>360) { rotation-=360; }
			if (rotation<0) { rotation+=360; }
		break;
		case bFIRE:
			// Damage grows with depth; for example, dungeon level 5 gives `(5>>1)+1 = 3`, or 1
			// with the ring.
			energy=(myWorld.dungeonLevel>>1)+1;
			
			defaultArrow(myWorld);
			
			myCanvas.fxAdd(x,y,6,1);
			
			if (hitPlayer1)
			{
				// check if player1 has ring
				if (myPlayer.hasRingofFire)
				{
					myPlayer.decHealth(energy>>1);
				} else
				{
					myPlayer.decHealth(energy);
				}
				died=true;
			}
			if (hitPlayer2)
			{
				// check if player2 has ring
				if (myPlayer2.hasRingofFire)
				{
					myPlayer2.decHealth(energy>>1);
				} else
				{
					myPlayer2.decHealth(energy);
				}
				died=true;
			}
		break;	
		case bLIGHTNING:
			// strike effect only where there is no wall
			if (!myWorld.isWall((x+4)>>4,(y+4)>>4))
			{
				myCanvas.fxAdd(x+4,y+4,11,100);
			}
			// Lightning lives for exactly one update.
			died=true;
		break;
		case bFLAME:
			switch (subType)
			{
			case 0:
				// `animDelay` counts 2, 1, 0, so the frame changes every third tick. Six changes
				// end the flame after 18 ticks, and an overlapping player loses 1 health on each
				// tick.
				if (animDelay>0)
				{
					animDelay--;
				} else
				{
					animDelay=2;
					xOffset=79+(myCanvas.getRandom(3)*6);
					aiCountDown--;
					if (aiCountDown==0) { died=true; }
				}
				if (hitPlayer1)
				{
					myPlayer.decHealth(1);
				}
				if (hitPlayer2)
				{
					myPlayer2.decHealth(1);
				}
			return;
			case 1:
				// Phase 0 waits 16 ticks, then steps the frame by 9 every third tick: 96, then
				// 105, then 114, then 123, which clamps to 115. Phase 2 then holds for 16 ticks
				// before the flame dies in four puffs of smoke.
				if (aiState==0)
				{
					if (aiCountDown>0)
					{
						aiCountDown--;
					} else
					{
						if (animDelay>0)
						{
							animDelay--;
						} else
						{
							xOffset+=9;
							animDelay=2;
							if (xOffset>=115)
							{
								xOffset=115;
								aiState=2;
								aiCountDown=16;
							}
						}
					}
				} else
				{
					if (aiCountDown>0)
					{
						aiCountDown--;
						
					} else
					{
						died=true;
						// spawn some smoke
						int i=4;
						while (--i>=0)
						{
							myCanvas.fxAdd((x)+myCanvas.getRandom(w),(y)+myCanvas.getRandom(h),7,0);
						}
						
					}
				}
				
				if (hitPlayer1)
				{
					myPlayer.decHealth(2);
				}
				if (hitPlayer2)
				{
					myPlayer2.decHealth(2);
				}
			return;
			}
			
		// Reached only for flame sub-types other than 0 and 1.
		break;
			
		case bFIRERUNE:
			
			floatX+=xSpeed;
			floatY+=ySpeed;
			y=floatY>>4;
			x=floatX>>4;			
			
			if (myWorld.isSolidExBullet(x>>4,y>>4))
			{
				died=true;
			}

			// A monster's rune lives 16 ticks and deals its energy on contact. Any other owner's
			// rune spends `energy` as lifetime and dies one tick after it reaches zero.
			if (bOwner==OWNER_MONSTER)
			{
				if (aiCountDown>0)
				{
					aiCountDown--;
				} else
				{
					died=true;
				}
					
				
				if (hitPlayer1)
				{
					myPlayer.decHealth(energy);
					died=true;
				}
				if (hitPlayer2)
				{
					myPlayer2.decHealth(energy);
					died=true;
				}
			} else
			{
				if (energy>0)
				{
					energy--;
				} else
				{
					died=true;
				}
			}

		break;	
		
		case bROCKDEBRI:
			
			floatX+=xSpeed;
			floatY+=ySpeed;
			y=floatY>>4;
			x=floatX>>4;			
			
			if (myWorld.isSolidExBullet(x>>4,y>>4))
			{
				died=true;
			}

			// Walks the 2x2 frame grid: x goes 86, 91, then wraps back to 86 while y steps 0, 5,
			// 0.
			xOffset+=5;
			if (xOffset>91)
			{
				xOffset=86;
				yOffset+=5;
				if (yOffset>5)
				{
					yOffset=0;
				}
			}

			if (aiCountDown>0)
			{
				aiCountDown--;
			} else
			{
				died=true;
			}
				
			
			if (hitPlayer1)
			{
				myPlayer.decHealth(energy);
				died=true;
			}
			if (hitPlayer2)
			{
				myPlayer2.decHealth(energy);
				died=true;
			}

		break;	
		
		case bENERGY:
			// Damage grows every 16 dungeon levels; for example, level 20 gives `(20>>4)+3 = 4`.
			energy=(myWorld.dungeonLevel>>4)+3;
			
			floatX+=xSpeed;
			floatY+=ySpeed;
			x=floatX>>4;y=floatY>>4;
			
			if (aiCountDown>0)
			{
				aiCountDown--;
			} else
			{
				died=true;
			}
				
			myCanvas.fxAdd(x,y,6,1);
			
			if (hitPlayer1)
			{
				myPlayer.decHealth(energy);
				died=true;
			}
			if (hitPlayer2)
			{
				myPlayer2.decHealth(energy);
				died=true;
			}
		break;	

		case bKRAKEN:
			
			floatX+=xSpeed;
			floatY+=ySpeed;
			x=floatX>>4;y=floatY>>4;
			
			if (aiCountDown>0)
			{
				aiCountDown--;
			} else
			{
				died=true;
			}
				
			myCanvas.fxAdd(x,y,7,6+myCanvas.getRandom(2));
			
			if (hitPlayer1)
			{
				myPlayer.decHealth(energy);
				died=true;
			}
			if (hitPlayer2)
			{
				myPlayer2.decHealth(energy);
				died=true;
			}
		break;

		
		
		case bCOIN:
		
			if (hitPlayer1)
			{
				myPlayer.plCoins++;
				myCanvas.fxAdd(x+1,y-4,15,1);
				died=true;
				aiState=800;
			}
			if (hitPlayer2)
			{
				myPlayer.plCoins++;
				myCanvas.fxAdd(x+1,y-4,15,1);
				died=true;
				aiState=800;
			}

			// On reaching the floor, the coin bounces with the stored speed, and the store halves
			// each time: -64, -32, -16 and so on. Once halving gives -1 or more, the store drops
			// to 0, after which the coin no longer bounces.
			floatY+=ySpeed;
			if (floatY>=targetY)
			{
				floatY=targetY;
				ySpeed=ySpeedInc;
				ySpeedInc>>=1;
				if (ySpeedInc>=-1)
				{
					ySpeedInc=0;
				}
			}
			// Gravity adds 16 per tick until the fall speed reaches 64, which is 4 pixels per
			// tick.
			if (ySpeed<64)
			{
				ySpeed+=16;
			}
			y=floatY>>4;			

			
			floatX+=xSpeed;
			
			// Friction of 16 per tick stops the largest initial drift of ±32 within two ticks.
			if (xSpeed>0)
			{
				xSpeed-=16;
				if (xSpeed<0) { xSpeed=0; }
			} else
			if (xSpeed<0)
			{
				xSpeed+=16;
				if (xSpeed>0) { xSpeed=0; }
			}
			
			x=floatX>>4;
			
			if (myWorld.isSolidExBullet(x>>4,y>>4))
			{
				// impact rock
				died=true;
			}
			
			// Starting from 80, the coin dies on its 81st update.
			if (energy>0)
			{
				energy--;
			} else
			{
				died=true;
			}
			// In the last 16 ticks the coin blinks, hidden for two ticks and then shown for two.
			if ((energy<=16) && (energy%4>=2))
			{
				visible=false;
			} else
			{
				visible=true;
			}
		break;
		
		case bTHUMB:
			// Damage applies on every tick of overlap, across the three ticks that the countdown
			// from 2 allows.
			if (hitPlayer1)
			{
				myPlayer.decHealth(energy);
			} 
			if (hitPlayer2)
			{
				myPlayer2.decHealth(energy);
			}
			if (aiCountDown>0)
			{
				aiCountDown--;
			} else
			{
				died=true;
			}
		break;
		
		case bTRIGGER:
			if (aiCountDown>0)
			{
				aiCountDown--;
			} else
			{
				died=true; 
			}	
		break;
		
		case bARROW:
			if ((subType>3) && (myWorld.worldAge%2==0))
			{
				myCanvas.fxAdd(x,y,9,2);
			}
		
			defaultArrow(myWorld);
			
		break;
		}
		
		
	}
	
	/**
	 * Shared straight-line motion for arrow-like types. It moves by the speed, ends the bullet in
	 * a wall tile or when the countdown has already reached zero, and otherwise decrements the
	 * countdown.
	 */
	public final void defaultArrow(TileMap myWorld)
	{
		
		floatX+=xSpeed;
		floatY+=ySpeed;
		x=floatX>>4;y=floatY>>4;

		
		if (myWorld.isSolidExBullet(x>>4,y>>4))
		{
			aiState=999;
			died=true;
		}
		
		
		if (aiCountDown>0)
		{
			aiCountDown--;
		} else
		{
			died=true;
		}
			
	}
	
	/**
	 * Only marks this bullet as ended. Any damage to the monster is not applied in this method.
	 */
	public final void hitMonster(Monster myMonster)
	{
		died=true;
	}

	/**
	 * Tests the monster's full box against the bullet's full box, whereas player tests in `update`
	 * use the player's inset box.
	 */
	public final boolean collidesWith(Monster myMonster)
	{
		boolean collide=false;
		int right, bottom;
		
		// Bullets owned by anyone still hit monsters. Edges are inclusive, so boxes that only
		// touch collide.
		if (bOwner==OWNER_MONSTER)
		{
			// Monster
			return false;
		}

		// set the right and bottom edges of the bullet
		right=x+w;
		bottom=y+h;

		// x,y is the upper left corner
		if (
			(myMonster.x<=right) && 
			(myMonster.x+myMonster.w >= x) && 
			(myMonster.y <= bottom) && 
			(myMonster.y+myMonster.h >= y)
			)
		{
			collide=true;	
		}
		
		return collide;
	}	
	
}
