/*
 * Receives internal friend-list and logo badge pushes; each method returns true to consume the
 * event.
 */
package com.lansarix;

import com.lansarix.api.notification.OriginNotificationListener;
import com.lansarix.json.Friend;

interface OriginInternalPushListener extends OriginNotificationListener {
    boolean friendListUpdatePush(Friend[] friends);

    boolean logoBadgeCountUpdatePush(int badgeCount);
}
