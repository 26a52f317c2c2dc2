// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine and its Lua scripts can't run here): sets up the helper, the sound objects and an empty game surface.
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sContext = this;
        Cocos2dxHelper.sCocos2dMusic = new Cocos2dxMusic(this);
        Cocos2dxHelper.sCocos2dSound = new Cocos2dxSound(this);
    }

    // Looks for the expansion file (OBB) that carries the game's resources.
    public void checkObb() {
        File dir = getObbDir();
        String[] names = dir == null ? null : dir.list();
        Log.i(TAG, "checkObb: " + (names == null || names.length == 0 ? "no expansion file" : names[0]));
    }

    // Puts the game's surface on screen; the engine would start the Lua scripts on it.
    public void doInit() {
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this, PixelFormat.RGBA_8888);
        setContentView(mGLSurfaceView);
        Log.i(TAG, "doInit");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
        }
    }

    public void onSignInFailed() {
        Log.i(TAG, "onSignInFailed");
    }

    public void onSignInSucceeded() {
        Log.i(TAG, "onSignInSucceeded");
    }
}
