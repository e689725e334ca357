/*
 * Runs the backup and restore preference screen for three targets: local storage, Google Drive and
 * Dropbox. onCreatePreferences and onResume fill each preference's summary and enabled state from
 * stored settings, cached dates and asynchronous lookups, and the listeners implemented here write
 * the results back into those preferences. onPreferenceClick routes each click. Backups start
 * after a permission or credential check. Restores pass through a type sheet (local and Drive
 * only), a confirmation dialog and a permission request, and end in startRestore, which dispatches
 * on the key saved in selectedPrefKey. Fields such as restoreType, the cached backup dates and the
 * running task references carry state between these steps, so the steps must run in that order.
 */
package app.backup.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.backup.AccountInfoTask;
import app.backup.BackupTask;
import app.backup.DriveBackupManager;
import app.backup.DropboxBackupTask;
import app.backup.DropboxManager;
import app.backup.LastBackupDateTask;
import app.backup.LocalBackup;
import app.common.GoogleDriveAuth;
import app.common.ReminderPreferences;
import app.contacts.BackupHelper;
import app.contacts.DateHelper;
import app.contacts.FileUtils;
import app.contacts.ReminderTools;
import app.dialogs.PermissionInfoDialog;
import app.dialogs.YesNoDialog;
import logging.Logger;
import com.obvero.reminder.BackupMenu;
import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsActivity;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.firebase.auth.FirebaseAuth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.google.firebase.auth.FirebaseUser;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for the preference clicks, dialogs, tasks and authorization flows it
 * starts, and passes this to each one, so their results return to this instance and update its
 * preferences directly.
 */
