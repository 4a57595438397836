package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.alarm.UserPBikeAlarmContact;
import com.google.gson.annotations.SerializedName;

public class UserPBikeAlarmResponse {

    /**
     * Renaming the field is harmless, but the annotation key must match the JSON.
     */
    @SerializedName("UserPBikeAlarmData")
    private UserPBikeAlarm userPBikeAlarm;
    @SerializedName("Contacts")
    private UserPBikeAlarmContact[] contacts;

    public UserPBikeAlarm getUserPBikeAlarm() {
        return userPBikeAlarm;
    }

    public void setUserPBikeAlarm(UserPBikeAlarm userPBikeAlarm) {
        this.userPBikeAlarm = userPBikeAlarm;
    }

    public UserPBikeAlarmContact[] getContacts() {
        return contacts;
    }

    public void setContacts(UserPBikeAlarmContact[] contacts) {
        this.contacts = contacts;
    }

}
