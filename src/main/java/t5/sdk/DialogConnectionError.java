/*
 * Shows a retry/cancel dialog after a purchase request fails to connect. Retry deletes the local
 * file named after the purchase ID with ".xml" and starts the purchase request again. Cancel
 * returns the request credentials, sends a -902 update for the purchase with no bill option ID,
 * and returns -100 to the game. A build failure is ignored, so in that case no result reaches the
 * game.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

	final class DialogConnectionError extends DialogBase
	{
        private void retryPurchaseRequest()
        {
            // The file name is Purchase.PurchaseID followed by ".xml", removed before the request
            // restarts.
            FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
            PurchaseRequest.startPurchaseRequest(getContext());
        }

        private void abortPurchase()
        {
            PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();

            // The server receives -902 while the game receives -100.
            new PurchaseRequestUpdate(getContext(), -902, null, null, null, null, null, null, Purchase.PurchaseID).execute();

            Purchase.returnResult(getContext(), -100);
        }

        @Override
        protected void initializeDialogBuilder()
        {
            builder.setPositiveButton(UIText.getRetry(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // A failed dismiss is ignored and the retry still runs.
                        mAlertDialog.dismiss();
                    } catch (Exception ExceptionObj)
                    {
                    }

                    retryPurchaseRequest();
                }
            });

            builder.setNegativeButton(UIText.getCancel(), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        mAlertDialog.dismiss();
                    } catch (Exception ExceptionObj)
                    {
                    }

                    abortPurchase();
                }
            });

            // The back key cannot close the dialog; only Retry or Cancel can.
            builder.setCancelable(false);
        }

        DialogConnectionError(Context context)
        {
            super(context);
        }

        /**
         * Left empty, so a build failure shows nothing and returns no result.
         */
        @Override
        protected void onDialogCreateError()
        {
        }

        @Override
        protected void initializeAlertDialog()
        {
            mAlertDialog.setTitle(StringHelper.getApplicationName());
            mAlertDialog.setMessage(UIText.getConnectionErrorRetry());
            mAlertDialog.setIcon(IconManager.getIcon());
        }
    }
