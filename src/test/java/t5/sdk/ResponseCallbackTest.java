/*
 * Sends each kind of Purchase result through its static helper and, after one idle of the main
 * looper, checks that the Recorder got them in call order with their values. returnResultSDK picks
 * the callback from its last argument and reads tierInfo or billOptionsAvailable, which are set
 * just before each call.
 */
package t5.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseCallbackTest extends SdkTestSupport {

	@Test
	public void eachMessageKindReachesItsMethodWithItsValues() {
		// Without this name no purchase result reaches the callback.
		decodedPurchaseRequest();
		Purchase.PurchaseID = 3;
		Purchase.goodUser = true;
		Purchase.returnResult(game, 2);
		Purchase.returnResultNewAuthenticatePurchase(callback, 4, -1, true, "text");
		Purchase.tierInfo = "gold";
		Purchase.returnResultSDK(game, 0, 0, false, null, callback, "TierInfoRequest");
		Purchase.billOptionsAvailable = true;
		Purchase.returnResultSDK(game, 1, 0, false, null, callback, "BillOptionsAvailable");
		Purchase.returnPurchaseRequestCredentials(callback, 6);
		idle();
		assertEquals(Arrays.asList("purchase 3 2 true", "authenticate 4 -1 true text", "tierInfo 0 gold",
				"billOptions 1 true", "credentials 6"), callback.calls);
	}
}
