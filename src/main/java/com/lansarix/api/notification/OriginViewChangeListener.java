package com.lansarix.api.notification;

import com.lansarix.api.ViewMode;

/**
 * Interface that must be implemented to be notified of <b>notification.viewChange.*</b> calls in the JavaScript library.
 * 
 * <p>
 * Create your implementation and add it to the <i>notificationCentre</i> of {@link com.lansarix.OriginLibrary} through
 * {@link com.lansarix.api.Origin#addNotificationListener(OriginNotificationListener)}
 * </p>
 */
public interface OriginViewChangeListener extends OriginNotificationListener {

	/**
	 * Called when a view of this <i>notificationCentre</i> listener is going to enter or exit.
	 * 
	 * @param direction
	 *            The current direction.
	 * @param viewName
	 *            The view name.
	 * @return {@code true} The listener will handle the event, and no more listeners will be notified of this event. Any other return value will allow other
	 *         listeners to handle the requests. This will never show up on the frond end, but will resume the listeners chain.
	 */
	public boolean originViewChangeStarted(ViewMode direction, String viewName);

	/**
	 * Called after a view of this <i>notificationCentre</i> listener enters or exits.
	 * 
	 * @param direction
	 *            The current direction.
	 * @param viewName
	 *            The view name.
	 * @return {@code true} The listener will handle the event, and no more listeners will be notified of this event. Any other return value will allow other
	 *         listeners to handle the requests. This will never show up on the frond end, but will resume the listeners chain.
	 */
	public boolean originViewChangeFinished(ViewMode direction, String viewName);
}
