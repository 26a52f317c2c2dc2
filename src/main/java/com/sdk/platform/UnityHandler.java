/*
 * Builds and shows AlertDialogs on the main thread from messages that other threads send. The
 * message's what picks the kind of dialog, and its obj carries the texts and the button listener.
 * A message is dropped without a log when its obj is not a DialogMessage or the activity is
 * finishing.
 */
package com.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Shows the bridge's dialogs on the main thread: what 1 is a plain dialog with an OK button, what 3
 * a confirm dialog whose button runs the caller's listener. msg.obj is a DialogMessage.
 */
public class UnityHandler extends Handler {
    private static final String TAG = "UnityHandler";
    public static final int HANDLER_SHOW_DIALOG = 1;
    public static final int HANDLER_SHOW_CONFIRM_DIALOG = 3;

    private final Activity mActivity;

    public UnityHandler(Activity activity) {
        // Binding to the main looper rather than the caller's lets worker threads send messages
        // here while the dialogs are still built on the UI thread.
        super(Looper.getMainLooper());
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // A finishing activity gets no new dialogs.
        if (!(msg.obj instanceof DialogMessage) || mActivity.isFinishing()) {
            return;
        }
        DialogMessage dm = (DialogMessage) msg.obj;
        switch (msg.what) {
            case HANDLER_SHOW_DIALOG:
                // A null button listener still closes the dialog when OK is pressed.
                new AlertDialog.Builder(mActivity)
                        .setTitle(dm.title)
                        .setMessage(dm.message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            case HANDLER_SHOW_CONFIRM_DIALOG:
                // Not cancelable, so back or a touch outside won't close it; only its button does.
                new AlertDialog.Builder(mActivity)
                        .setTitle(dm.title)
                        .setMessage(dm.message)
                        .setCancelable(false)
                        .setPositiveButton(dm.okText, dm.listener)
                        .show();
                break;
            default:
                Log.w(TAG, "unknown message " + msg.what);
        }
    }

    public static class DialogMessage {
        public final String title;
        public final String message;
        public final String okText;
        public final DialogInterface.OnClickListener listener;

        /**
         * Leaves okText and listener null, which suits HANDLER_SHOW_DIALOG because it reads
         * neither.
         */
        public DialogMessage(String title, String message) {
            this(title, message, null, null);
        }

        public DialogMessage(String title, String message, String okText, DialogInterface.OnClickListener listener) {
            this.title = title;
            this.message = message;
            this.okText = okText;
            this.listener = listener;
        }
    }
}
