/*
 * Starts HeroU3dMainActivity as a normal build and, through AmazonHero, as an Amazon build. It
 * then checks what startup decides: the platform flags, focus pixels sent to a local GameServer,
 * photo results reaching the engine, and Amazon IAP taking over lifecycle and results.
 * resetPlatform sets the flags to true before each test, so a normal start has to turn them false,
 * and clears them afterwards.
 */
package com.soltador.hero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;

import com.sdk.platform.Platform;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class HeroU3dMainActivityTest {
    /**
     * Serves resources whose isAppForAmazon is "true"; they are built on the first call and then
     * cached.
     */
    public static class AmazonHero extends HeroU3dMainActivity {
        private Resources res;

        @Override
        public Resources getResources() {
            return res != null ? res : (res = AmazonBuild.of(super.getResources()));
        }
    }

    private GameServer server;
    private ActivityController<? extends HeroU3dMainActivity> screen;

    private static void resetPlatform(boolean flags, String pixelDomain) {
        Platform.pixelDomain = pixelDomain;
        Platform.arrCachedPixel.clear();
        // Both flags start false, as in a new process.
        Platform.getGpsAdIdFinished = Platform.isPermissionGranted = false;
        Platform.isAppForAmazon = Platform.is50mClient = Platform.isHD = Platform.isWithCG = flags;
    }

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        resetPlatform(true, server.url(""));
        // Disposes the Google payment singleton so its state does not carry over between tests.
        com.sdk.platform.PaymentManager.singletonGoogle().dispose();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Each test must assign screen before tearDown runs.
        screen.pause().stop().destroy();
        server.stop();
        resetPlatform(false, "");
    }

    /** Picks a photo the way the engine does; the screen gets the cancelled pick back. */
    private boolean photoResultReachesEngine() {
        Platform.pickPhoto();
        ShadowActivity shadow = shadowOf(screen.get());
        // The pick is returned cancelled with no data. The helper is true only if the engine got
        // an empty photo result.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        return Wait.unityMessages().contains("KernelEvent.notifyPhotoResult()");
    }

    @Test
    public void startsAsAndroidStartsIt() throws Exception {
        screen = Robolectric.buildActivity(HeroU3dMainActivity.class).setup();

        // The flags were preset to true; a normal build's startup turns each of them false.
        assertFalse(Platform.isAppForAmazon || Platform.is50mClient || Platform.isHD || Platform.isWithCG);
        // Gaining focus and then losing it sends one pixel typed _1 and one typed _0.
        screen.windowFocusChanged(true).windowFocusChanged(false);
        for (String type : new String[] {"onWindowFocusChanged_1", "onWindowFocusChanged_0"}) {
            Wait.until(() -> server.requests().stream().anyMatch(r -> r.contains("type=" + type + "&")));
        }
        assertTrue(photoResultReachesEngine());
    }

    @Test
    public void amazonBuildHandsItsLifecycleAndResultsToAmazonIap() {
        screen = Robolectric.buildActivity(AmazonHero.class).setup();
        // Idles so queued startup work, including the purchase-updates query, has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Platform.isAmazonApp());
        for (String msg : new String[] {"hero: onCreate", "hero: onResume", "onResume: getPurchaseUpdates"}) {
            assertTrue(msg, ShadowLog.getLogsForTag("hero").stream().anyMatch(l -> l.msg.equals(msg)));
        }
        assertFalse(ShadowLog.getLogsForTag("AmazonPurchasingListener").isEmpty());
        // In the Amazon build, the engine never receives the photo result.
        assertFalse(photoResultReachesEngine());
    }
}
