package com.obrovio.pbike.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The PBike device, which is not rebuilt, played through Robolectric's Bluetooth shadows: once
 * the app opens a GATT client to its address it offers the services and characteristics of
 * BluetoothUUIDs, each readable, writable and notifying; it comes in range on demand, answers
 * reads with the value it holds (none: no answer yet) and writes values back as notifications;
 * a test plays the link dropping with dropLink().
 */
public final class PlayedPBike {
    private final String mAddress;
    private final BluetoothGattService[] mServices = {
            service(BluetoothUUIDs.Services.BATTERY, BluetoothUUIDs.Characteristics.BATTERY_LEVEL),
            service(BluetoothUUIDs.Services.ADMINISTRATION, BluetoothUUIDs.Characteristics.PASSWORD, BluetoothUUIDs.Characteristics.VERSION,
                    BluetoothUUIDs.Characteristics.SERIAL_NUM, BluetoothUUIDs.Characteristics.PARAM_ADDR, BluetoothUUIDs.Characteristics.PARAM_DATA,
                    BluetoothUUIDs.Characteristics.STATUS, BluetoothUUIDs.Characteristics.GPS_REQUEST, BluetoothUUIDs.Characteristics.GPS_HISTORIC,
                    BluetoothUUIDs.Characteristics.ALARMS, BluetoothUUIDs.Characteristics.DFU),
            service(BluetoothUUIDs.Services.UART, BluetoothUUIDs.Characteristics.UART_TX, BluetoothUUIDs.Characteristics.UART_RX)};
    private BluetoothGatt mGatt;

    public PlayedPBike(String address) {
        mAddress = address;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            mGatt = gatt;
            for (BluetoothGattService service : mServices) {
                shadowOf(gatt).addDiscoverableService(service);
            }
        });
    }

    /**
     * The phone's part: turns the Bluetooth adapter on or off and sends the system broadcast.
     */
    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * True while the app holds an open GATT client to the device.
     */
    public boolean isReached() {
        return mGatt != null && !shadowOf(mGatt).isClosed();
    }

    /**
     * The device comes in range of the client the app opened.
     */
    public void comeInRange() {
        shadowOf(mGatt).notifyConnection(mAddress);
    }

    /**
     * The link drops, as when the device goes out of range or Bluetooth turns off.
     */
    public void dropLink() {
        BluetoothGattCallback callback = shadowOf(mGatt).getGattCallback();
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        gatt.close();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : mServices) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        return null;
    }

    /**
     * The value the device answers when the app reads the characteristic.
     */
    public void hold(UUID uuid, byte... value) {
        characteristic(uuid).setValue(value);
    }

    /**
     * The device answers a read it left unanswered.
     */
    public void answerRead(UUID uuid, byte... value) {
        hold(uuid, value);
        shadowOf(mGatt).getGattCallback().onCharacteristicRead(mGatt, characteristic(uuid), value, BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * The device leaves the app's writes to characteristics unanswered until answerWrite.
     */
    public void holdWrites() {
        shadowOf(mGatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
    }

    /**
     * The device answers a write it left unanswered, and the writes after it.
     */
    public void answerWrite(UUID uuid) {
        shadowOf(mGatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        shadowOf(mGatt).getGattCallback().onCharacteristicWrite(mGatt, characteristic(uuid), BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * The device writes the value back as a notification of the characteristic.
     */
    public void send(UUID uuid, byte... value) {
        hold(uuid, value);
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, characteristic(uuid), value);
    }

    /**
     * The last value the app wrote to the device, to a characteristic or a descriptor.
     */
    public byte[] written() {
        return shadowOf(mGatt).getLatestWrittenBytes();
    }

    /**
     * True when the app has switched on the notifications of the characteristic.
     */
    public boolean isSubscribed(UUID uuid) {
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic(uuid).getDescriptor(BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION).getValue());
    }
}
