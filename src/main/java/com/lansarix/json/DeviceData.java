/*
 * Collects device, application and library facts into a key-sorted string map when constructed,
 * serving as a call result. Values come from the library, the Synergy and application environment
 * components, the default locale and the library's display.
 */
package com.lansarix.json;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyIdManager;
import com.lansarix.OriginLibrary;

import java.util.Locale;
import java.util.TreeMap;

public class DeviceData extends TreeMap<String, Object> implements CallResponse {

	@SuppressLint("NewApi")
	public DeviceData(final OriginLibrary library) {
		super();

		put("origin.api.version.major", OriginLibrary.ORIGIN_LIBRARY_MAJOR_VERSION);
		put("origin.api.version.minor", OriginLibrary.ORIGIN_LIBRARY_MINOR_VERSION);

		put("origin.api.support.getGameID", true);
		// SMS is reported as supported only when the device has telephony and the permission check
		// passes; the permission check is not run when telephony is absent.
		put("origin.api.support.sendSMS", library.deviceSupportsTelephony() && library.checkSendSmsPermission());
		put("origin.api.support.sendEmail", true);
		put("origin.api.support.launchAppStore", true);

		put("origin.application.id", library.getApplicationId());
		put("origin.application.language.desired", ApplicationEnvironment.getComponent().getApplicationLanguageCode());

		put("synergy.id", SynergyIdManager.getComponent().getAnonymousSynergyId());

		put("device.os.type", "android");
		put("device.os.version", android.os.Build.VERSION.SDK_INT);

		put("device.id",SynergyEnvironment.getComponent().getEADeviceId());

		final Display display = library.getDisplay();
		Integer orientation;
		// Maps the display rotation constant to degrees; an unrecognised value leaves orientation
		// null, which is still stored under its key.
		switch (display.getRotation()) {
			case Surface.ROTATION_0:
				orientation = 0;
			break;
			case Surface.ROTATION_90:
				orientation = 90;
			break;
			case Surface.ROTATION_180:
				orientation = 180;
			break;
			case Surface.ROTATION_270:
				orientation = 270;
			break;
			default:
				orientation = null;
			break;
		}

		// Builds the language display name followed by the upper-case country code, e.g.
		// "English-US" for an English, United States locale; a blank language leaves the key out,
		// and a blank country leaves only the language.
		Locale locale = Locale.getDefault();
		String localeString = locale.getDisplayLanguage();

		if (localeString != null)
			localeString = localeString.trim();

		if (localeString != null && localeString.length() != 0) {
			String country = locale.getCountry();
			if (country != null)
				country = country.trim();
			if (country != null && country.length() != 0)
				localeString += "-" + country.toUpperCase(Locale.US);
			put("device.locale", localeString);
		}

		int screenWidth;
		int screenHeight;
		// From API level 13 the size comes from getSize; older releases use the separate width and
		// height getters.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		put("device.screen.width", screenWidth);
		put("device.screen.height", screenHeight);
		put("device.screen.orientation", orientation);

		// The density bucket and the x and y pixel densities are read from the display's metrics.
		final DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		put("device.screen.dpi", dm.densityDpi);
		put("device.screen.xdpi", dm.xdpi);
		put("device.screen.ydpi", dm.ydpi);
	}
}
