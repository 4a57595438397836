/*
 * Reports a device's state for an update call: its CCID and MAC address, software, hardware and
 * Bluetooth stack versions, battery level, and mode, status, type and flag ids. Gson writes each
 * field under its SerializedName key. All values are stored as passed, with no conversion or range
 * check, so the caller must supply them already formatted.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class UpdatePBikeRequest {

    @SerializedName("CCID")
    private String ccid;

    /**
     * The version fields are plain strings, so their text is sent exactly as supplied.
     */
    @SerializedName("SWVersion")
    private String swVersion;

    @SerializedName("HWVersion")
    private String hwVersion;

    @SerializedName("BTStackVersion")
    private String btStackVersion;

    @SerializedName("BTStackSubVersion")
    private String btStackSubVersion;

    /**
     * This is the only numeric field. Since an int cannot be null, it is always written, as 0 when
     * it was never set.
     */
    @SerializedName("BatteryLevel")
    private int batteryLevel;

    /**
     * The Java name address maps to the JSON key MacAddress, the same key LinkUserPbikeRequest
     * uses for its macAddress field.
     */
    @SerializedName("MacAddress")
    private String address;

    /**
     * These ids are strings here, so they go out as JSON text, whereas NewUserBikeRequest sends
     * its status id as a JSON number.
     */
    @SerializedName("ModeId")
    private String modeId;

    @SerializedName("StatusId")
    private String statusId;

    @SerializedName("TypeId")
    private String typeId;

    @SerializedName("FlagId")
    private String flagId;

    public UpdatePBikeRequest()
    {}


    /**
     * Takes eleven values in field order, and ten of them are strings. Swapping two adjacent
     * string arguments still compiles and sends them under the wrong keys.
     */
    public UpdatePBikeRequest(String ccid, String swVersion, String hwVersion, String btStackVersion,
                              String btStackSubVersion, int batteryLevel, String address, String modeId,
                              String statusId, String typeId, String flagId) {
        this.ccid = ccid;
        this.swVersion = swVersion;
        this.hwVersion = hwVersion;
        this.btStackVersion = btStackVersion;
        this.btStackSubVersion = btStackSubVersion;
        this.batteryLevel = batteryLevel;
        this.address = address;
        this.modeId = modeId;
        this.statusId = statusId;
        this.typeId = typeId;
        this.flagId = flagId;
    }

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public String getBtStackVersion() {
        return btStackVersion;
    }

    public void setBtStackVersion(String btStackVersion) {
        this.btStackVersion = btStackVersion;
    }

    public String getBtStackSubVersion() {
        return btStackSubVersion;
    }

    public void setBtStackSubVersion(String btStackSubVersion) {
        this.btStackSubVersion = btStackSubVersion;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getModeId() {
        return modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getFlagId() {
        return flagId;
    }

    public void setFlagId(String flagId) {
        this.flagId = flagId;
    }
}
