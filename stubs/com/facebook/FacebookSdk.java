// Stand-in for the Facebook SDK's FacebookSdk: initialized once fullyInitialize() is called.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static volatile boolean initialized;

    public static void setAutoInitEnabled(boolean flag) {
        Log.d("FacebookSdk", "setAutoInitEnabled " + flag);
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
