// Stand-in for AppAuth's AuthorizationException: why an authorization failed; it travels in the completion intent.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationException extends Exception {
    static final String EXTRA_EXCEPTION = "net.openid.appauth.AuthorizationException";
    static final int TYPE_GENERAL_ERROR = 0;
    static final int CODE_USER_CANCELED = 1;
    static final int CODE_NETWORK_ERROR = 3;

    public final int type;
    public final int code;

    AuthorizationException(int type, int code, String errorDescription) {
        super(errorDescription);
        this.type = type;
        this.code = code;
    }

    public static AuthorizationException fromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_EXCEPTION);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new AuthorizationException(o.getInt("type"), o.getInt("code"), o.optString("errorDescription", null));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Intent contains malformed exception data", e);
        }
    }

    Intent toIntent() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            o.put("code", code);
            o.put("errorDescription", getMessage());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Intent().putExtra(EXTRA_EXCEPTION, o.toString());
    }

    @Override
    public String toString() {
        return "AuthorizationException: type " + type + ", code " + code + ", " + getMessage();
    }
}
