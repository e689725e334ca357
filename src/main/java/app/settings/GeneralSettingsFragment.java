/*
 * Backs the general settings screen by wiring the language list, debug-log sending, history
 * clean-up days and warning-reset preferences, and by reacting to stored preference changes.
 * Picking a language flows from the shared-preference listener into startLanguageDownload. That
 * method either recreates the activity at once or asks Play split install for the language, then
 * tracks the session through the install listener and shows a progress sheet until recreation.
 * Sending a log mails the log file, while the Firebase sign-in and upload callbacks can upload it
 * instead and fall back to mail on failure. Both listeners are registered in onResume and removed
 * in onPause, so changes made while paused are not observed.
 */
package app.settings;

import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.common.DebugLogUploader;
import app.common.GoogleDriveAuth;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.Locale;
import java.util.Set;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import logging.Logger;
import sheets.ProgressBottomSheet;

public class GeneralSettingsFragment extends PreferenceFragmentCompat implements DebugLogUploader.UploadCallback, GoogleDriveAuth.AuthCallback {
    private static final String TAG = "b0";

    /**
     * Host activity captured in onCreatePreferences; its toolbar anchors every snackbar, and it is
     * recreated to apply a new language.
     */
    private SettingsActivity settingsActivity;
    private ListPreference languagePreference;
    private Preference sendLogPreference;
    private Preference cleanUpDaysPreference;
    private ReminderPreferences appSettings;
    /**
     * Set when the user taps the send-log preference; onFirebaseAuth only acts while it is true
     * and clears it only after starting an upload.
     */
    private boolean sendingDebugLog = false;

    //region Language Downloads
    private SplitInstallStateUpdatedListener installStateListener;
    /**
     * Id of the install session started by startLanguageDownload; the install listener ignores
     * updates for any other session, and the id stays 0 until a request succeeds.
     */
    private int languageSessionId = 0;
    /**
     * Created on the first DOWNLOADING update, then dismissed and cleared once the language is
     * INSTALLED, so a later download gets a fresh sheet.
     */
    private ProgressBottomSheet progressSheet;
    private SplitInstallManager splitInstallManager;

    private void startLanguageDownload() {
        // Called from preferenceChangeListener when the language key changes; the flag is set
        // before either branch, so it holds whether the activity is recreated now or after the
        // install finishes.
        appSettings.setLanguageChanged(true);
        languagePreference.setSummary(appSettings.getLocale().getDisplayLanguage());

        // Installed languages are compared by bare language code, e.g. "de", so a language already
        // present skips the download and the activity is recreated immediately.
        Set<String> installedModules = splitInstallManager.getInstalledLanguages();
        if (installedModules.contains(appSettings.getLocale().getLanguage())) {
            Logger.info(TAG, "Language " + appSettings.getLocale().getLanguage() + " already downloaded. No need to download!");
            settingsActivity.recreate();
            return;
        }

        Logger.info(TAG, "Preparing to download language " + appSettings.getLocale().getLanguage());
        SplitInstallRequest installRequest = SplitInstallRequest.newBuilder()
                .addLanguage(Locale.forLanguageTag(appSettings.getLocale().getLanguage()))
                .build();
        // The session id only becomes known on success; progress updates arriving before it is
        // stored fail the listener's session check and are dropped.
        splitInstallManager.startInstall(installRequest)
                .addOnSuccessListener(sessionId -> {
                    languageSessionId = sessionId;
                    Logger.info(TAG, "Language Install Request Success, downloading now language!");
                })
                .addOnFailureListener(exception -> {
                    Logger.error(TAG, "Language Error downloading additional Language!");
                    // The failure is cast to SplitInstallException to read its error code. An
                    // active-session limit and a network error each get their own message, and any
                    // other code is logged with its value and shown a generic message.
                    switch (((SplitInstallException) exception).getErrorCode()) {
                        case SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED:
                            Logger.warn(TAG, "Language is already downloading!");
                            Snackbar.make(settingsActivity.toolbar, "Already downloading! Please wait.", Snackbar.LENGTH_LONG).show();
                            break;
                        case SplitInstallErrorCode.NETWORK_ERROR:
                            Logger.error(TAG, "Language Network Error, no network to download language!");
                            Snackbar.make(settingsActivity.toolbar, R.string.network_activity_no_connectivity, Snackbar.LENGTH_LONG).show();
                            break;
                        default:
                            Logger.error(TAG, "COLREMINDER Language Not handled error! Error Code: " + ((SplitInstallException) exception).getErrorCode());
                            Snackbar.make(settingsActivity.toolbar, "Problem downloading Language. Please contact us at support@app.example!", Snackbar.LENGTH_LONG).show();
                    }
                    Logger.error(TAG, Log.getStackTraceString(exception));
                });
    }

