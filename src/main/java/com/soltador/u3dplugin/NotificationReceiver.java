/*
 * Handles broadcasts for the game's local notifications. An action built from the package name
 * plus ACTION_MESSAGE shows a notification using the intent's "body" extra. The ACTION_DELETE form
 * cancels it. After every broadcast, boot-completed included, the receiver writes the stored
 * notification setting back through GameNotificationManager.
 */
package com.soltador.u3dplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sdk.platform.GameNotificationManager;

public class NotificationReceiver extends BroadcastReceiver
{
	/**
	 * Suffixes are appended to the package name, so the full action is for example
	 * "com.soltador.hero.notification".
	 */
	public static final String ACTION_MESSAGE = ".notification";
	public static final String ACTION_DELETE = ".notification.delete";
	public static final String DATA_BODY = "body";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String packageName = context.getPackageName();
		String action = intent.getAction();
		Log.d("tttt", "NotificationReceiver onReceive action =" + action);
		// The action has to carry the package prefix to match, so a bare ".notification" falls
		// through to the later branches.
		if ((packageName + ACTION_MESSAGE).equals(action)) 
		{
			String body = intent.getStringExtra(DATA_BODY);
			Log.d("tttt", "NotificationReceiver onReceive body =" + body);
			GameNotificationManager.showNotification(context, 0, body);
		} 
		else if ((packageName + ACTION_DELETE).equals(action)) 
		{
			GameNotificationManager.cancelNotification(context);
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
		}
		// This runs for every action, including ones that match no branch. It re-applies whatever
		// getGameNotification currently returns.
		GameNotificationManager.setGameNotification(context, GameNotificationManager.getGameNotification(context));
	}
}
