/*
 * Sets up the date and time settings screen: the date format and first-day-of-week lists, the
 * 24-hour switch and three calendar picker switches. onCreate fills the list entries and summaries
 * and looks up the switches. The shared preference listener is registered only between onResume
 * and onPause. It keeps the three picker switches mutually exclusive and refreshes a list's
 * summary after a new choice. It depends on the fields set in onCreate.
 */
package com.obvero.reminder.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import com.obvero.reminder.R;
import com.obvero.reminder.utilities.COLPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingsDateTimeFragment extends PreferenceFragment {

	private COLPreferences pref;
	private Resources res;
	private ListPreference lpDateFormat, lpStartDayOfTheWeek;
	private SwitchPreference cbNativeCalendarPicker, cbOldCalendarPicker, cbIranCalendarPicker;
	/**
	 * Turning one picker switch on turns the other two off, and turning one off changes nothing,
	 * so all three can end up off. Each setChecked here writes its key and can re-enter this
	 * listener, but the switch it names is then off, so the recursion stops after one level.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
			if (key.equals(getString(R.string.P_SHOW_NATIVE_CALENDAR_PICKER))) {
				if(cbNativeCalendarPicker.isChecked()) {
					cbOldCalendarPicker.setChecked(false);
					cbIranCalendarPicker.setChecked(false);
				}
			}
			else if (key.equals(res.getString(R.string.P_SHOW_OLD_CALENDAR_PICKER))) {
				if(cbOldCalendarPicker.isChecked()) {
					cbNativeCalendarPicker.setChecked(false);
					cbIranCalendarPicker.setChecked(false);
				}
			}
			else if (key.equals(res.getString(R.string.P_SHOW_IRAN_CALENDAR_PICKER))) {
				if(cbIranCalendarPicker.isChecked()) {
					cbNativeCalendarPicker.setChecked(false);
					cbOldCalendarPicker.setChecked(false);
				}
			}
			else if (key.equals(res.getString(R.string.P_DATE_FORMAT))) {
				// getEntry gives the display label of the chosen value, so the summary becomes the
				// formatted sample date for that choice.
				lpDateFormat.setSummary(lpDateFormat.getEntry());
			}
			else if (key.equals(res.getString(R.string.P_START_DAY_OF_WEEK))) {
				lpStartDayOfTheWeek.setSummary(lpStartDayOfTheWeek.getEntry());
			}
		}
	};
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_date_time);
		
		res = getResources();
		SettingsActivity activity = (SettingsActivity)getActivity();
		pref = new COLPreferences(activity);

		setListPreferenceDateFormat();
		
        setListPreferenceStartDayOfWeek();

        boolean is24HourFormat = DateFormat.is24HourFormat(activity);
        // The device's 24-hour clock setting becomes the switch's default.
        findPreference(getString(R.string.P_TIME_FORMAT)).setDefaultValue(is24HourFormat);
        // Already attached, so the default is not shown; show the value in use without storing it.
        SwitchPreference spTimeFormat = (SwitchPreference) findPreference(getString(R.string.P_TIME_FORMAT));
        spTimeFormat.setPersistent(false);
        spTimeFormat.setChecked(pref.is24Hour());
        // Persistence is turned back on so that later toggles by the user are saved.
        spTimeFormat.setPersistent(true);

        cbNativeCalendarPicker = (SwitchPreference)findPreference(res.getString(R.string.P_SHOW_NATIVE_CALENDAR_PICKER));
        cbOldCalendarPicker = (SwitchPreference)findPreference(res.getString(R.string.P_SHOW_OLD_CALENDAR_PICKER));
        cbIranCalendarPicker = (SwitchPreference)findPreference(res.getString(R.string.P_SHOW_IRAN_CALENDAR_PICKER));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Preference changes are handled only while the fragment is resumed, and the listener is
		// removed in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	private void setListPreferenceStartDayOfWeek() {
		lpStartDayOfTheWeek = (ListPreference)findPreference(res.getString(R.string.P_START_DAY_OF_WEEK));
		
		String[] days = res.getStringArray(R.array.selectdays);
		// Four choices: the system label, then elements 0, 1 and 6 of the selectdays array. They
		// must line up index by index with start_day_of_week_values.
		CharSequence[] entries = new CharSequence[] {res.getString(R.string.system), days[0], days[1], days[6]};
		
		// The stored value picks the summary: 0 gives the system label, 1 and 2 the next two
		// entries, and 7 the last entry (days[6]). Any other value also shows the system label.
		switch(pref.getFirstDayOfWeek()) {
		case 0 :
			lpStartDayOfTheWeek.setSummary(entries[0]);
			break;
		case 1:
			lpStartDayOfTheWeek.setSummary(entries[1]);
	        break;
		case 2: 
			lpStartDayOfTheWeek.setSummary(entries[2]);
			break;
		case 7:
			lpStartDayOfTheWeek.setSummary(entries[3]);
	        break;
		default:
			lpStartDayOfTheWeek.setSummary(entries[0]);
			break;
		}
		
		lpStartDayOfTheWeek.setEntries(entries);
		lpStartDayOfTheWeek.setEntryValues(R.array.start_day_of_week_values);
	}
	
	private void setListPreferenceDateFormat() {
		lpDateFormat = (ListPreference)findPreference(getString(R.string.P_DATE_FORMAT));
        // The summary starts as the pattern string of the date format currently in use.
        lpDateFormat.setSummary(pref.getDateFormat().toPattern());

        Calendar c = Calendar.getInstance();

        // These are the stored values: eight patterns plus the literal word System at index 0.
        CharSequence[] values = new CharSequence[] {"System",
                "MM/dd/yyyy", "MM.dd.yyyy",
                "yyyy/MM/dd", "yyyy.dd.MM",
                "dd/MM/yyyy", "dd.MM.yyyy",
                "yyyy/dd/MM", "yyyy.MM.dd"};

        lpDateFormat.setEntryValues(values);

        // Each label shows the current date formatted with the pattern at the same index. For
        // example, on the 5th of March, MM/dd/yyyy shows 03/05/ followed by the year, and
        // dd.MM.yyyy shows 05.03. followed by the year.
        CharSequence[] displayedValues = new CharSequence[9];

        // One formatter is reused and its pattern is swapped before each call. Because c is fixed,
        // every label shows the same moment.
        SimpleDateFormat sdf = new SimpleDateFormat();
        // Index 0 is a plain label, not a pattern, so it is not formatted.
        displayedValues[0] = "System";
        sdf.applyPattern(values[1].toString());
        displayedValues[1] = sdf.format(c.getTime());
        sdf.applyPattern(values[2].toString());
        displayedValues[2] = sdf.format(c.getTime());
        sdf.applyPattern(values[3].toString());
        displayedValues[3] = sdf.format(c.getTime());
        sdf.applyPattern(values[4].toString());
        displayedValues[4] = sdf.format(c.getTime());
        sdf.applyPattern(values[5].toString());
        displayedValues[5] = sdf.format(c.getTime());
        sdf.applyPattern(values[6].toString());
        displayedValues[6] = sdf.format(c.getTime());
        sdf.applyPattern(values[7].toString());
        displayedValues[7] = sdf.format(c.getTime());
        sdf.applyPattern(values[8].toString());
        displayedValues[8] = sdf.format(c.getTime());

        lpDateFormat.setEntries(displayedValues);
	}
}
