// Stand-in for the Cocos2d-x engine's Cocos2dxSound (no game audio here): logs each effect and returns its id.
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxSound {
    private int mLastId;

    public Cocos2dxSound(Context context) {
    }

    public int playEffect(String path, boolean loop) {
        Log.i("Cocos2dxSound", "playEffect " + path + (loop ? " (loop)" : ""));
        // Counts up; no sound plays.
        return ++mLastId;
    }
}
