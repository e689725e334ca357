/*
 * Builds the date and time settings screen from an XML preference resource, then fills in the
 * lists, states and summaries that the XML cannot supply. onCreatePreferences drives all setup: it
 * fills the date-format list with previews of the current date, builds the start-day list, sets
 * the 24-hour switch and prepares the conflict-calendar list. While the fragment is resumed, a
 * shared-preferences listener keeps the three calendar-picker switches mutually exclusive and
 * refreshes list summaries after changes. Opening the conflict-calendar list first asks for
 * READ_CALENDAR if it is missing, and onRequestPermissionsResult fills and opens the list once the
 * permission is granted.
 */
package app.settings;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.common.ReminderPreferences;

import com.obvero.reminder.R;
import com.obvero.reminder.preferences.CalendarListPreference;
import com.obvero.reminder.settings.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class DateTimeSettingsFragment extends androidx.preference.PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
 {
    /**
     * Created in onCreatePreferences before either populate method runs, and both of them read
     * from it.
     */
    private ReminderPreferences settingsStore;

    private ListPreference dateFormatPref;
    private ListPreference startDayPref;

    private SwitchPreference nativeCalendarSwitch;
    private SwitchPreference oldCalendarSwitch;
    private SwitchPreference iranCalendarSwitch;

    private CalendarListPreference conflictCalendarsPref;

    private SettingsActivity settingsActivity;
    private Resources resources;

    /**
     * Checking one picker switch unchecks the other two, which stores their new values and calls
     * this listener again for their keys. They are then unchecked, so those calls change nothing
     * and the cascade stops after one round.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            if (key.equals(getString(R.string.P_SHOW_NATIVE_CALENDAR_PICKER))){
                if(nativeCalendarSwitch.isChecked()){
                    oldCalendarSwitch.setChecked(false);
                    iranCalendarSwitch.setChecked(false);
                }
            }else if(key.equals(resources.getString(R.string.P_SHOW_OLD_CALENDAR_PICKER))) {
                if (oldCalendarSwitch.isChecked()) {
                    nativeCalendarSwitch.setChecked(false);
                    iranCalendarSwitch.setChecked(false);
                }
            }else if(key.equals(resources.getString(R.string.P_SHOW_IRAN_CALENDAR_PICKER))) {
                if (iranCalendarSwitch.isChecked()) {
                    nativeCalendarSwitch.setChecked(false);
                    oldCalendarSwitch.setChecked(false);
                }
            }else if(key.equals(resources.getString(R.string.P_DATE_FORMAT))) {
                // After a change, the summary shows the selected entry label followed by its
                // pattern in parentheses. For the first item this gives "System (System)", because
                // both its entry and its value are "System".
                dateFormatPref.setSummary(dateFormatPref.getEntry() + " (" + dateFormatPref.getValue() + ")");
            }else if(key.equals(resources.getString(R.string.P_START_DAY_OF_WEEK))) {
                startDayPref.setSummary(startDayPref.getEntry());
            }
        }
    };

    /**
     * Joins the titles of the given calendar ids into one comma-separated summary, in the set's
     * iteration order. The separator is added only before the second and later names, so two ids
     * give "A, B" and an empty set gives an empty summary.
     */
    private void showCalendarNames(Set<String> selectedCalendars){
        StringBuilder stringBuilder = new StringBuilder();

        for(String c : selectedCalendars){
            if(stringBuilder.length() > 0){
                stringBuilder.append(", ");
            }

            CharSequence calendarName = conflictCalendarsPref.findTitleForValue(c);

            stringBuilder.append(calendarName);
        }

        conflictCalendarsPref.setSummary(stringBuilder);
    }

    /**
     * ListPreference pairs entries with entry values by index. Here the values are patterns and
     * the entries are the current date formatted with each pattern, so the user chooses by
     * example. Index 0, "System", is not a pattern and appears unformatted in both arrays.
     */
    private void populateDateFormats(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        Calendar calendar = Calendar.getInstance();

        dateFormatPref = (ListPreference) findPreference(getString(R.string.P_DATE_FORMAT));
        // The initial summary comes from the store's current format: the current time is formatted
        // with that format's pattern, and the pattern is appended in parentheses.
        simpleDateFormat.applyPattern(settingsStore.getDateFormat().toPattern());
        dateFormatPref.setSummary(simpleDateFormat.format(calendar.getTime()) + " (" + settingsStore.getDateFormat().toPattern() + ")");

        CharSequence [] dateFormatValues = {  "System",
                "MM/dd/yyyy",
                "MM.dd.yyyy",
                "yyyy/MM/dd",
                "yyyy.dd.MM",
                "dd/MM/yyyy",
                "dd.MM.yyyy",
                "yyyy/dd/MM",
                "yyyy.MM.dd",
                "dd/MMM/yyyy",
                "dd. MMM yyyy",
                "MMM/dd/yyyy",
                "MMM dd.yyyy"};

        dateFormatPref.setEntryValues(dateFormatValues);

        // Patterns 1 to 12 are applied one by one to the same formatter and the same instant, so
        // d1 matches dateFormatValues[1], d12 matches dateFormatValues[12], and so on. Adding a
        // pattern needs a matching line here and in dateFormats.
        simpleDateFormat.applyPattern(dateFormatValues[1].toString());

        String d1 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[2].toString());
        String d2 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[3].toString());
        String d3 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[4].toString());
        String d4 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[5].toString());
        String d5 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[6].toString());
        String d6 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[7].toString());
        String d7 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[8].toString());
        String d8 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[9].toString());
        String d9 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[10].toString());
        String d10 = simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[11].toString());
        String d11= simpleDateFormat.format(calendar.getTime());
        simpleDateFormat.applyPattern(dateFormatValues[12].toString());
        String d12 = simpleDateFormat.format(calendar.getTime());

        // Position i here must stay aligned with dateFormatValues[i], or a chosen preview would
        // store the wrong pattern.
        CharSequence [] dateFormats = { "System",
                d1,
                d2,
                d3,
                d4,
                d5,
                d6,
                d7,
                d8,
                d9,
                d10,
                d11,
                d12};

        dateFormatPref.setEntries(dateFormats);
    }

    /**
     * The start-day list has four entries: the system label, then days[0], days[1] and days[6]
     * from the selectdays array. Because values are paired with entries by index,
     * start_day_of_week_values must list four values in the same order.
     */
    private void populateStartDayOfWeek(){
        startDayPref = (ListPreference) findPreference(resources.getString(R.string.P_START_DAY_OF_WEEK));
        String [] days = resources.getStringArray(R.array.selectdays);

        CharSequence [] daysFormatted = new CharSequence[]{
                resources.getString(R.string.system),
                days[0],
                days[1],
                days[6]
        };

        // Stored values 0, 1, 2 and 7 map to entries 0 to 3. Any other value falls back to the
        // system label, so a stored 3 shows the same summary as 0.
        int startDay = settingsStore.getStartDayOfWeek();
        switch(startDay){
            case 0:
                startDayPref.setSummary(daysFormatted[0]);
                break;
            case 1:
                startDayPref.setSummary(daysFormatted[1]);
                break;
            case 2:
                startDayPref.setSummary(daysFormatted[2]);
                break;
            case 7:
                startDayPref.setSummary(daysFormatted[3]);
                break;
            default:
                startDayPref.setSummary(daysFormatted[0]);
                break;
        }

        startDayPref.setEntries(daysFormatted);
        startDayPref.setEntryValues(R.array.start_day_of_week_values);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflation must come first, because every findPreference call below looks up preferences
        // from this resource.
        setPreferencesFromResource(R.xml.preference_date_time, rootKey);

        resources = getResources();

        // The cast requires the host to be SettingsActivity, and this instance is later used for
        // the store, permission checks and calendar loading.
        settingsActivity = (SettingsActivity) getActivity();

        settingsStore = new ReminderPreferences(settingsActivity);

        // Both populate methods read resources and settingsStore, so those must be assigned above.
        populateDateFormats();

        populateStartDayOfWeek();

        Preference p = findPreference(getString(R.string.P_TIME_FORMAT));
        // This default follows the device's 24-hour setting.
        p.setDefaultValue(DateFormat.is24HourFormat(settingsActivity));
        // The switch is already attached, so that default is not shown. Show the value in use
        // without storing it, so an unset value keeps following the device.
        p.setPersistent(false);
        ((SwitchPreference) p).setChecked(settingsStore.isTimeFormat24h());
        // Persistence is switched back on so that later taps by the user are stored.
        p.setPersistent(true);

        nativeCalendarSwitch = (SwitchPreference) findPreference(resources.getString(R.string.P_SHOW_NATIVE_CALENDAR_PICKER));
        oldCalendarSwitch = (SwitchPreference) findPreference(resources.getString(R.string.P_SHOW_OLD_CALENDAR_PICKER));
        iranCalendarSwitch = (SwitchPreference) findPreference(resources.getString(R.string.P_SHOW_IRAN_CALENDAR_PICKER));

        ReminderPreferences reminderPreferences = new ReminderPreferences(settingsActivity);

        SwitchPreferenceCompat calendarConflict = (SwitchPreferenceCompat) findPreference(getString(R.string.P_SHOW_CALENDAR_EVENTS_CONFLICT));
        if(calendarConflict != null){
            calendarConflict.setChecked(reminderPreferences.isShowCalendarEventsConflict());
        }

        SwitchPreferenceCompat conflictAllDay = (SwitchPreferenceCompat) findPreference(getString(R.string.P_SHOW_ALL_DAY_EVENTS));
        if(conflictAllDay != null){
            conflictAllDay.setChecked(reminderPreferences.isShowAllDayEvents());
        }

        conflictCalendarsPref = (CalendarListPreference) findPreference(getString(R.string.P_CALENDAR_EVENTS_CONFLICT_SELECTED_CALENDARS));
        // The summary is filled from the ids already saved, before the user opens the list.
        showCalendarNames(reminderPreferences.getCalendarConflictSelectedCalendars());
        // Clicks are routed here for the permission check and calendar loading, and changes for
        // the summary refresh.
        conflictCalendarsPref.setOnPreferenceClickListener(this);
        conflictCalendarsPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(preference.equals(conflictCalendarsPref)){
            // This unchecked cast relies on CalendarListPreference passing a HashSet of calendar
            // ids. Returning true lets the new selection be stored.
            Set<String> calendarIds = (HashSet<String>) newValue;
            showCalendarNames(calendarIds);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(preference.equals(conflictCalendarsPref)){
            // Without calendar access, this requests READ_CALENDAR with request code 0, which
            // onRequestPermissionsResult matches.
            if (ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
                androidx.core.app.ActivityCompat.requestPermissions(settingsActivity,
                        new String[]{Manifest.permission.READ_CALENDAR},
                        0);
                return false;
            } else {
                // With access granted, the list is filled with the device's calendars before it is
                // used.
                CalendarListPreference calendarListPreference = (CalendarListPreference) preference;

                // A convenience method to fill the list
                calendarListPreference.loadCalendars(settingsActivity);
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so the summary updates happen only while the
        // screen is visible.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 0 is the one sent from onPreferenceClick. Only grantResults[0] is checked,
        // because that request asks for a single permission. On a grant, the list is loaded and
        // its dialog is opened directly, without a second tap.
        if(requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                conflictCalendarsPref.loadCalendars(settingsActivity);
                getPreferenceManager().showDialog(conflictCalendarsPref);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }
}
