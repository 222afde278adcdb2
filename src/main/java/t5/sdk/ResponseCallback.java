/*
 * Turns the SDK's result messages into calls on five abstract methods that the game implements.
 * Each message's what value picks the method, and its Bundle carries the arguments under the key
 * names defined in Purchase. A message with any other what value is dropped without a call.
 */
package t5.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Receives the results of the SDK's requests on the thread that created it.
 */
public abstract class ResponseCallback extends Handler {

	/**
	 * Handler's no-argument constructor binds to the calling thread's Looper. Results therefore
	 * run on the thread that creates the callback, and that thread must have a Looper.
	 */
	public ResponseCallback() {
		super();
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		case Purchase.PURCHASE_REQUEST_MSG:
			// The GOOD_USER flag arrives as the third argument. A key missing from the Bundle
			// reads as 0, false or null, depending on its type.
			onPurchaseRequestResult(data.getInt(Purchase.PURCHASE_ID), data.getInt(Purchase.RESULT_ID),
					data.getBoolean(Purchase.GOOD_USER));
			break;
		case Purchase.AUTHENTICATE_PURCHASE_MSG:
			onAuthenticatePurchaseResult(data.getInt(Purchase.PURCHASE_ID), data.getInt(Purchase.RESULT_ID),
					data.getBoolean(Purchase.GOOD_USER), data.getString(Purchase.CLIENT_DISPLAY_TEXT));
			break;
		case Purchase.TIER_INFO_REQUEST_MSG:
			onTierInfoRequestResult(data.getInt(Purchase.RESULT_ID), data.getString(Purchase.TIER_INFO));
			break;
		case Purchase.BILLOPTIONS_AVAILABLE_MSG:
			onBillOptionsAvailableResult(data.getInt(Purchase.RESULT_ID), data.getBoolean(Purchase.BILLOPTIONS_AVAILABLE));
			break;
		case Purchase.PURCHASE_REQUEST_CREDENTIALS_RECEIVED_MSG:
			onPurchaseRequestCredentialsReceived(data.getInt(Purchase.PURCHASE_ID));
			break;
		default:
			break;
		}
	}

	protected abstract void onPurchaseRequestResult(int purchaseID, int resultCode, boolean billingAvailableInSubsequentCall);

	protected abstract void onAuthenticatePurchaseResult(int purchaseID, int result, boolean goodUser, String clientDisplayText);

	protected abstract void onBillOptionsAvailableResult(int resultCode, boolean available);

	protected abstract void onTierInfoRequestResult(int resultCode, String tierInformation);

	protected abstract void onPurchaseRequestCredentialsReceived(int purchaseID);
}
