package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the login call: the client's description followed by the user's credentials.
 */
public class LoginRequest {
    @SerializedName("ClientAppId")
    private String clientAppId;

    @SerializedName("ClientDevice")
    private String clientDevice;

    @SerializedName("ClientOS")
    private String clientOS;

    @SerializedName("ClientHeight")
    private int clientHeight;

    @SerializedName("ClientResolution")
    private String clientResolution;

    /**
     * Sent as the caller gives it; ServiceManager Base64-encodes the version before building this.
     */
    @SerializedName("ClientVersion")
    private String clientVersion;

    @SerializedName("Username")
    private String username;

    @SerializedName("Password")
    private String password;

    public LoginRequest(String clientAppId, String clientDevice, String clientOS, int clientHeight,
                        String clientResolution, String clientVersion, String username, String password) {
        this.clientAppId = clientAppId;
        this.clientDevice = clientDevice;
        this.clientOS = clientOS;
        this.clientHeight = clientHeight;
        this.clientResolution = clientResolution;
        this.clientVersion = clientVersion;
        this.username = username;
        this.password = password;
    }
}
