/*
 * Reports a failed purchase. When Purchase.showResult is set, the dialog shows the server's
 * message, title and icon with one neutral button. Clicking that button, or failing to create the
 * dialog, runs finishWithFailure. finishWithFailure deletes the purchase's two local XML files and
 * returns AuthenticatePurchase.resultID to the game. When showResult is false,
 * initializeAlertDialog does that cleanup and returns immediately, and the builder gets no
 * buttons.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;

final class DialogPurchaseFailure extends DialogBase {

	private final Display display;

	DialogPurchaseFailure(final Context context, final Display display) {
		super(context);
		this.display = display;
	}

	@Override
	protected void onDialogCreateError() {
		finishWithFailure(getContext());

	}

	@Override
	protected void initializeAlertDialog() {

		// When showResult is off, no dialog content is set and the result goes straight back to
		// the game.
		if (Purchase.showResult) {
			String message = display.displayText1;
			if ((message != null) && (display.displayText2 != null)) {
				message += "" + display.displayText2;
			}
			if (message == null) {
				message = UIText.getPurchaseFailure();
			}

			// Plain setMessage, so unlike the pending dialog, markup is not rendered.
			mAlertDialog.setMessage(message);

			if (display.bannerImageID == 1) {
				mAlertDialog.setIcon(display.bannerImageDrawable);
				if (display.title != null) {
					if (display.title.length() > 0) {
						mAlertDialog.setTitle(display.title);
					} else {
						mAlertDialog.setTitle(StringHelper.getApplicationName());
					}
				} else {
					mAlertDialog.setTitle(T5Buyer.decodeString(""));
				}
			} else if (display.title != null) {
				if (display.title.length() > 0) {
					mAlertDialog.setTitle(display.title);
				} else {
					mAlertDialog.setTitle(StringHelper.getApplicationName());
				}
			}

		} else {
			FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
			// Two files are cleared per purchase: "<PurchaseID>.xml" and a prefixed variant of the
			// same name.
			FileManagerT5.deleteLocalFile(QueuedPurchaseRequestUpdate.xorString("")
					+ Purchase.PurchaseID + ".xml");
			Purchase.returnResult(getContext(), AuthenticatePurchase.resultID);
		}

	}

	/**
	 * Shared by the button click and the create-error path, so both end the flow the same way.
	 */
	private static void finishWithFailure(final Context context) {
		FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
		FileManagerT5.deleteLocalFile(QueuedPurchaseRequestUpdate.xorString("")
				+ Purchase.PurchaseID + ".xml");
		Purchase.returnResult(context, AuthenticatePurchase.resultID);
	}

	@Override
	protected void initializeDialogBuilder() {
		if (Purchase.showResult) {

			String ok = UIText.getBlankText();
			// Uses the first server button's text when it is non-empty, and the default label when
			// buttons is null or the text is blank.
			if ((display.buttons != null) && StringHelper.notEmpty(display.buttons[0].text)) {
				ok = display.buttons[0].text;
			}

			builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					try {
						mAlertDialog.dismiss();
					} catch (final Exception e) {
					}
					finishWithFailure(getContext());
				}
			});

			// prevents back button from closing the dialog
			builder.setCancelable(false);
		}
	}
}