    /**
     * Codes stored as the language preference value; position i pairs with entry i of
     * R.array.languages, which onCreatePreferences sets as the display entries.
     */
    private CharSequence[] getLanguageCodes() {
        return new CharSequence[]{
                "",
                "af", //Afrikaans
                "sq", //Shqip - Albanian
                "ar", //اللغة العربية - Arabic
                "bs", //Bosanski - Bosnian
                "bg", //Български – Bulgarian
                "ca", //Català, valencià - Catalan
                Locale.CHINESE.toString(), //中文 - Chinese
                "hr", //Hrvatski - Croatian
                "cs", //Český jazyk - Czech
                "da", //Dansk - Danish
                "nl", //Nederlands, Vlaams - Dutch
                Locale.ENGLISH.toString(), //English - English
                "eo", //Esperanto - Esperanto
                "fi", //Suomi - Finnish
                Locale.FRENCH.toString(), //Français - French
                "ka", //ქართული - Georgian
                Locale.GERMAN.toString(), //Deutsch - German
                "el", //Ελληνικά - Greek
                "ht", //Kreyòl ayisyen - Haitian
                "he", //עברית - Hebrew
                "hi", //हिन्दी - Hindi
                "hu", //Magyar, Hungarian
                Locale.ITALIAN.toString(), //Italiano - Italian
                Locale.JAPANESE.toString(), //日本語 - Japanese
                Locale.KOREAN.toString(), //한국어 - Korean
                "lv", //Latviešu - Latvian
                "lt", //Lietuvių - Lithuanian
                "mk", //Македонски јазик - Macedonian
                "nb", //Norsk bokmål - Norwegian
                "fa", //فارسی - Persian
                "pl", //Polski - Polish
                "pt", //Português - Portuguese
                "ro", //Română - Romanian
                "ru", //Pусский язык - Russian
                "sr", //Српски - Serbian
                "sk", //Slovenčina - Slovak
                "sl", //Slovenščina - Slovenian
                "es", //Español - Spanish
                "sw", //Swahili - Swahili
                "sv", //Svenska - Swedish
                "ta", //தமிழ் - Tamil
                "tr", //Türkçe - Turkish
                "uk", //Українська - Ukrainian
                "vi", //Tiếng Việt - Vietnamese
                "yi" //ייִדיש - Yiddish
        };
    }

    private void registerInstallListener() {
        // Receives state changes for every session of the manager. Only DOWNLOADING and INSTALLED
        // for the tracked session act, and other statuses are just logged.
        installStateListener = state -> {
            if (state.sessionId() != languageSessionId) return;

            switch (state.status()) {
                case SplitInstallSessionStatus.DOWNLOADING:
                    Logger.info(TAG, "Downloading Language.");
                    showLanguageProgress(state);
                    break;
                case SplitInstallSessionStatus.INSTALLED:
                    Logger.info(TAG, "Language is successfully downloaded and installed!");
                    if (progressSheet != null) {
                        progressSheet.dismiss();
                        progressSheet = null;
                    }
                    // Recreating applies the newly installed language; any progress sheet is
                    // dismissed before that.
                    settingsActivity.recreate();
                    break;
                default:
                    Logger.info(TAG, "Language State: " + state.status());
            }
        };
        // Called from onResume, so splitInstallManager must already have been created by
        // onCreatePreferences.
        splitInstallManager.registerListener(installStateListener);
    }

    private void showLanguageProgress(SplitInstallSessionState state) {
        Logger.info(TAG, "Language Downloaded " + state.bytesDownloaded() + "bytes of total bytes: " + state.totalBytesToDownload());
        if (progressSheet == null) {
            Logger.info(TAG, "Language Showing BottomSheetDialog");
            // The session's byte counts are narrowed to int for the sheet's progress and maximum.
            // The maximum is fixed when the sheet is created, and later updates only move the
            // progress.
            progressSheet = ProgressBottomSheet.newInstance("Downloading " + appSettings.getLocale().getDisplayLanguage(), (int) state.bytesDownloaded(), (int) state.totalBytesToDownload());
            progressSheet.show(settingsActivity.getSupportFragmentManager(), "Progress");
        } else {
            progressSheet.setProgress((int) state.bytesDownloaded());
        }
    }

