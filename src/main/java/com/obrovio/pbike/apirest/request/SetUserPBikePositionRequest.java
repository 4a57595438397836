package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Reports a position of a user's PBike to the server.
 */
public class SetUserPBikePositionRequest {
    @SerializedName("UserPBikeId")
    private int userPBikeId;

    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    @SerializedName("Altitude")
    private double altitude;

    @SerializedName("Speed")
    private double speed;

    @SerializedName("Accuracy")
    private double accuracy;

    @SerializedName("LocationType")
    private int locationType;

    public SetUserPBikePositionRequest(int userPBikeId, double latitude, double longitude, double altitude,
                                       double speed, double accuracy, int locationType) {
        this.userPBikeId = userPBikeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.accuracy = accuracy;
        this.locationType = locationType;
    }
}