public class BackupMenuFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener,
        AccountInfoTask.AccountInfoListener,
        DropboxBackupTask.BackupListener, LastBackupDateTask.LastBackupDateListener, BackupTask.BackupListener,
        PermissionInfoDialog.PermissionDialogListener, YesNoDialog.YesNoCallback, DriveBackupManager.ProgressListener, GoogleDriveAuth.AuthCallback {


    private final String tag = "BackupMenuFragment";

    /**
     * Host activity, cast once in onCreatePreferences; the cast throws ClassCastException under
     * any host other than BackupMenu. It also supplies the context, the fragment manager and the
     * toolbar.
     */
    private BackupMenu activity;
    private ReminderPreferences settingsHelper;
    /**
     * Built on Drive authorization, built before a Drive backup if still null, and rebuilt for
     * every Drive restore; null means no Drive service could be created.
     */
    private DriveBackupManager driveHelper;
    private DropboxManager dropboxHelper;

    private Toolbar toolbar;
    /**
     * Each preference is looked up by key in onCreatePreferences. Clicks are told apart by equals
     * against these fields, and restore routing compares selectedPrefKey against their keys.
     */
    private Preference backupSettingsPref, localBackupPref, localRestorePref, driveBackupPref, driveRestorePref, dropboxBackupPref, dropboxRestorePref;

    /**
     * Key of the last clicked preference, stored before any branching in onPreferenceClick.
     * showRestoreConfirmation and startRestore read it later, possibly after dialogs and
     * permission prompts have come and gone.
     */
    private String selectedPrefKey;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Backup type chosen in the restore sheet: 1 from the automatic button, 0 from the manual one.
     * The local and Drive restores receive it; the Dropbox restore does not.
     */
    private int restoreType;
    /**
     * Local backup timestamps for type 1 and type 0, cached by updateAutomaticBackupDates and read
     * by the restore sheet; 0 and -1 have special meaning when the restore summary is chosen.
     */
    private long automaticBackupDate, manualBackupDate;
    /**
     * Shared by Drive backup and restore: each start replaces it, their listeners dismiss it, and
     * onProgressMessage updates its text.
     */
    private ProgressDialog progressDialog;

    /**
     * Dropbox account-info lookup, kept so refreshDropboxStatus can skip starting another while
     * one is unfinished, and so onStop can cancel it.
     */
    private AccountInfoTask dropboxBackupTask;
    private LastBackupDateTask dropboxDateTask;
    /**
     * Drive backup dates from index 0 and index 1 of getBackupDates. They are assigned in the same
     * success callback that enables the Drive restore preference, so they are set whenever that
     * preference can be clicked.
     */
    private DateTime driveBackupOne, driveBackupTwo;
    /**
     * Dropbox transfer task; the Dropbox backup click and the Dropbox restore both store their
     * task here.
     */
    private DropboxBackupTask dropboxRestoreTask;
    /**
     * Single slot for local backup and restore tasks; while its task is not FINISHED,
     * startLocalBackup and startLocalRestore both refuse to start another.
     */
    private BackupTask localBackupTask;

    /**
     * Launcher for the Drive authorization intent, handed to GoogleDriveAuth.authorizeDrive; its
     * results arrive in onSignInResult.
     */
    private ActivityResultLauncher<Intent> signInLauncher;

    /**Check dates only the first time the user navigates to this screen.*/
    private boolean datesNotLoaded = true;


    /**
     * Inflates the preferences, wires all seven to this click listener and sets their initial
     * state. The Drive and Dropbox restore preferences start disabled and are enabled only after a
     * backup date has loaded.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preference__create_restore_backup, rootKey);

        activity = (BackupMenu) getActivity();
        settingsHelper = new ReminderPreferences(activity);
        ReminderTools reminderTools = new ReminderTools(activity);

        // The activity's toolbar anchors every Snackbar this fragment shows.
        toolbar = activity.findViewById(R.id.toolbar);

        dropboxHelper = new DropboxManager(activity);

        //BackupSettings
        backupSettingsPref = findPreference(getString(R.string.backup_settings));
        // findPreference returns null for an unknown key, so each key used here must exist in the
        // XML or the following call throws.
        backupSettingsPref.setOnPreferenceClickListener(this);

        //Local Backup
        localBackupPref = findPreference("Local Backup");
        localBackupPref.setIcon(reminderTools.getIconDrawable(CommunityMaterial.Icon2.cmd_sd, 36, true).paddingDp(5));
        localBackupPref.setOnPreferenceClickListener(this);
        updateLocalBackupLocation();

        //Local Restore
        localRestorePref = findPreference("Local Restore");
        localRestorePref.setIcon(reminderTools.getIconDrawable(CommunityMaterial.Icon2.cmd_sd, 36, true).paddingDp(5));
        localRestorePref.setOnPreferenceClickListener(this);

        // Reset so that the next call loads the local backup dates instead of starting a backup;
        // the flag is cleared once those dates load.
        datesNotLoaded = true;
        // On first entry this only loads dates, after the storage permission where one is needed;
        // later calls from the backup click start a backup.
        checkStoragePermissionAndBackup();


        //Google Drive
        driveBackupPref = findPreference("Google Drive Backup");
        driveBackupPref.setIcon(reminderTools.getIconDrawable(CommunityMaterial.Icon.cmd_google_drive, 36, true).paddingDp(5));
        driveBackupPref.setOnPreferenceClickListener(this);

        //Google Drive Restore
        driveRestorePref = findPreference("Google Drive Restore");
        driveRestorePref.setIcon(reminderTools.getIconDrawable(CommunityMaterial.Icon.cmd_google_drive, 36, true).paddingDp(5));
        driveRestorePref.setOnPreferenceClickListener(this);
        // Stays disabled until loadDriveBackupDates succeeds, which also assigns the dates the
        // restore sheet reads.
        driveRestorePref.setEnabled(false);

        // Activity result launchers must be registered while the fragment is created, before it
        // starts, so this cannot wait until a click.
        signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSignInResult);
        if (settingsHelper.isGoogleDriveEnabled()) {
            // When the launcher's intent returns OK, onSignInResult passes the authorization to
            // onDriveAuthorized, which builds the Drive service and loads the dates.
            GoogleDriveAuth.authorizeDrive(activity, this, signInLauncher);
        } else {
            driveRestorePref.setSummary(R.string.not_activated);
        }

        //DropBox
        dropboxBackupPref = findPreference("DropBox Backup");
        dropboxBackupPref.setIcon(reminderTools.getIconDrawable(CommunityMaterial.Icon.cmd_dropbox, 36, true).paddingDp(5));
        dropboxBackupPref.setOnPreferenceClickListener(this);
        refreshDropboxStatus();

        //DropBox Restore
        dropboxRestorePref = findPreference("DropBox Restore");
        dropboxRestorePref.setIcon(reminderTools.getIconDrawable(CommunityMaterial.Icon.cmd_dropbox, 36, true).paddingDp(5));
        dropboxRestorePref.setOnPreferenceClickListener(this);
        // Enabled only once onDateLoaded receives a non-null date.
        dropboxRestorePref.setEnabled(false);
        checkDropboxBackupDate();
    }

    /**
     * Serves both initial date loading and the local backup click, chosen by datesNotLoaded: true
     * loads the dates and clears the flag, false starts a backup. Above Android 10 (API 29) no
     * storage permission is checked. At or below it, WRITE_EXTERNAL_STORAGE must be granted first;
     * otherwise a rationale dialog or a request with code 0 follows, and
     * onRequestPermissionsResult repeats the same choice once the permission is granted.
     */
    private void checkStoragePermissionAndBackup() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (datesNotLoaded) {
                updateAutomaticBackupDates();
                datesNotLoaded = false;
            } else {
                startLocalBackup();
            }
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            switch (permissionCheck) {
                case PackageManager.PERMISSION_GRANTED:
                    if (datesNotLoaded) {
                        updateAutomaticBackupDates();
                        datesNotLoaded = false;
                    } else {
                        startLocalBackup();
                    }
                    break;
                case PackageManager.PERMISSION_DENIED:
                    // The rationale is shown when the user has denied before without blocking
                    // further prompts. The dialog's tag routes its answer to onDialogResult.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        YesNoDialog permissionInfoDialog = YesNoDialog.newInstance();
                        permissionInfoDialog.setCallback(this);
                        permissionInfoDialog.show(activity
                                .getSupportFragmentManager(), "dlgPermissionInfoWriteExternalStorage");
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Collects only the permissions still denied and asks for them in one request with code 1; if
     * none are missing, it goes straight to startRestore. Example: on API 30 with contacts granted
     * and location denied, the request holds only ACCESS_FINE_LOCATION, because storage is never
     * asked above API 29.
     */
    private void requestRestorePermissions() {
        List<String> permissionsToAsk = new ArrayList<>();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                permissionsToAsk.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
            permissionsToAsk.add(Manifest.permission.READ_CONTACTS);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
            permissionsToAsk.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // if permissions are denied, request them..
        if (permissionsToAsk.size() > 0) {
            requestPermissions(permissionsToAsk.toArray(new String[0]), 1);
        } else {
            startRestore();
        }
    }

    /************************** AuthCallback ************************************/

    @Override
    public void onDriveAuthorized(AuthorizationResult result) {
        // Order matters: the service must exist first, because loadDriveBackupDates shows "no
        // backup" and returns early when driveHelper is null.
        driveHelper = BackupHelper.createDriveService(activity);
        updateGoogleDriveStatus();
        updateGoogleDriveBackupDate();
        loadDriveBackupDates();
    }

    @Override
    public void onFirebaseAuth(FirebaseUser user, GoogleDriveAuth.SignInMode mode) {
    }

    @Override
    public void onSignedOut() {
    }

    @Override
    public void onCredentialError(GetCredentialException e, Task pendingAuthTask) {
    }

    @Override
    public void onAuthorizationError(Exception e) {
    }

    @Override
    public void onClearError(ClearCredentialException e) {
    }



    /**
     * Shows a generic connected summary at once, then starts an account lookup whose listener
     * replaces it with the account email. A lookup that has not finished is left to complete and
     * is not duplicated.
     */
    private void refreshDropboxStatus() {
        if (settingsHelper.isDropboxEnabled()) {
            dropboxBackupPref.setSummary(String.format(getString(R.string.connected), "DropBox"));

            Logger.info(tag, "DropBox connected!");
            if (dropboxBackupTask != null && dropboxBackupTask.getStatus() != AsyncTask.Status.FINISHED)
                return;
            // A null client leaves only a re-authentication hint and starts no lookup.
            DbxClientV2 client = dropboxHelper.getClient();
            if (client != null) {
                dropboxBackupTask = new AccountInfoTask(client, this);
                dropboxBackupTask.execute();
            } else {
                // Give the user an option to reauthenticate.
                dropboxBackupPref.setSummary("Need to reauthenticate!");
            }
        } else {
            Logger.info(tag, "DropBox not connected!");
            dropboxBackupPref.setSummary(R.string.not_activated);
        }
    }

    /**
     * Checks run cheapest first: the Dropbox setting, then stored credentials, and only then a
     * network lookup. The "connecting" summary is set before the running-task guard, so a repeated
     * call during a lookup resets the text and lets the running task's onDateLoaded overwrite it.
     */
    private void checkDropboxBackupDate() {

        if (!settingsHelper.isDropboxEnabled()) {
            dropboxRestorePref.setSummary(R.string.not_activated);
            return;
        }

        if (!dropboxHelper.hasCredential()) {
            dropboxRestorePref.setSummary("Please reauthenticate.");
            return;
        }

        dropboxRestorePref.setSummary(R.string.connecting_to_dropbox);
        if (dropboxDateTask != null && dropboxDateTask.getStatus() != AsyncTask.Status.FINISHED)
            return;

        DbxClientV2 client = dropboxHelper.getClient();
        dropboxDateTask = new LastBackupDateTask(client, this);
        dropboxDateTask.execute();
    }

    /**
     * Needs both the Drive setting and a signed-in Firebase user; the summary then shows that
     * user's email, otherwise "not activated".
     */
    private void updateGoogleDriveStatus() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if (settingsHelper.isGoogleDriveEnabled() && firebaseAuth.getCurrentUser() != null) {
            driveBackupPref.setSummary(String.format(getString(R.string.connected), firebaseAuth.getCurrentUser().getEmail()));
        } else {
            driveBackupPref.setSummary(R.string.not_activated);
        }
    }

    /**
     * Sets only a placeholder; the real date comes from loadDriveBackupDates after authorization.
     */
    private void updateGoogleDriveBackupDate() {
        if (!settingsHelper.isGoogleDriveEnabled()) {
            driveRestorePref.setSummary(R.string.not_activated);
        } else {
            driveRestorePref.setSummary("Getting last backup date");
        }
    }

    /**
     * Loads the dates of both Google Drive backups and shows the newest one on the restore preference.
     */
    private void loadDriveBackupDates() {
        if (driveHelper == null) {
            driveRestorePref.setEnabled(false);
            driveRestorePref.setSummary(R.string.no_backup_available);
            return;
        }
        // Both listeners may run after the fragment has been detached; isAdded guards getString
        // and the preference updates, since getString throws without an attached context.
        driveHelper.getBackupDates().addOnSuccessListener(dates -> {
            if (!isAdded()) {
                return;
            }
            // Picks the later of the two dates and takes index 1 on a tie. Example: values 1000
            // and 2000 give dates[1]; 3000 and 2000 give dates[0]; 2000 and 2000 give dates[1].
            DateTime latestBackup = dates[0].getValue() == dates[1].getValue() ? dates[1]
                    : dates[0].getValue() < dates[1].getValue() ? dates[1] : dates[0];
            driveRestorePref.setSummary(getString(R.string.backup_date) + ": " + DateHelper.formatDateTime(activity, latestBackup.getValue(), 5));
            driveRestorePref.setEnabled(true);
            driveBackupTwo = dates[1];
            driveBackupOne = dates[0];
        }).addOnFailureListener(e -> {
            if (!isAdded()) {
                return;
            }
            // A 404 status is treated as no backup on Drive and is only logged; any other failure
            // is also shown to the user. Both cases leave restore disabled.
            if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 404) {
                Logger.warn(tag, "No Backup found on Google Drive!");
            } else {
                Logger.logException(tag, "Failed to get backup date of Google Drive!", e);
                Snackbar.make(toolbar, getString(R.string.error_cant_get_google_drive_backup), Snackbar.LENGTH_LONG).show();
            }
            driveRestorePref.setEnabled(false);
            driveRestorePref.setSummary(R.string.no_backup_available);
        });
    }

    /**
     * Decides whether a local backup can start. Above API 29 it needs a persisted
     * document-directory URI. At or below API 29, selection "0" means internal memory and needs
     * nothing more, while any other selection needs a persisted URI for the SD card. An empty URI
     * disables the preference and explains why in its summary.
     */
    private void updateLocalBackupLocation() {
        FileUtils fileUtilsHelper = new FileUtils(activity);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (fileUtilsHelper.getPersistedUri(activity).equals(Uri.EMPTY)) {
                Logger.info(tag, "Currently no document directory saved/selected from the user.");
                localBackupPref.setSummary("Set location backup directory in Backup Settings.");
                localBackupPref.setEnabled(false);
            } else {
                localBackupPref.setSummary(getString(R.string.backup_location) + ": " + ReminderTools.getBackupLocation(fileUtilsHelper.getPersistedUri(activity)));
                localBackupPref.setEnabled(true);
            }
        } else {
            if (settingsHelper.getSdCardSelection().equals("0")) {
                localBackupPref.setSummary(getString(R.string.backup_location) + ": " + getString(R.string.internal_memory));
                localBackupPref.setEnabled(true);
            } else {
                if (fileUtilsHelper.getPersistedUri(activity).equals(Uri.EMPTY)) {
                    Logger.error(tag, "Uri is empty! No permission given?");
                    localBackupPref.setSummary(getString(R.string.backup_location) + ": " + getString(R.string.external_sdcard)
                            + "\n(" + getString(R.string.grant_access_sdcard) + ")");
                    localBackupPref.setEnabled(false);
                } else {
                    localBackupPref.setSummary(getString(R.string.backup_location) + ": " + getString(R.string.external_sdcard));
                    localBackupPref.setEnabled(true);
                }
            }
        }
    }

    /**
     * Reads the automatic (type 1) and manual (type 0) local backup timestamps into the cached
     * fields, then sets the restore summary from the later one. At or below API 29 each read has
     * its own try block, so a failure keeps that field's previous value and the other read still
     * runs.
     */
    private void updateAutomaticBackupDates() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            automaticBackupDate = LocalBackup.getBackupDate(activity, 1);
            manualBackupDate = LocalBackup.getBackupDate(activity, 0);

        } else {
            try {
                automaticBackupDate = new LocalBackup(activity, 1).getBackupTimestamp();
            } catch (Exception e) {
                Logger.logException(tag, "Exception on getting automatic backup date!", e);
                Logger.error(tag, Log.getStackTraceString(e));
            }
            try {
                manualBackupDate = new LocalBackup(activity, 0).getBackupTimestamp();
            } catch (Exception e) {
                Logger.logException(tag, "Exception on getting manual backup date!", e);
                Logger.error(tag, Log.getStackTraceString(e));
            }
        }

        // 0 means no backup and -1 means SD card access is missing. Example: manual 0 and
        // automatic 5000 show 5000 as the date; manual -1 and automatic 0 give 0, "no backup";
        // only a larger value of exactly -1, such as both -1, gives the access hint.
        long latestRestoreDate = Math.max(manualBackupDate, automaticBackupDate);
        if (latestRestoreDate == 0) {
            localRestorePref.setSummary(R.string.no_backup_available);
            localRestorePref.setEnabled(false);
        } else if (latestRestoreDate == -1) {
            localRestorePref.setEnabled(false);
            localRestorePref.setSummary(R.string.grant_access_sdcard);
        } else {
            localRestorePref.setEnabled(true);
            localRestorePref.setSummary(getString(R.string.backup_date) + ": " + DateHelper.formatDateTime(activity, latestRestoreDate, 5));
        }
    }

    /**
     * Method to show are you sure dialog to make sure the user wants to proceed with the restore.
     */
    private void showRestoreConfirmation() {
        // Only local and Drive restores arrive here, from the type sheet; the Dropbox restore
        // opens its confirmation directly from the click. The tag chosen here selects the branch
        // in onDialogButton.
        if (selectedPrefKey.equals(localRestorePref.getKey())) {
            showConfirmDialog("d_ays_restore_local");
        } else if (selectedPrefKey.equals(driveRestorePref.getKey())) {
            showConfirmDialog("d_ays_restore_google_drive");
        } else {
            Logger.warn(tag, "Can't show are you sure dialog! Preference clicked is not supported: " + selectedPrefKey);
        }

    }

    /**
     * The key becomes the dialog's fragment tag and comes back as dialogTag in onDialogButton,
     * which lets one listener tell the confirmations apart.
     */
    private void showConfirmDialog(String dialogKey) {
        PermissionInfoDialog dialog = PermissionInfoDialog.newInstance();
        dialog.setTitle(getString(R.string.restore_backup));
        dialog.setMessage(getString(R.string.are_you_sure));
        dialog.setExtraButtonText(getString(R.string.yes));
        dialog.setCancelButtonText(getString(R.string.no));
        dialog.setListener(this);
        dialog.show(requireFragmentManager(), dialogKey);
    }


    /**
     * The Enable action opens the settings screen at the backup section, using the same intent as
     * the backup settings preference.
     */
    private void showEnableCloudSnackbar(String source) {
        Snackbar snackbar = Snackbar.make(toolbar, String.format(getString(R.string.not_activated_cloud), source), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.enable, view -> {
            Intent backupSettingsIntent = new Intent(activity, SettingsActivity.class);
            backupSettingsIntent.setAction("com.obvero.action.PREF_BACKUP");
            startActivity(backupSettingsIntent);
        });
        snackbar.show();
    }

    /**
     * A non-OK result, such as a cancelled consent screen, and an OK result whose authorization
     * cannot be read (ApiException) both end in the same error snackbar.
     */
    private void onSignInResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                onDriveAuthorized(Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(result.getData()));
            } catch (ApiException e) {
                Logger.logException(tag, "Google Drive request scope failed!", e);
                Snackbar.make(toolbar, getString(R.string.error_log_in), Snackbar.LENGTH_LONG).setTextColor(MaterialColors.getColor(toolbar, R.attr.colorError)).show();
            }
        } else {
            Snackbar.make(toolbar, getString(R.string.error_log_in), Snackbar.LENGTH_LONG).setTextColor(MaterialColors.getColor(toolbar, R.attr.colorError)).show();
        }
    }


    /**
     * Builds a bottom sheet with an automatic button and a manual button for the chosen source;
     * each button records restoreType, closes the sheet and opens the confirmation. A button whose
     * date is the default date is disabled and reads "no backup available".
     */
    private void showRestoreTypeSheet(Preference pref) {
        long autoDate;
        long manualDate;
        IconicsDrawable drawable;

        ReminderTools reminderTools = new ReminderTools(activity);
        // For Drive, index 1 is shown as automatic and index 0 as manual, so each button's
        // restoreType equals the index of the date it shows, as with the local type 1 and type 0
        // fields.
        if (pref.equals(driveRestorePref)) {
            autoDate = driveBackupTwo.getValue();
            manualDate = driveBackupOne.getValue();
            drawable = reminderTools.getIconDrawable(CommunityMaterial.Icon.cmd_google_drive, 24, true);
        } else if (pref.equals(localRestorePref)) {
            autoDate = automaticBackupDate;
            manualDate = manualBackupDate;
            drawable = reminderTools.getIconDrawable(CommunityMaterial.Icon2.cmd_sd, 24, true);
        } else {
            Logger.warn(tag, "Clicked Preference is not supported: " + pref.getKey());
            return;
        }

        // A new sheet is made on every call; the field lets the button listeners dismiss it.
        bottomSheetDialog = new BottomSheetDialog(activity);
        View sheetView = activity.getLayoutInflater().inflate(R.layout.restore_backup_bottom_sheet_dialog, null);

        MaterialToolbar sheetToolbar = sheetView.findViewById(R.id.toolbar);
        sheetToolbar.setTitle("Select backup type to restore");

        MaterialButton btnAutomatic = sheetView.findViewById(R.id.btnAutomatic);
        btnAutomatic.setIcon(drawable);
        btnAutomatic.setOnClickListener(view -> {
            restoreType = 1;
            bottomSheetDialog.dismiss();
            showRestoreConfirmation();
        });
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.automatic));
        builder.append(" - ");
        if (DateHelper.isDefaultDate(autoDate)) {
            builder.append(getString(R.string.no_backup_available));
            btnAutomatic.setEnabled(false);
        } else {
            builder.append(DateHelper.formatDateTime(activity, autoDate, 0));
            btnAutomatic.setEnabled(true);
        }
        // The span shrinks the text from two characters after the first dash, which is the date or
        // "no backup" part. Example: in "Automatic - text" the dash is at index 10, so the span
        // starts at 12.
        int indexOfDash = builder.toString().indexOf('-');
        builder.setSpan(new RelativeSizeSpan(0.8f), indexOfDash + 2, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnAutomatic.setText(builder);

        MaterialButton btnManual = sheetView.findViewById(R.id.btnManual);
        btnManual.setIcon(drawable);
        btnManual.setOnClickListener(view -> {
            restoreType = 0;
            bottomSheetDialog.dismiss();
            showRestoreConfirmation();
        });
        builder = new SpannableStringBuilder(getString(R.string.manual));
        builder.append(" - ");
        if (DateHelper.isDefaultDate(manualDate)) {
            builder.append(getString(R.string.no_backup_available));
            btnManual.setEnabled(false);
        } else {
            builder.append(DateHelper.formatDateTime(activity, manualDate, 0));
            btnManual.setEnabled(true);
        }
        indexOfDash = builder.toString().indexOf('-');
        builder.setSpan(new RelativeSizeSpan(0.8f), indexOfDash + 2, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnManual.setText(builder);

        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();
    }

    /**
     * The action opens this app's details page in system settings so the user can grant the
     * permission there; if no activity can be started for that, a toast tells the user where to go
     * instead.
     */
    private void showPermissionSnackbar(View view, int snackbarStringID) {
        Snackbar.make(view,
                snackbarStringID,
                Snackbar.LENGTH_LONG)
                .setAction("Enable Permission", v -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:com.obvero.reminder");
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e){
                        Toast.makeText(activity, getString(R.string.go_to_settings_apps) + "/ExampleApp!", Toast.LENGTH_LONG).show();
                        Logger.warn(tag, "Can't start activity APPLICATION DETAILS SETTING", e);
                    }
        }).show();
    }

    /**************************************************
     * onPreferenceClick
     **************************************************/

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Saved before branching so that later steps, which run after dialogs or permission
        // prompts, know which preference started them.
        selectedPrefKey = preference.getKey();
        if (preference.equals(backupSettingsPref)) {
            Intent backupSettingsIntent = new Intent(activity, SettingsActivity.class);
            backupSettingsIntent.setAction("com.obvero.action.PREF_BACKUP");
            startActivity(backupSettingsIntent);
            return true;
        } else if (preference.equals(localBackupPref)) {
            checkStoragePermissionAndBackup();
            return true;
        } else if (preference.equals(localRestorePref)) {
            showRestoreTypeSheet(preference);
            return true;
        } else if (preference.equals(dropboxBackupPref)) {
            // Without stored Dropbox credentials no upload is attempted; the snackbar points to
            // the settings where the service is enabled.
            if (dropboxHelper.hasCredential()) {
                // The backup click passes 0 as the last argument, and the Dropbox restore in
                // startRestore passes 1; the task reports back through the BackupListener methods
                // below.
                dropboxRestoreTask = new DropboxBackupTask(activity, this, 1, 0);
                dropboxRestoreTask.execute();
            } else {
                // Show info that they need to enable Cloud service.
                showEnableCloudSnackbar("DropBox");
            }
            return true;
        } else if (preference.equals(dropboxRestorePref)) {
            // The Dropbox restore skips the type sheet and goes straight to confirmation;
            // restoreType plays no part in it.
            showConfirmDialog("d_ays_restore_dropbox");
            return true;
        } else if (preference.equals(driveBackupPref)) {
            if (settingsHelper.isGoogleDriveEnabled()) {
                startDriveBackup();
            } else {
                // Show info that they need to enable Cloud service.
                showEnableCloudSnackbar("Google Drive");
            }
            return true;
        } else if (preference.equals(driveRestorePref)) {
            showRestoreTypeSheet(preference);
            return true;
        } else {
            // Returning false leaves clicks on any other preference to default handling.
            return false;
        }
    }

    /**************************************************
     * onPermission Granted/DeniedResult
     * DialogCallbacks
     * Backup/Restore callbacks
     **************************************************/

    @Override
    public void onUploadFailed(Exception e) {
        // Upload and download failures show the same generic error text; the exception itself is
        // not displayed.
        Snackbar.make(toolbar, R.string.error_backup, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadFailed(Exception e) {
        Snackbar.make(toolbar, R.string.error_backup, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadSucceeded(String path) {
        Snackbar.make(toolbar, R.string.restore_successfully, Snackbar.LENGTH_SHORT).show();
        // A successful download marks the backup as restored in settings, as the local and Drive
        // restore paths do.
        settingsHelper.setBackupRestored(true);
    }

    @Override
    public void onUploadSucceeded(String fileName) {
        // Also refresh the backup date.
        Snackbar.make(toolbar, String.format(activity.getString(R.string.upload_to_successfully), fileName), Snackbar.LENGTH_LONG).show();
        // Reloads the Dropbox restore summary so it shows the date of the upload just made.
        checkDropboxBackupDate();
    }

//********************************************** AccountInfo Task Callback **************************************************

    /**
     * Gets called if we were able to connect to the dropbox account and receive the account information
     */
    @Override
    public void onAccountLoaded(FullAccount result) {
        // The lookup may finish after the fragment is detached; isAdded keeps getString from
        // throwing in that case.
        if (isAdded()) {
            dropboxBackupPref.setSummary(String.format(getString(R.string.connected), result.getEmail()));
        }
    }

    @Override
    public void onAccountError(Exception e) {
        dropboxBackupPref.setSummary(R.string.errorcomunication);
        Logger.logException(tag, "Can't get DropBox Account!", e);
        Logger.error(tag, Log.getStackTraceString(e));
    }

//************************************* LastBackupDateTask Callback **************************************************

    @Override
    public void onDateError(Exception e) {
        // The failure is shown only while the toolbar reference exists; the restore summary is
        // left as it was.
        if (toolbar != null) {
            Snackbar.make(toolbar, String.format(activity.getString(R.string.failed_to_get_backup_date_from), "DropBox"), Snackbar.LENGTH_LONG).show();
            Logger.logException(tag, "DropBox Backup Date Task Exception", e);
        }
    }

    @Override
    public void onDateLoaded(Date result) {
        if (isAdded()) {
            // A null date is treated as no backup in the Dropbox account, so restore is disabled.
            if (result == null) {
                Logger.info(tag, "No backup found!");
                dropboxRestorePref.setSummary(R.string.no_backup_available);
                dropboxRestorePref.setEnabled(false);
            } else {
                Logger.info(tag, "onCompleteBackupDate: " + DateHelper.formatDateTime(activity, result.getTime(), 0));
                dropboxRestorePref.setSummary(getString(R.string.backup_date) + ": " + DateHelper.formatDateTime(activity, result.getTime(), 5));
                dropboxRestorePref.setEnabled(true);
            }
        }

    }

    /*****************************
     * BackupTask Callback
     *****************************/

    @Override
    public void onOperationDone(boolean success, String errorLog) {
        // Reports a restore result; a non-empty errorLog is shown as is, and an empty one falls
        // back to the generic error text.
        if (success) {
            Snackbar.make(toolbar, R.string.restore_successfully, Snackbar.LENGTH_SHORT).show();
            settingsHelper.setBackupRestored(true);
        } else {
            if (!errorLog.isEmpty())
                Snackbar.make(toolbar, errorLog, Snackbar.LENGTH_LONG).show();
            else
                Snackbar.make(toolbar, R.string.error_backup, Snackbar.LENGTH_LONG).show();
            Logger.error(tag, "Error restoring backup!");
        }

    }

    @Override
    public void onTypedOperationDone(boolean success, String errorLog, int restoreSuccess) {
        // Returns early when the third argument is 1, so only other values reach the backup
        // messages below. On success the local dates are reloaded so the restore preference shows
        // the new backup.
        if (restoreSuccess == 1)
            return;
        if (success) {
            Snackbar.make(toolbar, R.string.backup_successfully, Snackbar.LENGTH_SHORT).show();
            updateAutomaticBackupDates();
        } else {
            if (!errorLog.isEmpty())
                Snackbar.make(toolbar, errorLog, Snackbar.LENGTH_LONG).show();
            else
                Snackbar.make(toolbar, R.string.error_backup, Snackbar.LENGTH_LONG).show();
            Logger.error(tag, "Error creating backup: " + errorLog);
        }
    }

/*****************************
 * GoogleDrive
 *****************************/
    private void startDriveBackup() {
        // The spinner appears before the service check so the user gets feedback at once; the null
        // path below dismisses it again.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.backup_started));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Reuses the service from authorization when present, otherwise tries to build one.
        if(driveHelper == null) {
            driveHelper = BackupHelper.createDriveService(activity);
            if (driveHelper == null) {
                Logger.error(tag, "Can't start backup to Google Drive because service helper is null.");
                Snackbar.make(toolbar, R.string.error_backup, Snackbar.LENGTH_LONG).show();

                // In case it's still running
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                return;
            }
        }

        // Passes 0 as the type and this as the progress listener, so onProgressMessage updates the
        // spinner text during the upload.
        driveHelper.startBackup(activity, this, 0)
                .addOnSuccessListener(success -> {
                    if (!isAdded()) {
                        return;
                    }

                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    if (success) {
                        Snackbar.make(toolbar, R.string.backup_successfully, Snackbar.LENGTH_SHORT).show();
                        updateGoogleDriveBackupDate();
                        loadDriveBackupDates();
                    } else {
                        // A stored authorization exception means Drive needs user consent. Its
                        // intent is started with request code 3, and RESULT_OK for that code in
                        // onActivityResult runs this backup again.
                        if(driveHelper.authException != null) {
                            activity.startActivityForResult(driveHelper.authException.getIntent(), 3);
                        } else {
                            // Show errors from export method
                            StringBuilder errorStringBuilder = new StringBuilder();
                            for(String error : driveHelper.getErrors()) {
                                errorStringBuilder.append(error).append(" | ");
                            }
                            Snackbar.make(toolbar, errorStringBuilder.toString(), Snackbar.LENGTH_LONG).show();
                        }
                    }

                }).addOnFailureListener(e -> {
            if(!isAdded()) {
                return;
            }

            Logger.logException(tag, "Backup to Google Drive failed!", e);
            Logger.error(tag, Log.getStackTraceString(e));

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            Snackbar.make(toolbar, R.string.failed_to_create_upload_backup, Snackbar.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onProgressMessage(String progressUpdate) {
        // DriveBackupManager calls this during backup or restore; both paths create progressDialog
        // before the call that passes this as the listener.
        progressDialog.setMessage(progressUpdate);
    }

    /**
     * User clicked Restore Backup!
     */
    private void startRestore() {
        // Reached after confirmation and permission checks, and dispatches on the key saved by the
        // last click. The Dropbox restore passes 1 for both trailing arguments and ignores
        // restoreType; local and Drive restores use the restoreType picked in the sheet.
        if (selectedPrefKey.equals(driveRestorePref.getKey())) {
            startDriveRestore();
        } else if (selectedPrefKey.equals(dropboxRestorePref.getKey())) {
            dropboxRestoreTask = new DropboxBackupTask(activity, this, 1, 1);
            dropboxRestoreTask.execute();
        } else {
            Logger.debug(tag, "StartRestore Local!");
            if (selectedPrefKey.equals(localRestorePref.getKey())) {
                startLocalRestore(restoreType);
            }
        }
    }

    private void startDriveRestore() {
        // A fresh Drive service is built on every restore; a null result is treated as not signed
        // in and ends before any dialog opens.
        driveHelper = BackupHelper.createDriveService(activity);
        if (driveHelper == null) {
            Logger.error(tag, "Cant start restore of backup. User is not signed in.");
            Snackbar.make(toolbar, R.string.error_log_in, Snackbar.LENGTH_LONG).show();
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.restore_started));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        driveHelper.startRestore(activity, this, restoreType)
                .addOnSuccessListener(success -> {
                    if (!isAdded()) {
                        return;
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (success) {
                        settingsHelper.setBackupRestored(true);
                        // A restore can succeed and still report per-item errors; these are listed
                        // in a dialog whose answer onDialogButton handles under
                        // "dialog_completed_with_errors".
                        if (driveHelper.getErrors().size() > 0) {
                            // Show dialog with errors from restore.
                            PermissionInfoDialog dialog = ReminderTools.createRestoreErrorDialog(this,
                                    driveHelper.getErrors());
                            dialog.setListener(this);
                            dialog.show(requireFragmentManager(), "dialog_completed_with_errors");
                        } else {
                            // Show snackbar indicating complete success
                            Snackbar.make(toolbar, R.string.restore_successfully, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(toolbar, "Restore not successfully!", Snackbar.LENGTH_LONG).show();
                    }
                }).addOnFailureListener(e -> {
                    Logger.logException(tag, "Restore from Google Drive failed!", e);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Snackbar.make(toolbar, "Restore not successfully!", Snackbar.LENGTH_LONG).show();
                });

    }

    /**
     * Starts a local backup unless a backup or restore is already running.
     */
    private void startLocalBackup() {
        // The check covers both local backup and restore, because they share localBackupTask.
        if (localBackupTask != null && localBackupTask.getStatus() != AsyncTask.Status.FINISHED) {
            Snackbar.make(toolbar, "A Backup/Restore is already running! Retry in a few seconds.", Snackbar.LENGTH_SHORT).show();
        } else {
            // The activity is passed through a WeakReference, so the task does not keep it
            // reachable. The execute arguments are 0, 0 here and 1 plus the backup type for a
            // restore.
            localBackupTask = new BackupTask(new WeakReference<>(activity), this, true);
            localBackupTask.execute(0, 0);
        }
    }

    /**
     * Public, unlike startLocalBackup. backupType becomes the second execute argument; when it
     * comes from the sheet, it is 1 for automatic and 0 for manual.
     */
    public void startLocalRestore(int backupType) {
        Logger.debug(tag, "LocalBackupRestore: " + localBackupTask);
        if (localBackupTask != null
                && localBackupTask.getStatus() != AsyncTask.Status.FINISHED) {
            Snackbar.make(toolbar, "A Backup/Restore is already running! Retry in a few seconds.", Snackbar.LENGTH_SHORT).show();
        } else {
            localBackupTask = new BackupTask(new WeakReference<>(activity), this, true);
            localBackupTask.execute(1, backupType);
        }
    }

/***************************************************
 * Overridden Methods
 *****************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            // Request code 3 matches the consent intent started from startDriveBackup; RESULT_OK
            // runs the backup again, and any other result does nothing.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // Start Backup again.
                    startDriveBackup();
                }
                break;

            // Code 999 carries a Drive authorization result that is read as in onSignInResult. A
            // read failure or a cancel disables the Drive backup preference and marks both Drive
            // preferences as not activated.
            case 999:
                if(resultCode == Activity.RESULT_OK) {
                    try {
                        onDriveAuthorized(Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(result));
                    } catch (ApiException e) {
                        Logger.logException(tag, "Google Drive request scope failed!", e);
                        driveBackupPref.setEnabled(false);
                        driveBackupPref.setSummary(R.string.not_activated);
                        driveRestorePref.setSummary(R.string.not_activated);
                    }
                } else {
                    // Login canceled
                    driveBackupPref.setEnabled(false);
                    driveBackupPref.setSummary(R.string.not_activated);
                    driveRestorePref.setSummary(R.string.not_activated);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 0 is the storage request from checkStoragePermissionAndBackup or the rationale
        // dialog and repeats its load-dates-or-backup choice. Code 1 is the restore request from
        // requestRestorePermissions.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (datesNotLoaded) {
                        updateAutomaticBackupDates();
                        datesNotLoaded = false;
                    } else {
                        //Backup
                        startLocalBackup();
                    }
                } else {
                    // The user disabled the requested permission, and don't show permission request, show information how to enable it in settings.
                    showPermissionSnackbar(toolbar, R.string.no_permission_given_backup);
                }
                break;
            }
            // Only a storage denial blocks the restore; contacts and location denials are logged,
            // and the restore still starts. Example: READ_CONTACTS denied with
            // WRITE_EXTERNAL_STORAGE granted still reaches startRestore. An empty result also
            // leaves allGranted true.
            case 1: {
                boolean allGranted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Logger.warn(tag, "Backup/Restore: READ_CONTACTS permission was denied!!");
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Logger.warn(tag, "Backup/Restore: ACCESS_FINE_LOCATION permission was denied!!");
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            allGranted = false;
                            showPermissionSnackbar(toolbar, R.string.no_permission_given_backup);
                        }
                    }
                }
                if (allGranted)
                    startRestore();
            }
        }
    }


    @Override
    public void onResume() {
        // Refreshes the backup summaries each time the screen returns, for example after the
        // settings screen has changed a backup location or a cloud setting.
        super.onResume();
        refreshDropboxStatus();
        updateLocalBackupLocation();
        updateAutomaticBackupDates();
        checkDropboxBackupDate();
        if(settingsHelper.isGoogleDriveEnabled()) {
            GoogleDriveAuth.authorizeDrive(activity, this, signInLauncher);
        } else {
            // Else updateGoogleDriveBackupDate is called after drive is authenticated!
            updateGoogleDriveBackupDate();
        }
        updateGoogleDriveStatus();
    }

    @Override
    public void onStop() {
        // Cancels only the two Dropbox lookups that are still pending or running; transfer and
        // local backup tasks are not cancelled here.
        if(dropboxDateTask != null && ((dropboxDateTask.getStatus() == AsyncTask.Status.PENDING)
                || dropboxDateTask.getStatus() == AsyncTask.Status.RUNNING))
            dropboxDateTask.cancel(true);
        if(dropboxBackupTask != null && ((dropboxBackupTask.getStatus() == AsyncTask.Status.PENDING)
                || dropboxBackupTask.getStatus() == AsyncTask.Status.RUNNING))
            dropboxBackupTask.cancel(true);
        super.onStop();
    }

/******************
 * DialogCallbacks
 ******************/

    @Override
    public void onDialogResult(String dialogTag, int which) {
        // Handle all dialog callback.
        switch (dialogTag) {
            // Make sure this button was clicked.
            case "dlgPermissionInfoWriteExternalStorage":
                // Requests with code 0 so the answer follows the same path in
                // onRequestPermissionsResult as a direct request; other buttons do nothing.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
                break;
        }
    }

    @Override
    public void onDialogButton(String dialogTag, int which) {
        // Handle all callbacks of confirmation dialogs.
        switch (dialogTag) {
            // Each restore confirmation calls requestRestorePermissions on the positive button;
            // startRestore then picks the source from selectedPrefKey, not from this tag.
            case "d_ays_restore_local":
                // Make sure this button was clicked.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    requestRestorePermissions();
                }
                break;
            case "d_ays_restore_google_drive":
                // Make sure this button was clicked.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    requestRestorePermissions();
                }
                break;
            case "dialog_completed_with_errors":
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Sets the restored flag again after the error list is acknowledged;
                    // startDriveRestore has already set it on success.
                    settingsHelper.setBackupRestored(true);
                }
                break;
            case "d_ays_restore_dropbox":
                // Make sure this button was clicked.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    requestRestorePermissions();
                }
                break;
        }
    }

}
