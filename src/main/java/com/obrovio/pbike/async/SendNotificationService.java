package com.obrovio.pbike.async;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.AlarmGlobal;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.UserNotificationManager;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.notification.UserNotification;

import java.io.IOException;

public class SendNotificationService extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1000;

    /**
     * Action names for the LocalBroadcastManager intents; only receivers registered in this app
     * process get them.
     */
    public static final String ACTION_NOTIFICATION_SEND_SUCCESS = "notificationSendSuccess";
    public static final String ACTION_NOTIFICATION_SEND_ERROR = "notificationSendError";

    public static final String EXTRA_USER_PBIKE_ID = "userPBikeId";
    public static final String EXTRA_ALARM_TYPE_ID = "alarmTypeId";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_EXCEPTION = "exception";
    public static final String EXTRA_EXCEPTION_MESSAGE = "exceptionMessage";

    int mUserPBikeId = -1;
    String mAlarmTypeId = AlarmManager.ALARM_FALL_ID;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, SendNotificationService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@Nullable Intent intent) {
        loadData(intent);

        try {
            UserNotification newNotification = sendNotification(mUserPBikeId, mAlarmTypeId);

            // Replace the Global._LastNotificationId
            Global._LastNotificationId = newNotification.getId();

            sendBroadcastSuccess(newNotification);
        }
        catch (Exception e) {
            // The error intent carries no bike or alarm id, only the exception's class text and
            // message.
            sendBroadcastError(e);
        }

        stopSelf();
    }

    private void loadData(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // When extras exist but a key is missing, getString yields null and getInt yields 0,
            // replacing the field defaults.
            mAlarmTypeId = bundle.getString(EXTRA_ALARM_TYPE_ID);
            mUserPBikeId = bundle.getInt(EXTRA_USER_PBIKE_ID);
        }
        else {
            // Something went wrong with the intent
            // Stop the service because there is nothing to do
            stopSelf();
        }
    }

    private UserNotification sendNotification(int userPBikeId, String alarmTypeId) throws IOException, RestException {
        UserNotification newNotification = null;

        // This is the app's own AlarmManager from the manager package, not Android's system
        // service.
        AlarmManager alarmManager = AlarmManager.getInstance(getApplicationContext());

        UserPBikeAlarm alarm = alarmManager.getAlarm(userPBikeId, alarmTypeId);

        if (alarm == null) {
            // Check if the alarm exists in the AlarmGlobal
            alarm = AlarmGlobal.getAlarm(userPBikeId, alarmTypeId);

            if (alarm == null) {
                // Create a minimal alarm so the notification can be sent.
                alarm = alarmManager.createAlarm(userPBikeId, alarmTypeId, 3, 2, false, new String[0]);
            }
        }

        if (alarm != null) {
            UserNotificationManager notificationManager = UserNotificationManager.getInstance(getApplicationContext());

            notificationManager.downloadAndStoreNotifications();

            newNotification = notificationManager.sendNotification(userPBikeId, alarm.getId());
        }

        return newNotification;
    }

    private void sendBroadcastSuccess(UserNotification newNotification) {
        Intent broadcastIntent = new Intent(ACTION_NOTIFICATION_SEND_SUCCESS);
        broadcastIntent.putExtra(EXTRA_NOTIFICATION_ID, newNotification.getId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void sendBroadcastError(Exception e) {
        Intent broadcastIntent = new Intent(ACTION_NOTIFICATION_SEND_ERROR);
        // Class.toString gives text like "class java.io.IOException", not the bare class name.
        broadcastIntent.putExtra(EXTRA_EXCEPTION, e.getClass().toString());
        broadcastIntent.putExtra(EXTRA_EXCEPTION_MESSAGE, e.getMessage());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
