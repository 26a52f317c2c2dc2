/*
 * Starts the Main activity under Robolectric and checks its launch: the GL view in the content
 * frame, landscape orientation, the Chartboost calls, the wake lock tied to resume and pause, and
 * the back key. It also covers the Amazon billing setup, the store link dialog shown when
 * soStateStr holds a message, the idle timer and the music switch. Statics in Cocos2dxHelper,
 * Cocos2dxGLSurfaceView, Main and PaymentManager carry state from test to test, so setUp resets
 * them, and tearDown shuts the activity down and then calls setUp again. start keeps the
 * controller in screen so that tearDown can find it.
 */
package com.soltador.hero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * A Main whose resources come from AmazonBuild.of, built on the first getResources call and
     * cached in res; launching it takes Main down its Amazon path.
     */
    public static class AmazonMain extends Main {
        private Resources res;

        @Override
        public Resources getResources() {
            return res != null ? res : (res = AmazonBuild.of(super.getResources()));
        }
    }

    private ActivityController<? extends Main> screen;

    @Before
    public void setUp() throws Exception {
        Cocos2dxHelper.isAppForAmazon = false;
        Cocos2dxHelper.iSoundSwitch = 1;
        // The last touch is set to now so the idle timer starts from a fresh touch rather than
        // from a time left by an earlier test.
        Cocos2dxGLSurfaceView.m_touchTime = ShadowSystem.currentTimeMillis();
        soState("");
        PaymentManager._instanceAmazon = null;
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            // Puts the sound switch back to 1 through the activity, since a test may have changed
            // it; setUp only resets the static field.
            screen.get().setSoundSwitch(1);
            screen.pause().stop().destroy();
        }
        setUp();
    }

    /**
     * Writes the private static soStateStr by reflection; a message there makes the launch show
     * only the store link dialog.
     */
    private static void soState(String text) throws Exception {
        Field f = Main.class.getDeclaredField("soStateStr");
        f.setAccessible(true);
        f.set(null, text);
    }

    /**
     * True when any entry under the tag equals msg exactly; the order and the number of matches
     * don't matter.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) return true;
        }
        return false;
    }

    private Main start(Class<? extends Main> type) {
        screen = Robolectric.buildActivity(type).setup();
        return screen.get();
    }

    @Test
    public void startsAsAndroidStartsIt() {
        // Set to true before launching so the assertion below shows that a plain Main clears it.
        Cocos2dxHelper.isAppForAmazon = true;
        Main main = start(Main.class);

        assertFalse(Cocos2dxHelper.isAppForAmazon);
        assertTrue(logged("Cocos2dxActivity", "checkObb: no expansion file"));
        ViewGroup content = main.findViewById(android.R.id.content);
        assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(logged("Chartboost", "onCreate appId=" + main.getString(R.string.app_charboostid)));
        assertTrue(logged("Chartboost", "onStart"));

        // The lock is held after resume and released on pause; after resuming again the latest
        // lock is read anew rather than reusing lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        screen.pause();
        assertFalse(lock.isHeld());
        screen.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The back key's down event is consumed, and after the up event the activity is still not
        // finishing.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
    }

    @Test
    public void amazonBuildSetsUpAmazonIap() {
        start(AmazonMain.class);
        // Idling runs the Amazon setup the launch posted, before the logs are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Cocos2dxHelper.isAmazonApp());
        assertTrue(logged("AmazonPaymentManager", "AmazonPaymentManager: onCreate"));
        assertTrue(logged("AmazonPaymentManager", "AmazonPaymentManager: onResume"));
        assertFalse(ShadowLog.getLogsForTag("AmazonPurchasingListener").isEmpty());
    }

    @Test
    public void failedLibraryShowsOnlyTheStoreLinkDialog() throws Exception {
        String text = "Please reinstall Heroes Charge for an updating version.";
        soState(text);
        Main main = start(Main.class);

        // With soStateStr set, the launch shows only this dialog: the content frame has no child,
        // Chartboost is not started and no wake lock is made.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text, shadowOf(dialog).getMessage());
        assertEquals(0, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
        assertFalse(logged("Chartboost", "onStart"));
        assertNull(ShadowPowerManager.getLatestWakeLock());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.soltador.hero", shadowOf(main).getNextStartedActivity().getDataString());
        // The same button opens the Amazon store link once isAppForAmazon is true, so the flag is
        // read at click time.
        Cocos2dxHelper.isAppForAmazon = true;
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("amzn://apps/android?asin=B00ULRVBGY", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void idleTimerDropsTheWakeLockAtItsThreshold() {
        Main main = start(Main.class);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        // 600000 ms is ten minutes since the last touch and keeps the lock; 1800000 ms, thirty
        // minutes, releases it. The task is run directly rather than waiting for its timer.
        Cocos2dxGLSurfaceView.m_touchTime = ShadowSystem.currentTimeMillis() - 600000L;
        main.new IdleCheckTask().run();
        assertTrue(lock.isHeld());

        Cocos2dxGLSurfaceView.m_touchTime = ShadowSystem.currentTimeMillis() - 1800000L;
        main.new IdleCheckTask().run();
        assertFalse(lock.isHeld());
    }

    @Test
    public void musicFollowsSwitchAndFocus() {
        Main main = start(Main.class);
        // setSoundSwitch writes the value through to Cocos2dxHelper.iSoundSwitch.
        main.setSoundSwitch(3);
        assertEquals(3, Cocos2dxHelper.iSoundSwitch);
        ShadowLog.clear();
        screen.windowFocusChanged(true);
        // Idling 500 ms lets the delayed resume run; only the last music entry is checked because
        // other entries may come before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<ShadowLog.LogItem> music = ShadowLog.getLogsForTag("Cocos2dxMusic");
        assertEquals("resumeBackgroundMusic", music.get(music.size() - 1).msg);
        ShadowLog.clear();
        // With the switch back at 1, losing focus pauses the music.
        main.setSoundSwitch(1);
        screen.windowFocusChanged(false);
        assertTrue(logged("Cocos2dxMusic", "pauseBackgroundMusic"));
    }
}
