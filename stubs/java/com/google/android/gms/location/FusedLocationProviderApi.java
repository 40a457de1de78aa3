// Stand-in for the Google Play services class FusedLocationProviderApi (no Play services on this host).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands on to the platform's android.location.LocationManager (from the client's context), over
 * its gps and network providers.
 */
public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER,
            android.location.LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<>();

    FusedLocationProviderApi() {}

    private static android.location.LocationManager platform(GoogleApiClient client) {
        return (android.location.LocationManager) client.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the enabled providers, or null (none, or no permission). */
    public Location getLastLocation(GoogleApiClient client) {
        android.location.LocationManager lm = platform(client);
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                if (!lm.getAllProviders().contains(provider) || !lm.isProviderEnabled(provider)) {
                    continue;
                }
                Location fix = lm.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /**
     * Registers one platform listener for the gms listener (replacing an earlier one) on each
     * enabled provider, on the main looper, forwarding each fix.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        // The client's connection is not checked and nothing is returned, whereas the real API
        // throws IllegalStateException for an unconnected client and returns a PendingResult of
        // Status.
        removeLocationUpdates(client, listener);
        android.location.LocationManager lm = platform(client);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : PROVIDERS) {
            if (lm.getAllProviders().contains(provider) && lm.isProviderEnabled(provider)) {
                // Only the interval is passed on; priority and fastest interval are dropped,
                // whereas the real fused provider uses them.
                lm.requestLocationUpdates(provider, request.getInterval(), 0f, forward,
                        Looper.getMainLooper());
            }
        }
        registered.put(listener, forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            platform(client).removeUpdates(forward);
        }
    }
}
