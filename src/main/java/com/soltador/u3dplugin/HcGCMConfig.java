/*
 * Holds two string keys and a check that Google Play services is usable in the context from
 * Platform.getContext(); the check logs the reason and returns false, or returns true.
 */
package com.soltador.u3dplugin;

import com.sdk.platform.Platform;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class HcGCMConfig {
    public final static String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public final static String REGISTRATION_COMPLETE = "registrationComplete";

    public static boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable (Platform.getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            // A user-resolvable error is only logged with its code; no resolution dialog is shown.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.e("GoogleAPI", "error: " + resultCode);
            } else {
                Log.i("GoogleAPI", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
