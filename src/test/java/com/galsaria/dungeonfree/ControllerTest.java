package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keys, gamepads and analog sticks, and the menus of devices without a touch screen. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	@Test
	public void eachControllersButtonsAndStickReachItsOwnPlayer() {
		Host host = CoopTest.coop("DPAD_LEFT");
		Player p1 = host.canvas.myPlayer, p2 = host.canvas.myPlayer2;
		// attack: the keyboard's space (a built-in device) for player 1, the second controller's X
		host.key("SPACE", 0);
		assertTrue(p1.actionDelay > 0);
		assertEquals(0, p2.actionDelay);
		host.key2("BUTTON_X");
		assertTrue(p2.actionDelay > 0);

		// the sticks: player 2 starts a tile right of player 1, they walk to each other's place
		int x1 = p1.x, x2 = p2.x;
		host.stick(Host.PAD1, 1, 0);
		host.stick(Host.PAD2, -1, 0);
		host.frames(4);
		host.stick(Host.PAD1, 0, 0);
		host.stick(Host.PAD2, 0, 0);
		assertTrue(p1.x > x1);
		assertTrue(p2.x < x2);

		// the second controller's start pauses, its B leaves to the main menu
		host.key2("BUTTON_START");
		assertTrue(host.framesUntil(52, 100));
		host.key2("BUTTON_B");
		assertEquals(42, host.state());
	}
}
