/*
 * Scans for BLE devices through the older BluetoothAdapter.startLeScan API, limited to the
 * administration service UUID. startScan opens a fresh address list. onLeScan reports each address
 * once per scan, taking the first manufacturer-specific payload from the raw advertising record
 * and turning it into a Ccid. stopScan drops the list, so results that arrive late are ignored.
 */
package com.obrovio.pbike.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static android.content.ContentValues.TAG;

public class BluetoothScanner18 extends BluetoothScanner
{
	/**
	 * Replaced as a whole rather than cleared; volatile, so a reader on another thread sees the
	 * latest list or null.
	 */
	private volatile ArrayList<String> mAddresses = null;

	public BluetoothScanner18(Context context) {
		super(context);
	}

	@Override
	public void startScan() {
		mAddresses = new ArrayList<>();
		// If the adapter is missing or off, no scan starts and mIsScanning is left as it was.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.startLeScan(getScanUUIDs(), mLeScanCallback);
			mIsScanning = true;
		}
	}

	@Override
	public void stopScan() {
		// Cleared before stopping; a result arriving late finds a null list and is dropped in onLeScan.
		mAddresses = null;
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

		mIsScanning = false;
	}

	private UUID[] getScanUUIDs() {
		return new UUID[] {
				BluetoothUUIDs.Services.ADMINISTRATION
		};
	}

	private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Read once into a local, so the null check and the add use the same list even if
			// stopScan runs in between.
			ArrayList<String> addresses = mAddresses;
			// Only the first result for each address in a scan is reported.
			if (addresses != null && !addresses.contains(device.getAddress())) {
				addresses.add(device.getAddress());
				if (mBluetoothScanCallback != null) {
					byte[] deviceAdvertisedData = getManufacturerSpecificData(scanRecord);
					String ccid = getCcidFromManufacturerSpecificData(deviceAdvertisedData);

					BluetoothPBikeDevice btDevice = new BluetoothPBikeDevice(ccid, device);
					mBluetoothScanCallback.onDeviceDiscovered(btDevice);
				}
			}
		}
	};

	// Walks the advertising record's length/type fields and returns the first manufacturer specific payload
	private byte[] getManufacturerSpecificData(byte[] scanRecord) {
		if (scanRecord == null)
			return null;

		SparseArray<byte[]> result = new SparseArray<>();

		try
		{
			int currentPos = 0;
			while (currentPos < scanRecord.length)
			{
				// The length byte counts the type byte plus the data, so in 05 FF 34 12 AB CD the
				// length is 5 and four bytes follow the type.
				int length = scanRecord[currentPos++] & 0xFF;
				// A zero length marks the end of the significant part, and any trailing padding is
				// not read.
				if (length == 0)
				{
					break;
				}

				int dataLength = length - 1;
				int fieldName = scanRecord[currentPos++] & 0xFF;

				if (fieldName != DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)
				{
					currentPos += dataLength;
				}
				else
				{
					// The manufacturer id is little-endian, so bytes 34 12 give 0x1234. The
					// remaining dataLength - 2 bytes, here AB CD, are returned whatever the id is.
					int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);

					currentPos += 2;
					byte[] companyData = extractBytes(scanRecord, currentPos, dataLength - 2);
					result.put(manufacturerId, companyData);

					return companyData;
				}
			}

			return new byte[0];
		}
		catch (Exception e)
		{
			// A field that runs past the record, or manufacturer data with a length under 3,
			// throws and lands here; an empty array is returned as if there were no payload.
			Log.e(TAG, "unable to parse scan record: " + Arrays.toString(scanRecord));
			return new byte[0];
		}
	}

	private static byte[] extractBytes(byte[] scanRecord, int start, int length)
	{
		byte[] bytes = new byte[length];
		System.arraycopy(scanRecord, start, bytes, 0 , length);

		return bytes;
	}
}
