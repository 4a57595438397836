/*
 * Carries the fields for creating an alarm on a user's bike, and Gson writes them under the
 * SerializedName keys. The caller fills it either through the full constructor or through the
 * no-argument constructor plus setters. Nothing here checks values or ranges.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class CreateUserPBikeAlarmRequest {
    @SerializedName("UserPBikeId")
    private int userPBikeId;

    /**
     * Unlike the numeric ids, the alarm type id goes out as a JSON string, so on the wire "3" and
     * 3 are different values.
     */
    @SerializedName("UserPBikeAlarmTypeId")
    private String userPBikeAlarmTypeId;

    @SerializedName("Sensitivity")
    private int sensitivity;

    @SerializedName("WarningTime")
    private int warningTime;

    /**
     * This is an int sent as a JSON number, and when it is left unset after the no-argument
     * constructor it goes out as 0.
     */
    @SerializedName("SentCommandsToDevice")
    private int sentCommandsToDevice;

    /**
     * The constructor and the setter both keep the array by reference. Changes the caller makes to
     * it before serialization therefore change the body. With Gson's default settings, a null
     * array is left out of the JSON.
     */
    @SerializedName("Contacts")
    private String[] contacts;

    public CreateUserPBikeAlarmRequest()
    {}

    public CreateUserPBikeAlarmRequest(int userPBikeId, String userPBikeAlarmTypeId, int sensitivity, int warningTime, int sentCommandsToDevice, String[] contacts) {
        this.userPBikeId = userPBikeId;
        this.userPBikeAlarmTypeId = userPBikeAlarmTypeId;
        this.sensitivity = sensitivity;
        this.warningTime = warningTime;
        this.sentCommandsToDevice = sentCommandsToDevice;
        this.contacts = contacts;
    }

    public int getUserPBikeId() {
        return userPBikeId;
    }

    public void setUserPBikeId(int userPBikeId) {
        this.userPBikeId = userPBikeId;
    }

    public String getUserPBikeAlarmTypeId() {
        return userPBikeAlarmTypeId;
    }

    public void setUserPBikeAlarmTypeId(String userPBikeAlarmTypeId) {
        this.userPBikeAlarmTypeId = userPBikeAlarmTypeId;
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

    public String[] getContacts() {
        return contacts;
    }

    public void setContacts(String[] contacts) {
        this.contacts = contacts;
    }
}
