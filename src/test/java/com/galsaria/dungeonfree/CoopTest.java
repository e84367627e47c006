package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Two players on one Nvidia Shield: joining, playing together, and the co-op rules. */
@RunWith(RobolectricTestRunner.class)
public class CoopTest {
	/** Boots as a Shield; the second controller joins, player 1 takes class 1 and player 2 class 4. */
	static Host coop() {
		ShadowBuild.setModel("SHIELD");
		Host host = new Host().menu();
		host.key("DPAD_RIGHT");
		host.key("BUTTON_A");
		host.key2("BUTTON_A");
		for (int i = 0; i < 3; i++) {
			host.key("DPAD_LEFT");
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
		Host host = coop();
		Player p1 = host.canvas.myPlayer, p2 = host.canvas.myPlayer2;
		p2.gameReset((p1.x >> 4) + 3, p1.y >> 4);
		host.frames(8);
		int coins = p1.plCoins;
		myCanvas.bulletAdd(Bullets.OWNER_MONSTER, Bullets.bCOIN, p2.x + 4, p2.y + 4, 0, 0, 0);
		host.frames(2);
		assertEquals(coins + 1, p1.plCoins);
	}
}
