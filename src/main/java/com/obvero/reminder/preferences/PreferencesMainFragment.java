/*
 * Shows the top-level preferences menu and turns each tap on a category entry into a launch of
 * that category's preferences activity. onCreate inflates the menu, looks up every category entry
 * by its key, and registers this fragment as their shared click listener. onPreferenceClick then
 * matches the clicked preference against the stored entries to pick the target activity. The host
 * activity must be a PreferencesMain, because it is cast to that type and used both as the Intent
 * context and as the starter for one of the screens.
 */
package com.obvero.reminder.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.obvero.reminder.R;

/**
 * This {@link android.preference.PreferenceFragment} shows the preferences selection for preferences.
 * The user can select a specific type of preference.
 */
public class PreferencesMainFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * References to the category entries, kept so onPreferenceClick can tell which one was tapped
     * by comparing against them.
     */
    private Preference prefNotification, prefLookAndFeel, prefGeneral, prefDateTime, prefBackup, prefMisc, prefParking, prefPhone, prefBirthday;

    private PreferencesMain activityPreferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host activity, so attaching this fragment to any activity other than
        // PreferencesMain throws ClassCastException here.
        activityPreferences = (PreferencesMain) getActivity();

        // The menu XML must be inflated before any findPreference call, otherwise the lookups
        // below have nothing to search.
        addPreferencesFromResource(R.xml.preference_main);

        // Notification
        prefNotification = (Preference) findPreference("Notification");
        prefNotification.setOnPreferenceClickListener(this);
        // General
        prefGeneral = (Preference) findPreference("General");
        prefGeneral.setOnPreferenceClickListener(this);
        // Look and Feel
        prefLookAndFeel = (Preference) findPreference("LookAndFeel");
        prefLookAndFeel.setOnPreferenceClickListener(this);
        // DateTime
        prefDateTime = (Preference) findPreference("DateTime");
        prefDateTime.setOnPreferenceClickListener(this);
        // Backup
        prefBackup = (Preference) findPreference("Backup");
        prefBackup.setOnPreferenceClickListener(this);
        // Misc
        prefMisc = findPreference("MiscReminder");
        prefMisc.setOnPreferenceClickListener(this);
        // Parking
        prefParking = findPreference("ParkingReminder");
        prefParking.setOnPreferenceClickListener(this);
        // Phone
        prefPhone = findPreference("TelephoneCallReminder");
        prefPhone.setOnPreferenceClickListener(this);
        // Birthday
        prefBirthday = findPreference("BirthdayReminder");
        prefBirthday.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Stays null when no branch matches, so an unknown preference starts nothing but is still
        // reported as handled.
        Intent i = null;
        // Notification
        if (preference.equals(prefNotification)) {
            i = new Intent(activityPreferences, PreferencesNotification.class);
        }
        // General
        else if (preference.equals(prefGeneral)) {
            // General is started through the host activity with request code 0, so its result is
            // delivered to PreferencesMain's onActivityResult and not to this fragment; it returns
            // early because it bypasses the shared startActivity below.
            activityPreferences.startActivityForResult(new Intent(activityPreferences, PreferencesGeneral.class), 0);
            return true;
        }
        // Date & Time
        else if (preference.equals(prefDateTime)) {
            i = new Intent(activityPreferences, PreferencesDateTime.class);
        }
        // Backup
        else if (preference.equals(prefBackup)) {
            i = new Intent(activityPreferences, PreferencesBackup.class);
        }
        // Misc
        else if (preference.equals(prefMisc)) {
            i = new Intent(activityPreferences, PreferencesMisc.class);
        }
        // Parking
        else if (preference.equals(prefParking)) {
            i = new Intent(activityPreferences, PreferencesParking.class);
        }
        // Phone
        else if (preference.equals(prefPhone)) {
            i = new Intent(activityPreferences, PreferencesPhone.class);
        }
        // Birthday
        else if (preference.equals(prefBirthday)) {
            i = new Intent(activityPreferences, PreferencesBirthday.class);
        }
        // Look and Feel
        else if (preference.equals(prefLookAndFeel)) {
            i = new Intent(activityPreferences, PreferencesLookAndFeel.class);
        }
        // Every category except General arrives here with its Intent already built.
        if (i != null)
            startActivity(i);
        return true;
    }
}
