package com.obrovio.pbike.model.pbike;

import com.google.gson.annotations.SerializedName;

/**
 * The latest firmware the server offers: its software version, which names the image to
 * download, and the device model it is built for.
 */
public class FirmwareVersion {
    @SerializedName("SWVersion")
    private String swVersion;
    @SerializedName("Model")
    private String model;

    public String getSwVersion() {
        return this.swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
