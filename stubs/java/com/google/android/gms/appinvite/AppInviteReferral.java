// Stand-in for the Google Play services class AppInviteReferral (no Play services on this host).
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    private AppInviteReferral() {}

    /** The link the intent carries (its data URI), or null. */
    public static String getDeepLink(Intent intent) {
        return intent == null || intent.getData() == null ? null : intent.getData().toString();
    }
}
