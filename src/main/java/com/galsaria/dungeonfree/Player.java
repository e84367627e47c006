/*
 * Holds one player's state and runs it once per frame: stats, stick input, movement with tile
 * collision, facing, firing and rune spells. A frame is expected to call monsterNear for each
 * monster first, which records the nearest reachable target, and then update, which moves, aims
 * and fires at that target and clears it again. Position is kept twice: x and y as whole pixels,
 * and floatX and floatY scaled by 16 so that small speeds can build up. Sounds and effects are
 * raised as do... flags or through myCanvas calls rather than played here. newLife resets the
 * character and gameReset resets per-level state.
 */
package com.galsaria.dungeonfree;

import android.graphics.Rect;

public class Player {
	public static final int PL_NONE = 0;
	public static final int PL_LIGHTNING = 1;
	public static final int PL_FIRE = 2;

	int playerID;

	/**
	 * Static, so a single pair of Rects is shared by every Player instance.
	 */
	static Rect src = new Rect();
	static Rect dest = new Rect();

	int x;
	int y;

	/**
	 * Speeds are in floatX/floatY units, so a speed of 16 moves one pixel per frame.
	 */
	int xSpeed;
	int ySpeed;

	/**
	 * The first stick drives movement (speed is three times the offset); the second stick aims
	 * only when twinStick is set.
	 */
	int stickOffsetX;
	int stickOffsetY;
	int stick2OffsetX;
	int stick2OffsetY;
	boolean isAnalog = false;
	boolean twinStick = false;

	/**
	 * Aim point filled in by monsterNear; a value of -1 means no target, and update resets it to
	 * -1 at the end of each frame.
	 */
	int nearMonsterX;
	int nearMonsterY;
	/**
	 * Manhattan distance to the recorded target, or -1 when none is recorded yet.
	 */
	int nearBy;

	int xOffset;
	int yOffset;
	int FrameDelay;
	/**
	 * Position times 16; x = floatX>>4, so a speed of 8 moves one pixel every two frames.
	 */
	int floatX;
	int floatY;

	int targetX;
	int targetY;

	int actionDelay;
	int myDirection;
	int maxSpeed;

	boolean actionPressed;
	boolean actionReleased;
	boolean downPressed;
	boolean upPressed;
	boolean leftPressed;
	boolean rightPressed;
	boolean blockPlayerMovement;

	boolean doShootSound;
	boolean doHitSound;
	boolean doTeleportSound;
	boolean doPickupSound;
	boolean doLevelUp;
	boolean doAbouttoDieSound;

	int liveAmmoMax;
	int liveAmmoCount;

	int hitFlash;
	boolean died;
	int diedCountDown; // countdown after death
	boolean visible;


	// player character stats
	int plLevel;

	int plScore;
	int plHealth;
	int plMaxHealth;
	int visualHealth;
	int plExperience;
	int visualXP;
	int plNextLvlUp;
	int plKeys;
	int plTotalLoot;
	int plTotalSlayed;
	int plCoins;
	int plKillcount;
	int plKillcountShake;
	int plCyclopEyes;

	int plClass;

	int plRune;
	int plRuneEnergy;
	int plRuneMaxEnergy;
	int plRuneX;
	int plRuneY;
	int plRuneXSpd;
	int plRuneYSpd;

	// duration based stuff

	int hasRegen;
	int hasCloack;
	int hasShield;
	int hasShieldMax;
	int hasShieldType; // 0=weak 1=medium 2=large
	boolean hasRingofFire;
	boolean hasResurrect;

	// earned/resources stuff

	boolean hasCup;
	boolean hasLensSecret;

	// items with bars
	int specialItemBar;
	int specialItemValue;
	boolean specialItemFill;


	boolean NextAvatarLine;
	boolean lastPlayer;

