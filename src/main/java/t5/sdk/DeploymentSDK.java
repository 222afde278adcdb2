package t5.sdk;

import android.content.Context;

/**
 * The deployment used by the authenticate purchase requests the game makes,
 * read from the SDK deployment file by DeploymentXMLHandlerSDK.
 */
final class DeploymentSDK {
	private static final String TAG = "DeploymentSDK";

	/**
	 * Separate from Deployment.loaded, so one file may load while the other fails.
	 */
	protected static boolean loaded = false;

	protected static String SDKVersion;
	protected static String UBAppID;
	protected static String campaign;
	protected static String serverURI;
	protected static String authenticatePurchaseWS;
	protected static String developerID;
	protected static String SAK;
	protected static String billOptionsAvailableWS;
	protected static String tierInfoRequestWS;

	protected static int channelID;
	protected static int deploymentID;
	/**
	 * Both values are milliseconds: AuthenticatePurchaseSDKAsyncTask passes the interval to
	 * postDelayed.
	 */
	protected static int processingTimeIntervals;
	protected static int processingTimeIntervalMax;

	/**
	 * Reads the SDK deployment file; leaves loaded false if it cannot be read.
	 */
	protected static void loadDeployment(Context context) {
		try {
			// Parsed with the same reader setup as the main deployment file.
			Deployment.parse(StringHelper.localAPPLocation + T5BillOptionTypes.decodeString(""), new DeploymentXMLHandlerSDK());
			loaded = true;
		} catch (Exception e) {
			loaded = false;
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
		}
	}

	private DeploymentSDK() {
	}
}
