/*
 * Shows an authenticate purchase display: its JSON goes to the page's JavaScript interface, and
 * its URL is loaded into the WebView.
 */
package t5.sdk;

import android.content.Context;
import android.webkit.WebView;

/**
 * The page showing the state of the purchase being authenticated.
 */
final class WebPageAuthenticatePurchaseDisplay extends WebPageBase {

	private final Display display;

	WebPageAuthenticatePurchaseDisplay(Context context, WebView webView, Display display) {
		super(context, webView);
		this.display = display;
	}

	@Override
	WebPageBase loadPage(boolean useAppIcon) {
		// setUp runs before loadUrl so that the interface and the page-finished listener are in
		// place before loading starts.
		setUp(new AuthenticatePurchaseJavaScriptInterface(context, display.displayJSONString, webView));
		webView.loadUrl(display.loadURL);
		return this;
	}
}
