/*
 * Stand-in for Google Play services' GcmListenerService (push message delivery). A run plays the
 * push service's part by starting the app's subclass with an intent: the intent's extras are the
 * message data, and the extra "from" (if any) is taken out of them and passed as the sender.
 * onMessageReceived runs on the main thread, then the service stops itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String EXTRA_FROM = "from";

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);
        // Called on the main thread, unlike Play services' worker thread.
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
