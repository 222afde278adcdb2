/*
 * Shows a dialog when no bill option can be offered, optionally customised by a display section
 * parsed from the "Billing" object of a server reply. initializeDialogBuilder reads that display
 * through JSONHelper.getISDisplay and picks its buttons, falling back to Retry/Cancel.
 * initializeAlertDialog then builds the HTML message, the title and the icon from the same
 * display, so it relies on show() calling the builder step first. An Execute button restarts the
 * purchase request as one not called by the game; any other button returns the credentials and
 * Billing.resultID.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

	final class DialogNoBillOption extends DialogBase
	{
        private static final String TAG = "DialogNoBillOption";
        /**
         * Filled by initializeDialogBuilder; until then it is null.
         */
        private Display display = null;
        /**
         * Set only by the reply constructor; the one-argument constructor leaves it null.
         */
        private JSONObject billingJson = null;
        private BillingDisplayButton positiveButton;
        private BillingDisplayButton negativeButton;

        protected void initializeAlertDialog()
        {
            final String displayText = buildMessage();
            TextView displayTextView = new TextView(getContext());
            displayTextView.setText(Html.fromHtml(displayText));

            mAlertDialog.setView(displayTextView);

            // With no display, the application name and the default icon are used.
            if (display == null)
            {
                mAlertDialog.setTitle(StringHelper.getApplicationName());
                mAlertDialog.setIcon(IconManager.getIcon());
            }
            else
            {
                // if there is a banner use it as the icon
                if (display.bannerImageID == 1)
                {
                    // Downloads the banner from its URL while the dialog is being built; any
                    // failure falls back to the default icon.
                    mAlertDialog.setIcon(loadBannerDrawable(getContext()));

                    // With a banner, a non-empty title is used, an empty one falls back to the
                    // application name, and a null title gets a separately decoded string.
                    if (display.title != null)
                    {
                        if (display.title.length() > 0)
                            mAlertDialog.setTitle(display.title);
                        else
                            mAlertDialog.setTitle(StringHelper.getApplicationName());
                    }
                    else
                        mAlertDialog.setTitle(QueuedPurchaseRequestUpdate.xorString(""));
                }
                else // banner is not available
                {
                    // Without a banner, a title of more than one character is used, a shorter one
                    // falls back to the application name, and a null title sets none.
                    if (display.title != null)
                    {
                        if (display.title.length() > 1)
                            mAlertDialog.setTitle(Billing.getCurrentBillOption().display.title);
                        else
                            mAlertDialog.setTitle(StringHelper.getApplicationName());
                    }
                }
            }


            // Makes links in the HTML message respond to taps.
            displayTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }


        private void loadButtons()
        {
            // Configured buttons are used only when there are exactly two; one or three configured
            // buttons, for example, all give the default Retry and Cancel pair.
            if (display != null && display.buttons != null && display.buttons.length == 2)
            {
                positiveButton = display.buttons[0];
                negativeButton = display.buttons[1];
            }
            else
            {
                // The "Execute" type makes handleButtonClick restart the purchase, while "Cancel"
                // leads to the default result.
                positiveButton = new BillingDisplayButton(1, "Execute", UIText.getRetry(), null, 0);
                negativeButton = new BillingDisplayButton(2, "Cancel", UIText.getCancel(), null, 0);
            }
        }

        /**
         * Joins the texts like the accept dialog (both present gives text1 then text2, with no
         * separator), but falls back to the no-bill-option text; it returns null only if an
         * exception is caught.
         */
        private String buildMessage()
        {
            String returnString = null;

            try
            {
                if (display != null)
                {
                    if (display.displayText1 != null || display.displayText2 != null)
                    {
                        if (display.displayText1 == null)
                            returnString = display.displayText2;
                        else if (display.displayText2 == null)
                            returnString = display.displayText1;
                        else
                            returnString = display.displayText1 + "" + display.displayText2;
                    }
                    else
                        returnString = UIText.getNoBillOption();
                }
                else
                    returnString = UIText.getNoBillOption();
            }
            catch (Exception e)
            {
                LogHelper.logError(TAG, QueuedPurchaseRequestUpdate.xorString(""), e);
            }

            return returnString;
        }

        protected void initializeDialogBuilder()
        {
            // The display is parsed again on every show(), so a repeated show re-reads it.
            display = JSONHelper.getISDisplay(getContext(), billingJson);
            loadButtons();

            builder.setPositiveButton(positiveButton.text, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        mAlertDialog.dismiss();
                    } catch (Exception e)
                    {
                        LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
                    }

                    handleButtonClick(positiveButton);
                }
            });


            builder.setNegativeButton(negativeButton.text, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        mAlertDialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        LogHelper.logError(TAG, Result.decodeString(""), e);
                    }

                    handleButtonClick(negativeButton);
                }
            });

            // The back key cannot close the dialog, so a button click always ends in
            // handleButtonClick.
            builder.setCancelable(false);
        }

        private void finishWithDefaultResult() {
            PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();
            Purchase.returnResult(getContext(), Billing.resultID);
        }

        /**
         * Only an Execute type restarts, matched ignoring case; a null button or any other type,
         * including BillOption or URI, ends the purchase with Billing.resultID.
         */
        private void handleButtonClick(BillingDisplayButton button)
        {
            if (button != null && button.type.equalsIgnoreCase("Execute"))
                restartPurchase();
            else
                finishWithDefaultResult();

        }

        public DialogNoBillOption(Context context, String reply)
        {
            super(context);

            try
            {
                // Only the nested "Billing" object is kept; optJSONObject gives null when it is
                // absent, the same result as a parse failure.
                billingJson = new JSONObject(reply);
                billingJson = billingJson.optJSONObject("Billing");
            }
            catch (JSONException e)
            {
                LogHelper.logError(TAG, BillOptionsAvailableResultCodes.decodeString(""), e);
                billingJson = null;
            }
        }

        public DialogNoBillOption(Context context)
        {
            super(context);

            positiveButton = null;
            negativeButton = null;
        }

        /**
         * Opens an HTTP connection to bannerImageURL and decodes the stream into a bitmap; a
         * missing display or URL, or any exception, returns the default icon.
         */
        private Drawable loadBannerDrawable(Context context)
        {
            Drawable result;

            try
            {
                if (display != null && display.bannerImageURL != null)
                {
                    HttpURLConnection conn = (HttpURLConnection) new URL(display.bannerImageURL).openConnection();
                    conn.connect();
                    Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());

                    result = new BitmapDrawable(context.getResources(), bitmap);
                }
                else
                    result = IconManager.getIcon();
            }
            catch (Exception ExceptionObj)
            {
                result = IconManager.getIcon();
            }

            return result;
        }

        /**
         * Left empty, so a build failure shows nothing and returns no result.
         */
        @Override
        protected void onDialogCreateError()
        {
        }

        private void restartPurchase()
        {
            FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
            // Marks the restarted request as not started by the game before starting it.
            PurchaseRequest.callByGame = false;
            PurchaseRequest.startPurchaseRequest(getContext());
        }
    }
