// Stand-in for AppAuth's AuthorizationResponse: the authorization code that comes back in the completion intent.
package net.openid.appauth;

import android.content.Intent;

public class AuthorizationResponse {
    static final String EXTRA_RESPONSE = "authorizationCode";

    public final String authorizationCode;

    AuthorizationResponse(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    /**
     * Only a code extra is read, while AppAuth's intent carries the whole response as JSON.
     */
    public static AuthorizationResponse fromIntent(Intent dataIntent) {
        String code = dataIntent == null ? null : dataIntent.getStringExtra(EXTRA_RESPONSE);
        return code == null ? null : new AuthorizationResponse(code);
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_RESPONSE, authorizationCode);
    }
}
