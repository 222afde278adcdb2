package t5.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Class with methods that have a device dependency.
 * 
 * 
 */

final class DeviceHelper {

	/**
	 * If we are looking for a Mobile switch the device toggles off wifi, for a
	 * WiFi switch it toggles WiFi on and looks at the Active Network to delay
	 * until either the bearer is switched or the timeout is met.
	 */
	protected static boolean bearerSwitch(Context context, String desiredBearer, long timeout) {
		
		boolean returnState = true;
		// result of toggling WiFi, returned if waiting for the new bearer fails
		boolean switchBearers = false;
		
		try {
			long millStart = System.currentTimeMillis();
			long millNow = System.currentTimeMillis();
			final long millTimeout = (timeout == 0) ? Deployment.bearerSwitchProcessingTime : timeout;
			
			LogHelper.logInfo( 
				QueuedPurchaseRequestUpdate.decode(""), 
				JavaScriptInterface.decode("") + millNow + QueuedPurchaseRequestUpdate.decode("") + millStart + JavaScriptInterface.decode("") + millTimeout);

			if (!(desiredBearer.equalsIgnoreCase(whatIsMyConnection(context)))) {

				String targetBearer;
				if (desiredBearer.equalsIgnoreCase(AppConstants.GSM)) {
					// flip WiFi off
					switchBearers = setWifiState(context, false);
					targetBearer = AppConstants.GSM;
					for (String str = whatIsMyConnection(context); (millNow - millStart) <= millTimeout
							&& switchBearers
							&& (str == null || !str.equalsIgnoreCase(AppConstants.GSM)); str = whatIsMyConnection(context), millNow = System.currentTimeMillis()) {
					}
				} else {
					// flip WiFi On
					switchBearers = setWifiState(context, true);
					targetBearer = AppConstants.WIFI;
					for (String str = whatIsMyConnection(context); (millNow - millStart) <= millTimeout
							&& switchBearers
							&& (str == null || !str.equalsIgnoreCase(AppConstants.WIFI)); str = whatIsMyConnection(context), millNow = System.currentTimeMillis()) {
					}
				}

				Thread.sleep(500);

				if (whatIsMyConnection(context) != null
						&& whatIsMyConnection(context).equalsIgnoreCase(
								targetBearer)) {
					returnState = true;
				} else {
					returnState = false;
				}
			}

		} catch (Exception e) {
			LogHelper.logError( 
				QueuedPurchaseRequestUpdate.decode(""), 
				JavaScriptInterface.decode(""),
				e);
			returnState = switchBearers;
		}

		return returnState;
	}

	/**
	 * Checks the active network to determine whether our current bearer is GSM
	 * or WiFi. If an error or no network will be identified null is returned.
	 */
	protected static String whatIsMyConnection(Context context) {

		String returnValue = null;
		String strGSM = JavaScriptInterface.decode("");
		String strWiFi = QueuedPurchaseRequestUpdate.decode("");

		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(JavaScriptInterface.decode(""));

			NetworkInfo info = cm.getActiveNetworkInfo();

			if (info == null) {
				return returnValue;
			}

			int netType = info.getType();

			if (netType == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
				returnValue = strWiFi;
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& info.isConnected()) {
				returnValue = strGSM;
			}
		} catch (Exception e) {
			LogHelper.logError( 
				QueuedPurchaseRequestUpdate.decode(""), 
				JavaScriptInterface.decode(""),
				e);
		}

		return returnValue;
	}

	/**
	 * Turns WiFi on or off.
	 * 
	 * @param context
	 * @param enableDisable
	 *            true to enable wifi, false to disable wifi
	 * @return true if the state was set, false on error, the requested state
	 *         if there is no WifiManager.
	 */
	private static boolean setWifiState(Context context, boolean enableDisable) {

		boolean returnStatus = enableDisable;

		try {
			WifiManager wiFiManager = (WifiManager) context
					.getSystemService(QueuedPurchaseRequestUpdate.decode(""));
			if (wiFiManager != null && wiFiManager.isWifiEnabled()) {
				wiFiManager.setWifiEnabled(enableDisable);
				returnStatus = true;
			} else if (wiFiManager != null) {
				wiFiManager.setWifiEnabled(enableDisable);
				returnStatus = true;
			}
		} catch (Exception e) {
			LogHelper.logError( 
				JavaScriptInterface.decode(""), 
				QueuedPurchaseRequestUpdate.decode(""),
				e);
			returnStatus = false;
		}

		return returnStatus;
	}

	/**
	 * From the release version get the SDK int value.
	 * 
	 * @return 1, 2 or 3 for the matched release prefixes, otherwise SDK_INT;
	 *         0 on error.
	 */
	protected static int getSDKInt() {

		int returnValue = 0;
		try {
			if (android.os.Build.VERSION.RELEASE.startsWith(QueuedPurchaseRequestUpdate.decode(""))) {
				returnValue = 1;
			} else if (android.os.Build.VERSION.RELEASE.startsWith(JavaScriptInterface.decode(""))) {
				returnValue = 2;
			} else if (android.os.Build.VERSION.RELEASE.startsWith(QueuedPurchaseRequestUpdate.decode(""))) {
				returnValue = 3;
			} else {
				returnValue = android.os.Build.VERSION.SDK_INT;
			}
		} catch (Exception e) {
			// will return 0
		}
		return returnValue;
	}

	/**
	 * Return the name of the first Account of the configured type or null.
	 * 
	 * @param context
	 * @return Account name or null
	 */
	protected static String getAccount(Context context) {
		String returnValue = null;

		try {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager
					.getAccountsByType(JavaScriptInterface.decode(""));
			if (accounts != null && accounts.length > 0) {
				returnValue = accounts[0].name.trim();
			}
		} catch (Exception e) {

		}

		return returnValue;
	}

}
