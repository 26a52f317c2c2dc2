/*
 * Handles the return from the AppAuth authorization. The response or error is first folded into
 * the stored AuthState. Only when an authorization code came back is it exchanged with the game
 * server, and that post runs on a background thread. The reply arrives on the main thread, where a
 * non-empty gpid is stored before the Google account login re-checks. The activity finishes
 * whichever way the exchange ends.
 */
package com.soltador.u3dplugin;

import com.sdk.platform.Platform;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import org.cocos2dx.lib.URLConnectionHelper;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Where the Google authorization answer returns: the code is posted (code=...) to the game server's
 * Google login URL, the answer {"gpid":"..."} is cached under "gpid" and signed in through
 * GoogleAccountLogin.isLogin(); then the screen finishes.
 */
public class GoogleAuthCompletionActivity extends Activity {
    private static final String TAG = "GoogleAuthCompletion";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());
        // The state is updated whenever either object is present, so a failed attempt is recorded
        // too; replace writes it to preferences before keeping it in memory.
        if (response != null || ex != null) {
            GoogleAuthStateManager stateManager = GoogleAuthStateManager.getInstance(this);
            AuthState state = stateManager.getCurrent();
            state.update(response, ex);
            stateManager.replace(state);
        }
        // An error response, or one without a code, ends here and finishes the activity without
        // contacting the server.
        if (response == null || response.authorizationCode == null) {
            Log.w(TAG, "authorization failed: " + ex);
            finish();
            return;
        }
        exchangeCode(response.authorizationCode);
    }

    private void exchangeCode(String code) {
        // The URL kept by LoginJNI is used first; when it is null or empty, the GoogleAccountLogin
        // default is used instead.
        String url = LoginDataStorage.googleAccountLoginURL;
        if (url == null || url.isEmpty()) {
            url = GoogleAccountLogin.strGoogleAccountLoginURL;
        }
        String body;
        try {
            // Every Java platform must support UTF-8, so the unencoded fallback is not expected to
            // run.
            body = "code=" + URLEncoder.encode(code, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            body = "code=" + code;
        }
        URLConnectionHelper.asyncPostHttpRequest(url, body, new URLConnectionHelper.URLConnectionAsynCallBack() {
            @Override
            public void onRequestResult(String result) {
                String gpid = "";
                try {
                    JSONObject jo = new JSONObject(result);
                    // Three cases leave gpid empty: a local error object from URLConnectionHelper,
                    // a reply without gpid, and a non-JSON reply, which lands in the catch.
                    if (URLConnectionHelper.getLocalError(jo) == 0) {
                        gpid = jo.optString("gpid");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "bad reply: " + result);
                }
                if (gpid.isEmpty()) {
                    Log.w(TAG, "no google account id: " + result);
                } else {
                    // commit blocks until the value is written, so it is stored before the login
                    // check below starts.
                    getSharedPreferences("gpid", Context.MODE_PRIVATE).edit().putString("gpid", gpid).commit();
                    // A fresh GoogleAccountLogin is made when Platform holds none.
                    GoogleAccountLogin login = Platform.googleAccountLogin();
                    if (login == null) {
                        login = new GoogleAccountLogin();
                    }
                    login.isLogin();
                }
                // Reached on every outcome of the exchange, including a bad or empty reply.
                finish();
            }
        });
    }
}
