/*
 * A base activity that attaches a base context overridden with the locale from
 * ReminderPreferences. It then installs SplitCompat for the activity and starts the debug log
 * upload.
 */
package com.obvero.reminder;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import app.common.DebugLogUploader;
import app.common.ReminderPreferences;

import com.google.android.play.core.splitcompat.SplitCompat;

public class AppCompatActivitySplit extends AppCompatActivity {
  @Override
  protected void attachBaseContext(Context newBase) {
    ReminderPreferences prefs = new ReminderPreferences(newBase);
    Configuration conf = new Configuration();
    conf.setLocale(prefs.getLocale());
    // we create a new context based on the new Configuration
    newBase = newBase.createConfigurationContext(conf);
    super.attachBaseContext(newBase);
    // Runs after super.attachBaseContext, once the locale-adjusted base context is attached.
    SplitCompat.installActivity(this);
    DebugLogUploader.uploadDebugLogs(this);
  }
}
