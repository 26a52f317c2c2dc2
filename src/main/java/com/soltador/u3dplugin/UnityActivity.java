/*
 * Base Unity player activity that sets up the platform layer in onCreate and registers itself as
 * its bridge listener. Dialog requests from the bridge are wrapped in messages and sent to a
 * UnityHandler, not shown directly. Stop and activity-result events go to the platform game helper
 * unless the platform reports an Amazon build. The static context and backup manager are filled in
 * by onCreate, so before the first onCreate getContext returns null and notifyBackup does nothing.
 */
package com.soltador.u3dplugin;

import com.sdk.platform.UnityHandler;
import com.sdk.platform.Platform;
import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

@SuppressLint("NewApi")
public abstract class UnityActivity extends UnityPlayerActivity implements Platform.U3DBridgeListener {
    private final static String TAG = "hero";

    private UnityHandler mHandler;

    public boolean isInited = false;
    /**
     * Holds the most recently created instance, so static callers can get a Context without a
     * reference to the activity.
     */
    private static Context sContext = null;

    private static BackupManager mBackupManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "UnityActivity onCreate()");
        super.onCreate(savedInstanceState);   
        sContext = this;
        mHandler = new UnityHandler(this);
        mBackupManager = new BackupManager(this);
        // isInited becomes true only after Platform.init returns, and onStop relies on that flag
        // before calling the game helper.
        Platform.init(this, this);
        isInited = true;
        // crash统计
        CrashHandler.getInstance().init(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key is only logged; the event still reaches the Unity player through super.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Log.e(TAG, "onKeyDown key " + keyCode);
    	}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!this.isInited){
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if(!this.isInited){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Full screen is requested again each time the activity becomes visible.
        Platform.fullScreen();
        
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both conditions must hold: initialization finished and not an Amazon build.
        if(this.isInited){
            if(!Platform.isAmazonApp()){
                Platform.gameHelper().onStop();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike onStop, this forwarding does not check isInited.
        if(!Platform.isAmazonApp())
            Platform.gameHelper().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void showDialog(String pTitle, String pMessage) {
        // The title and message travel as one DialogMessage under HANDLER_SHOW_DIALOG, and
        // mHandler decides how to display it.
        Message msg = new Message();
        msg.what = UnityHandler.HANDLER_SHOW_DIALOG;
        msg.obj = new UnityHandler.DialogMessage(pTitle, pMessage);
        mHandler.sendMessage(msg);
    }


    
    @Override
    public void showConfirmDialog(final String pTitle, final String pMessage, final String pButtonText, final DialogInterface.OnClickListener callback) {
    	 Log.i(TAG, "unityActivity.java showConfirmDialog(), pMessage: " + pMessage);
        Message msg = new Message();
        msg.what = UnityHandler.HANDLER_SHOW_CONFIRM_DIALOG;
        // Same path as showDialog, but the message also carries the button text and the click
        // callback.
        msg.obj = new UnityHandler.DialogMessage(pTitle, pMessage, pButtonText, callback);
        mHandler.sendMessage(msg);
    }

    @Override
    public void showEditTextDialog(final String pTitle, final String pMessage,
            final int pInputMode, final int pInputFlag, final int pReturnType,
            final int pMaxLength) {

    }

    public static Context getContext() {
        return sContext;
    }
    public static void notifyBackup()
    {
    	// Calling dataChanged tells Android's backup service that app data changed so it can
    	// schedule a backup; before onCreate the call is skipped.
    	if ( mBackupManager != null )
    	{
    		Log.d(TAG, "mBackupManager.dataChanged ");
    		mBackupManager.dataChanged();
    	}
    }

}
