/*
 * Posts status-bar notifications and schedules alarm broadcasts to the app's own
 * "com.soltador.hero.HeroNotifyReceiver" action. doNotify builds a notification that opens
 * HeroU3dMainActivity and records its title and text in a ten-slot table kept in static arrays,
 * shared per process, through getNotifyIndex and saveNotifyId. addNotify and addNotify2 schedule
 * broadcasts keyed by a request code. cancelNotify and cancleNotification cancel one by rebuilding
 * a PendingIntent with the same action, package and code. addNotify2 also saves its parameters in
 * SharedPreferences, which getLocalNotification, printPrefs and clearPrefes read or wipe.
 */
package com.soltador.u3dplugin;

import com.sdk.platform.Platform;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.soltador.hero.HeroU3dMainActivity;
import com.soltador.hero.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class HeroAlarmManager {
	static final String  TAG = "hero";
	/**
	 * Size of the slot table; getNotifyIndex wraps to slot 0 once all of these slots are taken.
	 */
	static final int    NOTIFY_COUNT         = 10;
	public static final String KEY_NOTIFICATION_PARAMS = "notification_";
	public static final String KEY_SHARED_PREFS_SETTING = "pref_notification_setting";
	
	private static int nid = 1;
	/**
	 * The three arrays are parallel and indexed by slot; a notifyIdArr entry of 0 marks the slot
	 * as empty.
	 */
	private static String[] notifyTitleArr = new String[NOTIFY_COUNT];
	private static String[] notifyTextArr  = new String[NOTIFY_COUNT];
	private static int[]    notifyIdArr    = new int[NOTIFY_COUNT];
	/**
	 * Maps each saved preference key, such as "notification_3", to its id; it lives only in memory
	 * and clearPrefes does not empty it.
	 */
	public static Map<String,Integer> sharedPrefeArrayMap = new HashMap<String,Integer>(); 
	
	public static void doNotify(Context ctx, String szType, String szText) {
		doNotify(ctx, szType, "Heros Charge", szText);
	}	
	
	// Returns the first free slot or the slot already holding this title/text, falling back to 0.
	private static int getNotifyIndex (String contentTitle, String contentText) {
		int i;
		for(i = 0; i < NOTIFY_COUNT; ++i) {
			if(notifyIdArr[i] == 0)
				break;
			else if(Objects.equals(notifyTitleArr[i], contentTitle) && Objects.equals(notifyTextArr[i], contentText)) {
				break;
			}
		}
		
		// Example: with all ten slots holding other title/text pairs the loop ends at i = 10, so
		// slot 0 is reused.
		if(i >= NOTIFY_COUNT)
			i = 0;
		return i;
	}
	
	private static void saveNotifyId(int id, String contentTitle, String contentText, NotificationManager notificationManager) {
		int iIndex = getNotifyIndex(contentTitle, contentText);
		// A slot id of 0 means the slot is empty, so only positive ids are cancelled; the new id itself
		// was just posted, replacing what it showed, so it is not cancelled.
		if(notifyIdArr[iIndex] > 0 && notifyIdArr[iIndex] != id) {
			notificationManager.cancel(notifyIdArr[iIndex]);
		}
		
		// The slot now holds this pair, so a later call with the same title and text finds it
		// again.
		notifyIdArr[iIndex] = id;
		notifyTitleArr[iIndex] = contentTitle;
		notifyTextArr[iIndex] = contentText;
	}
	
	public static void doNotify(Context ctx, String szType, String strTitle, String strText) {

		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.icon;        // icon from resources
		long when = System.currentTimeMillis();         // notification time
		
		Notification.Builder builder = new Notification.Builder(ctx); 
		
		Intent notificationIntent = new Intent(ctx, HeroU3dMainActivity.class);
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// No slot changes between this lookup and the one in saveNotifyId, so both calls return
		// the same index, and each title/text pair gets its own request code.
		int iIndex = getNotifyIndex(strTitle, strText);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code before
		// building a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, iIndex, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentTitle(strTitle);
		builder.setContentText(strText);
		builder.setSmallIcon(icon);
		builder.setContentIntent(contentIntent);
		builder.setWhen(when);
		
		Notification notification = builder.build();
		
		// The notification is removed once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// nid is set to the same value on every call, so each doNotify replaces the notification
		// the previous call showed.
		nid = 24319; 
		if(LoginDataStorage.isEnableLog.equals("1")){
			Log.d(TAG,"===========HeroAlarmManager doNotify, nid: " + nid+ ", packageName: "+ctx.getApplicationInfo().packageName
					+ ", szType: "+szType + ", strTitle: "+strTitle + ", strText: " + strText);
		}
		
		// Removes the previous notification under this id before the new one is posted.
		notificationManager.cancel(nid);
		notificationManager.notify(nid, notification);  
		
		saveNotifyId(nid, strTitle, strText, notificationManager);
		
	}

	
	public static void addNotify(Context curCtx, String szTitle, String text,Integer nId,Long triggerTime,Long repeatInterval)
	{
		AlarmManager	alarmMgr = (AlarmManager) curCtx.getSystemService(Context.ALARM_SERVICE);
		
        String title = szTitle==null?"hero charge":szTitle;
        	    		
		// A null trigger means now; an RTC_WAKEUP alarm whose time has already passed fires at
		// once.
		long    triggerAtMillis = triggerTime==null? System.currentTimeMillis():triggerTime;		

			
		// A null interval becomes 0, which selects a one-shot alarm below.
		long    intervalMillis = repeatInterval==null?0:repeatInterval;
			
		Intent	intent = new Intent("com.soltador.hero.HeroNotifyReceiver").setPackage(curCtx.getPackageName());
			
        Bundle aBundle = new Bundle();
        aBundle.putInt("flag", 1);
        aBundle.putString("packageName", curCtx.getApplicationInfo().packageName);
        aBundle.putString("title", title);
        aBundle.putString("text", text);
      
        if(LoginDataStorage.isEnableLog.equals("1")){
        	Log.d(TAG,"++++++++++++++++HeroAlarmManager addNotify, packageName: "+curCtx.getApplicationInfo().packageName
					+", title: "+ title + ", text:"+text+", nId:"+nId+", triggerTime:" + triggerTime
					+", repeatSeconds:"+intervalMillis);
        }
        
        
        intent.putExtras(aBundle);
        // The alarm is identified by the action, package and request code nId, not by its extras.
        // FLAG_UPDATE_CURRENT swaps in the new extras, so adding the same nId again reschedules
        // one alarm instead of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(curCtx,nId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (intervalMillis != 0)
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, pendingIntent);
        else
            alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);

       
	}
	
	
	public static void cancelNotify(Context ctx, Integer nid) {
		AlarmManager aMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);		
		if(LoginDataStorage.isEnableLog.equals("1")){
			Log.d(TAG,"-------------HeroAlarmManager cancelNotify, packageName: "+ctx.getApplicationInfo().packageName+", nid: "+nid);
		}
		
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists. Matching ignores
		// extras, so this finds alarms made by addNotify or addNotify2 with the same request code.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, nid, new Intent("com.soltador.hero.HeroNotifyReceiver").setPackage(ctx.getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
		
		if (pendingIntent != null)
			aMgr.cancel(pendingIntent);
		        		
	}
	
	public static void addNotify2(Context context, String title, String desc, Integer id, Long triggerAt, Long repeatInterval) {
		long currentMillis = System.currentTimeMillis();
		// Trigger times already in the past are rejected and nothing is scheduled or saved; a null
		// trigger means now.
		if (triggerAt != null && triggerAt < currentMillis) {
			Platform.Debug("triggerAt time is out of date");
			return;
		}
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		long triggerAtMillis = (triggerAt == null ? System.currentTimeMillis() : triggerAt);
		 
    	Intent intent = new Intent("com.soltador.hero.HeroNotifyReceiver").setPackage(context.getPackageName());
    	 
    	Bundle bundle = new Bundle();
    	bundle.putString("title", title);
    	bundle.putString("desc", desc);
    	bundle.putInt("id", id);
    	
    	// The alarm below is always one-shot. The interval and trigger time reach the receiver
    	// only as the "interval" and "triggerAt" extras, and only when the interval is nonzero.
    	if (repeatInterval != 0) {
    		bundle.putLong("interval", repeatInterval);
    		bundle.putLong("triggerAt", triggerAtMillis);
    	}
    		
    	intent.putExtras(bundle);
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    	alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    	
    	// The resolved trigger time is stored, not the null the caller may have passed, so each
    	// saved entry carries an absolute time.
    	saveLocalNotification(context, title,desc, id, triggerAtMillis, repeatInterval);
	}
	
	public static void showNotification(Context context ,int id, String title, String desc) {

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, HeroU3dMainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call share and update one
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		long when = System.currentTimeMillis();
		
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(title);
		builder.setContentText(desc);
		builder.setContentIntent(pendingIntent);
		builder.setWhen(when);
		builder.setTicker(desc);
		builder.setAutoCancel(true);
		// DEFAULT_ALL turns on the default sound, vibration and lights.
		builder.setDefaults(Notification.DEFAULT_ALL);
		
		Notification notification = builder.build();
		
		// Posting again with an id that is already showing replaces that notification.
		notificationManager.notify(id, notification);  
	}
	

	public static void saveLocalNotification(Context context, String title, String desc, int id, Long triggerAt, Long repeatInterval) {
		SharedPreferences prefs = context.getSharedPreferences(
				KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Example: id 3, title "A", desc "B", triggerAt 1000 and repeatInterval 0 give
		// "3#_#A#_#B#_#1000#_#0"; null parts are written as "null".
		String ret = id + "#_#" + title + "#_#" + desc  + "#_#" + triggerAt + "#_#" + repeatInterval;
		
		editor.putString(KEY_NOTIFICATION_PARAMS + id, ret);
		// commit writes synchronously, so the entry is on disk before the method returns.
		editor.commit();
		sharedPrefeArrayMap.put(KEY_NOTIFICATION_PARAMS + id, id);
	}
	
	public static ArrayList<String> getLocalNotification(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
		
		
		// The cast holds for the string values that saveLocalNotification stores.
		Map<String, String> mapPrefs  = (Map<String, String>) prefs.getAll();
		ArrayList<String> paramsStrings = new ArrayList<String>();
        
		 // Entries come back in the map's iteration order, not in order of id or trigger time.
		 for(String vString : mapPrefs.values()) {
	        	paramsStrings.add(vString);    	
		   }
		 
		 return paramsStrings;
	}
	
	public static void clearPrefes(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every saved entry, but scheduled alarms and sharedPrefeArrayMap stay as they
		// are.
		editor.clear();
		editor.commit();
	}
	
	public static void printPrefs(Context context){
		 SharedPreferences prefs = context.getSharedPreferences(
					KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
		 
		 Map<String, String> mapPrefs  = (Map<String, String>) prefs.getAll();
		 for(String vString : mapPrefs.values()) {
	        	 Platform.Debug(vString);
		   }
		 
	}
	
	public static void cancleNotification(Context context, int id) {		
		Intent intent = new Intent("com.soltador.hero.HeroNotifyReceiver").setPackage(context.getPackageName());
		// Unlike cancelNotify, FLAG_UPDATE_CURRENT creates the PendingIntent when none exists, so
		// cancel always gets a non-null target.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			alarmManager.cancel(pendingIntent);
		} else {
			Platform.Debug("cancle failed! didn't find alarm");
		}
	}
	

	
}
