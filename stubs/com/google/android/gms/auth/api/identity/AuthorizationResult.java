// Stand-in for Google Identity Services' authorization result (see Identity): access is always
// granted, so no consent screen is pending.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getPendingIntent() {
        return null;
    }
}
