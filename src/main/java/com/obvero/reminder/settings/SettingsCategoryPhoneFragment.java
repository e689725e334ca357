/*
 * Ties the phone call reminder checkbox to the READ_PHONE_STATE runtime permission. On Android 6.0
 * and newer, turning the box on without the permission rejects the change and starts a permission
 * request. onRequestPermissionsResult, when it gets the answer for that request code, checks the
 * box if the permission was granted or shows a toast if not. Turning the box off, and any change
 * on older versions, is accepted at once.
 */
package com.obvero.reminder.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.obvero.reminder.R;

public class SettingsCategoryPhoneFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code that links the permission request to its result callback.
     */
    private final static int RC_PERMISSION_READ_PHONE_STATE = 1;

    private SettingsActivity activity;
    private CheckBoxPreference prefQuickPhoneReminder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_phone);
        activity = (SettingsActivity) getActivity();
        prefQuickPhoneReminder = (CheckBoxPreference) findPreference(getString(R.string.P_PHONE_CALL_REMINDER));
        prefQuickPhoneReminder.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (newValue instanceof Boolean) {
                if ((Boolean) newValue) {
                    int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
                    switch (result) {
                        case PackageManager.PERMISSION_DENIED:
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                                    RC_PERMISSION_READ_PHONE_STATE);
                            // Returning false rejects the change, so the box stays unchecked until
                            // a granted result checks it.
                            return false;
                    }
                }
            }
        }

        // Reached when unchecking, for non-Boolean values, when the permission is already held,
        // and below API 23, where runtime permission checks are skipped.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RC_PERMISSION_READ_PHONE_STATE:
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // setChecked stores the value directly and does not go through
                    // onPreferenceChange, so no second request is made.
                    prefQuickPhoneReminder.setChecked(true);
                } else {
                    Toast.makeText(activity, "No Permission given so you can't use this feature!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

}