    /**
     * Runs from onPause; both null guards and the IllegalArgumentException catch turn a failed
     * unregister into a logged warning instead of a crash.
     */
    private void unregisterInstallListener() {
        if (splitInstallManager == null) {
            Logger.warn(TAG, "Language Can't unregister SplitInstallStateUpdatedListener: SplitInstallManager was null!");
            return;
        }

        if (installStateListener == null) {
            Logger.warn(TAG, "Language Can't unregister SplitInstallStateUpdatedListener: SplitInstallStateUpdatedListener was null!");
            return;
        }

        try {
            splitInstallManager.unregisterListener(installStateListener);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Receiver not registered. So no unregister possible!");
            Logger.warn(TAG, Log.getStackTraceString(e));
        }
    }
    //endregion

    //region Sending Logs
    @Override
    public void onSignedOut() {
        // not needed here
    }

    @Override
    public void onDriveAuthorized(AuthorizationResult authResult) {
        // not needed here
    }

    private void sendLogByMail() {
        sendLogEmail(null);
    }

    /**
     * A null file means Logger's default "DebugLog.txt" file; onUploadError passes the file whose
     * upload failed instead.
     */
    private void sendLogEmail(File f) {
        if (f == null) {
            f = Logger.getLogFile(settingsActivity, "DebugLog.txt");
        }

        // The file is shared as a FileProvider content URI under the app's provider authority, so
        // the receiving mail app can read it through that URI.
        Uri u = FileProvider.getUriForFile(settingsActivity, "com.obvero.reminder.provider", f);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {"info@app.example"};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        sendIntent.putExtra(Intent.EXTRA_STREAM, u);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug Log File");
        // A chooser lets the user pick the app to send with; the recipient, subject and attachment
        // are pre-filled.
        startActivity(Intent.createChooser(sendIntent, "Send Debug Log"));
    }

    @Override
    public void onUploadSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        Snackbar.make(settingsActivity.toolbar, "Successfully uploaded the logs. Thanks for your help!", Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onUploadError(Exception e, File f) {
        // Upload failure falls back to mailing the same file, so the log can still be delivered.
        Logger.error(TAG, "Error on upload: " + e.getMessage());
        Snackbar.make(settingsActivity.toolbar, "Error on upload. Sending it via Mail!", Snackbar.LENGTH_LONG).show();
        sendLogEmail(f);
    }
    //endregion

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference XML must be inflated before the findPreference lookups below; a lookup
        // that finds nothing only logs the missing preference.
        setPreferencesFromResource(R.xml.preference_general, rootKey);

        settingsActivity = (SettingsActivity) getActivity();
        appSettings = new ReminderPreferences(settingsActivity);

        languagePreference = (ListPreference) findPreference(getString(R.string.P_LANGUAGE));
        if (languagePreference != null) {
            // Values and display entries are set separately, so both arrays must have the same
            // length and order.
            languagePreference.setEntryValues(getLanguageCodes());
            languagePreference.setEntries(R.array.languages);
            languagePreference.setSummary(appSettings.getLocale().getDisplayName());
        } else Logger.error(TAG, "ListPreference Language was null!");

        sendLogPreference = findPreference("SendDebugLog");
        if (sendLogPreference != null) {
            sendLogPreference.setOnPreferenceClickListener(preference -> {
                // Marks the pending send before mailing, so a later onFirebaseAuth callback knows
                // to upload the log.
                sendingDebugLog = true;
                sendLogByMail();
                return true;
            });
            updateDebugLogSummary();
        } else Logger.error(TAG, "Send Log Preference was null!");

        cleanUpDaysPreference = findPreference(getString(R.string.P_CLEAN_UP_DAYS_INT));
        if (cleanUpDaysPreference != null) {
            // Summary is the stored day count, a space, then the day_s string, e.g. 30 gives "30 "
            // plus that unit; the change listener rebuilds it the same way.
            cleanUpDaysPreference.setSummary(appSettings.getCleanUpDays() + " " + getString(R.string.day_s));
            cleanUpDaysPreference.setOnPreferenceClickListener(preference -> {
                showCleanUpDaysDialog();
                return true;
            });
        } else Logger.error(TAG, "History Clean Up Days Preference was null!");

        Preference showWarnings = findPreference("showWarningMessages");
        if (showWarnings != null) {
            showWarnings.setOnPreferenceClickListener(preference -> {
                appSettings.enableSoundWarning();
                Toast.makeText(settingsActivity, R.string.warning_messages_will_be_shown_again, Toast.LENGTH_LONG).show();
                return true;
            });
        }

        // Created last, but still before onResume registers the install listener on it.
        splitInstallManager = SplitInstallManagerFactory.create(settingsActivity);
    }

