/*
 * Keeps app files in a data folder under the private files directory, with firmware, gpx and
 * per-device firmware subfolders created the first time each is asked for. saveFile decodes Base64
 * text and writes the bytes into one of these folders for the firmware and photo savers, while
 * deleteFile and cleanAppDataDir remove content from the data folder.
 */
package com.obrovio.pbike.helper;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileHelper {

    public static File getAppDataDir(Context context) {
        File filesDir = context.getFilesDir();
        File appDir = new File(filesDir, "data");

        if (!appDir.exists()) {
            appDir.mkdir();
        }

        return appDir;
    }

    public static File getFirmwareDir(Context context) {
        File dataDir = getAppDataDir(context);
        File firmwareDir = new File(dataDir, "firmware");

        if (!firmwareDir.exists()) {
            firmwareDir.mkdir();
        }

        return firmwareDir;
    }

    public static File getGPXDir(Context context) {
        File dataDir = getAppDataDir(context);
        File gpxDir = new File(dataDir, "gpx");

        if (!gpxDir.exists()) {
            gpxDir.mkdir();
        }

        return gpxDir;
    }

    public static File getDeviceFirmwareDir(Context context, String deviceName) {
        File firmwareDir = getFirmwareDir(context);
        // deviceName becomes a subfolder of the firmware folder, made one level deep with mkdir.
        File deviceDir = new File(firmwareDir, deviceName);

        if (!deviceDir.exists()) {
            deviceDir.mkdir();
        }

        return deviceDir;
    }

    public static File saveDeviceFirmware(Context context, String base64Binary, String name) throws IOException {
        File dir = getFirmwareDir(context);

        // Writes straight into the firmware folder, not into a per-device subfolder.
        return saveFile(dir, base64Binary, name);
    }

    public static File savePhoto(Context context, String base64Binary, String name) throws IOException {
        File dir = getAppDataDir(context);

        return saveFile(dir, base64Binary, name);
    }

    public static boolean deleteFile(Context context, String name) {
        File dir = getAppDataDir(context);
        File file = new File(dir, name);

        return file.delete();
    }

    public static boolean cleanAppDataDir(Context context) {
        File dir = getAppDataDir(context);
        boolean result = false;

        try {
            // Empties the data folder but keeps the folder itself; an IOException is printed and
            // the method returns false.
            FileUtils.cleanDirectory(dir);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static File saveFile(File dir, String base64Binary, String name) throws IOException {
        byte[] byteData = base64Binary.getBytes();
        File file = null;

        try {
            // Base64.DEFAULT tolerates line breaks; malformed input throws
            // IllegalArgumentException, caught below so the method returns null instead of
            // throwing.
            byte[] dataBytes = Base64.decode(byteData, Base64.DEFAULT);
            file = new File(dir, name);

            // openOutputStream creates missing parent folders and replaces an existing file; the
            // stream is closed even when write fails, and IOExceptions reach the caller.
            try (FileOutputStream fop = FileUtils.openOutputStream(file)) {
                fop.write(dataBytes);
            }
        } catch (IllegalArgumentException e) {
            //  Base64 data incorrect
            file = null;
        }

        return file;
    }
}
