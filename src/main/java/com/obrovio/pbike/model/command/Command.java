/*
 * Describes one device command or setting as it moves to and from JSON through Gson, with each
 * field bound to the key in its @SerializedName. The class only stores values, and no setter
 * validates or converts anything. Gson fills the fields directly, so a key missing from the JSON
 * leaves an int at 0 and a String or CommandType at null.
 */
package com.obrovio.pbike.model.command;

import com.google.gson.annotations.SerializedName;

/**
 * Comando (o configuración) que puede ser ejecutado o establecido en el dispositivo.
 *
 */
public class Command {
    /**
     * The annotated key names, not the field names, set the JSON format. A field can be renamed
     * freely, but changing an annotation stops existing data from being read into that field.
     */
    @SerializedName("Id")
    private int id;
    @SerializedName("CommandText")
    private String commandText;
    @SerializedName("Description")
    private String description;
    @SerializedName("Response")
    private String response;
    @SerializedName("Up")
    private int up;
    /**
     * The type's id and the nested RefCommandType object are separate fields, and nothing here
     * keeps them consistent, so one can be set while the other is 0 or null.
     */
    @SerializedName("RefCommandTypeId")
    private int commandTypeId;
    @SerializedName("Notifiable")
    private int notifiable;
    @SerializedName("ResponseFormat")
    private String responseFormat;
    @SerializedName("Length")
    private int length;
    /**
     * Kept as one raw string, with no splitting or parsing in this class.
     */
    @SerializedName("RelatedIds")
    private String relatedIds;
    @SerializedName("DefaultValue")
    private String defaultValue;
    @SerializedName("RefCommandType")
    private CommandType commandType;

    /**
     * Obtiene la identificación del comando.
     * @return Identificación del comando.
     */
    public int getId() {
        return id;
    }

    /**
     * Establece la identificación del comando.
     * @param id Identificación del comando.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getCommandText() {
        return commandText;
    }

    public void setCommandText(String commandText) {
        this.commandText = commandText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getUp() {
        return up;
    }

    public void setUp(int up) {
        this.up = up;
    }

    public int getCommandTypeId() {
        return commandTypeId;
    }

    public void setCommandTypeId(int commandTypeId) {
        this.commandTypeId = commandTypeId;
    }

    public int getNotifiable() {
        return notifiable;
    }

    public void setNotifiable(int notifiable) {
        this.notifiable = notifiable;
    }

    public String getResponseFormat() {
        return responseFormat;
    }

    public void setResponseFormat(String responseFormat) {
        this.responseFormat = responseFormat;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getRelatedIds() {
        return relatedIds;
    }

    public void setRelatedIds(String relatedIds) {
        this.relatedIds = relatedIds;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns null unless the JSON carried a RefCommandType object or setCommandType was called,
     * even when getCommandTypeId holds a value.
     */
    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }
}
