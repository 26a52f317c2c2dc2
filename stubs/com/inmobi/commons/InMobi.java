// Stand-in for the InMobi SDK (no ad network here): takes the call and logs it.
package com.inmobi.commons;

import android.content.Context;
import android.util.Log;

public class InMobi {
    public static void initialize(Context context, String appId) {
        Log.i("InMobi", "initialize appId=" + appId);
    }
}
