// Stand-in for the Facebook SDK's AppInviteDialog: can be shown, and only logs the invite it would show.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Log.d("AppInviteDialog", "show " + content.getApplinkUrl());
    }
}
