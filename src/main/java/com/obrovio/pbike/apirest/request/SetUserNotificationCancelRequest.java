/*
 * Names a notification by id, together with a date string, for a cancel call; Gson writes them as
 * UserNotificationId and Date.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class SetUserNotificationCancelRequest {
    @SerializedName("UserNotificationId")
    private int userNotificationId;
    /**
     * The date is sent as whatever text the caller builds, and nothing here parses it or checks
     * its format.
     */
    @SerializedName("Date")
    private String date;

    public SetUserNotificationCancelRequest()
    {}

    public SetUserNotificationCancelRequest(int userNotificationId, String date)
    {
        this.userNotificationId = userNotificationId;
        this.date = date;
    }

    public int getUserNotificationId()
    {
        return userNotificationId;
    }

    public void setUserNotificationId(int userNotificationId)
    {
        this.userNotificationId = userNotificationId;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }
}
