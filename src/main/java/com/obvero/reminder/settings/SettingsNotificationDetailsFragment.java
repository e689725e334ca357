/*
 * Builds, in code, the settings screen for one notification priority (0 to 3), chosen by the
 * action of the intent that opened the host activity. On API 25 and below it shows in-app controls
 * for tone type, tone, vibration, vibration pattern and sound-always. On API 26 and up it shows
 * one entry that opens the system page for that priority's notification channel, plus the tone
 * type and tone rows when isHuaweiOreo is true. Each control gets a per-priority SharedPreferences
 * key and a starting summary read through COLPreferences. A change listener, registered in
 * onResume and removed in onPause, keeps the summaries current afterwards.
 */
package com.obvero.reminder.settings;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLNotification;
import com.obvero.reminder.utilities.COLPreferences;

public class SettingsNotificationDetailsFragment extends PreferenceFragment {

    /**
     * Cast host, also used as the Context for every preference built here and for starting the
     * system and pattern screens.
     */
    private SettingsActivity    activity;
    private Resources           res;

    private COLPreferences      pref;
    private COLTools            tools;

    // GUI
    ListPreference              lpRingtoneType;
    RingtonePreference          rpRingtone;
    ListPreference              lpVibration;
    SwitchPreference            spVibrationPattern;
    Preference                  prefVibrationPattern;
    SwitchPreference            spSoundAlways;
    SwitchPreference            spEnableReminder;
    ListPreference              lpNumberOfReminders;
    ListPreference              lpReminderInterval;
    Preference                  prefNotificationSettingsAPI26;

    /**
     * Set from the intent action in setGUIElements: 0 for the default action, 1 to 3 for the PRIO
     * actions. An unknown action leaves the field at its Java default of 0. It selects which
     * COLPreferences values are read, which channel is opened and which pattern screen is shown.
     */
    private int                 priority;

