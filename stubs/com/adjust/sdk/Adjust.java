// Stand-in for the Adjust SDK (no attribution server here): takes the calls and logs them; keeps the config for tests.
package com.adjust.sdk;

import android.app.Activity;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig sConfig;

    /**
     * Only keeps and logs; real Adjust starts tracking here.
     */
    public static void onCreate(AdjustConfig config) {
        sConfig = config;
        Log.i(TAG, "onCreate appToken=" + config.getAppToken() + " environment=" + config.getEnvironment());
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity);
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    // No session ever reaches the server here, so no device id is known.
    public static String getAdid() {
        return null;
    }

    // Test hook: the config last given to onCreate.
    public static AdjustConfig lastConfig() {
        return sConfig;
    }
}
