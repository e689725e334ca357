/*
 * Shows the miscellaneous-reminder preferences and wires two of its entries, whose keys are read
 * from string resources, to open separate editor activities. Both launches pass the same "view"
 * extra of 0, so the editors receive identical context. The host must be a PreferencesMisc, which
 * is used as the Intent context.
 */
package com.obvero.reminder.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.obvero.reminder.R;
import com.obvero.reminder.SmartTimesEdit;
import com.obvero.reminder.SpinnerEdit;

public class PreferencesMiscFragment extends PreferenceFragment {

    private PreferencesMisc activityPreferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException if the fragment is hosted by another activity.
        activityPreferences = (PreferencesMisc) getActivity();
        addPreferencesFromResource(R.xml.preference_misc);

        findPreference(getResources().getString(R.string.P_MISC_SPINNER_MINUTES)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(activityPreferences, SpinnerEdit.class);
                        // Both editors are opened with view 0 and the result is not awaited, so
                        // nothing on this screen is refreshed when they close.
                        i.putExtra("view", 0);
                        startActivity(i);
                        return true;
                    }
                }
        );

        findPreference(getResources().getString(R.string.P_SMART_TIME_MISC)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(activityPreferences, SmartTimesEdit.class);
                        i.putExtra("view", 0);
                        startActivity(i);
                        return true;
                    }
                }
        );

    }
}
