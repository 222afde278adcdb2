/*
 * Starts registration and unregistration with the cloud-to-device messaging service by sending
 * service intents to C2DM_PACKAGE. It also passes launch URLs and pending push notifications on to
 * native code. Methods that touch the activity read MainActivity.instance, so it must be set
 * first. Pending messages are held by the C2DMReceiver singleton; unregistering clears them and
 * NotifyPendingPushNotifications forwards to it, and both skip that step when no receiver exists.
 */
package com.ea.blast;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

class NotificationAndroid
{
    private static final String REGISTER_INTENT = "com.google.android.c2dm.intent.REGISTER";
    private static final String UNREGISTER_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String C2DM_PACKAGE = "com.google.android.gsf";
    
    //logging parts ---------------------------------------------------------------------------------------------------    
    private static final boolean LOG_ERROR_ENABLED = false;
    /**
     * Both switches are false, so LogInfo and LogError currently log nothing.
     */
    private static final boolean LOG_INFO_ENABLED = false;
    private static final String LOG_TAG = "EAMCore/NotificationAndroid";
    //-----------------------------------------------------------------------------------------------------------------
    
	NotificationAndroid()
	{
		LogInfo("NotificationAndroid Constructor");
	}
		
	/**
	 * convenience function that helps registration process
	 */
	public void RegisterApplicationForNotifications(String senderEmail)
	{	
		LogInfo("RegisterApplicationForNotifications - Starting Registration Service, senderEmail: " + senderEmail);
		
		Activity activity = MainActivity.instance;
		Intent registrationIntent = new Intent(REGISTER_INTENT);
		registrationIntent.setPackage(C2DM_PACKAGE);
		registrationIntent.putExtra(
				"app",
				PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", senderEmail);
		// startService returns at once, so no registration result is known when this method
		// returns.
		activity.startService(registrationIntent);
	}

	/**
	 * convenience function that helps unregistration process
	 */
	public void UnregisterApplicationForNotifications()
	{		
		LogInfo("UnregisterApplicationForNotifications - Starting Unregistration Service");
		
		Activity activity = MainActivity.instance;
		Intent unregistrationIntent = new Intent(UNREGISTER_INTENT);
		unregistrationIntent.setPackage(C2DM_PACKAGE);
		unregistrationIntent.putExtra(
				"app",
				PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
		activity.startService(unregistrationIntent);
		
		if(C2DMReceiver.instance != null)
		{
			C2DMReceiver.instance.ClearPendingMessages();
		}
	}
	
	/**
	 * Both ints pass through unchanged to the receiver; with no receiver instance the call does
	 * nothing.
	 */
	public void NotifyPendingPushNotifications(int srcModulePtr, int brdcstListenerPtr)
	{
	    if(C2DMReceiver.instance != null)
	    {
	            C2DMReceiver.instance.NotifyPendingPushNotifications(srcModulePtr, brdcstListenerPtr);
	    }
	}
	
	/**
	 * The data string is the URI the activity was launched with; if the launch carried none it is
	 * null and native code is not told.
	 */
	public void VerifyUrlLaunch()
	{
		Activity activity = MainActivity.instance;
		
		// check if the application was started through url
		Intent launchIntent = activity.getIntent();
		final String launchUrl = launchIntent.getDataString();
		LogInfo("LaunchUrl: " + launchUrl);
		
		if(launchUrl != null)
		{
			// notify application of the launch url
			NativeOnNotifyOpenUrl(launchIntent, launchUrl);	
		}		
	}
	
    private static void LogInfo(String msg)
    {
    	if (LOG_INFO_ENABLED)
    	{
    		Log.i(LOG_TAG, msg);
    	}
    }

    private static void LogError(String msg)
    {
    	if (LOG_ERROR_ENABLED)
    	{
            Log.e(LOG_TAG, msg);
    	}
    }    
    
	// native methods
	private static native void NativeOnNotifyOpenUrl(Intent launchIntent, String launchUrl);
}
