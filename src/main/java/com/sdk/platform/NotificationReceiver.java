/*
 * Handles app notification broadcasts. The action is compared with the package name plus a suffix:
 * the message action shows a notification with the "body" extra, and the delete action cancels it.
 * After any action, including boot or an unmatched one, the stored notification is read and
 * scheduled again.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
  static final String TAG = "platformsdk";
  public static final String ACTION_MESSAGE = ".notification";
  public static final String ACTION_DELETE = ".notification.delete";
  public static final String DATA_BODY = "body";

  @Override
  public void onReceive(Context context, Intent intent) {

    String packageName = context.getPackageName();

    String action = intent.getAction();
    Log.d(TAG, "NotificationReceiver onReceive action =" + action);
    // For package "a.b" the actions are "a.b.notification" and "a.b.notification.delete"; equals
    // needs an exact match, so the two never overlap.
    if ((packageName + ACTION_MESSAGE).equals(action)) {
      String body = intent.getStringExtra(DATA_BODY);
      Log.d(TAG, "NotificationReceiver onReceive body =" + body);
      GameNotificationManager.showNotification(context, 0, body);
    }else if ((packageName + ACTION_DELETE).equals(action)) {
      GameNotificationManager.cancelNotification(context);
    }else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
      // Nothing extra on boot; the notification is set again below.
    }
    // 根据广播中的行为重新设置通知
    String[] notification = GameNotificationManager.getGameNotification(context);
    GameNotificationManager.setGameNotification(context, notification);
  }
}
