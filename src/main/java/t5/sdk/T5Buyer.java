package t5.sdk;

import android.content.Context;

/**
 * Entry point of the billing SDK for the game.
 */
public final class T5Buyer {

	/**
	 * Starts a purchase; the result reaches the callback.
	 */
	public static void purchaseRequest(Context context, ResponseCallback callback, int itemID, int price,
			String currency, String orderTitle, String correlationID, String extConsumerID, int deploymentID,
			String campaign, String locale, int billOptionTypes, String applicationID) {
		// The callback is a Handler, so the result it is sent is handled on the thread that
		// created it.
		PurchaseRequest.initiatePurchaseRequest(context, itemID, price, currency, orderTitle, correlationID,
				extConsumerID, deploymentID, campaign, locale, billOptionTypes, applicationID, callback);
	}

	/**
	 * Asks for the state of a purchase; the result reaches the callback.
	 */
	public static void authenticatePurchase(Context context, ResponseCallback callback, int purchaseID,
			boolean displayError) {
		// displayError is passed on unchanged; the result is handled on the callback's own thread.
		AuthenticatePurchase.initiateAuthenticatePurchase(context, purchaseID, displayError, callback);
	}

	/**
	 * Both methods return the string they are given, unchanged.
	 */
	static String decode(String s) {
		return s;
	}

	static String decodeString(String s) {
		return s;
	}

	private T5Buyer() {
	}
}
