/*
 * Keeps notification state in the app's private "notification" preferences file and posts or
 * schedules local notifications from it. showNotification adds each new text in front of the
 * cached text and posts the merged text as a single notification, while cancelNotification clears
 * that cache and removes every notification this app has posted. Game notifications are stored as
 * a JSON array of JSON strings. setGameNotification schedules one wake-up alarm for the earliest
 * future entry, broadcasting the package name plus ".notification". cancelAllPushNotifications
 * rebuilds a matching PendingIntent to cancel that alarm, then clears the notification bar.
 */
package com.sdk.platform;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameNotificationManager {

	/**
	 * All three keys below share this one file, so clearing one key, as cancelNotification does,
	 * leaves the user id and the saved game notifications in place.
	 */
	private static final String NOTIFICATION_SP = "notification";
	private static final String KEY_GCM_USERID = "key_userid";
	private static final String KEY_NOTIFICATION = "key_notification";
	private static final String KEY_GAME_NOTIFICATION = "key_game_notification";

	public static String getGCMUserid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP,
				Context.MODE_PRIVATE);
		return sp.getString(KEY_GCM_USERID, "");
	}

	public static void setGCMUserid(Context context, String userid) {
		SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The concatenation turns a null userid into the stored text "null" rather than removing
		// the key.
		editor.putString(KEY_GCM_USERID, "" + userid);
		editor.commit();
	}

	public static String getNotificationTextCache(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP,
				Context.MODE_PRIVATE);
		// An empty result means no pending text, which showNotification treats as a fresh start.
		return sp.getString(KEY_NOTIFICATION, "");
	}

	public static void setNotificationTextCache(Context context, String text) {
		SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_NOTIFICATION, text);
		editor.commit();
	}

	public static void cancelNotification(Context context) {
		// The cache is cleared first, so the next showNotification builds its body from only the
		// new text.
		setNotificationTextCache(context, "");
		NotificationManager notiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancelAll();
	}

	public static int getDrawableId(Context context, String name) {
		// getIdentifier returns 0 when the package has no drawable with this name.
		return context.getResources().getIdentifier(name, "drawable",
				context.getPackageName());
	}

	public static void showNotification(Context context, int id, String text) {
		// While Platform.hasFocus is set, nothing is posted and the text cache is left unchanged.
		if (Platform.hasFocus)
			return;
		String notificationText = getNotificationTextCache(context);
		if (TextUtils.isEmpty(notificationText)) {
			notificationText = text;
		} else {
			// Newest text goes first: with "A" cached and text "B", the body becomes "B\nA" and
			// the cache is set to the same value.
			notificationText = text + "\n" + notificationText;
		}
		setNotificationTextCache(context, notificationText);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The title is the application's label resource.
		CharSequence title = context
				.getText(context.getApplicationInfo().labelRes).toString();

		builder.setSmallIcon(getDrawableId(context, "ic_launcher"));
		builder.setContentText(notificationText);
		builder.setContentTitle(title);
		// The ticker shows only the new text, while the content and big-text body show the merged
		// history.
		builder.setTicker(text);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setVibrate(new long[] {290,120,30,120});
		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(
				builder);
		bigStyle.bigText(notificationText).setBigContentTitle(title);
		builder.setStyle(bigStyle);

		PackageManager manager = context.getPackageManager();
		Intent notificationIntent = manager
				.getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post and
		// opens the app's launcher activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		
		// Fired when the user dismisses the notification; the action is the package name plus
		// NotificationReceiver.ACTION_DELETE, and setPackage limits delivery to this app.
		Intent deleteIntent = new Intent(context.getPackageName() + NotificationReceiver.ACTION_DELETE).setPackage(context.getPackageName());
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setDeleteIntent(deletePendingIntent);

		Notification notification = builder.build();
		// LED fields are set on the built Notification and blink green, one second on and one
		// second off.
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Calls with the same id replace the previous notification, which is why the texts are
		// merged above.
		notificationManager.notify(id, notification);
	}

	// game notification
	public static void saveGameNotification(Context context,
			String[] jsonNotificationData) {
		SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP,
				Context.MODE_PRIVATE);
		JSONArray jsonArray = new JSONArray();

		for (String data : jsonNotificationData) {
			// Each entry is stored as a JSON string element and is not parsed here, so malformed
			// entries are only found when setGameNotification reads them.
			jsonArray.put(data);
		}
		String jsonString = jsonArray.toString();
		sp.edit().putString(KEY_GAME_NOTIFICATION, jsonString).commit();
	}

	public static String[] getGameNotification(Context context) {
		String[] result = null;
		SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP,
				Context.MODE_PRIVATE);
		// The "[]" default gives an empty array when nothing has been saved.
		String jsonString = sp.getString(KEY_GAME_NOTIFICATION, "[]");
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				result[i] = jsonArray.getString(i);
			}
		} catch (JSONException e) {
			// Malformed stored JSON also yields an empty array, so callers never receive null.
			result = new String[0];
		}
		return result;
	}

	public static void setGameNotification(Context context, String[] jsonNotificationData) {
		try {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			// 周期内的通知，最接近当前的通知时间
			long completeTime = -1;
			String body = "";

			long currentMilliseconds = System.currentTimeMillis();

			// Picks the earliest time that is still in the future. With now = 1000 and entries at
			// 500, 3000 and 2000, 500 is skipped as past, 3000 is taken first, and 2000 then
			// replaces it; -1 means none found yet.
			for (int i = 0; i < jsonNotificationData.length; i++) {
				// An entry that is not valid JSON, or that lacks "body" or "rtc_milliseconds",
				// throws and skips to the catch, so no alarm is set for any entry.
				JSONObject json = new JSONObject(jsonNotificationData[i]);
				String newBody = json.getString("body");
				long newCompleteTime = json.getLong("rtc_milliseconds");
				if (newCompleteTime > currentMilliseconds && (completeTime == -1 || completeTime > newCompleteTime)) {
					completeTime = newCompleteTime;
					body = newBody;
				}
			}
			if(completeTime != -1){
				String packageName = context.getPackageName();
				// The action and package must match those in cancelAllPushNotifications so the
				// cancel call finds this alarm.
				Intent intent = new Intent(packageName + ".notification").setPackage(packageName);
				intent.putExtra("body", body);

				// Request code 0 with FLAG_UPDATE_CURRENT means only one such PendingIntent
				// exists; setting the alarm again with it replaces the earlier alarm and updates
				// the "body" extra.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				am.set(AlarmManager.RTC_WAKEUP, completeTime, pendingIntent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public static void cancelAllPushNotifications(Context context) {
		// 取消所有推送
		Intent intent = new Intent(context.getPackageName() + ".notification").setPackage(context.getPackageName());

		// PendingIntent matching ignores extras, so this intent without "body" still matches the
		// one scheduled in setGameNotification.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
		am.cancel(pendingIntent);

		// 取消通知栏未读消息
		cancelNotification(context);
	}
}
