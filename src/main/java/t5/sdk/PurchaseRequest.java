package t5.sdk;

import android.content.Context;
import android.os.Handler;

final class PurchaseRequest implements IHtmlUI {
	// GLOBAL VARS
	// User params
	protected static int						billOptionTypeID;
	protected static int						price;
	protected static int						deploymentID;
	protected static String						userCampaign;
	protected static String						currency;
	protected static String						orderTitle;
	protected static String						correlationID;
	protected static String						extConsumerID;
	protected static String						applicationID;
	protected static String						locale;
	// Internal API vars
	protected static String						method;
	protected static boolean					callByGame			= false;
	private static PurchaseRequestAsyncTask		asyncTask;
	protected static boolean					isRunning			= false;

	/**
	 * <p>
	 * Starts the purchase request.
	 * </p>
	 * 
	 * @param context
	 *        The activity context.
	 */
	protected static void startPurchaseRequest(Context context) {
		// Instantiate purchase request async task
		asyncTask = new PurchaseRequestAsyncTask(context);
		// Call it
		asyncTask.execute();
	}

	protected static void initiatePurchaseRequest(Context context, int itemID, int price, String currency, String orderTitle,
			String correlationID, String extConsumerID, int deploymentID, String campaign, String locale, int billOptionTypes,
			String applicationID, Handler callback) {
		// Check if not already running
		if (!isRunning) {
			// Fill attributes
			Purchase.itemID = itemID;
			PurchaseRequest.price = price;
			PurchaseRequest.currency = currency;
			PurchaseRequest.orderTitle = orderTitle;
			PurchaseRequest.correlationID = correlationID;
			PurchaseRequest.extConsumerID = extConsumerID;
			PurchaseRequest.deploymentID = deploymentID;
			userCampaign = campaign;
			PurchaseRequest.locale = locale;
			billOptionTypeID = billOptionTypes;
			PurchaseRequest.applicationID = applicationID;
			// Set callback
			Purchase.userHandler = callback;
			Purchase.method = "";
			// Set global flags
			callByGame = true;
			isRunning = true;
			Purchase.showResult = true;
			// Propagate the context
			ActivityDelegate.initialize(context);
			// Start purchase request
			startPurchaseRequest(context);
		} else {
			// Log
			LogHelper.logVerbose(T5Buyer.decodeString(""), JavaScriptInterface.decodeString(""));
			// Report that a purchase is already running
			Purchase.returnResultAlreadyRunning(callback);
		}
	}
}
