/*
 * Lets the user pick the default birthday reminder time in a time picker dialog and stores it. A
 * click on the preference opens the dialog, seeded from the stored time. The fragment itself is
 * the dialog's listener, so onTimeSet receives the chosen hour and minute, saves them as a
 * millisecond timestamp and refreshes the summary text.
 */
package com.obvero.reminder.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.utilities.COLPreferences;

import java.util.Calendar;

public class SettingsCategoryBirthdayFragment extends PreferenceFragment implements TimePickerDialog.OnTimeSetListener {

	private SettingsActivity activity;
	private COLPreferences pref;
	private Preference prefDefaultTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_birthday);
		
		activity = (SettingsActivity)getActivity();
		pref = new COLPreferences(activity);
		
		prefDefaultTime = findPreference(getString(R.string.P_BIRTHDAY_DEFAULT_REMINDER_TIME));
		prefDefaultTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Calendar c = Calendar.getInstance();
				// The stored value is a full timestamp, but only its hour and minute are read back
				// for the dialog.
				c.setTimeInMillis(pref.getBirthdayDefaultReminderTime());

				TimePickerDialog tp = new TimePickerDialog(activity, SettingsCategoryBirthdayFragment.this,
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));
				tp.show();
				// Returning true marks the click as handled.
				return true;
			}
		});
		prefDefaultTime.setSummary(COLDate.formatTime(activity, pref.getBirthdayDefaultReminderTime()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute are overwritten, so date, seconds and milliseconds stay at the
		// current moment. For example, picking 08:30 stores today at 08:30 plus the current
		// seconds.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		
		pref.setBirthdayDefaultReminderTime(c.getTimeInMillis());
		prefDefaultTime.setSummary(COLDate.formatTime(activity, c.getTimeInMillis()));
	}
	
	
}
