package com.galsaria.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * One music track from res/raw, played through a MediaPlayer. play() on a playing track keeps it
 * going; setVolume() may come before play(); pause() keeps the position; stop() frees the player,
 * and a later play() starts the track again from the beginning.
 */
public class Tune {
	private final Context context;
	private final int rawId;
	private MediaPlayer player;
	private float volume = 1.0f;

	public Tune(Context context, int rawId) {
		// the tunes live in static fields: hold the application, not the Activity
		this.context = context.getApplicationContext();
		this.rawId = rawId;
	}

	public void play(boolean loop) {
		if (player == null) {
			player = MediaPlayer.create(context, rawId);
			if (player == null) {
				// the device cannot decode the track: the tune stays silent
				return;
			}
		}
		player.setLooping(loop);
		player.setVolume(volume, volume);
		if (!player.isPlaying()) {
			player.start();
		}
	}

	public void setVolume(float newVolume) {
		volume = newVolume;
		if (player != null) {
			player.setVolume(volume, volume);
		}
	}

	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}
}