	/**
	 * Sets max health to 100 whatever the class; setMaxHealth applies the class value. plClass and
	 * position are left as they are.
	 */
	public final void newLife () { // hard reset of values (everything from zero!)

		plScore = 0;
		plLevel = 1;
		plMaxHealth = 100;
		plHealth = plMaxHealth;
		plExperience = 0;
		// Level 1 gives 128 * 2 = 256 experience for the next level, the same formula
		// addExperience uses.
		plNextLvlUp = 128 * (plLevel<<1);
		plKeys = 0;
		plCyclopEyes = 0;
		plTotalLoot = 0;
		plTotalSlayed = 0;


		hasRegen = 0;
		hasCloack = 0;
		hasShield = 0;
		hasResurrect = false;

		plCoins = 0;
		plKillcount = 0;
		visualHealth = 0;
		visualXP = 0;

		hasCup = false;
		hasLensSecret = false;

		specialItemFill = false;

		died = false;
		visible = true;

		// Called after plLevel is reset, so any level-based rune energy would start from level 1;
		// PL_NONE gives zero energy.
		setRune(Player.PL_NONE);

		lastPlayer = false;
	}

	/**
	 * Class 1 gets 200 and every other class 100, and health is refilled to match.
	 */
	public final void setMaxHealth() {
		plMaxHealth = 100;
		if (plClass == 1){ // CLASS_WIZARD
			plMaxHealth = 200;
		}
		plHealth = plMaxHealth;
	}

	/**
	 * Takes tile coordinates: tile (3,5) becomes pixel (48,80) and float position (768,1280).
	 */
	public final void gameReset(int _x, int _y){
		// reset bits from previous level
		x = _x<<4;
		y = _y<<4;
		NextAvatarLine = false;
		floatX = x<<4;
		floatY = y<<4;
		nearMonsterX = -1;
		nearMonsterY = -1;
		nearBy = -1;
		xOffset = 0;
		yOffset = 0;
		FrameDelay = 0;

		doShootSound = false;
		doHitSound = false;
		// Set to true on each level start, unlike the other sound flags, which are cleared.
		doTeleportSound = true;
		doPickupSound = false;
		doLevelUp = false;
		doAbouttoDieSound = false;

		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		actionPressed = false;
		// Starts as released so the first press counts as fresh.
		actionReleased = true;
		blockPlayerMovement = false;

		actionDelay = 0;
		myDirection = 0;
		hitFlash = 0;

	}

	public final void addScore(int value){
		plScore += value;
	}

	/**
	 * Keys stop at 9. Only the first key, going from 0 to 1, adds an effect at the exit door
	 * position.
	 */
	public final void addKey(TileMap myWorld){
		if (plKeys != 9){
			if (plKeys == 0){
				myCanvas.fxAdd(myWorld.exitDoorX+4, myWorld.exitDoorY, 14, 4);
			}
			plKeys++;
		}
	}
	public final void useKey(int value){
		plKeys -= value;
	}

	/**
	 * Adds the level on top of value: at level 3, value 10 heals 13. The result is capped at
	 * plMaxHealth.
	 */
	public final void addHealth(int value){
		plHealth += (plLevel+value);

		if (value<30){
			myCanvas.fxAdd(x+9, y, 2, value);
		}

		if (plHealth > plMaxHealth){
			plHealth = plMaxHealth;
		}
	}

	/**
	 * Levels up only when this call takes experience from below the threshold to at or above it.
	 * Experience then restarts at 0, so surplus is dropped: at level 1 (threshold 256), 250 + 10
	 * gives level 2 with 0 experience. Max health rises by 20, but current health does not change.
	 */
	public final void addExperience(int value){
		int tExp = plExperience;
		plNextLvlUp = 128 * (plLevel<<1);
		plExperience += value;
		if (tExp < plNextLvlUp && plExperience >= plNextLvlUp){
			plLevel++;
			doLevelUp = true;
			plExperience = 0;
			visualXP =0;
			plMaxHealth +=20;
		}
	}

