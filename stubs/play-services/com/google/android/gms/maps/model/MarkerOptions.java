/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.MarkerOptions,
 * used here because Play services can't run under Robolectric.
 */
package com.google.android.gms.maps.model;

/**
 * The position, title and snippet a new Marker starts with. Each setter returns this so calls can
 * be chained.
 */
public class MarkerOptions {

    private LatLng position;

    private String title;

    private String snippet;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
