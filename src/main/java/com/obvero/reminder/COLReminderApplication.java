package com.obvero.reminder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.io.File;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.common.SettingsState;

import logging.Logger;

import com.google.android.play.core.splitcompat.SplitCompat;

public class COLReminderApplication extends Application implements androidx.work.Configuration.Provider {

  @Override
  protected void attachBaseContext(Context newBase) {
    ReminderPreferences prefs = new ReminderPreferences(newBase);
    Configuration conf = new Configuration();
    conf.setLocale(prefs.getLocale());
    // we create a new context based on the new Configuration
    newBase = newBase.createConfigurationContext(conf);
    super.attachBaseContext(newBase);
    // Called after super, once the base context is attached.
    SplitCompat.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The notification channels the reminders are posted to (Android 8 and later).
    new ReminderNotifier(this).cleanupChannels();
    SettingsState.init(this);

    // One-time removal of cached data files, remembered by the "fixed" flag.
    try {
      // "fixed" is the run-once marker; clearing this preference file makes the deletion run again
      // on the next start.
      SharedPreferences preferences = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
      if (!preferences.contains("fixed")) {
        File corruptedFile = new File(getFilesDir(), "ZoomTables.data");
        File corruptedFile1 = new File(getFilesDir(), "SavedClientParameters.data.cs");
        File corruptedFile2 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());

        // The delete() results are ignored, so a file that is already missing is not an error.
        corruptedFile.delete();
        corruptedFile1.delete();
        corruptedFile2.delete();

        preferences.edit().putBoolean("fixed", true).apply();
      }
    } catch (Exception e) {
      // The flag is not written on failure, so the deletion is tried again on the next launch.
      Logger.error("COLReminderApplication", "Error to enable the fix for the Google Bug!");
    }
  }

  /**
   * WorkManager (the automatic Google Drive upload) starts on demand; it runs work in the app's
   * main process, the one named after the package.
   */
  @Override
  public androidx.work.Configuration getWorkManagerConfiguration() {
    return new androidx.work.Configuration.Builder().setDefaultProcessName(getPackageName()).build();
  }
}
