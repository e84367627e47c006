/*
 * Keeps a player's settings and long-lived progress (sound, volumes, stick and controller values,
 * achievement, class and item flags, high score) and moves them, together with a running game's
 * Player and TileMap state, to and from storage. There are two storage paths. One uses libGDX
 * Preferences stores: the profile lives under the given name and the running game under that name
 * plus "savedgame". The other uses JSON files in a folder under the user's home, with .ini for the
 * profile and .svg for the game. Within each path the save and load methods must use identical
 * keys or field names, since a renamed key reads back as its default. A game load restores player
 * and world fields only when the stored dungeonLevel is above zero.
 */
package com.galsaria.dungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

import java.io.File;

public class PlayerProfile {

	/**
	 * Six stick positions, saved under stickx0..stickx5 and sticky0..sticky5; -1 is the value
	 * loadSettings puts in when a key is absent.
	 */
	int[] stickX = new int[6], stickY = new int[6];

	public int playerSkillLevel = 0;
	public boolean hasSeenLifeSpring = false;
	boolean shownControls;

	/**
	 * One flag per index 0..31, saved as seenAnimation0..seenAnimation31.
	 */
	boolean[] seenAnimation = new boolean[32];
	/**
	 * Fourteen values per controller, saved as controller10..controller113 and
	 * controller20..controller213; -999 is what loadSettings puts in when a key is missing.
	 */
	int[] controller1 = new int[14], controller2 = new int[14];
	/**
	 * Indices into unlockedAchievements; only 0..14 are named here, while the array and its stored
	 * keys cover 64 slots.
	 */
	public static final int A_UPGRADEDUNGEON=0, A_REACHLEVEL15=1, A_BECOMEINVISIBLE=2, A_ARENAFIGHTER=3, A_GETTHELENS=4, A_KILLACYCLOPS=5,
	A_ACTIVATESTATUE=6, A_DRINKFROMWELL=7, A_BECOMELEVEL10=8, A_SLAYMONSTERS=9, A_KILLMINOTAUR=10, A_SAVELOSTSOUL=11, A_BUYTITANIUM=12, A_MAXDUNGEON=13, A_BARBARIAN=14;

	/**
	 * Stored under the key prefix unlockAchievements, which differs from the field name; keep the
	 * key string as it is or stored unlocks read back false.
	 */
	public boolean[] unlockedAchievements = new boolean[64];
	
	public int[] startXPLevel = new int[6];
	public int[] permaCount = new int[32];
	/**
	 * loadSettings forces slots 0 to 4 to true, so only slots 5 to 11 depend on stored data.
	 */
	public boolean[] unlockedClasses = new boolean[12];
	public int highScore;
	public int maxLevel;
	
	boolean fixedStick, touchedGunslugsAd;
	
