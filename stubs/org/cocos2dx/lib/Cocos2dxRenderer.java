// Stand-in for the Cocos2d-x engine's Cocos2dxRenderer (the native game library can't run here): logs what it would pass to the engine.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxRenderer {
    private static final String TAG = "Cocos2dxRenderer";

    public void handleOnResume() {
        // Only logs, unlike the engine's native resume.
        Log.i(TAG, "handleOnResume");
    }

    public void handleOnPause() {
        Log.i(TAG, "handleOnPause");
    }

    public void setScreenWidthAndHeight(int width, int height) {
        Log.i(TAG, "setScreenWidthAndHeight " + width + "x" + height);
    }
}
