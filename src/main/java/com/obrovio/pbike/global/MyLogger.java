/*
 * Wraps android.util.Log at five levels as static calls, and finds today's log files in a log
 * folder under the app's external Documents directory so they can be handed on as file Uris.
 * getLogFilesUris relies on getLogDir for the folder and on getLogFileName for the text a file's
 * name must contain; messages themselves only go to the system log.
 */
package com.obrovio.pbike.global;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.obrovio.pbike.helper.DateHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyLogger {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Returns null when the external Documents directory is unavailable or does not exist; the log
     * subfolder is created on demand, but the result of mkdirs is not checked.
     */
    private static File getLogDir(Context context) {
        File logDir = null;
        File docuDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if(docuDir!=null &&docuDir.exists()){
            logDir =new File(docuDir,"log");
            if(!logDir.exists()){
                logDir.mkdirs();
            }
        }
        return logDir;
    }

    private static String getLogFileName(){
        // Day, month and four-digit year joined by underscores in the device's time zone,
        // recomputed on each call from the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");
        Date todayDate = DateHelper.getDateNow();
        return sdf.format(todayDate);
    }

    public static ArrayList<Uri> getLogFilesUris(Context context) {
        // getLogDir can return null, and listFiles returns null when the directory cannot be read;
        // either way the list comes back empty.
        File logDir = getLogDir(context);
        File[] files = logDir == null ? null : logDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Empty files are skipped, and the name only has to contain today's text, so any
                // prefix or suffix around it still matches.
                return pathname.length() > 0
                        && pathname.getName().contains(getLogFileName());
            }
        });
        ArrayList<Uri> uriList = new ArrayList<>();
        for (File file : files != null ? files : new File[0]) {
            uriList.add(Uri.fromFile(file));
        }
        return uriList;
    }

    /**
     * Puts the current time, in the default locale's short format, in square brackets before the
     * message.
     */
    private static String getMessageWithDateTime(String message){
        return "["+DateHelper.getLocaleStringNow()+"] "+message;
    }

    //  Nothing to initialize, messages only go to the system log
    public static void initialize(Context context) throws IOException {
    }

}
