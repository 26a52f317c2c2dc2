/*
 * Covers push messaging. This includes the Firebase service's token callback and how it shows
 * messages, switching topics, and the older GCM registration flow. That flow broadcasts its
 * completion through both the androidx and the support-library LocalBroadcastManager. Each test
 * starts with a fresh MainUnityActivity. tearDown clears the static test switches for the tokens
 * and for Play services availability, so later tests do not inherit them.
 */
package com.sdk.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.soltador.hero.HeroU3dMainActivity;
import com.soltador.u3dplugin.HcGCMConfig;
import com.soltador.u3dplugin.HcInstanceIDListenerService;
import com.soltador.u3dplugin.HcRegistrationIntentService;

import java.util.ArrayList;
import java.util.List;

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
public class PushTest {
    private Application app;
    private ActivityController<MainUnityActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(MainUnityActivity.class).setup();
    }

    @After
    public void tearDown() {
        FirebaseInstanceId.setTestToken(null);
        InstanceID.setTestToken(null);
        GoogleApiAvailability.setTestAvailable(false);
    }

    @Test
    public void firebaseTokenAndMessageReachGameAndUser() throws Exception {
        PlatformFirebaseMessagingService service = Robolectric.setupService(PlatformFirebaseMessagingService.class);
        // No instance token is available yet, and the count check below shows that this call
        // forwards nothing to the engine.
        service.onNewToken("none");
        FirebaseInstanceId.setTestToken("fcm-token");
        service.onNewToken("fcm-token");
        // The engine receives the token wrapped in a OnAPNSTokenResult call.
        assertEquals("KernelEvent.OnAPNSTokenResult(fcm-token)", Wait.unityMessage("KernelEvent.OnAPNSTokenResult"));
        assertEquals(1, Wait.unityMessages().stream().filter(m -> m.contains("OnAPNSTokenResult")).count());

        // With the screen paused and stopped, an incoming message is shown as a system
        // notification.
        screen.pause().stop();
        Bundle push = new Bundle();
        push.putString("gcm.notification.title", "Event");
        push.putString("gcm.notification.body", "Double rewards today");
        service.onMessageReceived(new RemoteMessage(push));
        // The notification with id 0 carries the message body as its text.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Double rewards today", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void topicSwitchLeavesTheOldTopic() {
        // Repeating the current topic makes no new call. A new topic first unsubscribes the old
        // one, and null only unsubscribes. The calls are read back from logs tagged
        // FirebaseMessaging.
        PlatformFirebaseMessagingService.SubscribeToTopic("en");
        PlatformFirebaseMessagingService.SubscribeToTopic("en");
        PlatformFirebaseMessagingService.SubscribeToTopic("de");
        PlatformFirebaseMessagingService.SubscribeToTopic(null);
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            calls.add(item.msg);
        }
        assertEquals("[subscribeToTopic en, unsubscribeFromTopic en, subscribeToTopic de, unsubscribeFromTopic de]", calls.toString());
    }

    @Test
    public void gcmRegistrationReachesTheMainScreens() throws Exception {
        // Play services are reported available, so setup starts GCM registration.
        GoogleApiAvailability.setTestAvailable(true);
        InstanceID.setTestToken("gcm-token");
        screen = Robolectric.buildActivity(MainUnityActivity.class).setup();
        // Starting the main screen started the registration intent service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HcRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(HeroU3dMainActivity.class).setup();
        Intent done = new Intent(HcGCMConfig.REGISTRATION_COMPLETE);
        // sendBroadcast returns true only when a receiver for the action is registered with that
        // manager. One is checked per library.
        assertTrue(LocalBroadcastManager.getInstance(app).sendBroadcast(done));
        assertTrue(android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(done));

        final List<String> got = new ArrayList<String>();
        BroadcastReceiver probe = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        };
        // The probe is registered with both managers, so each completion broadcast is counted once
        // per manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(probe, new IntentFilter(HcGCMConfig.REGISTRATION_COMPLETE));
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(probe, new IntentFilter(HcGCMConfig.REGISTRATION_COMPLETE));
        // Runs the service's work with the captured start intent.
        Robolectric.buildIntentService(HcRegistrationIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The token is stored in the default preferences and marked as sent.
        assertEquals("gcm-token", sp.getString("gcmToken", null));
        assertTrue(sp.getBoolean(HcGCMConfig.SENT_TOKEN_TO_SERVER, false));
        // One completion broadcast arrives through each of the two managers.
        assertEquals(2, got.size());

        // With no token, the refresh starts a registration that now fails.
        InstanceID.setTestToken(null);
        Robolectric.setupService(HcInstanceIDListenerService.class).onTokenRefresh();
        Robolectric.buildIntentService(HcRegistrationIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Failure clears the sent flag. A completion is still broadcast through both managers,
        // bringing the count to 4.
        assertFalse(sp.getBoolean(HcGCMConfig.SENT_TOKEN_TO_SERVER, true));
        assertEquals(4, got.size());
    }
}
