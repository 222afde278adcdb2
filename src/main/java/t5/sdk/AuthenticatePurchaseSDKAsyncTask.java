package t5.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * Authenticates a purchase for the game in the background, as
 * AuthenticatePurchase.authenticateAndNotify does, and shows the result when
 * asked to. While the purchase is pending, it asks again every
 * DeploymentSDK.processingTimeIntervals until DeploymentSDK.processingTimeIntervalMax has passed.
 */
final class AuthenticatePurchaseSDKAsyncTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final Handler handler;
	private final int purchaseID;
	private final boolean displayError;
	/** Time already spent waiting for this purchase, in milliseconds. */
	private final int elapsedTime;

	AuthenticatePurchaseSDKAsyncTask(Context context, Handler handler, int purchaseID, boolean displayError, int elapsedTime) {
		this.context = context;
		this.handler = handler;
		this.purchaseID = purchaseID;
		this.displayError = displayError;
		this.elapsedTime = elapsedTime;
	}

	@Override
	protected String doInBackground(Void... params) {
		return AuthenticatePurchase.authenticatePurchaseWSSDK(context, purchaseID, displayError);
	}

	@Override
	protected void onPostExecute(String result) {
		final int resultCode = AuthenticatePurchaseJSON.getResultID(result);
		final int interval = DeploymentSDK.processingTimeIntervals;
		// Codes 0 and 1 are asked again. For example, with an interval of 5000 and a maximum of
		// 30000, starting from 0, there are six more asks. The interval > 0 check keeps a zero
		// interval from asking forever.
		if ((resultCode == 0 || resultCode == 1) && interval > 0
				&& elapsedTime + interval <= DeploymentSDK.processingTimeIntervalMax) {
			// A new task each time, since an AsyncTask runs only once. new Handler() binds to the
			// main thread, where onPostExecute runs.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					new AuthenticatePurchaseSDKAsyncTask(context, handler, purchaseID, displayError, elapsedTime + interval).execute();
				}
			}, interval);
		} else if (result != null && result.length() >= 1) {
			// Also reached by a code 0 or 1 reply once the wait is used up.
			Display display = AuthenticatePurchaseJSON.getDisplay(result);
			boolean goodUser = AuthenticatePurchaseJSON.getGoodUser(result);
			String description = AuthenticatePurchaseJSON.getClientDisplayText(result);
			// A dialog is shown only when asked to display and for code 2 or a negative code.
			// Everything else goes straight to the caller.
			if (displayError && (resultCode == 2 || resultCode < 0)) {
				// This path starts no purchase, which would have read the dialog's texts.
				UIText.load(context);
				new DialogPurchaseSuccessSDK(context, display, resultCode, purchaseID, goodUser, description, handler).show();
			} else {
				Purchase.returnResultSDK(context, resultCode, purchaseID, goodUser, description, handler, "AuthenticatePurchase");
			}
		} else {
			// A null or empty reply is reported as code 0, with no user details.
			Purchase.returnResultSDK(context, 0, purchaseID, false, null, handler, "AuthenticatePurchase");
		}
	}
}
