/*
 * Stand-in for the Google Play services class com.google.android.gms.iid.InstanceIDListenerService,
 * used here because Play services can't run under Robolectric.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Told when the push token has to be fetched again. Starting the service stands for that event.
 */
public class InstanceIDListenerService extends Service {

    public InstanceIDListenerService() {
    }

    /**
     * Called each time the service is started. The default does nothing.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
