package com.lansarix.api.notification;

/**
 * Represents a {@link OriginNotificationListener} that is waiting to be used by the notification centre.
 *
 */
public interface OriginNotificationListenerEntry {
	/**
	 * Runs the waiting listener a single time.
	 */
	public void executeOnce();

	/**
	 * Takes the waiting listener out of the notification centre.
	 */
	public void remove();
}
