// Stand-in for the Facebook SDK's LoginManager (the real SDK can't run here): a login starts the login screen for a
// result (nothing here handles it), and CallbackManager.onActivityResult hands that result back here. A result with
// RESULT_OK signs in the user a test has set (setTestUser), and the user's Profile follows; any other result, or no
// such user, ends the login cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static final String ACTION_LOG_IN = "com.facebook.login.LOG_IN";
    private static final int REQUEST_LOG_IN = 7301;
    private static final LoginManager instance = new LoginManager();
    private static String testUserId;
    private static String testName;

    private FacebookCallback<LoginResult> callback;
    private Collection<String> permissions;

    private LoginManager() {}

    /** Test hook: the user a login signs in (null id: nobody). */
    public static void setTestUser(String userId, String name) {
        testUserId = userId;
        testName = name;
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored here; the SDK registers the callback with it.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = permissions;
        activity.startActivityForResult(new Intent(ACTION_LOG_IN), REQUEST_LOG_IN);
    }

    /** Called by CallbackManager.onActivityResult; false when the result is not the login screen's. */
    public boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_LOG_IN || callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || testUserId == null) {
            callback.onCancel();
            return true;
        }
        final String name = testName;
        AccessToken token = new AccessToken(testUserId, permissions);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(null);
        callback.onSuccess(new LoginResult(token));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Profile.setCurrentProfile(new Profile(name));
            }
        });
        return true;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
