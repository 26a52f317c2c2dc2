/*
 * Tests MainApplication's Adjust set-up. The token, the environment and a five-part "(a,b,c,d,e)"
 * secret come from string resources; the environment chooses the log level. App-wide lifecycle
 * callbacks report onResume and onPause to Adjust, seen here through its log tag. A deferred deep
 * link goes to the engine. startWith runs onCreate again with resources that answer chosen values.
 */
package com.sdk.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /** Start-up: the application the manifest names sets Adjust up from the resources and keeps its sessions. */
    @Test
    public void appStartSetsUpAdjustFromResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // Config built by the onCreate Robolectric ran when it started the application.
        AdjustConfig config = Adjust.lastConfig();
        assertEquals("apptoken0000", config.getAppToken());
        assertEquals("sandbox", config.getEnvironment());
        // Each of the five parts is parsed as a long.
        assertArrayEquals(new long[] {1, 2, 3, 4, 5}, config.getAppSecret());
        assertSame(LogLevel.VERBOSE, config.getLogLevel());
        assertTrue(config.isSendInBackground() && !config.isEventBufferingEnabled());

        ShadowLog.clear();
        // A plain Activity is used: the Adjust calls come from callbacks for every activity, not
        // from one screen.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals("[onResume, onPause]", adjustCalls());

        // Adjust's deferred link goes to the engine, not opened by Adjust.
        assertFalse(config.getOnDeeplinkResponseListener().launchReceivedDeeplink(Uri.parse("hero://gift?id=3")));
        assertEquals("KernelEvent.notifyDeepLinkData(hero://gift?id=3)", Wait.unityMessage("KernelEvent.notifyDeepLinkData"));
        assertEquals("hero://gift?id=3", Platform.fbDeepLink);
    }

    /** The secret is applied only with five numeric parts; "production" silences Adjust's log. */
    @Test
    public void secretAndEnvironmentRules() {
        // Three parts leave no secret set, while the token is still applied; "production" gives
        // SUPRESS.
        AdjustConfig config = startWith("(7,8, 9)", "production");
        assertNull(config.getAppSecret());
        assertEquals("apptoken0000", config.getAppToken());
        assertSame(LogLevel.SUPRESS, config.getLogLevel());
        try {
            // A part that is not a number throws NumberFormatException out of onCreate.
            startWith("(1, 2, x, 4, 5)", "sandbox");
            fail("a non-numeric part stops the start");
        } catch (NumberFormatException expected) {
        }
    }

    /** Runs MainApplication.onCreate with resources that answer the given secret and environment. */
    private static AdjustConfig startWith(final String secret, final String env) {
        final Application app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the two Adjust ids get test values; any other id reads the real resources.
                return id == R.string.AdjustAppSecret ? secret : id == R.string.AdjustEnv ? env : super.getString(id);
            }
        };
        new MainApplication() {
            {
                // The real application becomes the base context, so the new instance works as a
                // context before onCreate runs.
                attachBaseContext(app);
            }

            @Override
            public Resources getResources() {
                return res;
            }
        }.onCreate();
        return Adjust.lastConfig();
    }

    private static String adjustCalls() {
        StringBuilder sb = new StringBuilder("[");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            // Joins the logged messages with ", " after the first, giving text like "[onResume,
            // onPause]".
            sb.append(sb.length() > 1 ? ", " : "").append(item.msg);
        }
        return sb.append("]").toString();
    }
}
