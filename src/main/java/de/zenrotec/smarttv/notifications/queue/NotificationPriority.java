/*
 * Holds only the Level enum that NotificationQueue.add uses to place a message.
 */
package de.zenrotec.smarttv.notifications.queue;

/**
 * Priorities of the messages to the receiver.
 */
public final class NotificationPriority {

	public enum Level {
		/** Sent before the messages that wait. */
		NORMAL_BEFORE,
		NORMAL
	}
}
