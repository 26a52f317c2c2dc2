/*
 * Runs an OAuth authorization-code login through AppAuth and keeps a cached account id in
 * preferences. GoogleAccountLogin(Activity) must be called first: it sets up the executor, state
 * manager and configuration. Next, initializeAppAuth either reuses a stored service configuration
 * or fetches one, and initializeClient posts initializeAuthRequest to the UI thread. That method
 * builds the request, warms a Custom Tabs intent on the single-thread executor, then queues
 * doAuth, which waits on the latch and launches the browser flow with completion sent to
 * GoogleAuthCompletionActivity. Separately, isLogin, loginSuccess and doLogout keep the "gpid"
 * value, LoginDataStorage.googlePlayID and the Login callback in step.
 */
package com.soltador.u3dplugin;

import com.sdk.platform.PaymentProgressDialog;
import com.sdk.platform.Platform;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;

public class GoogleAccountLogin {
    static final String TAG = "tttt";
    public static final String GOOGLE_LOGIN_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static String strGoogleAccountLoginURL = "https://game.example/index.php?r=hero/Google";

    /**
     * Holds the dialog only while one is shown; the dismiss listener and removeProgressDlg reset
     * it to null.
     */
    private PaymentProgressDialog _progressDlg = null;

    // 是否加载Web页面完成
    public boolean isPageFinished = false;

    /**
     * Filled from the cached "gpid" by isLogin and written back to the cache by loginSuccess.
     */
    public String googlePlusID = ""; // Google - Account ID.
    public String googleName = ""; // Google - Account Name.
    /**
     * Set by GoogleAccountLogin(Activity) and used to build the AuthorizationService, to post work
     * to the UI thread and to own the progress dialog.
     */
    public Activity activity;

    @WorkerThread
    private void doAuth() {
        try {
            // The warm-up task is queued ahead of this one on the same single-thread executor, so
            // the latch has normally been counted down already; on interrupt the call still goes
            // ahead with whatever mAuthIntent holds.
            mAuthIntentLatch.await();
        } catch (InterruptedException ex) {
            Log.w(TAG, "Interrupted while waiting for auth intent");
        }

        // The authorization result is delivered to GoogleAuthCompletionActivity through this
        // PendingIntent with request code 0; it stays mutable so the answer can be added to it.
        Intent completionIntent = new Intent(UnityPlayer.currentActivity, GoogleAuthCompletionActivity.class);

        mAuthService.performAuthorizationRequest(
                mAuthRequest.get(),
                PendingIntent.getActivity(UnityPlayer.currentActivity, 0, completionIntent, PendingIntent.FLAG_MUTABLE),
                null,
                mAuthIntent.get());
    }

