/*
 * Runs the game as a Cocos2d-x activity and ties it to the Android lifecycle. A static block
 * records whether the native library failed to load; if it did, onCreate shows a store dialog and
 * returns before the engine is set up. When loading succeeds, onResume and onPause pair up
 * analytics, payment, the wake lock and the idle timer. Focus changes and activity results replay
 * background music according to the shared iSoundSwitch value. Payment calls go to the
 * PaymentManager singleton chosen by Cocos2dxHelper.isAmazonApp(), and Facebook login reports its
 * token and expiry through Cocos2dxHelper.onFacebookConnectComplete.
 */
package com.soltador.hero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.chartboost.sdk.Chartboost;
import com.facebook.AppEventsLogger;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.inmobi.commons.InMobi;
import com.soltador.hero.sdk.HeroAlarmManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import com.soltador.u3dplugin.Login;

public class Main extends Cocos2dxActivity
{
	static final String TAG = "hero";

	/**
	 * Sound setting shared by the focus and music code: values 1 and 3 let music play, and any
	 * other value pauses it.
	 */
	private static int iSoundSwitch = 1;

	private XAPKFile xAPK;
	/**
	 * When true, onResume shows a wait dialog whose button sends the task to the back.
	 */
	private Boolean isLoadingObb = false;
	private Chartboost chartboost;
	/**
	 * Each IdleCheckTask reschedule replaces this timer, so onPause cancels whichever timer is
	 * current.
	 */
	private Timer timer;
	/**
	 * Held from onResume until onPause, or until the idle check finds 30 minutes without a touch;
	 * it is null whenever it is not held, so acquireWakeLock can take a new one.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Empty when the native library loaded; otherwise it holds the message shown in onCreate, and
	 * onPause and onResume return early.
	 */
	private static String soStateStr = "";

	private static int iResumeCount = 0;
	// login by facebook
	private com.facebook.android.Facebook facebook;

	/**
	 * Permissions requested by doFacebookConnect.
	 */
	static public final String[] FACEBOOK_PERMISSIONS = { "email" };

	// A failed native library load is remembered and reported to the user in onCreate
	static
	{
		try
		{
			System.loadLibrary("cocos2dxlua");
		}
		catch (SecurityException e)
		{
			soStateStr = "Having trouble now? Please contact support@studio.example for more help.";
		}
		catch (UnsatisfiedLinkError | NullPointerException e)
		{
			// A missing or mismatched library gets the reinstall message, while security errors
			// and any other throwable get the contact message.
			soStateStr = "Please reinstall Heroes Charge for an updating version.";
		}
		catch (Throwable e)
		{
			soStateStr = "Having trouble now? Please contact support@studio.example for more help.";
		}
	}

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    	
        super.onConfigurationChanged(newConfig);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean isForAmazon = false;
		// Only the exact resource text "true" selects this path; the result is copied into
		// Cocos2dxHelper before any other code reads it.
		if(this.getString(R.string.isAppForAmazon).equals("true"))
		{
			Log.i("Main","is isAppForAmazon");
			isForAmazon = true;
		}else{
			Log.i("Main"," not is isAppForAmazon");
		}
		Cocos2dxHelper.isAppForAmazon = isForAmazon;
		
