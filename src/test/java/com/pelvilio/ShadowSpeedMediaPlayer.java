/*
 * Keeps the last PlaybackParams set on a shadowed MediaPlayer, so tests can read back the playback
 * speed that the code set.
 */
package com.pelvilio;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Robolectric's media player plus the playback speed it lacks (its native get/setPlaybackParams do nothing). */
@Implements(MediaPlayer.class)
public class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {

	/**
	 * Starts at speed 1, so a get before any set reports normal speed.
	 */
	private PlaybackParams params = new PlaybackParams().setSpeed(1f);

	@Implementation
	protected PlaybackParams getPlaybackParams() {
		return params;
	}

	@Implementation
	protected void setPlaybackParams(PlaybackParams params) {
		// Keeps the given object itself, so getPlaybackParams returns the same instance the caller
		// passed.
		this.params = params;
	}
}
