package com.lansarix.api.notification;

import java.util.Map;

/**
 * Interface that must be implemented to be notified of <b>notification.statusUpdate.*</b> calls in the JavaScript library.
 * 
 * <p>
 * Create your implementation and add it to the <i>notificationCentre</i> of {@link com.lansarix.OriginLibrary} through
 * {@link com.lansarix.api.Origin#addNotificationListener(OriginNotificationListener)}
 * </p>
 */
public interface OriginStatusUpdateListener extends OriginNotificationListener {

	/**
	 * Called when a <i>notificationCentre</i> listener has changed language.
	 * 
	 * @param locale
	 *            The locale used.
	 * @param rightToLeft
	 *            Whether the text should be from right to left or left to right.
	 * @return {@code true} The listener will handle the event, and no more listeners will be notified of this event. Any other return value will allow other
	 *         listeners to handle the requests. This will never show up on the frond end, but will resume the listeners chain.
	 */
	public boolean originLanguageChanged(String locale, boolean rightToLeft);

	/**
	 * Called when the badge count of unread messages in Origin have changed.
	 * 
	 * @param badgeCount
	 *            The current badge count.
	 * @return {@code true} The listener will handle the event, and no more listeners will be notified of this event. Any other return value will allow other
	 *         listeners to handle the requests. This will never show up on the frond end, but will resume the listeners chain.
	 */
	public boolean originBadgeCountUpdate(int badgeCount);

	/**
	 * Called when the origin friend list has changed.
	 * 
	 * @return {@code true} The listener will handle the event, and no more listeners will be notified of this event. Any other return value will allow other
	 *         listeners to handle the requests. This will never show up on the frond end, but will resume the listeners chain.
	 */
	public boolean originFriendListUpdate();
	
	/**
	 * Called when any localisation text has been changed.
	 * 
	 * @param localisationTextMap
	 *            A Map of a key-value pair of the updated text.
	 * @return {@code true} The listener will handle the event, and no more listeners will be notified of this event. Any other return value will allow other
	 *         listeners to handle the requests. This will never show up on the frond end, but will resume the listeners chain.
	 */	
	public boolean originLocalisationTextChanged(Map<String, String> localisationTextMap);
	
}
