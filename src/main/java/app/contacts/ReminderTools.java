package app.contacts;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.common.ReminderPreferences;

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

    private final Context context;

    public ReminderTools(Context context) {
        this.context = context;
    }

    /**
     * Without a context only the members that need none work (getRemovableStorageDir).
     */
    public ReminderTools() {
        this(null);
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
     * Starts the automatic Google Drive upload.
     */
    public void uploadBackup(int delaySeconds) {
        // The backup issue joins the automatic Drive upload (shared/SCOPE.md H3) here.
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
}
