/*
 * Shows the look-and-feel settings: theme, quick-add bar and an entry that opens the font-size
 * screens. Changing the theme sets the shared language-changed flag in COLPreferences, resets the
 * font sizes and three text-colour entries to their defaults, and restarts this activity without
 * animation so the new theme is applied. Toggling the quick-add bar only sets the same flag and
 * leaves the restart to a screen that checks it, such as PreferencesMain in onActivityResult. That
 * one flag therefore covers language, theme and quick-add bar changes.
 */
package com.obvero.reminder.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferencesLookAndFeel extends AppCompatPreferenceActivity {

    private COLPreferences pref;
    private Resources res;
    /**
     * Static, and reassigned on each restartActivity call.
     */
    private static Method activity_overridePendingTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so the current theme setting applies to this screen; after a
        // theme change the restarted instance picks up the new one here.
        new COLTools(this).setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);

        pref = new COLPreferences(this);
        res = getResources();

        setContentView(R.layout.toolbar_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(getResources().getString(R.string.look_and_feel));
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.preference_look_and_feel);

        // "FontSizes" must exist in preference_look_and_feel, because the result is dereferenced
        // directly.
        findPreference("FontSizes").setOnPreferenceClickListener(prefFontSizesOnClick());
        // This key and the quick-add bar key below come from string resources and must match the
        // XML, and the casts require those preference types.
        ListPreference listPrefThemes = (ListPreference) findPreference(res.getString(R.string.P_THEME));
        listPrefThemes.setOnPreferenceChangeListener(OnThemeChange());

        CheckBoxPreference cbQuickAddBar = (CheckBoxPreference) findPreference(res.getString(R.string.P_QUICK_ADD_BAR));
        cbQuickAddBar.setOnPreferenceChangeListener(OnQuickBarChange());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        return true;
    }

    private Preference.OnPreferenceChangeListener OnThemeChange() {

        return new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Reuses the language-changed flag so that screens checking it after this one
                // returns also restart.
                pref.setLanguageChanged(true);

                // A theme change also puts the font sizes and the text colours in entries 7, 8 and
                // 10 back to their defaults.
                pref.clearFontSizeToDefault();
                pref.clearFontTextColorToDefault(7);
                pref.clearFontTextColorToDefault(8);
                pref.clearFontTextColorToDefault(10);

                // The restart is issued inside the listener, and returning true afterwards still
                // lets the list store the new theme value.
                restartActivity();
                return true;
            }
        };
    }

    private Preference.OnPreferenceChangeListener OnQuickBarChange() {

        return new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // No restart here; the flag alone records that a change is waiting, and returning
                // true stores the new checkbox state.
                pref.setLanguageChanged(true);
                return true;
            }
        };
    }

    /**
     * Works like PreferencesGeneral's restart: finish, suppress both transitions, then start the
     * same intent again; the four caught reflection exceptions are ignored.
     */
    private void restartActivity() {
        finish();
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            activity_overridePendingTransition = Activity.class.getMethod(
                    "overridePendingTransition", int.class, int.class);
            Integer[] integers = new Integer[]{0, 0};
            activity_overridePendingTransition.invoke(PreferencesLookAndFeel.this, (Object[]) integers);
        } catch (NoSuchMethodException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException e) {
        }
        startActivity(getIntent());
    }

    private Preference.OnPreferenceClickListener prefFontSizesOnClick() {

        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                Intent intent = new Intent(PreferencesLookAndFeel.this, PreferencesFontSizes.class);
                PreferencesLookAndFeel.this.startActivity(intent);

                return true;
            }
        };
    }
}
