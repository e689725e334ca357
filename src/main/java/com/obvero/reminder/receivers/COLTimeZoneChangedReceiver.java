/*
 * Responds to time zone change broadcasts by asking DateHelper whether the stored time zone
 * differs and, when it does, rescheduling all reminders. A broadcast with any other non-null
 * action is logged and ignored, and nothing happens while the time zone detection preference is
 * off. On Android O and later the rescheduling runs as a JobScheduler job; on older versions
 * RescheduleAllRemindersService is started directly.
 */
package com.obvero.reminder.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.common.DebugLogUploader;
import app.common.ReminderPreferences;
import app.contacts.DateHelper;

import com.obvero.reminder.jobs.RescheduleReminderJobService;
import com.obvero.reminder.services.RescheduleAllRemindersService;

import logging.Logger;

/**
 * Reschedules all reminders when the time zone has changed
 */
public class COLTimeZoneChangedReceiver extends BroadcastReceiver
{
    private final String logTag = getClass().getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final ReminderPreferences preferences = new ReminderPreferences(context);
        DebugLogUploader.configureLogging(context, preferences.isDebug()); //configure DebugLogs if require
        //get action
        String action = intent.getAction();
        // A null action is not rejected, so such an intent goes on to the preference check as if
        // it were a time zone change.
        if (action != null)
        {
            if (!action.equals(Intent.ACTION_TIMEZONE_CHANGED))
            {
                Logger.warning(logTag, "Get false action on TimeZoneChange. Action was " + intent.getAction());
                return;
            }
        }

        // TimeZone detection is not enabled
        if (!preferences.isDetectTimezoneChange())
        {
            Logger.info(logTag, "TimeZone Change Detection is not enabled!");
            return;
        }

        Logger.info(logTag, "TimeZone Changed?");
        DateHelper dateHelper = new DateHelper();
        boolean updatedTimeZone = dateHelper.updateTimeZone(context);

        if (updatedTimeZone)
        {
            Logger.info(logTag, "TimeZone is changed, reschedule all alarms!");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                ComponentName serviceComponent = new ComponentName(context, RescheduleReminderJobService.class);
                // The job id is fixed at 0, so scheduling again before the previous job has run
                // replaces that job instead of queuing a second reschedule. The override deadline
                // of 3000 ms makes the job run within about three seconds.
                JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
                builder.setOverrideDeadline(3000);
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                if (jobScheduler == null)
                {
                    Logger.error(logTag, "JobScheduler was null, can't start RescheduleAllReminders");
                    return;
                }
                jobScheduler.schedule(builder.build());
            }
            else
            {
                Intent serviceIntent = new Intent(context, RescheduleAllRemindersService.class);
                context.startService(serviceIntent);
            }
        }
        else
        {
            Logger.info(logTag, "TimeZone was not changed!");
        }
    }
}
