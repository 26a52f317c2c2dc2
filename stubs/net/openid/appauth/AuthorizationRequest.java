// Stand-in for AppAuth's AuthorizationRequest: the request's parameters and the authorization URI they make.
package net.openid.appauth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationRequest {
    private final AuthorizationServiceConfiguration configuration;
    private final String clientId;
    private final String responseType;
    private final Uri redirectUri;
    private final String scope;
    private final String loginHint;

    private AuthorizationRequest(Builder b) {
        configuration = b.configuration;
        clientId = b.clientId;
        responseType = b.responseType;
        redirectUri = b.redirectUri;
        scope = b.scope;
        loginHint = b.loginHint;
    }

    /**
     * The URI carries only client_id, response_type, redirect_uri, scope and login_hint, while
     * AppAuth also adds a generated state and a PKCE code challenge by default.
     */
    public Uri toUri() {
        Uri.Builder uri = configuration.authorizationEndpoint.buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("redirect_uri", redirectUri.toString());
        if (scope != null) {
            uri.appendQueryParameter("scope", scope);
        }
        if (loginHint != null) {
            uri.appendQueryParameter("login_hint", loginHint);
        }
        return uri.build();
    }

    public String jsonSerializeString() {
        JSONObject json = new JSONObject();
        try {
            json.put("configuration", configuration.toJson());
            json.put("clientId", clientId);
            json.put("responseType", responseType);
            json.put("redirectUri", redirectUri.toString());
            json.putOpt("scope", scope);
            json.putOpt("loginHint", loginHint);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static class Builder {
        private final AuthorizationServiceConfiguration configuration;
        private final String clientId;
        private final String responseType;
        private final Uri redirectUri;
        private String scope;
        private String loginHint;

        /**
         * The arguments are taken unchecked here, while AppAuth's builder rejects a null or empty
         * client id, response type or redirect URI.
         */
        public Builder(AuthorizationServiceConfiguration configuration, String clientId, String responseType,
                Uri redirectUri) {
            this.configuration = configuration;
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder setLoginHint(String loginHint) {
            this.loginHint = loginHint;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(this);
        }
    }
}
