/*
 * Follows the parking countdown from start to cancel. ReminderNotifier shows a notification with a
 * progress bar in minutes and sets a repeating alarm that redraws it. The notification's content
 * intent opens COLCountDownDialog, whose confirmation removes the notification and the alarm and
 * moves the reminder to the history.
 */
package com.obvero.reminder.alarms;

import static com.obvero.reminder.alarms.AlarmTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.COLCountDownDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.common.ReminderNotifier;
import app.model.ReminderModel;
import app.reminder.database.ReminderDatabase;

/**
 * The parking countdown notification ticks, and COLCountDownDialog cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {

    @Before
    public void setUp() {
        AlarmTestSupport.setUp();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        AlarmTestSupport.tearDown();
    }

    @Test
    public void countdownTicksAndDialogCancelsIt() {
        long now = minute(System.currentTimeMillis());
        // Type 1, the countdown's reminder, due 31 minutes past the rounded-down current minute.
        ReminderModel parking = addReminder("Car", now + 31 * 60000L, 1, 0, 0);
        ReminderDatabase database = new ReminderDatabase(context());
        // An idTable entry of type 2 gives the countdown its own notification id, apart from the
        // reminder's uid.
        int countdownId = database.insertIdTableEntry(parking.getId(), 2);
        new ReminderNotifier(context()).startCountdown(countdownId, parking.getId(), 30);
        Notification notification = shadowOf(notifications()).getNotification(countdownId);
        assertEquals(30, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(30, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        // Five minutes later the next tick of the repeating alarm shows 25 minutes left
        database.restoreReminder(parking.getId(), now + 26 * 60000L);
        ShadowAlarmManager.ScheduledAlarm tick = alarms().peekNextScheduledAlarm();
        // An interval of 60000 ms shows the tick alarm repeats once a minute.
        assertEquals(60000L, tick.interval);
        alarms().fireAlarm(tick);
        idle();
        notification = shadowOf(notifications()).getNotification(countdownId);
        assertEquals(25, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        COLCountDownDialog activity = Robolectric.buildActivity(COLCountDownDialog.class, intent).setup().get();
        idle();
        // The activity shows its cancel confirmation as a dialog fragment under this tag once the
        // looper has run.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogCountDownCancel");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(shadowOf(notifications()).getNotification(countdownId));
        // Cancelling must also remove the repeating tick alarm, leaving no alarm scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(inHistory(parking));
    }
}
