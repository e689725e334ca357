/*
 * Builds a notification settings screen in code for one priority (default, 1, 2 or 3), picked from
 * the hosting activity's intent action, and binds each row to that priority's stored keys.
 * onCreatePreferences resolves the priority and, on Android O and up, reads the matching
 * notification channel. It then runs buildScreen to create, key and attach the rows, and
 * syncChannelState to copy the channel's sound and vibration into the app store. While the
 * fragment is resumed, a shared-preference listener refreshes row summaries. The ringtone picker
 * (request 0) and the system channel page (request 1) report back through onActivityResult, and
 * onPause recreates the channel when the store no longer matches it.
 */
package app.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.obvero.reminder.R;
import com.obvero.reminder.preferences.PreferenceWarning;
import com.obvero.reminder.settings.SettingsActivity;
import com.obvero.reminder.settings.SettingsVibrationPattern;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import java.util.Arrays;

import logging.Logger;

public class NotificationDetailsFragment extends PreferenceFragmentCompat {
  private Preference ringtonePref;
  /**
   * Opens the system page for this priority's channel; it is created only on Android O and up, so
   * it stays null below O.
   */
  private Preference morePref;
  private SwitchPreference reminderPref;
  private SwitchPreference soundAlwaysPref;
  private ListPreference ringtoneTypePref;
  /**
   * List form of the vibration setting, created only below Android O; on O and up it stays null
   * and vibrationEnabledPref is used instead.
   */
  private ListPreference vibrationPref;
  /**
   * Vibration on/off switch, created only on Android O and up; syncChannelState sets it from the
   * store after copying the channel's vibrate flag there.
   */
  private SwitchPreference vibrationEnabledPref;
  private ListPreference numberOfRemindersPref;
  private ListPreference reminderIntervalPref;
  private Preference vibrationPatternPref;
  /**
   * Turns the own vibration pattern on or off; vibrationPatternPref depends on it, and while it is
   * off syncChannelState drops any stored pattern.
   */
  private SwitchPreference vibrationPatternSwitch;
  /**
   * This is taken from the intent action in onCreatePreferences, before the channel is read. An
   * action outside the four cases gives 0.
   */
  private int priority;
  private Preference noSoundWarningPref;
  /**
   * Read once in onCreatePreferences and left null below Android O or when the helper has no
   * channel for the priority. It gates the channel warnings, openChannelSettings and the onPause
   * check, while syncChannelState and onPause fetch a fresh channel for their actual comparisons.
   */
  private NotificationChannel notificationChannel;

  private SettingsActivity settingsActivity;
  private Resources resources;
  private ReminderPreferences settingsStore;
  /**
   * Kept for onPause, which fetches and may recreate the channel through it; syncChannelState and
   * onCreatePreferences make their own helper.
   */
  private ReminderNotifier channelHelper;

