// Stand-in for Firebase's FirebaseApp (Firebase can't run here): initializing only takes the call.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {}

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
            Log.d("FirebaseApp", "initializeApp " + context.getPackageName());
        }
        return defaultApp;
    }
}
