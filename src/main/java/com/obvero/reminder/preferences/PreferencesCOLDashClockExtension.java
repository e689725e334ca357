/*
 * Settings screen for the DashClock display option: it shows a toolbar with an up button, loads
 * the preference XML and keeps the preference summary in step with its value. A single static
 * change listener builds the summary for each kind of preference: the matching entry label for
 * lists, the ringtone title for ringtones, and the raw string otherwise. The listener uses the
 * static settings object, so onCreate must assign it before onPostCreate runs the listener for the
 * first time.
 */
package com.obvero.reminder.preferences;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.obvero.reminder.R;
import com.obvero.reminder.f.BaseActivity;

import app.common.ReminderPreferences;

@TargetApi(14)
public class PreferencesCOLDashClockExtension extends BaseActivity {

    /**
     * Static so the static listener can reach it; each onCreate replaces it with one bound to the
     * newest activity.
     */
    private static ReminderPreferences settings;

    private static Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            CharSequence summary = null;
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value that is not among the entry values, such
                // as the initial empty string. That leaves summary null and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                summary = index >= 0 ? listPreference.getEntries()[index] : summary;
                preference.setSummary(summary);
                // Any list change, including the first call from onPostCreate, marks data as
                // changed through setDataChangedForType with type 1.
                settings.setDataChangedForType(true, 1);
            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone value leaves the summary untouched
                if (TextUtils.isEmpty(stringValue)) {
                    return true;
                }
                // getRingtone can return null for a URI it cannot resolve, and the summary is then
                // cleared.
                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                if (ringtone == null) {
                    summary = null;
                } else {
                    summary = ringtone.getTitle(preference.getContext());
                }
                preference.setSummary(summary);
            } else {
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so views created afterwards use it.
        setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = super.getDelegate().getSupportActionBar();
        String title = getResources().getString(R.string.settings);
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        settings = new ReminderPreferences(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_dashclock);

        Preference preference = findPreference("pref_dashClockDisplay");
        preference.setOnPreferenceChangeListener(listener);

        // Setting a listener does not fire it, so the listener is run once by hand with the stored
        // value (an empty string if unset). This fills the summary when the screen opens.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        String string = sharedPreferences.getString(preference.getKey(), "");
        listener.onPreferenceChange(preference, string);
    }
}
