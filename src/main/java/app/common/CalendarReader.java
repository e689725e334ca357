/*
 * Queries the calendar provider through the content resolver. getCalendars returns the visible
 * calendars as id and name pairs. getEventsForDay returns the event instances of one day, limited
 * to the calendar ids stored in ReminderPreferences. A missing read permission is caught and
 * logged. getCalendars then returns null, and getEventsForDay returns the events read so far.
 */
package app.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import app.contacts.DateHelper;
import logging.Logger;

/**
 * Reads the device calendars: their list for the settings, and the events of one day for the
 * reminder editor, from the calendars chosen in the settings (all when none is chosen).
 */
public class CalendarReader {

    private static final String TAG = "CalendarReader";

    private final Context context;

    public CalendarReader(Context context) {
        this.context = context;
    }

    /** The visible calendars, or null when they can't be read. */
    public ArrayList<CalendarInfo> getCalendars() {
        String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        // The cursor is closed by try-with-resources on every path, including the early returns.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection,
                CalendarContract.Calendars.VISIBLE + " = 1", null, null)) {
            // A null cursor gives null, the same as a missing permission, so callers can't tell
            // the two apart.
            if (cursor == null) {
                return null;
            }
            ArrayList<CalendarInfo> calendars = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CalendarInfo info = new CalendarInfo();
                // Column indexes follow the projection order: 0 is the id, 1 the display name.
                info.id = cursor.getLong(0);
                info.displayName = cursor.getString(1);
                calendars.add(info);
            }
            return calendars;
        } catch (SecurityException e) {
            Logger.warn(TAG, "No permission to read the calendars", e);
            return null;
        }
    }

    /** The events that take place on the day of the given date, by start time. */
    public ArrayList<CalendarEvent> getEventsForDay(Calendar day) {
        // The window runs from the start of the given day to the same wall-clock time one calendar
        // day later. Adding DAY_OF_MONTH rather than 86400000 ms keeps the end at the next
        // midnight on 23- or 25-hour days.
        long begin = DateHelper.startOfDay(day.getTimeInMillis());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(begin);
        next.add(Calendar.DAY_OF_MONTH, 1);
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window as two appended ids, begin first, then end.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, next.getTimeInMillis());
        String[] projection = {CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY};
        Set<String> selected = new ReminderPreferences(context).getCalendarConflictSelectedCalendars();
        // Adds one placeholder per selected id. For example, three ids give "calendar_id IN
        // (?,?,?)", with the set's values as arguments. An empty set leaves the selection empty,
        // so null is passed and every calendar is read.
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < selected.size(); i++) {
            selection.append(i == 0 ? CalendarContract.Instances.CALENDAR_ID + " IN (?" : ",?");
        }
        if (selection.length() > 0) {
            selection.append(")");
        }
        ArrayList<CalendarEvent> events = new ArrayList<>();
        // Rows come back sorted by BEGIN, so the list is in start-time order.
        try (Cursor cursor = context.getContentResolver().query(builder.build(), projection,
                selection.length() > 0 ? selection.toString() : null, selected.toArray(new String[0]),
                CalendarContract.Instances.BEGIN)) {
            // A null cursor simply yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                CalendarEvent event = new CalendarEvent();
                event.title = cursor.getString(0);
                event.startMillis = cursor.getLong(1);
                event.endMillis = cursor.getLong(2);
                // ALL_DAY is stored as an int, and any non-zero value counts as all-day.
                event.allDay = cursor.getInt(3) != 0;
                events.add(event);
            }
        } catch (SecurityException e) {
            Logger.warn(TAG, "No permission to read the calendar events", e);
        }
        return events;
    }

    /**
     * Plain holder for one calendar row; getCalendars fills both fields.
     */
    public static class CalendarInfo {
        public long id;
        public String displayName;
    }

    /**
     * Plain holder for one event instance; times are epoch milliseconds taken straight from the
     * provider.
     */
    public static class CalendarEvent {
        public String title;
        public long startMillis;
        public long endMillis;
        public boolean allDay;
    }
}
