/*
 * Reacts to the platform broadcast sent when location providers are switched on or off, logging
 * the extras size and whether the GPS and network providers are enabled. When at least one of them
 * is on and the stored preference says geofences need reconnecting, it starts the reschedule task
 * and clears that preference. Later toggles then do nothing until the preference is set again
 * elsewhere. Logging is configured from the debug preference before anything is logged.
 */
package com.obvero.reminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import app.common.DebugLogUploader;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import logging.Logger;

/**
 * Reconnect with Geofences on GPS ON/OFF and NetworkProvider ON/OFF
 */
public class COLLocationProviderChangedReceiver extends BroadcastReceiver
{
    private final String logTag = COLLocationProviderChangedReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final ReminderPreferences preferences = new ReminderPreferences(context);
        DebugLogUploader.configureLogging(context, preferences.isDebug());

        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
        {
            Logger.info(logTag, "Location Providers changed");

            // The extras are only read for their size in the log; a null bundle is not an error
            // here and processing continues.
            Bundle bundle = intent.getExtras();

            if (bundle == null)
            {
                Logger.debug(logTag, "No extras data");
            }
            else
            {
                final int bundleSize = bundle.size();
                Logger.debug(logTag, "Bundle received of size " + bundleSize);
            }

            LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean gpsStatus = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Logger.info(logTag, "GPS Provider enabled? --> " + gpsStatus);
            boolean networkStatus = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Logger.info(logTag, "Network Provider enabled? --> " + networkStatus);

            // With both providers off nothing is rescheduled and the reconnect flag stays set, so
            // the next broadcast that finds a provider enabled still triggers the reconnect.
            if (gpsStatus || networkStatus)
            {
                if (preferences.isReconnectGeofenceNeeded())
                {
                    ReminderTools reminderTools = new ReminderTools(context);
                    reminderTools.startRescheduleTask();
                    // Cleared right after startRescheduleTask returns, so repeated provider
                    // broadcasts start at most one reschedule each time the flag is set.
                    preferences.setReconnectGeofenceNeeded(false);
                }
                else
                {
                    Logger.info(logTag, "Provider changed, but no need to reconnect!");
                }
            }
        }
    }
}
