// Stand-in for Play services' AdvertisingIdClient: throws GooglePlayServicesNotAvailableException while Play services
// are missing (GoogleApiAvailability); when present the device's id is a random UUID made once.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Info here carries only the id and lacks the library's isLimitAdTrackingEnabled; the id lasts
 * only as long as the process, not the device.
 */
public class AdvertisingIdClient {
    private static String deviceId;

    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("the advertising id is looked up off the main thread");
        }
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        synchronized (AdvertisingIdClient.class) {
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
            return new Info(deviceId);
        }
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
