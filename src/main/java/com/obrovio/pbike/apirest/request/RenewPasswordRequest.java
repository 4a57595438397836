package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Sets a new password with the code the server sent to the user.
 */
public class RenewPasswordRequest {
    @SerializedName("Username")
    private String username;

    @SerializedName("Code")
    private String code;

    @SerializedName("Password")
    private String password;

    public RenewPasswordRequest(String username, String code, String password) {
        this.username = username;
        this.code = code;
        this.password = password;
    }
}
