/*
 * Covers the backups that run without the backup menu. Dismissing through COLReceiver writes
 * data.zip into the automatic folder of the tree set through FileUtils. Setting the data-changed
 * flag, with Drive enabled, an account signed in and WLAN reported, leads to an upload to the
 * Drive server started for the test. Both run off the test thread, so each test polls with waitFor
 * until the file or the cleared change flag shows the work has finished.
 */
package com.obvero.reminder.backup;

import static com.obvero.reminder.backup.BackupTestSupport.addReminder;
import static com.obvero.reminder.backup.BackupTestSupport.await;
import static com.obvero.reminder.backup.BackupTestSupport.context;
import static com.obvero.reminder.backup.BackupTestSupport.onWlan;
import static com.obvero.reminder.backup.BackupTestSupport.setPreference;
import static com.obvero.reminder.backup.BackupTestSupport.signIn;
import static com.obvero.reminder.backup.BackupTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.api.client.util.DateTime;
import com.obvero.reminder.R;
import com.obvero.reminder.receivers.COLReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.common.ReminderPreferences;
import app.contacts.BackupHelper;
import app.contacts.DateHelper;
import app.contacts.FileUtils;
import servers.DriveServer;

/** The backups that run without the backup menu: the local one when an alarm is dismissed, and the Drive upload. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticBackupTest {

    /**
     * A fresh folder for each test, deleted afterwards, holding the sdcard tree and the Drive
     * server's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dismissingAnAlarmWritesTheAutomaticLocalBackup() throws Exception {
        File sdCard = folder.newFolder("sdcard");
        new FileUtils(context()).persistUri(TreeProvider.install(sdCard));
        setPreference(context().getString(R.string.P_AUTOMATIC_BACKUP), true);
        int id = addReminder("Take out the bins");

        Intent dismiss = new Intent(context(), COLReceiver.class).putExtra("id", id).putExtra("dismiss", true);
        // The receiver is called directly; the dismiss extra sends the reminder with this id down
        // its dismiss path.
        new COLReceiver().onReceive(context(), dismiss);

        // Done means the zip exists and change flag 0 reads false again.
        waitFor("the automatic backup", () -> new File(sdCard, "COLReminder/automatic/data.zip").exists()
                && !new ReminderPreferences(context()).isDataChangedBackup(0));
    }

    @Test
    public void changedDataIsUploadedToTheAutomaticFolderOnGoogleDrive() throws Exception {
        DriveServer server = new DriveServer(folder.newFolder("drive"));
        try {
            setPreference("driveServer", server.url());
            setPreference(context().getString(R.string.P_GOOGLE_DRIVE_ENABLED), true);
            setPreference(context().getString(R.string.P_AUTOMATIC_UPLOAD_FREQUENCY), "0");
            signIn("user@example.com");
            onWlan();
            addReminder("Pay the rent");

            new ReminderPreferences(context()).setDataChangedBackup(true);

            // The upload counts as done when change flag 2 reads false again.
            waitFor("the automatic upload", () -> !new ReminderPreferences(context()).isDataChangedBackup(2));
            DateTime[] dates = await(BackupHelper.createDriveService(context()).getBackupDates());
            // The second backup date must be later than DateHelper.minimumDate, which shows the
            // upload left a real date.
            assertTrue(dates[1].getValue() > DateHelper.minimumDate());
        } finally {
            server.stop();
        }
    }
}
