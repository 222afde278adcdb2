package t5.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs the steps of an instruction set one after the other: shows each step's
 * display (a page in a T5Activity started for result, a dialog, or a progress
 * dialog), runs its method, then goes on to the next. When no step is left the
 * purchase is authenticated.
 */
final class InstructionSetStepHandler implements Parcelable {
	private static final String TAG = "InstructionSetStepHandler";
	/** Name of the intent extra that carries the handler. */
	static final String EXTRA = "t5.sdk.InstructionSetStepHandler";
	/** Request code of the activity that shows a step's page. */
	static final int REQUEST_CODE = 99;
	/** Result of that activity when its step was run. */
	static final int RESULT_EXECUTED = 1;

	/**
	 * Never null: a missing list becomes empty, so a handler with no steps goes straight to
	 * authentication.
	 */
	private final List<InstructionSetStep> steps;
	private int currentStep;
	private InstructionSetStepResult stepResult = new InstructionSetStepResult();

	InstructionSetStepHandler(List<InstructionSetStep> steps) {
		this.steps = steps != null ? steps : new ArrayList<InstructionSetStep>();
	}

	/**
	 * Runs the steps of the current bill option of the given Billing node.
	 */
	InstructionSetStepHandler(JSONObject billingJSON) {
		this(stepsOfCurrentBillOption(billingJSON));
	}

	private static List<InstructionSetStep> stepsOfCurrentBillOption(JSONObject billingJSON) {
		if (billingJSON == null) {
			return null;
		}
		List<BillOption> options = Billing.billOptionsOf(billingJSON);
		// No steps when currentBillOption is past the end of the options read from the node.
		return Billing.currentBillOption < options.size() ? options.get(Billing.currentBillOption).instructionSetSteps : null;
	}

	InstructionSetStep getInstructionSetStep() {
		return currentStep < steps.size() ? steps.get(currentStep) : null;
	}