	/**
	 * Energy grows with level and depends on class. Lightning gives a warrior 12 per level,
	 * classes 1 and 4 3 per level, class 2 8 per level, and any other class 9 per level. Fire
	 * gives 48, 16, 32 and 64 per level respectively. An rType outside the three constants keeps
	 * energy at 16 and leaves plRuneMaxEnergy unchanged.
	 */
	public final void setRune(int rType){
		plRune = rType;
		plRuneEnergy = 16;
		switch (plRune){
			case PL_NONE: plRuneEnergy = 0; plRuneMaxEnergy = plRuneEnergy; break;
			case PL_LIGHTNING: {
				if (plClass == 0){ // CLASS_WARRIOR
					plRuneEnergy = (plLevel<<3)+(plLevel<<2);
				} else
				if (plClass == 1 || plClass == 4){ // CLASS_WIZARD CLASS_PRIEST
					plRuneEnergy = (plLevel<<1) + plLevel;
				} else
				if (plClass == 2){ // CLASS_PYSCHO
					plRuneEnergy = (plLevel<<3);
				} else {
					// ranger
					plRuneEnergy = (plLevel<<3) + plLevel;
				}
				plRuneMaxEnergy = plRuneEnergy;
			}
			break;
			case PL_FIRE: {

				plRuneEnergy = (plLevel<<6);

				if (plClass == 0){ // CLASS_WARRIOR
					plRuneEnergy = (plLevel<<3)*6;
				} else
				if (plClass == 1 || plClass == 4){ // CLASS_WIZARD plClass == CLASS_PRIEST
					plRuneEnergy = (plLevel<<4);
				} else
				if (plClass == 2){ // CLASS_PYSCHO
					plRuneEnergy = (plLevel<<5);
				} else {
					// ranger
					plRuneEnergy = (plLevel<<6);
				}

				plRuneMaxEnergy = plRuneEnergy;
			}
			break;
		}

		// Starts the fire-rune sweep vector 16 pixels toward the facing direction (0 is +x, 1 is
		// -x, 2 is -y, 3 is +y), with step signs that set the sweep direction.
		switch (myDirection){
			case 0: plRuneX = 16; plRuneY = 0; plRuneYSpd = 2; plRuneXSpd = 2; break;
			case 1: plRuneX = -16; plRuneY = 0; plRuneYSpd = -2; plRuneXSpd = 2; break;
			case 2: plRuneX = 0; plRuneY = -16; plRuneYSpd = 2; plRuneXSpd = 2; break;
			case 3: plRuneX = 0; plRuneY = 16; plRuneYSpd = -2; plRuneXSpd = -2; break;
		}
	}

