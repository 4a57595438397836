package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Filter for the user's notifications: a date range and one page of results.
 */
public class GetUserNotificationRequest {
    /**
     * Both dates are sent as the strings given; a null date leaves its key out.
     */
    @SerializedName("StartDate")
    private String startDate;

    @SerializedName("EndDate")
    private String endDate;

    @SerializedName("Take")
    private int take;

    @SerializedName("Page")
    private int page;

    public GetUserNotificationRequest(String startDate, String endDate, int take, int page) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.take = take;
        this.page = page;
    }
}
