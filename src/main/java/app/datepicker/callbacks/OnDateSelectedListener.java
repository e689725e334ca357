package app.datepicker.callbacks;

import java.util.Calendar;

/** Receives the date picked in a CalendarPickerDialog, with the mode that the dialog was built with. */
public interface OnDateSelectedListener {

    void onDateSet(int mode, Calendar calendar, int year, int month, int day);
}
