package com.obrovio.pbike.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obrovio.pbike.global.MyLogger;
import com.obrovio.pbike.manager.BluetoothManager;

/**
 * Static Bluetooth helpers. The enabled check and the enable request reuse the app's
 * BluetoothManager (manager package), which already holds that logic.
 */
public class BluetoothUtil {

    private static final String TAG = "BluetoothUtil";

    /**
     * Returns the adapter state (BluetoothAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON or
     * STATE_TURNING_OFF); a device without Bluetooth counts as STATE_OFF.
     */
    public static int getBluetoothState(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        return (bluetoothAdapter != null) ? bluetoothAdapter.getState() : BluetoothAdapter.STATE_OFF;
    }

    /**
     * True when the device has Bluetooth and it is on.
     */
    public static boolean isBluetoothEnabled(Context context) {
        return !new BluetoothManager(context).checkIfBluetoothDisabled(context);
    }

    /**
     * Forgets the pairing with the device at the given address. BluetoothDevice.removeBond is
     * hidden from apps, so it is called by reflection; a failure is only logged.
     */
    public static void removeBond(Context context, String address) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return;
        }

        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            MyLogger.e(TAG, "removeBond failed for " + address + ": " + e);
        }
    }

    /**
     * Asks the user to turn Bluetooth on; the result arrives in the activity's onActivityResult
     * with requestCode.
     */
    public static void startBluetoothIntent(Activity activity, int requestCode) {
        BluetoothManager.startBluetoothIntent(activity, requestCode);
    }

    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        android.bluetooth.BluetoothManager bluetoothManager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }
}
