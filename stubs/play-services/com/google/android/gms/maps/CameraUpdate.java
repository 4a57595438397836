/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdate, used here
 * because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by CameraUpdateFactory and handed to GoogleMap.animateCamera.
 */
public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
