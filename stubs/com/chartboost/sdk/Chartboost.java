// Stand-in for the Chartboost SDK (no ad network here): takes the calls and logs them.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static Chartboost sShared;

    public static synchronized Chartboost sharedChartboost() {
        if (sShared == null) {
            sShared = new Chartboost();
        }
        return sShared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        Log.i(TAG, "onCreate appId=" + appId);
    }

    public void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }
}
