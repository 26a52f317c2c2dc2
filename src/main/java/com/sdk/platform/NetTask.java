/*
 * Sends one tracking pixel as an HTTP GET on an AsyncTask background thread. The arguments are
 * positional: type, action, subId, source and extra. Sending stops early when no domain is set,
 * the ad id fetch has not finished, or permission is not granted. In those cases the reason is
 * recorded in Platform.arrCachedPixel under the pixel type. Otherwise the query is built from
 * Platform and LoginDataStorage statics, sent, and the connection is closed; the task result is
 * always "".
 */
package com.sdk.platform;

import com.soltador.u3dplugin.LoginDataStorage;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

final class NetTask extends AsyncTask<String, String, String>
{

  @Override
  protected String doInBackground(String... args)
  {
    // At least one argument is required; args[0] is read outside the try, so an empty call throws.
    String pixelType = args[0];
    String eventAction = "";
    String subId = "";
    String extra = "";
    String eventSource = "Java";

    try {

      // Example: execute("Login", "Click") gives eventAction "Click", subId "", eventSource "Java"
      // and extra "".
      if (args.length > 1) {
        eventAction = args[1];
      }
      if (args.length > 2) {
        subId = args[2];
      }

      if (args.length > 3) {
        eventSource = args[3];
      }

      if (args.length > 4) {
        extra = args[4];
      }

      String domain = Platform.getContext().getString(R.string.domain_pixel);

      // The resource domain is copied into the static only while Platform.pixelDomain is still
      // empty, so a domain already set takes precedence.
      if (Platform.pixelDomain.equals("") && !domain.equals(""))
        Platform.pixelDomain = domain;

      if (Platform.pixelDomain.equals("")) {
        Log.d("platformsdk", "Log Pixel domain is empty for type: " + pixelType);
        Platform.arrCachedPixel.put(pixelType, "no_domain");
        return "";
      }
      // The checks run in order, so when both the domain and the ad id are missing the recorded
      // reason is "no_domain".
      if (Platform.getGpsAdIdFinished == false) {
        Log.d("platformsdk", "Log Pixel gps adid is empty for type: " + pixelType);
        Platform.arrCachedPixel.put(pixelType, "no_gps_adid");
        return "";
      }
      if (Platform.isPermissionGranted == false) {
        Log.d("platformsdk", "Log Pixel permission is empty for type: " + pixelType);
        Platform.arrCachedPixel.put(pixelType, "no_permission");
        return "";
      }

      String flag = Platform.getContext().getString(R.string.flag);

      String isHDPixel = "0";
      if (Platform.isHD) {
        isHDPixel = "1";
      }

      String userId = "";
      if (LoginDataStorage.userId != null && !LoginDataStorage.userId.isEmpty())
        userId = LoginDataStorage.userId;

      String serverId = "";
      if (LoginDataStorage.serverId != null && !LoginDataStorage.serverId.isEmpty())
        serverId = LoginDataStorage.serverId;

      // Free-text values (type, action, subId, device names, Adjust tracker name and label) are
      // URL-encoded; eventSource and extra go into the query unchanged.
      String pixelUrl =
              "&eventType=Funnel" +
                      "&eventSubType=" + URLEncoder.encode(pixelType, "UTF-8")  +
                      "&eventAction=" + URLEncoder.encode(eventAction, "UTF-8") +
                      "&subId=" + URLEncoder.encode(subId, "UTF-8") +
                      "&eventSource=" + eventSource +
                      extra;

      // extra was added right after the eventSource value, so it must begin with "&" to form its
      // own parameter. For example, extra "&lvl=3" gives "...&eventSource=Java&lvl=3".
      if (Platform.is50mClient) {
        pixelUrl += "&is50mClient=1";
      }
      else {
        pixelUrl += "&is50mClient=0";
      }

      if (Platform.isAmazonApp()) {
        pixelUrl += "&isAmazon=1";
      }
      else {
        pixelUrl += "&isAmazon=0";
      }

      pixelUrl += "&hd=" + isHDPixel;
      pixelUrl += "&version=";
      pixelUrl += "&appVersion=" + Platform.appVersion;
      pixelUrl += "&obbVersion=" + Platform.obbVersion;
      pixelUrl += "&channel=" + flag;
      pixelUrl += "&user_id=" + userId;
      pixelUrl += "&server_id=" + serverId;
      pixelUrl += "&newbie=" + LoginDataStorage.isNewbie ;
      pixelUrl += "&uuid=" + Platform.getPixelUUID() ;
      pixelUrl += "&android_id=" + LoginDataStorage.androidID;
      pixelUrl += "&gps_adid=" + LoginDataStorage.imei;

      pixelUrl += "&deviceBrand=" + URLEncoder.encode(Build.BRAND, "UTF-8");
      pixelUrl += "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8");

      pixelUrl += "&deviceCpuType=" + Platform.cpuType;
      pixelUrl += "&deviceNetworkType=" + Platform.deviceNetworkType;
      pixelUrl += "&deviceMcc=" + Platform.mcc;
      pixelUrl += "&deviceMnc=" + Platform.mnc;
      pixelUrl += "&deviceMacAddress=" + Platform.macAddress;

      pixelUrl += "&osVer=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
      pixelUrl += "&osApiLevel=" + Platform.apiLevel;
      pixelUrl += "&localeCountry=" + Platform.localeCountry;
      pixelUrl += "&localeLanguage=" + Platform.localeLanguage;
      pixelUrl += "&displayWidth=" + Platform.displayWidth;
      pixelUrl += "&displayHeight=" + Platform.displayHeight;
      pixelUrl += "&screenFormat=" + Platform.screenFormat;
      pixelUrl += "&screenSize=" + Platform.screenSize;
      pixelUrl += "&screenDensity=" + Platform.screenDensity;

      pixelUrl += "&adjustAppToken=" + Platform.getContext().getString(R.string.AdjustAppToken);

      // The Adjust fields are sent only after Platform.AdjustAdid is non-empty.
      if (!Platform.AdjustAdid.equals("")) {
        pixelUrl += "&adjustIDFA=" + Platform.getSystemAndroidId();
        pixelUrl += "&adjustADID=" + Platform.AdjustAdid;
        pixelUrl += "&adjustTrackerToken=" + Platform.AdjustTrackerToken;
        pixelUrl += "&adjustTrackerName=" + URLEncoder.encode(Platform.AdjustTrackerName, "UTF-8");
        pixelUrl += "&adjustLabel=" + URLEncoder.encode(Platform.AdjustLabel, "UTF-8");
      }

      pixelUrl += "&f=java";

      // Avoids a double or missing slash. For example, pixelDomain "host/track" becomes
      // "host/track/pixel.jpg?client=u3d&os=2&type=<type>", followed by the query built above,
      // which starts with "&eventType=Funnel".
      if (Platform.pixelDomain.endsWith("/")) {
        pixelUrl = Platform.pixelDomain + "pixel.jpg" + "?" + "client=u3d&os=2&type=" + URLEncoder.encode(pixelType, "UTF-8") + pixelUrl;
      }
      else {
        pixelUrl = Platform.pixelDomain + "/pixel.jpg" + "?" + "client=u3d&os=2&type=" + URLEncoder.encode(pixelType, "UTF-8") + pixelUrl;
      }

      Log.d("platformsdk", "Log Pixel: " + pixelUrl);

      // A malformed URL throws here and is caught by the outer catch, so nothing is sent.
      URL url = new URL(pixelUrl);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      // getResponseCode makes the request complete without reading the body. disconnect in finally
      // runs even when the request fails.
      try {
        connection.connect();
        connection.getResponseCode();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        connection.disconnect();
      }

    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return "";
  }
}
