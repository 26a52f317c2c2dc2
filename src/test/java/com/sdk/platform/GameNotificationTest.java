/*
 * Robolectric tests of the game's saved notifications. Each entry is JSON with a body and an
 * rtc_milliseconds time; saving entries sets one AlarmManager alarm for the earliest future entry.
 * Firing that alarm's PendingIntent posts notification 0 and schedules the next entry. Texts shown
 * in turn are merged into that one notification, and its delete intent removes it and empties the
 * text cache. Every time is built from the clock read in setUp, and idleFor moves that clock
 * before an alarm is fired.
 */
package com.sdk.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Cleared so that a fired alarm posts its notification; the focus test sets it to true to
        // check the opposite.
        Platform.hasFocus = false;
        // Base for every trigger time, read from Robolectric's clock, which idleFor later moves
        // forward.
        now = ShadowSystem.currentTimeMillis();
    }

    private String entry(String body, long at) {
        // The body is pasted in unescaped, so it must hold no quote or backslash; entry("A", 5)
        // gives {"body":"A","rtc_milliseconds":5}.
        return "{\"body\":\"" + body + "\",\"rtc_milliseconds\":" + at + "}";
    }

    private void save(String... entries) {
        // The same entries are first stored and then passed to setGameNotification; the assertions
        // rely on this pair to get the alarm scheduled.
        GameNotificationManager.saveGameNotification(app, entries);
        GameNotificationManager.setGameNotification(app, entries);
    }

    private void fireNext() throws Exception {
        // Sends the operation through LocalNotificationTest.send, which also checks immutability
        // and an explicit target, then runs the main looper.
        LocalNotificationTest.send(alarms.getNextScheduledAlarm().operation);
    }

    private String text() {
        // Every shown entry lands under id 0, so a later entry replaces the notification rather
        // than adding a second one.
        return shown.getNotification(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void savedNotificationsShowMergeAndClear() throws Exception {
        save(entry("Energy full", now + 1000), entry("Chest ready", now + 5000));
        // Of the two future entries, the earlier one (now + 1000) is the one scheduled.
        assertEquals(now + 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The clock is moved to the trigger time first, so the entry is due when its alarm fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        fireNext();
        assertEquals("Energy full", text());
        assertEquals(now + 5000, alarms.peekNextScheduledAlarm().triggerAtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        fireNext();
        // The newer text goes above the older one, with a newline between them.
        assertEquals("Chest ready\nEnergy full", text());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Dismissing the notification sends its delete intent, which removes it and also clears
        // the cached text.
        LocalNotificationTest.send(shown.getNotification(0).deleteIntent);
        assertEquals(0, shown.size());
        assertEquals("", GameNotificationManager.getNotificationTextCache(app));

        save(entry("Later", now + 60000));
        // Cancelling removes the alarm that was just set for the "Later" entry.
        GameNotificationManager.cancelAllPushNotifications(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void earliestFutureEntryIsChosenAndBootRestoresIt() {
        // The past entry is skipped, and "soon" and "tie" share a time; "soon" is chosen, so among
        // equal times the one listed first wins.
        save(entry("past", now - 1), entry("late", now + 9000), entry("soon", now + 2000), entry("tie", now + 2000));
        assertEquals("soon", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("body"));
        // A boot broadcast sets the alarm again from the stored entries; idle runs the receiver on
        // the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra(Intent.EXTRA_USER_HANDLE, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + 2000, alarms.getNextScheduledAlarm().triggerAtTime);

        save(entry("past", now - 1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // One entry without rtc_milliseconds leaves nothing scheduled, even with a valid future
        // entry beside it.
        save("{\"body\":\"no time\"}", entry("soon", now + 2000));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void nothingShownWhileGameHasFocus() throws Exception {
        // With focus the alarm still fires, but no notification is posted and no text is cached.
        Platform.hasFocus = true;
        save(entry("Energy full", now + 1000));
        fireNext();
        assertEquals(0, shown.size());
        assertEquals("", GameNotificationManager.getNotificationTextCache(app));
    }
}
