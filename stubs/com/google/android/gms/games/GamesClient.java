// Stand-in for the Play Games games client: connecting needs no account, scores and achievements
// are kept here, and the screens it offers are plain Intents with recognisable actions.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps what the game sends, so a run or a test can show it: the best score per leaderboard id
 * and the ids of the unlocked achievements. connect() always succeeds here.
 */
public class GamesClient {
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	// result of a games screen after the player signed out from it
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	// best score submitted per leaderboard id, in the order the boards were first used
	public final Map<String, Integer> bestScores = new LinkedHashMap<String, Integer>();
	// achievement ids unlocked, in the order they were unlocked
	public final Set<String> unlockedAchievements = new LinkedHashSet<String>();

	private boolean connected;

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
		intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		return intent;
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent(ACTION_SHOW_ALL_LEADERBOARDS);
	}

	public Intent getAchievementsIntent() {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	public void submitScore(String leaderboardId, int score) {
		Integer best = bestScores.get(leaderboardId);
		if (best == null || score > best.intValue()) {
			bestScores.put(leaderboardId, Integer.valueOf(score));
		}
	}

	public void unlockAchievement(String achievementId) {
		unlockedAchievements.add(achievementId);
	}
}
