/*
 * Starts the app through StartApp.launch and checks what the launch leaves behind. MainActivity
 * comes up with its toolbar showing the app name. The one-time flag in "google_bug_154855417" is
 * set. With P_DEBUG on, Logger writes to DebugLog.txt. Each drawer item starts its screen. Nothing
 * is shared between the tests except the Robolectric application.
 */
package com.obvero.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.obvero.reminder.dialogs.AboutActivity;
import com.obvero.reminder.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.common.ReminderPreferences;
import logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentShowsMainActivityWithItsToolbar() throws Exception {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof MainActivity);
        MainActivity main = (MainActivity) activity;
        assertEquals(main.getString(R.string.app_name), main.toolbar.getTitle().toString());
        assertTrue(main.toolbar.isShown());
    }

    @Test
    public void appStartRunsTheOneTimeCacheFixAndTheDebugLogSetting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Checked before launch, so the flag is already set while the application is being
        // created.
        assertTrue(context.getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE).getBoolean("fixed", false));
        // commit() writes synchronously, so the setting is stored before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.P_DEBUG), true).commit();

        StartApp.launch();
        // Logged after the launch; finding the text in the file shows the launch switched file
        // logging on.
        Logger.info("MainActivityTest", "logged after the start");

        File log = Logger.getLogFile(context, "DebugLog.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("logged after the start"));
    }

    @Test
    public void drawerOpensSettingsBackupWebFeatureAndAbout() throws Exception {
        // Marks the first run as done before the launch, so the launch takes the path for
        // returning users.
        new ReminderPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        MainActivity main = (MainActivity) StartApp.launch();
        // Parallel arrays: clicking items[i] must start screens[i].
        int[] items = {R.id.navSettings, R.id.navBackup, R.id.navWebFeature, R.id.navAbout};
        Class<?>[] screens = {SettingsActivity.class, BackupMenu.class, EnableWebFeature.class, AboutActivity.class};

        for (int i = 0; i < items.length; i++) {
            main.navigationView.getMenu().performIdentifierAction(items[i], 0);
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
