package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body for getting a new token with the stored credentials; the client URI is the device id.
 */
public class AuthRequest {
    @SerializedName("ClientURI")
    private String clientURI;

    @SerializedName("Username")
    private String username;

    @SerializedName("Password")
    private String password;

    public AuthRequest(String clientURI, String username, String password) {
        this.clientURI = clientURI;
        this.username = username;
        this.password = password;
    }
}
