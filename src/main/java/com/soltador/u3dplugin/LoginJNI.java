/*
 * Each of the three entry points first records the check URL and the Google account login URL,
 * which Login and the completion screen read later. onDologin then posts the device login; the
 * other two schedule Google sign-in work on the UI thread. The device login reply is handled on
 * the main thread and ends in exactly one Platform.notifyLoginResult call. On success the reply
 * fields are copied into LoginDataStorage; on failure they are cleared.
 */
package com.soltador.u3dplugin;

import com.sdk.platform.GameHelper;
import com.sdk.platform.Platform;
import android.util.Log;

import org.cocos2dx.lib.URLConnectionHelper;
import org.json.JSONException;
import org.json.JSONObject;

/** The login calls the game makes through Platform: device login and Google sign-in. */
public class LoginJNI {
    private static final String TAG = "Login";

    /** Where Login asks whether a Google player is linked. */
    static String gameCenterLoginCheckUrl = "";

    /**
     * Null arguments become empty strings, so later readers of these fields never see null.
     */
    private static void keepUrls(String checkUrl, String googleAccountLoginUrl) {
        gameCenterLoginCheckUrl = checkUrl == null ? "" : checkUrl;
        LoginDataStorage.googleAccountLoginURL = googleAccountLoginUrl == null ? "" : googleAccountLoginUrl;
    }

    /** Posts the device login (Platform.getAppParam()) and answers Platform.notifyLoginResult. */
    public static void onDologin(String loginUrl, String gameCenterLoginCheckUrl, String gameCenterBinNewUrl, String googleAccountLoginUrl) {
        keepUrls(gameCenterLoginCheckUrl, googleAccountLoginUrl);
        String body;
        try {
            // Building the parameters may throw. Any Throwable is reported to the game as a failed
            // login instead of propagating to the caller.
            body = Platform.getAppParam();
        } catch (Throwable t) {
            Log.e(TAG, "login parameters failed: " + t);
            loginFailed();
            return;
        }
        URLConnectionHelper.asyncPostHttpRequest(loginUrl, body, new URLConnectionHelper.URLConnectionAsynCallBack() {
            @Override
            public void onRequestResult(String result) {
                // Runs on the main thread, because URLConnectionHelper posts its callback there.
                onLoginReply(result);
            }
        });
    }

    private static void onLoginReply(String result) {
        JSONObject jo;
        try {
            jo = new JSONObject(result);
        } catch (JSONException e) {
            Log.e(TAG, "login, bad reply: " + result);
            loginFailed();
            return;
        }
        // Success needs both no local error from URLConnectionHelper and isOk equal to "1"; a
        // reply where isOk is "0" or missing counts as a failure.
        if (URLConnectionHelper.getLocalError(jo) != 0 || !"1".equals(jo.optString("isOk"))) {
            Log.e(TAG, "login failed: " + result);
            loginFailed();
            return;
        }
        LoginDataStorage.userId = jo.optString("userId");
        LoginDataStorage.serverId = jo.optString("serverId");
        // isNewbie and isEnableLog default to "0" when the reply lacks them; the other fields
        // default to an empty string.
        LoginDataStorage.isNewbie = jo.optString("isNewbie", "0");
        LoginDataStorage.isEnableLog = jo.optString("isEnableLog", "0");
        LoginDataStorage.loginParam = jo.optString("loginParam");
        // Status 1 goes with the session fields read straight from the reply; any missing field is
        // passed as an empty string.
        Platform.notifyLoginResult(1, jo.optString("session"), jo.optString("uin"),
                LoginDataStorage.userId, LoginDataStorage.serverId, jo.optString("serverIP"),
                jo.optString("serverPort"), jo.optString("isAutoUpdateOn"),
                LoginDataStorage.isEnableLog, jo.optString("isDeleteJson"));
    }

    /**
     * Clears the user fields a previous login may have set, so a failed retry leaves no old ids
     * behind, then reports status 0 with nine empty strings.
     */
    private static void loginFailed() {
        LoginDataStorage.userId = "";
        LoginDataStorage.serverId = "";
        LoginDataStorage.isNewbie = "0";
        LoginDataStorage.loginParam = "";
        Platform.notifyLoginResult(0, "", "", "", "", "", "", "", "", "");
    }

    /** Restores a cached Google sign-in, if there is one. */
    public static void onDoInitGooglePlay(String loginUrl, String gameCenterLoginCheckUrl, String gameCenterBinNewUrl, String googleAccountLoginUrl) {
        keepUrls(gameCenterLoginCheckUrl, googleAccountLoginUrl);
        Platform.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // When isAmazonApp is true, the account login re-checks its cached sign-in.
                // Otherwise a stored googlePlayID triggers the linked-account check, and with no
                // id nothing happens.
                if (Platform.isAmazonApp()) {
                    GoogleAccountLogin login = Platform.googleAccountLogin();
                    if (login != null) {
                        login.isLogin();
                    }
                } else if (!LoginDataStorage.googlePlayID.isEmpty()) {
                    new Login().googlePlayLoginSuccess();
                }
            }
        });
    }

    /** Starts a Google sign-in: the account login on Amazon builds, the Play games helper elsewhere. */
    public static void onDoGooglePlayLogin(String loginUrl, String gameCenterLoginCheckUrl, String gameCenterBinNewUrl, String googleAccountLoginUrl) {
        keepUrls(gameCenterLoginCheckUrl, googleAccountLoginUrl);
        Platform.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // If the login object or the game helper is missing, the request does nothing.
                if (Platform.isAmazonApp()) {
                    GoogleAccountLogin login = Platform.googleAccountLogin();
                    if (login != null) {
                        login.GoogleAccountLogin(Platform.activity());
                    }
                } else {
                    GameHelper helper = Platform.gameHelper();
                    if (helper != null) {
                        helper.beginUserInitiatedSignIn();
                    }
                }
            }
        });
    }
}
