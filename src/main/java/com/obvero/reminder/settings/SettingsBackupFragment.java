/*
 * Backs the backup settings screen. It chooses where backups are stored (internal memory or an SD
 * card), toggles Google Drive and Dropbox, and controls automatic upload. onCreate loads the
 * preference XML and fills the lists and summaries. onResume registers the change listener and
 * finishes a pending Dropbox sign-in, and onPause unregisters the listener and schedules uploads.
 * The listener routes each changed key to a handler, and several handlers launch activities whose
 * results return through onActivityResult, where one result can start the next step. The flags
 * returningFromDropBoxSignIn and isAutomaticUploadEnabledOnStart carry state between these
 * callbacks.
 */
package com.obvero.reminder.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;

import com.obvero.reminder.R;
import com.obvero.reminder.SelectSDCardTutorial;
import com.obvero.reminder.cloud.DropBoxApi;
import com.obvero.reminder.dialogs.YesNoDialog;
import com.obvero.reminder.helper.BackupPathHelper;
import com.obvero.reminder.helper.COLFiles;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.io.File;
import java.util.List;

public class SettingsBackupFragment extends PreferenceFragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private COLPreferences pref;
    private SettingsActivity activity;
    private COLLog log;
    private final String TAG = SettingsBackupFragment.class.getSimpleName();
    private COLTools tools;
    /**
     * Request codes that onActivityResult switches on. The Drive resolution code is shared by the
     * Play Services error dialog, connection resolution and the connect retry.
     */
    private static final int RC_CHOOSE_ACCOUNT = 1;
    private static final int RESOLVE_CONNECTION_REQUEST_CODE = 2;
    private static final int RC_TUTORIAL = 3;
    private static final int RC_DOCUMENT_FILE_LOLLIPOP = 4;
    private COLFiles files;
    /**
     * The automatic-upload setting as read in setGUIElement. checkAndStartUploadTask compares
     * against it to detect a switch turned on during this visit.
     */
    private boolean isAutomaticUploadEnabledOnStart;
    private String [] selectingSDCardsValues, selectionSDCardsEntries;
    /**
     * Set when the Dropbox switch is turned on, so the next onResume re-reads the token.
     */
    private boolean returningFromDropBoxSignIn = false;
    private String dropBoxApiToken;
    private DropBoxApi dropBoxApi;
    private GoogleApiAvailability googleApiAvailability;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stored values of the SD card list. "0" is internal memory and "1" is the single external
     * card used from Lollipop on; before Lollipop, cards take "1", "2" and so on.
     */
    private final String INTERNAL_MEMORY = "0";
    private final String EXTERNAL_MEMORY = "1";
    ListPreference lpSDCardSelection,lpAutomaticUploadFrequency;
    SwitchPreference spDropBox, spGoogleDrive,spAutomaticUpload;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (SettingsActivity) getActivity();
        log = new COLLog(activity);
        pref = new COLPreferences(activity);
        tools = new COLTools(activity);
        files = new COLFiles(activity);
        googleApiAvailability = GoogleApiAvailability.getInstance();
        addPreferencesFromResource(R.xml.preference_backup);
        setGUIElement();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits change handling to the time the
        // screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        // Checks the token after returning from the Dropbox flow, and an empty token turns the
        // switch off again. Clearing the flag makes later resumes skip this check.
        if (returningFromDropBoxSignIn) {
            dropBoxApiToken = dropBoxApi.getOAuth2Token();
            if (dropBoxApiToken.equals("")){
                spDropBox.setChecked(false);
            }
            returningFromDropBoxSignIn=false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        // Runs after unregistering, so upload scheduling uses the settings as they stand when the
        // user leaves the screen.
        checkAndStartUploadTask();
    }

    private void setGUIElement() {
        lpSDCardSelection = (ListPreference) findPreference(getString(R.string.P_SD_CARD_SELECTION));
        fillPrefSDCardSelectionOptions();
        spGoogleDrive = (SwitchPreference) findPreference(getString(R.string.P_GOOGLE_DRIVE_ENABLED));
        spDropBox = (SwitchPreference) findPreference(getString(R.string.P_DROPBOX_ENABLED));
        lpAutomaticUploadFrequency = (ListPreference) findPreference(getString(R.string.P_AUTOMATIC_UPLOAD_FREQUENCY));
        lpAutomaticUploadFrequency.setSummary(lpAutomaticUploadFrequency.getEntry());
        spAutomaticUpload = (SwitchPreference) findPreference(getString(R.string.P_AUTOMATIC_UPLOAD));
        setAutomaticUploadSummary();
        // Captured once here, before any listener runs, as the baseline for the one-off upload
        // decision.
        isAutomaticUploadEnabledOnStart = pref.isAutomaticUpload();
    }

    private void fillPrefSDCardSelectionOptions() {
        List<String> SDCardPaths;
        // On API 19 card paths are not looked up, so the list offers no choice and is disabled.
        if (Build.VERSION.SDK_INT == 19) {
            SDCardPaths = null;
        } else {
            SDCardPaths = COLTools.getSdCardPaths(activity, false);
        }
        if (SDCardPaths == null) {
            selectionSDCardsEntries = new String[1];
            selectingSDCardsValues = new String[1];
            lpSDCardSelection.setSummary("Only found 1 using internal path is " + Environment.getExternalStorageDirectory());
            lpSDCardSelection.setEnabled(false);
            return;
        }
        // Slot 0 is internal memory, plus one slot per card path; from Lollipop on at most one.
        int slots = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Math.min(SDCardPaths.size(), 1) + 1 : SDCardPaths.size() + 1;
        // Example: before Lollipop, two card paths give 3 slots. From Lollipop, two paths give 2
        // slots, and no paths give 1 slot, internal only.
        selectionSDCardsEntries = new String[slots];
        selectingSDCardsValues = new String[slots];
        selectionSDCardsEntries[0] = getString(R.string.internal_memory)+"\n" + Environment.getExternalStorageDirectory().toString();
        selectingSDCardsValues[0] = INTERNAL_MEMORY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !SDCardPaths.isEmpty()) {
            COLTools tools = new COLTools(activity);
            // From Lollipop only one external entry is shown. It is labelled with the path from
            // getExternalSDCardPath rather than with one from the scanned list.
            selectionSDCardsEntries[1] = getString(R.string.external_sdcard) + tools.getExternalSDCardPath();
            selectingSDCardsValues[1] = EXTERNAL_MEMORY;
        } else {
            // Before Lollipop, each scanned path fills its own slot from 1 upward. From Lollipop
            // with an empty list, this call adds nothing.
            getAllSDCards(SDCardPaths);
        }
        lpSDCardSelection.setEntries(selectionSDCardsEntries);
        lpSDCardSelection.setEntryValues(selectingSDCardsValues);
        lpSDCardSelection.setEnabled(true);
        lpSDCardSelection.setDefaultValue(INTERNAL_MEMORY);
        // A missing value, as on first use before any choice is stored, counts as internal memory.
        if (lpSDCardSelection.getValue() == null || lpSDCardSelection.getValue().equals(INTERNAL_MEMORY)) {
            lpSDCardSelection.setSummary(R.string.internal_memory);
        } else {
            lpSDCardSelection.setSummary(R.string.external_sdcard);

        }
    }

    private void setAutomaticUploadSummary(){
        BackupPathHelper helper = new BackupPathHelper(activity);
        String summary;
        // Sizes are kept in whole kilobytes and switch to Mb at 1024 Kb using integer division.
        // For example, a 2,621,440-byte database is 2560 Kb and shows as 2 Mb.
        long db = new File(helper.getUriDB().toString()).length() / 1024;
        if (db>=1024){
            summary = db / 1024 + " Mb";
        } else {
            summary = db + " Kb";
        }
        // Image size adds the .media and .thumb folders under the internal path. Each folder is
        // truncated to Kb separately before the two are summed.
        long images = getFolderSize(new File(helper.getUriInternalSDCard().toString()+"/.media")) / 1024;
        images = images + getFolderSize(new File(helper.getUriInternalSDCard().toString()+"/.thumb")) / 1024;
        if (images>=1024){
            summary = summary + " / "+ getString(R.string.images_up_to,images/1024) +"Mb";
        } else {
            summary = summary + " / "+ getString(R.string.images_up_to,images) + " Kb";
        }
        spAutomaticUpload.setSummary(getString(R.string.filesize_is,summary));
    }

    /**
     * Recursively adds file lengths under a directory. A plain file returns its own length, while
     * a null argument or a directory that cannot be listed adds 0.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        if (f != null) {
            if (f.isDirectory()) {
                if (f.listFiles() != null) {
                    for (File file : f.listFiles()) {
                        size += getFolderSize(file);
                    }
                }
            } else {
                size = f.length();
            }
        }
        return size;
    }

    private void checkAndStartUploadTask() {
        // Periodic upload needs Drive on, automatic upload on and a frequency other than "0".
        // Otherwise a one-off upload runs only when automatic upload is on now but was off at the
        // baseline.
        if (pref.isGoogleDriveEnabled() && pref.isAutomaticUpload()
                && !pref.getAutomaticUploadFrequency().equals("0")) {
            tools.startUploadTaskPeriodic();
        } else if (pref.isAutomaticUpload() && !isAutomaticUploadEnabledOnStart) {
            //Automatic Upload was not enabled on start but is enabled now,
            //so start one oneOff upload
            tools.startUploadTaskOneOff();
        }
    }

    private void getAllSDCards(List<String> SDCardPaths) {
        if (SDCardPaths != null) {
            if (SDCardPaths.size() > 0) {
                // Numbering starts at 1 because slot 0 always holds the internal memory entry.
                int i = 1;
                for (String path : SDCardPaths) {
                    log.i(TAG, "SD-Card Path " + i + ": " + path);
                    if (i > 0) {
                        selectionSDCardsEntries[i] = "External SD-Card " + i + ":\n" + path;
                        selectingSDCardsValues[i] = String.valueOf(i);
                    }
                    i++;
                }
            }
        }
    }


    /**
     * Dispatches on the preference key, comparing it against each key string from resources.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals(SettingsBackupFragment.this.getString(R.string.P_GOOGLE_DRIVE_ENABLED))) {
                googleDriveChanged();
            } else if (key.equals(SettingsBackupFragment.this.getString(R.string.P_DROPBOX_ENABLED))) {
                dropBoxChanged();
            } else if (key.equals(SettingsBackupFragment.this.getString(R.string.P_AUTOMATIC_UPLOAD_FREQUENCY))) {
                SettingsBackupFragment.this.lpAutomaticUploadFrequency.setSummary(lpAutomaticUploadFrequency.getEntry());
            } else if (key.equals(SettingsBackupFragment.this.getString(R.string.P_AUTOMATIC_UPLOAD))) {
                // Turning automatic upload on resets the baseline so that onPause counts it as
                // newly enabled. Turning it off cancels the periodic task at once.
                if (SettingsBackupFragment.this.pref.isAutomaticUpload()){
                    //Set local variable to false if enabled because enabling Automatic Upload will enabling a oneOff Upload
                    isAutomaticUploadEnabledOnStart = false;
                } else {
                    tools.cancelUploadTaskPeriodic();
                }
            } else if (key.equals(SettingsBackupFragment.this.getString(R.string.P_SD_CARD_SELECTION))) {
                checkSDCardSelection();
            }
        }

        private void checkSDCardSelection() {
            // On API 19 only a warning dialog is shown; the Lollipop branch below does not apply
            // there.
            if (Build.VERSION.SDK_INT == 19) {
                YesNoDialog yesNoDialog = YesNoDialog.newInstance();
                yesNoDialog.setTitle(SettingsBackupFragment.this.getString(R.string.warning));
                yesNoDialog.setMessage(SettingsBackupFragment.this.getString(R.string.warning_kit_kat_external_sd_card));
                yesNoDialog.setPositiveButton(SettingsBackupFragment.this.getString(android.R.string.ok));
                yesNoDialog.show(SettingsBackupFragment.this.getFragmentManager(), String.valueOf(0));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Choosing external starts the tutorial, whose result leads on to the folder
                // picker in onActivityResult. Choosing internal releases the stored folder
                // permission.
                if (SettingsBackupFragment.this.pref.getSDCardSelection().equals(EXTERNAL_MEMORY)) {
                    Intent intent = new Intent(SettingsBackupFragment.this.activity, SelectSDCardTutorial.class);
                    SettingsBackupFragment.this.startActivityForResult(intent, RC_TUTORIAL);
                } else if (SettingsBackupFragment.this.pref.getSDCardSelection().equals(INTERNAL_MEMORY)) {
                    SettingsBackupFragment.this.lpSDCardSelection.setSummary("Internal Memory");
                    SettingsBackupFragment.this.files.releasePersistableUriPermission();
                }
            }
        }

        private void dropBoxChanged() {
            log.i(TAG, "DropBox Preference clicked with state: " + spDropBox.isChecked());
            dropBoxApi = new DropBoxApi(activity);
            if (spDropBox.isChecked()) {
                // The flag makes the next onResume fetch the token again and turn the switch off
                // if the token is still empty.
                returningFromDropBoxSignIn=true;
                dropBoxApiToken = dropBoxApi.getOAuth2Token();
            } else {
                pref.clearDropBoxKeys();
            }
        }

        private void googleDriveChanged() {
            log.i(TAG, "Google Drive Preference clicked: " + spGoogleDrive.isChecked());
            // Unchecking clears the account and cancels the periodic upload. A Play Services error
            // that the user can resolve shows its dialog first, and an error they cannot resolve
            // falls through to the account check.
            if (spGoogleDrive.isChecked()) {
                int confirmCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
                if (confirmCode != ConnectionResult.SUCCESS
                        && googleApiAvailability.isUserResolvableError(confirmCode)) {
                    googleApiAvailability.getErrorDialog(activity, confirmCode, RESOLVE_CONNECTION_REQUEST_CODE).show();
                } else if (pref.getAccountMail().length() == 0) {
                    try {
                        String[] accountTypes = new String[]{"com.google"};
                        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
                        startActivityForResult(intent, RC_CHOOSE_ACCOUNT);
                    } catch (ActivityNotFoundException ex) {
                        log.e(TAG, "No activity found for AccountPicker", ex);
                        Snackbar.make(activity.toolbar, "No Google Accounts available?", Snackbar.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Clearing the stored account makes the picker open again the next time the switch
                // is turned on.
                pref.setAccountMail("");
                tools.cancelUploadTaskPeriodic();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Handles the folder-tree picker result. On OK the chosen tree's permission is kept
            // and the summary shows the SD card; on cancel the selection reverts to internal
            // memory.
            case RC_DOCUMENT_FILE_LOLLIPOP:
                if (resultCode == Activity.RESULT_OK) {
                    files.takeUriPermission(data.getData());
                    lpSDCardSelection.setSummary(R.string.external_sdcard);
                } else if  (resultCode == Activity.RESULT_CANCELED) {
                    lpSDCardSelection.setValue(INTERNAL_MEMORY);
                }
                break;
            case RC_CHOOSE_ACCOUNT:
                // Only an OK result carrying an account name stores the account and builds the
                // Drive client with the app-folder scope, and the client is not connected here.
                // Any other result code turns the Drive switch off.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null){
                        if (bundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                            pref.setAccountMail(bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
                            log.i(TAG, bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
                            log.i(TAG, bundle.getString(AccountManager.KEY_ACCOUNT_TYPE));
                            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                                    .addApi(Drive.API)
                                    .addScope(Drive.SCOPE_APPFOLDER)
                                    .addConnectionCallbacks(this)
                                    .addOnConnectionFailedListener(this)
                                    .setAccountName(pref.getAccountMail())
                                    .build();
                        }
                    }
                } else {
                    spGoogleDrive.setChecked(false);
                }
                break;
            // On OK the connection is retried with the client built after the account was chosen.
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    mGoogleApiClient.connect();
                }
                break;
            // The tutorial's result code is ignored, so returning from it always opens the
            // document-tree picker on Lollipop and later.
            case RC_TUTORIAL:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(i, RC_DOCUMENT_FILE_LOLLIPOP);
                }
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        log.i(TAG, "Google Api Client is connected!");
    }

    @Override
    public void onConnectionSuspended(int i) {
        log.i(TAG, "Google Api Client Connection is suspended!");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Errors with a resolution start it with the shared request code, so a successful result
        // reconnects through onActivityResult. Other errors show the Play Services error dialog.
        if (connectionResult.hasResolution()) {
            log.e(TAG, "GoogleDrive Connection Failed with Error Code  " + connectionResult.getErrorCode());
            if (connectionResult.getErrorMessage() != null) {
                log.e(TAG, "GoogleDrive Connection Failed with " + connectionResult.getErrorMessage());
            }
            try {
                connectionResult.startResolutionForResult(activity, RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                log.e(TAG, "Unable to resolve, message user appropriately");
            }
        } else {
            googleApiAvailability.getErrorDialog(activity, connectionResult.getErrorCode(), RESOLVE_CONNECTION_REQUEST_CODE).show();
        }
        log.e(TAG, "GoogleDrive Connection Failed with Error Code  " + connectionResult.getErrorCode());
    }
}
