package com.sdk.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.soltador.u3dplugin.LoginDataStorage;

/**
 * The Play games sign-in: with Play services present it starts the sign-in screen for a result and
 * reports onSignInSucceeded (LoginDataStorage.googlePlayID set from the result's "playerId") or
 * onSignInFailed to the listener; without Play services it reports onSignInFailed at once.
 */
public class GameHelper {
    private static final String TAG = "GameHelper";
    public static final int RC_SIGN_IN = 9001;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_PLAYER_ID = "playerId";

    private final Activity mActivity;
    private Platform.U3DBridgeListener mListener;
    private boolean mDebugLog = false;

    /** clientsToUse: which game clients to sign in to (only the games client is used here). */
    public GameHelper(Activity activity, int clientsToUse) {
        // clientsToUse is not stored or read; only the activity is kept.
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    /**
     * A null listener is allowed; sign-in results are then dropped, apart from
     * LoginDataStorage.googlePlayID being set.
     */
    public void setup(Platform.U3DBridgeListener listener) {
        mListener = listener;
    }

    /**
     * Both failure paths call onSignInFailed synchronously, before this method returns; success
     * only ever arrives later through onActivityResult.
     */
    public void beginUserInitiatedSignIn() {
        debugLog("beginUserInitiatedSignIn");
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity) != ConnectionResult.SUCCESS) {
            debugLog("Play services not available");
            signInFailed();
            return;
        }
        try {
            mActivity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
        } catch (ActivityNotFoundException e) {
            debugLog("no sign-in screen: " + e);
            signInFailed();
        }
    }

    public void onStop() {
        debugLog("onStop");
    }

    /**
     * Must be forwarded from the activity. Results with other request codes are ignored, so the
     * activity can pass every result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        String playerId = data == null ? null : data.getStringExtra(EXTRA_PLAYER_ID);
        // RESULT_OK without a non-empty playerId extra still counts as a failure. The id is stored
        // before the listener runs, so onSignInSucceeded can read it.
        if (resultCode == Activity.RESULT_OK && playerId != null && !playerId.isEmpty()) {
            debugLog("signed in: " + playerId);
            LoginDataStorage.googlePlayID = playerId;
            if (mListener != null) {
                mListener.onSignInSucceeded();
            }
        } else {
            debugLog("sign-in failed, result " + resultCode);
            signInFailed();
        }
    }

    private void signInFailed() {
        if (mListener != null) {
            mListener.onSignInFailed();
        }
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
