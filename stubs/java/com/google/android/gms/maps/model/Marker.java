// Stand-in for the Google Play services class Marker (no Play services on this host).
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap, made from the options it was added with. */
public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
