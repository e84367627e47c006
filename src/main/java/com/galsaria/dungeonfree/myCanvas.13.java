package com.galsaria.dungeonfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {
    static TileMap myWorld = new TileMap();

    static Bitmap[] sprites;
    static int tx, ty, tx2;

    static DungeonRoom[] roomList = new DungeonRoom[12];
    
    Player myPlayer = new Player(), myPlayer2 = new Player();

    PlayerProfile activePlayer;

    int playerStartX;
	int  playerStartY;

    int roomID = 0;

	public final void spawnMonster() {
	// lets see if we can automatically spawn a new monster
		tx = 0;
		ty = 0;
		// pick a free tile away from the player
		while(myWorld.isSolidForMonster(tx,ty)) {
			// Candidates are tiles shifted into pixels (16 per tile) so they can be compared with
			// the player's pixel position. A spot within 64 pixels (4 tiles) on both axes is
			// redrawn. For example, tile 10 becomes 160 and is rejected while player.x is between
			// 97 and 223 and y is that close too.
			tx = (getRandom(28)+2)<<4;
			ty = (getRandom(28)+2)<<4;
			while(tx>(myPlayer.x-64) && tx<(myPlayer.x+64) && ty>(myPlayer.y-64) && ty<(myPlayer.y+64)) {
				tx = (getRandom(28)+2)<<4;
				ty = (getRandom(28)+2)<<4;
			}
			// Back to tile coordinates. Every monsterAdd below takes tiles, except the group of
			// four.
			tx = tx>>4;
			ty = ty>>4;
		}

		if((myWorld.worldAge%12)==0) {
			// 999 means "no kill quest" and passes the >=4 and >=3 tests below.
			tx2 = 999;
			if(myWorld.currentQuest && myWorld.currentQuestType==0) { // Kill X type
				tx2 = myWorld.currentQuestItem+1; // +1 to ensure it's a positive value
			}
			// The result is a negative type. It is passed unchanged when delayedSpawn is set and
			// negated otherwise.
			if(myWorld.dungeonLevel>6 && tx2>=4) {
				tx2 = -(4+getRandom(3)); // higher monsters
			} else if(myWorld.dungeonLevel>4 && tx2>=3) {
				tx2 = -(2+getRandom(4)); // higher monsters
				// Draws of -3 and -5 fall back to -2 until the player's skill level is high
				// enough.
				if(tx2==-3 && activePlayer.playerSkillLevel<2) { tx2 = -2; }
				if(tx2==-5 && activePlayer.playerSkillLevel<3) { tx2 = -2; }
			} else if(myWorld.dungeonLevel>3) {
				tx2 = -(1+getRandom(4)); // higher monsters
				if(tx2==-3 && activePlayer.playerSkillLevel<2) { tx2 = -2; }
				if(tx2==-5 && activePlayer.playerSkillLevel<3) { tx2 = -2; }
			} else if(myWorld.dungeonLevel>2) {
				tx2 = -(1+getRandom(3)); // higher monsters
				if(tx2==-3 && activePlayer.playerSkillLevel<2) { tx2 = -2; }
				if(tx2==-5 && activePlayer.playerSkillLevel<3) { tx2 = -2; }
			} else {
				tx2 = -1;
			}
			if(myWorld.delayedSpawn) {
				monsterAdd(2,tx,ty,6,tx2);
			} else {
				monsterAdd(2,tx,ty,6,-tx2);
			}
			myWorld.maxSpawnLeft--;
		} else if((myWorld.worldAge%54)==0 && myWorld.checkCorners(tx,ty,false,false,false,false) && ((activePlayer.playerSkillLevel>4 && (myWorld.dungeonLevel>4 || getRandom(80)<16)) || myWorld.dungeonLevel>10)) {
			if(myWorld.dungeonLevel>10) {
				tx2 = getRandom(40+((myWorld.dungeonLevel-10)*20)); // higher monsters	
			} else {
				tx2 = getRandom(40); 
			}
			if(tx2>60 && activePlayer.playerSkillLevel>5) { // needs skill level 6
					monsterAdd(8,tx,ty,8,2);
			} else if(tx2>40 && activePlayer.playerSkillLevel>4) { // needs skill level 5
					monsterAdd(12,tx,ty,8,0);
			} else if(tx2>20) {
					monsterAdd(8,tx,ty,8,0);
			}
			myWorld.maxSpawnLeft--;
		} else if(activePlayer.playerSkillLevel>3 && (myWorld.dungeonLevel>9 || getRandom(80)<8) && (myWorld.worldAge%40)==0) {
			monsterAdd(13,tx,ty,8,0);
			myWorld.maxSpawnLeft--;
		} else if((myWorld.dungeonLevel<=15 && (activePlayer.playerSkillLevel<=4 || myWorld.dungeonLevel<=3)) || getRandom(40)<=20 || (myWorld.worldAge%38)!=0) {
			if(activePlayer.playerSkillLevel>3 && getRandom(20) > 16 && (myWorld.worldAge%16)==0) { // group of four
				// These four take pixel positions, offset by 4 pixels to form a 2x2 cluster inside
				// one tile.
				monsterAdd(19,(tx<<4),(ty<<4),8,-tx2);
				monsterAdd(19,(tx<<4)+4,(ty<<4)+4,8,-tx2);
				monsterAdd(19,(tx<<4)+4,(ty<<4),8,-tx2);
				monsterAdd(19,(tx<<4),(ty<<4)+4,8,-tx2);
			} else {
				if(getRandom(28)>25 && (myWorld.worldAge%64)==0 && myWorld.checkCorners(tx,ty,false,false,false,false) && (activePlayer.playerSkillLevel>5 || myWorld.dungeonLevel>35) && myPlayer.plLevel>4) {
					monsterAdd(8,tx,ty,8,3);
				}
			}
		} else {
			if(myWorld.delayedSpawn) {
				monsterAdd(18,tx,ty,8,tx2);
			} else {
				monsterAdd(18,tx,ty,8,-tx2);
			}
		}

	}

	
	public final void postGenerateShop() {
		myWorld.createRenderMap();
		// add tables
		if(!myWorld.fullLit) {
			for (int ty = 1; ty<30; ty++) {
				for (int tx = 1; tx<30; tx+=5) {
					// Only every fifth column is checked. A renderMap value of 2 becomes a table
					// (36) with a matching object.
					if(myWorld.renderMap[(ty*32) + tx]==2) {
						myWorld.renderMap[(ty*32) + tx] = 36;
						monsterAdd(6,tx,ty, 0,0);
					}
				}
			}
		}

		// This uses roomList[2], so the map must hold at least three rooms. Maps are 32 tiles
		// wide, so index = x + y*32.
		tx = roomList[2].x + 1;
		ty = roomList[2].y + 2;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 48;
		myWorld.renderMap[(tx+1)+ ((ty)*32)] = 49;
		myWorld.renderMap[(tx+2)+ ((ty)*32)] = 50;

		// Render tiles alone don't block movement; tileMap 1 makes the same cells solid.
		myWorld.tileMap[(tx)+ ((ty)*32)] = 1; // set as solid
		myWorld.tileMap[(tx+1)+ ((ty)*32)] = 1; // set as solid
		myWorld.tileMap[(tx+2)+ ((ty)*32)] = 1; // set as solid


		tx = roomList[2].x + 1;
		// y-1 is the wall row just above the room.
		ty = roomList[2].y - 1;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 51;
		myWorld.renderMap[(tx)+ ((ty+1)*32)] = 52;

		myWorld.tileMap[(tx)+ ((ty)*32)] = 1; // set as solid
		myWorld.tileMap[(tx)+ ((ty+1)*32)] = 1; // set as solid

		tx = roomList[2].x;
		ty = roomList[2].y - 1;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 51;
		myWorld.renderMap[(tx)+ ((ty+1)*32)] = 52;

		myWorld.tileMap[(tx)+ ((ty)*32)] = 1; // set as solid
		myWorld.tileMap[(tx)+ ((ty+1)*32)] = 1; // set as solid


		if(!myWorld.isCoop) {
			monsterAdd(3, roomList[2].x + 5, roomList[2].y, 7, myWorld.shopID);
		}
		monsterAdd(11, roomList[2].x + 2, roomList[2].y + 1, 11, 0);

		tx = roomList[2].x + 5;
		ty = roomList[2].y;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 56;
		myWorld.tileMap[(tx)+ ((ty)*32)] = 1; // set as solid

		monsterAdd(5, roomList[0].x,roomList[0].y-1,2,-2); // EXIT

		myWorld.clean(99);
	}
	
	public final void postGenerateQuest() {
		myWorld.createRenderMap();
		tx = roomList[0].x-1;
		ty = roomList[1].y-1;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 36;
		monsterAdd(6, tx, ty, 0,0); // table
		tx+=4;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 36;
		monsterAdd(6, tx, ty, 0,0); // table

		// mark room
		tx = roomList[0].x;
		ty = roomList[0].y + roomList[0].h - 1;
		// Paints a three-tile-wide strip upward from the bottom row of room 0 to the top row of
		// room 1, skipping solid tiles.
		while(ty>=roomList[1].y) {
			if(!myWorld.isSolid(tx,ty)) {
				myWorld.putRendermap(tx,ty,57);
			}
			if(!myWorld.isSolid(tx+1,ty)) {
				myWorld.putRendermap(tx+1,ty,58);
			}
			if(!myWorld.isSolid(tx+2,ty)) {
				myWorld.putRendermap(tx+2,ty,59);
			}
			ty-=1;
		}

		// mark two rows across the second room
		tx = roomList[1].x;
		// This must run after the strip. Rows y+2 and y+4 of room 1 turn strip tiles 57-59 into
		// 60-62 where they cross it, and everything else into 53.
		while(tx<roomList[1].x+roomList[1].w) {
			ty = roomList[1].y+2;
			if(myWorld.getTileRenderMap(tx,ty)==57) {
				myWorld.putRendermap(tx,ty,60);
			} else if(myWorld.getTileRenderMap(tx,ty)==58) {
				myWorld.putRendermap(tx,ty,61);
			} else if(myWorld.getTileRenderMap(tx,ty)==59) {
				myWorld.putRendermap(tx,ty,62);
			} else {
				myWorld.putRendermap(tx,ty,53);
			}
			ty+=2;
			if(myWorld.getTileRenderMap(tx,ty)==57) {
				myWorld.putRendermap(tx,ty,60);
			} else if(myWorld.getTileRenderMap(tx,ty)==58) {
				myWorld.putRendermap(tx,ty,61);
			} else if(myWorld.getTileRenderMap(tx,ty)==59) {
				myWorld.putRendermap(tx,ty,62);
			} else {
				myWorld.putRendermap(tx,ty,53);
			}
			tx++;
		}
		tx = roomList[1].x+2;
		ty = roomList[1].y;
		monsterAdd(11, tx, ty, 9,100);
		monsterAdd(11, tx+1, ty+1, 11,101);
		tx++;
		ty++;
		// Leaves no spawns for this map.
		myWorld.maxSpawnLeft = 0;

		myWorld.clean(99);
	}

	public final void addItem(int count, int type, boolean needPath) {
		// give up after 16 failed placements
		int itterate = 16; tx = 0; ty = 0; boolean valid = false;
		while(count>0 && itterate>0) {
			valid = false;
			while(myWorld.isSolid(tx,ty)) {
				tx = getRandom(28)+2;
				ty = getRandom(28)+2;
			}
			if(!needPath || (needPath && hasPath(tx,ty,playerStartX,playerStartY,true))) {
				valid = true;
				if(type==100) {
					monsterAdd(11, tx,ty, 11,99);
				} else if(type==101) {
					// needs free tiles on all four sides
					if(myWorld.isSolid(tx-1,ty) || myWorld.isSolid(tx+1,ty) || myWorld.isSolid(tx,ty-1) || myWorld.isSolid(tx,ty+1)) {
						valid = false;
					} else {
						monsterAdd(1, tx,ty, 6,1);
					}
				} else {
					monsterAdd(3, tx,ty, 7,type);
				}
			}
			// Resetting to 0,0 makes the inner loop draw a fresh random tile on the next pass.
			tx = 0; ty = 0;
			if(valid) { count--; }
			else { itterate--; }
		}

	}
	public final void addPermaItem(int type, boolean needPath) {
		// item needs a validation. If nothing found in 16 random places, give up
		int itterate = 16; tx = 0; ty = 0;
		while(itterate>0) {
			boolean valid = false;
			while(myWorld.isSolid(tx,ty)) {
				tx = getRandom(28)+2;
				ty = getRandom(28)+2;
			}
			if(!needPath || (needPath && hasPath(tx,ty,playerStartX,playerStartY,true))) {
				valid = true;
				monsterAdd(0, tx,ty, 7,type);
			}
			tx = 0; ty = 0;
			// -1 ends the loop after the first placement.
			if(valid) { itterate = -1; }
			else { itterate--; }
		}
	}



	
	public final void loadTiles() {
		// Only sprites[2] changes. Any other SpriteSet value keeps the previous tile sheet.
		switch(myWorld.SpriteSet) {
			case 1:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t01);
				break;
			case 2:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t02);
				break;
			case 3:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t03);
				break;
			case 4:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t04);
				break;
			case 5:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t05);
				break;
			default:
				break;
		}
	}

	public final void generateCave() {
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		// Dark levels need a high draw, a dungeon level of 3 mod 4, and skill over 3.
		if(getRandom(48)>40 && (myWorld.dungeonLevel%4)>2 && activePlayer.playerSkillLevel>3) { // dark levels
			myWorld.inDarkness = true;
		}
		// The bound grows by 10 every three dungeon levels (level 9: 50+30 = 80), so later tile
		// sets become reachable deeper down.
		tx = getRandom(50+((myWorld.dungeonLevel/3)*10));
		if(tx<20) {
			myWorld.SpriteSet = 1;
		} else if(tx<40) {
			myWorld.SpriteSet = 2;
		} else if(tx<60) {
			myWorld.SpriteSet = 3;
		} else if(tx<80) {
			myWorld.SpriteSet = 4;
		} else if(tx<100) {
			myWorld.SpriteSet = 5;
		} else {
			// Draws of 100 or more fall back to set 1.
			myWorld.SpriteSet = 1;
		}

		loadTiles();

		roomID = 0;
		for (int yi = 0; yi<32; yi++) {
			for (int xi = 0; xi<32; xi++) {
				myWorld.tileMap[xi + (yi * 32)] = 1;
			}
		}
		// clear fog
		for (int yi = 0; yi<64; yi++) {
			for (int xi = 0; xi<64; xi++) {
				// fogMap is 64 wide: (yi*32)<<1 equals yi*64.
				myWorld.fogMap[xi + ((yi * 32)<<1)] = 0;
			}
		}

		// Only 16 placement attempts are made in total, so fewer than maxRooms rooms may result;
		// roomID ends as the number built.
		int maxLoop = 16; int maxRooms = 5;
		if(myWorld.isCoop) { maxRooms = 7; }
		boolean roomSafe = true;

		while (roomID<maxRooms && maxLoop>0) {
			roomSafe = true;
			// create random rooms
			if(myWorld.isCoop) {
				roomList[roomID].w = (5+getRandom(3));
				roomList[roomID].h = (5+getRandom(3));
				// The +3 keeps at least three wall tiles on the left and top of every room.
				roomList[roomID].x = getRandom(32 - (roomList[roomID].w+5)) + 3;
				roomList[roomID].y = getRandom(32 - (roomList[roomID].h+5)) + 3;
			} else {
				roomList[roomID].w = (3+getRandom(3));
				roomList[roomID].h = (3+getRandom(3));
				roomList[roomID].x = getRandom(32 - (roomList[roomID].w+5)) + 3;
				roomList[roomID].y = getRandom(32 - (roomList[roomID].h+5)) + 3;
			}
			// check for overlap
			for (int ix = roomList[roomID].x-2; ix <= (roomList[roomID].x+roomList[roomID].w+1); ix++) {
				for (int iy = roomList[roomID].y-2; iy <=  (roomList[roomID].y+roomList[roomID].h+1); iy++) {
					// keep a wall between rooms
					if(ix>=0 && iy>=0 && ix<32 && iy<32) {
						if (myWorld.tileMap[(ix) + (iy* 32)] == 0) {
							roomSafe = false;
						} 
					}
				}
			}

			if(roomSafe) {
				for (int ix = roomList[roomID].x; ix < roomList[roomID].x+roomList[roomID].w; ix++) {
					for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h; iy++) {
						myWorld.tileMap[ix + (iy* 32)] = 0;
					}
				}
				roomList[roomID].fill();
				// roomID only advances on success, so a rejected attempt reuses the same roomList
				// entry.
				roomID++;
			}
			maxLoop--;
		}
	}

	public final void generateCoinRoom() {
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		tx = getRandom(50+((myWorld.dungeonLevel/3)*10));
		if(tx<20) {
			myWorld.SpriteSet = 1;
		} else if(tx<40) {
			myWorld.SpriteSet = 2;
		} else if(tx<60) {
			myWorld.SpriteSet = 3;
		} else if(tx<80) {
			myWorld.SpriteSet = 4;
		} else if(tx<100) {
			myWorld.SpriteSet = 5;
		} else {
			myWorld.SpriteSet = 1;
		}

		loadTiles();

		roomID = 0;
		for (int yi = 0; yi<32; yi++) {
			for (int xi = 0; xi<32; xi++) {
				myWorld.tileMap[xi + (yi * 32)] = 1;
			}
		}
		// clear fog
		for (int yi = 0; yi<64; yi++) {
			for (int xi = 0; xi<64; xi++) {
				myWorld.fogMap[xi + ((yi * 32)<<1)] = 0;
			}
		}

		roomID = 0;
		// single fixed room
		roomList[roomID].w = 11;
		roomList[roomID].h = 6;
		roomList[roomID].x = 7;
		roomList[roomID].y = 18;

		for (int ix = roomList[roomID].x; ix < roomList[roomID].x+roomList[roomID].w; ix++) {
			for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h; iy++) {
				myWorld.tileMap[ix + (iy* 32)] = 0;
			}
		}

		playerStartX = roomList[0].x + 5;
		playerStartY = roomList[0].y + roomList[0].h + 2;
		myPlayer.gameReset(playerStartX,playerStartY);	
		if(myWorld.isCoop)		
			myPlayer2.gameReset(playerStartX+1,playerStartY);	

		myWorld.createRenderMap();
		// add tables
		for (int ty = 1; ty<30; ty++) {
			for (int tx = 1; tx<30; tx+=5) {
				if(myWorld.renderMap[(ty*32) + tx]==2) {
					myWorld.renderMap[(ty*32) + tx] = 36;
					monsterAdd(6,tx,ty, 0,0);
				}
			}
		}

		// 24 items of type 4 and 3 of type 3, placed without path checks.
		addItem(24, 4, false);
		addItem(3, 3, false);

		// The door sits in the wall row just above the room; exitDoorX/Y must match it.
		monsterAdd(5, roomList[0].x + 5, roomList[0].y - 1, 2,1); // exit door
		myWorld.exitDoorX = roomList[0].x + 5;
		myWorld.exitDoorY = roomList[0].y - 1;

		myPlayer.addKey(myWorld);

		myWorld.clean(99);
	}

	public final void generateItemRoom() {
		myWorld.fullLit = false;
		myWorld.inDarkness = true;
		tx = getRandom(50+((myWorld.dungeonLevel/3)*10));
		if(tx<20) {
			myWorld.SpriteSet = 1;
		} else if(tx<40) {
			myWorld.SpriteSet = 2;
		} else if(tx<60) {
			myWorld.SpriteSet = 3;
		} else if(tx<80) {
			myWorld.SpriteSet = 4;
		} else if(tx<100) {
			myWorld.SpriteSet = 5;
		} else {
			myWorld.SpriteSet = 1;
		}

		loadTiles();

		roomID = 0;
		for (int yi = 0; yi<32; yi++) {
			for (int xi = 0; xi<32; xi++) {
				myWorld.tileMap[xi + (yi * 32)] = 1;
			}
		}
		// clear fog
		for (int yi = 0; yi<64; yi++) {
			for (int xi = 0; xi<64; xi++) {
				myWorld.fogMap[xi + ((yi * 32)<<1)] = 0;
			}
		}

		roomID = 0;
		// single fixed room
		roomList[roomID].w = 11;
		roomList[roomID].h = 6;
		roomList[roomID].x = 7;
		roomList[roomID].y = 18;

		for (int ix = roomList[roomID].x; ix < roomList[roomID].x+roomList[roomID].w; ix++) {
			for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h; iy++) {
				myWorld.tileMap[ix + (iy* 32)] = 0;
			}
		}

		playerStartX = roomList[0].x + 5;
		playerStartY = roomList[0].y + 6;
		myPlayer.gameReset(playerStartX,playerStartY);		
		if(myWorld.isCoop)	
			myPlayer2.gameReset(playerStartX+1,playerStartY);	
		myWorld.createRenderMap();

		// random item near the top of the room
		tx = roomList[0].x+5;
		ty = roomList[0].y+1;
		monsterAdd(3,tx,ty,7,(getRandom(12)+5));
		addItem(24, 4, false);
		addItem(3, 3, false);

		monsterAdd(5, roomList[0].x + 5, roomList[0].y - 1, 2,1); // exit door
		myWorld.exitDoorX = roomList[0].x + 5;
		myWorld.exitDoorY = roomList[0].y - 1;

		myPlayer.addKey(myWorld);

		myWorld.clean(99);
	}

	

};
