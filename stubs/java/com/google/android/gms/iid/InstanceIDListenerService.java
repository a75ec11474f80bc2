/*
 * Stand-in for Google Play services' InstanceIDListenerService. A run signals a token refresh by
 * starting the app's subclass with any intent: the stored tokens are dropped (so the next
 * getToken hands out a new one) and onTokenRefresh() is called on the main thread.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        InstanceID.getInstance(this).deleteInstanceID();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
