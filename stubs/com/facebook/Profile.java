// Stand-in for the Facebook SDK's Profile: the signed-in user's profile arrives after a login, none before.
package com.facebook;

import android.util.Log;

public final class Profile {
    private static Profile current;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        // A change is judged by identity here; the SDK compares with equals.
        if (old != profile) {
            ProfileTracker.notifyChanged(old, profile);
        }
    }

    /** No network here: the profile comes only with a login (see LoginManager). */
    public static void fetchProfileForCurrentAccessToken() {
        Log.d("Profile", "fetchProfileForCurrentAccessToken: token " + (AccessToken.getCurrentAccessToken() != null));
    }

    public String getName() {
        return name;
    }
}
