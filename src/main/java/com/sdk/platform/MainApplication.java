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
		String[] adjustAppSecretTmps = adjustAppSecretParse.split(",");
		// Only a five-part secret is applied; any other count is logged and Adjust starts without
		// one. Brackets and spaces are stripped first, so "(1, 2, 3, 4, 5)" becomes "1,2,3,4,5"
		// and splits into five parts.
		if (adjustAppSecretTmps.length == 5){
			// Long.parseLong throws NumberFormatException on a non-numeric or empty part, and
			// nothing here catches it, so a malformed resource fails application startup.
			long checkParam1 = Long.parseLong(adjustAppSecretTmps[0]);
			long checkParam2 = Long.parseLong(adjustAppSecretTmps[1]);
			long checkParam3 = Long.parseLong(adjustAppSecretTmps[2]);
			long checkParam4 = Long.parseLong(adjustAppSecretTmps[3]);
			long checkParam5 = Long.parseLong(adjustAppSecretTmps[4]);

			config.setAppSecret(checkParam1,checkParam2,checkParam3,checkParam4,checkParam5);
			// Only the first value is logged; the rest are masked.
			Log.i("platformsdk","MainApplication adjust appSecret set to: (" + checkParam1 + ",xxx,xxx,xxx,xxx)");
		}else{
			Log.e("platformsdk","MainApplication adjust appSecret parse failed, R.string.AdjustAppSecret has " + adjustAppSecretTmps.length + " parts");
		}

		// Any value other than exactly "production" counts as non-production and gets verbose
		// logging.
		if ( adjustEnv.equals("production") ) {
			// 生产环境关闭日志
			config.setLogLevel(LogLevel.SUPRESS);
		} else {
			config.setLogLevel(LogLevel.VERBOSE);
		}
		config.setOnAttributionChangedListener(c->{Platform.AdjustOnAttributionChanged(c);});
		config.setOnSessionTrackingSucceededListener(c->{Platform.AdjustOnFinishedSessionTrackingSucceeded(c);});
		config.setOnDeeplinkResponseListener(c->{
			// Null deferred data is skipped, leaving Platform.fbDeepLink unchanged.
			if (c != null){
				Platform.fbDeepLink = c.toString();
				Log.d("platformsdk","DeepLink: Adjust Deferred Data: " + c.toString());
				UnityPlayer.UnitySendMessage("KernelEvent", "notifyDeepLinkData", c.toString());
			}
			// Returning false hands the deferred link to Unity only, instead of letting Adjust
			// open it.
			return false;
		});
		Adjust.onCreate(config);

		// Adjust needs resume and pause from every activity to track sessions; only those two
		// callbacks do anything.
		registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
	}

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