    /**
     * Rewrites only the summary of the preference whose key changed. ListPreference summaries use
     * getEntry, the readable label of the value just stored, so a vibration value maps back to its
     * R.array.vibrate text. The null checks matter because tone type, vibration and sound-always
     * exist only on some API levels.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if(lpRingtoneType != null && key.equals(lpRingtoneType.getKey())){
                // The tone type is re-read through COLPreferences and turned into a label by
                // getRingtoneTypeSummary, not taken from getEntry.
                lpRingtoneType.setSummary(getRingtoneTypeSummary(pref.getRingToneTypePreference(priority)));
            }
            else if(lpVibration != null && key.equals(lpVibration.getKey())){
                lpVibration.setSummary(lpVibration.getEntry());
            }
            else if(key.equals(lpReminderInterval.getKey())){
                lpReminderInterval.setSummary(lpReminderInterval.getEntry());
            }
            else if(key.equals(lpNumberOfReminders.getKey())){
                lpNumberOfReminders.setSummary(lpNumberOfReminders.getEntry());
            }
            else if(spSoundAlways != null && key.equals(spSoundAlways.getKey())){
                // Sound-always needs notification policy access, which exists from API 23. Turning
                // the switch on without that access opens the system screen where the user can
                // grant it; turning it off does nothing here.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(pref.isSoundAlways(priority)){
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        if(!notificationManager.isNotificationPolicyAccessGranted()){
                            Intent i = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivity(i);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast fails with ClassCastException unless the host is SettingsActivity. These four
        // fields must be set before setGUIElements, which uses all of them.
        activity = (SettingsActivity)getActivity();
        res = getResources();
        pref = new COLPreferences(activity);
        tools = new COLTools(activity);

        setGUIElements();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with the unregister in onPause, so summaries are only updated while this screen is
        // in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);

        // The listener has no branch for the pattern, so its summary is re-read on every resume,
        // for example after returning from the pattern screen this fragment opens.
        if(prefVibrationPattern != null)
            prefVibrationPattern.setSummary(pref.getVibrationPattern(priority));

        // Only on API 23 to 25, where spSoundAlways exists and the policy check is available. If
        // access is still missing on return, for instance when the user backed out of the grant
        // screen, the switch is cleared and the stored value changes with it.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1){
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if(!notificationManager.isNotificationPolicyAccessGranted()){
                spSoundAlways.setChecked(false);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    private void setGUIElements(){

        // The hierarchy is built in code rather than inflated from XML, because keys depend on the
        // priority known only at run time.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);

        PreferenceCategory pgNotifications = new PreferenceCategory(activity);
        pgNotifications.setTitle(R.string.notification_settings);
        root.addPreference(pgNotifications);

        // API 25 and below gets the full in-app controls. From API 26 these settings live on the
        // notification channel, so only the link to the system page is built.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1)
            createPreferenceGroupNotificationsSettings();
        else{
            createPreferenceGroupNotificationSettingsAPI26();
            boolean huawei = tools.isHuaweiOreo();
            if(huawei)
                createPreferenceGroupNotificationsSettingsHuawei();
        }

        PreferenceCategory pgReminder = new PreferenceCategory(activity);
        pgReminder.setTitle(R.string.reminder_settings);
        root.addPreference(pgReminder);

        spEnableReminder = new SwitchPreference(activity);
        spEnableReminder.setTitle(R.string.notification_reminder);
        spEnableReminder.setSummary(R.string.notification_reminder_summary);

        lpNumberOfReminders = new ListPreference(activity);
        lpNumberOfReminders.setTitle(R.string.number_reminders);
        lpNumberOfReminders.setNegativeButtonText(R.string.cancel);
        lpNumberOfReminders.setDialogTitle(R.string.number_reminders);
        lpNumberOfReminders.setEntries(R.array.NumberOfReminders);
        lpNumberOfReminders.setEntryValues(R.array.NumberOfRemindersValues);

        lpReminderInterval = new ListPreference(activity);
        lpReminderInterval.setTitle(R.string.reminder_interval);
        lpReminderInterval.setNegativeButtonText(R.string.cancel);
        lpReminderInterval.setDialogTitle(R.string.reminder_interval);
        lpReminderInterval.setEntries(R.array.RemidnerInterval);
        lpReminderInterval.setEntryValues(R.array.RemidnerIntervalValues);

        // One class serves four screens. Each case gives every control its own key set so
        // priorities never share stored values. Keys are set before the preferences are added to
        // the screen, because a preference loads its stored value when it is attached.
        switch (activity.getIntent().getAction()) {
            case "com.obvero.action.PREF_NOTIFICATIONS_DEFAULT":

                priority = 0;

                if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1){
                    lpRingtoneType.setKey(getString(R.string.P_RINGTONE_TYPE));
                    rpRingtone.setKey(getString(R.string.P_RINGTONE));
                    lpVibration.setKey(getString(R.string.P_VIBRATION));
                    spVibrationPattern.setKey(getString(R.string.P_VIBRATION_PATTERN_0));
                    spSoundAlways.setKey(getString(R.string.P_SOUND_ALWAYS));
                }
                else {  // Oreo
                    boolean huawei = tools.isHuaweiOreo();
                    if(huawei) {
                        lpRingtoneType.setKey(getString(R.string.P_RINGTONE_TYPE));
                        rpRingtone.setKey(getString(R.string.P_RINGTONE));
                    }
                }

                spEnableReminder.setKey(getString((R.string.P_NOTIFICATION_REMINDER)));
                lpNumberOfReminders.setKey(getString((R.string.P_NUMBER_OF_REMINDERS)));
                lpReminderInterval.setKey(getString((R.string.P_REMINDER_INTERVAL)));
                break;
            case "com.obvero.action.PREF_NOTIFICATIONS_PRIO1":

                priority = 1;

                if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1){
                    lpRingtoneType.setKey(getString(R.string.P_PRIO1_RINGTONE_TYPE));
                    rpRingtone.setKey(getString(R.string.P_PRIO1_RINGTONE));
                    lpVibration.setKey(getString(R.string.P_PRIO1_VIBRATION));
                    spVibrationPattern.setKey(getString(R.string.P_VIBRATION_PATTERN_1));
                    spSoundAlways.setKey(getString(R.string.P_PRIO1_SOUND_ALWAYS));
                }

                spEnableReminder.setKey(getString((R.string.P_PRIO1_NOTIFICATION_REMINDER)));
                lpNumberOfReminders.setKey(getString((R.string.P_PRIO1_NUMBER_OF_REMINDERS)));
                lpReminderInterval.setKey(getString((R.string.P_PRIO1_REMINDER_INTERVAL)));
                break;
            case "com.obvero.action.PREF_NOTIFICATIONS_PRIO2":

                priority = 2;

                if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1){
                    lpRingtoneType.setKey(getString(R.string.P_PRIO2_RINGTONE_TYPE));
                    rpRingtone.setKey(getString(R.string.P_PRIO2_RINGTONE));
                    lpVibration.setKey(getString(R.string.P_PRIO2_VIBRATION));
                    spVibrationPattern.setKey(getString(R.string.P_VIBRATION_PATTERN_2));
                    spSoundAlways.setKey(getString(R.string.P_PRIO2_SOUND_ALWAYS));
                }

                spEnableReminder.setKey(getString((R.string.P_PRIO2_NOTIFICATION_REMINDER)));
                lpNumberOfReminders.setKey(getString((R.string.P_PRIO2_NUMBER_OF_REMINDERS)));
                lpReminderInterval.setKey(getString((R.string.P_PRIO2_REMINDER_INTERVAL)));
                break;
            case "com.obvero.action.PREF_NOTIFICATIONS_PRIO3":

                priority = 3;

                if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1){
                    lpRingtoneType.setKey(getString(R.string.P_PRIO3_RINGTONE_TYPE));
                    rpRingtone.setKey(getString(R.string.P_PRIO3_RINGTONE));
                    lpVibration.setKey(getString(R.string.P_PRIO3_VIBRATION));
                    spVibrationPattern.setKey(getString(R.string.P_VIBRATION_PATTERN_3));
                    spSoundAlways.setKey(getString(R.string.P_PRIO3_SOUND_ALWAYS));
                }

                spEnableReminder.setKey(getString((R.string.P_PRIO3_NOTIFICATION_REMINDER)));
                lpNumberOfReminders.setKey(getString((R.string.P_PRIO3_NUMBER_OF_REMINDERS)));
                lpReminderInterval.setKey(getString((R.string.P_PRIO3_REMINDER_INTERVAL)));
                break;
            default:
                break;
        }

        // Starting summaries come from COLPreferences, because the listener only fires on later
        // changes.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
            rpRingtone.setSummary(pref.getNotificationToneName(pref.getNotificationTone(priority)));
            lpRingtoneType.setSummary(getRingtoneTypeSummary(pref.getRingToneTypePreference(priority)));
            lpVibration.setSummary(pref.getVibrationModeText(priority));
            prefVibrationPattern.setSummary(pref.getVibrationPattern(priority));
        }
        else {
            boolean huawei = tools.isHuaweiOreo();
            if(huawei){
                rpRingtone.setSummary(pref.getNotificationToneName(pref.getNotificationTone(priority)));
                lpRingtoneType.setSummary(getRingtoneTypeSummary(pref.getRingToneTypePreference(priority)));
            }
        }

        lpReminderInterval.setSummary(pref.getReminderIntervalText(priority));
        lpNumberOfReminders.setSummary(pref.getNumberOfRemindersText(priority));

        // The rows added here must match the ones created in the same API and isHuaweiOreo branch,
        // since rows that were not created are still null.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
            pgNotifications.addPreference(lpRingtoneType);
            pgNotifications.addPreference(rpRingtone);
            pgNotifications.addPreference(lpVibration);
            pgNotifications.addPreference(spVibrationPattern);
            pgNotifications.addPreference(prefVibrationPattern);
            pgNotifications.addPreference(spSoundAlways);
        }
        else{
            pgNotifications.addPreference(prefNotificationSettingsAPI26);
            boolean huawei = tools.isHuaweiOreo();
            if(huawei) {
                pgNotifications.addPreference(lpRingtoneType);
                pgNotifications.addPreference(rpRingtone);
            }
        }

        pgReminder.addPreference(spEnableReminder);
        pgReminder.addPreference(lpNumberOfReminders);
        pgReminder.addPreference(lpReminderInterval);

        // The screen is attached before the dependencies are set, because setDependency finds the
        // switch by key within the attached hierarchy. Afterwards the pattern row and both
        // reminder lists are disabled while their switch is off.
        setPreferenceScreen(root);

        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1)
            prefVibrationPattern.setDependency(spVibrationPattern.getKey());

        lpNumberOfReminders.setDependency(spEnableReminder.getKey());
        lpReminderInterval.setDependency(spEnableReminder.getKey());
    }

    /**
     * Builds the single API 26+ entry. Tapping it opens the system settings page for the channel
     * that COLNotification returns for the current priority.
     */
    private void createPreferenceGroupNotificationSettingsAPI26(){
        prefNotificationSettingsAPI26 = new Preference(activity);
        prefNotificationSettingsAPI26.setTitle(R.string.notification_settings);
        prefNotificationSettingsAPI26.setSummary("In Android Oreo you have to set the notification settings outside of the app. Tap here to open the screen!");
        prefNotificationSettingsAPI26.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onPreferenceClick(Preference preference) {
                COLNotification notification = new COLNotification(activity);
                Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                // EXTRA_CHANNEL_ID selects which channel page opens, and EXTRA_APP_PACKAGE selects
                // this app, so each priority screen leads to its own channel.
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, notification.getNotificationChannel(priority).getId());
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Builds only the tone type and tone rows, configured the same way as in the pre-Oreo builder,
     * for the isHuaweiOreo path.
     */
    private void createPreferenceGroupNotificationsSettingsHuawei(){

        // Entry values are the RingtoneManager type constants as strings, in the same order as the
        // R.array.ringtonetypes labels. getRingtoneTypeSummary relies on that order: choosing the
        // second entry stores "2" (TYPE_NOTIFICATION), which maps back to label index 1.
        CharSequence[]  entryValues = {String.valueOf(RingtoneManager.TYPE_ALARM), String.valueOf(RingtoneManager.TYPE_NOTIFICATION), String.valueOf(RingtoneManager.TYPE_RINGTONE), String.valueOf(RingtoneManager.TYPE_ALL)};
        lpRingtoneType = new ListPreference(activity);
        lpRingtoneType.setTitle(R.string.notification_tone_type);
        lpRingtoneType.setEntries(R.array.ringtonetypes);
        lpRingtoneType.setEntryValues(entryValues);

        rpRingtone = new RingtonePreference(activity);
        // The picker offers a default entry and a silent entry. TYPE_ALL lists every kind of
        // system sound whatever the tone type row holds.
        rpRingtone.setShowDefault(true);
        rpRingtone.setShowSilent(true);
        rpRingtone.setRingtoneType(RingtoneManager.TYPE_ALL);
        rpRingtone.setTitle(R.string.notification_tone);
        rpRingtone.setOnPreferenceChangeListener(rpRingtoneOnChange());
    }

    private void createPreferenceGroupNotificationsSettings(){

        // RingtoneTypes
        CharSequence[]  entryValues = {String.valueOf(RingtoneManager.TYPE_ALARM), String.valueOf(RingtoneManager.TYPE_NOTIFICATION), String.valueOf(RingtoneManager.TYPE_RINGTONE), String.valueOf(RingtoneManager.TYPE_ALL)};
        lpRingtoneType = new ListPreference(activity);
        lpRingtoneType.setTitle(R.string.notification_tone_type);
        lpRingtoneType.setEntries(R.array.ringtonetypes);
        lpRingtoneType.setEntryValues(entryValues);

        // Ringtone
        rpRingtone = new RingtonePreference(activity);
        rpRingtone.setShowDefault(true);
        rpRingtone.setShowSilent(true);
        rpRingtone.setRingtoneType(RingtoneManager.TYPE_ALL);
        rpRingtone.setTitle(R.string.notification_tone);
        rpRingtone.setOnPreferenceChangeListener(rpRingtoneOnChange());

        // Vibration
        lpVibration = new ListPreference(activity);
        lpVibration.setTitle(R.string.vibration);
        // "0" is used until the current priority's vibration key has a stored value.
        lpVibration.setDefaultValue("0");
        lpVibration.setDialogTitle(R.string.vibration);
        lpVibration.setPositiveButtonText(R.string.cancel);
        lpVibration.setEntries(R.array.vibrate);
        lpVibration.setEntryValues(R.array.vibrate_values);

        spVibrationPattern = new SwitchPreference(activity);
        spVibrationPattern.setTitle(R.string.vibration_pattern);
        spVibrationPattern.setSummary(R.string.vibration_pattern_summary);

        prefVibrationPattern = new Preference(activity);
        prefVibrationPattern.setTitle(R.string.vibration_pattern);
        // This fixed key is the same for every priority. The priority reaches the pattern screen
        // through the intent extra, not through this key.
        prefVibrationPattern.setKey("Vibration Pattern");
        prefVibrationPattern.setOnPreferenceClickListener(prefVibrationPatternOnClick());

        spSoundAlways = new SwitchPreference(activity);
        spSoundAlways.setTitle(R.string.sound_always);
        spSoundAlways.setSummary(R.string.sound_always_summary);
    }

    /**
     * Opens SettingsVibrationPattern and passes the current priority under "key_vibration_prio".
     * Returning true marks the click as handled.
     */
    private Preference.OnPreferenceClickListener prefVibrationPatternOnClick(){
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(activity, SettingsVibrationPattern.class);
                i.putExtra("key_vibration_prio", priority);
                startActivity(i);
                return true;
            }
        };
    }

    /**
     * Maps a RingtoneManager type constant to its label by fixed index. For example TYPE_ALARM (4)
     * gives label 0 and TYPE_RINGTONE (1) gives label 2. Any value outside the four constants,
     * such as 99, falls back to label 3, the same as TYPE_ALL. R.array.ringtonetypes must hold at
     * least four entries.
     */
    private String getRingtoneTypeSummary(int types){
        String result = "";

        switch (types){
            case RingtoneManager.TYPE_ALARM:
                result = res.getStringArray(R.array.ringtonetypes)[0];
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = res.getStringArray(R.array.ringtonetypes)[1];
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = res.getStringArray(R.array.ringtonetypes)[2];
                break;
            case RingtoneManager.TYPE_ALL:
                result = res.getStringArray(R.array.ringtonetypes)[3];
                break;
            default:
                result = res.getStringArray(R.array.ringtonetypes)[3];
                break;

        }

        return result;
    }

    /**
     * Shared by both tone builders. The new value is the picked tone's URI as a String, and its
     * readable name becomes the summary. Returning true lets the preference store the value.
     */
    private Preference.OnPreferenceChangeListener rpRingtoneOnChange(){
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                rpRingtone.setSummary(pref.getNotificationToneName(Uri.parse((String)newValue)));
                return true;
            }
        };
    }
}
