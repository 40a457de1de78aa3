// Stand-in for the Google Play services interface ResultCallback (no Play services on this host).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
