/*
 * Shows a retry/back-to-game dialog when purchase authentication returns an error. Retry resets
 * Deployment's processing time and interval to their originals, shows the pending-payment progress
 * dialog and restarts authentication through AuthenticatePurchase.startAuthenticatePurchaseV2.
 * Back to game returns AuthenticatePurchase.resultID to the game. If the dialog cannot be built,
 * the game receives AuthenticatePurchaseJSON.resultID at once, so a result still arrives without
 * any user input.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

	final class DialogAuthenticatePurchaseError extends DialogBase
	{
        @Override
        protected void onDialogCreateError()
        {
            Purchase.returnResult(getContext(), AuthenticatePurchaseJSON.resultID);
        }

        @Override
        protected void initializeDialogBuilder() throws Exception
        {
            // A failed dismiss is logged and the retry still runs.
            builder.setPositiveButton(UIText.getRetry(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        mAlertDialog.dismiss();
                    }
                    catch (Exception ExceptionObj) { LogHelper.logError(TAG, QueuedPurchaseRequestUpdate.xorString(""), ExceptionObj); }

                    retryAuthenticatePurchase();
                }
            });

            // A failed dismiss is logged and the result is still returned.
            builder.setNegativeButton(UIText.getBackToGame(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        mAlertDialog.dismiss();
                    }
                    catch (Exception ExceptionObj) { LogHelper.logError(TAG, BillOptionsAvailableResultCodes.decodeString(""), ExceptionObj); }

                    cancelAuthenticatePurchase();
                }
            });

            // The back key cannot close the dialog; one of the two buttons must be chosen.
            builder.setCancelable(false);
        }


        @Override
        protected void initializeAlertDialog()
        {
            mAlertDialog.setTitle(StringHelper.getApplicationName());
            mAlertDialog.setMessage(UIText.getAuthenticatePurchaseError());
            mAlertDialog.setIcon(IconManager.getIcon());
        }

        protected DialogAuthenticatePurchaseError(Context context)
        {
            super(context);
        }

        private void retryAuthenticatePurchase()
        {
            // The new attempt starts from the original processing time and interval.
            Deployment.processingTime = Deployment.originalProcessingTime;
            Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;

            ProgressDialogHelper.showPendingPaymentPDialog(getContext(), null);
            AuthenticatePurchase.startAuthenticatePurchaseV2(getContext());
        }

        private void cancelAuthenticatePurchase()
        {
            Purchase.returnResult(getContext(), AuthenticatePurchase.resultID);
        }
    }
