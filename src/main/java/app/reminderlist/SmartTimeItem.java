package app.reminderlist;

import android.content.Context;

/**
 * A named time of day offered by the time spinners ("Morning 09:00"), stored by ReminderPreferences.
 */
public class SmartTimeItem {

    private final Context context;
    private final String label;
    private final int hour;
    private final int minute;
    private final int id;

    public SmartTimeItem(Context context, String label, int hour, int minute, int id) {
        this.context = context;
        this.label = label;
        this.hour = hour;
        this.minute = minute;
        this.id = id;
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

    public int getId() {
        return id;
    }
}
