package com.obrovio.pbike.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    /**
     * Holds no zone or offset, so the same text is used for both local and UTC values.
     */
    final static String FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss";

    public static Date getDateNow() {
        return Calendar.getInstance().getTime();
    }

    public static Date getDateNowUtc() {
        Calendar cal = Calendar.getInstance();

        long timeNow = cal.getTimeInMillis();
        // The offset is in milliseconds and includes DST. For example, UTC+2 gives 7200000, which
        // is subtracted to move local wall time to UTC.
        int offset = cal.getTimeZone().getOffset(cal.getTimeInMillis());

        return new Date(timeNow-offset);
    }

    public static String getISO8601StringNow() {
        return getISO8601StringFromDate(getDateNow());
    }

    public static String getISO8601StringNowUtc() {
        return getISO8601StringFromDate(getDateNowUtc());
    }

    public static String getLocaleStringNow() {
        return getLocaleStringFromDate(Calendar.getInstance().getTime());
    }

    public static String getISO8601StringFromDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_ISO8601);

        return sdf.format(date);
    }

    public static Date getDateFromISO8601String(String isoFormatDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_ISO8601);
        Date date = null;

        try {
            date = sdf.parse(isoFormatDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String getLocaleStringFromDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat();

        return sdf.format(date);
    }

    public static String getLocaleStringFromISO8601String(String isoFormatDate) {
        Date date = getDateFromISO8601String(isoFormatDate);

        // A text that is not in the ISO 8601 form is shown as it came.
        return date != null ? getLocaleStringFromDate(date) : isoFormatDate;
    }

    public static Date convertUtcDateToDeviceDate(Date utcDate) {
        Calendar cal = Calendar.getInstance();

        long utcTime = utcDate.getTime();
        // Uses the offset in force at utcDate, so dates on the other side of a DST change get
        // their own.
        int offset = cal.getTimeZone().getOffset(utcTime);

        return new Date(utcTime+offset);
    }

    public static Date convertDeviceDateToUtcDate(Date localDate) {
        Calendar cal = Calendar.getInstance();

        long localTime = localDate.getTime();
        // Uses the offset in force at localDate in the same way as convertUtcDateToDeviceDate, so
        // the two conversions undo each other.
        int offset = cal.getTimeZone().getOffset(localTime);

        return new Date(localTime-offset);
    }

    public static String convertUtcISO8601StringToDeviceISO8601String(String utcStringDate) {
        Date utcDate = getDateFromISO8601String(utcStringDate);

        // A text that is not in the ISO 8601 form is passed on as it came.
        return utcDate != null ? getISO8601StringFromDate(convertUtcDateToDeviceDate(utcDate)) : utcStringDate;
    }
}
