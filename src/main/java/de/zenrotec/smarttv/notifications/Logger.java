/*
 * Gathers app-wide helpers: static logging under one tag, dialogs, shortening of error texts and a
 * support mail. It also keeps a per-application instance carrying a PropertyChangeSupport bus for
 * UI events, plus checks on the receiver. WizardActivityMaterial listens on that bus, and callers
 * post named events with firePropertyChange. sendToSupport reads the static instance's last
 * context, so getInstance must have run before it.
 */
package de.zenrotec.smarttv.notifications;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import de.zenrotec.dreamnotifications.google.R;
import de.zenrotec.smarttv.DreamEPGConnection;
import de.zenrotec.smarttv.notifications.queue.NotificationMessage;
import de.zenrotec.smarttv.notifications.queue.NotificationPriority;
import de.zenrotec.smarttv.notifications.queue.NotificationQueue;
import de.zenrotec.smarttv.parser.ResultHandler;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

/**
 * Logging, the app's events, dialogs and messages to the receiver.
 */
public final class Logger {
	private static final String TAG = "DreamNotifications";

	private static Logger instance;

	/** Set to remove the plugin before the next installation. */
	public static boolean forceReinstall = false;

	private final Context appContext;
	private Context context;
	private final PropertyChangeSupport events = new PropertyChangeSupport(this);

	private Logger(Context context) {
		this.appContext = context.getApplicationContext();
		this.context = context;
	}

	/**
	 * @return the instance of the calling application; the context is kept for dialogs and intents.
	 */
	public static synchronized Logger getInstance(Context context) {
		// A different application context replaces the instance, and with it the bus and all its
		// listeners; otherwise only the context is swapped, so dialogs and intents use the newest
		// caller.
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new Logger(context);
		else
			instance.context = context;

		return instance;
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Cleans up a text read from the receiver.
	 */
	public static String normalize(String text) {
		return text == null ? null : text.trim();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		events.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		events.removePropertyChangeListener(listener);
	}

	public void firePropertyChange(String name, Object value) {
		// The old value is always null, and PropertyChangeSupport only suppresses events whose old
		// and new values are both non-null and equal, so every call reaches the listeners.
		events.firePropertyChange(name, null, value);
	}

	public static ProgressDialog showProgressDialog(int titleId, int messageId, Activity activity) {
		return ProgressDialog.show(activity, activity.getString(titleId), activity.getString(messageId), true);
	}

	public static void showDialog(int titleId, int messageId, Activity activity) {
		new AlertDialog.Builder(activity, android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
				.setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Shortens the exception class names in an error text, "class java.net.ConnectException" to
	 * "ConnectException".
	 */
	public static String formatMessage(Context context, String message) {
		// (class )? drops a leading class keyword, (\w+\.)+ eats the package parts and $3 keeps
		// the last name ending in Exception or Error. For example, "java.io.IOException: x"
		// becomes "IOException: x". A null message gives "".
		return message == null ? "" : message.replaceAll("(class )?(\\w+\\.)+(\\w*(Exception|Error))", "$3");
	}

	/**
	 * Opens the user's mail app with the text for the support.
	 */
	public static void sendToSupport(String text) {
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("message/rfc822");
		mail.putExtra(Intent.EXTRA_SUBJECT, instance.context.getString(R.string.support_subject));
		mail.putExtra(Intent.EXTRA_TEXT, text);
		// Starting an activity from a context that isn't an Activity needs FLAG_ACTIVITY_NEW_TASK,
		// or Android refuses the start.
		if (!(instance.context instanceof Activity))
			mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no app to handle the intent, startActivity throws; that is only logged.
		try {
			instance.context.startActivity(mail);
		} catch (Exception e) {
			log("No mail app: " + e.getMessage());
		}
	}

	/**
	 * Receivers are recognised by the MAC address of their network interface.
	 */
	public boolean checkReceiver(String host) {
		// The host only has to be non-empty; the answer rests on the MAC stored in the
		// preferences, not on anything read from this host.
		return host != null && host.length() > 0
				&& DreamEPGConnection.isDreamboxMac(PreferenceStore.getInstance(appContext).getString("MAC", null));
	}

	/**
	 * @return whether the plugin's page answers on the receiver's web interface.
	 */
	public boolean isPluginReachable(String host) {
		if (host == null || host.length() == 0)
			return false;

		// The handler makes one result per e2simplexmlresult element, with the tag name itself as
		// the result object. Exactly one such element in the plugin page's answer counts as
		// reachable; a null list, none or several count as not.
		List<?> result = DreamEPGConnection.getInstance().callUrl(NotificationQueue.PLUGIN_PAGE, new ResultHandler("e2simplexmlresult") {
			@Override
			protected void createResult() {
				currentResult = mainTag;
			}
		});
		return result != null && result.size() == 1;
	}

	/**
	 * Sends a test notification that the receiver shows with the display settings.
	 */
	public static void sendNotification(Context context, int type) {
		// Queued at NORMAL, so it waits behind every message already queued.
		NotificationQueue.getInstance(context).add(
				new NotificationMessage(context.getString(R.string.test_notification), NotificationPriority.Level.NORMAL));
	}

	public static Analytics getAnalytics(Context context) {
		return new Analytics();
	}

	/**
	 * Plain stand-in for the analytics service: events are only logged.
	 */
	public static final class Analytics {
		public void send(String event, Object data) {
			log("Analytics: " + event + " " + data);
		}
	}
}
