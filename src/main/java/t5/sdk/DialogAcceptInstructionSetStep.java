/*
 * Builds a non-cancelable AlertDialog for one instruction set step from the step's Display data.
 * The dialog has up to three buttons, an HTML message, a title and, when asked for, a banner icon.
 * getDialog must run before the dialog is shown, because it fills the button fields that the click
 * listeners read later; it returns null if any step throws. A click is routed by button type: the
 * step handler either executes the step with a progress dialogue or records a user cancel, or the
 * terms page opens through WebUIManager.
 */
package t5.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class DialogAcceptInstructionSetStep {
	private final Context context;
	private final InstructionSetStepHandler stepHandler;
	private final InstructionSetStep instructionSetStep;
	/**
	 * Package-private fields read by the click listeners when a button is pressed, so they hold
	 * the buttons chosen by the latest getDialog call.
	 */
	BillingDisplayButton positiveButton = null;
	BillingDisplayButton neutralButton = null;
	BillingDisplayButton negativeButton = null;

	protected DialogAcceptInstructionSetStep(Context context, InstructionSetStepHandler stepHandler) {
		this.context = context;
		this.stepHandler = stepHandler;
		// The step is read once, here. The dialog keeps using this instance even if the handler
		// later holds another.
		instructionSetStep = this.stepHandler.getInstructionSetStep();
		positiveButton = null;
		neutralButton = null;
		negativeButton = null;
	}

	/**
	 * Builds the dialog; call prior to calling the show method.
	 */
	protected AlertDialog getDialog() {
		AlertDialog alertDialog = null;

		try {
			// Create the Object, Alert Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			Display display = instructionSetStep.getDisplay();

			// An empty buttons array makes the next line throw; the exception is caught and
			// getDialog returns null. Entries past the third are ignored.
			int numberOfButtons = display.buttons.length;
			// Primary Button
			positiveButton = display.buttons[0];
			// localizeButton changes the button in place and returns the same object.
			positiveButton = localizeButton(positiveButton);

			// Two buttons give a positive and a neutral button, and three add a negative one.
			if (numberOfButtons > 1) {
				neutralButton = display.buttons[1];
				neutralButton = localizeButton(neutralButton);
			}

			if (numberOfButtons > 2) {
				// Secondary Button
				negativeButton = display.buttons[2];
				negativeButton = localizeButton(negativeButton);
			}

			builder.setPositiveButton(positiveButton.text,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// clicked primary button
							handleButtonClick(positiveButton);
						}
					});

			if (neutralButton != null) {
				builder.setNeutralButton(neutralButton.text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								// Clicked neutral button
								handleButtonClick(neutralButton);
							}
						});
			}

			if (negativeButton != null) {
				builder.setNegativeButton(negativeButton.text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clicked the secondary button
								handleButtonClick(negativeButton);
							}
						});
			}

			// With cancelling off, the back key does not dismiss the dialog, so the user must
			// press one of its buttons.
			builder.setCancelable(false);

			alertDialog = builder.create();

			String displayText = combineDisplayText(display.displayText1,
					display.displayText2);

			// Adding the message
			TextView contentTextView = new TextView(context);
			// The text is parsed as HTML, so markup and links in the display texts are rendered.
			contentTextView.setText(Html.fromHtml(displayText));
			alertDialog.setView(contentTextView);

			// A bannerImageID of 1 sets an icon and always sets a title: a decoded default when
			// the title is null, the application name when it is empty. Any other value sets a
			// title only when a title is given.
			if (display.bannerImageID == 1) {

				// When a banner URL is present, loadBannerIcon makes a blocking HTTP request on
				// the thread that calls getDialog.
				alertDialog.setIcon(loadBannerIcon());

				if (display.title != null) {
					if (display.title.length() > 0) {
						alertDialog.setTitle(display.title);					
					} else {
						alertDialog.setTitle(StringHelper.getApplicationName());
					}
				} else {
					alertDialog.setTitle(JavaScriptInterface.decode(""));
				}
			} else if (display.title != null) {
				if (display.title.length() > 0) {
					alertDialog.setTitle(display.title);
				} else {
					alertDialog.setTitle(StringHelper.getApplicationName());
				}
			}

			// Makes hyperlinks clickable.
			contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

		} catch (Exception e) {
			LogHelper.logError(BillOptionsAvailableResultCodes.decode(""), JavaScriptInterface.decode(""), e);
		}

		return alertDialog;
	}

	/**
	 * Loads the banner image from its URL, or the default icon if there is
	 * none or loading fails.
	 */
	private Drawable loadBannerIcon() {
		Drawable drawable = null;

		try {
			// A null URL skips the network and uses the default icon.
			if (instructionSetStep.getDisplay().bannerImageURL != null) {
				// Try to retrieve the banner image
				URL newUrl = new URL(instructionSetStep.getDisplay().bannerImageURL);
				HttpURLConnection httpURLConnection = (HttpURLConnection) newUrl.openConnection();
				try {
					httpURLConnection.connect();
					InputStream iconInputStream = httpURLConnection.getInputStream();
					Bitmap bitMap = BitmapFactory.decodeStream(iconInputStream);
					iconInputStream.close();
					drawable = new BitmapDrawable(context.getResources(), bitMap);
				} finally {
					// Runs even when reading or decoding fails, so the connection is released
					// before the catch below substitutes the default icon.
					httpURLConnection.disconnect();
				}

			} else {
				// Set the icon of the Alert Dialog
				drawable = IconManager.getIcon();
			}

		} catch (Exception e) {
			drawable = IconManager.getIcon();
		}

		return drawable;
	}

	/**
	 * Fills in the default text of a button that has none.
	 */
	private BillingDisplayButton localizeButton(BillingDisplayButton billingDisplayButton) {

		// Only buttons without text are filled. A button of any other type keeps its missing text.
		if (StringHelper.isEmpty(billingDisplayButton.text)) {
			if (billingDisplayButton.type.equalsIgnoreCase("ContinueButton")) {
				billingDisplayButton.text = UIText.getContinueButton();
			} else if (billingDisplayButton.type.equalsIgnoreCase("Cancel")) {
				billingDisplayButton.text = UIText.getCancel();
			} else if (billingDisplayButton.type.equalsIgnoreCase("URI")) {
				billingDisplayButton.text = UIText.getTermsAndConditionsText();
			}
		}

		return billingDisplayButton;
	}

	private void handleButtonClick(BillingDisplayButton billingDisplayButton) {

		// Execute and ContinueButton both run the step. Builder buttons close the dialog after
		// onClick in every case, including the logged unknown type.
		if (billingDisplayButton.type.equalsIgnoreCase("Execute")
				|| billingDisplayButton.type.equalsIgnoreCase("ContinueButton")) {
			// Execute the step with a progress dialogue.
			stepHandler.executeInstructionSetStepWithProgressDialogue(context);
		} else if (billingDisplayButton.type.equalsIgnoreCase("Cancel")) {
			// User cancelled.
			stepHandler.userCancel(context);
		} else if (billingDisplayButton.type.equalsIgnoreCase("URI")) {
			openTnC(billingDisplayButton.href);
		} else {
			// An unknown type is only logged, and no handler call is made.
			LogHelper.logInfo(BillOptionsAvailableResultCodes.decode(""), JavaScriptInterface.decode(""));
		}
	}// handleButtonClick

	/**
	 * Utility method to concatenate the 2 display text strings.
	 * 
	 * @param displayText1
	 *            first display text
	 * @param displayText2
	 *            second display text
	 * @return the non-null texts joined, or the default description if both
	 *         are null
	 */
	private static String combineDisplayText(String displayText1, String displayText2) {
		String combinedDisplayText = null;

		// Concatenate the two displayText strings if non-null
		if (displayText1 == null && displayText2 == null) {
			// When both texts are null, the default billing options description is used.
			combinedDisplayText = UIText.getBillingOptionsDescription();
		} else {
			if (displayText1 != null) {
				combinedDisplayText = displayText1;
			}
			// When both texts are present, the second follows the first. When only one is present,
			// it is returned as is, so the result is never null.
			if (displayText2 != null && combinedDisplayText != null) {
				combinedDisplayText += "" + displayText2;
			} else if (displayText2 != null) {
				combinedDisplayText = displayText2;
			}
		}

		return combinedDisplayText;
	}

	/**
	 * Opens the button's href as the terms and conditions page through WebUIManager.
	 */
	private void openTnC(String uri) {
		WebUIManager.launchTnC(context, uri);
	}

}
