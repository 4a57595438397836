package com.obrovio.pbike.manager;

import android.content.Context;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.model.pbike.UserPBike;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

import java.io.IOException;

/**
 * Clase encargada de la gestión de los PBike's.
 *
 */
public class UserPBikeManager {
    private Context mContext;

    /**
     * Obtiene la instancia de la clase.
     * @param context Contexto de ejecución.
     * @return Instancia de la clase.
     */
    public static UserPBikeManager getInstance(Context context) {
        // Every call builds a new manager; there is no shared instance, so holding on to one only
        // keeps its context alive.
        return new UserPBikeManager(context);
    }

    /**
     * Constructor.
     * @param context Contexto de ejecución.
     */
    private UserPBikeManager(Context context) {
        mContext = context;
    }

    /**
     * Obtiene el PBike por su identificador.
     * @param userPBikeId Identificador del PBike.
     * @return Datos del PBike.
     */
    public UserPBike getUserPBike(int userPBikeId) {
        // Reads through DatabaseManager.getInstance, while the position methods go through
        // Global.getDatabaseManager; both take the same stored context.
        return DatabaseManager.getInstance(mContext).getUserPBike(userPBikeId);
    }

    /**
     * Obtiene el dispositivo asociado a un PBike.
     * @param ccid CCID del dispositivo.
     * @return Dispositivo asociado al PBike.
     */
    public UserPBike getUserPBikeByCcid(String ccid) {
        return DatabaseManager.getInstance(mContext).getUserPBikeByCcid(ccid);
    }

    /**
     * Obtiene la última posición reportada por el PBike.
     * @param userPBikeId Identificador del PBike.
     * @return Última posición reportada.
     */
    public UserPBikePosition getLastPosition(int userPBikeId) {
        return Global.getDatabaseManager(mContext).getLastUserPBikePositionByUserPBikeId(userPBikeId);
    }

    /**
     * Guarda una posición reportada por el PBIke.
     * @param position Posición a almacenar en la base de datos.
     */
    public void savePosition(UserPBikePosition position) {
        Global.getDatabaseManager(mContext).insertUserPBikePosition(position);
    }

    /**
     * Obtiene desde el servicio web la última posición reportada por el PBike.
     * @param userPBikeId Identificador del PBike.
     * @return Última posición reportada.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public UserPBikePosition downloadLastPosition(int userPBikeId) throws IOException, RestException {
        // Asks the service for a single position starting at offset 0, so the newest one is
        // expected first.
        UserPBikePosition[] positions = Global.getServiceManager().getPBikePositions(userPBikeId, 0, 1);
        // A null or empty array from the service is treated as "no position known" rather than as
        // an error.
        if (positions != null && positions.length > 0) {
            return positions[0];
        }
        // Callers must handle null when the bike has not reported any position yet.
        return null;
    }

    /**
     * Descarga del servicio web una lista de posiciones del PBike.
     * @param userPBikeId Identificador del PBike.
     * @param numberOfLocations Cantidad de posiciones a consultar.
     * @param lastReadingId Identificador de la última posición leída.
     * @return Lista de posiciones.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public UserPBikePosition[] downloadLastPositions(int userPBikeId, int numberOfLocations, int lastReadingId, int page) throws IOException, RestException {
        // The array is passed through as the service returns it, with no null or empty check,
        // unlike downloadLastPosition. As there, ServiceManager gets the page (from 0) before
        // the number of positions per page.
        return Global.getServiceManager().getPBikePositionsSince(userPBikeId, lastReadingId, page, numberOfLocations);
    }

    /**
     * Envía al PBike un comando.
     * @param userPBikeId Identificador del PBike.
     * @param command Comando a enviar.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void sendCommand(int userPBikeId, String command) throws IOException, RestException {
        Global.getServiceManager().sendCommand(userPBikeId, command);
    }

    /**
     * Envía al PBike un comando con parámetros.
     * @param userPBikeId Identificador del PBike.
     * @param command Comando a enviar.
     * @param parameter Parámetros del comando.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void sendCommand(int userPBikeId, String command, String parameter) throws IOException, RestException {
        Global.getServiceManager().sendCommand(userPBikeId, command, parameter);
    }

    /**
     * Envía al PBike el comando POS?.
     * @param userPBikeId Identificador del PBike.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void sendPositionCommand(int userPBikeId) throws IOException, RestException {
        // Command strings end with '#'; the helpers below keep that terminator on every fixed
        // command.
        sendCommand(userPBikeId, "POS?#");
    }

    /**
     * Envía al PBike el comando MOD>01.
     * @param userPBikeId Identificador del PBike.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void sendPeriodicModeCommand(int userPBikeId) throws IOException, RestException {
        sendCommand(userPBikeId, "MOD>01#");
    }

    /**
     * Envía al PBike el comando MOD>04.
     * @param userPBikeId Identificador del PBike.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void sendTheftModeCommand(int userPBikeId) throws IOException, RestException {
        sendCommand(userPBikeId, "MOD>04#");
    }

    /**
     * Envía al PBike el comando MOD>06.
     * @param userPBikeId Identificador del PBike.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void sendStandByCommand(int userPBikeId) throws IOException, RestException {
        sendCommand(userPBikeId, "MOD>06#");
    }

    /**
     * Envía al PBike el comando MOD>02.
     * @param userPBikeId Identificador del PBike.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void sendHistoricCommand(int userPBikeId) throws IOException, RestException {
        sendCommand(userPBikeId, "MOD>02#");
    }

    /**
     * Envía al PBike el comando CFG>10.
     * @param userPBikeId Identificador del PBike.
     * @param hours Frecuencia del modo periódico en horas.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void sendPeriodicFrequencyCommand(int userPBikeId, int hours) throws IOException, RestException {
        // The hours are sent in hexadecimal, lowercase and without padding: 12 hours becomes "c"
        // and 16 becomes "10". The "{0}" placeholder is passed as is; the three-argument
        // sendCommand receives the hex text separately as the parameter.
        sendCommand(userPBikeId, "CFG>10={0}#", Integer.toHexString(hours));
    }

    /**
     * Desvincula el PBike del usuario.
     * @param userPBikeId Identificador del PBike.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public void unlinkDevice(int userPBikeId) throws IOException, RestException {
        Global.getServiceManager().unlinkDevice(userPBikeId);
    }

    /**
     * Actualiza en el servidor la posición del PBIke.
     * @param userPBikeId Identificador del PBike.
     * @param latitude Latitud.
     * @param longitude Longitud.
     * @param altitude Altitud.
     * @param speed Velocidad.
     * @param angle Ángulo hacia el norte.
     * @param satellites Satelites activos.
     * @throws IOException Error al realizar el envío.
     * @throws RestException Error al realizar el envío.
     */
    public UserPBikePosition setDevicePosition(int userPBikeId, double latitude, double longitude, double altitude, double speed, double angle, int satellites) throws IOException, RestException {
        // Returns the position the server gives back; nothing is written to the local database
        // here.
        return Global.getServiceManager().setDevicePosition(userPBikeId, latitude, longitude, altitude, speed, angle, satellites);
    }

    /**
     * Elimina el PBike de la base de datos.
     * @param userPBikeId Identificador del PBike.
     */
    public void deleteUserPBike(int userPBikeId) {
        // Removes only the local copy; unlinking on the server is done separately by unlinkDevice.
        DatabaseManager.getInstance(mContext).deleteUserPBike(userPBikeId);
    }
}
