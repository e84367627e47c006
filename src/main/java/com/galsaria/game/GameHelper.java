package com.galsaria.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.games.GamesClient;

/**
 * Play Games sign-in for the game: holds the games client (leaderboards, achievements) and the
 * cloud save client, and whether the player is signed in.
 *
 * The launcher Activity makes one helper and forwards onStart, onStop and onActivityResult to it.
 * Signing in happens only when the player asks (beginUserInitiatedSignIn). A successful sign-in
 * is remembered in the preferences file "gamehelper", and onStart then reconnects it by itself,
 * so a later start of the game is signed in without asking again.
 */
public class GameHelper {
	public static final String PREFS_NAME = "gamehelper";
	public static final String KEY_SIGNED_IN = "signedin";

	private Activity activity;
	private final GamesClient gamesClient;
	private final AppStateClient appStateClient;
	private boolean signedIn;

	public GameHelper(Activity activity) {
		this.activity = activity;
		gamesClient = new GamesClient();
		appStateClient = new AppStateClient();
	}

	/**
	 * Reconnects a sign-in made on an earlier start. Does not sign in a player who never did.
	 * Calling it again while signed in does nothing.
	 */
	public void onStart(Activity activity) {
		if (activity != null) this.activity = activity;
		if (signedIn) return;
		if (prefs().getBoolean(KEY_SIGNED_IN, false)) {
			connect();
		}
	}

	/**
	 * Disconnects the clients while the game is not on screen. The sign-in is still remembered,
	 * so the next onStart reconnects it.
	 */
	public void onStop() {
		gamesClient.disconnect();
		appStateClient.disconnect();
		signedIn = false;
	}

	/**
	 * A games screen (achievements, leaderboards) returns RESULT_RECONNECT_REQUIRED when the player
	 * signed out from it: the helper is then signed out and forgets the sign-in.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == GamesClient.RESULT_RECONNECT_REQUIRED) {
			onStop();
			prefs().edit().remove(KEY_SIGNED_IN).commit();
		}
	}

	/**
	 * The player asked to sign in: connect the clients and remember the sign-in on success.
	 */
	public void beginUserInitiatedSignIn() {
		if (signedIn) return;
		if (connect()) {
			prefs().edit().putBoolean(KEY_SIGNED_IN, true).commit();
		}
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public GamesClient getGamesClient() {
		return gamesClient;
	}

	public AppStateClient getAppStateClient() {
		return appStateClient;
	}

	private boolean connect() {
		gamesClient.connect();
		appStateClient.connect();
		signedIn = gamesClient.isConnected() && appStateClient.isConnected();
		return signedIn;
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
