/*
 * Runs the purchase screens for one activity context. startPurchase and onResume both call the
 * static initialize first, which loads deployment data, package paths, the user agent and UI text.
 * startPurchase then picks a web display, an instruction-set display or the accept dialog.
 * onActivityResult records the step handler and result code in static state. The next onResume
 * reads that state to start authentication or hand the result to the step handler, then clears it.
 * Displays cast the context to Activity to set the content view, so the context must be one.
 */
package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

final class ActivityDelegate implements IHtmlUI {

	private static final String TAG = "ActivityDelegate";

	protected static boolean sOnActivityResultCalled;
	private static int resultCode;

	private WebPageBase webPage;
	private InstructionSetStepHandler stepHandler;
	private final Context context;
	private String displayType;

	void startPurchase(boolean loadIt, String fileToLoad, InstructionSetStepHandler instructionSetStepHandler, String methodName) throws Exception {
		initialize(context);

		LogHelper.updateDebugFlag(context);
		
		displayType = methodName;
		stepHandler = instructionSetStepHandler;
		// Only the PurchaseRequest method shows anything; any other method returns with no screen.
		if (Purchase.method.equalsIgnoreCase("PurchaseRequest")) {
			// A display is built when loading is requested with a file, or whenever a step handler
			// exists; otherwise the accept-purchase dialog appears.
			if ((loadIt && fileToLoad != null) || stepHandler != null) {
				showDisplay(fileToLoad);
			} else {
				new DialogAcceptPurchase(context).show();
			}
		}
	}
	
	static void initialize(Context context) {
		ProgressDialogHelper.mContext = context;
		
		// Guarded by Deployment.loaded so package path, user agent, file copy and deployment
		// loading run once; an exception is logged and the method carries on.
		if(!Deployment.loaded) {
			try {
				LogHelper.logVerbose(TAG, BillOptionsAvailableResultCodes.decodeString(""));
				PackageManager pm=context.getPackageManager();
				StringHelper.setCurrPackageName(context.getPackageName());
				// The check stops the package path from being appended twice, since
				// loadSDKResources and authenticatePurchaseWSSDK do the same append.
				if (!StringHelper.localAPPLocation.contains("/files/")) {
					StringHelper.localAPPLocation += StringHelper.getCurrPackageName() + "/files/";
				}
				StringHelper.setApplicationName(String.valueOf(pm.getApplicationLabel(context.getApplicationInfo())));

				String userAgent = HTTPHelper.getUserAgent(context);
				// The user agent is saved in private shared preferences under USER_AGENT_KEY;
				// commit writes synchronously before continuing.
				SharedPreferences sharedPrefs = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
			    SharedPreferences.Editor myEditor = sharedPrefs.edit();
			    myEditor.putString(AppConstants.USER_AGENT_KEY, userAgent);
			    myEditor.commit();

				FileManagerT5.copyFile("", context);
				Deployment.loadDeployment(context);
				IconManager.setIcon(context.getResources(), pm.getApplicationIcon(StringHelper.getCurrPackageName()));
				loadSDKResources(context);
			} catch (Exception e) {
		    	LogHelper.logError(TAG, T5Buyer.decodeString(""),e);
			}
		} else {
			LogHelper.logVerbose(TAG, BillOptionsAvailableResultCodes.decodeString(""));
		}

		// UI text is reloaded on every call, not only the first, once deployment is loaded,
		// applying the purchase request locale as override.
		if (Deployment.loaded){
			UIText.setLanguageOverride(PurchaseRequest.locale);
			UIText.load(context);
		}
	}

	void onResume() throws Exception {
		initialize(context);
		ProgressDialogHelper.CheckAndShowHiddenDialogs(context);
		// With authentication in progress and no activity result since, resuming restarts the
		// authentication polling.
		if (AuthenticatePurchase.processing && !sOnActivityResultCalled) {
			AuthenticatePurchase.startAuthenticatePurchaseV2(context);
	    } else if (sOnActivityResultCalled) {
	    	boolean startAuthenticate = false;
	    	// Result codes 1 and 3 mean authenticate; with no step handler these start
	    	// authentication directly, and other cases go to the step handler's handleResult with
	    	// the flag.
	    	if (resultCode == 1 || resultCode == 3) startAuthenticate = true;
			if (stepHandler == null && startAuthenticate ) {
	    		AuthenticatePurchase.startAuthenticatePurchaseV2(context);
	    	} else {
	    		stepHandler.handleResult(context,startAuthenticate);
	    	}
    	}
	    // Cleared so a later resume without a new activity result does not act on this one again.
	    resultCode = -1;
	    sOnActivityResultCalled = false;
	}

	void onPause() {
	}

