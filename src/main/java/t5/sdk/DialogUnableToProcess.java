/*
 * Tells the user billing could not be processed and offers Retry or Cancel. The title, message and
 * icon are fixed and do not come from a Display. Retry deletes the purchase's local XML file and
 * restarts the purchase request as not called by the game. Cancel returns result code -903. A
 * create error does nothing, so no result is returned on that path.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

final class DialogUnableToProcess extends DialogBase {

	private static void returnUnableError(final Context context) {
		// The fixed code -903 is what the game receives when the user cancels.
		Purchase.returnResult(context, -903);
	}

	@Override
	protected void initializeAlertDialog() {
		mAlertDialog.setTitle(StringHelper.getApplicationName());
		mAlertDialog.setMessage(UIText.getUnableToProcessBilling());
		mAlertDialog.setIcon(IconManager.getIcon());
	}

	@Override
	protected void initializeDialogBuilder() throws Exception {
		builder.setPositiveButton(UIText.getRetry(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				try {
					mAlertDialog.dismiss();
				} catch (final Exception e) {
				}
				retryPurchase(getContext());

			}
		});

		builder.setNegativeButton(UIText.getCancel(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				try {
					mAlertDialog.dismiss();
				} catch (final Exception e) {
				}
				returnUnableError(getContext());
			}
		});

		// Without this, the back button could close the dialog without returning any result.
		builder.setCancelable(false);
	}

	// Handle retry purchase
	private static void retryPurchase(final Context context) {
		// Only the plain "<PurchaseID>.xml" file is cleared here; the prefixed variant the result
		// dialogs also delete is left alone.
		FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
		// The restarted request is marked as started by the SDK instead of by the game.
		PurchaseRequest.callByGame = false;
		PurchaseRequest.startPurchaseRequest(context);
	}

	DialogUnableToProcess(final Context context) {
		super(context);
	}

	@Override
	protected void onDialogCreateError() {

	}
}
