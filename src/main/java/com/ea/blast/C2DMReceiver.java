/*
 * Queues push-message extras from C2DM RECEIVE broadcasts in one static list that every instance
 * shares, and logs the registration id or error from REGISTRATION broadcasts.
 * NotifyPendingPushNotifications hands each queued bundle to native code in arrival order and then
 * empties the list. ClearPendingMessages drops the queued bundles without delivering them.
 */
package com.ea.blast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Receives the C2DM registration replies and push messages; messages wait here until the native
 * side asks for them through NotificationAndroid.NotifyPendingPushNotifications.
 */
public class C2DMReceiver extends BroadcastReceiver
{
	private static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String LOG_TAG = "EAMCore/C2DMReceiver";

	static C2DMReceiver instance;
	private static final ArrayList<Bundle> mPendingMessages = new ArrayList<Bundle>();

	public C2DMReceiver()
	{
		instance = this;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (RECEIVE_INTENT.equals(intent.getAction()))
		{
			synchronized (mPendingMessages)
			{
				// A message without extras is queued as an empty Bundle, so it is still delivered.
				mPendingMessages.add(intent.getExtras() != null ? intent.getExtras() : new Bundle());
			}
		}
		else if (REGISTRATION_INTENT.equals(intent.getAction()))
		{
			Log.i(LOG_TAG, "registration_id: " + intent.getStringExtra("registration_id") + ", error: " + intent.getStringExtra("error"));
		}
	}

	void ClearPendingMessages()
	{
		synchronized (mPendingMessages)
		{
			mPendingMessages.clear();
		}
	}

	void NotifyPendingPushNotifications(int srcModulePtr, int brdcstListenerPtr)
	{
		synchronized (mPendingMessages)
		{
			for (Bundle message : mPendingMessages)
			{
				// The lock is held while native code runs, so a broadcast that arrives meanwhile
				// waits. It then lands after the clear below and is not lost.
				NativeOnPushNotification(srcModulePtr, brdcstListenerPtr, message);
			}
			mPendingMessages.clear();
		}
	}

	// native methods
	private static native void NativeOnPushNotification(int srcModulePtr, int brdcstListenerPtr, Bundle message);
}
