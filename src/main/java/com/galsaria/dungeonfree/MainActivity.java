/*
 * Builds the window before setContentView, then wires the banner, interstitial and sign-in helper
 * into the canvas. The canvas and helper are fields set in onCreate and used by every later
 * callback. Each callback forwards to them; on pause and stop they are told before the platform
 * call, on the other callbacks after it.
 */
package com.galsaria.dungeonfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galsaria.game.GameHelper;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

/**
 * Launcher: shows the game canvas full screen in landscape, hands it the banner, the interstitial
 * and the sign-in helper, and forwards the lifecycle to them.
 */
public class MainActivity extends Activity {
	myCanvas canvas;
	GameHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main);

		// The layout's graphics view must be a myCanvas, or this cast fails.
		canvas = (myCanvas) findViewById(R.id.graphics);
		AdView advert = new AdView(this);
		((ViewGroup) findViewById(R.id.mainLayout)).addView(advert, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		mHelper = new GameHelper(this);
		canvas.advert = advert;
		canvas.fullAdvert = new InterstitialAd();
		canvas.mHelper = mHelper;
		// Focus lets the canvas receive key events.
		canvas.requestFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		canvas.onResume();
	}

	@Override
	protected void onPause() {
		canvas.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		canvas.onStop();
		mHelper.onStop();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The canvas writes its state into the same bundle after the platform has saved the views.
		canvas.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The canvas reads back the touch release flag it saved into this bundle.
		canvas.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on, whatever its request code.
		mHelper.onActivityResult(requestCode, resultCode, data);
	}
}
