/*
 * Drives BackupMenu's preference screen through local, Dropbox and Google Drive backups and
 * restores. The Dropbox and Drive clients are pointed at servers started in a temporary folder
 * through the dropboxServer and driveServer preferences. Each round trip stores a reminder, backs
 * up, deletes the reminder, restores, and polls with waitFor until the text is back, because the
 * work runs off the test thread. openBackupMenu must run before the preference, summary, answerYes
 * and screen helpers, since they read the fields it sets.
 */
package com.obvero.reminder.backup;

import static com.obvero.reminder.backup.BackupTestSupport.addReminder;
import static com.obvero.reminder.backup.BackupTestSupport.context;
import static com.obvero.reminder.backup.BackupTestSupport.reminderText;
import static com.obvero.reminder.backup.BackupTestSupport.setPreference;
import static com.obvero.reminder.backup.BackupTestSupport.signIn;
import static com.obvero.reminder.backup.BackupTestSupport.texts;
import static com.obvero.reminder.backup.BackupTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

import com.dropbox.core.oauth.DbxCredential;
import com.obvero.reminder.BackupMenu;
import com.obvero.reminder.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.zip.ZipFile;

import app.backup.ui.BackupMenuFragment;
import app.common.ReminderPreferences;
import app.contacts.FileUtils;
import app.reminder.database.ReminderDatabase;
import servers.DriveServer;
import servers.DropboxServer;

/** The backup menu's jobs: local, Dropbox and Google Drive backup and restore, against this machine's servers. */
@RunWith(RobolectricTestRunner.class)
public class BackupMenuTest {

