/*
 * Runs the Unity player activity and wires it to platform services. onCreate copies four build
 * flags from string resources into static Platform fields before the base activity starts. It then
 * prepares Amazon billing when the Amazon flag is set, records the network state and registers a
 * local broadcast receiver. Lifecycle callbacks log pixel events and pass pause, resume and
 * destroy on to Adjust and to whichever payment manager Platform.isAmazonApp() selects. Activity
 * results go to that payment manager first and to the Facebook manager every time.
 */
package com.soltador.hero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import com.adjust.sdk.Adjust;
import com.soltador.u3dplugin.FacebookManager;
import com.soltador.u3dplugin.Login;
import com.soltador.u3dplugin.PaymentManager;
import com.sdk.platform.Platform;
import com.sdk.platform.UnityActivity;

import java.util.Date;




/**
 * Main Unity activity; it sets build flags on Platform and forwards lifecycle and activity
 * results to payment, Facebook and Adjust.
 */
public class HeroU3dMainActivity extends UnityActivity{

    static final String TAG = "hero";

	static long lastOnCreateTimeStamp = 0;



    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private ConnectivityManager mConnectivityManager = null;


    static {
        // The native libraries are loaded once, when the class is initialized, before any instance
        // method can call into them.
        System.loadLibrary("main");
        System.loadLibrary("mono");
        System.loadLibrary("unity");
        System.loadLibrary("hcu3dplugin");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		Platform.fullScreen();
        // A payment manager that returns true has consumed the result, so the base class only sees
        // results the manager declines. The Amazon manager's onActivityResult returns true for
        // every request.
        if(Platform.isAmazonApp())
        {
            if (!PaymentManager.singletonAmazon().onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else
        {
            if (!com.sdk.platform.PaymentManager.singletonGoogle().onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Facebook receives every result, whether or not a payment manager consumed it.
        FacebookManager.getInstance().activityResult(this, requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long now = new Date().getTime();
        Log.d(TAG, "HeroU3dMainActivity onCreate(), now: " + now);

        // build flags are read from string resources before the Unity player starts
        boolean isAppForAmazon = false;
        if (getString(R.string.isAppForAmazon).equals("true")) {
            Log.i(TAG, "isAppForAmazon is true");
            isAppForAmazon = true;
        } else {
            Log.i(TAG, "isAppForAmazon is false");
            isAppForAmazon = false;
        }
        Platform.isAppForAmazon = isAppForAmazon;
			
        if (getString(R.string.is50mClient).equals("true")) {
            Log.i(TAG, "is50mClient is true");
            Platform.is50mClient = true;
        } else {
            Log.i(TAG, "is50mClient is false");
            Platform.is50mClient = false;
        }
	
        if (getString(R.string.isHD).equals("true")) {
            Log.i(TAG, "isHD is true");
            Platform.isHD = true;
        } else {
            Log.i(TAG, "isHD is false");
            Platform.isHD = false;
        }
	
        if (getString(R.string.isWithCG).equals("true")) {
            Log.i(TAG, "isWithCG is true");
            Platform.isWithCG = true;
        } else {
            Log.i(TAG, "isWithCG is false");
            Platform.isWithCG = false;
        }

        // The flags are set before super.onCreate, so they are already in place when the base
        // class's onCreate runs.
        super.onCreate(savedInstanceState);


        // This check uses the local flag read from the resource, while the later callbacks use
        // Platform.isAmazonApp().
        if (isAppForAmazon)
        {

            PaymentManager.singletonAmazon().onCreate();

            CookieSyncManager.createInstance(this);

        }


        // A failure while getting the connectivity service or the network info is logged and does
        // not stop onCreate.
        try {
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			
            Platform.mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo();
            Platform.getNetworkType();
        } catch (Throwable t) {
            Log.e("Error", t.toString());
        }
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences
                        .getBoolean("sentTokenToServer", false);
                    }
                };
        // Registers on LocalBroadcastManager for the "registrationComplete" action; onDestroy
        // removes it from the same manager.
        registerReceiver();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {


        // The pixel name gets a _1 or _0 suffix, so gaining focus logs Pixel_onWindowFocusChanged
        // followed by "_1".
        String strPixel = Platform.Pixel_onWindowFocusChanged;
        if (hasFocus) {
            strPixel += "_1";
        } else {
            strPixel += "_0";
        }
        Platform.LogPixel(strPixel);
        Platform.hasFocus = hasFocus;
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "WindowFocusChanged " + hasFocus);

        if (hasFocus) {
            // Full screen is applied now and again 2000 ms later on the main looper; the delayed
            // call runs even if focus has been lost by then.
            Platform.fullScreen();
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run post dealyed for full screen");
                    Platform.fullScreen();
                }
            }, 2000);
        }
    }



    @Override
    protected void onPause() {
        Log.d(TAG, "HeroU3dMainActivity onPause().");
        super.onPause();

        // Adjust is paused after the base onPause, and the Amazon manager is deactivated only for
        // Amazon builds.
        Adjust.onPause();

        if(Platform.isAmazonApp())
        {
            PaymentManager.singletonAmazon().onPause();
        }


    }


    @Override
    protected void onResume() {
        Log.d(TAG, "HeroU3dMainActivity onResume().");

        super.onResume();
        if(Platform.isAmazonApp())
        {
            PaymentManager.singletonAmazon().onResume();
        }

		
        // Adjust.onResume runs on an AsyncTask background thread, and any Throwable from it is
        // printed rather than thrown into onResume.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    Adjust.onResume();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                return null;
            }
        }.execute();
    }


    @Override
    public void onStart() {
        Platform.LogPixel(Platform.Pixel_onStart);
        Log.d(TAG, "HeroU3dMainActivity onStart().");
        super.onStart();
    }

    @Override
    public void onStop() {
        Platform.LogPixel(Platform.Pixel_onStop);

        Log.d(TAG, "HeroU3dMainActivity onStop().");
        super.onStop();
    }

    @Override
    public void onDestroy() {

        Platform.LogPixel(Platform.Pixel_onDestroy);

        Log.d(TAG, "HeroU3dMainActivity onDestroy().");
        // The receiver registered in onCreate is removed before the base teardown, and the
        // selected payment manager is disposed after it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
        if(Platform.isAmazonApp())
        {
            PaymentManager.singletonAmazon().dispose();
        }
        else
        {
            com.sdk.platform.PaymentManager.singletonGoogle().dispose();
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }





    @Override
    public void onSignInFailed() {
        Log.i(TAG, "HeroU3dMainActivity onSignInFailed().");
        Platform.fullScreen();
        // As in onWindowFocusChanged, full screen is reapplied now and again after 2000 ms.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "run post dealyed for full screen");
                Platform.fullScreen();
            }
        }, 2000);

    }

    @Override
    public void onSignInSucceeded() {
        Log.i(TAG, "HeroU3dMainActivity onSignInSucceeded().");
        // A new Login object reports the Google Play sign-in success each time.
        new Login().googlePlayLoginSuccess();
    }

    private void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }
}
