// Stand-in for the Cocos2d-x engine's Cocos2dxMusic (no game audio here): logs the background music state.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Cocos2dxMusic {
    private static final String TAG = "Cocos2dxMusic";

    public Cocos2dxMusic(Context context) {
    }

    public void pauseBackgroundMusic() {
        // Only logs; the engine's version pauses the playing track.
        Log.i(TAG, "pauseBackgroundMusic");
    }

    public void resumeBackgroundMusic() {
        Log.i(TAG, "resumeBackgroundMusic");
    }

    // Resumes a little later, once the window has its audio focus back.
    public void delayResumeBackgroundMusic() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeBackgroundMusic();
            }
        }, 500);
    }
}
