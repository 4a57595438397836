/*
 * Stand-in for the Google Play services class com.google.android.gms.iid.InstanceID, used here
 * because Play services can't run under Robolectric.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Hands out push tokens. With no push service to ask, a token is made from a random UUID the
 * first time it is asked for and kept in the app's preferences, so it stays the same for each
 * sender and scope until the app's data is cleared.
 */
public class InstanceID {

    private static final String PREFERENCES_NAME = "com.google.android.gms.iid";

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Gets the token of the given sender and scope.
     *
     * @param authorizedEntity    The sender id
     * @param scope               The scope, e.g. GoogleCloudMessaging.INSTANCE_ID_SCOPE
     * @param extras              Unused here
     * @return  The token
     * @throws IOException  Never thrown here; the real call throws it when the service fails
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = mPreferences.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                mPreferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
