// Stand-in for Firebase's FirebaseMessagingService: a Service told of new tokens and messages (nothing pushes here;
// a test calls onNewToken / onMessageReceived itself).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
