/*
 * Registers and removes location geofences for reminders through the Play Services
 * GeofencingClient. addGeofence turns one ReminderModel into a circular, never-expiring geofence
 * keyed by the reminder's uid string. It checks the fine-location permission, then submits the
 * geofence with a broadcast PendingIntent aimed at COLGeoFenceReceiver. removeGeofence deletes by
 * the same string key, so callers must pass the uid used when adding. Both calls finish
 * asynchronously and report to onComplete, which only logs the outcome.
 */
package com.obvero.reminder.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import app.contacts.ReminderTools;
import app.model.ReminderModel;
import com.obvero.reminder.receivers.COLGeoFenceReceiver;
import logging.Logger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class COLGeoFences implements OnCompleteListener<Void> {

    private final String TAG = COLGeoFences.class.getName();

    private Context context;

    /**
     * Created once in the constructor from the given context and used for every add and remove.
     */
    private GeofencingClient geofencingClient;

    /**
     * Cached so every add reuses one PendingIntent; only addGeofence fills it in.
     */
    private PendingIntent geofencePendingIntent;

    public COLGeoFences(Context context) {
        this.context = context;
        geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * Returns false only when the permission is missing; true means the request was submitted, not
     * that it succeeded, since the result arrives later in onComplete.
     */
    public boolean addGeofence(ReminderModel reminderModel) {
        boolean bResult = true;

        ArrayList<Geofence> geofence = new ArrayList<>(1);

        // The request id is the uid, not getId, and the alarm type is passed straight through as
        // the transition flags, so it must hold Geofence transition bits.
        geofence.add(new Geofence.Builder()
                .setRequestId(String.valueOf(reminderModel.getUid()))
                .setCircularRegion(reminderModel.getLocationLat(),
                        reminderModel.getLocationLong(), reminderModel.getLocationRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(reminderModel.getLocationAlarmType())
                .build());

        Logger.info(TAG, "Geofence Notify ID is " + reminderModel.getUid());
        Logger.info(TAG, "Geofence Reminder ID is " + reminderModel.getId());
        Logger.info(TAG, "GeoFence LocationLat is " + reminderModel.getLocationLat());
        Logger.info(TAG, "GeoFence LocationLong is " + reminderModel.getLocationLong());
        Logger.info(TAG, "GeoFence LocationAlarmType is " + reminderModel.getLocationAlarmType());

        if (!checkPermissions()) {
            Logger.error(TAG, "No Permission for GeoLocation ACCESS_FINE_LOCATION, aborting!");
            bResult = false;
        } else {
            geofencePendingIntent = getGeofencePendingIntent();
            // Registers this object as listener so the outcome of the add gets logged.
            geofencingClient.addGeofences(getGeofencingRequest(geofence), geofencePendingIntent).addOnCompleteListener(this);
        }

        return bResult;
    }

    public void removeGeofence(long notifyId) {
        // Request ids are strings, so notifyId is converted the same way addGeofence converts the
        // uid; an id that matches no geofence removes nothing.
        List<String> mGeofenceIds = Collections.singletonList(String.valueOf(notifyId));
        geofencingClient.removeGeofences(mGeofenceIds).addOnCompleteListener(this);
    }

    private GeofencingRequest getGeofencingRequest(ArrayList<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, getBroadcast returns the same PendingIntent for
     * this receiver and action each time, so all geofences share one broadcast target.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, COLGeoFenceReceiver.class);
        intent.setAction("com.obvero.reminder.location.ACTION_RECEIVE_GEOFENCE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
    }

    /**
     * Only ACCESS_FINE_LOCATION is tested, and the permission is never requested here.
     */
    private boolean checkPermissions() { // permission must be granted in class called from
        return (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // Shared by add and remove, so the log cannot tell which call finished.
        if (task.isSuccessful()) {
            Logger.info(TAG, "Geofence was successfully added or removed!");
        } else {
            String errorMessage;
            Exception exception = task.getException();
            if (exception != null) {
                // Falls back to fixed texts when the exception or its message is null, so the
                // error log never receives a null string.
                errorMessage = (exception.getMessage() == null) ? "Geofence Message was null!" : exception.getMessage();
            } else {
                errorMessage = "Geofence Exception was null!";
            }
            Logger.error(TAG, errorMessage);
        }
    }
}
