/*
 * Pairs a device CCID with its MAC address as the JSON object that CreateBikeLinkRequest and
 * NewUserBikeRequest nest; both strings pass through unchanged, with no format check.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class LinkUserPbikeRequest {

    @SerializedName("CCID")
    private String ccid;

    @SerializedName("MacAddress")
    private String macAddress;

    /**
     * Gson can use this constructor when it reads JSON, and the fields stay null until they are
     * set.
     */
    public LinkUserPbikeRequest()
    {}

    public LinkUserPbikeRequest(String ccid, String mac)
    {
        this.ccid = ccid;
        this.macAddress = mac;
    }

    public String getCcid() {
        return ccid;
    }
    public void setCcid(String ccid) {
        this.ccid = ccid;
    }
    public String getMacAddress() {
        return macAddress;
    }
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
