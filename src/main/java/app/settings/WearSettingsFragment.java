/*
 * Lets the user set four snooze durations for a wearable and sends them to it. Each of the four
 * entries opens a number picker; OK stores the value for that slot and updates the entry's
 * summary. Opening any picker sets needsSync, and onPause then sends all four stored values
 * through SendDataToWearable on a new thread and clears the flag.
 */
package app.settings;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.preference.Preference;

import app.common.ReminderPreferences;
import com.obvero.reminder.utilities.SendDataToWearable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsActivity;

public class WearSettingsFragment extends androidx.preference.PreferenceFragmentCompat {
    private ReminderPreferences settingsStore;

    private Preference snooze1Pref;
    private Preference snooze2Pref;
    private Preference snooze3Pref;
    private Preference snooze4Pref;

    private SettingsActivity settingsActivity;

    /**
     * Set as soon as a picker opens, even if it is then cancelled, so opening a picker is enough
     * to cause a send on the next pause.
     */
    private boolean needsSync = false;

    /**
     * Creates one click listener per slot, each capturing its slot id from 1 to 4.
     */
    private Preference.OnPreferenceClickListener snoozeClickListener(int id){
        return preference -> {
            showSnoozeDurationPicker(id);
            return true;
        };
    }

    /**
     * All four values are read from the store at send time, so the message carries the latest
     * ones. The send runs on its own thread, and the flag is cleared right after the thread
     * starts, not when the send finishes.
     */
    private void pushWearPreferences(){
        new Thread(new SendDataToWearable(settingsActivity, "updatePreferences",
                settingsStore.getWearSnoozeTime(1),
                settingsStore.getWearSnoozeTime(2),
                settingsStore.getWearSnoozeTime(3),
                settingsStore.getWearSnoozeTime(4))).start();

        needsSync = false;
    }

    /**
     * Each entry gets the click listener for its slot and a summary built from the value already
     * stored for that slot.
     */
    private void setupWearSnoozePrefs(){
        ReminderPreferences reminderPreferences = new ReminderPreferences(settingsActivity);

        snooze1Pref = findPreference(getString(R.string.P_SNOOZE_TIME_WEAR_1));
        snooze1Pref.setOnPreferenceClickListener(snoozeClickListener(1));
        setSnoozeSummary(snooze1Pref, reminderPreferences.getWearSnoozeTime(1));

        snooze2Pref = findPreference(getString(R.string.P_SNOOZE_TIME_WEAR_2));
        snooze2Pref.setOnPreferenceClickListener(snoozeClickListener(2));
        setSnoozeSummary(snooze2Pref, reminderPreferences.getWearSnoozeTime(2));

        snooze3Pref = findPreference(getString(R.string.P_SNOOZE_TIME_WEAR_3));
        snooze3Pref.setOnPreferenceClickListener(snoozeClickListener(3));
        setSnoozeSummary(snooze3Pref, reminderPreferences.getWearSnoozeTime(3));

        snooze4Pref = findPreference(getString(R.string.P_SNOOZE_TIME_WEAR_4));
        snooze4Pref.setOnPreferenceClickListener(snoozeClickListener(4));
        setSnoozeSummary(snooze4Pref, reminderPreferences.getWearSnoozeTime(4));


    }

    private void setSnoozeSummary(Preference preference, int snoozeTime) {
        preference.setSummary(snoozeTime + " " + getString(R.string.minute_s));
    }

    /**
     * The picker allows 1 to 3000 and starts at the stored value for this slot.
     */
    private void showSnoozeDurationPicker(int snoozeId){
        needsSync = true;

        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.number_picker_one_element, null);

        final NumberPicker np = layout.findViewById(R.id.npSpinner);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        np.setMaxValue(3000);
        np.setMinValue(1);
        np.setValue(settingsStore.getWearSnoozeTime(snoozeId));

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(settingsActivity);
        alertDialogBuilder.setTitle(R.string.snooze_duration);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            settingsStore.setWearSnoozeTime(snoozeId, np.getValue());

            // An id outside 1 to 4 still stores its value but updates no summary.
            switch (snoozeId) {
                case 1:
                    setSnoozeSummary(snooze1Pref, np.getValue());
                    break;
                case 2:
                    setSnoozeSummary(snooze2Pref, np.getValue());
                    break;
                case 3:
                    setSnoozeSummary(snooze3Pref, np.getValue());
                    break;
                case 4:
                    setSnoozeSummary(snooze4Pref, np.getValue());
                    break;
                default:
                    break;
            }

        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());

        alertDialogBuilder.create().show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_android_wear, rootKey);

        this.settingsActivity = (SettingsActivity) getActivity();

        this.settingsStore = new ReminderPreferences(settingsActivity);

        setupWearSnoozePrefs();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sync runs only if a picker was opened since the last send.
        if(needsSync)
            pushWearPreferences();
    }
}
