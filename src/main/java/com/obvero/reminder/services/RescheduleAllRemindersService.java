/*
 * IntentService that reschedules every reminder through ReminderTools.rescheduleAllAlarms on its
 * worker thread. It marks the run in preferences with setRescheduleAllAlarmsRunning while the work
 * is in progress.
 */
package com.obvero.reminder.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import logging.Logger;

/**
 * Service for rescheduling all Reminders
 */
public class RescheduleAllRemindersService extends IntentService
{
    private final String logTag;

    public RescheduleAllRemindersService()
    {
        super("RescheduleAllRemindersService");
        logTag = "RescheduleAllRemindersService";
        // With redelivery on, if the process is killed before onHandleIntent returns, the system
        // restarts the service and delivers the same intent again.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Logger.info(logTag, "Service started for rescheduling all reminders!");

        //Reschedule all alarms
        ReminderPreferences preferences = new ReminderPreferences(this);
        preferences.setRescheduleAllAlarmsRunning(true);
        try
        {
            ReminderTools.rescheduleAllAlarms(this);
            preferences.setRescheduleAllAlarmsRunning(false);
        } catch (Exception e)
        {
            Logger.error(logTag, "Exception on Rescheduling all Reminders", e);
            Logger.error(logTag, Log.getStackTraceString(e));
        }
    }
}
