// Stand-in for the old Facebook Android SDK's Facebook (com.facebook.android; it can't run here): authorize ends
// cancelled unless a test has called setTestToken; then it completes with that token and expiry.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Facebook {
    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";

    private static String testToken;
    private static long testExpiresIn;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** Test hook: the token (and its lifetime in seconds) the next authorize gives; null: nobody signs in. */
    public static void setTestToken(String token, long expiresInSeconds) {
        testToken = token;
        testExpiresIn = expiresInSeconds;
    }

    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        Log.d("Facebook", "authorize app " + appId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (testToken == null) {
                    listener.onCancel();
                    return;
                }
                accessToken = testToken;
                // A lifetime of 0 expires at once here (3600 gives now + 3,600,000 ms); the SDK
                // treats "0" as never expiring.
                accessExpires = System.currentTimeMillis() + testExpiresIn * 1000L;
                Bundle values = new Bundle();
                values.putString(TOKEN, testToken);
                values.putString(EXPIRES, String.valueOf(testExpiresIn));
                listener.onComplete(values);
            }
        });
    }

    /** Nothing was started for a result here, so there is nothing to finish. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d("Facebook", "authorizeCallback " + requestCode + "," + resultCode);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }
}
