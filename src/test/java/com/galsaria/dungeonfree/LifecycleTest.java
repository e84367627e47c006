/*
 * Checks that the game survives the Activity leaving, coming back and being recreated, stepping
 * the lifecycle through Host's ActivityController. The canvas's surface callbacks are called by
 * hand around each lifecycle step. The first test follows the frame thread and music through stop
 * and restart; the second follows a setting through recreation back into the main menu.
 */
package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving and coming back, and the Activity recreated: through the ActivityController. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	@Test
	public void leavingStopsTheThreadAndMusicAndComingBackStartsThemAgain() throws InterruptedException {
		Host host = new Host().menu();
		SurfaceHolder holder = host.canvas.getHolder();
		host.canvas.surfaceCreated(holder);
		assertTrue(host.canvas.isRunning());
		int ticks = host.canvas.worldTicks;
		Thread.sleep(200);
		// The real thread gets 200 ms to run, yet worldTicks must not move while the holder yields
		// no canvas.
		assertEquals("no frame while the surface gives no canvas", ticks, host.canvas.worldTicks);

		host.controller.pause().stop();
		// Destroying the surface after pause and stop is what stops the thread; isRunning goes
		// false only after it.
		host.canvas.surfaceDestroyed(holder);
		assertFalse(host.canvas.isRunning());
		assertFalse(myCanvas.myShopMusic.isPlaying());

		host.controller.restart().resume();
		host.canvas.surfaceCreated(holder);
		assertTrue(host.canvas.isRunning());
		assertTrue(myCanvas.myShopMusic.isPlaying());
		// Ends the thread started at surfaceCreated so it does not outlive the test.
		host.canvas.surfaceDestroyed(holder);
	}

	@Test
	public void recreatingSavesTheSettingsAndRestoresIntoTheMainMenu() {
		Host host = new Host().menu();
		host.tapBuffer(MenuTest.RIGHT_BUTTON_X, MenuTest.BUTTON_Y);
		assertEquals(54, host.state());
		// Set straight on the player, not by toggling, so only the save during recreation can put
		// it into the settings.
		host.canvas.activePlayer.fixedStick = true;

		host.controller.recreate();
		// recreate builds a new MainActivity, so Host must find and size its new canvas.
		host.attach(host.controller.get());
		assertTrue(MenuTest.settings().getBoolean("fixedstick", false));
		assertTrue(host.canvas.activePlayer.fixedStick);
		assertEquals(42, host.state());
		host.frames(5);
		assertEquals(42, host.state());
	}
}
