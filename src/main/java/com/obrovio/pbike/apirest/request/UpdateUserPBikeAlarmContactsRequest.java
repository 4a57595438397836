/*
 * Pairs one alarm id with an array of contact strings, which Gson writes as UserPBikeAlarmId and
 * Contacts.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class UpdateUserPBikeAlarmContactsRequest {
    @SerializedName("UserPBikeAlarmId")
    private int userPBikeAlarmId;
    @SerializedName("Contacts")
    private String[] contacts;

    public UpdateUserPBikeAlarmContactsRequest() {
    }

    /**
     * The array is kept by reference, not copied, so later changes to it by the caller appear in
     * the body. An empty array goes out as an empty JSON list.
     */
    public UpdateUserPBikeAlarmContactsRequest(int userPBikeAlarmId, String[] contacts) {
        this.userPBikeAlarmId = userPBikeAlarmId;
        this.contacts = contacts;
    }

    public int getUserPBikeAlarmId() {
        return userPBikeAlarmId;
    }

    public void setUserPBikeAlarmId(int userPBikeAlarmId) {
        this.userPBikeAlarmId = userPBikeAlarmId;
    }

    public String[] getContacts() {
        return contacts;
    }

    public void setContacts(String[] contacts) {
        this.contacts = contacts;
    }
}
