/*
 * Routes events that arrive as an event name plus a JSON string to registered listeners.
 * fireNotification moves the work onto the UI thread, where fireNotificationOnMainThread looks the
 * name up in KnownEvents, parses the data into that event's format class and offers it, in
 * registration order, to the entries kept under the event's listener interface until one returns
 * true. addListener wraps the listener in one ONLE entry per interface it implements.
 * removeListener and the entry handles only change an entry's ExecutionMode; the lists themselves
 * shrink only while a matching event is being dispatched.
 */
package com.lansarix;

import com.ea.nimble.origin.Origin;
import com.lansarix.api.ViewMode;
import com.lansarix.api.notification.OriginInitialisationListener;
import com.lansarix.api.notification.OriginLoginNotificationListener;
import com.lansarix.api.notification.OriginNotificationListener;
import com.lansarix.api.notification.OriginNotificationListenerEntry;
import com.lansarix.api.notification.OriginStatusUpdateListener;
import com.lansarix.api.notification.OriginViewChangeListener;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.json.Friend;
import com.lansarix.json.KeyValuePairMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps listeners per notification interface and hands each incoming event to them in order. All
 * mutation and dispatch of the map go through synchronized methods, and a dispatch walks a copy of
 * the list, so a handler that adds a listener does not disturb it.
 */
public class NotificationCentre {
    private static final String LOGGER_TAG = "OriginNC";
    private final Logger logger;
    private final OriginLibrary originLibrary;
    private final JsonWrapper jsonWrapper;
    /**
     * Keyed by listener interface; each list holds entries in registration order, which is the
     * order dispatch offers events. A list is created on the first add and is never taken out of
     * the map, so it can remain in place while empty.
     */
    private Map<Class<? extends OriginNotificationListener>, List<ONLE>> listeners = new HashMap<Class<? extends OriginNotificationListener>, List<ONLE>>();

