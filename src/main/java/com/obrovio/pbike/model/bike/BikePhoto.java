package com.obrovio.pbike.model.bike;

import com.google.gson.annotations.SerializedName;

/**
 * Photo of a bike as the server sends it, Base64-encoded.
 */
public class BikePhoto {
    @SerializedName("Base64Photo")
    private String photo;

    /**
     * Returns the encoded image text, or null or empty when the bike has no photo.
     */
    public String getPhoto() {
        return this.photo;
    }
}
