/*
 * Handles location-service geofence broadcasts for reminders. onReceive stores the context and
 * preferences, parses the GeofencingEvent into a field, and then either reports an error through a
 * local broadcast or hands control to handleGeofenceTransition. For enter and exit transitions,
 * that method maps each triggering geofence's request id to a reminder, moves its reminder time to
 * ten minutes before now, saves it and shows it through ReminderNotifier. getTransitionName only
 * turns the transition code into a readable label for logs and debug toasts.
 */
package com.obvero.reminder.receivers;

import app.reminder.database.ReminderDatabase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvero.reminder.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import app.model.ReminderModel;

import java.util.Calendar;
import java.util.List;

import app.common.DebugLogUploader;
import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.common.Separators;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import logging.Logger;

import com.obvero.reminder.location.GeofenceErrorMessages;

/**
 * Turns geofence transitions into reminder notifications. Errors are rebroadcast through
 * LocalBroadcastManager with the error action.
 */
public class COLGeoFenceReceiver extends BroadcastReceiver{

    /**
     * Set by onReceive and read by handleGeofenceTransition, which therefore must run after it.
     */
    private GeofencingEvent geofencingEvent;
    /**
     * Created once per receiver instance and reused for the error broadcast; its category and
     * action are added in onReceive.
     */
    private Intent broadcastIntent = new Intent();
    private Context context;
    private ReminderPreferences preferences;
    private static final String TAG = COLGeoFenceReceiver.class.getName();

    /**
     * Gets a string describing a Geofence transition.
     * @param transitionType The type of transition.
     * @return A String indicating the type of transition.
     */
    private String getTransitionName(int transitionType){
        // Only enter and exit get their own label; every other code maps to the unknown string.
        switch (transitionType){
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return context.getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return context.getString(R.string.geofence_transition_exited);
            default:
                return context.getString(R.string.geofence_transition_unknown);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        preferences = new ReminderPreferences(context);
        DebugLogUploader.configureLogging(context, preferences.isDebug());
        Logger.debug("COLReminder_" + TAG, "onReceive GeoLocation!!!");
        this.context = context;
        // The category is added on every call, but an intent's categories form a set, so a reused
        // instance gets no duplicate.
        broadcastIntent.addCategory("com.obvero.reminder.geofence.CATEGORY_LOCATION_SERVICES");
        geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            // GEOFENCE_NOT_AVAILABLE also raises the reconnect flag in preferences; other error
            // codes are only reported.
            if(errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
            {
                preferences.setReconnectGeofenceNeeded(true);
            }
            String errorMessage = GeofenceErrorMessages.getErrorString(this.context, errorCode);
            Logger.error(TAG, context.getString(R.string.geofence_transition_error_detail, errorCode, errorMessage));
            broadcastIntent.setAction("com.obvero.reminder.geofence.ACTION_GEOFENCES_ERROR")
                    .putExtra("com.obvero.reminder.geofence.EXTRA_GEOFENCE_STATUS", errorMessage);
            // The error reaches only receivers registered with LocalBroadcastManager inside this
            // process.
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadcastIntent);
        } else{
            handleGeofenceTransition();
        }
    }

    private void handleGeofenceTransition(){
        Logger.debug(TAG, "Enter/Exit Geofence!");
        if(preferences.isDebug())
        {
            Toast.makeText(context, "Enter/Exit GeoFence detected", Toast.LENGTH_LONG).show();
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Any other transition type, such as dwell, falls to the error branch below.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            ReminderNotifier reminderNotifier = new ReminderNotifier(context);
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // Holds one request id per triggering geofence, both for the lookups and for the
            // summary log line.
            String[] geofenceTransitionDetails = new String[triggeringGeofences.size()];
            Calendar now = Calendar.getInstance();
            // Computed once before the loop; for example, an event handled at 14:30 gives 14:20.
            now.add(Calendar.MINUTE, -10);
            ReminderDatabase reminderDatabase = new ReminderDatabase(context);
            ReminderModel reminder;
            int reminderId;
            for (int i = 0; i< triggeringGeofences.size(); i++)
            {
                geofenceTransitionDetails[i] = triggeringGeofences.get(i).getRequestId();
                // Request ids are parsed as integers and treated as notify ids; a non-numeric id
                // makes Integer.valueOf throw NumberFormatException and stops the loop.
                reminderId = reminderDatabase.getReminderIdFromNotifyId(Integer.valueOf(geofenceTransitionDetails[i]));
                Logger.debug(TAG, "Getting Reminder and createNotification!");
                if(preferences.isDebug())
                {
                    Toast.makeText(context, "Getting Reminder and createNotification!", Toast.LENGTH_LONG).show();
                }
                reminder = reminderDatabase.getReminder(reminderId);
                // Each triggered reminder gets now minus 10 minutes.
                reminder.setReminderTime(now.getTimeInMillis());
                // The new time is saved before the notification is shown.
                reminderDatabase.updateReminder(reminder);
                Logger.debug(TAG, "ReminderID is " + reminderId);
                Logger.debug(TAG, "GeoFenceID is " + geofenceTransitionDetails[i]);
                reminderNotifier.showReminder(reminder);
            }
            String geofenceTransitionType = getTransitionName(geofenceTransition);
            // For example, ids "12" and "15" join as "12" + Separators.SEPARATOR + "15".
            String details = TextUtils.join(Separators.SEPARATOR, geofenceTransitionDetails);
            Logger.debug(TAG, context.getString(R.string.geofence_transition_notification_title, geofenceTransitionType, details));
            if(preferences.isDebug())
            {
                Toast.makeText(context, context.getString(R.string.geofence_transition_notification_title, geofenceTransitionType, details), Toast.LENGTH_LONG).show();
                Toast.makeText(context, context.getString(R.string.geofence_transition_notification_text), Toast.LENGTH_LONG).show();
            }
        } else {
            // Unlike the other toasts in this class, this one is shown whatever the debug setting.
            Logger.error(TAG, context.getString(R.string.geofence_transition_invalid_type, geofenceTransition, String.valueOf(-1)));
            Toast.makeText(context, context.getString(R.string.geofence_transition_invalid_type, geofenceTransition, String.valueOf(-1)), Toast.LENGTH_LONG).show();
        }
    }
}
