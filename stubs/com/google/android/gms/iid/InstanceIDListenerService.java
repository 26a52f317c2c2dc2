// Stand-in for Play services' InstanceIDListenerService: a Service told when the GCM token must be refreshed
// (nothing refreshes it here; a test calls onTokenRefresh itself).
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
