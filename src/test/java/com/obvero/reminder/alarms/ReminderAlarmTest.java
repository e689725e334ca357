/*
 * Checks the path from a fired alarm to the reminder's notification. The alarm set by
 * ReminderNotifier.scheduleAlarm is fired through Robolectric, which delivers it to the receiver
 * declared in the manifest. The resulting notification must carry the reminder's text, a
 * registered channel and two actions, and its dismiss action must move a one-off reminder to the
 * history.
 */
package com.obvero.reminder.alarms;

import static com.obvero.reminder.alarms.AlarmTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.ReminderNotifier;
import app.model.ReminderModel;

/**
 * The reminder's alarm fires, COLReceiver (from the manifest) shows its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {

    @Before
    public void setUp() {
        AlarmTestSupport.setUp();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        AlarmTestSupport.tearDown();
    }

    @Test
    public void firedAlarmShowsNotificationWithTextAndActions() {
        long time = System.currentTimeMillis() + 60000L;
        ReminderModel reminder = addReminder("Buy milk", time, 0, 0, 0);
        // Scheduled one minute ahead; the alarm itself is set at that time without seconds, which
        // is why the lookup below rounds it.
        new ReminderNotifier(context()).scheduleAlarm(reminder.getUid(), reminder.getId(), time, 0);

        // alarmAt compares trigger times exactly, so it is given the rounded-down minute.
        alarms().fireAlarm(alarmAt(minute(time)));
        idle();

        Notification notification = shadowOf(notifications()).getNotification(reminder.getUid());
        assertNotNull(notification);
        assertEquals("Buy milk", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
        // Snooze comes first and dismiss second; the next test relies on index 1 being dismiss.
        assertEquals(2, notification.actions.length);
        assertEquals(context().getString(com.obvero.reminder.R.string.snooze), notification.actions[0].title.toString());
        assertEquals(context().getString(com.obvero.reminder.R.string.dismiss), notification.actions[1].title.toString());
    }

    @Test
    public void dismissActionOfNotificationMovesOneOffReminderToHistory() throws Exception {
        ReminderModel reminder = addReminder("Call mum", System.currentTimeMillis() - 60000L, 0, 0, 0);
        new ReminderNotifier(context()).showReminderById(reminder.getId());
        Notification notification = shadowOf(notifications()).getNotification(reminder.getUid());

        // The dismiss PendingIntent is sent directly, as tapping the action would send it.
        notification.actions[1].actionIntent.send();
        idle();

        assertTrue(inHistory(reminder));
        // The notification, keyed by uid, is removed once the reminder is dismissed.
        assertEquals(null, shadowOf(notifications()).getNotification(reminder.getUid()));
    }
}
