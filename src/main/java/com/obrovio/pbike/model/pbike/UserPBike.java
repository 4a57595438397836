/*
 * Links a user to a bike unit by CCID, with the nested bike and the user's position, as Gson reads
 * them from the JSON keys given in the annotations.
 */
package com.obrovio.pbike.model.pbike;

import com.google.gson.annotations.SerializedName;

public class UserPBike {
    @SerializedName("Id")
    private int id;
    @SerializedName("RefPBikeCCID")
    private String ccid;
    @SerializedName("RefUserId")
    private String userId;
    @SerializedName("RefPBike")
    private PBike pbike;
    @SerializedName("RefPBikeUserPosition")
    private UserPBikePosition position;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCcid() {
        return this.ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public PBike getPbike() {
        return this.pbike;
    }

    public void setPbike(PBike pbike) {
        this.pbike = pbike;
    }

    public UserPBikePosition getPosition() {
        return this.position;
    }

    public void setPosition(UserPBikePosition position) {
        this.position = position;
    }

    /**
     * Returns 0 when no position is set, so callers get a plain int and never a null check. This
     * means a real position id of 0 cannot be told apart from no position.
     */
    public int getPositionId() {
        if (this.position != null) {
            return this.position.getId();
        } else {
            return 0;
        }
    }
}
