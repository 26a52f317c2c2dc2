// Stand-in for the older Facebook SDK's com.facebook.AppEventsLogger: only takes the call.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "activateApp " + applicationId);
    }
}