	boolean useFullScreen, useMusic = true, useSFX = true;
	int musicVolume, soundVolume, showControllerInfo;
	int lastWhatsNew, blinkShownCount, storedWindowedModeID, controlScheme;

	
	/**
	 * Fills every persisted field from the Preferences store named mFileName, using the stated
	 * default for any key not yet written. A first run therefore gets music and sound on, volumes
	 * 3 and 7, windowed-mode ID -1 and start XP level 1 for all six entries. On iOS, a store named
	 * heroesofloot whose maxLevel exceeds 4 is read instead of mFileName.
	 */
	public final void loadSettings(String mFileName, boolean isIOS) {
		boolean copyFromOld = false;
		if (isIOS && Gdx.app.getPreferences("heroesofloot").getInteger("maxLevel", 0) > 4) {
			mFileName="heroesofloot";
			copyFromOld = true;
		}
		Preferences prefs = Gdx.app.getPreferences(mFileName);
		useMusic = prefs.getBoolean("usemusic", true);
		useSFX = prefs.getBoolean("usesfx", true);
		useFullScreen = prefs.getBoolean("useFullScreen", true);
		showControllerInfo = prefs.getInteger("showControllerInfo", 0);
		lastWhatsNew = prefs.getInteger("whatsnew", 0);
		controlScheme = prefs.getInteger("controlScheme", 0);
		highScore = prefs.getInteger("highscore", 0);
		maxLevel = prefs.getInteger("maxlevel", 0);
		playerSkillLevel = prefs.getInteger("playerSkillLevel", 0);
		hasSeenLifeSpring = prefs.getBoolean("hasSeenLifeSpring", false);
		storedWindowedModeID = prefs.getInteger("storedWindowedModeID", -1);
		
		musicVolume = prefs.getInteger("musicvolume", 3);
		soundVolume = prefs.getInteger("soundvolume", 7);
		
		for (int i = 0; i < 32; i++) {
			seenAnimation[i] = prefs.getBoolean("seenAnimation" + i, false);
		}
		
		for (int i = 0; i < 64; i++) {
			unlockedAchievements[i] = prefs.getBoolean("unlockAchievements"+i, false);
		}
		
		// Reverse order doesn't change the result, because each index has its own key; the same
		// holds for the controller loop below.
		for (int i = 5; i >= 0; --i) {
			stickX[i] = prefs.getInteger("stickx" + i, -1);
			stickY[i] = prefs.getInteger("sticky" + i, -1);
		}
		
		for (int i = 13; i >= 0; --i) {
			controller1[i] = prefs.getInteger("controller1" + i, -999);
			controller2[i] = prefs.getInteger("controller2" + i, -999);
		}

		for (int i = 0; i < 6; i++) {
			startXPLevel[i] = prefs.getInteger("startxplevel" + i, 1);
		}

		for (int i = 0; i < 32; i++) {
			permaCount[i] = prefs.getInteger("permaitem" + i, 0);
		}

		// Example: a stored unlockedclasses3 of false still yields true through the i<5 override,
		// while a stored unlockedclasses7 of false stays false.
		for (int i = 0; i < 12; i++) {
			unlockedClasses[i] = prefs.getBoolean("unlockedclasses" + i, false);
			if (i<5) unlockedClasses[i] = true;
		}
		
		fixedStick = prefs.getBoolean("fixedstick", false);
		blinkShownCount = prefs.getInteger("blinkShownCount", 0);

		// The old store's maxLevel is set to 0 after reading, so the check at the top fails on the
		// next call and later loads read mFileName. The other keys in the old store are left as
		// they were.
		if (copyFromOld == true) {
			Preferences prefsEditor = Gdx.app.getPreferences(mFileName);
			prefsEditor.putInteger("maxLevel", 0);
			prefsEditor.flush();
		}

	}


