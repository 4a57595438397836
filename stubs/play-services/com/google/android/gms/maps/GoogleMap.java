/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap, used here
 * because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment. Nothing is drawn: the map keeps the markers and circles added
 * to it and the camera position, so they can be read back.
 */
public final class GoogleMap {

    private final List<Marker> mMarkers = new ArrayList<>();

    private final List<Circle> mCircles = new ArrayList<>();

    private CameraPosition mCameraPosition;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    /**
     * Takes every marker and circle off the map; the camera stays where it is.
     */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
    }

    /**
     * Moves the camera at once; there is no animation to wait for.
     */
    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.cameraPosition;
    }

    /**
     * Null until the camera has been moved.
     */
    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Circle> getCircles() {
        return mCircles;
    }
}
