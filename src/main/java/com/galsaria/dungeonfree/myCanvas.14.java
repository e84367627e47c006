package com.galsaria.dungeonfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {

    static Bitmap[] sprites;
    static int tx;
    static int ty;
    static TileMap myWorld = new TileMap();
    static DungeonRoom[] roomList = new DungeonRoom[12];

    PlayerProfile activePlayer;

    int playerStartX;
    int playerStartY;

    int tile;

    Player myPlayer = new Player();
    Player myPlayer2 = new Player();

    int roomID = 0;

    
    public final void generateArenaRoom() {
		
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		
		
		// The roll's bound grows by 10 every three dungeon levels. Level 6 gives 50+20=70, so sets
		// 4 and 5 come into reach only as the level rises. From level 15 the bound is 100, and
		// rolls of 100 or more fall back to set 1.
		tx = getRandom(50+((myWorld.dungeonLevel/3)*10));
		if (tx<20) {
			myWorld.SpriteSet = 1;
		} else if (tx<40) {
			myWorld.SpriteSet = 2;
		} else if (tx<60) {
			myWorld.SpriteSet = 3;
		} else if (tx<80) {
			myWorld.SpriteSet = 4;
		} else if (tx<100) {
			myWorld.SpriteSet = 5;
		} else {
			myWorld.SpriteSet = 1;
		}
		loadTiles();
		
		
		roomID = 0;
		for (int shopy = 0; shopy < 32; shopy++) {
			for (int shopx = 0; shopx < 32; shopx++) {
				myWorld.tileMap[(shopy*32)+shopx] = 1;
			}
		}
		
		// the fog map is twice as wide as the tile map
		for (int shopy = 0; shopy < 64; shopy++) {
			for (int shopx = 0; shopx < 64; shopx++) {
				// (shopy*32)<<1 equals shopy*64, so rows are 64 entries apart. For example, row 2,
				// column 5 is index 133.
				myWorld.fogMap[((shopy*32)<<1)+shopx] = 0;
			}
		}
   
    	
        // setup rooms
        roomID=0;
        roomList[roomID].w = 11;
        roomList[roomID].h = 6;
        roomList[roomID].x = 7;
        roomList[roomID].y = 18;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        // With this room the start is (12, 26), two rows below the carved area's bottom row 23.
        playerStartX = roomList[0].x+5;
        playerStartY = roomList[0].y+roomList[0].h+2;
		
		myPlayer.gameReset(playerStartX, playerStartY);
        if (myWorld.isCoop) {
        	myPlayer2.gameReset(playerStartX+1, playerStartY);
        }
        
        
        myWorld.createRenderMap();
        
        // This must run after createRenderMap, since it reads renderMap. The local tx and ty hide
        // the static fields here. Only columns 1, 6, 11, 16, 21 and 26 are checked.
        for (int ty = 1; ty < 30; ty++) {
        	for (int tx = 1; tx < 30; tx+=5) {
        		if (myWorld.renderMap[(ty*32)+tx] == 2) {
        			myWorld.renderMap[(ty*32)+tx] = 36;
        			monsterAdd(6, tx, ty, 0,0);
        		}
			}
        	
        }
        
        
        
        // pick the arena type, falling back to easier ones at low skill levels
        tx = getRandom(7)+1;
        
        
        // These checks run from 7 downward, so a downgraded value is tested again by the lower
        // rules. For example, at skill 4 a roll of 7 becomes 5, then 3, then 2, and stops at 2.
        // Reordering them changes which arena appears.
        if (tx==7 && activePlayer.playerSkillLevel<6) {
        	tx = 5;
        }
        if (tx==6 && activePlayer.playerSkillLevel<5) {
        	tx = 3;
        }
        if (tx==5 && activePlayer.playerSkillLevel<5) {
        	tx = 3;
        }
        if (tx==4 && activePlayer.playerSkillLevel<3) {
        	tx = 2;
        }
        // Type 3 survives only at skill 9 or above; lower skills fall through to 2.
        if (tx==3 && activePlayer.playerSkillLevel<9) {
        	tx = 2;
        }
        if (tx==2 && activePlayer.playerSkillLevel<2) {
        	tx = 0;
        }
        if (tx==1 && activePlayer.playerSkillLevel<3) {
        	tx = 0;
        }
        
        // spawn monsters
        switch(tx) {
        	case 0:
        		myWorld.maxSpawnBeforeKey = 10;
				myWorld.maxSpawnLeft = 0;
				// Live cap rises by 2 per dungeon level, e.g. level 5 gives 18.
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;
				
				// Runs 10 times, with i counting 9 down to 0. Positions stay one tile inside the
				// room's edges.
				for (int i = 10; --i >= 0;) {
					monsterAdd(2, roomList[0].x+1+getRandom(roomList[0].w-2),roomList[0].y+1+getRandom(roomList[0].h-2), 6, getRandom(2)+1);
				}
        	break;
        	
        	case 1:
        		myWorld.maxSpawnBeforeKey = 10;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;
				for (int i = 10; --i >= 0;) {
					monsterAdd(2, roomList[0].x+1+getRandom(roomList[0].w-2),roomList[0].y+1+getRandom(roomList[0].h-2), 6, 5);
				}
        	break;
        	
        	case 2:
        		myWorld.maxSpawnBeforeKey = 14;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;
				for (int i = 14; --i >= 0;) {
					monsterAdd(2, roomList[0].x+1+getRandom(roomList[0].w-2),roomList[0].y+1+getRandom(roomList[0].h-2), 6, 3);
				}
        	break;
        	
        	case 3:
        		myWorld.maxSpawnBeforeKey = 4;
        		myWorld.maxSpawnLeft = 0;
        		myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
        		myWorld.curMonstersLive = 0;
        		
        		monsterAdd(13, roomList[0].x+2,roomList[0].y+1, 8, 0);
        		monsterAdd(13, roomList[0].x+8,roomList[0].y+1, 8, 0);
        		monsterAdd(13, roomList[0].x+2,roomList[0].y+4, 8, 0);
        		monsterAdd(13, roomList[0].x+8,roomList[0].y+4, 8, 0);
        	break;
        	
        	case 4:
        		myWorld.maxSpawnBeforeKey = 33;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;
				
				monsterAdd(16, roomList[0].x+1,roomList[0].y+1, 6, 0);
				monsterAdd(16, roomList[0].x+3,roomList[0].y+1, 6, 0);
				monsterAdd(16, roomList[0].x+6,roomList[0].y+1, 6, 0);
				monsterAdd(16, roomList[0].x+3,roomList[0].y+3, 6, 0);
				monsterAdd(16, roomList[0].x+7,roomList[0].y+2, 6, 0);
				monsterAdd(16, roomList[0].x+1,roomList[0].y+4, 6, 0);
				monsterAdd(16, roomList[0].x+6,roomList[0].y+5, 6, 0);
				monsterAdd(16, roomList[0].x+8,roomList[0].y+5, 6, 0);
				monsterAdd(16, roomList[0].x+2,roomList[0].y+5, 6, 0);
				monsterAdd(16, roomList[0].x+9,roomList[0].y+1, 6, 0);
				monsterAdd(16, roomList[0].x+8,roomList[0].y+4, 6, 0);
        	break;
        	
        	case 5:
                myWorld.maxSpawnBeforeKey = 3;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;

				monsterAdd(8, roomList[0].x+2,roomList[0].y+1, 8, 0);
				monsterAdd(8, roomList[0].x+5,roomList[0].y+1, 8, 0);
				monsterAdd(8, roomList[0].x+8,roomList[0].y+1, 8, 0);
        	break;
        		        	
        	case 6:
        		myWorld.maxSpawnBeforeKey = 3;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;

				monsterAdd(12, roomList[0].x+2,roomList[0].y+1, 8, 0);
				monsterAdd(12, roomList[0].x+8,roomList[0].y+1, 8, 0);
				monsterAdd(12, roomList[0].x+5,roomList[0].y+4, 8, 0);
        	break;
        		        	
        	case 7:
				myWorld.maxSpawnBeforeKey = 3;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;

				monsterAdd(8, roomList[0].x+2,roomList[0].y+1, 8, 2);
				monsterAdd(8, roomList[0].x+5,roomList[0].y+1, 8, 2);
				monsterAdd(8, roomList[0].x+8,roomList[0].y+1, 8, 2);
        	break;
			
			default:
			break;
        }
        
        
        // exit just above the arena
        monsterAdd(5, roomList[0].x+5,roomList[0].y-1, 2, 1);
		
		// These must match the exit added just above: column 12, row 17, one row above the room's
		// top row 18.
		myWorld.exitDoorX = roomList[0].x+5;
		myWorld.exitDoorY = roomList[0].y-1;
		
		myWorld.clean(99);
    }
    
    
    /**
     * Room 0 (x 7-9, row 18) sits directly left of room 1 (x 10-12, rows 16-19). Room 2 (rows
     * 8-13) lies above room 1.
     */
    public final void generateShop() {
		
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		
    	sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t64);
    	
		
		roomID = 0;
		for (int shopy = 0; shopy < 32; shopy++) {
			for (int shopx = 0; shopx < 32; shopx++) {
				myWorld.tileMap[(shopy*32)+shopx] = 1;
			}
		}
		
		
		for (int shopy = 0; shopy < 64; shopy++) {
			for (int shopx = 0; shopx < 64; shopx++) {
				myWorld.fogMap[((shopy*32)<<1)+shopx] = 0;
			}
		}
   
    	
        // setup rooms
        roomID=0;
        roomList[roomID].w = 3;
        roomList[roomID].h = 1;
        roomList[roomID].x = 7;
        roomList[roomID].y = 18;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        // room to the right of room[0]
        roomID=1;
        roomList[roomID].w = 3;
        roomList[roomID].h = 4;
        roomList[roomID].x = 10;
        roomList[roomID].y = 16;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        
        roomID=2;
        roomList[roomID].w = 6;
        roomList[roomID].h = 6;
        roomList[roomID].x = 8;
        roomList[roomID].y = 8;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        
        roomList[0].fill();
        roomList[1].fill();
        roomList[2].fill();
        
        
        // generateSecret treats roomID as the count of rooms in use.
        roomID = 3;
        // corridor from room[1] up to room[2]
        int rTargetX = roomList[1].x+1;
        int rTargetY = roomList[1].y;
        // Carves column 11 on rows 16 down to 14, meeting room 2's bottom row 13.
        while (rTargetY>=roomList[2].y+roomList[2].h) {
			myWorld.tileMap[(rTargetY*32)+rTargetX] = 0;
			rTargetY--;
		} 
		// corridor from room[0] to room[1]
        rTargetX = roomList[0].x+roomList[0].w;
        rTargetY = roomList[0].y;
        // Room 1 starts at x 10, exactly where room 0 ends, so with these sizes this loop carves
        // nothing.
        while (rTargetX<roomList[1].x) {
			myWorld.tileMap[(rTargetY*32)+rTargetX] = 0;
			rTargetX++;
		} 
        
        
        
        // The start is (8, 18); a co-op second player goes one column right.
        playerStartX = roomList[0].x+1;
        playerStartY = roomList[0].y+(roomList[0].h>>1);
		
		myPlayer.gameReset(playerStartX, playerStartY);
        if (myWorld.isCoop) {
        	myPlayer2.gameReset(playerStartX+1, playerStartY);
        }
    }
    
    public final void generateQuest() {
		
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		
    	sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t63);
    	
		
		roomID = 0;
		for (int shopy = 0; shopy < 32; shopy++) {
			for (int shopx = 0; shopx < 32; shopx++) {
				myWorld.tileMap[(shopy*32)+shopx] = 1;
			}
		}
		
		
		for (int shopy = 0; shopy < 64; shopy++) {
			for (int shopx = 0; shopx < 64; shopx++) {
				myWorld.fogMap[((shopy*32)<<1)+shopx] = 0;
			}
		}
   
    	
        // setup rooms
        roomID=0;
        roomList[roomID].w = 3;
        roomList[roomID].h = 3;
        roomList[roomID].x = 11;
        roomList[roomID].y = 18;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        // room above room[0]
        roomID=1;
        roomList[roomID].w = 7;
        roomList[roomID].h = 7;
        roomList[roomID].x = 9;
        roomList[roomID].y = 4;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        roomList[0].fill();
        roomList[1].fill();
        
        
        // generateSecret treats roomID as the count of rooms in use.
        roomID = 2;
        // corridor from room[0] up to room[1]
        int rTargetX = roomList[0].x+1;
        int rTargetY = roomList[0].y;
        // Carves column 12 on rows 18 down to 11, meeting room 1's bottom row 10.
        while (rTargetY>=roomList[1].y+roomList[1].h) {
			myWorld.tileMap[(rTargetY*32)+rTargetX] = 0;
			rTargetY--;
			} 
           
        
        
        // The start is (12, 19), the middle row of the 3x3 room.
        playerStartX = roomList[0].x+1;
        playerStartY = roomList[0].y+(roomList[0].h>>1);
		
		myPlayer.gameReset(playerStartX, playerStartY);
        if (myWorld.isCoop) {
        	myPlayer2.gameReset(playerStartX+1, playerStartY);
        }
    }
    
    public final void generateSecret() {
		
		// Starting at getRandom(roomID-1)+1 means the first room tried is never room 0 (the start
		// room); room 0 is reached only after wrapping.
		int myRoom = getRandom(roomID-1)+1;
		int itterate = 0;
		boolean done = false;
		
		// roomID must hold the number of rooms actually set up in roomList. Each room is tried at
		// most once, and the loop ends after the first pass that places an area.
		while (itterate<roomID && !done) {
			// try left of the room
			tx = (roomList[myRoom].x)-4;
			ty = (roomList[myRoom].y+(roomList[myRoom].h>>1))-2;
			// Walks left until the first solid tile or column 1. The probe starts 4 columns left
			// of the room and 2 rows above its middle row.
			while (!myWorld.isSolid(tx,ty) && tx>1 ) {
				tx--;
			}
			tile = myWorld.getTileRenderMap(roomList[myRoom].x-1, roomList[myRoom].y+(roomList[myRoom].h>>1));
			
			// Needs a free 4x3 block starting one column left of the probe. The render-map tile at
			// the doorway spot must be neither 46 nor -1.
			if (done==false && myWorld.checkAreaForSecret(tx-1, ty, 4,3) && tile!=46 && tile!=-1) {
				
				// The 3x3 area covers rows mid-2 to mid, so its bottom row lines up with the
				// doorway row. For example, a room at y 8 with h 6 gives rows 9-11 and a doorway
				// on row 11.
				for (int x = tx; x < tx+3; x++) {
					for (int y = ty; y < ty+3; y++) {
						myWorld.tileMap[x+(y*32)] = 9;
						monsterAdd(3, x, y, 7, getRandom(9));
					}
				}
				// Keep the placed spot here, because tx and ty are overwritten by the later probes
				// in this same pass even after a success.
				myWorld.secretAreaX = tx;
				myWorld.secretAreaY = ty;

				fxAdd(tx, ty, 19,0);
				monsterAdd(4, tx,ty, 2, 1);

				

				// The doorway is the wall tile just left of the room, on its middle row.
				ty = (roomList[myRoom].y+(roomList[myRoom].h>>1));
				myWorld.tileMap[(roomList[myRoom].x-1)+(ty*32)] = 9;
				monsterAdd(4, roomList[myRoom].x-1,ty, 2, 0);
				
				done = true;
			}

			// try above the room
			tx = (roomList[myRoom].x+(roomList[myRoom].w>>1))-2;
			ty = (roomList[myRoom].y)-4;
			// Walks up until the first solid tile or row 1. The area spans columns mid-2 to mid of
			// the room.
			while (!myWorld.isSolid(tx,ty) && ty>1) {
				ty--;
			}
			tile = myWorld.getTileRenderMap(roomList[myRoom].x+(roomList[myRoom].w>>1), roomList[myRoom].y-1);
			
			// The above and below probes check a 3-wide, 4-tall block instead.
			if (done==false && myWorld.checkAreaForSecret(tx, ty-1, 3,4) && tile!=46 && tile!=-1) {
				
				for (int x = tx; x < tx+3; x++) {
					for (int y = ty; y < ty+3; y++) {
						myWorld.tileMap[x+(y*32)] = 9;
						monsterAdd(3, x, y, 7, getRandom(9));
					}
				}
				myWorld.secretAreaX = tx;
				myWorld.secretAreaY = ty;

				fxAdd(tx, ty, 19,0);
				monsterAdd(4, tx,ty, 2, 1);

				
				tx = (roomList[myRoom].x+(roomList[myRoom].w>>1));
				myWorld.tileMap[tx+(((roomList[myRoom].y-1)*32))] = 9;
				monsterAdd(4, tx,roomList[myRoom].y-1, 2, 0);
				
				done = true;
			}

			// try right of the room
			tx = (roomList[myRoom].x+roomList[myRoom].w)+1;
			ty = (roomList[myRoom].y+(roomList[myRoom].h>>1))-2;
			// Walks right until the first solid tile or column 31. Unlike the left probe, the
			// check block starts at the probe itself.
			while (!myWorld.isSolid(tx,ty) && tx<31) {
				tx++;
			}
			tile = myWorld.getTileRenderMap(roomList[myRoom].x+roomList[myRoom].w, roomList[myRoom].y+(roomList[myRoom].h>>1));
			
			if (done==false && myWorld.checkAreaForSecret(tx, ty, 4,3) && tile!=46 && tile!=-1) {
				
				for (int x = tx; x < tx+3; x++) {
					for (int y = ty; y < ty+3; y++) {
						myWorld.tileMap[x+(y*32)] = 9;
						monsterAdd(3, x, y, 7, getRandom(9));
					}
				}
				myWorld.secretAreaX = tx;
				myWorld.secretAreaY = ty;

				fxAdd(tx, ty, 19,0);
				monsterAdd(4, tx,ty, 2, 1);

				

				ty = (roomList[myRoom].y+(roomList[myRoom].h>>1));
				myWorld.tileMap[(roomList[myRoom].x+roomList[myRoom].w)+(ty*32)] = 9;
				monsterAdd(4, roomList[myRoom].x+roomList[myRoom].w,ty, 2, 0);
				
				done = true;
			}
			
			
			// try below the room
			tx = (roomList[myRoom].x+(roomList[myRoom].w>>1))-2;
			ty = (roomList[myRoom].y+(roomList[myRoom].h+1));
			// Walks down until the first solid tile or row 31. The probe starts two rows below the
			// room's last row.
			while (!myWorld.isSolid(tx,ty) && ty<31) {
				ty++;
			}
			tile = myWorld.getTileRenderMap(roomList[myRoom].x+(roomList[myRoom].w>>1), roomList[myRoom].y+roomList[myRoom].h);
			
			if (done==false && myWorld.checkAreaForSecret(tx, ty, 3,4) && tile!=46 && tile!=-1) {
				
				for (int x = tx; x < tx+3; x++) {
					for (int y = ty; y < ty+3; y++) {
						myWorld.tileMap[x+(y*32)] = 9;
						monsterAdd(3, x, y, 7, getRandom(9));
					}
				}
				myWorld.secretAreaX = tx;
				myWorld.secretAreaY = ty;

				fxAdd(tx, ty, 19,0);
				monsterAdd(4, tx,ty, 2, 1);

				
				tx = (roomList[myRoom].x+(roomList[myRoom].w>>1));
				myWorld.tileMap[tx+((roomList[myRoom].y+roomList[myRoom].h)*32)] = 9;
				monsterAdd(4, tx,roomList[myRoom].y+roomList[myRoom].h, 2, 0);
				
				done = true;
			}
			
			
			// Wraps to room 0 so every room in use is reached once.
			myRoom++;
			if (myRoom>=roomID) {
				myRoom = 0;
			}
			itterate++;
		}			
    }
    
}