  /**
   * Each branch matches the default key or any of its PRIO1 to PRIO3 variants, so a change under
   * any priority's key updates this screen's row. Summaries come either from the store for
   * this.priority or from the list's current entry label.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
      if (s.equals(getString(R.string.P_RINGTONE_TYPE)) || s.equals(getString(R.string.P_PRIO1_RINGTONE_TYPE)) ||
              s.equals(getString(R.string.P_PRIO2_RINGTONE_TYPE)) || s.equals(getString(R.string.P_PRIO3_RINGTONE_TYPE))) {
        // The summary is read back from the store for this screen's priority, not from the changed
        // key, so it always shows the value for the priority being edited.
        ringtoneTypePref.setSummary(ringtoneTypeName(settingsStore.getRingtoneType(priority)));
      } else if (s.equals(getString(R.string.P_VIBRATION)) || s.equals(getString(R.string.P_PRIO1_VIBRATION)) ||
              s.equals(getString(R.string.P_PRIO2_VIBRATION)) || s.equals(getString(R.string.P_PRIO3_VIBRATION))) {
        // getEntry returns the label of the value the list holds after the change.
        vibrationPref.setSummary(vibrationPref.getEntry());
      } else if (s.equals(getString(R.string.P_REMINDER_INTERVAL)) || s.equals(getString(R.string.P_PRIO1_REMINDER_INTERVAL)) ||
              s.equals(getString(R.string.P_PRIO2_REMINDER_INTERVAL)) || s.equals(getString(R.string.P_PRIO3_REMINDER_INTERVAL))) {
        reminderIntervalPref.setSummary(reminderIntervalPref.getEntry());
      } else if (s.equals(getString(R.string.P_NUMBER_OF_REMINDERS)) || s.equals(getString(R.string.P_PRIO1_NUMBER_OF_REMINDERS)) ||
              s.equals(getString(R.string.P_PRIO2_NUMBER_OF_REMINDERS)) || s.equals(getString(R.string.P_PRIO3_NUMBER_OF_REMINDERS))) {
        numberOfRemindersPref.setSummary(numberOfRemindersPref.getEntry());
      } else if (s.equals(getString(R.string.P_SOUND_ALWAYS)) || s.equals(getString(R.string.P_PRIO1_SOUND_ALWAYS)) ||
              s.equals(getString(R.string.P_PRIO2_SOUND_ALWAYS)) || s.equals(getString(R.string.P_PRIO3_SOUND_ALWAYS))) {
        // Only turning Sound Always on acts: when the app lacks Do Not Disturb policy access, the
        // system access page is opened so the user can grant it. Turning it off changes nothing
        // here.
        if (settingsStore.isSoundAlways(priority)) {
          NotificationManager mNotificationManager = (NotificationManager) settingsActivity.getSystemService(Context.NOTIFICATION_SERVICE);
          if (mNotificationManager == null) {
            Logger.error("SettingsNotificationDetailsFragment", "Notification Manager was null in Sound Always, aborting!");
            return;
          }

          if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            startActivity(intent);
          }
        }
      } else if (s.equals(getString(R.string.P_VIBRATION_ENABLED)) || s.equals(getString(R.string.P_PRIO1_VIBRATION_ENABLED)) ||
              s.equals(getString(R.string.P_PRIO2_VIBRATION_ENABLED)) || s.equals(getString(R.string.P_PRIO3_VIBRATION_ENABLED))) {
        // A change of the vibration switch unchecks the own pattern switch, and through the
        // dependency set in buildScreen that also disables the pattern row.
        vibrationPatternSwitch.setChecked(false);
      }
    }
  };

  /**
   * Creates the reminder switch and its two lists without keys or a parent. buildScreen gives them
   * the priority's keys before adding them to the screen, and then makes both lists depend on the
   * switch.
   */
  private void addReminderPrefs(Context context) {
    reminderPref = new SwitchPreference(context);
    reminderPref.setTitle(R.string.notification_reminder);
    reminderPref.setSummary(R.string.notification_reminder_summary);

    numberOfRemindersPref = new ListPreference(context);
    numberOfRemindersPref.setTitle(R.string.number_reminders);
    numberOfRemindersPref.setNegativeButtonText(R.string.cancel);
    numberOfRemindersPref.setDialogTitle(R.string.number_reminders);
    numberOfRemindersPref.setEntries(R.array.NumberOfReminders);
    numberOfRemindersPref.setEntryValues(R.array.NumberOfRemindersValues);

    reminderIntervalPref = new ListPreference(context);
    reminderIntervalPref.setTitle(R.string.reminder_interval);
    reminderIntervalPref.setNegativeButtonText(R.string.cancel);
    reminderIntervalPref.setDialogTitle(R.string.reminder_interval);
    reminderIntervalPref.setEntries(R.array.RemidnerInterval);
    reminderIntervalPref.setEntryValues(R.array.RemidnerIntervalValues);
  }

