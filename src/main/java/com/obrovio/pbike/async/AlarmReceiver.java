package com.obrovio.pbike.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Hands the alarm's intent, with its extras, to the job service, so the work does not run in
     * the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        RevertDeviceModeService.enqueueWork(context, intent);
    }
}
