package com.soltador.u3dplugin;

import com.sdk.platform.Platform;
import android.util.Log;

import org.cocos2dx.lib.URLConnectionHelper;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Asks the game server whether the signed-in Google player is linked to a game account. */
public class Login {
    private static final String TAG = "Login";

    /** How the device ids were found (Platform.getAndroId fills it). */
    public static String debugLoginStr = "";

    /**
     * Posts googlePlayID=&lt;id&gt;&amp; plus the app parameters to the check URL LoginJNI keeps; the
     * answer {"isAccountLinked":"1","level","name"} or {"isAccountLinked":"0"} goes to the game
     * through Platform.notifyGooglePlayLoginResult. Without a Google id the answer is "0".
     */
    public void googlePlayLoginSuccess() {
        String gpid = LoginDataStorage.googlePlayID;
        // With no Google id nothing is posted, but the game still gets one answer: "0".
        if (gpid == null || gpid.isEmpty()) {
            answer(null);
            return;
        }
        String body;
        try {
            body = "googlePlayID=" + URLEncoder.encode(gpid, "UTF-8") + "&" + Platform.getAppParam();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run; it would
            // send the id unencoded.
            body = "googlePlayID=" + gpid + "&" + Platform.getAppParam();
        }
        URLConnectionHelper.asyncPostHttpRequest(LoginJNI.gameCenterLoginCheckUrl, body,
                new URLConnectionHelper.URLConnectionAsynCallBack() {
                    @Override
                    public void onRequestResult(String result) {
                        JSONObject jo = null;
                        try {
                            jo = new JSONObject(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "google play check, bad reply: " + result);
                        }
                        if (jo != null && URLConnectionHelper.getLocalError(jo) != 0) {
                            Log.e(TAG, "google play check failed: " + URLConnectionHelper.getLocalErrorMessage(jo));
                            jo = null;
                        }
                        answer(jo);
                    }
                });
    }

    /**
     * Level and name are cleared first, so a "0" answer never leaves the values of an earlier
     * check. Each call notifies the game exactly once.
     */
    private static void answer(JSONObject jo) {
        String isAccountLinked = "0";
        LoginDataStorage.linkedAccountLevel = "";
        LoginDataStorage.linkedAccountName = "";
        if (jo != null && "1".equals(jo.optString("isAccountLinked"))) {
            isAccountLinked = "1";
            LoginDataStorage.linkedAccountLevel = jo.optString("level");
            LoginDataStorage.linkedAccountName = jo.optString("name");
        }
        Platform.notifyGooglePlayLoginResult(isAccountLinked);
    }
}
