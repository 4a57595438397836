package com.obrovio.pbike.model.bike;

import com.google.gson.annotations.SerializedName;
import com.obrovio.pbike.model.pbike.UserPBike;

/**
 * A bike of the user, with the UserPBike (device link) it may have. The photo is not part of the
 * JSON: it is fetched apart and kept in a local file whose path is stored here.
 */
public class UserBike {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Model")
    private String model;
    @SerializedName("WheelDiameter")
    private String wheelDiameter;
    /**
     * -1 means the bike has no linked UserPBike; the default holds when the key is missing.
     */
    @SerializedName("RefUserPBikeId")
    private int userPBikeId = -1;
    @SerializedName("RefUserPBike")
    private UserPBike userPbike;
    /**
     * Local path of the saved photo; the server sends no such value.
     */
    private transient String photoPath;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getWheelDiameter() {
        return this.wheelDiameter;
    }

    public void setWheelDiameter(String wheelDiameter) {
        this.wheelDiameter = wheelDiameter;
    }

    public int getUserPBikeId() {
        return this.userPBikeId;
    }

    public void setUserPBikeId(int userPBikeId) {
        this.userPBikeId = userPBikeId;
    }

    public UserPBike getUserPbike() {
        return this.userPbike;
    }

    public void setUserPbike(UserPBike userPbike) {
        this.userPbike = userPbike;
    }

    public String getPhotoPath() {
        return this.photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }
}
