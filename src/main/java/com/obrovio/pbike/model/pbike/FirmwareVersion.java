package com.obrovio.pbike.model.pbike;

import com.google.gson.annotations.SerializedName;

/**
 * The latest firmware the server offers: its software version, which names the image to
 * download.
 */
public class FirmwareVersion {
    @SerializedName("SWVersion")
    private String swVersion;

    public String getSwVersion() {
        return this.swVersion;
    }
}
