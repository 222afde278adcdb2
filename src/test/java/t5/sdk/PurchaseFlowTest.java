/*
 * Drives T5Buyer.purchaseRequest and the T5Activity dialogs built from the REPLY offer, and checks
 * the codes the Recorder receives: -904 for a request made while one runs, -100 for cancel on the
 * connection error, -902 for cancelling the offer or a step dialog, each after credentials are
 * handed on once. Each test builds T5Activity either from the intent the SDK started or, after
 * offer() fills Billing, from a blank intent. It then clicks dialog buttons and idles the main
 * looper so posted results reach the callback. The last two tests feed the deployment XML handler
 * and the Billing JSON parser directly.
 */
package t5.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xml.sax.InputSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest extends SdkTestSupport {

	/**
	 * Polls, since the start can come after background work. The one-element array lets the lambda
	 * keep the intent that getNextStartedActivity takes off the shadow's queue.
	 */
	private Intent startedT5Activity(Activity from) throws InterruptedException {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(T5Activity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	private void purchase() {
		T5Buyer.purchaseRequest(game, callback, 1, 1, "BRL", "Item", "", "", 7, "campaign", "en", 0, "app");
	}

	@Test
	public void purchaseRequestEndsInTheConnectionErrorDialogAndASecondRequestAnswers904() throws Exception {
		purchase();
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());

		// Made while the first request still runs, so it is answered -904 at once.
		purchase();
		idle();
		assertEquals(Collections.singletonList("purchase 0 -904 false"), callback.calls);

		Intent intent = startedT5Activity(game);
		// The connecting dialog is already dismissed when the error activity is started.
		assertFalse(connecting.isShowing());
		Robolectric.buildActivity(T5Activity.class, intent).setup();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(UIText.getConnectionErrorRetry(), shadowOf(error).getMessage());
		// The texts come from the data file although the deployment that would load them is unreadable.
		assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The first request stays marked running while its error dialog waits.
		assertTrue(PurchaseRequest.isRunning);
	}

	@Test
	public void connectionErrorCancelReturns100AndRetryStartsTheRequestAgain() throws Exception {
		purchase();
		T5Activity t5 = Robolectric.buildActivity(T5Activity.class, startedT5Activity(game)).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// Retry shows a new progress dialog and starts a fresh T5Activity from the first one,
		// which then finishes.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		T5Activity again = Robolectric.buildActivity(T5Activity.class, startedT5Activity(t5)).setup().get();
		assertTrue(t5.isFinishing());

		// Results reach the callback only once the method reads "PurchaseRequest".
		decodedPurchaseRequest();
		AlertDialog secondError = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(error, secondError);
		secondError.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Credentials with id 0 come before the -100, isRunning clears and the retried activity
		// finishes.
		assertEquals(Arrays.asList("credentials 0", "purchase 0 -100 false"), callback.calls);
		assertFalse(PurchaseRequest.isRunning);
		assertTrue(again.isFinishing());
	}

	@Test
	public void acceptPurchaseCancelReportsAndReturns902() throws Exception {
		offer();
		T5Activity t5 = Robolectric.buildActivity(T5Activity.class, new Intent()).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buy now", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The negative button is the offer's Cancel link. The -902 is logged under
		// PurchaseRequestUpdate as well as handed to the callback.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("credentials 77", "purchase 77 -902 false"), callback.calls);
		assertTrue(ShadowLog.getLogsForTag("PurchaseRequestUpdate").stream().anyMatch(l -> l.msg.equals("-902")));
		assertTrue(t5.isFinishing());
	}

	@Test
	public void cancelOnAStepDialogReportsAndReturns902AfterTheCredentialsHandedOnOnce() {
		offer();
		// Option 1's step is asked in a dialog whose Continue is the positive button and whose
		// Cancel is the neutral one.
		Billing.currentBillOption = 1;
		T5Activity t5 = Robolectric.buildActivity(T5Activity.class, new Intent()).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog step = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(UIText.getContinueButton(), step.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		step.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Arrays.asList("credentials 77", "purchase 77 -902 false"), callback.calls);
		assertTrue(ShadowLog.getLogsForTag("PurchaseRequestUpdate").stream().anyMatch(l -> l.msg.equals("-902")));
		assertTrue(t5.isFinishing());
	}

	@Test
	public void anotherBillOptionButtonOffersTheNextOptionThenTheFirstAgain() {
		offer();
		Robolectric.buildActivity(T5Activity.class, new Intent()).setup();
		// Neutral is the BillOption link: from option 0 it offers option 1 ("Pay by SMS"), and
		// from option 1 it goes back to option 0, so two options wrap round.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pay by SMS", second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("Buy now", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void stepPageLeftWithoutRunningTheStepOffersThePurchaseAgain() {
		offer();
		T5Activity t5 = Robolectric.buildActivity(T5Activity.class, new Intent()).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Collections.singletonList("credentials 77"), callback.calls);

		// Option 0's step is a Page, so Buy starts an activity for result whose handler carries
		// the page's URL.
		ShadowActivity.IntentForResult stepPage = shadowOf(t5).getNextStartedActivityForResult();
		assertEquals(InstructionSetStepHandler.REQUEST_CODE, stepPage.requestCode);
		InstructionSetStepHandler handler = stepPage.intent.getParcelableExtra(InstructionSetStepHandler.EXTRA);
		assertEquals("file:///android_asset/t5/step.html", handler.getInstructionSetStep().getDisplay().loadURL);

		// RESULT_CANCELED, with the step not run, must bring up a new offer dialog, while
		// credentials stay handed on only once.
		shadowOf(t5).receiveResult(stepPage.intent, Activity.RESULT_CANCELED,
				new Intent().putExtra(InstructionSetStepHandler.EXTRA, handler));
		AlertDialog offeredAgain = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(offer, offeredAgain);
		assertTrue(offeredAgain.isShowing());
		assertEquals("Buy now", offeredAgain.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void deploymentSettingDeliveredInSeveralChunksIsKeptWhole() throws Exception {
		// Without namespaces the parser reports an empty local name: the hidden name the first setting is read by.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<v>1.0&amp;2</v>")), new DeploymentXMLHandler());
		// The entity splits the text across more than one characters() call, and the value must
		// come out joined as "1.0&2".
		assertEquals("1.0&2", Deployment.SDKVersion);
	}

	@Test
	public void offerWhoseDisplayHasNoTextKeepsItsDisplay() {
		// With DisplayText removed, the display and its buttons must still be parsed, so button 0
		// still reads "Buy now".
		Billing.parseJSON(REPLY.replace("\"DisplayText\":{\"#text\":\"Pay 1.00\"},", ""));
		assertEquals("Buy now", Billing.getCurrentBillOption().display.buttons[0].text);
	}
}
