package com.obvero.reminder.preferences;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.TimePicker;

import com.obvero.reminder.R;
import com.obvero.reminder.SmartTimesEdit;
import com.obvero.reminder.SpinnerEdit;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

import java.util.Calendar;

/**
 * Activity to change preferences for Birthdays
 *
 */

@SuppressWarnings("deprecation")
public class PreferencesBirthday extends AppCompatPreferenceActivity implements TimePickerDialog.OnTimeSetListener {

    /** Variables **/
    private COLPreferences pref;
    private Preference prefDefaultTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set language and theme
        COLTools tools = new COLTools(this);
        tools.setLanguageAndTheme(getBaseContext(), this);
        // Language and theme are set before super.onCreate so they apply to the window being
        // created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.birthday_settings));
        ab.setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.preference_birthday);
        pref = new COLPreferences(this);

        // Add click listener to option for spinnertime
        findPreference(getString(R.string.P_BIRTHDAY_SPINNER_MINUTES)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent spinnerIntent = new Intent(PreferencesBirthday.this, SpinnerEdit.class);
                // Both editors receive the extra "view" with the same value, 5.
                spinnerIntent.putExtra("view", 5);
                startActivity(spinnerIntent);
                return true;
            }
        });

        findPreference(getResources().getString(R.string.P_SMART_TIME_BIRTHDAY))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent timesIntent = new Intent(PreferencesBirthday.this, SmartTimesEdit.class);
                timesIntent.putExtra("view", 5);
                startActivity(timesIntent);
                return true;
            }
        });

        prefDefaultTime = findPreference(getString(R.string.P_BIRTHDAY_DEFAULT_REMINDER_TIME));
        prefDefaultTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker starts at the stored time's hour and minute. Whether it shows 12 or
                // 24 hours follows the system setting.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(pref.getBirthdayDefaultReminderTime());
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        PreferencesBirthday.this,
                        PreferencesBirthday.this,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(PreferencesBirthday.this));
                timePickerDialog.show();
                return true;
            }
        });
        prefDefaultTime.setSummary(COLDate.formatTime(this, pref.getBirthdayDefaultReminderTime()));
    }

    /**
     * Add the Up - Button for the Action Bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, consuming it without calling super.
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        return true;
    }

    /**
     * Stores a timestamp for today at the chosen hour and minute, while seconds and milliseconds
     * keep the current clock's values. Picking 07:30 at 14:05:12.345 stores today at 07:30:12.345.
     * Only the hour and minute are read back when the picker reopens.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        pref.setBirthdayDefaultReminderTime(calendar.getTimeInMillis());
        prefDefaultTime.setSummary(COLDate.formatTime(this, calendar.getTimeInMillis()));
    }
}
