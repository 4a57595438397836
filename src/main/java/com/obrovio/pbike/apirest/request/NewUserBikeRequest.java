/*
 * Describes a new bike for a user: name, photo, wheel diameter, model and status, plus a nested
 * LinkUserPbikeRequest with CCID and MAC. Gson writes each field under its SerializedName key, and
 * the constructor and setters only store the values.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class NewUserBikeRequest
{
    @SerializedName("Name")
    private String name;

    /**
     * Per its JSON key, the photo travels as a Base64 string inside the JSON body, and
     * PhotoFileName sends the file name separately.
     */
    @SerializedName("Base64Photo")
    private String photo;

    @SerializedName("PhotoFileName")
    private String photoName;

    /**
     * Wheel diameter is a string, not a number, so it is written as JSON text exactly as given.
     */
    @SerializedName("WheelDiameter")
    private String wheelDiameter;

    @SerializedName("Model")
    private String model;

    @SerializedName("BikeStatusId")
    private int statusId;

    /**
     * This field is package-private, but Gson reads fields by reflection, so it is serialized like
     * the private ones. Its key uses a lowercase b in Pbike.
     */
    @SerializedName("LinkUserPbikeRequest")
    LinkUserPbikeRequest linkUserPbikeRequest;

    public NewUserBikeRequest() {}

    public NewUserBikeRequest(String name, String photo, String photoName, String wheelDiameter, String model, int statusId, LinkUserPbikeRequest pbike)
    {
        this.name = name;
        this.photo = photo;
        this.photoName = photoName;
        this.wheelDiameter = wheelDiameter;
        this.model = model;
        this.statusId = statusId;
        this.linkUserPbikeRequest = pbike;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }
    public String getPhotoName() { return photoName; }
    public void setPhotoName(String photoName) { this.photoName = photoName; }
    public String getWheelDiameter() { return wheelDiameter; }
    public void setWheelDiameter(String wheelDiameter) { this.wheelDiameter = wheelDiameter; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public int getStatusId() { return statusId; }
    public void setStatusId(int statusId) { this.statusId = statusId; }
    public LinkUserPbikeRequest getLinkUserPbikeRequest() { return linkUserPbikeRequest; }
    public void setLinkUserPbikeRequest(LinkUserPbikeRequest request) { this.linkUserPbikeRequest = request; }
}
