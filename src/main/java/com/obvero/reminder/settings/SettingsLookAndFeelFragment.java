/*
 * Builds the look-and-feel settings screen: onCreate loads R.xml.preference_look_and_feel, then
 * setListeners wires up the theme list, the quick-add bar switch and the two night-mode time
 * entries. Tapping a time entry opens a TimeDialog tagged as start or end. The dialog reports back
 * through onFinishTimeDialog, which stores the time and updates that entry's summary. Theme,
 * quick-bar and night-mode changes all set the same changed flag in COLPreferences, and a theme
 * change also resets font settings and recreates the activity.
 */
package com.obvero.reminder.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.obvero.reminder.R;
import com.obvero.reminder.dialogs.TimeDialog;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.utilities.COLPreferences;

public class SettingsLookAndFeelFragment extends PreferenceFragment
        implements TimeDialog.CallBack {

    /**
     * Dialog tags that tell onFinishTimeDialog whether a picked time belongs to the start or the
     * end entry.
     */
    private final String TAG_NIGHT_MODE_START_TIME = "tag_night_mode_start_time";
    private final String TAG_NIGHT_MODE_END_TIME = "tag_night_mode_end_time";

    private AppCompatActivity activity;
    private Resources res;
    private COLPreferences pref;

    private ListPreference lpTheme;
    private Preference prefNightModeStartTime;
    private Preference prefNightModeEndTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_look_and_feel);

        activity = (AppCompatActivity) getActivity();
        res = getResources();

        pref = new COLPreferences(activity);

        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Active only between onResume and onPause. The theme summary is refreshed here rather than in
     * the change listener because getEntry shows the new value only after it has been stored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            if (key.equals(getString(R.string.P_THEME))) {
                lpTheme.setSummary(lpTheme.getEntry());
            } else if (key.equals(res.getString(R.string.P_NIGHT_MODE))) {
                pref.setLanguageChanged(true);
            }
        }
    };

    /**
     * Must run after addPreferencesFromResource, since every findPreference here expects its key
     * to exist, and a null result would throw on the next call.
     */
    private void setListeners() {
        lpTheme = (ListPreference) findPreference(getString(R.string.P_THEME));
        lpTheme.setOnPreferenceChangeListener(prefThemeOnChange());
        lpTheme.setSummary(lpTheme.getEntry());

        SwitchPreference prefQuickBar = (SwitchPreference) findPreference(
                res.getString(R.string.P_QUICK_ADD_BAR));
        prefQuickBar.setOnPreferenceChangeListener(prefQuickBarOnChange());

        prefNightModeStartTime = findPreference(getString(R.string.P_NIGHT_MODE_START_TIME));
        prefNightModeStartTime.setSummary(COLDate.formatTime(activity, pref.getNightModeStartTime()));
        prefNightModeStartTime.setOnPreferenceClickListener(prefNightModeTimeOnClick(TAG_NIGHT_MODE_START_TIME));

        prefNightModeEndTime = findPreference(getString(R.string.P_NIGHT_MODE_END_TIME));
        prefNightModeEndTime.setSummary(COLDate.formatTime(activity, pref.getNightModeEndTime()));
        prefNightModeEndTime.setOnPreferenceClickListener(prefNightModeTimeOnClick(TAG_NIGHT_MODE_END_TIME));
    }

    /**
     * The tag picks which stored time seeds the dialog; any tag other than the start tag reads the
     * end time. The tag is also passed to show, and the dialog hands it back in
     * onFinishTimeDialog.
     */
    private Preference.OnPreferenceClickListener prefNightModeTimeOnClick(final String tag) {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                long time;
                if (tag.equals(TAG_NIGHT_MODE_START_TIME)) {
                    time = pref.getNightModeStartTime();
                } else {
                    time = pref.getNightModeEndTime();
                }
                TimeDialog dialog = new TimeDialog();
                dialog.setCallBack(SettingsLookAndFeelFragment.this);
                Bundle args = new Bundle();
                // The dialog reads its initial time from the key_date argument.
                args.putLong("key_date", time);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), tag);
                return true;
            }
        };
    }

    /**
     * Runs before the new theme value is stored; returning true lets the list save it.
     */
    private Preference.OnPreferenceChangeListener prefThemeOnChange() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                COLPreferences pref = new COLPreferences(activity);
                pref.setLanguageChanged(true);
                pref.clearFontSizeToDefault();
                // Reset the text colours of the themed fragment types
                pref.clearFontTextColorToDefault(7);
                pref.clearFontTextColorToDefault(8);
                pref.clearFontTextColorToDefault(10);
                // Recreates the activity so the new theme takes effect.
                activity.recreate();

                return true;
            }
        };
    }

    private Preference.OnPreferenceChangeListener prefQuickBarOnChange() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                COLPreferences pref = new COLPreferences(activity);
                // Sets the same changed flag as the theme and night-mode changes; returning true
                // lets the switch store its new state.
                pref.setLanguageChanged(true);
                return true;
            }
        };
    }

    /**
     * Tags other than the two night-mode tags are ignored. The summary is formatted from the
     * picked time directly, not read back from preferences.
     */
    @Override
    public void onFinishTimeDialog(String tag, long time) {
        if (tag.equals(TAG_NIGHT_MODE_START_TIME)) {
            pref.setNightModeStartTime(time);
            prefNightModeStartTime.setSummary(COLDate.formatTime(activity, time));
        } else if (tag.equals(TAG_NIGHT_MODE_END_TIME)) {
            pref.setNightModeEndTime(time);
            prefNightModeEndTime.setSummary(COLDate.formatTime(activity, time));
        }
    }
}
