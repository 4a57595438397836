/*
 * Carries settings for the alarm named by UserPBikeAlarmId: status, sensitivity, warning time and
 * the sent-commands value, all as ints. Unlike CreateUserPBikeAlarmRequest, it has no contacts or
 * type id and adds a Status field.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class UpdateUserPBikeAlarmRequest {
    @SerializedName("UserPBikeAlarmId")
    private int userPBikeAlarmId;

    /**
     * Every field is a primitive int, so each one is written on every serialization. If the object
     * is built through the no-argument constructor and a setter is skipped, that field is sent as
     * 0 rather than left out.
     */
    @SerializedName("Status")
    private int status;

    @SerializedName("Sensitivity")
    private int sensitivity;

    @SerializedName("WarningTime")
    private int warningTime;

    @SerializedName("SentCommandsToDevice")
    private int sentCommandsToDevice;

    public UpdateUserPBikeAlarmRequest() {
    }

    /**
     * The arguments follow field order and all five are ints, so a swapped pair compiles and goes
     * unnoticed.
     */
    public UpdateUserPBikeAlarmRequest(int userPBikeAlarmId, int status, int sensitivity, int warningTime, int sentCommandsToDevice) {
        this.userPBikeAlarmId = userPBikeAlarmId;
        this.status = status;
        this.sensitivity = sensitivity;
        this.warningTime = warningTime;
        this.sentCommandsToDevice = sentCommandsToDevice;
    }

    public int getUserPBikeAlarmId() {
        return userPBikeAlarmId;
    }

    public void setUserPBikeAlarmId(int userPBikeAlarmId) {
        this.userPBikeAlarmId = userPBikeAlarmId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public int getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(int warningTime) {
        this.warningTime = warningTime;
    }

    public int getSentCommandsToDevice() {
        return sentCommandsToDevice;
    }

    public void setSentCommandsToDevice(int sentCommandsToDevice) {
        this.sentCommandsToDevice = sentCommandsToDevice;
    }
}
