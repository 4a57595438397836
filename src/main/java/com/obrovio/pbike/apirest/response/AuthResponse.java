package com.obrovio.pbike.apirest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response body of the auth call; it carries only the new session token.
 */
public class AuthResponse {
    @SerializedName("Token")
    private String token;

    public String getToken() {
        return this.token;
    }
}
