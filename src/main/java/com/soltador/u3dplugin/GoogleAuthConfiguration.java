/*
 * Supplies one shared set of fixed AppAuth values: the Google discovery, authorization and token
 * endpoints, the app's redirect URI, the requested scopes, and the client id taken from
 * GoogleAccountLogin.
 */
package com.soltador.u3dplugin;

import android.content.Context;
import android.net.Uri;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/** The fixed settings of the Google account login (AppAuth). */
public class GoogleAuthConfiguration {
    private static GoogleAuthConfiguration sInstance;

    private final Uri mDiscoveryUri = Uri.parse("https://accounts.google.com/.well-known/openid-configuration");
    private final Uri mAuthEndpointUri = Uri.parse("https://accounts.google.com/o/oauth2/auth");
    private final Uri mTokenEndpointUri = Uri.parse("https://accounts.google.com/o/oauth2/token");
    private final Uri mRedirectUri = Uri.parse("com.soltador.hero:/oauth2redirect");

    /**
     * The context is not used. The first call makes the single instance and later calls return it;
     * the method is synchronized so two threads cannot each make one.
     */
    public static synchronized GoogleAuthConfiguration getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAuthConfiguration();
        }
        return sInstance;
    }

    /**
     * Returns the AppAuth default connection builder, with no custom connection settings.
     */
    public ConnectionBuilder getConnectionBuilder() {
        return DefaultConnectionBuilder.INSTANCE;
    }

    public Uri getDiscoveryUri() {
        return mDiscoveryUri;
    }

    public Uri getAuthEndpointUri() {
        return mAuthEndpointUri;
    }

    public Uri getTokenEndpointUri() {
        return mTokenEndpointUri;
    }

    public String getClientId() {
        return GoogleAccountLogin.GOOGLE_LOGIN_CLIENT_ID;
    }

    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    public String getScope() {
        return "openid email profile";
    }
}
