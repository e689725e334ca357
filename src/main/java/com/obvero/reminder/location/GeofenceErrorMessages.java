/*
 * Turns a geofence status code into a localized message from the app's string resources: the three
 * known codes get specific texts, and any other code gets the generic unknown-error text. The
 * private constructor leaves only the static lookup.
 */
package com.obvero.reminder.location;

import android.content.Context;
import android.content.res.Resources;

import com.obvero.reminder.R;
import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceErrorMessages {
    private GeofenceErrorMessages(){};

    public static String getErrorString(Context context, int errorCode){
        Resources mResources = context.getResources();

        switch (errorCode){
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }
}
