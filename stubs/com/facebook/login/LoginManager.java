// Stand-in for the Facebook SDK's LoginManager (the real SDK can't run here): a login ends cancelled unless a test
// has called setTestUser; then it succeeds with that user's token and the user's Profile follows.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static String testToken;
    private static String testUserId;
    private static String testName;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {}

    /** Test hook: the user a login signs in (null token: nobody). */
    public static void setTestUser(String token, String userId, String name) {
        testToken = token;
        testUserId = userId;
        testName = name;
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (testToken == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                final String userId = testUserId;
                final String name = testName;
                AccessToken token = new AccessToken(testToken, userId, permissions);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(null);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Profile.setCurrentProfile(new Profile(userId, name));
                    }
                });
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
