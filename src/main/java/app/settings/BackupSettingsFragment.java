/*
 * Runs the backup settings screen, which covers the local backup folder, the Google Drive and
 * Dropbox switches and automatic upload. onCreatePreferences builds the helpers, inflates the XML
 * and binds the preferences, and it registers the Drive result launcher. The shared-preference
 * listener is active only between onResume and onPause, and it dispatches each switch change to a
 * sign-in flow or a work cancellation. Drive sign-in goes Firebase, then onFirebaseAuth, then
 * authorizeDrive, then handleGoogleDriveResult, then onDriveAuthorized. Dropbox sign-in is
 * finished in onResume by way of dropboxSignInPending. Folder pickers return through
 * onActivityResult request codes, and onPause applies the upload schedule.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.work.WorkManager;

import com.obvero.reminder.R;
import com.obvero.reminder.SelectSDCardTutorial;
import com.obvero.reminder.settings.SettingsActivity;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.contacts.BackupHelper;
import app.contacts.FileUtils;
import app.contacts.ReminderTools;

import app.common.GoogleDriveAuth;
import app.common.ReminderPreferences;

import app.backup.DropboxManager;

import java.io.File;
import java.util.List;

import logging.Logger;

/**
 * Implements GoogleDriveAuth.AuthCallback, so each Firebase sign-in and Drive authorization step
 * reports back through the callbacks below.
 */
public class BackupSettingsFragment extends PreferenceFragmentCompat implements GoogleDriveAuth.AuthCallback {

    private final String tag = BackupSettingsFragment.class.getSimpleName();
    private FileUtils sdCardManager;
    private ActivityResultLauncher<Intent> signInLauncher;
    Preference localBackupLocationPreference;

    /**
     * These two values are the entry values of the SD card ListPreference, and they are compared
     * against both getSdCardSelection() and sdCardPreference.getValue().
     */
    private final String internalStorageKey = "0";
    private final String externalStorageKey = "1";
    ListPreference sdCardPreference;

    SwitchPreference googleDrivePreference;
    SwitchPreference dropboxPreference;
    ListPreference uploadFrequencyPreference;
    SwitchPreference autoUploadPreference;
    private ReminderTools storagePaths;
    private ReminderPreferences appPreferences;
    private SettingsActivity settingsActivity;
    private DropboxManager dropboxHelper;
    /**
     * This flag is snapshotted in bindPreferences and cleared by the listener when automatic
     * upload is switched on. applyAutoUploadMode reads it to decide whether uploadBackup(0) runs.
     */
    private boolean autoUploadEnabled;
    /**
     * Set when Dropbox authentication leaves the app. onResume uses it to finish the sign-in
     * exactly once and then resets it.
     */
    private boolean dropboxSignInPending = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The host is assumed to be SettingsActivity, because its toolbar anchors every Snackbar
        // in this class.
        settingsActivity = (SettingsActivity) getActivity();
        appPreferences = new ReminderPreferences(settingsActivity);
        storagePaths = new ReminderTools(settingsActivity);
        sdCardManager = new FileUtils(settingsActivity);


        // The helpers must exist before this point, because bindPreferences reads sdCardManager
        // and appPreferences. The launcher is registered while the fragment is still being
        // created, which registerForActivityResult requires.
        setPreferencesFromResource(R.xml.preference_backup, rootKey);
        bindPreferences();

