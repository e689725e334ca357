/*
 * Runs scheduled Google Drive backup uploads and registers them again when tasks must be
 * initialised anew. onInitializeTasks picks an immediate or periodic schedule from the backup
 * settings. a() checks the data-changed flag, the account and the auto-upload setting, then builds
 * a Drive client and starts connecting. onConnected starts an uploading BackupTask with that
 * client, and onUploadComplete clears the data-changed flag; since apiClient and settings are
 * shared across these callbacks, a() must run before onConnected and onUploadComplete.
 */
package com.obvero.reminder.services;

import android.content.Context;
import android.os.Bundle;

import com.obvero.reminder.c.BackupTask;
import com.obvero.reminder.f.BackupScheduler;
import com.obvero.reminder.m.AppSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.gcm.GcmTaskService;
import logging.Logger;

public class COLTaskService extends GcmTaskService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BackupTask.BackupListener {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Built in a() and handed to the BackupTask in onConnected; it is null when a() ends without
     * building one.
     */
    private GoogleApiClient apiClient;
    private Context context;
    private AppSettings settings;

    @Override
    public final void onInitializeTasks() {
        super.onInitializeTasks();

        BackupScheduler backupScheduler = new BackupScheduler(this.getApplicationContext());
        settings = new AppSettings(this.getApplicationContext());
        // Nothing is scheduled unless backup and automatic upload are both on. Frequency "0" with
        // changed data under type 2 gives a one-off immediate run. Any other frequency, or "0"
        // without changes, gives a periodic schedule.
        if (settings.isBackupEnabled()) {
            if (settings.isAutoUploadEnabled()) {
                if (settings.getBackupFrequency().equals("0") && settings.isDataChanged(2)) {
                    backupScheduler.scheduleImmediate();
                } else {
                    backupScheduler.schedulePeriodic();
                }
            }
        }
    }

    @Override
    public final void onDownloadComplete(String name) {
        Logger.debug(tag, "Download complete");
    }

    // Scheduled run: uploads the backup to Google Drive when the data has changed
    @Override
    public final int a() {
        context = getApplicationContext();
        settings = new AppSettings(context);
        Logger.debug(tag, "onRunTask");
        // There is no upload while the data-changed flag for type 2 is clear, so a run after a
        // successful upload returns here until the data changes again.
        if (!settings.isDataChanged(2)) {
            Logger.debug(tag, "Data was not changed!");
            return 0;
        }
        BackupScheduler backupScheduler = new BackupScheduler(this);
        apiClient = null;
        // An empty account or disabled auto upload cancels the upload tasks and leaves apiClient
        // null, so the run returns 2 below.
        if (settings.getAccountMail().length() == 0) {
            Logger.debug(tag, "Account Mail from Google is empty! Canceling all upload Tasks");
            backupScheduler.cancelUploadTasks();

        } else if (!settings.isAutoUploadEnabled()) {
            Logger.debug(tag, "Automatic upload is disabled, cancel Upload Task Periodic");
            backupScheduler.cancelUploadTasks();
        } else {
            Logger.debug(tag, "Creating Google Client");
            apiClient = new GoogleApiClient.Builder(context)
                    .a(Drive.d)
                    .a(Drive.c)
                    .a((GoogleApiClient.ConnectionCallbacks) this)
                    .a((GoogleApiClient.OnConnectionFailedListener) this)
                    .a(settings.getAccountMail())
                    .a();
        }

        if (apiClient == null) {
            return 2;
        }

        // Connect the client; the backup starts once it is connected.
        Logger.debug(tag, "Connecting to Google Play API");
        GoogleApiAvailability gmsApiAvailability = GoogleApiAvailability.a();
        // The client connects only when Play services report SUCCESS. Otherwise a warning is
        // logged and the run still returns 0 without uploading.
        int result = gmsApiAvailability.a(context);
        if (result != ConnectionResult.SUCCESS) {
            Logger.warn(tag, "Google Play Service Problem - Result Code is " + result);
        } else {
            apiClient.e();
        }

        return 0;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        Logger.debug(tag, "Google API Connection suspended");
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        Logger.debug(tag, "Google API Client Connected, starting backup");
        // This service is passed in as the BackupListener, and the task gets the client connected
        // above, with upload set to true.
        BackupTask backupTask = new BackupTask(getApplicationContext(), this, 0, 0);
        backupTask.apiClient = apiClient;
        backupTask.upload = true;
        backupTask.execute();
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        if (result.d != null) {
            Logger.warn(tag, "GoogleDrive Connection Failed with " + result.d);
        } else {
            Logger.warn(tag, "GoogleDrive Connection Failed with Error Code  " + result.b);
        }
    }

    @Override
    public final void onBackupError(Exception e) {
        // The data-changed flag stays set after an error, so the next scheduled run tries the
        // upload again.
        Logger.error(tag, "Error on automatic upload of Backup to Google Drive", e);
    }

    @Override
    public final void onUploadComplete(String title) {
        Logger.debug(tag, "Google Drive Upload complete");
        // Uses the settings object assigned in a() to clear the type 2 flag that a() checks.
        settings.setDataChanged(false, 2);
    }
}
