/*
 * Registers and removes reminder geofences through GeofenceRequester, checking first that Google
 * Play services is available. isServicesConnected is the gate for both operations: on failure it
 * shows the Play services error dialog when the stored context is an Activity and otherwise only
 * logs. Registration keys each geofence by the reminder's notify id as text, and removal looks up
 * a fence by the id string it is given, so callers must pass that same notify id to remove it.
 * Both methods return success as a boolean and turn a pending-request
 * UnsupportedOperationException into a toast.
 */
package com.obvero.reminder.utilities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.obvero.reminder.R;
import com.obvero.reminder.location.GeofenceRequester;
import com.obvero.reminder.location.SimpleGeofence;
import com.obvero.reminder.models.ReminderModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class COLGeoFences {

    /**
     * Full class name, used as a log tag either bare or with a COLReminder_ prefix.
     */
    private final String TAG = COLGeoFences.class.getName();
    private Context context;
    private COLPreferences pref;
    private COLLog log;


    public COLGeoFences(Context context){
        this.context = context;
        pref = new COLPreferences(context);
        log = new COLLog(context);
    }

    /**
     * Check if the Play-Services available
     * @return true if Google Play services is available
     */
    public boolean isServicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Log the status
            log.i("COLReminder_" + TAG, "Play Service is available");
            // Continue
            return true;
            // Google Play services was not available for some reason
        } else {
            // Show the error dialog from Google Play services
            if(context instanceof Activity) {
                // The error dialog needs an Activity, hence the instanceof check; 0 is its request
                // code.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 0).show();
            } else {
                log.e(TAG, "Play Service is not available!!");
            }

            log.i("COLReminder_" + TAG, "Play Service is NOT AVAILABLE !!!");

            return false;
        }
    }


    /**
     * The context argument, not the stored one, is used for the requester and the toast, while the
     * availability check uses the stored context.
     */
    public boolean registerGeoFence(Context context, ReminderModel reminder){

        boolean ok = true;
        // Prüfen ob Play-Services verfügbar
        if(!isServicesConnected()){
            log.e("COLReminder_" + TAG, "Google Play Service not connected!!");
            return false;
        }

        // Jetzt den Reminder am GeoFencing anmelden
        SimpleGeofence simpleGeofence = new SimpleGeofence(String.valueOf(reminder.getNotifyId()), reminder.getLocationLat(), reminder.getLocationLong(), reminder.getLocationRadius(), Geofence.NEVER_EXPIRE, reminder.getLocationAlarmType());

        log.i(TAG, "LocationGeoFence Notify ID is " + reminder.getNotifyId());
        log.i(TAG, "LocationGeoFence Reminder ID is " + reminder.get_id());
        log.i(TAG, "LocationLat is " + reminder.getLocationLat());
        log.i(TAG, "LocationLong is " + reminder.getLocationLong());
        log.i(TAG, "LocationAlarmType is " + reminder.getLocationAlarmType());

        ArrayList<Geofence> list = new ArrayList<Geofence>();
        // Exactly one geofence per call; it never expires and fires on the reminder's location
        // alarm type.
        list.add(simpleGeofence.toGeofence());

        GeofenceRequester geofenceRequester = null;
        try {
            geofenceRequester = new GeofenceRequester(context);
            // ok stays true unless this throws UnsupportedOperationException; any other exception
            // reaches the caller.
            geofenceRequester.addGeofences(list);
        }catch(UnsupportedOperationException e){
            // Notify user that previous request hasn't finished.
            log.i("COLReminder_" + TAG, context.getString(R.string.add_geofences_already_requested_error));
            Toast.makeText(context, R.string.add_geofences_already_requested_error, Toast.LENGTH_LONG).show();
            ok = false;
        }

        return ok;
    }

    public boolean unregisterGeoFence(long remindeId){
        // Starts false, so the result is true only when removeGeofencesById returns normally.
        boolean ok = false;

        // Must match the id used at registration, which is String.valueOf of the notify id: for
        // example, 42 becomes "42".
        List<String> lGeoFenceIds = Collections.singletonList(String.valueOf(remindeId));

        if(!isServicesConnected()){
            Log.e("COLReminder_" + TAG, "Google Play Service is not connected!!");
        } else {

            try {
                GeofenceRequester geofenceRequester = new GeofenceRequester(context);
                geofenceRequester.removeGeofencesById(lGeoFenceIds);
                ok = true;
            } catch (IllegalArgumentException iae) {
                // An IllegalArgumentException is logged and swallowed, leaving the result false.
                Log.e("COLReminder_" + TAG, "IllegalArgumentException on remove geofence", iae);
                iae.printStackTrace();
            } catch (UnsupportedOperationException uoe) {
                // A removal still pending from an earlier request: the user is told and false is
                // returned.
                log.i(TAG, context.getString(R.string.remove_geofences_already_requested_error));
                Toast.makeText(context, R.string.remove_geofences_already_requested_error, Toast.LENGTH_LONG).show();
            }
        }
        return ok;
    }
}
