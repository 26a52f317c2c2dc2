// Stand-in for AppAuth's AuthorizationServiceConfiguration: the authorization endpoint; fetching a configuration
// from an issuer (no network here) answers, on the main looper, the issuer's "authorize" path as that endpoint.
package net.openid.appauth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike AppAuth, discoveryDoc stays null even after fetchFromIssuer, and the fetch always reports
 * success with a null exception, where AppAuth reads the issuer's discovery document and can fail.
 */
public class AuthorizationServiceConfiguration {
    public interface RetrieveConfigurationCallback {
        void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration,
                AuthorizationException ex);
    }

    public final Uri authorizationEndpoint;
    public final AuthorizationServiceDiscovery discoveryDoc = null;

    AuthorizationServiceConfiguration(Uri authorizationEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
    }

    public static void fetchFromIssuer(final Uri openIdConnectIssuerUri, final RetrieveConfigurationCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFetchConfigurationCompleted(new AuthorizationServiceConfiguration(
                        openIdConnectIssuerUri.buildUpon().appendPath("authorize").build()), null);
            }
        });
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("authorizationEndpoint", authorizationEndpoint.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    static AuthorizationServiceConfiguration fromJson(JSONObject json) throws JSONException {
        return new AuthorizationServiceConfiguration(Uri.parse(json.getString("authorizationEndpoint")));
    }
}
