/*
 * Exercises the static Platform bridge that the engine calls, together with MainUnityActivity
 * under Robolectric. reset() and start() are shared with the other test classes in this package.
 * reset() returns each static field the tests read to a fresh process's state. start() runs the
 * activity's lifecycle and blocks until the advertising-id lookup has finished. Each test drives
 * one job through shadowed Android services, then reads the outcome back from a shadow or from
 * Platform's static fields.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.soltador.u3dplugin.LoginDataStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import testsupport.Wait;

/** The engine bridge's small jobs: permission flow, photo pick, OBB, battery, dialogs and the small engine calls. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * The results arrays passed to onRequestPermissionsResult must match this array's length and
     * order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The Platform state the tests lean on, as a fresh process has it. */
    static void reset() {
        Platform.pixelDomain = "";
        Platform.arrCachedPixel.clear();
        Platform.getGpsAdIdFinished = false;
        Platform.isPermissionGranted = false;
        Platform.isGotoSettingPage = false;
        Platform.isPopRestartGame = false;
        // The chained assignment empties all four attribution fields, so pixels carry no Adjust
        // fields until the listener fires.
        Platform.AdjustAdid = Platform.AdjustTrackerToken = Platform.AdjustTrackerName = Platform.AdjustLabel = "";
        Platform.batteryLevel = 0;
        Platform.clipboard = null;
        Platform.pushNotifyTitle = Platform.pushNotifyText = null;
        // These supply user_id, server_id and newbie in pixels; "0" gives the newbie=0 that the
        // pixel test expects.
        LoginDataStorage.userId = LoginDataStorage.serverId = "";
        LoginDataStorage.isNewbie = "0";
    }

    /** Starts the game's main screen as Android does, with the two permissions granted or not. */
    static ActivityController<MainUnityActivity> start(boolean granted) throws InterruptedException {
        // Permissions must be granted before setup, because the activity checks them during setup
        // and requests them if missing.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // setup() runs create, start, postCreate, resume and visible, as Android would on launch.
        ActivityController<MainUnityActivity> c = Robolectric.buildActivity(MainUnityActivity.class).setup();
        // Returns only after the advertising-id lookup has finished, so later pixels are never
        // cached for lack of it.
        Wait.until(() -> Platform.getGpsAdIdFinished);
        return c;
    }

    private Application app;

    @Before
    public void setUp() {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    private AlertDialog shownDialog() {
        // Idles the main looper so any pending show runs before the latest dialog is fetched and
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    private void click(AlertDialog d) {
        // Idles afterwards so work queued by the click handler has run before the test inspects
        // its effects.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedPermissionLeadsToSettingsAndIsCheckedAgainOnReturn() throws Exception {
        ActivityController<MainUnityActivity> c = start(false);
        MainUnityActivity activity = c.get();
        // The permission request was made during setup, with the platform's own request code.
        assertEquals(Platform.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(Platform.isPermissionGranted);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(100, PERMISSIONS, denied);
        AlertDialog dialog = shownDialog();
        assertEquals("Setting", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Drops earlier starts, so the next started activity is the one the Setting button
        // launches.
        shadowOf(app).clearNextStartedActivities();
        click(dialog);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Opens the settings page for this app's own package.
        assertEquals("package:com.soltador.hero", settings.getDataString());
        // The flag records that a return from settings must check the permissions again.
        assertTrue(Platform.isGotoSettingPage);
        assertFalse(Platform.isPermissionGranted);

        // The player turns the permissions on in the settings page and comes back, on a system that
        // keeps the phone's id from the app.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The permissions are granted but reading phone state still fails. The recheck must still
        // count the permissions as granted.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // Coming back from settings goes through restart and resume, and the recheck there clears
        // isGotoSettingPage.
        c.pause().stop().restart().resume();
        assertTrue(Platform.isPermissionGranted);
        assertFalse(Platform.isGotoSettingPage);
    }

    @Test
    public void pickedPhotoIsCopiedToTheImageCache() throws Exception {
        MainUnityActivity activity = start(true).get();
        // Starts a picker for a result; it asks for any image type.
        Platform.pickPhoto();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The resolver returns this stream for the picked URI.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("jpeg-bytes".getBytes()));
        // A RESULT_OK result with the URI makes the activity copy the stream into the image cache
        // and tell the engine.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        String message = Wait.unityMessage("KernelEvent.notifyPhotoResult(");
        // The engine gets the path inside parentheses. The substring cuts everything up to and
        // including "(" and the final ")".
        String path = message.substring(message.indexOf('(') + 1, message.length() - 1);
        assertTrue(path.startsWith(Platform.getImageCachePath()));
        assertEquals("jpeg-bytes", new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void obbPrefersTheAppVersionElseTheLargest() throws Exception {
        start(true);
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.soltador.hero");
        dir.mkdirs();
        // Three main files and one patch file. The app's version code is 1, as the "1.0 (1)" in
        // the mail body shows.
        for (String name : new String[] {"main.1", "main.5", "main.12", "patch.20"}) {
            new File(dir, name + ".com.soltador.hero.obb").createNewFile();
        }
        // main.1 matches version code 1, so it wins over the larger numbers.
        assertEquals(new File(dir, "main.1.com.soltador.hero.obb").getPath(), ObbHelper.getObbPath(app));
        new File(dir, "main.1.com.soltador.hero.obb").delete();
        // With no match, the largest main number wins, compared as numbers: 12 beats 5, although
        // "5" sorts after "12" as text. patch.20 is not picked even though its number is larger.
        assertEquals(new File(dir, "main.12.com.soltador.hero.obb").getPath(), ObbHelper.getObbPath(app));
    }

    @Test
    public void batteryBroadcastGivesAPercentage() throws Exception {
        start(true);
        // Level 45 on a scale of 50 gives 45 * 100 / 50 = 90 percent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(90, Platform.batteryLevel);
    }

    @Test
    public void dialogsAndRestart() throws Exception {
        MainUnityActivity activity = start(true).get();
        activity.showDialog("Notice", "Server busy");
        assertEquals("Server busy", shadowOf(shownDialog()).getMessage().toString());

        AtomicBoolean confirmed = new AtomicBoolean();
        // The positive button runs the listener passed in here.
        Platform.showConfirmDialog("Update", "New version", "Go", (d, w) -> confirmed.set(true));
        click(shownDialog());
        assertTrue(confirmed.get());

        Platform.popupRestartGameMessage("Please restart", "OK");
        AlertDialog restart = shownDialog();
        assertEquals("Please restart", shadowOf(restart).getMessage().toString());
        // Clicking OK schedules a relaunch alarm and then kills the process.
        click(restart);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent relaunch = shadowOf(am).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(relaunch).isImmutable());
        // The relaunch targets the main screen.
        assertEquals(MainUnityActivity.class.getName(), shadowOf(relaunch).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void engineCallsOpenScreensAndKeepValues() throws Exception {
        MainUnityActivity activity = start(true).get();
        Platform.sendMailReportIssue("Lost Account", "2.3.1", "42", "7", "Hero");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject is a fixed prefix followed by the issue type.
        assertEquals("Heroes Charge Lost Account", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists the version, player and server ids passed in, plus the app's own version
        // name and code.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nVersion: 2.3.1\nApp Version: 1.0 (1)\nPlayerID: 42\nServerID: 7"));
        Platform.doOpenURL("https://example.com/news");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent url = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/news", url.getDataString());

        // Text another app copied is read before the game copies anything.
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", "friend-code"));
        // Platform.clipboard is still null after reset(), so the text is read from the system
        // clipboard.
        assertEquals("friend-code", new Platform().getTextFromClipboard());
        Platform.copyTextToClipboard("gift-123");
        // Idles so that a copy queued on the main looper has run before the clip is read back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("gift-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("gift-123", new Platform().getTextFromClipboard());

        String param = Platform.getAppParam();
        // The first two bytes of login_data come before the device id. That id must match the one
        // getAppParam sends.
        String deviceId = new String(Files.readAllBytes(new File(activity.getFilesDir(), "login_data").toPath())).substring(2);
        assertTrue(param, param.startsWith("&is50mClient=0&isAmazonApp=0&isHD=0&obbVersion=1&appVersion=1.0&deviceId=" + deviceId + "&isWithCG=0&password="));
        // By this point, a backup of changed data has been requested.
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());

        // The JSON overrides the alert title and sets the push texts. "%@" in the title and "@%"
        // in the message are both replaced by the same name, giving "Hero".
        Platform.setAppiraterString("{\"alertTitle\":\"Rate %@\",\"pushNotifyTitle\":\"Updated\",\"pushNotifyText\":\"Play now\"}",
                "Enjoying @%?", "No", "Rate", "Later");
        assertEquals("Rate Hero", Platform.appRateAlertTitle);
        assertEquals("Enjoying Hero?", Platform.appRateAlertMessage);

        // The update finished while the game is in the background: a local notice with those texts.
        Platform.hasFocus = false;
        Platform.CppAddNotificationForUpdateFinish();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent notice = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        // The notice takes its title and description from the pushNotify texts in the appirater
        // JSON.
        assertEquals("Updated", notice.getStringExtra("title"));
        assertEquals("Play now", notice.getStringExtra("desc"));
        assertEquals(2090, notice.getIntExtra("id", 0));
    }
}
