/*
 * Stand-in for the Google Play services class com.google.android.gms.gcm.GcmListenerService, used
 * here because Play services can't run under Robolectric.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives push messages. A message is delivered by starting the service with an intent whose
 * extras hold the sender under "from" and the message data under the other keys, as the push
 * service hands them on; onMessageReceived then gets the sender and the data without "from".
 */
public class GcmListenerService extends Service {

    public GcmListenerService() {
    }

    /**
     * Called for each message received. The default does nothing.
     *
     * @param from    The sender
     * @param data    The message data
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle data = new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
