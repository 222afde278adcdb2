/*
 * Runs the game activity under Robolectric and checks its startup, demo licence, billing and
 * tracking behaviour. It works through reflection, the billing SDK's callback and the files the
 * game keeps. The tests read two files. t5sdk.txt holds a pending purchase ID (-1 for none) above
 * a state line. The licence file marks the full version only when it holds the MD5 of this
 * device's ID. Native calls are read back from NativeLibrary.calls and tracking events from the
 * base class's server. Each launch waits for the anonymous login before a test goes on.
 */
package com.ea.game.bejeweled2_LATAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.NimbleTestBase;
import com.ea.nimble.identity.NimbleIdentity;
import com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NimbleIdentityAuthenticationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.nativelib.NativeLibrary;

@RunWith(RobolectricTestRunner.class)
public class BejeweledActivityTest extends NimbleTestBase {
	/**
	 * This is the device ID the licence hash is built from; launchGame sets it on the telephony
	 * service before the activity is created.
	 */
	private static final String DEVICE_ID = "356938035643809";
	/**
	 * These are second lines of t5sdk.txt as the tests compare them. IDLE is the line when no
	 * purchase waits, and WAITING is the line after an authentication or a failed purchase.
	 */
	private static final String IDLE = "3db5f8";
	private static final String WAITING = "16e4ac";

	private ActivityController<BejeweledActivity> app;
	private BejeweledActivity game;

	@Before
	public void setUp() throws Exception {
		NativeLibrary.calls.clear();
		ShadowProcess.clearKilledProcesses();
		// PurchaseRequest.isRunning is static and outlives each test. If it were left true, the
		// next purchaseGame call would be refused with -904.
		sdkField("PurchaseRequest", "isRunning").set(null, false);
	}

	@After
	public void tearDown() {
		// A test may destroy the activity itself, so only a live one is taken down here.
		if (game != null && !game.isDestroyed()) {
			app.pause().stop().destroy();
		}
	}

	/** Launches the game as Android does (create, start, resume) and waits for the anonymous login. */
	private void launchGame() {
		// Only one activity runs at a time, so a previous launch is first taken through pause,
		// stop and destroy, as a real relaunch would be.
		if (game != null && !game.isDestroyed()) {
			app.pause().stop().destroy();
		}
		app = Robolectric.buildActivity(BejeweledActivity.class);
		game = app.get();
		// The device ID is set between building and setup, so onCreate already sees it.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		app.setup();
		waitFor("anonymous login", () -> NimbleIdentity.getComponent().getAuthenticatorById("anonymous").getState()
				== NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS);
	}

