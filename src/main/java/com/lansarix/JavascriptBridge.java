package com.lansarix;

import android.webkit.WebView;

import com.lansarix.json.BaseStatusResponse;
import com.lansarix.json.CallResponse;
import com.lansarix.json.ErrorData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Javascript bridge provides the means to make calls into the Javascript of the web view, and receives the
 * callbacks and exceptions coming back from it.
 * Even when the call is not deferred, a Runnable is created so that the script is executed on the ui thread.
 * Calls made with a callback are wrapped so that the Javascript reports back like this:
 *          nativeBridge._callback(callId, JSON.stringify(response));
 * or, when the call throws:
 *          nativeBridge._exception(callId, (typeof e)+':'+JSON.stringify(e));
 */
public class JavascriptBridge {

    private final static String LOGGER_TAG = "Origin_JSB";

    private final OriginLibrary originLibrary;
    private final WebView webView;
    private final Map<String, NativeCallback> callbacks;
    private final AtomicLong callbackId;
    private final Logger logger;
    private final JsonWrapper jsonWrapper;

    public JavascriptBridge(final OriginLibrary originLibrary, final WebView webView) {
        // The map is a plain HashMap with no synchronisation. Storing and removing callbacks must
        // therefore not happen from multiple threads at once.
        this.callbacks = new HashMap<String, NativeCallback>();
        this.callbackId = new AtomicLong(0);

        this.originLibrary = originLibrary;
        this.webView = webView;

        this.logger = originLibrary.getLoggerFactory().createLogger(LOGGER_TAG);
        this.jsonWrapper = originLibrary.getJsonWrapper();
    }

    /** Immediately generates a runnable that will execute the given javascript via
     * {@linkplain #uiThread_executeJavascriptImmediately(String)}. The runnable is then passed to the library to be
     * run on the ui thread.
     * @param js from {@linkplain #executeJavascript(String)}.
     */
    void executeJavascriptImmediately(final String js) {
        originLibrary.runOnUiThread(buildJavascriptRunnable(js));
    }

    /**
     * Invokes the requested javascript directly in the web view. It is run on the ui thread
     * (see {@linkplain #executeJavascriptImmediately(String)}).
     * @param js the javascript. For callback method calling, this will be the wrapped script built by
     *           {@linkplain #buildCallbackJS(String, String)}.
     *           Before it is executed, it will have javascript: prepended onto it.
     */
    private void uiThread_executeJavascriptImmediately(final String js) {
        try {
            // The javascript: prefix makes loadUrl evaluate the script in the current page instead
            // of navigating away. loadUrl must be called on the ui thread, which is why every path
            // reaches this through a Runnable.
            webView.loadUrl("javascript:" + js);
        } catch (Exception ae) {
            logger.error("Could not execute the following JS code due to an Android exeception: " + js, ae);
        }
    }

    /**
     * For executing the given java script from the Java world. The script should not be one of the public call
     * methods, which are instead to be executed using {@linkplain #executeJavascript(NativeCallback, String, Object...)}.
     * Until the library is initialised the execution is deferred.
     * @param js the javascript to execute.
     */
    void executeJavascript(final String js) {
        // Before initialisation the script is queued with the library. Afterwards it is posted to
        // the ui thread, so even in that case it does not run on the caller's thread.
        if (!originLibrary.isInitialised()) {
            logger.trace("Deferring execution of JS: " + js);
            originLibrary.deferExecutionUntilInitialisation(buildJavascriptRunnable(js));
        } else {
            executeJavascriptImmediately(js);
        }
    }

    private Runnable buildJavascriptRunnable( final String js ){
        return new Runnable() {
            @Override
            public void run() {
                uiThread_executeJavascriptImmediately( js );
            }
        };
    }

