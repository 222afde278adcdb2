package t5.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The SDK's own screen: it hosts an ActivityDelegate and shows what the
 * purchase request (or a step, or the authenticate purchase reply) left for it.
 */
public class T5Activity extends Activity {
	private static final String TAG = "T5Activity";
	/** Intent extra: the method name of the page to show. */
	static final String EXTRA_METHOD = T5Buyer.decodeString("");

	/**
	 * Static and shared by every instance, so it reflects whichever T5Activity last started or
	 * stopped.
	 */
	private static boolean stopped = false;
	private ActivityDelegate delegate;

	static boolean isStopped() {
		return stopped;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		delegate = new ActivityDelegate(this);
		Intent intent = getIntent();
		// The reply is read from a file named after the purchase, so purchase 42 reads 42.xml.
		String fileToLoad = String.valueOf(Purchase.PurchaseID) + ".xml";
		try {
			InstructionSetStepHandler stepHandler = intent.getParcelableExtra(InstructionSetStepHandler.EXTRA);
			String methodName = intent.getStringExtra(EXTRA_METHOD);
			// A step handler or a method name comes before the boolean extras; those are checked
			// in order, and the first that matches decides.
			if (stepHandler != null || methodName != null) {
				delegate.startPurchase(true, fileToLoad, stepHandler, methodName);
			} else if (intent.getBooleanExtra(T5Buyer.decodeString(""), false)) {
				// The buyer service is not available.
				ActivityDelegate.initialize(this);
				new DialogConnectionError(this).show();
			} else if (intent.getBooleanExtra(T5Buyer.decodeString(""), false)) {
				// The reply has a page to show.
				delegate.startPurchase(true, fileToLoad, null, null);
			} else if (intent.getBooleanExtra(T5Buyer.decodeString(""), false) && !Billing.hasBillOptions()) {
				// The reply has no bill option to offer.
				ActivityDelegate.initialize(this);
				String reply = FileManagerT5.readFile(fileToLoad);
				// A negative result with a saved reply shows the no-bill-option dialog built from
				// that reply; anything else gets the generic failure dialog.
				if (Billing.resultID < 0 && reply != null) {
					new DialogNoBillOption(this, reply).show();
				} else {
					new DialogUnableToProcess(this).show();
				}
			} else if (intent.getBooleanExtra(T5Buyer.decodeString(""), false) && Billing.resultID > 0) {
				// The purchase needs no billing.
				Purchase.returnResult(this, Billing.resultID);
			} else {
				delegate.startPurchase(false, null, null, null);
			}
		} catch (Exception e) {
			// Any failure while choosing what to show ends in the unexpected error dialog rather
			// than a crash.
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
			new DialogUnexpectedError(this).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared in onStart and again in onResume.
		stopped = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		stopped = false;
		try {
			delegate.onResume();
		} catch (Exception e) {
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		delegate.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		delegate.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back goes back in the page shown; the purchase itself is left through the
	 * page's or dialog's buttons. With no page shown, back leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		try {
			delegate.goBackIfPossible();
		} catch (Exception e) {
			// If the delegate throws, the default back action runs, which finishes the activity.
			super.onBackPressed();
		}
	}
}
