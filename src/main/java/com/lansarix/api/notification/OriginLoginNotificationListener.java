package com.lansarix.api.notification;

import com.ea.nimble.origin.Origin;

import java.util.List;

/**
 * Interface that must be implemented to be notified of <b>notification.login.*</b> calls in the JavaScript library.
 * 
 * <p>
 * Create your implementation and add it to the <i>notificationCentre</i> of {@link com.lansarix.OriginLibrary} through
 * {@link com.lansarix.api.Origin#addNotificationListener(OriginNotificationListener)}
 * </p>
 *
 */
public interface OriginLoginNotificationListener extends OriginNotificationListener {

	/**
	 * Called when login has failed.
	 * 
	 * <p>
	 * Caused by the <b>notification.login.failed</b> call in the JavaScript library.
	 * </p>
	 * 
	 * @param errorCode
	 *            The error codes. 
	 * @param errorMessage
	 *            The error message.
	 * @return {@code true} to continue to the next listener. Otherwise, {@code false}.
	 */
	boolean originLoginFailed(String errorCode, String errorMessage);

	/**
	 * Called when login has been cancelled.
	 * 
	 * <p>
	 * Caused by the <b>notification.login.cancelled</b> call in the JavaScript library.
	 * </p>
	 * 
	 * @param currentLoginState
	 *            The current login state.
	 * 												
	 * @return {@code true} to continue to the next listener. Otherwise, {@code false}.
	 */
	boolean originLoginCancelled(String currentLoginState);

	/**
	 * Called when the login state has changed.
	 * 
	 * <p>
	 * Caused by the <b>notification.login.state.changed</b> call in the JavaScript library.
	 * </p>
	 * 
	 * @param changes
     * 			  The items that have changed.
	 * 
	 * @return {@code true} to continue to the next listener. Otherwise, {@code false}.
	 */
	boolean originLoginStateChanged(List<String> changes);

	/**
	 * Called when the login status has changed.
	 * 
	 * <p>
	 * Caused by the <b>notification.login.status.changed</b> call in the JavaScript library.
	 * </p>
	 * 
	 * @param loginStatus
     * 					  The new login status.
	 * @return {@code true} to continue to the next listener. Otherwise, {@code false}.
	 */
	boolean originLoginStatusChanged(Origin.LoginStatus loginStatus);
}
