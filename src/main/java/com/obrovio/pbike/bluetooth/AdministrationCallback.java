/*
 * Declares the listener through which administration results reach the app: alarms, status, GPS
 * requests and historic positions, bootloader entry, fall detection and sensitivity, mode,
 * firmware version and serial number. Every member is abstract, so a subclass must implement all
 * fourteen, even those it ignores. Each callback except onSetPassword names the
 * BluetoothPBikeDevice it concerns, so one implementation can serve several devices.
 */
package com.obrovio.pbike.bluetooth;

import com.obrovio.pbike.model.pbike.PBikeVersion;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

abstract public class AdministrationCallback
{
    public abstract void onAlarmFired(BluetoothPBikeDevice pBikeDevice, int value);
    public abstract void onStatus(BluetoothPBikeDevice pBikeDevice, int value);
    /**
     * Takes no arguments, so the implementation cannot tell from the call which device it
     * concerns.
     */
    public abstract void onSetPassword();
    public abstract void onSetGpsRequest(BluetoothPBikeDevice pBikeDevice, int value);
    public abstract void onGpsHistoric(BluetoothPBikeDevice pBikeDevice, UserPBikePosition pbikePosition);
    public abstract void onSetBootloaderMode(BluetoothPBikeDevice pBikeDevice);
    public abstract void onSetFallDetection(BluetoothPBikeDevice pBikeDevice, int value);
    public abstract void onGetFallDetection(BluetoothPBikeDevice pBikeDevice, int value);
    public abstract void onSetFallSensitivity(BluetoothPBikeDevice pBikeDevice, int value);
    public abstract void onGetFallSensitivity(BluetoothPBikeDevice pBikeDevice, int value);
    public abstract void onSetMode(BluetoothPBikeDevice pBikeDevice, int value);
    public abstract void onGetMode(BluetoothPBikeDevice pBikeDevice, int value);
    public abstract void onGetDeviceVersion(BluetoothPBikeDevice pBikeDevice, PBikeVersion version);
    public abstract void onGetSerialNumber(BluetoothPBikeDevice pBikeDevice, String serialNumber);
}
