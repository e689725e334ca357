/*
 * Handles alarm broadcasts for reminders and pre-alarms, reading the reminder id, an optional
 * pre-alarm id (-1 when absent) and mode flags from the intent extras. onReceive stores the
 * context and a ReminderTools instance in fields before calling handleDismiss, which relies on
 * both. A dismiss request ends processing there. Otherwise a countdown request only updates the
 * countdown notification, and any other request shows the pre-alarm or reminder and then queues
 * the next pre-alarm. Dismissing a full reminder runs on an RxJava io thread and is followed by an
 * automatic backup when the preferences ask for one.
 */
package com.obvero.reminder.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.backup.LocalBackup;
import app.common.DebugLogUploader;
import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;
import app.model.Reminder;
import app.reminder.database.PreAlarmDao;

import com.obvero.reminder.R;

import logging.Logger;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * This is our custom Receiver
 * This is called when the alarm-time is over
 */

public class COLReceiver extends BroadcastReceiver
{
    /**
     * Set on every onReceive call before handleDismiss runs; handleDismiss and its background
     * emitter read these fields instead of taking them as parameters.
     */
    private ReminderTools reminderTools;
    private Context context;

    /**
     * Returns true when the extras carry dismiss=true, so onReceive stops; this holds even when
     * the notification manager is missing. Returning false lets onReceive go on to countdown or
     * show handling. A pre-alarm dismissal only cancels its notification, using getEffectiveId
     * from the loaded pre-alarm row rather than the row id. A reminder dismissal goes through
     * ReminderNotifier.
     */
    private boolean handleDismiss(Bundle extras, int id, int preId)
    {
        if (extras.getBoolean("dismiss", false))
        {
            //Check if we should dismiss only a pre-alarm or a normal alarm
            if (preId != -1)
            {
                PreAlarmDao preAlarmDao = new PreAlarmDao(context);
                //We have to get the preAlarm to have the notifyID available
                Reminder preAlarm = preAlarmDao.getById(preId);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null)
                {
                    Logger.error("COLReceiver", "NotificationManager is null in onReceive()");
                    return true;
                }
                notificationManager.cancel(preAlarm.getEffectiveId());
                Logger.info("COLReceiver", "PreAlarm Dismiss was selected, cancel PreAlarm ID " + preAlarm.getRowId() + " with NotifyID " + preAlarm.getEffectiveId());
            }
            else
            {
                // Dismiss, welcome flag and backup run on Schedulers.io() and are observed on the
                // main thread. handleDismiss returns true at once without waiting, and an
                // exception thrown inside the emitter reaches onError, where it is only logged.
                Observable.create(emitter -> {
                    ReminderNotifier notifier = new ReminderNotifier(context);
                    notifier.dismissReminder(id, false);
                    reminderTools.setWelcomeShown(context);
                    runAutoBackup(context);
                    emitter.onComplete();
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer() {
                            @Override
                            public void onSubscribe(Disposable d) { }

                            @Override
                            public void onComplete() {
                                Logger.info("COLReceiver", "Reminder Dismiss was selected, cancel Reminder ID " + id);
                            }

                            @Override
                            public void onNext(Object result) { }

                            @Override
                            public void onError(Throwable e)
                            {
                                Logger.error("COLReceiver", "Dismiss reminder problem: " + e.getMessage());
                                Logger.error("COLReceiver", Log.getStackTraceString(e));
                            }
                        });
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a local backup only when automatic backup is on and isDataChangedBackup(0) reports
     * changes. A false result from backup() is turned into an exception so both kinds of failure
     * share the same logging path.
     */
    private void runAutoBackup(Context context)
    {
        //Check if automatic backup should be created
        ReminderPreferences preferences = new ReminderPreferences(context);

        if (preferences.isAutomaticBackup())
        {
            if (preferences.isDataChangedBackup(0))
            {
                try
                {
                    LocalBackup localBackup = new LocalBackup(context, 1);
                    boolean backupCreated = localBackup.backup();
                    if (!backupCreated)
                    {
                        throw new Exception("Error on automatic backup!");
                    }
                } catch (Exception e) {
                    Logger.error("COLReceiver", context.getString(R.string.error_backup));
                    Logger.error("COLReceiver", Log.getStackTraceString(e));
                    // The toast is shown only on the main looper; when this runs from the
                    // io-thread emitter in handleDismiss the check fails and the error is only
                    // logged.
                    if (Looper.myLooper() == Looper.getMainLooper())
                    {
                        Toast.makeText(context, R.string.error_backup, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // Runs whether or not a backup was attempted or succeeded, so the data-changed state for
        // type 0 is reset after every call.
        preferences.setDataChangedForType(false, 0);
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        final ReminderPreferences preferences = new ReminderPreferences(context);
        DebugLogUploader.configureLogging(context, preferences.isDebug()); //configure DebugLogs if require

        Logger.info("COLReceiver", "COLReceiver was called!");

        reminderTools = new ReminderTools(context);
        reminderTools.applyLocale(context);

        Bundle extras = intent.getExtras();
        // Without extras no id is known, so the broadcast is dropped after logging.
        if (extras == null)
        {
            Logger.error("COLReceiver", "Extras is null can't show the notification!");
            return;
        }
        // getInt returns 0 when the id key is absent, while preId defaults to -1, the value
        // handleDismiss treats as not a pre-alarm.
        final int id = extras.getInt("id");
        Logger.info("COLReceiver", "Reminder ID is " + id);
        final int preId = extras.getInt("preId", -1);
        Logger.info("COLReceiver", "PreAlarm ID is " + preId);

        if (handleDismiss(extras, id, preId))
        {
            return;
        }

        ReminderNotifier reminderNotifier = new ReminderNotifier(context);
        // Countdown broadcasts only refresh the countdown with minutesMaxTime (0 when absent);
        // they never show the reminder or queue a pre-alarm.
        if (extras.getBoolean("isCountDown", false))
        {
            int minutesMax = extras.getInt("minutesMaxTime", 0);
            reminderNotifier.updateCountdown(id, minutesMax);
            return;
        }

        reminderNotifier.showPreAlarmOrReminder(id, preId);
        // Queues the next pre-alarm for this reminder after the current one is shown. A false
        // result only means none is left, and it is logged rather than treated as an error.
        boolean newPrealarmAvailable = reminderNotifier.addNextPreAlarmById(id);
        if (!newPrealarmAvailable)
        {
            Logger.info("COLReceiver", "No new Pre-Alarm available!");
        }
    }
}
