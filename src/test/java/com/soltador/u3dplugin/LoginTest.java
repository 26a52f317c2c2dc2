/*
 * Checks the account logins of Platform against a local GameServer: the device login and its
 * stored device id, failed replies, Play Games sign-in, the cached Google id, and the account
 * login of Amazon builds through AppAuth and GoogleAuthCompletionActivity. Results reach the
 * engine as Main Camera messages read with Wait, and are also checked in LoginDataStorage's static
 * fields. setUp clears Platform's private statics mHelper and mGoogleAccountLogin by reflection
 * before building the activity. tearDown resets Play services availability, the AppAuth code, the
 * Amazon flag, the Google payment manager and the stored ids, since all of these outlive a test.
 */
package com.soltador.u3dplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.sdk.platform.GameHelper;
import com.sdk.platform.MainUnityActivity;
import com.sdk.platform.PaymentManager;
import com.sdk.platform.Platform;

import gameserver.GameServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import net.openid.appauth.AuthorizationService;

import org.cocos2dx.lib.URLConnectionHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String GOOGLE_RESULT = "Main Camera.notifyGooglePlayLoginResult";
    private GameServer server;
    private MainUnityActivity activity;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        setPlatform("mHelper", null);
        setPlatform("mGoogleAccountLogin", null);
        LoginDataStorage.googlePlayID = "";
        activity = Robolectric.buildActivity(MainUnityActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        GoogleApiAvailability.setTestAvailable(false);
        AuthorizationService.setTestCode(null);
        Platform.isAppForAmazon = false;
        PaymentManager.singletonGoogle().dispose();
        LoginDataStorage.googlePlayID = "";
        LoginDataStorage.userId = "";
    }

    private static void setPlatform(String field, Object value) throws Exception {
        Field f = Platform.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private String login(String path) throws InterruptedException {
        ShadowLog.clear();
        // Only the login path varies; the check, bind and Google URLs and the version 1.0 stay
        // fixed. The log is cleared first so the wait finds this login's reply.
        Platform.doLogin(server.url(path), server.url("/login/check"), server.url("/login/bind"), server.url("/login/google?v=1"), "1.0");
        return Wait.unityMessage("Main Camera.notifyLoginResult");
    }

    /** Starts a Google sign-in, or with start false restores a cached one. */
    private void google(boolean start) {
        ShadowLog.clear();
        // The same four URLs login uses, passed in the same order.
        String[] urls = {server.url("/login"), server.url("/login/check"), server.url("/login/bind"), server.url("/login/google?v=1")};
        if (start) {
            Platform.doGooglePlayLogin(urls[0], urls[1], urls[2], urls[3], "1.0");
        } else {
            Platform.doInitGooglePlay(urls[0], urls[1], urls[2], urls[3], "1.0");
        }
    }

    private void assertNoGoogleResult() throws InterruptedException {
        // A check that no message comes can't wait for one, so it sleeps for background work and
        // then runs the tasks posted to the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Wait.unityMessages().stream().noneMatch(m -> m.startsWith(GOOGLE_RESULT)));
    }

    /** A fresh install of an Amazon build (the isAppForAmazon resource "true": Platform.init then makes the account login). */
    private void amazon(String code) throws Exception {
        // Sets the Amazon flag and installs a GoogleAccountLogin, and sets the code AppAuth
        // returns; a null code acts as the user cancelling.
        Platform.isAppForAmazon = true;
        setPlatform("mGoogleAccountLogin", new GoogleAccountLogin());
        AuthorizationService.setTestCode(code);
    }

    /** The AppAuth answer reaches the completion screen, as Android would deliver it. */
    private void completeAuthorization() throws InterruptedException {
        // Clears the pending starts, begins sign-in, waits for the authorization answer, checks
        // that it targets GoogleAuthCompletionActivity and builds that activity with it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();   // the start's permission request
        google(true);
        Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GoogleAuthCompletionActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(GoogleAuthCompletionActivity.class, answer).setup();
    }

    @Test
    public void deviceLoginKeepsTheDeviceId() throws Exception {
        // The reply is split on commas: field 0 ends with isOk 1, field 3 holds user id 10001 and
        // field 10 the newbie flag.
        String[] first = login("/login").split(",");
        assertEquals("Main Camera.notifyLoginResult(1", first[0]);
        assertEquals("10001", first[3]);
        assertEquals("1", first[10]);   // isNewbie
        assertEquals("10001", LoginDataStorage.userId);
        assertEquals("userId=10001&serverId=1", LoginDataStorage.loginParam);
        String deviceId;
        // The device id is the readUTF string in the login data file, and the first request must
        // carry it between & delimiters.
        try (RandomAccessFile f = new RandomAccessFile(new File(activity.getFilesDir(), LoginDataStorage.getWritableFileName()), "r")) {
            deviceId = f.readUTF();
        }
        assertTrue(server.requests().get(0).contains("&deviceId=" + deviceId + "&"));
        // A second login from the same device gets the same user id with the newbie flag now 0.
        String[] again = login("/login").split(",");
        assertEquals("10001", again[3]);
        assertEquals("0", again[10]);
    }

    @Test
    public void failedOrMalformedLoginRepliesAnswerZero() throws Exception {
        // isOk 0, a 404 status, no JSON
        for (String path : new String[] {"/login/bind", "/nowhere", "/pixel.jpg"}) {
            LoginDataStorage.userId = "stale";
            // All three failures give the same reply and clear the stale user id.
            assertEquals("Main Camera.notifyLoginResult(0,,,,,,,,,,0,0,1.0,1,0,)", login(path));
            assertEquals("", LoginDataStorage.userId);
        }
    }

    @Test
    public void playGamesSignIn() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Discards the permission request so the next queued start is the sign-in.
        shadow.getNextStartedActivityForResult();   // the start's permission request
        Platform.initPayment(server.paymentUrls());   // as the game does at start: the payment manager sees results first
        Wait.until(() -> PaymentManager.singletonGoogle().getState() == PaymentManager.STATE_IDLE);
        google(true);   // Play services missing: signed out
        assertNoGoogleResult();
        // Without Play services no sign-in screen is started.
        assertNull(shadow.getNextStartedActivityForResult());
        GoogleApiAvailability.setTestAvailable(true);
        google(true);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(GameHelper.ACTION_SIGN_IN, signIn.intent.getAction());
        // Answering OK with player id g1 reports 0 and stores g1 as the Google id.
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GameHelper.EXTRA_PLAYER_ID, "g1"));
        assertEquals(GOOGLE_RESULT + "(0)", Wait.unityMessage(GOOGLE_RESULT));
        assertEquals("g1", LoginDataStorage.googlePlayID);
    }

    @Test
    public void cachedGoogleIdVersusNoneAndCancelledSignIn() throws Exception {
        // With no cached id the restore reports nothing.
        google(false);
        assertNoGoogleResult();
        GoogleApiAvailability.setTestAvailable(true);
        google(true);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled sign-in reports nothing either.
        shadowOf(activity).receiveResult(new Intent(GameHelper.ACTION_SIGN_IN), Activity.RESULT_CANCELED, null);
        assertNoGoogleResult();
        final boolean[] bound = {false};
        // Binds g1 to user 10001 on the server first, so restoring the cached g1 finds a linked
        // account: result 1, name Hero10001, level 1.
        URLConnectionHelper.asyncPostHttpRequest(server.url("/login/bind"), "googlePlayID=g1&userId=10001", r -> bound[0] = true);
        Wait.until(() -> bound[0]);
        LoginDataStorage.googlePlayID = "g1";
        google(false);
        assertEquals(GOOGLE_RESULT + "(1)", Wait.unityMessage(GOOGLE_RESULT));
        assertEquals("Hero10001", LoginDataStorage.linkedAccountName);
        assertEquals("1", LoginDataStorage.linkedAccountLevel);
    }

    @Test
    public void amazonAccountLogin() throws Exception {
        amazon("code-1");
        completeAuthorization();
        assertEquals(GOOGLE_RESULT + "(0)", Wait.unityMessage(GOOGLE_RESULT));
        String gpid = LoginDataStorage.googlePlayID;
        // The completed Amazon login stores the gpid in the gpid shared preferences, and the
        // restore below reads it back from there after the static is cleared.
        assertEquals(gpid, Platform.getSharedPreferences("gpid").getString("gpid", ""));
        LoginDataStorage.googlePlayID = "";
        google(false);   // the cached gpid signs in again
        assertEquals(GOOGLE_RESULT + "(0)", Wait.unityMessage(GOOGLE_RESULT));
        assertEquals(gpid, LoginDataStorage.googlePlayID);
        ShadowLog.clear();
        Platform.googleAccountLogin().doLogout();
        // Logout reports 0 and clears the id, so a later restore reports nothing.
        assertEquals(GOOGLE_RESULT + "(0)", Wait.unityMessage(GOOGLE_RESULT));
        assertEquals("", LoginDataStorage.googlePlayID);
        google(false);
        assertNoGoogleResult();
    }

    @Test
    public void amazonLoginCancelledOrRefusedSignsNobodyIn() throws Exception {
        amazon(null);   // the user cancels
        google(false);
        assertNoGoogleResult();
        completeAuthorization();
        // After the cancelled pass, an empty code means the server finds no Google id; neither
        // pass reports a result or saves a gpid.
        AuthorizationService.setTestCode("");   // the server finds no Google id for the code
        completeAuthorization();
        assertNoGoogleResult();
        assertEquals("", Platform.getSharedPreferences("gpid").getString("gpid", ""));
        // The first server request is the Google login POST carrying the code.
        assertTrue(server.requests().get(0).startsWith("POST /login/google?v=1 code="));
    }
}
