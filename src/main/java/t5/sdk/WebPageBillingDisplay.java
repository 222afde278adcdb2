package t5.sdk;

import android.content.Context;
import android.webkit.WebView;

/**
 * The purchase offer page; the page reads the stored purchase reply through its JavaScript interface.
 */
final class WebPageBillingDisplay extends WebPageBase {

	private final String loadURL;
	private final String fileToLoad;

	WebPageBillingDisplay(Context context, WebView webView, String loadURL, String fileToLoad) {
		super(context, webView);
		this.loadURL = loadURL;
		this.fileToLoad = fileToLoad;
	}

	@Override
	WebPageBase loadPage(boolean useAppIcon) {
		// With no file name the interface gets null and no file is read. It is set up before
		// loadUrl so it is in place when the page loads.
		setUp(new JavaScriptInterface(context, fileToLoad != null ? FileManagerT5.readFile(fileToLoad) : null, webView));
		webView.loadUrl(loadURL);
		return this;
	}
}
