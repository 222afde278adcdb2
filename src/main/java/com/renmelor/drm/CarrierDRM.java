/*
 * Ties an installed copy of the app to the device. On construction it loads localised strings and
 * MD5-hashes a fixed prefix plus the telephony device id. It compares that hash with one saved
 * earlier, either in a file on external storage or, when that is not writable, in the app's
 * private files. A first run saves the hash and passes. A mismatch clears the activity's content
 * and shows a dialog whose cancel action and button both exit the process. onResume shows the
 * dialog again if it is no longer showing while the check has failed.
 */
package com.renmelor.drm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CarrierDRM {
	
	/**
	 * Shared by the static dialog methods and set by every constructor call, so the latest
	 * activity wins.
	 */
	private static Activity instance;
	protected static final String RESOURCES_PATH = "multilang/";
	/**
	 * Created once per process, so only the first constructor call picks the locale.
	 */
	protected static Language language;
	/**
	 * FILENAME names the hash file, and GameExtraID is placed before the device id ahead of
	 * hashing.
	 */
	private String mSavedIMEI, FILENAME = "filename", GameExtraID = "NewGameID";
	private String Device_IMEI;
	File file = null;
	private String mFilePath = "/Android/data/";
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	public static AlertDialog drmAlert;
	public static boolean isOnAlert = false;

	/**
	 * True only when the saved hash matched or a new one was just saved.
	 */
	private boolean DRM_DONE = false;
	
	private String mLocale = "en";
	
	
	public CarrierDRM(Context pContext, Activity pActivity) {
		setInstance(pActivity);
		

		DRM_DONE = false;

	
		if(language == null) {
			language = new Language();
			//Set language
			mLocale = pContext.getResources().getConfiguration().locale.toString();
			
			String deviceLanguage = pContext.getResources().getConfiguration().locale.getLanguage();
			// Tries the full locale (e.g. "en_US") and then the bare language ("en"), falling back
			// to "en" if neither loads.
			if(!language.loadStrings(mLocale) && !language.loadStrings(deviceLanguage))
			{
				mLocale = "en";
				language.loadStrings(mLocale);
			}

		}

		

		

		TelephonyManager tMgr =(TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
		// Java string concatenation turns a null device id into the text "null", so the prefix is
		// always followed by some text.
		Device_IMEI = GameExtraID  + tMgr.getDeviceId();

		String state = Environment.getExternalStorageState();

		// Mounted means writable. Mounted read-only still counts as available but not writable.
		// Any other state counts as neither.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} 
		else
		{
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}



		// Make files
		if (mExternalStorageWriteable)
		{

			// Builds <external storage>/Android/data/<package>/files and creates it if needed; the
			// hash file lives there.
			String path = Environment.getExternalStorageDirectory().toString() + mFilePath + instance.getPackageName() + "/files";
			File f = new File(path);
			f.mkdirs();


			file = new File(f, FILENAME);

		}

		// If no saved hash can be read, this is a first run, so the hash is saved and the check
		// passes. Otherwise the saved text must equal the MD5 of the current value.
		if(restoreHashKey())
		{
			if(!compareMd5Hash(mSavedIMEI,Device_IMEI))
			{
				instance.setContentView(new LinearLayout(pContext)); 
				CarrierDRM.showAlert();
				DRM_DONE = false;			    	
			}
			else
			{
				DRM_DONE = true;
			}
		}
		else
		{
			saveHashKey();
			DRM_DONE = true;
		}

	}

	public boolean isDRMDone(){
		return DRM_DONE;
	}


	protected static void setInstance(Activity pActivity) {
		instance = pActivity;
	}

	/**
	 * The comparison is exact and case-sensitive against the lowercase hex produced by getMd5Hash.
	 */
	public static boolean compareMd5Hash(String hash, String current)
	{
		String Hash_actual = getMd5Hash(current);

		return hash.equals(Hash_actual);

	}

	public static void onResume()
	{
		if(drmAlert!=null && isOnAlert)
			if(!drmAlert.isShowing())
				CarrierDRM.showAlert();
	}

	/**
	 * The title, message and button texts come from Language entries 0, 1 and 2. Because the
	 * dialog is cancelable, a cancel takes the same path as the button: the activity finishes and
	 * the process exits.
	 */
	public static void showAlert()
	{
		CarrierDRM.isOnAlert = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		drmAlert = builder.create();
		CarrierDRM.drmAlert.setCancelable(true);
		drmAlert.setTitle(Language.getString(0));
		drmAlert.setMessage(Language.getString(1));

		drmAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

				dialog.dismiss();
				instance.finish();
				System.exit(0);
				CarrierDRM.isOnAlert = false;
			}
		});

		drmAlert.setButton(Language.getString(2),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				instance.finish();
				System.exit(0);
				CarrierDRM.isOnAlert = false;
			}
		});
		drmAlert.show();

	}

	/**
	 * Produces 32 lowercase hex digits. BigInteger with signum 1 reads the digest as positive, and
	 * toString(16) drops leading zeros, so the loop puts them back. For example, a digest starting
	 * with byte 0x0a yields 31 digits, padded to "0a…". Returns null if MD5 is unavailable.
	 */
	public static String getMd5Hash(String input) {
		String md5 = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			byte[] messageDigest = digest.digest(input.getBytes());

			BigInteger number = new BigInteger(1, messageDigest);
			md5 = number.toString(16);

			while (md5.length() < 32)
				md5 = "0" + md5;

		} catch (NoSuchAlgorithmException e) {}
		return md5;
	}

	/**
	 * Writes the hash to the external file when it is writable, otherwise to a private file of the
	 * same name. Any error is swallowed, so the constructor still sets DRM_DONE true afterwards.
	 */
	public void saveHashKey()
	{
		try {
			FileOutputStream fos;
			if (mExternalStorageWriteable && file != null)
			{
				fos = new FileOutputStream(file);
				fos.write(getMd5Hash(Device_IMEI).getBytes());
				fos.close();
			}
			else
			{
				fos = instance.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				fos.write(getMd5Hash(Device_IMEI).getBytes());
				fos.close();
			}


		} catch (Exception e) {} 

	}

	/**
	 * Reads the file byte by byte into mSavedIMEI, which therefore holds the saved hash, not the
	 * raw id. The external file is used only when storage is both available and writable, which
	 * matches where saveHashKey writes. Any failure to open or read returns false, which the
	 * constructor treats as a first run.
	 */
	private boolean restoreHashKey()
	{

		boolean value = false;
		try{

			int ch;
			StringBuilder inBuffer= new StringBuilder();

			FileInputStream fis ;

			if (mExternalStorageAvailable && mExternalStorageWriteable && file != null)
			{
				fis = new FileInputStream(file);

			}else
			{
				fis = instance.openFileInput(FILENAME);

			}

			if(fis!=null)
			{	
				while( (ch = fis.read()) != -1) {
					inBuffer.append((char)ch);           
				}

				fis.close();

				mSavedIMEI = inBuffer.toString();

				fis.close();

				value = true;

			}


		}
		catch(Exception ignore){}


		return value;

	}

	protected static Activity getInstance() {
		return instance;
	}

}
