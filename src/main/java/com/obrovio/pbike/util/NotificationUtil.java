package com.obrovio.pbike.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {

    /**
     * Channel ids used when posting notifications; once a channel is created its id stays fixed.
     */
    public final static String CHANNEL_ID_SYNC = "Sync";
    public final static String CHANNEL_ID_TRACKING = "Tracking";
    public final static String CHANNEL_ID_ALARM = "Alarm";

    /**
     * Does nothing below API 26. Registering an existing id again does not change its importance.
     */
    public static void createNotificationChannel(Context context, int importance,
                                                 String name, String description, String channelId) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
