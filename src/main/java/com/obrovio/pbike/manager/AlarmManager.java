package com.obrovio.pbike.manager;

import android.content.Context;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.apirest.response.UserPBikeAlarmResponse;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.alarm.UserPBikeAlarmContact;

import java.io.IOException;

/**
 * Manages alarm data: calls the REST service and reads and writes the local database. Its static
 * helpers map alarm type ids to text and icons.
 */
public class AlarmManager {

    private Context mContext;

    /**
     * Alarm type ids are zero-padded strings compared with equals, so "1" does not match
     * ALARM_FALL_ID. The values are not in numeric order.
     */
    public static final String ALARM_FALL_ID = "01";
    public static final String ALARM_PANIC_ID = "02";
    public static final String ALARM_THEFT_ID = "06";
    public static final String ALARM_LOW_BATTERY_ID = "04";
    public static final String ALARM_CRITICAL_BATTERY_ID = "05";

    /**
     * Método usado a modo de "factory method" para obtener una instancia del AlarmManager
     */
    // -------------------------------------------------------------------
    public static AlarmManager getInstance( Context context ) {
        // Not a singleton: every call builds a new instance bound to the given context.
        return new AlarmManager( context );
    }

    private AlarmManager( Context context ) {
        mContext = context;
    }

    // AMBIENTE REST API
    // -------------------------------------------------------------------

    /**
     * Método usado para descargar las alarmas de un UserPBike. Se actualiza la BD con los datos descargados.
     *
     * @param id Identificador del UserPBike que se desea obtener las alarmas.
     * @return Valor de tipo UserPBikeAlarm[] con los valores de las alarmas descargadas. Regresa un arreglo vacío si no se encontraron alarmas.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public UserPBikeAlarm[] downloadAndStoreAlarms( int id )
            throws IOException, RestException {
        UserPBikeAlarm[] alarmsToReturn;

        // Descargar alarmas y guardarlas en BD.
        UserPBikeAlarmResponse[] response = Global.getServiceManager().getUserAlarms( id );
        // A null or empty response is returned as an empty array, never null. In that case nothing
        // is written to the database.
        if( response == null || response.length <= 0 ) {
            alarmsToReturn = new UserPBikeAlarm[0];
        } else {
            alarmsToReturn = new UserPBikeAlarm[response.length];
            for( int i = 0; i < response.length; i++ ) {
                // Both the returned array and the stored rows come from the same response objects.
                alarmsToReturn[i] = response[i].getUserPBikeAlarm();
                saveAlarm( response[i].getUserPBikeAlarm() );
                // The previous contacts of the alarm are replaced, not merged. Each alarm is saved
                // before its contacts.
                saveAlarmContacts(alarmsToReturn[i].getId(), response[i].getContacts());
            }
        }

        return alarmsToReturn;
    }

    /**
     * Método usado para crear una nueva alarma para un UserPBike. La creación de una alarma incluye crear los contactos que se desean agregar.
     *
     * @param userPBikeId  Identificador del UserPBike con el que se está trabajando.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public UserPBikeAlarm createAlarm( int userPBikeId, String alarmTypeId, int sensitivity, int warningTime, boolean active, String[] contactIds )
            throws IOException, RestException {
        return Global.getServiceManager().createUserAlarm(userPBikeId, alarmTypeId, sensitivity, warningTime, active, contactIds);
    }

    /**
     * Método usado para actualizar los datos generales de una alarma UserPBikeAlarm.
     *
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public void updateAlarm( int userPBikeId, int alarmId, int sensitivity, int warningTime, boolean active )
            throws IOException, RestException {
        Global.getServiceManager().updateUserAlarm(userPBikeId, alarmId, sensitivity, warningTime, active);
    }

    /**
     * Método usado para actualizar los contactos de una alarma en específico.
     *
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public UserPBikeAlarmContact[] updateAlarmContacts( int alarmId, String[] contactIds )
            throws IOException, RestException {
        return Global.getServiceManager().updateUserAlarmContacts(alarmId, contactIds);
    }

    // AMBIENTE BASE DE DATOS
    // -------------------------------------------------------------------

    /**
     * Método usado para almacenar un arreglo de alarmas en la BD.
     *
     * @param alarms Arreglo de alarmas a almacenar en BD.
     */
    // -------------------------------------------------------------------
    public void saveAlarms( UserPBikeAlarm[] alarms ) {
        Global.getDatabaseManager( mContext ).insertUserPBikeAlarms( alarms );
    }

    /**
     * Método usado para almacenar el detalle de una alarma en la BD.
     *
     * @param alarm Valor a almacenar en BD.
     */
    // -------------------------------------------------------------------
    public void saveAlarm( UserPBikeAlarm alarm ) {
        Global.getDatabaseManager( mContext ).insertUserPBikeAlarm( alarm );
    }

