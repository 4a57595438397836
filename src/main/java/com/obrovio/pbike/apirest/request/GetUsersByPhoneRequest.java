package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Looks up users by phone number; the caller sends the number already encrypted.
 */
public class GetUsersByPhoneRequest {
    @SerializedName("Phone")
    private String phone;

    public GetUsersByPhoneRequest(String phone) {
        this.phone = phone;
    }
}
