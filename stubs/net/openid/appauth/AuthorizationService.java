// Stand-in for AppAuth's AuthorizationService (no browser or Google sign-in here): an authorization request opens
// nothing and is cancelled (the cancel intent is sent, or without one the completion intent carrying an
// AuthorizationException); after setTestCode the completion intent carries that authorization code.
package net.openid.appauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

public class AuthorizationService {
    private static String testCode;

    private final Context context;
    private boolean disposed;

    /**
     * The configuration is ignored here, while AppAuth uses it to choose the browser and open
     * connections.
     */
    public AuthorizationService(Context context, AppAuthConfiguration configuration) {
        this.context = context;
    }

    /** Test hook: the authorization code the next requests answer (null: they are cancelled). */
    public static void setTestCode(String code) {
        testCode = code;
    }

    public CustomTabsIntent.Builder createCustomTabsIntentBuilder(Uri... possibleUris) {
        checkNotDisposed();
        return new CustomTabsIntent.Builder();
    }

    public void performAuthorizationRequest(final AuthorizationRequest request, final PendingIntent completedIntent,
            final PendingIntent canceledIntent, CustomTabsIntent customTabsIntent) {
        checkNotDisposed();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("AppAuth", "authorization request " + request.toUri());
                try {
                    if (testCode != null) {
                        completedIntent.send(context, 0, new AuthorizationResponse(testCode).toIntent());
                    } else if (canceledIntent != null) {
                        canceledIntent.send();
                    } else {
                        completedIntent.send(context, 0, new AuthorizationException("nobody signed in").toIntent());
                    }
                } catch (PendingIntent.CanceledException e) {
                    Log.w("AppAuth", "could not send the authorization result", e);
                }
            }
        });
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("this service was disposed of");
        }
    }
}
