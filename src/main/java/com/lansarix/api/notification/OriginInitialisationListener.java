package com.lansarix.api.notification;

/**
 * Interface that must be implemented to be notified of <b>notification.initialisation.*</b> calls in the JavaScript library.
 * 
 * <p>
 * Create your implementation and add it to the <i>notificationCentre</i> of {@link com.lansarix.OriginLibrary} through
 * {@link com.lansarix.api.Origin#addNotificationListener(OriginNotificationListener)}
 * </p>
 */
public interface OriginInitialisationListener extends OriginNotificationListener {

	/**
	 * Called when the JavaScript reports that Origin has successfully initialized.
	 * 
	 * <p>
	 * Caused by the <b>notification.initialisation.successful</b> call in the JavaScript library.
	 * </p>
	 * 
	 * @return {@code true} to continue to the next listener. Otherwise, {@code false}.
	 */
	boolean originInitialisationSuccessful();

	/**
	 * Called when the JavaScript reports that Origin has failed to initialize.
	 * 
	 * <p>
	 * Caused by the <b>notification.initialisation.failure</b> call in the JavaScript library.
	 * </p>
	 * 
	 * @return {@code true} to continue to the next listener. Otherwise, {@code false}.
	 */
	boolean originInitialisationFailure();
}
