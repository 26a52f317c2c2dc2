/*
 * Starts the app process: unless it is the ProcessPhoenix restart process, it initializes Firebase
 * and then configures and starts Adjust from string resources (token, environment and a
 * five-number app secret). Adjust callbacks write to Platform's static members and send messages
 * to Unity. A nested lifecycle callback, registered after Adjust.onCreate, forwards activity
 * resume and pause to Adjust. All config setters run before Adjust.onCreate, which receives the
 * finished config.
 */
package com.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.google.firebase.FirebaseApp;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.unity3d.player.UnityPlayer;

public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Skip all initialization inside the ProcessPhoenix restart process.
		if (ProcessPhoenix.isPhoenixProcess(getApplicationContext())) {
			return;
		}

		FirebaseApp.initializeApp(this);

		// Init Adjust SDK
		String adjustAppToken = getString(R.string.AdjustAppToken);
		String adjustEnv = getString(R.string.AdjustEnv);
		String adjustAppSecret = getString(R.string.AdjustAppSecret);
		AdjustConfig config = new AdjustConfig(this, adjustAppToken, adjustEnv);

		// Disable event buffering
		config.setEventBufferingEnabled(false);
		// Decide whether or not events should be sent from background.(安卓后台上报)
		config.setSendInBackground(true);

		// Adjust 校验参数adjustAppSecret, 格式 "(a, b, c, d, e)"(这个字符串需要正确解析)
		String adjustAppSecretParse = adjustAppSecret.replace("(","").replace(")","").replace(" ","");
		// Example: "(1, 2, 3, 4, 5)" loses its brackets and spaces to become "1,2,3,4,5", which
		// splits into five parts.
		String[] adjustAppSecretParts = adjustAppSecretParse.split(",");
		// With any other part count, only an error is logged and Adjust starts without an app
		// secret. A part that is not a valid long makes Long.parseLong throw NumberFormatException
		// out of onCreate.
		if (adjustAppSecretParts.length == 5){
			long secretId = Long.parseLong(adjustAppSecretParts[0]);
			long info1 = Long.parseLong(adjustAppSecretParts[1]);
			long info2 = Long.parseLong(adjustAppSecretParts[2]);
			long info3 = Long.parseLong(adjustAppSecretParts[3]);
			long info4 = Long.parseLong(adjustAppSecretParts[4]);

			config.setAppSecret(secretId,info1,info2,info3,info4);
			// Only the id is logged; the other four numbers are shown as xxx.
			Log.i("platformsdk","MainApplication adjust appSecret set to: (" + secretId + ",xxx,xxx,xxx,xxx)");
		}else{
			Log.e("platformsdk","MainApplication adjust appSecret parse failed, R.string.AdjustAppSecret has " + adjustAppSecretParts.length + " parts");
		}

		// Only the exact value "production" suppresses logging; any other environment string gets
		// verbose logs.
		if ( adjustEnv.equals("production") ) {
			// 生产环境关闭日志
			config.setLogLevel(LogLevel.SUPRESS);
		} else {
			config.setLogLevel(LogLevel.VERBOSE);
		}
		config.setOnAttributionChangedListener(attribution->{Platform.AdjustOnAttributionChanged(attribution);});
		config.setOnSessionTrackingSucceededListener(sessionSuccess->{Platform.AdjustOnFinishedSessionTrackingSucceeded(sessionSuccess);});
		// A non-null deferred deep link is stored in Platform.fbDeepLink and passed to the Unity
		// object "KernelEvent". Returning false tells Adjust not to open the link itself.
		config.setOnDeeplinkResponseListener(deeplink->{
			if (deeplink != null){
				Platform.fbDeepLink = deeplink.toString();
				Log.d("platformsdk","DeepLink: Adjust Deferred Data: " + deeplink.toString());
				UnityPlayer.UnitySendMessage("KernelEvent", "notifyDeepLinkData", deeplink.toString());
			}
			return false;
		});
		Adjust.onCreate(config);

		registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
	}

	/**
	 * Only resume and pause are forwarded; the other callbacks are left empty.
	 */
	private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}
	}

}
