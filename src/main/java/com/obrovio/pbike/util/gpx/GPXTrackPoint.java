/*
 * Holds one recorded position, with latitude, longitude, a whole-number elevation and a timestamp.
 * It writes the position as a trkpt element whose coordinates are attributes and whose elevation
 * and time are child elements.
 */
package com.obrovio.pbike.util.gpx;

import com.obrovio.pbike.util.xmlserializer.ISerializable;
import com.obrovio.pbike.util.xmlserializer.SerializedNode;
import com.obrovio.pbike.util.xmlserializer.Serializer;

import java.math.BigDecimal;
import java.util.ArrayList;

class GPXTrackPoint implements ISerializable {

    private double latitude;

    private double longitude;

    private int elevation;

    private String time;

    public GPXTrackPoint(double latitude, double longitude, int elevation, String time){
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        // Z is appended when absent, as in GPXMetadata; a null time throws NullPointerException
        // here.
        this.time = time.endsWith("Z") ? time : time.concat("Z");
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time.endsWith("Z") ? time : time.concat("Z");
    }

    @Override
    public void serialize(Serializer serializer, boolean newDataSet) {
        serializer.initData(newDataSet ? "trkpt" : "");
        // Plain decimals, since String.valueOf gives exponent notation near zero, e.g. 1.0E-4.
        serializer.addAttribute("lat", BigDecimal.valueOf(latitude).toPlainString());
        // For example 1.0E-4 is written as 0.00010, since BigDecimal.valueOf keeps the digits of
        // Double.toString.
        serializer.addAttribute("lon", BigDecimal.valueOf(longitude).toPlainString());

        // Elevation is an int, so 152 is written as "152" with no decimal part.
        serializer.addProperty("ele", String.valueOf(elevation));
        serializer.addProperty("time", time);

        serializer.endData(newDataSet);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> properties) {

    }

}
