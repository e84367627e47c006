/*
 * Mirrors the game state that the Preferences save stores, as a flat object of ints and booleans
 * that libGDX Json turns into the .svg file's text. Before saving, init copies values from a
 * Player and TileMap. After Json builds an instance from the file, parse copies them back. Field
 * names serve as the JSON keys, so renaming one makes older files load that field as 0 or false.
 */
package com.galsaria.dungeon;

import com.badlogic.gdx.utils.Json;

public class PlayerProfileSaveGame {

	/**
	 * Each field matches a Player or TileMap field of the same name; dungeonLevel, the
	 * currentQuest values and permaHiddenInLevel come from the TileMap, the rest from the Player.
	 */
	int dungeonLevel, hasCloack, hasRegen, hasShield, hasShieldMax, hasShieldType, maxSpeed, plClass, plCoins,plCyclopEyes,plExperience, plHealth, plKeys, plKillcount, plKillcountShake,
	plLevel, plMaxHealth, plNextLvlUp, plRune, plRuneEnergy, plRuneMaxEnergy, plScore, permaHiddenInLevel, plTotalLoot, plTotalSlayed, specialItemValue, specialItemBar,currentQuestType,
	currentQuestAmount,currentQuestCoin,currentQuestItem,currentQuestPayment,currentQuestMin,currentQuestSec;
	
	boolean hasCup, hasLensSecret, specialItemFill, currentQuest;

	
	
	/**
	 * Only copies values; nothing reaches storage until toBytes is called and its bytes are
	 * written.
	 */
	public final void init(Player myPlayer1, TileMap myWorld) {
		dungeonLevel = myWorld.dungeonLevel;
		hasCloack = myPlayer1.hasCloack;
		hasRegen = myPlayer1.hasRegen;
		hasShield = myPlayer1.hasShield;
		
		hasShieldMax = myPlayer1.hasShieldMax;
		hasShieldType = myPlayer1.hasShieldType;
		hasCup = myPlayer1.hasCup;
		hasLensSecret = myPlayer1.hasLensSecret;
		maxSpeed = myPlayer1.maxSpeed;
		plClass = myPlayer1.plClass;
		plCoins = myPlayer1.plCoins;
		plCyclopEyes = myPlayer1.plCyclopEyes;
		plExperience = myPlayer1.plExperience;
		plHealth = myPlayer1.plHealth;
		plKeys = myPlayer1.plKeys;
		plKillcount = myPlayer1.plKillcount;
		plKillcountShake = myPlayer1.plKillcountShake;
		plLevel = myPlayer1.plLevel;
		plMaxHealth = myPlayer1.plMaxHealth;
		plNextLvlUp = myPlayer1.plNextLvlUp;
		plRune = myPlayer1.plRune;
		plRuneEnergy = myPlayer1.plRuneEnergy;
		plRuneMaxEnergy = myPlayer1.plRuneMaxEnergy;
		plScore = myPlayer1.plScore;
		specialItemBar = myPlayer1.specialItemBar;
		specialItemValue = myPlayer1.specialItemValue;
		specialItemFill = myPlayer1.specialItemFill;
		plTotalLoot = myPlayer1.plTotalLoot;
		plTotalSlayed = myPlayer1.plTotalSlayed;
		
		currentQuest = myWorld.currentQuest;
		currentQuestAmount = myWorld.currentQuestAmount;
		currentQuestCoin = myWorld.currentQuestCoin;
		currentQuestItem = myWorld.currentQuestItem;
		currentQuestPayment = myWorld.currentQuestPayment;
		currentQuestType = myWorld.currentQuestType;
		currentQuestMin = myWorld.currentQuestMin;
		currentQuestSec = myWorld.currentQuestSec;
		permaHiddenInLevel = myWorld.permaHiddenInLevel;
	}

	
	/**
	 * Always sets dungeonLevel, then sets everything else only when that level is above 0. A file
	 * holding 0 therefore leaves every player and world field except the level untouched.
	 */
	public final void parse(Player myPlayer1, TileMap myWorld) {
		myWorld.dungeonLevel = dungeonLevel;
		if (myWorld.dungeonLevel > 0) {
			myPlayer1.hasCloack = hasCloack;
			myPlayer1.hasRegen = hasRegen;
			myPlayer1.hasShield = hasShield;
			myPlayer1.hasShieldMax = hasShieldMax;
			myPlayer1.hasShieldType = hasShieldType;
			myPlayer1.hasCup = hasCup;
			myPlayer1.hasLensSecret = hasLensSecret;
			myPlayer1.maxSpeed = maxSpeed;
			myPlayer1.plClass = plClass;
			myPlayer1.plCoins = plCoins;
			myPlayer1.plCyclopEyes = plCyclopEyes;
			myPlayer1.plExperience = plExperience;
			myPlayer1.plHealth = plHealth;
			myPlayer1.plKeys = plKeys;
			myPlayer1.plKillcount = plKillcount;
			myPlayer1.plKillcountShake = plKillcountShake;
			myPlayer1.plLevel = plLevel;
			myPlayer1.plMaxHealth = plMaxHealth;
			myPlayer1.plNextLvlUp = plNextLvlUp;
			myPlayer1.plRune = plRune;
			// Runs before the rune energy fields are set, so the stored energy values overwrite
			// whatever setRune may assign.
			myPlayer1.setRune(myPlayer1.plRune);
			myPlayer1.plRuneEnergy = plRuneEnergy;
			myPlayer1.plRuneMaxEnergy = plRuneMaxEnergy;
			myPlayer1.plScore = plScore;
			myPlayer1.specialItemBar = specialItemBar;
			myPlayer1.specialItemValue = specialItemValue;
			myPlayer1.specialItemFill = specialItemFill;

			myPlayer1.plTotalLoot = plTotalLoot;
			myPlayer1.plTotalSlayed = plTotalSlayed;

			
			myWorld.currentQuest = currentQuest;
			myWorld.currentQuestAmount = currentQuestAmount;
			myWorld.currentQuestCoin = currentQuestCoin;
			myWorld.currentQuestItem = currentQuestItem;
			myWorld.currentQuestPayment = currentQuestPayment;
			myWorld.currentQuestType = currentQuestType;
			myWorld.currentQuestMin = currentQuestMin;
			myWorld.currentQuestSec = currentQuestSec;
			myWorld.permaHiddenInLevel = permaHiddenInLevel;
		}
	}
	
	

	/**
	 * Json writes this object's fields by name; the bytes use the platform default charset,
	 * matching the new String used when loading.
	 */
	public byte[] toBytes() {
		Json myJson = new Json();
		return myJson.toJson(this).getBytes();
	}

}
