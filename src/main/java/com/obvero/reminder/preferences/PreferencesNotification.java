/*
 * Manages the notification settings screen: the grouping switch, the default entry, the three
 * priority entries, and the switch that enables priority-specific settings. Each of the four
 * notification entries opens PreferencesNotificationDefault with its priority number and a
 * matching request code. When that activity returns, the code rebuilds the entry's summary from
 * the stored preferences through getPrioSettings. Turning the priority switch on requires a
 * license; without one, a donation dialog is shown and the switch is reset. Changing the grouping
 * switch cancels notifications and reschedules every alarm through COLTools.
 */
package com.obvero.reminder.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.obvero.reminder.R;
import com.obvero.reminder.db.COLDatabase;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.COLCompileSettings;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLNotification;
import com.obvero.reminder.utilities.COLPreferences;

/**
 * This {@link android.preference.PreferenceActivity} shows all general Notification Settings.
 */
public class PreferencesNotification extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = "PreferenceNotification";
    /**
     * Request codes match the priority numbers 0 to 3, so onActivityResult knows which entry's
     * summary to rebuild.
     */
    private static final int RC_PRIO0 = 0, RC_PRIO1 = 1, RC_PRIO2 = 2, RC_PRIO3 = 3;
    private Preference prefGeneral, prefPrio1, prefPrio2, prefPrio3;
    private CheckBoxPreference prefGroupNotifications;
    private CheckBoxPreference prefPrioActive;
    /**
     * Dialog ids for the deprecated showDialog/onCreateDialog mechanism; D_AMAZON is used when
     * COLCompileSettings.APPSTORE equals 1, and D_BUY_KEY otherwise.
     */
    private static final int D_BUY_KEY = 0, D_AMAZON = 1;
    /**
     * Created in onCreate and reused by the license check, the donation link and the alarm
     * rescheduling.
     */
    private COLTools tools;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language and theme are applied before super.onCreate, so the theme is in place before
        // the activity's views are built.
        tools = new COLTools(this);
        tools.setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.notification_settings));
        actionBar.setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.preference_notification);
        Resources res = getResources();
        prefGroupNotifications = (CheckBoxPreference) findPreference(getString(R.string.P_GROUP_NOTIFICATIONS));
        prefGroupNotifications.setOnPreferenceChangeListener(this);

        prefGeneral = (Preference) findPreference("Default");
        prefGeneral.setOnPreferenceClickListener(this);
        // Summaries are computed once here and recomputed only in onActivityResult, after
        // returning from the detail screen.
        prefGeneral.setSummary(getPrioSettings(0));
        prefPrioActive = (CheckBoxPreference) findPreference(res.getString(R.string.P_PRIO_ACTIVE));
        prefPrioActive.setOnPreferenceClickListener(this);
        prefPrio1 = (Preference) findPreference("PRIO1");
        // Priority entries start enabled only if the stored switch is on; later clicks on the
        // switch update this state.
        prefPrio1.setEnabled(prefPrioActive.isChecked());
        prefPrio1.setOnPreferenceClickListener(this);
        prefPrio1.setSummary(getPrioSettings(1));
        prefPrio2 = (Preference) findPreference("PRIO2");
        prefPrio2.setEnabled(prefPrioActive.isChecked());
        prefPrio2.setOnPreferenceClickListener(this);
        prefPrio2.setSummary(getPrioSettings(2));
        prefPrio3 = (Preference) findPreference("PRIO3");
        prefPrio3.setEnabled(prefPrioActive.isChecked());
        prefPrio3.setOnPreferenceClickListener(this);
        prefPrio3.setSummary(getPrioSettings(3));

        // On API levels above KITKAT, the alternative-icon checkbox is removed from the screen, so
        // it appears only on KITKAT and earlier.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            CheckBoxPreference cbPrio = (CheckBoxPreference) findPreference(res.getString(R.string.P_ALTERNATIVE_NOTIFY_ICON));
            getPreferenceScreen().removePreference(cbPrio);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        // Every menu item is reported as consumed, including items other than Up.
        return true;
    }

    /**
     * Builds a one-line summary for priority 0 to 3 from stored values, for example "Ringtone
     * Chime | Reminder is active,  Every 5 minute(s), 3 time(s) | Vibrate Always" when a tone is
     * set, reminders are on with interval 5 and count 3, and vibration mode is 1.
     */
    private String getPrioSettings(int vibrationPrio) {
        Context context = getApplicationContext();

        StringBuilder builder = new StringBuilder();
        COLPreferences pref = new COLPreferences(context);
        String strRingTone = "";
        Uri notificationTone = pref.getNotificationTone(vibrationPrio);
        // A null tone URI means silent; a URI for which RingtoneManager returns no Ringtone leaves
        // the title empty, giving just "Ringtone ".
        if (notificationTone == null)
            strRingTone = getString(R.string.silent);
        else {
            Ringtone ringTone = RingtoneManager.getRingtone(context, notificationTone);
            if (ringTone != null)
                strRingTone = ringTone.getTitle(context);
        }
        builder.append("Ringtone " + strRingTone);

        if (pref.isReminderActive(vibrationPrio)) {
            builder.append(" | Reminder is active, ");
            builder.append(" Every " + pref.getIntervalOfReminders(vibrationPrio) + " minute(s)");
            builder.append(", " + pref.getNumberOfReminders(vibrationPrio) + " time(s)");
        } else {
            builder.append(" | Reminder is inactive");
        }

        // Vibration modes 0, 1 and 2 map to System, Always and Never; any other value adds no
        // vibration part at all.
        switch (pref.getVibrationMode(vibrationPrio)) {
            case 0:
                builder.append(" | Vibrate System");
                break;
            case 1:
                builder.append(" | Vibrate Always");
                break;
            case 2:
                builder.append(" | Vibrate Never");
                break;
        }

        return builder.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The summary is rebuilt from stored preferences whatever the resultCode, so backing out
        // of the detail screen also refreshes it.
        switch (requestCode) {
            case RC_PRIO0:
                prefGeneral.setSummary(getPrioSettings(0));
                break;
            case RC_PRIO1:
                prefPrio1.setSummary(getPrioSettings(1));
                break;
            case RC_PRIO2:
                prefPrio2.setSummary(getPrioSettings(2));
                break;
            case RC_PRIO3:
                prefPrio3.setSummary(getPrioSettings(3));
                break;
        }
    }

    /**
     * Called by the deprecated showDialog; the framework caches the dialog per id, so this builder
     * runs only the first time each dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case D_BUY_KEY:
                // Create buy dialog from buy.xml
                View entryView = View.inflate(this, R.layout.buy, null);
                builder.setView(entryView);

                // Set the dialog title
                builder.setTitle(R.string.app_name);

                // The store-link button is added only when APPSTORE is not 1; if no activity can
                // open the first link, a second link is tried, and if that also fails the error is
                // logged without any visible feedback.
                if (COLCompileSettings.APPSTORE != 1) {
                    builder.setPositiveButton(R.string.donateviamarket, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Get the link to the Market
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obvero.reminder.license"));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                intent.setData(Uri.parse("http://www.reminder-app.example"));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e1) {
                                    Log.e("PreferenceNotification", "ActivityNotFoundException in PreferencesNotification", e1);
                                }
                            }
                        }
                    });
                }

                // Get the link to PayPal
                builder.setNeutralButton(R.string.donateviapaypal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the link returned by COLTools; this call has no
                        // ActivityNotFoundException handling, unlike the store button.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tools.getPayPalLink()));
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                builder.setIcon(R.drawable.ic_launcher);
                builder.setInverseBackgroundForced(true);

                // Create the AlertDialog object and return it
                dialog = builder.create();
                break;

            case D_AMAZON:
                builder.setTitle("AMAZON AppStore Donation");
                builder.setMessage("Sorry, at the moment there is no donation via the AMAZON AppStore available!");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean preferenceHandled = true;

        // The framework toggles a CheckBoxPreference before calling its click listener, so
        // isChecked here already holds the new state.
        if (preference.equals(prefPrioActive)) {
            CheckBoxPreference chbPrefPrioActive = (CheckBoxPreference) preference;
            if (tools.isLicensed(getApplicationContext())) {
                prefPrio1.setEnabled(chbPrefPrioActive.isChecked());
                prefPrio2.setEnabled(chbPrefPrioActive.isChecked());
                prefPrio3.setEnabled(chbPrefPrioActive.isChecked());
            } else {
                // An unlicensed user gets a donation dialog whose variant depends on the
                // compile-time store setting.
                if (COLCompileSettings.APPSTORE == 1) {
                    showDialog(D_AMAZON);
                } else {
                    showDialog(D_BUY_KEY);
                }
                // Unchecking the switch after an unlicensed tap keeps the priority entries in
                // their current enabled state, so they stay unusable.
                chbPrefPrioActive.setChecked(false);
            }
        }
        // General Priority
        else if (preference.equals(prefGeneral) || preference.equals(prefPrio1) || preference.equals(prefPrio2) || preference.equals(prefPrio3)) {
            // All four entries open the same detail activity; only the K_PRIO extra and the
            // request code differ, and each request code equals the priority number passed.
            Intent i = new Intent(this.getApplicationContext(), PreferencesNotificationDefault.class);

            if (preference.equals(prefGeneral)) {
                i.putExtra(PreferencesNotificationDefault.K_PRIO, 0);
                startActivityForResult(i, RC_PRIO0);
            }
            if (preference.equals(prefPrio1)) {
                i.putExtra(PreferencesNotificationDefault.K_PRIO, 1);
                startActivityForResult(i, RC_PRIO1);
            }
            if (preference.equals(prefPrio2)) {
                i.putExtra(PreferencesNotificationDefault.K_PRIO, 2);
                startActivityForResult(i, RC_PRIO2);
            }
            if (preference.equals(prefPrio3)) {
                i.putExtra(PreferencesNotificationDefault.K_PRIO, 3);
                startActivityForResult(i, RC_PRIO3);
            }
        } else
            preferenceHandled = false;
        // False is returned only for preferences not handled above; with the current wiring, every
        // registered preference takes one of the branches.
        return preferenceHandled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean preferenceHandled = false;
        // Returning true lets the framework persist the new value; only the grouping checkbox is
        // registered with this listener.
        if (preference.equals(prefGroupNotifications)) {
            preferenceHandled = true;
            COLNotification notification = new COLNotification(this);
            Boolean newPreference = (Boolean) newValue;
            // Switching grouping on cancels the individual notifications of every fired reminder
            // id from the database; switching it off cancels id 0, with a null second argument.
            if (newPreference) {    // Active
                COLDatabase db = new COLDatabase(this);
                notification.cancelNotifications(db.getFiredOffRemindersIDs());
            } else {    // Inactive
                notification.cancelNotification(0L, null);
            }
            // All alarms are rescheduled after either change, so pending reminders are
            // re-registered under the new grouping setting.
            tools.rescheduleAllAlarms();
        }
        return preferenceHandled;
    }
}
