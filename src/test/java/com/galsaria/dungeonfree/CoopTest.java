package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Two players on one Nvidia Shield: joining, playing together, and the co-op rules. */
@RunWith(RobolectricTestRunner.class)
public class CoopTest {
	/** Boots as a Shield; the second controller joins and takes class 4, player 1 the last class of that side. */
	static Host coop(String p1Side) {
		ShadowBuild.setModel("SHIELD");
		Host host = new Host().menu();
		host.key("DPAD_RIGHT");
		host.key("BUTTON_A");
		host.key2("BUTTON_A");
		assertTrue(myCanvas.myWorld.isCoop);
		for (int i = 0; i < 4; i++) {
			host.key(p1Side);
			host.key2("DPAD_RIGHT");
		}
		host.key("BUTTON_A");
		host.frames(5);
		assertEquals("waits for player 2", 53, host.state());
		host.key2("BUTTON_A");
		assertTrue(host.framesUntil(58, 3000));
		host.key("BUTTON_A");
		// shields keep the level's monsters from changing the players' health while a test runs
		host.canvas.myPlayer.hasShield = 9999;
		host.canvas.myPlayer2.hasShield = 9999;
		return host;
	}

	@Test
	public void eachPlaysWithOwnControllerTheCameraFollowsBothAndGameOverWhenBothAreDead() {
		Host host = coop("DPAD_LEFT");
		Player p1 = host.canvas.myPlayer, p2 = host.canvas.myPlayer2;
		assertEquals(0, p1.plClass);
		assertEquals(3, p2.plClass);
		// player 2 starts a tile right of player 1: they walk to each other's place
		int x1 = p1.x, x2 = p2.x;
		host.sendKey(KeyEvent.ACTION_DOWN, "DPAD_RIGHT", Host.PAD1);
		host.sendKey(KeyEvent.ACTION_DOWN, "DPAD_LEFT", Host.PAD2);
		host.frames(4);
		host.sendKey(KeyEvent.ACTION_UP, "DPAD_RIGHT", Host.PAD1);
		host.sendKey(KeyEvent.ACTION_UP, "DPAD_LEFT", Host.PAD2);
		assertTrue(p1.x > x1);
		assertTrue(p2.x < x2);
		host.frames(30);
		int middle = (Math.min(p1.x, p2.x) + Math.max(p1.x, p2.x) + 12) / 2;
		assertEquals(middle - 160, myCanvas.myWorld.worldOffsetX, 6);

		// player 1 dies; player 2 plays on and the camera follows them
		p1.hasShield = 0;
		p1.decHealth(p1.plHealth);
		host.frames(100);
		assertEquals(43, host.state());
		assertEquals(p2.x - 160, myCanvas.myWorld.worldOffsetX, 6);
		p2.hasShield = 0;
		p2.decHealth(p2.plHealth);
		assertTrue(host.framesUntil(55, 200));
	}

	@Test
	public void coopNeitherSavesTheRunNorUnlocksAchievements() {
		Host host = coop("DPAD_LEFT");
		Player p1 = host.canvas.myPlayer;
		// the cloak unlocks an achievement in solo play
		myCanvas.monsterAdd(Monster.mITEM, p1.x >> 4, p1.y >> 4, 7, 8);
		host.frames(2);
		assertTrue(p1.hasCloack > 0);
		assertFalse(host.canvas.activePlayer.unlockedAchievements[2]);
		// a solo run is saved as each level is built, the first one included
		assertEquals(0, host.activity.getSharedPreferences("dungeonsavedgame", Context.MODE_PRIVATE).getInt("dungeonLevel", 0));
	}

