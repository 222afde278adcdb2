/*
 * Checks the push notification bridge. Registering and unregistering start C2DM service intents,
 * and received messages are held until the native side asks for them. A view intent's URL is
 * forwarded when the launch is checked. Calls to the native side are read back from
 * NativeLibrary.calls.
 */
package com.ea.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import stubs.nativelib.NativeLibrary;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndroidTest {
	private MainActivity activity;
	private final NotificationAndroid notification = new NotificationAndroid();

	@Before
	public void setUp() {
		NativeLibrary.calls.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Sends a C2DM receive broadcast addressed to this package. It then idles the main looper so
	 * that the receiver has handled the message before the caller checks.
	 */
	private void push(String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.addCategory(activity.getPackageName());
		intent.putExtra("message", message);
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationSendsTheC2dmIntentsAndMessagesWaitForTheNativeSide() {
		notification.RegisterApplicationForNotifications("sender@example.com");
		Intent register = shadowOf(activity).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("sender@example.com", register.getStringExtra("sender"));
		assertTrue(register.getParcelableExtra("app") != null);

		push("first");
		push("second");
		assertEquals(Collections.emptyList(), NativeLibrary.calls);

		// Each call hands over one held message, oldest first. Both numbers are passed through,
		// and the message appears as a key=value pair.
		notification.NotifyPendingPushNotifications(11, 22);
		notification.NotifyPendingPushNotifications(11, 22);
		assertEquals(Arrays.asList(
				"NativeOnPushNotification 11 22 message=first",
				"NativeOnPushNotification 11 22 message=second"), NativeLibrary.calls);

		// The message received just before unregistering is never delivered: the call count stays
		// at two.
		push("third");
		notification.UnregisterApplicationForNotifications();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(activity).getNextStartedService().getAction());
		notification.NotifyPendingPushNotifications(11, 22);
		assertEquals(2, NativeLibrary.calls.size());
	}

	@Test
	public void launchUrlReachesTheNativeSideAndAPlainLaunchDoesNot() {
		// The activity's own launch intent carries no URL, so nothing is reported.
		notification.VerifyUrlLaunch();
		assertEquals(Collections.emptyList(), NativeLibrary.calls);

		activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bej2://open?level=3")));
		notification.VerifyUrlLaunch();
		assertEquals(Arrays.asList("NativeOnNotifyOpenUrl bej2://open?level=3"), NativeLibrary.calls);
	}
}
