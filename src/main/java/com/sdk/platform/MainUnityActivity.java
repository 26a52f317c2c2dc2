/*
 * Hosts the Unity player and connects Android lifecycle events to the static Platform state.
 * onCreate reads string resources into Platform flags and passes the is50mClient value to native
 * code. It then records network info, registers a local broadcast receiver, logs any launch deep
 * link, and fetches the deferred app link, which it hands to the Unity object "KernelEvent". Later
 * callbacks keep Platform.hasFocus current, send lifecycle pixels and reapply full screen.
 * Activity results go to the Google payment manager in non-Amazon builds and to FacebookManager in
 * every build.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.soltador.u3dplugin.FacebookManager;
import com.soltador.u3dplugin.Login;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.Date;

public class MainUnityActivity extends UnityActivity
{

  private ConnectivityManager mConnectivityManager = null;
  static final String TAG = "platformsdk";

  private BroadcastReceiver mRegistrationBroadcastReceiver;

  static long lastOnCreateTimeStamp = 0;

  static { System.loadLibrary("updatesdk");
           System.loadLibrary("h");
         }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    }
    else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
  {
    // When the payment manager returns true it has consumed the result and super is skipped; when
    // Platform.isAmazonApp() is true, super is not called here at all.
    Log.d(TAG, "[MainUnityActivity] onActivityResult(" + requestCode + "," + resultCode + "," + data);
    Platform.fullScreen();

    if (!Platform.isAmazonApp()) {
      if (!PaymentManager.singletonGoogle().onActivityResult(requestCode, resultCode, data)) {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
    FacebookManager.getInstance().activityResult(this, requestCode, resultCode, data);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {

    long now = new Date().getTime();
    Log.d(TAG, "MainUnityActivity onCreate(), now: " + now);

    Log.d(TAG, "SDK Version: 2022.07.14");

    // 根据R类中的字符串来做一些调整
    Platform.isAppForAmazon = false;
    // Only the exact resource text "true" sets the flag; any other value, such as "True" or "",
    // leaves it false.
    if (getString(R.string.isAppForAmazon).equals("true")) {
      Log.i(TAG, "isAppForAmazon is true");
      Platform.isAppForAmazon = true;
    }
    else {
      Log.i(TAG, "isAppForAmazon is false");
    }

    Log.i(TAG, "nativeVariables == " + Platform.getVariableToNative());

    if (getString(R.string.is50mClient).equals("true")) {
      Log.i(TAG, "is50mClient is true");
      Platform.is50mClient = true;
    }
    else {
      Log.i(TAG, "is50mClient is false");
      Platform.is50mClient = false;
    }

    // Passes 1 or 0 to native code; the log lines before and after show the native value change.
    Platform.setVariableToNative(Platform.is50mClient ? 1 : 0);
    Log.i(TAG, "nativeVariables == " + Platform.getVariableToNative());

    if (getString(R.string.isHD).equals("true")) {
      Log.i(TAG, "isHD is true");
      Platform.isHD = true;
    }
    else {
      Log.i(TAG, "isHD is false");
      Platform.isHD = false;
    }

    // The flags above are already set when super.onCreate runs.
    super.onCreate(savedInstanceState);

    if (Platform.isAppForAmazon) {
      CookieSyncManager.createInstance(this);
    }

    // Get NetworkInfo early in the game.
    try {
      // Any Throwable here is only logged, so Platform.mActiveNetInfo keeps its earlier value and
      // creation continues.
      mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      Platform.mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo();
      Platform.getNetworkType();
    }
    catch (Throwable t) {
      Log.e("Error", t.toString());
    }



    // The receiver only obtains the default SharedPreferences and reads nothing from the intent.
    mRegistrationBroadcastReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        PreferenceManager.getDefaultSharedPreferences(context);
      }
    };

    // Registers on LocalBroadcastManager for the "registrationComplete" action; onDestroy
    // unregisters it through the same manager.
    registerReceiver();


    Intent intent = getIntent();

    // A data Uri on the launch intent is logged as a "DeepLink"/"Intent" pixel.
    Uri uri = intent.getData();
    if (uri != null) {
      Log.d(TAG, "DeepLink: Data: " + uri.toString());
      Platform.LogPixel("DeepLink", "Intent", "", "Java", uri.toString());
    }

    Log.d(TAG, "Init facebook DeepLink with app id: " + getString(R.string.facebook_app_id));

    FacebookSdk.setAutoInitEnabled(true);
    FacebookSdk.fullyInitialize();


    // The callback runs later. res stays "" when there is no data or no target URI, so
    // Platform.fbDeepLink and Unity always get a string, empty when there is no link. The pixel is
    // sent only for a real target, and an encoding failure is caught so Unity is still notified.
    AppLinkData.fetchDeferredAppLinkData(this, getString(R.string.facebook_app_id),
            new AppLinkData.CompletionHandler() {
              @Override
              public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // Process app link data
                String res = "";
                if (appLinkData != null && appLinkData.getTargetUri() != null) {
                  res = appLinkData.getTargetUri().toString();
                  try {
                    Platform.LogPixel("DeepLink", "Deferred", "", URLEncoder.encode(res, "UTF-8"));
                  } catch (Throwable t) {
                    t.printStackTrace();
                  }
                }
                Platform.fbDeepLink = res;
                Log.d(TAG, "DeepLink: Deferred Data: " + res);

                UnityPlayer.UnitySendMessage("KernelEvent", "notifyDeepLinkData", res);
              }
            });
  }


  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // Set before super so the flag is current for anything the base class triggers.
    Platform.hasFocus = hasFocus;
    super.onWindowFocusChanged(hasFocus);

    Log.d(TAG, "[MainUnityActivity] WindowFocusChanged " + hasFocus);
    if (hasFocus) {
      Platform.fullScreen();
      Handler handler;
      // Each focus gain creates a new Handler and queues another fullScreen call 2000 ms later on
      // the main looper, so several quick gains queue several delayed calls.
      handler = new Handler(getMainLooper());
      Runnable runnable = new Runnable()
      {
        public void run()
        {

          Log.i(TAG, "run post dealyed for full screen");
          Platform.fullScreen();
        }
      };
      handler.postDelayed(runnable, 2000);
    }
  }

  @Override
  protected void onPause()
  {
    Log.d(TAG, "MainUnityActivity onPause().");
    super.onPause();

    Platform.hasFocus = false;
  }

  @Override
  protected void onResume()
  {
    Log.d(TAG, "MainUnityActivity onResume().");
    super.onResume();

    Platform.hasFocus = true;
    // Every resume clears all pushed notifications for the app.
    GameNotificationManager.cancelAllPushNotifications(this);
  }

  @Override
  public void onStart()
  {
    Platform.LogPixel(Platform.Pixel_onStart);
    Log.d(TAG, "MainUnityActivity onStart().");
    super.onStart();

    Intent intent = getIntent();
    if (intent != null) {
      // The "open_type" extra marks a launch from a notification. It is removed after logging, so
      // a later onStart with the same intent does not log an FCM launch again.
      String notificationType = intent.getStringExtra("open_type");
      if (notificationType != null) {
        Log.d(TAG, "App launched by " + notificationType);
        Platform.LogPixel(Platform.Pixel_onFCMLaunch);
        intent.removeExtra("open_type");
      }
    }
    Platform.hasFocus = true;
  }

  @Override
  public void onStop()
  {
    Platform.LogPixel(Platform.Pixel_onStop);
    Log.d(TAG, "MainUnityActivity onStop().");
    super.onStop();
    Platform.hasFocus = false;
  }

  @Override
  public void onDestroy()
  {
    Platform.LogPixel(Platform.Pixel_onDestroy);
    Log.d(TAG, "MainUnityActivity onDestroy().");

    Platform.hasFocus = false;

    // Dispose the payment helper before exiting.
    if (!Platform.isAmazonApp()) {
      PaymentManager.singletonGoogle().dispose();
    }
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onSignInFailed()
  {
    Log.i(TAG, "MainUnityActivity onSignInFailed().");
    // Applies full screen now and once more 2000 ms later, as onWindowFocusChanged does.
    Platform.fullScreen();

    Handler handler;
    handler = new Handler(getMainLooper());
    Runnable runnable = new Runnable()
    {
      public void run()
      {

        Log.i(TAG, "run post dealyed for full screen");
        Platform.fullScreen();
      }
    };
    handler.postDelayed(runnable, 2000);
  }

  @Override
  public void onSignInSucceeded()
  {
    Log.i(TAG, "MainUnityActivity onSignInSucceeded().");

    // Creates a new Login object for each successful sign-in.
    new Login().googlePlayLoginSuccess();
  }

  private void registerReceiver()
  {
    LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
            new IntentFilter("registrationComplete"));
  }
}