	/**
	 * Moves the displayed health and XP one point per frame toward the real values, so bars
	 * animate rather than jump.
	 */
	public final void update(TileMap myWorld){
		if (visualHealth>plHealth){
			visualHealth--;
		} else
		if (visualHealth<plHealth){
			visualHealth++;
		}

		if (visualXP>plExperience){
			visualXP--;
		} else
		if (visualXP<plExperience){
			visualXP++;
		}

		if (hitFlash>0){
			hitFlash--;
		}

		if (died){
			if (diedCountDown>0){
				diedCountDown--;
			}
		} else {
			// Speed is three times the stick offset: an offset of 5 gives 15.
			xSpeed = stickOffsetX<<1;
			ySpeed = stickOffsetY<<1;
			xSpeed +=stickOffsetX;
			ySpeed +=stickOffsetY;

			// With a target recorded, the player faces along the larger axis of the gap to it.
			// Otherwise it faces along the larger axis of its own speed. yOffset takes the
			// matching row 0, 12, 24 or 36 for directions 0 to 3.
			if (nearMonsterX>0 && nearBy> 0){
				if (Math.abs(nearMonsterX - x)>Math.abs(nearMonsterY-y)){
					// target is horizontal
					if (nearMonsterX-x < 0){
						yOffset = 12;
						myDirection = 1;
					} else
					if (nearMonsterX-x > 0){
						yOffset = 0;
						myDirection = 0;
					}
				} else {
					// target is vertical
					if (nearMonsterY-y < 0){
						yOffset = 24;
						myDirection = 2;
					} else
					if (nearMonsterY-y > 0){
						yOffset = 36;
						myDirection = 3;
					}
				}

			} else {

				if (Math.abs(xSpeed)>Math.abs(ySpeed)){
					if (xSpeed < 0){
						yOffset = 12;
						myDirection = 1;
					} else
					if (xSpeed > 0){
						yOffset = 0;
						myDirection = 0;
					}
				} else {
					if (ySpeed<0){
						yOffset = 24;
						myDirection = 2;
					} else
					if (ySpeed > 0){
						yOffset = 36;
						myDirection = 3;
					}
				}
			}
			// dead zone on stick input

			if (isAnalog){
				if (xSpeed < 0 && xSpeed > -4){
					xSpeed = 0;
				} else
				if (xSpeed > 0 && xSpeed < 4){
					xSpeed = 0;
				}

				if (ySpeed < 0 && ySpeed > -4){
					ySpeed = 0;
				} else
				if (ySpeed > 0 && ySpeed < 4){
					ySpeed = 0;
				}
			} else {

				if (xSpeed < 0 && xSpeed > -16){
					xSpeed = 0;
				} else
				if (xSpeed > 0 && xSpeed < 16){
					xSpeed = 0;
				}

				if (ySpeed < 0 && ySpeed > -16){
					ySpeed = 0;
				} else
				if (ySpeed > 0 && ySpeed < 16){
					ySpeed = 0;
				}
			}

			// Every 33rd frame outside quests and shops, the cloak counts down and regen heals
			// through addHealth(1). That heal is plLevel+1 and also adds an effect.
			if (!myWorld.inQuest && !myWorld.inShop && (myWorld.worldAge%33) == 0){
				if (hasCloack>0){
					hasCloack--;
				}
				if (hasRegen>0 && plHealth<plMaxHealth){
					hasRegen--;
					addHealth(1);
				}
			}

			// Base speed by class, plus 4 per level, capped at 56, and the co-op penalty comes
			// after the cap. A warrior at level 3 gets 48+12=60, capped to 56, and 44 in co-op. A
			// class value outside 0 to 4 keeps the previous base.
			switch (plClass){
				case 0: // CLASS_WARRIOR
					maxSpeed = 48;
				break;
				case 1: // CLASS_WIZARD
					maxSpeed = 40;
				break;
				case 2: // CLASS_PYSCHO
					maxSpeed = 40;
				break;
				case 3: // CLASS_RANGER
					maxSpeed = 48;
				break;
				case 4: // CLASS_PRIEST
					maxSpeed = 36;
				break;
			}

			maxSpeed += (plLevel<<2);
			if (maxSpeed>56){
				maxSpeed = 56;
			}
			if (myWorld.isCoop){
				maxSpeed -=12;
			}
			if (xSpeed < -maxSpeed){
				xSpeed = -maxSpeed;
			} else
			if (xSpeed > maxSpeed){
				xSpeed = maxSpeed;
			}

			if (ySpeed < -maxSpeed){
				ySpeed = -maxSpeed;
			} else
			if (ySpeed > maxSpeed){
				ySpeed = maxSpeed;
			}

			blockPlayerMovement = false;

			// movement and animations
			if (FrameDelay>0){
				FrameDelay--;
			} else {
				if (xSpeed == 0 && ySpeed == 0){
					FrameDelay = 8;
				} else {
					FrameDelay = 4;
				}
				if (xOffset == 0){
					xOffset = 12;
				} else {
					xOffset = 0;
				}
			}

			// Y is resolved before X, so each axis is checked against tiles on its own.
			floatY += ySpeed;
			y = floatY >>4;

			// Keeps the player between 6 pixels inside the top and 16 pixels inside the bottom of
			// the visible area.
			if (y < myWorld.worldOffsetY+6){
				y = myWorld.worldOffsetY+6;
				floatY = y <<4;
			}
			if (y > myWorld.worldOffsetY+myWorld.displayH-16){
				y = myWorld.worldOffsetY+myWorld.displayH-16;
				floatY = y <<4;
			}

			// The hitbox spans pixel columns x+1 to x+11, and both edge columns are tested against
			// 16-pixel tiles.
			int tx = (x+1)>>4;
			int tx2 = (x+11)>>4;
			int tmp;

			// Moving up checks the row at y and, on a solid tile, snaps y to that tile's bottom:
			// y=40 is row 2, which snaps y to 48. Zero or downward speed checks the row at y+12
			// and snaps y to the tile top minus 12.
			if (ySpeed < 0){
				tmp = y>>4;
				if (tmp >= 0 && tmp <= TileMap.tileMapH){
					if (tx >=0 && tx2 <= TileMap.tileMapW){
						if (myWorld.isSolid(tx, tmp) || myWorld.isSolid(tx2, tmp)){
							ySpeed = 0;
							y = ((tmp << 4) + 16 );
							floatY = y<<4;
						}
					}
				}
			} else {
				tmp = (y+12)>>4;
				if (tmp >= 0 && tmp < TileMap.tileMapH){
					if (tx >=0 && tx < TileMap.tileMapW){
						if (myWorld.isSolid(tx, tmp) || myWorld.isSolid(tx2, tmp)){
							ySpeed = 0;
							y = (tmp << 4) - 12;
							floatY = y<<4;
						}
					}
				}
			}


			// calculate movement against map and display edges on X axis
			floatX += xSpeed;
			x = floatX >>4;

			if (x < myWorld.worldOffsetX+6){
				x = myWorld.worldOffsetX+6;
				floatX = x <<4;
			}
			if (x > myWorld.worldOffsetX+myWorld.displayW-16){
				x = myWorld.worldOffsetX+myWorld.displayW-16;
				floatX = x <<4;
			}

			// The X test uses rows y+1 and y+11. Moving left checks column x>>4 and snaps to the
			// tile's right edge. Moving right checks column (x+12)>>4 and snaps to the tile's left
			// edge minus 12.
			tmp = (y+1)>>4;
			int tmp2 = (y+11)>>4;
			if (xSpeed < 0){
				tx = x>>4;
				if (tx >=0 && tx < TileMap.tileMapW){
					if (tmp>=0 && tmp < TileMap.tileMapH){
						if (myWorld.isSolid(tx, tmp)){
							x = ((tx << 4) + 16 );
							floatX = x<<4;
							xSpeed = 0;
							// The column is recomputed after a snap, so the lower-row check tests
							// the new position.
							tx = x>>4;
						}
					}
					if (tmp2>=0 && tmp2 < TileMap.tileMapH){
						if (myWorld.isSolid(tx, tmp2)){
							x = ((tx << 4) + 16 );
							floatX = x<<4;
							xSpeed = 0;
						}
					}
				}
			} else
			if (xSpeed > 0){
				tx = (x+12)>>4;
				if (tx >=0 && tx < TileMap.tileMapW){
					if (tmp>=0 && tmp < TileMap.tileMapH){
						if (myWorld.isSolid(tx, tmp)){
							x = ((tx << 4) - 12);
							floatX = x<<4;
							xSpeed = 0;
							tx = x>>4;
						}
					}
					if (tmp2>=0 && tmp2 < TileMap.tileMapH){
						if (myWorld.isSolid(tx, tmp2)){
							x = ((tx << 4) - 12);
							floatX = x<<4;
							xSpeed = 0;
						}
					}
				}
			}

			x = floatX >>4;
			y = floatY >>4;

			// After the cooldown ends, a press (or twin-stick mode) sets a new delay of class base
			// minus a level bonus, at least 3. A warrior at level 2 gets 6-2=4; a ranger at level
			// 1 gets 4-2=2, raised to 3. liveAmmoMax is set by level and capped per class: a
			// class-1 player at level 3 gets 7, capped to 5.
			if (actionDelay>0){
				actionDelay--;
			} else {

				if (actionPressed||twinStick){
					// fire rate and ammo limit per class
					switch (plClass){
						case 0: // CLASS_WARRIOR
							actionDelay = 6;
							actionDelay -=plLevel;
							liveAmmoMax = plLevel+1;
							if (liveAmmoMax > 6){
								liveAmmoMax = 6;
							}
						break;
						case 1: // CLASS_WIZARD
							actionDelay = 8;
							actionDelay -= plLevel;
							liveAmmoMax = (plLevel<<1)+1;
							if (liveAmmoMax > 5){
								liveAmmoMax = 5;
							}
						break;
						case 2: // CLASS_PYSCHO
							actionDelay = 6;
							liveAmmoMax = plLevel+1;
							if (liveAmmoMax > 6){
								liveAmmoMax = 6;
							}
						break;
						case 3: // CLASS_RANGER
							actionDelay = 4;
							actionDelay -=(plLevel<<1);
							liveAmmoMax = plLevel+1;
							if (liveAmmoMax > 12){
								liveAmmoMax = 12;
							}
						break;
						case 4: // CLASS_PRIEST
							actionDelay = 8;
							liveAmmoMax = (plLevel<<1)+1;
							if (liveAmmoMax > 3){
								liveAmmoMax = 3;
							}
						break;
					}
					if (actionDelay<3){
						actionDelay = 3;
					}

					// The twin-stick aim point is the player position plus the second-stick
					// offset, and facing follows it. When the stick is centred, the earlier aim
					// point is kept.
					if (twinStick){
						if (stick2OffsetX != 0 || stick2OffsetY != 0){
							nearMonsterX = x+stick2OffsetX;
							nearMonsterY = y+stick2OffsetY;

							if (Math.abs(nearMonsterX - x)>Math.abs(nearMonsterY-y)){
								// target is horizontal
								if (nearMonsterX-x < 0){
									yOffset = 12;
									myDirection = 1;
								} else
								if (nearMonsterX-x > 0){
									yOffset = 0;
									myDirection = 0;
								}
							} else {
								// target is vertical
								if (nearMonsterY-y < 0){
									yOffset = 24;
									myDirection = 2;
								} else
								if (nearMonsterY-y > 0){
									yOffset = 36;
									myDirection = 3;
								}
							}

							switch (myDirection){
								case 0: targetX = x+6; targetY = y+1; break;
								case 1: targetX = x+6; targetY = y+1; break;
								case 2: targetX = x; targetY = y-3; break;
								case 3: targetX = x+6; targetY = y+6; break;
							}
						}
					} else
					if (nearMonsterX < 0){
						switch (myDirection){
							case 0:
								nearMonsterX = (x + 32);
								nearMonsterY = y+2;
								targetX = x+6; targetY = y+1;
							break;
							case 1:
								nearMonsterX = (x - 32);
								nearMonsterY = y+2;
								targetX = x+6; targetY = y+1;
							break;
							case 2:
								nearMonsterX = (x);
								nearMonsterY = y-32;
								targetX = x; targetY = y-3;
							break;
							case 3:
								nearMonsterX = x;
								nearMonsterY = y+32;
								targetX = x+6; targetY = y+6;
							break;
						}
					} else {

						switch (myDirection){
							case 0: targetX = x+6; targetY = y+2; break;
							case 1: targetX = x+6; targetY = y+2; break;
							case 2: targetX = x; targetY = y-3; break;
							case 3: targetX = x+6; targetY = y+6; break;
						}
					}

					// add some randomness
					nearMonsterX += (myCanvas.getRandom(8)-4);
					nearMonsterY += (myCanvas.getRandom(8)-4-4);

					// Each class fires its own Bullets type and power, aimed along the vector from
					// the player to the jittered aim point. A shot is added only while
					// liveAmmoCount is below liveAmmoMax, but the delay above applies either way.
					switch (plClass){
						case 0:
							if (liveAmmoCount < liveAmmoMax){
								myCanvas.bulletAdd(playerID-1, Bullets.bARROW, targetX, targetY, plLevel+1, (nearMonsterX-x), (nearMonsterY-y));
							}
						break;
						case 1: // CLASS_WIZARD
							if (liveAmmoCount < liveAmmoMax){
								myCanvas.bulletAdd(playerID-1, Bullets.bWARRIOR, targetX, targetY, plLevel+3, (nearMonsterX-x), (nearMonsterY-y));
							}
						break;
						case 2: // CLASS_PYSCHO
							if (liveAmmoCount < liveAmmoMax){
								myCanvas.bulletAdd(playerID-1, Bullets.bWIZARD, targetX, targetY+4, plLevel+2, (nearMonsterX-x), (nearMonsterY-y));
							}
						break;
						case 3: // CLASS_RANGER
							if (liveAmmoCount < liveAmmoMax){
								myCanvas.bulletAdd(playerID-1, Bullets.bROGUE, targetX, targetY, ((plLevel>>1)+2), (nearMonsterX-x), (nearMonsterY-y));
							}
						break;
						case 4: // CLASS_PRIEST
							if (liveAmmoCount < liveAmmoMax){
								myCanvas.bulletAdd(playerID-1, Bullets.bBARBARIAN, targetX, targetY, (plLevel>>1)+2, (nearMonsterX-x), (nearMonsterY-y));
							}
						break;
					}
				}
			}

			// player spells and runes
			if (!myWorld.inShop && !myWorld.inQuest){
				switch (plRune){
					case PL_NONE: break;
					case PL_LIGHTNING: {
						// Every 16th frame with the button held, places four lightning bullets in
						// the tiles left of, above, right of and below the player's tile. Each
						// burst costs 4 energy for classes 0 and 1, 1 for class 2 and 2 for the
						// rest, and energy never drops below zero.
						if (plRuneEnergy>0 && (myWorld.worldAge%16) == 0){
							if (actionPressed){
								targetX = x>>4;
								targetY = y>>4;

								myCanvas.bulletAdd(playerID-1, Bullets.bLIGHTNING, targetX-1, targetY, plLevel, 0, 0);
								myCanvas.bulletAdd(playerID-1, Bullets.bLIGHTNING, targetX, targetY-1, plLevel, 0, 0);
								myCanvas.bulletAdd(playerID-1, Bullets.bLIGHTNING, targetX+1, targetY, plLevel, 0, 0);
								myCanvas.bulletAdd(playerID-1, Bullets.bLIGHTNING, targetX, targetY+1, plLevel, 0, 0);

								myWorld.shakeCountDown = 8;
								doShootSound = true;

								if (plClass<2){
									plRuneEnergy -=4;
								} else {
									if (plClass == 2){
										plRuneEnergy --;
									} else {
										plRuneEnergy -=2;
									}
								}
								if (plRuneEnergy < 0){
									plRuneEnergy = 0;
								}
							}
						}
					}
					break;
					case PL_FIRE: {
						if (plRuneEnergy>0){
							if (actionPressed){
								// While held, fires each frame along plRuneX and plRuneY. Those
								// values bounce between -16 and 16 in steps of 2, so the stream
								// sweeps back and forth, at one energy per frame.
								myCanvas.bulletAdd(playerID-1, Bullets.bFIRERUNE, x+4, y+4, plLevel, plRuneX, plRuneY);
								if ((myWorld.worldAge%4) == 0){
									doShootSound = true;
								}

								plRuneX+=plRuneXSpd;
								if (plRuneX <= -16){
									plRuneXSpd = 2;
								} else
								if (plRuneX >= 16){
									plRuneXSpd =-2;
								}
								plRuneY +=plRuneYSpd;
								if (plRuneY <= -16){
									plRuneYSpd = 2;
								} else
								if (plRuneY >= 16){
									plRuneYSpd =-2;
								}

								plRuneEnergy--;
								if (plRuneEnergy < 0){
									plRuneEnergy = 0;
								}


							}
						}
					}
					break;
				}
			}
			// Clears the target so the next frame's monsterNear calls start fresh.
			nearMonsterY = -1;
			nearMonsterX = -1;
			nearBy = -1;
			
			targetY = y>>4;
			targetX = x>>4;
		}
	}

