/*
 * Adds and removes geofences through Google Play services, one request at a time. Each public
 * request records what to do in currentType and related fields, then lazily builds a
 * GoogleApiClient. If the client is connected, the request continues at once; otherwise connect is
 * called and onConnected resumes the matching continue method. The mInProgress flag guards against
 * overlapping requests: addGeofences sets it, and onResult, a SecurityException, a suspended
 * connection or a failed connection clear it. Only the add path registers this object for a
 * result. Geofence transitions are delivered to a broadcast PendingIntent with a fixed action.
 */
package com.obvero.reminder.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obvero.reminder.R;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.GeofenceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofenceRequester implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {


    private final String TAG = GeofenceRequester.class.getName();

    private final Context context;

    /**
     * Stored in currentType so that onConnected knows which continue method to resume after an
     * asynchronous connect.
     */
    private final int typeAdd = 2, typeRemove = 1;
    private ArrayList<Geofence> mCurrentGeofences;
    private PendingIntent mGeofencePendingIntent, mCurrentIntent;
    private List<String> mCurrentGeofencesIDs;
    private GeofenceUtils.REMOVE_TYPE mRequestType;
    private int currentType;

    private COLLog log;

    protected GoogleApiClient mGoogleApiClient;
    /**
     * mInProgress is the single-request lock; mGeofencesAdded flips on each successful add result.
     */
    private boolean mInProgress, mGeofencesAdded;

    public GeofenceRequester(Context context) {
        this.context = context;

        mGeofencePendingIntent = null;
        mGoogleApiClient = null;
        mInProgress = false;

        log = new COLLog(this.context);
    }

    public void setInProgressFlag(boolean flag) {
        mInProgress = flag;
    }

    public boolean getInProgressFlag() {
        return mInProgress;
    }

    public PendingIntent getRequestPendingIntent() {
        return createRequestPendingIntent();
    }

    public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
        currentType = typeAdd;
        // The cast requires the caller to pass an ArrayList.
        mCurrentGeofences = (ArrayList<Geofence>) geofences;

        // A second add while one is pending is rejected with UnsupportedOperationException.
        if (mInProgress) {
            throw new UnsupportedOperationException();
        } else {
            mInProgress = true;
            buildGoogleApiClient();
            // A client still connected from an earlier request is used directly; otherwise
            // onConnected continues the add once the connection completes.
            if (mGoogleApiClient.isConnected()) {
                continueAddGeoFences();
            } else {
                mGoogleApiClient.connect();
            }
        }

    }

    private void continueAddGeoFences() {
        // If the client is not connected, the user only sees a toast and no request is sent.
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The outcome arrives in onResult, which clears mInProgress.
            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(),
                    getRequestPendingIntent()).setResultCallback(this);

        } catch (SecurityException securityException) {
            // A missing location permission surfaces as a SecurityException; the lock is released
            // so that a later call can try again.
            mInProgress = false;
            logSecurityException(securityException);
        }
    }

    public void removeGeofencesById(List<String> geofenceIds) throws IllegalArgumentException,
            UnsupportedOperationException {

        // A null or empty id list is rejected before any state changes.
        if (geofenceIds == null || geofenceIds.size() == 0)
            throw new IllegalArgumentException();

        // Removals check the lock but do not take it.
        if (mInProgress)
            throw new UnsupportedOperationException();

        currentType = typeRemove;
        mRequestType = GeofenceUtils.REMOVE_TYPE.LIST;
        mCurrentGeofencesIDs = geofenceIds;

        buildGoogleApiClient();
        if (mGoogleApiClient.isConnected()) {
            continueRemoveGeofences();
        } else {
            mGoogleApiClient.connect();
        }
    }

    public void removeGeofencesByIntent(PendingIntent intent) {

        if (mInProgress)
            throw new UnsupportedOperationException();

        currentType = typeRemove;
        mRequestType = GeofenceUtils.REMOVE_TYPE.INTENT;
        mCurrentIntent = intent;

        buildGoogleApiClient();
        if (mGoogleApiClient.isConnected()) {
            continueRemoveGeofences();
        } else {
            mGoogleApiClient.connect();
        }
    }

    private void continueRemoveGeofences() {
        if (mGoogleApiClient == null) {
            log.e(TAG, "GoogleAPIClient is null at continueRemoveGeofences() ?!");
            log.e(TAG, "mRequestType was " + mRequestType);
        } else {
            // INTENT removes every geofence registered with mCurrentIntent, and LIST removes
            // geofences by request id. No result callback is attached in either case.
            switch (mRequestType) {
                case INTENT:
                    log.i(TAG, "Remove of GeoFence INTENT");
                    LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, mCurrentIntent);
                    break;

                case LIST:
                    log.i(TAG, "Remove of GeoFence LIST/ID");
                    LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, mCurrentGeofencesIDs);
                    break;
            }
        }
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // With INITIAL_TRIGGER_ENTER, a geofence fires an enter event at once if the device is
        // already inside it when the geofence is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(this.mCurrentGeofences);

        return builder.build();
    }

    private void logSecurityException(SecurityException securityException) {
        Log.e(TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    @Override
    public void onResult(Status status) {
        mInProgress = false;
        // Only add requests register this callback, so it reports add results.
        if (status.isSuccess()) {

            // For example, two successful adds leave the flag back at its starting value, false.
            mGeofencesAdded = !mGeofencesAdded;
            String text = context.getString(R.string.add_geofences_result_success,
                    Arrays.toString(mCurrentGeofences.toArray()));
            log.i("COLReminder_" + TAG, text);

        } else {
            // On failure, the status code is mapped to text and the client is disconnected but
            // kept, so the next request reconnects it through connect.
            String errorMessage = GeofenceErrorMessages.getErrorString(context, status.getStatusCode());
            mGoogleApiClient.disconnect();

            Log.e("COLReminder_" + TAG, errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        log.i("COLReminder_" + TAG, context.getString(R.string.connected));
        // Resumes whichever request was recorded before connect was called.
        switch (currentType) {
            case typeRemove:
                continueRemoveGeofences();
                break;

            case typeAdd:
                continueAddGeoFences();
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        log.i(TAG, "Connection suspended");
        mInProgress = false;

        log.i("COLReminder_" + TAG, context.getString(R.string.disconnected));
        // Dropping the client makes the next request build a new one in buildGoogleApiClient.
        mGoogleApiClient = null;
    }

    protected synchronized void buildGoogleApiClient() {
        // Created once and kept across requests until a suspension clears it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    private PendingIntent createRequestPendingIntent() {

        // Returns the cached intent if one is set. Otherwise it builds a broadcast with the fixed
        // action, request code 0 and FLAG_UPDATE_CURRENT; the system resolves equal intents and
        // request codes to the same PendingIntent, so removeGeofencesByIntent can target what
        // addGeofences registered.
        if (mGeofencePendingIntent != null) {

            return mGeofencePendingIntent;

        } else {

            Intent intent = new Intent("com.obvero.reminder.location.ACTION_RECEIVE_GEOFENCE");
            // The new intent is read as a geofencing event only to log the ids of any triggering
            // geofences it reports.
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

            if (triggeredGeofences != null) {
                for (Geofence geofence : triggeredGeofences) {
                    log.i("COLReminder_" + TAG, "GeoTriggerd RequestId: " + geofence.getRequestId());
                }
            }


            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mInProgress = false;

        // With a resolution and an Activity context, Play services shows its resolution screen and
        // the result returns to that Activity with request code 9000. A non-Activity context
        // cannot host that screen, so the error is only logged.
        if (connectionResult.hasResolution()) {
            try {


                if (context instanceof Activity) {
                    connectionResult.startResolutionForResult(
                            (Activity) context,
                            9000);
                } else {
                    Log.e("COLReminder_" + TAG, "Error Google Play Server: 9000");
                }

            } catch (IntentSender.SendIntentException e) {
                Log.e("COLReminder_" + TAG, "Connection Failed for GeoFenceRequest", e);
                e.printStackTrace();
            }
        } else {
            Log.e("COLReminder_" + TAG, "Error on Connection and no resolution is available!");
        }
    }
}
