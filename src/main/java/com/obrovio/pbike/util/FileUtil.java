package com.obrovio.pbike.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * File helpers; the save and download methods pass IOException on to the caller.
 */
public class FileUtil {

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isEmpty(File file) {
        // Also true for null, for non-directories and for missing paths, so false means an
        // existing directory with entries.
        return !(file != null && file.isDirectory()) || file.list().length == 0;
    }

    public static boolean isEmpty(String path) {
        return isEmpty(new File(path));
    }

    public static void saveFile(File path, String name, InputStream is) throws IOException {
        File file = new File(path, name);
        saveFile(file, is);
    }

    /**
     * Copies the stream in 1 KB chunks and overwrites any existing file. The stream is left open
     * for the caller to close; the file is closed even when the copy fails.
     */
    public static void saveFile(File file, InputStream is) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);

        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }

            fos.flush();
        } finally {
            fos.close();
        }
    }

    public static void downloadFile(String address, File path, String name) throws IOException {
        File file = new File(path, name);
        downloadFile(address, file);
    }

    /**
     * Opens the URL and writes the body to the file. The stream is closed even when the save
     * fails.
     */
    public static void downloadFile(String address, File file) throws IOException {
        URL url = new URL(address);
        InputStream is = url.openStream();

        try {
            saveFile(file, is);
        } finally {
            is.close();
        }
    }
}
