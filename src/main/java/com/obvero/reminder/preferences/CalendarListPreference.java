/*
 * A multi-select preference whose choices are the device calendars read through CalendarReader.
 * Entries hold display names and entry values hold calendar ids as strings, filled once in the
 * constructor. Clicking opens the selection dialog only when READ_CALENDAR is granted, and
 * findTitleForValue maps a stored id back to its name.
 */
package com.obvero.reminder.preferences;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.preference.MultiSelectListPreference;

import app.common.CalendarReader;

import java.util.ArrayList;
import java.util.List;

public class CalendarListPreference extends MultiSelectListPreference {

    private final Context context;

    public CalendarListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadCalendars(this.context);
    }

    @Override
    protected void onClick() {
        // Check READ_CALENDAR permission
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
            // Without the permission the click is swallowed and no dialog opens.
            return;
        }

        super.onClick();
    }

    /**
     * Linear search over the parallel entry arrays, returning an empty string when no value
     * matches; for example, value "3" found at index 1 yields getEntries()[1].
     */
    public CharSequence findTitleForValue(String value){
        CharSequence name = "";
        CharSequence[] values = this.getEntryValues();

        for (int i=0; i<values.length; i++) {
            if (values[i].equals(value)) {
                name = this.getEntries()[i];
                break;
            }
        }
        return  name;
    }

    public void loadCalendars(Context context){
        List<CharSequence> lEntries = new ArrayList<CharSequence>();
        List<CharSequence> lEntryValues = new ArrayList<CharSequence>();
        CalendarReader calendarReader = new CalendarReader(context);
        ArrayList<CalendarReader.CalendarInfo> cals = calendarReader.getCalendars();
        // A null result gets a single placeholder entry with value "-1", while an empty but
        // non-null list yields no entries at all.
        if(cals == null) {
            lEntries.add("No calendars found");
            lEntryValues.add("-1");
            cals = new ArrayList<>(0);
        }
        for (CalendarReader.CalendarInfo cal : cals) {
            lEntries.add(cal.displayName);
            // Ids are stored as decimal strings, so calendar id 3 becomes the value "3" next to
            // its display name.
            lEntryValues.add(String.valueOf(cal.id));
        }
        setEntries(lEntries.toArray(new CharSequence[0]));
        setEntryValues( lEntryValues.toArray(new CharSequence[0]));
    }
}
