/*
 * Addresses a command to a user's bike by its integer id, with a command code and command text as
 * strings; Gson writes them as UserPBikeId, CommandCode and CommandText.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class UserPBikeCommandRequest {
    @SerializedName("UserPBikeId")
    private int userPBikeId;

    @SerializedName("CommandCode")
    private String commandCode;

    @SerializedName("CommandText")
    private String commandText;

    public UserPBikeCommandRequest() {
    }

    /**
     * Code and text are stored as given, and nothing here checks them. With Gson's default
     * settings, a null string is dropped from the JSON rather than sent as null.
     */
    public UserPBikeCommandRequest(int userPBikeId, String commandCode, String commandText) {
        this.userPBikeId = userPBikeId;
        this.commandCode = commandCode;
        this.commandText = commandText;
    }

    public int getUserPBikeId() {
        return userPBikeId;
    }

    public void setUserPBikeId(int userPBikeId) {
        this.userPBikeId = userPBikeId;
    }

    public String getCommandCode() {
        return commandCode;
    }

    public void setCommandCode(String commandCode) {
        this.commandCode = commandCode;
    }

    public String getCommandText() {
        return commandText;
    }

    public void setCommandText(String commandText) {
        this.commandText = commandText;
    }
}
