/*
 * Authenticates purchases with a server in two modes. The game mode sets processing, prepares
 * polling times and starts an async task. checkAuthenticatePurchase then calls the web service and
 * stores the reply. By result id it shows failure or success, or reschedules itself with a growing
 * interval. The SDK mode runs on a looper thread or an async task and reports through a dialog or
 * returnResultSDK to a caller's handler. Both requests append an RSA-encrypted parameter string to
 * the deployment's service URL.
 */
package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

final class AuthenticatePurchase {
    /**
     * This flag is the basic way to know if we are currently authenticating a purchase.
     */
    protected static boolean processing = false;
	protected static boolean callByGame = false;
	/**
	 * Result ID of the last authenticate purchase response.
	 */
	protected static int resultID;

    protected static void startAuthenticatePurchaseV2(Context c) {
		processing = true;
		ProgressDialogHelper.dismissPendingPaymentPDialogV2();
		// The pending dialog is shown unless the instruction set has an empty step list; a missing
		// set or missing list still shows it.
		if (AuthenticatePurchaseJSON.instructionSet == null
				|| AuthenticatePurchaseJSON.instructionSet.instructionSetSteps == null
				|| AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.size() > 0)
			ProgressDialogHelper.showPendingPaymentPDialog(c,AuthenticatePurchaseJSON.getPendingText());
		LogHelper.logVerbose(JavaScriptInterface.decodeString(""), String.valueOf(Deployment.originalProcessingTime));
		AuthenticatePurchaseJSON.applyProcessingTimes();
		AuthenticatePurchaseHandler.setHandler(c);
		new AuthenticatePurchaseAsyncTask(c).execute();
	}

	static void checkAuthenticatePurchase(Context c) {
		LogHelper.logVerbose("AuthenticatePurchase", JavaScriptInterface.decodeString(""));
		String xmlResponse = null;
		// Skips the call while a T5Activity context is stopped; any other kind of context always
		// proceeds.
		if(!T5Activity.isStopped() || !(c instanceof T5Activity)) {
			LogHelper.logVerbose("AuthenticatePurchase", QueuedPurchaseRequestUpdate.xorString(""));
			xmlResponse = authenticatePurchaseWS(c);
			AuthenticatePurchaseJSON.parseAuthenticatePurchaseJson(xmlResponse);

			// Restoring the originals when both are zero keeps polling from staying at zero delay,
			// since doubling zero never grows.
			if (Deployment.processingTime == 0 && Deployment.processingTimeIntervals == 0){
				Deployment.processingTime = Deployment.originalProcessingTime;
				Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
			}

			// A reply of length 0 or 1 counts as no answer and goes to the retry branch.
			if (xmlResponse != null && xmlResponse.length() > 1) {
				try {
					FileManagerT5.writeStrToFile(JavaScriptInterface.decodeString("") + String.valueOf(Purchase.PurchaseID) + ".xml", xmlResponse, c);
				} catch (Exception e) {
					e.printStackTrace();
				}
				resultID = AuthenticatePurchaseJSON.resultID;
				// Negative ids are failures, 0 and 1 mean still pending, 2 is success, and any
				// other positive id does nothing further.
				if (resultID < 0) {
					ProgressDialogHelper.dismissPendingPaymentPDialog();
					ProgressDialogHelper.dismissPaymentProcessingPDialog();
					if (Purchase.showResult) {
						new DialogPurchaseFailure(c,AuthenticatePurchaseJSON.display).show();
					} else {
						Purchase.returnResult(c, resultID);
					}
				} else if (resultID == 0 || resultID == 1) {
					// Posts message 0 after the current interval, then doubles it while the double
					// stays under processingTime; with interval 2000 and time 10000 the delays run
					// 2000, 4000, 8000, then stay 8000 since 16000 is not below 10000.
					AuthenticatePurchaseHandler.getHandler().sendEmptyMessageDelayed(0, Deployment.processingTimeIntervals);
					if ((Deployment.processingTimeIntervals * 2) < Deployment.processingTime) {
						Deployment.processingTimeIntervals *= 2;
					}
				} else if (resultID == 2) {
					ProgressDialogHelper.dismissPendingPaymentPDialog();
					ProgressDialogHelper.dismissPaymentProcessingPDialog();
					if(Purchase.method.equalsIgnoreCase("PurchaseRequest")) {
						final Context context = c;
						Runnable r = new Runnable(){
							public void run() {
								new DialogPurchaseSuccess(context,AuthenticatePurchaseJSON.display).show();
							}
						};
						((Activity)c).runOnUiThread(r);
					} else {
						Purchase.returnResult(c, 2);
					}
				}
			} else {
				// A missing reply retries only for PurchaseRequest; other methods stop polling
				// without a result.
				if(Purchase.method.equalsIgnoreCase("PurchaseRequest")) {
					AuthenticatePurchaseHandler.getHandler().sendEmptyMessageDelayed(0, Deployment.processingTimeIntervals);
					if ((Deployment.processingTimeIntervals * 2) < Deployment.processingTime) {
						Deployment.processingTimeIntervals *= 2;
					}
				}
			}
		}
	}


