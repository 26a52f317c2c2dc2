// Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView (no GL renderer runs here): keeps the last touch time and hands pause/resume to the renderer.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static Cocos2dxGLSurfaceView sInstance;
    public static long m_touchTime = System.currentTimeMillis();
    public Cocos2dxRenderer mCocos2dxRenderer = new Cocos2dxRenderer();

    public Cocos2dxGLSurfaceView(Context context, int format) {
        super(context);
        getHolder().setFormat(format);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    // No GL thread is started (no renderer is set on the GLSurfaceView), so these go straight to the renderer.
    @Override
    public void onResume() {
        mCocos2dxRenderer.handleOnResume();
    }

    @Override
    public void onPause() {
        mCocos2dxRenderer.handleOnPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reach no renderer here, while the engine's view queues them to the GL thread.
        m_touchTime = System.currentTimeMillis();
        return true;
    }
}
