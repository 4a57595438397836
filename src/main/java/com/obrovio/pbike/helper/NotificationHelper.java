/*
 * Registers the sync, alarm and tracking notification channels through NotificationUtil, each with
 * a localized name and description from string resources and a fixed id string. Each method is
 * separate, so callers create only the channels they need before posting to them.
 */
package com.obrovio.pbike.helper;

import android.app.NotificationManager;
import android.content.Context;

import com.obrovio.pbike.R;
import com.obrovio.pbike.util.NotificationUtil;

public class NotificationHelper {

    public static void createSyncNotificationChannel(Context context) {
        // Low importance keeps sync notifications quiet, with no sound or heads-up display.
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW, context.getString(R.string.notification_channel_sync_name), context.getString(R.string.notification_channel_sync_desc), "Sync");
    }

    public static void createAlarmNotificationChannel(Context context) {
        // High importance lets alarm notifications make sound and appear as heads-up.
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_HIGH, context.getString(R.string.notification_channel_alarm_name), context.getString(R.string.notification_channel_alarm_desc), "Alarm");
    }

    public static void createTrackingNotificationChannel(Context context) {
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW, context.getString(R.string.notification_channel_tracking_name), context.getString(R.string.notification_channel_tracking_desc), "Tracking");
    }
}