	/**
	 * Type 0, 1 or 2 gives 50, 100 or 200 points, doubled for class 0. Any other type keeps the
	 * current shield but still copies it into hasShieldMax.
	 */
	public final void setShield(int value){
		hasShieldType = value;

		switch (hasShieldType){
			case 0:
				if (plClass == 0){ // CLASS_WARRIOR
					hasShield = 100;
				} else {
					hasShield = 50;
				}
			break;
			case 1:
				if (plClass == 0){ // CLASS_WARRIOR
					hasShield = 200;
				} else {
					hasShield = 100;
				}
			break;
			case 2:
				if (plClass == 0){ // CLASS_WARRIOR
					hasShield = 400;
				} else {
					hasShield = 200;
				}
			break;
		}
		hasShieldMax = hasShield;

	}

	/**
	 * Ignored once dead. An active shield takes the whole hit, even if it goes below zero, with no
	 * flash. Otherwise health drops; at zero or below the player dies, hides and starts a 64-frame
	 * countdown.
	 */
	public final void decHealth(int value){
		int tVal;
		if (!died){
			if (hasShield>0){
				hasShield -= value;
				myCanvas.fxAdd(x, y, 2, -value);
			} else {
				tVal = plHealth;
				plHealth -= value;
				hitFlash = 3;

				if (plHealth <=0){
					plHealth = 0;
					died = true;
					diedCountDown = 64;
					visible = false;
					myCanvas.fxAdd(x, y-6, 16, 0);
				}

				// Fires only when this hit crosses 40: going from 45 to 35 triggers it, and 35 to
				// 25 does not.
				if (plHealth <= 40 && tVal > 40) {
					myCanvas.fxAdd(0, 0, 5, 1);
					doAbouttoDieSound = true;
				}

				doHitSound = true;
				myCanvas.fxAdd(x, y, 2, -value);
			}
		}
	}

