/*
 * Builds the notification settings screen from an XML preference resource, hides entries that do
 * not apply to the running Android version, and fills the summaries of the general entry and the
 * three priority entries from COLPreferences or, on Android O and up, from notification channels.
 * A shared-preference listener is registered only between onResume and onPause. It refreshes the
 * snooze summary and handles the priority switch by deleting or creating channels and enabling the
 * priority entries. When priority is on but the license check fails, it opens Donate and switches
 * priority back off. The group and bundle switches each cancel shown notifications, uncheck the
 * other switch and start RescheduleAllRemindersService, and onActivityResult handles the Donate
 * result.
 */
package com.obvero.reminder.settings;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;

import com.obvero.reminder.Donate;
import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.preferences.NumberPickerDialogPreference;
import com.obvero.reminder.services.RescheduleAllRemindersService;
import com.obvero.reminder.utilities.COLNotification;
import com.obvero.reminder.utilities.COLPreferences;

public class SettingsNotificationFragment extends PreferenceFragment {

    private SettingsActivity activity;
    private COLNotification notification;
    private Preference prefGeneral, prefPrio1, prefPrio2, prefPrio3;

    private NumberPickerDialogPreference npSnoozeDuration;
    private SwitchPreference spBundleNotifications, spGroupNotifications;

    private COLPreferences pref;

    /**
     * Keys are compared against string resources, so a key renamed in strings must match the
     * preference XML. Changes made while the fragment is paused are not seen here; onResume
     * rebuilds only the priority summaries.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // The summary is read back through pref.getSnoozeTime() rather than from the
            // sharedPreferences argument.
            if (key.equals(getString(R.string.P_SNOOZETIME_INT))) {

                setSnoozeDurationSummary(pref.getSnoozeTime());

            } else if (key.equals(getString(R.string.P_PRIO_ACTIVE))) {

                setPrefPrioActive(sharedPreferences, key);
            }
        }

        // Runs after the new value has been stored. Turning the switch off deletes the priority
        // channels and turning it on creates the channels, then the license check decides what
        // stays enabled.
        private void setPrefPrioActive(SharedPreferences sharedPreferences, String key) {
            if (!sharedPreferences.getBoolean(key, false)) {
                notification.deleteNotificationChannelsPriority();
            } else {
                notification.createNotificationChannels();
            }

            dealWithPrioritySettings(sharedPreferences, key);

        }

        // With a license, the three priority entries simply follow the switch. Without one,
        // turning priority on is undone: Donate is opened and the switch is unchecked. Unchecking
        // stores false, so this listener fires again for the off case and deletes the priority
        // channels.
        private void dealWithPrioritySettings(SharedPreferences sharedPreferences, String key) {

            if (new COLTools(activity).isLicensed()) {

                /*
                 * Licensed, we enable or disable the related preferences
                 */

