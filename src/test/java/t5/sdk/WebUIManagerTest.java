/*
 * Checks that on the second bill option the negative button, the "Terms" link, opens a dialog
 * holding a LayoutWebViewWithCloseButton. Its web view loads the href of that option's third
 * button, and its close button dismisses the dialog.
 */
package t5.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebUIManagerTest extends SdkTestSupport {

	@Test
	public void termsButtonOpensThePageWhoseCloseButtonClosesIt() {
		offer();
		Billing.currentBillOption = 1;
		Robolectric.buildActivity(T5Activity.class, new Intent()).setup();
		// On option 1 the Terms link, as the third button, takes the negative slot.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		LayoutWebViewWithCloseButton layout = (LayoutWebViewWithCloseButton)
				((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The expected URL is read from the parsed option, so the check holds whatever link the
		// reply gives.
		assertEquals(Billing.getCurrentBillOption().display.buttons[2].href, shadowOf(layout.getWebView()).getLastLoadedUrl());
		layout.getCloseButton().performClick();
		assertFalse(page.isShowing());
	}
}
