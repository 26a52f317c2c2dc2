/*
 * Turns each battery broadcast into a whole-number percentage kept in the static
 * Platform.batteryLevel.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int batteryLevel = intent.getExtras().getInt("level");
        int batteryScale = intent.getExtras().getInt("scale");
        // Integer math truncates: level 37 with scale 200 gives 3700 / 200 = 18.
        Platform.batteryLevel = (batteryLevel * 100) / batteryScale;
    }
}
