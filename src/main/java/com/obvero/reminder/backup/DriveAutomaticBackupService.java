package com.obvero.reminder.backup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;

import app.backup.DriveBackupManager;
import app.common.ReminderPreferences;
import app.contacts.BackupHelper;
import app.contacts.ReminderTools;

import java.util.concurrent.ExecutionException;

import logging.Logger;

/**
 * The worker of the WorkManager work "googleDriveUploadTask" (ReminderTools.uploadBackup): uploads
 * the data to the automatic folder on Google Drive when it changed since the last upload.
 */
public class DriveAutomaticBackupService extends Worker {

    private final String logTag = getClass().getSimpleName();
    private DriveBackupManager driveService = null;
    private ReminderPreferences settings;
    private Context context;

    @NonNull
    @Override
    public Result doWork() {
        Logger.debug(logTag, "onRunTask");
        Result ret = Result.success();

        // Success with no backup is the normal case when nothing changed since the last
        // successful backup.
        if (!settings.isDataChangedBackup(2)) {
            Logger.debug(logTag, "Data was not changed!");
            return ret; // ok = nothing changed, need no new backup
        }

        // initialize the Google Drive Service
        if (driveService == null) {
            driveService = BackupHelper.createDriveService(context);
        }
        if (driveService == null) {
            Logger.warn(logTag, "No Google Account signed in! Can't do a automatic backup.");
            // The changed flag stays set, so the next run tries the backup again.
            return Result.failure();
        }
        try {
            // Blocks the worker thread until the Drive backup completes.
            if (Tasks.await(driveService.startBackup(context, null, 1)).booleanValue()) {
                // the backup succeeded, so the data is no longer marked as changed
                settings.setDataChangedForType(false, 2);
                ret = Result.success();
            } else {
                ret = Result.failure();
            }
        } catch (ExecutionException e) {
            Logger.error(logTag, "The Task failed. Backup failure!", e);
            ret = Result.failure();
        } catch (InterruptedException e) {
            Logger.error(logTag, "The Task failed. Backup failure!", e);
            ret = Result.failure();
        }
        return ret;
    }

    public DriveAutomaticBackupService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);

        this.context = getApplicationContext();

        // Must be set here, because doWork reads settings without a null check.
        this.settings = new ReminderPreferences(context);

        // set the language
        new ReminderTools(context).applyLocale(context);
    }
}
