/*
 * Checks, under Robolectric, that CarrierDRM lets a copy run on this device twice without any
 * dialog, and blocks a copy whose stored file holds another device's hash by showing an alert over
 * an empty layout. It also checks that Language strings follow the device locale, falling back
 * from language-region to the language alone and then to English. setUp clears the static language
 * and sets a fixed device id through the TelephonyManager shadow before any CarrierDRM is built.
 */
package com.renmelor.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CarrierDRMTest {
	private Activity activity;

	@Before
	public void setUp() {
		// Cleared so that a language chosen by an earlier test under another locale qualifier does
		// not carry over.
		CarrierDRM.language = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		setDeviceId("356938035643809");
	}

	private void setDeviceId(String id) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	@Test
	public void firstRunBindsTheDeviceAndLaterRunsOnItPass() {
		// Two constructions in a row. The first starts with no stored file and the second reads
		// what the first left, so both must pass.
		assertTrue(new CarrierDRM(activity, activity).isDRMDone());
		assertTrue(new CarrierDRM(activity, activity).isDRMDone());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCopyBoundToAnotherDeviceIsBlockedWithTheAlert() throws Exception {
		// Writes the file the check reads, holding the MD5 hash of "NewGameID" and a device id
		// that differs from the one set in setUp.
		FileOutputStream out = activity.openFileOutput("filename", Context.MODE_PRIVATE);
		out.write(CarrierDRM.getMd5Hash("NewGameID" + "000000000000000").getBytes());
		out.close();

		CarrierDRM drm = new CarrierDRM(activity, activity);

		assertFalse(drm.isDRMDone());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The blocked copy's content is one LinearLayout with no children, so nothing of the game
		// shows behind the alert.
		assertTrue(content.getChildAt(0) instanceof LinearLayout);
		assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Licence error", shadowOf(alert).getTitle().toString());
		assertEquals("This copy of the game is licensed to another device.", shadowOf(alert).getMessage().toString());
		assertEquals("Exit", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	@Config(qualifiers = "pt-rBR")
	public void stringsLoadForTheDeviceLocale() {
		new CarrierDRM(activity, activity);
		// Index 2 holds the text that the English alert shows as "Exit".
		assertEquals("Sair", Language.getString(2));
	}

	@Test
	@Config(qualifiers = "es-rMX")
	public void stringsFallBackToTheDeviceLanguage() {
		new CarrierDRM(activity, activity);
		// The qualifier names a region, but the plain Spanish text is expected.
		assertEquals("Salir", Language.getString(2));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void stringsFallBackToEnglish() {
		new CarrierDRM(activity, activity);
		assertEquals("Exit", Language.getString(2));
	}
}
