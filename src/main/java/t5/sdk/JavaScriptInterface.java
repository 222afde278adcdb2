/*
 * Connects a billing web page to the purchase flow by holding the display JSON, reporting the app
 * title and icon, and turning page actions into SDK calls. cancel and execute first hide the
 * WebView, then branch on Billing.hasBillOptions and on whether a step handler was supplied.
 */
package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

public class JavaScriptInterface {
    private static final String TAG = "JavaScriptInterface";
    protected final Context mContext;
    protected final WebView mWebView;
    protected String mBillingJSON;
    private boolean loaded;
    private InstructionSetStepHandler stepHandler;

    /**
     * Instantiate class with the given billing JSON
     */
    public JavaScriptInterface(Context context, String billingJSON, WebView webView)
    {
        mContext = context;
        mBillingJSON = billingJSON;
        mWebView = webView;
    }

    /**
     * Instantiate class with a step handler whose step display is shown
     */
    public JavaScriptInterface(Context context,
                               InstructionSetStepHandler stepHandler, WebView webView)
    {
        mContext = context;
        this.stepHandler = stepHandler;
        try {
            // Any null in the chain from handler to display leaves mBillingJSON null, so
            // getDisplaySettings then returns null.
            mBillingJSON = stepHandler.getInstructionSetStep().display.displayJSONString;
        } catch (NullPointerException npe) {
            // the step may have no display
        }
        mWebView = webView;
    }

    /**
     * Posts the change to the UI thread, so other threads can call this, but the cast fails unless
     * mContext is an Activity.
     */
    protected void hideWebView()
    {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Without bill options the stored Billing.resultID is returned. With them and no step handler,
     * an update with code -902 is sent for the current bill option and -902 is returned; otherwise
     * the handler handles the cancel.
     */
    public void cancel()
    {
        hideWebView();
        if (!Billing.hasBillOptions()) {
            PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();
            Purchase.returnResult(mContext, Billing.resultID);
        } else {
            if (stepHandler == null) {
                PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();
                PurchaseRequestUpdate requestUpdate = new PurchaseRequestUpdate(
                        mContext, -902, null, null,
                        null, null, null,
                        Billing.getCurrentBillOption().billOptionID, Purchase.PurchaseID);
                requestUpdate.execute();
                Purchase.returnResult(mContext, -902);
            } else {
                stepHandler.userCancel(mContext);
            }
        }
    }

    public void retry()
    {
        // Removes the file named after the purchase ID, for example 42.xml for ID 42, before
        // restarting the request with callByGame cleared.
        FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
        PurchaseRequest.callByGame = false;
        PurchaseRequest.startPurchaseRequest(mContext);
    }

    public boolean isAuthenticatePurchaseDisplay()
    {
        return false;
    }

    public void setLoaded(boolean value)
    {
        loaded = value;
    }

    public void execute()
    {
        hideWebView();
        // With no bill options the flow falls back to retry; otherwise a new handler is built from
        // Billing.localJSON unless one was supplied.
        if (Billing.hasBillOptions()) {
            if (stepHandler == null) {
                PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();
                new InstructionSetStepHandler(
                        Billing.localJSON).showDisplayAndExecuteInstructionSetStep(mContext);
            } else {
                stepHandler.executeInstructionSetStepWithProgressDialogue(mContext);
            }
        } else {
            retry();
        }
    }

    public String getAppTitle()
    {
        PackageManager packageManager = mContext
                .getApplicationContext().getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = packageManager.getApplicationInfo(
                    mContext.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the title falls back to the decoded constant instead of
            // throwing.
            ai = null;
        }
        return (String) (ai != null ? packageManager
                .getApplicationLabel(ai) : decodeString(""));
    }

    public String getAppIconLocation()
    {
        return IconManager.getIconName();
    }

    public boolean isLoaded() { return loaded; }

    public String getFallBackDisplayText()
    {
        return "";
    }

    public String getFallBackButtonText(String name)
    {
        return "";
    }

    public String getDisplaySettings() {
        return mBillingJSON;
    }

    public static String decode(final String s) {
        return s;
    }

    /**
     * Walks from the last character backwards, XORing characters alternately with 0x56 and '_'
     * (0x5F). For three characters, index 2 uses 0x56, index 1 uses 0x5F and index 0 uses 0x56,
     * and because XOR undoes itself, a second pass returns the input.
     */
    public static String decodeString(final String s) {
        final int length = s.length();
        final char[] array = new char[length];
        int n = length - 1;
        while (n >= 0) {
            array[n] = (char) (s.charAt(n) ^ '\u0056');
            --n;
            if (n < 0) {
                break;
            }
            array[n] = (char) (s.charAt(n) ^ '_');
            --n;
        }
        return new String(array);
    }
}
