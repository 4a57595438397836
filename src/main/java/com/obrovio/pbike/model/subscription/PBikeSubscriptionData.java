package com.obrovio.pbike.model.subscription;

import com.google.gson.annotations.SerializedName;

/**
 * The data plan of a device: the CCID it belongs to and the dates it runs from and to, as ISO 8601
 * strings.
 */
public class PBikeSubscriptionData {
    @SerializedName("Id")
    private int id;
    @SerializedName("RefPBikeCCID")
    private String ccid;
    @SerializedName("StartDate")
    private String startDate;
    @SerializedName("EndDate")
    private String endDate;

    public int getId() {
        return this.id;
    }

    public String getCcid() {
        return this.ccid;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }
}
