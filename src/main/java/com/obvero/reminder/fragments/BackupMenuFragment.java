/*
 * Runs a preference screen for backing up and restoring the app's data on local storage, DropBox
 * and Google Drive. onCreate wires each preference to onPreferenceClick, fills in the summaries
 * and starts background lookups of the DropBox account and the latest backup dates; the task
 * callbacks then rewrite those summaries and enable the restore entries once a backup is found.
 * Clicking a restore entry goes through a yes/no dialog and a permission check before startRestore
 * runs a CloudBackupTask or opens the local restore dialog. Google Drive work waits for the
 * GoogleApiClient to connect, and boolean flags tell onConnected which action to run. After a
 * restore the activity is recreated with a restart flag in preferences, so the new fragment shows
 * a success snackbar.
 */
package com.obvero.reminder.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.obvero.reminder.BackupMenu;
import com.obvero.reminder.R;
import com.obvero.reminder.cloud.CloudBackupTask;
import com.obvero.reminder.cloud.DropBoxApi;
import com.obvero.reminder.cloud.DropBoxGetCurrentAccountTask;
import com.obvero.reminder.cloud.DropBoxGetCurrentBackupDateTask;
import com.obvero.reminder.cloud.GoogleDriveGetCurrentBackupDateTask;
import com.obvero.reminder.dialogs.BackupRestoreDialog;
import com.obvero.reminder.dialogs.YesNoDialog;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLFiles;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.settings.SettingsActivity;
import com.obvero.reminder.tasks.StartBackupRestoreTask;
import com.obvero.reminder.utilities.COLBackupV2;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the callbacks of every task, dialog and Google client it starts, so all results come
 * back to this fragment.
 */
