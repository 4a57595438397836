/*
 * Reverses the subscribe command: it clears local notification delivery, then writes
 * DISABLE_NOTIFICATION_VALUE to the client characteristic configuration descriptor so the
 * peripheral stops sending. Neither result is checked or logged.
 */
package com.obrovio.pbike.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.obrovio.pbike.bluetooth.BluetoothUUIDs;

/**
 * Bluetooth unsubscribe command.
 */
public class BluetoothUnsubscribeCommand extends BluetoothCommand {

    public BluetoothUnsubscribeCommand(BluetoothGattCharacteristic c) {
        super(c);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (gatt != null) {

            BluetoothGattCharacteristic c = getCharacteristic();

            // Desactive characteristic
            gatt.setCharacteristicNotification(c, false);

            // Get the descriptor
            BluetoothGattDescriptor descriptor = c.getDescriptor(BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION);
            // A characteristic with no such descriptor is only switched off locally.
            if (descriptor != null) {
                // Write code value
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // Disable descriptor
                gatt.writeDescriptor(descriptor);
            }
        }
    }

}
