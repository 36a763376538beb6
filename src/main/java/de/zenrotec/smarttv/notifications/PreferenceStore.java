/*
 * Wraps the default SharedPreferences of one application context behind a static instance.
 * getInstance(Context) creates or replaces that instance, and the no-argument getInstance returns
 * whatever it left, which is null until it has run once. Writes go through apply(), so the next
 * get sees them at once while the disk write happens in the background.
 */
package de.zenrotec.smarttv.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences.
 */
public final class PreferenceStore {
	private static PreferenceStore instance;

	private final Context context;
	private final SharedPreferences preferences;

	/** Number of the wizard step shown last. */
	public int stepNumber = 0;

	private PreferenceStore(Context context) {
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return the instance of the application that called getInstance(Context) last.
	 */
	public static PreferenceStore getInstance() {
		return instance;
	}

	public static synchronized PreferenceStore getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Comparing by identity with the application context means a new application gets a new
		// store, and with it a stepNumber starting at 0.
		if (instance == null || instance.context != app)
			instance = new PreferenceStore(app);

		return instance;
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}
}