                prefPrio1.setEnabled(sharedPreferences.getBoolean(key, false));
                prefPrio2.setEnabled(sharedPreferences.getBoolean(key, false));
                prefPrio3.setEnabled(sharedPreferences.getBoolean(key, false));

            } else {
                /*
                 * Priority is active, but the app is NOT donated. We disable the priority setting..
                 */
                if (pref.isPrioActive()) {

                    // Request code 0 is the only code that onActivityResult handles.
                    startActivityForResult(new Intent(activity, Donate.class), 0);

                    SwitchPreference sp = (SwitchPreference) findPreference(key);

                    sp.setChecked(false);
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_notification);

        // The cast requires the host to be SettingsActivity; its toolbar anchors the thank-you
        // Snackbar.
        activity = (SettingsActivity) getActivity();

        pref = new COLPreferences(activity);

        notification = new COLNotification(activity);

        setGUIElements();

    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);

        // Rebuilds the four priority summaries each time the screen returns to the foreground,
        // because the listener never updates them.
        setSummariesPriorities();

    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    private void setGUIElements() {

       /*
        * Remove the notification sound workaround category on Android O and up
        */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getPreferenceScreen().removePreference(findPreference("pref_sound_always_workaround_category"));
        }

        /*
         * group notifications
         */
        spGroupNotifications = (SwitchPreference) findPreference(getString(R.string.P_GROUP_NOTIFICATIONS));
        spGroupNotifications.setOnPreferenceChangeListener(spGroupNotificationsOnClick());

        /*
         * bundle notifications
         */
        spBundleNotifications = (SwitchPreference) findPreference(getString(R.string.P_BUNDLE_NOTIFICATIONS));
        spBundleNotifications.setOnPreferenceChangeListener(spBundleNotificationsOnclick());

        // Below Android N the bundle switch is removed. Otherwise, when group is on, bundle is
        // forced off with an empty summary, because the two modes exclude each other.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            getPreferenceScreen().removePreference(spBundleNotifications);
        } else {
            if (spGroupNotifications.isChecked()) {
                // setChecked stores false directly without calling the change listener set above.
                spBundleNotifications.setChecked(false);
                spBundleNotifications.setSummary("");
            } else {
                setSummaryBundledNotifications(spBundleNotifications.isChecked());
            }
        }

        /*
         *  Snooze Duration
         */
        npSnoozeDuration = (NumberPickerDialogPreference) findPreference(getString(R.string.P_SNOOZETIME_INT));
        setSnoozeDurationSummary(pref.getSnoozeTime());

        /*
         * Get preferences, priority settings
         */
        prefGeneral = findPreference("Default");

        // Each priority entry is titled with its number through priority_nr and is enabled only
        // while priority is active.
        prefPrio1 = findPreference("PRIO1");
        prefPrio1.setTitle(getString(R.string.priority_nr, 1));
        prefPrio1.setEnabled(pref.isPrioActive());

        prefPrio2 = findPreference("PRIO2");
        prefPrio2.setTitle(getString(R.string.priority_nr, 2));
        prefPrio2.setEnabled(pref.isPrioActive());

        prefPrio3 = findPreference("PRIO3");
        prefPrio3.setTitle(getString(R.string.priority_nr, 3));
        prefPrio3.setEnabled(pref.isPrioActive());

        /*
         * Remove option to activate the "Alternative Notification Icon" on Lollipop an above Android versions
         */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Only KitKat and older keep the alternative notification icon option.
            getPreferenceScreen().removePreference(findPreference(getString(R.string.P_ALTERNATIVE_NOTIFY_ICON)));
        }

        setSummariesPriorities();
    }

    private Preference.OnPreferenceChangeListener spGroupNotificationsOnClick() {
        return new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // isChecked() still returns the old value here, so true means the user is
                // switching group off. In that case cancelNotification(0L) is called and, from N
                // on, the bundle summary is reset. Switching group on cancels 99997L if bundle is
                // enabled, otherwise every notification.
                if (((SwitchPreference) preference).isChecked()) {
                    notification.cancelNotification(0L);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        setSummaryBundledNotifications(false);
                    }
                } else {

                    if (pref.isBundleNotifications()) {
                        notification.cancelNotification(99997L);
                    } else {
                        notification.cancelAllNotifications();
                    }
                }

                /*
                 * Group and bundle notifications exclude each other, so uncheck bundle notifications
                 */
                spBundleNotifications.setChecked(false);

                // Every toggle restarts scheduling of all reminders through
                // RescheduleAllRemindersService.
                Intent intent = new Intent(activity, RescheduleAllRemindersService.class);
                activity.startService(intent);

                // Returning true lets the switch store the new value.
                return true;
            }
        };
    }

    private Preference.OnPreferenceChangeListener spBundleNotificationsOnclick() {
        return new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // As with the group switch, isChecked() is the old value. Switching bundle off
                // cancels 99997L and shows the greater_4 summary. Switching it on cancels 0L when
                // group is enabled, otherwise every notification, and shows the "always" summary.
                if (((SwitchPreference) preference).isChecked()) {
                    notification.cancelNotification(99997L);

                    setSummaryBundledNotifications(false);
                } else {

                    if (pref.isGroupNotificatonEnabled()) {
                        notification.cancelNotification(0L);
                    } else {
                        notification.cancelAllNotifications();
                    }

                    setSummaryBundledNotifications(true);
                }

                /*
                 * Bundle and group notifications exclude each other, so uncheck group notifications
                 */
                spGroupNotifications.setChecked(false);

                Intent intent = new Intent(activity, RescheduleAllRemindersService.class);
                activity.startService(intent);

                return true;
            }
        };
    }

    /**
     * Builds a summary such as "Ringtone X | Reminder is active,  Every 5 minute(s), 3 time(s) |
     * Vibrate Always", with two spaces after the comma, for priority 0 to 3. On O and up it
     * returns "" when no channel exists for the priority, takes the ringtone from the channel's
     * sound and shows only Always or Never for vibration.
     */
    private String getPrioSettings(int priority) {

        StringBuilder stringBuilder = new StringBuilder();

        String nameRingtone;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = notification.getNotificationChannel(priority);

            if (notificationChannel == null) {
                return "";
            }

            nameRingtone = pref.getNotificationToneName(notificationChannel.getSound());

        } else {
            nameRingtone = pref.getNotificationToneName(pref.getNotificationTone(priority));
        }

        stringBuilder.append("Ringtone ").append(nameRingtone);

        if (pref.isReminderActive(priority)) {

            stringBuilder.append(" | Reminder is active, ");
            stringBuilder.append(" Every ")
                    .append(pref.getReminderInterval(priority))
                    .append(" minute(s)");
            stringBuilder.append(", ")
                    .append(pref.getNumberOfReminders(priority))
                    .append(" time(s)");

        } else {
            stringBuilder.append(" | Reminder is inactive");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (notification.getNotificationChannel(priority).shouldVibrate()) {
                stringBuilder.append(" | Vibrate Always");
            } else {
                stringBuilder.append(" | Vibrate Never");
            }
        } else {
            // Before O, vibration modes 0, 1 and 2 map to System, Always and Never; any other
            // value adds no vibration part.
            switch (pref.getVibrationMode(priority)) {

                case 0:
                    stringBuilder.append(" | Vibrate System");
                    break;
                case 1:
                    stringBuilder.append(" | Vibrate Always");
                    break;
                case 2:
                    stringBuilder.append(" | Vibrate Never");
                    break;
                default:
                    break;
            }
        }

        return stringBuilder.toString();
    }

    private void setSummariesPriorities() {
        // Priority 0 describes the general entry and 1 to 3 describe the priority entries.
        prefGeneral.setSummary(getPrioSettings(0));
        prefPrio1.setSummary(getPrioSettings(1));
        prefPrio2.setSummary(getPrioSettings(2));
        prefPrio3.setSummary(getPrioSettings(3));
    }

    /**
     * true selects bundled_notifications_always and false selects bundled_notifications_greater_4.
     */
    private void setSummaryBundledNotifications(boolean greater4) {
        if (greater4) {
            spBundleNotifications.setSummary(R.string.bundled_notifications_always);
        } else {
            spBundleNotifications.setSummary(R.string.bundled_notifications_greater_4);
        }
    }

    private void setSnoozeDurationSummary(int value) {
        // For example, 10 gives "10 " followed by the minute_s string.
        npSnoozeDuration.setSummary(value + " " + getString(R.string.minute_s));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 (Donate) is handled. RESULT_OK shows a thank-you Snackbar and
        // updates the widget, and any other result is ignored.
        switch (requestCode) {

            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    Snackbar.make(activity.toolbar, R.string.thankyou, Snackbar.LENGTH_LONG).show();
                    new COLTools(activity).updateWidget(activity);
                }

                break;
        }
    }


}