	/**
	 * Writes the same keys loadSettings reads and commits them with the flush at the end; puts are
	 * not persisted unless that flush is reached.
	 */
	public final void saveSettings(String mFileName) {
		Preferences prefsEditor = Gdx.app.getPreferences(mFileName);
		
		prefsEditor.putBoolean("usemusic", useMusic);
		prefsEditor.putBoolean("usesfx", useSFX);
		prefsEditor.putBoolean("useFullScreen", useFullScreen);
		prefsEditor.putInteger("storedWindowedModeID", storedWindowedModeID);

		prefsEditor.putInteger("musicvolume", musicVolume);
		prefsEditor.putInteger("soundvolume", soundVolume);

		prefsEditor.putInteger("showControllerInfo", showControllerInfo);
		prefsEditor.putInteger("whatsnew", lastWhatsNew);
		prefsEditor.putInteger("controlScheme", controlScheme);
		prefsEditor.putInteger("highscore", highScore);
		prefsEditor.putInteger("maxlevel", maxLevel);
		prefsEditor.putInteger("playerSkillLevel", playerSkillLevel);
		prefsEditor.putBoolean("hasSeenLifeSpring", hasSeenLifeSpring);

		for (int i = 0; i < 32; i++) {
			prefsEditor.putBoolean("seenAnimation"+i, seenAnimation[i]);
		}
		
		for (int i = 0; i < 64; i++) {
			prefsEditor.putBoolean("unlockAchievements" + i, unlockedAchievements[i]);
		}

		for (int i = 5; i >= 0; --i) {
			prefsEditor.putInteger("stickx" + i, stickX[i]);
			prefsEditor.putInteger("sticky" + i, stickY[i]);
		}
		
		for (int i = 13; i >= 0; --i) {
			prefsEditor.putInteger("controller1" + i, controller1[i]);
			prefsEditor.putInteger("controller2" + i, controller2[i]);
		}

		for (int i = 0; i < 6; i++) {
			prefsEditor.putInteger("startxplevel" + i, startXPLevel[i]);
		}

		for (int i = 0; i < 32; i++) {
			prefsEditor.putInteger("permaitem" + i, permaCount[i]);
		}
		
		for (int i = 0; i < 12; i++) {
			prefsEditor.putBoolean("unlockedclasses" + i, unlockedClasses[i]);
		}

		prefsEditor.putBoolean("fixedstick", fixedStick);

		prefsEditor.putInteger("blinkShownCount", blinkShownCount);

		prefsEditor.flush();
	}

	
	
	
	/**
	 * Writes the running game's player and world fields to a separate store named mFileName plus
	 * savedgame, so resetSaveGame can clear it without touching settings. Key names are shared
	 * with loadGame and must stay in step.
	 */
	public final void saveGame(String mFileName, TileMap myWorld, Player myPlayer1) {
		Preferences prefsEditor = Gdx.app.getPreferences(mFileName+"savedgame");

		prefsEditor.putInteger("dungeonLevel", myWorld.dungeonLevel);
		prefsEditor.putInteger("hasCloack", myPlayer1.hasCloack);
		prefsEditor.putInteger("hasRegen", myPlayer1.hasRegen);
		prefsEditor.putInteger("hasShield", myPlayer1.hasShield);
		prefsEditor.putInteger("hasShieldMax", myPlayer1.hasShieldMax);
		prefsEditor.putInteger("hasShieldType", myPlayer1.hasShieldType);
		prefsEditor.putBoolean("hasCup", myPlayer1.hasCup);
		prefsEditor.putBoolean("hasLensSecret", myPlayer1.hasLensSecret);
		prefsEditor.putInteger("maxSpeed", myPlayer1.maxSpeed);
		prefsEditor.putInteger("plClass", myPlayer1.plClass);
		prefsEditor.putInteger("plCoins", myPlayer1.plCoins);
		prefsEditor.putInteger("plCyclopEyes", myPlayer1.plCyclopEyes);
		prefsEditor.putInteger("plExperience", myPlayer1.plExperience);
		prefsEditor.putInteger("plHealth", myPlayer1.plHealth);
		prefsEditor.putInteger("plKeys", myPlayer1.plKeys);
		prefsEditor.putInteger("plKillcount", myPlayer1.plKillcount);
		prefsEditor.putInteger("plKillcountShake", myPlayer1.plKillcountShake);
		prefsEditor.putInteger("plLevel", myPlayer1.plLevel);
		prefsEditor.putInteger("plMaxHealth", myPlayer1.plMaxHealth);
		prefsEditor.putInteger("plNextLvlUp", myPlayer1.plNextLvlUp);
		prefsEditor.putInteger("plRune", myPlayer1.plRune);
		prefsEditor.putInteger("plRuneEnergy", myPlayer1.plRuneEnergy);
		prefsEditor.putInteger("plRuneMaxEnergy", myPlayer1.plRuneMaxEnergy);
		prefsEditor.putInteger("plScore", myPlayer1.plScore);
		prefsEditor.putInteger("specialItemBar", myPlayer1.specialItemBar);
		prefsEditor.putInteger("specialItemValue", myPlayer1.specialItemValue);
		prefsEditor.putBoolean("specialItemFill", myPlayer1.specialItemFill);
		prefsEditor.putInteger("plTotalLoot", myPlayer1.plTotalLoot);
		prefsEditor.putInteger("plTotalSlayed", myPlayer1.plTotalSlayed);

		prefsEditor.putBoolean("currentQuest", myWorld.currentQuest);
		prefsEditor.putInteger("currentQuestAmount", myWorld.currentQuestAmount);
		prefsEditor.putInteger("currentQuestCoin", myWorld.currentQuestCoin);
		prefsEditor.putInteger("currentQuestItem", myWorld.currentQuestItem);
		prefsEditor.putInteger("currentQuestPayment", myWorld.currentQuestPayment);
		prefsEditor.putInteger("currentQuestType", myWorld.currentQuestType);
		prefsEditor.putInteger("currentQuestMin", myWorld.currentQuestMin);
		prefsEditor.putInteger("currentQuestSec", myWorld.currentQuestSec);
		
		prefsEditor.putInteger("permaHiddenInLevel", myWorld.permaHiddenInLevel);
		prefsEditor.flush();
	}
	
	
	/**
	 * Reads dungeonLevel first. A missing key or a cleared store gives 0, and then no other player
	 * or world field is touched, leaving whatever values the caller already had.
	 */
	public final void loadGame(String mFileName, TileMap myWorld, Player myPlayer1) {
		Preferences prefsEditor = Gdx.app.getPreferences(mFileName + "savedgame");

		myWorld.dungeonLevel = prefsEditor.getInteger("dungeonLevel", 0);

		if (myWorld.dungeonLevel > 0) {

			myPlayer1.hasCloack = prefsEditor.getInteger("hasCloack", 0);
			myPlayer1.hasRegen = prefsEditor.getInteger("hasRegen", 0);
			myPlayer1.hasShield = prefsEditor.getInteger("hasShield", 0);
			myPlayer1.hasShieldMax = prefsEditor.getInteger("hasShieldMax", 0);
			myPlayer1.hasShieldType = prefsEditor.getInteger("hasShieldType", 0);
			myPlayer1.hasCup = prefsEditor.getBoolean("hasCup", false);
			myPlayer1.hasLensSecret = prefsEditor.getBoolean("hasLensSecret", false);
			myPlayer1.maxSpeed = prefsEditor.getInteger("maxSpeed", 0);
			myPlayer1.plClass = prefsEditor.getInteger("plClass", 0);
			myPlayer1.plCoins = prefsEditor.getInteger("plCoins", 0);
			myPlayer1.plCyclopEyes = prefsEditor.getInteger("plCyclopEyes", 0);
			myPlayer1.plExperience = prefsEditor.getInteger("plExperience", 0);
			myPlayer1.plHealth = prefsEditor.getInteger("plHealth", 0);
			myPlayer1.plKeys = prefsEditor.getInteger("plKeys", 0);
			myPlayer1.plKillcount = prefsEditor.getInteger("plKillcount", 0);
			myPlayer1.plKillcountShake = prefsEditor.getInteger("plKillcountShake", 0);
			myPlayer1.plLevel = prefsEditor.getInteger("plLevel", 0);
			myPlayer1.plMaxHealth = prefsEditor.getInteger("plMaxHealth", 0);
			myPlayer1.plNextLvlUp = prefsEditor.getInteger("plNextLvlUp", 0);
			myPlayer1.plRune = prefsEditor.getInteger("plRune", 0);
			myPlayer1.setRune(myPlayer1.plRune);
			// The rune energy fields are assigned after setRune, so the stored values are the ones
			// that remain, whatever setRune changes.
			myPlayer1.plRuneEnergy = prefsEditor.getInteger("plRuneEnergy", 0);
			myPlayer1.plRuneMaxEnergy = prefsEditor.getInteger("plRuneMaxEnergy", 0);
			myPlayer1.plScore = prefsEditor.getInteger("plScore", 0);
			myPlayer1.specialItemBar = prefsEditor.getInteger("specialItemBar", 0);
			myPlayer1.specialItemValue = prefsEditor.getInteger("specialItemValue", 0);
			myPlayer1.specialItemFill = prefsEditor.getBoolean("specialItemFill", false);

			myPlayer1.plTotalLoot = prefsEditor.getInteger("plTotalLoot", 0);
			myPlayer1.plTotalSlayed = prefsEditor.getInteger("plTotalSlayed", 0);

			myWorld.currentQuest = prefsEditor.getBoolean("currentQuest", false);
			myWorld.currentQuestAmount = prefsEditor.getInteger("currentQuestAmount", 0);
			myWorld.currentQuestCoin = prefsEditor.getInteger("currentQuestCoin", 0);
			myWorld.currentQuestItem = prefsEditor.getInteger("currentQuestItem", 0);
			myWorld.currentQuestPayment = prefsEditor.getInteger("currentQuestPayment", 0);
			myWorld.currentQuestType = prefsEditor.getInteger("currentQuestType", 0);
			myWorld.currentQuestMin = prefsEditor.getInteger("currentQuestMin", 0);
			myWorld.currentQuestSec = prefsEditor.getInteger("currentQuestSec", 0);
			
			myWorld.permaHiddenInLevel = prefsEditor.getInteger("permaHiddenInLevel", 0);
		}

	}

	
	/**
	 * Empties the savedgame store and writes only a world key, so a later loadGame finds no
	 * dungeonLevel and reads 0.
	 */
	public final void resetSaveGame(String mFileName) {
		Preferences prefsEditor = Gdx.app.getPreferences(mFileName + "savedgame");
		prefsEditor.clear();
		prefsEditor.putInteger("world", 0);
		
		prefsEditor.flush();
	}




