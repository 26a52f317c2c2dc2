/*
 * Bridges Unity Ads to the game, sending most SDK callbacks as UnitySendMessage calls to the
 * "KernelEvent" object with an event name and "Unity" as argument. One shared instance holds the
 * game ID, test flag, placement and a ready flag. The expected order is initializeUnity, then
 * DisplayUnityRewardedAd, whose load callback sets the ready flag and shows the ad at once. The
 * IronSource and Google methods only log their own names.
 */
package com.sdk.platform;

import android.content.Context;
import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.player.UnityPlayer;

public class AdManager {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AdManager instance;
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private boolean testMode = false;
    private String placementId = "rewardedVideo";
    /**
     * Only the load callbacks change this: true on a successful load, false on a failed one;
     * nothing in this class clears it after a show.
     */
    private boolean mUnityAdReady = false;
    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        public void onUnityAdsAdLoaded(String placementId) {
            UnityPlayer.UnitySendMessage("KernelEvent", "OnAdLoadFinish", "Unity");
            AdManager.this.mUnityAdReady = true;
            // A load request therefore leads straight to playback, with no separate show call from
            // the game.
            AdManager.this.showUnityAd();
        }

        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            UnityPlayer.UnitySendMessage("KernelEvent", "OnAdLoadFailed", "Unity");
            AdManager.this.mUnityAdReady = false;
        }
    };
    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            UnityPlayer.UnitySendMessage("KernelEvent", "OnAdPlayFailure", "Unity");
        }

        public void onUnityAdsShowStart(String placementId) {
            UnityPlayer.UnitySendMessage("KernelEvent", "OnAdPlayStart", "Unity");
        }

        public void onUnityAdsShowClick(String placementId) {
        }

        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            // Only COMPLETED and SKIPPED send events; any other completion state sends nothing.
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                UnityPlayer.UnitySendMessage("KernelEvent", "OnAdPlayFinish", "Unity");
            } else if (state.equals(UnityAds.UnityAdsShowCompletionState.SKIPPED)) {
                UnityPlayer.UnitySendMessage("KernelEvent", "OnAdPlaySkip", "Unity");
            }
        }
    };

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void initIronSource(Context context) {
        Log.d("AdManager", "initIronSource");
    }

    public void showIronSourceAd() {
        Log.d("AdManager", "showIronSourceAd");
    }

    public void initializeGoogle(Context context) {
        Log.d("AdManager", "initializeGoogle");
    }

    public void showGoogleAd() {
        Log.d("AdManager", "showGoogleAd");
    }

    public void OpenGoogleAdInspector() {
        Log.d("AdManager", "OpenGoogleAdInspector");
    }

    public void initializeUnity(Context context) {
        UnityAds.initialize(UnityPlayer.currentActivity, this.unityGameID, this.testMode, new IUnityAdsInitializationListener() {
            public void onInitializationComplete() {
                UnityPlayer.UnitySendMessage("KernelEvent", "OnAdInitialized", "Unity");
            }

            // A failed initialization sends no event, so the game side only ever hears of success.
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
            }
        });
    }

    public void showUnityAd() {
        // Without a loaded ad this returns silently and no event is sent.
        if (this.mUnityAdReady) {
            UnityAds.show(UnityPlayer.currentActivity, this.placementId, new UnityAdsShowOptions(), this.showListener);
        }
    }

    public void DisplayUnityRewardedAd() {
        // The result arrives in loadListener, whose success branch calls showUnityAd.
        UnityAds.load(this.placementId, this.loadListener);
    }
}
