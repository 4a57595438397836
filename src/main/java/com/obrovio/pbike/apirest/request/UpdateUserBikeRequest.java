package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body for changing an existing bike. The values and keys follow NewUserBikeRequest, which
 * ServiceManager fills from the same positions.
 */
public class UpdateUserBikeRequest {
    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Base64Photo")
    private String photo;

    @SerializedName("PhotoFileName")
    private String photoName;

    /**
     * 1 when the photo is to be replaced, 0 to keep the stored one.
     */
    @SerializedName("UsePhoto")
    private int usePhoto;

    @SerializedName("WheelDiameter")
    private String wheelDiameter;

    @SerializedName("Model")
    private String model;

    @SerializedName("BikeStatusId")
    private int statusId;

    public UpdateUserBikeRequest(int id, String name, String photo, String photoName, int usePhoto,
                                 String wheelDiameter, String model, int statusId) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.photoName = photoName;
        this.usePhoto = usePhoto;
        this.wheelDiameter = wheelDiameter;
        this.model = model;
        this.statusId = statusId;
    }
}
