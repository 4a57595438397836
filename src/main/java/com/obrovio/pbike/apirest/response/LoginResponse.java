package com.obrovio.pbike.apirest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response body of the login call; it carries only the session token.
 */
public class LoginResponse {
    @SerializedName("Token")
    private String token;

    public String getToken() {
        return this.token;
    }
}
