/*
 * Produces JavaScript callbacks by delegating to the bridge held by the library.
 */
package com.lansarix.factory;

import com.lansarix.JavascriptBridge;
import com.lansarix.JavascriptCallback;
import com.lansarix.OriginLibrary;

public class JavascriptCallbackFactory {
	private final JavascriptBridge jsBridge;

	/**
	 * The bridge is read once here, so the library must already have its bridge; this factory
	 * keeps using that reference afterwards.
	 */
	public JavascriptCallbackFactory(OriginLibrary originLibrary) {
		jsBridge = originLibrary.getJavascriptBridge();
	}

	public JavascriptCallback createJavascriptCallback(String callName, String jsCallbackName) {
		return jsBridge.getJavascriptCallback(callName, jsCallbackName);
	}
}
