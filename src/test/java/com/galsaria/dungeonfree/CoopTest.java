package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
		for (int i = 0; i < 4; i++) {
			host.key(p1Side);
			host.key2("DPAD_RIGHT");
		}
		host.key("BUTTON_A");
		host.key2("BUTTON_A");
		assertTrue(host.framesUntil(58, 3000));
		host.key("BUTTON_A");
		return host;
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
	 * plays until the next map is built.
	 */
	static void takeExit(Host host, Player player, int device, int subType) {
		for (Monster m : myCanvas.monsterList) {
			if (!m.deleted && m.myType == Monster.mEXIT && m.subType == subType) {
				player.gameReset(m.targetX, m.targetY + 1);
				host.sendKey(KeyEvent.ACTION_DOWN, "DPAD_UP", device);
				for (int i = 0; i < 30 && player.y >= m.y + 4; i++) {
					host.frame();
				}
				host.sendKey(KeyEvent.ACTION_UP, "DPAD_UP", device);
				assertTrue(host.framesUntil(51, 100));
				assertTrue(host.framesUntil(43, 3000));
				return;
			}
		}
		throw new AssertionError("no exit " + subType);
	}

	@Test
	public void resurrectCarriedByPlayer2RevivesPlayer1OnLeavingTheShop() {
		Host host = coop("DPAD_LEFT");
		Player p1 = host.canvas.myPlayer, p2 = host.canvas.myPlayer2;
		p1.decHealth(p1.plHealth);
		myCanvas.monsterAdd(Monster.mITEM, p2.x >> 4, p2.y >> 4, 7, 17);
		host.frames(2);
		// shop stairs where player 2 stands, then the shop's way out
		myCanvas.monsterAdd(Monster.mEXIT, p2.x >> 4, p2.y >> 4, 2, -1);
		takeExit(host, p2, Host.PAD2, -1);
		assertTrue(myCanvas.myWorld.inShop);
		takeExit(host, p2, Host.PAD2, -2);
		assertFalse(myCanvas.myWorld.inShop);
		assertFalse(p1.died);
		assertEquals(p1.plMaxHealth, p1.plHealth);
	}

	@Test
	public void diedScreenShowsEachPlayersOwnPortrait() {
		MenuTest.settings().edit().putBoolean("unlockedclasses5", true).commit();
		Host host = coop("DPAD_RIGHT");
		host.canvas.myPlayer.decHealth(999);
		host.canvas.myPlayer2.decHealth(999);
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