        // Launcher for the Google Drive authorization result
        signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    ActivityResult activityResult = result;
                    handleGoogleDriveResult(activityResult);
                });
    }

    /**
     * On RESULT_OK, the AuthorizationResult is pulled from the returned intent and handed to
     * onDriveAuthorized. An ApiException or any other result code shows the login error and
     * unchecks the Drive switch, which persists false.
     */
    private void handleGoogleDriveResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                AuthorizationResult authResult = Identity.getAuthorizationClient(settingsActivity).getAuthorizationResultFromIntent(result.getData());
                onDriveAuthorized(authResult);
            } catch (ApiException e) {
                Logger.error(tag, "Google Drive request scope failed!", e);
                Snackbar.make(settingsActivity.toolbar, getString(R.string.error_log_in), Snackbar.LENGTH_LONG)
                        .setTextColor(MaterialColors.getColor(settingsActivity.toolbar, R.attr.colorError)).show();
                googleDrivePreference.setChecked(false);
            }
        } else {
            Snackbar.make(settingsActivity.toolbar, getString(R.string.error_log_in), Snackbar.LENGTH_LONG)
                    .setTextColor(MaterialColors.getColor(settingsActivity.toolbar, R.attr.colorError)).show();
            googleDrivePreference.setChecked(false);
        }
    }

    /**
     * Sign-out needs no UI change here.
     */
    @Override
    public void onSignedOut() {
    }

    /**
     * The result itself is not read; authorization only triggers the optional wipe of the Drive
     * app folder.
     */
    @Override
    public void onDriveAuthorized(AuthorizationResult authorizationResult) {
        clearAppDataFolder();
    }

    /**
     * The message prefers the credential exception and falls back to the Firebase task exception.
     * For example, an exception with message "timeout" gives "<error_log_in>: timeout". With
     * neither present, only the title is shown.
     */
    @Override
    public void onCredentialError(GetCredentialException e, Task task) {
        // This is the error-handling implementation for the AuthCallback interface
        String errorTitle = getString(R.string.error_log_in);
        String errorMessage = errorTitle;
        if (e != null) {
            errorMessage = errorTitle + ": " + e.getMessage();
            Logger.error(tag, "Error sign in to Google " + e.getMessage());
            Logger.error(tag, Log.getStackTraceString(e));
        } else if (task != null && task.getException() != null) {
            Logger.error(tag, "Error sign in to Firebase " + task.getException().getMessage());
            Logger.error(tag, Log.getStackTraceString(task.getException()));
            errorMessage = errorTitle + ": " + task.getException().getMessage();
        }
        Snackbar.make(settingsActivity.toolbar, errorMessage, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Clearing credentials fails silently on this screen.
     */
    @Override
    public void onClearError(ClearCredentialException e) {

    }


    /**
     * Unchecking the switch persists false. If the listener is registered, that change reaches
     * onGoogleDriveToggled, which cancels the upload work.
     */
    @Override
    public void onAuthorizationError(Exception e) {
        googleDrivePreference.setChecked(false);
        Snackbar.make(settingsActivity.toolbar, R.string.error_log_in, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The user and mode are ignored. Any successful Firebase sign-in continues straight to Drive
     * authorization through the same launcher.
     */
    @Override
    public void onFirebaseAuth(FirebaseUser currentUser, GoogleDriveAuth.SignInMode mode) {
        // After the Firebase sign-in, authorize Drive
        GoogleDriveAuth.authorizeDrive(settingsActivity, this, signInLauncher);
    }

    /**
     * A Firebase user is needed before Drive scopes are requested. Without one, signIn runs first
     * and authorization resumes in onFirebaseAuth.
     */
    private void requestGoogleSignIn() {
        Logger.debug(tag, "Requesting sign-in");
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // Not signed in to Firebase yet
            GoogleDriveAuth.signIn(settingsActivity, this);
        } else {
            // Already signed in, authorize Drive
            GoogleDriveAuth.authorizeDrive(settingsActivity, this, signInLauncher);
        }
    }

    /**
     * The wipe runs only when the isClearAppDataFolder flag is set. Deletion is asynchronous, and
     * the flag is reset only when deleteAllFiles reports true. A false result or a failure leaves
     * it set, so the next authorization tries again.
     */
    private void clearAppDataFolder() {
        if (!appPreferences.isClearAppDataFolder()) {
            return;
        }
        Logger.warn(tag, "Clearing app data folder!");

        // The fragment is captured once so the listeners can reach its private tag and
        // preferences.
        BackupSettingsFragment fragment = this;
        BackupHelper.createDriveService(settingsActivity).deleteAllFiles()
                .addOnSuccessListener(deleted -> {
                    if (deleted) {
                        Logger.warn(fragment.tag, "Successfully cleared the app data folder!");
                        // Reset the preference
                        fragment.appPreferences.setClearAppDataFolder(false);
                    }
                })
                .addOnFailureListener(e -> {
                    Logger.error(fragment.tag, "Clearing app data folder failure!");
                    Logger.error(fragment.tag, Log.getStackTraceString(e));
                });


    }

    /**
     * Builds the two-choice internal/SD list used below API 30. A null path list disables the
     * preference and shows the internal path in the summary instead.
     */
    private void loadSdCardOptions() {
        List<String> cacheLocations = ReminderTools.getExternalCacheDirPaths(settingsActivity, false);

        if (cacheLocations == null) {
            sdCardPreference.setSummary("Only found 1 using internal path is " + Environment.getExternalStorageDirectory());
            sdCardPreference.setEnabled(false);
            return;
        }
        String[] entries = new String[2];
        String[] values = new String[2];

        entries[0] = getString(R.string.internal_memory) + "\n" + Environment.getExternalStorageDirectory().toString();
        values[0] = internalStorageKey;

        // This local ReminderTools shadows the storagePaths field. It is used only to render the
        // backup folder path in the SD entry.
        ReminderTools storagePaths = new ReminderTools(settingsActivity);
        entries[1] = getString(R.string.external_sdcard) + storagePaths.getBackupFolderPath();
        values[1] = externalStorageKey;

        sdCardPreference.setEntries(entries);
        sdCardPreference.setEntryValues(values);
        sdCardPreference.setEnabled(true);

        // The summary follows the stored value: null or "0" shows internal memory, and any other
        // value such as "1" shows external SD card.
        sdCardPreference.setDefaultValue(internalStorageKey);
        if (sdCardPreference.getValue() == null) {
            sdCardPreference.setSummary(R.string.internal_memory);
        } else if (!sdCardPreference.getValue().equals(internalStorageKey)) {
            sdCardPreference.setSummary(R.string.external_sdcard);
        } else {
            sdCardPreference.setSummary(R.string.internal_memory);
        }

    }

    /**
     * Results come back to onActivityResult under code 5. The initial URI is added only when one
     * is known, so a null argument opens the picker at its default location.
     */
    public void openSdCardPicker(Uri uriToLoad) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        if (uriToLoad != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uriToLoad);
        }

        startActivityForResult(intent, 5);
    }

    // Total size in bytes of a file or of all files in a folder
    public static long getFolderSize(File filePath) {
        // Recurses through directories and sums file lengths. A null path or an unlistable
        // directory counts as 0. For example, a folder holding files of 1000 and 500 bytes and a
        // subfolder with a 200-byte file returns 1700.
        if (filePath == null) return 0L;

        long size = 0;

        if (filePath.isDirectory()) {
            if (filePath.listFiles() == null) return 0L;
            for (File file : filePath.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = filePath.length();
        }

        return size;
    }


// ----------------------------------------
// OnSharedPreferenceChangeListener
// ----------------------------------------

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                // Dispatches on the changed key. Keys not listed here, such as the local backup
                // location, are ignored.
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equals(getString(R.string.P_GOOGLE_DRIVE_ENABLED))) {
                        onGoogleDriveToggled();
                    } else if (key.equals(getString(R.string.P_DROPBOX_ENABLED))) {
                        onDropboxToggled();
                    } else if (key.equals(getString(R.string.P_AUTOMATIC_UPLOAD_FREQUENCY))) {
                        uploadFrequencyPreference.setSummary(uploadFrequencyPreference.getEntry());
                    } else if (key.equals(getString(R.string.P_AUTOMATIC_UPLOAD))) {
                        // Turning automatic upload on clears autoUploadEnabled, so
                        // applyAutoUploadMode will call uploadBackup(0) on pause. Turning it off
                        // cancels the unique work named googleDriveUploadTask.
                        if (appPreferences.isAutomaticUpload()) {
                            autoUploadEnabled = false;
                        } else {
                            WorkManager.getInstance(settingsActivity).cancelUniqueWork("googleDriveUploadTask");
                        }
                    } else if (key.equals(getString(R.string.P_SD_CARD_SELECTION))) {
                        onSdCardSelectionChanged();
                    }
                }

                // ----------------------------------------
                // SD card selection handler
                // ----------------------------------------
                private void onSdCardSelectionChanged() {
                    // Choosing "1" opens the SD card tutorial with code 1, and onActivityResult
                    // then chains to the tree picker. Choosing "0" resets the summary and releases
                    // the persisted folder permission.
                    if (appPreferences.getSdCardSelection().equals(externalStorageKey)) {
                        Intent i = new Intent(settingsActivity, SelectSDCardTutorial.class);
                        startActivityForResult(i, 1);
                    } else if (appPreferences.getSdCardSelection().equals(internalStorageKey)) {
                        sdCardPreference.setSummary("Internal Memory");
                        sdCardManager.releasepersistedPermission();
                    }
                }

                // ----------------------------------------
                // Dropbox: enabled/disabled
                // ----------------------------------------
                private void onDropboxToggled() {
                    // A new DropboxManager is built on every toggle and kept in the field, because
                    // onResume needs the same instance to restore the credential.
                    Logger.debug(tag, "DropBox Preference clicked with state: " +
                            dropboxPreference.isChecked());

                    dropboxHelper = new DropboxManager(settingsActivity);

                    if (dropboxPreference.isChecked()) {

                        // An existing credential keeps Dropbox enabled without a new login.
                        // Otherwise authentication starts, and onResume finishes it.
                        if (!dropboxHelper.hasCredential()) {
                            // New sign-in required
                            dropboxSignInPending = true;
                            dropboxHelper.startAuthentication();
                        }

                    } else {
                        // Turning Dropbox OFF
                        appPreferences.clearDropboxKey();
                    }
                }

                // ----------------------------------------
                // Google Drive: enabled/disabled
                // ----------------------------------------
                private void onGoogleDriveToggled() {

                    // Checking starts the Google sign-in chain. Unchecking only cancels the
                    // googleDriveUploadTask work and keeps the Firebase session.
                    Logger.debug(tag, "Google Drive Preference clicked: " +
                            googleDrivePreference.isChecked());

                    if (googleDrivePreference.isChecked()) {
                        requestGoogleSignIn();
                    } else {
                        WorkManager.getInstance(settingsActivity)
                                .cancelUniqueWork("googleDriveUploadTask");
                    }
                }
            };

    /**
     * Called when leaving the screen to apply the automatic upload settings.
     */
    private void applyAutoUploadMode() {
        // The first matching rule wins. With Drive enabled, automatic upload on and a frequency
        // other than "0", uploadBackup(1) runs. Otherwise, with automatic upload on and
        // autoUploadEnabled false, uploadBackup(0) runs. For example, Drive off with automatic
        // upload just switched on gives uploadBackup(0).
        if (appPreferences.isGoogleDriveEnabled() && appPreferences.isAutomaticUpload() && !appPreferences.getAutomaticUploadFrequency().equals("0")) {
            storagePaths.uploadBackup(1);
            return;
        }

        if (appPreferences.isAutomaticUpload() && !autoUploadEnabled) {
            storagePaths.uploadBackup(0);
        }
    }


    private void updateFileSizeSummary() {

        // Sizes use integer division, so they truncate. For example, 3,500,000 bytes gives 3417
        // Kb, and since that is at least 1024 it becomes 3 Mb.
        long databaseBytes = new File(BackupHelper.getDatabaseUri(settingsActivity).toString()).length();
        long databaseSize = databaseBytes / 1024;
        String sizeUnit = " Kb";

        if (databaseSize >= 1024) {
            // convert it to mb
            sizeUnit = " Mb";
            databaseSize = databaseSize / 1024;
        }


        String uploadSize;

        long imageSize;
        // Above API 29, media is measured in the app's "media" subdirectory, otherwise in ".media"
        // under the external backup path. ".thumb" under the external backup path is added in both
        // cases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            imageSize = getFolderSize(FileUtils.getOrCreateSubdirectory(settingsActivity, "media")) / 1024;
        } else {
            imageSize = getFolderSize(new File(BackupHelper.getExternalBackupUri().toString() + "/.media")) / 1024;
        }

        imageSize += getFolderSize(new File(BackupHelper.getExternalBackupUri().toString() + "/.thumb")) / 1024;
        String imageSizeUnit = "Kb";

        // Images of 1024 Kb or more switch to Mb. The Mb branch omits the space before the unit,
        // while the Kb branch includes it.
        if (imageSize >= 1024) {
            imageSizeUnit = "Mb";
            imageSize = imageSize / 1024;
            uploadSize = databaseSize + sizeUnit + " / " + getString(R.string.images_up_to, imageSize) + imageSizeUnit;
        } else {
            uploadSize = databaseSize + sizeUnit + " / " + getString(R.string.images_up_to, imageSize) + " " + imageSizeUnit;
        }


        // The size summary sits on the automatic upload switch, giving the database size followed
        // by the image size.
        autoUploadPreference.setSummary(getString(R.string.filesize_is, uploadSize));
    }

    /**
     * Shows one of two local-location preferences by API level. Above API 29 it keeps the
     * tree-picker entry, and otherwise it keeps the internal/SD list. It then binds the upload
     * preferences and snapshots autoUploadEnabled.
     */
    private void bindPreferences() {
        PreferenceCategory localBackupCat = findPreference(getString(R.string.local_backup));
        localBackupLocationPreference = findPreference(getString(R.string.P_LOCAL_BACKUP_LOCATION));
        sdCardPreference = (ListPreference) findPreference(getString(R.string.P_SD_CARD_SELECTION));

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (localBackupCat != null) {
                localBackupCat.removePreference(sdCardPreference);
            }
            if (localBackupLocationPreference != null) {
                // The permission read here only feeds the initial summary. The click listener
                // reads it again at click time, so the picker opens at whatever folder is
                // persisted then.
                UriPermission persistedPermission = sdCardManager.getPersistedPermission();
                localBackupLocationPreference.setOnPreferenceClickListener(preference -> {
                    Uri currentUriToLoad = null;
                    UriPermission currentPermission = sdCardManager.getPersistedPermission();
                    if (currentPermission != null) {
                        currentUriToLoad = currentPermission.getUri();
                    }
                    openSdCardPicker(currentUriToLoad);
                    return true;
                });

                updateLocalBackupSummary(persistedPermission);
            }
        } else {
            if (localBackupCat != null) {
                localBackupCat.removePreference(localBackupLocationPreference);
            }
            // This runs only on the older-API path, where sdCardPreference stays in the screen.
            loadSdCardOptions();
        }
        googleDrivePreference = (SwitchPreference) findPreference(getString(R.string.P_GOOGLE_DRIVE_ENABLED));
        dropboxPreference = (SwitchPreference) findPreference(getString(R.string.P_DROPBOX_ENABLED));
        uploadFrequencyPreference = (ListPreference) findPreference(getString(R.string.P_AUTOMATIC_UPLOAD_FREQUENCY));
        if (uploadFrequencyPreference != null) {
            uploadFrequencyPreference.setSummary(uploadFrequencyPreference.getEntry());
        }
        autoUploadPreference = (SwitchPreference) findPreference(getString(R.string.P_AUTOMATIC_UPLOAD));
        updateFileSizeSummary();

        // Captures the state at screen entry. applyAutoUploadMode compares against it when
        // leaving.
        autoUploadEnabled = appPreferences.isGoogleDriveEnabled() && appPreferences.isAutomaticUpload();
    }

    /**
     * With no persisted folder, the summary is blank; otherwise it shows the location derived from
     * the permission URI.
     */
    private void updateLocalBackupSummary(UriPermission persistedPermission) {
        if (persistedPermission == null) {
            localBackupLocationPreference.setSummary("");
        } else {
            localBackupLocationPreference.setSummary(ReminderTools.getBackupLocation(persistedPermission.getUri()));
        }
    }

    /**
     * Only delegates, because setup happens in onCreatePreferences.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Code 1 chains the tutorial into the tree picker (code 2). Code 2 stores or reverts the SD
     * choice, and code 5 stores the folder picked in openSdCardPicker. Code 999 handles a Drive
     * authorization like handleGoogleDriveResult, but without a Snackbar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Back from SelectSDCardTutorial, let the user pick the SD card folder
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(i, 2);
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the returned intent is taken to carry the chosen tree URI.
                sdCardManager.persistUri(data.getData());
                sdCardPreference.setSummary(R.string.external_sdcard);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Going back to "0" writes the preference. The listener is not registered while
                // the picker is open, so the summary and persisted permission are reset here.
                sdCardPreference.setValue(internalStorageKey);
                sdCardPreference.setSummary("Internal Memory");
                sdCardManager.releasepersistedPermission();
            }
        } else if (requestCode == 5) {
            // Only data is checked, not the result code. A cancelled picker returns no data, so
            // the stored folder and summary stay unchanged.
            if (data != null) {
                sdCardManager.persistUri(data.getData());
                updateLocalBackupSummary(sdCardManager.getPersistedPermission());
                Logger.debug(tag, "URL selected: " + data.getData());
            }
        } else if (requestCode == 999) {
            // Google Drive authorization result
            if (resultCode == Activity.RESULT_OK) {
                try {
                    AuthorizationResult authResult = Identity
                            .getAuthorizationClient(settingsActivity)
                            .getAuthorizationResultFromIntent(data);

                    onDriveAuthorized(authResult);
                } catch (ApiException e) {
                    Logger.error(tag, "Google Drive request scope failed!", e);
                    googleDrivePreference.setChecked(false);
                }

            } else {
                googleDrivePreference.setChecked(false);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed before applyAutoUploadMode runs, so changes made while away do
        // not reach it. Upload scheduling is reapplied every time the screen pauses.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        applyAutoUploadMode();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before the Dropbox check on purpose. When restoreCredential
        // fails, setChecked(false) persists the change, the listener runs onDropboxToggled, and
        // that clears the stored Dropbox key.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        if (dropboxSignInPending) {
            boolean restored = dropboxHelper.restoreCredential();
            if (!restored) {
                dropboxPreference.setChecked(false);
            }
            dropboxSignInPending = false;
        }
    }

}
