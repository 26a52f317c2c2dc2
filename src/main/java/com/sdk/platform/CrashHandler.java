/*
 * Installs itself as the process-wide uncaught exception handler and turns each crash into a text
 * report that CrashHandlerTask posts. init must run first: it stores the context, keeps the
 * earlier default handler and creates the HTTP client the task uses. On a crash, app, player,
 * device and display details plus the stack trace go into the static errorContent, which is sent
 * before the crash is passed on to the earlier handler. Messages already recorded in the
 * "uncaughtException" preferences are not reported again.
 */
package com.sdk.platform;

import com.soltador.u3dplugin.LoginDataStorage;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static String errorContent = "";
    public static Boolean needRestartGame = false;
    private static CrashHandler _instance = null;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    /**
     * Synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (_instance != null) {
            return _instance;
        }
        _instance = new CrashHandler();
        return _instance;
    }

    public void init(Context ctx) {
        this.context = ctx;
        // The previous default handler is kept: it ends the process once the report is sent.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        CrashHandlerTask.client = new DefaultHttpClient();
    }

    @Override
    public synchronized void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while gathering details is caught, and the report keeps whatever text was
        // built up to that point.
        String info = "";
        try {
            String error = ex.getMessage();
            if (error == null) {
                // Throwables without a message are keyed and stored by their full stack trace
                // instead.
                error = getErrorInfo(ex);
            }
            // A name-based UUID of the message bytes (the stack trace when there is no message)
            // serves as the dedup key.
            String md5 = UUID.nameUUIDFromBytes(error.getBytes()).toString();
            // Each distinct exception message is reported only once
            if (!Platform.getSharedPreferences("uncaughtException").getString(md5, "").equals("")) {
                Log.d("hero", "Exception has got yet: " + error);
                // A repeat skips the report but still reaches the earlier handler.
                if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
                return;
            }
            SharedPreferences settings = Platform.getSharedPreferences("uncaughtException");
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(md5, error);
            // commit writes synchronously, so the key is saved before the process can end.
            edit.commit();
            String name = Platform.getApplicationName();
            PackageManager pm = this.context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(this.context.getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            String versionName = pinfo.versionName;
            // Amazon builds are tagged in the game name shown in the report.
            if (Platform.isAmazonApp()) {
                name = name + " (Amazon)";
            }
            info = "\nUTC Time: " + new Date().toGMTString() + "\nGame: " + name + "\nVersion: " + Platform.clientVersion() + "\nApp Version: " + versionName + "\nObb Version: " + versionNumber;
            info = info + "\nPlayerID: " + LoginDataStorage.userId + "\nServerID: " + LoginDataStorage.serverId + "\nDevice Type: " + Build.MODEL + " - " + Build.DEVICE + " - " + Build.MANUFACTURER + "\nOS Version: " + Build.DISPLAY + " SDK " + Build.VERSION.SDK_INT;
            DisplayMetrics dm = new DisplayMetrics();
            // Needs a live activity from Platform.activity(); if this throws, the resolution and
            // Build lines are left out.
            Platform.activity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            info = info + "\nResolution: " + dm.widthPixels + "x" + dm.heightPixels + ", DPI: " + dm.densityDpi + ", Density: " + String.format("%.2f", dm.density);
            // Dumps every Build field by reflection.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                // Each line is one Build field's name and value.
                info = info + "\n" + field.getName() + ":" + field.get(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The stack trace is added even when gathering details failed.
        errorContent = info + "\nStack:\n" + getErrorInfo(ex);
        Log.d("hero", "uncaughtException: " + errorContent);
        sendExceptionMsg();
        // Runs only after sendExceptionMsg returns, so the report is attempted before the crash
        // reaches the earlier handler.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
    }

    public static void sendExceptionMsg() {
        // A new cached pool is created per report; the crash waits (at most 10 s) until the task
        // has posted errorContent, so the report goes out before the process ends.
        try {
            new CrashHandlerTask().executeOnExecutor(Executors.newCachedThreadPool()).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the printed stack trace, including any causes, as one string.
     */
    private String getErrorInfo(Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }
}
