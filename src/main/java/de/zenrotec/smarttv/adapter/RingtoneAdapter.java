/*
 * Builds a spinner adapter over the device's notification sounds. The constructor fills the
 * ordered title-to-Uri map and only then copies its keys into the adapter. A spinner position is
 * therefore also a position among the map's values, which getPosition relies on to turn a stored
 * Uri string back into an entry.
 */
package de.zenrotec.smarttv.adapter;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ArrayAdapter;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.notifications.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Spinner adapter of the device's notification sounds, by title; the first entry has no sound.
 */
public final class RingtoneAdapter extends ArrayAdapter<String> {

	/** Title -> sound, in the spinner's order. */
	public final Map<String, Uri> ringtones = new LinkedHashMap<String, Uri>();

	public RingtoneAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item, new ArrayList<String>());
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ringtones.put(context.getString(R.string.no_sound), null);
		try {
			RingtoneManager manager = new RingtoneManager(context);
			manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = manager.getCursor();
			// Sounds with the same title overwrite each other's Uri in the LinkedHashMap but keep
			// the first one's place, so the list holds one entry per title.
			while (cursor != null && cursor.moveToNext())
				ringtones.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), manager.getRingtoneUri(cursor.getPosition()));
		} catch (Exception e) {
			Logger.log("Notification sounds not available: " + e.getMessage());
		}
		// Added after the try, so even when the ringtone query fails the spinner still offers the
		// no-sound entry.
		addAll(ringtones.keySet());
	}

	/**
	 * @return the position of the stored sound Uri; the first entry for none or an unknown one.
	 */
	@Override
	public int getPosition(String uri) {
		int position = 0;
		for (Uri ringtone : ringtones.values()) {
			// The null of the no-sound entry is skipped here, so a null or unmatched uri falls
			// through to the 0 below.
			if (ringtone != null && ringtone.toString().equals(uri))
				return position;
			position++;
		}
		return 0;
	}
}
