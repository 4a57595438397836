package com.obrovio.pbike.model.alarm;

/**
 * Representa la relación de un contacto con una alarma.
 *
 */
public class AlarmContacts {
    private int alarmId;
    /**
     * The array is stored and returned by reference, so changes made through one holder are seen
     * by the other.
     */
    private UserPBikeAlarmContact[] contacts;

    /**
     * Constructor de la clase.
     */
    public AlarmContacts() {

    }

    /**
     * Constructor de la clase.
     * @param alarmId Identificador de la alarma.
     * @param contacts Lista de contactos asociados a la alarma.
     */
    public AlarmContacts(int alarmId, UserPBikeAlarmContact[] contacts) {
        this.alarmId = alarmId;
        this.contacts = contacts;
    }

    /**
     * Obtiene el identificador de la alarma.
     * @return Identificador de la alarma.
     */
    public int getAlarmId() {
        return alarmId;
    }

    /**
     * Estable el identificador de la alarma.
     * @param alarmId ID de la alarma.
     */
    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    /**
     * Obtiene la lista de contactos asociados a la alarma.
     * @return Lista de contactos.
     */
    public UserPBikeAlarmContact[] getContacts() {
        return contacts;
    }

    /**
     * Establece la lista de contactos asociados a la alarma.
     * @param contacts Lista de contactos.
     */
    public void setContacts(UserPBikeAlarmContact[] contacts) {
        this.contacts = contacts;
    }
}
