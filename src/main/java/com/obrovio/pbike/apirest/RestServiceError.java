package com.obrovio.pbike.apirest;

import com.google.gson.annotations.SerializedName;

/**
 * Error body the server sends with an HTTP 500 answer. The message carries the error key that the
 * screens compare, such as "UserNotExists" or "PBikeNotExists".
 */
public class RestServiceError {
    @SerializedName("Code")
    private String code;
    @SerializedName("Message")
    private String message;

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
