package com.obrovio.pbike.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.manager.NullCredentialsException;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.account.Credentials;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Service used to register into the Google Cloud Messaging (GCM) service (that normally, was set automatically).
 */
public class RegistrationIntentService extends IntentService {

    /**
     * Also the worker thread name passed to IntentService.
     */
    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Gets the GCM token and sends it to the service by logging in again.
     * @param intent    The intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so the blocking getToken and REST calls below
        // are allowed here.
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            //  Try to get the token
            String token = instanceID.getToken(Global.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            ServiceManager serviceMgr = Global.getServiceManager();

            try {
                // The package name, the constant 2 and the device data must match what the full
                // login call below sends, so both paths register the device the same way.
                serviceMgr.relogin("com.obrovio.pbike", Global._DeviceId, Build.MODEL, 2, Build.VERSION.RELEASE, token);
            } catch (NullCredentialsException nullCredentialsEx) {
                //  A null credentials exception occurs if no login call has been made yet (re-login requires a entire successful login before token has expired)
                //  We need to make a login call to update token
                Credentials userCredentials = Global.getDatabaseManager(getApplicationContext()).getCredentials();

                // With no stored credentials there is nothing to log in with, so the token is not
                // sent until a later refresh or login.
                if (userCredentials != null)
                    serviceMgr.login("com.obrovio.pbike", Global._DeviceId, Build.MODEL, 2, Build.VERSION.RELEASE, token, userCredentials.getLogin(), userCredentials.getPassword());
            }

        } catch (IOException e) {
            // Failures are only logged and nothing retries here; the next token refresh starts the
            // service again.
            e.printStackTrace();
        } catch (RestException e) {
            e.printStackTrace();
        }
    }
}
