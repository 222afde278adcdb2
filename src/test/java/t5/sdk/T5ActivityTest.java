/*
 * Checks T5Activity's lifecycle and pages. Resume shows hidden progress dialogs again and, while
 * authentication is processing, adds a pending dialog. The payment processing dialog shows before
 * its banner download ends and takes the image once it arrives. Back steps back through the
 * authenticate-purchase page. A step run followed by no authentication answer ends in the
 * connection error dialog, whose Cancel returns 0.
 */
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
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
		// Dismissed by hand so that resume has a hidden dialog to show again, and processing is
		// set so that resume also resumes authentication.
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
	public void paymentProcessingDialogShowsAtOnceAndTakesItsBannerWhenLoaded() throws Exception {
		CountDownLatch shown = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		// Loopback server on a free port (port 0). Its handler waits until the dialog is seen, so
		// the dialog must not wait for the banner.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				// Waits at most five seconds. An interrupt is ignored and the answer still goes
				// out.
				shown.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			answered.set(true);
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			ProgressDialogHelper.mContext = game;
			ProgressDialogHelper.showPaymentProcessingPDialog(game, "Title", "Paying", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner");
			// Still unanswered, which proves the dialog call returned before the download.
			assertFalse(answered.get());
			shown.countDown();
			ImageView icon = ShadowDialog.getLatestDialog().findViewById(android.R.id.icon);
			// waitUntil keeps idling the main looper so the posted image can be set.
			waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void backGoesBackInTheAuthenticatePurchasePage() {
		decodedPurchaseRequest();
		AuthenticatePurchaseJSON.parseAuthenticatePurchaseJson("{\"AuthenticatePurchase\":{\"@ResultID\":1,"
				+ "\"Display\":{\"@LoadURI\":\"file:///android_asset/t5/pending.html\",\"DisplayText\":{\"#text\":\"Pending\"}}}}");
		// Starts T5Activity from the game, and that activity shows the LoadURI page of the parsed
		// reply.
		WebUIManager.handleAuthenticatePurchaseDisplay(game);
		T5Activity t5 = Robolectric.buildActivity(T5Activity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) t5.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = (WebView) layout.getChildAt(0);
		assertEquals("file:///android_asset/t5/pending.html", shadowOf(page).getLastLoadedUrl());
		// The page is the first child of the activity's content layout, and it carries the
		// JavaScript interface under the name decodeString("") returns.
		assertTrue(shadowOf(page).getJavascriptInterface(T5Buyer.decodeString("")) instanceof AuthenticatePurchaseJavaScriptInterface);

		shadowOf(page).setCanGoBack(true);
		// With back history, Back calls goBack once and leaves the activity running.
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

		// Paused while the step page is in front, so the result arrives before resume, and resume
		// then sets authentication processing.
		controller.pause();
		shadowOf(t5).receiveResult(stepPage.intent, InstructionSetStepHandler.RESULT_EXECUTED,
				new Intent().putExtra(InstructionSetStepHandler.EXTRA, handler));
		controller.resume();
		assertTrue(AuthenticatePurchase.processing);
		// No server answers, so once the tasks drain the connection error dialog is showing.
		drainAsyncTasks();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(UIText.getAuthenticatePurchaseConnectionError(), shadowOf(error).getMessage());

		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel returns 0 for purchase 77, after credentials, and the activity finishes.
		assertEquals(Arrays.asList("credentials 77", "purchase 77 0 false"), callback.calls);
		assertTrue(t5.isFinishing());
	}
}
