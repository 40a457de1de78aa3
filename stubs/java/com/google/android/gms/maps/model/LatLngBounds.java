// Stand-in for the Google Play services class LatLngBounds (no Play services on this host).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Unchecked; the real class throws IllegalArgumentException when northeast lies south of
        // southwest.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** The middle point; a box crossing the 180th meridian has its middle across it. */
    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double east = northeast.longitude;
        if (east < southwest.longitude) {
            east += 360;
        }
        return new LatLng(lat, (southwest.longitude + east) / 2);
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
