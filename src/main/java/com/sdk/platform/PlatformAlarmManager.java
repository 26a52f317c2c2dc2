/*
 * Schedules local notifications as one-shot RTC_WAKEUP alarms that broadcast to
 * PlatformNotifyReceiver. Each alarm is also written to SharedPreferences as a comma-joined string
 * under "notification_" plus its id. The alarm's PendingIntent uses the id as request code, so
 * cancelNotification can rebuild a matching one and cancel it. showNotification posts a system
 * notification whose tap opens MainUnityActivity. A fixed table of ten slots can track posted ids
 * by title and message.
 */
package com.sdk.platform;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlatformAlarmManager{
		
	static final String TAG = "platformsdk";
	static final int NOTIFY_COUNT = 10;
	// support maximum 10 notification
	private static int[] notifyIdArr = new int[NOTIFY_COUNT];
	private static String[] notifyTitleArr = new String[NOTIFY_COUNT];
	private static String[] notifyTextArr = new String[NOTIFY_COUNT];
	private static int nid = 1;
	/**
	 * Returns the first empty slot, or an earlier slot holding the same title and message
	 * (compared with ==). When all ten slots are taken and none matches, it falls back to slot 0.
	 */
	private static int getNotifyIndex(String title, String message)
	{
		for (int i = 0; i < NOTIFY_COUNT; i++) {
			if(notifyIdArr[i] == 0){
				return i;		// find new empty member
			}
			else if(notifyTitleArr[i] == title && notifyTextArr[i] == message){
				return i;		// find exist same member
			}
		}
		
		return 0;				// use idx0
	}
	private static void saveNotifyId(int id, String title, String message, NotificationManager nm)
	{
		int idx = getNotifyIndex(title, message);
		// Cancels the notification already held in the chosen slot before reusing it. A zero id
		// means the slot is empty.
		if(notifyIdArr[idx] > 0)
			nm.cancel(notifyIdArr[idx]);

		notifyIdArr[idx] = id;
		notifyTitleArr[idx] = title;
		notifyTextArr[idx] = message; 
	}
		
	public static final String KEY_SHARED_PREFS_SETTING = "pref_notification_setting";
	public static final String KEY_NOTIFICATION_PARAMS = "notification_";
	public static Map<String, Integer> sharedPrefeArrayMap = new HashMap<String, Integer>();
		
	/**
	 * Schedules a one-shot alarm that broadcasts to PlatformNotifyReceiver, which re-arms it when
	 * interval is nonzero. A null triggerTime fires now; a trigger time in the past is dropped
	 * without any alarm.
	 */
	public static void addLocalNotify(Context context, String title, String message, Integer id, Long triggerTime, Long interval)	
	{ 
		LogToConsole("PlatformAlarmManager addLocalNotify start a new alarm title:"+title);
		
		long currentMillis = System.currentTimeMillis();
		if (triggerTime != null && triggerTime<currentMillis){
			LogToConsole("triggerAt < currentMills");
			return;		
		}
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		if(triggerTime == null)
			triggerTime = System.currentTimeMillis();
		
		long triggerAtTime = triggerTime;
		 
		Intent intent = new Intent("com.sdk.platform.PlatformNotifyReceiver");
		intent.setClass(context, PlatformNotifyReceiver.class);
		intent.setPackage(context.getPackageName());
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("desc", message);
		b.putInt("id", id);
		// With interval 0 these keys are omitted, so the receiver reads 0 for both and does not
		// re-arm the alarm.
		if(interval != 0){
			b.putLong("triggerAt", triggerTime);
			b.putLong("interval", interval);
		}

		intent.putExtras(b); //Put Bundle to intent
		// The id is the request code. A later call with the same id matches this PendingIntent,
		// and FLAG_UPDATE_CURRENT replaces its extras, so the new alarm supersedes the old one.
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	
		am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendIntent);
		
		saveLocalNotification(context, title, message, id, triggerTime, interval);
		
		// Example: an interval of 7200000 ms logs "repeat: 2.00 h". A trigger 30 minutes ahead
		// logs "waitFor: 0.50 h".
		LogToConsole(String.format("[Notification] ADD Id: %d, {%s, %s}, {trigger: %d, repeat: %.2f h, waitFor: %.2f h}",
				id, title, message, (int)(triggerAtTime/1000.0f), interval/3600000.0f, (triggerAtTime-currentMillis)/3600000.0f));

	}
	
	public static void showNotification(Context context,int id, String title, String message){
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent i = new Intent(context, MainUnityActivity.class);

		// Request code 0 with FLAG_UPDATE_CURRENT, so every notification shares one PendingIntent
		// that opens the activity.
		PendingIntent pi = PendingIntent.getActivity(context, 0,
				i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		
		long when = System.currentTimeMillis(); 
		// A null or empty title falls back to the app label.
		if(title==null||title.length()==0){
			title = getApplicationName(context);
		}
		
		final Notification.Builder builder = new Notification.Builder(context);

		builder.setSmallIcon(R.mipmap.app_icon);
		builder.setContentTitle(title); 
		builder.setContentText(message);       
		builder.setContentIntent(pi);             
		builder.setWhen(when);   
		builder.setTicker(message);	                           
		builder.setAutoCancel(true);                             
		builder.setDefaults(Notification.DEFAULT_ALL);           
		nm.notify(id, builder.build());
	}
	
	public static String getApplicationName(Context context) {
		   ApplicationInfo applicationInfo = context.getApplicationInfo();
		   String applicationName;
		   
		   final int labelRes = applicationInfo.labelRes;
		   // A labelRes of 0 means the label is not a resource, so the plain nonLocalizedLabel is
		   // used.
		   if (labelRes == 0) {
			   applicationName = applicationInfo.nonLocalizedLabel.toString();
		   } else {
			   applicationName = context.getString(labelRes);
		   }
		   
		   return applicationName;
		 }
	
	// Save config
	//int key,String title,String message, Long triggerAt, Long interval
	public static void saveLocalNotification(Context context, String title,String message,int id, Long triggerAt, Long interval){
		
		SharedPreferences.Editor editor =
			context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE).edit();
		// Example: id 5, "Daily", "Come back", 1000 and 0 give "5,Daily,Come back,1000,0" under
		// key "notification_5". Saving again with the same id overwrites that entry.
		String value =id +","+ title + "," + message + "," + triggerAt + "," + interval;
		String key=KEY_NOTIFICATION_PARAMS+id;
		editor.putString(key, value);
		editor.commit();
		 

		// This map covers only the current process; the preferences file is what survives a
		// restart.
		sharedPrefeArrayMap.put(key, id);
		
	}
		
	public static ArrayList<String> getLocalNotification(Context context) {
		SharedPreferences prefs =context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE); 
		// The cast below requires every stored value to be a String. Entries are returned in the
		// map's iteration order.
		Map<String, ?> allEntries = prefs.getAll();
		ArrayList<String> prefsList=new ArrayList<String>();
		for (Iterator<?> iterator = allEntries.values().iterator(); iterator.hasNext();) { 
			String entry = (String) iterator.next();
			LogToConsole("save config："+entry);
			prefsList.add(entry);
		}  
		return prefsList;
	} 
	
	public static void clearPrefes(Context context){
	    SharedPreferences prefs=context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    // Removes the saved records only; alarms already scheduled keep running.
	    editor.clear();
	    editor.commit();
	}
	
	public static void printPrefs(Context context){
		SharedPreferences prefs =context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE); 
		Map<String, ?> allEntries = prefs.getAll();
		for (Iterator<?> iterator = allEntries.values().iterator(); iterator.hasNext();) {
			String entry = (String) iterator.next();
			LogToConsole(entry);
		}
	}
	

	
	public static void cancelNotification(Context context, int id)
	{	
		LogToConsole("Cancel Local Push Id = "+id);
		Intent intent = new Intent("com.sdk.platform.PlatformNotifyReceiver");	//Instance intent with ACTION
		// must match the intent used in addLocalNotify for the alarm to be found
		intent.setClass(context, PlatformNotifyReceiver.class);
		intent.setPackage(context.getPackageName());
		// Request code and intent match addLocalNotify, so this yields the same PendingIntent, and
		// cancelling it removes the alarm for that id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(alarmManager != null)
		{
			alarmManager.cancel(pendingIntent);
		}else
		{
			LogToConsole("Cancel Failed! Can not find the Alarm");
		}	
	}


	public static void LogToConsole(String msg)
	{
	    Log.d(TAG, msg);
	}

}
