/*
 * Carries a notification id and a date string under the keys UserNotificationId and Date, the same
 * JSON shape as SetUserNotificationCancelRequest; only the class differs.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class SetUserNotificationReadedRequest
{
    @SerializedName("UserNotificationId")
    private int userNotificationId;
    /**
     * The date string is stored and sent untouched. An unset date stays null, while an unset id
     * goes out as 0.
     */
    @SerializedName("Date")
    private String date;

    public SetUserNotificationReadedRequest()
    {}

    public SetUserNotificationReadedRequest(int userNotificationId, String date)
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
