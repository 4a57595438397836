/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.LatLng, used here
 * because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps.model;

/**
 * A point given by latitude and longitude in degrees.
 */
public class LatLng {

    public final double latitude;

    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
