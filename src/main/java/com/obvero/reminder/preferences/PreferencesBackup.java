package com.obvero.reminder.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obvero.reminder.R;
import com.obvero.reminder.SelectSDCardTutorial;
import com.obvero.reminder.cloud.DropBoxApi;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.BackupPathHelper;
import com.obvero.reminder.helper.COLFiles;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.io.File;
import java.util.List;

/**
 * Activity to change preferences for Backup or Restore
 *
 */

@SuppressWarnings("deprecation")
public class PreferencesBackup extends AppCompatPreferenceActivity implements
        Preference.OnPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /** Variables **/
    private COLTools tools;
    private COLLog log;
    private COLFiles files;
    private SwitchPreference prefGoogleDriveEnable;
    private SwitchPreference prefDropBoxEnable;
    private ListPreference prefSDCardSelection;
    private COLPreferences pref;
    private String[] selectionSDCardsEntries;
    private String[] selectingSDCardsValues;
    private DropBoxApi dropBoxApi;
    private GoogleApiClient mGoogleApiClient;

    /** Request Codes **/
    private final int RC_DOCUMENTFILE_LOLLIPOP = 0;
    private final int RC_TUTORIAL = 2;
    private final int RC_CHOOSE_ACCOUNT = 3;
    private final int RESOLVE_CONNECTION_REQUEST_CODE = 4;

    // View Elements
    private Toolbar toolbar;
    private ListPreference automaticUploadFrequency;
    private SwitchPreference automaticUpload;
    private boolean isAutomaticUploadEnabledOnStart;

    private boolean returningFromDropBoxSignIn = false;

    private final String TAG = "PreferencesBackup";

    /**
     * Order matters here. Language and theme are set before super.onCreate, and pref must exist
     * before the summaries are filled. The automatic-upload state is snapshotted last so
     * checkAndStartUploadTask can tell whether it was switched on during this visit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set language and theme
        tools = new COLTools(this);
        tools.setLanguageAndTheme(getBaseContext(), this);
        log = new COLLog(this);
        files = new COLFiles(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_preferences);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.backup_settings));
        ab.setDisplayHomeAsUpEnabled(true);
        pref = new COLPreferences(this);
        addPreferencesFromResource(R.xml.preference_backup);

        // Setup Google Drive Switch
        prefGoogleDriveEnable = (SwitchPreference) findPreference(getApplicationContext().getString(R.string.P_GOOGLE_DRIVE_ENABLED));
        prefGoogleDriveEnable.setOnPreferenceChangeListener(this);
        prefDropBoxEnable = (SwitchPreference) findPreference(getApplicationContext().getString(R.string.P_DROPBOX_ENABLED));
        prefDropBoxEnable.setOnPreferenceChangeListener(this);
        prefSDCardSelection = (ListPreference) findPreference(getString(R.string.P_SD_CARD_SELECTION));
        prefSDCardSelection.setOnPreferenceChangeListener(this);
        // Needs prefSDCardSelection assigned above, since this sets its entries, summary and
        // enabled state.
        fillPrefSDCardSelectionOptions();
        automaticUploadFrequency = (ListPreference) findPreference(getString(R.string.P_AUTOMATIC_UPLOAD_FREQUENCY));
        setAutomaticUploadFrequencySummary(pref.getAutomaticUploadFrequency());
        automaticUploadFrequency.setOnPreferenceChangeListener(this);
        automaticUpload = (SwitchPreference) findPreference(getString(R.string.P_AUTOMATIC_UPLOAD));
        automaticUpload.setOnPreferenceChangeListener(this);
        // Must follow the assignment of automaticUpload, which receives the summary.
        setAutomaticUploadSummary();
        isAutomaticUploadEnabledOnStart = pref.isAutomaticUpload();
    }

    /**
     * The summary shows the database size and the combined .media and .thumb size. Integer
     * division truncates: a 2,500,000-byte database gives 2441 Kb, which is at least 1024, so it
     * shows as "2 Mb".
     */
    private void setAutomaticUploadSummary(){
        BackupPathHelper backupPathHelper = new BackupPathHelper(this);
        // Get Size of DB
        long dbSizeKb = new File(backupPathHelper.getUriDB().toString()).length() / 1024;
        // A missing database file has length 0, so the size then reads "0 Kb".
        String dbSize;
        if (dbSizeKb >= 1024){
            dbSize = dbSizeKb / 1024 + " Mb";
        }else{
            dbSize = dbSizeKb + " Kb";
        }
        // Get Size of thumbnails and media
        long size = getFolderSize(new File(backupPathHelper.getUriInternalSDCard().toString() + "/.media")) / 1024;
        // Each folder is converted to Kb separately, so each drops its own remainder below 1024
        // bytes before the sum.
        size += getFolderSize(new File(backupPathHelper.getUriInternalSDCard().toString() + "/.thumb")) / 1024;
        String sizeString;
        if (size >= 1024){
            sizeString = String.format(getString(R.string.images_up_to), size / 1024) + " Mb";
        }else{
            sizeString = String.format(getString(R.string.images_up_to), size) + " Kb";
        }
        automaticUpload.setSummary(String.format(getString(R.string.filesize_is), dbSize + " / " + sizeString));
    }

    /**
     * Returns the total bytes of all files under folder, recursing into subdirectories. A null
     * path, a missing path or a directory whose listing fails counts as 0. A plain file returns
     * its own length.
     */
    public static long getFolderSize(File folder) {
        long length = 0;
        if (folder != null) {
            if (folder.isDirectory()) {
                // Get the list of children folders
                if (folder.listFiles() != null) {
                    File[] files = folder.listFiles();
                    // Loop through them and calcuate the size.
                    for (File file : files) {
                        length += getFolderSize(file);
                    }
                }
            } else {
                length = folder.length();
            }
        }
        return length;
    }

    /**
     * The flag is set when Dropbox is switched on. The token request repeats once, on the first
     * resume after sign-in began, and then the flag is cleared.
     */
    @Override
    protected void onResume() {
        if (returningFromDropBoxSignIn){
            dropBoxApi.getOAuth2Token();
            returningFromDropBoxSignIn = false;
        }
        super.onResume();
    }

    /**
     * Runs the upload check before leaving. The Up button does the same in onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {
        checkAndStartUploadTask();
        super.onBackPressed();
    }

    /**
     * Add Locations to list. If no additional SD-Cards are found, disable the Preference
     */
    private void fillPrefSDCardSelectionOptions(){
        // Slot 0 of both arrays is always internal memory with value "0". Before Lollipop the
        // arrays are one longer than the card list: two card paths give three slots. From Lollipop
        // on there is at most one external slot. KitKat is treated as having no extra cards.
        final List<String> listSDCards;
        // On Kit-Kat no additional SD-Card is offered
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
            listSDCards = null;
        // Else search for the SD-Card paths
        }else{
            listSDCards = COLTools.getSdCardPaths(this, false);
        }
        if (listSDCards == null) {
            // With no card list, the one-slot arrays are left unset and the preference is
            // disabled, so no choice can be made.
            selectionSDCardsEntries = new String[1];
            selectingSDCardsValues = new String[1];
            prefSDCardSelection.setSummary("Only found 1 using internal path is " + Environment.getExternalStorageDirectory());
            prefSDCardSelection.setEnabled(false);
        } else {
            int slots = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? Math.min(listSDCards.size(), 1) + 1 : listSDCards.size() + 1;
            selectionSDCardsEntries = new String[slots];
            selectingSDCardsValues = new String[slots];
            selectionSDCardsEntries[0] = getString(R.string.internal_memory) + "\n" + Environment.getExternalStorageDirectory().toString();
            selectingSDCardsValues[0] = "0";
            // From Lollipop on, only one external entry, value "1", is offered. Older versions
            // list every path found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !listSDCards.isEmpty()){
                COLTools tools = new COLTools(this);
                selectionSDCardsEntries[1] = getString(R.string.external_sdcard) + tools.getExternalSDCardPath();
                selectingSDCardsValues[1] = "1";
            }else{
                getAllSDCards(listSDCards);
            }
            prefSDCardSelection.setEntries(selectionSDCardsEntries);
            prefSDCardSelection.setEntryValues(selectingSDCardsValues);
            prefSDCardSelection.setEnabled(true);
            prefSDCardSelection.setDefaultValue("0");
            // A null stored value and "0" both show internal memory.
            if (prefSDCardSelection.getValue() != null && !prefSDCardSelection.getValue().equals("0")) {
               prefSDCardSelection.setSummary(R.string.external_sdcard);
            }else{
                prefSDCardSelection.setSummary(R.string.internal_memory);
            }
        }
    }

    /**
     * Put the found SD-Card paths into the Settings Entries and Values
     * @param listSDCards List
     */
    private void getAllSDCards(List<String> listSDCards){
        // Filling starts at slot 1 so slot 0 keeps internal memory, and values run from "1" to
        // "n". The arrays must hold at least size + 1 slots.
        if (listSDCards != null && listSDCards.size() > 0){
            int count = 1;
            for (String path : listSDCards){
                log.i(TAG, "SD-Card Path " + count + ": " + path);
                if (count > 0){
                    selectionSDCardsEntries[count] = "External SD-Card " + count + ":\n" + path;
                    selectingSDCardsValues[count] = String.valueOf(count);
                }
                count += 1;
            }
        }
    }

    /**
     * Check if automatic upload is enabled and start Task
     */
    private void checkAndStartUploadTask(){
        // A periodic upload needs Google Drive, automatic upload and a frequency other than "0".
        // Otherwise a one-off upload runs only if automatic upload is on now and was off when the
        // screen opened, or was switched on during this visit.
        if (pref.isGoogleDriveEnabled() && pref.isAutomaticUpload() && !pref.getAutomaticUploadFrequency().equals("0")){
            tools.startUploadTaskPeriodic();
        }else if(pref.isAutomaticUpload() && !isAutomaticUploadEnabledOnStart){
            tools.startUploadTaskOneOff();
        }
    }

    /**
     * Add the Up - Button for the Action Bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so nothing reaches super.
        switch (item.getItemId()) {
            case android.R.id.home:
                checkAndStartUploadTask();
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        return true;
    }

    /**
     * Results are routed by request code, so the RC_ constants and RESOLVE_CONNECTION_REQUEST_CODE
     * must stay distinct.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_DOCUMENTFILE_LOLLIPOP:
                if (resultCode == Activity.RESULT_OK) {
                    // The granted folder permission is persisted. Cancelling resets the selection
                    // to internal memory, and other result codes leave it unchanged.
                    files.takeUriPermission(data.getData());
                    prefSDCardSelection.setSummary(R.string.external_sdcard);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    prefSDCardSelection.setValue("0");
                }
                break;
            case RC_TUTORIAL:
                // The tutorial's result code is ignored, and the folder picker opens after it on
                // Lollipop and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, RC_DOCUMENTFILE_LOLLIPOP);
                }
                break;
            case RC_CHOOSE_ACCOUNT:
                // The account is stored before the client is built because setAccountName reads it
                // back from pref. Any result other than OK unchecks the Drive switch.
                if (resultCode == Activity.RESULT_OK) {
                    // Store the chosen account
                    Bundle bundle = data.getExtras();
                    if (bundle != null && bundle.containsKey("authAccount")) {
                        pref.setAccountMail(bundle.getString("authAccount"));
                        log.i(TAG, bundle.getString("authAccount"));
                        log.i(TAG, bundle.getString("accountType"));
                        // Create the API client for the chosen account and bind it to an instance variable.
                        // We use this instance as the callback for connection and connection failures.
                        mGoogleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(Drive.API)
                            .addScope(Drive.SCOPE_APPFOLDER)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .setAccountName(pref.getAccountMail())
                            .build();
                        mGoogleApiClient.connect();
                    }
                } else {
                    prefGoogleDriveEnable.setChecked(false);
                }
                break;
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Relies on mGoogleApiClient having been built in the account branch above.
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    /**
     * Returning true lets the new value be saved. Any preference not handled here returns false,
     * and its change is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean state = false;
        if (preference.equals(prefSDCardSelection)){
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                // On KitKat the warning dialog is shown, yet the new value is still accepted.
                showDialog(0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // "1" opens the tutorial, which leads to the folder picker. "0" gives up the
                // persisted folder permission.
                if (newValue.equals("1")) {
                    showInfoDialog();
                } else if(newValue.equals("0")){
                    prefSDCardSelection.setSummary("Internal Memory");
                    files.releasePersistableUriPermission();
                }
            }
            state = true;
        }else if (preference.equals(automaticUploadFrequency)){
            setAutomaticUploadFrequencySummary((String) newValue);
            state = true;
        }else if (preference.equals(automaticUpload)){
            // Switching off cancels the periodic task at once. Switching on clears the snapshot so
            // that leaving the screen starts an upload.
            if (!(Boolean) newValue)
                tools.cancelUploadTaskPeriodic();
            else{
                isAutomaticUploadEnabledOnStart = false;
            }
            state = true;
        }else if (preference.equals(prefDropBoxEnable)){
            log.i(TAG, "DropBox Preference clicked with state: " + ((SwitchPreference) preference).isChecked());
            dropBoxApi = new DropBoxApi(this);
            // Switching off drops the stored Dropbox keys. Switching on sets the flag before
            // sign-in starts so onResume can continue it.
            if ((boolean) newValue == false){
                pref.clearDropBoxKeys();
            }else{
                returningFromDropBoxSignIn = true;
                dropBoxApi.getOAuth2Token();
            }
            state = true;
        }else if (preference.equals(prefGoogleDriveEnable)){
            log.i(TAG, "Google Drive Preference clicked with before state: " + newValue);
            if ((boolean) newValue){
                // The account picker opens only when no account is stored. Switching off clears
                // the account, so the next enable asks again.
                if (pref.getAccountMail().length() == 0){
                    try {
                        startActivityForResult(AccountPicker.newChooseAccountIntent(null, null,
                                new String[]{"com.google"}, true, null, null, null, null),
                                RC_CHOOSE_ACCOUNT);
                    } catch (ActivityNotFoundException ex) {
                        log.e(TAG, "No activity found for AccountPicker", ex);
                        Snackbar.make(toolbar, "No Google Accounts available?", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }else{
                pref.setAccountMail("");
                tools.cancelUploadTaskPeriodic();
            }
            state = true;
        }
        return state;
    }

    /**
     * A value not found among the entry values falls back to the first entry's label.
     */
    private void setAutomaticUploadFrequencySummary(String value) {
        int index = 0;
        for (int count = 0; count < automaticUploadFrequency.getEntryValues().length; count ++){
            if (automaticUploadFrequency.getEntryValues()[count].equals(value)) {
                index = count;
                break;
            }
        }
        automaticUploadFrequency.setSummary(automaticUploadFrequency.getEntries()[index]);
    }

    /**
    * Start the tutorial Activity which leads user through setting up a selection of a SD-Card
    */
    private void showInfoDialog(){
        Intent intent = new Intent(this, SelectSDCardTutorial.class);
        startActivityForResult(intent, RC_TUTORIAL);
    }

    /**
     * The same warning dialog is built for every id, and it is only requested through
     * showDialog(0).
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
        dialog_builder.setTitle(R.string.warning)
        .setMessage(R.string.warning_kit_kat_external_sd_card)
        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return dialog_builder.create();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        log.i(TAG, "Google Api Client is connected!");
    }

    @Override
    public void onConnectionSuspended(int i) {
        log.i(TAG, "Google Api Client Connection is suspended!");
    }

    /**
     * If a resolution exists, the resolution screen is launched, and a successful result
     * reconnects through RESOLVE_CONNECTION_REQUEST_CODE. Without one, Play services shows its own
     * error dialog.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Called whenever the API client fails to connect.
        if (connectionResult.hasResolution()) {
            log.e(TAG, "GoogleDrive Connection Failed with Error Code  " + connectionResult.getErrorCode());
            if (connectionResult.getErrorMessage() != null){
                log.e(TAG, "GoogleDrive Connection Failed with " + connectionResult.getErrorMessage());
            }
            // try to resolve the connection problem
            try {
                connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                log.e(TAG, "Unable to resolve, message user appropriately");
            }
        } else {
            // show the localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, RESOLVE_CONNECTION_REQUEST_CODE).show();
        }
        log.e(TAG, "GoogleDrive Connection Failed with Error Code  " + connectionResult.getErrorCode());
    }
}
