/*
 * Runs the game's main activity. It loads the native libraries, passes lifecycle events to
 * ApplicationLifecycle, holds a screen wake lock while resumed, and handles a single full-version
 * purchase through T5Buyer. In onCreate it sets a first-run flag and start time in shared
 * preferences. It then decides demo or unlocked by comparing the unlock file with an MD5 hex
 * digest of the device id, reads purchase settings from the app.icf asset, and creates or reloads
 * t5sdk.txt. The purchase state lives in static fields that the private methods and
 * PurchaseResponseCallback share, and each change is written back by writePendingPurchase. Results
 * go to native code and are logged as Nimble tracking events.
 */
package com.ea.game.bejeweled2_LATAM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ea.EAMAudio.EAMAudioCoreWrapper;
import com.ea.blast.MainActivity;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.tracking.SynergyConstants;
import com.ea.nimble.tracking.Tracking;
import com.renmelor.drm.CarrierDRM;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import t5.sdk.ResponseCallback;
import t5.sdk.T5Buyer;

public class BejeweledActivity extends MainActivity
{
	///////////////////////////////////////////////////
	private static String DATA_FOLDER = "";

	
	public static String getDataFolder()
	{
		// For package name p, after onCreate this returns "/sdcard/Android/data/p/files/".
		return "/sdcard" + DATA_FOLDER + "/";
	}
	
	public static String getAndroidAPILevel()
	{
		return Build.VERSION.SDK_INT + "";
	}
	
	/**
	 * Stays null until ReadGameVersion succeeds in onCreate, and stays null if the package lookup
	 * fails.
	 */
	private static String gameVersion = null;
	public static String getGameVersion()
	{
		return gameVersion;
	}
	
	public static int getRotateFlag()
	{
		// Returns the system auto-rotate setting, or 0 when it is absent. m_Activity must already
		// be set, which happens in onCreate.
		return Settings.System.getInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	}
	
	/**
	 * Written as the second line of t5sdk.txt when purchaseState is 0. On reading, any second line
	 * other than PURCHASE_WAITING is treated as idle.
	 */
	private final String PURCHASE_IDLE    = "3db5f8";
	private final String PURCHASE_WAITING = "16e4ac";
	private final String SECRET_STRING = "SECRET_PLACEHOLDER";
	
	/**
	 * Set in onCreate before any preference helper runs, because the helpers and getRotateFlag
	 * read through this static.
	 */
	public static BejeweledActivity m_Activity = null;
	String TAG = "BejeweledActivity";
	
	boolean HasLvlLicenseServer()
	{
		return false;
	}
	
	public void startLicenseCode()
	{
		
	}
	public void onLicenseResultStart()
	{
		
	}
	
	public void onLicenseResultEnd()
	{
		
	}
	
	protected boolean enableDownloadFlow = true;
	
	/**
	 * Checked by disableBackLight before it releases. It becomes true when enableBackLight(true)
	 * acquires a lock and false after the release.
	 */
	protected boolean mBackLightEnabled = true;

	protected PowerManager.WakeLock mWakeLock;
	
	public static BejeweledActivity getInstance()
	{
		// Casts the instance field inherited from MainActivity to this subclass.
		return (BejeweledActivity) instance;
	}
	
	
    Map<String, String> parameters;
   
// NIMBLE		
    public void LogNimbleEvent(String eventData,String eventType,String keyType01,String keyValue01,String keyType02,String keyValue02,String keyType03,String keyValue03)
	{
    	    	
        System.out.println( " J event --> " + eventData + " event Type " + eventType ) ;
        // Every event carries the same seven keys: eventType and three keyType/keyValue pairs. The
        // map goes to Tracking with eventData as the event name.
        Map<String, String> params = new HashMap<String, String>();
        
        params.put( "eventType" ,eventType);
        params.put( "keyType01" ,keyType01);
        params.put( "keyValue01" ,keyValue01);
        params.put( "keyType02" ,keyType02);
        params.put( "keyValue02" ,keyValue02);
        params.put( "keyType03" ,keyType03);
        params.put( "keyValue03" ,keyValue03);
                 
        Tracking.getComponent().logEvent(eventData, params);       
	}
// NIMBLE
	public void LogNimbleEvent(String eventData,String eventType,String keyType01,String keyValue01,String keyType02,String keyValue02)
	{
		// The shorter overloads fill missing pairs with the literal string "null", not a Java
		// null, so the map still has all seven keys.
		LogNimbleEvent(eventData,eventType,keyType01,keyValue01,keyType02,keyValue02,"null","null");
	}
	
