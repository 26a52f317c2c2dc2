/*
 * Receives the alarm broadcasts scheduled by PlatformAlarmManager. It shows each one through
 * GameNotificationManager and, for repeating alarms, schedules the next trigger time. Broadcasts
 * with no intent, no extras or no action are ignored.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PlatformNotifyReceiver extends BroadcastReceiver{
	
	static final String TAG = "platformsdk";
	public static final String ACTION_NOTIFICATION_STRING = "com.sdk.platform.PlatformNotifyReceiver";
	// define notification constant
	public static final String KEY_NOTIFICATION_ID_STRING = "id";// 邏輯ID
	public static final String KEY_TITLE_STRING = "title";		//標題
	public static final String KEY_DESC_STRING = "desc";		//內容
	public static final String KEY_TRIGGER_TIME_STRING = "triggerAt";// 第一次通知時間
	public static final String KEY_INTERVAL_STRING = "interval";// 隔多久才再通知

	@Override 
	public void onReceive(Context context, Intent intent)
	{
		LogToConsole("PlatformNotifyReceiver Receive a message!");
		if(intent==null){
			LogToConsole("Error:intent is null");
			return;
		} 
		Bundle b=intent.getExtras();
		if(b==null){
			LogToConsole("Error:bundle is null");
			return;
		}
		
		String action = intent.getAction();
		
		if(action==null){
			return;
		}else if(action.equals(ACTION_NOTIFICATION_STRING))
		{
			LogToConsole("|||||||||||||||||||||||||||"+context.getPackageName()+"=="+action);
			int id = b.getInt(KEY_NOTIFICATION_ID_STRING);
			String title = b.getString(KEY_TITLE_STRING);
			String desc = b.getString(KEY_DESC_STRING);
			// Both keys are missing for one-shot alarms, so they read 0 and the repeat branch
			// below is skipped.
			Long interval = b.getLong(KEY_INTERVAL_STRING, 0);
			Long triggerAt = b.getLong(KEY_TRIGGER_TIME_STRING, 0);
			Long timeNow = System.currentTimeMillis();
			
			GameNotificationManager.showNotification(context, id, desc);

			LogToConsole(String.format("[Notification] SHOW -> Id: %d, {%s, %s}, {trigger: %d, repeat: %.2f h, delayed: %.2f m}", id, title, desc, (int)(triggerAt/1000.0f), interval/3600000.0f, (timeNow-triggerAt)/60000.0f));
			if(interval != 0){
				// Moves the trigger forward by whole intervals until it is no longer in the past.
				// Example: triggerAt 1000, interval 3600000, now 8000000 gives 3601000, then
				// 7201000, then 10801000. An interval of 1000 ms or less skips the loop, so the
				// past time reaches addLocalNotify, which drops it.
				while(interval > 1000 && triggerAt < timeNow){
					triggerAt += interval; 
				}
				LogToConsole(String.format("[Notification] NEXT -> Id: %d, trigger: %d", id, (int)(triggerAt/1000.0f)));
				PlatformAlarmManager.addLocalNotify(context, title, desc, id, triggerAt, interval);
			}

		}else if(action.equals(Intent.ACTION_USER_PRESENT))
		{
			LogToConsole("unlock screen broadcast");
		}
	}

	public static void LogToConsole(String msg)
	{
	    Log.d(TAG, msg);
	}
	
	
}
