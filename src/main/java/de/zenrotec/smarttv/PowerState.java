/*
 * Values the connection reports for a receiver that is running, in standby, or not answering at
 * all.
 */
package de.zenrotec.smarttv;

/**
 * Power state of the receiver.
 */
public enum PowerState {
	ONLINE, STANDBY, OFFLINE
}
