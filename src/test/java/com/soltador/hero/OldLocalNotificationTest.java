/*
 * Checks local notifications from both HeroAlarmManager classes against Robolectric's alarm and
 * notification managers. It covers saved notifications scheduled again by a boot broadcast,
 * firing, repeating and cancelling, entries dropped at boot, and the JSON alarm calls of
 * com.soltador.hero.sdk.HeroAlarmManager. fireNext removes the next scheduled alarm from the queue
 * and sends its PendingIntent, as the alarm manager does when an alarm fires. now is read once in
 * setUp from the shadow clock, and every expected trigger time is derived from it.
 */
package com.soltador.hero;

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

import com.sdk.platform.LocalNotificationTest;
import com.soltador.u3dplugin.HeroAlarmManager;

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
public class OldLocalNotificationTest {
    /**
     * One hour in ms, used as the repeat interval.
     */
    private static final long HOUR = 3600000;
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        now = ShadowSystem.currentTimeMillis();
    }

    private void fireNext() throws Exception {
        LocalNotificationTest.send(alarms.getNextScheduledAlarm().operation);
    }

    private void boot() {
        // Sends BOOT_COMPLETED for user 0, then idles so the receiver runs before the assertions.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra(Intent.EXTRA_USER_HANDLE, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedNotificationComesBackAfterBootShowsAndRepeats() throws Exception {
        // Title, text, id 9, trigger at now + 1000 ms, repeating every HOUR.
        HeroAlarmManager.saveLocalNotification(app, "Arena", "Rewards", 9, now + 1000, HOUR);
        boot();
        assertEquals(now + 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The clock is moved to the trigger time before firing, so the next repeat falls at now +
        // 1000 + 3600000, that is now + 3601000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        fireNext();
        Notification n = shown.getNotification(9);
        assertEquals("Arena", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rewards", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(now + 1000 + HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
        // Cancelling id 9 removes its repeat alarm too.
        HeroAlarmManager.cancleNotification(app, 9);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootSkipsPastAndMalformedEntries() {
        // Entry 1 lies 1 ms in the past and entry 2 has an empty title: boot schedules neither and
        // removes both from the saved list.
        HeroAlarmManager.saveLocalNotification(app, "Old", "Gone", 1, now - 1, 0L);
        HeroAlarmManager.saveLocalNotification(app, "", "No title", 2, now + 1000, 0L);
        boot();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(HeroAlarmManager.getLocalNotification(app).isEmpty());

        // A hand-written entry with only three fields separated by #_# gets no alarm at boot
        // either.
        app.getSharedPreferences(HeroAlarmManager.KEY_SHARED_PREFS_SETTING, 0).edit()
                .putString("notification_3", "3#_#Only#_#three").commit();
        boot();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pluginAlarmWithoutTriggerTimeFiresNowAndComesBackAfterBoot() {
        // With no trigger time, boot schedules the alarm at now, because the shadow clock has not
        // moved since setUp.
        HeroAlarmManager.addNotify2(app, "Now", "Fires", 5, null, 0L);
        boot();
        assertEquals(now, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void pluginNotificationStaysWhenTheSameTextComesAgain() {
        // The same text twice under the same title leaves the notification shown, under id 24319.
        HeroAlarmManager.doNotify(app, "t", "Stamina full");
        HeroAlarmManager.doNotify(app, "t", "Stamina full");
        assertNotNull(shown.getNotification(24319));
    }

    @Test
    public void cocosAlarmDataPostsThroughMyReceiverAndClears() throws Exception {
        // triggerAtMillis is given in seconds here: sec plus the 60 s offset becomes (sec + 60) *
        // 1000 ms, so sec 1000 gives 1060000.
        long sec = now / 1000;
        com.soltador.hero.sdk.HeroAlarmManager.alarmNotify(app, "{\"data\":[{\"id\":4,\"title\":\"Free Stamina\",\"text\":\"Come\","
                + "\"triggerAtMillis\":" + sec + ",\"triggerOffset\":60},{\"id\":6,\"countTimeType\":\"elapsed\"}]}");
        // Only one alarm is made: the second entry, id 6 with countTimeType elapsed and no title
        // or trigger time, gets none.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals((sec + 60) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
        fireNext();
        // The notification is posted under id 1112, not under the data id 4.
        assertEquals("Free Stamina", shown.getNotification(1112).extras.getString(Notification.EXTRA_TITLE));

        // Schedules id 4 again and cancels it through piids, which leaves no alarm.
        com.soltador.hero.sdk.HeroAlarmManager.alarmNotify(app, "{\"data\":[{\"id\":4,\"triggerAtMillis\":" + (sec + 5) + "}]}");
        com.soltador.hero.sdk.HeroAlarmManager.cancelNotify(app, "{\"piids\":[4]}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cocosAlarmFiredAgainStillShows() throws Exception {
        com.soltador.hero.sdk.HeroAlarmManager.alarmNotify(app, "{\"data\":[{\"id\":5,\"title\":\"Full\",\"text\":\"Go\"}]}");
        // The same PendingIntent is sent twice; the notification still shows after the second
        // send.
        PendingIntent daily = alarms.getNextScheduledAlarm().operation;
        LocalNotificationTest.send(daily);
        LocalNotificationTest.send(daily);
        assertEquals("Full", shown.getNotification(1112).extras.getString(Notification.EXTRA_TITLE));
    }
}
