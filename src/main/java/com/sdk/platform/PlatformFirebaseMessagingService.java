/*
 * Handles Firebase Cloud Messaging callbacks. A new token triggers SendPushToken2Server, which
 * fetches the current instance-id token and passes it to Unity through UnitySendMessage. Incoming
 * notification messages are shown through GameNotificationManager. SubscribeToTopic keeps exactly
 * one topic subscribed and stores its name in the "FCMTopic" preferences.
 */
package com.sdk.platform;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

/**
 * Firebase推送CallBack類別
 */
public class PlatformFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "platformsdk";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "onNewToken FCM Token: " + token);
        // Any error while forwarding the token is logged and caught, so the messaging callback
        // itself does not throw.
        try {
            SendPushToken2Server();
        }
        catch (Throwable t)
        {
            Log.d(TAG, "onNewToken SendPushToken2Server crashed: ");
            t.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // 判斷訊息是否為Data Message
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // 判斷訊息是否為Notification Message
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification noti = remoteMessage.getNotification();

            // A null title or body becomes "", so the formatting and display below never see null.
            String title = noti.getTitle() == null ? "" : noti.getTitle();
            String msg = noti.getBody() == null ? "" : noti.getBody();

            sendNotification(title, msg);
            Log.d(TAG, String.format("Get Notification, title: %s, msg: %s", title, msg));
        }
    }

    private void sendNotification(String title, String msg) {
        // Only the body is passed, with a fixed id of 0; the title is not used.
        GameNotificationManager.showNotification(this, 0, msg);
    }

    public static void SendPushToken2Server()
    {
        // 取得當前Token
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(Platform.activity(),
            new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                try {
                    // A null or empty token is only logged, and Unity is not called.
                    if (token != null && token.length()>0) {
                        Log.d(TAG, "SendPushToken2Server: " + token);
                        UnityPlayer.UnitySendMessage("KernelEvent", "OnAPNSTokenResult", token);
                    } else {
                        Log.d(TAG, "SendPushToken2Server failed!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void SubscribeToTopic(String topicName)
    {
        // A null topic is treated as "", which means unsubscribe from the current topic without
        // subscribing to a new one.
        if(topicName == null) topicName = "";
        SharedPreferences sharedPrefs = Platform.getSharedPreferences("FCMTopic");
        String curTopic = sharedPrefs.getString("curTopic", "");
        // Example: stored "news", new "sale": this unsubscribes from news, subscribes to sale and
        // stores sale. Passing "news" again does nothing. The stored name is updated without
        // waiting for the subscribe tasks to finish.
        if(!curTopic.equals(topicName)) {
            if(curTopic.length() > 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(curTopic);
                Log.d(TAG, "UnsubscribeFromTopic xx -> " + topicName);
            }
            if(topicName.length() > 0) {
                FirebaseMessaging.getInstance().subscribeToTopic(topicName);
                Log.d(TAG, "SubscribeToTopic -> " + topicName);
            }
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("curTopic", topicName);
            editor.commit();
        }
    }
}
