package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Searches users by id, email or phone, one page at a time.
 */
public class GetUsersRequest {
    @SerializedName("UserId")
    private String userId;

    @SerializedName("Email")
    private String email;

    @SerializedName("Phone")
    private String phone;

    @SerializedName("Take")
    private int take;

    @SerializedName("Skip")
    private int skip;

    public GetUsersRequest(String userId, String email, String phone, int take, int skip) {
        this.userId = userId;
        this.email = email;
        this.phone = phone;
        this.take = take;
        this.skip = skip;
    }
}
