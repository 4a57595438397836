/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker, used here
 * because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on the map. Nothing is drawn: the marker only keeps what was set, so it can be read
 * back.
 */
public class Marker {

    private LatLng position;

    private String title;

    private String snippet;

    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker from the given options.
     */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        this.infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
