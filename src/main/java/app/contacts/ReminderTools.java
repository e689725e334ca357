package app.contacts;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.obvero.reminder.R;

import java.util.Calendar;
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
     * The first day of the week from the settings (Calendar.SUNDAY ...), else the locale's.
     */
    public int getFirstDayOfWeek2(Context context) {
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
}
