/*
 * Adapts the game's Social interface to Google Play Games through a GameHelper built in the
 * constructor. Calls that sign in, sign out or open screens are posted to the activity's UI thread
 * as Runnables, and each Runnable rechecks Play Services before acting. Score and achievement
 * uploads call the Games API directly, but only when services are available and the helper is
 * signed in. Cloud sync writes a PlayerProfile as flat JSON under numbered keys into a shared byte
 * buffer. Merging keeps the larger number or the true flag for each field, and cloudSave builds a
 * snapshot only after cloudLoad has merged one.
 */
package com.galsaria.dungeonfree;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.galsaria.dungeon.PlayerProfile;
import com.galsaria.social.Social;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay implements Social, GameHelper.GameHelperListener {
	
	/**
	 * Passed to GameHelper through mRequestedClients as the set of API clients to request.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final boolean isGooglePlayLicence = true;
	
	public GameHelper mHelper;
	protected boolean mRelogin = false;
	protected int mRequestedClients = CLIENT_GAMES;
	
	
	public GooglePlay(Activity myActivity) {
		myParentActivity = myActivity;
		// Field initializers run before this body, so mRequestedClients is already CLIENT_GAMES
		// here, and myParentActivity must be assigned first.
		mHelper = new GameHelper(myParentActivity, mRequestedClients);		
		mHelper.enableDebugLog(true);
		// Registers this object as listener, so the helper calls back onSignInFailed and
		// onSignInSucceeded here.
		mHelper.setup(this);
		hasCloudSave = false;
		didCloudLoad = false;
	}
	
	
	@Override
	public void onSignInFailed() {
		// A failed sign-in is only logged; nothing retries it.
		Gdx.app.log("opdebug", "signin failed");
	}
	
	@Override
	public void onSignInSucceeded() {  }

	@Override
	public boolean isLoggedIn() {
		return mHelper.isSignedIn();
	}

	@Override
	public boolean isConnected() {
		// Reports only that the helper reference is set, not whether the player is signed in.
		return(mHelper!=null);
	}

	@Override
	public void initSocial() {
		// The helper start runs on the UI thread via googlePlusStart.
		myParentActivity.runOnUiThread(googlePlusStart);
	}
	
	@Override
	public void loginSocial() {
		if (servicesOk()) {		
			// Skipping an already signed-in helper makes repeated login calls harmless.
			if (!mHelper.isSignedIn()) {
				myParentActivity.runOnUiThread(googlePlusLogin);
			}
		}
	}
	
	// ------------------------------------------------------------------------------------------------
	// Google Play logout
	// ------------------------------------------------------------------------------------------------
	@Override
	public void logoutSocial() {
		if (servicesOk()) {
			if (mHelper.isSignedIn()) {
				myParentActivity.runOnUiThread(googlePlusLogout);
			}
		}
	}

	@Override
	public void disposeSocial() {
		// Pairs with the mHelper.onStart call made in googlePlusStart.
		mHelper.onStop();
	}

	@Override
	public void getScores(String leaderBoard) {
	}
	@Override
	public int getMaxHighscoreCount() {
		// Fixed zero, so callers see an empty high-score table.
		return (0);
	}
	@Override
	public int getHighScores(int idx) {
		return(0);
	}
	
	@Override
	public String getHighScoreName(int idx) {
		return(null);
	}
	
	@Override
	public boolean doneDownloadingScores() {
		// Always false, so anything waiting for downloads to finish never sees completion.
		return(false);
	}
	
	@Override
	public boolean doneUploadingScore() {
		return(false);
	}
		
	@Override
	public boolean noLeaderboardFound() {
		return(false);
	}
	
	@Override
	public void processInfo() {
	}

	@Override
	public void uploadScore(String leaderBoard, int score, boolean keepBest) {
		if (servicesOk() && mHelper.isSignedIn()) {
			// keepBest is not consulted; the score goes to the Games API unchanged.
			Games.Leaderboards.submitScore(mHelper.getApiClient(), leaderBoard, score);
		}
	}

	@Override
	public void uploadDaily(String leaderBoard, int score) {
	}

	@Override
	public void uploadAchievement(int achievementID) {
		// Unlock a single step achievement
		if (servicesOk() && mHelper.isSignedIn()) {
			// achievementID indexes Achievements, which has 15 entries (0 to 14); any other value
			// throws ArrayIndexOutOfBoundsException.
			Games.Achievements.unlock(mHelper.getApiClient(), GooglePlay.Achievements[achievementID]);
		}
	}
	
	@Override
	public void uploadPartialAchievement(int achievementID, int currentStep, int maxStep) {
	}
	
	/**
	 * Availability is queried on every call, not cached, so a later call notices services becoming
	 * available.
	 */
	private boolean servicesOk() {
		// Check if services are available/enabled
		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(myParentActivity.getApplicationContext());
		if (isAvailable == ConnectionResult.SUCCESS) {
			Gdx.app.log("opdebug", "servicesOK() = yes");
			return true;
		} else {
			Gdx.app.log("opdebug", "servicesOK() = false");
			return false;
		}
	}
	
	/** Navigate to achievements */
	@Override
	public void showAchievements() {
		if (servicesOk() && mHelper.isSignedIn()) {
			myParentActivity.runOnUiThread(googlePlusAchievements);
		}
	}
	
	/** Navigate to all leaderboards */
	@Override
	public void showLeaderboards() {
		if (servicesOk() && mHelper.isSignedIn()) {
			myParentActivity.runOnUiThread(googlePlusLeaderboard);
		}
	}

	@Override
	public void cloudSave(PlayerProfile activePlayer) {

		if (hasCloudSave) { 
			// Saving waits until cloudLoad has merged the stored snapshot into the profile.
			if (didCloudLoad) {
			
				try {
					JSONObject c = new JSONObject();
					
				
					// The counts 6, 32, 12 and 64 must match cloudLoad and the PlayerProfile array
					// sizes, or indexing throws.
					for (int i=0; i<6; i++) {
						c.put("startxplevel" + i, activePlayer.startXPLevel[i]);
					}
					for (int i=0; i<32; i++) {
						c.put("permaitem" + i, activePlayer.permaCount[i]);
					}
					for (int i=0; i<12; i++) {
						c.put("unlockedclasses" + i, activePlayer.unlockedClasses[i]);
					}						
					
					c.put("playerSkillLevel", activePlayer.playerSkillLevel);
					c.put("highScore", activePlayer.highScore);
					c.put("maxLevel", activePlayer.maxLevel);
					c.put("hasSeenLifeSpring", activePlayer.hasSeenLifeSpring);
					
					for (int i=0; i<64; i++) {
						c.put("unlockAchievements" + i, activePlayer.unlockedAchievements[i]);
					}
					
					// Uses the platform default charset, matching the new String(byte[]) decode in
					// cloudLoad.
					my_app_state = c.toString().getBytes();
				} catch (JSONException ex) {
					ex.printStackTrace();
					// Rethrown unchecked, so no partial snapshot is left in my_app_state.
					throw new RuntimeException("Error converting save data to JSON.", ex);
				}
				// The snapshot is rebuilt even when signed out; only the upload step needs
				// sign-in.
				if (servicesOk() && mHelper.isSignedIn()) {
					myParentActivity.runOnUiThread(googleCloudsave);					
				}
			}
		}
	}
	
	@Override
	public void cloudLoad(PlayerProfile activePlayer) {
		if (hasCloudSave) { 
			// Merging happens at most once per instance; didCloudLoad blocks later calls.
			if (!didCloudLoad) {
				if (my_app_state != null) {
					if (my_app_state.length >= 1) {
	
						String tempData = new String(my_app_state);

						// Copy from cloud save
						if (tempData != null && !tempData.trim().equals("")) {
							try {
								JSONObject c = new JSONObject(tempData);
								for (int i=0; i<6; i++) {
									// if cloud level > phone level, use cloud (else use phone)
									if (c.getInt("startxplevel" + i) > activePlayer.startXPLevel[i]) {
										activePlayer.startXPLevel[i] = c.getInt("startxplevel" + i);
										
									}
								}
								for (int i=0; i<32; i++) {
									if (c.getInt("permaitem" + i) > activePlayer.permaCount[i]) {
										activePlayer.permaCount[i] = c.getInt("permaitem" + i);
									}
								}
								
								for (int i=0; i<12; i++) {
									// Only true values are copied, so a class unlocked on the
									// phone is never relocked by the cloud.
									if (c.getBoolean("unlockedclasses" + i)) {
										activePlayer.unlockedClasses[i] = c.getBoolean("unlockedclasses" + i);
									}
								}									

								// The four single-value fields are optional; has() guards them,
								// unlike the numbered array keys.
								if (c.has("playerSkillLevel")) {
									if (c.getInt("playerSkillLevel") > activePlayer.playerSkillLevel) {
										activePlayer.playerSkillLevel = c.getInt("playerSkillLevel");
									}
								}
								if (c.has("highScore")) {
									if (c.getInt("highScore") > activePlayer.highScore) {
										activePlayer.highScore = c.getInt("highScore");
									}
								}
								if (c.has("maxLevel")) {
									if (c.getInt("maxLevel") > activePlayer.maxLevel) {
										activePlayer.maxLevel = c.getInt("maxLevel");
									}
								}
								if (c.has("hasSeenLifeSpring")) {
									if (c.getBoolean("hasSeenLifeSpring")) {
										activePlayer.hasSeenLifeSpring = true;
									}
								}
								for (int i=0; i<64; i++) {
									// Missing achievement keys are tolerated and leave the phone
									// value.
									if (c.has("unlockAchievements" + i) && c.getBoolean("unlockAchievements" + i)) {
										activePlayer.unlockedAchievements[i] = true;
									}
								}
									
							} catch (JSONException ex) {
								ex.printStackTrace();
								// The throw skips the didCloudLoad assignment, so a failed merge
								// does not unlock cloudSave.
								throw new RuntimeException("Save data has a syntax error: " + tempData, ex);
							} catch (NumberFormatException ex) {
								ex.printStackTrace();
								throw new RuntimeException("Save data has an invalid number in it: " + tempData, ex);
							}
							
							// Set only after every field merged without an exception.
							didCloudLoad=true;
						}
					}
				}
			}
		}
	}

	// ================================================================================================		
	final Runnable googlePlusLeaderboard = new Runnable() {
    		
		@Override
		public void run() {
	        if (servicesOk()) {
	            // The result comes back to the activity under RC_LEADERBOARD_UI_GOOGLEPLUS.
	            myParentActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), RC_LEADERBOARD_UI_GOOGLEPLUS);
		    }
		}
	};
	// ================================================================================================	
	// ================================================================================================	
	final Runnable googlePlusAchievements = new Runnable() {
    		
		@Override
		public void run() {
	        if (servicesOk()) {
	        	// Reuses the leaderboard request code, so results from the two screens are not
	        	// told apart by code.
	        	myParentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), RC_LEADERBOARD_UI_GOOGLEPLUS);
		    }
		}
	};
	// ================================================================================================	
	/** Start Google Play Services (initSocial) */
	final Runnable googlePlusStart = new Runnable() {
    		
		@Override
		public void run() {
			// mHelper.onStart is called only when Play Services report success.
			if (servicesOk()) { mHelper.onStart(myParentActivity); }
		}
	};
	// ================================================================================================	
	/** Navigate Google Play login screen (loginSocial) */
	final Runnable googlePlusLogin = new Runnable() {
    		
		@Override
		public void run() {
	        if (servicesOk()) {
	        	// Starts the helper's interactive sign-in flow.
	        	mHelper.beginUserInitiatedSignIn();
	        }
		}
	};
	// ================================================================================================	
	/** Navigate Google Play logout screen (logoutSocial) */
	final Runnable googlePlusLogout = new Runnable() {
    		
		@Override
		public void run() {
	        if (servicesOk()) {
	        	mHelper.signOut();
	        }
		}
	};	

	// ================================================================================================	
	/** Google Play Cloud Save (cloudSave) */
	final Runnable googleCloudsave = new Runnable() {
		@Override
		public void run() {
			if (servicesOk()) {
			}
		}
	};
	
	// ================================================================================================	

	private boolean hasCloudSave = false;
	/**
	 * True once cloudLoad has merged a snapshot; it gates cloudSave.
	 */
	private boolean didCloudLoad = false;
	/**
	 * Used as the UI thread for the Runnables, as the context for availability checks, and as the
	 * host for result activities.
	 */
	private Activity myParentActivity;

	/**
	 * Shared JSON snapshot: cloudSave writes it and cloudLoad reads it; package-private, so other
	 * classes in this package can fill it.
	 */
	byte[] my_app_state;

	
	/**
	 * Request code shared by the leaderboard and achievement screens.
	 */
	final static int RC_LEADERBOARD_UI_GOOGLEPLUS = 5001;
	
	// Achievement ids, indexed by achievementID
	public static final String[] Achievements = {
		"CgkIguKo4-EbEAIQAQ", "CgkIguKo4-EbEAIQAg", "CgkIguKo4-EbEAIQAw",
		"CgkIguKo4-EbEAIQBA", "CgkIguKo4-EbEAIQBQ", "CgkIguKo4-EbEAIQBw",
		"CgkIguKo4-EbEAIQCA", "CgkIguKo4-EbEAIQCQ", "CgkIguKo4-EbEAIQCg",
		"CgkIguKo4-EbEAIQDA", "CgkIguKo4-EbEAIQDQ", "CgkIguKo4-EbEAIQBg",
		"CgkIguKo4-EbEAIQCw", "CgkIguKo4-EbEAIQDg", "CgkIguKo4-EbEAIQEw"
	};
	
}
