/*
 * Fetches the device's last known location once per call through Google Play services and hands it
 * to the DialogFragment given at construction, which must implement LocationRequesterListener.
 * getLastLocation takes the mInProgress lock and connects. onConnected then reads the location,
 * delivers it and disconnects, which releases the lock. A suspension or a connection failure also
 * releases the lock, and a failure with no resolution is broadcast locally with its error code.
 */
package com.obvero.reminder.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvero.reminder.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public interface LocationRequesterListener {
        void onFinishLocationRequest(Location lastLocation);
    }

    private final String TAG = "LocationRequester";

    private final Context context;
    private final DialogFragment fragment;
    private GoogleApiClient mLocationClient;
    private boolean mInProgress;

    public LocationRequester(Context context, DialogFragment fragment) {
        this.context = context;
        this.fragment = fragment;
        mLocationClient = null;
        mInProgress = false;
    }

    public void setInProgressFlag(boolean flag) {
        mInProgress = flag;
    }

    public boolean getInProgressFlag() {
        return mInProgress;
    }

    public void getLastLocation() throws UnsupportedOperationException {
        // Overlapping calls are rejected. The lock is released in requestDisconnection,
        // onConnectionSuspended or onConnectionFailed.
        if (mInProgress) {
            throw new UnsupportedOperationException();
        } else {
            mInProgress = true;

            requestConnection();
        }
    }

    private void requestConnection() {
        getLocationClient().connect();
    }

    private GoogleApiClient getLocationClient() {
        // Built lazily. onConnectionSuspended nulls it, so the next call builds a fresh client.
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        return mLocationClient;
    }

    private void continueGettingLastLocation() {
        try {
            // The location is null when none is known, and the listener receives it as is. The
            // fragment cast throws if the fragment does not implement LocationRequesterListener.
            Location result = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            ((LocationRequesterListener) fragment).onFinishLocationRequest(result);
        } finally {
            // Disconnects and releases the lock even if delivery throws, so each call starts
            // disconnected and its connect leads to a fresh onConnected.
            requestDisconnection();
        }
    }

    private void requestDisconnection() {
        mInProgress = false;
        getLocationClient().disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, context.getString(R.string.connected));
        continueGettingLastLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        mInProgress = false;
        Log.d(TAG, context.getString(R.string.disconnected));
        mLocationClient = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mInProgress = false;

        if (connectionResult.hasResolution()) {
            try {

                if (context instanceof Activity) {
                    connectionResult.startResolutionForResult(
                            (Activity) context,
                            9000);
                } else {
                    Log.e(TAG, "Error Google Play Server: 9000");
                }

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            // With no resolution, receivers registered with LocalBroadcastManager for this action
            // and category get the error code in the extra.
            Intent intent = new Intent("com.obvero.reminder.geofence.ACTION_CONNECTION_ERROR");
            intent.addCategory("com.obvero.reminder.geofence.CATEGORY_LOCATION_SERVICES")
                    .putExtra("com.obvero.reminder.geofence.EXTRA_CONNECTION_ERROR_CODE", connectionResult.getErrorCode());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
