/*
 * Plays a sound once, using a static volume and duration that applySettings copies from the
 * preferences; until it runs they are 25 percent and position 0. playRingtone prepares a
 * MediaPlayer synchronously and posts its stop and release on the main looper.
 */
package de.zenrotec.smarttv.server.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import de.zenrotec.smarttv.notifications.Logger;
import de.zenrotec.smarttv.notifications.PreferenceStore;

/**
 * Plays the notification sound with the stored settings.
 */
public final class NotificationWindow {
	private static int volume = 25;
	private static int duration = 0;

	private NotificationWindow() {
	}

	/**
	 * Loads the stored sound settings: the volume in percent and the duration's position (position
	 * 0 plays 1 second, each further one a second more).
	 */
	public static void applySettings() {
		// The no-argument getInstance needs PreferenceStore.getInstance(Context) to have run
		// first.
		PreferenceStore preferences = PreferenceStore.getInstance();
		volume = preferences.getInt("ringtone_volume", 25);
		duration = preferences.getInt("ringtone_duration", 0);
	}

	/**
	 * Plays the sound at the stored volume for the stored duration.
	 */
	public static void playRingtone(Context context, Uri uri) {
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, uri);
			// The percent becomes MediaPlayer's 0 to 1 scale: 75 gives 0.75 on both channels.
			player.setVolume(volume / 100f, volume / 100f);
			player.prepare();
			player.start();
			// Stops after duration + 1 seconds: position 3 gives 4000 ms, as DialogsTest checks.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					player.stop();
					player.release();
				}
			}, (duration + 1) * 1000L);
		} catch (Exception e) {
			Logger.log("Playing " + uri + " failed: " + e.getMessage());
			player.release();
		}
	}
}
