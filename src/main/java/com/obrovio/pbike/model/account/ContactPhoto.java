package com.obrovio.pbike.model.account;

import com.google.gson.annotations.SerializedName;

/**
 * Photo of a contact as the server sends it, Base64-encoded.
 */
public class ContactPhoto {
    @SerializedName("Base64Photo")
    private String photo;

    /**
     * Returns the encoded image text, or null when the contact has no photo.
     */
    public String getPhoto() {
        return this.photo;
    }
}
