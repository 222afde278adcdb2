/*
 * Shows the confirmation dialog for the current bill option held by Billing, or runs the purchase
 * straight away when that option's display is marked autoExecute. DialogBase.show drives it in two
 * steps. initializeDialogBuilder copies up to three configured buttons into static fields and
 * routes each click to onButtonClicked. initializeAlertDialog then sets the HTML message, the
 * title and the banner icon. A click acts on the button's type string: Execute runs the purchase
 * instruction set, Cancel reports -902, BillOption moves to the next bill option and re-shows this
 * same dialog, and URI opens the terms and conditions.
 */
package t5.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

	final class DialogAcceptPurchase extends DialogBase
	{
        /**
         * The button fields are static and so shared by every instance; the constructor resets
         * them so a new dialog never starts with another dialog's buttons, and the click listeners
         * read them when clicked, not when built.
         */
        private static BillingDisplayButton positiveButton = null;
        private static BillingDisplayButton neutralButton = null;
        private static BillingDisplayButton negativeButton = null;


        @Override
        protected void onDialogCreateError()
        {
            try
            {
                // Any failure in these lookups, such as there being no current bill option, is
                // swallowed so the fallback dialog below is still shown.
                Integer billOptionID = Billing.getCurrentBillOption().billOptionID;
                Integer purchaseID = Purchase.PurchaseID;

                // Reports result code -903 for this bill option and purchase before switching to
                // the no-bill-option dialog.
                new PurchaseRequestUpdate(getContext(), -903, null, null, null, null, null, billOptionID, purchaseID).execute();
            }
            catch (Exception ExceptionObj) {}

            new DialogNoBillOption(getContext()).show();
        }

        /**
         * Fills in a default label only when the configured text is empty, changing the button in
         * place and returning it; the type match ignores case, so an empty "cancel" button gets
         * the Cancel label, and an unknown type keeps its empty text.
         */
        private BillingDisplayButton resolveButtonText(BillingDisplayButton button)
        {
            if (StringHelper.isEmpty(button.text))
            {
                if (button.type.equalsIgnoreCase("Execute"))
                    button.text = UIText.getBuy();
                else if (button.type.equalsIgnoreCase("Cancel"))
                    button.text = UIText.getCancel();
                else if (button.type.equalsIgnoreCase("BillOption"))
                    button.text = UIText.getNextBillOption();
                else if (button.type.equalsIgnoreCase("URI"))
                    button.text = UIText.getTermsAndConditionsText();
            }

            return button;
        }

        DialogAcceptPurchase(Context context)
        {
            super(context);

            positiveButton = null;
            neutralButton = null;
            negativeButton = null;
        }


        @Override
        protected void initializeAlertDialog()
        {
            // In the autoExecute case the dialog is never configured: executePurchase dismisses it
            // and sets mAlertDialog to null, so DialogBase.show skips showing it.
            if (!Billing.getCurrentBillOption().display.autoExecute)
            {
                // The two display texts are joined by combineDisplayText and rendered as HTML.
                final String displayText = combineDisplayText(Billing.getCurrentBillOption().display.displayText1, Billing.getCurrentBillOption().display.displayText2);
                TextView displayTextView = new TextView(getContext());
                displayTextView.setText(Html.fromHtml(displayText));

                mAlertDialog.setView(displayTextView);

                // if there is a banner use it as the icon
                if (Billing.getCurrentBillOption().display.bannerImageID == 1)
                {
                    // bannerImageID 1 marks a banner, whose drawable is already held on the
                    // display object.
                    Drawable banner = Billing.getCurrentBillOption().display.bannerImageDrawable;
                    mAlertDialog.setIcon(banner);

                    // With a banner, a non-empty title is used, an empty one falls back to the
                    // application name, and a null title is replaced by a separately decoded
                    // string.
                    if (Billing.getCurrentBillOption().display.title != null)
                    {
                        if (Billing.getCurrentBillOption().display.title.length() > 0)
                            mAlertDialog.setTitle(Billing.getCurrentBillOption().display.title);
                        else
                            mAlertDialog.setTitle(StringHelper.getApplicationName());
                    }
                    else
                        mAlertDialog.setTitle(TierInfoRequestResultCodes.decodeString(""));
                }
                else // banner is not available
                {
                    // Without a banner, the title needs more than one character to be used,
                    // shorter titles fall back to the application name, and a null title sets no
                    // title here.
                    if (Billing.getCurrentBillOption().display.title != null)
                    {
                        if (Billing.getCurrentBillOption().display.title.length() > 1)
                            mAlertDialog.setTitle(Billing.getCurrentBillOption().display.title);
                        else
                            mAlertDialog.setTitle(StringHelper.getApplicationName());
                    }
                }

                // Makes links inside the HTML message respond to taps.
                displayTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
                executePurchase();
        }

        /**
         * Returns the purchase-request credentials and closes the dialog, ignoring failures there
         * (for example a dialog that is already null), so the InstructionSetStepHandler always
         * runs with Billing.localJSON.
         */
        private void executePurchase()
        {
            try
            {
                PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();
                mAlertDialog.dismiss();
                // Clearing the reference is what stops DialogBase.show from displaying the dialog
                // on the autoExecute path.
                mAlertDialog = null;
            }
            catch (Exception ExceptionObj) {}

            new InstructionSetStepHandler(Billing.localJSON).showDisplayAndExecuteInstructionSetStep(getContext());
        }

        @Override
        protected void initializeDialogBuilder()
        {
            BillOption currentBillOption = Billing.getCurrentBillOption();

            if (!currentBillOption.display.autoExecute)
            {
                // Index 0 and 1 are read without a length check, so the display needs at least two
                // buttons; with fewer, the exception reaches DialogBase.show, which calls
                // onDialogCreateError. A third button becomes the negative one, and any further
                // buttons are ignored.
                final int buttonCount = currentBillOption.display.buttons.length;

                positiveButton = Billing.getCurrentBillOption().display.buttons[0];
                neutralButton = Billing.getCurrentBillOption().display.buttons[1];

                positiveButton = resolveButtonText(positiveButton);
                neutralButton = resolveButtonText(neutralButton);

                if (buttonCount > 2)
                {
                    negativeButton = Billing.getCurrentBillOption().display.buttons[2];
                    negativeButton = resolveButtonText(negativeButton);
                }
                else
                    negativeButton = null;

                // Button 0 takes the positive role, button 1 the neutral role and button 2 the
                // negative role.
                builder.setPositiveButton(positiveButton.text, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onButtonClicked(positiveButton);
                    }
                });


                builder.setNeutralButton(neutralButton.text, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onButtonClicked(neutralButton);
                    }
                });

                if (negativeButton != null)
                {
                    builder.setNegativeButton(negativeButton.text, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            onButtonClicked(negativeButton);

                        }
                    });
                }

                // The back key cannot close the dialog, so it closes only through one of its
                // buttons.
                builder.setCancelable(false);
            }
        }

        /**
         * Both null gives the billing options description; only the first gives the first; only
         * the second is returned unchanged; both are joined with no separator, so "A" and "B" give
         * "AB".
         */
        private static String combineDisplayText(String displayText1, String displayText2)
        {
            if (displayText1 == null && displayText2 == null)
                displayText2 = UIText.getBillingOptionsDescription();
            else if (displayText1 != null)
            {
                if (displayText2 == null)
                    displayText2 = displayText1;
                else
                    displayText2 = displayText1 + "" + displayText2;
            }

            return displayText2;
        }

        /**
         * The type match ignores case, and a type matching none of the four does nothing.
         */
        private void onButtonClicked(BillingDisplayButton button)
        {
            if (button.type.equalsIgnoreCase("Execute"))
                executePurchase();
            else if (button.type.equalsIgnoreCase("Cancel"))
                cancelPurchase();
            else if (button.type.equalsIgnoreCase("BillOption"))
                nextBillOption();
            else if (button.type.equalsIgnoreCase("URI"))
                launchTermsAndConditions(button.href);
        }

        private void launchTermsAndConditions(String href)
        {
            WebUIManager.launchTnC(getContext(), href);
        }

        /**
         * Each step has its own try, so a failure in dismissing or in reading the bill option ID
         * (which then stays null) never skips reporting -902 to the server and returning -902 to
         * the game.
         */
        private void cancelPurchase()
        {
            try
            {
                PurchaseRequestAsyncTask.returnPurchaseRequestCredentials();
                mAlertDialog.dismiss();
            }
            catch (Exception ExceptionObj) {}

            Integer currentBillOptionID = null;
            try
            {
                currentBillOptionID = Billing.getCurrentBillOption().billOptionID;
            }
            catch (Exception ExceptionObj) {}

            try
            {
                new PurchaseRequestUpdate(getContext(), -902, null, null, null, null, null, currentBillOptionID, Purchase.PurchaseID).execute();
            }
            catch (Exception ExceptionObj) {}

            Purchase.returnResult(getContext(), -902);
        }

        private void nextBillOption()
        {
            try
            {
                mAlertDialog.dismiss();
            } catch (Exception ExceptionObj) {}

            // Cycles through the options: with three, the index goes 0, 1, 2, then back to 0; an
            // index already past the last is left as it is. show() then rebuilds this same
            // instance for the new option, including running it directly if that option
            // auto-executes.
            if (Billing.currentBillOption < Billing.numberOfBillOptions() - 1)
                Billing.currentBillOption++;
            else if (Billing.currentBillOption == Billing.numberOfBillOptions() - 1)
                Billing.currentBillOption = 0; // go back to the front

            show();
        }
    }
