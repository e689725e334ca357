/*
 * Drives the backup page of SettingsActivity under Robolectric. One test picks a local backup
 * folder through the folder picker, with TreeProvider serving a temporary directory, then runs a
 * local backup into it. The other test points the Drive client at a DriveServer in a temporary
 * folder, makes a first backup, and switches Drive on while the clear-app-data preference is set.
 * Both tests store their state before opening the activity, so the page finds it when it starts.
 */
package com.obvero.reminder.backup;

import static com.obvero.reminder.backup.BackupTestSupport.addReminder;
import static com.obvero.reminder.backup.BackupTestSupport.await;
import static com.obvero.reminder.backup.BackupTestSupport.context;
import static com.obvero.reminder.backup.BackupTestSupport.setPreference;
import static com.obvero.reminder.backup.BackupTestSupport.signIn;
import static com.obvero.reminder.backup.BackupTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.google.api.client.util.DateTime;
import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.backup.DriveBackupManager;
import app.backup.LocalBackup;
import app.common.ReminderPreferences;
import app.contacts.BackupHelper;
import app.contacts.DateHelper;
import app.settings.BackupSettingsFragment;
import servers.DriveServer;

/** The backup settings: the folder the local backup goes to, and turning Google Drive on. */
@RunWith(RobolectricTestRunner.class)
public class BackupSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The action in the intent is what brings SettingsActivity up on the backup page. setup()
     * takes the activity through create, start and resume, so the fragment exists when the test
     * looks for it.
     */
    private SettingsActivity openBackupSettings() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent("com.obvero.action.PREF_BACKUP")).setup().get();
    }

    private static BackupSettingsFragment fragment(SettingsActivity activity) {
        return (BackupSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theChosenFolderIsStoredAndTheLocalBackupGoesThere() throws Exception {
        File sdCard = folder.newFolder("sdcard");
        new File(sdCard, "Backups").mkdirs();
        TreeProvider.install(sdCard);
        // TreeProvider maps the document id "primary:Backups" to sdCard/Backups, so this is the
        // Uri the picker would hand back for that folder.
        Uri chosen = DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "primary:Backups");
        setPreference(context().getString(R.string.P_AUTOMATIC_BACKUP), false);
        addReminder("Renew the passport");
        SettingsActivity activity = openBackupSettings();

        // The location preference must start ACTION_OPEN_DOCUMENT_TREE for a result. The test
        // answers it as the picker does, with the tree Uri as the data.
        fragment(activity).findPreference(context().getString(R.string.P_LOCAL_BACKUP_LOCATION)).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));

        assertEquals("Backups", fragment(activity).findPreference(context().getString(R.string.P_LOCAL_BACKUP_LOCATION)).getSummary());
        assertTrue(new LocalBackup(context(), 0).backup());
        // The backup lands in COLReminder/manual/data.zip below the chosen folder, which shows
        // that the stored tree Uri was used.
        assertTrue(new File(sdCard, "Backups/COLReminder/manual/data.zip").isFile());
    }

    @Test
    public void turningGoogleDriveOnClearsItsAppDataOnce() throws Exception {
        DriveServer server = new DriveServer(folder.newFolder("drive"));
        try {
            setPreference("driveServer", server.url());
            signIn("user@example.com");
            addReminder("Renew the passport");
            DriveBackupManager drive = BackupHelper.createDriveService(context());
            // A backup on the server before Drive is switched on gives the clearing step something
            // to remove.
            assertTrue(await(drive.startBackup(context(), null, 0)));
            new ReminderPreferences(context()).setClearAppDataFolder(true);
            SettingsActivity activity = openBackupSettings();

            fragment(activity).findPreference(context().getString(R.string.P_GOOGLE_DRIVE_ENABLED)).performClick();

            // Clearing runs in the background. The flag reads false once clearing is done, so a
            // later switch-on does not clear again.
            waitFor("the cleared app data", () -> !new ReminderPreferences(context()).isClearAppDataFolder());
            DateTime[] dates = await(drive.getBackupDates());
            // The test reads a first backup date equal to DateHelper.minimumDate() as the sign
            // that the earlier backup is gone.
            assertEquals(DateHelper.minimumDate(), dates[0].getValue());
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server running.
            server.stop();
        }
    }
}
