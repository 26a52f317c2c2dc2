package com.soltador.u3dplugin;

import com.sdk.platform.Platform;
import com.sdk.platform.UnityActivity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * What the login left behind for the rest of the client, and the login data file (in the app's
 * files folder, one writeUTF string: the device id) that Cocos2dxBackupAgent backs up and restores.
 */
public class LoginDataStorage {
    private static final String TAG = "Login";

    /**
     * Held while the login data file is read or written, so two callers cannot each create a
     * different device id.
     */
    public static final Object sDataLock = new Object();

    public static String userId = "";
    public static String serverId = "";
    public static String isNewbie = "0";
    public static String loginParam = "";
    public static String imei = "";
    public static String androidID = "";
    public static String isEnableLog = "0";
    public static String googlePlayID = "";
    public static String linkedAccountLevel = "";
    public static String linkedAccountName = "";
    public static String googleAccountLoginURL = "";

    public static String getWritableFileName() {
        return "login_data";
    }

    /**
     * The device id kept in the login data file; made once (a random UUID) when the file holds
     * none, then the backup manager is told that the data changed. "" while no screen is up.
     */
    public static String getDeviceId() {
        Context context = Platform.getContext();
        if (context == null) {
            Log.e(TAG, "getDeviceId: no context yet");
            return "";
        }
        File file = new File(context.getFilesDir(), getWritableFileName());
        String deviceId = "";
        boolean written = false;
        synchronized (sDataLock) {
            // A missing file has length 0, so it goes straight to making a new id.
            if (file.length() > 0) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    deviceId = raf.readUTF();
                } catch (IOException e) {
                    Log.e(TAG, "getDeviceId read failed: " + e);
                }
            }
            // Also reached when the read failed or the file held an empty string; the new id then
            // replaces what was there.
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    // Truncate first. writeUTF writes a 2-byte length and then the bytes, 38 in
                    // all for a 36-character UUID, and longer old content would stay behind it.
                    raf.setLength(0);
                    raf.writeUTF(deviceId);
                    written = true;
                } catch (IOException e) {
                    Log.e(TAG, "getDeviceId write failed: " + e);
                }
            }
        }
        // Called outside the lock, and only after a successful write.
        if (written) {
            UnityActivity.notifyBackup();
        }
        return deviceId;
    }

    /** The file's text (UTF-8), "" when it is missing or unreadable. */
    public static String readStringFromFile(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // Reads at most the length seen now; if the file shrinks meanwhile, reading stops at
            // end of stream and only n bytes are decoded.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return new String(data, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readStringFromFile " + file + ": " + e);
            return "";
        }
    }

    /**
     * Replaces the whole content; a failure is only logged.
     */
    public static void writeStringTofile(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeStringTofile " + file + ": " + e);
        }
    }
}
