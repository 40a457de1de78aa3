// Stand-in for the Google Play services class ConnectionResult (no Play services on this host).
package com.google.android.gms.common;

/** Outcome of connecting to Play services; the stand-in always connects, so only SUCCESS is used. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