	void onActivityResult(int requestCode, int result, Intent data) {
		// The flag is set for every request code, so the next onResume takes the result branch
		// even if the code is not the instruction-set one.
		sOnActivityResultCalled = true;
		if (requestCode == InstructionSetStepHandler.REQUEST_CODE) {
			try{
				stepHandler = data.getParcelableExtra(InstructionSetStepHandler.EXTRA);
			} catch (Exception e) {
				LogHelper.logError(TAG, T5Buyer.decodeString(""),e);
			}
			resultCode = result;
			// Codes other than 1 and 3 show the accept-purchase dialog at once, e.g. a result of 0
			// or 2.
			if (resultCode != 1 && resultCode != 3) {
				new DialogAcceptPurchase(context).show();
			}
		}
	}

	ActivityDelegate(Context context) {
		this.context = context;
	}

	boolean goBackIfPossible() {
		// Depends on webPage having been set by showDisplay beforehand.
		return webPage.goBackIfPossible();
	}

	private void showDisplay(String fileToLoad) {
		try {
			// The authenticate display type renders the page from the parsed authenticate-purchase
			// display data.
			if (displayType != null && displayType.equals(WebUIManager.AUTHENTICATE_PURCHASE_DISPLAY)) {
				LayoutBillingDisplay layout = new LayoutBillingDisplay(context);

				((Activity) context).setContentView(layout.create());

				webPage = new WebPageAuthenticatePurchaseDisplay(context,
						layout.getWebView(), AuthenticatePurchaseJSON.display).loadPage(
						IconManager.useAppIcon());
			} else {
				if (stepHandler == null) {
					String HTMLlocation = null;
					boolean autoStep = false;
					// The URL and auto-execute flag come from the global billing display first,
					// and fall back to the current bill option's display when the URL is empty; a
					// null bill option is caught, leaving the URL null.
					if (Billing.display != null) {
						HTMLlocation = Billing.display.loadURL;
						autoStep = Billing.display.autoExecute;
					}

					if (StringHelper.isEmpty(HTMLlocation))
					{
						try
						{
							if (Billing.getCurrentBillOption().display != null)
							{
								HTMLlocation = Billing.getCurrentBillOption().display.loadURL;
								autoStep = Billing.getCurrentBillOption().display.autoExecute;
							}
						}
						catch (NullPointerException e) { }
					}

					LayoutBillingDisplay layout = new LayoutBillingDisplay(context);
					((Activity) context).setContentView(layout.create());

					webPage = new WebPageBillingDisplay(context,
							layout.getWebView(), HTMLlocation, fileToLoad).loadPage(IconManager.useAppIcon());

					if (autoStep) {
						stepHandler.showDisplayAndExecuteInstructionSetStep(context);
					}
				} else {
					LayoutInstructionSetDisplay layout = new LayoutInstructionSetDisplay(context);

					((Activity) context).setContentView(layout.create());

					webPage = new WebPageInstructionSetDisplay(context, layout.getWebView(), stepHandler).loadPage(IconManager.useAppIcon());
					try {
						// A step whose display has no buttons runs immediately, since the user has
						// nothing to press; failures here are ignored so the page stays up.
						if (stepHandler.getInstructionSetStep().display != null && stepHandler.getInstructionSetStep().display.buttons == null) {
							stepHandler.executeInstructionSetStep(context);
						}
					} catch (Exception e) {
						// Unable to load the display
					}
				}
			}
		} catch (Exception e) {
			// Any failure while building a display falls back to the accept-purchase dialog.
			new DialogAcceptPurchase(context).show();
		}
	}

	/**
	 * Make sure the SDK deployment file is loaded and other initialisation is done
	 *
	 * @param c Application context
	 */
	protected static void loadSDKResources(Context c)
	{
		// Same once-only guard as initialize, but keyed on DeploymentSDK.loaded and loading the
		// SDK deployment instead.
		if (!DeploymentSDK.loaded) {
			try {
				LogHelper.logVerbose(TAG, BillOptionsAvailableResultCodes.decodeString(""));
				StringHelper.setCurrPackageName(c.getPackageName());
				if (!StringHelper.localAPPLocation.contains("/files/")) {
					StringHelper.localAPPLocation += StringHelper.getCurrPackageName() + "/files/";
				}

				String userAgent = HTTPHelper.getUserAgent(c);
				SharedPreferences sharedPrefs = c.getSharedPreferences(AppConstants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
				SharedPreferences.Editor myEditor = sharedPrefs.edit();
				myEditor.putString(AppConstants.USER_AGENT_KEY, userAgent);
				myEditor.commit();

				FileManagerT5.copyFile("", c);
				DeploymentSDK.loadDeployment(c);
			} catch (Exception e) {
				LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
			}
		} else {
			LogHelper.logVerbose(TAG, BillOptionsAvailableResultCodes.decodeString(""));
		}
	}
}