    /**
     * The order matters. The warm-up task reads both mAuthRequest and mAuthService, so both must
     * be set first. The latch must be reset by warmUpBrowser before doAuth waits on it; doAuth
     * waits on the executor, after the warm-up, so the UI thread never waits.
     */
    @MainThread
    private void  initializeAuthRequest() {
        createAuthRequest(getLoginHint());
        // The previous service is disposed before it is replaced so that its resources are
        // released.
        if (mAuthService != null) mAuthService.dispose();
        mAuthService = createAuthorizationService();
        warmUpBrowser();
        displayAuthOptions();
        // Queued after the warm-up task on the same single-thread executor, so doAuth starts only
        // after the warm-up has run.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doAuth();
            }
        });
    }

    private AuthorizationService createAuthorizationService() {
        Log.i(TAG, "Creating authorization service");
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(mBrowserMatcher);
        // The configuration's connection builder is used by AppAuth for its HTTP requests.
        builder.setConnectionBuilder(mConfiguration.getConnectionBuilder());
        return new AuthorizationService(activity, builder.build());
    }

    @MainThread
    private void displayAuthOptions() {
        AuthState state = mAuthStateManager.getCurrent();
        AuthorizationServiceConfiguration config = state.getAuthorizationServiceConfiguration();
        String authEndpointStr;
        // discoveryDoc is set when the configuration came from fetchFromIssuer and is null when it
        // was built from static endpoints; this method only logs the result.
        if (config.discoveryDoc != null) {
            authEndpointStr = "Discovered auth endpoint: \n";
        } else {
            authEndpointStr = "Static auth endpoint: \n";
        }
        authEndpointStr += config.authorizationEndpoint;
        Log.d("authEndpointStr", authEndpointStr);

        if (state.getLastRegistrationResponse() != null) {

        } else {

        }
        Log.d("clientIdStr", authEndpointStr);
    }

    private void warmUpBrowser() {
        // A fresh latch for each request makes doAuth wait on this warm-up rather than on an older
        // count.
        mAuthIntentLatch = new CountDownLatch(1);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Warming up browser instance for auth request");
                Log.d("warmUpBrowser", "jsonSerializeString" + mAuthRequest.get().jsonSerializeString());
                Log.d("warmUpBrowser", "toUri" + mAuthRequest.get().toUri());

                CustomTabsIntent.Builder intentBuilder =
                        mAuthService.createCustomTabsIntentBuilder(mAuthRequest.get().toUri());
                mAuthIntent.set(intentBuilder.build());
                // Counted down only after the intent is set, so doAuth never reads an intent left
                // over from an older request.
                mAuthIntentLatch.countDown();
            }
        });
    }

    private void createAuthRequest(@Nullable String loginHint) {
        Log.i(TAG, "Creating auth request for login hint: " + loginHint);
        // Response type "code" selects the authorization-code flow. The service configuration must
        // already be in the state manager, which initializeAppAuth ensures before this can run.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                mClientId.get(),
                "code",
                mConfiguration.getRedirectUri())
                .setScope(mConfiguration.getScope());

        // The hint is added only when it is not empty.
        if (!TextUtils.isEmpty(loginHint)) {
            authRequestBuilder.setLoginHint(loginHint);
        }

        mAuthRequest.set(authRequestBuilder.build());
    }

    private String getLoginHint() {
        return "Amazon Login";
    }

    /**
     * Unlike a constructor, this can be called again: shutdown stops the old executor from taking
     * new work, but lets tasks already queued on it finish.
     */
    protected void GoogleAccountLogin(Activity activity) {
        Log.d(TAG, "GoogleAccountLogin GoogleAccountLogin()");

        this.activity = activity;

        if (mExecutor != null) mExecutor.shutdown();
        mExecutor = Executors.newSingleThreadExecutor();
        mAuthStateManager = GoogleAuthStateManager.getInstance(activity);
        mConfiguration = GoogleAuthConfiguration.getInstance(activity);

        initializeAppAuth();
    }

    public void debug() {

    }

    private AtomicReference<String> mClientId;
    private AtomicReference<AuthorizationRequest> mAuthRequest;
    private AtomicReference<CustomTabsIntent> mAuthIntent;
    private CountDownLatch mAuthIntentLatch;
    private BrowserMatcher mBrowserMatcher;
    private ExecutorService mExecutor;
    private GoogleAuthStateManager mAuthStateManager;
    private AuthorizationService mAuthService;
    private GoogleAuthConfiguration mConfiguration;
    private static final String EXTRA_FAILED = "failed";

    {
        mClientId = new AtomicReference<>();
        mAuthRequest = new AtomicReference<>();
        mAuthIntent = new AtomicReference<>();
        mAuthIntentLatch = new CountDownLatch(1);
        mBrowserMatcher = AnyBrowserMatcher.INSTANCE;
    }

    /**
     * A non-empty cached id counts as logged in and goes through loginSuccess, which stores the
     * same value again and fires the Login callback; an empty id returns false and changes
     * nothing.
     */
    public boolean isLogin() {
        Log.d(TAG, "GoogleAccountLogin isLogin()");

        // 读取缓存的 google playid
        SharedPreferences sp = Platform.getSharedPreferences("gpid");
        String gpid = sp.getString("gpid", "");
        Log.d(TAG, "Login gpid is: " + gpid);

        if (!"".equals(gpid)) {
            // 有 google playid
            googlePlusID = gpid;
            loginSuccess();
            return true;
        }

        return false;
    }

    public void doLogout() {
        Log.d(TAG, "GoogleAccountLogin doLogout()");

        // 清除游戏使用的变量
        LoginDataStorage.googlePlayID = "";

        // 清除缓存
        SharedPreferences sp = Platform.getSharedPreferences("gpid");
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("gpid", "");
        editor.commit();

        // 清除Cookie
        Login login = new Login();
        // The same callback as on success runs here, after the id has been cleared.
        login.googlePlayLoginSuccess();
        CookieManager.getInstance().removeAllCookie();
    }

    private void loginSuccess() {
        Log.d(TAG, "loginSuccess, google_plus_id: " + googlePlusID);

        // Set before the Login callback runs, so the callback sees the new id.
        LoginDataStorage.googlePlayID = googlePlusID;

        // 记录到缓存
        SharedPreferences sp = Platform.getSharedPreferences("gpid");
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("gpid", googlePlusID);
        editor.commit();

        Login login = new Login();
        login.googlePlayLoginSuccess();
    }

    @WorkerThread
    private void initializeAppAuth() {
        Log.d(TAG, "GoogleAccountLogin initializeAppAuth()");

        // A configuration already stored in the auth state skips the network fetch.
        if (mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() != null) {
            Log.i(TAG, "auth config already established");
            initializeClient();
            return;
        }
        // Without a stored configuration or a discovery URI, the flow only logs here and goes no
        // further.
        if (mConfiguration.getDiscoveryUri() == null) {
            Log.i(TAG, "GoogleAuthConfiguration readConfiguration getDiscoveryUri is null.");
            Log.d(TAG, "getAuthEndpointUri : " + mConfiguration.getAuthEndpointUri());
            Log.d(TAG, "getAuthEndpointUri : " + mConfiguration.getTokenEndpointUri());
        } else {
            Log.i(TAG, "Retrieving OpenID discovery doc");
            Uri issuerUri = Uri.parse("https://accounts.google.com");
            // The fetch uses this fixed issuer, not getDiscoveryUri, which only decides whether a
            // fetch happens. The callback runs asynchronously; on failure it only logs and the
            // flow stops.
            AuthorizationServiceConfiguration.fetchFromIssuer(
                    issuerUri,
                    new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                        @Override
                        public void onFetchConfigurationCompleted(
                                @Nullable AuthorizationServiceConfiguration serviceConfiguration,
                                @Nullable AuthorizationException ex) {
                            if (ex != null) {
                                Log.d(TAG, "Failed to retrieve configuration for " + ex);
                            } else {
                                Log.d("serviceConfiguration", serviceConfiguration.toJsonString());

                                // The new AuthState holds only the fetched configuration, which
                                // createAuthRequest reads later.
                                mAuthStateManager.replace(new AuthState(serviceConfiguration));

                                mExecutor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        initializeClient();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    private void recreateAuthorizationService() {
        Log.d(TAG, "GoogleAccountLogin recreateAuthorizationService()");

        // Clears the request and intent so later reads see null until initializeAuthRequest
        // rebuilds them.
        if (mAuthService != null) {
            Log.i(TAG, "Discarding existing AuthService instance");
            mAuthService.dispose();
        }
        mAuthService = createAuthorizationService();
        mAuthRequest.set(null);
        mAuthIntent.set(null);
    }

    @WorkerThread
    private void initializeClient() {
        Log.d(TAG, "GoogleAccountLogin initializeClient()");

        // With no client id configured, nothing further happens; otherwise initializeAuthRequest
        // is posted to the UI thread, which it requires.
        if (mConfiguration.getClientId() != null) {
            Log.i(TAG, "Using static client ID: " + mConfiguration.getClientId());
            // use a statically configured client ID
            mClientId.set(mConfiguration.getClientId());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initializeAuthRequest();
                }
            });
        }
    }

    protected void showProgressDlg() {
        // Only one dialog exists at a time, and a failure to show it is ignored.
        if (_progressDlg == null) {
            _progressDlg = new PaymentProgressDialog(activity);
            _progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    _progressDlg = null;
                }
            });

            try {
                _progressDlg.show();
            } catch (Throwable e) {

            }
        }
    }

    protected void removeProgressDlg() {
        if (_progressDlg != null) {
            try {
                _progressDlg.dismiss();
            } catch (Throwable e) {

            }
            // Reset here as well as in the dismiss listener, so the next showProgressDlg creates a
            // new dialog.
            _progressDlg = null;
        }
    }

    protected void setProgressMessage(String msg) {
        // Does nothing when no dialog is shown.
        if (_progressDlg != null) {
            _progressDlg.setMessage(msg);
        }
    }
}
