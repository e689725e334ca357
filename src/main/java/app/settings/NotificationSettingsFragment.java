/*
 * Sets up the notification settings screen: it hides or retitles entries depending on the Android
 * version, and writes summaries for snooze time, bundling and four notification channels numbered
 * 0 to 3. The group and bundle switches exclude each other through their change listeners. Each of
 * those toggles, and the alarm-clock setting, cancels certain shown notifications and then starts
 * RescheduleAllRemindersService. A shared-preferences listener, active between onResume and
 * onPause, refreshes the snooze summary, reacts to the alarm-clock key and handles the priority
 * switch. It enables the priority entries only when ReminderTools.checkLicense passes; otherwise
 * it opens Donate and unchecks the switch, and onActivityResult handles the Donate result.
 */
package app.settings;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.obvero.reminder.Donate;
import com.obvero.reminder.R;
import com.obvero.reminder.services.RescheduleAllRemindersService;
import com.obvero.reminder.settings.SettingsActivity;
import com.google.android.material.snackbar.Snackbar;

public class NotificationSettingsFragment extends androidx.preference.PreferenceFragmentCompat {
    private ReminderPreferences settingsStore;
    private SwitchPreference highPriorityPref;

    /**
     * Their summaries come from describeChannel. The "Default" entry is channel 0, and PRIO1 to
     * PRIO3 are channels 1 to 3.
     */
    private Preference snoozePref;
    private Preference defaultPref;
    private Preference prio1Pref;
    private Preference prio2Pref;
    private Preference prio3Pref;

    private SwitchPreference groupSwitch;
    private SwitchPreference bundleSwitch;

