package com.obrovio.pbike.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Set;

public class BluetoothScanner
{
	BluetoothAdapter mBluetoothAdapter;
	BluetoothScanCallback mBluetoothScanCallback;

	boolean mIsScanning = false;

	/**
	 * Called once per device found; the id is empty when the advertisement carries none.
	 */
	public interface BluetoothScanCallback {
		void onDeviceDiscovered(BluetoothPBikeDevice device);
	}

	public BluetoothScanner(Context contex) {
		init(contex);
	}

	private void init(Context context) {
		final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	public void setBluetoothScanCallback(BluetoothScanCallback callback) {
		mBluetoothScanCallback = callback;
	}

	public boolean isScanning() {
		return mIsScanning;
	}

	/**
	 * Does nothing here; the subclass made for the running API level does the scan.
	 */
	public void startScan() {
		// Se crea para cada version
	}

	public void stopScan() {
		// Se crea para cada version
	}

	/** Este metodo se encarga de devolver un arreglo con los dispositivos que
	 * estan pareados con el dispositivo. Busca los dispositivos que esten pareados
	 * @return un arreglo de dispositivos con los dispositivos que estan pareados.
	 */
	public static BluetoothDevice[] getBondedDevices(Context context) {
		final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		return pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
	}

	/**
	 * Reads the payload bytes as one big-endian unsigned hex number and returns it in decimal, so
	 * {0x01, 0x02} gives "258"; empty input, more than 16 hex digits, a value above
	 * Long.MAX_VALUE, or zero give "".
	 */
	protected String getCcidFromManufacturerSpecificData(byte[] deviceAdvertisedData) {
		final String invalidCcid = "";
		if (deviceAdvertisedData == null || deviceAdvertisedData.length <= 0) {
			return invalidCcid;
		}

		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < deviceAdvertisedData.length; index++) {
			builder.append(String.format("%02X", deviceAdvertisedData[index]));
		}

		long longValue;
		try {
			longValue = Long.parseLong(builder.toString(), 16);
		} catch (NumberFormatException e) {
			return invalidCcid;
		}
		if (longValue != 0) {
			return String.valueOf(longValue);
		} else {
			return invalidCcid;
		}
	}
}
