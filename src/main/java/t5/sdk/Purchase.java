/*
 * Delivers SDK results to the game as Messages sent to a caller-supplied Handler, with msg.what
 * set to one of the _MSG codes and the values placed in a Bundle under the key constants.
 * returnResult reads the current request's state from the static fields. After a finished purchase
 * it resets billing state, removes all dialogs and finishes a T5Activity. The other return methods
 * take their values mostly as arguments and reset less.
 */
package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class Purchase {
	// fields
	protected static String method = null;
	protected static String tierInfo = null;
	protected static int itemID;
	protected static boolean goodUser = false;
	protected static Handler userHandler;
	/**
	 * When false, an AuthenticatePurchase result from returnResult is sent without the reset and
	 * finish that follow.
	 */
	protected static boolean showResult = true;
	protected static boolean billOptionsAvailable;

	protected static int PurchaseID;
	public static final String PURCHASE_ID = "PurchaseID";
	
	// fields for messages
	public static final int PURCHASE_REQUEST_MSG = 1;
	public static final int AUTHENTICATE_PURCHASE_MSG = 2;
	public static final int TIER_INFO_REQUEST_MSG = 3;
	public static final int BILLOPTIONS_AVAILABLE_MSG = 4;
	public static final int PURCHASE_REQUEST_CREDENTIALS_RECEIVED_MSG = 5;

	public static final String GOOD_USER = "GoodUser";

	public static final String BILLOPTIONS_AVAILABLE = "BillOptionsAvailable";
	public static final String RESULT_ID = "ResultID";
	public static final String TIER_INFO = "TierInfo";
	public static final String CLIENT_DISPLAY_TEXT = "ClientDisplayText";
	public static final String CORRELATION_ID = "CorrelationID";

	// method: returnResultNewAuthenticatePurchase
	// arguments: Handler userHandler, int PurchaseID, int ResultID, boolean goodUser, String clientDisplayText
	// return: void
	// exceptions: none
	// description: sends the results back to user
	protected static void returnResultNewAuthenticatePurchase(Handler userHandler, int PurchaseID, int ResultID, boolean goodUser, String clientDisplayText) {
		try {
			// Only DeploymentSDK.loaded is cleared here, with no purchase state reset, and the
			// client display text is included. A null handler throws, and the error is only
			// logged.
			DeploymentSDK.loaded = false;

			Message msg = new Message();
			Bundle msgData = new Bundle();

			msg.what = AUTHENTICATE_PURCHASE_MSG;
			msgData.putInt(PURCHASE_ID, PurchaseID);
			msgData.putInt(RESULT_ID, ResultID);
			msgData.putBoolean(GOOD_USER, goodUser);
			msgData.putString(CLIENT_DISPLAY_TEXT, clientDisplayText);
			msg.setData(msgData);
			userHandler.sendMessage(msg);
		} catch (Exception e) {
			LogHelper.logError(Purchase.class.getSimpleName(), Result.decode(""), e);
		}
	}

	// method: returnResult
	// arguments: Context context, int ResultID
	// return: void
	// exceptions: none
	// description: sends the results back to user
	protected static void returnResult(Context context, int ResultID) {
		Message msg;
		Bundle msgData;
		
		try {			
			msg = new Message();
			msgData = new Bundle();
	
			// An unmatched method leaves msg.what at 0 with an empty Bundle, and that message is
			// still sent.
			if (method.equalsIgnoreCase("PurchaseRequest")) {
				msg.what = PURCHASE_REQUEST_MSG;
				msgData.putInt(PURCHASE_ID, PurchaseID);
				msgData.putInt(RESULT_ID, ResultID);
				msgData.putBoolean(GOOD_USER, goodUser);
				msg.setData(msgData);
			} else if (method.equalsIgnoreCase("AuthenticatePurchase")) {
				msg.what = AUTHENTICATE_PURCHASE_MSG;
				msgData.putInt(PURCHASE_ID, PurchaseID);
				msgData.putInt(RESULT_ID, ResultID);
				msgData.putBoolean(GOOD_USER, goodUser);
				msg.setData(msgData);
			} else if (method.equalsIgnoreCase("BillOptionsAvailable")) {
				msg.what = BILLOPTIONS_AVAILABLE_MSG;
				msgData.putInt(RESULT_ID, ResultID);
				msgData.putBoolean(BILLOPTIONS_AVAILABLE, billOptionsAvailable);
				msg.setData(msgData);
			} else if (method.equalsIgnoreCase("TierInfoRequest")) {
				msg.what = TIER_INFO_REQUEST_MSG;
				msgData.putInt(RESULT_ID, ResultID);
				msgData.putString(TIER_INFO, tierInfo);
				msg.setData(msgData);
			}
	
			// The Bundle already holds copies of the primitive values, so resetting the fields
			// below does not change what the handler receives.
			userHandler.sendMessage(msg);
			PurchaseRequest.isRunning = false;
			Deployment.loaded = false;
			
			// The reset runs for every PurchaseRequest, but for AuthenticatePurchase only when
			// showResult is true; otherwise the block is skipped and the activity stays open.
			if (method.equalsIgnoreCase("PurchaseRequest") || (method.equalsIgnoreCase("AuthenticatePurchase") && showResult)) {
				Billing.currentBillOption = 0;
				// A failure here silently skips the rest of this inner block, but the JSON reset
				// and the finish below still run.
				try{
					PurchaseID = 0;
					Billing.purchaseID = 0;
					Billing.reset();
					AuthenticatePurchase.processing = false;
					ProgressDialogHelper.removeAllDialogs();
				}
				catch (Exception e){}
				AuthenticatePurchaseJSON.resetAuthenticatePurchaseJson();
				AuthenticatePurchaseJSON.receivedAtLeastOneResponse = false;
				AuthenticatePurchase.callByGame = false;
					
				if (context instanceof T5Activity) 
				{	((Activity) context).finish();	}
			}
		} catch (Exception e) {
			// If the failure came before sendMessage, no result is delivered; an error dialog is
			// shown and isRunning is cleared as on the normal path.
			LogHelper.logVerbose(Result.decode(""), String.valueOf(userHandler));
			DialogUnexpectedError dialogUnexpectedError = new DialogUnexpectedError(context);
			dialogUnexpectedError.show();
			PurchaseRequest.isRunning = false;
		}
	}
	
	/**
	 * Sends PURCHASE_REQUEST_MSG with result code -904 and no purchase ID or user flag; any
	 * exception, such as one from a null handler, is dropped.
	 */
	protected static void returnResultAlreadyRunning(Handler userHandler){
		try{
			Message msg = new Message();
			Bundle msgData = new Bundle();
			
			msg.what = PURCHASE_REQUEST_MSG;
			msgData.putInt(RESULT_ID, -904);
			msg.setData(msgData);
	
			userHandler.sendMessage(msg);
		}
		catch (Exception e){}
	}
	
	/**
	 * Only tierInfo and billOptionsAvailable come from fields, and both are cleared after sending,
	 * so each is reported once. A PurchaseRequest method matches no branch and sends what 0 with
	 * no data.
	 */
	protected static void returnResultSDK(Context context, int ResultID, int PurchaseID, boolean goodUser, String clientDisplayText, Handler userHandler, String method) {
		try {
			Message msg = new Message();
			Bundle msgData = new Bundle();

			if (method.equalsIgnoreCase("AuthenticatePurchase")) {
				msg.what = AUTHENTICATE_PURCHASE_MSG;
				msgData.putInt(PURCHASE_ID, PurchaseID);
				msgData.putInt(RESULT_ID, ResultID);
				msgData.putBoolean(GOOD_USER, goodUser);
				msgData.putString(CLIENT_DISPLAY_TEXT, clientDisplayText);
				msg.setData(msgData);
			} else if (method.equalsIgnoreCase("BillOptionsAvailable")) {
				msg.what = BILLOPTIONS_AVAILABLE_MSG;
				msgData.putInt(RESULT_ID, ResultID);
				msgData.putBoolean(BILLOPTIONS_AVAILABLE, billOptionsAvailable);
				msg.setData(msgData);
			} else if (method.equalsIgnoreCase("TierInfoRequest")) {
				msg.what = TIER_INFO_REQUEST_MSG;
				msgData.putInt(RESULT_ID, ResultID);
				msgData.putString(TIER_INFO, tierInfo);
				msg.setData(msgData);
			}
			
			DeploymentSDK.loaded = false;
			userHandler.sendMessage(msg);
			tierInfo = null;
			billOptionsAvailable = false;
		} catch (Exception e) {
			LogHelper.logError(Result.decode(""), Result.decode(""), e);
		}
	}
	
	/**
	 * Sends code 5 carrying only the purchase ID; failures are logged.
	 */
	protected static void returnPurchaseRequestCredentials(Handler userHandler, int PurchaseID) {
		try {
			Message msg = new Message();
			Bundle msgData = new Bundle();

			msg.what = PURCHASE_REQUEST_CREDENTIALS_RECEIVED_MSG;
			msgData.putInt(PURCHASE_ID, PurchaseID);
			msg.setData(msgData);
			userHandler.sendMessage(msg);
		} catch (Exception e) {
			LogHelper.logError(Purchase.class.getSimpleName(), Result.decode(""), e);
		}
	}

}
