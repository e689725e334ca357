/*
 * Inflates the phone settings and guards the call reminder checkbox. From Android P on, the row is
 * removed and unchecked. Below P, it is unchecked at startup when a needed permission is missing,
 * and a user check passes through onPreferenceChange. That method requests any missing
 * READ_PHONE_STATE or READ_CONTACTS permission under request code 1 and rejects the change.
 * onRequestPermissionsResult then checks the row itself once the request is granted.
 */
package app.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsActivity;

public class PhoneFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
  /**
   * Set in onCreatePreferences and used as the context for permission checks, permission requests
   * and the Toast.
   */
  private SettingsActivity settingsActivity;
  private CheckBoxPreference callReminderPref;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.preference_phone, rootKey);

    settingsActivity = (SettingsActivity) getActivity();

    callReminderPref = (CheckBoxPreference) findPreference(getString(R.string.P_PHONE_CALL_REMINDER));
    // From Android P on, the row is removed from the pcCallSettings group and unchecked. No
    // change listener is attached in this case.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PreferenceGroup group = (PreferenceCategory) findPreference("pcCallSettings");
      Preference pref = findPreference(getString(R.string.P_PHONE_CALL_REMINDER));
      if (group != null && pref != null) {
        group.removePreference(pref);
      }
      callReminderPref.setChecked(false);
    } else {
      if (callReminderPref != null) {
        // Registered only below P, so user toggles reach onPreferenceChange for the permission
        // check.
        callReminderPref.setOnPreferenceChangeListener(this);
        // Below P, a checked row is unchecked when either permission is denied.
        if (callReminderPref.isChecked() && (ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)) {
          callReminderPref.setChecked(false);
        }
      }
    }
  }

  /**
   * Only a change to true is checked; unchecking, or a value that is not a Boolean, is accepted at
   * once. When permissions are missing, it requests them and returns false, so the row stays
   * unchecked until onRequestPermissionsResult checks it. Example: phone state granted but
   * contacts denied skips the first two branches and asks for contacts alone.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (newValue instanceof Boolean) {
      boolean isChecked = (Boolean) newValue;
      if (isChecked) {
        // With both permissions denied, one request asks for both, contacts first.
        if (ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED &&
                ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
          ActivityCompat.requestPermissions(settingsActivity,
                  new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE}, 1);
          return false;
        } else if (ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
          ActivityCompat.requestPermissions(settingsActivity,
                  new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
          return false;
        } else if (ContextCompat.checkSelfPermission(settingsActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
          ActivityCompat.requestPermissions(settingsActivity,
                  new String[]{Manifest.permission.READ_CONTACTS}, 1);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Request 1 checks the row when the dialog granted everything it asked for: two granted results
   * for the combined request, or one granted result for a single request. Any other outcome, such
   * as granted then denied, or an empty result array, shows a Toast and leaves the row unchecked.
   * setChecked stores the value without calling onPreferenceChange again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length == 2 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          // Permissions was granted!
          callReminderPref.setChecked(true);
        } else if (grantResults.length == 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          callReminderPref.setChecked(true);
        } else {
          Toast.makeText(settingsActivity, "No Permission given so you can't use this feature!", Toast.LENGTH_LONG)
                  .show();
        }
      }
    }
  }
}
