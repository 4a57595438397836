package com.obrovio.pbike.model.common;

import com.google.gson.annotations.SerializedName;

/**
 * A binary file sent by the server as Base64 text, such as a firmware image.
 */
public class Blob {
    @SerializedName("Base64Data")
    private String data;

    /**
     * Returns the encoded content; decode it before writing it to a file.
     */
    public String getData() {
        return this.data;
    }
}
