/*
 * Stores player settings and long-term progress in Android SharedPreferences, and keeps a snapshot
 * of a run in progress in a second preferences file. loadSettings and saveSettings move the
 * profile fields into and out of one named file, and the key strings in each pair must match.
 * saveGame and loadGame copy chosen TileMap and Player fields to the file with "savedgame" added
 * to its name, and resetSaveGame empties that file. toString and toBytes write a JSON subset of
 * the progress for cloud sync. cloudUpdate merges such JSON back in and keeps the higher of each
 * value.
 */
package com.galsaria.dungeonfree;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerProfile {
	/**
	 * Indexes 0 to 14 into the achievement tables; the same 15 slots match the
	 * googleplusAchievements entries in order.
	 */
	public static final int A_UPGRADEDUNGEON=0, A_REACHLEVEL15=1, A_BECOMEINVISIBLE=2, A_ARENAFIGHTER=3, A_GETTHELENS=4, A_KILLACYCLOPS=5, A_ACTIVATESTATUE=6, A_DRINKFROMWELL=7, A_BECOMELEVEL10=8, A_SLAYMONSTERS=9, A_KILLMINOTAUR=10, A_SAVELOSTSOUL=11, A_BUYTITANIUM=12, A_MAXDUNGEON=13, A_BARBARIAN=14; 

	boolean useMusic, useSFX, shownControls, touchedGunslugsAd;
	int lastWhatsNew, controlScheme;
	/**
	 * Six stick slots, each stored as a pair of keys; loadSettings fills any slot that has never
	 * been saved with -1.
	 */
	int[] stickX = new int[6]; 
	int[] stickY = new int[6];
	int maxLevel;
	int playerSkillLevel = 0;
	int highScore;
	boolean fixedStick;
	boolean isPurchased;
	boolean hasSeenLifeSpring=false;
	int[] startXPLevel = new int[6];
	/**
	 * Keys permaitem0 to permaitem31 map one to one onto these slots, and the cloud merge only
	 * ever raises them.
	 */
	int[] permaCount = new int[32];				// store permanent items found
	boolean[] unlockedClasses = new boolean[12];
	
	boolean[] seenAnimation = new boolean[32];
	boolean[] unlockedAchievements = new boolean[64];

	public final void loadSettings(Context context, String m_FileName)
	{

		// getSharedPreferences returns an empty store on first run, so every default below
		// applies: music and SFX on, counters 0, stick slots -1, start XP levels 1.
		SharedPreferences savePref = context.getSharedPreferences( m_FileName, Context.MODE_PRIVATE );
		useMusic = savePref.getBoolean("usemusic", true);
		useSFX = savePref.getBoolean("usesfx", true);
		shownControls = savePref.getBoolean("shownControls", false);
		lastWhatsNew = savePref.getInt("whatsnew", 0);
		controlScheme = savePref.getInt("controlScheme", 0);
		highScore = savePref.getInt("highscore", 0);
		maxLevel = savePref.getInt("maxlevel", 0);
		playerSkillLevel = savePref.getInt("playerSkillLevel",0);
		hasSeenLifeSpring = savePref.getBoolean("hasSeenLifeSpring",false);

		
		for (int x=0;x<32;x++) {
			seenAnimation[x] = savePref.getBoolean("seenAnimation"+x, false);
		}
		// The key prefix "unlockAchievements" differs from the field name and must match the key
		// written in saveSettings.
		for (int x=0;x<64;x++) {
			unlockedAchievements[x] = savePref.getBoolean("unlockAchievements"+x, false);
		}
		
		for (int x=5;x>=0;x--) {
			stickX[x] = savePref.getInt("stickx"+x, -1);
			stickY[x] = savePref.getInt("sticky"+x, -1);
		}
		
		isPurchased = savePref.getBoolean("ouyab", false);
		
		for (int x=0;x<6;x++) {
			// The default is 1, not 0, so a class with no stored value starts at level 1.
			startXPLevel[x] = savePref.getInt("startxplevel"+x,1);
		}
		
		for (int p=0;p<32;p++) {
			permaCount[p] = savePref.getInt("permaitem"+p, 0);
		}		
		
		touchedGunslugsAd = savePref.getBoolean("touchedGunslugsAd",false);
		
		// The stored value is read first and then slots 0 to 4 are forced true, so a saved false
		// can never lock the first five classes; slots 5 to 11 follow storage.
		for (int pc=0;pc<12;pc++) {
			unlockedClasses[pc] = savePref.getBoolean("unlockedclasses"+pc, false);
			if (pc<5) {
				unlockedClasses[pc]=true;
			}
		}
		fixedStick = savePref.getBoolean("fixedstick",false);

	}
	
	public final void saveSettings(Context context, String m_FileName)
	{

		SharedPreferences savePref = context.getSharedPreferences( m_FileName, Context.MODE_PRIVATE );
		SharedPreferences.Editor prefsEditor = savePref.edit();
		// Clearing first means any key not written again below is dropped from the file, so a
		// field added to loadSettings must also be added here or its stored value is lost on the
		// next save.
		prefsEditor.clear();
		
		prefsEditor.putBoolean("usemusic", useMusic);
		prefsEditor.putBoolean("usesfx", useSFX);
		prefsEditor.putBoolean("shownControls", shownControls);
		prefsEditor.putInt("whatsnew", lastWhatsNew);
		prefsEditor.putInt("controlScheme", controlScheme);
		prefsEditor.putInt("highscore", highScore);
		prefsEditor.putInt("maxlevel",maxLevel);
		prefsEditor.putInt("playerSkillLevel", playerSkillLevel);
		prefsEditor.putBoolean("hasSeenLifeSpring", hasSeenLifeSpring);
		
		for (int x=0;x<32;x++) {
			prefsEditor.putBoolean("seenAnimation"+x,seenAnimation[x]);
		}
		for (int x=0;x<64;x++) {
			prefsEditor.putBoolean("unlockAchievements"+x,unlockedAchievements[x]);
		}

		for (int x=5;x>=0;x--) {
			prefsEditor.putInt("stickx"+x, stickX[x]);
			prefsEditor.putInt("sticky"+x,stickY[x]);
		}
		
		prefsEditor.putBoolean("ouyab", isPurchased);
		
		for (int x=0;x<6;x++) {
			prefsEditor.putInt("startxplevel"+x, startXPLevel[x]);
		}
		
		for (int p=0;p<32;p++) {
			prefsEditor.putInt("permaitem"+p, permaCount[p]);
		}
		
		prefsEditor.putBoolean("touchedGunslugsAd", touchedGunslugsAd);

		for (int pc=0;pc<12;pc++) {
			prefsEditor.putBoolean("unlockedclasses"+pc, unlockedClasses[pc]);
		}
		
		prefsEditor.putBoolean("fixedstick", fixedStick);
		// commit writes before it returns; its boolean success result is not checked.
		prefsEditor.commit();

	}	
	
	/**
	 * Puts sticks 0 and 1 at the bottom-left and stick 2 at the bottom-right, each 20 pixels in
	 * from the edges; on an 800x480 display that gives (20,460) twice and (780,460). Slots 3 to 5
	 * keep their values.
	 */
	public final void resetControls(int displayW,int displayH) {
		stickX[0] = 20; stickY[0] = (displayH-20);
		stickX[1] = 20; stickY[1] = (displayH-20);
		stickX[2] = (displayW-20); stickY[2] = (displayH-20);
	}
	
	
	public final void saveGame(Context context, String m_FileName, TileMap myWorld, Player myPlayer1)
	{
		// The file name is the settings name plus "savedgame", so clearing this file leaves the
		// settings file alone.
		SharedPreferences savePref = context.getSharedPreferences( m_FileName+"savedgame", Context.MODE_PRIVATE );
		SharedPreferences.Editor prefsEditor = savePref.edit();
		prefsEditor.clear();
	
		// Only dungeonLevel is read without a guard in loadGame, and a value above 0 is what marks
		// a run as resumable.
		prefsEditor.putInt("dungeonLevel", myWorld.dungeonLevel);
		prefsEditor.putInt("hasCloack", myPlayer1.hasCloack);
		prefsEditor.putInt("hasRegen", myPlayer1.hasRegen);
		prefsEditor.putInt("hasShield", myPlayer1.hasShield);
		prefsEditor.putInt("hasShieldMax", myPlayer1.hasShieldMax);
		prefsEditor.putInt("hasShieldType", myPlayer1.hasShieldType);
		prefsEditor.putBoolean("hasCup", myPlayer1.hasCup);
		prefsEditor.putBoolean("hasLensSecret", myPlayer1.hasLensSecret);
		prefsEditor.putInt("maxSpeed", myPlayer1.maxSpeed);
		prefsEditor.putInt("plClass", myPlayer1.plClass);
		prefsEditor.putInt("plCoins", myPlayer1.plCoins);
		prefsEditor.putInt("plCyclopEyes", myPlayer1.plCyclopEyes);
		prefsEditor.putInt("plExperience", myPlayer1.plExperience);
		prefsEditor.putInt("plHealth", myPlayer1.plHealth);
		prefsEditor.putInt("plKeys", myPlayer1.plKeys);
		prefsEditor.putInt("plKillcount", myPlayer1.plKillcount);
		prefsEditor.putInt("plKillcountShake", myPlayer1.plKillcountShake);
		prefsEditor.putInt("plLevel", myPlayer1.plLevel);
		prefsEditor.putInt("plMaxHealth", myPlayer1.plMaxHealth);
		prefsEditor.putInt("plNextLvlUp", myPlayer1.plNextLvlUp);
		prefsEditor.putInt("plRune", myPlayer1.plRune);
		prefsEditor.putInt("plRuneEnergy", myPlayer1.plRuneEnergy);
		prefsEditor.putInt("plRuneMaxEnergy", myPlayer1.plRuneMaxEnergy);
		prefsEditor.putInt("plScore", myPlayer1.plScore);
		prefsEditor.putInt("specialItemBar", myPlayer1.specialItemBar);
		prefsEditor.putInt("specialItemValue", myPlayer1.specialItemValue);
		prefsEditor.putBoolean("specialItemFill", myPlayer1.specialItemFill);
		prefsEditor.putInt("plTotalLoot", myPlayer1.plTotalLoot);
		prefsEditor.putInt("plTotalSlayed", myPlayer1.plTotalSlayed);
		prefsEditor.putBoolean("currentQuest", myWorld.currentQuest);
		prefsEditor.putInt("currentQuestAmount", myWorld.currentQuestAmount);
		prefsEditor.putInt("currentQuestCoin", myWorld.currentQuestCoin);
		prefsEditor.putInt("currentQuestItem", myWorld.currentQuestItem);
		prefsEditor.putInt("currentQuestPayment", myWorld.currentQuestPayment);
		prefsEditor.putInt("currentQuestType", myWorld.currentQuestType);
		prefsEditor.putInt("currentQuestMin", myWorld.currentQuestMin);
		prefsEditor.putInt("currentQuestSec", myWorld.currentQuestSec);
		prefsEditor.putInt("permaHiddenInLevel", myWorld.permaHiddenInLevel);
		prefsEditor.commit();
		
	}

	public final void loadGame(Context context, String m_FileName, TileMap myWorld, Player myPlayer1)
	{
		
		SharedPreferences savePref = context.getSharedPreferences( m_FileName+"savedgame", Context.MODE_PRIVATE );
	
		// A missing file or key yields 0, and at 0 every other Player and TileMap field keeps its
		// current value.
		myWorld.dungeonLevel = savePref.getInt("dungeonLevel", 0);
		
		if (myWorld.dungeonLevel>0) {
			myPlayer1.hasCloack = savePref.getInt("hasCloack", 0);
			myPlayer1.hasRegen = savePref.getInt("hasRegen", 0);
			myPlayer1.hasShield = savePref.getInt("hasShield", 0);
			myPlayer1.hasShieldMax = savePref.getInt("hasShieldMax", 0);
			myPlayer1.hasShieldType = savePref.getInt("hasShieldType", 0);
			myPlayer1.hasCup = savePref.getBoolean("hasCup", false);
			myPlayer1.hasLensSecret = savePref.getBoolean("hasLensSecret", false);
			myPlayer1.maxSpeed = savePref.getInt("maxSpeed",0);
			myPlayer1.plClass = savePref.getInt("plClass",0);
			myPlayer1.plCoins = savePref.getInt("plCoins",0);
			myPlayer1.plCyclopEyes = savePref.getInt("plCyclopEyes",0);
			myPlayer1.plExperience = savePref.getInt("plExperience",0);
			myPlayer1.plHealth = savePref.getInt("plHealth",0);
			myPlayer1.plKeys = savePref.getInt("plKeys",0);
			myPlayer1.plKillcount = savePref.getInt("plKillcount",0);
			myPlayer1.plKillcountShake = savePref.getInt("plKillcountShake",0);
			myPlayer1.plLevel = savePref.getInt("plLevel",0);
			myPlayer1.plMaxHealth = savePref.getInt("plMaxHealth",0);
			myPlayer1.plNextLvlUp = savePref.getInt("plNextLvlUp",0);
			myPlayer1.plRune = savePref.getInt("plRune",0);
			// setRune runs before the energy fields are read, so the stored plRuneEnergy and
			// plRuneMaxEnergy replace anything setRune assigns to them.
			myPlayer1.setRune(myPlayer1.plRune);
			myPlayer1.plRuneEnergy = savePref.getInt("plRuneEnergy",0);
			myPlayer1.plRuneMaxEnergy = savePref.getInt("plRuneMaxEnergy",0);
			myPlayer1.plScore = savePref.getInt("plScore", 0);
			myPlayer1.specialItemBar = savePref.getInt("specialItemBar", 0);
			myPlayer1.specialItemValue = savePref.getInt("specialItemValue", 0);
			myPlayer1.specialItemFill = savePref.getBoolean("specialItemFill", false);
			myPlayer1.plTotalLoot = savePref.getInt("plTotalLoot",0);
			myPlayer1.plTotalSlayed = savePref.getInt("plTotalSlayed",0);
			
			myWorld.currentQuest = savePref.getBoolean("currentQuest", false);
			myWorld.currentQuestAmount = savePref.getInt("currentQuestAmount",0);
			myWorld.currentQuestCoin = savePref.getInt("currentQuestCoin",0);
			myWorld.currentQuestItem = savePref.getInt("currentQuestItem",0);
			myWorld.currentQuestPayment = savePref.getInt("currentQuestPayment",0);
			myWorld.currentQuestType = savePref.getInt("currentQuestType",0);
			myWorld.currentQuestMin = savePref.getInt("currentQuestMin",0);
			myWorld.currentQuestSec = savePref.getInt("currentQuestSec",0);
			
			myWorld.permaHiddenInLevel = savePref.getInt("permaHiddenInLevel",0);
			
		}
		
	}	
	public final void resetSaveGame(Context context, String m_FileName)
	{
		SharedPreferences savePref = context.getSharedPreferences( m_FileName+"savedgame", Context.MODE_PRIVATE );
		SharedPreferences.Editor prefsEditor = savePref.edit();
		prefsEditor.clear();
		// Writing dungeonLevel 0 makes loadGame skip the restore block on the next load.
		prefsEditor.putInt("dungeonLevel", 0);
		prefsEditor.commit();
		
	}	

	public byte[] toBytes() {
		// getBytes uses the platform default charset, and cloudUpdate decodes with new String,
		// which also uses the default charset, so both sides agree only on the same platform
		// encoding.
		return this.toString().getBytes();
	}

	/**
	 * Returns a JSON representation of this profile's values.
	 *
	 * @return A JSON string containing the current values of this profile.
	 *
	 * @throws RuntimeException
	 *     Thrown if an unexpected error occurs converting the profile to JSON.
	 */
	@Override public String toString() {

		try {
			JSONObject saveData = new JSONObject();

			// Only start XP levels, permanent items, unlocked classes, skill level, high score and
			// max level go to the cloud; audio, control and achievement flags stay local. The keys
			// "highScore" and "maxLevel" differ in case from the preferences keys.
			for(int pc = 0; pc < 6; ++pc) {
				saveData.put("startxplevel" + pc, startXPLevel[pc]);
			}

			for(int pc = 0; pc < 32; ++pc) {
				saveData.put("permaitem" + pc, permaCount[pc]);
			}

			for(int pc = 0; pc < 12; ++pc) {
				saveData.put("unlockedclasses" + pc, unlockedClasses[pc]);
			}

			saveData.put("playerSkillLevel", playerSkillLevel);
			saveData.put("highScore", highScore);
			saveData.put("maxLevel", maxLevel);
			return saveData.toString();

		} catch (JSONException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Error converting save data to JSON.", ex);
		}

	}

	/**
	 * Indexed by the A_ constants, so A_BARBARIAN (14) selects the last of the 15 entries.
	 */
	public static final String[] googleplusAchievements = new String[] {
			"CgkIguKo4-EbEAIQAQ", "CgkIguKo4-EbEAIQAg", "CgkIguKo4-EbEAIQAw", "CgkIguKo4-EbEAIQBA",
			"CgkIguKo4-EbEAIQBQ", "CgkIguKo4-EbEAIQBw", "CgkIguKo4-EbEAIQCA", "CgkIguKo4-EbEAIQCQ",
			"CgkIguKo4-EbEAIQCg", "CgkIguKo4-EbEAIQDA", "CgkIguKo4-EbEAIQDQ", "CgkIguKo4-EbEAIQBg",
			"CgkIguKo4-EbEAIQCw", "CgkIguKo4-EbEAIQDg", "CgkIguKo4-EbEAIQEw" };
	/**
	 * Reads JSON-encoded data and populates the current profile with the data contained in it.
	 *
	 * @param encoded JSON profile data to load from.
	 *
	 * @throws RuntimeException
	 *     Thrown if the data has a syntax error or is not valid JSON.
	 */
	public final void cloudUpdate(byte[] encoded) {

		String json = new String(encoded);
		// An empty or whitespace-only payload returns at once and leaves the profile unchanged.
		if(json == null || json.trim().equals("")) return;

		// Parse the JSON data and use whatever value is higher.
		try {

			JSONObject saveData = new JSONObject(json);

			for(int pc = 0; pc < 6; ++pc) {
				// getInt throws JSONException when a key is missing, so the payload must hold all
				// six startxplevel keys. The merge keeps the maximum: local 3 and cloud 5 gives 5,
				// while local 7 and cloud 5 stays 7.
				if(saveData.getInt("startxplevel" + pc) > startXPLevel[pc]) {
					startXPLevel[pc] = saveData.getInt("startxplevel" + pc);
				}
			}

			// Slots updated before a failing key stay updated, because the merge writes into the
			// fields as it goes and an exception does not undo earlier slots.
			for(int pc = 0; pc < 32; ++pc) {
				if(saveData.getInt("permaitem" + pc) > permaCount[pc]) {
					permaCount[pc] = saveData.getInt("permaitem" + pc);
				}
			}

			for(int pc = 0; pc < 12; ++pc) {
				// optBoolean returns false for a missing or non-boolean key, so this loop accepts
				// partial data and can only unlock classes, never lock them.
				if(saveData.optBoolean("unlockedclasses" + pc)) {
					unlockedClasses[pc] = true;
				}
			}

			// The has checks make these three values optional, unlike the array keys above, which
			// are required.
			if(saveData.has("playerSkillLevel")) {
				if(saveData.getInt("playerSkillLevel") > playerSkillLevel) {
					playerSkillLevel = saveData.getInt("playerSkillLevel");
				}
			}

			if(saveData.has("highScore")) {
				if(saveData.getInt("highScore") > highScore) {
					highScore = saveData.getInt("highScore");
				}
			}

			if(saveData.has("maxLevel")) {
				if(saveData.getInt("maxLevel") > maxLevel) {
					maxLevel = saveData.getInt("maxLevel");
				}
			}

		} catch(JSONException ex) {
			ex.printStackTrace();
			// The message includes the whole payload, which can be long.
			throw new RuntimeException("Save data has a syntax error: " + json, ex);
		} catch(NumberFormatException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Save data has an invalid number in it: " + json, ex);
		}

	}
}
