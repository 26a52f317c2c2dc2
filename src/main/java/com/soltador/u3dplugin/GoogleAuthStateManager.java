/*
 * Holds one AuthState in memory, loaded lazily from the "AuthState" preferences as JSON, and
 * writes every replacement back. getCurrent and replace are synchronized on the shared instance,
 * so a read and a write never interleave.
 */
package com.soltador.u3dplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/** Keeps the AppAuth state of the Google account login in the app's preferences. */
public class GoogleAuthStateManager {
    private static final String TAG = "GoogleAuthStateManager";
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static GoogleAuthStateManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private AuthState mCurrent;

    private GoogleAuthStateManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized GoogleAuthStateManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The instance is bound to the application context; a different application context
        // replaces it, and its cached state is dropped.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new GoogleAuthStateManager(app);
        }
        return sInstance;
    }

    public synchronized AuthState getCurrent() {
        if (mCurrent == null) {
            String json = mPrefs.getString(KEY_STATE, null);
            if (json != null) {
                try {
                    // If the JSON is unreadable, mCurrent stays null and a new empty AuthState is
                    // used; that new state is stored only on the next replace.
                    mCurrent = AuthState.jsonDeserialize(json);
                } catch (JSONException e) {
                    Log.w(TAG, "stored auth state unreadable, starting afresh: " + e);
                }
            }
            if (mCurrent == null) {
                mCurrent = new AuthState();
            }
        }
        return mCurrent;
    }

    public synchronized void replace(AuthState state) {
        // The new state is written before the in-memory state is swapped, and commit is
        // synchronous.
        mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
        mCurrent = state;
    }
}
