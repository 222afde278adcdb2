package t5.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * The Class AuthenticatePurchaseAsyncTask.<br><br>
 * 
 * This class extends the AsyncTask class to perform the initiation
 * of the authenticate purchase process, which contacts the 
 * T5 Servers using a web service call to fetch the
 * display for the current purchase.
 * This is all performed in a background thread as Android will
 * not permit running network activities on the UI thread.
 */
final class AuthenticatePurchaseAsyncTask extends AsyncTask<Void, Integer, String> {
	
	/** The Constant TAG. */
	private static final String TAG = "AuthenticatePurchaseAsyncTask";
	
	/** The context. */
	private Context context;
	
	/** Whether the call should run; false while the hosting T5Activity is stopped. */
	private boolean notInActivity;
	
	/**
	 * This method is called once the background
	 * thread has finished running
	 * 
	 * @param result JSON response containing the 
	 * response from the AuthenticatePurchase call from 
	 * the T5 servers. Containing the display and
	 * the Result of the AuthenticatePurchase.
	 */
	@Override protected void onPostExecute(final String result) {
		if (notInActivity) {
			if (result != null && result.length() > 1) {
				try {
					FileManagerT5.writeStrToFile(
							T5Buyer.decodeString("") + Purchase.PurchaseID + ".xml",
							result, context);
				} catch (final Exception e) {
					LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
				}
				
				AuthenticatePurchase.resultID = AuthenticatePurchaseJSON.resultID;
				
				if (!handleResultCode(AuthenticatePurchase.resultID)) {
					if (AuthenticatePurchase.resultID < 0 || AuthenticatePurchase.resultID == 2) {
						Purchase.returnResult(context, AuthenticatePurchase.resultID);
					} else if (AuthenticatePurchase.resultID == 0 || 
							AuthenticatePurchase.resultID == 1) {
						try {	
							if (AuthenticatePurchaseJSON.hasInstructionSteps() && 
									AuthenticatePurchaseJSON.display != null && AuthenticatePurchaseJSON.display.autoExecute) {
								ProgressDialogHelper.dismissPendingPaymentPDialog();
								ProgressDialogHelper.dismissPaymentProcessingPDialog();
								
								Billing.getCurrentBillOption().ISID = AuthenticatePurchaseJSON.ISID;
								new InstructionSetStepHandler(AuthenticatePurchaseJSON.instructionSet.instructionSetSteps).
										showDisplayAndExecuteInstructionSetStep(context);
							} else {
								AuthenticatePurchaseHandler.getHandler().sendEmptyMessageDelayed(0, Deployment.processingTimeIntervals);
								if (Deployment.processingTimeIntervals * 2 <= Deployment.processingTime) {
									Deployment.processingTimeIntervals *= 2;
								}
							}
						
						} catch (Exception e) {
							LogHelper.logError(AuthenticatePurchaseSDKAsyncTask.class.getSimpleName(), T5Buyer.decodeString(""), e);
							ProgressDialogHelper.dismissPendingPaymentPDialog();
							ProgressDialogHelper.dismissPaymentProcessingPDialog();
							new DialogAuthenticatePurchaseError(context).show();			
						}
					}
				}
			} else if (Purchase.method.equalsIgnoreCase("PurchaseRequest")) {
				AuthenticatePurchaseHandler.getHandler().sendEmptyMessageDelayed(0, Deployment.processingTimeIntervals);
				if (Deployment.processingTimeIntervals * 2 <= Deployment.processingTime) {
					Deployment.processingTimeIntervals *= 2;
				}
			}	
		}
	}
	
	/**
	 * Handle result code.
	 *
	 * @param resultID the result id
	 * @return true, if successful
	 */
	private boolean handleResultCode(final int resultID) {
		if (resultID < 0) {
			ProgressDialogHelper.dismissPendingPaymentPDialog();
			ProgressDialogHelper.dismissPaymentProcessingPDialog();
			if (Purchase.showResult) {
				if (AuthenticatePurchaseJSON.isDisplayLoadable()) {
					WebUIManager.handleAuthenticatePurchaseDisplay(context);
				} else {
					new DialogPurchaseFailure(context, AuthenticatePurchaseJSON.display).show();
				}
				return true;
			}
		} else if (resultID == 2) {
			ProgressDialogHelper.dismissPaymentProcessingPDialog();
			ProgressDialogHelper.dismissPendingPaymentPDialog();
			if (Purchase.method.equalsIgnoreCase("PurchaseRequest")) {
				if (Purchase.showResult) {
					if (AuthenticatePurchaseJSON.isDisplayLoadable()) {
						WebUIManager.handleAuthenticatePurchaseDisplay(context);
					} else {
						new DialogPurchaseSuccess(context, AuthenticatePurchaseJSON.display).show();
					}
					return true;
				} else {
					FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
					FileManagerT5.deleteLocalFile(T5Buyer.decodeString("") + Purchase.PurchaseID + ".xml");
					Purchase.returnResult(context, 2);
					return true;
				}
			}	
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override protected String doInBackground(final Void... arg0) {
		LogHelper.logVerbose(TAG, T5Buyer.decodeString(""));
		LogHelper.logVerbose(TAG, T5Buyer.decodeString("") + Deployment.processingTime);
		LogHelper.logVerbose(TAG, T5Buyer.decodeString("") + Deployment.processingTimeIntervals);
		String response = null;
		final boolean temp = notInActivity;
		try {
			if (temp) {
				LogHelper.logVerbose(TAG, T5Buyer.decodeString(""));
				response = AuthenticatePurchase.authenticatePurchaseWS(context);
				AuthenticatePurchaseJSON.parseAuthenticatePurchaseJson(response);
				
				// Reset the processing times once both have run out.
				if ((Deployment.processingTime == 0 && Deployment.processingTimeIntervals == 0)) {
					Deployment.processingTime 		  = Deployment.originalProcessingTime;
					Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
				}
			}
		} catch (final Exception e) {}
		return response;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override protected void onPreExecute() {
		// Fail safe check if this task is running and the app is in background and not visible it will not execute the call.
		notInActivity = !T5Activity.isStopped() || !(context instanceof T5Activity) ? true : false;
	}
	
	/**
	 * Instantiates a new authenticate purchase async task.
	 *
	 * @param activityContext Android context
	 */
	AuthenticatePurchaseAsyncTask(final Context activityContext) {
		this.context	   = activityContext;
	}
}
