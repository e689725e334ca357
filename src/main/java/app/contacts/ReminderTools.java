package app.contacts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.location.Address;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.obvero.reminder.R;
import com.obvero.reminder.location.COLGeoFences;
import com.obvero.reminder.backup.DriveAutomaticBackupService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.common.ReminderNotifier;


import app.common.ColorPalette;
import app.common.ReminderPreferences;
import app.model.ReminderModel;
import app.model.RepeatModel;
import app.reminder.database.ReminderDatabase;
import logging.Logger;
import app.model.Reminder;
import app.common.SettingsState;
import app.reminder.database.PreAlarmDao;
import android.provider.Settings;
import app.dialogs.PermissionInfoDialog;

/**
 * The app's helper for themes, device state and the jobs that many screens share.
 */
public class ReminderTools {

    /**
     * Which of the themes in ReminderPreferences an activity takes.
     */
    public enum ThemeTarget {
        ACTIVITY, DIALOG, DIALOG_ALERT
    }

    /**
     * The language that the settings apply to the app; null means the system's.
     */
    public static Locale defaultLocale;

    private final Context context;

    public ReminderTools(Context context) {
        this.context = context;
    }

    /**
     * Sets the theme that the settings give the activity; call it before setContentView.
     */
    public void applyTheme(Activity activity, ThemeTarget target) {
        ReminderPreferences preferences = new ReminderPreferences(activity);
        switch (target) {
            case DIALOG:
                activity.setTheme(preferences.getDialogTheme());
                break;
            case DIALOG_ALERT:
                activity.setTheme(preferences.getDialogAlertTheme());
                break;
            default:
                activity.setTheme(preferences.getCurrentThemeStyle());
                break;
        }
    }

    /**
     * The colours of the colour pickers.
     */
    public static class MaterialColors {
        public static int[] getMaterialColors(Context context) {
            int[] colors = new int[ColorPalette.COLORS.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Color.parseColor(ColorPalette.COLORS[i]);
            }
            return colors;
        }
    }