    private SettingsActivity settingsActivity;
    /**
     * Used to look up channels, create or delete the priority channels, and cancel notifications.
     */
    private ReminderNotifier reminderScheduler;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            if(key.equals(getString(R.string.P_SNOOZETIME_INT))) {
                updateSnoozeSummary(settingsStore.getSnoozeTime());
            } else if(key.equals(getString(R.string.P_PRIO_ACTIVE))){
                ReminderTools reminderTools = new ReminderTools(settingsActivity);

                // With checkLicense passing, the three priority entries follow the new switch
                // value, and the priority channels are created or deleted to match it.
                if(reminderTools.checkLicense()){
                    prio1Pref.setEnabled(prefs.getBoolean(key, false));
                    prio2Pref.setEnabled(prefs.getBoolean(key, false));
                    prio3Pref.setEnabled(prefs.getBoolean(key, false));

                    if(!prefs.getBoolean(key, false)) {
                        reminderScheduler.deletePriorityChannels();
                    } else {
                        reminderScheduler.createPriorityChannels();
                    }

                }else{
                    prio1Pref.setEnabled(false);
                    prio2Pref.setEnabled(false);
                    prio3Pref.setEnabled(false);

                    // The setChecked(false) further down changes the stored value and calls this
                    // listener again for the same key. This check against the store decides
                    // whether that second call stops here or opens the Donate screen again.
                    if(!settingsStore.isPrioActive())
                        return;

                    Intent intent = new Intent(settingsActivity, Donate.class);
                    // Request code 0 is matched in onActivityResult.
                    startActivityForResult(intent, 0);

                    SwitchPreference prioPref = (SwitchPreference) findPreference(key);

                    prioPref.setChecked(false);
                }
            }
            else if (key.equals(getString(R.string.P_USE_ALARM_CLOCK))) {
                applyAlarmClockSetting();
            }
        }
    };

    /**
     * Builds a one-line summary of the form "sound | vibration | reminder state". On Android O and
     * above, sound and vibration are read from the system NotificationChannel, and a missing
     * channel gives an empty string. Below O, they come from the stored settings. For example,
     * reminders on with interval 5 and count 3 give "<tone> | <vibrate text> | <active>, <every> 5
     * <minutes>, 3 <times>", using localized strings.
     */
    private String describeChannel(int channelNr){
        StringBuilder sb = new StringBuilder();

        String soundUri = "";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = reminderScheduler.getChannel(channelNr);

            if(channel == null)
                return "";

            soundUri = settingsStore.getRingtoneTitle(channel.getSound());
        }else{
            soundUri = settingsStore.getRingtoneTitle(settingsStore.getNotificationTone(channelNr));
        }

        sb.append(soundUri);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = reminderScheduler.getChannel(channelNr);

            sb.append(" | ");
            if (channel.shouldVibrate())
                sb.append(getString(R.string.vibrate));
            else
                sb.append(getString(R.string.dontvibrate));
        }else{
            int vibrateOn = settingsStore.getVibration(channelNr);

            // Stored vibration values 0, 1 and 2 each have a fixed English label. Any other value
            // adds nothing, so the text goes straight on to the reminder part.
            switch(vibrateOn){
                case 0:
                    sb.append(" | Vibrate System");
                    break;
                case 1:
                    sb.append(" | Vibrate Always");
                    break;
                case 2:
                    sb.append(" | Vibrate Never");
                    break;
            }
        }

        // The reminder part comes from the stored settings on every Android version.
        if (settingsStore.isNotificationReminder(channelNr)) {
            sb.append(" | ");
            sb.append(getString(R.string.reminder_is_active)).append(", ");
            sb.append(getString(R.string.every)).append(" ");
            sb.append(settingsStore.getReminderInterval(channelNr)).append(" ");
            sb.append(getString(R.string.minute_s)).append(", ");
            sb.append(settingsStore.getNumberOfReminders(channelNr)).append(" ");
            sb.append(getString(R.string.times));
        } else {
            sb.append(" | ");
            sb.append(getString(R.string.reminder_is_inactive));
        }

        return sb.toString();
    }

    /**
     * Cancels shown notifications according to the current mode. With the alarm clock on, it
     * cancels id 0; otherwise, with popups enabled, id 99997; otherwise, all fired notifications.
     * It then starts RescheduleAllRemindersService so that reminders are rescheduled under the new
     * setting.
     */
    private void applyAlarmClockSetting() {
        boolean useAlarmClock = settingsStore.isUseAlarmClock();

        if(useAlarmClock) {
            reminderScheduler.cancelNotification(0L);
        } else if (settingsStore.isPopupEnabled()) {
            reminderScheduler.cancelNotification(99997L);
        } else {
            reminderScheduler.cancelFiredNotifications();
        }

        Intent reassignAlarmsService = new Intent(settingsActivity, RescheduleAllRemindersService.class);
        settingsActivity.startService(reassignAlarmsService);
    }

    private void setupPreferences(){
        //Hide setting "sound always" on Android Oreo and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and above, the sound-always entry is removed from the "pref_advanced" group,
            // but only if both are present.
            PreferenceGroup preferenceGroup = findPreference("pref_advanced");
            Preference soundAlwaysPref = findPreference(getString(R.string.P_SOUND_ALWAYS_WORKAROUND));

            if(preferenceGroup != null && soundAlwaysPref != null){
                preferenceGroup.removePreference(soundAlwaysPref);
            }
        }

        highPriorityPref = (SwitchPreference) findPreference(getString(R.string.P_HIGH_PRIORITY));

        //Customize settings for android 10 and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and above, the popup category takes the high-priority title, the popup and
            // car-mode popup switches are hidden, and the high-priority summary follows its state.
            // The turn-on-screen switch is hidden only when the high-priority switch exists. Below
            // Q, the high-priority switch is hidden instead.
            PreferenceGroup popupPrefCat = (PreferenceGroup)findPreference("categoryPopup");

            if(popupPrefCat != null){
                popupPrefCat.setTitle(R.string.high_priority);
            }

            SwitchPreference p1 = (SwitchPreference) findPreference(getString(R.string.P_POPUP));

            if(p1 != null){
                p1.setVisible(false);
            }

            SwitchPreference p2 = (SwitchPreference) findPreference(getString(R.string.P_SHOW_POPUP_CAR_MODE));

            if(p2 != null){
                p2.setVisible(false);
            }

            if(highPriorityPref != null) {
                boolean highPriority = highPriorityPref.isChecked();

                updateHighPrioritySummary(highPriority);

                highPriorityPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    updateHighPrioritySummary((boolean) newValue);
                    return true;
                });

                SwitchPreference p3 = (SwitchPreference) findPreference(getString(R.string.P_TURN_ON_SCREEN));

                if (p3 != null) {
                    p3.setVisible(false);
                }
            }
        }else{
            if(highPriorityPref != null)
                highPriorityPref.setVisible(false);
        }

        groupSwitch = (SwitchPreference) findPreference(getString(R.string.P_GROUP_NOTIFICATIONS));

        if(groupSwitch != null)
            groupSwitch.setOnPreferenceChangeListener(createGroupListener());

        bundleSwitch = (SwitchPreference) findPreference(getString(R.string.P_BUNDLE_NOTIFICATIONS));

        if(bundleSwitch != null) {
            bundleSwitch.setOnPreferenceChangeListener(createBundleListener());

            // At start-up, grouping wins: if both switches were stored as on, bundling is turned
            // off, so the two stay exclusive.
            if(groupSwitch.isChecked())
                bundleSwitch.setChecked(false);

            updateBundleSummary(bundleSwitch.isChecked(), groupSwitch.isChecked());
        }



        //Set summary for snooze duration
        snoozePref = findPreference(getString(R.string.P_SNOOZETIME_INT));

        // A tap opens a number picker instead of a standard dialog.
        if(snoozePref != null) {
            snoozePref.setOnPreferenceClickListener(preference -> {
                showSnoozePicker();
                return true;
            });
        }

        updateSnoozeSummary(settingsStore.getSnoozeTime());

        // These keys are looked up as literals rather than string resources, and their order
        // matches channels 0 to 3.
        defaultPref = findPreference("Default");
        prio1Pref = findPreference("PRIO1");

        if(prio1Pref != null){
            prio1Pref.setTitle(getString(R.string.priority_nr, 1));
            // Each priority entry can be used only while the priority feature is active in the
            // store.
            prio1Pref.setEnabled(settingsStore.isPrioActive());
        }

        prio2Pref = findPreference("PRIO2");

        if(prio2Pref != null) {
            prio2Pref.setTitle(getString(R.string.priority_nr, 2));
            prio2Pref.setEnabled(settingsStore.isPrioActive());
        }

        prio3Pref = findPreference("PRIO3");

        if(prio3Pref != null) {
            prio3Pref.setTitle(getString(R.string.priority_nr, 3));
            prio3Pref.setEnabled(settingsStore.isPrioActive());
        }

        updatePriorityDescriptions();
    }

    private void updateHighPrioritySummary(boolean highPriority){
        if(highPriority)
            highPriorityPref.setSummary(R.string.high_priority_summary_on);
        else
            highPriorityPref.setSummary(R.string.high_priority_summary_off);
    }

    private void updateSnoozeSummary(int snoozeTime) {
        snoozePref.setSummary(snoozeTime + " " + getString(R.string.minute_s));
    }

    private void updatePriorityDescriptions(){
        defaultPref.setSummary(describeChannel(0));
        prio1Pref.setSummary(describeChannel(1));
        prio2Pref.setSummary(describeChannel(2));
        prio3Pref.setSummary(describeChannel(3));
    }

    /**
     * There are three cases. With bundling on, the summary uses the "always" text. With bundling
     * off and grouping on, the summary is empty. With neither on, it uses the
     * bundled_notifications_greater_4 text.
     */
    private void updateBundleSummary(boolean alwaysSelected, boolean groupSelected){
        if(alwaysSelected){
            bundleSwitch.setSummary(R.string.bundled_notifications_always);
        } else if(groupSelected){
            bundleSwitch.setSummary("");
        } else {
            bundleSwitch.setSummary(R.string.bundled_notifications_greater_4);
        }
    }

    /**
     * The picker allows 1 to 999 and starts at the stored snooze time; OK stores the picked value.
     * This method leaves the summary alone, and preferenceListener refreshes it when the
     * P_SNOOZETIME_INT key changes.
     */
    private void showSnoozePicker(){
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.number_picker_one_element, null);

        final NumberPicker np = layout.findViewById(R.id.npSpinner);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        np.setMaxValue(999);
        np.setMinValue(1);
        np.setValue(settingsStore.getSnoozeTime());

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(settingsActivity);
        alertDialogBuilder.setTitle(R.string.snooze_duration);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> settingsStore.setSnoozeTime(np.getValue()));
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());

        alertDialogBuilder.create().show();
    }

    /**
     * Turning bundling on cancels id 0 when the alarm clock is used, and otherwise all fired
     * notifications. Turning it off cancels id 99997. In both cases, grouping is switched off and
     * reminders are rescheduled. setChecked does not call the other switch's change listener, so
     * the two listeners do not trigger each other. Returning true stores the new value.
     */
    private Preference.OnPreferenceChangeListener createBundleListener() {
        return (preference, newValue) -> {
            Boolean enabled = (Boolean) newValue;

            if (enabled) {
                boolean alarmClock = settingsStore.isUseAlarmClock();

                if (alarmClock) {
                    reminderScheduler.cancelNotification(0L);
                } else {
                    reminderScheduler.cancelFiredNotifications();
                }

                updateBundleSummary(true, false);
            } else {
                reminderScheduler.cancelNotification(99997L);
                updateBundleSummary(false, false);
            }

            groupSwitch.setChecked(false);

            Intent reassignService = new Intent(settingsActivity, RescheduleAllRemindersService.class);
            settingsActivity.startService(reassignService);
            return true;
        };
    }

    /**
     * This mirrors the bundle listener. Turning grouping on cancels id 99997 when popups are
     * enabled, and otherwise all fired notifications. Turning it off cancels id 0. In both cases,
     * bundling is switched off and reminders are rescheduled.
     */
    private Preference.OnPreferenceChangeListener createGroupListener() {
        return (preference, newValue) -> {
            Boolean enabled = (Boolean) newValue;

            if (enabled) {
                boolean popup = settingsStore.isPopupEnabled();

                if (popup) {
                    reminderScheduler.cancelNotification(99997L);
                } else {
                    reminderScheduler.cancelFiredNotifications();
                }
            } else {
                reminderScheduler.cancelNotification(0L);
            }

            bundleSwitch.setChecked(false);
            // False is passed for bundling because it was just cleared, so with grouping on the
            // summary becomes empty.
            updateBundleSummary(false, enabled);

            Intent reassignService = new Intent(settingsActivity, RescheduleAllRemindersService.class);
            settingsActivity.startService(reassignService);
            return true;
        };
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_notification, rootKey);

        settingsActivity = (SettingsActivity) getActivity();

        settingsStore = new ReminderPreferences(settingsActivity);

        // The notifier must exist before setupPreferences, because describeChannel reads channels
        // through it.
        reminderScheduler = new ReminderNotifier(settingsActivity);

        setupPreferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the Donate screen opened from preferenceListener. Only RESULT_OK leads
        // to a thank-you message and a widget update.
        if(requestCode == 0){
            if(resultCode == Activity.RESULT_OK){
                Snackbar.make(settingsActivity.toolbar, R.string.thankyou, 0).show();

                ReminderTools reminderTools = new ReminderTools(settingsActivity);
                reminderTools.sendWidgetUpdate(settingsActivity);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);

        // Channel summaries are rebuilt on every resume, so they show current values after the
        // user returns from another screen.
        updatePriorityDescriptions();
    }
}
