// Stand-in for AppAuth's AuthorizationServiceConfiguration: the endpoints; fetching them from an issuer fails
// (no network here) with a network AuthorizationException on the main looper.
package net.openid.appauth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationServiceConfiguration {
    public interface RetrieveConfigurationCallback {
        void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration,
                AuthorizationException ex);
    }

    public final Uri authorizationEndpoint;
    public final Uri tokenEndpoint;
    public final AuthorizationServiceDiscovery discoveryDoc = null;

    public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
    }

    public static void fetchFromIssuer(final Uri openIdConnectIssuerUri, final RetrieveConfigurationCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFetchConfigurationCompleted(null, new AuthorizationException(
                        AuthorizationException.TYPE_GENERAL_ERROR, AuthorizationException.CODE_NETWORK_ERROR,
                        "Network error fetching " + openIdConnectIssuerUri));
            }
        });
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("authorizationEndpoint", authorizationEndpoint.toString());
            json.put("tokenEndpoint", tokenEndpoint.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    static AuthorizationServiceConfiguration fromJson(JSONObject json) throws JSONException {
        return new AuthorizationServiceConfiguration(Uri.parse(json.getString("authorizationEndpoint")),
                Uri.parse(json.getString("tokenEndpoint")));
    }
}