  /**
   * Creates the sound and vibration rows without keys, plus the no-sound warning and, on Android O
   * and up, the More row. Which vibration row exists depends on the SDK: a switch on O and up, a
   * list with default "0" below. buildScreen later keys and attaches them.
   */
  private void addSoundPrefs(Context context) {
    noSoundWarningPref = new Preference(context);
    noSoundWarningPref.setTitle(R.string.warning_no_notification_sound);
    noSoundWarningPref.setSummary(R.string.warning_no_notification_sound_summary);
    noSoundWarningPref.setIcon(new ReminderTools(settingsActivity).createIconWithColor(CommunityMaterial.Icon.cmd_alert, 24, true));
    // Tapping the warning opens the system settings of this priority's channel.
    noSoundWarningPref.setOnPreferenceClickListener(preference -> {
      openChannelSettings();
      return true;
    });

    // Entry values are RingtoneManager type constants as strings, in the order alarm,
    // notification, ringtone, all. This matches positions 0 to 3 of the ringtonetypes array, which
    // ringtoneTypeName also indexes.
    CharSequence[] entryValues = {String.valueOf(RingtoneManager.TYPE_ALARM), String.valueOf(RingtoneManager.TYPE_NOTIFICATION),
            String.valueOf(RingtoneManager.TYPE_RINGTONE), String.valueOf(RingtoneManager.TYPE_ALL)};
    ringtoneTypePref = new ListPreference(context);
    ringtoneTypePref.setTitle(R.string.notification_tone_type);
    ringtoneTypePref.setEntries(R.array.ringtonetypes);
    ringtoneTypePref.setEntryValues(entryValues);

    ringtonePref = new Preference(context);
    ringtonePref.setTitle(R.string.notification_tone);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrationEnabledPref = new SwitchPreference(context);
      vibrationEnabledPref.setTitle(R.string.vibration);
    } else {
      vibrationPref = new ListPreference(context);
      vibrationPref.setTitle(R.string.vibration);
      vibrationPref.setDefaultValue("0");
      vibrationPref.setDialogTitle(R.string.vibration);
      vibrationPref.setPositiveButtonText(R.string.cancel);
      vibrationPref.setEntries(R.array.vibrate);
      vibrationPref.setEntryValues(R.array.vibrate_values);
    }

    vibrationPatternSwitch = new SwitchPreference(context);
    vibrationPatternSwitch.setTitle(R.string.vibration_pattern);
    vibrationPatternSwitch.setSummary(R.string.vibration_pattern_summary);

    vibrationPatternPref = new Preference(context);
    vibrationPatternPref.setTitle(R.string.vibration_pattern);
    // Unlike the other rows, this key is fixed and not per priority; the row holds no value and
    // only opens the pattern screen.
    vibrationPatternPref.setKey("Vibration Pattern");
    vibrationPatternPref.setOnPreferenceClickListener(vibrationPatternClickListener());

    soundAlwaysPref = new SwitchPreference(context);
    soundAlwaysPref.setTitle(R.string.sound_always);
    soundAlwaysPref.setSummary(R.string.sound_always_summary);

