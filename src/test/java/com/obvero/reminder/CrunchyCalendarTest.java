/*
 * Exercises CrunchyCalendar: tapping a day and pressing select returns that day in "selectedDate"
 * with RESULT_OK. A stored reminder's day shows one indicator and is listed in the events dialog.
 * The go-to-date dialog moves the view to the chosen month. open() passes a start date and
 * showIndicators and idles the main looper so the month views exist. The tests then reach day
 * cells by child index inside the CalendarView.
 */
package com.obvero.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomappbar.BottomAppBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;

import app.model.ReminderModel;
import app.reminder.database.ReminderDatabase;
import ru.cleverpumpkin.calendar.CalendarDate;
import ru.cleverpumpkin.calendar.CalendarView;

@RunWith(RobolectricTestRunner.class)
public class CrunchyCalendarTest {

    private static CrunchyCalendar open(Calendar start) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrunchyCalendar.class)
                .putExtra("startDate", start.getTimeInMillis())
                .putExtra("showIndicators", true);
        CrunchyCalendar activity = Robolectric.buildActivity(CrunchyCalendar.class, intent).setup().get();
        // Runs the posted work that builds the month views; without it the child lookups below
        // find nothing.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void selectReturnsTheDayTappedInTheCalendar() {
        Calendar start = Calendar.getInstance();
        // Seconds and milliseconds keep the current time's values; only the date fields are
        // asserted.
        start.set(2030, Calendar.MARCH, 14, 9, 30);
        CrunchyCalendar activity = open(start);

        // The month list: its title, five empty cells (1 March 2030 is a Friday), then the days.
        ViewGroup calendar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.calendar_view)).getChildAt(0);
        ViewGroup month = (ViewGroup) calendar.getChildAt(2);
        // The title is child 0 and the blanks are children 1 to 5, so day n is child 5 + n; child
        // 25 is 20 March.
        month.getChildAt(5 + 20).performClick();
        // Select finishes the activity with the tapped day as the result.
        activity.findViewById(R.id.fabSelect).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Calendar picked = Calendar.getInstance();
        // A default of 0 would give 1970, so a missing extra fails the year check.
        picked.setTimeInMillis(shadowOf(activity).getResultIntent().getLongExtra("selectedDate", 0));
        assertEquals(2030, picked.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, picked.get(Calendar.MONTH));
        assertEquals(20, picked.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void dayOfAReminderHasItsDotAndShowsTheReminder() {
        Calendar day = Calendar.getInstance();
        day.set(2030, Calendar.MARCH, 20, 10, 0);
        ReminderModel reminder = new ReminderModel();
        reminder.setText("Dentist");
        reminder.setReminderTime(day.getTimeInMillis());
        // Stored before the activity opens, so the calendar's load finds it.
        new ReminderDatabase(RuntimeEnvironment.getApplication()).insertReminder(reminder);
        CrunchyCalendar activity = open(day);

        CalendarView calendarView = activity.findViewById(R.id.calendar_view);
        // Exactly one indicator, for the single reminder on that day.
        assertEquals(1, calendarView.getDateIndicators(new CalendarDate(day.getTime())).size());
        BottomAppBar bar = activity.findViewById(R.id.bottomAppBar);
        // The menu action opens the events dialog under the tag "CrunchyEventsDialog", which is
        // looked up after idling.
        bar.getMenu().performIdentifierAction(R.id.show_reminders, 0);
        shadowOf(activity.getMainLooper()).idle();
        DialogFragment events = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CrunchyEventsDialog");
        ListView list = ((AlertDialog) events.getDialog()).getListView();
        // Builds the first row directly from the adapter to read its note text.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dentist", ((TextView) row.findViewById(R.id.tvNote)).getText().toString());
    }

    @Test
    public void goToDateShowsTheChosenMonth() {
        Calendar start = Calendar.getInstance();
        start.set(2030, Calendar.MARCH, 14, 9, 30);
        CrunchyCalendar activity = open(start);

        ((BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(R.id.go_to_date, 0);
        shadowOf(activity.getMainLooper()).idle();
        // The month and year dialog, found by its tag once the looper has run.
        DialogFragment goTo = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YearMonthSelectionDialog");
        AlertDialog dialog = (AlertDialog) goTo.getDialog();
        // The first child of the dialog's custom view holds two pickers: month first, then year.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((NumberPicker) pickers.getChildAt(0)).setValue(Calendar.JUNE);
        ((NumberPicker) pickers.getChildAt(1)).setValue(2031);
        // Confirming jumps the calendar to June 2031.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the delayed move to the new month finish before cells are read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));

        // 1 June 2031 is a Sunday: the title, then the days from the first cell.
        ViewGroup calendar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.calendar_view)).getChildAt(0);
        ((ViewGroup) calendar.getChildAt(2)).getChildAt(5).performClick();
        // Here the title is child 0 and day 1 is child 1, so child 5 is 5 June.
        activity.findViewById(R.id.fabSelect).performClick();
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(shadowOf(activity).getResultIntent().getLongExtra("selectedDate", 0));
        assertEquals(2031, picked.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, picked.get(Calendar.MONTH));
        assertEquals(5, picked.get(Calendar.DAY_OF_MONTH));
    }
}
