package com.obrovio.pbike.global;

import android.content.Context;
import android.util.SparseArray;

import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;

import java.util.Arrays;

/**
 * Helper class to manage alarms for a specific bike (UserPBikeId).
 */
public class AlarmGlobal {

    /**
     * Maps a UserPBikeId to its alarms. It stays empty until init and loadAlarms have run.
     */
    private static SparseArray<UserPBikeAlarm[]> mAlarms = new SparseArray<>();
    private static AlarmManager mAlarmMgr;

    /**
     * Initialize the AlarmGlobal with the AlarmManager.
     *
     * @param context   The context
     */
    public static void init(Context context) {
        // Must run before loadAlarms, which uses mAlarmMgr without a null check.
        mAlarmMgr = AlarmManager.getInstance(context);
    }

    /**
     * Load alarms and organize by bike.
     */
    public static void loadAlarms() {
        // Rebuilds the per-bike map from every stored alarm.
        UserPBikeAlarm[] alarms = mAlarmMgr.getAlarms();

        // An empty or null result leaves the map empty.
        mAlarms.clear();
        if (alarms != null && alarms.length > 0) {

            for (int i = 0; i < alarms.length; i++) {
                int userPBikeId = alarms[i].getUserPBikeId();

                // Alarms with a UserPBikeId of -1 belong to no bike and are left out of the map.
                if (userPBikeId != -1) {
                    UserPBikeAlarm[] userPBikeIdAlarms = null;

                    if (mAlarms.indexOfKey(userPBikeId) >= 0) {
                        //  Copy the all the existing alarms and add the new one
                        UserPBikeAlarm[] alarmsToCopy = mAlarms.get(userPBikeId);

                        // The array grows by one slot per alarm. For example, 3 alarms for one
                        // bike give arrays of length 1, 2 and then 3, keeping load order.
                        userPBikeIdAlarms = Arrays.copyOf(alarmsToCopy, alarmsToCopy.length + 1);
                        userPBikeIdAlarms[alarmsToCopy.length] = alarms[i];
                    } else
                        //  Create a new array for the bike with only the one alarm (for the moment)
                        userPBikeIdAlarms = new UserPBikeAlarm[] {alarms[i]};

                    mAlarms.put(userPBikeId, userPBikeIdAlarms);
                }
            }
        }
    }

    /**
     * Gets the alarms of a specific bike by its id.
     *
     * @param userPBikeId   The bike id
     * @return  The alarms of the bike (empty if there are none)
     */
    public static UserPBikeAlarm[] getAlarms(int userPBikeId) {
        // Never returns null, so callers can loop over the result directly.
        if (mAlarms.indexOfKey(userPBikeId) >= 0)
            return mAlarms.get(userPBikeId);
        else
            return new UserPBikeAlarm[0];
    }

    public static UserPBikeAlarm getAlarm(int userPBikeId, String alarmId) {
        UserPBikeAlarm[] alarms = getAlarms(userPBikeId);
        UserPBikeAlarm alarm = null;

        if (alarms != null && alarms.length > 0) {
            for (int i = 0; i < alarms.length; i++) {
                // The first alarm of the bike with the given type id is returned.
                if (alarm == null && alarms[i].getUserPBikeAlarmTypeId().equals(alarmId)) {
                    alarm = alarms[i];
                }
            }
        }

        return alarm;
    }
}