	/** A call the native library makes into the activity. */
	private Object nativeCall(String name, Object... args) throws Exception {
		// Takes the first declared method with that name and argument count, whatever its access.
		// This lets the native-facing methods be called without the native library. Overloads with
		// the same number of arguments are not told apart.
		for (Method method : BejeweledActivity.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field sdkField(String className, String name) throws Exception {
		Field field = Class.forName("t5.sdk." + className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A result as the billing SDK hands it to the game's callback. */
	private void sdkResult(int what, int purchaseId, int resultId) throws Exception {
		// purchaseResponseCallback is a static Handler, so it is read with get(null). The message
		// carries only PurchaseID and ResultID, so any other key the callback reads gets its
		// Bundle default.
		Field callback = BejeweledActivity.class.getDeclaredField("purchaseResponseCallback");
		callback.setAccessible(true);
		Bundle data = new Bundle();
		data.putInt("PurchaseID", purchaseId);
		data.putInt("ResultID", resultId);
		Message message = Message.obtain(null, what);
		message.setData(data);
		((android.os.Handler) callback.get(null)).sendMessage(message);
		// The condition already holds. The tests read files and native calls right after this
		// returns, so they depend on waitFor letting the posted message run.
		waitFor("result", () -> true);
	}

	private void writeFile(String name, String text) throws Exception {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private String readFile(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	private static String md5(String text) throws Exception {
		// Signum 1 keeps the digest positive, and %032x pads with leading zeros to 32 hex digits.
		// The bytes of the text come from the platform default charset.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}

	/**
	 * Returns the parameters of the first event of that type, or null while none has been tracked.
	 */
	private Map<?, ?> trackedParameters(String eventType) {
		for (Map<String, Object> event : server.trackingEvents()) {
			if (eventType.equals(event.get("eventType"))) {
				return (Map<?, ?>) event.get("parameters");
			}
		}
		return null;
	}

	private List<String> trackedValues(String key) {
		List<String> values = new java.util.ArrayList<String>();
		for (Map<String, Object> event : server.trackingEvents()) {
			// Adds one entry per tracked event; a missing key gives the string null.
			values.add(String.valueOf(((Map<?, ?>) event.get("parameters")).get(key)));
		}
		return values;
	}

	@Test
	public void startRunsTheShellNimbleLicenceCheckAndPurchaseState() throws Exception {
		launchGame();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(game);

		// Creation calls the audio init and then onBejeweledCreate, and nothing else reaches the
		// native side.
		assertEquals(Arrays.asList("EAMAudioCoreWrapper.init", "onBejeweledCreate"), NativeLibrary.calls);
		assertEquals(3, NimbleIdentity.getComponent().getAuthenticators().size());
		assertTrue(new File(game.getFilesDir(), "filename").exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// State is set on the first start, and TIME stores that first run; a later launch leaves
		// TIME unchanged.
		assertTrue(preferences.getBoolean("State", false));
		long firstRun = preferences.getLong("TIME", 0);
		waitFor("app start event", () -> trackedParameters("NIMBLESTANDARD::APPSTART_NORMAL") != null);
		// A fresh install starts with no pending purchase: ID -1 above the idle line.
		assertEquals("-1\n" + IDLE, readFile("t5sdk.txt"));

		// a purchase left pending is authenticated on the next start
		writeFile("t5sdk.txt", "42\n" + IDLE);
		launchGame();
		waitFor("authentication", () -> NativeLibrary.calls.contains("nativeAuthenticateResponse 0"));
		// The authentication clears the pending ID and switches the state line to waiting.
		assertEquals("-1\n" + WAITING, readFile("t5sdk.txt"));
		assertEquals(firstRun, preferences.getLong("TIME", 0));
	}

	@Test
	public void onlyALicenceFileWithThisDevicesHashIsTheFullVersion() throws Exception {
		launchGame();
		assertEquals(true, nativeCall("getIsDemoVersion"));

		// the billing SDK reports a paid purchase: the game writes its licence file
		sdkResult(2, 79, 2);
		// This launch reads the licence file that the paid result wrote.
		launchGame();
		assertEquals(false, nativeCall("getIsDemoVersion"));

		// This is the hash of an ID that differs only in its last digit. It does not match this
		// device, so the game is a demo again.
		writeFile("bejeweled2.txt", md5("356938035643810"));
		launchGame();
		assertEquals(true, nativeCall("getIsDemoVersion"));

		// The saved demo status wins over the licence check: after the relaunch, isGameDemo is
		// true.
		game.saveDemoStatus(true);
		assertTrue(game.getDemoStatus());
		launchGame();
		assertTrue(BejeweledActivity.isGameDemo);
	}

	@Test
	public void buyingTheGameRequestsItWithTheAppIcfValuesAndTheGamesLanguage() throws Exception {
		launchGame();
		nativeCall("purchaseGame", "russian");
		waitFor("begin purchase event", () -> trackedParameters("NIMBLESTANDARD::MTX_ITEM_BEGIN_PURCHASE") != null);

		// The game's language name becomes a two-letter locale, so russian becomes ru.
		assertEquals("ru", sdkField("PurchaseRequest", "locale").get(null));
		assertEquals("tbt", sdkField("PurchaseRequest", "currency").get(null));
		assertEquals("Bej2", sdkField("PurchaseRequest", "applicationID").get(null));
		assertEquals("", sdkField("PurchaseRequest", "userCampaign").get(null));
		assertEquals(-1, sdkField("PurchaseRequest", "deploymentID").get(null));
		assertEquals("-1", trackedParameters("NIMBLESTANDARD::MTX_ITEM_BEGIN_PURCHASE").get("keyValue01"));

		// a second request while one runs is refused, and a language without a match is English
		nativeCall("purchaseGame", "klingon");
		waitFor("refusal", () -> NativeLibrary.calls.contains("nativePurchaseResponse -904"));
		// Clearing isRunning by hand stands for the first request ending, so the next call goes
		// through.
		sdkField("PurchaseRequest", "isRunning").set(null, false);
		nativeCall("purchaseGame", "klingon");
		// Idling the main looper lets the request run before its locale is read. klingon matches
		// no language and falls back to en.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("en", sdkField("PurchaseRequest", "locale").get(null));
	}

	@Test
	public void purchaseResultsAreStoredLoggedAndHandedToTheNativeSide() throws Exception {
		launchGame();
		// Message 5 stores purchase ID 77 as pending and keeps the idle state line.
		sdkResult(5, 77, 0);
		assertEquals("77\n" + IDLE, readFile("t5sdk.txt"));

		// processing: the purchase is authenticated
		sdkResult(1, 77, 1);
		// Result 1 on message 1 starts an authentication and passes 1 to nativePurchaseResponse.
		waitFor("authentication", () -> NativeLibrary.calls.contains("nativeAuthenticateResponse 0"));
		assertTrue(NativeLibrary.calls.contains("nativePurchaseResponse 1"));

		// an error clears the pending id
		sdkResult(5, 78, 0);
		// Result -1 resets the pending ID to -1, sets the waiting line and passes -1 on to the
		// native side.
		sdkResult(1, 78, -1);
		assertEquals("-1\n" + WAITING, readFile("t5sdk.txt"));
		assertTrue(NativeLibrary.calls.contains("nativePurchaseResponse -1"));

		// success writes the licence: this is now the full version
		sdkResult(2, 79, 2);
		// The licence file holds the MD5 of this device's ID.
		assertEquals(md5(DEVICE_ID), readFile("bejeweled2.txt"));
		assertEquals(false, nativeCall("getIsDemoVersion"));
		assertTrue(NativeLibrary.calls.contains("nativeAuthenticateResponse 2"));

		// Each outcome is tracked with its own text as the second value, and the full version is
		// tracked as well.
		waitFor("tracking", () -> trackedValues("keyValue02").containsAll(Arrays.asList(
				"Billing processing", "Billing Error", "Billing succeeded", "Bejeweled 2 FULL")));
	}

	@Test
	public void aWaitingPurchaseIsAnsweredByVersionUntilErased() throws Exception {
		// A waiting state with no pending ID is reported as -1 until a result arrives.
		writeFile("t5sdk.txt", "-1\n" + WAITING);
		launchGame();
		NativeLibrary.calls.clear();
		nativeCall("checkWaitingPurchase");
		assertEquals(Arrays.asList("nativeAuthenticateResponse -1"), NativeLibrary.calls);

		sdkResult(2, 79, 2);
		NativeLibrary.calls.clear();
		nativeCall("checkWaitingPurchase");
		// After a paid result, the same check reports 2.
		assertEquals(Arrays.asList("nativeAuthenticateResponse 2"), NativeLibrary.calls);

		nativeCall("erasePurchaseState");
		// Erasing restores ID -1 above the idle line, and the check then reports nothing at all.
		assertEquals("-1\n" + IDLE, readFile("t5sdk.txt"));
		NativeLibrary.calls.clear();
		nativeCall("checkWaitingPurchase");
		assertTrue(NativeLibrary.calls.isEmpty());
	}

	@Test
	public void gameEventsReachTrackingWithMissingValuesAsNull() throws Exception {
		launchGame();
		// The first argument is the event type. The next one becomes the eventType parameter, and
		// the rest fill key and value pairs in order. With only two pairs given here, the third
		// pair is null.
		game.LogNimbleEvent("GAME::LEVEL", "20001", "level", "3", "score", "1200");
		game.LogNimbleEvent("GAME::QUIT");
		// Waits for three tracked events in all, the two logged here among them.
		waitFor("events", () -> server.trackingEvents().size() == 3);

		Map<?, ?> level = trackedParameters("GAME::LEVEL");
		assertEquals(Arrays.asList("20001", "level", "3", "score", "1200", "null", "null"), Arrays.asList(level.get("eventType"),
				level.get("keyType01"), level.get("keyValue01"), level.get("keyType02"), level.get("keyValue02"),
				level.get("keyType03"), level.get("keyValue03")));
		Map<?, ?> quit = trackedParameters("GAME::QUIT");
		// With no arguments, the eventType parameter is -1 and every value is null.
		assertEquals("-1", quit.get("eventType"));
		assertEquals("null", quit.get("keyValue01"));
	}

	@Test
	public void lifecycleHoldsTheScreenAndReachesNimbleUntilTheProcessEnds() throws Exception {
		// Locale.setDefault is global to the JVM, so the finally block restores the old locale for
		// later tests.
		Locale locale = Locale.getDefault();
		try {
			launchGame();
			// The screen wake lock is held while the activity is resumed and released on pause.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			app.pause();
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

			app.stop();
			// The language changes while the activity is stopped. Restart and resume must then
			// notice it and broadcast the change through Nimble.
			Locale.setDefault(new Locale("es"));
			app.restart().start().resume();
			waitFor("language change", () -> !broadcasts("nimble.notification.LanguageChanged", null).isEmpty());
			assertEquals("es", ApplicationEnvironment.getComponent().getApplicationLanguageCode());

			app.pause().stop().destroy();
			// After destroy, Nimble's identity component is gone, the audio wrapper has shut down
			// and the process has been killed.
			assertNull(NimbleIdentity.getComponent());
			assertTrue(NativeLibrary.calls.contains("EAMAudioCoreWrapper.shutdown"));
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void answersTheNativeSidesInfoQueries() throws Exception {
		launchGame();
		// Turning auto-rotate on in the system settings gives a rotate flag of 1.
		Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

		// The data folder is the package's directory on the external card. The API level and the
		// game version come back as strings.
		assertEquals("/sdcard/Android/data/com.ea.game.bejeweled2_LATAM/files/", BejeweledActivity.getDataFolder());
		assertEquals("35", BejeweledActivity.getAndroidAPILevel());
		assertEquals("1.0.0.1", BejeweledActivity.getGameVersion());
		assertEquals(1, BejeweledActivity.getRotateFlag());
	}
}