	void showDisplayAndExecuteInstructionSetStep(Context context) {
		InstructionSetStep step = getInstructionSetStep();
		if (step == null) {
			AuthenticatePurchase.startAuthenticatePurchaseV2(context);
			return;
		}
		Display display = step.getDisplay();
		// A page to load comes before buttons; the step then runs in the started activity, which
		// reports back under REQUEST_CODE.
		if (display != null && display.checkLoadUrl()) {
			Intent intent = new Intent(context, T5Activity.class);
			// The handler goes as a parcel, so the activity works on a copy; the updated copy
			// comes back in the result intent.
			intent.putExtra(EXTRA, this);
			((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		} else if (display != null && display.buttons != null) {
			// A dialog that cannot be built shows an unexpected error instead of skipping the
			// step.
			AlertDialog dialog = new DialogAcceptInstructionSetStep(context, this).getDialog();
			if (dialog != null) {
				dialog.show();
			} else {
				new DialogUnexpectedError(context).show();
			}
		} else {
			executeInstructionSetStepWithProgressDialogue(context);
		}
	}

	void executeInstructionSetStepWithProgressDialogue(Context context) {
		InstructionSetStep step = getInstructionSetStep();
		// The step's display shapes the progress dialog when there is one; otherwise the default
		// dialog is shown.
		if (step != null && step.getDisplay() != null) {
			ProgressDialogHelper.showPaymentProcessingPDialog(context, step.getDisplay());
		} else {
			ProgressDialogHelper.showPaymentProcessingPDialog(context);
		}
		// The progress dialog is shown first so it stays up while the step runs.
		executeInstructionSetStep(context);
	}

	/**
	 * Runs the current step's method: APIRequestTimer authenticates the purchase
	 * for the step's processing time, the bearer switch (a method whose name the
	 * package hides) switches to the bearer the function names; other methods
	 * need nothing from the device.
	 */
	void executeInstructionSetStep(final Context context) {
		final InstructionSetStep step = getInstructionSetStep();
		if (step == null) {
			AuthenticatePurchase.startAuthenticatePurchaseV2(context);
		} else if ("APIRequestTimer".equalsIgnoreCase(step.method)) {
			// Nonzero step times are written to the shared Deployment fields; a zero time keeps
			// the value already there.
			AuthenticatePurchase.startAuthenticatePurchase(context);
			if (step.processingTime != 0) {
				Deployment.processingTime = step.processingTime;
			}
			if (step.processingTimeInterval != 0) {
				Deployment.processingTimeIntervals = step.processingTimeInterval;
			}
		} else if (T5Buyer.decodeString("").equalsIgnoreCase(step.method)) {
			// The bearer switch runs on its own thread; its result returns to the UI thread
			// because stepDone shows dialogs and finishes activities. The context must be an
			// Activity.
			new Thread() {
				public void run() {
					final boolean switched = DeviceHelper.bearerSwitch(context, step.function, step.processingTime);
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							stepDone(context, switched);
						}
					});
				}
			}.start();
		} else {
			// A method that needs nothing from the device counts as run.
			stepDone(context, true);
		}
	}

	private void stepDone(Context context, boolean success) {
		// Recorded first so the outcome travels with the parcelled handler or with the update sent
		// to the server.
		stepResult.stepResultID = success ? RESULT_EXECUTED : 0;
		// In the step's own activity the outcome goes back to the caller as the result code
		// together with the updated handler.
		if (isStepActivity(context)) {
			Activity activity = (Activity) context;
			activity.setResult(success ? RESULT_EXECUTED : Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA, this));
			activity.finish();
		} else if (success) {
			handleResult(context, true);
		} else {
			// A failed step outside that activity closes the progress dialog, reports -903 and
			// shows the unable-to-process dialog.
			ProgressDialogHelper.dismissPaymentProcessingPDialog();
			sendUpdate(context, -903);
			new DialogUnableToProcess(context).show();
		}
	}

	/**
	 * Goes on after the activity showing a step's page returned: to the next
	 * step if that step was run; otherwise the offer is already shown again.
	 */
	void handleResult(Context context, boolean startAuthenticate) {
		// Only a step that was run moves the handler to the next step; false does nothing here.
		if (startAuthenticate) {
			currentStep++;
			showDisplayAndExecuteInstructionSetStep(context);
		}
	}

	/**
	 * The user left the step: a step's page returns to the offer; otherwise the
	 * purchase ends with -902 (its credentials were handed on when it was accepted).
	 */
	void userCancel(Context context) {
		// The progress dialog is dismissed on both paths.
		ProgressDialogHelper.dismissPaymentProcessingPDialog();
		if (isStepActivity(context)) {
			Activity activity = (Activity) context;
			activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA, this));
			activity.finish();
			return;
		}
		// -902 is reported to the server and also returned to the game.
		sendUpdate(context, -902);
		Purchase.returnResult(context, -902);
	}

	private void sendUpdate(Context context, int resultID) {
		BillOption option = Billing.getCurrentBillOption();
		// With no current bill option, ISID and the bill option ID are passed as null.
		new PurchaseRequestUpdate(context, resultID, option != null ? Integer.valueOf(option.ISID) : null,
				stepResult.stepResultID, stepResult.stepHTTPDirectResult, stepResult.stepHTTPDirectRefID,
				stepResult.stepSMSResultCode, option != null ? Integer.valueOf(option.billOptionID) : null,
				Purchase.PurchaseID).execute();
	}

	/** Whether the context is the activity started to show a step's page. */
	private static boolean isStepActivity(Context context) {
		// getCallingActivity is non-null only for an activity started for result, which separates
		// the step's activity from other T5Activity instances.
		return context instanceof T5Activity && ((Activity) context).getCallingActivity() != null;
	}

	/**
	 * Reads in the order writeToParcel writes: count, each step's JSON, current step, step result.
	 * A step whose JSON cannot be parsed is logged and dropped.
	 */
	private InstructionSetStepHandler(Parcel in) {
		steps = new ArrayList<InstructionSetStep>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String json = in.readString();
			try {
				steps.add(new InstructionSetStep(new JSONObject(json)));
			} catch (Exception e) {
				LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
			}
		}
		currentStep = in.readInt();
		stepResult = in.readParcelable(InstructionSetStepResult.class.getClassLoader());
	}

	public static final Creator<InstructionSetStepHandler> CREATOR = new Creator<InstructionSetStepHandler>() {
		@Override
		public InstructionSetStepHandler createFromParcel(Parcel in) {
			return new InstructionSetStepHandler(in);
		}

		@Override
		public InstructionSetStepHandler[] newArray(int size) {
			return new InstructionSetStepHandler[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each step is written as its own JSON text and rebuilt from it; this order must match the
		// Parcel constructor.
		dest.writeInt(steps.size());
		for (InstructionSetStep step : steps) {
			dest.writeString(step.stepJSON);
		}
		dest.writeInt(currentStep);
		dest.writeParcelable(stepResult, flags);
	}
}
