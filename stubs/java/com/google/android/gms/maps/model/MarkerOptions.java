/*
 * Stand-in for the Google Maps marker options: the title it shows (the stand-in map places nothing).
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    String title;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
