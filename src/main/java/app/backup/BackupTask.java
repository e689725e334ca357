/*
 * Runs a local backup or restore off the main thread and reports the outcome to an optional
 * listener. doInBackground takes an operation code and a backup type, hands the work to
 * LocalBackup and returns an empty string on success or an error message otherwise. onPostExecute
 * turns that string into a success flag, closes the dialog and calls the listener.
 */
package app.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obvero.reminder.R;
import com.obvero.reminder.services.RescheduleAllRemindersService;

import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import java.lang.ref.WeakReference;

import logging.Logger;

public class BackupTask extends AsyncTask<Integer, Void, String> {
    private final String TAG = "LocalBackupRestoreAsyncTask";


    /**
     * Raw reference, cast to Context at each use; both constructors read it at once, so the
     * context must still be alive when the task is built.
     */
    private WeakReference contextRef;
    private final BackupListener listener;
    private final ProgressDialog progressDialog;
    private ReminderPreferences settings;
    private ReminderTools helper;

    private final boolean showProgress;

    private int operation;
    private int backupType;

    public BackupTask(WeakReference contextRef, BackupListener listener, boolean showProgress) {
        this.contextRef = contextRef;
        this.listener = listener;
        this.settings = new ReminderPreferences((Context) contextRef.get());
        this.helper = new ReminderTools((Context) contextRef.get());

        progressDialog = new ProgressDialog((Context) contextRef.get());
        this.showProgress = showProgress;
    }

    /**
     * Without a listener there is no dialog, no progress update and no callback, so only the log
     * shows the result.
     */
    public BackupTask(WeakReference contextRef, boolean showProgress) {
        this.contextRef = contextRef;
        this.settings = new ReminderPreferences((Context) contextRef.get());
        this.helper = new ReminderTools((Context) contextRef.get());

        this.listener = null;
        this.progressDialog = null;
        this.showProgress = showProgress;
    }

    @Override
    protected String doInBackground(Integer... integers) {
        // Expects at least two values: operation (0 backup, 1 restore) and backup type (0 manual,
        // 1 automatic); fewer throws ArrayIndexOutOfBoundsException.
        this.operation = integers[0];
        backupType = integers[1];

        Logger.debug(TAG, "LocalBackupRestoreAsyncTask started with " + (this.operation == 0 ? "Backup" : "Restore") + " and type " + (backupType == 0 ? "Manual" : "Automatic"));

        // A listener is present only with the first constructor, the only one that creates
        // progressDialog.
        if (listener != null) {
            publishProgress();
        }


        LocalBackup localBackup;
        try {
            localBackup = new LocalBackup((Context) contextRef.get(), backupType);
        } catch (Exception e) {
            return e.getMessage();
        }

        if (this.operation == 0) {
            if (localBackup.backup()) {
                return "";
            }
        } else if (this.operation == 1) {
            if (localBackup.restore()) {
                return "";
            }
        }

        return "Error creating Backup! Please contact us at support@app.example!";
    }

    @Override
    protected void onPostExecute(String result) {
        boolean success = true;

        // An empty result means success; any other text is the error handed to the listener.
        if (result.length() != 0) {
            success = false;
        }

        if (success) {
            Logger.debug(TAG, "LocalBackupRestoreAsyncTask succesfully finished");
        }

        // Dismissed only when the dialog exists, the context is an Activity that is not destroyed,
        // and the dialog is showing.
        if (progressDialog != null && contextRef.get() instanceof Activity) {
            if (!helper.isActivityDestroyed() && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            Logger.warn(TAG, "Context was not of type Activity, can't close the progressDialog!");
        }


        if (listener != null) {
            if (operation == 0) {
                // Both backup types report through onTypedOperationDone; a successful automatic
                // backup also clears the data-changed flag for type 0.
                if (backupType == 0) {
                    listener.onTypedOperationDone(success, result, operation);
                } else if (backupType == 1) {
                    listener.onTypedOperationDone(success, result, operation);

                    if (success) {
                        settings.setDataChangedForType(false, 0);
                    }
                }
            } else if (operation == 1) {
                // A successful restore starts the rescheduling service before the listener is
                // told.
                if (success) {
                    Intent rescheduleIntent = new Intent((Context) contextRef.get(), RescheduleAllRemindersService.class);
                    ((Context) contextRef.get()).startService(rescheduleIntent);
                }

                listener.onOperationDone(success, result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... voids) {
        if (listener != null && !helper.isActivityDestroyed()) {
            switch (operation) {
                case 0: //Backup
                    if (showProgress) {
                        progressDialog.show();
                        progressDialog.setMessage(((Context) contextRef.get()).getString(R.string.backup_started));
                    }
                    break;
                // Restore shows the dialog whatever showProgress says; backup shows it only when
                // showProgress is set.
                case 1: //Restore
                    progressDialog.show();
                    progressDialog.setMessage(((Context) contextRef.get()).getString(R.string.restore_started));
                    break;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (showProgress && progressDialog != null) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(dialogInterface -> BackupTask.this.cancel(true));
        }
    }

    /**
     * Backups report through onTypedOperationDone with the operation code, restores through
     * onOperationDone.
     */
    public interface BackupListener {
        void onTypedOperationDone(boolean success, String errors, int operation);

        void onOperationDone(boolean success, String errors);
    }

}
