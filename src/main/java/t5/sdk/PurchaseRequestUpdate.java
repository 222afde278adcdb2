/*
 * Sends one purchase state update to the billing server on a background thread. The constructor
 * fixes every value to send. onPreExecute logs the result ID on the UI thread. doInBackground then
 * builds a parameter string, passes it through Protector.rsaEncrypt and requests the resulting URL
 * through HTTPHelper.callURL, returning the reply, or null if any step throws. As with any
 * AsyncTask, an instance can be executed only once.
 */
package t5.sdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Reports the state of a purchase to the billing server (e.g. -902 when the
 * user cancels, -903 when the purchase cannot be processed).
 */
final class PurchaseRequestUpdate extends AsyncTask<Void, Void, String> {
	private static final String TAG = "PurchaseRequestUpdate";

	private final Context context;
	private final int resultID;
	/**
	 * The Integer fields are optional, and a null one is left out of the request entirely;
	 * resultID and purchaseID are always sent.
	 */
	private final Integer ISID;
	private final Integer stepResultID;
	private final String stepHTTPDirectResult;
	private final Integer stepHTTPDirectRefID;
	private final Integer stepSMSResultCode;
	private final Integer billOptionID;
	private final int purchaseID;

	PurchaseRequestUpdate(Context context, int resultID, Integer ISID, Integer stepResultID,
			String stepHTTPDirectResult, Integer stepHTTPDirectRefID, Integer stepSMSResultCode,
			Integer billOptionID, int purchaseID) {
		this.context = context;
		this.resultID = resultID;
		this.ISID = ISID;
		this.stepResultID = stepResultID;
		this.stepHTTPDirectResult = stepHTTPDirectResult;
		this.stepHTTPDirectRefID = stepHTTPDirectRefID;
		this.stepSMSResultCode = stepSMSResultCode;
		this.billOptionID = billOptionID;
		this.purchaseID = purchaseID;
	}

	@Override
	protected void onPreExecute() {
		LogHelper.logVerbose(TAG, T5Buyer.decodeString("") + resultID);
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// Deployment.SAK, purchaseID and resultID lead every request. Each optional value is
			// appended with its own prefix only when it is set, so a call with only billOptionID
			// set adds one segment after the result ID.
			String data = T5Buyer.decodeString("") + Deployment.SAK
					+ T5Buyer.decodeString("") + purchaseID
					+ T5Buyer.decodeString("") + resultID
					+ (billOptionID != null ? T5Buyer.decodeString("") + billOptionID : "")
					+ (ISID != null ? T5Buyer.decodeString("") + ISID : "")
					+ (stepResultID != null ? T5Buyer.decodeString("") + stepResultID : "")
					+ (stepHTTPDirectResult != null ? T5Buyer.decodeString("") + stepHTTPDirectResult : "")
					+ (stepHTTPDirectRefID != null ? T5Buyer.decodeString("") + stepHTTPDirectRefID : "")
					+ (stepSMSResultCode != null ? T5Buyer.decodeString("") + stepSMSResultCode : "");
			// Only the parameter string goes through Protector.rsaEncrypt; the server URI, the
			// service path and UBAppID stay readable in the URL.
			String url = Deployment.serverURI + Deployment.purchaseRequestUpdateWS + T5Buyer.decodeString("")
					+ Deployment.UBAppID + T5Buyer.decodeString("") + Protector.rsaEncrypt(data);
			return HTTPHelper.callURL(context, url);
		} catch (Exception e) {
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
			return null;
		}
	}
}
