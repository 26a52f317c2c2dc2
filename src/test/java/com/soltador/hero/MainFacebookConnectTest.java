/*
 * Checks how Main's Facebook connect reports its outcome: a Lua call logged under the
 * Cocos2dxHelper tag when an answer arrives, or a toast when the answer bundle lacks a field. The
 * first test drives the normal connect path, with the token set or cleared through
 * Facebook.setTestToken. The second swaps Main's private facebook field for one whose authorize
 * answers at once with a chosen bundle. tearDown clears the token so later tests start signed out.
 */
package com.soltador.hero;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.Facebook;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFacebookConnectTest {
    @After
    public void tearDown() {
        Facebook.setTestToken(null, 0);
    }

    /**
     * Clears the log first so that get(0) is this call's report; idling the main looper runs the
     * report that doFacebookConnect posts before it is read.
     */
    private static String connect(Main main) {
        ShadowLog.clear();
        main.doFacebookConnect();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Cocos2dxHelper").get(0).msg;
    }

    @Test
    public void facebookConnectReportsTokenOrCancel() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With no token set, connect reports false with an empty token and a zero expiry.
        assertEquals("Lua onFacebookConnectComplete(false, , 0)", connect(main));
        Facebook.setTestToken("fb-token", 3600);
        // The expected expiry in ms is now plus 3600 s, read before connecting; the 5000 ms
        // tolerance below covers the time the call takes.
        long before = System.currentTimeMillis() + 3600 * 1000L;
        String done = connect(main);
        // The report ends with the expiry and a closing parenthesis, so everything up to the last
        // space is fixed text and the rest, minus its last character, is the number parsed below.
        assertEquals("Lua onFacebookConnectComplete(true, fb-token, ", done.substring(0, done.lastIndexOf(' ') + 1));
        long expires = Long.parseLong(done.substring(done.lastIndexOf(' ') + 1, done.length() - 1));
        assertEquals(before, expires, 5000);
    }

    private static void answer(Main main, String key, String value) throws Exception {
        Bundle values = new Bundle();
        values.putString(key, value);
        Field facebook = Main.class.getDeclaredField("facebook");
        facebook.setAccessible(true);
        // authorize calls onComplete before it returns, with a bundle holding only the one key, so
        // the answer is handled inside doFacebookConnect.
        facebook.set(main, new Facebook("app") {
            @Override
            public void authorize(Activity activity, String[] permissions, DialogListener listener) {
                listener.onComplete(values);
            }
        });
        main.doFacebookConnect();
    }

    @Test
    public void answerWithoutExpiryOrTokenIsMalformed() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        answer(main, Facebook.TOKEN, "fb-token");
        answer(main, Facebook.EXPIRES, "3600");
        // Each answer lacks either the token or the expiry and shows one toast, two in all; the
        // text is compared with the app's own spelling.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("faceboook return malformat data.", ShadowToast.getTextOfLatestToast());
    }
}
