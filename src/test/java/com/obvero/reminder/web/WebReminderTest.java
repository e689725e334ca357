/*
 * Tests build Firebase RemoteMessage objects and pass them to a fresh AddReminderFromWebService
 * each time, then check the reminder database, the AlarmManager shadow and posted notifications.
 * The support setup runs before the service is created, and its teardown runs after each test.
 * Messages that add, snooze or dismiss reminders are expected to act only when the subscription
 * flag is set. The token and browser tests use signIn, openBrowser and browserReminders from
 * WebTestSupport.
 */
package com.obvero.reminder.web;

import static com.obvero.reminder.web.WebTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.obvero.reminder.services.AddReminderFromWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import app.model.ReminderModel;
import app.reminder.database.ReminderDatabase;

/**
 * Messages from the web interface add, snooze and dismiss reminders; the
 * phone's token is stored; a fired reminder reaches the browsers and a dismiss cancels it there.
 */
@RunWith(RobolectricTestRunner.class)
public class WebReminderTest {

    /**
     * A new service is created for each test, so no state is shared between tests.
     */
    private AddReminderFromWebService service;

    @Before
    public void setUp() {
        WebTestSupport.setUp();
        // Created only after the support setup has run, so the service starts in the prepared
        // environment.
        service = Robolectric.buildService(AddReminderFromWebService.class).create().get();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        WebTestSupport.tearDown();
    }

    @Test
    public void webMessageAddsReminder() {
        new ReminderPreferences(context()).setSubscription(true);
        // One hour ahead with seconds cleared. The stored reminder time and the next alarm are
        // both expected to equal this exact value.
        long time = DateHelper.clearSeconds(System.currentTimeMillis() + 3600000L);

        // The data keys are text, prio and dateTime, and dateTime is the epoch milliseconds as a
        // string.
        service.onMessageReceived(new RemoteMessage.Builder("web").addData("text", "Call the bank")
                .addData("prio", "2").addData("dateTime", String.valueOf(time)).build());

        List<ReminderModel> reminders = new ReminderDatabase(context()).getRemindersByType(0, -1);
        assertEquals(1, reminders.size());
        assertEquals("Call the bank", reminders.get(0).getText());
        assertEquals(2, reminders.get(0).getPriority());
        assertEquals(time, reminders.get(0).getReminderTime());
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // The alarm the service scheduled is expected to be the next one and to fire at the
        // reminder time.
        assertEquals(time, shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void snoozeAndDismissMessagesActOnReminder() {
        new ReminderPreferences(context()).setSubscription(true);
        ReminderModel reminder = new ReminderModel();
        reminder.setText("Dentist");
        reminder.setReminderTime(System.currentTimeMillis());
        new ReminderTools(context()).saveReminderAlarm(reminder, new ArrayList<>(0));
        // Message data is all strings, so the database id is sent as text.
        String id = String.valueOf(reminder.getId());

        // Both bounds are now plus 15 minutes with seconds cleared, one taken before the message
        // and one after, so a minute boundary crossed during the call is allowed.
        long before = DateHelper.clearSeconds(System.currentTimeMillis() + 15 * 60000L);
        service.onMessageReceived(new RemoteMessage.Builder("web").addData("id", id).addData("snooze", "15").build());
        long snoozed = new ReminderDatabase(context()).getReminder(reminder.getId()).getReminderTime();
        assertTrue(snoozed >= before && snoozed <= DateHelper.clearSeconds(System.currentTimeMillis() + 15 * 60000L));

        // A dismiss value of "true" is expected to remove the reminder, leaving no type 0
        // reminder.
        service.onMessageReceived(new RemoteMessage.Builder("web").addData("id", id).addData("dismiss", "true").build());
        assertTrue(new ReminderDatabase(context()).getRemindersByType(0, -1).isEmpty());
    }

    @Test
    public void withoutSubscriptionWebMessageIsRefused() {
        // Without a subscription, no reminder is added. A notification with id 1 is expected in
        // its place.
        service.onMessageReceived(new RemoteMessage.Builder("web").addData("text", "Call the bank").build());

        assertTrue(new ReminderDatabase(context()).getRemindersByType(0, -1).isEmpty());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void newTokenIsStored() {
        signIn("user@example.com");

        // Idling lets the token upload finish. The token is then stored under "phone:" plus the
        // signed-in address.
        service.onNewToken("phone-token");
        idle();

        assertEquals("phone-token", context().getSharedPreferences("com.google.firebase.functions", Context.MODE_PRIVATE)
                .getString("phone:user@example.com", null));
    }

    @Test
    public void firedReminderReachesBrowserAndDismissCancelsIt() {
        signIn("user@example.com");
        // The browser is registered before the reminder fires, so it is one of the targets.
        openBrowser("browser-1");
        ReminderModel reminder = new ReminderModel();
        reminder.setText("Dentist");
        reminder.setReminderTime(System.currentTimeMillis());
        new ReminderTools(context()).saveReminderAlarm(reminder, new ArrayList<>(0));
        String id = String.valueOf(reminder.getId());

        new ReminderNotifier(context()).showReminderById(reminder.getId());
        idle();
        // browserReminders maps reminder id strings to reminder text for the given browser.
        assertEquals("Dentist", browserReminders("browser-1").get(id));

        // Dismissing on the phone is expected to remove the reminder from the browser's map once
        // the looper has run.
        new ReminderNotifier(context()).dismissReminder(reminder.getId(), false);
        idle();
        assertFalse(browserReminders("browser-1").containsKey(id));
    }
}
