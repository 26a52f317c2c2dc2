// Stand-in for the Cocos2d-x engine's Cocos2dxHelper (the Lua side can't run here): calls into Lua only log what they carry.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";
    public static Context sContext;
    public static boolean isAppForAmazon;
    public static int iSoundSwitch = 1;
    public static Cocos2dxMusic sCocos2dMusic;
    public static Cocos2dxSound sCocos2dSound;

    public static boolean isAmazonApp() {
        return isAppForAmazon;
    }

    public static void fullScreen() {
        if (!(sContext instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) sContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void notifyPayResult() {
        Log.i(TAG, "Lua notifyPayResult()");
    }

    public static void onFacebookConnectComplete(boolean success, String token, long expires) {
        Log.i(TAG, "Lua onFacebookConnectComplete(" + success + ", " + token + ", " + expires + ")");
    }
}
