/*
 * Starts an asynchronous write of the bound characteristic's current value and logs whether the
 * request was accepted; a null gatt makes execute do nothing.
 */
package com.obrovio.pbike.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * Bluetooth write command for a characteristic.
 */
public class BluetoothWriteCommand extends BluetoothCommand {

    public BluetoothWriteCommand(BluetoothGattCharacteristic c) {
        super(c);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (gatt != null) {
            // This sends whatever value the characteristic already holds, so the caller must set
            // that value before execute runs.
            boolean ok = gatt.writeCharacteristic(getCharacteristic());
            Log.d("Write", getCharacteristic().getUuid().toString() + " Success: " + String.valueOf(ok));
        }
    }

}