    // The system channel settings only exist from Oreo on
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Below O the method ends here, so morePref stays null; buildScreen adds it only on O and
      // up.
      return;
    }

    morePref = new Preference(context);
    morePref.setTitle(R.string.more);
    morePref.setSummary(R.string.more_summary);
    morePref.setOnPreferenceClickListener(preference -> {
      openChannelSettings();
      return true;
    });
  }

  /**
   * Maps a RingtoneManager type to its label in ringtonetypes. Alarm, notification and ringtone
   * take entries 0, 1 and 2; any other type, such as TYPE_ALL, falls to entry 3. For example,
   * TYPE_NOTIFICATION yields entry 1.
   */
  private String ringtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return resources.getStringArray(R.array.ringtonetypes)[2];
      case RingtoneManager.TYPE_NOTIFICATION:
        return resources.getStringArray(R.array.ringtonetypes)[1];
      case RingtoneManager.TYPE_ALARM:
        return resources.getStringArray(R.array.ringtonetypes)[0];
      default:
        return resources.getStringArray(R.array.ringtonetypes)[3];
    }
  }

  /**
   * Opens the vibration pattern screen with the priority as extra key_vibration_prio. priority is
   * read when the row is clicked, so the value set by buildScreen is the one passed.
   */
  private Preference.OnPreferenceClickListener vibrationPatternClickListener() {
    return preference -> {
      Intent intent = new Intent(settingsActivity, SettingsVibrationPattern.class);
      intent.putExtra("key_vibration_prio", priority);
      startActivity(intent);
      return true;
    };
  }

  /**
   * A null intent or a null action only logs, and no screen is set. An action outside the four
   * cases keeps priority 0 and skips every setKey call in the switch.
   */
  private void buildScreen() {
    Intent intent = settingsActivity.getIntent();
    if (intent != null) {
      String action = intent.getAction();
      if (action == null) {
        Logger.error("SettingsNotificationDetailsFragment", "Action was null, aborting!");
        return;
      }

      // Rows are created with the preference manager's context and hung on a screen it creates, so
      // they persist through its shared preferences.
      Context ctx = getPreferenceManager().getContext();
      PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(ctx);
      // Warn that the channel overrides the Do Not Disturb mode
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel != null && notificationChannel.canBypassDnd()) {
        // The warning row opens a help web page; when no activity can handle the view intent, a
        // Snackbar on the activity toolbar says so instead.
        Preference warningChannelDnd = new PreferenceWarning(settingsActivity);
        warningChannelDnd.setTitle(R.string.override_dnd_mode_is_active);
        warningChannelDnd.setSummary(R.string.override_dnd_mode_is_active_summary);
        warningChannelDnd.setOnPreferenceClickListener(preference -> {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW);
          browserIntent.setData(Uri.parse("https://www.app-help.example/?page_id=2702"));
          try {
            startActivity(browserIntent);
          } catch (ActivityNotFoundException e) {
            Snackbar.make(settingsActivity.toolbar, "No Browser installed. Can't show Website.", Snackbar.LENGTH_LONG)
                    .show();
          }
          return true;
        });
        screen.addPreference(warningChannelDnd);
      }

      // Notification Preferences
      PreferenceCategory notificationPrefsHeader = new PreferenceCategory(ctx);
      notificationPrefsHeader.setTitle(R.string.notification_settings);
      screen.addPreference(notificationPrefsHeader);

      // The helpers only create rows. The rows are keyed in the switch below and attached
      // afterwards, so each row binds to its priority's stored value when it is added.
      addSoundPrefs(ctx);

      // Reminder Preferences
      PreferenceCategory reminderPrefsHeader = new PreferenceCategory(ctx);
      reminderPrefsHeader.setTitle(R.string.reminder_settings);
      screen.addPreference(reminderPrefsHeader);

      addReminderPrefs(ctx);

      // Setting depending on what was clicked
      switch (action) {
        case "com.obvero.action.PREF_NOTIFICATIONS_DEFAULT":
          // priority is set again to the value onCreatePreferences already derived, since each
          // action's position in that list equals its case number. Each case swaps in the same set
          // of keys for its priority; the pattern switch uses P_VIBRATION_PATTERN_n with n from 0
          // to 3.
          priority = 0;
          ringtoneTypePref.setKey(getString(R.string.P_RINGTONE_TYPE));
          ringtonePref.setKey(getString(R.string.P_RINGTONE));
          // Only the vibration row that addSoundPrefs created for this SDK is keyed; the other one
          // is null.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrationEnabledPref.setKey(getString(R.string.P_VIBRATION_ENABLED));
          } else {
            vibrationPref.setKey(getString(R.string.P_VIBRATION));
          }
          vibrationPatternSwitch.setKey(getString(R.string.P_VIBRATION_PATTERN_0));
          soundAlwaysPref.setKey(getString(R.string.P_SOUND_ALWAYS));
          reminderPref.setKey(getString(R.string.P_NOTIFICATION_REMINDER));
          numberOfRemindersPref.setKey(getString(R.string.P_NUMBER_OF_REMINDERS));
          reminderIntervalPref.setKey(getString(R.string.P_REMINDER_INTERVAL));
          break;
        case "com.obvero.action.PREF_NOTIFICATIONS_PRIO1":
          priority = 1;
          ringtoneTypePref.setKey(getString(R.string.P_PRIO1_RINGTONE_TYPE));
          ringtonePref.setKey(getString(R.string.P_PRIO1_RINGTONE));
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrationEnabledPref.setKey(getString(R.string.P_PRIO1_VIBRATION_ENABLED));
          } else {
            vibrationPref.setKey(getString(R.string.P_PRIO1_VIBRATION));
          }
          vibrationPatternSwitch.setKey(getString(R.string.P_VIBRATION_PATTERN_1));
          soundAlwaysPref.setKey(getString(R.string.P_PRIO1_SOUND_ALWAYS));
          reminderPref.setKey(getString(R.string.P_PRIO1_NOTIFICATION_REMINDER));
          numberOfRemindersPref.setKey(getString(R.string.P_PRIO1_NUMBER_OF_REMINDERS));
          reminderIntervalPref.setKey(getString(R.string.P_PRIO1_REMINDER_INTERVAL));
          break;
        case "com.obvero.action.PREF_NOTIFICATIONS_PRIO2":
          priority = 2;
          ringtoneTypePref.setKey(getString(R.string.P_PRIO2_RINGTONE_TYPE));
          ringtonePref.setKey(getString(R.string.P_PRIO2_RINGTONE));
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrationEnabledPref.setKey(getString(R.string.P_PRIO2_VIBRATION_ENABLED));
          } else {
            vibrationPref.setKey(getString(R.string.P_PRIO2_VIBRATION));
          }
          vibrationPatternSwitch.setKey(getString(R.string.P_VIBRATION_PATTERN_2));
          soundAlwaysPref.setKey(getString(R.string.P_PRIO2_SOUND_ALWAYS));
          reminderPref.setKey(getString(R.string.P_PRIO2_NOTIFICATION_REMINDER));
          numberOfRemindersPref.setKey(getString(R.string.P_PRIO2_NUMBER_OF_REMINDERS));
          reminderIntervalPref.setKey(getString(R.string.P_PRIO2_REMINDER_INTERVAL));
          break;
        case "com.obvero.action.PREF_NOTIFICATIONS_PRIO3":
          priority = 3;
          ringtoneTypePref.setKey(getString(R.string.P_PRIO3_RINGTONE_TYPE));
          ringtonePref.setKey(getString(R.string.P_PRIO3_RINGTONE));
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrationEnabledPref.setKey(getString(R.string.P_PRIO3_VIBRATION_ENABLED));
          } else {
            vibrationPref.setKey(getString(R.string.P_PRIO3_VIBRATION));
          }
          vibrationPatternSwitch.setKey(getString(R.string.P_VIBRATION_PATTERN_3));
          soundAlwaysPref.setKey(getString(R.string.P_PRIO3_SOUND_ALWAYS));
          reminderPref.setKey(getString(R.string.P_PRIO3_NOTIFICATION_REMINDER));
          numberOfRemindersPref.setKey(getString(R.string.P_PRIO3_NUMBER_OF_REMINDERS));
          reminderIntervalPref.setKey(getString(R.string.P_PRIO3_REMINDER_INTERVAL));
          break;
      }

      // Add warning if no Sound was set
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel != null &&
              (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_LOW ||
                      notificationChannel.getImportance() == NotificationManager.IMPORTANCE_MIN ||
                      notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
        // A channel at low, min or none importance plays no sound. The warning is therefore put
        // first in the category and leads to the channel's system settings.
        notificationPrefsHeader.addPreference(noSoundWarningPref);
      }
      notificationPrefsHeader.addPreference(ringtoneTypePref);
      // Each summary is set from the store for the resolved priority right after its row is added;
      // the listener keeps summaries current later.
      ringtoneTypePref.setSummary(ringtoneTypeName(settingsStore.getRingtoneType(priority)));

      notificationPrefsHeader.addPreference(ringtonePref);
      Uri uri = settingsStore.getNotificationTone(priority);
      // The stored tone Uri is turned into a readable title for the summary.
      ringtonePref.setSummary(settingsStore.getRingtoneTitle(uri));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationPrefsHeader.addPreference(vibrationEnabledPref);
      } else {
        // Below O, the vibration list gets its summary text from the store for this priority.
        vibrationPref.setSummary(settingsStore.getVibrationText(priority));
        notificationPrefsHeader.addPreference(vibrationPref);
      }

      notificationPrefsHeader.addPreference(vibrationPatternSwitch);
      notificationPrefsHeader.addPreference(vibrationPatternPref);
      vibrationPatternPref.setSummary(settingsStore.getVibrationPatternDescription(priority));

      // The Sound Always row is added only below Android O; on O and up the More row, which opens
      // the system channel page, is added instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        notificationPrefsHeader.addPreference(soundAlwaysPref);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationPrefsHeader.addPreference(morePref);
      }

      reminderPrefsHeader.addPreference(reminderPref);

      reminderPrefsHeader.addPreference(numberOfRemindersPref);
      numberOfRemindersPref.setSummary(settingsStore.getNumberOfRemindersText(priority));

      reminderPrefsHeader.addPreference(reminderIntervalPref);
      reminderIntervalPref.setSummary(settingsStore.getReminderIntervalText(priority));

      // The dependencies below are set only after the rows are keyed and attached, since
      // setDependency looks up the named key in the hierarchy.
      setPreferenceScreen(screen);

      // On O and up, the pattern switch is disabled while vibration is off; below O vibration is a
      // list, so no dependency is set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrationPatternSwitch.setDependency(vibrationEnabledPref.getKey());
      }
      vibrationPatternPref.setDependency(vibrationPatternSwitch.getKey());

      // The reminder count and interval rows are disabled while the reminder switch is off.
      numberOfRemindersPref.setDependency(reminderPref.getKey());
      reminderIntervalPref.setDependency(reminderPref.getKey());
    } else {
      Logger.error("SettingsNotificationDetailsFragment", "Intent was null, aborting!");
    }
  }

  /**
   * Opens the system settings page of this priority's channel with request code 1, so
   * onActivityResult resyncs the store on return. Below Android O, or without a channel, it only
   * logs a warning.
   */
  private void openChannelSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Logger.warn("SettingsNotificationDetailsFragment", "Can't start system notification channel because Version is " + Build.VERSION.SDK_INT);
      return;
    }
    if (notificationChannel == null) {
      Logger.warn("SettingsNotificationDetailsFragment", "Notification Channel " + priority + " does not exists!");
      return;
    }

    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
    intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannel.getId());
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, settingsActivity.getPackageName());
    startActivityForResult(intent, 1);
  }

  /**
   * Copies the channel's sound and vibrate flag into the store, since the user may change them on
   * the system page. It then clears the stored pattern if the pattern switch is off, and sets the
   * vibration switch from the store. It runs after buildScreen in onCreatePreferences, because it
   * reads rows created there, and again when the channel page returns.
   */
  private void syncChannelState() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    // A fresh channel is read here instead of notificationChannel, so changes made on the system
    // page after creation are seen.
    ReminderNotifier channelHelper = new ReminderNotifier(settingsActivity);
    NotificationChannel channel = channelHelper.getChannel(priority);
    if (channel != null) {
      // A channel without sound is stored as Uri.EMPTY, the same marker the ringtone picker code
      // treats as silent.
      Uri uri = channel.getSound() == null ? Uri.EMPTY : channel.getSound();
      settingsStore.setNotificationTone(priority, uri.toString());
      settingsStore.setVibrationEnabled(priority, channel.shouldVibrate());
    }

    // Drop the own vibration pattern when it is switched off
    if (!vibrationPatternSwitch.isChecked() && settingsStore.getVibrationPattern(priority) != null) {
      settingsStore.resetVibrationPattern(priority);
    }

    // vibrationEnabledPref exists here: the switch is created on O and up, and below O the method
    // has already returned.
    vibrationEnabledPref.setChecked(settingsStore.isVibrationEnabled(priority));
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The activity, resources, store and helper must be set before the priority lookup,
    // buildScreen and syncChannelState use them.
    settingsActivity = (SettingsActivity) getActivity();
    resources = getResources();
    settingsStore = new ReminderPreferences(settingsActivity);
    channelHelper = new ReminderNotifier(settingsActivity);
    // The action picks the priority before its channel is read (buildScreen sets it again).
    priority = Math.max(0, Arrays.asList("com.obvero.action.PREF_NOTIFICATIONS_DEFAULT", "com.obvero.action.PREF_NOTIFICATIONS_PRIO1",
            "com.obvero.action.PREF_NOTIFICATIONS_PRIO2", "com.obvero.action.PREF_NOTIFICATIONS_PRIO3").indexOf(settingsActivity.getIntent().getAction()));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ReminderNotifier helper = new ReminderNotifier(settingsActivity);
      // The channel is read only on O and up; below O notificationChannel stays null and every
      // channel step is skipped.
      notificationChannel = helper.getChannel(priority);

      if (notificationChannel == null) {
        Logger.warn("SettingsNotificationDetailsFragment", "Notification Channel " + priority + " does not exists!");
      } else {
        Logger.info("SettingsNotificationDetailsFragment", "Showing details of notification channel id " + helper.getChannel(priority));
      }
    }

    // Build Screen
    buildScreen();
    // syncChannelState runs after buildScreen because it reads the pattern and vibration switches
    // created there.
    syncChannelState();
  }

  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    // A row whose getKey() is null is rejected before it is compared with ringtonePref.
    if (preference == null || preference.getKey() == null) {
      Logger.error("SettingsNotificationDetailsFragment", "Preference was null in onPreferenceTreeClick");
      return false;
    }

    // A click on the ringtone row opens the system ringtone picker instead of the default
    // handling. The picker offers the stored ringtone type, a default entry pointing at the system
    // default notification sound and a silent entry, and it answers under request code 0.
    if (ringtonePref != null && preference.getKey().equals(ringtonePref.getKey())) {
      Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, settingsStore.getRingtoneType(priority));
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

      Uri uri = settingsStore.getNotificationTone(priority);
      // A stored Uri.EMPTY means silent, so the picker gets a null existing uri and marks its
      // silent entry.
      if (uri.equals(Uri.EMPTY)) {
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
      } else {
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
      }

      startActivityForResult(intent, 0);
      return true;
    }

    // Every other row gets the default handling.
    return super.onPreferenceTreeClick(preference);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 0 is the ringtone picker, and a null data intent is ignored. Request 1 is the
    // channel settings page, whose return resyncs the store from the channel.
    if (requestCode == 0 && data != null) {
      Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      // A null picked uri means silent was chosen: an empty tone is stored and Uri.EMPTY is used
      // for the summary, matching how a soundless channel is stored.
      if (uri != null) {
        settingsStore.setNotificationTone(priority, uri.toString());
      } else {
        uri = Uri.EMPTY;
        settingsStore.setNotificationTone(priority, "");
      }

      ringtonePref.setSummary(settingsStore.getRingtoneTitle(uri));
      Logger.info("SettingsNotificationDetailsFragment", "New Ringtone was set to " + uri);
    } else if (requestCode == 1) {
      syncChannelState();
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Removed here and registered again in onResume, so summaries refresh only while the screen is
    // in front.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefsChangeListener);

    // Checking if some of the Sound/Vibration settings was changed and update channel if nessecary
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel != null) {
      Logger.info("SettingsNotificationDetailsFragment", "Checking if some ringtone setting was changed...");
      Logger.info("SettingsNotificationDetailsFragment", "App Notification Tone is " + settingsStore.getNotificationTone(priority));
      Logger.info("SettingsNotificationDetailsFragment", "System Notification Tone is " + notificationChannel.getSound());
      Logger.info("SettingsNotificationDetailsFragment", "App Should Vibrate is " + settingsStore.isVibrationEnabled(priority));
      Logger.info("SettingsNotificationDetailsFragment", "System Should Vibrate is " + notificationChannel.shouldVibrate());
      Logger.info("SettingsNotificationDetailsFragment", "App Vibration Pattern is " + Arrays.toString(settingsStore.getVibrationPattern(priority)));
      Logger.info("SettingsNotificationDetailsFragment", "System Vibration Pattern is " + Arrays.toString(notificationChannel.getVibrationPattern()));

      // The comparison uses a freshly fetched channel, since notificationChannel holds the state
      // read at creation.
      NotificationChannel channel = channelHelper.getChannel(priority);
      // Any difference in tone, vibrate flag or vibration pattern recreates the channel.
      // Arrays.equals counts two null patterns as equal, so no pattern on either side is a match.
      // Stored vibration on with a channel that does not vibrate triggers a recreate.
      if (!settingsStore.getNotificationTone(priority).equals(channel.getSound()) || settingsStore.isVibrationEnabled(priority) != channel.shouldVibrate() ||
              !Arrays.equals(settingsStore.getVibrationPattern(priority), channel.getVibrationPattern())) {
        Logger.info("SettingsNotificationDetailsFragment", "Notification Channel was changed, recreating...");
        channelHelper.recreateChannel(priority);
      } else {
        return;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Added on every resume, to pair with its removal in onPause.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefsChangeListener);

    if (vibrationPatternPref != null) {
      // The pattern summary is reread on each resume, so a pattern stored while the pattern screen
      // was open shows on return.
      vibrationPatternPref.setSummary(settingsStore.getVibrationPatternDescription(priority));
    }

    // On Nougat MR1 and below, soundAlwaysPref is unchecked when Sound Always is stored but
    // policy access was never granted, for example after backing out of the access page.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
      // Without a notification manager, the check is skipped with an error log.
      NotificationManager mNotificationManager = (NotificationManager) settingsActivity.getSystemService(Context.NOTIFICATION_SERVICE);
      if (mNotificationManager == null) {
        Logger.error("SettingsNotificationDetailsFragment", "NotificationManager is null can't check Sound Always!");
        return;
      }

      if (settingsStore.isSoundAlways(priority) && !mNotificationManager.isNotificationPolicyAccessGranted()) {
        soundAlwaysPref.setChecked(false);
      }
    }
  }
}
