/*
 * Shows a seek-bar preference for a text size whose summary ends with the current value in
 * parentheses, and keeps that number in step whenever a new value is accepted.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.SeekBarPreference;

import com.obvero.reminder.R;

public class FontSizeSettingsFragment extends androidx.preference.PreferenceFragmentCompat {
    private SeekBarPreference fontSizePref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_fontsizes, rootKey);

        fontSizePref = (SeekBarPreference) findPreference(getString(R.string.P_FONTSIZE_DIALOG_SNOOZE_TITLE));

        // If the key is not in the XML, setup stops and no summary or listener is set.
        if (fontSizePref == null)
            return;

        fontSizePref.setSummary(getString(R.string.date_time_text_size) + " (" + fontSizePref.getValue() + ")");

        fontSizePref.setOnPreferenceChangeListener((preference, newValue) -> {
            fontSizePref.setSummary(getString(R.string.date_time_text_size) + " (" + newValue + ")");
            return true;
        });
    }
}
