/*
 * Drives COLDialog, the popup behind a reminder's notification, through its buttons under
 * Robolectric and checks the stored reminder, the history and the alarms afterwards. Each test
 * stores a reminder with addReminder, shows its notification and opens the popup from that
 * notification's content intent, so the popup gets exactly the extras the notification carries.
 * Every click is followed by idle() so work posted to the main looper has finished before the
 * database is read again.
 */
package com.obvero.reminder.alarms;

import static com.obvero.reminder.alarms.AlarmTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.COLDialog;
import com.obvero.reminder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.common.ReminderNotifier;
import app.model.ReminderModel;
import app.reminder.database.ReminderDatabase;

/**
 * The popup opened from the notification dismisses or snoozes the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class COLDialogTest {

    @Before
    public void setUp() {
        AlarmTestSupport.setUp();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        AlarmTestSupport.tearDown();
    }

    /** Shows the reminder's notification and opens COLDialog through its content intent. */
    private COLDialog openFromNotification(ReminderModel reminder) {
        // The notification is posted under the reminder's uid, not its id, so it is looked up by
        // uid. setup() runs the activity through create, start and resume before the test touches
        // its views.
        new ReminderNotifier(context()).showReminderById(reminder.getId());
        Notification notification = shadowOf(notifications()).getNotification(reminder.getUid());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(COLDialog.class, intent).setup().get();
    }

    @Test
    public void popupShowsTextAndDismissMovesOneOffToHistory() {
        // A one-off reminder (frequency 0) due a minute ago, as when its alarm has just fired.
        ReminderModel reminder = addReminder("Water plants", System.currentTimeMillis() - 60000L, 0, 0, 0);
        COLDialog dialog = openFromNotification(reminder);
        assertEquals("Water plants", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());

        dialog.findViewById(R.id.btnDismiss).performClick();
        idle();

        assertTrue(inHistory(reminder));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void dismissMovesDailyReminderToItsNextTimeWithAnAlarm() {
        // An hour back and rounded down to the minute, so the expected next time has no seconds,
        // as the stored time keeps none.
        long time = minute(System.currentTimeMillis() - 3600000L);
        ReminderModel reminder = addReminder("Take pill", time, 0, 3, 1);
        COLDialog dialog = openFromNotification(reminder);

        dialog.findViewById(R.id.btnDismiss).performClick();
        idle();

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(time);
        // Calendar.add moves one calendar day and keeps the clock time, so frequency 3 with
        // interval 1 expects the same time a day later: a due time of 09:00 today expects 09:00
        // tomorrow.
        next.add(Calendar.DATE, 1);
        assertEquals(next.getTimeInMillis(), reload(reminder).getReminderTime());
        assertFalse(inHistory(reminder));
        // The alarm is searched through the activity's context because Robolectric keeps alarms
        // per AlarmManager instance.
        assertNotNull(alarmAt(dialog, next.getTimeInMillis()));
    }

    /**
     * The timeout fails the test after a minute instead of letting it hang if dismissing never
     * returns.
     */
    @Test(timeout = 60000)
    public void dismissMovesWeeklyReminderToItsSelectedDayOrAWeekOn() {
        // Due last week on a Wednesday, repeated on Mondays only
        Calendar wednesday = Calendar.getInstance();
        // Setting DAY_OF_WEEK stays within the current week, and subtracting seven days then
        // places the Wednesday in the past whatever day the test runs.
        wednesday.setTimeInMillis(minute(System.currentTimeMillis()));
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        wednesday.add(Calendar.DATE, -7);
        ReminderModel reminder = addReminder("Team meeting", wednesday.getTimeInMillis(), 0, 4, 1);
        // The day selection is written with updateReminder because addReminder does not set it.
        reminder.setRepeatDays("010000000");
        new ReminderDatabase(context()).updateReminder(reminder);

        openFromNotification(reminder).findViewById(R.id.btnDismiss).performClick();
        idle();

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(reload(reminder).getReminderTime());
        assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
        // Only the weekday and that the time lies ahead are checked, since the exact date depends
        // on the day the test runs.
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());

        // With no day selected, as the web interface stores it, the reminder moves a week on
        long time = minute(System.currentTimeMillis() - 3600000L);
        ReminderModel weekly = addReminder("Water plants", time, 0, 4, 1);
        openFromNotification(weekly).findViewById(R.id.btnDismiss).performClick();
        idle();

        next.setTimeInMillis(time);
        next.add(Calendar.DATE, 7);
        assertEquals(next.getTimeInMillis(), reload(weekly).getReminderTime());
    }

    @Test
    public void snoozeByDefaultMinutesStoresAndSchedulesNewTime() {
        // A new user has no snooze minutes stored: the default is 10
        setPreference(R.string.P_SNOOZETIMEPICKER, false);
        ReminderModel reminder = addReminder("Bake bread", System.currentTimeMillis() - 60000L, 0, 0, 0);
        COLDialog dialog = openFromNotification(reminder);

        // Taken before the click and rounded down to the minute: at 14:03:40 the expected time is
        // 14:13:00.
        long expected = minute(System.currentTimeMillis() + 10 * 60000L);
        dialog.findViewById(R.id.btnSnooze).performClick();
        idle();

        assertEquals(expected, reload(reminder).getReminderTime());
        assertNotNull(alarmAt(dialog, expected));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void snoozeDialogChoiceStoresAndSchedulesNewTime() {
        // With the picker preference left unset, the snooze button opens the snooze dialog,
        // prefilled from these stored minutes.
        setPreference(R.string.P_SNOOZETIME_INT, 1530);
        ReminderModel reminder = addReminder("Pick up parcel", System.currentTimeMillis() - 60000L, 0, 0, 0);
        COLDialog dialog = openFromNotification(reminder);

        // 1530 minutes add 91,800,000 ms to now, and the sum is rounded down to the minute.
        long expected = minute(System.currentTimeMillis() + 1530 * 60000L);
        dialog.findViewById(R.id.btnSnooze).performClick();
        idle();
        // The fragment is found by its tag only after idle(), once the click's fragment
        // transaction has run.
        DialogFragment snoozeDialog = (DialogFragment) dialog.getSupportFragmentManager().findFragmentByTag("snooze_dialog");
        AlertDialog picker = (AlertDialog) snoozeDialog.getDialog();
        // 1530 minutes are 1 day, 1 hour and 30 minutes on the pickers
        assertEquals(1, ((NumberPicker) picker.findViewById(R.id.numberPickerDays)).getValue());
        assertEquals(1, ((NumberPicker) picker.findViewById(R.id.numberPickerHours)).getValue());
        // For the 30 minutes the minutes picker holds 6, so its value is not a plain count of
        // minutes.
        assertEquals(6, ((NumberPicker) picker.findViewById(R.id.numberPickerMinutes)).getValue());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(expected, reload(reminder).getReminderTime());
        assertNotNull(alarmAt(dialog, expected));
    }

    @Test
    public void deletedReminderClosesThePopup() {
        ReminderModel reminder = addReminder("Gone", System.currentTimeMillis() - 60000L, 0, 0, 0);
        // The reminder is deleted before the popup opens, so the intent is built by hand with only
        // the id extra.
        new ReminderDatabase(context()).deleteReminder(reminder.getId());
        Intent intent = new Intent(context(), COLDialog.class).putExtra("id", reminder.getId());

        COLDialog dialog = Robolectric.buildActivity(COLDialog.class, intent).setup().get();

        assertTrue(dialog.isFinishing());
    }
}
