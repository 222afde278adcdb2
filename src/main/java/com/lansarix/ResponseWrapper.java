/*
 * Adapts calls made from JavaScript by name into calls on the library and turns their results into
 * JSON strings. Most methods produce a CallResponse at once and pass it through
 * handleSynchronousCall, which delivers it to a callback built from the JS callback name and also
 * returns the same response wrapped in a BaseStatusResponse. authenticate and sendMessage instead
 * hand the callback to the library, which answers later, and return a status without data right
 * away. _callback and _exception forward bridge replies unchanged.
 */
package com.lansarix;

import com.lansarix.api.telemetry.TelemetryEvent;
import com.lansarix.factory.JavascriptCallbackFactory;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.json.BaseStatusResponse;
import com.lansarix.json.CallResponse;
import com.lansarix.json.ErrorData;
import com.lansarix.json.GetApplicationLoaderUrlData;
import com.lansarix.json.GetAuthorisedProvidersData;
import com.lansarix.json.GetGameIdData;
import com.lansarix.json.GetOriginAppModeData;
import com.lansarix.json.GetServerEndpointUrlData;
import com.lansarix.json.LoginStateChangeErrorData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ResponseWrapper {
    private static final String LOGGER_TAG = "Origin_RW";
    static final boolean SYNC_RESPONSE_SAME_AS_ASYNC = true;
    static final boolean SHOULD_EXCEPTION_ON_NO_CALLBACK = false;
    private final Logger logger;

    private final JsonWrapper jsonWrapper;
    private final JavascriptCallbackFactory javascriptCallbackFactory;
    private final OriginLibrary originLibrary;

    ResponseWrapper(OriginLibrary originLibrary, LoggerFactory loggerFactory, JsonWrapper jsonWrapper, JavascriptCallbackFactory javascriptCallbackFactory) {
        this.originLibrary = originLibrary;
        logger = loggerFactory.createLogger(LOGGER_TAG);
        this.jsonWrapper = jsonWrapper;
        this.javascriptCallbackFactory = javascriptCallbackFactory;
    }

    //
    // functions that accept a callback name from JS to support Javascript callbacks to fire responses back in
    //

    String authenticate(final String jsCallbackName, final String type, final String scope) {
        JavascriptCallback jsCallback = buildCallback("authenticate", jsCallbackName);
        originLibrary.authenticate(jsCallback, type, scope);
        // The real result reaches JS later through jsCallback; the returned JSON only wraps null
        // data.
        return responseToJson(null);
    }

    String getAuthorisedProviders(final String jsCallbackName) {
        Map<String, AuthorisedProvider> providers = originLibrary.getAuthorisedProviders();
        // The provider map is wrapped as the response data.
        CallResponse data = new GetAuthorisedProvidersData(providers);
        return handleSynchronousCall("getAuthorisedProviders", jsCallbackName, data);
    }

    String getContacts(final String jsCallbackName) {
        CallResponse response = originLibrary.getContacts();
        return handleSynchronousCall("getContacts", jsCallbackName, response);
    }

    String getDeviceInfo(final String jsCallbackName) {
        CallResponse response = originLibrary.getDeviceInfo();
        return handleSynchronousCall("getDeviceInfo", jsCallbackName, response);
    }

    @Deprecated
    String getGameId(final String jsCallbackName) {
        String gameId = originLibrary.getGameId();
        CallResponse response = new GetGameIdData(gameId);
        return handleSynchronousCall("getGameId", jsCallbackName, response);
    }

    String getOriginAppMode(final String jsCallbackName) {
        String mode = originLibrary.getOriginAppMode();
        CallResponse response = new GetOriginAppModeData(mode);
        return handleSynchronousCall("getOriginAppMode", jsCallbackName, response);
    }

    String launchAppStore(final String jsCallbackName, final String storeUrl) {
        CallResponse response = originLibrary.launchAppStore(storeUrl);
        return handleSynchronousCall("launchAppStore", jsCallbackName, response);
    }

    String launchBrowser(final String jsCallbackName, final String url) {
        CallResponse response = originLibrary.launchBrowser(url);
        return handleSynchronousCall("launchBrowser", jsCallbackName, response);
    }

    String launchGame(final String jsCallbackName, final String[] launchIds, final String appStoreLaunchURL) {
        CallResponse response = originLibrary.launchGame(launchIds, appStoreLaunchURL);
        return handleSynchronousCall("launchGame", jsCallbackName, response);
    }

    String sendMessage(final String jsCallbackName, final String msgType, final String recipient, String title, final String text) {
        JavascriptCallback jsCallback = buildCallback("sendMessage", jsCallbackName);
        originLibrary.sendMessage(jsCallback, msgType, recipient, title, text);
        // As with authenticate, the answer comes later through the callback, and only an empty
        // status is returned now.
        return responseToJson(null);
    }

    String sendTelemetry(final String jsCallbackName, final String eventUtf8JsonArrayString) {
        // The string must be a JSON array of telemetry events; Arrays.asList gives a fixed-size
        // list backed by that array.
        TelemetryEvent[] eventsArray = jsonWrapper.fromJson(eventUtf8JsonArrayString, TelemetryEvent[].class);
        List<TelemetryEvent> events = Arrays.asList(eventsArray);
        CallResponse response = originLibrary.sendTelemetry(events);
        return handleSynchronousCall("sendTelemetry", jsCallbackName, response);
    }

    String setOriginAppMode(final String jsCallbackName, final String appMode) {
        CallResponse response = originLibrary.setOriginAppMode(appMode);
        return handleSynchronousCall("setOriginAppMode", jsCallbackName, response);
    }

    String storeLoginState(final String jsCallbackName, final String jsonUtf8LoginStateEntries) {
        LoginStateManager.StateChangeFailureRecord failureRecord = originLibrary.storeLoginState(jsonUtf8LoginStateEntries);
        CallResponse response = null;
        // Only a present, unsuccessful record yields error data; a successful or null record sends
        // a response with null data.
        if ((failureRecord != null) && !failureRecord.isSuccessful()) {
            response = new LoginStateChangeErrorData(failureRecord);
        }
        return handleSynchronousCall("storeLoginState", jsCallbackName, response);
    }

    String notify(final String jsCallbackName, final String eventType, final String eventData) {
        // Hands the event to the library; the reply carries null data whatever the event does.
        originLibrary.eventNotification(eventType, eventData);
        return handleSynchronousCall("notify", jsCallbackName, null);
    }

    String getApplicationLoaderUrl(final String jsCallbackName) {
        String url = originLibrary.getApplicationLoaderUrl();
        CallResponse response = new GetApplicationLoaderUrlData(url);
        return handleSynchronousCall("getApplicationLoaderUrl", jsCallbackName, response);
    }

    String getServerEndpointUrl(final String jsCallbackName) {
        String url = originLibrary.getServerEndpointUrl();
        CallResponse response = new GetServerEndpointUrlData(url);
        return handleSynchronousCall("getServerEndpointUrl", jsCallbackName, response);
    }

    //
    // all other golden path functions
    //

    String _callback(final String callId, final String rpcResponseJson) {
        // Routed by callId to the library's JavaScript bridge, whose string result is returned
        // unchanged.
        return originLibrary.getJavascriptBridge()._callback(callId, rpcResponseJson);
    }

    String _exception(final String callId, final String rpcExceptionJson) {
        return originLibrary.getJavascriptBridge()._exception(callId, rpcExceptionJson);
    }

    //
    // support functions
    //

    private String handleSynchronousCall(final String callName, final String jsCallbackName, final CallResponse response) {
        JavascriptCallback callback;
        // A null callback name is logged as an error, but the call still completes with a callback
        // that only traces the response.
        if (jsCallbackName == null) {
            logger.error("No callback name was passed for '" + callName + "' - adding dummy handler");
            callback = buildNullCallback();
        } else {
            callback = buildCallback(callName, jsCallbackName);
        }
        return handleSynchronousCall(callback, response);
    }

    private JavascriptCallback buildNullCallback() {
        return new JavascriptCallback() {
            @Override
            public void callback(CallResponse response) {
                logger.trace("sendMessage callback: " + responseToJson(response));
            }
        };
    }

    private JavascriptCallback buildCallback(final String callName, final String jsCallbackName) {
        // Delegates to the factory with both the call name and the JS function name.
        return javascriptCallbackFactory.createJavascriptCallback(callName, jsCallbackName);
    }

    /**
     * Delivers the result to the callback before returning, so JS gets the same response twice:
     * once through the callback and once as the return value.
     */
    private String handleSynchronousCall(final JavascriptCallback callback, final CallResponse result) {
        // report to the callback and also return the same response
        if (callback == null) {
            // When the callback is null, only this warning is logged and the JSON is still
            // returned.
            logger.warn("NULL callback passed to an internally synchronous call - should not be null");
        } else {
            callback.callback(result);
        }
        return responseToJson(result);
    }

    @SuppressWarnings("unused")
    private String notImplementedYetErrorResponse(final String jsCallbackName, String functionName) {
        logger.warn("*** STUBBED FUNCTION CALL: '" + functionName + "'");
        CallResponse response = new ErrorData("'" + functionName + "' not implemented yet");
        return handleSynchronousCall(functionName, jsCallbackName, response);
    }

    /**
     * Null data is passed straight into BaseStatusResponse; the asynchronous calls rely on this to
     * return an immediate status.
     */
    private String responseToJson(CallResponse data) {
        BaseStatusResponse response = new BaseStatusResponse(data);
        return jsonWrapper.toJson(response);
    }
}
