/*
 * Runs the backup-date lookup on a worker thread as an AsyncTask. It shows an optional spinner
 * first and then hands the timestamp to the Callback on the main thread. The task only touches the
 * app folder, so it does not need createBackupFolder. Drive errors arrive through
 * onGoogleDriveError while doInBackground is still running, and onPostExecute still reports a
 * timestamp afterwards.
 */
package com.obvero.reminder.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleDriveGetCurrentBackupDateTask extends AsyncTask<Void, Void, Long> implements GoogleDriveApi.Callback {
    private final String TAG = "GoogleDriveGetCurrentBackupDateTask";

    private final Context context;
    private final Callback mCallback;
    private final GoogleApiClient mGoogleApiClient;
    private final boolean showProgressDialog;
    private ProgressDialog progressDialog;
    private COLTools tools;
    private COLLog log;


    public interface Callback {

        void onGoogleDriveBackupDateComplete(long timestamp);

        void onGoogleDriveBackupDateError(String message);
    }

    public GoogleDriveGetCurrentBackupDateTask(Context context, Callback callback, GoogleApiClient googleApiClient, boolean showProgressDialog){
        this.mCallback = callback;
        this.context = context;
        this.mGoogleApiClient = googleApiClient;
        this.showProgressDialog = showProgressDialog;

        log = new COLLog(context);
        tools = new COLTools(context);
    }

    @Override
    protected Long doInBackground(Void... params) {
        long timestamp;
        // Passes itself as the Drive error callback, so errors are routed to mCallback.
        GoogleDriveApi googleDriveApi = new GoogleDriveApi(context, mGoogleApiClient, this);

        googleDriveApi.logFilesAndFolders();

        timestamp = googleDriveApi.getBackupDate();

        return timestamp;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is created only when one was requested and the activity is still open, so
        // progressDialog may stay null.
        if (showProgressDialog && !tools.isActivityFinished()) {
            progressDialog = new ProgressDialog(context);

            progressDialog.setMessage(context.getString(R.string.checking_available_backup));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);

            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Long timestamp) {
        super.onPostExecute(timestamp);

        // When the activity has finished, neither the dialog nor the callback is touched.
        if (!tools.isActivityFinished()) {
            if (showProgressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // A timestamp of 0 means no "data" backup was found or the query failed.
            mCallback.onGoogleDriveBackupDateComplete(timestamp);
        }
    }

    @Override
    public void onGoogleDriveError(String message) {
        log.e(TAG, "Error on Google Drive API with message " + message);

        // Called synchronously from getBackupDate, so this runs on the worker thread, not the main
        // thread, and comes before onPostExecute.
        mCallback.onGoogleDriveBackupDateError(message);
    }


}
