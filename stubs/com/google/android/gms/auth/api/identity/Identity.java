// Stand-in for Google Identity Services' authorization (com.google.android.gms:play-services-auth).
// A sign-in service is not rebuilt, and Google Play services can't run here: access to the requested
// scopes is granted to the signed-in account at once, without a consent screen.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient();
    }
}
