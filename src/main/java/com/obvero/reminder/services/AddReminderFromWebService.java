/*
 * Receives Firebase Cloud Messaging data messages sent from a browser and turns each into one
 * action: dismiss a reminder, snooze it, or create a new one. onMessageReceived rejects a message
 * that arrives without an active subscription or without a data payload, and shows an error
 * notification in both cases. The payload keys are fixed in final fields set by the constructor.
 * onNewToken forwards each refreshed token through BrowserMessageSender with this service as its
 * listener, so the listener callbacks report the outcome; only onReady and onCancelFailure log
 * anything.
 */
package com.obvero.reminder.services;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.browser.BrowserMessageSender;

import com.obvero.reminder.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.contacts.ContactHelper;
import app.contacts.ContactInfo;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;

import app.model.ReminderModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;

import logging.Logger;

/**
 *
 * A backend service that can be triggered from browser and adds a reminder via browser
 *
 */
public class AddReminderFromWebService extends FirebaseMessagingService implements BrowserMessageSender.MessageSendListener
{
    /**
     * Payload key names; a browser message must use exactly these names, and every value arrives
     * as a string.
     */
    private final String keyId, keyText, keyPrio, keyDateTime, keyPersonName, keyPersonPhoneNumber,
            keyDismiss, keySnooze, keyRepeatOption;

    public AddReminderFromWebService()
    {
        keyId = "id";
        keyText = "text";
        keyPrio = "prio";
        keyDateTime = "dateTime";
        keyPersonName = "personName";
        keyPersonPhoneNumber = "personPhoneNumber";
        keyDismiss = "dismiss";
        keySnooze = "snooze";
        keyRepeatOption = "repeatOption";
    }

    @Override
    public void onReady()
    {
        Logger.info("AddReminderFromWebService", "Token was successfully updated/added!");
    }

    @Override
    public void onFinished() { }

    @Override
    public void sendToBrowserTokens(ArrayList<String> browserTokens, ReminderModel model) { }

    @Override
    public void onTokenFailure(Exception e) { }

    @Override
    public void onSendFailure(Exception e) { }

    /**
     * Logs the message and stack trace of the failure passed in by BrowserMessageSender; the other
     * failure callbacks discard theirs.
     */
    @Override
    public void onCancelFailure(Exception e)
    {
        Logger.error("AddReminderFromWebService", "Token can't be updated: " + e.getMessage());
        Logger.error("AddReminderFromWebService", Log.getStackTraceString(e));
    }

