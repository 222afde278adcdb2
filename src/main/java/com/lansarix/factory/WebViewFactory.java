package com.lansarix.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Creates the frames the library attaches its view to, and the WebView that runs its page.
 */
public class WebViewFactory {
	/**
	 * The logger factory is not kept.
	 */
	public WebViewFactory(LoggerFactory loggerFactory) {
	}

	public FrameLayout createFrameLayout(Activity activity) {
		return new FrameLayout(activity);
	}

	/**
	 * A WebView with JavaScript on, in which every navigation stays. The flag (false at the one
	 * caller) changes nothing.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public WebView createWebView(Activity activity, boolean flag) {
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient loads links inside this view instead of handing them to a browser.
		webView.setWebViewClient(new WebViewClient());
		return webView;
	}
}
