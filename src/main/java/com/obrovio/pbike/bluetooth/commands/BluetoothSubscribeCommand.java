/*
 * Turns on notifications for the bound characteristic in two steps. First,
 * setCharacteristicNotification enables local delivery. Then ENABLE_NOTIFICATION_VALUE is written
 * to the client characteristic configuration descriptor so the peripheral starts sending. The
 * result of each step is logged, with ok reused for the second.
 */
package com.obrovio.pbike.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.obrovio.pbike.bluetooth.BluetoothUUIDs;

/**
 * Bluetooth subscribe command.
 */
public class BluetoothSubscribeCommand extends BluetoothCommand {

    public BluetoothSubscribeCommand(BluetoothGattCharacteristic c) {
        super(c);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (gatt != null) {

            BluetoothGattCharacteristic c = getCharacteristic();

            // Active characteristic
            boolean ok = gatt.setCharacteristicNotification(c, true);

            Log.d("SetNotification", getCharacteristic().getUuid().toString() + " Success: " + String.valueOf(ok));

            // Get the descriptor
            BluetoothGattDescriptor descriptor = c.getDescriptor(BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION);
            // Without this descriptor only the local flag is set and the device is never told to
            // notify; the method then ends quietly with no second log line.
            if (descriptor != null) {
                // Write code value
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Enable descriptor
                ok = gatt.writeDescriptor(descriptor);
                Log.d("Descriptor", getCharacteristic().getUuid().toString() + " Success: " + String.valueOf(ok));
            }
        }
    }

}