	public void LogNimbleEvent(String eventData,String eventType,String keyType01,String keyValue01)
	{
		LogNimbleEvent(eventData,eventType,keyType01,keyValue01,"null","null","null","null");
	}
	
	public void LogNimbleEvent(String eventData,String eventType)
	{
		LogNimbleEvent(eventData,eventType,"null","null","null","null","null","null");
	}
	
	public void LogNimbleEvent(String eventData)
	{
		// When no event type is given, it is sent as "-1".
		LogNimbleEvent(eventData,"-1","null","null","null","null","null","null");
	}
	
	public boolean getDemoStatus()
	{
		System.out.println("MTX getStatus ");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_Activity);
		// Returns false until saveDemoStatus(true) has been committed.
		return preferences.getBoolean("DEMO", false);
	}
	
	public void saveDemoStatus(boolean state)
	{
		System.out.println("MTX saveStatus " + state);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_Activity);
		SharedPreferences.Editor edit = preferences.edit();
		
		edit.putBoolean("DEMO", state);
		// commit writes synchronously, so the value is stored before this method returns.
		edit.commit();
	}
	
	public boolean getStatus()
	{ 
		
		System.out.println("MTX getStatus ");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_Activity);
		// false means the app has not started before. onCreate sets it to true on the first start.
		return preferences.getBoolean("State", false);
	}
		
	public void saveStatus(boolean state)
	{
		System.out.println("MTX saveStatus " + state);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_Activity);
		SharedPreferences.Editor edit = preferences.edit();
		
		edit.putBoolean("State", state);
		edit.commit();
	}
	
	public long getTime()
	{ 
		
		System.out.println("MTX gettime ");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_Activity);
		// 0 if never saved. Otherwise it holds the first start time in milliseconds since the
		// epoch.
		return preferences.getLong("TIME", 0);
	}
	
	public void saveTime(long time)
	{
		System.out.println("MTX savetime " + time);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_Activity);
		SharedPreferences.Editor edit = preferences.edit();
		
		edit.putLong("TIME", time);
		edit.commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // The superclass is created first, then audio, then the lifecycle hook, then the DRM
        // object, which gets this activity for both arguments.
        super.onCreate(savedInstanceState);
		System.out.println(" NEEE ----- 1");
		EAMAudioCoreWrapper.init();
		ApplicationLifecycle.onActivityCreate(savedInstanceState, this);
		new CarrierDRM(this, this);
		// m_Activity must be assigned before getDemoStatus below, because the preference helpers
		// dereference it.
		System.out.println(" NEEE ----- 2");
//----- NIMBLE

		m_Activity = this;
		// set internal variable.
		isGameDemo = getDemoStatus();
		System.out.println(" NEEE ----- 3");
