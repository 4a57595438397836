/*
 * Stand-in for the Google Play services interface com.google.android.gms.maps.OnMapReadyCallback,
 * used here because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps;

/**
 * Told by SupportMapFragment.getMapAsync when the map can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
