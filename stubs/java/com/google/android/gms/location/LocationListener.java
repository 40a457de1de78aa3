// Stand-in for the Google Play services interface LocationListener (no Play services on this host).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