	// MAC APP STORE: profile and save game are stored as JSON files
	// under Library/Application Support/HeroesOfLoot/

	public byte[] toBytes() {
		// Serialises this profile's fields with libGDX Json; getBytes uses the platform default
		// charset, the same one new String uses when the file is read back.
		Json myJson = new Json();
		return myJson.toJson(this).getBytes();
	}


	/**
	 * Returns destination unchanged when no .ini file exists. Otherwise it returns a new instance
	 * built from the JSON rather than filling in destination, so callers must use the return
	 * value.
	 */
	public static final PlayerProfile loadMacAppStorePreferences(String profileFileName, PlayerProfile destination) {
		Json myJson = new Json();
		PlayerProfile newProfile = destination;
		
		String userPath = "Library/Application Support/HeroesOfLoot/" + profileFileName + ".ini";
		FileHandle file = Gdx.files.external(userPath);
        if (file.exists()) {
            // we have a stored profile, load it
			byte[] mytmp = file.readBytes();			
			newProfile = myJson.fromJson(PlayerProfile.class, new String(mytmp));
        }		
		
		return newProfile;
	}


	public static final void saveMacAppStorePreferences(String profileFileName, PlayerProfile source) {
		// The folder path is built from user.home so mkdir can create it; on desktop,
		// Gdx.files.external resolves its path against that same home folder.
		String userPath = System.getProperty("user.home") + "/Library/Application Support/HeroesOfLoot/";
		File file = new File(userPath);
        // mkdir creates only the last folder; if it returns false and the folder is absent,
        // nothing is written and no error is raised.
        if (file.exists() || file.mkdir()) {
        	FileHandle myfile = Gdx.files.external("/Library/Application Support/HeroesOfLoot/"+profileFileName + ".ini");
        	// The false argument makes this overwrite any earlier file rather than append to it.
        	myfile.writeBytes(source.toBytes(), false);
        }
	}


	
	// MAC APP STORE save game
	public final void LoadGameMacAppStore(String profileFileName, Player myPlayer, TileMap myWorld){
		PlayerProfileSaveGame mySaveGame = new PlayerProfileSaveGame();
		Json myJson = new Json();
		String userPath = "Library/Application Support/HeroesOfLoot/" + profileFileName + ".svg";
		// Set before the file check so that, with no .svg file, the world reads as level 0, the
		// same value loadGame yields for an empty store.
		myWorld.dungeonLevel = 0;
		
        FileHandle file = Gdx.files.external(userPath);
        if (file.exists()) {
            // we have a stored save game, load it
			byte[] mytmp = file.readBytes();			
			mySaveGame = myJson.fromJson(PlayerProfileSaveGame.class, new String(mytmp));
			// parse always writes dungeonLevel and writes the remaining fields only when that
			// level is above 0.
			mySaveGame.parse(myPlayer, myWorld);
        }		
	}

	

