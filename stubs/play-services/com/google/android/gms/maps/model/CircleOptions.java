/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.CircleOptions,
 * used here because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps.model;

/**
 * The centre and radius (in metres) a new Circle starts with. Nothing is drawn, so the stroke and
 * fill settings are accepted and not kept. Each setter returns this so calls can be chained.
 */
public class CircleOptions {

    private LatLng center;

    private double radius;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
