package com.galsaria.game;

import java.util.Random;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Base of the game screen: a SurfaceView whose game thread runs one frame at a time on the
 * surface's canvas, and which turns touches, keys and gamepads into the input fields the game reads.
 * A frame calls ConfigChanged() once the display size is known, then GameLoop() while GameState is
 * 43 (play) and LogicLoop() on every other screen.
 */
public abstract class ArcadeCanvas extends SurfaceView implements SurfaceHolder.Callback {
	public static final int FRAMES_PER_SECOND = 30;
	public static final int TOUCH_SLOTS = 10;
	// the analog stick's full tilt, in the same units as the game's stick offsets
	public static final float STICK_RANGE = 24f;

	private static final Random random = new Random();

	public Resources res;
	public Paint myPaint = new Paint();
	// draws nowhere until the first frame: a restore runs init() before any surface exists
	public Canvas theCanvas = new Canvas();
	public int displayW, displayH;
	public int GameState = 40;
	public int worldTicks;
	public boolean secondPassed;
	public boolean paused;
	public boolean isDemo;
	public boolean keyBoardOut;

	public boolean isMoga, isMogaPro, isXperiaPlay, isGreenThrottle, isNvidiaShield;

	// touch: one slot per pointer id, -1 while that pointer is up
	public float[] mTouchX = new float[TOUCH_SLOTS];
	public float[] mTouchY = new float[TOUCH_SLOTS];
	public float touchX, touchY;
	public boolean touchReleased;
	private final boolean[] liftedSlot = new boolean[TOUCH_SLOTS];

	// first controller (and the keyboard)
	public boolean leftPressed, rightPressed, upPressed, downPressed;
	public boolean actionButton1, actionButton2, backPressed, menuPressed;
	public boolean leftLocked, rightLocked;
	public boolean actionButton1Locked, actionButton2Locked, backLocked, menuLocked;

	// second controller
	public boolean pl2_leftPressed, pl2_rightPressed, pl2_upPressed, pl2_downPressed;
	public boolean pl2_actionButton1, pl2_actionButton2, pl2_backPressed, pl2_menuPressed;
	public boolean pl2_leftLocked, pl2_rightLocked;
	public boolean pl2_actionButton1Locked, pl2_actionButton2Locked, pl2_backLocked, pl2_menuLocked;

	public boolean isAnalog;
	public float pl1_stickX, pl1_stickY, pl2_stickX, pl2_stickY;

	// input device of the first controller; -1 until one is seen
	private int player1Device = -1;

	private boolean configPending;
	private int framesThisSecond;
	private GameThread gameThread;

