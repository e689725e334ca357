package app.settings;

import android.os.Bundle;

import androidx.preference.SeekBarPreference;

import com.obvero.reminder.R;

public class FontSizeSettingsFragment extends androidx.preference.g_2 {
    private SeekBarPreference fontSizePref;

    @Override
    public void F0(Bundle savedInstanceState, String rootKey) {
        N0(R.xml.preference_fontsizes, rootKey);

        fontSizePref = (SeekBarPreference) m(getString(R.string.P_FONTSIZE_DIALOG_SNOOZE_TITLE));

        if (fontSizePref == null)
            return;

        // The summary shows the label with the current value in parentheses, for example "label
        // (18)". The listener below rewrites it with each new value.
        fontSizePref.I0(getString(R.string.date_time_text_size) + " (" + fontSizePref.T0() + ")");

        fontSizePref.D0((preference, newValue) -> {
            fontSizePref.I0(getString(R.string.date_time_text_size) + " (" + newValue + ")");
            return true;
        });
    }
}