//-----
		// first run: remember that the app has started and when
		if( !getStatus())
		{
			System.out.println(" MTX -------------------- Save Time First time -------------------");
			// Runs only while "State" is false, so the start time is recorded once and later
			// launches keep it.
			saveStatus(true);
			saveTime(System.currentTimeMillis());
		}
		
		LogNimbleEvent("NIMBLESTANDARD::APPSTART_NORMAL","10000","START","10","DUMMY","2","START","3"); // android_appstart_normal
		
		System.out.println(" NEEE ----- 4");
		
		
		
		//-------
		context = this;
		// This one callback is shared by every T5Buyer request and authentication in this class.
		purchaseResponseCallback = new PurchaseResponseCallback();
		
		System.out.println(" NEEE ----- 5");
		
		// Starts as demo, and only a successful read of a matching unlock file changes it below.
		isDemoVersion = true;
		ReadGameVersion();
		
		System.out.println(" NEEE ----- 6");
		
		onBejeweledCreate();
		
		System.out.println(" NEEE ----- 7");

		// Any getDataFolder call before this line, including during onBejeweledCreate, returns
		// "/sdcard/".
		DATA_FOLDER = "/Android/data/" +getPackageName()+"/files";

		File nomedia_file = new File(getDataFolder(), ".nomedia");

		try
		{
			// Creates an empty .nomedia marker in the data folder. A missing folder or other
			// failure is ignored.
			nomedia_file.createNewFile();
		}
		catch (Exception e)
		{
		}
		
		System.out.println(" NEEE ----- 8");

		try
		{
				System.out.println(" NEEE ----- 11 read bejeweled2.txt");
		        // Reads up to 32 chars, the length of the hex MD5 string (16 bytes × 2). A shorter
		        // file leaves '\0' in the rest of the buffer, so the strings differ. A missing
		        // file throws and leaves demo mode on.
		        FileInputStream fIn = context.openFileInput("bejeweled2.txt");
		        InputStreamReader isr = new InputStreamReader(fIn);
	
		        char[] inputBuffer = new char[32];
		        isr.read(inputBuffer);
		        String readString = new String( inputBuffer );

	        	// getEncryptedId returns "" only when MD5 is unavailable. In that case the game
	        	// stays in demo mode whatever the file holds.
	        	if(getEncryptedId().equals(""))
	        	{
	         		isDemoVersion = true;
	        	}
	        	else
	        	{	
	        		isDemoVersion = !readString.equals(getEncryptedId());
	        	}
	        	
	        	System.out.println(" NEEE ----- 12 read bejeweled2.txt");
	    } 
	    catch (IOException ioe) 
	    {
	    	System.out.println(" NEEE ----- 12 read exception bejeweled2.txt");
	        ioe.printStackTrace();
	    }
		try
		{
			System.out.println(" NEEE ----- 12 read app.icf");
			AssetManager mgr = context.getAssets();
			// Up to four key=value lines are read in order: appID, campaign, currency, deployID.
			// split drops trailing empty strings, so "currency=" gives one element and the default
			// "tbt". A missing line leaves that field unset.
			InputStream is = mgr.open("app.icf");
			DataInputStream dis = new DataInputStream(is);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis), 8192);
			String strLine = br.readLine();
			if(strLine != null)
			{
				String [] ID = strLine.split("=");
				if(ID.length > 1)
					appID = ID[1];
				else
					appID = "Bej2";
			}

			strLine = br.readLine();
			if(strLine != null)
			{
				String [] CAM = strLine.split("=");
				if(CAM.length > 1)
					campaign = CAM[1];
				else
					campaign = "";
			}

			strLine = br.readLine();
			if(strLine != null)
			{
				String [] CUR = strLine.split("=");
				if(CUR.length > 1)
					currency = CUR[1];
				else
					currency = "tbt";
			}

			strLine = br.readLine();
			if(strLine != null)
			{
				String [] DEP = strLine.split("=");
				if(DEP.length > 1)
					deployID = Integer.parseInt(DEP[1]);
				else
					deployID = -1;
			}
			System.out.println(" NEEE ----- 12 read complete app.icf");
		}
		catch (IOException ioe){
			System.out.println(" NEEE ----- 12 read exception app.icf");
			ioe.printStackTrace();
		}
		try 
	    {
			System.out.println(" NEEE ----- 12 read t5sdk.txt");
			// File layout: line one is the pending purchase id ("-1" for none), line two is the
			// state marker. On first run the file is created holding -1 and the idle marker.
			if(getFileStreamPath("t5sdk.txt").exists() == false)
			{
				FileOutputStream fOut = context.openFileOutput("t5sdk.txt", Context.MODE_APPEND);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fOut), 8192);
				bw.write(Integer.toString(-1));
				bw.newLine();
				bw.write(PURCHASE_IDLE);
			    bw.flush();
			    bw.close();
				pendingId = Integer.toString(-1);
				purchaseState = Integer.toString(0);
			}
			else
			{
				InputStream is = context.openFileInput("t5sdk.txt");
				DataInputStream dis = new DataInputStream(is);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis), 8192);
				// Missing lines fall back to no pending id and state 0.
				String strLine = br.readLine();
				if(strLine != null)
				{
					pendingId = strLine;
				}
				else
				{
					pendingId = Integer.toString(-1);
				}
				
				strLine = br.readLine();
				if(strLine != null)
				{
					if(strLine.equals(PURCHASE_WAITING))
					{
						purchaseState = Integer.toString(1);
					}
					else
					{
						purchaseState = Integer.toString(0);
					}
				}
				else
				{
					purchaseState = Integer.toString(0);
				}
			}
			System.out.println(" NEEE ----- 12 read created or read t5sdk.txt");
	    }
	    catch (IOException ioe) 
	    {
	    	System.out.println(" NEEE ----- 12 read exception t5sdk.txt");
	        ioe.printStackTrace();
	    }
		
		// A stored id other than -1 means an earlier run got purchase credentials without reaching
		// an authentication result, so authentication is requested again.
		if(Integer.parseInt(pendingId) != -1)
		{
			T5Buyer.authenticatePurchase(context, purchaseResponseCallback, Integer.parseInt(pendingId), true);
		}
		
		System.out.println(" NEEE ----- 13 onCreate Finished");
	}
	
	@Override
	protected void onRestart()
	{
		// Like most overrides here, this calls the superclass first and then passes the same event
		// to ApplicationLifecycle.
		super.onRestart();
		ApplicationLifecycle.onActivityRestart(this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState, this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		ApplicationLifecycle.onActivityStart(this);
	}
	
	@Override
	@Deprecated
	public Object onRetainNonConfigurationInstance()
	{
		ApplicationLifecycle.onActivityRetainNonConfigurationInstance();
		return null; // you are not allowed to return Activity-scoped components
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		ApplicationLifecycle.onActivityStop(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		ApplicationLifecycle.onActivityPause(this);
		try
		{
			// Releases the wake lock while paused. Any exception is swallowed so pausing
			// continues.
			disableBackLight();
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		ApplicationLifecycle.onActivityResume(this);
		// The DRM object is told of each resume before the wake lock is taken again.
		CarrierDRM.onResume();
		try
		{
			enableBackLight(true);
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		ApplicationLifecycle.onActivityDestroy(this);
		// Audio is shut down and the wake lock released before the process is killed, because
		// nothing after exitApp runs.
		EAMAudioCoreWrapper.shutdown();
		
		disableBackLight();
		exitApp();
	}
	
	public void enableBackLight( boolean bEnable )
	{
		if( bEnable )
		{
			mBackLightEnabled = bEnable;
			// A new bright-screen lock is created and acquired on each call with true. Calling
			// with false changes nothing.
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BEJEWELED2");
			mWakeLock.acquire();
		}
	}
	
	public void disableBackLight()
	{
		if( mBackLightEnabled )
		{
			// The flag is cleared after release, so a later call, such as onDestroy after onPause,
			// does not release the same lock twice.
			mWakeLock.release();
			mBackLightEnabled = false;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);
	}
	
	static
	{
		try
		{
			// Runs once when the class loads, before onCreate. The two support libraries load
			// before the library whose native methods are declared below.
			System.loadLibrary("gnustl_shared");
			System.loadLibrary("nimble");
		} catch (Exception e) {}
		
		System.loadLibrary("Bejeweled2");
		System.out.println(" -------------------------------  start 444" );

	}
	
	public static void exitApp()
	{
        // Ends the whole process, so static fields such as m_Activity and the purchase state start
        // fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());		
	}
	
    ///////////////////////////////////////////////////

	private static Context context = null;
	
	private static PurchaseResponseCallback purchaseResponseCallback = null;
	
	/**
	 * String form of an int. "-1" means no purchase is awaiting authentication.
	 */
	private static String pendingId = null;

	/**
	 * "1" after a final purchase or authentication result, and back to "0" through
	 * erasePurchaseState. It is persisted as the marker strings above.
	 */
	private static String purchaseState = null;
	
	private static String appID = null;

	private static String campaign = null;

	private static String currency = null;
	
	/**
	 * Stays 0 if app.icf has no fourth line, and becomes -1 if that line has no value.
	 */
	private static int    deployID;
	
    /**
     * Comes from the "DEMO" preference. It is separate from isDemoVersion, which comes from the
     * unlock file.
     */
    public static boolean isGameDemo = false;
    
	private static boolean isDemoVersion = false;
	
    //get game version
    private void ReadGameVersion()
    {
    	try
    	{
    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		// For example, versionName "1.2" and versionCode 5 give "1.2.5".
    		gameVersion = pInfo.versionName + "." + pInfo.versionCode;
    	}
    	catch (PackageManager.NameNotFoundException e) {}
    }
    
	//native
	public native void onBejeweledCreate();
	
	public native void nativeAuthenticateResponse(int result);
	
	public native void nativePurchaseResponse(int result);
	
	private void authenticatePurchase()
	{
		// Authentication runs on the UI thread. Errors thrown by T5Buyer are swallowed there, and
		// -1 skips the request.
		final int id = Integer.parseInt(pendingId);
		if(id != -1)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						T5Buyer.authenticatePurchase(context, purchaseResponseCallback, id, true);
					}
					catch (Error ex)
					{
					}
				}
			});
		}
	}
	
	private void checkWaitingPurchase()
	{
		// In state 1, native code gets -1 if the game is still demo, otherwise 2 (logged as
		// "Billing succeeded"). In state 0 nothing is sent.
		if(Integer.parseInt(purchaseState) == 1)
		{
			if( isDemoVersion )
			{
				nativeAuthenticateResponse(-1);
			}
			else
			{
				nativeAuthenticateResponse(2);
			}
		}
	}
	
	private void erasePurchaseState()
	{
		purchaseState = Integer.toString(0);
		// The cleared state is persisted at once, together with the current pending id.
		writePendingPurchase();
	}
	
	private boolean getIsDemoVersion()
	{
		return isDemoVersion;
	}
	
	private int getPendingId()
	{
		return Integer.parseInt(pendingId);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go only to ApplicationLifecycle; the superclass method is not called.
        ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);
    }
    
	private String getEncryptedId()
	{
	    String deviceID = "";
	    String uniqueID = "";
	    TelephonyManager mTelephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    // A device without a telephony device id hashes the empty string rather than failing.
	    if(mTelephony.getDeviceId() != null){
	    	deviceID = mTelephony.getDeviceId();
	    }
	    deviceID.concat(SECRET_STRING);
	    try 
	    {
	    	MessageDigest digest = MessageDigest.getInstance("MD5");
	    	digest.update(deviceID.getBytes());
	    	byte messageDigest[] = digest.digest();

	    	StringBuffer hexString = new StringBuffer();
			for(int i = 0; i < messageDigest.length; i++)
			{
				// Masking with 0xFF turns signed bytes into 0..255 before conversion. Byte -1
				// gives "ff", and byte 10 gives "a", padded to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
		        while(h.length() < 2)
		            h = "0" + h;
		        hexString.append(h);
			}
			uniqueID = hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
	    return uniqueID;
	}
	
	private String getT5Lang(String lang)
	{
		// Maps the game's language name to a locale code for T5Buyer. Any unmatched name falls
		// back to "en".
		if(lang.equals("english"))
			return "en";
		else if(lang.equals("russian"))
			return "ru";
		else if(lang.equals("spanish"))
			return "es";
		else if(lang.equals("french"))
			return "fr";
		else if(lang.equals("german"))
			return "de";
		else if(lang.equals("italian"))
			return "it";
		else if(lang.equals("brazilian"))
			return "pt-BR";
		else if(lang.equals("columbian"))
			return "es-co";
		else // if missing or no match
			return "en";
	}
	
	private void purchaseGame(String lang)
	{
		final String language = getT5Lang(lang);
		final String correlationID = "";
		final String extConsumerID = "";
		try
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Currency, deployID, campaign and appID come from app.icf. The
						// begin-purchase event is logged only if purchaseRequest did not throw.
						T5Buyer.purchaseRequest(context, purchaseResponseCallback, 1, 1, currency, "Bejeweled 2", correlationID, extConsumerID, deployID, campaign, language, 0, appID);
						
						BejeweledActivity.this.LogNimbleEvent("NIMBLESTANDARD::MTX_ITEM_BEGIN_PURCHASE","40030","deploy ID",String.valueOf(deployID),"Item Name","Bejeweled 2 FULL","full","0"); // purchase item
					}
					catch (Error er)
					{
					}
					
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void writePendingPurchase()
	{
	    try 
	    {
	    	// Mode 0 overwrites the file, so it always holds exactly the current id and marker.
	    	// For example, pendingId "123" with state 1 gives "123", a newline, then
	    	// PURCHASE_WAITING.
	    	FileOutputStream fOut = context.openFileOutput("t5sdk.txt", 0);
	    	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fOut), 8192);

	    	bw.write(pendingId);
	    	bw.newLine();
	    	if(Integer.parseInt(purchaseState) == 1)
	    	{
	    		bw.write(PURCHASE_WAITING);
	    	}
	    	else
	    	{
	    		bw.write(PURCHASE_IDLE);
	    	}

	    	bw.flush();
	    	bw.close();
	    }
	    catch (IOException ioe)
	    {
	        ioe.printStackTrace();
	    }
	}
   
   private void writePurchaseSaveFile(final boolean isPermanent)
   {
       if(isPermanent)
   		{
   	    	try 
   		    {
   	    		// The demo flag is cleared before writing, so this session unlocks even if the
   	    		// write fails. Later launches rely on the file matching the digest.
   	    		isDemoVersion = false;
   	    		FileOutputStream fOut = context.openFileOutput("bejeweled2.txt", Context.MODE_WORLD_READABLE);
   		        OutputStreamWriter osw = new OutputStreamWriter(fOut);
   		 
   		        osw.write(getEncryptedId());
   		        osw.flush();
   		        osw.close();
   		    }
   		    catch (IOException ioe) 
   		    {
   		        ioe.printStackTrace();
   		    }
   		}
   }
   
	/**
	 * Inner class whose overrides update the outer class's static purchase fields and persist
	 * them.
	 */
	public class PurchaseResponseCallback extends ResponseCallback
	{	
		@Override
		protected void onBillOptionsAvailableResult(int resultCode, boolean billOptionsAvailable)
		{
			if(!billOptionsAvailable)
			{
				// Logged only when T5Buyer reports that no billing options are available.
				LogNimbleEvent("SYNERGYTRACKING::CUSTOM","2468","No Bill Options",""); // purchase item No Bill Options
			}
		}
		
		@Override
		protected void onTierInfoRequestResult(int resultCode, String tierInformation)
		{}

		@Override
		protected void onPurchaseRequestCredentialsReceived(int purchaseID)
		{
			// The id is persisted as soon as credentials arrive, so onCreate can re-authenticate
			// an interrupted purchase.
			pendingId = Integer.toString(purchaseID);
			writePendingPurchase();
		}
		
		@Override
		protected void onAuthenticatePurchaseResult(int purchaseID, int result, boolean good_user, String client_display_txt)
		{
			// Any authentication result ends the pending purchase and sets state 1. Only result 2
			// writes the unlock file and logs sale event 40006.
			pendingId = Integer.toString(-1);
			purchaseState = Integer.toString(1);
			
			if(result == 2)
			{
				writePurchaseSaveFile(true);
				
			    Map<String, String> params = new HashMap<String, String>();
	            params.put("eventType", "40006");
	            params.put("keyType01", String.valueOf(SynergyConstants.EVT_KEYTYPE_GAME_PRODUCTID.value));
	            params.put("keyValue01", String.valueOf(deployID));
	            params.put("keyType02", String.valueOf(SynergyConstants.EVT_KEYTYPE_ENUMERATION.value));
	            params.put("keyValue02", "Bejeweled 2 FULL");
	            params.put("keyType03", String.valueOf(SynergyConstants.EVT_KEYTYPE_MTX_SELLID.value));
	            params.put("keyValue03", Integer.toString(purchaseID));
	            Tracking.getComponent().logEvent("SYNERGYTRACKING::CUSTOM", params);
			}
			
			LogPurchaseRequestEvent(result,purchaseID);
			// Persisted after the unlock file is written and before native code learns the result.
			writePendingPurchase();

			nativeAuthenticateResponse(result);
		}
		
		void LogPurchaseRequestEvent(int resultCode, int purchaseID)
		{
			String Event="";
			
			// Result codes not listed leave Event empty, but the numeric code is still logged in
			// keyValue03.
			switch( resultCode )
			{
				case 0:
						Event = "Billing Required";
						break;
				case 1:
						Event = "Billing processing";
						break;
				case 2:
						Event = "Billing succeeded";
						break;
						
				case -1:
						Event = "Billing Error";
						break;
				case -2:
						Event = "Insufficient funds";
						break;
				case -3:
						Event = "Unidentified User";
						break;
				case -4:
						Event = "Purchase Expired";
						break;
				case -5:
						Event = "User Blocked";
						break;
				case -100:
						Event = "Connection Error";
						break;
				case -801:
						Event = "Generic Server Error";
						break;
				case -802:
						Event = "No Billing Options";
						break;
				case -803:
						Event = "Invalid Deployment";
						break;
				case -804:
						Event = "Invalid SAK";
						break;
				case -902:
						Event = "User Cancelled";
						break;
				case -903:
						Event = "Unable To Proce";
						break;
				case -904:
						Event = "Purchase Request Already Running";
						break;
			}
						
			 Map<String, String> params = new HashMap<String, String>();
	            params.put("eventType", "2468");
	            params.put("keyType01", String.valueOf(SynergyConstants.EVT_KEYTYPE_GAME_PRODUCTID.value));
	            params.put("keyValue01", String.valueOf(deployID));
	            params.put("keyType02", String.valueOf(SynergyConstants.EVT_KEYTYPE_ENUMERATION.value));
	            params.put("keyValue02", Event);
	            params.put("keyType03", String.valueOf(SynergyConstants.EVT_KEYTYPE_ENUMERATION.value));
	            params.put("keyValue03", Integer.toString(resultCode));
	            Tracking.getComponent().logEvent("SYNERGYTRACKING::CUSTOM", params);
		}
		
		@Override
		protected void onPurchaseRequestResult(int purchaseID, int resultCode, boolean billingAvailableInSubsequentCall)
		{
			// Codes 0 and 1 mean the purchase is still open. The id is stored if it changed, then
			// authentication is requested on the UI thread.
			if(resultCode == 0 || resultCode == 1)
			{
				if(Integer.parseInt(pendingId) != purchaseID)
				{
					pendingId = Integer.toString(purchaseID);
					writePendingPurchase();
				}
				authenticatePurchase();
			}
			else
			{
				// Any other code is final, so it is handled like an authentication result: the
				// pending id is cleared, state becomes 1, and 2 unlocks the game.
				pendingId = Integer.toString(-1);
				purchaseState = Integer.toString(1);
				
				if(resultCode == 2)
				{
					writePurchaseSaveFile(true);
					
					Map<String, String> params = new HashMap<String, String>();
		            params.put("eventType", "40006");
		            params.put("keyType01", String.valueOf(SynergyConstants.EVT_KEYTYPE_GAME_PRODUCTID.value));
		            params.put("keyValue01", String.valueOf(deployID));
		            params.put("keyType02", String.valueOf(SynergyConstants.EVT_KEYTYPE_ENUMERATION.value));
		            params.put("keyValue02", "Bejeweled 2 FULL");
		            params.put("keyType03", String.valueOf(SynergyConstants.EVT_KEYTYPE_MTX_SELLID.value));
		            params.put("keyValue03", Integer.toString(purchaseID));
		            Tracking.getComponent().logEvent("SYNERGYTRACKING::CUSTOM", params);
				}
				
				writePendingPurchase();
			}
			LogPurchaseRequestEvent(resultCode,purchaseID);
			// Native code is notified after the result has been logged and any state change
			// persisted.
			nativePurchaseResponse(resultCode);
		}
	}
} // bejeweledActivity