    /**
     * Parses result code, display, good-user flag and text before moving to the UI thread; an
     * empty reply is reported as code 0 with no dialog.
     */
    private static void authenticateAndNotify(final Context c, final int backID,
										final boolean displayError, Handler msgHandler){
        try {
            String authenticateResultJSON;
            authenticateResultJSON = authenticatePurchaseWSSDK(c, backID, displayError);
            if (authenticateResultJSON != null && authenticateResultJSON.length() >= 1) {
                final int resultCode = AuthenticatePurchaseJSON.getResultID(authenticateResultJSON);
                final Handler handler = msgHandler;
                final int purchaseID = backID;
                final Display display = AuthenticatePurchaseJSON.getDisplay(authenticateResultJSON);
                final boolean good_user = AuthenticatePurchaseJSON.getGoodUser(authenticateResultJSON);
                final String description = AuthenticatePurchaseJSON.getClientDisplayText(authenticateResultJSON);
                Runnable r = new Runnable(){
                    public void run() {
                        // A dialog is shown only when errors are displayed and the code is 2 or
                        // negative; otherwise the result goes straight to the caller's handler.
                        if (displayError && (resultCode == 2 || resultCode < 0)) {
                            new DialogPurchaseSuccessSDK(c, display, resultCode, purchaseID, good_user, description, handler).show();
                        } else {
                            Purchase.returnResultSDK(c, resultCode, purchaseID, good_user, description, handler, "AuthenticatePurchase");
                        }
                    }
                };
                ((Activity)c).runOnUiThread(r);
            } else {
                Purchase.returnResultSDK(c, 0, backID, false, null, msgHandler, "AuthenticatePurchase");
            }
        } catch (Exception e){}
    }

	protected static void startAuthenticatePurchase(Context c) {
		processing = true;
		// Unlike the V2 start, this resets both processing times to the deployment originals
		// before polling begins.
		Deployment.processingTime = Deployment.originalProcessingTime;
		Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
		AuthenticatePurchaseHandler.setHandler(c);
		new AuthenticatePurchaseAsyncTask(c).execute();
	}

    protected static void authenticatePurchaseSDK(Context context, int backID, boolean displayError, Handler msgHandler) {
        if (!displayError) {
            final Context c = context;
            final int purchaseID = backID;
            final Handler handler = msgHandler;
            // Without error display the work runs on a new thread that prepares a Looper first;
            // loop() then blocks, serving that thread's messages.
            new Thread(){
                public void run() {
                    Looper.prepare();
                    authenticateAndNotify(c, purchaseID, false, handler);
                    Looper.loop();
                }
            }.start();
        } else {
            // With error display an async task does the authentication instead.
            new AuthenticatePurchaseSDKAsyncTask(context,msgHandler,backID,true,0).execute();
        }
    }

    protected static void initiateAuthenticatePurchase(Context context, int backID, boolean displayError, Handler msgHandler) {
        authenticatePurchaseSDK(context, backID, displayError, msgHandler);
    }

