package t5.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Drives the WebView of a Layout* view: puts the page's JavaScript interface on
 * it and loads the page.
 */
abstract class WebPageBase {

	protected final Context context;
	protected final WebView webView;

	WebPageBase(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	/**
	 * Loads the page.
	 *
	 * @param useAppIcon whether the application's icon is there for the page to show
	 * @return this page
	 */
	abstract WebPageBase loadPage(boolean useAppIcon);

	/**
	 * Puts the JavaScript interface on the WebView; it is told when the page has loaded.
	 */
	protected void setUp(final JavaScriptInterface javaScriptInterface) {
		// JavaScript must be enabled for the page to reach the interface.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(javaScriptInterface, T5Buyer.decodeString(""));
		// Replaces any WebViewClient already set; setLoaded(true) runs for every finished page,
		// including those reached by goBack.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				javaScriptInterface.setLoaded(true);
			}
		});
	}

	/**
	 * Goes back in the page's history.
	 *
	 * @return true if there was a page to go back to
	 */
	boolean goBackIfPossible() {
		// With no history, the caller decides what back does.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}
}
