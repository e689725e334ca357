/*
 * Tests the fired-alarm list through the shared AlarmTestSupport helpers, which prepare shared
 * state in setUp and restore it in tearDown. The test stores reminders with past and future times
 * and starts AlarmList. It then checks the list in the activity's dialog and presses the positive
 * button, which snoozes every listed reminder. The results are read back with reload and alarmAt.
 */
package com.obvero.reminder.alarms;

import static com.obvero.reminder.alarms.AlarmTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.AlarmList;
import com.obvero.reminder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.ReminderModel;

/**
 * AlarmList lists every fired reminder, and "snooze all" snoozes each.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    @Before
    public void setUp() {
        AlarmTestSupport.setUp();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        AlarmTestSupport.tearDown();
    }

    @Test
    public void listsFiredRemindersAndSnoozesAll() {
        // With the snooze picker off and a fixed 20-minute snooze, "snooze all" needs no further
        // choice.
        setPreference(R.string.P_SNOOZETIMEPICKER, false);
        setPreference(R.string.P_SNOOZETIME_INT, 20);
        // Two reminders are due 2 minutes and 1 minute ago and one is due an hour ahead; the list
        // shows only the two that have fired.
        ReminderModel first = addReminder("First", System.currentTimeMillis() - 120000L, 0, 0, 0);
        ReminderModel second = addReminder("Second", System.currentTimeMillis() - 60000L, 0, 0, 0);
        addReminder("Later", System.currentTimeMillis() + 3600000L, 0, 0, 0);

        AlarmList activity = Robolectric.buildActivity(AlarmList.class).setup().get();
        idle();
        DialogFragment listDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alarmlist_dialog");
        AlertDialog dialog = (AlertDialog) listDialog.getDialog();
        ListView list = dialog.findViewById(R.id.lvAlarmList);
        assertEquals(2, list.getAdapter().getCount());

        // The expected time, now plus 20 × 60000 ms, is taken before the click and passed through
        // minute(), the same helper the comparison relies on.
        long expected = minute(System.currentTimeMillis() + 20 * 60000L);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(expected, reload(first).getReminderTime());
        assertEquals(expected, reload(second).getReminderTime());
        // A scheduled alarm must exist at the new snooze time.
        assertNotNull(alarmAt(activity, expected));
        // The activity finishes once everything is snoozed.
        assertTrue(activity.isFinishing());
    }
}
