/*
 * The app's start under Robolectric, which is its host here (not a test): see the class comment.
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ea.game.bejeweled2_LATAM.BejeweledActivity;
import com.ea.nimble.identity.NimbleIdentity;
import com.ea.nimble.origin.Origin;
import com.lansarix.OriginLibrary;
import com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Properties;

import stubs.nativelib.NativeLibrary;
import stubs.server.IdentityServer;

/**
 * The app's start under Robolectric, its host here: `mvn -B -q test -Dtest=AppStart`.
 * It runs the stand-in identity/tracking server (stubs/server) in-process, launches the game
 * activity (create, start, resume) with the native stand-in (stubs/nativelib) in place, makes the
 * calls the native library makes into the activity, and prints what the app shows and what reached
 * the stand-ins. `-Dnative="purchaseGame english;checkWaitingPurchase"` names further native calls
 * (method name and String arguments), made after the start; then the app is paused, stopped and
 * destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Properties settings = new Properties();
		settings.load(RuntimeEnvironment.getApplication().getAssets().open("nimble_settings.properties"));
		IdentityServer server = new IdentityServer(settings.getProperty("nexus.client_id"), settings.getProperty("nexus.client_secret"));
		server.start();
		try {
			ActivityController<BejeweledActivity> app = Robolectric.buildActivity(BejeweledActivity.class).setup();
			BejeweledActivity game = app.get();
			settle(3000);

			String calls = "getGameVersion;getAndroidAPILevel;getDataFolder;getRotateFlag;getIsDemoVersion;getPendingId;checkWaitingPurchase";
			String extra = System.getProperty("native", "");
			for (String call : (calls + (extra.isEmpty() ? "" : ";" + extra)).split(";")) {
				String[] parts = call.trim().split(" ");
				Object answer = nativeCall(game, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
				System.out.println("[start] native call " + call.trim() + " -> " + answer);
				settle(1000);
				openStartedActivities(game);
			}
			report(game, server);

			app.pause().stop().destroy();
			System.out.println("[start] destroyed; process ended: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
			System.out.println("[start] native side received: " + NativeLibrary.calls);
		} finally {
			server.stop();
		}
	}

	private static Object nativeCall(BejeweledActivity game, String name, String[] args) throws Exception {
		for (Method method : BejeweledActivity.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(game, (Object[]) args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Starts, as Android would, the app's own activities that the game asked for, and shows what they show. */
	private static void openStartedActivities(Activity from) throws Exception {
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			System.out.println("[start] starting " + intent);
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(from.getPackageName())) {
				Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				settle(1000);
				report(next);
				openStartedActivities(next);
			}
		}
	}

	private static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void report(Activity activity) {
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("[start] " + activity.getClass().getSimpleName() + " shows: " + (content == null ? "nothing" : content.getClass().getSimpleName()));
	}

	private static void report(BejeweledActivity game, IdentityServer server) throws Exception {
		report(game);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("[start] dialog: " + texts(dialog.getWindow().getDecorView()));
			}
		}
		for (INimbleIdentityAuthenticator authenticator : NimbleIdentity.getComponent().getAuthenticators()) {
			System.out.println("[start] identity " + authenticator.getAuthenticatorId() + ": " + authenticator.getState());
		}
		Origin origin = Origin.getComponent();
		System.out.println("[start] online account: page " + pageUrl(origin) + ", ready " + origin.isOriginReady()
				+ ", login " + origin.getLoginStatus());
		System.out.println("[start] native side received: " + NativeLibrary.calls);
		System.out.println("[start] requests at the identity server: " + server.requests());
		System.out.println("[start] tracking events at the server: " + server.trackingEvents());
		System.out.println("[start] app files: " + java.util.Arrays.toString(game.getFilesDir().list()));
		File t5 = new File(game.getFilesDir(), "t5sdk.txt");
		System.out.println("[start] t5sdk.txt exists: " + t5.exists());
	}

	/** The online-account library's WebView, which shows in a frame only once the page is ready. */
	private static String pageUrl(Origin origin) {
		Object library = ReflectionHelpers.getField(ReflectionHelpers.getField(origin, "m_origin"), "peer");
		return shadowOf(((OriginLibrary) library).getWebView()).getLastLoadedUrl();
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text == null || text.length() == 0 ? "" : "[" + text + "] ";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
