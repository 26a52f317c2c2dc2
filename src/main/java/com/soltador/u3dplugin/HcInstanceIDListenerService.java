package com.soltador.u3dplugin;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class HcInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "HcInstanceIDLS";
    /**
     * A refreshed token is sent through the registration service again so the server gets the new
     * one.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        Intent intent = new Intent(this, HcRegistrationIntentService.class);
        startService(intent);
    }
}
