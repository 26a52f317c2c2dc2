/*
 * Drives pixel logging end to end against a local GameServer whose URL becomes
 * Platform.pixelDomain, then finds each sent request by its type parameter. The tests check the
 * query a pixel carries: field order and defaults, form encoding of values and of the device
 * model, Adjust attribution fields that join once the attribution listener fires, and caching
 * while the advertising-id lookup or the permissions are pending. Each test first resets the
 * static Platform state, so no pixel or flag from an earlier test leaks in.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import testsupport.Wait;

/** Pixels: from Platform.LogPixel through NetTask to the pixel domain. */
@RunWith(RobolectricTestRunner.class)
public class NetTaskTest {
    /**
     * Started fresh for each test; its requests() list holds the request lines the tests search.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Must come before pixelDomain is set, because reset() empties pixelDomain.
        PlatformTest.reset();
        server = GameServer.start();
        Platform.pixelDomain = server.url("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the recorded requests until one carries "&type=<type>&" and returns it. The ampersands
     * on both sides keep "Battle" from matching a longer type such as "BattleEnd". If several
     * requests match, the last one scanned wins. The one-element array lets the lambda hand its
     * result out.
     */
    private String pixel(String type) throws InterruptedException {
        String[] found = new String[1];
        Wait.until(() -> {
            for (String r : server.requests()) {
                if (r.contains("&type=" + type + "&")) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void enginePixelIsRequestedFromThePixelDomain() throws Exception {
        // With both permissions granted, pixels are sent at once instead of being cached.
        PlatformTest.start(true);
        Platform.LogPixel("Battle", "Win", "7", "Lua", "&stage=3");
        String request = pixel("Battle");
        // The prefix pins the field order. The first argument fills both type and eventSubType,
        // and the remaining arguments fill eventAction, subId and eventSource. The raw "&stage=3"
        // extra is spliced in before the fixed device fields. user_id and server_id are empty
        // because reset() cleared them.
        assertTrue(request, request.startsWith("GET /pixel.jpg?client=u3d&os=2&type=Battle&eventType=Funnel&eventSubType=Battle"
                + "&eventAction=Win&subId=7&eventSource=Lua&stage=3&is50mClient=0&isAmazon=0&hd=0&version=&appVersion=1.0"
                + "&obbVersion=1&channel=google&user_id=&server_id=&newbie=0&uuid=" + Platform.getPixelUUID() + "&"));
        // The trailing space is the gap before the HTTP version in the request line, so f=java is
        // the query's last field.
        assertTrue(request, request.contains("&adjustAppToken=apptoken0000&f=java "));
    }

    @Test
    public void pixelValuesAreEncodedIntoTheQuery() throws Exception {
        // The model name has spaces and an ampersand, so the test shows that values are
        // form-encoded rather than pasted in raw.
        ShadowBuild.setModel("Tab 10 & Co");
        PlatformTest.start(true);
        // With only three arguments, eventSource becomes "Java", as the next assertion shows.
        Platform.LogPixel("Shop", "Buy gems", "pack=5");
        String request = pixel("Shop");
        assertTrue(request, request.contains("&eventAction=Buy+gems&subId=pack%3D5&eventSource=Java&"));
        assertTrue(request, request.contains("&deviceModel=Tab+10+%26+Co&"));
    }

    @Test
    public void adjustAttributionJoinsOnceKnown() throws Exception {
        PlatformTest.start(true);
        // Before any attribution arrives, pixels carry no Adjust fields.
        assertFalse(pixel("onStart").contains("adjustADID"));
        AdjustAttribution a = new AdjustAttribution();
        a.adid = "adid-1";
        a.trackerToken = "tok";
        a.trackerName = "Organic Search";
        a.clickLabel = "a&b";
        // Calls the listener that the platform set on the Adjust config, just as the SDK would
        // once attribution resolves.
        Adjust.lastConfig().getOnAttributionChangedListener().onAttributionChanged(a);
        Platform.LogPixel("Attributed");
        // The fields go in just before f=java and are encoded: the space becomes '+' and '&'
        // becomes %26.
        assertTrue(pixel("Attributed").contains(
                "&adjustADID=adid-1&adjustTrackerToken=tok&adjustTrackerName=Organic+Search&adjustLabel=a%26b&f=java"));
    }

    @Test
    public void pixelWaitsForAdvertisingIdAndPermission() throws Exception {
        PlatformTest.start(false);
        // Without the permissions, the onStart pixel stays cached under its type with the reason
        // "no_permission".
        Wait.until(() -> "no_permission".equals(Platform.arrCachedPixel.get("onStart")));
        // Marks the advertising-id lookup as unfinished again, so the next pixel is cached for
        // that reason instead.
        Platform.getGpsAdIdFinished = false;
        Platform.LogPixel("Early");
        Wait.until(() -> "no_gps_adid".equals(Platform.arrCachedPixel.get("Early")));

        // The advertising-id lookup ends: the pixel now waits only for the permission.
        Platform.getGpsAdIdFinished = true;
        // Each cached pixel is checked again. Early now fails only on the permission gate, so it
        // stays cached under the new reason.
        Platform.resendCachedPixels();
        Wait.until(() -> "no_permission".equals(Platform.arrCachedPixel.get("Early")));
        // Nothing was sent while any gate was closed.
        assertTrue(server.requests().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PlatformTest.PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Only the grant result passed through the activity releases the cache, and both cached
        // pixels then go out.
        Platform.activity().onRequestPermissionsResult(Platform.PERMISSION_REQUEST_CODE, PlatformTest.PERMISSIONS, granted);
        pixel("onStart");
        pixel("Early");
        assertTrue(Platform.arrCachedPixel.isEmpty());
        // Exactly two requests: each cached pixel is sent once, and the earlier resend added no
        // duplicate.
        assertEquals(2, server.requests().size());
    }
}
