/*
 * Sets up the widget settings screen. One preference opens the widget font-size activity, the
 * theme list accepts any value, and the multi-select category list shows the chosen categories as
 * its summary. The fragment itself is the change listener for the category list, so that summary
 * follows each new selection.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.common.ReminderPreferences;

import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsFontSizesWidget;
import com.obvero.reminder.settings.SettingsWidgetActivity;

import java.util.Set;

public class WidgetSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private SettingsWidgetActivity settingsActivity;
    private ReminderPreferences appSettings;

    private MultiSelectListPreference arTypesPreference;

    private Preference.OnPreferenceClickListener fontSizeClickListener() {
        return preference -> {
            startActivity(new Intent(settingsActivity, SettingsFontSizesWidget.class));
            return true;
        };
    }

    private Preference.OnPreferenceChangeListener themeChangeListener() {
        // Accepts every theme value without further work.
        return (preference, o) -> true;
    }

    private void setupPreferences() {
        Preference fontSizeActiveReminder = findPreference("LookAndFeel");
        if (fontSizeActiveReminder != null) {
            fontSizeActiveReminder.setOnPreferenceClickListener(fontSizeClickListener());
        }

        ListPreference theme = findPreference(getString(R.string.P_THEME_WIDGET));
        if (null != theme) theme.setOnPreferenceChangeListener(themeChangeListener());

        arTypesPreference = (MultiSelectListPreference) findPreference(getString(R.string.P_WIDGET_AR_TYPES_TO_SHOW));
        if (null != arTypesPreference) {
            // The initial summary is built by passing a null set to getWidgetCategoriesAsString.
            arTypesPreference.setSummary(appSettings.getWidgetCategoriesAsString(null));
            arTypesPreference.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.settingsActivity = (SettingsWidgetActivity) getActivity();
        this.appSettings = new ReminderPreferences(this.settingsActivity);

        setPreferencesFromResource(R.xml.preference_activereminders_widget, rootKey);

        setupPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        if (preference.equals(arTypesPreference)) {
            // The change listener runs before the new value is stored, so the summary is built
            // from the incoming set rather than from appSettings; returning true lets the value be
            // saved.
            arTypesPreference.setSummary(appSettings.getWidgetCategoriesAsString((Set<String>) o));
        }

        return true;
    }
}
