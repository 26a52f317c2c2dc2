/*
 * Sends one tracking request on the background thread. The request carries an event type taken
 * from the first argument, plus the app's version name and code, a user id, a device id and
 * several platform flags read from the static fields of LoginDataStorage and Platform. The package
 * name chooses the host and the hd value. Only the response code is read, and any exception is
 * printed and swallowed, so the task returns "" in every case that gets past the first line.
 */
package com.soltador.u3dplugin;

import com.sdk.platform.Platform;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

// Reports a tracking pixel request with client and device information.
final class NetTask extends AsyncTask<String, String, String> {
    @Override
    protected String doInBackground(String... params) {
        // A call with no arguments fails here, before the try block, so that exception is not
        // caught.
        String param = params[0].toString();
        try {
            Context ctx = Platform.getContext().getApplicationContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String appVersion = pi.versionName;
            int obbVersion = pi.versionCode;
            String pkgName = ctx.getPackageName();
            String url;
            String suffix = "";
            // Each added piece starts with "&", so the whole suffix can be appended directly after
            // type=<param> in the query string.
            suffix = suffix + "&newbie=" + LoginDataStorage.isNewbie;
            if (Platform.isAmazonApp())
                suffix = suffix + "&isAmazon=1";
            else
                suffix = suffix + "&isAmazon=0";

            if(Platform.is50mClient == true)
            {
                suffix += "&is50mClient=1";
            }
            else
            {
                suffix += "&is50mClient=0";
            }
            // The sn parameter is added only when isWithCG is set, and it is left out entirely
            // otherwise.
            if(Platform.isWithCG)
            {
              suffix += "&sn=-1";
            }
            String domain, hd;
            // Any package other than the two named below keeps the test host. Both named packages
            // switch to the live host, and hd tells them apart, so "com.soltador.herohd" gets
            // hd=1.
            domain = "test-server.example";
            hd = "0";
            if(pkgName.equals("com.soltador.hero"))
            {
                domain = "live-server.example";
                hd = "0";
            }

            if(pkgName.equals("com.soltador.herohd"))
            {
                domain = "live-server.example";
                hd = "1";
            }

            String user_id = "";
            if(LoginDataStorage.userId != null && !LoginDataStorage.userId.isEmpty())
                user_id = LoginDataStorage.userId;
            // The device id prefers imei, then falls back to androidID, and stays empty if both
            // are "".
            String uuid = "";
            if(!LoginDataStorage.imei.equals(""))
                uuid = LoginDataStorage.imei;
            else if(!LoginDataStorage.androidID.equals(""))
                uuid = LoginDataStorage.androidID;
            suffix = suffix + "&user_id=" + user_id;
            suffix = suffix + "&uuid=" + uuid;
            suffix = suffix + "&appVersion=" + appVersion;
            suffix = suffix + "&obbVersion=" + obbVersion;
            suffix = suffix + "&hd=" + hd;

            url = "https://" + domain + "/pixel.jpg?client=u3d&os=2&type=" + param + suffix;
            Log.d("hero", "Log Pixel: "+url);
            URL statUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) statUrl.openConnection();
            connection.connect();
            // Calling getResponseCode makes the request finish; the response body is never read.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
