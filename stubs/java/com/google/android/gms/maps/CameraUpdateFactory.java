// Stand-in for the Google Play services class CameraUpdateFactory (no Play services on this host).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {}

    /**
     * Centres on the bounds' centre, zoomed so that their wider span (in degrees) fills the world
     * width at zoom 0 halved once per level: zoom = log2(360 / span), held to 2..21. The padding
     * has no effect (there is no view to fit).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double span = Math.max(lngSpan, bounds.northeast.latitude - bounds.southwest.latitude);
        double zoom = span > 0 ? Math.log(360 / span) / Math.log(2) : MAX_ZOOM;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) zoom));
    }
}
