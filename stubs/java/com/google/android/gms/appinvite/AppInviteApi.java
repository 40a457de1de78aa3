// Stand-in for the Google Play services class AppInviteApi (no Play services on this host).
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The invitation is the link the activity was opened with: its intent's data URI. With a link
 * the result is successful and carries that intent; without one it is unsuccessful. The link is
 * handed back, never launched (autoLaunchDeepLink is not acted on).
 */
public class AppInviteApi {
    AppInviteApi() {}

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client,
            Activity activity, boolean autoLaunchDeepLink) {
        final Intent intent = activity.getIntent();
        final boolean hasLink = intent != null && intent.getData() != null;
        final Status status = new Status(hasLink ? Status.SUCCESS : Status.ERROR);
        return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public Intent getInvitationIntent() {
                return hasLink ? intent : null;
            }
        });
    }
}
