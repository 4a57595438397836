package com.obrovio.pbike.gcm;

import android.os.Bundle;

import com.obrovio.pbike.helper.JsonHelper;
import com.obrovio.pbike.manager.PushCommandManager;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * Service used to receive push notification.
 */
public class MyGcmListenerService extends GcmListenerService {

    /**
     * Process the receive push notification.
     * @param from    The sender
     * @param data    The data
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The base GCM handler runs first; the fields are then read from the bundle under the keys
        // in PushParams.
        super.onMessageReceived(from, data);

        String message = data.getString(PushParams.Message);

        // The "cmds" value is a JSON string mapped onto PushCommand; the "alert" text read above
        // is not passed to the dispatcher.
        PushCommandManager.PushCommand cmd = (PushCommandManager.PushCommand) JsonHelper.fromJson(data.getString(PushParams.Commands),PushCommandManager.PushCommand.class);

        //  Dispatch the push notification command
        PushCommandManager.dispatchCommand(getApplicationContext(), cmd);
    }

    /*
     * The push notification params list
     */
    private static class PushParams {
        /**
         * Bundle keys the server uses in the push payload; renaming them stops both values from
         * being read.
         */
        public static String Message = "alert";

        public static String Commands = "cmds";
    }
}
