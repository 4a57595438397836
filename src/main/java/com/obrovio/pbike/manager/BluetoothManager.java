package com.obrovio.pbike.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

/**
 * Wrapper over the platform BluetoothManager (same simple name, hence the fully qualified type in
 * init) that runs BLE scans. It picks the API for the OS version.
 */
public class BluetoothManager {

    BluetoothAdapter mBluetoothAdapter;
    final int REQUEST_ENABLE_BT = 100;
    /**
     * Set directly by callers in the same package. While it is null, discovered devices are
     * dropped.
     */
    BluetoothScanCallback mBluetoothScanCallback;

    /**
     * Interfaz que se implementa para recibir los resultados del scan del bluetooth.
     */
    // -------------------------------------------------------------------
    public interface BluetoothScanCallback {
        void onDeviceDiscovered( BluetoothDevice device );
    }

    public BluetoothManager( Context context ) {
        init( context );
    }

    /**
     * Método usado para inicializar la instancia del BluetoothManager
     *
     * @param context Context desde el que se está inicializando.
     */
    // -------------------------------------------------------------------
    public void init( Context context ) {
        // Devices without Bluetooth have a null adapter, so every method checks mBluetoothAdapter
        // for null.
        android.bluetooth.BluetoothManager bluetoothManager = (android.bluetooth.BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Método usado para iniciar el scan de nuevos bluetooth.
     */
    // -------------------------------------------------------------------
    public void startScan() {
        // Scanning is skipped silently when Bluetooth is off or absent. On API 21 and later it
        // scans with no UUID filter, unlike the pre-21 path.
        if( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
            } else {
                // On older APIs only devices advertising the service UUIDs from getScanUUIDs are
                // reported.
                mBluetoothAdapter.startLeScan(getScanUUIDs(), mLeScanCallback);
            }
        }
    }

    /**
     * Método que se usa para detener el scan de nuevos bluetooth.
     */
    // -------------------------------------------------------------------
    public void stopScan() {
        // Requires the same callback instances that started the scan.
        if( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Método usado para comprobar el estado del bluetooth.
     *
     * @param context Instancia del Context desde donde se invoca el método.
     * @return Valor boolean true si el bluetooth no está disponible o está deshabilitado, o false en caso contrario.
     */
    // -------------------------------------------------------------------
    public boolean checkIfBluetoothDisabled( Context context ) {
        return mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled();
    }

    /**
     * Método usado para obtener el o los UUID a buscar en un scan del bluetooth.
     * Únicamente se aceptan los UUID recibidos.
     *
     * @return Arreglo UUID[]
     */
    // -------------------------------------------------------------------
    private UUID[] getScanUUIDs() {
        // Used only by the pre-Lollipop scan as its service filter.
        return new UUID[] { UUID.fromString("00001000-7147-E766-5C7E-5C7EC5701061") };
    }

    /**
     * Método usado para mostrar el diálogo para habilitar el bluetooth y tomar los resultados de la activity invocada.
     * El request_code recibido es enviado a la activity en el onActivityResult(int, int, Intent data)
     *
     * @param activity Activity de la que se está invocando.
     * @param request_code Código a enviar para tomar resultado.
     */
    // -------------------------------------------------------------------
    public static void startBluetoothIntent( Activity activity, int request_code ) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result arrives in the activity's onActivityResult with request_code.
        activity.startActivityForResult(enableBtIntent, request_code);
    }

    // -------------------------------------------------------------------
    // LISTENERS
    // -------------------------------------------------------------------

    /***
     * Implementación del BLE Scan Callback para API < 21.
     */
    // -------------------------------------------------------------------
    BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Called on a binder thread, not the main thread. Forwards every result, so a
                    // device may be reported many times.
                    if( mBluetoothScanCallback != null )
                        mBluetoothScanCallback.onDeviceDiscovered(device);
                }
            };

    /**
     * Implementación del callback del scan del BLE para API => 21
     */
    // -------------------------------------------------------------------
    @SuppressLint("NewApi")
    ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if( mBluetoothScanCallback != null )
                mBluetoothScanCallback.onDeviceDiscovered(result.getDevice());
        }
    };
}
