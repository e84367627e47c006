package com.galsaria.dungeonfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import com.galsaria.game.ArcadeCanvas;
import com.galsaria.game.GameHelper;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {
	static int lowDisplayH;
	static int lowDisplayW;

	// create the main game-objects
	static Bitmap[] sprites;

	static int tx;
	static int ty;

	static TileMap myWorld = new TileMap();
	static Monster[] monsterList = new Monster[512];
	
	static DungeonRoom[] roomList = new DungeonRoom[12];
	
	static Rect dest = new Rect();
	static Rect src = new Rect();
	
	int shadeAlpha, shadeTarget;
	
	int animWorld;
	int animScene;
	int animAge;
	int animShakecount;
	
	int popAchievementYTarget;
	int popAchievementID;
	
	static Avatar[] avatarList = new Avatar[16];

	final Handler adHandler = new Handler();
	final Runnable showAds = new Runnable()
	{
		@Override
	    public void run()
	    {
	    	advert.setVisibility(View.VISIBLE);
	    	advert.setFocusable(true);
	    	advert.setClickable(true);
	    }
	};
	
	
	int playerStartX;
	int playerStartY;
	Player myPlayer = new Player();
	Player myPlayer2 = new Player();
	
	
	int popAchievementDelay = 0;
	
	
	public float mainMusicTarget = 0.7f;
	public float shopMusicTarget = 0.0f;
	
	
	int roomID = 0;
	
	
	public final void generateBoss() {
		
		myWorld.fullLit = false;
		
		int x, y;
		
		// The boss tile and boss bitmaps replace sprite slots 2 and 12 before the map is built.
		sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t04);
		sprites[12] = BitmapFactory.decodeResource(res, R.drawable.boss1);
		
		roomID = 0;
		
		for (y = 0; y < 32; y++) {
			for (x = 0; x < 32; x++) {
				myWorld.tileMap[(y * 32) + x] = 1;
			}
		}
		
		// The fog grid is 64 wide, twice the tile grid in each direction.
		for (y = 0; y < (32 * 2); y++) {
			for (x = 0; x < (32 * 2); x++) {
				myWorld.fogMap[(y * 32 * 2) + x] = 0;
			}
		}
		
		
		roomID = 0;
		
		roomList[roomID].w = 12;
		roomList[roomID].h = 8;
		roomList[roomID].x = 7;
		roomList[roomID].y = 4;
		
		for (x = roomList[roomID].x; x < roomList[roomID].x+roomList[roomID].w; x++) {
			for (y = roomList[roomID].y; y < roomList[roomID].y+roomList[roomID].h; y++) {
				myWorld.tileMap[(y * 32) + x] = 0;
			}
		}
		
		
		roomID = 1;
		
		roomList[roomID].w = 3;
		roomList[roomID].h = 4;
		roomList[roomID].x = 10;
		roomList[roomID].y = 14;
		
		for (x = roomList[roomID].x; x < roomList[roomID].x+roomList[roomID].w; x++) {
			for (y = roomList[roomID].y; y < roomList[roomID].y+roomList[roomID].h; y++) {
				myWorld.tileMap[(y * 32) + x] = 0;
			}
		}
		
		roomList[0].fill();
		roomList[1].fill();
		
		roomID = 3;
		
		// The corridor runs up column 11, one tile into room 1.
		int rTileX = roomList[1].x + 1;
		int rTileY;
		
		// carve a corridor upwards from the small room
		for (rTileY = roomList[1].y; rTileY >= roomList[0].y + roomList[2].h; rTileY--) {
			myWorld.tileMap[(rTileY * 32) + rTileX] = 0;
		}
		
		playerStartX = roomList[1].x + 1;
		playerStartY = roomList[1].y + (roomList[0].h >> 1);
		
		myPlayer.gameReset(playerStartX, playerStartY);
		
		if (myWorld.isCoop) {
			myPlayer2.gameReset(playerStartX+1, playerStartY);
		}
		
	}
	
	
	
	
	/**
	 * Tries to join each room d to room d+1, for d below roomID-1. roomID must hold the room
	 * count, and every room needs w and h of at least 3 so getRandom(w-2) and getRandom(h-2) get a
	 * positive bound.
	 */
	public final void generatePaths() {
		// add a number of random paths between rooms. first room is always home for
		// the player, last room has an exit
		int roomA, roomB;
		// random sides
		int rSide1, rSide1s, rSide2, rSide2s;
		int rTileX, rTileY, rTargetX, rTargetY;
		
		for (int d = 0; d < (roomID - 1); d++) {
			roomA = d;
			roomB = d + 1;
			
			rSide1 = getRandom(4);
			rSide1s = rSide1;
			
			rSide2 = getRandom(4);
			rSide2s = rSide2;
			
			while (roomB != roomA) {
				
				// find a tile inside the room
				switch (rSide1) {
					case 1: // side 1 of room
						rTileY = roomList[roomA].y + 1 + getRandom(roomList[roomA].h - 2);
						rTileX = roomList[roomA].x + roomList[roomA].w;
						break;
					case 2: // side 2;
						rTileX = roomList[roomA].x + 1 + getRandom(roomList[roomA].w - 2);
						rTileY = roomList[roomA].y + roomList[roomA].h;
						break;
					case 3: 
						rTileY = roomList[roomA].y + 1 + getRandom(roomList[roomA].h - 2);
						rTileX = roomList[roomA].x;
						break;
					default:
						rTileX = roomList[roomA].x + 1 + getRandom(roomList[roomA].w - 2);
						rTileY = roomList[roomA].y;
						break;
				}
				
				
				
				// find a tile inside the other room
				switch (rSide2) {
					case 1:
						rTargetY = roomList[roomB].y + 1 + getRandom(roomList[roomB].h - 2);
						rTargetX = roomList[roomB].x + roomList[roomB].w;
						break;
					case 2:
						rTargetX = roomList[roomB].x + 1 + getRandom(roomList[roomB].w - 2);
						rTargetY = roomList[roomB].y + roomList[roomB].h;
						break;
					case 3: 
						rTargetY = roomList[roomB].y + 1 + getRandom(roomList[roomB].h - 2);
						rTargetX = roomList[roomB].x;
						break;
					default:
						rTargetX = roomList[roomB].x + 1 + getRandom(roomList[roomB].w - 2);
						rTargetY = roomList[roomB].y;
						break;
				}
				
				
				// test if a path can be carved to the target-tile
				boolean b = hasPath(rTileX, rTileY, rTargetX, rTargetY, false);
						
				if (b) {
					// found a possible path, "walk" back and make tiles floors
					myWorld.tileMap[(rTargetY * 32) + rTargetX] = 0;
					
					
					// tx walks the parentMap chain from the target back to the start cell. ty is
					// the start cell, where the walk ends.
					tx = (rTargetY * 32) + rTargetX;
					ty = (rTileY * 32) + rTileX;
					
					while (tx != ty) {
						myWorld.tileMap[tx] = 0;
						
						// also update the surrounding tiles if they are walls
						
						
						if (myWorld.tileMap[tx+1] == 1) {
							// Walls beside a corridor are marked 20 for now. Since 20 is not 0,
							// later searches in carve mode can still pass through them.
							myWorld.tileMap[tx+1] = 20;
						}
						
						if (myWorld.tileMap[tx-1] == 1) {
							myWorld.tileMap[tx-1] = 20;
						}
						
						if (myWorld.tileMap[tx + 32] == 1) {
							myWorld.tileMap[tx + 32] = 20;
						}
						
						if (myWorld.tileMap[tx - 32] == 1) {
							myWorld.tileMap[tx - 32] = 20;
						}
						
						tx = myWorld.parentMap[tx];
					}
					
					myWorld.tileMap[tx] = 0;
				
					// jump out of the loop
					roomB = roomA;
				} else {
					// no path found, try another side
					rSide2++; if (rSide2 > 3) { rSide2 = 0; }
					if (rSide2 == rSide2s) {
						// tried all four sides to the second room
						// select antother side on the first room
						rSide1++; if (rSide1 > 3) { rSide1 = 0; }
						if (rSide1 == rSide1s) {
							// we have tried all possibilities for both rooms, give up
							roomB = roomA;
						}
					}
				}
			
			}
		}
		
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				// convert all replacement tiles back to walls
				if (myWorld.tileMap[(y * 32) + x] == 20) { myWorld.tileMap[(y * 32) + x] = 1; }
			}
		}
		
		playerStartX = roomList[0].x + (roomList[0].w >> 1);
		playerStartY = roomList[0].y + (roomList[0].h >> 1);
		
		// now all rooms sohuld be connected, but there is always a possibility for a small pocket
		// check if each room is "walkable" from the first room
		for (int n = 1; n < roomID; n++) {
			if (!hasPath(roomList[n].x + (roomList[n].w >> 1), roomList[n].y + (roomList[n].h >> 1), playerStartX, playerStartY, true)) {
				// turn this room into an air pocket by turning back all internal tiles to walls
				for (int x = roomList[n].x; x < roomList[n].x + roomList[n].w; x++) {
					for (int y = roomList[n].y; y < roomList[n].y + roomList[n].h; y++) {
						myWorld.tileMap[(y * 32) + x] = 1;
					}
				}
			}
		}
		
		myPlayer.gameReset(playerStartX, playerStartY);
		if (myWorld.isCoop) {
			myPlayer2.gameReset(playerStartX+1, playerStartY);
		}
	}
	
	/**
	 * Searches the 32x32 tile grid from (sx,sy) to (dx,dy) and leaves parentMap linking each
	 * reached cell back towards the start. With inverse false it may only step onto non-floor
	 * tiles, so it finds where a corridor can be carved; with inverse true it may only step onto
	 * floor tiles (0), so it tests walkability. The start tile itself is never checked.
	 */
	public final boolean hasPath(int sx, int sy, int dx, int dy, boolean inverse) {
		
		int bestcost;
		boolean done;
		int nx, ny;

		
		nx = sx; ny = sy;
		
		for (int i = 32; --i >= 0;) {
			for (int j = 32; --j >= 0;) {
				myWorld.openMap[(j * 32) + i] = 0;
				myWorld.costMap[(j * 32) + i] = 9999;
				myWorld.fMap[(j * 32) + i] = 9999;
				myWorld.parentMap[(j * 32) + i] = -1;
				
			}
		}
		
		// set origin
		myWorld.openMap[(sy * 32) + sx] = 1; // put on open list
		myWorld.costMap[(sy * 32) + sx] = 1; // give cost 1
		myWorld.fMap[(sy * 32) + sx] = 1; // give cost 1
		
		done = false;
		
		while (!done) {
			
			// get the open node with the lowest cost
			bestcost = 999;
			done = false;
			for (int i = 32; --i >= 0;) {
				for (int j = 32; --j >= 0;) {
					
					if (myWorld.openMap[(j * 32) + i] == 1) {
						if (myWorld.costMap[(j * 32) + i] < bestcost) {
							bestcost = myWorld.costMap[(j * 32) + i];
							
							nx = i; ny = j;
							done = true;
						}
					}
				}
				
			}
			
			
			if (!done) {
				// no lowest cost found, so there is no open node left to search on
				
				return false;
			} else {
				// we found a tile with lowest cost, now look to the adjanced ones
				if (nx == dx && ny == dy) {
					// found the goal!
					return true;
				} else {
					// put the node on the closed list
					myWorld.openMap[(ny * 32) + nx] = -1;
				}
			}
			
			updateNode(sx, sy, dx, dy, nx-1, ny, nx, ny, inverse);
			updateNode(sx, sy, dx, dy, nx+1, ny, nx, ny, inverse);
			updateNode(sx, sy, dx, dy, nx, ny-1, nx, ny, inverse);
			updateNode(sx, sy, dx, dy, nx, ny+1, nx, ny, inverse);
			
			// check to see if we are finished
			done = true;
			for (int i = 32; --i >= 0;) {
				for (int j = 32; --j >= 0;) {
					if (myWorld.openMap[(j * 32) + i] > 0) {
						done = false;
					}
				}
				
			}

	
			
		}
			
		
		return false;
	}
	
	
	public final void updateNode(int sx, int sy, int dx, int dy, int x, int y, int nx, int ny, boolean inverse) {
		
		// Neighbours are limited to 2..30 on both axes. Cells on a path therefore never lie on the
		// outer border, which keeps the tx±1 and tx±32 reads in generatePaths inside the
		// 1024-entry map.
		if (x >= 2 && y >= 2 && x <= 30 && y <= 30) {
			if (inverse || (!inverse && myWorld.tileMap[(y * 32) + x] != 0)) {
				if (!inverse || (inverse && myWorld.tileMap[(y * 32) + x] == 0)) {
					if (myWorld.openMap[(y * 32) + x] >= 0) {
						
						if (myWorld.openMap[(y * 32) + x] == 0) {
							myWorld.openMap[(y * 32) + x] = 1;
							// Only orthogonal steps are made, so each step adds exactly 10.
							myWorld.costMap[(y * 32) + x] = myWorld.costMap[(ny * 32) + nx] + (Math.abs(nx-x)+Math.abs(ny-y))*10;
							myWorld.fMap[(y * 32) + x] = myWorld.costMap[(y * 32) + x] + (Math.abs(sx-dx)+Math.abs(sy-dy));
							
							myWorld.parentMap[(y * 32) + x] = (ny * 32) + nx;
						} 
						else {
							// Reaching an already open cell more cheaply lowers its cost and
							// re-points its parent.
							if (myWorld.costMap[(y * 32) + x] > myWorld.costMap[(ny * 32) + nx] + (Math.abs(nx-x)+Math.abs(ny-y))*10) {
								myWorld.costMap[(y * 32) + x] = myWorld.costMap[(ny * 32) + nx] + (Math.abs(nx-x)+Math.abs(ny-y))*10;
								myWorld.parentMap[(y * 32) + x] = (ny * 32) + nx;
							}

						}
					}
				}
			}
		}
		
	}
	
	
	
	public final boolean hasPickup(int tx, int ty) {
		
		// Tile coordinates are shifted to pixels (x16), e.g. tile 3 becomes 48. This matches
		// against startX/startY, and any non-deleted monster starting there counts.
		tx <<= 4;
		ty <<= 4;
		
		for (int r = 0; r < monsterList.length; r++) {
			if (!monsterList[r].deleted) {
				if (monsterList[r].startX == tx && monsterList[r].startY == ty) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	
	
	
	/**
	 * Returns false if any non-deleted monster starts within ±size (inclusive) of (tx,ty). With
	 * monsterType below 1 every type matches; otherwise only monsters of that type do. All 512
	 * slots must be non-null.
	 */
	public final boolean isMonsterFree(int tx, int ty, int size, int monsterType) {
		boolean found = true;
		
		for (int r = 0; r < monsterList.length; r++) {
			if (!monsterList[r].deleted) {
				if ((monsterList[r].startX >= tx - size && monsterList[r].startX <= tx + size) && 
					(monsterList[r].startY >= ty - size && monsterList[r].startY <= ty + size)) {
					if ((monsterType < 1) || (monsterType > 0 && monsterList[r].myType == monsterType)) {
						found = false;
					}
				}
			}
		}
		
		return found;
	}
	
	
	
	public final void removeBlock(int x, int y) {
	}
	
	/**
	 * Only the four orthogonal neighbours are passed on; (x,y) itself is not.
	 */
	public final void explodeAt(int x, int y) {
		removeBlock(x, y-1);
		removeBlock(x, y+1);
		removeBlock(x-1, y);
		removeBlock(x+1, y);
	}
	
	
	
	/**
	 * Does nothing if the scene was already seen or a scene is running (state 56). GameState is
	 * set last, after the avatars are placed.
	 */
	public final void initAnimation(int anim) {
		if (activePlayer.seenAnimation[anim] || GameState == 56) {
			return;
		}
		
		// The Handler is bound to the Looper of the thread that built this object, so the advert
		// view is changed on that thread rather than the caller's.
		adHandler.post(showAds);
		
		mainMusicTarget = 0.0f;
		shopMusicTarget = 0.7f;
		
		animWorld = anim;
		animScene = 1;
		animAge = 0;
		animShakecount = 0;
		shadeAlpha = 255;
		shadeTarget = 0;
		
		myWorld.worldOffsetX = 0;
		myWorld.worldOffsetY = 0;
		
		// All 16 avatars are cleared first, because each scene only resets the slots it uses.
		int i = 16;
		while (--i >= 0) {
			avatarList[i].deleted = true;
		}
		
		// place the avatars for this scene
		switch (animWorld) {
			case 1:
				avatarList[0].reset(-48, -2, 4); avatarList[0].setTarget(56, -2);
				avatarList[1].reset(-60, -4, 1); avatarList[1].setTarget(42, -4);
				avatarList[2].reset(-70, -2, 3); avatarList[2].setTarget(32, -2);
				
				break;
				
				
			case 2:
				avatarList[0].reset(81, -4, 2); avatarList[0].myDirection = 0;
				avatarList[1].reset(71, -4, 3); avatarList[1].myDirection = 1;
				avatarList[2].reset(52, -4, 4); avatarList[2].myDirection = -1;
				avatarList[3].reset(60, -2, 1); avatarList[3].myDirection = 0;
				break;
				
			case 3:
				avatarList[0].reset(84, -2, 1); avatarList[0].myDirection = 1;
				avatarList[1].reset(71, -2, 4); avatarList[1].myDirection = 1;
				avatarList[2].reset(56, -3, 3); avatarList[2].myDirection = -1;
				avatarList[3].reset(41, -2, 2); avatarList[3].myDirection = -1;
				
				break;
				
			case 4:
				avatarList[0].reset(58, -2, 4); avatarList[0].setTarget(84, -2);
				avatarList[1].reset(48, 0, 1); avatarList[1].setTarget(74, -2);
				avatarList[2].reset(37, -3, 3); avatarList[2].setTarget(63, -2);
				avatarList[3].reset(35, -2, 2); avatarList[3].setTarget(35, -2); avatarList[3].myDirection = 1;
				
				break;
				
			case 5:
				avatarList[0].reset(84, -2, 1); avatarList[0].myDirection = 1;
				avatarList[1].reset(71, -2, 4); avatarList[1].myDirection = 1;
				avatarList[2].reset(56, -3, 3); avatarList[2].myDirection = -1;
				avatarList[3].reset(41, -2, 2); avatarList[3].myDirection = -1;
				
				avatarList[4].reset(0, -29, 5);
				avatarList[5].reset(17, -19, 5);
				avatarList[6].reset(26, -26, 5);
				avatarList[7].reset(92, -30, 5);
				avatarList[8].reset(115, -22, 5);
				
				
				// Stores a screen position 10,7 pixels from avatar 3, using the same centre
				// offsets as avatarUpdate. tx/ty are shared static scratch also written by
				// avatarUpdate and generatePaths.
				tx = (lowDisplayW >> 1) - 68 + avatarList[3].x + 10;
				ty = (lowDisplayH >> 1) + 18 + avatarList[3].y + 7;
				
				
				
				break;
				
			case 6:
				
				avatarList[0].reset(-48, -2, 4); avatarList[0].setTarget(56, -2);
				avatarList[1].reset(-60, -4, 1); avatarList[1].setTarget(42, -4);
				avatarList[2].reset(-78, -4, 2); avatarList[2].setTarget(32, -2);
				avatarList[3].reset(-70, -2, 3); avatarList[3].setTarget(24, -2);
				
				break;
				
			case 7:
				avatarList[0].reset(84, -2, 1); avatarList[0].myDirection = 1;
				avatarList[1].reset(71, -2, 4); avatarList[1].myDirection = 1;
				avatarList[2].reset(56, -3, 3); avatarList[2].myDirection = -1;
				avatarList[3].reset(41, -2, 2); avatarList[3].myDirection = -1;
				
				break;
				
				
			case 8:
				avatarList[0].reset(162, -3, 1); avatarList[0].setTarget(92, -3);
				avatarList[1].reset(154, -2, 4); avatarList[1].setTarget(82, -2);
				avatarList[2].reset(172, -3, 3); avatarList[2].setTarget(100, -3);
				avatarList[3].reset(142, -2, 2); avatarList[3].setTarget(72, -2);
				
				avatarList[4].reset(-48, -18, 6); avatarList[4].setTarget(16, -20);
				
				break;
				
			
			case 9:
				avatarList[0].reset(71, -4, 2); avatarList[0].myDirection = 0;
				avatarList[1].reset(61, -4, 3); avatarList[1].myDirection = 1;
				avatarList[2].reset(42, -4, 4); avatarList[2].myDirection = -1;
				avatarList[3].reset(50, -2, 1); avatarList[3].myDirection = 0;
				
				break;
				
			case 10:
				avatarList[0].reset(-48, -4, 2); avatarList[0].setTarget(71, -4);
				avatarList[1].reset(-60, -4, 3); avatarList[1].setTarget(23, -3);
				avatarList[2].reset(-72, -3, 4); avatarList[2].setTarget(38, -3);
				avatarList[3].reset(-78, -3, 1); avatarList[3].setTarget(52, -3);
				
				break;
				
			case 11:
				avatarList[0].reset(59, -3, 1); avatarList[0].setTarget(95, -3);
				avatarList[1].reset(46, -4, 4); avatarList[1].setTarget(82, -4);
				avatarList[2].reset(30, -3, 3); avatarList[2].setTarget(71, -3);
				avatarList[3].reset(10, -3, 2); avatarList[3].setTarget(61, -3);
				
				break;
				
			case 12:
				avatarList[0].reset(44, -3, 1); avatarList[0].myDirection = 1;
				avatarList[1].reset(31, -4, 3); avatarList[1].myDirection = 1;
				avatarList[2].reset(82, -4, 2); avatarList[2].myDirection = -1;
				avatarList[3].reset(93, -2, 4); avatarList[3].myDirection = -1;
				
				avatarList[4].reset(62, -8, 11); avatarList[4].setTarget(16, -20);
				
				break;
		}
		
		GameState = 56;
	}
	
	
	public void avatarUpdate() {
		for (int i = 0; i < avatarList.length; i++) {
			if (!avatarList[i].deleted) {
				avatarList[i].update();
				// Avatars at x of -20 or less are updated but not drawn, so scenes can start them
				// off screen (e.g. -48) and walk them in.
				if (avatarList[i].x > -20) {
					tx = (lowDisplayW >> 1) - 68 + avatarList[i].x;
					ty = (lowDisplayH >> 1) + 18 + avatarList[i].y;
					
					dest.set(tx, ty, tx + avatarList[i].w, ty + avatarList[i].h);
					src.set(avatarList[i].xOffset, avatarList[i].yOffset, avatarList[i].xOffset + avatarList[i].w, avatarList[i].yOffset + avatarList[i].h);
					addSprite(dest, src, avatarList[i].SpriteSet, avatarList[i].alpha, avatarList[i].rotation);
				}
			}
		}
		
	}
	
	
	public static int FX_ACHIEVE = 18;
	
	
	public final void uploadHighscore(int score) {
		if (mHelper.isSignedIn()) {
			// Skill below 3 goes to board 1, skill 3-4 to board 2, and 5 or more to board 3. When
			// not signed in, the score is not sent.
			if (activePlayer.playerSkillLevel < 3) {
				mHelper.getGamesClient().submitScore("YOUR_LEADERBOARD_ID_1", score);
			} else if (activePlayer.playerSkillLevel < 5) {
				mHelper.getGamesClient().submitScore("YOUR_LEADERBOARD_ID_2", score);
			} else {
				mHelper.getGamesClient().submitScore("YOUR_LEADERBOARD_ID_3", score);
			}
		}
	}
	
	
	PlayerProfile activePlayer;
	
	
	public GameHelper mHelper;
	
	
	public final void unlockAchievement(int id) {
		// Co-op play never unlocks achievements.
		if (myWorld.isCoop) { return; }
		
		if (activePlayer.unlockedAchievements[id] == false) {
			activePlayer.unlockedAchievements[id] = true;
			// The unlock is saved before any sound or upload, so it persists even when signed out.
			activePlayer.saveSettings(getContext(), "dungeon");
			
			// sound alert
			playSound(FX_ACHIEVE);
			
			if (mHelper.isSignedIn()) {
				// unlock achievement
				mHelper.getGamesClient().unlockAchievement(PlayerProfile.googleplusAchievements[id]);
				
			} else {
				// show local achievement
				if (popAchievementYTarget < 0) {
					popAchievementYTarget = 2;
					popAchievementDelay = 64;
					popAchievementID = id;
				}
				
			}
		}
	}
}
