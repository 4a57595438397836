/*
 * Alerts the user by passing 1000 to DeviceUtil.vibrate and then playing the default notification
 * ringtone.
 */
package com.obrovio.pbike.helper;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.obrovio.pbike.util.DeviceUtil;

public class DeviceHelper {

    public static void vibrateAndSound(Context context) {
        DeviceUtil.vibrate(context, 1000);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        // getRingtone can return null when no sound can be resolved, in which case only the
        // vibration happens.
        if (r != null) {
            r.play();
        }
    }
}
