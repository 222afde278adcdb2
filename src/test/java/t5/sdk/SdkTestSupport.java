package t5.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared state reset and waiting for the SDK's background work. */
abstract class SdkTestSupport {

	/** A purchase reply: one bill option whose display offers Buy, another option and Cancel, and a step with a page;
	 * the other option offers the terms and conditions. */
	static final String REPLY = "{\"Billing\":{\"@PurchaseID\":77,\"@ResultID\":0,\"@Required\":true,\"BillOption\":["
			+ "{\"@BillOptionID\":5,\"@ISID\":9,\"Display\":{\"DisplayText\":{\"#text\":\"Pay 1.00\"},\"Button\":[{\"@ID\":1,\"@Type\":\"Execute\",\"#text\":\"Buy now\"},"
			+ "{\"@ID\":2,\"@Type\":\"BillOption\",\"#text\":\"Other\"},{\"@ID\":3,\"@Type\":\"Cancel\",\"#text\":\"No thanks\"}]},"
			+ "\"InstructionSet\":{\"InstructionSetStep\":{\"@Method\":\"Page\",\"Display\":{\"DisplayText\":{\"#text\":\"Step\"},\"@LoadURI\":\"file:///android_asset/t5/step.html\"}}}},"
			+ "{\"@BillOptionID\":6,\"@ISID\":10,\"Display\":{\"DisplayText\":{\"#text\":\"Pay by SMS\"},\"Button\":[{\"@ID\":1,\"@Type\":\"Execute\",\"#text\":\"Pay by SMS\"},"
			+ "{\"@ID\":2,\"@Type\":\"BillOption\",\"#text\":\"Other\"},"
			+ "{\"@ID\":3,\"@Type\":\"URI\",\"@HREF\":\"file:///android_asset/t5/tnc.html\",\"#text\":\"Terms\"}]}}]}}";

	Activity game;
	Recorder callback;

	@Before
	public void resetSdk() {
		callback = new Recorder();
		PurchaseRequest.isRunning = false;
		PurchaseRequest.callByGame = false;
		Purchase.method = "";
		Purchase.PurchaseID = 0;
		Purchase.showResult = true;
		Purchase.goodUser = false;
		Purchase.userHandler = callback;
		Billing.reset();
		Billing.currentBillOption = 0;
		Deployment.loaded = false;
		Deployment.forceDebug = true;
		Deployment.processingTime = Deployment.originalProcessingTime = 0;
		Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval = 0;
		DeploymentSDK.loaded = false;
		AuthenticatePurchase.processing = false;
		ProgressDialogHelper.removeAllDialogs();
		AuthenticatePurchaseJSON.resetAuthenticatePurchaseJson();
		ActivityDelegate.sOnActivityResultCalled = false;
		DialogAuthenticatePurchaseConnectionError.isShowing = false;
		LogHelper.updateDebugFlag(RuntimeEnvironment.getApplication());
		UIText.setLanguageOverride(null);
		UIText.load(RuntimeEnvironment.getApplication());
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Stands for the method name the package hides, so that results reach the callback. */
	static void decodedPurchaseRequest() {
		Purchase.method = "PurchaseRequest";
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the AsyncTasks queued so far have run and posted their results. */
	static void drainAsyncTasks() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			CountDownLatch latch = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
			assertTrue(latch.await(10, TimeUnit.SECONDS));
			idle();
		}
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 1000 && !met; i++) {
			Thread.sleep(10);
			idle();
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	/** Records what reaches the game's callback. */
	static final class Recorder extends ResponseCallback {
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void onPurchaseRequestResult(int purchaseID, int resultCode, boolean billingAvailableInSubsequentCall) {
			calls.add("purchase " + purchaseID + " " + resultCode + " " + billingAvailableInSubsequentCall);
		}

		@Override
		protected void onAuthenticatePurchaseResult(int purchaseID, int result, boolean goodUser, String clientDisplayText) {
			calls.add("authenticate " + purchaseID + " " + result + " " + goodUser + " " + clientDisplayText);
		}

		@Override
		protected void onBillOptionsAvailableResult(int resultCode, boolean available) {
			calls.add("billOptions " + resultCode + " " + available);
		}

		@Override
		protected void onTierInfoRequestResult(int resultCode, String tierInformation) {
			calls.add("tierInfo " + resultCode + " " + tierInformation);
		}

		@Override
		protected void onPurchaseRequestCredentialsReceived(int purchaseID) {
			calls.add("credentials " + purchaseID);
		}
	}
}
