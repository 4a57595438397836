/*
 * Holds a bike id together with its fall and theft alarms for one device page, and is Parcelable
 * so DeviceItemPagerAdapter can pass it to a fragment in a Bundle. Only the bike id crosses the
 * parcel: writeToParcel writes it and the parcel constructor reads it back, so an item rebuilt
 * from a parcel has both alarms null.
 */
package com.obrovio.pbike.ui.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrovio.pbike.model.alarm.UserPBikeAlarm;

public class DeviceLocationItem implements Parcelable{

    private int bikeId;

    UserPBikeAlarm fallAlarm;

    UserPBikeAlarm theftAlarm;
    
    public DeviceLocationItem(){}
    
    public DeviceLocationItem(int bikeId, UserPBikeAlarm fallAlarm, UserPBikeAlarm theftAlarm) {
    	this.bikeId = bikeId;
    	this.fallAlarm = fallAlarm;
    	this.theftAlarm = theftAlarm;
   }
    
    
    /**
     * Reads fields in the same order writeToParcel writes them, so the two must change together.
     */
    protected DeviceLocationItem(Parcel in) {
        bikeId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bikeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild single items and arrays from a parcel.
     */
    public static final Creator<DeviceLocationItem> CREATOR = new Creator<DeviceLocationItem>() {
        @Override
        public DeviceLocationItem createFromParcel(Parcel in) {
            return new DeviceLocationItem(in);
        }

        @Override
        public DeviceLocationItem[] newArray(int size) {
            return new DeviceLocationItem[size];
        }
    };

    /**
     * The bike id is what DeviceItemPagerAdapter matches on to find an item's page.
     */
    public int getBikeId() {
        return bikeId;
    }

    public void setBikeId(int bikeId) {
        this.bikeId = bikeId;
    }

	public UserPBikeAlarm getFallAlarm() {
		return fallAlarm;
	}

	public void setFallAlarm(UserPBikeAlarm alarm) {
		this.fallAlarm = alarm;
	}

	public UserPBikeAlarm getTheftAlarm() {
		return theftAlarm;
	}

	public void setTheftAlarm(UserPBikeAlarm alarm) {
		this.theftAlarm = alarm;
	}
    

}