    /**
     * Colour of the settings list's icons: half-transparent black on a light theme, else white.
     */
    public int getHalfBlackIfLight() {
        ContextThemeWrapper themed = new ContextThemeWrapper(context, new ReminderPreferences(context).getCurrentThemeStyle());
        TypedValue value = new TypedValue();
        boolean light = themed.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true) && value.data != 0;
        return light ? 0x8A000000 : Color.WHITE;
    }

    /**
     * Background of a selected list row in the theme chosen in the settings.
     */
    public int getBackgroundColor() {
        ContextThemeWrapper themed = new ContextThemeWrapper(context, new ReminderPreferences(context).getCurrentThemeStyle());
        TypedValue value = new TypedValue();
        themed.getTheme().resolveAttribute(R.attr.listItemSelectedColor, value, true);
        return value.resourceId != 0 ? themed.getColor(value.resourceId) : value.data;
    }

    /**
     * A 24 dp icon for a menu or action bar.
     */
    public Drawable createIconForRepeat(IIcon icon, boolean themed) {
        return createIconWithColor(icon, 24, themed);
    }

    /** A colour as stored for labels, e.g. "#F44336". */
    public static String toHexColor(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** Opacity in percent as the two hex digits of a colour's alpha, e.g. 100 gives "ff". */
    public String toAlphaHex(int percent) {
        return String.format(Locale.US, "%02x", Math.round(percent * 255 / 100f));
    }

    /** Whether the separate licence app is installed. */
    public boolean isLicenseAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.obvero.reminder.license", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Redraws the app's widgets, e.g. after their settings changed. */
    public void reloadWidgets(Context context) {
        context.sendBroadcast(new Intent("com.obvero.reminder.action.WIDGET_RELOAD").setPackage(context.getPackageName()));
    }

    public void updateWidgets(Context context) {
        sendWidgetUpdate(context);
    }

    /**
     * Updates the widgets every day when the night mode starts and ends, so they change theme.
     */
    public static void scheduleNightModeWidgetUpdate(Context context, ReminderPreferences preferences) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, nextTimeOfDay(preferences.getNightModeStartTime()), AlarmManager.INTERVAL_DAY, nightModeUpdateIntent(context, 0));
        alarmManager.setRepeating(AlarmManager.RTC, nextTimeOfDay(preferences.getNightModeEndTime()), AlarmManager.INTERVAL_DAY, nightModeUpdateIntent(context, 1));
    }

    public static void cancelNightModeWidgetUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(nightModeUpdateIntent(context, 0));
        alarmManager.cancel(nightModeUpdateIntent(context, 1));
    }

    private static PendingIntent nightModeUpdateIntent(Context context, int requestCode) {
        Intent intent = new Intent("com.obvero.reminder.action.WIDGET_UPDATE").setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | getImmutableFlag());
    }

    /** The next moment, from now on, with the hour and minute of the given time. */
    private static long nextTimeOfDay(long time) {
        Calendar timeOfDay = Calendar.getInstance();
        timeOfDay.setTimeInMillis(time);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DATE, 1);
        }
        return next.getTimeInMillis();
    }

    public boolean isCarMode() {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * True when the system shows its dark (night) theme.
     */
    public boolean isNightMode() {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Starts the automatic Google Drive upload, the work "googleDriveUploadTask" that
     * DriveAutomaticBackupService runs: type 0 uploads once, as soon as the network allows, any
     * other type every "automatic upload frequency" minutes. Only WLAN is used when the settings
     * say so.
     */
    public void uploadBackup(int type) {
        ReminderPreferences preferences = new ReminderPreferences(context);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(preferences.isAutomaticUploadOnlyWlan() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        if (type == 0) {
            workManager.enqueueUniqueWork("googleDriveUploadTask", ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(DriveAutomaticBackupService.class).setConstraints(constraints).build());
        } else {
            long minutes = Long.parseLong(preferences.getAutomaticUploadFrequency());
            workManager.enqueueUniquePeriodicWork("googleDriveUploadTask", ExistingPeriodicWorkPolicy.REPLACE,
                    new PeriodicWorkRequest.Builder(DriveAutomaticBackupService.class, minutes, TimeUnit.MINUTES)
                            .setConstraints(constraints).build());
        }
    }

    /**
     * The dialog that lists the errors of a restore that finished anyway. Its button answers the
     * fragment's PermissionDialogListener under the tag the caller shows it with.
     */
    public static PermissionInfoDialog createRestoreErrorDialog(Fragment fragment, List<String> errors) {
        PermissionInfoDialog dialog = PermissionInfoDialog.newInstance();
        dialog.setTitle(fragment.getString(R.string.dialog_completed_with_errors));
        dialog.setMessage(TextUtils.join("\n", errors));
        dialog.setExtraButtonText(fragment.getString(android.R.string.ok));
        return dialog;
    }

    /**
     * The icon in the given size, in the theme's text colour when themed, else white.
     */
    public IconicsDrawable getIconDrawable(IIcon icon, int sizeDp, boolean themed) {
        return createIconWithColor(icon, sizeDp, themed);
    }

    /**
     * True when the context is an activity that is already destroyed.
     */
    public boolean isActivityDestroyed() {
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }

    /**
     * The folder of a document tree the user picked, for example "Documents/Backup" for
     * "primary:Documents/Backup".
     */
    public static String getBackupLocation(Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        return documentId.substring(documentId.indexOf(':') + 1);
    }

    /**
     * The backup folder on the removable SD card, or "" when there is none.
     */
    public String getBackupFolderPath() {
        File storage = getRemovableStorageDir(1);
        return storage == null ? "" : storage.getAbsolutePath() + FileUtils.ROOT_FOLDER;
    }

    /**
     * The app's cache folders on the external storages (the primary one only when asked), or
     * null when there is none.
     */
    public static List<String> getExternalCacheDirPaths(Context context, boolean includePrimary) {
        List<String> paths = new ArrayList<>();
        File[] dirs = ContextCompat.getExternalCacheDirs(context);
        for (int i = includePrimary ? 0 : 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                paths.add(dirs[i].getAbsolutePath());
            }
        }
        return paths.isEmpty() ? null : paths;
    }

    /**
     * The flag that lets the receiver of a PendingIntent fill in its extras, where the system asks for one.
     */
    public static int getMutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }

    public static int getImmutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * The colour of a reminder type (0 misc, 1 parking, 2 phone, 5 birthday).
     */
    public static int getCategoryColor(Context context, int type) {
        switch (type) {
            case 1:
                return ContextCompat.getColor(context, R.color.category_parking);
            case 2:
                return ContextCompat.getColor(context, R.color.category_phone);
            case 5:
                return ContextCompat.getColor(context, R.color.category_birthday);
            default:
                return ContextCompat.getColor(context, R.color.category_misc);
        }
    }

    /**
     * True once the app is unlocked (the licence flag that the purchase sets).
     */
    public boolean checkLicense() {
        return new ReminderPreferences(context).isLicensed();
    }

    /**
     * Stores the licence that the licence server answered for a PayPal code (licence type 0).
     */
    public void updateLicenseState(boolean licensed) {
        SettingsState.getInstance().setLicense(licensed, 0);
    }

    /**
     * The id the licence server knows this device by: the device's Android id ("" if none).
     */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The number in the text, else the default.
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Stores a new reminder with its pre-alarms and sets its alarms, as the editor saves one.
     */
    public void saveReminderAlarm(ReminderModel reminder, ArrayList<Reminder> preAlarms) {
        ReminderDatabase reminderStore = new ReminderDatabase(context);
        ReminderNotifier notifier = new ReminderNotifier(context);
        long reminderId = reminderStore.insertReminder(reminder);
        reminder.setId((int) reminderId);
        int alarmId = reminderStore.insertIdTableEntry(reminderId, 0);
        reminder.setUid(alarmId);
        notifier.scheduleAlarm(alarmId, reminderId, reminder.getReminderTime(), reminder.getPriority());
        if (!preAlarms.isEmpty()) {
            PreAlarmDao preAlarmStore = new PreAlarmDao(context);
            for (Reminder preAlarm : preAlarms) {
                preAlarm.setGroupId(reminder.getId());
                preAlarm.setRowId((int) preAlarmStore.insertPreAlarm(preAlarm));
                preAlarm.setUserId(reminderStore.insertIdTableEntry(preAlarm.getRowId(), 1));
            }
            notifier.addNextPreAlarm(reminder);
        }
        sendWidgetUpdate(context);
    }

    /**
     * The first day of the week from the settings (Calendar.SUNDAY ...), else the locale's.
     */
    public int getFirstDayOfWeek(Context context) {
        int day = new ReminderPreferences(context).getStartDayOfWeek();
        return day != 0 ? day : Calendar.getInstance().getFirstDayOfWeek();
    }

    /**
     * The background colour of the current theme, under list rows.
     */
    public int getListViewBackgroundColor() {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    /**
     * Reschedules every alarm off the main thread; the result is true when all were set again.
     */
    public static class RescheduleAllTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... contexts) {
            try {
                rescheduleAllAlarms(contexts[0]);
                return true;
            } catch (Exception e) {
                Logger.error("ReminderTools", "Exception on rescheduling all reminders", e);
                return false;
            }
        }
    }

    public void startRescheduleTask() {
        new RescheduleAllTask().execute(context);
    }

    /**
     * Sets the alarms (or geofences), the next pre-alarm and the parking countdown of every active
     * reminder again, as after a boot or a time zone change.
     */
    public static void rescheduleAllAlarms(Context context) {
        ReminderDatabase reminderStore = new ReminderDatabase(context);
        ReminderNotifier notifier = new ReminderNotifier(context);
        for (ReminderModel reminder : reminderStore.getRemindersByType(0, -1)) {
            if (reminder.getLocationAlarmType() > 0) {
                new COLGeoFences(context).addGeofence(reminder);
                continue;
            }
            notifier.scheduleAlarm(reminder.getUid(), reminder.getId(), reminder.getReminderTime(), reminder.getPriority());
            notifier.addNextPreAlarm(reminder);
            int countdownId = reminderStore.getCountDownNotificationId(reminder.getId());
            long minutesLeft = (reminder.getReminderTime() - System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS;
            if (countdownId != -1 && minutesLeft >= 0) {
                notifier.startCountdown(countdownId, reminder.getId(), (int) minutesLeft);
            }
        }
    }

    /**
     * Shows the notification that starts the app (show true) or removes it.
     */
    public static void setAlarmsSilenced(Context context, boolean show) {
        ReminderNotifier notifier = new ReminderNotifier(context);
        if (show) {
            notifier.setShortcutIcon();
        } else {
            notifier.cancelNotification(99999L);
        }
    }

    public static void showAlarmError(ReminderNotifier notifier, Context context, Exception exc) {
        Logger.error("ReminderTools", "Can't set the alarm", exc);
        notifier.showErrorNotification(context.getString(R.string.error_cant_set_alarm), String.valueOf(exc.getMessage()), -1000);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The time from now until the given time (since = false) or from it until now (since = true),
     * in whole days, hours and minutes, e.g. "1 d 2 h 5 m".
     */
    public static String formatDuration(long time, boolean since) {
        long minutes = Math.abs(since ? System.currentTimeMillis() - time : time - System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS;
        StringBuilder text = new StringBuilder();
        if (minutes >= 1440) {
            text.append(minutes / 1440).append(" d ");
        }
        if (minutes >= 60) {
            text.append(minutes % 1440 / 60).append(" h ");
        }
        return text.append(minutes % 60).append(" m").toString();
    }

    public void applyLocale(Context context) {
        Locale locale = new ReminderPreferences(context).getLocale();
        Locale.setDefault(locale);
        defaultLocale = locale;
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * Shows the unread count on the Tesla launcher's icon, when that launcher is installed.
     */
    public void updateTeslaUnreadCount(int count) {
        ContentValues values = new ContentValues();
        values.put("tag", context.getPackageName() + "/com.obvero.reminder.MainActivity");
        values.put("count", count);
        try {
            context.getContentResolver().insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), values);
        } catch (IllegalArgumentException | SecurityException e) {
            // The launcher is not installed
        }
    }

    public String joinLongs(long[] values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            text.append(i > 0 ? ", " : "").append(values[i]);
        }
        return text.toString();
    }

    /**
     * Days from today until the next anniversary of the birthday (0 on the day itself).
     */
    public long getDaysUntil(long birthday) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(DateHelper.startOfDay(today.getTimeInMillis()));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(birthday);
        next.set(Calendar.YEAR, today.get(Calendar.YEAR));
        next.setTimeInMillis(DateHelper.startOfDay(next.getTimeInMillis()));
        if (next.before(today)) {
            next.add(Calendar.YEAR, 1);
        }
        return Math.round((next.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
    }

    public String getBirthdayText(long birthday) {
        long days = getDaysUntil(birthday);
        if (days == 0) {
            return context.getString(R.string.birthday_today);
        }
        if (days == 1) {
            return context.getString(R.string.birthday_tomorrow);
        }
        return context.getString(R.string.birthday_in_days, days);
    }

    /**
     * E.g. "Every 2 days"; weekly repeats add their days, a reminder without repeat gives "".
     */
    public String getRepeatText(RepeatModel repeat, long reminderTime) {
        if (repeat.getFrequency() < 1 || repeat.getFrequency() > 6) {
            return "";
        }
        String[] units = context.getResources().getStringArray(R.array.repeat_units);
        StringBuilder text = new StringBuilder(context.getString(R.string.repeat_every, repeat.getInterval(), units[repeat.getFrequency() - 1]));
        if (repeat.getFrequency() == 4) {
            String[] dayNames = new java.text.DateFormatSymbols().getShortWeekdays();
            boolean[] days = repeat.getDays();
            for (int day = 0; day < 7; day++) {
                if (days[day]) {
                    text.append(' ').append(dayNames[day + 1]);
                }
            }
        }
        return text.toString();
    }

    public IconicsDrawable createIconWithSize(IIcon icon, int sizeDp, int color) {
        return new IconicsDrawable(context).icon(icon).sizeDp(sizeDp).color(color);
    }

    /**
     * The icon of a reminder type, in its category colour (categoryColor), the theme's text colour
     * (themed) or white.
     */
    public IconicsDrawable createCategoryIconWithOptions(int type, int sizeDp, boolean categoryColor, boolean themed) {
        IIcon icon;
        switch (type) {
            case 1:
                icon = CommunityMaterial.Icon.cmd_car;
                break;
            case 2:
                icon = CommunityMaterial.Icon.cmd_cellphone_android;
                break;
            case 5:
                icon = CommunityMaterial.Icon.cmd_gift;
                break;
            default:
                icon = CommunityMaterial.Icon.cmd_file_document;
                break;
        }
        int color = categoryColor ? getCategoryColor(context, type) : themed ? getThemeTextColor() : Color.WHITE;
        return createIconWithSize(icon, sizeDp, color);
    }

    /**
     * The drawable tinted with the colour resource.
     */
    public Drawable getThemedDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setTint(ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /**
     * The primary text colour of the light themes.
     */
    public int getLightThemeTextColor() {
        return 0xDE000000;
    }

    /**
     * Opens the image in a viewer app.
     *
     * @throws IllegalArgumentException when no app can show it
     */
    public void openImage(Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(imageUri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new IllegalArgumentException("No app shows " + imageUri, e);
        }
    }

    /**
     * Without a context only the members that need none work (getRemovableStorageDir).
     */
    public ReminderTools() {
        this(null);
    }

    /**
     * An icon of the given size: themed in the text colour of the app's theme, else white (for
     * badges and swipe backgrounds that colour their own background).
     */
    public IconicsDrawable createIconWithColor(IIcon icon, int sizeDp, boolean themed) {
        return new IconicsDrawable(context).icon(icon).sizeDp(sizeDp)
                .color(themed ? getThemeTextColor() : Color.WHITE);
    }

    /**
     * The primary text colour of the theme chosen in the settings.
     */
    public int getThemeTextColor() {
        ContextThemeWrapper themed = new ContextThemeWrapper(context, new ReminderPreferences(context).getCurrentThemeStyle());
        TypedValue value = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        return value.resourceId != 0 ? themed.getColor(value.resourceId) : value.data;
    }

    /**
     * Parses a contact's birthday ("yyyy-MM-dd", or "--MM-dd" without a year, which gives the year
     * 1850) to millis; -1 when the text is no such date.
     */
    public long parseBirthday(String date) {
        if (date == null) {
            return -1;
        }
        boolean withoutYear = date.startsWith("--");
        SimpleDateFormat format = new SimpleDateFormat(withoutYear ? "--MM-dd" : "yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(date));
            if (withoutYear) {
                calendar.set(Calendar.YEAR, 1850);
            }
            return calendar.getTimeInMillis();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * The thumbnail that ImageUtils made for a picture: same name in the files folder "thumb".
     */
    public Uri toThumbnailUri(Uri pictureUri) {
        String name = pictureUri.getLastPathSegment();
        if (name == null) {
            return Uri.EMPTY;
        }
        return Uri.fromFile(new File(new File(context.getFilesDir(), "thumb"), name));
    }

    /**
     * Storage root number index: 0 is the primary (internal) storage, 1 and on the removable
     * volumes (SD cards); null when there is none with that number.
     */
    public File getRemovableStorageDir(int index) {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                try {
                    if (Environment.isExternalStorageRemovable(volume)) {
                        roots.add(volume);
                    }
                } catch (IllegalArgumentException e) {
                    // not a storage volume
                }
            }
        }
        return index < roots.size() ? roots.get(index) : null;
    }

    /**
     * Tells the app's widgets that the reminders changed (action WIDGET_UPDATE to this package).
     */
    public void sendWidgetUpdate(Context context) {
        context.sendBroadcast(new Intent("com.obvero.reminder.action.WIDGET_UPDATE").setPackage(context.getPackageName()));
    }

    /**
     * Marks the stored data as changed since the last backup, after every write of the reminders,
     * so that the automatic backups run.
     */
    public void setWelcomeShown(Context context) {
        new ReminderPreferences(context).setDataChangedBackup(true);
    }

    /**
     * The lines of an address, joined by line breaks or by commas; its coordinates when it has no lines.
     */
    public String getAddressText(Address address, boolean multiLine) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(multiLine ? "\n" : ", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.length() > 0 ? text.toString() : address.getLatitude() + ", " + address.getLongitude();
    }

    /**
     * A new file for a photo in the app's media folder.
     */
    public File createImageFile() throws IOException {
        File file = FileUtils.createImageFile(context);
        if (file == null) {
            throw new IOException("Can't create an image file");
        }
        return file;
    }

    /**
     * The next birthday (today or later) of a birth date, at the birth date's time of day.
     */
    public Calendar toBirthdayCalendar(Long birthday) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(birthday);
        Calendar today = Calendar.getInstance();
        next.set(Calendar.YEAR, today.get(Calendar.YEAR));
        if (DateHelper.compareDays(next.getTimeInMillis(), today.getTimeInMillis()) < 0) {
            next.add(Calendar.YEAR, 1);
        }
        return next;
    }

    /**
     * The age that a person born on the birth date turns on the next birthday; "" when the year is
     * not known (stored as 1850).
     */
    public String getAgeText(long birthday) {
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(birthday);
        if (born.get(Calendar.YEAR) <= 1850) {
            return "";
        }
        int age = toBirthdayCalendar(birthday).get(Calendar.YEAR) - born.get(Calendar.YEAR);
        return context.getString(R.string.editor_turns_age, age);
    }

    /**
     * The time of a pre-alarm: its interval before the reminder, in seconds, minutes, hours or
     * days by its type (0 to 3).
     */
    public long getPreAlarmTime(ReminderModel reminder, Reminder preAlarm) {
        long[] units = {DateUtils.SECOND_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.DAY_IN_MILLIS};
        int type = Math.max(0, Math.min(preAlarm.getRepeatCount(), units.length - 1));
        return reminder.getReminderTime() - preAlarm.getInterval() * units[type];
    }

    /**
     * Builds the activity anew, e.g. after the app was unlocked.
     */
    public void refreshActivity(Activity activity) {
        activity.recreate();
    }

    /**
     * Makes the thumbnail of a picture at most width x height; returns the picture's Uri.
     */
    public Uri scaleImage(Uri uri, int width, int height) {
        new ImageUtils().createThumbnail(context, uri, width, height);
        return uri;
    }

    /**
     * Whole units (a Calendar field, e.g. Calendar.YEAR) from time to now; negative for a time to
     * come unless absolute.
     */
    public static long getDiffInUnits(long time, boolean absolute, int unit) {
        long now = System.currentTimeMillis();
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(Math.min(time, now));
        long count = 0;
        from.add(unit, 1);
        while (from.getTimeInMillis() <= Math.max(time, now)) {
            count++;
            from.add(unit, 1);
        }
        return absolute || time <= now ? count : -count;
    }

    /**
     * Colours of the list widget's theme at the given opacity (0-100): content and header colour,
     * then the opaque content and header drawables.
     */
    public int[] getWidgetColors(int opacity) {
        int theme = new ReminderPreferences(context).getWidgetTheme();
        int content = R.color.widget_light;
        int header = R.color.widget_light_header;
        if (theme == R.style.Theme_COLReminder_Material_Dark || theme == R.style.Theme_COLReminder_Material_Dark_Green) {
            content = R.color.widget_dark;
            header = theme == R.style.Theme_COLReminder_Material_Dark ? header : R.color.widget_green_header;
        } else if (theme == R.style.Theme_COLReminder_Material_Black) {
            content = R.color.black;
            header = R.color.black;
        } else if (theme == R.style.Theme_COLReminder_Material_Light_Green) {
            header = R.color.widget_green_header;
        }
        int alpha = Math.round(opacity * 255 / 100f);
        int contentColor = ContextCompat.getColor(context, content);
        int headerColor = ContextCompat.getColor(context, header);
        return new int[]{Color.argb(alpha, Color.red(contentColor), Color.green(contentColor), Color.blue(contentColor)),
                Color.argb(alpha, Color.red(headerColor), Color.green(headerColor), Color.blue(headerColor)),
                content, header};
    }

    /**
     * Colour of the icons on the list widget's header.
     */
    public int getWidgetThemeColor() {
        int theme = new ReminderPreferences(context).getWidgetTheme();
        boolean lightHeader = theme != R.style.Theme_COLReminder_Material_Black && theme != R.style.Theme_COLReminder_Material_Dark_Green
                && theme != R.style.Theme_COLReminder_Material_Light_Green;
        return lightHeader ? ContextCompat.getColor(context, R.color.half_black) : Color.WHITE;
    }

    public IconicsDrawable createIcon(IIcon icon, int sizeDp, boolean themed) {
        return createIconWithColor(icon, sizeDp, themed);
    }

    public int getThemeColor(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The header of the list group a reminder falls in: location, overdue, today, tomorrow, this week or later.
     */
    public String getUrgencyLabel(Context context, ReminderModel reminder) {
        if (reminder.getLocationAlarmType() > 0) {
            return context.getString(R.string.location);
        }
        long time = reminder.getReminderTime();
        if (time < System.currentTimeMillis()) {
            return context.getString(R.string.header_overdue);
        }
        long days = DateHelper.daysBetween(time, System.currentTimeMillis());
        if (days == 0) {
            return context.getString(R.string.today);
        } else if (days == 1) {
            return context.getString(R.string.tomorrow);
        } else if (days < 7) {
            return context.getString(R.string.header_this_week);
        }
        return context.getString(R.string.header_later);
    }

    /**
     * The reminder as a link that holds its fields, for the end of a shared text.
     */
    public String encodeReminderForShare(ReminderModel reminder) {
        return new Uri.Builder().scheme("reminder").authority("add")
                .appendQueryParameter("text", reminder.getText())
                .appendQueryParameter("hint", reminder.getHint())
                .appendQueryParameter("time", String.valueOf(reminder.getReminderTime()))
                .appendQueryParameter("type", String.valueOf(reminder.getType()))
                .appendQueryParameter("repeat", String.valueOf(reminder.getRepeating()))
                .build().toString();
    }

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
