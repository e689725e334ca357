/*
 * On each token refresh, takes the string from FirebaseInstanceId's calls, logs it under the tag
 * ContentValues, and passes it to a newly created TokenUploader; no state is kept between
 * refreshes.
 */
package com.obvero.reminder.services;

import logging.Logger;
import com.obvero.reminder.m.TokenUploader;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class COLFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.a().e();
        Logger.debug("ContentValues", "Refreshed token: " + refreshedToken);

        TokenUploader tokenUploader = new TokenUploader();
        tokenUploader.upload(refreshedToken);
    }
}
