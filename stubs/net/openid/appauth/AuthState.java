// Stand-in for AppAuth's AuthState: the service configuration and the last authorization answer, kept as JSON.
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthState {
    private AuthorizationServiceConfiguration config;
    private AuthorizationResponse lastAuthorizationResponse;

    public AuthState() {}

    public AuthState(AuthorizationServiceConfiguration config) {
        this.config = config;
    }

    public AuthorizationServiceConfiguration getAuthorizationServiceConfiguration() {
        return config;
    }

    /**
     * This stub always gives null because it records no registration, while AppAuth gives the last
     * one recorded.
     */
    public RegistrationResponse getLastRegistrationResponse() {
        return null;
    }

    /** Keeps the answer of an authorization; a failed one (ex set) leaves no authorization. */
    public void update(AuthorizationResponse response, AuthorizationException ex) {
        lastAuthorizationResponse = ex == null ? response : null;
    }

    /**
     * Only the configuration and the code are written, so a deserialized state has no tokens,
     * unlike AppAuth's.
     */
    public String jsonSerializeString() {
        JSONObject json = new JSONObject();
        try {
            if (config != null) {
                json.put("config", config.toJson());
            }
            if (lastAuthorizationResponse != null) {
                json.put("authorizationCode", lastAuthorizationResponse.authorizationCode);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static AuthState jsonDeserialize(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        AuthState state = new AuthState();
        if (json.has("config")) {
            state.config = AuthorizationServiceConfiguration.fromJson(json.getJSONObject("config"));
        }
        if (json.has("authorizationCode")) {
            state.lastAuthorizationResponse = new AuthorizationResponse(json.getString("authorizationCode"));
        }
        return state;
    }
}