	protected static String authenticatePurchaseWSSDK(Context context, int backId, boolean displayError) {
		StringBuilder purchaseCodeFinalURL;
		String purchaseCodeRequestURL;
		String authenticatePurchaseData;
		String authenticatePurchaseEncoded;
		String authenticatePurchaseResponse;
        authenticatePurchaseResponse = null;


        try {
            StringHelper.setCurrPackageName(context.getPackageName());
            if (!StringHelper.localAPPLocation.contains("/files/"))
            {
                StringHelper.localAPPLocation += StringHelper.getCurrPackageName() + "/files/";
            }

            if(!DeploymentSDK.loaded) {
                DeploymentSDK.loadDeployment(context);
            }

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The reference id is stored under "RefID" plus the purchase id; 0 means none and
			// drops that parameter from the request.
			int refID = sp.getInt("RefID" + String.valueOf(backId), 0);
			purchaseCodeFinalURL = new StringBuilder().append(DeploymentSDK.serverURI).append(DeploymentSDK.authenticatePurchaseWS)
                    .append(QueuedPurchaseRequestUpdate.xorString(""))
                    .append(DeploymentSDK.UBAppID);
			// The back id and reference id parts are appended only when nonzero, so a zero id
			// leaves its key out entirely.
			authenticatePurchaseData = JavaScriptInterface.decodeString("")
                    + DeploymentSDK.SAK
                    + (backId != 0 ? new StringBuilder(QueuedPurchaseRequestUpdate.xorString("")).append(backId).toString() : "")
							+ (refID != 0 ? new StringBuilder(JavaScriptInterface.decodeString("")).append(refID).toString() : "")
					+ QueuedPurchaseRequestUpdate.xorString("")
					+ JavaScriptInterface.decodeString("");
			String rsa = Protector.rsaEncrypt(authenticatePurchaseData);
			authenticatePurchaseEncoded = QueuedPurchaseRequestUpdate.xorString("") + rsa;

			purchaseCodeRequestURL = authenticatePurchaseEncoded;

			// Only the encrypted payload follows the base service URL, built from server URI,
			// service path and app id.
			authenticatePurchaseResponse =  HTTPHelper.callURL(context,
                    new StringBuilder().insert(0, purchaseCodeFinalURL.toString()).append(purchaseCodeRequestURL)
					.toString());
		} catch (Exception e) {
		}
		return authenticatePurchaseResponse;
	}

	protected static String authenticatePurchaseWS(Context context)
	{
		StringBuilder purchaseCodeFinalURL;
		String purchaseCodeRequestURL;
		String authenticatePurchaseData;
		String authenticatePurchaseResponse;
        int billOptID = 0;
		authenticatePurchaseResponse = null;

		try {
			// Re-reads the stored billing file for the purchase to find the current bill option;
			// its id is sent only when positive.
			Billing.parseJSON(FileManagerT5.readFile(String.valueOf(Purchase.PurchaseID) + ".xml"));
			if (Billing.hasBillOptions())
			    billOptID = Billing.getCurrentBillOption().billOptionID;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			int refID = sp.getInt("RefID" + String.valueOf(Purchase.PurchaseID), 0);
			purchaseCodeFinalURL = new StringBuilder().insert(0, Deployment.serverURI)
                    .append(Deployment.authenticatePurchaseWS).append(QueuedPurchaseRequestUpdate.xorString(""))
					.append(Deployment.UBAppID);
			// Same layout as the SDK request, plus the bill option id and a fixed false value near
			// the end.
			authenticatePurchaseData = new StringBuilder(JavaScriptInterface.decodeString(""))
				    .append(Deployment.SAK)
                    .append(billOptID > 0 ? new StringBuilder(QueuedPurchaseRequestUpdate.xorString("")).append(billOptID).toString(): "")
					.append(Purchase.PurchaseID != 0 ? new StringBuilder(JavaScriptInterface.decodeString("")).append(Purchase.PurchaseID).toString() : "")
					.append(refID != 0 ? new StringBuilder(QueuedPurchaseRequestUpdate.xorString("")).append(refID).toString() : "")
					.append(JavaScriptInterface.decodeString(""))
					.append(false).append(QueuedPurchaseRequestUpdate.xorString("")).toString();

			purchaseCodeRequestURL = new StringBuilder(JavaScriptInterface.decodeString(""))
				    .append(Protector.rsaEncrypt(authenticatePurchaseData)).toString();

			authenticatePurchaseResponse =  HTTPHelper.callURL(context, purchaseCodeFinalURL.append(purchaseCodeRequestURL)
					.toString());
		} catch (Exception e) {
		}
		return authenticatePurchaseResponse;
	}
}
