// Stand-in for Play services' InstanceID (GCM registration): getToken throws IOException unless a test sets a token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class InstanceID {
    private static final InstanceID instance = new InstanceID();
    private static volatile String testToken;

    private InstanceID() {}

    /** Test hook: the GCM token getToken gives (null: none). */
    public static void setTestToken(String token) {
        testToken = token;
    }

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    /**
     * The main thread is allowed here; the SDK's getToken throws IOException there.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        Log.d("InstanceID", "getToken " + authorizedEntity + " " + scope);
        String token = testToken;
        if (token == null) {
            throw new IOException("no GCM token here");
        }
        return token;
    }
}
