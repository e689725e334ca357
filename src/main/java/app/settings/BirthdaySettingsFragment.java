/*
 * Edits two birthday reminder defaults: the reminder time-of-day and how many days before the
 * birthday to remind. The time preference opens a TimePickerDialog whose result comes back to
 * onTimeSet, which stores it and refreshes the summary. The days preference opens a NumberPicker
 * dialog that saves only on OK. Both values are read and written through ReminderPreferences.
 */
package app.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsActivity;

import app.contacts.DateHelper;
import app.common.ReminderPreferences;

import java.util.Calendar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Acting as its own OnTimeSetListener lets the time dialog deliver the chosen hour and minute
 * directly to onTimeSet.
 */
public class BirthdaySettingsFragment extends PreferenceFragmentCompat implements TimePickerDialog.OnTimeSetListener {

    private ReminderPreferences appPreferences;
    private SettingsActivity settingsActivity;
    private Preference reminderTimePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_birthday, rootKey);
        settingsActivity = (SettingsActivity) getActivity();
        appPreferences = new ReminderPreferences(settingsActivity);

        reminderTimePreference = findPreference(getString(R.string.P_BIRTHDAY_DEFAULT_REMINDER_TIME));
        // The picker starts from the hour and minute of the stored milliseconds and uses the
        // device's 12/24-hour setting. The date part of the stored value is ignored.
        reminderTimePreference.setOnPreferenceClickListener(preference -> {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(appPreferences.getBirthdayDefaultReminderTime());
            TimePickerDialog timePickerDialog = new TimePickerDialog(settingsActivity, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(settingsActivity));
            timePickerDialog.show();
            return true;
        });

        reminderTimePreference.setSummary(DateHelper.formatTimeShort(settingsActivity, appPreferences.getBirthdayDefaultReminderTime()));


        Preference daysPickerPreference = findPreference(getString(R.string.P_BIRTHDAY_HOW_MANY_DAYS_BEFORE));
        daysPickerPreference.setOnPreferenceClickListener(createDaysPickerListener());

    }

    /**
     * Builds the days-before dialog with a range of 1 to 31, starting at the stored value. The
     * choice is written only by the OK button; Cancel and dismissal leave it unchanged.
     */
    private Preference.OnPreferenceClickListener createDaysPickerListener() {
        return preference -> {
            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.number_picker_one_element, null);
            NumberPicker numberPicker = linearLayout.findViewById(R.id.npSpinner);

            numberPicker.setFocusable(true);
            numberPicker.setFocusableInTouchMode(true);

            numberPicker.setMaxValue(31);
            numberPicker.setMinValue(1);

            numberPicker.setValue(appPreferences.getBirthdayDaysBefore());

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(settingsActivity);
            builder.setTitle(R.string.how_many_days_before);
            builder.setView(linearLayout);

            builder.setPositiveButton(android.R.string.ok, (dialog1, id) -> {
                appPreferences.setBirthdayDaysBefore(numberPicker.getValue());
            });

            builder.setNegativeButton(android.R.string.cancel, (dialog1, which) -> {
                dialog1.cancel();
            });
            builder.create().show();

            return true;
        };
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Today's date and the current seconds are kept, and only hour and minute are replaced.
        // For example, choosing 09:30 at 14:12:45 stores today at 09:30:45. Readers use just the
        // time-of-day part.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        appPreferences.setBirthdayDefaultReminderTime(calendar.getTimeInMillis());
        reminderTimePreference.setSummary(DateHelper.formatTimeShort(settingsActivity, calendar.getTimeInMillis()));

    }
}
