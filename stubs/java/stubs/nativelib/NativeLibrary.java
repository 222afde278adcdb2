/*
 * STAND-IN for the game's native libraries: see the class comment.
 */
package stubs.nativelib;

import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * STAND-IN for the game's native libraries, which are the game proper and are not rebuilt. Under
 * Robolectric the classes that declare native methods are instrumented (robolectric.properties),
 * and these shadows implement those methods: they hand out distinct message ids and record every
 * call that reaches the native side in {@link #calls}, for the start and the tests to read (tests
 * clear it themselves). Nothing is rendered and no game is played.
 */
@Implements(className = "com.ea.blast.TouchSurfaceAndroid")
public class NativeLibrary {
	public static final int ID_UNDEFINED = 0;
	public static final int ID_POINTER_CANCEL = 1;
	public static final int ID_POINTER_DOWN = 2;
	public static final int ID_POINTER_MOVE = 3;
	public static final int ID_POINTER_UP = 4;
	public static final int ID_MOUSE_DOWN = 5;
	public static final int ID_MOUSE_MOVE = 6;
	public static final int ID_MOUSE_UP = 7;

	/** What reached the native side, one line a call: the method's name and its arguments. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static void record(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args) {
			line.append(' ').append(arg);
		}
		calls.add(line.toString());
		System.out.println("[native] " + line);
	}

	@Implementation
	protected static int NativeGetIdUndefined() { return ID_UNDEFINED; }

	@Implementation
	protected static int NativeGetIdRawPointerCancel() { return ID_POINTER_CANCEL; }

	@Implementation
	protected static int NativeGetIdRawPointerDown() { return ID_POINTER_DOWN; }

	@Implementation
	protected static int NativeGetIdRawPointerMove() { return ID_POINTER_MOVE; }

	@Implementation
	protected static int NativeGetIdRawPointerUp() { return ID_POINTER_UP; }

	@Implementation
	protected static void NativeOnPointerEvent(int msgId, int moduleId, int pointerId, float x, float y) {
		record("NativeOnPointerEvent", msgId, moduleId, pointerId, x, y);
	}

	@Implements(className = "com.ea.blast.MouseAndroid")
	public static class Mouse {
		@Implementation
		protected static int NativeGetIdUndefined() { return ID_UNDEFINED; }

		@Implementation
		protected static int NativeGetIdRawMouseDown() { return ID_MOUSE_DOWN; }

		@Implementation
		protected static int NativeGetIdRawMouseMove() { return ID_MOUSE_MOVE; }

		@Implementation
		protected static int NativeGetIdRawMouseUp() { return ID_MOUSE_UP; }

		@Implementation
		protected static void NativeOnMouseEvent(int eventType, int moduleId, int button, int wheelDelta, int modifiers, float x, float y) {
			record("NativeOnMouseEvent", eventType, moduleId, button, wheelDelta, modifiers, x, y);
		}
	}

	@Implements(className = "com.ea.blast.NotificationAndroid")
	public static class Notification {
		@Implementation
		protected static void NativeOnNotifyOpenUrl(Intent launchIntent, String launchUrl) {
			record("NativeOnNotifyOpenUrl", launchUrl);
		}
	}

	@Implements(className = "com.ea.blast.C2DMReceiver")
	public static class Push extends ShadowBroadcastReceiver {
		@Implementation
		protected static void NativeOnPushNotification(int srcModulePtr, int brdcstListenerPtr, Bundle message) {
			StringBuilder extras = new StringBuilder();
			for (String key : new TreeSet<String>(message.keySet())) {
				extras.append(extras.length() == 0 ? "" : ",").append(key).append('=').append(message.get(key));
			}
			record("NativeOnPushNotification", srcModulePtr, brdcstListenerPtr, extras);
		}
	}

	@Implements(className = "com.ea.EAMAudio.EAMAudioCoreWrapper")
	public static class Audio {
		@Implementation
		protected static void init() {
			record("EAMAudioCoreWrapper.init");
		}

		@Implementation
		protected static void shutdown() {
			record("EAMAudioCoreWrapper.shutdown");
		}
	}

	@Implements(className = "com.ea.game.bejeweled2_LATAM.BejeweledActivity")
	public static class Game extends ShadowActivity {
		@Implementation
		protected void onBejeweledCreate() {
			record("onBejeweledCreate");
		}

		@Implementation
		protected void nativeAuthenticateResponse(int result) {
			record("nativeAuthenticateResponse", result);
		}

		@Implementation
		protected void nativePurchaseResponse(int result) {
			record("nativePurchaseResponse", result);
		}
	}
}
