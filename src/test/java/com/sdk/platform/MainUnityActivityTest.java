/*
 * Tests the launcher screen MainUnityActivity as Android drives it, against a GameServer that
 * receives its pixel requests. setUp resets Platform's statics and sets the resource flags to the
 * opposite of the resources, so any value seen afterwards was written by the screen. One test
 * follows a launch from a push with a deep link, through background and destroy, counting pixels
 * by type. The other checks that a turn to landscape keeps each game screen.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;

import com.soltador.hero.HeroU3dMainActivity;
import com.soltador.hero.Main;

import gameserver.GameServer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class MainUnityActivityTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Fixed port: no URL is passed in here, yet the screen's pixels are expected to reach this
        // server.
        server = GameServer.start(18080);
        ShadowLog.clear();
        Platform.pixelDomain = "";
        Platform.arrCachedPixel.clear();
        Platform.getGpsAdIdFinished = false;
        Platform.isPermissionGranted = false;
        // "unset" shows that the empty link asserted later was written by the screen.
        Platform.fbDeepLink = "unset";
        // The opposite of the resources, so the screen must read them.
        Platform.isAppForAmazon = true;
        Platform.is50mClient = true;
        Platform.isHD = true;
        // Granted in advance, so the start can go on to the advertising-id lookup and release its
        // pixels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The pixel requests of a type the server got from this app (its pixel uuid). */
    private List<String> pixels(String type) {
        // Matches pixels by type and by this install's uuid, under the fixed client=u3d&os=2
        // prefix.
        String prefix = "GET /pixel.jpg?client=u3d&os=2&type=" + type + "&", uuid = "&uuid=" + Platform.getPixelUUID() + "&";
        return server.requests().stream().filter(r -> r.startsWith(prefix) && r.contains(uuid)).collect(Collectors.toList());
    }

    /** The launcher screen as Android drives it, opened from a push with a deep link. */
    @Test
    public void mainScreenStartsPlatformAndLogsPixels() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before the launch, to show later that the launch clears shown
        // notifications.
        nm.notify(7, new Notification.Builder(app, "c").setSmallIcon(R.drawable.icon).build());
        // A view intent with a deep link and open_type "push", which should yield the DeepLink and
        // onFCMLaunch pixels.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("hero://open/item?id=5")).putExtra("open_type", "push");

        ActivityController<MainUnityActivity> c = Robolectric.buildActivity(MainUnityActivity.class, intent);
        MainUnityActivity a = c.setup().get();
        // Focus is reported as Android does once the window is shown.
        c.windowFocusChanged(true);
        assertSame(a, Platform.activity());
        assertFalse(Platform.isAppForAmazon || Platform.is50mClient || Platform.isHD);
        // The pixels wait for the advertising-id lookup, then go out with the flags the resources set.
        Wait.until(() -> !pixels("DeepLink").isEmpty() && !pixels("onStart").isEmpty() && !pixels("onFCMLaunch").isEmpty());
        // Once the lookup finishes, the cached pixels are sent and the cache is empty.
        assertTrue(Platform.isPermissionGranted && Platform.getGpsAdIdFinished && Platform.arrCachedPixel.isEmpty());
        assertTrue(pixels("onStart").get(0).contains("&is50mClient=0&isAmazon=0&hd=0&") && pixels("onStart").get(0).contains("&channel=google&"));
        // No deferred Facebook link: the engine still hears, with an empty link.
        assertEquals("KernelEvent.notifyDeepLinkData()", Wait.unityMessage("KernelEvent.notifyDeepLinkData"));
        assertEquals("", Platform.fbDeepLink);
        assertEquals(0, shadowOf(nm).size());
        // The window runs in full screen.
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // Back from the background the launch by push is not counted again.
        c.pause().stop();
        Wait.until(() -> !pixels("onStop").isEmpty());
        // The screen's own teardown runs once.
        int[] destroyed = {0};
        // A proxy that counts only onActivityDestroyed; every other callback does nothing and
        // returns null.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> { if (method.getName().equals("onActivityDestroyed")) destroyed[0]++; return null; }));
        // A second start sends a second onStart pixel, while onFCMLaunch must stay at one.
        c.restart().resume().pause().stop().destroy();
        Wait.until(() -> pixels("onStart").size() == 2 && !pixels("onDestroy").isEmpty());
        assertEquals(1, pixels("onFCMLaunch").size());
        // Exactly one destroy callback, so the screen's teardown is not run twice.
        assertEquals(1, destroyed[0]);
    }

    /** A turn to landscape reaches each game screen's onConfigurationChanged; none is re-created. */
    @Test
    public void turningKeepsTheGameScreens() {
        Configuration turned = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width takes the old height and height then takes half of that; a 400×800 screen turns
        // into 800×400.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = turned.screenWidthDp / 2;
        // Each of the three game screens is set up, turned and torn down in turn.
        for (Class<? extends Activity> type : List.of(MainUnityActivity.class, HeroU3dMainActivity.class, Main.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
            Activity screen = c.get();
            // The controller gives back the same instance, so the change was handled without
            // re-creating the screen.
            assertSame(screen, c.configurationChange(turned).get());
            c.pause().stop().destroy();
        }
    }
}
