package com.obrovio.pbike.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Also runs when the token is first generated; home starts the registration after each login too.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated. This may occur if the security of the old token has been
     * compromised. Note that this is also called when the InstanceID token is initially generated, so
     * this is where you retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Refresh token and register it with GCM
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Token fetching and network work run in RegistrationIntentService on its worker thread,
        // not in this callback.
        startService(intent);
    }
}
