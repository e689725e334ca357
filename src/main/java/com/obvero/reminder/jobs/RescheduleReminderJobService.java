/*
 * Runs a rescheduling of all reminders as a JobScheduler job. onStartJob marks the run as active
 * in ReminderPreferences, starts a ReminderTools.RescheduleAllTask and returns at once. The task's
 * onPostExecute callback then reports the job finished and clears the running flag. onStopJob
 * cancels the task held in rescheduleTask and asks the scheduler to run the job again.
 */
package com.obvero.reminder.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import logging.Logger;

public class RescheduleReminderJobService extends JobService {

    private final String logTag = "RescheduleReminderJobService";

    /**
     * Kept so onStopJob can cancel the run that onStartJob started; it stays null until the first
     * start.
     */
    private ReminderTools.RescheduleAllTask rescheduleTask;

    public RescheduleReminderJobService() {
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        Logger.info(logTag, "JobScheduler Starting Rescheduling All Reminders!");

        //Store, that we start re-scheduling all Alarms
        final ReminderPreferences prefs = new ReminderPreferences(context);
        prefs.setRescheduleAllAlarmsRunning(true);

        try {
            this.rescheduleTask = new ReminderTools.RescheduleAllTask() {
                protected void onRescheduleFinished(Boolean rescheduleRerun) {
                    // needsReschedule is the negation of the task result: true means the run is
                    // complete, while false asks the scheduler to repeat the job.
                    jobFinished(params, !rescheduleRerun);
                    prefs.setRescheduleAllAlarmsRunning(false);
                    Logger.info(logTag, "Reschedule All Reminders Job has been finished!");
                }

                @Override
                protected void onPostExecute(Boolean rescheduleRerun) {
                    onRescheduleFinished(rescheduleRerun);
                }
            };
            this.rescheduleTask.execute(this);
        } catch (Exception ex) {
            Logger.logException(logTag, "Exception on Rescheduling all Reminders", ex);
            // Returning false tells the scheduler that no work is pending for this start, so no
            // later jobFinished call is expected.
            return false;
        }

        // true: work is still going on in another thread
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.info(logTag, "Reschedule All Reminders Job has been stopped and NOT finished! Restart of the job!!");
        if (this.rescheduleTask != null) {
            this.rescheduleTask.cancel(true);
        }
        // true: reschedule this job same as jobFinished with needsReschedule = true
        return true;
    }
}
