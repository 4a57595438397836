package com.obrovio.pbike.model.alarm;

import com.google.gson.annotations.SerializedName;

/**
 * Clase encargada de almacenar los datos de la alarma
 *
 *
 */
public class UserPBikeAlarm {
    /**
     * Gson can build instances through this constructor, so the field defaults below hold for any
     * JSON key that is missing.
     */
    public UserPBikeAlarm() {}

    public UserPBikeAlarm(String alarmTypeId) {
        // Chains to the no-argument constructor; only the type id changes, every other default is
        // kept.
        this();

        userPBikeAlarmTypeId = alarmTypeId;
    }

    @SerializedName("Id")
    private int id = -1;
    @SerializedName("RefUserPBikeId")
    private int userPBikeId = -1;
    @SerializedName("RefUserPBikeAlarmTypeId")
    private String userPBikeAlarmTypeId = "";
    @SerializedName("Sensitivity")
    private int sensitivity = 3;
    @SerializedName("WarningTime")
    private int warningTime = 2;
    @SerializedName("CreationDate")
    private String creationDate;
    @SerializedName("Active")
    private int active = 0;
    @SerializedName("RefUserPBikeAlarmType")
    private UserPBikeAlarmType userPBikeAlarmType;

    /**
     * Obtiene la identificación de la alarma.
     * @return ID de la alarma.
     */
    public int getId() {
        return id;
    }

    /**
     * Establece la identificación de la alarma.
     * @param id ID de la alarma.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Obtiene la identidficación del PBike que reporto la alarma.
     * @return ID del PBike.
     */
    public int getUserPBikeId() {
        return userPBikeId;
    }

    /**
     * Establece la identificación del PBike que reporto la alarma.
     * @param userPBikeId ID del PBike.
     */
    public void setUserPBikeId(int userPBikeId) {
        this.userPBikeId = userPBikeId;
    }

    /**
     * Obtiene la identificación del tipo de alarma.
     * @return ID del tipo de alarma.
     */
    public String getUserPBikeAlarmTypeId() {
        return userPBikeAlarmTypeId;
    }

    /**
     * Establece la identificación del tipo de alarma.
     * @param userPBikeAlarmTypeId ID del tipo de alarma.
     */
    public void setUserPBikeAlarmTypeId(String userPBikeAlarmTypeId) {
        this.userPBikeAlarmTypeId = userPBikeAlarmTypeId;
    }

    /**
     * Obtiene la configuración de sensibilidad de la alarma.
     * @return Valor de sensibilidad.
     */
    public int getSensitivity() {
        return sensitivity;
    }

    /**
     * Establece la configuración de sensibilidad de la alarma.
     * @param sensitivity Valor de sensibilidad.
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * Obtiene la configuración del tiempo de advertencia de la alarma.
     * @return Valor de tiempo de advertencia.
     */
    public int getWarningTime() {
        return warningTime;
    }

    /**
     * Establece la configuración del tiempo de advertencia de la alarma.
     * @param warningTime Valor de tiempo de advertencia.
     */
    public void setWarningTime(int warningTime) {
        this.warningTime = warningTime;
    }

    /**
     * Obtiene la fecha en que fue creada la alarma en la base de datos.
     * @return Fecha de creación.
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * Establece la fecha en que fue creada la alarma en la base de datos.
     * @param creationDate Fecha de creación.
     */
    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Obtiene la propiedad que informa si la alarma se encuentra activa o no.
     * @return Valor de la propiedad.
     */
    public int getActive() {
        return active;
    }

    /**
     * Establece la propiedad que informa si la alarma se encuentra activa o no.
     * @param active Valor de la propiedad.
     */
    public void setActive(int active) {
        this.active = active;
    }

    /**
     * Obtiene el tipo de la alarma.
     * @return Tipo de la alarma.
     */
    public UserPBikeAlarmType getUserPBikeAlarmType() {
        return userPBikeAlarmType;
    }

    /**
     * Estable el tipo de alarma relacionado con la alarma.
     * @param userPBikeAlarmType Tipo de la alarma.
     */
    public void setUserPBikeAlarmType(UserPBikeAlarmType userPBikeAlarmType) {
        this.userPBikeAlarmType = userPBikeAlarmType;
    }
}
