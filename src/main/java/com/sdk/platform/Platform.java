/*
 * Bridges a Unity game to Android: Unity-side code calls its static methods for login, payment,
 * notifications, dialogs, device data and social features, and it answers through UnitySendMessage
 * to named game objects. Everything depends on init, which stores the activity context and a
 * main-looper Handler in static fields. Most other methods cast that context to UnityActivity or
 * post work through runOnUIThread, which drops the work if init has not run yet. Device
 * identifiers are gathered from preferences, files on external storage and system services, and
 * kept in static fields and LoginDataStorage. Pixels cached in arrCachedPixel are sent again when
 * the advertising id lookup ends and when permissions are granted. After login, a background
 * thread polls native code for a finished download and then posts a local notification.
 */
package com.sdk.platform;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustSessionSuccess;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.soltador.u3dplugin.FacebookManager;
import com.soltador.u3dplugin.GoogleAccountLogin;
import com.soltador.u3dplugin.HcGCMConfig;
import com.soltador.u3dplugin.HcRegistrationIntentService;
import com.soltador.u3dplugin.Login;
import com.soltador.u3dplugin.LoginDataStorage;
import com.soltador.u3dplugin.LoginJNI;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Platform {
	final static String TAG = "hero";
	
	/**
	 * Callbacks the host activity supplies through init; showConfirmDialog forwards to the stored
	 * listener, so init must have run before that method is called.
	 */
	public static interface U3DBridgeListener
	{
		public void showDialog(String title, String message);
		public void showEditTextDialog(String title, String content, int inputType, int maxLength, int yMargin, int lines);
		public void showConfirmDialog(String title, String message, String buttonText, DialogInterface.OnClickListener listener);
	    public void onSignInSucceeded();
	    public void onSignInFailed();
	}
	
	/**
	 * The context passed to init; activity(), getSharedPreferences, getSystemAndroidId and
	 * getAndroId cast it to UnityActivity, so init must receive that activity and not the
	 * application context.
	 */
	private static Context sContext;
	/**
	 * Handler on the main looper, created in init; runOnUIThread posts to it and silently drops
	 * runnables while it is still null.
	 */
	private static Handler applicationHandler;
	
	//for google login
	private static GameHelper mHelper = null;
	/**
	 * Created in init only when isAppForAmazon is set; in that case GameHelper is not created, and
	 * in the other case this stays null.
	 */
	private static GoogleAccountLogin mGoogleAccountLogin = null;
	
	public static U3DBridgeListener sU3DBridgeListener;
	
	/**
	 * Picks the branch used for login helper setup, payments, the report mail's app name and the
	 * isAmazonApp flag sent to Unity and in getAppParam.
	 */
	public static boolean isAppForAmazon = false;
	public static boolean is50mClient = false;
	public static boolean isHD = false;
	public static boolean isWithCG = false;
	/**
	 * Read by CppAddNotificationForUpdateFinish; while it is false and no restart dialog is up,
	 * the update notification is posted.
	 */
	public static boolean hasFocus = false; //current activity has focus
	/**
	 * Set by popupRestartGameMessage before its dialog is shown; once true,
	 * CppAddNotificationForUpdateFinish posts no update notification.
	 */
	public static boolean isPopRestartGame = false; //is popup rstart game dialog
	
	/**
	 * getNetworkType reads its type and type name, so it has to be assigned before that method
	 * runs.
	 */
	public static NetworkInfo mActiveNetInfo = null;
	public static String HttpHost = "";
	
	/**
	 * Written only by doLogin and returned by clientVersion(); it stays empty until the first
	 * doLogin call.
	 */
	private static String _clientVersion = "";
	
	public static String Pixel_onCreate = "onCreate";
	public static String Pixel_onPause = "onPause";
	public static String Pixel_onResume = "onResume";
	public static String Pixel_onDestroy = "onDestroy";
	public static String Pixel_onStop = "onStop";
	public static String Pixel_onStart = "onStart";
	public static String Pixel_onWindowFocusChanged = "onWindowFocusChanged";
	public static String Pixel_onFCMLaunch = "onFCMLaunch";

	public static String fbDeepLink = "";
	public static int batteryLevel = 0;

	// Adjust attribution, kept for the pixels once Adjust reports it.
	public static String AdjustAdid = "";
	public static String AdjustTrackerToken = "";
	public static String AdjustTrackerName = "";
	public static String AdjustLabel = "";

	// Pixel state read by NetTask: a pixel waits in arrCachedPixel (type -> reason) until what it lacks arrives.
	public static String pixelDomain = "";
	/**
	 * resendCachedPixels copies the keys before removing them, so each waiting type is tried once
	 * per resend and the stored reason is dropped at that point.
	 */
	public static Map<String, String> arrCachedPixel = new ConcurrentHashMap<String, String>();
	/**
	 * Turned true on the main thread once the advertising id lookup ends, whether or not an id was
	 * found.
	 */
	public static boolean getGpsAdIdFinished = false;
	/**
	 * Set only by afterPermissionGranted and never cleared in this class.
	 */
	public static boolean isPermissionGranted = false;
	/**
	 * Reset by checkPermission and set when the user taps the settings button of
	 * popupPermissionMessage.
	 */
	public static boolean isGotoSettingPage = false;

	/**
	 * This field and those below it up to screenDensity are filled once by initDeviceInfo during
	 * init and stay "" before that; a lookup inside one of its try blocks that throws leaves the
	 * matching fields unchanged.
	 */
	public static String appVersion = "";
	public static String obbVersion = "";
	public static String cpuType = "";
	public static String deviceNetworkType = "";
	public static String mcc = "";
	public static String mnc = "";
	public static String macAddress = "";
	public static String apiLevel = "";
	public static String localeCountry = "";
	public static String localeLanguage = "";
	public static String displayWidth = "";
	public static String displayHeight = "";
	public static String screenFormat = "";
	public static String screenSize = "";
	public static String screenDensity = "";

	/**
	 * Request code passed to requestPermissions by checkPermission.
	 */
	public static final int PERMISSION_REQUEST_CODE = 100;
	/**
	 * onPhotoActivityResult ignores any result whose request code differs from this one.
	 */
	public static final int PHOTO_REQUEST_CODE = 2001;
			
	public static boolean isAmazonApp()
    {
        return isAppForAmazon;
    }
	
	public static Context getContext()
    {
        return sContext;
    }
	
	public static String clientVersion()
    {
        return _clientVersion;
    }
	
	/**
	 * Must run before any other method here. It stores the context, main Handler and listener that
	 * the rest of the class reads, then picks the writable directory and hands the apk and obb
	 * paths to native code. After that it sets up the login helper, registers the battery
	 * receiver, gathers device data, starts the advertising id lookup and the push registration
	 * service, and checks permissions last.
	 */
	public static void init(Context pContext, U3DBridgeListener pU3DBridgeListener)
	{
		Log.i(TAG, "Platform.init()");
		
		sContext = pContext;
		// The Handler is bound to the main looper even if init is called from another thread, so
		// runOnUIThread always posts to the UI thread.
		applicationHandler = new Handler(pContext.getMainLooper());
		sU3DBridgeListener = pU3DBridgeListener;
		
		ApplicationInfo appinfo = sContext.getApplicationInfo();
        sPackageName = appinfo.packageName;

		try {
			
            File f = sContext.getFilesDir();
            Log.d(TAG, "getFilesDir is " + f.getAbsolutePath());
            
            // With this constant set to true, the internal files directory is used only when
            // external storage is null, when the external folder cannot be created, or when
            // something throws.
            boolean isUseExternal = true;
        	if (!isUseExternal)
            {
            	sFileDirectory = f.getAbsolutePath();
            }
            else
            {
            	File external = Environment.getExternalStorageDirectory();
            	if (external == null) {
            		sFileDirectory = f.getAbsolutePath();
            	} else
            	{
                	// Example: package "a.b" on storage at /storage/emulated/0 gives
                	// /storage/emulated/0/Android/data/a.b/.
                	String externalDataDir = external.getAbsolutePath() + "/Android/data/" + appinfo.packageName + "/";
                	File ext = new File(externalDataDir);
                	if (!ext.exists()) {
                		ext.mkdirs();
                	}

                	// mkdirs can fail without throwing, so existence is checked again before the
                	// folder is used.
                	if (ext.exists()) {
                		sFileDirectory = ext.getAbsolutePath();
                	} else {
                		sFileDirectory = f.getAbsolutePath();
                		Log.e(TAG, "sExternalDataDir is not exists, state is: " + Environment.getExternalStorageState());
                	}
            	}
            }
            Log.e(TAG, "sFileDirectory is " + sFileDirectory);
        } catch (Throwable e) {
            e.printStackTrace();
            // Last resort when any step above throws, including the getFilesDir call itself.
            sFileDirectory = "/data/data/" + appinfo.packageName + "/";
        }

		String obbPath = "";
		// The 50m client skips the obb check entirely, so native code receives an empty obb path.
		if (!is50mClient)
		{
			ObbHelper.checkObb();
	        if (ObbHelper.isUsingObb()) {
	            obbPath = ObbHelper.getObbFileName();
	        }
		}
       

        String apkPath = appinfo.sourceDir;
        Log.d(TAG, "apk path set to: " + apkPath);
        if (obbPath != "") {
        	Log.d(TAG, "obb path set to: " + obbPath);
        }
        // Native code gets both paths; obbPath is "" when no obb file is in use.
        nativeSetApkPath(apkPath, obbPath);
		
        // activity() casts the stored context, so the UnityActivity passed to init is what
        // GameHelper and setup receive.
        UnityActivity activity = Platform.activity();
		
		//for google login
		if (isAmazonApp())
	    {
			// The null checks keep a single helper in the static field, so a second init reuses
			// the existing one.
			if (mGoogleAccountLogin == null)
			{
				mGoogleAccountLogin = new GoogleAccountLogin();
			}
	    }
		else
		{
			if (mHelper == null)
			{
				mHelper = new GameHelper(activity, 1);
				mHelper.enableDebugLog (true);
				mHelper.setup(activity);
			}
		}
		
		// Registered on the application context rather than the activity; the receiver instance
		// itself is not kept.
		pContext.getApplicationContext().registerReceiver(new BatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Device data is gathered before the advertising id thread starts and before
		// checkPermission can trigger afterPermissionGranted.
		initDeviceInfo();
		requestGpsAdId();
		// The push registration service is started only when Play services are available.
		if (HcGCMConfig.checkPlayServices())
		{
			pContext.startService(new Intent(pContext, HcRegistrationIntentService.class));
		}

		// Runs last because, when everything is already granted, it calls afterPermissionGranted
		// at once, and that reads preferences and storage through the context set above.
		checkPermission();
	}

	/**
	 * Each string is built with "" + value, so a null versionName becomes the text "null" instead
	 * of staying null.
	 */
	private static void initDeviceInfo()
	{
		try {
			PackageInfo info = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
			appVersion = "" + info.versionName;
			obbVersion = "" + info.versionCode;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The first entry of SUPPORTED_ABIS is the preferred ABI, such as arm64-v8a; "" if the
		// array is empty.
		cpuType = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
		apiLevel = "" + Build.VERSION.SDK_INT;
		localeCountry = Locale.getDefault().getCountry();
		localeLanguage = Locale.getDefault().getLanguage();
		try {
			NetworkInfo net = ((ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			deviceNetworkType = net == null ? "" : net.getTypeName();
			String operator = ((TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
			// The operator string is MCC followed by MNC: "31026" gives mcc "310" and mnc "26". A
			// string of three characters or fewer leaves both fields as they were.
			if (operator != null && operator.length() > 3) {
				mcc = operator.substring(0, 3);
				mnc = operator.substring(3);
			}
			// This sits in the same try as the network lookups, so if the connectivity or
			// telephony call throws, mcc, mnc and macAddress keep their old values.
			macAddress = "" + ((WifiManager) sContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		DisplayMetrics metric = sContext.getResources().getDisplayMetrics();
		displayWidth = "" + metric.widthPixels;
		displayHeight = "" + metric.heightPixels;
		screenDensity = "" + metric.densityDpi;
		Configuration config = sContext.getResources().getConfiguration();
		// screenLayout packs several fields; masking keeps only the long bit, giving "long" or
		// "notlong".
		screenFormat = (config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES ? "long" : "notlong";
		// The size bits map to small, large or xlarge; normal, undefined and any other value all
		// become "normal".
		switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL: screenSize = "small"; break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE: screenSize = "large"; break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE: screenSize = "xlarge"; break;
			default: screenSize = "normal";
		}
	}

	// The advertising id comes from Play services off the main thread; with or without one, the waiting pixels go out after.
	private static void requestGpsAdId()
	{
		// The application context is captured, so the worker thread holds no reference to the
		// activity.
		final Context context = sContext.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getAdvertisingIdInfo blocks on Play services and must not be called on the
					// main thread, which is why this runs on a worker thread.
					String adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
					if (adId != null && adId.length() > 0) {
						// The advertising id takes the imei slot. getAndroId may later replace it
						// with a stored or device id, and getAppParam derives its password from
						// whatever value is there when it runs.
						LoginDataStorage.imei = adId;
					}
				} catch (Throwable t) {
					Log.d(TAG, "gps adid is not available: " + t);
				}
				// The flag change and the pixel replay are posted to the main thread, and they run
				// even when the lookup failed.
				runOnUIThread(new Runnable() {
					@Override
					public void run() {
						getGpsAdIdFinished = true;
						resendCachedPixels();
					}
				});
			}
		}).start();
	}

	/**
	 * The key set is copied first so each entry can be removed while looping. Removal comes before
	 * LogPixel, so afterward the map holds only what the new attempts put back.
	 */
	public static void resendCachedPixels()
	{
		for (String type : new ArrayList<String>(arrCachedPixel.keySet())) {
			arrCachedPixel.remove(type);
			// Only the type is sent again; the reason string that was cached with it is discarded.
			LogPixel(type);
		}
	}

	/**
	 * Creates a random UUID on the first call and commits it synchronously to the "uuid"
	 * preferences; an empty stored value counts as missing. getAndroId reads the same key, so it
	 * returns this value once it exists.
	 */
	public static String getPixelUUID()
	{
		SharedPreferences sp = getSharedPreferences("uuid");
		String uuid = sp.getString("uuid", "");
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	/**
	 * Asks for both permissions together as soon as one is missing, then returns; from here,
	 * afterPermissionGranted runs only when every listed permission is already granted.
	 */
	public static void checkPermission()
	{
		// Cleared on each check, so the flag reflects only a trip to settings made after the
		// latest check.
		isGotoSettingPage = false;
		String[] permissions = {android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		for (String permission : permissions) {
			if (activity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				activity().requestPermissions(permissions, PERMISSION_REQUEST_CODE);
				return;
			}
		}
		afterPermissionGranted();
	}

	/**
	 * Marks permissions as granted, refreshes the stored device ids through getAndroId, and
	 * replays any cached pixels.
	 */
	public static void afterPermissionGranted()
	{
		isPermissionGranted = true;
		getAndroId();
		resendCachedPixels();
	}

	/**
	 * Shows a dialog that cannot be cancelled and has only one button, which opens this app's
	 * system settings page; the dialog stays until that button is tapped.
	 */
	public static void popupPermissionMessage(final String message, final String settingText, final String title)
	{
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Platform.activity())
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(settingText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A package: URI built from this package name selects the details
							// screen for this app.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", sContext.getPackageName(), null));
							sContext.startActivity(intent);
							isGotoSettingPage = true;
						}
					}).show();
			}
		});
	}

	public static native int getVariableToNative();
	public static native void setVariableToNative(int value);

	/**
	 * Copies the attribution fields and turns each null into "", so later string building never
	 * sees null; a null attribution leaves the previous values in place.
	 */
	public static void AdjustOnAttributionChanged(AdjustAttribution attribution)
	{
		if (attribution == null)
			return;
		AdjustAdid = attribution.adid == null ? "" : attribution.adid;
		AdjustTrackerToken = attribution.trackerToken == null ? "" : attribution.trackerToken;
		AdjustTrackerName = attribution.trackerName == null ? "" : attribution.trackerName;
		AdjustLabel = attribution.clickLabel == null ? "" : attribution.clickLabel;
	}

	/**
	 * Only a non-null adid overwrites the stored one; the rest of the session data is ignored.
	 */
	public static void AdjustOnFinishedSessionTrackingSucceeded(AdjustSessionSuccess success)
	{
		if (success != null && success.adid != null)
			AdjustAdid = success.adid;
	}

	/**
	 * Each notify method calls the named method on the Unity game object "KernelEvent", passing
	 * one string argument.
	 */
	public static void notifyUnity3dLogs(String log)
	{
		UnityPlayer.UnitySendMessage("KernelEvent", "notifyUnity3dLogs", log);
	}

	public static void notifySkuDetailPrice(String json)
	{
		UnityPlayer.UnitySendMessage("KernelEvent", "notifySkuDetailPrice", json);
	}

	public static void notifyPayResult(String result)
	{
		UnityPlayer.UnitySendMessage("KernelEvent", "notifyPayResult", result);
	}

	// Opens the gallery; the picked image comes back through onPhotoActivityResult.
	public static void pickPhoto()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The result comes back through the activity, which must hand it to onPhotoActivityResult
		// with the request code unchanged.
		activity().startActivityForResult(intent, PHOTO_REQUEST_CODE);
	}

	/**
	 * Copies the picked content into a new file in the image cache and reports its absolute path
	 * to Unity. A cancelled pick, missing data or any copy failure reports "" instead, but Unity
	 * is told in every case for this request code.
	 */
	public static void onPhotoActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != PHOTO_REQUEST_CODE)
			return;
		String path = "";
		if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = sContext.getContentResolver().openInputStream(data.getData());
				// The millisecond time stamp keeps file names apart across picks, giving names of
				// the form photo_<millis>.jpg.
				File file = new File(getImageCachePath(), "photo_" + System.currentTimeMillis() + ".jpg");
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream; the loop also stops on a zero-byte
				// read.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				out.close();
				in.close();
				// The path is set only after both streams close without error, so a failed copy is
				// reported as "".
				path = file.getAbsolutePath();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		UnityPlayer.UnitySendMessage("KernelEvent", "notifyPhotoResult", path);
	}
	
	/**
	 * Always posts, even when called from the main thread, so the runnable runs later and never
	 * inline; before init it is dropped without notice.
	 */
	public static void runOnUIThread(Runnable pRunnable) {
		if (applicationHandler != null) {
			applicationHandler.post(pRunnable);
		}
	}
	
	/**
	 * Returns null before init; otherwise it casts, which throws ClassCastException if init was
	 * given a context that is not a UnityActivity.
	 */
	public static UnityActivity activity(){
		return sContext == null ? null : ((UnityActivity) sContext);
	}
	
	/**
	 * Reads a number of seconds stored as a Long or a numeric String and adds it to dateBase; 0
	 * means "never" and yields Date(Long.MAX_VALUE). A null bundle, any other type or an
	 * unparsable string gives null. Example: 3600 with dateBase at t milliseconds gives t +
	 * 3600000.
	 */
	public static Date getBundleLongAsDate(Bundle bundle, String key,
		    Date dateBase) {

		if (null == bundle) {
		    return null;
		}

		Object o = bundle.get(key);
		long time;
		if (o instanceof Long) {
		    time = (Long) o;
		} else if (o instanceof String) {
		    try {
		        time = Long.parseLong((String) o);
		    } catch (NumberFormatException e) {
		        return null;
		    }
		} else {
		    return null;
		}

		// dateBase is read only on the non-zero branch, so it may be null when the stored value is
		// 0.
		if (time == 0) {
		    return new Date(Long.MAX_VALUE);
		} else {
		    return new Date(dateBase.getTime() + (time * 1000));
		}
	}
	
	/**
	 * The directory chosen by init; null before init has run.
	 */
	public static String getWritablePath() {
		return sFileDirectory;
	}
	
	/**
	 * Runs on the main thread. The fully qualified PaymentManager serves the isAppForAmazon case,
	 * while the unqualified one resolves to the class of the same name in this package.
	 */
	public static void doPayment(final String data) {
		Log.i(TAG, "doPayment() data: " + data);
		
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (Platform.isAmazonApp())
	    		{
	    			com.soltador.u3dplugin.PaymentManager.singletonAmazon().doPayment(data, false);
	    		}
	    		else
	    		{
		    		PaymentManager.singletonGoogle().doPayment(data, false);
	    		}	
			}
		});
	}
	
	
	/**
	 * Uses the same split as doPayment, giving the chosen manager the activity and the url string.
	 */
	public static void initPayment(final String urls) {
		Log.i(TAG, "initPayment get: " + urls);
		
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (Platform.isAmazonApp())
	    		{
	    			com.soltador.u3dplugin.PaymentManager.singletonAmazon().init(Platform.activity(),urls);
	    		}
	    		else
	    		{
		    		PaymentManager.singletonGoogle().init(Platform.activity(),urls);
	    		}
			}
		});
	}
	
	/**
	 * id, triggerTime and repeatInterval arrive as decimal strings and are parsed on the caller's
	 * thread, so a bad number throws there before anything is posted. triggerTime is an absolute
	 * time in epoch milliseconds. repeatInterval is in seconds and is multiplied by 1000 before it
	 * is passed on, so "3600" becomes 3600000.
	 */
	public static void addLocalNotification(final String title, final String text,
			String id,String triggerTime, String repeatInterval
			)
	{
		final Integer notifyId = Integer.parseInt(id);
		final Long triggerTimeMillis = Long.parseLong(triggerTime);
		final Long repeatIntervalSeconds = Long.parseLong(repeatInterval);
		
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (sContext == null)
					return;
				PlatformAlarmManager.addLocalNotify(sContext.getApplicationContext(), title, text, notifyId, triggerTimeMillis, repeatIntervalSeconds*1000);
			}
		});
	}

	/**
	 * Parses the id on the caller's thread, so a non-numeric string throws before anything is
	 * posted.
	 */
	public static void cancelLocalNotification(String xnid)
	{
		final Integer nid = Integer.parseInt(xnid);
		
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (sContext == null)
					return;
				PlatformAlarmManager.cancelNotification(sContext.getApplicationContext(), nid);
			}
		});
	}
	
	/**
	 * Opens a mail composer addressed to support, with a subject built from issueType and a body
	 * made of a template plus a diagnostic block. Any failure, including no app that handles
	 * mailto, is caught and printed.
	 */
	public static void sendMailReportIssue(final String issueType, final String clientVersion,
			final String playerID, final String serverID, final String playerName)
	{
		
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
					emailIntent.setData(Uri.parse("mailto:support@studio.example"));
			        
			        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Heroes Charge " + issueType);
			        String content = "";
			        // Only this exact category gets the account questions; every other issue type
			        // gets blank lines for the user to write in.
			        if (issueType.equals("Lost Account"))
			        {
			        	 content += "Please Give us the following information about your lost account.";
			        	 content += "\nExact name of account:";
			        	 content += "\nGame level:";
			        	 content += "\nName of guild(if any):";
			        	 content += "\n\n\n\n";
			        }else
			        {
			        	content += "\n\n\n\n";
			        }
			        
			        Context context = Platform.sContext.getApplicationContext();
			        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			        int versionCode = info.versionCode;
			        String versionName = info.versionName;
			        
			        
			        String appName = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(),0)).toString();
			        // Falls back to a fixed name when the application label is empty.
			        if (appName.equals(""))
			        {
			        	appName = "Heroes Charge";
			        }
			        
			        if (Platform.isAmazonApp())
			        {
			        	appName += " (Amazon)";
			        }
			        
			        // The block between the two dashed lines carries time, versions, player,
			        // network, memory, device and screen data.
			        content += "\n---------DO NOT DELETE---------";
			        content += "\nUTC Time: " + (new Date()).toGMTString();
			        content += "\nGame: " + appName;
			        content += "\nVersion: " + clientVersion;
			        content += "\nApp Version: " + versionName + " (" + versionCode + ")";
			        content += "\nPlayerID: " + playerID;
					content += "\nServerID: " + serverID;
					content += "\nPlayerName: " + playerName;
					
					String nwType = Platform.getNetworkType();
					String nwIP = "";
					if ("WIFI" == nwType)
					{
						nwIP = Platform.getHostIP();
					} else
					{
						nwIP = Platform.getHostIP();
					}
					content += "\nIP: " + nwIP + " (" + nwType + ")";
					
					String memInfo = Platform.getSystemMemInfo();
					// Skipped when getSystemMemInfo caught a failure and returned "".
					if (!memInfo.equals(""))
					{
						content += "\nMem: " + memInfo;
					}
			        
					content += "\nCategory: " + issueType;
	        
			        content += "\nDevice Type: " + android.os.Build.MODEL
			        			+ " - " + android.os.Build.DEVICE
			        			+ " - " + android.os.Build.MANUFACTURER;
			        content += "\nOS Version: " + android.os.Build.DISPLAY + " SDK " + android.os.Build.VERSION.SDK_INT;
			        
			        DisplayMetrics metric = new DisplayMetrics();
			        // These metrics come from the activity's window display, while initDeviceInfo
			        // uses resource metrics.
			        activity().getWindowManager().getDefaultDisplay().getMetrics(metric);
			        int width = metric.widthPixels;  // 屏幕宽度（像素）
			        int height = metric.heightPixels;  // 屏幕高度（像素）
			        float density = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）
			        int densityDpi = metric.densityDpi;  // 屏幕密度DPI（120 / 160 / 240）

			        content += "\nResolution: " + width + "x" + height
			        			+ ", DPI: " + densityDpi 
			        			+ ", Density: " + String.format("%.2f", density);
			        
			        content += "\n-------------------------------";
			        
			        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
			        
			        Platform.sContext.startActivity(emailIntent);
		        }
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Only doLogin stores clientVersion for clientVersion(); the two Google Play variants take the
	 * same argument but do not store it.
	 */
	public static void doLogin(String loginUrl, String gameCenterLoginCheckUrl, String gameCenterBinNewUrl, String googleAccountLogin, final String clientVersion)
	{
		
		_clientVersion = clientVersion;
		
		LoginJNI.onDologin(loginUrl, gameCenterLoginCheckUrl, gameCenterBinNewUrl, googleAccountLogin);
	}
	
	public static void doInitGooglePlay(String loginUrl, String gameCenterLoginCheckUrl, String gameCenterBinNewUrl, String googleAccountLogin, final String clientVersion)
	{
		LoginJNI.onDoInitGooglePlay(loginUrl, gameCenterLoginCheckUrl, gameCenterBinNewUrl, googleAccountLogin);
	}
	
	public static void doGooglePlayLogin(String loginUrl, String gameCenterLoginCheckUrl, String gameCenterBinNewUrl, String googleAccountLogin, final String clientVersion)
	{
		LoginJNI.onDoGooglePlayLogin(loginUrl, gameCenterLoginCheckUrl, gameCenterBinNewUrl, googleAccountLogin);
	}
	
	 /**
	  * Holds the polling thread started by notifyLoginResult, so a later call can see whether one
	  * is still alive.
	  */
	 private static Thread downloadWatch = null;

	 /**
	  * Sends Unity a comma-joined line of 16 fields in a fixed order: the ten arguments, the
	  * newbie flag, the isAppForAmazon flag, the version name, the version code, the 50m flag and
	  * the login param. Flags are sent as "1" or "0". It then starts the download watch if none is
	  * running.
	  */
	 public static void notifyLoginResult(Integer isOk, String session, String uin, String userId, String serverId, String serverIP, String serverPort, String isAutoUpdateOn, String isEnableLog, String isDeleteJson)
	 {
		 String _isAmazonApp = "0";
		 if (isAmazonApp())
		 {
			 _isAmazonApp = "1";
		 }
		 
		 String _is50mClient = "0";
		 if (is50mClient)
		 {
			 _is50mClient = "1";
		 }

		// If the package lookup throws, the line is still sent, with version code 0 and an empty
		// version name.
		int appVersionCode = 0;
		String appVersionName = "";
		try {
			Context context = Platform.sContext.getApplicationContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersionCode = info.versionCode;
			appVersionName = info.versionName;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		String paramData = isOk + "," + session + "," + uin + "," + userId
				+ "," + serverId + "," + serverIP + "," + serverPort + ","
				+ isAutoUpdateOn + "," + isEnableLog + "," + isDeleteJson + ","
				+ LoginDataStorage.isNewbie + "," + _isAmazonApp + ","
				+ appVersionName + "," + appVersionCode + "," + _is50mClient
				+ "," + LoginDataStorage.loginParam;

		Log.d("U3dBridge: notifyLoginResult", "Main Camera: notifyLoginResult: "
				+ paramData);
		UnityPlayer.UnitySendMessage("Main Camera", "notifyLoginResult",
				paramData);
		
		// One watch for the download at a time, however often the login result comes.
		if (downloadWatch != null && downloadWatch.isAlive())
			return;
		// Polls native code every 10 seconds until it reports 1, then posts the update
		// notification once and ends; exceptions are printed and polling goes on.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				boolean isRunning = true;
				
				
				while(isRunning)
			    {
					try
					{
						// The sleep comes first, so the download state is first read 10 seconds
						// after the login result.
						Thread.sleep(10000);
						
						int isDownloadFinish = nativeGetDownloadState();
						if (LoginDataStorage.isEnableLog.equals("1"))
						{
							Log.d("U3dBridge", "======================notify c++ push, isDownloadFinish: " + isDownloadFinish);
						}
						
						if (isDownloadFinish == 1)
						{
							CppAddNotificationForUpdateFinish();
							
							isRunning = false;
						}
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
			    }
			}
		});
		
		downloadWatch = thread;
		thread.start();
	 }
	 
	 public static void notifyGooglePlayLoginResult(String isAccountLinked)
	 {
		 Log.e("U3dBridge: notifyGooglePlayLoginResult", "Main Camera: notifyGooglePlayLoginResult: " + isAccountLinked);
		 UnityPlayer.UnitySendMessage("Main Camera", "notifyGooglePlayLoginResult", isAccountLinked);
	 }
	 
	 public static void notifyRestartGame()
	 {
		 Log.e("U3dBridge: notifyRestartGame", "Main Camera: notifyRestartGame ");
		 UnityPlayer.UnitySendMessage("Main Camera", "notifyRestartGame", "");
	 }
	 
	 public static void notifyPayResult()
	 {
		 notifyPayResult("");
	 }
	 
	
	/**
	 * Hides the status and navigation bars in sticky immersive mode on API 19 and later, and
	 * leaves older releases unchanged; errors such as a null activity are printed.
	 */
	public static void fullScreen() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				Platform.activity().getWindow().getDecorView().setSystemUiVisibility(uiFlags);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	 public static void showConfirmDialog(String pTitle,
			 String pMessage,
			 String pButtonText,
			 DialogInterface.OnClickListener callback) {
		 sU3DBridgeListener.showConfirmDialog(pTitle,pMessage,pButtonText,callback);
	 }


	 /**
	  * Casts sContext to UnityActivity, so this works only after init received that activity; the
	  * files are opened with MODE_PRIVATE.
	  */
	 public static SharedPreferences getSharedPreferences(final String spName) {
		 UnityActivity activity = (UnityActivity) Platform.sContext;
		 return activity.getSharedPreferences(spName, Context.MODE_PRIVATE);
	 }
	 
	 public static String getAndroidPackageName() {
			return sPackageName;
	}
	    /**
	     * @return message handler that this instance uses
	     */
	    public static Handler handler() {
	        return applicationHandler;
	    }
	    
	    public static GameHelper gameHelper(){
	    	return mHelper;
	    }
	    
	    public static GoogleAccountLogin googleAccountLogin(){
	    	return mGoogleAccountLogin;
	    }
	    
	    /**
	     * Reads ANDROID_ID directly from system settings, bypassing the copies getAndroId keeps in
	     * preferences and files.
	     */
	    public static String getSystemAndroidId()
	    {
	    	UnityActivity activity = (UnityActivity) Platform.sContext;
	    	
	    	return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	    }
	    
	    /**
	     * Restores the android id and imei by trying preferences, then files on external storage,
	     * then system services, and saves any value found back to both stores. It returns the uuid
	     * from preferences or from its file, which may be "". Each step is recorded in a
	     * semicolon-separated trace in Login.debugLoginStr.
	     */
	    public static String getAndroId()
	    {
	    	String info = "";
	    	UnityActivity activity = (UnityActivity) Platform.sContext;
	    	
	    	boolean isExternalMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	    	if (isExternalMounted)
	    	{
	    		info += "IsMnt:1;";
	    	}
	    	else
	    	{
	    		info += "IsMnt:0;";
	    	}
	    	
			// A hidden file named after the package on external storage, such as ".a.b.androidid",
			// lets the id be found again when preferences are empty.
			File _androidFile = new File(Environment.getExternalStorageDirectory(), "." + getAndroidPackageName() + ".androidid");
			
			String _androidId = Platform.getSharedPreferences("uuid").getString("androidid", "");
			info += "AIDPre:" + _androidId + ";";
			if (! _androidFile.exists())
			{
				info += "AIDFileName:" + _androidFile + " Not exists;"; 
			}
			
			// The file is read only when preferences held nothing and external storage is mounted.
			if (_androidId.length() == 0 && isExternalMounted )
			{
				_androidId = LoginDataStorage.readStringFromFile(_androidFile);
				info += "AIDFile:" + _androidId + ";";
			}
			
			// The system ANDROID_ID is the last source tried.
			if (_androidId.length() == 0)
			{
				_androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
				info += "AID:" + _androidId + ";";
			}
			

			File _imeiFile = new File(Environment.getExternalStorageDirectory(), "." + getAndroidPackageName() + ".imei");
			
			String _imei = Platform.getSharedPreferences("uuid").getString("imei", "");
			info += "IMEIPre:" + _imei + ";";
			if (! _imeiFile.exists())
			{
				info += "IMEIFileName:" + _imeiFile + " Not exists;"; 
			}
			
			if (_imei.length() == 0 && isExternalMounted )
			{
				_imei = LoginDataStorage.readStringFromFile(_imeiFile);
				info += "IMEIFile:" + _imei + ";";
			}
			
			//IMEI
			if (_imei.length() == 0){
				// getDeviceId needs the phone-state permission; a SecurityException leaves _imei
				// unchanged.
				TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE); 
				try {
					_imei = tm.getDeviceId();
				} catch (SecurityException e) {
					// Android 10 and later keep the phone's id from ordinary apps.
					e.printStackTrace();
				}
				info += "IMEI:" + _imei + ";";
			}
			
			// The value is written to preferences and, when storage is mounted, to the file, even
			// if it came from one of them, which keeps the two stores in step.
			if (_androidId != null && _androidId.length() > 0)
			{
				LoginDataStorage.androidID = _androidId;
				SharedPreferences.Editor editor = Platform.getSharedPreferences("uuid").edit();
				editor.putString("androidid", _androidId);
				editor.commit();
				
				if (isExternalMounted)
				{
					LoginDataStorage.writeStringTofile(_androidFile, _androidId);
				}
				
				info += "AIDSave:" + _androidId + ";";
			}
			
			if (_imei != null && _imei.length() > 0)
			{
				LoginDataStorage.imei = _imei;
				SharedPreferences.Editor editor = Platform.getSharedPreferences("uuid").edit();
				editor.putString("imei", _imei);
				editor.commit();
				
				if (isExternalMounted)
				{
					LoginDataStorage.writeStringTofile(_imeiFile, _imei);
				}
				
				info += "IMEISave:" + _imei + ";";
			}
			

	    	// Unlike the other two ids, the uuid is only read here and never written; getPixelUUID
	    	// is what creates it.
	    	File _uuidFile = new File(Environment.getExternalStorageDirectory(), "." + getAndroidPackageName() + ".uuid");
	    	String _uuid = Platform.getSharedPreferences("uuid").getString("uuid", "");
	    	
	    	info += "uuIDPre:" + _uuid + ";";
	    	if (! _uuidFile.exists())
			{
				info += "UUIDFileName:" + _uuidFile + " Not exists;"; 
			}
			
			
			if (_uuid.length() == 0 && isExternalMounted )
			{
				_uuid = LoginDataStorage.readStringFromFile(_uuidFile);
				info += "uuIDFile:" + _uuid + ";";
			}
			
			// Trace string for login diagnostics; it holds the raw id values.
			Login.debugLoginStr = info;
			
			return _uuid;
	    }
	    
	    /**
	     * Returns the application label, or "(unknown)" when the package info cannot be found.
	     */
	    public static final String getApplicationName() {
	        final Context context = getContext();
	        final PackageManager packageManager = context.getPackageManager();
	        ApplicationInfo applicationInfo;
	        try {
	            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
	        } catch (final PackageManager.NameNotFoundException e) {
	            applicationInfo = null;
	        }
	        final String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
	        return applicationName;
	    }
	    
	    /**
	     * Filled by setAppiraterString.
	     */
	    public static String appRateAlertTitle;
	    public static String appRateAlertMessage;
	    public static String appRateAlertCancelTitle;
	    public static String appRateAlertRateTitle;
	    public static String appRateAlertRateLaterTitle;
	    
	    /**
	     * Read by CppAddNotificationForUpdateFinish, which replaces null or empty values with
	     * defaults.
	     */
	    public static String pushNotifyTitle;
	    public static String pushNotifyText;
	    
	    /**
	     * The alertTitle argument is JSON holding alertTitle, pushNotifyTitle and pushNotifyText;
	     * optString gives "" for a missing key. Both "%@" and "@%" are replaced by the app label,
	     * so "Rate %@" becomes "Rate " followed by the label. If the JSON fails to parse, those
	     * three fields stay as they were, but the other four are still set.
	     */
	    public static void setAppiraterString(String alertTitle, String alertMessage, String alertCancelTitle, String alertRateTitle, String alertRateLaterTitle){
	        
	    	try 
	    	{
		    	Log.d(TAG, "java setAppiraterString alertTitle:" + alertTitle);
		    	JSONObject json = new JSONObject(alertTitle);
		    	
		    	String appRateAlertTitle = json.optString("alertTitle");
		    	Platform.pushNotifyTitle = json.optString("pushNotifyTitle");
		    	Platform.pushNotifyText = json.optString("pushNotifyText");
		    	
		    	Platform.appRateAlertTitle = appRateAlertTitle.replace("%@", getApplicationName()).replace("@%", getApplicationName());
	    	}
	    	catch(Throwable t)
	    	{
	    		t.printStackTrace();
	    	}
	    	
	        
	        Platform.appRateAlertMessage = alertMessage.replace("%@", getApplicationName()).replace("@%", getApplicationName());
	        Platform.appRateAlertCancelTitle = alertCancelTitle;
	        Platform.appRateAlertRateTitle = alertRateTitle;
	        Platform.appRateAlertRateLaterTitle = alertRateLaterTitle;

	    }
	    
	    /**
	     * The flag is set before the dialog is posted, so the update notification is held back
	     * even before the dialog appears.
	     */
	    public static void popupRestartGameMessage(final String msg, final String okText)
	    {
	    	isPopRestartGame = true;
	    	Log.d(TAG, "java popupRestartGameMessage msg:" + msg + ", okText" + okText);

			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					 new AlertDialog.Builder(Platform.activity())      
				      .setTitle("")      
				      .setMessage(msg)    
				      .setCancelable(false)
				      .setOnKeyListener(new DialogInterface.OnKeyListener() {
							// consume the search key so it cannot dismiss the dialog
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								return (keyCode == KeyEvent.KEYCODE_SEARCH);
							}
						})
				      .setPositiveButton(okText, new DialogInterface.OnClickListener() {    
				          @Override    
				          public void onClick(DialogInterface dialog, int which) {  

				        	  Log.d(TAG, "kill self() ");
				        	  
				        	  // OK schedules a relaunch and kills the process; the dialog has no
				        	  // other button.
				        	  restartGame(); 
				          }
				      
				      }).show();
				}
			});
			
	    }
	    
	    /**
	     * Schedules the launcher activity one second ahead through AlarmManager, then kills this
	     * process. The alarm must be set first because nothing runs after killProcess.
	     * FLAG_CANCEL_CURRENT replaces any earlier pending restart.
	     */
	    public static void restartGame(){
	    	Log.d(TAG, "restartGmae after 1s.");
	    	Intent intent = new Intent (sContext.getApplicationContext(), MainUnityActivity.class);
    		PendingIntent restartIntent = PendingIntent.getActivity(sContext.getApplicationContext(),
    		        0, intent,
    		        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		
    		AlarmManager mgr = (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
    		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
			
			Log.d(TAG, "kill self() ");
			android.os.Process.killProcess(android.os.Process.myPid());
	    }
	    
	    /**
	     * Opens the URL in whatever app handles ACTION_VIEW for it; a malformed or unhandled URL
	     * is caught and printed.
	     */
	    public static void doOpenURL(final String url){
	    	runOnUIThread(new Runnable() {
				@Override
				public void run() {
					try
			    	{
			    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
			    		Platform.sContext.startActivity(browserIntent); 
			    	}
			    	catch(Throwable t)
			    	{
			    		t.printStackTrace();
			    	}
				}
	    	});
	    }
	    
	    /**
	     * Makes a blocking HTTP GET and returns the body with newlines removed, but only if it is
	     * shorter than 20 characters, which is long enough for a dotted IPv4 address of at most
	     * 15. A longer body or any error yields "". Because it does network I/O, it must not be
	     * called on the main thread.
	     */
	    private static String getExternalIP()
		{
	    	String externalIP = "";
			
	    	try{
	    		HttpClient httpclient = new DefaultHttpClient();
	            HttpGet httpget = new HttpGet("http://ifcfg.me/ip");

	            HttpResponse response = httpclient.execute(httpget);

	            HttpEntity entity = response.getEntity();
	            if (entity != null)
	            {
	            	String content = EntityUtils.toString(entity).replace("\n", "");

	            	if (content.length() < 20)
					{
	            		externalIP = content;
					}
	            }
	    	}
			catch (Exception e) { 
	    		e.printStackTrace();
	    	}
	    	
	    	return externalIP;
		}
	    
	    /**
	     * Walks every interface and every address on it; each non-loopback IPv4 address overwrites
	     * the result, so with several the last one enumerated wins, and finding none gives "".
	     */
	    private static String getHostIP() {

	    	String hostIP = "";
	        try {
	            Enumeration<NetworkInterface> nis = NetworkInterface
	                    .getNetworkInterfaces();
	            InetAddress ia = null;
	            while (nis.hasMoreElements()) {
	                NetworkInterface ni = nis.nextElement();
	                Enumeration<InetAddress> ias = ni.getInetAddresses();
	                while (ias.hasMoreElements()) {
	                    ia = ias.nextElement();
	                    
	                    if (!ia.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ia.getHostAddress())){
	                    	 if (ia.getHostAddress().toString().equals("null") || ia.getHostAddress() == null)
	                    	 {
	                    	 }
	                    	 else
	                    	 {
	                    		 hostIP = ia.getHostAddress().toString().trim();
	                    	 }
	                    }

	                }
	            }
	        } catch (SocketException e) {
	        	Log.e("WifiPreference IpAddress", e.toString()); 
	        }
	        
	        Log.e(TAG, "--IP: " + hostIP);

	        return hostIP;
	    }
	    
    /**
     * Maps the stored network info to "WIFI", to "3G-" plus the type name for mobile (such as
     * "3G-MOBILE"), or to "Unknown-" plus the type name for anything else.
     */
    public static String getNetworkType(){
    	
    	String result = "";
		if (Platform.mActiveNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {  
			result = "WIFI";
        }else{
        	if (Platform.mActiveNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        		result = "3G-" + Platform.mActiveNetInfo.getTypeName();
        	}else{
        		result = "Unknown-" + Platform.mActiveNetInfo.getTypeName();
        	}
        }
		Log.e(TAG, "Network Type: " + result);
		
    	return result;
    }
	    
	    /**
	     * This varargs overload returns "" whatever it is given; a call with no arguments binds to
	     * the method below, because Java prefers the non-varargs match.
	     */
	    public static String getAppParam(String... strings)
	    {
	    	return "";
	    }

	 
	    /**
	     * Builds a query fragment in which every pair begins with "&", for example
	     * "&is50mClient=0&isAmazonApp=0&isHD=1&obbVersion=42&appVersion=1.2&deviceId=...&isWithCG=0&password=...".
	     * The order of the pairs follows the code below.
	     */
	    public static String getAppParam()
	    {
	    	String param = "";
	    
	    	if (is50mClient)
	    	{
	    		param += "&is50mClient=1";
	    	} else
	    	{
	    		param += "&is50mClient=0";
	    	}
	    	
	    	 if (isAmazonApp())
	    	{
	    		param += "&isAmazonApp=1";
	    	} else
	    	{
	    		param += "&isAmazonApp=0";
	    	}
	    	 
	    	if (isHD)
	    	{
	    		param += "&isHD=1";
	    	} else
	    	{
	    		param += "&isHD=0";
	    	}
	    	
	    	String appVersionName = "";
	    	int appVersionCode = 0;
	    	try
	    	{
		    	Context context = Platform.sContext.getApplicationContext();
		        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		        appVersionCode = info.versionCode;
		        appVersionName = info.versionName;
	    	}
	    	catch (Throwable t)
	    	{
	    		t.printStackTrace();
	    	}
	    	
	    	// obbVersion here is the app versionCode, matching the obbVersion field set in
	    	// initDeviceInfo.
	    	param += "&obbVersion=" + appVersionCode;
	    	param += "&appVersion=" + appVersionName;
	    	
	    	String deviceId = LoginDataStorage.getDeviceId();
	    	param += "&deviceId=" + deviceId;
	    		    	
	    	if (isWithCG)
	    	{
	    		param += "&isWithCG=1";
	    	} else
	    	{
	    		param += "&isWithCG=0";
	    	}
	    	
	    	// The password is the name-based UUID (MD5, version 3) of "Android-" plus the current
	    	// imei. It stays the same while the imei does and changes if requestGpsAdId or
	    	// getAndroId replace the imei.
	    	String uuidImeiStr = "Android-" + LoginDataStorage.imei;
	    	
	    	String password = UUID.nameUUIDFromBytes(uuidImeiStr.getBytes()).toString();
	    	param += "&password=" + password;
	    	
	    	// Every occurrence of the password is masked before the string is logged.
	    	Log.d(TAG, "Platform.getAppParam return: " + param.replace(password, "***"));
	    	
	    	return param;
	    }
	    
	 /**
	  * Free memory in bytes, as reported by the ActivityManager.
	  */
	 public static long getAvailableMem()
	 {
		 ActivityManager am = (ActivityManager)sContext.getSystemService(Context.ACTIVITY_SERVICE);  
	     ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
	     am.getMemoryInfo(mi);  
	     
	     return mi.availMem;
	 }
	 
	 /**
	  * The first line of /proc/meminfo reads like "MemTotal:  3841234 kB". Splitting on whitespace
	  * puts the number at index 1, and multiplying by 1024L converts kB to bytes in long
	  * arithmetic: 3841234 × 1024 = 3933423616. Any failure returns 0.
	  */
	 public static long getTotalMem()   
	 {  
	     long totalMemory = 0;  
	     try
	     {        
	         BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);        
	         //系统内存大小        
	         totalMemory = Integer.valueOf(reader.readLine().split("\\s+")[1]).intValue() * 1024L;
	         reader.close();        
	     }
	     catch (Throwable t)
	     {     
	    	 t.printStackTrace();
	     }           
	     
	     return totalMemory;
	 }
	    
	 /**
	  * Joins available and total memory with "/" as human-readable sizes; it returns "" only if a
	  * step throws before the first size is formatted.
	  */
	 private static String getSystemMemInfo()
	 {       
		 String returnInfo = "";
		 try   
	     {   
			 long availMem = Platform.getAvailableMem();
			 returnInfo = Formatter.formatFileSize(sContext, availMem);
			 
			 long totalMem = Platform.getTotalMem();
			 returnInfo += "/" + Formatter.formatFileSize(sContext, totalMem);
	    	}
	    	catch (Throwable t)   
	    	{     
	        	t.printStackTrace();
	    	}           
		    	
	    	return returnInfo;   
	 }   
		    
	 /**
	  * Finds the process entry named after this package and returns true only when its importance
	  * is exactly IMPORTANCE_BACKGROUND; any other level, or no matching entry, gives false.
	  */
	 public static boolean isBackground() {  
		   
		    ActivityManager activityManager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);  
		    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
		    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
		        if (appProcess.processName.equals(sContext.getPackageName())) {  
		            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
		            	return true;  
		            }else {  
		            	return false;  
		            }  
		        }  
		    } 
		    
		    return false;  
		}
	 
	 /**
	  * Fills in a default title and text when they are empty and keeps them in the static fields.
	  * It posts notification id 2090 one second from now, with repeat "0", when the activity lacks
	  * focus or when isBackground reports the process as background. No notification is posted
	  * while the restart dialog flag is set, and the method always returns "".
	  */
	 public static String CppAddNotificationForUpdateFinish()
		{
			
			if (Platform.pushNotifyTitle == null || Platform.pushNotifyTitle.isEmpty())
			{
				Platform.pushNotifyTitle = "Heroes Charge update completed.";
			}
			
			if (Platform.pushNotifyText == null || Platform.pushNotifyText.isEmpty())
			{
				Platform.pushNotifyText = "Tap to play the updated version.";
			}
			
			// The second branch covers a process that the system ranks as background even though
			// hasFocus is still true.
			if (hasFocus == false && isPopRestartGame == false)
			{
		    	Platform.addLocalNotification(Platform.pushNotifyTitle, 
		    			Platform.pushNotifyText,
		    			"2090",
		    			""+(System.currentTimeMillis() + 1000),
		    			"0");
			}  else if (Platform.isBackground() && isPopRestartGame == false)
			{
				Platform.addLocalNotification(Platform.pushNotifyTitle, 
		    			Platform.pushNotifyText,
		    			"2090",
		    			""+(System.currentTimeMillis() + 1000),
		    			"0");
			}
			else
			{
				Log.d("U3dBridge", "======================notify c++ push, is not on background, hasFocus: " + hasFocus + ", isPopRestartGame: " + isPopRestartGame);
			}
			
			return "";
		}
	 
	 /**
	  * Each call starts a new NetTask with the given arguments; resendCachedPixels passes only the
	  * type.
	  */
	 public static void LogPixel(String... args){
		 new NetTask().execute(args);
	 }
	 
	 /**
	  * Uses the external cache when storage is mounted and the internal cache otherwise, creating
	  * the folder if needed; the returned path ends with "/".
	  */
	 public static String getVoiceCachePath()
	 {
		 File cacheDir = null;
		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))

		{
			cacheDir = Platform.activity().getExternalCacheDir();

		}else{
			cacheDir = Platform.activity().getCacheDir();
		};
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		};
		
		return cacheDir.getAbsolutePath() + "/";
	 }
	 
	 /**
	  * Makes the same cache choice as getVoiceCachePath; onPhotoActivityResult writes picked
	  * photos here.
	  */
	 public static String getImageCachePath()
	 {
		 File cacheDir = null;
		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			cacheDir = Platform.activity().getExternalCacheDir();

		}else{
			cacheDir = Platform.activity().getCacheDir();
		};
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		};
		return cacheDir.getAbsolutePath() + "/";
	 }
     
     /**
      * Shared by both clipboard methods; getTextFromClipboard fetches the manager only if
      * copyTextToClipboard has not set it yet.
      */
     public static ClipboardManager clipboard = null;   
     
     /**
      * Copies on the main thread with the clip label "data"; the text is logged only when
      * LoginDataStorage.isEnableLog is "1".
      */
     public static void copyTextToClipboard(final String copyStr)
     {
    	 runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (LoginDataStorage.isEnableLog.equals("1"))
					{
						Log.d("U3dBridge", "======================copyTextToClipboard call with param: [" + copyStr + "]");
					}
					
					try {
						Platform.clipboard = (ClipboardManager) Platform.activity().getSystemService(Context.CLIPBOARD_SERVICE);   
						
						ClipData textCd = ClipData.newPlainText("data",copyStr);
						Platform.clipboard.setPrimaryClip(textCd);
						
						if (LoginDataStorage.isEnableLog.equals("1"))
						{
							Log.d("U3dBridge", "======================copyTextToClipboard success: [" + copyStr + "]");
						}
					} catch (Throwable t) {
						if (LoginDataStorage.isEnableLog.equals("1"))
						{
							Log.d("U3dBridge", "======================copyTextToClipboard failed: [" + copyStr + "]");
						}
						t.printStackTrace();
					}   
				}
			});
     }
     
     /**
      * An instance method, so callers need a Platform object, unlike the static members here. It
      * returns the first clip item's text when the primary clip is plain text, and "" otherwise.
      */
     public String getTextFromClipboard() 
     {
    	 String retStr = "";
    	 try
    	 {
    		if (Platform.clipboard == null)
    			Platform.clipboard = (ClipboardManager) Platform.activity().getSystemService(Context.CLIPBOARD_SERVICE);
    		if ((Platform.clipboard != null) && (Platform.clipboard.hasPrimaryClip()))   
			{ 
				ClipDescription cd = Platform.clipboard.getPrimaryClipDescription();   
				if(cd.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){   
				    ClipData cdText = Platform.clipboard.getPrimaryClip();   
				    ClipData.Item item = cdText.getItemAt(0);  
				    // getText returns null for an item without text; the resulting exception is
				    // caught, and "" is returned.
				    retStr = item.getText().toString();  
					if (LoginDataStorage.isEnableLog.equals("1"))
					{
						Log.d("U3dBridge", "======================getTextFromClipboard success: [" + retStr + "]");
					}
				}   
			}
    	 } catch (Throwable t)
    	 {
    		 if (LoginDataStorage.isEnableLog.equals("1"))
				{
					Log.d("U3dBridge", "======================getTextFromClipboard failed");
				}
    		 t.printStackTrace();
    	 }
    	 
    	 return retStr;
     }
     
     /**
      * Each FaceBook method logs under the tag "FB" and forwards the call to the FacebookManager
      * singleton.
      */
     public static void FaceBookLogin(){
     	Log.e("FB","FaceBookLogin");
     	//facebook
 	 	FacebookManager.getInstance().login();
     }
	    
	    
     public static void FaceBookLogout(){
     	
     	Log.e("FB","FaceBookLogout");
     	//facebook
     	FacebookManager.getInstance().Logout();
     	 
     }
     
     public static void FaceBookInvite(){
 	 	Log.e("FB","FaceBookInvite");
 	 	FacebookManager.getInstance().FBFriendInvit();
     }
     
     public static void FaceBookGetFriends()
     {
       Log.e("FB","FaceBookGetFriends");
       FacebookManager.getInstance().FBGetFriendList();
     }
     
     /**
      * nextKey is passed unchanged to FBGetNextPage.
      */
     public static void FaceBookGetNextPage(String nextKey)
     {
         Log.e("FB","FaceBookGetNextPage");
         FacebookManager.getInstance().FBGetNextPage(nextKey);
     }
     
     public static void FaceBookGetBatch(String ids)
     {
       Log.e("FB","FaceBookGetBatch: "+ids);
       FacebookManager.getInstance().FaceBookGetBatch(ids);
     }
     
    /**
     * Writes debug output only when LoginDataStorage.isEnableLog is "1".
     */
    public static void Debug(String msg){
 	   if (LoginDataStorage.isEnableLog.equals("1"))
 	   {
 		   Log.d("ttt", msg);
 	   }
    }
    
	/**
	 * Set by init and returned by getWritablePath.
	 */
	private static String sFileDirectory;
	/**
	 * Package name stored by init; getAndroId builds its hidden file names from it.
	 */
	private static String sPackageName;
	
	/**
	 * Gives native code the apk path and, when one is used, the obb path; called from init.
	 */
	private static native void nativeSetApkPath(String apkPath, String obbPath);
	/**
	 * Polled every 10 seconds by the download watch that notifyLoginResult starts; a value of 1
	 * means finished.
	 */
	private static native int nativeGetDownloadState();
}
