package com.soltador.u3dplugin;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push token from Play services, keeps it in the default preferences, marks
 * sentTokenToServer (false when no token came) and broadcasts registrationComplete locally.
 */
public class HcRegistrationIntentService extends IntentService {
    private static final String TAG = "HcRegIntentService";
    static final String SENDER_ID = "0";
    static final String KEY_TOKEN = "gcmToken";

    public HcRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getToken blocks on the network; IntentService runs onHandleIntent on its worker
            // thread, so that is allowed here.
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // An empty token counts as a failure, so the catch marks sentTokenToServer false
            // instead of storing "".
            if (token == null || token.isEmpty()) {
                throw new IllegalStateException("no token");
            }
            Log.i(TAG, "GCM registration token: " + token);
            // commit() writes before returning, so a screen woken by the broadcast below already
            // reads the new token and flag.
            sp.edit().putString(KEY_TOKEN, token).putBoolean(HcGCMConfig.SENT_TOKEN_TO_SERVER, true).commit();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh: " + e);
            sp.edit().putBoolean(HcGCMConfig.SENT_TOKEN_TO_SERVER, false).commit();
        }
        // Both local broadcast managers: the plugin screen listens on the support one, the SDK
        // screen on the androidx one.
        Intent done = new Intent(HcGCMConfig.REGISTRATION_COMPLETE);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
