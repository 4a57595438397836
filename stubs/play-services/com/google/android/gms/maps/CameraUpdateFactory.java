/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdateFactory,
 * used here because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Makes the camera moves that GoogleMap accepts.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * A move that puts the camera at the given position.
     */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
