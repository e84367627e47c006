package com.galsaria.dungeonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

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

	/** Boots as an Xperia Play: no touch screen; its cross is DPAD_CENTER and its circle BACK. */
	static Host xperiaPlay() {
		ShadowBuild.setModel("R800i");
		Host host = new Host().menu();
		assertTrue(host.canvas.isNoTouchScreen());
		return host;
	}

	@Test
	public void withoutATouchScreenMainMenuOptionsClassSelectAndContinueTakeKeys() {
		Host host = xperiaPlay();
		host.key("DPAD_RIGHT");
		host.key("DPAD_RIGHT");
		host.key("DPAD_CENTER");
		assertEquals(54, host.state());
		// no stick option without a touch screen: music, sound, then sign-in
		for (int i = 0; i < 3; i++) {
			host.key("DPAD_RIGHT");
		}
		host.key("DPAD_CENTER");
		assertTrue(host.canvas.mHelper.isSignedIn());
		host.key("BACK");
		assertEquals(42, host.state());

		host.key("DPAD_LEFT");
		host.key("DPAD_CENTER");
		assertEquals(53, host.state());
		host.key("BACK");
		assertEquals(42, host.state());
		host.key("DPAD_CENTER");
		host.key("DPAD_CENTER");
		assertEquals("ready starts the run", 51, host.state());

		// the run was saved as its level was built: the next start offers to continue it
		host = xperiaPlay();
		host.key("DPAD_RIGHT");
		host.key("DPAD_CENTER");
		assertEquals(57, host.state());
		host.key("BACK");
		assertEquals("a new game instead", 53, host.state());
		host.key("BACK");
		host.key("DPAD_CENTER");
		assertEquals(57, host.state());
		host.key("DPAD_CENTER");
		assertEquals(51, host.state());
	}

	@Test
	public void withoutATouchScreenControlsShowOncePauseResumesAndQuitsByKeys() {
		Host host = xperiaPlay();
		host.key("DPAD_RIGHT");
		host.key("DPAD_CENTER");
		host.key("DPAD_CENTER");
		assertTrue(host.framesUntil(58, 3000));
		host.key("BACK");
		assertEquals(43, host.state());
		host.key("MENU");
		assertTrue(host.framesUntil(52, 100));
		host.key("DPAD_CENTER");
		assertEquals(43, host.state());
		host.key("BACK");
		assertTrue(host.framesUntil(52, 100));
		host.key("BACK");
		assertEquals(42, host.state());

		host.key("DPAD_RIGHT");
		host.key("DPAD_CENTER");
		host.key("DPAD_CENTER");
		assertTrue(host.framesUntil(43, 3000));
		for (int i = 0; i < 60; i++) {
			host.frame();
			assertEquals("the controls once only", 43, host.state());
		}
	}

	@Test
	public void withoutATouchScreenDiedPermaUpgradeAndSkillUpgradeTakeKeys() {
		MenuTest.settings().edit().putInt("playerSkillLevel", 1).commit();
		Host host = xperiaPlay();
		host.key("DPAD_RIGHT");
		host.key("DPAD_CENTER");
		host.key("DPAD_CENTER");
		assertTrue(host.framesUntil(58, 3000));
		host.key("DPAD_CENTER");
		Player p1 = host.canvas.myPlayer;
		p1.hasShield = 9999;

		// the last level below the cap (5 at skill 1): its exit raises the skill
		myCanvas.myWorld.dungeonLevel = 4;
		p1.addKey(myCanvas.myWorld);
		CoopTest.takeExit(host, p1, Host.PAD1, 1);
		assertEquals(59, host.state());
		host.key("DPAD_CENTER");
		assertTrue(host.framesUntil(43, 3000));

		// a perma item found before dying is shown after the died screen
		myCanvas.myWorld.permaUpgrade = true;
		p1.hasShield = 0;
		p1.decHealth(p1.plHealth);
		assertTrue(host.framesUntil(55, 300));
		host.key("DPAD_CENTER");
		assertEquals(55, host.state());
		host.key("BACK");
		assertEquals(61, host.state());
		host.key("DPAD_CENTER");
		assertEquals(42, host.state());
	}

	@Test
	public void withTheKeyboardOutPauseAndMainMenuPreselectAButton() {
		Host host = new Host().menu();
		Configuration config = new Configuration(host.activity.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		host.controller.configurationChange(config);
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		host.tapBuffer(MenuTest.LEFT_BUTTON_X, MenuTest.BUTTON_Y);
		assertTrue(host.framesUntil(43, 3000));
		host.frames(20);
		host.key("ESCAPE");
		assertTrue(host.framesUntil(52, 100));
		host.key("ENTER");
		assertEquals(43, host.state());
		host.key("ESCAPE");
		assertTrue(host.framesUntil(52, 100));
		host.key("DPAD_RIGHT");
		host.key("ENTER");
		assertEquals(42, host.state());
		host.key("ENTER");
		assertEquals(57, host.state());
	}

	@Test
	public void aMogaProHasNoTouchScreenAndItsOwnControlsPicture() {
		ShadowBuild.setModel("MOGA Pro");
		Host host = new Host().menu();
		assertTrue(host.canvas.isNoTouchScreen());
		host.key("DPAD_RIGHT");
		host.key("BUTTON_A");
		host.key("BUTTON_A");
		assertTrue(host.framesUntil(58, 3000));
		List<Bitmap> drawn = new ArrayList<>();
		myCanvas.bufferCanvas = new Canvas(myCanvas.imgCanvas) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(bitmap);
				super.drawBitmap(bitmap, src, dst, paint);
			}
		};
		host.frame();
		assertTrue(drawn.contains(host.canvas.uipowerpro));
	}
}
