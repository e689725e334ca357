/*
 * Reads and writes the app's settings in the default SharedPreferences and turns stored strings
 * into numbers, URIs, locales, date formats, theme style ids and vibration arrays. Almost every
 * key name comes from string resources. Settings that exist once per reminder type or priority are
 * chosen by a switch on an int: usually 0 selects the general key and 1 to 3 the per-priority
 * keys. All setters share one editor held by the instance; most end with a synchronous commit and
 * return its result, a few use apply, and any commit also writes every edit still pending on that
 * editor. The smart-time methods key off the type field, so setType must come before reading,
 * saving or resetting them. The theme getters combine the stored theme number with the night-mode
 * window or with the system night mode reported by ReminderTools.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;

import com.obvero.reminder.R;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import logging.Logger;
import app.reminderlist.SmartTimeItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Wrapper for SharedPreferences to get and persist preferences in the whole app
 */
public class ReminderPreferences {

    /**
     * Log tag for most messages here; getNotificationTone passes the same text as a literal in two
     * of its log calls.
     */
    private final String TAG = "COLPreferences";
    private final int valueZero = 0;
    private final int valueOne = 1;
    private final int valueTwo = 2;
    private Context context;
    private SharedPreferences prefs;
    /**
     * One editor is created per instance and reused by every setter. Values put by one method stay
     * pending until the next commit or apply on this instance, which then writes them all
     * together.
     */
    private SharedPreferences.Editor editor;
    private Resources resources;
    /**
     * Selects the smart-time keys used by getSmartTimes, saveAlarmTimes and resetSmartTimes: 1 is
     * parking, 2 phone, 5 birthday, and 0 or any other value is misc. It starts at 0 until setType
     * changes it.
     */
    private int type;
    /**
     * Scratch buffers that buildTimeStrings refills on every save. The save methods read them
     * immediately afterwards, so their content only matters between those two calls.
     */
    private StringBuilder timesText;
    private StringBuilder labelText;

