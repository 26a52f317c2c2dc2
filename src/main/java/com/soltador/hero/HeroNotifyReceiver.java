/*
 * Handles two broadcasts for local notifications. For its own notification action, it shows the
 * notification from the extras and, when the interval is nonzero, schedules the next one through
 * HeroAlarmManager. After boot, it reads the stored notification records, clears the store, parses
 * each record and registers it again. Screen unlock is only logged.
 */
package com.soltador.hero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltador.u3dplugin.HeroAlarmManager;
import com.sdk.platform.Platform;

import java.util.ArrayList;

public class HeroNotifyReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFICATION__STRING = "com.soltador.hero.HeroNotifyReceiver";
    public static final String KEY_NOTIFICATION_ID_STRING = "id";
    public static final String KEY_TITLE_STRING = "title";
    public static final String KEY_DESC_STRING = "desc";
    public static final String KEY_TRIGGER_TIME_STRING = "triggerAt";
    public static final String KEY_INTERVAL_STRING = "interval";
    public static final String splitStr = "#_#";
    static final String TAG = "hero";


    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent and an intent without extras both end handling early, so a boot broadcast
        // also needs a non-null extras bundle to reach the boot branch.
        if (intent == null) {
            Platform.Debug("Error:intent is null");
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Platform.Debug("Error:bundle is null");
            return;
        }
        String action = intent.getAction();
        if (action ==null){
            return;
        }

        if(action.equals(ACTION_NOTIFICATION__STRING)){
            Platform.Debug("|||||||||||||||||||||||||||" + context.getPackageName() + "==" + action);
            // Missing keys read as 0 for the id and as null for the title and desc.
            int id = bundle.getInt(KEY_NOTIFICATION_ID_STRING);
            String title = bundle.getString(KEY_TITLE_STRING);
            String desc = bundle.getString(KEY_DESC_STRING);
            Platform.Debug("HeroNorifuReceiver:"+title +  ":" + desc + ":" + id);

            HeroAlarmManager.showNotification(context,id,title,desc);
            Long intervalTime = bundle.getLong(KEY_INTERVAL_STRING, 0);
            if(intervalTime != 0){
                // repeating notification: schedule the next occurrence
                long triggerAt = bundle.getLong(KEY_TRIGGER_TIME_STRING,0);
                Platform.Debug("triggerAt:" + triggerAt + ",intervalTime:" + intervalTime);
                // The next trigger comes from the stored triggerAt, not the current time:
                // triggerAt 1000 with interval 60000 schedules the next alarm at 61000.
                HeroAlarmManager.addNotify2(context,title,desc, id,triggerAt+intervalTime,intervalTime);
            }


        }else if(action.equals("android.intent.action.BOOT_COMPLETED")){
            Platform.Debug("system boot completed broadcast msg...");

            // alarms are lost on reboot, so re-register the stored notifications
            ArrayList<String> paramsList = HeroAlarmManager.getLocalNotification(context);
            // Clearing happens only after the records are read into paramsList, and each usable
            // record is then registered again by addNotify2.
            HeroAlarmManager.clearPrefes(context);


            for(String paramsStr : paramsList){
                // Each record is id, title, desc, trigger time and repeat interval joined by #_#.
                // A record with any other field count ends the whole loop, and a non-numeric id,
                // time or interval throws from the parse calls.
                String[] value = paramsStr.split(splitStr);
                if (value.length != 5){
                    Platform.Debug("param num is error");
                    return;
                }
                int id = Integer.parseInt(value[0]);
                String title = value[1];
                String desc = value[2];
                long triggerTimestamp = Long.parseLong(value[3]);
                long repeatIntervalMs = Long.parseLong(value[4]);
                Platform.Debug(id+","+title+","+desc+","+triggerTimestamp+","+repeatIntervalMs);
                // Records with an empty title or description are skipped rather than rescheduled.
                if (title.equals("") || desc.equals("")){
                    continue;
                }
                HeroAlarmManager.addNotify2(context, title, desc, id, triggerTimestamp, repeatIntervalMs);

            }

        }else if(action.equals("android.intent.action.USER_PRESENT")){
            Platform.Debug("system unlock screen broadcast msg...");

        }

    }


}
