/*
 * Boots the game under Robolectric and checks it passes through the states its assertions label
 * splash, first-run cut-scene and main menu, in that order.
 */
package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void bootsThroughSplashAndFirstCutsceneToMainMenu() {
		Host host = new Host().start();
		host.frame();
		// The state is read only after one frame has run.
		assertEquals("splash", 41, host.state());
		assertTrue("first-run cut-scene", host.framesUntil(56, 300));
		assertTrue("main menu", host.framesUntil(42, 3000));
	}
}
