/*
 * Shows a font-size settings screen built from preference_fontsizes inside the shared toolbar
 * layout. Four entries open separate screens for widget sizes, dialog sizes, active-reminder sizes
 * and reminder text colour; each gets a listener from its own factory method that starts the
 * target activity. One SeekBarPreference, found by its key resource, gets a title composed at
 * runtime, and the preference itself keeps its value. Nothing here reads or writes COLPreferences
 * directly.
 */
package com.obvero.reminder.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.COLTools;

public class PreferencesFontSizes extends AppCompatPreferenceActivity {

    SeekBarPreference prefFontsizeSnoozeDialogTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so the language and theme it applies are
        // in place before anything is inflated.
        new COLTools(this).setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(getResources().getString(R.string.font_sizes));
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.preference_fontsizes);

        // Each of these keys must exist in preference_fontsizes, because the result of
        // findPreference is dereferenced without a null check.
        findPreference("FontSizeWidget").setOnPreferenceClickListener(prefFontSizeWidgetOnClick());
        findPreference("FontSizeDialog").setOnPreferenceClickListener(prefFontSizeDialogOnClick());
        findPreference("FontSizeActiveReminders").setOnPreferenceClickListener(prefFontSizeActiveRemindersOnClick());

        // The key comes from a string resource and must match the key in the XML. The cast needs a
        // SeekBarPreference, and the title is built from two translated words joined by a space.
        prefFontsizeSnoozeDialogTitle = (SeekBarPreference) findPreference(getString(R.string.P_FONTSIZE_DIALOG_SNOOZE_TITLE));
        prefFontsizeSnoozeDialogTitle.setTitle(getString(R.string.snooze) + " " + getString(R.string.dialog));

        findPreference("FontColorReminderText").setOnPreferenceClickListener(prefFontColorReminderTextOnClick());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any menu item other than Up is consumed and nothing
        // happens.
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        return true;
    }

    /**
     * Each factory returns a fresh listener. Returning true marks the click as handled, so the
     * preference's own click handling, such as an intent declared in XML, does not run as well.
     */
    private Preference.OnPreferenceClickListener prefFontSizeWidgetOnClick() {

        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                Intent intent = new Intent(PreferencesFontSizes.this, PreferencesFontSizeWidget.class);
                PreferencesFontSizes.this.startActivity(intent);

                return true;
            }
        };
    }

    /**
     * Same pattern as the widget listener, but opens the dialog font-size screen.
     */
    private Preference.OnPreferenceClickListener prefFontSizeDialogOnClick() {

        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                Intent intent = new Intent(PreferencesFontSizes.this, PreferencesFontSizeDialog.class);
                PreferencesFontSizes.this.startActivity(intent);

                return true;
            }
        };
    }

    /**
     * Same pattern, but opens the active-reminders font-size screen.
     */
    private Preference.OnPreferenceClickListener prefFontSizeActiveRemindersOnClick() {

        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                Intent intent = new Intent(PreferencesFontSizes.this, PreferencesFontSizeActiveReminders.class);
                PreferencesFontSizes.this.startActivity(intent);

                return true;
            }
        };
    }

    /**
     * Same pattern, but opens the reminder text colour screen; the colour entry sits on this
     * font-size screen.
     */
    private Preference.OnPreferenceClickListener prefFontColorReminderTextOnClick() {

        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                Intent intent = new Intent(PreferencesFontSizes.this, PreferencesFontColorReminderText.class);
                PreferencesFontSizes.this.startActivity(intent);

                return true;
            }
        };
    }
}
