/*
 * Identifies a bike and one of its alarms by integer ids for a notification call; Gson writes them
 * as UserPBikeId and UserPBikeAlarmId.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class SendUserNotificationRequest
{
    @SerializedName("UserPBikeId")
    private int userPBikeId;

    @SerializedName("UserPBikeAlarmId")
    private int userPBikeAlarmId;

    public SendUserNotificationRequest()
    {}

    /**
     * Both ids are stored as given. Because ints cannot be null, ids of 0 left by the no-argument
     * constructor are still sent.
     */
    public SendUserNotificationRequest(int userPBikeId, int userPBikeAlarmId)
    {
        this.userPBikeId = userPBikeId;
        this.userPBikeAlarmId = userPBikeAlarmId;
    }

    public int getUserPBikeId() { return userPBikeId; }
    public void setUserPBikeId(int userPBikeId) { this.userPBikeId = userPBikeId; }
    public int getUserPBikeAlarmId() { return userPBikeAlarmId; }
    public void setUserPBikeAlarmId(int userPBikeAlarmId) { this.userPBikeAlarmId = userPBikeAlarmId; }
}
