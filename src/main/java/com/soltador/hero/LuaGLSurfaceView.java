/*
 * Subclasses the Cocos2d-x GL surface view without adding any behavior.
 */
package com.soltador.hero;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class LuaGLSurfaceView extends Cocos2dxGLSurfaceView{

	/**
	 * Passes both arguments unchanged to the parent constructor.
	 */
	public LuaGLSurfaceView(Context context, int format) {
		super(context, format);
	}
}
