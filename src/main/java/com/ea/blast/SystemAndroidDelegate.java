/*
 * Answers queries about the platform, the application package and the device hardware. The
 * constructor captures the main activity, its package manager, the telephony service, the app's
 * PackageInfo and whether InputDevice loads, so MainActivity.instance must be set first. Getters
 * read Build fields, Locale, telephony values, feature flags, /proc/cpuinfo or the input device
 * list. SDK checks choose an older fallback where a newer API is missing.
 */
package com.ea.blast;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.InputDevice;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class SystemAndroidDelegate
{
	SystemAndroidDelegate()
	{
		mMainActivity = MainActivity.instance;
		mPackageManager = mMainActivity.getPackageManager();
		mTelephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		
		try
		{
			mPackageInfo = mPackageManager.getPackageInfo(mMainActivity.getPackageName(), 0);
		}
		catch (Exception e)
		{
		}
		
		// If loading fails, kClass_InputDevice stays false and the touchpad, touch screen and
		// trackball counts skip device enumeration.
		try
		{
			Class.forName(kInputDeviceStr);
			kClass_InputDevice = true;
		}
		catch (Exception e)
		{
		}
	}

	public String GetPlatformVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns the string field, not the SDK_INT used by the version checks elsewhere.
	 */
	public String GetApiLevel()
	{
		return Build.VERSION.SDK;
	}
		
	public String GetApplicationVersion()
	{
		return mPackageInfo.versionName;
	}	

	public int GetApplicationVersionCode()
	{
		return mPackageInfo.versionCode;
	}	
		
	public String GetDeviceSubscriberID()
	{
		String res = mTelephonyManager.getSubscriberId();
		if (res == null)
		{
			res = "";
		}
		return res;
	}
		
	public String GetDeviceName()
	{
		return Build.DEVICE;
	}
		
	/**
	 * "-1" is returned only when a SecurityException is thrown; otherwise the telephony value is
	 * returned as is, null included.
	 */
	public String GetDeviceUniqueId()
	{
		final String kUndefinedId = "-1";
		String res = kUndefinedId;
		
		try
		{
			res = mTelephonyManager.getDeviceId();
		}
		catch (SecurityException e)
		{
		}
		
		return res;
	}
	
	public String GetDeviceModel()
	{
		return Build.MODEL;
	}
		
	public String GetFirmware()
	{
		return Build.ID;
	}
	
	public String GetManufacturer()
	{
		return Build.MANUFACTURER;
	}
		
	/**
	 * A SecurityException leaves the empty string; any other result, null included, comes straight
	 * from the telephony service.
	 */
	public String GetPhoneNumber()
	{
		String res = "";
		try
		{
			res = mTelephonyManager.getLine1Number();
		}
		catch (SecurityException e)
		{
		}
		return res;
	}

	public String GetLocale()
	{
		return Locale.getDefault().toString();
	}
		
	public String GetLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
		
	/**
	 * From API 8 both ABIs are joined by one space, e.g. "armeabi-v7a armeabi"; API 4 to 7 give
	 * only the first, older levels an empty string.
	 */
	public String GetProcessorArchitecture()
	{
		if (Build.VERSION.SDK_INT >= 8)
		{
			return Build.CPU_ABI + " " + Build.CPU_ABI2;
		}
		else if (Build.VERSION.SDK_INT >= 4)
		{
			return Build.CPU_ABI;
		}
		else
		{
			return "";
		}
	}
	
	public String GetHardwareFloatingPointSupport()
	{
		String result = "false";
		
		try
		{
            InputStream inputStream = new BufferedInputStream(new FileInputStream("/proc/cpuinfo"));
		    byte[] buffer = new byte[512];
		    String str = "";
		    int count;
		    
		    // The text read so far is tested after each chunk, so a "Features ... vfp" line split
		    // across two reads is still found; only the bytes of each read are added.
		    while ((count = inputStream.read(buffer)) != -1)
		    {
		        str += new String(buffer, 0, count);
		        
		        // [\\s\\S]* spans newlines but .* does not, so "Features" and "vfp" must share a
		        // line; once set, "true" is kept while reading continues.
		        if (str.matches("[\\s\\S]*Features.*vfp(v3)?[\\s\\S]*"))
		        {
		        	result = "true";
		        }		     
		    }
		    	    
		    inputStream.close();
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
		
	public String GetChipset()
	{
		return "";
	}
		
	/**
	 * Zero is returned only when API 8 or later reports the feature absent; earlier levels always
	 * count one.
	 */
	public int GetAccelerometerCount()
	{
		if ( !mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) &&
		       (Build.VERSION.SDK_INT >= 8) )
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}
		
	public int GetCompassCount()
	{
		return mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) ? 1 : 0;
	}
		
	public int GetGyroscopeCount()
	{
		return mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) ? 1 : 0;
	}
		
	/**
	 * hasVibrator is called by reflection from API 11; if that throws, or on older levels, one
	 * vibrator is assumed.
	 */
	public int GetVibratorCount()
	{
		Vibrator vibrator = (Vibrator)mMainActivity.getSystemService(mMainActivity.VIBRATOR_SERVICE);
		
		if(Build.VERSION.SDK_INT >= 11) // build.VERSION_CODES exists only from API level 4.
		{
			// retrieve the vibrator.hasVibrator by reflection
			try 
			{
				Method method = vibrator.getClass().getMethod("hasVibrator",new Class[0]);
				Object isHasVibrator = method.invoke(vibrator,new Object[0]);
				return (Boolean)isHasVibrator ? 1 : 0;
			
			}catch (Exception e) {
				// in case we couldn't get the flag, we just return by default 1
			}
		} 
		return 1;
	}
	
	/**
	 * A device counts when its sources hold every SOURCE_TOUCHPAD bit; ids whose device comes back
	 * null are skipped. Without InputDevice the result is 0.
	 */
	public int GetTouchPadCount()
	{
		int ret = 0;
		
		if(kClass_InputDevice)
		{
			int[] deviceIds = InputDevice.getDeviceIds();
			for(int id : deviceIds)
			{
				InputDevice device = InputDevice.getDevice(id);
				if(device != null)
				{
					int sources = device.getSources();
					if((sources & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
					{
						++ret;
					}
				}
			}			
		}
						
		return ret;
	}
		
	/**
	 * Without InputDevice the feature flag gives 0 or 1, and below API 8 a missing flag still
	 * counts as one screen.
	 */
	public int GetTouchScreenCount()
	{
		int ret;
		
		if(kClass_InputDevice)
		{
			ret = 0;
		
			int[] deviceIds = InputDevice.getDeviceIds();
			for(int id : deviceIds)
			{
				InputDevice device = InputDevice.getDevice(id);
				if(device != null)
				{
					int sources = device.getSources();
					if((sources & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN)
					{
						++ret;
					}
				}			
			}
		}
		else
		{
			// backward compatibility on apis 1-8
			ret = mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ? 1 : 0;
			
			if ( (ret == 0) && (Build.VERSION.SDK_INT < 8) )
			{
				ret = 1;
			}
		}
					
		return ret;
	}
		
	public int GetTrackBallCount()
	{
		int ret = 0;
		
		if(kClass_InputDevice)
		{
			int[] deviceIds = InputDevice.getDeviceIds();
			
			for(int id : deviceIds)
			{
				InputDevice device = InputDevice.getDevice(id);
				if(device != null)
				{
					int sources = device.getSources();
					if((sources & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL)
					{
						++ret;
					}
				}
			}			
		}
		
		return ret;
	}
	
	/**
	 * Back and front cameras are separate flags, so the result is 0, 1 or 2.
	 */
	public int GetCameraCount()
	{
		int ret = 0;
		
		if(mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			++ret;
		}
		
		if(mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
		{
			++ret;
		}
		
		return ret;
	}
		
	public int GetMicrophoneCount()
	{
		return mPackageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ? 1 : 0;
	}
		
	/**
	 * Returns false only when no activity handles the view intent.
	 */
	public boolean IntentView(String uri)
	{
	    try
	    {
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	        mMainActivity.startActivity(i);
	        return true;
	    }
	    catch(ActivityNotFoundException ex)
	    {
	        return false;
	    }
	}	
	
	private static final String kInputDeviceStr = "android.view.InputDevice";	
	private boolean kClass_InputDevice = false;
		
	private final MainActivity mMainActivity;
	private final PackageManager mPackageManager;
	private final TelephonyManager mTelephonyManager;
	/**
	 * Not final because the constructor's lookup may throw, leaving it at its default.
	 */
	private PackageInfo mPackageInfo;
}
