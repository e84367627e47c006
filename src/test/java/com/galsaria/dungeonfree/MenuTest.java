/*
 * Plays the main menu and its options through the Activity with buffer-space taps and controller
 * keys, then checks saved settings, music, adverts, started activities and dialogs. Every test
 * boots its own Host, and several boot a second one in the same test to see what the first left in
 * the "dungeon" preferences. State 42 is the main menu, as Host.menu waits for it.
 */
package com.galsaria.dungeonfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.galsaria.utils.AppRater;
import com.google.android.gms.games.GamesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The main menu, options and what they start, played through the Activity. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	// points inside the menu's left and right button boxes, in buffer pixels
	static final int LEFT_BUTTON_X = 30, RIGHT_BUTTON_X = 280, BUTTON_Y = 145;
	// options icons, signed out and signed in
	static final int ICON_Y = 107;
	/**
	 * Option icons sit 20 buffer pixels apart along ICON_Y.
	 */
	static final int MUSIC_X = 135, SOUND_X = 155, STICK_X = 175, SIGN_IN_X = 195;
	/**
	 * Once signed in, the icon row holds achievements and leaderboards at these x.
	 */
	static final int ACHIEVEMENTS_SIGNED_IN_X = 189, LEADERBOARDS_SIGNED_IN_X = 209;

	/**
	 * The same preferences the game saves into; Robolectric gives each test a fresh application,
	 * so they start empty per test.
	 */
	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("dungeon", Context.MODE_PRIVATE);
	}

	@Test
	public void cutsceneIsSeenOnceAndMenuEntrySavesShowsBannerAndPlaysMusic() {
		new Host().menu();
		assertTrue(settings().getBoolean("seenAnimation1", false));

		// The second boot shares the first one's preferences, so it must reach the menu without
		// ever entering cut-scene state 56.
		Host again = new Host().start();
		for (int i = 0; i < 300 && again.state() != 42; i++) {
			again.frame();
			assertTrue("no cut-scene the second time", again.state() != 56);
		}
		assertEquals(42, again.state());
		assertTrue(settings().getBoolean("usemusic", false));
		assertEquals(View.VISIBLE, again.canvas.advert.getVisibility());
		assertTrue(myCanvas.myShopMusic.isPlaying());
	}

	@Test
	public void interstitialOnlyFromSkillOneAndAtMostOnceInFiveMinutes() {
		Host host = new Host().menu();
		assertEquals(0, host.canvas.fullAdvert.shown);

		// Written before the second boot so its menu entry reads skill 1.
		settings().edit().putInt("playerSkillLevel", 1).commit();
		Host skilled = new Host().menu();
		assertEquals(1, skilled.canvas.fullAdvert.shown);
		// Entering the menu again right away must leave the interstitial count at 1.
		skilled.canvas.InitMenu();
		skilled.idle();
		assertEquals(1, skilled.canvas.fullAdvert.shown);
	}

	@Test
	public void startGoesToClassSelectOrToContinueWithASavedRun() {
		Host host = new Host().menu();
		host.tapBuffer(LEFT_BUTTON_X, BUTTON_Y);
		assertEquals(53, host.state());

		host.canvas.myWorld.dungeonLevel = 3;
		// With a saved run on disk, the next boot's start button goes to 57 instead of 53.
		host.canvas.activePlayer.saveGame(host.activity, "dungeon", myCanvas.myWorld, host.canvas.myPlayer);
		Host saved = new Host().menu();
		saved.tapBuffer(LEFT_BUTTON_X, BUTTON_Y);
		assertEquals(57, saved.state());
	}

	@Test
	public void optionsByTouchToggleSettingsSignInAndOpenGamesScreens() {
		Host host = new Host().menu();
		host.tapBuffer(RIGHT_BUTTON_X, BUTTON_Y);
		assertEquals(54, host.state());

		host.tapBuffer(MUSIC_X, ICON_Y);
		assertFalse(settings().getBoolean("usemusic", true));
		assertFalse(myCanvas.myShopMusic.isPlaying());
		host.tapBuffer(MUSIC_X, ICON_Y);
		assertTrue(settings().getBoolean("usemusic", false));
		assertTrue(myCanvas.myShopMusic.isPlaying());

		host.tapBuffer(SOUND_X, ICON_Y);
		assertFalse(settings().getBoolean("usesfx", true));
		host.tapBuffer(STICK_X, ICON_Y);
		assertTrue(settings().getBoolean("fixedstick", false));

		host.tapBuffer(SIGN_IN_X, ICON_Y);
		// Here signing in completes at once on the tap.
		assertTrue(host.canvas.mHelper.isSignedIn());
		host.tapBuffer(ACHIEVEMENTS_SIGNED_IN_X, ICON_Y);
		IntentForResult achievements = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(GamesClient.ACTION_SHOW_ACHIEVEMENTS, achievements.intent.getAction());
		assertEquals(5001, achievements.requestCode);
		host.tapBuffer(LEADERBOARDS_SIGNED_IN_X, ICON_Y);
		Set<String> leaderboards = new HashSet<>();
		// The leaderboards icon starts two activities, both with request code 5001; their actions
		// are gathered in a set so their order does not matter.
		for (int i = 0; i < 2; i++) {
			IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
			assertEquals(5001, started.requestCode);
			leaderboards.add(started.intent.getAction());
			if (GamesClient.ACTION_SHOW_LEADERBOARD.equals(started.intent.getAction())) { // skill 0's board
				assertEquals("YOUR_LEADERBOARD_ID_1", started.intent.getStringExtra(GamesClient.EXTRA_LEADERBOARD_ID));
			}
		}
		assertEquals(new HashSet<>(Arrays.asList(GamesClient.ACTION_SHOW_LEADERBOARD, GamesClient.ACTION_SHOW_ALL_LEADERBOARDS)), leaderboards);

		// sound effects are off: leaving plays no FX_CHAT
		shadowOf(myCanvas.mySoundEffects).clearPlayed();
		// Leaving options with the right button returns to the menu.
		host.tapBuffer(RIGHT_BUTTON_X, BUTTON_Y);
		assertEquals(42, host.state());
		assertFalse(shadowOf(myCanvas.mySoundEffects).wasResourcePlayed(R.raw.fxchat));
	}

	@Test
	public void optionsByKeysMoveTheCursorAndToggle() {
		Host host = new Host().menu();
		// Two rights move the menu cursor onto the right button and A opens options, as a tap
		// there would.
		host.key("DPAD_RIGHT");
		host.key("DPAD_RIGHT");
		host.key("BUTTON_A");
		assertEquals(54, host.state());

		// In options the first right selects icon 0, music; right, right, left then lands on 1,
		// sound, which A turns off.
		host.key("DPAD_RIGHT");
		assertEquals(0, host.canvas.menuSelectedChar);
		host.key("BUTTON_A");
		assertFalse(settings().getBoolean("usemusic", true));
		host.key("DPAD_RIGHT");
		host.key("DPAD_RIGHT");
		host.key("DPAD_LEFT");
		assertEquals(1, host.canvas.menuSelectedChar);
		host.key("BUTTON_A");
		assertFalse(settings().getBoolean("usesfx", true));

		host.key("BACK");
		assertEquals(42, host.state());
	}

	@Test
	public void promoPopupAndFacebookIconOpenTheirLinks() {
		Host host = new Host().menu();
		host.tapBuffer(12, 12);
		// The event reads "started: ACTION DATA", so split(" ")[2] is the link the icon opened.
		assertEquals("http://facebook.com/examplestudio", host.takeEvents().get(0).split(" ")[2]);

		host.canvas.activePlayer.playerSkillLevel = 3;
		// Menu entry is repeated up to 500 times until popAchievementID is -100, then ten frames
		// let that popup show before the tap at its corner.
		for (int i = 0; i < 500 && host.canvas.popAchievementID != -100; i++) {
			host.canvas.InitMenu();
		}
		host.frames(10);
		host.tapBuffer(300, 10);
		assertTrue(host.takeEvents().contains("started: android.intent.action.VIEW market://details?id=com.example.othergame"));
		assertTrue(host.canvas.activePlayer.touchedGunslugsAd);
	}

	@Test
	public void backAsksToExitAndOnlyYesEndsTheGame() {
		Host host = new Host().menu();
		// BACK on the menu opens an exit dialog; "No way!" dismisses it and keeps state 42 with
		// the Activity alive.
		host.key("BACK");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		host.clickDialogButton("No way!");
		assertFalse(dialog.isShowing());
		host.frames(5);
		assertEquals(42, host.state());
		assertFalse(host.activity.isFinishing());

		host.key("BACK");
		host.clickDialogButton("Yes, its scaryeth!");
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void ratePromptFromTheFifthLaunchAndItsThreeAnswers() {
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences(AppRater.PREFS_NAME, Context.MODE_PRIVATE);
		// Each boot to the menu counts a launch: starting two below the threshold, the first boot
		// stays unasked and the second reaches it and asks.
		rater.edit().putInt(AppRater.KEY_LAUNCHES, AppRater.LAUNCHES_BEFORE_ASKING - 2).commit();
		Host host = new Host().menu();
		assertNull("not asked before the fifth launch", ShadowDialog.getLatestDialog());

		host = new Host().menu();
		host.clickDialogButton("Later");
		// "Later" resets the launch count to 0.
		assertEquals(0, rater.getInt(AppRater.KEY_LAUNCHES, -1));

		rater.edit().putInt(AppRater.KEY_LAUNCHES, AppRater.LAUNCHES_BEFORE_ASKING - 1).commit();
		host = new Host().menu();
		host.takeEvents();
		host.clickDialogButton("Rate");
		assertTrue(host.takeEvents().contains("started: android.intent.action.VIEW market://details?id=com.galsaria.dungeonfree"));

		// KEY_DONT_SHOW is cleared and launches set one below the threshold so the next boot asks
		// again.
		rater.edit().putBoolean(AppRater.KEY_DONT_SHOW, false).putInt(AppRater.KEY_LAUNCHES, AppRater.LAUNCHES_BEFORE_ASKING - 1).commit();
		host = new Host().menu();
		host.clickDialogButton("No thanks");
		Dialog answered = ShadowDialog.getLatestDialog();
		new Host().menu();
		// After "No thanks" a further boot shows no new dialog, so the latest is still the
		// answered one.
		assertEquals("asked no more", answered, ShadowDialog.getLatestDialog());
	}

	@Test
	public void bannerShowsInMenusAndHidesInPlay() {
		new Host().menu();
		// The second boot is the one checked; the first has already used up the first-launch
		// cut-scene.
		Host host = new Host().menu();
		assertEquals(View.VISIBLE, host.canvas.advert.getVisibility());
		host.tapBuffer(LEFT_BUTTON_X, BUTTON_Y);
		// Start, a class at (120, 50), then start again leads into play, state 43, where the
		// banner is gone.
		host.tapBuffer(120, 50);
		host.tapBuffer(LEFT_BUTTON_X, BUTTON_Y);
		assertTrue(host.framesUntil(43, 3000));
		assertEquals(View.GONE, host.canvas.advert.getVisibility());
	}

	@Test
	public void menuEntrySendsTheProfileToCloudSaveOnlyWhenSignedIn() {
		Host host = new Host().menu();
		// Not signed in, menu entry uploads no state.
		assertTrue(host.canvas.mHelper.getAppStateClient().states.isEmpty());
		host.tapBuffer(RIGHT_BUTTON_X, BUTTON_Y);
		host.tapBuffer(SIGN_IN_X, ICON_Y);

		Host signedIn = new Host().menu();
		// After signing in, the next boot's menu entry uploads the profile's bytes as the first
		// state.
		assertArrayEquals(signedIn.canvas.activePlayer.toBytes(), signedIn.canvas.mHelper.getAppStateClient().states.get(0));
	}

	@Test
	public void tapsOutsideEveryButtonChangeNothing() {
		Host host = new Host().menu();
		String before = settings().getAll().toString();
		// Empty spots in the menu and in options must change no state or setting and start
		// nothing; the settings are compared as the string of all entries.
		host.tapBuffer(160, 60);
		assertEquals(42, host.state());
		host.tapBuffer(RIGHT_BUTTON_X, BUTTON_Y);
		host.tapBuffer(160, 60);
		host.tapBuffer(100, 150);
		assertEquals(54, host.state());
		assertEquals(before, settings().getAll().toString());
		assertTrue(host.takeEvents().isEmpty());
	}
}
