/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.Circle, used here
 * because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps.model;

/**
 * A circle on the map. Nothing is drawn: the circle only keeps its centre and radius, so they can
 * be read back.
 */
public class Circle {

    private LatLng center;

    private double radius;

    /**
     * Made by GoogleMap.addCircle from the given options.
     */
    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
