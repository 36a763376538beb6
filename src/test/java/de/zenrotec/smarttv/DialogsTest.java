/*
 * Drives MainActivity's settings and resolution buttons under Robolectric. It checks the dialogs'
 * defaults and what they store on OK or on selection. It also checks what follows from those
 * settings: the sound played through ShadowMediaPlayer, and the test notification the resolution
 * dialog sends to a local Receiver. open builds a fresh MainActivity each time and returns the
 * newest dialog.
 */
package de.zenrotec.smarttv;

import static de.zenrotec.smarttv.Support.pointAt;
import static de.zenrotec.smarttv.Support.preferences;
import static de.zenrotec.smarttv.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import de.zenrotec.dreamnotifications.google.R;

import enigma2.Receiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The settings and resolution dialogs, opened from the launcher's buttons. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private static Dialog open(int button) {
		// setup() takes the activity through onCreate to resumed, so MainActivity's first-run
		// steps run on every open.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		// The click commits the dialog's fragment transaction; idling the main looper lets it run,
		// so the dialog exists afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The device's notification sounds: one. */
	public static final class Sounds extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor is built with the requested columns, so RingtoneManager gets the layout
			// it asked for.
			MatrixCursor sounds = new MatrixCursor(projection);
			// Only internal sounds get a row, so the adapter lists the no-sound entry and then
			// Chime at position 1.
			if (uri.toString().contains("internal"))
				sounds.addRow(new Object[] { 1, "Chime", "Chime", "chime" });
			return sounds;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void settingsAreStoredAndTakenUp() {
		// Registered under the media authority, so RingtoneManager's queries are answered by
		// Sounds.
		Robolectric.setupContentProvider(Sounds.class, "media");
		Uri chime = Uri.parse("content://media/internal/audio/media/1");
		// Robolectric's player needs media info for the Uri to prepare; 10000 ms outlasts the 4
		// seconds played later.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), chime), new ShadowMediaPlayer.MediaInfo(10000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is captured so its volume and state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// With a host stored, MainActivity doesn't open the wizard over the launcher.
		preferences().putString("edittext_host_internal", "127.0.0.1");

		Dialog dialog = open(R.id.buttonSettings);
		Spinner count = (Spinner) dialog.findViewById(R.id.spinner_count);
		Spinner sound = (Spinner) dialog.findViewById(R.id.spinner_sound);
		CheckBox wakeup = (CheckBox) dialog.findViewById(R.id.checkBoxDisableScreensaver);
		// Defaults: 20 messages, no sound, the first volume entry, saving messages on and wake-up
		// off.
		assertEquals("20", count.getSelectedItem());
		assertEquals(0, sound.getSelectedItemPosition());
		assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinner_volume)).getSelectedItemPosition());
		assertTrue(((CheckBox) dialog.findViewById(R.id.checkBoxSaveMessages)).isChecked());
		assertFalse(wakeup.isChecked());

		sound.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// No volume is stored yet, so playback uses the default 25 percent, which is 0.25.
		assertEquals(0.25f, players.get(0).getLeftVolume(), 0.001);

		// As the asserts below show, count position 5 stores 50, volume position 2 stores 75, and
		// duration position 3 is stored as 3.
		count.setSelection(5);
		((Spinner) dialog.findViewById(R.id.spinner_volume)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.spinner_duration)).setSelection(3);
		wakeup.setChecked(true);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, preferences().getInt("max_message_count", 0));
		assertEquals(75, preferences().getInt("ringtone_volume", 0));
		assertEquals(3, preferences().getInt("ringtone_duration", 0));
		assertTrue(preferences().getBoolean("wakeup", false));
		assertEquals(chime.toString(), preferences().getString("ringtone", null));

		// opened again, the stored sound plays at the stored volume for the stored 4 seconds
		sound = (Spinner) open(R.id.buttonSettings).findViewById(R.id.spinner_sound);
		assertEquals(1, sound.getSelectedItemPosition());
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(0.75f, player.getLeftVolume(), 0.001);
		// Position 3 plays 3 + 1 seconds: at 3900 ms the player still runs, and by 4100 ms it has
		// been stopped and released, hence END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void resolutionIsStoredAndSentWithTheTestNotification() throws Exception {
		try (Receiver receiver = pointAt(new Receiver().start())) {
			// receiver.messages records each notification received, with its query values by name.
			receiver.installPlugin();
			preferences().putString("global_screen", "1");
			preferences().putString("global_windowsize", "2");
			preferences().putString("global_fontsize", "-2");
			Dialog dialog = open(R.id.buttonResolution);
			// The stored fontsize -2 shows at position 3; position 7, chosen below, stores 2.
			assertEquals(3, ((Spinner) dialog.findViewById(R.id.spinner_fontsize)).getSelectedItemPosition());
			// Opening the resolution dialog sends a test notification by itself. It arrives from
			// NotificationQueue's background thread, hence the polling wait.
			waitFor("the test notification", 5000, () -> receiver.messages.size() == 1);
			Map<String, String> message = receiver.messages.get(0);
			assertEquals("Test notification", message.get("text"));
			assertEquals("1", message.get("screen"));
			assertEquals("2", message.get("windowsize"));
			assertEquals("-2", message.get("fontsize"));

			((Spinner) dialog.findViewById(R.id.spinner_fontsize)).setSelection(7);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("2", preferences().getString("global_fontsize", null));
			// The second notification carries the new fontsize, because NotificationQueue reads
			// the preferences again for each message.
			dialog.findViewById(R.id.buttonSendNotification).performClick();
			waitFor("the second notification", 5000, () -> receiver.messages.size() == 2);
			assertEquals("2", receiver.messages.get(1).get("fontsize"));
		}
	}
}
