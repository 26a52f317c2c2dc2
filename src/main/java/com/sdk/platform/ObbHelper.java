/*
 * Finds the app's expansion (OBB) file under external storage at Android/obb/<package>. It first
 * tries main.<versionCode>.<package>.obb, then falls back to the highest-numbered main file in
 * that folder. checkObbFile saves a found path in static state. isUsingObb reads that state, and
 * checkObb uses it together with the APK size.
 */
package com.sdk.platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ObbHelper {
  private static Boolean mIsUsingObb = false;
  private static String mObbFileName = null;
  private static File mObbZipFile = null;

  static final String TAG = "platformsdk";

  public static String getObbBasePath(Context context) {
    String packageName = context.getApplicationInfo().packageName;
    return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "obb"
            + File.separator + packageName;
  }


  public static String getObbPath(Context context) {
    /*
     * Looks in the default location for OBB files, i.e. the location used by the downloader.
     */

    int versionCode = 0;
    try {
      // If the package is not found, versionCode stays 0, the direct lookup is skipped and the
      // folder scan is used.
      versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    String packageName = context.getApplicationInfo().packageName;
    String path = getObbBasePath(context);

    /* Prefer the main OBB matching the current version code */
    if (versionCode > 0) {
      String versionedObbName = path + File.separator + "main." + versionCode + "." + packageName + ".obb";
      Log.d(TAG, "getObbPath(), obb file is: " + versionedObbName);
      File versionedObbFile = new File(versionedObbName);

      if (versionedObbFile.exists()) {
        Log.d(TAG, "getObbPath(), obb file exists, is: " + versionedObbName);
        return versionedObbName;
      }
    }

    File f = new File(path);

    Log.d(TAG, "getObbPath(), path is: " + path);

    if (f.exists() && f.isDirectory()) {

      String[] fileList = f.list();

      if (fileList == null) {
        return null;
      }

      String largestFile = null;
      int largestVersion = 0;
      int version;
      String[] split;

      for (int i = 0; i < fileList.length; i++) {
        if (fileList[i].matches("^main\\.[0-9]+\\." + packageName + "\\.obb$")) {
          Log.d("OBB FINDING", fileList[i]);

          File file = new File(path + File.separator + fileList[i]);

          if (file.isFile()) {
            // Example: "main.12.com.x.obb" splits to ["main","12","com","x","obb"], so split[1] is
            // "12".
            split = fileList[i].split("\\.");

            if (split.length > 1) {
              version = Integer.parseInt(split[1]);

              // A larger version replaces the current pick and an equal one does not. For files 3
              // and 7, file 7 is chosen whatever the listing order.
              if (largestFile == null || version > largestVersion) {
                largestVersion = version;
                largestFile = fileList[i];
              }
            }
          }
        }
      }

      if (largestFile != null) {
        String obbname = path + File.separator + largestFile;
        Log.e("OBB FOUND", obbname);
        return obbname;
      }
    }

    return null;
  }

  public static boolean isUsingObb() {
    // True only when the flag is set, a name and file were stored, and the build is not a 50m
    // client.
    return mIsUsingObb && mObbFileName != null && mObbZipFile != null && !Platform.is50mClient;
  }

  public static String getObbFileName() {
    return mObbFileName;
  }

  public static void setUsingObb(Boolean isUsing) {
    mIsUsingObb = isUsing;
  }

  public static boolean checkObb() {
    Context context = Platform.getContext();
    checkObbFile(context);

    File apkFile = new File(context.getApplicationInfo().sourceDir);
    // The limit is 40 MiB, or 41,943,040 bytes; the result is true only with no OBB in use and a
    // smaller APK.
    if (!isUsingObb() && apkFile.length() < 40 * 1024 * 1024) {
      return true;
    }

    return false;
  }

  public static void checkObbFile(Context context) {
    String filename = ObbHelper.getObbPath(context);
    // A null result leaves the earlier static state as it was; nothing here sets the flag back to
    // false.
    if (filename != null) {
      ObbHelper.setUsingObb(true);
      mObbFileName = filename;

      mObbZipFile = new File(mObbFileName);
    }
  }
}
