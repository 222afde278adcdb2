package t5.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class T5ActivityTest extends SdkTestSupport {

	@Test
	public void resumeShowsHiddenProgressDialogsAgainAndResumesAuthentication() throws Exception {
		ActivityController<T5Activity> controller = Robolectric.buildActivity(T5Activity.class, new Intent()).setup();
		ProgressDialogHelper.showPaymentProcessingPDialog(controller.get());
		Dialog processing = ShadowDialog.getLatestDialog();
		processing.dismiss();
		AuthenticatePurchase.processing = true;

		controller.pause().resume();
		assertTrue(processing.isShowing());
		Dialog pending = ShadowDialog.getLatestDialog();
		assertNotSame(processing, pending);
		assertTrue(pending instanceof ProgressDialog && pending.isShowing());
	}

	@Test
	public void backGoesBackInTheAuthenticatePurchasePage() {
		decodedPurchaseRequest();
		AuthenticatePurchaseJSON.parseAuthenticatePurchaseJson("{\"AuthenticatePurchase\":{\"@ResultID\":1,"
				+ "\"Display\":{\"@LoadURI\":\"file:///android_asset/t5/pending.html\",\"DisplayText\":{\"#text\":\"Pending\"}}}}");
		WebUIManager.handleAuthenticatePurchaseDisplay(game);
		T5Activity t5 = Robolectric.buildActivity(T5Activity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) t5.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = (WebView) layout.getChildAt(0);
		assertEquals("file:///android_asset/t5/pending.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getJavascriptInterface(T5Buyer.decodeString("")) instanceof AuthenticatePurchaseJavaScriptInterface);

		shadowOf(page).setCanGoBack(true);
		t5.onBackPressed();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(t5.isFinishing());
	}

	@Test
	public void stepRunThenNoAuthenticationAnswerEndsInTheConnectionErrorDialogWhoseCancelReturns0() throws Exception {
		offer();
		ActivityController<T5Activity> controller = Robolectric.buildActivity(T5Activity.class, new Intent()).setup();
		T5Activity t5 = controller.get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult stepPage = shadowOf(t5).getNextStartedActivityForResult();
		InstructionSetStepHandler handler = stepPage.intent.getParcelableExtra(InstructionSetStepHandler.EXTRA);

		controller.pause();
		shadowOf(t5).receiveResult(stepPage.intent, InstructionSetStepHandler.RESULT_EXECUTED,
				new Intent().putExtra(InstructionSetStepHandler.EXTRA, handler));
		controller.resume();
		assertTrue(AuthenticatePurchase.processing);
		drainAsyncTasks();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(UIText.getAuthenticatePurchaseConnectionError(), shadowOf(error).getMessage());

		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("credentials 77", "purchase 77 0 false"), callback.calls);
		assertTrue(t5.isFinishing());
	}
}
