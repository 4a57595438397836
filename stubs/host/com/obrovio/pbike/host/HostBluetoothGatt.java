package com.obrovio.pbike.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The host's part of a GATT client's own disconnect: Robolectric calls the app back inside
 * disconnect(), while the link still counts as up. A phone marks the link down and calls back
 * once, later, unless the client has been closed by then; this does the same on the main looper.
 * Registered in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class HostBluetoothGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt mGatt;

    @Override
    @Implementation
    protected void disconnect() {
        BluetoothGattCallback callback = getGattCallback();
        boolean connected = isConnected();
        setGattCallback(null);
        super.disconnect();
        setGattCallback(callback);
        if (connected && callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isClosed()) {
                    callback.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }
}
