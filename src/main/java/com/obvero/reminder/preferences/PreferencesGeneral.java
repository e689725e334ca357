/*
 * Shows the general settings screen: interface language, launcher shortcut icon, the first-start
 * tutorial, and debug logging with an entry that sends the log. Language codes are attached to the
 * language list at runtime. Changing the language sets the shared language-changed flag in
 * COLPreferences and restarts this activity without animation. The new instance sees the flag and
 * sets result code 2. The debug switch deletes the log when it is turned off and toggles
 * RemoteLogger logging either way, while the send-log entry shows the current log size and hands
 * the file to RemoteLogger.
 */
package com.obvero.reminder.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obvero.reminder.FirstStartTutorial;
import com.obvero.reminder.R;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;
import com.rogansoft.remotelogger.RemoteLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class PreferencesGeneral extends AppCompatPreferenceActivity {

    /**
     * Holds the shared settings store; onCreate creates it first so the language-changed flag can
     * be read before the views are built.
     */
    private COLPreferences pref;
    private Resources res;
    /**
     * Kept as a field so setPrefSendLogSummary can refresh its summary after the log is deleted.
     */
    private Preference prefSendLog;

    /**
     * Language codes used as list values. Their order here does not matter; only their order in
     * the languages array in onCreate does.
     */
    private static final String LOCALE_AFRIKAANS = "af";
    private static final String LOCALE_ARABIC = "ar";
    private static final String LOCALE_BOSNIAN = "bs";
    private static final String LOCALE_BULGARIAN = "bg";
    private static final String LOCALE_CATALAN = "ca";
    private static final String LOCALE_CROATIAN = "hr";
    private static final String LOCALE_CZECH = "cs";
    private static final String LOCALE_DANISH = "da";
    private static final String LOCALE_FINNISH = "fi";
    private static final String LOCALE_GEORGIAN = "ka";
    private static final String LOCALE_DUTCH = "nl";
    private static final String LOCALE_HAITIAN = "ht";
    private static final String LOCALE_MODERN_HEBREW = "he";
    private static final String LOCALE_HINDI = "hi";
    private static final String LOCALE_HUNGARIAN = "hu";
    private static final String LOCALE_LATVIAN = "lv";
    private static final String LOCALE_LITHUANIAN = "lt";
    private static final String LOCALE_MACEDONIAN = "mk";
    private static final String LOCALE_MODERN_GREEK = "el";
    private static final String LOCALE_NORWEGIAN = "nb";
    private static final String LOCALE_PERSIAN = "fa";
    private static final String LOCALE_POLISH = "pl";
    private static final String LOCALE_PORTUGUESE = "pt";
    private static final String LOCALE_ROMANIAN_MOLDAVIAN_MOLDOVAN = "ro";
    private static final String LOCALE_RUSSIAN = "ru";
    private static final String LOCALE_SERBIAN = "sr";
    private static final String LOCALE_SLOVAK = "sk";
    private static final String LOCALE_SLOVENE = "sl";
    private static final String LOCALE_SPANISH = "es";
    private static final String LOCALE_SWAHILI = "sw";
    private static final String LOCALE_SWEDISH = "sv";
    private static final String LOCALE_TAMIL = "ta";
    private static final String LOCALE_TURKISH = "tr";
    private static final String LOCALE_UKRAINIAN = "uk";
    private static final String LOCALE_VIETNAMESE = "vi";
    /**
     * Static, and reassigned on each restartActivity call; it only holds the reflective handle
     * that was looked up.
     */
    private static Method activity_overridePendingTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        new COLTools(this).setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);

        pref = new COLPreferences(this);
        // OnLanguageChange sets this flag just before restarting. After a restart, result code 2
        // therefore tells whichever activity is waiting for a result that the language changed.
        if (pref.isLanguageChanged())
            setResult(2);

        res = getResources();

        setContentView(R.layout.toolbar_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(getResources().getString(R.string.general_settings));
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.preference_general);

        Preference firstStart = findPreference("FirstStartWizard");
        // The tutorial entry may be missing from the XML; the entries below are used without null
        // checks and must exist.
        if (firstStart != null)
            firstStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    Intent intent = new Intent(PreferencesGeneral.this, FirstStartTutorial.class);
                    startActivity(intent);

                    return true;
                }
            });

        findPreference(res.getString(R.string.P_SHORTCUTICON)).setOnPreferenceClickListener(
                prefShortCutIconOnPreferenceClick());

        // ListPreference pairs display names with values by index, so R.array.languages must list
        // its names in exactly this order. For example, picking the entry at index 2 stores "ar",
        // and the Locale constants contribute their codes, such as "zh" for Locale.CHINESE.
        CharSequence[] languages = new CharSequence[]{"", LOCALE_AFRIKAANS, LOCALE_ARABIC, LOCALE_BOSNIAN, LOCALE_BULGARIAN, LOCALE_CATALAN,
                Locale.CHINESE.toString(), LOCALE_CROATIAN, LOCALE_CZECH, LOCALE_DANISH, LOCALE_DUTCH, Locale.ENGLISH.toString(),
                LOCALE_FINNISH, Locale.FRENCH.toString(), LOCALE_GEORGIAN, Locale.GERMAN.toString(), LOCALE_HAITIAN, LOCALE_MODERN_HEBREW,
                LOCALE_HINDI, LOCALE_HUNGARIAN, Locale.ITALIAN.toString(), Locale.KOREAN.toString(), LOCALE_LATVIAN, LOCALE_LITHUANIAN,
                LOCALE_MACEDONIAN, LOCALE_MODERN_GREEK, LOCALE_NORWEGIAN, LOCALE_PERSIAN, LOCALE_POLISH, LOCALE_PORTUGUESE,
                LOCALE_ROMANIAN_MOLDAVIAN_MOLDOVAN, LOCALE_RUSSIAN, LOCALE_SERBIAN, LOCALE_SLOVAK, LOCALE_SLOVENE, LOCALE_SPANISH,
                LOCALE_SWAHILI, LOCALE_SWEDISH, LOCALE_TAMIL, LOCALE_TURKISH, LOCALE_UKRAINIAN, LOCALE_VIETNAMESE};

        ListPreference listPrefLanguages = (ListPreference) findPreference(res.getString(R.string.P_LANGUAGE));
        listPrefLanguages.setEntryValues(languages);
        listPrefLanguages.setEntries(R.array.languages);
        // The preference stores the chosen code itself; the listener only sets the flag and
        // restarts the screen.
        listPrefLanguages.setOnPreferenceChangeListener(OnLanguageChange());

        // Activate debug/logging
        SwitchPreference debugSwitch = (SwitchPreference) findPreference(getString(R.string.P_DEBUG));
        debugSwitch.setOnPreferenceClickListener(cbEnabledDebugOnClick());

        // Send log file
        prefSendLog = findPreference("SendDebugLog");
        prefSendLog.setOnPreferenceClickListener(prefSendLogOnClick());

        setPrefSendLogSummary();

    }

    private void setPrefSendLogSummary() {

        // The size from RemoteLogger is treated as megabytes. Below 1 it is scaled by 1024 and
        // shown as KB, so 0.5 becomes "512.0KB" while 3.25 stays "3.25MB"; the float is printed
        // unrounded.
        float size = RemoteLogger.getFileSize(this);
        String fileUnit = "MB";

        if (size < 1) {
            size = size * 1024;
            fileUnit = "KB";
        }

        prefSendLog.setSummary(getString(R.string.send_debug_log_summary) + " (" + size + fileUnit + ")");
    }

    private Preference.OnPreferenceClickListener cbEnabledDebugOnClick() {
        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                SwitchPreference switchPref = (SwitchPreference) preference;
                // The switch toggles before this listener is called, so isChecked already shows
                // the new position. The log is therefore deleted, and the size summary refreshed,
                // only when logging is being turned off.
                if (!switchPref.isChecked()) {
                    RemoteLogger.deleteLog(PreferencesGeneral.this);
                    setPrefSendLogSummary();
                }

                // Runs in both directions, so every tap of the switch flips RemoteLogger's logging
                // state.
                RemoteLogger.toggleLogging(PreferencesGeneral.this);

                return true;
            }
        };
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

    /**
     * Restarts this screen so a new language takes effect: the current instance finishes and the
     * same intent is started again.
     */
    private void restartActivity() {
        finish();
        // NO_ANIMATION on the reused intent stops the new instance from animating in, and
        // overridePendingTransition(0, 0) below suppresses the finishing transition.
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            // The method is looked up on Activity by reflection and invoked with two zero resource
            // ids. Any of the four caught exceptions is ignored, so the restart still goes ahead.
            activity_overridePendingTransition = Activity.class.getMethod(
                    "overridePendingTransition", int.class, int.class);
            Integer[] integers = new Integer[]{0, 0};
            activity_overridePendingTransition.invoke(PreferencesGeneral.this, (Object[]) integers);
        } catch (NoSuchMethodException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException e) {
        }
        // Starting the same intent after finish creates a fresh instance that runs onCreate again,
        // including setLanguageAndTheme.
        startActivity(getIntent());
    }

    private Preference.OnPreferenceClickListener prefSendLogOnClick() {

        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // RemoteLogger builds and launches the send action with the log file attached.
                RemoteLogger.launchSendLogWithAttachment(PreferencesGeneral.this);
                return true;
            }
        };
    }

    private Preference.OnPreferenceClickListener prefShortCutIconOnPreferenceClick() {

        return new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                SwitchPreference switchPreference = (SwitchPreference) preference;
                // isChecked already holds the new position, so COLTools is told the state the user
                // just chose.
                COLTools.setShortCutIcon(PreferencesGeneral.this, switchPreference.isChecked());

                return true;
            }
        };
    }

    private Preference.OnPreferenceChangeListener OnLanguageChange() {

        return new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The flag is written before the restart so that the new instance's onCreate sees
                // it and sets result code 2.
                pref.setLanguageChanged(true);
                restartActivity();
                // Returning true lets the ListPreference store the new language code.
                return true;
            }
        };
    }
}
