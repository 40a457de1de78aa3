// Stand-in for the Google Play services interface Result (no Play services on this host).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
