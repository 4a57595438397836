/*
 * Chooses the scanner for the running Android version: BluetoothScanner21 from Lollipop on,
 * otherwise BluetoothScanner18.
 */
package com.obrovio.pbike.bluetooth;

import android.content.Context;
import android.os.Build;

public class BluetoothScannerFactory
{
    public static BluetoothScanner getBluetoothScanner(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new BluetoothScanner21(context);
        } else {
            return new BluetoothScanner18(context);
        }
    }
}
