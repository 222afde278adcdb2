package t5.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * This is the main handler used by the AuthenticatePurchase
 * process. The handler extracts the results from the
 * background async task and notifies the main thread.
 * Which in turn handles the necessary display UI 
 * to be shown to the end user.
 */
final class AuthenticatePurchaseHandler {
	
	/** The handler instance. */
	private static Handler handler;
	
	/**
	 * Sets the authenticate purchase handler.<br>This 
	 * method must be called every time a purchase is made
	 *
	 * @param context the Android context
	 */
	protected static void setHandler(final Context context) {
		handler  = new Handler() {
			@Override public void handleMessage(final Message msg) {
				LogHelper.logVerbose(QueuedPurchaseRequestUpdate.xorString(""), 
						BillOptionsAvailableResultCodes.decodeString("") + Deployment.processingTime);
				if (Deployment.processingTime > 0) {
					Deployment.processingTime -= Deployment.processingTimeIntervals;
					new AuthenticatePurchaseAsyncTask(context).execute();
				} else {
					// The processing time has run out, so stop polling and show the outcome.
					ProgressDialogHelper.dismissPendingPaymentPDialog(); // Dismiss any progress dialogs that are still open.
					ProgressDialogHelper.dismissPaymentProcessingPDialog();
					AuthenticatePurchaseHandler.handleResponse(context, AuthenticatePurchaseJSON.receivedAtLeastOneResponse);
				}
			}
		};
	}
	
	/**
	 * Restart purchase flow.
	 * Resets the processing times and executes the
	 * received instruction set steps, or starts the
	 * AuthenticatePurchaseV2 process when there are none.
	 *
	 * @param context the Android context
	 */
	private static void restartPurchaseFlow(final Context context) {
		LogHelper.logVerbose(JavaScriptInterface.decodeString(""),
				BillOptionsAvailableResultCodes.decodeString(""));
		
		DialogPendingResult.isShowing = false;
		
		Deployment.processingTime 		   = Deployment.originalProcessingTime;
		Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
		
		if (AuthenticatePurchaseJSON.hasInstructionSteps()) {
			new InstructionSetStepHandler(AuthenticatePurchaseJSON.instructionSet.instructionSetSteps).
					showDisplayAndExecuteInstructionSetStep(context);
		} else {
			AuthenticatePurchase.startAuthenticatePurchaseV2(context);
		}
		
	}
	
	/**
	 * Handles the response from an AuthenticatePurchase web service call, and displays
	 * the necessary response.
	 *
	 * @param context the Android context
	 * @param isResultPositive whether at least one response was received from the AuthenticatePurchase call
	 */
	private static void handleResponse(final Context context, final boolean isResultPositive) {
		try {
			if (isResultPositive) {
				if (AuthenticatePurchaseJSON.isDisplayLoadable()) {
					WebUIManager.handleAuthenticatePurchaseDisplay(context);
				} else if (!DialogPendingResult.isShowing) {
					if (T5Activity.isStopped() && context instanceof T5Activity) {
						restartPurchaseFlow(context);
					} else {
						new DialogPendingResult(context, AuthenticatePurchaseJSON.display).show();
					}
				}
			// No response was received, so show the user a connection error.
			} else if (((T5Activity.isStopped() && context instanceof T5Activity)) || DialogAuthenticatePurchaseConnectionError.isShowing) {
				// The activity is stopped or the connection error dialog is already showing to the user so do nothing.
			} else {
				new DialogAuthenticatePurchaseConnectionError(context).show();
			}
		} catch (final Exception e) {
			LogHelper.logError(JavaScriptInterface.decodeString(""), 
					BillOptionsAvailableResultCodes.decodeString(""), e);
		}
	}

	/**
	 * This method should be called to fetch the handler initiated
	 * by the AuthenticatePurchase method call.
	 *
	 * @return the handler
	 */
	protected static Handler getHandler() {
		return handler;	
	}
}
