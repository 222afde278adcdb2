/*
 * Shows the final purchase outcome for the SDK-style return path and passes the request type,
 * response code, auto-execute flag, extra data and handler back through Purchase.returnResultSDK.
 * Unlike the other result dialogs, it always builds the dialog and never checks
 * Purchase.showResult. When the server sends no text, requestType picks between the success and
 * failure messages. A button click and a create error both end in finishPurchase, which deletes
 * the local purchase files before returning the result.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

final class DialogPurchaseSuccessSDK extends DialogBase {

	/**
	 * Every field is set by the constructor and later read by finishPurchase, which forwards them
	 * unchanged.
	 */
	private Display display = null;
	private int requestType = 0;
	private int responseCode = 0;
	boolean autoExecute;

	/**
	 * Filled from the constructor's callingActivity argument and passed through as the extra data
	 * of the SDK result.
	 */
	private String extraData = null;
	private Handler handler = null;

	@Override
	protected void initializeAlertDialog() {
		String message = display.displayText1;
		if ((message != null) && (display.displayText2 != null)) {
			message += "" + display.displayText2;
		}

		// With no server text, requestType 2 selects the success message and any other value
		// selects the failure message.
		if (message == null) {
			if (requestType == 2) {
				message = UIText.getPurchaseSuccess();
			} else {
				message = UIText.getPurchaseFailure();
			}
		}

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
				// Applies only when a banner (id 1) is present and the server sent no title node.
				mAlertDialog.setTitle(JavaScriptInterface.decodeString(""));
			}
		} else if (display.title != null) {
			if (display.title.length() > 0) {
				mAlertDialog.setTitle(display.title);
			} else {
				mAlertDialog.setTitle(StringHelper.getApplicationName());
			}
		}
	}

	public DialogPurchaseSuccessSDK(final Context context, final Display display, final int requestType,
			final int responseCode, final boolean autoExecute, final String callingActivity, final Handler handler) {
		super(context);
		this.display = display;
		this.requestType = requestType;
		this.responseCode = responseCode;
		this.autoExecute = autoExecute;
		extraData = callingActivity;
		this.handler = handler;
	}

	@Override
	protected void initializeDialogBuilder() throws Exception {

		String ok = UIText.getBlankText();
		// Falls back to the default label when there are no buttons or the first one has blank
		// text.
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
				finishPurchase(getContext());
			}
		});

		// prevents back button from closing the dialog
		builder.setCancelable(false);
	}

	/**
	 * Deletes "<PurchaseID>.xml" and its prefixed variant, then reports with the tag
	 * "AuthenticatePurchase".
	 */
	private void finishPurchase(final Context context) {
		FileManagerT5.deleteLocalFile(Purchase.PurchaseID + ".xml");
		FileManagerT5.deleteLocalFile(T5BillOptionTypes.decodeString("")
				+ Purchase.PurchaseID + ".xml");

		Purchase.returnResultSDK(context, requestType, responseCode, autoExecute, extraData, handler,
				"AuthenticatePurchase");
	}

	@Override
	protected void onDialogCreateError() {
		// A dialog that cannot be built still delivers the result, so the caller's handler is not
		// left waiting.
		finishPurchase(getContext());
	}

}
