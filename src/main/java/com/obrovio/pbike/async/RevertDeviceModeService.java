package com.obrovio.pbike.async;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.bluetooth.BluetoothCharacteristicUtil;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.manager.UserPBikeManager;
import com.obrovio.pbike.model.account.Credentials;
import com.obrovio.pbike.ui.TrackingActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RevertDeviceModeService extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1100;

    public static String EXTRA_USER_PBIKE_ID = "userPBikeId";
    public static String EXTRA_MODE_VALUE = "modeValue";

    int mUserPBikeId = -1;
    int mModeValue = BluetoothCharacteristicUtil.MODE_THEFT;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, RevertDeviceModeService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@Nullable Intent intent) {
        // Missing extras fall back to -1 and MODE_THEFT, the same values as the field defaults.
        mUserPBikeId = intent.getIntExtra(EXTRA_USER_PBIKE_ID, -1);
        mModeValue = intent.getIntExtra(EXTRA_MODE_VALUE, BluetoothCharacteristicUtil.MODE_THEFT);

        // Initializes Global when its device id is still empty, before its managers are used
        // below.
        if (TextUtils.isEmpty(Global._DeviceId)) {
            Global.init(getApplicationContext());
        }

        // Get the credentials of the logged user
        Credentials credentials = getCredentials(getApplicationContext());
        // Without stored credentials nothing is sent and no retry is scheduled, so the chain of
        // alarms ends here.
        if (credentials != null) {

            Global.getServiceManager().setCredentials(credentials);

            try {
                if (!isTrackingEnabled()) {
                    revertDeviceMode(mUserPBikeId, mModeValue);
                }
                else {
                    // Tracking is active: retry in a minute
                    setAlarmAtOneMinute(this, mUserPBikeId, mModeValue);
                }
            } catch(Exception e) {
                e.printStackTrace();
                // Any failure, from the REST call or elsewhere, schedules another attempt a minute
                // later with the same bike and mode.
                setAlarmAtOneMinute(this, mUserPBikeId, mModeValue);
            }
        }
    }

    private void revertDeviceMode(int userPBikeId, int modeValue) throws IOException, RestException {
        // Builds the device command from the mode: mode 2 gives "MOD>02#" and mode 12 gives
        // "MOD>012#".
        String deviceMode = String.format("MOD>0%d#", modeValue);
        UserPBikeManager manager = UserPBikeManager.getInstance(getApplicationContext());
        manager.sendCommand(userPBikeId, deviceMode);
    }

    public static void setAlarmNow(Context context, int userPBikeId, int modeValue) {
        setAlarm(context, SystemClock.elapsedRealtime(), userPBikeId, modeValue);
    }

    public static void setAlarmAtOneMinute(Context context, int userPBikeId, int modeValue) {
        setAlarm(context, SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(1), userPBikeId, modeValue);
    }

    public static void setAlarm(Context context, long wakeupTime, int userPBikeId, int modeValue) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = getAlarmIntent(context);

        intent.putExtra(EXTRA_USER_PBIKE_ID, userPBikeId);
        intent.putExtra(EXTRA_MODE_VALUE, modeValue);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a new call replaces any pending revert alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, pendingIntent);
    }

    private static Intent getAlarmIntent(Context context) {
        return new Intent(context, AlarmReceiver.class);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = getAlarmIntent(context);
        // PendingIntent matching ignores extras, so this receiver intent with request code 0
        // matches and cancels the alarm set by setAlarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        alarmManager.cancel(pendingIntent);
    }

    private boolean isTrackingEnabled() {
        return TrackingActivity.isActivityRunning;
    }

    private static Credentials getCredentials(Context context) {
        return Global.getDatabaseManager(context).getCredentials();
    }
}
