// Stand-in for the Unity Ads SDK (no ad network here): initializing succeeds, loads find no ad unless a test calls setTestFill(true).
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    private static final String TAG = "UnityAds";
    private static final Set<String> sLoaded = new HashSet<String>();
    private static boolean sFill;

    /**
     * This enum has no constants, so initialization never fails in this stub, unlike Unity Ads.
     */
    public enum UnityAdsInitializationError {}

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    // Test hook: with true, every later load finds an ad.
    public static void setTestFill(boolean fill) {
        sFill = fill;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
        Log.i(TAG, "initialize " + gameId + " testMode=" + testMode);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        Log.i(TAG, "load " + placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (sFill) {
                    sLoaded.add(placementId);
                    if (listener != null) listener.onUnityAdsAdLoaded(placementId);
                } else if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No ad to fill " + placementId);
                }
            }
        });
    }

    // A loaded ad is shown once (start, then completed); without one the show fails.
    public static void show(Activity activity, final String placementId, UnityAdsShowOptions options, final IUnityAdsShowListener listener) {
        Log.i(TAG, "show " + placementId);
        post(new Runnable() {
            @Override
            public void run() {
                // The activity and options are ignored, and a loaded ad completes at once, while
                // Unity Ads shows an ad that can be skipped or clicked.
                boolean loaded = sLoaded.remove(placementId);
                if (listener == null) return;
                if (!loaded) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "No ad loaded for " + placementId);
                    return;
                }
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }
}
