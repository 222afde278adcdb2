/*
 * Exposes native calls to JavaScript in an Android WebView through @JavascriptInterface methods,
 * each of which returns a string to the script synchronously. Every method except log checks the
 * ResponseWrapper and forwards to it. Once destroy clears that wrapper, those methods return an
 * empty string and do nothing. log writes to the logger and answers with a fixed success JSON even
 * after destroy. Some calls log their arguments at debug or trace level before forwarding.
 */
package com.lansarix;

import android.webkit.JavascriptInterface;

import com.lansarix.factory.JavascriptCallbackFactory;
import com.lansarix.factory.LoggerFactory;

public class NativeBridge {
	private static final String LOGGER_TAG = "NativeBridge";
	private final Logger logger;
	/**
	 * Not final so that destroy can drop it; each forwarding method reads it and treats null as
	 * destroyed.
	 */
	private ResponseWrapper responseWrapper;

	/**
	 * Builds the wrapper from the library's logger factory and JSON wrapper, plus a
	 * JavascriptCallbackFactory bound to the same library.
	 */
	NativeBridge(final OriginLibrary originLibrary) {
		this(new ResponseWrapper(originLibrary, originLibrary.getLoggerFactory(), originLibrary.getJsonWrapper(), new JavascriptCallbackFactory(originLibrary)), originLibrary.getLoggerFactory());
	}

	/**
	 * Takes a ready-made wrapper, so a caller can supply its own.
	 */
	NativeBridge(final ResponseWrapper responseWrapper, final LoggerFactory loggerFactory) {
		this.responseWrapper = responseWrapper;
		this.logger = loggerFactory.createLogger(LOGGER_TAG);
	}

	/**
	 * After this, calls from the page get an empty string instead of reaching the wrapper.
	 */
	void destroy() {
		//Clear the reference to the responseWrapper.
		responseWrapper = null;
	}

	/**
	 * Android invokes these methods on a WebView background thread, not on the UI thread.
	 */
	@JavascriptInterface
	public String authenticate(final String jsCallbackName, final String type, final String scope) {
		if (responseWrapper == null) {
			return "";
		}

		logger.debug("authenticate('" + jsCallbackName + "','" + type + "','" + scope + "')");
		return responseWrapper.authenticate(jsCallbackName, type, scope);
	}

	@JavascriptInterface
	public String getAuthorisedProviders(final String jsCallbackName) {
		return responseWrapper == null ? "" : responseWrapper.getAuthorisedProviders(jsCallbackName);
	}

	@JavascriptInterface
	public String getContacts(final String jsCallbackName) {
		return responseWrapper == null ? "" : responseWrapper.getContacts(jsCallbackName);
	}

	@JavascriptInterface
	public String getDeviceInfo(final String jsCallbackName) {
		return responseWrapper == null ? "" : responseWrapper.getDeviceInfo(jsCallbackName);
	}

	/**
	 * Deprecated, but still forwarded like the other calls.
	 */
	@JavascriptInterface
	@Deprecated
	public String getGameId(final String jsCallbackName) {
		return responseWrapper == null ? "" : responseWrapper.getGameId(jsCallbackName);
	}

	@JavascriptInterface
	public String getOriginAppMode(final String jsCallbackName) {
		return responseWrapper == null ? "" : responseWrapper.getOriginAppMode(jsCallbackName);
	}

	@JavascriptInterface
	public String launchAppStore(final String jsCallbackName, final String storeUrl) {
		return responseWrapper == null ? "" : responseWrapper.launchAppStore(jsCallbackName, storeUrl);
	}

	@JavascriptInterface
	public String launchBrowser(final String jsCallbackName, final String url) {
		return responseWrapper == null ? "" : responseWrapper.launchBrowser(jsCallbackName, url);
	}

	@JavascriptInterface
	public String launchGame(final String jsCallbackName, final String[] launchIds, final String appStoreFallbackUrl) {
		return responseWrapper == null ? "" : responseWrapper.launchGame(jsCallbackName, launchIds, appStoreFallbackUrl);
	}

	@JavascriptInterface
	public String sendMessage(final String jsCallbackName, final String msgType, final String recipient, final String subject, final String message) {
		return responseWrapper == null ? "" : responseWrapper.sendMessage(jsCallbackName, msgType, recipient, subject, message);
	}

	@JavascriptInterface
	public String sendTelemetry(final String jsCallbackName, final String eventsJson) {
		return responseWrapper == null ? "" : responseWrapper.sendTelemetry(jsCallbackName, eventsJson);
	}

	@JavascriptInterface
	public String setOriginAppMode(final String jsCallbackName, final String mode) {
		return responseWrapper == null ? "" : responseWrapper.setOriginAppMode(jsCallbackName, mode);
	}

	@JavascriptInterface
	public String storeLoginState(final String jsCallbackName, final String loginStates) {
		if (responseWrapper == null) {
			return "";
		}

		// the login states carry access tokens, so their content is not logged
		logger.debug("storeLoginState called");
		return responseWrapper.storeLoginState(jsCallbackName, loginStates);
	}

	@JavascriptInterface
	public String notify(final String jsCallbackName, final String eventType, final String eventData) {
		if (responseWrapper == null) {
			return "";
		}

		// The event data is logged in full, at trace level.
		logger.trace("notification: " + eventType + " :: " + eventData);
		return responseWrapper.notify(jsCallbackName, eventType, eventData);
	}

	@JavascriptInterface
	public String getApplicationLoaderUrl(final String jsCallbackName) {
		return responseWrapper == null ? "" : responseWrapper.getApplicationLoaderUrl(jsCallbackName);
	}

	@JavascriptInterface
	public String getServerEndpointUrl(final String jsCallbackName) {
		return responseWrapper == null ? "" : responseWrapper.getServerEndpointUrl(jsCallbackName);
	}

	/**
	 * Never consults the wrapper, so it keeps working after destroy; the message is logged at info
	 * level.
	 */
	@JavascriptInterface
	public String log(final String msg) {
		this.logger.info(msg);
		return "{\"status\":\"success\"}";  //reply as a successful native call
	}

	/**
	 * Forwards a JavaScript reply for the call identified by callId, after logging it at trace
	 * level.
	 */
	@JavascriptInterface
	public String _callback(final String callId, final String callResponse) {
		if (responseWrapper == null) {
			return "";
		}

		logger.trace("JS callback: " + callId + " :: " + callResponse);
		return responseWrapper._callback(callId, callResponse);
	}

	@JavascriptInterface
	public String _exception(final String callId, final String exceptionThrown) {
		if (responseWrapper == null) {
			return "";
		}

		logger.info("JS exception: " + callId + " :: " + exceptionThrown);
		return responseWrapper._exception(callId, exceptionThrown);
	}
}