	public ArcadeCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		res = context.getResources();
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		resetTouch();
		keyBoardOut = res.getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		detectDevice();
	}

	// hooks of the game
	public abstract void init();
	public abstract void LogicLoop();
	public abstract void GameLoop();
	public abstract void ConfigChanged();
	public abstract Bundle saveState(Bundle map);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onStop();

	/** Runs one frame of the game onto the given canvas. */
	public synchronized void frame(Canvas canvas) {
		theCanvas = canvas;
		boolean lifted = false;
		for (int i = 0; i < TOUCH_SLOTS; i++) {
			lifted |= liftedSlot[i];
		}
		if (lifted) {
			touchReleased = true;
		}
		if (configPending && displayW > 0 && displayH > 0) {
			configPending = false;
			ConfigChanged();
		}
		if (GameState == 43) {
			GameLoop();
		} else {
			LogicLoop();
		}
		worldTicks++;
		if (++framesThisSecond >= FRAMES_PER_SECOND) {
			framesThisSecond = 0;
			secondPassed = true;
		}
		// a lifted finger is seen by exactly one frame
		if (lifted) {
			for (int i = 0; i < TOUCH_SLOTS; i++) {
				if (liftedSlot[i]) {
					liftedSlot[i] = false;
					mTouchX[i] = -1;
					mTouchY[i] = -1;
				}
			}
			touchReleased = false;
		}
	}

	public static int getRandom(int range) {
		return range > 0 ? random.nextInt(range) : 0;
	}

	public Activity getParentActivity() {
		return (Activity) getContext();
	}

	public void quit() {
		getParentActivity().finish();
	}

	public synchronized void resetTouch() {
		for (int i = 0; i < TOUCH_SLOTS; i++) {
			mTouchX[i] = -1;
			mTouchY[i] = -1;
			liftedSlot[i] = false;
		}
		touchX = -1;
		touchY = -1;
		touchReleased = false;
	}

	/** Opens the store page of the full game. */
	public void buyGame() {
		getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galsaria.dungeon")));
	}

	public void onRestoreInstanceState(Bundle map) {
		touchReleased = map.getBoolean("touchreleased");
	}

	// device flags, from the device model and the controllers attached to it (a Moga Pro is a Moga too)
	private void detectDevice() {
		StringBuilder names = new StringBuilder(Build.MODEL).append('|').append(Build.DEVICE);
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			if (device != null) {
				names.append('|').append(device.getName());
			}
		}
		String all = names.toString().toLowerCase();
		isXperiaPlay = all.contains("r800") || all.contains("xperia play") || all.contains("zeus");
		isNvidiaShield = all.contains("shield");
		isGreenThrottle = all.contains("green throttle") || all.contains("atlas");
		isMogaPro = all.contains("moga pro");
		isMoga = all.contains("moga");
	}

	// surface and game thread

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		gameThread = new GameThread(holder);
		gameThread.start();
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		displayW = width;
		displayH = height;
		configPending = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		GameThread thread = gameThread;
		gameThread = null;
		if (thread != null) {
			thread.running = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** True while the game thread runs, that is while the surface exists. */
	public boolean isRunning() {
		return gameThread != null;
	}

	private class GameThread extends Thread {
		private final SurfaceHolder holder;
		volatile boolean running = true;

		GameThread(SurfaceHolder holder) {
			this.holder = holder;
		}

		@Override
		public void run() {
			long frameTime = 1000 / FRAMES_PER_SECOND;
			while (running) {
				long start = System.currentTimeMillis();
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					try {
						frame(canvas);
					} finally {
						holder.unlockCanvasAndPost(canvas);
					}
				}
				long wait = frameTime - (System.currentTimeMillis() - start);
				if (wait > 0) {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	// input

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// a new press is not a release, whatever the last screen left in touchReleased
			touchReleased = false;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				int slot = event.getPointerId(i);
				if (slot < TOUCH_SLOTS && (action == MotionEvent.ACTION_MOVE || i == index)) {
					mTouchX[slot] = event.getX(i);
					mTouchY[slot] = event.getY(i);
					liftedSlot[slot] = false;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			int slot = event.getPointerId(index);
			if (slot < TOUCH_SLOTS) {
				mTouchX[slot] = event.getX(index);
				mTouchY[slot] = event.getY(index);
				liftedSlot[slot] = true;
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return setKey(keyCode, event, true) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return setKey(keyCode, event, false) || super.onKeyUp(keyCode, event);
	}

	// Built-in and virtual keys belong to the first player; of the other devices the first one seen
	// is the first controller and any other one the second.
	private boolean isSecondPlayer(int deviceId) {
		if (deviceId <= 0 || deviceId == player1Device) {
			return false;
		}
		if (player1Device < 0) {
			player1Device = deviceId;
			return false;
		}
		return true;
	}

	private synchronized boolean setKey(int keyCode, KeyEvent event, boolean down) {
		boolean second = isSecondPlayer(event.getDeviceId());
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (second) { pl2_leftPressed = down; pl2_leftLocked &= down; } else { leftPressed = down; leftLocked &= down; }
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (second) { pl2_rightPressed = down; pl2_rightLocked &= down; } else { rightPressed = down; rightLocked &= down; }
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (second) { pl2_upPressed = down; } else { upPressed = down; }
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (second) { pl2_downPressed = down; } else { downPressed = down; }
			return true;
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_X:
		case KeyEvent.KEYCODE_SPACE:
			if (second) { pl2_actionButton1 = down; pl2_actionButton1Locked &= down; } else { actionButton1 = down; actionButton1Locked &= down; }
			return true;
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (second) { pl2_actionButton2 = down; pl2_actionButton2Locked &= down; } else { actionButton2 = down; actionButton2Locked &= down; }
			return true;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_ESCAPE:
			if (second) { pl2_backPressed = down; pl2_backLocked &= down; } else { backPressed = down; backLocked &= down; }
			return true;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_START:
			if (second) { pl2_menuPressed = down; pl2_menuLocked &= down; } else { menuPressed = down; menuLocked &= down; }
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean onGenericMotionEvent(MotionEvent event) {
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			isAnalog = true;
			// screen y grows downwards; the game's stick y grows upwards
			float x = event.getAxisValue(MotionEvent.AXIS_X) * STICK_RANGE;
			float y = -event.getAxisValue(MotionEvent.AXIS_Y) * STICK_RANGE;
			if (isSecondPlayer(event.getDeviceId())) {
				pl2_stickX = x;
				pl2_stickY = y;
			} else {
				pl1_stickX = x;
				pl1_stickY = y;
			}
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	protected synchronized void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		keyBoardOut = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}
}
