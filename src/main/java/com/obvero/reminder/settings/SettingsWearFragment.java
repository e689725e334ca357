/*
 * Shows the four wearable snooze durations as number pickers, each with a summary of its minutes.
 * Any picker change sets a flag and updates that summary at once. On pause, if the flag is set,
 * all four current values are sent to the wearable in one "updatePreferences" message on a new
 * thread, and the flag is cleared.
 */
package com.obvero.reminder.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import com.obvero.reminder.R;
import com.obvero.reminder.preferences.NumberPickerDialogPreference;
import com.obvero.reminder.utilities.COLPreferences;
import com.obvero.reminder.utilities.SendDataToWearable;

public class SettingsWearFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private SettingsActivity activity;
    private COLPreferences pref;

    /**
     * Set by onPreferenceChange and cleared after sending, so several edits in one visit produce a
     * single message.
     */
    private boolean dataChanged = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_android_wear);

        activity = (SettingsActivity) getActivity();

        pref = new COLPreferences(activity);

        setGUIElements();
    }

    @Override
    public void onPause() {
        super.onPause();

        /*
         * Send all changed data to wear
         */
        if (dataChanged == true) {
            // By onPause the picked values have been stored, so sendNewDataToWear reads the new
            // ones from pref.
            sendNewDataToWear();
        }

    }

    private void setGUIElements() {
        // This local COLPreferences shadows the field of the same name.
        COLPreferences pref = new COLPreferences(activity);

        NumberPickerDialogPreference npSnoozeWear1 = (NumberPickerDialogPreference) findPreference(getString(R.string.P_SNOOZE_TIME_WEAR_1));
        npSnoozeWear1.setOnPreferenceChangeListener(this);
        setSnoozeDurationSummary(npSnoozeWear1, pref.getSnoozeTimeWear(1));

        NumberPickerDialogPreference npSnoozeWear2 = (NumberPickerDialogPreference) findPreference(getString(R.string.P_SNOOZE_TIME_WEAR_2));
        npSnoozeWear2.setOnPreferenceChangeListener(this);
        setSnoozeDurationSummary(npSnoozeWear2, pref.getSnoozeTimeWear(2));

        NumberPickerDialogPreference npSnoozeWear3 = (NumberPickerDialogPreference) findPreference(getString(R.string.P_SNOOZE_TIME_WEAR_3));
        npSnoozeWear3.setOnPreferenceChangeListener(this);
        setSnoozeDurationSummary(npSnoozeWear3, pref.getSnoozeTimeWear(3));

        NumberPickerDialogPreference npSnoozeWear4 = (NumberPickerDialogPreference) findPreference(getString(R.string.P_SNOOZE_TIME_WEAR_4));
        npSnoozeWear4.setOnPreferenceChangeListener(this);
        setSnoozeDurationSummary(npSnoozeWear4, pref.getSnoozeTimeWear(4));
    }

    private void sendNewDataToWear() {

        SendDataToWearable sendToWearable = new SendDataToWearable(
                activity,
                "updatePreferences",
                pref.getSnoozeTimeWear(1),
                pref.getSnoozeTimeWear(2),
                pref.getSnoozeTimeWear(3),
                pref.getSnoozeTimeWear(4)
        );

        // Runs the send on its own thread so onPause does not wait for it.
        new Thread(sendToWearable).start();

        dataChanged = false;
    }

    private void setSnoozeDurationSummary(NumberPickerDialogPreference np, int minutes) {
        np.setSummary(minutes + " " + getString(R.string.minute_s));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Only number pickers are accepted; returning false for any other preference keeps that
        // preference from storing its new value. The new value is cast to Integer, so the pickers
        // must pass an Integer.
        boolean returnValue = true;

        if (preference instanceof NumberPickerDialogPreference) {

            dataChanged = true;

            setSnoozeDurationSummary((NumberPickerDialogPreference) preference, (Integer) newValue);
        } else {
            returnValue = false;
        }

        return returnValue;
    }
}
