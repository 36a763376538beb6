/*
 * Immutable pair of the text sent to the receiver and the Level that decides its place in
 * NotificationQueue.
 */
package de.zenrotec.smarttv.notifications.queue;

/**
 * A message for the receiver.
 */
public final class NotificationMessage {
	public final String text;
	public final NotificationPriority.Level level;

	public NotificationMessage(String text, NotificationPriority.Level level) {
		this.text = text;
		this.level = level;
	}
}
