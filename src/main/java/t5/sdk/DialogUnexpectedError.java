package t5.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

// This is a dialog box to tell the user that en error has occurred
final class DialogUnexpectedError extends DialogBase {

	public DialogUnexpectedError(final Context context) {
		super(context);

	}

	@Override
	protected void initializeAlertDialog() {
		mAlertDialog.setTitle(StringHelper.getApplicationName());
		mAlertDialog.setMessage(UIText.getUnexpectedError());
		mAlertDialog.setIcon(IconManager.getIcon());
	}

	@Override
	protected void initializeDialogBuilder() throws Exception {
		builder.setNeutralButton(UIText.getBlankText(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				try {
					PurchaseRequest.isRunning = false;

					if (getContext() instanceof T5Activity) {
						((Activity) getContext()).finish();
					}
				} catch (final Exception e) {
				}
			}
		});
		// prevents back button from closing the dialog
		builder.setCancelable(false);
	}

	@Override
	protected void onDialogCreateError() {

	}

}