    /**
     * Called by FCM when pending messages were dropped before delivery; they are not recovered
     * here, only logged.
     */
    @Override
    public void onDeletedMessages()
    {
        Logger.error("AddReminderFromWebService", "Message was deleted. Seems there are to many messages pending or it isn't connected to FCM");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Logger.info("AddReminderFromWebService", "From: " + remoteMessage.getFrom());
        ReminderPreferences preferences = new ReminderPreferences(this);

        if (!preferences.isSubscription())
        {
            Logger.error("AddReminderFromWebService", "Got message from web, but no active subscription. Aborting.");
            ReminderNotifier reminderNotifier = new ReminderNotifier(getApplicationContext());
            reminderNotifier.showErrorNotification("Web", "Got message from web, but no active subscription.", 1);
            return;
        }

        if (remoteMessage.getData().size() > 0)
        {

            Logger.info("AddReminderFromWebService", "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();

            String dismissReminder = data.get(keyDismiss);
            String snoozeReminder = data.get(keySnooze);
            String notifyID = data.get(keyId);

            // Dismiss is checked first and wins over snooze and creation. With dismiss "true" and
            // id "7", reminder 7 is dismissed and the rest of the payload is ignored. The id goes
            // through Integer.parseInt, so non-numeric text throws NumberFormatException.
            if (notifyID != null && dismissReminder != null && dismissReminder.equals("true"))
            {
                ReminderNotifier reminderNotifier = new ReminderNotifier(this);
                reminderNotifier.dismissReminder(Integer.parseInt(notifyID), false);
                return;
            }

            // Snooze applies for any non-empty value other than "0". For example, with snooze "15"
            // at 10:03:27 the calendar moves to 10:18:27, and clearSeconds turns that into
            // 10:18:00 as the new alarm time.
            if (notifyID != null && snoozeReminder != null && snoozeReminder.length() > 0 && !snoozeReminder.equals("0"))
            {
                Calendar calendar = Calendar.getInstance();
                int minutes;
                long snoozeTime;
                minutes = Integer.parseInt(snoozeReminder);
                calendar.add(Calendar.MINUTE, minutes);
                ReminderNotifier reminderNotifier = new ReminderNotifier(this);
                reminderNotifier.setSnoozeToastEnabled(false);
                snoozeTime = calendar.getTimeInMillis();
                snoozeTime = DateHelper.clearSeconds(snoozeTime);
                reminderNotifier.snoozeReminder(Integer.parseInt(notifyID), snoozeTime);
                return;
            }

            String text = data.get(keyText);
            String prio = data.get(keyPrio);
            String dateTime = data.get(keyDateTime);
            String personName = data.get(keyPersonName);
            String personPhoneNumber = data.get(keyPersonPhoneNumber);
            String repeatOption = data.get(keyRepeatOption);

            ReminderModel reminderModel = new ReminderModel();
            // The type is decided by personName alone; the contact lookup further down also
            // requires personPhoneNumber.
            if (personName != null && personName.length() != 0)
            {
                reminderModel.setType(2); //Because we have a person contact
            }
            else
            {
                reminderModel.setType(0); //Misc
            }

            if (text == null)
            {
                text = "";
            }
            reminderModel.setText(text);

            int priorVal;

            // A missing priority becomes 0 and a missing dateTime becomes the current time.
            // Present values go through Integer.parseInt and Long.parseLong and throw on
            // non-numeric text, whereas repeatOption falls back to 0 through parseIntOrDefault.
            if (prio == null)
            {
                priorVal = 0;
            }
            else
            {
                priorVal = Integer.parseInt(prio);
            }

            reminderModel.setPriority(priorVal);

            long dateTimeVal;
            int repeatOptionVal;

            if (dateTime == null)
            {
                dateTimeVal = Calendar.getInstance().getTimeInMillis();
            }
            else
            {
                // dateTime is read as epoch milliseconds, the same unit the null case takes from
                // Calendar.getTimeInMillis.
                dateTimeVal = Long.parseLong(dateTime);
            }
            reminderModel.setReminderTime(dateTimeVal);

            if (repeatOption == null)
            {
                repeatOptionVal = 0;
            }
            else
            {
                repeatOptionVal = ReminderTools.parseIntOrDefault(repeatOption, 0);
            }
            reminderModel.setRepeating(repeatOptionVal);

            if (personName != null && personName.length() > 0 && personPhoneNumber != null && personPhoneNumber.length() > 0)
            {
                // Without READ_CONTACTS the contact cannot be looked up, so the reminder is not
                // saved and an error notification is shown instead.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                {
                    ReminderNotifier reminderNotifier = new ReminderNotifier(this);
                    reminderNotifier.showErrorNotificationRes(R.string.error_adding_reminder, R.string.no_permission_given_contacts, 1);
                    return;
                }
                ContactHelper contactHelper = new ContactHelper(this);
                ContactInfo contactInfo = contactHelper.findContactByName(personName, personPhoneNumber);

                if (contactInfo == null)
                {
                    Logger.error("AddReminderFromWebService", "Error couldn't find the sent contact " + personName);
                    ReminderNotifier reminderNotifier = new ReminderNotifier(this);
                    reminderNotifier.showErrorNotification(getString(R.string.error_adding_reminder), getString(R.string.no_contact_found, personName), 1);
                    return;
                }

                // For a contact reminder the text becomes the found contact's name, and the text
                // that was sent moves into the hint.
                reminderModel.setContact(contactInfo);
                reminderModel.setContactNumber(personPhoneNumber);
                reminderModel.setText(contactInfo.getName());
                if (text == null)
                {
                    text = "";
                }
                reminderModel.setHint(text);
            }

            ReminderTools reminderTools = new ReminderTools(getApplicationContext());
            reminderTools.saveReminderAlarm(reminderModel, new ArrayList<>(0));
        }
        else
        {
            Logger.error("AddReminderFromWebService", "No message payload Data! Aborting.");
            ReminderNotifier reminderNotifier = new ReminderNotifier(getApplicationContext());
            reminderNotifier.showErrorNotification("Web", "Got message from web, but without Data.", 1);
            return;
        }

        // Reached only after a reminder was created, because dismiss, snooze and every error path
        // return earlier; any notification part is therefore logged only for creation messages.
        if (remoteMessage.getNotification() != null)
        {
            Logger.info("AddReminderFromWebService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token)
    {
        Logger.info("AddReminderFromWebService", "Refreshed token: " + token);

        BrowserMessageSender browserMessageSender = new BrowserMessageSender(this);
        browserMessageSender.sendToken(token, getApplicationContext());
    }
}
