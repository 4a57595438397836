package com.obrovio.pbike.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.apirest.response.BlobResponse;
import com.obrovio.pbike.apirest.response.FirmwareVersionResponse;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.UserPBike;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Manages the PBike devices stored in the local database and the device firmware. The latest
 * firmware version known from the server is kept in the preferences; its file, once downloaded,
 * lies in the firmware directory named after that version.
 */
public class PBikeManager {

    private static final String PREF_FIRMWARE_VERSION = "prefFirmwareVersion";

    private Context mContext;

    /**
     * Obtiene una instancia de la clase.
     *
     * @param context Contexto de ejecución.
     * @return Nueva instancia del PBikeManager.
     */
    public static PBikeManager getInstance(Context context) {
        return new PBikeManager(context);
    }

    private PBikeManager(Context context) {
        mContext = context;
    }

    /**
     * @param ccid CCID del dispositivo.
     * @return El PBike guardado en BD, o null.
     */
    public PBike getPBike(String ccid) {
        return Global.getDatabaseManager(mContext).getPBike(ccid);
    }

    /**
     * @param bikeId Identificador de la bike.
     * @return El PBike vinculado a la bike, o null si la bike no tiene ninguno.
     */
    public PBike getPBikeByBikeId(int bikeId) {
        UserBike bike = Global.getDatabaseManager(mContext).getUserBike(bikeId);
        if (bike == null || bike.getUserPBikeId() == -1) {
            return null;
        }
        return getPBikeByUserPBikeId(bike.getUserPBikeId());
    }

    /**
     * @param userPBikeId Identificador del UserPBike.
     * @return El PBike del UserPBike, o null.
     */
    public PBike getPBikeByUserPBikeId(int userPBikeId) {
        UserPBike userPBike = Global.getDatabaseManager(mContext).getUserPBike(userPBikeId);
        if (userPBike == null) {
            return null;
        }
        return getPBike(userPBike.getCcid());
    }

    /**
     * Guarda el PBike en BD.
     */
    public void savePBike(PBike pbike) {
        Global.getDatabaseManager(mContext).insertPBike(pbike);
    }

    /**
     * Envía los datos del PBike al servicio y los guarda en BD.
     *
     * @throws IOException
     * @throws RestException
     */
    public void updatePBike(PBike pbike) throws IOException, RestException {
        Global.getServiceManager().updatePBike(pbike);
        savePBike(pbike);
    }

    /**
     * Borra de la BD el PBike de un dispositivo desvinculado. The link itself is removed on the
     * server by BikeManager.deleteBikeLink.
     *
     * @param ccid CCID del dispositivo.
     */
    public void deletePBike(String ccid) {
        Global.getDatabaseManager(mContext).deletePBike(ccid);
    }

    /**
     * Pide al servicio la última versión del firmware y la guarda en las preferencias. The service
     * takes the device language for the texts of its answer.
     *
     * @throws IOException
     * @throws RestException
     */
    public void downloadLatestFirmwareVersion() throws IOException, RestException {
        FirmwareVersionResponse version = Global.getServiceManager().getPBikeLatestFirmwareVersion(Locale.getDefault().getLanguage());
        if (version != null && !TextUtils.isEmpty(version.getSwVersion())) {
            getPreferences().edit().putString(PREF_FIRMWARE_VERSION, version.getSwVersion()).apply();
        }
    }

    /**
     * Descarga el firmware de la última versión conocida y lo guarda como File.
     *
     * @throws IOException Also when the service sends no valid firmware data.
     * @throws RestException
     */
    public void downloadAndStoreLatestFirmware() throws IOException, RestException {
        if (TextUtils.isEmpty(getFirmwareSwVersion())) {
            downloadLatestFirmwareVersion();
        }
        String swVersion = getFirmwareSwVersion();
        BlobResponse blob = Global.getServiceManager().getPBikeFirmware(swVersion);
        if (blob == null || TextUtils.isEmpty(blob.getData())
                || FileHelper.saveDeviceFirmware(mContext, blob.getData(), getFirmwareFileName(swVersion)) == null) {
            throw new IOException("No firmware data for version " + swVersion);
        }
    }

    /**
     * @return Path del File del firmware de la última versión conocida, o "" si no se ha descargado.
     */
    public String getFirmwarePath() {
        String swVersion = getFirmwareSwVersion();
        if (TextUtils.isEmpty(swVersion)) {
            return "";
        }
        File file = new File(FileHelper.getFirmwareDir(mContext), getFirmwareFileName(swVersion));
        return file.exists() ? file.getPath() : "";
    }

    public boolean isFirmwareDownloaded() {
        return !TextUtils.isEmpty(getFirmwarePath());
    }

    /**
     * @return La última versión del firmware conocida, o "" si aún no se ha consultado.
     */
    public String getFirmwareSwVersion() {
        return getPreferences().getString(PREF_FIRMWARE_VERSION, "");
    }

    /**
     * Indica si la versión del dispositivo es anterior a la última versión del firmware conocida.
     * Without a known firmware version there is nothing to update to.
     */
    public boolean mustDeviceUpdate(PBike pbike) {
        String swVersion = getFirmwareSwVersion();
        if (pbike == null || TextUtils.isEmpty(swVersion)) {
            return false;
        }
        return compareVersions(pbike.getSwVersion(), swVersion) < 0;
    }

    /**
     * Compares two dotted versions part by part as numbers; a missing part counts as 0, so "1.2" is
     * older than "1.2.1". Parts are read as hexadecimal, the way the device reports its version
     * bytes (see BluetoothCharacteristicUtil.getVersion); this keeps the order of decimal parts too.
     * A part that is no number counts as 0.
     *
     * @return Negative, zero or positive as version1 is older than, equal to or newer than version2.
     */
    static int compareVersions(String version1, String version2) {
        String[] parts1 = version1 != null ? version1.trim().split("\\.") : new String[0];
        String[] parts2 = version2 != null ? version2.trim().split("\\.") : new String[0];
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            long value1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            long value2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            if (value1 != value2) {
                return value1 < value2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseVersionPart(String part) {
        try {
            return Long.parseLong(part.trim(), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getFirmwareFileName(String swVersion) {
        return "firmware_" + swVersion + ".zip";
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
