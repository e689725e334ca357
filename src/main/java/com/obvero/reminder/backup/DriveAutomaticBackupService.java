package com.obvero.reminder.backup;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import drive.DriveBackupHelper;

import java.util.concurrent.ExecutionException;

import backup.BackupScheduler;
import backup.DriveHelperFactory;

import logging.Logger;

import tasks.TaskResults;

import settings.AppSettings;
import settings.LocaleUtils;

public class DriveAutomaticBackupService extends GcmTaskService {

    private final String logTag = getClass().getSimpleName();
    private DriveBackupHelper driveService = null;
    private AppSettings settings;
    private BackupScheduler backupManager;
    private Context context;

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();

        if(settings.isAutomaticBackupEnabled()){
            if (settings.isAutomaticBackupConfigured()) {
                // schedule a backup of the changed data, otherwise only reschedule
                if (settings.getAutomaticBackupApp().equals("0") && settings.isDataChanged(2)) {
                    backupManager.scheduleBackup();
                } else {
                    backupManager.rescheduleBackup();
                }
            }
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.debug(logTag, "onRunTask");
        int ret = 0;

        // Returning 0 (RESULT_SUCCESS) with no backup is the normal case when nothing changed
        // since the last successful backup.
        if (!settings.isDataChanged(2)) {
            Logger.debug(logTag, "Data was not changed!");
            return ret; // ok = nothing changed, need no new backup
        }

        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(context);
        if (acc == null) {
            Logger.warn(logTag, "No Google Account signed in! Can't do a automatic backup.");
            backupManager.handleMissingAccount();
            // 2 is GcmTaskService's RESULT_FAILURE; the changed flag stays set, so the next run
            // tries the backup again.
            return 2;
        }

        // initialize the Google Drive Service
        if (driveService == null) {
            driveService = DriveHelperFactory.create(context, acc);
        }
        try {
            // Blocks the task thread until the Drive backup completes.
            if (TaskResults.await(driveService.createBackup(context, null, 1)).booleanValue()) {
                // the backup succeeded, so the data is no longer marked as changed
                settings.setDataChanged(false, 2);
                ret = 0;
            } else {
                ret = 2;
            }
        } catch (ExecutionException e) {
            Logger.error(logTag, "The Task failed. Backup failure!", e);
            ret = 2;
        } catch (InterruptedException e) {
            Logger.error(logTag, "The Task failed. Backup failure!", e);
            ret = 2;
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = getApplicationContext();

        this.backupManager = new BackupScheduler(context);

        // Must be set here, because onInitializeTasks and onRunTask read settings without a null
        // check.
        this.settings = new AppSettings(context);

        // set the language
        LocaleUtils.setLocale(context, settings.getLanguage());
    }
}
