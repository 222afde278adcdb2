/*
 * Checks T5Buyer.authenticatePurchase when no server answer arrives. With displayError true the
 * work runs as AsyncTasks, which drainAsyncTasks waits on. With false the test polls until the
 * callback fills. Either way the only call is a "required" answer for purchase 42 with result 0.
 * The last test shortens the DeploymentSDK intervals and steps the main looper's clock to count
 * how often the purchase is asked again.
 */
package t5.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatePurchaseTest extends SdkTestSupport {

	@Test
	public void withDisplayErrorTheTaskAnswersRequiredWhenNoAnswerCame() throws Exception {
		T5Buyer.authenticatePurchase(game, callback, 42, true);
		drainAsyncTasks();
		assertEquals(Collections.singletonList("authenticate 42 0 false null"), callback.calls);
	}

	@Test
	public void withoutDisplayErrorItsThreadAnswersRequiredWhenNoAnswerCame() throws Exception {
		T5Buyer.authenticatePurchase(game, callback, 42, false);
		waitUntil(() -> !callback.calls.isEmpty());
		assertEquals(Collections.singletonList("authenticate 42 0 false null"), callback.calls);
	}

	@Test
	public void aPendingPurchaseIsAskedAgainEveryIntervalUntilTheMaximum() throws Exception {
		DeploymentSDK.processingTimeIntervals = 1000;
		DeploymentSDK.processingTimeIntervalMax = 2000;
		T5Buyer.authenticatePurchase(game, callback, 42, true);
		// With interval 1000 and maximum 2000, asks fall at 0, 1000 and 2000 ms. The two loop
		// passes see no answer, and only the drain after the third ask brings the callback.
		for (int asked = 1; asked < 3; asked++) {
			drainAsyncTasks();
			assertTrue(callback.calls.isEmpty());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		drainAsyncTasks();
		assertEquals(Collections.singletonList("authenticate 42 0 false null"), callback.calls);
	}
}
