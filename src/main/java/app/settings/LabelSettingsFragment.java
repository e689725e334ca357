/*
 * Shows the current label character as the summary of its edit-text preference. The summary is
 * built in onCreatePreferences and rebuilt by a shared-preference listener that is registered in
 * onResume and removed in onPause.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.common.ReminderPreferences;

import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsActivity;

public class LabelSettingsFragment extends PreferenceFragmentCompat {
    private ReminderPreferences appSettings;
    private EditTextPreference charPreference;

    /**
     * Only the label-character key is handled, and the summary is rebuilt from appSettings rather
     * than from the edited text.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(getString(R.string.P_LABEL_CHAR))) {
                charPreference.setSummary(buildCharSummary());
            }
        }
    };

    /**
     * Summary text is the current_char_is string, a space, then the stored character.
     */
    private String buildCharSummary() {
        return getString(R.string.current_char_is) + " " + appSettings.getLabelChar();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_labels, rootKey);

        SettingsActivity settingsActivity = (SettingsActivity) getActivity();
        appSettings = new ReminderPreferences(settingsActivity);

        charPreference = (EditTextPreference) findPreference(getString(R.string.P_LABEL_CHAR));
        charPreference.setSummary(buildCharSummary());
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this.preferenceChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this.preferenceChangeListener);
    }
}
