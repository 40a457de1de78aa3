// Stand-in for the Google Play services class GooglePlayServicesUtil (no Play services on this host).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    /** The stand-in is always there. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored; the real method checks the Play services installed on the
        // device.
        return ConnectionResult.SUCCESS;
    }
}
