// Stand-in for Unity's exported base screen UnityPlayerNativeActivity (the engine can't run here): a plain screen that becomes the current activity.
package com.soltador.herodev;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
