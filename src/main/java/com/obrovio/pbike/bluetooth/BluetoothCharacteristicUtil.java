/*
 * Converts between raw GATT characteristic bytes and app values for the device information,
 * battery, device-specific and UART services. Getters read fixed offsets through
 * BluetoothGattCharacteristic.getIntValue or getValue. Setters only store bytes on the
 * characteristic with setValue and return its result, leaving the actual write to the caller.
 * Parameters use a four-byte address array whose first byte selects the parameter, and a four-byte
 * data array that carries the value in its first byte. A UART historic position comes in two
 * values that must be loaded in order into one UartPosition, because the second completes the date
 * begun by the first.
 */
package com.obrovio.pbike.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import com.obrovio.pbike.bluetooth.model.UartPosition;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.model.pbike.PBikeVersion;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothCharacteristicUtil
{
    // Device information service
    public static String getDeviceName(BluetoothGattCharacteristic characteristic) {
        // Reads the entire value from offset 0 as text.
        return characteristic.getStringValue(0);
    }

    // Battery service
    public static int getBatteryLevel(BluetoothGattCharacteristic characteristic) {
        // Only the first byte is read, as unsigned, so the result is 0 to 255 whatever follows it.
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    // Pbike service
    public static PBikeVersion getVersion(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Each of the first four bytes becomes two uppercase hex digits, so {0x01, 0x02, 0x0A,
        // 0x00} gives major "01", minor "02", build "0A" and custom "00". A value shorter than
        // four bytes throws ArrayIndexOutOfBoundsException.
        String major = String.format("%02X", data[0]);
        String minor = String.format("%02X", data[1]);
        String build = String.format("%02X", data[2]);
        String custom = String.format("%02X", data[3]);
        // The constructor takes the parts in the reverse of the byte order: custom, build, minor,
        // major.
        return new PBikeVersion(custom, build, minor, major);
    }

    public static long getLifeTimeOn(BluetoothGattCharacteristic characteristic) {
        // Reads the first four bytes as an unsigned 32-bit little-endian count.
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    }

    // Administration commands
    private static final byte[] ADMIN_PASSWORD = {0x00, 0x00, 0x00, 0x00};

    /**
     * Each address has the parameter number in its first byte and zeros after it; getModeAddr and
     * setModeAddr both write PARAM_ADDR_MODE.
     */
    public static final byte[] PARAM_ADDR_FALL_DETECTION = {0x0D, 0, 0, 0};
    public static final byte[] PARAM_ADDR_SENS_FALL = {0x24, 0, 0, 0};
    public static final byte[] PARAM_ADDR_MODE = {0x18, 0, 0, 0};
    public static final byte[] PARAM_ADDR_FREQ_POS = {0x10, 0, 0, 0};

    public static boolean setPassword(BluetoothGattCharacteristic characteristic) {
        return characteristic.setValue(ADMIN_PASSWORD);
    }

    public static boolean setGpsRequest(BluetoothGattCharacteristic characteristic, int gpsRequest) {
        // Only the low byte of gpsRequest is stored, so the REQUEST_ constants below, all under
        // 256, pass through unchanged.
        return characteristic.setValue(new byte[] { (byte)gpsRequest });
    }

    public static int getGpsRequest(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }
    // Administration commands

    // Data commands
    public static boolean setFallDetectionAddr(BluetoothGattCharacteristic characteristic) {
        return characteristic.setValue(PARAM_ADDR_FALL_DETECTION);
    }

    public static boolean setFallDetectionData(BluetoothGattCharacteristic characteristic, int value) {
        // The cast keeps only the low eight bits, so 300 becomes 44, and three zero bytes pad the
        // value to the same four-byte width as the address.
        return characteristic.setValue(new byte[] {(byte)value, 0, 0, 0});
    }

    public static int getFallDetectionData(BluetoothGattCharacteristic characteristic) {
        // Only the first byte is read, as unsigned; any later bytes are ignored.
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public static boolean setFallSensitivityAddr(BluetoothGattCharacteristic characteristic) {
        return characteristic.setValue(PARAM_ADDR_SENS_FALL);
    }

    public static boolean setFallSensitivityData(BluetoothGattCharacteristic characteristic, int value) {
        // Same encoding as setFallDetectionData: low byte of value, then three zeros.
        return characteristic.setValue(new byte[] {(byte)value, 0, 0, 0});
    }

    public static int getFallSensitivityData(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    /**
     * Despite its get prefix, this writes the mode address, the same bytes as setModeAddr.
     */
    public static boolean getModeAddr(BluetoothGattCharacteristic characteristic) {
        return characteristic.setValue(PARAM_ADDR_MODE);
    }

    public static int getModeData(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public static boolean setModeAddr(BluetoothGattCharacteristic characteristic) {
        return characteristic.setValue(PARAM_ADDR_MODE);
    }

    public static boolean setModeData(BluetoothGattCharacteristic characteristic, int value) {
        return characteristic.setValue(new byte[] {(byte)value, 0, 0, 0});
    }
    // Data commands


    public static final byte[] GPS_INVALID_POSITION = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Only a value of exactly twenty 0xFF bytes yields null; every other value is decoded, so
     * callers must check for null.
     */
    public static UserPBikePosition getGpsResponse(BluetoothGattCharacteristic characteristic) {
        if (Arrays.equals(characteristic.getValue(), GPS_INVALID_POSITION)) {
            return null;
        }
        // Layout: latitude and longitude as signed 32-bit at offsets 0 and 4, altitude and the two
        // errors as signed 16-bit at 8, 10 and 12, and source as one unsigned byte at 14, all
        // little-endian.
        long latitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0);
        long longitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 4);
        int altitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 8);
        int horizontalError = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 10);
        int verticalError = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 12);
        int source = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 14);

        UserPBikePosition userPBikePosition = new UserPBikePosition();
        // Coordinates are scaled down by 10^7, so a raw 414000000 becomes 41.4.
        userPBikePosition.setLatitude(latitude / Math.pow(10, 7));
        userPBikePosition.setLongitude(longitude / Math.pow(10, 7));
        userPBikePosition.setAltitude(altitude);
        userPBikePosition.setHorizontalError(horizontalError);
        userPBikePosition.setVerticalError(verticalError);
        // The source byte is stored as decimal text, so 2 becomes "2".
        userPBikePosition.setSource(String.valueOf(source));
        // The timestamp is the phone's time at decoding, not a time read from the value.
        userPBikePosition.setCreationDate(DateHelper.getISO8601StringNow());

        return userPBikePosition;
    }

    public static final int REQUEST_CURRENT_LOCATION = 3;
    public static final int REQUEST_HISTORIC = 2;
    public static final int REQUEST_DELETE_HISTORIC = 17;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PERIODIC = 1;
    public static final int MODE_HISTORIC = 2;
    public static final int MODE_RESERVED1 = 3;
    public static final int MODE_THEFT = 4;
    public static final int MODE_RESERVED2 = 5;
    public static final int MODE_STANDBY = 6;

    /**
     * The values combine as bits: 3 = 1 | 2 joins low consumption and historic pending.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_LOW_COMSUMPTION = 1;
    public static final int STATUS_HISTORIC_PENDING = 2;
    public static final int STATUS_LOW_COMSUMPTION_HISTORIC_PENDING = 3;

    /**
     * There is no alarm code 3, and getAlarm returns the raw byte, so unlisted values pass through
     * unchanged.
     */
    public static final int ALARM_NONE = 0;
    public static final int ALARM_FALL = 1;
    public static final int ALARM_PANIC = 2;
    public static final int ALARM_BATTERY_LOW = 4;
    public static final int ALARM_BATTERY_CRITICAL = 5;
    public static final int ALARM_THEFT = 6;
    public static final int ALARM_CANCELLATION = 255; // 0xFF

    public static int getAlarm(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public static int getStatus(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public static String getSerialNumber(BluetoothGattCharacteristic characteristic) {
        // Every byte is included in order, so {0x12, 0xAB} gives "12AB"; an empty value gives an
        // empty string.
        byte[] data = characteristic.getValue();
        StringBuilder number = new StringBuilder();
        for (int index = 0; index < data.length; index++) {
            // Each byte is printed as two uppercase hex digits, so 0x0A gives "0A".
            number.append(String.format("%02X", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index)));
        }
        return number.toString();
    }

    // Uart service information
    public static final byte[] BOOTLOADER_MODE = {(byte)0xEF, (byte)0xBE, (byte)0xAD, (byte)0xDE};

    /**
     * Stores the fixed four-byte BOOTLOADER_MODE sequence; like the other setters, it only stages
     * the bytes on the characteristic.
     */
    public static boolean setBootloaderMode(BluetoothGattCharacteristic characteristic) {
        return characteristic.setValue(BOOTLOADER_MODE);
    }

    public static int getUartPositionCount(BluetoothGattCharacteristic characteristic) {
        // The value is read as text and searched for a marker such as "#HIST_>12#", which returns
        // 12. An empty number ("#HIST_>#"), digits beyond the int range, or no marker at all each
        // give 0.
        final String stringValue = characteristic.getStringValue(0);
        final Pattern pattern = Pattern.compile("#HIST_>(\\d*)#");
        final Matcher matcher = pattern.matcher(stringValue);
        if (matcher.find() && matcher.groupCount() > 0) {
            String sCount = matcher.group(1);
            try {
                return Integer.parseInt(sCount);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    public static void loadUartPositionFirstPart(BluetoothGattCharacteristic characteristic, UartPosition uartPosition) {
        // First-part layout: id as unsigned 32-bit at 0, latitude and longitude as signed 32-bit
        // at 4 and 8, altitude and the two errors as signed 16-bit at 12, 14 and 16, and hour and
        // minute as one byte each at 18 and 19.
        final int id = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        final long latitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 4);
        final long longitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 8);
        final int altitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 12);
        final int horizontalError = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 14);
        final int verticalError = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 16);
        final int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 18);
        final int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 19);

        uartPosition.setId(id);
        uartPosition.setLatitude(latitude / Math.pow(10, 7));
        uartPosition.setLongitude(longitude / Math.pow(10, 7));
        uartPosition.setAltitude(altitude);
        uartPosition.setHorizontalError(horizontalError);
        uartPosition.setVerticalError(verticalError);

        // Starts as the current time, so a failed parse still leaves a usable Date.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("H:m");
        try {
            // Parsing only "H:m" gives that time of day on 1 January 1970 in the local zone; hour
            // 9 and minute 5 give "9:5". loadUartPositionSecondPart later keeps only the hour and
            // minute from this Date.
            date = dateFormat.parse(String.format("%d:%d", hour, minute));
        } catch (ParseException ex) {
            // se captura y no se hace nada.
        }

        uartPosition.setDateTime(date);
    }

    /**
     * Must run after loadUartPositionFirstPart on the same UartPosition, because it reads back the
     * hour and minute that call stored in getDateTime.
     */
    public static void loadUartPositionSecondPart(BluetoothGattCharacteristic characteristic, UartPosition uartPosition) {
        // Second-part layout: second, year, month and day as single unsigned bytes at offsets 0 to
        // 3, then the route as unsigned 32-bit at 4.
        final int second = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        final int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        final int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        final int route = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4);

        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/y s");
        try {
            // Day 3, month 7, year 24 and second 30 give "3/7/24 30". With the one-letter y
            // pattern, a two-digit year is placed in the century window around the present instead
            // of being read literally.
            date = dateFormat.parse(String.format("%d/%d/%d %d", day, month, year, second));
        } catch (ParseException ex) {
            // se captura y no se hace nada.
        }

        // This value carries no hour or minute, so they are copied from the first part. If the
        // parse failed, the result is the current day with those two fields replaced.
        date.setHours(uartPosition.getDateTime().getHours());
        date.setMinutes(uartPosition.getDateTime().getMinutes());

        uartPosition.setDateTime(date);
        uartPosition.setRoute(route);
    }

}
