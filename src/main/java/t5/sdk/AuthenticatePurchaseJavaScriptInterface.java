package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/**
 * This class provides buttons for the pending/result js files and handles the
 * processing/cancelling which happens when the buttons are clicked.
 */
public class AuthenticatePurchaseJavaScriptInterface extends JavaScriptInterface {
  
  /**
   * Returns the default display text for the current result of the AuthenticatePurchase method call.
   * @return The fallback text for a failed, successful or still processing purchase, or a blank string.
   */
  @Override public String getFallBackDisplayText() {
    String displayText = "";
    try {
      if (AuthenticatePurchase.resultID < 0) {
        displayText = UIText.getPurchaseFailure();
      } else if (AuthenticatePurchase.resultID == 2) {
        displayText = UIText.getPurchaseSuccess();
      } else if (AuthenticatePurchaseJSON.receivedAtLeastOneResponse) {
        displayText = UIText.getStillProcessing();
      }
    } catch (final Exception ignore) {}
    return displayText;
  }

  /** Returns the fallback text for the named button while the purchase is still processing.
   * @param name the button name, 'Execute' or 'Cancel'.
   * @return The button text, the blank text for a finished purchase, or a blank string.
   */
  @Override public String getFallBackButtonText(final String name) {
    String displayText = "";
    try {
      // Finished purchases receive the blank text.
      if (AuthenticatePurchase.resultID < 0 || AuthenticatePurchase.resultID == 2) {
    	  displayText = UIText.getBlankText();
      } else if (AuthenticatePurchaseJSON.receivedAtLeastOneResponse) {
        if (name.equalsIgnoreCase("Execute")) {
          displayText = UIText.getWaitMore();
        } else if (name.equalsIgnoreCase("Cancel")) {
          displayText = UIText.getBackToGame();
        }
      }
    } catch (final Exception ignore) {}
    return displayText;
  }
  
  /**
   * If the purchase is still processing then it starts the next request
   * otherwise redirects the user back to the app.
   */
  @Override public void execute() {
    hideWebView();
    if (AuthenticatePurchase.resultID < 0 || AuthenticatePurchase.resultID == 2) {
  	  // Remove the stored response files for this purchase.
  	  FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
  	  FileManagerT5.deleteLocalFile(T5Buyer.decodeString("") + Purchase.PurchaseID + ".xml");
  	  Purchase.returnResult(mContext, AuthenticatePurchase.resultID);
  	} else if (AuthenticatePurchaseJSON.receivedAtLeastOneResponse) {
      Deployment.processingTime 			 = Deployment.originalProcessingTime;
      Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
      ((Activity) mContext).runOnUiThread(new Runnable() {
        @Override public void run() {
        	if (AuthenticatePurchaseJSON.hasInstructionSteps()) {
        		new InstructionSetStepHandler(AuthenticatePurchaseJSON.instructionSet.instructionSetSteps).
     							showDisplayAndExecuteInstructionSetStep(mContext);
        	} else {
        		AuthenticatePurchase.startAuthenticatePurchaseV2(mContext);
        	}
        }
      });
    } else if (!DialogAuthenticatePurchaseConnectionError.isShowing) {
			new DialogAuthenticatePurchaseConnectionError(mContext).show();
		}
  }
  
  /**
   * Hides the web view and sends the user back into the game with whatever result is currently 
   * set in the static variables.
   */
  @Override public void cancel() {
    hideWebView();
    Purchase.returnResult(mContext, AuthenticatePurchase.resultID);
  }

  @Override public boolean isAuthenticatePurchaseDisplay() {
    return true;
  }

	/*
	 * (non-Javadoc)
	 * @see t5.sdk.JavaScriptInterface#JavaScriptInterface(Context, String, WebView)
	 */
  public AuthenticatePurchaseJavaScriptInterface(final Context context, final String displayJSON, final WebView webView) {
      super(context, displayJSON, webView);
  }
}
