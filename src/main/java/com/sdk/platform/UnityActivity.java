/*
 * Hosts the Unity player and connects it to Platform. onCreate stores this activity as a static
 * context, creates the UnityHandler and a BackupManager, initializes Platform with this activity
 * as both context and bridge listener, sets isInited, and then installs the crash handler.
 * Lifecycle and result callbacks forward to Platform: onStart may recheck permissions and
 * reapplies full screen, and onActivityResult feeds the game helper and photo results. Bridge
 * dialog requests are posted to UnityHandler. The static getContext and notifyBackup depend on
 * onCreate having run; before that they return null or do nothing.
 */
package com.sdk.platform;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

public abstract class UnityActivity extends UnityPlayerActivity implements Platform.U3DBridgeListener {

    private static final String TAG = "platformsdk";
    /**
     * Static and replaced on every onCreate, so it refers to the most recently created instance.
     */
    private static Context sContext;
    /**
     * Becomes true only after Platform.init returns in onCreate.
     */
    public boolean isInited = false;
    private static BackupManager mBackupManager;

    private UnityHandler mHandler;

    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "UnityActivity onCreate()");
        super.onCreate(savedInstanceState);
        sContext = this;
        mHandler = new UnityHandler(this);
        mBackupManager = new BackupManager(this);
        // Passing this twice makes the activity both Platform's context and its U3DBridgeListener,
        // which receives the dialog calls below.
        Platform.init(this, this);
        isInited = true;

        //初始化捕获错误上报信息
        CrashHandler.getInstance().init(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult:" + requestCode);
        // Only the permission request is answered here; results for other codes are ignored. An
        // empty grantResults, from a cancelled request, counts as a denial.
        if (requestCode == Platform.PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, so if several permissions were requested, the rest
            // do not affect this branch.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Platform.afterPermissionGranted();
            } else {
                Platform.popupPermissionMessage("We needs to confirm your device ID to ensure the security of the account. Please turn on the phone permissions and storage permissions in the \"Settings-App permissions\" to log in our game.", "Setting", "");
            }
        }
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e(TAG, "onKeyDown key " + keyCode);
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void onResume() {
        super.onResume();
        if (!isInited) {
            return;
        }
    }

    protected void onPause() {
        super.onPause();
        if (!isInited) {
            return;
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected void onStart() {
        super.onStart();

        // When Platform's isGotoSettingPage flag is set, permissions are checked again on every
        // start. Full screen is reapplied on each start either way.
        if (Platform.isGotoSettingPage) {
            Platform.checkPermission();
        }
        Platform.fullScreen();
    }

    protected void onStop() {
        super.onStop();
        if (!isInited) {
            return;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The game helper is skipped on Amazon builds and whenever Platform has none. Photo
        // results are forwarded in every case.
        if (!Platform.isAmazonApp()) {
            if (Platform.gameHelper() != null) {
                Platform.gameHelper().onActivityResult(requestCode, resultCode, data);
            }
        }

        Platform.onPhotoActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void showDialog(String pTitle, String pMessage) {
        // Dialogs are handed to UnityHandler as messages rather than built here, since these
        // bridge calls can arrive off the UI thread.
        Message msg = new Message();
        msg.what = UnityHandler.HANDLER_SHOW_DIALOG;
        msg.obj = new UnityHandler.DialogMessage(pTitle, pMessage);

        mHandler.sendMessage(msg);
    }

    @Override
    public void showConfirmDialog(String pTitle, String pMessage, String pOkText, DialogInterface.OnClickListener listener) {
        Log.i(TAG, "unityActivity.java showConfirmDialog(), pMessage: " + pMessage);

        Message msg = new Message();
        msg.what = UnityHandler.HANDLER_SHOW_CONFIRM_DIALOG;
        // The click listener travels inside the DialogMessage, so the handler gets it together
        // with the texts.
        msg.obj = new UnityHandler.DialogMessage(pTitle, pMessage, pOkText, listener);
        mHandler.sendMessage(msg);
    }

    @Override
    public void showEditTextDialog(String pTitle, String pText, int pInputType, int pMaxLength, int pWidth, int pHeight) {
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Static, so any code can request a backup. It does nothing until some onCreate has created
     * the BackupManager. dataChanged only tells the backup service that data changed; it does not
     * run a backup.
     */
    public static void notifyBackup() {
        if (mBackupManager != null) {
            Log.d(TAG, "mBackupManager.dataChanged ");
            mBackupManager.dataChanged();
        }
    }

}