    private void updateDebugLogSummary() {
        // Appends the current log path in parentheses, so the user sees where the log is written;
        // the debug-key branch of the change listener also refreshes it.
        sendLogPreference.setSummary(getString(R.string.send_debug_log_summary) + " (" + Logger.getLogPath() + ")");
    }

    private void showCleanUpDaysDialog() {
        // The picker allows 1 to 999 days and starts at the stored value. Only OK writes the
        // picked value, and cancel leaves the setting unchanged.
        LinearLayout numberPickerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.number_picker_one_element, null);
        NumberPicker daysPicker = numberPickerLayout.findViewById(R.id.npSpinner);
        daysPicker.setFocusable(true);
        daysPicker.setFocusableInTouchMode(true);
        daysPicker.setMaxValue(999);
        daysPicker.setMinValue(1);
        daysPicker.setValue(appSettings.getCleanUpDays());

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(settingsActivity);
        alertDialogBuilder.setTitle(R.string.clean_up_days);
        alertDialogBuilder.setView(numberPickerLayout);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, id) -> appSettings.setCleanUpDays(daysPicker.getValue()));
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel());
        alertDialogBuilder.create().show();
    }

    /**
     * Dispatches by the changed key and ignores keys that are not matched here.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if (s.equals(getString(R.string.P_SHORTCUTICON))) {
                // The boolean stored under the shortcut-icon key, default false, is passed to
                // setAlarmsSilenced.
                ReminderTools.setAlarmsSilenced(settingsActivity, sharedPreferences.getBoolean(s, false));
            } else if (s.equals(getString(R.string.P_LANGUAGE))) {
                startLanguageDownload();
            } else if (s.equals(getString(R.string.P_CLEAN_UP_DAYS_INT))) {
                cleanUpDaysPreference.setSummary(appSettings.getCleanUpDays() + " " + getString(R.string.day_s));
            } else if (s.equals(getString(R.string.P_DEBUG))) {
                // Logger is enabled and the path summary refreshed only when isDebug() reports
                // false; configureLogging runs on every change of this key with the current
                // isDebug() value.
                if (!appSettings.isDebug()) {
                    Logger.enable();
                    updateDebugLogSummary();
                }
                DebugLogUploader.configureLogging(settingsActivity, appSettings.isDebug());
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Removing both listeners here pairs with the registrations in onResume.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        unregisterInstallListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // A new install listener is created on each resume, replacing the one removed in onPause.
        registerInstallListener();
    }

    @Override
    public void onFirebaseAuth(FirebaseUser firebaseUser, GoogleDriveAuth.SignInMode signInMode) {
        // Only reacts to a sign-in started by the send-log flow. The account's email accompanies
        // the upload, and without one the log is mailed instead.
        if (this.sendingDebugLog) {
            String mail = firebaseUser.getEmail();
            if (null == mail) {
                Logger.error(TAG, "Account has no Mail Address, will send it via Mail!");
                sendLogByMail();
            } else {
                DebugLogUploader.uploadLogs(this.settingsActivity, this, mail);
                Snackbar.make(settingsActivity.toolbar, "Uploading Log ... Please wait!", Snackbar.LENGTH_INDEFINITE).show();
                this.sendingDebugLog = false;
            }
        }
    }

    @Override
    public void onCredentialError(GetCredentialException e, Task task) {
        // Appends the credential exception's message to the generic login error, or the Firebase
        // task's exception message if there is none. Either way, the log is then offered by mail.
        String errorString = getString(R.string.error_log_in);
        if (null != e) {
            errorString += ": " + e.getMessage();
            Logger.error(TAG, "Error sign in to Google " + e.getMessage());
            Logger.error(TAG, Log.getStackTraceString(e));
        } else if (null != task && null != task.getException()) {
            Logger.error(TAG, "Error sign in to Firebase " + task.getException().getMessage());
            Logger.error(TAG, Log.getStackTraceString(task.getException()));
            errorString += ": " + task.getException().getMessage();
        }
        Snackbar.make(settingsActivity.toolbar, errorString, Snackbar.LENGTH_LONG).show();
        sendLogByMail();
    }

    @Override
    public void onClearError(ClearCredentialException clearCredentialException) {
        // not handled here
    }

    @Override
    public void onAuthorizationError(Exception e) {
        // not handled here
    }


}
