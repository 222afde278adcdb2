/*
 * Checks the answers SystemAndroidDelegate gives the native side about the platform, the build,
 * the locale and the device's sensors and cameras. It also checks that IntentView opens a URI only
 * when some activity resolves it.
 */
package com.ea.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemAndroidDelegateTest {

	/**
	 * The es-rMX qualifier makes the default locale es_MX. GetLocale returns it as it is, and
	 * GetLanguage cuts it to es.
	 */
	@Test
	@Config(qualifiers = "es-rMX")
	public void answersTheDeviceQueriesOfTheNativeSide() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the accelerometer off and the gyroscope on, the counts are 0 and 1. The main and
		// front camera features together count as 2 cameras. The touch pad count is 0, since no
		// feature is set for it.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, false);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		SystemAndroidDelegate system = new SystemAndroidDelegate();

		assertEquals(Build.VERSION.RELEASE, system.GetPlatformVersion());
		assertEquals("35", system.GetApiLevel());
		assertEquals("1.0.0", system.GetApplicationVersion());
		assertEquals(1, system.GetApplicationVersionCode());
		assertEquals(Build.DEVICE, system.GetDeviceName());
		assertEquals(Build.MODEL, system.GetDeviceModel());
		assertEquals("es_MX", system.GetLocale());
		assertEquals("es", system.GetLanguage());
		assertEquals(Locale.getDefault().toString(), system.GetLocale());
		assertEquals(0, system.GetAccelerometerCount());
		assertEquals(1, system.GetGyroscopeCount());
		assertEquals(2, system.GetCameraCount());
		assertEquals(0, system.GetTouchPadCount());
	}

	@Test
	public void intentViewIsFalseWhenNothingHandlesTheUri() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With activity checking on, Robolectric does not start an intent that no activity
		// resolves, so the market URI, with nothing registered for it, gives false.
		shadowOf(activity.getApplication()).checkActivities(true);
		SystemAndroidDelegate system = new SystemAndroidDelegate();

		assertFalse(system.IntentView("market://details?id=x"));

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Once a browser resolves the http view intent, IntentView returns true, and the started
		// activity carries the same URI.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
		assertTrue(system.IntentView("http://localhost/"));
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}
}
