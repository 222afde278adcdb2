package t5.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

/**
 * Opens the SDK's web pages.
 */
final class WebUIManager {

	/** Method name under which T5Activity shows the authenticate purchase page. */
	static final String AUTHENTICATE_PURCHASE_DISPLAY = "authenticate_purchase_display";

	/**
	 * Shows the authenticate purchase reply's page in a new T5Activity.
	 */
	static void handleAuthenticatePurchaseDisplay(Context context) {
		// Started as a new activity with only the method extra, which T5Activity uses to pick this
		// page.
		Intent intent = new Intent(context, T5Activity.class);
		intent.putExtra(T5Activity.EXTRA_METHOD, AUTHENTICATE_PURCHASE_DISPLAY);
		// A caller that is itself a T5Activity is finished. finish() takes effect only later, so
		// starting the new one from it below still works.
		if (context instanceof T5Activity) {
			((Activity) context).finish();
		}
		context.startActivity(intent);
	}

	/**
	 * Shows the terms and conditions page over the current screen, with a button that closes it.
	 */
	static void launchTnC(Context context, String href) {
		// A full-screen dialog with no title bar, laid over whatever screen the context shows.
		final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar);
		LayoutWebViewWithCloseButton layout = new LayoutWebViewWithCloseButton(context).create();
		// A plain WebViewClient keeps links followed on the page inside this WebView instead of
		// handing them to a browser app.
		layout.getWebView().setWebViewClient(new WebViewClient());
		layout.getWebView().loadUrl(href);
		layout.getCloseButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(layout);
		dialog.show();
	}

	private WebUIManager() {
	}
}
