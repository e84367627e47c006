package com.galsaria.dungeonfree;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {

    /**
     * The live map is shared through a static field by all code in this class.
     */
    static TileMap myWorld = new TileMap();
    // 2nd (shop) screens
    static TileMap copyWorld = new TileMap();



    /**
     * Fixed pool of monster slots. The update loop visits all 512 every frame and skips deleted
     * slots.
     */
    static Monster monsterList[] = new Monster[512];
    /**
     * roomList[2] is read when a co-op shopkeeper adds loot, so that slot must be filled in shops.
     */
    static DungeonRoom roomList[] = new DungeonRoom[12];



    static int lowDisplayW, lowDisplayH;

    static Rect dest = new Rect();
    static Rect src = new Rect();

    /**
     * Scratch tile or screen coordinates, reused by several branches within one pass.
     */
    static int tx, ty;


    /**
     * Sound ids passed to playSound and sometimes used as effect ids.
     */
    public static int FX_POTION = 3;
    public static int FX_PICKUP = 4;
    public static int FX_PICKUP2 = 5;
    public static int FX_PICKUP3 = 6;
    public static int FX_SPAWN = 7;
    public static int FX_EXPLODEBIG = 12;
    public static int FX_COIN = 13;
    public static int FX_EXPLODE = 15;
    public static int FX_CHAT = 16;
    public static int FX_FIRE = 21;
    public static int FX_SWITCH = 22;
    public static int FX_SHINE = 26;

    public static int FX_GHOULSHOOT = 27;
    public static int FX_GHOULSHOOT2 = 28;

    public static int FX_ELFSECRET = 37;
    public static int FX_WARRIORSECRET = 38;
    public static int FX_WIZARDSECRET = 39;
    public static int FX_VALSECRET = 40;

    public static int FX_BAT = 41;
    public static int FX_GHOST = 42;
    public static int FX_STATUE = 43;

    PlayerProfile activePlayer;


    // our players
    Player myPlayer = new Player();
    Player myPlayer2 = new Player();

    public int ghoulShootDone = 0;


    /**
     * Per-frame pass over every monster slot. It runs live monsters, turns their event flags into
     * sounds, spawns and level changes, handles deaths, draws survivors, and then updates
     * room-clear, key and switch state.
     */
    public void monsterUpdate() {
        boolean monsterSwitchAllActive = true;

        int aliveCounter = 0;

        // Reset here, so a read during the pass sees 0 rather than last frame's count.
        myWorld.curMonstersLive = 0;

        for (int i = 0; i < monsterList.length; i++) {
            if (!monsterList[i].deleted) {
                // Only the simulation is frozen while paused. The death handling and drawing below
                // still run for every slot that is not deleted.
                if (!paused) {

                    if (monsterList[i].myType == 6 && monsterList[i].energy > 0) {
                        // Fog clearing uses tile coordinates (x >> 4) and a radius that depends on
                        // the type. Type 6 clears fog only while it has energy left.
                        removeFog(monsterList[i].x >> 4, monsterList[i].y >> 4, 4);
                    }


                    if (monsterList[i].myType == 7) {
                        removeFog(monsterList[i].x >> 4, monsterList[i].y >> 4, 1);
                    }

                    if (monsterList[i].myType == 1) { // loot spawner
                        removeFog(monsterList[i].x >> 4, monsterList[i].y >> 4, 2);
                    }


                    if (monsterList[i].myType == 0) {
                        removeFog(monsterList[i].x >> 4, monsterList[i].y >> 4, 1);
                    }

                    monsterList[i].update(myWorld, myPlayer, myPlayer2, lowDisplayW);

                    // monsters can make sounds or request powers

                    if (monsterList[i].doShoot) {
                        // Each event flag is cleared as soon as it is read, so a flag raised once
                        // is acted on once.
                        monsterList[i].doShoot = false;

                        switch (monsterList[i].myType) {
                            case 2:
                                if (monsterList[i].subType == 3) {
                                    playSound(FX_BAT);
                                } else {
                                    // Only the first ghoul shot plays a sound while this is 0.
                                    // This method sets it to 1 and never clears it.
                                    if (ghoulShootDone == 0) {
                                        if (monsterList[i].subType == 5)
                                            playSound(FX_GHOULSHOOT2);

                                        else {
                                            playSound(FX_GHOULSHOOT);
                                        }
                                        ghoulShootDone = 1;
                                    }

                                }
                                break;

                            case 3: //loot
                                if (monsterList[i].subType == 0) {

                                    playSound(FX_POTION);
                                }
                                break;

                            case 4: // unlock character
                                // The unlock effect runs for every subtype, while only subtypes 0
                                // to 3 have a sound.
                                fxAdd(0, 0, 5, 10);

                                switch (monsterList[i].subType) {
                                    case 0:
                                        playSound(FX_ELFSECRET);
                                        break;
                                    case 1:
                                        playSound(FX_WARRIORSECRET);
                                        break;
                                    case 2:
                                        playSound(FX_WIZARDSECRET);
                                        break;
                                    case 3:
                                        playSound(FX_VALSECRET);
                                        break;
                                }


                                break;


                            case 5: // next level thingie
                                // A shadeTarget of 255 means a fade is already under way. This
                                // guard keeps an exit that stays touched from re-running the level
                                // change on later frames.
                                if (shadeTarget != 255) {
                                    nextState = 51;

                                    if (monsterList[i].subType == -2) {
                                        myWorld.nextLevel = myWorld.dungeonLevel;

                                    } else {
                                        if (monsterList[i].subType == -1) {
                                            myWorld.nextLevel = -1;
                                            // Pixel positions become tiles through >> 4 (16-pixel
                                            // tiles), and the player lands one row below the exit.
                                            // For example, an exit at pixel (160, 96) is tile (10,
                                            // 6), so the player goes to (10, 7).
                                            myWorld.playerLastX = monsterList[i].x >> 4;
                                            myWorld.playerLastY = (monsterList[i].y >> 4) + 1;
                                            // where to place second player?
                                            if (myWorld.isSolid(myWorld.playerLastX + 1, myWorld.playerLastY + 1) == false) {
                                                myWorld.player2LastX = myWorld.playerLastX + 1;
                                                myWorld.player2LastY = myWorld.playerLastY + 1;
                                            } else {
                                                if (myWorld.isSolid(myWorld.playerLastX - 1, myWorld.playerLastY + 1) == false) {
                                                    myWorld.player2LastX = myWorld.playerLastX - 1;
                                                    myWorld.player2LastY = myWorld.playerLastY + 1;
                                                } else {
                                                    myWorld.player2LastX = myWorld.playerLastX;
                                                    myWorld.player2LastY = myWorld.playerLastY + 1;
                                                }
                                            }

                                        } else if (monsterList[i].subType == -3) {
                                            // Same placement as the -1 exit, but with its own
                                            // next-level code of -99.
                                            myWorld.nextLevel = -99;
                                            myWorld.playerLastX = monsterList[i].x >> 4;
                                            myWorld.playerLastY = (monsterList[i].y >> 4) + 1;
                                            // where to place second player?
                                            if (myWorld.isSolid(myWorld.playerLastX + 1, myWorld.playerLastY + 1) == false) {
                                                myWorld.player2LastX = myWorld.playerLastX + 1;
                                                myWorld.player2LastY = myWorld.playerLastY + 1;
                                            } else {
                                                if (myWorld.isSolid(myWorld.playerLastX - 1, myWorld.playerLastY + 1) == false) {
                                                    myWorld.player2LastX = myWorld.playerLastX - 1;
                                                    myWorld.player2LastY = myWorld.playerLastY + 1;
                                                } else {
                                                    myWorld.player2LastX = myWorld.playerLastX;
                                                    myWorld.player2LastY = myWorld.playerLastY + 1;
                                                }
                                            }
                                        } else {
                                            // A normal exit advances one level and leaves any shop
                                            // or quest.
                                            myWorld.nextLevel = myWorld.dungeonLevel + 1;
                                            myWorld.inShop = false;
                                            myWorld.inQuest = false;

                                            // Finishing the last dungeon level raises the skill
                                            // level and saves it at once. The achievement fires
                                            // only on the step that lands exactly on 5.
                                            if (myWorld.nextLevel >= myWorld.maxDungeonLevel) {
                                                activePlayer.playerSkillLevel++;
                                                activePlayer.saveSettings(getContext(), "dungeon");
                                                if (activePlayer.playerSkillLevel == 5) {
                                                    unlockAchievement(13);
                                                }

                                                if (activePlayer.playerSkillLevel < 6 && activePlayer.playerSkillLevel > 1) {
                                                    nextState = 59;
                                                }
                                            }

                                            // This check comes after the skill-level check, so in
                                            // the demo state 60 overrides the state 59 set above.
                                            if (myWorld.nextLevel > 5 && activePlayer.playerSkillLevel > 1 && isDemo) {
                                                // demo, you can not continue...

                                                nextState = 60;
                                            }

                                        }
                                    }
                                }
                                // Always set, so the first exit touched during a fade is the only
                                // one that counts.
                                shadeTarget = 255;
                                break;

                            case 8:
                                if (monsterList[i].subType == 3) {
                                    playSound(FX_PICKUP);
                                    monsterAdd(2, monsterList[i].x + getRandom(8) - 4, monsterList[i].y + getRandom(12) - 6, 10, 101);

                                } else if (monsterList[i].subType == 2) {
                                    playSound(FX_FIRE);
                                } else {
                                    playSound(FX_EXPLODEBIG);
                                }
                                break;

                            case 10:

                                playSound(FX_EXPLODE);
                                bulletAdd(3, 14, monsterList[i].x - 4, monsterList[i].y, 0, 0, 0);
                                break;

                            case 11:// npc
                                myWorld.inAvatar = true;

                                // A negative speech value ends the conversation. Anything else is
                                // the next line to show.
                                if (monsterList[i].getSpeech() < 0) {

                                    myWorld.inAvatar = false;

                                    if (monsterList[i].subType == 3) {
                                        myWorld.nextLevel = myWorld.dungeonLevel;
                                        // Setting maxSpawnLeft to -99 keeps the room-clear check
                                        // below, which looks for 0, from firing on the reloaded
                                        // level.
                                        myWorld.maxSpawnLeft = -99;
                                        shadeTarget = 255;
                                        nextState = 51;// back to level

                                    }

                                } else {
                                    myWorld.inAvatarText = monsterList[i].getSpeech();
                                    playSound(FX_CHAT);
                                }
                                // Held input is cleared after every line of speech, so a press
                                // held from before cannot walk the player off or skip the next
                                // line.
                                myPlayer.leftPressed = false;
                                myPlayer.rightPressed = false;
                                myPlayer.upPressed = false;
                                myPlayer.downPressed = false;
                                myPlayer.actionPressed = false;
                                myPlayer.stickOffsetX = 0;
                                myPlayer.stickOffsetY = 0;

                                if (myWorld.isCoop) {
                                    myPlayer2.leftPressed = false;
                                    myPlayer2.rightPressed = false;
                                    myPlayer2.upPressed = false;
                                    myPlayer2.downPressed = false;
                                    myPlayer2.actionPressed = false;
                                    myPlayer2.stickOffsetX = 0;
                                    myPlayer2.stickOffsetY = 0;

                                    // The shopkeeper in state 2 puts loot next to room 2. This
                                    // happens only inside the co-op branch.
                                    if (myWorld.inShop) {
                                        if (monsterList[i].aiState == 2) {
                                            monsterAdd(3, (roomList[2].x + 5), roomList[2].y, 7, myWorld.shopID);
                                        }
                                    }
                                }

                                break;


                            case 12:
                                playSound(FX_EXPLODEBIG);

                                // tx and ty are shared static scratch fields. They are overwritten
                                // again by the drawing code for later slots in this same pass.
                                tx = monsterList[i].x >> 4;
                                ty = (monsterList[i].y >> 4) + 1;

                                // Each blast moves the three tiles starting at (tx, ty) one stage
                                // on: below 56 becomes 56-58, 56 becomes 59-61, 59 becomes 64-66,
                                // and 64 becomes 67-69. A tile at 67 or above, or at a value
                                // between stages, is left alone.
                                if (myWorld.getTileRenderMap(tx, ty) < 56) {
                                    // spawn an aoe attack @ our map
                                    myWorld.putRendermap(tx, ty, 56);
                                    myWorld.putRendermap(tx + 1, ty, 57);
                                    myWorld.putRendermap(tx + 2, ty, 58);
                                } else {
                                    if (myWorld.getTileRenderMap(tx, ty) == 56) {
                                        // 2nd ring
                                        myWorld.putRendermap(tx, ty, 59);
                                        myWorld.putRendermap(tx + 1, ty, 60);
                                        myWorld.putRendermap(tx + 2, ty, 61);


                                    } else {
                                        if (myWorld.getTileRenderMap(tx, ty) == 59) {
                                            // 3rd
                                            myWorld.putRendermap(tx, ty, 64);
                                            myWorld.putRendermap(tx + 1, ty, 65);
                                            myWorld.putRendermap(tx + 2, ty, 66);
                                        } else {
                                            if (myWorld.getTileRenderMap(tx, ty) == 64) {
                                                myWorld.putRendermap(tx, ty, 67);
                                                myWorld.putRendermap(tx + 1, ty, 68);
                                                myWorld.putRendermap(tx + 2, ty, 69);
                                            }
                                        }
                                    }
                                }
                                break;

                            case 17:
                                playSound(FX_FIRE);
                                break;
                        }
                    }

                    if (monsterList[i].doFallSound) {
                        monsterList[i].doFallSound = false;
                        // No braces here: the else-if belongs to the inner subtype test, so both
                        // cases need type 11.
                        if (monsterList[i].myType == 11) // NPC
                            if (monsterList[i].subType == 102) {
                                playSound(FX_STATUE);
                            } else if (monsterList[i].subType == 101) {
                                unlockAchievement(7);
                            }
                    }

                    if (monsterList[i].doHitSound) {
                        monsterList[i].doHitSound = false;

                        if (monsterList[i].myType == 1) { // lootspawner
                            playSound(FX_PICKUP2);
                        }
                        if (monsterList[i].myType == 18) {
                            monsterAdd(19, monsterList[i].x + getRandom(12) - 4, monsterList[i].y + getRandom(6) - 3, 8, 0);
                            monsterAdd(19, monsterList[i].x + getRandom(12) - 4, monsterList[i].y + getRandom(6) - 3, 8, 0);

                        }
                    }

                    if (monsterList[i].doMoveSound) {
                        monsterList[i].doMoveSound = false;
                        // Type 11 with aiState 311 or 314 plays both the spawn sound and the
                        // explosion.
                        if (monsterList[i].myType == 2 || monsterList[i].myType == 11) {
                            playSound(FX_SPAWN);
                        }
                        if (monsterList[i].myType == 14) // switch
                            playSound(FX_SWITCH);

                        if (monsterList[i].myType == 11)
                            if (monsterList[i].aiState == 311 || monsterList[i].aiState == 314) {
                                playSound(FX_EXPLODE);
                                unlockAchievement(6);
                            }
                    }

                    if (monsterList[i].doExplodeSound) {
                        monsterList[i].doExplodeSound = false;
                        playSound(FX_EXPLODEBIG);
                    }
                }


                // do we need to add death events?
                if (monsterList[i].died) {
                    // Marking the slot deleted first means its death events run exactly once;
                    // later passes skip it.
                    monsterList[i].deleted = true;

                    if (monsterList[i].myType == 0) {
                        fxAdd(myPlayer.x, myPlayer.y - 18, 31, monsterList[i].subType);
                        playSound(FX_PICKUP3);

                        // add in permacount
                        if (monsterList[i].subType > 0 && monsterList[i].subType < 7) {

                            // permaCount and startXPLevel are indexed directly by subType, so they
                            // must be large enough for every subtype spawned here.
                            activePlayer.permaCount[monsterList[i].subType]++;

                            if (activePlayer.permaCount[monsterList[i].subType] >= 6) {
                                myWorld.permaUpgrade = true;
                                activePlayer.permaCount[monsterList[i].subType] = 0;
                                activePlayer.startXPLevel[monsterList[i].subType]++;
                            }

                            activePlayer.saveSettings(getContext(), "dungeon");
                        } else if (monsterList[i].subType > 6) {
                            activePlayer.permaCount[monsterList[i].subType]++;
                            myWorld.permaUpgrade = true;
                            myWorld.permaItemINDX = monsterList[i].subType;
                            activePlayer.saveSettings(getContext(), "dungeon");
                        }

                    }

                    if (monsterList[i].myType == 3) {

                        // sound and animation..
                        if (myWorld.inSpecialDungeon > 0 && monsterList[i].subType >= 5) {
                            fxAdd(myPlayer.x, myPlayer.y - 18, 29, monsterList[i].subType);
                            playSound(FX_PICKUP3);
                        } else {
                            if (myWorld.inShop) {
                                fxAdd(myPlayer.x, myPlayer.y - 18, 29, myWorld.shopID);
                                playSound(FX_PICKUP3);
                            } else {
                                if (monsterList[i].subType == 4) {
                                    playSound(FX_COIN);

                                } else {
                                    playSound(FX_PICKUP2);
                                }
                            }
                        }

                        if (monsterList[i].subType == 8) {
                            unlockAchievement(2);
                        }
                        if (monsterList[i].subType == 16) {
                            unlockAchievement(4);
                        }

                        // use potion in a shop for achievement
                        if (monsterList[i].subType == 15) {
                            if (myWorld.inShop)
                                unlockAchievement(12);
                        }

                        // check for loot quests
                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 1) { // loot and item
                                if (myWorld.currentQuestItem == monsterList[i].subType) {// item looted
                                    myPlayer.plKillcount++;
                                    if (myWorld.inShop) {
                                        // In a shop, loot subtypes 1 and 2 count ten toward a loot
                                        // quest: the 1 above plus 9.
                                        if (monsterList[i].subType == 1 || monsterList[i].subType == 2) {
                                            myPlayer.plKillcount += 9;
                                        }
                                    }

                                    myPlayer.plKillcountShake = 12;

                                    if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                        questDone();
                                }

                            }
                        }
                        // loot picked up and in shop -- time to close the shop
                        if (myWorld.inShop) {
                            // Both the live map and the second shop screen are marked closed, so
                            // the shop stays closed whichever copy is shown next.
                            myWorld.shopClosed = true;
                            copyWorld.shopClosed = true;
                        } else {
                            // special dungeon: launch messenger fx
                            if (myWorld.inSpecialDungeon > 0) {
                                // Subtype 11 and subtypes up to 4 get no messenger effect.
                                if (monsterList[i].subType != 11 && monsterList[i].subType > 4) {
                                    fxAdd(0, 0, 5, -monsterList[i].subType);
                                }
                            }

                        }

                    }

                    if (monsterList[i].myType == 2) {

                        if (monsterList[i].subType == 2 && monsterList[i].energy == 999) {
                            playSound(FX_GHOST);
                        } else {
                            playSound(FX_EXPLODE);
                        }

                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 0) { // kills
                                // different monster types depending on quest;))
                                if (myWorld.currentQuestItem + 1 == monsterList[i].subType && monsterList[i].energy == 0) {// needed monster killed)
                                    myPlayer.plKillcount++;
                                    myPlayer.plKillcountShake = 12;
                                    if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                        questDone();
                                }

                            }
                        }


                        bulletAdd(2, 9, monsterList[i].x + getRandom(16) - 4, monsterList[i].y + getRandom(4), 0, 0, 0);

                        int m;
                        m = 4;
                        // Pre-decrement with >= 0 runs the body 4 times, for m = 3, 2, 1 and 0.
                        while (--m >= 0) {
                            monsterAdd(7, monsterList[i].x, monsterList[i].y, 1, monsterList[i].playerTargetID);
                        }

                        // Only decremented while positive. Reaching exactly 0 triggers the key
                        // spawn after the loop.
                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;

                        }

                        // The achievement check only passes while the total is between 5001 and
                        // 5009.
                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(9);
                        }

                    }


                    if (monsterList[i].myType == 11) {
                        // player killed blocker -- and we need an xmark spawned

                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 2) { // kill blockers
                                myPlayer.plKillcount++;
                                myPlayer.plKillcountShake = 12;
                                if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                    questDone();
                            }
                        }


                        // The drop position is passed in tiles: pixels nudged by 2, then shifted
                        // right by 4.
                        monsterAdd(3, ((monsterList[i].x + 2) >> 4), ((monsterList[i].y + 2) >> 4), 7, 0);

                        if (monsterList[i].aiState == 202) {
                            unlockAchievement(11);
                        }
                    }


                    if (monsterList[i].myType == 8) {

                        playSound(FX_EXPLODEBIG);

                        myPlayer.plCyclopEyes++;

                        if (monsterList[i].subType == 2) {
                            unlockAchievement(10);
                        } else {
                            unlockAchievement(5);
                        }


                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 0) { // kills
                                // different monster types depending on quest;))

                                // eyes are kill quest - non blue guys score
                                if (myWorld.currentQuestItem == 15 && monsterList[i].subType != 2) {// needed monster killed)
                                    myPlayer.plKillcount++;
                                    myPlayer.plKillcountShake = 12;

                                    if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                        questDone();
                                }

                            }
                        }


                        // boss kill always spawn monster
                        int m, b;

                        m = 8;
                        while (--m >= 0) {
                            monsterAdd(7, monsterList[i].x, monsterList[i].y, 1, monsterList[i].playerTargetID);
                        }

                        // These three spawns get the negated player target ID, while the eight
                        // above get it unchanged.
                        m = 3;
                        while (--m >= 0) {
                            monsterAdd(7, monsterList[i].x, monsterList[i].y, 1, -monsterList[i].playerTargetID);
                        }

                        b = 4;
                        // Pre-decrement with > 0 runs 3 times, for b = 3, 2 and 1, unlike the >= 0
                        // loops that run 4.
                        while (--b > 0) {
                            bulletAdd(2, 9, monsterList[i].x + getRandom(16) - 4, monsterList[i].y + getRandom(4), 0, 0, 0);
                        }

                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;
                        }

                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(9);
                        }

                    }


                    if (monsterList[i].myType == 12) {

                        playSound(FX_EXPLODEBIG);

                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 0) { // kills
                                // Any death of this boss type counts when quest item 16 is active,
                                // whatever its subtype.
                                if (myWorld.currentQuestItem == 16) {// needed monster killed)
                                    myPlayer.plKillcount++;
                                    myPlayer.plKillcountShake = 12;

                                    if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                        questDone();
                                }

                            }
                        }


                        // boss kill always spawn monster
                        int m, b;

                        m = 8;
                        while (--m >= 0) {
                            monsterAdd(7, monsterList[i].x, monsterList[i].y, 1, monsterList[i].playerTargetID);
                            fxAdd(monsterList[i].x + getRandom(24), monsterList[i].y + getRandom(24), 20, 0);
                        }

                        m = 3;
                        while (--m >= 0) {
                            monsterAdd(7, monsterList[i].x, monsterList[i].y, 1, -monsterList[i].playerTargetID);
                        }

                        // The drop is placed at the tile under the boss, offset 12 pixels into it.
                        monsterAdd(3, (monsterList[i].x + 12) >> 4, (monsterList[i].y + 12) >> 4, 7, 0);

                        b = 4;
                        while (--b > 0) {
                            bulletAdd(2, 9, monsterList[i].x + getRandom(16) - 4, monsterList[i].y + getRandom(4), 0, 0, 0);
                        }

                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;
                        }

                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(9);
                        }

                    }


                    if (monsterList[i].myType == 13) {

                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;
                        }

                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(9);
                        }

                    }


                    if (monsterList[i].myType == 1) {

                        playSound(FX_EXPLODEBIG);

                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 3) { // loot spawner
                                myPlayer.plKillcount++;
                                myPlayer.plKillcountShake = 12;
                                if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                    questDone();
                            }
                        }

                    }


                    if (monsterList[i].myType == 16) {

                        playSound(FX_EXPLODEBIG);

                        int s = 3;
                        while (--s >= 0) {
                            // Runs 3 times and places each spawn at the tile 4 pixels into the
                            // dying monster.
                            monsterAdd(2, (monsterList[i].x + 4) >> 4, (monsterList[i].y + 4) >> 4, 8, 7);
                        }

                    }


                    if (monsterList[i].myType == 18) {

                        playSound(FX_EXPLODE);

                        bulletAdd(2, 9, monsterList[i].x + getRandom(16) - 4, monsterList[i].y + getRandom(4), 0, 0, 0);

                        // monsters
                        int m;
                        m = 4;
                        while (--m >= 0) {
                            monsterAdd(7, monsterList[i].x, monsterList[i].y, 1, monsterList[i].playerTargetID);
                        }


                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;

                        }

                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(9);
                        }

                    }


                    if (monsterList[i].myType == 19) {
                        playSound(FX_BAT);
                    }


                } else {
                    // still alive: check switches, count enemies and draw

                    if (monsterList[i].myType == 14)
                        if (monsterList[i].aiState == 0) {
                            monsterSwitchAllActive = false;
                        }

                    // count remaining enemies
                    if (monsterList[i].myType == 12 || monsterList[i].myType == 8 || monsterList[i].myType == 2 || monsterList[i].myType == 13) {
                        aliveCounter++;
                    }


                    if (monsterList[i].visible) {
                        tx = (monsterList[i].x - myWorld.worldOffsetX);
                        ty = (monsterList[i].y - myWorld.worldOffsetY);

                        // Culling keeps a sprite that is partly on screen, down to w or h pixels
                        // off the left or top edge. For example, with w = 16, tx = -15 is drawn
                        // and tx = -16 is not. The bottom test is inclusive, the right one is not.
                        if (tx >= -monsterList[i].w && ty >= -monsterList[i].h && tx < lowDisplayW && ty <= lowDisplayH) {
                            // dest and src are reused for every sprite in the pass.
                            dest.set(tx, ty, tx + monsterList[i].w, ty + monsterList[i].h);
                            src.set(monsterList[i].xOffset, monsterList[i].yOffset, monsterList[i].xOffset + monsterList[i].w, monsterList[i].yOffset + monsterList[i].h);
                            addSprite(dest, src, monsterList[i].SpriteSet, monsterList[i].alpha, 0);
                        }
                    }

                }
            }
        }

        // curMonstersLive was zeroed at the start and is only given its real value here, after the
        // whole pass.
        myWorld.curMonstersLive = aliveCounter;


        // automatically do dungeon events
        // kill all monster in CURRENT room
        if (myWorld.inQuest == false && myWorld.inShop == false) {
            // A spent spawn budget with no counted enemies left marks the room cleared once by
            // moving 0 to -1. Shops and quests never do this.
            if (aliveCounter == 0 && myWorld.maxSpawnLeft == 0) {
                myWorld.maxSpawnLeft = -1;
            }
        }


        if (myWorld.inQuest == false && myWorld.inShop == false) {
            if (myWorld.maxSpawnBeforeKey == 0) {
                // Set to -1 before granting the key, so the key is given only once and later
                // decrements (which need > 0) cannot restart the countdown.
                myWorld.maxSpawnBeforeKey = -1;

                // key spawn
                fxAdd(0, 0, 5, 2);
                fxAdd(myPlayer.x, myPlayer.y - 18, 29, 11);
                playSound(FX_SHINE);
                // The key also unlocks the doors for the current map.
                myPlayer.addKey(myWorld);
                myWorld.lockedDoors = false;
            }
        }

        // This is also true when no switches exist at all. This method only ever sets triggersSet,
        // never clears it.
        if (monsterSwitchAllActive)
            myWorld.triggersSet = true;

    }

    int nextState;


    /**
     * 255 means a fade-out has been requested, and the exit code treats it as already leaving.
     */
    int shadeTarget = 0; //screen fade.

}
