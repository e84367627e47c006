package com.galsaria.dungeonfree;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part for the game under Robolectric: a display of a given size, a frame clock that
 * runs the canvas's frame step onto a Bitmap, the media decoder, and touches and keys sent to the
 * Activity as real events. It also collects what the game started: activities and dialogs.
 */
public class Host {
	public final int width, height;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public myCanvas canvas;
	public final Bitmap screen;
	private final Canvas screenCanvas;
	private int dialogsSeen;
	public final List<String> events = new ArrayList<>();
	// input device ids of the two controllers; the first one that sends a key is player 1's
	public static final int PAD1 = 1, PAD2 = 2;

	public Host(int width, int height) {
		this.width = width;
		this.height = height;
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screenCanvas = new Canvas(screen);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-land-mdpi");
	}

	public Host() {
		this(640, 320);
	}

	/** Starts the Activity and gives the canvas its display. */
	public Host start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		attach(controller.get());
		return this;
	}

	public void attach(MainActivity activity) {
		this.activity = activity;
		canvas = (myCanvas) activity.findViewById(R.id.graphics);
		canvas.surfaceChanged(canvas.getHolder(), PixelFormat.RGBA_8888, width, height);
	}

	public int state() {
		return canvas.GameState;
	}

	public void frame() {
		canvas.frame(screenCanvas);
		// legacy graphics keep a text record of every draw, and copy it with each bitmap drawn:
		// keep one frame's record, or frames get slower and slower
		if (shadowOf(screen) instanceof ShadowLegacyBitmap) {
			shadowOf(screen).setDescription("");
			shadowOf(myCanvas.imgCanvas).setDescription("");
		}
		idle();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		collect();
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Runs frames until the game is in the given state; false if it is not within max frames. */
	public boolean framesUntil(int gameState, int max) {
		for (int i = 0; i < max && state() != gameState; i++) {
			frame();
		}
		return state() == gameState;
	}

	public void touch(int action, int pointer, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].id = pointer;
		props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].x = x;
		coords[0].y = y;
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	public void down(int pointer, float x, float y) {
		touch(MotionEvent.ACTION_DOWN, pointer, x, y);
	}

	public void move(int pointer, float x, float y) {
		touch(MotionEvent.ACTION_MOVE, pointer, x, y);
	}

	public void up(int pointer, float x, float y) {
		touch(MotionEvent.ACTION_UP, pointer, x, y);
	}

	/** A tap in display pixels: down, one frame, up, one frame. */
	public void tap(float x, float y) {
		down(0, x, y);
		frame();
		up(0, x, y);
		frame();
	}

	/** A tap at a point of the game's 320x160 buffer. */
	public void tapBuffer(float x, float y) {
		tap((x + 0.5f) * width / 320f, (y + 0.5f) * height / 160f);
	}

	public static int keyCode(String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
		if (code == KeyEvent.KEYCODE_UNKNOWN) {
			throw new IllegalArgumentException("no key " + name);
		}
		return code;
	}

	public void sendKey(int action, String name, int deviceId) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode(name), 0, 0, deviceId, 0));
	}

	/** A key press of the first controller: down, one frame, up, one frame. */
	public void key(String name) {
		key(name, PAD1);
	}

	/** A key press of the second controller, another input device than the first. */
	public void key2(String name) {
		key(name, PAD2);
	}

	public void key(String name, int deviceId) {
		sendKey(KeyEvent.ACTION_DOWN, name, deviceId);
		frame();
		sendKey(KeyEvent.ACTION_UP, name, deviceId);
		frame();
	}

	/** Tilts the analog stick of that input device: x and y from -1 to 1, y downwards. */
	public void stick(int deviceId, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1,
				deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
		activity.dispatchGenericMotionEvent(event);
		event.recycle();
	}

	public File shot(String name) throws IOException {
		File file = new File("target/play/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private void collect() {
		if (activity == null) {
			return;
		}
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			events.add("started: " + intent.getAction() + " " + intent.getDataString());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < shown.size(); dialogsSeen++) {
			Dialog dialog = shown.get(dialogsSeen);
			CharSequence title = dialog instanceof AlertDialog
					? ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle() : "";
			events.add("dialog: " + title);
		}
	}

	/** Clicks the button with the given text on the latest dialog shown. */
	public void clickDialogButton(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			if (dialog.getButton(which) != null && text.contentEquals(dialog.getButton(which).getText())) {
				dialog.getButton(which).performClick();
				idle();
				return;
			}
		}
		throw new IllegalArgumentException("no button " + text);
	}

	/** Boots the game to the main menu. */
	public Host menu() {
		start();
		if (!framesUntil(42, 3000)) {
			throw new AssertionError("no main menu, GameState " + state());
		}
		return this;
	}

	/** Returns and forgets what was collected since the last call. */
	public List<String> takeEvents() {
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}
}
