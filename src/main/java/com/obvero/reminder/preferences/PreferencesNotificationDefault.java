/*
 * Edits ringtone type, ringtone and vibration pattern for one notification priority, chosen by the
 * K_PRIO extra with values 0 to 3. The priority selects the preference XML, the title, and the
 * keys of the ringtone-type list and the ringtone picker. A change to the type list updates both
 * the list summary and the kinds of tones the picker offers, and is then allowed to be saved. The
 * vibration pattern is edited in PreferencesVibrationPattern, and its summary is re-read from
 * COLPreferences on return. If no extras are passed, only a toast is shown and no preferences are
 * loaded.
 */
package com.obvero.reminder.preferences;

import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;

/**
 * This {@link android.preference.PreferenceActivity} shows the default notification settings.
 */
public class PreferencesNotificationDefault extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private final String TAG = "PreferencesNotificationDefault";
    /**
     * Priority received through K_PRIO; Bundle.getInt yields 0, the default settings, when the key
     * is absent from an existing extras bundle.
     */
    int notificationPrio;

    private static final int RC_VIBRATION = 0;

    /**
     * Keys of the ringtone-type list and the ringtone picker for the current priority, filled by
     * the switch in onCreate.
     */
    private String preferenceRingToneType = null;
    private String preferenceRingTone = null;

    private ListPreference lpRingtoneType;
    private RingtonePreference rtpRingtone;
    private Preference prefVibrationPattern;

    private COLPreferences pref = null;
    private Resources res;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        COLLog log = new COLLog(this);
        COLTools tools = new COLTools(this);
        tools.setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Get Extras
        Bundle extras = getIntent().getExtras();
        // Without extras, none of the fields below are initialised and the screen stays empty
        // apart from the toolbar.
        if (extras == null) {
            log.e(TAG, "No extra was given... Called Activity filled no extra?");
            Toast.makeText(this, "No Priority given. Preference will not be shown.", Toast.LENGTH_SHORT).show();
        } else {
            notificationPrio = extras.getInt(K_PRIO);
            res = getResources();

            pref = new COLPreferences(this);

            // Each priority has its own XML and its own key pair, so the priorities are stored
            // independently.
            switch (notificationPrio) {
                case 0:    // DEFAULT
                    actionBar.setTitle(getResources().getString(R.string.notification_default));
                    addPreferencesFromResource(R.xml.preference_notification_default);
                    preferenceRingToneType = getString(R.string.P_RINGTONE_TYPE);
                    preferenceRingTone = getString(R.string.P_RINGTONE);
                    break;
                case 1:    // PRIO 1
                    actionBar.setTitle(getResources().getString(R.string.prio1_settings));
                    addPreferencesFromResource(R.xml.preference_notification_prio1);
                    preferenceRingToneType = getString(R.string.P_PRIO1_RINGTONE_TYPE);
                    preferenceRingTone = getString(R.string.P_PRIO1_RINGTONE);
                    break;
                case 2:    // PRIO 2
                    actionBar.setTitle(getResources().getString(R.string.prio2_settings));
                    addPreferencesFromResource(R.xml.preference_notification_prio2);
                    preferenceRingToneType = getString(R.string.P_PRIO2_RINGTONE_TYPE);
                    preferenceRingTone = getString(R.string.P_PRIO2_RINGTONE);
                    break;
                case 3:    // PRIO 3
                    actionBar.setTitle(getResources().getString(R.string.prio3_settings));
                    addPreferencesFromResource(R.xml.preference_notification_prio3);
                    preferenceRingToneType = getString(R.string.P_PRIO3_RINGTONE_TYPE);
                    preferenceRingTone = getString(R.string.P_PRIO3_RINGTONE);
                    break;
            }

            // Entry values are the RingtoneManager constants as strings: alarm 4, notification 2,
            // ringtone 1, and their OR, 7, which equals TYPE_ALL; their order matches the indices
            // 0 to 3 that getRingtoneTypeSummary reads from R.array.ringtonetypes.
            final CharSequence[] entryValues = {
                    String.valueOf(RingtoneManager.TYPE_ALARM),
                    String.valueOf(RingtoneManager.TYPE_NOTIFICATION),
                    String.valueOf(RingtoneManager.TYPE_RINGTONE),
                    String.valueOf((RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION)),
            };

            // SPECIFY THE RINGTONE
            lpRingtoneType = (ListPreference) findPreference(preferenceRingToneType);
            lpRingtoneType.setEntryValues(entryValues);
            lpRingtoneType.setEntries(R.array.ringtonetypes);
            lpRingtoneType.setOnPreferenceChangeListener(this);
            lpRingtoneType.setDefaultValue(String.valueOf(RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION));
            lpRingtoneType.setSummary(getRingtoneTypeSummary());

            rtpRingtone = (RingtonePreference) findPreference(preferenceRingTone);
            // Restricts the ringtone picker to the stored type, so the picker offers only alarm
            // tones when the stored value is 4.
            rtpRingtone.setRingtoneType(pref.getRingToneTypePreference(notificationPrio));

            // VIBRATION PATTERN
            prefVibrationPattern = (Preference) findPreference("VibrationPattern");
            prefVibrationPattern.setOnPreferenceClickListener(this);
            // The vibration pattern value from COLPreferences is shown directly as the summary
            // text.
            prefVibrationPattern.setSummary(pref.getVibrationPattern(notificationPrio));
        }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The summary is re-read whatever the result, so it reflects whatever
            // PreferencesVibrationPattern stored.
            case RC_VIBRATION:
                prefVibrationPattern.setSummary(pref.getVibrationPattern(notificationPrio));
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean preferenceHandled = false;
        if (preference.equals(prefVibrationPattern)) {
            preferenceHandled = true;
            Intent i = new Intent(this.getApplicationContext(), PreferencesVibrationPattern.class);
            // The priority is passed on so the pattern editor works on the same priority's
            // settings.
            i.putExtra("key_vibration_prio", notificationPrio);
            startActivityForResult(i, RC_VIBRATION);
        }
        return preferenceHandled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean preferenceHandled = false;
        if (preference.equals(lpRingtoneType)) {
            preferenceHandled = true;
            // The new value is parsed from the string entry value, for example "7"; it is applied
            // to the summary and the picker directly, because this listener runs before the list
            // stores the new value.
            int newRingtoneType = Integer.valueOf((String) newValue);
            lpRingtoneType.setSummary(getRingtoneTypeSummary(newRingtoneType));
            rtpRingtone.setRingtoneType(newRingtoneType);
        }
        return preferenceHandled;
    }

    /**
     * Summary for the stored ringtone type of the current priority.
     */
    private String getRingtoneTypeSummary() {
        return getRingtoneTypeSummary(pref.getRingToneTypePreference(notificationPrio));
    }

    /**
     * Maps a type constant to its label in R.array.ringtonetypes: 4 gives index 0, 2 gives 1, 1
     * gives 2, and 7 or any unknown value gives index 3.
     */
    private String getRingtoneTypeSummary(int ringtonePreference) {
        String resultRingtoneType;
        switch (ringtonePreference) {
            case RingtoneManager.TYPE_ALL:
                resultRingtoneType = res.getStringArray(R.array.ringtonetypes)[3];
                break;
            case RingtoneManager.TYPE_ALARM:
                resultRingtoneType = res.getStringArray(R.array.ringtonetypes)[0];
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resultRingtoneType = res.getStringArray(R.array.ringtonetypes)[2];
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resultRingtoneType = res.getStringArray(R.array.ringtonetypes)[1];
                break;
            default:
                resultRingtoneType = res.getStringArray(R.array.ringtonetypes)[3];
                break;
        }
        return resultRingtoneType;
    }

    /**
     * Intent extra key under which callers pass the priority, 0 to 3.
     */
    public static final String K_PRIO = "extraPrio";
}
