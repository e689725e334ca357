/*
 * Watch messages are handed in as MessageEvent objects built by message(). They go to
 * WearNotificationListener, whose results are read from the reminder database, and to
 * ShowNotificationListener, whose results are read from the NotificationManager shadow. The two
 * send paths are checked by polling the Robolectric log with waitForLog for the "Google Client not
 * connect" message. setUp makes Rx run on the calling thread, so database and notification effects
 * can be checked right after each call. tearDown restores the Rx plugins and resets the database
 * for the next test.
 */
package com.obvero.reminder.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.obvero.reminder.ActionReceiver;
import com.obvero.reminder.R;
import com.obvero.reminder.ShowNotificationListener;
import com.obvero.reminder.services.WearNotificationListener;
import com.obvero.reminder.utilities.SendDataToWearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.common.ReminderNotifier;
import app.contacts.ReminderTools;
import app.model.ReminderModel;
import app.reminder.database.ReminderDatabase;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The watch's feedback snoozes or dismisses on the phone; the watch shows and removes the
 * phone's notifications and sends its snooze/dismiss taps back; the phone sends a fired reminder
 * to the watch. Play services' data layer is absent here: its messages are handed in as
 * Play services would deliver them, and the send paths end in the code's own failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class WearTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Lets the shadow AlarmManager allow exact alarms before reminders are saved with their
        // alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Trampoline runs io and main-thread Rx work right away on the calling thread, so results
        // are in place when onMessageReceived returns.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Resetting the plugins brings back the normal schedulers, so the trampoline does not
        // carry over into other tests.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        app.reminder.database.FreshDatabase.reset();
    }

    @Test
    public void feedbackFromWatchSnoozesAndDismisses() {
        ReminderModel reminder = saveReminder("Dentist");
        WearNotificationListener listener = Robolectric.buildService(WearNotificationListener.class).create().get();

        // The lower bound is taken before the message and given one minute of slack below. The
        // upper bound, taken afterwards, is now plus ten minutes.
        long before = System.currentTimeMillis() + 10 * 60000L;
        // The feedback payload is the reminder uid and the snooze minutes, separated by ';'; here
        // the snooze is ten minutes.
        listener.onMessageReceived(message("feedback_from_wear", reminder.getUid() + ";10"));
        long snoozed = new ReminderDatabase(context).getReminder(reminder.getId()).getReminderTime();
        assertTrue(snoozed >= before - 60000L && snoozed <= System.currentTimeMillis() + 10 * 60000L);

        // A payload that is not a number is dropped
        listener.onMessageReceived(message("feedback_from_wear", "x;10"));

        // Minutes of -1 mean dismiss; afterwards no type 0 reminder is expected to remain.
        listener.onMessageReceived(message("feedback_from_wear", reminder.getUid() + ";-1"));
        assertTrue(new ReminderDatabase(context).getRemindersByType(0, -1).isEmpty());
    }

    @Test
    public void watchShowsNotificationWithActionsAndRemovesIt() throws ReflectiveOperationException {
        ShowNotificationListener listener = Robolectric.buildService(ShowNotificationListener.class).create().get();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The payload is id;title;text;preAlarm. Id 7 becomes the notification id, and false gives
        // the full set of actions.
        listener.onMessageReceived(message("showNotification", "7;Dentist;Bring card;false"));
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Dentist", notification.extras.getString(Notification.EXTRA_TITLE));
        // Five actions are expected. The first three snooze for 10, 30 and 60 minutes, each with a
        // plural title and a K_SNOOZE_TIME extra, and the one at index 4 dismisses.
        assertEquals(5, notification.actions.length);
        int[] minutes = {10, 30, 60};
        for (int i = 0; i < minutes.length; i++) {
            assertEquals(context.getResources().getQuantityString(R.plurals.minutes, minutes[i], minutes[i]), notification.actions[i].title.toString());
            assertEquals(minutes[i], shadowOf(notification.actions[i].actionIntent).getSavedIntent().getIntExtra(ActionReceiver.K_SNOOZE_TIME, 0));
        }
        assertEquals(ActionReceiver.ACTION_DISMISS, shadowOf(notification.actions[4].actionIntent).getSavedIntent().getIntExtra(ActionReceiver.K_ACTION, -1));

        // A pre-alarm gets only the dismiss action
        listener.onMessageReceived(message("showNotification", "8;Dentist soon;;true"));
        // A pre-alarm notification keeps only one action, even with an empty text field between
        // the separators.
        assertEquals(1, shadowOf(notifications).getNotification(8).actions.length);

        // The dismiss payload is only the notification id.
        listener.onMessageReceived(message("dismissNotification", "7"));
        assertNull(shadowOf(notifications).getNotification(7));

        // A ';' or '%' in the phone's texts reaches the watch as typed.
        Field data = SendDataToWearable.class.getDeclaredField("data");
        // The private data field holds the payload exactly as the phone would send it, so feeding
        // it back tests the phone's encoding and the watch's decoding together.
        data.setAccessible(true);
        // The title contains ';' and the text contains "%3B". Both must come through unchanged,
        // and the true pre-alarm flag gives the single action checked below.
        SendDataToWearable sent = new SendDataToWearable(context, "showNotification", 9, "Milk; eggs", "50%3B off", true);
        listener.onMessageReceived(message("showNotification", (String) data.get(sent)));
        Notification shown = shadowOf(notifications).getNotification(9);
        assertEquals("Milk; eggs", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50%3B off", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shown.actions.length);
    }

    @Test
    public void watchActionSendsFeedbackThroughItsSendPath() throws Exception {
        ShowNotificationListener listener = Robolectric.buildService(ShowNotificationListener.class).create().get();
        listener.onMessageReceived(message("showNotification", "7;Dentist;Bring card;false"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(7);

        // Sending the first action's pending intent runs the 10 minute snooze. Idling lets the
        // receiver run.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // With no Play services connection, the receiver's send attempt is expected to end in its
        // logged failure.
        assertTrue(waitForLog("ActionReceiver", "Google Client not connect"));
    }

    @Test
    public void firedReminderIsSentToWatch() throws Exception {
        ReminderModel reminder = saveReminder("Dentist");

        // Firing the reminder on the phone starts the send to the watch. That send is expected to
        // end in the same logged failure.
        new ReminderNotifier(context).showReminderById(reminder.getId());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(waitForLog("SendDataToWearable", "Google Client not connect"));
    }

    /**
     * Saves a reminder due now, together with its alarm. Callers then use the returned model's id
     * and uid, so saving is expected to fill them in.
     */
    private ReminderModel saveReminder(String text) {
        ReminderModel reminder = new ReminderModel();
        reminder.setText(text);
        reminder.setReminderTime(System.currentTimeMillis());
        new ReminderTools(context).saveReminderAlarm(reminder, new ArrayList<>(0));
        return reminder;
    }

    /**
     * Scans every log item under the tag and returns true at the first message that starts with
     * the prefix. It sleeps 50 ms between scans and gives up after 200 scans, about ten seconds,
     * so work on other threads has time to log.
     */
    private static boolean waitForLog(String tag, String start) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(start)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * A minimal MessageEvent with request id 1 and source "node". Its data is the string encoded
     * with the platform default charset.
     */
    private static MessageEvent message(String path, String data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return data.getBytes(); }
            public String getSourceNodeId() { return "node"; }
        };
    }
}
