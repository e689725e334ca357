/*
 * Builds the date and time settings screen from an XML preference set, then fills in the parts the
 * XML cannot know ahead of time. The start-day list gets a system entry plus three localized
 * weekday names, and the date-format list shows today's date rendered in each supported pattern
 * while storing the pattern itself. The 24-hour checkbox is shown in the device's current mode
 * until the user sets it. The three calendar-picker checkboxes share one click rule that keeps at
 * most one of them checked. Language and theme are applied before the activity is created, and the
 * toolbar's Up button returns to the parent screen.
 */
package com.obvero.reminder.preferences;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.COLTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PreferencesDateTime extends AppCompatPreferenceActivity {

    private Resources res;
    /**
     * Kept as fields so the shared click listener can uncheck the two boxes that were not clicked.
     */
    private CheckBoxPreference cbNativeCalendarPicker, cbOldCalendarPicker, cbIranCalendarPicker;

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        COLTools tools = new COLTools(this);
        // Applied before super.onCreate and setContentView so that the inflated layout and
        // preferences use the chosen theme and language.
        tools.setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_preferences);
        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.date_and_time));
        ab.setDisplayHomeAsUpEnabled(true);

        res = getResources();

        // Checked before the XML is loaded, because loading can persist XML default values and
        // contains() would then always be true.
        boolean timeFormatStored = getPreferenceManager().getSharedPreferences().contains(res.getString(R.string.P_TIME_FORMAT));

        // Load preferences
        addPreferencesFromResource(R.xml.preference_date_time);

        // Start weekday
        ListPreference startDay = (ListPreference) findPreference(res.getString(R.string.P_START_DAY_OF_WEEK));
        String[] weekday = res.getStringArray(R.array.selectdays);
        // Four labels: a system option and weekday entries 0, 1 and 6; the values array set below
        // must list its values in this same order and count.
        CharSequence[] c = new CharSequence[] {res.getString(R.string.system), weekday[0], weekday[1], weekday[6]};
        startDay.setEntries(c);
        startDay.setEntryValues(R.array.start_day_of_week_values);

        // Show the current date in each available format
        ListPreference listPref = (ListPreference)findPreference(res.getString(R.string.P_DATE_FORMAT));
        Calendar cal = Calendar.getInstance();

        // One formatter, in the default locale, is reused; each applyPattern call replaces the
        // previous pattern before the next format call.
        SimpleDateFormat sdf = new SimpleDateFormat();

        // Index i pairs a label with its value: e[i] is today's date in pattern i, so the user
        // sees an example, and f[i] is the pattern string that is stored.
        CharSequence[] e = new CharSequence[9];             // for preference entries
        CharSequence[] f = new CharSequence[9];             // for preference values

        // Get the date format id
        // 0 = system default
        // 1 = "MM/dd/yyyy"
        // 2 = "MM.dd.yyyy"
        // 3 = "yyyy/MM/dd"
        // 4 = "yyyy.dd.MM"
        // 5 = "dd/MM/yyyy"
        // 6 = "dd.MM.yyyy"
        // 7 = "yyyy/dd/MM"
        // 8 = "yyyy.MM.dd"

            // System default
            e[0] = "System";
            // This value stands for the system format rather than a pattern, so whatever reads the
            // stored value must test for it before using it as a pattern.
            f[0] = "System";

            // "MM/dd/yyyy"
            sdf.applyPattern("MM/dd/yyyy");
            f[1] = "MM/dd/yyyy";             // format
            e[1] = sdf.format(cal.getTime());

            // "MM.dd.yyyy"
            sdf.applyPattern("MM.dd.yyyy");
            f[2] = "MM.dd.yyyy";
            e[2] = sdf.format(cal.getTime());

            // "yyyy/MM/dd"
            sdf.applyPattern("yyyy/MM/dd");
            f[3] = "yyyy/MM/dd";
            e[3] = sdf.format(cal.getTime());

            // "yyyy.dd.MM"
            sdf.applyPattern("yyyy.dd.MM");
            f[4] = "yyyy.dd.MM";
            e[4] = sdf.format(cal.getTime());

            // "dd/MM/yyyy"
            sdf.applyPattern("dd/MM/yyyy");
            f[5] = "dd/MM/yyyy";
            e[5] = sdf.format(cal.getTime());

            // "dd.MM.yyyy"
            sdf.applyPattern("dd.MM.yyyy");
            f[6] = "dd.MM.yyyy";
            e[6] = sdf.format(cal.getTime());

            // "yyyy/dd/MM"
            sdf.applyPattern("yyyy/dd/MM");
            f[7] = "yyyy/dd/MM";
            e[7] = sdf.format(cal.getTime());

            // "yyyy.MM.dd"
            sdf.applyPattern("yyyy.MM.dd");
            f[8] = "yyyy.MM.dd";
            e[8] = sdf.format(cal.getTime());

        // Set date entries/values
        listPref.setEntries(e);
        // Entries and values are set on the already-loaded preference, so whatever date format is
        // stored stays selected as long as it matches one of these values.
        listPref.setEntryValues(f);

        // Set the default time format 12 or 24 according to the system defaults
        CheckBoxPreference cb = (CheckBoxPreference)findPreference(res.getString(R.string.P_TIME_FORMAT));
        // This default only matters while nothing is stored under this key.
        cb.setDefaultValue(DateFormat.is24HourFormat(this));
        if (!timeFormatStored) {
            // Shown only; an unset value keeps following the device.
            cb.setPersistent(false);
            cb.setChecked(DateFormat.is24HourFormat(this));
            // Persistence is switched back on so the user's own toggle is saved; after that
            // contains() is true and the device value is no longer copied in.
            cb.setPersistent(true);
        }

        /******* Calendar selection ******/
        cbNativeCalendarPicker = (CheckBoxPreference) findPreference(res.getString(R.string.P_SHOW_NATIVE_CALENDAR_PICKER));
        // Each box gets its own listener instance, but all of them run the same code, which tells
        // the boxes apart by comparing the clicked preference with the fields.
        cbNativeCalendarPicker.setOnPreferenceClickListener(prefCalendarClicked());

        cbOldCalendarPicker = (CheckBoxPreference) findPreference(res.getString(R.string.P_SHOW_OLD_CALENDAR_PICKER));
        cbOldCalendarPicker.setOnPreferenceClickListener(prefCalendarClicked());

        cbIranCalendarPicker = (CheckBoxPreference) findPreference(res.getString(R.string.P_SHOW_IRAN_CALENDAR_PICKER));
        cbIranCalendarPicker.setOnPreferenceClickListener(prefCalendarClicked());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        // Returns true for every item, not only for Up.
        return true;
    }

    /**
     * Runs after the checkbox has already toggled itself, so isChecked() gives the new state.
     * Checking one box unchecks the other two. Unchecking a box changes nothing else, so zero or
     * one box ends up checked.
     */
    private Preference.OnPreferenceClickListener prefCalendarClicked() {
        return new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                if (preference.equals(cbNativeCalendarPicker)) {
                    if (cbNativeCalendarPicker.isChecked()) {
                        cbOldCalendarPicker.setChecked(false);
                        cbIranCalendarPicker.setChecked(false);
                    }
                } else if (preference.equals(cbOldCalendarPicker)) {
                    if (cbOldCalendarPicker.isChecked()) {
                        cbNativeCalendarPicker.setChecked(false);
                        cbIranCalendarPicker.setChecked(false);
                    }
                } else if (preference.equals(cbIranCalendarPicker)) {
                    if (cbIranCalendarPicker.isChecked()) {
                        cbNativeCalendarPicker.setChecked(false);
                        cbOldCalendarPicker.setChecked(false);
                    }
                }
                return true; // true = click was handled
            }
        };
    }

}
