/*
 * Each test resets Platform, starts it, drives AdManager, and then checks the ordered list of
 * KernelEvent.OnAd event names the engine received. setUp turns on UnityAds test fill so loads
 * succeed. tearDown turns it off so later tests start without it.
 */
package com.sdk.platform;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Wait;

/** Ads: Unity ads started by the engine, results to KernelEvent. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private AdManager ads;

    @Before
    public void setUp() throws Exception {
        PlatformTest.reset();
        PlatformTest.start(true);
        ads = AdManager.getInstance();
        UnityAds.setTestFill(true);
    }

    @After
    public void tearDown() {
        UnityAds.setTestFill(false);
    }

    private static List<String> adMessages() {
        List<String> out = new ArrayList<String>();
        for (String m : Wait.unityMessages()) {
            if (m.startsWith("KernelEvent.OnAd")) {
                // Keeps the name between "KernelEvent." and the first parenthesis; for example,
                // "KernelEvent.OnAdPlayStart(Unity)" gives "OnAdPlayStart".
                out.add(m.substring("KernelEvent.".length(), m.indexOf('(')));
            }
        }
        return out;
    }

    @Test
    public void rewardedAdLoadsAndPlays() throws Exception {
        ads.initializeUnity(Platform.activity());
        ads.DisplayUnityRewardedAd();
        Wait.unityMessage("KernelEvent.OnAdPlayFinish(Unity)");
        assertEquals(asList("OnAdInitialized", "OnAdLoadFinish", "OnAdPlayStart", "OnAdPlayFinish"), adMessages());
    }

    @Test
    public void failedLoadLeavesNothingToShow() throws Exception {
        // Unlike the first test, initializeUnity is not called here, and the expected list has no
        // OnAdInitialized.
        ads.DisplayUnityRewardedAd();
        Wait.unityMessage("KernelEvent.OnAdPlayFinish(Unity)");
        UnityAds.setTestFill(false);
        ads.DisplayUnityRewardedAd();
        Wait.unityMessage("KernelEvent.OnAdLoadFailed(Unity)");
        // After a failed load, showUnityAd must produce no event. Idling the main looper runs any
        // queued work before the list is compared.
        ads.showUnityAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("OnAdLoadFinish", "OnAdPlayStart", "OnAdPlayFinish", "OnAdLoadFailed"), adMessages());
    }
}
