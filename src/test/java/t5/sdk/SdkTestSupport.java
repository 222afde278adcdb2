package t5.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared state reset and waiting for the SDK's background work. */
abstract class SdkTestSupport {

	/** A purchase reply: one bill option whose display offers Buy, another option and Cancel, and a step with a page;
	 * the other option offers the terms and conditions, and a step asked in a dialog. Nodes and attributes whose names the package hides are
	 * written under the name it reads them by (""): a button's type is also its link. */
	static final String REPLY = "{\"Billing\":{\"@ResultID\":0,\"\":["
			+ "{\"\":5,\"Display\":{\"DisplayText\":{\"#text\":\"Pay 1.00\"},\"Button\":[{\"\":\"Execute\",\"#text\":\"Buy now\"},"
			+ "{\"\":\"BillOption\",\"#text\":\"Other\"},{\"\":\"Cancel\",\"#text\":\"No thanks\"}]},"
			+ "\"InstructionSet\":{\"\":{\"\":\"Page\",\"Display\":{\"DisplayText\":{\"#text\":\"Step\"},\"@LoadURI\":\"file:///android_asset/t5/step.html\"}}}},"
			+ "{\"\":6,\"Display\":{\"DisplayText\":{\"#text\":\"Pay by SMS\"},\"Button\":[{\"\":\"Execute\",\"#text\":\"Pay by SMS\"},"
			+ "{\"\":\"BillOption\",\"#text\":\"Other\"},{\"\":\"URI\",\"#text\":\"Terms\"}]},"
			+ "\"InstructionSet\":{\"\":{\"\":\"Page\",\"Display\":{\"DisplayText\":{\"#text\":\"Confirm\"},\"Button\":[{\"\":\"ContinueButton\"},{\"\":\"Cancel\"}]}}}}]}}";

	/** Every class of the package that keeps state in statics: restored after each test for the test classes that follow. */
	private static final Class<?>[] STATE = { ActivityDelegate.class, AppConstants.class, AuthenticatePurchase.class,
			AuthenticatePurchaseHandler.class, AuthenticatePurchaseJSON.class, Billing.class, Deployment.class, DeploymentSDK.class,
			DialogAcceptPurchase.class, DialogAuthenticatePurchaseConnectionError.class, DialogPendingResult.class, IconManager.class,
			LogHelper.class, ProgressDialogHelper.class, Purchase.class, PurchaseRequest.class, PurchaseRequestHandler.class,
			StringHelper.class, T5Activity.class, UIText.class };
	/**
	 * Static values seen before each test, so they can be put back after it.
	 */
	private final Map<Field, Object> found = new HashMap<Field, Object>();

	Activity game;
	Recorder callback;

	@Before
	public void resetSdk() throws Exception {
		for (Class<?> c : STATE) {
			for (Field f : c.getDeclaredFields()) {
				// Only non-final statics are saved, because reflection cannot set final statics
				// back.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					found.put(f, f.get(null));
				}
			}
		}
		// The known values are set only after saving, so the saved values are those from before
		// the test.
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
		// A fresh activity per test stands for the game that calls the SDK.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void restoreSdk() throws Exception {
		// Pending tasks must finish first. Otherwise they could write statics after the restore
		// and leak into the next test.
		drainAsyncTasks();
		for (Map.Entry<Field, Object> e : found.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
	}

	/** Stands for the method name the package hides, so that results reach the callback. */
	static void decodedPurchaseRequest() {
		Purchase.method = "PurchaseRequest";
	}

	/** The offer of REPLY, with the purchase id that a reply carries under a hidden name. */
	static void offer() {
		decodedPurchaseRequest();
		Billing.parseJSON(REPLY);
		Billing.purchaseID = Purchase.PurchaseID = 77;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the AsyncTasks queued so far have run and posted their results. */
	static void drainAsyncTasks() throws InterruptedException {
		// Three rounds are run because a task's result is posted to the main looper, and that can
		// queue further tasks. Each round flushes the executor and then the looper.
		for (int i = 0; i < 3; i++) {
			CountDownLatch latch = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks in order, so the latch counts down only after every task
			// queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
			// A task still running after 10 s fails the test instead of hanging it.
			assertTrue(latch.await(10, TimeUnit.SECONDS));
			idle();
		}
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		// Up to 1000 tries of 10 ms, about 10 s in all. The main looper idles each time so that
		// posted results are delivered.
		for (int i = 0; i < 1000 && !met; i++) {
			Thread.sleep(10);
			idle();
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	/** Records what reaches the game's callback. */
	static final class Recorder extends ResponseCallback {
		/**
		 * Each call is recorded as one line with its arguments in order, such as "purchase 0 -904
		 * false".
		 */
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
