package com.galsaria.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the player to rate the game once it has been started often enough.
 *
 * Every call of app_launched counts one launch in the preferences file "apprater". From
 * LAUNCHES_BEFORE_ASKING launches on, a dialog asks to rate the game:
 * "Rate" opens the game's store page and never asks again, "Later" starts the count again from
 * zero, "No thanks" never asks again. Closing the dialog with Back keeps the count, so the next
 * launch asks again.
 */
public class AppRater {
	public static final String PREFS_NAME = "apprater";
	public static final String KEY_LAUNCHES = "launchcount";
	public static final String KEY_DONT_SHOW = "dontshowagain";
	public static final int LAUNCHES_BEFORE_ASKING = 5;

	/**
	 * Call once per launch, on the UI thread, with an Activity context (the dialog needs one).
	 */
	public static void app_launched(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) return;

		int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
		prefs.edit().putInt(KEY_LAUNCHES, launches).commit();

		if (launches >= LAUNCHES_BEFORE_ASKING) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rate this game");
		builder.setMessage("If you enjoy playing this game, please take a moment to rate it. Thanks for your support!");

		builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				dialog.dismiss();
			}
		});

		builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putInt(KEY_LAUNCHES, 0).commit();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
}
