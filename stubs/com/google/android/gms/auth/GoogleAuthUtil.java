// Stand-in for Google Play services' OAuth token service (com.google.android.gms:play-services-auth-base),
// which google-api-client-android's GoogleAccountCredential calls. A sign-in service is not rebuilt,
// and Google Play services can't run here: the account's token is handed out at once.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return "token-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
