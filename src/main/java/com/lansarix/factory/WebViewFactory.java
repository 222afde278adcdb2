package com.lansarix.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lansarix.Logger;

/**
 * Creates the frames the library attaches its view to, and the WebView that runs its page.
 */
public class WebViewFactory {
	private final Logger logger;

	public WebViewFactory(LoggerFactory loggerFactory) {
		logger = loggerFactory.createLogger("Origin_WVF");
	}

	public FrameLayout createFrameLayout(Activity activity) {
		return new FrameLayout(activity);
	}

	/**
	 * A WebView with JavaScript and DOM storage on, in which every navigation stays. A certificate
	 * error cancels the load unless allowAnySslCertificate is set.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public WebView createWebView(Activity activity, final boolean allowAnySslCertificate) {
		WebView webView = new WebView(activity);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				logger.warn("SSL error: " + error);
				if (allowAnySslCertificate) {
					handler.proceed();
				} else {
					handler.cancel();
				}
			}
		});
		return webView;
	}
}
