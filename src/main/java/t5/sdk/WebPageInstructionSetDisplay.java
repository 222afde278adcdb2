package t5.sdk;

import android.content.Context;
import android.webkit.WebView;

/**
 * The page of an instruction set step; its buttons run or cancel the step.
 */
final class WebPageInstructionSetDisplay extends WebPageBase {

	private final InstructionSetStepHandler stepHandler;

	WebPageInstructionSetDisplay(Context context, WebView webView, InstructionSetStepHandler stepHandler) {
		super(context, webView);
		this.stepHandler = stepHandler;
	}

	@Override
	WebPageBase loadPage(boolean useAppIcon) {
		// As on the billing page, the interface is set up before the page loads.
		setUp(new JavaScriptInterface(context, stepHandler, webView));
		// The URL comes from the step's own display, so the handler must hold a step whose display
		// is set.
		webView.loadUrl(stepHandler.getInstructionSetStep().getDisplay().loadURL);
		return this;
	}
}
