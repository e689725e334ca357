package app.reminderlist;

import java.util.Calendar;

import app.smarttime.SmartTime;

/**
 * A named day offered by the date spinner of the reminder editor ("Today", "Tomorrow", ...). The
 * item without a calendar is the spinner's last entry that opens the date picker.
 */
public class SmartDateItem implements SmartTime {

    private final String label;
    private final Calendar calendar;
    private final int id;
    private boolean custom = false;

    public SmartDateItem(String label, Calendar calendar, int id) {
        this.label = label;
        // The callers go on moving their calendar after handing it in.
        this.calendar = (Calendar) calendar.clone();
        this.id = id;
    }

    public SmartDateItem(String label, int id) {
        this.label = label;
        this.calendar = null;
        this.id = id;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isCustom() {
        return custom;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getId() {
        return id;
    }
}
