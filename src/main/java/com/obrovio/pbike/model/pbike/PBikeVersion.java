/*
 * Holds the four version strings of a bike unit (software, hardware, Bluetooth stack and
 * sub-version), filled by Gson from JSON and passed between Android components as a Parcelable.
 * The Parcel constructor and writeToParcel must use the same field order, or values will land in
 * the wrong fields.
 */
package com.obrovio.pbike.model.pbike;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PBikeVersion implements Parcelable {
    /**
     * Gson maps the JSON key named here onto this field. The same applies to the three fields
     * below.
     */
    @SerializedName("HWVersion")
    private String hwVersion;
    @SerializedName("SWVersion")
    private String swVersion;
    @SerializedName("BTStackVersion")
    private String btStackVersion;
    @SerializedName("BTStackSubVersion")
    private String btSubstackVersion;

    /**
     * Empty constructor that leaves every field null. Gson can build an instance through it before
     * filling the annotated fields.
     */
    public PBikeVersion() {

    }

    /**
     * Takes the software version first and the hardware version second, which is not the order the
     * fields are declared in.
     */
    public PBikeVersion(String swVersion, String hwVersion, String btStackVersion, String btSubstackVersion) {
        this.swVersion = swVersion;
        this.hwVersion = hwVersion;
        this.btStackVersion = btStackVersion;
        this.btSubstackVersion = btSubstackVersion;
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

    public String getBtSubstackVersion() {
        return this.btSubstackVersion;
    }

    public void setBtSubstackVersion(String btSubstackVersion) {
        this.btSubstackVersion = btSubstackVersion;
    }

    public String toString() {
        return String.format("%s.%s.%s.%s", this.swVersion, this.hwVersion, this.btStackVersion, this.btSubstackVersion);
    }

    /**
     * Reads in the order sw, hw, stack, sub-stack. This must stay the same as the write order in
     * writeToParcel.
     */
    protected PBikeVersion(Parcel parcel) {
        this.swVersion = parcel.readString();
        this.hwVersion = parcel.readString();
        this.btStackVersion = parcel.readString();
        btSubstackVersion = parcel.readString();
    }

    public static final Parcelable.Creator<PBikeVersion> CREATOR = new Parcelable.Creator<PBikeVersion>() {
        public PBikeVersion createFromParcel(Parcel parcel) {
            return new PBikeVersion(parcel);
        }

        public PBikeVersion[] newArray(int size) {
            return new PBikeVersion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Same order as the Parcel constructor reads. Reordering either side alone would swap
        // values when the object is restored.
        parcel.writeString(this.swVersion);
        parcel.writeString(this.hwVersion);
        parcel.writeString(this.btStackVersion);
        parcel.writeString(this.btSubstackVersion);
    }
}
