// Stand-in for the Google Play services class Api (no Play services on this host).
package com.google.android.gms.common.api;

/** A token naming an API that a GoogleApiClient is built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
