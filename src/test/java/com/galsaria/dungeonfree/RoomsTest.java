package com.galsaria.dungeonfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shops, quests, secrets, the well, statue and lost soul, special rooms, bosses and cut-scenes, played
 * through the Activity with touches and keys (issue 4). Monsters, stairs and the player's spot are set
 * through the game's own classes only to reach a room quickly.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
	Host host;
	myCanvas c;
	TileMap w;
	Player p;

	/** From the main menu into a new solo game with the given class (1..4); true if a cut-scene showed. */
	boolean start(int chosen) {
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		host.frames(20);
		if (host.state() == 57) { // a saved run: start a new one
			host.tapBuffer(290, MenuTest.BUTTON_Y);
			host.frames(20);
		}
		host.tapBuffer(GameTest.CLASS_X[chosen], GameTest.CLASS_Y);
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		c = host.canvas;
		w = myCanvas.myWorld;
		p = c.myPlayer;
		return untilPlay();
	}

	/** Runs frames until play; true if a cut-scene showed on the way. */
	boolean untilPlay() {
		boolean cutscene = false;
		for (int i = 0; i < 5000 && host.state() != 43; i++) {
			host.frame();
			cutscene |= host.state() == 56;
		}
		assertEquals(43, host.state());
		return cutscene;
	}

	/** Pauses and quits to the main menu. */
	void quit() {
		host.frames(2); // a pause asked in a level's first frame never fades in
		host.key("BACK");
		assertTrue(host.framesUntil(52, 100));
		host.key("BACK");
		assertEquals(42, host.state());
	}

	void play() {
		host = new Host().menu();
		start(1);
	}

	static void profile(String key, int value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("dungeon", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	/** Puts the player at a pixel spot and the camera on it. */
	void place(int x, int y) {
		p.x = x;
		p.y = y;
		p.floatX = x << 4;
		p.floatY = y << 4;
		w.worldOffsetX = x - (w.displayW >> 1);
		w.worldOffsetY = y - (w.displayH >> 1);
	}

	/** Holds a key down until the condition holds or max frames pass. */
	boolean hold(String key, int max, BooleanSupplier until) {
		host.sendKey(KeyEvent.ACTION_DOWN, key, 0);
		boolean met = frames(max, until);
		host.sendKey(KeyEvent.ACTION_UP, key, 0);
		return met;
	}

	boolean frames(int max, BooleanSupplier until) {
		for (int i = 0; i < max && !until.getAsBoolean(); i++) {
			host.frame();
		}
		return until.getAsBoolean();
	}

	/** Walks up onto an exit and stands still on it. */
	void walkOnto(Monster exit) {
		assertTrue(hold("DPAD_UP", 300, () -> p.y <= exit.y));
	}

	/** Stairs of the given kind in the wall above the player; walks up onto them. */
	Monster stairs(int kind) {
		int tx = (p.x + 6) >> 4, ty = (p.y + 6) >> 4;
		while (!w.isSolid(tx, ty)) {
			ty--;
		}
		if (w.getTileRenderMap(tx, ty) == 46) { // the level's exit door: stairs go beside it, as the level's own do
			place(p.x - 16, p.y);
			return stairs(kind);
		}
		Monster m = myCanvas.monsterAdd(5, tx, ty, 2, kind);
		walkOnto(m);
		assertTrue(host.framesUntil(51, 100));
		return m;
	}

	static Monster monster(int type) {
		for (Monster m : myCanvas.monsterList) {
			if (!m.deleted && m.myType == type) {
				return m;
			}
		}
		return null;
	}

	static FX fx(int type, int sub) {
		for (FX f : myCanvas.fxList) {
			if (!f.deleted && f.fType == type && f.SubType == sub) {
				return f;
			}
		}
		return null;
	}

	String monsters() {
		StringBuilder s = new StringBuilder();
		for (Monster m : myCanvas.monsterList) {
			s.append(m.deleted ? "-" : m.myType + "/" + m.subType + "@" + m.x + "," + m.y).append(' ');
		}
		return s.toString();
	}

	@Test
	public void shopKeeperTalksSellsOnlyForEnoughCoinsAndLeavingRestoresTheLevel() {
		play();
		w.shopID = 11; // the shop sells a key
		Monster down = stairs(-1);
		int[] tiles = w.tileMap.clone();
		String level = monsters();
		assertTrue("the shop cut-scene", untilPlay());
		assertTrue(w.inShop);

		place(176, 176); // near the keeper
		assertTrue(frames(60, () -> w.inAvatar));
		host.frames(2);
		assertEquals(75, w.shopPrice);
		host.tapBuffer(160, 40);
		assertFalse(w.inAvatar);

		Monster item = monster(3);
		p.plCoins = 10;
		int keys = p.plKeys;
		assertTrue(hold("DPAD_RIGHT", 100, () -> p.xSpeed == 0 && p.x > 200)); // under the item
		assertTrue(hold("DPAD_UP", 100, () -> fx(5, 7) != null));
		assertFalse(item.deleted);
		assertEquals(10, p.plCoins);
		assertEquals(keys, p.plKeys);

		p.plCoins = 100;
		assertTrue(frames(200, () -> item.deleted));
		assertEquals(25, p.plCoins);
		assertEquals(keys + 1, p.plKeys);
		assertNotNull(fx(29, 11));

		place(112, 288);
		assertTrue(hold("DPAD_UP", 100, () -> host.state() == 51));
		assertTrue(host.framesUntil(43, 100));
		assertFalse(w.inShop);
		assertArrayEquals(tiles, w.tileMap);
		assertEquals(level, monsters());
		assertEquals(down.x, p.x);
		assertEquals(down.y + 16, p.y);
		host.frame();
		assertTrue("a shop that sold is sealed", w.isSolid(down.x >> 4, down.y >> 4));
	}

	/** Takes the quest stairs above the player and accepts the quest; true if the quest cut-scene played. */
	boolean acceptQuest() {
		stairs(-3);
		boolean cutscene = untilPlay();
		assertTrue(w.inQuest);
		assertTrue(hold("DPAD_UP", 200, () -> w.inAvatar));
		host.tapBuffer(160, 40);
		assertTrue(host.framesUntil(51, 100));
		assertTrue(host.framesUntil(43, 100));
		assertFalse(w.inQuest);
		assertTrue(w.currentQuest);
		return cutscene;
	}

	/** The tile spot of the first n tiles in a row, from the top left, that monsters may take. */
	int[] openRow(int n) {
		for (int ty = 1; ty < TileMap.tileMapH; ty++) {
			for (int tx = 1, run = 0; tx < TileMap.tileMapW; tx++) {
				run = w.isSolidForMonster(tx, ty) ? 0 : run + 1;
				if (run == n) {
					return new int[] {tx - n + 1, ty};
				}
			}
		}
		throw new AssertionError("no " + n + " open tiles in a row");
	}

	/** One kill or one loot of what the quest asks for, next to the player. */
	void countOne() {
		int count = p.plKillcount, tx = (p.x + 6) >> 4, ty = (p.y + 6) >> 4;
		if (w.currentQuestType == 1) {
			myCanvas.monsterAdd(3, tx, ty, 7, w.currentQuestItem);
			assertTrue(frames(10, () -> p.plKillcount != count));
		} else {
			assertEquals(0, w.currentQuestType);
			for (Monster m : myCanvas.monsterList) {
				m.deleted |= m.myType == 2; // the level's skulls would draw the aim and could die with it
			}
			int[] spot = openRow(2); // the player on the left, the skull on the right, where it can fly and the aim finds it
			place(spot[0] << 4, spot[1] << 4);
			Monster[] quarry = {null};
			assertTrue(hold("X", 600, () -> {
				if (p.plKillcount == count && (quarry[0] == null || quarry[0].deleted || quarry[0].myType != 2)) {
					quarry[0] = myCanvas.monsterAdd(2, spot[0] + 1, spot[1], 6, w.currentQuestItem + 1); // none yet, or it went without the player's kill
				}
				return p.plKillcount != count;
			}));
		}
	}

	@Test
	public void questIsAcceptedCountedRewardedOrTimedOutAndItsCutsceneShowsOnce() {
		play();
		assertTrue(acceptQuest());
		assertEquals(0, p.plKillcount);
		countOne();
		assertEquals(1, p.plKillcount);

		w.currentQuestCoin = 2; // a key for a reward
		int keys = p.plKeys;
		p.plKillcount = w.currentQuestAmount - 1;
		countOne();
		assertFalse(w.currentQuest);
		assertTrue(w.questDone);
		assertNotNull(fx(12, 1));
		assertEquals(keys + 1, p.plKeys);

		assertFalse("the cut-scene shows once", acceptQuest());
		w.currentQuestMin = 0;
		w.currentQuestSec = 1;
		assertTrue(frames(100, () -> !w.currentQuest));
		assertNotNull(fx(12, 3));
		assertFalse(w.questDone);
		assertEquals(keys + 1, p.plKeys);
	}

	/** Opens the level's exit with a key and goes down to the next level; true if a cut-scene showed. */
	boolean nextLevel() {
		Monster exit = null;
		for (Monster m : myCanvas.monsterList) {
			if (!m.deleted && m.myType == 5 && m.subType == 1) {
				exit = m;
			}
		}
		p.plKeys = 1;
		p.plHealth = p.plMaxHealth; // kept alive on the way down, shooting
		place(exit.x, exit.y + 16);
		host.sendKey(KeyEvent.ACTION_DOWN, "X", 0);
		host.frames(15); // the door opens
		place(exit.x, exit.y);
		assertTrue(frames(100, () -> host.state() != 43));
		host.sendKey(KeyEvent.ACTION_UP, "X", 0);
		return untilPlay();
	}

	@Test
	public void secretShowsOnEntryWithMessageVoiceAndLootAndTheLensShowsItFromAfar() {
		play();
		for (int i = 0; i < 10 && w.secretAreaX == 0; i++) {
			nextLevel();
		}
		int sx = w.secretAreaX, sy = w.secretAreaY, ax = sx << 4, ay = sy << 4;
		assertTrue(sx > 0);
		assertEquals("hidden", 0, w.getTileRenderMap(sx + 1, sy + 1));

		int loot = p.plTotalLoot;
		place(ax + 16, ay + 16);
		assertTrue(frames(10, () -> fx(5, 10) != null));
		assertEquals(44, w.getTileRenderMap(sx + 1, sy + 1));
		assertTrue(shadowOf(myCanvas.mySoundEffects).wasResourcePlayed(R.raw.elfsecret));
		assertTrue(p.plTotalLoot > loot);

		// out of the secret, where its trigger still sees the player
		outside: for (int ty = sy - 4; ty <= sy + 7; ty++) {
			for (int tx = sx - 8; tx <= sx + 10; tx++) {
				int x = tx << 4, y = ty << 4;
				if (w.getTile(tx, ty) == 0 && (x < ax - 48 || x >= ax + 48 || y < ay - 48 || y >= ay + 48)) {
					place(x, y);
					break outside;
				}
			}
		}
		assertTrue(frames(10, () -> !w.isInSecret));
		assertEquals("hidden again", 0, w.getTileRenderMap(sx + 1, sy + 1));
		p.plHealth = p.plMaxHealth; // the level's skulls are about
		myCanvas.monsterAdd(3, (p.x + 6) >> 4, (p.y + 6) >> 4, 7, 16); // the lens
		assertTrue(frames(30, () -> p.hasLensSecret));
		host.frame();
		assertEquals(44, w.getTileRenderMap(sx + 1, sy + 1));
	}

	@Test
	public void lostSoulFallsToFourHitsStatueWakesAfterItsSwitchesAndWellHealsWithTheGrail() {
		play();
		boolean[] achieved = c.activePlayer.unlockedAchievements;
		int tx = p.x >> 4, ty = p.y >> 4, score = p.plScore;
		assertEquals("four hits", 4, myCanvas.monsterAdd(11, tx, ty - 1, 11, 99).energy);
		assertTrue(hold("X", 600, () -> achieved[11])); // fire holds through all three: the level's skulls come too
		assertTrue(p.plScore >= score + 200);

		w.triggersSet = false; // as a level with switches is built
		Monster statue = myCanvas.monsterAdd(11, tx, ty, 9, 103);
		int[] switches = new int[4];
		for (int i = 0, n = 0; n < 4 && i < 25; i++) {
			int sx = tx - 2 + i % 5, sy = ty - 2 + i / 5;
			if (w.getTile(sx, sy) == 0 && (sx != tx || sy != ty)) {
				myCanvas.monsterAdd(14, sx, sy, 9, 0);
				switches[n++] = sx << 4;
				switches[n++] = sy << 4;
			}
		}
		assertTrue("asleep until the switches are pressed", hold("X", 10, () -> fx(5, 15) != null));
		place(switches[0], switches[1]);
		assertTrue(hold("X", 10, () -> fx(5, 14) != null));
		assertEquals(310, statue.aiState);
		place(switches[2], switches[3]);
		assertTrue(hold("X", 60, () -> statue.aiState == 312));
		assertTrue(achieved[6]);
		place(tx << 4, ty << 4);
		int experience = p.plExperience, level = p.plLevel;
		assertTrue(hold("X", 10, () -> statue.aiState == 313));
		assertTrue(hold("X", 10, () -> p.plExperience > experience || p.plLevel > level));

		myCanvas.monsterAdd(11, tx, ty - 3, 9, 102); // the well above the player
		assertTrue("no grail yet", hold("X", 60, () -> fx(5, 12) != null));
		p.plHealth = 50;
		myCanvas.monsterAdd(3, tx, ty, 7, 12);
		assertTrue(hold("X", 10, () -> p.hasCup));
		assertTrue(hold("X", 400, () -> fx(5, 13) != null));
		assertEquals(p.plMaxHealth, p.plHealth);
		assertTrue(achieved[7]);
	}

	@Test
	public void everyFifthLevelAtSkillThreeIsACoinRoomArenaOrDarkItemRoomWithAKeyedDoorMarkedWhereItIs() {
		profile("playerSkillLevel", 3);
		profile("permaitem7", 2); // runs start on level 5
		profile("startxplevel2", 9); // a wizard who lives through an arena
		host = new Host().menu();
		boolean[] seen = new boolean[4];
		for (int run = 0; run < 40 && !(seen[1] && seen[2] && seen[3]); run++) {
			start(2);
			int kind = w.inSpecialDungeon;
			assertEquals(5, w.dungeonLevel);
			if (kind > 0 && !seen[kind]) {
				seen[kind] = true;
				Monster door = monster(5);
				assertEquals(1, door.subType);
				if (kind == 1) {
					int coins = 0;
					for (Monster m : myCanvas.monsterList) {
						coins += !m.deleted && m.myType == 3 && m.subType == 4 ? 1 : 0;
					}
					assertTrue(coins >= 20);
				} else if (kind == 3) {
					assertTrue(w.inDarkness);
					assertTrue(monster(3).subType >= 5);
				} else {
					assertTrue(c.activePlayer.unlockedAchievements[3]);
					assertEquals("the key is earned", 0, p.plKeys);
					w.maxSpawnBeforeKey = 1; // one kill instead of up to 33
					assertTrue(hold("X", 1500, () -> p.plKeys == 1));
				}
				assertEquals(1, p.plKeys);
				FX marker = fx(14, 4);
				assertEquals(door.x >> 4, marker.x >> 4);
				assertEquals(door.y >> 4, (marker.y + 10) >> 4);
				assertTrue(hold("DPAD_UP", 200, () -> marker.deleted));
				assertEquals("gone when the door opens", 43, host.state());
				assertTrue(hold("DPAD_UP", 200, () -> host.state() != 43));
				untilPlay();
				assertEquals(6, w.dungeonLevel);
			}
			quit();
		}
		assertTrue(seen[1] && seen[2] && seen[3]);
	}

	@Test
	public void cyclopsSmashToItsLeftHurtsAMonsterThereAndCyclopsAndRockoFallToShots() {
		profile("startxplevel2", 9); // a wizard who can stand his ground
		host = new Host().menu();
		start(2);
		assertEquals(1, p.plClass);
		int[] row = openRow(4); // for player, path and cyclops
		int tx = row[0], ty = row[1];
		place(tx << 4, ty << 4);
		Monster nest = myCanvas.monsterAdd(16, tx + 1, ty + 1, 6, 0); // stands still, off the line of sight
		Monster cyclops = myCanvas.monsterAdd(8, tx + 3, ty, 8, 0);
		assertTrue("smashed facing left", frames(200, () -> nest.energy < nest.maxEnergy));
		assertEquals(-1, cyclops.myDirection);

		assertTrue(hold("X", 3000, () -> cyclops.died));
		host.frame();
		assertTrue(c.activePlayer.unlockedAchievements[5]);
		assertEquals(1, p.plCyclopEyes);
		assertTrue(shadowOf(myCanvas.mySoundEffects).wasResourcePlayed(R.raw.fxexplode2));

		shadowOf(myCanvas.mySoundEffects).clearPlayed();
		Monster rocko = myCanvas.monsterAdd(12, tx + 3, ty, 8, 0);
		assertTrue(hold("X", 3000, () -> rocko.died));
		host.frame();
		assertTrue(shadowOf(myCanvas.mySoundEffects).wasResourcePlayed(R.raw.fxexplode2));
	}

	@Test
	public void cutscenesShowOncePerProfileAndTheLevelCapOneGoesOnToTheNextLevel() {
		host = new Host().menu();
		assertTrue("first level", start(1));
		for (int level = 1; level < 4; level++) {
			assertFalse(nextLevel());
		}
		assertTrue("level cap", nextLevel());
		assertEquals(5, w.dungeonLevel);
		quit();
		assertFalse("first level again", start(1));
		assertEquals(1, w.dungeonLevel);
	}
}
