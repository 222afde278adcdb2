/*
 * Keeps one shared Handler whose messages only dismiss the initial progress dialog; getHandler
 * returns null until setHandler has run.
 */
package t5.sdk;

import android.os.Handler;
import android.os.Message;

final class PurchaseRequestHandler {
	// GLOBAL OBJECTS
	private static Handler	handler;

	protected static void setHandler() {
		// Each call replaces the earlier handler, and the no-argument constructor binds it to the
		// calling thread's Looper.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Dismiss the progress dialog
				ProgressDialogHelper.dismissInitialPDialog();
			}
		};
	}

	protected static Handler getHandler() {
		return handler;
	}
}
