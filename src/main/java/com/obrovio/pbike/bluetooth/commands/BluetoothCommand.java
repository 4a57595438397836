/*
 * Base for one GATT operation bound to a characteristic when it is built; subclasses implement
 * execute against a given BluetoothGatt and reach the characteristic through getCharacteristic.
 */
package com.obrovio.pbike.bluetooth.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Bluetooth command.
 */
public abstract class BluetoothCommand {

    private BluetoothGattCharacteristic mCharacteristic;

    public BluetoothCommand(BluetoothGattCharacteristic c) {
        this.mCharacteristic = c;
    }

    abstract public void execute(BluetoothGatt gatt);

    protected BluetoothGattCharacteristic getCharacteristic() {
        return this.mCharacteristic;
    }

}
