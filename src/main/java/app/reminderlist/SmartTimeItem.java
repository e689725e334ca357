package app.reminderlist;

import android.content.Context;

import java.util.Calendar;

import app.smarttime.SmartTime;

/**
 * A named time of day offered by the time spinners ("Morning 09:00"), stored by ReminderPreferences.
 */
public class SmartTimeItem implements SmartTime {

    private final Context context;
    private final String label;
    private final int hour;
    private final int minute;
    private final int id;
    private boolean removable = true;
    private boolean custom;

    public SmartTimeItem(Context context, String label, int hour, int minute, int id) {
        this.context = context;
        this.label = label;
        this.hour = hour;
        this.minute = minute;
        this.id = id;
    }

    /**
     * An entry without a time of its own, such as the "select time" row of a spinner.
     */
    public SmartTimeItem(Context context, String label, int id) {
        this(context, label, 0, 0, id);
    }

    public String getLabel() {
        return label;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Today at this item's hour and minute, to the whole minute.
     */
    public Calendar getTime() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isCustom() {
        return custom;
    }
}
