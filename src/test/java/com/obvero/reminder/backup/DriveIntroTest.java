/*
 * Checks that signing in with Google on the intro's first page leads to an offer to restore an
 * existing Drive backup. The test backs up one reminder to a DriveServer in a temporary folder,
 * then starts FirstStartTutorial and taps the sign-in button. It then waits for the restore dialog
 * to appear and checks that the screen shows the account.
 */
package com.obvero.reminder.backup;

import static com.obvero.reminder.backup.BackupTestSupport.addReminder;
import static com.obvero.reminder.backup.BackupTestSupport.await;
import static com.obvero.reminder.backup.BackupTestSupport.context;
import static com.obvero.reminder.backup.BackupTestSupport.setPreference;
import static com.obvero.reminder.backup.BackupTestSupport.signIn;
import static com.obvero.reminder.backup.BackupTestSupport.texts;
import static com.obvero.reminder.backup.BackupTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.FirstStartTutorial;
import com.obvero.reminder.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.contacts.BackupHelper;
import servers.DriveServer;

/** The intro's first page: Google sign-in, then the offer to restore the Drive backup. */
@RunWith(RobolectricTestRunner.class)
public class DriveIntroTest {

    /**
     * Holds the Drive server's files for this test only. JUnit deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The button that SignInButton shows inside itself is the one the user taps. */
    private static void tapSignIn(FirstStartTutorial intro) {
        ((ViewGroup) intro.findViewById(R.id.btnGoogleSignIn)).getChildAt(0).performClick();
    }

    @Test
    public void aSignedInUserIsOfferedTheDriveBackup() throws Exception {
        DriveServer server = new DriveServer(folder.newFolder("drive"));
        try {
            // The app takes this preference as the Drive endpoint, so both the backup and the
            // later lookup reach the local server.
            setPreference("driveServer", server.url());
            signIn("user@example.com");
            addReminder("Feed the cat");
            // Makes a backup exist before the intro starts, so the sign-in has one to find.
            assertTrue(await(BackupHelper.createDriveService(context()).startBackup(context(), null, 0)));
            FirstStartTutorial intro = Robolectric.buildActivity(FirstStartTutorial.class).setup().get();

            tapSignIn(intro);

            // The offer follows background work, so the main looper is run until a fragment with
            // this tag has been added.
            waitFor("the restore offer", () -> intro.getSupportFragmentManager().findFragmentByTag("dialog_google_backup") != null);
            assertTrue(texts(intro.getWindow().getDecorView()).contains("user@example.com"));
            DialogFragment offer = (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("dialog_google_backup");
            assertTrue(offer.getDialog().isShowing());
        } finally {
            // Stopped even when an assertion fails.
            server.stop();
        }
    }
}
