/*
 * Keeps one queue per application context, drained by a single worker thread. add inserts the
 * message and starts a thread only when none is running, and that thread takes messages through
 * next() until the queue is empty. The sending flag, read and written under the instance lock in
 * add and next, keeps at most one worker running.
 */
package de.zenrotec.smarttv.notifications.queue;

import android.content.Context;

import de.zenrotec.smarttv.DreamEPGConnection;
import de.zenrotec.smarttv.notifications.Logger;
import de.zenrotec.smarttv.notifications.PreferenceStore;

import java.net.URLEncoder;
import java.util.LinkedList;

/**
 * Sends the messages in order, one at a time, to the plugin's page on the receiver's web interface.
 */
public final class NotificationQueue {
	/** The plugin's page on the receiver's web interface. */
	public static final String PLUGIN_PAGE = "/web/dreamnotifications";

	private static NotificationQueue instance;

	private final Context context;
	private final LinkedList<NotificationMessage> waiting = new LinkedList<NotificationMessage>();
	private boolean sending = false;

	private NotificationQueue(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized NotificationQueue getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new NotificationQueue(context);

		return instance;
	}

	public synchronized void add(NotificationMessage message) {
		int index = waiting.size();
		// NORMAL_BEFORE goes after the NORMAL_BEFORE messages already waiting but ahead of every
		// NORMAL one: with [B1, N1, N2] waiting, a new B2 lands at index 1, giving [B1, B2, N1,
		// N2].
		if (message.level == NotificationPriority.Level.NORMAL_BEFORE) {
			index = 0;
			while (index < waiting.size() && waiting.get(index).level == NotificationPriority.Level.NORMAL_BEFORE)
				index++;
		}
		waiting.add(index, message);

		if (!sending) {
			sending = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (NotificationMessage next = next(); next != null; next = next())
						send(next);
				}
			}).start();
		}
	}

	private synchronized NotificationMessage next() {
		NotificationMessage message = waiting.poll();
		// sending is cleared under the same lock as the poll. An add that comes after the empty
		// poll therefore starts a new thread, and one that comes before it is picked up by this
		// loop.
		sending = message != null;
		return message;
	}

	private void send(NotificationMessage message) {
		try {
			PreferenceStore preferences = PreferenceStore.getInstance(context);
			// Display values are read for each message, so a changed preference applies to the
			// next send; a failed send is logged and dropped, and the loop goes on.
			DreamEPGConnection.getInstance().callUrl(PLUGIN_PAGE + "?text=" + URLEncoder.encode(message.text, "UTF-8")
					+ "&screen=" + preferences.getString("global_screen", "0")
					+ "&windowsize=" + preferences.getString("global_windowsize", "0")
					+ "&fontsize=" + preferences.getString("global_fontsize", "0"), null);
		} catch (Exception e) {
			Logger.log("Sending the message failed: " + e.getMessage());
		}
	}
}
