package com.galsaria.dungeonfree;

import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {

    /**
     * tx, ty and tx2 are static scratch values shared by every pass, so each pass resets them
     * before searching.
     */
    static int tx;
    PlayerProfile activePlayer;
    Player myPlayer = new Player();
    Player myPlayer2 = new Player();
    int playerStartX;
    int playerStartY;
    static int ty;
    static int tx2;

    static TileMap myWorld = new TileMap();
    int roomID = 0;
    /**
     * Only entries 0 to roomID-1 are read. The room searches for special items start at 1 and skip
     * room 0.
     */
    static DungeonRoom[] roomList = new DungeonRoom[12];

    // Sets up a freshly generated dungeon level: exits, shop, special rooms, monsters, items and hostages,
    // then spawns the monsters.
    public final void postGeneratePass() {

        // convert our worldMap to a render map
        myWorld.createRenderMap();

        myWorld.shopID = 4;
        while (myWorld.shopID==4) myWorld.shopID = getRandom(16) + 1;


        // overides for player's items
        if (myWorld.shopID == 12 && !activePlayer.hasSeenLifeSpring) myWorld.shopID++;


        // The checks run from 17 downward, so the 13 produced by line 34 still meets the shield
        // check at line 43. A reroll is tested only by the checks that come after it.
        if (myWorld.shopID == 17 && myPlayer.hasResurrect) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 16 && myPlayer.hasLensSecret) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 15 && myPlayer.hasShield > 0 && myPlayer.hasShieldType > 1)
            myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 14 && myPlayer.hasShield > 0 && myPlayer.hasShieldType > 0)
            myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 13 && myPlayer.hasShield > 0) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 12 && myPlayer.hasCup) myWorld.shopID = getRandom(3) + 1;
        if ((myWorld.shopID == 9 || myWorld.shopID == 10) && myPlayer.plRune != 0) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 8 && myPlayer.hasCloack > 0) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 7 && myPlayer.hasRegen > 0) myWorld.shopID = getRandom(3) + 1;

        // This comes after the item overrides, so in coop a dead player always gets shop 17,
        // whatever was rolled.
        if (myWorld.isCoop){
            if (myPlayer.died || myPlayer2.died){
                myWorld.shopID = 17;
            }
        }

        int maxExitCount = 1;
        int maxCount = 2;			// how many exit points in the map?
        int rSide1;

        // On skill 0, levels 0 and 1 get only the exit leading up.
        if (activePlayer.playerSkillLevel == 0 && myWorld.dungeonLevel < 2) {
            maxCount = 1;
        }
        while (maxExitCount <= maxCount) {

            boolean done = false;
            // The search starts at the last room. It is clamped to room 0 when no rooms were
            // counted.
            int i = roomID - 1;
            if (i < 0) {
                i = 0;	// no realrooms? big area room cave?
            }

            myCanvas.tx = -1;
            rSide1 = 16;

            while (!done) {

                //	get random pos on map. can be in room or not
                tx = (roomList[i].x + (getRandom(roomList[i].w) ));
                myCanvas.ty = (roomList[i].y + (getRandom(roomList[i].h) ));
                // A candidate tile must be open and reachable from the player start. After that,
                // the door sits on the room's centre column, at the first solid tile above the
                // candidate row.
                if (!myWorld.isSolid(tx, ty)) {
                    if (hasPath(tx, ty, playerStartX, playerStartY, true)) {

                        // find the next wall
                        tx = (roomList[i].x + (roomList[i].w >> 1) );
                        while (!myWorld.isSolid(tx, ty)) myCanvas.ty--;

                        // The door needs walls on the left, on the right and above, so it sits in
                        // a notch in a wall.
                        if (myWorld.isWall(tx - 1, ty) && myWorld.isWall(tx + 1, ty)) {
                            if (myWorld.isWall(tx, ty - 1)) {
                                // Tile 46 marks a tile already used as an exit door, so the second
                                // exit cannot land on the first.
                                if (myWorld.getTileRenderMap(tx, ty) != 46) {

                                    // The render map is 32 tiles wide. For example, tile (5,3) is
                                    // index 5 + 3*32 = 101.
                                    myWorld.renderMap[tx + ty * 32] = 46;

                                    if (maxExitCount == 1) {
                                        // first exit leads up
                                        monsterAdd(5, tx, ty, 2, maxExitCount);
                                        // Shifting by 4 turns a tile coordinate into a pixel
                                        // coordinate of 16 per tile. For example, tile 5 becomes
                                        // 80.
                                        myWorld.exitDoorX = tx << 4;
                                        myWorld.exitDoorY = ty << 4;
                                    } else if (!myPlayer.died && !myPlayer2.died && !myWorld.currentQuest && getRandom(64) < 44
                                            && (activePlayer.playerSkillLevel > 0 || myWorld.dungeonLevel > 3)) {
                                        monsterAdd(5, tx, ty, 2, -3);	// animated stairs
                                    } else if (activePlayer.playerSkillLevel > 0 || myWorld.dungeonLevel > 1) {
                                        // second exit leads down to new dungeon
                                        monsterAdd(5, tx, ty, 2, -1);	// normal leads down
                                    }
                                    // A found wall spot ends the search even when neither stairs
                                    // branch adds a monster, so the second exit can end up with no
                                    // stairs.
                                    done = true;
                                }
                            }
                        }
                    }
                }
                // After 16 failed tries in a room, the search moves to the previous room. Once it
                // passes room 0, the first exit falls back to the player's start column and the
                // second exit is dropped.
                if (!done) {
                    // reduce room number every 16 tries
                    rSide1--;
                    if (rSide1 <= 0) {
                        rSide1 = 16;
                        i--;
                        if (i < 0) {
                            // signal done
                            if (maxExitCount == 1) {
                                tx = playerStartX;
                                myCanvas.ty = playerStartY;

                                // find a wall? first the other way so it wont be over walkable tiles
                                while (!myWorld.isSolid(tx, myCanvas.ty) && myCanvas.ty >0) myCanvas.ty--;

                                // first exit leads up
                                monsterAdd(5, tx, myCanvas.ty, 2, maxExitCount);
                                done = true;
                            } else {
                                done = true;
                            }
                        }

                    }
                }

            }
            maxExitCount++;
        }


        // no fullights play with animated torches
        if (!myWorld.fullLit && !myWorld.inDarkness) {
            // This checks every fifth column from 1: 1, 6, 11, 16, 21 and 26. Each tile 2 found
            // there becomes 36 and gets a type 6 monster.
            for (int y = 1; y < 30; y++) {
                for (int x = 1; x < 30; x+=5) {
                    if (myWorld.renderMap[x + y * 32] == 2) {
                        myWorld.renderMap[x + y * 32] = 36;
                        monsterAdd(6, x, y, 0, 0);
                    }
                }
            }
        }

        // reset spawner
        myWorld.maxSpawnBeforeKey = 58;
        // Level 10 gives 10/4 + 64 = 66. The cap of 100 is reached at level 144.
        myWorld.maxSpawnLeft = (myWorld.dungeonLevel >> 2) + 64;
        if (myWorld.maxSpawnLeft > 100)	myWorld.maxSpawnLeft = 100;

        if (myWorld.isCoop){
            // This is added after the cap, so coop can reach 120.
            myWorld.maxSpawnLeft += 20;
        }

        // Level 10 gives 8 + 20 = 28.
        myWorld.maxMonstersLive = 8 + (myWorld.dungeonLevel << 1);
        myWorld.curMonstersLive = 0;

        // bushes to replace stalaktites
        int i;
        // This runs only on levels 9 to 21. The count is level minus 2, capped at 8, so level 9
        // gets 7 and level 10 and up get 8.
        if (myWorld.dungeonLevel > 8 && myWorld.dungeonLevel < 22) {
            i = myWorld.dungeonLevel - 4;
            i += 2;
            if (i > 8) i = 8; // max 8 spawns
            tx = 0;
            myCanvas.ty = 0;
            // maxExitCount is reused as a budget of 128 random picks. It is reset after each
            // placement. Once it runs out, the remaining spawns are skipped.
            maxExitCount = 128;
            while (i > 0 && maxExitCount > 0) {

                if (maxExitCount > 0) {
                    // A spot qualifies only if it is open, with walls directly above and below.
                    while (maxExitCount > 0 && (myWorld.isSolid(tx,myCanvas.ty) || (!myWorld.isWall(tx,myCanvas.ty-1) || !myWorld.isWall(tx,myCanvas.ty+1)))) {
                        tx = getRandom(28) + 2;
                        myCanvas.ty = getRandom(28) + 2;
                        maxExitCount--;
                    }
                }
                if (maxExitCount > 0) {
                    // add "stalaktite"
                    monsterAdd(10, tx, myCanvas.ty, 9, 0);
                    // Marker 99 makes the tile count as solid for the later placement passes. All
                    // 99s are cleared before the final decoration passes.
                    myWorld.put(tx,myCanvas.ty,99);	// mark blocking
                    i--;
                    maxExitCount = 128;
                }
                tx = 0;
                myCanvas.ty = 0;
            }
        }

        boolean addedSpecialItem = false;
        boolean done;

        // This runs on even levels at skill above 2. It uses the first room after room 0 that is
        // larger than 4 by 4, and the whole block around its centre must be open.
        if (!addedSpecialItem && myWorld.dungeonLevel%2 == 0 && activePlayer.playerSkillLevel > 2) {

            tx = 0;
            myCanvas.ty = 0;
            done = false;
            i = 1;
            while (i < roomID && !done) {
                if (roomList[i].w > 4 && roomList[i].h > 4) {
                    done = true;
                    tx = roomList[i].x + (roomList[i].w>>1) - 1;
                    myCanvas.ty = roomList[i].y + (roomList[i].h>>1);
                }
                i++;
            }
            if (done
                    && !myWorld.isSolid(tx, myCanvas.ty)
                    && !myWorld.isSolid(tx+1, myCanvas.ty)
                    && !myWorld.isSolid(tx+2, myCanvas.ty)
                    && !myWorld.isSolid(tx-1, myCanvas.ty)
                    && !myWorld.isSolid(tx+2, myCanvas.ty-1)
                    && !myWorld.isSolid(tx-1, myCanvas.ty-1)
                    && !myWorld.isSolid(tx+2, myCanvas.ty-2)
                    && !myWorld.isSolid(tx-1, myCanvas.ty-2)
                    && !myWorld.isSolid(tx, myCanvas.ty-1)
                    && !myWorld.isSolid(tx+1, myCanvas.ty-1)
                    && !myWorld.isSolid(tx, myCanvas.ty+1)
                    && !myWorld.isSolid(tx+1, myCanvas.ty+1)
                    && !myWorld.isSolid(tx+2, myCanvas.ty-1)
                    && !myWorld.isSolid(tx+1, myCanvas.ty+1)
                    ) {
                monsterAdd(11, tx, myCanvas.ty-2, 9, 102);
                myWorld.putarea(tx, myCanvas.ty, 2, 1, 1);
                addedSpecialItem = true;
                // This flag gates shop 12 on later levels. Without it, line 34 turns a rolled 12
                // into 13.
                activePlayer.hasSeenLifeSpring = true;
            }
        }

        // This rolls at about 3 in 80, and only when the life spring was not placed.
        if (!addedSpecialItem && activePlayer.playerSkillLevel > 3 && getRandom(80) > 76) {

            tx = 0;
            myCanvas.ty = 0;
            done = false;
            i = 1;
            while (i < roomID && !done) {

                if (roomList[i].w > 3 && roomList[i].h > 3) {
                    done = true;
                    tx = roomList[i].x + (roomList[i].w>>1) - 1;
                    myCanvas.ty = roomList[i].y + (roomList[i].h>>1);
                }
                i++;
            }
            if (done
                    && !myWorld.isSolid(tx, myCanvas.ty)
                    && !myWorld.isSolid(tx+1, myCanvas.ty)
                    && !myWorld.isSolid(tx-1, myCanvas.ty)
                    && !myWorld.isSolid(tx, myCanvas.ty-1)
                    && !myWorld.isSolid(tx, myCanvas.ty+1)

                    ) {
                monsterAdd(11, tx, myCanvas.ty, 9, 103);
                monsterAdd(14, tx, myCanvas.ty+1, 9, 0);

                myWorld.put(tx, myCanvas.ty, 1);

                // This repeats until three open plus-shaped spots are found, with no budget.
                i = 3;
                while (i>0) {
                    tx = getRandom(28) + 2;
                    myCanvas.ty = getRandom(28) + 2;
                    if (!myWorld.isSolid(tx, myCanvas.ty) && !myWorld.isSolid(tx-1, myCanvas.ty) && !myWorld.isSolid(tx+1, myCanvas.ty) && !myWorld.isSolid(tx, myCanvas.ty-1) && !myWorld.isSolid(tx, myCanvas.ty+1)) {
                        monsterAdd(14, tx, myCanvas.ty, 9, 0);
                        i--;
                    }
                }

                initAnimation(4);
            }

        }

        // This runs only on levels 13 to 19. The count is level minus 4, so level 13 gets 9. Spots
        // inside room 0, edges included, are rejected.
        if (myWorld.dungeonLevel > 12 && myWorld.dungeonLevel < 20) {
            // tentacle area

            i = myWorld.dungeonLevel - 10;
            i += 6;
            tx = 0;
            myCanvas.ty = 0;
            maxExitCount = 128;
            // i counts down on every pass, even when nothing was placed.
            while (i > 0) {

                if (maxExitCount > 0) {
                    while (maxExitCount > 0 && (myWorld.isSolid(tx,myCanvas.ty)
                            || (tx>=roomList[0].x && tx<=roomList[0].x+roomList[0].w && myCanvas.ty >= roomList[0].y && myCanvas.ty <= roomList[0].y+roomList[0].h))) {
                        tx = getRandom(28) + 2;
                        myCanvas.ty = getRandom(28) + 2;
                        maxExitCount--;
                    }
                }
                if (maxExitCount > 0) {
                    // The three type 9 monsters share one tile and differ only in their last
                    // argument, 1 to 3.
                    monsterAdd(9, tx, myCanvas.ty, 6, 1);
                    monsterAdd(9, tx, myCanvas.ty, 6, 2);
                    monsterAdd(9, tx, myCanvas.ty, 6, 3);

                    myWorld.put(tx,myCanvas.ty,99);
                    maxExitCount = 128;
                }
                myCanvas.ty = 0;
                tx = 0;
                i--;
            }
        }


        if (myWorld.dungeonLevel > 26 && getRandom(24) > 20) {


            // The count is level minus 18, so level 27 gets 9. Both the tile and the one to its
            // right must be open.
            i = myWorld.dungeonLevel - 20;
            i += 2;
            tx = 0;
            myCanvas.ty = 0;
            maxExitCount = 128;
            while (i > 0) {

                if (maxExitCount > 0) {
                    while (maxExitCount > 0 && (myWorld.isSolid(tx,myCanvas.ty) || myWorld.isSolid(tx+1,myCanvas.ty)	|| (tx>=roomList[0].x && tx<=roomList[0].x+roomList[0].w && myCanvas.ty >= roomList[0].y && myCanvas.ty <= roomList[0].y+roomList[0].h)
                    )) {
                        tx = getRandom(28) + 2;
                        myCanvas.ty = getRandom(28) + 2;
                        maxExitCount--;
                    }
                }
                if (maxExitCount > 0) {
                    monsterAdd(20, tx, myCanvas.ty, 8, 0);
                    maxExitCount = 128;
                }
                myCanvas.ty = 0;
                tx = 0;
                i--;
            }


        }


        // This uses the same room search as above, on deep levels or on skill above 4 from level
        // 9.
        if (myWorld.dungeonLevel > 24 || (activePlayer.playerSkillLevel > 4 && myWorld.dungeonLevel > 8)) {


            tx = 0;
            myCanvas.ty = 0;
            done = false;
            i = 1;
            while (i < roomID && !done) {
                 if (roomList[i].w > 3 && roomList[i].h > 3) {
                    done = true;
                    tx = roomList[i].x + (roomList[i].w>>1) - 1;
                    myCanvas.ty = roomList[i].y + (roomList[i].h>>1);
                }
                i++;
            }
            if (done
                    && !myWorld.isSolid(tx, myCanvas.ty)
                    && !myWorld.isSolid(tx+1, myCanvas.ty)
                    && !myWorld.isSolid(tx-1, myCanvas.ty)
                    && !myWorld.isSolid(tx, myCanvas.ty-1)
                    && !myWorld.isSolid(tx, myCanvas.ty+1)
                    ) {
                monsterAdd(17, tx, myCanvas.ty, 10, getRandom(2));
            }
        }


        // add power item room
        done = false;

            // first add the Permanent hidden room
        if (!myWorld.isCoop && activePlayer.playerSkillLevel > 4 && activePlayer.startXPLevel[myPlayer.plClass+1] < 9
                && myWorld.dungeonLevel == myWorld.permaHiddenInLevel) {

            // done stops a second perma item from being added on the same level.
            addPermaItem(myPlayer.plClass+1, false);
            done = true;
        }


        if (!done && !myWorld.isCoop) {
            // are we good enough to gain future permaitems?
            tx2 = getRandom(100);
            // tx2 is reused as a roll. The 33 to 35 window gives item 8 about a 3 in 100 chance,
            // and only while none has been collected.
            if (myWorld.dungeonLevel > 30 && (activePlayer.startXPLevel[myPlayer.plClass+1] > activePlayer.permaCount[7] * 2) ) {
                addPermaItem(7, false);
            } else if (myWorld.dungeonLevel > 30 && activePlayer.permaCount[8] == 0 && (tx2 > 32 && tx2 < 36)) {
                addPermaItem(8, false);
            }
        }

        addItem(myWorld.dungeonLevel, 3, false);

        // adds required items
        addItem(8, 0, false);
        addItem(10, 1, false);
        addItem(12, 4, false);
        addItem(8, 2, false);


        // clear out all the markers we used
        myWorld.clean(99);
        // Marker 2 is cleared after all the placement that relied on it.
        myWorld.clean(2);

        // hidden hostage?
        myWorld.hasHostage = false;

        // no hidden hostages on very starting levels in easy
        if ((activePlayer.playerSkillLevel == 1 && myWorld.dungeonLevel > 6) || (myWorld.dungeonLevel > 2 && activePlayer.seenAnimation[5]) || activePlayer.playerSkillLevel > 2) {
            // The hostage flag is reset on every level and set only under these skill and level
            // rules.
            myWorld.hasHostage = true;
            addItem(getRandom(3) + 1,100,false);
        }


        // add some logs
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                if (myWorld.getTileRenderMap(x, y) == 34) {
                    // wall
                    if (myWorld.isSolidForMonster(x-1, y) && myWorld.isSolidForMonster(x+1, y)) {

                        // Wall tile 34 set between two monster-solid tiles becomes 37 on 15 of 64
                        // rolls.
                        if (getRandom(64) > 48) {
                            myWorld.putRendermap(x,y,37);
                        }

                    }

                }
            }
        }

        // add a little bloody stuff
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                if (myWorld.getTileRenderMap(x, y) == 44) {
                    // blood
                    if (getRandom(64) < 26) {
                        // tx is reused as a scratch roll to pick one of four blood tiles.
                        tx = getRandom(4);
                        switch (tx) {
                            case 0:
                                myWorld.putRendermap(x,y,62);
                                break;
                            case 1:
                                myWorld.putRendermap(x,y,63);
                                break;
                            case 2:
                                myWorld.putRendermap(x,y,70);
                                break;
                            case 3:
                                myWorld.putRendermap(x,y,71);
                                break;
                        }

                    }

                }
            }
        }



        if (activePlayer.playerSkillLevel > 2) {
            if (myWorld.dungeonLevel > 5) {
                // This adds 4 plus getRandom(8) push boxes. The search starts at (0,0), so it
                // rerolls only while the current tile is solid for monsters.
                i = (getRandom(8)) + 4;
                myCanvas.ty = 0;
                tx = 0;
                while (i > 0) {
                    // fill map with some pushboxes
                    while (myWorld.isSolidForMonster(tx, myCanvas.ty)) {
                        tx = getRandom(28) + 2;
                        myCanvas.ty = getRandom(28) + 2;
                    }
                    monsterAdd(16, tx, myCanvas.ty, 6, 0);
                    tx = 0;
                    myCanvas.ty = 0;
                    i--;
                }
            }
        }


        // give mega monsters
        if (activePlayer.playerSkillLevel > 2 && getRandom(128) > 120 && myWorld.dungeonLevel > 5) {
            // With delayed spawn, the fill loop is skipped and maxSpawnLeft keeps its value.
            myWorld.delayedSpawn = true;
        } else {
            myWorld.delayedSpawn = false;
            // fill map with monsters
            while (myWorld.maxSpawnLeft > 0) {
                myWorld.worldAge = getRandom(1000);
                spawnMonster();
            }
        }

    }

}
