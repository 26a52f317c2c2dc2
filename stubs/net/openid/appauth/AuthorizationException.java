// Stand-in for AppAuth's AuthorizationException: why an authorization failed; it travels in the completion intent.
package net.openid.appauth;

import android.content.Intent;

/**
 * This one carries only a message, while AppAuth's exception also has a type and an error code.
 */
public class AuthorizationException extends Exception {
    static final String EXTRA_EXCEPTION = "authorizationFailure";

    AuthorizationException(String reason) {
        super(reason);
    }

    public static AuthorizationException fromIntent(Intent data) {
        String reason = data == null ? null : data.getStringExtra(EXTRA_EXCEPTION);
        return reason == null ? null : new AuthorizationException(reason);
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_EXCEPTION, getMessage());
    }
}
