package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving and coming back, the Activity recreated, quitting: through the ActivityController. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	@Test
	public void recreatingSavesTheSettingsAndRestoresIntoTheMainMenu() {
		Host host = new Host().menu();
		host.tapBuffer(MenuTest.RIGHT_BUTTON_X, MenuTest.BUTTON_Y);
		assertEquals(54, host.state());
		host.canvas.activePlayer.fixedStick = true;

		host.controller.recreate();
		host.attach(host.controller.get());
		assertTrue(MenuTest.settings().getBoolean("fixedstick", false));
		assertTrue(host.canvas.activePlayer.fixedStick);
		assertEquals(42, host.state());
		host.frames(5);
		assertEquals(42, host.state());
	}
}
