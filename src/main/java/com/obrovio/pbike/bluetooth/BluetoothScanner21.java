/*
 * Scans for BLE devices with the BluetoothLeScanner API, which requires Lollipop or later. It
 * filters on the administration service UUID and uses low-latency mode. Each result goes to the
 * callback with a Ccid taken from the manufacturer-specific data stored under id 20565. Unlike
 * BluetoothScanner18, it keeps no address list, so the same device can be reported many times in
 * one scan.
 */
package com.obrovio.pbike.bluetooth;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothScanner21 extends BluetoothScanner
{
	public BluetoothScanner21(Context context) {
		super(context);
	}

	@Override
	public void startScan() {
		// If the adapter is missing or off, no scan starts and mIsScanning is left unchanged.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			// Only devices advertising the administration service are reported.
			bluetoothLeScanner.startScan(getScanFilter(), getScanSettings(), mScanCallback);
			mIsScanning = true;
		}
	}

	@Override
	public void stopScan() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			// Must receive the same mScanCallback instance that startScan registered, which is why
			// it is kept in a field.
			bluetoothLeScanner.stopScan(mScanCallback);
		}

		mIsScanning = false;
	}

	@Override
	public boolean isScanning() {
		return mIsScanning;
	}

	private List<ScanFilter> getScanFilter() {
		List<ScanFilter> filters = new ArrayList<>();
		filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothUUIDs.Services.ADMINISTRATION)).build());

		return filters;
	}

	private ScanSettings getScanSettings() {
		return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
	}

	ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (mBluetoothScanCallback != null) {
				// If no data is stored under that id, the lookup gives null, and
				// getCcidFromManufacturerSpecificData turns that into an empty Ccid.
				byte[] deviceAdvertisedData = result.getScanRecord().getManufacturerSpecificData(20565);
				String ccid = getCcidFromManufacturerSpecificData(deviceAdvertisedData);

				BluetoothPBikeDevice btDevice = new BluetoothPBikeDevice(ccid, result.getDevice());
				mBluetoothScanCallback.onDeviceDiscovered(btDevice);
			}
		}
	};
}
