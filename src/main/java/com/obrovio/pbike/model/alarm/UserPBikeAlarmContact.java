package com.obrovio.pbike.model.alarm;

import com.google.gson.annotations.SerializedName;

/**
 * A contact that is told when an alarm fires. It carries its alarm's id, so the contacts of every
 * alarm can be stored together and read back by alarm.
 */
public class UserPBikeAlarmContact {
    @SerializedName("Id")
    private int id;
    @SerializedName("RefUserPBikeAlarmId")
    private int userPBikeAlarmId;
    @SerializedName("RefUserId")
    private String userId;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserPBikeAlarmId() {
        return this.userPBikeAlarmId;
    }

    public void setUserPBikeAlarmId(int userPBikeAlarmId) {
        this.userPBikeAlarmId = userPBikeAlarmId;
    }

    /**
     * Returns the id of the user who is the contact.
     */
    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
