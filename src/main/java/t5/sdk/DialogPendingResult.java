/*
 * Shows a "still processing" dialog while a purchase result is pending, so the user can keep
 * waiting or go back to the game. initializeDialogBuilder takes one or two buttons from the
 * Display, fills in blank labels, and routes both clicks through handleButtonClick. That method
 * picks the next step from the button type. "Execute" resumes authentication through
 * continueAfterDialog, and "Cancel" hands AuthenticatePurchase.resultID back through
 * returnAuthResult. The static isShowing flag is set when the dialog is built and cleared on every
 * exit path.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.TextView;

final class DialogPendingResult extends DialogBase {

	// Static Data Members
	private static BillingDisplayButton positiveButton = null;
	/**
	 * Static and shared by every instance; the click listeners read these fields when the click
	 * happens instead of capturing them when the dialog is built.
	 */
	private static BillingDisplayButton negativeButton = null;
	/**
	 * True from construction until a button click or a create error; package-visible so other code
	 * can tell whether this dialog is up.
	 */
	protected static boolean isShowing = false;

	// Instance Data Members
	private final Display display;

	DialogPendingResult(final Context context, final Display display) {
		super(context);
		isShowing = true;
		this.display = display;
		// Resetting here stops a one-button display from inheriting the negative button left by
		// the previous dialog.
		positiveButton = null;
		negativeButton = null;
	}

	// /////////////////////
	// ////// Utility Functions

	// Function to localize a button item, if value is empty provide it's text
	private static BillingDisplayButton localizeButton(final Context context, final BillingDisplayButton button) {

		// A null button passes through unchanged. Only a blank label is replaced, and the type
		// match ignores case, so a blank label on any other type stays blank.
		if ((button != null) && StringHelper.isEmpty(button.text)) {
			if (button.type.equalsIgnoreCase("Execute")) {
				button.text = UIText.getWaitMore();
			} else if (button.type.equalsIgnoreCase("Cancel")) {
				button.text = UIText.getBackToGame();
			}
		}

		return button;
	}

	@Override
	protected void onDialogCreateError() {

		try {
			isShowing = false;
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}
		} catch (final Exception e) {

			LogHelper.logError(TAG, IconManager.decodeString(""), e);
		}
		// Once this dialog cannot be built, the user is shown the authenticate-purchase error
		// dialog instead.
		new DialogAuthenticatePurchaseError(getContext()).show();
	}

	@Override
	protected void initializeAlertDialog() {
		// displayText2 is appended only when displayText1 exists: "A" and "B" give "AB", while a
		// null displayText1 falls back to the default text even if displayText2 is set.
		String message = display.displayText1;
		if ((message != null) && (display.displayText2 != null)) {
			message += "" + display.displayText2;
		}
		if (message == null) {
			message = UIText.getStillProcessing();
		}

		final TextView tv = new TextView(getContext());
		// Parsed as HTML into a custom view instead of setMessage, so markup in the server text
		// renders formatted.
		tv.setText(Html.fromHtml(message));
		mAlertDialog.setView(tv);
		// With a banner (id 1), a non-empty title is used, an empty one becomes the app name, and
		// a null one gets a fixed fallback. Without a banner, a null title leaves the title unset.
		if (display.bannerImageID == 1) {
			mAlertDialog.setIcon(display.bannerImageDrawable);
			// The drawable reference on the Display is dropped once it has been handed to the
			// dialog.
			display.bannerImageDrawable = null;
			if (display.title != null) {
				if (display.title.length() > 0) {
					mAlertDialog.setTitle(display.title);
				} else {
					mAlertDialog.setTitle(StringHelper.getApplicationName());
				}
			} else {
				mAlertDialog.setTitle(JavaScriptInterface.decodeString(""));
			}
		} else if (display.title != null) {
			if (display.title.length() > 1) {
				mAlertDialog.setTitle(display.title);
			} else {
				mAlertDialog.setTitle(StringHelper.getApplicationName());
			}
		}
	}

	@Override
	protected void initializeDialogBuilder() {
		isShowing = true;
		// Exactly two buttons map to positive and negative; with any other count only the first is
		// used, and the negative stays null.
		if (display.buttons.length == 2) {
			positiveButton = display.buttons[0];
			negativeButton = display.buttons[1];
		} else {
			positiveButton = display.buttons[0];
		}

		positiveButton = localizeButton(getContext(), positiveButton);
		negativeButton = localizeButton(getContext(), negativeButton);

		// Handle positive button click
		builder.setPositiveButton(positiveButton.text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				try {
					mAlertDialog.dismiss();
				} catch (final Exception e) {
					LogHelper.logError(TAG, TierInfoRequestResultCodes.decodeString(""), e);
				}
				handleButtonClick(getContext(), positiveButton);
			}
		});

		// Handle negative option if it exists
		if (negativeButton != null) {

			builder.setNegativeButton(negativeButton.text, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					try {
						mAlertDialog.dismiss();
					} catch (final Exception e) {
						LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
					}

					handleButtonClick(getContext(), negativeButton);
				}
			});
		}

		// prevents back button from closing the dialog
		builder.setCancelable(false);
	}

	// Continue auth sync
	private static void continueAfterDialog(final Context context) {
		isShowing = false;

		// The polling timers are restored to their original values before authentication resumes.
		Deployment.processingTime = Deployment.originalProcessingTime;
		Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;

		// Pending instruction steps take priority over restarting the V2 authentication request.
		if (AuthenticatePurchaseJSON.hasInstructionSteps()) {
			new InstructionSetStepHandler(AuthenticatePurchaseJSON.instructionSet.instructionSetSteps)
					.showDisplayAndExecuteInstructionSetStep(context);
		} else {
			AuthenticatePurchase.startAuthenticatePurchaseV2(context);
		}
	}

	// Return the auth result to the game
	private static void returnAuthResult(final Context context) {
		isShowing = false;

		Purchase.returnResult(context, AuthenticatePurchase.resultID);

	}

	// Function to handle button click
	private static void handleButtonClick(final Context context, final BillingDisplayButton button) {
		isShowing = false;

		// A button type other than Execute or Cancel only clears isShowing and triggers nothing
		// else.
		if (button.type.equalsIgnoreCase("Execute")) {
			continueAfterDialog(context);
		} else if (button.type.equalsIgnoreCase("Cancel")) {
			returnAuthResult(context);
		}
	}

}