    /**
     * Método usado para almacenar los contactos configurados de una alarma en BD.
     *
     * @param alarmId Identificador de la alarma a la que se le almacenaran los contactos.
     * @param contacts Contactos a almacenar en BD.
     */
    // -------------------------------------------------------------------
    public void saveAlarmContacts( int alarmId, UserPBikeAlarmContact[] contacts ) {
        DatabaseManager databaseManager = Global.getDatabaseManager( mContext );
        // Deletes first, so contacts removed on the server disappear locally. If the insert then
        // fails, the alarm is left with no contacts.
        databaseManager.deleteAlarmContactsByAlarmId(alarmId);
        databaseManager.insertAlarmContacts( contacts );
    }

    /**
     * Método usado para obtener todas las alarmas almacenadas en BD.
     *
     * @return Valor UserPBikeAlarm[] con las alarmas registradas en BD.
     */
    // -------------------------------------------------------------------
    public UserPBikeAlarm[] getAlarms() {
        return Global.getDatabaseManager( mContext ).getUserPBikeAlarms();
    }

    /**
     * Método usado para obtener las alarmas registradas en BD para un UserPBike en específico.
     *
     * @param id Identificador del UserPBike con el que se está trabajando.
     * @return Valor de tipo UserPBikeAlarm[] con las alarmas del UserPBike solicitado.
     */
    // -------------------------------------------------------------------
    public UserPBikeAlarm[] getAlarms( int id ) {
        return Global.getDatabaseManager( mContext ).getUserPBikeAlarmsByUserPBikeId( id );
    }

    /**
     * Método usado para obtener una alarma registrada en BD.
     */
    // -------------------------------------------------------------------
    public UserPBikeAlarm getAlarm( int userPBikeId, String alarmTypeId ) {
        // Returns the first alarm of the UserPBike whose type id matches, or null. A stored alarm
        // with a null type id would throw.
        UserPBikeAlarm[] alarms = getAlarms( userPBikeId );
        if( alarms != null && alarms.length > 0 ) {
            for( UserPBikeAlarm mAlarm : alarms ) {
                if( mAlarm.getUserPBikeAlarmTypeId().equals(alarmTypeId) ) {
                    return mAlarm;
                }
            }
        }
        return null;
    }

    /**
     * Método usado para obtener todos los contactos asignados a una alarma, en donde se obtiene su detalle. No únicamente su identificador.
     *
     * @param alarmId Identificador de la alarma de la que se desea obtener sus contactos asignados.
     * @return Valor de tipo UserPBikeAlarmContact[] con los contactos obtenidos.
     */
    // -------------------------------------------------------------------
    public UserPBikeAlarmContact[] getContacts( int alarmId ) {
        return Global.getDatabaseManager(mContext).getAlarmContactsByAlarmId(alarmId);
    }

    // MÉTODOS UTILITARIOS
    // -------------------------------------------------------------------

    /**
     * Método utilitario para obtener la descripción del identificador del tipo de alarma.
     *
     * @param alarmType Identificador del tipo de alarma.
     * @return String con la descripción del tipo de alarma.
     */
    // -------------------------------------------------------------------
    public static String getAlarmDescriptionText( Context context, String alarmType ) {
       // Unknown ids return the raw id string. A null alarmType throws NullPointerException.
       if( alarmType.equals(ALARM_PANIC_ID) ) {
            return context.getString(R.string.keyalarm_panic);
        } else if( alarmType.equals(ALARM_FALL_ID) ) {
            return context.getString(R.string.keyalarm_fall);
        } else if( alarmType.equals(ALARM_THEFT_ID) ) {
            return context.getString(R.string.keyalarm_theft);
        } else if( alarmType.equals(ALARM_LOW_BATTERY_ID) ) {
            return context.getString(R.string.keyalarm_lowbattery);
        } else if( alarmType.equals(ALARM_CRITICAL_BATTERY_ID) ) {
            return context.getString(R.string.keyalarm_criticalbattery);
        }
        return alarmType;
    }

    /**
     * Método utilitario para obtener el resource de la imagen a mostrar para una alarma, en base al identificador de la misma.
     *
     * @param alarmType Identificador del tipo de alarma.
     * @return Valor de tipo int con el resource de la imagen a usar para el icono de notificación.
     */
    // -------------------------------------------------------------------
    public static int getAlarmIconResourceId( Context context, String alarmType ) {
        // Panic, battery and unknown types all share ic_alert. Only fall and theft have their own
        // icons.
        if( alarmType.equals(ALARM_PANIC_ID) ) {
            return R.drawable.ic_alert;
        } else if( alarmType.equals(ALARM_FALL_ID) ) {
            return R.drawable.ic_fall_white;
        } else if( alarmType.equals(ALARM_THEFT_ID) ) {
            return R.drawable.ic_theft_white;
        } else if( alarmType.equals(ALARM_LOW_BATTERY_ID) ) {
            return R.drawable.ic_alert;
        } else if( alarmType.equals(ALARM_CRITICAL_BATTERY_ID) ) {
            return R.drawable.ic_alert;
        }
        return R.drawable.ic_alert;
    }

    /**
     * Tipos de modos de operación para la alarma.
     */
    // -------------------------------------------------------------------
    public static final byte MODE_DEFAULT = (byte)0x0;
    /**
     * Operation mode byte values for the alarm.
     */
    public static final byte MODE_THEFT = (byte)0x4;
    public static final byte MODE_STANDBY = (byte)0x6;
}
