package com.obrovio.pbike.model.pbike;

import com.google.gson.annotations.SerializedName;
import com.obrovio.pbike.model.subscription.PBikeSubscriptionData;

/**
 * A PBike device as the server sends it and the local database keeps it. The keys are the ones
 * UpdatePBikeRequest sends, so an update returns the same values in the same shape.
 */
public class PBike {
    /**
     * The device's CCID, which is also its id for Bluetooth connections and the local database.
     */
    @SerializedName("CCID")
    private String id;
    @SerializedName("SWVersion")
    private String swVersion;
    @SerializedName("HWVersion")
    private String hwVersion;
    @SerializedName("BTStackVersion")
    private String btStackVersion;
    @SerializedName("BTStackSubVersion")
    private String btStackSubVersion;
    @SerializedName("BatteryLevel")
    private int batteryLevel;
    /**
     * The Bluetooth MAC address, under the same key as UpdatePBikeRequest sends it.
     */
    @SerializedName("MacAddress")
    private String address;
    @SerializedName("ModeId")
    private String modeId;
    @SerializedName("StatusId")
    private String statusId;
    @SerializedName("TypeId")
    private String typeId;
    @SerializedName("FlagId")
    private String flagId;
    /**
     * Null when the device has no data plan.
     */
    @SerializedName("LastSubscriptionData")
    private PBikeSubscriptionData lastSubscriptionData;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSwVersion() {
        return this.swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getHwVersion() {
        return this.hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public String getBtStackVersion() {
        return this.btStackVersion;
    }

    public void setBtStackVersion(String btStackVersion) {
        this.btStackVersion = btStackVersion;
    }

    public String getBtStackSubVersion() {
        return this.btStackSubVersion;
    }

    public void setBtStackSubVersion(String btStackSubVersion) {
        this.btStackSubVersion = btStackSubVersion;
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getModeId() {
        return this.modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public String getStatusId() {
        return this.statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getTypeId() {
        return this.typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getFlagId() {
        return this.flagId;
    }

    public void setFlagId(String flagId) {
        this.flagId = flagId;
    }

    public PBikeSubscriptionData getLastSubscriptionData() {
        return this.lastSubscriptionData;
    }
}
