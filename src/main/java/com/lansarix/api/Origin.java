package com.lansarix.api;

import android.view.View;

import com.ea.nimble.origin.Friend;
import com.ea.nimble.origin.LoginDetails;
import com.lansarix.OriginLibrary;
import com.lansarix.api.notification.OriginNotificationListener;
import com.lansarix.api.notification.OriginNotificationListenerEntry;
import com.lansarix.api.telemetry.TelemetryListener;
import com.lansarix.factory.CommonAndroidComponentFactory;
import com.lansarix.factory.CommonComponentFactory;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.factory.WebViewFactory;

import java.util.List;
import java.util.Map;

/**
 * Top level class representing the <em>Origin</em> JS library.
 */
public class Origin {

    /**
     * Captured once at construction, so it remains valid even after destroy clears the peer.
     */
    private final ActivityCallbacks activityCallbacks;

    private OriginLibrary peer;

    /**
     * Wraps an existing library instance, so callers can supply their own collaborators.
     */
    Origin(OriginLibrary originLibrary) {
        peer = originLibrary;
        this.activityCallbacks = peer.getActivityCallbacks();
    }

    /**
     * Construct the Origin JS library but as yet this action does not start the WebView
     */
    public Origin() {

        final LoggerFactory loggerFactory = new LoggerFactory();
        final WebViewFactory webViewFactory = new WebViewFactory(loggerFactory);
        final CommonAndroidComponentFactory commonAndroidComponentFactory = new CommonAndroidComponentFactory();
        final CommonComponentFactory commonComponentFactory = new CommonComponentFactory();

        // The default wiring. Each factory is created fresh for this instance, and the logger
        // factory is shared by the WebView factory and the library.
        this.peer = new OriginLibrary(webViewFactory, loggerFactory, commonAndroidComponentFactory,
                                      commonComponentFactory);
        this.activityCallbacks = peer.getActivityCallbacks();
    }

    /**
     * Access the Activity interface to inform the library of key Activity life cycle events such
     * as onResume, onPause etc.
     *
     * @return Interface to pass on Activity life cycle events to the library
     */
    public ActivityCallbacks getActivityInterface() {
        // This is the same instance every time, and it must receive every Activity lifecycle event
        // for the library to behave correctly.
        return activityCallbacks;
    }

    /**
     * Call to set the language to be used by the Origin library
     *
     * @param language language to be used by the library
     */
    public void setLanguage(String language) {
        peer.setLanguage( language );
    }

    /**
     * Retrieve the element that should be added to the app wherever necessary.
     *
     * @param viewMode the mode requested by the app
     * @return Element to be added to the application at the right moment.
     */
    public View getViewElement(ViewMode viewMode) {
        return peer.getViewElement(viewMode);
    }

    public ViewMode getViewState() {
        return peer.getViewState();
    }

    public void showView( ViewMode viewMode ) {
        peer.showView(viewMode);
    }

    public Map<String, ? extends LoginDetails> getLoginDetails() {
        return peer.getLoginDetails();
    }

    public com.ea.nimble.origin.Origin.LoginStatus getLoginStatus() {
        return peer.getLoginStatus();
    }

    public List<? extends Friend> getCachedFriendsList() {
        return peer.getCachedFriendsList();
    }

    public int getLogoBadgeCount() {
        return peer.getLogoBadgeCount();
    }

    public void refreshFriendsList() {
        peer.refreshFriendsList();
    }

    public void showExpandedPage(String pageId) {
        peer.showExpandedPage(pageId);
    }

    /**
     * Returns the library's result for the given login type.
     */
    public boolean directLogin(String type, String extraParameters) {
        return peer.directLogin(type, extraParameters);
    }

    public void directLogout() {
        peer.directLogout();
    }

    /**
     * Determine if the Origin library implementation has been fully initialised.
     * @return true once the library reports that it is initialised
     */
    public boolean isInitialised() {
        return peer.isInitialised();
    }

    public void setTelemetryListener( final TelemetryListener telemetryListener ) {
        peer.setTelemetryListener( telemetryListener );
    }

    /**
     * Add another listener to listen for OriginNotification events and dispatch into
     * the API implementation.
     *
     * @param listener listener to be used add and that can be used to remove the same listener
     * @return handle used to remove this notification listener
     */
    public OriginNotificationListenerEntry addNotificationListener( final OriginNotificationListener listener) {
        // Keep the returned entry; it is the handle needed later to remove this listener.
        return peer.addNotificationListener(listener);
    }

    /**
     * Add another listener to listen for OriginNotification events and dispatch into
     * the API implementation.
     *
     * @param type listener type for which this specific notification is being issued
     * @param listener listener to be used add and that can be used to remove the same listener
     * @return handle used to remove this notification listener
     */
    public <T extends OriginNotificationListener> OriginNotificationListenerEntry addNotificationListener(Class<T> type,
                                                                                                          T listener) {
        return peer.addNotificationListener(type, listener);
    }

    /**
     * Attempt to remove all login data requiring a new login if the user wishes to continue.
     *
     * @param requestLogoutIfLoggedIn true if a logout should be requested if a user is logged in.
     */
    public void deleteLoginData( final boolean requestLogoutIfLoggedIn ) {
        peer.deleteLoginData( requestLogoutIfLoggedIn );
    }

    /**
     * Cause the underlying JavaScript engine to reload its page.
     */
    public void refresh() {
        // The reload runs inside the page itself through a javascript: URL. The true argument
        // requests a reload from the server.
        peer.getWebView().loadUrl( "javascript:window.location.reload( true )" );
    }

    /**
     * Request that the Origin Android library fully releases its resources ready for the instance
     * being reclaimed at its next garbage collection.
     */
    public void destroy() {
        // After this, every method that uses the peer throws a NullPointerException, so the
        // instance must not be used again.
        peer.destroy();
        this.peer = null;
    }
}
