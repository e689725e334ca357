/*
 * Runs Google sign-in, Drive authorization, a backup check and a restore from one screen. A click
 * on the sign-in button starts a full Firebase sign-in, or goes straight to Drive authorization
 * when a user is already signed in. The authorization result arrives through the launcher
 * (handleSignInResult) or the onDriveAuthorized callback, and both lead to checkBackupAvailable.
 * If the newer backup date falls after 1900, a confirm dialog is shown; its positive button leads
 * to the permission request, and a granted or skipped request leads to restoreBackup. The check
 * records in restoreLatest which of the two backup slots is newer for the restore to read, and
 * both steps share progressDialog and the lazily built driveHelper.
 */
package app.backup.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obvero.reminder.R;
import com.obvero.reminder.services.RescheduleAllRemindersService;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.backup.DriveBackupManager;
import app.common.DebugLogUploader;
import app.common.GoogleDriveAuth;
import app.common.ReminderPreferences;
import app.dialogs.PermissionInfoDialog;
import app.contacts.BackupHelper;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;

import logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveBackupFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, PermissionInfoDialog.PermissionDialogListener, DriveBackupManager.ProgressListener, GoogleDriveAuth.AuthCallback {
    /**
     * Simple class name used as the log tag; onDialogButton's parameter of the same name hides it
     * inside that method.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Shared by the backup check and the restore; each of them replaces it with a new dialog, and
     * onProgressMessage writes to whichever one is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Built on first use by checkBackupAvailable or restoreBackup; after a restore, it also
     * supplies the error list read in the success handler.
     */
    private DriveBackupManager driveHelper;

    /**
     * Set by checkBackupAvailable and read by restoreBackup: true restores slot 0 and false
     * restores slot 1.
     */
    private boolean restoreLatest = false;

    /**
     * Captured in onCreateView; every method that uses it assumes the view has already been
     * created.
     */
    private Activity activity;

    private SignInButton signInButton;
    private ReminderPreferences settings;
    private View rootView;
    /**
     * Registered in onCreateView and handed to GoogleDriveAuth.authorizeDrive, so an authorization
     * result comes back to handleSignInResult.
     */
    private ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Shows a cancelable spinner and fetches the two backup dates. The newer one decides the slot
     * to restore and the date offered to the user. Example: dates 1000 and 2000 give latest =
     * result[1] and restoreLatest = false, so slot 1 is restored.
     */
    private void checkBackupAvailable(){
        if (driveHelper == null)
            driveHelper = BackupHelper.createDriveService(activity);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.checking_available_backup));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Only indices 0 and 1 are read, so the task's result must hold at least two dates.
        driveHelper.getBackupDates().addOnSuccessListener(result -> {
            // Pick the newer backup date and remember which of the two it was
            DateTime latest;
            // getValue() returns a primitive long, so == compares timestamps, not objects. On a
            // tie, result[1] supplies the displayed date while slot 0 is restored; both carry the
            // same time.
            if (result[0].getValue() == result[1].getValue()) {
                latest = result[1];
                restoreLatest = true;
            } else if (result[0].getValue() < result[1].getValue()) {
               latest = result[1];
                restoreLatest = false;
            }else {
                latest = result[0];
                restoreLatest = true;
            }

            // The spinner is dismissed before any restore dialog opens, so the two never overlap.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(latest.getValue());

            // When the newer date falls in or before 1900, no dialog or message appears; the
            // spinner is already gone and the flow ends silently.
            if (c.get(Calendar.YEAR) > 1900) {
                showRestoreDialog(latest.getValue());
            }

        })
                .addOnFailureListener(e -> {

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // A 404 from the Drive API means there is simply no backup, so an
                    // accent-colored note is shown and the error log is skipped; any other failure
                    // gets an error log entry and an error-colored snackbar.
                    if (e instanceof GoogleJsonResponseException) {
                        if (((GoogleJsonResponseException) e).getStatusCode() == 404) {
                            Logger.info(tag, "No Google Drive Backup available.");
                            Snackbar.make(signInButton, getString(R.string.google_drive_no_backup), Snackbar.LENGTH_LONG)
                                    .setTextColor(MaterialColors.getColor(signInButton, R.attr.colorAccent)).show();
                            return;
                        }
                    }

                    Logger.exception(tag, "Error can't get backup infos", e);
                    Snackbar.make(signInButton, getString(R.string.error_cant_get_google_drive_backup), Snackbar.LENGTH_LONG)
                            .setTextColor(MaterialColors.getColor(signInButton, R.attr.colorError)).show();
                });

    }

    public GoogleDriveBackupFragment() {
        // Required empty public constructor
    }

    public static GoogleDriveBackupFragment newInstance() {
        return new GoogleDriveBackupFragment();
    }

    /**
     * On API 28 and above, it sets a preference so reminders are rescheduled on the next start,
     * then ends the process. Below that, it starts the reschedule service directly and only
     * recreates the activity.
     */
    private void restartApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            settings.setRescheduleRemindersOnStart(true);
            activity.finish();
            activity.recreate();
            // The process ends right here, so the preference set above is the only reschedule
            // request left on this path.
            System.exit(0);
        } else {
            Intent rescheduleService = new Intent(activity, RescheduleAllRemindersService.class);
            activity.startService(rescheduleService);
            activity.finish();
            activity.recreate();
        }
    }

    /**
     * Collects every permission still denied. WRITE_EXTERNAL_STORAGE is checked only up to API 29,
     * and READ_PHONE_STATE only when phone-call reminders are on. If the list is empty, the
     * restore starts at once; otherwise onRequestPermissionsResult continues it.
     */
    private void requestStoragePermissions() {
        List<String> neededPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                neededPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            neededPermissions.add(android.Manifest.permission.READ_CONTACTS);
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            neededPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            neededPermissions.add(android.Manifest.permission.CALL_PHONE);
        }

        if (settings.isPhoneCallReminder()) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                neededPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
            }
        }

        if (neededPermissions.size() > 0) {
            // Request code 1 is the only case onRequestPermissionsResult handles; returning here
            // leaves the restore to that callback.
            requestPermissions(neededPermissions.toArray(new String[]{}), 1);
            return;
        }

        restoreBackup();
    }

    /**
     * Html.fromHtml(...).toString() drops the bold tags, so the dialog receives plain text. The
     * tag "dialog_google_backup" is the key onDialogButton switches on.
     */
    private void showRestoreDialog(long backupTime) {
        PermissionInfoDialog restoreDialog = new PermissionInfoDialog();
        restoreDialog.setTitle(getString(R.string.restore_backup));
        restoreDialog.setMessage(Html.fromHtml("Do you want to restore the backup from <b>" + DateHelper.formatDateTime(activity, backupTime, 5) + "</b> ?", 0).toString());
        restoreDialog.setExtraButtonText(getString(R.string.yes));
        restoreDialog.setCancelButtonText(getString(R.string.no));
        restoreDialog.setListener(this);
        restoreDialog.show(requireFragmentManager(), "dialog_google_backup");
    }

    /**
     * The snackbar action opens the system app-details page for the package; if no activity can
     * handle it, a toast tells the user where to go in Settings instead.
     */
    private void showPermissionSnackbar(View v, int messageId) {
        Snackbar snackbar = Snackbar.make(v, messageId, Snackbar.LENGTH_LONG);
        snackbar.setAction("Enable Permission", v1 -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:com.obvero.reminder");
            intent.setData(uri);
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(activity, getString(R.string.go_to_settings_apps) + "/NotesApp!", Toast.LENGTH_LONG).show();
                Logger.warn(tag, "Can't start activity APPLICATION DETAILS SETTING", ex);
            }
        }).show();
    }

    /**
     * Routes a dialog click by the dialog's tag. Only the positive button acts, and unknown tags
     * are ignored; "dialog_completed_with_errors" restarts the app, and "dialog_google_backup"
     * starts the permission step.
     */
    @Override
    public void onDialogButton(String tag, int which) {
        switch (tag) {
            case "dialog_completed_with_errors":
                if (which == DialogInterface.BUTTON_POSITIVE)
                    restartApp();
                break;
            case "dialog_google_backup":
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    requestStoragePermissions();
                }
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        activity = getActivity();
        // The cast requires the host activity to be a FragmentActivity.
        this.settings = new ReminderPreferences((FragmentActivity) activity);

        DebugLogUploader.uploadDebugLogs(activity);

        rootView = inflater.inflate(R.layout.appintro_google_login_fragment, container, false);
        signInButton = rootView.findViewById(R.id.btnGoogleSignIn);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(2);
        signInButton.setOnClickListener(this);

        // registerForActivityResult has to be called before the fragment is started, and
        // onCreateView runs early enough for that.
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleSignInResult(result)
        );

        return rootView;
    }

    private void startSignIn() {
        FirebaseAuth auth = FirebaseAuth.getInstance();

        // With getCurrentUser() null the full sign-in runs and reports back through the callbacks.
        // Otherwise the account is shown and only Drive access is requested.
        if (auth.getCurrentUser() == null)
            GoogleDriveAuth.signIn(activity, this);
        else {
            updateUi(auth.getCurrentUser().getEmail());
            GoogleDriveAuth.authorizeDrive(activity, this, activityLauncher);
        }
    }

    /**
     * Without a signed-in user, this only starts sign-in and returns. A successful sign-in then
     * leads back through onFirebaseAuth, Drive authorization, the backup check and the confirm
     * dialog, rather than resuming the restore here.
     */
    private void restoreBackup() {
        FirebaseAuth auth = FirebaseAuth.getInstance();

        if (auth.getCurrentUser() == null) {
            GoogleDriveAuth.signIn(activity, this);
            return;
        }

        if (driveHelper == null)
            driveHelper = BackupHelper.createDriveService(activity);

        // Must be assigned before startRestore, because onProgressMessage writes to this field
        // without a null check.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(getString(R.string.restore_started));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The fragment passes itself as the progress listener, so restore messages reach
        // onProgressMessage and update the dialog assigned just above.
        driveHelper.startRestore(activity, this, restoreLatest ? 0 : 1).addOnSuccessListener(restoreResult -> {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // On success, Drive backup and automatic upload (Wi-Fi only) are switched on. If
            // errors were still recorded, a dialog lists them and its positive button restarts the
            // app through onDialogButton; otherwise the app restarts right away.
            if (restoreResult) {
                settings.setGoogleDriveEnabled(true);
                settings.setAutomaticUpload(true);
                settings.setAutomaticUploadOnlyWlan(true);
                if (driveHelper.getErrors().size() > 0) {
                    PermissionInfoDialog errorInfoDialog = ReminderTools.createRestoreErrorDialog(this, driveHelper.getErrors());
                    errorInfoDialog.setListener(this);
                    errorInfoDialog.show(requireFragmentManager(), "dialog_completed_with_errors");
                } else {
                    Snackbar.make(signInButton, R.string.restore_successfully, Snackbar.LENGTH_LONG).show();
                    restartApp();
                }
            } else {
                // The sign-in button is shown again, and the first recorded error is displayed, so
                // a false result is expected to come with at least one entry in getErrors().
                updateUi(null);

                Snackbar.make(signInButton, "Restore not successfully: " + driveHelper.getErrors().get(0), Snackbar.LENGTH_LONG).show();
            }
        }).addOnFailureListener(e -> {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            Logger.exception(tag, "Error restoring backup", e);
            Snackbar.make(signInButton, "Restore not successfully: " + e.getMessage(), Snackbar.LENGTH_LONG)
                    .setTextColor(MaterialColors.getColor(signInButton, R.attr.colorError)).show();
        });

    }

    /**
     * A null address shows the sign-in button and logs an error. Any other value fills in the
     * account text and hides the button.
     */
    private void updateUi(String accountMail) {
        if (accountMail == null) {
            signInButton.setVisibility(View.VISIBLE);
            Logger.error(tag, "Account was null in updateUI.");
        } else {
            ((TextView) rootView.findViewById(R.id.tvGoogleAccountName)).setText(getString(R.string.connected, accountMail));

            signInButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressMessage(String message) {
        progressDialog.setMessage(message);
    }

    // <editor-fold desc="Google Stuff">
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays, so index i pairs each permission with
        // its result.
        Map<String, Integer> permissionsMap = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            permissionsMap.put(permissions[i], grantResults[i]);
        }
        switch (requestCode) {
            case 1:
                // Only a denied WRITE_EXTERNAL_STORAGE stops the restore. It is missing from the
                // map above API 29, where it is never requested, and other denied permissions
                // still let the restore proceed. The null check comes first, so the Integer is
                // never unboxed from null.
                if (permissionsMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null) {
                    if (permissionsMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        showPermissionSnackbar(signInButton, R.string.no_permission_given_backup);
                        return;
                    }
                }
                restoreBackup();
                break;
        }
    }

    /**
     * Handle the result of the Google Drive authorization flow.
     *
     * @param result The activity result, completed or cancelled by user.
     */
    public void handleSignInResult(ActivityResult result) {

        // A cancelled or failed flow shows the login error without logging it; only an
        // ApiException while reading the result is logged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                AuthorizationResult authorizationResult = Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(result.getData());
                onDriveAuthorized(authorizationResult);
            } catch (ApiException e) {
                Logger.exception(tag, "Google Drive request scope failed!", e);
                Snackbar.make(signInButton, getString(R.string.error_log_in), Snackbar.LENGTH_LONG)
                        .setTextColor(MaterialColors.getColor(signInButton, R.attr.colorError)).show();

            }
        } else {

            Snackbar.make(signInButton, getString(R.string.error_log_in), Snackbar.LENGTH_LONG)
                    .setTextColor(MaterialColors.getColor(signInButton, R.attr.colorError)).show();
        }
    }

    /**
     * The authorization result is not inspected; any authorization, from the launcher or from
     * GoogleDriveAuth, goes straight to the backup check.
     */
    @Override
    public void onDriveAuthorized(AuthorizationResult authorizationResult) {
        checkBackupAvailable();

    }

    /**
     * Sign-out leaves the UI as it is.
     */
    @Override
    public void onSignedOut() {
    }

    @Override
    public void onAuthorizationError(Exception f) {
        Snackbar.make(signInButton, getString(R.string.error_log_in), Snackbar.LENGTH_LONG)
                .setTextColor(MaterialColors.getColor(signInButton, R.attr.colorError)).show();
    }

    /**
     * Prefers the credential exception's message; if it is null, falls back to the task's
     * exception; if both are absent, only the generic login error is shown.
     */
    @Override
    public void onCredentialError(GetCredentialException e, Task exception) {
        String errorMessage = getString(R.string.error_log_in);

        if (e != null) {
            errorMessage += ": " + e.getMessage();
            Logger.error(tag, "Error sign in to Google " + e.getMessage());
            Logger.error(tag, Log.getStackTraceString(e));

        } else if (exception != null && exception.getException() != null) {
            Logger.error(tag, "Error sign in to Firebase " + exception.getException().getMessage());
            Logger.error(tag, Log.getStackTraceString(exception.getException()));
            errorMessage += ": " + exception.getException().getMessage();
        }
        Snackbar.make(signInButton, errorMessage, Snackbar.LENGTH_LONG)
                .setTextColor(MaterialColors.getColor(signInButton, R.attr.colorError)).show();
    }

    /**
     * Errors from clearing credentials are ignored here.
     */
    @Override
    public void onClearError(ClearCredentialException e) {

    }

    /**
     * Called after a full sign-in: shows the account and moves on to Drive authorization, which
     * leads to the backup check. signInMode is not used, and user must be non-null.
     */
    @Override
    public void onFirebaseAuth(FirebaseUser user, GoogleDriveAuth.SignInMode signInMode) {
        updateUi(user.getEmail());
        GoogleDriveAuth.authorizeDrive(activity, this, activityLauncher);
    }
    // </editor-fold>

    @Override
    public void onClick(View view) {

        // Only the sign-in button is wired to this listener in onCreateView.
        if (view.getId() == R.id.btnGoogleSignIn) {
            startSignIn();
        }
    }
}
