/*
 * Tests local notifications set by the engine through Platform and through PlatformAlarmManager.
 * Each id has one alarm whose PendingIntent, when sent, posts the notification. A repeating one is
 * then set again for its next future time. send is shared with GameNotificationTest and checks the
 * PendingIntent rules of Android 12 and later before firing. setUp takes hasFocus from a newly
 * loaded copy of Platform, so each test starts as a process an alarm has woken.
 */
package com.sdk.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static final long HOUR = 3600000;
    private Application app;
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The field is read by reflection because the fresh copy is a separate class from
        // Platform; its static initializer sets the starting value.
        Platform.hasFocus = freshProcessPlatform().getField("hasFocus").getBoolean(null);
        // Empties the merged-text cache that GameNotificationManager shares, so no earlier text
        // leaks in.
        GameNotificationManager.setNotificationTextCache(app, "");
        now = ShadowSystem.currentTimeMillis();
    }

    /** Platform as a process that an alarm starts loads it, before any screen has run. */
    private static Class<?> freshProcessPlatform() throws Exception {
        // A child loader that defines Platform itself from the parent's class bytes, so its
        // statics start anew; every other name is left to the parent.
        return new ClassLoader(Platform.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Platform.class.getName())) return super.loadClass(name, resolve);
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }.loadClass(Platform.class.getName());
    }

    /** Sends as Android 12+ does for an app of this target: mutability stated, no implicit broadcast to the manifest. */
    public static void send(PendingIntent operation) throws Exception {
        Intent sent = shadowOf(operation).getSavedIntent();
        // Fails unless the PendingIntent is immutable and its intent names a package or a
        // component.
        assertTrue(operation.isImmutable() && (sent.getPackage() != null || sent.getComponent() != null));
        operation.send();
        // Idling runs the receiver that the send queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> fireNext() throws Exception {
        send(alarms.getNextScheduledAlarm().operation);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void engineAddsNotificationThatFiresAndCancels() throws Exception {
        // The screen is set up and then sent to the background, so the notification is posted when
        // it fires.
        Robolectric.buildActivity(MainUnityActivity.class).setup().pause().stop();
        // The engine passes every argument as a string; Wait is needed because the alarm is set
        // off the calling thread.
        Platform.addLocalNotification("Hi", "Come back", "7", "" + (now + 60000), "0");
        Wait.until(() -> alarms.getScheduledAlarms().size() == 1);
        assertEquals(now + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        List<Notification> shown = fireNext();
        assertEquals("Come back", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Repeat "0" means the alarm is not set again after it fires.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Platform.addLocalNotification("Hi", "Again", "8", "" + (now + 60000), "3600");
        // Cancelling by the same id removes the alarm, even though it repeats.
        Platform.cancelLocalNotification("8");
        Wait.until(() -> alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pastTimesDroppedAndIdReuseReplaces() {
        // A time already past sets no alarm.
        PlatformAlarmManager.addLocalNotify(app, "T", "old", 3, now - 1, 0L);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        PlatformAlarmManager.addLocalNotify(app, "T", "first", 3, now + 1000, 0L);
        PlatformAlarmManager.addLocalNotify(app, "T", "second", 3, now + 5000, 0L);
        // Id 3 is reused, so the second call replaces the first alarm instead of adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + 5000, alarm.triggerAtTime);
        assertEquals("second", shadowOf(alarm.operation).getSavedIntent().getStringExtra("desc"));
        // Stored entries list as [id,title,text,time,repeat].
        assertEquals("[3,T,second," + (now + 5000) + ",0]", PlatformAlarmManager.getLocalNotification(app).toString());
        // No trigger time: the alarm is set for now.
        PlatformAlarmManager.addLocalNotify(app, "T", "now", 4, null, 0L);
        // Id 4 is new, so its alarm is added next to the one for id 3.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    /** The alarm fires in a process where no screen has run: it is posted, then set again. */
    @Test
    public void repeatCatchesUpMissedIntervals() throws Exception {
        PlatformAlarmManager.addLocalNotify(app, "T", "daily", 5, now + 1000, HOUR);
        // The clock ends 3.5 hours past the first trigger, so three repeats were missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 + 3 * HOUR + HOUR / 2));
        Notification shown = fireNext().get(0);
        assertEquals("daily", shown.extras.getString(Notification.EXTRA_TEXT));
        // The shown title is the application's label, not the "T" passed in.
        assertEquals(app.getText(app.getApplicationInfo().labelRes).toString(), shown.extras.getString(Notification.EXTRA_TITLE));
        // Catch-up: after firing at now + 1000 + 3.5 h, the next of the times now + 1000 + k·HOUR
        // that is still ahead is k = 4, not one hour after the firing.
        assertEquals(now + 1000 + 4 * HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