    /**
     * Fresh for each test; holds the sdcard tree and each server's stored files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openBackupMenu and replaced on each call, so reopening gives a screen that reads its
     * state anew.
     */
    private BackupMenu activity;
    private BackupMenuFragment fragment;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        // a user who has used the app has its preferences file
        setPreference(context().getString(R.string.P_AUTOMATIC_BACKUP), false);
    }

    private void openBackupMenu() {
        // setup() runs create, start and resume, so the fragment is attached and can be found by
        // its tag on the next line.
        activity = Robolectric.buildActivity(BackupMenu.class).setup().get();
        fragment = (BackupMenuFragment) activity.getSupportFragmentManager().findFragmentByTag("BackupMenuFragment");
    }

    private Preference preference(String key) {
        return fragment.findPreference(key);
    }

    /**
     * String.valueOf turns a missing summary into the text "null", so the contains and startsWith
     * checks fail instead of throwing.
     */
    private String summary(String key) {
        return String.valueOf(preference(key).getSummary());
    }

    private void answerYes(String dialogTag) {
        // Idling first lets the click's fragment transaction run; before that the tag lookup finds
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag)).getDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String screen() {
        // All text under the activity's window, searched for result messages.
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void localBackupWritesDataZipAndItsRestoreBringsTheRemindersBack() throws Exception {
        File sdCard = folder.newFolder("sdcard");
        new FileUtils(context()).persistUri(TreeProvider.install(sdCard));
        int id = addReminder("Buy milk");
        openBackupMenu();

        // The click starts the backup, which finishes off the test thread.
        preference("Local Backup").performClick();
        File zip = new File(sdCard, "COLReminder/manual/data.zip");
        // The restore entry turning enabled shows that the menu has seen the new backup.
        waitFor("the local backup", () -> zip.exists() && preference("Local Restore").isEnabled());
        // try-with-resources closes the zip before the restore reads it.
        try (ZipFile entries = new ZipFile(zip)) {
            assertNotNull(entries.getEntry("version.csv"));
            assertNotNull(entries.getEntry("tableReminder.csv"));
            assertNotNull(entries.getEntry("tableLabels.csv"));
            assertNotNull(entries.getEntry("com.obvero.reminder_preferences.xml"));
        }

        new ReminderDatabase(context()).deleteReminder(id);
        // Proves the delete took effect, so the text found later can only come from the restore.
        assertNull(reminderText(id));
        preference("Local Restore").performClick();
        // btnManual picks the manual backup, the one written under COLReminder/manual.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnManual).performClick();
        answerYes("d_ays_restore_local");
        waitFor("the restored reminder", () -> "Buy milk".equals(reminderText(id)));
    }

    @Test
    public void dropboxUploadShowsItsDateAndItsRestoreBringsTheRemindersBack() throws Exception {
        File dropbox = folder.newFolder("dropbox");
        // The server is started with token-1 and this account's address; the credential stored
        // below uses the same token.
        DropboxServer server = new DropboxServer(dropbox, "token-1", "user@example.com");
        try {
            setPreference("dropboxServer", server.url());
            setPreference(context().getString(R.string.P_DROPBOX_ENABLED), true);
            // what the Dropbox sign-in stores
            new ReminderPreferences(context()).setDropboxKey(DbxCredential.Writer.writeToString(new DbxCredential("token-1")));
            int id = addReminder("Call mum");
            openBackupMenu();
            // The backup summary shows the account address once the menu has asked the server.
            waitFor("the Dropbox account", () -> summary("DropBox Backup").contains("user@example.com"));

            preference("DropBox Backup").performClick();
            waitFor("the Dropbox backup date", () -> preference("DropBox Restore").isEnabled());
            assertTrue(new File(dropbox, "data.zip").isFile());
            // The restore summary starts with the backup-date label once the upload's date is
            // known.
            assertTrue(summary("DropBox Restore").startsWith(context().getString(R.string.backup_date)));

            new ReminderDatabase(context()).deleteReminder(id);
            preference("DropBox Restore").performClick();
            // The Dropbox restore shows no manual or automatic choice, only this confirmation.
            answerYes("d_ays_restore_dropbox");
            waitFor("the restored reminder", () -> "Call mum".equals(reminderText(id)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedDropboxUploadIsReportedAsFailed() throws Exception {
        DropboxServer server = new DropboxServer(folder.newFolder("dropbox"), "token-1", "user@example.com");
        try {
            setPreference("dropboxServer", server.url());
            setPreference(context().getString(R.string.P_DROPBOX_ENABLED), true);
            // The stored token differs from the server's token-1, so the upload is refused.
            new ReminderPreferences(context()).setDropboxKey(DbxCredential.Writer.writeToString(new DbxCredential("expired")));
            openBackupMenu();

            preference("DropBox Backup").performClick();
            waitFor("the failure", () -> screen().contains(context().getString(R.string.error_backup)));
            // The error must show and the success text must not.
            assertFalse(screen().contains("Uploaded to"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void googleDriveUploadShowsItsDateAndItsRestoreBringsTheRemindersBack() throws Exception {
        DriveServer server = new DriveServer(folder.newFolder("drive"));
        try {
            setPreference("driveServer", server.url());
            setPreference(context().getString(R.string.P_GOOGLE_DRIVE_ENABLED), true);
            signIn("user@example.com");
            int id = addReminder("Water the plants");
            // more images than Drive lists at once
            File images = FileUtils.getOrCreateSubdirectory(context(), "media");
            for (int i = 0; i < 101; i++) {
                assertTrue(new File(images, "image" + i + ".jpg").createNewFile());
            }
            openBackupMenu();
            waitFor("the Drive account", () -> summary("Google Drive Backup").contains("user@example.com"));

            preference("Google Drive Backup").performClick();
            waitFor("the Drive backup", () -> screen().contains(context().getString(R.string.backup_successfully)));

            new ReminderDatabase(context()).deleteReminder(id);
            // Reopening the menu makes it read the Drive backup date again, as the open screen was
            // built before the upload.
            openBackupMenu();
            waitFor("the Drive backup date", () -> preference("Google Drive Restore").isEnabled());
            assertTrue(summary("Google Drive Restore").startsWith(context().getString(R.string.backup_date)));
            preference("Google Drive Restore").performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnManual).performClick();
            answerYes("d_ays_restore_google_drive");
            waitFor("the restored reminder", () -> "Water the plants".equals(reminderText(id)));
            // The success message is awaited too, since the reminder's text can be back before the
            // restore has finished.
            waitFor("the restore", () -> screen().contains(context().getString(R.string.restore_successfully)));
            // All 101 image files must still be there after the restore.
            assertEquals(101, images.list().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedGoogleDriveRestoreClosesItsProgressDialog() throws Exception {
        DriveServer server = new DriveServer(folder.newFolder("drive"));
        try {
            setPreference("driveServer", server.url());
            setPreference(context().getString(R.string.P_GOOGLE_DRIVE_ENABLED), true);
            signIn("user@example.com");
            addReminder("Water the plants");
            openBackupMenu();
            preference("Google Drive Backup").performClick();
            waitFor("the Drive backup", () -> screen().contains(context().getString(R.string.backup_successfully)));
            openBackupMenu();
            waitFor("the Drive backup date", () -> preference("Google Drive Restore").isEnabled());
            // Stopping the server after the backup makes the restore fail.
            server.stop();

            preference("Google Drive Restore").performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnManual).performClick();
            answerYes("d_ays_restore_google_drive");
            waitFor("the failure", () -> screen().contains("Restore not successfully!"));
            // The latest dialog is the restore's progress dialog, which must be closed after the
            // failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop();
        }
    }
}