		// After the dialog is shown, onCreate returns before checkObb and doInit, so the engine
		// never starts. If showing the dialog throws, startup continues as usual.
		if (soStateStr != "")
		{
			try
			{
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				bld.setMessage(soStateStr);
				bld.setNeutralButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK opens this package's store page, or the fixed store link instead when
						// isAppForAmazon is set.
						String urlStr = "market://details?id=" + getPackageName();
						if (Cocos2dxHelper.isAppForAmazon)
						{
							urlStr = "amzn://apps/android?asin=B00ULRVBGY";
						}
						Log.d("hero", "AppRate url is: " + urlStr);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)));
					}
				});
				Log.d("hero", "Showing alert dialog: " + soStateStr);
				bld.create().show();
				return;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		
    	// checkObb runs before doInit. A failure in doInit is only logged, so payment and
    	// Chartboost setup still run.
    	super.checkObb();
    	try
    	{
    		super.doInit();
    	}
    	catch (Throwable e)
    	{
    		e.printStackTrace();
    	}

		if (isForAmazon)
		{
		    PaymentManager.singletonAmazon().onCreate();
		    CookieSyncManager.createInstance(this);
		}
		Log.d("Main", "CCLayerColor onCreate");

		// Sensor landscape lets the screen turn to either landscape direction; it is requested
		// only from API 9 upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		try
		{
			// Intializing Chartboost
			chartboost = Chartboost.sharedChartboost();
			String appId = getString(R.string.app_charboostid);
			String appSignature = getString(R.string.app_charboostsign);
			chartboost.onCreate(this, appId, appSignature, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus restores full screen. Music then resumes or pauses according to
		// iSoundSwitch, with a delayed resume above KITKAT_WATCH. Losing focus always pauses music
		// when the player exists.
		if (hasFocus)
		{
			Cocos2dxHelper.fullScreen();
		}

		if (hasFocus && Cocos2dxHelper.sCocos2dMusic != null)
		{
			if ((iSoundSwitch == 1) || (iSoundSwitch == 3))
			{
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
				{
					Cocos2dxHelper.sCocos2dMusic.delayResumeBackgroundMusic();
				}
				else
				{
					Cocos2dxHelper.sCocos2dMusic.resumeBackgroundMusic();
				}
			}
			else
			{
				Cocos2dxHelper.sCocos2dMusic.pauseBackgroundMusic();
			}
		}
		else if (Cocos2dxHelper.sCocos2dMusic != null)
		{
			Cocos2dxHelper.sCocos2dMusic.pauseBackgroundMusic();
		}
	}

	/**
	 * A missing "musicset" entry counts as on and gives 1; a stored false gives 0.
	 */
	private void loadMusicSet()
	{
		SharedPreferences sp = getSharedPreferences("heroLocal", Context.MODE_PRIVATE);
		if(sp.getBoolean("musicset",true))
		{
			iSoundSwitch = 1;
		}
		else
		{
			iSoundSwitch = 0;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (soStateStr != "")
		{
			return;
		}
		Adjust.onPause();
		// Cancels the current idle timer and drops the wake lock, so the screen can sleep while
		// the activity is paused.
		timer.cancel();
		releaseWakeLock();

		if (Cocos2dxHelper.isAmazonApp())
		{
			PaymentManager.singletonAmazon().onPause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (soStateStr != "")
		{
			return;
		}
		Adjust.onResume(this);
		if (Cocos2dxHelper.isAmazonApp())
		{
			PaymentManager.singletonAmazon().onResume();
		}
		// Activate Facebook app events and initialize InMobi off the UI thread
		new AsyncTask<String, String, String>()
		{
			protected String doInBackground(String... params)
			{
				Context context = getApplicationContext();
				try
				{
					// Both calls share one try, so a failure in the first one skips the second.
					AppEventsLogger.activateApp(context, getString(R.string.app_fid));
					InMobi.initialize(Main.this, getString(R.string.app_inmobiid));
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				return null;
			}
		}.execute();

		if (chartboost != null)
			chartboost.onStart(this);

		// Each resume takes the wake lock and starts a fresh idle timer, and onPause undoes both.
		acquireWakeLock();
		startTimer();

		if (isLoadingObb)
		{
			// show wait dialog
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage("Application is being updated, Please Wait!");
			bld.setNeutralButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Main.this.moveTaskToBack(true);
				}
			});
			bld.create().show();
		}
	}

	public void startTimer()
	{
		timer = new Timer();
		// The first idle check runs after 1800000 ms, which is 30 minutes.
		timer.schedule(new IdleCheckTask(), 1800000);
	}

	class IdleCheckTask extends TimerTask
	{
		public void run()
		{
			// Idle time is measured from the last touch time kept in
			// Cocos2dxGLSurfaceView.m_touchTime.
			long idleMillis = System.currentTimeMillis() - Cocos2dxGLSurfaceView.m_touchTime;
			// After 30 minutes without a touch, the wake lock is dropped and checking stops until
			// the next onResume.
			if (idleMillis >= 1800000L)
			{
				releaseWakeLock();
				timer.cancel();
				return;
			}
			timer = new Timer();
			// The next check comes when the idle time would reach the 30 minutes; an idle time of
			// 600000 ms gives 1800000 - 600000 = 1200000 ms.
			timer.schedule(new IdleCheckTask(), 1800000 - idleMillis);
		}
	}

	/**
	 * Full screen and music are restored first. The active PaymentManager then gets the result,
	 * and only when it returns false do Facebook authorization and the superclass see it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("hero", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		Cocos2dxHelper.fullScreen();
		doMusicPlay();
		if (Cocos2dxHelper.isAmazonApp())
		{
			if (!PaymentManager.singletonAmazon().onActivityResult(requestCode, resultCode, data))
			{
				if (facebook != null)
				{
					facebook.authorizeCallback(requestCode, resultCode, data);
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		else
		{
			if (!PaymentManager.singletonGoogle().onActivityResult(requestCode, resultCode, data))
			{
				if (facebook != null)
				{
					facebook.authorizeCallback(requestCode, resultCode, data);
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Waits two seconds on the calling thread before replaying music.
	 */
	@Override
	public void onSignInFailed()
	{
		Cocos2dxHelper.fullScreen();
		try
		{
			Thread.sleep(2000);
			doMusicPlay();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onSignInSucceeded()
	{
		new Login().googlePlayLoginSuccess();
		doMusicPlay();
	}

	/**
	 * Uses the same rule as focus handling, but pauses first, so the resume always starts from a
	 * paused state.
	 */
	private void doMusicPlay()
	{
		if (Cocos2dxHelper.sCocos2dMusic != null)
		{
			if ((iSoundSwitch == 1) || (iSoundSwitch == 3))
			{
				Cocos2dxHelper.sCocos2dMusic.pauseBackgroundMusic();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
				{
					Cocos2dxHelper.sCocos2dMusic.delayResumeBackgroundMusic();
				}
				else
				{
					Cocos2dxHelper.sCocos2dMusic.resumeBackgroundMusic();
				}
			}
			else
			{
				Cocos2dxHelper.sCocos2dMusic.pauseBackgroundMusic();
			}
		}
	}

	/**
	 * Takes a screen-dim wake lock only when none is held, so repeated resumes never stack locks.
	 */
	private void acquireWakeLock()
	{
		if (wakeLock == null)
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		// The field is cleared only after the release, which keeps null meaning "not held".
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Reads a seconds offset stored as a Long or as numeric text and adds it to dateBase. A null
	 * bundle, any other type or unparsable text gives null. For example, 3600 with a base of T
	 * gives T + 3600000 ms.
	 */
	private static Date getBundleLongAsDate(Bundle bundle, String key, Date dateBase)
	{
		if (bundle == null)
		{
			return null;
		}

		Object secondsObject = bundle.get(key);
		long secondsFromBase;

		if (secondsObject instanceof Long)
		{
			secondsFromBase = (Long) secondsObject;
		}
		else if (secondsObject instanceof String)
		{
			try
			{
				secondsFromBase = Long.parseLong((String) secondsObject);
			}
			catch (NumberFormatException ex)
			{
				return null;
			}
		}
		else
		{
			return null;
		}

		if (secondsFromBase == 0L)
		{
			// 0 seconds from base means the expiration never comes
			return new Date(Long.MAX_VALUE);
		}

		return new Date(dateBase.getTime() + (secondsFromBase * 1000L));
	}

	/**
	 * The Facebook client is created once and reused. Its login result arrives in
	 * onActivityResult, which forwards it to authorizeCallback.
	 */
	public void doFacebookConnect()
	{
		if (facebook == null)
		{
			facebook = new Facebook(getString(R.string.app_fid));
		}
		facebook.authorize(this, FACEBOOK_PERMISSIONS, new Facebook.DialogListener()
		{
			@Override
			public void onFacebookError(FacebookError error)
			{
				Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
				Log.d("facebook", "onFacebookError " + error.getMessage());
			}

			@Override
			public void onError(DialogError error)
			{
				Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
				Log.d("facebook", "onError " + error.getMessage());
			}

			@Override
			public void onComplete(Bundle values)
			{
				Long expires = 0L;
				String facebookToken = "";
				if (values != null)
				{
					Log.d("facebook", "onComplete " + values.toString());
					facebookToken = values.getString(Facebook.TOKEN);
					// The offset is counted from the current time. A bad or missing expiry value
					// gives null, which leaves expires at 0.
					Date date = getBundleLongAsDate(values, Facebook.EXPIRES, new Date());
					expires = date == null ? 0L : date.getTime();
				}
				else
				{
					// With no bundle, the token and expiry are read from the client's stored
					// session.
					facebookToken = facebook.getAccessToken();
					expires = facebook.getAccessExpires();
					Log.d("facebook", "onComplete values is nul l" + facebookToken + ":" + expires);
				}
				// Success needs a non-empty token and a positive expiry. Otherwise only a toast is
				// shown and the engine gets no callback, unlike cancel, which reports false.
				if (facebookToken != null && facebookToken.length() > 0 && expires > 0L)
				{
					Cocos2dxHelper.onFacebookConnectComplete(true, facebookToken, expires);
				}
				else
				{
					Toast.makeText(getApplicationContext(), "faceboook return malformat data.", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onCancel()
			{
				Toast.makeText(getApplicationContext(), "Cancel.", Toast.LENGTH_LONG).show();
				Log.d("facebook", "user cancel" );
				Cocos2dxHelper.onFacebookConnectComplete(false, "", 0L);
			}
		});
	}

	@Override
	public void onDestroy()
	{
		// Chartboost is told before the superclass destroys the activity; after that the active
		// PaymentManager is disposed.
		if (chartboost != null)
			chartboost.onDestroy(this);
		super.onDestroy();
		if (Cocos2dxHelper.isAmazonApp())
		{
			PaymentManager.singletonAmazon().dispose();
		}
		else
		{
			PaymentManager.singletonGoogle().dispose();
		}
	}

	private static class XAPKFile
	{
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize)
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed, so it never closes the activity; other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The data string goes unchanged to the PaymentManager chosen by isAmazonApp().
	 */
	public void doPayment(String data){
		if (Cocos2dxHelper.isAmazonApp())
		{
			PaymentManager.singletonAmazon().doPayment(data,false);
		}
		else
		{
			PaymentManager.singletonGoogle().doPayment(data,false);
		
		}	
	
	}
	public void initPayment(String urls){
		if (Cocos2dxHelper.isAmazonApp())
		{
			PaymentManager.singletonAmazon().init(this,urls);
		}
		else
		{
			PaymentManager.singletonGoogle().init(this,urls);
		
		}	
	
	}
	/**
	 * Commands other than these two are ignored, and params is passed unchanged to
	 * HeroAlarmManager.
	 */
	public void doExtra(Context ctx,String command,String params)
	{
		if ( command.equals("setAlarmData") )
		{
			Log.e("AlarmManager"," alarmNotify setAlarmData "+ctx.getPackageName());
			HeroAlarmManager.alarmNotify(ctx,params );
		}
		else if ( command.equals("clearAlarm") )
		{
			HeroAlarmManager.cancelNotify(ctx,params);
		}
	}
	/**
	 * Keeps this class's copy and the Cocos2dxHelper copy in step.
	 */
	public void setSoundSwitch(int soundSwitch){
		iSoundSwitch = soundSwitch;
		Cocos2dxHelper.iSoundSwitch = soundSwitch;
	}
}
