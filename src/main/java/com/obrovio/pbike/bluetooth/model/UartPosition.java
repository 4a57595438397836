/*
 * Holds one position record (coordinates, altitude, horizontal and vertical error, timestamp and
 * route number) and lets it pass between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must write and read the same fields in the same order, because a Parcel
 * carries no field names. dateTime is left out of both, so an instance rebuilt through CREATOR has
 * a null dateTime. UartCallback.onUartPositionRead passes these objects to listeners.
 */
package com.obrovio.pbike.bluetooth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * UART position class
*/
public class UartPosition implements Parcelable {

    /**
     * Fields have package access, so code in the model package can set them directly as well as
     * through the setters.
     */
    int id;
    double latitude;
    double longitude;
    int altitude;
    int horizontalError;
    int verticalError;
    /**
     * Not parceled, so any value here is lost on a Parcel round trip.
     */
    Date dateTime;
    int route;

    public UartPosition() { }

    public UartPosition(int id, double lat, double lon, int alt, int errH, int errV, Date dateTime, int route) {
        this.id = id;
        this.latitude = lat;
        this.longitude = lon;
        this.altitude = alt;
        this.horizontalError = errH;
        this.verticalError = errV;
        this.dateTime = dateTime;
        this.route = route;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double lon) {
        this.longitude = lon;
    }

    public int getAltitude() {
        return this.altitude;
    }

    public void setAltitude(int alt) {
        this.altitude = alt;
    }

    public int getHorizontalError() {
        return this.horizontalError;
    }

    public void setHorizontalError(int errH) {
        this.horizontalError = errH;
    }

    public int getVerticalError() {
        return this.verticalError;
    }

    public void setVerticalError(int errV) {
        this.verticalError = errV;
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    public void setDateTime(Date date) {
        this.dateTime = date;
    }

    public int getRoute() {
        return this.route;
    }

    public void setRoute(int route) {
        this.route = route;
    }

    /**
     * Object info to text
     */
    @Override
    public String toString() {
        // Each field adds a leading space and a label, so the text begins with a space. A null
        // dateTime prints as "null" through String.valueOf.
        String s = "";
        s = s + " Id: " + String.valueOf(this.id);
        s = s + " Lat: " + String.valueOf(this.latitude);
        s = s + " Lon: " + String.valueOf(this.longitude);
        s = s + " Alt: " + String.valueOf(this.altitude);
        s = s + " ErrH: " + String.valueOf(this.horizontalError);
        s = s + " ErrV: " + String.valueOf(this.verticalError);
        s = s + " DateTime: " + String.valueOf(dateTime);
        s = s + " Route: " + String.valueOf(this.route);
        return s;
    }

    /**
     * Parcelable methods (dateTime is not parceled)
     */
    @Override
    public int describeContents() {
        // Zero means the content holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, latitude, longitude, altitude, horizontalError, verticalError, route.
        // Reading in any other order would shift values into the wrong fields.
        dest.writeInt(this.id);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.altitude);
        dest.writeInt(this.horizontalError);
        dest.writeInt(this.verticalError);
        dest.writeInt(this.route);
    }

    /**
     * Reads the fields back in writeToParcel's order; dateTime is not read and stays null.
     */
    protected UartPosition(Parcel in) {
        this.id = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readInt();
        this.horizontalError = in.readInt();
        this.verticalError = in.readInt();
        this.route = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate arrays when a list
     * of them is parceled.
     */
    public static final Parcelable.Creator<UartPosition> CREATOR = new Parcelable.Creator<UartPosition>() {
        @Override
        public UartPosition createFromParcel(Parcel in) {
            return new UartPosition(in);
        }

        @Override
        public UartPosition[] newArray(int size) {
            return new UartPosition[size];
        }
    };

}
