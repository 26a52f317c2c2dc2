// Stand-in for Play services' GoogleApiAvailability: Play services are missing (SERVICE_MISSING) unless a test
// calls setTestAvailable(true).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static volatile boolean testAvailable;

    private GoogleApiAvailability() {}

    /** Test hook: whether Play services are present. */
    public static void setTestAvailable(boolean available) {
        testAvailable = available;
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return testAvailable ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** A missing Play services can be installed by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}
