/*
 * Shows a retry/cancel dialog when authenticating a purchase fails to connect, and exposes through
 * the static isShowing flag whether one is up. The flag is set in the constructor and cleared by
 * either button or by a build failure. Retry resets Deployment's processing time and interval to
 * their original values, shows the pending-payment progress dialog and starts a new
 * AuthenticatePurchaseAsyncTask; Cancel returns result 0 to the game.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

	final class DialogAuthenticatePurchaseConnectionError extends DialogBase
	{
        /**
         * Shared by all instances; it reads true from construction, before show() is called, until
         * a button is pressed or building fails.
         */
        protected static boolean isShowing = false;

        @Override
        protected void onDialogCreateError()
        {
            isShowing = false;
        }

        DialogAuthenticatePurchaseConnectionError(Context context)
        {
            super(context);

            isShowing = true;
        }

        private void cancelAuthentication()
        {
            isShowing = false;

            Purchase.returnResult(getContext(), 0);
        }

        private void retryAuthentication()
        {
            isShowing = false;

            // The new attempt starts from the original processing time and interval instead of
            // whatever the last attempt left.
            Deployment.processingTime = Deployment.originalProcessingTime;
            Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;

            ProgressDialogHelper.showPendingPaymentPDialog(getContext(), null);
            new AuthenticatePurchaseAsyncTask(getContext()).execute();
        }

        @Override
        protected void initializeDialogBuilder()
        {
            {
                // A failed dismiss is only logged; the retry runs either way.
                builder.setPositiveButton(UIText.getRetry(), new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        mAlertDialog.dismiss();
                    }
                    catch (Exception ExceptionObj) { LogHelper.logError(TAG, BillOptionsAvailableResultCodes.decodeString(""), ExceptionObj); }

                    retryAuthentication();
                }
            });
            }

            // As with Retry, a failed dismiss is logged and cancelling still proceeds.
            builder.setNegativeButton(UIText.getCancel(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        mAlertDialog.dismiss();
                    }
                    catch (Exception ExceptionObj) { LogHelper.logError(TAG, QueuedPurchaseRequestUpdate.xorString(""), ExceptionObj); }

                    cancelAuthentication();
                }
            });

            // The back key cannot close the dialog, so isShowing is cleared only through a button
            // or a build error.
            builder.setCancelable(false);
        }


        @Override
        protected void initializeAlertDialog()
        {
            mAlertDialog.setTitle(StringHelper.getApplicationName());
            mAlertDialog.setMessage(UIText.getAuthenticatePurchaseConnectionError());
            mAlertDialog.setIcon(IconManager.getIcon());
        }
    }
