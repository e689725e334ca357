/*
 * Shows a settings screen inflated from the preference_parking XML resource, rooted at the key
 * passed in by the fragment host.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.obvero.reminder.R;

public class ParkingFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_parking, rootKey);
    }
}
