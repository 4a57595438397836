/*
 * Listener with one abstract method that receives a device's battery level.
 */
package com.obrovio.pbike.bluetooth;

abstract public class BatteryCallback
{
    public abstract void onGetBatteryLevel(BluetoothPBikeDevice pBikeDevice, int batteryLevel);
}
