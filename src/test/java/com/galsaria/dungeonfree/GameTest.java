/*
 * Drives whole runs through the Host test harness. The static helpers build on each other: play
 * taps from the main menu through class select into play, pickUp spawns an item on the player's
 * tile, place moves a player and centres the camera on them, and takeExit uses pickUp and place to
 * leave a level. Each test then checks results in the game's objects, its sound and music players,
 * the games client and the preferences read back through prefs. host.state() becomes 43 once play
 * is under way, as the message in play says.
 */
package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A run: class select, play by keys and touch, the exit, pause, dying and continuing. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	// centres of the class portraits' touch boxes in class select, once the status bar rests
	static final int[] CLASS_X = { 0, 121, 141, 162, 182, 202 };
	static final int CLASS_Y = 51;

	/**
	 * Opens the same preferences files the game writes, through the Robolectric application, so
	 * tests can read saves such as "dungeonsavedgame" or seed "dungeon" before a Host starts.
	 */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** From the main menu through class select into play with the given class (1..4). */
	static Host play(Host host, int chosen) {
		// The first tap leaves the main menu; the 20 frames let the status bar come to rest, since
		// CLASS_X and CLASS_Y only match the portraits then. The same left button then starts the
		// run.
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		host.frames(20);
		host.tapBuffer(CLASS_X[chosen], CLASS_Y);
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		assertTrue("in play", host.framesUntil(43, 3000));
		return host;
	}

	/** Puts an item of the given subtype on the player's tile and lets the player take it. */
	static void pickUp(Host host, int subType) {
		Player p = host.canvas.myPlayer;
		// Tiles are 16 pixels, so >> 4 turns pixels into a tile; the +6 aims at the middle of the
		// player, who is 12 pixels wide (see the wall test). For example, p.x 37 gives (37 + 6) >>
		// 4 = tile 2.
		myCanvas.monsterAdd(Monster.mITEM, (p.x + 6) >> 4, (p.y + 6) >> 4, 7, subType);
		host.frames(5);
	}

	/** Puts a player on a tile, with the camera on it as a new level does. */
	static void place(Player p, int tileX, int tileY) {
		p.gameReset(tileX, tileY);
		// Takes half of the low-resolution display size from the player's position, so the player
		// ends up in the middle of the view.
		myCanvas.myWorld.worldOffsetX = p.x - (myCanvas.lowDisplayW >> 1);
		myCanvas.myWorld.worldOffsetY = p.y - (myCanvas.lowDisplayH >> 1);
	}

	/** With a key, walks onto the exit and waits there until the level is left. */
	static void takeExit(Host host) {
		Player p = host.canvas.myPlayer;
		// Subtype 11 is the key item, as the pickup test shows; a second key is not added when one
		// is already held.
		if (p.plKeys == 0) {
			pickUp(host, 11);
		}
		int exitX = myCanvas.myWorld.exitDoorX >> 4, exitY = myCanvas.myWorld.exitDoorY >> 4;
		// The player first stands one tile below the door for 15 frames and only then steps onto
		// it. The loop below waits at most 200 frames for play to end.
		place(p, exitX, exitY + 1);
		host.frames(15);
		place(p, exitX, exitY);
		for (int i = 0; i < 200 && host.state() == 43; i++) {
			host.frame();
		}
		assertTrue("leaving the level", host.state() != 43);
	}

	@Test
	public void classSelectPicksOnlyUnlockedClassesAndStartsTheRun() {
		Host host = new Host().menu();
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		host.tapBuffer(MenuTest.RIGHT_BUTTON_X, MenuTest.BUTTON_Y);
		assertEquals("back", 42, host.state());

		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		host.frames(20);
		// Portrait 5 can be selected, but without its unlock the start button leaves class select
		// (53) showing.
		host.tapBuffer(CLASS_X[5], CLASS_Y);
		assertEquals(5, host.canvas.menuSelectedChar);
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		host.frames(5);
		assertEquals("the locked class cannot start", 53, host.state());

		host.tapBuffer(CLASS_X[3], CLASS_Y);
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		assertTrue(host.framesUntil(43, 3000));
		PlayerProfile profile = host.canvas.activePlayer;
		// Portrait 3 gives plClass 2, so portrait indices are one above plClass. The start level
		// adds permaCount[7] to the class's startXPLevel, and the dungeon starts two levels deeper
		// per count: with a count of 1 the run starts on dungeon level 3.
		assertEquals(2, host.canvas.myPlayer.plClass);
		assertEquals(profile.startXPLevel[3] + profile.permaCount[7], host.canvas.myPlayer.plLevel);
		assertEquals(1 + 2 * profile.permaCount[7], myCanvas.myWorld.dungeonLevel);
	}

	@Test
	public void keysAndTheFloatingStickMoveThePlayerAndWallsStopIt() {
		Host host = play(new Host().menu(), 1);
		Player p = host.canvas.myPlayer;
		// the floating stick: pressed in the middle, dragged to the top; its centre follows
		host.down(0, 2 * 120, 2 * 80);
		host.frame();
		host.move(0, 2 * 120, 2);
		host.frames(2);
		assertEquals(25, host.canvas.joystick1CenterY);
		assertEquals(-24, p.stickOffsetY);
		host.up(0, 2 * 120, 2);
		host.frame();

		// two floor tiles with a wall to their right
		TileMap world = myCanvas.myWorld;
		// Scans row by row from tile (1,1), wrapping x back to 1 at 29, for two open tiles
		// followed by a solid one. Nothing bounds ty, so the level has to contain such a spot.
		int tx = 1, ty = 1;
		while (world.isSolid(tx, ty) || world.isSolid(tx + 1, ty) || !world.isSolid(tx + 2, ty)) {
			if (++tx == 29) {
				tx = 1;
				ty++;
			}
		}
		place(p, tx, ty);
		int x = p.x;
		host.sendKey(KeyEvent.ACTION_DOWN, "DPAD_RIGHT", 0);
		host.frames(3);
		assertTrue(p.x > x);
		host.frames(30);
		host.sendKey(KeyEvent.ACTION_UP, "DPAD_RIGHT", 0);
		// The wall tile starts at pixel (tx + 2) << 4, and the player, being 12 pixels wide, stops
		// 12 pixels before it: with tx = 5, 112 - 12 = 100.
		assertEquals("the wall stops the player", ((tx + 2) << 4) - 12, p.x);
	}

	@Test
	public void shootingKillsAMonsterForScoreAndPickupsTakeEffect() {
		Host host = play(new Host().menu(), 1);
		Player p = host.canvas.myPlayer;
		// The skull sits on the player's tile. X stays held for up to 300 frames, or until the
		// skull is deleted.
		Monster skull = myCanvas.monsterAdd(Monster.mSKULL, (p.x + 6) >> 4, (p.y + 6) >> 4, 6, 1);
		host.sendKey(KeyEvent.ACTION_DOWN, "X", 0);
		for (int i = 0; i < 300 && !skull.deleted; i++) {
			host.frame();
		}
		host.sendKey(KeyEvent.ACTION_UP, "X", 0);
		assertTrue("killed", skull.deleted);
		assertTrue(p.plScore > 0);
		assertTrue(p.plTotalSlayed > 0);

		int coins = p.plCoins;
		pickUp(host, 4);
		assertEquals(coins + 2, p.plCoins);
		pickUp(host, 11);
		assertEquals(1, p.plKeys);

		p.plHealth = 20;
		pickUp(host, 6);
		assertEquals("full heal", p.plMaxHealth, p.plHealth);

		int level = p.plLevel, maxHealth = p.plMaxHealth;
		// Experience is set one below 128 × 2 × level, e.g. 767 at level 3, so the subtype 5 item
		// is enough for the next level.
		p.plExperience = 128 * (level << 1) - 1;
		pickUp(host, 5);
		assertEquals(level + 1, p.plLevel);
		assertEquals(maxHealth + 20, p.plMaxHealth);
	}

	@Test
	public void theExitNeedsAKeyThenBuildsAndSavesTheNextLevel() {
		Host host = play(new Host().menu(), 2);
		Player p = host.canvas.myPlayer;
		place(p, myCanvas.myWorld.exitDoorX >> 4, (myCanvas.myWorld.exitDoorY >> 4) + 1);
		host.frames(30);
		assertEquals("no key, no exit", 43, host.state());

		takeExit(host);
		assertTrue(host.framesUntil(43, 3000));
		assertEquals(2, myCanvas.myWorld.dungeonLevel);
		assertEquals(0, p.plKeys);
		assertEquals(2, prefs("dungeonsavedgame").getInt("dungeonLevel", 0));
		assertEquals("stick slot 0 is 20 pixels in", 20, host.canvas.activePlayer.stickX[0]);

		// a room 118 steps away along a winding corridor is still reachable
		int[] map = myCanvas.myWorld.tileMap;
		// Makes every tile solid, then opens rows 2, 4, 6 and 8 from column 2 up to column 30.
		// Each row is joined to the next by a single gap, alternately at column 30 (after rows 2
		// and 6) and column 2 (after rows 4 and 8), so the only way from (2,2) to (2,8) winds
		// through all four rows.
		Arrays.fill(map, 1);
		for (int y = 2; y <= 8; y += 2) {
			Arrays.fill(map, y * 32 + 2, y * 32 + 31, 0);
			map[(y + 1) * 32 + (y % 4 == 2 ? 30 : 2)] = 0;
		}
		assertTrue(host.canvas.hasPath(2, 2, 2, 8, true));
	}

	@Test
	public void pauseStopsTheMusicResumeGoesOnQuitGoesToTheMenu() {
		Host host = play(new Host().menu(), 1);
		host.frames(40);
		// A touch near the top right of the screen pauses play (state 52).
		host.down(0, 2 * 184, 2 * 16);
		host.frame();
		host.up(0, 2 * 184, 2 * 16);
		assertTrue(host.framesUntil(52, 100));
		assertFalse(myCanvas.myGameMusic.isPlaying());
		int x = host.canvas.myPlayer.x;

		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		assertTrue(host.framesUntil(43, 100));
		host.frames(20);
		assertTrue(myCanvas.myGameMusic.isPlaying());
		assertEquals(x, host.canvas.myPlayer.x);

		host.key("BACK");
		assertTrue(host.framesUntil(52, 100));
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);

		// back on the first frame of a new level, while the screen is still black
		takeExit(host);
		assertTrue(host.framesUntil(43, 3000));
		host.key("BACK");
		assertTrue(host.framesUntil(52, 100));
		// On the pause screen, x 285 is the quit button, which returns to the main menu (42).
		host.tapBuffer(285, MenuTest.BUTTON_Y);
		assertEquals(42, host.state());
	}

	@Test
	public void dyingEndsTheRunAndAchievementsUnlockOnce() {
		Host host = play(new Host().menu(), 1);
		// Signing in lets the games client record the achievement and the submitted score.
		host.canvas.mHelper.beginUserInitiatedSignIn();
		Player p = host.canvas.myPlayer;
		pickUp(host, 8);
		assertTrue(host.canvas.activePlayer.unlockedAchievements[PlayerProfile.A_BECOMEINVISIBLE]);
		assertTrue(host.canvas.mHelper.getGamesClient().unlockedAchievements.contains(PlayerProfile.googleplusAchievements[PlayerProfile.A_BECOMEINVISIBLE]));
		assertTrue(shadowOf(myCanvas.mySoundEffects).wasResourcePlayed(R.raw.fxachieve));
		// Cleared so the second pickup can show that the sound is not played again.
		shadowOf(myCanvas.mySoundEffects).clearPlayed();
		pickUp(host, 8);
		assertFalse("an unlocked achievement is not announced again", shadowOf(myCanvas.mySoundEffects).wasResourcePlayed(R.raw.fxachieve));
		takeExit(host);
		assertTrue(host.framesUntil(43, 3000));

		p.decHealth(p.plHealth);
		assertTrue(host.framesUntil(55, 300));
		assertTrue(myCanvas.myGameOver.isPlaying());
		// With -1 as the default, reading 0 shows that a reset value was written, not that the key
		// is missing.
		assertEquals("the saved run is reset", 0, prefs("dungeonsavedgame").getInt("dungeonLevel", -1));
		assertEquals(Integer.valueOf(p.plScore), host.canvas.mHelper.getGamesClient().bestScores.values().iterator().next());

		host.frames(30);
		host.tapBuffer(285, MenuTest.BUTTON_Y);
		assertEquals(42, host.state());
	}

	@Test
	public void theLevelCapRaisesSkillAndAPermaItemShowsItsUpgrade() {
		// Skill level 1 puts the level cap at 5, so dungeon level 4 is the last level below it and
		// its exit raises the skill.
		prefs("dungeon").edit().putInt("playerSkillLevel", 1).putBoolean("seenAnimation1", true).commit();
		Host host = play(new Host().menu(), 1);
		PlayerProfile profile = host.canvas.activePlayer;
		int startLevel = profile.startXPLevel[1];
		profile.permaCount[1] = 5;
		Player p = host.canvas.myPlayer;
		// A pickup of subtype 1 sets permaUpgrade; after the skill screen (59) the upgrade screen
		// (61) raises startXPLevel[1] by one and clears the flag.
		myCanvas.monsterAdd(Monster.mPICKUP, (p.x + 6) >> 4, (p.y + 6) >> 4, 7, 1);
		host.frames(5);
		assertTrue(myCanvas.myWorld.permaUpgrade);

		myCanvas.myWorld.dungeonLevel = 4;
		takeExit(host);
		assertEquals(2, profile.playerSkillLevel);
		assertTrue(host.framesUntil(59, 200));
		host.frames(20);
		host.tapBuffer(285, MenuTest.BUTTON_Y);
		assertTrue(host.framesUntil(61, 3000));
		assertEquals(startLevel + 1, profile.startXPLevel[1]);
		host.frames(20);
		host.tapBuffer(285, MenuTest.BUTTON_Y);
		assertFalse(myCanvas.myWorld.permaUpgrade);
		assertTrue(host.framesUntil(43, 3000));
	}

	@Test
	public void aLeftRunCanBeContinuedOrReplacedByANewGame() {
		Host host = play(new Host().menu(), 1);
		pickUp(host, 4);
		takeExit(host);
		assertTrue(host.framesUntil(43, 3000));
		int coins = host.canvas.myPlayer.plCoins;

		// A fresh Host reads the level saved by the first run, so the start button now leads to
		// state 57. Tapping x 290 there gives a new game instead, while the left button continues
		// on dungeon level 2 with the coins carried over.
		Host again = new Host().menu();
		again.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		assertEquals(57, again.state());
		again.tapBuffer(290, MenuTest.BUTTON_Y);
		assertEquals("new game", 53, again.state());

		again = new Host().menu();
		again.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		again.frames(5);
		again.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		assertTrue(again.framesUntil(43, 3000));
		assertEquals(2, myCanvas.myWorld.dungeonLevel);
		assertEquals(coins, again.canvas.myPlayer.plCoins);
	}
}
