package com.obrovio.pbike.model.alarm;

/**
 * The type of an alarm, nested in UserPBikeAlarm. The app works with the type id that the alarm
 * carries itself and reads nothing from here, so no field is mapped.
 */
public class UserPBikeAlarmType {
}