    /**
     * Performs a call of a method of the Javascript API, passing the arguments as JSON.
     * @param callback the callback to receive the response, or null if none is wanted.
     * @param name the method implemented in the javascript library.
     * @param args the optional arguments to pass to the call.
     */
    <T> void executeJavascript(final NativeCallback<T> callback, final String name, final Object... args) {
        // This builds name(arg1, arg2). Each argument is encoded as JSON. With no args the result
        // is name().
        StringBuilder methodCall = new StringBuilder();
        methodCall.append(name).append('(');
        String sep = "";
        for (Object arg : args) {
            methodCall.append(sep);
            methodCall.append(jsonWrapper.toJson(arg));
            sep = ", ";
        }
        methodCall.append(')');
        if (callback == null) {
            logger.trace("About to execute without callback: " + methodCall);
            executeJavascript(methodCall.toString());
        } else {
            // Ids come from an AtomicLong starting at 0, so they run "_CB$0", "_CB$1", and so on
            // and are never reused within one bridge. A response can therefore only ever reach the
            // callback that was registered for it.
            final String callId = "_CB$" + callbackId.getAndIncrement();
            logger.trace("About to execute with callback ("+callId+"): " + methodCall);
            // The callback must be stored before the script is queued. If it were not, a reply
            // arriving quickly could find no entry and get "Invalid callback".
            storeCallback(callback, callId);
            executeJavascript(buildCallbackJS(methodCall.toString(), callId));
        }
    }

    String buildCallbackJS(final String methodCall, final String callId) {
        // The call is wrapped in an immediately invoked function, so callId and response stay
        // local to it. Any throw is routed to _exception rather than lost.
        return "(function () {\n"
                + "var callId = \"" + jsSafeString(callId) + "\";\n"
                + "try {\n"
                + "var response = " + methodCall + ";\n"
                + jsCallback("callId", "response")
                + "} catch (e) {\n"
                + jsCallbackException("callId", "e")
                + "}\n"
                + "})();";
    }

    private String jsCallback(String callIdVarName, String responseVarName) {
        return "nativeBridge._callback(" + callIdVarName + ", JSON.stringify(" + responseVarName + "));\n";
    }

    private String jsCallbackException(String callIdVarName, String exceptionVarName) {
        return "nativeBridge._exception(" + callIdVarName + ", (typeof " + exceptionVarName + ")+':'+JSON.stringify(" + exceptionVarName + "));\n";
    }

    /*
     * escapes the double quotes so the string can be placed inside a double quoted JS string
     */
    String jsSafeString(final String s) {
        // This escapes double quotes only, so the result can sit inside a double quoted JS string.
        // For example, a"b becomes a\"b. Backslashes and newlines are left as they are.
        int idx = s.indexOf('\"');
        if (idx == -1) {
            return s;
        } else {
            StringBuilder b = new StringBuilder();
            String tmp = s;
            while (idx != -1) {
                b.append(tmp.substring(0, idx)).append("\\\"");
                tmp = tmp.substring(idx + 1);
                idx = tmp.indexOf('\"');
            }
            b.append(tmp);
            return b.toString();
        }
    }

    /**
     * Store a callback, to be looked up later.
     * @param callback the callback
     * @param callId the identifier passed to the javascript
     */
    <T> void storeCallback(final NativeCallback<T> callback, final String callId) {
        callbacks.put(callId, callback);
    }

    /**
     * Looks up and removes the callback.
     * @param callId the identifier passed to the javascript
     * @param <T> the callback return type
     * @return the callback, or null if it isn't there.
     */
    <T> NativeCallback<T> callbackLookup(final String callId) {
        // Removing on lookup makes each callback single use. A second _callback or _exception with
        // the same id finds nothing and returns an ErrorData.
        return callbacks.remove(callId);
    }

    public JavascriptCallback getJavascriptCallback(final String callName, final String jsCallbackName) {
        return new GeneralJavascriptCallback(callName, jsCallbackName);
    }