	/**
	 * Damage depends on monster type: skulls deal their subType, spikes 1, wall spikes 4, and
	 * others 2. Always returns true.
	 */
	public final boolean hitByMonster(Monster tmpMonster){
		// add some fx here
		switch (tmpMonster.myType){
			case Monster.mSKULL:
				decHealth(tmpMonster.subType);
				myCanvas.fxAdd(x+myCanvas.getRandom(12), y+myCanvas.getRandom(12), 7, 0);
				myCanvas.fxAdd(x+myCanvas.getRandom(12), y+myCanvas.getRandom(12), 7, 0);
			break;
			case Monster.mSPIKES:
				decHealth(1);
				myCanvas.fxAdd(x+myCanvas.getRandom(12), y+myCanvas.getRandom(12), 7, 0);
			break;
			case Monster.mWALLSPIKE:
				decHealth(4);
				int i = 10;
				while (--i >= 0){
					myCanvas.fxAdd(x+myCanvas.getRandom(12), y+myCanvas.getRandom(12), 7, 0);
				}
			break;
			default:
				decHealth(2);
				myCanvas.fxAdd(x+myCanvas.getRandom(12), y+myCanvas.getRandom(12), 7, 0);
				myCanvas.fxAdd(x+myCanvas.getRandom(12), y+myCanvas.getRandom(12), 7, 0);
			break;
		}

		return true;
	}

