/*
 * Reacts to the broadcasts it is registered for by reapplying the logging and alarm-silence
 * settings, then asking for every reminder to be rescheduled. On Android O and later, the
 * rescheduling runs as a JobScheduler job handled by RescheduleReminderJobService. On older
 * releases, RescheduleAllRemindersService is started directly.
 */
package com.obvero.reminder.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.obvero.reminder.jobs.RescheduleReminderJobService;
import com.obvero.reminder.services.RescheduleAllRemindersService;

import app.contacts.ReminderTools;

import app.common.DebugLogUploader;
import app.common.ReminderPreferences;

import logging.Logger;

public class COLBootReceiver extends BroadcastReceiver
{
    /**
     * Preferences are read first because the debug flag decides both the logging setup and whether
     * a toast is shown.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderPreferences preferences = new ReminderPreferences(context);
        DebugLogUploader.configureLogging(context, preferences.isDebug());
        Logger.debug("COLBootReceiver", "Boot completed, package updated or schedule exact alarm received");
        if(preferences.isDebug()){
            Toast.makeText(context, "COL Reminder: Boot completed, package updated or schedule exact alarm enabled!\nRescheduling all Alarms!", Toast.LENGTH_SHORT).show();
        }
        // Passes the shortcut-icon preference to ReminderTools.setAlarmsSilenced before any
        // rescheduling is requested.
        ReminderTools.setAlarmsSilenced(context, preferences.isShortcutIcon());
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            ComponentName serviceComponent = new ComponentName(context, RescheduleReminderJobService.class);
            // The job id is fixed at 0, so scheduling again replaces a pending job with that id
            // instead of queuing a second one.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
            // 3 * 1000 ms means the job runs no later than three seconds after scheduling; no
            // other constraints are set.
            builder.setOverrideDeadline(3 * 1000);
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            // Without a scheduler the method returns, and no rescheduling happens for this
            // broadcast.
            if(jobScheduler == null){
                Logger.error("COLBootReceiver", "JobScheduler was null, can't start RescheduleAllReminders");
                return;
            }
            jobScheduler.schedule(builder.build());
        }else
        {
            context.startService(new Intent(context, RescheduleAllRemindersService.class));
        }
    }
}