    /**
     * Handles callbacks
     * @param callId the identified of the callback
     * @param callResponse the JSON string containing the response; the class is determined by {@linkplain com.lansarix.NativeCallback#getResponseClass()}.
     * @return the status {@linkplain com.lansarix.json.BaseStatusResponse} containing the status and message.
     */
    String _callback(final String callId, final String callResponse) {
        NativeCallback<Object> callback = callbackLookup(callId);
        if (callback == null) {
            logger.debug("Unknown callbackid : " + callId);
            return responseToJson(new ErrorData("Invalid callback"));
        } else {
            Object data = null;
            // JSON.stringify of an undefined response yields undefined, which reaches Java as
            // "undefined". That case is handed to the callback as null data instead of being
            // parsed.
            if (!"undefined".equals(callResponse)) {
                try {
                    Class<Object> baseClass = callback.getResponseClass();
                    // When there is no response class, the JSON is turned into a simple Java
                    // object instead of a typed one.
                    if (baseClass != null) {
                        data = jsonWrapper.fromJson(callResponse, baseClass);
                    } else {
                        data = jsonWrapper.convertJsonStringToSimpleJavaObject(callResponse);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The callback is already removed, so it hears of the failure here or never.
                    callback.processCallbackException(ex.getMessage());
                    return responseToJson(new ErrorData("Could not parse the 'json' response - " + ex.getMessage()));
                }
            }
            logger.trace("about to make native callback (id '" + callId + "') for response: " + callResponse);
            CallResponse callResponseData = callback.processCallback(data);
            return responseToJson(callResponseData);
        }
    }

    /**
     * Handles exceptions thrown in the Javascript code.
     * @param callId the identified of the callback
     * @param exceptionThrown the exception type, a colon and the JSON string containing the exception.
     * @return the status {@linkplain com.lansarix.json.BaseStatusResponse} containing the status and message.
     */
    String _exception(final String callId, final String exceptionThrown) {
        NativeCallback<Object> callback = callbackLookup(callId);
        if (callback == null) {
            logger.debug("Unknown callbackid : " + callId);
            return responseToJson(new ErrorData("Invalid callback"));
        } else {
            // Splitting happens at the first colon only. The type part is produced by typeof and
            // has no colon, so any colons inside the JSON stay with the JSON. With no colon at
            // all, indexOf returns -1 and substring(0, -1) throws.
            int i = exceptionThrown.indexOf(':');
            String exceptionType = exceptionThrown.substring(0, i);
            String json = exceptionThrown.substring(i + 1);
            logger.error("JS EXCEPTION : callId=" + callId + "; exceptionType="+exceptionType+"; exceptionJson="+json);
            Object data = null;
            // A thrown undefined makes typeof give "undefined", and JSON.stringify of undefined
            // gives undefined. So "undefined:undefined" arrives here, and the data passed on is
            // null rather than the result of parsing that text.
            if ("undefined".equals(exceptionType)) {
                logger.info("'undefined' exception thrown from JS - parsing as null");
            } else {
                data = jsonWrapper.convertJsonStringToSimpleJavaObject(json);
                logger.info("Exception caught from JS: data="+data);
            }
            logger.trace("about to make native callback (id '" + callId + "') for exception response: " + data);
            callback.processCallbackException(data);
            // Exceptions are acknowledged with a status built from a null CallResponse.
            return responseToJson(null);
        }
    }

    private String responseToJson(final CallResponse callResponseData) {
        BaseStatusResponse response = new BaseStatusResponse(callResponseData);
        return jsonWrapper.toJson(response);
    }

    @SuppressWarnings("UnusedDeclaration")
    long getNextCallId() {
        // This returns the id the next callback will get, without consuming it.
        return callbackId.get();
    }

    /**
     * This sends a response to a named JS function, not through nativeBridge. It runs immediately
     * on the ui thread and is not deferred until initialisation.
     */
    private class GeneralJavascriptCallback implements JavascriptCallback {

        private final String callName;
        private final String jsCallbackName;

        GeneralJavascriptCallback(final String callName, final String jsCallbackName) {
            this.callName = callName;
            this.jsCallbackName = jsCallbackName;
        }

        @Override
        public void callback(final CallResponse response) {
            String json = jsonWrapper.toJson(new BaseStatusResponse(response));
            // The response JSON is passed directly as an argument, so jsCallbackName must name a
            // callable JS function.
            String js = jsCallbackName + "(" + json + ")";
            logger.trace("JS CALLBACK ('" + callName + "') to '" + js);
            executeJavascriptImmediately(js);
        }
    }
}
