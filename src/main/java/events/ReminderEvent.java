package events;

import android.content.Context;

import app.contacts.ReminderTools;
import app.model.ReminderModel;

import ru.cleverpumpkin.calendar.CalendarDate;
import ru.cleverpumpkin.calendar.CalendarView;

/**
 * A dot on the full-screen calendar: the day of a reminder, in its category colour.
 */
public class ReminderEvent implements CalendarView.DateIndicator {

    private final CalendarDate date;
    private final int color;

    public ReminderEvent(Context context, ReminderModel reminder) {
        this.date = new CalendarDate(reminder.getReminderTime());
        this.color = ReminderTools.getCategoryColor(context, reminder.getType());
    }

    @Override
    public CalendarDate getDate() {
        return date;
    }

    @Override
    public int getColor() {
        return color;
    }
}
