/*
 * Creates the library's core collaborators (JavaScript bridge, login state manager, notification
 * centre and JSON wrapper), each call returning a new instance built from the arguments passed in.
 */
package com.lansarix.factory;

import android.webkit.WebView;

import com.lansarix.BundleLoginStateManager;
import com.lansarix.JavascriptBridge;
import com.lansarix.JsonWrapper;
import com.lansarix.LoginStateManager;
import com.lansarix.NotificationCentre;
import com.lansarix.OriginLibrary;

public class CommonComponentFactory {

	public JavascriptBridge createJavascriptBridge(OriginLibrary originLibrary, WebView webView) {
		return new JavascriptBridge(originLibrary, webView);
	}

	/**
	 * The returned manager is always the bundle-based implementation, typed as the general
	 * LoginStateManager.
	 */
	public LoginStateManager createLoginStateManager(OriginLibrary library) {
		return new BundleLoginStateManager(library);
	}

	/**
	 * Takes the logger factory and JSON wrapper as arguments, so callers build the wrapper first,
	 * for example through createJsonWrapper.
	 */
	public NotificationCentre createNotificationCentre(OriginLibrary library, LoggerFactory loggerFactory, JsonWrapper jsonWrapper) {
		return new NotificationCentre(library, loggerFactory, jsonWrapper);
	}

	public JsonWrapper createJsonWrapper(LoggerFactory loggerFactory) {
		return new JsonWrapper(loggerFactory);
	}
}
