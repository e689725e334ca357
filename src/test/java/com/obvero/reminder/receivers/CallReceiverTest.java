/*
 * Tests what a phone-state broadcast for a finished call produces: it is sent with the caller's
 * number, then the test reads the notification posted under id 99998 and the intent its content
 * PendingIntent would start. Before each test, one fake contact with that number is installed,
 * READ_CONTACTS is granted and the phone-call reminder setting is switched on. Each test then
 * changes one input: a finished reminder in the database, the setting off, the permission denied,
 * or the scheduled alarm fired.
 */
package com.obvero.reminder.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obvero.reminder.FakeContacts;
import com.obvero.reminder.ReminderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.ReminderPreferences;
import app.model.ReminderModel;
import app.reminder.database.FreshDatabase;
import app.reminder.database.ReminderDatabase;

/**
 * After a call: the phone-state broadcast with the caller's number makes COLCallReceiver offer a
 * phone reminder for that contact (notification 99998), as the settings allow.
 */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private static final String NUMBER = "+49 170 1234567";

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void contactsAndSetting() {
        // The only contact row, ending in the same NUMBER, so a lookup by the caller's number
        // finds "Anna Berg".
        FakeContacts.install(new Object[]{7L, 70L, "Anna Berg", "1980-05-17", NUMBER});
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        new ReminderPreferences(context).setPhoneCallReminder(true);
    }

    /**
     * Runs both before and after every test, so each test starts with an empty database and leaves
     * none behind for the next.
     */
    @Before
    @After
    public void freshDatabase() throws ReflectiveOperationException {
        FreshDatabase.reset();
    }

    private void callEnds() {
        // EXTRA_STATE_IDLE is the state the telephony broadcast reports once a call is over.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
        // Runs the queued broadcast delivery and anything it posts to the main thread before the
        // assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent offeredEditor() {
        // Returns null if nothing was posted under this id, so this helper is only used where an
        // offer is expected.
        Notification offer = shadowOf(notifications).getNotification(99998);
        // Reads the Intent wrapped by the PendingIntent without starting anything.
        return shadowOf(offer.contentIntent).getSavedIntent();
    }

    @Test
    public void endedCallOffersAPhoneReminderForTheCaller() {
        callEnds();

        Intent editor = offeredEditor();
        assertEquals(ReminderActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("view", -1));
        assertEquals("Anna Berg", editor.getStringExtra("contactname"));
        assertEquals("+491701234567", editor.getStringExtra("contactnumber"));
    }

    @Test
    public void callerOfTheLastFinishedPhoneReminderGetsThatReminderBack() {
        ReminderModel done = new ReminderModel();
        done.setType(2);
        done.setContactNumber("+49 1701234567");
        ReminderDatabase database = new ReminderDatabase(context);
        // The returned row id is a long; it is narrowed to int because the offer carries it as an
        // int extra.
        int id = (int) database.insertReminder(done);
        // The reminder is marked deleted rather than removed, so it stays in the database as a
        // finished reminder the offer can point back to.
        database.markDeleted(id);

        callEnds();
        assertEquals(id, offeredEditor().getIntExtra("id", -1));
    }

    @Test
    public void noOfferWhenTheSettingIsOff() {
        new ReminderPreferences(context).setPhoneCallReminder(false);
        callEnds();
        assertNull(shadowOf(notifications).getNotification(99998));
    }

    @Test
    public void withoutContactsPermissionTheSettingIsSwitchedOff() {
        // Overrides the grant from the setup method for this test only.
        shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS);
        callEnds();
        assertNull(shadowOf(notifications).getNotification(99998));
        // The receiver is expected to clear the preference itself when it cannot read contacts.
        assertFalse(new ReminderPreferences(context).isPhoneCallReminder());
    }

    @Test
    public void offerIsRemovedByItsAlarm() throws Exception {
        callEnds();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires the pending alarm's PendingIntent directly instead of advancing the clock; the
        // alarm scheduled by the offer is taken to be the next one.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(99998));
    }
}
