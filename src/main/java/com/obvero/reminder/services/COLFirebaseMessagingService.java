/*
 * Turns an incoming push message that carries a data payload into a stored, scheduled reminder.
 * The payload's reminderDateTime, reminderText, reminderPrio and reminderPhoneNo entries fill an
 * Alarm, and a non-empty phone number also attaches the matching contact. The alarm is then saved
 * through AlarmRepository, its reminder id is looked up, and AlarmScheduler schedules it with both
 * ids. Messages without data are only logged.
 */
package com.obvero.reminder.services;

import android.icu.util.Calendar;

import logging.Logger;
import com.obvero.reminder.d.AlarmRepository;
import com.obvero.reminder.f.ContactInfo;
import com.obvero.reminder.f.ContactLookup;
import com.obvero.reminder.f.DateTextFormatter;
import com.obvero.reminder.j.Alarm;
import com.obvero.reminder.m.AlarmScheduler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class COLFirebaseMessagingService extends FirebaseMessagingService{

    private final String tag = this.getClass().getSimpleName();

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Logger.debug(tag, "From: " + message.a.getString("from"));

        // Check if message contains a data payload.
        if (message.a().size() > 0) {
            Logger.debug(tag, "Message data payload: " + message.a());

            /* Time at which the reminder is due. */
            Calendar sendCalendar = Calendar.getInstance();
            // reminderDateTime is parsed as epoch milliseconds. A missing or non-numeric value
            // makes parseLong throw NumberFormatException, which ends the handler before anything
            // is stored.
            sendCalendar.setTimeInMillis(Long.parseLong(message.a().get("reminderDateTime")));
            Logger.debug(tag, "Send Date Time is: " + DateTextFormatter.format(this,sendCalendar.getTimeInMillis(), 0));
            String sendMessage = message.a().get("reminderText");
            Logger.debug(tag, "Send Message is: " + sendMessage);
            // reminderPrio must be a decimal integer for the same reason.
            int sendPrio = Integer.parseInt(message.a().get("reminderPrio"));
            Logger.debug(tag, "Send Prio is: " + sendPrio);

            String sendPhoneNo = message.a().get("reminderPhoneNo");
            Logger.debug(tag, "Send Phone No is: " + sendPhoneNo);

            Alarm alarm = new Alarm();
            alarm.setDateTime(sendCalendar.getTimeInMillis());
            alarm.setText(sendMessage);
            alarm.priority = sendPrio;
            // Check whether a contact is selected
            if(sendPhoneNo.length() > 0) {
                ContactLookup contactLookup = new ContactLookup(this);
                ContactInfo contactInfo;
                contactInfo = contactLookup.lookup(sendPhoneNo, 1);
                contactInfo.phoneNo = sendPhoneNo;
                Logger.debug(tag, "Contact found: " + contactInfo.getName());
                alarm.setContactUri(contactInfo.getUri());
                alarm.contactName = contactInfo.getName();
                alarm.contactPhoto = contactInfo.getPhoto();
                // The contact id is the last path segment of the contact URI, for example 42 in a
                // URI ending in /42.
                alarm.setContactId(contactInfo.uri.getLastPathSegment());
                alarm.reminderType = 2;
            }

            AlarmRepository alarmRepository = new AlarmRepository(this);
            AlarmScheduler alarmScheduler = new AlarmScheduler(getApplicationContext());
            // The insert must come before getReminderId, which looks the reminder up by the
            // database id addAlarm returns. That long id is narrowed to int for alarm.id.
            long alarmId = alarmRepository.addAlarm(alarm);
            alarm.id = (int) alarmId;
            Logger.debug(tag, "Add alarm to the system -> reminderID for addAlarm is: " + alarmId);
            int reminderId = alarmRepository.getReminderId(alarmId, 0);
            alarm.setId(reminderId);

            // repeat is not taken from the payload, so the scheduler gets whatever value the Alarm
            // already holds.
            alarmScheduler.schedule(reminderId, alarmId, alarm.repeat, alarm.priority);
        }

        // Check if message contains a notification payload.
        if (message.b() != null) {
            Logger.debug(tag, "Message Notification Body: " + message.b().a);
        }
    }

    @Override
    public final void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Logger.debug(tag, "Message sent with messageId: " + msgId);
    }

    @Override
    public final void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        Logger.debug(tag, "Error sending upstream message: " + exception);
    }
}