	// MAC APP STORE save game
	public final void SaveGameMacAppStore(String profileFileName, Player myPlayer, TileMap myWorld) {
		// init copies the current player and world values into a flat object that Json can
		// serialise; the folder handling below matches saveMacAppStorePreferences.
		PlayerProfileSaveGame mySaveGame = new PlayerProfileSaveGame();
		mySaveGame.init(myPlayer, myWorld);
		
		String userPath = System.getProperty("user.home") + "/Library/Application Support/HeroesOfLoot/";
		File file = new File(userPath);
        if (file.exists() || file.mkdir()) {
        	FileHandle myfile = Gdx.files.external("/Library/Application Support/HeroesOfLoot/"+profileFileName + ".svg");
        	myfile.writeBytes(mySaveGame.toBytes(), false);
        }
	}



	/**
	 * Deletes the .svg file if present, so a later LoadGameMacAppStore finds no file and leaves
	 * dungeonLevel at 0.
	 */
	public final void resetSaveGameMacAppStore(String profileFileName) {
		String userPath = System.getProperty("user.home") + "/Library/Application Support/HeroesOfLoot/";
		File file = new File(userPath);
		if (file.exists() || file.mkdir()) {
			FileHandle myfile = Gdx.files.external("/Library/Application Support/HeroesOfLoot/" + profileFileName + ".svg");
			if (myfile.exists()) {
				myfile.delete();
			}
		}
	}


}
