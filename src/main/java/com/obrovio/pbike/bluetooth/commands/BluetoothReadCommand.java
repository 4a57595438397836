/*
 * Starts an asynchronous read of the bound characteristic and logs whether the request was
 * accepted; a null gatt makes execute do nothing.
 */
package com.obrovio.pbike.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
* Bluetooth read command for a characteristic.
*/
public class BluetoothReadCommand extends BluetoothCommand {

    public BluetoothReadCommand(BluetoothGattCharacteristic c) {
        super(c);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (gatt != null) {
            // The result only says whether the read started; the value arrives later through the
            // GATT callback.
            boolean ok = gatt.readCharacteristic(getCharacteristic());
            Log.d("Read", getCharacteristic().getUuid().toString() + " Success: " + String.valueOf(ok));
        }
    }

}