    public NotificationCentre(final OriginLibrary originLibrary, final LoggerFactory loggerFactory, final JsonWrapper jsonWrapper) {
        this.logger = loggerFactory.createLogger(LOGGER_TAG);
        this.originLibrary = originLibrary;
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Returns at once and the event is handled later through originLibrary.runOnUiThread, so the
     * caller gets no result and never sees exceptions thrown by handlers.
     */
    void fireNotification(final String eventType, final String eventData) {
        originLibrary.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fireNotificationOnMainThread(eventType, eventData);
            }
        });
    }

    /**
     * Synchronized on this object, as are addListener and removeListener, so registrations from
     * other threads wait until the dispatch ends; a handler calling them on the same thread
     * re-enters the lock.
     */
    synchronized void fireNotificationOnMainThread(String eventType, String eventData) {
        // An unknown name gives null and only a warning; a null eventType makes valueOf throw
        // NullPointerException, which getEvent lets through.
        KnownEvents event = KnownEvents.getEvent(eventType);
        if (event == null) {
            logger.warn("Unknown event '" + eventType + "' sent data=" + eventData);
        } else if (event.interfaceClass == null) {
            logger.warn("Unhandled event '" + event + "' sent data=" + eventData);
        } else {
            List<ONLE> listenerList = listeners.get(event.interfaceClass);
            logger.debug("Handling event '" + event + "' with " + eventData);
            // With no entries for the interface the JSON is never parsed, and the event is only
            // logged.
            if (listenerList != null && !listenerList.isEmpty()) {
                Iterator<ONLE> iter = new ArrayList<ONLE>(listenerList).iterator();
                // The data is parsed once and the same object goes to every listener; every event
                // except _INTERNAL_FRIEND_LIST_PUSH uses KeyValuePairMap, which executeRawEvent
                // casts to Map<String, String>, while that one parses into Friend[].
                Object eventMap = jsonWrapper.fromJson(eventData, event.dataFormatClass);
                logger.debug("Handling event '" + event + "' -> " + eventMap);
                boolean eventConsumed = false;
                // Stops at the first handler that returns true, and entries after it are not
                // visited, so a ONCE or REMOVED entry behind the consumer stays in the list until
                // a later dispatch reaches it; for example with entries [A always, B once], if A
                // returns true, B keeps waiting for the next event.
                while (!eventConsumed && iter.hasNext()) {
                    ONLE listener = iter.next();
                    if (listener.getExecutionMode() != ExecutionMode.REMOVED) {
                        logger.trace("event '" + event + "' passed to " + listener.listener);
                        try {
                            // If the handler throws, eventConsumed keeps its false value, the
                            // exception is logged and the loop moves on to the next entry; an
                            // UnsupportedOperationException from an event without a handler method
                            // ends up here too.
                            eventConsumed = event.executeRawEvent(listener, eventMap);
                        } catch (Exception e) {
                            logger.error("event '" + event + "' caused an uncaught exception from handler", e);
                        }
                        if (eventConsumed) {
                            logger.trace("event '" + event + "' consumed - no further notification");
                        }
                    }
                    // Pruning happens after the call, so a ONCE entry runs exactly once and a
                    // REMOVED entry is dropped without running. Removal is from the list itself,
                    // while the loop walks its copy.
                    if (listener.getExecutionMode() != ExecutionMode.ALWAYS) {
                        logger.trace("Removing event of type " + event + ": " + listener.listener);
                        // ONLE does not override equals, so this removes exactly this entry
                        // object; a ONCE entry whose handler threw is removed just the same.
                        listenerList.remove(listener);
                    }
                }
            }
        }
    }

    /**
     * Registers the listener once for each of the five interfaces it implements, so an object
     * implementing two of them gets two entries. The returned handle forwards executeOnce and
     * remove to all of them; if it implements none, nothing is registered and the handle does
     * nothing.
     */
    synchronized OriginNotificationListenerEntry addListener(final OriginNotificationListener listener) {
        final List<OriginNotificationListenerEntry> entries = new ArrayList<OriginNotificationListenerEntry>();
        if (listener instanceof OriginInitialisationListener) {
            entries.add(addListener(OriginInitialisationListener.class, (OriginInitialisationListener) listener));
        }
        if (listener instanceof OriginViewChangeListener) {
            entries.add(addListener(OriginViewChangeListener.class, (OriginViewChangeListener) listener));
        }
        if (listener instanceof OriginStatusUpdateListener) {
            entries.add(addListener(OriginStatusUpdateListener.class, (OriginStatusUpdateListener) listener));
        }
        if (listener instanceof OriginLoginNotificationListener) {
            entries.add(addListener(OriginLoginNotificationListener.class, (OriginLoginNotificationListener) listener));
        }
        if (listener instanceof OriginInternalPushListener) {
            entries.add(addListener(OriginInternalPushListener.class, (OriginInternalPushListener) listener));
        }
        return new OriginNotificationListenerEntry() {
            @Override
            public void executeOnce() {
                for (OriginNotificationListenerEntry entry : entries) {
                    entry.executeOnce();
                }
            }

            @Override
            public void remove() {
                for (OriginNotificationListenerEntry entry : entries) {
                    entry.remove();
                }
            }
        };
    }

    /**
     * Appends without checking for duplicates, so adding the same listener twice gives two entries
     * and two calls per event. The returned ONLE is the handle the caller uses to switch the entry
     * to ONCE or REMOVED.
     */
    synchronized <T extends OriginNotificationListener> OriginNotificationListenerEntry addListener(final Class<T> listenerClass, final T listener) {
        final ONLE entry = new ONLE(listener);
        List<ONLE> listenerList = listeners.get(listenerClass);
        if (listenerList == null) {
            listenerList = new ArrayList<ONLE>();
            listeners.put(listenerClass, listenerList);
        }
        listenerList.add(entry);
        return entry;
    }

    /**
     * Mirrors the interface checks in addListener, so every entry a combined add created gets
     * marked for removal.
     */
    synchronized void removeListener(final OriginNotificationListener listener) {
        if (listener instanceof OriginInitialisationListener) {
            removeListener(OriginInitialisationListener.class, (OriginInitialisationListener) listener);
        }
        if (listener instanceof OriginViewChangeListener) {
            removeListener(OriginViewChangeListener.class, (OriginViewChangeListener) listener);
        }
        if (listener instanceof OriginStatusUpdateListener) {
            removeListener(OriginStatusUpdateListener.class, (OriginStatusUpdateListener) listener);
        }
        if (listener instanceof OriginLoginNotificationListener) {
            removeListener(OriginLoginNotificationListener.class, (OriginLoginNotificationListener) listener);
        }
        if (listener instanceof OriginInternalPushListener) {
            removeListener(OriginInternalPushListener.class, (OriginInternalPushListener) listener);
        }
    }

    /**
     * Matches by identity rather than equals and marks every matching entry REMOVED instead of
     * deleting it, which keeps this loop from modifying the list it walks; the entries are dropped
     * when a later event of this interface reaches them.
     */
    synchronized <T extends OriginNotificationListener> void removeListener(final Class<T> listenerClass, final T listener) {
        List<ONLE> listenerList = listeners.get(listenerClass);
        if (listenerList != null) {
            for (ONLE entry : listenerList) {
                if (entry.listener == listener) {
                    entry.remove();
                }
            }
        }
    }


    /**
     * Registration handle holding the listener and a mode that dispatch reads on each event.
     * executeOnce lets the next delivered event run it one last time; remove makes dispatch skip
     * it and drop it.
     */
    static class ONLE implements OriginNotificationListenerEntry {
        /**
         * New entries start as ALWAYS and stay registered until changed.
         */
        private ExecutionMode executionMode = ExecutionMode.ALWAYS;
        final OriginNotificationListener listener;

        ONLE(OriginNotificationListener listener) {
            this.listener = listener;
        }

        @Override
        public void executeOnce() {
            this.executionMode = ExecutionMode.ONCE;
        }

        @Override
        public void remove() {
            this.executionMode = ExecutionMode.REMOVED;
        }

        public ExecutionMode getExecutionMode() {
            return executionMode;
        }
    }

    /**
     * Each constant's name is the exact, case-sensitive event type string that getEvent matches.
     * interfaceClass selects the listener list, and the constant's override unpacks the data and
     * calls that interface's method, whose boolean return tells dispatch whether the event was
     * consumed.
     */
    @SuppressWarnings("unused")
    enum KnownEvents {
        INITIALISATION_SUCCESS(OriginInitialisationListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                return ((OriginInitialisationListener) listenerEntry.listener).originInitialisationSuccessful();
            }
        },
        INITIALISATION_FAILURE(OriginInitialisationListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                return ((OriginInitialisationListener) listenerEntry.listener).originInitialisationFailure();
            }
        },
        VIEW_CHANGE_STARTING(OriginViewChangeListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                // A missing key gives null, which is passed to ViewMode.lookup as it is.
                String view = eventData.get("target_mode");
                ViewMode targetMode = ViewMode.lookup(view);
                String instigator = eventData.get("instigator");
                return ((OriginViewChangeListener) listenerEntry.listener).originViewChangeStarted(targetMode, instigator);
            }
        },
        VIEW_CHANGE_FINISHED(OriginViewChangeListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                // Reads the key mode, whereas VIEW_CHANGE_STARTING reads target_mode.
                String view = eventData.get("mode");
                ViewMode mode = ViewMode.lookup(view);
                String instigator = eventData.get("instigator");
                return ((OriginViewChangeListener) listenerEntry.listener).originViewChangeFinished(mode, instigator);
            }
        },
        // friend list changed
        FRIEND_LIST_UPDATE(OriginStatusUpdateListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                return ((OriginStatusUpdateListener) listenerEntry.listener).originFriendListUpdate();
            }
        },
        // the keys of the event data are the login types that changed
        LOGIN_STATE_CHANGED(OriginLoginNotificationListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                // Only the keys are used and the values are ignored; data {"a":"1","b":"2"}
                // becomes the list [a, b] in the map's iteration order.
                final List<String> loginTypesChanged = new ArrayList<String>(eventData.keySet());
                return ((OriginLoginNotificationListener) listenerEntry.listener).originLoginStateChanged(loginTypesChanged);
            }
        },
        // login failed.
        LOGIN_FAILED(OriginLoginNotificationListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                String type = eventData.get("type");
                String reason = eventData.get("reason");
                return ((OriginLoginNotificationListener) listenerEntry.listener).originLoginFailed(type, reason);
            }
        },

        // login was cancelled.
        LOGIN_CANCELLED(OriginLoginNotificationListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                String type = eventData.get("type");
                return ((OriginLoginNotificationListener) listenerEntry.listener).originLoginCancelled(type);
            }
        },
        // login status changed.
        LOGIN_STATUS_CHANGED(OriginLoginNotificationListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                Origin.LoginStatus status = Origin.LoginStatus.fromString(eventData.get("status"));
                return ((OriginLoginNotificationListener) listenerEntry.listener).originLoginStatusChanged(status);
            }
        },
        // text language set
        LANGUAGE_CHANGED(OriginStatusUpdateListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                String language = eventData.get("language");
                // parseBoolean gives true only for the text true in any letter case; a missing key
                // or any other value gives false.
                boolean isInitialSet = Boolean.parseBoolean(eventData.get("isInitialSet"));
                return ((OriginStatusUpdateListener) listenerEntry.listener).originLanguageChanged(language, isInitialSet);
            }
        },
        // application icon/badge update (see BADGE_COUNT_UPDATED for explicit in-app event)
        LOGO_BADGE_UPDATED(OriginInternalPushListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                // Integer.parseInt throws NumberFormatException for a null or non-numeric value,
                // so a missing badgeTotal or "abc" gives 0, while "7" gives 7.
                int badgeCount = 0;
                try {
                    badgeCount = Integer.parseInt(eventData.get("badgeTotal"));
                } catch (NumberFormatException e) {
                    // keep the default count of 0
                }
                return ((OriginInternalPushListener) listenerEntry.listener).logoBadgeCountUpdatePush(badgeCount);
            }
        },
        // explicit in-app notification
        BADGE_COUNT_UPDATED(OriginStatusUpdateListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                // Same parsing as LOGO_BADGE_UPDATED, but delivered to the status-update listeners
                // instead of the internal push ones.
                int badgeCount = 0;
                try {
                    badgeCount = Integer.parseInt(eventData.get("badgeTotal"));
                } catch (NumberFormatException e) {
                    // keep the default count of 0
                }
                return ((OriginStatusUpdateListener) listenerEntry.listener).originBadgeCountUpdate(badgeCount);
            }
        },
        L10N_TEXT(OriginStatusUpdateListener.class) {
            @Override
            public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
                // The whole key/value map is handed over as the localisation text.
                Map<String, String> l10nText = eventData;
                return ((OriginStatusUpdateListener) listenerEntry.listener).originLocalisationTextChanged(l10nText);
            }
        },
        /**
         * Its data format is Friend[], so it overrides executeRawEvent rather than executeEvent;
         * the default executeRawEvent throws for any format other than the map.
         */
        _INTERNAL_FRIEND_LIST_PUSH(OriginInternalPushListener.class, Friend[].class) {
            @Override
            public boolean executeRawEvent(final ONLE listenerEntry, final Object eventData) {
                Friend[] friends = (Friend[]) eventData;
                return ((OriginInternalPushListener) listenerEntry.listener).friendListUpdatePush(friends);
            }
        };

        /**
         * Listener interface whose list receives this event; dispatch only logs a warning when it
         * is null.
         */
        final Class<? extends OriginNotificationListener> interfaceClass;
        /**
         * Class the JSON data is parsed into before the handler runs.
         */
        final Class<?> dataFormatClass;

        /**
         * Events carrying flat key/value JSON use this constructor, which makes the map format the
         * default.
         */
        KnownEvents(Class<? extends OriginNotificationListener> interfaceClass) {
            this(interfaceClass, KeyValuePairMap.class);
        }

        KnownEvents(Class<? extends OriginNotificationListener> interfaceClass, Class<?> dataFormatClass) {
            this.interfaceClass = interfaceClass;
            this.dataFormatClass = dataFormatClass;
        }

        /**
         * Default for constants that do not override it; the dispatch loop catches and logs the
         * exception.
         */
        public boolean executeEvent(final ONLE listenerEntry, final Map<String, String> eventData) {
            throw new UnsupportedOperationException("Event '" + name() + "' not supported yet");
        }

        /**
         * Entry point used by dispatch: map-format events are cast and passed to executeEvent, and
         * any other format must override this method.
         */
        public boolean executeRawEvent(final ONLE listenerEntry, final Object eventData) {
            if (dataFormatClass == KeyValuePairMap.class) {
                return executeEvent(listenerEntry, (Map<String, String>) eventData);
            } else {
                throw new UnsupportedOperationException("Event '" + name() + "' not supported yet");
            }
        }

        /**
         * Returns null for names that are not constants, which dispatch logs as unknown.
         */
        static KnownEvents getEvent(final String eventName) {
            KnownEvents events = null;
            try {
                events = KnownEvents.valueOf(eventName);
            } catch (IllegalArgumentException e) {
                // not a known event type
            }
            return events;
        }
    }

    /**
     * Entry lifecycle read by dispatch: REMOVED is dropped without running, ONCE runs and is then
     * dropped, ALWAYS stays.
     */
    enum ExecutionMode {
        REMOVED,
        ONCE,
        ALWAYS
    }
}
