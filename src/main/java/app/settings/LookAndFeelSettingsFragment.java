/*
 * Drives the look-and-feel settings: theme choice, the quick-add bar toggle, and a night-mode
 * switch with start and end times. setupPreferences wires the listeners after the XML is inflated,
 * and a theme change resets font settings and recreates the activity. The time preferences open a
 * TimePickerFragment whose result comes back through onDateTimeSet, routed by fragment tag. On
 * pause, the night-mode widget update is scheduled or cancelled to match the current setting.
 */
package app.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.common.ReminderPreferences;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import app.dialogs.TimePickerFragment;

import com.obvero.reminder.R;

import java.util.Arrays;

import logging.Logger;

public class LookAndFeelSettingsFragment extends PreferenceFragmentCompat implements TimePickerFragment.TimeSetListener {
    /**
     * Fragment tags double as keys that tell onDateTimeSet which time a picker result belongs to.
     */
    private final String startTimeTag = "tag_night_mode_start_time";
    private final String endTimeTag = "tag_night_mode_end_time";
    private ListPreference themePreference;
    private ReminderPreferences appSettings;
    private AppCompatActivity activity;
    private Resources resources;
    private Preference nightStartPreference;
    private Preference nightEndPreference;

    private SwitchPreference nightModeSwitch;


    /**
     * Chooses the stored start or end time by tag and passes it to the picker as the "key_date"
     * argument. The picker is shown under that tag so its result routes back correctly.
     */
    private Preference.OnPreferenceClickListener timePickerClickListener(final String tag) {
        return preference -> {
            long time;
            if (tag.equals(startTimeTag)) {
                time = appSettings.getNightModeStartTime();
            } else {
                time = appSettings.getNightModeEndTime();
            }

            TimePickerFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.setListener(LookAndFeelSettingsFragment.this);

            Bundle bundle = new Bundle();
            bundle.putLong("key_date", time);
            timePickerFragment.setArguments(bundle);

            timePickerFragment.show(activity.getSupportFragmentManager(), tag);
            return true;
        };
    }

    private Preference.OnPreferenceChangeListener quickAddClickListener() {
        return (preference, o) -> {
            // Sets the language-changed flag when the quick-add bar is toggled; returning true
            // lets the new value be saved.
            new ReminderPreferences(activity).setLanguageChanged(true);
            return true;
        };
    }

    private Preference.OnPreferenceChangeListener themeChangeListener() {
        return (preference, o) -> {
            // Choosing the theme value "5" unchecks and disables the night-mode switch; any other
            // value enables it again.
            if (o.equals(String.valueOf(5))) {
                if (null != nightModeSwitch) {
                    nightModeSwitch.setChecked(false);
                    nightModeSwitch.setEnabled(false);
                }
            } else if (null != nightModeSwitch) {
                nightModeSwitch.setEnabled(true);
            }

            // After any theme change, the language-changed flag is set and the active-reminder
            // font size is reset. The font settings for arguments 7, 8 and 10 are also reset
            // before the activity is recreated.
            ReminderPreferences prefs = new ReminderPreferences(activity);

            prefs.setLanguageChanged(true);
            prefs.resetFontSizeActiveReminders();
            prefs.resetFontSettings(7);
            prefs.resetFontSettings(8);
            prefs.resetFontSettings(10);

            activity.recreate();
            return true;
        };
    }

    private void setupPreferences() {
        this.themePreference = findPreference(getString(R.string.P_THEME));
        // Without the theme preference the method returns early, and none of the preferences below
        // get summaries or listeners.
        if (null == themePreference) {
            Logger.warn("SettingsLookAndFeelFragment", "Preference not found (preference_theme)");
            return;
        }
        themePreference.setOnPreferenceChangeListener(themeChangeListener());

        CharSequence[] themeEntries = activity.getResources().getStringArray(R.array.themes);
        CharSequence[] themeEntryValues = activity.getResources().getStringArray(R.array.themes_values);

        // On API 28 and lower the last theme entry and its value are both dropped, e.g. four
        // themes become three, which keeps the two arrays the same length.
        themePreference.setEntries(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? Arrays.copyOf(themeEntries, themeEntries.length - 1) : themeEntries);
        themePreference.setEntryValues(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? Arrays.copyOf(themeEntryValues, themeEntryValues.length - 1) : themeEntryValues);

        // If the entry lookup for the stored value throws against the trimmed arrays, the first
        // theme is selected and shown instead.
        try {
            themePreference.setSummary(themePreference.getEntry());
        } catch (ArrayIndexOutOfBoundsException e) {
            themePreference.setValueIndex(0);
            themePreference.setSummary(themePreference.getEntry());
        }

        SwitchPreference quickAdd = findPreference(resources.getString(R.string.P_QUICK_ADD_BAR));
        if (quickAdd != null) quickAdd.setOnPreferenceChangeListener(quickAddClickListener());

        this.nightStartPreference = findPreference(getString(R.string.P_NIGHT_MODE_START_TIME));
        if (this.nightStartPreference != null) {
            // Summaries show the stored times formatted by DateHelper.formatTimeShort.
            nightStartPreference.setSummary(DateHelper.formatTimeShort(activity, appSettings.getNightModeStartTime()));
            nightStartPreference.setOnPreferenceClickListener(timePickerClickListener(startTimeTag));
        }

        this.nightEndPreference = findPreference(getString(R.string.P_NIGHT_MODE_END_TIME));
        if (this.nightEndPreference != null) {
            nightEndPreference.setSummary(DateHelper.formatTimeShort(activity, appSettings.getNightModeEndTime()));
            nightEndPreference.setOnPreferenceClickListener(timePickerClickListener(endTimeTag));
        }

        nightModeSwitch = findPreference(getString(R.string.P_NIGHT_MODE));
        // Mirrors the theme listener, so the switch starts disabled when the saved theme value is
        // "5".
        if (themePreference.getValue() != null && themePreference.getValue().equals(String.valueOf(5)))
            nightModeSwitch.setEnabled(false);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // These fields are set before setup because the listeners and summaries built there read
        // activity, resources and appSettings.
        activity = (AppCompatActivity) getActivity();
        resources = getResources();
        appSettings = new ReminderPreferences(activity);

        setPreferencesFromResource(R.xml.preference_look_and_feel, rootKey);

        setupPreferences();
    }


    @Override
    public void onDateTimeSet(final String tag, final long dateMillis) {
        // Stores the picked time and refreshes that preference's summary; tags other than the two
        // night-mode tags are ignored.
        if (tag.equals(startTimeTag)) {
            appSettings.setNightModeStartTime(dateMillis);
            nightStartPreference.setSummary(DateHelper.formatTimeShort(activity, dateMillis));
        } else if (tag.equals(endTimeTag)) {
            appSettings.setNightModeEndTime(dateMillis);
            nightEndPreference.setSummary(DateHelper.formatTimeShort(activity, dateMillis));
        }

    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The theme key refreshes its summary; the night-mode key sets the language-changed
            // flag.
            if (key.equals(getString(R.string.P_THEME))) {
                themePreference.setSummary(themePreference.getEntry());
            } else if (key.equals(resources.getString(R.string.P_NIGHT_MODE))) {
                appSettings.setLanguageChanged(true);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Leaving the screen applies the night-mode setting to the widget: updates are scheduled
        // from appSettings when enabled and cancelled otherwise.
        if (appSettings.isNightModeEnabled()) {
            ReminderTools.scheduleNightModeWidgetUpdate(activity, appSettings);
        } else {
            ReminderTools.cancelNightModeWidgetUpdate(activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
}