	/**
	 * Counts a monster only if its centre is within 96 pixels on both axes, scoring it by
	 * Manhattan distance: offsets 30 and 40 score 70. A Bresenham walk over tiles from the
	 * player's tile to the monster's top-left tile stops at the first solid tile. The start tile
	 * is checked but the end tile is not. A blocked monster returns false and is not recorded.
	 * Otherwise the lowest score seen this frame becomes the target.
	 */
	public final boolean monsterNear(Monster tmpMonster, TileMap myWorld){
		boolean rValue = false;

		int cyy = tmpMonster.y+(tmpMonster.h>>1);
		int cxx = tmpMonster.x+(tmpMonster.w>>1);

		int dx = Math.abs(cxx-x);
		int dy = Math.abs(cyy-y);

		if (dx <=96 && dy <= 96){
			int distance = dx+dy;

			// check for walls in path
			int x0 = x>>4;
			int y0 = y>>4;
			int x1 = tmpMonster.x>>4;
			int y1 = tmpMonster.y>>4;

			dx = Math.abs(x1-x0);
			dy = Math.abs(y1-y0);
			int sx = x0 < x1 ? 1 : -1;
			int sy = y0 < y1 ? 1 : -1;
			int err = dx-dy;
			int e2;
			boolean isBlocked = false;

			while (!isBlocked){
				if (x0 == x1 && y0 == y1){
					break;
				}
				if (myWorld.isSolid(x0, y0)){
					// add some ammount so we will only focus on non-blocked targets
					distance+=128;
					isBlocked = true;
				}
				e2 = 2*err;
				if (e2>-dy){
					err -= dy;
					x0 +=sx;
				}
				if (e2 < dx){
					err += dx;
					y0 +=sy;
				}
			}

			if (!isBlocked){
				if (distance < nearBy || nearBy == -1){
					nearMonsterX = tmpMonster.x+(tmpMonster.w>>1);
					nearMonsterY = tmpMonster.y+(tmpMonster.h>>1);
					nearBy = distance;
				}
				rValue = true;
			}
		}

		return rValue;
	}
}
