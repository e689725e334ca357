/*
 * Refreshes the app widget whenever this broadcast arrives by calling
 * ReminderTools.sendWidgetUpdate, then logs the time of receipt formatted through DateHelper.
 */
package com.obvero.reminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.DebugLogUploader;
import app.common.ReminderPreferences;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;

import java.util.Calendar;

import logging.Logger;

public class COLWidgetUpdateReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final ReminderPreferences preferences = new ReminderPreferences(context);
        DebugLogUploader.configureLogging(context, preferences.isDebug());
        ReminderTools reminderTools = new ReminderTools(context);
        // Captured before the update, so the logged time is when the broadcast was handled, not
        // when the update finished.
        Calendar calendar = Calendar.getInstance();
        Logger.info("COLWidgetUpdateReceiver", "Update Widget from COLWidgetUpdateReceiver!");
        reminderTools.sendWidgetUpdate(context);
        Logger.info("COLWidgetUpdateReceiver", "Updated Widget at " + DateHelper.formatDateTime(context, calendar.getTimeInMillis(), 0));
    }
}