    /**
     * Every instance opens the same default preferences file, so separate instances see each
     * other's committed values even though each has its own editor.
     */
    public ReminderPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = prefs.edit();
        this.resources = context.getResources();
        this.context = context;
    }

    public boolean isHighPriority() {
        // Below Android 10 the stored flag is ignored and false is returned without reading it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return prefs.getBoolean(context.getString(R.string.P_HIGH_PRIORITY), false);
        } else {
            return false;
        }
    }

    public boolean isSoundWarning() {
        // Defaults to true while the key has never been written.
        return prefs.getBoolean(context.getString(R.string.P_SOUND_0_WARNING), true);
    }

    public void setSoundWarning(boolean soundWarning) {
        // Writes through the shared editor with commit, so edits left pending by other setters are
        // written too; the commit result is dropped.
        editor.putBoolean(context.getString(R.string.P_SOUND_0_WARNING), soundWarning).commit();
    }

    /**
     * Turn the sound warning preference back on.
     */
    public void enableSoundWarning() {
        setSoundWarning(true);
    }

    /**
     * Types 0 to 3 choose the general tone key or one of the three priority tone keys. For
     * example, type 2 reads P_PRIO2_RINGTONE, and if that key was never stored the default
     * notification URI is returned.
     */
    public Uri getNotificationTone(int type) {
        String tone = "";
        switch (type) {
            case 0:
                tone = resources.getString(R.string.P_RINGTONE);
                break;
            case 1:
                tone = resources.getString(R.string.P_PRIO1_RINGTONE);
                break;
            case 2:
                tone = resources.getString(R.string.P_PRIO2_RINGTONE);
                break;
            case 3:
                tone = resources.getString(R.string.P_PRIO3_RINGTONE);
                break;
            default:
                break;
        }

        // The default is the system default notification URI as a string, so an unset key parses
        // back to that URI.
        String tonePreference = prefs.getString(tone, Settings.System.DEFAULT_NOTIFICATION_URI.toString());

        Logger.d("COLPreferences", "getNotificationTone(" + type + ") - RingTone is " + tonePreference);

        // An empty stored value is returned as Uri.EMPTY instead of being parsed; getRingtoneTitle
        // shows that value with the silent label.
        if (tonePreference.length() == 0) {
            Logger.w("COLPreferences", "getNotificationTone(" + type + ") - Returning null!");
            return Uri.EMPTY;
        } else {
            try {
                return Uri.parse(tonePreference);
            } catch (NullPointerException e) {
                Logger.w(TAG, "getNotificationTone(" + type + ") - ringtone was null returning DEFAULT Notification tone!");
                return Settings.System.DEFAULT_NOTIFICATION_URI;
            }
        }
    }

    /**
     * Uses the same type-to-key mapping as getNotificationTone, so a tone saved here for type 1 is
     * read back there for type 1. It returns the commit result.
     */
    public boolean setNotificationTone(int type, String tone) {
        String ringtone = "";
        switch (type) {
            case 0:
                ringtone = resources.getString(R.string.P_RINGTONE);
                break;
            case 1:
                ringtone = resources.getString(R.string.P_PRIO1_RINGTONE);
                break;
            case 2:
                ringtone = resources.getString(R.string.P_PRIO2_RINGTONE);
                break;
            case 3:
                ringtone = resources.getString(R.string.P_PRIO3_RINGTONE);
                break;
            default:
                break;
        }

        return editor.putString(ringtone, tone).commit();
    }

    public int getParkingPrealarmMinutes() {
        try {
            // The prealarm minutes are stored as a string. A non-numeric value falls back to 10,
            // the same as an unset key.
            return Integer.parseInt(prefs.getString(resources.getString(R.string.P_PARKING_PREALARM_MINUTES), "10"));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    public boolean isParkingPrealarm() {
        return prefs.getBoolean(resources.getString(R.string.P_PARKING_PREALARM), false);
    }

    /**
     * Each type 0 to 3 has its own flag, and unset flags read as false.
     */
    public boolean isNotificationReminder(int type) {
        String key = "";
        switch (type) {
            case 0:
                key = resources.getString(R.string.P_NOTIFICATION_REMINDER);
                break;
            case 1:
                key = resources.getString(R.string.P_PRIO1_NOTIFICATION_REMINDER);
                break;
            case 2:
                key = resources.getString(R.string.P_PRIO2_NOTIFICATION_REMINDER);
                break;
            case 3:
                key = resources.getString(R.string.P_PRIO3_NOTIFICATION_REMINDER);
                break;
            default:
                break;
        }

        return prefs.getBoolean(key, false);
    }

    /**
     * From Android 10 on this is always false; isPopupAllowed reads the same popup key there.
     * Below that, car mode can override the popup flag: with the car mode option on and the device
     * in car mode the result is true, even if P_POPUP is false.
     */
    public boolean isPopupEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }

        // isShowPopupCarMode already returns false from Android 10, but that case returned above,
        // so only the stored option decides here.
        if (isShowPopupCarMode()) {
            ReminderTools tools;
            tools = new ReminderTools(context);
            boolean isCarMode = tools.isCarMode();
            if (isCarMode) {
                return true;
            } else {
                return prefs.getBoolean(resources.getString(R.string.P_POPUP), false);
            }
        } else {
            return prefs.getBoolean(resources.getString(R.string.P_POPUP), false);
        }
    }

    public boolean isShowPopupCarMode() {
        // "Greater than P" is the same cut as ">= Q" used elsewhere, so the car mode option counts
        // only up to Android 9.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return false;
        }
        return prefs.getBoolean(context.getString(R.string.P_SHOW_POPUP_CAR_MODE), false);
    }

    /**
     * Counterpart of isPopupEnabled for Android 10 and later. It reads the same P_POPUP key, but
     * only on those versions, and without the car mode override.
     */
    public boolean isPopupAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        return prefs.getBoolean(resources.getString(R.string.P_POPUP), false);
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTimezone() {
        // Stored under a literal key rather than a resource string. The result is null until
        // setTimezone has been called.
        return prefs.getString("timezone", null);
    }

    public boolean setTimezone(String timezone) {
        return editor.putString("timezone", timezone).commit();
    }

    /**
     * Preference to turn the screen on if the reminder alarm goes off.
     * Defaults to the popup setting.
     */
    public boolean isTurnOnScreen() {
        // Always false from Android 10 on, before any stored value is looked at.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }
        // The popup setting only supplies the default: once the screen key has been stored, its
        // own value wins whatever the popup state is.
        boolean enabledByDefault = isPopupEnabled();
        return prefs.getBoolean(resources.getString(R.string.P_TURN_ON_SCREEN), enabledByDefault);
    }

    /**
     * Decide if we use night mode (dark color scheme) or not.
     *
     * @return 0 if night mode is disabled, 1 if the current time is in the night mode range, else 2
     */
    private int getNightModeStatus() {
        // The result is 0 when night mode is off, 1 inside the window and 2 outside it. The theme
        // getters use 1 to turn light themes dark and 2 to turn dark themes light; 0 leaves each
        // theme as chosen.
        int theme = 0;
        if (!isNightModeEnabled()) {
            return theme;
        }

        Calendar now = Calendar.getInstance();

        // Both bounds are full timestamps. If either was never saved it defaults to the current
        // moment, so an unconfigured start and end both equal now.
        long startTime = getNightModeStartTime();
        long endTime = getNightModeEndTime();

        // The range check itself, including how a window that crosses midnight is handled, is done
        // by DateHelper.isTimeInRange.
        boolean nightMode = DateHelper.isTimeInRange(
                now.getTimeInMillis(),
                startTime,
                endTime
        );

        if (nightMode) {
            theme = 1;
        } else {
            theme = 2;
        }

        return theme;
    }

    public long getNightModeStartTime() {
        // The default is the moment of the call, not a fixed hour, so an unset start time moves
        // with each read.
        return prefs.getLong(resources.getString(R.string.P_NIGHT_MODE_START_TIME), Calendar.getInstance().getTimeInMillis());
    }

    public boolean setNightModeStartTime(long time) {
        return editor.putLong(resources.getString(R.string.P_NIGHT_MODE_START_TIME), time).commit();
    }

    public long getNightModeEndTime() {
        // Like the start time, an unset end time reads as the current moment.
        return prefs.getLong(resources.getString(R.string.P_NIGHT_MODE_END_TIME), Calendar.getInstance().getTimeInMillis());
    }

    public boolean setNightModeEndTime(long time) {
        return editor.putLong(resources.getString(R.string.P_NIGHT_MODE_END_TIME), time).commit();
    }

    public boolean isNightModeEnabled() {
        return prefs.getBoolean(resources.getString(R.string.P_NIGHT_MODE), false);
    }

    public String getNumberOfRemindersText(int type) {
        // Looks up the stored count in the values array and returns the label at the same index.
        // For example, if the count is 3 and "3" sits at index 2 of NumberOfRemindersValues, the
        // label at index 2 of NumberOfReminders is returned. A count missing from the values array
        // gives an empty string.
        int index = java.util.Arrays.asList(resources.getStringArray(R.array.NumberOfRemindersValues)).indexOf(String.valueOf(getNumberOfReminders(type)));
        if (index == -1) {
            return "";
        } else {
            return resources.getStringArray(R.array.NumberOfReminders)[index];
        }
    }

    /**
     * The count is stored as a string and defaults to "1". A non-numeric stored string makes
     * Integer.parseInt throw NumberFormatException out of this method, because nothing here
     * catches it.
     */
    public int getNumberOfReminders(int type) {
        String numberOfReminders = "";
        switch (type) {
            case 2:
                numberOfReminders = resources.getString(R.string.P_PRIO2_NUMBER_OF_REMINDERS);
                break;
            case 0:
                numberOfReminders = resources.getString(R.string.P_NUMBER_OF_REMINDERS);
                break;
            case 1:
                numberOfReminders = resources.getString(R.string.P_PRIO1_NUMBER_OF_REMINDERS);
                break;
            case 3:
                numberOfReminders = resources.getString(R.string.P_PRIO3_NUMBER_OF_REMINDERS);
                break;
            default:
                break;
        }

        return Integer.parseInt(prefs.getString(numberOfReminders, "1"));
    }

    /**
     * Same pattern as getNumberOfReminders: the value is stored as a string, the default is "2",
     * and parsing is not guarded.
     */
    public int getReminderInterval(int type) {
        String reminderInterval = "";
        switch (type) {
            case 2:
                reminderInterval = resources.getString(R.string.P_PRIO2_REMINDER_INTERVAL);
                break;
            case 0:
                reminderInterval = resources.getString(R.string.P_REMINDER_INTERVAL);
                break;
            case 1:
                reminderInterval = resources.getString(R.string.P_PRIO1_REMINDER_INTERVAL);
                break;
            case 3:
                reminderInterval = resources.getString(R.string.P_PRIO3_REMINDER_INTERVAL);
                break;
            default:
                break;
        }

        return Integer.parseInt(prefs.getString(reminderInterval, "2"));
    }

    public String getReminderIntervalText(int type) {
        // Matches the stored interval against RemidnerIntervalValues and returns the entry at the
        // same position in RemidnerInterval. An interval not found in the values array gives an
        // empty string.
        int index = java.util.Arrays.asList(resources.getStringArray(R.array.RemidnerIntervalValues)).indexOf(String.valueOf(getReminderInterval(type)));
        if (index == -1) {
            return "";
        } else {
            return resources.getStringArray(R.array.RemidnerInterval)[index];
        }
    }

    public boolean languageChanged() {
        return prefs.getBoolean(resources.getString(R.string.P_LANGUAGE_CHANGED), false);
    }

    public boolean setLanguageChanged(boolean languageChanged) {
        editor.putBoolean(resources.getString(R.string.P_LANGUAGE_CHANGED), languageChanged);
        return editor.commit();
    }

    /**
     * An empty or missing value means the locale follows the device default. Otherwise the whole
     * stored string is passed as the language argument of the Locale constructor.
     */
    public Locale getLocale() {
        String locale = prefs.getString(resources.getString(R.string.P_LANGUAGE), "");

        if (locale.equals("")) {
            return Locale.getDefault();
        } else {
            return new Locale(locale);
        }
    }

    public boolean isQuickAddBar() {
        // Defaults to true. The getter resolves the key through resources and the setter through
        // the context; both give the same string.
        return prefs.getBoolean(resources.getString(R.string.P_QUICK_ADD_BAR), true);
    }

    public boolean setQuickAddBar(boolean value) {
        editor.putBoolean(context.getString(R.string.P_QUICK_ADD_BAR), value);
        return editor.commit();
    }

    public boolean isPrioActive() {
        return prefs.getBoolean(resources.getString(R.string.P_PRIO_ACTIVE), false);
    }

    public boolean setPrioActive(boolean value) {
        editor.putBoolean(resources.getString(R.string.P_PRIO_ACTIVE), value);
        return editor.commit();
    }

    public boolean isPhoneCallReminder() {
        return prefs.getBoolean(resources.getString(R.string.P_PHONE_CALL_REMINDER), false);
    }

    public boolean setPhoneCallReminder(boolean value) {
        editor.putBoolean(context.getString(R.string.P_PHONE_CALL_REMINDER), value);
        return editor.commit();
    }

    /**
     * Worked cases: the int key unset with the legacy string "30" gives 30; an int of 45 gives 45
     * whatever the legacy string holds. An int of 0 is returned as 0, unlike getSnoozeTime, which
     * turns 0 into its default.
     */
    public int getCleanUpDays() {
        try {
            // Migrate old setting
            int cleanUpDaysInt = prefs.getInt(resources.getString(R.string.P_CLEAN_UP_DAYS_INT), -1);
            String cleanUpDays = prefs.getString(resources.getString(R.string.P_CLEAN_UP_DAYS), "");

            // -1 marks the integer key as unset, and only then does the legacy string value count.
            // Both keys unset (a new user) and a non-numeric legacy string give 60.
            if (cleanUpDaysInt == -1 && cleanUpDays.length() > 0) {
                return Integer.parseInt(cleanUpDays);
            } else {
                return cleanUpDaysInt == -1 ? 60 : cleanUpDaysInt;
            }
        } catch (NumberFormatException e) {
            return 60;
        }
    }

    /**
     * Only the int key is written. The legacy string stays stored but is ignored from then on,
     * because the int key is no longer -1.
     */
    public boolean setCleanUpDays(int value) {
        editor.putInt(resources.getString(R.string.P_CLEAN_UP_DAYS_INT), value);
        return editor.commit();
    }

    /**
     * Copies a numeric legacy string into the int key and returns the commit result. It returns
     * false when there is nothing to migrate or the string is not a number. The legacy key is not
     * removed, so each call copies its value over the int key again.
     */
    public boolean migrateCleanUpDays() {
        try {
            String cleanUpDays = prefs.getString(resources.getString(R.string.P_CLEAN_UP_DAYS), "");
            if (cleanUpDays.length() > 0) {
                Log.i(TAG, "Migrated P_CLEAN_UP_DAYS String " + cleanUpDays + "!");
                editor.putInt(context.getString(R.string.P_CLEAN_UP_DAYS_INT), Integer.parseInt(cleanUpDays));
                return editor.commit();
            }

            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isReconnectGeofenceNeeded() {
        // Defaults to true, so a fresh install reads that the geofences need reconnecting until
        // false is stored.
        return prefs.getBoolean(context.getString(R.string.P_IS_RECONNECT_GEOFENCE_NEEDED), true);
    }

    public boolean setReconnectGeofenceNeeded(boolean value) {
        editor.putBoolean(context.getString(R.string.P_IS_RECONNECT_GEOFENCE_NEEDED), value);
        return editor.commit();
    }

    public boolean isDetectTimezoneChange() {
        return prefs.getBoolean(resources.getString(R.string.P_DETECT_TIMEZONE_CHANGE), true);
    }

    public int getRingtoneType(int type) {
        // Ringtone types are stored as strings holding RingtoneManager type constants, with
        // TYPE_ALL as the default. A type outside 0 to 3 returns TYPE_ALL without reading
        // anything.
        String defaultValue = String.valueOf(RingtoneManager.TYPE_ALL);
        int returnValue = RingtoneManager.TYPE_ALL;

        switch (type) {
            case 0:
                returnValue = Integer.valueOf(prefs.getString(context.getString(R.string.P_RINGTONE_TYPE), defaultValue));
                break;
            case 3:
                returnValue = Integer.valueOf(prefs.getString(context.getString(R.string.P_PRIO3_RINGTONE_TYPE), defaultValue));
                break;
            case 2:
                returnValue = Integer.valueOf(prefs.getString(context.getString(R.string.P_PRIO2_RINGTONE_TYPE), defaultValue));
                break;
            case 1:
                returnValue = Integer.valueOf(prefs.getString(context.getString(R.string.P_PRIO1_RINGTONE_TYPE), defaultValue));
                break;
            default:
                break;
        }

        return returnValue;
    }

    /**
     * Worked cases: the int key unset with the legacy string "15" gives 15; an int of 5 gives 5;
     * an int of 0, or both keys unset, gives 10. A legacy string of "0" is still returned as 0,
     * because the legacy branch does no range check.
     */
    public int getSnoozeTime() {
        try {
            // Migrate old setting
            int snoozeTimeInt  = prefs.getInt(resources.getString(R.string.P_SNOOZETIME_INT), -1);
            String snoozeTime = prefs.getString(resources.getString(R.string.P_SNOOZETIME), "");

            // -1 marks the integer key as unset, and only then is the legacy string used. A stored
            // 0, both keys unset (a new user) and a non-numeric legacy string give 10.
            if (snoozeTimeInt == -1 && snoozeTime.length() > 0) {
                return Integer.parseInt(snoozeTime);
            } else {
                if (snoozeTimeInt <= 0) {
                    return 10;
                } else {
                    return snoozeTimeInt;
                }
            }
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    /**
     * Writes only the int key. Storing 0 or a negative value makes getSnoozeTime report 10.
     */
    public boolean setSnoozeTime(int value) {
        editor.putInt(resources.getString(R.string.P_SNOOZETIME_INT), value);
        return editor.commit();
    }

    /**
     * Same migration as migrateCleanUpDays: a numeric legacy snooze string is copied into the int
     * key, and the legacy key is kept.
     */
    public boolean migrateSnoozeTime() {
        try {
            String snoozeTime = prefs.getString(resources.getString(R.string.P_SNOOZETIME), "");
            if (snoozeTime.length() > 0) {
                Log.i(TAG, "Migrated P_SNOOZETIME String " + snoozeTime + "!");
                editor.putInt(context.getString(R.string.P_SNOOZETIME_INT), Integer.parseInt(snoozeTime));
                return editor.commit();
            }

            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Get the smart times saved for the current type, or the six default times if none were saved.
     * @return list of smart time items
     */
    public List getSmartTimes() {
        // Both keys are chosen from the type field, so setType must be called first; with the type
        // left at 0, the misc keys are read.
        String timeKey = getSmartTimeKey();
        String textKey = getSmartTimeText();
        List smartTimes = new ArrayList(6);
        String times = prefs.getString(timeKey, "");
        String text = prefs.getString(textKey, "");
        // Entries are separated by "§", and both strings also end with one. String.split drops the
        // trailing empty field, so "09:00§13:30§" gives two entries. An unset key reads as "",
        // which splits into a single empty entry and selects the defaults below. Labels are split
        // keeping empty fields, so an empty last label stays and the final "§" adds one entry.
        String[] timesArray = times.split("§");
        String[] textArray = text.split("§", -1);

        // The saved data is used only when the label count matches the time count. For example,
        // times "09:00§13:30§" split into 2 entries and labels "Morning§Lunch§" into 3, minus one
        // makes 2, so they match. Labels "Morning§" give 2, minus one makes 1, so the defaults are
        // used instead. A label containing "§" likewise throws the counts off and also leads to
        // the defaults.
        if (timesArray.length != textArray.length - 1) {
            timesArray[0] = "";
        }

        if (timesArray[0].equals("")) {
            // The six defaults carry positions 0 to 5 as their index, the same numbering the saved
            // branch gives by list position.
            smartTimes.add(new SmartTimeItem(context, context.getString(R.string.time_morning), 9, 0, 0));
            smartTimes.add(new SmartTimeItem(context, context.getString(R.string.time_afternoon), 13, 0, 1));
            smartTimes.add(new SmartTimeItem(context, context.getString(R.string.time_afternoon_2), 14, 0, 2));
            smartTimes.add(new SmartTimeItem(context, context.getString(R.string.time_evening), 17, 0, 3));
            smartTimes.add(new SmartTimeItem(context, context.getString(R.string.time_night), 20, 0, 4));
            smartTimes.add(new SmartTimeItem(context, context.getString(R.string.time_late_night), 23, 0, 5));
        } else {
            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < timesArray.length; i++) {
                // Each entry has the "HH:MM" form that buildTimeStrings writes: the first two
                // characters are the hour and everything after the colon is the minutes. For
                // example, "13:30" gives 13 and 30. An entry shorter than three characters or with
                // non-digits throws here.
                int hour = Integer.parseInt(timesArray[i].substring(0, 2));
                int minute = Integer.parseInt(timesArray[i].substring(3));
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                // The label comes from the same position as the time, and i becomes the item's
                // index, so list order is the order in which the times were saved.
                SmartTimeItem item = new SmartTimeItem(context, textArray[i], hour, minute, i);
                smartTimes.add(item);
            }
        }

        return smartTimes;
    }

    /**
     * Builds the strings from the items and saves them under the keys of the current type,
     * returning that commit's result.
     */
    public boolean saveAlarmTimes(ArrayList<SmartTimeItem> items) {
        this.buildTimeStrings(items);
        return saveSmartTime(this.timesText.toString(), this.labelText.toString());
    }

    /**
     * Writes the same times and labels under the misc, phone, parking and birthday keys by
     * switching the type field temporarily, then restores the caller's type. The result is true
     * only if all four commits succeed. Priority 3 has no smart-time keys and is not touched.
     */
    public boolean saveSmartTimesForAllTypes(ArrayList<SmartTimeItem> items) {
        this.buildTimeStrings(items);
        int currentType = this.type;
        this.type = 0;
        boolean saveMisc = saveSmartTime(this.timesText.toString(), this.labelText.toString());
        this.type = 2;
        boolean savePhone = saveSmartTime(this.timesText.toString(), this.labelText.toString());
        this.type = 1;
        boolean saveParking = saveSmartTime(this.timesText.toString(), this.labelText.toString());
        this.type = 5;
        boolean saveBirthday = saveSmartTime(this.timesText.toString(), this.labelText.toString());
        this.type = currentType;
        return saveBirthday && saveMisc && saveParking && savePhone;
    }

    /**
     * Removes both keys for the current type, so the next getSmartTimes for that type returns the
     * six defaults.
     */
    public boolean resetSmartTimes() {
        String timeKey = getSmartTimeKey();
        String textKey = getSmartTimeText();
        editor.remove(timeKey);
        editor.remove(textKey);
        return editor.commit();
    }

    /**
     * For example, items 9:05 "Morning" and 13:30 "Lunch" build "09:05§13:30§" and
     * "Morning§Lunch§". Hours and minutes below 10 get a leading zero, so each time is exactly
     * five characters, the width getSmartTimes expects when it cuts the hour with substring(0, 2).
     */
    private void buildTimeStrings(ArrayList<SmartTimeItem> items) {
        this.timesText = new StringBuilder();
        this.labelText = new StringBuilder();

        for (int i = 0; i < items.size(); i++) {
            SmartTimeItem item = items.get(i);

            if (item.getHour() < 10) this.timesText.append("0");
            this.timesText.append(item.getHour());
            this.timesText.append(":");
            if (item.getMinute() < 10) this.timesText.append("0");
            this.timesText.append(item.getMinute());
            this.timesText.append("§");
            this.labelText.append(item.getLabel());
            this.labelText.append("§");
        }
    }

    /**
     * Puts the times and labels together and commits them in one write, so the pair stays
     * consistent with the count check in getSmartTimes.
     */
    private boolean saveSmartTime(String timesText, String nameText) {
        String timeKey = getSmartTimeKey();
        String textKey = getSmartTimeText();
        editor.putString(timeKey, timesText);
        editor.putString(textKey, nameText);

        return editor.commit();
    }

    /**
     * Gives the label key for the type field. Unknown types share the misc key, so they read and
     * write the misc labels.
     */
    private String getSmartTimeText() {
        String smartTimeText = "";

        switch (this.type) {
            case 0:
                smartTimeText = this.context.getString(R.string.P_SMART_TIME_TEXT_MISC);
                break;
            case 2:
                smartTimeText = this.context.getString(R.string.P_SMART_TIME_TEXT_PHONE);
                break;
            case 1:
                smartTimeText = this.context.getString(R.string.P_SMART_TIME_TEXT_PARKING);
                break;
            case 5:
                smartTimeText = this.context.getString(R.string.P_SMART_TIME_TEXT_BIRTHDAY);
                break;
            default:
                smartTimeText = this.context.getString(R.string.P_SMART_TIME_TEXT_MISC);
                break;
        }

        return smartTimeText;
    }

    /**
     * Gives the time key, with the same mapping as getSmartTimeText. The two must stay in step, or
     * times and labels from different types would be paired.
     */
    private String getSmartTimeKey() {
        String smartTimeKey = "";

        switch (this.type) {
            case 0:
                smartTimeKey = this.context.getString(R.string.P_SMART_TIME_TIME_MISC);
                break;
            case 2:
                smartTimeKey = this.context.getString(R.string.P_SMART_TIME_TIME_PHONE);
                break;
            case 1:
                smartTimeKey = this.context.getString(R.string.P_SMART_TIME_TIME_PARKING);
                break;
            case 5:
                smartTimeKey = this.context.getString(R.string.P_SMART_TIME_TIME_BIRTHDAY);
                break;
            default:
                smartTimeKey = this.context.getString(R.string.P_SMART_TIME_TIME_MISC);
                break;
        }

        return smartTimeKey;
    }

    public boolean isWidgetShowSmartHeader() {
        return prefs.getBoolean(context.getString(R.string.P_WIDGET_SHOW_SMART_HEADER), true);
    }

    public boolean isShowAllDayEvents() {
        return prefs.getBoolean(context.getString(R.string.P_SHOW_ALL_DAY_EVENTS), true);
    }

    public boolean isSmartDateTime() {
        return prefs.getBoolean(context.getString(R.string.P_SMART_DATE_TIME), true);
    }

    public boolean isSmartTimeUseGlobally() {
        return prefs.getBoolean(context.getString(R.string.P_SMART_TIME_USE_GLOBALLY), false);
    }

    public boolean setSmartTimeUseGlobally(boolean value) {
        editor.putBoolean(context.getString(R.string.P_SMART_TIME_USE_GLOBALLY), value);
        return editor.commit();
    }

    /**
     * A stored "2" is reported as "0". Any other value, including the default "0", is returned as
     * stored.
     */
    public String getSdCardSelection() {
        String selection = prefs.getString(context.getString(R.string.P_SD_CARD_SELECTION), "0");
        if (selection.equals("2")) {
            selection = "0";
        }
        return selection;
    }

    public boolean setSdCardSelection(String selection) {
        editor.putString(context.getString(R.string.P_SD_CARD_SELECTION), selection);
        return editor.commit();
    }

    public boolean setSdCardPath(String value) {
        editor.putString(context.getString(R.string.P_SD_CARD_PATH), value);
        return editor.commit();
    }

    public String getRingtoneTitle(Uri ringtoneUri) {
        // A null or empty URI is shown as silent, matching the Uri.EMPTY that getNotificationTone
        // returns for an empty tone.
        if (ringtoneUri == null || ringtoneUri.equals(Uri.EMPTY)) {
            return context.getString(R.string.silent);
        }

        // The platform may give no Ringtone for a URI it cannot resolve; that case shows the
        // localized unknown label. A NullPointerException from getTitle instead returns the fixed
        // English word.
        Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        if (ringtone == null) {
            return context.getString(R.string.unknown);
        } else {
            try {
                return ringtone.getTitle(context);
            } catch (NullPointerException e) {
                return "Unknown";
            }
        }
    }

    public boolean isSoundAlways(int type) {
        // From Android 8 on this is always false. Below that, types 0 to 3 choose their own key,
        // and any other type keeps the general key set just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        }
        String soundAlways = resources.getString(R.string.P_SOUND_ALWAYS);

        switch (type) {
            default:
                break;
            case 0:
                soundAlways = resources.getString(R.string.P_SOUND_ALWAYS);
                break;
            case 1:
                soundAlways = resources.getString(R.string.P_PRIO1_SOUND_ALWAYS);
                break;
            case 2:
                soundAlways = resources.getString(R.string.P_PRIO2_SOUND_ALWAYS);
                break;
            case 3:
                soundAlways = resources.getString(R.string.P_PRIO3_SOUND_ALWAYS);
                break;
        }

        return prefs.getBoolean(soundAlways, false);
    }

    public boolean isSoundAlwaysWorkaround() {
        return prefs.getBoolean(context.getString(R.string.P_SOUND_ALWAYS_WORKAROUND), false);
    }

    public boolean isLicensed() {
        // Defaults to false until setLicensed stores a value.
        String licensed = context.getString(R.string.P_LICENSED);
        return prefs.getBoolean(licensed, false);
    }

    public boolean setLicensed(boolean value) {
        String licensed = context.getString(R.string.P_LICENSED);
        editor.putBoolean(licensed, value);
        return editor.commit();
    }

    public boolean setActivityRestarted(boolean value) {
        editor.putBoolean(context.getString(R.string.P_ACTIVITY_RESTARTED), value);
        return editor.commit();
    }

    public boolean isActivityRestarted() {
        return prefs.getBoolean(context.getString(R.string.P_ACTIVITY_RESTARTED), false);
    }

    public boolean isParkingCountdown() {
        return prefs.getBoolean(resources.getString(R.string.P_PARKING_COUNTDOWN), false);
    }

    public void setWidgetThemeCurrent(int theme) {
        // Stores a style resource id. The write is committed, but the result is not returned.
        editor.putInt(context.getString(R.string.P_WIDGET_THEME_CURRENT), theme);
        editor.commit();
    }

    public int getWidgetThemeCurrent() {
        // Defaults to the light green style id when nothing has been stored.
        return prefs.getInt(context.getString(R.string.P_WIDGET_THEME_CURRENT),
                R.style.Theme_COLReminder_Material_Light_Green);
    }

    public String getVersion() {
        return prefs.getString(resources.getString(R.string.P_VERSION), "");
    }

    public boolean setVersion(String version) {
        editor.putString(resources.getString(R.string.P_VERSION), version);
        return editor.commit();
    }

    public int getVersionCode() {
        // Defaults to 0 when no version code has been stored.
        return prefs.getInt(resources.getString(R.string.P_VERSION_CODE), 0);
    }

    public boolean setVersionCode(int versionCode) {
        editor.putInt(resources.getString(R.string.P_VERSION_CODE), versionCode);
        return editor.commit();
    }

    public boolean isSnoozeTimePicker() {
        // Defaults to true.
        return prefs.getBoolean(resources.getString(R.string.P_SNOOZETIMEPICKER), true);
    }

    /**
     * Return the theme id (R.style.*) of the app theme
     */
    public int getCurrentThemeStyle() {
        return getThemeStyle(context.getString(R.string.P_THEME));
    }

    /**
     * Return the theme id (R.style.*) of the widget theme
     */
    public int getWidgetTheme() {
        return getThemeStyle(context.getString(R.string.P_THEME_WIDGET));
    }

    /**
     * Return the theme id (R.style.*) for the theme stored under the given key
     */
    public int getThemeStyle(String name) {
        // The night status is computed before the stored value is read. Theme 5 ignores it and
        // asks ReminderTools for the system night mode instead.
        int nightModeStatus = getNightModeStatus();
        int themeStyleDefaultValue = 0;
        // When the key was never set, the default theme number is 0 up to Android 9 and 5 from
        // Android 10 on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            themeStyleDefaultValue = 0;
        } else {
            themeStyleDefaultValue = 5;
        }

        int theme = R.style.Theme_COLReminder_Material_Light_Green;
        // The theme number is stored as a string. A non-numeric value makes Integer.valueOf throw
        // out of this method, and a number outside 0 to 5 falls to the light green default.
        int themeValue = Integer.valueOf(prefs.getString(name, String.valueOf(themeStyleDefaultValue)));

        // Themes 0 and 2 are light and turn dark only inside the night window (status 1). Themes
        // 1, 3 and 4 are dark or black and turn light only outside it (status 2). With night mode
        // off (status 0), each keeps its own look. For example, theme 4 with night mode on and the
        // clock outside the window gives status 2 and the plain Light style.
        switch (themeValue) {
            case 0:
                if (nightModeStatus == 1) {
                    theme = R.style.Theme_COLReminder_Material_Dark_Green;
                } else {
                    theme = R.style.Theme_COLReminder_Material_Light_Green;
                }
                break;
            case 1:
                if (nightModeStatus == 2) {
                    theme = R.style.Theme_COLReminder_Material_Light_Green;
                } else {
                    theme = R.style.Theme_COLReminder_Material_Dark_Green;
                }
                break;
            case 2:
                if (nightModeStatus == 1) {
                    theme = R.style.Theme_COLReminder_Material_Dark;
                } else {
                    theme = R.style.Theme_COLReminder_Material_Light;
                }
                break;
            case 3:
                if (nightModeStatus == 2) {
                    theme = R.style.Theme_COLReminder_Material_Light;
                } else {
                    theme = R.style.Theme_COLReminder_Material_Dark;
                }
                break;
            case 4:
                if (nightModeStatus == 2) {
                    theme = R.style.Theme_COLReminder_Material_Light;
                } else {
                    theme = R.style.Theme_COLReminder_Material_Black;
                }
                break;
            case 5:
                if (new ReminderTools(context).isNightMode()) {
                    theme = R.style.Theme_COLReminder_Material_Dark_Green;
                } else {
                    theme = R.style.Theme_COLReminder_Material_Light_Green;
                }
                break;
            default:
                theme = R.style.Theme_COLReminder_Material_Light_Green;
                break;
        }

        return theme;
    }

    /**
     * Get the root background color.
     * @return the resolved color value
     */
    public int getDialogBackgroundColor() {
        int nightModeStatus = getNightModeStatus();
        // Unlike getThemeStyle and getDialogAlertTheme, the unset default here is "0" on every
        // Android version. Themes 0 and 2, and likewise 1 and 3, map to the same pair of dialog
        // colors.
        int theme = Integer.valueOf(prefs.getString(context.getString(R.string.P_THEME), "0"));
        int backgroundColor;

        switch (theme) {
            case 0:
                if (nightModeStatus == 1) {
                    backgroundColor = R.color.material_dark_background_dialog;
                } else {
                    backgroundColor = R.color.material_light_background_dialog;
                }
                break;
            case 1:
                if (nightModeStatus == 2) {
                    backgroundColor = R.color.material_light_background_dialog;
                } else {
                    backgroundColor = R.color.material_dark_background_dialog;
                }
                break;
            case 2:
                if (nightModeStatus == 1) {
                    backgroundColor = R.color.material_dark_background_dialog;
                } else {
                    backgroundColor = R.color.material_light_background_dialog;
                }
                break;
            case 3:
                if (nightModeStatus == 2) {
                    backgroundColor = R.color.material_light_background_dialog;
                } else {
                    backgroundColor = R.color.material_dark_background_dialog;
                }
                break;
            case 4:
                if (nightModeStatus == 2) {
                    backgroundColor = R.color.material_light_background_dialog;
                } else {
                    backgroundColor = android.R.color.black;
                }
                break;
            case 5:
                if (new ReminderTools(context).isNightMode()) {
                    backgroundColor = R.color.material_dark_background_dialog;
                } else {
                    backgroundColor = R.color.material_light_background_dialog;
                }
                break;
            default:
                backgroundColor = R.color.material_light_background_dialog;
                break;
        }

        // Resolves the chosen color resource id against the context's theme and returns the ARGB
        // value rather than the id.
        return resources.getColor(backgroundColor, context.getTheme());
    }

    public int getDialogTheme() {
        int nightModeStatus = getNightModeStatus();
        int dialogTheme;
        // The unset default here is also "0" on every version. Theme 5 maps to the plain Dark and
        // Light dialog styles, while getThemeStyle maps it to the green variants.
        int theme = Integer.valueOf(prefs.getString(context.getString(R.string.P_THEME), "0"));

        switch (theme) {
            case 0:
                if (nightModeStatus == 1) {
                    dialogTheme = R.style.Theme_COLDialog_Material_Dark_Green;
                } else {
                    dialogTheme = R.style.Theme_COLDialog_Material_Light_Green;
                }
                break;
            case 1:
                if (nightModeStatus == 2) {
                    dialogTheme = R.style.Theme_COLDialog_Material_Light_Green;
                } else {
                    dialogTheme = R.style.Theme_COLDialog_Material_Dark_Green;
                }
                break;
            case 2:
                if (nightModeStatus == 1) {
                    dialogTheme = R.style.Theme_COLDialog_Material_Dark;
                } else {
                    dialogTheme = R.style.Theme_COLDialog_Material_Light;
                }
                break;
            case 3:
                if (nightModeStatus == 2) {
                    dialogTheme = R.style.Theme_COLDialog_Material_Light;
                } else {
                    dialogTheme = R.style.Theme_COLDialog_Material_Dark;
                }
                break;
            case 4:
                if (nightModeStatus == 2) {
                    dialogTheme = R.style.Theme_COLDialog_Material_Light;
                } else {
                    dialogTheme = R.style.Theme_COLDialog_Material_Black;
                }
                break;
            case 5:
                if (new ReminderTools(context).isNightMode()) {
                    dialogTheme = R.style.Theme_COLDialog_Material_Dark;
                } else {
                    dialogTheme = R.style.Theme_COLDialog_Material_Light;
                }
                break;
            default:
                dialogTheme = R.style.Theme_COLDialog_Material_Light_Green;
                break;
        }

        return dialogTheme;
    }

    public int getDialogAlertTheme() {
        int nightModeStatus = getNightModeStatus();
        int themeStyleDefaultValue = 0;

        // Same SDK-dependent default as getThemeStyle: 0 up to Android 9 and 5 from Android 10.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            themeStyleDefaultValue = 0;
        } else {
            themeStyleDefaultValue = 5;
        }

        String theme = prefs.getString(context.getString(R.string.P_THEME), String.valueOf(themeStyleDefaultValue));
        int dialogTheme;

        if (theme == null) {
            Logger.e(TAG, "Theme String was null in getThemeDialogAlert()! Return default theme.");
            return R.style.Theme_COLReminder_Material_Light_Dialog_Alert;
        }

        // The same light/dark switching as getThemeStyle, applied to the alert dialog styles.
        // Themes 0 to 3 all share the plain dark and light alert styles, and only theme 4 has a
        // black variant.
        switch (Integer.parseInt(theme)) {
            case 0:
                if (nightModeStatus == 1) {
                    dialogTheme = R.style.Theme_COLReminder_Material_Dark_Dialog_Alert;
                } else {
                    dialogTheme = R.style.Theme_COLReminder_Material_Light_Dialog_Alert;
                }
                break;
            case 1:
                if (nightModeStatus == 2) {
                    dialogTheme = R.style.Theme_COLReminder_Material_Light_Dialog_Alert;
                } else {
                    dialogTheme = R.style.Theme_COLReminder_Material_Dark_Dialog_Alert;
                }
                break;
            case 2:
                if (nightModeStatus == 1) {
                    dialogTheme = R.style.Theme_COLReminder_Material_Dark_Dialog_Alert;
                } else {
                    dialogTheme = R.style.Theme_COLReminder_Material_Light_Dialog_Alert;
                }
                break;
            case 3:
                if (nightModeStatus == 2) {
                    dialogTheme = R.style.Theme_COLReminder_Material_Light_Dialog_Alert;
                } else {
                    dialogTheme = R.style.Theme_COLReminder_Material_Dark_Dialog_Alert;
                }
                break;
            case 4:
                if (nightModeStatus == 2) {
                    dialogTheme = R.style.Theme_COLReminder_Material_Light_Dialog_Alert;
                } else {
                    dialogTheme = R.style.Theme_COLReminder_Material_Black_Dialog_Alert;
                }
                break;
            case 5:
                if (new ReminderTools(context).isNightMode()) {
                    dialogTheme = R.style.Theme_COLReminder_Material_Dark_Dialog_Alert;
                } else {
                    dialogTheme = R.style.Theme_COLReminder_Material_Light_Dialog_Alert;
                }
                break;
            default:
                dialogTheme = R.style.Theme_COLReminder_Material_Light_Dialog_Alert;
                break;
        }

        return dialogTheme;
    }

    public int getVibration(int prio) {
        String vibration = "";
        switch (prio) {
            case 0:
                vibration = resources.getString(R.string.P_VIBRATION);
                break;
            case 1:
                vibration = resources.getString(R.string.P_PRIO1_VIBRATION);
                break;
            case 2:
                vibration = resources.getString(R.string.P_PRIO2_VIBRATION);
                break;
            case 3:
                vibration = resources.getString(R.string.P_PRIO3_VIBRATION);
                break;
            default:
                break;
        }

        // The vibration choice is stored as a string index and defaults to "0". A non-numeric
        // value throws NumberFormatException from parseInt.
        return Integer.parseInt(prefs.getString(vibration, "0"));
    }

    public String getVibrationText(int prio) {
        // Uses getVibration's number directly as an index into the vibrate array. A stored number
        // outside that array's bounds throws ArrayIndexOutOfBoundsException.
        return resources.getStringArray(R.array.vibrate)[getVibration(prio)];
    }

    public boolean isVibrationEnabled(int priority) {
        // Defaults to true; the key comes from getVibrationKey for priorities 0 to 3.
        return prefs.getBoolean(getVibrationKey(priority), true);
    }

    public boolean setVibrationEnabled(int priority, boolean value) {
        return editor.putBoolean(getVibrationKey(priority), value).commit();
    }

    public boolean isVibrationPattern(int priority) {
        // Pattern keys are built from a literal prefix plus the priority number. For example,
        // priority 2 reads "preference_vibration_pattern_2".
        return prefs.getBoolean("preference_vibration_pattern_" + priority, false);
    }

    /**
     * patternEnum 0 reads the repeat count, 1 the pulse length and 2 the pause; any other value
     * returns -1. The unset defaults here are 1000, 100 and 100. getVibrationPattern uses 100 for
     * each, and getVibrationPatternDescription uses 5, 1000 and 1000.
     */
    public int getVibrationPatternValue(int priority, int patternEnum) {
        int vibrationPattern = -1;
        switch (patternEnum) {
            default:
                break;
            case 0:
                try {
                    vibrationPattern = prefs.getInt("preference_vibration_pattern_repeat_count_" + priority, 1000);
                } catch (NumberFormatException e) {
                    vibrationPattern = 1000;
                }
                break;
            case 1:
                try {
                    vibrationPattern = prefs.getInt("preference_vibration_pattern_length_" + priority, 100);
                } catch (NumberFormatException e) {
                    vibrationPattern = 100;
                }
                break;
            case 2:
                try {
                    vibrationPattern = prefs.getInt("preference_vibration_pattern_pause_" + priority, 100);
                } catch (NumberFormatException e) {
                    vibrationPattern = 100;
                }
                break;
        }

        return vibrationPattern;
    }

    /**
     * An unmatched patternEnum puts nothing but still commits, which writes any edits pending on
     * the shared editor.
     */
    public boolean setVibrationPattern(int priority, int patternEnum, int value) {

        switch (patternEnum) {
            case 0:
                editor.putInt("preference_vibration_pattern_repeat_count_" + priority, value);
                break;
            case 1:
                editor.putInt("preference_vibration_pattern_length_" + priority, value);
                break;
            case 2:
                editor.putInt("preference_vibration_pattern_pause_" + priority, value);
                break;
        }

        return editor.commit();
    }

    /**
     * Stores 0 in all three values, which getVibrationPattern reads as "no custom pattern" and
     * answers with null.
     */
    public boolean resetVibrationPattern(int priority) {
        editor.putInt("preference_vibration_pattern_repeat_count_" + priority, 0);
        editor.putInt("preference_vibration_pattern_length_" + priority, 0);
        editor.putInt("preference_vibration_pattern_pause_" + priority, 0);

        return editor.commit();
    }

    public long[] getVibrationPattern(int priority) {
        long[] vibrationPattern;
        int repeatCount = prefs.getInt("preference_vibration_pattern_repeat_count_" + priority, 100);
        int length = prefs.getInt("preference_vibration_pattern_length_" + priority, 100);
        int pause = prefs.getInt("preference_vibration_pattern_pause_" + priority, 100);

        // All three values being 0 is the reset marker from resetVibrationPattern. Any other mix,
        // such as a repeat count of 0 with a nonzero length, builds the single-entry array {0}.
        if (repeatCount == 0 && length == 0 && pause == 0) {
            vibrationPattern = null;
        } else {
            // The array has the delay-on-off layout used by Android vibration patterns: one
            // leading delay of 0, then a length/pause pair per repeat. For example, repeat 2,
            // length 300 and pause 100 give {0, 300, 100, 300, 100}. With nothing stored, the
            // defaults give 201 entries.
            vibrationPattern = new long[(repeatCount * 2) + 1];
            vibrationPattern[0] = 0;
            for (int i = 1; i <= (repeatCount * 2); i += 2) {
                vibrationPattern[i] = length;
                vibrationPattern[i + 1] = pause;
            }
        }

        return vibrationPattern;
    }

    public String getVibrationPatternDescription(int priority) {
        String description = "";

        int repeatCount = prefs.getInt("preference_vibration_pattern_repeat_count_" + priority, 5);
        int length = prefs.getInt("preference_vibration_pattern_length_" + priority, 1000);
        int pause = prefs.getInt("preference_vibration_pattern_pause_" + priority, 1000);

        // For example, with nothing stored this reads "5 x 1000 ms" followed by the localized
        // length word, then "/ 1000 ms" and the localized pause word.
        description = repeatCount + " x " + length + " ms " + context.getString(R.string.length) + " / " + pause + " ms " + context.getString(R.string.pause);

        return description;
    }

    public String getAccountMail() {
        return prefs.getString(context.getString(R.string.P_ACCOUNT_MAIL), "");
    }

    public boolean setAccountMail(String newMail) {
        editor.putString(context.getString(R.string.P_ACCOUNT_MAIL), newMail);
        return editor.commit();
    }

    public boolean isDebug() {
        return prefs.getBoolean(context.getString(R.string.P_DEBUG), false);
    }

    public boolean setDropboxKey(String key) {
        editor.putString(context.getString(R.string.P_DROPBOX_KEY), key);
        return editor.commit();
    }

    public String getDropboxKey() {
        // Returns null rather than an empty string while no key is stored, and again after
        // clearDropboxKey.
        return prefs.getString(context.getString(R.string.P_DROPBOX_KEY), null);
    }

    public boolean clearDropboxKey() {
        editor.remove(context.getString(R.string.P_DROPBOX_KEY));
        return editor.commit();
    }

    public boolean isDropboxEnabled() {
        return prefs.getBoolean(context.getString(R.string.P_DROPBOX_ENABLED), false);
    }

    public boolean isUseAlarmClock() {
        return prefs.getBoolean(context.getString(R.string.P_USE_ALARM_CLOCK), true);
    }

    public boolean isGoogleDriveEnabled() {
        return prefs.getBoolean(context.getString(R.string.P_GOOGLE_DRIVE_ENABLED), false);
    }

    public boolean isSubscription() {
        return prefs.getBoolean(context.getString(R.string.P_SUBSCRIPTION), false);
    }

    public boolean setSubscription(boolean value) {
        editor.putBoolean(context.getString(R.string.P_SUBSCRIPTION), value);
        return editor.commit();
    }

    public int getStartDayOfWeek() {
        // The first day of the week is stored as a string defaulting to "0", and Integer.valueOf
        // throws on non-numeric text.
        return Integer.valueOf(prefs.getString(context.getString(R.string.P_START_DAY_OF_WEEK), "0"));
    }

    public boolean isAutomaticBackup() {
        return prefs.getBoolean(context.getString(R.string.P_AUTOMATIC_BACKUP), false);
    }

    /**
     * Uses apply, so the write happens in the background and no result is reported.
     */
    public void setGoogleDriveEnabled(boolean status) {
        editor.putBoolean(context.getString(R.string.P_GOOGLE_DRIVE_ENABLED), status);
        editor.apply();
    }

    /**
     * Type 0 reads the local backup flag and type 2 the online one. Every other type reports false
     * without reading anything.
     */
    public boolean isDataChangedBackup(int type) {
        switch (type) {
            case 0:
                return prefs.getBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP), false);
            case 2:
                return prefs.getBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP_ONLINE), false);
            default:
                return false;
        }
    }

    /**
     * When changed is true and Drive is enabled, automatic upload is on and the upload frequency
     * is "0", an upload is started at once. After that, both the local and the online changed
     * flags are set to the same value. With the default frequency "60", no immediate upload
     * happens and only the flags are written.
     */
    public void setDataChangedBackup(boolean changed) {
        // A second instance reads the same preferences file. It sees only committed values, not
        // edits still pending on this instance's editor.
        ReminderPreferences preferences = new ReminderPreferences(context);

        if (preferences.isGoogleDriveEnabled() && preferences.isAutomaticUpload()
                && preferences.getAutomaticUploadFrequency().equals("0") && changed) {
            new ReminderTools(context).uploadBackup(0);
        }

        editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP), changed);
        editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP_ONLINE), changed);
        editor.commit();
    }

    /**
     * Sets one flag instead of both: 0 the local one and 2 the online one. Any other type logs a
     * warning and returns before committing.
     */
    public void setDataChangedForType(boolean changed, int type) {
        switch (type) {
            case 0:
                editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP), changed);
                break;
            case 2:
                editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP_ONLINE), changed);
                break;
            default:
                Logger.w(TAG, "Not supported type - " + type);
                return;
        }

        editor.commit();
    }

    public void setClearAppDataFolder(boolean value) {
        // These flags use literal keys instead of resource strings, and each write is committed at
        // once.
        editor.putBoolean("shouldClearAppDataFolder", value);
        editor.commit();
    }

    public boolean isClearAppDataFolder() {
        return prefs.getBoolean("shouldClearAppDataFolder", false);
    }

    public void setBackupRestored(boolean value) {
        editor.putBoolean("backupRestored", value);
        editor.commit();
    }

    public void setRescheduleRemindersOnStart(boolean value) {
        editor.putBoolean("rescheduleRemindersOnStart", value);
        editor.commit();
    }

    /**
     * Both automatic-upload setters use apply and return nothing. Their getters default to true.
     */
    public void setAutomaticUpload(boolean value) {
        editor.putBoolean(context.getString(R.string.P_AUTOMATIC_UPLOAD), value);
        editor.apply();
    }

    public void setAutomaticUploadOnlyWlan(boolean value) {
        editor.putBoolean(context.getString(R.string.P_AUTOMATIC_UPLOAD_ONLY_WLAN), value);
        editor.apply();
    }

    public boolean isAutomaticUpload() {
        return prefs.getBoolean(context.getString(R.string.P_AUTOMATIC_UPLOAD), true);
    }

    public boolean isAutomaticUploadOnlyWlan() {
        return prefs.getBoolean(context.getString(R.string.P_AUTOMATIC_UPLOAD_ONLY_WLAN), true);
    }

    public String getAutomaticUploadFrequency() {
        // The frequency is kept as a string. setDataChangedBackup treats "0" as "upload on every
        // data change".
        return prefs.getString(context.getString(R.string.P_AUTOMATIC_UPLOAD_FREQUENCY), "60");
    }

    public boolean isTimeFormat24h() {
        // While no choice is stored, the 24-hour setting follows the system clock format.
        return prefs.getBoolean(context.getString(R.string.P_TIME_FORMAT), DateFormat.is24HourFormat(context));
    }

    /**
     * The value "System", which is also the default, gives the platform's date format for the
     * context. Any other value is applied as a SimpleDateFormat pattern, and an invalid pattern
     * makes applyPattern throw IllegalArgumentException.
     */
    public SimpleDateFormat getDateFormat() {
        String dateFormat = prefs.getString(context.getString(R.string.P_DATE_FORMAT), "System");
        if (dateFormat.equals("System")) {
            return (SimpleDateFormat) DateFormat.getDateFormat(context);
        }

        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern(dateFormat);
        return format;
    }

    /**
     * Only the first character of the stored string is used; for example, "@@" gives '@'. An empty
     * string falls back to '#'.
     */
    public char getLabelChar() {
        String labelChar = "#";

        labelChar = prefs.getString(context.getString(R.string.P_LABEL_CHAR), "#");
        if (labelChar.length() == 0) {
            return '#';
        } else {
            return labelChar.charAt(0);
        }
    }

    public boolean isGroupNotifications() {
        return prefs.getBoolean(context.getString(R.string.P_GROUP_NOTIFICATIONS), false);
    }

    public boolean isBundleNotifications() {
        return prefs.getBoolean(context.getString(R.string.P_BUNDLE_NOTIFICATIONS), false);
    }

    public boolean isNotificationShowRepeatAndPriority() {
        return prefs.getBoolean(context.getString(R.string.P_NOTIFICATION_SHOW_REPEAT_AND_PRIORITY), false);
    }

    public String getFcmId() {
        return prefs.getString(context.getString(R.string.P_FCM_ID), "");
    }

    public boolean setFcmId(String id) {
        editor.putString(context.getString(R.string.P_FCM_ID), id);
        return editor.commit();
    }

    public boolean isKeyboardPopup() {
        return prefs.getBoolean(resources.getString(R.string.P_KEYBOARD_POPUP), true);
    }

    public boolean isFirstRun() {
        return prefs.getBoolean(context.getString(R.string.P_FIRST_RUN), true);
    }

    public void setFirstRun(boolean value) {
        editor.putBoolean(context.getString(R.string.P_FIRST_RUN), value);
        editor.apply();
    }

    public boolean isBirthdayPrealarm() {
        return prefs.getBoolean(context.getString(R.string.P_BIRTHDAY_PREALARM), false);
    }

    public int getHistorySort() {
        // The history sort is a plain int defaulting to 0.
        return prefs.getInt(resources.getString(R.string.P_HISTORY_SORT), 0);
    }

    public boolean setHistorySort(int value) {
        editor.putInt(resources.getString(R.string.P_HISTORY_SORT), value);
        return editor.commit();
    }

    /**
     * Each stored category value is found in categories_values and replaced by the label at the
     * same index in categoriesArray, with labels joined by ", ". For example, {"0", "2"} gives the
     * labels at positions 0 and 2. The order follows the set's iteration order, and a null
     * argument uses the stored selection.
     */
    public String getWidgetCategoriesAsString(Set<String> categoriesToShowAr) {
        StringBuilder builder = new StringBuilder();
        String[] categories = this.context.getResources().getStringArray(R.array.categories_values);
        String[] categoriesText = this.context.getResources().getStringArray(R.array.categoriesArray);
        List categoriesList = java.util.Arrays.asList(categories);
        if (categoriesToShowAr == null) {
            categoriesToShowAr = getWidgetCategoriesToShow();
        }

        for (String item : categoriesToShowAr) {
            try {
                // A value missing from categories_values gives index -1. Reading the label then
                // throws; the exception is logged and the value is skipped, so the remaining
                // labels are still joined.
                int index = categoriesList.indexOf(item);
                String label = categoriesText[index];
                if (builder.length() > 0) {
                    builder.append(", ");
                }

                builder.append(label);
            } catch (Exception e) {
                Logger.e(TAG, "Can't find the selected category in getWidgetCategoriesToShowAsString");
                Logger.e(TAG, Log.getStackTraceString(e));
            }
        }

        return builder.toString();
    }

    public Set<String> getWidgetCategoriesToShow() {
        Set<String> set = new java.util.HashSet<String>();
        set.add("0");
        set.add("1");
        set.add("2");
        set.add("5");

        // The default selection is "0", "1", "2" and "5". The set returned by getStringSet must
        // not be modified by callers, as the platform documents.
        return prefs.getStringSet(context.getString(R.string.P_WIDGET_AR_TYPES_TO_SHOW), set);
    }

    public int getWidgetTransparency() {
        // Widget transparency is stored as a plain int and defaults to 0.
        return prefs.getInt(resources.getString(R.string.P_WIDGET_TRANSPARENCY), 0);
    }

    public boolean setWidgetTransparency(int value) {
        return editor.putInt(resources.getString(R.string.P_WIDGET_TRANSPARENCY), value).commit();
    }

    public boolean isWidgetShowCategoryIcons() {
        return prefs.getBoolean(context.getString(R.string.P_WIDGET_AR_SHOW_CATEGORY_ICONS), true);
    }

    public boolean isShowBackupWarning() {
        return prefs.getBoolean("showBackupWarning", true);
    }

    public void setShowBackupWarning(boolean value) {
        editor.putBoolean("showBackupWarning", value);
        editor.commit();
    }

    public long getBirthdayDefaultReminderTime() {
        // The default is the moment of the call, so an unset reminder time moves with each read.
        return prefs.getLong(context.getString(R.string.P_BIRTHDAY_DEFAULT_REMINDER_TIME), Calendar.getInstance().getTimeInMillis());
    }

    public boolean setBirthdayDefaultReminderTime(long time) {
        editor.putLong(context.getString(R.string.P_BIRTHDAY_DEFAULT_REMINDER_TIME), time);
        return editor.commit();
    }

    public int getBirthdayDaysBefore() {
        // Defaults to 7 days.
        return prefs.getInt(context.getString(R.string.P_BIRTHDAY_HOW_MANY_DAYS_BEFORE), 7);
    }

    public boolean setBirthdayDaysBefore(int value) {
        editor.putInt(context.getString(R.string.P_BIRTHDAY_HOW_MANY_DAYS_BEFORE), value);
        return editor.commit();
    }

    /**
     * The flag and its start time are written in one commit. Stopping stores 0 as the start time,
     * which isRescheduleRunning also reads as "not running".
     */
    public boolean setRescheduleAllAlarmsRunning(boolean running) {
        editor.putBoolean(context.getString(R.string.P_RESCHEDULE_ALL_ALARMS_RUNNING), running);
        long time = running ? Calendar.getInstance().getTimeInMillis() : 0;
        editor.putLong(context.getString(R.string.P_RESCHEDULE_ALL_ALARMS_RUNNING_START_TIME), time);
        return editor.commit();
    }

    /**
     * The running flag only counts for five whole minutes after the start time. Because the
     * division truncates, 5 minutes 59 seconds gives 5, which is still running, while 6 minutes
     * gives 6, which is treated as finished. A missing start time also reports false.
     */
    public boolean isRescheduleRunning() {
        boolean running = prefs.getBoolean(context.getString(R.string.P_RESCHEDULE_ALL_ALARMS_RUNNING), false);

        if (running) {
            long startTime = prefs.getLong(context.getString(R.string.P_RESCHEDULE_ALL_ALARMS_RUNNING_START_TIME), 0);

            if (startTime == 0) {
                Logger.w(TAG, "No start time for reschedule all alarms");
                return false;
            }

            long diffMinutes = (Calendar.getInstance().getTimeInMillis() - startTime) / DateUtils.MINUTE_IN_MILLIS;
            if (diffMinutes > 5) {
                Logger.w(TAG, "Diff Minutes is " + diffMinutes + ", returning false!");
                return false;
            }

            Logger.d(TAG, "Reschedule seems still running or the 5 minutes are not up yet!");
            return true;
        } else {
            Logger.d(TAG, "Reschedule is not running anymore. Seems all is working fine.");
            return false;
        }
    }

    /**
     * -1 stands for "no value". An oldValue of -1 adds newValue, a newValue of -1 removes
     * oldValue, and two real values replace one with the other. Adding or replacing with a value
     * already in the list returns -1 without writing. Otherwise the method returns 1 or 0 for the
     * commit result. For example, priority 0 with the defaults, replacing 15 with 20, stores
     * "5,10,20,30,45,60".
     */
    public int updateSpinnerMinutes(int prio, int oldValue, int newValue) {
        ArrayList<Integer> list = getSpinnerMinutes(prio);
        if (oldValue == -1) {
            if (list.contains(newValue)) {
                return -1;
            } else {
                list.add(newValue);
            }
        }

        if (newValue == -1) {
            int index = list.indexOf(oldValue);
            // The index is looked up first so that remove(int) removes by position. oldValue must
            // be in the list, because an index of -1 makes remove throw.
            list.remove(index);
        }

        if (oldValue != -1 && newValue != -1) {
            if (list.contains(newValue)) {
                return -1;
            }

            // When replacing, oldValue must also be present; set throws for an index of -1.
            int index = list.indexOf(oldValue);
            list.set(index, newValue);
        }

        String minutes = joinList(list);
        String key = "";
        // Only priorities 0 to 2 have a spinner-minutes key to write to.
        switch (prio) {
            case 0:
                key = resources.getString(R.string.P_MISC_SPINNER_MINUTES);
                break;
            case 1:
                key = resources.getString(R.string.P_PARKING_SPINNER_MINUTES);
                break;
            case 2:
                key = resources.getString(R.string.P_PHONE_SPINNER_MINUTES);
                break;
            default:
                break;
        }

        editor.putString(key, minutes);

        if (editor.commit()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Priority 1 has its own key and default list; priority 2 and the misc key share the other
     * default. Entries that are not whole numbers are skipped, and the result is sorted ascending.
     * For example, "15,abc,5" gives [5, 15].
     */
    public ArrayList<Integer> getSpinnerMinutes(int prio) {
        ArrayList<Integer> mins = new ArrayList<Integer>();
        String key = "";
        String defaultValue = "5,10,15,30,45,60";
        switch (prio) {
            case 1:
                key = resources.getString(R.string.P_PARKING_SPINNER_MINUTES);
                defaultValue = "30,45,60,90,120,180";
                break;
            case 2:
                key = resources.getString(R.string.P_PHONE_SPINNER_MINUTES);
                break;
            case 0:
            default:
                key = resources.getString(R.string.P_MISC_SPINNER_MINUTES);
                break;
        }

        String savedMinutes = prefs.getString(key, defaultValue);
        String[] minutes = savedMinutes.split(",");

        for (String min : minutes) {
            try {
                int minute = Integer.parseInt(min);
                mins.add(minute);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        }

        java.util.Collections.sort(mins);

        return mins;
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered as well, then joins it with
     * commas and no trailing one. For example, [30, 5] gives "5,30".
     */
    private String joinList(ArrayList<Integer> list) {
        StringBuilder builder = new StringBuilder();
        java.util.Collections.sort(list);

        int i = 0;
        for (int item : list) {
            builder.append(item);
            i++;

            if (i < list.size()) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    public boolean isShowOldTimePicker() {
        return prefs.getBoolean(context.getString(R.string.P_SHOW_OLD_TIME_PICKER), false);
    }

    public boolean isShowNativeCalendarPicker() {
        return prefs.getBoolean(context.getString(R.string.P_SHOW_NATIVE_CALENDAR_PICKER), false);
    }

    public boolean isShowOldCalendarPicker() {
        return prefs.getBoolean(context.getString(R.string.P_SHOW_OLD_CALENDAR_PICKER), false);
    }

    public boolean isShowIranCalendarPicker() {
        return prefs.getBoolean(context.getString(R.string.P_SHOW_IRAN_CALENDAR_PICKER), false);
    }

    public boolean isWidgetShowOnlyToday() {
        return prefs.getBoolean(context.getString(R.string.P_WIDGET_AR_ONLY_TODAY), false);
    }

    public Set<String> getCalendarConflictSelectedCalendars() {
        // The default is an empty set when no calendars have been selected.
        return prefs.getStringSet(context.getString(R.string.P_CALENDAR_EVENTS_CONFLICT_SELECTED_CALENDARS), new HashSet<String>(0));
    }

    public boolean setShowCalendarEventsConflict(boolean value) {
        editor.putBoolean(context.getString(R.string.P_SHOW_CALENDAR_EVENTS_CONFLICT), value);
        return editor.commit();
    }

    public boolean isShowCalendarEventsConflict() {
        return prefs.getBoolean(context.getString(R.string.P_SHOW_CALENDAR_EVENTS_CONFLICT), true);
    }

    /**
     * Spinner positions 1 to 4 each have their own stored value, with defaults 10, 30, 60 and
     * 1440. Any other position returns 10 without reading anything.
     */
    public int getWearSnoozeTime(int type) {
        switch (type) {
            default:
                return 10;
            case 1:
                return prefs.getInt(resources.getString(R.string.P_SNOOZE_TIME_WEAR_1), 10);
            case 2:
                return prefs.getInt(resources.getString(R.string.P_SNOOZE_TIME_WEAR_2), 30);
            case 3:
                return prefs.getInt(resources.getString(R.string.P_SNOOZE_TIME_WEAR_3), 60);
            case 4:
                return prefs.getInt(resources.getString(R.string.P_SNOOZE_TIME_WEAR_4), 1440);
        }
    }

    /**
     * Only positions 1 to 4 are written. Any other position commits nothing and returns false.
     */
    public boolean setWearSnoozeTime(int spinnerPosition, int value) {
        boolean success = false;
        switch (spinnerPosition) {
            case 1:
                success = editor.putInt(resources.getString(R.string.P_SNOOZE_TIME_WEAR_1), value).commit();
                break;
            case 2:
                success = editor.putInt(resources.getString(R.string.P_SNOOZE_TIME_WEAR_2), value).commit();
                break;
            case 3:
                success = editor.putInt(resources.getString(R.string.P_SNOOZE_TIME_WEAR_3), value).commit();
                break;
            case 4:
                success = editor.putInt(resources.getString(R.string.P_SNOOZE_TIME_WEAR_4), value).commit();
                break;
        }

        return success;
    }

    public boolean isWidgetShowPrio() {
        return prefs.getBoolean(context.getString(R.string.P_WIDGET_AR_SHOW_PRIO), true);
    }

    public boolean isShortcutIcon() {
        // Reads the flag twice: once for the debug log and once for the result.
        Logger.d(TAG, "IsShortCutIcon Active: " + prefs.getBoolean(resources.getString(R.string.P_SHORTCUTICON), false));
        return prefs.getBoolean(resources.getString(R.string.P_SHORTCUTICON), false);
    }

    public boolean isWidgetShowToolbar() {
        return prefs.getBoolean(context.getString(R.string.P_WIDGET_SHOW_TOOLBAR), true);
    }

    public boolean isAlarmListSortDescending() {
        return prefs.getBoolean(context.getString(R.string.P_ALARM_LIST_DIALOG_SORT_DESCENDING), false);
    }

    /**
     * What the DashClock extension lists: "0" overdue, "1" active, "2" due today.
     */
    public String getDashClockDisplay() {
        return prefs.getString("pref_dashClockDisplay", "0");
    }

    /**
     * Each font type reads its own key with its own default, and any type not listed returns 11.
     * The catch blocks fall back to the same default as the unset key.
     */
    public int getFontSize(int fontType) {
        switch (fontType) {
            default:
                return 11;
            case 7:
                try {
                    return prefs.getInt(resources.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_NOTE), 18);
                } catch (NumberFormatException e) {
                    return 18;
                }
            case 8:
                try {
                    return prefs.getInt(resources.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_DATETIME), 12);
                } catch (NumberFormatException e) {
                    return 12;
                }
            case 0:
                try {
                    return prefs.getInt(resources.getString(R.string.P_FONTSIZE_WIDGET_HEADER), 11);
                } catch (NumberFormatException e) {
                    return 11;
                }
            case 1:
                try {
                    return prefs.getInt(resources.getString(R.string.P_FONTSIZE_WIDGET_TEXT), 11);
                } catch (NumberFormatException e) {
                    return 11;
                }
            case 2:
                try {
                    return prefs.getInt(resources.getString(R.string.P_FONTSIZE_WIDGET_DATE_TIME), 8);
                } catch (NumberFormatException e) {
                    return 8;
                }
            case 9:
                try {
                    int fontSize = prefs.getInt(resources.getString(R.string.P_FONTSIZE_DIALOG_SNOOZE_TITLE), 20);
                    // A stored snooze-title size below 8 is raised to 8, and the 8 is written
                    // back, so the next read no longer needs the clamp. For example, a stored 6 is
                    // saved and returned as 8.
                    if (fontSize < 8) {
                        editor.putInt(resources.getString(R.string.P_FONTSIZE_DIALOG_SNOOZE_TITLE), 8);
                        editor.commit();
                        return 8;
                    }
                    return fontSize;
                } catch (NumberFormatException e) {
                    return 20;
                }
            case 3:
                int fontSize1 = 16;
                try {
                    fontSize1 = prefs.getInt(resources.getString(R.string.P_FONTSIZE_DIALOG_TYPE), 16);
                } catch (NumberFormatException e) {
                    // keep the default size
                }

                return fontSize1;
            case 4:
                try {
                    return prefs.getInt(resources.getString(R.string.P_FONTSIZE_DIALOG_DATE_TIME), 12);
                } catch (NumberFormatException e) {
                    return 12;
                }
            case 5:
                try {
                    return prefs.getInt(resources.getString(R.string.P_FONTSIZE_DIALOG_REPEAT), 12);
                } catch (NumberFormatException e) {
                    return 12;
                }
            case 6:
                try {
                    return prefs.getInt(resources.getString(R.string.P_FONTSIZE_DIALOG_REMINDERTEXT), 18);
                } catch (NumberFormatException e) {
                    return 18;
                }
        }
    }

    /**
     * Set the font size for a font type.
     *
     * @param fontType 0 to 8, other values change nothing
     * @param size     the size to set
     */
    public boolean setFontSize(int fontType, int size) {
        // An unmatched font type puts nothing, but the commit still runs and writes any edits
        // pending on the shared editor.
        switch (fontType) {
            default:
                break;
            case 7:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_NOTE), size);
                break;
            case 8:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_DATETIME), size);
                break;
            case 0:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_WIDGET_HEADER), size);
                break;
            case 1:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_WIDGET_TEXT), size);
                break;
            case 2:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_WIDGET_DATE_TIME), size);
                break;
            case 3:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_DIALOG_TYPE), size);
                break;
            case 4:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_DIALOG_DATE_TIME), size);
                break;
            case 5:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_DIALOG_REPEAT), size);
                break;
            case 6:
                editor.putInt(resources.getString(R.string.P_FONTSIZE_DIALOG_REMINDERTEXT), size);
                break;
        }

        return editor.commit();
    }

    /**
     * Three theme colors are resolved first as fallbacks: the primary text color, the small list
     * text color and the note text color. Font types 7, 8 and 10 return the stored override or
     * their matching theme color, and every other type returns the primary color. If a color
     * cannot be read, getColor falls back to -1, which as an ARGB int is opaque white.
     */
    public int getFontColor(int fontType) {
        TypedValue value = new TypedValue();
        int foreground = 0;
        int foregroundSmall = 0;
        int noteTextColor = 0;

        try {
            if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
                TypedArray arr = context.obtainStyledAttributes(value.data, new int[]{android.R.attr.textColorPrimary});
                foreground = arr.getColor(0, -1);
                arr.recycle();
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "getFontTextColor Exception on textColorPrimary", e);
            // If the styled lookup fails, the raw data of the resolved attribute is used as the
            // color instead.
            foreground = value.data;
        }

        try {
            value = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.listViewTextColorSmall, value, true)) {
                TypedArray arr = context.obtainStyledAttributes(value.data, new int[]{R.attr.listViewTextColorSmall});
                foregroundSmall = arr.getColor(0, -1);
                arr.recycle();
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "getFontTextColor Exception on listViewTextColorSmall", e);
            foregroundSmall = value.data;
        }

        try {
            value = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.noteText, value, true)) {
                TypedArray a = context.obtainStyledAttributes(value.data, new int[]{R.attr.noteText});
                noteTextColor = a.getColor(0, -1);
                a.recycle();
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "getFontTextColor Exception on listViewTextColorSmall", e);
            noteTextColor = value.data;
        }

        if (fontType == 7) {
            try {
                return prefs.getInt(resources.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_NOTE), foreground);
            } catch (NumberFormatException e) {
                return foreground;
            }
        } else if (fontType == 8) {
            try {
                return prefs.getInt(resources.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_DATETIME), foregroundSmall);
            } catch (NumberFormatException e) {
                return foregroundSmall;
            }
        } else if (fontType == 10) {
            try {
                return prefs.getInt(resources.getString(R.string.P_FONTCOLOR_REMINDER_TEXT), noteTextColor);
            } catch (NumberFormatException e) {
                return noteTextColor;
            }
        } else {
            return foreground;
        }
    }

    /**
     * Only font types 7, 8 and 10 have color keys. Other types still commit, which writes any
     * pending edits.
     */
    public boolean setFontColor(int fontType, int color) {
        if (fontType == 7) {
            editor.putInt(resources.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_NOTE), color);
        } else if (fontType == 8) {
            editor.putInt(resources.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_DATETIME), color);
        } else if (fontType == 10) {
            editor.putInt(context.getString(R.string.P_FONTCOLOR_REMINDER_TEXT), color);
        }

        return editor.commit();
    }

    /**
     * Only types 7 and 8 keep a typeface. Every other type reports Typeface.NORMAL, which is also
     * the default when nothing is stored.
     */
    public int getFontTypeface(int fontType) {
        int typefaceStyle = Typeface.NORMAL;
        if (fontType == 7) {
            typefaceStyle = prefs.getInt(resources.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_NOTE), typefaceStyle);
        } else if (fontType == 8) {
            typefaceStyle = prefs.getInt(resources.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_DATETIME), typefaceStyle);
        }

        return typefaceStyle;
    }

    /**
     * As with the color setter, other font types write nothing but still commit.
     */
    public boolean setFontTypeface(int fontType, int typeface) {
        if (fontType == 7) {
            editor.putInt(resources.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_NOTE), typeface);
        } else if (fontType == 8) {
            editor.putInt(resources.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_DATETIME), typeface);
        }

        return editor.commit();
    }

    /**
     * Removing the two sizes makes getFontSize return its defaults again: 18 for type 7 and 12 for
     * type 8.
     */
    public boolean resetFontSizeActiveReminders() {
        editor.remove(resources.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_NOTE));
        editor.remove(resources.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_DATETIME));
        return editor.commit();
    }

    /**
     * Types 7 and 8 lose both their color and typeface, type 10 only its color. After that,
     * getFontColor and getFontTypeface fall back to the theme color and NORMAL.
     */
    public boolean resetFontSettings(int fontType) {
        if (fontType == 7) {
            editor.remove(resources.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_NOTE));
            editor.remove(resources.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_NOTE));
        } else if (fontType == 8) {
            editor.remove(resources.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_DATETIME));
            editor.remove(resources.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_DATETIME));
        } else if (fontType == 10) {
            editor.remove(resources.getString(R.string.P_FONTCOLOR_REMINDER_TEXT));
        }

        return editor.commit();
    }

    /**
     * Maps priorities 0 to 3 to the vibration-enabled keys read by isVibrationEnabled and written
     * by setVibrationEnabled.
     */
    private String getVibrationKey(int prio) {
        String vibrationKey = "";
        switch (prio) {
            case 0:
                vibrationKey = resources.getString(R.string.P_VIBRATION_ENABLED);
                break;
            case 1:
                vibrationKey = resources.getString(R.string.P_PRIO1_VIBRATION_ENABLED);
                break;
            case 2:
                vibrationKey = resources.getString(R.string.P_PRIO2_VIBRATION_ENABLED);
                break;
            case 3:
                vibrationKey = resources.getString(R.string.P_PRIO3_VIBRATION_ENABLED);
                break;
            default:
                break;
        }

        return vibrationKey;
    }
}
