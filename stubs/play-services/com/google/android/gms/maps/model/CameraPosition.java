/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.CameraPosition,
 * used here because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map camera points and how far it is zoomed in.
 */
public class CameraPosition {

    public final LatLng target;

    public final float zoom;

    CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * Collects the target and zoom, then builds the position.
     */
    public static final class Builder {

        private LatLng target;

        private float zoom;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
