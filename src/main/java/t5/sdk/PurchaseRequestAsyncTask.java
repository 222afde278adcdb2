package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;

import java.util.Locale;

final class PurchaseRequestAsyncTask extends AsyncTask<Void, Integer, Boolean> implements IHtmlUI {
	// GLOBAL VARS
	private final static String	EMPTY_STRING	= "";
	// GLOBAL OBJECTS
	final private Context		context;

	/**
	 * <p>
	 * Creates the purchase request task.
	 * </p>
	 * 
	 * @param ctx
	 *        Context of the Activity calling the method.
	 */
	public PurchaseRequestAsyncTask(Context ctx) {
		this.context = ctx;
	}

	private static String fetchPurchaseInfo(Context context) {
		try {
			String WSResult = null;
			// Local data
			final TelephonyManager tMgr = (TelephonyManager) context.getSystemService(QueuedPurchaseRequestUpdate.xorString(""));
			String subscriberID = tMgr.getSubscriberId();
			String deviceID = tMgr.getDeviceId();
			String simSerialN = tMgr.getSimSerialNumber();
			boolean roaming = (tMgr != null) ? tMgr.isNetworkRoaming() : false;
			String phoneNumber = tMgr.getLine1Number();
			String emailAddress = null;
			int sdkInt = DeviceHelper.getSDKInt();
			// Check SDK version compatibility
			if (sdkInt >= 5) {
				emailAddress = DeviceHelper.getAccount(context);
			}
			// Resolve channel identifying parameters
			String campaign = null;
			if (PurchaseRequest.userCampaign != null && PurchaseRequest.userCampaign.length() > 0) {
				campaign = PurchaseRequest.userCampaign;
			} else {
				campaign = Deployment.campaign;
			}
			String SAK = Deployment.SAK;
			// Check for WiFi availability
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(BillOptionsAvailableResultCodes.decodeString(""));
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isWifiConn = false;
			isWifiConn = mWifi != null && mWifi.isConnected();
			// Network and SIM details stay null unless the SIM card is ready
			String netCountryISO = null;
			String netOperator = null;
			String netOperatorName = null;
			String simCountryISO = null;
			String simOperator = null;
			String simOperatorName = null;
			// Proceed only if SIM card is recognized
			if (tMgr != null && tMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
				// Get network details for posterior operations
				netCountryISO = tMgr.getNetworkCountryIso();
				netOperator = tMgr.getNetworkOperator();
				netOperatorName = tMgr.getNetworkOperatorName();
				// Get SIM card details for posterior processing
				simCountryISO = tMgr.getSimCountryIso();
				simOperator = tMgr.getSimOperator();
				simOperatorName = tMgr.getSimOperatorName();
			}
			// Initialize deploymentID
			int deplID = (PurchaseRequest.deploymentID > 0) ? PurchaseRequest.deploymentID : Deployment.deploymentID;
			// Initialize user locale vars
			String locale = null;
			boolean lCompliant = false;
			if (PurchaseRequest.locale != null && PurchaseRequest.locale.length() > 0) {
				locale = PurchaseRequest.locale;
				// Locale was given by the caller
				lCompliant = true;
			} else {
				// Retrieve device locale
				Locale lLocale = Locale.getDefault();
				String language = lLocale.getLanguage();
				if (language != null && language.length() > 0 && lLocale.getCountry() != null
						&& lLocale.getCountry().length() > 0) {
					language += QueuedPurchaseRequestUpdate.xorString("");
					language += lLocale.getCountry();
				}
				locale = language;
			}
			// Get data from Build class
			String modelName = null;
			String manufacturerName = null;
			String brandName = null;
			String codeName = null;
			String productName = null;
			String serialCode = null;
			try {
				modelName = Build.MODEL;
				manufacturerName = Build.MANUFACTURER;
				brandName = Build.BRAND;
				codeName = Build.DEVICE;
				productName = Build.PRODUCT;
				// Check SDK conditions and if met fetch device serial code
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					serialCode = Build.SERIAL;
				}
			} catch (Exception exception) {
				LogHelper.logError("", BillOptionsAvailableResultCodes.decodeString(""), exception);
			}
			// User network type label
			String nType = null;
			try {
				nType = HTTPHelper.getNetworkType(context);
			} catch (Exception e) {
				LogHelper.logError("", QueuedPurchaseRequestUpdate.xorString(""), e);
			}
			// Build Web Service call
			String ws = Deployment.serverURI + Deployment.purchaseRequestWS + BillOptionsAvailableResultCodes.decodeString("")
					+ Deployment.UBAppID;
			String pR = QueuedPurchaseRequestUpdate.xorString("") + BillOptionsAvailableResultCodes.decodeString("") + Deployment.UBAppID
					+ QueuedPurchaseRequestUpdate.xorString("");
			pR += (subscriberID != null) ? BillOptionsAvailableResultCodes.decodeString("") + subscriberID : "";
			pR += (deviceID != null) ? QueuedPurchaseRequestUpdate.xorString("") + deviceID : "";
			pR += (phoneNumber != null) ? BillOptionsAvailableResultCodes.decodeString("") + phoneNumber : "";
			// Only included if not default (0)
			pR += (Deployment.channelID != 0) ? QueuedPurchaseRequestUpdate.xorString("") + Deployment.channelID : "";
			pR += (emailAddress != null) ? BillOptionsAvailableResultCodes.decodeString("") + emailAddress : "";
			pR += (campaign != null) ? QueuedPurchaseRequestUpdate.xorString("") + campaign : "";
			pR += (SAK != null) ? BillOptionsAvailableResultCodes.decodeString("") + SAK : "";
			pR += (netCountryISO != null) ? QueuedPurchaseRequestUpdate.xorString("") + netCountryISO : "";
			pR += (netOperator != null) ? BillOptionsAvailableResultCodes.decodeString("") + netOperator : "";
			pR += (netOperatorName != null) ? QueuedPurchaseRequestUpdate.xorString("") + netOperatorName : "";
			pR += (simCountryISO != null) ? BillOptionsAvailableResultCodes.decodeString("") + simCountryISO : "";
			pR += (simOperator != null) ? QueuedPurchaseRequestUpdate.xorString("") + simOperator : "";
			pR += (simOperatorName != null) ? BillOptionsAvailableResultCodes.decodeString("") + simOperatorName : "";
			// isRoaming is directly TM-returned, not through SIM card
			pR += QueuedPurchaseRequestUpdate.xorString("") + roaming;
			// isWifiConnection is directly stored from WiFi Conn state
			pR += BillOptionsAvailableResultCodes.decodeString("") + isWifiConn;
			// Append deploymentID local parameters
			pR += (deplID != 0) ? QueuedPurchaseRequestUpdate.xorString("") + deplID : "";
			// Append user locale parameters
			pR += (locale != null) ? BillOptionsAvailableResultCodes.decodeString("") + locale : "";
			// Send mobile SDK version
			pR += (Deployment.SDKVersion != null) ? QueuedPurchaseRequestUpdate.xorString("") + Deployment.SDKVersion : "";
			// Append SIM Serial N
			pR += (simSerialN != null) ? BillOptionsAvailableResultCodes.decodeString("") + simSerialN : "";
			// Requested item ID
			pR += (Purchase.itemID > 0) ? QueuedPurchaseRequestUpdate.xorString("") + Purchase.itemID : "";
			// Price
			pR += (PurchaseRequest.price != 0) ? BillOptionsAvailableResultCodes.decodeString("") + PurchaseRequest.price : "";
			pR += (PurchaseRequest.currency != null) ? QueuedPurchaseRequestUpdate.xorString("") + PurchaseRequest.currency : "";
			// Order Title
			pR += (PurchaseRequest.orderTitle != null) ? BillOptionsAvailableResultCodes.decodeString("") + PurchaseRequest.orderTitle : "";
			// correlationID
			pR += (PurchaseRequest.correlationID != null) ? QueuedPurchaseRequestUpdate.xorString("") + PurchaseRequest.correlationID : "";
			pR += (PurchaseRequest.extConsumerID != null) ? BillOptionsAvailableResultCodes.decodeString("") + PurchaseRequest.extConsumerID : "";
			// Developer identifier
			pR += (Deployment.developerID != null) ? QueuedPurchaseRequestUpdate.xorString("") + Deployment.developerID : "";
			// Gameplay purchase caller flag
			pR += BillOptionsAvailableResultCodes.decodeString("") + PurchaseRequest.callByGame;
			// Include flag telling whether the locale was given by the caller
			pR += QueuedPurchaseRequestUpdate.xorString("") + lCompliant;
			// Add billing options types
			pR += (PurchaseRequest.billOptionTypeID > 0) ? BillOptionsAvailableResultCodes.decodeString("") + PurchaseRequest.billOptionTypeID : "";
			// Add application ID
			pR += (PurchaseRequest.applicationID != null) ? QueuedPurchaseRequestUpdate.xorString("") + PurchaseRequest.applicationID : "";
			// Add Android SDK version
			pR += (sdkInt != 0) ? BillOptionsAvailableResultCodes.decodeString("") + sdkInt : "";
			// Handset information
			pR += (modelName != null) ? QueuedPurchaseRequestUpdate.xorString("") + modelName : "";
			pR += (manufacturerName != null) ? BillOptionsAvailableResultCodes.decodeString("") + manufacturerName : "";
			pR += (brandName != null) ? QueuedPurchaseRequestUpdate.xorString("") + brandName : "";
			pR += (codeName != null) ? BillOptionsAvailableResultCodes.decodeString("") + codeName : "";
			pR += (productName != null) ? QueuedPurchaseRequestUpdate.xorString("") + productName : "";
			pR += (serialCode != null) ? BillOptionsAvailableResultCodes.decodeString("") + serialCode : "";
			// Network type information
			pR += (nType != null && nType.length() > 0) ? QueuedPurchaseRequestUpdate.xorString("") + nType : "";
			// Encrypt pR AFTER append every required info
			pR = Protector.rsaEncrypt(pR);
			pR = BillOptionsAvailableResultCodes.decodeString("") + pR;
			// Build the full Web Service call
			ws += pR;
			// Launch the Web Service, catch possible exceptions for logging purposes
			WSResult = HTTPHelper.callURL(context, ws);
			return WSResult;
		} catch (Exception exception) {
			// LOG THE ERROR
			LogHelper.logError("", QueuedPurchaseRequestUpdate.xorString(""), exception);
			return null;
		}
	}

	private static boolean handlePurchaseResponse(Context context) {
		boolean success = true;
		String WSResult = null;
		// Fetch purchase info
		WSResult = fetchPurchaseInfo(context);
		// Parse JSON
		Billing.parseJSON(WSResult);
		// Valid response received
		if (WSResult != null && WSResult.length() > 1) {
			// Mark purchase as "started"
			Purchase.PurchaseID = Billing.purchaseID;
			// Update SAK
			Deployment.updateSAK(context, Billing.SAK);
			try {
				// SAVE JSON RESPONSE INTO LOCAL FILE
				FileManagerT5.writeStrToFile(String.valueOf(Purchase.PurchaseID) + "", WSResult, context);
			} catch (Exception writeError) {
				// LOG THE ERROR
				LogHelper.logError("", BillOptionsAvailableResultCodes.decodeString(""), writeError);
			}
			// Write again if the options are not required
			if (Billing.resultID > 0 && !Billing.required) {
				try {
					// SAVE JSON RESPONSE INTO LOCAL FILE
					FileManagerT5.writeStrToFile(String.valueOf(Purchase.PurchaseID) + "", WSResult, context);
				} catch (Exception writeError) {
					// LOG THE ERROR
					LogHelper.logError("", QueuedPurchaseRequestUpdate.xorString(""), writeError);
				}
			}
		}
		// Purchase request failed/response was empty
		else {
			// Service unavailable
			success = false;
		}
		return success;
	}

	/**
	 * <p>
	 * Returns the purchase request credentials to the caller's handler.
	 * </p>
	 */
	protected static void returnPurchaseRequestCredentials() {
		try {
			Purchase.returnPurchaseRequestCredentials(Purchase.userHandler, Billing.purchaseID);
		} catch (Exception exp) {
			// DEBUG
			LogHelper.logError(PurchaseRequestAsyncTask.class.getSimpleName(), BillOptionsAvailableResultCodes.decodeString(""), exp);
		}
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean success = true;
		// Send purchase request and wait for response
		success = handlePurchaseResponse(context);
		return success;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPreExecute() {
		ProgressDialogHelper.showInitialPDialog(context);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Check if any error has been thrown
		try {
			// Dismiss the progress dialog
			ProgressDialogHelper.dismissInitialPDialog();
			// Intent for the T5 activity
			Intent intent = new Intent(context, T5Activity.class);
			boolean interBRPending = false;
			if (result) {
				// Display URL of the current bill option
				if (Billing.hasBillOptions() && Billing.getCurrentBillOption().display != null) {
					interBRPending = isValidUrl(Billing.getCurrentBillOption().display.loadURL);
				}
				// Display URL of the billing response
				else if (Billing.display != null) {
					interBRPending = isValidUrl(Billing.display.loadURL);
				}
				// Valid display URL found
				if (interBRPending) {
					intent.putExtra(EMPTY_STRING, true);
				}
				// Service unavailable
				else if (Billing.resultID <= 0) {
					intent.putExtra(EMPTY_STRING, true);
				}
				// Not required; start setting credentials
				else if (!Billing.required) {
					// Return credentials
					returnPurchaseRequestCredentials();
					intent.putExtra(EMPTY_STRING, true);
				}
			} else {
				// Buyer service not available
				intent.putExtra(EMPTY_STRING, true);
			}
			// Finish current context
			if (context instanceof T5Activity) {
				((Activity) context).finish();
			}
			// Start new activity
			context.startActivity(intent);
		} catch (Exception genExp) {
			// Return the credentials
			returnPurchaseRequestCredentials();
			// Log
			LogHelper.logError("", QueuedPurchaseRequestUpdate.xorString(""), genExp);
			// Show the unexpected error dialog
			new DialogUnexpectedError(context).show();
		}
	}

	private boolean isValidUrl(String u) {
		return !StringHelper.isEmpty(u) && URLUtil.isValidUrl(u);
	}
}
