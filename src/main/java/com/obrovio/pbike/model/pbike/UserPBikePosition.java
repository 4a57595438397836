/*
 * A position of a user's PBike: from the server, from the local database, or read from the device
 * over Bluetooth and handed between components as a Parcelable. The Parcel constructor and
 * writeToParcel must use the same field order.
 */
package com.obrovio.pbike.model.pbike;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserPBikePosition implements Parcelable {
    @SerializedName("Id")
    private int id;
    @SerializedName("RefUserPBikeId")
    private int userPBikeId;
    @SerializedName("Latitude")
    private double latitude;
    @SerializedName("Longitude")
    private double longitude;
    @SerializedName("Altitude")
    private double altitude;
    /**
     * Accuracy radius in metres; FallPositionActivity waits for a value under 20.
     */
    @SerializedName("HorizontalError")
    private double horizontalError;
    @SerializedName("VerticalError")
    private double verticalError;
    @SerializedName("Source")
    private String source;
    /**
     * UTC date as an ISO 8601 string.
     */
    @SerializedName("CreationDate")
    private String creationDate;

    public UserPBikePosition() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserPBikeId() {
        return this.userPBikeId;
    }

    public void setUserPBikeId(int userPBikeId) {
        this.userPBikeId = userPBikeId;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getHorizontalError() {
        return this.horizontalError;
    }

    public void setHorizontalError(double horizontalError) {
        this.horizontalError = horizontalError;
    }

    public double getVerticalError() {
        return this.verticalError;
    }

    public void setVerticalError(double verticalError) {
        this.verticalError = verticalError;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCreationDate() {
        return this.creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Reads in the same order as writeToParcel writes.
     */
    protected UserPBikePosition(Parcel parcel) {
        this.id = parcel.readInt();
        this.userPBikeId = parcel.readInt();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.altitude = parcel.readDouble();
        this.horizontalError = parcel.readDouble();
        this.verticalError = parcel.readDouble();
        this.source = parcel.readString();
        this.creationDate = parcel.readString();
    }

    public static final Parcelable.Creator<UserPBikePosition> CREATOR = new Parcelable.Creator<UserPBikePosition>() {
        public UserPBikePosition createFromParcel(Parcel parcel) {
            return new UserPBikePosition(parcel);
        }

        public UserPBikePosition[] newArray(int size) {
            return new UserPBikePosition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.userPBikeId);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeDouble(this.altitude);
        parcel.writeDouble(this.horizontalError);
        parcel.writeDouble(this.verticalError);
        parcel.writeString(this.source);
        parcel.writeString(this.creationDate);
    }
}
