/*
 * Shows local notifications for the game and schedules or cancels exact-time alarms that broadcast
 * the action "hero_receiver" back to this package. alarmNotify parses a JSON list of alarm entries
 * and registers one broadcast PendingIntent per entry, keyed by the entry's id. The matching
 * cancelNotify overloads rebuild an equal intent to find and cancel those alarms. doNotify builds
 * and posts the notification and plays a sound chosen from the title. It records the title and
 * text in a small static slot table shared by getNotifyIndex and saveNotifyId.
 */
package com.soltador.hero.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.soltador.hero.Main;
import com.soltador.hero.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeroAlarmManager{
	/**
	 * Size of the three parallel arrays below. Slot i holds the id, title and text of one posted
	 * notification, and an id of 0 marks the slot as free.
	 */
	static final int          	NOTIFY_COUNT 	= 10;
	/**
	 * Set by the first doNotify call if still null, and overwritten by every alarmNotify call. It
	 * is used as the target context of the tap intent.
	 */
	public static Context mContext = null;
	private static int id = 1;
	private static String[] 	notifyTitleArr 	= new String[NOTIFY_COUNT];
	private static String[] 	notifyTextArr 	= new String[NOTIFY_COUNT];
	private static int[]        notifyIdArr 	= new int[NOTIFY_COUNT];

	
	public static void  doNotify(Context context,String ticker, String text) {
		doNotify(context, ticker, "Heros Charge", "Heros Charge", text);
	}

    /**
     * Returns the first free slot, or the first slot already holding this exact title and text,
     * whichever comes first. If all 10 slots are taken and none match, it returns 0. For example,
     * with slots 0 and 1 in use and slot 2 free, a new title gives 2, and a title equal to slot
     * 1's gives 1.
     */
    private static  int  getNotifyIndex(String contentTitle,String contentText){
    	int slot = 0;
    	for (int i = 0; i < NOTIFY_COUNT; ++i) {
 			if (notifyIdArr[i] == 0) {
 				slot = i;
 				break;
 			}
 			else if (TextUtils.equals(notifyTitleArr[i], contentTitle)
 					&& TextUtils.equals(notifyTextArr[i], contentText)
 					) {
 				slot = i;
				Log.e("AlarmManager", " alarmNotify found ");
 				break;
 			}
 		}
    	return slot;
    }
    
    /**
     * Cancels any notification still held by the chosen slot before reusing it, so at most one
     * notification per slot stays in the table.
     */
    private static void saveNotifyId(int id,String contentTitle,String contentText,NotificationManager notificationManager){
    	int slot = getNotifyIndex(contentTitle, contentText);
    	if (notifyIdArr[slot] > 0) {
			notificationManager.cancel(notifyIdArr[slot]);
		}
		notifyIdArr[slot] = id;
		notifyTitleArr[slot] = contentTitle;
		notifyTextArr[slot] = contentText;
    }
    
	/**
	 * The body argument is not read. The notification's title and text come from title and text.
	 */
	public static void doNotify(Context context,String ticker, String body, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.icon;
        CharSequence tickerText = context.getString(R.string.app_name);
        long when = System.currentTimeMillis();

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tickerText);
        builder.setWhen(when);

        if (mContext == null){
        	mContext = context;
        }
        Intent notificationIntent = new Intent(mContext, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // The request code is the slot index for this title and text. FLAG_CANCEL_CURRENT discards
        // any earlier PendingIntent with the same code before this one is made.
        PendingIntent contentIntent = PendingIntent.getActivity(context, getNotifyIndex(title,text), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        // Picks a sound by the first substring found in the title, checked in this order: "Free
        // Stamina", then "Restocked", then "Full", otherwise a default. Any error from the sound
        // engine is swallowed so the notification is still posted.
        try{
            if (Cocos2dxHelper.sCocos2dSound != null) {
            	if (title != null) {
					if (title.indexOf("Free Stamina") != -1) {
						Cocos2dxHelper.sCocos2dSound.playEffect(
								"fonts/freesta.ogg", false);
					} else if (title.indexOf("Restocked") != -1) {
						Cocos2dxHelper.sCocos2dSound.playEffect(
								"fonts/restock.ogg", false);
					} else if (title.indexOf("Full") != -1) {
						Cocos2dxHelper.sCocos2dSound.playEffect(
								"fonts/fullover.ogg", false);
					}else{
						Cocos2dxHelper.sCocos2dSound.playEffect(
								"fonts/rewardsofarena.ogg", false);
					}   				
				}else{
					Cocos2dxHelper.sCocos2dSound.playEffect(
							"fonts/rewardsofarena.ogg", false);
				}
            }
        	}catch(Throwable t){
            }
        
        // Every notification uses the same id, so the cancel and the notify calls replace the
        // previous notification rather than stacking.
        id = 1112;
        notificationManager.cancel(id);
        saveNotifyId(id,title,text,notificationManager);
        notificationManager.notify(id, notification);
    }
	
	/**
	 * Expects a JSON object whose "data" value is an array of alarm entries. Times in each entry
	 * are in seconds and are multiplied by 1000 into milliseconds.
	 */
	public static void alarmNotify(Context context,String jsonStr) {	  
		mContext = context;
		if (jsonStr != null) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
			String ticker = "hero charge";
			String title = "hero charge";
			String text = "";
			long curTime = System.currentTimeMillis() / 1000;

			try {
	        	
				JSONObject jsonObject = new JSONObject(jsonStr);
				// If "data" is absent, the string "null" fails to parse as an array. The
				// JSONException is caught below and no alarm is scheduled.
				String dataStr = jsonObject.optString("data", "null");
				JSONArray jsonArray = new JSONArray(dataStr);
				
	        	for (int i = 0, length = jsonArray.length(); i < length; i++) {
	        		jsonObject = jsonArray.getJSONObject(i);
	    			
	        		String fTicker = jsonObject.optString("ticker", "null");
	        		String fTitle = jsonObject.optString("title", "null");
	        		String fText = jsonObject.optString("text", "null");
	        		String fRepeat = jsonObject.optString("tag", "once");
	        		// With no "triggerAtMillis", the trigger defaults to the current time in
	        		// seconds. For example, 1000 plus an offset of 60 becomes 1,060,000 ms.
	        		long fTriggerTime = jsonObject.optLong("triggerAtMillis", System.currentTimeMillis() / 1000);
	        		long fTriggerOffset = jsonObject.optLong("triggerOffset", 0);
	        		long fInterval = jsonObject.optLong("intervalAtMillis", 864000);
	        		String fRtcType = jsonObject.optString("countTimeType", "rtc");
	        		fTriggerTime = fTriggerTime * 1000;
	        		fTriggerOffset = fTriggerOffset * 1000;
	        		fInterval = fInterval * 1000;
	        		
					int alarmId = jsonObject.optInt("id", 0);
					
	        		// The literal "null" means the field was absent. In that case the previous
	        		// entry's ticker, title or text carries over to this entry.
	        		if(!fTicker.equals("null"))
	        			ticker = fTicker;
	        		if(!fTitle.equals("null"))
	        			title = fTitle;
	        		if(!fText.equals("null"))
	        			text = fText;


					if (fTriggerOffset > 0) {
						fTriggerTime += fTriggerOffset;
					}
					
	        		// Only entries whose count type is "rtc" are scheduled. Entries of any other
	        		// type are skipped.
	        		if (fRtcType.equals("rtc")) {	
						Intent alarmIntent = new Intent("hero_receiver").setPackage(context.getPackageName());
						    			
						Bundle extras = new Bundle();
						extras.putInt("flag", 1);
						extras.putString("packageName", context.getApplicationInfo().packageName);
						extras.putString("ticker", ticker);
						extras.putString("title", title);
						extras.putString("text", text);
					
						alarmIntent.putExtras(extras);
						
						// The entry id is the request code. FLAG_UPDATE_CURRENT replaces the
						// extras on an existing PendingIntent with the same id, so a repeated id
						// reschedules the alarm instead of adding a second one.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
			
						if (!fRepeat.equals("once")) {
							am.set(AlarmManager.RTC_WAKEUP, fTriggerTime, pendingIntent);
						}
						else {
							am.set(AlarmManager.RTC_WAKEUP, fTriggerTime, pendingIntent);
						}
					}
				}
			} catch (JSONException e) {
			e.printStackTrace();
			}
		}
	}
	
	/**
	 * The intent must have the same action and package as the one built in alarmNotify for the
	 * lookup to find the alarm. Extras are not part of the match.
	 */
	public static void cancelNotify(Context context,int notifyId) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("hero_receiver").setPackage(context.getPackageName());
		
        // FLAG_NO_CREATE returns null when no alarm with this id exists, so an unknown id is
        // skipped.
        PendingIntent pi = PendingIntent.getBroadcast(context, notifyId, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
        	am.cancel(pi);
        }
	}
	
	/**
	 * Cancels every id listed in the "piids" array, using the same lookup as the single-id
	 * overload.
	 */
	public static void cancelNotify(Context context, String jsonStr) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("hero_receiver").setPackage(context.getPackageName());
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONArray array = jsonObject.optJSONArray("piids");
        	for (int i = 0; i < array.length(); i++) {
        		PendingIntent pi = PendingIntent.getBroadcast(context, array.getInt(i), intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                if (pi != null) {
                	am.cancel(pi);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