public class BackupMenuFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, CloudBackupTask.Callback,
        DropBoxGetCurrentAccountTask.Callback, DropBoxGetCurrentBackupDateTask.Callback,
        GoogleDriveGetCurrentBackupDateTask.Callback, YesNoDialog.Callback,
        StartBackupRestoreTask.Callback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag passed to every COLLog call in this class.
     */
    private final String TAG = "BackupMenuFragment";

    /**
     * Host activity, cast in onCreate; used as the Context for tasks and dialogs, and recreated
     * after a successful restore.
     */
    private BackupMenu activity;
    private COLPreferences pref;
    private COLLog log;
    private COLBackupV2 backupV2;
    private DropBoxApi dropBoxApi;

    /**
     * Permission request codes, told apart in onRequestPermissionsResult.
     */
    private static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE_BACKUP = 0;
    private static final int RC_ASK_MULTIPLE_PERMISSIONS = 1;

    /**
     * Fragment tags given to YesNoDialog.show; the dialog passes the tag back to
     * onFinishYesNoDialogListener, which uses it to tell which restore the user confirmed.
     */
    private static final String D_ARE_YOU_SURE_RESTORE_LOCAL = "d_ays_restore_local";
    private static final String D_ARE_YOU_SURE_RESTORE_DROPBOX = "d_ays_restore_dropbox";
    private static final String D_ARE_YOU_SURE_RESTORE_GOOGLE_DRIVE = "d_ays_restore_google_drive";


    /**
     * Built by createGoogleClient only when an account mail is stored, so it can stay null while
     * Google Drive is enabled.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Used with startResolutionForResult and matched in onActivityResult; it has the same value as
     * the storage permission code, but the two arrive through different callbacks.
     */
    private static final int RESOLVE_CONNECTION_REQUEST_CODE = 0;
    private GoogleApiAvailability googleApiAvailability;
    /**
     * A new dialog is made on each connectGooglePlayApi call; onConnected and onConnectionFailed
     * dismiss it.
     */
    private ProgressDialog progressDialog;

    // Flag to check which task is running
    private boolean isGoogleDriveBackup = false;
    /**
     * Set just before connecting when the connection is only for reading the latest Drive backup
     * date; it also keeps the progress dialog hidden for that silent connect.
     */
    private boolean isGoogleDriveBackupDate = false;
    /**
     * Set from the yes/no dialog handler and read by startRestore to choose the restore source;
     * when neither flag is set, the local restore dialog is opened.
     */
    private boolean isGoogleDriveRestore = false;
    private boolean isDropBoxRestore = false;

    private Preference backupSettings;
    private Preference localBackup;
    private Preference localRestore;
    private Preference dropBoxBackup;
    private Preference dropBoxRestore;
    private Preference googleDriveBackup;
    private Preference googleDriveRestore;

    /**
     * Task references are kept so their status can be checked before a new one starts, and so
     * onStop can cancel the lookups.
     */
    private DropBoxGetCurrentAccountTask dropBoxGetCurrentAccountTask;
    private DropBoxGetCurrentBackupDateTask dropBoxGetCurrentBackupDateTask;
    private CloudBackupTask cloudBackupTask;
    private StartBackupRestoreTask startBackupRestoreTask;
    private GoogleDriveGetCurrentBackupDateTask googleDriveGetCurrentBackupDateTask;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key passed to findPreference below has to exist in this XML; if one is missing,
        // findPreference returns null and the next setIcon call throws.
        addPreferencesFromResource(
                R.xml.preference__create_restore_backup);

        activity = (BackupMenu) getActivity();
        pref = new COLPreferences(activity);
        log = new COLLog(activity);
        COLTools tools = new COLTools(activity);

        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        dropBoxApi = new DropBoxApi(activity);

        // Backup Settings
        backupSettings = findPreference(getString(R.string.backup_settings));
        backupSettings.setOnPreferenceClickListener(this);

        // Local Backup and Restore
        localBackup = findPreference("Local Backup");
        localBackup.setIcon(tools.getIcon(CommunityMaterial.Icon.cmd_sd, 36, true).paddingDp(5));
        localBackup.setOnPreferenceClickListener(this);
        // Runs right away, so the entry already shows the internal or external location before any
        // click.
        setLocalBackupSummary();

        localRestore = findPreference("Local Restore");
        localRestore.setIcon(tools.getIcon(CommunityMaterial.Icon.cmd_sd, 36, true).paddingDp(5));
        localRestore.setOnPreferenceClickListener(this);
        // Must be created before setSummaryLocalRestore, which reads the stored backup dates
        // through it.
        backupV2 = new COLBackupV2(activity);
        setSummaryLocalRestore();

        // Google Drive Backup
        googleDriveBackup = findPreference("Google Drive Backup");
        googleDriveBackup.setIcon(tools.getIcon(CommunityMaterial.Icon.cmd_google_drive, 36, true).paddingDp(5));
        googleDriveBackup.setOnPreferenceClickListener(this);
        setGoogleDriveBackupStatusSummary();

        googleDriveRestore = findPreference("Google Drive Restore");
        googleDriveRestore.setIcon(tools.getIcon(CommunityMaterial.Icon.cmd_google_drive, 36, true).paddingDp(5));
        googleDriveRestore.setOnPreferenceClickListener(this);
        // Stays disabled until onGoogleDriveBackupDateComplete reports a backup date that is not
        // 0.
        googleDriveRestore.setEnabled(false);

        // createGoogleClient builds nothing without an account mail, so both conditions are
        // checked before trying to connect.
        if (pref.isGoogleDriveEnabled() && pref.getAccountMail().length() > 0) {
            googleDriveRestore.setSummary(R.string.connecting_to_googledrive);
            createGoogleClient();
            // The flag is set before connectGooglePlayApi so the connect stays silent and
            // onConnected refreshes the restore summary rather than starting a backup or restore.
            isGoogleDriveBackupDate = true;
            connectGooglePlayApi();
        } else {
            googleDriveRestore.setSummary(R.string.not_activated);
        }

        // DropBox Backup and  Restore
        dropBoxBackup = findPreference("DropBox Backup");
        dropBoxBackup.setIcon(tools.getIcon(CommunityMaterial.Icon.cmd_dropbox, 36, true).paddingDp(5));
        dropBoxBackup.setOnPreferenceClickListener(this);
        setDropBoxBackupStatusSummary();

        dropBoxRestore = findPreference("DropBox Restore");
        dropBoxRestore.setIcon(tools.getIcon(CommunityMaterial.Icon.cmd_dropbox, 36, true).paddingDp(5));
        dropBoxRestore.setOnPreferenceClickListener(this);
        // Enabled again only by onCompleteBackupDate once a DropBox backup date comes back.
        dropBoxRestore.setEnabled(false);

        setDropBoxRestoreSummary();

        // The flag is stored by onDownloadComplete or onLocalRestoreCompleted just before
        // activity.recreate(), so a fresh fragment can report the finished restore.
        if(pref.isActivityRestarted()) {
            showRestoreSuccessSnackbar();
        }
    }


    /**
     * Builds a Drive client limited to the app folder scope for the stored account and registers
     * this fragment for its connection callbacks. With an empty mail it only logs, which leaves
     * mGoogleApiClient as it was: null, or the earlier client.
     */
    private void createGoogleClient() {

        if(pref.getAccountMail().length() == 0) {
            log.e(TAG, "AccountMail is empty!! Can't create Google Client");
        } else {
            // Connect the client to Google Drive to be able to store file contents.
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .setAccountName(pref.getAccountMail())
                    .build();
        }
    }

    private void setGoogleDriveBackupStatusSummary() {
        if(pref.isGoogleDriveEnabled()) {
            googleDriveBackup.setSummary(String.format(getString(R.string.connected), pref.getAccountMail()));
        } else {
            googleDriveBackup.setSummary(R.string.not_activated);
        }
    }

    /**
     * Only called from onConnected, so the lookup task always gets a client that has just
     * connected; the result comes back in onGoogleDriveBackupDateComplete or
     * onGoogleDriveBackupDateError.
     */
    private void setGoogleDriveRestoreStatusSummary() {
        if(!pref.isGoogleDriveEnabled()) {
            googleDriveRestore.setSummary(R.string.not_activated);
        } else {
            // A new lookup starts only when none exists or the last one finished, so repeated
            // connects never run two date lookups at once.
            if(googleDriveGetCurrentBackupDateTask == null
                    || googleDriveGetCurrentBackupDateTask.getStatus() == AsyncTask.Status.FINISHED) {
                googleDriveGetCurrentBackupDateTask = new GoogleDriveGetCurrentBackupDateTask(activity,
                        this, mGoogleApiClient, false);
                googleDriveGetCurrentBackupDateTask.execute();
            }
        }
    }

    @Override
    public void onStop() {

        if (dropBoxGetCurrentBackupDateTask != null
                && (dropBoxGetCurrentBackupDateTask.getStatus() == AsyncTask.Status.PENDING
                || dropBoxGetCurrentBackupDateTask.getStatus() == AsyncTask.Status.RUNNING)) {
            dropBoxGetCurrentBackupDateTask.cancel(true);
        }

        if (dropBoxGetCurrentAccountTask != null
                && (dropBoxGetCurrentAccountTask.getStatus() == AsyncTask.Status.PENDING
                || dropBoxGetCurrentAccountTask.getStatus() == AsyncTask.Status.RUNNING)) {
            dropBoxGetCurrentAccountTask.cancel(true);
        }

        if (googleDriveGetCurrentBackupDateTask != null
                && (googleDriveGetCurrentBackupDateTask.getStatus() == AsyncTask.Status.PENDING
                || googleDriveGetCurrentBackupDateTask.getStatus() == AsyncTask.Status.RUNNING)) {
            googleDriveGetCurrentBackupDateTask.cancel(true);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The client is created only when Drive is set up, so it can be null here.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Shows a connecting message, then starts a DropBox lookup of the latest backup date;
     * onCompleteBackupDate or onErrorBackupDate handles the result. Without both the enabled and
     * signed-in flags, the entry just reads not activated.
     */
    private void setDropBoxRestoreSummary() {
        if (pref.isDropBoxEnabled() && pref.isDropBoxSignedIn()) {
            dropBoxRestore.setSummary(R.string.connecting_to_dropbox);

            // Same guard as the other lookups: a second call while one task is pending or running
            // does nothing beyond the summary text.
            if(dropBoxGetCurrentBackupDateTask == null
                    || dropBoxGetCurrentBackupDateTask.getStatus() == AsyncTask.Status.FINISHED) {
                dropBoxGetCurrentBackupDateTask = new DropBoxGetCurrentBackupDateTask(
                        dropBoxApi.getDbxClientV2(),
                        this);

                dropBoxGetCurrentBackupDateTask.execute();
            }


        } else {
            dropBoxRestore.setSummary(R.string.not_activated);
        }
    }

    private void setLocalBackupSummary() {
        // Enabled first, because a previous call may have disabled it after SD card access was
        // missing.
        localBackup.setEnabled(true);
        // A selection of "0" means internal memory; any other value is treated as the external SD
        // card.
        if(!pref.getSDCardSelection().equals("0")) {
            if(Build.VERSION.SDK_INT >= 21) {
                COLFiles files = new COLFiles(activity);
                // If path not empty, permission is granted
                if(files.getExternalSDCardPath(activity).equals(Uri.EMPTY)) {
                    log.i(TAG, "Uri is empty! No permission given?");
                    localBackup.setSummary(getString(R.string.backup_location)
                            + ": " + getString(R.string.external_sdcard) + "\n(" + getString(R.string.grant_access_sdcard) + ")");
                    localBackup.setEnabled(false);
                } else {
                    localBackup.setSummary(getString(R.string.backup_location) + ": " + getString(R.string.external_sdcard));
                }
            } else {
                localBackup.setSummary(getString(R.string.backup_location) + ": " + getString(R.string.external_sdcard));
            }
        } else {
            localBackup.setSummary(getString(R.string.backup_location) + ": " + getString(R.string.internal_memory));
        }
    }

    private void setDropBoxBackupStatusSummary() {
        if (pref.isDropBoxEnabled() && pref.isDropBoxSignedIn()) {
            // The summary first shows a generic "DropBox" name; onComplete replaces it with the
            // account email once the account task returns.
            dropBoxBackup.setSummary(String.format(getString(R.string.connected), "DropBox"));
            log.i(TAG, "DropBox connected!");

            if(dropBoxGetCurrentAccountTask == null
                    || dropBoxGetCurrentAccountTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Called before the client is taken for the account task; the date lookup in
                // setDropBoxRestoreSummary takes the client without this call.
                dropBoxApi.getOAuth2Token();
                dropBoxGetCurrentAccountTask = new DropBoxGetCurrentAccountTask(dropBoxApi.getDbxClientV2(),
                        this);

                dropBoxGetCurrentAccountTask.execute();
            }

        } else {
            log.i(TAG, "DropBox not connected!");
            dropBoxBackup.setSummary(R.string.not_activated);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(pref.isGoogleDriveEnabled() && pref.getAccountMail().length() > 0) {

            // Rebuilds and reconnects only when no client exists or it is neither connected nor
            // connecting. On first start, onCreate has already begun connecting, so this check
            // skips a second connect.
            if(mGoogleApiClient == null || (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())) {
                createGoogleClient();
                isGoogleDriveBackupDate = true;
                connectGooglePlayApi();
            }
        }

        // Refreshes the summaries that settings may have changed while the fragment was paused;
        // the Google Drive restore summary is refreshed through onConnected instead.
        setDropBoxBackupStatusSummary();
        setLocalBackupSummary();
        setDropBoxRestoreSummary();
        setGoogleDriveBackupStatusSummary();
    }

    /**
     * Picks the larger of the two stored backup dates and uses it for the summary. A result of 0
     * means no backup and -1 means the storage could not be read. Because the larger value wins,
     * -1 only shows when both reads give -1: for example 0 and -1 give 0, so "no backup
     * available"; -1 and -1 give the access or not-mounted message; 1500 and -1 show the date for
     * 1500.
     */
    public void setSummaryLocalRestore() {

        long defaultBackup = backupV2.getBackupDate(1);
        long externalBackup = backupV2.getBackupDate(0);

        long retVal = 0;
        if (defaultBackup > externalBackup) {
            retVal = defaultBackup;
        } else {
            retVal = externalBackup;
        }

        if (retVal == 0) {
            localRestore.setSummary(R.string.no_backup_available);
            localRestore.setEnabled(false);
        } else if (retVal == -1) {
            localRestore.setEnabled(false);
            if (Build.VERSION.SDK_INT >= 21) {
                localRestore.setSummary(R.string.grant_access_sdcard);
            } else {
                localRestore.setSummary(R.string.error_sd_card_not_mounted);
            }
        } else {
            localRestore.setSummary(getString(R.string.backup_date) +
                    ": " + COLDate.formatDateTime(activity, retVal,
                    5));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the settings entry reports the click as handled; every other branch returns false.
        boolean b = false;

        if(preference.equals(backupSettings)) {
            Intent settings = new Intent(activity, SettingsActivity.class);
            settings.setAction("com.obvero.action.PREF_BACKUP");
            startActivity(settings);
            b = true;

        } else if(preference.equals(localBackup)) {
            requestPermissionLocalBackup();

        } else if(preference.equals(localRestore)) {
            showAreYouSureDialog(D_ARE_YOU_SURE_RESTORE_LOCAL);

        } else if(preference.equals(dropBoxBackup)) {
            // DropBox backup needs only the signed-in flag here; the task is started with the
            // arguments 1 and 0.
            if (pref.isDropBoxSignedIn()) {
                cloudBackupTask = new CloudBackupTask(activity, this, 1, 0);
                cloudBackupTask.execute();
            } else {
                showNotEnabledSnackBar("DropBox");
            }
        } else if(preference.equals(dropBoxRestore)) {
            showAreYouSureDialog(D_ARE_YOU_SURE_RESTORE_DROPBOX);

        } else if(preference.equals(googleDriveBackup)) {
            if(pref.isGoogleDriveEnabled()) {
                // The client is built lazily when onCreate and onResume did not create it, for
                // example when the mail was stored later.
                if(mGoogleApiClient == null) {
                    log.e(TAG, "Google Api Client is null");
                    createGoogleClient();
                }

                // When not connected, the flag makes onConnected start the backup once the
                // connection is up; a connected client starts it straight away.
                if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()){
                    isGoogleDriveBackup = true;
                    connectGooglePlayApi();
                } else {
                    // Connected
                    startGoogleCloudBackup();
                }
            } else {
                showNotEnabledSnackBar("Google Drive");
            }

        } else if(preference.equals(googleDriveRestore)) {
            // With Drive disabled the click does nothing, since the entry stays disabled until a
            // backup date is found.
            if(pref.isGoogleDriveEnabled()) {
                showAreYouSureDialog(D_ARE_YOU_SURE_RESTORE_GOOGLE_DRIVE);
            }
        }

        return b;
    }

    /**
     * The tag passed to show() comes back in onFinishYesNoDialogListener, which is how the three
     * restore confirmations share one dialog type.
     */
    private void showAreYouSureDialog(String callbackTag) {
        YesNoDialog dialog = YesNoDialog.newInstance();

        dialog.setTitle(getString(R.string.restore_backup));
        dialog.setMessage(getString(R.string.are_you_sure));
        dialog.setPositiveButton(getString(R.string.yes));
        dialog.setNegativeButton(getString(R.string.no));
        dialog.setCallBack(this);

        dialog.show(getFragmentManager(), callbackTag);
    }


    private void startGoogleCloudRestore() {
        // Same task class as the backups; the Drive restore uses the arguments 0 and 1 and needs
        // the connected client set before execute.
        cloudBackupTask = new CloudBackupTask(activity, this, 0, 1);
        cloudBackupTask.setGoogleApiClient(mGoogleApiClient);
        cloudBackupTask.execute();
    }

    /**
     * Does nothing without a client. It checks that Google Play services are available before
     * calling connect(); the connection result then comes back to onConnected or
     * onConnectionFailed.
     */
    private void connectGooglePlayApi() {

        if(mGoogleApiClient == null) {
            log.e(TAG, "GoogleAPIClient is null, returning from connectGooglePlayApi");
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.connecting_to_googledrive));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);

        // The spinner is shown only for actions the user started; the silent date refresh connects
        // without it.
        if(!isGoogleDriveBackupDate) {
            progressDialog.show();
        }


        googleApiAvailability = GoogleApiAvailability.getInstance();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(activity);

        // When services are missing, the spinner is closed and the device either gets Google's
        // resolution dialog or only a log entry, and connect() is never called.
        if (code != ConnectionResult.SUCCESS) {
            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
            }
            if (googleApiAvailability.isUserResolvableError(code)) {
                // Finally show some UI
                googleApiAvailability.getErrorDialog(activity,
                        code, 0).show();
            } else {
                // This device is not supported
                log.e(TAG, "This device is not supported.");
            }
        } else {
            // device is supported - connect to the client
            mGoogleApiClient.connect();
        }
    }

    /**
     * Long snackbar saying the given cloud is not activated, with an action that opens the backup
     * section of SettingsActivity.
     */
    private void showNotEnabledSnackBar(String cloudName) {
        Snackbar snackbar = Snackbar.make(toolbar,
                String.format(getString(R.string.not_activated_cloud), cloudName),
                Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.enable, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(activity, SettingsActivity.class);
                settings.setAction("com.obvero.action.PREF_BACKUP");
                startActivity(settings);
            }
        });

        snackbar.show();
    }

    /**
     * Collects each of the three permissions the restore needs that is still denied and asks for
     * all of them in one request; the answer is handled under RC_ASK_MULTIPLE_PERMISSIONS. When
     * all three are already granted, the restore starts at once.
     */
    private void requestPermissionRestore() {
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissions.size() > 0) {
            // requestPermissions takes an array, so the list is copied element by element in the
            // same order.
            String[] perms = new String[permissions.size()];
            for (int i = 0; i < perms.length; i++) {
                perms[i] = permissions.get(i);
            }
            requestPermissions(perms, RC_ASK_MULTIPLE_PERMISSIONS);
        } else {
            startRestore();
        }
    }

    /**
     * Sends the confirmed restore to its source, using the flags set in
     * onFinishYesNoDialogListener.
     */
    private void startRestore() {
        if (isDropBoxRestore) {
            cloudBackupTask = new CloudBackupTask(activity, this, 1, 1);
            cloudBackupTask.execute();
        } else if(isGoogleDriveRestore){
            // When the Drive client is not connected yet, the flag stays set and the method
            // returns early, so onConnected runs the restore and clears the flag itself.
            if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()){
                isGoogleDriveRestore = true;
                connectGooglePlayApi();
                return;
            } else {
               startGoogleCloudRestore();
            }
        } else {
            showBackupRestoreDialog();
        }

        // Both flags are cleared after dispatch so a later local restore is not taken for a cloud
        // one.
        isGoogleDriveRestore = false;
        isDropBoxRestore = false;

    }

    /**
     * Starts a local backup when write storage is granted. Otherwise it shows a snackbar linking
     * to the app settings when Android asks for a rationale, or requests the permission through
     * the host activity.
     */
    private void requestPermissionLocalBackup() {

        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        switch (permissionCheck) {
            case PackageManager.PERMISSION_GRANTED:
                createBackup(1);
                break;
            case PackageManager.PERMISSION_DENIED:
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    showSnackbarPermission(toolbar, R.string.no_permission_given_backup);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            RC_PERMISSION_WRITE_EXTERNAL_STORAGE_BACKUP);
                }
                break;
        }
    }

    /**
     * Allows only one StartBackupRestoreTask at a time: while the last one is pending or running,
     * the user gets a snackbar and nothing new starts.
     */
    private void createBackup(int backupRestore) {
        if(startBackupRestoreTask != null
                && startBackupRestoreTask.getStatus() != AsyncTask.Status.FINISHED) {
            Snackbar.make(toolbar,
                    "A Backup/Restore is already running! Retry in a few seconds.",
                    Snackbar.LENGTH_SHORT).show();
        } else {

            startBackupRestoreTask = new StartBackupRestoreTask(activity, this);
            startBackupRestoreTask.execute(backupRestore);
        }

    }

    private void showBackupRestoreDialog() {

        // Uses the activity's fragment manager, not this fragment's, to show the local restore
        // choice.
        FragmentManager fm = activity.getFragmentManager();
        BackupRestoreDialog dialog = new BackupRestoreDialog();
        dialog.show(fm, "BackupRestoreDialog");

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Turns the parallel arrays into a name-to-result map, so each permission can be looked
        // up; a permission that was not part of the request maps to null.
        Map<String, Integer>  perms = new HashMap<>();
        // Initialize the map with result
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        switch(requestCode) {
            case RC_PERMISSION_WRITE_EXTERNAL_STORAGE_BACKUP:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createBackup(1);
                } else {
                    showSnackbarPermission(toolbar, R.string.no_permission_given_backup);
                }
                break;
            case RC_ASK_MULTIPLE_PERMISSIONS:

                // A denied contacts or location permission only shows a warning snackbar; it does
                // not stop the restore.
                if (perms.get(Manifest.permission.READ_CONTACTS) != null &&
                        perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                    showSnackbarPermission(toolbar, R.string.no_permission_given_contacts);
                }
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != null &&
                        perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    showSnackbarPermission(toolbar, R.string.no_permission_given_location);
                }
                // Only write storage decides whether the restore goes on. If storage was already
                // granted it is not in the request, get returns null, and the restore starts. For
                // example, a request for READ_CONTACTS alone that is denied shows the contacts
                // warning and then still calls startRestore.
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null &&
                        perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    showSnackbarPermission(toolbar, R.string.no_permission_given_backup);
                } else {
                    startRestore();
                }
                break;
        }
    }

    /**
     * Long snackbar with the given message and an action that opens this app's details page in the
     * system settings.
     */
    private void showSnackbarPermission(View view, int value) {
        Snackbar.make(view, value,
                Snackbar.LENGTH_LONG).setAction("Enable Permission",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:com.obvero.reminder");
                        intent.setData(uri);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity,
                                    getString(R.string.go_to_settings_apps) +
                                            "/COLReminder!", Toast.LENGTH_LONG).show();
                            log.e(TAG, "Can't start activity APPLICATION DETAILS SETTING", e);
                        }


                    }
                }).show();
    }

    /**
     * A stored reason that is not empty comes from onDownloadComplete and names the cloud source.
     * An empty reason comes from onLocalRestoreCompleted and gives the generic success message.
     */
    private void showRestoreSuccessSnackbar() {

        if(pref.getActivityRestartReason().length() > 0) {

            if (toolbar != null) {
                Snackbar.make(toolbar, String.format(activity.getString(R.string.download_from_successfully), pref.getActivityRestartReason()), 0).show();
            }

            // On API 21 and above the SD card selection is set back to "0" after a cloud restore.
            if(Build.VERSION.SDK_INT >= 21) {
                // After a restore, reset the selection to internal memory
                pref.setSDCardSelection("0");
            }

        } else {
            if (toolbar != null) {
                Snackbar.make(toolbar, R.string.restore_successfully,
                        Snackbar.LENGTH_SHORT).show();
            }
            log.i(TAG, "Backup successfully restored and rescheduled all alarms!");
        }
    }

    /**
     * Same one-task-at-a-time guard as createBackup, for starting a restore with the given
     * argument.
     */
    public void restoreBackup(int backupRestore) {

        if(startBackupRestoreTask != null
                && startBackupRestoreTask.getStatus() != AsyncTask.Status.FINISHED) {
            Snackbar.make(toolbar,
                    "A Backup/Restore is already running! Retry in a few seconds.",
                    Snackbar.LENGTH_SHORT).show();
        } else {
            startBackupRestoreTask = new StartBackupRestoreTask(activity, this);
            startBackupRestoreTask.execute(backupRestore);
        }
    }

    @Override
    public void onComplete(FullAccount result) {
        if (isAdded()) {
            dropBoxBackup.setSummary(String.format(getString(R.string.connected), result.getEmail()));
        }
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onCompleteBackupDate(Date lastRestoreDate) {
        if (isAdded()) {
            if (lastRestoreDate == null) {
                log.i(TAG, "No backup found!");
                dropBoxRestore.setSummary(R.string.no_backup_available);
                dropBoxRestore.setEnabled(false);
            } else {
                log.i(TAG, "onCompleteBackupDate: " + COLDate.formatDateTime(activity, lastRestoreDate.getTime(), 0));
                dropBoxRestore.setSummary(getString(R.string.backup_date) +
                        ": " + COLDate.formatDateTime(activity, lastRestoreDate.getTime(),
                        5));

                dropBoxRestore.setEnabled(true);
            }
        }
    }

    @Override
    public void onUploadComplete(String reason) {
        Snackbar.make(toolbar, String.format(activity.getString(R.string.upload_to_successfully), reason), 0).show();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        createGoogleClient();
        isGoogleDriveBackupDate = true;
        connectGooglePlayApi();
    }

    @Override
    public void onDownloadComplete(String reason) {
        pref.setActivityRestarted(true, reason);
        activity.recreate();
    }

    @Override
    public void onErrorBackupDate(Exception e) {
        if (toolbar != null) {
            Snackbar.make(toolbar, String.format(
                    activity.getString(R.string.failed_to_get_backup_date_from), "DropBox"), 0).show();
            log.e(TAG, "DropBox Backup Date Task Exception", e);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        log.i(TAG, "GoogleApiClient connected");
        if (isGoogleDriveBackupDate) {
            setGoogleDriveRestoreStatusSummary();
            isGoogleDriveBackupDate = false;

        } else if (isGoogleDriveBackup) {
            startGoogleCloudBackup();
            isGoogleDriveBackup = false;
        } else if (isGoogleDriveRestore) {
            startGoogleCloudRestore();
            isGoogleDriveRestore = false;
        }
    }

    private void startGoogleCloudBackup() {
        // Backup counterpart of startGoogleCloudRestore, with the arguments 0 and 0 and the
        // connected client.
        cloudBackupTask = new CloudBackupTask(activity, this, 0, 0);
        cloudBackupTask.setGoogleApiClient(mGoogleApiClient);
        cloudBackupTask.execute();
    }

    @Override
    public void onConnectionSuspended(int i) {
        log.i(TAG, "Connection Suspended!");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        if(result.hasResolution()) {
            log.e(TAG, "GoogleDrive Connection Failed with Error Code  " + result.getErrorCode());
            if(result.getErrorMessage() != null) {
                log.e(TAG, "GoogleDrive Connection Failed with " + result.getErrorMessage());
            }
            try {
                result.startResolutionForResult(activity, RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e){
                log.e(TAG, "Unable to resolve, message user appropriately");
            }
        } else {
            googleApiAvailability.getErrorDialog(activity,
                    result.getErrorCode(), 0).show();
        }

        log.e(TAG, "GoogleDrive Connection Failed with Error Code  " + result.getErrorCode());
    }

    @Override
    public void onLocalBackupCompleted(boolean success, String message, int backupLocation) {
        if(success && backupLocation == 1) {
            Snackbar.make(toolbar, R.string.backup_successfully,  Snackbar.LENGTH_SHORT).show();
        } else {
            if(!success) {
                if(message.length() > 0) {
                    Snackbar.make(toolbar, message, 0).show();
                } else {
                    Snackbar.make(toolbar, R.string.error_backup, 0).show();
                }

                log.e(TAG, "Error creating backup!");
            }

        }
    }

    @Override
    public void onLocalRestoreCompleted(boolean success, String message) {
        if(success) {
            pref.setActivityRestarted(true, "");
            activity.recreate();
        } else {

            if(message.length() > 0) {
                Snackbar.make(toolbar, message, 0).show();
            } else {
                Snackbar.make(toolbar, R.string.error_backup, 0).show();
            }

            log.e(TAG, "Error restoring backup!");
        }
    }

    @Override
    public void onGoogleDriveBackupDateComplete(long lastRestore) {
        if(isAdded()) {
            if (lastRestore == 0) {
                googleDriveRestore.setSummary(R.string.no_backup_available);
                googleDriveRestore.setEnabled(false);
            } else {
                googleDriveRestore.setSummary(getString(R.string.backup_date) +
                        ": " + COLDate.formatDateTime(activity, lastRestore,
                        5));
                googleDriveRestore.setEnabled(true);
            }
        }
    }

    @Override
    public void onGoogleDriveBackupDateError(String cause) {
        log.e(TAG, "Error getting Google drive backup: " + cause);
        googleDriveRestore.setSummary(R.string.no_backup_available);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if ( resultCode == Activity.RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    @Override
    public void onFinishYesNoDialogListener(String tag, int dialogResult) {

        switch (tag) {
            case D_ARE_YOU_SURE_RESTORE_LOCAL:
                if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
                    isGoogleDriveRestore = false;
                    isDropBoxRestore = false;
                    requestPermissionRestore();
                }
                break;

            case D_ARE_YOU_SURE_RESTORE_DROPBOX:
                if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
                    isGoogleDriveRestore = false;
                    isDropBoxRestore = true;
                    requestPermissionRestore();
                }
                break;

            case D_ARE_YOU_SURE_RESTORE_GOOGLE_DRIVE:
                if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
                    isGoogleDriveRestore = true;
                    isDropBoxRestore = false;
                    requestPermissionRestore();
                }
                break;
        }
    }
}
