/*
 * Pairs a scanned BluetoothDevice with the Ccid string decoded from its advertisement, and makes
 * the pair Parcelable so it can be passed between Android components. The Ccid is an empty string
 * when the scanner found no usable manufacturer data.
 */
package com.obrovio.pbike.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothPBikeDevice implements Parcelable
{
	public static final Creator<BluetoothPBikeDevice> CREATOR = new Creator<BluetoothPBikeDevice>() {
		@Override
		public BluetoothPBikeDevice createFromParcel(Parcel in) {
			return new BluetoothPBikeDevice(in);
		}

		@Override
		public BluetoothPBikeDevice[] newArray(int size) {
			return new BluetoothPBikeDevice[size];
		}
	};

	private String Ccid;
	private BluetoothDevice btDevice;

	/**
	 * Leaves both fields null.
	 */
	public BluetoothPBikeDevice() {
	}

	public BluetoothPBikeDevice(String ccid, BluetoothDevice btDevice) {
		this.Ccid = ccid;
		this.btDevice = btDevice;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them, Ccid then btDevice; changing one
	 * order without the other scrambles the fields.
	 */
	protected BluetoothPBikeDevice(Parcel in) {
		Ccid = in.readString();
		btDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Ccid);
		dest.writeParcelable(btDevice, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCcid() {
		return Ccid;
	}

	public void setCcid(String ccid) {
		Ccid = ccid;
	}

	public BluetoothDevice getBtDevice() {
		return btDevice;
	}

	public void setBtDevice(BluetoothDevice btDevice) {
		this.btDevice = btDevice;
	}
}