	@Test
	public void secondPlayersCoinsGoToTheSharedPurse() {
		Host host = coop("DPAD_LEFT");
		Player p1 = host.canvas.myPlayer, p2 = host.canvas.myPlayer2;
		p2.gameReset((p1.x >> 4) + 3, p1.y >> 4);
		host.frames(8);
		int coins = p1.plCoins;
		myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bCOIN, p2.x + 4, p2.y + 4, 0, 0, 0);
		host.frames(2);
		assertEquals(coins + 1, p1.plCoins);
	}

	@Test
	public void potionHealsByTheClassOfWhoeverDrinksIt() {
		Host host = coop("DPAD_LEFT");
		Player p1 = host.canvas.myPlayer, p2 = host.canvas.myPlayer2;
		// player 1 has plClass 0, who heals double, player 2 has not; at level 1 a potion heals 5,
		// and every heal adds the level
		int tx = p1.x >> 4, ty = p1.y >> 4;
		p1.gameReset(tx + 3, ty);
		p2.gameReset(tx, ty);
		host.frames(8);
		p1.plHealth = 10;
		p2.plHealth = 10;
		myCanvas.monsterAdd(Monster.mITEM, tx, ty, 7, 3);
		host.frames(2);
		assertEquals(10 + 5 + 1, p2.plHealth);
		myCanvas.monsterAdd(Monster.mITEM, tx + 3, ty, 7, 3);
		host.frames(2);
		assertEquals(10 + 10 + 1, p1.plHealth);
	}

	@Test
	public void coopDoublesTheEnergyOfEnemiesNotOfItems() {
		coop("DPAD_LEFT");
		// type and subType: four enemies, and an item whose subType is an enemy's type
		int[][] kinds = { { Monster.mSKULL, 1 }, { Monster.mCYCLOP, 0 }, { Monster.mROCKO, 0 },
				{ Monster.mMEETBOY, 0 }, { Monster.mITEM, 2 } };
		for (int[] kind : kinds) {
			int coop = myCanvas.monsterAdd(kind[0], 4, 4, 8, kind[1]).maxEnergy;
			myCanvas.myWorld.isCoop = false;
			int solo = myCanvas.monsterAdd(kind[0], 4, 4, 8, kind[1]).maxEnergy;
			myCanvas.myWorld.isCoop = true;
			assertEquals(kind[0] == Monster.mITEM ? solo : 2 * solo, coop);
		}
	}

	@Test
	public void wallSpikeLocksItsTileOnlyWhileTheNearestPlayerIsAway() {
		Host host = coop("DPAD_LEFT");
		Player p1 = host.canvas.myPlayer, p2 = host.canvas.myPlayer2;
		int tx = p1.x >> 4, ty = p1.y >> 4;
		// player 2, the nearest, stands just right of the spike without touching it; player 1 is away
		p1.gameReset(tx - 3, ty);
		p2.gameReset(tx + 1, ty);
		Monster spike = myCanvas.monsterAdd(Monster.mWALLSPIKE, tx, ty, 9, 0);
		for (int i = 0; i < 120 && spike.aiState != 2; i++) {
			host.frame();
		}
		host.frames(4);
		assertEquals(2, spike.aiState);
		assertNotEquals(1, myCanvas.myWorld.getTile(tx, ty));
		p2.gameReset(tx + 3, ty);
		host.frame();
		assertEquals(1, myCanvas.myWorld.getTile(tx, ty));
	}

	/**
	 * Walks the player up into the first exit of that subType (exits sit in a notch of a wall) and
	 * plays until play gives way to another screen.
	 */
	static void takeExit(Host host, Player player, int device, int subType) {
		for (Monster m : myCanvas.monsterList) {
			if (!m.deleted && m.myType == Monster.mEXIT && m.subType == subType) {
				// the view goes along, or the player would be held at its edge
				GameTest.place(player, m.targetX, m.targetY + 1);
				host.sendKey(KeyEvent.ACTION_DOWN, "DPAD_UP", device);
				for (int i = 0; i < 30 && player.y >= m.y + 4; i++) {
					host.frame();
				}
				host.sendKey(KeyEvent.ACTION_UP, "DPAD_UP", device);
				for (int i = 0; i < 100 && host.state() == 43; i++) {
					host.frame();
				}
				return;
			}
		}
		throw new AssertionError("no exit " + subType);
	}

	@Test
	public void resurrectCarriedByPlayer2RevivesPlayer1OnLeavingTheShop() {
		Host host = coop("DPAD_LEFT");
		Player p1 = host.canvas.myPlayer, p2 = host.canvas.myPlayer2;
		p1.hasShield = 0;
		p1.decHealth(p1.plHealth);
		myCanvas.monsterAdd(Monster.mITEM, p2.x >> 4, p2.y >> 4, 7, 17);
		host.frames(2);
		// shop stairs where player 2 stands, then the shop's way out
		myCanvas.monsterAdd(Monster.mEXIT, p2.x >> 4, p2.y >> 4, 2, -1);
		takeExit(host, p2, Host.PAD2, -1);
		assertTrue(host.framesUntil(43, 3000));
		assertTrue(myCanvas.myWorld.inShop);
		takeExit(host, p2, Host.PAD2, -2);
		assertTrue(host.framesUntil(43, 3000));
		assertFalse(myCanvas.myWorld.inShop);
		assertFalse(p1.died);
		assertEquals(p1.plMaxHealth, p1.plHealth);
	}

	@Test
	public void diedScreenShowsEachPlayersOwnPortrait() {
		MenuTest.settings().edit().putBoolean("unlockedclasses5", true).commit();
		Host host = coop("DPAD_RIGHT");
		for (Player player : new Player[] { host.canvas.myPlayer, host.canvas.myPlayer2 }) {
			player.hasShield = 0;
			player.decHealth(999);
		}
		assertTrue(host.framesUntil(55, 300));
		List<Rect> cuts = new ArrayList<>();
		myCanvas.bufferCanvas = new Canvas(myCanvas.imgCanvas) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				cuts.add(new Rect(src));
				super.drawBitmap(bitmap, src, dst, paint);
			}
		};
		host.frame();
		// player 1 the barbarian (plClass 4), player 2 plClass 3, and no portrait cut from the frame's column
		assertTrue(cuts.contains(new Rect(211, 84, 224, 96)));
		assertTrue(cuts.contains(new Rect(3 * 13 + 135, 12, 3 * 13 + 148, 24)));
		assertFalse(cuts.contains(new Rect(4 * 13 + 135, 12, 4 * 13 + 148, 24)));
	}
}
