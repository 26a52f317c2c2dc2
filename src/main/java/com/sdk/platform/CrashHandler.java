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

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Process-wide uncaught exception handler that builds a device and player report and posts it once
 * per distinct message.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static String errorContent = "";
    public static Boolean needRestartGame = false;
    private static CrashHandler _instance = null;
    private Context context;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (_instance != null) {
            return _instance;
        }
        _instance = new CrashHandler();
        return _instance;
    }

    public void init(Context ctx) {
        this.context = ctx;
        // Replaces the default handler without keeping the previous one, so it is not chained.
        Thread.setDefaultUncaughtExceptionHandler(this);
        CrashHandlerTask.client = new DefaultHttpClient();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String info = "";
        try {
            String error = ex.getMessage();
            byte[] bytes = error.getBytes();
            // A name-based UUID of the message bytes serves as the dedup key; a null message
            // throws here and skips straight to the catch.
            String md5 = UUID.nameUUIDFromBytes(bytes).toString();
            // Each distinct exception message is reported only once
            if (!Platform.getSharedPreferences("uncaughtException").getString(md5, "").equals("")) {
                Log.d("hero", "Exception has got yet: " + error);
                return;
            }
            // The key is committed before the report is built, so a message is marked seen even if
            // sending later fails.
            SharedPreferences settings = Platform.getSharedPreferences("uncaughtException");
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(md5, error);
            edit.commit();
            String name = Platform.getApplicationName();
            PackageManager pm = this.context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(this.context.getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            String versionName = pinfo.versionName;
            // Amazon builds are tagged in the report name to tell store variants apart.
            if (Platform.isAmazonApp()) {
                name = name + " (Amazon)";
            }
            info = (((("\nUTC Time: " + new Date().toGMTString()) + "\nGame: " + name) + "\nVersion: " + Platform.clientVersion()) + "\nApp Version: " + versionName) + "\nObb Version: " + versionNumber;
            info = (((info + "\nPlayerID: " + LoginDataStorage.userId) + "\nServerID: " + LoginDataStorage.serverId) + "\nDevice Type: " + Build.MODEL + " - " + Build.DEVICE + " - " + Build.MANUFACTURER) + "\nOS Version: " + Build.DISPLAY + " SDK " + Build.VERSION.SDK_INT;
            DisplayMetrics dm = new DisplayMetrics();
            Platform.activity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            info = info + "\nResolution: " + dm.widthPixels + "x" + dm.heightPixels + ", DPI: " + dm.densityDpi + ", Density: " + String.format("%.2f", Float.valueOf(dm.density));
            // Dumps every Build field by reflection; any field whose value is null throws and ends
            // the loop early, leaving the report partly filled.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                info = (info + "\n" + field.getName()) + ":" + field.get(null).toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs even when collection failed, so the stack trace is always sent, possibly with an
        // empty header.
        errorContent = info + "\nStack:\n" + getErrorInfo(ex);
        Log.d("hero", "uncaughtException: " + errorContent);
        sendExceptionMsg();
    }

    public static void sendExceptionMsg() {
        // A new cached pool is created per report; the task reads errorContent at run time, so a
        // later crash may overwrite it first.
        new CrashHandlerTask().executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
    }

    private String getErrorInfo(Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }
}
