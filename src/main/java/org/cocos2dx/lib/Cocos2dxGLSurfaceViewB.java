/*
 * Forwards lifecycle, touch, resize and key events from a MyGLSurfaceView subclass to the single
 * shared Cocos2dxGLSurfaceView and its renderer, with resume and pause handled through queued
 * events.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class Cocos2dxGLSurfaceViewB extends MyGLSurfaceView{

    public Cocos2dxGLSurfaceViewB(Context context) {
        super(context);
    }
    
    public Cocos2dxGLSurfaceViewB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // The renderer's resume handler is queued only after the base class has resumed.
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
				Cocos2dxGLSurfaceView.getInstance().mCocos2dxRenderer.handleOnResume();
            }
        });
    }

    @Override
    public void onPause() {
        // The renderer's pause handler is queued before the base class pauses.
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
            	Cocos2dxGLSurfaceView.getInstance().mCocos2dxRenderer.handleOnPause();
            }
        });
        
        super.onPause();
    }
	
    @Override
    public boolean onTouchEvent(final MotionEvent pMotionEvent) {
    	return Cocos2dxGLSurfaceView.getInstance().onTouchEvent(pMotionEvent);
    }
    
    /**
     * Passes the new surface size on to the shared renderer.
     */
	@Override
    protected void onSizeChanged(final int pNewSurfaceWidth, final int pNewSurfaceHeight, final int pOldSurfaceWidth, final int pOldSurfaceHeight) {
   	// Skipped when a layout editor draws the view, so no size reaches the renderer there.
   	if(!isInEditMode()) {
	    	Cocos2dxGLSurfaceView.getInstance().mCocos2dxRenderer.setScreenWidthAndHeight(pNewSurfaceWidth, pNewSurfaceHeight);
	    }
    }

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		// Consumed when the shared view handles the key; otherwise the base class handles it.
		return Cocos2dxGLSurfaceView.getInstance().onKeyDown(pKeyCode, pKeyEvent) ? true	: super.onKeyDown(pKeyCode, pKeyEvent);
	}
}
